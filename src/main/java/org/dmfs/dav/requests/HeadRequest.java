/*
 * Performs an HTTP HEAD and reads metadata from the response headers: content type, ETag, download
 * file name, Expires and Last-Modified. Any response entity is consumed right away, on failure as
 * well as on success, so no body is left open on the connection. Only the header-derived values
 * are offered afterwards, through the getters.
 */
package org.dmfs.dav.requests;

import java.io.IOException;
import java.net.URI;

import org.apache.http.Header;
import org.apache.http.HeaderElement;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.NameValuePair;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.impl.cookie.DateParseException;
import org.apache.http.impl.cookie.DateUtils;
import org.dmfs.logging.Logger;
import org.dmfs.util.StringUtils;

/**
 * Implementation of HTTP-HEAD.
 * 
 */
public class HeadRequest extends DavRequest
{

	private String contentType;
	private String etag;
	/**
	 * Milliseconds since the epoch, -1 when unparsable, and unchanged from any earlier value when
	 * the header is missing.
	 */
	private long expires;
	/**
	 * Taken from the Content-Disposition filename parameter, or null if none was sent.
	 */
	private String filename;
	/**
	 * Same rules as expires: epoch milliseconds, -1 when unparsable.
	 */
	private long lastModified;


	public HeadRequest(URI resource)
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

		// Only 200 and 204 count as success; on any other status the body is drained and discarded
		// and false is returned.
		if (statusCode != HttpStatus.SC_OK && statusCode != HttpStatus.SC_NO_CONTENT)
		{
			// no data returned or there is a problem
			entity = response.getEntity();
			if (entity != null)
			{
				entity.consumeContent();
			}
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
			// A fixed text keeps etag non-null when the server sends no ETag.
			etag = "---no etag returned on HEAD---";
		}

		Header contentDisposition = response.getFirstHeader("Content-Disposition");
		if (contentDisposition != null)
		{
			HeaderElement[] params = contentDisposition.getElements();

			// Each element is checked, so when several carry a filename parameter the last one
			// wins.
			for (HeaderElement element : params)
			{
				NameValuePair filenameParam = element.getParameterByName("filename");
				if (filenameParam != null)
				{
					filename = filenameParam.getValue();
				}
			}
		}

		Header expiresHeader = response.getFirstHeader("Expires");
		if (expiresHeader != null)
		{
			String expiresStr = expiresHeader.getValue();
			try
			{
				expires = (expiresStr == null) ? -1 : DateUtils.parseDate(StringUtils.unquote(expiresStr)).getTime();
			}
			catch (DateParseException e)
			{
				expires = -1;
			}
		}

		Header lastModifiedHeader = response.getFirstHeader("Last-Modified");
		if (lastModifiedHeader != null)
		{
			String lastModifiedStr = lastModifiedHeader.getValue();
			try
			{
				// For example a Last-Modified value that DateUtils cannot parse gives -1, not an
				// exception.
				lastModified = (lastModifiedStr == null) ? -1 : DateUtils.parseDate(StringUtils.unquote(lastModifiedStr)).getTime();
			}
			catch (DateParseException e)
			{
				lastModified = -1;
			}
		}

		Logger.verbose("org.dmfs.dav.methods.DavHead", "ETag : " + etag);

		// fetch the entity, try to consume it immediately
		entity = response.getEntity();
		// Consumed even on success, since HEAD offers no content getter.
		if (entity != null)
		{
			entity.consumeContent();
		}

		return true;
	}


	public String getContentType()
	{
		return contentType;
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
		return "HEAD";
	}


	public String getEtag()
	{
		return etag;
	}


	public String getFilename()
	{
		return filename;
	}


	public long getLastModified()
	{
		return lastModified;
	}
}
