package zalderex.transfer.client.http;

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
import zalderex.transfer.client.explorer.http.HTTPDownloadTransfer;
import zalderex.transfer.client.explorer.http.HTTPRemoteTFileSystem;
import zalderex.transfer.client.util.Conf;

/** Against stubs/http_server.py on 127.0.0.1:8080 (folder /tmp/httproot). */
public class HTTPTransferTest
{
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
		assertEquals(1, events.done.size());
		assertEquals(content.length(), events.bytes);
		HTTPRemoteTFileSystem fs = (HTTPRemoteTFileSystem)conf.getTransferController(HTTPRemoteTFileSystem.class.getName());
		TFile remoteDir = find(fs.listFiles(fs.getDefaultDirectory()), folder);
		assertEquals(1, remoteDir.getType());
		return remoteDir;
	}

	private static Events download(Conf conf, TFile remote, File target)
	{
		HTTPDownloadTransfer download = (HTTPDownloadTransfer)conf.getTransferController(HTTPDownloadTransfer.class.getName());
		Events events = new Events();
		download.addTransferListener(events);
		download.setExt(conf.getTransferController(HTTPRemoteTFileSystem.class.getName()));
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

		Files.write(part.toPath(), "ABCD".getBytes());
		download(conf, remote, target);
		assertEquals("ABCD456789", new String(Files.readAllBytes(part.toPath())));

		Files.write(part.toPath(), "ABCD".getBytes());
		download(conf("resume", "md5"), remote, target);
		assertEquals("0123456789", new String(Files.readAllBytes(part.toPath())));
	}

	@Test
	public void serverErrorIsReadFromTheErrorHeader() throws Exception
	{
		Conf conf = conf();
		HTTPRemoteTFileSystem fs = (HTTPRemoteTFileSystem)conf.getTransferController(HTTPRemoteTFileSystem.class.getName());
		TFile missing = new zalderex.transfer.client.explorer.http.HTTPRemoteTFile("/missing.txt", "missing.txt", -1, 5, 0);
		Events events = download(conf, missing, Files.createTempDirectory("down").toFile());
		assertEquals("No such file", events.failure.getDetail());
		assertFalse(fs.mkDir(new zalderex.transfer.client.explorer.http.HTTPRemoteTFile("/../outside", "outside", -1, -1, 1)));
	}
}
