/*
 * Presents a remote FTP server as a file system the explorer can browse, using the FTP client
 * inherited from the upload transfer. Each remote operation connects with the "dynamic"
 * parameters, sends one or more FTP commands, and echoes each command and the server's reply lines
 * to the protocol listeners. It then disconnects in a finally block. Exceptions are logged and
 * reported to the registered file system listeners as failed events instead of being thrown. init
 * reads the home path and the folder-delete mode, which getParent and delete later rely on.
 */
package zalderex.transfer.client.explorer.ftp;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.swing.Icon;

import zalderex.transfer.client.core.ClientException;
import zalderex.transfer.client.explorer.core.TFile;
import zalderex.transfer.client.explorer.core.TFileSystem;
import zalderex.transfer.client.explorer.core.TFileSystemEvent;
import zalderex.transfer.client.explorer.core.TFileSystemListener;
import zalderex.transfer.client.ftp.FTPUploadTransfer;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class FTPRemoteTFileSystem extends FTPUploadTransfer implements TFileSystem {

	private final static Log log = LogFactory.getLog(FTPRemoteTFileSystem.class);

	/**
	 * Words sent as SITE commands by custom and ext; setCustom and setExt can replace them.
	 */
	private String CUSTOM = "custom";
	private String EXT = "ext";
	
	/**
	 * Last directory confirmed by the server, set after a successful CWD in listFiles or a PWD in
	 * getDefaultDirectory.
	 */
	private String currentDirectory = null;
	
	private String home = null;
	
	private HashMap params = null;
	
	private List listeners = null;
	
	/**
	 * When true, a non-recursive folder delete changes into the parent first and removes the
	 * folder by its last path segment only.
	 */
	private boolean relativeDeleteFolder = false;

	public FTPRemoteTFileSystem() {
		super();
		listeners = new ArrayList();
		params = new HashMap();
	}

	/**
	 * Must run before getParent and delete so that home and relativeDeleteFolder hold the
	 * configured values; without a "dynamic" map both keep their defaults.
	 */
	public void init() throws ClientException {
		super.init();
		HashMap map = getParameters("dynamic");
		if (map != null) {
			home = (String) map.get(ACCOUNT);
			String deleteFolder = (String) map.get(DELETEFOLDER);
            // Only the value "relative", in any letter case, turns the mode on; any other value or
            // a missing key leaves it off.
            if (deleteFolder != null && deleteFolder.equalsIgnoreCase("relative")) {
               relativeDeleteFolder = true;
            }
		}
	}
	
	/**
	 * Returns the live map held by this object, not the inherited "dynamic" parameters, so changes
	 * made by callers are seen here.
	 */
	public Map getParameters() {
		return params;
	}
	
	public void addListener(TFileSystemListener listener) {
		// contains uses equals, so a listener equal to one already registered is not added twice.
		if (!listeners.contains(listener)) {
			listeners.add(listener);
		}	
	}

	public void removeListener(TFileSystemListener listener) {
		if (listeners.contains(listener)) {
			listeners.remove(listener);
		}
	}
	
	/**
	 * A true flag calls commandPerformed on every listener and a false flag calls commandStarted,
	 * in registration order.
	 */
	private void notifyListener(TFileSystemEvent event, boolean performed) {
		Iterator iterator = listeners.iterator();
		while(iterator.hasNext()) {
		   TFileSystemListener listener = (TFileSystemListener)iterator.next();
		   if (performed) {
		      listener.commandPerformed(event);
		   } else {
		   	listener.commandStarted(event);
		   }
		}
	}

	// copy and open are not supported by this file system
	public boolean isSupported(int operation) {
		boolean supported = true;
		if (operation == COPY_OPERATION) {
			supported = false;
		} else if (operation == OPEN_OPERATION) {
			supported = false;
		}
		return supported;
	}

	// list root
	public List listRoots() {
		return null;
	}

	// list files
	public List listFiles(TFile file) {
		// The list is returned empty rather than null for a null file or path, a failed CWD or an
		// exception.
		List list = new ArrayList();
		if (file != null) {
			String absolute = file.getAbsolutePath();
			if (absolute != null) {
				try {
					// The listing needs two round trips on one connection: a CWD to confirm the
					// directory exists, then a LIST relative to it.
					FTPConnect(getParameters("dynamic"));
					boolean success = false;
					notifyProtocolListeners(new String[] { new StringBuffer().append("CWD ").append(absolute).toString() }, false);
					success = getClient().changeWorkingDirectory(absolute);
					log.debug(getClient().getReplyString());
					notifyProtocolListeners(getClient().getReplyStrings(), true);
					if (success) {
						// The directory is recorded only after the server accepts the CWD.
						currentDirectory = absolute;
						notifyListener(new TFileSystemEvent(this, TFileSystemEvent.LISTSTARTED, true, absolute), false);
						notifyProtocolListeners(new String[] { "LIST" }, false);
						org.apache.commons.net.ftp.FTPFile[] files = getClient().listFiles();
						notifyProtocolListeners(getClient().getReplyStrings(), true);
						if(files != null && files.length > 0) {
						   for(int i = 0; i < files.length; i++) {
						      // 0 = file, 1 = directory
						      int type = TFile.FILE;
						      org.apache.commons.net.ftp.FTPFile file1 = files[i];
						      // Symbolic links are treated as directories, so the explorer can
						      // open them. The "." and ".." entries are dropped only when the
						      // server marks them as directories or links.
						      if (file1.isDirectory() || file1.isSymbolicLink()) {
						      	type = TFile.FOLDER;
						      	// next FTPFile if name is "." or ".."
						      	if (file1.getName().equals(".") || file1.getName().equals("..")) {
						      		continue;
						      	}
						      } else if (file1.isFile()) {
						      	type = TFile.FILE;
						      }
								String path = null;
						      // Joins the child name with exactly one slash, for example "/pub"
						      // with "a.txt" gives "/pub/a.txt", and "/" with "a.txt" gives
						      // "/a.txt".
						      if (!absolute.endsWith("/")) {
						      	path = new StringBuffer().append(absolute).append("/").append(file1.getName()).toString();
						      } else {
						      	path = new StringBuffer().append(absolute).append(file1.getName()).toString();
						      }
						      // Stores the timestamp in epoch milliseconds, the size in bytes, the
						      // type as 0 or 1, and the permission grid from getPermissions.
						      // An entry whose date the server gives in no readable form gets -1.
						      FTPRemoteTFile entry = new FTPRemoteTFile(path, file1.getName(), file1.getTimestamp() != null ? file1.getTimestamp().getTimeInMillis() : -1, file1.getSize(), type, getPermissions(file1));
						      entry.setLink(file1.isSymbolicLink());
						      list.add(entry);
						   }
						}
						notifyListener(new TFileSystemEvent(this, TFileSystemEvent.LISTCOMPLETED, true, absolute), true);
					} else {
						String message = new StringBuffer().append("Cannot change directory to ").append(absolute).toString();
						log.error(message);
						notifyListener(new TFileSystemEvent(this, TFileSystemEvent.CHANGEDIR, false, message), true);
					}
				} catch (Exception e) {
					log.error(e);
					// An exception while listing is reported as a failed LISTCOMPLETED, while a
					// refused CWD is reported as a failed CHANGEDIR instead.
					notifyListener(new TFileSystemEvent(this, TFileSystemEvent.LISTCOMPLETED, false, e.getMessage()), true);
				} finally {
					FTPDisconnect(getParameters("dynamic"));
				}
			}
		}
		return list;
	}

	// get home directory
	public TFile getHomeDirectory() {
		return getDefaultDirectory();
	}

	// get default directory
	public TFile getDefaultDirectory() {
		TFile ftpFile = null;
		try {
			FTPConnect(getParameters("dynamic"));
			notifyProtocolListeners(new String[] { "PWD" }, false);
			currentDirectory = getClient().printWorkingDirectory();
			notifyProtocolListeners(getClient().getReplyStrings(), true);
			// The PWD reply path serves as both path and name. A time and size of -1 mark them as
			// unknown, and a null FTPFile gives all-false permissions.
			ftpFile = new FTPRemoteTFile(currentDirectory, currentDirectory, -1, -1, TFile.FOLDER, getPermissions(null));
		} catch (Exception e) {
			log.error(e);
			notifyListener(new TFileSystemEvent(this, TFileSystemEvent.DEFAULTDIR, false, e.getMessage()), true);
		} finally {
			FTPDisconnect(getParameters("dynamic"));
		}
		// Null when the connection or PWD throws.
		return ftpFile;
	}

	// get system display name
	public String getSystemDisplayName(TFile f) {
		return null;
	}

	// get system type description
	public String getSystemTypeDescription(TFile f) {
		return null;
	}

	// get system icon
	public Icon getSystemIcon(TFile f) {
		return null;
	}

	// get parent
	public TFile getParent(TFile f) {
		TFile ftpFile = null;
		// Works on the path text alone and needs no connection.
		String absolute = f.getAbsolutePath();
		if (absolute != null) {
			String name = "";
			// The root and the configured home path have no parent, so a file with a null path is
			// returned. Browsing therefore cannot climb above home.
			if (absolute.equals("/") || absolute.equals(home)) {
				absolute = null;
			} else {
		   	int index = absolute.lastIndexOf("/");
		   	if (index >= 0) {
		   		// For example "/a/b/c" becomes "/a/b" with name "b". "/a" becomes "", which has no
		   		// slash, so the name stays empty and the path becomes "/". A path with no slash is
		   		// returned unchanged with an empty name.
		   		absolute = absolute.substring(0, index);
		   		int index1 = absolute.lastIndexOf("/");
		   		if (index1 >= 0) {
		   			name = absolute.substring(index1 + "/".length(), absolute.length());
				   }
				   if (absolute.equals("")) {
				   	absolute = "/";
				   }
		   	}
			}
			ftpFile = new FTPRemoteTFile(absolute, name, -1, -1, TFile.FOLDER, getPermissions(null));
		}
		return ftpFile;
	}

	// make dir
	public boolean mkDir(TFile f) {
		boolean success = false;
		if (f != null) {
			String absolute = f.getAbsolutePath();
			if (absolute != null) {
				try {
					FTPConnect(getParameters("dynamic"));
					notifyProtocolListeners(new String[] { new StringBuffer().append("MKD ").append(absolute).toString() }, false);
					// Returns the server's verdict; a refusal gives false without firing a
					// listener event, and only exceptions fire MKDIR.
					success = getClient().makeDirectory(absolute);
					log.debug(getClient().getReplyString());
					notifyProtocolListeners(getClient().getReplyStrings(), true);
				} catch (Exception e) {
					log.error(e);
					notifyListener(new TFileSystemEvent(this, TFileSystemEvent.MKDIR, false, e.getMessage()), true);
				} finally {
					FTPDisconnect(getParameters("dynamic"));
				}
			}
		}
		return success;
	}

	// rename
	public boolean rename(TFile source, TFile target) {
		boolean success = false;
		if (source != null && target != null) {
			String sourceAbsolute = source.getAbsolutePath();
			String targetAbsolute = target.getAbsolutePath();
			if (sourceAbsolute != null && targetAbsolute != null) {
				try {
					FTPConnect(getParameters("dynamic"));
					// RNFR and RNTO are shown as one line to the protocol listeners, though the
					// client sends them as two commands.
					notifyProtocolListeners(new String[] { new StringBuffer().append("RNFR ").append(sourceAbsolute).append(" RNTO ").append(targetAbsolute).toString() }, false);
					success = getClient().rename(sourceAbsolute, targetAbsolute);
					log.debug(getClient().getReplyString());
					notifyProtocolListeners(getClient().getReplyStrings(), true);
				} catch (Exception e) {
					log.error(e);
					notifyListener(new TFileSystemEvent(this, TFileSystemEvent.RENAME, false, e.getMessage()), true);
				} finally {
					FTPDisconnect(getParameters("dynamic"));
				}
			}
		}
		return success;
	}

	// copy
	public boolean copy(TFile source, TFile target) {
		return false;
	}

	// delete
	public boolean delete(TFile file, boolean recursive) {
		boolean success = false;
		if (file != null) {
		   String absolute = file.getAbsolutePath();
		   if (absolute != null) {
		      try
		      {
             FTPConnect(getParameters("dynamic"));
		         // Type 0 and a symbolic link are deleted as a file and type 1 as a directory; any
		         // other type sends nothing and returns false.
		         if (file.getType() == TFile.FILE || isLink(file))
			      {
			         notifyProtocolListeners(new String[] { new StringBuffer().append("DELE ").append(absolute).toString() }, false);
			         success = getClient().deleteFile(absolute);
			      }
			      else if (file.getType() == TFile.FOLDER)
			      {
			         if (recursive) {
			         	// The early return still runs the finally disconnect. recurseDelete opens
			         	// its own connections through listFiles and delete.
			         	success = recurseDelete(file);
			         	return success;
			         } else {
			         	if (relativeDeleteFolder) {
			         		TFile parent = getParent(file);
			         		if (parent != null) {
			         			String parent1 = parent.getAbsolutePath();
									notifyProtocolListeners(new String[] { new StringBuffer().append("CWD ").append(parent1).toString() }, false);
									boolean isCDok = getClient().changeWorkingDirectory(parent1);
									log.debug(getClient().getReplyString());
									notifyProtocolListeners(getClient().getReplyStrings(), true);
									if (isCDok) {
										// For example "/pub/old" with parent "/pub" sends CWD
										// "/pub" and then RMD "old". If the CWD is refused, the
										// full path is kept and RMD is still sent.
										int index = absolute.lastIndexOf("/"); 
										if (index >= 0) {
											absolute = absolute.substring(index + 1, absolute.length());
										}										
									} else {
										String msg = new StringBuffer().append("Cannot change directory to ").append(parent1).toString();
										log.error(msg);
										notifyListener(new TFileSystemEvent(this, TFileSystemEvent.CHANGEDIR, false, msg), true);
									}
			         		}
			         	}			         	
						   notifyProtocolListeners(new String[] { new StringBuffer().append("RMD ").append(absolute).toString() }, false);
						   success = getClient().removeDirectory(absolute);
			         }
				   }
		         // Logs and echoes the reply of the last command sent, which is the DELE or RMD on
		         // the non-recursive paths.
		         log.debug(getClient().getReplyString());
					notifyProtocolListeners(getClient().getReplyStrings(), true);
		      } catch (Exception e) {
		         log.error(e);
		         notifyListener(new TFileSystemEvent(this, TFileSystemEvent.DELETE, false, e.getMessage()), true);
		      } finally {
		         FTPDisconnect(getParameters("dynamic"));
		      }
		   }
		}
		return success;
	}

	// chmod
	public boolean chmod(TFile file, Object object) {
		boolean success = false;
		// The mode must be an Integer and is written in decimal, so Integer 755 sends "chmod 755
		// /path". The protocol listeners see it prefixed with "SITE QUOTE".
		if (file != null && object != null && (object instanceof Integer)) {
		   int mode = ((Integer)object).intValue();
		   String absolute = file.getAbsolutePath();
		   if (absolute != null) {
		      try
		      {
		         FTPConnect(getParameters("dynamic"));
		         String command = new StringBuffer().append("chmod ").append(mode).append(" ").append(absolute).toString();
		         log.debug(command);
		         notifyProtocolListeners(new String[] { new StringBuffer().append("SITE QUOTE ").append(command).toString() }, false);
					success = getClient().sendSiteCommand(command);
					log.debug(getClient().getReplyString());
					notifyProtocolListeners(getClient().getReplyStrings(), true);
		      } catch (Exception e) {
		         log.error(e);
		         notifyListener(new TFileSystemEvent(this, TFileSystemEvent.CHMOD, false, e.getMessage()), true);
		      } finally {
		         FTPDisconnect(getParameters("dynamic"));
		      }
		   }
		}
		return success;
	}

	// custom
   public Object custom(TFile file) {
      Object object = null;
      if (file != null) {
         String absolute = file.getAbsolutePath();
         if (absolute != null) {
            try
            {
               FTPConnect(getParameters("dynamic"));
               notifyProtocolListeners(new String[] { new StringBuffer().append("SITE QUOTE ").append(CUSTOM).toString() }, false);
               // The boolean result is ignored; the reply text is what is returned. The file's
               // path is only checked for null and is not part of the command.
               getClient().sendSiteCommand(CUSTOM);
               object = getClient().getReplyString();
					log.debug(object);
					notifyProtocolListeners(getClient().getReplyStrings(), true);
            } catch (Exception e) {
               log.error(e);
               notifyListener(new TFileSystemEvent(this, TFileSystemEvent.CUSTOM, false, e.getMessage()), true);
            } finally {
               FTPDisconnect(getParameters("dynamic"));
            }
            
         }
      }
      // Null for a null file or path, or when an exception is thrown.
      return object;
   }

	// ext
   public Object ext(TFile file) {
      Object object = null;
      if (file != null) {
         String absolute = file.getAbsolutePath();
         if (absolute != null) {
            try
            {
               FTPConnect(getParameters("dynamic"));
               notifyProtocolListeners(new String[] { new StringBuffer().append("SITE QUOTE ").append(EXT).toString() }, false);
               // Same flow as custom, with the EXT command word and the EXT failure event.
               getClient().sendSiteCommand(EXT);
               object = getClient().getReplyString();
               log.debug(object);
					notifyProtocolListeners(getClient().getReplyStrings(), true);
            } catch (Exception e) {
               log.error(e);
               notifyListener(new TFileSystemEvent(this, TFileSystemEvent.EXT, false, e.getMessage()), true);
            } finally {
               FTPDisconnect(getParameters("dynamic"));
            }
         }
      }
      return object;
   }

	// set custom
	public void setCustom(String custom) {
		this.CUSTOM = custom;
	}

	// set ext
	public void setExt(String ext) {
		this.EXT = ext;
	}

	// disconnect
	public boolean disconnect() {
		boolean success = false;
      // Passes an extra true flag to the inherited disconnect and always returns false.
      FTPDisconnect(getParameters("dynamic"), true);
      return success;
	}

	private boolean[][] getPermissions(org.apache.commons.net.ftp.FTPFile file) {
		// Rows are user, group and world; columns are read, write and execute. A null file, as
		// used for synthetic directory entries, leaves all nine false.
		boolean permissions[][] = new boolean[3][3];
		if (file != null) {
			permissions[0][0] = file.hasPermission(org.apache.commons.net.ftp.FTPFile.USER_ACCESS, org.apache.commons.net.ftp.FTPFile.READ_PERMISSION);
			permissions[0][1] = file.hasPermission(org.apache.commons.net.ftp.FTPFile.USER_ACCESS, org.apache.commons.net.ftp.FTPFile.WRITE_PERMISSION);
			permissions[0][2] = file.hasPermission(org.apache.commons.net.ftp.FTPFile.USER_ACCESS, org.apache.commons.net.ftp.FTPFile.EXECUTE_PERMISSION);
			permissions[1][0] = file.hasPermission(org.apache.commons.net.ftp.FTPFile.GROUP_ACCESS, org.apache.commons.net.ftp.FTPFile.READ_PERMISSION);
			permissions[1][1] = file.hasPermission(org.apache.commons.net.ftp.FTPFile.GROUP_ACCESS, org.apache.commons.net.ftp.FTPFile.WRITE_PERMISSION);
			permissions[1][2] = file.hasPermission(org.apache.commons.net.ftp.FTPFile.GROUP_ACCESS, org.apache.commons.net.ftp.FTPFile.EXECUTE_PERMISSION);
			permissions[2][0] = file.hasPermission(org.apache.commons.net.ftp.FTPFile.WORLD_ACCESS, org.apache.commons.net.ftp.FTPFile.READ_PERMISSION);
			permissions[2][1] = file.hasPermission(org.apache.commons.net.ftp.FTPFile.WORLD_ACCESS, org.apache.commons.net.ftp.FTPFile.WRITE_PERMISSION);
			permissions[2][2] = file.hasPermission(org.apache.commons.net.ftp.FTPFile.WORLD_ACCESS, org.apache.commons.net.ftp.FTPFile.EXECUTE_PERMISSION);
		}
		return permissions;
	}
	
	private static boolean isLink(TFile file) {
		return file instanceof FTPRemoteTFile && ((FTPRemoteTFile) file).isLink();
	}

	// recurse delete
	private boolean recurseDelete(TFile directory) {
		boolean success = false;
		if (directory != null) {
			// Depth first: each listing opens its own connection, child folders are emptied before
			// the folder itself, and the results for each child are ignored.
			List files = listFiles(directory);
			if (files != null && files.size() > 0) {
				Iterator iterator = files.iterator();
				while (iterator.hasNext()) {
					TFile child = (TFile) iterator.next();
					// A link is deleted itself, so the folder it points to keeps its files.
					if (child.getType() == TFile.FOLDER && !isLink(child)) {
						recurseDelete(child);
					} else if (child.getType() == TFile.FILE || isLink(child)) {
						delete(child, false);
					}
				}
			}
			// The overall result is only whether the final non-recursive delete of this folder
			// succeeded, which fails if any child remains.
			success = delete(directory, false);
		}
		return success;
	}
}
