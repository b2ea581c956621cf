/*
 * Drives two bars from the transfer, split and compress events: the first shows the current file's
 * percent, the second the whole batch. transferTriggered resets the batch state and divides 100
 * points of the overall bar among the listed files. Each transferStarted moves oindex to the next
 * share, each dataRead places the overall bar at osum plus that share scaled by the file's
 * percent, and each transferCompleted adds the finished share to osum. Every bar change goes
 * through show, which queues it on the Swing event thread; the split and compress events only
 * relabel the file bar or reuse the cancel and failure handlers.
 */
package zalderex.transfer.client.mdesign;

import java.awt.GridLayout;
import java.io.File;
import java.text.MessageFormat;
import java.util.List;

import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.SwingUtilities;

import zalderex.transfer.client.core.ClientException;
import zalderex.transfer.client.core.CompressListener;
import zalderex.transfer.client.core.SplitListener;
import zalderex.transfer.client.core.TransferController;
import zalderex.transfer.client.core.TransferListener;
import zalderex.transfer.client.util.Conf;

/**
 * A file progress bar and an overall progress bar moved by the transfer events. The overall bar
 * gives each file the share in indexes (percent of the whole); transferTriggered fills them by
 * size, or equally with the "overallprogress" option "fileratio".
 */
@SuppressWarnings("serial")
public class ProgressPanel extends JPanel implements TransferListener, SplitListener, CompressListener
{
	protected Conf cnf = null;
	protected TransferController controller = null;
	protected String uploadDoneLabel = null;
	protected String overallOption = null;
	protected int amount = 0;
	protected int remaining = 0;
	protected int fchunkid = 0;
	protected String fcurrentname = null;
	/**
	 * Position in indexes of the file in transfer: -1 after a trigger, and each transferStarted
	 * moves it on by one.
	 */
	protected int oindex = -1;
	/**
	 * Overall percent earned by the completed files, kept as a float so that fractional shares are
	 * not lost before the final cast.
	 */
	protected float osum = 0;
	/**
	 * Each file's share of the overall bar in list order; the shares add up to about 100.
	 */
	protected float[] indexes = null;
	protected long[] fsizes = null;
	protected int fsizeindex = 0;

	/**
	 * Byte counts of the current file only, reset by each transferStarted; dataRead turns them
	 * into the file percent.
	 */
	private long fileTotal = 0;
	private long fileRead = 0;
	private JProgressBar fileProgressBar = new JProgressBar(0, 100);
	private JProgressBar overallProgressBar = new JProgressBar(0, 100);

	public ProgressPanel(Conf cnf)
	{
		super(new GridLayout(2, 1));
		this.cnf = cnf;
		uploadDoneLabel = cnf.getResource("progress.done");
		overallOption = cnf.getProperty("overallprogress");
		fileProgressBar.setStringPainted(true);
		overallProgressBar.setStringPainted(true);
		add(fileProgressBar);
		add(overallProgressBar);
	}

	public JProgressBar getFileProgressBar()
	{
		return fileProgressBar;
	}

	public JProgressBar getOverallProgressBar()
	{
		return overallProgressBar;
	}

	public void setController(TransferController controller)
	{
		this.controller = controller;
	}

	/** Bars are changed on the event thread, whatever thread sends the event. */
	protected void show(final JProgressBar bar, final int value, final String text)
	{
		SwingUtilities.invokeLater(new Runnable()
		{
			public void run()
			{
				// A negative value keeps the bar's position and changes only its text, as the
				// cancel, failure and split events need.
				if(value>=0)
					bar.setValue(value);
				if(text!=null)
					bar.setString(text);
			}
		});
	}

	public void transferTriggered(List list, int mode)
	{
		int size = list==null ? 0 : list.size();
		amount = size;
		remaining = size;
		fchunkid = 1;
		fcurrentname = null;
		oindex = -1;
		osum = 0;
		indexes = new float[size];
		fsizes = new long[size];
		fsizeindex = 0;
		long total = 0;
		for(int i=0; i<size; i++)
		{
			Object o = list.get(i);
			// Items that are not File objects count as zero bytes.
			fsizes[i] = o instanceof File ? ((File)o).length() : 0;
			total += fsizes[i];
		}
		for(int i=0; i<size; i++)
		{
			// Shares are equal when the option is "fileratio" or when no size is known, which also
			// keeps total from being a zero divisor.
			boolean equal = total<=0 || (overallOption!=null && overallOption.equalsIgnoreCase("fileratio"));
			// Example: files of 300 and 100 bytes get 75 and 25; with "fileratio" each gets 50. An
			// empty list allocates empty arrays and the loop is skipped.
			indexes[i] = equal ? 100f/size : fsizes[i]*100f/total;
		}
		show(fileProgressBar, 0, "");
		show(overallProgressBar, 0, "");
	}

	public void transferStarted(Object source, long totalBytes)
	{
		++oindex;
		fileTotal = totalBytes;
		fileRead = 0;
		fcurrentname = source instanceof File ? ((File)source).getName() : String.valueOf(source);
		show(fileProgressBar, 0, fcurrentname);
		show(overallProgressBar, -1, MessageFormat.format(cnf.getResource("progress.overall"),
				String.valueOf(fchunkid), String.valueOf(amount)));
	}

	public void dataRead(long bytes)
	{
		fileRead += bytes;
		// Example: 50 of 200 bytes gives 25; the value is capped at 100, and it stays 0 when the
		// size is unknown.
		int percent = fileTotal>0 ? (int)Math.min(100, fileRead*100/fileTotal) : 0;
		show(fileProgressBar, percent, null);
		// Example: with osum 75 and a second share of 25 at 25%, the bar shows 75+6.25, cast to
		// 81. The guard skips the overall bar for events outside a triggered batch or for more
		// starts than listed files.
		if(indexes!=null && oindex>=0 && oindex<indexes.length)
			show(overallProgressBar, (int)(osum+indexes[oindex]*percent/100), null);
	}

	public void transferCompleted(Object source, byte[] response)
	{
		if(indexes!=null && oindex>=0 && oindex<indexes.length)
			osum += indexes[oindex];
		// fchunkid starts at 1 and is the file number that transferStarted shows in the overall
		// text.
		remaining--;
		fchunkid++;
		show(fileProgressBar, 100, null);
		show(overallProgressBar, (int)osum, null);
	}

	public void transferCancelled()
	{
		show(fileProgressBar, -1, cnf.getResource("progress.cancelled"));
	}

	public void transferFailed(ClientException e)
	{
		show(fileProgressBar, -1, e.getMessage());
	}

	public void transferDone(List files)
	{
		// Both bars go to 100 with the done label, whatever osum reached through rounding.
		show(overallProgressBar, 100, uploadDoneLabel);
		show(fileProgressBar, 100, uploadDoneLabel);
	}

	public void splitTriggered(Object source, long partSize, long position, long length, String cookie)
	{
	}

	public void splitStarted(int partNumber, long totalSize)
	{
		show(fileProgressBar, -1, fcurrentname+" #"+partNumber);
	}

	public void dataSplit(long splitData)
	{
	}

	public void splitCompleted(int partNumber)
	{
	}

	public void splitFailed(int partNumber, ClientException error)
	{
		transferFailed(error);
	}

	public void compressStarted(Object source, long totalSize)
	{
		show(fileProgressBar, 0, source instanceof File ? ((File)source).getName() : null);
	}

	public void dataCompressed(long compressedData)
	{
	}

	public void compressCompleted(Object source, long zipSize)
	{
	}

	public void compressCancelled()
	{
		transferCancelled();
	}

	public void compressFailed(ClientException error)
	{
		transferFailed(error);
	}
}
