package org.dmfs.dav.requests;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URI;

import org.apache.http.HttpEntity;
import org.apache.http.HttpEntityEnclosingRequest;
import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.client.utils.CloneUtils;
import org.dmfs.exceptions2.ProcessingException;
import org.dmfs.exceptions2.StateException;

/**
 * Base class for our custom <i>http methods</i>. Each implementation represents a single HTTP-method.
 * 
 */
public abstract class DavRequest extends HttpRequestBase implements HttpEntityEnclosingRequest
{
	/**
	 * The entity.
	 */
	protected HttpEntity entity;

	/**
	 * The HTTP status code from the DAV-server.
	 */
	protected int statusCode;


	/**
	 * DAV base constructor. Sets the <i>URI</i> of the DAV-object the method should be performed on.
	 * 
	 * @param resource
	 *            The <i>URI</i> of the DAV-object.
	 */
	public DavRequest(URI resource)
	{
		super();
		setURI(resource);
	}


	/**
	 * Return whether the resulting server request has an HTTP body.
	 * 
	 * @return <code>true</code> if the request has a http entity, false otherwise.
	 */
	public abstract boolean hasRequestBody();


	/**
	 * Return whether the server is expected to respond with <i>100 (Continue)</i> before the body is send.
	 * 
	 * @return <code>true</code> if a <i>100 (Continue)</i> response is expected.
	 */
	public boolean expectContinue()
	{
		// Default is no 100-continue; overriding requests hold the body until the server agrees.
		return false;
	}


	/**
	 * Return whether this request changes data on the server.
	 * 
	 * @return <code>true</code> if this is a write request.
	 */
	public boolean isWrite()
	{
		return false;
	}


	/**
	 * Return the HTTP status code from the DAV-server.
	 * 
	 * @return The HTTP status code from the DAV-server.
	 */
	public int getStatusCode()
	{
		// Stays 0 until a response has been handled.
		return statusCode;
	}


	/**
	 * Handle a HTTP-response from the DAV-serve.
	 * 
	 * @param response
	 *            A HTTP-response.
	 * @return <code>true</code> if the response code from the DAV-server was in a certain valid range.
	 * @throws ClientProtocolException
	 * @throws IOException
	 */
	public abstract boolean handleResponse(HttpResponse response) throws ClientProtocolException, IOException;


	/**
	 * Return the HTTP entity that is sent to the DAV-server, or <code>null</code> if no entity is created.
	 * 
	 * @return A HTTP entity.
	 * @throws IOException
	 * @throws ProcessingException
	 * @throws UnsupportedEncodingException
	 * @throws StateException
	 */
	protected abstract HttpEntity createEntity() throws UnsupportedEncodingException, ProcessingException, IOException, StateException;


	/**
	 * Set the HTTP entity.
	 * 
	 * @param entity
	 */
	public void setEntity(HttpEntity entity)
	{
		// Subclasses' handleResponse also writes the response entity to this field.
		this.entity = entity;
	}


	/**
	 * Get the entity. A newly created entity replaces the stored one, otherwise the stored entity is returned.
	 * 
	 * @return
	 */
	public HttpEntity getEntity()
	{
		// Failures in createEntity are swallowed, so callers get the stored entity, possibly null,
		// and never an exception.
		HttpEntity entity = null;
		try
		{
			// Subclasses that return the stored field reassign the same object; GET and HEAD
			// return null and keep it.
			entity = createEntity();
		}
		catch (UnsupportedEncodingException e)
		{
			// ignored, we should never see this exception
		}
		catch (ProcessingException e)
		{
			e.printStackTrace();
		}
		catch (IOException e)
		{
			e.printStackTrace();
		}
		catch (StateException e)
		{
			e.printStackTrace();
		}

		if (entity != null)
		{
			this.entity = entity;
		}

		return this.entity;
	}


	@Override
	public Object clone() throws CloneNotSupportedException
	{
		// copy the base entity manually
		DavRequest copy = (DavRequest) super.clone();
		// super.clone copies only the field reference, so the entity is cloned on its own;
		// CloneUtils throws if it cannot be cloned.
		if (entity != null)
		{
			copy.entity = (HttpEntity) CloneUtils.clone(entity);
		}
		return copy;
	}

}
