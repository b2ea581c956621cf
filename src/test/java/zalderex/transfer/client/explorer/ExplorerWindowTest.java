/*
 * Builds an ExplorerTransferUI in a real frame on the event thread and drives it through its
 * panes' tables. The helpers find a JTable anywhere in a container, poll a condition for about ten
 * seconds, and select a row by file name once it has loaded. The first test works over FTP and
 * waits on the progress panel's labels. The second test opens with a bundle file written to a
 * temporary folder and checks where a reload changes the table.
 */
package zalderex.transfer.client.explorer;

import static org.junit.Assert.*;

import java.awt.Component;
import java.awt.Container;
import java.io.File;
import java.nio.file.Files;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.Callable;

import javax.swing.JFrame;
import javax.swing.JTable;
import javax.swing.SwingUtilities;

import org.junit.Test;

import zalderex.transfer.client.Events;
import zalderex.transfer.client.explorer.core.TFile;
import zalderex.transfer.client.util.Conf;

/**
 * The explorer window as MApplication builds it, in ftp mode against the test server (folder
 * /tmp/ftproot): listing with the protocol in the info panel, download and upload through the
 * panes, the progress bars ending on the done label. Needs an X display (Xvfb in CI).
 */
public class ExplorerWindowTest
{
	private static JTable table(Container c)
	{
		// Depth-first search of nested containers; returns the first JTable found, or null.
		for(Component child: c.getComponents())
		{
			if(child instanceof JTable)
				return (JTable)child;
			if(child instanceof Container && table((Container)child)!=null)
				return table((Container)child);
		}
		return null;
	}

	private static void waitFor(Callable<Boolean> condition) throws Exception
	{
		// Up to 100 polls at 100 ms; the final assertion fails the test if the condition never
		// held.
		for(int i=0; i<100 && !condition.call(); i++)
			Thread.sleep(100);
		assertTrue(condition.call());
	}

	private static void select(final FilePane pane, final String name) throws Exception
	{
		final JTable table = table(pane);
		// Rows arrive after the listing, so selection waits until the name is present.
		waitFor(() -> row(table, name)>=0);
		// The selection is changed on the event thread, as Swing requires.
		SwingUtilities.invokeAndWait(() -> table.setRowSelectionInterval(row(table, name), row(table, name)));
	}

	private static int row(JTable table, String name)
	{
		// The data is null before the first listing, which gives -1.
		List data = ((TFileTableModel)table.getModel()).getData();
		for(int i=0; data!=null && i<data.size(); i++)
			if(((TFile)data.get(i)).getName().equals(name))
				return i;
		return -1;
	}

	/** The window as MApplication opens it, with the upload controller of the class. */
	private static ExplorerTransferUI open(final Conf conf, final String controller) throws Exception
	{
		final ExplorerTransferUI ui = new ExplorerTransferUI();
		SwingUtilities.invokeAndWait(() -> {
			JFrame frame = new JFrame();
			ui.init(frame, conf, conf.getTransferController(controller));
			frame.setSize(800, 500);
			frame.setVisible(true);
			// Started inside the same event-thread task, after the frame is visible.
			ui.start();
		});
		return ui;
	}

	@Test
	public void listsDownloadsAndUploadsInTheWindow() throws Exception
	{
		File remote = new File("/tmp/ftproot/window");
		remote.mkdirs();
		Files.write(new File(remote, "w.txt").toPath(), "window file".getBytes());
		final File local = Files.createTempDirectory("local").toFile();
		Files.write(new File(local, "up.txt").toPath(), "uploaded".getBytes());
		final Conf conf = Events.conf("mode", "ftp", "url", "ftp://127.0.0.1:2121/", "username", "user",
				"password", "pass", "startdir", local.getAbsolutePath(), "localeresources", "true",
				"param1", "relativefilename", "value1", "true");
		final ExplorerTransferUI ui = open(conf, "zalderex.transfer.client.ftp.FTPUploadTransfer");
		select(ui.remoteFilepane, "window");
		// Listing the remote folder must leave the LIST command in the info panel's output.
		assertTrue(ui.ip.getTaskOutput().getText().contains("> LIST"));

		ui.processDownload(false);
		// "Done" is the done label from the i18n bundle; the overall bar must also reach 100.
		waitFor(() -> "Done".equals(ui.pp.getOverallProgressBar().getString()));
		assertEquals(100, ui.pp.getOverallProgressBar().getValue());
		// Downloading the remote folder "window" recreates it under the local start folder.
		assertEquals("window file", new String(Files.readAllBytes(new File(local, "window/w.txt").toPath())));
		assertTrue(ui.ip.getTaskOutput().getText().contains("Completed w.txt"));

		select(ui.localFilepane, "up.txt");
		ui.processUpload(false);
		File uploaded = new File("/tmp/ftproot/up.txt");
		// 8 is the byte length of "uploaded".
		waitFor(() -> uploaded.length()==8);
		waitFor(() -> "Done".equals(ui.pp.getFileProgressBar().getString()));
		uploaded.delete();
	}

	/**
	 * No mode (http), against the HTTP stand-in, with the buttons on top in absolute placement and
	 * no button images; a reload from another thread changes the rows on the event thread only.
	 */
	@Test
	public void opensWithoutModeWithTopButtonsAndReloadsOnTheEventThread() throws Exception
	{
		Files.write(new File("/tmp/httproot/top.txt").toPath(), "top".getBytes());
		File base = Files.createTempDirectory("bundle").toFile();
		Properties resources = new Properties();
		resources.load(getClass().getResourceAsStream("resources.properties"));
		resources.setProperty("panel.layout", "top");
		// A copy of the test resources with panel.layout "top", saved as top.properties in base;
		// transferuiresources "top" names it, and base becomes the document base.
		resources.store(new java.io.FileOutputStream(new File(base, "top.properties")), null);
		Properties p = new Properties();
		p.setProperty("url", "http://127.0.0.1:8080/");
		p.setProperty("transferuiresources", "top");
		final Conf conf = new Conf(p, base.toURI().toURL());
		final ExplorerTransferUI ui = open(conf, "zalderex.transfer.client.http.HTTPTransfer");
		select(ui.remoteFilepane, "top.txt");
		// The served file is removed so that the reload should drop its row.
		new File("/tmp/httproot/top.txt").delete();

		final boolean[] offTheEventThread = {false};
		// Records whether any table model event fires off the event thread.
		table(ui.remoteFilepane).getModel().addTableModelListener(e -> offTheEventThread[0] |= !SwingUtilities.isEventDispatchThread());
		// Called from the test thread, not the event thread.
		ui.remoteFilepane.updateContent(ui.remoteFilepane.getCurrentDirectory());
		assertEquals(-1, row(table(ui.remoteFilepane), "top.txt"));
		assertFalse(offTheEventThread[0]);
	}
}
