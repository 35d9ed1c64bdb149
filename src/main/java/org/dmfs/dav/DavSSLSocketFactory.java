/*
 * Creates TLS sockets for the Apache HTTP client, either as fresh sockets or layered over an
 * existing socket, using client key managers from an optional key store and one shared
 * DavTrustManager. The SSLContext is built lazily on the first socket request from whatever
 * keyManagers holds at that moment, so initKeyManagers has to run before the first createSocket to
 * take effect. Every socket gets its SNI host name through a reflectively found setHostname
 * method, cached for the last socket class seen. When a hostname verifier is set, the socket is
 * then checked against the server certificate, and a mismatch is rethrown with the peer
 * certificate attached.
 */
package org.dmfs.dav;

import java.io.IOException;
import java.lang.ref.WeakReference;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.UnknownHostException;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.UnrecoverableKeyException;
import java.security.cert.X509Certificate;
import java.util.concurrent.atomic.AtomicReference;

import javax.net.ssl.KeyManager;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLException;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.TrustManager;

import org.apache.http.conn.ConnectTimeoutException;
import org.apache.http.conn.scheme.LayeredSocketFactory;
import org.apache.http.conn.ssl.AbstractVerifier;
import org.apache.http.conn.ssl.X509HostnameVerifier;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.dmfs.logging.Logger;

public class DavSSLSocketFactory implements LayeredSocketFactory
{
	/**
	 * Shared verifier instance used by the single-argument constructor.
	 */
	public final static CompatHostnameVerifier defaultVerifier = new CompatHostnameVerifier();

	/**
	 * Null when no key store was given or setup failed; passed as-is to SSLContext.init, where
	 * null lets the provider use its default key managers.
	 */
	private KeyManager[] keyManagers;

	/**
	 * Built once by getSslContext and then reused, so later changes to keyManagers do not reach
	 * sockets created after it exists.
	 */
	private SSLContext sslContext = null;

	private final DavTrustManager trustManager;

	/**
	 * May be null, which turns off the host name check in both connectSocket and the layered
	 * createSocket.
	 */
	private X509HostnameVerifier hostnameVerifier = null;


	public DavSSLSocketFactory(DavTrustManager trustManager)
	{
		// No key store, so no client keys are offered.
		this(null, trustManager, defaultVerifier);
	}


	/**
	 * The trustStore argument goes to initKeyManagers, so it supplies client keys; trust decisions
	 * come only from trustManager.
	 */
	public DavSSLSocketFactory(KeyStore trustStore, DavTrustManager trustManager, AbstractVerifier hostnameVerifier)
	{
		super();
		this.trustManager = trustManager;
		initKeyManagers(trustStore);
		this.hostnameVerifier = hostnameVerifier;
	}


	/**
	 * Forwards to the trust manager instance that getSslContext also hands to the SSLContext.
	 */
	public void setTrustStore(KeyStore trustStore) throws NoSuchAlgorithmException, KeyStoreException
	{
		trustManager.setKeyStore(trustStore);
	}


	/**
	 * Builds key managers with the platform default algorithm; any failure is logged and leaves
	 * keyManagers null instead of throwing.
	 */
	public void initKeyManagers(KeyStore keyStore)
	{
		KeyManager[] keyManagers = null;
		if (keyStore != null)
		{
			try
			{
				KeyManagerFactory keyManagerFactory = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
				// A null password means the keys must be recoverable without one; otherwise the
				// UnrecoverableKeyException below is logged.
				keyManagerFactory.init(keyStore, null);
				keyManagers = keyManagerFactory.getKeyManagers();
			}
			catch (UnrecoverableKeyException e)
			{
				Logger.errorWithException("org.dmfs.dav.SSLSocketFactory", "can't setup key manager", e);
			}
			catch (NoSuchAlgorithmException e)
			{
				Logger.errorWithException("org.dmfs.dav.SSLSocketFactory", "can't setup key manager", e);
			}
			catch (KeyStoreException e)
			{
				Logger.errorWithException("org.dmfs.dav.SSLSocketFactory", "can't setup key manager", e);
			}
		}
		// Assigned even when null, so a null or failing key store clears any earlier managers.
		this.keyManagers = keyManagers;
	}


	public void setHostnameVerifier(X509HostnameVerifier verifier)
	{
		hostnameVerifier = verifier;
	}


	/**
	 * Lazily creates the context on first use; setup failures are wrapped in SSLException so
	 * callers only handle IO errors.
	 */
	private SSLContext getSslContext() throws SSLException
	{
		if (sslContext == null)
		{
			try
			{
				sslContext = SSLContext.getInstance("TLS");
				// A null SecureRandom lets the context use its default source.
				sslContext.init(keyManagers, new TrustManager[] { trustManager }, null);
			}
			catch (NoSuchAlgorithmException e)
			{
				throw new SSLException("can't create SSLContext", e);
			}
			catch (KeyManagementException e)
			{
				throw new SSLException("can't create SSLContext", e);
			}
		}
		return sslContext;
	}


	@Override
	public Socket connectSocket(Socket s, String host, int port, InetAddress localAddress, int localPort, HttpParams params) throws IOException,
		UnknownHostException, ConnectTimeoutException
	{
		InetSocketAddress remoteAddress = new InetSocketAddress(host, port);
		// The cast assumes that a passed-in socket came from this factory's createSocket.
		SSLSocket sslSocket = (SSLSocket) (s != null ? s : createSocket());
		// Binds only when a local address or a positive port is requested; a negative port becomes
		// 0, which lets the system pick one.
		if (localAddress != null || localPort > 0)
		{
			// we need to bind explicitly
			if (localPort < 0)
			{
				localPort = 0; // indicates "any"
			}
			InetSocketAddress isa = new InetSocketAddress(localAddress, localPort);
			sslSocket.bind(isa);
		}

		// SNI must be set before the handshake; failures are only logged, so the connection goes
		// ahead without SNI.
		try
		{
			// set the SNI host name, if the socket supports it
			SniHostnameSetter.setSniHostname(host, sslSocket);
		}
		catch (Exception ex)
		{
			Logger.errorWithException("org.dmfs.dav.SSLSocketFactory", "can't set SNI host name", ex);
		}

		// A connection timeout of 0 makes Socket.connect wait without limit.
		int timeout = HttpConnectionParams.getConnectionTimeout(params);
		int socTimeout = HttpConnectionParams.getSoTimeout(params);
		sslSocket.connect(remoteAddress, timeout);
		sslSocket.setSoTimeout(socTimeout);
		// ensure that the host name matches the server certificate
		verifyHostname(host, sslSocket);

		return sslSocket;
	}


	@Override
	public Socket createSocket() throws IOException
	{
		// Returns an unconnected socket; connectSocket connects it later.
		return getSslContext().getSocketFactory().createSocket();
	}


	/*
	 * Always returns true, since this socket is a SSL socket.
	 */
	@Override
	public boolean isSecure(Socket s) throws IllegalArgumentException
	{
		return true;
	}


	/**
	 * Wraps an already connected socket; with autoClose true, closing the TLS socket also closes
	 * the underlying one.
	 */
	@Override
	public Socket createSocket(Socket s, String host, int port, boolean autoClose) throws IOException, UnknownHostException
	{
		SSLSocket sslSocket = (SSLSocket) getSslContext().getSocketFactory().createSocket(s, host, port, autoClose);

		try
		{
			// set the SNI host name, if the socket supports it
			SniHostnameSetter.setSniHostname(host, sslSocket);
		}
		catch (Exception ex)
		{
			Logger.errorWithException("org.dmfs.dav.SSLSocketFactory", "can't set SNI host name", ex);
		}

		// The handshake is started explicitly only when a check follows; otherwise it happens on
		// the first read or write.
		if (hostnameVerifier != null)
		{
			sslSocket.startHandshake();
			verifyHostname(host, sslSocket);
		}

		return sslSocket;
	}


	/**
	 * Verify that a hostname matches the peer certificate of a connected socket.
	 * 
	 * @param hostname
	 *            The expected hostname. This hostname is compared against the hostnames stored by the server certificate.
	 * @param sslSocket
	 *            The connected socket to verify the host name of.
	 * @throws IOException
	 */
	private void verifyHostname(String hostname, SSLSocket sslSocket) throws IOException
	{
		// A null verifier skips the check, so any certificate the trust manager accepts is used
		// for any host.
		if (hostnameVerifier == null)
		{
			return;
		}
		try
		{
			hostnameVerifier.verify(hostname, sslSocket);
		}
		catch (HostnameMismatchException e)
		{
			// Element 0 of the peer chain is the server's own certificate; the new exception keeps
			// the original's cause, not the original itself.
			X509Certificate xCertificate = (X509Certificate) sslSocket.getSession().getPeerCertificates()[0];
			throw new HostnameMismatchException("host name mismatch", hostname, xCertificate, e.getCause());
		}
	}


	public DavTrustManager getTrustManager()
	{
		return trustManager;
	}


	@Override
	public boolean equals(Object o)
	{
		// TODO: is this correct?
		if (o != null && o.getClass().equals(DavSSLSocketFactory.class))
		{
			// Any instance of exactly this class counts as equal, whatever its trust manager or
			// verifier; hashCode matches this by hashing the class.
			return true;
		}
		return false;
	}


	@Override
	public int hashCode()
	{
		return DavSSLSocketFactory.class.hashCode();
	}


	/**
	 * Sets the SNI host name of a socket by calling its <code>setHostname</code> method via reflection. The looked up method is cached per socket class.
	 */
	private static class SniHostnameSetter
	{
		/**
		 * Holds a single entry for the most recently seen socket class; a lookup for another class
		 * replaces it.
		 */
		private final static AtomicReference cachedMethod = new AtomicReference();

		/**
		 * Weak references keep the cache from holding the class or method in memory.
		 */
		private final WeakReference classRef;

		/**
		 * Null records that the class has no usable setHostname, so later calls skip the lookup.
		 */
		private final WeakReference methodRef;


		private SniHostnameSetter(Class c, Method m)
		{
			classRef = new WeakReference(c);
			methodRef = m == null ? null : new WeakReference(m);
		}


		private static Method lookupSetHostname(Class c)
		{
			Method m = null;
			try
			{
				// getMethod finds only public methods, inherited ones included.
				m = c.getMethod("setHostname", new Class[] { String.class });
			}
			catch (SecurityException e)
			{
				ignoreError(e);
			}
			catch (NoSuchMethodException e)
			{
				ignoreError(e);
			}
			// The result is cached even when m is null.
			cachedMethod.set(new SniHostnameSetter(c, m));
			return m;
		}


		private static void ignoreError(Exception e)
		{
			// ignore the error, the method is just not available
		}


		private Method getSetHostnameMethod(Class c)
		{
			// If the cached class was collected, get() returns null, no class matches, and the
			// lookup runs again.
			if (classRef.get() != c /* use comparison of references, not result of equals-method */)
			{
				return lookupSetHostname(c);
			}
			else
			{
				if (methodRef == null)
				{
					return null;
				}

				else
				{
					Method m = (Method) methodRef.get();
					if (m == null)
					{
						// The method was collected while the class remains, so it is looked up
						// again.
						return lookupSetHostname(c);
					}
					else
					{
						return m;
					}
				}
			}
		}


		public static void setSniHostname(String host, SSLSocket sslSocket)
		{
			Class c = sslSocket.getClass();
			SniHostnameSetter cached = (SniHostnameSetter) cachedMethod.get();
			// The first call has no cache entry and always does a lookup.
			Method m = (cached == null) ? lookupSetHostname(c) : cached.getSetHostnameMethod(c);
			if (m != null)
			{
				try
				{
					// Invocation failures are swallowed and the socket is used without SNI.
					m.invoke(sslSocket, host);
				}
				catch (IllegalArgumentException e)
				{
					reportError(e);
				}
				catch (IllegalAccessException e)
				{
					reportError(e);
				}
				catch (InvocationTargetException e)
				{
					reportError(e);
				}
			}
		}


		private static void reportError(Exception e)
		{
			// errors are ignored
		}

	}
}
