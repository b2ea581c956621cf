/*
 * Shows the folders of a combo box by readable names that are computed once, at construction, from
 * the file system. The names list is parallel to folders by index. Rendering looks a name up by
 * row index, or, for the combo's own displayed value, by the folder's position in the list.
 */
package zalderex.transfer.client.explorer;

import java.awt.Component;
import java.awt.Dimension;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import javax.swing.BorderFactory;
import javax.swing.JList;
import javax.swing.plaf.basic.BasicComboBoxRenderer;

import zalderex.transfer.client.explorer.core.TFile;
import zalderex.transfer.client.explorer.core.TFileSystem;

public class ComboBoxRenderer extends BasicComboBoxRenderer {

	private TFileSystem fs = null;
	
	private List names = null;
	private List folders = null;
	
	public ComboBoxRenderer(TFileSystem fs, List folders) {
		
		this.fs = fs;
		this.folders = folders;
		
		this.setOpaque(true);
		this.setBorder(BorderFactory.createEmptyBorder(1, 2, 1, 1));
		
		// fetch folder names
		if (this.folders != null && this.folders.size() > 0) {
			String name = null;
			String description = null;
			
			String absName = null;
			TFile folder = null;
			
			this.names = new ArrayList();
			
			for (Iterator it=this.folders.iterator(); it.hasNext();) {
				folder = (TFile)it.next();
				
				name = this.fs.getSystemDisplayName(folder);
				if ( name == null || name.equals("")) {
					description = this.fs.getSystemTypeDescription(folder);
					if (description == null || description.equals("")) {
						name = folder.getAbsolutePath();
					}
					else {
						absName = folder.getAbsolutePath();
						name = new StringBuffer()
							.append(description)
							.append(" (")
							.append(absName)
							.append(")")
							.toString()
							;
					}
				}
				
				// Position i in names always matches folder i, which rendering depends on.
				this.names.add(name);
				
			}
		}
		
	}
	
	public Dimension getPreferredSize() {
		// A fixed width of 15 keeps long folder names from setting the preferred width, while the
		// height still comes from the base renderer.
		return new Dimension(15, super.getPreferredSize().height);
	}
	
	public Component getListCellRendererComponent(JList jList, Object o, int index, boolean selected, boolean hasFocus) {
		// Sets colours and font, and gives o's default text, which is replaced below when a name
		// is found.
		super.getListCellRendererComponent(jList, o, index, selected, hasFocus);
	
		if (index >= 0 && index < this.names.size()) {
			this.setText( (String)this.names.get(index) );
		}
		else if (index == -1) {
			// editable combobox
			int pos = this.folders.indexOf(o);
			// Index -1 renders the combo's selected value; its name is found by locating o in
			// folders with equals.
			if (pos >= 0) {
				this.setText( (String)this.names.get(pos) );
			}
		}
		
		return this;
	}
}
