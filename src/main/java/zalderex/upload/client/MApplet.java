package zalderex.upload.client;

import java.net.URL;
import java.util.List;

import javax.swing.JApplet;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

import zalderex.transfer.client.core.ClientException;
import zalderex.transfer.client.core.TransferController;
import zalderex.transfer.client.core.TransferListener;
import zalderex.transfer.client.core.TransferUI;
import zalderex.transfer.client.util.Conf;

/**
 * The applet that pages embed: it builds the configuration from its parameters, the upload
 * controller of the "mode" and the TransferUI, and shows the UI in itself.
 */
@SuppressWarnings("serial")
public class MApplet extends JApplet implements TransferListener
{
	private static final Log log = LogFactory.getLog(MApplet.class);

	public static final String VERSION = "2.6";

	protected Conf conf = null;
	protected TransferController controller = null;
	protected TransferUI ui = null;

	/**
	 * The upload controller class: the "controller" setting, else FTPUploadTransfer for ftp and
	 * ftps, HTTPTransfer for the other modes.
	 */
	public static String controllerClass(Conf conf)
	{
		String mode = conf.getProperty("mode");
		if(conf.getProperty("controller")!=null)
			return conf.getProperty("controller");
		if(mode!=null && mode.toLowerCase().startsWith("ftp"))
			return "zalderex.transfer.client.ftp.FTPUploadTransfer";
		return "zalderex.transfer.client.http.HTTPTransfer";
	}

	/** The TransferUI of the "transferui" setting, ExplorerTransferUI by default. */
	public static TransferUI createUI(Conf conf) throws Exception
	{
		String name = conf.getProperty("transferui");
		if(name==null)
			name = "zalderex.transfer.client.explorer.ExplorerTransferUI";
		return (TransferUI)Class.forName(name).getDeclaredConstructor().newInstance();
	}

	public void init()
	{
		conf = new Conf(this);
		controller = conf.getTransferController(controllerClass(conf));
		try
		{
			ui = createUI(conf);
			ui.init(this, conf, controller);
		}
		catch(Exception e)
		{
			log.error("Cannot start the transfer UI", e);
		}
	}

	public void start()
	{
		if(ui!=null)
			ui.start();
	}

	public void stop()
	{
		if(ui!=null)
			ui.stop();
	}

	public String getVersion()
	{
		return VERSION;
	}

	/** Sets a regular parameter. */
	public void setProperty(String name, String value)
	{
		conf.setProperty(name, value);
	}

	/** Sets a value of the controller's "dynamic" map. */
	public void setParameter(String name, String value)
	{
		controller.getParameters("dynamic").put(name, value);
	}

	public void transferTriggered(List files, int mode)
	{
	}

	public void transferStarted(Object source, long totalBytes)
	{
	}

	public void dataRead(long bytes)
	{
	}

	public void transferCompleted(Object source, byte[] response)
	{
	}

	public void transferCancelled()
	{
	}

	public void transferFailed(ClientException e)
	{
		log.info("Transfer failed : "+e.getMessage());
	}

	public void transferDone(List files)
	{
	}

	/** Calls the page's function through a javascript: URL, the parameters as strings. */
	public void notifyJS(String jsfunction, List params, String target)
	{
		StringBuilder call = new StringBuilder("javascript:").append(jsfunction).append("(");
		for(int i=0; params!=null && i<params.size(); i++)
			call.append(i>0 ? "," : "").append("'").append(String.valueOf(params.get(i)).replace("'", "\\'")).append("'");
		redirect(call.append(")").toString(), null, target);
	}

	/** Shows the document in the target frame, else in the frame named by action, else here. */
	public void redirect(String url, String action, String target)
	{
		String frame = target!=null ? target : (action!=null ? action : "_self");
		try
		{
			getAppletContext().showDocument(new URL(getDocumentBase(), url), frame);
		}
		catch(Exception e)
		{
			log.error(e);
		}
	}
}
