package org.dmfs.dav;

import org.apache.http.impl.auth.DigestScheme;

/**
 * Digest scheme that reports an MD5 algorithm parameter in upper case, whatever case the server
 * sent.
 */
public class Md5DigestScheme extends DigestScheme {

	@Override
	public String getParameter(String name)
	{
		String param =  super.getParameter(name);
		// normalize the algorithm name to upper case
		if ("algorithm".equals(name) && "MD5".equalsIgnoreCase(param))
		{
			return "MD5";
		}
		return param;
	}

}
