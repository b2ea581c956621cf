/*
 * Runs JSMApplet in a host built from dynamic proxies: the AppletStub answers parameters from a
 * Properties object, and the AppletContext records every document passed to showDocument. The
 * applet is initialised on the Swing thread and then uploads a temporary file in http mode. The
 * test checks the javascript: callback URLs it produced.
 */
package zalderex.upload.client;

import static org.junit.Assert.*;

import java.applet.Applet;
import java.applet.AppletContext;
import java.applet.AppletStub;
import java.applet.AudioClip;
import java.awt.Image;
import java.io.File;
import java.io.InputStream;
import java.lang.reflect.Proxy;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLStreamHandler;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Properties;

import javax.swing.SwingUtilities;

import org.junit.Test;

/**
 * JSMApplet in a host made of an AppletStub and an AppletContext, in http mode against the
 * stand-in server: its JS callbacks arrive as javascript: documents.
 */
@SuppressWarnings("removal")
public class JSMAppletTest
{
	@Test
	public void callbacksReachThePageDuringAnUpload() throws Exception
	{
		// The JDK has no javascript: handler, so such URLs would not parse; this handler only lets
		// them be built, and other protocols fall back to the defaults. The factory can be set
		// only once per JVM.
		URL.setURLStreamHandlerFactory(p -> !p.equals("javascript") ? null : new URLStreamHandler() {
			protected URLConnection openConnection(URL u) { return null; }
		});
		final Properties params = new Properties();
		params.setProperty("mode", "http");
		params.setProperty("url", "http://127.0.0.1:8080/");
		params.setProperty("localeresources", "true");
		final List<String> documents = new ArrayList<String>();
		final AppletContext context = (AppletContext)Proxy.newProxyInstance(getClass().getClassLoader(),
				new Class[] {AppletContext.class}, (proxy, method, args) -> {
					if(method.getName().equals("showDocument"))
						documents.add(args[0].toString());
					return null;
				});
		final JSMApplet applet = new JSMApplet();
		applet.setStub((AppletStub)Proxy.newProxyInstance(getClass().getClassLoader(),
				new Class[] {AppletStub.class}, (proxy, method, args) -> {
					if(method.getName().equals("getParameter"))
						return params.getProperty((String)args[0]);
					if(method.getName().equals("getAppletContext"))
						return context;
					if(method.getName().equals("getDocumentBase"))
						return new File(".").toURI().toURL();
					return null;
				}));
		SwingUtilities.invokeAndWait(() -> applet.init());
		assertEquals("javascript:JSAppletInitialized('2\\u002e6')", documents.get(0));
		assertEquals("http", applet.getRegularParameter("mode"));

		File file = File.createTempFile("applet", ".txt");
		Files.write(file.toPath(), "js".getBytes());
		applet.setExtraParameter("account", "/");
		applet.controller.setSource(new ArrayList(Arrays.asList(file.getAbsolutePath())));
		applet.controller.execute();
		// These checks follow straight after execute, so the completion and done callbacks must
		// already be recorded when it returns.
		assertTrue(documents.contains("javascript:JSTransferCompleted('" + file.getName().replace(".", "\\u002e") + "')"));
		assertTrue(documents.get(documents.size()-1).startsWith("javascript:JSTransferDone("));
		// Account / put the upload at the server root, where its copy is removed.
		new File("/tmp/httproot/" + file.getName()).delete();
	}
}
