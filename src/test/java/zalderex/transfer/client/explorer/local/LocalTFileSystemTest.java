/*
 * Checks that a recursive delete of a local folder removes a symbolic link inside it without
 * following the link into the linked folder.
 */
package zalderex.transfer.client.explorer.local;

import static org.junit.Assert.*;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;

/** The local pane's file system. */
public class LocalTFileSystemTest
{
	@Test
	public void recursiveDeleteRemovesALinkNotTheFilesItPointsTo() throws Exception
	{
		File base = Files.createTempDirectory("local").toFile();
		File kept = new File(base, "kept/k.txt");
		kept.getParentFile().mkdirs();
		Files.write(kept.toPath(), "kept".getBytes());
		File gone = new File(base, "gone/inner");
		gone.mkdirs();
		Files.write(new File(gone, "g.txt").toPath(), "gone".getBytes());
		// The link inside gone/inner points at the kept folder, which lies outside the deleted
		// tree.
		Files.createSymbolicLink(new File(gone, "link").toPath(), kept.getParentFile().toPath());

		// Recursive delete of "gone", the parent of inner.
		assertTrue(new LocalTFileSystem().delete(new LocalTFile(gone.getParentFile()), true));
		assertFalse(gone.getParentFile().exists());
		assertTrue(kept.exists());
	}
}
