package org.dmfs.stubs;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.BindException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;


/**
 * STAND-IN, not part of the app: the calendar catalogue's web API, which can't be reached here. A small HTTP server on 127.0.0.1 that serves the
 * catalogue pages ({@code /pages} is the start page, {@code /pages/<n>} another page) as JSON from {@code pages/} of a data folder (see
 * {@code stubs/catalogue}), and the calendars' ics feeds and icons from its other folders. The placeholder {@code {host}} in a page is replaced by
 * the server's host and port. Pages need the header {@code Authorization: Token token="<token>"} with the token the server was started with. Every
 * response carries an ETag; a request whose If-None-Match names it gets 304.
 */
public final class CatalogueServer
{
	private final HttpServer server;
	private final File folder;
	private final String authorization;
	private final String host;

	/**
	 * The requests served, as "{@code <status> <path>}".
	 */
	public final List<String> log = Collections.synchronizedList(new ArrayList<String>());


	public CatalogueServer(File folder, int port, String token) throws IOException, InterruptedException
	{
		this.folder = folder.getCanonicalFile();
		this.authorization = "Token token=\"" + token + "\"";
		server = HttpServer.create();
		// other builds on this machine may hold the port for a while
		for (int attempt = 0;; ++attempt)
		{
			try
			{
				server.bind(new InetSocketAddress("127.0.0.1", port), 0);
				break;
			}
			catch (BindException e)
			{
				if (attempt == 120)
				{
					throw e;
				}
				Thread.sleep(500);
			}
		}
		host = "127.0.0.1:" + server.getAddress().getPort();
		server.createContext("/", this::handle);
		server.start();
	}


	public void stop()
	{
		server.stop(0);
	}


	private void handle(HttpExchange exchange) throws IOException
	{
		serve(exchange, exchange.getRequestURI().getPath());
		exchange.close();
	}


	private void serve(HttpExchange exchange, String path) throws IOException
	{
		boolean page = path.equals("/pages") || path.startsWith("/pages/");
		if (page && !authorization.equals(exchange.getRequestHeaders().getFirst("Authorization")))
		{
			send(exchange, path, 401, null);
			return;
		}
		File file = new File(folder, page ? (path.equals("/pages") ? "pages/start" : path) + ".json" : path).getCanonicalFile();
		if (!file.isFile() || !file.getPath().startsWith(folder.getPath() + File.separator))
		{
			send(exchange, path, 404, null);
			return;
		}
		byte[] body = Files.readAllBytes(file.toPath());
		String type = "application/octet-stream";
		if (page)
		{
			body = new String(body, StandardCharsets.UTF_8).replace("{host}", host).getBytes(StandardCharsets.UTF_8);
			type = "application/json; charset=utf-8";
		}
		else if (path.endsWith(".ics"))
		{
			type = "text/calendar; charset=utf-8";
		}
		else if (path.endsWith(".png"))
		{
			type = "image/png";
		}
		String etag = "\"" + digest(body) + "\"";
		exchange.getResponseHeaders().set("ETag", etag);
		if (etag.equals(exchange.getRequestHeaders().getFirst("If-None-Match")))
		{
			send(exchange, path, 304, null);
			return;
		}
		exchange.getResponseHeaders().set("Content-Type", type);
		send(exchange, path, 200, "HEAD".equals(exchange.getRequestMethod()) ? null : body);
	}


	private void send(HttpExchange exchange, String path, int status, byte[] body) throws IOException
	{
		log.add(status + " " + path);
		exchange.sendResponseHeaders(status, body == null ? -1 : body.length);
		if (body != null)
		{
			OutputStream out = exchange.getResponseBody();
			out.write(body);
			out.close();
		}
	}


	private static String digest(byte[] data)
	{
		try
		{
			StringBuilder result = new StringBuilder();
			for (byte b : MessageDigest.getInstance("SHA-1").digest(data))
			{
				result.append(String.format("%02x", b));
			}
			return result.toString();
		}
		catch (NoSuchAlgorithmException e)
		{
			throw new RuntimeException(e);
		}
	}
}
