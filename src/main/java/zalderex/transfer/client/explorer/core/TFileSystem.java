/*
 * Abstracts a browsable file store: listing roots and folder contents, display names and icons,
 * and file operations that report success as booleans. isSupported takes one of the operation
 * constants, so callers can check a capability before offering it. Listeners can be registered to
 * receive events.
 */
package zalderex.transfer.client.explorer.core;

import java.util.List;
import java.util.Map;

import javax.swing.Icon;

public interface TFileSystem {

    int MKDIR_OPERATION = 0;
    int RENAME_OPERATION = 1;
    int RENAMEDIR_OPERATION = 2;
    int COPY_OPERATION = 3;
    int COPYDIR_OPERATION = 4;
    int DELETE_OPERATION = 5;
    int RMDIR_OPERATION = 6;
    int CHMOD_OPERATION = 7;
    int CHMODDIR_OPERATION = 8;
    int OPEN_OPERATION = 9;
    int CUSTOM_OPERATION = 10;
    int EXT_OPERATION = 11;

    boolean isSupported(int operation);

    List listRoots();

    List listFiles(TFile parent);

    TFile getHomeDirectory();

    TFile getDefaultDirectory();

    String getSystemDisplayName(TFile f);

    String getSystemTypeDescription(TFile f);

    Icon getSystemIcon(TFile f);

    TFile getParent(TFile f);

    boolean mkDir(TFile parent);

    boolean rename(TFile oldFile, TFile newFile);

    boolean copy(TFile fromFile, TFile toFile);

    boolean delete(TFile startFile, boolean recursive);

    /**
     * The mask is untyped, so its format is set by each implementation rather than by this
     * interface.
     */
    boolean chmod(TFile file, Object mask);

    Object custom(TFile file);

    Object ext(TFile file);

    boolean disconnect();

    Map getParameters();

    void setCustom(String custom);

    void setExt(String ext);

    void addListener(TFileSystemListener listener);

    void removeListener(TFileSystemListener listener);
}
