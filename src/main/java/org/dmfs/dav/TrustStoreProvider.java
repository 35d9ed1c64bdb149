package org.dmfs.dav;

import android.content.Context;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateException;

import external.android.util.StringDecoder;
import org.dmfs.android.authenticator.obfuscater.XorObfuscater;

/**
 * Wrapper class for the truststore used by the dav client.
 * 
 */
public class TrustStoreProvider
{
	/**
	 * Seed of the truststore password.
	 */
	private final static String passwordSeed = StringDecoder
		.decode("SEED_PLACEHOLDER".getBytes(), 0);

	/**
	 * Public and final, so callers use this store instance directly.
	 */
	public final KeyStore keyStore;

	private final char[] passwordChars;

	private final File trustStoreFile;


	public TrustStoreProvider(Context ctx) throws NoSuchAlgorithmException, CertificateException, IOException, KeyStoreException
	{
		// The password is derived before loading, and the same characters are used for both a new
		// and an existing store.
		this.passwordChars = new XorObfuscater().obfuscate(ctx, passwordSeed, "SALT_PLACEHOLDER").toCharArray();

		keyStore = KeyStore.getInstance("BKS");
		trustStoreFile = new File(ctx.getFilesDir(), "truststore.bks");
		// isFile is false for a missing path and also for a directory, and either case gives an
		// empty store.
		if (!(trustStoreFile.isFile()))
		{
			keyStore.load(null, passwordChars);
		}
		else
		{
			InputStream in = new FileInputStream(trustStoreFile);
			try
			{
				keyStore.load(in, passwordChars);
			}
			finally
			{
				// Closed even when load throws, for example on a wrong password or a corrupt file.
				in.close();
			}
		}
	}

}
