/*
 * Wraps either a live java.io.File or a fixed snapshot of path, name, timestamp, size and type,
 * and each getter reads the File when one was given and otherwise returns the stored value. The
 * File-backed form therefore reflects the disk at call time, while the snapshot form can describe
 * a path that does not exist yet, such as a directory to be created.
 */
package zalderex.transfer.client.explorer.local;

import java.io.File;

import zalderex.transfer.client.explorer.core.TFile;

public class LocalTFile implements TFile 
{
    private File _file=null;
    private String _absolutePath=null;
	private String _name=null;
    private long _lastModified=-1L;
    private long _size=-1L;    
	// 0 = file, 1 = directory
	private int _type=TFile.FILE; 
	
	public LocalTFile(File file) {
		_file=file;			
	}
	
    public LocalTFile(String absolutePath, String name, 
					  long lastModified, long size, int type) {
		_absolutePath=absolutePath;
		_name=name;
		_size=size;
		_type=type;
		_lastModified=lastModified;
    }
	
    public String getAbsolutePath() {
        String ap=null;
        if(_file!=null) ap=_file.getAbsolutePath();
        else ap=_absolutePath;
		
        return ap;
    }
	
    public long getLastModified() {
        long lm=-1L;
        if(_file!=null) lm=_file.lastModified();
        else lm=_lastModified;		
        return lm;
    }
	
    public String getName() {
        String fname=null;
        if(_file!=null) fname=_file.getName();
        else fname=_name;
        return fname;
    }
	
    public long getSize() {
        long sz=-1L;
        if(_file!=null) sz=_file.length();
        else sz=_size;
        return sz;
    }
	
    /**
     * With a File, a path that is neither a directory nor a regular file (for example one that
     * does not exist) keeps the initial 0 and so reports as a file.
     */
    public int getType() {
        int t=TFile.FILE;
        if(_file!=null) {
            if(_file.isDirectory()) t=TFile.FOLDER;
			else if(_file.isFile()) t=TFile.FILE;
        }
        else t=_type;
        return t;
    }
	
    /**
     * Grants every permission check, whatever the access and permission codes.
     */
    public boolean hasPermission(int access, int permission) { return true; }
} 
// end LocalTFile
