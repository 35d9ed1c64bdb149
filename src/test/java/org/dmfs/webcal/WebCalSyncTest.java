/*
 * Runs WebCalSync against an in-process HTTP server on a free local port that serves a three-event
 * feed. The server records every request in requests as method, path and If-None-Match. Fields
 * such as headType, status and cut change how serve answers before a test drives the sync, so each
 * test checks both the sync result and the exact requests sent. The tests cover the feed check,
 * the download, ETag revalidation, a broken transfer, a missing feed and a PUT of a new event.
 */
package org.dmfs.webcal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import org.dmfs.dav.exceptions.DavNotFoundException;
import org.dmfs.mimedir.icalendar.ICalendarSupport;
import org.dmfs.mimedir.icalendar.VCalendar;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import android.content.Context;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;


/**
 * WebCalSync against a webcal feed served by a local HTTP server.
 */
@RunWith(RobolectricTestRunner.class)
public class WebCalSyncTest
{
	/**
	 * Three events with UIDs a, b and c, which the sync indexes as url#a, url#b and url#c.
	 */
	private static final String FEED = "BEGIN:VCALENDAR\r\nVERSION:2.0\r\nPRODID:test\r\n" + event("a", "One") + event("b", "Two") + event("c", "Three")
		+ "END:VCALENDAR\r\n";

	private final Context context = RuntimeEnvironment.getApplication();
	private final List<String> requests = new ArrayList<String>();
	private HttpServer server;
	private String url;
	private String headType = "text/calendar";
	private int status = 200;
	private boolean cut = false;
	private String putBody;


	private static String event(String uid, String summary)
	{
		return "BEGIN:VEVENT\r\nUID:" + uid + "\r\nDTSTAMP:20240101T000000Z\r\nDTSTART:20240102T100000Z\r\nSUMMARY:" + summary + "\r\nEND:VEVENT\r\n";
	}


	@Before
	public void startServer() throws IOException
	{
		// as CalDavSyncAdapter does before it syncs
		ICalendarSupport.initialize(context);
		// Port 0 lets the system pick a free port; the url is built from the port actually bound.
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", this::serve);
		server.start();
		url = "http://127.0.0.1:" + server.getAddress().getPort() + "/feed.ics";
	}


	@After
	public void stopServer()
	{
		server.stop(0);
	}


	/**
	 * Serves {@link #FEED} with ETag "v1", answers 304 to a matching If-None-Match and stores a PUT body. With {@link #cut} the
	 * connection drops halfway through the feed.
	 */
	private void serve(HttpExchange exchange) throws IOException
	{
		String method = exchange.getRequestMethod();
		String match = exchange.getRequestHeaders().getFirst("If-None-Match");
		// A missing If-None-Match header is logged as null, as the expected request lists show.
		requests.add(method + " " + exchange.getRequestURI() + " " + match);
		byte[] body = "missing".getBytes();
		int code = status;
		if ("PUT".equals(method))
		{
			putBody = new String(exchange.getRequestBody().readAllBytes(), "UTF-8");
			// Only a create-only PUT with If-None-Match: * succeeds with 201; any other PUT gets
			// 412.
			code = "*".equals(match) ? 201 : 412;
			exchange.getResponseHeaders().set("ETag", "\"new-tag\"");
			body = new byte[0];
		}
		else if (code == 200)
		{
			exchange.getResponseHeaders().set("ETag", "\"v1\"");
			exchange.getResponseHeaders().set("Content-Type", "HEAD".equals(method) ? headType : "text/calendar; charset=utf-8");
			exchange.getResponseHeaders().set("Content-Disposition", "attachment; filename=\"My_Feed.ics\"");
			// Quotes are stripped before comparing, so both v1 and "v1" in If-None-Match give 304.
			code = match != null && match.replace("\"", "").equals("v1") ? 304 : 200;
			body = FEED.getBytes("UTF-8");
		}
		// A length of 0 makes HttpServer send the body chunked; writing half of it and then
		// throwing leaves the client with a truncated feed.
		if (cut && code == 200)
		{
			exchange.sendResponseHeaders(code, 0);
			exchange.getResponseBody().write(body, 0, body.length / 2);
			exchange.getResponseBody().flush();
			throw new IOException("connection lost");
		}
		// A length of -1 tells HttpServer there is no body; a non-200 status such as 404 still
		// sends the body missing.
		boolean noBody = "HEAD".equals(method) || code == 304 || body.length == 0;
		exchange.sendResponseHeaders(code, noBody ? -1 : body.length);
		if (!noBody)
		{
			OutputStream out = exchange.getResponseBody();
			out.write(body);
		}
		exchange.close();
	}


	private static Set<String> set(Iterator<?> iterator)
	{
		Set<String> result = new HashSet<String>();
		while (iterator.hasNext())
		{
			// Each item must be a String; any other type throws ClassCastException.
			result.add((String) iterator.next());
		}
		return result;
	}


	private static String text(VCalendar calendar) throws IOException
	{
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		calendar.write(out);
		return out.toString("UTF-8");
	}


	@Test
	public void downloadsIndexesAndRevalidatesTheFeed() throws Exception
	{
		WebCalSync sync = new WebCalSync(context, url);
		assertTrue(sync.checkFeed());
		// The expected name is the Content-Disposition filename My_Feed.ics with the underscore
		// turned into a space and the extension dropped.
		assertEquals("My Feed", sync.getCalendarResource().getUrl());
		sync.sync(null, false, true);

		Set<String> expected = new HashSet<String>(Arrays.asList(url + "#a", url + "#b", url + "#c"));
		assertEquals(expected, set(sync.indexedResourceIterator()));
		String event = text(sync.loadCalendar(url + "#b"));
		assertTrue(event, event.contains("SUMMARY:Two"));
		assertFalse(event, event.contains("SUMMARY:One"));

		// a manual sync revalidates the local copy with its ETag and indexes it again
		WebCalSync again = new WebCalSync(context, url, true);
		again.sync(null, false, true);
		// The first sync downloads without a tag. The manual sync sends the stored ETag v1, gets
		// 304, and still indexes all three events from the local copy.
		assertEquals(Arrays.asList("HEAD /feed.ics null", "GET /feed.ics null", "GET /feed.ics v1"), requests);
		assertEquals(expected, set(again.indexedResourceIterator()));
		assertTrue(text(again.loadCalendar(url + "#c")).contains("SUMMARY:Three"));
	}


	@Test
	public void downloadsTheFeedAgainAfterABrokenTransfer() throws Exception
	{
		cut = true;
		try
		{
			new WebCalSync(context, url).sync(null, false, true);
			fail("no IOException");
		}
		catch (IOException e)
		{
			// expected
		}

		// the half copy on disk is no valid local copy to revalidate
		cut = false;
		WebCalSync sync = new WebCalSync(context, url, true);
		sync.sync(null, false, true);
		// The second GET carries no If-None-Match, so the truncated download is fetched again in
		// full; no HEAD appears because checkFeed is not called.
		assertEquals(Arrays.asList("GET /feed.ics null", "GET /feed.ics null"), requests);
		assertEquals(new HashSet<String>(Arrays.asList(url + "#a", url + "#b", url + "#c")), set(sync.indexedResourceIterator()));
	}


	@Test
	public void fallsBackToGetAndReportsAMissingFeed() throws Exception
	{
		// HEAD answers another content type on a first sync: the body decides
		headType = "text/html";
		assertTrue(new WebCalSync(context, url).checkFeed());
		// The HEAD answer is not text/calendar, so checkFeed follows up with a GET and judges the
		// feed by its body.
		assertEquals(Arrays.asList("HEAD /feed.ics null", "GET /feed.ics null"), requests);

		// A 404 reaches the caller as a DavNotFoundException rather than as a plain IOException.
		status = 404;
		try
		{
			new WebCalSync(context, url).sync(null, false, true);
			fail("no DavNotFoundException");
		}
		catch (DavNotFoundException e)
		{
			// expected
		}
	}


	@Test
	public void putsANewEventBesideTheFeed() throws Exception
	{
		WebCalSync sync = new WebCalSync(context, url);
		sync.sync(null, false, true);
		VCalendar calendar = sync.loadCalendar(url + "#a");
		sync.enableWriting();

		// The returned ETag is the server's "new-tag" without its quotes, and the PUT goes to
		// a.ics beside feed.ics with If-None-Match: *.
		assertEquals("new-tag", sync.addCalendar("a.ics", calendar));
		assertEquals("PUT /a.ics *", requests.get(requests.size() - 1));
		assertTrue(putBody, putBody.contains("UID:a") && putBody.contains("SUMMARY:One"));
	}
}
