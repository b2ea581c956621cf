/*
 * Checks controller settings on an FTP upload controller that Conf creates: which paramN/valueN
 * pairs reach the "dynamic" map, that getParameters(null) returns a separate resolved map, the
 * fallback for a bad number, and the rename template. It also checks Conf's comparison of old and
 * new Java version numbers.
 */
package zalderex.transfer.client.core;

import static org.junit.Assert.*;

import java.util.HashMap;

import org.junit.Test;

import zalderex.transfer.client.Events;
import zalderex.transfer.client.ftp.FTPUploadTransfer;
import zalderex.transfer.client.util.Conf;

/** The settings and the dynamic map that the FTP and HTTP controllers share. */
public class TransferControllerTest
{
	@Test
	public void configuredPairsFillTheDynamicMapAndResolvedParametersAreACopy()
	{
		// Pairs 1 and 2 are read; pair 4, after the gap at 3, is expected to be left out.
		Conf conf = Events.conf("param1", "account", "value1", "/pub", "param2", "transfertype", "value2", "ascii",
				"param4", "skipped", "value4", "x");
		TransferController c = conf.getTransferController(FTPUploadTransfer.class.getName());
		HashMap dynamic = c.getParameters("dynamic");
		assertEquals("/pub", dynamic.get("account"));
		assertEquals("ascii", dynamic.get("transfertype"));
		assertNull(dynamic.get("skipped"));
		dynamic.put("localfolder", "/tmp");
		HashMap resolved = c.getParameters(null);
		assertEquals("/tmp", resolved.get("localfolder"));
		// Writing into the resolved map must leave the dynamic map unchanged.
		resolved.put("account", "/other");
		assertEquals("/pub", dynamic.get("account"));
	}

	@Test
	public void settingsAndTemplate()
	{
		TransferController c = Events.conf("retry", "x", "template", "{0}_copy.{1}").getTransferController(FTPUploadTransfer.class.getName());
		// "x" is not a number, so retry is expected to fall back to 0.
		assertEquals(0, c.getRetry());
		assertEquals(-1, c.getMaxDepth());
		// The name is split at its last dot: "a.b.txt" fills {0} with "a.b" and {1} with "txt";
		// "noext" leaves {1} empty.
		assertEquals("a.b_copy.txt", c.rename("a.b.txt", c.getTemplate(), 0));
		assertEquals("noext_copy.", c.rename("noext", c.getTemplate(), 0));
	}

	@Test
	public void versionCheckComparesOldAndNewNumbering()
	{
		Conf conf = Events.conf();
		// "1.6" is read as 6 after the "1." prefix is stripped, so it compares against "11" as a
		// number.
		assertTrue(conf.checkJREVersion("1.6"));
		assertTrue(conf.checkJREVersion("11"));
		assertFalse(conf.checkJREVersion("99"));
	}
}
