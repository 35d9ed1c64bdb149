/*
 * Runs DavClient against a raw ServerSocket served on a daemon thread, which answers each
 * connection with a fixed status line and logs the path and Authorization header. The tests cover
 * a 401 whose reason reads Not Found, a redirect chain longer than the client allows, and
 * preemptive Basic auth that survives setting the scheme factory again. get sends one GET and
 * releases its entity.
 */
package org.dmfs.dav;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URI;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.apache.http.auth.AuthScope;
import org.apache.http.auth.UsernamePasswordCredentials;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.impl.auth.BasicSchemeFactory;
import org.apache.http.util.EntityUtils;
import org.dmfs.dav.requests.GetRequest;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;


/**
 * DavClient against a local HTTP server that answers with fixed status lines.
 */
@RunWith(RobolectricTestRunner.class)
public class DavClientTest
{
	private final List<String> requests = Collections.synchronizedList(new ArrayList<String>());
	private ServerSocket server;
	private DavClient client;


	@Before
	public void startServer() throws IOException
	{
		server = new ServerSocket(0, 50, InetAddress.getByName("127.0.0.1"));
		Thread thread = new Thread(this::serve);
		// A daemon thread does not hold the JVM open while accept is still blocked after the
		// tests.
		thread.setDaemon(true);
		thread.start();
		client = new DavClient("http://127.0.0.1:" + server.getLocalPort() + "/")
		{
		};
	}


	@After
	public void stopServer() throws IOException
	{
		// Closing the socket makes the blocked accept throw, and the loop ends once isClosed is
		// true.
		server.close();
	}


	/**
	 * Records "path authorization" of each request. /r1 to /r8 redirect to the next number and /moved to /ok, /denied answers
	 * "401 Not Found" as CommuniGate Pro does, anything else 200.
	 */
	private void serve()
	{
		while (!server.isClosed())
		{
			try (Socket socket = server.accept())
			{
				BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream(), "ISO-8859-1"));
				// The path is the second word of the request line: "GET /r3 HTTP/1.1" gives "/r3".
				String path = in.readLine().split(" ")[1];
				String authorization = null;
				// Headers end at the blank line; the last Authorization header wins, and null
				// stays if none came.
				for (String line = in.readLine(); line != null && !line.isEmpty(); line = in.readLine())
				{
					authorization = line.startsWith("Authorization: ") ? line.substring(15) : authorization;
				}
				requests.add(path + " " + authorization);
				String status = "200 OK";
				if (path.matches("/r[1-8]") || path.equals("/moved"))
				{
					// The next number comes from the digit: for /r3, '3' - '0' + 1 = 4 gives /r4;
					// /r8 leads to /r9, which gets 200.
					status = "302 Found\r\nLocation: " + (path.equals("/moved") ? "/ok" : "/r" + (path.charAt(2) - '0' + 1));
				}
				else if (path.equals("/denied"))
				{
					status = "401 Not Found";
				}
				// Connection: close and an empty body make one request per connection, matching
				// the try-with-resources that closes the socket.
				socket.getOutputStream().write(("HTTP/1.1 " + status + "\r\nContent-Length: 0\r\nConnection: close\r\n\r\n").getBytes("ISO-8859-1"));
			}
			catch (IOException e)
			{
				// server closed
			}
		}
	}


	private boolean get(String path) throws Exception
	{
		GetRequest request = new GetRequest(URI.create("http://127.0.0.1:" + server.getLocalPort() + path));
		boolean result = client.execute(request);
		// Consuming the entity releases the connection, so the next execute can use it.
		EntityUtils.consume(request.getEntity());
		return result;
	}


	@Test
	public void endsA401NotFoundWithoutAuthSchemeFactory() throws Exception
	{
		// there is no scheme for preemptive auth, so asking again cannot help
		assertFalse(get("/denied"));
		// One request, with no header: the client gives up instead of retrying.
		assertEquals(Arrays.asList("/denied null"), requests);
	}


	@Test
	public void followsRedirectsAfterTooManyRedirects() throws Exception
	{
		// Going from /r1 to /r9 takes eight redirects, more than the client accepts.
		try
		{
			get("/r1");
			fail("no ClientProtocolException");
		}
		catch (ClientProtocolException e)
		{
			assertEquals("too many redirects", e.getMessage());
		}
		// After the failure the client still follows a single redirect, from /moved to /ok.
		assertTrue(get("/moved"));
		assertEquals(Arrays.asList("/moved null", "/ok null"), requests.subList(requests.size() - 2, requests.size()));
	}


	@Test
	public void keepsPreemptiveAuthWhenTheFactoryIsSetAgain() throws Exception
	{
		client.httpClient.getCredentialsProvider().setCredentials(AuthScope.ANY, new UsernamePasswordCredentials("user", "pw"));
		client.setAuthSchemeFactory(new BasicSchemeFactory(), true);
		assertTrue(get("/ok"));
		client.setAuthSchemeFactory(new BasicSchemeFactory(), true);
		assertTrue(get("/ok"));
		// Both requests carry the same Basic header on the first try, so the second
		// setAuthSchemeFactory call kept preemptive auth and no challenge was needed.
		assertEquals(Arrays.asList("/ok Basic dXNlcjpwdw==", "/ok Basic dXNlcjpwdw=="), requests);
	}
}
