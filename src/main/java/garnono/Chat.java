/*
 * JavaFX controller for a chat room view. Context-menu handlers act on the user selected in the
 * room list, and handleGetRoomLink copies an HTML link to the room onto the clipboard. An optional
 * bot is also run from here: setupBots builds a nested menu from OllamaClient.getBots, a menu
 * action calls startBot to create botClient, and bot replies are generated on background threads
 * through Utils.RunInThread before being handed back to the FX thread with Platform.runLater and
 * SendBotLine. Prompt history comes from getPastLines, which flattens the rendered chat HTML into
 * text lines. botClient is shared state, and most bot methods assume it is non-null.
 */
package garnono;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import javafx.application.Platform;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.event.ActionEvent;
import javafx.event.Event;
import javafx.fxml.FXML;
import javafx.fxml.FXMLLoader;
import javafx.fxml.Initializable;
import javafx.scene.control.CheckMenuItem;
import javafx.scene.control.Menu;
import javafx.scene.control.MenuItem;
import javafx.scene.input.Clipboard;
import javafx.scene.input.ClipboardContent;
import javafx.scene.layout.AnchorPane;
import org.norlenix.core.model.Options;
import org.norlenix.core.model.Rooms;
import org.norlenix.core.model.Status;
import org.norlenix.core.model.User;
import org.norlenix.core.network.Base;
import org.norlenix.core.network.client.ChatClient;
import org.norlenix.core.network.files.DownloadManager;
import org.norlenix.core.others.OSUtils;
import org.norlenix.core.util.FastCrypt;
import org.norlenix.core.util.Log;
import org.norlenix.core.util.StringParser;
import org.norlenix.core.util.TagValues;
import org.norlenix.core.util.Utils;
import org.norlenix.gui.ChatUser;
import org.norlenix.gui.WindowManager;
import org.norlenix.gui.dialogs.ContactProperties;
import org.norlenix.gui.popup.PopupIcons;
import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.nodes.TextNode;
import org.jsoup.select.Elements;

public class Chat implements Initializable {
    
    /**
     * Static, so all Chat instances share one counter. It starts at a random value from 0 to 4999,
     * and SendBotLine pre-increments it to number each bot line.
     */
    static int nSentLine = (int) (Math.random() * 5000.0);
    
    /**
     * Room members. The bot code walks this list to send HELO and BYE! to each member, to detect
     * name clashes, and to add the bot's own ChatUser.
     */
    private final ObservableList<ChatUser> userList = FXCollections.observableArrayList();
    
    private ChatClient chatClient;
    /**
     * Room name, used as the first token of every protocol message built here and as the link
     * text.
     */
    private String FChannel;
    private String FHostLocalIP = "";
    /**
     * Room mode, written into joinTags for private links and checked for "NB" in setupBots to
     * block bots.
     */
    private String FMode;
 
    /**
     * Own address, sent in HELO messages and in bot line headers.
     */
    private String FOwnIP = "";
    
    /**
     * handleGetRoomLink mutates these tags in place before encrypting them, so its changes persist
     * on this object.
     */
    public TagValues joinTags;
    
    /**
     * Read by handleDetachMenuShow to set the check state of mnuFloat.
     */
    private Boolean Floating = false;
    
    final Options o = Options.getInstance();
    final Status s = Status.getInstance();
    static final Rooms rooms = Rooms.getInstance();
    static final WindowManager WM = WindowManager.getInstance();
    
    @FXML private MenuItem mnuStopBot;
    @FXML private Menu mnuBots;
    @FXML private CheckMenuItem mnuFloat;

    /**
     * Null when no bot is active. startBot sets it and removeBot clears it; checkBot,
     * BotUserJoined and getPastLines dereference it without a null check.
     */
    private OllamaClient botClient = null;

    @FXML
    private void handleEditNotes(ActionEvent event) {
        // Every user handler starts with the same guard: if no user is selected, it shows an error
        // and returns without acting.
        String strUser = GetSelectedUser();
        if (strUser == null) {
            Main.ErrorNotify(Main.i18n.tr("Select a user first"), getStage());
            return;
        }

        // The selected user is stored in s.CurrentContact before the dialog loads, so the dialog
        // can read which contact to show.
        s.CurrentContact = strUser;
        try {

            // The FXML is found relative to the ContactProperties class. A missing class or a load
            // failure is only logged, and no dialog appears.
            AnchorPane root = FXMLLoader.load(Class.forName("org.norlenix.gui.dialogs.ContactProperties").getResource("ContactProperties.fxml"), Main.i18n.getResources());
            showModal(root);
            ContactProperties.showNotes();
            ContactProperties.setStage(getStage());

        } catch (ClassNotFoundException | IOException ex) {
            Log.error(ex);
        }
    }

    @FXML
    private void handleIgnoreUser(ActionEvent event) {
        String strUser = GetSelectedUser();
        if (strUser == null) {
            Main.ErrorNotify(Main.i18n.tr("Select a user first"), getStage());
            return;
        }
        User.Ignore(strUser);
        Main.MessageNotify(Main.i18n.tr("{0} is now Ignored", strUser), getStage());
    }

    @FXML
    private void handleBanUser(ActionEvent event) {
        String strUser = GetSelectedUser();
        if (strUser == null) {
            Main.ErrorNotify(Main.i18n.tr("Select a user first"), getStage());
            return;
        }
        User.Ban(strUser);
        Main.MessageNotify(Main.i18n.tr("{0} is now Banned from our File Server", strUser), getStage());

        // The contacts list is refreshed later on the FX thread, after the ban has been recorded.
        Platform.runLater(ContactsList::refresh);

    }
    
    @FXML
    private void handleSoundAlert(ActionEvent event) {
        String strUser = GetSelectedUser();
        if (strUser == null) {
            Main.ErrorNotify(Main.i18n.tr("Select a user first"), getStage());
            return;
        }
 
        // The local confirmation is shown first, then the SOUND command naming the user is sent as
        // "<sep>"-separated tokens.
        SystemMsg(Main.i18n.tr("Sound Alert sent to {0}", strUser));
        SendLine(StringParser.Tokens("<sep>", "SOUND", strUser));
    }
    
    @FXML
    private void handleSendMessage(ActionEvent event) {
        String strUser = GetSelectedUser();
        if (strUser == null) {
            Main.ErrorNotify(Main.i18n.tr("Select a user first"), getStage());
            return;
        }
        Messages.SendMessage(strUser, "");
    }    

    @FXML
    private void handleDetachMenuShow(Event event) {
        // Each time the menu opens, the check mark is set from Floating, so it always shows the
        // stored state.
        mnuFloat.setSelected(Floating);
    }

    @FXML
    private void handlePrivateChat(Event event) {
        String strUser = GetSelectedUser();
        if (strUser == null) {
            Main.ErrorNotify(Main.i18n.tr("Select a user first"), getStage());
            return;
        }
        startPrivateChat(strUser);
        // A count of 1 makes trn pick the singular message; the notification lasts 5.
        Main.MessageNotify(Main.i18n.trn("{0} was invited to Chat Privately with us", "{0} were invited to Chat Privately with us", 1, strUser), getStage(), 5);            
    }
    
    @FXML
    private void handleGetRoomLink(Event event) {
        String strData;
        // Public rooms are linked by their bare name. Private rooms get "#" plus the encrypted
        // join tags, with the welcome and topic removed and the password replaced by "<invited>".
        if (isPublic()) {
            strData = FChannel;
        } else {
            Log.debug("... Local hosp ip for %s: %s ", FChannel, FHostLocalIP);
            joinTags.set("Mode", FMode);
            joinTags.remove("welcome");
            joinTags.remove("topic");
            joinTags.set("HostLocalAddress", FHostLocalIP);
            joinTags.set("Pass", "<invited>");
            // After encryption, every '+' is replaced with ';' so the link data contains no '+'.
            strData = "#" + FastCrypt.Encrypt(joinTags.toString(), "ft-link").replace("+", ";");
        }
        
        String iconsHome = "file:/" + s.homedir + "home";
        if (! OSUtils.isWindows()) {
            iconsHome = iconsHome.replace("file:/", "file:");
        }

        String strIcon;
        if (rooms.isProperty(FChannel, "favicon")) {
            // The favicon property is 1-based, so a value of 3 selects tabIcons[2].
            String sIcon = WM.tabIcons[rooms.getInt(FChannel, "favicon") - 1];
            strIcon = iconsHome + sIcon;
        } else if (isPublic()) {
            strIcon = iconsHome + "/img/emoticons/bonus/room.png";
        } else if (isDCC()) {
            strIcon = iconsHome + "/img/emoticons/bonus/roomprivatesecure.png";
        } else {
            strIcon = iconsHome + "/img/emoticons/bonus/roomprivate.png";
        }
        
        String strLink = String.format(
            "<fhtml><span class=chatlink><img class=\"ftimg\" src=\"%s\"/>"
                + "<a href=\"ftopia:chat:%s\" title=\""+ Main.i18n.tr("click to enter") +"\"> %s</a></span></fhtml>",
            strIcon, strData, FChannel);

        Clipboard clipboard = Clipboard.getSystemClipboard();
        ClipboardContent content = new ClipboardContent();
        // Only HTML is placed on the clipboard; no plain-text form is added.
        content.putHtml(strLink);
        clipboard.setContent(content);
        
        Main.MessageNotify(Main.i18n.tr("Link to {0} copied to Clipboard", "#" + FChannel));
        
    }

    private void setupBots() {
        // The stop item is hidden before the early return, so rooms where bots are disallowed
        // never show it.
        mnuStopBot.setVisible(false);
        if (s.properties.getBoolean("disallowBots") || Base.isMode(FMode, "NB"))
            return;
    
        // The menu is cleared first so that calling this again does not duplicate entries.
        mnuBots.getItems().clear();
        try {
            String[] bots = OllamaClient.getBots();
            // Both menus are shown only when AI is allowed and at least one bot exists. Stop stays
            // disabled until a bot starts. Any exception is printed, and the menu may be left
            // partly built.
            Boolean visible = s.properties.getBoolean("allowAI") && bots.length > 0;
            mnuBots.setVisible(visible);
            mnuStopBot.setVisible(visible);
            mnuStopBot.setDisable(true);
            for (String bot : bots)
                addBotToMenu(bot, mnuBots, "");
            
        } catch (Exception ex) {
            System.err.println(ex);
        }        
    }
    
    private void addBotToMenu(String bot, Menu parentMenu, String currentPath) {
        // A backslash separates menu levels, and the regex "\\\\" matches one backslash. For
        // "Fun\Jokes\Teller", the code creates submenu "Fun", then submenu "Jokes", then item
        // "Teller", whose stored path is "Fun\Jokes\Teller".
        String[] parts = bot.split("\\\\");

        if (parts.length == 1) {
            MenuItem item = createMenuItem(currentPath + bot);
            parentMenu.getItems().add(item);
        } else {
            String submenuName = parts[0];
            Menu submenu = findOrCreateSubmenu(submenuName, parentMenu);

            String newPath = currentPath + submenuName + "\\";
            // The first level is dropped and the rest is rejoined with backslashes for the
            // recursive call. currentPath accumulates the full name so that the leaf can start the
            // right bot.
            String remainingPath = String.join("\\", Arrays.copyOfRange(parts, 1, parts.length));

            // Recursively add the remaining part of the bot name to the submenu
            addBotToMenu(remainingPath, submenu, newPath);
        }
    }

    private Menu findOrCreateSubmenu(String name, Menu parentMenu) {
        // Only direct children are searched, and the match needs both an exact text match and a
        // Menu type. Bots sharing a prefix therefore share one submenu, while a plain item with
        // the same text is not reused.
        for (MenuItem item : parentMenu.getItems()) {
            if (item instanceof Menu && ((Menu) item).getText().equals(name)) {
                return (Menu) item;
            }
        }

        // If the submenu doesn't exist, create it and add it to the parent menu
        Menu newSubmenu = new Menu(name);
        parentMenu.getItems().add(newSubmenu);
        return newSubmenu;
    }

    private MenuItem createMenuItem(String fullPath) {
        // Shows only the part after the last backslash; with no backslash, lastIndexOf gives -1
        // and the whole name is shown. The action passes the full path to startBot.
        String displayName = fullPath.substring(fullPath.lastIndexOf('\\') + 1);
        MenuItem item = new MenuItem(displayName);
        item.setOnAction((ActionEvent event) -> {
            startBot(fullPath);
        });
        return item;
    }    
    
    private void startBot(String bot) {
        try {
            botClient = new OllamaClient(bot, s.getNick());
            
            String botname = botClient.getName();
            
            // If a bot already has this name, the method returns. If a human has it, "Bot" is
            // appended once, so "Ada" becomes "AdaBot". Later users in the list are compared
            // against the new name.
            for (ChatUser u : userList) {
                if (u.getName().equals(botname)) {
                    if (u.bot)
                        return;
                    else {
                        botname += "Bot";
                        botClient.setName(botname);
                    }
                }
            }
            
            // The menus switch to the running state on the FX thread: the bot list is hidden and
            // stop is enabled.
            Platform.runLater(() -> {
                mnuBots.setVisible(false);
                mnuStopBot.setDisable(false);
            });
        
            // The HELO tokens carry the room, the bot name, own and local addresses, the "BOT"
            // marker and the server port. The message is sent to each member separately so that
            // every member registers the bot.
            String strHelo = StringParser.Tokens(
                FChannel, "HELO", botname, FOwnIP, DownloadManager.getLocalIpAddress(), "BOT", "PK", "", "FX", o.ServerPort);
            for (ChatUser u : userList) {
                chatClient.SendUserMsg(u.getName(), strHelo, "");
            }
            
            // The introduction prompt runs synchronously inside this method; only the final send
            // is posted to the FX thread.
            if (botClient.isIntroduction()) {
                String hi = botClient.getPromptResponse("Say a bit about yourself and salute the users of " + FChannel, new String[0]);
                String answer = replaceBulkIcons(botClient.convertMarkdownToHtml(hi));
                Platform.runLater(() -> {
                    SendBotLine(answer);
                });
            }
            
        } catch (Exception ex) {
            Main.MessageNotify("Error starting bot " + bot + ":  " + ex);
        }
        
    }

    private void removeBot() {
        // The name is read before botClient is cleared, and the bot is deleted from userList
        // before the loop, so the bot is not sent its own BYE!.
        String botname = botClient.getName();
        deleteChatUser(botname);
        botClient = null;
        for (ChatUser u : userList) {
            String msg = StringParser.Tokens(FChannel, "BYE!", botname) + StringParser.CH_SEP;
            SendCmd(u.getName(), msg);
        }
    }
    
    /**
     * Applies the same name-clash rule as startBot, then adds a ChatUser flagged as a bot, backed
     * by a new User.
     */
    private void addBotUser() {
        String botname = botClient.getName();
        for (ChatUser u : userList) {
            if (u.getName().equals(botname)) {
                if (u.bot)
                    return;
                else {
                    botname += "Bot";
                    botClient.setName(botname);
                }
            }
        }
        User user = new User();
        ChatUser cu = new ChatUser(botname, user);
        cu.bot = true;
        userList.add(cu);
    }
    
    private void checkBot(String strUser, String html) {

        // Decides whether the bot answers a line. Its own lines are ignored (case-insensitive),
        // and a line that mentions its name always gets a reply.
        String botname = botClient.getName().toLowerCase();
        
        Boolean isbot = strUser.equalsIgnoreCase(botname);
        if (isbot)
            return;
            
        if (Utils.stripHTML(html).toLowerCase().contains(botname)) {
            SendBotResponse();
            return;
        }
        
        // Math.random() is in [0,1), so a participation value of 0.3 answers about 30% of lines, 0
        // never answers and 1 always answers.
        if (botClient.getParticipation() > Math.random()) {
            String condition = botClient.getParticipationCondition();
            if (condition.isEmpty())
                SendBotResponse();
            else {
                // Past lines are read on this thread before the background task starts. If the
                // list is empty, the index throws inside the try, and the exception is swallowed
                // with no reply.
                String[] lines = getPastLines();
                Utils.RunInThread(() -> {
                    try {
                        String prompt = "Analize the following chat line. If it meets the condition return only YES, otherwise return NO \n"
                                + "CONDITION: " + condition + "\n"
                                + "LINE: " + lines[lines.length-1];
                        String resp = botClient.generateResponse(prompt);
                        Log.debug("PARTICIPATION CHECK:  pass=" + resp);
                        // The check passes for any model reply that contains "YES" anywhere.
                        if (resp.contains("YES"))
                            Platform.runLater(() -> {
                                SendBotResponse();
                        });
                    } catch (Exception ex) {
                    }
                });
            }
        }
    }
    
    public void SendBotLine(String strLine) {

        // Does nothing without a connected client and an active bot.
        if (chatClient == null || !chatClient.IsConnected() || botClient == null)
            return;

        int nLine = ++nSentLine;

        String style = botClient.getStyle();
        String sLine = "<span class=\"bot\" style=\"" + style + "\">" + strLine + "</span>";

        // The line is first shown locally with the real emoticon paths.
        AddLine(botClient.getName(), botClient.getAvatar(), nLine, sLine);
                
        // send to other users
        String home = s.homedir + "home/img/emoticons/";
        // For the network copy, the local emoticon directory is replaced with {HOME} so the HTML
        // no longer carries this machine's path.
        sLine = sLine.replace(home, "{HOME}");

        // The header tokens are the room, own address, line number, bot name, "BOT", avatar and 0,
        // ended by CH_SEP. The body is escaped before sending.
        String strHeader = StringParser.Tokens(FChannel, FOwnIP, nLine, botClient.getName(), "BOT", botClient.getAvatar(), 0) + StringParser.CH_SEP;
        chatClient.SendChatMsg(strHeader, Utils.escapeString(sLine));

    }

    private void SendBotResponse() {
        doSendBotResponse(getPastLines());
    }
    
    private void doSendBotResponse(String[] lines) {
        
        // The model call runs off the FX thread, and only the resulting send returns to it.
        Utils.RunInThread(() -> {
            try {
                String resp = botClient.getChatResponse(lines);
                String bot = botClient.getName();
                // Removes an echoed "Name:" prefix, so "Ada: hi" becomes " hi".
                if (resp.startsWith(bot + ":"))
                    resp = resp.substring(bot.length() + 1);
                String answer = replaceBulkIcons(botClient.convertMarkdownToHtml(resp));
                Platform.runLater(() -> {
                    SendBotLine(answer);
                });

            } catch (Exception ex) {
                Log.debug("Bot error: " + ex);
            }
        });
    }

    private void SendBotIdleTalk() {
        // Unlike the other bot senders, this waits for the model on the calling thread. An empty
        // idle prompt falls back to the built-in text, and any exception is printed.
        try {
  
            String[] pastlines = getPastLines();
            String prompt = botClient.getIdleTalkPrompt();
            if (prompt.isEmpty())
                prompt = "The room is idle for too long, answer the latest user message or propose a new theme of conversation";
            String resp = botClient.getPromptResponse(prompt, pastlines);
                        
            Log.debug("Bot idle talking: " + prompt);

            String answer = replaceBulkIcons(botClient.convertMarkdownToHtml(resp));
            Platform.runLater(() -> {
                SendBotLine(answer);
            });
            
        } catch (Exception ex) {
            System.err.println(ex);
        }
    }

    private void BotUserJoined(String strUser) {
            
        // The bot's own join is skipped. Each newcomer gets the bot's HELO before any salute or
        // summary.
        if (strUser.equals(botClient.getName()))
            return;
        
        Log.debug("Bot detected joining: " + strUser + " salute=" + botClient.isSalute() + "  resume: " + botClient.isResume());
        
        String strHelo = StringParser.Tokens(
                FChannel, "HELO", botClient.getName(), FOwnIP, DownloadManager.getLocalIpAddress(), "BOT", "PK", "", "FX", o.ServerPort);
        chatClient.SendUserMsg(strUser, strHelo, "");                       
            
        if (botClient.isSalute())
            SendBotSalute(strUser);
        if (botClient.isResume())
            SendBotResume(strUser);
    }    

    private void SendBotSalute(String strUser) {
        
        // The salute is posted as a normal bot line, so the whole room sees it.
        Utils.RunInThread(() -> {
            try {
                String resp = botClient.getResponse(
                    "Salute in less than 12 words this new user entering the room: "
                    + "\nRoom name: " + FChannel + "\nUsername: " + strUser);

                String answer = replaceBulkIcons(botClient.convertMarkdownToHtml(resp));
                Platform.runLater(() -> {
                    SendBotLine(answer);
                });
                
            } catch (Exception ex) {
                System.err.println(ex);
            }
        });
    }
   
    private void SendBotResume(String strUser) {
        
        // History is read before the background thread starts. The summary is sent only to the
        // newcomer as a WHISP with line number "0", and it is not shown locally.
        String[] pastlines = getPastLines();

        Utils.RunInThread(() -> {
            try {
                String resp = botClient.getPromptResponse(
                    "Make a short summary of the conversation so far for the user entering: " + strUser, pastlines);

                String answer = replaceBulkIcons(botClient.convertMarkdownToHtml(resp));
                
                String strHeader = StringParser.Tokens(FChannel, FOwnIP, "0", botClient.getName(), "BOT") + StringParser.CH_SEP;
                chatClient.SendUserMsg(strUser, strHeader, StringParser.CH_SEP + "WHISP" + StringParser.CH_SEP + answer);
                
            } catch (Exception ex) {
                System.err.println(ex);
            }
        });
    }

    private String[] getPastLines() {
        // The pipeline reads the view's HTML through JS, replaces icon images with :name:, removes
        // whispers, and then turns table rows into text lines.
        String input = (String) JSViewRun("gethtml()");
        input = parseAndReplaceImages(input);
        String chat = extractTextWithTrLineBreaks(filterWhisper(input));
        
        Log.debug("Getpastlines raw: " + input);
        Log.debug("Getpastlines filtered: " + filterWhisper(input));
        Log.debug("Getpastlines stripped: " + chat);
        
        String[] lines = chat.split("\n");
        
        // Keeps at most the last botClient.lines lines. Filtering happens afterwards, so fewer
        // lines can be returned.
        int linesToKeep = Math.min(botClient.lines, lines.length);
        List<String> processedLines = new ArrayList<>();
        
        // Start from the first line after the ones to discard
        for (int i = lines.length - linesToKeep; i < lines.length; i++) {
            String line = lines[i];
            // A kept line must be longer than 5 characters and start with a digit. The first 5
            // characters are dropped, so "12345 hi" becomes " hi". Lines then starting with
            // "&gt;&gt; " or "[" are skipped.
            if (line.length() > 5 && Character.isDigit(line.charAt(0)))  {
                line = line.substring(5); // Discard the first 5 characters
                if (!line.startsWith("&gt;&gt; ") && !line.startsWith("[")) {
                    processedLines.add(line);
                }
            }
        }
        return processedLines.toArray(new String[0]);
    }
    
    private String filterWhisper(String html) {
        // Returns only the body's inner HTML, so anything Jsoup places in the head is dropped.
        Document doc = Jsoup.parse(html);
        removeWhisperElements(doc);

        return doc.body().html();
    }

    private void removeWhisperElements(Element element) {
        // select matches this element and all its descendants, and each match is detached. The
        // recursion then walks whatever children remain.
        Elements whisperElements = element.select(".whisper");

        for (Element whisperElement : whisperElements) {
            whisperElement.remove();
        }

        // Recursively process child elements
        Elements children = element.children();
        for (Element child : children) {
            removeWhisperElements(child);
        }
    }
   
    
    /**
     * Each tr starts a new line unless the text is empty or already ends with a newline. Pieces
     * are joined by single spaces, and the result is trimmed.
     */
    public static String extractTextWithTrLineBreaks(String html) {
        // Parse the HTML
        Document doc = Jsoup.parse(html);

        StringBuilder textBuilder = new StringBuilder();

        // Traverse through the document elements recursively
        extractTextRecursively(doc.body(), textBuilder);

        // Return the extracted text
        return textBuilder.toString().trim();
    }

    private static void extractTextRecursively(Element element, StringBuilder textBuilder) {
        // Iterate over all children elements
        for (Element child : element.children()) {
            // Check if we're in a new `tr` element, add a newline if needed
            if (child.tagName().equals("tr") && textBuilder.length() > 0 && textBuilder.charAt(textBuilder.length() - 1) != '\n') {
                textBuilder.append("\n");
            }

            if (!child.childNodes().isEmpty()) {
                // If the element has child nodes, recursively extract text
                extractTextRecursively(child, textBuilder);
            }
            else {
                // Element without child nodes: append its own text
                String text = child.ownText().trim();
                if (!text.isEmpty()) {
                    textBuilder.append(text).append(" ");
                }
            }

        }

        // An element's own text nodes are appended after all of its children's text. For example,
        // <td>a<b>x</b>c</td> yields "x a c".
        for (TextNode textNode : element.textNodes()) {
            String text = textNode.text().trim();
            if (!text.isEmpty()) {
                textBuilder.append(text).append(" ");
            }
        }

    }
    
    public static String parseAndReplaceImages(String htmlString) {
        // Regular expression to match any <img> tag with a src attribute, even with spaces before "src"
        String regex = "<img\\s+(?:[^>]*?\\s+)?src\\s*=\\s*[\"']([^\"']*)[\"'][^>]*>";

        // Compile the regular expression pattern
        Pattern pattern = Pattern.compile(regex);
        Matcher matcher = pattern.matcher(htmlString);

        // StringBuffer to build the final output
        StringBuffer result = new StringBuffer();

        // Find and process all matches
        while (matcher.find()) {
            String fullImgTag = matcher.group(0);  // The entire <img ... /> tag
            String srcUrl = matcher.group(1);  // The src attribute value

            // Use the 'findIconName' function to check if the src URL is a valid icon
            String iconName = PopupIcons.findIconName(srcUrl);

            // Replace the img tag with the icon name if valid, otherwise keep the img tag
            if (!iconName.isEmpty()) {
                // Put the icon name between colons in place of the tag
                matcher.appendReplacement(result, ":" + iconName + ":");
            } else {
                // If not a valid icon, append the original <img> tag as-is
                matcher.appendReplacement(result, Matcher.quoteReplacement(fullImgTag));
            }
        }
        
        // Append any remaining part of the string after the last match
        matcher.appendTail(result);
        
        // Return the modified string
        return result.toString();
    }

    @FXML private void handleBotStop(Event event) {
        // Removes the bot if one is active, then always restores the bot list and disables stop,
        // even when no bot was running.
        if (botClient != null)
            removeBot();
        mnuBots.setVisible(true);
        mnuStopBot.setDisable(true);
    }    
    
}
