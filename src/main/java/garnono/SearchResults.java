/*
 * Shows peer file search results in one JavaFX tab per search and window pair, and lets the user
 * filter them, download files or fetch a peer's file list. The static FeedResults routes each
 * parsed batch either to the controller already registered in windows or to createSearchTab.
 * createSearchTab loads the FXML (which runs initialize and sets instance), calls setup, and then
 * feeds the first batch. The private FeedResults turns each token into a GuiFile kept in
 * globalList, and the category filter and text search rebuild the visible resultsList from it.
 * Downloads and list requests get P2PFileClient objects from DownloadManager and register futures
 * that set FTFile.status, which a once-per-second timer shows by refreshing rows, the tab title
 * and the count label.
 */
package garnono;

import java.io.IOException;
import java.net.URL;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.ResourceBundle;
import java.util.Timer;
import java.util.TimerTask;

import javafx.application.Platform;
import javafx.beans.value.ObservableValue;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.event.ActionEvent;
import javafx.event.Event;
import javafx.fxml.FXML;
import javafx.fxml.FXMLLoader;
import javafx.fxml.Initializable;
import javafx.scene.Node;
import javafx.scene.Parent;
import javafx.scene.control.Button;
import javafx.scene.control.ChoiceBox;
import javafx.scene.control.ContextMenu;
import javafx.scene.control.Label;
import javafx.scene.control.MenuItem;
import javafx.scene.control.ProgressIndicator;
import javafx.scene.control.SelectionMode;
import javafx.scene.control.Tab;
import javafx.scene.control.TableCell;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.control.TextField;
import javafx.scene.control.cell.PropertyValueFactory;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyEvent;
import javafx.scene.input.MouseEvent;
import javafx.scene.text.Font;
import javafx.scene.text.FontWeight;
import javafx.scene.text.Text;

import org.norlenix.core.model.Contacts;
import org.norlenix.core.model.FTFile;
import org.norlenix.core.model.Status;
import org.norlenix.core.model.User;
import org.norlenix.core.network.client.P2PFileClient;
import org.norlenix.core.network.files.DownloadManager;
import org.norlenix.core.network.files.FileTransfer;
import org.norlenix.core.util.Log;
import org.norlenix.core.util.StringParser;
import org.norlenix.core.util.TagValues;
import org.norlenix.core.util.Utils;
import org.norlenix.gui.GuiFile;
import org.norlenix.gui.IconImage;
import org.norlenix.gui.Tools;
import org.norlenix.gui.WindowManager;

/**
 * Controller for one search results view; static maps and sets shared by all instances track open
 * windows, closed searches, per-peer clients and recent list searches.
 */
public class SearchResults implements Initializable {

    /**
     * initialize sets this on each FXML load and setup reads it, so setup has to run right after
     * the FXML of its window has been loaded, before another load replaces it.
     */
    public static SearchResults instance;
    private final Status s = Status.getInstance();
    final static Contacts contacts = Contacts.getInstance();
    final static DownloadManager DM = DownloadManager.getInstance();
    final static WindowManager WM = WindowManager.getInstance();
    /**
     * Rows shown in the table after the category and text filters. It also serves as the lock for
     * every scan and rebuild of either list.
     */
    private final ObservableList<GuiFile> resultsList = FXCollections.observableArrayList();
    /**
     * Every result received for this search, whatever the filters; filters rebuild resultsList
     * from it.
     */
    private final ObservableList<GuiFile> globalList = FXCollections.observableArrayList();
    private String FSearch, FWindow;
    /**
     * An empty string means no filter. FSearchText is stored lower-cased so it can be compared
     * against lower-cased row text.
     */
    private String FCategoryFilter = "", FSearchText = "";
    /**
     * Set when results arrive or filters change. The next timer tick's refresh reads it once to
     * update the title and count, then clears it.
     */
    private Boolean FNewResults = false;
    private final Node downloadIcon = new ImageView(new Image(getClass().getResourceAsStream("images/handdown.png")));
    private final Image foldIcon = new Image(getClass().getResourceAsStream("images/16folder.png"));
    private final Image sharedIcon = new Image(getClass().getResourceAsStream("images/shared_drive.png"));
    private final Image dlQueueIcon = new Image(getClass().getResourceAsStream("images/dl_mark.png"));
    private final Image dlCurrentIcon = new Image(getClass().getResourceAsStream("images/dl_current.png"));
    private final Image dlDoneIcon = new Image(getClass().getResourceAsStream("images/dl_done.png"));
    private final Image dlErrorIcon = new Image(getClass().getResourceAsStream("images/dl_error.png"));

    @FXML
    private javafx.scene.control.TableView resultsView;
    @FXML
    private TableColumn icons;
    @FXML
    private TableColumn name;
    @FXML
    private TableColumn size;
    @FXML
    private TableColumn user;
    @FXML
    private TableColumn slots;
    @FXML
    private TableColumn list;
    @FXML
    private TableColumn room;
    @FXML
    private TableColumn path;
    @FXML
    private TableColumn description;
    @FXML
    private Button btnDownload;
    @FXML
    private Label lblInfo, lblResultsCount;
    @FXML
    private ChoiceBox cbCategories;
    @FXML
    private TextField SearchBox;
    @FXML
    private ProgressIndicator processing;
    final ContextMenu cmResults = new ContextMenu();
    /**
     * Shared by all search windows and keyed by peer id, so downloads from the same peer reuse one
     * client until it reports stalled.
     */
    public static HashMap<String, P2PFileClient> fileClients = new HashMap<>();
    /**
     * Avatar images per user name, created once with background loading (the true flag) and reused
     * by every user cell.
     */
    private final HashMap<String, Image> avatarCache = new HashMap<>();
    private Timer ticktimer = null;
    static Boolean FCreatingTab = false;
    /**
     * Open search controllers keyed "search:window". The tab id for the same search is "$"
     * followed by that key.
     */
    static HashMap<String, SearchResults> windows = new HashMap<>();
    /**
     * Entries are the search and window text joined with no separator, as written by close and
     * tested by isClosedSearch and resetSearch.
     */
    static final List<String> closedSearchs = new ArrayList<>();
    /**
     * Row x holds a category name at [0] and its upper-cased extension text at [1]; nCats rows are
     * filled by setupCategories.
     */
    String[][] cats;
    int nCats;
    /**
     * Time of the last accepted request per "user:search#list" key, read by checkSearch for its
     * 20-second window.
     */
    private static final HashMap<String, Timestamp> listSearchs = new HashMap<>();

    //Download file request
    @FXML
    private void handleDownload(ActionEvent event) {
        //Check visually selected files
        ObservableList<GuiFile> selection = resultsView.getSelectionModel().getSelectedItems();
        if (selection.isEmpty()) {
            return;
        }

        //activate selected files and cast for download
        List<FTFile> files = new ArrayList<>();
        for (GuiFile gfile : selection) {
            files.add(gfile.file);
            gfile.refresh();
        }

        // The FTFile list is built on the FX thread first, so the worker thread works from its own
        // list rather than the live selection.
        Utils.RunInThread(() -> Download(files));

    }

    /**
     * Builds the table's right-click menu: Download reuses handleDownload, and Get List fetches
     * the list that holds the first selected row.
     */
    private void setupMenus() {

        //Download menu
        MenuItem cmDownload = new MenuItem(Main.i18n.tr("Download"));
        cmDownload.setOnAction((ActionEvent e) -> {
            handleDownload(null);
        });
        cmDownload.setStyle("-fx-font-weight: bolder;");

        //Get List menu
        MenuItem cmGetList = new MenuItem(Main.i18n.tr("Get List"));
        cmGetList.setOnAction((ActionEvent e) -> {
            doGetList();
        });

        cmResults.getItems().addAll(cmDownload, cmGetList);
        resultsView.setContextMenu(cmResults);

    }

    /**
     * Only the first selected row is used. If a window keyed "&user list" already exists,
     * WM.activate returns true and nothing more is done; otherwise a list-code client is requested
     * from DownloadManager.
     */
    private void doGetList() {
        ObservableList<GuiFile> selection = resultsView.getSelectionModel().getSelectedItems();
        if (selection.isEmpty()) {
            return;
        }

        GuiFile gfile = selection.get(0);
        String strList = gfile.getList();
        String strUser = gfile.getUser();
        Log.debug("SearchResults: GetList %s  from %s", strList, strUser);
        if (WM.activate("&" + strUser + " " + strList)) {
            return;
        }
        FTFile file = gfile.getFile();
        P2PFileClient client = DM.getFileClient(file.peer, file.user.Address, file.user.LocalAddress, file.user.ServerPort, file.user.Mode, DownloadManager.CODE_LISTGET);
        Boolean blnReady = false;
        // A client that is not connecting gets a notification and no request.
        if (!client.isConnecting()) {
            Main.MessageNotify(Main.i18n.tr("Can NOT connect to get files from {0}", file.peer), null);
            return;
        }

        if (client.isReadyToUse()) {
            Log.debug("SearchResults::GetList Client ready to use, requesting directly, client code=%d", client.clientCode);
            client.requestListName(file.room, file.list);
            blnReady = true;
        }

        // bStart is a final copy for the anonymous class, which keeps its own mutable flag. The
        // list is requested once: either here when the client is already ready, or on the first
        // onServerReady; later server-ready calls go to checkTransferReady.
        Boolean bStart = blnReady;
        P2PFileClient clte = client;
        client.setFuture(new P2PFileClient.FileTransferFuture() {
            Boolean bStarted = bStart;

            @Override
            public void onTransferError(FileTransfer transfer) {
                if (transfer != null) {
                    Log.error("SearchResults:: List Download transfer error: " + transfer.errorMessage);
                }
            }

            @Override
            public void onTransferComplete(FileTransfer transfer) {
                Main.setTransfersDirty();
                Log.debug("SearchResults::GetList  User: %s,  file complete: %s", transfer.peerId, transfer.filename);
                // runLater opens the received list on the JavaFX application thread, in the
                // result's room, with false as the third argument.
                Platform.runLater(() -> Lists.OpenList(transfer.filename, file.room, false));
            }

            @Override
            public void onServerReady() {
                Log.debug("SearchResults::GetList SERVER READY:   started = %s", bStarted);
                if (!bStarted) {
                    bStarted = true;
                    clte.requestListName(file.room, file.list);
                } else {
                    DM.checkTransferReady(file.peer, clte);
                }
            }
        });

    }

    //Download selected results
    private void Download(List<FTFile> files) {
        // Runs on a worker thread. Files whose status is already set (downloading, received or
        // error) are skipped, so selecting a row again does not request it twice.
        Log.debug("SearchResults::Download  from users in #%s searching %s (%d total)", FWindow, FSearch, files.size());

        for (FTFile file : files) {
            if (file.status != null) {
                continue;
            }
            Log.debug("SearchResults::Download  from %s  at %s:%d (flags=%s)", file.peer, Utils.maskIP(file.user.Address), file.user.ServerPort, file.user.Mode);

            P2PFileClient client = fileClients.get(file.peer);
            // A missing or stalled client for the peer is replaced by a new search-code client,
            // which is stored for later downloads.
            if (client == null || client.isStalled()) {
                client = DM.getFileClient(file.peer, file.user.Address, file.user.LocalAddress, file.user.ServerPort, file.user.Mode, DownloadManager.CODE_SEARCH);
                fileClients.put(file.peer, client);
            }

            if (!client.isConnecting()) {
                //failed connection notification
                Main.MessageNotify(Main.i18n.tr("Can NOT connect to get files from {0}", file.peer), null);
                continue;
            }

            // Status is set before the request so the timer's row refresh can show the downloading
            // icon. It becomes fsReceived below if the file is already present.
            file.status = FTFile.FileStatus.fsDownloading;
            TagValues request = new TagValues();
            // The "path/name" form is the same string findFile later compares with
            // transfer.filename.
            request.add("filename", file.path + "/" + file.name);
            request.add("folder", file.folder);
            request.add("size", file.size);
            request.add("room", file.room);
            request.add("isFolder", file.isFolder);

            if (!file.isFolder) {
                // Only non-folder requests carry a resumedfrom value, computed from the request
                // and the peer.
                request.add("resumedfrom", P2PFileClient.getResumedFrom(request, file.peer));
            }
            // skip files already received from this peer
            if (P2PFileClient.checkFileExists(request, file.peer)) {
                Log.debug("SearchResults::Download:  already here: %s", file.name);
                file.status = FTFile.FileStatus.fsReceived;
                continue;

            }

            client.requestFile(request);

            P2PFileClient clte = client;
            // The future is set again for each requested file. Its handlers find the affected
            // result through findFile by transfer.filename instead of using the captured file.
            client.setFuture(new P2PFileClient.FileTransferFuture() {
                @Override
                public void onTransferError(FileTransfer transfer) {
                    if (transfer != null) {
                        Log.error("SearchResults::Download transfer error: " + transfer.errorMessage);
                        FTFile f = findFile(transfer.filename);
                        if (f != null) {
                            f.status = FTFile.FileStatus.fsError;
                        }
                    }
                    // After an error, a client that is still logged in is asked to go on with its
                    // local queue.
                    if (clte.isLogged()) {
                        DM.checkLocalQueue(clte.peerId, clte);
                    }

                }

                @Override
                public void onTransferComplete(FileTransfer transfer) {
                    Main.setTransfersDirty();
                    if (transfer != null) {
                        FTFile f = findFile(transfer.filename);
                        if (f != null) {
                            f.status = FTFile.FileStatus.fsReceived;
                        }
                    }

                }

                @Override
                public void onServerReady() {
                    // The local queue is checked only when checkTransferReady returns false.
                    if (!DM.checkTransferReady(file.peer, clte)) {
                        DM.checkLocalQueue(file.peer, clte);
                    }
                }
            });

        }
    }

    /**
     * Scans the visible resultsList under its lock and returns the first FTFile whose path + "/" +
     * name equals name, or null. Rows hidden by a filter are not found. Example: path "music" and
     * name "a.mp3" match "music/a.mp3".
     */
    private FTFile findFile(String name) {
        synchronized (resultsList) {
            for (GuiFile gf : resultsList) {
                String fn = gf.file.path + "/" + gf.file.name;
                if (fn.equals(name)) {
                    return gf.file;
                }
            }
        }
        return null;
    }

    /**
     * Creates the avatar image from the Contacts stream only on the first request for a user name;
     * later requests return the cached one.
     */
    private Image getAvatar(String userName) {
        Image result = avatarCache.get(userName);

        if (result == null) {
            result = new Image(contacts.getAvatar(userName), true);
            avatarCache.put(userName, result);
        }

        return result;
    }

    /**
     * Runs on the FX thread once per timer tick. Only when FNewResults is set does it rewrite the
     * tab title, mark the tab violet and update the count label, adding "(Filtered)" when either
     * filter is active. Example: search "jazz" with 12 visible rows gives the title "jazz (12)".
     * It then refreshes every visible row whose file has a status, so download icons stay current.
     */
    private void refresh() {
        Tab tab = getSearchTab();
        if (tab == null) {
            Log.error("SearchResults::refresh  tab not found");
            return;
        }

        if (FNewResults) {
            tab.setText(String.format("%s (%d)", FSearch, resultsList.size()));
            WM.markTab("$" + FSearch + ":" + FWindow, "violet");
            String strFiltered = ((FCategoryFilter.isEmpty() && FSearchText.isEmpty()) ? "" : " (" + Main.i18n.tr("Filtered") + ")");
            lblResultsCount.setText(Main.i18n.tr("{0} Files found", resultsList.size()) + strFiltered);
        }
        FNewResults = false;

        synchronized (resultsList) {
            for (GuiFile gfile : resultsList) {
                if (gfile.getFile().status != null) {
                    gfile.refresh();
                }
            }
        }

    }

    private void setupGUITimer() {
        // A daemon timer does not keep the JVM running. Ticks start after 1 s and repeat every 1
        // s; each posts its work with runLater because refresh touches controls.
        ticktimer = new Timer("TickTimer", true);
        ticktimer.schedule(new TimerTask() {
            @Override
            public void run() {
                javafx.application.Platform.runLater(() -> {

                    // The tick skips its work when the view has no scene or its window is not
                    // showing; the tab close handler cancels the timer.
                    if (btnDownload.getParent().getScene() == null) {
                        return;
                    }
                    if (btnDownload.getParent().getScene().getWindow().isShowing()) {
                        refresh();
                    }

                });
            }
        }, 1000, 1000);
    }

    /**
     * Reads the controller from the static instance. FSearch and FWindow keep the raw window key
     * used in tab ids, while strWindow is rewritten only for the info label. "#Lists" hides slots
     * and shows the list column; a key starting with "@" shows the room column. Each call starts a
     * new timer.
     */
    public static SearchResults setup(String strName, String strWindow) {
        SearchResults me = instance;
        me.FSearch = strName;
        me.FWindow = strWindow;
        me.room.setVisible(false);

        if (strWindow.equals("#Lists")) {
            strWindow = Main.i18n.tr("File Lists");
            me.slots.setVisible(false);
            me.list.setVisible(true);
        } else if (strWindow.startsWith("@")) {
            strWindow = Main.i18n.tr("All Joined rooms");
            me.room.setVisible(true);
        }

        me.setupGUITimer();
        me.lblInfo.setText(Main.i18n.tr("Searching for \"{0}\" in #{1}", strName, strWindow));
        return me;
    }

    private Tab getSearchTab() {
        // The id format matches the one createSearchTab assigns, "$" + search + ":" + window.
        return WM.findTab("$" + FSearch + ":" + FWindow);
    }

    /**
     * Returns without a tab when Main.checkWindowMemory rejects it, and logs an IOException from
     * loading the FXML.
     */
    private static void createSearchTab(String strName, String strWindow, User user, StringParser results) {
        try {
            if (!Main.checkWindowMemory()) {
                return;
            }

            // FXMLLoader.load runs initialize, which sets the instance that setup reads a few
            // steps later.
            Parent search_window = (Parent) FXMLLoader.load(Main.me.getClass().getResource("SearchResults.fxml"), Main.i18n.getResources());
            final Tab tab = new Tab();

            tab.setText(strName);
            tab.getStyleClass().add("tab-chat");
            tab.setGraphic(new ImageView(new Image(Main.me.getClass().getResourceAsStream("images/16search.png"))));
            tab.setId("$" + strName + ":" + strWindow);

            tab.setClosable(true);
            tab.setContent(search_window);
            WM.addTab(tab, strName, WindowManager.WindowType.wtSearch, search_window, "$" + strName + ":" + strWindow);
            final SearchResults searchResults = SearchResults.setup(strName, strWindow);
            // The window is registered before the first batch is fed, so batches that arrive later
            // are appended to this controller instead of opening another tab.
            windows.put(strName + ":" + strWindow, searchResults);
            searchResults.FeedResults(results, user);
            // On close: unregister the window, record the search as closed, stop the timer,
            // restore the previous tab and remove the window from the manager.
            tab.setOnClosed((Event e) -> {
                windows.remove(strName + ":" + strWindow);
                searchResults.close();
                searchResults.ticktimer.cancel();
                WM.restoreLastSelectedTab();
                WM.removeWindow(tab.getId());
            });
            tab.setOnSelectionChanged((Event e) -> {
                WM.removeAllMarks(tab.getId());
                Windows.select(tab.getId());
                WM.selectLastTab(tab);
            });

            WM.checkTabIconify(tab);
        } catch (IOException ex) {
            Log.error(ex);
        }
    }

    public void close() {
        // Stays recorded until resetSearch removes it, so isClosedSearch reports true for this
        // search and window until then.
        closedSearchs.add(FSearch + FWindow);
    }

    /**
     * An existing window for "search:window" gets the batch appended; otherwise a new tab is
     * created with it as the first batch.
     */
    public static void FeedResults(String strSearch, String strWindow, User user, StringParser results) {

        SearchResults window = windows.get(strSearch + ":" + strWindow);
        if (window == null) {
            createSearchTab(strSearch, strWindow, user, results);
        } else {
            window.FeedResults(results, user);
        }

    }

    public static Boolean isClosedSearch(String strSearch, String strRoom) {
        return closedSearchs.contains(strSearch + strRoom);
    }

    public static void resetSearch(String strSearch, String strRoom) {
        closedSearchs.remove(strSearch + strRoom);
    }

    public static Boolean isSearchTab(String strSearch, String strRoom) {
        SearchResults window = windows.get(strSearch + ":" + strRoom);
        return (window != null);
    }

    private void FeedResults(StringParser results, User user) {
        // Marks the batch for the next timer refresh even when no token is added.
        FNewResults = true;
        synchronized (resultsList) {
            // Each token is one result in tag-value form, and each one parsed becomes a GuiFile in
            // globalList.
            while (results.hasnext()) {
                FTFile file = new FTFile();
                TagValues result = new TagValues(TagValues.Import(results.GetToken()));

                file.name = result.get("name");
                setCategory(file);
                file.size = result.getLong("size");
                file.date = result.getTimestamp("date");
                file.isFolder = result.getBoolean("isFolder");
                file.folder = result.get("folder");

                String strAlias = result.get("alias");
                // The display path is the alias when one is given. Otherwise, when the folder text
                // occurs in the path, the path's first dir.length() characters are replaced by the
                // folder's last segment. Example: folder "/home/u/share" and path
                // "/home/u/share/music" give p=7, sname "share" and the rest "/music", so
                // "share/music".
                if (!strAlias.isEmpty()) {
                    file.strPath = strAlias;
                } else {
                    String dir = result.get("folder");
                    String spath = result.get("path");
                    int n = spath.indexOf(dir);
                    if (n > -1) {
                        int p = dir.lastIndexOf("/");
                        String sname = dir.substring(p + 1);
                        file.strPath = sname + spath.substring(dir.length());

                    } else {
                        file.strPath = spath;
                    }
                    //do not ever use local sharename
                    //if shared localy just display foldername
                }
                file.description = result.get("description");
                file.path = result.get("path");

                file.peer = result.get("user");
                file.slots = result.get("slots");
                file.user = user;
                file.room = result.get("room");
                file.list = result.get("list");

                try {
                    GuiFile g = new GuiFile(file, "");
                    // Every result joins globalList. It joins the visible list only when no
                    // category filter is set or its category matches; the text filter is not
                    // applied to new results here.
                    globalList.add(g);

                    //check if it is filtered for displaying
                    if (!FCategoryFilter.isEmpty()) {
                        if (!file.category.equals(FCategoryFilter)) {
                            continue;
                        }
                    }
                    resultsList.add(g);
                } catch (Exception e) {
                    Log.error("SearchResults::FeedResults error: " + e);
                }

            }
        }

    }

    /**
     * Clears the text filter and rebuilds the visible list with only the category filter left.
     */
    @FXML
    private void handleSearchClearAction(Event event) {
        SearchBox.setText(null);
        FSearchText = "";
        SearchBox.requestFocus();
        filterCategories();
    }

    @FXML
    private void handleSearchKeyTyped(KeyEvent event) {
        String search = SearchBox.getText();
        FSearchText = "";
        if ((search != null) && (event.getCode() == KeyCode.ENTER)) {

            processing.setVisible(true);

            Tools.delayRun(0.02, () -> {
                String s1 = search.toLowerCase();
                Log.debug("results: SearchText: [" + s1 + "]");
                int nFound = 0;
                synchronized (resultsList) {

                    List<GuiFile> results = new ArrayList<>();
                    for (GuiFile g : globalList) {
                        FTFile f = g.getFile();
                        if (!FCategoryFilter.isEmpty() && !FCategoryFilter.equals(f.category)) {
                            continue;
                        }
                        // Matching is case-insensitive over name, path, category and description
                        // joined with spaces, among rows that pass the category filter.
                        String strsearch = f.name + " " + f.path + " " + f.category + " " + f.description;
                        if (strsearch.toLowerCase().contains(s1)) {
                            results.add(g);
                            nFound += 1;
                        }
                    }

                    // The visible list is replaced under the lock, and stays empty when nothing
                    // matches.
                    resultsList.clear();
                    if (nFound > 0) {
                        for (GuiFile g : results) {
                            resultsList.add(g);
                        }
                    }

                }

                // Saved lower-cased so filterCategories can apply the same text later.
                FSearchText = s1;
                FNewResults = true;
                processing.setVisible(false);
            });
        }
    }

    /**
     * Rebuilds resultsList from globalList, applying the category filter first and then the stored
     * text filter. The first sort column is remembered before the clear and added back to the sort
     * order afterwards. FNewResults makes the next tick update the count.
     */
    private void filterCategories() {
        processing.setVisible(true);
        synchronized (resultsList) {
            TableColumn sortcolumn = null;
            if (resultsView.getSortOrder().size() > 0) {
                sortcolumn = (TableColumn) resultsView.getSortOrder().get(0);
            }
            resultsList.clear();
            for (GuiFile g : globalList) {
                FTFile f = g.getFile();
                if (!FCategoryFilter.isEmpty()) {
                    if (!f.category.equals(FCategoryFilter)) {
                        continue;
                    }
                }

                //check if it is filtered for displaying
                String strsearch = f.name + " " + f.path + " " + f.category + " " + f.description;
                if (!FSearchText.isEmpty()) {
                    if (!strsearch.toLowerCase().contains(FSearchText)) {
                        continue;
                    }
                }
                resultsList.add(g);
            }
            if (sortcolumn != null) {
                resultsView.getSortOrder().add(sortcolumn);
                sortcolumn.setSortable(true);
            }
        }
        FNewResults = true;
        processing.setVisible(false);
    }

    private void setupCategories() {
        // Takes each category's tag pair from Status and upper-cases element [1] so setCategory
        // can compare it with upper-cased extensions.
        nCats = s.categories.count();
        cats = new String[nCats][2];
        for (int x = 0; x < nCats; x++) {
            cats[x] = s.categories.tag(x);
            cats[x][1] = cats[x][1].toUpperCase();
        }
    }

    /**
     * Folders and names without an extension are left unchanged. Otherwise the first category
     * whose extension text contains the upper-cased extension wins, matched as a substring.
     * Example: "song.mp3" gives "MP3", which matches a category whose text contains "MP3".
     */
    private void setCategory(FTFile f) {
        if (f.isFolder) {
            return;
        }
        String strExt = Utils.getFileExt(f.name).toUpperCase();
        if (strExt.isEmpty()) {
            return;
        }

        for (int x = 0; x < nCats; x++) {
            if (cats[x][1].contains(strExt)) {
                f.category = cats[x][0];
                break;
            }
        }

    }

    /**
     * The choice box lists "Show all" first, then every category. The last filter is restored from
     * Status.SearchCategoryFilter, which is shared across windows, and the listener writes each
     * new choice back there.
     */
    private void setupCategoryFilter() {
        setupCategories();
        String strShowAll = Main.i18n.tr("Show all");
        cbCategories.getItems().clear();
        cbCategories.getItems().add(strShowAll);
        for (String cat : s.categories) {
            cbCategories.getItems().add(cat);
        }

        cbCategories.getSelectionModel().select(0);
        if (s.SearchCategoryFilter != null) {
            if (!s.SearchCategoryFilter.isEmpty()) {
                FCategoryFilter = s.SearchCategoryFilter;
                cbCategories.getSelectionModel().select(FCategoryFilter);
            }
        }
        // Maps the selected index to its text; "Show all" becomes the empty filter, and the list
        // is rebuilt each time.
        cbCategories.getSelectionModel().selectedIndexProperty().addListener((ObservableValue<? extends Number> observable, Number oldValue, Number newVal) -> {
            String strVal = (String) cbCategories.getItems().get(newVal.intValue());
            Log.debug("Search Category filter set to: " + strVal);
            if (strVal.equals(strShowAll)) {
                FCategoryFilter = "";
            } else {
                FCategoryFilter = strVal;
            }
            s.SearchCategoryFilter = FCategoryFilter;
            filterCategories();
        });

    }

    /**
     * Rejects the same user, search and list within 20 seconds of the last accepted one. A
     * rejected call does not update the stored time, so accepted at t=0, rejected at t=15 and
     * accepted again at t=21.
     */
    public static Boolean checkSearch(String strUser, String strSearch, String strList) {
        String strKey = strUser + ":" + strSearch + "#" + strList;
        Timestamp elapsed = listSearchs.get(strKey);
        if (elapsed != null) {
            if (Utils.SecondsElapsed(elapsed) < 20) {
                Log.debug("checkSearch: rejected search from %s:  %s in list: %s", strUser, strSearch, strList);
                return false;
            }
        }
        listSearchs.put(strKey, Utils.now());
        return true;
    }

    /**
     * Installs custom cells for name, size, icon and user, and binds each column to a GuiFile
     * property by name, with the path column showing "folder". Double-click and Enter start
     * downloads of the multi-row selection. The table is bound to resultsList, so filter rebuilds
     * show directly.
     */
    private void setupResultsTable() {

        name.setCellFactory(column -> {
            return new NameFormatCell();
        });

        size.setCellFactory(column -> {
            return new SizeFormatCell();
        });
        icons.setCellFactory(column -> {
            return new IconFormatCell();
        });

        user.setCellFactory(column -> {
            return new UserFormatCell();
        });

        name.setCellValueFactory(new PropertyValueFactory<>("name"));
        user.setCellValueFactory(new PropertyValueFactory<>("user"));
        size.setCellValueFactory(new PropertyValueFactory<>("size"));
        icons.setCellValueFactory(new PropertyValueFactory<>("icon"));
        description.setCellValueFactory(new PropertyValueFactory<>("description"));
        slots.setCellValueFactory(new PropertyValueFactory<>("slots"));
        list.setCellValueFactory(new PropertyValueFactory<>("list"));
        path.setCellValueFactory(new PropertyValueFactory<>("folder"));
        room.setCellValueFactory(new PropertyValueFactory<>("room"));

        name.setMinWidth(50.0);
        name.setPrefWidth(300.0);
        icons.setMaxWidth(30.0);
        icons.setMinWidth(30.0);
        user.setMaxWidth(150.0);
        user.setPrefWidth(120.0);
        user.setMinWidth(80.0);
        list.setPrefWidth(300.0);
        room.setPrefWidth(400.0);
        size.setMinWidth(90.0);
        size.setMaxWidth(120.0);
        description.setMinWidth(10.0);

        resultsView.setOnMouseClicked((MouseEvent event) -> {
            if (event.getClickCount() == 2) {
                handleDownload(null);
            }
        });

        resultsView.setOnKeyPressed((KeyEvent event) -> {
            if (event.getCode() == KeyCode.ENTER) {
                handleDownload(null);
            }
        });

        resultsView.setColumnResizePolicy(TableView.UNCONSTRAINED_RESIZE_POLICY);
        resultsView.getSelectionModel().setSelectionMode(SelectionMode.MULTIPLE);
        resultsView.setPlaceholder(new Text(Main.i18n.tr("Searching...")));
        resultsView.setItems(resultsList);

    }

    @Override
    public void initialize(URL url, ResourceBundle rb) {

        SearchResults.instance = this;
        btnDownload.setGraphic(downloadIcon);
        SearchBox.setPromptText(Main.i18n.tr("Search results"));

        setupResultsTable();
        setupCategoryFilter();
        setupMenus();
    }

    /**
     * Shows the user name in bold with a 24x24 avatar. The graphic is reset on every update so a
     * reused cell does not keep a previous avatar.
     */
    public class UserFormatCell extends TableCell<GuiFile, String> {

        @Override
        protected void updateItem(String item, final boolean empty) {
            super.updateItem(item, empty);
            setText(item);
            setGraphic(null);
            if (item != null) {
                setFont(Font.font("Segoe UI", FontWeight.BOLD, 16));

                ImageView imgAvatar = new ImageView(getAvatar(item));
                imgAvatar.setFitHeight(24);
                imgAvatar.setFitWidth(24);
                setGraphic(imgAvatar);
            }
        }

    }

    /**
     * Shows a readable, centered size. The text is cleared first so empty or reused cells show
     * nothing.
     */
    public class SizeFormatCell extends TableCell<GuiFile, Long> {

        @Override
        protected void updateItem(Long item, final boolean empty) {
            super.updateItem(item, empty);
            setText(null);
            if (item != null) {
                setText(Utils.readableFileSize(item));
                setFont(Font.font("Segoe UI", FontWeight.BOLD, 14));
                setStyle("-fx-alignment: CENTER;");
            }

        }

    }

    /**
     * The icon reflects the download status of the row's FTFile, not the cell value. A null status
     * or a status with no case below leaves no icon.
     */
    public class IconFormatCell extends TableCell<GuiFile, String> {

        @Override
        protected void updateItem(String item, final boolean empty) {
            super.updateItem(item, empty);

            setGraphic(null);
            if (item != null) {

                if (getTableRow() != null) {
                    if (getTableRow().getItem() != null) {
                        GuiFile f = getTableRow().getItem();

                        FTFile file = f.getFile();
                        if ( file.status == null) {
                            return;
                        }

                        switch (file.status) {
                            case fsDownloading:
                                setGraphic(new ImageView(dlCurrentIcon));
                                break;
                            case fsReceived:
                                setGraphic(new ImageView(dlDoneIcon));
                                break;
                            case fsError:
                                setGraphic(new ImageView(dlErrorIcon));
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
     * Shows a folder icon for folders, and otherwise the icon IconImage gives for the name. If
     * that lookup throws, the cell keeps no graphic.
     */
    public class NameFormatCell extends TableCell<GuiFile, String> {

        @Override
        protected void updateItem(String item, final boolean empty) {
            super.updateItem(item, empty);

            setGraphic(null);
            setText(item);
            if (item != null) {
                if (getTableRow() != null) {
                    if (getTableRow().getItem() != null) {
                        GuiFile f = getTableRow().getItem();

                        setFont(Font.font("Segoe UI", FontWeight.LIGHT, 14));

                        if (f.file.isFolder) {
                            setGraphic(new ImageView(foldIcon));
                        } else {
                            try {
                                Image img;
                                img = IconImage.get(f.file.name);
                                ImageView genIcon = new ImageView(img);
                                setGraphic(genIcon);
                            } catch (Exception e) {
                            }
                        }

                    }
                }

            }
        }

    }

}
