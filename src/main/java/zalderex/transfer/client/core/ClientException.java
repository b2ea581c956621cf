package zalderex.transfer.client.core;

/**
 * Error of a transfer or of a remote command. The optional detail holds the server's own text,
 * such as the value of an error header or a status line.
 */
@SuppressWarnings("serial")
public class ClientException extends Exception
{
	private String detail = null;

	public ClientException(String message)
	{
		super(message);
	}

	public ClientException(Exception cause)
	{
		super(cause.getMessage()!=null ? cause.getMessage() : cause.toString(), cause);
	}

	public ClientException(String message, String detail)
	{
		super(message);
		this.detail = detail;
	}

	public String getDetail()
	{
		return detail;
	}
}
