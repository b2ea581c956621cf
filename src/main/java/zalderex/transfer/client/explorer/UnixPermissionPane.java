/*
 * Shows and edits a file's Unix-style read, write and execute flags for owner, group and other as
 * three titled checkbox columns above a centred caption. init stores the UI object that supplies
 * every label string, and loadUI must come after it because both loadUI and each nested column
 * read that object. loadUI presets the checkboxes from the file's hasPermission answers.
 * getPermission later reads the checkboxes back and packs them into one three-digit Integer, so it
 * must only be called once loadUI has built the columns.
 */
package zalderex.transfer.client.explorer;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.text.MessageFormat;

import javax.swing.BorderFactory;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingConstants;

import zalderex.transfer.client.explorer.core.TFile;
import zalderex.transfer.client.explorer.core.TFileSystem;

public class UnixPermissionPane extends JPanel implements PermissionPane {

    /**
     * Source of every localized string here; it stays null until init, so calling loadUI or
     * building a column before init throws NullPointerException.
     */
    private ExplorerTransferUI loader = null;
    private UnixPermissionPane.PermissionUnitPane otherPanel;
    private JLabel infoLabel;
    private UnixPermissionPane.PermissionUnitPane ownerPanel;
    private UnixPermissionPane.PermissionUnitPane groupPanel;

    public UnixPermissionPane() {
    }

    public void init(ExplorerTransferUI c, TFileSystem fileSystem) {
        loader = c;
    }

    /**
     * Builds new columns on each call, so the checkboxes start from the given file's flags. Each
     * access role is asked for read, write and execute in turn, and a box is ticked only when
     * hasPermission returns true.
     */
    public void loadUI(TFile f) {
        ownerPanel = new UnixPermissionPane.PermissionUnitPane(this, PermissionUnitPane.OWNER);
        if (f.hasPermission(TFile.OWNER_ACCESS, TFile.READ_PERMISSION)) {
            ownerPanel.getReadCheckBox().setSelected(true);
        }
        if (f.hasPermission(TFile.OWNER_ACCESS, TFile.WRITE_PERMISSION)) {
            ownerPanel.getWriteCheckBox().setSelected(true);
        }
        if (f.hasPermission(TFile.OWNER_ACCESS, TFile.EXECUTE_PERMISSION)) {
            ownerPanel.getExecuteCheckBox().setSelected(true);
        }

        groupPanel = new UnixPermissionPane.PermissionUnitPane(this, PermissionUnitPane.GROUP);
        if (f.hasPermission(TFile.GROUP_ACCESS, TFile.READ_PERMISSION)) {
            groupPanel.getReadCheckBox().setSelected(true);
        }
        if (f.hasPermission(TFile.GROUP_ACCESS, TFile.WRITE_PERMISSION)) {
            groupPanel.getWriteCheckBox().setSelected(true);
        }
        if (f.hasPermission(TFile.GROUP_ACCESS, TFile.EXECUTE_PERMISSION)) {
            groupPanel.getExecuteCheckBox().setSelected(true);
        }

        otherPanel = new UnixPermissionPane.PermissionUnitPane(this, PermissionUnitPane.OTHER);
        if (f.hasPermission(TFile.OTHER_ACCESS, TFile.READ_PERMISSION)) {
            otherPanel.getReadCheckBox().setSelected(true);
        }
        if (f.hasPermission(TFile.OTHER_ACCESS, TFile.WRITE_PERMISSION)) {
            otherPanel.getWriteCheckBox().setSelected(true);
        }
        if (f.hasPermission(TFile.OTHER_ACCESS, TFile.EXECUTE_PERMISSION)) {
            otherPanel.getExecuteCheckBox().setSelected(true);
        }
        // The three columns share row 0 with equal horizontal weight 0.33. Their vertical weight
        // of 0.9, against the caption's 0.1, gives them nearly all extra height when the pane
        // grows.
        infoLabel = new JLabel();
        setLayout(new GridBagLayout());
        GridBagConstraints constraints = new GridBagConstraints();
        constraints.fill = GridBagConstraints.BOTH;
        constraints.weightx = 0.33;
        constraints.weighty = 0.9;
        constraints.insets = new Insets(2, 2, 2, 2);
        // No gridx or gridy is set, so GridBagLayout's RELATIVE default places owner, group and
        // other left to right in that order.
        add(ownerPanel, constraints);
        constraints = new GridBagConstraints();
        constraints.fill = GridBagConstraints.BOTH;
        constraints.weightx = 0.33;
        constraints.weighty = 0.9;
        constraints.insets = new Insets(2, 2, 2, 2);
        add(groupPanel, constraints);
        constraints = new GridBagConstraints();
        constraints.fill = GridBagConstraints.BOTH;
        constraints.weightx = 0.33;
        constraints.weighty = 0.9;
        constraints.insets = new Insets(2, 2, 2, 2);
        add(otherPanel, constraints);
        infoLabel.setHorizontalAlignment(SwingConstants.CENTER);
        infoLabel.setText(loader.getResource("popup.chmod.label"));
        constraints = new GridBagConstraints();
        constraints.gridx = 0;
        constraints.gridy = 1;
        // Spanning three cells puts the caption under all three columns, and HORIZONTAL fill lets
        // its centred text use the pane's full width.
        constraints.gridwidth = 3;
        constraints.fill = GridBagConstraints.HORIZONTAL;
        constraints.weightx = 1;
        constraints.weighty = .1;
        constraints.insets = new Insets(2, 2, 2, 2);
        add(infoLabel, constraints);
        // The caption resource is used as a MessageFormat pattern whose {0} becomes the file name,
        // replacing the unformatted text set above. MessageFormat treats a single quote in the
        // pattern as a quoting character.
        Object[] msgArgs = {
                f.getName(),
        };
        getInfoLabel().setText(MessageFormat.format(loader.getResource("popup.chmod.label"), msgArgs));
    }

    public JLabel getInfoLabel() {
        return infoLabel;
    }

    // Octal-style mode written as decimal digits: owner, group, other (e.g. 755).
    public Object getPermission() {
        // Each role's digit is read 4 + write 2 + execute 1, so each digit lies in 0 to 7, and no
        // ticked boxes give 0.
        int otherperm = 0;
        if (otherPanel.getReadCheckBox().isSelected()) {
            otherperm += 4;
        }
        if (otherPanel.getWriteCheckBox().isSelected()) {
            otherperm += 2;
        }
        if (otherPanel.getExecuteCheckBox().isSelected()) {
            otherperm += 1;
        }
        int groupperm = 0;
        if (groupPanel.getReadCheckBox().isSelected()) {
            groupperm += 4;
        }
        if (groupPanel.getWriteCheckBox().isSelected()) {
            groupperm += 2;
        }
        if (groupPanel.getExecuteCheckBox().isSelected()) {
            groupperm += 1;
        }
        int ownerperm = 0;
        if (ownerPanel.getReadCheckBox().isSelected()) {
            ownerperm += 4;
        }
        if (ownerPanel.getWriteCheckBox().isSelected()) {
            ownerperm += 2;
        }
        if (ownerPanel.getExecuteCheckBox().isSelected()) {
            ownerperm += 1;
        }
        // Digits are joined in decimal, not as an octal number. For example, owner rw- (6), group
        // r-- (4) and other none (0) give 6*100 + 4*10 + 0 = 640, the integer six hundred forty
        // rather than octal 0640. The result always lies between 0 and 777.
        return new Integer((ownerperm * 100) + (groupperm * 10) + otherperm);
    }

    /**
     * One titled column of read, write and execute checkboxes for a single role. Its labels come
     * from the enclosing pane's loader, so that pane must already have been initialized.
     */
    static class PermissionUnitPane extends JPanel {

        public static final int OWNER = 0;
        public static final int GROUP = 1;
        public static final int OTHER = 2;

        private final UnixPermissionPane unixPane;

        private JCheckBox executeCheckBox = null;
        private JCheckBox readCheckBox = null;
        private JCheckBox writeCheckBox = null;

        /**
         * Picks the border title; a value other than OWNER, GROUP or OTHER leaves the column
         * without a border.
         */
        private int type = OWNER;

        public PermissionUnitPane(UnixPermissionPane p, int type) {
            unixPane = p;
            this.type = type;
            // Building the boxes in the constructor means the checkbox getters never return null
            // once the column exists.
            loadUI();
        }

        public void loadUI() {
            readCheckBox = new JCheckBox();
            writeCheckBox = new JCheckBox();
            executeCheckBox = new JCheckBox();
            setLayout(new GridBagLayout());
            if (type == OWNER) {
                setBorder(BorderFactory.createTitledBorder(unixPane.loader.getResource("popup.chmod.owner.label")));
            } else if (type == GROUP) {
                setBorder(BorderFactory.createTitledBorder(unixPane.loader.getResource("popup.chmod.group.label")));
            } else if (type == OTHER) {
                setBorder(BorderFactory.createTitledBorder(unixPane.loader.getResource("popup.chmod.other.label")));
            }
            readCheckBox.setText(unixPane.loader.getResource("popup.chmod.read.label"));
            // The empty border and zero margin remove the checkbox's own padding, so spacing comes
            // only from the 5-pixel insets.
            readCheckBox.setBorder(BorderFactory.createEmptyBorder(0, 0, 0, 0));
            readCheckBox.setMargin(new Insets(0, 0, 0, 0));
            // The read box keeps the RELATIVE defaults and so lands at column 0, row 0. Write and
            // execute are placed explicitly in rows 1 and 2 beneath it, all anchored to the west
            // edge.
            GridBagConstraints constraints = new GridBagConstraints();
            constraints.anchor = GridBagConstraints.WEST;
            constraints.insets = new Insets(5, 5, 5, 5);
            add(readCheckBox, constraints);
            writeCheckBox.setText(unixPane.loader.getResource("popup.chmod.write.label"));
            writeCheckBox.setBorder(BorderFactory.createEmptyBorder(0, 0, 0, 0));
            writeCheckBox.setMargin(new Insets(0, 0, 0, 0));
            constraints = new GridBagConstraints();
            constraints.gridx = 0;
            constraints.gridy = 1;
            constraints.anchor = GridBagConstraints.WEST;
            constraints.insets = new Insets(5, 5, 5, 5);
            add(writeCheckBox, constraints);
            executeCheckBox.setText(unixPane.loader.getResource("popup.chmod.execute.label"));
            executeCheckBox.setBorder(BorderFactory.createEmptyBorder(0, 0, 0, 0));
            executeCheckBox.setMargin(new Insets(0, 0, 0, 0));
            constraints = new GridBagConstraints();
            constraints.gridx = 0;
            constraints.gridy = 2;
            constraints.anchor = GridBagConstraints.WEST;
            constraints.insets = new Insets(5, 5, 5, 5);
            add(executeCheckBox, constraints);
        }

        public JCheckBox getReadCheckBox() {
            return readCheckBox;
        }

        public JCheckBox getWriteCheckBox() {
            return writeCheckBox;
        }

        public JCheckBox getExecuteCheckBox() {
            return executeCheckBox;
        }
    }
}
