/*
 * Renders a table cell as a date, taken from a TFile's last-modified time or from a Date value,
 * using the optional pattern.
 */
package zalderex.transfer.client.explorer;

import java.awt.Component;
import java.text.SimpleDateFormat;
import java.util.Date;

import javax.swing.JTable;
import javax.swing.table.DefaultTableCellRenderer;

import zalderex.transfer.client.explorer.core.TFile;

public class DateRenderer extends DefaultTableCellRenderer {

	private SimpleDateFormat sdf = null;
	
	private String pattern = null;
	
	public DateRenderer() {
		
	}
	
	public void setPattern(String pattern) {
		this.pattern = pattern;
		// The formatter is built once here, not on each render; an invalid pattern makes
		// SimpleDateFormat throw IllegalArgumentException.
		this.sdf = new SimpleDateFormat(this.pattern);
	}
	
	public String getPattern() {
		return this.pattern;
	}
	
	public Component getTableCellRendererComponent(JTable table, Object value, boolean selected, boolean hasFocus, int row, int column) {
		
		super.getTableCellRendererComponent(table, value, selected, hasFocus, row, column);
		// Removes the focus border set by the superclass call.
		this.setBorder(null);
		
		Date date = null;
		if (value != null && value instanceof TFile) {
			long ms = ((TFile)value).getLastModified();
			// A time of zero or below gives a blank cell instead of the 1970 epoch.
			if (ms > 0) {
				date = new Date(ms);
			}
		}
		else if (value != null && value instanceof Date) {
			date = (Date)value;
		}
		
		if (date != null) {
			if (this.sdf != null) {
				this.setText(this.sdf.format(date));
			}
			else {
				// When no pattern has been set, Date.toString supplies the text.
				this.setText(date.toString());
			}
		}
		else {
			this.setText("");
		}
		
		return this;
	}

}
