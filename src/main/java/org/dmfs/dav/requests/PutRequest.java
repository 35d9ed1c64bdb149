/*
 * Performs an HTTP PUT whose body is the entity set through setEntity, asks for 100 Continue
 * before sending it, and marks itself as a write request. handleResponse first reads the whole
 * response body into the log, then accepts 200, 201 or 204 and records the ETag and any Location.
 * Servers whose Server header contains a certain marker get a fixed ETag in place of the one they
 * return. Separate setters add If-Match, a quote-free If-Match variant and If-None-Match: *.
 */
package org.dmfs.dav.requests;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.URI;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.ClientProtocolException;
import org.dmfs.logging.Logger;
import org.dmfs.util.StringUtils;

/**
 * Implementation of HTTP-PUT.
 * 
 */
public class PutRequest extends DavRequest
{
	private String etag;
	/**
	 * Stays null unless a successful response carries a Location header.
	 */
	private String location = null;


	public PutRequest(URI resource)
	{
		super(resource);
	}


	@Override
	public boolean hasRequestBody()
	{
		return true;
	}


	@Override
	public boolean expectContinue()
	{
		return true;
	}


	@Override
	public boolean isWrite()
	{
		return true;
	}


	@Override
	public boolean handleResponse(HttpResponse response) throws ClientProtocolException, IOException
	{
		statusCode = response.getStatusLine().getStatusCode();

		Logger.verbose("org.dmfs.dav.methods.DavPut", "Code : " + statusCode);

		// Dump the response
		entity = response.getEntity();
		if (entity != null)
		{
			// Reading to the end consumes the response body, so the entity cannot be read again
			// after this method.
			BufferedReader reader = new BufferedReader(new InputStreamReader(entity.getContent()));
			String line;
			while ((line = reader.readLine()) != null)
			{
				Logger.verbose("org.dmfs.dav.methods.DavPut", line);
			}
		}

		// The status is checked only after the body is logged, so failed responses are drained
		// too.
		if (statusCode != HttpStatus.SC_NO_CONTENT && statusCode != HttpStatus.SC_OK && statusCode != HttpStatus.SC_CREATED)
		{
			// server does not like us, from now on we return gracefully
			return false;
		}

		// get the ETag.
		Header ETagHeader = response.getFirstHeader("Etag");
		if (ETagHeader != null)
		{
			etag = StringUtils.unquote(ETagHeader.getValue());
		}
		else
		{
			// A fixed text keeps etag non-null when no ETag header is sent.
			etag = "no etag returned";
		}

		// check if we got a Location header
		Header locationHeader = response.getFirstHeader("Location");
		if (locationHeader != null)
		{
			location = StringUtils.unquote(locationHeader.getValue());
		}

		// David-WebBox servers: don't use the ETag returned on PUT
		Header serverHeader = response.getFirstHeader("Server");
		// The server's own ETag is overwritten, so callers never see the value it returned on PUT.
		if (serverHeader != null && serverHeader.getValue().contains("David-WebBox"))
		{
			Logger.verbose("org.dmfs.dav.methods.DavPut", "David-WebBox detected, 'PUT-ETag' workaround triggered.");

			etag = "no etag returned by david webbox";
		}

		Logger.verbose("org.dmfs.dav.methods.DavPut", "ETag : " + etag);

		return true;
	}


	public void setContentType(String contentType)
	{
		setHeader("Content-Type", contentType);
	}


	public void setIfMatch(String etag)
	{
		// Strips then adds quotes, so both abc and "abc" become "abc".
		setHeader("If-Match", "\"" + StringUtils.unquote(etag) + "\"");
	}


	/**
	 * For example "abc" is sent as abc.
	 */
	public void setIfMatchWorkaround(String raw)
	{
		// Sent without added quotes, unlike setIfMatch.
		setHeader("If-Match", StringUtils.unquote(raw));
	}


	public void setIfNoneMatchAll()
	{
		// Under HTTP rules the server rejects the PUT when the resource already exists.
		setHeader("If-None-Match", "*");
	}


	@Override
	protected HttpEntity createEntity() throws UnsupportedEncodingException
	{
		// Returns the stored entity, so getEntity keeps returning whatever setEntity last stored.
		return entity;
	}


	@Override
	public String getMethod()
	{
		return "PUT";
	}


	public String getEtag()
	{
		return etag;
	}


	public String getLocation()
	{
		return location;
	}
}
