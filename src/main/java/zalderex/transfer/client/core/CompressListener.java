package zalderex.transfer.client.core;

/**
 * Receives the events of files compressed before a transfer.
 */
public interface CompressListener
{
	void compressStarted(Object source, long totalSize);
	void dataCompressed(long compressedData);
	void compressCompleted(Object source, long zipSize);
	void compressCancelled();
	void compressFailed(ClientException error);
}
