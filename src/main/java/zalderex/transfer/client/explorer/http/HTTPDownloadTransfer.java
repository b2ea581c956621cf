/*
 * Downloads remote entries picked in an explorer view over HTTP on a background thread and writes
 * them under the local folder named by the "account" custom parameter. init takes the download URL
 * from the first target entry, and begin starts run on a new thread. run notifies listeners, walks
 * each source entry, expands type 1 entries through the remote file system listing, and sends one
 * POST "download" request per file. For each file, transfer can ask the server for its size and
 * checksum so that a partial local file is resumed with a Range header. It then streams the body
 * to disk and reports start, progress, completion, cancellation or failure to the transfer
 * listeners. The post, in and cancelled fields are shared with cancel, which may be called from
 * another thread.
 */
package zalderex.transfer.client.explorer.http;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import zalderex.transfer.client.core.ClientException;
import zalderex.transfer.client.core.TransferListener;
import zalderex.transfer.client.explorer.core.TFile;
import zalderex.transfer.client.http.HTTPTransfer;

import org.apache.commons.httpclient.Header;
import org.apache.commons.httpclient.HttpException;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * HTTP implementation
 *
 */
public class HTTPDownloadTransfer extends HTTPTransfer implements Runnable
{

  private static final Log log
    = LogFactory.getLog(HTTPDownloadTransfer.class);

  //common config
  public static String RELATIVEFILENAME = "relativefilename";
  /**
   * Custom parameter keys: each is read from getCustomParameters by name, and every custom
   * parameter is also sent as a request header.
   */
  public static String FULLFILENAME = "fullfilename";
  /**
   * When "true" or "initial", every downloaded entry is reported and collected; otherwise only
   * type 0 entries are.
   */
  public static String SELECTEDFULLFILENAME = "selectedfullfilename";
  /**
   * When "true", recurseProcess creates local folders for remote directories that list no
   * children.
   */
  public static String EMPTYDIRECTORY = "emptydirectory";
  /**
   * Local base folder; every download path is built under it and must still resolve inside it.
   */
  public static String ACCOUNT = "account";

  /**
   * Reset at the start of run and checked between files and directory levels; cancel sets it from
   * another thread.
   */
  private volatile boolean cancelled = false;
  /**
   * Response stream of the download in progress, kept in a field so cancel can close it and
   * unblock the read loop.
   */
  private InputStream in = null;

  private String downloadurl = null;
  /**
   * Absolute remote path of the entry being processed, set only while process runs.
   */
  private String sfullfilename = null;

  /**
   * Entries reported as completed during one run, handed to transferDone at the end.
   */
  private ArrayList downloadedfiles = null;

  /**
   * Cleared at the start of run; if set when run ends, the finally block deletes it.
   */
  private File zip = null;
  /**
   * If set when run ends, the finally block calls cleanFilter.
   */
  private File processed = null;

  /**
   * Taken from getExt at the start of run; used to list the children of directory entries.
   */
  private HTTPRemoteTFileSystem remoteFS = null;

  /**
   * Request currently being sent, kept so cancel can abort it; set back to null after a successful
   * download.
   */
  private HTTPPostMethod post = null;

  public HTTPDownloadTransfer()
  {
    cancelled = false;
    downloadurl = null;
  }

  /**
   * initialize object
   */
  public void init()
    throws ClientException
  {
    // Base initialization runs first, so getTarget reflects the configured targets.
    super.init();

    // Only the first target entry is used as the URL; a null or empty target list makes init fail.
    List _target = getTarget();
    if (_target != null && _target.size() > 0)
    {
      downloadurl = (String) _target.get(0);
    }
    else
    {

      throw new ClientException("HTTP download url is missing");
    }
  }

  public void begin()
  {
    // begin returns at once, so results reach the caller only through listener callbacks.
    Thread runner = new Thread(this);
    runner.start();

  }

  public void run()
  {
    cancelled = false;

    downloadedfiles = new ArrayList();
    // This must be set before getAllowedSourceFiles runs, because that method lists directories
    // through remoteFS.
    remoteFS = (HTTPRemoteTFileSystem) getExt();

    //get overall size
    ArrayList overall = (ArrayList) getSource();
    // With "overallprogressbar", listeners receive the flattened list of files inside the selected
    // directories, so overall progress counts every file; otherwise they receive the raw
    // selection.
    String progress = getRawConf().getResource("progress.info");
    if (progress != null && progress.equalsIgnoreCase("overallprogressbar"))
    {
      overall = this.getAllowedSourceFiles();
    }

    Object listeners[] = getTransferListeners().toArray();
    for (int i = 0; i < listeners.length; i++)
    {
      ((TransferListener) listeners[i])
        .transferTriggered(overall, 1);
    }

    // A listener may cancel inside transferTriggered; nothing is downloaded in that case.
    if (cancelled)
    {
      return;
    }

    // An empty selection ends the run without transferDone.
    if (overall == null || overall.size() < 1)
    {
      return;
    }

    zip = null;
    processed = null;
    in = null;

    try
    {
      // When cancelled, the loop stops early, but transferDone is still sent below with the files
      // finished so far.
      for (Iterator i = this.getSource().iterator(); i.hasNext() && !cancelled;)
      {

        TFile file = (TFile) i.next();
        // The root dir is the entry's parent path with its trailing separator: "/data/docs/a.txt"
        // named "a.txt" gives "/data/docs/". getRelativeFilename strips it, so local paths keep
        // only the structure below the selected entry.
        this.setRootDir(file.getAbsolutePath()
                        .substring(0,
          file.getAbsolutePath().length() - file.getName().length()));
        // Type 1 entries are expanded as directories, starting at depth 0.
        if (file.getType() == TFile.FOLDER)
        { //recurse directory
          this.recurseProcess(file, 0, this.getMaxDepth());
        }
        else
        {
          this.process(file);
        }
      } //for

      //at this point all downloads complete
      listeners = getTransferListeners().toArray();
      for (int i = 0; i < listeners.length; i++)
      {
        ((TransferListener) listeners[i]).transferDone(downloadedfiles);
      }

    }
    catch (ClientException e)
    {
      // Once cancel aborts the request, the failure it causes is not reported as transferFailed.
      if (!cancelled)
      {
        listeners = getTransferListeners().toArray();
        for (int i = 0; i < listeners.length; i++)
        {
          if (e instanceof ClientException)
          {
            ((TransferListener) listeners[i]).transferFailed(e);
          }
          else
          {
            ((TransferListener) listeners[i])
              .transferFailed(new ClientException(e));
          }
        }
        log.info("Download failed");
      }
    }
    finally
    {

      // This cleanup runs on success, failure and cancellation alike.
      if (zip != null)
      {
        zip.delete();

      }

      if (processed != null)
      {
        this.cleanFilter();

      }
    } //finally
  }

  /**
   * Downloads one file with no extra request headers, recording its remote path while the transfer
   * runs.
   */
  private void process(TFile file)
    throws ClientException
  {

    sfullfilename = file.getAbsolutePath();
    this.transfer(file, null);
    sfullfilename = null;
  }

  /**
   * Depth counts directory levels below the selected entry, and any negative maxDepth means no
   * limit. For example, with maxDepth 1 the subfolders of the selection are entered at depth 1,
   * and their own subfolders (depth 2) are skipped.
   */
  private void recurseProcess(TFile file, long depth, long maxDepth)
    throws ClientException
  {
    if (cancelled)
    {
      return;
    }
    // A null or empty listing is handled as an empty directory below.
    List files = remoteFS.listFiles(file);
    if (files != null && files.size() > 0)
    {
      for (Iterator i = files.iterator(); i.hasNext(); )
      {
        TFile lfile = (TFile) i.next();

        if (lfile.getType() == TFile.FOLDER)
        {
          if (maxDepth > -1)
          {
            if (depth + 1 <= maxDepth)
            {
              this.recurseProcess(lfile, depth + 1, maxDepth);
            }
          }
          else
          {
            this.recurseProcess(lfile, depth + 1, maxDepth);
          }
        }
        else
        {
          process(lfile);
        }
      }
    }
    else
    {
      //at this point directory is empty
      String custom = (String) getCustomParameters().get(EMPTYDIRECTORY);

      if (custom != null && custom.equalsIgnoreCase("true"))
      {
        String webaccount = (String) getCustomParameters().get(HTTPDownloadTransfer.ACCOUNT);

        // A trailing separator is appended so that concatenation and the containment check both
        // see a folder path.
        if (!webaccount.endsWith(File.separator))
        {
          webaccount += (File.separator);
        }

        // Remote relative paths use '/', which is converted to the local separator.
        String filename = getRelativeFilename(file, file.getName()).replace(
          '/', File.separatorChar);

        filename = webaccount + filename;

        // A name that resolves outside the account folder, for example through "..", stops the
        // whole run with a ClientException.
        if (!isInsideFolder(webaccount, filename))
        {
          throw new ClientException("Invalid filename : " + file.getAbsolutePath());
        }

        if (filename.length() > 0)
        {
          File dir = new File(filename);
          if (!dir.exists())
          {
            dir.mkdirs();
          }
        }
      }
    }
  }

  /**
   * Downloads one remote file to account + relative path. It optionally probes the server to
   * resume, then posts the download command, sending custom parameters and attribs as headers. The
   * response body is written to disk. A non-200/206 status throws a ClientException carrying the
   * server's error text.
   */
  protected void transfer(TFile file, HashMap attribs)
    throws ClientException
  {
    if (cancelled)
    {
      return;
    }

    // A value of -1 means no resume and an unknown remote size.
    long resumefrom = -1;
    long totalSize = -1;

    try
    {
      // The URL object is built only to validate downloadurl, so a malformed URL fails before any
      // local folder is created.
      new URL(downloadurl);
    }
    catch (MalformedURLException mal)
    {
      log.error(mal);
      throw new ClientException(mal);
    }

    String filename = file.getName();

    if (this.getTemplate() != null)
    {
      // The template renames only the leaf name; the renamed name is used both for the local path
      // and for log messages.
      filename =
        rename(filename,
               this.getTemplate(),
               0);
    }
    String targetname = filename;

    String webaccount = (String) getCustomParameters().get(HTTPDownloadTransfer.ACCOUNT);

    if (!webaccount.endsWith(File.separator))
    {
      webaccount += (File.separator);
    }

    // Example: root "/data/", file "/data/docs/a.txt", account "C:\dl\" gives "C:\dl\docs\a.txt"
    // on Windows.
    filename = getRelativeFilename(file, filename).replace('/', File.separatorChar);

    filename = webaccount + filename;

    if (!isInsideFolder(webaccount, filename))
    {
      throw new ClientException("Invalid filename : " + file.getAbsolutePath());
    }

    // Parent folders are created before the output file is opened.
    int last = filename.lastIndexOf(File.separator);
    if (last > -1)
    {
      String dirname = filename.substring(0, last);
      if (dirname.length() > 0)
      {
        File dir = new File(dirname);
        if (!dir.exists())
        {
          dir.mkdirs();
        }
      }
    }

    // Any resume value other than "false" probes the server for the size; "md5" and "crc" also
    // request a checksum.
    if (this.getResume() != null && !this.getResume().equalsIgnoreCase("false"))
    {
      String checksummode = null;
      HashMap parameters = new HashMap();
      // The server identifies the file by its original remote path.
      parameters.put("filename", file.getAbsolutePath()); //original full filename

      if (this.getResume().equalsIgnoreCase("md5"))
      {
        checksummode = "md5";
      }
      else if (this.getResume().equalsIgnoreCase("crc"))
      {
        checksummode = "crc";
      }
      else if (this.getResume().equalsIgnoreCase("true"))
      {
        checksummode = null;
      }

      if (checksummode != null)
      {
        parameters.put("checksum", checksummode);
      }

      String option = (String) getCustomParameters().get(RELATIVEFILENAME);
      if (option != null && option.equalsIgnoreCase("true"))
      {
        parameters.put(RELATIVEFILENAME, file.getAbsolutePath());
      }

      // A local file already at the target path is treated as the partial download to extend.
      File lfile = new File(filename);

      if (lfile.isDirectory())
      {
        parameters.put("directory", "true");
      }

      // The response map is read for "size" and, optionally, "checksum".
      Map response = this.headInfo(downloadurl, parameters, false);
      String temp = (String) response.get("size");

      // A missing or negative size sets totalSize to -404; resumefrom stays -1, so the file is
      // downloaded in full.
      if (temp != null && (totalSize = getLong(temp)) >= 0)
      {
        // Resume happens only when the remote file is larger: remote 1000 bytes and local 400
        // gives resumefrom 400 and later "Range: bytes=400-999". A local file of equal or larger
        // size is overwritten in full.
        if (totalSize > lfile.length())
        {
          resumefrom = lfile.length();

          //checksum can be validated this way
          //hopping that remote checksum will match for original local file
          //this method can not be used to verify data integrity

          if (checksummode != null)
          {
            // The checksum covers the whole local partial file; on a mismatch resumefrom is reset
            // to -1, forcing a full download.
            String originalchecksum = (String) response.get("checksum");

            if (originalchecksum != null && !originalchecksum.equals(""))
            {
              if (checksummode.equalsIgnoreCase("crc"))
              {
                long originalvalue = getLong(originalchecksum);
                long currentvalue = getCRC32(lfile, -1);
                log.debug("CRC32 : Remote=" + originalvalue +
                          " Local=" + currentvalue +
                          " ResumeOffset=" + resumefrom);
                if (originalvalue != currentvalue)
                {
                  resumefrom = -1;
                }
              }
              else if (checksummode.equalsIgnoreCase("md5"))
              {
                String originalvalue = originalchecksum;
                // The local MD5 is lowercased hex, while the remote value is compared as received,
                // case included.
                String currentvalue = hexDump(getMD5(lfile, -1)).toLowerCase();
                log.debug("MD5 : Remote=" + originalvalue +
                          " Local=" + currentvalue +
                          " ResumeOffset=" + resumefrom);
                if (!originalvalue.equals(currentvalue))
                {
                  resumefrom = -1;
                }
              }
            }
          }
        }
      }
      else
      { //error occured
        totalSize = -404;
      }
    }

    int statuscode = -1;

    // A new request is built for each file and stored in the field so cancel can abort it.
    post = new HTTPPostMethod(downloadurl);

    post.setRequestHeader("filesystem",
                          this.getClass().getName());
    // HTTPPostMethod replaces this Content-Type with the form type when the request is sent.
    post.addRequestHeader("Content-Type",
                          "text/html; charset=" + getEncoding());
    post.addParameter("cmd", "download");
    post.addParameter("val1", file.getAbsolutePath()); //original full filename

    String errorheader = null;

    if (this.getCustomParameters() != null)
    {
      Set keys = this.getCustomParameters().keySet();
      for (Iterator iterator = keys.iterator(); iterator.hasNext(); )
      {
        String key = (String) iterator.next();
        String value = (String) getCustomParameters().get(key);
        log.debug(key + ":" + value);
        // The ERRORHEADER parameter is not sent; its value names the response header that holds
        // the server's error text.
        if (key.equalsIgnoreCase(ERRORHEADER))
        {
          errorheader = value;
        }
        else
        {
          post.setRequestHeader(key, value);
        }
      }
    }

    // attribs are set after the custom headers, so they replace any custom header with the same
    // name.
    if (attribs != null)
    {
      Set keys = attribs.keySet();
      for (Iterator iterator = keys.iterator(); iterator.hasNext(); )
      {
        String key = (String) iterator.next();
        String value = (String) attribs.get(key);
        post.setRequestHeader(key, value);
      }
    }

    log.info("Download (POST) started : " +
             file.getAbsolutePath());
    try
    {
      // Range is sent only when resuming strictly inside the remote file.
      if (resumefrom > 0)
      {
        if (resumefrom < totalSize)
        {
          post.setRequestHeader("Range",
                                "bytes=" + String.valueOf(resumefrom) +
                                "-" + String.valueOf(totalSize - 1));
        }
      }

      statuscode = getClient().executeMethod(post);

    }
    catch (HttpException httpex)
    {
      log.error(httpex);
      throw new ClientException(httpex);
    }
    catch (IOException | IllegalStateException ioex)
    {
      log.error(ioex);
      // A cancel that aborts the request ends here, before the copy that would report it; an
      // abort before the answer's status line comes as an IllegalStateException.
      if (cancelled)
      {
        fireCancelled();
        log.info("Download Cancelled");
      }
      throw new ClientException(ioex);
    }

    log.info("Status code = " + statuscode);

    // Both a full (200) and a partial (206) response are written to disk.
    if (statuscode == HttpURLConnection.HTTP_OK ||
        statuscode == HttpURLConnection.HTTP_PARTIAL)
    {

      long contentlength = -1;
      String sizestring = null;

      //get file size
      Header lengthheader = post.getResponseHeader("Content-Length");
      // Without a Content-Length header, the size from the remote listing is used; an unparsable
      // header leaves -1.
      if (lengthheader != null)
      {
        sizestring = lengthheader.getValue();
      }
      else
      {
        contentlength = file.getSize();
      }
      if (sizestring != null)
      {
        try
        {
          contentlength = Long.parseLong(sizestring);
        }
        catch (NumberFormatException nfe)
        {
          log.debug(nfe);
          log.info("Cannot get Content-Length for " + targetname);
        }

        // When resuming, the reported length is the whole file size rather than the remaining
        // bytes, so progress counts the bytes already on disk.
        if (resumefrom > 0)
        { //we are resuming
          if (resumefrom < totalSize)
          {
            contentlength = totalSize;

          }
        }
      }
      //send notification first

      Object listeners[] = this.getTransferListeners().toArray();
      for (int i = 0; i < listeners.length; i++)
      {
        // transferStarted is sent only for type 0 entries.
        if (file.getType() == TFile.FILE)
        {
          ((TransferListener) listeners[i])
            .transferStarted(new File(file.getAbsolutePath()),
                             contentlength);

        }
      }

      Object os = null;
      in = null;
      // The run thread reads and closes its own reference, since cancel clears the field.
      InputStream body = null;

      try
      {

        in = post.getResponseBodyAsStream();

        body = getRawConf().getTriggeredInputStream(in,
          this.getTransferListeners());
        in = body;

        byte buffer[] = new byte[BUFFERSIZE];
        int bytes = -1;

        // Resuming, when the server sent only the rest (206), writes into the existing file from
        // the offset, and dataRead tells listeners how many bytes are already present. Otherwise
        // FileOutputStream truncates the file.
        if (resumefrom > 0 && resumefrom < totalSize &&
            statuscode == HttpURLConnection.HTTP_PARTIAL)
        { //we are resuming
          os = new java.io.RandomAccessFile(filename, "rw");
          //go to current offset
          ( (java.io.RandomAccessFile) os).seek(resumefrom);

          Object listenerobjects[] = this.getTransferListeners().toArray();
          for (int i = 0; i < listenerobjects.length; i++)
          {
            TransferListener tl = (TransferListener) listenerobjects[i];
            tl.dataRead(resumefrom);
          }

        }
        else
        {
          os = new java.io.FileOutputStream(filename);
        }

        // When cancel closes the stream, the read here fails with an IOException, which becomes a
        // ClientException that run does not report while cancelled.
        while ((bytes = body.read(buffer)) > 0)
        {
          if (os instanceof java.io.FileOutputStream)
          {
            ( (java.io.FileOutputStream) os).write(buffer, 0, bytes);

          }
          else if (os instanceof java.io.RandomAccessFile)
          {
            ( (java.io.RandomAccessFile) os).write(buffer, 0, bytes);
          }
        }
      }
      catch (java.io.FileNotFoundException fnfe)
      {
        log.error(fnfe);
        throw new ClientException(fnfe);
      }
      catch (IOException ioex)
      {
        log.error(ioex);
        throw new ClientException(ioex);
      }
      finally
      {

        try
        {
          if (body != null)
          {
            body.close();

          }
        }
        catch (IOException ioex)
        {}
        try
        {
          if (os != null)
          {
            if (os instanceof java.io.FileOutputStream)
            {

              ( (java.io.FileOutputStream) os).close();
            }
            else if (os instanceof java.io.RandomAccessFile)
            {
              ( (java.io.RandomAccessFile) os).close();

            }
          }
        }
        catch (IOException ioex)
        {}

        // The connection is released whether the copy succeeded, failed or was cancelled.
        post.releaseConnection();

        // transferCancelled is sent from this file's finally block, so it arrives once, for the
        // file being downloaded when cancel was called.
        if (this.cancelled)
        {
          listeners = this.getTransferListeners().toArray();
          for (int i = 0; i < listeners.length; i++)
          {
            ((TransferListener) listeners[i]).transferCancelled();
          }
          log.info("Download Cancelled");
        }
      }
      String option = (String) getCustomParameters().get(SELECTEDFULLFILENAME);

      if (option != null &&
          (option.equalsIgnoreCase("true") ||
           option.equalsIgnoreCase("initial")))
      {
        log.debug("selectedfullfilename : " + option);
      }
      else
      //report only files
      if (file.getType() != TFile.FILE)
      {
        file = null;
      }
      if (file != null)
      {
        downloadedfiles.add(file);
      }

      listeners = this.getTransferListeners().toArray();
      for (int i = 0; i < listeners.length; i++)
      {
        if (file != null)
        {
          ((TransferListener) listeners[i]).transferCompleted(file, null);
        }
      }

      // With post cleared, a later cancel has no finished request to abort.
      post = null;
      log.info("Download completed");

    }
    else
    { //an error occurred while trying to download

      // The headers stay readable after the connection goes back to the pool.
      post.releaseConnection();
      // The error text comes from the configured error header when the server sent it, otherwise
      // from the status line.
      if (errorheader != null)
      {
        Header error = post.getResponseHeader(errorheader);
        if (error != null)
        {
          throw new ClientException("server error",
                                    error.getValue());
        }
        else
        {
          throw new ClientException("server error",
                                    post.getStatusLine().toString());
        }
      }
      else
      {

        throw new ClientException("server error",
                                  post.getStatusLine().toString());

      }
    }
  }

  /**
   * The flag is set first so that the failure caused by abort and close is recognised as a
   * cancellation. The stream is closed to unblock the read loop on the run thread.
   */
  public void cancel()
  {
    try
    {
      this.cancelled = true;
      if (post != null)
      {
        post.abort();
      }
      if (in != null)
      {
        in.close();
        in = null;
      }
    }
    catch (IOException ioex)
    {
      log.debug(ioex);
    }

  }

  public boolean isCancelled()
  {
    return this.cancelled;
  }

  /**
   * Canonical paths resolve ".." and links before comparison. The appended separator keeps a
   * sibling such as "C:\dl2\x" from matching the base "C:\dl", and the folder path itself does not
   * match either. If canonical resolution fails, the path is rejected.
   */
  private boolean isInsideFolder(String folder, String path)
  {
    try
    {
      String base = new File(folder).getCanonicalPath();
      String target = new File(path).getCanonicalPath();
      if (!base.endsWith(File.separator))
      {
        base += File.separator;
      }
      return target.startsWith(base);
    }
    catch (IOException ioex)
    {
      log.debug(ioex);
      return false;
    }
  }

  /**
   * Strips the root dir prefix set in run from the remote path, then replaces the last segment
   * with the given, possibly renamed, name. Example: root "/data/", path "/data/docs/a.txt", name
   * "b.txt" gives "docs/b.txt". A path with no '/' after the prefix yields just the name.
   */
  private String getRelativeFilename(TFile file, String filename)
  {
    String relative = file.getAbsolutePath()
      .substring(this.getRootDir().length(), file.getAbsolutePath().length());

    int pos = relative.lastIndexOf("/");
    if (pos > -1)
    {
      relative = relative.substring(0, pos + 1) + filename;
    }
    else
    {
      relative = filename;
    }
    return relative;
  }

  /**
   * Synchronous use always throws; downloads run only through begin.
   */
  public Object execute()
    throws ClientException
  {
    throw new ClientException("Not implemented");
  }

  public String getDownloadurl()
  {
    return downloadurl;
  }

  public void setDownloadurl(String downloadurl)
  {
    this.downloadurl = downloadurl;
  }

  /**
   * "dynamic" returns the custom parameters map itself; any other mode returns the base class
   * result.
   */
  public HashMap getParameters(String mode)
  {

    HashMap result = null;

    if (mode != null && mode.equalsIgnoreCase("dynamic"))
    {
      result = this.getCustomParameters();
    }
    else
    {
      result = super.getParameters(null);
    }

    return result;
  }

  /**
   * Flattens the selection into files only, expanding type 1 entries with the same depth limit as
   * the download; remoteFS must already be set.
   */
  protected ArrayList getAllowedSourceFiles()
  {

    ArrayList filtered = new ArrayList();

    ArrayList files = (ArrayList) getSource();

    if (files != null && files.size() > 0)
    {

      for (Iterator i = files.iterator(); i.hasNext(); )
      {
        TFile file =
          (TFile) i.next();

        if (file.getType() == TFile.FOLDER)
        {
          this.recurse(file, filtered, 0, this.getMaxDepth());
        }
        else
        {
          filtered.add(file);
        }
      } /////for
    }
    return filtered;
  }

  /**
   * Uses the same depth rule as recurseProcess but only collects files, so empty directories add
   * nothing.
   */
  protected void recurse(TFile file, ArrayList filtered,
                         long depth, long maxDepth)
  {
    if (cancelled)
    {
      return;
    }

    List files = remoteFS.listFiles(file);
    if (files != null && files.size() > 0)
    {
      for (Iterator i = files.iterator(); i.hasNext(); )
      {
        TFile lfile = (TFile) i.next();

        if (lfile.getType() == TFile.FOLDER)
        {
          if (maxDepth > -1)
          {
            if (depth + 1 <= maxDepth)
            {
              recurse(lfile, filtered, depth + 1, maxDepth);
            }
          }
          else
          {
            recurse(lfile, filtered, depth + 1, maxDepth);
          }
        }
        else
        {
          filtered.add(lfile);
        }
      } ///for
    }
  }

}
