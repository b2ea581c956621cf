/*
 * Runs the transfer UI in a desktop window. main loads the properties file named by the first
 * argument and builds a Conf whose document base is that file's folder. On the Swing event thread
 * it creates the window, which picks the UI and the upload controller the same way the applet
 * does, then shows the window and starts the UI. Closing the window stops the UI, disposes of the
 * frame and exits the process.
 */
package zalderex.upload.client;

import java.awt.Desktop;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.net.URI;
import java.util.Properties;

import javax.swing.JFrame;
import javax.swing.SwingUtilities;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

import zalderex.transfer.client.core.TransferUI;
import zalderex.transfer.client.util.Conf;

/**
 * The desktop program: java -jar transfer-client.jar config.properties. The file holds the same
 * keys that the applet reads as parameters.
 */
@SuppressWarnings("serial")
public class MApplication extends JFrame
{
	private static final Log log = LogFactory.getLog(MApplication.class);

	private TransferUI ui = null;

	public MApplication(Conf conf) throws Exception
	{
		super("Transfer "+MApplet.VERSION);
		ui = MApplet.createUI(conf);
		// The controller is passed on as returned, which is null when Conf could not create it.
		ui.init(this, conf, conf.getTransferController(MApplet.controllerClass(conf)));
		setSize(900, 600);
		setDefaultCloseOperation(DISPOSE_ON_CLOSE);
		addWindowListener(new WindowAdapter()
		{
			public void windowClosing(WindowEvent e)
			{
				// windowClosing comes before disposal, so the UI is stopped while the frame still
				// exists.
				ui.stop();
			}

			public void windowClosed(WindowEvent e)
			{
				// Reached after DISPOSE_ON_CLOSE disposes of the frame; the JVM is ended
				// explicitly.
				System.exit(0);
			}
		});
	}

	/** Opens the URL in the desktop's browser, or says where it would go. */
	public void redirect(String url, String action, String target)
	{
		try
		{
			if(Desktop.isDesktopSupported() && Desktop.getDesktop().isSupported(Desktop.Action.BROWSE))
			{
				Desktop.getDesktop().browse(new URI(url));
				return;
			}
		}
		catch(Exception e)
		{
			log.error(e);
		}
		// Used when browsing is unsupported or fails, so the target is still reported.
		System.out.println("Redirect ("+action+") : "+url);
	}

	public static void main(String[] args) throws Exception
	{
		if(args.length<1)
		{
			System.err.println("Usage: MApplication <configuration file>");
			System.exit(1);
		}
		File file = new File(args[0]).getAbsoluteFile();
		Properties properties = new Properties();
		try(InputStream in = new FileInputStream(file))
		{
			properties.load(in);
		}
		// With the folder as document base, relative names such as icon images resolve next to the
		// configuration file.
		final Conf conf = new Conf(properties, file.getParentFile().toURI().toURL());
		SwingUtilities.invokeAndWait(new Runnable()
		{
			public void run()
			{
				try
				{
					MApplication app = new MApplication(conf);
					app.setVisible(true);
					app.ui.start();
				}
				catch(Exception e)
				{
					log.error("Cannot start", e);
					// A failure while building the window ends the process with status 1.
					System.exit(1);
				}
			}
		});
	}
}
