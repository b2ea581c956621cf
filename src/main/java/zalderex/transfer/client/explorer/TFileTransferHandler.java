/*
 * Handles drag and drop between the explorer tables. A drag wraps the selected row's TFile in a
 * TFileTransfer, and dropping it on the other table starts a transfer through ExplorerTransferUI.
 * A dragged LocalTFile triggers processUpload and any other TFile triggers processDownload, each
 * only if the matching button resource is configured. The selectFolder flag is read once from the
 * "dnd.selectfolderastarget" resource at construction and passed unchanged to both calls. Only the
 * TFileTransfer flavor is accepted, and copy is the only source action offered.
 */
package zalderex.transfer.client.explorer;

import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.datatransfer.UnsupportedFlavorException;
import java.io.IOException;

import javax.swing.JComponent;
import javax.swing.JTable;
import javax.swing.TransferHandler;

import zalderex.transfer.client.explorer.core.TFile;
import zalderex.transfer.client.explorer.local.LocalTFile;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * TFileTransferHandler handles the TFile transfer to support drag and drop in the 
 * transfer explorer
 */
public class TFileTransferHandler extends TransferHandler {
	private static final Log log = LogFactory.getLog(TFileTransferHandler.class);
	private ExplorerTransferUI loader = null;
	private boolean selectFolder = false;
	
	/**
	 * Construct a TFileTransferHandler object to support drag and drop into the 
	 * ExplorerTransferUI.
	 * @param loader the ExplorerTransferUI
	 */
	public TFileTransferHandler(ExplorerTransferUI loader) {
		this.loader = loader;
		// The match ignores case, so "TRUE" or "true" enables it; any other value or a missing
		// resource leaves it false.
		String sf = loader.getResource("dnd.selectfolderastarget");
		if (sf != null && sf.equalsIgnoreCase("true")) {
			selectFolder = true;
		}
	}
	
	/**
	 * Overwrite method to create a TFileTransfer object for transfering the TFile object
	 * @see javax.swing.TransferHandler#createTransferable(javax.swing.JComponent)
	 * @param c the JComponent to add the TFileTransfer
	 * @return the TFileTransfer object for drag and drop support
	 */
	protected Transferable createTransferable(JComponent c) {
		// Assumes a JTable backed by TFileTableModel with a row selected. The selected view row is
		// used directly as a list index, which matches because the model sorts its own list.
		JTable table = (JTable)c;
		int row = table.getSelectedRow();
		TFile file = (TFile)((TFileTableModel)table.getModel()).getData().get(row);
		return new TFileTransfer(file, c);
	}
	
	/**
	 * Method to support only the copy operation
	 * @see javax.swing.TransferHandler#getSourceActions(javax.swing.JComponent)
	 * @return TransferHandler.COPY
	 */
	public int getSourceActions(JComponent c) {
		// Only COPY is offered, so Swing never requests a move from the source table.
		return TransferHandler.COPY;
	}
	
	/**
	 * Checks the given flavors for the TFile flavor.
	 * @param flavors supported FLAVOR
	 * @return true for supported FLAVOR else false
	 */
	protected boolean hasTFileFlavor(DataFlavor[] flavors) {
		for (int i = 0; i < flavors.length; i++) {
			if (TFileTransfer.FLAVOR.equals(flavors[i])) {
				return true;
			}
		}
		return false;
	}
	
	/**
     * This method is called to transfer the data from the component and to
     * initiate the upload or download.
     * @param c component to transfer
     * @param t the data to import
     * @return true if the data was inserted into the component, false otherwise
     */
	public boolean importData(JComponent c, Transferable t) {
		// Data without the TFile flavor, such as files dragged in from outside the application, is
		// refused.
		if (this.hasTFileFlavor(t.getTransferDataFlavors())) {
			try {
				TFileTransfer transfer = (TFileTransfer)t.getTransferData(TFileTransfer.FLAVOR);
				// if component the same no import
				if (c != transfer.getComponent()) {
					if (transfer.getTFile() instanceof LocalTFile) {
						// If the button resource is missing, this transfer direction is also off
						// for drag and drop.
						if (loader.getResource("button.start") != null) {
							loader.processUpload(selectFolder);
						} else {
							log.debug("Upload disabled");
						}
					} else {
						if (loader.getResource("button.down") != null) {
							loader.processDownload(selectFolder);
						} else {
							log.debug("Download disabled");
						}
						
					}
				} else {
					log.debug("Cannot import on the same component");				
				}
				// Returns true whenever the transfer data could be read, even if no upload or
				// download started.
				return true;
			} catch (UnsupportedFlavorException e) {
				log.error(e);
			} catch (IOException e) {
				log.error(e);
			}
		}
		
		// Reached when the flavor is absent or reading the data failed.
		return false;
	}
	  
	/**
     * This method is called to check whether the component
     * accepts the given data flavors.
     * @param c The component to import the data to
     * @param flavors The data flavors to be imported
     */
	public boolean canImport(JComponent c, DataFlavor[] flavors) {
		// Accepts by flavor alone; the same-component case is only filtered in importData, so a
		// drop over the source table still shows as allowed.
		return this.hasTFileFlavor(flavors);
	}
}
