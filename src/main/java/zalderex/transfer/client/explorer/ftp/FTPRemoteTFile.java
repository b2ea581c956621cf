/*
 * Adapts a remote FTP entry to TFile, either by wrapping an FTPFile or by holding explicit values.
 * Each getter reads the wrapped FTPFile when there is one and falls back to the stored fields
 * otherwise. The absolute path comes only from the stored fields, so it stays null for wrapped
 * entries.
 */
package zalderex.transfer.client.explorer.ftp;

import zalderex.transfer.client.explorer.core.TFile;

import org.apache.commons.net.ftp.FTPFile;

public class FTPRemoteTFile implements TFile {
    private FTPFile _file = null;
    private String _absolutePath = null;
    private String _name = null;
    private long _lastModified = -1;
    private long _size = -1;
    // 0: file, 1: directory
    private int _type = TFile.FILE;
    /**
     * Indexed as [access][permission]; it is read only when no FTPFile is wrapped, so it must then
     * be non-null and large enough for the indexes asked for.
     */
    private boolean[][] _permissions = null;
    /**
     * Set for a symbolic link, which is listed as a folder but deleted as the link itself.
     */
    private boolean _link = false;

    public FTPRemoteTFile(FTPFile f) {
        _file = f;
    }

    public FTPRemoteTFile(String absolutePath, String name, 
            long lastModified, long size, int type, boolean[][] permissions) {
        _absolutePath = absolutePath;
        _name = name;
        _size = size;
        _type = type;
        _lastModified = lastModified;
        _permissions = permissions;
    }
    
    public String getName() {
        String str = null;
        if (_file != null)
            str = _file.getName();
        else
            str = _name;
        
        return str;
    }

    public String getAbsolutePath() {
        return _absolutePath;
    }
    
    public long getLastModified() {
        long l = -1;
        if (_file != null) {
            l = _file.getTimestamp().getTimeInMillis();
        } else
            l = _lastModified;

        return l;
    }

    public long getSize() {
        long l = -1;
        if (_file != null) {
            l = _file.getSize();
        } else 
            l = _size;

        return l;
    }

    /**
     * A wrapped entry that is neither a directory nor a file, such as a symbolic link, reports
     * type 0.
     */
    public int getType() {
        int type = TFile.FILE;
        if (_file != null) {
            if (_file.isDirectory()) {
                type = TFile.FOLDER;
            } else if (_file.isFile()) {
                type = TFile.FILE;
            }
        } else
            type = _type;
        
        return type;
    }
    
    public boolean hasPermission(int access, int permission) {
        boolean b = false;
        if (_file != null) {
            b = _file.hasPermission(access, permission);
        } else
            b = _permissions[access][permission];
        
        return b;
    }

    public boolean isLink() {
        return _link;
    }

    public void setLink(boolean link) {
        _link = link;
    }
}
