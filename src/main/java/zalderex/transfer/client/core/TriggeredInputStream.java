package zalderex.transfer.client.core;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.List;

/**
 * Passes reads through and reports the number of bytes read to the transfer listeners.
 */
public class TriggeredInputStream extends FilterInputStream
{
	private List listeners = null;

	public TriggeredInputStream(InputStream in, List listeners)
	{
		super(in);
		this.listeners = listeners;
	}

	public int read() throws IOException
	{
		checkOpened();
		int b = super.read();
		if(b>=0)
			fire(1);
		return b;
	}

	public int read(byte[] buf, int off, int len) throws IOException
	{
		checkOpened();
		int r = super.read(buf, off, len);
		if(r>0)
			fire(r);
		return r;
	}

	/** A failed request gives no stream: reading it is an I/O error. */
	private void checkOpened() throws IOException
	{
		if(in==null)
			throw new IOException("No data stream");
	}

	public void close() throws IOException
	{
		if(in!=null)
			super.close();
	}

	private void fire(long bytes)
	{
		if(listeners!=null)
		{
			Object[] copy = listeners.toArray();
			for(int i=0;i<copy.length;i++)
				((TransferListener)copy[i]).dataRead(bytes);
		}
	}
}
