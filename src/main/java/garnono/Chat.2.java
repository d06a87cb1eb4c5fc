/*
 * JavaFX controller for one chat room view that turns menu and keyboard actions into commands for
 * the room's ChatClient. Most user actions first read the selected nick, reject a missing
 * selection and, for operator actions, check the target's mode. They then send a raw operator
 * command and announce the action to the room as a line. A static map of open rooms links the
 * instances: invite menus, searches across all public rooms and the static focus helpers all go
 * through it. The class also saves and opens logs, detaches or re-attaches its window, and answers
 * index requests by sending list metadata to a single user.
 */
package garnono;
import java.io.File;
import java.util.HashMap;
import javafx.application.Platform;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.event.ActionEvent;
import javafx.event.Event;
import javafx.event.EventHandler;
import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.CheckMenuItem;
import javafx.scene.control.Menu;
import javafx.scene.control.MenuItem;
import javafx.scene.control.TextField;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyEvent;
import javafx.scene.layout.AnchorPane;
import org.norlenix.core.model.Contacts;
import org.norlenix.core.model.FTList;
import org.norlenix.core.model.FileLists;
import org.norlenix.core.model.Options;
import org.norlenix.core.model.Rooms;
import org.norlenix.core.model.Status;
import org.norlenix.core.model.User;
import org.norlenix.core.network.Base;
import org.norlenix.core.network.client.ChatClient;
import org.norlenix.core.network.client.P2PFileClient;
import org.norlenix.core.util.FTLog;
import org.norlenix.core.util.FastCrypt;
import org.norlenix.core.util.Log;
import org.norlenix.core.util.StringParser;
import org.norlenix.core.util.Utils;
import org.norlenix.gui.ChatUser;
import org.norlenix.gui.InputQuery;
import org.norlenix.gui.InputYesNo;
import org.norlenix.gui.Tools;
import org.norlenix.gui.WindowManager;
import org.norlenix.gui.popup.PopupIcons;
import org.norlenix.voice.VoicePost;

public class Chat implements Initializable {

    /**
     * Shared by every instance. Invite menus, "@" searches and the static focus helpers iterate
     * its values, so a room that is not in it can't be invited to, searched or refocused from
     * elsewhere.
     */
    public static final HashMap<String, Chat> allRooms = new HashMap<>();

    private PopupIcons popup;
    private FTList list;
    private final ObservableList<ChatUser> userList = FXCollections.observableArrayList();

    private ChatClient chatClient;
    private String FChannel;
    /**
     * Starts empty. The invite menu compares it with the selected nick to choose between the lock
     * and unlock labels.
     */
    private String FWhisperLock = "";
    /**
     * handleClearChat sets this back to zero and hides the mentions button.
     */
    private Integer FMentionsCount = 0;
    /**
     * handleSaveLog checks this together with FAllowLog to decide whether a manual save is needed
     * or allowed.
     */
    private Boolean FLog = false;
    private Boolean FPrivateRoom = false;
    /**
     * floatWindow flips this, and setDetached forces it to true. showModal reads it to choose the
     * detached stage over the main one.
     */
    private Boolean Floating = false;
    private Boolean FAllowLog = true;
    /**
     * When this is false, both invite menus are disabled and handleInviteMenuShow adds no room
     * entries to them.
     */
    private Boolean FAllowInvites = true;

    @FXML
    private AnchorPane pnlUsers;

    final Options o = Options.getInstance();
    final Status s = Status.getInstance();
    static final Rooms rooms = Rooms.getInstance();
    static final Contacts contacts = Contacts.getInstance();
    static final FileLists fileLists = FileLists.getInstance();
    static final WindowManager WM = WindowManager.getInstance();
    @FXML
    private Button btnMentions;
    @FXML
    private Menu miInvite;
    @FXML
    private Menu mnuOperator;
    @FXML
    private MenuItem mnuAddToFavs;
    @FXML
    private MenuItem miWhisper;
    @FXML
    private MenuItem miWhisperLock;
    @FXML
    private MenuItem miPing;
    @FXML
    private MenuItem miIgnoreUser;
    @FXML
    private MenuItem miBanUser;
    @FXML
    private MenuItem miSoundAlert;
    @FXML
    private MenuItem miSendFile;
    @FXML
    private MenuItem miSendMessage;
    @FXML
    private MenuItem miGetList;
    @FXML
    private MenuItem miAddContacts;
    @FXML
    private CheckMenuItem mnuFloat;
    @FXML
    private TextField searchField;

    /**
     * Maps a nick to the list name or file last retrieved from that user. getList reads it to
     * switch to an already open list tab instead of requesting the list again.
     */
    HashMap<String, String> retrievedLists = new HashMap<>();

    /**
     * Context-menu counterpart of mnuOperator. handleInviteMenuShow keeps its enabled state the
     * same as the FXML menu's.
     */
    final Menu cmOperator = new Menu(Main.i18n.tr("Operator"));

    /**
     * Context-menu counterpart of miInvite. Both menus are cleared and refilled together each time
     * the menus are shown.
     */
    final Menu mnuInvite = new Menu(Main.i18n.tr("Invite"));
    /**
     * Cleared along with the chat view in handleClearChat, so no entry outlives the content it
     * belongs to.
     */
    HashMap<Integer, VoicePost> voiceposts = new HashMap<>();
    /**
     * Set to false in setDetached before fixShowing runs.
     */
    private Boolean FAdjustDone = true;

    /**
     * Rebuilds menu labels, enabled states and invite entries every time the menu is shown, so
     * they always match the current selection. Both invite menus are cleared first, so entries
     * from earlier openings are not duplicated.
     */
    @FXML
    private void handleInviteMenuShow(Event event) {
        final String strChannel = FChannel;
        final String strUser = GetSelectedUser();
        // The match ignores case. A null selection counts as not being the user, so those items
        // stay enabled when nothing is selected.
        final Boolean isMe = (strUser != null && strUser.equalsIgnoreCase(o.User.Nick));
        miInvite.getItems().clear();
        mnuInvite.getItems().clear();
        mnuAddToFavs.setText(rooms.getBoolean(FChannel, "Favourite") ? Main.i18n.tr("Edit Room in Favourites") : Main.i18n.tr("Add Room to Favourites"));
        miAddContacts.setText(contacts.exist(strUser) ? Main.i18n.tr("Edit Contact") : Main.i18n.tr("Add to Contacts"));
        miWhisperLock.setText(!FWhisperLock.equals(strUser) ? Main.i18n.tr("Whisper Lock") : Main.i18n.tr("Unlock Whisper"));
        mnuAddToFavs.setVisible(!isPrivateChat());
        miPing.setDisable((strUser == null && isMe));
        miInvite.setDisable(isMe || !FAllowInvites);
        mnuInvite.setDisable(isMe || !FAllowInvites);
        mnuOperator.setDisable(isMe);
        cmOperator.setDisable(isMe);
        miSendFile.setDisable(isMe);
        miGetList.setDisable(isMe);
        miWhisper.setDisable(isMe);
        miWhisperLock.setDisable(isMe);
        miSendMessage.setDisable(isMe);
        miSoundAlert.setDisable(isMe);
        miIgnoreUser.setDisable(isMe);
        miBanUser.setDisable(isMe);

        // Each entry captures the target nick and the room's private/DCC flags at the moment the
        // menu is built. An invite therefore uses the selection as it was when the menu opened.
        if (FAllowInvites) {
            // one invite entry per other open room, in both the menu bar and the context menu
            for (Chat chat : Chat.allRooms.values()) {
                String strRoom = chat.getRoomName();
                boolean blnPrivate = chat.FPrivateRoom;
                boolean blnDCC = chat.isDCC();
                // The current room is skipped, so a user is only offered invites to other open
                // rooms.
                if (!strRoom.equals(strChannel)) {
                    MenuItem item1 = new MenuItem(strRoom);
                    // A JavaFX MenuItem can belong to only one menu at a time, so each room gets
                    // two items that share one handler.
                    MenuItem item2 = new MenuItem(strRoom);

                    EventHandler<ActionEvent> actionHandler = action -> sendRoomInvite(strUser, chat, strRoom,
                            blnPrivate, blnDCC, action);
                    item1.setOnAction(actionHandler);
                    item2.setOnAction(actionHandler);
                    miInvite.getItems().add(item1);
                    mnuInvite.getItems().add(item2);
                }
            }
        }
    }

    /**
     * Refuses when no user is selected or the target is a moderator. After the reason dialog is
     * confirmed, it announces OPKI with the reason to the room and then sends the KI command,
     * built from the channel and nick joined by CH_SEP. Cancelling sends nothing.
     */
    @FXML
    private void handleOperatorKick(ActionEvent event) {
        final String strUser = GetSelectedUser();
        if (strUser == null) {
            Main.ErrorNotify(Main.i18n.tr("Select a user first"), getStage());
            return;
        }
        if (isModerator(strUser)) {
            Main.ErrorNotify(Main.i18n.tr("User {0} is an Operator", strUser), getStage());
            return;
        }

        Tools.play(o.Sound.System);
        InputQuery.create(Main.i18n.tr("{0}: Enter Kick reason", strUser), getStage(), (bOk, strReason) -> {
            if (bOk) {
                Log.debug("Chat::Kicking %s from #%s  for %s", strUser, FChannel, strReason);
                SendLine(StringParser.Tokens("<sep>", "OPKI", strUser, strReason));
                chatClient.Operator("KI" + FChannel + StringParser.CH_SEP + strUser);
            }
        });
    }

    /**
     * Sends the KB command as soon as the reason is confirmed. Two seconds later it announces OPKB
     * with the reason and sends a KI kick for the same nick, so the ban is issued before the kick.
     */
    @FXML
    private void handleOperatorKickBan(ActionEvent event) {
        final String strUser = GetSelectedUser();
        if (strUser == null) {
            Main.ErrorNotify("Select a user first", getStage());
            return;
        }
        if (isModerator(strUser)) {
            Main.ErrorNotify(Main.i18n.tr("User {0} is an Operator", strUser), getStage());
            return;
        }

        Tools.play(o.Sound.System);
        InputQuery.create(Main.i18n.tr("{0}: Enter BAN reason", strUser), getStage(), (bOk, strReason) -> {
            if (bOk) {
                chatClient.Operator("KB" + FChannel + StringParser.CH_SEP + strUser);
                Tools.delayRun(2.0, () -> {
                    SendLine(StringParser.Tokens("<sep>", "OPKB", strUser, strReason));
                    chatClient.Operator("KI" + FChannel + StringParser.CH_SEP + strUser);
                });
            }
        });
    }

    /**
     * Acts only when the user lacks mode "o", so giving ops twice sends nothing. Outside private
     * chats it then saves the room's admins to the wall.
     */
    @FXML
    private void handleOperatorGiveOps(ActionEvent event) {
        final String strUser = GetSelectedUser();
        if (strUser == null) {
            Main.ErrorNotify(Main.i18n.tr("Select a user first"), getStage());
            return;
        }
        final User user = getUser(strUser);
        if (!Base.isMode(user.Mode, "o")) {
            chatClient.Operator("GO" + FChannel + StringParser.CH_SEP + strUser);
            SendLine(StringParser.Tokens("<sep>", "OPGO", strUser));
            if (!isPrivateChat()) {
                RoomProperties.SaveAdminsInWall(FChannel);
            }
        }
    }

    /**
     * Mirror of handleOperatorGiveOps. It acts only when the user currently has mode "o", and it
     * saves the admins to the wall in non-private rooms.
     */
    @FXML
    private void handleOperatorTakeOps(ActionEvent event) {
        final String strUser = GetSelectedUser();
        if (strUser == null) {
            Main.ErrorNotify(Main.i18n.tr("Select a user first"), getStage());
            return;
        }
        final User user = getUser(strUser);
        if (Base.isMode(user.Mode, "o")) {
            chatClient.Operator("TO" + FChannel + StringParser.CH_SEP + strUser);
            SendLine(StringParser.Tokens("<sep>", "OPTO", strUser));
            if (!isPrivateChat()) {
                RoomProperties.SaveAdminsInWall(FChannel);
            }
        }
    }

    /**
     * Same pattern as giving ops, but for mode "H". The admins saved to the wall are not changed.
     */
    @FXML
    private void handleOperatorGiveHelper(ActionEvent event) {
        final String strUser = GetSelectedUser();
        if (strUser == null) {
            Main.ErrorNotify(Main.i18n.tr("Select a user first"), getStage());
            return;
        }
        final User user = getUser(strUser);
        if (!Base.isMode(user.Mode, "H")) {
            chatClient.Operator("GH" + FChannel + StringParser.CH_SEP + strUser);
            SendLine(StringParser.Tokens("<sep>", "OPGH", strUser));
        }
    }

    /**
     * Acts only when the user currently has mode "H". It sends TH and announces OPTH.
     */
    @FXML
    private void handleOperatorTakeHelper(ActionEvent event) {
        final String strUser = GetSelectedUser();
        if (strUser == null) {
            Main.ErrorNotify(Main.i18n.tr("Select a user first"), getStage());
            return;
        }
        final User user = getUser(strUser);
        if (Base.isMode(user.Mode, "H")) {
            chatClient.Operator("TH" + FChannel + StringParser.CH_SEP + strUser);
            SendLine(StringParser.Tokens("<sep>", "OPTH", strUser));
        }
    }

    /**
     * After confirmation, it sends an OPCR control message to the room, applies it locally through
     * CtrlMsg, and only then sends the CR operator command.
     */
    @FXML
    private void handleOperatorCloseRoom(ActionEvent event) {
        InputYesNo.create(Main.i18n.tr("Are you sure that you want CLOSE the room?"), getStage(), result -> {
            if (result) {
                chatClient.SendChatMsg(StringParser.Tokens(FChannel, "CTRL", s.getNick()),
                        StringParser.Tokens("OPCR", "<sep>"));
                CtrlMsg(s.getNick(), "OPCR");  //self
                chatClient.Operator("CR" + FChannel);
            }
        });
    }

    /**
     * Does nothing for a user who has mode "o", so operators can't be gagged.
     */
    @FXML
    private void handleOperatorGag(ActionEvent event) {
        final String strUser = GetSelectedUser();
        if (strUser == null) {
            Main.ErrorNotify(Main.i18n.tr("Select a user first"), getStage());
            return;
        }
        final User user = getUser(strUser);
        if (!Base.isMode(user.Mode, "o")) {
            chatClient.Operator("GA" + FChannel + StringParser.CH_SEP + strUser);
            SendLine(StringParser.Tokens("<sep>", "OPGA", strUser));
        }
    }

    /**
     * Unlike gag, no mode check is done here. UG and OPUG are sent for whichever user is selected.
     */
    @FXML
    private void handleOperatorUngag(ActionEvent event) {
        final String strUser = GetSelectedUser();
        if (strUser == null) {
            Main.ErrorNotify(Main.i18n.tr("Select a user first"), getStage());
            return;
        }
        chatClient.Operator("UG" + FChannel + StringParser.CH_SEP + strUser);
        SendLine(StringParser.Tokens("<sep>", "OPUG", strUser));
    }

    /**
     * Besides clearing the view through a script call, it drops stored voice posts and resets the
     * mention counter so nothing stale stays around.
     */
    @FXML
    private void handleClearChat(ActionEvent event) {
        JSViewRun("setcurline(' ')");
        voiceposts.clear();
        FocusEditor(true);
        FMentionsCount = 0;
        btnMentions.setVisible(false);
    }

    @FXML
    private void handleEditCustomColors(ActionEvent event) {
        editCustomColors();
    }

    @FXML
    private void handleGetList(ActionEvent event) {
        final String strUser = GetSelectedUser();
        if (strUser == null) {
            Main.ErrorNotify(Main.i18n.tr("Select a user first"), getStage());
            return;
        }
        getList(strUser);
    }

    /**
     * A floating room shows the message on its own detached stage. If no stage is registered under
     * "#" plus the channel, it falls back to the main stage.
     */
    private void showModal(Node content) {
        if (Floating) {
            FTStage stg = WM.detached.get("#" + FChannel);
            if (stg != null) {
                stg.showModalMessage(content);
            } else {
                GarnoNo.showModalMessage(content);
            }
        } else {
            GarnoNo.showModalMessage(content);
        }
    }

    /**
     * Uses the detached stage's focus when one exists, otherwise the main window's focus.
     */
    private Boolean isFocused() {
        FTStage stg = WM.detached.get("#" + FChannel);
        return (stg == null) ? GarnoNo.getStage().isFocused() : stg.isFocused();

    }

    /**
     * Returns null for a docked room, so the notifications in this class then receive null as
     * their owner stage.
     */
    private FTStage getStage() {
        return WM.detached.get("#" + FChannel);
    }

    /**
     * Returns false when the nick is not a known user, when that user's list tab is already open,
     * or when no transfer client could be created. It returns true only after a request has
     * started and its future has been attached.
     */
    public Boolean getList(String strUser) {
        final User user = getUser(strUser);
        if (user == null) {
            return false;
        }

        String strList = retrievedLists.get(strUser);
        if (strList != null) {
            // Stored values may be file names. The .ftlist or .ftmeta file is reduced to its bare
            // name so that "&" plus the name matches the tab.
            if (strList.endsWith(".ftlist") || strList.endsWith(".ftmeta")) {
                strList = Utils.getFilenameOnly(strList);
            }
            if (WM.selectTab("&" + strList)) {
                return false;  //list is already open
            }
        }

        final String strMode = user.Mode;
        Log.debug("Chat: requesting list of files from %s, mode=%s", strUser, strMode);
        SystemMsg(Main.i18n.tr("Requesting Files List from {0}", strUser));
        P2PFileClient listclient = chatClient.AskForList(strUser, strMode, FChannel, user.Address, user.LocalAddress,
                user.ServerPort, true);

        if (listclient == null) {
            return false;
        }
        // The future is attached after the client is returned, and it handles the finished
        // transfer for this nick.
        listclient.setFuture(new ListTransferFutureImpl(strUser, listclient));
        return true;
    }

    /**
     * Updates both the option flag and the status room and saves both, so the preference survives
     * a restart.
     */
    @FXML
    private void handleShowRoom2Contacts(ActionEvent event) {
        o.ShowMyRoom = true;
        s.ShowContactsRoom = FChannel;
        Status.save();
        Options.save();
        SetLastChatRoom(FChannel);
        Main.MessageNotify(Main.i18n.tr("{0} is now preferred to show in Contacts.", FChannel), getStage(), 4.0);

    }

    /**
     * Refuses when logging is already on and allowed, or when the room forbids logging. Otherwise
     * it writes a header line with the user count and time under home/log/<channel>/<channel>,
     * then appends the whole view HTML through addLog.
     */
    @FXML
    private void handleSaveLog(ActionEvent event) {
        if (FLog && FAllowLog) {
            Main.MessageNotify(Main.i18n.tr("Room is already being logged.  Open the Log in the Chat Menu or use 'View Log' from this menu"), getStage(), 7.0);
            return;
        }
        if (!FAllowLog) {
            Main.MessageNotify(Main.i18n.tr("This room does NOT allow Logging."), getStage(), 5.0);
            return;
        }

        new FTLog(s.home + "log" + File.separator + FChannel + File.separator + FChannel).addLine(
                "<div  class=\"system\">" + Main.i18n.tr("Saving log  of #{0} with {1} user(s) at {2}",
                FChannel, userList.size(), Tools.getTimestamp()));

        final String html = (String) JSViewRun("gethtml()");
        addLog(html);
        Main.MessageNotify(Main.i18n.tr("Log was SAVED to disk"), getStage(), 3.0);
    }

    @FXML
    private void handleViewLog(ActionEvent event) {
        // Uses the same base path handleSaveLog gives to FTLog, with .ftlog added.
        String logname = s.home + "log" + File.separator + FChannel + File.separator + FChannel + ".ftlog";
        // keep the first three characters, replace any other ':' in the path
        logname = logname.substring(0, 3) + logname.substring(3).replace(":", "_");
        Log.debug("Chat: View Log: " + logname);
        if (!Utils.FileExists(logname)) {
            Main.MessageNotify(Main.i18n.tr("There is no Log file for this room, enable logging or save the log first"), getStage());
            return;
        }
        Main.me.OpenLog(logname);
    }

    @FXML
    private void handleDetachWindow(ActionEvent event) {
        floatWindow();
    }

    /**
     * Toggles between detached and docked. On re-attach, the user panel is pinned to its minimum
     * width and its maximum is raised back to 250 five seconds later. The popup offset returns to
     * 170, and the editor gets a deferred focusFix. The window manager is told the final state in
     * both cases.
     */
    public void floatWindow() {
        Floating = !Floating;
        if (Floating) {
            setDetached();
        } else { //house back to maincontainer
            Log.debug("Chat::handleDetachWindow  Re-ataching: #" + FChannel);
            WM.attachTab("#" + FChannel);
            pnlUsers.setMaxWidth(pnlUsers.getMinWidth());
            pnlUsers.setPrefWidth(pnlUsers.getMinWidth());
            Tools.delayRun(5.0, () -> pnlUsers.setMaxWidth(250));

            popup.setOffsets(170, 390);
            Platform.runLater(() -> {
                JSEditRun("focusFix()");
            });
        }

        WM.setFloating("#" + FChannel, Floating);
    }

    /**
     * Forces the floating state instead of toggling it, so it can be called when the room is
     * already floating. It also keeps the mnuFloat check mark in step.
     */
    public void setDetached() {
        FAdjustDone = false;
        fixShowing();
        WM.detachTab("#" + FChannel);
        popup.setOffsets(155, 390);
        Floating = true;
        mnuFloat.setSelected(Floating);
    }

    @FXML
    private void handleSearchKeyTyped(KeyEvent event) {
        if (event.getCode() == KeyCode.ENTER) {
            String search = searchField.getText().toLowerCase();

            if (search.length() < 3) {
                Main.MessageNotify(Main.i18n.tr("You must enter at least 3 letters to search."), getStage(), 3.0);
                return;
            }

            if (SearchResults.isSearchTab(search, FChannel)) {
                activateSearchTab(search);
                return;
            }
            SearchResults.resetSearch(search, FChannel);

            // An "@" term loses its prefix and is sent to every public room with one shared random
            // id, so all replies can be grouped. A plain term goes only to this room, with no id.
            if (search.startsWith("@")) {
                search = search.substring(1);
                final String strId = "@" + FastCrypt.generateKey();

                for (Chat chat : allRooms.values()) {
                    if (chat.isPublic()) {
                        chat.Search(search, strId);
                    }
                }
            } else {
                SendLine(StringParser.CH_SEP + "SR" + StringParser.CH_SEP + search);
            }
            searchField.setText("");
        }
    }

    /**
     * Sends an SR line to this room with a leading separator, the lowercased term and the search
     * id, all joined by CH_SEP.
     */
    public void Search(final String strSearch, String searchID) {
        SendLine(StringParser.CH_SEP + "SR" + StringParser.CH_SEP
                + strSearch.toLowerCase() + StringParser.CH_SEP + searchID);
    }

    @FXML
    private void handleSearchClearAction(ActionEvent event) {
        searchField.setText("");
        searchField.requestFocus();
    }

    /**
     * Runs fixHiding and then fixShowing on every open room, and focuses the editor only in the
     * room named by the current chat tab. Any exception is logged and stops the loop, so rooms
     * after the failing one are skipped.
     */
    public static void adjustAfterShowing() {
        try {
            String current = WM.getCurrentChatTab();
            for (Chat chat : Chat.allRooms.values()) {
                chat.fixHiding();
                chat.fixShowing();
                if (chat.getRoomName().equals(current)) {
                    chat.FocusEditor(false);
                }
            }
        } catch (Exception e) {
            Log.error(e);
        }
    }

    /**
     * Runs focusFix in the editor of every open room. Exceptions are logged and stop the loop.
     */
    public static void fixCurrenChatFocus() {
        try {
            WM.getCurrentChatTab();

            for (Chat chat : Chat.allRooms.values()) {
                chat.JSEditRun("focusFix()");
            }
        } catch (Exception e) {
            Log.error(e);
        }
    }

    private void SendRoomIndex(final String strUser, Boolean blnAll) {
        /*
         * blnAll :   true = all rooms, false=only this room
         *
         * only lists with metadata are offered for Indexing.
         */
        Log.info("Chat::SendRoomIndex   #%s, requester: %s,  allrooms=%s", FChannel, strUser, blnAll);

        // Fast path: a cached plain list that already has metadata is sent as a single I1 reply,
        // provided Index.checkIndex allows it for the requester.
        if (list != null && !list.isMeta() && list.isMetaData()) { // This room IS indexed already
            if (!Index.checkIndex(strUser, list.getName())) {
                return;
            }
            SendControlLineToUser(strUser, StringParser.Tokens("<sep>", "IR", blnAll, "I1", FChannel, list.getName(), list.metadata.export()));
        } else {
            String strList = "";
            if (rooms.isProperty(FChannel, "List")) {  //Room has list preference already?
                strList = rooms.get(FChannel, "List");
            }
            // An empty value, or "<default>" in either translated or plain form, falls back to the
            // list set under the "#default" contact's ListToSend.
            if (strList.isEmpty() || strList.equals(Main.i18n.tr("<default>")) || strList.equals("<default>")) {
                strList = contacts.get("#default", "ListToSend");  //get default default
            }

            Log.debug("Chat::SendRoomIndex  Initializing list for room: [%s]", strList);

            // Stores the chosen list in the field, so a later request from any user can take the
            // fast path once metadata is loaded.
            list = fileLists.getItem(strList.trim());
            if (list == null) {
                Log.error("Chat:SendRoomIndex  list not found: " + strList);
                return;
            }

            if (!list.isMeta() && !Index.checkIndex(strUser, strList)) {
                return;
            }
            list.setMine(true);
            // For a meta list, one reply is built with a name and metadata pair per line for each
            // sub-list. Sub-lists that fail checkIndex, are not found, or still have no metadata
            // after loading are left out.
            if (list.isMeta()) { //Build a package of MetaData
                StringParser results = new StringParser();
                results.addToken("IR");
                results.addToken(blnAll);
                results.addToken("I1");
                results.addToken(FChannel);

                for (FTList l : list.lists) {
                    if (!Index.checkIndex(strUser, l.getName())) { //should not go in results
                        continue;
                    }
                    FTList lst = fileLists.getItem(l.getName());
                    if (lst == null) {
                        continue;
                    }
                    lst.loadMetadata(false);
                    if (lst.isMetaData()) {
                        results.addToken(lst.getName());
                        results.addToken(lst.metadata.export());
                        results.addLine();
                    } else {
                        Log.error("Chat:SendRoomIndex  List (in Meta) has no metadata: " + lst.getName());
                    }
                }

                SendControlLineToUser(strUser, StringParser.CH_SEP + results.toString());
            } else { //not a Meta  and has no metadata
                // A plain list without metadata has it loaded with the true flag before it is
                // exported and sent.
                list.loadMetadata(true);
                SendControlLineToUser(strUser, StringParser.Tokens("<sep>", "IR", blnAll, "I1", FChannel, list.getName(), list.metadata.export()));
            }
        }
    }

    /**
     * Hands the results to Index together with this room's channel, so they are filed under the
     * room and the user who sent them.
     */
    private void ProccessIndexResults(String strUser, StringParser results) {
        Index.FeedResults(FChannel, strUser, results);
    }
}
