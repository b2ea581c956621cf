package zalderex.transfer.client.util;

import java.applet.Applet;
import java.io.InputStream;
import java.net.URL;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

import javax.swing.ImageIcon;
import javax.swing.SwingConstants;

import zalderex.transfer.client.core.ClientException;
import zalderex.transfer.client.core.TransferController;
import zalderex.transfer.client.core.TriggeredInputStream;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * The configuration that every part reads: the applet's parameters, or the properties of the
 * desktop program's configuration file, and the i18n texts.
 */
public class Conf
{
	private static final Log log = LogFactory.getLog(Conf.class);

	private Map properties = new HashMap();
	private Applet applet = null;
	private URL documentbase = null;
	private ResourceBundle resources = null;

	/** Desktop configuration: the file's properties, and the folder that relative names use. */
	public Conf(Map properties, URL documentbase)
	{
		this.properties.putAll(properties);
		this.documentbase = documentbase;
	}

	/** Applet configuration: the applet's parameters. */
	public Conf(Applet applet)
	{
		this.applet = applet;
		this.documentbase = applet.getDocumentBase();
	}

	/** A set value first, else the applet's parameter; the values read are kept in the map. */
	public String getProperty(String key)
	{
		String value = (String)properties.get(key);
		if(value==null && applet!=null)
		{
			value = applet.getParameter(key);
			if(value!=null)
				properties.put(key, value);
		}
		return value;
	}

	public void setProperty(String key, String value)
	{
		properties.put(key, value);
	}

	/** The regular parameters set or read so far. */
	public Map getProperties()
	{
		return properties;
	}

	/** The value as a number, or -1 when it is missing or not a number. */
	public long getLong(String value)
	{
		try
		{
			return Long.parseLong(value.trim());
		}
		catch(RuntimeException e)
		{
			return -1;
		}
	}

	/** Loads the i18n bundle zalderex/transfer/client/[name] in the default locale. */
	public void loadResources(String name)
	{
		resources = ResourceBundle.getBundle("zalderex/transfer/client/"+name);
	}

	/** The i18n text of a key, from the bundle named by "resources" or loaded by loadResources. */
	public String getResource(String key)
	{
		try
		{
			if(resources==null && getProperty("resources")!=null)
				resources = ResourceBundle.getBundle(getProperty("resources"));
			return resources==null ? null : resources.getString(key);
		}
		catch(MissingResourceException e)
		{
			return null;
		}
	}

	/** The message of an error followed by the server's detail text. */
	public String getLongErrorMessage(ClientException error)
	{
		String text = error.getMessage();
		if(error.getDetail()!=null)
			text += " : "+error.getDetail();
		return text;
	}

	/** An image from the class path, else from the document base; null when none is found. */
	public ImageIcon loadIcon(String name)
	{
		if(name==null)
			return null;
		URL url = Conf.class.getClassLoader().getResource(name);
		try
		{
			if(url==null && documentbase!=null)
				url = new URL(documentbase, name);
		}
		catch(Exception e)
		{
			log.debug(e);
		}
		return url==null ? null : new ImageIcon(url);
	}

	/** "left", "right" or "center" as a SwingConstants value, LEFT otherwise. */
	public int getAlignment(String value)
	{
		if(value!=null && value.equalsIgnoreCase("right"))
			return SwingConstants.RIGHT;
		if(value!=null && value.equalsIgnoreCase("center"))
			return SwingConstants.CENTER;
		return SwingConstants.LEFT;
	}

	public URL getDocumentbase()
	{
		return documentbase;
	}

	/** True when the running Java is at least the given version, such as "1.6" or "11". */
	public boolean checkJREVersion(String version)
	{
		return specification(System.getProperty("java.specification.version"))>=specification(version);
	}

	private static double specification(String version)
	{
		if(version.startsWith("1."))
			version = version.substring(2);
		try
		{
			return Double.parseDouble(version);
		}
		catch(NumberFormatException e)
		{
			return 0;
		}
	}

	public TriggeredInputStream getTriggeredInputStream(InputStream in, List listeners)
	{
		return new TriggeredInputStream(in, listeners);
	}

	/** Creates a controller of the class, initialised with this configuration; null on error. */
	public TransferController getTransferController(String className)
	{
		try
		{
			TransferController controller = (TransferController)Class.forName(className).getDeclaredConstructor().newInstance();
			controller.setRawConf(this);
			controller.init();
			return controller;
		}
		catch(Exception e)
		{
			log.error("Cannot create "+className, e);
			return null;
		}
	}
}
