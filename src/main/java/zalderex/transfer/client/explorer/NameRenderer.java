/*
 * Renders a table cell as a TFile's name, or as the string itself when the value is a String, and
 * draws it without a cell border.
 */
package zalderex.transfer.client.explorer;

import java.awt.Component;

import javax.swing.JTable;
import javax.swing.table.DefaultTableCellRenderer;

import zalderex.transfer.client.explorer.core.TFile;

public class NameRenderer extends DefaultTableCellRenderer
{
	/**(non-Javadoc)
	 * @see javax.swing.table.TableCellRenderer#getTableCellRendererComponent(javax.swing.JTable, java.lang.Object, boolean, boolean, int, int)
	 */
	public Component getTableCellRendererComponent(JTable table, Object value,
			boolean isSelected, boolean hasFocus, int row, int column)
	{
		// The parent call applies the selection colors and font first. The border is cleared
		// afterwards, so a focused cell never shows the Table.focusCellHighlightBorder.
		super.getTableCellRendererComponent(table, value, isSelected, hasFocus,
				row, column);
		// Removing the cell border
		setBorder(null);
		// Getting the text depending on its TableCell object
		String text = null;
		// Any other value, including null, leaves the cell text null.
		if(value!=null && value instanceof TFile)
			text = ((TFile)value).getName();
		else if(value!=null && value instanceof String)
			text = (String)value;
		setText(text);
		return this;
	}

}
