/*
 * Runs the FTP controllers against local FTP and FTPS servers. It uploads through Events.upload,
 * then lists, downloads and deletes through the remote file system, and it checks failure on a
 * wrong password and cancellation. The remote file system and the download controllers are created
 * by Conf in the same way as the upload controllers. Each download gets the file system through
 * setExt, and gets its local target, base folder and relative flag through the dynamic map.
 */
package zalderex.transfer.client.ftp;

import static org.junit.Assert.*;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;

import zalderex.transfer.client.Events;
import static zalderex.transfer.client.Events.find;
import zalderex.transfer.client.explorer.core.TFile;
import zalderex.transfer.client.explorer.ftp.FTPDownloadTransfer;
import zalderex.transfer.client.explorer.ftp.FTPRemoteTFileSystem;
import zalderex.transfer.client.util.Conf;

/** Against the test FTP server of stubs/start_servers.sh (127.0.0.1:2121, folder /tmp/ftproot). */
public class FTPTransferTest
{
	/**
	 * Every connection uses the same test credentials; only the mode and the URL change.
	 */
	private static Conf conf(String mode, String url)
	{
		return Events.conf("mode", mode, "url", url, "username", "user", "password", "pass");
	}

	private void uploadListDownloadDelete(Conf conf, String folder) throws Exception
	{
		File local = Files.createTempDirectory("up").toFile();
		File dir = new File(local, folder);
		new File(dir, "inner").mkdirs();
		Files.write(new File(dir, "inner/a.txt").toPath(), "hello ftp".getBytes());

		Events events = Events.upload(conf.getTransferController(FTPUploadTransfer.class.getName()), dir);
		assertEquals(1, events.done.size());
		// 9 is the byte length of "hello ftp", the only file uploaded; done lists the single
		// source folder.
		assertEquals(9, events.bytes);

		FTPRemoteTFileSystem fs = (FTPRemoteTFileSystem)conf.getTransferController(FTPRemoteTFileSystem.class.getName());
		TFile remoteDir = find(fs.listFiles(fs.getDefaultDirectory()), folder);
		assertEquals(1, remoteDir.getType());
		TFile inner = find(fs.listFiles(remoteDir), "inner");
		assertEquals(9, find(fs.listFiles(inner), "a.txt").getSize());

		// Both relative settings are expected to place the file at folder/inner/a.txt under the
		// target.
		assertEquals("hello ftp", download(conf, fs, remoteDir, folder+"/inner/a.txt", true));
		assertEquals("hello ftp", download(conf, fs, remoteDir, folder+"/inner/a.txt", false));

		// Recursive delete of the uploaded folder, then the root listing must no longer show it.
		assertTrue(fs.delete(remoteDir, true));
		assertNull(find(fs.listFiles(fs.getDefaultDirectory()), folder));
		fs.disconnect();
	}

	/** Downloads the remote item as the explorer does, from the remote pane's folder, and reads the file. */
	private String download(Conf conf, FTPRemoteTFileSystem fs, TFile remote, String file, boolean relative) throws Exception
	{
		FTPDownloadTransfer download = (FTPDownloadTransfer)conf.getTransferController(FTPDownloadTransfer.class.getName());
		Events down = new Events();
		download.addTransferListener(down);
		download.setExt(fs);
		download.setSource(new ArrayList(Arrays.asList(remote)));
		File target = Files.createTempDirectory("down").toFile();
		download.getParameters("dynamic").put("localfolder", target.getAbsolutePath());
		// The remote base folder is the default directory of the file system.
		download.getParameters("dynamic").put("account", fs.getDefaultDirectory().getAbsolutePath());
		download.getParameters("dynamic").put("relativefilename", String.valueOf(relative));
		// run is called on this thread, so the file exists before it is read; failures surface
		// through the listener.
		download.run();
		assertNull(down.failure);
		return new String(Files.readAllBytes(new File(target, file).toPath()));
	}

	@Test
	public void downloadWithAFolderInTheUrl() throws Exception
	{
		File dir = new File(Files.createTempDirectory("up").toFile(), "urlfolder");
		new File(dir, "sub").mkdirs();
		Files.write(new File(dir, "sub/b.bin").toPath(), "in the url's folder".getBytes());
		// Set-up: the folder is uploaded over plain FTP on port 2121 first.
		Events.upload(conf("ftp", "ftp://127.0.0.1:2121/").getTransferController(FTPUploadTransfer.class.getName()), dir);

		// The FTPS URL carries the folder, so the default directory is urlfolder and "sub" appears
		// directly in its listing.
		Conf conf = conf("ftps", "ftp://127.0.0.1:2990/urlfolder");
		FTPRemoteTFileSystem fs = (FTPRemoteTFileSystem)conf.getTransferController(FTPRemoteTFileSystem.class.getName());
		TFile sub = find(fs.listFiles(fs.getDefaultDirectory()), "sub");
		assertEquals("in the url's folder", download(conf, fs, sub, "sub/b.bin", true));
		assertTrue(fs.delete(sub, true));
		fs.disconnect();
	}

	@Test
	public void uploadListDownloadDeleteOverFtp() throws Exception
	{
		uploadListDownloadDelete(conf("ftp", "ftp://127.0.0.1:2121/"), "plain");
	}

	@Test
	public void uploadListDownloadDeleteOverFtps() throws Exception
	{
		uploadListDownloadDelete(conf("ftps", "ftp://127.0.0.1:2990/"), "secure");
	}

	@Test
	public void wrongPasswordFailsTheUpload() throws Exception
	{
		Conf conf = Events.conf("mode", "ftp", "url", "ftp://127.0.0.1:2121/", "username", "user", "password", "wrong");
		FTPUploadTransfer upload = (FTPUploadTransfer)conf.getTransferController(FTPUploadTransfer.class.getName());
		Events events = new Events();
		upload.addTransferListener(events);
		File f = File.createTempFile("upload", ".txt");
		upload.setSource(new ArrayList(Arrays.asList(f.getAbsolutePath())));
		try
		{
			upload.execute();
			// Reached only if execute returns normally, which fails the test.
			fail();
		}
		catch(zalderex.transfer.client.core.ClientException e)
		{
			// The exception that was thrown must be the same object that transferFailed received,
			// with no done event.
			assertSame(e, events.failure);
			assertNull(events.done);
		}
	}

	@Test
	public void cancelStopsTheUploadWithoutDone() throws Exception
	{
		Conf conf = conf("ftp", "ftp://127.0.0.1:2121/");
		final FTPUploadTransfer upload = (FTPUploadTransfer)conf.getTransferController(FTPUploadTransfer.class.getName());
		Events events = new Events()
		{
			public synchronized void dataRead(long n)
			{
				super.dataRead(n);
				// Cancelling on the first read must give started then cancelled, never completed,
				// and fewer bytes than the file holds.
				upload.cancel();
			}
		};
		upload.addTransferListener(events);
		File f = File.createTempFile("cancel", ".bin");
		// 4 MiB of zeros, so that the upload needs many reads.
		Files.write(f.toPath(), new byte[4*1024*1024]);
		upload.setSource(new ArrayList(Arrays.asList(f.getAbsolutePath())));
		upload.execute();
		assertEquals(Arrays.asList("started", "cancelled"), events.names);
		assertNull(events.done);
		assertTrue(events.bytes<f.length());

		// A download cancelled as it starts reads the whole file, then ends with cancelled.
		final FTPDownloadTransfer download = (FTPDownloadTransfer)conf.getTransferController(FTPDownloadTransfer.class.getName());
		Events down = new Events()
		{
			public void transferStarted(Object source, long totalBytes)
			{
				super.transferStarted(source, totalBytes);
				download.cancel();
			}
		};
		download.addTransferListener(down);
		FTPRemoteTFileSystem fs = (FTPRemoteTFileSystem)conf.getTransferController(FTPRemoteTFileSystem.class.getName());
		download.setExt(fs);
		// The source is the file the cancelled upload left in the remote root, found by name.
		download.setSource(new ArrayList(Arrays.asList(find(fs.listFiles(fs.getDefaultDirectory()), f.getName()))));
		download.getParameters("dynamic").put("localfolder", Files.createTempDirectory("down").toString());
		Thread run = new Thread(download);
		run.start();
		// A separate thread with a ten-second join detects a download that never ends.
		run.join(10000);
		assertFalse(run.isAlive());
		assertEquals(Arrays.asList("started", "cancelled"), down.names);
	}

	@Test
	public void folderCommandsOfTheRemotePane() throws Exception
	{
		FTPRemoteTFileSystem fs = (FTPRemoteTFileSystem)conf("ftp", "ftp://127.0.0.1:2121/").getTransferController(FTPRemoteTFileSystem.class.getName());
		TFile root = fs.getDefaultDirectory();
		TFile made = new zalderex.transfer.client.explorer.ftp.FTPRemoteTFile("/made", "made", -1, -1, 1, null);
		// One folder goes through mkDir, rename, chmod and a non-recursive delete in turn; neither
		// name may remain afterwards.
		assertTrue(fs.mkDir(made));
		TFile moved = new zalderex.transfer.client.explorer.ftp.FTPRemoteTFile("/moved", "moved", -1, -1, 1, null);
		assertTrue(fs.rename(made, moved));
		assertTrue(fs.chmod(moved, Integer.valueOf(700)));
		assertTrue(fs.delete(find(fs.listFiles(root), "moved"), false));
		assertNull(find(fs.listFiles(root), "moved"));
		assertNull(find(fs.listFiles(root), "made"));

		// A recursive delete removes a link inside the folder, not the files it points to.
		File kept = new File("/tmp/ftproot/kept/k.txt");
		kept.getParentFile().mkdirs();
		Files.write(kept.toPath(), "kept".getBytes());
		new File("/tmp/ftproot/gone").mkdirs();
		// The relative target "../kept" resolves from the gone folder to the kept folder beside
		// it.
		Files.createSymbolicLink(new File("/tmp/ftproot/gone/link").toPath(), new File("../kept").toPath());
		assertTrue(fs.delete(find(fs.listFiles(root), "gone"), true));
		assertFalse(new File("/tmp/ftproot/gone").exists());
		assertTrue(kept.exists());
		// The kept tree is removed by the test itself, since the delete left it in place.
		kept.delete();
		kept.getParentFile().delete();
	}
}
