/*
 * Builds a new Md5DigestScheme on each call; DavClient registers this factory for Digest
 * challenges.
 */
package org.dmfs.dav;

import org.apache.http.auth.AuthScheme;
import org.apache.http.auth.AuthSchemeFactory;
import org.apache.http.params.HttpParams;

public class DigestSchemeFactory implements AuthSchemeFactory {

	@Override
	public AuthScheme newInstance(HttpParams params) {
		return new Md5DigestScheme();
	}

}
