/*
 * Serves a Profile document as a request body, written straight to the connection through writeTo.
 * The content length is measured by writing the document into a stream that only counts bytes, and
 * the result is cached. The content type comes from the document's name.
 */
package org.dmfs.dav;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.message.BasicHeader;
import org.dmfs.mimedir.Profile;

public class MimeDirEntity  implements HttpEntity
{
	private final Profile document;
	/**
	 * A value of 0 means the length has not been measured yet, so an empty document is measured
	 * again on every call.
	 */
	private int contentLength = 0;
	/**
	 * Keeps no data and only counts bytes. Writes with an offset fall back to OutputStream's
	 * default, which calls write(int) once per byte, so those bytes are counted too.
	 */
	class ByteCountingStream extends OutputStream
	{
		int count = 0;

		/*
		 * (non-Javadoc)
		 * 
		 * @see java.io.OutputStream#write(byte[])
		 */
		@Override
		public void write(byte[] buffer)
		{
			count += buffer.length;
		}

		/*
		 * (non-Javadoc)
		 * 
		 * @see java.io.OutputStream#write(int)
		 */
		@Override
		public void write(int b) throws IOException
		{
			++count;
		}
	}

	/**
	 * @param document
	 */
	public MimeDirEntity(Profile document)
	{
		super();
		this.document = document;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see org.apache.http.HttpEntity#consumeContent()
	 */
	@Override
	public void consumeContent() throws IOException
	{
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see org.apache.http.HttpEntity#getContent()
	 */
	@Override
	public InputStream getContent() throws IOException, IllegalStateException
	{
		return null;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see org.apache.http.HttpEntity#getContentEncoding()
	 */
	@Override
	public Header getContentEncoding()
	{
		return null;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see org.apache.http.HttpEntity#getContentLength()
	 */
	@Override
	public long getContentLength()
	{
		// For example, a document that writes 120 bytes sets 120 on the first call, and later
		// calls return it without writing again. If write throws, 0 is returned and the next call
		// tries again.
		if (contentLength == 0)
		{
			ByteCountingStream stream = new ByteCountingStream();
			try
			{
				document.write(stream);
				contentLength = stream.count;
			}
			catch (IOException e)
			{
				e.printStackTrace();
			}
		}
		return contentLength;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see org.apache.http.HttpEntity#getContentType()
	 */
	@Override
	public Header getContentType()
	{
		return new BasicHeader("Content-type", document.getName());
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see org.apache.http.HttpEntity#isChunked()
	 */
	@Override
	public boolean isChunked()
	{
		return false;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see org.apache.http.HttpEntity#isRepeatable()
	 */
	@Override
	public boolean isRepeatable()
	{
		// Each writeTo serializes the document afresh, so the body can be sent more than once.
		return true;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see org.apache.http.HttpEntity#isStreaming()
	 */
	@Override
	public boolean isStreaming()
	{
		return false;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see org.apache.http.HttpEntity#writeTo(java.io.OutputStream)
	 */
	@Override
	public void writeTo(OutputStream os) throws IOException
	{
		document.write(os);
	}

}
