/*
 * Turns transfer, split, compress and protocol events into lines of a read-only text area. Each
 * line goes through append, which queues it on the Swing event thread, so listeners may be called
 * from a transfer's own thread. Event text comes from cnf resource patterns filled by
 * MessageFormat. Split and compress events reuse the transfer keys, and byte-count events add
 * nothing.
 */
package zalderex.transfer.client.mdesign;

import java.awt.BorderLayout;
import java.io.File;
import java.text.MessageFormat;
import java.util.List;

import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.SwingUtilities;
import javax.swing.text.JTextComponent;

import zalderex.transfer.client.core.ClientException;
import zalderex.transfer.client.core.CompressListener;
import zalderex.transfer.client.core.ProtocolListener;
import zalderex.transfer.client.core.SplitListener;
import zalderex.transfer.client.core.TransferController;
import zalderex.transfer.client.core.TransferListener;
import zalderex.transfer.client.explorer.core.TFile;
import zalderex.transfer.client.util.Conf;

/**
 * Shows the transfer events and the protocol's commands and replies as lines of text.
 */
@SuppressWarnings("serial")
public class InfoPanel extends JPanel implements TransferListener, SplitListener, CompressListener, ProtocolListener
{
	protected Conf cnf = null;
	protected TransferController controller = null;
	private JTextArea taskOutput = new JTextArea();

	public InfoPanel(Conf cnf)
	{
		super(new BorderLayout());
		this.cnf = cnf;
		taskOutput.setEditable(false);
		add(new JScrollPane(taskOutput), BorderLayout.CENTER);
	}

	public JTextComponent getTaskOutput()
	{
		return taskOutput;
	}

	public void setController(TransferController controller)
	{
		this.controller = controller;
	}

	/**
	 * append calls this on the event thread, so the scroll pane follows the newest line.
	 */
	public void updateCaretPosition()
	{
		taskOutput.setCaretPosition(taskOutput.getDocument().getLength());
	}

	/** Appends a line on the event thread. */
	protected void append(final String line)
	{
		SwingUtilities.invokeLater(new Runnable()
		{
			public void run()
			{
				taskOutput.append(line+"\n");
				updateCaretPosition();
			}
		});
	}

	/**
	 * Fills the resource pattern's {0}, {1}... with args; "info.started" gets a name and a size.
	 */
	private void appendResource(String key, Object... args)
	{
		append(MessageFormat.format(cnf.getResource(key), args));
	}

	private static String name(Object source)
	{
		// Files and TFiles show their bare name; anything else shows its text, and null shows as
		// "null".
		return source instanceof File ? ((File)source).getName()
			: source instanceof TFile ? ((TFile)source).getName() : String.valueOf(source);
	}

	public void protocolMessage(String[] lines, boolean reply)
	{
		// Commands are prefixed "> " and replies "< "; TransferController's
		// notifyProtocolListeners skips null lines.
		for(int i=0; i<lines.length; i++)
			append((reply ? "< " : "> ")+lines[i]);
	}

	public void transferTriggered(List files, int mode)
	{
		// A null list counts as zero files.
		appendResource("info.triggered", String.valueOf(files==null ? 0 : files.size()));
	}

	public void transferStarted(Object source, long totalBytes)
	{
		appendResource("info.started", name(source), String.valueOf(totalBytes));
	}

	/**
	 * Per-read byte counts add no line.
	 */
	public void dataRead(long bytes)
	{
	}

	public void transferCompleted(Object source, byte[] response)
	{
		appendResource("info.completed", name(source));
	}

	public void transferCancelled()
	{
		// Plain resource text with no MessageFormat pass, unlike appendResource.
		append(cnf.getResource("progress.cancelled"));
	}

	public void transferFailed(ClientException e)
	{
		appendResource("info.failed", cnf.getLongErrorMessage(e));
	}

	public void transferDone(List files)
	{
		append(cnf.getResource("progress.done"));
	}

	public void splitTriggered(Object source, long partSize, long position, long length, String cookie)
	{
	}

	public void splitStarted(int partNumber, long totalSize)
	{
		// The part number stands in for the name: part 3 shows as "#3".
		appendResource("info.started", "#"+partNumber, String.valueOf(totalSize));
	}

	public void dataSplit(long splitData)
	{
	}

	public void splitCompleted(int partNumber)
	{
		appendResource("info.completed", "#"+partNumber);
	}

	public void splitFailed(int partNumber, ClientException error)
	{
		// Reported as a transfer failure; the part number is not shown.
		transferFailed(error);
	}

	public void compressStarted(Object source, long totalSize)
	{
		appendResource("info.started", name(source), String.valueOf(totalSize));
	}

	public void dataCompressed(long compressedData)
	{
	}

	public void compressCompleted(Object source, long zipSize)
	{
		appendResource("info.completed", name(source));
	}

	public void compressCancelled()
	{
		// Compress events share the transfer's cancel and failure lines.
		transferCancelled();
	}

	public void compressFailed(ClientException error)
	{
		transferFailed(error);
	}
}
