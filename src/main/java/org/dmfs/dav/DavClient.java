package org.dmfs.dav;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.SystemClock;

import java.io.IOException;
import java.io.InputStream;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.net.URI;
import java.net.UnknownHostException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.regex.Pattern;
import java.util.zip.GZIPInputStream;

import javax.net.ssl.SSLException;
import javax.net.ssl.SSLProtocolException;

import org.apache.http.Header;
import org.apache.http.HeaderElement;
import org.apache.http.HttpEntity;
import org.apache.http.HttpException;
import org.apache.http.HttpRequest;
import org.apache.http.HttpRequestInterceptor;
import org.apache.http.HttpResponse;
import org.apache.http.HttpResponseInterceptor;
import org.apache.http.HttpStatus;
import org.apache.http.ProtocolException;
import org.apache.http.auth.AuthScheme;
import org.apache.http.auth.AuthSchemeFactory;
import org.apache.http.auth.AuthSchemeRegistry;
import org.apache.http.auth.AuthState;
import org.apache.http.auth.params.AuthParams;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.RedirectHandler;
import org.apache.http.client.protocol.ClientContext;
import org.apache.http.conn.ClientConnectionManager;
import org.apache.http.conn.ConnectTimeoutException;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.scheme.SocketFactory;
import org.apache.http.conn.ssl.X509HostnameVerifier;
import org.apache.http.entity.HttpEntityWrapper;
import org.apache.http.impl.auth.BasicSchemeFactory;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.SingleClientConnManager;
import org.apache.http.message.BasicHeader;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.params.HttpProtocolParams;
import org.apache.http.protocol.BasicHttpContext;
import org.apache.http.protocol.HttpContext;

import org.dmfs.android.authenticator.auth.Configurator;
import org.dmfs.dav.exceptions.DavAuthException;
import org.dmfs.dav.exceptions.DavReadOnlyException;
import org.dmfs.dav.requests.DavRequest;
import org.dmfs.logging.Logger;
import org.dmfs.util.StringUtils;

/**
 * A client responsible for executing WebDAV requests.
 * 
 * @see DavRequest
 * 
 */
public abstract class DavClient
{
	/**
	 * Requests using these methods never get an Accept-Encoding: gzip header added, so their
	 * responses are expected unencoded.
	 */
	private final static Set noGzipMethods = StringUtils.asSet(new String[] { "OPTIONS", "HEAD", "DELETE", "PUT" });

	/**
	 * List of commonly used DAV paths to use for discovery.
	 */
	protected final static String[] discoveryPaths = new String[] { "/.well-known/carddav/", "/", "/SOGo/dav/", "/groupdav.php/", "/.well-known/caldav/", "/dav/" };

	/**
	 * The {@link HttpClient} which is used to do the actual work.
	 */
	final protected DefaultHttpClient httpClient;
	/**
	 * Session context used to persist authentication.
	 */
	private final HttpContext httpContext = new BasicHttpContext();
	/**
	 * Connection parameters.
	 */
	private HttpParams params;
	/**
	 * Trust manager which can be used to specify trusted certificates.
	 */
	private DavTrustManager trustManager;
	/**
	 * A flag to indicate if we shall always attach Authorization headers directly.
	 */
	private boolean preemptiveAuth = false;

	/**
	 * the user agent string
	 */
	protected String userAgent = null;

	/**
	 * If this is true we won't allow write requests.
	 */
	protected boolean readOnly = true;

	/**
	 * The base URI.
	 */
	protected URI baseUri;
	/**
	 * These maps are created empty and never written by the code of this class.
	 */
	protected final Map properties = new HashMap();
	protected final Map attributes = new HashMap();

	/**
	 * A set of already visited URLs. It is used to detect redirect loops.
	 */
	private final Set redirectedUrls = new HashSet();
	/**
	 * A redirect counter. It is used to stop after 5 redirects.
	 */
	private int redirectCount = 5;

	/**
	 * A log of requests.
	 */
	protected List requestLog = new ArrayList();

	/**
	 * The time of the last request.
	 */
	private long lastRequestTime = 0;
	/**
	 * The minimum interval between requests (0 to disable).
	 */
	private long minRequestInterval = 0;
	/**
	 * The PreemptiveAuthInterceptor added to the httpClient.
	 */
	private HttpRequestInterceptor preemptiveInterceptor;

	/**
	 * request interceptors and response interceptors to support gzip encoding
	 */
	HttpRequestInterceptor acceptGzipInterceptor = new HttpRequestInterceptor()
	{
		// The header is added only when the caller has not set Accept-Encoding itself and the
		// method is not in noGzipMethods.
		@Override
		public void process(HttpRequest request, HttpContext context) throws HttpException, IOException
		{
			if (!request.containsHeader("Accept-Encoding") && !noGzipMethods.contains(request.getRequestLine().getMethod()))
			{
				request.addHeader("Accept-Encoding", "gzip");
			}
		}
	};

	HttpResponseInterceptor gzipResponseInterceptor = new HttpResponseInterceptor()
	{
		@Override
		public void process(HttpResponse response, HttpContext context)
		{
			// A response without a body, for example one to HEAD, has nothing to unwrap.
			HttpEntity entity = response.getEntity();
			if (entity == null)
			{
				return;
			}

			Header encoding = entity.getContentEncoding();
			if (encoding != null)
			{
				// Content-Encoding may list several codings; a gzip element anywhere in the list
				// wraps the entity once and stops the scan.
				for (HeaderElement element : encoding.getElements())
				{
					if (element.getName().equalsIgnoreCase("gzip"))
					{
						response.setEntity(new GzipResponseEntity(response.getEntity()));
						return;
					}
				}
			}
		}
	};
	/*
	 * workaround to fix a bug on X-MobileMe-Authenticate challenge headers
	 */
	HttpResponseInterceptor authChallengeInterceptor = new HttpResponseInterceptor()
	{

		// Matches the start of a following "Basic " or "Digest " challenge after a comma, with
		// optional leading whitespace and any letter case.
		final Pattern pattern = Pattern.compile("\\s*basic\\s|\\s*digest\\s", Pattern.CASE_INSENSITIVE);


		@Override
		public void process(HttpResponse response, HttpContext context) throws HttpException, IOException
		{
			// Responses without challenges skip the header scan entirely.
			if (!response.containsHeader("WWW-Authenticate"))
			{
				return;
			}

			// iterate over all headers
			for (Header header : response.getHeaders("WWW-Authenticate"))
			{

				// Only challenges whose value starts with "X-MobileMe" are split; all other
				// WWW-Authenticate headers stay as they are.
				if (header.getValue().startsWith("X-MobileMe"))
				{
					// split header until no new sub-header are found
					Header sub = null;
					// Each split yields the remainder as a new header, which is split again until
					// no scheme boundary is left. "X-MobileMe x, Basic a, Digest b" ends as three
					// headers.
					while ((sub = splitChallenge(response, header)) != null)
					{
						header = sub;
					}
				}
			}
		}


		// Finds the first comma outside quotes that is followed by a Basic or Digest scheme and
		// replaces the header with two halves. Returns the second half, or null if no split was
		// made.
		public Header splitChallenge(HttpResponse response, Header challenge)
		{
			String value = challenge.getValue();
			int i = 0;

			boolean quoted = false;

			// Scans only the characters that matter: commas, quotes and backslashes.
			while ((i = StringUtils.indexOfAny(value, i, ",\"\\")) >= 0)
			{
				switch (value.charAt(i))
				{
					// A backslash skips the escaped character, so an escaped quote does not toggle
					// the quoted state.
					case '\\':
						// this is an escaped character, just skip the next character
						i++;
						break;
					case '"':
						// toggle quoted
						quoted = !quoted;
						break;
					// Commas inside quoted parameter values never split the challenge.
					case ',':
						// comma not in quotes, check if next is a pattern
						if (!quoted && pattern.matcher(value.substring(i + 1)).lookingAt())
						{
							// yes: remove the old header and add two new with split content
							response.removeHeader(challenge);
							response.addHeader(new BasicHeader(challenge.getName(), value.substring(0, i)));

							Header newChallenge = new BasicHeader(challenge.getName(), value.substring(i + 1));
							response.addHeader(newChallenge);

							// return second header for further processing
							return newChallenge;
						}
						break;
				}
				// advance to next character
				i++;
			}

			// no split occurred, we are done
			return null;
		}
	};

	/**
	 * Convenience constructor that calls {@link #DavClient(String, boolean)} with gzip turned on.
	 */
	public DavClient(String uri)
	{
		// The trailing slash added by the main constructor lets relative paths resolve below the
		// base URI instead of replacing its last segment.
		this(uri, true);
	}

	/**
	 * @param uri
	 *            The base uri.
	 * @param useGZip
	 *            true, to enable response compression
	 */
	public DavClient(String uri, boolean useGZip)
	{
		SchemeRegistry schemeRegistry = new SchemeRegistry();

		// Create the trust manager
		try
		{
			// Without an https scheme, any https request fails because the scheme registry has no
			// entry for it.
			trustManager = new DavTrustManager(null);
			DavSSLSocketFactory sslSocketFactory = new DavSSLSocketFactory(trustManager);
			schemeRegistry.register(new Scheme("https", sslSocketFactory, 443));
		}
		catch (NoSuchAlgorithmException e)
		{
			// https will not be available
		}
		catch (KeyStoreException e)
		{
			// https will not be available
		}

		// Also support clear http text connection.
		schemeRegistry.register(new Scheme("http", PlainSocketFactory.getSocketFactory(), 80));

		// The same params object is shared with the client, so setSocketTimeout changes apply to
		// later requests.
		params = new BasicHttpParams();
		ClientConnectionManager cm = new SingleClientConnManager(params, schemeRegistry);
		httpClient = new DefaultHttpClient(cm, params);

		// set default timeouts
		HttpConnectionParams.setSoTimeout(params, 60000);
		HttpConnectionParams.setConnectionTimeout(params, 30000);
		AuthParams.setCredentialCharset(params, "UTF-8");

		if (!uri.endsWith("/"))
		{
			uri += "/";
		}

		baseUri = URI.create(uri);

		// Automatic redirects are turned off so execute() can count redirects, detect loops and
		// resolve Location against the request URI.
		httpClient.setRedirectHandler(new RedirectHandler()
		{

			@Override
			public URI getLocationURI(HttpResponse response, HttpContext context) throws ProtocolException
			{
				// we will handle redirects on our own
				return null;
			}


			@Override
			public boolean isRedirectRequested(HttpResponse response, HttpContext context)
			{
				// we will handle redirects on our own
				return false;
			}
		});

		// add auth schemes
		AuthSchemeRegistry authSchemeRegistry = new AuthSchemeRegistry();
		// Only Basic and Digest are registered, so challenges for any other scheme cannot be
		// answered.
		authSchemeRegistry.register("Basic", new BasicSchemeFactory());
		authSchemeRegistry.register("Digest", new DigestSchemeFactory());

		// Hosts ending in "secureserver.net" never get gzip handling, even when useGZip is true.
		if (useGZip & !baseUri.getHost().endsWith("secureserver.net"))
		{
			// add GZIP decompression
			httpClient.addRequestInterceptor(acceptGzipInterceptor);
			httpClient.addResponseInterceptor(gzipResponseInterceptor);
		}

		// workaround for MobileMe authentication challenges
		httpClient.addResponseInterceptor(authChallengeInterceptor);
		// The auth challenge interceptor is added whether or not gzip is enabled, so header
		// splitting happens on every response.
		httpClient.setAuthSchemes(authSchemeRegistry);

		// Workaround for Yahoo servers
		if (baseUri.getHost().endsWith("yahoo.com"))
		{
			// wait at least 2.8 seconds between two requests
			minRequestInterval = 2800;
			// Setting lastRequestTime here makes even the first request wait out the interval
			// measured from construction.
			lastRequestTime = SystemClock.elapsedRealtime();
			Logger.info("org.dmfs.dav.Dav", "enabling connection rate limiting for Yahoo");

			// use preemptive auth
			setPreemptiveAuth(true);
		}
	}

	/**
	 * Set a custom trust store (making use of {@link KeyStore}).
	 * 
	 * @param ks
	 */
	public void setTrustStore(KeyStore ks)
	{
		// These lookups assume an https scheme is registered; the socket factory is changed only
		// when it is a DavSSLSocketFactory.
		ClientConnectionManager ccm = httpClient.getConnectionManager();
		SchemeRegistry sr = ccm.getSchemeRegistry();
		Scheme httpsScheme = sr.getScheme("https");
		SocketFactory sf = httpsScheme.getSocketFactory();

		if (sf instanceof DavSSLSocketFactory)
		{
			DavSSLSocketFactory nsf = (DavSSLSocketFactory) sf;
			try
			{
				nsf.setTrustStore(ks);
			}
			catch (NoSuchAlgorithmException e)
			{
				e.printStackTrace();
			}
			catch (KeyStoreException e)
			{
				e.printStackTrace();
			}
		}
	}

	/**
	 * Set a custom hostname verifier.
	 * 
	 * @param hostnameVerifier
	 */
	public void setHostnameVerifier(X509HostnameVerifier hostnameVerifier)
	{
		ClientConnectionManager ccm = httpClient.getConnectionManager();
		SchemeRegistry sr = ccm.getSchemeRegistry();
		Scheme httpsScheme = sr.getScheme("https");
		SocketFactory sf = httpsScheme.getSocketFactory();

		if (sf instanceof DavSSLSocketFactory)
		{
			DavSSLSocketFactory nsf = (DavSSLSocketFactory) sf;
			nsf.setHostnameVerifier(hostnameVerifier);
		}
	}

	/**
	 * Set the client user agent. Currently we support the following placeholders:
	 * 
	 * {AppVersionCode} : the version code of the app
	 * {AppVersion} : the version name of the app
	 * {AndroidSDKLevel} : theAndroid SDK level
	 * {DeviceModel} : the device model
	 * {DeviceManufacturer} : the device manufacturer
	 * {Language} : the language code from the current locale
	 * {Country} : the country name from the current locale
	 * {AppPackage} : the package name
	 * {AppName} : the application name
	 * 
	 * @param context
	 *            The context.
	 * @param uaPattern
	 *            A user agent pattern with placeholders.
	 */
	public void setUserAgent(Context context, String uaPattern)
	{
		// If the package lookup fails, the four app placeholders stay in the string as literal
		// text.
		try
		{
			PackageManager pacMan = context.getPackageManager();
			PackageInfo pacInfo = pacMan.getPackageInfo(context.getPackageName(), 0);

			// replaceAll reads the replacement as a regex replacement string, so a '$' or '\' in a
			// version or name changes the result.
			uaPattern = uaPattern.replaceAll("\\{AppVersion\\}", pacInfo.versionName);
			uaPattern = uaPattern.replaceAll("\\{AppVersionCode\\}", Integer.toString(pacInfo.versionCode));
			uaPattern = uaPattern.replaceAll("\\{AppPackage\\}", pacInfo.packageName);
			CharSequence appName = pacMan.getApplicationLabel(context.getApplicationInfo());
			uaPattern = uaPattern.replaceAll("\\{AppName\\}", appName != null ? appName.toString() : pacInfo.packageName);
		}
		catch (PackageManager.NameNotFoundException e)
		{
			// we silently ignore this exception because it should never occur
		}

		uaPattern = uaPattern.replaceAll("\\{AndroidSDKLevel\\}", Integer.toString(Build.VERSION.SDK_INT));
		uaPattern = uaPattern.replaceAll("\\{DeviceModel\\}", Build.MODEL);
		uaPattern = uaPattern.replaceAll("\\{DeviceManufacturer\\}", Build.MANUFACTURER);
		Locale loc = Locale.getDefault();
		uaPattern = uaPattern.replaceAll("\\{Language\\}", loc.getLanguage());
		uaPattern = uaPattern.replaceAll("\\{Country\\}", loc.getCountry());

		userAgent = uaPattern;
		HttpProtocolParams.setUserAgent(httpClient.getParams(), uaPattern);
	}

	/**
	 * Set a new socket timeout. The new timeout is set immediately if the timeout is valid (i.e. between 0 and 10000 seconds). Invalid timeouts are ignored.
	 * 
	 * @param timeout
	 */
	public void setSocketTimeout(int timeout)
	{
		// The value is in seconds: 1 to 9999 are accepted, 30 becomes 30000 ms; 0, negatives and
		// 10000 or more are logged and ignored.
		if (timeout > 0 && timeout < 10000)
		{
			HttpConnectionParams.setSoTimeout(params, timeout * 1000);
		}
		else
		{
			Logger.info("org.dmfs.dav.Dav", "ignoring new socket timeout value: " + timeout);
		}
	}

	/**
	 * This method will enable write access to the server.
	 */
	public void enableWriting()
	{
		readOnly = false;
	}

	/**
	 * <p>
	 * Call this method after {@link #execute(DavRequest)} returns <code>true</code>.
	 * </p>
	 * 
	 * @return the name of the auth scheme in use or <code>null</code> if there is none.
	 */
	public String getAuthSchemeName()
	{
		// The auth state lives in the shared httpContext, so it reflects the most recent request
		// run through this client.
		AuthState authState = (AuthState) httpContext.getAttribute(ClientContext.TARGET_AUTH_STATE);
		if (authState != null)
		{
			AuthScheme authscheme = authState.getAuthScheme();
			if (authscheme != null)
			{
				return authscheme.getSchemeName();
			}
		}
		return null;
	}

	/**
	 * Add a trusted SSL certificate.
	 * 
	 * @param cert
	 */
	public void addTrustedCertificate(X509Certificate cert)
	{
		// Returns quietly when no https scheme is registered, which happens when trust manager
		// setup failed in the constructor.
		Scheme httpsScheme = httpClient.getConnectionManager().getSchemeRegistry().get("https");
		if (httpsScheme != null)
		{
			DavSSLSocketFactory socketFactory = (DavSSLSocketFactory) httpsScheme.getSocketFactory();
			socketFactory.getTrustManager().addTrustedCertificate(cert);
		}
	}

	private void throttleRequests()
	{
		// lastRequestTime of 0 means no request has been timed yet, so the first call does not
		// sleep.
		if (minRequestInterval > 0 && lastRequestTime != 0)
		{
			// Example: with an interval of 2800 ms and 1000 ms since the last request, the thread
			// sleeps 1800 ms.
			long timeSinceLastRequest = SystemClock.elapsedRealtime() - lastRequestTime;
			if (timeSinceLastRequest < minRequestInterval)
			{
				Logger.info("org.dmfs.dav.Dav", "limiting connection rate!");
				SystemClock.sleep(minRequestInterval - timeSinceLastRequest);
			}
		}
		// The time is stamped before the request is sent, so the interval is measured between
		// request starts.
		lastRequestTime = SystemClock.elapsedRealtime();
	}

	/**
	 * This method executes a {@link DavRequest}. If the request must be redirected it evaluates the location header and executes the request again.
	 * 
	 * @param request
	 *            The {@link DavRequest} to perform.
	 * @return <code>true</code> if the request was successful and the response was accepted, <code>false</code> if another request is necessary.
	 * @throws ClientProtocolException
	 * @throws IOException
	 * @throws DavReadOnlyException
	 */
	public boolean execute(DavRequest request) throws ClientProtocolException, IOException, DavAuthException, DavReadOnlyException
	{
		// Write requests are refused before any network traffic while writing has not been
		// enabled.
		if (readOnly && request.isWrite())
		{
			throw new DavReadOnlyException("dav client is set to read only");
		}

		HttpResponse response = executeWithRetry(request);

		int statusCode = response.getStatusLine().getStatusCode();

		// A 401 whose reason phrase does not contain "Not Found" is a real auth failure and is
		// thrown right away.
		if ((statusCode == HttpStatus.SC_UNAUTHORIZED) && !response.getStatusLine().getReasonPhrase().contains("Not Found"))
		{
			HttpEntity entity = response.getEntity();
			if (entity != null)
			{
				entity.consumeContent();
			}
			// authentication required
			throw new DavAuthException();
		}
		else if ((statusCode == HttpStatus.SC_UNAUTHORIZED) && !preemptiveAuth)
		{
			// CommuniGate Pro returns 401 Not Found
			HttpEntity entity = response.getEntity();
			if (entity != null)
			{
				entity.consumeContent();
			}
			// With an auth scheme factory this branch runs at most once per client: preemptive auth
			// stays on, so a further 401 "Not Found" reaches the next branch. Without one preemptive
			// auth stays off, and the request ends as in the next branch.
			Logger.error("org.dmfs.dav.Dav", "CommuniGate Pro authentication Bug triggered - using preemptive authentication");
			// enable preemptive auth
			setPreemptiveAuth(true);
			// request again
			return preemptiveAuth && execute(request);
		}
		else if ((statusCode == HttpStatus.SC_UNAUTHORIZED) && preemptiveAuth)
		{
			HttpEntity entity = response.getEntity();
			if (entity != null)
			{
				entity.consumeContent();
			}
			return false;
		}

		else if ((statusCode == HttpStatus.SC_MOVED_PERMANENTLY) || (statusCode == HttpStatus.SC_MOVED_TEMPORARILY)
			|| (statusCode == HttpStatus.SC_TEMPORARY_REDIRECT))
		{
			// consume message
			HttpEntity entity = response.getEntity();
			if (entity != null)
			{
				entity.consumeContent();
			}
			// The counter starts at 5, so a sixth redirect in a row throws. It is reset when a
			// non-redirect response arrives and when the redirects end in an exception.
			if (redirectCount-- > 0)
			{
				// first verify that this location is not already in the visited URLs set
				String location = response.getFirstHeader("Location").getValue();
				if (redirectedUrls.contains(location))
				{
					// loop detected
					redirectCount = 5;
					redirectedUrls.clear();
					throw new ClientProtocolException("redirect loop detected");
				}
				// Locations are compared as raw header strings, so the same target spelled
				// differently is not seen as a loop.
				redirectedUrls.add(location);

				// set new uri
				request.setURI(request.getURI().resolve(location));
				Logger.verbose("org.dmfs.dav.Dav", "following redirect to " + request.getURI().toString());
				// execute again
				return execute(request);
			}
			else
			{
				redirectCount = 5;
				redirectedUrls.clear();
				throw new ClientProtocolException("too many redirects");
			}
		}
		else
		{
			// reset depth
			redirectCount = 5;
			redirectedUrls.clear();
			// handle the response.
			return request.handleResponse(response);
		}
	}

	/**
	 * Executes a request with three retry attempts.
	 * 
	 * @param request
	 *            the DavRequest to execute
	 * @return
	 * @throws IOException
	 * @throws ClientProtocolException
	 */
	private HttpResponse executeWithRetry(DavRequest request) throws ClientProtocolException, IOException
	{
		// Three attempts in all: two retries follow a failure, and the third failure is rethrown.
		int retries = 3;

		while (true)
		{
			// throttle requests if rate limiting is enabled
			if (minRequestInterval > 0)
			{
				throttleRequests();
			}

			try
			{
				// The shared httpContext keeps auth state between requests, so later requests
				// reuse the scheme that was negotiated.
				return httpClient.execute(request, httpContext);
			}
			catch (ConnectTimeoutException e)
			{
				if (retries <= 1)
				{
					throw e;
				}
				// otherwise we retry
			}
			catch (SocketTimeoutException e)
			{
				if (retries <= 1)
				{
					throw e;
				}
			}
			catch (SocketException e)
			{
				if (retries <= 1)
				{
					Logger.errorWithException("org.dmfs.dav.Dav", "SSL Errro 3", e);
					throw e;
				}
			}
			catch (UnknownHostException e)
			{
				if (retries <= 1)
				{
					throw e;
				}
			}
			catch (SSLProtocolException e)
			{
				if (retries <= 1)
				{
					Logger.errorWithException("org.dmfs.dav.Dav", "SSL Errro2 ", e);
					throw e;
				}
			}
			catch (SSLException e)
			{
				// Certificate failures are thrown at once because retrying cannot change the
				// outcome.
				if (retries <= 1 || e.getCause() instanceof CertificateException)
				{
					Logger.errorWithException("org.dmfs.dav.Dav", "SSL Errro ", e);
					throw e;
				}
			}
			catch (IOException e)
			{
				if (retries <= 1)
				{
					throw e;
				}
			}
			// retry
			Logger.error("org.dmfs.dav.Dav", "connection error - trying again");
			--retries;
		}
	}

	/**
	 * Whether to use full preemptive authentication or not.
	 * WARNING: enabling preemptive authentication may break multi-stage requests because we always add an Authorization header. This may prevent the server from replying in the second stage with
	 * a 401 header including a valid WWW-Authenticate header.
	 * 
	 * @param enable
	 *            True - clients will attach credentials directly without before requests. False - disables this behavior.
	 **/
	public void setPreemptiveAuth(boolean enable)
	{
		// Repeated calls with the same value are no-ops, so the interceptor is never added twice.
		if (enable == preemptiveAuth)
		{
			// nothing to do
			return;
		}
		// Enabling does nothing without a factory set through setAuthSchemeFactory; preemptiveAuth
		// then stays false.
		if (enable && preemptiveInterceptor != null)
		{
			// Index 0 puts the interceptor before all other request interceptors.
			httpClient.addRequestInterceptor(preemptiveInterceptor, 0);
			preemptiveAuth = true;
			Logger.info("org.dmfs.dav.Dav", "enabling preemptive Authentication");
		}
		else if (!enable)
		{
			httpClient.removeRequestInterceptorByClass(PreemptiveAuthInterceptor.class);
			preemptiveAuth = false;
		}
	}

	/**
	 * Set an {@link AuthSchemeFactory} to be used for preemptive auth requests. If no factory was specified, preemptive auth requests will not be used.
	 * 
	 * @param factory
	 *            The {@link AuthSchemeFactory} to set or <code>null</code> to disable credentials pre-fetching.
	 */
	public void setAuthSchemeFactory(AuthSchemeFactory factory, boolean preemptiveAuth)
	{
		// Any old interceptor is removed first, so changing the factory replaces rather than
		// stacks it.
		httpClient.removeRequestInterceptorByClass(PreemptiveAuthInterceptor.class);
		this.preemptiveAuth = false;
		preemptiveInterceptor = (factory != null) ? new PreemptiveAuthInterceptor(factory) : null;
		// preemptiveAuth is reset so that setPreemptiveAuth does not return early on an unchanged
		// flag and skip adding the new interceptor.
		setPreemptiveAuth(preemptiveAuth && factory != null);
	}

	public String getUserAgent()
	{
		return userAgent;
	}

	/**
	 * Calls the configure method on the Configurator object passed in to do any miscellaneous configuration.
	 * 
	 * @param configurator
	 */
	public void configure(Configurator configurator)
	{
		configurator.configure(httpClient);
	}

	/**
	 * Shuts down the connection manager.
	 */
	public void shutdown()
	{
		httpClient.getConnectionManager().shutdown();
	}

	private static class GzipResponseEntity extends HttpEntityWrapper
	{

		public GzipResponseEntity(HttpEntity wrappedEntity)
		{
			super(wrappedEntity);
		}


		@Override
		public InputStream getContent() throws IOException
		{
			// Each call opens a new GZIPInputStream over the wrapped content and decompresses
			// while it is read.
			return new GZIPInputStream(wrappedEntity.getContent());
		}


		@Override
		public long getContentLength()
		{
			// length of ungzipped content is not known
			return -1;
		}
	}

}
