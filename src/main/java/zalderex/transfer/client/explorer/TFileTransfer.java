/*
 * Carries a dragged TFile together with the component it came from, so a drop target can tell
 * whether the drop lands on its own source. The flavor is a JVM-local object flavor, so transfers
 * work only inside the same Java VM. getTransferData returns the TFileTransfer itself rather than
 * the TFile, and TFileTransferHandler casts it to that type.
 */
package zalderex.transfer.client.explorer;

import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.datatransfer.UnsupportedFlavorException;
import java.io.IOException;

import javax.swing.JComponent;

import zalderex.transfer.client.explorer.core.TFile;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * TFileTransfer is a helper container class to transfer the TFile object from one
 * component to another and registers a Transferable.
 */
public class TFileTransfer implements Transferable {
	private static final Log log = LogFactory.getLog(TFileTransfer.class);
	public static DataFlavor FLAVOR = null;
	protected TFile file = null;
	/**
	 * Source component; TFileTransferHandler.importData compares it by identity to ignore drops on
	 * the same table.
	 */
	protected JComponent component = null;
	
	static {
		try {
			// The class parameter names TFile even though getTransferData returns this wrapper. A
			// ClassNotFoundException is only logged and leaves FLAVOR null.
			FLAVOR = new DataFlavor(DataFlavor.javaJVMLocalObjectMimeType+";class=zalderex.transfer.client.explorer.core.TFile");
		} catch (ClassNotFoundException e) {
			log.error(e);
		}
	}
	
	/**
	 * Sets the TFile and the JComponent if the TFile is present at the 
	 * given JComponent
	 * @param file TFile object
	 * @param component JComponent with the TFile object
	 */
	public TFileTransfer(TFile file, JComponent component) {
		this.file = file;
		this.component = component;
	}
	
	/**
	 * Returns the TFile
	 * @return file TFile object
	 */
	public TFile getTFile() {
		return file;
	}
	
	/**
	 * Returns the JComponent table
	 * @return component JComponent table
	 */
	public JComponent getComponent() {
		return component;
	}
	
	/**
	 * Sets the exact JComponent table
	 * @param component to set the correct table
	 */
	public void setComponent(JComponent component) {
		this.component = component;
	}
	
	/**
	 * @see java.awt.datatransfer.Transferable#getTransferDataFlavors()
	 */
	public DataFlavor[] getTransferDataFlavors() { 
		return new DataFlavor[] { FLAVOR }; 
	}
	
	/**
	 * @see java.awt.datatransfer.Transferable#isDataFlavorSupported(java.awt.datatransfer.DataFlavor)
	 */
	public boolean isDataFlavorSupported( DataFlavor flavor ) { 
		// DataFlavor equality compares MIME type and representation class, so any flavor built
		// from the same string matches.
		return FLAVOR.equals(flavor); 
	}
	
	/**
	 * @see java.awt.datatransfer.Transferable#getTransferData(java.awt.datatransfer.DataFlavor)
	 */	
	public Object getTransferData(DataFlavor flavor)
	    throws UnsupportedFlavorException, IOException {
	    // Requesting any other flavor throws UnsupportedFlavorException, as the Transferable
	    // contract requires.
	    if (! isDataFlavorSupported(flavor))
	    	throw new UnsupportedFlavorException(flavor);
	    return this;
	}
}
