package zalderex.transfer.client.core;

/**
 * Receives the commands sent to the server (reply false) and the server's reply lines (reply
 * true).
 */
public interface ProtocolListener
{
	void protocolMessage(String[] lines, boolean reply);
}
