/*
 * Callback pair told when a file-system command begins and when it finishes.
 */
package zalderex.transfer.client.explorer.core;

public interface TFileSystemListener {

    void commandStarted(TFileSystemEvent event);

    void commandPerformed(TFileSystemEvent event);
}
