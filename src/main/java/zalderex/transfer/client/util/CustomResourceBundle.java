/*
 * Loads a resource bundle in one of two ways: through ResourceBundle.getBundle from the class
 * path, or by opening path plus extension relative to baseURL and reading it as properties.
 * getString answers from the bundle that loaded last, so getBundle has to succeed first. When a
 * load fails, the error is logged, and any bundle loaded earlier stays in place and is returned.
 */
package zalderex.transfer.client.util;

import java.io.InputStream;
import java.net.URL;
import java.util.MissingResourceException;
import java.util.PropertyResourceBundle;
import java.util.ResourceBundle;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Loads a bundle from the class path (true) or a properties file from the base URL with the
 * extension (false), and answers its keys.
 */
public class CustomResourceBundle
{
	private static final Log log = LogFactory.getLog(CustomResourceBundle.class);

	private boolean classpath = false;
	private String extension = ".properties";
	private URL baseURL = null;
	private ResourceBundle bundle = null;

	public CustomResourceBundle(boolean classpath)
	{
		this.classpath = classpath;
	}

	public void setExtension(String extension)
	{
		this.extension = extension;
	}

	public void setBaseURL(URL baseURL)
	{
		this.baseURL = baseURL;
	}

	public ResourceBundle getBundle(String path)
	{
		try
		{
			if(classpath)
				bundle = ResourceBundle.getBundle(path);
			else
			{
				// Example: path "top" with the default extension reads top.properties relative to
				// baseURL; with a null base, path has to form an absolute URL.
				InputStream in = new URL(baseURL, path+extension).openStream();
				try
				{
					bundle = new PropertyResourceBundle(in);
				}
				finally
				{
					// The stream is closed in finally even when parsing fails; the exception still
					// reaches the catch below.
					in.close();
				}
			}
		}
		catch(Exception e)
		{
			log.error("Cannot load "+path, e);
		}
		return bundle;
	}

	public String getString(String key)
	{
		// Throws the same exception type that ResourceBundle uses for a missing key, so callers
		// can handle both cases with one catch.
		if(bundle==null)
			throw new MissingResourceException("No bundle", getClass().getName(), key);
		return bundle.getString(key);
	}
}
