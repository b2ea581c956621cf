/*
 * Table model that shows a list of TFile entries as rows, returning the whole TFile for every
 * column, and sorts that list in place with its own TFileComparator. The sortByName, sortByDate
 * and sortBySize methods set the comparator's field before sorting. SortableHeaderRenderer reads
 * the same comparator to choose the arrow column. Neither setData nor sort fires a table change
 * event, so callers must notify the table after changing or sorting the data.
 */
package zalderex.transfer.client.explorer;

import java.util.Collections;
import java.util.List;
import java.util.Vector;

import javax.swing.table.AbstractTableModel;

import zalderex.transfer.client.explorer.core.TFile;

/**
 * TFileTableModel presents the TFile objects in a table grid.
 */
public class TFileTableModel extends AbstractTableModel {
	private TFileComparator sorter = null;
	private Object[] columnNames = null;
	/**
	 * Held by reference: sorting reorders the caller's list itself, and getData returns that same
	 * list.
	 */
	private List sdata = null;
	
	/**
	 * Constructor to define the table columns and create the sorter.
	 * @param columns The column header names of the table
	 */
	public TFileTableModel(Vector columns) {
		this.sorter = new TFileComparator();	
		// The column names become an array, so each element must be a String for getColumnName.
		this.columnNames = columns.toArray();
	}

	/**
	 * Returns the sorter implementation of the TFileComparator to sort 
	 * the table.
	 * @return sorter the sorter of this table model
	 */
	public TFileComparator getSorter() {
		return sorter;
	}

	/**
	 * Sets the content of the table
	 * @param sdata the sorted data
	 */
	public void setData(List sdata) {
		this.sdata = sdata;
	}
	
	/**
	 * Returns the sorted data
	 * @return sorted data list
	 */
	public List getData() {
		return this.sdata;
	}
	
	/**
	 * Returns the column count
	 */
	public int getColumnCount() {
		return columnNames.length;
	}

	/**
	 * Returns the row count depending on the list length
	 */
	public int getRowCount() {
		int count = 0;
		if (sdata != null) {
			count = sdata.size();
		}
		return count;
	}

	/**
	 * Returns the name of the given column
	 */
	public String getColumnName(int column) {
		// A column name that is not a String throws ClassCastException here.
		return (String)columnNames[column];
	}

	/**
	 * Returns the correct TFile object of the given row and column
	 */
	public Object getValueAt(int rowIndex, int columnIndex) {
		// Every column gets the whole TFile, and each column's renderer picks what to show. Rows
		// out of range and elements that are not TFiles yield null.
		TFile t = null;
		
		if (sdata != null && rowIndex >= 0 && rowIndex < sdata.size()) {
			Object obj = sdata.get(rowIndex);
			if (obj instanceof TFile) {
				t = (TFile)obj;
			}
		}
		
		return t;
	}

	/**
	 * Returns always false since the whole row is not editable
	 */
	public boolean isCellEditable(int rowIndex, int columnIndex) {
		return false;
	}

	/**
	 * Does nothing since the cells are not editable
	 */
	public void setValueAt(Object value, int rowIndex, int columnIndex) {
		// not implemented
	}

	/**
	 * Sorts the table content by name
	 * @param ascending if sort mode ascending then true else false.
	 */
	public void sortByName(boolean ascending) {
		sorter.setSortField(TFileComparator.FILENAME_SORT);
		sort(ascending);
	}

	/**
	 * Sorts the table content by date
	 * @param ascending sort ascending mode then true else false
	 */
	public void sortByDate(boolean ascending) {
		sorter.setSortField(TFileComparator.DATE_SORT);
		sort(ascending);

	}

	/**
	 * Sorts the table by size
	 * @param ascending sort ascending mode then true else false
	 */
	public void sortBySize(boolean ascending) {
		sorter.setSortField(TFileComparator.SIZE_SORT);
		sort(ascending);
	}

	/**
	 * Sort the list either in ascending or descending mode
	 * @param ascending if sort in ascending mode then true else false
	 */
	public void sort(boolean ascending) {
		if (sdata != null) {
			// The list is sorted ascending first and then reversed for a descending sort.
			// Reversing also flips the type grouping, so files come first and the up folder last.
			Collections.sort(sdata, sorter);
			if (ascending == false) {
				// reverse sorting
				Collections.reverse(sdata);
			}
		}
	}

}
