package org.dmfs.android.calendarcontent.util;

import java.io.IOException;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;

import android.text.TextUtils;


/**
 * Fetches content from the catalogue's web API.
 */
public final class ContentRequest
{
	/**
	 * An additional request header.
	 */
	public static class Header
	{
		public final String name;
		public final String value;


		public Header(String name, String value)
		{
			this.name = name;
			this.value = value;
		}
	}


	/**
	 * GETs the given url.
	 * 
	 * @param url
	 *            The url to fetch.
	 * @param etag
	 *            The etag of the local copy or <code>null</code>.
	 * @param authorization
	 *            The value of the Authorization header.
	 * @param headers
	 *            Additional headers.
	 * @return A {@link ContentEntry} with the body as name and the etag as value, an {@link ContentEntry.ContentStatus#UNCHANGED} entry if the content
	 *         didn't change or <code>null</code> if the server returned an error.
	 */
	public static ContentEntry fetch(String url, String etag, String authorization, Header... headers) throws IOException
	{
		// A new client for each call. The finally block shuts its connection manager down on every
		// path, including exceptions.
		DefaultHttpClient client = new DefaultHttpClient();
		try
		{
			HttpGet request = new HttpGet(url);
			// The extra headers are added afterwards, so one named Authorization becomes a second
			// header instead of replacing this one.
			request.setHeader("Authorization", authorization);
			for (Header header : headers)
			{
				request.addHeader(header.name, header.value);
			}
			if (!TextUtils.isEmpty(etag))
			{
				// ContentEntry stores the etag unquoted
				request.setHeader("If-None-Match", "\"" + etag + "\"");
			}

			HttpResponse response = client.execute(request);
			HttpEntity entity = response.getEntity();
			int status = response.getStatusLine().getStatusCode();
			// A 200 without a body falls through and ends as null.
			if (status == HttpStatus.SC_OK && entity != null)
			{
				org.apache.http.Header etagHeader = response.getFirstHeader("ETag");
				return new ContentEntry(EntityUtils.toString(entity, "UTF-8"), etagHeader == null ? null : etagHeader.getValue(),
					ContentEntry.ContentStatus.OK);
			}
			// The body of any other response is consumed before returning.
			EntityUtils.consume(entity);
			if (status == HttpStatus.SC_NOT_MODIFIED)
			{
				// A 304 keeps the etag passed in and has no body.
				return new ContentEntry(null, etag, ContentEntry.ContentStatus.UNCHANGED);
			}
			// Every other status ends here, as does a 200 without a body.
			return null;
		}
		finally
		{
			client.getConnectionManager().shutdown();
		}
	}
}
