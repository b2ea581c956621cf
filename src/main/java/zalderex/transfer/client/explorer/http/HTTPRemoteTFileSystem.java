/*
 * Lets a file explorer browse and change a remote directory tree by posting form commands to a
 * single HTTP URL. init must run first: it takes the first configured target as the URL, encodes
 * it, and reads the home path from the "account" entry of the "dynamic" parameters. listFiles,
 * mkDir, rename, delete, custom and ext each build a new POST whose "cmd" parameter names the
 * action and whose "val1"/"val2" parameters carry paths, run it through the inherited client, and
 * release the connection in a finally block. Exceptions are logged and passed to registered
 * listeners as events flagged false; listFiles also parses an HTML-wrapped text listing into
 * HTTPRemoteTFile entries.
 */
package zalderex.transfer.client.explorer.http;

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
import zalderex.transfer.client.http.HTTPTransfer;

import org.apache.commons.httpclient.HttpStatus;
import org.apache.commons.httpclient.URIException;
import org.apache.commons.httpclient.methods.PostMethod;
import org.apache.commons.httpclient.util.URIUtil;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * HTTPRemoteTFileSystem implements TFileSystem to interact with a remote
 * file system through commands posted over HTTP.
 */
public class HTTPRemoteTFileSystem extends HTTPTransfer implements TFileSystem 
{
	/**
     * Log for this class
     */
    private static final Log log = LogFactory.getLog(HTTPRemoteTFileSystem.class);

	/*
	 * Constants used by HTTP request
	 */
	public static final String FILESYSTEM       = "filesystem";
	/**
	 * Form parameter names: cmd carries the action, val1 the target path, and val2 the second
	 * path, which only rename sends.
	 */
	public static final String COMMAND          = "cmd";
	public static final String PARAM1           = "val1";
	public static final String PARAM2           = "val2";

	/**
	 * Action names sent as the cmd value.
	 */
	public static final String LIST             = "list";
	public static final String DELETE           = "del";
	public static final String RENAME           = "move";
	public static final String MAKEDIR          = "mkdir";
	public static final String COPY             = "copy";
	/**
	 * Unlike the constants above, these two are mutable: setCustom and setExt replace the command
	 * name that custom and ext send.
	 */
	private String CUSTOM              = "custom";
	private String EXT              = "ext";

	/*
	 * Default user home
	 */
	private String home = null;	
	
	/**
	 * Map returned by getParameters; callers all receive this same instance, so entries one caller
	 * adds are seen by the next.
	 */
	private HashMap params = null;
	
	/**
	 * Filesystem listeners
	 */
	private List listeners = null;
	
	/**
	 * Stays null until init runs, so every request method depends on init having been called
	 * first.
	 */
	private String url = null;
	
	/**
	 * Constructor
	 */
	public HTTPRemoteTFileSystem()
	{
		listeners = new ArrayList();
		params = new HashMap();
	}		
	
	/**
	 * 
	 * @throws ClientException
	 * @see TFileSystem#init()
	 */		
	public void init() throws ClientException
	{
		// Runs the parent's initialization before targets, parameters and encoding are read from
		// it.
		super.init();
		
		// First target is the URL, home path comes from the "account" parameter
		List target = getTarget();
		if(target != null && target.size() > 0)
		{
			// Only the first target is used; any further entries are ignored.
			url = (String)target.get(0);
			try {
				// Encode url
				url = URIUtil.encodePathQuery(url, getEncoding());
			}
			catch (URIException urie) {
				log.error(urie);
				// Wraps the encoding failure so callers of init see only ClientException.
				throw new ClientException(urie);
			}
			// home stays null when there are no dynamic parameters or no "account" entry;
			// getDefaultDirectory then falls back to "/".
			HashMap parameters = getParameters("dynamic");
			if(parameters != null)
				home = (String)parameters.get("account");
		}
		else
			throw new ClientException("HTTP url is missing");
	}
	
	/**
	 * @see TFileSystem#getParameters()
	 */		
	public Map getParameters()
	{
		return params;
	}	
	
	/**
	 * @see TFileSystem#addListener(TFileSystemListener)
	 */
	public void addListener(TFileSystemListener l)
	{
		// Duplicates are ignored, so each listener receives an event once.
		if(!listeners.contains(l))
			listeners.add(l);
	}
	
	/**
	 * @see TFileSystem#removeListener(TFileSystemListener)
	 */
	public void removeListener(TFileSystemListener l)
	{
		if(listeners.contains(l))
			listeners.remove(l);
	}
	
	/**
	 * Notifies all registered listeners.
	 */
	private void notifyListener(TFileSystemEvent event)
	{
		// Listeners are called synchronously on the caller's thread, in registration order.
		for(Iterator iter=listeners.iterator();iter.hasNext();)
		{			
			TFileSystemListener l = (TFileSystemListener)iter.next();
			l.commandPerformed(event);
		}
	}
	
	/**
	 * @see TFileSystem#isSupported(int)
	 */
	public boolean isSupported(int operation)
	{
		// Unsupported features
		boolean ret = true;

		// Copy, open and chmod report unsupported; every other code, including unknown ones,
		// reports supported.
		if(operation == COPY_OPERATION)
			ret = false;
		else if(operation == OPEN_OPERATION)
			ret = false;
		else if(operation == CHMOD_OPERATION)
			ret = false;
			
		return ret;
	}
	
	/**
	 * @see TFileSystem.listRoots()
	 */
	public List listRoots()
	{
		// Not supported
		return null;
	}	
	
	/**
	 * @see TFileSystem.listFiles(TFile)
	 */
	public List listFiles(TFile folder)
	{
		// Never null: a null folder or path, a non-200 status, a missing listing block or an
		// exception all yield an empty or partial list.
		List ret = new ArrayList();
		if(folder != null)
		{
			String currentPath = folder.getAbsolutePath();
			if(currentPath != null)
			{
		        PostMethod method = null;
				try
				{
					method = new HTTPPostMethod(url);
					// The header carries the runtime class name, so a subclass sends its own name
					// rather than this one.
					method.setRequestHeader(FILESYSTEM, this.getClass().getName());	
					method.addRequestHeader("Content-Type", "text/html; charset="+getEncoding());
					method.addParameter(COMMAND, LIST);
					method.addParameter(PARAM1, currentPath);
								
					int statusCode = getClient().executeMethod(method);
		            
					if(statusCode ==  HttpStatus.SC_OK)
					{
						String response = method.getResponseBodyAsString();
						
						// Listing is enclosed in <pre></pre>, one entry per <br>
						// <dir|file> <unit time> <size> <path>
						int start = response.indexOf("<pre>");
						// Example body "<pre>dir 1200 0 docs<br>file 1300 42 my
						// file.txt<br></pre>" yields a directory "docs" and a file "my file.txt"
						// of size 42.
						int end = response.indexOf("</pre>");
						if(start >= 0 && end > start)
						{	
							// The + 5 skips the five characters of "<pre>".
							String body = response.substring(start + 5, end);
							
							HTTPRemoteTFile unitFile = null;
							StringBuffer fullPath = null;
							
							int index = 0;
							while(true)
							{
								// Each entry must end in "<br>"; any text after the last "<br>" is
								// dropped.
								int newIndex = body.indexOf("<br>", index);
								if(newIndex == -1)
									break;

								// An empty entry (two adjacent "<br>") skips this block and moves
								// on.
								if((index >= 0) && (newIndex > index)) 
								{
									// Default is file
									int type = TFile.FILE;
									long lastModified = -1;
									long size = -1;
									String path = null;
								
									// Read file type
									String unitStr = body.substring(index, newIndex);
									// Fields are split on single spaces; a leading space gives
									// separator 0, so that field is treated as absent and its
									// default kept.
									int separator = unitStr.indexOf(" ");
									if(separator > 0)
									{
										String unitType = unitStr.substring(0, separator).trim();
										// An unrecognised type word still leaves type 0 (file) but
										// is consumed like a valid one.
										if(unitType.equalsIgnoreCase("dir"))
											type = TFile.FOLDER;
										else if(unitType.equalsIgnoreCase("file"))
											type = TFile.FILE;
										unitStr = unitStr.substring(separator + 1, unitStr.length());
									}
									
									// Read unit time
									separator = unitStr.indexOf(" ");
									if(separator > 0)
									{
										String unitTime = unitStr.substring(0, separator).trim();
										if(unitTime != null)
										{
											// An unparsable time leaves lastModified at -1; the entry is
											// still added.
											try { lastModified = Long.parseLong(unitTime); }
											catch (NumberFormatException nfe){
												log.debug("Cannot parse date", nfe);
											}
										}
										unitStr = unitStr.substring(separator + 1, unitStr.length());
									}
									
									// Read unit size
									separator = unitStr.indexOf(" ");
									if(separator > 0)
									{
										String unitSize = unitStr.substring(0, separator).trim();
										if(unitSize != null)
										{
											// An unparsable size likewise leaves size at -1.
											try { size = Long.parseLong(unitSize); }
											catch (NumberFormatException nfe){
												log.debug("Cannot parse size", nfe);
											}
										}
										unitStr = unitStr.substring(separator + 1, unitStr.length());
									}
									
									// Read unit path
									if(unitStr.length() > 0)
									{
										// The path is whatever remains after the first three
										// fields, so names containing spaces survive: "file 1300
										// 42 my file.txt" gives "my file.txt".
										path = unitStr;
									
										if(path != null)
										{
											// Set full path
											if(!currentPath.endsWith("/"))
												fullPath = new StringBuffer(currentPath).append("/").append(path);
											else
												fullPath = new StringBuffer(currentPath).append(path);
											
											unitFile = new HTTPRemoteTFile(fullPath.toString(), path, lastModified, size, type);
											ret.add(unitFile);
										}					
									}
								}
								else if(index != newIndex) {
									break;
								}
								
								// The + 4 skips past "<br>" to the start of the next entry.
								index = newIndex + 4;
							}
						}
						else 
						{
							// A 200 response without a well-formed <pre> block is reported to
							// listeners as a failed listing.
							String errorMessage = "Cannot change directory to " + currentPath;
							log.error(errorMessage);						
							notifyListener(new TFileSystemEvent(this, TFileSystemEvent.LISTCOMPLETED,
									false, errorMessage));
						}
					}
				}
				catch(Exception e)
				{
		            log.error(e);
					notifyListener(new TFileSystemEvent(this, 
	                        TFileSystemEvent.LISTCOMPLETED, false, e.getMessage()));								
				}
		        finally
				{
		            if(method != null)
		                method.releaseConnection();
				}				
			}
		}
		return ret;
	}
	
	/**
	 * @see TFileSystem#getHomeDirectory()
	 */
	public TFile getHomeDirectory()
	{
		return getDefaultDirectory();
	}			
		
	/**
	 * @see TFileSystem#getDefaultDirectory()
	 */
	public TFile getDefaultDirectory()
	{
		// Normalises home in place, so "docs" becomes "/docs" and later getParent comparisons see
		// the slashed form.
		if(home == null)
			home = "/";
		else if(!home.startsWith("/"))
			home = "/" + home;

		// Type 1 marks a directory, matching the "dir" value in the listFiles parser.
		return new HTTPRemoteTFile(home, "/", -1, -1, TFile.FOLDER);		
	}
		
	/**
	 * @see TFileSystem#getSystemDisplayName(TFile)
	 */
	public String getSystemDisplayName(TFile file)
	{
		return null;
	}		
		
	/**
	 * @see TFileSystem#getSystemIcon(TFile)
	 */
	public Icon getSystemIcon(TFile file)
	{
		return null;		
	}

	/**
	 * @see TFileSystem#getSystemTypeDescription(TFile)
	 */
	public String getSystemTypeDescription(TFile file)
	{
		return null;
	}		
		
	/**
	 * @see TFileSystem#getParent(TFile)
	 */
	public TFile getParent(TFile folder)
	{
		// Returns null only when the folder's path is null; at the top it returns a file whose
		// path is null instead.
		HTTPRemoteTFile ret = null;
		
		String currentPath = folder.getAbsolutePath();
		if(currentPath != null) 
		{
			// Get parent
			String parentPath = currentPath;
			String parentName = "";
			// home is compared as stored, so it matches a slashed path only once
			// getDefaultDirectory has normalised it.
			if(!currentPath.equals("/") 
					&& !currentPath.equals(home))
			{
				int index = currentPath.lastIndexOf("/");
				if(index >= 0)
				{
					// "/a/b" gives parent "/a" named "a"; "/a" gives an empty string, which is
					// then replaced by "/" with an empty name.
					parentPath = currentPath.substring(0, index);
					int index2 = parentPath.lastIndexOf("/");
					if(index2 >= 0)
						parentName = parentPath.substring(index2+1, parentPath.length());
					if(parentPath.equals(""))
						parentPath = "/";
				}						
			}
			else {
				// Root and the home directory have no parent; the null path marks that the user
				// cannot go above them.
				parentPath = null;
			}
			ret = new HTTPRemoteTFile(parentPath, parentName, -1, -1, TFile.FOLDER);			
		}
				
		return ret;
	}							

	/**
	 * @see TFileSystem#mkDir(TFile)
	 */
	public boolean mkDir(TFile folder)
	{		
		// False is returned without a listener event when the server answers with any status other
		// than 200 or 204.
		boolean ret = false;

		if(folder != null)
		{
			String currentPath = folder.getAbsolutePath();
			if(currentPath != null)
			{
		        PostMethod method = null;
				try
				{
					// Mkdir request
					method = new HTTPPostMethod(url);
					method.setRequestHeader(FILESYSTEM, this.getClass().getName());	
					method.addRequestHeader("Content-Type", "text/html; charset="+getEncoding());
					method.addParameter(COMMAND, MAKEDIR);
					method.addParameter(PARAM1, currentPath);
								
					int statusCode = getClient().executeMethod(method);
		            
		            // No content or Ok
					if(statusCode == HttpStatus.SC_NO_CONTENT || statusCode == HttpStatus.SC_OK)
						ret = true;
				}
				catch(Exception e)
				{
		            log.error(e);
					notifyListener(new TFileSystemEvent(this, 
	                        TFileSystemEvent.MKDIR, false, e.getMessage()));								
				} finally
				{
		            if(method != null)
		                method.releaseConnection();
				}
			}
		}
		
		return ret;
	}
	
	/**
	 * @see TFileSystem#copy(TFile,TFile)
	 */
	public boolean copy(TFile source, TFile destination)
	{	
		// Not supported
		boolean ret = false;
		
		// No request is sent; copy always reports failure.
		return ret;
	}		
		
	/**
	 * @see TFileSystem#rename(TFile, TFile)
	 */
	public boolean rename(TFile source, TFile destination)
	{	
		boolean ret = false;

		if(source != null && destination != null)
		{
			String sourcePath = source.getAbsolutePath();
			String destinationPath = destination.getAbsolutePath();
			if(sourcePath != null && destinationPath != null)
			{
		        PostMethod method = null;
				try
				{
					// Rename request
					method = new HTTPPostMethod(url);
					method.setRequestHeader(FILESYSTEM, this.getClass().getName());	
					method.addRequestHeader("Content-Type", "text/html; charset="+getEncoding());
					method.addParameter(COMMAND, RENAME);
					method.addParameter(PARAM1, sourcePath);
					// val2 carries the destination, the only request here with a second path.
					method.addParameter(PARAM2, destinationPath);
								
					int statusCode = getClient().executeMethod(method);
		            
		            // No content or Ok
					if(statusCode == HttpStatus.SC_NO_CONTENT || statusCode == HttpStatus.SC_OK)
						ret = true;
				}
				catch(Exception e)
				{
		            log.error(e);
					notifyListener(new TFileSystemEvent(this, 
	                        TFileSystemEvent.RENAME, false, e.getMessage()));								
				} finally
				{
		            if(method != null)
		                method.releaseConnection();
				}
			}
		}
		
		return ret;
	}	
	
	/**
	 * @see TFileSystem#delete(TFile, boolean)
	 */
	public boolean delete(TFile folder, boolean recurse)
	{
		boolean ret = false;
		if(folder != null)
		{
			String currentPath = folder.getAbsolutePath();
			if(currentPath != null)
			{
		        PostMethod method = null;
				try
				{
					method = new HTTPPostMethod(url);
					method.setRequestHeader(FILESYSTEM, this.getClass().getName());	
					method.addRequestHeader("Content-Type", "text/html; charset="+getEncoding());
					method.addParameter(COMMAND, DELETE);
					method.addParameter(PARAM1, currentPath);
					// The recursion flag goes as a "recursive" header holding "true" or "false",
					// not as a form parameter.
					method.addRequestHeader("recursive", String.valueOf(recurse));
								
					int statusCode = getClient().executeMethod(method);
		            
		            // No content or OK HTTP code is necessary
					if(statusCode == HttpStatus.SC_NO_CONTENT || statusCode == HttpStatus.SC_OK)
						ret = true;
				}
				catch(Exception e)
				{
		            log.error(e);
					notifyListener(new TFileSystemEvent(this, 
	                        TFileSystemEvent.DELETE, false, e.getMessage()));								
				}
		        finally
				{
		            if(method != null)
		                method.releaseConnection();
				}
			}
		}
		return ret;
	}

	/**
	 * @see TFileSystem#chmod(TFile,Object)
	 */
	public boolean chmod(TFile file, Object mask)
	{
		// Not supported
		boolean ret = false;

		return ret;
	}
	
	/**
	 * Sends the custom remote command for the given file and returns the response body.
	 * Subclasses may override it for other HTTP server implementations.
	 */
	public Object custom(TFile folder)
	{
		// Returns the response body on 200 or 204, otherwise null; the result is declared Object
		// though only a String or null is produced.
		String ret = null;
		
		if(folder != null)
		{
			String currentPath = folder.getAbsolutePath();
			if(currentPath != null)
			{
		        PostMethod method = null;
				try
				{
					method = new HTTPPostMethod(url);
					method.setRequestHeader(FILESYSTEM, this.getClass().getName());	
					method.addRequestHeader("Content-Type", "text/html; charset="+getEncoding());
					// CUSTOM is read at call time, so a setCustom call changes every later
					// request.
					method.addParameter(COMMAND, CUSTOM);
					method.addParameter(PARAM1, currentPath);
								
					int statusCode = getClient().executeMethod(method);
		            
		            // No content or Ok
					if(statusCode == HttpStatus.SC_NO_CONTENT || statusCode == HttpStatus.SC_OK)
						ret = method.getResponseBodyAsString();
				}
				catch(Exception e)
				{
		            log.error(e);
					notifyListener(new TFileSystemEvent(this, 
	                        TFileSystemEvent.CUSTOM, false, e.getMessage()));								
				}
		        finally
				{
		            if(method != null)
		                method.releaseConnection();
				}
			}
		}
		return ret;
	}

	/**
	 * Sets the command name sent by custom(TFile).
	 */
	public void setCustom(String custom)
	{
		// Takes effect on the next custom call.
		CUSTOM = custom;
	}
	
	/**
	 * Sends the external remote command for the given file and returns the response body.
	 * Subclasses may override it for other HTTP server implementations.
	 */
	public Object ext(TFile folder)
	{
		String ret = null;
		
		if(folder != null)
		{
			String currentPath = folder.getAbsolutePath();
			if(currentPath != null)
			{
		        PostMethod method = null;
				try
				{
					method = new HTTPPostMethod(url);
					method.setRequestHeader(FILESYSTEM, this.getClass().getName());	
					method.addRequestHeader("Content-Type", "text/html; charset="+getEncoding());
					// EXT is read at call time, so setExt changes every later request.
					method.addParameter(COMMAND, EXT);
					method.addParameter(PARAM1, currentPath);
								
					int statusCode = getClient().executeMethod(method);
		            
		            // No content or Ok
					if(statusCode == HttpStatus.SC_NO_CONTENT || statusCode == HttpStatus.SC_OK)
						ret = method.getResponseBodyAsString();
				}
				catch(Exception e)
				{
		            log.error(e);
					notifyListener(new TFileSystemEvent(this, 
	                        TFileSystemEvent.EXT, false, e.getMessage()));								
				}
		        finally
				{
		            if(method != null)
		                method.releaseConnection();
				}
			}
		}
		return ret;
	}	
	
	/**
	 * Sets the command name sent by ext(TFile).
	 */
	public void setExt(String ext)
	{
		// Takes effect on the next ext call.
		EXT = ext;
	}
	
	/**
	 * @see TFileSystem#disconnect()
	 */	
	public boolean disconnect()
	{
		// Always returns false; this class tears nothing down here.
		return false;
	}

	/*
	 * (non-Javadoc)
	 * @see zalderex.transfer.client.Transfer#begin()
	 */
	public void begin() 
	{}

	/**
	 * @see zalderex.transfer.client.Transfer#cancel()
	 */
	public void cancel() 
	{}

	/**
	 * (non-Javadoc)
	 * @see zalderex.transfer.client.Transfer#execute()
	 */
	public Object execute() throws ClientException
	{
		// Returns null: work is done through the TFileSystem methods above, not through execute.
		return null;
	}	
}
