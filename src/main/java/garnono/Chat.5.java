package garnono;
import javafx.application.Platform;
import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.scene.control.Button;
import javafx.scene.control.ColorPicker;
import javafx.scene.control.Label;
import javafx.scene.control.Menu;
import javafx.scene.effect.DropShadow;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.layout.VBox;
import javafx.scene.paint.Color;
import org.norlenix.core.model.Options;
import org.norlenix.core.model.Rooms;
import org.norlenix.core.model.Status;
import org.norlenix.core.model.User;
import org.norlenix.core.network.Base;
import org.norlenix.core.network.client.ChatClient;
import org.norlenix.core.network.client.FTNChatClient;
import org.norlenix.core.network.client.P2PChatClient;
import org.norlenix.core.others.OSUtils;
import org.norlenix.core.util.Log;
import org.norlenix.core.util.StringParser;
import org.norlenix.core.util.TagValues;
import org.norlenix.core.util.Utils;
import org.norlenix.gui.ChatUser;
import org.norlenix.gui.Tools;
import org.norlenix.gui.WindowManager;
import java.nio.file.InvalidPathException;
import java.nio.file.Path;
import java.nio.file.Paths;

public class Chat implements Initializable {
    // Containers
        @FXML
        private Label lblTopic;
    
    // Class variables
    private ChatClient chatClient;                // Chat client for the room connection
    private String FChannel;                      // Channel name
    private String FPassword = "";                // Secret room password
    private String FTopic;                        // Room topic
    private String FMode;                         // String of room modes according to the FTN protocol
    private String FCSS;                          // Room CSS Skin
    private String FontColor;                     // Font color 
    private User FUser;                           // Our room user
    private Boolean FSecureDirect = false;        // Use direct connection
    private Boolean FBeep = false;                // Play a beep on whispers and actions
    private Boolean FLog = false;                 // Room Logging
    private Boolean FOverride = false;            // Ignore room mode CSS
    private Boolean FAllowLog = true;             // Room allows logging
    private Boolean FAllowInvites = true;         // Room allows invitations
    private final TagValues roomVars = new TagValues();   // Current room tag variables
    private int FMessageCount = 0;                // Wall messages counter
    
    final Options o = Options.getInstance();
    final Status s = Status.getInstance();
    static final Rooms rooms = Rooms.getInstance();
    static final WindowManager WM = WindowManager.getInstance();
    
    // Images
        final Image imgOperator = new Image(Chat.class.getResourceAsStream("images/yin-yang.png"));

/// UI Controls
        @FXML private Button btnMessages;
        @FXML private Menu mnuOperator;
        private final ColorPicker colorPicker = new ColorPicker();

/// Context Menus
        final Menu cmOperator = new Menu(Main.i18n.tr("Operator"));
        
        private OllamaClient botClient = null;  // AI chatbot client

    private static boolean isInsideFolder(String base, String file) {
        try {
            Path b = Paths.get(base).toAbsolutePath().normalize();
            Path f = Paths.get(base + file).toAbsolutePath().normalize();
            return f.startsWith(b) && !f.equals(b);
        } catch (InvalidPathException e) {
            return false;
        }
    }

    ////////////////////////////////////////////////////////
    private Boolean CtrlMsg(String strUser, String strCtrlData) {
        String strOp = "";
        
        if (User.isIgnored(strUser)) return true;
        StringParser sp = new StringParser(strCtrlData);
        String strCtrl = sp.GetToken();
        
        if (strCtrl.startsWith("OP")) {
            strOp = strCtrl.substring(2);
            strCtrl = "OP";
        }

        switch (strCtrl) {
        case "BYE":
            if (deleteChatUser(strUser) && o.ShowJoins) {
                SystemMsg(Main.i18n.tr("<<<<< Left: {0}", strUser));
            }
            return true;
          case "SR":
              String strSearch = sp.GetToken();
              String strID = sp.GetToken();
              String sList = sp.GetToken();  // see if this is a shared list node search

              if (sList.isEmpty() && (strUser.equalsIgnoreCase(o.User.Nick) || User.isIgnored(strUser))) {    // own or ignored search
                  return true;
              }
              SearchRoomFiles(strSearch, strUser, strID, sList);
              return true;
            case "S1":
                ProccessSearchResults(strUser, sp);
                return true;
            case "IX":
                Boolean blnAll = sp.GetTokenBool();
                SendRoomIndex(strUser, blnAll);
                return true;
            case "IN":
                SendListNode(strUser, sp);
                return true;
            case "IR":
                ProccessIndexResults(strUser, sp);
                return true;
        case "HOST":
                 {
                String strHost = sp.GetToken();
                String strAddress = sp.GetToken();
                int intPort = sp.GetTokenInt();
                String flags = sp.GetToken();
                 SystemMsg(Main.i18n.tr("Transfering to new channel host: {0}", strHost));
                if (FSecureDirect) {
                    chatClient = P2PChatClient.GetChatClient(FChannel, FPassword, strHost, strAddress, "", intPort, flags);
                } else {
                    chatClient = FTNChatClient.GetChatClient(FChannel, FPassword, strHost, strAddress, intPort, false);
                }
                break;
                }
        case "WHISP":
            if (!User.isIgnored(strUser)) {
                AddWhisperLine(strUser, sp.GetToken(), false);
                if (FBeep) {
                    Tools.play(o.Sound.Beep);
                }
            }
            break;
        case "ME":
                 // chat action command 
            if (!User.isIgnored(strUser)) {
                String html = sp.GetToken();
                AutoMsg(html, strUser);
                if (FBeep) {
                    Tools.play(o.Sound.Beep);
                }
                // Check if this chat action was directed to the AI Chatbot
                if (botClient != null) {
                    checkBot(strUser, html);
                }
            }
            break;
        case "NOTIF":
            SystemMsg(sp.GetToken());
            break;
        case "PING":   // Ping request, answer with PONG
            Log.debug("Ping sent to: " + strUser);
            SendControlLineToUser(strUser, StringParser.CH_SEP + "PONG" + StringParser.CH_SEP + Utils.getRbTok("BUILD") + "." + Utils.getRbTok("TYPE") + OSUtils.getOS().substring(0, 1));
            break;
        case "PONG":
             SystemMsg(Main.i18n.tr("PING arrived from {0}  (build={1})", strUser, sp.GetToken()));
            break;
        case "PRIV":
            if (!strUser.equalsIgnoreCase(o.User.Nick)) {
                SystemMsg(Main.i18n.tr(">>>>> Arrived: {0}", strUser));
                WM.markTab("#" + FChannel, "green");
            }
            return true;
        case "SOUND": {
            if (getUser(strUser) == null || User.isIgnored(strUser) || strUser.equalsIgnoreCase(o.User.Nick)) {
                return true;
            }
            String strOn = sp.GetToken();
            if (strOn.equalsIgnoreCase(o.User.Nick)) {
                  SystemMsg(insertMention() + Main.i18n.tr(">>>>> Sound alert from {0}", strUser));
                Tools.play(o.Sound.Alert);
                WM.markTab("#" + FChannel, "blue");
                GarnoNo.instance.setTrayNotifications();
            }
            return true;
        }
        case "MSG":
            // A wall message was posted, commented or edited
            Boolean blnEdit = sp.GetTokenBool();
            Boolean blnComment = sp.GetTokenBool();
            if (!blnEdit) {
                FMessageCount++;
                btnMessages.setText(Main.i18n.tr("Messages: {0}", FMessageCount));
                SystemMsg(Main.i18n.tr("{0} Posted a message to the room", strUser));
            } else {
                if (blnComment) {
                    SystemMsg(Main.i18n.tr("{0} Posted a COMMENT in the wall", strUser));
                } else {
                    SystemMsg(Main.i18n.tr("{0} Modified a wall message", strUser));
                }
            }

            btnMessages.setEffect(new DropShadow(15,Color.YELLOW));
            return true;
        case "AUTOAWAY":
            refreshUserList();
            return true;
        case "AWAY": {
            User u = getUser(strUser);
            if (u != null) {
                String strAway = sp.GetToken();
                if (o.ShowAway) {
                    if (strAway.isEmpty() && !User.isIgnored(strUser) && !u.isGagged()) {
                        SystemMsg(Main.i18n.tr("<<< {0} is Away", strUser));
                    } else {
                        if (!User.isIgnored(strUser) && !u.isGagged()) {
                            AutoMsg(String.format("[%s] %s", strUser, strAway), strUser);
                        }
                    }
                }
                refreshUserList();
            }
            return true;
        }

        case "BACK":
            Log.debug("Chat: BACK ctrMsg for " + strUser);
             User ub = getUser(strUser);
             if (ub!= null && ub.isAway() ) {
                 refreshUserList();
             }
            return true;
        case "UNATTEND":
            User u2 = getUser(strUser);
            if (u2 != null) {
                u2.Mode = Base.setMode(u2.Mode, "u");
                refreshUserList();
            }
            return true;
        case "ATTEND":
            User u3 = getUser(strUser);
            if (u3 != null) {
                u3.Mode = Base.resetMode(u3.Mode, "u");
                refreshUserList();
            }
            return true;
          case "SND":   
                 if (!User.isIgnored(strUser) && !o.Chat.DisableSoundCmd) {
                     String strSound = sp.GetToken();
                     strSound = strSound.toLowerCase();
                     strSound = strSound.replace("\\", "/");
                     if (!isInsideFolder(s.homedir + "home/sounds/", strSound)) {
                         return true;
                     }
                     if (strSound.endsWith(".wav") || strSound.endsWith(".mp3")) {
                     } else if (Utils.FileExists(s.homedir + "home/sounds/" + strSound + ".wav")) {
                         strSound += ".wav";
                     } else if (Utils.FileExists(s.homedir + "home/sounds/" + strSound + ".mp3")) {
                         strSound += ".mp3";
                     } else {
                         strSound += "!!!";  // missing
                     }
                     SystemMsg(Main.i18n.tr("{0} Played SOUND: {1}", strUser, Utils.getFilenameOnly(strSound)));
                     
                     Tools.play(s.homedir + "home/sounds/" + strSound);
                     WM.markTab("#" + FChannel, "red");
                 }
                 return true;
        case "PURGE": {
            String sPurgeUser = sp.GetToken();
            int nPurgeLine = sp.GetTokenInt();
            
            String sUserName = sPurgeUser.replace("\u00b7", " "); // restore original name if it had spaces
            // Others may not purge our own or our friends' messages
            if (!strUser.equalsIgnoreCase(o.User.Nick)
                 && (sUserName.equals(o.User.Nick) || User.isFriend(sUserName))) {
                return true;
            }
            Log.debug("Chat: PURGE ctrMsg %s purged from %s  (%d)", strUser, sUserName, nPurgeLine);
            String html = Main.i18n.tr("Message purged:  from {0}   (by {1})", sUserName, strUser);
            if (!isRoomModerator()) {
                html = Main.i18n.tr("Message Hidden (Local Only)");
            }
            if (isRoomModerator() && nPurgeLine != 0) {
                String sHtml = "<div id=\"link\"><a title=\"" + Main.i18n.tr("Click to see") + "\" href=javascript:ftShow(\"" + sPurgeUser + "\"," + nPurgeLine + ")>" + html + "</a></div>";
                Platform.runLater(() -> JSViewRun("hidePost('"+ sPurgeUser +"', "+ nPurgeLine +", '"+ sHtml +"')"));
                if (FLog) addLog("<cmd>" + StringParser.Tokens("HIDE", sPurgeUser, nPurgeLine, sHtml));
                break;
            }
            String sHtml = "<div class=\"hidden\">" + html + "</div>";
            if (nPurgeLine !=0) {
                Platform.runLater(() -> JSViewRun("replacePost('"+ sPurgeUser +"', "+ nPurgeLine +", '"+ sHtml +"')"));
            } else {
                Platform.runLater(() -> JSViewRun("replaceAllPosts('"+ sPurgeUser +"', '"+ sHtml +"')"));
            }
            if (FLog) addLog("<cmd>" + StringParser.Tokens("PURGE", sPurgeUser, nPurgeLine, sHtml));
            break;
        }
        case "FWPASS":   // Users call with FW status, once connected, we refresh their flag.
            Log.debug("Chat: REFRESHING fw  Flag for " + strUser);
            Platform.runLater(() -> { 
                ChatUser uf = getChatUser(strUser);
                if (uf!= null && uf.user.isFirewalled()) {
                    uf.user.setFirewalled(false);
                    uf.refresh();
                }
            });
            return true;
        case "STATUS": {
            String strMode = sp.GetToken();
            if (Base.isMode(strMode, "i")) {
                return true;
            }
            ChatUser u1 = getChatUser(strUser);
            if (u1 != null) {
                if (strMode.isEmpty() && (u1.user.isAway() || u1.user.isBusy())) {
                    u1.user.setAway(false);
                    u1.user.setBusy(false);
                     if (o.ShowAway) SystemMsg(Main.i18n.tr(">>> {0} is Back",strUser));
                }
                if (Base.isMode(strMode, "a")) {
                    u1.user.setAway(true);
                    u1.user.setBusy(false);
                    if (u1.user.equals(FUser) && !ContactsList.getStatusLine().isEmpty() && !s.AutoAway) {
                        SendLine(getAwayLine());
                    }
                } else if (Base.isMode(strMode, "b")) {
                    u1.user.setBusy(true);
                    u1.user.setAway(false);
                    if (u1.user.equals(FUser) && !ContactsList.getStatusLine().isEmpty()) {
                        SendLine(getAwayLine());
                    }
                }
                Platform.runLater(this::refreshUserList); 
            }
            return true;
        }
        case "TV":
        case "TA":
            String strTag = sp.GetToken();
            final String strVal = sp.GetToken();
            roomVars.set(strTag, strVal);
            Log.debug("Chat::CtrlMsg  %s  SET '%s' TO %s", strUser, strTag, strVal);
            ValueArrived(strUser, strTag, strVal);
            return true;
        case "OP":
            Log.debug("Chat::CtrlMsg: Operator command=%s,   private chat=%s", strOp, isPrivateChat());
            String strOn = sp.GetToken();
            if (strOp.equals("MO")) {
                String strTopic = sp.GetToken();
                if (!FTopic.equals(strTopic)) {
                    FTopic = strTopic;
                    SystemMsg(Main.i18n.tr("{0} changes Topic to : {1}", strUser, FTopic));
                    lblTopic.setText(FTopic);
                    WM.setTopic("#" + FChannel, FTopic);
                }
                String strMode = sp.GetToken();
                if (!FMode.equals(strMode)) {
                    FMode = strMode;
                    if (!strMode.isEmpty())  SystemMsg(Main.i18n.tr(">> {0} sets mode to : {1}", strUser, FMode));
                    FAllowLog = Base.isMode(FMode, "l");
                    FAllowInvites = Base.isMode(FMode, "i");
                    JSViewRun(String.format("closedCopy=%s", !FAllowLog));
                }

                String strPass = sp.GetToken();
                if (!FPassword.isEmpty() && !FPassword.equals(strPass)) {
                    FPassword = strPass;
                    rooms.put(FChannel, "password", FPassword);
                    if (Base.isMode(FMode, "k")) {
                        SystemMsg(Main.i18n.tr("{0} changes Password to : {1}",strUser, FPassword));
                    }
                }
                String strTheme = sp.GetToken();
                if (!FCSS.equals(strTheme) && !strTheme.isEmpty()) {
                    FCSS = strTheme;
                    if (!isInsideFolder(s.homedir + "home/css/", FCSS + ".css")
                        || !Utils.FileExists(s.homedir + "home/css/" + FCSS + ".css"))  FCSS = "style";
                    if (!FOverride) loadCSS(FCSS);
                    FontColor = WM.windows.get("Style-"+FCSS, "FontColor");
                    try {
                      colorPicker.setValue(Color.web(FontColor));
                      Color c = colorPicker.getValue();
                      String sWebColor = Tools.getWebColor(c);
                      
                      JSEditRun("SetFontColor('" + sWebColor + "')");

                    } catch (Exception e) { }
               }
                return true;
            }  else if (strOp.equals("CR")) {
                // Room closing command, only honoured from an admin
                User uCloser = getUser(strUser);
                if (uCloser.isAdmin()) {
                    Main.MessageNotify(Main.i18n.tr("#{0} was CLOSED by {1}", FChannel, strUser), null);
                    WM.close("#" + FChannel);
                    return true;
                } else {
                    SystemMsg(Main.i18n.tr(">>{0} TRIED to CLOSE this room illegally " ,strUser));
                }
            }
            User u = getUser(strOn);
            if (u == null) {
                Log.debug("Chat::CtrlMsg: User %s not found for [%s]", strOn, strOp);
                return true;
            }
            Boolean isOp = u.isHelper();
            switch (strOp) {
                case "GO":
                    if (!u.isAdmin()) {
                        u.setOperator(true);
                        SystemMsg(Main.i18n.tr(">>{0} has now Operator status ({1})", strOn, strUser));
                        if (FUser.isAdmin() && !isPrivateChat()) {
                            RoomProperties.setOperator(strOn, FChannel, 1, true);
                        }
                        if (strOn.equalsIgnoreCase(o.User.Nick)) {
                            cmOperator.setVisible(true);
                            mnuOperator.setVisible(true);
                            rooms.put(FChannel, "OpStatus", true);
                            MyRooms.CheckPublic();
                            s.nodeClient.RoomInfo(FChannel);
                            rooms.put(FChannel, "lastUpdate", Utils.now());
                        }
                    }
                    break;
                case "GH":
                    if (!u.isHelper()) {
                        u.setHelper(true);
                        if (o.ShowJoins) {
                            SystemMsg(Main.i18n.tr(">> {0} has now Helper status ({1})", strOn, strUser));
                        }
                        if (FUser.isAdmin() && !isPrivateChat()) {
                            RoomProperties.setOperator(strOn, FChannel, 2, true);
                       }
                    }
                    break;
                case "TO":
                    if (u.isOwner()) {
                        if (o.ShowJoins) {
                            SystemMsg(Main.i18n.tr(">> {0} tried to deop the owner ({1}) in their channel!!", strUser, strOn));
                        }
                        if (strOn.equalsIgnoreCase(s.getNick())) {
                            AlertMsg(Main.i18n.tr(">> {0} tried to take away your Op status!!", strUser));
                        }
                    } else if (u.isAdmin()){
                        u.setOperator(false);
                        SystemMsg(Main.i18n.tr(">> {0} lost Operator status by {1}", strOn, strUser));
                        if (FUser.isAdmin() && !isPrivateChat()) {
                            RoomProperties.setOperator(strOn, FChannel, 1, false);
                        }
                        if (strOn.equalsIgnoreCase(o.User.Nick)) {
                            Log.debug(">>> Chat: De-activating OP menus in " + FChannel);
                            cmOperator.setVisible(false);
                            mnuOperator.setVisible(false);
                            rooms.put(FChannel, "OpStatus", false);
                            MyRooms.CheckPublic();

                        }
                    }
                    break;
                case "TH":
                    if (u.isHelper()) {
                        u.setHelper(false);
                        if (o.ShowJoins) {
                            SystemMsg(Main.i18n.tr(">> {0} lost Helper status by {1}", strOn, strUser));
                        }
                        if (FUser.isAdmin() && !isPrivateChat()) {
                            RoomProperties.setOperator(strOn, FChannel, 2, false);
                        }
                    }
                    break;
                case "GA":
                    if (!u.isAdmin()) {
                        u. setGagged(true);
                        if (!strOn.equals(o.User.Nick)) {
                            if (o.ShowJoins) {
                                SystemMsg(Main.i18n.tr(">> {0} was GAGGED by {1}", strOn, strUser));
                            }
                            String html2 = Main.i18n.tr("Message purged from {0} (Gagging) by {1}", strOn, strUser);
                            JSViewRun("replaceAllPosts('"+ strOn +"', '"+ html2 +"')");
                            if (FLog) addLog("<cmd>" + StringParser.Tokens("PURGE", strOn, 0, html2));
                        } else {
                            SystemMsg(Main.i18n.tr(">> You have been Gagged"));
                        }
                    }
                    break;
                case "UG":
                    u.setGagged(false);
                    if (o.ShowJoins) {
                        SystemMsg(Main.i18n.tr(">> {0} was UNGAGGED by {1}", strOn, strUser));
                    }
                    break;
                case "FT":
                    if (o.ShowJoins) {
                        SystemMsg(Main.i18n.tr(">> {0} changed the aspect of the channel", strUser));
                    }
                    break;
                case "KB":
                    Log.debug("Chat::BAN  %s  Banned %s from #%s", strUser, strOn, FChannel);
                    if (FUser.isAdmin() && !isPrivateChat()) {
                        RoomProperties.setOperator(strOn, FChannel, 3, true);
                    }
                    // a ban also kicks: fall through
                case "KI":
                    Log.debug("Chat::Kick  %s  kicked %s from #%s", strUser, strOn, FChannel);
                    if (strOn.equalsIgnoreCase(s.getNick())) {
                        if (!u.isOwner()) {
                            Platform.runLater(() -> {
                                WM.close("#" + FChannel);
                                VBox st = new VBox();
                                Label lblReason = new Label("\n  "+ sp.GetToken());
                                lblReason.setStyle("-fx-font-weight: 400; -fx-font-size: 20");
                                st.getStyleClass().add("FTDialog");
                                st.setPrefHeight(200);
                                st.setPrefWidth(600);
                                st.getChildren().add(new Label(" "+ Main.i18n.tr("You were kicked from #{0} by {1}", FChannel, strUser), new ImageView(imgOperator)));
                                st.getChildren().add(lblReason);
                                showModal(st);

                            });
                            return true;
                        } else {
                            AlertMsg(Main.i18n.tr(">> {0} tried to kick you from the channel!! - {1}", strUser, sp.GetToken()));
                        }
                    }
                    if (!u.isOwner()) {
                        SystemMsg(Main.i18n.tr(">> {0} was kicked from the channel by {1}. {2}", strOn, strUser, sp.GetToken()));
                        deleteChatUser(strOn);
                        if (strOp.equals("KB")) {
                             SystemMsg(Main.i18n.tr(">> {0} is now Banned from the channel ({1})", strOn, strUser));
                        }
                    } else {
                        if (o.ShowJoins) {
                            SystemMsg(Main.i18n.tr(">> {0} tried to kick the owner ({1}) from the channel!!. {2}", strUser, strOn, sp.GetToken()));
                        }
                    }
                    break;                
            }
            refreshUserList();
            return true;
        default:
            Log.error("CtrMsg:  Command not implemented: " + strCtrl);
            break;
        }

        return false;
    }
}
