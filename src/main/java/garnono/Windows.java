/*
 * Keeps a sidebar tree of the application's open windows up to date and forwards the user's
 * actions on it to WindowManager. Windows sit under nine fixed type headers and under user groups
 * listed in Status.WindowGroups. initialize publishes the controller in the static instance,
 * applies the saved font size, builds header items with setupTreeView, builds the context menu
 * with setupMenus and fills leaves with refreshList. Leaves store window ids as their values:
 * select, the menu actions and WindowCell look windows up by those ids. refreshList rebuilds only
 * when FRefreshNeeded is set, while refreshSoft only forces a repaint; most static helpers
 * dereference instance, so initialize must run first.
 */
package garnono;

import java.io.File;
import java.net.URL;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.ResourceBundle;

import javafx.application.Platform;
import javafx.beans.value.ObservableValue;
import javafx.collections.ObservableList;
import javafx.event.ActionEvent;
import javafx.event.Event;
import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.CheckMenuItem;
import javafx.scene.control.ContextMenu;
import javafx.scene.control.Label;
import javafx.scene.control.Menu;
import javafx.scene.control.MenuButton;
import javafx.scene.control.MenuItem;
import javafx.scene.control.RadioMenuItem;
import javafx.scene.control.SelectionMode;
import javafx.scene.control.SeparatorMenuItem;
import javafx.scene.control.Tab;
import javafx.scene.control.Tooltip;
import javafx.scene.control.TreeCell;
import javafx.scene.control.TreeItem;
import javafx.scene.control.TreeView;
import javafx.scene.effect.Bloom;
import javafx.scene.effect.Effect;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyEvent;
import javafx.scene.input.MouseButton;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.AnchorPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.Region;
import javafx.scene.text.TextAlignment;

import org.norlenix.core.model.Contacts;
import org.norlenix.core.model.FileLists;
import org.norlenix.core.model.Message;
import org.norlenix.core.model.Options;
import org.norlenix.core.model.Rooms;
import org.norlenix.core.model.Status;
import org.norlenix.core.network.client.NodeClient;
import org.norlenix.core.util.Log;
import org.norlenix.core.util.StringParser;
import org.norlenix.core.util.Utils;
import org.norlenix.gui.InputQuery;
import org.norlenix.gui.InputYesNo;
import org.norlenix.gui.Tools;
import org.norlenix.gui.WindowManager;
import org.norlenix.gui.dialogs.PreferencesAdvancedDialog;

/**
 * FXML controller for the sidebar; one live controller is expected, published through the static
 * instance field when initialize runs.
 */
public class Windows implements Initializable {

    /**
     * Assigned in initialize; static entry points such as refreshSoft, select, refreshFull and
     * checkFloatQueue reach the tree through it.
     */
    public static Windows instance;
    final Status s = Status.getInstance();
    static final Rooms rooms = Rooms.getInstance();
    static final WindowManager WM = WindowManager.getInstance();
    /**
     * Hidden root (setShowRoot false): its direct children are the user group headers followed by
     * the nine type headers, which is exactly what isList tests. refreshSoft assigns it a random
     * value only to make the view redraw.
     */
    TreeItem<String> rootItem = new TreeItem<>("Root");

    /**
     * Marks the leaves as stale. refreshList clears it only when it actually rebuilds, so a change
     * made while the sidebar is hidden is applied the next time refreshList runs with the sidebar
     * visible or floating.
     */
    private Boolean FRefreshNeeded = true;
    /**
     * Header and leaf point sizes; setFontSize overwrites both, and WindowCell derives row and box
     * heights from them.
     */
    private Integer FNodeFontSize = 18; // for groups
    private Integer FLeafFontSize = 14; // for specific windows

    /**
     * Type header items, recreated on every setupTreeView; the type tests below compare against
     * the current ones by reference.
     */
    private TreeItem<String> itemChats;
    private TreeItem<String> itemMessages;
    private TreeItem<String> itemWalls;
    private TreeItem<String> itemFileLists;
    private TreeItem<String> itemIndexes;
    private TreeItem<String> itemLogs;
    private TreeItem<String> itemSearchResults;
    private TreeItem<String> itemOthers;
    private TreeItem<String> itemProfiles;

    /**
     * Header icons are single nodes reused each time setupTreeView recreates the headers, and
     * WindowCell places the header's graphic inside its label.
     */
    private final Node roomsIcon = new ImageView(new Image(getClass().getResourceAsStream("images/rooms.png")));
    private final Node messagesIcon = new ImageView(new Image(getClass().getResourceAsStream("images/message.png")));
    private final Node wallsIcon = new ImageView(new Image(getClass().getResourceAsStream("images/msg_wall.png")));
    private final Node fileListsIcon = new ImageView(new Image(getClass().getResourceAsStream("images/lists.png")));
    private final Node logsIcon = new ImageView(new Image(getClass().getResourceAsStream("images/log.png")));
    private final Node searchResultsIcon = new ImageView(new Image(getClass().getResourceAsStream("images/searchs.png")));
    private final Node indexIcon = new ImageView(new Image(getClass().getResourceAsStream("images/index.png")));
    private final Node othersIcon = new ImageView(new Image(getClass().getResourceAsStream("images/others.png")));
    private final Node profilesIcon = new ImageView(new Image(getClass().getResourceAsStream("images/profiles.png")));

    /**
     * Images, unlike the nodes above, can be shared: every leaf wraps one in a fresh ImageView.
     */
    private final Image imgGroup = new Image(getClass().getResourceAsStream("images/groups.png"));
    private final Image imgChatPublic = new Image(getClass().getResourceAsStream("images/16chat.png"));
    private final Image imgChatPrivate = new Image(getClass().getResourceAsStream("images/16private.png"));
    private final Image imgChatDCC = new Image(getClass().getResourceAsStream("images/16securedirect.png"));
    private final Image imgMessage = new Image(getClass().getResourceAsStream("images/16msg.png"));
    private final Image imgWall = new Image(getClass().getResourceAsStream("images/16wall.png"));
    public final Image imgList = new Image(getClass().getResourceAsStream("images/16lists.png"));
    public final Image imgListRec = new Image(getClass().getResourceAsStream("images/16listrec.png"));
    private final Image imgLog = new Image(getClass().getResourceAsStream("images/16log.png"));
    private final Image imgInfo = new Image(getClass().getResourceAsStream("images/16priv.png"));
    private final Image imgSearch = new Image(getClass().getResourceAsStream("images/16search.png"));
    private final Image imgMeta = new Image(getClass().getResourceAsStream("images/list-meta.png"));

    private final Image imgTransfers = new Image(getClass().getResourceAsStream("images/16transfers.png"));
    private final Image imgHelpWin = new Image(getClass().getResourceAsStream("images/help.png")); // help tab
    private final Image imgPrefs = new Image(getClass().getResourceAsStream("images/16preferences.png"));
    private final Image imgMyRooms = new Image(getClass().getResourceAsStream("images/16myrooms.png"));
    private final Image imgLogSearch = new Image(getClass().getResourceAsStream("images/16logsearch.png"));

    /**
     * Group name to group header item. setupTreeView fills it and refreshList calls get(group) for
     * every name in s.WindowGroups, so a group added to Status must go through setupTreeView
     * before refreshList or that get returns null. Both methods lock on this map.
     */
    private final HashMap<String, TreeItem<String>> itemGroups = new HashMap<>();
    /**
     * Float state chosen by the last toggle in handleFloatWindow.
     */
    private Boolean Floating = false;

    @FXML
    private Button btnClose;
    @FXML
    private TreeView tvWindows;
    @FXML
    private MenuButton btnActions;
    @FXML
    private CheckMenuItem mnuFloat;
    @FXML
    private CheckMenuItem mnuPin;
    @FXML
    private RadioMenuItem mnuSmall;
    @FXML
    private RadioMenuItem mnuMedium;
    @FXML
    private RadioMenuItem mnuLarge;

    @FXML 
    private Label lblTittle;
    @FXML
    private Label lblTotals;
    @FXML
    private Label lblMem;
    @FXML
    private MenuItem mnuGroupTop;
    @FXML
    private MenuItem mnuGroupBotton;
    @FXML
    private ImageView ivPrefs;
    @FXML
    private ImageView imgHelp;      // in-place contextual help button

    /**
     * Raised by the New Group entry of the Assign Group submenu so that handleAddGroup also
     * assigns the selected windows to the new group; the callback resets it whatever the answer.
     */
    private Boolean FAddLastGroup = false;
    /**
     * Last item shown or selected, for debug output; select and selectRooms reset it to null when
     * no leaf matches.
     */
    TreeItem<String> lastSelected;
    /**
     * Ids waiting to be floated. Each checkFloatQueue call removes and floats only the head, so
     * floats happen one at a time.
     */
    static final List<String> floatQueue = new ArrayList<>();
    /**
     * Context menu shared by every tree row; setupMenus fills it once and a showing listener
     * adjusts its items each time it opens.
     */
    final ContextMenu cmWindow = new ContextMenu();
    /**
     * Submenu rebuilt by createGroupMenu whenever the group list changes.
     */
    final Menu cmAssignGroup = new Menu(Main.i18n.tr("Assign Group"));

    /**
     * Time of the last room-link click in a search leaf. Links ignore clicks within one second of
     * it, and tree clicks within 200 ms of it don't show windows, so the click that enters a room
     * doesn't also open the selection.
     */
    private Timestamp lastFollowClick = new Timestamp(0); // to avoid re-entering room

    /**
     * Hover highlight for the help icon. A light theme only raises opacity; otherwise the current
     * effect becomes the input of a Bloom, so the exit handler can unwrap it.
     */
    @FXML
    private void handleImageHelpEnter(Event event) {
        if (GarnoNo.isLightTheme()) {
            imgHelp.setOpacity(1.0);
        } else {
            Effect ds = imgHelp.getEffect();              // current effect
            Bloom bb = new Bloom();
            bb.setThreshold(0.8);
            bb.setInput(ds);
            imgHelp.setEffect(bb);
        }
    }
    
    /**
     * Undoes the enter handler; in the dark branch it expects the current effect to be the Bloom
     * added on enter and puts its input back.
     */
    @FXML
    private void handleImageHelpExit(Event event) {
        if (GarnoNo.isLightTheme()) {
            imgHelp.setOpacity(0.8);  
        } else {
            Effect ds = ((Bloom)imgHelp.getEffect()).getInput();
            imgHelp.setEffect(ds);
        }
    }
    
    @FXML
    private void handleHelpContextAction(Event event) {
        WM.openHelp("Homesidebar");
    }
    
    /**
     * Asks for a name and ignores one already present. A new name is saved, then headers are
     * rebuilt and the Assign Group submenu is regenerated so that it offers the group.
     */
    @FXML
    private void handleAddGroup(Event event) {
        InputQuery.create(Main.i18n.tr("New Group's name"), getStage(), (bOk, strGroup) -> {
            if (bOk) {
                if (s.WindowGroups.indexOf(strGroup) == -1) {
                    s.WindowGroups.add(strGroup);
                    Status.save();
                    if (FAddLastGroup)
                        assignGroupToWindows(strGroup);
                    refreshFull();
                    createGroupMenu();
                }
            }
            FAddLastGroup = false;
        });
    }

    /**
     * Only the first selected item counts, and only if it is a group header. This removes the name
     * from WindowGroups and saves; the windows' own group assignments aren't touched here.
     */
    @FXML
    private void handleRemoveGroup(Event event) {
        ObservableList<TreeItem<String>> selection = tvWindows.getSelectionModel().getSelectedItems();
        TreeItem<String> res = selection.isEmpty() ? null : selection.get(0);
        if ((res == null) || !isGroup(res)) return;
        int pos = s.WindowGroups.indexOf(res.getValue());
        if (pos != -1) {
            s.WindowGroups.remove(pos);
            Status.save();
            refreshFull();
            createGroupMenu();
        }
    }

    @FXML
    private void handleMinimizeAll(Event event) {
        WM.minimizeAll();
    }

    @FXML
    private void handleShowAll(Event event) {
        WM.showAll();
    }

    /**
     * Group headers only; WindowManager reorders, then the rebuild shows the new order.
     */
    @FXML
    private void handleMoveGroupToTop(Event event) {
        ObservableList<TreeItem<String>> selection = tvWindows.getSelectionModel().getSelectedItems();
        TreeItem<String> res = selection.isEmpty() ? null : selection.get(0);
        if ((res == null) || !isGroup(res)) return;
        WM.moveGroupToTop(res.getValue());
        refreshFull();
    }

    @FXML
    private void handleMoveGroupToBotton(Event event) {
        ObservableList<TreeItem<String>> selection = tvWindows.getSelectionModel().getSelectedItems();
        TreeItem<String> res = selection.isEmpty() ? null : selection.get(0);
        if ((res == null) || !isGroup(res)) return;
        WM.moveGroupToBotton(res.getValue());
        refreshFull();
    }

    /**
     * Reopens windows that WindowManager records under the selected item's value and that aren't
     * already open, using a different opener for each window type.
     */
    @FXML
    private void handleOpenAllinGroup(Event event) {
        TreeItem<String> res = getSelectedWindow();
        if (res == null) return;

        Boolean needCheck = false;
        List<WindowManager.Window> windows = WM.getAllRoomsInGroup(res.getValue());
        for (WindowManager.Window win : windows) {
            Log.debug("Windows::OpenAllinGroup: %s -->> opening: %s  (%s)", res.getValue(), win.id, win.name);
            // Windows already open are skipped, so running this twice doesn't duplicate them.
            if (WM.contains(win.id)) continue;
            
            // Rooms aren't opened here: their names are queued for auto-join and one checkAutoJoin
            // runs after the loop.
            if (WM.isChat(win)) {
                NodeClient.autojoinRooms.add(win.name);
                needCheck = true;
            }

            if (WM.isWall(win)) {
                WM.openWallTab(win.name, "", rooms.get(win.name, "Theme"));
            }
            
            if (WM.isLog(win)) {
                // Log path is home + "log" / name / name + ".ftlog"; for a name "lobby" that is
                // <home>log/lobby/lobby.ftlog. A missing file is skipped without notice.
                String logFile = s.home + "log" + File.separator + win.name + File.separator + win.name + ".ftlog";
                if (Utils.FileExists(logFile)) {
                    Main.me.OpenLog(logFile);
                }
            }
            
            if (WM.isList(win) || WM.isMetaList(win)) {
                // Lists known as our own open through OpenMyList; any other name is opened as a
                // received list.
                if (FileLists.contains(win.name))
                    Lists.OpenMyList(win.name);
                else
                    Lists.OpenList(win.name, "", false);
            }

            if (WM.isMessage(win)) {
                // The message code is the part of the id before the first '*'; an id "A1*b" opens
                // code "A1". The id must contain '*', because substring(0, -1) throws.
                int pos = win.id.indexOf("*");
                String msgCod = win.id.substring(0, pos);
                Log.debug("WM: Opening message conversation, id=%s,  cod=%s", win.id, msgCod);
                Messages.me.openMessage(msgCod);
            }
            // Waits 100 ms on the calling thread after each window, so a group of ten windows
            // takes about one second.
            Utils.sleep(100); // give time to open windows
        }
        if (needCheck)
            s.nodeClient.checkAutoJoin();
    }
 
    @FXML
    private void handleCloseWindowAction(Event event) {
        closeWindows();
    }

    @FXML
    private void handleFontSmall(Event event) {
        setFontSize(1);
    }

    @FXML
    private void handleFontMedium(Event event) {
        setFontSize(2);
    }

    @FXML
    private void handleFontLarge(Event event) {
       setFontSize(3);
    }
    
    /**
     * Maps the choice to header/leaf sizes: 1 gives 16/14, 2 gives 18/16, 3 gives 22/20. It ticks
     * the matching radio item and stores the choice in Status. Any other value is still stored,
     * but the previous sizes and radio item stay.
     */
    private void setFontSize(int nFontSize) {
        s.WindowManagerFontSize = nFontSize;
        switch (nFontSize) {
            case 1: FNodeFontSize = 16; FLeafFontSize = 14; mnuSmall.setSelected(true); break;
            case 2: FNodeFontSize = 18; FLeafFontSize = 16; mnuMedium.setSelected(true); break;
            case 3: FNodeFontSize = 22; FLeafFontSize = 20; mnuLarge.setSelected(true); break;
        }
        // Rebuilds everything so every cell picks up the new heights.
        refreshFull();
    }
    
    /**
     * Light refresh queued on the FX thread. With the sidebar visible, changing the root's value
     * makes the TreeView redraw its cells without rebuilding items; when hidden, it only flags a
     * rebuild. Either way it updates totals, reselects the current tab and restyles the home
     * button.
     */
    public static void refreshSoft() {
        Platform.runLater(() -> {
            if (Main.me.isWindowsSidebarVisible()) {
                instance.rootItem.setValue(Double.toString(Math.random()));
            } else {
                instance.FRefreshNeeded = true;
            }
            instance.refreshTotals();
            select(WM.getCurrentTabId());
            refreshHomeButton();
        });
    }
    /**
     * Style class 0 of the home button is kept as its base; class 1, when present, is the status
     * class managed here and is removed before a new one is added. While the sidebar is hidden, it
     * counts windows with a non-empty tabClass and shows that count on the home label.
     */
    public static void refreshHomeButton() {
        Button btnHome = Main.getHomeButton();
        if (Main.me.isWindowsSidebarVisible()) {
            if (btnHome.getStyleClass().size() > 1) btnHome.getStyleClass().remove(1);
            Main.getHomeLabel().setVisible(false);
        } else {
            Integer nActive = 0;
            String strClass = "";
            for (WindowManager.Window win :WM.getAll()) {
                if (!win.tabClass.isEmpty()) {
                    nActive++;
                    // Picks the colour: the first non-empty class, then a later one replaces it
                    // unless the current one is "blue" or the new one is "green". With green, red,
                    // blue this goes green, red, blue, giving "blue" and count 3.
                    if (strClass.isEmpty() || (!strClass.equals("blue") && !win.tabClass.equals("green"))) {
                        strClass = win.tabClass;
                    }
                }
            }
            if (btnHome.getStyleClass().size() > 1) btnHome.getStyleClass().remove(1);
            if (nActive == 0) {
                Main.getHomeLabel().setVisible(false);
            } else {
                Main.getHomeLabel().setVisible(true);
                Main.getHomeLabel().setText(nActive.toString());
                btnHome.getStyleClass().add(strClass);
            }
        }
    }
    
    /**
     * changed=true means a window was opened or closed, so headers and leaves are rebuilt. With
     * false it only reselects the current tab, and refreshList rebuilds only if a rebuild was
     * already flagged.
     */
    public static void refresh(Boolean changed) {
        if (instance == null) return;
        
        if (changed) {
            instance.setupTreeView();          // new window
            instance.FRefreshNeeded = true;    // new window
        }
        else {
            select(WM.getCurrentTabId());      // select current item
        }
        instance.refreshList();
        refreshHomeButton();
    }
    
    /**
     * Unlike refresh, this has no null check on instance. It forces a rebuild, but refreshList
     * still skips it while the sidebar is neither visible nor floating, and the flag then stays
     * set.
     */
    public static void refreshFull() {
        instance.setupTreeView();          // new window
        instance.FRefreshNeeded = true;    // new window
        instance.refreshList();
    }
    
    /**
     * Docking layout: the title moves 25 px left and the actions button returns to 9 px from the
     * right. Pin is disabled and the help icon shown. setFloating moves the title back, so the two
     * calls must alternate to keep it in place.
     */
    public static void setNoFloat() {
        instance.mnuFloat.setSelected(false);
        instance.lblTittle.setLayoutX(instance.lblTittle.getLayoutX() - 25);
        AnchorPane.setRightAnchor(instance.btnActions, 9.0);
        instance.mnuPin.setDisable(true);
        instance.imgHelp.setVisible(true);      // show in-place contextual help button
        // The rebuild runs half a second later, after the sidebar has been reattached.
        Tools.delayRun(0.5, () -> refreshFull());
    }
    
    /**
     * Floating layout: the actions button moves to 100 px from the right, the title moves 25 px
     * right, Pin is enabled and the stored pinned state is restored.
     */
    public static void setFloating() {
        instance.mnuFloat.setSelected(true);
        AnchorPane.setRightAnchor(instance.btnActions, 100.0);
        instance.lblTittle.setLayoutX(instance.lblTittle.getLayoutX() + 25);
        Tools.delayRun(0.5, () -> refreshFull());
        instance.mnuPin.setDisable(false);
        instance.imgHelp.setVisible(false);     // hide in-place contextual help button
        if (WM.windows.getBoolean("|Windows", "pinned")) setPinned();
    }
    
    /**
     * Decides from WindowManager's current state rather than from the check item's state, then
     * sets the check item to match. Detaching also hides the docked sidebar.
     */
    @FXML 
    private void handleFloatWindow(ActionEvent event) {
  
        Floating = !WM.isFloating("|Windows");
        
        if (Floating) { 
            Log.debug("Windows::handleFloatWindow  Detaching");
            WM.detachSidebarTab("|Windows"); 
            Main.me.HideSideBar();
        }
        else {
            Log.debug("Windows::handleFloatWindow  Re-ataching");
            WM.attachSidebarTab("|Windows");
        }
        mnuFloat.setSelected(Floating);
    }
    
    public static void setPinned() {
        instance.mnuPin.setSelected(true);
    }
    
    /**
     * Flips the sidebar's pinned state in WindowManager and mirrors it in the menu.
     */
    @FXML 
    private void handlePinWindow(ActionEvent event) {
        boolean Pinned = !WM.isPinned("|Windows");
        if (Pinned) {
            Log.debug("Windows::handlePinWindow:  Pin it!");
            WM.setPinned("|Windows", true);
        }
        else {
            Log.debug("Windows::handlePinWindow:  Un-Pin it!");
            WM.setPinned("|Windows", false);
        }
        mnuPin.setSelected(Pinned);
    }
    
    /**
     * Type for a type header, or for a leaf through its parent header. Headers are tested first
     * because their parent is the root. User group headers and leaves inside a group give
     * wtUnknown, and meta-list leaves under Lists report wtList.
     */
    private WindowManager.WindowType getType(TreeItem<String> res) {
        if (res.equals(itemLogs)) return WindowManager.WindowType.wtLog;
        if (res.equals(itemChats)) return WindowManager.WindowType.wtChat;
        if (res.equals(itemWalls)) return WindowManager.WindowType.wtWall;
        if (res.equals(itemMessages)) return WindowManager.WindowType.wtMessage;
        if (res.equals(itemFileLists)) return WindowManager.WindowType.wtList;
        if (res.equals(itemIndexes)) return WindowManager.WindowType.wtIndex;
        if (res.equals(itemSearchResults)) return WindowManager.WindowType.wtSearch;
        if (res.equals(itemOthers)) return WindowManager.WindowType.wtSpecial;
        if (res.equals(itemProfiles)) return WindowManager.WindowType.wtUserInfo;
        
        if (res.getParent().equals(itemLogs)) return WindowManager.WindowType.wtLog;
        if (res.getParent().equals(itemChats)) return WindowManager.WindowType.wtChat;
        if (res.getParent().equals(itemWalls)) return WindowManager.WindowType.wtWall;
        if (res.getParent().equals(itemMessages)) return WindowManager.WindowType.wtMessage;
        if (res.getParent().equals(itemFileLists)) return WindowManager.WindowType.wtList;
        if (res.getParent().equals(itemIndexes)) return WindowManager.WindowType.wtIndex;
        if (res.getParent().equals(itemSearchResults)) return WindowManager.WindowType.wtSearch;
        if (res.getParent().equals(itemOthers)) return WindowManager.WindowType.wtSpecial;
        if (res.getParent().equals(itemProfiles)) return WindowManager.WindowType.wtUserInfo;
        return WindowManager.WindowType.wtUnknown;
    }
    
    /**
     * True for any direct child of the root, that is a type header or a group header; it doesn't
     * mean a file list (see isFileLists).
     */
    private boolean isList(TreeItem<String> res) {
        return res != null && res.getParent() != null && res.getParent().equals(rootItem);
    }
    /**
     * Leaf tests go by parent header; unlike isList, these don't accept a null item.
     */
    private boolean isIndex(TreeItem<String> res) {
        return res.getParent() != null && res.getParent().equals(itemIndexes);
    }
    private boolean isLog(TreeItem<String> res) {
        return res.getParent() != null && res.getParent().equals(itemLogs);
    }
    private boolean isChat(TreeItem<String> res) {
        return res.getParent() != null && res.getParent().equals(itemChats);
    }
    /**
     * Header tests compare by reference with the current header items and accept null.
     */
    private boolean isRooms(TreeItem<String> res) {
        return res != null && res.equals(itemChats);
    }
    private boolean isOthers(TreeItem<String> res) {
        return res != null && res.equals(itemOthers);
    }
    private boolean isMessages(TreeItem<String> res) {
        return res != null && res.equals(itemMessages);
    }
    private boolean isFileLists(TreeItem<String> res) {
        return res != null && res.equals(itemFileLists);
    }
    private boolean isWalls(TreeItem<String> res) {
        return res != null && res.equals(itemWalls);
    }
    private boolean isWall(TreeItem<String> res) {
        return res.getParent() != null && res.getParent().equals(itemWalls);
    }
    private boolean isSearch(TreeItem<String> res) {
        return res.getParent() != null && res.getParent().equals(itemSearchResults);
    }
    private boolean isFileList(TreeItem<String> res) {
        return res.getParent() != null && res.getParent().equals(itemFileLists);
    }
    private boolean isMessage(TreeItem<String> res) {
        return res.getParent() != null && res.getParent().equals(itemMessages);
    }
    /**
     * A root child that is none of the nine type headers, so only a user group header.
     */
    private boolean isGroup(TreeItem<String> res) {
        return isList(res) && !res.equals(itemChats) && !res.equals(itemLogs) && !res.equals(itemWalls) 
                           && !res.equals(itemMessages) && !res.equals(itemFileLists) && !res.equals(itemOthers)
                           && !res.equals(itemIndexes) && !res.equals(itemProfiles) && !res.equals(itemSearchResults);
    }
    
    /**
     * Secure direct rooms are checked first. A room flagged Private, or a name containing "::"
     * such as "a::b", gets the private icon; any other room gets the public one.
     */
    private ImageView getChatIcon(String room) {
        if (rooms.getBoolean(room, "SecureDirect")) {
            return new ImageView(imgChatDCC);
        }
        if (!rooms.getBoolean(room, "Private") && !room.contains("::"))
            return new ImageView(imgChatPublic);
        else
            return new ImageView(imgChatPrivate);
    }
    
    /**
     * Clears the selection and, if the tree has focus, moves focus to the memory label. An empty
     * id leaves nothing selected, and "|Rooms" selects the Rooms header. Otherwise it searches
     * each root child's leaves for the id. Group headers come before type headers, so a window
     * that also belongs to a group is selected under its group, and that group is expanded.
     */
    public static void select(String sId) {
        instance.tvWindows.getSelectionModel().clearSelection();
        if (instance.tvWindows.isFocused()) instance.lblMem.requestFocus();
        if (sId.isEmpty()) return;
        if (sId.equals("|Rooms")) {
            selectRooms();
            return;
        }
        
        // Context help is set for any non-empty id other than "|Rooms", even one missing from the
        // tree.
        WM.setContextHelp(sId);     // get context help
        
        TreeItem<String> root = instance.tvWindows.getRoot();
        for (TreeItem<String> item : root.getChildren()) {
            for (TreeItem<String> window : item.getChildren()) {
                if (window.getValue().equals(sId)) {
                    item.setExpanded(true);
                    instance.tvWindows.getSelectionModel().select(window);
                    instance.lastSelected = window;
                    return;
                }
            }
        }
        instance.lastSelected = null;
    }
    
    /**
     * Safe to call before initialize: it returns when there is no instance.
     */
    public static void selectRooms() {
        if (instance == null) return;
        instance.tvWindows.getSelectionModel().clearSelection();
        instance.tvWindows.getSelectionModel().select(instance.itemChats);
        instance.lastSelected = null;
    }
    
    /**
     * Always updates totals. The rebuild runs only when flagged and the sidebar is visible or
     * floating. It empties every header and group, then refills them by type from WindowManager.
     * Each leaf is created with the display name, but its value is then replaced by the window id,
     * which is what lookups use; WindowCell draws the name from the Window record.
     */
    public void refreshList() {
        refreshTotals();
        if (!FRefreshNeeded || !(Main.me.isWindowsSidebarVisible() || WM.isFloating("|Windows"))) {
            return;
        }    
        FRefreshNeeded = false;

        // Same lock as setupTreeView, so the refill never runs while the header items and group
        // map are being replaced.
        synchronized(itemGroups) {
            itemChats.getChildren().clear();
            itemMessages.getChildren().clear();
            itemWalls.getChildren().clear();
            itemFileLists.getChildren().clear();
            itemLogs.getChildren().clear();
            itemSearchResults.getChildren().clear();
            itemIndexes.getChildren().clear();
            itemOthers.getChildren().clear();
            itemProfiles.getChildren().clear();
            for (TreeItem<String> listItem : itemGroups.values())
                listItem.getChildren().clear();

            // rooms
            for (WindowManager.Window win : WM.getType(WindowManager.WindowType.wtChat)) {
                Node icon = getChatIcon(win.name);
                TreeItem<String> item = new TreeItem<>(win.name);
                item.setGraphic(icon);
                item.setValue(win.id);
                itemChats.getChildren().add(item);
            }
            
            // messages
            for (WindowManager.Window win : WM.getType(WindowManager.WindowType.wtMessage)) {
                Node icon;
                // With avatars for tabs enabled, the contact's avatar is scaled to 16x16 in place
                // of the message icon.
                if (Options.getInstance().UseAvatar4tabs) {
                    ImageView imgAvatar = new ImageView(Contacts.getInstance().getAvatar(win.name));
                    imgAvatar.setFitHeight(16);
                    imgAvatar.setFitWidth(16);
                    icon = imgAvatar;
                } else {
                    icon = new ImageView(imgMessage);
                }
                TreeItem<String> item = new TreeItem<>(win.name, icon);
                item.setValue(win.id);
                itemMessages.getChildren().add(item);
            }
            
            // walls
            for (WindowManager.Window win : WM.getType(WindowManager.WindowType.wtWall)) {
                Node icon = new ImageView(imgWall);
                TreeItem<String> item = new TreeItem<>(win.name, icon);
                item.setValue(win.id);
                itemWalls.getChildren().add(item);
            }
            
            // meta-lists
            for (WindowManager.Window win : WM.getType(WindowManager.WindowType.wtMetaList)) {
                ImageView icon = new ImageView(imgMeta);
                icon.setFitHeight(16);
                icon.setFitWidth(16);
                TreeItem<String> item = new TreeItem<>(win.name, icon);
                item.setValue(win.id);
                itemFileLists.getChildren().add(item);
            }

            // lists
            for (WindowManager.Window win : WM.getType(WindowManager.WindowType.wtList)) {
                // Our own lists and received ones get different icons.
                Boolean mine = FileLists.contains(win.name);
                ImageView icon = new ImageView(mine ? imgList : imgListRec);
                icon.setFitHeight(16);
                icon.setFitWidth(16);
                TreeItem<String> item = new TreeItem<>(win.name, icon);
                item.setValue(win.id);
                itemFileLists.getChildren().add(item);
            }          
            
            // indexes
            for (WindowManager.Window win : WM.getType(WindowManager.WindowType.wtIndex)) {
                Node icon = new ImageView(Index.imgIndex);
                TreeItem<String> item = new TreeItem<>(win.name, icon);
                item.setValue(win.id);
                itemIndexes.getChildren().add(item);
            }

            // searches
            for (WindowManager.Window win : WM.getType(WindowManager.WindowType.wtSearch)) {
                Node icon = new ImageView(imgSearch);
                TreeItem<String> item = new TreeItem<>(win.name, icon);
                item.setValue(win.id);
                itemSearchResults.getChildren().add(item);
            }
                    
                    
            // logs
            for (WindowManager.Window win : WM.getType(WindowManager.WindowType.wtLog)) {
                Node icon = new ImageView(imgLog);
                TreeItem<String> item = new TreeItem<>(win.name, icon);
                item.setValue(win.id);
                itemLogs.getChildren().add(item);
            }
 
            // Profiles
            for (WindowManager.Window win : WM.getType(WindowManager.WindowType.wtUserInfo)) {
                Node icon = new ImageView(imgInfo);
                TreeItem<String> item = new TreeItem<>(win.name, icon);
                item.setValue(win.id);
                itemProfiles.getChildren().add(item);
            }
            
            // others, exclude sidebar items
            for (WindowManager.Window win : WM.getType(WindowManager.WindowType.wtSpecial)) {
                // Tabs that live in the sidebar itself aren't listed as windows.
                if (WM.isSidebar(win.id)) continue;
                ImageView icon = new ImageView(getTabImage(win.id));
                // Only images wider than 16 px are scaled down; an id unknown to getTabImage gives
                // a null image and an empty icon.
                if (icon.getImage() != null && icon.getImage().getWidth() > 16) {
                    icon.setFitHeight(16);
                    icon.setFitWidth(16);
                }
                // My Rooms gets its translated title written into the Window record itself and
                // goes at the top of the Rooms header instead of under Others.
                if (win.id.equals("|MyRooms")) win.name = Main.i18n.tr("My Rooms");
                TreeItem<String> item = new TreeItem<>(win.name, icon);
                item.setValue(win.id);
                if (win.id.equals("|MyRooms")) 
                    itemChats.getChildren().add(0, item);
                else
                    itemOthers.getChildren().add(item);
            }          
                    
            // add windows to groups
            for (String group : s.WindowGroups) {
                // Relies on setupTreeView having put every name of s.WindowGroups into itemGroups.
                itemGroups.get(group).getChildren().clear();
                for (WindowManager.Window win : WM.getGroup(group)) {
                    ImageView icon = null;
                    if (WM.isChat(win))
                        icon = getChatIcon(win.id.substring(1));
                    else if (WM.isWall(win))
                        icon = new ImageView(imgWall);
                    else if (WM.isMessage(win))
                        icon = new ImageView(imgMessage);
                    else if (WM.isList(win))
                        icon = new ImageView(imgList);
                    else if (WM.isMetaList(win))
                        icon = new ImageView(imgMeta);
                    else if (WM.isSearch(win))
                        icon = new ImageView(imgSearch);
                    else if (WM.isLog(win))
                        icon = new ImageView(imgLog);
                    else if (WM.isIndex(win))
                        icon = new ImageView(Index.imgIndex);
                    else if (WM.isProfile(win))
                        icon = new ImageView(imgInfo);
                    else {
                        // Any other type falls back to the special-tab image, always forced to
                        // 16x16.
                        icon = new ImageView(getTabImage(win.id));
                        icon.setFitHeight(16);
                        icon.setFitWidth(16);
                    }

                    TreeItem<String> item = new TreeItem<>(win.name, icon);
                    item.setValue(win.id);
                    itemGroups.get(group).getChildren().add(item);
                }
            }
        }
        // Reselects the current tab among the rebuilt items.
        select(WM.getCurrentTabId());
    }
    
    // icons for special tabs
    private Image getTabImage(String id) {
        switch (id) {
            case "|MyRooms": return imgMyRooms;
            case "|Transfers": return imgTransfers;
            case "|Help": return imgHelpWin;
            case "|Preferences": return imgPrefs;
            case "|LogSearch": return imgLogSearch;
            default: return null;
        }
    }

    /**
     * Counts are read now on the calling thread and the labels are set later on the FX thread.
     * Index 0 is the total, 1 hidden and 2 floating, and the last two appear only when non-zero:
     * {7, 2, 0} shows "Total: 7, 2 hidden".
     */
    private void refreshTotals() {
        final int[] totals = WM.getTotals();
        Platform.runLater(()->{
            String strTotals = Main.i18n.tr("Total: {0}", totals[0]);
            if (totals[1] > 0) {
                strTotals += ", " + Main.i18n.tr("{0} hidden", totals[1]);
            }
            if (totals[2] > 0) {
                strTotals += ", " + Main.i18n.tr("{0} floating", totals[2]);
            }
            lblTotals.setText(strTotals);

            long nMem = Utils.getUsedMemory();
            lblMem.setText(Utils.readableFileSize(nMem));
            // With 600 MB in use the label gets WindowManagerMemoryMedium; 400 MB gets
            // WindowManagerMemoryNormal.
            if (nMem > 1099511627776L) {  // 1TB
                Tools.setStyleClass(lblMem, "WindowManagerMemoryHigh");        
            } else {
                if (nMem > 524288000l) { // 500MB
                    Tools.setStyleClass(lblMem, "WindowManagerMemoryMedium");
                } else {
                    Tools.setStyleClass(lblMem, "WindowManagerMemoryNormal");
                }
            }
            lblMem.setTextAlignment(TextAlignment.RIGHT);
        });
    }
    
    /**
     * showType=true comes from the context menu Show, false from a plain click or Enter. On
     * headers, a click opens the room browser, Messages or Lists. Show on a group shows its
     * windows, and Show on any other header shows that whole type. A click on another header does
     * nothing. Leaves are shown by id, and the main stage is brought to the front afterwards.
     */
    private void showSelectedWindows(Boolean showType) {
       ObservableList<TreeItem<String>> selection = tvWindows.getSelectionModel().getSelectedItems();
       if (selection.isEmpty()) return;
       
       // Works on a copy, so changes to the selection while windows are shown don't affect the
       // loop.
       List<TreeItem<String>> selected = new ArrayList<>();
       selection.stream().forEach((res1) -> {
           selected.add(res1);
       });
       
       for (TreeItem<String> res : selected) {
            Log.debug(">>>>> Showing: %s  (showtype=%s), last=%s, isList=%s, isRooms=%s", res.getValue(), showType, lastSelected == null ? "none" : lastSelected.getValue(), isList(res), isRooms(res));
            // FNoSelect is raised around each show and lowered again after it.
            WM.FNoSelect = true;
            if (isList(res)) {
                if (isRooms(res) && !showType) {
                    WM.selectBrowser(); 
                } else if (isGroup(res) && showType)
                    WM.showGroup(res.getValue());
                else if (isMessages(res) && !showType) 
                    Platform.runLater(() -> Main.me.ShowMessages()); 
                else if (isFileLists(res) && !showType) 
                    Platform.runLater(() -> Main.me.ShowLists());
                else if (showType) 
                   WM.showType(getType(res));
            } else {
                WM.show(res.getValue());
                refreshTotals();
            }
            WM.FNoSelect = false;
            lastSelected = res;
       }
       WM.checkTabIconify(null);
       refreshSoft();
       GarnoNo.stg.show();
       GarnoNo.stg.toFront();
    
    }
    
    /**
     * Headers hide their whole group or type, and leaves hide a single window; the selection is
     * copied first.
     */
    private void hideSelectedWindow() {
       ObservableList<TreeItem<String>> selection = tvWindows.getSelectionModel().getSelectedItems();
       if (selection.isEmpty()) return;
       
       List<TreeItem<String>> selected = new ArrayList<>();
       for (TreeItem<String> res : selection) {
          selected.add(res);
       }

       for (TreeItem<String> res : selected) {
            if (isList(res)) {
                Log.debug("hideSelectedWindow: hiding List: %s", res.getValue());
                if (isGroup(res)) WM.hideGroup(res.getValue());
                else WM.hideType(getType(res));
            } else
                WM.hide(res.getValue());
       }
       refreshSoft();
       WM.checkTabIconify(null);
    }
    
    /**
     * Only a group header as the first selection has an effect: every window outside that group is
     * hidden.
     */
    private void hideOtherWindows() {
       ObservableList<TreeItem<String>> selection = tvWindows.getSelectionModel().getSelectedItems();
       TreeItem<String> res = selection.isEmpty() ? null : selection.get(0);
       if (res == null) return;
       if (isList(res) && isGroup(res)) {
            WM.hideAllButGroup(res.getValue());
       }
       refreshSoft();
    }
    
    /**
     * First selected item only; a floating window goes through floatWindow before its saved GUI
     * values are reset.
     */
    private void resetGUI() {
       ObservableList<TreeItem<String>> selection = tvWindows.getSelectionModel().getSelectedItems();
       TreeItem<String> res = selection.isEmpty() ? null : selection.get(0);
       if (res == null) return;
       String id = res.getValue();
       if (WM.isFloating(id)) WM.floatWindow(id);
       WM.resetGUIValues(id);
    }
    
    /**
     * Chat leaves only. The room name is the id without its first character; it becomes the room
     * shown to contacts, and both Status and Options are saved before the main UI is told.
     */
    private void showRoom2Contacts() {
       ObservableList<TreeItem<String>> selection = tvWindows.getSelectionModel().getSelectedItems();
       TreeItem<String> res = selection.isEmpty() ? null : selection.get(0);
       if (res == null) return;
       if (!isChat(res)) return;
       String strRoom = res.getValue().substring(1);
       Options.getInstance().ShowMyRoom = true;
       s.ShowContactsRoom = strRoom;
       Status.save();
       Options.save();
       
       // update Main UI
       Chat.SetLastChatRoom(strRoom);
       Main.MessageNotify(Main.i18n.tr("{0} is preferred to show contacts.", strRoom), getStage(), 5);
    }
    
    /**
     * Edits the alias stored under the room name in the windows store. An empty answer is kept as
     * an empty alias, and any open tab with id "#" + room falls back to the room name.
     */
    private void enterAlias() {
       ObservableList<TreeItem<String>> selection = tvWindows.getSelectionModel().getSelectedItems();
       TreeItem<String> res = selection.isEmpty() ? null : selection.get(0);
       if (res == null) return;
       String strRoom = res.getValue().substring(1);
       String strAlias = WM.windows.get(strRoom, "Alias");
       InputQuery.create("Alias for " + strRoom, strAlias, getStage(), (bOk, strNewAlias) -> {
        if (bOk) {
            WM.windows.put(strRoom, "Alias", strNewAlias);
            if (strNewAlias.isEmpty()) strNewAlias = strRoom;
            
            // update tab if already opened
            Tab tab = WM.findTab("#" + strRoom);
            if (tab != null) {
                tab.setText(strNewAlias);
                tab.setUserData(strNewAlias);
            }
            refreshSoft();
        }
        });
        InputQuery.acceptEmpty();
    }
    
    /**
     * Queues the ids of the selected windows that can float and starts the first; every later id
     * waits for another checkFloatQueue call.
     */
    private void floatSelecteWindows() {
       ObservableList<TreeItem<String>> selection = tvWindows.getSelectionModel().getSelectedItems();
       if (selection.isEmpty()) return;
       
       List<TreeItem<String>> selected = new ArrayList<>();
       for (TreeItem<String> res : selection) {
          if (WM.isFloatable(res.getValue()))
            selected.add(res);
       }

       for (TreeItem<String> res : selected) {
          String id = res.getValue();
          floatQueue.add(id);
       }
       checkFloatQueue(); 
    }
    /**
     * Activates the tab first, and floats it 0.2 s later.
     */
    private void doFloat(String id) {
        WM.activate(id);
        Tools.delayRun(0.2, () -> WM.floatWindow(id)); // delay 0.2 seconds to show window before detach
        refreshTotals();
    }

    /**
     * Floats only the head of the queue; an empty queue is a no-op.
     */
    public static void checkFloatQueue() {
        if (!floatQueue.isEmpty()) {
            String id = floatQueue.get(0);
            floatQueue.remove(0);
            instance.doFloat(id);
        }
    }
    
    /**
     * Each selected floating window flips its own pinned state, so a mixed selection ends mixed;
     * docked windows are ignored.
     */
    private void pinSelecteWindows() {
       ObservableList<TreeItem<String>> selection = tvWindows.getSelectionModel().getSelectedItems();
       if (selection.isEmpty()) return;
       for (TreeItem<String> res : selection) {
           if (WM.isFloating(res.getValue())) {
               Boolean pinned = WM.isPinned(res.getValue());
               WM.setPinned(res.getValue(), !pinned);           
           }
       }
    }
    
    /**
     * Only the first selected item decides whether to ask: if it is a leaf, everything selected
     * closes at once; if it is a header, a yes/no dialog comes first. Headers close their whole
     * group or type. The prompt names the single value or, for several, shows "{n} elements".
     */
    private void closeWindows() {
       ObservableList<TreeItem<String>> selection = tvWindows.getSelectionModel().getSelectedItems();
       if (selection.isEmpty()) return;
       
       String strSelected;
       if (selection.size() == 1)
           strSelected = selection.get(0).getValue();
       else
           strSelected = Main.i18n.tr("{0} elements", selection.size());
        
       List<TreeItem<String>> selected = new ArrayList<>();
       for (TreeItem<String> res : selection) {
       selected.add(res);
       }
       
       if (!isList(selected.get(0))) {
           for (TreeItem<String> res : selected) {
                if (isList(res)) {
                    if (isGroup(res))
                        WM.closeGroup(res.getValue());
                    else
                        WM.closeType(getType(res));
                } 
                else 
                    WM.close(res.getValue());
           }
           refresh(true);
        } else {
           InputYesNo.create(Main.i18n.tr("Sure to CLOSE {0} ?", strSelected), getStage(), (result) -> {
                if (result) {
                    for (TreeItem<String> res : selected) {
                        if (isList(res)) {
                          if (isGroup(res))
                              WM.closeGroup(res.getValue());
                          else
                              WM.closeType(getType(res));
                        } 
                        else 
                              WM.close(res.getValue());
                    }
                    refresh(true);
                }    
           });
       }
    }
    
    /**
     * Skips selected items with no Window record, such as headers. AutoSave is turned off for the
     * batch and rooms are saved once after the loop. "" is passed by No Group.
     */
    private void assignGroupToWindows(String strGroup) {
       ObservableList<TreeItem<String>> selection = tvWindows.getSelectionModel().getSelectedItems();
       if (selection.isEmpty()) return;
       rooms.AutoSave = false;
       for (TreeItem<String> res : selection) {
            WindowManager.Window win = WM.get(res.getValue());
            if (win == null) continue;
            Log.debug("WM:  Assigning %s to group: %s", win.name, strGroup);
           WM.assignGroup(win.id, strGroup);
       }
       rooms.save();
    }
    
    /**
     * First selected item, or null when nothing is selected.
     */
    private TreeItem<String> getSelectedWindow() {
       ObservableList<TreeItem<String>> selection = tvWindows.getSelectionModel().getSelectedItems();
       return selection.isEmpty() ? null : selection.get(0);
    }
    
    private List<TreeItem<String>> getSelectedWindows() {
       List<TreeItem<String>> result = new ArrayList<>();
       ObservableList<TreeItem<String>> selection = tvWindows.getSelectionModel().getSelectedItems();
       if (selection.size() > 0) 
           for (TreeItem<String>res : selection) {
               result.add(res);
           }
       return result;
    }
    
    /**
     * Builds the context menu once. Each time it opens, the listener sets the items from the first
     * selected item. Headers allow only Show, Hide and Close, and only when they have children.
     * Group headers also get Hide Other Groups and the move items. Leaves get Assign Group, their
     * float and pin state, and the room-only items for chats.
     */
    private void setupMenus() {
        // setup contextual menu options
        MenuItem cmShow = new MenuItem(Main.i18n.tr("Show"));
        cmShow.setOnAction((e) -> { showSelectedWindows(true); });
        MenuItem cmHide = new MenuItem(Main.i18n.tr("Hide"));
        cmHide.setOnAction((e) -> { hideSelectedWindow(); });
        MenuItem cmHideOther = new MenuItem(Main.i18n.tr("Hide Other Groups"));
        cmHideOther.setOnAction((e) -> { hideOtherWindows(); });
        CheckMenuItem cmFloat = new CheckMenuItem(Main.i18n.tr("Float"));
        cmFloat.setOnAction((e) -> { floatSelecteWindows(); });
        CheckMenuItem cmPin = new CheckMenuItem(Main.i18n.tr("Pin"));
        cmPin.setOnAction((e) -> { pinSelecteWindows(); });
        MenuItem cmClose = new MenuItem(Main.i18n.tr("Close"));
        cmClose.setOnAction((e) -> { closeWindows(); });
        MenuItem cmAddFavourite = new MenuItem(Main.i18n.tr("Add Room to Favourites"));
        cmAddFavourite.setOnAction((e) -> { 
            TreeItem<String> window = getSelectedWindow();
            if (window == null) return;
           // The room name is the id without its first character.
           addRoomToFavourites(window.getValue().substring(1));
        });

        MenuItem cmAlias = new MenuItem(Main.i18n.tr("Room Alias"));
        cmAlias.setOnAction((e) -> { enterAlias(); });
        
        MenuItem cmShowContacts = new MenuItem(Main.i18n.tr("Show to Contacts"));
        cmShowContacts.setOnAction((e) -> { showRoom2Contacts(); });
        MenuItem cmReset = new MenuItem(Main.i18n.tr("Reset GUI"));
        cmReset.setOnAction((e) -> { resetGUI(); });
        
        cmWindow.showingProperty().addListener((observable, oldValue, newValue) -> {
            if (newValue) {
                TreeItem<String> window = getSelectedWindow();
                if (window == null) return;

                if (isList(window)) {
                    // A header with no children has nothing to show, hide or close.
                    Boolean isEmpty = window.getChildren().size() == 0;
                    cmAssignGroup.setDisable(true);
                    cmFloat.setDisable(true);
                    cmPin.setDisable(true);
                    cmHideOther.setVisible(isGroup(window));
                    cmHideOther.setDisable(isEmpty);
                    cmAddFavourite.setDisable(true);
                    cmAlias.setDisable(true);
                    cmShowContacts.setDisable(true);
                    cmReset.setDisable(true);
                    cmShow.setDisable(isEmpty);
                    cmHide.setDisable(isEmpty);
                    cmClose.setDisable(isEmpty);
                    mnuGroupTop.setVisible(isGroup(window));
                    mnuGroupBotton.setVisible(isGroup(window));
                } else {
                    cmShow.setDisable(false);
                    cmHide.setDisable(false);
                    cmClose.setDisable(false);
                    mnuGroupTop.setVisible(false);
                    mnuGroupBotton.setVisible(false);
                    cmHideOther.setVisible(false);
                    WindowManager.Window win = WM.get(window.getValue());
                    // A leaf with no Window record stops here, leaving Assign Group and the other
                    // items as they were last set.
                    if (win == null) return;
                    cmAssignGroup.setDisable(false);
                    cmAddFavourite.setDisable(!WM.isChat(win));
                    cmAlias.setDisable(!WM.isChat(win));
                    cmShowContacts.setDisable(!WM.isChat(win));
                    // The label switches to Edit when the room is already a favourite;
                    // addRoomToFavourites then opens My Rooms at it.
                    cmAddFavourite.setText(rooms.getBoolean(win.name, "Favourite") ? 
                        Main.i18n.tr("Edit Room in Favourites") :  
                        Main.i18n.tr("Add Room to Favourites"));
                    cmFloat.setSelected(win.floating);
                    // Hidden windows can't be floated or pinned, and only floating windows can be
                    // pinned.
                    cmFloat.setDisable(!WM.isFloatable(win.id) || win.hidden);
                    cmPin.setSelected(win.pinned);
                    cmPin.setDisable(!WM.isFloating(win.id) || win.hidden);
                    cmReset.setDisable(!WM.isFloatable(win.id));
                    cmHideOther.setDisable(true);
                }
            }
        });
        
        // The two group move items come from the FXML and are placed into this menu; the listener
        // toggles their visibility.
        cmWindow.getItems().addAll(cmShow, cmHide, cmClose, cmFloat, cmPin, new SeparatorMenuItem(), 
                                   cmAssignGroup, cmAddFavourite, cmAlias, cmShowContacts, cmHideOther, mnuGroupTop, mnuGroupBotton);
        createGroupMenu();
    }
    
    /**
     * An existing favourite just opens My Rooms at that room. A secure direct room without a
     * stored keyPassword is refused with a notice. Otherwise the room is flagged Favourite and
     * saved once, with AutoSave off, and the new entry is selected in My Rooms.
     */
    private void addRoomToFavourites(String strRoom) {
        // check if already Favourite
        if (rooms.getBoolean(strRoom, "Favourite")) {
            WM.openMyRooms(strRoom);
            return;
        }
       
        // secure rooms need their key before becoming favourite
        if (rooms.getBoolean(strRoom, "SecureDirect")) {
            if (!rooms.isProperty(strRoom, "keyPassword")) {
               Main.MessageNotify(Main.i18n.tr("We do NOT have the key to join this room, request it in the chat."), getStage());
               return;
            }
           rooms.put(strRoom, "SecureDirect", true);
        }
        rooms.AutoSave = false;
        rooms.put(strRoom, "Favourite", true); // set room as Favourite
        rooms.save();
        Main.MessageNotify(Main.i18n.tr("{0} was added to FAVOURITES", strRoom), getStage(), 4); 
        MyRooms.selectFavourites(strRoom);
    }

    /**
     * Shows a notice over the sidebar's detached stage.
     */
    public static void Message(String strMessage) {
        Main.MessageNotify(strMessage, instance.getStage());
    }
    
    /**
     * Rebuilds Assign Group with one entry per group, then New Group, which raises FAddLastGroup
     * so the new group also gets the selection, and No Group, which assigns "". Each entry
     * refreshes the tree after assigning.
     */
    private void createGroupMenu() {
        Log.debug("Windows: createGroupMenu");
        cmAssignGroup.getItems().clear();
        for (String list : s.WindowGroups) {
            Node listIcon = new ImageView(imgGroup);
            MenuItem item = new MenuItem(list);
            item.setGraphic(listIcon);
            cmAssignGroup.getItems().add(item);
            String strGroup = list;
            item.setOnAction((e) -> { assignGroupToWindows(strGroup); refresh(true); });
        }
        MenuItem item = new MenuItem(Main.i18n.tr("New Group"));
        cmAssignGroup.getItems().add(item);
        item.setOnAction((e) -> { FAddLastGroup = true; handleAddGroup(null); });
        MenuItem item2 = new MenuItem(Main.i18n.tr("No Group"));
        cmAssignGroup.getItems().add(item2);
        item2.setOnAction((e) -> { assignGroupToWindows(""); refresh(true); });
    }
    
    /**
     * True when no child maps to a visible Window, so a header with no children also counts as
     * hidden and is drawn dimmed.
     */
    private Boolean isGroupHidden(TreeItem<String> group) {
        for(TreeItem<String> item : group.getChildren()) {
            WindowManager.Window window = WM.get(item.getValue());
            if (window != null && !window.hidden) return false;
        }
        return true;
    }
    
    /**
     * Stage registered as the detached sidebar; it parents the dialogs and notices opened here.
     */
    private FTStage getStage() {
        return WM.detached.get("|Windows");
    }
    
    /**
     * An expanded header gets no class, since its leaves show their own. When collapsed, an empty
     * first class is replaced by the next one. A later non-empty class wins only if the current
     * one isn't "blue" and is "green" or the new one is "blue". Children red, green, blue give
     * red, red, blue, so "blue"; green then red gives "red".
     */
    private String getGroupCSS(TreeItem<String> group) {
        String result = "";
        if (group.isExpanded()) return result;
        
        for(TreeItem<String> item : group.getChildren()) {
            WindowManager.Window window = WM.get(item.getValue());
            if (window != null) {
                if (result.isEmpty()) 
                    result = window.tabClass;
                else if (!window.tabClass.isEmpty()) {
                    if (!result.equals("blue") && (result.equals("green") || window.tabClass.equals("blue"))) {
                        result = window.tabClass;
                    }
                }
            }
        }
        return result;
    }
    
    /**
     * Recreates every header item and the group map, so any header reference held from before is
     * stale and refreshList must follow to fill the leaves. The click, key and memory-label
     * handlers are installed again on each call.
     */
    public void setupTreeView() {
        synchronized(itemGroups) {    
            rootItem.getChildren().clear();
            itemGroups.clear();
            tvWindows.setRoot(rootItem);
            tvWindows.setShowRoot(false);
            // A fixed cell size of 0 turns the fixed size off, so each cell's own preferred height
            // from WindowCell applies.
            tvWindows.setFixedCellSize(0);

            itemChats = new TreeItem<>(Main.i18n.tr("Rooms"), roomsIcon);
            itemMessages = new TreeItem<>(Main.i18n.tr("Messages"), messagesIcon);
            itemFileLists = new TreeItem<>(Main.i18n.tr("Lists"), fileListsIcon);
            itemLogs = new TreeItem<>(Main.i18n.tr("Logs"), logsIcon);
            itemIndexes = new TreeItem<>(Main.i18n.tr("Indexes"), indexIcon);
            itemWalls = new TreeItem<>(Main.i18n.tr("Walls"), wallsIcon);
            itemSearchResults = new TreeItem<>(Main.i18n.tr("Searches"), searchResultsIcon);
            itemOthers = new TreeItem<>(Main.i18n.tr("Others"), othersIcon);
            itemProfiles = new TreeItem<>(Main.i18n.tr("Profiles"), profilesIcon);

            tvWindows.getSelectionModel().setSelectionMode(SelectionMode.MULTIPLE);

            lblMem.setTooltip(new Tooltip(Main.i18n.tr("Memory used by the program")));
            // A primary click on the memory label asks for garbage collection and then rebuilds,
            // which also updates the reading.
            lblMem.setOnMouseClicked((e) -> {
                if (e.getButton() == MouseButton.PRIMARY) {
                    System.gc();
                    refresh(true);
                }
            });

            // Group headers are added before the type headers, so they are listed on top and
            // select finds windows there first.
            for (String group : s.WindowGroups) {
                Node groupIcon = new ImageView(imgGroup);
                TreeItem<String> groupItem = new TreeItem<>(group, groupIcon);
                itemGroups.put(group, groupItem);
                rootItem.getChildren().add(groupItem);
            }

            rootItem.getChildren().addAll(itemChats, itemMessages, itemWalls, itemFileLists, itemIndexes, itemSearchResults, itemLogs, itemProfiles, itemOthers);

            // CellFactory for WindowCell
            tvWindows.setCellFactory(p -> new WindowCell());

            itemChats.setExpanded(true);
            tvWindows.setContextMenu(cmWindow);

            // Only a single primary click without Ctrl shows windows; Ctrl clicks and Shift clicks
            // are left for extending the multiple selection.
            tvWindows.setOnMouseClicked((event) -> {
                if ((event.getClickCount() == 1) && !event.isControlDown() && 
                    event.getButton().equals(MouseButton.PRIMARY)) {
                    event.consume();
                    // don't show windows right after following a room link
                    if (!event.isShiftDown() && Utils.MillisElapsed(lastFollowClick) > 200)
                        showSelectedWindows(false);
                }
            });

            // Enter acts like a plain click on the whole selection.
            tvWindows.setOnKeyPressed((keyEvent) -> {
                if (keyEvent.getCode() == KeyCode.ENTER) {
                    showSelectedWindows(false);
                    keyEvent.consume();
                }
            });
        }
    }
    
    /**
     * Cells are reused for different items, so each update first clears text, tooltip and graphic
     * to drop what the last item left.
     */
    private final class WindowCell extends TreeCell<String> {
    
        // draws list headers and window leaves
        @Override
        public void updateItem(String item, boolean empty) {
            super.updateItem(item, empty);

            setText(null);
            setTooltip(null);
            if (empty) {
                setGraphic(null);
                return;
            }

            // Displays group
            TreeItem<String> windowItem = getTreeItem();
            // Header row: a bold name with its icon, a "(n)" count when there are children, dimmed
            // to 0.7 when no child is visible, plus the collapsed status class. At size 2, with
            // header size 18, the box is 22 px and the cell 30 px tall.
            if (isList(windowItem)) { 
                int nWindows = windowItem.getChildren().size();
                HBox hb = new HBox();
                hb.setPrefHeight(FNodeFontSize + 4);
                hb.setAlignment(Pos.CENTER_LEFT);

                Label lblList = new Label(getString());
                // Reuses the header item's own icon node rather than a copy.
                lblList.setGraphic(windowItem.getGraphic());
                lblList.setStyle(String.format("-fx-font-weight: bold; -fx-font-size: %d;", FNodeFontSize));
                Region spacer = new Region();
                spacer.setPrefWidth(10);
                Label lblNum;
                if (nWindows == 0) {
                    lblNum = new Label("");
                } else {
                    lblNum = new Label(String.format("(%d)", nWindows));
                    Tools.setStyleClass(lblNum, "ContactsCount");
                }
                hb.getChildren().addAll(lblList, spacer, lblNum);
                        
                hb.setOpacity(isGroupHidden(windowItem) ? 0.7 : 1.0);
                String tabClass = getGroupCSS(windowItem);
                if (!tabClass.isEmpty()) hb.getStyleClass().add(tabClass);
                setPrefHeight(FNodeFontSize + 12);
                setGraphic(hb);
                return;
            } else { // leaf, draw window
                // Leaves look up their Window by id; an id with no record draws an empty row.
                WindowManager.Window window = WM.get(windowItem.getValue());   
                if (window == null) {
                    setGraphic(null);
                    return;
                }
                HBox hb = new HBox();
                hb.setPrefHeight(FLeafFontSize + 4);
                // At leaf size 16 the box is 20 px and the cell 24 px, and the negative padding
                // keeps the rows tight.
                setPrefHeight(FLeafFontSize + 8);
                setStyle("-fx-padding: -4");
                hb.setAlignment(Pos.CENTER_LEFT);
                Label lblWindow = new Label(window.name);
                lblWindow.setStyle(String.format("-fx-font-size: %d;", FLeafFontSize));
                lblWindow.setMinWidth(100);
                Region spacer = new Region();
                spacer.setPrefWidth(4);
                // Uses the leaf item's icon node. For floating windows its style classes are
                // replaced by "pinned" or "floating"; docked windows keep whatever classes the
                // node already has.
                Node icon = windowItem.getGraphic();
                if (window.floating) {
                    icon.getStyleClass().clear();
                    if (window.pinned) {
                        icon.getStyleClass().add("pinned");
                    } else 
                        icon.getStyleClass().add("floating");
                }
                // A failure while attaching the icon and label is logged instead of being thrown
                // out of the cell update.
                try {
                    hb.getChildren().addAll(icon, spacer, lblWindow);
                    hb.setOpacity(window.hidden ? 0.7 : 1.0);
                } catch (Exception e) {
                    Log.error("Windows::cell draw -> " + e);
                }
                // Rooms, walls and indexes show their alias, found under the id without its first
                // character, in brackets. They also get a tooltip of the name plus the topic on a
                // second line.
                if ((window.type == WindowManager.WindowType.wtChat) || 
                    (window.type == WindowManager.WindowType.wtWall) ||
                    (window.type == WindowManager.WindowType.wtIndex)) {
                    
                    String strRoom = window.id.substring(1);
                    String strAlias = WM.windows.get(strRoom, "Alias");
                    if (!strAlias.isEmpty()) {
                        Label lblAlias = new Label("[" + strAlias + "]");
                        lblAlias.getStyleClass().add("ContactsStatusOnline");
                        lblAlias.setStyle(String.format("-fx-font-weight: bold; -fx-font-size: %d;", FLeafFontSize));
                        hb.getChildren().add(lblAlias);    
                    }
                    String strTooltip = lblWindow.getText();
                    if (!window.topic.isEmpty())
                        strTooltip += "\n" + window.topic;
                    setTooltip(new Tooltip(strTooltip));
                }
                if (window.type == WindowManager.WindowType.wtMessage) {
                    // For message leaves, the text before '*' in the id names the message, and its
                    // timestamp is shown as a relative age.
                    StringParser sp = new StringParser(window.id);
                    Message msg = Messages.getMessage(sp.GetToken('*'));
                    if (msg != null) {
                        Label lblDate = new Label(Tools.readableDistanceOfTime(msg.timestamp));
                        lblDate.getStyleClass().add("ContactsStatusOnline");
                        lblDate.setStyle(String.format("-fx-font-size: %d;", FLeafFontSize));
                        HBox.setHgrow(lblDate, Priority.SOMETIMES);
                        hb.getChildren().add(lblDate);
                    }
                }
                if (window.type == WindowManager.WindowType.wtSearch) {
                    // For search leaves, the token after the first ':' names the room. "#Lists"
                    // and names starting with "@" get no link; anything else becomes a clickable
                    // "#room" link.
                    StringParser sp = new StringParser(window.id);
                    sp.GetToken(':');
                    String strRoom = sp.GetToken();
                    if (!strRoom.equals("#Lists") && !strRoom.startsWith("@")) {
                        Label lblRoom = new Label("#" + strRoom);
                        lblRoom.getStyleClass().add("ContactsRoomLink");
                        lblRoom.setStyle(String.format("-fx-font-size: %d;", FLeafFontSize));
                        lblRoom.setOnMouseClicked((e) -> { 
                            // A click counts only if more than a second has passed since the last
                            // one; its time is recorded so the tree click handler ignores the same
                            // click.
                            if (e.getButton() ==MouseButton.PRIMARY && Utils.SecondsElapsed(lastFollowClick) > 1) {
                               lastFollowClick = Utils.now();
                               Main.EnterRoom(strRoom);
                            }
                        });
                        HBox.setHgrow(lblRoom, Priority.SOMETIMES);
                        hb.getChildren().add(lblRoom);
                    }
                }
                if (!window.tabClass.isEmpty()) hb.getStyleClass().add(window.tabClass);
                // Indents leaves 10 px under their header.
                hb.setPadding(new Insets(0,0,0,10));
                setGraphic(hb);
            }
        }
    
        /**
         * Header text, with an empty string when the cell has no item.
         */
        private String getString() {
            return getItem() == null ? "" : getItem();
        }
    }
    
    /**
     * instance must be set first, because setFontSize already calls refreshFull, which builds the
     * tree through the static instance. The explicit setupTreeView then rebuilds the headers,
     * setupMenus builds the context menu, and refreshList fills the leaves again.
     */
    @Override
    public void initialize(URL url, ResourceBundle rb) {
        instance = this;
        lblTittle.setText(Main.i18n.tr("Home"));
        // A double click on the title forces a full rebuild.
        lblTittle.setOnMouseClicked((e) -> { if (e.getClickCount() == 2) refreshFull(); });
        ivPrefs.setImage(WM.imgPreferences);
        // Opens preferences at page 2 and then selects its GUI section.
        ivPrefs.setOnMouseClicked((e) -> {
            WM.openPreferences(2);
            PreferencesAdvancedDialog.selectGUI();
        });
        // The icon is dimmed to 0.6 until hovered.
        ivPrefs.setOnMouseEntered((e) -> ivPrefs.setOpacity(1));
        ivPrefs.setOnMouseExited((e) -> ivPrefs.setOpacity(0.6));

        setFontSize(s.WindowManagerFontSize); // set size
        setupTreeView();
        setupMenus();
        refreshList();
    }

}
