/*
 * Form POST used for downloads: after the base class adds its headers, the Content-Type is set to
 * form encoding, replacing whatever Content-Type the caller set before sending.
 */
package zalderex.transfer.client.explorer.http;

import java.io.IOException;

import org.apache.commons.httpclient.HttpConnection;
import org.apache.commons.httpclient.HttpException;
import org.apache.commons.httpclient.HttpState;
import org.apache.commons.httpclient.methods.PostMethod;

public class HTTPPostMethod extends PostMethod
{
  public HTTPPostMethod()
  {
  }

  /**
   * Constructor specifying a URI.
   *
   * @param uri either an absolute or relative URI
   *
   */
  public HTTPPostMethod(String uri)
  {
    super(uri);
  }


  protected void addRequestHeaders(HttpState state, HttpConnection conn)
    throws IOException, HttpException
  {
    super.addRequestHeaders(state, conn);

    setRequestHeader("Content-Type",
                      "application/x-www-form-urlencoded");

  }
}
