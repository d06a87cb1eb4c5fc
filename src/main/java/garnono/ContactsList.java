/*
 * Runs the contacts sidebar panel as a JavaFX controller. It builds a tree of group nodes (Online,
 * the user's own groups, Other, Ignored, Banned, Offline, Alert), fills them from the friends list
 * and the contacts store, draws each row with a custom cell, and offers a right-click menu for
 * messages, file offers, room invites, follow requests and flag changes. It also drives an
 * online-status combo box and an editable status-line combo, and sends their changes to the node
 * client as user-mode strings. initialize stores the controller in the static instance, and the
 * static methods work through that field. setupTreeView must create the group nodes before
 * refreshList fills them, and shared state lives in singletons such as Status, Contacts and
 * FriendsList.
 */
package garnono;

import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.ResourceBundle;

import javafx.application.Platform;
import javafx.collections.ObservableList;
import javafx.event.ActionEvent;
import javafx.event.Event;
import javafx.fxml.FXML;
import javafx.fxml.FXMLLoader;
import javafx.fxml.Initializable;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.CheckMenuItem;
import javafx.scene.control.ComboBox;
import javafx.scene.control.ContextMenu;
import javafx.scene.control.Label;
import javafx.scene.control.Menu;
import javafx.scene.control.MenuButton;
import javafx.scene.control.MenuItem;
import javafx.scene.control.SelectionMode;
import javafx.scene.control.SeparatorMenuItem;
import javafx.scene.control.TextField;
import javafx.scene.control.Tooltip;
import javafx.scene.control.TreeCell;
import javafx.scene.control.TreeItem;
import javafx.scene.control.TreeView;
import javafx.scene.effect.Bloom;
import javafx.scene.effect.Effect;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.input.KeyCode;
import javafx.scene.input.MouseButton;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.AnchorPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.Region;
import javafx.scene.layout.VBox;
import javafx.scene.text.Font;
import javafx.scene.text.FontWeight;
import javafx.stage.FileChooser;

import org.norlenix.core.model.Contacts;
import org.norlenix.core.model.Friend;
import org.norlenix.core.model.FriendsList;
import org.norlenix.core.model.Options;
import org.norlenix.core.model.Rooms;
import org.norlenix.core.model.Status;
import org.norlenix.core.model.User;
import org.norlenix.core.network.ConnectionManager;
import org.norlenix.core.network.client.ChatClient;
import org.norlenix.core.network.client.FTNChatClient;
import org.norlenix.core.network.client.P2PChatClient;
import org.norlenix.core.network.files.DownloadManager;
import org.norlenix.core.util.Log;
import org.norlenix.core.util.StringParser;
import org.norlenix.core.util.TagValues;
import org.norlenix.core.util.Utils;
import org.norlenix.gui.InputQuery;
import org.norlenix.gui.InputYesNo;
import org.norlenix.gui.Tools;
import org.norlenix.gui.WindowManager;
import org.norlenix.gui.controls.MultiComboBox;
import org.norlenix.gui.dialogs.AddContactDialog;
import org.norlenix.gui.dialogs.ContactProperties;

import static garnono.Main.i18n;
import static org.norlenix.gui.Tools.readableDistanceOfTime;

public class ContactsList implements Initializable
{
    private final FriendsList friends = FriendsList.getInstance();
    /**
     * Set by initialize to the controller FXML created. Every static method here reaches the UI
     * through it, so calling them before the view is loaded fails with a NullPointerException.
     */
    public static ContactsList instance;
    private static final Status s = Status.getInstance();
    private final Options o = Options.getInstance();
    private static final Contacts contacts = Contacts.getInstance();
    static Rooms rooms = Rooms.getInstance();
    static ConnectionManager CM = ConnectionManager.getInstance();
    static final WindowManager WM = WindowManager.getInstance();
    /**
     * Dirty flag for refreshList. While it is false and the first fill is done, refreshList
     * returns without rebuilding. refreshSoft sets it when the sidebar is hidden, so the next
     * refreshList rebuilds.
     */
    private Boolean FRefreshNeeded = true;
    /**
     * Hidden root of the tree. Its direct children are the group headers, and isList relies on
     * that.
     */
    TreeItem<String> rootItem = new TreeItem<>("Root");
    // Groups
    private TreeItem<String> itemOnline;
    /**
     * These group nodes, together with itemOnline, are created anew on every setupTreeView. The
     * is...List helpers compare against whichever set is current.
     */
    private TreeItem<String> itemOffline;
    private TreeItem<String> itemAlert;
    private TreeItem<String> itemIgnored;
    private TreeItem<String> itemBanned;
    private TreeItem<String> itemOther;
    /**
     * Maps each user group name to its header node. Also serves as the lock that keeps
     * setupTreeView and refreshList from rebuilding the tree at the same time.
     */
    private final HashMap<String, TreeItem<String>> itemLists = new HashMap<>();
    // Icons
    private final Node addIcon = new ImageView(new Image(getClass().getResourceAsStream("images/contacts_add.png")));
    /**
     * Each group header gets its own ImageView, because one Node can sit in only one place in the
     * scene graph. Per-row icons are instead built from the shared Image fields below, with a new
     * ImageView each time.
     */
    private final Node onlineIcon = new ImageView(new Image(getClass().getResourceAsStream("images/contacts_online.png")));
    private final Node offlineIcon = new ImageView(new Image(getClass().getResourceAsStream("images/contacts_offline.png")));
    private final Node alertIcon = new ImageView(new Image(getClass().getResourceAsStream("images/contacts_alert.png")));
    private final Node ignoredIcon = new ImageView(new Image(getClass().getResourceAsStream("images/contacts_warning.png")));
    private final Node bannedIcon = new ImageView(new Image(getClass().getResourceAsStream("images/contacts_warning.png")));
    private final Node otherIcon = new ImageView(new Image(getClass().getResourceAsStream("images/contacts_other.png")));
    /**
     * Shared images for contact rows, the status box and the main window's status indicator. Each
     * use wraps them in a fresh ImageView.
     */
    private final Image imgAwayC = new Image(getClass().getResourceAsStream("images/c_away.png"));
    private final Image imgBusyC = new Image(getClass().getResourceAsStream("images/c_busy.png"));
    private final Image imgAway = new Image(getClass().getResourceAsStream("images/away.png"));
    private final Image imgBusy = new Image(getClass().getResourceAsStream("images/busy.png"));
    private final Image imgOnline = new Image(getClass().getResourceAsStream("images/contact_follow.png"));
    private final Image imgOnlineLittle = new Image(getClass().getResourceAsStream("images/16online.png"));
    private final Image imgInvisible = new Image(getClass().getResourceAsStream("images/view.png"));
    private final Image imgGroup = new Image(getClass().getResourceAsStream("images/group.png"));
    final String[] states = new String[] { i18n.tr("Online"), i18n.tr("Away"), i18n.tr("Invisible"),
            i18n.tr("Busy")};
    @FXML
    private Button btnAdd;
    @FXML
    private MenuButton btnActions;
    @FXML
    private TreeView tvContacts;
    @FXML
    private Label lblTittle;
    @FXML
    private CheckMenuItem mnuFloat;
    @FXML
    private CheckMenuItem mnuPin;
    @FXML
    private ComboBox statusBox;
    @FXML
    private ComboBox statusLine;
    @FXML
    private ImageView imgHelp;
    /**
     * Holds one avatar Image per user name, so redraws don't reload it. Only handleRefreshAction
     * clears it.
     */
    private final HashMap<String, Image> avatarCache = new HashMap<>();
    /**
     * Lets the very first refreshList build the tree even if the contacts view is not yet visible.
     */
    boolean FFirstTime = true;
    /**
     * Time of the last accepted room-link click in any cell. Starts at epoch zero, so the first
     * click always passes the one-second check.
     */
    private Timestamp lastFollowClick = new Timestamp(0);
    /**
     * One context menu shared by the whole tree. setupMenus adds its items once, and the showing
     * listener enables or disables them for the current selection.
     */
    final ContextMenu cmContact = new ContextMenu();
    /**
     * Submenu whose items setInviteMenu rebuilds every time the context menu opens, with one item
     * per open chat room.
     */
    final Menu cmInvite = new Menu(i18n.tr("Invite"));
    /**
     * Start folder for the Send File chooser. Updated to the folder of the last file chosen, so
     * the next chooser opens there.
     */
    private String FDownloadPath = o.DownloadPath;
    
    
    /**
     * Set while fixOnlineStatusBox rewrites the status combo. The selection listener ignores
     * changes made while it is true.
     */
    boolean FSettingStatus = false;
    
    /**
     * Hover highlight for the help icon. The light theme raises opacity to 1. Other themes wrap
     * the current effect as the input of a new Bloom, which handleImageHelpExit unwraps.
     */
    @FXML
    private void handleImageHelpEnter(Event event)
    {
        if (GarnoNo.isLightTheme()) {
            imgHelp.setOpacity(1);
        } else {
            Effect ds = imgHelp.getEffect();
            Bloom bb = new Bloom();
            bb.setThreshold(0.80);
            bb.setInput(ds);
            imgHelp.setEffect(bb);
        }
    }
    
    @FXML
    private void handleImageHelpExit(Event event)
    {
        if (GarnoNo.isLightTheme()) {
            imgHelp.setOpacity(0.80);
        } else {
            // Reverses handleImageHelpEnter by taking the Bloom's input back out, so the effect
            // set before the hover returns.
            Effect ds = ((Bloom)imgHelp.getEffect()).getInput();
            imgHelp.setEffect(ds);
        }
    }
    
    @FXML 
    private void handleHelpContextAction(Event event)
    {
        WM.openHelp("InstantMessenger");
    }
        
    @FXML
    private void handleAddContactAction(Event event)
    {
        try {
            // Loads the add-contact dialog's FXML through its class. Hands the dialog the floating
            // stage, which may be null, then shows it modally on that stage or on the main window
            // when there is none. Load failures are only logged.
            final AnchorPane root = (AnchorPane) FXMLLoader.load(Class.forName("org.norlenix.gui.dialogs.AddContactDialog").getResource("AddContactDialog.fxml"), i18n.getResources());
            FTStage stg = getStage();
            AddContactDialog.setStage(stg);
            if (stg == null) {
                GarnoNo.showModalMessage(root);
            } else {
                stg.showModalMessage(root);
            }
        } catch (IOException | ClassNotFoundException ex) {
            Log.error("Add friend error: " + ex.getMessage());
        }
    }
    
    //-----------------------------------------------------------------------------------------------------------------

    private boolean isSpecialList(TreeItem<String> res)
    {
        // True only for the six fixed group headers. User-created groups and contact rows give
        // false.
        return res.equals(itemOnline) || res.equals(itemOffline) || res.equals(itemAlert) || res.equals(itemOther) || res.equals(itemIgnored) || res.equals(itemBanned);        
    }
    
    private boolean isList(TreeItem<String> res)
    {
        // True for any group header, fixed or user-created, because those are exactly the direct
        // children of the hidden root. A contact row under "Online" has that header as parent, so
        // it gives false.
        return res.getParent() != null && res.getParent().equals(rootItem);
    }

    /**
     * This and the helpers below test the row's parent. They are true for a contact row inside
     * that group, not for the group header itself.
     */
    private boolean isIgnoreList(TreeItem<String> res)
    {
        return res.getParent() != null  && res.getParent().equals(itemIgnored);
    }

    private boolean isAlertList(TreeItem<String> res)
    {
        return res.getParent() != null && res.getParent().equals(itemAlert);
    }

    private boolean isBannedList(TreeItem<String> res)
    {
        return res.getParent() != null && res.getParent().equals(itemBanned);
    }

    private boolean isOthersList(TreeItem<String> res)
    {
        return res.getParent() != null && res.getParent().equals(itemOther);
    }

    private boolean isOnlineList(TreeItem<String> res)
    {
        return res.getParent() != null && res.getParent().equals(itemOnline);
    }

    private boolean isOnline(TreeItem<String> res)
    {
        // Looks the row's text up in the friends list. Group headers and contacts who are not
        // followed find no Friend, so they count as offline.
        Friend frnd = friends.getItem(res.getValue());
        return frnd != null && frnd.Online;
    }

    private boolean isOnline(String user)
    {
        Friend frnd = friends.getItem(user);
        return frnd != null && frnd.Online;
    }
    
    private Integer countContacts(TreeItem<String> res)
    {
        // Counts the direct children only. The cell uses it for the "(n)" shown after a group
        // name.
        return res.getChildren().size();
    }
    
    public static void refresh()
    {
        // setupTreeView must run first: it recreates the group nodes, including any group added
        // since, and refreshList then fills them.
        instance.setupTreeView();
        instance.refreshList(true);
    }

    @FXML
    private void handlePrivateChat(Event event)
    {
        // Builds a user list from the whole selection. Each online contact row adds its own name,
        // and each selected group header adds its online members, read sorted from the group's
        // "#name" record under "Users". Example: Alice (online) plus group Team holding Bob
        // (online) and Carl (offline) gives "Alice, Bob" with n = 2. Direct rows after the first
        // are joined with "," and group members with ", ".
        ObservableList<TreeItem<String>> selection = tvContacts.getSelectionModel().getSelectedItems();
        // The first selected row is used only to detect an empty selection. The loop below walks
        // all of them.
        TreeItem<String> res = selection.isEmpty() ? null : selection.get(0);
        if (res == null) return;
        String strUsers = "";
        int n = 0;
        for (TreeItem<String> esp : selection) {
            if (isOnline(esp)) {
                if (strUsers.isEmpty())
                    strUsers = esp.getValue();
                else
                    strUsers += "," + esp.getValue();
                n++;
            }
            if (isList(esp)) {
                // if it's a list, invite only online users within list
                StringParser sp = contacts.getParser("#" + esp.getValue(), "Users");
                sp.sort();
                while (sp.hasnext()) {
                    String strUser = sp.GetToken();
                    if (isOnline(strUser)) {
                        if (!strUsers.isEmpty())
                            strUsers += ", ";
                        strUsers += strUser;
                        n++;
                    }
                }
            }
        }
        // If nobody in the selection is online, no chat is started.
        if (n == 0) {
            Main.ErrorNotify(i18n.tr("No user was Online to invite to our Private Chat"),
                    getStage());
            return;
        }
        Chat.startPrivateChat(strUsers);
        // trn picks the singular or plural text from n, so one invitee reads "was invited" and
        // several read "were invited".
        Main.MessageNotify(i18n.trn("{0} was invited to Chat Privately with us", "{0} were invited to Chat Privately with us", n, strUsers),
                            getStage(), 5);
    }
    
    @FXML 
    private void handleDeleteContactAction(Event event)
    {
        // Deletion starts from the first selected row. A selection that starts on a fixed group
        // header does nothing at all.
        ObservableList<TreeItem<String>> selection = tvContacts.getSelectionModel().getSelectedItems();
        TreeItem<String> res = selection.isEmpty() ? null : selection.get(0);
        if (res == null) return;
        // Can't delete special list like "online" or default group
        if (res.getParent().equals(rootItem) && isSpecialList(res)) return;
        // Text for the confirmation: the row's own name, or for example "3 selected elements" when
        // three rows are selected.
        String selected = selection.size() > 1 ? selection.size() + " " + i18n.tr("selected elements") : res.getValue(); 
        // If the first row sits under Ignored, Alert or Banned, the whole action only clears
        // flags, with no confirmation. Each row clears the flag of its own group, and rows from
        // other groups are passed over. Nothing is deleted in this branch.
        if (isIgnoreList(res) || isAlertList(res) || isBannedList(res)) {
            // remove contact from these special lists
            for (TreeItem<String> esp : selection) {
                String user = esp.getValue();
                if (isIgnoreList(esp))
                    contacts.put(user, "isIgnored", false);
                else if (isAlertList(esp))
                    contacts.put(user, "isAlert", false);
                else if (isBannedList(esp))
                    contacts.put(user, "isBanned", false);
            }
            refreshList(true);
            return;
        }
        // The question is asked without blocking. Deletion runs in the callback, and only when the
        // answer is yes.
        InputYesNo.create(i18n.tr("Are you sure that you want to delete {0} permanently?",selected),getStage(),(result)->{
            if (result) {
                Boolean needCreate = false;
                Boolean needSaveFriends = false;
                // Fixed group headers in the selection are skipped. User group headers remove the
                // group. Contact rows delete the contact, and if the contact is followed, they
                // also drop it from the local friends list and tell the node client.
                for (TreeItem<String> res1 : selection) {
                    // delete list
                    if (isList(res1)) {
                        if (isSpecialList(res1)) continue;
                        contacts.removeGroup(res1.getValue());
                        needCreate = true;
                    } else {
                        // delete contact
                        String user = res1.getValue();
                        contacts.delete(user);
                        if (User.isFriend(user)) {
                            FriendsList.getInstance().deleteFriend(user);
                            s.nodeClient.deleteFriend(user);    
                            needSaveFriends = true;
                        }                    }
                }
                // Group header nodes exist only as setupTreeView builds them, so removing a group
                // needs a rebuild before the refill.
                if (needCreate) {
                    setupTreeView();
                }
                if (needSaveFriends) {
                    // The friends list is saved once after the loop, not once for each deleted
                    // friend.
                    FriendsList.getInstance().save();
                }
                refreshList(true);
            }
        });
    }

    private void renameGroup()
    {
        // Only a user group header can be renamed. Contact rows and the six fixed groups leave the
        // method without asking.
        ObservableList<TreeItem<String>> selection = tvContacts.getSelectionModel().getSelectedItems();
        TreeItem<String> res = selection.isEmpty() ? null : selection.get(0);
        if (res == null) return;
        if (res.getParent().equals(rootItem)) {
            if (isSpecialList(res)) return;
            final String selected = res.getValue();
            InputQuery.create(i18n.tr("Enter new name for {0}", selected),"", (bOk, strNewname) -> {
                // Cancelling or entering an empty name changes nothing. The tree rebuild is queued
                // with Platform.runLater, not run inside the dialog callback.
                if (bOk && !strNewname.isEmpty()) {
                    Log.debug("ContactsList::renameGroup:  renaming %s to %s", selected, strNewname);
                    contacts.renameGroup(selected, strNewname);
                    Platform.runLater(() -> refresh());
                    }
                });
        }
    }

    private FTStage getStage()
    {
        // Returns the detached stage registered as "|ContactsList", or null when there is none.
        // Callers then fall back to the main window.
        return WM.detached.get("|ContactsList");
    }
    
    @FXML
    private void handleDefaultsAction(Event event){
        // "#default" selects the defaults record, and the properties dialog then edits it instead
        // of a single contact.
        s.CurrentContact = "#default";
        loadProperties();
    }

    @FXML
    private void handleAddGroup(Event event){
        // A new name is added to s.ContactGroups and saved only if it is not already there. The
        // tree is rebuilt after any confirmed entry, so a duplicate name just refreshes.
        InputQuery.create(i18n.tr("Enter the New Group's name"), getStage(), (bOk, strGroup) -> {
            if (bOk) {
                if (s.ContactGroups.indexOf(strGroup) == -1) {
                    s.ContactGroups.add(strGroup);
                    Status.save();
                }
                refresh();
            }
        });
    }

    @FXML
    private void handleClearStatusHistory(Event event) {
        // Empties the history list and the combo items for the current status only. It then clears
        // the current line and sends the empty line to the server.
        List<String> statusHistory = getStatusList();
        statusLine.getItems().clear();
        statusHistory.clear();
        setStatusLine("");
        checkStatusString();
    }    

    @FXML
    private void handleClearStatusLine(Event event) {
        // Drops only the current line from the current status's history. It then refills the combo
        // from what is left and sends the now empty line.
        List<String> statusHistory = getStatusList();
        statusHistory.remove(getStatusLine());
        setStatusLine("");
        
        statusLine.getItems().clear();
        statusLine.getItems().addAll(statusHistory);
        checkStatusString();
    }

    @FXML
    private void handleRefreshAction(javafx.scene.input.MouseEvent event) {
        // Needs a double click and a logged-in node client. It asks the node to recheck friends
        // and clears the avatar cache, so images reload on the next redraw.
        if (event.getClickCount() == 2) {
            if (s.nodeClient != null && s.nodeClient.isLogged()) {
                Log.info("ContactsLis:  REFRESHING friends now");
                s.nodeClient.CheckFriends();
                avatarCache.clear();
            }
        }
    }

    
    
    public static void setNoFloat()
    {
        // Undoes setFloating: moves the title 25 px back left, anchors the actions button 9 px
        // from the right, disables Pin and shows the help icon. Each call shifts the title, so the
        // two methods must alternate, or the title drifts 25 px per extra call.
        instance.mnuFloat.setSelected(false);
        instance.lblTittle.setLayoutX(instance.lblTittle.getLayoutX() - 25);
        AnchorPane.setRightAnchor(instance.btnActions, 9.0);
        instance.mnuPin.setDisable(true);
        instance.imgHelp.setVisible(true);

    }
    
    public static void setFloating()
    {
        // Moves the title 25 px right and the actions button to 100 px from the right edge,
        // enables Pin and hides help. It also re-ticks Pin when the saved window settings say the
        // window was pinned.
        instance.lblTittle.setLayoutX(instance.lblTittle.getLayoutX() + 25);
        AnchorPane.setRightAnchor(instance.btnActions, 100.0);
        instance.mnuFloat.setSelected(true);
        instance.mnuPin.setDisable(false);
        instance.imgHelp.setVisible(false);
        if (WM.windows.getBoolean("|ContactsList", "pinned")) setPinned();
    }

    @FXML
    private void handleFloatWindow(ActionEvent event) 
    {
        // The new state comes from the window manager, not from the menu check mark. Detaching
        // also hides the sidebar, and the check mark is then set to match.
        boolean Floating = !WM.isFloating("|ContactsList");
        if (Floating) {
            Log.debug("Contacts::handleFloatWindow  Detaching");
            WM.detachSidebarTab("|ContactsList");
            Main.me.HideSideBar();
        }
        else {
            Log.debug("Contacts::handleFloatWindow  Re-ataching");
            WM.attachSidebarTab("|ContactsList");
        }
        mnuFloat.setSelected(Floating);
    }
    
    public static void setPinned()
    {
        // Only ticks the menu item. Pinning itself is done by the window manager elsewhere.
        instance.mnuPin.setSelected(true);
    }

    @FXML
    private void handlePinWindow(ActionEvent event) 
    {
        // Toggles the state the window manager reports and syncs the check mark afterwards.
        boolean Pinned = !WM.isPinned("|ContactsList");
        if (Pinned) {
            Log.debug("Contacts::handlePinWindow:  Pin it!");
            WM.setPinned("|ContactsList", true);
        }
        else {
            Log.debug("Contacts::handlePinWindow:  Un-Pin it!");
            WM.setPinned("|ContactsList", false);
        }
        mnuPin.setSelected(Pinned);
    }
    
    private Image getAvatar(String userName)
    {
        Image result = avatarCache.get(userName);
        if (result != null) return result;
        // Builds the image from the location contacts.getAvatar returns and loads it in the
        // background (second argument true), so the UI thread is not held up. One Image is shared
        // by every ImageView for that user.
        result = new Image(contacts.getAvatar(userName), true);
        avatarCache.put(userName, result);
        return result;
    }
    
    public static void refreshSoft()
    {
        // When the sidebar is visible, a random value on the hidden root changes the tree without
        // rebuilding any items. When hidden, it only marks the list dirty for the next
        // refreshList.
        if (Main.me.isWindowsSidebarVisible())
            instance.rootItem.setValue(Double.toString(Math.random()));
        else
            instance.FRefreshNeeded = true;
    }
    
    public void refreshList(Boolean changed)
    {
        // changed = true always marks the list dirty. Example: after the first fill, a call with
        // changed = false and a clean flag returns at once. A dirty call while the contacts view
        // is hidden also returns but keeps the flag set, so a later call rebuilds.
        if (changed) FRefreshNeeded = true;
        if (!FFirstTime && (!FRefreshNeeded || !Main.me.isContactsVisible())) return;
        // Both flags are cleared before the rebuild, so a change marked while it runs triggers the
        // next refresh.
        FRefreshNeeded = false;
        FFirstTime = false;
        // refresh all lists
        synchronized (itemLists) {
            // clear
            itemOnline.getChildren().clear();
            itemOffline.getChildren().clear();
            itemAlert.getChildren().clear();
            itemIgnored.getChildren().clear();
            itemBanned.getChildren().clear();
            itemOther.getChildren().clear();
            for (TreeItem<String> listItem : itemLists.values()) {
                listItem.getChildren().clear();
            }
            // on line friends
            StringParser spOnline = new StringParser();
            StringParser spOffline = new StringParser();
            // Splits friends into online and offline. Friends count as online only while the node
            // client is logged in, so everyone lands in Offline when logged out. Friends with the
            // alert flag are added to Alert right here, in the friends list's order, and also
            // appear in Online or Offline.
            for (Friend friend : friends) {
                if (friend.name.isEmpty()) {
                    Log.debug("... empty friend detected");
                    continue;
                }
                if (friend.Online && s.nodeClient.isLogged()) spOnline.addToken(friend.name);
                else spOffline.addToken(friend.name);
                if (contacts.isAlert(friend.name)) {
                    ImageView imgAvatar = new ImageView(getAvatar(friend.name));
                    imgAvatar.setFitHeight(24);
                    imgAvatar.setFitWidth(24);
                    itemAlert.getChildren().add(new TreeItem<>(friend.name,imgAvatar));
                }
            }
            // Sorting happens inside the StringParser before the rows are created, so the tree
            // rows keep that order.
            spOnline.sort();
            while (spOnline.hasnext()) {
                String strFriend = spOnline.GetToken();
                ImageView imgAvatar = new ImageView(getAvatar(strFriend));
                imgAvatar.setFitHeight(24);
                imgAvatar.setFitWidth(24);
                TreeItem<String> item = new TreeItem<>(strFriend, imgAvatar);
                itemOnline.getChildren().add(item);
            }
            spOffline.sort();
            while (spOffline.hasnext()) {
                String strFriend = spOffline.GetToken();
                ImageView imgAvatar = new ImageView(getAvatar(strFriend));
                imgAvatar.setFitHeight(24);
                imgAvatar.setFitWidth(24);
                // Offline rows get a dimmed avatar, 0.6 opacity against full opacity for online
                // rows.
                imgAvatar.setOpacity(0.6);
                TreeItem<String> item = new TreeItem<>(strFriend, imgAvatar);
                itemOffline.getChildren().add(item);
            }
            // create tree items for all the items in lists
            contacts.AutoSave = false;
            // Collects every contact that belongs to any user group. The Other group below takes
            // only contacts found in none.
            List<String> inList = new ArrayList<>();
            for (String list : s.ContactGroups) {
                // Each name in s.ContactGroups needs a header node from the last setupTreeView. A
                // group added without that rebuild makes this get return null.
                itemLists.get(list).getChildren().clear();
                StringParser sp = contacts.getParser("#" + list, "Users");
                sp.sort();
                while (sp.hasnext()) {
                    String contact = sp.GetToken();
                    ImageView imgAvatar = new ImageView(getAvatar(contact));
                    imgAvatar.setFitHeight(24);
                    imgAvatar.setFitWidth(24);
                    imgAvatar.setOpacity(0.6);
                    itemLists.get(list).getChildren().add(new TreeItem<>(contact, imgAvatar));
                    inList.add(contact);
                }
            }
            contacts.AutoSave = true;
            // create tree for all the lists
            StringParser spOther = new StringParser();
            StringParser spIgnored = new StringParser();
            StringParser spBanned = new StringParser();
            // Walks every key in the contacts store. Keys starting with "#" are group or default
            // records and never go to Other. Ignored and Banned take any contact with the flag,
            // even one that also sits in a user group.
            for (String contact : contacts) {
                String contactName = contacts.getName(contact);
                if (contact.isEmpty() || contactName.isEmpty()) {
                    Log.debug("... empty contact detected " + contact);
                    continue;
                }
                // others
                if (!inList.contains(contact) && !contact.startsWith("#")) spOther.addToken(contactName);
                // ignored
                if (contacts.getBoolean(contact, "isIgnored")) spIgnored.addToken(contactName);
                // banned
                if (contacts.getBoolean(contact, "isBanned")) spBanned.addToken(contactName);
            }
            spOther.sort();
            while (spOther.hasnext()) {
                String strOther = spOther.GetToken();
                ImageView imgAvatar = new ImageView(getAvatar(strOther));
                imgAvatar.setFitHeight(24);
                imgAvatar.setFitWidth(24);
                imgAvatar.setOpacity(0.6);
                // The row text is contacts.getName of the token, which was itself already a
                // display name.
                itemOther.getChildren().add(new TreeItem<>(contacts.getName(strOther),imgAvatar));
            }
            spIgnored.sort();
            while (spIgnored.hasnext()) {
                String strIgnored = spIgnored.GetToken();
                ImageView imgAvatar = new ImageView(getAvatar(strIgnored));
                imgAvatar.setFitHeight(24);
                imgAvatar.setFitWidth(24);
                // Ignored rows are faded to 0.3 opacity and banned rows, below, to 0.4, fainter
                // than the 0.6 of offline and group rows.
                imgAvatar.setOpacity(0.3);
                itemIgnored.getChildren().add(new TreeItem<>(contacts.getName(strIgnored),imgAvatar));
            }
            spBanned.sort();
            while (spBanned.hasnext()) {
                String strBanned = spBanned.GetToken();
                ImageView imgAvatar = new ImageView(getAvatar(strBanned));
                imgAvatar.setFitHeight(24);
                imgAvatar.setFitWidth(24);
                imgAvatar.setOpacity(0.4);
                itemBanned.getChildren().add(new TreeItem<>(contacts.getName(strBanned),imgAvatar));
            }
        }
    }
    
    private void openSelectedContact()
    {
        ObservableList<TreeItem<String>> selection = tvContacts.getSelectionModel().getSelectedItems();
        TreeItem<String> res = selection.isEmpty() ? null : selection.get(0);
        if (res == null) return;
        // Can't edit properties of special list like Others or other's group.
        String selected;
        // Picks the record to edit. The Other header edits "#default", the other fixed headers do
        // nothing, a user group header edits "#groupname", and a contact row edits the contact's
        // own name.
        if (isList(res)) {
            if (isOthersList(res))
                selected = "#default";
            else if (isSpecialList(res)) return;
            else
                selected = "#" + res.getValue();
        } else
            selected = res.getValue();
        Log.debug("Friends: openSelectedContact.  Editing properties for " + selected);
        // s.CurrentContact is set before loadProperties builds the dialog.
        s.CurrentContact = selected;
        ContactsList.loadProperties();
    }

    public static void loadProperties()
    {
        try {
            // The stage is handed to ContactProperties only when floating. Otherwise the dialog
            // opens on the main window. Load errors are only logged.
            final AnchorPane root = (AnchorPane) FXMLLoader.load(Class.forName("org.norlenix.gui.dialogs.ContactProperties").getResource("ContactProperties.fxml"), i18n.getResources());
            FTStage stg = instance.getStage();
            if (stg == null) {
                GarnoNo.showModalMessage(root);
            } else {
                ContactProperties.setStage(stg);
                stg.showModalMessage(root);
            }
        } catch (IOException | ClassNotFoundException ex) {
            Log.error(ex);
        }
    }
    
    public void setupTreeView()
    {
        synchronized (itemLists) {
            // Clears and rebuilds every group node. Root order is Online, then the user groups in
            // s.ContactGroups order, then Other, Ignored, Banned, Offline and Alert.
            rootItem.getChildren().clear();
            itemLists.clear();
            tvContacts.setRoot(rootItem);
            tvContacts.setShowRoot(false);
            // SpecialLists
            itemOnline = new TreeItem<>(i18n.tr("Online"),onlineIcon);
            itemOffline = new TreeItem<>(i18n.tr("Offline"),offlineIcon);
            itemAlert = new TreeItem<>(i18n.tr("Alert"),alertIcon);
            itemIgnored = new TreeItem<>(i18n.tr("Ignored"),ignoredIcon);
            itemBanned = new TreeItem<>(i18n.tr("Banned"),bannedIcon);
            itemOther = new TreeItem<>(i18n.tr("Other"),otherIcon);
            // Multiple selection is what lets the context-menu actions loop over several rows.
            tvContacts.getSelectionModel().setSelectionMode(SelectionMode.MULTIPLE);
            // create all the tree lists for Contact Groups
            rootItem.getChildren().addAll(new TreeItem[]{itemOnline});
            for (String list : s.ContactGroups) {
                Node listIcon = new ImageView(imgGroup);
                TreeItem<String> listItem = new TreeItem<>(list,listIcon);
                itemLists.put(list, listItem);
                rootItem.getChildren().add(listItem);
            }
            rootItem.getChildren().addAll(new TreeItem[]{itemOther, itemIgnored, itemBanned, itemOffline, itemAlert});
            // Setting the cell factory, menu and handlers again on each rebuild replaces the
            // earlier ones rather than adding more.
            tvContacts.setCellFactory(p -> new ContactCell());
            // Only the Online group starts expanded.
            itemOnline.setExpanded(true);
            tvContacts.setContextMenu(cmContact);
            // A double click and the Enter key both open the properties dialog for the first
            // selected row.
            tvContacts.setOnMouseClicked(event -> {
                if (event.getClickCount() == 2) {
                    event.consume();
                    openSelectedContact();
                }
            });
            tvContacts.setOnKeyPressed(keyEvent -> {
                if (keyEvent.getCode() == KeyCode.ENTER) {
                    openSelectedContact();
                    keyEvent.consume();
                }
            });
    
        }
    }
    
    public static void setOnlineStatus()
    {
        Log.debug("ContacsList:  setOnlineStatus  " + s.onlineStatus);
        // Selecting the index fires the status box listener, but that listener returns at once
        // because the new index equals s.onlineStatus. The server is then updated once, through
        // checkOnlineStatus below.
        instance.statusBox.getSelectionModel().select(s.onlineStatus.intValue());
        instance.statusBox.requestLayout();
        instance.fixOnlineStatusBox();
        checkOnlineStatus();
        instance.setStatusLineStrings();
    }
    
    public static String getStatusLine()
    {
       // Online (0) and Invisible (2) share one status line, while Away (1) and Busy (3) each have
       // their own. Example: with status 2 this returns statusLineOnline. Any other value gives
       // "".
       switch (s.onlineStatus) {
        case 0:     // Online
        case 2:     // Invisible
            return s.statusLineOnline;
        case 1:     // Away
            return s.statusLineAway;
        case 3:     // Busy
            return s.statusLineBusy;
        default:    // Other
            return "";
        }
    }
    
    public static void setStatusLine(String line)
    {
        // Stores the line in the slot for the current status, using the same grouping as
        // getStatusLine. For an unknown status nothing is stored, but the combo is still selected
        // and the line is still sent.
        switch (s.onlineStatus) {
        case 0:     // Online
        case 2:     // Invisible
            s.statusLineOnline = line;
            break;
        case 1:     // Away
            s.statusLineAway = line;
            break;
        case 3:     // Busy
            s.statusLineBusy = line;
            break;
        default:    // Other
            break;
        }
        Log.debug("ContacsList:  setStatusLine  " + line);
        instance.statusLine.getSelectionModel().select(line);
        checkStatusString();
    }
    
    /**
     * Returns the live history list for the current status, not a copy, so callers that edit it
     * change the saved history. Unknown statuses get null.
     */
    private List<String> getStatusList()
    {
        switch (s.onlineStatus) {
        case 0:     // Online
        case 2:     // Invisible
            return s.statusHistory;
        case 1:     // Away
            return s.statusHistoryAway;
        case 3:     // Busy
            return s.statusHistoryBusy;
        default:    // Other
            return null;
        }
    }
    
    private void setStatusLineStrings(){
        // Reloads the line combo with the history and current line of whatever status is now
        // selected.
        instance.statusLine.getItems().clear();
        instance.statusLine.getItems().addAll(instance.getStatusList());
        instance.statusLine.setValue(instance.getStatusLine());
        
    }
    
    public static void checkOnlineStatus()
    {
        // Clears the main window's status indicator first. Online leaves it cleared, and the other
        // states set their own image.
        Main.me.setOnlineStatus(null);
        
        // Sends the entering code for the new state every time, even when its flag was already
        // set. For each other flag still set, it sends that flag's leaving code and clears the
        // flag. Example: from Away to Busy, it sends "BU", then "BA", and ends with Busy true and
        // Away false. Online sends only leaving codes.
        switch (s.onlineStatus) {
        case 0:
            if (s.Away) s.nodeClient.UserMode("BA");
            s.Away = false;
            if (s.Invisible) s.nodeClient.UserMode("VI");
            s.Invisible = false;
            if (s.Busy) s.nodeClient.UserMode("BN");
            s.Busy = false;
            break;
        case 1:
            s.Away = true;
            s.nodeClient.UserMode("AW");
            if (s.Invisible) s.nodeClient.UserMode("VI");
            s.Invisible = false;
            if (s.Busy) s.nodeClient.UserMode("BN");
            s.Busy = false;
            Main.me.setOnlineStatus(instance.imgAwayC);
            break;
        case 2:
            s.Invisible = true;
            s.nodeClient.UserMode("IN");
            if (s.Away) s.nodeClient.UserMode("BA");
            s.Away = false;
            if (s.Busy) s.nodeClient.UserMode("BN");
            s.Busy = false;
            Main.me.setOnlineStatus(instance.imgInvisible);
            break;
        case 3:
            s.Busy = true;
            s.nodeClient.UserMode("BU");
            if (s.Away) s.nodeClient.UserMode("BA");
            s.Away = false;
            if (s.Invisible) s.nodeClient.UserMode("VI");
            s.Invisible = false;
            Main.me.setOnlineStatus(instance.imgBusyC);
            break;
        default:
            // An unknown status returns here, before the status line is sent and before the chat
            // clients are notified.
            Log.error("checkOnlineStatus: unrecognized state : " + s.onlineStatus);
            return;
        }
        checkStatusString();
        // After the mode codes, both chat client kinds are told about the status change.
        FTNChatClient.NotifyStatusChange();
        P2PChatClient.NotifyStatusChange();
    }
    
    public static void checkStatusString()
    {
        // Sends the line for the current status as "SL" followed by its text. An empty line sends
        // just "SL".
        s.nodeClient.UserMode("SL" + getStatusLine());
    }
    
    //-----------------------------------------------------------------------------------------------------------------
    private TreeItem<String> getSelectedContact()
    {
        ObservableList<TreeItem<String>> selection = tvContacts.getSelectionModel().getSelectedItems();
        // Only the first selected row, or null when nothing is selected.
        return selection.isEmpty() ? null : selection.get(0);
    }

    private List<TreeItem<String>> getSelectedContacts()
    {
        // Copies the selection into a new list, so later changes to the selection don't alter the
        // list being looped over.
        List<TreeItem<String>> result = new ArrayList<>();
        ObservableList<TreeItem<String>> selection = tvContacts.getSelectionModel().getSelectedItems();
        if (selection.size() > 0 ) {
            for (TreeItem<String> res : selection)
                result.add(res);
        }
        return result;
    }
    //-----------------------------------------------------------------------------------------------------------------
    // Show a message box
    private void showModal(Node content)
    {
        // Uses the detached stage only when the Float item is ticked and that stage exists.
        // Otherwise the message goes to the main window.
        if (mnuFloat.isSelected()) {
            FTStage stg = getStage();
            if (stg != null)
                stg.showModalMessage(content);
            else
                GarnoNo.showModalMessage(content);
        } else {
            GarnoNo.showModalMessage(content);
        }
    }
    //-----------------------------------------------------------------------------------------------------------------
    // Add a new contact
    public static void AddUserToContacts(String strUser, Node owner)
    {
        // Without an owner, the popup anchors to the panel's title label. A contact already stored
        // opens its properties dialog instead, and there the stage is set after showing, unlike in
        // loadProperties.
        if (owner == null) owner = instance.lblTittle;
        if (contacts.exist(strUser)) {
            s.CurrentContact = contacts.getName(strUser);
            try {
                final AnchorPane root = (AnchorPane) FXMLLoader.load(Class.forName("org.norlenix.gui.dialogs.ContactProperties").getResource("ContactProperties.fxml"), i18n.getResources());
                instance.showModal(root);
                ContactProperties.setStage(instance.getStage());
            } catch (ClassNotFoundException | IOException ex) {
                Log.error(ex);
            }
            return;
        }
        final String contact = strUser;
        MultiComboBox mcbList = new MultiComboBox(owner);
        List<Label> lstLists = new ArrayList<>();
        for (String slist : s.ContactGroups) {
            Label lblList = new Label(slist);
            ImageView iView = new ImageView(
                new Image(ContactsList.class.getResourceAsStream("/garnono/images/group.png")));
            // Each group label carries, as user data, whether the contact is already in that
            // group. The popup reads and updates that Boolean, and the close handler applies it.
            lblList.setUserData(contacts.isInGroup(slist,contact));
            iView.setOpacity(0.7);
            lblList.setGraphic(iView);
            lstLists.add(lblList);
        }
        mcbList.setOnButton(i18n.tr("New Group"), () -> {
            mcbList.Hide();
            InputQuery.create(i18n.tr("Enter the New Group's name"),instance.getStage(), (bOk, strGroup) -> {
                if (bOk) {
                    // The New Group button adds the contact straight to the named group. The tree
                    // rebuild is queued with Platform.runLater.
                    contacts.addToGroup(strGroup, contact);
                    Platform.runLater(() -> ContactsList.refresh());
                    }
                });
        });
        // Group labels are listed case-insensitively by text, via NameComparator.
        Collections.sort(lstLists, new NameComparator());
        mcbList.setCheck(i18n.tr("Follow"), i18n.tr("Click to ask permission to know when they connect or change state"));
        mcbList.setDataList(lstLists);
        mcbList.Show();
        mcbList.setOkButton();
        mcbList.setOnClose((blnFollow) -> {
            mcbList.Hide();
            List<Label> lstAll = mcbList.getAllDataList();
            // With no groups defined at all, the contact is stored with just a "1" entry.
            // Otherwise each group is joined or left to match its label's Boolean, and one
            // explicit save follows.
            if (lstAll.isEmpty()) {
                contacts.put(contact, "1", true);
            } else {
                contacts.AutoSave = false;
                for (Label item : lstAll) {
                    if ((Boolean) item.getUserData())
                        contacts.addToGroup(item.getText(), contact);
                    else
                        contacts.removeFromGroup(item.getText(), contact);
                }
                contacts.save();
            }
            // A ticked Follow box also sends a friend request for the contact.
            if (blnFollow) {
                s.nodeClient.RequestFriend(contact);
            }
            refresh();
            });
    }

    //-----------------------------------------------------------------------------------------------------------------
    //  Setup Right-Click Menu
    private void setupMenus()
    {
        // The menu items are built once. The showing listener further down enables them each time
        // the menu opens.
        final MenuItem cmSend = new MenuItem(i18n.tr("Send File(s)"));
        cmSend.setOnAction((e) -> {
            // Opens one file chooser per selected row. A fixed group header stops the whole loop
            // with a message. Each chosen file adds two tokens, its absolute path and its length.
            // Example: two files give path1, len1, path2, len2.
            for (TreeItem<String> contact : getSelectedContacts()) {
                if (contact == null) return;
                if (isSpecialList(contact)) {
                    Main.MessageNotify(i18n.tr("You must select an individual user to Send"),
                    getStage(), 4);
                    return;
                }
                String strUser = contact.getValue();
                FileChooser dlg = new FileChooser();
                dlg.setTitle(i18n.tr("Choose File(s) to Send to {0}", strUser));
                File initial = new File(FDownloadPath);
                if (initial.exists()) dlg.setInitialDirectory(initial);
                // Show open file dialog
                List<File> files = dlg.showOpenMultipleDialog(tvContacts.getScene().getWindow());
                if ( files != null) {
                    StringParser offer = new StringParser();
                    for (File file : files) {
                        Log.debug("ContactsList::SendFile  about to send to %s: %s", strUser, file.getAbsolutePath());
                        offer.addToken(file.getAbsolutePath());
                        offer.addToken(file.length());
                        if (file.getParent() != null)
                            FDownloadPath = file.getParent();
                    }
                    // A contact row gets the offer directly. A group header sends the same offer
                    // to each of its members who is online at that moment.
                    if (!isList(contact)) 
                        DownloadManager.getInstance().offerFiles(strUser, offer);
                    else {
                        String strUser1;
                        // send to each user in list
                        StringParser sp = contacts.getParser("#" + contact.getValue(),"Users");
                        while (sp.hasnext()) {
                            strUser1 = sp.GetToken();
                            Friend frnd = friends.getItem(strUser1);
                            if (frnd != null && frnd.Online)
                                DownloadManager.getInstance().offerFiles(strUser1, offer);
                        }
                    }
                }
            }
        });
        final MenuItem cmSendMessage = new MenuItem(i18n.tr("Send Message"));
        cmSendMessage.setOnAction((e) -> {
            for (TreeItem<String> contact : getSelectedContacts()) {
                if (contact == null) return;
                String strUser = "";
                // A contact row messages its own name, and a group header messages all its
                // members, sorted and joined with ", ". Each selected row gives its own
                // SendMessage call.
                if (!isList(contact))
                    strUser = contact.getValue();
                else {
                    StringParser sp = contacts.getParser("#" + contact.getValue(),"Users");
                    sp.sort();
                    while (sp.hasnext()) {
                        if (!strUser.isEmpty()) strUser += ", ";
                        strUser += sp.GetToken();
                    }
                }
                Messages.SendMessage(strUser,"");
            }
        });
        final MenuItem cmGetList = new MenuItem(i18n.tr("Get List"));
        cmGetList.setOnAction((e) -> {
            // Sends an "AL" request with an empty payload to every selected row's name.
            for (TreeItem<String> contact : getSelectedContacts())
                CM.sendRequest(contact.getValue(), "AL", "");
        });
        final MenuItem cmRemove = new MenuItem(i18n.tr("Remove"));
        // Reuses the delete handler, so the confirmation and the flag-clearing rules match the
        // toolbar action.
        cmRemove.setOnAction((e) -> handleDeleteContactAction(null));
        final MenuItem cmRename = new MenuItem(i18n.tr("Rename"));
        cmRename.setOnAction((e) -> renameGroup());
        final MenuItem cmProperties = new MenuItem(i18n.tr("Properties"));
        cmProperties.setOnAction((e) -> openSelectedContact());
        final MenuItem cmUnIgnore = new MenuItem(i18n.tr("Un-ignore"));
        cmUnIgnore.setOnAction((e) -> {
            for (TreeItem<String> contact : getSelectedContacts())
                contacts.put(contact.getValue(), "isIgnored", false);
            refreshList(true);
        });
        final MenuItem cmUnAlert = new MenuItem(i18n.tr("Remove Alert"));
        cmUnAlert.setOnAction((e) -> {
            for (TreeItem<String> contact : getSelectedContacts())
                contacts.put(contact.getValue(), "isAlert", false);
            refreshList(true);
        });
        final CheckMenuItem cmAlert = new CheckMenuItem(i18n.tr("Alert when Online"));
        cmAlert.setOnAction((e) -> {
            // Reads the check state after the click has toggled it. Switching the alert on is
            // refused for contacts not followed, while switching it off always applies.
            Boolean blnAlert = cmAlert.isSelected();
            for (TreeItem<String> contact : getSelectedContacts()) {
                if (!User.isFriend(contact.getValue()) && blnAlert) {
                    Main.MessageNotify(i18n.tr("You must be Following a user first to know when they're online"),getStage());
                    continue;
                }
                contacts.put(contact.getValue(), "isAlert", blnAlert);
            }
            refreshList(true);
        });
        final MenuItem cmFollow = new MenuItem(i18n.tr("Request to Follow"));
        cmFollow.setOnAction((e) -> {
            for (TreeItem<String> contact : getSelectedContacts()) {
                // Already-followed contacts get a notice. Others get a friend request through the
                // node client.
                if (User.isFriend(contact.getValue())) {
                    Main.MessageNotify(i18n.tr("You are already Following {0}", contact.getValue()), getStage(), 4);
                } else {
                    s.nodeClient.RequestFriend(contact.getValue());
                    Main.MessageNotify(i18n.tr("A Follow request was sent to {0}", contact.getValue()), getStage(), 5);
                }
            }
        });
        final MenuItem cmProfile = new MenuItem(i18n.tr("Profile"));
        cmProfile.setOnAction((e) -> {
            TreeItem<String> contact = getSelectedContact();
            if (contact == null) return;
            final String strUser = contact.getValue();
            Log.debug("ContactsList: Asking %s for Profile", strUser);
            // Asks for the profile ("PR" plus the name) over the client of an open room where the
            // user is present. If there is no such room, or its client is disconnected, it asks
            // over the node client.
            ChatClient chatClient = findChatwithUser(strUser);
            if (chatClient != null && chatClient.IsConnected())
                chatClient.AskUser("PR" + strUser);
            else
                s.nodeClient.AskUser("PR" + strUser);
        });
        final MenuItem cmPrivateChat = new MenuItem(i18n.tr("Private Chat"));
        cmPrivateChat.setOnAction((e) -> handlePrivateChat(null));
        cmContact.showingProperty().addListener((observable, oldValue, newValue) -> {
            if (newValue) {
                // Enable states come from the first selected row only. Other rows in a multiple
                // selection are not checked here, though the actions loop over them.
                TreeItem<String> contact = getSelectedContact();
                if (contact == null) return;
                // Matches the user's own nick case-insensitively, so rows for oneself can't be
                // chatted with, sent files, followed or invited.
                Boolean isMe = contact.getValue().equalsIgnoreCase(o.User.Nick);
                // Special Lists - can't edit properties, send, or remove
                cmProperties.setDisable(isSpecialList(contact));
                // on Profile can't work on lists, just on individual contacts
                cmProfile.setDisable(isList(contact));
                // online lists can have private chats as well.
                cmPrivateChat.setDisable(isSpecialList(contact) || (!isList(contact) && !isOnline(contact)) || isMe);
                // On Send Message, also works for lists
                cmSendMessage.setDisable(isSpecialList(contact));
                // When sending to a list, only send to online users
                cmSend.setDisable(isSpecialList(contact) || (!isList(contact) && !isOnline(contact)) || isMe);
                cmGetList.setDisable(isMe || isList(contact));
                // To remove, you must delete list if this is a list, but not special lists
                cmRemove.setDisable(isSpecialList(contact));
                // Only renmame list if this is a non special list
                cmRename.setDisable(isSpecialList(contact) || !isList(contact));
                // Follow users if this is not a follow list!
                cmFollow.setDisable(isList(contact) || User.isFriend(contact.getValue()) || isMe);
                // Special lists
                cmUnAlert.setVisible(contact.getParent().equals(itemAlert));
                // Un-ignore appears only when the first row's parent is the Ignored group.
                cmUnIgnore.setVisible(contact.getParent().equals(itemIgnored));
                cmAlert.setDisable(contact.getParent().equals(itemAlert) || isList(contact) || isMe);
                // The check mirrors the stored alert flag. The item is hidden whenever Remove
                // Alert is shown, so only one of the two appears.
                cmAlert.setSelected(contacts.isAlert(contact.getValue()));
                cmAlert.setVisible(!cmUnAlert.isVisible());
                cmInvite.setDisable(isSpecialList(contact) || (!isList(contact) && !isOnline(contact)) || isMe);
                // Rebuilds the invite submenu for the row just checked.
                setInviteMenu();
            }
        });
        cmContact.getItems().addAll(
                cmProfile,
                cmSendMessage,
                cmSend,
                cmGetList,
                cmPrivateChat,
                cmAlert,
                cmUnAlert,
                cmFollow,
                cmUnIgnore,
                cmRemove,
                cmRename,
                cmInvite,
                new SeparatorMenuItem(),
                cmProperties);
        Platform.runLater(() -> {
            try {
                // Shows and hides the menu once on the FX thread after setup. Any exception during
                // this, such as from a scene or window not yet set, is swallowed.
                cmContact.show(tvContacts.getScene().getWindow());
                cmContact.hide();
            } catch (Exception ex) {}
            });
    }
    
    public ChatClient findChatwithUser(String strUser)
    {
        // Look for an open chat room where this user is
        for (Chat chat : Chat.allRooms.values()) {
            // Returns the client of the first open room that has this user, or null when no room
            // does.
            if (chat.isUser(strUser)) return chat.getClient();
        }
        return null;
    }

    public void setInviteMenu()
    {
        cmInvite.getItems().clear();
        TreeItem<String> contact = getSelectedContact();
        if (contact == null) return;
        // Whether the row is a group is fixed here, when the menu is built, and the item actions
        // use this value.
        Boolean isList = isList(contact);
        Log.debug("ContactsList::setInviteMenu  called for " + contact.getValue());
        if (isSpecialList(contact)) {
            cmInvite.setDisable(true);
            return;
        } else
            cmInvite.setDisable(false);
        // chats is a list of open chats.
        final String strUser = contact.getValue();
        // One item per open chat room. Its action finds the room's client by name, trying the P2P
        // clients first and then the FTN ones.
        for (Chat chat : Chat.allRooms.values()) {
            String strRoom = chat.getRoomName();
            Boolean blnPrivate = chat.isPrivate();
            MenuItem item = new MenuItem(strRoom);
            item.setOnAction((e) -> {
                Log.debug("ContactsList::Inviting %s to join %s,   Private=%s", strUser, strRoom, blnPrivate);
                ChatClient cc = P2PChatClient.GetChatClient(strRoom);
                if (cc == null) cc = FTNChatClient.GetChatClient(strRoom);
                if (cc == null) {
                    Log.error("ContactsList::InviteToChannel  chatclient instance not found for room %s", strRoom);
                    Main.ErrorNotify(i18n.tr("There was a problem when inviting {0} to join #{1}", strUser, strRoom),
                                     getStage());
                    return;
                }
                String strHost = cc.getHostCode();
                // When the room's host is this user, the invite carries this side's own public IP
                // and the local address from DownloadManager. Otherwise it carries the addresses
                // the room's client reports.
                String strIP = strHost.equals(o.User.Nick) ? s.FOwnIP : cc.getIP();
                String strLocalIP = strHost.equals(o.User.Nick) ? DownloadManager.getLocalIpAddress() : cc.getLocalIP();
                // tags is the chat's own joinTags object, so the Theme and "1" entries added here
                // stay on that chat.
                TagValues tags = chat.joinTags;
                tags.add("Theme",rooms.get(strRoom, "Theme"));
                tags.add("1", 0);
                String strTags = tags.export();
                int nPort = cc.getPort();
                boolean blnDCC = (cc instanceof P2PChatClient);
                // Sends a single "IV" request for a contact row. For a group, it sends one to each
                // member online right now.
                if (!isList) {
                    CM.sendRequest(strUser, "IV", StringParser.Tokens(strRoom, strHost, strIP, nPort, CM.getFlags(), blnPrivate, blnDCC, false, strLocalIP, strTags));
                } else {
                    // send to each user in list
                    StringParser sp = contacts.getParser("#" + strUser,"Users");
                    while (sp.hasnext()) {
                        String strUser1 = sp.GetToken();
                        Friend frnd = friends.getItem(strUser1);
                        if (frnd != null && frnd.Online)
                            CM.sendRequest(strUser1, "IV", StringParser.Tokens(strRoom, strHost, strIP, nPort, CM.getFlags(), blnPrivate, blnDCC, false, strLocalIP, strTags));
                    }
                }
                Main.MessageNotify(i18n.tr("{0} was invited to join #{1}", strUser, strRoom),
                    getStage(), 4);
            });
            cmInvite.getItems().add(item);
        }
    }

    private void fixOnlineStatusBox()
    {
        // The guard stops the selection listener from reacting while the combo is cleared and
        // refilled.
        FSettingStatus = true;
        statusBox.getSelectionModel().select(-1);
        Log.debug("........... on Showing contacts, status = " + s.onlineStatus);
        Label value = null;
        switch (s.onlineStatus) {
        case 0:
            value = new Label(i18n.tr("Online"),new ImageView(imgOnline));
            // Replaces the item at the current status's index and shows a second, separately
            // styled Label as the value. A JavaFX Node can have only one parent, and the value and
            // the list item are drawn in different places.
            statusBox.getItems().set(0, new Label(i18n.tr("Online"),new ImageView(imgOnline)));
            break;
        case 1:
            value = new Label(i18n.tr("Away"),new ImageView(imgAwayC));
            statusBox.getItems().set(1, new Label(i18n.tr("Away"),new ImageView(imgAwayC)));
            break;
        case 2:
            value = new Label(i18n.tr("Invisible"),new ImageView(imgInvisible));
            statusBox.getItems().set(2, new Label(i18n.tr("Invisible"),new ImageView(imgInvisible)));
            break;
        case 3:
            value = new Label(i18n.tr("Busy"),new ImageView(imgBusyC));
            statusBox.getItems().set(3, new Label(i18n.tr("Busy"),new ImageView(imgBusyC)));
            break;
        default:
            break;
        }
        if (value != null) {
            value.setStyle("-fx-text-fill: -fx-text-base-color;");
            value.setEllipsisString(".");
        }                    
        statusBox.setValue(value);
        FSettingStatus = false;        
    }

    private void setupStatusbox()
    {
        statusBox.setTooltip(new Tooltip(i18n.tr("Select online status")));
        statusBox.getItems().clear();
        
        Label lbnOnline = new Label(i18n.tr("Online"),new ImageView(imgOnline));
        lbnOnline.setEllipsisString(".");
        Label lblAway = new Label(i18n.tr("Away"),new ImageView(imgAwayC));
        lblAway.setEllipsisString(".");
        Label lblInvisible = new Label(i18n.tr("Invisible"),new ImageView(imgInvisible));
        lblInvisible.setEllipsisString(".");
        Label lblBusy = new Label(i18n.tr("Busy"), new ImageView(imgBusyC));
        lblBusy.setEllipsisString(".");
        
        // Item order sets the index codes used throughout: 0 Online, 1 Away, 2 Invisible, 3 Busy.
        statusBox.getItems().addAll(lbnOnline, lblAway, lblInvisible, lblBusy);

        // Without PreserveOnlineStatus, each start resets to Online and sends an empty status
        // line. Otherwise the saved status index is selected.
        if (!o.PreserveOnlineStatus) {
            s.onlineStatus = 0;
            setStatusLine("");
            statusBox.getSelectionModel().select(0);
        } else {
            statusBox.getSelectionModel().select(s.onlineStatus.intValue());
        }
        ((Label)instance.statusBox.getValue()).setStyle("-fx-text-fill: -fx-text-base-color;");

        // Ignores changes made by code and reselections of the current status. Choosing Away or
        // Busy only loads their lines and moves focus to the line editor, and the server hears of
        // it when the editor loses focus. Online and Invisible apply at once.
        statusBox.getSelectionModel().selectedIndexProperty().addListener((observable, oldValue, newValue) -> {
            if (FSettingStatus) return;
            if (s.onlineStatus.equals((Integer)newValue)) return;
            Log.debug("Status box changed: " + newValue);
            s.onlineStatus = (Integer)newValue;
            setStatusLineStrings();
            if ((s.onlineStatus == 1) || (s.onlineStatus == 3)) {
                statusLine.requestFocus();
            } else {
                checkOnlineStatus();
            }
        });
       
        // The list items are rebuilt on every opening, and the shown value is restyled when the
        // list closes.
        statusBox.setOnShowing((event) -> {
            fixOnlineStatusBox();
        });
        statusBox.setOnHidden((event) -> {
            ((Label)statusBox.getValue()).setStyle("-fx-text-fill: -fx-text-base-color;");
            ((Label)statusBox.getValue()).setEllipsisString(".");
        });

    // Status Bar
        statusLine.getItems().clear();
        statusLine.getItems().addAll(getStatusList());
        statusLine.setPromptText(i18n.tr("Enter How you feel..."));
        statusLine.setValue(getStatusLine());
        // Closing the line list commits whatever the editor holds.
        statusLine.setOnHidden((event) -> {
            Log.debug("Status Line on Hidden");
            checkStatusLine();
        });
        
        // Commit the edited status line when the editor loses focus
        statusLine.getEditor().focusedProperty().addListener((ov, oldVal, focused) -> {
            // When the editor loses focus, the edited line is committed. For Away or Busy, this is
            // also when the status itself is sent.
            if (!focused) {
                checkStatusLine();
                if ((s.onlineStatus == 1) || (s.onlineStatus == 3)) {
                    checkOnlineStatus();
                }
            }
        });
    }
    
    private void checkStatusLine()
    {
        // Compares the editor text with the stored line for the current status and acts only on a
        // difference. Example: status Away, stored "", editor "lunch". "lunch" joins
        // statusHistoryAway and the combo, statusLineAway becomes "lunch", and "SLlunch" is sent.
        // Empty text is never added to history.
        String strLine = statusLine.getEditor().getText();
        String curline = getStatusLine();
        // User in the Combo Box changed his choice
        if (!curline.equals(strLine)) {
            List<String> slist = getStatusList();
            if (!slist.contains(strLine) && (!strLine.isEmpty())) {
                slist.add(strLine);
                statusLine.getItems().add(strLine);
            }
            setStatusLine(strLine);
            checkStatusString();
        }
    }
    
    @Override
    public void initialize(URL location, ResourceBundle resources)
    {
        // instance is set first because setupStatusbox dereferences it and may call setStatusLine,
        // which goes through instance. The friends list is restored before the first fill, then
        // the menus and the tree are built and filled.
        instance = this;
        friends.restore();
        lblTittle.setText(i18n.tr("Contacts"));
        btnAdd.setGraphic(addIcon);
        btnAdd.setTooltip(new Tooltip(i18n.tr("Add new contact")));
        setupStatusbox();
        setupMenus();
        setupTreeView();
        refreshList(true);
        // Pressing either combo moves keyboard focus to it. Focus leaving the line editor is what
        // commits an edit.
        statusBox.setOnMousePressed((event) -> {
            statusBox.requestFocus();
        });
        statusLine.setOnMousePressed((event) -> {
            statusLine.requestFocus();
            });
    }    
    
    //-----------------------------------------------------------------------------------------------------------------
    private final class ContactCell extends TreeCell<String> 
    {
        private TextField textField;
            
        @Override
        public void updateItem(String item, boolean empty)
        {
            // Cells are reused across rows, so text and tooltip are cleared on every update. That
            // stops a previous row's content from lingering.
            super.updateItem(item, empty);
            this.setText(null);
            this.setTooltip(null);
            if (empty) {
                this.setGraphic(null);
            }else{
                TreeItem<String> contact = getTreeItem();
                String strFriend = contact.getValue();
                Friend friend = friends.getItem(strFriend);
                // A group header shows its name in bold 18 px with the node's own icon and, when
                // it has children, a count such as "(3)". An empty group shows no count.
                if (isList(contact)) {
                    int nContacts = countContacts(contact);
                    HBox hb = new HBox();
                    hb.setPrefHeight(22);
                    setPrefHeight(34);
                    hb.setAlignment(Pos.CENTER_LEFT);
                            
                    Label lblList = new Label(getString());
                    lblList.setStyle("-fx-font-size: 18; -fx-font-weight: bold;");
                    
                    lblList.setGraphic(contact.getGraphic());
                    // Add a spacer
                    Region spacer = new Region();
                    spacer.setPrefWidth(10);
                    
                    Label lblNum;
                    if (nContacts == 0) {
                        lblNum = new Label("");
                    } else {
                        lblNum = new Label(String.format("(%d)",nContacts));
                        Tools.setStyleClass(lblNum, "ContactsCount");
                    }
                    hb.getChildren().addAll(lblList,spacer, lblNum);
                    this.setGraphic(hb);
                    return;
                }
                setStyle("-fx-padding: 1 1 1 1");
                setPrefHeight(32);
                HBox hb = new HBox();
                hb.setPrefHeight(20);
                hb.setAlignment(Pos.CENTER_LEFT);
                
                Label lblFriend = new Label(strFriend);
                lblFriend.setMinWidth(100);
                Region spacer = new Region();
                // Online friends get a 4 px spacer before their status icon. Offline friends and
                // contacts not in the friends list have no icon and get 14 px.
                if (friend != null && friend.Online)
                    spacer.setPrefWidth(4);
                else
                    spacer.setPrefWidth(14);
                // Contacts who are not friends show only an avatar and a name, with no status
                // icon, status line or tooltip.
                if (friend == null) {
                    ImageView imgAvatar = new ImageView(getAvatar(strFriend));
                    imgAvatar.setFitHeight(24);
                    imgAvatar.setFitWidth(24);
                    hb.getChildren().addAll(imgAvatar, spacer, lblFriend);
                    this.setGraphic(hb);
                    return;
                }
                ImageView imgAvatar = new ImageView(getAvatar(friend.name));
                imgAvatar.setFitHeight(24);
                imgAvatar.setFitWidth(24);
                imgAvatar.setOpacity(0.9);
                // Busy is tested before Away, so a friend flagged as both shows the busy icon.
                if (friend.Online && friend.Busy) {
                    Node busyIcon = new ImageView(imgBusy);
                    busyIcon.setOpacity(0.5);
                    hb.getChildren().addAll(imgAvatar, spacer, busyIcon, lblFriend);
                    
                } else if (friend.Online && friend.Away) {
                    Node awayIcon = new ImageView(imgAway);
                    awayIcon.setOpacity(0.7);
                    hb.getChildren().addAll(imgAvatar, spacer, awayIcon, lblFriend);
                } else if (friend.Online) {
                    Node onlineIcon = new ImageView(imgOnlineLittle);
                    onlineIcon.setOpacity(0.6);
                    hb.getChildren().addAll(imgAvatar, spacer, onlineIcon, lblFriend);
                } else {
                    hb.getChildren().addAll(imgAvatar, spacer, lblFriend);
                }
                // Adds a second column for the status line and room link. Offline friends always
                // get it, even with neither, so they can carry the Last Seen tooltip.
                if (!friend.statusLine.isEmpty() || !friend.currentRoom.isEmpty() || !friend.Online) {
                    VBox vb = new VBox();
                    vb.setPadding(new Insets(0, 0, 0, 0));
                    vb.setAlignment(Pos.CENTER_LEFT);
                    vb.setFillWidth(true);
                    HBox.setHgrow(vb, Priority.SOMETIMES);
                    String strTooltip = "";
                    if (!friend.statusLine.isEmpty()) {
                        strTooltip = friend.statusLine;
                        Label lblStatus = new Label(friend.statusLine);
                        if (friend.Online) {
                            Tools.setStyleClass(lblStatus, "ContactsStatusOnline");
                        } else {
                            Tools.setStyleClass(lblStatus, "ContactsStatusOffline");
                        }
                        lblStatus.setFont(Font.font("Arial", FontWeight.THIN, 14));
                        vb.getChildren().add(lblStatus);

                    }
                    if (!friend.currentRoom.isEmpty()) {
                        strTooltip += "  #" + friend.currentRoom;
                        final String strRoom = friend.currentRoom;
                        Label lblRoom = new Label("#" + friend.currentRoom);
                        lblRoom.getStyleClass().add("ContactsRoomLink");
                        lblRoom.setFont(Font.font("Arial", FontWeight.THIN, 14));
                        lblRoom.setOnMouseClicked((MouseEvent t) -> {
                            // Only a primary-button click more than one second after the last
                            // accepted one enters the room. The timer is shared by all cells, so
                            // quick repeat clicks are dropped.
                            if (t.getButton() == MouseButton.PRIMARY && Utils.SecondsElapsed(lastFollowClick) > 1) {
                                lastFollowClick = Utils.now();
                                Main.EnterRoom(strRoom);
                            }
                        });
                        vb.getChildren().add(lblRoom);
                    }
                    hb.getChildren().addAll(vb);
                    if (!friend.Online) {
                        if (!strTooltip.isEmpty()) strTooltip += "\n";
                        // Last Seen is read from the contact's "LastSeen" timestamp and shown as a
                        // relative time.
                        strTooltip += i18n.tr("Last Seen") + ": " + readableDistanceOfTime(contacts.getTimestamp(strFriend, "LastSeen"));
                    }
                    if (!strTooltip.isEmpty()) {
                        setTooltip(new Tooltip(strTooltip));
                    }
                }
                this.setGraphic(hb);
            }
        }

        public ContactCell()
        {
            super();
        }

        private String getString()    
        {
            // Gives "" instead of null for a cell with no item, so the header label always gets a
            // string.
            return getItem() == null ? "" : getItem();
        }
    }
 
   public static class NameComparator implements Comparator<Label> {

        @Override
        public int compare(Label t, Label t1) {
            // Compares lower-cased text, so case is ignored. Example: "bob" sorts after "Alice"
            // because "alice" comes before "bob".
            return t.getText().toLowerCase().compareTo(t1.getText().toLowerCase());
        }
    }

    
}
