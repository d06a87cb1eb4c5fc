package garnono;
import java.io.File;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;
import javafx.application.Platform;
import javafx.beans.value.ObservableValue;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.concurrent.Worker;
import javafx.event.ActionEvent;
import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.scene.control.Button;
import javafx.scene.control.CheckMenuItem;
import javafx.scene.control.ColorPicker;
import javafx.scene.control.ContextMenu;
import javafx.scene.control.Menu;
import javafx.scene.control.MenuItem;
import javafx.scene.control.RadioMenuItem;
import javafx.scene.control.TableView;
import javafx.scene.input.Clipboard;
import javafx.scene.input.ClipboardContent;
import javafx.scene.input.DataFormat;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyEvent;
import javafx.scene.input.MouseEvent;
import javafx.scene.input.ScrollEvent;
import javafx.scene.paint.Color;
import javafx.scene.web.WebView;
import javafx.stage.WindowEvent;

import netscape.javascript.JSObject;

import org.controlsfx.control.PopOver;
import org.norlenix.core.model.Options;
import org.norlenix.core.model.Rooms;
import org.norlenix.core.model.Status;
import org.norlenix.core.model.User;
import org.norlenix.core.network.client.ChatClient;
import org.norlenix.core.network.files.DownloadManager;
import org.norlenix.core.util.FTLog;
import org.norlenix.core.util.Log;
import org.norlenix.core.util.StringParser;
import org.norlenix.core.util.TagValues;
import org.norlenix.core.util.Utils;
import org.norlenix.gui.ChatUser;
import org.norlenix.gui.Tools;
import org.norlenix.gui.WindowManager;
import org.norlenix.voice.Capture;

/**
 * FXML Controller class
 **/
public class Chat implements Initializable {

    private final ColorPicker colorPicker = new ColorPicker();
    private final ObservableList<ChatUser> userList = FXCollections.observableArrayList();

    private ChatClient chatClient;

    private String FChannel;
    private String FHost = "";
    private String FHostIP = "";
    private String FHostLocalIP = "";
    private String FMode;
    private String FCSS;

    private String FontColor;

    private String FOwnIP = "";
    private String FLastTab = "";

    public TagValues joinTags;

    private User FUser;

    //Use chat options
    private Boolean FBeep = false;
    private Boolean FLog = false;
    private Boolean FOverride = false;
    private Boolean FRefreshingUsers = false;
    private Boolean FHTML = false;
    private Boolean FAllowLog = true;
    private Boolean FHideImages = false;

    private final List<String> historyLines = new ArrayList<>();
    private int FHistoryPointer = -1;
    private String Fcurline;

    final Options o = Options.getInstance();
    final Status s = Status.getInstance();

    static final Rooms rooms = Rooms.getInstance();
    static final WindowManager WM = WindowManager.getInstance();

    @FXML
    private Button btnSend;
    @FXML
    private Button btnVoice;
    @FXML
    private WebView chatView;
    @FXML
    private WebView editView;
    @FXML
    private TableView tbUsers;


    final ContextMenu cmChat = new ContextMenu();
    final Menu cmSounds = new Menu(Main.i18n.tr("Sounds"));
    final CheckMenuItem cmLog = new CheckMenuItem(Main.i18n.tr("Log"));
    Timestamp FLastCustomAction = Utils.now();

    //Variables to capture sound from microphone
    boolean capturing = false;
    Capture capture = new Capture();
    Boolean FKeyCapture = false;

    private void onEditViewKeyPressed(KeyEvent keyEvent) {
        //Arrows navigation
        String strLine = null;

        if (keyEvent.getCode() == KeyCode.RIGHT) {
            FocusEditor(false);
            return;
        }

        //On pressing DOWN or UP for first time
        if ((keyEvent.getCode() == KeyCode.UP || keyEvent.getCode() == KeyCode.DOWN) && FHistoryPointer == -1) {
            FHistoryPointer = historyLines.size();
            Fcurline = (String) JSEditRun("getcurline()");
            Platform.runLater(() -> JSEditRun("cursorAtEnd()"));
            keyEvent.consume();
        }

        //Arrows navigation!
        if (keyEvent.getCode() == KeyCode.UP && FHistoryPointer > 0) {
            FHistoryPointer--;
            strLine = historyLines.get(FHistoryPointer);
            Platform.runLater(() -> JSEditRun("cursorAtEnd()"));
            keyEvent.consume();
        } else {
            if (keyEvent.getCode() == KeyCode.DOWN && FHistoryPointer <= historyLines.size() - 1) {
                FHistoryPointer++;

                if (FHistoryPointer == historyLines.size()) {
                    strLine = Fcurline;
                } else {
                    strLine = historyLines.get(FHistoryPointer);
                }

                Platform.runLater(() -> JSEditRun("cursorAtEnd()"));
                keyEvent.consume();
            } else if (keyEvent.getCode() == KeyCode.TAB && keyEvent.isControlDown()) {
                return;  //Move to next tab
            } else if (keyEvent.getCode() == KeyCode.TAB) {
                tabKeyProccess();
                keyEvent.consume();
                return;  //Do not send to next control
            } else if (keyEvent.getCode() == KeyCode.W && keyEvent.isControlDown() && keyEvent.isShiftDown()) {
                Log.debug("Chat: CTRL+SHIFT+W: Whisper detected");
                handleWhisper(null);
                Platform.runLater(() -> JSEditRun("cursorAtEnd()"));
                keyEvent.consume();
                return;
            } else if (keyEvent.getCode() == KeyCode.V && keyEvent.isAltDown()) {
                if (btnVoice.isDisabled()) {
                    //No mic
                    return;
                }

                Log.debug("Chat: capture key (ALT-V) pressed, capturing = " + capturing);
                if (!capturing) {
                    FKeyCapture = true;
                    captureVoice();
                } else {
                    FKeyCapture = false;
                    setButtonCapture(false);
                    capture.stop();
                    capturingStop();
                }
            } else {
                GarnoNo.globalKeyEventHandler.handle(keyEvent);
            }
        }

        FLastTab = "";
        if (strLine != null) {
            FHTML = strLine.contains("</fhtml>");
            JSEditRun("setcurline('" + toJSString(strLine) + "')");
        }

    }

    private static String toJSString(String value) {
        StringBuilder sb = new StringBuilder(value.length());
        for (char c : value.toCharArray()) {
            switch (c) {
                case '\\': sb.append("\\\\"); break;
                case '\'': sb.append("\\'"); break;
                case '"': sb.append("\\\""); break;
                case '\n': sb.append("\\n"); break;
                case '\r': sb.append("\\r"); break;
                default:
                    if (c < 0x20 || c == 0x2028 || c == 0x2029) {
                        sb.append(String.format("\\u%04x", (int) c));
                    } else {
                        sb.append(c);
                    }
            }
        }
        return sb.toString();
    }

    //Global Events handled (Scene)
    private void onSceneKeyPressed(KeyEvent keyEvent) {
        if (keyEvent.getCode() == KeyCode.W && keyEvent.isControlDown() && keyEvent.isShiftDown()) {
            Log.debug("Chat: CTRL+SHIFT+W: Whisper detected (in Scene)");
            keyEvent.consume();
            handleWhisper(null);
        } else if (keyEvent.getCode() == KeyCode.D && keyEvent.isControlDown()) {
            Platform.runLater(() -> {
                if (!isPrivateChat()) {
                    handleAddToFavourites(null);
                }
            });
        } else if (keyEvent.getCode() == KeyCode.ESCAPE) {
            FocusEditor(false);
        }

        if (keyEvent.isAltDown()) {
            checkCustomMenuAccelerators(keyEvent.getText().toLowerCase());
        }
    }

    private void onColorPickerChanged(ActionEvent event) {
        Color c = colorPicker.getValue();
        String sWebColor = Tools.getWebColor(c);

        if (!isTextSelected()) {
            System.out.println("New Color's RGB = " + c.getRed() + " " + c.getGreen() + " " + c.getBlue());
            FontColor = sWebColor;
            WM.windows.put("Style-" + FCSS, "FontColor", FontColor);
        }
        else {
            colorPicker.setValue(Color.web(FontColor));
        }

        try {
            JSEditRun("SetFontColor('" + sWebColor + "')");
        } catch (Exception e) {
            colorPicker.hide();
            Log.error("Chat::setupColorPicker javascript error:" + e.getMessage());
        }
    }

    private void onChatTabClick1(MouseEvent t) {
        String strID = "#" + FChannel;
        WM.removeAllMarks(strID);

        if (!strID.equals(WM.getCurrentChatTab())) {
            s.nodeClient.ChatAttention(FChannel);
        }
    }

    private void onChatTabClick2(MouseEvent t) {
        String strID = "#" + FChannel;
        WM.removeAllMarks(strID);

        if (!strID.equals(WM.getCurrentChatTab())) {
            s.nodeClient.ChatAttention(FChannel);
        }
    }

    private void onChatTabClick3(MouseEvent t) {
        String strID = "#" + FChannel;
        WM.removeAllMarks(strID);

        if (!strID.equals(WM.getCurrentChatTab())) {
            s.nodeClient.ChatAttention(FChannel);
        }
    }

    /**
     * *************************************************************************
     * Chat View Events. Page loading complete, get control of scroll freezing
     **************************************************************************
     */
    private void onChatViewScroll(ScrollEvent arg0) {
        if (arg0.getDeltaY() > 0) {
            JSViewRun("tempFreeze=true");
        }
    }

    private void onEditViewLoadStateChanged(ObservableValue observable, Worker.State oldValue, Worker.State newState) {
        if (newState == Worker.State.SUCCEEDED) {
            JSObject window = (JSObject) JSEditRun("window");
            appEdit = new JavaApplicationEdit();
            window.setMember("app", appEdit);
        }
    }

    private void onChatViewLoadStateChanged(ObservableValue observable, Worker.State oldValue, Worker.State newState) {
        if (newState == Worker.State.SUCCEEDED) {
            JSObject window = (JSObject) JSViewRun("window");
            appChat = new JavaApplication();
            window.setMember("app", appChat);

            setupChatClient();

            JSViewRun(String.format("closedCopy=%s", !FAllowLog));               //disable Copy

            if ( o.StopGifAnimations) {
                JSViewRun("stopGifs=true");        //Stop gif animation in view
            }

            if (FHideImages) {
                JSViewRun("hideImages()");   //Hide images in view
            }

            chatView.widthProperty().addListener(
                    (obser, oldVal, newVal) -> onChatViewWidthChanged(obser, (Number)oldVal, (Number)newVal)
            );
        }

    }

    private void onChatViewWidthChanged(ObservableValue<? extends Number> obser, Number oldVal, Number newVal) {
        Platform.runLater(() -> JSViewRun("scrolltobottom()"));
    }

    //TABLE OF Users
    private void onUserTableRefreshClick(MouseEvent event) {
        if (event.getClickCount() == 2) {
            Log.debug("Chat: Requesting a REFRESH of users for " + FChannel);
            chatClient.RefreshList(FChannel, FUser.Mode);
            SystemMsg(Main.i18n.tr("Refreshing room users"));
            FRefreshingUsers = true;
        }
    }

    private void onEditorHeightChanged(ObservableValue ov, Number t, Number newval){
        if (chatClient != null && chatClient.IsConnected()){
            s.editorHeight = ( Double ) newval;
        }        
    }
    
    private void onUserTableDoubleClick(MouseEvent event) {
        if (event.getClickCount() == 2) {
            ObservableList<ChatUser> selection = tbUsers.getSelectionModel().getSelectedItems();
            if (selection.isEmpty()) {
                return;
            }

            final ChatUser user = selection.get(0);
            String strUser = user.getName();

            if (GarnoNo.ControlDown) {
                handlePrivateChat(null);
            } else if (GarnoNo.ShiftDown) {
                handleSendMessage(null);
            } else {
                getList(strUser);
            }
        }
    }

    private void onEditViewShown(WindowEvent e) {
        editView.requestFocus();
    }

    private void onCustomMessagesEdit(ActionEvent e) {
        EditCustomChatMessages(getStage());
    }

    private void onCustomMessageSend(String strMsg, ActionEvent e) {
        if (Utils.MillisElapsed(FLastCustomAction) < 800) {  //Minimum 0.8 sec between sends
            return;
        }

        String strID = "#" + FChannel;
        Log.debug(".... strId: %s,  current chat tab: %s", strID, WM.getCurrentChatTab());
        if (!WM.getCurrentChatTab().isEmpty() && !strID.equals(WM.getCurrentChatTab())) {
            return;
        }

        FLastCustomAction = Utils.now();
        String strUser = GetSelectedUser();

        if (strUser == null) {
            strUser = "";
        }

        String sMessage = strMsg.replaceAll("(?i)" + Pattern.quote("$nick"), strUser);
        sMessage = sMessage.replaceAll("(?i)" + Pattern.quote("$room"), FChannel);
        sMessage = sMessage.replace("|", "<br/>");
        sMessage = replaceBulkIcons(sMessage);

        try {
            sMessage = Utils.toSafeHtml(sMessage);
        } catch (Exception ex) {
            Main.ErrorNotify(ex.getMessage(), getStage());
            return;
        }

        SendLine(sMessage);
        FocusEditor(false);
    }

    /**
     * Recent sounds: We take the filename relative to home/sounds
     *
     */
    private void onRecentSoundSelected(String path, ActionEvent e) {
        String sound = path.substring((s.homedir + "home/sounds/").length());
        SendLine(StringParser.CH_SEP + "SND" + StringParser.CH_SEP + sound);

        addRecentSound(path);
    }

    private void onSoundPopHide(PopOver pop, ActionEvent event) {
        pop.hide();
        cmSounds.hide();
        cmChat.hide();
    }

    private void onSoundFolderSelected(String folder, PopOver pop, ActionEvent e) {
        Log.debug("... Sound package to show: " + folder);
        cmSounds.hide();
        pop.show(btnSend, cmChat.getX(), cmChat.getY());
    }

    private void onSoundsMenuRecord(ActionEvent e) {
        postRecordedSound();
    }

    /**
     * When the menu is shown, the invite list is filled.
     */
    private void onInviteMenuShowingChanged(ObservableValue<? extends Boolean> observable,
            Boolean oldValue, Boolean newValue) {
        if (newValue) {
            handleInviteMenuShow(null);
        }
    }

    private void onPasteMenuShowing(MenuItem cmCopy, MenuItem cmPaste, WindowEvent t) {
        cmCopy.setDisable(editSelected() == null);

        Clipboard clipboard = Clipboard.getSystemClipboard();

        cmPaste.setDisable(!(clipboard.getContentTypes().contains(DataFormat.HTML) || 
                clipboard.getContentTypes().contains(DataFormat.PLAIN_TEXT)));

    }

    private void onChatCopyMenuShowing(MenuItem cmChatCopy, WindowEvent t) {
        String strSel = chatSelected();
        cmChatCopy.setDisable(strSel == null || strSel.isEmpty() || !FAllowLog);
        cmLog.setDisable(!FAllowLog);
    }

    /**
     * *************************************************************************
     * Chat Menus and buttons Handlers
     **************************************************************************
     */
    /**
     * Paste from Clipboard with or without format.
     *
     * Unsafe tags are transformed here, other transformations occur in
     * toSafeHtml
     *
     */
    private void onPasteMenuAction(ActionEvent e) {
        FocusEditor(false);
        
        Clipboard clipboard = Clipboard.getSystemClipboard();
        String sClip;

        if (clipboard.hasHtml()) {

            Log.debug("Chat: Paste menu in HTML format");
            sClip = (String) clipboard.getContent(DataFormat.HTML);

            //Canvas elements are turned into images
            sClip = sClip.replaceAll("<canvas(.+?)src", "<img src");
            sClip = sClip.replace("</canvas>", "");

            if (!Main.isFTClipboardData(sClip)) {  //Self Norlenix copy/paste does not strip anything
                if (!s.properties.getBoolean("allowHTML") && isPublic()) {
                    //Public room: Strips HTML, no one has allowed it
                    sClip = Utils.stripHTML(sClip);
                } 
                else {
                    FHTML = true;
                    try {
                       sClip = Utils.toSafeHtml(sClip);
                    } catch (Exception ex) {
                       Main.ErrorNotify(ex.getMessage(), getStage());
                       return;
                    }

                    if (!sClip.contains("</fhtml>") && isPublic()) {
                        sClip = "<fhtml usr=" + s.getNick() + ">" + sClip + "</fhtml>";
                    }
                }
            }
        } else {
            //Plain text
            sClip = (String) clipboard.getContent(DataFormat.PLAIN_TEXT);
        }

        //Get HTML and put it into the edit area...
        //Adjust the non compliant tags and attributes
        sClip=sClip.replace("'","&quot;");
        sClip=sClip.replaceAll("(\r\n|\n)","<br/>");
        String sCmd = "insertHTML('" + sClip + "')";
        JSEditRun(sCmd);
    }

    private void onCopyEditMenuAction(ActionEvent e) {
        String strSelected = editSelected();
        
        if (strSelected == null) {
            return;
        }

        final Clipboard clipboard = Clipboard.getSystemClipboard();
        final ClipboardContent content = new ClipboardContent();
        content.putHtml(strSelected);
        content.putString(Utils.stripHTML(strSelected));   //Clear HTML tags for plain text
        clipboard.setContent(content);
    }

    private void onCopyChatMenuAction(ActionEvent e) {
        String strSelected = chatSelected();
        
        if (strSelected == null) {
            return;
        }

        final Clipboard clipboard = Clipboard.getSystemClipboard();
        final ClipboardContent content = new ClipboardContent();
        content.putHtml(strSelected);
        content.putString(Utils.stripHTML(strSelected));   //Clear HTML tags for plain text
        clipboard.setContent(content);
    }

    private void onOverrideMenuAction(CheckMenuItem cmOverride, ActionEvent e) {
        FOverride = cmOverride.isSelected();
        rooms.put(FChannel, "override", FOverride);

        if (!FOverride) {
            loadCSS(FCSS);
        } else {
            //Load last preset if saved
            String home = s.homedir + "home";
            if (rooms.isProperty(FChannel, "preset")
                    && Utils.FileExists(home + "/css/presets/" + rooms.get(FChannel, "preset") + ".css")) {

                Utils.CopyFile(home + "/css/presets/" + rooms.get(FChannel, "preset") + ".css", s.home + "data");
                loadCSS(s.home + "data/" + rooms.get(FChannel, "preset") + ".css");
            } else if (Utils.FileExists(s.home + "data/custom.css") && !GarnoNo.ControlDown) {
                loadCSS("custom");
            } else {
                editCustomColors();
            }
        }
    }

    private void onHideImagesMenuAction(CheckMenuItem cmHideImages, ActionEvent e) {
        FHideImages = cmHideImages.isSelected();
        rooms.put(FChannel, "hideImages", FHideImages);  //Valid per chat room

        if (FHideImages) {
            JSViewRun("hideImages()"); 
        } else {
            JSViewRun("showImages()"); 
        }
    }

    private void onBeepMenuAction(CheckMenuItem cmBeep, ActionEvent e) {
        FBeep = cmBeep.isSelected();
        rooms.put(FChannel, "Beep", FBeep);
    }

    private void onLogMenuAction(ActionEvent e) {
        if (!FAllowLog) {
            return;
        }

        FLog = cmLog.isSelected();
        rooms.put(FChannel, "Log", FLog);

        if (FLog) {
            //Add a "System" Line registering starting of chat
            addLog("<div  class=\"system\">" + Main.i18n.tr("Starting log  of #{0} with {1} users at {2}", FChannel, userList.size(), Tools.getTimestamp()));
        } else {
            //Add a "System" Line registering stopping of chat
            FTLog log = new FTLog(s.home + "log" + File.separator + FChannel + File.separator + FChannel);
            log.addLine("<div  class=\"system\">"
                    + Main.i18n.tr("Stopped log of #{0} at {1}", FChannel, Tools.getTimestamp()) + "</div><hr/>");
        }
    }

    private void onClearChatMenuAction(ActionEvent e) {
        handleClearChat(null);
    }

    private void onFreezeMenuAction(RadioMenuItem cmFreeze, ActionEvent e) {
        if (cmFreeze.isSelected()) {
            JSViewRun("ScrollOff()");
            Tools.delayRun(o.Chat.freezeTime * 60, () -> {
                cmFreeze.setSelected(false);
                JSViewRun("ScrollOn()");
            });
        } else {
            JSViewRun("ScrollOn()");
        }
    }

    //Every time chat font size is modified
    private void onFontSizeChanged(ObservableValue<? extends Number> observableValue,
                Number oldValue, Number newValue) {
        if ( o.FontSize > 0) return;  //Font size if specified by user has priority
        chatView.setFontScale(newValue.doubleValue());
        editView.setFontScale(newValue.doubleValue());        
        s.chatFontSize = newValue.doubleValue();
    }

    /**
     * When selecting an user in the invite menu.
     */
    private void onInviteUserAction(String strUser, Chat chat,
            String strRoom, boolean blnPrivate, boolean blnDCC, ActionEvent t) {
        if (strUser == null) {
            Main.ErrorNotify(Main.i18n.tr("Select a user first"), getStage());
            return;
        }

        String strHost = chat.FHost,
                strIP = strHost.equalsIgnoreCase(o.User.Nick)
                        ? s.FOwnIP : chat.FHostIP,
                strLocalIP = strHost.equalsIgnoreCase(o.User.Nick)
                        ? DownloadManager.getLocalIpAddress() :
                        chat.FHostLocalIP;

        int nPort = chat.chatClient.getPort();

        Log.debug("Chat::Inviting %s to join %s, @%s:%d  Private=%s, mode =%s",
                strUser, strRoom, strHost, nPort, blnPrivate, chat.FMode);

        chat.joinTags.set("Mode", chat.FMode);
        chatClient.InviteToChannel(strUser,
                strRoom, strHost, strIP, strLocalIP, nPort, FUser.Mode, blnPrivate, blnDCC,
                chat.joinTags.export());

        Main.MessageNotify(Main.i18n.tr("{0} was invited to join #{1}", strUser, strRoom), getStage(), 5.0);
    }

    /**
     * When selecting a bot from the menu
     */
    private void onBotMenuItemAction(String displayName,String fullPath, ActionEvent event) {
        SendLine(StringParser.CH_SEP + "ME" + StringParser.CH_SEP + s.getNick() + " started bot: " + displayName);
        Utils.RunInThread(() -> startBot(fullPath));
    }

    JavaApplicationEdit appEdit;

    JavaApplication appChat;

}
