/*
 * Drives the messages panel: it keeps an active message store and a lazily loaded archived store,
 * groups their messages into conversations, and lists one entry per conversation. Incoming traffic
 * from the node client listener arrives as headers first, which are added to msgList and answered
 * with body requests, and then as bodies that are routed to open conversation threads.
 * displayConversations filters and sorts conversation starters by latest reply on a worker thread
 * and fills the shared observable list of codes that MessageCell renders. Edits only raise save
 * flags, which a one-minute timer writes to disk, and close() writes any that are pending.
 * initialize must run first, because it sets the static me that many static methods read.
 */
package garnono;

import java.awt.MouseInfo;
import java.awt.Point;
import java.io.IOException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.ResourceBundle;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;
import java.util.regex.Pattern;

import javafx.application.Platform;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.event.ActionEvent;
import javafx.event.Event;
import javafx.fxml.FXML;
import javafx.fxml.FXMLLoader;
import javafx.fxml.Initializable;
import javafx.geometry.Insets;
import javafx.scene.Parent;
import javafx.scene.control.Button;
import javafx.scene.control.CheckMenuItem;
import javafx.scene.control.ContextMenu;
import javafx.scene.control.Label;
import javafx.scene.control.ListCell;
import javafx.scene.control.ListView;
import javafx.scene.control.MenuButton;
import javafx.scene.control.MenuItem;
import javafx.scene.control.SelectionMode;
import javafx.scene.control.SeparatorMenuItem;
import javafx.scene.control.SingleSelectionModel;
import javafx.scene.control.Tab;
import javafx.scene.control.TextField;
import javafx.scene.control.Tooltip;
import javafx.scene.effect.Bloom;
import javafx.scene.effect.DropShadow;
import javafx.scene.effect.Effect;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyEvent;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.AnchorPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Pane;
import javafx.scene.layout.VBox;
import javafx.scene.paint.Color;
import javafx.scene.text.Font;
import javafx.scene.text.FontWeight;
import javafx.stage.Stage;
import javafx.util.Callback;
import javafx.util.Duration;

import org.controlsfx.control.PopOver;
import org.norlenix.core.model.Contacts;
import org.norlenix.core.model.EventInfo;
import org.norlenix.core.model.Message;
import org.norlenix.core.model.MessageList;
import org.norlenix.core.model.Options;
import org.norlenix.core.model.Status;
import org.norlenix.core.model.Tag;
import org.norlenix.core.model.TagList;
import org.norlenix.core.model.User;
import org.norlenix.core.network.client.NodeClient;
import org.norlenix.core.util.Gravatar;
import org.norlenix.core.util.Log;
import org.norlenix.core.util.StringParser;
import org.norlenix.core.util.Utils;
import org.norlenix.gui.InputYesNo;
import org.norlenix.gui.Tools;
import org.norlenix.gui.WindowManager;
import org.norlenix.gui.controls.TagsField;
import org.norlenix.gui.controls.TagsFilter;
import org.norlenix.gui.controls.TagsView;

/**
 * FXML controller whose single instance is published as me; most entry points are static so
 * network and window code can call them without a reference.
 */
public class Messages implements Initializable {

    /**
     * Codes shown in the list, one per conversation, each being that conversation's last message
     * code (strLastReply). It is the ListView's item list, and several methods lock on it while
     * changing it.
     */
    private static final ObservableList<String> messages = FXCollections.observableArrayList();
    /**
     * Active messages keyed by code; its tagList holds the tag definitions with usage counts that
     * the tag methods raise and lower.
     */
    public static final MessageList msgList = new MessageList();
    /**
     * Stays null until restoreArchivedMessages loads it; later calls to that method return at once
     * because of this null check.
     */
    public static MessageList archivedList = null;
    /**
     * Controller instance assigned in initialize; static methods reach the UI and filter state
     * through it.
     */
    public static Messages me;
    private static final Status s = Status.getInstance();
    private static final Options o = Options.getInstance();
    private static final Contacts contacts = Contacts.getInstance();
    static final WindowManager WM = WindowManager.getInstance();

    /**
     * Lowercased search text; empty means no search, and a value starting with "user:" longer than
     * six characters filters by author instead of text.
     */
    private String FSearch = "";
    /**
     * Names of the selected tag filters; the translated "Unread" entry is kept out of here and
     * sets FFilterUnread instead.
     */
    private final List<String> FilterTags = new ArrayList<>();
    private Boolean FFilterUnread = false;
    private Boolean FShowArchived = false;
    /**
     * When restoreMessages loads more than this many active messages, it moves some whole
     * conversations to the archive on a worker thread.
     */
    private static final int MAX_ACTIVE_MESSAGES = 1500;

    @FXML
    private Label lblTittle;
    @FXML
    private ListView lstMessages;
    @FXML
    private Button btnAdd;
    @FXML
    private Button btnDelete;
    @FXML
    private MenuButton btnActions;    
    @FXML
    private TextField searchField;
    @FXML
    private CheckMenuItem mnuFloat;
    @FXML
    private CheckMenuItem mnuPin;
    @FXML
    private CheckMenuItem mnuOverride;
    @FXML
    private CheckMenuItem mnuArchived;
    @FXML
    private ImageView imgHelp;
    @FXML
    private Pane pnlFilter;

    /**
     * Tags counted over the conversations currently listed; refreshFilter rebuilds it and hands it
     * to the tag filter control.
     */
    static TagList tags = new TagList();
    /**
     * Avatar images keyed by user name; the shown code only adds entries, so each user's image is
     * created once per run.
     */
    private static final HashMap<String, Image> avatarCache = new HashMap<>();
    /**
     * Reentry guard for displayConversations; it is set before the worker starts and cleared on
     * the FX thread after the worker has queued its updates.
     */
    private Boolean FDoingConversations = false;
    final ContextMenu cmMessages = new ContextMenu();

    TagsFilter tagsFilter;

    /**
     * Dirty flags read and cleared by the save timer and by close(); save() and saveArchived()
     * only set them.
     */
    private Boolean FNeedSave = false;
    private Boolean FNeedSaveArchived = false;
    private static Timer savetimer = null;

    /**
     * In the light theme hovering raises opacity; in the dark theme it wraps the current effect
     * inside a Bloom so the exit handler can unwrap it again.
     */
    @FXML
    private void handleImageHelpEnter(Event event) {
        if (GarnoNo.isLightTheme()) {
            imgHelp.setOpacity(1.0);
        } else {
            Effect ds = imgHelp.getEffect();
            Bloom bb = new Bloom();
            bb.setThreshold(0.8);
            // Keeping the previous effect as the Bloom input is what lets handleImageHelpExit
            // restore it exactly.
            bb.setInput(ds);
            imgHelp.setEffect(bb);
        }
    }

    @FXML
    private void handleImageHelpExit(Event event) {
        if (GarnoNo.isLightTheme()) {
            imgHelp.setOpacity(0.8);
        } else {
            // The cast assumes the enter handler has already put a Bloom here, so enter and exit
            // must run in pairs.
            Effect ds = ((Bloom) imgHelp.getEffect()).getInput();
            imgHelp.setEffect(ds);
        }
    }

    @FXML
    private void handleHelpContextAction(Event event) {
        WM.openHelp("Messages");
    }

    @FXML
    private void handleMessageAdd(ActionEvent event) {
        // Empty user and code produce the thread id "*", the id of a blank new-message window.
        createMessageWindow(true, "", "", "");
    }

    @FXML
    private void handleRecoverAll(javafx.scene.input.MouseEvent event) {
        // Only a double click rebuilds the list; single clicks are ignored.
        if (event.getClickCount() == 2) {
            displayConversations();
        }
    }

    @FXML
    private void handleMessageMarkasRead(ActionEvent event) {
        // The count is the raw selection size, so it is positive even when some selected codes are
        // not found in the current store and are skipped below.
        Boolean needSave = getSelectedMessagesCount() > 0;

        for (Message msg : getSelectedMessages()) {
            msg.blnNew = false;
        }
        if (needSave) {
            save();
            if (FFilterUnread) {
                // Under the unread filter the list is rebuilt so the now-read conversations drop
                // out, while otherwise a cell refresh is enough.
                displayConversations();  // so it's removed from the filter display
            } else {
                refresh();
            }
        }
    }

    /**
     * Marks every selected message as new again and forces a cell refresh, without rebuilding the
     * list.
     */
    @FXML
    private void handleMessageMarkasNotRead(ActionEvent event) {
        Boolean needSave = getSelectedMessagesCount() > 0;

        for (Message msg : getSelectedMessages()) {
            msg.blnNew = true;
        }
        if (needSave) {
            save();
            refresh();
        }
    }

    @FXML
    private void handleMessageArchive(ActionEvent event) {
        Boolean needSave = getSelectedMessagesCount() > 0;

        if (needSave) {
            // The archive must be loaded first because MessageArchive adds the moved messages
            // straight into archivedList.
            restoreArchivedMessages();
            for (Message msg : getSelectedMessages()) {
                // Each selected code moves its whole conversation, not just the single message.
                MessageArchive(msg.strCod);
            }
            // Both stores changed, so both are flagged for the next timed write before the list is
            // rebuilt.
            save();
            saveArchived();
            displayConversations();
        }
    }

    @FXML
    private void handleMessageShowArchived(ActionEvent event) {
        // Toggles between the active and archived views; getList and getOtherList switch stores on
        // this flag.
        FShowArchived = !FShowArchived;
        mnuArchived.setSelected(FShowArchived);

        if (FShowArchived) {
            // Loads the archive before switching, so getList never returns the null archive in
            // archived view when reached through this handler.
            restoreArchivedMessages();
        }
        // Clearing the search makes the rebuild list only the chosen store instead of searching
        // both.
        searchField.setText("");
        FSearch = "";
        displayConversations();
    }

    /**
     * Returns the view to active messages, leaving search and tag filters as they are.
     */
    public static void seeAll() {
        me.FShowArchived = false;
        me.mnuArchived.setSelected(me.FShowArchived);
        me.displayConversations();
    }

    @FXML
    private void handleMessageOpen(ActionEvent event) {
        // Only the first selected code is opened when several are selected.
        ObservableList<String> selection = lstMessages.getSelectionModel().getSelectedItems();

        if (selection.isEmpty()) {
            return;
        }
        String strCode = selection.get(0);
        openMessage(strCode);
    }

    @FXML
    private void handleColorOverride(ActionEvent event) {
        // Flips the shared color-override flag and mirrors it in the menu item; no other code in
        // this class reads it.
        s.MessageColorsOverride = !s.MessageColorsOverride;
        mnuOverride.setSelected(s.MessageColorsOverride);
    }

    @FXML
    private void handleMessageDelete(ActionEvent event) {
        ObservableList<String> selection = lstMessages.getSelectionModel().getSelectedItems();

        if (selection.isEmpty()) {
            return;
        }
        // Each selected entry deletes its whole conversation from the current store; the changes
        // are then flagged for saving and the list is rebuilt.
        for (String strCode : selection) {
            MessageDelete(strCode);
        }
        save();
        displayConversations();
    }

    /**
     * strData carries the typing user and a message code. The message's typing flag is set and the
     * list refreshed, and a five-second delayed task clears it again unless a message body has
     * already cleared it.
     */
    public static void UserTyping(String strData) {

        StringParser sp = new StringParser(strData);
        String strUser = sp.GetToken();
        String strCode = sp.GetToken();

        Message msg = msgList.getItem(strCode);
        if (msg == null) {
            Log.error("Messages::UserTyping:  msg %s  not found for %s", strCode, strUser);
            return;
        }
        // If it's already there, leave it, otherwise create task
        if (msg.blnTyping) {
            return;
        }
        msg.blnTyping = true;
        refresh();

        Tools.delayRun(5.0, () -> {
            // Time expired, still typing?
            if (!msg.blnTyping) return;
            msg.blnTyping = false;
            refresh();
        });
    }

    /**
     * The peer reports that a user has read up to a conversation; only the named message's new
     * flag is cleared and cells are refreshed.
     */
    public static void MessageRead(String strData) {

        StringParser sp = new StringParser(strData);
        String strUser = sp.GetToken();
        String strCode = sp.GetToken();

        Message msg = msgList.getItem(strCode);
        if (msg == null) {
            Log.error("Messages::MessageRead:  msg %s  not found for %s", strCode, strUser);
            return;
        }
        Log.info("Messages: %s  catched up with convo: %s", strUser, strCode);
        msg.blnNew = false;
        refresh();
    }

    /**
     * Deletes a whole conversation from the store currently shown. The conversation code is the
     * message's Reply when that is longer than one character, otherwise its own code; for example
     * a reply "A7" whose Reply is "A1" selects "A1", and the root A1 and every message whose Reply
     * is "A1" are removed, each announced to the peer with a DE request when a node client exists.
     */
    public static void MessageDelete(String strCode) {

        Message msgdel = getList().getItem(strCode);
        if (msgdel == null) {
            Log.error("MessageDelete: message code is invalid =" + strCode);
            return;
        }
        String strConvCode = ((msgdel.Reply.length() > 1) ? msgdel.Reply : strCode);

        // Codes are collected first and deleted afterwards, so the store is not changed while it
        // is being iterated.
        List delcodes = new ArrayList();

        for (Message msg : getList()) {
            if (msg.Reply.equals(strConvCode) || msg.strCod.equals(strConvCode)) {
                delcodes.add(msg.strCod);
                // Send delete to peer so they too remove it
                if (s.nodeClient != null) {
                    s.nodeClient.Msg("DE" + StringParser.Tokens(s.getNick(), msg.strCod));
                }
            }
        }
        // Tag counts are lowered while the root still exists, because MessageClearTags reads the
        // root's Tags from msgList and logs an error if the root is gone.
        MessageClearTags(strConvCode);
        for (Object code : delcodes) {
            getList().deleteMessage(code.toString());
        }
    }

    /**
     * Moves a whole conversation from msgList into archivedList, using the same conversation-code
     * rule as MessageDelete. Each message is flagged archived and announced to the peer as
     * deleted; archivedList must already be loaded, which callers ensure by calling
     * restoreArchivedMessages first.
     */
    public static void MessageArchive(String strCode) {

        Message msgarch = msgList.getItem(strCode);
        if (msgarch == null) {
            Log.error("MessageArchive: message code is invalid =" + strCode);
            return;
        }
        String strConvCode = ((msgarch.Reply.length() > 1) ? msgarch.Reply : strCode);

        List<Message> archcodes = new ArrayList<>();
        // First flag the conversation
        for (Message msg : msgList) {
            if (msg.Reply.equals(strConvCode) || msg.strCod.equals(strConvCode)) {
                msg.blnArchived = true;
                archcodes.add(msg);
                // Send delete to peer so they too remove it
                if (s.nodeClient != null) {
                    s.nodeClient.Msg("DE" + StringParser.Tokens(s.getNick(), msg.strCod));
                }
            }
        }
        // Archived conversations no longer count toward tag totals, which is why MessageTags skips
        // count changes for archived messages.
        MessageClearTags(strConvCode);

        // Copy first and delete afterwards, so each Message object ends up only in the archive.
        for (Message msg : archcodes) {
            archivedList.addMessage(msg.strCod, msg);
        }
        for (Message msg : archcodes) {
            msgList.deleteMessage(msg.strCod);
        }
    }

    /**
     * Splits the message's comma-separated Tags, trims each name and lowers its count in the
     * active tag list; the message's own Tags string is left unchanged.
     */
    public static void MessageClearTags(String strCode) {

        Message msg = msgList.getItem(strCode);
        if (msg == null) {
            Log.error("MessageClearTags: message code is invalid =" + strCode);
            return;
        }
        StringParser sp = new StringParser(msg.Tags);
        while (sp.hasnext(',')) {
            String strTag = sp.GetToken(',').trim();
            msgList.tagList.removeTag(strTag);
        }
    }

    /**
     * Replaces a message's tags and adjusts tag counts by the difference between the old and new
     * sets. An empty code means tag names being restored from storage, which are created with zero
     * count instead of being applied to a message.
     */
    public static void MessageTags(String strCode, List<String> tags) {

        Message msg = getList().getItem(strCode);
        if (msg == null) {
            if (strCode.isEmpty()) { // Recovering empty tags from database
                for (String strTag : tags) {
                    CreateEmptyTag(strTag, "");
                }
            } else {
                Log.error("MessageTags: message code is invalid =" + strCode);
            }
            return;
        }
        // Make a list of current tags, and later remove the ones that were deleted
        List<String> msgTags = new ArrayList<>();
        StringParser sp = new StringParser(msg.Tags);
        while (sp.hasnext(',')) {
            msgTags.add(sp.GetToken(',').trim());
        }
        List<String> oldTags = new ArrayList<>(msgTags);
        // Remove the ones that are still there from the list above
        String strTags = "";
        for (String strTag : tags) {
            if (!strTags.isEmpty()) {
                strTags += ",";
            }
            strTags += strTag;
            // Increase tag count if not already in list or archiving
            if (!msg.blnArchived) {
                if (!oldTags.contains(strTag)) {
                    Tag tag = msgList.tagList.addTag(strTag);
                    // A tag whose count has just reached one, that is not special and has no color
                    // yet, receives a random dark color.
                    if (tag.count == 1 && !tag.special && (tag.color == null || tag.color.isEmpty())) {
                        tag.color = Tools.getRandomDarkColor();
                    }
                }
            }
            msgTags.remove(strTag);
        }
        if (!msg.blnArchived) {
            // Remaining tags were deleted, update the total list
            for (String strDeleted : msgTags) {
                msgList.tagList.removeTag(strDeleted);
            }
        }
        msg.Tags = strTags;
        // The flag that is raised matches the store the message lives in, so the right file gets
        // written.
        if (!msg.blnArchived) {
            save();
        } else {
            saveArchived();
        }
        refresh();
    }

    /**
     * Rebuilds the filter's tag list from the conversations now listed. Zero-count tags are purged
     * first, then each listed code is resolved in the current store or, failing that, the other
     * one; the root's tags are used when the root is found, and unread messages not written by the
     * user are counted.
     */
    public static void refreshFilter() {

        ClearEmptyTags();

        tags.clear();
        Integer nUnread = 0;

        for (String msgCod : messages) {
            Message msg = getList().getItem(msgCod);
            if (msg == null) {
                MessageList other = getOtherList();
                msg = other != null ? other.getItem(msgCod) : null;
                if (msg == null) {
                    Log.error("MessageCell::refreshFilter: message code is invalid =" + msgCod);
                    continue;
                }
            }
            // The root is looked up only in the current store, so a reply found in the other store
            // falls back to its own Tags.
            Message reply = getList().getItem(msg.Reply);
            if (msg.blnNew && !msg.Author.equalsIgnoreCase(o.User.Nick)) {
                nUnread++;
            }
            String strTags = msg.Tags;
            if (reply != null) {
                strTags = reply.Tags;
            }
            tags.addTagsFrom(strTags, msgList.tagList);
        }

        if (nUnread > 0) {
            Tag unread = new Tag();
            unread.tag = Main.i18n.tr("Unread");
            unread.count = nUnread;
            unread.special = true;
            // The synthetic Unread tag goes to index 0 so it appears first, and it is added only
            // when at least one unread message exists.
            tags.tags.add(0, unread);
        }
        me.tagsFilter.setCustomTags(tags);
    }

    /**
     * Adds the three special tags with zero count; being special, they survive ClearEmptyTags and
     * never receive a random color. setupFilter calls this only when the tag list is empty.
     */
    public void createPredefinedTags() {

        Log.debug("Messages: Creating PREDEFINED tags");

        Tag tag = new Tag();
        tag.tag = Main.i18n.tr("urgent");
        tag.color = "#B70013";
        tag.special = true;
        tag.count = 0;
        msgList.tagList.tags.add(tag);

        Tag tag1 = new Tag();
        tag1.tag = Main.i18n.tr("important");
        tag1.color = "#060FC3";
        tag1.count = 0;
        tag1.special = true;
        msgList.tagList.tags.add(tag1);

        Tag tag2 = new Tag();
        tag2.tag = Main.i18n.tr("marked");
        tag2.color = "#D15010";
        tag2.count = 0;
        tag2.special = true;
        msgList.tagList.tags.add(tag2);

    }

    /**
     * Does nothing if the tag already exists; otherwise it adds the tag with zero count and, when
     * the color is empty, a random dark color.
     */
    public static void CreateEmptyTag(String strTag, String strColor) {
        if (msgList.tagList.isTag(strTag)) {
            return;
        }
        if (strColor.isEmpty()) {
            strColor = Tools.getRandomDarkColor();
        }
        Tag tag = new Tag();
        tag.tag = strTag;
        tag.color = strColor;
        tag.count = 0;
        msgList.tagList.tags.add(tag);
    }

    /**
     * Tags are gathered first and deleted afterwards, so the tag list is not changed during
     * iteration; special tags stay even at zero count.
     */
    public static void ClearEmptyTags() {
        List<Tag> del = new ArrayList<>();
        for (Tag tag : msgList.tagList) {
            if (tag.count == 0 && !tag.special) {
                del.add(tag);
            }
        }
        for (Tag tag : del) {
            msgList.tagList.deleteTag(tag);
        }
    }

    /**
     * Static entry so other windows can trigger a rebuild through the controller instance.
     */
    public static void refreshConversations() {
        me.displayConversations();
    }

    /**
     * Undoes setFloating: the title moves 25 pixels left, the actions button returns to a 9-pixel
     * right anchor, pinning is disabled and help shows. Both methods shift the title relative to
     * its current spot, so the shifts cancel only when the calls alternate.
     */
    public static void setNoFloat() {
        me.mnuFloat.setSelected(false);
        me.lblTittle.setLayoutX(me.lblTittle.getLayoutX() - 25);
        AnchorPane.setRightAnchor(me.btnActions, 9.0);
        me.mnuPin.setDisable(true);
        me.imgHelp.setVisible(true);
    }

    public static void setFloating() {
        me.lblTittle.setLayoutX(me.lblTittle.getLayoutX() + 25);
        AnchorPane.setRightAnchor(me.btnActions, 100.0);
        me.mnuFloat.setSelected(true);
        // The refresh is delayed half a second, which gives the detached window time before the
        // cells are rebuilt.
        Tools.delayRun(0.5, () -> refresh());
        me.mnuPin.setDisable(false);
        me.imgHelp.setVisible(false);
        // Restores the pinned check mark from the stored window settings.
        if (WM.windows.getBoolean("|Messages", "pinned")) {
            setPinned();
        }
    }

    /**
     * Detached stage registered under "|Messages"; it is used as the owner of the tag-delete
     * confirmation.
     */
    private FTStage getStage() {
        return WM.detached.get("|Messages");
    }

    /**
     * Floating holds the target state: when the panel is not floating it is detached and the
     * sidebar hidden, otherwise it is reattached; the menu check follows the target.
     */
    @FXML
    private void handleFloatWindow(ActionEvent event) {

        // Currently Floating?
        boolean Floating = !WM.isFloating("|Messages");

        if (Floating) {
            Log.debug("Contacts::handleFloatWindow  Detaching");
            WM.detachSidebarTab("|Messages");
            Main.me.HideSideBar();
            // Make Pin marked as pinned
            if (WM.windows.getBoolean("|Messages", "pinned")) {
                setPinned();
            }
        } else {
            Log.debug("Contacts::handleFloatWindow  Re-ataching");
            WM.attachSidebarTab("|Messages");
        }
        mnuFloat.setSelected(Floating);
    }

    public static void setPinned() {
        me.mnuPin.setSelected(true);
    }

    /**
     * Pinned holds the target state, the opposite of the current one; the window manager is told
     * the new state and the menu mirrors it.
     */
    @FXML
    private void handlePinWindow(ActionEvent event) {

        // Currently Pinned?
        boolean Pinned = !WM.isPinned("|Messages");

        if (Pinned) {
            Log.debug("Messages::handlePinWindow:  Pin it!");
            WM.setPinned("|Messages", true);
        } else {
            Log.debug("Messages::handlePinWindow:  Un-Pin it!");
            WM.setPinned("|Messages", false);
        }
        mnuPin.setSelected(Pinned);
    }

    //----------------------------------------------------------------------
    // Handles the searching - Search the text changed
    //----------------------------------------------------------------------
    @FXML
    private void handleSearchClearAction(ActionEvent event) {
        // Clears the search text, the tag filters and the unread filter together, so the rebuild
        // shows every conversation of the current view; the key handler calls this with a null
        // event.
        searchField.setText("");
        FSearch = "";
        FilterTags.clear();
        FFilterUnread = false;
        tagsFilter.clear();
        searchField.requestFocus();
        displayConversations();
    }

    /**
     * Needs at least two characters to search, or three when the key was Backspace, so deleting
     * back to "ab" clears the search while typing "ab" starts one. Text that is still a prefix of
     * "user:" (including "user:" itself) waits for more input unless Enter is pressed; "user:bo"
     * then filters by author "bo".
     */
    @FXML
    private void handleSearchKeyTyped(KeyEvent event) {

        String search = searchField.getText();

        int Min_len = 2;
        if (event.getCode() == KeyCode.BACK_SPACE) {
            Min_len++;
        }
        // Too short to search
        if (search == null || search.length() < Min_len) {
            if (!FSearch.isEmpty()) {
                handleSearchClearAction(null);
            }
            return;
        }
        // Make search lowercase for easier filtering
        search = search.toLowerCase();

        // Check prefixes
        if ("user:".startsWith(search) && event.getCode() != KeyCode.ENTER) {
            return;
        }
        Log.debug("SearchText: [" + search + "]  keycode=%s", event.getCode());

        FSearch = search;
        displayConversations();
    }

    /**
     * Sets both the visible text and the lowercased search, then rebuilds without the key
     * handler's length checks.
     */
    public static void Search(String strSearch) {
        me.searchField.setText(strSearch);
        me.FSearch = strSearch.toLowerCase();
        me.displayConversations();
    }

    /**
     * Resolves selected codes in the current store; codes not found there are left out of the
     * result.
     */
    private List<Message> getSelectedMessages() {
        List<Message> result = new ArrayList<>();

        ObservableList<String> selection = lstMessages.getSelectionModel().getSelectedItems();
        for (String strCod : selection) {
            Message msg = getList().getItem(strCod);
            if (msg != null) {
                result.add(msg);
            }
        }
        return result;
    }

    /**
     * Like getSelectedMessages, but swaps each reply for its root when the root is in the current
     * store, so tag edits land on the conversation starter.
     */
    private List<Message> getSelectedConvos() {
        List<Message> result = new ArrayList<>();

        ObservableList<String> selection = lstMessages.getSelectionModel().getSelectedItems();
        for (String strCod : selection) {
            Message msg = getList().getItem(strCod);
            if (msg != null) {
                Message reply = getList().getItem(msg.Reply);
                if (reply != null) {
                    result.add(reply);  // this would be the originator
                } else {
                    result.add(msg);
                }
            }
        }
        return result;
    }

    /**
     * Counts raw selected codes, including any that getSelectedMessages would drop.
     */
    private Integer getSelectedMessagesCount() {
        return lstMessages.getSelectionModel().getSelectedItems().size();
    }

    /**
     * If a detached new-message window for this user exists, it is shown and brought to front and
     * strText is not applied; otherwise a new window is opened with the text filled in.
     */
    public static void SendMessage(String strUser, String strText) {

        Stage stg = WM.detached.get("*" + strUser);
        if (stg != null) {
            stg.show();
            stg.toFront();
            return;
        }
        me.createMessageWindow(true, strUser, "", strText);
    }

    /**
     * Opens the newest listed conversation whose last message was written by strUser. When a
     * search or tag filter is active, it is cleared and the active list is rebuilt on the calling
     * thread so that conversation can appear; the list items themselves are added through
     * Platform.runLater, so the scan is delayed 0.3 seconds.
     */
    public static void openLastFrom(String strUser) {

        // If search is active, reset filters so that clicked conversation becomes visible!
        Boolean blnReset = false;
        if (!me.FSearch.isEmpty()) {
            me.FSearch = "";
            me.searchField.setText("");
            me.FShowArchived = false;
            blnReset = true;
        }
        if (!me.tagsFilter.isEmpty()) {
            me.tagsFilter.clear();
            me.FilterTags.clear();
            me.FFilterUnread = false;
            blnReset = true;
        }
        if (blnReset) {
            messages.clear();
            me.dodisplayConversations(msgList); // This thread runs into sync with what's below
        }
        Tools.delayRun(0.3, () -> {
            synchronized (messages) {
                // messages is ordered newest first, so the first match is the most recent
                // conversation; its code is the last message, hence the author test is on that
                // message.
                for (String msgCod : messages) {
                    Message msg = msgList.getItem(msgCod);
                    if (msg != null && msg.Author.equals(strUser)) { // only messages received by user
                        Log.debug("Messages:openLastFrom   Opening last message from %s,  cod = %s,  new=%s", strUser, msgCod, msg.blnNew);
                        if (msg.blnNew) { // Issue ask user to make sure user is there and can be marked as read
                            s.nodeClient.AskUser("MR" + StringParser.Tokens(strUser, msgCod));
                        }
                        me.openMessage(msgCod);
                        break;
                    }
                }
            }
        });
    }

    /**
     * Returns the store being viewed; in archived view this is archivedList, which is null until
     * it has been restored.
     */
    public static MessageList getList() {
        return (me.FShowArchived) ? archivedList : msgList;
    }

    public static MessageList getOtherList() {
        return (!me.FShowArchived) ? archivedList : msgList;
    }

    /**
     * Falls back to the other store, loading the archive first so that store exists.
     */
    public static Message getMessage(String msgCod) {

        Message msg = getList().getItem(msgCod);
        if (msg == null) {
            // The archived list may not be loaded yet
            restoreArchivedMessages();
            msg = getOtherList().getItem(msgCod);
        }
        return msg;
    }

    /**
     * Resolves the code in either store, then opens the conversation under its root code with the
     * other party as the displayed user, giving a thread id such as "A1*bob". A new message from
     * someone else first triggers an MR request so the peer can mark it read.
     */
    public void openMessage(String msgCod) {

        // Swap List depending if showing Archived or message list
        Message msg = getList().getItem(msgCod);
        if (msg == null) {
            msg = getOtherList() != null ? getOtherList().getItem(msgCod) : null;
            if (msg == null) {
                Log.error("Messages:: open: message code is invalid =" + msgCod);
                return;
            }
        }
        // Open the conversation, not the message
        if (msg.Reply.length() > 1) {
            msgCod = msg.Reply;
        }
        Log.debug("OpenMessage: from %s  code=%s", msg.Author, msgCod);

        // Perform the MessageRead protocol for a single message thread - if it's not mine
        if (msg.blnNew && !msg.Author.equals(o.User.Nick)) {
            s.nodeClient.AskUser("MR" + StringParser.Tokens(msg.Author, msg.strCod));
        }

        String strDispUser = (!msg.Author.equalsIgnoreCase(o.User.Nick)) ? msg.Author : msg.strTo;
        me.createMessageWindow(false, strDispUser, msgCod, "");
    }

    /**
     * threadId joins message code and user with "*", so code "A1" and user "bob" give "A1*bob" and
     * a new message to bob gives "*bob". An existing window with that id is activated instead;
     * otherwise the thread view is loaded, set up from the tokenized data, wrapped in a tab and
     * registered with the window manager.
     */
    private void createMessageWindow(Boolean blnNew, String strUser, String msgCode, String strText) {

        String threadId = msgCode + "*" + strUser;

        if (WM.activate(threadId)) {
            return; // Tab may still not be there, wait for sendMessage on server to do the actual display
        }
        // No window is created when the memory check fails.
        if (!Main.checkWindowMemory()) {
            return;
        }
        Parent msg_window;
        try {
            msg_window = (Parent) FXMLLoader.load(getClass().getResource("MessageThread.fxml"), Main.i18n.getResources());

        } catch (IOException ex) {
            Log.error(ex);
            return;
        }
        // Create the thread and prepare the window/tab
        String strData = StringParser.Tokens(blnNew, strUser, msgCode, FSearch, strText, threadId);
        MessageThread thread = MessageThread.setup(strData);

        Log.debug("Messages::createMessageWindow for :" + threadId);
        // Create the tabs
        final Tab tab = new Tab();
        tab.setText(strUser.isEmpty() ? Main.i18n.tr("New Message") : strUser);
        tab.getStyleClass().add("tab-chat");

        if (strUser.isEmpty()) {
            tab.setGraphic(new ImageView(new Image(getClass().getResourceAsStream("images/16new.png"))));
        } else {
            // The avatar option puts the user's picture on the tab scaled to 24 pixels; otherwise
            // the shared message tab icon is used.
            if (o.UseAvatar4tabs) {
                ImageView imgAvatar = new ImageView(getAvatar(strUser));
                imgAvatar.setFitHeight(24);
                imgAvatar.setFitWidth(24);
                tab.setGraphic(imgAvatar);
            } else {
                tab.setGraphic(new ImageView(Main.me.imgTabMessage));
            }
        }
        tab.setId(threadId);
        tab.setClosable(true);
        tab.setContent(msg_window);

        tab.setOnSelectionChanged(e -> {
            // Works around the HTMLEditor focusing its scrollbar when tabs are switched
            WM.removeAllMarks(tab.getId());
            Platform.runLater(() -> thread.fixJava8bug());  // HACK don't know why
            thread.FocusEditor();
            Windows.select(tab.getId());
            // Update tab title to another in case user was replaced
            if (tab.getUserData() != null) {
                tab.setText(tab.getUserData().toString());  // was me before
            } else {
                tab.setText(strUser.isEmpty() ? Main.i18n.tr("New Message") : strUser);
            }
            // Also check if the previous tab was the last one before
            WM.selectLastTab(tab);

        });
        // Closing the tab also closes its thread, pairing each thread's lifetime with its tab.
        tab.setOnClosed(t -> {
            thread.close();
        });

        WM.addTab(tab, tab.getText(), WindowManager.WindowType.wtMessage, msg_window, threadId);
        WM.selectTab(tab);

        WM.checkTabIconify(tab);

        s.nodeClient.resetIdleTime();  // reset the idle timer
    }

    /**
     * Images are created with background loading enabled at size 36 and cached by user name, so
     * every later call for that user returns the same image object.
     */
    public static Image getAvatar(String userName) {

        Image result = avatarCache.get(userName);
        if (result == null) {
            result = new Image(contacts.getAvatar(userName, 36), true);
            avatarCache.put(userName, result);
        }
        return result;
    }

    // Asks the server for headers of messages newer than the last read one
    // and installs the listener that handles the incoming headers and bodies
    public static void addMessageListener() {

        // Check if we have more messages, just let the server know our time
        Log.debug("addMessageListener: requesting headers, lastMsgRead=" + s.LastMsgRead);
        // The HE request carries the nick and an encoded timestamp derived from LastMsgRead, and
        // the server answers with message headers handled by the listener below.
        s.nodeClient.Msg("HE" + StringParser.Tokens(s.getNick(), Utils.encodeTimestampAfter(s.LastMsgRead, 1)));

        // Setup a message listener for this node client
        s.nodeClient.addListener("*Messages", (event, strRequest) -> {

            Options o = Options.getInstance();
            switch (event) {

                // Each header line holds code, author, recipient, timestamp, one unused token and
                // the reply code; reading stops at an empty line or one starting with "<end>" or
                // "<cont>". Unknown codes are stored as new and their bodies requested with GE.
                // The first foreign sender is kept for the notification, and its messages are
                // counted apart from others: lines from bob, bob and ann give strUser bob,
                // nUserMsgs 2 and nOtherMsgs 1.
                case nnMesHeaders: {
                    StringParser sp = new StringParser(strRequest);
                    Log.debug("MessageHeaders arrived");
                    Boolean needSave = false;
                    // for notifications
                    String strUser = null;  // get the first user sending a message if more than one
                    String strReply = "";
                    String strCode = "";
                    int nUserMsgs = 0;
                    int nOtherMsgs = 0;

                    String strLine = sp.GetLine();
                    while (!strLine.isEmpty() && !strLine.startsWith("<end>") && !strLine.startsWith("<cont>")) {

                        StringParser sl = new StringParser(strLine);
                        Message msg = new Message();
                        msg.strCod = sl.GetToken();
                        msg.Author = sl.GetToken();
                        msg.strTo = sl.GetToken();
                        // Skip messages from ignored users
                        if (User.isIgnored(msg.Author)) {
                            strLine = sp.GetLine();
                            continue;
                        }
                        msg.timestamp = Utils.parseUTCTimestamp(sl.GetToken());

                        sl.GetToken();
                        msg.Reply = sl.GetToken();
                        msg.blnNew = true;

                        // LastMsgRead advances to the newest header seen, which the next HE
                        // request is based on.
                        if (msg.timestamp.after(s.LastMsgRead)) {
                            s.LastMsgRead = msg.timestamp;
                            needSave = true;
                        }
                        // Headers for codes already stored are dropped, leaving the stored
                        // message's flags untouched.
                        if (!msgList.isMessage(msg.strCod)) {
                            msg.blnFetched = msgList.addMessage(msg.strCod, msg);  // should always be true
                            s.nodeClient.Msg("GE" + StringParser.Tokens(s.getNick(), msg.strCod));
                            if (!msg.Author.equalsIgnoreCase(o.User.Nick)) {  // for notification
                                if (strUser == null) {
                                    strUser = msg.Author;
                                    strReply = msg.Reply;
                                    strCode = msg.strCod;
                                }
                                if (msg.Author.equals(strUser)) {
                                    nUserMsgs++;
                                } else {
                                    nOtherMsgs++;
                                }
                            }
                        }
                        strLine = sp.GetLine();
                    }

                    if (needSave) {
                        save();
                    }
                    // Do the notification and display things
                    if (strUser != null) {
                        // Notify only if there's no messages from this user or not chatting with him
                        if ((NodeClient.EventList.findEvent(strUser, EventInfo.EventType.etMessage) // replace event message icon
                                == null) && !isMessageOngoing(strReply + "*" + strUser)) {

                            EventInfo evt = new EventInfo();
                            evt.type = EventInfo.EventType.etMessage;
                            evt.User = strUser;
                            evt.Time = s.LastMsgRead;
                            evt.ExtraInfo = StringParser.Tokens(nUserMsgs, nOtherMsgs);  // For 1-click chat noifications
                            NodeClient.EventList.addEvent(evt);

                            Tools.play(o.Sound.Msg);

                        } else {
                            if (isMessageOngoing(strReply + "*" + strUser)) {
                                Tools.play(o.Sound.Beep);
                                // Let user know we received the messages so we wont have to wait for him to be idle
                                s.nodeClient.AskUser("MR" + StringParser.Tokens(strUser, strCode));
                            }
                        }
                    }
                    // The rebuild touches UI state, so it is queued to the FX thread.
                    Platform.runLater(me::displayConversations);
                    break;
                }

                // A body carries the code and the text. Typing flags on the message and on its
                // root are cleared and the store is flagged for saving before the UI work is
                // queued.
                case nnMessageText: {
                    // WARNING: this runs from master thread!
                    StringParser sp = new StringParser(strRequest);
                    Log.debug("MessageBody arrived");
                    String strCod = sp.GetToken();
                    Message msg = msgList.getItem(strCod);
                    if (msg == null) {
                        Log.error("Messages::MessageBody: message code is invalid =" + strCod);
                        break;
                    }

                    msg.Text = sp.GetToken();
                    msg.blnTyping = false;
                    // remove typing notice on root msg as well (queued)
                    if (!msg.Reply.isEmpty()) {
                        Message reply = msgList.getItem(msg.Reply);
                        if (reply != null) {
                            reply.blnTyping = false;
                        }
                    }
                    // dont want to lose everything in case of strange crash
                    save();

                    // WARNING:  RUN LATER => Make sure that we have stored message before refreshing!!
                    Platform.runLater(() -> {

                        // Check if we have the tab for this message, note originator starts with *
                        if (!msg.Author.equalsIgnoreCase(o.User.Nick)) {
                            String strUser = msg.Author;
                            String strId = msg.Reply + "*" + strUser;
                            MessageThread thread = null;

                            // If a floating thread is active, deliver message there instead, else check if it's selected
                            WindowManager.Window win = WM.get(strId);
                            if (win == null || !win.floating) {
                                for (Tab tab : Main.getTabMain().getTabs()) {
                                    if (tab.getId().equals(strId)) {
                                        // Mark the tab if it's not the selected one
                                        SingleSelectionModel<Tab> selectionModel = Main.getTabMain().getSelectionModel();
                                        if (tab != selectionModel.getSelectedItem()) {
                                            WM.markTab(strId, "red");
                                        }
                                        thread = MessageThread.getThread(strId);
                                        // Could be that thread has gone now
                                        if (thread != null) {
                                            thread.AddMessage(msg.Text, strUser, msg.timestamp, false);
                                        } else {
                                            Log.error("... thread for %s NOT Found, but should be there,  Existing:", strId);
                                            for (String key : MessageThread.allThreads.keySet()) {
                                                Log.debug(".... thread: " + key);
                                            }
                                        }
                                        break;
                                    }
                                }
                                if (thread == null && win != null) {
                                    Log.error("... not found on tabs: " + strId);
                                }
                            } else {
                                WM.markTab(strId, "red");
                                thread = MessageThread.getThread(strId);
                                if (thread != null) {
                                    thread.AddMessage(msg.Text, strUser, msg.timestamp, false);
                                } else {
                                    Log.error(".... no floating thread found for: " + strId);
                                    for (String key : MessageThread.allThreads.keySet()) {
                                        Log.debug(".... thread: " + key);
                                    }
                                }
                            }
                            // No tab found: try the thread registry directly
                            if (thread == null) {
                                thread = MessageThread.getThread(strId);
                                if (thread != null) {
                                    WM.markTab(strId, "red");
                                    thread.AddMessage(msg.Text, strUser, msg.timestamp, false);
                                } else {
                                    Log.error(".... No New thread found: " + strId);
                                    for (String key : MessageThread.allThreads.keySet()) {
                                        Log.debug(".... thread: " + key);
                                    }
                                }
                            }
                        } else {
                            // My own message: find the new-conversation tab for the recipient
                            String strId = "*" + msg.strTo;
                            for (Tab tab : Main.getTabMain().getTabs()) {
                                if (tab.getId().equals(strId)) {
                                    // Associate reply code to thread so the conversation continues with the same code
                                    MessageThread thread = MessageThread.getThread(strId);
                                    if (thread != null) {
                                        thread.setReplyCode(msg.strCod);
                                    } else {
                                        Log.error("Messages: Cannot find associated thread for tab's id: " + strId);
                                    }
                                }
                            }
                        }
                        // Bring this conversation to top of the list
                        if (messages.contains(strCod)) {
                            synchronized (messages) {
                                messages.remove(strCod);
                                messages.add(0, strCod);
                            }
                        }
                    });
                    break;
                }
            }
        });
    }

    /**
     * The id is lowercased before lookup, so callers may pass ids in any case.
     */
    public static boolean isMessageOngoing(String strId) {
        synchronized (MessageThread.allThreads) {
            return MessageThread.allThreads.containsKey(strId.toLowerCase());
        }
    }

    /**
     * strData carries code, author, recipient and text; the message is stamped with the current
     * time, stored as new with no reply, and the list is rebuilt on the FX thread.
     */
    public static void AddSimulatedMessage(String strData) {
        // A simulated message from server
        Log.debug("MessageHeaders arrived.");
        StringParser sl = new StringParser(strData);
        Message msg = new Message();

        msg.strCod = sl.GetToken();
        msg.Author = sl.GetToken();
        msg.strTo = sl.GetToken();
        msg.timestamp = Utils.now();
        msg.Reply = "";
        msg.blnNew = true;
        msg.Text = sl.GetToken();
        msg.blnFetched = false;

        msgList.addMessage(msg.strCod, msg);
        save();
        Platform.runLater(me::displayConversations);
    }

    //---------------------------------------------------------------------
    // Note: it will come only if user has empty conversations
    //---------------------------------------------------------------------
    public static void WelcomeMessage(String strPage) {

        // Runs only when the active store is empty. The localized page is tried first, then the
        // default page, and nothing is added if both come back empty.
        if (msgList.count() > 0) {
            return;
        }
        String locale = Utils.locale();
        String sURL = Utils.webURL("http://welcome.example/welcome/" + strPage + "_" + locale + ".html");

        String strMessage = Utils.webRequest(sURL);
        if (strMessage.isEmpty()) {
            sURL = Utils.webURL("http://welcome.example/welcome/" + strPage + ".html");
            strMessage = Utils.webRequest(sURL);
            if (strMessage.isEmpty()) {
                Log.error("Messages::WelcomeMessage NOT found at: %s", sURL);
                return;
            }
        }
        // A simulated message from server
        Log.debug("Welcome Message arrived.");
        contacts.put("Support", "AvatarHash", Gravatar.Hash("support@mail.example"));
        // Pattern.quote makes "$nick" match literally, and "(?i)" makes the match ignore case.
        strMessage = strMessage.replaceAll("(?i)" + Pattern.quote("$nick"), o.User.Nick);

        Message msg = new Message();
        // The fixed code "welcome" means a second addition would reuse the same key in the store.
        msg.strCod = "welcome";
        msg.Author = "Support";
        msg.strTo = o.User.Nick;
        msg.timestamp = Utils.now();
        msg.Reply = "";
        msg.blnNew = true;
        msg.Text = strMessage;
        msg.blnFetched = false;

        msgList.addMessage(msg.strCod, msg);
        save();
        // The list and the event are updated only when connected; otherwise the message is just
        // stored.
        if (s.nodeClient.isConnected()) {
            Platform.runLater(me::displayConversations);
            // Add to keep track of notifications
            EventInfo evt = new EventInfo();
            evt.type = EventInfo.EventType.etMessage;
            evt.User = "Support";
            evt.Time = Utils.now();
            NodeClient.EventList.addEvent(evt);
        }
    }

    //---------------------------------------------------------------------
    // Refresh messages
    //---------------------------------------------------------------------
    public static void refresh() {
        // Copying the codes out and putting the same ones back makes the ListView rebuild every
        // cell, so changed flags show without reordering; the filter tags are then recounted.
        synchronized (messages) {
            List<String> msgs = new ArrayList<>();
            msgs.addAll(messages);
            messages.clear();
            messages.addAll(msgs);
            refreshFilter();
        }
    }

    //---------------------------------------------------------------------
    // Check for filter and search text
    //---------------------------------------------------------------------
    private Boolean checkFilter(Message msg) {
        // Unread
        if (FFilterUnread && (!msg.blnNew || msg.Author.equalsIgnoreCase(o.User.Nick))) {
            // With the unread filter on, only new messages written by someone else pass.
            return false;
        }
        // Every selected tag other than Unread must be on the message or on its root in msgList.
        // For example, with filter [work], a reply with empty Tags whose root has "work" passes,
        // while one whose root is missing fails.
        if (!FilterTags.isEmpty()) {
            Message orig = msgList.getItem(msg.Reply);
            for (String tag : FilterTags) {
                if (tag.equals(Main.i18n.tr("Unread"))) {
                    continue;
                }
                if (new StringParser(msg.Tags).toList().contains(tag)) {
                    continue;
                }
                if (orig == null) {
                    return false;
                }
                if (!new StringParser(orig.Tags).toList().contains(tag)) {
                    return false;
                }
            }
        }        
        // Without search text the tag and unread tests decide alone.
        if (FSearch.isEmpty()) {
            return true;  // passed all previous tests
        }

        // "user:bo" has length 7 and compares author with "bo" ignoring case; "user:b" has length
        // 6, so it falls through to the plain text match.
        if (FSearch.startsWith("user:") && FSearch.length() > 6) {
            String strUser = FSearch.substring(5).trim();
            return (msg.Author.equalsIgnoreCase(strUser));
        }
        // Text, author and recipient are joined into one lowercase string and searched for the
        // already lowercased term.
        String searchTerm = msg.Text.toLowerCase() + msg.Author.toLowerCase() + msg.strTo.toLowerCase();
        return searchTerm.contains(FSearch);
    }

    //---------------------------------------------------------------------
    //  Display all MessageList as conversations
    //---------------------------------------------------------------------
    private void displayConversations() {
        // A call arriving while a rebuild is running is dropped, not queued.
        if (FDoingConversations) {
            return;
        }
        FDoingConversations = true;
        messages.clear();
        
        // Without a search only the viewed store is listed; with one, both stores are built into
        // the same list so archived matches appear too.
        Utils.RunInThread(() -> {
            // If we are not searching for archived messages, load only non-archived
            if (FSearch.isEmpty()) {
                MessageList mList = getList(); // Actual view (recovering archived may make them conflict with others)
                dodisplayConversations(mList);
            } else {
                // Quick solution to search archived with same code as non-archived
                restoreArchivedMessages();
                dodisplayConversations(msgList);   // Build with current messages
                dodisplayConversations(archivedList);
            }
            // The guard is cleared on the FX thread, after the worker has queued its list updates
            // there.
            Platform.runLater(() -> {
                FDoingConversations = false;
            });
        });
    }

    /**
     * Builds one entry per conversation from a store. Each reply writes its code and time into its
     * root as the latest reply, in iteration order, and marks the root requested if the reply
     * passes the filter; a reply whose root is missing is turned into a starter by clearing its
     * Reply. Starters point their latest reply at themselves and, when they pass the filter, are
     * listed directly in archived view or marked requested otherwise.
     */
    private void dodisplayConversations(MessageList mList) {
        synchronized (messages) {
            try {
                Log.debug("displayConversations: ordering %d messages from disk, Archived = %s", mList.count(), FShowArchived);
                // Build a list of latest messages for the conversations we have in disk
                List<Message> sorted = new ArrayList<>();

                for (Message msg : mList) {
                    msg.blnRequested = false;
                    // OWN CONVO: This is a reply?, must belong to one of our conversations
                    if (msg.Reply.length() > 1) {
                        Message orig = mList.getItem(msg.Reply);
                        if (orig != null) {
                            orig.strLastReply = msg.strCod;
                            orig.lastReply = msg.timestamp;
                            orig.blnRequested = orig.blnRequested || checkFilter(msg);
                        } else {
                            // Originator was deleted or archived, so make this one a conversation starter
                            Log.info("----- originator not found for: %s. Making it a conversation starter", msg.Reply);
                            msg.Reply = "";
                        }
                    }
                    // CONVERSATION STARTER: Original messages as conversations
                    if (msg.Reply.length() < 2) {  // dont change to isEmpty
                        msg.strLastReply = msg.strCod;
                        msg.lastReply = msg.timestamp;
                        if (checkFilter(msg)) {
                            // Only originals for Archived, for others originals can be there if they have replies
                            if (FShowArchived) {
                                sorted.add(msg);
                            } else {
                                msg.blnRequested = true;
                            }
                        }
                    }
                }
                // Add the originals with replies (just the last one) that passed the filter test
                for (Message msg : mList) {
                    // In active view a conversation is listed when its starter or any of its
                    // replies passed the filter.
                    if (msg.blnRequested && !FShowArchived && !msg.strLastReply.isEmpty()) {
                        sorted.add(msg);
                    }
                }
                // After sorting newest first, each entry is replaced by its conversation's last
                // message code, which is the code the list shows.
                Collections.sort(sorted, new MsgCompare());

                // Collect the last message code of each conversation
                List<String> replays = new ArrayList<>();
                for (Message msg : sorted) {
                    replays.add(msg.strLastReply); // this is the last message
                }

                // Use runLater so the list is updated on the FX thread after this point
                Platform.runLater(() -> {
                    messages.addAll(replays);
                    Log.debug("displayConversations: done building conversations");
                    refreshFilter();
                });
            } catch (Exception e) {
                Log.error(e);
            }
        }
    }

    /**
     * Builds the list's context menu, wiring each item to the matching handler with a null event.
     */
    private void setupMenus() {

        MenuItem cmOpen = new MenuItem(Main.i18n.tr("Open"));
        cmOpen.setOnAction((e) -> handleMessageOpen(null));
        cmOpen.setStyle("-fx-font-weight: bolder;");

        MenuItem cmArchive = new MenuItem(Main.i18n.tr("Archive"));
        cmArchive.setOnAction((e) -> handleMessageArchive(null));

        MenuItem cmDelete = new MenuItem(Main.i18n.tr("Delete"));
        cmDelete.setOnAction((e) -> handleMessageDelete(null));

        MenuItem cmMarkRead = new MenuItem(Main.i18n.tr("Mark as Read"));
        cmMarkRead.setOnAction((e) -> handleMessageMarkasRead(null));

        MenuItem cmMarkNew = new MenuItem(Main.i18n.tr("Mark as New"));
        cmMarkNew.setOnAction((e) -> handleMessageMarkasNotRead(null));

        MenuItem cmAddContact = new MenuItem(Main.i18n.tr("Add to Contacts"));
        cmAddContact.setOnAction((e) -> {
            // Uses the first selected message and the other party of it, whichever side the user
            // is on.
            Message msg = getSelectedMessages().get(0);
            String strUser = (msg.Author.equalsIgnoreCase(o.User.Nick)) ? msg.strTo : msg.Author;
            ContactsList.AddUserToContacts(strUser, null);
        });
        MenuItem cmSetTags = new MenuItem(Main.i18n.tr("Set Tags"));
        cmSetTags.setOnAction((e) -> {
            setMessageTags();
        });

        // Each time the menu opens, the contact item is relabeled for the first selection, and
        // archiving is disabled while the archived view is shown.
        cmMessages.showingProperty().addListener((observable, oldValue, newValue) -> {
            if (newValue) {
                List<Message> selected = getSelectedMessages();
                Message msg = selected.isEmpty() ? null : selected.get(0);
                if (msg != null) {
                    String strUser = (msg.Author.equalsIgnoreCase(o.User.Nick)) ? msg.strTo : msg.Author;
                    cmAddContact.setText(contacts.exist(strUser) ? Main.i18n.tr("Edit Contact") : Main.i18n.tr("Add to Contacts"));
                }
                cmArchive.setDisable(FShowArchived);
            }
        });
        cmMessages.getItems().addAll(cmOpen, cmArchive, cmDelete, cmAddContact, cmSetTags, new SeparatorMenuItem(), cmMarkRead, cmMarkNew);
        lstMessages.setContextMenu(cmMessages);
    }

    /**
     * With one conversation selected, the popover edits its tags and replaces them on close; with
     * several, the entered tags are added to each. Tag names typed but unknown are created with
     * zero count as the field changes, and the changes are applied when the popover hides, whether
     * through the Ok button or otherwise.
     */
    private void setMessageTags() {

        // Always selecting the originator as it should be containing all tags
        List<Message> selection = getSelectedConvos();
        if (selection.isEmpty()) {
            return;
        }
        Boolean blnEditMode = selection.size() == 1;

        String strTags = "";
        if (blnEditMode) {
            strTags = selection.get(0).Tags;
        }
        Log.debug("... editmode=%s,  tags=%s", blnEditMode, selection.get(0).Tags);

        HBox hb = new HBox();
        TagsField tagsEditor = new TagsField();
        tagsEditor.setTags(strTags);
        tagsEditor.setCustomTags(msgList.tagList);
        tagsEditor.setStyle("-fx-background-color: transparent; -fx-text-fill:black");
        tagsEditor.setOnChanged((newtags) -> {
            for (String strTag : newtags) {
                // Creating a new tag?
                if (!msgList.tagList.isTag(strTag)) {
                    Tag tag = msgList.tagList.addTag(strTag);
                    tag.count = 0;
                    tag.color = Tools.getRandomDarkColor();
                }
            }
        });
        hb.setPadding(new Insets(14, 20, 0, 10));
        Button btn = new Button(Main.i18n.tr("Ok"));
        hb.getChildren().addAll(tagsEditor, btn);

        PopOver pop = new PopOver();
        pop.setMaxHeight(16);

        pop.setOnHidden((windowEvent) -> {

            List<String> newTags = tagsEditor.getTagsList();

            Log.debug("Messages::setMessageTags  updating %d messages, tags=%d", selection.size(), newTags.size());
            if (blnEditMode) {
                Message msg = selection.get(0);
                MessageTags(msg.strCod, newTags);
                // Update any thread representing this in case
                String strUser = (!msg.Author.equalsIgnoreCase(o.User.Nick)) ? msg.Author : msg.strTo;
                // The thread id uses the root code and the other party, the same form openMessage
                // builds, so an open conversation window shows the new tags.
                MessageThread thread = MessageThread.getThread(msg.strCod + "*" + strUser);
                if (thread != null) {
                    thread.refreshTags(new StringParser(msg.Tags).toList());
                }
            } else {
                // Multi-tag addition
                for (Message msg : selection) {
                    addTags(msg, newTags);
                }
            }
            refresh();
        });

        pop.setContentNode(hb);
        pop.setHeaderAlwaysVisible(false);
        pop.setArrowLocation(PopOver.ArrowLocation.LEFT_CENTER);
        btn.setOnAction((evt) -> {
            pop.hide();
        });
        Point p = MouseInfo.getPointerInfo().getLocation();
        // The popover opens 20 pixels right of and 140 pixels above the mouse pointer.
        pop.show(lstMessages, p.getX() + 20, p.getY() - 140, new Duration(0.3));
    }

    /**
     * Merges newTags into the message's existing tags, keeping the current order and appending
     * only names not already present, then applies the result through MessageTags so counts change
     * only for the added names.
     */
    private void addTags(Message msg, List<String> newTags) {

        List<String> curtags = new ArrayList<>();
        StringParser sp = new StringParser(msg.Tags);
        while (sp.hasnext()) {
            curtags.add(sp.GetToken(','));
        }
        for (String tag : newTags) {
            if (!curtags.contains(tag)) {
                curtags.add(tag);
            }
        }
        MessageTags(msg.strCod, curtags);
    }

    /**
     * Binds the shared code list to the ListView, allows multiple selection, renders codes with
     * MessageCell, and opens on double click.
     */
    private void setupList() {
        lstMessages.setItems(messages);
        lstMessages.getSelectionModel().setSelectionMode(SelectionMode.MULTIPLE);
        lstMessages.setCellFactory(new Callback<ListView<String>, ListCell<String>>() {
            @Override
            public ListCell<String> call(ListView<String> p) {
                return new MessageCell();
            }
        });
        lstMessages.setOnMouseClicked((MouseEvent event) -> {
            if (event.getClickCount() == 2) {
                handleMessageOpen(null);
            }
        });
    }

    private void setupFilter() {
        tagsFilter = new TagsFilter(Main.i18n.tr("Filter"));
        tagsFilter.setParent(pnlFilter);

        // The translated Unread tag switches on the unread test, and every other chosen tag
        // becomes a name filter.
        tagsFilter.setOnChanged((currentTags) -> {
            FilterTags.clear();
            FFilterUnread = false;
            if (!currentTags.isEmpty()) {
                Log.debug("Messages: Tag filter: %s,  total=%d", currentTags.get(0), currentTags.size());
                for (String strTag : currentTags) {
                    if (strTag.equals(Main.i18n.tr("Unread"))) {
                        FFilterUnread = true;
                        continue;
                    }
                    FilterTags.add(strTag);
                }
            }
            displayConversations(); // Consider where to show Unread first (it's not using tagList)
        });
        // Deleting a tag asks for confirmation, and only a yes removes it from all active messages
        // and flags the store for saving.
        tagsFilter.setOnDeleted(strTag -> {
            InputYesNo.create(Main.i18n.tr("Are you sure that you want to delete {0} permanently?", strTag), getStage(), result -> {
                if (result) {
                    msgList.deleteMessageTag(strTag);
                    refresh();
                    save();
                }
            });
            displayConversations(); // Consider where to show Unread first (it's not using tagList)
        });

        // Predefined tags are created only when restoring produced no tags at all.
        if (msgList.tagList.tags.isEmpty()) {
            createPredefinedTags();
        } else {
            Log.debug("Messages: we have %d defined tags", msgList.tagList.tags.size());
        }
    }

    /**
     * Takes the first 600 messages in the store's iteration order, collects their conversation
     * codes, then moves every message of those conversations to the archive, so more than 600
     * messages can move: 600 messages spread over 40 conversations move all messages of those 40.
     */
    public static void dumpOldMessagestoArchive() {

        Log.warn("Messages::dumpOldMessagestoArchive:  Message count too large (%d), dumping oldest to archive to improve mem. usage", msgList.count());
        // The archive has to exist before messages are added to it.
        restoreArchivedMessages();

        List<Message> archmsgs = new ArrayList<>();
        Set<String> convcodes = new HashSet<>();
        int nMoved = 0;

        for (Message msg : msgList) {
            String strConvCode = ((msg.Reply.length() > 1) ? msg.Reply : msg.strCod);
            convcodes.add(strConvCode);
            if (++nMoved == 600) {
                break;
            }
        }
        Log.debug("... moving %d conversations, %d msgs ", convcodes.size(), nMoved);

        // First flag the conversation
        for (Message msg : msgList) {
            for (String strConvCode : convcodes) {
                if (msg.Reply.equals(strConvCode) || msg.strCod.equals(strConvCode)) {
                    msg.blnArchived = true;
                    archmsgs.add(msg);
                }
            }
        }
        // Copy then delete, the same two-step move MessageArchive uses.
        for (Message msg : archmsgs) {
            archivedList.addMessage(msg.strCod, msg);
        }
        for (Message msg : archmsgs) {
            msgList.deleteMessage(msg.strCod);
        }
        save();
        saveArchived();
        Log.debug("... totalling %d messages ", archmsgs.size());
    }

    /**
     * Loads the archive from disk once; a corrupted file is reported and leaves whatever was read.
     * An empty archive is rebuilt from active messages flagged archived, moving their whole
     * conversations over and flagging both stores for saving.
     */
    public static void restoreArchivedMessages() {

        if (archivedList != null) {
            return;
        }
        archivedList = new MessageList();
        Log.debug("Messages::restoreArchivedMessages:  Restoring archived messages from disk");
        try {
            archivedList.restore(o.User.Nick + "-Archived");
        } catch (Exception e) {
            Log.error("Archived Messages are corrupted, exception = " + e.getMessage());
            Platform.runLater(()
                    -> Main.ErrorNotify(Main.i18n.tr("Stored message file is corrupted") + " [ARCHIVED]")
            );
        }
        // Empty archive: recover messages flagged as archived in the active list
        if (archivedList.count() == 0) {
            List<Message> archmsgs = new ArrayList<>();
            // A conversation is added once per flagged message in it, so the same code can occur
            // several times.
            List<String> convcodes = new ArrayList<>();
            Log.warn("Messages::restoreArchivedMessages: recovering old version archived messages");

            // Build Archived list with flags
            for (Message msg : msgList) {
                if (msg.blnArchived) {
                    String strConvCode = ((msg.Reply.length() > 1) ? msg.Reply : msg.strCod);
                    convcodes.add(strConvCode);
                }
            }
            Log.debug("... found %d conversations ", convcodes.size());

            // First flag the conversation
            for (Message msg : msgList) {
                for (String strConvCode : convcodes) {
                    if (msg.Reply.equals(strConvCode) || msg.strCod.equals(strConvCode)) {
                        msg.blnArchived = true;
                        archmsgs.add(msg);
                    }
                }
            }
            Log.debug("... totalling %d messages ", archmsgs.size());
            for (Message msg : archmsgs) {
                archivedList.addMessage(msg.strCod, msg);
            }
            for (Message msg : archmsgs) {
                msgList.deleteMessage(msg.strCod);
            }
            save();
            saveArchived();
        }
    }

    /**
     * Loads the active store under the user's nick and reports corruption on the FX thread. When
     * there are more than 1500 messages the move to archive runs on a worker before the rebuild;
     * otherwise the rebuild is simply queued.
     */
    public static void restoreMessages() {

        Log.debug("Messages::restoreMessages:  Restoring messages from disk");
        try {
            msgList.restore(o.User.Nick);
        } catch (Exception e) {
            Log.error("Messages are corrupted, exception = " + e.getMessage());
            Platform.runLater(()
                    -> Main.ErrorNotify(Main.i18n.tr("Stored message file is corrupted"))
            );
        }
        // Too many active messages, move the oldest to archive
        if (msgList.count() > MAX_ACTIVE_MESSAGES) {
            Utils.RunInThread(() -> {
                dumpOldMessagestoArchive();
                Platform.runLater(() -> me.displayConversations());
            });
        } else {
            Platform.runLater(() -> me.displayConversations());
        }
    }

    /**
     * Only raises the flag; the timer or close() does the actual write, so the disk can lag by up
     * to one timer period.
     */
    public static void save() {
        me.FNeedSave = true;
    }

    public static void saveArchived() {
        me.FNeedSaveArchived = true;
    }

    /**
     * A daemon timer checks the flags every 60000 milliseconds, starting after one period. Each
     * flag is cleared before its write, so a change made during the write raises it again for the
     * next run.
     */
    private void setupSaveTimer() {

        savetimer = new Timer("MsgSaveTimer", true);
        savetimer.schedule(new TimerTask() {
            @Override
            public void run() {
                if (FNeedSave) {
                    FNeedSave = false;
                    msgList.save();
                }
                if (FNeedSaveArchived) {
                    FNeedSaveArchived = false;
                    archivedList.save();
                }
            }
        }, 1 * 60 * 1000, 1 * 60 * 1000);
    }

    /**
     * Stops the timer and writes pending changes at once; it needs initialize to have run, since
     * savetimer is created there.
     */
    public static void close() {

        savetimer.cancel();
        if (me.FNeedSave) {
            msgList.save();
        }
        if (me.FNeedSaveArchived) {
            archivedList.save();
        }
    }

    //---------------------------------------------------------------------
    // Main OnExecute
    //---------------------------------------------------------------------
    @Override
    public void initialize(URL url, ResourceBundle rb) {
        // me is set first because restoreMessages and the setup steps reach the controller through
        // it; without a nick nothing is loaded.
        me = this;
        if (!o.User.Nick.isEmpty()) {
            restoreMessages();
        }
        // Setup button tooltips and images
        btnAdd.setTooltip(new Tooltip(Main.i18n.tr("New Message")));
        btnDelete.setTooltip(new Tooltip(Main.i18n.tr("Delete selected conversations")));
        mnuOverride.setSelected(s.MessageColorsOverride);
        btnAdd.setGraphic(new ImageView(new Image(getClass().getResourceAsStream("images/msgadd.png"))));
        btnDelete.setGraphic(new ImageView(new Image(getClass().getResourceAsStream("images/msgdelete.png"))));
        searchField.setPromptText(Main.i18n.tr("Search messages"));

        // setupFilter runs after the restore, so the emptiness check sees the tags read from disk.
        setupList();
        setupMenus();
        setupSaveTimer();
        setupFilter();
    }

    //----------------------------------------------------------------------
    // Orders conversations by their latest reply, newest first
    //----------------------------------------------------------------------
    public class MsgCompare implements Comparator<Message> {

        /**
         * Sorts newest latest-reply first: a conversation last answered at 10:05 comes before one
         * last answered at 09:00.
         */
        @Override
        public int compare(Message msg1, Message msg2) {
            return msg2.lastReply.compareTo(msg1.lastReply);
        }
    }

//========================================================================
    static class MessageCell extends ListCell<String> {

        /**
         * Renders one conversation from its last message code, looking in the viewed store and
         * then the other one. It shows the other party's name with new or sent markers, the
         * avatar, either a typing notice or the text with HTML stripped and line breaks flattened,
         * the root's tags and the timestamp.
         */
        @Override
        public void updateItem(String item, boolean empty) {
            super.updateItem(item, empty);
            // Clearing the graphic first keeps a reused cell blank when its item is null.
            setGraphic(null);
            Options o = Options.getInstance();

            if (item != null) {

                // Work with the actual list being shown
                MessageList mList = getList();

                Message msg = mList.getItem(item);
                if (msg == null) {
                    // The fallback reads the other store directly, treating a still unloaded
                    // archive as no match.
                    msg = ((me.FShowArchived) ? msgList.getItem(item) : (archivedList != null ? archivedList.getItem(item) : null));
                    if (msg == null) {
                        Log.error("MessageCell::updateItem: message code is invalid =" + item);
                        return;
                    }
                }
                double PANE_WIDTH = 304 - 72;
                String strUser = (!msg.Author.equalsIgnoreCase(o.User.Nick)) ? msg.Author : msg.strTo;

                // First lets clean up HTML tags since we dont want noise
                String strText = Utils.unEscapeJava(Utils.stripHTML(msg.Text).replaceAll("(\r\n|\n)", " "));

                VBox vb = new VBox();
                // User's name
                Label lblUser = new Label(strUser);
                lblUser.getStyleClass().add("MessageUser");
                lblUser.setFont(Font.font("Arial", FontWeight.EXTRA_BOLD, 16));
                // New messages get a glow that differs between received and sent; read messages
                // show the sent icon only when the user wrote them.
                if (msg.blnNew) {
                    if (!msg.Author.equalsIgnoreCase(o.User.Nick)) { // excluding my messages
                        lblUser.setGraphic(new ImageView(new Image(getClass().getResourceAsStream("images/new.png"))));
                        lblUser.setEffect(new DropShadow(15, Color.BLUEVIOLET));
                    } else {
                        lblUser.setGraphic(new ImageView(new Image(getClass().getResourceAsStream("images/16sent.png"))));
                        lblUser.setEffect(new DropShadow(15, Color.GREENYELLOW));
                    }
                } else if (msg.Author.equalsIgnoreCase(o.User.Nick)) { // only my messages
                    lblUser.setGraphic(new ImageView(new Image(getClass().getResourceAsStream("images/16sent.png"))));
                }
                vb.getChildren().add(lblUser);
                vb.setPrefHeight(90);
                vb.setPrefWidth(PANE_WIDTH);

                HBox hb = new HBox();
                hb.setPrefWidth(PANE_WIDTH);
                hb.setSpacing(5);

                // Archived, make translucid
                if (msg.blnArchived) {
                    vb.setOpacity(0.6);
                }
                // Message content
                ImageView imgAvatar = new ImageView(getAvatar(strUser));
                imgAvatar.setFitHeight(36);
                imgAvatar.setFitWidth(36);
                hb.getChildren().add(imgAvatar);

                hb.setPadding(new Insets(4, 2, 4, 2));

                // Typing or Text
                Message reply = Messages.getList().getItem(msg.Reply);
                // The typing notice shows when the message or its root is flagged, replacing the
                // text preview.
                Boolean blnTyping = msg.blnTyping;
                if (!blnTyping && reply != null) {
                    blnTyping = reply.blnTyping;
                }
                if (blnTyping) {
                    Label lblTyping = new Label(Main.i18n.tr("typing..."));                    
                    lblTyping.getStyleClass().add("MessageTyping");
                    lblTyping.setWrapText(true);
                    hb.getChildren().add(lblTyping);
                } else {
                    Label lblMessage = new Label(strText);
                    lblMessage.getStyleClass().add("MessageText");
                    lblMessage.setWrapText(true);
                    hb.getChildren().add(lblMessage);
                }
                vb.getChildren().add(hb);

                // If originator has tags, use those
                String strTags = msg.Tags;
                // A reply shows its root's tags, matching the tags refreshFilter counts for it.
                if (reply != null) {
                    strTags = reply.Tags;
                }
                if (!strTags.isEmpty()) {
                    TagsView tv = new TagsView(strTags, false);
                    tv.setMaxBig(0);
                    tv.setCustom(msgList.tagList);
                    vb.getChildren().add(tv);
                    // The cell is made taller when a tags row is added.
                    vb.setPrefHeight(100);
                }
                // Date ans time
                Label lblDate = new Label(Tools.getTimestamp(msg.timestamp));
                lblDate.getStyleClass().add("MessageTimestamp");
                vb.getChildren().add(lblDate);

                setGraphic(vb);
            }
        }
    }

}
