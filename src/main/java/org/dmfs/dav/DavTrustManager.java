package org.dmfs.dav;

import java.io.ByteArrayInputStream;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

/**
 * A custom X509TrustManager implementation that checks the default trust store,
 * an optional additional key store and a set of explicitly trusted certificates.
 * 
 */
public class DavTrustManager implements X509TrustManager
{

	private X509TrustManager defaultTrustManager = null;
	private X509TrustManager customTrustManager = null;
	private Set trustedCertificates = new HashSet();
	private X509Certificate[] acceptedIssuers;

	public DavTrustManager(KeyStore ks) throws NoSuchAlgorithmException, KeyStoreException
	{
		// first create the default trust manager
		defaultTrustManager = createTrustManager(null);
		// The default manager must exist before setKeyStore, which reads its accepted issuers.
		setKeyStore(ks);
	}
	
	/**
	 * Returns the first X509TrustManager from a factory initialised with ks; null ks gives the
	 * platform default store.
	 */
	private X509TrustManager createTrustManager(KeyStore ks) throws NoSuchAlgorithmException, KeyStoreException
	{
		// create a new TrustManagerFactory with the specified keystore (null for default keystore)
		TrustManagerFactory factory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
		factory.init(ks);
		for (TrustManager trustManager : factory.getTrustManagers())
		{
			if (trustManager instanceof X509TrustManager)
			{
				return (X509TrustManager)trustManager;
			}
		}
		throw new NoSuchAlgorithmException("no X509TrustManager found");
	}

	/**
	 * Set another key store as a secondary trust manager. This will use the default trust manager additionally the given keystore.
	 * If the default trust manager fails, the custom manager will be used before trusting exceptions are assumed.
	 * 
	 * @param ks the KeyStore with additional trusted certificates.
	 * @throws NoSuchAlgorithmException
	 * @throws KeyStoreException
	 */
	public void setKeyStore(KeyStore ks) throws NoSuchAlgorithmException, KeyStoreException
	{
		List issuers = new ArrayList();
		issuers.addAll(Arrays.asList(defaultTrustManager.getAcceptedIssuers()));
		
		if (ks != null)
		{
			// Replaces any earlier custom store rather than adding to it.
			customTrustManager = createTrustManager(ks);
			issuers.addAll(Arrays.asList(customTrustManager.getAcceptedIssuers()));
		}
		else
		{
			customTrustManager = null;
		}
		
		// acceptedIssuers is rebuilt on every call: the default issuers followed by those of the
		// custom store.
		acceptedIssuers = (X509Certificate[])issuers.toArray(new X509Certificate[issuers.size()]);
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see javax.net.ssl.X509TrustManager#checkClientTrusted(java.security.cert.X509Certificate[], java.lang.String)
	 */
	@Override
	public void checkClientTrusted(X509Certificate[] chain, String authType) throws CertificateException
	{
		defaultTrustManager.checkClientTrusted(chain, authType);
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see javax.net.ssl.X509TrustManager#checkServerTrusted(java.security.cert.X509Certificate[], java.lang.String)
	 */
	@Override
	public void checkServerTrusted(X509Certificate[] chain, String authType) throws CertificateException
	{
		// The checks run in order: system store, then custom store, then explicitly added
		// certificates. Any one passing is enough.
		try {
			// Check the system trusted certificates.
			defaultTrustManager.checkServerTrusted(chain, authType);
		} catch (CertificateException e) {
			// Next, check server trusted certificate (e.g. self signed certs)
			try {
				if (customTrustManager != null)
				{
					customTrustManager.checkServerTrusted(chain, authType);
					return; // all ok
				}
			}
			catch (CertificateException e2) 
			{
			}
			// Finally, check our trusted certificates. The certificate is
			// regenerated from its encoded bytes before the lookup.
			X509Certificate ourCert = (X509Certificate) CertificateFactory.getInstance(
					"X.509").generateCertificate(
							new ByteArrayInputStream(chain[0].getEncoded()));
			// Only the leaf certificate chain[0] is matched, by certificate equality; on a miss
			// the default manager's exception is rethrown.
			if (!trustedCertificates.contains(ourCert))
			{
				// Throw the original exception.
				throw e;
			}
		}
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see javax.net.ssl.X509TrustManager#getAcceptedIssuers()
	 */
	@Override
	public X509Certificate[] getAcceptedIssuers()
	{
		return acceptedIssuers;
	}

	/**
	 * Add a trusted certificate, rather than bypassing them all.
	 * 
	 * @param cert
	 */
	public void addTrustedCertificate(X509Certificate cert)
	{
		trustedCertificates.add(cert);
	}

}
