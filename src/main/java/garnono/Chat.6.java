/*
 * JavaFX controller for one chat room view that turns typed lines into room or per-user messages
 * sent through a ChatClient, after flood limiting, slash-command and icon detection, and local
 * path rewriting. The observable userList is the shared state: it backs the users table and is
 * read by sending in friends-only mode, by nick lookup, by HELO handling and by Tab completion.
 * Incoming HELO data adds or updates members, and private chats are opened through a static entry
 * point and later sent as invitations to each listed nick. A static line counter numbers outgoing
 * lines and names new private rooms across all instances.
 */
package garnono;
import java.sql.Timestamp;
import java.util.Collections;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.scene.Node;
import javafx.scene.control.CustomMenuItem;
import javafx.scene.control.Label;
import javafx.scene.control.MenuButton;
import javafx.scene.control.Slider;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.control.Tooltip;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.web.WebView;
import org.norlenix.core.model.Options;
import org.norlenix.core.model.Rooms;
import org.norlenix.core.model.Status;
import org.norlenix.core.model.User;
import org.norlenix.core.network.ConnectionManager;
import org.norlenix.core.network.client.ChatClient;
import org.norlenix.core.network.files.DownloadManager;
import org.norlenix.core.others.OSUtils;
import org.norlenix.core.util.Log;
import org.norlenix.core.util.StringParser;
import org.norlenix.core.util.TagValues;
import org.norlenix.core.util.Utils;
import org.norlenix.gui.ChatUser;
import org.norlenix.gui.WindowManager;

public class Chat implements Initializable 
{    
    /**
     * Shared by every Chat instance and seeded randomly between 0 and 4999. SendLine
     * pre-increments it to number each sent line, and startPrivateChat post-increments it to make
     * room names unique.
     */
    static int nSentLine=(int)(Math.random()*5000);
    final Node   imgFontsize = new ImageView(new Image(Chat.class.getResourceAsStream("images/fontsize.png")));
    private final ObservableList<ChatUser> userList = FXCollections.observableArrayList();
    private ChatClient chatClient;
    private String FChannel,FHostLocalIP="",FCSS,FOwnIP="",FLastTab="",FLastTabUser="";
    public TagValues joinTags;
    private User FUser;
    private Boolean FOverride = false,FHTML = false;
    private Timestamp FLastMsg = Utils.now();
    /**
     * Milliseconds that must pass between non-control lines before a line counts as fast. It grows
     * by 100 each time a line is dropped for flooding.
     */
    private long FFloodThreshold=1000;
    /**
     * FFlods counts consecutive fast lines. FFLodNum is how many fast lines are tolerated before
     * dropping; it shrinks by one per drop, down to 1.
     */
    private int FFlods=0,FFLodNum=3;       
    final Options o = Options.getInstance();
    final Status s = Status.getInstance();
    static final Rooms rooms = Rooms.getInstance();
    static final WindowManager WM = WindowManager.getInstance();
    /**
     * Read once at construction; when true, SendLine delivers room lines as private messages to
     * friends instead of a room broadcast.
     */
    private final Boolean FHB = s.properties.getBoolean("hb");
    
    @FXML private Label lblUsers;
    @FXML private WebView chatView;
    @FXML private WebView editView;
        
    @FXML private TableView tbUsers;
    @FXML private MenuButton actions;    
    Boolean FPrivateChatSet=false;
    private OllamaClient botClient = null;
    
    protected void ValueArrived(String section,String var,String value)
    {
    }

    
    public void SendLineToUser(String strUser,String strLine) 
    {
        // Returns silently when no user is attached or the user is gagged.
        if (FUser == null || FUser.isGagged()) return;

        String strHeader = StringParser.Tokens(FChannel, FOwnIP, "0", s.getNick(), FUser.Mode) + StringParser.CH_SEP;
        String home = s.homedir + "home/img/emoticons/";
        home = home.replace("\\", "/");
        // Swaps the local emoticon directory, with backslashes turned into slashes, for a {HOME}
        // placeholder so receivers do not get this machine's path.
        strLine = strLine.replace(home, "{HOME}");
        if (chatClient != null) {
            chatClient.SendUserMsg(strUser, strHeader, Utils.escapeString(strLine));
        }
    }
    
    public void SendControlLineToUser(String strUser,String strLine) 
    {
        String strHeader = StringParser.Tokens(FChannel, FOwnIP, "0", s.getNick(), FUser.Mode) + StringParser.CH_SEP;
        chatClient.SendUserMsg(strUser, strHeader, strLine);
    }
        
    public void SendLine(String strLine) 
    {
        String strHeader;
        int nLine;
        if (FUser == null) return;
        
        if (chatClient == null || !chatClient.IsConnected()) {
            AlertMsg(Main.i18n.tr("You are not connected at this time"));
            Log.debug("Chat::SendLine  chatClient disconnected, null?%s", chatClient == null );
            return;
        }
        
        // A line starting with the channel separator is a control line; it skips flood counting,
        // command parsing and local echo.
        Boolean blnCtrl = strLine.startsWith(StringParser.CH_SEP.toString());
        
        // Flood Check
        Timestamp tmpTime = Utils.now();
        long elapsed = tmpTime.getTime() - (long)FLastMsg.getTime();
        // Example with the defaults of 1000 ms and 3: four lines within a second each raise
        // FFlods, and the fourth (4 > 3) is dropped. The threshold then becomes 1100 and the limit
        // 2. FFlods is not reset by a drop, so the next fast line is dropped at once.
        if (!blnCtrl && elapsed < FFloodThreshold) {
            FFlods++;
            if (FFlods > FFLodNum) {
                Log.debug("SendLine: Flooding... line ignored");
                AlertMsg(Main.i18n.tr("Please don't type so fast. That is flooding!"));
                // The timestamp is refreshed even for a dropped line, so the user must pause a
                // full threshold after the last attempt before the count resets.
                FLastMsg = Utils.now();
                FFloodThreshold += 100;
                if (FFLodNum > 1)  FFLodNum--;
                return;
            }
        } else {
            // Reached by any line sent after the threshold or by any control line, both of which
            // clear the fast-line count.
            FFlods = 0;
        }
        FLastMsg = Utils.now();
        
        // Commands?
        if (!blnCtrl) {
            // strip zero-width spaces
            strLine = strLine.replace("\u200B","");
            
            String stripped = Utils.stripHTML(strLine);
            // The command test uses the HTML-stripped text, but the original markup is passed on
            // to PerformCommand and the history.
            if (stripped.trim().startsWith("/")) {
                PerformCommand(strLine);
                AddLineToHistory(strLine);
                return;
            }
            if (strLine.contains("whisper.png")) {
                int nstart = strLine.indexOf("<img");
                int nicon = strLine.indexOf(".png");
                // Cuts from the first "<img" to two characters past ".png", removing the whisper
                // icon tag, and resends the rest as a WHISPER command.
                strLine = strLine.substring(0,nstart) + strLine.substring(nicon+6);
                PerformCommand("/WHISPER " + strLine);
                return;
            }
            if (strLine.contains("console.png")) {
                suCommand(stripped);
                AddLineToHistory(strLine);
                return;                
            }
        }

        // Add line locally
        nLine = ++nSentLine;
        if (!blnCtrl) {
            // Non-control lines are echoed locally with this client's nick and image hash before
            // they are sent; control lines are shown as control messages without the separator.
            AddLine(s.getNick(), s.ImageHash, nLine, strLine);
            AddLineToHistory(strLine);
        } else {
            CtrlMsg(s.getNick(), strLine.substring(1));
        }
        
        // Build the Header
        if(strLine.equals(StringParser.CH_SEP + "BYE")) {            
            // A BYE control line gets a short header with only channel, marker and nick. Every
            // other line carries the full header, including line number, mode, image hash and
            // server port.
            strHeader = StringParser.Tokens(FChannel, "BYE!", s.getNick());
        } else {
            strHeader = StringParser.Tokens(FChannel, FOwnIP, nLine, s.getNick(),
                FUser.Mode, s.ImageHash, o.ServerPort) + StringParser.CH_SEP;
        }
    
        // prepare the line
        if (!blnCtrl) {  
            // Resets the HTML flag that PrepareText reads, so later text has its newlines turned
            // into <br /> tags.
            FHTML = false;
            String home = s.homedir + "home/img/emoticons/";
            home = home.replace("\\","/");            
            strLine = strLine.replace(home,"{HOME}");
            if (!OSUtils.isWindows()) {                
                // On non-Windows systems a third slash is added after "file:" so local file URLs
                // keep an absolute path form.
                strLine = strLine.replace("file:","file:/");
            }
            strLine = Utils.escapeString(strLine);
        }

        // Send to room
        if (chatClient != null && !FUser.isGagged()) {
            if (FHB) {
                // Send private message to our friends...
                for (ChatUser user: userList) {
                    // Skips this client's own nick (case-insensitive) so a friend-mode line is not
                    // sent back to itself.
                    if (User.isFriend(user.getName()) && !user.getName().equalsIgnoreCase(o.User.Nick)) {
                        chatClient.SendUserMsg(user.getName(), strHeader, strLine);
                    }
                }
            } else {
             chatClient.SendChatMsg(strHeader, Utils.escapeString(strLine));   
            }
        }
        
        // Sending clears any unread marks on this channel's tab.
        WM.removeAllMarks("#" + FChannel);
    }
        
    private String PrepareText(String html) 
    {
        // Apostrophes become an HTML entity and backslashes become slashes before URL replacement.
        // When FHTML is false, both CRLF and LF become <br />.
        String result = html.replace("'", "&#39;");
        result = result.replace("\\", "/");
        result = Utils.replaceURLs(result,"");
        if (!FHTML) result = result.replaceAll("(\r\n|\n)", "<br />");
        return result;
    }
    
    private void refreshUserList() 
    {
        // The bot user is re-added before sorting so it appears in the refreshed list.
        if (botClient != null) addBotUser();
        Collections.sort(userList, new UserComparator());
        tbUsers.setItems(userList);
        TableColumn col=(TableColumn)tbUsers.getColumns().get(0);

        /* force to refresh table */
        col.setVisible(false);
        col.setVisible(true);

        col=(TableColumn)tbUsers.getColumns().get(1);
        col.setVisible(false);
        col.setVisible(true);
        Integer intUsers = userList.size();
        // Uses the singular or plural form depending on the count, with the count filled into {0}.
        lblUsers.setText(Main.i18n.trn("1 User", "{0} Users", intUsers, intUsers));

    }

    public String GetSelectedUser() 
    {
        ObservableList<ChatUser> selection = tbUsers.getSelectionModel().getSelectedItems();
        // Returns null when nothing is selected; with several rows selected, only the first one's
        // name is returned.
        if (selection.isEmpty()) return null;
        ChatUser cUser = (ChatUser)selection.get(0);
        return cUser.getName();
    }
    
    private User getUser(String strNick) 
    {
        /* retrieve from the user list */
        for (ChatUser user:userList) {
             // The comparison is exact and case-sensitive, so a nick differing only in case is not
             // found.
             if (user.getName().equals(strNick))
                 return user.user;
        }
        return null;
    }
    
    private Boolean isModerator(String strNick)
    {
        User user = getUser(strNick);
        if (user == null) return false;
        // An unknown nick is never a moderator; a known one is when it is admin, owner or helper.
        return (user.isAdmin() || user.isOwner() || user.isHelper());
    }

    
    private ChatUser getChatUser(String strNick) 
    {
        for (ChatUser user:userList) {
             if (user.getName().equals(strNick))
                 return user;
        }
        return null;
    }
    
    private void Hello(String strData) 
    {
        StringParser sp= new StringParser(strData);
        String strIP,strUser,strMode,strLocalIP;
        Integer intServerPort;
        User user;
        
        // Token order: nick, public IP, local IP, mode, three ignored tokens, then server port.
        strUser = sp.GetToken();
        strIP = sp.GetToken();
        strLocalIP = sp.GetToken();
        strMode = sp.GetToken();
        sp.GetToken();
        sp.GetToken();      
        sp.GetToken();
        intServerPort = sp.GetTokenInt();

        // See if we have the user... if not, then we add a blank
        user = getUser(strUser);
        // Unknown nicks are added only when they carry a non-empty address. The new user is marked
        // as a bot when the mode is exactly "BOT", then the list is refreshed, the tab marked
        // green and the bot notified.
        if (user == null) {
            user = new User();
            user.Address =  strIP;
            user.LocalAddress = strLocalIP;
            user.ServerPort = intServerPort;
            user.Mode = strMode;

            if (!user.Address.isEmpty()){
                ChatUser cuser = new ChatUser(strUser,user);
                cuser.bot = "BOT".equals(strMode);
                userList.add(cuser);
                refreshUserList();
                if (o.ShowJoins) {SystemMsg(Main.i18n.tr(">>>>> Joined: {0}", strUser));}
                WM.markTab("#" + FChannel,"green");    
                if (botClient != null) BotUserJoined(strUser);
            }   
        } else {
            // Known users only have their addresses, port and mode refreshed, with no join message
            // or list refresh.
            user.Address =  strIP;
            user.LocalAddress = strLocalIP;
            user.ServerPort = intServerPort;
            user.Mode = strMode;            
        }
    }
        
    private void SendHELO(String strNick)
    {
        User user = getUser(strNick);
        // Only nicks already in the list and not ignored get a HELO reply.
        if (user == null || User.isIgnored(strNick)) return;
            
        String strHelo="";
        if (FUser == null) return;
        
        // Field order matches what Hello parses on the other side: nick, public IP, local IP,
        // mode, three fixed tokens, then server port.
        strHelo = StringParser.Tokens(FChannel,"HELO",s.getNick(), FOwnIP,
                DownloadManager.getLocalIpAddress(), FUser.Mode,
                "PK","","FX",o.ServerPort);        
        chatClient.SendUserMsg(strNick, strHelo, "");
    }
    
    /**
     * Cycles nick completion on repeated Tab presses. FLastTab keeps the originally typed prefix
     * and FLastTabUser the nick last inserted. Example with users Alan, Alice and prefix "al": the
     * first press inserts Alan, the second skips up to Alan and inserts Alice, and the third finds
     * nothing after Alice and wraps to firstUser, Alan.
     */
    private void tabKeyProccess() 
    {
        String strUser, struser, word2replace, lastWordReplace, lastWord, lastUser, checkWord;

        String curline = (String)JSEditRun("getcurline()");
        String stripped = Utils.stripHTML(curline).trim();
        lastWord = Utils.getLastWord(stripped).toLowerCase();
        if (lastWord.isEmpty()) return;
        lastWordReplace = Utils.getLastWord2Replace(stripped);
        lastUser = "";
        word2replace = "";
        String firstUser = "";
        if (!FLastTabUser.isEmpty()) {
            // When the line still ends with the last completion, that nick replaces the last word
            // so the next press can continue from it.
            if (stripped.endsWith(FLastTabUser)) {
                lastWord = FLastTabUser.toLowerCase();
                lastWordReplace = lastWord;
            }
        }
        lastWordReplace = lastWordReplace.trim();
        checkWord = lastWord;
        if (!FLastTab.isEmpty()) {
            if (lastWord.startsWith(FLastTab)) {
                lastUser = lastWord;
                checkWord = FLastTab;
            } else {
                // Typing something that no longer starts with the saved prefix starts a fresh
                // completion.
                FLastTab = "";
            }
        }
        int n = 0;
        for (ChatUser user : userList) {
            strUser = user.getName();
            struser = strUser.toLowerCase();

            if (struser.startsWith(checkWord)) {
                if (n == 0) {
                    firstUser = strUser;
                }
                n++;

                if (!lastUser.isEmpty()) {
                    // While cycling, entries before the previously inserted nick are skipped.
                    // Reaching that nick clears lastUser so the next match is taken.
                    if (lastUser.compareTo(struser) != 0) {
                        continue;
                    }
                    if (struser.equals(lastUser)) {
                        lastUser = "";
                        continue;
                    }
                }
                // A word that already equals a full nick is not replaced and does not set a new
                // prefix.
                if (!strUser.equalsIgnoreCase(checkWord)) {
                    word2replace = strUser;
                    FLastTab = checkWord;
                }
                break;
            }
        }
        // Nothing was found after the last nick in this cycle, so completion wraps to the first
        // match.
        if (!FLastTab.isEmpty() && word2replace.isEmpty()) {
            word2replace = firstUser;
        }

        if (!word2replace.isEmpty()) {
            FLastTabUser = word2replace;
            // escape for the JavaScript string literals
            String jsReplace = lastWordReplace.replace("\\", "\\\\").replace("\"", "\\\"");
            String jsUser = word2replace.replace("\\", "\\\\").replace("\"", "\\\"");
            JSEditRun("chatReplace(\"" + jsReplace + " \",\"" + jsUser + "\")");
        } else {
            // With no match at all, Tab inserts five non-breaking spaces instead.
            JSEditRun("insertHTML(\" &nbsp;&nbsp;&nbsp;&nbsp;&nbsp;\")");
        }
        FocusEditor(false);        
    }

    private void editCustomColors() 
    {
        WM.openPreferences(4);
    }
    
    private void setupPrivateChat()
    {
        // Runs only once per Chat; later calls return straight away.
        if (FPrivateChatSet) return;
        FPrivateChatSet=true;
        ConnectionManager CM = ConnectionManager.getInstance();
        // PC_Dest holds a comma-separated list of nicks, and each one gets its own invitation with
        // this client's host code, IP and port.
        StringParser sp = new StringParser(joinTags.get("PC_Dest"));
        while(sp.hasnext(',')) 
        {
            String strUser = sp.GetToken(',');
            String strHost = chatClient.getHostCode();
            String strIP = chatClient.getIP();
            int nPort = chatClient.getPort();
            Log.debug("Chat::Inviting %s to join Private chat %s  at %s:%d",strUser,FChannel,strHost,nPort);
            // Each invitee gets a copy of the join tags with the key, welcome, status, favourite
            // and ban/op/helper list entries removed. Private-chat markers, this client's nick as
            // owner and the current theme are then set.
            TagValues tags = new TagValues(joinTags);
            tags.remove("key");
            tags.remove("keyPassword");
            tags.remove("keyIP");
            tags.remove("keyPort");
            tags.remove("keyHash");
            tags.remove("welcome");
            tags.remove("OwnerStatus");
            tags.remove("OpStatus");
            tags.remove("Favourite");
            
            tags.remove("bannedList");
            tags.remove("opList");            
            tags.remove("helperList");
                        
            tags.set("PrivateChat",true);
            tags.set("PC_Owner",o.User.Nick);
            tags.set("Theme",FCSS);
            tags.set("1",1);
            CM.sendRequest(strUser,"IV",
            StringParser.Tokens(FChannel,strHost,strIP,nPort,
            CM.getFlags(),true,false,true,
            FHostLocalIP,tags.export()));            
        }        
    }
    
    public static void startPrivateChat(String strUsers)
    {
        Status status = Status.getInstance();
        // Starts from the private-chat template tags and adds private markers, owner and
        // destinations. It also enables outvites and logging unless the template already sets
        // them.
        TagValues tags = new  TagValues(rooms.getTags(status.PrivateChatTemplate));
        tags.add("PrivateChat",true);
        tags.add("Private",true);
        tags.add("PC_Owner",status.getNick());
        tags.add("PC_Dest",strUsers);
        if (!tags.tagExists("allowOutvites")) tags.add("allowOutvites",true);
        if (!tags.tagExists("allowLog")) tags.add("allowLog",true);
        String strRoom = "Private::" + (nSentLine++);
        status.nodeClient.openPrivateRoom(strRoom, tags.toString()); 
    }
    
    public Boolean isOverriding() 
    {
        return FOverride;
    }

    private void setupSlider() 
    {
        // The slider spans 0.7 to 1.3 with a major tick every 0.3 and two minor ticks between, and
        // snapping gives steps of 0.1. Moving it rescales both the chat and edit views together.
        Slider fontSize = new Slider(0.7, 1.3, s.chatFontSize);
        fontSize.setTooltip(new Tooltip(Main.i18n.tr("Make font larger or smaller")));
        fontSize.setMajorTickUnit(0.3);
        fontSize.setMinorTickCount(2);
        fontSize.setSnapToTicks(true);
        fontSize.setShowTickMarks(true);
        fontSize.setBlockIncrement(0.1);
        fontSize.valueProperty().addListener((observable, oldValue, newValue) -> {
            double value = newValue.doubleValue();
            chatView.setFontScale(value);
            editView.setFontScale(value);
        });
        // The initial scale comes from the options font size when positive, else from the status
        // chat font size; if neither is positive, the views keep their default.
        if (o.FontSize > 0.0) {
            chatView.setFontScale(o.FontSize);
            editView.setFontScale(o.FontSize);            
        } else if (s.chatFontSize > 0.0) {
            chatView.setFontScale(s.chatFontSize);
            editView.setFontScale(s.chatFontSize);
        }        
        // The slider sits inside a custom item on the actions menu button, with the font-size
        // image as its graphic.
        final CustomMenuItem customMenuItem = new CustomMenuItem(fontSize);
        customMenuItem.setGraphic(imgFontsize);
        actions.getItems().add(customMenuItem);
    }

}
