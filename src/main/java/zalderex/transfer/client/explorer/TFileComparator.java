/*
 * Orders TFile entries for the explorer table. Entries of the same type compare by the selected
 * field. Entries of different types are grouped with the up folder first, then folders, then
 * files. TFileTableModel sets the sort field, and SortableHeaderRenderer reads it to place the
 * header arrow.
 */
package zalderex.transfer.client.explorer;

import java.util.Comparator;

import zalderex.transfer.client.explorer.core.TFile;

/**
 * TFileComparator sorts the TFile objects by name, date, size and type
 */
public class TFileComparator implements Comparator {
	public static int FILENAME_SORT = 0;
	public static int SIZE_SORT = 1;
	public static int DATE_SORT = 2;
	
	private int sortField = FILENAME_SORT;

	/**
	 * Returns the current sort field
	 * @return the currently sort field
	 */
	public int getSortField() {
		return sortField;
	}
	
	/**
	 * Sort the TFile objects by type, name, size or date.
	 * @param sortField the field to sort
	 */
	public void setSortField(int sortField) {
		this.sortField = sortField;
	}
	
	/**
	 * Overwrite the compare method of Comparator
     * @see java.util.Comparator#compare(java.lang.Object, java.lang.Object)
     * @param o1 the 1st TFile
     * @param o2 the 2nd TFile
     * @return int the correct sort order
     */
    public int compare(Object o1, Object o2) {
    	int result = 0;
    	// Nulls and objects that are not TFiles compare as equal (0).
    	if (o1 != null && o1 instanceof TFile && o2 != null && o2 instanceof TFile) {
    		TFile t1 = (TFile)o1;
    		TFile t2 = (TFile)o2;
    			    		
			// Any sort field other than date or size, including unknown values, falls back to a
			// case-insensitive name comparison.
			if (t1.getType() == t2.getType()) {
				// check if sort by date or size or name else check by name
				if (sortField == DATE_SORT) {
					// Oldest first; since Collections.sort is stable, equal timestamps keep their
					// previous relative order.
					if (t1.getLastModified() < t2.getLastModified()) {
						result = -1;
					} else if (t1.getLastModified() == t2.getLastModified()) {
						result = 0;
					} else {
						result = 1;
					}
				} else if (sortField == SIZE_SORT) {
					// Smallest first; sizes are compared as returned, including for folders.
					if (t1.getSize() < t2.getSize()) {
						result = -1;
					} else if (t1.getSize() == t2.getSize()) {
						result = 0;
					} else {
						result = 1;
					}
				} else {
					// check TFile name
					result = t1.getName().toLowerCase().compareTo(t2.getName().toLowerCase());
				}
			} else if (t1.getType() == TFile.UPFOLDER) {
				// always display up folder (type 3) as first
				result = -1;
			} else if (t1.getType() == TFile.FOLDER 
					&& t2.getType() == TFile.FILE) {
				// always display folders (type 1) before files (type 0)
				result = -1;
			} else {
				// Covers a file before a folder, anything before an up folder, and any other type
				// pairing; for example compare(file, folder) is 1.
				result = 1;
			}
    	}
    
       	return result;
    }
}
