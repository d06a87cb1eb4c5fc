/*
 * Controller of the main window, and the link between the network clients and the GUI. initialize
 * stores the controller in me, loads the room browser and the sidebars, and registers callbacks
 * with the node client, the event list, the download manager, the connection manager and the
 * instance server. GarnoNo then calls afterShow, which either registers silently, connects, or
 * shows the login modal. connect reads the saved node list or asks the registration server through
 * refreshNodes, which calls connect again. Node events reach onNodeEvent, often from network
 * threads, so GUI work is posted with Platform.runLater. A disconnect goes to nodeDisconnected,
 * which schedules retries with a growing delay.
 */
package garnono;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.URL;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.ResourceBundle;
import java.util.TimerTask;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import javafx.application.Platform;
import javafx.event.ActionEvent;
import javafx.fxml.FXML;
import javafx.fxml.FXMLLoader;
import javafx.fxml.Initializable;
import javafx.geometry.Side;
import javafx.scene.Node;
import javafx.scene.Parent;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.SplitPane;
import javafx.scene.control.Tab;
import javafx.scene.control.TabPane;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.stage.Popup;

import org.norlenix.core.model.Channel;
import org.norlenix.core.model.EventInfo;
import org.norlenix.core.model.Options;
import org.norlenix.core.model.Rooms;
import org.norlenix.core.model.Status;
import org.norlenix.core.network.ConnectionManager;
import org.norlenix.core.network.client.BaseClient;
import org.norlenix.core.network.client.NodeClient;
import org.norlenix.core.network.client.NodeClient.CCNotify;
import org.norlenix.core.network.server.P2PChatServer;
import org.norlenix.core.network.client.RegUserClient;
import org.norlenix.core.network.files.DownloadManager;
import org.norlenix.core.network.files.FileTransfer;
import org.norlenix.core.network.server.P2PInstanceServer;
import org.norlenix.core.util.FastCrypt;
import org.norlenix.core.util.Log;
import org.norlenix.core.util.StringParser;
import org.norlenix.core.util.TagValues;
import org.norlenix.core.util.Utils;
import org.norlenix.gui.InputQuery;
import org.norlenix.gui.InputYesNo;
import org.norlenix.gui.Tools;
import org.norlenix.gui.WindowManager;
import org.norlenix.gui.dialogs.LoginDialog;
import org.norlenix.gui.dialogs.OpenExternalURL;
import org.norlenix.gui.popup.NotifInfo;
import org.norlenix.gui.popup.PopupEvents;
import org.xnap.commons.i18n.I18n;

/**
 * Controller of the main window (Main.fxml): the rooms tab and the other main tabs, the left
 * sidebars, the home and notifications buttons.  It joins the network clients to the GUI.
 */
public class Main implements Initializable {

    /**
     * Set by GarnoNo.start before Main.fxml loads; every tr call in this class depends on it.
     */
    public static I18n i18n;
    public static Main me;
    /**
     * True while a toast from newEvent is showing; newEvent opens no further toast while it is
     * set. The 12-second timer clears it.
     */
    public static Boolean NotifShowing = false;

    static final Status s = Status.getInstance();
    static final Options o = Options.getInstance();
    static final WindowManager WM = WindowManager.getInstance();
    static final Rooms rooms = Rooms.getInstance();

    public final Image imgTabPublic = new Image(getClass().getResourceAsStream("images/16chat.png"));
    public final Image imgTabPrivate = new Image(getClass().getResourceAsStream("images/16private.png"));
    public final Image imgTabDCC = new Image(getClass().getResourceAsStream("images/16securedirect.png"));
    public final Image imgTabWall = new Image(getClass().getResourceAsStream("images/16wall.png"));
    public final Image imgTabLog = new Image(getClass().getResourceAsStream("images/16log.png"));
    public final Image imgTabMessage = new Image(getClass().getResourceAsStream("images/16msg.png"));
    public final Image imgTabTransfers = new Image(getClass().getResourceAsStream("images/16transfers.png"));
    public final Image imgNotifInfo = new Image(getClass().getResourceAsStream("images/information.png"));
    public final Image imgNotifError = new Image(getClass().getResourceAsStream("images/error.png"));
    private final Image imgOnline = new Image(getClass().getResourceAsStream("images/16online.png"));

    // texts of the system codes the servers send
    private static final HashMap<String, String> scTexts = new HashMap<>();
    static {
        scTexts.put("SC_NODE_09", "{0} has accepted your request to be added in your Friends list");
        scTexts.put("SC_NODE_11", "Password was changed at the server");
        scTexts.put("SC_NODE_12", "Current password is incorrect");
        scTexts.put("SC_NODE_13", "There was a server error trying to change the password");
        scTexts.put("SC_NODE_27", "{0} went online!");
        scTexts.put("SC_NODE_31", "{0} has Kicked you from their Server");
        scTexts.put("SC_NODE_34", "Authentication failed.");
        scTexts.put("SC_NODE_84", "Cannot send files to {0}. We're both behind a firewall or proxy");
        scTexts.put("SC_NODE_85", "Cannot ask {0} for the List. We're both behind a firewall/proxy");
        scTexts.put("SC_NODE_86", "Your are not allowed to get my files outside the rooms");
        scTexts.put("SC_NODE_89", "{0} does NOT accept files from users outside their Contacts");
        scTexts.put("SC_NODE_91", "{0} gave you a {1} stars Rating");
        scTexts.put("SC_NODE_92", "{0} wrote on your profile's Guestbook");
        scTexts.put("SC_NODE_93", "There is no Profile information available for {0}");
        scTexts.put("SC_CHAT_76", "You can only enter G-Rated channels");
        scTexts.put("SC_CHAT_86", "Cannot ask {0} for the List. We're both behind a firewall/proxy");
        scTexts.put("SC_DM_02", "Default List: {0} does not exist, assign a new one.  Using Downloads list instead");
        scTexts.put("SC_NODE_08", "File from {0}");
    }

    @FXML private TabPane tabMain;
    @FXML private TabPane tabsLeft;
    @FXML private SplitPane splitMain;
    @FXML private Tab tabBrowser;
    @FXML private Button btnHome;
    @FXML private Label lblHome;
    @FXML private Label lblInfo;
    @FXML private Label lblStatus;
    @FXML private Button btnNotifs;
    @FXML private ImageView imgStatus;

    private PopupEvents popupEvents;
    private Node loginNode = null;

    // ------------------------------------------------------------------ main window parts

    public static TabPane getTabMain() {
        return me.tabMain;
    }

    public static Button getHomeButton() {
        return me.btnHome;
    }

    public static Label getHomeLabel() {
        return me.lblHome;
    }

    public static Label getInfoLabel() {
        return me.lblInfo;
    }

    public Tab getTabBrowser() {
        return tabBrowser;
    }

    public void setOnlineStatus(Image img) {
        imgStatus.setImage(img == null ? imgOnline : img);
    }

    public boolean isWindowsSidebarVisible() {
        return isSidebarShowing("|Windows");
    }

    public boolean isContactsVisible() {
        return isSidebarShowing("|ContactsList");
    }

    private boolean isSidebarShowing(String id) {
        Tab tab = tabsLeft.getSelectionModel().getSelectedItem();
        // True only when the left pane is open, the selected tab has this id, and that sidebar is
        // not floating in its own window.
        return !s.leftPaneClosed && tab != null && tab.getId().equals(id) && !WM.isFloating(id);
    }

    public void HideSideBar() {
        if (splitMain.getItems().contains(tabsLeft)) {
            // A width of 50 or less is not saved, so the last useful width is kept for
            // showSideBar.
            if (tabsLeft.getWidth() > 50) s.leftPaneSavedWidth = tabsLeft.getWidth();
            splitMain.getItems().remove(tabsLeft);
        }
        s.leftPaneClosed = true;
        Windows.refreshHomeButton();
    }

    private void showSideBar(String id) {
        for (Tab tab : tabsLeft.getTabs()) {
            if (tab.getId().equals(id)) tabsLeft.getSelectionModel().select(tab);
        }
        if (!splitMain.getItems().contains(tabsLeft)) {
            splitMain.getItems().add(0, tabsLeft);
            // Before layout the split pane may report a width of 0, so the stage width is used
            // instead to avoid dividing by zero.
            double width = splitMain.getWidth() > 0 ? splitMain.getWidth() : GarnoNo.stg.getWidth();
            // The divider is the saved width as a fraction, capped at one half. A saved 250 in a
            // 1000-wide split gives 0.25; a saved 700 gives 0.5.
            splitMain.setDividerPositions(Math.min(0.5, s.leftPaneSavedWidth / width));
        }
        s.leftPaneClosed = false;
        if (Windows.instance != null) Windows.refresh(false);
    }

    public void ShowWindows() {
        showSideBar("|Windows");
    }

    public void ShowMessages() {
        showSideBar("|Messages");
    }

    public void ShowLists() {
        showSideBar("|Lists");
    }

    public static void ShowPlayer() {
        // Posted to the FX thread so callers on other threads can use it.
        Platform.runLater(() -> me.showSideBar("|MediaPlayer"));
    }

    // ------------------------------------------------------------------ notifications

    public static void MessageNotify(String strMessage) {
        MessageNotify(strMessage, 10);
    }

    public static void MessageNotify(String strMessage, double delay) {
        MessageNotify(strMessage, null, delay);
    }

    public static void MessageNotify(String strMessage, FTStage stg) {
        MessageNotify(strMessage, stg, 10);
    }

    public static void MessageNotify(String strMessage, FTStage stg, double delay) {
        // A null stage means the main window. The call is posted, so it works from any thread.
        FTStage stage = (stg != null) ? stg : GarnoNo.stg;
        Platform.runLater(() -> stage.MessageNotify(strMessage, delay));
    }

    public static void ErrorNotify(String strMessage) {
        ErrorNotify(strMessage, null);
    }

    public static void ErrorNotify(String strMessage, FTStage stg) {
        FTStage stage = (stg != null) ? stg : GarnoNo.stg;
        Platform.runLater(() -> stage.ErrorNotify(strMessage));
    }

    // text of a system code ("SC_...") with its arguments
    private static String scText(String code, Object... args) {
        String strText = scTexts.get(code);
        if (strText == null) {
            // a code followed by more text, e.g. "SC_NODE_08: file"
            int nPos = code.indexOf(':');
            if (nPos > 0 && scTexts.containsKey(code.substring(0, nPos)))
                return i18n.tr(scTexts.get(code.substring(0, nPos)), args) + code.substring(nPos);
            return i18n.tr(code, args);
        }
        return i18n.tr(strText, args);
    }

    // ------------------------------------------------------------------ windows

    public static boolean checkWindowMemory() {
        // The limit counts tabs and detached windows together, so 150 tabs plus 51 detached
        // windows (201) is refused, as is any open when Utils reports too little free memory.
        if (WM.tabCount() + WM.detached.size() > 200 || !Utils.checkFreeMemory()) {
            ErrorNotify(i18n.tr("Too Many windows open. CLOSE one first"));
            return false;
        }
        return true;
    }

    public void OpenLog(String strFile) {
        OpenLog(strFile, "");
    }

    public void OpenLog(String strFile, String strSearch) {
        // If the log is already open, it is activated and searched again instead of being opened
        // twice.
        if (WM.activate("log#" + strFile)) {
            LogViewer log = LogViewer.allLogs.get(strFile);
            if (log != null) log.search(strSearch);
            return;
        }
        if (!checkWindowMemory()) return;
        try {
            // The FXML must load before setup, because setup takes the controller that this load
            // stores in LogViewer.me.
            Parent root = FXMLLoader.load(LogViewer.class.getResource("LogViewer.fxml"), i18n.getResources());
            LogViewer log = LogViewer.setup(strFile, strSearch);
            Tab tab = new Tab(log.getName());
            tab.setId("log#" + strFile);
            tab.setGraphic(new ImageView(imgTabLog));
            tab.setContent(root);
            // Closing the tab removes the viewer from allLogs so the next OpenLog builds a new
            // one.
            tab.setOnClosed(e -> log.close());
            WM.addTab(tab, log.getName(), WindowManager.WindowType.wtLog, root, "log#" + strFile);
            WM.selectTab(tab);
            WM.checkTabIconify(tab);
        } catch (IOException ex) {
            Log.error(ex);
        }
    }

    public static void setTransfersDirty() {
        if (Transfers.me != null) Transfers.me.refreshDelay();
    }

    // ------------------------------------------------------------------ rooms

    public static void EnterRoom(String strRoom) {
        if (!s.nodeClient.isLogged()) {
            ErrorNotify(i18n.tr("You must be Connected to ENTER #{0}", strRoom));
            return;
        }
        if (WM.ActivateRoom(strRoom, false)) return;
        // The owner tag is compared with the nick exactly, including case.
        boolean blnOwner = rooms.get(strRoom, "owner").equals(s.getNick());
        if (rooms.getBoolean(strRoom, "SecureDirect")) {
            NodeClient.autojoinRooms.add(strRoom);   // hosted here or joined at the key's address
            s.nodeClient.checkAutoJoin();
        } else if (rooms.getBoolean(strRoom, "Private")) {
            if (blnOwner)
                s.nodeClient.openPrivateRoom(Utils.getChannelName(strRoom), rooms.getTags(strRoom));
            else
                s.nodeClient.joinPrivate(strRoom);
        } else {
            s.nodeClient.join(strRoom);
        }
    }

    public static void RequestJoinRoom(String strName, Channel ch) {
        if (!s.nodeClient.isLogged()) {
            ErrorNotify(i18n.tr("You must be Connected to ENTER #{0}", strName));
            return;
        }
        s.nodeClient.join(strName, ch.mode, false, ch.category, true);
    }

    public static void JoinRoom(String strJoinTags) {
        Platform.runLater(() -> me.openChat(strJoinTags));
    }

    // loads a chat window for the join data and adds its tab
    private void openChat(String strData) {
        TagValues tags = new TagValues(strData);
        // Returns early when the room already has a window, so a repeated join only activates it.
        if (WM.ActivateRoom(tags.get("Channel"), false)) return;
        if (!checkWindowMemory()) return;
        try {
            Parent root = FXMLLoader.load(Chat.class.getResource("Chat.fxml"), i18n.getResources());
            Chat chat = Chat.setup(tags);
            String strRoom = chat.getRoomName();
            // A chat counts as auto-joined if its tags say so or if its name matches the client's
            // current auto-join room, ignoring case.
            boolean blnAutoJoin = tags.getBoolean("AutoJoin") || strRoom.equalsIgnoreCase(s.nodeClient.CurrentAutoJoin());
            // With HideAutoJoins on, auto-joined chats are kept without a tab unless the room's
            // ShowAutoJoin flag is set.
            if (blnAutoJoin && o.HideAutoJoins && !rooms.getBoolean(strRoom, "ShowAutoJoin"))
                WM.putHiddenChat(strRoom, root);
            else
                WM.checkTabIconify(WM.addChatTab(root, strRoom, "#" + strRoom, chat, blnAutoJoin));
        } catch (IOException ex) {
            Log.error(ex);
        }
    }

    // ------------------------------------------------------------------ links and clipboard

    public static void handleURL(String strURL) {
        Log.debug("Main::handleURL " + strURL);
        // The chat prefix is 12 characters long; with '#' it is 13. After '#' come encrypted join
        // tags in which ';' stands for '+'. Without '#', the rest with any '#' removed is taken as
        // the room name.
        if (strURL.startsWith("ftopia:chat:")) {
            // a private room's link holds its join tags, encrypted (Chat.handleGetRoomLink)
            if (strURL.startsWith("ftopia:chat:#")) {
                JoinRoom(FastCrypt.Decrypt(strURL.substring(13).replace(";", "+"), "ft-link"));
                return;
            }
            EnterRoom(strURL.substring(12).replace("#", ""));
            return;
        }
        boolean blnWeb = strURL.startsWith("http://") || strURL.startsWith("https://");
        // A web link opens at once only when its domain has a stored "answer" flag in the window
        // settings. Every other link, web or not, gets the confirmation dialog on the FX thread.
        if (blnWeb && WM.windows.getBoolean("<" + Utils.getDomain(strURL), "answer")) {
            openExternalURL(strURL);
            return;
        }
        Platform.runLater(() -> {
            try {
                FXMLLoader loader = new FXMLLoader(OpenExternalURL.class.getResource("OpenExternalURL.fxml"), i18n.getResources());
                Parent root = loader.load();
                ((OpenExternalURL) loader.getController()).setup(strURL);
                GarnoNo.showModalMessage(root);
            } catch (IOException ex) {
                Log.error(ex);
            }
        });
    }

    public static void openExternalURL(String strURL) {
        GarnoNo.getApplication().getHostServices().showDocument(strURL);
    }

    // the program's own snippets are wrapped in <fhtml>
    public static boolean isFTClipboardData(String strHTML) {
        return strHTML != null && strHTML.contains("<fhtml>");
    }

    // ------------------------------------------------------------------ lists and transfers

    public static void AskForList(String strUser) {
        s.nodeClient.AskForList(strUser, "", "", "", 0, true);
    }

    public void InstallSounds(String strFile) {
        String strName = Utils.getFilenameOnly(strFile);
        InputYesNo.create(i18n.tr("Do you want to Install the sounds pack: {0}", strName), result -> {
            if (!result) return;
            File folder = new File(s.homedir + "home/sounds/" + strName);
            try (ZipInputStream zip = new ZipInputStream(Files.newInputStream(new File(strFile).toPath()))) {
                ZipEntry entry;
                while ((entry = zip.getNextEntry()) != null) {
                    File out = new File(folder, entry.getName());
                    // Entries whose canonical path lies outside the pack folder are skipped. The
                    // separator is appended so that a sibling such as "packX" does not pass the
                    // check for "pack".
                    if (!out.getCanonicalPath().startsWith(folder.getCanonicalPath() + File.separator)) continue;
                    if (entry.isDirectory()) {
                        out.mkdirs();
                        continue;
                    }
                    out.getParentFile().mkdirs();
                    try (FileOutputStream os = new FileOutputStream(out)) {
                        zip.transferTo(os);
                    }
                }
                MessageNotify(i18n.tr("Installed SOUNDs Pack: {0}", strName));
            } catch (IOException ex) {
                Log.error(ex);
                ErrorNotify(i18n.tr("Error installing SOUNDs Pack: {0}", strName));
            }
        });
    }

    public void InstallPreset(String strFile) {
        Utils.ForceDirectories(s.home + "data/presets/");
        // The file is copied under its base name with ".css" appended, whatever its own extension
        // was.
        Utils.CopyFileAs(strFile, s.home + "data/presets/" + Utils.getFilenameOnly(strFile) + ".css");
        MessageNotify(i18n.tr("Installed") + ": " + Utils.getFilenameOnly(strFile));
    }

    public void InstallBot(String strFile) {
        Utils.ForceDirectories(s.home + "data/bots/");
        Utils.CopyFileAs(strFile, s.home + "data/bots/" + Utils.getFilenameOnly(strFile) + ".json");
        MessageNotify(i18n.tr("Installed") + ": " + Utils.getFilenameOnly(strFile));
    }

    // ------------------------------------------------------------------ events

    public void deleteEvent(EventInfo event) {
        popupEvents.discard(event);
        // The event leaves the popup list at once, but it moves to the history only when the event
        // list reports that it removed it.
        if (NodeClient.EventList.deleteEvent(event)) NodeClient.EventHistory.addEvent(event);
        popupEvents.setInfo();
    }

    public void ProccessHistoryEvent(EventInfo event) {
        processEvent(event);
    }

    // what accepting an event does
    private void processEvent(EventInfo event) {
        Log.debug("Main::processEvent %s from %s", event.type, event.User);
        switch (event.type) {
            case etInvite:
                JoinRoom(event.Data);
                break;
            case etFile:
                // ExtraInfo holds the sender's address, local address and port, then one more
                // token that is passed on with the file data.
                StringParser sp = new StringParser(event.ExtraInfo);
                String strAddress = sp.GetToken();
                String strLocalAddress = sp.GetToken();
                int nPort = sp.GetTokenInt();
                s.nodeClient.requestFiles(event.User, strAddress, strLocalAddress, nPort, sp.GetToken(), event.Data);
                break;
            case etFriend:
                // Answers with request 220, made of "F1" plus the user and the own image hash
                // after a separator. ExtraInfo "1" also sends a friend request back to that user.
                s.nodeClient.sendRequest(220, "F1" + event.User + StringParser.CH_SEP + s.ImageHash);
                if (event.ExtraInfo.equals("1")) s.nodeClient.RequestFriend(event.User);
                break;
            case etMessage:
                ShowMessages();
                if (!event.User.isEmpty()) Messages.openLastFrom(event.User);
                break;
            case etProfile:
                WM.openProfileTab(event.Data);
                break;
            case etWall:
                WM.openWallTab(event.Data, new TagValues(event.ExtraInfo).get("messageId"), "");
                break;
            default:
                break;
        }
    }

    private void newEvent(EventInfo event) {
        // Each event is added to the popup list. A toast opens only for events that are not silent
        // and only while no other toast shows; accepting it runs processEvent and then
        // deleteEvent.
        popupEvents.add(event);
        if (event.silent || NotifShowing) return;
        try {
            FXMLLoader loader = new FXMLLoader(NotifInfo.class.getResource("NotifInfo.fxml"), i18n.getResources());
            Parent root = loader.load();
            NotifInfo info = loader.getController();
            info.setEvent(event);
            info.setFuture(evt -> {
                processEvent(evt);
                deleteEvent(evt);
            });
            Popup popup = new Popup();
            popup.getContent().add(root);
            popup.setAutoHide(false);
            NotifShowing = true;
            popup.show(GarnoNo.stg);
            // Places the toast at the bottom right of the window. With the stage at x 100 and 1000
            // wide and a toast 300 wide, x = 100 + 1000 - 300 - 20 = 780.
            popup.setX(GarnoNo.stg.getX() + GarnoNo.stg.getWidth() - root.prefWidth(-1) - 20);
            popup.setY(GarnoNo.stg.getY() + GarnoNo.stg.getHeight() - root.prefHeight(-1) - 40);
            // After 12 seconds a toast that is still showing is hidden and the flag cleared.
            Tools.delayRun(12, () -> {
                if (popup.isShowing()) {
                    popup.hide();
                    NotifShowing = false;
                }
            });
        } catch (IOException ex) {
            Log.error(ex);
        }
    }

    // ------------------------------------------------------------------ connection

    public static void connect() {
        // Does nothing while connected. Otherwise it makes sure the GUI callbacks are registered
        // and turns retries on. An empty node list goes to refreshNodes, which saves a new list
        // and calls connect again.
        NodeClient nc = s.nodeClient;
        if (nc.isConnected()) {
            Log.debug("Main::connect  already connected");
            return;
        }
        me.registerNodeClient(nc);
        s.RetryServer = true;

        String strNodes = FastCrypt.DecryptFileToString(s.home + "data/nodelist.dat", "mynodes");
        if (strNodes.isEmpty()) {
            refreshNodes();
            return;
        }
        // The decrypted node list starts with the node address and then its port.
        StringParser sp = new StringParser(strNodes);
        nc.Address = sp.GetToken();
        nc.Port = sp.GetTokenInt();
        Log.debug("Main::connect  to node %s:%d", Utils.maskIP(nc.Address), nc.Port);
        me.setStatusText(i18n.tr("Connecting"));
        try {
            nc.Connect();
        } catch (Exception ex) {
            Log.error(ex);
            me.setStatusText(i18n.tr("Error Connecting"));
        }
    }

    // asks the registration server for the node list, then connects
    private static void refreshNodes() {
        // Answer 241 carries the node list. An empty list only sets the error status; otherwise
        // the list is saved encrypted and connect runs again. Client errors also set the error
        // status.
        Log.debug("Main::refreshNodes  asking %s for the node list", s.RegServer);
        RegUserClient ruc = new RegUserClient();
        ruc.refreshNodes();
        ruc.Register((RegUserClient.CallbackReg) (intCode, strRequest) -> {
            if (intCode == 241) {
                ruc.disconnect();
                if (strRequest.isEmpty()) {
                    me.setStatusText(i18n.tr("Error Connecting"));
                    return;
                }
                FastCrypt.EncryptStringToFile(strRequest, s.home + "data/nodelist.dat", "mynodes");
                connect();
            }
        });
        ruc.Register((BaseClient.Callback) (event, nData) -> {
            if (event == BaseClient.ClientNotify.cnError) me.setStatusText(i18n.tr("Error Connecting"));
        });
        // RegServer is read as "host:port".
        StringParser sp = new StringParser(s.RegServer);
        ruc.Address = sp.GetToken(':');
        ruc.Port = sp.GetTokenInt(':');
        try {
            ruc.Connect();
        } catch (Exception ex) {
            Log.error(ex);
        }
    }

    public static void close() {
        Log.debug("Main::close  quitting");
        // The quit flags are set first so that disconnect handlers and pending retry timers see
        // them and do not reconnect.
        s.FQuitting = true;
        s.Quitting = true;
        BaseClient.ProgramEnding = true;

        FTStage stg = GarnoNo.stg;
        s.maxiMized = stg.isMaximized();
        // The geometry is saved only in the normal state, so a maximized or minimized close keeps
        // the last normal size for the next start.
        if (!stg.isMaximized() && !stg.isIconified()) {
            s.stageX = stg.getX();
            s.stageY = stg.getY();
            s.stageWidth = stg.getWidth();
            s.stageHeight = stg.getHeight();
        }
        // Cleared before Status.save, so the password is written out only when SavePassword is on.
        if (!o.SavePassword) s.Password = "";

        WM.saveWinPositions();
        Messages.close();
        Transfers.save();
        Options.save();
        Status.save();
        ConnectionManager.shutdown();
        s.nodeClient.disconnect();
        Platform.exit();
        System.exit(0);
    }

    private void setStatusText(String strText) {
        Platform.runLater(() -> lblStatus.setText(strText));
    }

    private void showLogin(String strInfo) {
        Platform.runLater(() -> {
            try {
                // The login dialog is reused while its node is still in a scene; otherwise it is
                // loaded and shown again. A non-empty info text is shown in red.
                if (loginNode == null || loginNode.getScene() == null) {
                    loginNode = FXMLLoader.load(LoginDialog.class.getResource("LoginDialog.fxml"), i18n.getResources());
                    GarnoNo.showModalMessage(loginNode);
                }
                if (!strInfo.isEmpty()) {
                    LoginDialog.instance.lblInfo.setStyle("-fx-text-fill: red;");
                    LoginDialog.instance.lblInfo.setText(strInfo);
                }
            } catch (IOException ex) {
                Log.error(ex);
            }
        });
    }

    // registers the GUI callbacks on a node client (a new one is made on each disconnect)
    private void registerNodeClient(NodeClient nc) {
        // The isRegistered check lets connect, initialize and the disconnect handler call this
        // repeatedly without adding the callbacks twice.
        if (nc.isRegistered()) return;
        nc.Register((NodeClient.NodeClientCallback) this::onNodeEvent);
        nc.Register((NodeClient.NodeListCallback) (code, got, total) -> {
            if (RoomBrowser.instance == null) return;
            if (code == CCNotify.ccnListEnd || code == CCNotify.ccnListUpdate)
                Platform.runLater(() -> RoomBrowser.instance.refresh());
        });
    }

    /**
     * Only the two activation codes return the window manager's result, which tells the client
     * whether the room window already exists; every other code returns false.
     */
    private Boolean onNodeEvent(CCNotify code, String strData) {
        Log.debug("Main::onNodeEvent %s", code);
        switch (code) {
            case ccnActivate:
                return WM.ActivateRoom(strData, false);
            case ccnActivateQuery:
                return WM.ActivateRoom(strData, true);
            case ccnConnecting:
                setStatusText(i18n.tr("Connecting"));
                break;
            case ccnKeys:
                setStatusText(i18n.tr("Exchanging Public Keys"));
                break;
            case ccnConnect:
                setStatusText(i18n.tr("Requesting login data..."));
                break;
            case ccnRedirect:
                setStatusText(i18n.tr("Connecting"));
                break;
            case ccnDisconnect:
            case ccnError:
                nodeDisconnected(code == CCNotify.ccnError);
                break;
            case ccnLogged:
                logged();
                break;
            case ccnShowWizard:
                showLogin(i18n.tr("Could not log to the Network\n Please, try registering your user name again"));
                break;
            case ccnKick:
                s.RetryServer = false;
                ErrorNotify(i18n.tr("You have been Kicked from the Server") + " " + strData);
                break;
            case ccnMessage: {
                StringParser sp = new StringParser(strData);
                String strCode = sp.GetToken();
                ErrorNotify(scText(strCode, sp.GetToken()));
                break;
            }
            case ccnNotice:
                MessageNotify(strData);
                break;
            case ccnNotificationEvent: {
                StringParser sp = new StringParser(strData);
                String strUser = sp.GetToken();
                String strCode = sp.GetToken();
                String strArg;
                // When the first token is already a code, the message has no user: the tokens
                // shift by one and the user shows as "<System>".
                if (strUser.startsWith("SC_")) {   // a code without a user
                    strArg = strCode;
                    strCode = strUser;
                    strUser = "<System>";
                } else {
                    strArg = sp.GetToken();
                }
                EventInfo event = new EventInfo();
                event.type = EventInfo.EventType.etNotif;
                event.User = strUser;
                // The user fills {0} and the argument {1}. For example, "SC_NODE_91" with argument
                // 5 gives "<user> gave you a 5 stars Rating".
                event.Data = scText(strCode, strUser, strArg, sp.GetToken());
                event.Time = Utils.now();
                NodeClient.EventList.addEvent(event);
                break;
            }
            case ccnPlaySound:
                if (!o.Chat.DisableSounds && !strData.isEmpty()) Platform.runLater(() -> Tools.play(strData));
                break;
            case ccnPassword:
            case ccnChanPassNeeded:
                // On OK, the join is sent again with the channel data and the entered password as
                // tokens; cancelling sends nothing.
                Platform.runLater(() -> InputQuery.create(i18n.tr("Enter PASSWORD for {0}", strData), "", (bOk, strPass) -> {
                    if (bOk) s.nodeClient.join(StringParser.Tokens(strData, strPass));
                }));
                break;
            case ccnJoin:
            case ccnCreateChat:
                JoinRoom(strData);
                break;
            case ccnListCategories:
                if (RoomBrowser.instance != null) Platform.runLater(() -> RoomBrowser.instance.setupTreeView(strData));
                break;
            case ccnListing:
            case ccnListEnd:
            case ccnListUpdate:
                if (RoomBrowser.instance != null) Platform.runLater(() -> RoomBrowser.instance.refresh());
                break;
            case ccnRoomInfo:
                Platform.runLater(() -> {
                    RoomProperties.saveRoomData(strData);
                    RoomProperties.refresh();
                });
                break;
            case ccnAdminRoomData:
                Platform.runLater(() -> {
                    StringParser sp = new StringParser(strData);
                    while (sp.hasnext()) RoomProperties.saveRoomData(sp.GetLine());
                    MyRooms.refresh();
                });
                break;
            case ccnRoomCreated:
                s.nodeClient.requestAdminRoomsData();
                Platform.runLater(() -> {
                    MyRooms.refresh();
                    EnterRoom(strData);
                });
                break;
            case ccnOpenList:
                Platform.runLater(() -> Lists.OpenList(strData, "", false));
                break;
            case ccnOpenProfile:
                Platform.runLater(() -> WM.openProfileTab(strData));
                break;
            case ccnUserTyping:
                Platform.runLater(() -> Messages.UserTyping(strData));
                break;
            case ccnMessageRead:
                Platform.runLater(() -> Messages.MessageRead(strData));
                break;
            case ccnOpenMessages: {
                String strRoom = new StringParser(strData).GetToken();
                MessageNotify(i18n.tr("#{0} is CLOSED at the moment.  Opening Messages instead", strRoom));
                Platform.runLater(() -> WM.openWallTab(strRoom));
                break;
            }
            case ccnShowFriends:
            case ccnUpdateFriends:
                Platform.runLater(() -> ContactsList.refresh());
                break;
            case ccnOnlineStatus:
                Platform.runLater(() -> ContactsList.setOnlineStatus());
                break;
            case ccnHtmlArrived:
                Platform.runLater(() -> WM.openBrowserTab("|Help", new File(strData).toURI().toString(), i18n.tr("Help")));
                break;
            default:
                break;
        }
        return false;
    }

    private void logged() {
        // Clearing ServerTries makes the next disconnect start the backoff at 5 seconds again.
        s.Connecting = false;
        s.Reconnection = false;
        s.ServerTries = 0;
        setStatusText(i18n.tr("Connected: {0}", s.getNick()));
        Platform.runLater(() -> {
            if (loginNode != null && loginNode.getScene() != null) GarnoNo.hideModalMessage();
            loginNode = null;
            ContactsList.setOnlineStatus();
        });
        Messages.addMessageListener();
        // The connection manager and P2P chat server are started once and kept across
        // reconnections.
        if (!ConnectionManager.isStarted()) {
            ConnectionManager.init(s.getNick(), o.ServerPort);
            P2PChatServer.start();
        }
        s.nodeClient.GetList();
        s.nodeClient.GetListCategories();
        s.nodeClient.CheckFriends();
        s.nodeClient.UserSharing(s.SharedFiles, s.SharedFilesSize);
        s.nodeClient.AutoJoinRooms();
        s.nodeClient.AutoJoinSDCRooms();
        Transfers.restartTransfers();
        getWebAuth();
    }

    private void nodeDisconnected(boolean blnError) {
        s.Connecting = false;
        setStatusText(blnError ? i18n.tr("Error Connecting") : i18n.tr("Disconnected"));
        // No retry while quitting or once retries are off (set by a user disconnect or a kick).
        if (s.FQuitting || !s.RetryServer) return;
        // retry, waiting longer after each failed try
        s.ServerTries++;
        // The delay grows by 5 seconds per failed try, up to one minute: try 1 waits 5 s, try 4
        // waits 20 s, try 12 and later wait 60 s.
        s.WaitRetry = Math.min(5 * s.ServerTries, 60);
        s.Reconnection = true;
        Log.debug("Main: reconnecting in %d seconds (try %d)", s.WaitRetry, s.ServerTries);
        Utils.RunLater(s.WaitRetry * 1000, new TimerTask() {
            @Override
            public void run() {
                // The conditions are checked again when the timer fires, because the user may have
                // quit, disconnected or reconnected in the meantime.
                if (!s.FQuitting && s.RetryServer && !s.nodeClient.isConnected()) connect();
            }
        });
    }

    // web token for the wall services
    public void getWebAuth() {
        Utils.RunInThread(() -> {
            String strResult = Utils.webPostRequest(Utils.webURL("https://chatwall.example/wall/index.php/websvc/getAuth"),
                    "nombre", o.User.Nick, "pass", FastCrypt.HashStr(s.Password));
            // An empty answer keeps the previous token.
            if (!strResult.isEmpty()) s.WallAuth = strResult.trim();
        });
    }

    // registers quietly until the e-mail has been verified
    public void SilentRegistration() {
        // Runs only while a new registration is pending.
        if (!s.NewRegistration) return;
        Log.debug("Main::SilentRegistration  for %s", s.OwnNick);
        RegUserClient ruc = new RegUserClient();
        ruc.Register((RegUserClient.CallbackReg) (intCode, strRequest) -> {
            ruc.disconnect();
            // Code 243 means not yet verified, so it asks again after 20 seconds. Code 205
            // completes the registration: the first token is the auth hash, the rest is saved as
            // the node list, and the pending nick becomes the user's nick before connecting. Other
            // codes end the attempt.
            if (intCode == 243) {
                Tools.delayRun(20, () -> SilentRegistration());
            } else if (intCode == 205) {
                StringParser sp = new StringParser(strRequest);
                s.AuthHash = sp.GetToken();
                s.NewRegistration = false;
                o.User.Nick = s.OwnNick;
                s.OwnNick = "";
                s.setNick(o.User.Nick);
                Options.save();
                Status.save();
                FastCrypt.EncryptStringToFile(sp.toString(), s.home + "data/nodelist.dat", "mynodes");
                getWebAuth();
                connect();
            }
        });
        StringParser sp = new StringParser(s.RegServer);
        ruc.Address = sp.GetToken(':');
        ruc.Port = sp.GetTokenInt(':');
        try {
            ruc.Connect();
        } catch (Exception ex) {
            Log.error(ex);
        }
    }

    // ------------------------------------------------------------------ handlers

    @FXML
    private void handleHomeAction(ActionEvent event) {
        // The home button toggles the Windows sidebar.
        if (isWindowsSidebarVisible()) HideSideBar();
        else ShowWindows();
    }

    @FXML
    private void handleNotifsAction(ActionEvent event) {
        popupEvents.Show();
    }

    @FXML
    private void handleConnectAction(ActionEvent event) {
        // Without both a nick and a password, the login modal is shown instead of connecting.
        if (o.User.Nick.isEmpty() || s.Password.isEmpty()) showLogin("");
        else connect();
    }

    @FXML
    private void handleDisconnectAction(ActionEvent event) {
        // Retries are turned off before the disconnect so nodeDisconnected schedules no reconnect.
        // The client is registered again because a disconnect replaces it with a new one.
        s.RetryServer = false;
        s.nodeClient.disconnect();
        registerNodeClient(s.nodeClient);
        setStatusText(i18n.tr("Disconnected"));
    }

    @FXML
    private void handleChangePasswordAction(ActionEvent event) {
        if (!s.nodeClient.isLogged()) {
            ErrorNotify(i18n.tr("You must be connected to change password"));
            return;
        }
        showDialog("ChangePassword.fxml");
    }

    @FXML
    private void handlePortCheckAction(ActionEvent event) {
        s.FirewallPassed = false;   // the dialog shows this test's result
        if (s.nodeClient.isLogged()) s.nodeClient.requestFirewallTest();
        showDialog("PortCheckDialog.fxml");
    }

    @FXML
    private void handlePreferencesAction(ActionEvent event) {
        WM.openPreferences(0);
    }

    @FXML
    private void handleTransfersAction(ActionEvent event) {
        WM.toggleTransfers();
    }

    @FXML
    private void handleSearchAllAction(ActionEvent event) {
        WM.searchAllRooms();
    }

    @FXML
    private void handleLogSearchAction(ActionEvent event) {
        WM.openLogSearchTab();
    }

    @FXML
    private void handleHelpAction(ActionEvent event) {
        WM.openHelpContext();
    }

    @FXML
    private void handleQuitAction(ActionEvent event) {
        close();
    }

    private void showDialog(String strFXML) {
        try {
            Parent root = FXMLLoader.load(LoginDialog.class.getResource(strFXML), i18n.getResources());
            GarnoNo.showModalMessage(root);
        } catch (IOException ex) {
            Log.error(ex);
        }
    }

    // loads a sidebar view into its tab and registers it as a window
    private void loadSidebar(String strId, String strFXML) {
        for (Tab tab : tabsLeft.getTabs()) {
            // Tabs are matched by id. If the load fails, the tab stays empty and is not registered
            // as a window.
            if (!tab.getId().equals(strId)) continue;
            try {
                Parent content = FXMLLoader.load(Main.class.getResource(strFXML), i18n.getResources());
                tab.setContent(content);
                WM.putWindow(strId, WindowManager.WindowType.wtSpecial, content);
            } catch (IOException ex) {
                Log.error(ex, "Main: error loading %s", strFXML);
            }
        }
    }

    // called by GarnoNo once the window shows
    void afterShow() {
        WM.checkFloatingSidebars();
        // Re-applies the saved closed state of the left pane after the window shows.
        if (s.leftPaneClosed) HideSideBar();
        // A pending registration comes first; otherwise it connects when auto-connect is on and a
        // nick and password are saved; in all other cases the login modal opens.
        if (s.NewRegistration) {
            SilentRegistration();
        } else if (o.AutoConnect && !o.User.Nick.isEmpty() && !s.Password.isEmpty()) {
            connect();
        } else {
            showLogin("");
        }
    }

    @Override
    public void initialize(URL url, ResourceBundle rb) {
        me = this;
        WM.setTabs(tabMain, tabsLeft);
        tabMain.setSide(o.TabsBottom ? Side.BOTTOM : Side.TOP);
        lblHome.setVisible(false);
        lblInfo.setVisible(false);
        setOnlineStatus(null);

        try {
            Parent browser = FXMLLoader.load(Main.class.getResource("RoomBrowser.fxml"), i18n.getResources());
            tabBrowser.setContent(browser);
        } catch (IOException ex) {
            Log.error(ex, "Main: error loading RoomBrowser.fxml");
        }
        tabBrowser.setId("|Rooms");
        // The tab keeps its original text in its user data.
        tabBrowser.setUserData(tabBrowser.getText());
        tabBrowser.setGraphic(new ImageView(imgTabPublic));

        loadSidebar("|Windows", "Windows.fxml");
        loadSidebar("|ContactsList", "ContactsList.fxml");
        loadSidebar("|Lists", "Lists.fxml");
        loadSidebar("|Messages", "Messages.fxml");
        loadSidebar("|MediaPlayer", "MediaPlayer.fxml");
        tabsLeft.getSelectionModel().selectedItemProperty().addListener((obs, oldTab, newTab) -> {
            if (Windows.instance != null) Windows.refresh(false);
            // the contacts list is only rebuilt while it shows
            if (ContactsList.instance != null && isContactsVisible()) ContactsList.instance.refreshList(false);
        });
        tabMain.getSelectionModel().selectedItemProperty().addListener((obs, oldTab, newTab) -> {
            // Keeps the Windows sidebar's selection in step with the selected main tab.
            if (newTab != null && Windows.instance != null) Windows.select(newTab.getId());
        });

        popupEvents = new PopupEvents(btnNotifs);
        popupEvents.Register(this::processEvent);
        // Events may arrive from network threads, so newEvent is posted to the FX thread.
        NodeClient.EventList.register(event -> Platform.runLater(() -> newEvent(event)));

        registerNodeClient(s.nodeClient);

        DownloadManager.getInstance().register(new DownloadManager.TransferCallback() {
            @Override
            public void onTransferAdded(FileTransfer transfer) {
                if (Transfers.me != null) Transfers.me.transferAdded(transfer);
            }

            @Override
            public void onTransferStarted(FileTransfer transfer) {
                if (Transfers.me != null) Transfers.me.transferStarted(transfer);
            }

            @Override
            public void onTransferProgress(FileTransfer transfer) {
                // Progress only marks the transfer for a later refresh; the transfers view is not
                // called on every progress update.
                transfer.FNeedRefresh = true;
            }

            @Override
            public void onTransferError(FileTransfer transfer) {
                if (Transfers.me != null) Transfers.me.transferError(transfer);
            }

            @Override
            public void onTransferComplete(FileTransfer transfer) {
                if (Transfers.me != null) Transfers.me.transferCompleted(transfer);
                else setTransfersDirty();
            }

            @Override
            public void onServerNotify(String strMessage) {
                MessageNotify(strMessage);
            }
        });

        ConnectionManager.getInstance().register((cmNotify, strData) -> {
            // "1" reports optimal P2P connectivity; any other value reports limited connectivity.
            MessageNotify(strData.equals("1") ? i18n.tr("P2P: Connectivity optimal") : i18n.tr("P2P: Limited connectivity"));
            return true;
        });

        P2PInstanceServer.getInstance().setCallback(new P2PInstanceServer.InstanceCallback() {
            @Override
            public void onInstanceStarted() {
                Platform.runLater(() -> GarnoNo.show());
            }

            @Override
            public void onInstanceParams(TagValues params) {
                // the parameters of a second launch: room links
                for (int i = 1; params.tagExists("p" + i); i++) {
                    String strParam = params.get("p" + i);
                    if (strParam.startsWith("ftopia:")) handleURL(strParam);
                }
            }
        });
    }
}
