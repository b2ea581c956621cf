/*
 * Downloads selected remote FTP entries into a local folder on a background thread. run() connects
 * at the start, walks each selected entry, descending into directories through the remote file
 * system up to a depth limit, and passes each file to transferAndRetry, which reconnects and
 * retries on failure. transfer() sets the transfer type, can change into a remote folder that
 * matches the entry's relative path, and picks a local target that must stay inside the local
 * folder. It then resumes partial files with REST and streams the data through an input stream
 * that reports progress to listeners. cancel() runs on another thread: it sets a shared flag, then
 * closes or aborts the open streams.
 */
package zalderex.transfer.client.explorer.ftp;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import zalderex.transfer.client.core.ClientException;
import zalderex.transfer.client.core.TransferListener;
import zalderex.transfer.client.core.TriggeredInputStream;
import zalderex.transfer.client.explorer.core.TFile;
import zalderex.transfer.client.ftp.FTPTransfer;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.commons.net.ftp.FTP;
import org.apache.commons.net.ftp.FTPFile;

public class FTPDownloadTransfer extends FTPTransfer implements Runnable {
    private static final Log log = LogFactory.getLog(FTPDownloadTransfer.class);

    /**
     * Keys read from the resolved parameter map; transfer() treats the values as strings compared
     * without regard to case.
     */
    public static String RELATIVEFILENAME = "relativefilename";
    public static String SELECTEDFULLFILENAME = "selectedfullfilename";
    public static String DELETEONFAIL = "deleteonfail";
    
    /**
     * Written by cancel() from another thread and polled by the loops in run, transferAndRetry,
     * recurse and transfer.
     */
    private volatile boolean cancelled = false;
    /**
     * Input stream of the current download; cancel() and closeStreams() close it from outside the
     * read loop.
     */
    private TriggeredInputStream tin = null;
    /**
     * Holds either a FileOutputStream for a fresh download or a RandomAccessFile for a resumed
     * one, so every use checks which type it is.
     */
    private Object fout = null;
    /**
     * Entries that downloaded successfully, passed to transferDone once every selected entry has
     * been handled.
     */
    private ArrayList downloadedfiles = null;
    private File zip = null;
    private File processed = null;
    /**
     * Absolute remote path of the file in flight, set only for the length of process().
     */
    private String sfullfilename = null;
    private FTPRemoteTFileSystem remoteFS = null;

    public FTPDownloadTransfer() {
        this.cancelled = false;
    }

    public void init() throws ClientException {
        super.init();
    }

    /**
     * Returns at once; all the work, and every listener callback, happens on the new thread.
     */
    public void begin() {
        new Thread(this).start();
    }

    public void run() {
        // The flag is cleared so that one instance can run again after an earlier cancel.
        this.cancelled = false;

        this.downloadedfiles = new ArrayList();

        // The extension object is the remote file system used to list the contents of directories.
        remoteFS = (FTPRemoteTFileSystem)this.getExt();

        ArrayList fl = (ArrayList) this.getSource();
        // With "overallprogressbar", listeners get the expanded list of every file that will be
        // downloaded, so they can size the total progress; otherwise they get the raw selection.
        String si = getRawConf().getResource("progress.info");

        if (si != null && si.equalsIgnoreCase("overallprogressbar"))
            fl = getAllowedSourceFiles();

        Iterator it = this.getTransferListeners().iterator();
        while (it.hasNext()) {
            TransferListener l = (TransferListener) it.next();
            l.transferTriggered(fl, 1);
        }

        // If the selection expands to nothing, for example only empty directories, the method
        // returns before connecting, so transferDone is never sent.
        if (cancelled || fl == null || fl.size() <= 0)
            return;

        zip = null;
        processed = null;

        try {
            FTPConnect(getParameters(null));
            // The loop runs over getSource() rather than fl; the expanded list only informs the
            // listeners.
            for (Iterator i = getSource().iterator(); i.hasNext() && !cancelled;) {

                TFile f = (TFile) i.next();
                // The root is the parent prefix of the entry: "/pub/docs/a.txt" with name "a.txt"
                // gives "/pub/docs/". Later relative paths are cut from this root.
                String root = f.getAbsolutePath().substring(0,f.getAbsolutePath().length()-f.getName().length());
                this.setRootDir(root);

                // type 1: directory
                if (f.getType() == TFile.FOLDER) {
                    recurseProcess(f, 0, getMaxDepth());
                } else {
                    this.process(f);
                }
            }
            // transferDone is reached only when no exception escaped the loop, and also after a
            // cancel that stopped the loop between files.
            it = this.getTransferListeners().iterator();
            while (it.hasNext()) {
                TransferListener l = (TransferListener) it.next();
                l.transferDone(this.downloadedfiles);
            }

        } catch (ClientException e) {
            // A cancelled run reports no failure, because transfer() has already sent
            // transferCancelled.
            if (!cancelled) {
                Iterator i = this.getTransferListeners().iterator();
                while (i.hasNext()) {
                    TransferListener l = (TransferListener) i.next();

                    if (e instanceof ClientException)
                        l.transferFailed(e);
                    else
                        l.transferFailed(new ClientException(e));
                }
                log.info("Download failed");
            }
        } finally {
            // Runs on success, failure and cancel alike, so the streams are closed and the
            // connection is dropped on every path.
            closeStreams();
            tin = null;
            fout = null;
            if (zip != null) {
                zip.delete();
            }
            if (processed != null) {
                cleanFilter();
            }
            FTPDisconnect(getParameters(null));
        }
    }

    private void process(TFile f) throws ClientException {
        this.sfullfilename = f.getAbsolutePath();
        transferAndRetry(f, getParameters(null));
        this.sfullfilename = null;
    }

    /**
     * recLevel is the depth of f below the selected directory, and a negative maxrec means no
     * limit. With maxrec 1, the selected directory and its direct subdirectories are downloaded,
     * but sub-subdirectories are skipped, since level 2 is greater than 1. Files are processed at
     * every level that is visited.
     */
    private void recurseProcess(TFile f, long recLevel, long maxrec)
    throws ClientException {
        List dir = remoteFS.listFiles(f);
        if (dir != null && dir.size() > 0) {
            for (Iterator i = dir.iterator(); i.hasNext();) {
                TFile child = (TFile) i.next();
                if (child.getType() == TFile.FOLDER) {
                    if (maxrec > -1) {
                        if (recLevel + 1 <= maxrec) {
                            recurseProcess(child, recLevel + 1, maxrec);
                        }
                    } else {
                        recurseProcess(child, recLevel + 1, maxrec);
                    }
                } else {
                    process(child);
                }
            }
        }
    }

    /**
     * Allows up to getRetry()+1 transfer attempts, with a disconnect and reconnect before each
     * retry. With a retry count of 2, failures on attempts 1, 2 and 3 raise cnt to 3, which is
     * greater than 2, so the last error is rethrown.
     */
    protected void transferAndRetry(TFile f, HashMap resolvedParams)
    throws ClientException {
        if (getRetry() > 0) {
            int cnt = 0;
            boolean done = false;
            while (!done && cnt <= getRetry()) {
                try {
                    transfer(f, resolvedParams);
                    done = true;
                } catch (ClientException e) {
                    cnt++;
                    // A cancel is never retried; the error goes straight up to run().
                    if (cancelled || cnt > getRetry())
                        throw e;
                    log.info("Attempt " + cnt + "/" + getRetry());
                    boolean partialrec = false;
                    while (!partialrec) {
                        if (cancelled)
                            throw e;
                        if (cnt > getRetry())
                            throw e;

                        try {
                            // The delay is configured in seconds. An interrupt only cuts the wait
                            // short and is logged, not rethrown.
                            if (getRetryDelay() > 0) {
                                Thread.sleep(getRetryDelay() * 1000);
                            }
                        } catch (InterruptedException ie) {
                            log.error(ie);
                        }

                        try {
                            FTPDisconnect(resolvedParams, true);
                            FTPConnect(resolvedParams);
                            partialrec = true;
                        } catch (ClientException ce) {
                            log.error(ce);
                            log.info("Cannot disconnect and reconnect "+cnt+"/"+getRetry());
                            // A failed reconnect also uses up an attempt, so a server that stays
                            // unreachable ends the loop with the original transfer error.
                            cnt++;
                        }
                    }
                }
            }
        } else {
            transfer(f, resolvedParams);
        }
    }

    protected void transfer(TFile f, HashMap resolvedParams)
    throws ClientException {
        Iterator it = this.getTransferListeners().iterator();

        while (it.hasNext()) {
            TransferListener l = (TransferListener) it.next();
            // type 0: file
            if (f.getType() == TFile.FILE) {
                l.transferStarted(new File(f.getAbsolutePath()), f.getSize());
            }
        }

        log.info("Download started : " + f.getAbsolutePath());
        boolean ok = false;
        boolean replied = false;

        byte[] buf = null;
        int r = -1;
        
        try {
            boolean returnValue = false;

            String transferType = (String)resolvedParams.get(TRANSFERTYPE);
            // Binary is the default; only the value "ascii" selects ASCII mode.
            int ftyp = FTP.BINARY_FILE_TYPE;
            String m = "TYPE I";
            if (transferType != null && transferType.equalsIgnoreCase("ascii")) {
                ftyp = FTP.ASCII_FILE_TYPE;
                m = "TYPE A";
            }

            notifyProtocolListeners(new String[] {m}, false);
            getClient().setFileType(ftyp);
            notifyProtocolListeners(
                getClient().getReplyStrings(), true);

            String relFilename = (String)resolvedParams.get(RELATIVEFILENAME);
            // Outside relative mode the working folder is the account's, so the file is named by
            // its absolute path, which also finds the files inside a downloaded folder.
            String rname = f.getAbsolutePath();
            // In relative mode the client first changes to the base folder plus the account, then
            // into the entry's subfolder below the root, creating it if the change fails.
            if (relFilename != null && relFilename.equalsIgnoreCase("true")) {
                rname = f.getName();
                String acc = (String)resolvedParams.get(ACCOUNT);
                // An empty account, or "/", leaves the base folder unchanged; any other account
                // becomes a subfolder, for example "files" becomes "/files".
                if (acc == null || acc.equals("") || acc.equals("/"))
                    acc = "/";
                else
                    acc = "/"+acc;
                String workingdir = this.wd+acc;
                workingdir = normalizePath(workingdir);
                notifyProtocolListeners(new String[] {"CWD " + workingdir}, false);
                returnValue = getClient().changeWorkingDirectory(workingdir);
                notifyProtocolListeners(
                    getClient().getReplyStrings(), true);

                if (!returnValue) {
                    throw new ClientException("Cannot change directory");
                } else {
                    String sdir = getRootDir();
                    if (sdir != null && !sdir.equals("")) {
                        String relPath = f.getAbsolutePath().substring(
                                getRootDir().length(),
                                f.getAbsolutePath().length());

                        // For root "/pub/" and "/pub/docs/a.txt", relPath is "docs/a.txt", so 10 -
                        // 5 - 1 leaves "docs". A file directly under the root has relPath equal to
                        // its name and skips this step.
                        int rpl = relPath.length();
                        String sft = f.getName();
                        if (rpl > sft.length()) {
                            relPath = relPath.substring(0, rpl - sft.length() - 1);
                            relPath = normalizePath(relPath.replace(File.separatorChar,
                                    '/'));

                            notifyProtocolListeners(new String[] {"CWD " + relPath}, false);
                            returnValue = getClient().changeWorkingDirectory(relPath);
                            notifyProtocolListeners(
                                getClient().getReplyStrings(), true);

                            if (!returnValue) {
                                makeAndChangeDirectory(getClient(), relPath, true, null);
                            }
                        }
                    }
                }
            }

            String strname = f.getName();

            // The template renames only the local file; RETR still uses the remote name.
            if (this.getTemplate() != null) {
                strname = rename(strname, this.getTemplate(), 0);
            }
            
            long l = -1;
            File file = null;

            // The "localfolder" parameter must be present; a separator is appended so the relative
            // name can be joined to it.
            String sloc = (String)resolvedParams.get("localfolder");
            if (!sloc.endsWith(File.separator)) {
                sloc += File.separator;
            }

            String fullfilename = getRelativeFilename(f, strname);
            fullfilename = fullfilename.replace('/', File.separatorChar);

            File baseDir = new File(sloc);
            sloc += fullfilename;
            // Canonical paths resolve ".." segments, so a relative name that would land outside
            // the local folder is rejected before anything is written.
            if (!isInsideFolder(baseDir, new File(sloc))) {
                throw new ClientException("Invalid file name : " + fullfilename);
            }

            // Missing local parent folders are created for nested relative paths.
            int ridx = sloc.lastIndexOf(File.separator);
            if (ridx > -1) {
                String parentDir = sloc.substring(0, ridx);
                if (parentDir.length() > 0) {
                    File parent = new File(parentDir);
                    if (!parent.exists()) {
                        parent.mkdirs();
                    }
                }
            }

            file = new File(sloc);
            // Resume is on unless the setting is absent or "false". The offset is the local
            // length, used only when the remote listing of the same name reports a larger size.
            if (getResume() != null && !getResume().equalsIgnoreCase("false")) {
                // check if already present
                if (file.exists()) {
                    notifyProtocolListeners(new String[] {"LIST "+rname}, false);
                    FTPFile[] ftps = getClient().listFiles(rname);
                    notifyProtocolListeners(
                            getClient().getReplyStrings(), true);
                    if (ftps != null && ftps.length > 0) {
                        long fs = ftps[0].getSize();
                        if (fs > file.length()) {
                            l = file.length();
                        }
                    }
                }
            }

			notifyProtocolListeners(new String[] {m}, false);
			getClient().setFileType(ftyp);
			notifyProtocolListeners(
                    getClient().getReplyStrings(), true);

            buf = new byte[BUFFERSIZE];
            r = -1;

            // The offset is -1 when the download starts from zero.
            super.setResumeOffset(l);
            
            // In the resume case, "rw" keeps the bytes already on disk, the seek and REST both
            // start at l, and dataRead(l) lets progress count the existing bytes. Otherwise
            // FileOutputStream truncates any existing file.
            if (l > 0 && l < f.getSize()) {
                log.debug("Resuming : "+l);
                fout = new RandomAccessFile(file, "rw");
                ((RandomAccessFile)fout).seek(l);

                notifyProtocolListeners(new String[] {"REST " + l}, false);
                getClient().rest(String.valueOf(l));
                log.debug(getClient().getReplyString());
                notifyProtocolListeners(
                    getClient().getReplyStrings(), true);

                Iterator it2 = this.getTransferListeners().iterator();
                while (it2.hasNext()) {
                    TransferListener tl = (TransferListener)it2.next();
                    tl.dataRead(l);
                }
            } else {
                fout = new FileOutputStream(file);
            }

            notifyProtocolListeners(new String[] {"RETR " + rname}, false);
            
            // The wrapper reports the bytes it reads to the listeners.
            tin = this.getRawConf().
                  getTriggeredInputStream(
                    getClient().retrieveFileStream(rname),
                      this.getTransferListeners());
            while ( (r = tin.read(buf)) > 0) {
                if (fout instanceof FileOutputStream) {
                    ((FileOutputStream)fout).write(buf, 0, r);
                }

                if (fout instanceof RandomAccessFile) {
                    ((RandomAccessFile)fout).write(buf, 0, r);
                }
            }
            // The data stream must be closed before completePendingCommand can read the server's
            // final reply to RETR.
            closeStreams();
            ok = getClient().completePendingCommand();
            replied = true;
            log.debug(getClient().getReplyString());
            notifyProtocolListeners(
                getClient().getReplyStrings(), true);
            
            // A cancel usually ends the read loop early, so the partial result is routed into the
            // cancellation handling below.
            if (cancelled) {
                throw new IOException();
            }
            if (!ok) {
                throw new ClientException("Transfer failed");
            }
        } catch (IOException e) {
            log.error(e);
            // A retry opens new streams, so this attempt's are closed first.
            closeStreams();

            // On cancel, the pending reply is read unless the loop already read it, ABOR is sent
            // and listeners get transferCancelled. Errors while aborting are only logged.
            if (cancelled) {
                try {
                    if (!replied) {
                        getClient().completePendingCommand();
                    }
                    
                    notifyProtocolListeners(new String[] {"ABOR"}, false);
                    getClient().abort();
                    notifyProtocolListeners(
                        getClient().getReplyStrings(), true);
                } catch (IOException e2) {
                    log.debug(e2);
                }

                Iterator it2 = this.getTransferListeners().iterator();
                while (it2.hasNext()) {
                    TransferListener l = (TransferListener) it2.next();
                    l.transferCancelled();
                }
                log.info("Download Cancelled");
            }

            // Every IOException leaves as a ClientException; transferAndRetry retries it unless
            // the run was cancelled.
            throw new ClientException(e);
        }

        // With "true" or "initial" the entry is kept in the results whatever its type; otherwise
        // only plain files are recorded, and listeners get null for anything else.
        String selectedfullfilename = (String)resolvedParams.get(SELECTEDFULLFILENAME);
        if (selectedfullfilename != null &&
            (selectedfullfilename.equalsIgnoreCase("true") ||
             selectedfullfilename.equalsIgnoreCase("initial"))) {
            log.debug("selectedfullfilename : "+selectedfullfilename);
        } else {
            if (f.getType() != TFile.FILE) {
                f = null;
            }
        }

        if (f != null) {
            this.downloadedfiles.add(f);
        }

        it = this.getTransferListeners().iterator();
        while (it.hasNext()) {
            TransferListener l = (TransferListener) it.next();
            l.transferCompleted(f, null);
        }
        log.info("Download completed");
    }

    /**
     * The flag is set first, so that loops in the download thread stop even if closing the streams
     * fails. The SFTP branch aborts only while a download stream is open.
     */
    public void cancel() {
        cancelled = true;
        
        // SFTP clients abort the running transfer, others just close the streams
        try {
            if (getClient().getClass().getName().
            		equalsIgnoreCase(SFTPCLIENT)) {
                if (tin != null) {
                	getClient().abort();
                }
            } else {
                closeStreams();
            }
        } catch (IOException e1) {
    		log.error(e1);
        }
    }

    /**
     * Keeps the directories between the root and the entry and swaps in the given name: root
     * "/pub/", path "/pub/docs/a.txt" and name "b.txt" give "docs/b.txt".
     */
    private String getRelativeFilename(TFile f, String fullfilename) {
        String relPath = f.getAbsolutePath().substring(
                getRootDir().length(),
                f.getAbsolutePath().length());

        String res = fullfilename;
        int idx = relPath.lastIndexOf("/");
        if (idx > -1) {
            res = relPath.substring(0, idx + 1) + fullfilename;
        }
        return res;
    }

    /**
     * The separator added to the base stops "/data/out2/x" from passing as inside "/data/out". The
     * target must be strictly below the base.
     */
    private static boolean isInsideFolder(File base, File target) throws IOException {
        String b = base.getCanonicalPath();
        String t = target.getCanonicalPath();
        if (!b.endsWith(File.separator)) {
            b += File.separator;
        }
        return t.startsWith(b);
    }

    /**
     * Each stream is closed on its own and errors are only logged, so a failure on one still lets
     * the other close. It is called from transfer, cancel and the finally block of run.
     */
    private void closeStreams() {
        try {
            if (tin != null) {
                tin.close();
            }
        } catch (IOException e) {
        	log.debug(e);
        }

        try {
            if (fout != null) {
                if (fout instanceof FileOutputStream) {
                    ((FileOutputStream)fout).close();
                } else if (fout instanceof RandomAccessFile) {
                    ((RandomAccessFile)fout).close();
                }
            }
        } catch (IOException e) {
        	log.debug(e);
        }
    }

    /**
     * Uses the same depth rules as recurseProcess, but only collects the files without downloading
     * them.
     */
    protected ArrayList getAllowedSourceFiles() {
        ArrayList al = new ArrayList();
        ArrayList fl = (ArrayList)this.getSource();
        if (fl != null && fl.size() > 0) {
            for (Iterator i = fl.iterator(); i.hasNext(); ) {
                TFile f = (TFile)i.next();
                if (f.getType() == TFile.FOLDER) {
                    recurse(f, al, 0, getMaxDepth());
                } else {
                    al.add(f);
                }
            }
        }

        return al;
    }

    protected void recurse(TFile f, ArrayList files, long recLevel, long maxrec) {
        // A cancel during listing stops further descent and returns a partial list.
        if (cancelled)
            return;
        List fl = remoteFS.listFiles(f);
        if (fl != null && fl.size() > 0) {
            for (Iterator i = fl.iterator(); i.hasNext();) {
                TFile child = (TFile) i.next();
                if (child.getType() == TFile.FOLDER) {
                    if (maxrec > -1) {
                        if (recLevel + 1 <= maxrec) {
                            recurse(child, files, recLevel + 1, maxrec);
                        }
                    } else {
                        recurse(child, files, recLevel + 1, maxrec);
                    }
                } else {
                    files.add(child);
                }
            }
        }
    }

    /**
     * Downloads run through begin() and run(); this entry point always throws.
     */
    public Object execute() throws ClientException {
        throw new ClientException("Not implemented");
    }
}
