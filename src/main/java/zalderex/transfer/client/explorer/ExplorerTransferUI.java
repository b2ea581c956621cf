/*
 * Builds a two-pane file explorer panel that shows a remote file system next to the local one and
 * drives uploads and downloads between them. init reads the Conf and a resource bundle, writes
 * table colors into the global UIManager defaults, picks the remote file system and download
 * controller from the "mode" property, registers the progress and info panels as listeners on the
 * controllers, then lays out both FilePanes and the ButtonPane and adds itself to the JApplet or
 * JFrame content pane. Button commands arrive at actionPerformed and go to the process methods,
 * which share the status field so that a cancel reaches the controller that last started. Remote
 * file system events come back through commandStarted and commandPerformed and are applied on the
 * Swing event thread. init must run before any other method, because the panes, controllers and
 * bundle are created there.
 */
package zalderex.transfer.client.explorer;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.util.HashMap;
import java.util.List;
import java.util.MissingResourceException;

import javax.swing.JApplet;
import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;
import javax.swing.border.TitledBorder;
import javax.swing.plaf.BorderUIResource;
import javax.swing.plaf.ColorUIResource;

import zalderex.transfer.client.core.TransferController;
import zalderex.transfer.client.core.TransferUI;
import zalderex.transfer.client.explorer.core.TFile;
import zalderex.transfer.client.explorer.core.TFileSystem;
import zalderex.transfer.client.explorer.core.TFileSystemEvent;
import zalderex.transfer.client.explorer.core.TFileSystemListener;
import zalderex.transfer.client.explorer.local.LocalTFile;
import zalderex.transfer.client.explorer.local.LocalTFileSystem;
import zalderex.transfer.client.mdesign.InfoPanel;
import zalderex.transfer.client.util.Conf;
import zalderex.transfer.client.util.CustomResourceBundle;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * This class represents the entry point for the TransferUI implementation
 * customised for the JDiskExplorer version.
 * (See zalderex.transfer.client.core.TransferUI)
 * @version 2.6-FINAL
 * @see zalderex.transfer.client.core.TransferUI
 */
@SuppressWarnings("serial")
public class ExplorerTransferUI extends JPanel implements TransferUI, ActionListener, TFileSystemListener
{
	private static final Log log = LogFactory.getLog(ExplorerTransferUI.class);
	
	public static final String VERSION = "JDiskExplorer 2.6 FINAL.001";
	
	/**
	 * Status values kept in the status field. processCancel reads them to choose which controller
	 * to cancel.
	 */
	public static final int WAITING_STATUS = 0;
	public static final int UPLOADING_STATUS = 1;
	public static final int DOWNLOADING_STATUS = 2;
	
	private Container parent = null;
	private TransferController controller = null;
	/**
	 * Download controller, resolved from the mode in init. It is given the same progress and info
	 * listeners as the upload controller.
	 */
	protected TransferController dcontroller = null;
	protected Conf cnf = null;
	protected CustomResourceBundle bundle = null;
	
	// --------------------------------------------------------
	
	protected FilePane remoteFilepane = null;
	protected FilePane localFilepane = null;
	protected JProgressBar fileProgressBar = null;
	protected TFileSystem remoteFS = null;
	protected TFileSystem localFS = null;
	
	protected InfoPanel ip = null;
	
	protected ButtonPane bp = null;
	protected ExtProgressPanel pp = null;
	
	// --------------------------------------------------------
	
	protected String mode = null;
	/**
	 * Set by processUpload and processDownload and reset only by processRefresh. Nothing here
	 * resets it when a transfer finishes.
	 */
	protected int status = WAITING_STATUS;
	
	/**
	 * Constructor, nothing to say!
	 */
	public ExplorerTransferUI()
	{
		// The default layout is a BorderLayout
		super(new BorderLayout());
	}
	
	/**
	 * Method that initializes the TransferUI object.
	 * Added for TransferUI interface compatibility.
	 * @param the container object of this UI (JApplet or JFrame)
	 * @param cnf Transfer configuration
	 * @param controller TransferController responsible for the upload of the
	 * files
	 * @return true if the initialization complete successfully
	 * @see zalderex.transfer.client.core.TransferUI
	 */
	public boolean init(Container parent, Conf cnf, TransferController controller)
	{
		log.info(VERSION);
		this.parent = parent;
		this.cnf = cnf;
		
		// The "i18n" resources are loaded only when no "resources" property is already configured.
		if(cnf.getProperty("resources")==null)
		{
			cnf.loadResources("i18n");
		}
		
		// Transfer UI properties resources
		String transferuiresources = cnf.getProperty("transferuiresources");
		// The transfer UI bundle falls back to the built-in resources path when
		// "transferuiresources" is not configured.
		if(transferuiresources==null)
			transferuiresources = "zalderex/transfer/client/explorer/resources";
		
		// Custom ResourceBundle
		String localeresources = cnf.getProperty("localeresources");
		// Only the exact value "true", in any case, selects the first bundle form. Otherwise an
		// optional file extension and the document base are set on the bundle before it is loaded.
		if(localeresources!=null && localeresources.equalsIgnoreCase("true"))
			bundle = new CustomResourceBundle(true);
		else
		{
			bundle = new CustomResourceBundle(false);
			
			String localeresourcesextension = cnf.getProperty("localeresourcesextension");
			if(localeresourcesextension!=null)
				bundle.setExtension(localeresourcesextension);
			
			bundle.setBaseURL(cnf.getDocumentbase());
		}
		
		// Loading from property file
		bundle.getBundle(transferuiresources);
		
		// Some colors customization
		try
		{
			// Backgrounds
			Color filesTableBackgroundColor = getColor(getResource("files.table.background.color"));
		    // Each color is written into the global UIManager defaults, so it affects tables
		    // created afterwards, such as the FilePanes built below. A missing or unparsable key
		    // makes getColor return null, which leaves that default untouched.
		    if(filesTableBackgroundColor!=null)
		    	UIManager.getDefaults().put("Table.background", filesTableBackgroundColor);
		    
			// Foregrounds
		    Color filesTableForegroundColor = getColor(getResource("files.table.foreground.color"));
		    if(filesTableForegroundColor!=null)
		    	UIManager.getDefaults().put("Table.foreground", new ColorUIResource(filesTableForegroundColor));
		    
		    // Grids
			Color filesTableGridColor = getColor(getResource("files.table.grid.color"));
		    if(filesTableGridColor!=null)
		    	UIManager.getDefaults().put("Table.gridColor", new ColorUIResource(filesTableGridColor));
		    
		    // Selection back
		    Color filesTableCellSelectionBackgroundColor =  getColor(getResource("files.table.cell.selection.background.color"));
		    if(filesTableCellSelectionBackgroundColor!=null)
		    	UIManager.getDefaults().put("Table.selectionBackground", new ColorUIResource(filesTableCellSelectionBackgroundColor));
		    
		    // Selection fore
		    Color filesTableCellSelectionForegroundColor =  getColor(getResource("files.table.cell.selection.foreground.color"));
		    if(filesTableCellSelectionForegroundColor!=null)
		    	UIManager.getDefaults().put("Table.selectionForeground", new ColorUIResource(filesTableCellSelectionForegroundColor));
		    
		    // Selection border
		    Color filesTableCellSelectionBorderColor = getColor(getResource("files.table.cell.selection.border.color"));
		    // With no border color configured, the focus border uses the current
		    // Table.selectionBackground. That value must be a ColorUIResource, or the cast throws.
		    if(filesTableCellSelectionBorderColor!=null)
		    {
		    	UIManager.getDefaults().put("Table.focusCellHighlightBorder", 
		    			new BorderUIResource.LineBorderUIResource(
		    					new ColorUIResource(
		    							filesTableCellSelectionBorderColor)));
		    }
		    else
		    {
		    	// Default value...
		    	UIManager.getDefaults().put("Table.focusCellHighlightBorder", 
		    			new BorderUIResource.LineBorderUIResource(
		    					(ColorUIResource) UIManager.get("Table.selectionBackground")
		    					));
		    }
		}
		catch(RuntimeException e)
		{
			// Any runtime failure in the color block is only logged, and init carries on with
			// whatever defaults were already set.
			log.error(e);
		}
		
		// Panel background
		Color panelBackgroundColor = getColor(getResource("panel.background.color"));
		if(panelBackgroundColor!=null)
			this.setBackground(panelBackgroundColor);
		
		// These two settings are read here but applied only after both panes exist.
		String filesTableGridEnabled = getResource("files.table.grid.enabled");
		
		String panelLocalPosition = getResource("panel.local.position");
		
		// Filesystem configuration
		
		mode = cnf.getProperty("mode");
		// A missing mode is taken as http, whose upload controller the starts choose by default.
		if(mode==null)
			mode = "http";
		TransferController remoteController = null;
		
		if(mode!=null) 
		{
			// The ftp and ftps modes, and the http and https modes, each load a fixed pair of
			// controllers: one that also acts as the remote TFileSystem, and one for downloads.
			if(mode.equalsIgnoreCase("ftp")||mode.equalsIgnoreCase("ftps"))
			{
				remoteController = cnf.getTransferController("zalderex.transfer.client.explorer.ftp.FTPRemoteTFileSystem");
				dcontroller = cnf.getTransferController("zalderex.transfer.client.explorer.ftp.FTPDownloadTransfer");
			}
			else if(mode.equalsIgnoreCase("http")||mode.equalsIgnoreCase("https"))
			{
				remoteController = cnf.getTransferController("zalderex.transfer.client.explorer.http.HTTPRemoteTFileSystem");
				dcontroller = cnf.getTransferController("zalderex.transfer.client.explorer.http.HTTPDownloadTransfer");
			}
			else
			{
				// A custom mode needs all four param and value properties to be present. Each
				// value is used only when its param name matches "modefilesystem" or
				// "modedownload", ignoring case.
				String transferuiparam2 = cnf.getProperty("transferuiparam2");
				String transferuivalue2 = cnf.getProperty("transferuivalue2");
				String transferuiparam3 = cnf.getProperty("transferuiparam3");
				String transferuivalue3 = cnf.getProperty("transferuivalue3");
				
				if(transferuiparam2!=null && transferuivalue2!=null && transferuiparam3!=null && transferuivalue3!=null)
				{
					if(transferuiparam2.equalsIgnoreCase("modefilesystem"))
						remoteController = cnf.getTransferController(transferuivalue2);
					if(transferuiparam3.equalsIgnoreCase("modedownload"))
						dcontroller = cnf.getTransferController(transferuivalue3);
				}
			}
		}
		this.controller = controller;
		// dcontroller is used here without a null check, so the mode settings must have produced a
		// download controller.
		dcontroller.setParentContainer(parent);
		
		// Container panel that will contain extra information
		
		JPanel controlspanel = new JPanel();
		controlspanel.setLayout(new BorderLayout());
		
		// pp receives transfer events from both controllers, but split and compress events only
		// from the upload controller. The progress bar taken from pp is the one that processUpload
		// and _updateProgress drive.
		pp = new ExtProgressPanel(cnf);
		this.controller.addTransferListener(pp);
		dcontroller.addTransferListener(pp);
		this.controller.addSplitListener(pp);
		this.controller.addCompressListener(pp);
		pp.setController(this.controller);
		fileProgressBar = pp.getFileProgressBar();
		
		// Panel titles
		String remoteTitle = getResource("panel.remote.title");
		String localTitle = getResource("panel.local.title");
		
		// The remote controller must implement TFileSystem. Registering this panel as its listener
		// is what routes commandStarted and commandPerformed here.
		remoteFS = (TFileSystem)remoteController;
		remoteFS.addListener(this);
		((TransferController)remoteFS).setParentContainer(parent);
		
		ip = null;
		
		String panelInfoEnabled = getResource("panel.info.enabled");
		// The info panel is built only when panel.info.enabled is "true". A height of zero or less
		// from panel.info.height falls back to 86 pixels, and the width is the panel's current
		// width.
		if(panelInfoEnabled!=null && panelInfoEnabled.equalsIgnoreCase("true"))
		{
			ip = new InfoPanel(cnf);
			int panelInfoHeight = (int)cnf.getLong(getResource("panel.info.height"));
			if(panelInfoHeight<=0)
				panelInfoHeight = 86;
			ip.setPreferredSize(new Dimension(this.getWidth(), panelInfoHeight));
			this.controller.addTransferListener(ip);
			dcontroller.addTransferListener(ip);
			this.controller.addSplitListener(ip);
			this.controller.addCompressListener(ip);
			this.controller.addProtocolListener(ip);
			dcontroller.addProtocolListener(ip);
			((TransferController)remoteFS).addProtocolListener(ip);
			ip.setController(this.controller);
		}
		
		// The file system is set before loadUI, and both happen before any content is loaded into
		// the pane.
		remoteFilepane = new FilePane(this);
		
		Color remoteBackgroundColor = getColor(getResource("panel.remote.background.color"));
		if(remoteBackgroundColor!=null)
			remoteFilepane.setBackground(remoteBackgroundColor);
		
		remoteFilepane.setFileSystem(remoteFS);
		remoteFilepane.loadUI();
		remoteFilepane.setTransferRefresh(true);
		// In FTP modes the remote content is only listed when login credentials are configured
		if(mode!=null && (mode.equalsIgnoreCase("ftp")||mode.equalsIgnoreCase("ftps") || mode.indexOf("ftp")!=-1))
		{
			// Any mode containing "ftp" takes this branch, so "sftp" behaves like "ftp". The
			// username must be present and non-empty, while the password only has to be present,
			// so an empty password still lists the directory.
			if(cnf.getProperty("username")!=null && 
					cnf.getProperty("password")!=null &&
					!cnf.getProperty("username").equals("")
			)
				remoteFilepane.updateContent(remoteFS.getDefaultDirectory());
		}
		else
		{
			// In every other mode, including a missing mode, the default remote directory is
			// listed at once.
			remoteFilepane.updateContent(remoteFS.getDefaultDirectory());
		}
		remoteFilepane.setBorder(new TitledBorder(remoteTitle));
		
		// Local Filesystem
		localFS = new LocalTFileSystem();
		
		localFilepane = new FilePane(this);
		
		Color localBackgroundColor = getColor(getResource("panel.local.background.color"));
		if(localBackgroundColor!=null)
			localFilepane.setBackground(localBackgroundColor);
		
		// Opening local files is enabled only when the checkJREVersion("1.6") check passes.
		if(cnf.checkJREVersion("1.6"))
			localFilepane.setEnableOpen(true);
		
		localFilepane.setFileSystem(localFS);
		localFilepane.loadUI();
		
		String panelLocalLastdirOption = getResource("panel.local.combobox.lastdir");
		String startdir = cnf.getProperty("startdir");
		
		localFilepane.setTransferRefresh(true);
		boolean isdefined = false;
		// startdir is used only when it names a readable directory. Otherwise the pane opens the
		// home directory if the lastdir option is "home", and the default directory if it is not.
		if(startdir!=null)
		{
			File cdir = new File(startdir);
			if(cdir!=null && cdir.isDirectory() && cdir.canRead())
			{
				localFilepane.updateContent(new LocalTFile(cdir));
				isdefined = true;
			}
		}
		if(!isdefined)
		{
			if(panelLocalLastdirOption!=null && panelLocalLastdirOption.equalsIgnoreCase("home"))
				localFilepane.updateContent(localFS.getHomeDirectory());
			else
				localFilepane.updateContent(localFS.getDefaultDirectory());
		}
		
		localFilepane.setBorder(new TitledBorder(localTitle));
		
		// The combo box list is built by calling add on the list returned by listRoots, so that
		// list must accept additions.
		List localroots = localFS.listRoots();
		TFile localdefaultDirectory = localFS.getDefaultDirectory();
		TFile localHomeDirectory = localFS.getHomeDirectory();
		// When the comparator finds the default and home directories equal, the home object
		// replaces the default one. The identity checks below then skip adding the same directory
		// twice.
		if(new TFileComparator().compare(localdefaultDirectory, localHomeDirectory)==0)
			localdefaultDirectory = localHomeDirectory;
		// With "home", the default directory is appended and then the home directory, so the home
		// directory ends up last and is selected. For example, roots [C:\, D:\] with distinct
		// default and home give [C:\, D:\, default, home] and index 3. When the two are equal,
		// only one entry is added and it is selected.
		if(panelLocalLastdirOption!=null && panelLocalLastdirOption.equalsIgnoreCase("home"))
		{
			localroots.add(localFS.getDefaultDirectory());
			if(localdefaultDirectory!=localHomeDirectory)
				localroots.add(localFS.getHomeDirectory());
			// Needed in order to set the default selection in the comboBox index
			localFilepane.setComboBox(localroots, localroots.size()-1);
		}
		else
		{
			// Otherwise the order is home and then default, so the default directory is last and
			// selected.
			localroots.add(localFS.getHomeDirectory());
			if(localdefaultDirectory!=localHomeDirectory)
				localroots.add(localFS.getDefaultDirectory());
			// Needed in order to set the default selection in the comboBox index
			localFilepane.setComboBox(localroots, localroots.size()-1);
		}
		
		// Grid lines are turned off only by the exact value "false". A missing key leaves them on.
		if(filesTableGridEnabled!=null && filesTableGridEnabled.equalsIgnoreCase("false"))
		{
			remoteFilepane.setGrid(false);
			localFilepane.setGrid(false);
		}
		
		// --------------------------------------------------------
		
		//
		// Transfer Buttons
		//
		
		// Buttons Panel with extra functionalities
		bp = new ButtonPane(this);
		
		// Button panel background
		Color buttonPanelBackgroundColor = getColor(getResource("panel.button.background.color"));
		// A missing or invalid panel.button.background.color leaves the ButtonPane's default
		// background unchanged.
		if(buttonPanelBackgroundColor!=null)
			bp.setBackground(buttonPanelBackgroundColor);
		
		JPanel dtp = new JPanel();
		
		// Panel background
		if(panelBackgroundColor!=null)
			dtp.setBackground(panelBackgroundColor);
		
		dtp.setLayout(new GridBagLayout());
		
		//
		// Panels Positioning
		//
		
		GridBagConstraints constraints = new GridBagConstraints();
		
		// Any value of panel.layout other than "top", including a missing key, gives the
		// three-column layout.
		String panelLayout = getResource("panel.layout");
		// Layout top
		if(panelLayout!=null && panelLayout.equalsIgnoreCase("top"))
		{
			// Top layout: the buttons span both columns in row 0 with zero weight, and the two
			// panes share row 1 equally with weightx 0.5 each.
			bp.setHorizontalAlignment(true);
			bp.loadUI();
			
			constraints.gridx = 0;
			constraints.gridy = 0;
			constraints.gridwidth = 2;
			constraints.fill = GridBagConstraints.BOTH;
			dtp.add(bp, constraints);
			
			// -------------------------------
			
			constraints.weightx = 0.5;
			constraints.weighty = 1.0;
			
			constraints.gridx = 0;
			constraints.gridy = 1;
			constraints.gridwidth = 1;
			// "left" puts the local pane in the first column. Any other value, or no value, puts
			// the remote pane there.
			if(panelLocalPosition!=null && panelLocalPosition.equalsIgnoreCase("left"))
				dtp.add(localFilepane, constraints);
			else
				dtp.add(remoteFilepane, constraints);
			
			constraints.weightx = 0.5;
			constraints.weighty = 1.0;
			
			// Second column
			constraints.gridx = 1;
			constraints.gridy = 1;
			if(panelLocalPosition!=null && panelLocalPosition.equalsIgnoreCase("left"))
				dtp.add(remoteFilepane, constraints);
			else
				dtp.add(localFilepane, constraints);
		}
		// Layout center (default)
		else
		{
			bp.loadUI();
			
			// Default layout: three columns in one row. Both panes have weight 3 and the buttons
			// 0.01, so nearly all extra width goes to the panes. With 700 spare pixels, each pane
			// gets about 349 (3/6.01 of 700) and the buttons about 1.
			constraints.fill = GridBagConstraints.BOTH;
			constraints.weightx = 3;
			constraints.weighty = 1.0;
			
			constraints.gridx = 0;
			constraints.gridy = 0;
			if(panelLocalPosition!=null && panelLocalPosition.equalsIgnoreCase("left"))
				dtp.add(localFilepane, constraints);
			else
				dtp.add(remoteFilepane, constraints);
			
			// Only weightx changes between the three add calls, so fill and weighty carry over
			// from the first pane.
			constraints.weightx = 0.01;
			// Buttons panel
			constraints.gridx = 1;
			constraints.gridy = 0;
			dtp.add(bp, constraints);
			
			constraints.weightx = 3;
			// Third column
			constraints.gridx = 2;
			constraints.gridy = 0;
			if(panelLocalPosition!=null && panelLocalPosition.equalsIgnoreCase("left"))
				dtp.add(remoteFilepane, constraints);
			else
				dtp.add(localFilepane, constraints);
		}
		
		//
		// Additional information panel
		//
		
		if(ip!=null)
			controlspanel.add(ip, BorderLayout.SOUTH);
		
		//
		// Progress panel
		//
		
		controlspanel.add(pp, BorderLayout.NORTH);
		
		//
		// Add panels to the container
		//
		
		this.add(dtp, BorderLayout.CENTER);
		
		//
		// Progress panels
		//
		
		this.add(controlspanel, BorderLayout.SOUTH);
		
		//
		// Container panel additional operations
		//
		
		if(parent instanceof JApplet)
		{
			((JApplet)parent).getContentPane().add(this);
		}
		else if(parent instanceof JFrame)
		{
			((JFrame)parent).getContentPane().add(this);
		}
		
		// Every path that completes returns true. A failure before this point surfaces as an
		// exception instead.
		return true;
	}
	
	/**
	 * Method invoked when the TransferUI is started.
	 */
	public void start()
	{
		// Only acts when the info panel was enabled in init. It moves the task output caret back
		// to position 0.
		if(ip!= null)
		{
			ip.getTaskOutput().setCaretPosition(0);
			ip.updateCaretPosition();

		}
	}
	
	/**
	 * Method invoked when the TransferUI is stopped.
	 */
	public void stop()
	{
		// The remote file system is disconnected unless disconnect.onstop is exactly "false", in
		// any case. A missing key therefore disconnects.
		String disconnectonstop = getResource("disconnect.onstop");
		if(disconnectonstop!=null && disconnectonstop.equalsIgnoreCase("false"))
		{
			// Nothing
			log.info("Not disconnected on TransferUI stop event");
		}
		else
		{
			if(remoteFS!=null)
				remoteFS.disconnect();
		}
	}
	
	/**
	 * Gets the cnf object that has been passed in the init method
	 * of the TransferUI object.
	 * @return the configuration object used to initialize the UI
	 */
	public Conf getConf()
	{
		return this.cnf;
	}
	
	/**
	 * Gets the Container object passed as a parameter in the
	 * init method of the TransferUI object.
	 * @return the container object of this UI (JApplet or JFrame)
	 */
	public Container getUIParent()
	{
		return this.parent;
	}
	
	/**
	 * Gets the transferUI's upload controller
	 * @return the controller object of this UI
	 */
	public TransferController getUploadController()
	{
		return this.controller;
	}
	
	/**
	 * Gets the transferUI's download controller
	 * @return the controller object of this UI
	 */
	public TransferController getDownloadController()
	{
		return this.dcontroller;
	}
	
	/**
	 * Gets the resource bundle value specified in the resource file.
	 * Added for TransferUI interface compatibility.
	 * @return the value of the given key, or null if it is missing
	 */
	public String getResource(String key)
	{
		String value = null;
		
		try
		{
			// A missing key yields null instead of throwing. Every optional setting in init relies
			// on this, so an absent key means "use the default".
			value = bundle.getString(key);
		}
		catch(MissingResourceException mre)
		{
			
		}
		
		return value;
	}
	
	/**
	 * Parse string containing a RGB hex color, ex: "FFFFFF"
	 * @param hexcolor Color, in format RRGGBB
	 * @return a color object if the string input was correctly parsed, null
	 * otherwise
	 */
	public Color getColor(String hexcolor)
	{
		// The first six characters are read as two-digit hex channels, and anything after them is
		// ignored. For example, "FF8000" gives red 255, green 128 and blue 0. Non-hex digits and a
		// value shorter than six characters give null.
		Color color = null;
		
		if(hexcolor!=null)
		{
			try
			{
				int red = Integer.parseInt(hexcolor.substring(0, 2), 16);
				int green = Integer.parseInt(hexcolor.substring(2, 4), 16);
				int blue = Integer.parseInt(hexcolor.substring(4, 6), 16);
				color = new Color(red, green, blue);
			}
			catch(NumberFormatException | StringIndexOutOfBoundsException nfe)
			{
				log.debug("Cannot parse color", nfe);
			}
		}
		
		return color;
	}
	
	/**
	 * Method that checks if a file is in a given List.
	 * Currently always returns false.
	 * @param list List of dropped files
	 * @param tf File to be checked
	 * @return false
	 */
	public boolean isInList(List list, TFile tf)
	{
		return false;
	}
	
	/**
	 * Action methods for the menu items of the applet or frame.<br>
	 * It mainly summarises the button actions.
	 * @see java.awt.event.ActionListener#actionPerformed(java.awt.event.ActionEvent)
	 */
	public void actionPerformed(ActionEvent ae)
	{
		// Unrecognised commands are ignored. Buttons always pass false, so uploads target the
		// remote pane's current directory and downloads the local pane's current directory.
		if (ae.getActionCommand().equals("UPLOAD_BUTTON"))
		{
			processUpload(false);
		}
		else if (ae.getActionCommand().equals("DOWNLOAD_BUTTON"))
		{
			processDownload(false);
		}
		else if(ae.getActionCommand().equals("CANCEL_BUTTON"))
			processCancel();
		else if(ae.getActionCommand().equals("REFRESH_BUTTON"))
			processRefresh();
	}
	
	/**
	 * Method executed when the upload button is pressed i.e. the corresponding
	 * menu entry is activated.<br>
	 * @param useSelectedRemote if true, files will be sent to the selected remote
	 * directory
	 * @see zalderex.transfer.client.core.TransferController
	 */
	public void processUpload(boolean useSelectedRemote)
	{
		// The status is set before the selection is checked. A later cancel therefore targets the
		// upload controller even if nothing was started.
		status = UPLOADING_STATUS;
		
		List files = localFilepane.getSelectedFiles(true);
		if(files!=null && files.size()>0)
		{
			controller.setSource(files);
			
			TFile remoteDir = remoteFilepane.getCurrentDirectory();
			if(remoteDir!=null)
			{
				// The remote target path is handed to the upload controller as "account" in its
				// "dynamic" parameter map. If that map is null, no target is set.
				String account = remoteDir.getAbsolutePath();
				
				// When useSelectedRemote is set and exactly one remote entry of type 1 is
				// selected, that entry replaces the current directory. For example, with the
				// current directory /pub and a selected folder /pub/in, "account" becomes /pub/in.
				if(useSelectedRemote)
				{
					List remoteFiles = remoteFilepane.getSelectedFiles(false);
					if(remoteFiles!=null && remoteFiles.size()==1)
					{
						TFile tfile = (TFile)remoteFiles.get(0);
						// Type 1: directory
						if(tfile.getType()==TFile.FOLDER)
							account = tfile.getAbsolutePath();
					}
				}
				
				if(account!=null)
				{
					HashMap dynamic = controller.getParameters("dynamic");
					if(dynamic!=null)
					{
						dynamic.put("account", account);
					}
				}
			}
			else
			{
				// With no current remote directory, the pane is reset to the default directory.
				// The upload still begins, but without setting "account".
				remoteFilepane.setCurrentDirectory(remoteFS.getDefaultDirectory());
			}
			
			// The bar stays indeterminate until ExtProgressPanel.transferTriggered switches it
			// back to determinate mode.
			fileProgressBar.setIndeterminate(true);
			
			controller.begin();
		}
	}
	
	/**
	 * Method executed when the download button is pressed i.e. the corresponding
	 * menu entry is activated.<br>
	 * @param useSelectedLocal if true, files will be downloaded in the selected local
	 * directory
	 * @see zalderex.transfer.client.core.TransferController
	 */
	public void processDownload(boolean useSelectedLocal)
	{
		status = DOWNLOADING_STATUS;
		
		// Remote files
		List files = remoteFilepane.getSelectedFiles(false);
		if(files!=null && files.size()>0)
		{
			// The remote file system is passed to the download controller through setExt together
			// with the selected remote files.
			dcontroller.setSource(files);
			dcontroller.setExt(remoteFS);
			
			TFile remoteDir = remoteFilepane.getCurrentDirectory();
			if(remoteDir!=null)
			{
				// The remote current directory is stored first as "account". The local target
				// written below either sits beside it or overwrites it, depending on the mode.
				String account = remoteDir.getAbsolutePath();
				if(account!=null)
				{
					HashMap dynamic = dcontroller.getParameters("dynamic");
					if(dynamic!=null)
					{
						dynamic.put("account", account);
					}
				}
			}
			TFile localDir = localFilepane.getCurrentDirectory();
			if(localDir!=null)
			{
				String localPath = localDir.getAbsolutePath();
				// As for uploads, a single selected local entry of type 1 replaces the current
				// local directory when useSelectedLocal is set.
				if(useSelectedLocal)
				{
					List localFiles = localFilepane.getSelectedFiles(false);
					if(localFiles!=null && localFiles.size()==1)
					{
						TFile tfile = (TFile)localFiles.get(0);
						// Type 1: directory
						if(tfile.getType()==TFile.FOLDER)
							localPath = tfile.getAbsolutePath();
					}
				}
				if(localPath!=null)
				{
					HashMap dynamic = dcontroller.getParameters("dynamic");
					// For modes containing "ftp", the local path goes under "localfolder", so
					// "account" keeps the remote path: account=/pub, localfolder=C:\dl. In http
					// and custom modes, the local path overwrites "account", which ends up as
					// C:\dl.
					if(mode.equalsIgnoreCase("ftp")||mode.equalsIgnoreCase("ftps") || mode.indexOf("ftp")!=-1)
					{
						if(dynamic!=null)
						{
							dynamic.put("localfolder", localPath);
						}
					}
					else if(mode.equalsIgnoreCase("http")||mode.equalsIgnoreCase("https"))
					{
						if(dynamic!=null)
						{
							dynamic.put("account", localPath);
						}
					}
					else
					{
						if(dynamic!=null)
						{
							dynamic.put("account", localPath);
						}
					}
				}
			}
			else
			{
				// With no current local directory, the local pane is reset to the default
				// directory. The download still begins, but without setting a local target.
				localFilepane.setCurrentDirectory(localFS.getDefaultDirectory());
			}
			
			dcontroller.begin();
		}
	}
	
	/**
	 * When pressed, refresh the contents of both panels and reset
	 * the status.
	 */
	public void processRefresh()
	{
		// The status goes back to waiting, so a cancel pressed after a refresh does nothing. Both
		// panes reload the directory they currently show.
		status = WAITING_STATUS;
		localFilepane.updateContent(localFilepane.getCurrentDirectory());
		remoteFilepane.updateContent(remoteFilepane.getCurrentDirectory());
	}
	
	/**
	 * Cancels the current upload or download process.
	 */
	public void processCancel()
	{
		// In the waiting status, neither controller is cancelled.
		if(status==UPLOADING_STATUS)
			controller.cancel();
		else if(status==DOWNLOADING_STATUS)
			dcontroller.cancel();
	}
	
	
	/**
	 * Method invoked when a remote command is started
	 */
	public void commandStarted(final TFileSystemEvent event)
	{
		// The start of a remote command disables the buttons and makes the bar indeterminate.
		// commandPerformed re-enables the buttons and makes the bar determinate.
		updateProgress(event, true, true, null);
	}
	
	/**
	 * Method invoked when a remote command has been completely executed
	 */
	public void commandPerformed(final TFileSystemEvent event)
	{
		updateProgress(event, false, false, null);
	}
	
	public void updateProgress(final TFileSystemEvent event, final boolean disable, final boolean indeterminate, final String msg)
	{
		// Swing components are touched only on the event dispatch thread. A call from any other
		// thread is queued with invokeLater and runs later on that thread.
		if(SwingUtilities.isEventDispatchThread())
		{
			_updateProgress(event, disable, indeterminate, msg);
		}
		else
		{
			SwingUtilities.invokeLater(new Runnable()
			{
				public void run()
				{
					_updateProgress(event, disable, indeterminate, msg);
				}
			});
		}
	}
	
	private void _updateProgress(final TFileSystemEvent event, final boolean disable, final boolean indeterminate, final String msg)
	{
		// The caller's message is shown first. A failed event carrying status text replaces it
		// below.
		if(msg!=null)
			fileProgressBar.setString(msg);
		// Beginning...
		if(disable)
		{
			// Both branches apply the same indeterminate flag. They differ only in whether the
			// buttons are disabled or re-enabled, and bp may still be null if an event arrives
			// before init has built it.
			if(bp!=null)
			{
				bp.disableButtons();
			}
			fileProgressBar.setIndeterminate(indeterminate);
		}
		// Ending...
		else
		{
			if(bp!=null)
			{
				bp.enableButtons();
			}
			
			fileProgressBar.setIndeterminate(indeterminate);
		}
		// Only an unsuccessful event with a non-null status changes the bar text. Successful
		// events leave the previous text in place.
		if(event!=null && !event.isSuccess() && event.getStatus()!=null)
		{
			fileProgressBar.setString(event.getStatus());
		}
		fileProgressBar.requestFocus();
	}
}
