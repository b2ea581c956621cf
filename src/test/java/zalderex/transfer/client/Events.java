/*
 * Test listener that records transfer events for assertions: the names of started, completed and
 * cancelled events in order, the byte total, the last failure and the done list. The static
 * helpers build a Conf from key/value pairs with the i18n bundle loaded, run a folder upload on
 * the calling thread, and find a listed TFile by name.
 */
package zalderex.transfer.client;

import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import zalderex.transfer.client.core.ClientException;
import zalderex.transfer.client.core.TransferListener;
import zalderex.transfer.client.util.Conf;

/** Records the transfer events; the configuration helper of the tests. */
public class Events implements TransferListener
{
	public final List<String> names = new ArrayList<String>();
	public long bytes = 0;
	public ClientException failure = null;
	public List done = null;

	public static Conf conf(String... keyValues)
	{
		Properties p = new Properties();
		// keyValues alternates key and value; an odd count throws ArrayIndexOutOfBoundsException
		// on the last key.
		for(int i=0; i<keyValues.length; i+=2)
			p.setProperty(keyValues[i], keyValues[i+1]);
		Conf conf = new Conf(p, null);
		// Loads zalderex/transfer/client/i18n so that getResource finds texts such as the done
		// label.
		conf.loadResources("i18n");
		return conf;
	}

	/** Uploads the folder into the remote root through the controller, on this thread. */
	public static Events upload(zalderex.transfer.client.core.TransferController upload, java.io.File dir) throws ClientException
	{
		Events events = new Events();
		upload.addTransferListener(events);
		// The source is the folder's absolute path as a String, in a mutable list.
		upload.setSource(new ArrayList(java.util.Arrays.asList(dir.getAbsolutePath())));
		upload.getParameters("dynamic").put("account", "/");
		upload.execute();
		return events;
	}

	public static zalderex.transfer.client.explorer.core.TFile find(List files, String name)
	{
		for(Object o: files)
			if(((zalderex.transfer.client.explorer.core.TFile)o).getName().equals(name))
				return (zalderex.transfer.client.explorer.core.TFile)o;
		return null;
	}

	public void transferTriggered(List files, int mode) {}
	public void transferStarted(Object source, long totalBytes) { names.add("started"); }
	/**
	 * Synchronized so that counts added by concurrent calls are not lost.
	 */
	public synchronized void dataRead(long n) { bytes += n; }
	public void transferCompleted(Object source, byte[] response) { names.add("completed"); }
	public void transferCancelled() { names.add("cancelled"); }
	public void transferFailed(ClientException e) { failure = e; }
	public void transferDone(List files) { done = files; }
}
