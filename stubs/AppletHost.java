/*
 * Stand-in for the browser's applet plug-in (the host that this machine lacks). It gives
 * JSMApplet an AppletStub and AppletContext with the parameters of a properties file, shows the
 * applet in a frame, and prints each document passed to showDocument, the javascript: URLs of
 * the JS callbacks included. Run: java -cp target/transfer-client-1.0.jar stubs/AppletHost.java FILE
 */
import java.applet.Applet;
import java.applet.AppletContext;
import java.applet.AppletStub;
import java.applet.AudioClip;
import java.awt.Image;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLStreamHandler;
import java.util.Collections;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.Properties;

import javax.swing.JFrame;
import javax.swing.SwingUtilities;

@SuppressWarnings("removal")
public class AppletHost implements AppletStub, AppletContext {
    private final Properties params = new Properties();
    private final URL base;
    private Applet applet;

    AppletHost(File file) throws Exception {
        try (InputStream in = new FileInputStream(file)) {
            params.load(in);
        }
        base = file.getAbsoluteFile().getParentFile().toURI().toURL();
    }

    public static void main(String[] args) throws Exception {
        // A browser takes javascript: URLs; here they only need to parse.
        URL.setURLStreamHandlerFactory(p -> !p.equals("javascript") ? null : new URLStreamHandler() {
            protected URLConnection openConnection(URL u) {
                throw new UnsupportedOperationException(u.toString());
            }
        });
        AppletHost host = new AppletHost(new File(args[0]));
        SwingUtilities.invokeAndWait(() -> {
            host.applet = new zalderex.upload.client.JSMApplet();
            host.applet.setStub(host);
            JFrame frame = new JFrame("Applet host");
            frame.setDefaultCloseOperation(JFrame.DISPOSE_ON_CLOSE);
            frame.addWindowListener(new WindowAdapter() {
                public void windowClosing(WindowEvent e) {
                    host.applet.stop();
                    host.applet.destroy();
                }
                public void windowClosed(WindowEvent e) {
                    System.exit(0);
                }
            });
            frame.getContentPane().add(host.applet);
            host.applet.init();
            frame.setSize(900, 600);
            frame.setVisible(true);
            host.applet.start();
        });
    }

    /**
     * Always true, even before start, whereas an applet host reports an applet active only from
     * just before start.
     */
    public boolean isActive() { return true; }
    public URL getDocumentBase() { return base; }
    public URL getCodeBase() { return base; }
    public String getParameter(String name) { return params.getProperty(name); }
    public AppletContext getAppletContext() { return this; }
    public void appletResize(int width, int height) { }

    /**
     * Gives null instead of loading the clip as an applet context does.
     */
    public AudioClip getAudioClip(URL url) { return null; }
    public Image getImage(URL url) { return java.awt.Toolkit.getDefaultToolkit().getImage(url); }
    public Applet getApplet(String name) { return applet; }
    public Enumeration<Applet> getApplets() { return Collections.enumeration(Collections.singletonList(applet)); }
    public void showDocument(URL url) { showDocument(url, "_self"); }
    /**
     * Only prints the URL and target; a browser would show the document there.
     */
    public void showDocument(URL url, String target) { System.out.println("showDocument [" + target + "] " + url); }
    public void showStatus(String status) { System.out.println("status " + status); }
    /**
     * Streams are discarded here and getStream always gives null, unlike AppletContext, which
     * keeps them by key.
     */
    public void setStream(String key, InputStream stream) { }
    public InputStream getStream(String key) { return null; }
    public Iterator<String> getStreamKeys() { return Collections.emptyIterator(); }
}
