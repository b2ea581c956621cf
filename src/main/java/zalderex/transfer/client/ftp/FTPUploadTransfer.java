/*
 * Uploads over FTP on the calling thread. execute expands the source into {file, folder of the
 * selected item} pairs and connects. For each pair it changes into the remote folder that mirrors
 * the entry's path below the selected item, making missing folders, then streams files there.
 * cancel sets a flag checked between entries and closes the stream that send is reading. The
 * connection is closed only after an I/O error.
 */
package zalderex.transfer.client.ftp;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

import zalderex.transfer.client.core.ClientException;

/**
 * Uploads the source files and folders (paths, Files or TFiles) into the remote folder of the
 * dynamic "account" entry, keeping the folder structure below each selected item.
 */
public class FTPUploadTransfer extends FTPTransfer
{
	private static final Log log = LogFactory.getLog(FTPUploadTransfer.class);

	private volatile boolean cancelled = false;
	private InputStream in = null;

	public void cancel()
	{
		cancelled = true;
		try
		{
			if(in!=null)
				in.close();
		}
		catch(IOException e)
		{
			log.debug(e);
		}
	}

	/** Uploads on the calling thread and returns the Files sent. */
	public Object execute() throws ClientException
	{
		cancelled = false;
		List entries = localEntries();
		List files = new ArrayList();
		for(Iterator i=entries.iterator(); i.hasNext();)
		{
			File f = ((File[])i.next())[0];
			if(!f.isDirectory())
				files.add(f);
		}
		fireTriggered(files, 0);
		HashMap params = getParameters(null);
		List uploaded = new ArrayList();
		try
		{
			FTPConnect(params);
			String account = (String)params.get(ACCOUNT);
			// A relative account goes below the url's folder: urlFolder "/in" and account "a" give
			// "/in/a".
			String base = account==null || account.length()==0 ? urlFolder : account;
			if(!base.startsWith("/"))
				base = urlFolder+"/"+base;
			for(Iterator i=entries.iterator(); i.hasNext() && !cancelled;)
			{
				File[] entry = (File[])i.next();
				File f = entry[0];
				// Root /home/u and file /home/u/docs/x.txt give "/docs"; a selected item itself
				// gives "".
				String relative = f.getParentFile().getAbsolutePath().substring(entry[1].getAbsolutePath().length());
				// A folder adds its own name, so empty folders are made too; a file stays in its
				// parent's folder, so STOR takes only its name.
				makeAndChangeDirectory(getClient(), normalizePath(base+"/"+relative+(f.isDirectory() ? "/"+f.getName() : "")), true, null);
				if(!f.isDirectory())
				{
					send(f);
					uploaded.add(f);
					fireCompleted(f);
				}
			}
			if(cancelled)
				fireCancelled();
			else
				fireDone(uploaded);
		}
		catch(IOException e)
		{
			FTPDisconnect(params, true);
			// An I/O error that follows cancel closing the stream is reported as a cancel, not a
			// failure.
			if(cancelled)
				fireCancelled();
			else
				fail(new ClientException(e));
		}
		catch(ClientException e)
		{
			fail(e);
		}
		finally
		{
			// Without force this does nothing, so the connection stays open for the next command.
			FTPDisconnect(params);
		}
		return uploaded;
	}

	private void fail(ClientException e) throws ClientException
	{
		fireFailed(e);
		throw e;
	}

	private void send(File f) throws IOException, ClientException
	{
		fireStarted(f, f.length());
		notifyProtocolListeners(new String[] {"STOR "+f.getName()}, false);
		in = getRawConf().getTriggeredInputStream(new FileInputStream(f), getTransferListeners());
		// Null when the server refuses the upload; the input opened above must then be closed
		// here.
		OutputStream out = getClient().storeFileStream(f.getName());
		if(out==null)
		{
			in.close();
			notifyProtocolListeners(getClient().getReplyStrings(), true);
			throw new ClientException("Transfer failed", getClient().getReplyString());
		}
		try
		{
			byte[] buf = new byte[BUFFERSIZE];
			int r;
			while((r = in.read(buf))>0)
				out.write(buf, 0, r);
		}
		finally
		{
			// Ending the data stream lets completePendingCommand read the server's final reply.
			in.close();
			out.close();
		}
		boolean ok = getClient().completePendingCommand();
		notifyProtocolListeners(getClient().getReplyStrings(), true);
		if(!ok)
			throw new ClientException("Transfer failed", getClient().getReplyString());
	}
}
