/*
 * Describes one browsable entry: its name, path, modification time, size, a type code from the
 * type constants, and permission checks by access role and permission kind.
 */
package zalderex.transfer.client.explorer.core;

/**
 * Abstraction implemented by the local and remote file entries.
 */
public interface TFile {

    int UNKNOWN = 0;
    int FILE = 0;
    int FOLDER = 1;
    int ROOTFOLDER = 2;
    int UPFOLDER = 3;
    int OWNER_ACCESS = 0;
    int GROUP_ACCESS = 1;
    int OTHER_ACCESS = 2;
    int READ_PERMISSION = 0;
    int WRITE_PERMISSION = 1;
    int EXECUTE_PERMISSION = 2;

    String getName();

    String getAbsolutePath();

    long getLastModified();

    long getSize();

    int getType();

    boolean hasPermission(int access, int permission);
}
