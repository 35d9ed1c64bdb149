package org.dmfs.dav;

import java.security.cert.X509Certificate;

import javax.net.ssl.SSLException;

/**
 * Exception class indicating that the hostname obtained from a server certificate did not match the hostname that was used to connect.
 * 
 * 
 */
public class HostnameMismatchException extends SSLException
{
	/**
	 * The server a connection was being made to.
	 */
	private final String mHost;

	/**
	 * The server's certificate, or <code>null</code> if there was no certificate to compare against.
	 */
	private final X509Certificate mCertificate;


	/**
	 * Create a new {@link HostnameMismatchException}. This method leaves {@link #mCertificate} <code>null</code>.
	 * 
	 * @param reason
	 *            A detail message.
	 * @param host
	 *            The host name that was used to connect.
	 * @param cause
	 *            The throwable that caused this {@link Exception}.
	 */
	public HostnameMismatchException(String reason, String host, Throwable cause)
	{
		// Leaves the certificate null. The four-argument constructor is the one to use when the
		// peer certificate is known, as the socket factory does after a failed check.
		super(reason, cause);
		mHost = host;
		mCertificate = null;
	}


	/**
	 * Create a new {@link HostnameMismatchException}.
	 * 
	 * @param reason
	 *            A detail message.
	 * @param host
	 *            The host name that was used to connect.
	 * @param certificate
	 *            The host's certificate or <code>null</code> if the certificate is not available.
	 * @param cause
	 *            The throwable that caused this {@link Exception}.
	 */
	public HostnameMismatchException(String reason, String host, X509Certificate certificate, Throwable cause)
	{
		// The certificate may be null, and nothing here checks that it belongs to the given host.
		super(reason, cause);
		mHost = host;
		mCertificate = certificate;
	}

}
