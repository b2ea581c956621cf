/*
 * Shows a directory listing from a TFileSystem in a sortable JTable, with an optional combo box of
 * roots and a configurable popup menu of file operations. Resource strings from the loader decide
 * which columns, menu items and renderers exist. loadUI must run after setFileSystem and before
 * any load, because it builds the table model and asks fs which operations it supports.
 * updateContent refills the shared files list that the model displays and records the shown
 * directory in cd. Popup actions in actionPerformed work on getSelectedFiles and then reload cd,
 * and transfer callbacks disable the table while a transfer runs and can reload it when the
 * transfer ends.
 */
package zalderex.transfer.client.explorer;

import java.awt.BorderLayout;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Toolkit;
import java.awt.datatransfer.Clipboard;
import java.awt.datatransfer.StringSelection;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.io.File;
import java.lang.reflect.Constructor;
import java.lang.reflect.Method;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Vector;

import javax.swing.JCheckBoxMenuItem;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.ListSelectionModel;
import javax.swing.SwingUtilities;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.table.JTableHeader;
import javax.swing.table.TableColumn;

import zalderex.transfer.client.core.ClientException;
import zalderex.transfer.client.core.TransferListener;
import zalderex.transfer.client.explorer.core.TFile;
import zalderex.transfer.client.explorer.core.TFileSystem;
import zalderex.transfer.client.explorer.local.LocalTFile;
import zalderex.upload.client.MApplet;
import zalderex.upload.client.MApplication;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class FilePane extends JPanel implements TransferListener,
        ListSelectionListener, ActionListener {
    private static final Log log = LogFactory.getLog(FilePane.class);
    /**
     * Column identifiers that loadUI assigns so the header click handler can tell columns apart
     * whatever their configured title text is.
     */
    private static final String FILENAMEID = "FILENAMEID";
    private static final String SIZEID = "SIZEID";
    private static final String DATEID = "DATEID";
    /**
     * Title of the icon column; it is also the key that getColumn uses to find that column, so it
     * must not equal another column title.
     */
    private final String TYPEHEADER = "";
    /**
     * Source of resource strings, controllers, icons, colours and progress updates for everything
     * in this pane.
     */
    ExplorerTransferUI loader = null;
    /**
     * Created only in loadUI, so reset, getFilenames and getSelectedFiles must not be called
     * before loadUI has run.
     */
    TFileTableModel model = null;
    /**
     * One header renderer per sortable column; each holds the ascending flag that the header click
     * handler toggles and that is passed to the model's sort.
     */
    private SortableHeaderRenderer typeSortableRenderer = null;
    SortableHeaderRenderer nameSortableRenderer = null;
    SortableHeaderRenderer sizeSortableRenderer = null;
    SortableHeaderRenderer dateSortableRenderer = null;
    /**
     * Backing list given to the model in loadUI; _updateContent clears and refills this same
     * object, so the model shows new rows without being handed a new list.
     */
    private ArrayList files = null;
    TFileSystem fs = null;
    private JTable table = null;
    private JComboBox combo = null;
    /**
     * Root entries from setComboBox, indexed by the combo box's selected index.
     */
    private List roots = null;
    /**
     * Last settled selection model; it stays null until the first selection event and is null
     * again while a selection drag is still adjusting, and getSelectedFiles returns null in both
     * cases.
     */
    private ListSelectionModel lsm = null;
    private JPopupMenu popup = null;
    private JMenuItem renameItem = null;
    private JMenuItem rmdirItem = null;
    private JMenuItem mkdirItem = null;
    private JMenuItem copyItem = null;
    private JMenuItem permissionItem = null;
    private JMenuItem openItem = null;
    private JMenuItem customItem = null;
    private JMenuItem extItem = null;
    /**
     * Resource value "true" or "oneitem" that makes displayPopup move the selection to the clicked
     * row; any other value leaves the selection alone.
     */
    private String popupSelection = null;
    /**
     * Directory currently shown, set only at the end of a load; mkdir, rename and copy build
     * target paths under it, and most actions reload it afterwards.
     */
    TFile cd = null;
    private boolean transferRefresh = false;
    private boolean enableOpen = false;
    /**
     * When true, a left click with Control, Meta or Shift also opens the popup.
     */
    private boolean onebutton = false;
    private TypeRenderer typeRenderer = null;
    private SizeRenderer sizeRenderer = null;
    /**
     * Passed to fs.delete for every deletion; the resource popup.delete.recursive set to "false"
     * clears it, which also suppresses the wait dialog.
     */
    boolean recursiveDelete = true;
    /**
     * When true, loads requested on the event thread run on their own thread; the "threaded"
     * resource set to "false" turns this off.
     */
    private boolean threaded = true;
    /**
     * True while _updateContent is replacing the rows; PopupListener ignores clicks and popup
     * triggers during that time.
     */
    private boolean tableLock = false;

    /**
     * Registers with both the upload and download controllers so a transfer in either direction
     * disables and later refreshes this table. The four header renderers wrap the header's default
     * renderer to keep its look. The table exists from here on, but its model and columns are
     * created only in loadUI.
     */
    public FilePane(ExplorerTransferUI loader) {
        this.loader = loader;
        this.files = new ArrayList();
        loader.getUploadController().addTransferListener(this);
        loader.getDownloadController().addTransferListener(this);

        this.table = new JTable();
        this.typeSortableRenderer = new SortableHeaderRenderer(table.getTableHeader().getDefaultRenderer());
        this.nameSortableRenderer = new SortableHeaderRenderer(table.getTableHeader().getDefaultRenderer());
        this.sizeSortableRenderer = new SortableHeaderRenderer(table.getTableHeader().getDefaultRenderer());
        this.dateSortableRenderer = new SortableHeaderRenderer(table.getTableHeader().getDefaultRenderer());

        // Only the exact word "false", ignoring case, disables threading; a missing value or any
        // other text keeps loads threaded.
        String value = loader.getResource("threaded");
        if (value != null && value.equalsIgnoreCase("false")) {
            this.threaded = false;
        }
    }

    public boolean isEnableOpen() {
        return enableOpen;
    }

    public void setEnableOpen(boolean enableOpen) {
        this.enableOpen = enableOpen;
    }

    public void setFileSystem(TFileSystem fs) {
        this.fs = fs;
    }

    public void setTransferRefresh(boolean transferRefresh) {
        this.transferRefresh = transferRefresh;
    }

    public TFile getCurrentDirectory() {
        return cd;
    }

    public void setCurrentDirectory(TFile cd) {
        this.cd = cd;
    }

    /**
     * On the event thread with threading on, a new thread runs the listing so that a slow
     * fs.listFiles does not freeze the UI; from any other thread, or with threading off, the load
     * runs inline on the caller's thread.
     */
    public void updateContent(final TFile dir) {
        if (threaded && SwingUtilities.isEventDispatchThread()) {
            Thread t = new Thread() {
                public void run() {
                    _updateContent(dir);
                }

            };
            t.start();
        } else {
            _updateContent(dir);
        }
    }

    /**
     * A null dir does nothing and leaves cd unchanged. Otherwise it locks the table against
     * clicks, lists the directory, rebuilds files with an optional ".." row, sorts, clears the
     * selection, refreshes the view, records dir as cd and releases the lock.
     */
    final void _updateContent(TFile dir) {
        if (dir != null) {
            this.tableLock = true;
            // The third progress argument is true while the listing is in progress and becomes
            // false once the rows are in place.
            this.loader.updateProgress(null, false, true, null);
            List list = this.fs.listFiles(dir);
            this.loader.updateProgress(null, false, true, null);
            String path = null;
            // A directory with no parent gets no ".." row, so the user cannot navigate above a
            // root.
            TFile fp = this.fs.getParent(dir);
            if (fp != null) {
                path = fp.getAbsolutePath();
            }
            final String parentPath = path;
            // The rows are replaced on the event thread, where the table reads them; a load on
            // another thread waits there until they are in place.
            Runnable fill = () -> {
                this.files.clear();

                if (parentPath != null) {
                    // The ".." row carries the parent's path, -1 for both numeric fields and type
                    // 3; a double-click on a type 3 row loads that parent, and getSelectedFiles
                    // never returns it.
                    TFile f = new LocalTFile(parentPath, "..", -1L, -1L, TFile.UPFOLDER);
                    this.files.add(f);
                }
                if (list != null) {
                    Iterator<TFile> itr = list.iterator();
                    while (itr.hasNext()) {
                        TFile f = itr.next();
                        this.files.add(f);
                    }

                    // Sorting happens only when a listing came back, and the name header is then
                    // marked ascending so its arrow matches the order TFileComparator produced;
                    // with a null listing only the ".." row, if any, is shown.
                    Collections.sort(this.files, new TFileComparator());
                    this.nameSortableRenderer.setAscending(true);
                }
                // Selection indices from the previous directory would point at unrelated rows, so
                // the selection is cleared before the model reports the new data.
                this.table.clearSelection();
                this.model.fireTableDataChanged();
                this.table.repaint();
                // cd changes only after the new rows are in place, so actions that reload cd
                // during a load still see the previous directory.
                this.cd = dir;
                this.loader.updateProgress(null, false, false, null);
                this.tableLock = false;
            };
            if (SwingUtilities.isEventDispatchThread()) {
                fill.run();
            } else {
                try {
                    SwingUtilities.invokeAndWait(fill);
                } catch (Exception e) {
                    log.error(e);
                }
            }
        }
    }

    /**
     * Empties the table but keeps cd; the header is repainted so sort arrows redraw over the empty
     * table.
     */
    public void reset() {
        this.files.clear();
        this.table.clearSelection();
        this.model.fireTableDataChanged();
        this.table.getTableHeader().repaint();
    }

    /**
     * Builds the popup menu, the table columns and renderers from resources. It needs fs to be set
     * already, because menu items are added only for operations fs.isSupported accepts and the
     * custom and ext commands are handed to fs at the end.
     */
    public void loadUI() {
        this.setLayout(new BorderLayout());

        String value = this.loader.getResource("onebutton");
        if (value != null && value.equalsIgnoreCase("true")) {
            this.onebutton = true;
        }

        // The popup exists only when files.popup.enabled is "true"; otherwise popup and every item
        // field stay null, and displayPopup does nothing.
        if (this.loader.getResource("files.popup.enabled") != null
            && this.loader.getResource("files.popup.enabled").equalsIgnoreCase(
                "true")) {
            this.popup = new JPopupMenu();
            this.popupSelection = this.loader.getResource("popup.selection");

            // Each item needs its label resource and an fs support check. The label is also the
            // item's action command, which actionPerformed matches case-insensitively, so item
            // labels must differ from one another.
            if (this.loader.getResource("popup.rename") != null
                && this.fs.isSupported(TFileSystem.RENAME_OPERATION)) {
                this.renameItem = new JMenuItem(this.loader
                        .getResource("popup.rename"));
                this.renameItem.addActionListener(this);
                this.popup.add(this.renameItem);
            }

            if (this.loader.getResource("popup.delete") != null
                && this.fs.isSupported(TFileSystem.DELETE_OPERATION)) {
                // Reads the recursive flag only when the delete item is created, so
                // recursiveDelete stays true if delete is unavailable.
                value = this.loader.getResource("popup.delete.recursive");
                if (value != null && value.equalsIgnoreCase("false")) {
                    this.recursiveDelete = false;
                }
                this.rmdirItem = new JMenuItem(this.loader
                        .getResource("popup.delete"));
                this.rmdirItem.addActionListener(this);
                this.popup.add(this.rmdirItem);
            }

            if (this.loader.getResource("popup.mkdir") != null
                && this.fs.isSupported(TFileSystem.MKDIR_OPERATION)) {
                this.mkdirItem = new JMenuItem(this.loader
                        .getResource("popup.mkdir"));
                this.mkdirItem.addActionListener(this);
                this.popup.add(this.mkdirItem);
            }

            if (this.loader.getResource("popup.copy") != null
                && this.fs.isSupported(TFileSystem.COPY_OPERATION)) {
                this.copyItem = new JMenuItem(this.loader
                        .getResource("popup.copy"));
                this.copyItem.addActionListener(this);
                this.popup.add(this.copyItem);
            }

            if (this.loader.getResource("popup.chmod") != null
                && this.fs.isSupported(TFileSystem.CHMOD_OPERATION)) {
                this.permissionItem = new JMenuItem(this.loader
                        .getResource("popup.chmod"));
                this.permissionItem.addActionListener(this);
                this.popup.add(this.permissionItem);
            }

            // The open item also needs enableOpen, which therefore has to be set before loadUI
            // runs.
            if (this.enableOpen && this.loader.getResource("popup.open") != null
                && this.fs.isSupported(TFileSystem.OPEN_OPERATION)) {
                this.openItem = new JMenuItem(this.loader
                        .getResource("popup.open"));
                this.openItem.addActionListener(this);
                this.popup.add(this.openItem);
            }

            // popup.custom.type "check" or "uncheck" makes a checkbox item that starts selected or
            // unselected; any other value, or none, makes a plain item. The text is set after
            // construction because every branch creates the item without text.
            if (this.loader.getResource("popup.custom") != null
                && this.fs.isSupported(TFileSystem.CUSTOM_OPERATION)) {
                value = this.loader.getResource("popup.custom.type");
                if (value != null) {
                    if (value.equalsIgnoreCase("check")) {
                        this.customItem = new JCheckBoxMenuItem();
                        this.customItem.setSelected(true);
                    } else if (value.equalsIgnoreCase("uncheck")) {
                        this.customItem = new JCheckBoxMenuItem();
                        this.customItem.setSelected(false);
                    } else {
                        this.customItem = new JMenuItem();
                    }
                } else {
                    this.customItem = new JMenuItem();
                }
                this.customItem.setText(this.loader.getResource("popup.custom"));
                this.customItem.addActionListener(this);
                this.popup.add(this.customItem);
            }

            if (this.loader.getResource("popup.ext") != null
                && this.fs.isSupported(TFileSystem.EXT_OPERATION)) {
                value = this.loader.getResource("popup.ext.type");
                if (value != null) {
                    if (value.equalsIgnoreCase("check")) {
                        this.extItem = new JCheckBoxMenuItem();
                        this.extItem.setSelected(true);
                    } else if (value.equalsIgnoreCase("uncheck")) {
                        this.extItem = new JCheckBoxMenuItem();
                        this.extItem.setSelected(false);
                    } else {
                        this.extItem = new JMenuItem();
                    }
                } else {
                    this.extItem = new JMenuItem();
                }
                this.extItem.setText(this.loader.getResource("popup.ext"));
                this.extItem.addActionListener(this);
                this.popup.add(this.extItem);
            }

            // The separator is always added, even when no operation item came before it.
            this.popup.addSeparator();

            // Refresh has no fs support check and is offered whenever its label resource exists.
            if (this.loader.getResource("popup.refresh") != null) {
                JMenuItem mi = new JMenuItem(this.loader
                        .getResource("popup.refresh"));
                mi.addActionListener(this);
                this.popup.add(mi);
            }
        }

        // One listener serves the table, the header and the viewport, so right-clicks on the empty
        // area below the rows also open the popup.
        PopupListener pl = new PopupListener(this);

        this.table.setSelectionMode(ListSelectionModel.MULTIPLE_INTERVAL_SELECTION);
        this.table.getSelectionModel().addListSelectionListener(this);
        this.table.addMouseListener(pl);

        JScrollPane jsp = new JScrollPane(this.table);
        // The icon and filename columns are always present; the size and date columns appear only
        // when their title resources exist. The titles also serve as getColumn lookup keys below.
        Vector columns = new Vector();
        columns.addElement(TYPEHEADER);
        columns.addElement(this.loader
                .getResource("files.table.column.filename.title"));
        String st = this.loader.getResource("files.table.column.size.title");
        if (st != null) {
            columns.addElement(st);
        }
        String dt = this.loader.getResource("files.table.column.date.title");
        if (dt != null) {
            columns.addElement(dt);
        }

        // The model is handed the same files list that _updateContent later clears and refills.
        this.model = new TFileTableModel(columns);
        this.model.setData(this.files);
        this.table.setModel(this.model);

        // The icon column is pinned to 18 pixels by giving it equal minimum, maximum and preferred
        // widths.
        TableColumn col1 = this.table.getColumn(TYPEHEADER);
        this.typeRenderer = new TypeRenderer();
        this.typeRenderer.setFileIcon(this.loader.getConf().loadIcon(
                this.loader.getResource("files.table.column.type.fileicon")));
        this.typeRenderer.setFolderIcon(this.loader.getConf().loadIcon(
                this.loader
                        .getResource("files.table.column.type.foldericon")));
        this.typeRenderer.setUpFolderIcon(this.loader.getConf().loadIcon(
                this.loader
                        .getResource("files.table.column.type.upfoldericon")));
        col1.setCellRenderer(this.typeRenderer);
        col1.setHeaderRenderer(this.typeSortableRenderer);

        col1.setMaxWidth(18);
        col1.setMinWidth(18);
        col1.setPreferredWidth(18);

        TableColumn col2 = this.table.getColumn(this.loader
                .getResource("files.table.column.filename.title"));
        col2.setPreferredWidth(250);
        // Replacing the title identifier with a constant lets the header handler recognise the
        // column; the icon column keeps its "" identifier, so clicks on it match no sort branch.
        col2.setIdentifier(FILENAMEID);
        col2.setCellRenderer(new NameRenderer());

        int align = getAlignment(this.loader
                .getResource("files.table.column.filename.align"));
        this.nameSortableRenderer.setHorizontalAlignment(align);
        col2.setHeaderRenderer(this.nameSortableRenderer);

        // Size unit suffixes and the number pattern come from resources and are set only when the
        // size column exists.
        if (st != null) {
            this.sizeRenderer = new SizeRenderer();
            this.sizeRenderer.setB(this.loader
                    .getResource("files.table.column.size.bext"));
            this.sizeRenderer.setKB(this.loader
                    .getResource("files.table.column.size.kbext"));
            this.sizeRenderer.setMB(this.loader
                    .getResource("files.table.column.size.mbext"));
            this.sizeRenderer.setGB(this.loader
                    .getResource("files.table.column.size.gbext"));
            this.sizeRenderer.setSizeDecimalFormat(this.loader
                    .getResource("files.table.column.size.pattern"));

            TableColumn col3 = this.table.getColumn(st);
            col3.setIdentifier(SIZEID);
            col3.setCellRenderer(this.sizeRenderer);

            align = getAlignment(this.loader
                    .getResource("files.table.column.size.align"));
            this.sizeRenderer.setHorizontalAlignment(align);
            this.sizeSortableRenderer.setHorizontalAlignment(align);
            col3.setHeaderRenderer(this.sizeSortableRenderer);
        }

        // The date column's cell renderer and its header renderer get the same alignment so header
        // and values line up.
        if (dt != null) {
            DateRenderer dateRenderer = new DateRenderer();
            dateRenderer.setPattern(this.loader
                    .getResource("files.table.column.date.format"));

            TableColumn col4 = this.table.getColumn(dt);
            col4.setIdentifier(DATEID);
            col4.setCellRenderer(dateRenderer);

            align = getAlignment(this.loader
                    .getResource("files.table.column.date.align"));
            dateRenderer.setHorizontalAlignment(align);
            this.dateSortableRenderer.setHorizontalAlignment(align);
            col4.setHeaderRenderer(this.dateSortableRenderer);
        }

        final JTableHeader head = this.table.getTableHeader();

        // Column reordering is off; the columns keep the order in which they were added.
        head.setReorderingAllowed(false);
        // A left click toggles the clicked column's sort direction and sorts the model with the
        // new direction. For example, after a load the name header is ascending, so the first
        // click on it sorts names descending and the next click sorts them ascending again.
        head.addMouseListener(new MouseAdapter() {

            public void mouseClicked(MouseEvent e) {
                if (e.getButton() == MouseEvent.BUTTON1) {
                    int col = head.columnAtPoint(e.getPoint());
                    TableColumn tmpCol = head.getColumnModel().getColumn(col);

                    if (tmpCol.getIdentifier().equals(DATEID)) {
                        dateSortableRenderer
                                .setAscending(!dateSortableRenderer
                                        .isAscending());
                        model.sortByDate(dateSortableRenderer.isAscending());
                        model.fireTableDataChanged();
                        head.repaint();
                    } else if (tmpCol.getIdentifier().equals(FILENAMEID)) {
                        nameSortableRenderer
                                .setAscending(!nameSortableRenderer
                                        .isAscending());
                        model.sortByName(nameSortableRenderer.isAscending());
                        model.fireTableDataChanged();
                        head.repaint();
                    } else if (tmpCol.getIdentifier().equals(SIZEID)) {
                        sizeSortableRenderer
                                .setAscending(!sizeSortableRenderer
                                        .isAscending());
                        model.sortBySize(sizeSortableRenderer.isAscending());
                        model.fireTableDataChanged();
                        head.repaint();
                    }
                }

            }
        });

        // The popup listener is added to the header as well, so right-clicks there open the popup;
        // its double-click navigation skips header events.
        head.addMouseListener(pl);

        jsp.getViewport().addMouseListener(pl);

        if (this.loader.getResource("files.background.color") != null) {
            jsp.getViewport().setBackground(
                    this.loader.getColor(this.loader
                            .getResource("files.background.color")));
        }
        this.add(jsp, BorderLayout.CENTER);
        // Dragging rows out of the table is handled by TFileTransferHandler.
        this.table.setDragEnabled(true);
        this.table.setTransferHandler(new TFileTransferHandler(this.loader));

        // Only the value "enabled" hands fs to the type renderer; otherwise it keeps the
        // configured icons.
        value = this.loader.getResource("files.table.column.type.systemicon");
        if (value != null && value.equalsIgnoreCase("enabled")) {
            this.typeRenderer.setFileSystem(this.fs);
        }

        // The custom and ext commands are stored in fs so that fs.custom and fs.ext can run them
        // later from actionPerformed.
        value = this.loader.getResource("popup.custom.command");
        if (value != null) {
            this.fs.setCustom(value);
        }

        value = this.loader.getResource("popup.ext.command");
        if (value != null) {
            this.fs.setExt(value);
        }
    }

    /**
     * Builds the combo box only for a non-empty list. A negative level leaves Swing's default
     * first-item selection. The index is set before the action listener is attached, so the
     * initial selection does not trigger a load; later user selections load roots at the chosen
     * index.
     */
    public void setComboBox(List list, int level) {
        this.roots = list;
        if (this.roots != null && this.roots.size() > 0) {
            this.combo = new JComboBox(list.toArray());
            ComboBoxRenderer cbr = new ComboBoxRenderer(this.fs, list);
            this.combo.setRenderer(cbr);
            if (level >= 0) {
                this.combo.setSelectedIndex(level);
            }
            this.combo.addActionListener(this);
            this.add(this.combo, BorderLayout.NORTH);
        }
    }

    /**
     * The intercell spacing is set to zero whatever the flag, so cells touch with or without grid
     * lines.
     */
    public void setGrid(boolean flag) {
        this.table.setShowGrid(flag);
        this.table.setIntercellSpacing(new Dimension(0, 0));
    }

    /**
     * Returns the model's data list, whose rows are TFile objects, including the ".." row when one
     * is present.
     */
    public List getFilenames() {
        return this.model.getData();
    }

    /**
     * Delegates to the controller's raw configuration, which turns an alignment resource string
     * into a Swing alignment constant.
     */
    private int getAlignment(String key) {
        return this.loader.getUploadController().getRawConf().getAlignment(key);
    }

    /**
     * Scans from the lowest to the highest selected index, because the selection can span several
     * separate intervals. Only rows of type 0 or 1 are kept, so the ".." row is never returned.
     * For example, with rows 0 "..", 1 a and 2 b all selected, the result is [a, b], as paths when
     * isPath is true and as TFile objects otherwise. It returns null when there is no settled
     * selection or no data, and an empty list when only ".." is selected.
     */
    public List getSelectedFiles(boolean isPath) {
        ArrayList list = null;
        List data = this.model.getData();

        if (this.lsm != null && !this.lsm.isSelectionEmpty() && data != null
            && data.size() > 0) {
            list = new ArrayList();

            int min = this.lsm.getMinSelectionIndex();
            int max = this.lsm.getMaxSelectionIndex();
            for (int i = min; i <= max; i++) {
                if (this.lsm.isSelectedIndex(i)) {
                    TFile file = (TFile) data.get(i);
                    if (file.getType() == TFile.FILE || file.getType() == TFile.FOLDER) {
                        if (isPath) {
                            list.add(file.getAbsolutePath());
                        } else {
                            list.add(file);
                        }
                    }
                }
            }
        }

        return list;
    }

    /**
     * While the user is still dragging a selection, lsm is null, so a popup or action at that
     * moment sees no selection.
     */
    public void valueChanged(ListSelectionEvent e) {
        if (e.getValueIsAdjusting()) {
            this.lsm = null;
        } else {
            this.lsm = (ListSelectionModel) e.getSource();
        }
    }

    /**
     * The combo box is recognised by its source. Every other event is dispatched by comparing its
     * action command, case-insensitively, with each item's label resource in a fixed order, and
     * the first match wins. A label resource that is null never matches, so its branch is skipped.
     */
    public void actionPerformed(ActionEvent ae) {
        if (ae.getSource() == this.combo) {
            int level = this.combo.getSelectedIndex();
            if (this.roots != null) {
                TFile cFile = (TFile) this.roots.get(level);
                updateContent(cFile);
            }
        } else if (ae.getActionCommand().equalsIgnoreCase(
                this.loader.getResource("popup.refresh"))) {
            // Clears the progress message before reloading the current directory.
            this.loader.updateProgress(null, false, false, "");
            updateContent(this.cd);
        } else if (ae.getActionCommand().equalsIgnoreCase(
                this.loader.getResource("popup.custom"))) {
            // Runs fs.custom on the first selected file only. A null result reports an error with
            // the file name as {0}. A TFile result becomes the new cd, and any other result, such
            // as a String, goes to handleCommandResponse. The reload runs in every case.
            List list = getSelectedFiles(false);
            if (list != null && list.size() > 0) {
                TFile file = (TFile) list.get(0);
                Object ret = this.fs.custom(file);
                Object[] args = { file.getName() };

                if (ret == null) {
                    JOptionPane
                            .showMessageDialog(this, MessageFormat.format(
                                    this.loader
                                            .getResource("popup.custom.error"),
                                    args),
                                    this.loader
                                            .getResource("popup.custom"),
                                    JOptionPane.ERROR_MESSAGE);
                }

                if (ret != null && ret instanceof TFile) {
                    this.cd = (TFile) ret;
                }

                updateContent(this.cd);
                handleCommandResponse(this.loader
                        .getResource("popup.custom.response.target"), ret);
            }
        } else if (ae.getActionCommand().equalsIgnoreCase(
                this.loader.getResource("popup.ext"))) {
            // Same flow as the custom command, using fs.ext and the popup.ext resources.
            List list = getSelectedFiles(false);
            if (list != null && list.size() > 0) {
                TFile file = (TFile) list.get(0);
                Object ret = this.fs.ext(file);
                Object[] args = { file.getName() };

                if (ret == null) {
                    JOptionPane
                            .showMessageDialog(this, MessageFormat.format(
                                    this.loader
                                            .getResource("popup.ext.error"),
                                    args), this.loader
                                    .getResource("popup.ext"),
                                    JOptionPane.ERROR_MESSAGE);
                }

                if (ret != null && ret instanceof TFile) {
                    this.cd = (TFile) ret;
                }

                updateContent(this.cd);
                handleCommandResponse(this.loader
                        .getResource("popup.ext.response.target"), ret);
            }
        } else if (ae.getActionCommand().equalsIgnoreCase(
                this.loader.getResource("popup.mkdir"))) {
            // An empty or cancelled input does nothing. The new directory's path is cd's absolute
            // path, "/" and the typed name; for example, cd /data and name reports give
            // /data/reports, created as type 1 with the current time.
            String dir = JOptionPane.showInputDialog(this, this.loader
                    .getResource("popup.mkdir.label"),
                    this.loader.getResource("popup.mkdir"),
                    JOptionPane.QUESTION_MESSAGE);
            if (dir != null && dir.length() > 0) {
                StringBuffer sb = new StringBuffer();
                sb.append(this.cd.getAbsolutePath());
                sb.append("/");
                sb.append(dir);
                LocalTFile newDir = new LocalTFile(sb.toString(), dir, System
                        .currentTimeMillis(), -1L, TFile.FOLDER);

                if (!this.fs.mkDir(newDir)) {
                    Object[] args = { dir };
                    JOptionPane.showMessageDialog(this, MessageFormat.format(
                            this.loader.getResource("popup.mkdir.error"),
                            args), this.loader.getResource("popup.mkdir"),
                            JOptionPane.ERROR_MESSAGE);
                }

                updateContent(this.cd);
            }
        } else if (ae.getActionCommand().equalsIgnoreCase(
                this.loader.getResource("popup.rename"))) {
            // The dialog label is formatted with the old name as {0}. The target keeps the file's
            // size and type and is placed in cd under the new name; for example, renaming a.txt to
            // b.txt in /data targets /data/b.txt. A failure message names the old file.
            String labelText = this.loader
                    .getResource("popup.rename.label");
            List list = getSelectedFiles(false);

            if (list != null && list.size() > 0) {
                TFile file = (TFile) list.get(0);
                Object[] args = { file.getName() };
                String newName = JOptionPane.showInputDialog(this,
                        MessageFormat.format(labelText, args),
                        this.loader.getResource("popup.rename"),
                        JOptionPane.QUESTION_MESSAGE);
                if (newName != null && newName.length() > 0) {
                    StringBuffer sb = new StringBuffer();
                    sb.append(this.cd.getAbsolutePath());
                    sb.append("/");
                    sb.append(newName);
                    LocalTFile newFile = new LocalTFile(sb.toString(),
                            newName, System.currentTimeMillis(), file
                                    .getSize(), file.getType());

                    if (!this.fs.rename(file, newFile)) {
                        JOptionPane.showMessageDialog(this, MessageFormat
                                .format(this.loader
                                        .getResource("popup.rename.error"),
                                        args), this.loader
                                .getResource("popup.rename"),
                                JOptionPane.ERROR_MESSAGE);
                    }
                    updateContent(this.cd);
                }
            }
        } else if (ae.getActionCommand().equalsIgnoreCase(
                this.loader.getResource("popup.copy"))) {
            // Works like rename, but calls fs.copy, so the original stays and the copy is created
            // in cd under the typed name.
            String labelText = this.loader
                    .getResource("popup.copy.label");
            List list = getSelectedFiles(false);

            if (list != null && list.size() > 0) {
                TFile file = (TFile) list.get(0);
                Object[] args = { file.getName() };
                String newName = JOptionPane.showInputDialog(this,
                        MessageFormat.format(labelText, args),
                        this.loader.getResource("popup.copy"),
                        JOptionPane.QUESTION_MESSAGE);
                if (newName != null && newName.length() > 0) {
                    StringBuffer sb = new StringBuffer();
                    sb.append(this.cd.getAbsolutePath());
                    sb.append("/");
                    sb.append(newName);
                    LocalTFile newFile = new LocalTFile(sb.toString(),
                            newName, System.currentTimeMillis(), file
                                    .getSize(), file.getType());

                    if (!this.fs.copy(file, newFile)) {
                        JOptionPane.showMessageDialog(this, MessageFormat
                                .format(this.loader
                                        .getResource("popup.copy.error"),
                                        args), this.loader
                                .getResource("popup.copy"),
                                JOptionPane.ERROR_MESSAGE);
                    }
                    updateContent(this.cd);
                }
            }
        } else if (ae.getActionCommand().equalsIgnoreCase(
                this.loader.getResource("popup.open"))) {
            // Acts only when exactly one path is selected. java.awt.Desktop is reached by
            // reflection, so this class still loads on a runtime that lacks it; a missing class or
            // method is then reported through the error dialog. When the desktop is not supported,
            // nothing happens and no message is shown.
            List list = getSelectedFiles(true);
            if (list != null && list.size() == 1) {
                try {
                    File file = new File((String) list.get(0));
                    Class desktopClass;
                    desktopClass = Class.forName("java.awt.Desktop");

                    Method isSupportedMethod = desktopClass.getMethod(
                            "isDesktopSupported", new Class[0]);
                    Boolean supported = (Boolean) isSupportedMethod.invoke(
                            null, new Object[0]);
                    if (supported.booleanValue()) {
                        Method getDesktopMethod = desktopClass.getMethod(
                                "getDesktop", new Class[0]);
                        Object desktop = getDesktopMethod.invoke(null,
                                new Object[0]);

                        Method openMethod = desktopClass.getMethod("open",
                                new Class[] { File.class });
                        openMethod.invoke(desktop, new Object[] { file });
                    }
                } catch (Exception e) {
                    log.error(e);
                    String msg = e.getMessage();
                    // Reflective calls wrap the real failure as the cause, so the cause's message
                    // is used when the exception has none; an empty string keeps MessageFormat
                    // from printing "null".
                    if (msg == null && e.getCause() != null) {
                        msg = e.getCause().getMessage();
                    }
                    if (msg == null) {
                        msg = "";
                    }
                    JOptionPane
                            .showMessageDialog(this, MessageFormat.format(
                                    this.loader
                                            .getResource("popup.open.error"),
                                    new Object[] { msg }), this.loader
                                    .getResource("popup.open"),
                                    JOptionPane.ERROR_MESSAGE);
                }
            }
        } else if (ae.getActionCommand().equalsIgnoreCase(
                this.loader.getResource("popup.chmod"))) {
            List list = getSelectedFiles(false);
            if (list != null && list.size() > 0) {
                TFile file = (TFile) list.get(0);
                Object[] args = { file.getName() };

                // popup.chmod.impl names the pane class, and getPermissionPane falls back to
                // UnixPermissionPane when it is unset.
                String impl = this.loader
                        .getResource("popup.chmod.impl");
                PermissionPane permissionPane = getPermissionPane(impl);
                // getPermissionPane has logged why no pane could be made.
                if (permissionPane == null) {
                    return;
                }
                permissionPane.loadUI(file);

                Object[] options = {
                        this.loader.getResource("popup.ok"),
                        this.loader.getResource("popup.cancel") };

                int rv = JOptionPane.showOptionDialog(this, permissionPane,
                        this.loader.getResource("popup.chmod"),
                        JOptionPane.YES_NO_OPTION, JOptionPane.PLAIN_MESSAGE,
                        null, options, options[0]);
                // 0 is the first option, the OK label; Cancel returns 1 and closing the dialog
                // returns -1, and neither changes permissions or reloads the directory.
                if (rv == 0) {
                    if (!this.fs.chmod(file, permissionPane.getPermission())) {
                        JOptionPane.showMessageDialog(this, MessageFormat.format(
                                this.loader.getResource("popup.chmod.error"),
                                args), this.loader.getResource("popup.chmod"),
                                JOptionPane.ERROR_MESSAGE);
                    }

                    updateContent(this.cd);
                }
            }
        } else if (ae.getActionCommand().equalsIgnoreCase(
                this.loader.getResource("popup.delete"))) {
            // After a confirmation whose text gets the number of selected files as {0}, the
            // deletes run on a new thread so the non-modal wait dialog can stay on screen while
            // they run.
            String deleteText = this.loader
                    .getResource("popup.delete.confirm");
            final List selectedFiles = getSelectedFiles(false);

            if (selectedFiles != null && selectedFiles.size() > 0) {
                // This array is shared with the worker thread: it first holds the count for both
                // messages, and on a failure its slot is overwritten with the failing file's name
                // for the error message.
                final Object[] args = { new Integer(selectedFiles.size()) };
                int rv = JOptionPane.showConfirmDialog(this, MessageFormat
                        .format(deleteText, args),
                        this.loader.getResource("popup.delete"),
                        JOptionPane.YES_NO_OPTION, JOptionPane.QUESTION_MESSAGE);
                if (rv == JOptionPane.YES_OPTION) {
                    Thread t = new Thread() {

                        public void run() {
                            JDialog dialog = null;
                            // The wait dialog appears only for recursive deletes, and only when
                            // both its button label and its text resources exist; it is non-modal
                            // so setVisible does not block the deletions.
                            if (FilePane.this.recursiveDelete) {
                                String button1 = FilePane.this.loader
                                        .getResource("popup.delete.recursive.close");
                                String text = FilePane.this.loader
                                        .getResource("popup.delete.recursive.wait");
                                if (button1 != null && text != null) {
                                    Object[] options = { button1 };

                                    JOptionPane pane = new JOptionPane(MessageFormat
                                            .format(text, args),
                                            JOptionPane.INFORMATION_MESSAGE,
                                            JOptionPane.DEFAULT_OPTION, null,
                                            options, options[0]);
                                    dialog = pane
                                            .createDialog(
                                                    FilePane.this,
                                                    FilePane.this.loader
                                                            .getResource("popup.delete"));
                                    dialog.pack();
                                    dialog.setModal(false);
                                    dialog.setVisible(true);
                                }
                            }

                            // Deletion stops at the first failure. For example, with three files
                            // where the second fails, the first is gone, an error names the
                            // second, and the third is left untouched.
                            Iterator<TFile> itr = selectedFiles.iterator();
                            while (itr.hasNext()) {
                                TFile file = itr.next();
                                if (!FilePane.this.fs.delete(file,
                                        FilePane.this.recursiveDelete)) {
                                    args[0] = file.getName();
                                    JOptionPane.showMessageDialog(
                                            FilePane.this, MessageFormat
                                                    .format(FilePane.this.loader
                                                            .getResource("popup.delete.error"),
                                                            args),
                                            FilePane.this.loader
                                                    .getResource("popup.delete"),
                                            JOptionPane.ERROR_MESSAGE);
                                    break;
                                }
                            }

                            if (dialog != null) {
                                dialog.dispose();
                                dialog = null;
                            }

                            // This call comes from the worker thread rather than the event thread,
                            // so updateContent runs the reload inline on it.
                            updateContent(FilePane.this.cd);
                        }
                    };
                    t.start();
                }
            }
        }
    }

    /**
     * Only non-null String results are handled; TFile results were already used as the new cd. The
     * action "clipboard" copies the string to the system clipboard. Otherwise, inside an MApplet,
     * an action starting with "js" passes the string to notifyJS and any other action calls
     * redirect; inside an MApplication, redirect is called. Any other parent ignores the result.
     */
    protected void handleCommandResponse(String action, Object ret) {
        if (action != null && ret != null) {
            if (ret instanceof String) {
                if (action.equalsIgnoreCase("clipboard")) {
                    Toolkit tk = Toolkit.getDefaultToolkit();
                    if (tk != null) {
                        Clipboard clip = tk.getSystemClipboard();
                        if (clip != null) {
                            StringSelection ss = new StringSelection(
                                    (String) ret);
                            clip.setContents(ss, null);
                        }
                    }
                } else {
                    Container c = this.loader.getUIParent();
                    if (c != null && c instanceof MApplet) {
                        MApplet applet = (MApplet) c;
                        if (action.toLowerCase().startsWith("js")) {
                            List params = new ArrayList();
                            params.add(ret);
                            applet.notifyJS(action, params, null);
                        } else {
                            applet.redirect((String) ret, action, null);
                        }
                    } else if (c != null && c instanceof MApplication) {
                        MApplication app = (MApplication) c;
                        app.redirect((String) ret, action, null);
                    }
                }
            }
        }
    }

    /**
     * Instantiates the named class through its public no-argument constructor and initialises it
     * with the loader and fs. A null name selects UnixPermissionPane, so the second null check
     * always passes. Any failure is logged and null is returned.
     */
    public PermissionPane getPermissionPane(String className) {
        PermissionPane permissionPane = null;

        if (className == null) {
            className = "zalderex.transfer.client.explorer.UnixPermissionPane";
        }
        if (className != null) {
            try {
                Class clazz = Class.forName(className);
                Constructor constructor = clazz.getConstructor(new Class[0]);
                permissionPane = (PermissionPane) constructor
                        .newInstance(new Object[0]);
                permissionPane.init(this.loader, this.fs);
            } catch (Exception e) {
                log.error(e);
            }
        }

        return permissionPane;
    }

    public void transferTriggered(List files, int mode) {
    }

    /**
     * A disabled table also makes PopupListener ignore clicks, so no navigation or file operation
     * starts while a transfer runs.
     */
    public void transferStarted(Object source, long totalBytes) {
        this.table.setEnabled(false);
    }

    public void dataRead(long bytes) {
    }

    public void transferCompleted(Object source, byte[] response) {
    }

    /**
     * Cancelled, failed and completed transfers all re-enable the table; the reload runs only when
     * transferRefresh is on and a directory has already been shown.
     */
    public void transferCancelled() {
        this.table.setEnabled(true);
        if (this.transferRefresh && this.cd != null) {
            updateContent(this.cd);
        }
    }

    public void transferFailed(ClientException e) {
        this.table.setEnabled(true);
        if (this.transferRefresh && this.cd != null) {
            updateContent(this.cd);
        }
    }

    public void transferDone(List files) {
        this.table.setEnabled(true);
        if (this.transferRefresh && this.cd != null) {
            updateContent(this.cd);
        }
    }

    /**
     * Mouse handler shared by the table, the header and the viewport; it turns double-clicks into
     * navigation and decides when to show the popup.
     */
    static class PopupListener extends MouseAdapter {
        private final FilePane filePane;

        PopupListener(FilePane filePane) {
            this.filePane = filePane;
        }

        /**
         * Clicks are ignored while the table is disabled or a load holds tableLock. A left
         * double-click on a row of type 1 or 3 loads that entry, which for ".." means the parent
         * directory. Header double-clicks are skipped because the header's own listener sorts on
         * clicks.
         */
        public void mouseClicked(MouseEvent e) {
            if (this.filePane.table.isEnabled()
                && !this.filePane.tableLock) {
                if (e.getButton() == MouseEvent.BUTTON1) {
                    if (e.getClickCount() == 2
                            && e.getSource() != this.filePane.table
                                    .getTableHeader()) {
                        int row = this.filePane.table.rowAtPoint(e.getPoint());
                        int column = this.filePane.table.columnAtPoint(e.getPoint());
                        // Whatever column was clicked, the cell value is cast to TFile, so the
                        // model is expected to return the row's TFile for every column.
                        TFile file = (TFile) this.filePane.table
                                .getValueAt(row, column);
                        if (file != null) {
                            if (file.getType() == TFile.FOLDER) {
                                this.filePane.updateContent(file);
                            } else if (file.getType() == TFile.UPFOLDER) {
                                this.filePane.updateContent(file);
                            }
                        }
                    }

                    // Lets users whose mouse has a single button open the popup with a modifier
                    // key.
                    if (this.filePane.onebutton
                            && (e.isControlDown() || e.isMetaDown() || e
                                    .isShiftDown())) {
                        displayPopup(e);
                    }
                } else {
                    // Non-left clicks are checked as well, because platforms differ in which mouse
                    // event, press, release or click, is the popup trigger.
                    checkPopup(e);
                }
            }
        }

        public void mousePressed(MouseEvent e) {
            checkPopup(e);
        }

        public void mouseReleased(MouseEvent e) {
            checkPopup(e);
        }

        /**
         * Applies the same enabled and lock checks as mouseClicked before showing the popup.
         */
        private void checkPopup(MouseEvent e) {
            if (this.filePane.table.isEnabled()
                && !this.filePane.tableLock) {
                if (e.isPopupTrigger()) {
                    displayPopup(e);
                }
            }
        }

        /**
         * Can first move the selection to the clicked row, then enables or disables each item from
         * the resulting selection, and shows the menu at the click point. rowAtPoint returns -1
         * below the last row or on the header, and then the selection is never changed.
         */
        private void displayPopup(MouseEvent e) {
            if (this.filePane.popup != null) {
                int row = this.filePane.table.rowAtPoint(e.getPoint());
                if (this.filePane.popupSelection != null) {
                    // With "true", a right-click selects the clicked row when at most one row is
                    // selected, or when several are selected and the clicked row is not one of
                    // them; a click inside a multi-row selection keeps it, so one action can apply
                    // to all of those rows.
                    if (this.filePane.popupSelection.equalsIgnoreCase("true")) {
                        List selectedFiles = this.filePane.getSelectedFiles(false);
                        if (selectedFiles != null) {
                            if (selectedFiles.size() <= 1 && row >= 0) {
                                this.filePane.table.setRowSelectionInterval(row,
                                        row);
                            } else if (selectedFiles.size() > 1
                                    && row >= 0
                                    && !this.filePane.lsm
                                            .isSelectedIndex(row)) {
                                this.filePane.table.setRowSelectionInterval(row,
                                        row);
                            }
                        } else if (row >= 0) {
                            this.filePane.table.setRowSelectionInterval(row,
                                    row);
                        }
                    } else if (this.filePane.popupSelection
                            .equalsIgnoreCase("oneitem")) {
                        if (row >= 0) {
                            this.filePane.table.setRowSelectionInterval(row,
                                    row);
                        }
                    }
                }

                // The selection is read again after any change above; valueChanged fires
                // synchronously, so lsm already reflects the new row.
                List selectedFiles = this.filePane.getSelectedFiles(false);
                if (selectedFiles != null && selectedFiles.size() > 0) {
                    // Rename works on a single selection only; a type 1 entry also needs fs
                    // support for RENAMEDIR_OPERATION, and other types are always allowed.
                    if (this.filePane.renameItem != null) {
                        if (selectedFiles.size() == 1) {
                            if (((TFile) selectedFiles.get(0)).getType() == TFile.FOLDER) {
                                if (this.filePane.fs.isSupported(TFileSystem.RENAMEDIR_OPERATION)) {
                                    this.filePane.renameItem.setEnabled(true);
                                } else {
                                    this.filePane.renameItem.setEnabled(false);
                                }
                            } else {
                                this.filePane.renameItem.setEnabled(true);
                            }
                        } else {
                            this.filePane.renameItem.setEnabled(false);
                        }
                    }

                    // Delete is enabled for any non-empty selection, because the delete action
                    // loops over every selected file.
                    if (this.filePane.rmdirItem != null) {
                        this.filePane.rmdirItem.setEnabled(true);
                    }

                    // Copy follows the same rule as rename, with COPYDIR_OPERATION required for type
                    // 1 entries.
                    if (this.filePane.copyItem != null) {
                        if (selectedFiles.size() == 1) {
                            if (((TFile) selectedFiles.get(0)).getType() == TFile.FOLDER) {
                                if (this.filePane.fs.isSupported(TFileSystem.COPYDIR_OPERATION)) {
                                    this.filePane.copyItem.setEnabled(true);
                                } else {
                                    this.filePane.copyItem.setEnabled(false);
                                }
                            } else {
                                this.filePane.copyItem.setEnabled(true);
                            }
                        } else {
                            this.filePane.copyItem.setEnabled(false);
                        }
                    }

                    if (this.filePane.openItem != null) {
                        if (selectedFiles.size() == 1) {
                            this.filePane.openItem.setEnabled(true);
                        } else {
                            this.filePane.openItem.setEnabled(false);
                        }
                    }

                    // Permissions follow the same rule, with CHMODDIR_OPERATION required for type 1
                    // entries.
                    if (this.filePane.permissionItem != null) {
                        if (selectedFiles.size() == 1) {
                            if (((TFile) selectedFiles.get(0)).getType() == TFile.FOLDER) {
                                if (this.filePane.fs.isSupported(TFileSystem.CHMODDIR_OPERATION)) {
                                    this.filePane.permissionItem
                                            .setEnabled(true);
                                } else {
                                    this.filePane.permissionItem
                                            .setEnabled(false);
                                }
                            } else {
                                this.filePane.permissionItem.setEnabled(true);
                            }
                        } else {
                            this.filePane.permissionItem.setEnabled(false);
                        }
                    }

                    // The custom and ext commands act only on the first selected file, so they are
                    // enabled only for a single selection.
                    if (this.filePane.customItem != null) {
                        if (selectedFiles.size() == 1) {
                            this.filePane.customItem.setEnabled(true);
                        } else {
                            this.filePane.customItem.setEnabled(false);
                        }
                    }

                    if (this.filePane.extItem != null) {
                        if (selectedFiles.size() == 1) {
                            this.filePane.extItem.setEnabled(true);
                        } else {
                            this.filePane.extItem.setEnabled(false);
                        }
                    }
                } else {
                    // With no usable selection, every item that needs one is disabled; mkdir and
                    // refresh stay enabled because they do not use the selection.
                    if (this.filePane.renameItem != null) {
                        this.filePane.renameItem.setEnabled(false);
                    }

                    if (this.filePane.rmdirItem != null) {
                        this.filePane.rmdirItem.setEnabled(false);
                    }

                    if (this.filePane.copyItem != null) {
                        this.filePane.copyItem.setEnabled(false);
                    }

                    if (this.filePane.permissionItem != null) {
                        this.filePane.permissionItem.setEnabled(false);
                    }

                    if (this.filePane.customItem != null) {
                        this.filePane.customItem.setEnabled(false);
                    }

                    if (this.filePane.extItem != null) {
                        this.filePane.extItem.setEnabled(false);
                    }
                }

                // Shown in the component that received the event, which may be the table, the
                // header or the viewport, at the event's coordinates within it.
                this.filePane.popup.show(e.getComponent(), e.getPoint().x, e
                        .getPoint().y);
            }
        }
    }
}
