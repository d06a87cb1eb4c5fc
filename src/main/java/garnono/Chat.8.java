package garnono;
import java.io.File;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.nio.ByteBuffer;
import java.nio.ShortBuffer;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javafx.animation.Timeline;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.event.ActionEvent;
import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.scene.Scene;
import javafx.scene.control.ContextMenu;
import javafx.scene.control.Label;
import javafx.scene.control.RadioMenuItem;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.control.cell.PropertyValueFactory;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.AnchorPane;
import javafx.scene.text.Text;
import javafx.scene.web.WebView;
import javafx.stage.WindowEvent;

import javax.sound.sampled.AudioFormat;
import org.norlenix.core.model.Options;
import org.norlenix.core.model.Status;
import org.norlenix.core.model.User;
import org.norlenix.core.network.Base;
import org.norlenix.core.network.client.ChatClient;
import org.norlenix.core.network.client.NodeClient;
import org.norlenix.core.others.OSUtils;
import org.norlenix.core.util.FTLog;
import org.norlenix.core.util.Log;
import org.norlenix.core.util.StringParser;
import org.norlenix.core.util.TagValues;
import org.norlenix.gui.ChatUser;
import org.norlenix.gui.Tools;
import org.norlenix.gui.WindowManager;
import org.norlenix.gui.popup.PopupIcons;
import org.norlenix.voice.Playback;
import org.norlenix.voice.VoicePost;
import org.norlenix.voice.other.OpusCodec;

public class Chat implements Initializable {

    public static final HashMap<String, Chat> allRooms = new HashMap<>();
    private PopupIcons popup;
    // -------- All variables
    private final ObservableList<ChatUser> userList = FXCollections.observableArrayList();
    private ChatClient chatClient;
    private String FChannel, FHost = "", FTopic, FMode, FWelcomeMsg, FCSS;
    private Integer FNumMessages, FTickCount = 0, FMentionsCount = 0;
    private User FUser;
    private Boolean FSecureDirect = false, FPrivateRoom = false,
            FReconnecting = false, FHTML = false, FAllowLog = true, FAllowInvites = true;
    @FXML
    private AnchorPane pnlUsers;
    @FXML
    private AnchorPane pnlEditor;
    final Options o = Options.getInstance();
    final Status s = Status.getInstance();
    final static WindowManager WM = WindowManager.getInstance();
    @FXML
    private Label lblUsers;
    @FXML
    private Label lblTopic;
    @FXML
    private RadioMenuItem rmMedium;
    @FXML
    private RadioMenuItem rmSmall;
    @FXML
    private WebView editView;
    @FXML
    private TableView tbUsers;
    @FXML
    private TableColumn name;
    @FXML
    private TableColumn icon;
    final ContextMenu cmUser = new ContextMenu();
    private OllamaClient botClient = null;
    int FCurMention = 0;
    Timeline freezeTask;
    OpusCodec opus = new OpusCodec();
    boolean capturing = false;
    Playback playback = new Playback();
    HashMap<Integer, VoicePost> voiceposts = new HashMap<>();
    VoicePost currentvp = null;
    List<ByteBuffer> packets = new ArrayList<>();

    private String replaceBulkIcons(String sText) {

        // Regex pattern to match emoticons like :tags:
        String home = s.homedir + "home/img/emoticons/";
        home = home.replace("\\", "/");
        StringBuilder sb = new StringBuilder(sText);
        Pattern pattern = Pattern.compile(":(\\w+):");
        Matcher matcher = pattern.matcher(sText);
        while (matcher.find()) {
            String emoticon = matcher.group(1); // Only the name inside colons
            String strURL = PopupIcons.findIcon(emoticon);
            if (strURL != null) {
                String strImg;
                if (strURL.toLowerCase().startsWith("http")) {
                    StringParser sp = new StringParser(strURL);
                    String sURL = sp.GetToken();
                    String sOrigin = sp.GetToken();
                    if (s.properties.getBoolean("allowHTML") || !isPublic()) {
                        strImg = "<img src=\"" + sURL + "\"  class=\"freezeframe\" data-origin=\"" + sOrigin + "\" style=\"max-height:600\" />";
                    } else {
                        strImg = "<img src=\"" + sURL + "\" class=\"freezeframe\" data-origin=\"" + sOrigin + "\"  style=\"max-height:128\"/>";
                    }
                } else {
                    strImg = strURL.replace("{HOME}", home);
                    strImg = "<img class=\"ftimg\" src=\"" + strImg + "\"/>";
                }
                int start = matcher.start();
                int end = matcher.end();
                sb.replace(start, end, strImg);
                // reset matcher on updated string
                matcher.reset(sb.toString());
            }
        }
        pattern = Pattern.compile("\\b(_\\w+)\\b");
        matcher = pattern.matcher(sb);
        while (matcher.find()) {
            String word = matcher.group(1);
            String strURL = PopupIcons.findIcon(word.substring(1));
            if (strURL != null) {
                String strImg = "";
                if (strURL.toLowerCase().startsWith("http")) {
                    StringParser sp = new StringParser(strURL);
                    String sURL = sp.GetToken();
                    String sOrigin = sp.GetToken();
                    if (s.properties.getBoolean("allowHTML") || !isPublic()) {
                        strImg = "<img src=\"" + sURL + "\"  class=\"freezeframe\" data-origin=\"" + sOrigin + "\" style=\"max-height:600\" />";
                    } else {
                        strImg = "<img src=\"" + sURL + "\" class=\"freezeframe\" data-origin=\"" + sOrigin + "\"  style=\"max-height:128\"/>";
                    }
                } else {
                    strImg = strURL.replace("{HOME}", home);
                    strImg = "<img class=\"ftimg\" src=\"" + strImg + "\"/>";
                }
                sb.replace(matcher.start(), matcher.end(), strImg);
                matcher.reset(sb.toString());
            }
        }
        return sb.toString();
    }

    private void setupIcons() {
        popup = new PopupIcons();
        popup.setChat(this);
        popup.Register((strURL, strName) -> {
            if (checkemoticons(null)) {
                return;
            }
            Boolean sizeable;
            sizeable = strURL.contains("basic/") || strURL.contains("bonus/") || strURL.contains("emoji");
            String home = s.homedir + "home/img/emoticons/";
            home = home.replace("\\", "/");
            strURL = strURL.replace("{HOME}", home);
            String strImg, strLink;
            if (strURL.toLowerCase().startsWith("http")) {
                StringParser sp = new StringParser(strURL);
                String sURL = sp.GetToken();
                String sOrigin = sp.GetToken();
                Log.debug("Chat:custom icon name=%s, origin=%s, url=%s", strName, sOrigin, sURL);
                if (s.properties.getBoolean("allowHTML") || !isPublic()) {
                    strImg = "<img src=\"" + sURL + "\"  class=\"freezeframe\" data-origin=\"" + sOrigin + "\" style=\"max-height:600\" />";
                } else {
                    strImg = "<img src=\"" + sURL + "\" class=\"freezeframe\" data-origin=\"" + sOrigin + "\" style=\"max-height:128\"/>";
                }
                try {
                    strLink = "javascript:app.captureImage(&quot;" + URLEncoder.encode(sURL, "ISO-8859-1") + "&quot;, &quot;" + strName + "&quot;, &quot;" + sOrigin + "&quot;)";
                } catch (UnsupportedEncodingException ex) {
                    Log.error(ex);
                    return;
                }
                String script = "addImageLink('" + strImg + "', '" + strLink + "', '" + strName + "')";
                JSEditRun(script);
            } else {
                if (rmSmall.isSelected() && sizeable) {
                    JSEditRun("addImage('<img class=\"ftimg\" src=\"" + strURL + "\" title=\"" + strName + "\" height=20 width=20>');");
                } else if (rmMedium.isSelected() && sizeable) {
                    JSEditRun("addImage('<img class=\"ftimg\" src=\"" + strURL + "\" title=\"" + strName + "\" height=24 width=24>');");
                } else {
                    JSEditRun("addImage('<img class=\"ftimg\" src=\"" + strURL + "\" title=\"" + strName + "\">');");
                }
            }
            editView.requestFocus();
        });
        popup.setOnHidden(evt -> onIconsPopupHidden((WindowEvent) evt));
    }

    /*
     * =================================================
     *  Rooms and Users
     * ================================================
     */
    private void setupUserTable() {
        name.setCellValueFactory(new PropertyValueFactory("name"));
        icon.setCellValueFactory(new PropertyValueFactory("icon"));
        name.setMinWidth(100);
        icon.setMinWidth(28);
        icon.setMaxWidth(28);
        icon.setCellFactory((column) -> {
            return new IconFormatCell();
        });
        name.setCellFactory((column) -> {
            return new UserFormatCell();
        });
        tbUsers.setColumnResizePolicy(TableView.CONSTRAINED_RESIZE_POLICY);
        tbUsers.setOnMouseClicked(evt -> onUserTableClicked((MouseEvent) evt));
        tbUsers.setContextMenu(cmUser);
        pnlEditor.heightProperty().addListener((ov, oldVal, newVal) -> onEditorHeightChanged(ov, oldVal, newVal));

        tbUsers.setPlaceholder(new Text("No users"));
        lblUsers.setOnMouseClicked((MouseEvent evt) -> {
            onUsersLabelClicked(evt);
        }
        );
        pnlUsers.setMaxWidth(pnlUsers.getMinWidth());
        pnlUsers.setPrefWidth(pnlUsers.getMinWidth());
        Tools.delayRun(5.0, () -> {
            pnlUsers.setMaxWidth(250);
        });

    }

    private void SilentRejoin() {
        Log.warn("Chat: RECONNECTION to %s detected.  Silent Rejoin room: %s", FHost, FChannel);
        chatClient.ReJoin(StringParser.Tokens(new Object[]{FChannel, FPrivateRoom}));
        FReconnecting = true;
    }

    private void setWelcomeMessage(String strRequest) {
        StringParser sp = new StringParser(strRequest);
        String strLine = sp.GetToken();
        strLine = strLine.replaceAll("(?i)" + Pattern.quote("$nick"), o.User.Nick);
        strLine = strLine.replaceAll("(?i)" + Pattern.quote("$channel"), FChannel);
        String home = s.homedir + "home/img/emoticons/";
        home = home.replace("\\", "/");
        strLine = strLine.replace("{HOME}", home);
        if (!OSUtils.isWindows()) {
            strLine = strLine.replace("file:///", "file:");
        }
        if (!strLine.trim().startsWith("<")) {
            strLine = "<pre><font size=4><b>" + strLine + "</b></font></pre>";
        }
        Boolean oldFHTML = FHTML;
        FHTML = strLine.contains("</fhtml>");
        strLine = strLine.replace("\u200b", "");
        FWelcomeMsg = strLine;
        if (!FWelcomeMsg.isEmpty()) {
            NotifyMsg(FWelcomeMsg);
        }
        FHTML = oldFHTML;
    }

    private void setupRoom(String strRequest) {
        StringParser sp = new StringParser(strRequest);
        sp.GetToken();
        String strTopic = sp.GetToken();
        if (strTopic.equals("<refresh>")) {
            RefreshUsersData(sp.toString());
            return;
        }
        FTopic = strTopic;
        FMode = sp.GetToken();
        FNumMessages = sp.GetTokenInt();
        Log.debug("Chat::setupRoom for #%s  Mode=%s, Messages=%d, Topic=%s", FChannel, FMode, FNumMessages, FTopic);
        FAllowLog = Base.isMode(FMode, "l");
        FAllowInvites = Base.isMode(FMode, "i");
        WM.setTopic("#" + FChannel, FTopic);
        String strFormat = sp.GetToken();
        if (isDCC() && !strFormat.isEmpty()) {
            FCSS = strFormat;
            loadCSS(FCSS);
        }
        Boolean blnCont = sp.GetTokenBool();
        FTickCount = 0;
        if (!blnCont) {
            userList.clear();
            lblTopic.setText(FTopic);
        }
        while (sp.hasnext() && !sp.toString().startsWith("<end>")) {
            String strUserData;
            strUserData = FSecureDirect ? TagValues.Import(sp.GetToken()) : sp.GetToken();
            TagValues userTags = new TagValues(strUserData);
            User user = new User();
            String strNick = userTags.get("name");
            user.Mode = userTags.get("mode");
            user.Address = userTags.get("Address");
            user.ServerPort = userTags.getInt("ServerPort");
            user.LocalAddress = userTags.get("AddressLocal");
            if (!User.isIgnored(strNick)) {
                ChatUser cUser = new ChatUser(strNick, user);
                cUser.bot = "BOT".equals(user.Mode);
                userList.add(cUser);
            }
            if (strNick.equalsIgnoreCase(o.User.Nick)) {
                FUser = user;
                FUser.Mode = NodeClient.getStatusModeString(FUser.Mode);
            }
        }
        for (ChatUser cuser : userList) {
            if (!cuser.getName().equalsIgnoreCase(o.User.Nick)) {
                SendHELO(cuser.getName());
            }
        }
        refreshUserList();
        if (!FReconnecting) {
            chatClient.Operator("WM" + FChannel + StringParser.CH_SEP + this.s.getNick());
        }
        FReconnecting = false;
        setupMenus();
    }

    public void close() {
        allRooms.remove(FChannel);
        try {
            Log.debug("Chat::close for #%s,  last contacts room=%s", FChannel, s.lastRoom);
            if (botClient != null) {
                removeBot();
            }
            chatClient.ReturnChatClient(FChannel);
            if (s.lastRoom.equals(FChannel)) {
                SetLastChatRoom("");
            }
        } catch (Exception e) {
        }
        WM.removeWindow("#" + FChannel);
        playback.stop();
        s.nodeClient.removeListener(FChannel);
    }

    public static void SetLastChatRoom(String strRoom) {
        Status s = Status.getInstance();
        Log.debug("SetLastChatRoom:   current: %s,  requested: %s, fav=%s", s.lastRoom, strRoom, s.ShowContactsRoom);

        if (s.lastRoom.equals(strRoom) || !Options.getInstance().ShowMyRoom) {
            return;
        }
        String sPrevious = s.lastRoom;
        if (strRoom.isEmpty()) {
            String foundRoom = "";
            if (s.ShowContactsRoom.isEmpty() || !allRooms.containsKey(s.ShowContactsRoom)) {
                for (Chat room : allRooms.values()) {
                    Log.debug("Main::setLastRoom:  trying : " + room.getRoomName());
                    if (room.isPublic() && !s.lastRoom.equals(room.getRoomName())
                            && !room.isSecret()) {
                        foundRoom = room.getRoomName();
                        Log.debug("Main::setLastRoom:  found another : " + foundRoom);
                        break;
                    }
                }
            } else {
                foundRoom = s.ShowContactsRoom;
            }
            s.lastRoom = foundRoom;
        } else if (s.ShowContactsRoom.isEmpty() || !allRooms.containsKey(s.ShowContactsRoom)) {
            s.lastRoom = strRoom;
        } else {
            if (sPrevious.equals(s.ShowContactsRoom)) {
                return;
            }
            s.lastRoom = s.ShowContactsRoom;
        }
        s.nodeClient.UserMode("CR" + s.lastRoom);
    }

    public Scene getContent() {
        return lblTopic.getParent().getScene();
    }

    public ChatClient getClient() {
        return chatClient;
    }

    private boolean statusChanged(String strStatus) {
        if (FUser == null) {
            return false;
        }
        if (strStatus.isEmpty()) {
            return Base.isMode(FUser.Mode, "a") || Base.isMode(FUser.Mode, "b")
                    || Base.isMode(FUser.Mode, "u");
        }
        return !FUser.Mode.contains(strStatus);
    }

    private void addLog(String strLine) {
        if (FAllowLog) {
            FTLog writer = new FTLog(s.home + "log" + File.separator + FChannel
                    + File.separator + FChannel);
            writer.addLine(strLine);
            if (o.Chat.LogVoice) {
                int n = strLine.indexOf("ftopia:audio:");
                while (n > -1) {
                    int f = strLine.indexOf('"', n);
                    if (f == -1) {
                        return;
                    }
                    String strId = strLine.substring(n + "ftopia:audio:".length(), f);
                    saveVoicePostLog(strId);
                    n = strLine.indexOf("ftopia:audio:", n + 1);
                }
            }
        }
    }

    public void displayNotification(String strNotif) {
        if (o.ShowJoins) {
            AlertMsg(strNotif);
        }
    }

    @FXML
    private void handleMentionsAction(ActionEvent event) {
        if (FCurMention < 2) {
            FCurMention = FMentionsCount;
        } else {
            FCurMention--;
        }
        JSViewRun("ScrollOff()");
        if (freezeTask != null) {
            freezeTask.stop();
        }
        freezeTask = Tools.delayRun(15.0, () -> {
            JSViewRun("ScrollOn()");
        });
        Log.debug("Chat: Mentions:  going to anchor #%d", FCurMention);
        JSViewRun("goToAnchor(\"mention" + FCurMention + "\")");
    }

    private void VoicePostArrived(String strRequest) {
        StringParser sp = new StringParser(strRequest);
        Integer nPostId = sp.GetTokenInt();
        String strUser = sp.GetToken();
        float bitRate = sp.GetTokenFloat();
        Integer nPackets = sp.GetTokenInt();
        String strOrigin = sp.GetToken();
        String strName = sp.GetToken();
        if (User.isIgnored(strUser)) {
            return;
        }
        if (voiceposts.containsKey(nPostId)) {
            currentvp = voiceposts.get(nPostId);
            currentvp.currentBlockSize = nPackets;
            currentvp.currentBlockArrived = 0;
        } else {
            Log.debug("VoicePostArrived: New voice post, id=" + nPostId);
            currentvp = new VoicePost();
            currentvp.Id = nPostId;
            currentvp.currentBlockSize = nPackets;
            currentvp.currentBlockArrived = 0;
            currentvp.nPlayedSamples = 0L;

            currentvp.format = new AudioFormat(bitRate, 16, 1, true, true);
            currentvp.metadata.add("poster", strUser);
            currentvp.metadata.add("room", FChannel);
            currentvp.metadata.add("name", strName);
            if (!strOrigin.isEmpty()) {
                currentvp.metadata.add("origin", strOrigin);
            }
            voiceposts.put(nPostId, currentvp);
            this.addVoicePostLink(currentvp);
            playback.checkQueue(nPostId);
        }
        Log.debug("Chat::VoicePostArrived from %s, bitRate=%f, packets=%d, id=%d", strUser, bitRate, nPackets, nPostId);
    }

    private void VoiceBlockArrived(int nBlockId, ByteBuffer block, boolean last) {
        if (currentvp == null) {
            Log.error("Chat::VoiceBlockArrived: Invalid voice block: no current voice post!");
            return;
        }
        if (nBlockId != currentvp.Id) {
            Log.error("Chat::VoiceBlockArrived: Invalid voice block arrived, expected=%d,  arrived=%d", currentvp.Id, nBlockId);
            return;
        }
        currentvp.packets.add(block);
        ++currentvp.currentBlockArrived;
        currentvp.nTotalSamples = currentvp.packets.size() * currentvp.getFrameSize();
        if (capturing || !o.Chat.PlayVoicePostsOnArrival || o.Chat.DisableSounds || o.Chat.DisableSoundCmd
                || Base.isMode(FUser.Mode, "b") || Base.isMode(FUser.Mode, "u")) {
            // if not playing we do not buffer
        } else {
            packets.add(block);
            if ((currentvp.currentBlockArrived == currentvp.currentBlockSize) || (packets.size() >= 16)) {
                try {
                    opus.setDecoderSampleRate(currentvp.getBitrate());
                    ShortBuffer decodedFromNetwork = opus.decode(packets);
                    playback.start();
                    playback.play(decodedFromNetwork, nBlockId, currentvp.getBitrate());
                    packets.clear();
                } catch (Exception ex) {
                    Log.error("Chat::VoiceBlockArrived: playing error: " + ex);
                }
            }
        }
        if (last) {
            addVoicePostLinkDuration(currentvp);
        }
    }

}
