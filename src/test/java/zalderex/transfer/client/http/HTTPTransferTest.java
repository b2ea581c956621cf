/*
 * Tests the HTTP transfer client against the local server rooted at /tmp/httproot, and against a
 * throwaway in-process server for replies that server cannot give. Each test takes its controllers
 * from a Conf built by conf. upload puts a one-file folder on the server and returns its remote
 * entry, and download runs a transfer into a local folder and returns the recorded Events. The
 * tests check those events together with the resulting local and remote files.
 */
package zalderex.transfer.client.http;

import static org.junit.Assert.*;

import java.io.File;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountDownLatch;

import org.junit.Test;

import com.sun.net.httpserver.HttpServer;

import zalderex.transfer.client.Events;
import static zalderex.transfer.client.Events.find;
import zalderex.transfer.client.explorer.core.TFile;
import zalderex.transfer.client.explorer.http.HTTPDownloadTransfer;
import zalderex.transfer.client.explorer.http.HTTPRemoteTFileSystem;
import zalderex.transfer.client.util.Conf;

/** Against stubs/http_server.py on 127.0.0.1:8080 (folder /tmp/httproot). */
public class HTTPTransferTest
{
	/**
	 * Keys and values alternate. The defaults select http mode and the server URL, and set
	 * param1/value1 to errorheader/X-Error, the header the error test expects failure details to
	 * come from. Extra pairs go after the defaults, which is how the resume test points url at its
	 * own server.
	 */
	private static Conf conf(String... more)
	{
		List<String> keys = new ArrayList<String>(Arrays.asList("mode", "http", "url", "http://127.0.0.1:8080/",
				"param1", "errorheader", "value1", "X-Error"));
		keys.addAll(Arrays.asList(more));
		return Events.conf(keys.toArray(new String[0]));
	}

	private static TFile upload(Conf conf, String folder, String content) throws Exception
	{
		File local = Files.createTempDirectory("up").toFile();
		File dir = new File(local, folder);
		dir.mkdirs();
		Files.write(new File(dir, "b.txt").toPath(), content.getBytes());
		Events events = Events.upload(conf.getTransferController(HTTPTransfer.class.getName()), dir);
		// Exactly one done event and a byte count equal to content.length() are expected; the two
		// agree because the tests use one-byte characters, e.g. "hello http" is 10 characters and
		// 10 bytes.
		assertEquals(1, events.done.size());
		assertEquals(content.length(), events.bytes);
		HTTPRemoteTFileSystem fs = (HTTPRemoteTFileSystem)conf.getTransferController(HTTPRemoteTFileSystem.class.getName());
		// The uploaded folder is looked up by name in the server's default directory and must have
		// type 1, the type the error test also gives the folder passed to mkDir.
		TFile remoteDir = find(fs.listFiles(fs.getDefaultDirectory()), folder);
		assertEquals(1, remoteDir.getType());
		return remoteDir;
	}

	private static HTTPDownloadTransfer downloader(Conf conf)
	{
		HTTPDownloadTransfer download = (HTTPDownloadTransfer)conf.getTransferController(HTTPDownloadTransfer.class.getName());
		download.setExt(conf.getTransferController(HTTPRemoteTFileSystem.class.getName()));
		return download;
	}

	private static Events download(Conf conf, TFile remote, File target)
	{
		HTTPDownloadTransfer download = downloader(conf);
		Events events = new Events();
		download.addTransferListener(events);
		// The dynamic account parameter names the local folder that receives the files. run is
		// called on this thread, so the transfer has finished and its events are recorded when
		// this returns.
		download.setSource(new ArrayList(Arrays.asList(remote)));
		download.getParameters("dynamic").put("account", target.getAbsolutePath());
		download.run();
		return events;
	}

	@Test
	public void uploadListDownloadAndDelete() throws Exception
	{
		Conf conf = conf();
		TFile remoteDir = upload(conf, "web", "hello http");
		HTTPRemoteTFileSystem fs = (HTTPRemoteTFileSystem)conf.getTransferController(HTTPRemoteTFileSystem.class.getName());
		assertEquals(10, find(fs.listFiles(remoteDir), "b.txt").getSize());

		File target = Files.createTempDirectory("down").toFile();
		Events events = download(conf, remoteDir, target);
		assertNull(events.failure);
		// Downloading the folder recreates it under the target, so the file lands at web/b.txt.
		assertEquals("hello http", new String(Files.readAllBytes(new File(target, "web/b.txt").toPath())));

		assertTrue(fs.delete(remoteDir, true));
		assertNull(find(fs.listFiles(fs.getDefaultDirectory()), "web"));
	}

	@Test
	public void resumeAppendsTheRestUnlessTheChecksumDiffers() throws Exception
	{
		Conf conf = conf("resume", "true");
		TFile remoteDir = upload(conf, "resume", "0123456789");
		TFile remote = find(((HTTPRemoteTFileSystem)conf.getTransferController(HTTPRemoteTFileSystem.class.getName())).listFiles(remoteDir), "b.txt");
		File target = Files.createTempDirectory("down").toFile();
		File part = new File(target, "b.txt");

		// With resume on, the 4-byte part is kept and only bytes 4 to 9, 456789, are fetched,
		// giving ABCD456789 even though the part does not match the server's start.
		Files.write(part.toPath(), "ABCD".getBytes());
		download(conf, remote, target);
		assertEquals("ABCD456789", new String(Files.readAllBytes(part.toPath())));

		Files.write(part.toPath(), "ABCD".getBytes());
		// With resume set to md5 the part is checked first; ABCD differs from the server's 0123,
		// so the whole file replaces it.
		download(conf("resume", "md5"), remote, target);
		assertEquals("0123456789", new String(Files.readAllBytes(part.toPath())));

		// A server that ignores Range sends the whole file, which replaces the part.
		HttpServer server = wholeFileServer(new CountDownLatch(1), new CountDownLatch(0));
		Files.write(part.toPath(), "ABCD".getBytes());
		// Only the url changes, to the in-process server's port; its gate is already at zero, so
		// it answers at once.
		download(conf("resume", "true", "url", "http://127.0.0.1:"+server.getAddress().getPort()+"/"), remote, target);
		server.stop(0);
		assertEquals("0123456789", new String(Files.readAllBytes(part.toPath())));
	}

	/** Answers HEAD with size 10, and a download, once the gate opens, with the whole file and 200. */
	private static HttpServer wholeFileServer(final CountDownLatch asked, final CountDownLatch gate) throws Exception
	{
		// Port 0 lets the system pick a free port, which callers read back with
		// getAddress().getPort().
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", exchange -> {
			exchange.getResponseHeaders().add("size", "10");
			if(exchange.getRequestMethod().equals("POST"))
			{
				// asked is counted down before blocking, so a test waiting on it knows the
				// download request arrived and the client is waiting for the reply; an interrupt
				// only ends the wait.
				asked.countDown();
				try
				{
					gate.await();
				}
				catch(InterruptedException e)
				{
				}
				// The reply is 200 with all 10 bytes, never partial, whatever Range the client
				// sent.
				exchange.sendResponseHeaders(200, 10);
				exchange.getResponseBody().write("0123456789".getBytes());
			}
			else
				exchange.sendResponseHeaders(200, -1);
			exchange.close();
		});
		server.start();
		return server;
	}

	@Test
	public void cancelWhileTheServerIsSilentEndsWithCancelled() throws Exception
	{
		CountDownLatch asked = new CountDownLatch(1);
		CountDownLatch gate = new CountDownLatch(1);
		HttpServer server = wholeFileServer(asked, gate);
		HTTPDownloadTransfer download = downloader(conf("url", "http://127.0.0.1:"+server.getAddress().getPort()+"/"));
		Events events = new Events();
		download.addTransferListener(events);
		download.setSource(new ArrayList(Arrays.asList(new zalderex.transfer.client.explorer.http.HTTPRemoteTFile("/b.txt", "b.txt", -1, 10, 0))));
		download.getParameters("dynamic").put("account", Files.createTempDirectory("down").toString());
		// The download runs on its own thread; waiting on asked ensures cancel arrives while the
		// client is blocked on the silent server.
		Thread run = new Thread(download);
		run.start();
		asked.await();
		download.cancel();
		// The join is bounded at 10 seconds, and the gate opens only afterwards so the handler can
		// finish and the server can stop.
		run.join(10000);
		gate.countDown();
		server.stop(0);
		assertEquals(Arrays.asList("cancelled"), events.names);
	}

	@Test
	public void serverErrorIsReadFromTheErrorHeader() throws Exception
	{
		Conf conf = conf();
		HTTPRemoteTFileSystem fs = (HTTPRemoteTFileSystem)conf.getTransferController(HTTPRemoteTFileSystem.class.getName());
		TFile missing = new zalderex.transfer.client.explorer.http.HTTPRemoteTFile("/missing.txt", "missing.txt", -1, 5, 0);
		Events events = download(conf, missing, Files.createTempDirectory("down").toFile());
		assertEquals("No such file", events.failure.getDetail());

		// A local file that cannot be written fails the download.
		Files.write(new File("/tmp/httproot/there.txt").toPath(), "there".getBytes());
		File target = Files.createTempDirectory("down").toFile();
		// A directory already sits where there.txt must be written, so the local write fails.
		new File(target, "there.txt").mkdir();
		events = download(conf, new zalderex.transfer.client.explorer.http.HTTPRemoteTFile("/there.txt", "there.txt", -1, 5, 0), target);
		new File("/tmp/httproot/there.txt").delete();
		assertNotNull(events.failure);
		assertNull(events.done);
		// mkDir must refuse a path that climbs above the root with .. and return false.
		assertFalse(fs.mkDir(new zalderex.transfer.client.explorer.http.HTTPRemoteTFile("/../outside", "outside", -1, -1, 1)));
	}
}
