package org.dmfs.webcal;

import android.content.Context;
import android.net.Uri;
import android.text.TextUtils;
import android.text.format.Time;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.net.URI;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.http.HttpStatus;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.util.EntityUtils;
import org.dmfs.dav.ContentType;
import org.dmfs.dav.DavClient;
import org.dmfs.dav.MimeDirEntity;
import org.dmfs.dav.exceptions.DavAuthException;
import org.dmfs.dav.exceptions.DavHttpException;
import org.dmfs.dav.exceptions.DavNotFoundException;
import org.dmfs.dav.exceptions.DavReadOnlyException;
import org.dmfs.dav.requests.GetRequest;
import org.dmfs.dav.requests.HeadRequest;
import org.dmfs.dav.requests.PutRequest;
import org.dmfs.dav.resources.AbstractCalendarResource;
import org.dmfs.exceptions2.ProcessingException;
import org.dmfs.exceptions2.StateException;
import org.dmfs.logging.Logger;
import org.dmfs.mimedir.ContentLineReader;
import org.dmfs.mimedir.ProfileFactory;
import org.dmfs.mimedir.UnfoldingInputStream;
import org.dmfs.mimedir.icalendar.VCalendar;
import org.dmfs.scan.MatchException;
import org.dmfs.traverse.TraversalResult;
import org.dmfs.traverse.Traverser;
import org.dmfs.traverse.node.Node;
import org.dmfs.traverse.node.NodeFactory;
import org.dmfs.traverse.node.digest.DigestFactory;
import org.dmfs.traverse.node.digest.Matcher;
import org.dmfs.prefix.PrefixHandler;
import org.dmfs.rangestream.RangeInputStream;
import org.dmfs.tagrange.TagRange;
import org.dmfs.tagrange.simple.SimpleTagRangeDescriptor;

/**
 * A {@link DavClient} that downloads an ics feed, keeps a local copy of it and indexes the contained components by their UID.
 */
public class WebCalSync extends DavClient {

  private final Context context;
  private Set deletedResources = new HashSet();
  private Set changedResources = new HashSet();
  private Set indexedResources = new HashSet();
  private Map resourceProperties = new HashMap();
  private Map resourceIndex = new HashMap();
  private Map resourceCache = new HashMap();
  private ContentLineReader parser = null;

  private Time timeStart;
  private Time timeEnd;

  private boolean reset = false;

  private boolean firstSync = true;

  private boolean dummyEtagUsed = false;

  private WebCalResource resource;

  private HeadRequest headResponse;

  public WebCalSync(Context context, String serverUrl) {
    this(context, serverUrl, false);
  }

  public WebCalSync(Context context, String serverUrl, boolean isManual) {
    super(serverUrl);
    baseUri = URI.create(serverUrl);
    setUserAgent(context, "CalDAV-Sync (Android) (like iOS/5.0.1 (9A405) dataaccessd/1.0) gzip");
    timeStart = null;
    timeEnd = null;

    this.context = context;

    this.resource = WebCalResource.getOrCreate(context, Uri.parse(serverUrl));

    // lastDownload -1 disables the HEAD throttle in checkFeed. It also makes the
    // refresh-rate fallback in isStale report stale.
    if (isManual) {
      // if sync is manual, always try to reload
      resource.setLastDownload(-1);
    }
  }

  /**
   * Returns whether the feed looks like a usable calendar. It may update etag and last-modified
   * and persist the resource.
   */
  public boolean checkFeed() throws ClientProtocolException, IOException, DavAuthException, DavReadOnlyException {

    // try to avoid smacking the server - throttle requests
    long now = System.currentTimeMillis();

    // The HEAD request is skipped only if something was downloaded and the last HEAD was less than
    // 59 s ago.
    if (!(resource.getLastDownload() > 0 && (resource.getLastHead() > now - 59000))) {
      // do a head check

      Logger.verbose("WebCal", "running Head request");

      headResponse = new HeadRequest(baseUri);
      boolean headAllowed = execute(headResponse);

      // no usable HEAD response and nothing downloaded yet, try a GET request instead
      if ((!headAllowed || !"text/calendar".equalsIgnoreCase(new ContentType(headResponse.getContentType()).mediaType))
          && resource.getLastDownload() < 0)
      {
        Logger.info("WebCal", "HEAD request failed, retrying GET request");
        GetRequest getResponse = new GetRequest(baseUri);
        boolean getAllowed = execute(getResponse);
        String content = EntityUtils.toString(getResponse.getEntity());
        // The feed is accepted by media type, or by a body starting with "BEGIN:VCALENDAR" when
        // the server sends another content type.
        if (!getAllowed || (!"text/calendar".equalsIgnoreCase(new ContentType(getResponse.getContentType()).mediaType) && !(content != null && content
            .startsWith("BEGIN:VCALENDAR"))))
        {
          return false;
        }
        else
        {
          return true;
        }
      }
      Logger.info("WebCal", "content-type " + headResponse.getContentType());
      Logger.info("WebCal", "etag " + headResponse.getEtag());
      String etag = headResponse.getEtag();
      // This sentinel string stands for a missing ETag header, so it must never be stored as an
      // etag.
      if (!"---no etag returned on HEAD---".equals(etag))
      {
        resource.setEtag(etag);
      }

      long lastModified = headResponse.getLastModified();
      // 1000L keeps the product in long: 100 days is 8,640,000,000 ms, which exceeds int range.
      if (lastModified > now - 1000L * 60 * 60 * 24 * 100) // ignore last-modified if it denotes a time > 100 days
                                                           // ago
      {
        Logger.verbose("WebCal", "last modification: " + lastModified);
        resource.setLastModified(lastModified);
      }
      if ((etag == null || "---no etag returned on HEAD---".equals(etag)) && lastModified > now - 1000 * 60)
      {
        // If this HEAD response is lacking the ETag header and the LastModified time is less than a minute ago,
        // execute HEAD again now.

        // Some servers always return "now" as LastModified time. To detect this, execute the request again and see
        // if the LastModified time changes.

        Logger.info("WebCal", "last-modified just changed, checking again");
        try
        {
          // 1.1 s is enough for a second-resolution Last-Modified value to tick if the server just
          // reports its current time.
          Thread.sleep(1100);
        }
        catch (InterruptedException e)
        {
          e.printStackTrace();
        }

        if (execute(headResponse) && lastModified != headResponse.getLastModified())
        {
          Logger.verbose("WebCal", "ignoring last-modified, look like it's always the current time");
          resource.setLastModified(-1);
        }
      }
      // lastHead is only persisted once a download exists, matching the throttle condition above.
      if (resource.getLastDownload() > 0)
      {
        resource.setLastHead(now);
        resource.save(context);
      }
      // && binds tighter than ||. This accepts a calendar HEAD, or any resource that already has a
      // downloaded copy.
      if (headAllowed && "text/calendar".equalsIgnoreCase(new ContentType(headResponse.getContentType()).mediaType) || resource.getLastDownload() > 0)
      {
        // OK
      }
      else
      {
        return false;
      }
    }
    else
    {
      // resource is up-to-date, avoid head requests by providing existing data to outside since they may need it
      resource.setEtag(resource.getDataFileEtag());
      resource.setLastModified(resource.getLastDownload() - 1);
      resource.setLastHead(now);
      resource.save(context);
    }

    return true;
  }

  public AbstractCalendarResource getCalendarResource() {
    // Runs the HEAD logic lazily. Failures are only printed, and then no display name is set.
    if (headResponse == null) {
      try {
        // running our request now
        checkFeed();
      } catch (ClientProtocolException e) {
        e.printStackTrace();
      } catch (IOException e) {
        e.printStackTrace();
      } catch (DavAuthException e) {
        e.printStackTrace();
      } catch (DavReadOnlyException e) {
        e.printStackTrace();
      }
    }

    if (headResponse != null) {
      String filename = headResponse.getFilename();

      // fall back to the last segment of the request path
      if (filename == null) {
        String path = baseUri.getPath();
        filename = path.substring(path.lastIndexOf('/') + 1);
      }

      if (filename.endsWith(".ics")) {
        filename = filename.substring(0, filename.length() - 4);
      }

      resource.setDisplayName(filename.length() > 0 ? filename.replace("_", " ") : baseUri.getPath());
    }

    return resource;
  }

  /**
   * prepare synchronization <br/>
   * nothing to do here
   * 
   * @param state
   * @throws IOException
   * @throws ClientProtocolException
   * @throws DavReadOnlyException
   * @throws DavAuthException
   */
  public void prepareSync(String state) throws ClientProtocolException, IOException, DavAuthException, DavReadOnlyException
  {
    // nothing to do here
  }

  public Iterator changedResourceIterator() {
    return changedResources.iterator();
  }

  public Iterator deletedResourceIterator() {
    return deletedResources.iterator();
  }

  public Iterator indexedResourceIterator() {
    return indexedResources.iterator();
  }

  /**
   * load {@link VCalendar} with the given <code>absoluteUrl</code> from the local copy of the feed.
   * 
   * @param absoluteUrl
   * 
   * @return the calendar or <code>null</code> if it couldn't be loaded
   * @throws DavReadOnlyException
   * @throws DavAuthException
   * @throws IOException
   * @throws ClientProtocolException
   */
  public VCalendar loadCalendar(String absoluteUrl) throws ClientProtocolException, IOException, DavAuthException, DavReadOnlyException {
    File dataFile = resource.getDataFile();
    RandomAccessFile source = new RandomAccessFile(dataFile, "r");
    try
    {
      List ranges = new ArrayList();
      // Matches the url format built in indexCalendar: baseUri + "#" + UID. An event and its
      // exceptions share the UID, so every component with it is read.
      for (Iterator resources = document.nodes.iterator(); resources.hasNext();) {
        TagRange resource = (TagRange) resources.next();
        for (Iterator tags = resource.getTags().iterator(); tags.hasNext();) {
          Node tag = (Node) tags.next();
          if (tag.getFactory() == uidProp && absoluteUrl.equals(baseUri.toString() + "#"+ tag.toString())) {
            ranges.add(resource);

            break;
          }
        }
      }

      // Reads only the byte ranges recorded for this component from the data file. The intro and
      // outro wrap them into a standalone calendar.
      RangeInputStream input = new RangeInputStream(ranges, source);
      try {
        input.setIntro("BEGIN:VCALENDAR\r\nVERSION:2.0\r\n".getBytes()); //$NON-NLS-0$
        input.setOutro("END:VCALENDAR\r\n".getBytes()); //$NON-NLS-0$

        // The parser is created once and then reused with a new stream on later calls.
        if (parser == null)
        {
          parser = new ContentLineReader(input, "UTF-8", 29);
        } else {
          parser.setInputStream(input);
        }

        VCalendar calendar = (VCalendar) ProfileFactory.readProfile(parser, 93);

        if (calendar == null)
        {
          return null;
        }

        calendar.setResourceProperty(getResourceProperty(absoluteUrl));

        return calendar;
      }
      finally
      {
        input.close();
      }
    }
    catch (Exception e)
    {
      Logger.verbose("WebCal", " " + e.getMessage());
      e.printStackTrace();
      return null;
    }
    finally
    {
      source.close();
    }
  }

  public void setChildResources(List child_resources)
  {
    // nothing to do here (read-only)
  }

  public String getResourceProperty(String url)
  {
    return (String) resourceProperties.get(url);
  }

  private TraversalResult document = null;

  private static NodeFactory digestProp;
  /**
   * The digest skips empty lines and DTSTAMP, LAST-MODIFIED, CREATED and SEQUENCE, in upper or
   * lower case, so those changes alone don't alter it. digestProp stays null if the digest
   * algorithm is missing.
   */
  static
  {
    NodeFactory temp = null;
    try
    {
      temp = new DigestFactory(new Matcher() {
        @Override
        public boolean matches(String line) {
          if (TextUtils.isEmpty(line))
            return true;

          if (line.startsWith("DTSTAMP") || line.startsWith("LAST-MODIFIED") || line.startsWith("CREATED") || line.startsWith("SEQUENCE"))
            return true;

          if (line.startsWith("dtstamp") || line.startsWith("last-modified") || line.startsWith("created") || line.startsWith("sequence"))
            return true;

          return false;
        }
      });
    }
    catch (NoSuchAlgorithmException e)
    {
      temp = null;
      e.printStackTrace();
    }
    digestProp = temp;
  }

  private static final NodeFactory uidProp = new PrefixHandler("UID:"); //$NON-NLS-0$

  protected static final String[] knownPaths = new String[] { "/.well-known/caldav", "/SOGo/dav/", "/groupdav.php/", "/dav/", "/caldav/",
      "/principals/", "/", "/remote.php/caldav/", "/owncloud/remote.php/caldav/" };

  /**
   * Download the feed if necessary and index its components. Afterwards use {@link #indexedResourceIterator()} to get
   * the indexed resources.
   * 
   * Retries with a full sync if the server rejects the given state and retries on server errors.
   * 
   * @param state
   * @param indexTodos
   *          if <code>true</code> VTODOs are indexed, otherwise VEVENTs
   * @param forceSync
   * 
   * @throws ClientProtocolException
   * @throws IOException
   * @throws DavAuthException
   * @throws DavReadOnlyException
   * @throws ProcessingException
   * @throws StateException
   * @throws DavNotFoundException
   *           if the URL couldn't be found (404)
   */
  public void sync(String state, boolean indexTodos, boolean forceSync) throws ClientProtocolException, IOException, DavAuthException, DavReadOnlyException, ProcessingException,
      StateException, DavNotFoundException
  {
    // One budget of 8 covers both state resets and server-error retries.
    int tries = 8;
    while (true) {
      try {
        reset = false;
        firstSync = false;
        scanFeed(indexTodos ? "VTODO" : "VEVENT");
      } catch (DavHttpException e) {
        // State is reset on 403 or 412, or on 400 from a google host. Because state is then empty,
        // this branch can apply only once.
        if (!TextUtils.isEmpty(state) && (e.statusCode == HttpStatus.SC_FORBIDDEN || e.statusCode == HttpStatus.SC_PRECONDITION_FAILED || e.statusCode == HttpStatus.SC_BAD_REQUEST && baseUri.getHost().contains("google"))) //$NON-NLS-0$
        {
          Logger.verbose("WebCal", "sync-collection error, retrying with full sync"); //$NON-NLS-0$
          state = ""; //$NON-NLS-0$
          --tries;
          continue;
        }

        // 5xx errors are retried while tries stays positive, so there are at most 7 retries after
        // the first failure.
        if (--tries > 0 && e.statusCode >= 500) {
          Logger.warning("WebCal", "Server error - retrying up to " + tries + " times"); //$NON-NLS-0$
          continue;
        }
        throw e;
      } catch (NoSuchAlgorithmException e) {
        e.printStackTrace();
        throw new ProcessingException();
      } catch (MatchException e) {
        e.printStackTrace();
        throw new ProcessingException();
      }
      return;
    }
  }

  public void reset()
  {
    deletedResources.clear();
    changedResources.clear();
    indexedResources.clear();
    reset = true;
    firstSync = false;
  }

  /**
   * Index the local copy of the feed if it's still valid, otherwise download the feed and index it.
   * 
   * @param variant
   *          the component type to index
   * 
   * @throws ClientProtocolException
   * @throws IOException
   * @throws DavAuthException
   * @throws DavReadOnlyException
   * @throws DavNotFoundException
   * @throws NoSuchAlgorithmException
   * @throws MatchException
   */
  private void scanFeed(String variant) throws ClientProtocolException, IOException, DavAuthException, DavReadOnlyException, DavNotFoundException,
      NoSuchAlgorithmException, MatchException
  {

    Logger.info("WebCal", "scanning ics feed!");

    // The sets are cleared before every scan, so iterators reflect only the latest scan.
    deletedResources.clear();
    changedResources.clear();
    indexedResources.clear();

    if (!resource.isStale()) {
      // up-to-date
      Logger.info("WebCal", "ETAG didn't change and calendar didn't expire, no need to download calendar again - using local copy");

      // A fresh copy counts as a download, which restarts the refresh-rate clock.
      resource.setLastDownload(System.currentTimeMillis());
      resource.save(context);

      InputStream in = null;
      try {
        in = new FileInputStream(resource.getDataFile());
        indexCalendar(in, variant);
        return;
      } catch (IOException e) {
        // local copy could not be read, download it again
      } finally {
        if (in != null) {
          in.close();
        }
      }
    }

    // data file is stale
    GetRequest get = new GetRequest(baseUri);
    // Sends If-None-Match with the stored etag, so an unchanged feed returns 304.
    if (resource.getDataFileEtag() != null) {
      Logger.info("WebCal", "using if-none-match: " + resource.getDataFileEtag());
      get.setIfNoneMatch(resource.getDataFileEtag());
    }

    if (execute(get)) {
      // we got new data
      InputStream rawIn = new UnfoldingInputStream(get.getContent());

      // Metadata is saved only once the data file has been written, so a failed write leaves no
      // etag that would revalidate a partial file.
      resource.setLastDownload(System.currentTimeMillis());
      // log expiry time
      long expires = get.getExpires();
      if (expires != -1 && expires > System.currentTimeMillis()) {
        Logger.info("WebCal", "local copy will expire on : " + expires);
        resource.setExpiryTime(expires);
      }

      File dataFile = resource.getDataFile();
      OutputStream diskOut = new FileOutputStream(dataFile);

      try {
        // store the data while indexing it
        indexCalendar(new TeeInputStream(rawIn, diskOut), variant);
      } finally {
        rawIn.close();
        diskOut.close();
      }

      if (!"---no etag returned on GET---".equals(get.getEtag())) {
        resource.setDataFileEtag(get.getEtag());
      }
      resource.save(context);

    } else if (get.getStatusCode() == HttpStatus.SC_NOT_MODIFIED) {
      resource.setLastDownload(System.currentTimeMillis());
      resource.save(context);
      Logger.info("WebCal", "Server retured \"not modified\" - using local copy");

      InputStream in = new FileInputStream(resource.getDataFile());
      try {
        indexCalendar(in, variant);
      } finally {
        in.close();
      }
    } else if (get.getStatusCode() == HttpStatus.SC_NOT_FOUND) {
      throw new DavNotFoundException("get on '" + baseUri + "' failed with 404 Not Found " + EntityUtils.toString(get.getEntity()));
    } else {
      throw new DavHttpException(get.getStatusCode(), "get", EntityUtils.toString(get.getEntity()));
    }

  }

  /**
   * Read and index the contents of the given {@link InputStream}.
   * 
   * @param in
   * 
   * @param variant
   *          the component type to index
   * 
   * @throws MatchException
   * @throws IOException
   */
  private void indexCalendar(InputStream in, String variant) throws MatchException, IOException {

    long start = System.currentTimeMillis();

    Traverser traverser = new Traverser(in);
    // The 10 is passed through unchanged to SimpleTagRangeDescriptor.
    SimpleTagRangeDescriptor component = new SimpleTagRangeDescriptor("BEGIN:" + variant + "\n", "END:" + variant + "\n", traverser, 10);
    component.addTag(digestProp);
    component.addTag(uidProp);
    traverser.addFilter(component);

    // A second descriptor matches CRLF line endings; the first matches LF.
    component = new SimpleTagRangeDescriptor("BEGIN:" + variant + "\r\n", "END:" + variant + "\r\n", traverser, 10);
    component.addTag(digestProp);
    component.addTag(uidProp);
    traverser.addFilter(component);


    document = traverser.traverse();
    int found = 0;

    for (Iterator resources = document.nodes.iterator(); resources.hasNext();)
    {
      TagRange resource = (TagRange) resources.next();
      Set tags = resource.getTags();

      Node uid = null;
      Node md5 = null;
      for (Iterator tagIterator = tags.iterator(); tagIterator.hasNext();)
      {
        Node tag = (Node) tagIterator.next();
        if (tag.getFactory() == uidProp)
        {
          uid = tag;
        }
        else if (tag.getFactory() == digestProp)
        {
          md5 = tag;
        }
      }

      // Components without a UID cannot be addressed by url and are skipped.
      if (uid != null)
      {
          String url = baseUri.toString() + "#"+ uid.toString();
        // Maps the url to the digests of the non-volatile lines of its components.
        resourceProperties.put(url, indexedResources.add(url) ? md5.toString() : resourceProperties.get(url) + md5.toString());
        found++;
      }
      else
      {
        Logger.info("WebCal", "no UID found in " + variant + " Object from " + resource.getStartOffset() + " to " + resource.getEndOffset() + " - ignoring");
      }

    }

    Logger.info("WebCal", "indexed " + found + " " + variant + " objects in " + (System.currentTimeMillis() - start) + " ms");
  }

  public String putCalendar(String file, String etag, VCalendar vCalendar, boolean ifNoneMatch) throws ClientProtocolException, IOException, DavAuthException,
      DavReadOnlyException
  {
    PutRequest put = new PutRequest(baseUri.resolve(file));
    String contentType = "text/calendar; charset=utf-8";
    put.setContentType(contentType);

    MimeDirEntity entity = new MimeDirEntity(vCalendar);

    put.setEntity(entity);
    if (ifNoneMatch) {
      put.setIfNoneMatchAll();
    }
    else {
      put.setIfMatch(etag);
    }
    if (execute(put)) {
      String newETag = put.getEtag();

      // An empty etag, or one of these placeholders, is replaced by a fixed dummy value, and the
      // fact is recorded for isDummyEtagUsed.
      if (TextUtils.equals("no etag returned by david webbox", newETag) || TextUtils.equals("no etag returned", newETag) || TextUtils.isEmpty(newETag)) {
        // no etag returned from server, use a dummy etag
        newETag = ":::<<<<org.dmfs.dav.caldav dummy etag>>>>:::";
        dummyEtagUsed = true;
      }

      return newETag;
    }
    else if (put.getStatusCode() == HttpStatus.SC_PRECONDITION_FAILED && !ifNoneMatch) {
      // workaround for Kerio
      put = new PutRequest(baseUri.resolve(file));
      put.setContentType(contentType);

      put.setEntity(new MimeDirEntity(vCalendar));

      Logger.debug("WebCal", "upload failed with error 412, triggering Kerio workaround.");
      put.setIfMatchWorkaround(etag);
      if (execute(put))
      {
        String newETag = put.getEtag();

        if (TextUtils.equals("no etag returned by david webbox", newETag) || TextUtils.equals("no etag returned", newETag) || TextUtils.isEmpty(newETag)) {
          newETag = ":::<<<<org.dmfs.dav.caldav dummy etag>>>>:::";
          dummyEtagUsed = true;
        }
        return newETag;
      }
    }

    // Reached on any failed upload. The body is logged and null is returned.
    Logger.debug("WebCal", "could not upload data:\n");
    ByteArrayOutputStream baos = new ByteArrayOutputStream();
    entity.writeTo(baos);
    Logger.debug("WebCal", baos.toString());

    return null;
  }

  public String addCalendar(String file, VCalendar vCalendar) throws ClientProtocolException, IOException, DavAuthException, DavReadOnlyException
  {
    return putCalendar(file, null, vCalendar, true);
  }

  public String updateCalendar(String file, String etag, VCalendar vCalendar) throws ClientProtocolException, IOException, DavAuthException, DavReadOnlyException
  {
    return putCalendar(file, etag, vCalendar, false);
  }

  public boolean isDummyEtagUsed()
  {
    return dummyEtagUsed;
  }

  public String resolveUrl(String url)
  {
    return baseUri.resolve(url).toString();
  }

  public boolean isReset()
  {
    return reset;
  }

  public boolean isFirstSync() {
    return firstSync;
  }

  /**
   * An {@link InputStream} that writes everything it reads to an {@link OutputStream}.
   */
  private static class TeeInputStream extends InputStream
  {
    private final InputStream in;
    private final OutputStream out;

    public TeeInputStream(InputStream input, OutputStream tee)
    {
      in = input;
      out = tee;
    }

    @Override
    public int read(byte[] b) throws IOException
    {
      // Delegates so that bulk reads are mirrored too.
      return read(b, 0, b.length);
    }

    @Override
    public int read(byte[] b, int off, int len) throws IOException
    {
      int ret = in.read(b, off, len);
      // Only bytes actually read are copied. -1 at end of stream and 0 write nothing.
      if (ret > 0)
        out.write(b, off, ret);
      return ret;
    }

    @Override
    public int read() throws IOException
    {
      int ret = in.read();
      if (ret >= 0)
        out.write(ret);
      return ret;
    }
  }
}
