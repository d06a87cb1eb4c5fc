/*
 * Controller for a window that browses one file list: a folder tree on the left, built from the
 * list's shared root directories, and a table of files on the right, with search, category
 * filtering, duplicate finding and list comparison. For lists that belong to another peer it also
 * runs a download queue. Selections are expanded into per-file queue entries, checkQueue hands
 * them one at a time to a peer file client, and the transfer callbacks update each file's status,
 * which the icon cells and a one-second timer repaint. The static setup method must run right
 * after the FXML load, because it configures whichever controller initialize last stored in
 * instance. fileList backs the table and is rebuilt under its own monitor in most places; queue is
 * a synchronized list that the FX thread and worker threads both change.
 */
package garnono;

import com.fasterxml.jackson.databind.ObjectMapper;
import javafx.scene.control.skin.TableViewSkin;
import javafx.scene.control.skin.VirtualFlow;

import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.nio.file.Path;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.ResourceBundle;
import java.util.Timer;
import java.util.TimerTask;

import javafx.application.Platform;
import javafx.beans.value.ObservableValue;
import javafx.collections.FXCollections;
import javafx.collections.ListChangeListener;
import javafx.collections.ObservableList;
import javafx.event.ActionEvent;
import javafx.event.Event;
import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.scene.Cursor;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.CheckMenuItem;
import javafx.scene.control.ChoiceBox;
import javafx.scene.control.ContextMenu;
import javafx.scene.control.Label;
import javafx.scene.control.MenuItem;
import javafx.scene.control.ProgressBar;
import javafx.scene.control.ProgressIndicator;
import javafx.scene.control.SelectionMode;
import javafx.scene.control.Skin;
import javafx.scene.control.SplitPane;
import javafx.scene.control.TableCell;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.control.TextField;
import javafx.scene.control.ToggleButton;
import javafx.scene.control.TreeItem;
import javafx.scene.control.TreeView;
import javafx.scene.control.cell.PropertyValueFactory;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.input.Clipboard;
import javafx.scene.input.ClipboardContent;
import javafx.scene.input.DataFormat;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyEvent;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.AnchorPane;
import javafx.scene.text.Text;
import javafx.stage.DirectoryChooser;
import javafx.stage.FileChooser;
import javafx.stage.WindowEvent;

import org.norlenix.core.model.FTFile;
import org.norlenix.core.model.FTList;
import org.norlenix.core.model.FileLists;
import org.norlenix.core.model.Options;
import org.norlenix.core.model.Status;
import org.norlenix.core.network.ConnectionManager;
import org.norlenix.core.network.client.P2PFileClient;
import org.norlenix.core.network.files.DownloadManager;
import org.norlenix.core.network.files.FileTransfer;
import org.norlenix.core.others.FileUtils;
import org.norlenix.core.util.FastCrypt;
import org.norlenix.core.util.Log;
import org.norlenix.core.util.StringParser;
import org.norlenix.core.util.TagValues;
import org.norlenix.core.util.Utils;
import org.norlenix.core.util.Zlib;
import org.norlenix.gui.FTQueue;
import org.norlenix.gui.GuiFile;
import org.norlenix.gui.IconImage;
import org.norlenix.gui.InputYesNo;
import org.norlenix.gui.Tools;
import org.norlenix.gui.WindowManager;

public class ListExplorer implements Initializable {

    /**
     * Set by initialize to the controller the FXML loader created most recently. setup reads it,
     * so each load must be followed by its own setup before another explorer is loaded.
     */
    public static ListExplorer instance;
    /**
     * Pixel bounds for the tree pane width. They are reapplied whenever the tree is shown again or
     * a saved layout has been restored.
     */
    private final Integer MIN_BROWSER_WIDTH = 250;
    private final Integer MAX_BROWSER_WIDTH = 750;
    private final Status s = Status.getInstance(); // get a reference for settings object
    private final static FileLists fileLists = FileLists.getInstance();
    final static DownloadManager DM = DownloadManager.getInstance();
    final static WindowManager WM = WindowManager.getInstance();
    /**
     * Returned from the progress callbacks of renderList and renderFrom, so setting it true asks a
     * running scan to stop; close and failed progress updates set it.
     */
    public Boolean FAbort = false;
    /**
     * Becomes true once the flat view has computed every file's display folder, so later flat
     * views and searches skip the findFolder scan over the share list.
     */
    private Boolean FPathsCalculated = false;
    /**
     * Makes the queue-empty sound play once per drained queue; addQueue and addFolder clear it
     * whenever something new is queued.
     */
    private Boolean FQueueEmptySound = false;
    /**
     * Set when a transfer fails. While it is set, checkQueue returns at once; starting a download
     * or completing a transfer clears it.
     */
    private Boolean FQueueStopped = false;
    /**
     * Category name chosen in cbCategories; the empty string means no filtering. Folders are never
     * hidden by it in selectFolder, only in the flat view and search.
     */
    private String FCategoryFilter = "";
    private String FRoom = "";
    /**
     * Per-instance number, passed with the author when this explorer gets or removes its file
     * client from the download manager.
     */
    public Integer FListCode;
    /**
     * Shared counter that initialize reads and increments, so codes run 100, 101, 102 across
     * explorers.
     */
    private static Integer listCodeCounter = 100;
    private FTList list;
    /**
     * Rows shown in filesView. Folder selection, the flat view, search and queue view each clear
     * and refill it.
     */
    private final ObservableList<GuiFile> fileList = FXCollections.observableArrayList();
    /**
     * Maps each shared root directory of the list to its top-level tree item. Every tree path
     * lookup starts from these items, and their keys turn tree paths back into real paths.
     */
    private final HashMap<String, TreeItem> shared = new HashMap<>();
    private final Node fexplorerIcon = new ImageView(new Image(getClass().getResourceAsStream("images/folders_explorer.png")));
    public static final Image downloadIcon = new Image(ListExplorer.class.getResourceAsStream("images/handdown.png"));
    private static final Image imgFolderCollapse = new Image(ListExplorer.class.getResourceAsStream("images/closed_folder.png")); // closed
    private static final Image imgFolderExpand = new Image(ListExplorer.class.getResourceAsStream("images/open_folder.png"));
    private static final Image sharedIcon = new Image(ListExplorer.class.getResourceAsStream("images/blue_shared.png"));
    private static final Image dlQueueIcon = new Image(ListExplorer.class.getResourceAsStream("images/dl_mark.png"));
    private static final Image dlCurrentIcon = new Image(ListExplorer.class.getResourceAsStream("images/dl_current.png"));
    private static final Image dlDoneIcon = new Image(ListExplorer.class.getResourceAsStream("images/dl_done.png"));
    private static final Image dlErrorIcon = new Image(ListExplorer.class.getResourceAsStream("images/dl_error.png"));
    /**
     * Folder whose contents the table last showed; used by folder-up, by re-showing the tree and
     * by double-click expansion of a child folder.
     */
    private TreeItem<String> lastSelected;
    /**
     * Divider position recorded before the tree pane is collapsed, so it can be restored when the
     * tree is shown again.
     */
    private double lastTreeWidth;
    @FXML
    private TreeView browser;
    @FXML
    private TableView filesView;
    @FXML
    private TableColumn icons;
    @FXML
    private TableColumn date;
    @FXML
    private TableColumn name;
    @FXML
    private TableColumn size;
    @FXML
    private TableColumn path;
    @FXML
    private TableColumn category;
    @FXML
    private TableColumn description;
    @FXML
    private TableColumn num;
    @FXML
    private ToggleButton btnFolders;
    @FXML
    private Button btnDownload;
    @FXML
    private TextField SearchBox;
    @FXML
    private AnchorPane pnlTree;
    @FXML
    private AnchorPane pnlRight;
    @FXML
    private SplitPane split;
    @FXML
    private ProgressIndicator processing;
    @FXML
    private ProgressBar progress;
    @FXML
    private Label lblMessage;
    @FXML
    private Label lblProgress;
    @FXML
    private Label lblEnd;
    @FXML
    private AnchorPane topPane;
    @FXML
    private ChoiceBox cbCategories;
    @FXML
    private ToggleButton bQueue;
    @FXML
    private CheckMenuItem mnuFloat;
    @FXML
    private MenuItem mnuDuplicates;
    @FXML
    private MenuItem mnuCompare;
    @FXML
    private ImageView imgFolderUp;
    /**
     * Start time of an updateList rescan, used to compute the files-per-second or files-per-minute
     * message at the end.
     */
    private Timestamp FCreateStart;
    /**
     * Static, so shared by all explorers. It starts at the configured download path and follows
     * the last folder picked in Download To.
     */
    private static String lastDownloadToFolder = Options.getInstance().DownloadPath;
    /**
     * Connection to the list owner used to fetch files; checkQueue replaces it whenever it is
     * missing or not logged in.
     */
    P2PFileClient client;
    /**
     * Entries waiting to be requested, head first. Worker threads and the FX thread both change
     * it, hence the synchronized wrapper; iteration still needs an explicit lock on it.
     */
    List<FTFile> queue = Collections.synchronizedList(new ArrayList<>());
    /**
     * Progress counters of the current queue run: nTotal counts queued entries and nDownloaded
     * completed transfers. Both return to zero when the queue drains or is cleared.
     */
    int nTotal = 0;
    int nDownloaded = 0;
    /**
     * Entry currently requested from the peer, or null between requests and after an error.
     */
    FTFile current;
    /**
     * Flag the recursive tree searches set when they find a match, so every level of the recursion
     * stops.
     */
    private Boolean blnFolderFound;
    /**
     * True when the tree is built lazily for large lists; a folder's children are then added by
     * loadNode the first time it is selected.
     */
    public Boolean FDynamicLoad = false;
    /**
     * Tree items whose child folders loadNode has already added, so they are not added twice.
     */
    final List<TreeItem> loadedItems = new ArrayList<>();
    /**
     * Open explorers by list name. Duplicate lists use it to jump into the explorer of their
     * original list.
     */
    public static HashMap<String, ListExplorer> allLists = new HashMap<>();
    private Boolean Floating = false;
    final ContextMenu cmFilesList = new ContextMenu();
    MenuItem mnuDownload;
    MenuItem mnuDownloadTo;
    final ContextMenu cmFoldersList = new ContextMenu();
    private Timer ticktimer = null;
    /**
     * Type-ahead state for the table: the buffer is reset when more than 2200 ms pass since the
     * last matching key.
     */
    Timestamp lastKeyTyped = Utils.now();
    private String FFindText = "";
    /**
     * Scrolling container inside filesView's skin, captured in setupKeyFinder and used to bring a
     * found row into view.
     */
    VirtualFlow flow;

    @FXML
    private void handleFolderUpAction(MouseEvent event) {
        // Moves up only when the shown folder is not a top-level share, whose parent is the hidden
        // Root item.
        if (lastSelected != null && lastSelected.getParent() != browser.getRoot()) {
            browser.getSelectionModel().select(lastSelected.getParent());
            browser.scrollTo(browser.getRow(lastSelected.getParent()));
            selectFolder(lastSelected.getParent());
        }
    }

    /**
     * Switches the table into queue view. The tree pane collapses to zero width, the order-number
     * column appears, the download actions are disabled because every row is already queued, and
     * fileList is refilled from queue. Turning it off re-enables those controls and rebuilds
     * through handleFolderAction, which reopens the tree or the flat list depending on btnFolders.
     */
    @FXML
    private void handleQueueButtonAction(ActionEvent event) {
        Boolean blnQueue = bQueue.isSelected();
        if (blnQueue) {
            btnFolders.setDisable(true);
            // The divider position is stored before collapsing so handleFolderAction can put the
            // tree back at the same width.
            lastTreeWidth = split.getDividerPositions()[0];
            pnlTree.setMaxWidth(0);
            pnlTree.setMinWidth(0);
            split.getDividers().get(0).setPosition(0f);
            num.setVisible(true);
            SearchBox.clear();
            btnDownload.setDisable(true);
            mnuDownload.setDisable(true);
            mnuDownloadTo.setDisable(true);
            // fileList is locked before queue here; other code that takes both locks should keep
            // this order.
            synchronized (fileList) {
                fileList.clear();
                GuiFile gf;
                synchronized (queue) {
                    for (FTFile f : queue) {
                        // Each row shows the folder stored on the file when addQueue queued it.
                        gf = new GuiFile(f, f.folder);
                        fileList.add(gf);
                    }
                }
                filesView.setItems(fileList);
            }
            setFileCountInfo();

        } else {
            btnFolders.setDisable(false);
            btnDownload.setDisable(false);
            mnuDownload.setDisable(false);
            mnuDownloadTo.setDisable(false);
            num.setVisible(false);
            handleFolderAction(null);
        }
    }

    @FXML
    private void handleFindDuplicates(ActionEvent event) {
        findDuplicates();
    }

    @FXML
    private void handleCompareList(ActionEvent event) {
        compareList();
    }

    @FXML
    private void handleDuplicatesList(ActionEvent event) {
        duplicatesList();
    }

    @FXML
    private void handleUpdateList(ActionEvent event) {
        updateList();
    }

    /**
     * Orders files by checksum and then by date's own compareTo, so in each group of equal
     * checksums the file that sorts first becomes the one the later copies point to.
     */
    private int checksumDupeCompare(FTFile file1, FTFile file2) {
        // A three-way ternary is used instead of subtracting checksums, which could overflow for
        // large values and give the wrong sign.
        int ret = file1.checkSum == file2.checkSum ? 0 : file1.checkSum > file2.checkSum ? 1 : -1;
        if (ret == 0) {
            ret = file1.date.compareTo(file2.date);
        }
        return ret;
    }

    /**
     * Orders by ascending checksum and, within equal checksums, by descending size, returning 0
     * only when both match. For checksums 5 and 5 with sizes 100 and 40 it returns -1, so the
     * 100-byte file comes first. Both merge loops rely on each list being sorted with this same
     * order.
     */
    private int checksumCompare(FTFile file1, FTFile file2) {
        int ret = file1.checkSum == file2.checkSum ? 0 : file1.checkSum > file2.checkSum ? 1 : -1;
        if (ret == 0) {
            ret = file1.size == file2.size ? 0 : file1.size > file2.size ? -1 : 1;
        }
        return ret;
    }

    /**
     * Builds an in-memory list of files whose checksum and size match the file sorted just before
     * them, and opens it in a new explorer. Works only on a list created with checksums.
     */
    private void findDuplicates() {
        if (list.hasChecksum == null || list.hasChecksum == false) {
            Main.ErrorNotify(Main.i18n.tr("List must be created with Checksum to find duplicates"), getStage());
            return;
        }

        Log.debug("ListExplorer::findDuplicates:  finding duplicates of list %s, with %d files", list.getName(), list.nFiles);
        List<FTFile> dupes = new ArrayList<>();
        List<FTFile> sorted = new ArrayList<>();
        for (FTFile file : list.files) {
            if (!file.isFolder) {
                sorted.add(file);
            }
        }
        // Sorting puts equal checksums next to each other, so comparing each file with its
        // predecessor finds all copies in one pass.
        Collections.sort(sorted, new ListExplorer.ChecksumDupeCompare());
        Long nSize = 0L;
        FTFile prev = null;
        for (FTFile file : sorted) {
            // With copies A, B, C sorted in that order and A having no description, B gets A's
            // folder and name as description and A as parent; C then sees B's description filled,
            // copies it and B's parent, so every copy points at A.
            if (prev != null && prev.checkSum == file.checkSum && prev.size == file.size) {
                if (!prev.description.isEmpty()) {
                    file.description = prev.description;
                    file.parent = prev.parent;
                } else {
                    file.description = findFolder(prev) + "/" + prev.name;
                    file.parent = prev;
                }
                dupes.add(file);
                // Only the extra copies are summed, so the result list's size is the space taken
                // by the duplicates.
                nSize += file.size;
            }
            prev = file;
        }
        Log.debug("ListExplorer::findDuplicates:  END - found: %d duplicates", dupes.size());
        if (dupes.isEmpty()) {
            Main.MessageNotify(Main.i18n.tr("List contains NO duplicates"), getStage(), 5);
            return;
        }
        String strList = list.getName() + " - " + Main.i18n.tr("Duplicates");
        FTList lstDupes = new FTList(strList);
        for (FTFile file : dupes) {
            lstDupes.files.add(file);
        }
        lstDupes.directories.addAll(list.directories);
        // These flags make setup show the result as a flat list with an Original column, sorted by
        // size with the duplicate menus disabled; noload keeps setup from reading it from disk.
        lstDupes.nSize = nSize;
        lstDupes.FGetTempFiles = true;
        lstDupes.FShowDescription = true;
        lstDupes.FDuplicates = true;
        lstDupes.FSortSize = true;
        lstDupes.nFolders = 1;
        lstDupes.nFiles = dupes.size();
        // Lets dupFindInList and dupFindOriginal find the explorer of the list these duplicates
        // came from.
        lstDupes.FOriginalList = list.getName();
        lstDupes.metadata.add("noload", true);
        lstDupes.setName(strList);
        lstDupes.assignCategories();
        lstDupes.setMine(true);
        // The memory list is registered only long enough for OpenMemoryList to find it by name.
        FileLists.getInstance().addMemoryList(lstDupes);
        Lists.OpenMemoryList(strList, true);
        FileLists.getInstance().lists.remove(strList); // remove list from manager
    }

    /**
     * Brings the original list's window forward and selects this duplicate there. The original
     * explorer must still be open, because its tab has to activate first.
     */
    private void dupFindInList() {
        GuiFile gfile = getSelectedFile();
        if (gfile == null) {
            return;
        }
        if (!WM.activate("&" + list.FOriginalList)) {
            return;
        }
        ListExplorer original = allLists.get(list.FOriginalList);
        Log.debug("Finding in list for: %s  in folder: %s", gfile.getName(), gfile.file.folder);
        original.showFileInList(gfile.file);
    }

    /**
     * Same as dupFindInList, but selects the file this copy points to through parent, that is, the
     * first copy found.
     */
    private void dupFindOriginal() {
        GuiFile gfile = getSelectedFile();
        if (gfile == null) {
            return;
        }
        if (!WM.activate("&" + list.FOriginalList)) {
            return;
        }
        ListExplorer original = allLists.get(list.FOriginalList);
        Log.debug("Finding original list for: %s  in folder: %s", gfile.getName(), gfile.file.parent.folder);
        original.showFileInList(gfile.file.parent);
    }

    /**
     * Finds the file's folder in the tree by full path under each share, shows it, then selects
     * the row whose name matches case-insensitively and scrolls to it. The search stops at the
     * first share whose subtree holds the path, and the first row with that name wins.
     */
    public void showFileInList(FTFile file) {
        blnFolderFound = false;
        for (String dir : shared.keySet()) {
            // dir plus "/" prefixes the child names; with share "C:/Music" and file path
            // "C:/Music/Rock", the child item "Rock" matches.
            findPath(shared.get(dir), dir + "/", file.path);
            if (blnFolderFound) {
                break;
            }
        }
        if (!blnFolderFound) {
            Log.error("showFileInList: folder: %s not found!", file.folder);
            return;
        }
        // Row selection is posted to the FX thread after the folder has been shown; flow must
        // already be captured by setupKeyFinder for the scroll.
        Platform.runLater(() -> {
            synchronized (fileList) {
                GuiFile gf;
                boolean blnFound = false;
                for (Iterator it = fileList.iterator(); it.hasNext();) {
                    gf = (GuiFile) it.next();
                    if (gf.getName().equalsIgnoreCase(file.name)) {
                        filesView.getSelectionModel().clearSelection();
                        filesView.getSelectionModel().select(gf);
                        int selected = filesView.getSelectionModel().getSelectedIndex();
                        flow.scrollTo(selected);
                        blnFound = true;
                        break;
                    }
                }
                if (!blnFound) {
                    Log.error("showFileInList: file: %s not found!", file.name);
                }
            }
        });
    }

    /**
     * Rescans the list's folders into a new FTList that copies the list's directories and main
     * metadata, reporting progress on the label. When the scan ends, the new list is saved,
     * replaces the current one and the tree is rebuilt.
     */
    private void updateList() {
        FTList newlist = new FTList();
        FCreateStart = Utils.now();
        newlist.setName(list.getName());
        newlist.directories = list.directories;

        newlist.metadata.set("cached", list.isCached());
        newlist.metadata.add("description", list.metadata.get("description"));
        newlist.metadata.set("tags", list.metadata.get("tags"));
        newlist.metadata.set("inplace", list.metadata.get("inplace"));
        if (list.hasChecksum != null && list.hasChecksum) {
            newlist.hasChecksum = true;
            newlist.metadata.set("checksum", true);
        }
        processing.setVisible(true);

        // UI work is posted with runLater, so the FAbort returned below is read before those
        // posted updates run; an abort set inside them takes effect on a later callback.
        newlist.setOnProgress((nFolders, nFiles, bEnd) -> {
            Platform.runLater(() -> {
                if (bEnd) {
                    // An end with zero files changes nothing, leaving the processing indicator as
                    // it is.
                    if (nFiles == 0) {
                        return;
                    }
                    if (newlist.isCancelled()) {
                        if (newlist.ErrorMsg != null) {
                            Main.ErrorNotify(Main.i18n.tr("Error scanning: {0}. {1}", newlist.getName(), newlist.ErrorMsg));
                        }
                        processing.setVisible(false);
                        lblMessage.setText(Main.i18n.tr("Error scanning: {0}. {1}", newlist.getName(), newlist.ErrorMsg));
                        return;
                    }
                    newlist.save(false);
                    processing.setVisible(false);
                    lblProgress.setVisible(false);
                    progress.setVisible(false);
                    Tools.play(Options.getInstance().Sound.Queue);
                    int nSeconds = Utils.SecondsElapsed(FCreateStart);
                    // Under two minutes the rate is per second: 3000 files in 15 s gives 200 files
                    // per second, and a zero-second scan counts as 1 second to avoid dividing by
                    // zero. From 120 s on, nSeconds / 60 is integer division, so 179 s reports 2
                    // minutes.
                    if (nSeconds < 120) {
                        if (nSeconds == 0) {
                            nSeconds = 1;
                        }
                        lblMessage.setText(Main.i18n.tr("Processed  {0} folders ({1} files) in {2} seconds ({3} files per second)", nFolders, nFiles, nSeconds, nFiles / nSeconds));
                    } else {
                        int nMinutes = Math.round(nSeconds / 60);
                        int nFilesMinute = nFiles / nMinutes;
                        lblMessage.setText(Main.i18n.tr("Processed  {0} folders ({1} files) in {2} minutes ({3} files per minute)", nFolders, nFiles, nMinutes, nFilesMinute));
                    }
                    // The new list replaces the old one only after it has been saved, so the tree
                    // is rebuilt from the fresh scan.
                    list = newlist;
                    Log.debug("ListExplorer::updateList END files: %d,  size=%d    (%d: %d)", list.files.size(), list.fileSize, newlist.files.size(), newlist.fileSize);
                    setupTreeView();
                    Lists.refresh();
                } else {
                    try {
                        lblMessage.setText(Main.i18n.tr("Processing  {0} folders ({1} files)", nFolders, nFiles));
                        lblProgress.setVisible(true);
                        progress.setVisible(true);
                        // Progress is the new file count over the previous list's nFiles: 2500 of
                        // 10000 shows (25.0%). Any exception while updating sets FAbort, which the
                        // callback returns to stop the scan.
                        progress.setProgress(((double) nFiles / list.nFiles));
                        lblProgress.setText(String.format("(%.1f%%)", (((double) nFiles / list.nFiles) * 100.0)));
                    } catch (Exception e) {
                        FAbort = true;
                    }
                }
            });
            return FAbort;
        });

        // The scan starts only after the callback is installed, so no progress report is lost.
        newlist.renderFrom(list);
    }

    /**
     * Asks for another saved list and, if both lists carry checksums, works out in a worker thread
     * which of that list's files also exist in this one.
     */
    private void duplicatesList() {
        if (list.hasChecksum == null || list.hasChecksum == false) {
            Main.ErrorNotify(Main.i18n.tr("List must be created with Checksum to find duplicates"), getStage());
            return;
        }
        FileChooser dlg = new FileChooser();
        dlg.setTitle(Main.i18n.tr("Open a received File List"));
        File initialFolder = new File(s.home + "list/");
        initialFolder.mkdirs();
        dlg.setInitialDirectory(initialFolder);
        dlg.getExtensionFilters().add(new FileChooser.ExtensionFilter(Main.i18n.tr("Norlenix List"), "*.ftlist", "*.ftmeta"));
        File flist = dlg.showOpenDialog(btnDownload.getScene().getWindow());
        if (flist == null) {
            return;
        }

        FTList lstDupes = new FTList(flist.getAbsolutePath());
        // Only the metadata is read here to check the checksum flag; the full load happens in the
        // worker thread.
        lstDupes.loadMetadata(true);
        if (lstDupes.hasChecksum == null || lstDupes.hasChecksum == false) {
            Main.ErrorNotify(Main.i18n.tr("List must be created with Checksum to find duplicates"), getStage());
            return;
        }
        Utils.RunInThread(() -> {
            doDupeCompareList(lstDupes);
        });
    }

    /**
     * Merge-walks both checksum-sorted lists. An equal checksum and size marks the other list's
     * file as a copy of this list's file; otherwise the side with the smaller key advances. The
     * results become a memory list that is opened on the FX thread.
     */
    private void doDupeCompareList(FTList lstDupes) {
        Log.debug("ListExplorer::dupesInList:  comparing  %s, with %s", list.getName(), lstDupes.getName());
        lstDupes.load();

        List<FTFile> list1 = new ArrayList<>();
        List<FTFile> list2 = new ArrayList<>();
        List<FTFile> listDupes = new ArrayList<>();

        Log.debug("... sorting list 1:  %d files", list.nFiles);
        for (FTFile file : list.files) {
            if (!file.isFolder) {
                list1.add(file);
            }
        }
        Collections.sort(list1, new ChecksumCompare());
        Log.debug("... sorting list 2:  %d files", lstDupes.nFiles);
        for (FTFile file : lstDupes.files) {
            if (!file.isFolder) {
                list2.add(file);
            }
        }
        Collections.sort(list2, new ChecksumCompare());
        Long nSize = 0L;

        int i1 = 0, i2 = 0;
        int val;
        // The walk ends as soon as either list runs out, since no later match is possible.
        while (i2 < list2.size()) {
            if (i1 > list1.size() - 1) {
                break;
            }
            val = checksumCompare(list1.get(i1), list2.get(i2));
            // With this list's keys (5,100),(9,40) and the other's (5,100),(7,10),(9,40), the
            // first pair matches, then (9,40) against (7,10) returns 1 so only i2 moves, then
            // (9,40) matches.
            if (val == 0) {
                // same 
                if (!(list1.get(i1)).description.isEmpty()) {
                    (list2.get(i2)).description = (list1.get(i1)).description;
                    list2.get(i2).parent = list1.get(i1).parent;
                } else {
                    (list2.get(i2)).description = findFolder(list1.get(i1)) + "/" + (list1.get(i1)).name;
                    list2.get(i2).parent = list1.get(i1);
                }
                listDupes.add(list2.get(i2));
                nSize += list2.get(i2).size;
                // Both indexes advance, so each file here pairs with at most one file there, even
                // when several copies share a key.
                i1++;
                i2++;
            } else if (val == -1) {
                i1++;
            } else {
                i2++;
            }
        }
        if (listDupes.isEmpty()) {
            Platform.runLater(() -> {
                Main.MessageNotify(Main.i18n.tr("List contains NO duplicates"), getStage(), 5);
            });
            return;
        }
        String strList = list.getName() + " - " + lstDupes.getName() + " " + Main.i18n.tr("Duplicates");
        FTList lstResults = new FTList(strList);

        for (FTFile file : listDupes) {
            lstResults.files.add(file);
        }
        Log.debug("ListExplorer::DupeFindInList:  END - found: %d dupe files", listDupes.size());
        // The result takes the other list's directories and metadata, along with the display flags
        // setup reads.
        lstResults.directories.addAll(lstDupes.directories);
        lstResults.nSize = nSize;
        lstResults.FShowDescription = true;
        lstResults.FGetTempFiles = true;
        lstResults.FDuplicates = true;
        lstResults.FSortSize = true;
        lstResults.nFolders = 1;
        lstResults.nFiles = listDupes.size();
        lstResults.FOriginalList = lstDupes.getName();
        lstResults.hasChecksum = true;
        lstResults.metadata.add(lstDupes.metadata);
        lstResults.metadata.add("noload", true);
        lstResults.setName(strList);
        lstResults.assignCategories();
        lstResults.setMine(true);

        // Opening the new explorer changes the scene graph, so it is posted to the FX thread.
        Platform.runLater(() -> {
            FileLists.getInstance().addMemoryList(lstResults);
            Lists.OpenMemoryList(strList, lstResults.isMine());
            FileLists.getInstance().lists.remove(strList); // remove list from manager
        });
    }

    /**
     * Asks for another saved list and, if both lists carry checksums, finds in a worker thread the
     * files of that list that this list lacks.
     */
    private void compareList() {
        if (list.hasChecksum == null || list.hasChecksum == false) {
            Main.ErrorNotify(Main.i18n.tr("List must be created with Checksum to compare"), getStage());
            return;
        }
        FileChooser dlg = new FileChooser();
        dlg.setTitle(Main.i18n.tr("Open a received File List"));
        File initialFolder = new File(s.home + "list/");
        initialFolder.mkdirs();
        dlg.setInitialDirectory(initialFolder);
        dlg.getExtensionFilters().add(new FileChooser.ExtensionFilter(Main.i18n.tr("Norlenix List"), "*.ftlist", "*.ftmeta"));
        File flist = dlg.showOpenDialog(btnDownload.getScene().getWindow());
        if (flist == null) {
            return;
        }

        FTList lstCompare = new FTList(flist.getAbsolutePath());
        lstCompare.loadMetadata(true);
        if (lstCompare.hasChecksum == null || lstCompare.hasChecksum == false) {
            Main.ErrorNotify(Main.i18n.tr("List must be created with Checksum to compare"), getStage());
            return;
        }
        Utils.RunInThread(() -> {
            doCompareList(lstCompare);
        });
    }

    /**
     * Builds the Wanted list: files of the other list with no checksum-and-size match here.
     * Folders of the other list are kept aside and added back only when they directly hold a
     * wanted file.
     */
    private void doCompareList(FTList lstCompare) {
        Log.debug("ListExplorer::compareList:  comparing  %s, with %s", list.getName(), lstCompare.getName());
        lstCompare.load();

        List<FTFile> list1 = new ArrayList<>();
        List<FTFile> list2 = new ArrayList<>();
        List<FTFile> listComp = new ArrayList<>();
        List<FTFile> listCompFolders = new ArrayList<>();

        Log.debug("... sorting list 1:  %d files", list.nFiles);
        for (FTFile file : list.files) {
            if (!file.isFolder) {
                list1.add(file);
            }
        }
        Collections.sort(list1, new ChecksumCompare());
        Log.debug("... sorting list 2:  %d files", lstCompare.nFiles);
        for (FTFile file : lstCompare.files) {
            if (!file.isFolder) {
                list2.add(file);
            } else {
                listCompFolders.add(file);
            }
        }
        Collections.sort(list2, new ChecksumCompare());
        Long nSize = 0L;

        int i1 = 0, i2 = 0;
        int val;
        while (i2 < list2.size()) {
            // Once this list is used up, every remaining file of the other list is wanted.
            if (i1 > list1.size() - 1) {
                listComp.add(list2.get(i2));
                nSize += list2.get(i2).size;
                i2++;
            } else {
                val = checksumCompare(list1.get(i1), list2.get(i2));
                if (val == 0) {
                    // same 
                    i1++;
                    i2++;
                } else if (val == -1) {
                    i1++;
                } else {
                    // missing
                    listComp.add(list2.get(i2));
                    nSize += list2.get(i2).size;
                    i2++;
                }
            }
        }
        if (listComp.isEmpty()) {
            Platform.runLater(() -> {
                Main.MessageNotify(Main.i18n.tr("List contains NO new Files"), getStage(), 5);
            });
            return;
        }
        String strList = lstCompare.getName() + " - " + Main.i18n.tr("Wanted");
        FTList lstResults = new FTList(strList);
        Log.debug("ListExplorer::Compare:  Finding non empty folders");
        // A folder is added when its path plus name equals some wanted file's path, so only direct
        // parent folders appear; the nested loop costs folders times wanted files.
        for (FTFile folder : listCompFolders) {
            for (FTFile file : listComp) {
                if (file.path.equals(folder.path + "/" + folder.name)) {
                    lstResults.files.add(folder);
                    break;
                }
            }
        }
        for (FTFile file : listComp) {
            lstResults.files.add(file);
        }
        Log.debug("ListExplorer::Compare:  END - found: %d new files", listComp.size());
        lstResults.directories.addAll(lstCompare.directories);
        lstResults.nSize = nSize;
        lstResults.FShowDescription = true;
        lstResults.FCompare = true;
        lstResults.FSortSize = true;
        lstResults.nFolders = 1;
        lstResults.nFiles = listComp.size();
        lstResults.FOriginalList = lstCompare.getName();
        lstResults.hasChecksum = true;
        lstResults.metadata.add(lstCompare.metadata);
        lstResults.metadata.add("noload", true);
        lstResults.setName(strList);
        lstResults.assignCategories();
        // Ownership follows the compared list, so setup shows the download button when that list
        // belongs to another peer.
        lstResults.setMine(lstCompare.isMine());

        Platform.runLater(() -> {
            FileLists.getInstance().addMemoryList(lstResults);
            Lists.OpenMemoryList(strList, lstResults.isMine());
            FileLists.getInstance().lists.remove(strList); // remove list from manager
        });

    }

    @FXML
    private void handleFloat(ActionEvent event) {
        floatWindow();
    }

    /**
     * Moves the selected rows to the top of both the table and the queue, in the order the
     * selection lists them; rows at positions 5 and 8 end at 0 and 1.
     */
    private void doQueueUp() {
        ObservableList<GuiFile> selection = filesView.getSelectionModel().getSelectedItems();
        if (selection.isEmpty()) {
            return;
        }
        Log.debug("Queue: moving Up %d files", selection.size());
        int x = 0;
        List<GuiFile> files = new ArrayList<>();
        for (GuiFile gfile : selection) {
            files.add(gfile);
        }
        // The selection is copied and cleared first, because removing rows changes the live
        // selection list being iterated.
        filesView.getSelectionModel().clearSelection();
        for (GuiFile gfile : files) {
            filesView.getItems().remove(gfile);
            filesView.getItems().add(x, gfile);
            queue.remove(gfile.file);
            queue.add(x, gfile.file);
            x++;
        }
    }

    /**
     * Moves the selected rows to the end of both the table and the queue, keeping the same
     * copy-then-clear order as doQueueUp.
     */
    private void doQueueDown() {
        ObservableList<GuiFile> selection = filesView.getSelectionModel().getSelectedItems();
        if (selection.isEmpty()) {
            return;
        }
        Log.debug("Queue: moving Down %d files", selection.size());
        List<GuiFile> files = new ArrayList<>();
        for (GuiFile gfile : selection) {
            files.add(gfile);
        }
        filesView.getSelectionModel().clearSelection();
        for (GuiFile gfile : files) {
            filesView.getItems().remove(gfile);
            filesView.getItems().add(gfile);
            queue.remove(gfile.file);
            queue.add(gfile.file);
        }
    }

    /**
     * In queue view a retry only sends the rows to the end of the queue. Elsewhere the selected
     * files are queued again, which addQueue accepts because a failed file is no longer fsQueued.
     */
    private void doQueueRetry() {
        if (bQueue.isSelected()) {
            doQueueDown();
        } else {
            ObservableList<GuiFile> selection = filesView.getSelectionModel().getSelectedItems();
            if (selection.isEmpty()) {
                return;
            }
            List<GuiFile> files = new ArrayList<>();
            for (GuiFile gfile : selection) {
                files.add(gfile);
            }
            filesView.getSelectionModel().clearSelection();
            for (GuiFile gfile : files) {
                addQueue(gfile.file, gfile.file.folder);
            }
        }
    }

    /**
     * Writes the queue as JSON through Jackson, zlib-compressed and encrypted, next to the list
     * file: the last four characters of its name are replaced by "queue", so "mine.ftlist" becomes
     * "mine.ftqueue".
     */
    private void saveQueue() {
        if (list == null) {
            return;
        }
        String strFilename = list.getListFileName();
        strFilename = strFilename.substring(0, strFilename.length() - 4) + "queue";
        FTQueue ftq;
        // The snapshot is taken under the queue's lock because worker threads may change the queue
        // meanwhile.
        synchronized (queue) {
            ftq = new FTQueue(queue);
        }
        ObjectMapper mapper = new ObjectMapper();
        String result = "";
        try {
            result = mapper.writeValueAsString(ftq);
        } catch (IOException ex) {
            Log.error(ex);
        }
        // If serialization fails, result stays empty and an empty string is compressed and
        // written.
        byte[] comp = Zlib.compress(result);
        FastCrypt.EncryptBufToFile(comp, strFilename, "list-ft");
    }

    /**
     * Empties the queue, clears the status of every file in the list so their icons vanish, resets
     * the counters and leaves queue view if it is open.
     */
    private void clearQueue() {
        queue.clear();
        for (FTFile file : list.files) {
            file.status = null;
        }
        nDownloaded = 0;
        nTotal = 0;
        progress.setVisible(false);
        lblProgress.setVisible(false);
        bQueue.setDisable(true);
        bQueue.setText("Queue");
        if (bQueue.isSelected()) {
            bQueue.setSelected(false);
            handleQueueButtonAction(null);
        }
    }

    /**
     * Restores a queue written by saveQueue. A file that fails to parse is deleted and ignored.
     * Restored entries are marked queued in the list by their path-and-name key, downloading is
     * restarted, and the file is deleted so it is restored only once.
     */
    private void restoreQueue() {
        String strFilename = list.getListFileName();
        strFilename = strFilename.substring(0, strFilename.length() - 4) + "queue";
        File file = new File(strFilename);
        if (!file.exists()) {
            return;
        }
        byte[] data = FastCrypt.DecryptFileToBuf(strFilename, "list-ft");
        String result = Zlib.decompressStr(data);
        ObjectMapper mapper = new ObjectMapper();
        FTQueue newqueue;
        try {
            newqueue = mapper.readValue(result, FTQueue.class);
        } catch (IOException ex) {
            Log.error("Queue corrupted! " + strFilename + "  Error: " + ex.getMessage());
            file.delete();
            return;
        }
        Log.debug(">>>  found %d files saved in %s", newqueue.queue.size(), strFilename);
        // Entries are taken from the saved map's values, so their order follows that map's
        // iteration order.
        for (FTFile f1 : newqueue.queue.values()) {
            queue.add(f1);
        }
        // mark the restored files as queued in the list
        for (FTFile f : list.files) {
            if (newqueue.queue.containsKey(f.path + "/" + f.name)) {
                f.status = FTFile.FileStatus.fsQueued;
            }
        }
        if (queue.size() > 0) {
            Platform.runLater(() -> {
                bQueue.setDisable(false);
                bQueue.setText(Main.i18n.tr("Queue: {0}", queue.size()));
            });
            // An empty file list makes Download skip queuing and go straight to checkQueue, which
            // connects and starts taking from the restored queue.
            Download(new ArrayList<>(), false); // dummy load to start it
        }
        // nTotal counts the restored entries so the progress label has a total.
        nTotal = queue.size();
        file.delete();

    }

    /**
     * With btnFolders off, the tree collapses and the table lists every file of the list that
     * passes the category filter, each with its display folder. With it on, the tree pane reopens
     * near its saved width and the last folder is shown again.
     */
    @FXML
    private void handleFolderAction(ActionEvent event) {
        Boolean blnShow = btnFolders.isSelected();
        if (!blnShow) {
            Log.debug("ListExplorer: Hiding folder, files=%d", list.files.size());
            lastTreeWidth = split.getDividerPositions()[0];
            pnlTree.setMaxWidth(0);
            pnlTree.setMinWidth(0);
            split.getDividers().get(0).setPosition(0f);
            processing.setVisible(true);
            // The rebuild runs through Tools.delayRun after the processing indicator has been made
            // visible.
            Tools.delayRun(0.01, () -> {

                synchronized (fileList) {
                    TableColumn sortcolumn = null;
                    // The first sort column is remembered and re-added after setItems, so the flat
                    // list keeps the current sort.
                    if (filesView.getSortOrder().size() > 0) {
                        sortcolumn = (TableColumn) filesView.getSortOrder().get(0);
                    }
                    fileList.clear();
                    GuiFile gf;
                    for (FTFile f : list.files) {
                        if (!FCategoryFilter.isEmpty() && !f.category.equals(FCategoryFilter)) {
                            continue;
                        }
                        if (!FPathsCalculated) {
                            f.folder = findFolder(f);
                        }
                        gf = new GuiFile(f, f.folder);
                        fileList.add(gf);
                    }
                    FPathsCalculated = true;
                    filesView.setItems(fileList);
                    // Without a category filter the totals come straight from the list counters;
                    // with one, they are summed from the shown rows.
                    if (FCategoryFilter.isEmpty()) {
                        lblMessage.setText(Main.i18n.tr("Total files") + ": " + Utils.readableNumber(list.nFiles) + " (" + Utils.readableFileSize(list.nSize) + ")");
                    } else {
                        setFileCountInfo();
                    }
                    if (sortcolumn != null) {
                        filesView.getSortOrder().add(sortcolumn);
                        sortcolumn.setSortable(true);
                    }
                }
                processing.setVisible(false);
            });

        } else {
            pnlTree.setMinWidth(MIN_BROWSER_WIDTH);
            pnlTree.setMaxWidth(MAX_BROWSER_WIDTH);
            // The position is nudged by 0.001, down when it is above 0.3 and up otherwise, instead
            // of being set to the exact saved value.
            double delta = lastTreeWidth > 0.3 ? -0.001 : 0.001;
            split.getDividers().get(0).setPosition(lastTreeWidth + delta);
            if (lastSelected != null) {
                selectFolder(lastSelected);
            }
        }
    }

    /**
     * Turns a file's real path into a display folder that starts at the share's last segment:
     * share "C:/Music" and path "C:/Music/Rock/80s" give "Music" plus "/Rock/80s", i.e.
     * "Music/Rock/80s". The first share found in the path wins, and a path under no share gives an
     * empty string.
     */
    private String findFolder(FTFile f) {
        int n, p;
        String sname;
        for (String dir : list.directories) {
            n = f.path.indexOf(dir);
            if (n > -1) {
                p = dir.lastIndexOf("/");
                sname = dir.substring(p + 1);
                return sname + f.path.substring(dir.length());
            }
        }
        return "";
    }

    /**
     * Opens a child folder of the shown folder by name, case-insensitively. If no child matches,
     * it falls back to a name search over the whole tree, which takes the first match in any
     * share.
     */
    private void expandFolder(String folder) {
        for (TreeItem<String> item : lastSelected.getChildren()) {
            if (item.getValue().equalsIgnoreCase(folder)) {
                selectFolder(item);
                item.setExpanded(true);
                browser.getSelectionModel().select(item);
                return;
            }
        }
        Log.warn("ListExplorer::expandFolder  possible REPEATED share, scanning all tree: " + folder);
        selectTreeFolder(folder);
    }

    /**
     * A folder row opens that subfolder, one of your own files opens with the system handler, and
     * a file on another peer's list is downloaded together with the rest of the selection.
     */
    private void handleDoubleClick() {
        ObservableList<GuiFile> selection = filesView.getSelectionModel().getSelectedItems();
        if (selection.isEmpty()) {
            return;
        }
        GuiFile gfile = selection.get(0);
        if (gfile.file.isFolder) { // expand folder
            expandFolder(gfile.file.name);
        } else {
            if (list.isMine()) {
                Tools.open(gfile.file.path + "/" + gfile.file.name);
            } else {
                handleDownload(null);
            }
        }
    }

    /**
     * Queues the selection without starting a transfer; rows already queued or downloading are
     * skipped.
     */
    private void addFilesToQueue() {
        ObservableList<GuiFile> selection = filesView.getSelectionModel().getSelectedItems();
        if (selection.isEmpty()) {
            return;
        }
        for (GuiFile gfile : selection) {
            FTFile file = gfile.file;
            if (isActive(file)) {
                continue;
            }
            addQueue(file, "");
        }
        Platform.runLater(() -> {
            if (!queue.isEmpty()) {
                bQueue.setDisable(false);
                bQueue.setText(Main.i18n.tr("Queue: {0}", queue.size()));
            }
        });
    }

    /**
     * Restarts the queue from outside this class when there is no client or it is idle; the work
     * is posted to the FX thread because doDownload reads the table selection.
     */
    public void checkDownload() {
        Log.debug("ListExplorer::checkDownload  for list: %s, queue size=%d", list.getName(), queue.size());
        if (client == null || !client.isBusy()) {
            Platform.runLater(() -> {
                doDownload(null);
            });
        }
    }

    @FXML
    private void handleDownload(ActionEvent event) {
        doDownload(null);
    }

    /**
     * Queues the selection with path as its target folder (null keeps the default) and starts
     * downloading in a worker thread. With nothing selected it only resumes the existing queue.
     */
    private void doDownload(String path) {
        FQueueStopped = false;
        ObservableList<GuiFile> selection = filesView.getSelectionModel().getSelectedItems();
        if (selection.isEmpty()) {
            checkQueue();
            return;
        }
        List<FTFile> files = new ArrayList<>();
        for (GuiFile gfile : selection) {
            files.add(gfile.file);
            gfile.file.downloadTo = path;
            gfile.refresh();
        }
        lblMessage.setText(Main.i18n.tr("Adding {0} element(s) to the queue...", files.size()));
        processing.setVisible(true);
        Utils.RunInThread(() -> {
            Download(files, false);
        });
    }

    /**
     * Asks for a target folder, remembers it for every explorer and downloads the selection there;
     * a cancelled dialog does nothing.
     */
    private void doDownloadTo() {
        ObservableList<GuiFile> selection = filesView.getSelectionModel().getSelectedItems();
        if (selection.isEmpty()) {
            checkQueue();
            return;
        }
        DirectoryChooser dlg = new DirectoryChooser();
        dlg.setTitle(Main.i18n.tr("Choose a Download Path"));
        dlg.setInitialDirectory(new File(lastDownloadToFolder));
        File destinationPath = dlg.showDialog(lblMessage.getScene().getWindow());
        if (destinationPath != null) {
            lastDownloadToFolder = destinationPath.getAbsolutePath();
            doDownload(lastDownloadToFolder);
        }
    }

    /**
     * Like doDownload, but selected folders are queued as single folder entries instead of being
     * expanded into their files.
     */
    private void doDownloadFolder() {
        FQueueStopped = false;
        ObservableList<GuiFile> selection = filesView.getSelectionModel().getSelectedItems();
        if (selection.isEmpty()) {
            checkQueue();
            return;
        }
        List<FTFile> files = new ArrayList<>();
        for (GuiFile gfile : selection) {
            files.add(gfile.file);
            gfile.refresh();
        }
        lblMessage.setText(Main.i18n.tr("Adding {0} element(s) to the queue...", files.size()));
        processing.setVisible(true);
        Utils.RunInThread(() -> {
            Download(files, true);
        });
    }

    /**
     * Runs off the FX thread. Active files are skipped, the rest are queued either as folder
     * entries or expanded per file, the queue button is updated on the FX thread, and checkQueue
     * then starts the next transfer.
     */
    private void Download(List<FTFile> files, Boolean asFolder) {
        Log.debug("ListExplorer::Download  from %s in %s (%d total)", list.metadata.get("Author"), list.metadata.get("room"), files.size());
        FQueueStopped = false;
        for (FTFile file : files) {
            if (isActive(file)) {
                continue;
            }
            if (asFolder) {
                addFolder(file);
            } else {
                addQueue(file, "");
            }
        }
        Platform.runLater(() -> {
            processing.setVisible(false);
            if (!queue.isEmpty()) {
                lblMessage.setText(Main.i18n.tr("Downloading"));
                bQueue.setDisable(false);
                bQueue.setText(Main.i18n.tr("Queue: {0}", queue.size()));
            }
        });
        checkQueue();
    }

    /**
     * Drives the queue one request at a time and is synchronized because callbacks, timers and UI
     * actions all call it. First it makes sure a logged-in client exists; then it pops the head
     * entry and requests it, or, with nothing to send, handles the empty queue.
     */
    private synchronized void checkQueue() {
        Log.debug("ListExplorer::checkQueue   size = %d,  active=%s", queue.size(), !FQueueStopped);
        if (FQueueStopped) {
            return;
        }
        // Without a logged client, any old client is dropped from the download manager and a new
        // one is requested. The method then returns and runs again from onServerReady, or at once
        // when the login is already done.
        if (client == null || !client.isLogged()) {
            current = null;
            DM.removeFileClient(list.metadata.get("Author"), FListCode);
            client = DM.getFileClient(list.metadata.get("Author"), list.metadata.get("IP"), list.metadata.get("LocalIP"),
                    list.metadata.getInt("Port"), list.metadata.get("flags"), FListCode);
            if (!client.isConnecting()) {
                Main.MessageNotify(Main.i18n.tr("Can NOT connect to get files from {0}", list.metadata.get("Author")), getStage());
                return;
            }
            client.setFuture(new P2PFileClient.FileTransferFuture() {
                @Override
                public void onTransferError(FileTransfer transfer) {
                    if (transfer != null) {
                        Log.error("ListExplorer::Download transfer error: " + transfer.errorMessage);
                    }
                    if (current == null || transfer == null) {
                        Log.error("ListExplorer::Download NULL objects: transfer=%s, current=%s", transfer, current);
                    }
                    // The failed entry and its queued parents get the error status; the queue
                    // stops until the retry below.
                    if (current != null) {
                        setError(current);
                    }
                    FQueueStopped = true;
                    current = null;
                    if (client != null && client.isLogged()) {
                        // Retries after 12.5 seconds on a timer thread, only if the connection is
                        // still logged in by then.
                        Utils.RunLater(12500, new TimerTask() {
                            @Override
                            public void run() {
                                if (client != null && client.isLogged()) {
                                    checkQueue();
                                }
                            }
                        });
                    }
                }

                public void onTransferComplete(FileTransfer transfer) {
                    Log.debug("ListExplorer::Download  User: %s,  file complete: %s", transfer.peerId, transfer.filename);
                    Main.setTransfersDirty();
                    if (current != null) {
                        setReceived(current);
                        // Entries with checksum 0 skip verification; otherwise the received file
                        // is checksummed and a mismatch turns the transfer and the entry into
                        // errors.
                        if (current.checkSum != 0) {
                            long checkSum = FTList.calcChecksum(new File(transfer.filename));
                            if (checkSum != current.checkSum) {
                                Log.error("Error Verifying : %s  expected checksum: %d, found: %d", transfer.filename, current.checkSum, checkSum);
                                DM.setTransferError(transfer, "Verification Failed");
                                setError(current);
                            } else {
                                Log.debug("... verification passed!");
                            }
                        }
                    }

                    nDownloaded++;
                    // In queue view every row is refreshed so the order numbers move up.
                    if (bQueue.isSelected()) {
                        refreshFull();
                    }
                    FQueueStopped = false;
                }

                @Override
                public void onServerReady() {
                    Log.debug("ListExplorer::Download  Server READY");
                    checkQueue();
                }
            });
            // on a connection already open the login may be done before the future was set
            if (client.isLogged()) {
                checkQueue();
            }
            return;
        }
        if (!queue.isEmpty() && !client.isBusy()) {
            // Keeps a second request from starting while the current entry is still downloading.
            if (current != null && current.status == FTFile.FileStatus.fsDownloading) {
                Log.debug("... already downloading: " + current.name);
                return;
            }

            FTFile last = current;
            current = queue.get(0);
            queue.remove(0);
            // Zero-size entries are skipped by recursing to take the next one.
            if (current.size == 0) {
                Log.warn("... Skipping empty item: %s", current.name);
                current = null;
                checkQueue();
                return;
            }

            Log.debug("... about to download: path=%s, name=%s, size=%d", current.path, current.name, current.size);
            TagValues request = new TagValues();
            request.add("filename", current.path + "/" + current.name);
            request.add("folder", list.getFolder(current));
            request.add("size", current.size);
            request.add("room", list.metadata.get("room"));
            request.add("DLFolder", current.folder);
            request.add("isFolder", current.isFolder);
            if (current.downloadTo != null) {
                request.add("DownloadTo", current.downloadTo);
            }
            // A file already present locally counts as received, and the next entry is taken at
            // once.
            if (P2PFileClient.checkFileExists(request, list.metadata.get("Author"))) {
                Log.debug("... already here: %s", current.name);
                setReceived(current);
                current = null;
                checkQueue();
                return;
            }
            request.add("resumedfrom", P2PFileClient.getResumedFrom(request, list.metadata.get("Author")));
            setDownloading(current);
            client.requestFile(request);

            // Example: 3 downloaded of 12 gives progress 0.25 and the label "3 of 12 (25.0%)".
            Platform.runLater(() -> {
                if (nTotal > 0) {
                    processing.setVisible(false);
                    progress.setVisible(true);
                    progress.setStyle("-fx-accent: green");
                    lblProgress.setVisible(true);
                    progress.setProgress(((double) nDownloaded / nTotal));
                    String of = Main.i18n.tr("of");
                    lblProgress.setText(String.format("%d %s %d (%.1f%%)", nDownloaded, of, nTotal, (((double) nDownloaded / nTotal) * 100.0)));
                    bQueue.setText(Main.i18n.tr("Queue: {0}", queue.size()));
                    if (bQueue.isSelected()) {
                        // In queue view the row of the previous entry is removed now that the next
                        // one has started.
                        if (last != null) {
                            Log.debug("queue: about to remove: " + last.name);
                            synchronized (fileList) {
                                for (Iterator it = fileList.iterator(); it.hasNext();) {
                                    GuiFile fg = (GuiFile) it.next();
                                    if (fg.file.equals(last)) {
                                        fileList.remove(fg);
                                        filesView.setItems(fileList);
                                        break;
                                    }
                                }
                            }
                        }
                    }
                }
            });
        } else {
            if (list == null) {
                return;
            }
            // A true result from checkLocalQueue ends here, before the empty-queue cleanup.
            if (DM.checkLocalQueue(list.metadata.get("Author"), client)) {
                return;
            }
            Platform.runLater(() -> {
                if (queue.isEmpty()) {
                    // The sound plays once per drained queue; the counters and queue button reset
                    // only when the queue is really empty.
                    if (!FQueueEmptySound) {
                        Tools.play(Options.getInstance().Sound.Queue);
                    }
                    FQueueEmptySound = true;
                    setFileCountInfo();
                    nDownloaded = 0;
                    nTotal = 0;
                    progress.setVisible(false);
                    lblProgress.setVisible(false);
                    bQueue.setDisable(true);
                    bQueue.setText("Queue");
                    if (bQueue.isSelected()) {
                        bQueue.setSelected(false);
                        handleQueueButtonAction(null);
                    }
                }
            });
        }
    }

    /**
     * Queues a folder as one entry, counted once in nTotal; the peer receives it with isFolder
     * set.
     */
    private void addFolder(FTFile folder) {
        queue.add(folder);
        folder.status = FTFile.FileStatus.fsQueued;
        nTotal++;
        FQueueEmptySound = false;
    }

    /**
     * Queues a file or, for a folder, every entry whose path is that folder, recursing with a
     * growing relative folder: queuing "Rock" gives its files the folder "Rock" and the files of
     * its subfolder "80s" the folder "Rock/80s". Entries already queued are skipped, children get
     * the folder as parent, and only plain files are counted in nTotal.
     */
    private void addQueue(FTFile file, String sFolder) {
        if (file.status == FTFile.FileStatus.fsQueued) {
            return;
        }
        file.status = FTFile.FileStatus.fsQueued;
        if (file.isFolder) {
            Path p = new File(file.path + "/" + file.name).toPath();
            for (FTFile f : list.files) {
                if (new File(f.path).toPath().equals(p)) {
                    f.parent = file;
                    addQueue(f, sFolder.isEmpty() ? file.name : sFolder + "/" + file.name);
                }
            }
        } else {
            file.folder = sFolder;
            queue.add(file);
            nTotal++;
        }
        FQueueEmptySound = false;
    }

    /**
     * A downloading file has its transfer aborted. A queued file is removed from the queue and
     * nTotal drops; a folder recurses into the entries whose path is that folder. Files in any
     * other state are left alone.
     */
    private void cancelDownload(FTFile file) {
        if (file.status == FTFile.FileStatus.fsDownloading && !file.isFolder) {
            Log.debug("..... aborting current download: " + file.name);
            client.abortDownload();
            return;
        }
        Log.debug("cancelDownload: cancelling queue for %s  (status = %s)", file.name, file.status);
        if (!file.isFolder && file.status != FTFile.FileStatus.fsQueued) {
            return;
        }
        Log.debug("..... removing from queue:  %s   %s, queue size=%d", file.name, file.isFolder ? "(Folder)" : "", queue.size());
        file.status = null;
        if (file.isFolder && file.status != FTFile.FileStatus.fsQueued) {
            Path p = new File(file.path + "/" + file.name).toPath();
            for (FTFile f : list.files) {
                if (new File(f.path).toPath().equals(p)) {
                    f.parent = file;
                    cancelDownload(f);
                }
            }
        } else {
            queue.remove(file);
            nTotal--;
        }
    }

    /**
     * Marks a file received and climbs while all siblings are received: with a folder of two
     * files, the first completion stops at the unreceived sibling and the second marks the folder,
     * then tries the folder's own parent.
     */
    private void setReceived(FTFile file) {
        file.status = FTFile.FileStatus.fsReceived;
        // the parent is received only when all its children are
        if (file.parent != null) {
            for (FTFile f : list.files) {
                if (f.parent != null && f.parent.equals(file.parent)) {
                    if (f.status != FTFile.FileStatus.fsReceived) {
                        return;
                    }
                }
            }
            setReceived(file.parent);
        }
    }

    /**
     * Walks up only through parents that have a status, the folders marked while queuing, and
     * stops at the first one without.
     */
    private void setDownloading(FTFile file) {
        file.status = FTFile.FileStatus.fsDownloading;
        FTFile parent = file.parent;
        while (parent != null && parent.status != null) {
            parent.status = FTFile.FileStatus.fsDownloading;
            parent = parent.parent;
        }
    }

    /**
     * Same upward walk as setDownloading, so one failed file marks every queued parent folder as
     * failed.
     */
    private void setError(FTFile file) {
        file.status = FTFile.FileStatus.fsError;
        FTFile parent = file.parent;
        while (parent != null && parent.status != null) {
            parent.status = FTFile.FileStatus.fsError;
            parent = parent.parent;
        }
    }

    /**
     * Copies an HTML link for a local file to the clipboard. The file's path, folder, size and
     * this node's nick, address, port and flags are joined into tokens and encrypted, and the file
     * is offered through the download manager. With more set, the link is appended to the HTML
     * already on the clipboard.
     */
    private void doCopyLink(FTFile file, Boolean more) {
        if (!Utils.FileExists(file.path + "/" + file.name)) {
            Main.ErrorNotify(Main.i18n.tr("File {0} was not FOUND on your computer", file.path + "/" + file.name));
            return;
        }
        Log.debug("doCopyLink arguments as string: %s, %s, %s, %s", s.getNick(), s.FOwnIP, Options.getInstance().ServerPort,
                ConnectionManager.getInstance().getFlags());

        String strData = StringParser.Tokens(new Object[]{file.path + "/" + file.name, file.folder, file.size, file.isFolder, s.getNick(), s.FOwnIP,
            Options.getInstance().ServerPort, ConnectionManager.getInstance().getFlags()});
        // Plus signs in the encrypted text are replaced by semicolons before it goes into the
        // link.
        strData = FastCrypt.Encrypt(strData, "ft-link").replace("+", ";");
        DM.offerFile("", file.path + "/" + file.name);
        String strLink = String.format("<fhtml><span class=chatlink><a href=\"ftopia:file:%s\" title=\"" + Utils.readableFileSize(file.size)
                + "  - " + Main.i18n.tr("click to download") + "\">%s</a></span></fhtml>", strData, file.name);

        Clipboard clipboard = Clipboard.getSystemClipboard();
        if (more) {
            String strOld = (String) clipboard.getContent(DataFormat.HTML);
            strLink = strOld + "<br/>" + strLink;
        }

        ClipboardContent content = new ClipboardContent();
        content.putHtml(strLink);
        clipboard.setContent(content);

    }

    /**
     * True for files already queued or downloading; used so nothing is queued twice.
     */
    private Boolean isActive(FTFile file) {
        return (file != null && (file.status == FTFile.FileStatus.fsDownloading || file.status == FTFile.FileStatus.fsQueued));
    }

    @FXML
    private void handleSearchClearAction(Event event) {
        // Clearing the box rebuilds the view through handleFolderAction, which shows the tree
        // folder or the full flat list again.
        SearchBox.setText(null);
        SearchBox.requestFocus();
        handleFolderAction(null);
    }

    /**
     * Filters the table on every key with a substring search over name, path, category and
     * description. Nothing happens below a minimum length: 2 characters, 3 when the list has more
     * than 10000 files, and 2 more after a backspace.
     */
    @FXML
    private void handleSearchKeyTyped(KeyEvent event) {
        String search = SearchBox.getText();
        int Min_len = 2;
        if (list.nFiles > 10000) {
            ++Min_len;
        }
        if (event.getCode() == KeyCode.BACK_SPACE) {
            Min_len += 2;
        }
        if (search == null || search.length() < Min_len) {
            return;
        }
        processing.setVisible(true);
        lblMessage.setText(Main.i18n.tr("Searching"));
        Tools.delayRun(0.02, () -> {
            // The event's own character is appended, and the last one cut after a backspace, to
            // build the search text from the box text and the current key, e.g. "ab" plus "c"
            // searches "abc".
            String s1 = search.toLowerCase();
            String key = event.getText().toLowerCase();
            String strsearch;
            if (key.matches("[a-z,0-9,á,é,í,ó,ú,ñ]")) {
                s1 += key;
            }
            if (event.getCode() == KeyCode.BACK_SPACE) {
                s1 = s1.substring(0, s1.length() - 1);
            }
            Log.debug("SearchText: [" + s1 + "]");
            int nFound = 0;
            long nSize = 0;
            GuiFile gfile;
            synchronized (fileList) {
                fileList.clear();
                for (FTFile f : list.files) {
                    if (!FCategoryFilter.isEmpty() && !f.category.equals(FCategoryFilter)) {
                        continue;
                    }
                    strsearch = f.name + " " + f.path + " " + f.category + " " + f.description;
                    // Dashes, dots and underscores count as spaces, so "my_song.mp3" matches the
                    // search "song mp3".
                    strsearch = strsearch.replaceAll("[-._]", " ");
                    if (strsearch.toLowerCase().contains(s1)) {
                        if (!FPathsCalculated) {
                            f.folder = findFolder(f);
                        }
                        gfile = new GuiFile(f, f.folder);
                        fileList.add(gfile);
                        ++nFound;
                        nSize += f.size;
                    }
                }
            }
            Tools.Refresh(filesView, fileList);
            processing.setVisible(false);
            lblMessage.setText(Main.i18n.tr("Searching for {0}.  {1} Files found ({2})", s1, Utils.readableNumber(nFound), Utils.readableFileSize(nSize)));
            browser.getSelectionModel().clearSelection();
            setFileCountInfo();
        });

    }

    /**
     * Sums the sizes of the shown rows and writes either the totals of rows and list or the queue
     * totals; any failure is only logged.
     */
    private void setFileCountInfo() {
        try {
            long fsize = 0;
            for (GuiFile f : fileList) {
                fsize += f.getSize();
            }
            if (!bQueue.isSelected()) {
                lblMessage.setText(Main.i18n.tr("{0}  Elements ({1})   Total: {2} ({3})", Utils.readableNumber(fileList.size()), Utils.readableFileSize(fsize),
                        Utils.readableNumber(list.nFiles), Utils.readableFileSize(list.nSize)));
            } else {
                lblMessage.setText(Main.i18n.tr("QUEUE: {0}  Files ({1})", Utils.readableNumber(fileList.size()), Utils.readableFileSize(fsize)));
            }
        } catch (Exception e) {
            Log.error("ListExplorer: setFileCountInfo  exception " + e);
        }
    }

    /**
     * For several rows it shows their total size and a file count in which folders count their
     * children. When that count equals the number of selected rows, the shorter form is used. A
     * single folder shows its own counts; anything else falls back to setFileCountInfo.
     */
    private void setSelectedFileCountInfo() {
        ObservableList<GuiFile> selection = filesView.getSelectionModel().getSelectedItems();
        if (selection.size() > 1) {
            long nSize = 0;
            int nFiles = 0;
            for (GuiFile f : selection) {
                try {
                    nSize += f.getSize();
                    if (f.file.isFolder) {
                        nFiles += f.file.nChildren;
                    } else {
                        ++nFiles;
                    }
                } catch (Exception e) {
                }
            }
            if (nFiles == selection.size()) {
                lblMessage.setText(" " + Main.i18n.tr(" Selected:    {0} Files ({1})", selection.size(), Utils.readableFileSize(nSize)));
            } else {
                lblMessage.setText(" " + Main.i18n.tr(" Selected:    {0} items, {1} Files ({2})", selection.size(), nFiles, Utils.readableFileSize(nSize)));
            }
        } else if (selection.size() == 1) {
            GuiFile sel = selection.get(0);
            if (sel.file.isFolder) {
                lblMessage.setText(" " + Main.i18n.tr(" Folder:    {0} Files ({1})", Utils.readableNumber(sel.file.nChildren), Utils.readableFileSize(sel.file.size)));
            } else {
                setFileCountInfo();
            }
        } else {
            setFileCountInfo();
        }
    }

    /**
     * Searches every share's subtree for a folder by name and shows the first match, with a wait
     * cursor meanwhile.
     */
    private void selectTreeFolder(String folder) {
        Log.debug("selectTreeFolder: selecting " + folder);
        this.btnFolders.getScene().setCursor(Cursor.WAIT);
        blnFolderFound = false;
        for (String dir : shared.keySet()) {
            findFolder(shared.get(dir), dir + "/", folder);
            if (blnFolderFound) {
                break;
            }
        }
        this.btnFolders.getScene().setCursor(Cursor.DEFAULT);
    }

    /**
     * Depth-first search by folder name, case-insensitive. The first match is selected, expanded,
     * shown and scrolled to, and blnFolderFound stops the rest of the recursion; path is only
     * passed down.
     */
    private void findFolder(TreeItem<String> res, String path, String folder) {
        for (TreeItem<String> itemt : res.getChildren()) {
            if (blnFolderFound) {
                return;
            }
            if (!itemt.getValue().equalsIgnoreCase(folder)) {
                if (itemt.getChildren().size() > 0) {
                    findFolder(itemt, path + itemt.getValue() + "/", folder);
                }
                continue;
            }
            Log.debug("... findFolder: Found!");
            browser.getSelectionModel().select(itemt);
            itemt.setExpanded(true);
            selectFolder(itemt);
            blnFolderFound = true; // stops the recursive search
            browser.scrollTo(browser.getRow(itemt));
            break;
        }
    }

    /**
     * Like findFolder, but it matches the full path built from the share prefix and item names, so
     * equal names in different places are told apart.
     */
    private void findPath(TreeItem<String> res, String curpath, String path) {
        for (TreeItem<String> itemt : res.getChildren()) {
            if (blnFolderFound) {
                return;
            }
            if (!(curpath + itemt.getValue()).equalsIgnoreCase(path)) {
                if (itemt.getChildren().size() > 0) {
                    findPath(itemt, curpath + itemt.getValue() + "/", path);
                }
                continue;
            }
            Log.debug("... findPath: Found!");
            browser.getSelectionModel().select(itemt);
            itemt.setExpanded(true);
            selectFolder(itemt);
            blnFolderFound = true; // stops the recursive search
            browser.scrollTo(browser.getRow(itemt));
            break;
        }
    }

    /**
     * Without lazy loading every item counts as loaded.
     */
    private Boolean isLoaded(TreeItem item) {
        if (!FDynamicLoad) {
            return true;
        }
        return loadedItems.contains(item);
    }

    private void setLoaded(TreeItem item) {
        if (FDynamicLoad) {
            loadedItems.add(item);
        }
    }

    /**
     * Builds a tree item's real folder path the same way selectFolder does, from the share key
     * plus the item names below it, and drops a trailing slash.
     */
    private String getNodeFolder(TreeItem<String> res) {
        String sFolder;
        String pathf = res.getValue().toString();
        if (res.getParent() == null || res.getParent().getValue().toString().equals("Root")) {
            for (Map.Entry<String, TreeItem> e : shared.entrySet()) {
                if (e.getValue() == res) {
                    pathf = e.getKey();
                    sFolder = e.getValue().getValue().toString();
                    break;
                }
            }
        } else {
            TreeItem<String> parent = res.getParent();
            while (parent != null && parent.getParent() != null && !parent.getParent().getValue().toString().equals("Root")) {
                pathf = parent.getValue().toString() + "/" + pathf;
                parent = parent.getParent();
            }
            for (Map.Entry<String, TreeItem> e : shared.entrySet()) {
                if (e.getValue() == parent) {
                    sFolder = e.getValue().getValue().toString() + "/" + pathf;
                    pathf = e.getKey() + "/" + pathf;
                    break;
                }
            }
        }
        if (pathf.endsWith("/")) {
            pathf = pathf.substring(0, pathf.length() - 1);
        }
        return pathf;
    }

    /**
     * Adds a tree child for each folder entry whose path equals the item's real folder, then marks
     * the item loaded.
     */
    private void loadNode(TreeItem<String> res) {
        String strPath = getNodeFolder(res);
        for (FTFile f : list.files) {
            if (f.path.equalsIgnoreCase(strPath)) {
                if (!f.name.isEmpty() && f.isFolder) {
                    TreeItem<String> item = new TreeItem(f.name, new ImageView(imgFolderCollapse));
                    res.getChildren().add(item);
                }
            }
        }
        setLoaded(res);
    }

    /**
     * Collects the distinct file paths, sorts them case-insensitively and builds the tree on the
     * FX thread. Lists over 10000 files, unless Shift is held, skip this and get a lazily loaded
     * tree.
     */
    public void setupTreeView() {
        Log.debug("..... setupTreeView");
        if (list.files.size() > 10000 && !GarnoNo.ShiftDown) {
            Platform.runLater(() -> {
                doGuiTreeView(null); // large list: folders are loaded on demand
            });
            return;
        }
        List<String> paths = new ArrayList<>();
        for (FTFile f : list.files) {
            if (!paths.contains(f.path)) {
                paths.add(f.path);
            }
        }
        Log.debug("..... setupTreeView: folder scan done: %d folders", paths.size());
        Collections.sort(paths, new NameCompare()); // file paths sort
        Log.debug("..... setupTreeView: paths sort done");
        Platform.runLater(() -> {
            doGuiTreeView(paths);
        });
    }

    /**
     * Rebuilds the tree from scratch. Each shared directory becomes a top-level item, and with
     * paths given every path is split into nested folder items; without paths the tree starts with
     * the shares only and folders load on selection. It ends by showing the first share and
     * refreshing the status label.
     */
    public void doGuiTreeView(List<String> paths) {
        TreeItem<String> item;
        TreeItem<String> itemFirst = null;
        TreeItem<String> itemTop;
        String sname, strFirst = "";
        boolean blnSkip;
        int totalItems = 0;
        int p;

        TreeItem<String> rootItem = new TreeItem<>("Root");
        lblMessage.setText(" " + Main.i18n.tr("Creating file tree"));
        browser.setRoot(rootItem);
        browser.setShowRoot(false);

        for (String dir : list.directories) {
            // Display name of a share: an alias from the metadata first, then "server-share" for
            // "//server/share", "C drive" for "C:", and otherwise the last segment of the path.
            if (list.metadata.tagExists("alias-" + dir)) {
                sname = list.metadata.get("alias-" + dir);
            } else
            if (dir.startsWith("//")) { // network path
                sname = dir.substring(2);
                sname = sname.replace("/", "-");
            } else if (dir.endsWith(":") && dir.length() == 2) {
                sname = dir.substring(0, 1) + " " + Main.i18n.tr("drive");
            } else {
                p = dir.lastIndexOf("/");
                if (p > -1) {
                    sname = dir.substring(p + 1);
                } else {
                    sname = dir;
                }
            }
            if (strFirst.isEmpty()) {
                strFirst = dir;
            }

            item = new TreeItem(sname, new ImageView(sharedIcon));
            if (itemFirst == null) {
                itemFirst = item;
            }
            item.setExpanded(true);
            rootItem.getChildren().addAll(item);
            shared.put(dir, item);
        }

        if (paths == null) {
            Log.warn("ListExplorer: Creating tree dynamically   (%d files", list.files.size());
            FDynamicLoad = true;
            // The lazy tree installs its own click handler, replacing the one from initialize, so
            // each selection goes through selectFolder and loadNode.
            browser.setOnMouseClicked((MouseEvent event) -> {
                if (event.getClickCount() == 1) {
                    ObservableList<TreeItem<String>> selection = browser.getSelectionModel().getSelectedItems();
                    TreeItem<String> res = selection.get(0);
                    if (res == null) {
                        return;
                    }
                    selectFolder(res);
                }
            });
            browser.setOnKeyPressed((KeyEvent keyEvent) -> {
                if (keyEvent.getCode() == KeyCode.ENTER) {
                    ObservableList<TreeItem<String>> selection = browser.getSelectionModel().getSelectedItems();
                    TreeItem<String> res = selection.get(0);
                    selectFolder(res);
                    filesView.requestFocus();
                }
            });
        } else {
            for (String pathf : paths) {
                // Share roots are already top-level items.
                if (shared.keySet().contains(pathf)) {
                    continue;
                }
                itemTop = null;
                String spath;
                String fpath = "";
                int nleft = 9999;
                // The share giving the shortest remainder wins, so nested shares claim their own
                // paths: with shares "C:/Music" and "C:/Music/Live", path "C:/Music/Live/2001"
                // leaves "Live/2001" and "2001", and the second share is chosen. nleft starts high
                // so any match beats it.
                for (String rootpath : shared.keySet()) {
                    if (pathf.contains(rootpath)) {
                        // Drive roots such as "C:/" already end in a slash, so no extra character
                        // is skipped.
                        if (rootpath.endsWith(":/")) {
                            spath = pathf.substring(rootpath.length());
                        } else {
                            spath = pathf.substring(rootpath.length() + 1);
                        }
                        if (spath.length() < nleft) {
                            itemTop = shared.get(rootpath);
                            nleft = spath.length();
                            fpath = spath;
                            if (itemFirst == null && strFirst.equals(rootpath)) {
                                itemFirst = itemTop;
                            }
                        }
                    }
                }
                if (itemTop == null) {
                    continue;
                }

                StringParser sp = new StringParser(fpath);
                while (sp.hasnext()) {
                    String folder = sp.GetToken('/');
                    if (folder.isEmpty()) {
                        break;
                    }
                    blnSkip = false;
                    // Existing children are reused case-insensitively; a new folder item gets its
                    // first letter in upper case.
                    for (TreeItem<String> itemt : itemTop.getChildren()) {
                        if (itemt.getValue().equalsIgnoreCase(folder)) {
                            itemTop = itemt;
                            blnSkip = true;
                            break;
                        }
                    }
                    if (!blnSkip) {
                        folder = folder.substring(0, 1).toUpperCase() + folder.substring(1);
                        item = new TreeItem(folder, new ImageView(imgFolderCollapse));
                        ++totalItems;
                        itemTop.getChildren().add(item);
                        itemTop = item;
                    }
                }
            }
        }
        Log.debug("ListExplorer::setupTreeView  %d folder items created", totalItems);
        browser.getSelectionModel().select(itemFirst);
        selectFolder(itemFirst);
        // Own lists and lists with no room show the file totals; others show their room.
        if (list.isMine() || !list.metadata.tagExists("room")) {
            setFileCountInfo();
        } else {
            lblMessage.setText(" " + Main.i18n.tr("Room") + ": " + list.metadata.get("room"));
        }
        processing.setVisible(false);
        this.btnFolders.setDisable(false);

        filesView.setPlaceholder(new Text(Main.i18n.tr("No files to show")));
        WM.markTab("&" + list.getName(), "violet");
    }

    /**
     * Shows the files of a tree folder. The real path is rebuilt from the share key and the item
     * names, each file whose path matches is added once as a row, and the previous sort column and
     * direction are reapplied. A null item only clears the table.
     */
    public void selectFolder(TreeItem<String> res) {
        processing.setVisible(true);
        TableColumn sortcolumn = null;
        TableColumn.SortType st = null;
        if (filesView.getSortOrder().size() > 0) {
            sortcolumn = (TableColumn) filesView.getSortOrder().get(0);
            st = sortcolumn.getSortType();
        }
        String sFolder = "";
        // Lazily built trees get their child folders before the contents are shown.
        if (!isLoaded(res)) {
            loadNode(res);
        }
        synchronized (fileList) {
            fileList.clear();
            SearchBox.clear();
            lastSelected = res;
            if (res == null) {
                return;
            }
            String pathf = res.getValue().toString();
            Log.debug("selectFolder: " + pathf);
            // A top-level item maps straight to its share key; deeper items prepend their ancestor
            // names up to the share item, so "80s" under "Rock" under share "C:/Music" gives
            // "C:/Music/Rock/80s" and the display folder "Music/Rock/80s".
            if (res.getParent() == null || res.getParent().getValue().toString().equals("Root")) {
                for (Map.Entry<String, TreeItem> e : shared.entrySet()) {
                    if (e.getValue() == res) {
                        pathf = e.getKey();
                        sFolder = e.getValue().getValue().toString();
                        break;
                    }
                }
            } else {
                TreeItem<String> parent = res.getParent();
                while (parent != null && parent.getParent() != null && !parent.getParent().getValue().toString().equals("Root")) {
                    pathf = parent.getValue().toString() + "/" + pathf;
                    parent = parent.getParent();
                }
                for (Map.Entry<String, TreeItem> e : shared.entrySet()) {
                    if (e.getValue() == parent) {
                        sFolder = e.getValue().getValue().toString() + "/" + pathf;
                        pathf = e.getKey() + "/" + pathf;
                        break;
                    }
                }
            }
            // dups keeps a path-and-name entry from being listed twice when the list holds it more
            // than once.
            ArrayList<String> dups = new ArrayList<>();
            if (pathf.endsWith("/")) {
                pathf = pathf.substring(0, pathf.length() - 1);
            }
            System.out.println("Showing " + pathf + "   sFolder=" + sFolder);

            for (FTFile f : list.files) {
                if (f.path.equalsIgnoreCase(pathf)) {
                    if (!f.name.isEmpty()) {
                        // The category filter applies only to files; folders always stay visible
                        // so the tree can be browsed.
                        if (f.isFolder || FCategoryFilter.isEmpty() || f.category.equals(FCategoryFilter)) {
                            if (!dups.contains(f.path + "/" + f.name)) {
                                GuiFile gf = new GuiFile(f, sFolder);
                                if (f.folder == null) {
                                    f.folder = sFolder;
                                }
                                fileList.add(gf);
                                dups.add(f.path + "/" + f.name);
                            }
                        }
                    }
                }
            }

            filesView.setItems(fileList);
            filesView.scrollTo(0);
            Tools.Refresh(filesView, fileList);
            setFileCountInfo();
            if (sortcolumn != null) {
                filesView.getSortOrder().add(sortcolumn);
                sortcolumn.setSortType(st);
                sortcolumn.setSortable(true);
            }
            processing.setVisible(false);
        }
    }

    /**
     * Size column cell: bold, centered and human-readable.
     */
    public class SizeFormatCell extends TableCell<GuiFile, Long> {

        @Override
        protected void updateItem(final Long item, final boolean empty) {
            super.updateItem(item, empty);
            setText(null);
            setStyle("-fx-alignment: CENTER; -fx-font-weight: bold;");
            if (item != null) {
                setText(Utils.readableFileSize(item));
            }
        }
    }

    /**
     * Status column cell: draws the icon for queued, downloading, received or failed files, and
     * nothing for files with no status.
     */
    public class IconFormatCell extends TableCell<GuiFile, String> {

        @Override
        protected void updateItem(final String item, final boolean empty) {
            super.updateItem(item, empty);
            setGraphic(null);
            if (item != null) {
                if (getTableRow() != null) {
                    if (getTableRow().getItem() != null) {
                        FTFile file = getTableRow().getItem().getFile();
                        if (file == null) {
                            return;
                        }
                        if (file.status == null) {
                            return;
                        }

                        switch (file.status) {
                            case fsQueued:
                                setGraphic(new ImageView(ListExplorer.dlQueueIcon));
                                break;
                            case fsDownloading:
                                setGraphic(new ImageView(ListExplorer.dlCurrentIcon));
                                break;
                            case fsReceived:
                                setGraphic(new ImageView(ListExplorer.dlDoneIcon));
                                break;
                            case fsError:
                                setGraphic(new ImageView(ListExplorer.dlErrorIcon));
                                break;
                            default:
                                setGraphic(null);
                                break;
                        }
                    }
                }
            }
        }
    }

    /**
     * Order column cell: the 1-based position of the row's file in queue, left blank when the file
     * is not queued; the value is also stored back on the row.
     */
    public class NumFormatCell extends TableCell<GuiFile, Integer> {

        @Override
        protected void updateItem(final Integer item, final boolean empty) {
            super.updateItem(item, empty);
            setText(null);
            if (item != null) {
                if (getTableRow() != null) {
                    if (getTableRow().getItem() != null) {
                        GuiFile gfile = getTableRow().getItem();
                        FTFile file = gfile.getFile();
                        Integer nPosition = queue.indexOf(file) + 1;
                        if (nPosition == 0) {
                            setText("");
                        } else {
                            setText(nPosition.toString());
                        }
                        gfile.setNum(nPosition);
                    }
                }
            }
        }
    }

    /**
     * Name column cell: a folder icon for folders and the type icon from IconImage for files; if
     * looking up the icon fails, the row simply has none.
     */
    public class NameFormatCell extends TableCell<GuiFile, String> {

        @Override
        protected void updateItem(final String item, final boolean empty) {
            super.updateItem(item, empty);
            setText(item);
            setGraphic(null);
            if (item != null) {
                if (getTableRow() != null) {
                    if (getTableRow().getItem() != null) {
                        GuiFile f = getTableRow().getItem();
                        if (f == null) {
                            return;
                        }
                        if (f.file.isFolder) {
                            setGraphic(new ImageView(imgFolderCollapse));
                        } else {
                            try {
                                Image img = IconImage.get(f.file.name);
                                ImageView genIcon = new ImageView(img);
                                setGraphic(genIcon);
                            } catch (Exception e) {
                            }
                        }
                        setStyle("-fx-padding: 0 0 0 10;");
                        setGraphicTextGap(10);
                    }
                }
            }
        }
    }

    /**
     * Case-insensitive ordering used for tree paths and the name column.
     */
    public class NameCompare implements Comparator<String> {

        @Override
        public int compare(String file1, String file2) {
            return file1.compareToIgnoreCase(file2);
        }
    }

    public class ChecksumCompare implements Comparator<FTFile> {

        @Override
        public int compare(FTFile file1, FTFile file2) {
            return checksumCompare(file1, file2);
        }

    }

    public class ChecksumDupeCompare implements Comparator<FTFile> {

        @Override
        public int compare(FTFile file1, FTFile file2) {
            return checksumDupeCompare(file1, file2);
        }

    }

    /**
     * Detached window of this list's tab, looked up by "&" plus the list name, the same key the
     * window manager uses throughout.
     */
    private FTStage getStage() {
        return WM.detached.get("&" + list.getName());
    }

    /**
     * Configures the explorer just created by the FXML load for a list. strName names a stored
     * list for own or noload lists, and a new list otherwise. Lists marked noload are shown from
     * memory, flat or as a tree; the rest are loaded through loadList. Columns, sorting and menus
     * then follow the list's flags, and the explorer is registered in allLists.
     */
    public static ListExplorer setup(String strName, Boolean FMine, String strRoom, Boolean blnNoLoad) {
        ListExplorer me = ListExplorer.instance;
        FTList lst;
        if (blnNoLoad) {
            lst = fileLists.getItem(strName);
        } else {
            if (FMine) {
                lst = new FTList(fileLists.getItem(strName));
            } else {
                lst = new FTList(strName); // a new instance
            }
        }
        // The name is set again so the list keeps strName even when it came from a copy or a file
        // path.
        lst.setName(strName); // just in case
        me.FRoom = strRoom;
        me.list = lst;
        Boolean exists = lst.exists();
        Boolean isNoload = blnNoLoad || me.list.metadata.getBoolean("noload");
        if (exists) {
            me.list.loadMetadata(true);
        }
        Log.debug("ListExplorer::setup  List=%s,  Mine=%s,  room=%s  noload=%s  checksum=%s", strName, FMine, strRoom, blnNoLoad, lst.hasChecksum);
        if (!FMine) {
            // A list not opened as our own is still treated as ours when its metadata says so.
            FMine = lst.isMine();
        }
        lst.setMine(FMine);
        if (!isNoload) {
            me.loadList();
        } else {
            Log.debug("ListExplorer:setup:  Memory List - NOT Loading, list file size=%d", me.list.files.size());
            if (me.list.FGetTempFiles) {
                Platform.runLater(() -> {
                    me.btnFolders.setSelected(false); // mostrar lista
                    me.btnFolders.setDisable(true); // disable button
                    me.handleFolderAction(null);
                });
            } else {
                me.setupTreeView(); // para create gui
            }
        }
        // An empty room is taken from the list metadata when it carries one.
        if (me.FRoom.isEmpty() && lst.metadata.tagExists("room")) {
            me.FRoom = lst.metadata.get("room");
            Log.debug("...... List room taken from list metadata: " + me.FRoom);
        }
        me.btnDownload.setVisible(!lst.isMine());
        me.setupMenu();

        // Temporary lists keep the default column layout instead of the saved one.
        if (!lst.FGetTempFiles) {
            me.restoreGUI();
        }
        if (lst.FSortNewer) {
            me.filesView.getSortOrder().add(me.date);
            me.date.setSortable(true);
            me.date.setSortType(TableColumn.SortType.DESCENDING);
        } else if (lst.FSortSize) {
            me.filesView.getSortOrder().add(me.size);
            me.size.setSortable(true);
            me.size.setSortType(TableColumn.SortType.DESCENDING);
        }

        if (lst.FShowDescription) {
            me.description.setVisible(true);
            me.icons.setVisible(false);
            me.num.setVisible(false);
        }
        if (lst.FDuplicates) {
            me.description.setText(Main.i18n.tr("Original"));
            me.mnuDuplicates.setDisable(true);
            me.mnuCompare.setDisable(true);
            me.date.setPrefWidth(105f);
        }
        if (lst.FCompare) {

        }
        allLists.put(strName, me);
        return me;
    }

    /**
     * Loads a list from disk in a worker thread when it is someone else's or a cached own list;
     * otherwise it renders an own list by scanning its folders, reporting progress and returning
     * FAbort so the scan can stop. On failure the tab is closed. On success the tree, or the flat
     * list for temporary lists, is built.
     */
    public void loadList() {
        processing.setVisible(true);

        btnFolders.setDisable(true);

        String strName = list.getName();
        Log.debug("loadList: mine: %s, cached: %s, exists: %s", list.isMine(), list.metadata.getBoolean("cached"), list.exists());
        if (!list.isMine() || (list.metadata.getBoolean("cached") && list.exists())) {
            lblMessage.setText("Loading...");
            Utils.RunInThread(() -> {
                Log.debug("ListExplorer: Loading a cached list from disk: " + strName);
                if (!list.load()) {
                    Platform.runLater(() -> {
                        Main.ErrorNotify(Main.i18n.tr("Error Loading list {0}: {1}", strName, list.ListError), getStage());
                        WM.close("&" + strName); // close tab for error
                    });
                    return;
                }
                list.assignCategories();
                if (list.isInPlace()) {
                    list.setMine(true);
                }
                list.metadata.set("room", FRoom);
                list.adjustCounters();
                // A saved queue is restored only after the list is loaded, since its entries are
                // matched against list.files.
                restoreQueue();
                setupTreeView();
            });
            return;
        }

        list.metadata.set("room", FRoom);
        list.setOnProgress((nFolders, nFiles, bEnd) -> {
            if (bEnd) {
                if (list == null) {
                    return false;
                }
                if (list.isCancelled()) {
                    Platform.runLater(() -> {
                        if (list.ErrorMsg != null) {
                            Main.ErrorNotify(Main.i18n.tr("Error scanning: {0}. {1}", strName, list.ErrorMsg), getStage());
                        }
                        WM.close("&" + strName); // close tab for error
                    });
                    return false;
                }
                list.adjustCounters();
                list.assignCategories();
                if (!list.FGetTempFiles) {
                    setupTreeView();
                } else {
                    Platform.runLater(() -> {
                        btnFolders.setSelected(false); // mostrar lista
                        btnFolders.setDisable(true); // disable button
                        handleFolderAction(null);
                    });
                }
                // The new counters and metadata are copied into the stored list entry and saved,
                // so the lists manager shows current totals.
                if (list.isMine()) { // copy the new counters to the stored list entry
                    FTList orig = fileLists.getItem(list.getName());
                    if (orig != null) {
                        orig.metadata = list.metadata;
                        orig.nFiles = list.nFiles;
                        orig.nSize = list.nSize;
                        fileLists.save();
                    }
                }
            } else {
                Platform.runLater(() -> {
                    lblMessage.setText(Main.i18n.tr("Proccesing:  {0} folders,  {1} files", nFolders, nFiles));
                });
            }
            return FAbort;
        });
        list.renderList(true);
    }

    /**
     * Unregisters the explorer, offers to save a non-empty queue before discarding it, detaches
     * this explorer from the client's callbacks, stops any scan and the refresh timer, and stores
     * the column layout.
     */
    public void close() {
        if (list != null) {
            Log.debug("ListExplorer: closing " + list.getName());
            allLists.remove(list.getName());
        }
        if (queue.size() > 0) {
            InputYesNo.create(Main.i18n.tr("There are {0} files in the QUEUE.  Do you want to SAVE them?", queue.size()), (result) -> {
                if (result) {
                    saveQueue();
                }
                cleanUp();
            });
        } else {
            cleanUp();
        }
        if (client != null && client.isLogged()) {
            client.setFuture(null);
        }
        FAbort = true;
        ticktimer.cancel();
        saveGUI();
    }

    /**
     * Drops the queue and the list. With a non-empty queue this runs after the save question is
     * answered, so saveQueue still sees the list.
     */
    private void cleanUp() {
        queue.clear();
        list = null;
        System.gc();
    }

    /**
     * Moves the tab into its own window or back, and shifts the top pane and split down 20 pixels
     * while floating.
     */
    public void floatWindow() {
        if (!Floating) {
            AnchorPane.setTopAnchor(topPane, 20d);
            AnchorPane.setTopAnchor(split, 62d);
            WM.detachTab("&" + list.getName());
        } else {
            AnchorPane.setTopAnchor(topPane, 0d);
            AnchorPane.setTopAnchor(split, 42d);
            WM.attachTab("&" + list.getName());
        }
        Floating = !Floating;
        WM.setFloating("&" + list.getName(), Floating);
        mnuFloat.setSelected(Floating);
    }

    /**
     * Timer refresh: only rows whose file has a status are repainted, since only their icons
     * change.
     */
    private void refresh() {
        synchronized (fileList) {
            for (GuiFile gfile : fileList) {
                if (gfile.getFile().status != null) {
                    gfile.refresh();
                }
            }
        }
    }

    private void refreshFull() {
        // repaints every row, including the queue order numbers
        synchronized (fileList) {
            for (GuiFile gfile : fileList) {
                gfile.refresh();
            }
        }
    }

    private GuiFile getSelectedFile() {
        ObservableList<GuiFile> selection = filesView.getSelectionModel().getSelectedItems();
        if (selection.isEmpty()) {
            return null;
        }
        return selection.get(0);
    }

    /**
     * Builds both context menus. The table menu depends on ownership: own lists get open, delete
     * and copy-link, and other lists get the download and queue actions. Duplicate lists get the
     * original-related items. Visibility and disabling are adjusted each time the menu opens.
     */
    private void setupMenu() {
        Boolean mine = list.isMine();
        MenuItem mnuOpen = new MenuItem(Main.i18n.tr("Open"));
        if (!mine) {
            mnuOpen.setText(Main.i18n.tr("Expand"));
        }
        mnuOpen.setOnAction((event) -> {
            GuiFile gfile = getSelectedFile();
            if (gfile == null) {
                return;
            }
            if (mine) {
                Tools.open(gfile.file.path + "/" + gfile.file.name);
            } else {
                expandFolder(gfile.file.name);
            }
        });

        MenuItem mnuDelete = new MenuItem(Main.i18n.tr("Delete"));
        mnuDelete.setVisible(mine);
        mnuDelete.setOnAction((event) -> {
            doDeleteSelectedFiles(false);
        });

        MenuItem mnuCancelQueue = new MenuItem(Main.i18n.tr("Cancel Download"));
        mnuCancelQueue.setVisible(!mine);
        mnuCancelQueue.setOnAction((event) -> {
            ObservableList<GuiFile> selection = filesView.getSelectionModel().getSelectedItems();
            Log.debug("Cancel queue:  selected: %d", selection.size());
            if (selection.isEmpty()) {
                return;
            }
            processing.setVisible(true);
            List<GuiFile> files = new ArrayList<>();
            for (GuiFile gfile : selection) {
                files.add(gfile);
            }
            // The selection is copied and cleared first, since removing rows in queue view changes
            // the live selection.
            filesView.getSelectionModel().clearSelection();
            for (GuiFile gfile : files) {
                Log.debug(".... cancelling : %s, status = %s", gfile.getName(), gfile.getFile().status);
                cancelDownload(gfile.getFile());
                gfile.refresh();
                if (bQueue.isSelected()) {
                    filesView.getItems().remove(gfile);
                }
            }
            Platform.runLater(() -> {
                processing.setVisible(false);
                if (queue.isEmpty()) {
                    nDownloaded = 0;
                    nTotal = 0;
                    progress.setVisible(false);
                    lblProgress.setVisible(false);
                    bQueue.setDisable(true);
                    bQueue.setText("Queue");
                } else {
                    bQueue.setText(Main.i18n.tr("Queue: {0}", queue.size()));
                }
            });
        });

        mnuDownload = new MenuItem(Main.i18n.tr("Download"));
        mnuDownload.setVisible(!mine);
        mnuDownload.setOnAction((event) -> {
            handleDownload(null);
        });

        mnuDownloadTo = new MenuItem(Main.i18n.tr("Download To"));
        mnuDownloadTo.setVisible(!mine);
        mnuDownloadTo.setOnAction((event) -> {
            doDownloadTo();
        });

        MenuItem mnuDownloadFolder = new MenuItem(Main.i18n.tr("Download as Folder"));
        mnuDownloadFolder.setVisible(!mine);
        mnuDownloadFolder.setOnAction((event) -> {
            doDownloadFolder();
        });

        MenuItem mnuQueueUp = new MenuItem(Main.i18n.tr("Move Up"));
        mnuQueueUp.setVisible(false);
        mnuQueueUp.setOnAction((event) -> {
            doQueueUp();
        });
        MenuItem mnuQueueDown = new MenuItem(Main.i18n.tr("Move Down"));
        mnuQueueDown.setVisible(false);
        mnuQueueDown.setOnAction((event) -> {
            doQueueDown();
        });

        MenuItem mnuQueueRetry = new MenuItem(Main.i18n.tr("Retry"));
        mnuQueueRetry.setVisible(false);
        mnuQueueRetry.setOnAction((event) -> {
            doQueueRetry();
        });

        MenuItem mnuCopyLink;

        mnuCopyLink = new MenuItem(Main.i18n.tr("Copy Link"));
        mnuCopyLink.setVisible(mine);
        mnuCopyLink.setOnAction((event) -> {
            ObservableList<GuiFile> selection = filesView.getSelectionModel().getSelectedItems();
            if (selection.isEmpty()) {
                return;
            }
            for (GuiFile sel : selection) {
                doCopyLink(sel.file, !sel.equals(selection.get(0)));
            }
            if (selection.size() > 1) {
                Main.MessageNotify(Main.i18n.tr("{0} Links copied to Clipboard", selection.size()));
            } else {
                Main.MessageNotify(Main.i18n.tr("Link to {0} copied to Clipboard", selection.get(0).file.name));
            }
        });

        MenuItem mnuSaveQueue = new MenuItem(Main.i18n.tr("Save Queue"));
        mnuSaveQueue.setOnAction((event) -> {
            saveQueue();
            Main.MessageNotify(Main.i18n.tr("Queue has been Saved for {0}", list.getName()), getStage(), 6);
        });

        MenuItem mnuClearQueue = new MenuItem(Main.i18n.tr("Clear Queue"));
        mnuClearQueue.setOnAction((event) -> {
            clearQueue();
        });

        MenuItem mnuAddQueue = new MenuItem(Main.i18n.tr("Queue"));
        mnuAddQueue.setOnAction((event) -> {
            addFilesToQueue();
        });

        MenuItem mnuDupFindInList = new MenuItem(Main.i18n.tr("Find in List"));
        mnuDupFindInList.setVisible(list.FDuplicates);
        mnuDupFindInList.setOnAction((event) -> {
            dupFindInList();
        });

        MenuItem mnuDupFindOriginal = new MenuItem(Main.i18n.tr("Find Original"));
        mnuDupFindOriginal.setVisible(list.FDuplicates);
        mnuDupFindOriginal.setOnAction((event) -> {
            dupFindOriginal();
        });

        MenuItem mnuDupDeleteOriginal = new MenuItem(Main.i18n.tr("Delete Original"));
        mnuDupDeleteOriginal.setVisible(list.FDuplicates);
        mnuDupDeleteOriginal.setOnAction((event) -> {
            doDeleteSelectedFiles(true);
        });
        cmFilesList.getItems().addAll(mnuOpen, mnuDelete, mnuDupDeleteOriginal, mnuDownload, mnuDownloadTo, mnuDownloadFolder, mnuQueueRetry, mnuCancelQueue, mnuQueueUp, mnuQueueDown,
                mnuSaveQueue, mnuClearQueue, mnuAddQueue, mnuCopyLink, mnuDupFindInList, mnuDupFindOriginal);

        cmFilesList.setOnShowing((event) -> {
            ObservableList<GuiFile> selection = filesView.getSelectionModel().getSelectedItems();
            mnuCancelQueue.setVisible(!mine);
            if (!selection.isEmpty()) {
                // Cancel is enabled only for queued or downloading files, Retry only for failed
                // ones, and Download as Folder only for folders.
                mnuCancelQueue.setDisable(selection.get(0).file.status != FTFile.FileStatus.fsQueued && selection.get(0).file.status != FTFile.FileStatus.fsDownloading);
                mnuOpen.setDisable(!mine && !selection.get(0).file.isFolder);
                mnuDownloadFolder.setDisable(!selection.get(0).file.isFolder);
                mnuQueueRetry.setDisable(selection.get(0).file.status != FTFile.FileStatus.fsError);

            } else {
                mnuCancelQueue.setDisable(!mine);
                mnuOpen.setDisable(true);
            }
            mnuQueueUp.setVisible(!mine && bQueue.isSelected());
            mnuQueueDown.setVisible(!mine && bQueue.isSelected());
            mnuAddQueue.setVisible(!mine && !bQueue.isSelected());
            mnuSaveQueue.setVisible(!mine && queue.size() > 0);
            mnuClearQueue.setVisible(!mine && queue.size() > 0);
        });

        filesView.setContextMenu(cmFilesList);

        MenuItem mnuFolderDownload = new MenuItem(Main.i18n.tr("Download"));
        mnuFolderDownload.setVisible(!mine);
        mnuFolderDownload.setOnAction((event) -> {
            doFolderDownload();
        });
        MenuItem mnuFolderExpand = new MenuItem(Main.i18n.tr("Expand"));
        mnuFolderExpand.setOnAction((event) -> {
            doFolderExpand();
        });
        MenuItem mnuFolderCollapseAll = new MenuItem(Main.i18n.tr("Collapse All"));
        mnuFolderCollapseAll.setOnAction((event) -> {
            doFolderCollapseAll(browser.getRoot());
        });
        MenuItem mnuFolderLink;
        mnuFolderLink = new MenuItem(Main.i18n.tr("Copy Link"));
        mnuFolderLink.setVisible(mine);
        mnuFolderLink.setOnAction((event) -> {
            doFolderLink();
        });

        cmFoldersList.getItems().addAll(mnuFolderCollapseAll, mnuFolderExpand, mnuFolderDownload, mnuFolderLink);
        browser.setContextMenu(cmFoldersList);

    }

    /**
     * Asks for confirmation, then deletes the selected files or folders from disk in a worker
     * thread and removes their rows. With dupOriginals set, the file each duplicate points to
     * through parent is deleted instead.
     */
    private void doDeleteSelectedFiles(Boolean dupOriginals) {
        ObservableList<GuiFile> selection = filesView.getSelectionModel().getSelectedItems();
        if (selection.isEmpty()) {
            return;
        }

        // The selection is copied now because it may change while the question is open.
        List<GuiFile> confirmed = new ArrayList<>(selection);
        String strName = dupOriginals ? selection.get(0).file.parent.name : selection.get(0).getName();
        String selected = selection.size() > 1 ? Main.i18n.tr("{0} selected elements", selection.size()) : strName;
        InputYesNo.create(Main.i18n.tr("Are you sure you want to Delete {0} from disk?", selected), (result) -> {
            if (result) {
                Utils.RunInThread(() -> {
                    int nFiles = confirmed.size();
                    for (GuiFile gfile : confirmed) {
                        FTFile file = dupOriginals ? gfile.file.parent : gfile.file;
                        if (file.isFolder) {
                            FileUtils.deleteRecursive(new File(file.path + "/" + file.name));
                        } else {
                            new File(file.path + "/" + file.name).delete();
                        }
                        nFiles--;
                        // Progress is reported every 10 files while more than 50 remain.
                        if (nFiles % 10 == 0 && nFiles > 50) {
                            final int nFilesLeft = nFiles;
                            Platform.runLater(() -> {
                                lblMessage.setText(Main.i18n.tr("Deleting...  {0} Files left", Utils.readableNumber(nFilesLeft)));
                            });
                        }
                    }
                    List<GuiFile> sels = new ArrayList<>();
                    for (GuiFile gfile : confirmed) {
                        sels.add(gfile);
                    }
                    Platform.runLater(() -> {
                        // Removing all rows is done with clear, which avoids removeAll's scan when
                        // the whole list goes.
                        if (sels.size() == fileList.size()) {
                            fileList.clear();
                        } else {
                            fileList.removeAll(sels);
                        }
                        filesView.setItems(fileList);
                        setFileCountInfo();
                    });
                });

            }
        });
    }

    private void doFolderExpand() {
        ObservableList<TreeItem<String>> selection = browser.getSelectionModel().getSelectedItems();
        TreeItem<String> res = selection.get(0);
        if (res == null) {
            return;
        }
        res.setExpanded(!res.isExpanded());
    }

    /**
     * Collapses every item below root, recursing only into items that have children.
     */
    private void doFolderCollapseAll(TreeItem<String> root) {
        for (TreeItem<String> item : root.getChildren()) {
            item.setExpanded(false);
            if (item.getChildren().size() > 0) {
                doFolderCollapseAll(item);
            }
        }
    }

    /**
     * Builds the real path of the selected tree folder. The ancestor names below the share are
     * prefixed with the share key, without an extra slash for drive roots ending ":/", and the
     * item's own name is appended: "80s" under "Rock" under share "C:/Music" gives
     * "C:/Music/Rock/80s".
     */
    private String getTreePath() {
        ObservableList<TreeItem<String>> selection = browser.getSelectionModel().getSelectedItems();
        TreeItem<String> res = selection.get(0);
        if (res == null) {
            return "";
        }
        String pathf = "";
        Log.debug("ListExplorer::doFolderDownload: " + pathf);
        if (res.getParent() == null || res.getParent().getValue().toString().equals("Root")) {
            for (Map.Entry<String, TreeItem> e : shared.entrySet()) {
                if (e.getValue() == res) {
                    pathf = e.getKey();
                    break;
                }
            }
        } else {
            TreeItem<String> parent = res.getParent();
            while (parent != null && parent.getParent() != null && !parent.getParent().getValue().toString().equals("Root")) {
                pathf = parent.getValue().toString() + "/" + pathf;
                parent = parent.getParent();
            }
            for (Map.Entry<String, TreeItem> e : shared.entrySet()) {
                if (e.getValue() == parent) {
                    if (e.getKey().endsWith(":/")) { // es unidad
                        pathf = e.getKey() + pathf;
                    } else {
                        pathf = e.getKey() + "/" + pathf;
                    }
                    break;
                }
            }
        }
        Log.debug("doFolderLink: path = %s,  folder = %s", pathf, res.getValue());
        return pathf + res.getValue().toString();
    }

    /**
     * Copies a link for the folder entry whose path and name match the selected tree folder.
     */
    private void doFolderLink() {
        String spath = getTreePath();
        for (FTFile f : list.files) {
            if ((f.path + "/" + f.name).equalsIgnoreCase(spath)) {
                Log.debug(">>>>>>>>>>>>>>>>> found file  path=%s, name=%s", f.path, f.name);
                doCopyLink(f, false);
                break;
            }
        }
    }

    /**
     * Queues the folder entry matching the selected tree folder as a single folder download; no
     * match passes an empty list, which only resumes the queue.
     */
    private void doFolderDownload() {
        List<FTFile> files = new ArrayList<>();
        String spath = getTreePath();
        for (FTFile f : list.files) {
            if ((f.path + "/" + f.name).equalsIgnoreCase(spath)) {
                files.add(f);
                Log.debug(">>>>>>>>>>>>>>>>> found file  path=%s, name=%s", f.path, f.name);
                break;
            }
        }
        Download(files, true);
    }

    /**
     * Every second, on the FX thread, repaints the rows that have a status while the window is
     * showing; the daemon timer does not keep the program alive, and close cancels it.
     */
    private void setupGUITimer() {
        ticktimer = new Timer("TickTimer", true);
        ticktimer.schedule(new TimerTask() {
            @Override
            public void run() {
                Platform.runLater(() -> {
                    if (btnDownload.getParent().getScene() == null) {
                        return; // not yet!
                    }
                    if (btnDownload.getParent().getScene().getWindow().isShowing()) {
                        refresh();
                    }
                });
            }
        }, 1000, 1000);
    }

    /**
     * Fills the category box with "Show all" followed by the configured categories and applies a
     * change at once, except in queue view, where the rows are the queue entries.
     */
    private void setupCategoryFilter() {
        String strShowAll = Main.i18n.tr("Show all");
        cbCategories.getItems().clear();
        cbCategories.getItems().add(strShowAll);
        for (String cat : s.categories) {
            cbCategories.getItems().add(cat);
        }
        cbCategories.getSelectionModel().select(0);
        cbCategories.getSelectionModel().selectedIndexProperty().addListener((ObservableValue<? extends Number> observable, Number oldValue, Number newValue) -> {
            String strVal = (String) cbCategories.getItems().get(newValue.intValue());
            Log.debug("Category filter set to: " + strVal);
            if (strVal.equals(strShowAll)) {
                FCategoryFilter = "";
            } else {
                FCategoryFilter = strVal;
            }
            if (!bQueue.isSelected()) {
                handleFolderAction(null);
            }
        });
    }

    private void setupKeyFinder() {

        // The VirtualFlow is taken as the skin's second child once the table gets a skin;
        // showFileInList and the type-ahead below scroll through it.
        filesView.skinProperty().addListener((ObservableValue<? extends Skin<?>> observable, Skin<?> oldSkin, Skin<?> newSkin) -> {
            if (newSkin == null) {
                return;
            }
            TableViewSkin tvs = (TableViewSkin) newSkin;
            ObservableList<Node> kids = tvs.getChildren();
            if (kids == null || kids.isEmpty()) {
                return;
            }
            flow = (VirtualFlow) kids.get(1);
        });

        // This handler replaces the ENTER-only one set in initialize. ENTER acts like a double
        // click. Letters, digits, listed accents and space extend the search buffer, any other key
        // clears it, and the first row whose name starts with the buffer is selected and scrolled
        // to.
        filesView.setOnKeyPressed((KeyEvent keyEvent) -> {
            if (keyEvent.getCode() == KeyCode.ENTER) {
                FFindText = "";
                handleDoubleClick();
                return;
            }
            String key = keyEvent.getText().toLowerCase();
            if (!key.matches("[a-z,0-9,á,é,í,ó,ú,ñ, ]")) {
                FFindText = "";
                return;
            }
            // After 2200 ms without a match, typing starts a new prefix; typing "ro" quickly
            // selects the first name starting with "ro".
            if (Utils.MillisElapsed(lastKeyTyped) > 2200) {
                FFindText = "";
            }
            FFindText += key;
            Boolean blnFound = false;

            synchronized (fileList) {
                GuiFile gf;
                for (Iterator it = fileList.iterator(); it.hasNext();) {
                    gf = (GuiFile) it.next();
                    if (gf.getName().toLowerCase().startsWith(FFindText)) {
                        filesView.getSelectionModel().clearSelection();
                        filesView.getSelectionModel().select(gf);
                        int selected = filesView.getSelectionModel().getSelectedIndex();
                        flow.scrollTo(selected);
                        blnFound = true;
                        break;
                    }
                }
            }
            if (blnFound) {
                lastKeyTyped = Utils.now();
            }
        });
    }

    /**
     * Stores each column's title, width and visibility in table order, plus the tree width, as tag
     * values in the settings object.
     */
    private void saveGUI() {
        Log.debug("ListExplorer::saveGUI");
        TagValues gui = new TagValues();
        String c;
        int x = 0;
        ObservableList<TableColumn> cols = filesView.getColumns();
        for (TableColumn col : cols) {
            c = "col" + x;
            gui.add(c + "-Name", col.getText());
            gui.add(c + "-Width", col.getWidth());
            gui.add(c + "-Visible", col.isVisible());
            ++x;
        }
        gui.add("paneTree", pnlTree.getWidth());
        s.listExplorerGUI = gui.toString();
    }

    /**
     * Reorders and resizes columns by their saved titles, stopping at the first missing index and
     * at most at 100. The layout is applied only when at least 5 columns match. The tree width is
     * pinned to the saved value, then after 0.1 s the normal bounds return with that width
     * preferred.
     */
    public void restoreGUI() {
        Log.debug("ListExplorer::restoreGUI  restoring gui values");
        TagValues gui = new TagValues(s.listExplorerGUI);
        if (!gui.tagExists("col0-Name")) {
            return;
        }
        String c;
        ObservableList<TableColumn> cols = filesView.getColumns();
        List<TableColumn> newCols = new ArrayList<>();
        for (int x = 0; x < 100; x++) {
            c = "col" + x;
            if (!gui.tagExists(c + "-Name")) {
                break;
            }
            for (TableColumn col : cols) {
                if (col.getText().equals(gui.get(c + "-Name"))) {
                    col.setPrefWidth(gui.getDouble(c + "-Width", col.getPrefWidth()));
                    col.setVisible(gui.getBoolean(c + "-Visible"));
                    if (!newCols.contains(col)) {
                        newCols.add(col);
                    } else {
                        Log.error("... duplicate col detected: %s", col.getText());
                    }
                    break;
                }
            }
        }
        if (newCols.size() < 5) {
            return;
        }
        filesView.getColumns().clear();
        for (TableColumn col : newCols) {
            filesView.getColumns().add(col);
        }
        pnlTree.setPrefWidth(gui.getDouble("paneTree", pnlTree.getPrefWidth()));
        pnlTree.setMinWidth(gui.getDouble("paneTree", pnlTree.getPrefWidth()));
        pnlTree.setMaxWidth(gui.getDouble("paneTree", pnlTree.getPrefWidth()));
        num.setVisible(false);
        Tools.delayRun(0.1, () -> {
            pnlTree.setMinWidth(MIN_BROWSER_WIDTH);
            pnlTree.setMaxWidth(MAX_BROWSER_WIDTH);
            pnlTree.setPrefWidth(gui.getDouble("paneTree", pnlTree.getPrefWidth()));
        });
    }

    /**
     * Called by the FXML loader. It registers this controller as instance, takes a list code and
     * wires cell factories, column bindings, widths, selection modes and handlers. It also fills
     * the category filter, captures the scroll container and starts the refresh timer.
     */
    @Override
    public void initialize(URL url, ResourceBundle rb) {
        instance = this;
        FListCode = listCodeCounter++;
        btnFolders.setGraphic(fexplorerIcon);
        btnDownload.setGraphic(new ImageView(downloadIcon));
        btnFolders.setSelected(true);
        SplitPane.setResizableWithParent(browser, false);
        pnlTree.setMinWidth(MIN_BROWSER_WIDTH);
        pnlTree.setPrefWidth(350);
        pnlTree.setMaxWidth(MAX_BROWSER_WIDTH);
        name.setCellFactory(column -> {
            return new NameFormatCell();
        });
        size.setCellFactory(column -> {
            return new SizeFormatCell();
        });
        icons.setCellFactory(column -> {
            return new IconFormatCell();
        });
        num.setCellFactory(column -> {
            return new NumFormatCell();
        });

        // Each column binds to a GuiFile property by name through PropertyValueFactory.
        name.setCellValueFactory(new PropertyValueFactory<GuiFile, String>("name"));
        path.setCellValueFactory(new PropertyValueFactory<GuiFile, String>("path"));
        date.setCellValueFactory(new PropertyValueFactory<GuiFile, String>("date"));
        size.setCellValueFactory(new PropertyValueFactory<GuiFile, Long>("size"));
        icons.setCellValueFactory(new PropertyValueFactory<GuiFile, String>("icon"));
        num.setCellValueFactory(new PropertyValueFactory<GuiFile, Integer>("num"));
        category.setCellValueFactory(new PropertyValueFactory<GuiFile, String>("category"));
        description.setCellValueFactory(new PropertyValueFactory<GuiFile, String>("description"));

        bQueue.setDisable(true);
        bQueue.setText(Main.i18n.tr("Queue"));

        name.setMinWidth(50);
        name.setPrefWidth(300);

        icons.setMaxWidth(30);
        icons.setMinWidth(30);

        path.setMinWidth(10);

        size.setMinWidth(90);
        size.setMaxWidth(120);
        date.setMinWidth(90);
        date.setPrefWidth(105);
        date.setMaxWidth(120);
        category.setMinWidth(40);
        category.setMaxWidth(150);
        description.setMinWidth(100);
        description.setPrefWidth(300);
        name.setComparator(new NameCompare());
        filesView.setColumnResizePolicy(TableView.UNCONSTRAINED_RESIZE_POLICY);
        filesView.getSelectionModel().setSelectionMode(SelectionMode.MULTIPLE);
        browser.getSelectionModel().setSelectionMode(SelectionMode.SINGLE);
        SplitPane.setResizableWithParent(pnlTree, false);

        // A single click on a tree item shows its files; lazy trees replace this handler in
        // doGuiTreeView.
        browser.setOnMouseClicked((MouseEvent event) -> {
            if (event.getClickCount() == 1) {
                ObservableList<TreeItem<String>> selection = browser.getSelectionModel().getSelectedItems();
                TreeItem<String> res = selection.get(0);
                if (res == null) {
                    return;
                }
                lblMessage.setText(Main.i18n.tr("Ready"));
                selectFolder(res);
            }
        });
        browser.setOnKeyPressed((KeyEvent keyEvent) -> {
            if (keyEvent.getCode() == KeyCode.ENTER) {
                ObservableList<TreeItem<String>> selection = browser.getSelectionModel().getSelectedItems();
                TreeItem<String> res = selection.get(0);
                lblMessage.setText(Main.i18n.tr("Ready"));
                selectFolder(res);
                filesView.requestFocus();

            }
        });
        filesView.setOnMouseClicked((MouseEvent event) -> {
            if (event.getClickCount() == 2) {
                handleDoubleClick();
            }
        });
        filesView.setOnKeyPressed((KeyEvent keyEvent) -> {
            if (keyEvent.getCode() == KeyCode.ENTER) {
                handleDoubleClick();
            }
        });
        filesView.setPlaceholder(new Text(Main.i18n.tr("Loading...")));
        // Any change of selected rows refreshes the status label with the selection totals.
        filesView.getSelectionModel().getSelectedIndices().addListener((ListChangeListener<Integer>) c -> {
            setSelectedFileCountInfo();
        });
        SearchBox.setPromptText(Main.i18n.tr("Search files"));
        setupCategoryFilter();
        setupKeyFinder();

        setupGUITimer();
    }
}
