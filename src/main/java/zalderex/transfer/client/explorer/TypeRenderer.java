/*
 * Renders the type column as an icon only, clearing any text. The up folder always gets its
 * configured icon. Otherwise a system icon from the TFileSystem takes precedence over the folder
 * and file icons, when a file system is set and returns a non-null icon. Values may be TFile
 * objects or plain Integer type codes; for Integers no system icon is looked up.
 */
package zalderex.transfer.client.explorer;

import java.awt.Component;

import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JTable;
import javax.swing.table.DefaultTableCellRenderer;

import zalderex.transfer.client.explorer.core.TFile;
import zalderex.transfer.client.explorer.core.TFileSystem;

/**
 * TypeRenderer extends the DefaultTableCellRenderer and displays
 * the TFile's type as icon. If the TFileSystem implementation has a provided
 * icon then the icon displays the TFile's type attribute.
 */
public class TypeRenderer extends DefaultTableCellRenderer {
	private ImageIcon fileicon = null;
	private ImageIcon foldericon = null;
	private ImageIcon upfoldericon = null;
	private TFileSystem fs = null;
	
	/**
	 * Sets the file icon
	 * @param fileicon file icon
	 */
	public void setFileIcon(ImageIcon fileicon) {
		this.fileicon = fileicon;
	}
	
	/**
	 * Sets the folder icon
	 * @param foldericon folder icon
	 */
	public void setFolderIcon(ImageIcon foldericon) {
		this.foldericon = foldericon;
	}
	
	/**
	 * Sets the up folder icon
	 * @param upfoldericon
	 */
	public void setUpFolderIcon(ImageIcon upfoldericon) {
		this.upfoldericon = upfoldericon;
	}
	
	/**
	 * Set the TFileSystem that provides the system icons
	 * @param fs the TFileSystem object
	 */
	public void setFileSystem(TFileSystem fs) {
		this.fs = fs;
	}
	
	/**
	 * Overwrite method to determine the image icon for the TFile type
	 */
	public Component getTableCellRendererComponent(JTable table, Object value, 
			boolean isSelected, boolean hasFocus, int row, int column) {
		super.getTableCellRendererComponent(table, value, isSelected, hasFocus, row, column);
		setBorder(null);
		// The superclass set the text to value.toString(); clearing it leaves only the icon.
		setText(null);
		
		// Null means no system icon, so the configured type icons are used instead.
		Icon icon = null;
		int type = TFile.FILE;
		if (value != null && value instanceof TFile) {
			TFile f = (TFile)value;
			type = f.getType();
			if (fs != null) {
				// Runs for every painted cell, so the file system lookup happens on each repaint.
				icon = fs.getSystemIcon(f);
			}
		} else if (value != null && value instanceof Integer) {
			// Integer codes use the same numbers as TFile types, so the column can show a bare
			// type code.
			type = (Integer)value;
		}
		
		// type 3: up folder, 1: folder, 0: file
		if (type == TFile.UPFOLDER) {
			setIcon(upfoldericon);
		} else if (icon != null) {
			setIcon(icon);
		} else if (type == TFile.FOLDER) {
			setIcon(foldericon);
		} else if (type == TFile.FILE) {
			setIcon(fileicon);
		} else {
			// No icon fits, so none is left over from the previous cell.
			setIcon(null);
		}

		return this;
	}

}
