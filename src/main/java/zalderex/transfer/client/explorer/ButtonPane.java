/*
 * Builds the explorer's strip of transfer buttons: refresh, upload, download and cancel, plus an
 * optional custom icon, and switches which of them are enabled while transfers run. A button
 * exists only when its "button.*" resource is configured. The constructor registers this pane with
 * both the upload and download controllers, so their callbacks drive the button states. loadUI
 * builds the components and must run after setHorizontalAlignment for that choice to apply. Every
 * button sends its clicks to the loader, and its action command constant tells the loader which
 * button fired.
 */
package zalderex.transfer.client.explorer;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.util.List;

import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;

import zalderex.transfer.client.core.ClientException;
import zalderex.transfer.client.core.TransferListener;

public class ButtonPane extends JPanel implements TransferListener {

	/**
	 * Action commands set on the buttons; the loader listens to all four buttons and uses these
	 * strings to tell them apart.
	 */
	public static final String UPLOAD_BUTTON = "UPLOAD_BUTTON";
	public static final String DOWNLOAD_BUTTON = "DOWNLOAD_BUTTON";
	public static final String CANCEL_BUTTON = "CANCEL_BUTTON";
	public static final String REFRESH_BUTTON = "REFRESH_BUTTON";
	
	/**
	 * Supplies resource strings, icon loading through getConf, both transfer controllers, and acts
	 * as the ActionListener of every button.
	 */
	private ExplorerTransferUI loader = null;
	
	/**
	 * Each button stays null when its resource key is absent; enableButtons and disableButtons
	 * skip null buttons.
	 */
	private JButton start = null;
	private JButton down = null;
	private JButton cancel = null;
	private JButton refresh = null;
	
	/**
	 * Read only in loadUI, so changing it after loadUI has no effect on the layout.
	 */
	private boolean horizontalAlignment = false;
	
	/**
	 * Registration happens before loadUI, so a transfer event that arrives earlier finds null
	 * buttons and changes nothing.
	 */
	public ButtonPane(ExplorerTransferUI loader) {
		this.loader = loader;
		this.loader.getUploadController().addTransferListener(this);
		this.loader.getDownloadController().addTransferListener(this);
	}
	
	public void loadUI() {
		this.setLayout(new GridBagLayout());
		
		// On the horizontal path, "panel.flowlayout" equal to "true" in any case selects
		// FlowLayout; a missing value or any other value selects absolute placement.
		if (this.horizontalAlignment) {
			String value = this.loader.getResource("panel.flowlayout");
			if (value != null && value.equalsIgnoreCase("true")) {
				this.loadHorizontalLayout(true);
			}
			else {
				this.loadHorizontalLayout(false);	
			}
			
		}
		else {
			this.loadVerticalLayout();
		}
		
		// Starts in the idle state: cancel disabled, all other buttons enabled.
		this.enableButtons();
	}
	
	/**
	 * Stacks each component in its own row of column 0; rowID advances only after a successful
	 * add, so absent buttons leave no gaps, e.g. with only start and cancel configured they land
	 * in rows 0 and 1.
	 */
	public void loadVerticalLayout() {
		int rowID = 0;
		GridBagConstraints gbc = new GridBagConstraints();
		gbc.weightx = 1.0D;
		gbc.insets = new Insets(5,5,5,5);
		gbc.gridx = 0;
		gbc.gridy = rowID ++;
		gbc.anchor = GridBagConstraints.CENTER;
		
		if (this.addRefresh(this, gbc)) {
			gbc.gridy = rowID ++;
		}
		if (this.addUpload(this, gbc)) {
			gbc.gridy = rowID ++;
		}
		if (this.addDownload(this, gbc)) {
			gbc.gridy = rowID ++;
		}
		if (this.addCancel(this, gbc)) {
			gbc.gridy = rowID ++;
		}
		
		if (this.addIcon(this, gbc)) {
			gbc.gridy = rowID ++;
		}
	
	}
	
	/**
	 * Places the buttons in an inner panel at column 0, anchored west, and the custom icon at
	 * column 1, anchored east, of this GridBag pane.
	 */
	private void loadHorizontalLayout(boolean flowLayout) {
		
		JPanel pane = new JPanel();
		Color bg = this.getBackground();
		if (bg != null) {
			pane.setBackground(bg);
		}
		if (flowLayout) {
			pane.setLayout(new FlowLayout(FlowLayout.LEFT));
		}
		else {
			// With no layout manager the buttons are positioned by setBounds below, after they
			// have been added.
			pane.setLayout(null);
		}
		
		// Null constraints suffice because the inner pane uses FlowLayout or no layout at all.
		this.addRefresh(pane, null);
		this.addUpload(pane, null);
		this.addDownload(pane, null);
		this.addCancel(pane, null);
		
		// set layout for pane
		if (!flowLayout) {
			int x = 0;
			int y = 0;
			
			int width = 0;
			int height = 0;
			
			// Array order gives the left-to-right order.
			JButton[] buttons = new JButton[] {refresh, start, down, cancel};
			
			// Buttons sit edge to edge at y 0, each sized to its normal icon, or to its preferred
			// size when it has none; e.g. icons 24 and 32 wide put the second at x 24 and make the
			// total width 56.
			for(int i=0; i<buttons.length; i++) {
					
				if (buttons[i] != null) {
					width = buttons[i].getIcon() != null ? buttons[i].getIcon().getIconWidth()
							: buttons[i].getPreferredSize().width;
					height = buttons[i].getIcon() != null ? buttons[i].getIcon().getIconHeight()
							: buttons[i].getPreferredSize().height;
			
					buttons[i].setBounds(x, y, width, height);
					
					x = x + width;
				}
				
			}
			
			// Width is the summed button widths and height is that of the last button placed; fixing
			// all four sizes makes GridBag give the inner panel exactly this size.
			Dimension dim = new Dimension(x, height);
			pane.setSize(dim);
			pane.setMinimumSize(dim);
			pane.setMaximumSize(dim);
			pane.setPreferredSize(dim);
			
		}
		
		GridBagConstraints gbc = new GridBagConstraints();
		gbc.weightx = 1.0D;
		gbc.insets = new Insets(1,1,1,1);
		gbc.gridx = 0;
		gbc.gridy = 0;
		gbc.anchor = GridBagConstraints.WEST;
		
		this.add(pane, gbc);
		
		// Reusing gbc is fine because GridBagLayout copies the constraints when a component is
		// added.
		gbc.gridx = 1;
		gbc.anchor = GridBagConstraints.EAST;
		
		this.addIcon(this, gbc);
	
	}
	
	/**
	 * Whether the button exists depends only on whether its resource key resolves; the true result
	 * lets loadVerticalLayout advance to the next row. addUpload, addDownload and addCancel follow
	 * the same pattern.
	 */
	private boolean addRefresh(JPanel pane, GridBagConstraints gbc) {
		
		boolean buttonAdded = false;
		
		if (this.loader.getResource("button.refresh") != null) {
			// refresh
			this.refresh = this.getButton("button.refresh");
			this.refresh.setActionCommand(REFRESH_BUTTON);
			this.refresh.addActionListener(this.loader);
			pane.add(this.refresh, gbc);
			buttonAdded = true;
		}
			
		return buttonAdded;				
	}
	
	private boolean addUpload(JPanel pane, GridBagConstraints gbc) {
		
		boolean buttonAdded = false;
		
		if (this.loader.getResource("button.start") != null) {
			// start
			this.start = this.getButton("button.start");
			this.start.setActionCommand(UPLOAD_BUTTON);
			this.start.addActionListener(this.loader);
			pane.add(this.start, gbc);
			buttonAdded = true;
		}
			
		return buttonAdded;
		
	}
	
	private boolean addDownload(JPanel pane, GridBagConstraints gbc) {
		
		boolean buttonAdded = false;
		
		if (this.loader.getResource("button.down") != null) {
			// down
			this.down = this.getButton("button.down");
			this.down.setActionCommand(DOWNLOAD_BUTTON);
			this.down.addActionListener(this.loader);
			pane.add(this.down, gbc);
			buttonAdded = true;
		}
		return buttonAdded;
		
	}
	
	private boolean addCancel(JPanel pane, GridBagConstraints gbc) {
		
		boolean buttonAdded = false;
		
		if (this.loader.getResource("button.cancel") != null) {
			// cancel
			this.cancel = this.getButton("button.cancel");
			this.cancel.setActionCommand(CANCEL_BUTTON);
			this.cancel.addActionListener(this.loader);
			pane.add(this.cancel, gbc);
			buttonAdded = true;
		}
		
		return buttonAdded;			
	}
	
	/**
	 * Adds the label only when "custom.icon" is set and loadIcon returns an icon; otherwise it
	 * returns false, so vertical layout uses no row for it.
	 */
	private boolean addIcon(JPanel pane, GridBagConstraints gbc) {
		
		boolean iconAdded = false;
		
		String icon = this.loader.getResource("custom.icon");
		if (icon != null) {
			ImageIcon icn = this.loader.getConf().loadIcon(icon);
			if (icn != null) {
				JLabel l = new JLabel();
				l.setIcon(icn);
				pane.add(l, gbc);
				iconAdded = true;
			}
		}
		
		return iconAdded;
	}
	
	/**
	 * Left empty: button states change only when a transfer starts and when it ends by completion,
	 * cancellation or failure.
	 */
	public void transferTriggered(List fileList, int mode) {
		
	}
	
	/**
	 * While a transfer runs, only cancel is usable.
	 */
	public void transferStarted(Object source, long totalBytes) {
		this.disableButtons();
	}
	
	public void dataRead(long readBytes) {
	
	}
	
	public void transferCompleted(Object source, byte[] response) {
		
	}
	
	public void transferCancelled() {
		this.enableButtons();
	}
	
	public void transferFailed(ClientException ce) {
		this.enableButtons();
	}
	
	/**
	 * Restores the idle state, as transferCancelled and transferFailed do.
	 */
	public void transferDone(List fileList) {
		
		this.enableButtons();
	}
	
	/**
	 * In-transfer state: cancel enabled; refresh, upload and download disabled.
	 */
	protected void disableButtons() {
		if (this.cancel != null) {
			this.cancel.setEnabled(true);
		}
		if (this.down != null) {
			this.down.setEnabled(false);
		}
		if (this.refresh != null) {
			this.refresh.setEnabled(false);
		}
		if (this.start != null) {
			this.start.setEnabled(false);
		}
	}
	
	/**
	 * Idle state, the exact inverse of disableButtons.
	 */
	protected void enableButtons() {
		if (this.cancel != null) {
			this.cancel.setEnabled(false);
		}
		if (this.down != null) {
			this.down.setEnabled(true);
		}
		if (this.refresh != null) {
			this.refresh.setEnabled(true);
		}
		if (this.start != null) {
			this.start.setEnabled(true);
		}
	}
	
	/**
	 * Reads the keys label+".image", ".image.pressed", ".image.hover" and ".image.disabled", and
	 * sets each matching icon only if it loads; an icon that fails to load is skipped without
	 * error.
	 */
	private JButton getButton(String label) {
		
		JButton button = new JButton();
		
		// normal image
		String image = this.loader.getResource(label+".image");
		if (image != null) {
			ImageIcon icn = this.loader.getConf().loadIcon(image);
			if (icn != null) {
				button.setIcon(icn);
			}
		}
		
		// pressed image
		String pressedImage = this.loader.getResource(label+".image.pressed");
		if (pressedImage != null) {
			ImageIcon icn = this.loader.getConf().loadIcon(pressedImage);
			if (icn != null) {
				button.setPressedIcon(icn);
			}
		}
		
		// rollover image
		String hoverImage = this.loader.getResource(label+".image.hover");
		if (hoverImage != null) {
			ImageIcon icn = this.loader.getConf().loadIcon(hoverImage);
			if (icn != null) {
				button.setRolloverIcon(icn);
			}
		}
		
		// disabled
		String disabledImage = this.loader.getResource(label+".image.disabled");
		if (disabledImage != null) {
			ImageIcon icn = this.loader.getConf().loadIcon(disabledImage);
			if (icn != null) {
				button.setDisabledIcon(icn);
			}
		}
		
		// text: tooltip for image buttons, label otherwise
		String text = this.loader.getResource(label);
		// The tooltip-or-text choice tests whether the image key is set, not whether its icon
		// loaded.
		if (text != null) {
			if (image != null) {
				button.setToolTipText(text);
				// image buttons are drawn without border, content area and focus
				button.setBorderPainted(false);
				button.setContentAreaFilled(false);
				button.setFocusPainted(false);
			}
			else {
				button.setText(text);
			}
		}
		
		return button;
	}

	public boolean isHorizontalAlignment() {
		return horizontalAlignment;
	}

	/**
	 * Must be called before loadUI to take effect.
	 */
	public void setHorizontalAlignment(boolean horizontalAlignment) {
		this.horizontalAlignment = horizontalAlignment;
	}

}
