package garnono;
import java.io.IOException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.List;
import javafx.event.ActionEvent;
import javafx.fxml.FXML;
import javafx.fxml.FXMLLoader;
import javafx.fxml.Initializable;
import javafx.scene.Node;
import javafx.scene.Parent;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.Tab;
import javafx.scene.control.TableView;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.layout.Pane;
import javafx.scene.web.WebView;
import org.norlenix.core.model.Contacts;
import org.norlenix.core.model.FTFile;
import org.norlenix.core.model.FTList;
import org.norlenix.core.model.FileLists;
import org.norlenix.core.model.Options;
import org.norlenix.core.model.Rooms;
import org.norlenix.core.model.Status;
import org.norlenix.core.model.User;
import org.norlenix.core.network.Base;
import org.norlenix.core.network.client.ChatClient;
import org.norlenix.core.network.files.DownloadManager;
import org.norlenix.core.others.OSUtils;
import org.norlenix.core.util.Gravatar;
import org.norlenix.core.util.Log;
import org.norlenix.core.util.StringParser;
import org.norlenix.core.util.TagValues;
import org.norlenix.core.util.Utils;
import org.norlenix.gui.Tools;
import org.norlenix.gui.WindowManager;
import org.norlenix.gui.popup.PopupIcons;

public class Chat implements Initializable {
    
    int nChatLines = 0;

    final Node imgPlaylist = new ImageView(new Image(Chat.class.getResourceAsStream("images/16media.png")));
    private PopupIcons popup;
    private FTList list;
    private ChatClient chatClient;
    private String FChannel;
    private String FMode;
    private String FWhisperLock = "";
    public TagValues joinTags;
    private Integer FMentionsCount = 0;
    private User FUser;
    private Boolean FSecureDirect = false;
    private Boolean FLog = false;
    private Boolean FPrivateRoom = false;
    private Boolean FHTML = false;
    private Timestamp FLastChat = Utils.now();
    private final List<String> historyLines = new ArrayList<>();
    private int FHistoryPointer = -1;
    final Options o = Options.getInstance();
    final Status s = Status.getInstance();
    static final Rooms rooms = Rooms.getInstance();
    static final Contacts contacts = Contacts.getInstance();
    static final FileLists fileLists = FileLists.getInstance();
    static final DownloadManager DM = DownloadManager.getInstance();
    static final WindowManager WM = WindowManager.getInstance();
    @FXML private Button btnEmoticons;
    @FXML private Button btnMentions;
    private final Label lblMentionCounter = new Label();

    @FXML private WebView chatView;
    @FXML private WebView editView;
    
    @FXML private TableView tbUsers;
    
    private Boolean FEditorSetup = false;
    private OllamaClient botClient = null;
    
    int FCurMention = 0;

    private void SendListNode(String strUser, StringParser sp) {
        Boolean bAll = sp.GetTokenBool();
        String strList = sp.GetToken();
        String strPath = sp.GetToken();
        Log.debug("Chat:SendListNode  %s requested  %s   from %s", strUser, strPath, strList);
        FTList lst = fileLists.getItem(strList);
        if (lst==null) {
            Log.error("Chat::SendListNode  list %s not found", strList);
            return;
        }
        if (! lst.isLoaded()) {
            if (lst.metadata.getBoolean("cached") && lst.exists()) {
                Utils.RunInThread(() -> {
                    Log.debug("Chat::SendListNode: Loading a cached list from disk ");
                    if (! lst.load()) {
                        Log.error("Chat::SendListNode  Error Loading list: %s", strList);
                        return;
                    }
                    doSendListNode(strUser,lst,strPath,bAll);
                });
            }
            else {
                lst.setOnProgress((nFolders,nFiles,bEnd) -> {
                    if (bEnd)
                        doSendListNode(strUser,lst,strPath,bAll);
                    return false;
                });
                lst.renderList(true);
            }
        }
        else {
            doSendListNode(strUser,lst,strPath,bAll);
        }
    }

    private void doSendListNode(String strUser,FTList lst,String pathf,Boolean blnAll) {
        StringParser results = StringParser.InitialTokens("<sep>","IR",blnAll,"I2",lst.getName(),pathf);
        int nResults = 0;
        for (FTFile f : lst.files) {
            if (f.path.equalsIgnoreCase(pathf)) {
                if (f.name.isEmpty()) {
                    continue;
                }
                TagValues result = new TagValues();
                result.add("user",s.getNick());
                result.add("name",f.name);
                result.add("size",Long.valueOf(f.size));
                result.add("date",f.date);
                result.add("isFolder",f.isFolder);
                result.add("path",f.path);
                result.add("description",f.description);
                results.addToken(result.export());
                if (++nResults>=500)
                    break;
            }
        }
        SendControlLineToUser(strUser, results.toString());
    }
    
    private void SearchRoomFiles(String strSearch,String strUser, String strID, String sList) {
        Log.info("Chat::SearchRoomFiles   #%s, search arrived: %s   (list=%s)",FChannel,strSearch,sList);
        // no loaded plain list yet: resolve the room's list and search it
        if (list==null || list.isMeta() || ! list.isLoaded()) {
            String strList = "";
            if (rooms.isProperty(FChannel,"List")) {
                strList = rooms.get(FChannel,"List");
            }
            if (strList.isEmpty() || strList.equals(Main.i18n.tr("<default>")) || strList.equals("<default>"))
                strList = contacts.get("#default", "ListToSend");
            Log.debug("Chat::SearchRoomFiles  Initializing list for room: [%s]",strList);
            list = fileLists.getItem(strList.trim());
            if (list==null) {
                Log.error("Chat:SearchRoomFiles  list not found: " + strList);
                return;
            }
            if (list.isMeta() || SearchResults.checkSearch(strUser,strSearch,strList)) {
                list.setMine(true);
                if (list.isMeta()) {
                    Utils.RunInThread(() -> {
                        //search in all lists in the metalist
                        for(FTList l : list.lists) {
                            if (! SearchResults.checkSearch(strUser,strSearch,l.getName()))
                                continue;
                            if (!sList.isEmpty() && !l.getName().equals(sList))
                                continue;
                            FTList lst = fileLists.getItem(l.getName());
                            if (lst==null)
                                continue;
                            if (lst.isLoaded())
                                doSearch(lst, strSearch, strUser, strID, sList);
                            else {
                                if (lst.metadata.getBoolean("cached") && lst.exists()) {
                                    if (! lst.load())
                                        continue;
                                    doSearch(lst, strSearch, strUser, strID, sList);
                                }
                                else {
                                    lst.setOnProgress((nFolders,nFiles,bEnd) -> {
                                        if (bEnd)
                                            doSearch(lst, strSearch, strUser, strID, sList);
                                        return false;
                                    });
                                    lst.renderList(false);
                                }
                            }
                        }
                    });
                }
                else {
                    if (list.isLoaded()) {
                        Utils.RunInThread(() -> doSearch(list,strSearch,strUser,strID,sList));
                    }
                    else {
                        if (list.metadata.getBoolean("cached") && list.exists()) {
                            Utils.RunInThread(() -> {
                                Log.debug("Chat::SearchRoomFiles: Loading a cached list from disk ");
                                if (! list.load())
                                    Main.ErrorNotify(Main.i18n.tr("Error Loading list {0}: {1}", list.getName(), list.ListError), getStage());
                                else {
                                    doSearch(list,strSearch,strUser,strID,sList);
                                }
                            });
                        }
                        else {
                            list.setOnProgress((nFolders,nFiles,bEnd) -> {
                                if (bEnd)
                                    doSearch(list,strSearch,strUser,strID,sList);
                                return false;
                            });
                            list.renderList(true);
                        }
                    }
                }
            }
        }
        else {
            if (SearchResults.checkSearch(strUser,strSearch,list.getName())) {
                Utils.RunInThread(() -> doSearch(list,strSearch,strUser,strID,sList));
            }
        }
    }
    
    private void doSearch(FTList searchList,String strSearch,String strUser, String strID, String sList) {
        /*** loop all files and directories within list */
        StringParser results = new StringParser();
        Boolean bAll = strID.equals("all");
        int nResults = 0;
        if (searchList==null)
            return;
        for (FTFile f : searchList.files) {
            String filesearch = f.name + " " + f.category + " " + f.description;
            filesearch = filesearch.replaceAll("[-._]", " ");
            if (filesearch.toLowerCase().contains(strSearch)) {
                if (f.size<=0)
                    continue;
                TagValues result = new TagValues();
                result.add("user", s.getNick());
                result.add("name", f.name);
                result.add("size", Long.valueOf(f.size));
                result.add("date", f.date);
                String strFolder = searchList.getFolder(f);
                result.add("folder", strFolder);
                result.add("alias",searchList.getAlias(strFolder));
                result.add("isFolder", f.isFolder);
                result.add("slots", DM.slotsString());
                result.add("path", f.path);
                result.add("category", f.category);
                result.add("description", f.description);
                result.add("room",FChannel);
                result.add("list",searchList.getName());
                results.addToken(result.export());
                if (++nResults>=250)
                    break;
            }
        }
        
        Log.debug("Chat: Search in #%s: %s in list:%s  %d results found, size = %d", FChannel, strSearch, searchList.getName(), nResults,results.toString().length());
        if (nResults>0) {
            if (sList.isEmpty())
                SendControlLineToUser(strUser, StringParser.CH_SEP + "S1" + StringParser.CH_SEP + strSearch + StringParser.CH_SEP + strID + StringParser.CH_SEP + results.toString());
            else
                SendControlLineToUser(strUser, StringParser.Tokens("<sep>", "IR", bAll, "S1",sList, results.toString()));
        }        
    }

    private void ProccessSearchResults(String strUser, StringParser results) {
        String strSearch = results.GetToken();
        String strID = results.GetToken();
        User user = getUser(strUser);
        if (strID.length()>60)
            strID = "";
        String strWindow = strID.isEmpty() ? FChannel : strID;
        
        Log.debug("Chat: Search RESULTS arrived from %s (port=%d), for search: %s  (size=%d)  ID=[%s]", strUser, user.ServerPort, strSearch, results.toString().length(),strID);
        
        if (SearchResults.isClosedSearch(strSearch, strWindow)) {
            Log.debug("... dicarding results as search window was closed");
            return;
        }
        if (!SearchResults.isSearchTab(strSearch, strWindow)) {
            String strWinId = strID.isEmpty() ? strSearch + ":" + FChannel : strSearch + ":" + strID;
            SystemMsg(String.format(Main.i18n.tr("Search results arrived for:") + " <span class=chatlink><a href=\"ftopia:search:%s\" title=\"" + Main.i18n.tr("click to see") + "\">%s</a></span>", escapeHtml(strWinId), escapeHtml(strSearch)));
        }
        SearchResults.FeedResults(strSearch,strWindow,user,results);
    }
    
    private static String escapeHtml(String text) {
        if (text == null)
            return "";
        StringBuilder sb = new StringBuilder(text.length());
        for (char c : text.toCharArray()) {
            switch (c) {
                case '&': sb.append("&amp;"); break;
                case '<': sb.append("&lt;"); break;
                case '>': sb.append("&gt;"); break;
                case '"': sb.append("&quot;"); break;
                case '\'': sb.append("&#39;"); break;
                case '\\': sb.append("&#92;"); break;
                case '\n': sb.append("&#10;"); break;
                case '\r': sb.append("&#13;"); break;
                default: sb.append(c);
            }
        }
        return sb.toString();
    }

    private void activateSearchTab(String strWinId) {
        WM.selectTab("$"+strWinId);
    }
    
    private void checkCustomIcons() {
        if (! Utils.FileExists(s.home + "data/img/player_play32.png")) {
            Log.debug("Chat::setupWindow  copying custom icons for overriden theme");
            String sout = s.home+"data/img";
            String sin = s.homedir+"home/css/img/";
            Utils.CopyFolder(sin, sout);
        }        
    }
    
    public Boolean isPublic() {
        return !FPrivateRoom && !isDCC() && chatClient.IsConnected();
    }

    public Boolean isPrivate() {
        return FPrivateRoom;
    }

    public Boolean isPrivateChat() {
        return joinTags.getBoolean("PrivateChat");
    }

    public Boolean isDCC() {
        return FSecureDirect;
    }

    public Boolean isSecret() {
        return Base.isMode(FMode, "s");
    }

    public String getRoomName() {
        return FChannel;
    }
    
    private Boolean isTextSelected() {
        return  (Boolean) JSEditRun("isSelected()");
    }
    
    private String chatSelected() {
        String selected;
        try {
            selected = (String) chatView.getEngine().executeScript("getSelectedhtml()");
        } catch (Exception e) {
            return null;
        }
        if (selected!=null && selected.isEmpty()) {
            selected = null;
        }
        return selected;
    }
    
    private String editSelected() {
        String selected;
        try {
            selected = (String) JSEditRun("getSelectedhtml()");
        } catch (Exception e) {
            return null;
        }
        if (selected!=null && selected.isEmpty()) {
            selected = null;
        }
        return selected;
    }
    
    private void AddLineToHistory(String strLine) {
        String last = "";
        FHistoryPointer = -1;
        strLine = strLine.replace("'", "&#39;");
        if (!historyLines.isEmpty())
            last = historyLines.get(historyLines.size()-1);
        if (!last.equals(strLine))
            historyLines.add(strLine);
        if (historyLines.size()>50)
            historyLines.remove(0);
    }
    
    public Boolean checkemoticons(String html) {
        if (html==null)
            html = (String) JSEditRun("getcurline()");
        int nEmoticons = Utils.countTimes("/emoticons/", html);
        if (nEmoticons>=50) {
            AlertMsg(Main.i18n.tr("Too many emoticons! (max 50 per line)") );
            JSEditRun("closepaste=true;");
            return true;
        }
        else {
            JSEditRun("closepaste=false;");
            return false;
        }
    }

    public void setupEditor() {
        if (FEditorSetup)
            return;
        FEditorSetup = true;
        setupFont();
        if (GarnoNo.stg.isFocused())
            FocusEditor(true);
    }
    
    public void FocusEditor(Boolean goback) {
        Tools.delayRun(0.25, () -> {
            editView.requestFocus();
            JSEditRun("document.getElementById('editor').focus()");
        });
    }
    
    @FXML
    private void handleSendAction(ActionEvent event) {
        String html = (String) JSEditRun("gethtml()");
        if (!Utils.isEmptyHTML(html) || FHTML) {
            SendLine(html);
        }
        s.nodeClient.resetIdleTime();
        FocusEditor(FWhisperLock.isEmpty());
        if (!FWhisperLock.isEmpty() && isUser(FWhisperLock)) {
            doWhisper(FWhisperLock);
            JSEditRun("cursorAtEnd()");
        }
    }

    @FXML
    private void handleEmoticonsAction(ActionEvent event) {
        popup.setStage(getStage());
        popup.Show(btnEmoticons);
    }
    
    /**
     * Handle the multimedia button: launch or focus the Playlist tab
     * @param event 
     */
    @FXML
    private void handleMultimediaAction(ActionEvent event) {
        
        if (WM.activate("|PlayList")) {
            PlayList.setup(FChannel);
            return;
        }

        if (! Main.checkWindowMemory())
            return;

        try {
            Parent window = (Parent) FXMLLoader.load(getClass().getResource("PlayList.fxml"), Main.i18n.getResources());
            PlayList.setup(FChannel);
            Tab tab = new Tab();
            tab.setText(Main.i18n.tr("Playlist"));
            tab.setGraphic(imgPlaylist);
            tab.setId("|PlayList");
            tab.setClosable(true);
            tab.setContent(window);
            tab.setOnSelectionChanged((e) -> WM.selectLastTab(tab) );
            tab.setOnClosed((e) -> WM.restoreLastSelectedTab() );
            
            WM.addSpecialTab(tab);
            WM.selectTab(tab);
            WM.checkTabIconify(tab);
        } catch (IOException ex) {
            Log.error("Chat::handleMultimediaAction error: " + ex.getMessage());
        }
    }
    

// edit / view
    
    private Object JSEditRun(String strCode) {
        try {
            return editView.getEngine().executeScript(strCode);
        }
        catch (Exception ex) {
            Log.error("JSEditRun exception: %s, when running: %s",ex.getMessage(),strCode);
            return null;
        }
    }

    private Object JSViewRun(String strCode) {
        try {
            return chatView.getEngine().executeScript(strCode);
        }
        catch (Exception ex) {
            Log.error("JSViewRun exception: %s, when running: %s",ex.getMessage(),strCode);
            return null;
        }
    }
    
    private void scrollOn() {
        JSViewRun("ScrollOn()");
    }

    private void scrollOff() {
        JSViewRun("ScrollOff()");
    }
    
// html utils
    
    private void hideUserlistHeader() {
        Tools.delayRun(0.2,() -> {
            Pane header = (Pane) tbUsers.lookup("TableHeaderRow");
            if (header == null) {
                Log.error("Table header not found");
                return;
            }
            header.setPrefHeight(0);
            header.setVisible(false);
        });
    }
    
    private void setBackgroundColor(String webcolor) {
        JSViewRun("setBackgroundColor('" + webcolor + "')");
        JSEditRun("setBackgroundColor('" + webcolor + "')");
    }
    
    public void loadCSS(String css) {
        String home = s.homedir + "home";
        home = home.replace("\\", "/");
        String strFile;
        
        if (css.endsWith(".css")) {
            strFile = css.replace("\\", "/");
            checkCustomIcons();
        }
        else if (css.equals("custom")) {
            strFile = (s.home+"data/custom.css").replace("\\", "/");
            checkCustomIcons();
        }
        else
            strFile = home + "/css/" + css + ".css";
        
        if (! Utils.FileExists(strFile))
            strFile = home + "/css/style.css";
        
        Integer nCSSPar = (int) (Math.random() * 5000d);
        strFile += "?id=" + nCSSPar.toString();
        String strCss = "loadCSS('file:/" + strFile + "')";
        if (! OSUtils.isWindows())
            strCss = strCss.replace("file:/", "file:");
        JSViewRun(strCss);
        JSEditRun(strCss);
    }
    
    /**
     * Adds a message line to the room and log, and checks for mentions
     * 
     * @param strUser - the user who wrote the line
     * @param strHash - either the image url or owner's gravatar
     * @param nLine - the line number
     * @param html  - the chat line to print
     */
    private void AddLine(String strUser, String strHash, int nLine, String html) {

        nChatLines++;
        FLastChat = Utils.now();
        String home = s.homedir + "home/img/emoticons/";
        home = home.replace("\\", "/");
        html = html.replace("{HOME}", home);
        
        Boolean mine = strUser.equalsIgnoreCase(this.o.User.Nick);
        Boolean aboutme = !mine && Utils.stripHTML(html).toLowerCase().contains(this.o.User.Nick.toLowerCase());
        String strImage;
        if (strHash.startsWith("http"))
            strImage = String.format("<img class=\"ftimg\" src=\"%s\" height=32 width=32 />",escapeHtml(strHash));
        else
            strImage = Gravatar.ImageFromHash(strHash, 28);
        
        String lineData = "<div class=\"post " + Utils.getValidID(strUser) + " l" + nLine + (mine?" mine":" others") + "\">" + getCloseButton(strUser, nLine) + "<table" + (nChatLines % 2 != 0?"":" class=\"odd\"") + "><tr><td id=\"h\"" +
                (aboutme ? " class=\"meh\"" : "") + " >" + Utils.getChatHour() + "</td><td id=\"a\">" + strImage + "</td><td id=\"u\">" + escapeHtml(strUser) + ":&nbsp;</td><td id=\"t\"" + (aboutme ? " class=\"me\"" : "") + ">" +
                PrepareText(html) + "</td></tr></table></div>";
        if (aboutme) {
            lineData = insertMention() + lineData;
            if ((Base.isMode(FUser.Mode, "a") || Base.isMode(FUser.Mode, "b")) && !ContactsList.getStatusLine().isEmpty())
                SendLine(getAwayLine());
            WM.markTab("#"+FChannel,"blue");
            if (this.o.Chat.AlertOnMention)
                Tools.play(this.o.Sound.Alert);
        }
        else {
            WM.markTab("#"+FChannel,"red");
        }

        JSViewRun("addLine('" + lineData + "')");
        if (FLog)
            addLog(lineData);
        if (contacts.exist(strUser) && !contacts.get(strUser, "AvatarHash").equals(strHash))
            contacts.put(strUser, "AvatarHash", strHash);
        
        if (botClient!=null)
            checkBot(strUser, html);
    }

    private String insertMention() {
        FMentionsCount++;
        FCurMention = 0;
        Log.debug("Chat Mention inserted, Total=%d", FMentionsCount);
        btnMentions.setVisible(true);
        lblMentionCounter.setText(FMentionsCount.toString());
        return "<a id=\"mention" + FMentionsCount + "\"/>";
    }

    private String getAwayLine() {
        String away = replaceBulkIcons(ContactsList.getStatusLine());
        away = "<span style='color: red;'>" + away + "</span>";
        return StringParser.Tokens("<sep>", "AWAY", away);
    }


    /**
     * Add a line into the room as a whisper
     * 
     * @param strUser - the target user in MPM
     * @param html - line to add to the room
     * @param mine - Mine (whispered by myself) or other (by target user)
     */
    private void AddWhisperLine(String strUser,String html,Boolean mine) {
        String home = s.homedir + "home/img/emoticons/";
        home = home.replace("\\", "/");
        html = html.replace("{HOME}", home);
        String lineData = "<table class=\"" + (mine?"whisper-mine":"whisper") + "\">" + "<tr><td id=\"h\">" + Utils.getChatHour() + "</td><td id=\"uw\">" + (mine?">> " + escapeHtml(strUser):"["+escapeHtml(strUser)+"]") + "</td><td id=\"t\">" +
                PrepareText(html) + "</td></tr></table>";
        if (!strUser.equalsIgnoreCase(this.o.User.Nick)) {
            WM.markTab("#"+FChannel,"blue");
            lineData = insertMention() + lineData;
        }
        JSViewRun("addLine('" + lineData + "')");
        if (FLog)
            addLog(lineData);
    }
    
    private Boolean isRoomModerator() {
        if (FUser==null || FUser.Mode==null)
            return false;
        return Base.isMode(FUser.Mode, "ow") || Base.isMode(FUser.Mode, "H") || Base.isMode(FUser.Mode, "o");
    }
    
}
