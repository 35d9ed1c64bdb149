package org.dmfs.android.calendarcontent.util;

/**
 * Constants for intent based profiling.
 */
public class ProfilingConstants
{
	/**
	 * Senders and receivers of profiling intents must use this exact action. The field is not
	 * final, so it can be reassigned at runtime.
	 */
	public static String profilingAction = "org.dmfs.webcal.PROFILING";
}
