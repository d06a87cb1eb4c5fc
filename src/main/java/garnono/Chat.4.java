/*
 * Drives one chat room's JavaFX view: it turns incoming network lines into HTML rows pushed to a
 * web view through JSViewRun, keeps the room's user list in step with the server, and runs the
 * slash commands the local user types. Incoming requests enter through proccessMessage, which
 * dispatches on the header flag to the hello, bye or control handlers, or else to FeedServerData.
 * FeedServerData registers unknown senders, routes control payloads to CtrlMsg and renders
 * ordinary text with AddLine. RefreshUsersData reconciles the list with a server roster, using
 * each user's isBusy flag as a mark-and-sweep marker. Options, Status, Rooms and WindowManager are
 * shared singletons, and the static allRooms map lets /SEARCHALL reach every room.
 */
package garnono;
import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.fxml.Initializable;
import org.norlenix.core.model.Options;
import org.norlenix.core.model.Rooms;
import org.norlenix.core.model.Status;
import org.norlenix.core.model.User;
import org.norlenix.core.network.client.ChatClient;
import org.norlenix.core.others.OSUtils;
import org.norlenix.core.util.FastCrypt;
import org.norlenix.core.util.Log;
import org.norlenix.core.util.StringParser;
import org.norlenix.core.util.TagValues;
import org.norlenix.core.util.Utils;
import org.norlenix.gui.ChatUser;
import org.norlenix.gui.Tools;
import org.norlenix.gui.WindowManager;

public class Chat implements Initializable {

    /**
     * Registry shared by every Chat instance and keyed by String; /SEARCHALL walks its values, so
     * any public room registered here takes part in a global search.
     */
    public static final HashMap<String, Chat> allRooms = new HashMap<>();
    /**
     * Counts posts added through AutoMsg; each post gets the class "l<n>" and its close button
     * passes the same n, so the hide link targets exactly that post.
     */
    int nChatLines = 0;
    /**
     * Room members: FeedServerData and RefreshUsersData add to it, while deleteChatUser and the
     * ghost sweep remove from it; name lookups use equals, so case matters.
     */
    private final ObservableList<ChatUser> userList = FXCollections.observableArrayList();
    private ChatClient chatClient;
    private String FChannel;
    private String FMode;
    private User FUser;
    private Boolean FBeep = false;
    private Boolean FLog = false;
    final Options o = Options.getInstance();
    final Status s = Status.getInstance();
    static final Rooms rooms = Rooms.getInstance();
    static final WindowManager WM = WindowManager.getInstance();
    /**
     * Read once at construction from the status property "hb"; when true, /WHISPER only transmits
     * to friends.
     */
    private final Boolean FHB = s.properties.getBoolean("hb");
    /**
     * Null means no bot is attached; FeedServerData only calls BotUserJoined when this is set.
     */
    private OllamaClient botClient = null;

    /**
     * Every backslash becomes a forward slash because the button is later embedded in a
     * single-quoted JavaScript string passed to addLine, where a backslash would start an escape.
     * Non-moderators get the extra "from view" wording in the title.
     */
    private String getCloseButton(String strUser, int nLine) {
        String button = "<a id=\"close\" title = \"" + Main.i18n.tr("Hide Post") + (!isRoomModerator() ? " " + Main.i18n.tr("from view") : "") + "\" href=javascript:ftHidePost(\"" + Utils.getValidID(strUser) + "\"," + nLine + ")></a>";
        button = button.replace("\\", "/");
        return button;
    }

    /**
     * The {HOME} placeholder is expanded before PrepareText runs, e.g. homedir "C:\app\" gives
     * "C:/app/home/img/emoticons/". The post div carries the user's ID class and the line class,
     * so hiding can act per user or per line.
     */
    private void AutoMsg(String html, String strUser) {
        nChatLines++;
        String home = s.homedir + "home/img/emoticons/";
        home = home.replace("\\", "/");
        html = html.replace("{HOME}", home);
        String lineData = "<div class=\"post " + Utils.getValidID(strUser) + " l" + nChatLines + "\">" + getCloseButton(strUser, nChatLines) + "<table class=\"automsg\"><tr><td id=\"h\">" + Utils.getChatHour() + "</td><td id=\"ta\">" + PrepareText(html) + "</td></tr></table></div>";
        JSViewRun("addLine('" + lineData + "')");
        if (FLog) {
            addLog(lineData);
        }
    }

    /**
     * When logging, the alert is wrapped in an extra div, unlike SystemMsg, which logs its table
     * as is.
     */
    public void AlertMsg(String line) {
        String lineData = "<div  class=\"alert\">" + PrepareText(line) + "</div>";
        JSViewRun("addLine('" + lineData + "')");
        if (FLog) {
            addLog("<div>" + lineData + "</div>");
        }
    }

    /**
     * The only one of these helpers that stamps the row with the chat hour.
     */
    public void SystemMsg(String line) {
        String lineData = "<table class=\"system\"><tr><td id=\"h\">" + Utils.getChatHour() + ": </td><td id=\"t\">&nbsp;" + PrepareText(line) + "</td></tr></table>";
        JSViewRun("addLine('" + lineData + "')");
        if (FLog) {
            addLog(lineData);
        }
    }

    public void NotifyMsg(String line) {
        String lineData = "<div  class=\"notify\">" + PrepareText(line) + "</div>";
        JSViewRun("addLine('" + lineData + "')");
        if (FLog) {
            addLog("<div>" + lineData + "</div>");
        }
    }

    /**
     * Both Bye and NewMSG just forward a fixed keyword to CtrlMsg; NewMSG passes an empty user.
     */
    private void Bye(String strUser) {
        CtrlMsg(strUser, "BYE");
    }

    private void NewMSG() {
        CtrlMsg("", "MSG");
    }

    /**
     * The first line of the request is the header: its first token is the flag and the second is
     * the user, read with CopyToken. Ignored users are dropped before any dispatch. HELO receives
     * the rest of the header, while the default branch hands on the whole header line and the
     * remaining body.
     */
    private void proccessMessage(String strRequest) {
        StringParser sdata, sheader;
        String strHeader, strUser, strFlag;

        sdata = new StringParser(strRequest);
        strHeader = sdata.GetLine();
        sheader = new StringParser(strHeader);
        strFlag = sheader.GetToken();
        strUser = sheader.CopyToken();

        if (User.isIgnored(strUser)) {
            return;
        }

        switch (strFlag) {
            case "HELO":
                Hello(sheader.toString());
                break;
            case "BYE!":
                Bye(strUser);
                break;
            case "CTRL":
                Log.debug("proccessMessage::CTRL: data = " + sdata.toPrint());
                CtrlMsg(strUser, sdata.toString());
                break;
            case "MSG":
                NewMSG();
                break;
            default:
                FeedServerData(strHeader, sdata.toString());
        }
    }

    /**
     * Header fields are read in a fixed order: IP, line number, user, mode, hash and server port.
     * A mode of "BOT" marks the sender as a bot.
     */
    public void FeedServerData(String strHeader, String strLineData) {
        String strIP, strUser, strMode, strHash;
        boolean bot;
        Integer intLine;
        Integer intServerPort;
        StringParser header;
        ChatUser cu;
        User user;

        header = new StringParser(strHeader);
        strIP = header.GetToken();
        intLine = header.GetTokenInt();
        strUser = header.GetToken();
        strMode = header.GetToken();
        strHash = header.GetToken();
        intServerPort = header.GetTokenInt();

        bot = "BOT".equals(strMode);

        if (User.isIgnored(strUser)) {
            return;
        }

        user = getUser(strUser);

        if (null == user) {
            // An unknown sender whose body contains "UNATTEND" is dropped entirely, without being
            // listed or rendered.
            if (strLineData.contains("UNATTEND")) {
                return;
            }
            user = new User();
            user.Address = strIP;
            user.ServerPort = intServerPort;
            // A sender with an empty name gets a User object but is never listed; its text still
            // reaches AddLine below.
            if (!strUser.isEmpty()) {
                cu = new ChatUser(strUser, user);
                cu.bot = bot;
                this.userList.add(cu);
                this.refreshUserList();
                if (o.ShowJoins) {
                    SystemMsg(Main.i18n.tr(">>>>> Joined: {0}", strUser));
                }
                if (null != botClient) {
                    BotUserJoined(strUser);
                }
                // Colours the room's tab green to flag the join.
                WM.markTab("#" + FChannel, "green");
            }
        } else {
            // do not override known users with empty/invalid data
            if (intServerPort > 0) {
                user.Mode = strMode;
                user.ServerPort = intServerPort;
            }
        }

        if (!strLineData.isEmpty()) {

            // A line is a control line when its first char equals CH_SEP. If CtrlMsg returns
            // false, the line is still not rendered, because the next condition requires !blnCtrl.
            Boolean blnCtrl = ((int) strLineData.charAt(0) == StringParser.CH_SEP);
            if (blnCtrl && CtrlMsg(strUser, strLineData.substring(1))) {
                return;
            }

            // Gagged users' text is silently discarded; the ignore check is repeated here as well.
            if (!blnCtrl && (!User.isIgnored(strUser) && !user.isGagged())) {

                if (!OSUtils.isWindows()) {
                    strLineData = strLineData.replace("file:/", "file:");
                }
                AddLine(strUser, strHash, intLine, Utils.unEscapeJava(strLineData));

                // The beep plays once for each rendered line while FBeep is on.
                if (FBeep) {
                    Tools.play(o.Sound.Beep);
                }
            }
        }
    }

    /**
     * The leading boolean marks a continuation. When it is false, every isBusy flag is cleared so
     * that a fresh mark pass starts; when it is true, marks from the previous batch are kept, so a
     * roster split over several messages builds up until "<end>".
     */
    private void RefreshUsersData(String strData) {
        StringParser sp;

        // parse data
        sp = new StringParser(strData);
        Boolean blnCont;
        blnCont = sp.GetTokenBool();


        if (blnCont) {
            Log.debug("RefreshUsersData: continuing with %s", FChannel);
            // continuing
        } else {
            Log.debug("RefreshUsersData: for channel %s", FChannel);
            // reset user flags..
            for (ChatUser u : userList) {
                u.user.isBusy = false;
            }
        }

        while (sp.hasnext() && !sp.toString().startsWith("<end>")) {
            // Each token is a tag set carrying name, mode, Address, AddressLocal and ServerPort.
            TagValues userTags = new TagValues(sp.GetToken());

            String strNick = userTags.get("name");
            if (User.isIgnored(strNick)) {
                continue;
            }
            User user = getUser(strNick);
            Boolean blnFound = user != null;
            String strMode = userTags.get("mode");

            // Mode is only set for newcomers, so existing users keep their current mode; addresses
            // and port are always overwritten.
            if (null == user) {
                user = new User();
                user.Mode = strMode;
            }

            user.Address = userTags.get("Address");
            user.LocalAddress = userTags.get("AddressLocal");
            user.ServerPort = userTags.getInt("ServerPort");

            if (!blnFound) {
                ChatUser cUser2 = new ChatUser(strNick, user);
                cUser2.bot = "BOT".equals(strMode);

                this.userList.add(cUser2);
                // Newcomers are greeted with HELO, except the local nick (compared
                // case-insensitively). Unlike FeedServerData, no refreshUserList call follows.
                if (!strNick.equalsIgnoreCase(s.getNick())) {
                    SendHELO(strNick);
                }

                if (o.ShowJoins) {
                    SystemMsg(Main.i18n.tr(">>>>> Joined: {0}", strNick));
                }
                Log.debug("..adding user " + strNick);
            }

            // Marks the user as present in this roster pass.
            user.isBusy = true;
        }

        // The sweep runs only once "<end>" is reached, and bots are never swept. The break stops
        // the for-each right after the removal, so at most one ghost is removed per pass.
        if (sp.toString().startsWith("<end>")) {
            // remove ghost users
            for (ChatUser u : this.userList) {
                if (!u.user.isBusy && !u.bot) {
                    if (o.ShowJoins) {
                        SystemMsg(Main.i18n.tr("<<<<< Left: {0}", u.getName()));
                    }

                    Log.debug("... removing ghost user: " + u.getName());
                    // SendCmd appends the local mode and another CH_SEP after the CH_SEP already
                    // added here.
                    SendCmd(u.getName(), StringParser.Tokens(FChannel, "BYE!", s.getNick()) + StringParser.CH_SEP);
                    this.userList.remove(u);
                    break;
                }
            }
        }
    }

    /**
     * Removes only the first exact name match and breaks out before the loop can continue over the
     * changed list; returns false when the nick is absent.
     */
    private boolean deleteChatUser(String strNick) {
        boolean del = false;

        for (ChatUser user : userList) {
            if (user.getName().equals(strNick)) {
                userList.remove(user);
                refreshUserList();
                del = true;
                break;
            }
        }
        return del;
    }
    
    public boolean isUser(String strUser) {
        for (ChatUser u : userList) {
            if (u.getName().equals(strUser)) {
                return true;
            }
        }
        return false;
    }
    
    /**
     * The mode is appended only when FUser is known; the CH_SEP terminator is always appended.
     */
    private void SendCmd(String strUser, String strData) {

        if (null != FUser) {
            strData += FUser.Mode;
        }
        strData += StringParser.CH_SEP;

        chatClient.SendUserMsg(strUser, strData, "");
    }
    
    /**
     * Does nothing when there is no node client; otherwise sends the channel and command, joined
     * by CH_SEP, as a stats request.
     */
    private void suCommand(String strCmd) {
        Log.debug("su command: " + strCmd);
        if (null != s.nodeClient) {
             s.nodeClient.RequestStats(FChannel + StringParser.CH_SEP + strCmd);
        }
    }

    /**
     * Pings every listed user except the local one; this check compares against o.User.Nick, not
     * s.getNick().
     */
    private void checkConnection() {
        SystemMsg("Checking connection... to all room users: ");
        for (ChatUser user : userList) {
            if (!user.getName().equalsIgnoreCase(o.User.Nick)) {
                SendControlLineToUser(user.getName(), StringParser.CH_SEP + "PING");
            }
        }

    }

    /**
     * The command word runs up to the first space of the HTML-stripped, trimmed text. data is the
     * raw line with that word removed; stripped is the plain argument. Example: "/whisper bob, hi"
     * gives cmd "/WHISPER", stripped "bob, hi" and data " bob, hi". False is returned only when a
     * whisper cannot be parsed; unknown commands still return true.
     */
    private Boolean PerformCommand(String strLine) {
        String stripped = Utils.stripHTML(strLine).trim();
        int nspace = stripped.indexOf(" ");
        String cmd = nspace == -1 ? stripped : stripped.substring(0, nspace);
        String data = strLine.replace(cmd, "");
        stripped = stripped.replace(cmd, "").trim();

        cmd = cmd.toUpperCase().trim();
        Log.debug("PerformCommand: [" + cmd + "]");

        switch (cmd) {
            case "/WHISPER":
                String sUser;
                String sLine;
                try {
                    int nsep = stripped.indexOf(",");
                    // With no comma, nsep is -1, substring throws, and the method returns false.
                    sUser = stripped.substring(0, nsep);
                    // Removes every "bob," from data, so " bob, hi" leaves "  hi".
                    sLine = data.replace(sUser + ",", "");
                    sUser = sUser.trim();
                } catch (Exception e) {
                    return false;
                }

                // with FHB set, whispered messages are only sent to friends.
                if (!FHB || User.isFriend(sUser)) {
                    SendLineToUser(sUser, StringParser.CH_SEP + "WHISP" + StringParser.CH_SEP + sLine);
                }
                // print whisper locally for the current user.
                AddWhisperLine(sUser, sLine, true);
                break;
            case "/CLEAR":
                handleClearChat(null);
                break;
            case "/HOST":
                SystemMsg(Main.i18n.tr("This channel is hosted by: ") + " " + chatClient.getHostCode());
                break;
            case "/NODE":
                SystemMsg(Main.i18n.tr("You are connected to: ") + " " + s.nodeClient.FCode);
                break;
            case "/SERVER":
                // Server request 701 carries the nick, channel and argument text.
                chatClient.SendRequest(701, StringParser.Tokens(s.getNick(), FChannel, stripped));
                break;
            case "/ME":
                // cmd is uppercase here, so this replace only matches "/ME" typed in capitals; the
                // case-insensitive replaceAll handles the rest, e.g. "/me waves" becomes "alice
                // waves".
                data = strLine.replace(cmd, s.getNick());
                data = data.replaceAll("(?i)" + cmd, s.getNick());
                SendLine(StringParser.CH_SEP + "ME" + StringParser.CH_SEP + data);
                break;
            case "/LIST":
                WM.selectBrowser();
                break;
            case "/MYROOMS":
                WM.openMyRooms();
                break;
            case "/FAVS":
                WM.openMyRooms(FChannel);
                break;
            case "/JOIN":
            case "/J":
                String room = stripped;
                // private or password-protected rooms
                boolean blnPrivate = rooms.getBoolean(room, "Private") || room.contains(":");
                // When logged in, the join goes through the node; otherwise the room's wall tab
                // opens with its stored theme.
                if (s.nodeClient.isLogged()) {
                    s.nodeClient.join(room, "", blnPrivate, "", true);
                } else {
                    WM.openWallTab(room, "", rooms.get(room, "Theme"));
                }
                break;
            case "/WALL":
                String wall = stripped.trim();
                if (wall.isEmpty()) {
                    // With no argument, the current channel's wall opens.
                    wall = FChannel;
                }
                WM.openWallTab(wall, "", rooms.get(wall, "Theme"));
                break;
            case "/HELP":
                WM.openHelp("Chatcommands");
                break;
            case "/EXIT":
                WM.close("#" + FChannel);
                break;
            case "/QUIT":
                Main.close();
                break;
            case "/TOPIC":
                // Only moderators can set the topic, which is capped at 200 characters, sent to
                // the operator and broadcast to the room as an OPMO line.
                if (isRoomModerator()) {
                    String sTopic = stripped;
                    if (sTopic.length() > 200) {
                        sTopic = sTopic.substring(0, 200);
                    }
                    chatClient.Operator("MO" + StringParser.Tokens(FChannel, s.getNick(), sTopic, FMode));
                    SendLine(StringParser.Tokens("<sep>", "OPMO", "", sTopic, FMode, ""));
                }
                break;
            case "/WELCOME":
                chatClient.Operator("WM" + FChannel + StringParser.CH_SEP + s.getNick());
                break;
            case "/SOUND":
                // An empty result means no match, so an error is shown and nothing is sent;
                // otherwise the resolved path relative to the sounds folder is sent.
                String strSound = getSound(stripped.toLowerCase());
                if (strSound.isEmpty()) {
                    Main.ErrorNotify(Main.i18n.tr("Sound {0} was NOT Found.", stripped));
                    break;
                }

                SendLine(StringParser.CH_SEP + "SND" + StringParser.CH_SEP + strSound);
                break;
            case "/SEARCH":
                // The argument must be longer than two characters after trimming: "ab" is ignored,
                // "abc" is sent in lowercase.
                if (stripped.trim().length() > 2) {
                    SendLine(StringParser.CH_SEP + "SR" + StringParser.CH_SEP + stripped.toLowerCase());
                }
                break;
            case "/SEARCHALL":
                if (stripped.trim().length() > 2) {
                    // One id is shared by every public room, so all of their results carry the
                    // same search key.
                    String strId = "@" + FastCrypt.generateKey();
                    for (Chat chat : allRooms.values()) {
                        if (chat.isPublic()) {
                            chat.Search(stripped.toLowerCase(), strId);
                        }
                    }
                }
                break;
            case "/INDEX":
                WM.openIndexTab(FChannel, false);
                break;
            case "/INDEXALL":
                WM.openIndexTab(Main.i18n.tr("All rooms"), true);
                break;
            case "/PROFILE":
                String strUser = stripped.trim();
                // Asks for the named user's profile if they are listed here, otherwise for the
                // local user's own.
                if (isUser(strUser)) {
                    chatClient.AskUser("PR" + strUser);
                } else {
                    chatClient.AskUser("PR" + s.getNick());
                }
                break;
            case "/CHECK":
                checkConnection();
                break;
            case "/SU":
                suCommand(stripped);
                break;
            case "/STATS":
                s.nodeClient.RequestStats(FChannel + StringParser.CH_SEP + "STATS");
                break;
            case "/STATUS":
                ContactsList.setStatusLine(stripped);
                break;
            case "/AWAY":
                // Away is status 1 with an optional status line; /BACK resets it to 0.
                s.onlineStatus = 1;
                if (!stripped.isEmpty()) {
                    ContactsList.setStatusLine(stripped);
                }
                ContactsList.setOnlineStatus();
                break;
            case "/BACK":
                s.onlineStatus = 0;
                ContactsList.setOnlineStatus();
                break;
            default:
                break;
        }
        return true;
    }

    /**
     * Maps a pack folder name to file paths; getSound only matches entries stored as the
     * lowercased sounds path, lowercased folder, separator and file name.
     */
    final static HashMap<String, ArrayList<String>> soundPacks = new HashMap<>();
    
    /**
     * A file directly under the sounds folder wins and is returned unchanged. Otherwise each pack
     * is tried with the exact name and then with .wav, .mp3 and .ogg, and the folder is returned
     * in its original case. Example: "ding" with pack "Retro" listing
     * ".../home/sounds/retro/ding.mp3" gives "Retro/ding.mp3". HashMap order decides between packs
     * when several match.
     */
    private String getSound(String strSound) {
        String strSoundPath = (s.homedir + "home/sounds/").toLowerCase();
        // The homedir part is lowercased too, and slashes become the platform separator to match
        // paths built with File.separator.
        strSoundPath = strSoundPath.replace("/", File.separator);
        if (!Utils.FileExists(strSoundPath + strSound)) {
            // File does not exists, let's search for it:
            for (String folder : soundPacks.keySet()) {
                // Exact match..
                String strTest = strSound;
                String lfolder = folder.toLowerCase();
                if (soundPacks.get(folder).contains(strSoundPath + lfolder + File.separator + strTest)) {
                    return folder + File.separator + strTest;
                }
                // Without extension search..
                strTest = strSound + ".wav";
                if (soundPacks.get(folder).contains(strSoundPath + lfolder + File.separator + strTest)) {
                    return folder + File.separator + strTest;
                }
                strTest = strSound + ".mp3";
                if (soundPacks.get(folder).contains(strSoundPath + lfolder + File.separator + strTest)) {
                    return folder + File.separator + strTest;
                }
                strTest = strSound + ".ogg";
                if (soundPacks.get(folder).contains(strSoundPath + lfolder + File.separator + strTest)) {
                    return folder + File.separator + strTest;
                }
            }
            return "";
        } else {
            return strSound;
        }
    }

}
