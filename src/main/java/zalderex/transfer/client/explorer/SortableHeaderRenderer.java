/*
 * Adds a triangle icon to header cells built by a wrapped renderer, marking the sorted column. For
 * each header cell it delegates rendering. If the result is a JLabel, it sets the label's
 * alignment and asks getHeaderRendererIcon for an icon. That method reads the sort field from the
 * sorter of the table's TFileTableModel. Only the column matching that field gets an Arrow; the
 * others get a null icon. The direction drawn comes from the ascending flag held here, which
 * callers set separately from the model's sort.
 */
package zalderex.transfer.client.explorer;

import java.awt.Color;
import java.awt.Component;
import java.awt.Graphics;

import javax.swing.Icon;
import javax.swing.JLabel;
import javax.swing.JTable;
import javax.swing.table.TableCellRenderer;

/**
 * SortableHeaderRenderer renders the table header cell to display the 
 * sort direction (ascending/descending) and the correct type (file, size and date).
 */
public class SortableHeaderRenderer implements TableCellRenderer {
	/**
	 * Delegate that builds the header component; this class only restyles its result.
	 */
	private TableCellRenderer tableCellRenderer = null;
	
	private int align = JLabel.LEFT;
	private boolean ascending = false;

	/**
	 * Constructor to set a table cell renderer
	 * @param tableCellRenderer
	 */
	public SortableHeaderRenderer(TableCellRenderer tableCellRenderer) {
		this.tableCellRenderer = tableCellRenderer;
	}

	/**
	 * Sets the horizontal alignment of the text (LEFT, CENTER, RIGHT).
	 * Default LEFT
	 */
	public void setHorizontalAlignment(int align) {
		this.align = align;
	}
	
	/**
	 * Returns true if the arrow is displayed in ascending mode
	 * @return true for ascending mode
	 */
	public boolean isAscending() {
		return ascending;
	}
	
	/**
	 * Sets the boolean to display the correct arrow on the table header
	 * @param ascending if true ascending else descending
	 */
	public void setAscending(boolean ascending) {
		this.ascending = ascending;
	}
	
	/**
	 * Returns correct column header cell renderer
	 * @see javax.swing.table.TableCellRenderer#getTableCellRendererComponent(javax.swing.JTable, java.lang.Object, boolean, boolean, int, int)
	 */
	public Component getTableCellRendererComponent(JTable table, Object value,
			boolean isSelected, boolean hasFocus, int row, int column) {
		Component c = tableCellRenderer.getTableCellRendererComponent(table, value, isSelected, hasFocus, row, column);
		
		// Components that are not labels are returned untouched, without an arrow.
		if (c instanceof JLabel) {
			JLabel label = (JLabel)c;
			// Places the text left of the icon, so the arrow sits after the column title.
			label.setHorizontalTextPosition(JLabel.LEFT);
			label.setAlignmentX(JLabel.LEFT);
			label.setHorizontalAlignment(this.align);
			// The view column is converted to its model index so the arrow follows the right
			// column after columns are dragged. The table model must be a TFileTableModel, or the
			// cast fails.
			label.setIcon(getHeaderRendererIcon(table.convertColumnIndexToModel(column), (TFileTableModel)table.getModel(), label.getFont().getSize()));
		}
		
		return c;
	}

	/**
	 * draws an arrow on the table header cell
	 * @param column column id
	 * @param model table model to sort
	 * @param fontSize font arrow size
	 * @return arrow image
	 */
	protected Icon getHeaderRendererIcon(int column, TFileTableModel model,
			int fontSize) {
		Arrow arrow = null;
		TFileComparator sorter = model.getSorter();
		
		// Model columns 1, 2 and 3 pair with name, size and date sorting; priority 0 gives a
		// full-size arrow.
		if (sorter.getSortField() == TFileComparator.FILENAME_SORT 
			&& column == 1) {
			arrow = new Arrow(ascending, fontSize, 0);
		} else if (sorter.getSortField() == TFileComparator.SIZE_SORT 
			&& column == 2) {
			arrow = new Arrow(ascending, fontSize, 0);
		} else if (sorter.getSortField() == TFileComparator.DATE_SORT 
			&& column == 3) {
			arrow = new Arrow(ascending, fontSize, 0);
		}
		
		return arrow;
	}

	/**
	 * Arrow is an icon to display the sort direction in the 
	 * TFile table view.
	 */
	private static class Arrow implements Icon {
		private boolean descending;
		private int size;
		private int priority;

		/**
		 * Constructor
		 * @param descending if true then descending
		 * @param size font arrow size
		 * @param priority
		 */
		public Arrow(boolean descending, int size, int priority) {
			this.descending = descending;
			this.size = size;
			this.priority = priority;
		}

		/**
		 * Paints the arrow for the table header cell
		 * @see javax.swing.Icon#paintIcon(java.awt.Component, java.awt.Graphics, int, int)
		 */
		public void paintIcon(Component c, Graphics g, int x, int y) {
			// Colors are derived from the component's background so the edges match the header;
			// GRAY is used when there is no component.
			Color color = c == null ? Color.GRAY : c.getBackground();
			// In a compound sort, make each succesive triangle 20% 
			// smaller than the previous one. 
			int dx = (int)(size/2 * Math.pow(0.8, priority));
			// A positive dy puts the apex below the horizontal edge, pointing down; a negative dy
			// puts it above.
			int dy = descending ? dx : -dx;
			// Align icon (roughly) with font baseline. 
			y = y + 5 * size / 6 + (descending ? -dy : 0);
			// A second line one pixel toward the apex thickens each edge.
			int shift = descending ? 1 : -1;
			// Translating lets every line use coordinates relative to the icon origin; the
			// matching translate at the end restores the shared Graphics.
			g.translate(x, y);
			
			// Right diagonal.
			g.setColor(color.darker());
			g.drawLine(dx / 2, dy, 0, 0);
			g.drawLine(dx / 2, dy + shift, 0, shift);

			// Left diagonal.
			g.setColor(color.brighter());
			g.drawLine(dx / 2, dy, dx, 0);
			g.drawLine(dx / 2, dy + shift, dx, shift);

			// Horizontal line.
			if (descending) {
				g.setColor(color.darker().darker());
			} else {
				g.setColor(color.brighter().brighter());
			}
			g.drawLine(dx, 0, 0, 0);

			// Restores the base color on the shared Graphics before returning.
			g.setColor(color);
			g.translate(-x, -y);
		}

		/**
		 * Returns the icon width
		 */
		public int getIconWidth() {
			// The icon is square and as wide as the font size, though the triangle itself spans
			// only half that width.
			return size;
		}

		/**
		 * Returns the icon height
		 */
		public int getIconHeight() {
			return size;
		}
	}		
}
