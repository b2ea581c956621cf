/*
 * Declares the calls between the page's JavaScript and the applet. The page can read and change
 * regular and extra parameters, set a callback target and cancel a transfer. The applet sends
 * JS-prefixed callbacks for each transfer, split, compress, checksum and filter event.
 */
package zalderex.upload.client;

/**
 * Methods that the page's JavaScript calls on the applet, and the callbacks the applet sends to
 * the page.
 */
public interface JSAPI
{
	String getRegularParameter(String paramName);
	String readRegularParameter(String paramName);
	void setRegularParameter(String paramName, String value);
	void putRegularParameter(String paramName, String value);
	String getExtraParameter(String paramName);
	String readExtraParameter(String paramName);
	void setExtraParameter(String paramName, String value);
	void putExtraParameter(String paramName, String value);
	void setTargetCallback(String target);
	void cancelTransfer();
	void JSAppletInitialized(String version);
	void JSChecksumCompleted(String cookie);
	void JSChecksumStarted(String algorithm);
	void JSCompressCancelled();
	void JSCompressCompleted(String file, String totalSize);
	void JSCompressFailed(String error);
	void JSCompressStarted(String file, String totalSize);
	void JSFilterCompleted(String file);
	void JSFilterFailed(String error);
	void JSFilterStarting(String file);
	void JSFilterStarted(String file);
	void JSSplitCompleted(String partNumber);
	void JSSplitFailed(String partNumber, String error);
	void JSSplitStarted(String partNumber, String totalSize);
	void JSSplitTriggered(String file, String partSize, String position, String length);
	void JSTransferCancelled();
	void JSTransferCompleted(String file);
	void JSTransferDone(String files);
	void JSTransferFailed(String error);
	void JSTransferStarted(String file, String totalSize);
	void JSTransferTriggered(String files);
	/**
	 * JSDataRead is the only callback with a numeric argument; every other callback passes sizes
	 * and part numbers as strings.
	 */
	void JSDataRead(long count);
}
