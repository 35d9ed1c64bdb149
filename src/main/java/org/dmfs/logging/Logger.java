package org.dmfs.logging;

import android.content.Context;
import android.text.format.Time;
import android.util.Log;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.Arrays;

/**
 * Little helper class to write debug logs to android's log cat and/or the app's files dir. Use the appropriate log level methods instead of
 * <code>Log.xxx()</code> to make your log messages appear in the app's log file. Note that the level thresholds for log cat and log file are independent of
 * each other. Use {@link #setLogcatLevel(int)} and {@link #setFileLevel(int)} to set log levels.
 * <p>
 * Note that the log level and other parameters are stored in thread local variables (see {@link ThreadLocal}), so if you have more than one relevant thread,
 * you might need to make the same calls in each of them.
 * <p>
 * YOU MUST CALL {@link #closeLogFile()} BEFORE YOUR APP STOPS TO AVOID TRUNCATED LOG FILES.
 * 
 */
public final class Logger
{

	// initialize thread local variables

	/**
	 * Thread local variable to hold logcat log level threshold (default {@link Log#VERBOSE}).
	 */
	private static ThreadLocal logcatLevel = new ThreadLocal()
	{
		protected Integer defaultValue()
		{
			// Log.VERBOSE is the lowest Android level, so every message reaches logcat until a
			// threshold is set.
			return Log.VERBOSE;
		};


		protected Object initialValue()
		{
			return defaultValue();
		};
	};

	/**
	 * Thread local variable to hold file log level threshold (default <pre>8</pre>, i.e. no file logging).
	 */
	private final static ThreadLocal fileLevel = new ThreadLocal()
	{
		protected Integer defaultValue()
		{
			// 8 lies above Log.ASSERT (7), so no priority passes the file check and file logging
			// stays off.
			return 8;
		};


		protected Object initialValue()
		{
			return defaultValue();
		};
	};

	/**
	 * String that holds level tags for writing to log files.
	 */
	private final static char levelChars[] = { 'V', 'D', 'I', 'W', 'E', 'A' };

	/**
	 * Thread local variable to hold the current log writer.
	 */
	private final static ThreadLocal writer = new ThreadLocal();

	/**
	 * Thread local variable to hold a reusable time instance.
	 */
	private final static ThreadLocal time = new ThreadLocal()
	{
		protected Object initialValue()
		{
			return new Time(Time.TIMEZONE_UTC);
		};
	};

	/**
	 * Thread local variable to hold the flush interval (log file writes between two flush operations).
	 */
	private final static ThreadLocal flushInterval = new ThreadLocal()
	{
		protected Integer defaultValue()
		{
			// Zero disables counted flushing; the buffer is then flushed only when it fills or
			// when the file is closed.
			return 0;
		};


		protected Object initialValue()
		{
			return defaultValue();
		};
	};

	/**
	 * Thread local variable to hold the flush counter (log file writes since the last flush operation).
	 */
	private final static ThreadLocal flushCounter = new ThreadLocal()
	{
		protected Integer defaultValue()
		{
			return 0;
		};


		protected Object initialValue()
		{
			return defaultValue();
		};
	};


	/**
	 * Set the current log cat level threshold. Valid levels are 0 to 7.
	 * 
	 * @param level
	 *            The new log level.
	 */
	public static void setLogcatLevel(int level)
	{
		if (level < 0 || level > Log.ASSERT)
		{
			throw new IllegalArgumentException("Invalid log level: " + level);
		}
		logcatLevel.set(level);
	}


	/**
	 * Set the current log file level threshold. Valid levels are 0 to 8, 8 disables file logging.
	 * 
	 * @param level
	 *            The new log level.
	 */
	public static void setFileLevel(int level)
	{
		if (level < 0 || level > 8)
		{
			throw new IllegalArgumentException("Invalid log level: " + level);
		}
		fileLevel.set(level);
	}


	public static void openDatedLog(Context context, String filePrefix) throws IOException
	{
		Time now = (Time) time.get();
		now.setToNow();

		// Prefixing the UTC RFC 2445 timestamp makes the sorted name order of listLogFiles
		// chronological, which deleteOldLogs relies on.
		openLogFile(context, now.format2445() + "-" + filePrefix, true);
	}


	/**
	 * Open a log file from the given context.
	 * 
	 * @param context
	 *            The current {@link Context}.
	 * @param filename
	 *            The name of the log file, log file extension will be added automatically.
	 * @param append
	 *            Whether we should append to the old log file or start a new log.
	 * @throws IOException
	 */
	public synchronized static void openLogFile(Context context, String filename, boolean append) throws IOException
	{

		// Closes the writer this thread already holds, so reopening never leaks a file handle.
		closeLogFile();
		writer.set(
			new BufferedWriter(new OutputStreamWriter(context.openFileOutput(filename + ".log", append ? Context.MODE_APPEND : Context.MODE_PRIVATE))));

	}


	/**
	 * Close an open log file and free associated resources. CALL THIS METHOD BEFORE THE APP TERMINATES OR YOU RISK TRUNCATED LOG FILES.
	 * 
	 * @throws IOException
	 */
	public synchronized static void closeLogFile() throws IOException
	{
		BufferedWriter w = (BufferedWriter) writer.get();
		if (w != null)
		{
			w.close();
			// Removing the value, rather than leaving a closed writer, stops writeToFile from
			// writing to a closed stream.
			writer.remove();
		}
	}


	/**
	 * Return a list of the available log files, sorted by name.
	 * 
	 * @param context
	 * @return The names of the log files, or <code>null</code> if the files dir could not be listed.
	 */
	public static String[] listLogFiles(final Context context)
	{
		String filelist[] = context.getFilesDir().list(new FilenameFilter()
		{
			@Override
			public boolean accept(File dir, String file)
			{
				return file.endsWith(".log");
			}
		});
		if (filelist != null)
		{
			Arrays.sort(filelist);
		}
		return filelist;
	}


	/**
	 * Delete all old log files, keep only the youngest <code>keep</code> number of files.
	 * 
	 * @param context
	 * @param keep
	 */
	public static void deleteOldLogs(Context context, int keep)
	{
		String filelist[] = listLogFiles(context);
		// With 5 files and keep 2, i starts at 2 and deletes indexes 2, 1 and 0, the oldest names.
		// If keep is greater than or equal to the file count, the loop does not run. A null list
		// throws here.
		for (int i = filelist.length - keep - 1; i >= 0; --i)
		{
			(new File(context.getFilesDir(), filelist[i])).delete();
		}
	}


	/**
	 * Set logging flush interval (thread local). This represents the number of written log events after which the log file gets flushed to free buffer memory.
	 * 
	 * @param interval
	 *            A positive number to enable buffer flushing, zero or lower to disable it.
	 */
	public static void setFlushInterval(int interval)
	{
		flushInterval.set(interval);
	}


	/**
	 * Send a VERBOSE log message.
	 * 
	 * @param tag
	 *            Used to identify the source of a log message. It usually identifies the class or activity where the log call occurs.
	 * @param msg
	 *            The message you would like logged.
	 */
	public static int verbose(String tag, String msg)
	{
		return println(Log.VERBOSE, tag, msg);
	}


	/**
	 * Checks the level first so the stack trace is only built when some target will log it.
	 */
	public static int verboseWithException(String tag, String msg, Throwable tr)
	{
		if (isLoggable(tag, Log.VERBOSE))
		{
			return println(Log.VERBOSE, tag, msg + '\n' + stackTraceToString(tr));
		}
		return 0;
	}


	/**
	 * Send a DEBUG log message.
	 * 
	 * @param tag
	 * @param msg
	 */
	public static int debug(String tag, String msg)
	{
		return println(Log.DEBUG, tag, msg);
	}


	/**
	 * Send an INFO log message.
	 * 
	 * @param tag
	 * @param msg
	 */
	public static int info(String tag, String msg)
	{
		return println(Log.INFO, tag, msg);
	}


	/**
	 * Send a WARNING log message.
	 * 
	 * @param tag
	 * @param msg
	 */
	public static int warning(String tag, String msg)
	{
		return println(Log.WARN, tag, msg);
	}


	/**
	 * Send an ERROR log message.
	 * 
	 * @param tag
	 * @param msg
	 */
	public static int error(String tag, String msg)
	{
		return println(Log.ERROR, tag, msg);
	}


	public static int errorWithException(String tag, String msg, Throwable tr)
	{
		if (isLoggable(tag, Log.ERROR))
		{
			return println(Log.ERROR, tag, msg + '\n' + stackTraceToString(tr));
		}
		return 0;
	}


	public static boolean isLoggable(String tag, int level)
	{
		// Logging is allowed if either the file threshold passes, or both the logcat threshold and
		// the system tag check pass; && binds tighter than ||.
		int len = tag.length();
		// log cat only accepts the last 23 characters of a tag
		if (level >= (Integer) fileLevel.get() || level >= (Integer) logcatLevel.get()
			&& android.util.Log.isLoggable(len > 23 ? tag.substring(len - 23, len) : tag, level))
		{
			return true;
		}
		else
		{
			return false;
		}
	}


	public static String stackTraceToString(Throwable e)
	{
		if (e == null)
		{
			return "";
		}
		StringWriter s = new StringWriter();
		// Renders the full stack trace, causes included, into a string for one log entry.
		e.printStackTrace(new PrintWriter(s));
		return s.toString();
	}


	public static int println(int priority, String tag, String msg)
	{
		// File and logcat thresholds are independent, so one message can go to both, either or
		// neither.
		if (priority >= (Integer) fileLevel.get())
		{
			writeToFile(priority, tag, msg);
		}
		if (priority >= (Integer) logcatLevel.get())
		{
			// Returns the logcat byte count; a message written only to the file yields 0.
			return android.util.Log.println(priority, tag, msg);
		}
		return 0;
	}


	private static void writeToFile(int priority, String tag, String msg)
	{

		BufferedWriter b = (BufferedWriter) writer.get();
		if (b != null)
		{
			try
			{
				Time now = (Time) time.get();
				now.setToNow();
				b.write(String.format("%s %c %s %s\n", now.format2445(), levelChar(priority), tag, msg));
				// A counter of n-1 followed by one more write wraps to 0 and flushes, so an
				// interval of 3 flushes on every third write.
				if ((Integer) flushInterval.get() > 0)
				{
					flushCounter.set(((Integer) flushCounter.get() + 1) % (Integer) flushInterval.get());
					if ((Integer) flushCounter.get() == 0)
					{
						b.flush();
					}
				}
			}
			catch (IOException e)
			{
				// A failed write is only printed, never passed on, so logging can't break the
				// caller.
				e.printStackTrace();
			}
		}
	}


	private static char levelChar(int level)
	{
		// Priorities outside VERBOSE to ASSERT get '-' instead of indexing past the six level
		// tags.
		if (level < android.util.Log.VERBOSE || level > android.util.Log.ASSERT)
		{
			return '-';
		}
		return levelChars[level - android.util.Log.VERBOSE];
	}
}
