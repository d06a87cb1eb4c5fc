/*
 * Runs one private conversation tab: setup fills the static instance that initialize just stored,
 * so each FXML load must be followed by its setup call before the next load. Messages already in
 * the Messages lists are rendered into an HTML buffer, and sent or received ones are appended to
 * it, with the whole page reloaded into the WebView after each change. A new conversation's id
 * starts with an empty code and changes, through changeId, when the recipient is edited or the
 * node's code arrives through setReplyCode. Opening or receiving others' messages clears their new
 * flag and saves the list.
 */
package garnono;

import java.net.URL;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.ResourceBundle;

import javafx.application.Platform;
import javafx.concurrent.Worker;
import javafx.event.ActionEvent;
import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.scene.Node;
import javafx.scene.control.Tab;
import javafx.scene.control.TextField;
import javafx.scene.input.KeyEvent;
import javafx.scene.layout.HBox;
import javafx.scene.web.HTMLEditor;
import javafx.scene.web.WebView;

import org.norlenix.core.model.Message;
import org.norlenix.core.model.MessageList;
import org.norlenix.core.model.Status;
import org.norlenix.core.util.Log;
import org.norlenix.core.util.StringParser;
import org.norlenix.core.util.Utils;
import org.norlenix.gui.Tools;
import org.norlenix.gui.WindowManager;
import org.norlenix.gui.controls.TagsView;

/**
 * One private-message conversation tab. Its id is "code*user": code is the conversation code the
 * node gave its first message ("" for a new conversation until that message comes back) and user
 * the other user (a comma list for several). New messages and replies go to the node as 500 "MS"
 * (nick, to, conversation code, text); the node keeps them for users who are offline, tells the
 * others with a 206 "MS", and the headers asked right after bring our own message back with its
 * code (Messages calls setReplyCode).
 */
public class MessageThread implements Initializable {

    /**
     * Keyed by the lower-cased id, so lookups ignore case; all access is synchronized on the map
     * itself.
     */
    public static final Map<String, MessageThread> allThreads = new HashMap<>();
    /**
     * Set by initialize and read by setup, which assumes the controller loaded last is the one to
     * fill.
     */
    private static MessageThread me;
    private static final Status s = Status.getInstance();
    static final WindowManager WM = WindowManager.getInstance();

    private String FId = "";
    private String FUser = "";
    private String FCode = "";
    private String FSearch = "";
    private Boolean Floating = false;
    /**
     * Starts at the epoch so the first keystroke always passes the three-second check.
     */
    private Timestamp FLastTyping = new Timestamp(0);
    /**
     * Holds the formatted HTML of every message shown, in order; refreshView wraps it in a page.
     */
    private final StringBuilder FBody = new StringBuilder();

    @FXML
    private TextField edTo;
    @FXML
    private HBox hbTags;
    @FXML
    private WebView wvThread;
    @FXML
    private HTMLEditor editor;

    @FXML
    private void handleSendAction(ActionEvent event) {
        String strHTML = getEditorBody();
        if (Utils.isEmptyHTML(strHTML)) {
            return;
        }
        // Only a conversation without a code may change its recipient; a changed name renames the
        // id before the connection is checked.
        if (FCode.isEmpty()) {
            String strTo = edTo.getText().trim();
            if (strTo.isEmpty()) {
                Main.MessageNotify(Main.i18n.tr("Enter the user to send the message to"), getStage());
                return;
            }
            if (!strTo.equals(FUser)) {
                setUser(strTo);
            }
        }
        if (s.nodeClient == null || !s.nodeClient.isLogged()) {
            Main.ErrorNotify(Main.i18n.tr("You are not connected at this time"), getStage());
            return;
        }
        String strText = Utils.escapeString(strHTML);
        Log.debug("MessageThread: sending to %s, conversation=%s", FUser, FCode);
        // The conversation code is empty for a new conversation, which is how the node tells a new
        // thread from a reply.
        s.nodeClient.Msg("MS" + StringParser.Tokens(s.getNick(), FUser, FCode, strText));
        // Asks for headers after the last read message so our own message comes back with its code
        // and setReplyCode is called.
        s.nodeClient.Msg("HE" + StringParser.Tokens(s.getNick(), Utils.encodeTimestampAfter(s.LastMsgRead, 1)));
        // Shown at once with the local time, without waiting for the node.
        AddMessage(strText, s.getNick(), Utils.now(), true);
        editor.setHtmlText("");
        // Once something is sent, the recipient can no longer be edited.
        edTo.setEditable(false);
        s.nodeClient.resetIdleTime();
        FocusEditor();
    }

    @FXML
    private void handleEditorKeyTyped(KeyEvent event) {
        // Typing notices, at most one each 3 seconds, only once the conversation has its code
        if (FCode.isEmpty() || s.nodeClient == null || Utils.MillisElapsed(FLastTyping) < 3000) {
            return;
        }
        FLastTyping = Utils.now();
        for (String strUser : new StringParser(FUser).toList()) {
            s.nodeClient.AskUser("TY" + StringParser.Tokens(strUser, FCode));
        }
    }

    private String getEditorBody() {
        String strHTML = editor.getHtmlText();
        // For "<html><body>hi</body></html>", "<body" is at 6, the next '>' at 11 and "</body>" at
        // 14, giving "hi"; without a body tag the whole text is returned.
        int nStart = strHTML.indexOf('>', strHTML.toLowerCase().indexOf("<body") + 1);
        int nEnd = strHTML.toLowerCase().lastIndexOf("</body>");
        if (nStart < 0 || nEnd < nStart) {
            return strHTML;
        }
        return strHTML.substring(nStart + 1, nEnd);
    }

    public static MessageThread getThread(String strId) {
        synchronized (allThreads) {
            return allThreads.get(strId.toLowerCase());
        }
    }

    public static MessageThread setup(String strData) {
        StringParser sp = new StringParser(strData);
        Boolean blnNew = sp.GetTokenBool();
        me.FUser = sp.GetToken();
        me.FCode = sp.GetToken();
        me.FSearch = sp.GetToken();
        String strText = sp.GetToken();
        me.FId = sp.GetToken();
        Log.debug("MessageThread::setup  %s (new=%s)", me.FId, blnNew);

        me.edTo.setText(me.FUser);
        // Only a new conversation with no code lets the user type the recipient.
        me.edTo.setEditable(blnNew && me.FCode.isEmpty());
        me.editor.setHtmlText(strText);
        // Must run before the id is registered, since marking read and tags use FCode and FUser
        // set above.
        me.loadConversation();
        synchronized (allThreads) {
            allThreads.put(me.FId.toLowerCase(), me);
        }
        final MessageThread thread = me;
        // Focus is asked later on the FX thread: the empty recipient field when it can be typed,
        // else the editor.
        Platform.runLater(() -> {
            if (thread.edTo.isEditable() && thread.FUser.isEmpty()) {
                thread.edTo.requestFocus();
            } else {
                thread.FocusEditor();
            }
        });
        return me;
    }

    private void loadConversation() {
        if (FCode.isEmpty()) {
            refreshView();
            return;
        }
        List<Message> convo = new ArrayList<>();
        MessageList mList = Messages.getList();
        // When the root message is not in the main list, the other list is searched instead, if
        // there is one.
        if (mList.getItem(FCode) == null && Messages.getOtherList() != null) {
            mList = Messages.getOtherList();
        }
        for (Message msg : mList) {
            // The root message has strCod equal to the code; replies carry it in Reply.
            if (msg.strCod.equals(FCode) || msg.Reply.equals(FCode)) {
                convo.add(msg);
            }
        }
        // Oldest first, so the view reads top to bottom in time order.
        convo.sort((m1, m2) -> m1.timestamp.compareTo(m2.timestamp));
        for (Message msg : convo) {
            // A message counts as mine when its author matches our nick, ignoring case.
            FBody.append(formatMessage(msg.Text, msg.Author, msg.timestamp, msg.Author.equalsIgnoreCase(s.getNick())));
        }
        Message root = mList.getItem(FCode);
        if (root != null) {
            refreshTags(new StringParser(root.Tags).toList());
        }
        markRead();
        refreshView();
    }

    // What the others wrote in this conversation has been seen: it is no longer new
    private void markRead() {
        boolean blnChanged = false;
        for (Message msg : Messages.getList()) {
            // Our own messages keep their flag; only others' unread ones are cleared.
            if ((msg.strCod.equals(FCode) || msg.Reply.equals(FCode)) && msg.blnNew && !msg.Author.equalsIgnoreCase(s.getNick())) {
                msg.blnNew = false;
                blnChanged = true;
            }
        }
        // The list is saved and redrawn only if some flag actually changed.
        if (blnChanged) {
            Messages.save();
            Messages.refresh();
        }
    }

    private String formatMessage(String strText, String strUser, Timestamp ts, boolean blnMine) {
        // Text is stored escaped, so it is unescaped before being made HTML; the user name goes in
        // as it is.
        return "<div class='" + (blnMine ? "message mine" : "message") + "'><b>" + strUser + "</b> <small>"
                + Tools.getTimestamp(ts) + "</small><div>" + Utils.toSafeHtml(Utils.unEscapeJava(strText)) + "</div></div>";
    }

    private void refreshView() {
        String strBody = FBody.toString();
        // A search starting with "user:" matched the author, so the body is not highlighted for
        // it.
        if (!FSearch.isEmpty() && !FSearch.startsWith("user:")) {
            strBody = Tools.highLightHTML(strBody, FSearch);
        }
        // The whole page is reloaded each time, and the load listener in initialize then scrolls
        // it.
        wvThread.getEngine().loadContent("<html><head><style>.mine{color:#505050;} .message{margin-bottom:8px;} .highlight{background:yellow;}</style></head><body>"
                + strBody + "</body></html>");
    }

    public void AddMessage(String strText, String strUser, Timestamp ts, boolean blnMine) {
        FBody.append(formatMessage(strText, strUser, ts, blnMine));
        // Our own message needs no read marking; a received one means the thread is being seen.
        if (!blnMine) {
            markRead();
        }
        refreshView();
    }

    public void setReplyCode(String strCode) {
        // Only the first code is kept; later calls leave the id alone.
        if (!FCode.isEmpty()) {
            return;
        }
        FCode = strCode;
        // An empty name keeps the tab's title; for user "ann" and code "x7" the id "*ann" becomes
        // "x7*ann".
        changeId(FCode + "*" + FUser, "");
    }

    private void setUser(String strUser) {
        FUser = strUser;
        // Passing the user as name also retitles the tab.
        changeId(FCode + "*" + FUser, FUser);
    }

    /**
     * Moves the tab, the window and the floating stage to the new id, so that replies, the
     * Messages list and the window manager find this conversation under it.
     */
    private void changeId(String strNewId, String strName) {
        Log.debug("MessageThread: id %s becomes %s", FId, strNewId);
        Tab tab = WM.getTab(FId);
        if (tab != null) {
            tab.setId(strNewId);
            if (!strName.isEmpty()) {
                tab.setUserData(strName);
                tab.setText(strName);
            }
        }
        // A floating stage is keyed by the id, so it is moved to the new key.
        FTStage stage = WM.detached.remove(FId);
        if (stage != null) {
            WM.detached.put(strNewId, stage);
        }
        WM.updateId(FId, strNewId, strName);
        synchronized (allThreads) {
            // The old key must go first, else the stale id would still resolve to this thread.
            allThreads.remove(FId.toLowerCase());
            allThreads.put(strNewId.toLowerCase(), this);
        }
        FId = strNewId;
    }

    public void refreshTags(List<String> tags) {
        hbTags.getChildren().clear();
        if (!tags.isEmpty()) {
            TagsView tv = new TagsView(tags);
            tv.setCustom(Messages.msgList.tagList);
            hbTags.getChildren().add(tv);
        }
    }

    public void FocusEditor() {
        Platform.runLater(() -> {
            Node view = editor.lookup(".web-view");
            if (view != null) {
                view.requestFocus();
            } else {
                editor.requestFocus();
            }
        });
    }

    /**
     * The HTMLEditor hands the focus to its scroll bars when its tab is selected again: keep them
     * out of the focus chain.
     */
    public void fixJava8bug() {
        for (Node bar : editor.lookupAll(".scroll-bar")) {
            bar.setFocusTraversable(false);
        }
    }

    private FTStage getStage() {
        // Null when no floating stage is kept under this id, so notices then have no owner stage.
        return WM.detached.get(FId);
    }

    public void floatWindow() {
        if (!Floating) {
            WM.detachTab(FId);
        } else {
            WM.attachTab(FId);
        }
        // The flag is flipped after the window manager acts, then reported back to it.
        Floating = !Floating;
        WM.setFloating(FId, Floating);
    }

    public void close() {
        synchronized (allThreads) {
            allThreads.remove(FId.toLowerCase());
        }
        WM.removeWindow(FId);
    }

    @Override
    public void initialize(URL url, ResourceBundle rb) {
        me = this;
        // The editor's page takes the keys it types, so typing is seen on the way down
        editor.addEventFilter(KeyEvent.KEY_TYPED, this::handleEditorKeyTyped);
        // Scroll to the first search match, else to the last message
        wvThread.getEngine().getLoadWorker().stateProperty().addListener((obs, oldState, newState) -> {
            if (newState == Worker.State.SUCCEEDED) {
                // Targets an element with id "search#" when the page has one, otherwise the bottom
                // of the page.
                wvThread.getEngine().executeScript("var h = document.getElementById('search#');"
                        + " if (h) h.scrollIntoView(); else window.scrollTo(0, document.body.scrollHeight);");
            }
        });
        // Links open outside the conversation
        wvThread.getEngine().locationProperty().addListener((obs, oldLocation, location) -> {
            // Pages from refreshView have an about: address and are skipped; real links go to
            // Main.handleURL and the conversation is redrawn, since the view left it.
            if (location != null && !location.isEmpty() && !location.startsWith("about:")) {
                Platform.runLater(() -> {
                    Main.handleURL(location);
                    refreshView();
                });
            }
        });
    }
}
