/*
 * Pane that is given the explorer UI and file system, loads one TFile, and returns a permission
 * object.
 */
package zalderex.transfer.client.explorer;

import zalderex.transfer.client.explorer.core.TFile;
import zalderex.transfer.client.explorer.core.TFileSystem;

public interface PermissionPane {
	public void init(ExplorerTransferUI ui, TFileSystem fs);
	public void loadUI(TFile tfile);
	public Object getPermission();
}
