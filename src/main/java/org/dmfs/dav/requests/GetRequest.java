/*
 * Performs a bodiless HTTP GET. handleResponse records the status, and on success keeps
 * Content-Type, ETag and Expires together with the response entity, which getContent then streams.
 * On failure the entity is also stored but not consumed, so the caller must read or release it.
 */
package org.dmfs.dav.requests;

import java.io.IOException;
import java.io.InputStream;
import java.net.URI;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.impl.cookie.DateParseException;
import org.apache.http.impl.cookie.DateUtils;
import org.dmfs.logging.Logger;
import org.dmfs.util.StringUtils;

/**
 * Implementation of HTTP-GET.
 * 
 */
public class GetRequest extends DavRequest
{
	private String contentType;
	private String etag;
	/**
	 * Milliseconds since the epoch, -1 when the Expires header cannot be parsed, and left at its
	 * earlier value when the header is missing.
	 */
	private long expires;


	public GetRequest(URI resource)
	{
		super(resource);
	}


	@Override
	public boolean hasRequestBody()
	{
		return false;
	}


	@Override
	public boolean handleResponse(HttpResponse response) throws ClientProtocolException, IOException
	{
		statusCode = response.getStatusLine().getStatusCode();

		Logger.verbose("org.dmfs.dav.methods.DavGet", "Code : " + statusCode);

		// Success means 200, or 207 from hosts ending in the suffix checked here; everything else
		// returns false after keeping the entity.
		if (statusCode != HttpStatus.SC_OK && !(statusCode == HttpStatus.SC_MULTI_STATUS && getURI().getHost().endsWith("secureserver.net")))
		{
			// no data returned or there is a problem
			entity = response.getEntity();
			return false;
		}

		Header contentTypeHeader = response.getFirstHeader("Content-Type");
		if (contentTypeHeader != null)
		{
			contentType = contentTypeHeader.getValue();
		}

		Header ETagHeader = response.getFirstHeader("Etag");
		if (ETagHeader != null)
		{
			etag = StringUtils.unquote(ETagHeader.getValue());
		}
		else
		{
			// A fixed text keeps etag non-null when the server sends none, so comparisons against
			// it never match a real ETag.
			etag = "---no etag returned on GET---";
		}
		Logger.verbose("org.dmfs.dav.methods.DavGet", "ETag : " + etag);

		Header expiresHeader = response.getFirstHeader("Expires");
		if (expiresHeader != null)
		{
			String expiresStr = expiresHeader.getValue();
			try
			{
				// The value is unquoted before parsing, so a quoted date is still accepted.
				expires = (expiresStr == null) ? -1 : DateUtils.parseDate(StringUtils.unquote(expiresStr)).getTime();
			}
			catch (DateParseException e)
			{
				expires = -1;
			}
		}

		// fetch the entity
		entity = response.getEntity();

		return true;
	}


	public String getContentType()
	{
		return contentType;
	}


	public InputStream getContent() throws IllegalStateException, IOException
	{
		// Requires a prior handleResponse that stored a non-null entity.
		return entity.getContent();
	}


	@Override
	protected HttpEntity createEntity()
	{
		// we don't send an body
		return null;
	}


	@Override
	public String getMethod()
	{
		return "GET";
	}


	public String getEtag()
	{
		return etag;
	}


	public long getExpires()
	{
		return expires;
	}


	/**
	 * Send the given ETag as If-None-Match header
	 * 
	 * @param etag
	 */
	public void setIfNoneMatch(String etag)
	{
		// Sent verbatim, without the quoting that PutRequest.setIfMatch adds.
		setHeader("If-None-Match", etag);
	}
}
