package zalderex.transfer.client.core;

import java.awt.Container;
import java.io.File;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import zalderex.transfer.client.explorer.core.TFile;
import zalderex.transfer.client.util.Conf;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Base of the upload and download controllers of both protocols. It holds what FTP and HTTP
 * share: the configuration, the files to transfer, the "dynamic" map of run-time values, the
 * listeners and the transfer settings read from the configuration.
 */
public abstract class TransferController
{
	private static final Log log = LogFactory.getLog(TransferController.class);

	private Conf conf = null;
	private List source = null;
	private Object ext = null;
	private HashMap dynamic = new HashMap();
	private List transferListeners = new ArrayList();
	private List splitListeners = new ArrayList();
	private List compressListeners = new ArrayList();
	private List protocolListeners = new ArrayList();
	private Container parentContainer = null;
	private String rootDir = null;

	/**
	 * Reads the configured pairs param1/value1, param2/value2 ... into the "dynamic" map.
	 */
	public void init() throws ClientException
	{
		if(conf==null)
			throw new ClientException("Missing configuration");
		for(int i=1; getRawConf().getProperty("param"+i)!=null; i++)
		{
			String value = getRawConf().getProperty("value"+i);
			if(value!=null)
				dynamic.put(getRawConf().getProperty("param"+i), value);
		}
	}

	/** Runs execute() on its own thread; its failures reach the listeners. */
	public void begin()
	{
		new Thread(new Runnable()
		{
			public void run()
			{
				try
				{
					execute();
				}
				catch(ClientException e)
				{
					log.info("Transfer failed", e);
				}
			}
		}).start();
	}

	public abstract void cancel();

	/** Runs the transfer on the calling thread. */
	public abstract Object execute() throws ClientException;

	public void setRawConf(Conf conf)
	{
		this.conf = conf;
	}

	public Conf getRawConf()
	{
		return conf;
	}

	public void setSource(List source)
	{
		this.source = source;
	}

	public List getSource()
	{
		return source;
	}

	public void setExt(Object ext)
	{
		this.ext = ext;
	}

	public Object getExt()
	{
		return ext;
	}

	/**
	 * "dynamic" gives the shared map itself; any other mode gives a copy of it to resolve one
	 * transfer with.
	 */
	public HashMap getParameters(String mode)
	{
		if(mode!=null && mode.equalsIgnoreCase("dynamic"))
			return dynamic;
		return new HashMap(dynamic);
	}

	public void addTransferListener(TransferListener l)
	{
		if(!transferListeners.contains(l))
			transferListeners.add(l);
	}

	public void addSplitListener(SplitListener l)
	{
		if(!splitListeners.contains(l))
			splitListeners.add(l);
	}

	public void addCompressListener(CompressListener l)
	{
		if(!compressListeners.contains(l))
			compressListeners.add(l);
	}

	public void addProtocolListener(ProtocolListener l)
	{
		if(!protocolListeners.contains(l))
			protocolListeners.add(l);
	}

	public List getTransferListeners()
	{
		return transferListeners;
	}

	/** Hands each command (reply false) or reply (reply true) to the protocol listeners. */
	public void notifyProtocolListeners(String[] lines, boolean reply)
	{
		if(lines==null)
			return;
		for(Iterator i=protocolListeners.iterator(); i.hasNext();)
			((ProtocolListener)i.next()).protocolMessage(lines, reply);
	}

	protected void fireTriggered(List files, int mode)
	{
		for(Object l: transferListeners.toArray())
			((TransferListener)l).transferTriggered(files, mode);
	}

	protected void fireStarted(Object file, long size)
	{
		for(Object l: transferListeners.toArray())
			((TransferListener)l).transferStarted(file, size);
	}

	protected void fireCompleted(Object file)
	{
		for(Object l: transferListeners.toArray())
			((TransferListener)l).transferCompleted(file, null);
	}

	protected void fireCancelled()
	{
		for(Object l: transferListeners.toArray())
			((TransferListener)l).transferCancelled();
	}

	protected void fireFailed(ClientException e)
	{
		for(Object l: transferListeners.toArray())
			((TransferListener)l).transferFailed(e);
	}

	protected void fireDone(List files)
	{
		for(Object l: transferListeners.toArray())
			((TransferListener)l).transferDone(files);
	}

	/**
	 * The local source items (paths, Files or TFiles) as {file, folder of the selected item}: a
	 * folder is followed by what it holds, down to the configured depth.
	 */
	protected List localEntries()
	{
		List entries = new ArrayList();
		for(Iterator i=getSource().iterator(); i.hasNext();)
		{
			Object o = i.next();
			File f = new File(o instanceof TFile ? ((TFile)o).getAbsolutePath() : o.toString());
			collect(f, f.getParentFile(), entries, 0);
		}
		return entries;
	}

	private void collect(File f, File root, List entries, long depth)
	{
		entries.add(new File[] {f, root});
		File[] children = f.listFiles();
		if(children!=null && (getMaxDepth()<0 || depth+1<=getMaxDepth()))
			for(int i=0; i<children.length; i++)
				collect(children[i], root, entries, depth+1);
	}

	public void setParentContainer(Container parent)
	{
		this.parentContainer = parent;
	}

	public Container getParentContainer()
	{
		return parentContainer;
	}

	public String getRootDir()
	{
		return rootDir;
	}

	public void setRootDir(String rootDir)
	{
		this.rootDir = rootDir;
	}

	/** The configured "url" values, separated by commas; the first is the server's address. */
	public List getTarget()
	{
		List target = new ArrayList();
		String url = getRawConf().getProperty("url");
		if(url!=null)
			for(String u: url.split(","))
				if(u.trim().length()>0)
					target.add(u.trim());
		return target;
	}

	/** Deepest folder level a folder transfer goes into; -1 for no limit. */
	public long getMaxDepth()
	{
		String v = getRawConf().getProperty("maxdepth");
		return v==null ? -1 : getLong(v);
	}

	public int getRetry()
	{
		return (int)Math.max(0, getLong(getRawConf().getProperty("retry")));
	}

	/** Seconds between two attempts. */
	public int getRetryDelay()
	{
		return (int)Math.max(0, getLong(getRawConf().getProperty("retrydelay")));
	}

	public String getResume()
	{
		return getRawConf().getProperty("resume");
	}

	public String getTemplate()
	{
		return getRawConf().getProperty("template");
	}

	/** No filter runs before a transfer here, so there is nothing to remove. */
	public void cleanFilter()
	{
	}

	/**
	 * Names a transferred file after the template: {0} is the name without its extension, {1}
	 * the extension and {2} the index. "{0}_copy.{1}" turns "a.txt" into "a_copy.txt".
	 */
	public String rename(String name, String template, int index)
	{
		int dot = name.lastIndexOf('.');
		String base = dot>0 ? name.substring(0, dot) : name;
		String extension = dot>0 ? name.substring(dot+1) : "";
		return MessageFormat.format(template, base, extension, String.valueOf(index));
	}

	/** The configured "encoding" of names and commands, UTF-8 by default. */
	public String getEncoding()
	{
		String encoding = getRawConf().getProperty("encoding");
		return encoding==null ? "UTF-8" : encoding;
	}

	public long getLong(String value)
	{
		return getRawConf().getLong(value);
	}
}
