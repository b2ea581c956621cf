/*
 * Bridges the upload applet's transfer, compression, split, checksum and filter events to
 * JavaScript functions in the hosting page. init reads applet parameters into the flag fields.
 * Each listener callback then turns its event data into strings, with backslashes made forward
 * slashes and lists joined with '|', and hands them to a JS* method that names the page function
 * and calls notifyJS. notifyJS first tries a javascript: URL through showDocument when forceJs is
 * set, and falls back to JSObject on the page window if that route is off or throws.
 */
package zalderex.upload.client;

import java.io.File;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import zalderex.transfer.client.core.ClientException;
import zalderex.transfer.client.core.CompressListener;
import zalderex.transfer.client.core.FilterListener;
import zalderex.transfer.client.core.SplitListener;
import zalderex.transfer.client.core.TransferListener;

import netscape.javascript.JSObject;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * JSMApplet.java
 *
 * Extends MApplet class to make easy JavaScript communication
 * Usage:
 *      Add the parameter to applet code
 *          &lt;param name="forcejs" value="false"&gt;
 */
public class JSMApplet extends MApplet implements JSAPI, SplitListener, TransferListener, FilterListener, CompressListener {

  /**
   * Shared logger; notifyJS logs delivery failures here instead of throwing, so a missing page
   * function only shows up in this log.
   */
  private static final Log LOG = LogFactory.getLog(JSMApplet.class);

  /**
   * When true, notifyJS tries the javascript: URL route before JSObject; only a forcejs parameter
   * of "false" in any case clears it.
   */
  protected boolean forceJs = true;
  /**
   * When true, failure callbacks pass only the exception message; when false, transferFailed
   * passes the text from conf.getLongErrorMessage instead.
   */
  protected boolean shortErrorJs = true;
  /**
   * Default frame for showDocument; every JS* method passes this field, and setTargetCallback can
   * replace it at run time.
   */
  protected String targetFrame = "_self";
  /**
   * Decides whether JSAppletInitialized fires at the end of init or in start.
   */
  protected boolean initCallbackOnStart = false;
  /**
   * Gates JSDataRead; while false, dataRead still reaches the superclass but the page hears
   * nothing.
   */
  protected boolean jsDataReadCallbackEnabled = false;
  /**
   * Lets joinFileNames send full paths instead of bare names, but only together with one of two
   * keys in the dynamic map.
   */
  protected boolean jsEnablePath = false;

  public void init() {
    super.init();

    LOG.info("JSAPI 2.6");

    // we register us as listener
    controller.addTransferListener(this);
    controller.addSplitListener(this);
    controller.addCompressListener(this);

    controller.setParentContainer(this);

    // check if we should fire JavaScript through a javascript: URL or not
    String forcejs = this.getParameter("forcejs");
    // Only a case-insensitive "false" changes the default; a missing, empty or other value such as
    // "no" leaves forceJs true. The later boolean parameters follow the same pattern with "true".
    if (forcejs != null && forcejs.equalsIgnoreCase("false")) {
      forceJs = false;
    }

    // check if error should be short
    String shorterrorjs = this.getParameter("shorterrorjs");
    if (shorterrorjs != null && shorterrorjs.equalsIgnoreCase("false")) {
      shortErrorJs = false;
    }

    // check what targetFrame should be used
    String targetframe = this.getParameter("targetframe");
    // An empty value is ignored, so the targetframe parameter never sets an empty frame name.
    if (targetframe != null && targetframe.length() > 0) {
      targetFrame = targetframe;
    }

    // check if we should use start instead of init for javascript callback
    String initjscallbackonstart = this.getParameter("initjscallbackonstart");
    if (initjscallbackonstart != null && initjscallbackonstart.equalsIgnoreCase("true")) {
      initCallbackOnStart = true;
    }

    // check if we should do DataRead javascript callback
    String jsdatareadcallbackenabled = this.getParameter("jsdatareadcallbackenabled");
    if (jsdatareadcallbackenabled != null && jsdatareadcallbackenabled.equalsIgnoreCase("true")) {
      jsDataReadCallbackEnabled = true;
    }

    // check if file paths may be passed to javascript callbacks
    String jsenablepath = this.getParameter("jsenablepath");
    if (jsenablepath != null && jsenablepath.equalsIgnoreCase("true")) {
      jsEnablePath = true;
    }

    // if not wait in start fire now
    if (!initCallbackOnStart) {
      // Fired last so every flag above is already set when the page first hears from the applet.
      JSAppletInitialized(getVersion());
    }

  }

  public void start() {
    super.start();

    // if we should wait in start fire now
    if (initCallbackOnStart) {
      LOG.debug("initCallBackOnStart enabled");
      // An applet's start can run more than once, so in this mode the page may receive
      // JSAppletInitialized repeatedly.
      JSAppletInitialized(getVersion());
    }

  }

  /**
   * Calls the page function jsfunction with the strings in params as arguments; a null
   * _targetFrame falls back to the field. fired records whether the URL route completed, so the
   * JSObject route runs only when forceJs is false or the URL route threw.
   */
  public void notifyJS(String jsfunction, List params, String _targetFrame) {
    LOG.debug("notifyJS:" + jsfunction);

    boolean fired = false;

    if (_targetFrame == null) {
      _targetFrame = targetFrame;
    }

    // firing JavaScript with target frame forceJs option
    String p = "";

    if (forceJs) {
      try {
        // if we have parameters
        if (params != null && params.size() > 0) {
          for (String item : ((List<String>) params)) {
            // write every character other than letters and digits as a \\uXXXX escape so that
            // neither the JavaScript string nor the URL decoding can change its meaning
            String item2 = escapeJsString(item);
            p += "'" + item2 + "',";
          }
          // remove last ,
          p = p.substring(0, p.length() - 1);
        }

        // if it is empty add ''
        if (p.equals("")) {
          // With null or empty params the call still gets one argument, the empty string, matching
          // the JSObject route below.
          p = "''";
        }

        String action = "javascript:" + jsfunction + "(" + p + ")";

        LOG.debug("DefaultCallback:" + action);
        getAppletContext().showDocument(new URL(action), _targetFrame);
        fired = true;
      }
      catch (Exception ex) {
        // Any exception, such as MalformedURLException from new URL or a NullPointerException from
        // a null item in escapeJsString, is only logged and leaves fired false, so the same call
        // is retried through JSObject.
        LOG.error(ex);
      }
    }

    // if not fired use JavaScript callback
    if (!fired) {
      try {
        // get the JSObject
        JSObject win = JSObject.getWindow(this);
        // define the javascript function
        Object[] args = null;
        // Items are passed unescaped here because JSObject.call hands the Java strings to the
        // function directly rather than through source text.
        if (params != null && params.size() > 0) {
          args = new Object[params.size()];
          int idx = 0;
          for (String item : ((List<String>) params)) {
            args[idx++] = item;
          }
        } else {
          args = new Object[1];
          args[0] = "";
        }

        LOG.debug("JSObjectCallback:" + jsfunction + " " + args);
        win.call(jsfunction, args);
      }
      catch (Exception ex) {
        // Failures here are only logged, so listener callbacks never see an exception from
        // notifyJS.
        LOG.error(ex);
      }
    }

  }

  private static String escapeJsString(String value) {
    StringBuilder sb = new StringBuilder(value.length());
    for (int i = 0; i < value.length(); i++) {
      char c = value.charAt(i);
      if ((c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z') || (c >= '0' && c <= '9')) {
        sb.append(c);
      } else {
        sb.append(String.format("\\u%04x", (int) c));
      }
    }
    return sb.toString();
  }

  // helper to deal with path separation (it is easier to pass in one string than an array of it)
  // you can split it in javascript events using indexOf('|') and substring
  protected String joinFileNames(List fileList) {
    // Returns "" for a null or empty list. cpath becomes 1 only when jsEnablePath is set and the
    // dynamic map holds selectedfullfilename or notifyrelativefilename; then File items give their
    // whole path, otherwise only their name. String items are always appended whole, other objects
    // through toString. Files C:\a\x.txt and C:\b\y.txt give x.txt|y.txt, or C:/a/x.txt|C:/b/y.txt
    // when cpath is 1.
    StringBuffer sb = new StringBuffer();
    if (fileList != null && fileList.size() > 0) {
      int cpath = 0;
      // return the path only if initial js parameter is enabled and respective path parameters are on
      if (jsEnablePath) {
        HashMap dynamic = controller.getParameters("dynamic");
        if (dynamic != null
            && (dynamic.get("selectedfullfilename") != null || dynamic.get("notifyrelativefilename") != null)) {
          cpath = 1;
        }
      }
      for (Iterator iter = fileList.iterator(); iter.hasNext(); ) {
        Object item = iter.next();
        if (item instanceof String) {
          sb.append(normalizePath((String) item));
        } else if (item instanceof File) {
          if (cpath == 1) {
            sb.append(normalizePath(((File) item).getPath()));
          } else {
            sb.append(normalizePath(((File) item).getName()));
          }
        } else {
          sb.append(normalizePath(item.toString()));
        }
        // The separator goes only between items, so a single item yields no '|'.
        if (iter.hasNext()) {
          sb.append("|");
        }
      }
    }

    return sb.toString();
  }

  /**
   * Turns every backslash into a forward slash, so C:\tmp\a.txt becomes C:/tmp/a.txt; null passes
   * through as null, which covers callers handing in error.getMessage().
   */
  protected String normalizePath(String path) {
    String normalizedPath = path;
    if (path != null) {
      normalizedPath = path.replace('\\', '/');
    }
    return normalizedPath;
  }
  /*
   * JavaScript API starts here
   */

  public String getRegularParameter(String paramName) {
    // Casts the value found under paramName in the map from conf.getProperties() to String; an absent name gives
    // null.
    return (String) conf.getProperties().get(paramName);
  }

  /**
   * The read and put methods are plain aliases of the get and set methods, so page script can use
   * either name.
   */
  public String readRegularParameter(String paramName) {
    return getRegularParameter(paramName);
  }

  public void setRegularParameter(String paramName, String value) {
    super.setProperty(paramName, value);
  }

  public void putRegularParameter(String paramName, String value) {
    setRegularParameter(paramName, value);
  }


  public String getExtraParameter(String paramName) {
    // Reads the same "dynamic" map that joinFileNames checks, while setExtraParameter writes
    // through MApplet.setParameter.
    HashMap dynamic = controller.getParameters("dynamic");
    return (String) dynamic.get(paramName);
  }

  public String readExtraParameter(String paramName) {
    return getExtraParameter(paramName);
  }

  public void setExtraParameter(String paramName, String value) {
    super.setParameter(paramName, value);
  }

  public void putExtraParameter(String paramName, String value) {
    setExtraParameter(paramName, value);
  }

  /**
   * Null or empty targets are ignored; the new frame applies to every later callback because each
   * JS* method reads the field when it fires.
   */
  public void setTargetCallback(String target) {
    if (target != null && target.length() > 0) {
      targetFrame = target;
    }
  }

  public void cancelTransfer() {
    // Does nothing when controller is null.
    if (controller != null) {
      controller.cancel();
    }
  }
  /*
   * JavaScript API ends here
   */

  /*
   *  TransferListener API
   */
  public void transferTriggered(List filesToTransfer, int mode) {
    // The superclass sees the event first; the page then gets all names joined by '|', and mode
    // is not forwarded.
    super.transferTriggered(filesToTransfer, mode);
    JSTransferTriggered(joinFileNames(filesToTransfer));
  }

  public void transferStarted(Object file, long totalSize) {
    super.transferStarted(file, totalSize);
    // Non-File sources produce no callback, and only the name part is sent regardless of
    // jsEnablePath.
    if (file != null && file instanceof File) {
      JSTransferStarted(normalizePath(((File) file).getName()), String.valueOf(totalSize));
    }
  }

  public void dataRead(long readData) {
    super.dataRead(readData);
    if (jsDataReadCallbackEnabled) {
      JSDataRead(readData);
    }
  }

  public void transferCompleted(Object file, byte[] cookie) {
    super.transferCompleted(file, cookie);
    // cookie is not forwarded to JavaScript.
    if (file != null && file instanceof File) {
      JSTransferCompleted(normalizePath(((File) file).getName()));
    }
  }

  public void transferCancelled() {
    super.transferCancelled();
    JSTransferCancelled();
  }

  public void transferFailed(ClientException error) {
    super.transferFailed(error);
    String errorMessage = error.getMessage();
    // errorMessage may be null; normalizePath keeps it null, so the URL route then throws in
    // escapeJsString and the JSObject route delivers it.
    if (!shortErrorJs) {
      errorMessage = conf.getLongErrorMessage(error);
    }
    JSTransferFailed(normalizePath(errorMessage));
  }

  public void transferDone(List cookieList) {
    // Unlike the other transfer events, JavaScript is told before the superclass handles
    // transferDone; cookieList items are joined like file names.
    JSTransferDone(joinFileNames(cookieList));
    super.transferDone(cookieList);
  }

  // on post processors

  public void compressCancelled() {
    // The post-processor callbacks below only forward to JavaScript and never call the superclass.
    JSCompressCancelled();
  }

  public void compressCompleted(Object source, long zipSize) {
    if (source != null && source instanceof File) {
      JSCompressCompleted(normalizePath(((File) source).getName()), String.valueOf(zipSize));
    }
  }

  public void compressFailed(ClientException error) {
    JSCompressFailed(normalizePath(error.getMessage()));
  }

  /**
   * Progress counts for compression, splitting and filtering are not forwarded, unlike dataRead.
   */
  public void dataCompressed(long compressedData) {

  }

  public void compressStarted(Object source, long totalSize) {
    if (source != null && source instanceof File) {
      JSCompressStarted(normalizePath(((File) source).getName()), String.valueOf(totalSize));
    }
  }

  public void dataSplit(long splitData) {

  }

  public void splitCompleted(int partNumber) {
    JSSplitCompleted(String.valueOf(partNumber));
  }

  public void splitFailed(int partNumber, ClientException error) {
    JSSplitFailed(String.valueOf(partNumber), normalizePath(error.getMessage()));
  }


  public void splitStarted(int partNumber, long totalSize) {
    JSSplitStarted(String.valueOf(partNumber), String.valueOf(totalSize));
  }

  public void splitTriggered(Object source, long partSize, long position, long length, String cookie) {
    if (source != null && source instanceof File) {
      // partSize, position and length go out as decimal strings; cookie is dropped.
      JSSplitTriggered(normalizePath(((File) source).getName()), String.valueOf(partSize), String.valueOf(position), String.valueOf(length));
    }
  }


  public void checksumCompleted(String cookie) {
    JSChecksumCompleted(cookie);
  }

  public void checksumStarted(String cookie) {
    // The cookie argument is passed on unchanged as JSChecksumStarted's only argument.
    JSChecksumStarted(cookie);
  }


  public void dataFiltered(long filteredData) {

  }

  public void filterCompleted(Object source, String filterClass) {
    // Only a File first argument is reported; filterClass is not forwarded.
    if (source != null && source instanceof File) {
      JSFilterCompleted(normalizePath(((File) source).getName()));
    }
  }

  public void filterFailed(ClientException error) {
    JSFilterFailed(normalizePath(error.getMessage()));
  }

  public void filterStarting(Object source, String filterName, Object filter) {
    if (source != null && source instanceof File) {
      JSFilterStarting(normalizePath(((File) source).getName()));
    }
  }

  public void filterStarted(Object source, String filterName, Object filter) {
    if (source != null && source instanceof File) {
      JSFilterStarted(normalizePath(((File) source).getName()));
    }
  }

  /*
   * this will send events to JavaScript
   */
  public void JSAppletInitialized(String version) {
    // Each JS* method puts its string arguments into a list in order and sends them to the page
    // function of the same name at the current targetFrame, so the page function must declare its
    // parameters in that order.
    List<String> l = new ArrayList<String>(1);
    l.add(version);
    notifyJS("JSAppletInitialized", l, targetFrame);
  }

  public void JSChecksumCompleted(String cookie) {
    List<String> l = new ArrayList<String>(1);
    l.add(cookie);
    notifyJS("JSChecksumCompleted", l, targetFrame);
  }

  public void JSChecksumStarted(String algorithm) {
    List<String> l = new ArrayList<String>(1);
    l.add(algorithm);
    notifyJS("JSChecksumStarted", l, targetFrame);
  }

  public void JSCompressCancelled() {
    // Null params still reach the page as one empty-string argument.
    notifyJS("JSCompressCancelled", null, targetFrame);
  }

  public void JSCompressCompleted(String file, String totalSize) {
    List<String> l = new ArrayList<String>(2);
    l.add(file);
    l.add(totalSize);
    notifyJS("JSCompressCompleted", l, targetFrame);
  }

  public void JSCompressFailed(String error) {
    List<String> l = new ArrayList<String>(1);
    l.add(error);
    notifyJS("JSCompressFailed", l, targetFrame);
  }

  public void JSCompressStarted(String file, String totalSize) {
    List<String> l = new ArrayList<String>(2);
    l.add(file);
    l.add(totalSize);
    notifyJS("JSCompressStarted", l, targetFrame);
  }

  public void JSFilterCompleted(String file) {
    List<String> l = new ArrayList<String>(1);
    l.add(file);
    notifyJS("JSFilterCompleted", l, targetFrame);
  }

  public void JSFilterFailed(String error) {
    List<String> l = new ArrayList<String>(1);
    l.add(error);
    notifyJS("JSFilterFailed", l, targetFrame);
  }

  public void JSFilterStarting(String file) {
    List<String> l = new ArrayList<String>(1);
    l.add(file);
    notifyJS("JSFilterStarting", l, targetFrame);
  }

  public void JSFilterStarted(String file) {
    List<String> l = new ArrayList<String>(1);
    l.add(file);
    notifyJS("JSFilterStarted", l, targetFrame);
  }

  public void JSSplitCompleted(String partNumber) {
    List<String> l = new ArrayList<String>(1);
    l.add(partNumber);
    notifyJS("JSSplitCompleted", l, targetFrame);
  }

  public void JSSplitFailed(String partNumber, String error) {
    List<String> l = new ArrayList<String>(2);
    l.add(partNumber);
    l.add(error);
    notifyJS("JSSplitFailed", l, targetFrame);
  }

  public void JSSplitStarted(String partNumber, String totalSize) {
    List<String> l = new ArrayList<String>(2);
    l.add(partNumber);
    l.add(totalSize);
    notifyJS("JSSplitStarted", l, targetFrame);
  }

  public void JSSplitTriggered(String file, String partSize, String position, String length) {
    List<String> l = new ArrayList<String>(4);
    l.add(file);
    l.add(partSize);
    l.add(position);
    l.add(length);
    notifyJS("JSSplitTriggered", l, targetFrame);
  }

  public void JSTransferCancelled() {
    notifyJS("JSTransferCancelled", null, targetFrame);
  }

  public void JSTransferCompleted(String file) {
    List<String> l = new ArrayList<String>(1);
    l.add(file);
    notifyJS("JSTransferCompleted", l, targetFrame);
  }

  public void JSTransferDone(String files) {
    List<String> l = new ArrayList<String>(1);
    l.add(files);
    notifyJS("JSTransferDone", l, targetFrame);
  }

  public void JSTransferFailed(String error) {
    List<String> l = new ArrayList<String>(1);
    l.add(error);
    notifyJS("JSTransferFailed", l, targetFrame);
  }

  public void JSTransferStarted(String file, String totalSize) {
    List<String> l = new ArrayList<String>(2);
    l.add(file);
    l.add(totalSize);
    notifyJS("JSTransferStarted", l, targetFrame);
  }

  public void JSTransferTriggered(String files) {
    List<String> l = new ArrayList<String>(1);
    l.add(files);
    notifyJS("JSTransferTriggered", l, targetFrame);
  }

  public void JSDataRead(long count) {
    List<String> l = new ArrayList<String>(1);
    // The byte count goes out as a decimal string, like every number passed to the page.
    l.add(String.valueOf(count));
    notifyJS("JSDataRead", l, targetFrame);
  }


}
