package zalderex.transfer.client.ftp;

import java.io.IOException;
import java.net.URI;
import java.util.HashMap;
import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.commons.net.ftp.FTP;
import org.apache.commons.net.ftp.FTPClient;
import org.apache.commons.net.ftp.FTPReply;
import org.apache.commons.net.ftp.FTPSClient;

import zalderex.transfer.client.core.ClientException;
import zalderex.transfer.client.core.TransferController;

/**
 * FTP base of the upload, download and remote file system controllers. The server is the first
 * "url" (ftp://host:port/folder), logged in with "username" and "password"; mode "ftps" uses
 * explicit TLS. A connection stays open between commands until a forced disconnect.
 */
public abstract class FTPTransfer extends TransferController
{
	private static final Log log = LogFactory.getLog(FTPTransfer.class);

	public static final String TRANSFERTYPE = "transfertype";
	public static final String ACCOUNT = "account";
	public static final String DELETEFOLDER = "deletefolder";
	/** The client class whose transfers are stopped by ABOR rather than by closing the stream. */
	public static final String SFTPCLIENT = FTPSClient.class.getName();
	public static final int BUFFERSIZE = 8192;

	/** The folder the server puts the user in after login. */
	protected String wd = null;
	/** The url's folder, or wd when the url names none. */
	protected String urlFolder = null;

	private FTPClient client = null;
	private long resumeOffset = -1;

	public FTPClient getClient()
	{
		return client;
	}

	public void setResumeOffset(long resumeOffset)
	{
		this.resumeOffset = resumeOffset;
	}

	public long getResumeOffset()
	{
		return resumeOffset;
	}

	/**
	 * Connects and logs in unless the open connection still answers, sets the transfer type
	 * and changes into the url's folder and then into the "account" folder of the parameters
	 * when there is one.
	 */
	public void FTPConnect(HashMap params) throws ClientException
	{
		List target = getTarget();
		if(target.isEmpty())
			throw new ClientException("FTP url is missing");
		URI uri = URI.create((String)target.get(0));
		boolean open = false;
		try
		{
			open = client!=null && client.isConnected() && client.sendNoOp();
		}
		catch(IOException e)
		{
			log.debug(e);
		}
		try
		{
			if(!open)
				login(params, uri);
			String type = (String)params.get(TRANSFERTYPE);
			client.setFileType(type!=null && type.equalsIgnoreCase("ascii") ? FTP.ASCII_FILE_TYPE : FTP.BINARY_FILE_TYPE);
			urlFolder = uri.getPath()!=null && uri.getPath().length()>1 ? uri.getPath() : wd;
			changeDirectory(urlFolder);
			String account = (String)params.get(ACCOUNT);
			if(account!=null && account.length()>0)
				changeDirectory(account);
		}
		catch(IOException e)
		{
			FTPDisconnect(params, true);
			throw new ClientException(e);
		}
	}

	private void login(HashMap params, URI uri) throws IOException, ClientException
	{
		FTPDisconnect(params, true);
		String mode = getRawConf().getProperty("mode");
		client = (mode!=null && mode.equalsIgnoreCase("ftps")) ? new FTPSClient(false) : new FTPClient();
		client.setControlEncoding(getEncoding());
		int port = uri.getPort()>0 ? uri.getPort() : FTP.DEFAULT_PORT;
		notifyProtocolListeners(new String[] {"CONNECT "+uri.getHost()+":"+port}, false);
		client.connect(uri.getHost(), port);
		notifyProtocolListeners(client.getReplyStrings(), true);
		if(!FTPReply.isPositiveCompletion(client.getReplyCode()))
			throw new ClientException("Connection refused", client.getReplyString());
		if(client instanceof FTPSClient)
		{
			((FTPSClient)client).execPBSZ(0);
			((FTPSClient)client).execPROT("P");
		}
		String username = getRawConf().getProperty("username");
		notifyProtocolListeners(new String[] {"USER "+username, "PASS ****"}, false);
		boolean logged = client.login(username, getRawConf().getProperty("password"));
		notifyProtocolListeners(client.getReplyStrings(), true);
		if(!logged)
			throw new ClientException("Login failed", client.getReplyString());
		client.enterLocalPassiveMode();
		wd = client.printWorkingDirectory();
	}

	private void changeDirectory(String dir) throws IOException, ClientException
	{
		notifyProtocolListeners(new String[] {"CWD "+dir}, false);
		boolean ok = client.changeWorkingDirectory(dir);
		notifyProtocolListeners(client.getReplyStrings(), true);
		if(!ok)
			throw new ClientException("Cannot change directory to "+dir, client.getReplyString());
	}

	/** Keeps the connection for the next command; see FTPDisconnect(HashMap, boolean). */
	public void FTPDisconnect(HashMap params)
	{
		FTPDisconnect(params, false);
	}

	/** With force, logs out and closes the connection. */
	public void FTPDisconnect(HashMap params, boolean force)
	{
		if(!force || client==null || !client.isConnected())
			return;
		try
		{
			notifyProtocolListeners(new String[] {"QUIT"}, false);
			client.logout();
			notifyProtocolListeners(client.getReplyStrings(), true);
		}
		catch(IOException e)
		{
			log.debug(e);
		}
		try
		{
			client.disconnect();
		}
		catch(IOException e)
		{
			log.debug(e);
		}
	}

	/** Forward slashes only, no doubled slash and no trailing slash but the root's. */
	public String normalizePath(String path)
	{
		String p = path.replace('\\', '/').replaceAll("/{2,}", "/");
		if(p.length()>1 && p.endsWith("/"))
			p = p.substring(0, p.length()-1);
		return p;
	}

	/**
	 * Changes into the path one folder at a time, making each missing folder when create is
	 * set; the folders made are added to created when it is given.
	 */
	public void makeAndChangeDirectory(FTPClient ftp, String path, boolean create, List created)
	throws IOException, ClientException
	{
		String p = normalizePath(path);
		String done = "";
		if(p.startsWith("/"))
		{
			changeDirectory("/");
			done = "/";
		}
		for(String part: p.split("/"))
		{
			if(part.length()==0)
				continue;
			done = normalizePath(done+"/"+part);
			notifyProtocolListeners(new String[] {"CWD "+part}, false);
			boolean ok = ftp.changeWorkingDirectory(part);
			notifyProtocolListeners(ftp.getReplyStrings(), true);
			if(!ok && create)
			{
				notifyProtocolListeners(new String[] {"MKD "+part}, false);
				ftp.makeDirectory(part);
				notifyProtocolListeners(ftp.getReplyStrings(), true);
				if(created!=null)
					created.add(done);
				changeDirectory(part);
			}
			else if(!ok)
				throw new ClientException("Cannot change directory to "+done, ftp.getReplyString());
		}
	}
}
