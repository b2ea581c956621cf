package zalderex.transfer.client.core;

import java.awt.Container;

import zalderex.transfer.client.util.Conf;

/**
 * User interface that a start (MApplet or MApplication) shows in its container.
 */
public interface TransferUI
{
	boolean init(Container parent, Conf cnf, TransferController controller);
	void start();
	void stop();
}
