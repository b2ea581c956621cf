/*
 * Renders a table cell as a readable size: a TFile of type 0 or a Long becomes a scaled number
 * plus a unit label, and anything else becomes blank. The unit labels are all optional and are set
 * from outside. getUnit climbs from bytes to kilobytes, megabytes and gigabytes, taking each step
 * only when the size exceeds that unit and its label is set. One shared DecimalFormat formats
 * every scaled value, so changing it through setSizeDecimalFormat affects all units at once.
 */
package zalderex.transfer.client.explorer;

import java.awt.Component;
import java.text.DecimalFormat;

import javax.swing.JTable;
import javax.swing.table.DefaultTableCellRenderer;

import zalderex.transfer.client.explorer.core.TFile;

/**
 * SizeRenderer extends the DefaultTableCellRenderer and displays
 * the TFile's size with correctly formatted size format.
 */
public class SizeRenderer extends DefaultTableCellRenderer {
	private String bytesPattern = null;
	private String kilobytesPattern = null;
	private String megabytesPattern = null;
	private String gigabytesPattern = null;
	private DecimalFormat dformat = null;
	
	/**
	 * Constructor sets the default DecimalFormat for float values
	 */
	public SizeRenderer() {
		// One decimal place: 1536 bytes divided by 1024 prints as 1.5.
		dformat = new DecimalFormat("0.0");
	}
	
	/**
	 * Returns the decimal format
	 * @return decimal format
	 */
	public DecimalFormat getSizeDecimalFormat() {
		return dformat;
	}
	
	/**
	 * Set the decimal format
	 * @param pattern decimal format
	 */
	public void setSizeDecimalFormat(String pattern) {
		// A null pattern keeps the current format instead of failing.
		if (pattern != null) {
			dformat = new DecimalFormat(pattern);		
		}
	}
	
	/**
	 * Sets the localized byte units
	 */
	public void setB(String bytesPattern) {
		this.bytesPattern = bytesPattern;
	}
	
	/**
	 * Returns the localized byte units
	 * @return pattern byte unit
	 */
	public String getB() {
		return bytesPattern;
	}
	
	/**
	 * Sets the localized kilobyte units
	 */
	public void setKB(String kilobytesPattern) {
		this.kilobytesPattern = kilobytesPattern;
	}
	
	/**
	 * Returns the localized kilobytes units
	 * @return pattern kilobyte unit
	 */
	public String getKB() {
		return kilobytesPattern;
	}
	
	/**
	 * Sets the localized megabyte units
	 */
	public void setMB(String megabytesPattern) {
		this.megabytesPattern = megabytesPattern;
	}
	
	/**
	 * Returns the localized megabyte units
	 * @return pattern megabyte unit
	 */
	public String getMB() {
		return megabytesPattern;
	}
	
	/**
	 * Sets the localized gigabyte units
	 */
	public void setGB(String gigabytesPattern) {
		this.gigabytesPattern = gigabytesPattern;
	}
	
	/**
	 * Returns the localized gigabyte units
	 * @return pattern gigabyte unit
	 */
	public String getGB() {
		return gigabytesPattern;
	}
	/**
	 * Overrides the method to render the TFile with a nice unit for the TFile
	 * size and the type (byte/KB/MB/GB).
	 * @see javax.swing.table.DefaultTableCellRenderer#getTableCellRendererComponent(javax.swing.JTable, java.lang.Object, boolean, boolean, int, int)
	 */
	public Component getTableCellRendererComponent(JTable table, Object value, 
			boolean isSelected, boolean hasFocus, int row, int column) {
		// The superclass call applies table colors and selection state, and sets the text to
		// value.toString(); the setText below always replaces that text.
		super.getTableCellRendererComponent(table, value, isSelected, hasFocus, row, column);
		// Drops the focus border the superclass may add, so a focused size cell looks like the
		// others.
		setBorder(null);

		// -1 marks "no size", so folders, up folders and unsupported values render as an empty
		// cell.
		long size = -1;
		if (value != null && value instanceof TFile) {
			TFile f = (TFile)value;
			// type 0: plain file
			if (f.getType() == TFile.FILE) {
				size = f.getSize();
			}
		} else if (value != null && value instanceof Long) {
			size = (Long)value;
		}
		
		if (size >= 0) {
			setText(getUnit(size));
		} else {
			setText("");
		}
	
		return this;
	
	}
	
	/**
	 * Returns a label that describes the size (kb, mb, gb).
	 * @param sizeInBytes The file size in bytes
	 * @return the pretty format string
	 */
	public String getUnit(long sizeInBytes) {
		// Binary units: 1024, 1048576 and 1073741824 bytes.
		double kilobyte = 1024;
		double megabyte = kilobyte * kilobyte;
    	double gigabyte = megabyte * kilobyte;
		
    	// With a bytes label, the raw count is printed unscaled, for example 512 bytes as 512 plus
    	// that label.
    	String text = String.valueOf(sizeInBytes);
    	String bytesPattern = this.bytesPattern;
    	
    	// With no bytes label but a kilobytes label, even small sizes are shown in kilobytes; 512
    	// bytes becomes 0.5 plus the kilobytes label.
    	if (this.bytesPattern == null && kilobytesPattern != null) {
    		text = dformat.format(sizeInBytes / kilobyte);
    		bytesPattern = kilobytesPattern;
    	}
    	
		// The comparisons are strict, so exactly 1024 bytes stays in bytes, and each larger unit
		// overrides the previous one. A step with no label is skipped, so with only a kilobytes
		// label 5 MB shows as 5120.0 kilobytes.
		if (sizeInBytes > kilobyte && kilobytesPattern != null) {
			bytesPattern = kilobytesPattern;
			text = dformat.format(sizeInBytes / kilobyte);
		} 
		
		if (sizeInBytes > megabyte && megabytesPattern != null) {
			bytesPattern = megabytesPattern;
		    text = dformat.format(sizeInBytes / megabyte);
		}

		if (sizeInBytes > gigabyte && gigabytesPattern != null) {
			bytesPattern = gigabytesPattern;
		    text = dformat.format(sizeInBytes / gigabyte);
		}
		
		// With no label set at all, the number stands alone.
		if (bytesPattern == null) {
			return text;
		}
		return new StringBuffer().append(text).append(" ").append(bytesPattern).toString();
	}
		

}
