package zalderex.transfer.client.core;

import java.util.List;

/**
 * Receives the events of an upload or a download.
 */
public interface TransferListener
{
	/** The files of a transfer are known; mode is 0 for an upload and 1 for a download. */
	void transferTriggered(List files, int mode);
	void transferStarted(Object source, long totalBytes);
	void dataRead(long bytes);
	void transferCompleted(Object source, byte[] response);
	void transferCancelled();
	void transferFailed(ClientException e);
	void transferDone(List files);
}
