/*
 * Checks a certificate's names against the requested host using the library's non-strict wildcard
 * rule, and turns any mismatch into a HostnameMismatchException that keeps the host and the cause.
 */
package org.dmfs.dav;

import javax.net.ssl.SSLException;

import org.apache.http.conn.ssl.AbstractVerifier;

/**
 * A compatible hostname verifier.
 * 
 */
public class CompatHostnameVerifier extends AbstractVerifier {

    public void verify(
            final String host,
            final String[] cns,
            final String[] subjectAlts) throws HostnameMismatchException {
        try {
            // Passing false selects non-strict mode, so a wildcard name may also cover deeper
            // subdomain levels.
            verify(host, cns, subjectAlts, false);
        } catch (SSLException e) {
            throw new HostnameMismatchException("hostname missmatch", host, e);
        }
    }

    @Override
	public final String toString() {
        return "DAV_COMPAT";
    }

}
