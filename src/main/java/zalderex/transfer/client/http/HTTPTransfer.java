package zalderex.transfer.client.http;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.zip.CRC32;

import org.apache.commons.httpclient.Header;
import org.apache.commons.httpclient.HttpClient;
import org.apache.commons.httpclient.HttpStatus;
import org.apache.commons.httpclient.MultiThreadedHttpConnectionManager;
import org.apache.commons.httpclient.NameValuePair;
import org.apache.commons.httpclient.methods.HeadMethod;
import org.apache.commons.httpclient.methods.PostMethod;
import org.apache.commons.httpclient.methods.multipart.FilePart;
import org.apache.commons.httpclient.methods.multipart.MultipartRequestEntity;
import org.apache.commons.httpclient.methods.multipart.Part;
import org.apache.commons.httpclient.methods.multipart.PartSource;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

import zalderex.transfer.client.core.ClientException;
import zalderex.transfer.client.core.TransferController;

/**
 * HTTP base of the controllers, and the upload: each source file (a folder gives the files it
 * holds) is posted as a multipart "file" part named by its path below the selected item, to the
 * first "url", with the dynamic values (the remote folder in "account") as request headers.
 */
public class HTTPTransfer extends TransferController
{
	private static final Log log = LogFactory.getLog(HTTPTransfer.class);

	public static final int BUFFERSIZE = 8192;
	/** Dynamic key whose value names the response header that carries the server's error. */
	public static final String ERRORHEADER = "errorheader";

	private HttpClient client = new HttpClient(new MultiThreadedHttpConnectionManager());
	private volatile boolean cancelled = false;
	private PostMethod post = null;

	public HttpClient getClient()
	{
		return client;
	}

	/** The shared "dynamic" map. */
	public HashMap getCustomParameters()
	{
		return super.getParameters("dynamic");
	}

	public void cancel()
	{
		cancelled = true;
		if(post!=null)
			post.abort();
	}

	/** Uploads on the calling thread and returns the Files sent. */
	public Object execute() throws ClientException
	{
		cancelled = false;
		List files = new ArrayList();
		List names = new ArrayList();
		for(Iterator i=localEntries().iterator(); i.hasNext();)
		{
			File[] entry = (File[])i.next();
			if(!entry[0].isDirectory())
			{
				files.add(entry[0]);
				names.add(entry[1].toPath().relativize(entry[0].toPath()).toString().replace(File.separatorChar, '/'));
			}
		}
		fireTriggered(files, 0);
		List uploaded = new ArrayList();
		try
		{
			if(getTarget().isEmpty())
				throw new ClientException("HTTP url is missing");
			for(int i=0; i<files.size() && !cancelled; i++)
			{
				File f = (File)files.get(i);
				fireStarted(f, f.length());
				send(f, (String)names.get(i));
				if(cancelled)
					break;
				uploaded.add(f);
				fireCompleted(f);
			}
		}
		catch(ClientException e)
		{
			if(!cancelled)
			{
				fireFailed(e);
				throw e;
			}
		}
		if(cancelled)
			fireCancelled();
		else
			fireDone(uploaded);
		return uploaded;
	}

	private void send(final File f, final String name) throws ClientException
	{
		post = new PostMethod((String)getTarget().get(0));
		String errorheader = null;
		for(Iterator i=getCustomParameters().entrySet().iterator(); i.hasNext();)
		{
			Map.Entry e = (Map.Entry)i.next();
			if(ERRORHEADER.equalsIgnoreCase((String)e.getKey()))
				errorheader = (String)e.getValue();
			else
				post.setRequestHeader((String)e.getKey(), (String)e.getValue());
		}
		PartSource source = new PartSource()
		{
			public long getLength()
			{
				return f.length();
			}

			public String getFileName()
			{
				return name;
			}

			public InputStream createInputStream() throws IOException
			{
				return getRawConf().getTriggeredInputStream(new FileInputStream(f), getTransferListeners());
			}
		};
		FilePart part = new FilePart("file", source);
		part.setCharSet(getEncoding());
		post.setRequestEntity(new MultipartRequestEntity(new Part[] {part}, post.getParams()));
		try
		{
			int status = client.executeMethod(post);
			if(status!=HttpStatus.SC_OK && !cancelled)
			{
				Header error = errorheader==null ? null : post.getResponseHeader(errorheader);
				throw new ClientException("server error", error!=null ? error.getValue() : post.getStatusLine().toString());
			}
		}
		catch(IOException e)
		{
			throw new ClientException(e);
		}
		finally
		{
			post.releaseConnection();
		}
	}

	/**
	 * Asks the server with a HEAD request, the parameters in the query, for the "size" and
	 * "checksum" of a file; withCustom adds the dynamic values as headers. The map is empty when
	 * the server cannot answer.
	 */
	public Map headInfo(String url, HashMap params, boolean withCustom)
	{
		Map info = new HashMap();
		HeadMethod head = new HeadMethod(url);
		try
		{
			List query = new ArrayList();
			for(Iterator i=params.entrySet().iterator(); i.hasNext();)
			{
				Map.Entry e = (Map.Entry)i.next();
				query.add(new NameValuePair((String)e.getKey(), (String)e.getValue()));
			}
			head.setQueryString((NameValuePair[])query.toArray(new NameValuePair[0]));
			if(withCustom)
				for(Iterator i=getCustomParameters().entrySet().iterator(); i.hasNext();)
				{
					Map.Entry e = (Map.Entry)i.next();
					head.setRequestHeader((String)e.getKey(), (String)e.getValue());
				}
			if(client.executeMethod(head)==HttpStatus.SC_OK)
			{
				Header[] headers = head.getResponseHeaders();
				for(int i=0; i<headers.length; i++)
					info.put(headers[i].getName().toLowerCase(), headers[i].getValue());
			}
		}
		catch(IOException e)
		{
			log.error(e);
		}
		finally
		{
			head.releaseConnection();
		}
		return info;
	}

	/** CRC32 of the first length bytes of the file, of all of it when length is negative. */
	public long getCRC32(File file, int length) throws ClientException
	{
		final CRC32 crc = new CRC32();
		read(file, length, new Digest()
		{
			public void update(byte[] b, int n)
			{
				crc.update(b, 0, n);
			}
		});
		return crc.getValue();
	}

	/** MD5 of the first length bytes of the file, of all of it when length is negative. */
	public byte[] getMD5(File file, int length) throws ClientException
	{
		try
		{
			final MessageDigest md = MessageDigest.getInstance("MD5");
			read(file, length, new Digest()
			{
				public void update(byte[] b, int n)
				{
					md.update(b, 0, n);
				}
			});
			return md.digest();
		}
		catch(java.security.NoSuchAlgorithmException e)
		{
			throw new ClientException(e);
		}
	}

	private interface Digest
	{
		void update(byte[] b, int n);
	}

	private void read(File file, long length, Digest digest) throws ClientException
	{
		try(InputStream in = new FileInputStream(file))
		{
			byte[] buf = new byte[BUFFERSIZE];
			long left = length<0 ? Long.MAX_VALUE : length;
			int r;
			while(left>0 && (r = in.read(buf, 0, (int)Math.min(buf.length, left)))>0)
			{
				digest.update(buf, r);
				left -= r;
			}
		}
		catch(IOException e)
		{
			throw new ClientException(e);
		}
	}

	/** Lower-case hexadecimal text of the bytes. */
	public String hexDump(byte[] bytes)
	{
		StringBuilder sb = new StringBuilder();
		for(int i=0; i<bytes.length; i++)
			sb.append(String.format("%02x", bytes[i]&0xff));
		return sb.toString();
	}
}
