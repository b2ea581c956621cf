/*
 * Adapts the local disk to the TFileSystem interface, using Swing's FileSystemView for home,
 * default, display-name, icon and listing lookups and java.io.File for roots, rename, copy and
 * delete. Every operation turns the TFile into its absolute path and builds a new File from it, so
 * any TFile implementation works as input. Null arguments or null paths yield null or false rather
 * than exceptions. Listing is bracketed by started and completed events sent to the registered
 * listeners, and recursive delete lists through the same method, so listeners see events for every
 * directory visited.
 */
package zalderex.transfer.client.explorer.local;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.swing.Icon;
import javax.swing.filechooser.FileSystemView;

import zalderex.transfer.client.explorer.core.TFile;
import zalderex.transfer.client.explorer.core.TFileSystem;
import zalderex.transfer.client.explorer.core.TFileSystemEvent;
import zalderex.transfer.client.explorer.core.TFileSystemListener;

public class LocalTFileSystem implements TFileSystem
{
    private FileSystemView local=null;
    /**
     * Kept in registration order; addListener skips duplicates, so each listener is called once
     * per event.
     */
    private List listeners=null;
    private HashMap params=null;
    
	private String CUSTOM="custom";
	private String EXT="ext";
	
    public LocalTFileSystem() {
        local= FileSystemView.getFileSystemView();
        params= new HashMap();
        listeners= new ArrayList();
    }
	
    public Map getParameters() { return params; }
	
    public void addListener(TFileSystemListener l) {
        if(!listeners.contains(l)) listeners.add(l);
    }
	
    public void removeListener(TFileSystemListener l) {
        if(listeners.contains(l))
            listeners.remove(l);
    }
	
    /**
     * The complete flag chooses the callback: false sends commandStarted, true sends
     * commandPerformed.
     */
    private void notifyListener(TFileSystemEvent e, boolean complete) {
        for(Iterator it=listeners.iterator(); it.hasNext(); ) {
            TFileSystemListener l=(TFileSystemListener)it.next();
            if(complete) l.commandPerformed(e);
            else l.commandStarted(e);
        }
    }
	
    // chmod, folder copy, custom and ext are not available on the local file system
    public boolean isSupported(int operation) {
        // Any other code, including unknown ones, is reported as supported.
        boolean isSupp=true;
        if(operation==CHMOD_OPERATION) isSupp=false;
        else if(operation==COPYDIR_OPERATION) isSupp=false;
        else if(operation==CUSTOM_OPERATION) isSupp=false;
        else if(operation==EXT_OPERATION) isSupp=false;
        return isSupp;
    }
	
    // returns the home directory for the current user
    public TFile getHomeDirectory() {
        return new LocalTFile(local.getHomeDirectory());
    }
	
    public TFile getDefaultDirectory() {
        return new LocalTFile(local.getDefaultDirectory());
    }
	
    public TFile getUserDirectory() {
        LocalTFile tf=null;
        // Unlike getHomeDirectory, which asks FileSystemView, this reads the system property and
        // returns null when it is unset or empty.
        String userHome=System.getProperty("user.home");
        if(userHome!=null&&userHome.length()>0) {
            File f= new File(userHome);
            tf= new LocalTFile(f);
        }
        return tf;
    }
	
    public String getSystemDisplayName(TFile file) {
        String dname=null;
        if(file==null) return dname;
		
        String fpath=file.getAbsolutePath();
        if(fpath!=null) dname=local.getSystemDisplayName(new File(fpath));
        return dname;
    }
	
    public String getSystemTypeDescription(TFile file) {
        String desc=null;
        if(file==null) return desc;
		
        // Runtime and checked failures are printed and the method returns null.
        try{
            String fpath=file.getAbsolutePath();
            if(fpath!=null) desc=local.getSystemTypeDescription(new File(fpath));
        }
        catch(RuntimeException rtex){ rtex.printStackTrace();}
        catch(Exception ex) { ex.printStackTrace(); }
        return desc;
    }
	
    public Icon getSystemIcon(TFile file) {
        Icon icon=null;
        if(file==null) return icon;
		
        try{
            String fpath=file.getAbsolutePath();
            if(fpath!=null) {
                File f= new File(fpath);
                // A missing path gets no icon lookup and yields null.
                if(f.exists()) {
                    icon=local.getSystemIcon(f);
                }
            }
        }
        catch(RuntimeException rtex) { rtex.printStackTrace(); }
        catch(Exception ex) { ex.printStackTrace(); }
        return icon;
    }
	
    public TFile getParent(TFile file) {
        LocalTFile tf=null;
        if(file==null) return tf;
		
        String fpath=file.getAbsolutePath();
        if(fpath!=null) {
            // For a root path getParentFile gives null, and the wrapper built from it then falls
            // back to its unset fields, so its path and name read as null.
            File parent=new File(fpath).getParentFile();
            tf= new LocalTFile(parent);
        }
        return tf;
    }
	
    public List listFiles(TFile file) {
        ArrayList entries=null;
        if(file==null) return entries;

        // A type-0 entry returns null, while a null path below returns an empty list without
        // sending events.
        if(file.getType()==TFile.FILE) return entries;
		
        entries= new ArrayList();
		
        String fpath=file.getAbsolutePath();
        if(fpath==null) return entries;
		
		
        TFileSystemEvent startListing= new TFileSystemEvent(this,
															TFileSystemEvent.LISTSTARTED,
															true, 
															fpath);
        notifyListener(startListing, false);
        // Passing false turns off file hiding, so hidden entries are listed too; the result may be
        // null for an unreadable directory.
        File list[]=local.getFiles(new File(fpath), false);
        if(list!=null) {
            for(int i=0; i<list.length; ++i) {
                entries.add(new LocalTFile(list[i]));
            }
        }
		
        TFileSystemEvent endListing= new TFileSystemEvent(this,
														  TFileSystemEvent.LISTCOMPLETED,
														  true, fpath);
        // Sent even when the listing came back null or empty, so every started event is paired
        // with a completed one.
        notifyListener(endListing, true);
		
        return entries;
    }
	
    public List listRoots() {
        ArrayList roots= new ArrayList();
        File roots_[]=File.listRoots();
        if(roots_!=null) {
            for(int i=0; i<roots_.length; ++i) {
                roots.add(new LocalTFile(roots_[i]));
            }
        }
        return roots;
    }
	
    public boolean mkDir(TFile dir) {
        boolean mkdir=false;
        if(dir==null) return mkdir;
		
        // Only type 1 triggers creation; a File-backed LocalTFile on a missing path reports type
        // 0, so callers must pass a snapshot LocalTFile with type 1 for this to create anything.
        if(dir.getType()==TFile.FOLDER) {
            String fpath=dir.getAbsolutePath();
            // mkdirs also creates missing parents and returns false when the directory already
            // exists.
            if(fpath!=null) mkdir=new File(fpath).mkdirs();
        }
		
        return mkdir;
    }
	
	public boolean rename(TFile from, TFile to) {
        boolean rename=false;
		
		if(from==null||to==null) return rename;
		
		String src=from.getAbsolutePath();
		String dst=to.getAbsolutePath();
		
		if(src==null||dst==null) return rename;
		
		File srcF= new File(src);
		File dstF= new File(dst);
		
		// The result depends on File.renameTo, which may fail across volumes or when the
		// destination exists.
		rename=srcF.renameTo(dstF);
		
		return rename;
    }
	
    public boolean copy(TFile src, TFile dst) {
        boolean copy=false;
        if(src==null||dst==null) return copy;
		
        String srcPath=src.getAbsolutePath();
        String dstPath=dst.getAbsolutePath();
        if(srcPath!=null&&dstPath!=null) {
            File srcFile= new File(srcPath);
            File dstFile= new File(dstPath);
            // Directories are not copied; for them the method returns false.
            if(srcFile.isFile()) {
                copy=copyFile(srcFile, dstFile);
            }
        }
		
        return copy;
    }
	
	
    private boolean copyFile(File src, File dst) {
        boolean copy=false; 	
        FileInputStream in=null;
        FileOutputStream out=null;
        try{
            in= new FileInputStream(src);
            // Opening the output creates the destination or truncates an existing one before any
            // bytes are read.
            out= new FileOutputStream(dst);
            byte buffer[]= new byte[4096];
            int length=0;
            // read returns -1 only at end of stream, so the loop copies in 4096-byte chunks until
            // then and a short final chunk is written with its real length.
            while((length=in.read(buffer))>-1) {
                out.write(buffer, 0, length);
            }
            copy=true;
        }
        catch(FileNotFoundException fnf) { copy=false; }
        catch(IOException ioex) { copy=false; }
        finally{
            // Each stream is closed in its own try so a failure closing the input still lets the
            // output be closed.
            try{
                if(in!=null) in.close();
            }
            catch(IOException ioe) {}
            try{
                if(out!=null) out.close();
            }
            catch(IOException ioe) {}
        }
		
        return copy;
    }
	
	
    public boolean delete(TFile file, boolean recurse) {
        boolean del=false;
        if(file==null) return del;
		
        String fpath=file.getAbsolutePath();
        if(fpath!=null) {
            File f= new File(fpath);
            // Without recurse a non-empty directory goes to File.delete, which fails and returns
            // false. A symbolic link is deleted itself, so the folder it points to keeps its files.
            if(f.isDirectory()&&recurse&&!Files.isSymbolicLink(f.toPath())) {
                del=recurseDelete(file);
            }
            else {
                del=f.delete();
            }
        }
		
        return del;
    }
	
	
    private boolean recurseDelete(TFile dir) {
        boolean del=false;
        if(dir==null) return del;
		
        // Child results are ignored; the return value comes only from the final delete of this
        // directory, which fails if any child survived. For example, a directory with one
        // undeletable file returns false while its other files are gone.
        List list=listFiles(dir);
        if(list!=null&&list.size()>0) {
            for(Iterator it=list.iterator(); it.hasNext();) {
                TFile entry=(TFile)it.next();
                // Subdirectories recurse first so they are empty before their own delete is
                // attempted.
                if(entry.getType()==TFile.FOLDER) {
                    delete(entry, true);
                }
                else if(entry.getType()==TFile.FILE) {
                    delete(entry, false);
                }
            }
        }
		
        del=delete(dir, false);
		
        return del;
    }
	
	
    /**
     * Permission changes are not available here and always report failure.
     */
    public boolean chmod(TFile file, Object parms) { return false; }
	
    public void setCustom(String custom) { CUSTOM=custom; }
	
    public void setExt(String ext) { EXT=ext; }
	
    /**
     * Returns null for every file.
     */
    public Object custom(TFile file) { return null; }
	
    public Object ext(TFile file) { return null; }
	
    /**
     * There is no connection to close, so this always returns false.
     */
    public boolean disconnect() { return false; }
}
// end LocalTFileSystem
