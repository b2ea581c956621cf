/*
 * Feeds a ProgressPanel the listener calls for two files of 100 and 300 bytes and checks both
 * bars.
 */
package zalderex.transfer.client.mdesign;

import static org.junit.Assert.*;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

import javax.swing.SwingUtilities;

import org.junit.Test;

import zalderex.transfer.client.Events;

/** The overall bar gives each file its share of the whole. */
public class ProgressPanelTest
{
	@Test
	public void overallBarMovesBySizeShares() throws Exception
	{
		File small = File.createTempFile("small", ".bin");
		File big = File.createTempFile("big", ".bin");
		Files.write(small.toPath(), new byte[100]);
		Files.write(big.toPath(), new byte[300]);
		ProgressPanel pp = new ProgressPanel(Events.conf());
		pp.transferTriggered(Arrays.asList(small, big), 0);
		pp.transferStarted(small, 100);
		pp.dataRead(100);
		pp.transferCompleted(small, null);
		pp.transferStarted(big, 300);
		pp.dataRead(150);
		// Waiting on an empty task lets the panel's queued Swing updates run before the bars are
		// read.
		SwingUtilities.invokeAndWait(() -> {});
		assertEquals(50, pp.getFileProgressBar().getValue());
		// Overall is the 100 bytes of small plus 150 of big out of 400, 62.5 percent, shown as 62;
		// the file bar is 150 of 300.
		assertEquals(62, pp.getOverallProgressBar().getValue());
		pp.transferDone(null);
		SwingUtilities.invokeAndWait(() -> {});
		assertEquals("Done", pp.getOverallProgressBar().getString());
	}
}
