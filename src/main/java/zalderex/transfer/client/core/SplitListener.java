package zalderex.transfer.client.core;

/**
 * Receives the events of a file sent in parts.
 */
public interface SplitListener
{
	void splitTriggered(Object source, long partSize, long position, long length, String cookie);
	void splitStarted(int partNumber, long totalSize);
	void dataSplit(long splitData);
	void splitCompleted(int partNumber);
	void splitFailed(int partNumber, ClientException error);
}
