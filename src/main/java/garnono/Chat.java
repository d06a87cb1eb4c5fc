/*
 * JavaFX controller for a chat room view. Context-menu handlers act on the user selected in the
 * room list, and handleGetRoomLink copies an HTML link to the room onto the clipboard. An optional
 * bot is also run from here: setupBots builds a nested menu from OllamaClient.getBots, a menu
 * action calls startBot to create botClient, and bot replies are generated on background threads
 * through Utils.RunInThread before being handed back to the FX thread with Platform.runLater and
 * SendBotLine. Prompt history comes from getPastLines, which flattens the rendered chat HTML into
 * text lines. botClient is shared state, and most bot methods assume it is non-null.
 *
 * JavaFX controller for one chat room view that turns menu and keyboard actions into commands for
 * the room's ChatClient. Most user actions first read the selected nick, reject a missing
 * selection and, for operator actions, check the target's mode. They then send a raw operator
 * command and announce the action to the room as a line. A static map of open rooms links the
 * instances: invite menus, searches across all public rooms and the static focus helpers all go
 * through it. The class also saves and opens logs, detaches or re-attaches its window, and answers
 * index requests by sending list metadata to a single user.
 *
 * Drives one chat room's JavaFX view: it turns incoming network lines into HTML rows pushed to a
 * web view through JSViewRun, keeps the room's user list in step with the server, and runs the
 * slash commands the local user types. Incoming requests enter through proccessMessage, which
 * dispatches on the header flag to the hello, bye or control handlers, or else to FeedServerData.
 * FeedServerData registers unknown senders, routes control payloads to CtrlMsg and renders
 * ordinary text with AddLine. RefreshUsersData reconciles the list with a server roster, using
 * each user's isBusy flag as a mark-and-sweep marker. Options, Status, Rooms and WindowManager are
 * shared singletons, and the static allRooms map lets /SEARCHALL reach every room.
 *
 * JavaFX controller for one chat room view that turns typed lines into room or per-user messages
 * sent through a ChatClient, after flood limiting, slash-command and icon detection, and local
 * path rewriting. The observable userList is the shared state: it backs the users table and is
 * read by sending in friends-only mode, by nick lookup, by HELO handling and by Tab completion.
 * Incoming HELO data adds or updates members, and private chats are opened through a static entry
 * point and later sent as invitations to each listed nick. A static line counter numbers outgoing
 * lines and names new private rooms across all instances.
 *
 * Builds and drives the context menus of a chat room view. It wraps the dispatchers of the chat
 * and edit WebViews so that right-clicks open custom menus, and it copies the FXML-injected action
 * items into a user context menu. It turns sound files under the home sounds folder into a
 * sound-pack menu whose entries send sound lines. It also converts emoticon tokens into img tags
 * and parses the shared custom-messages text into menu items with Alt accelerators. FChannel,
 * FUser and the FXML fields must be set before setupMenus runs, and FMenusSet makes that setup
 * happen only once per instance.
 *
 * Runs a chat room window's voice messages and sets up its pages. It records microphone audio,
 * Opus-encodes it and streams it to the room, posts saved recordings, and plays and saves posts
 * held in voiceposts. Every post is kept in voiceposts under a numeric id. That id ties together
 * the HTML line added to the chat view, its ftopia:audio and ftopia:audiosave links, and the
 * voiceplay, voiceprogress and voiceduration script calls. setup must run first: it fills the room
 * fields from the join tags and calls setupWindow, which loads both WebView pages and reads the
 * mode flags used later.
 *
 * Controls one chat room window. initialize wires up the toolbar, user table, key handlers and
 * mention badge. setupChatClient then picks a P2P or FTN chat client, registers the room in
 * allRooms and attaches two listeners. The chat client listener turns network events (welcome,
 * room data, status, disconnect, redirect, messages, voice) into system messages and room state,
 * and hands JavaFX work to Platform.runLater. The node client listener drives the periodic work
 * done on each tick: user list refresh, bot idle talk and the attend state. Both listeners and the
 * UI handlers share the host fields, the reconnect flags and the last-activity timestamps.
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
import java.io.File;
import java.util.HashMap;
import javafx.event.EventHandler;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.TextField;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyEvent;
import org.norlenix.core.model.Contacts;
import org.norlenix.core.model.FTList;
import org.norlenix.core.model.FileLists;
import org.norlenix.core.network.client.P2PFileClient;
import org.norlenix.core.util.FTLog;
import org.norlenix.gui.InputQuery;
import org.norlenix.gui.InputYesNo;
import org.norlenix.gui.Tools;
import org.norlenix.voice.VoicePost;
import java.sql.Timestamp;
import javafx.scene.Parent;
import javafx.scene.control.Label;
import javafx.scene.control.Tab;
import javafx.scene.control.TableView;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.layout.Pane;
import javafx.scene.web.WebView;
import org.norlenix.core.model.FTFile;
import org.norlenix.core.util.Gravatar;
import java.util.Iterator;
import javafx.scene.control.ColorPicker;
import javafx.scene.effect.DropShadow;
import javafx.scene.layout.VBox;
import javafx.scene.paint.Color;
import org.norlenix.core.network.client.FTNChatClient;
import org.norlenix.core.network.client.P2PChatClient;
import java.nio.file.InvalidPathException;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Collections;
import javafx.scene.control.CustomMenuItem;
import javafx.scene.control.MenuButton;
import javafx.scene.control.Slider;
import javafx.scene.control.TableColumn;
import javafx.scene.control.Tooltip;
import org.norlenix.core.network.ConnectionManager;
import java.nio.file.FileVisitResult;
import java.nio.file.Files;
import java.nio.file.SimpleFileVisitor;
import java.nio.file.attribute.BasicFileAttributes;
import javafx.event.EventDispatchChain;
import javafx.event.EventDispatcher;
import javafx.geometry.Pos;
import javafx.scene.Group;
import javafx.scene.control.CheckBox;
import javafx.scene.control.ContextMenu;
import javafx.scene.control.RadioMenuItem;
import javafx.scene.control.ScrollPane;
import javafx.scene.control.Separator;
import javafx.scene.control.SeparatorMenuItem;
import javafx.scene.input.DragEvent;
import javafx.scene.input.KeyCombination;
import javafx.scene.input.MouseButton;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.TilePane;
import javafx.stage.WindowEvent;
import org.controlsfx.control.PopOver;
import org.norlenix.gui.IconImage;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.nio.ByteBuffer;
import java.nio.ShortBuffer;
import javafx.animation.Timeline;
import javafx.scene.Scene;
import javafx.scene.control.cell.PropertyValueFactory;
import javafx.scene.text.Text;
import javax.sound.sampled.AudioFormat;
import org.norlenix.core.network.client.NodeClient;
import org.norlenix.voice.Playback;
import org.norlenix.voice.other.OpusCodec;
import java.text.SimpleDateFormat;
import javafx.stage.FileChooser;
import org.norlenix.voice.Capture;
import java.net.URL;
import java.util.ResourceBundle;
import java.util.TimerTask;
import javafx.geometry.Insets;
import javafx.scene.control.SplitPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.StackPane;
import javafx.beans.value.ObservableValue;
import javafx.concurrent.Worker;
import javafx.scene.input.DataFormat;
import javafx.scene.input.ScrollEvent;
import netscape.javascript.JSObject;
import java.awt.MouseInfo;
import java.awt.Point;
import java.net.URLDecoder;
import java.util.Comparator;
import javafx.scene.control.TableCell;
import org.norlenix.core.network.files.FileTransfer;

/**
 * FXML Controller class
 **/
public class Chat implements Initializable {
    
    /**
     * Static, so all Chat instances share one counter. It starts at a random value from 0 to 4999,
     * and SendBotLine pre-increments it to number each bot line.
     *
     * Shared by every Chat instance and seeded randomly between 0 and 4999. SendLine
     * pre-increments it to number each sent line, and startPrivateChat post-increments it to make
     * room names unique.
     *
     * Post id counter shared by every Chat, seeded at a random value in [0, 5000). Live captures
     * take ++nSentLine * 2 + 10000, so a counter of 100 gives 10202. Posted recordings take
     * ++nSentLine + 10000, so 100 gives 10101.
     */
    static int nSentLine = (int) (Math.random() * 5000.0);
    
    // -------- All variables
    /**
     * Room members. The bot code walks this list to send HELO and BYE! to each member, to detect
     * name clashes, and to add the bot's own ChatUser.
     *
     * Room members: FeedServerData and RefreshUsersData add to it, while deleteChatUser and the
     * ghost sweep remove from it; name lookups use equals, so case matters.
     *
     * Nick List fields
     */
    private final ObservableList<ChatUser> userList = FXCollections.observableArrayList();
    
    // Class variables
    /**
     * Chat Client fields
     */
    private ChatClient chatClient;                // Chat client for the room connection
    
    /**
     * Room name, used as the first token of every protocol message built here and as the link
     * text.
     *
    * Channel name used as the key for both listeners, for allRooms and for the stored room
    * password.
     */
    private String FChannel;                      // Channel name
    private String FHostLocalIP = "";
    
    /**
     * Room mode, written into joinTags for private links and checked for "NB" in setupBots to
     * block bots.
     */
    private String FMode;                         // String of room modes according to the FTN protocol
    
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
     *
     * floatWindow flips this, and setDetached forces it to true. showModal reads it to choose the
     * detached stage over the main one.
     */
    private Boolean Floating = false;
    
    /**
     * Options and Status are shared singletons, so values written to them here, such as
     * chatFontSize, are seen by every chat.
     */
    final Options o = Options.getInstance();
    final Status s = Status.getInstance();
    
    /**
     * Static, so every Chat instance uses the same Rooms and WindowManager objects.
     */
    static final Rooms rooms = Rooms.getInstance();
    static final WindowManager WM = WindowManager.getInstance();
    @FXML private MenuItem mnuStopBot;
    @FXML private Menu mnuBots;
    @FXML private CheckMenuItem mnuFloat;
    
    /**
     * Null when no bot is active. startBot sets it and removeBot clears it; checkBot,
     * BotUserJoined and getPastLines dereference it without a null check.
     *
     * Null means no bot is attached; FeedServerData only calls BotUserJoined when this is set.
     */
    private OllamaClient botClient = null;  // AI chatbot client
    
    /**
     * Shared by every instance. Invite menus, "@" searches and the static focus helpers iterate
     * its values, so a room that is not in it can't be invited to, searched or refocused from
     * elsewhere.
     *
     * Registry shared by every Chat instance and keyed by String; /SEARCHALL walks its values, so
     * any public room registered here takes part in a global search.
     *
     * Constants
     */
    public static final HashMap<String, Chat> allRooms = new HashMap<>();
    private PopupIcons popup;
    private FTList list;
    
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
    private Boolean FLog = false;                 // Room Logging
    private Boolean FPrivateRoom = false;
    
    /**
     * Taken from mode flag "l" in setupWindow; when false, voice post lines are built without the
     * save link.
     */
    private Boolean FAllowLog = true;             // Room allows logging
    
    /**
     * When this is false, both invite menus are disabled and handleInviteMenuShow adds no room
     * entries to them.
     */
    private Boolean FAllowInvites = true;         // Room allows invitations
    @FXML
    private AnchorPane pnlUsers;
    static final Contacts contacts = Contacts.getInstance();
    static final FileLists fileLists = FileLists.getInstance();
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
    private TextField searchField;
    
    /**
     * Maps a nick to the list name or file last retrieved from that user. getList reads it to
     * switch to an already open list tab instead of requesting the list again.
     */
    HashMap<String, String> retrievedLists = new HashMap<>();
    
    /// Context Menus
    /**
     * Context-menu counterpart of mnuOperator. handleInviteMenuShow keeps its enabled state the
     * same as the FXML menu's.
     *
     * cmOperator gets its items from the FXML operator menu, cmCustomMessages from
     * mnuCustomMessages, and cmSounds is rebuilt by setSoundsMenu.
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
     *
     * Every known post by id: captures in progress, posted recordings and anything looked up by
     * the play and save handlers.
     */
    HashMap<Integer, VoicePost> voiceposts = new HashMap<>();
    
    /**
     * Set to false in setDetached before fixShowing runs.
     *
     * Turned false by fixHiding so that the next fixShowing rebuilds the custom messages exactly
     * once.
     */
    private Boolean FAdjustDone = true;
    
    /**
     * Counts posts added through AutoMsg; each post gets the class "l<n>" and its close button
     * passes the same n, so the hide link targets exactly that post.
     */
    int nChatLines = 0;
    private User FUser;                           // Our room user
    
    /**
     * Set from the "DCC" join tag; when true, the block cap for captured and posted voice doubles
     * from 60 to 120.
     */
    private Boolean FSecureDirect = false;        // Use direct connection
    private Boolean FHTML = false;
    
    /**
    * FLastChat feeds the bot idle timer and FLastMsg gates the automatic refresh; both start at
    * construction time.
     */
    private Timestamp FLastChat = Utils.now();
    private final List<String> historyLines = new ArrayList<>();
    private int FHistoryPointer = -1;
    static final DownloadManager DM = DownloadManager.getInstance();
    @FXML private Button btnEmoticons;
    private final Label lblMentionCounter = new Label();
    @FXML private WebView chatView;
    @FXML private WebView editView;
    @FXML private TableView tbUsers;
    
    /**
     * False until the editor is set up; cnSetData calls setupEditor as a backup while it is still
     * false.
     */
    private Boolean FEditorSetup = false;
    int FCurMention = 0;
    
    //Use chat options
    /**
     * Per-room flags: setupMenus loads FLog, FBeep and FHideImages from the room's properties,
     * while FOverride keeps its initial false.
     */
    private Boolean FBeep = false;                // Play a beep on whispers and actions
    
    /**
     * Read once at construction from the status property "hb"; when true, /WHISPER only transmits
     * to friends.
     *
     * Read once at construction; when true, SendLine delivers room lines as private messages to
     * friends instead of a room broadcast.
     */
    private final Boolean FHB = s.properties.getBoolean("hb");
    
    /* sound files found below home/sounds, grouped by folder; shared by all chats and scanned only while empty */
    /**
     * Maps a pack folder name to file paths; getSound only matches entries stored as the
     * lowercased sounds path, lowercased folder, separator and file name.
     */
    final static HashMap<String, ArrayList<String>> soundPacks = new HashMap<>();
    
    // Containers
    @FXML
        private Label lblTopic;
    private String FPassword = "";                // Secret room password
    private String FTopic;                        // Room topic
    private String FCSS;                          // Room CSS Skin
    private String FontColor;                     // Font color
    private Boolean FOverride = false;            // Ignore room mode CSS
    
    /**
    * Collects cnVarsData payloads; each arrival is appended, never replacing earlier data.
     */
    private final TagValues roomVars = new TagValues();   // Current room tag variables
    private int FMessageCount = 0;                // Wall messages counter
    
    // Images
    final Image imgOperator = new Image(Chat.class.getResourceAsStream("images/yin-yang.png"));
    
    /// UI Controls
    @FXML private Button btnMessages;
    private final ColorPicker colorPicker = new ColorPicker();
    final Node   imgFontsize = new ImageView(new Image(Chat.class.getResourceAsStream("images/fontsize.png")));
    private String FLastTab="";
    private String FLastTabUser="";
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
    private int FFlods=0;
    private int FFLodNum=3;
    @FXML private Label lblUsers;
    @FXML private MenuButton actions;
    Boolean FPrivateChatSet=false;
    final Image imgSound = IconImage.get("sound.mp3");
    final Image imgSoundPack = new Image(Chat.class.getResourceAsStream("images/16foldersound.png"));
    final Image imgSoundRecordings = new Image(Chat.class.getResourceAsStream("images/16player.png"));
    final ImageView imgClose = new ImageView(new Image(Chat.class.getResourceAsStream("images/window-close.png")));
    private Boolean FHideImages = false;
    @FXML
    private MenuItem mnuEditRoomProps;
    @FXML
    private MenuItem miEditNotes;
    @FXML
    private MenuItem miProfile;
    @FXML
    private Menu mnuCustomMessages;
    @FXML
    private MenuItem miPrivateChat;
    
    /**
     * cmChat belongs to the chat view, cmEdit to the edit view, and cmUser is built from copies of
     * the FXML user actions.
     */
    final ContextMenu cmChat = new ContextMenu();
    final ContextMenu cmUser = new ContextMenu();
    final ContextMenu cmEdit = new ContextMenu();
    final Menu cmCustomMessages = new Menu(Main.i18n.tr("Custom Messages"));
    final Menu cmSounds = new Menu(Main.i18n.tr("Sounds"));
    
    /**
     * Kept as a field, unlike the other check items, which are local to setupMenus.
     */
    final CheckMenuItem cmLog = new CheckMenuItem(Main.i18n.tr("Log"));
    
    /**
     * Set at the start of setupMenus so that repeated calls return at once and never add the menu
     * items or dispatchers twice.
     */
    Boolean FMenusSet = false;
    
    /**
     * Maps each lowercased accelerator key to its custom-message item; it is cleared on every
     * rebuild.
     *
     * Maps a key name to the custom menu item that checkCustomMenuAccelerators triggers.
     */
    private final HashMap<String, MenuItem> accels = new HashMap<>();
    private String FHost = "";
    private String FWelcomeMsg;
    private Integer FNumMessages;
    
    /**
    * Counts node ticks; only every fifteenth tick can trigger an automatic user refresh.
     */
    private Integer FTickCount = 0;
    
    /**
    * Set on cnReconnecting and cnRedirect; while true, the entering and entered messages and the
    * auto-join check after cnSetData are skipped.
     */
    private Boolean FReconnecting = false;
    @FXML
    private AnchorPane pnlEditor;
    @FXML
    private RadioMenuItem rmMedium;
    @FXML
    private RadioMenuItem rmSmall;
    @FXML
    private TableColumn name;
    @FXML
    private TableColumn icon;
    Timeline freezeTask;
    
    /**
     * One codec serves both directions: captureVoice sets its encoder rate and playVoicePost
     * resets its decoder rate per block.
     */
    OpusCodec opus = new OpusCodec();
    
    //Variables to capture sound from microphone
    /**
     * True only between the start of a capture and capturingStop, or the too-short branch; it
     * decides whether captureVoice starts or stops.
     */
    boolean capturing = false;
    Playback playback = new Playback();
    VoicePost currentvp = null;
    List<ByteBuffer> packets = new ArrayList<>();
    
    /**
     * setup reads and dereferences this field, so it must already hold a Chat before setup is
     * called.
     *
    * Set in initialize to the most recently initialized Chat controller; setupChatClient registers
    * this value in allRooms.
     */
    private static Chat instance;
    private String FHostIP = "";
    private String FHostFlags = "";
    
    /**
    * A redirect overwrites FHost, FHostIP and FPort before the client is rebuilt from them.
     */
    private int FPort = 0;
    @FXML
    private Button btnVoice;
    @FXML
    private AnchorPane chatWindow;
    Capture capture = new Capture();
    VoicePost capturingvp = null;
    
    /**
     * Blocks sent for the current capture; reset at each start and compared with the 60/120 cap.
     */
    int nBlocks;
    
    /**
     * Read and then always cleared on button release; while true, the release does not stop
     * capture.
     */
    Boolean FKeyCapture = false;
    
    /**
     * GUI Nodes
     */
    final Node imgFont = new ImageView(new Image(Chat.class.getResourceAsStream("images/style.png")));
    final Node imgEmoticon = new ImageView(new Image(Chat.class.getResourceAsStream("images/emoticon.png")));
    final Node imgIndex = new ImageView(new Image(Chat.class.getResourceAsStream("images/16index.png")));
    final Image imgMic = new Image(Chat.class.getResourceAsStream("images/mic3.png"));
    final Image imgMentions = new Image(Chat.class.getResourceAsStream("images/upchat.png"));
    
    /**
    * Set by the tick refresh so that the cnLogged it causes prints no entrance message; cnLogged
    * clears it again.
     */
    private Boolean FRefreshingUsers = false;
    @FXML
     private Button btnIndex;
    @FXML
    private Button btnA;
    @FXML
   private Button btnB;
    @FXML
    private HBox chatToolbar;
    @FXML
    private CheckMenuItem chkBold;
    
    /**
     * Font menu
     */
    @FXML
    private RadioMenuItem rmItalic;
    @FXML
   private RadioMenuItem rmNormal;
    @FXML
   private RadioMenuItem rmVeryLarge;
    @FXML
   private RadioMenuItem rmLarge;
    @FXML
    private MenuButton fontMenu;
    private String Fcurline;
    @FXML
    private Button btnSend;
    Timestamp FLastCustomAction = Utils.now();
    JavaApplicationEdit appEdit;
    JavaApplication appChat;
    final Image imgOwner = new Image(Chat.class.getResourceAsStream("images/universal.png"));
    final Image imgHelper = new Image(Chat.class.getResourceAsStream("images/helproom.png"));
    final Image imgWall = new Image(Chat.class.getResourceAsStream("images/wall.png"));
    final Image imgSemiWall = new Image(Chat.class.getResourceAsStream("images/semiwall.png"));
    final Image imgWhisper = new Image(Chat.class.getResourceAsStream("images/whisper.png"));
    final Image imgGag = new Image(Chat.class.getResourceAsStream("images/16gag.png"));
    final Image imgAway = new Image(Chat.class.getResourceAsStream("images/away.png"));
    final Image imgBusy = new Image(Chat.class.getResourceAsStream("images/busy.png"));
    final Image imgBot = new Image(Chat.class.getResourceAsStream("images/bot.png"));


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

    /**
     * Starts a whisper to the selected user (also Ctrl+Shift+W, with a null event).
     */
    @FXML
    private void handleWhisper(ActionEvent event) {
        String strUser = GetSelectedUser();
        if (strUser == null) {
            Main.ErrorNotify(Main.i18n.tr("Select a user first"), getStage());
            return;
        }
        doWhisper(strUser);
    }

    /**
     * Puts the whisper icon and "nick, " in the editor; SendLine turns the line into /WHISPER.
     */
    private void doWhisper(String strUser) {
        String home = s.homedir + "home/css/img/";
        home = home.replace("\\", "/");
        String strImg = "file:/" + home + "whisper.png";
        if (!OSUtils.isWindows()) {
            strImg = strImg.replace("file:/", "file:");
        }
        String imgNode = "<img class=ftimg alt='Whisper' src='" + strImg + "'/>";
        JSEditRun("setcurline('" + toJSString(imgNode + strUser + ",&nbsp;") + "')");
        FocusEditor(false);
    }

    /**
     * Locks every line sent to a whisper to the selected user, or unlocks it when that user is
     * already locked.
     */
    @FXML
    private void handleWhisperLock(ActionEvent event) {
        String strUser = GetSelectedUser();
        if (strUser == null) {
            Main.ErrorNotify(Main.i18n.tr("Select a user first"), getStage());
            return;
        }
        if (FWhisperLock.equals(strUser)) {
            FWhisperLock = "";
        } else {
            FWhisperLock = strUser;
            doWhisper(strUser);
        }
        refreshUserList();
    }

    @FXML
    private void handleProfile(ActionEvent event) {
        String strUser = GetSelectedUser();
        if (strUser == null) {
            Main.ErrorNotify(Main.i18n.tr("Select a user first"), getStage());
            return;
        }
        chatClient.AskUser("PR" + strUser);
    }

    @FXML
    private void handlePing(ActionEvent event) {
        String strUser = GetSelectedUser();
        if (strUser == null) {
            Main.ErrorNotify(Main.i18n.tr("Select a user first"), getStage());
            return;
        }
        SendControlLineToUser(strUser, StringParser.CH_SEP + "PING");
    }

    @FXML
    private void handleAddContact(ActionEvent event) {
        String strUser = GetSelectedUser();
        if (strUser == null) {
            Main.ErrorNotify(Main.i18n.tr("Select a user first"), getStage());
            return;
        }
        ContactsList.AddUserToContacts(strUser, tbUsers);
    }

    @FXML
    private void handleSendFile(ActionEvent event) {
        String strUser = GetSelectedUser();
        if (strUser == null) {
            Main.ErrorNotify(Main.i18n.tr("Select a user first"), getStage());
            return;
        }
        FileChooser dlg = new FileChooser();
        dlg.setTitle(Main.i18n.tr("Choose File(s) to Send to {0}", strUser));
        List<File> files = dlg.showOpenMultipleDialog(tbUsers.getScene().getWindow());
        if (files != null) {
            StringParser offer = new StringParser();
            for (File file : files) {
                offer.addToken(file.getAbsolutePath());
                offer.addToken(file.length());
            }
            chatClient.offerFiles(strUser, offer);
        }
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
        // and the whole name is shown. The action passes the full path to onBotMenuItemAction.
        String displayName = fullPath.substring(fullPath.lastIndexOf('\\') + 1);
        MenuItem item = new MenuItem(displayName);
        item.setOnAction((ActionEvent event) -> onBotMenuItemAction(displayName, fullPath, event));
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
        botClient = null;
        deleteChatUser(botname);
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
        home = home.replace("\\", "/");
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

                    EventHandler<ActionEvent> actionHandler = action -> onInviteUserAction(strUser, chat, strRoom,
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
     * Opens the room in the favourites of My Rooms (also Ctrl+D, with a null event), like /FAVS.
     */
    @FXML
    private void handleAddToFavourites(ActionEvent event) {
        WM.openMyRooms(FChannel);
    }

    @FXML
    private void handleEditRoomProperties(ActionEvent event) {
        WM.openMyRooms(FChannel, true, FPrivateRoom);
    }

    @FXML
    private void handleIndexAction(ActionEvent event) {
        WM.openIndexTab(FChannel, false);
    }

    @FXML
    private void handleMessagesAction(ActionEvent event) {
        WM.openWallTab(FChannel, "", rooms.get(FChannel, "Theme"));
    }

    /**
     * Drops the highlight that a wall post ("MSG") put on the messages button.
     */
    public void resetWallEffect() {
        btnMessages.setEffect(null);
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
                if (++nResults>=Index.MAX_INDEX_RESULTS)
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
        if (user == null) return;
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


    /**
     * Escapes HTML special characters and also backslash, CR, LF, U+2028 and U+2029. The result
     * can then sit inside the single-quoted script string passed to addLine. Null stays null.
     */
    private static String escapeHtml(String text) {
        if (text == null) {
            return null;
        }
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
                case '\u2028': sb.append("&#8232;"); break;
                case '\u2029': sb.append("&#8233;"); break;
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
        PlayList.open(FChannel, "");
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
            String html = Main.i18n.tr("Message purged:  from {0}   (by {1})", markupEscape(sUserName), markupEscape(strUser));
            if (!isRoomModerator()) {
                html = Main.i18n.tr("Message Hidden (Local Only)");
            }
            if (isRoomModerator() && nPurgeLine != 0) {
                String sHtml = "<div id=\"link\"><a title=\"" + Main.i18n.tr("Click to see") + "\" href=\"" + markupEscape("javascript:ftShow(\"" + scriptEscape(sPurgeUser) + "\"," + nPurgeLine + ")") + "\">" + html + "</a></div>";
                Platform.runLater(() -> JSViewRun("hidePost('"+ scriptEscape(sPurgeUser) +"', "+ nPurgeLine +", '"+ scriptEscape(sHtml) +"')"));
                if (FLog) addLog("<cmd>" + StringParser.Tokens("HIDE", sPurgeUser, nPurgeLine, sHtml));
                break;
            }
            String sHtml = "<div class=\"hidden\">" + html + "</div>";
            if (nPurgeLine !=0) {
                Platform.runLater(() -> JSViewRun("replacePost('"+ scriptEscape(sPurgeUser) +"', "+ nPurgeLine +", '"+ scriptEscape(sHtml) +"')"));
            } else {
                Platform.runLater(() -> JSViewRun("replaceAllPosts('"+ scriptEscape(sPurgeUser) +"', '"+ scriptEscape(sHtml) +"')"));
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
                if (uCloser != null && uCloser.isAdmin()) {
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
                            String html2 = Main.i18n.tr("Message purged from {0} (Gagging) by {1}", markupEscape(strOn), markupEscape(strUser));
                            JSViewRun("replaceAllPosts('"+ scriptEscape(strOn) +"', '"+ scriptEscape(html2) +"')");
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
        long elapsed = tmpTime.getTime() - FLastMsg.getTime();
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
        ChatUser cUser = selection.get(0);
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
        // snapping gives steps of 0.1. Moving it rescales both the chat and edit views together
        // (onFontSizeChanged), unless a font size is set in the options.
        Slider fontSize = new Slider(0.7, 1.3, s.chatFontSize);
        fontSize.setTooltip(new Tooltip(Main.i18n.tr("Make font larger or smaller")));
        fontSize.setMajorTickUnit(0.3);
        fontSize.setMinorTickCount(2);
        fontSize.setSnapToTicks(true);
        fontSize.setShowTickMarks(true);
        fontSize.setBlockIncrement(0.1);
        fontSize.valueProperty().addListener((observable, oldValue, newValue) -> onFontSizeChanged(observable, oldValue, newValue));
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


    /**
     * Sits in front of the edit view's own dispatcher and always forwards the event to it after
     * any menu handling.
     */
    public class EditViewmenuEventDispatcher implements EventDispatcher {

        private final EventDispatcher originalDispatcher;

        public EditViewmenuEventDispatcher(EventDispatcher originalDispatcher) {
            this.originalDispatcher = originalDispatcher;
        }

        @Override
        public Event dispatchEvent(Event event, EventDispatchChain tail) {
            if (event instanceof MouseEvent) {
                MouseEvent mouseEvent = (MouseEvent) event;
                // The check runs for every mouse event reporting the secondary button, such as
                // press, release and click, not once per click.
                if (MouseButton.SECONDARY == mouseEvent.getButton()) {
                    mouseEvent.consume();
                    // Shows the edit menu at the pointer's screen coordinates, anchored to the
                    // window that holds the edit view.
                    cmEdit.show(editView.getScene().getWindow(), mouseEvent.getScreenX(), mouseEvent.getScreenY());
                }
            }
            return originalDispatcher.dispatchEvent(event, tail);
        }

    };


    public class ChatViewmenuEventDispatcher implements EventDispatcher {

        private final EventDispatcher originalDispatcher;

        public ChatViewmenuEventDispatcher(EventDispatcher originalDispatcher) {
            this.originalDispatcher = originalDispatcher;
        }

        /**
         * Returning null stops the event from reaching the original dispatcher, so drags never get
         * into the chat view; all other events are passed on.
         */
        @Override
        public Event dispatchEvent(Event event, EventDispatchChain tail) {
            if (event instanceof DragEvent) {  //ignore anything dragged into the view
                return null;
            }
            if (event instanceof MouseEvent) {
                MouseEvent mouseEvent = (MouseEvent) event;
                if (MouseButton.SECONDARY == mouseEvent.getButton()) {
                    mouseEvent.consume();
                    // The chat menu is shown the same way as the edit menu, at the pointer, on the
                    // chat view's window.
                    cmChat.show(chatView.getScene().getWindow(), mouseEvent.getScreenX(), mouseEvent.getScreenY());
                }
            }
            return originalDispatcher.dispatchEvent(event, tail);
        }

    };


    private void setupMenus() {
        if (FMenusSet) {
            return;
        }
        FMenusSet = true;
        // A room without its own "Log" property falls back to the global o.Chat.LogRoom option;
        // Beep and hideImages are read straight from the room.
        if (!rooms.isProperty(FChannel, "Log")) {
            FLog = o.Chat.LogRoom;
        } else {
            FLog = rooms.getBoolean(FChannel, "Log");
        }
        FBeep = rooms.getBoolean(FChannel, "Beep");
        FHideImages = rooms.getBoolean(FChannel, "hideImages");
        // Fills cmSounds before it is placed into the chat menu below.
        setSoundsMenu();
        mnuStopBot.setVisible(false);
        final RadioMenuItem cmFreeze = new RadioMenuItem(Main.i18n.tr("Freeze chat"));
        cmFreeze.setOnAction(e -> onFreezeMenuAction(cmFreeze, e));
        MenuItem cmClear = new MenuItem(Main.i18n.tr("Clear"));
        cmClear.setOnAction(e -> onClearChatMenuAction(e));
        cmLog.setSelected(FLog);
        cmLog.setOnAction(e -> onLogMenuAction(e));
        final CheckMenuItem cmBeep = new CheckMenuItem(Main.i18n.tr("Beep"));
        cmBeep.setSelected(FBeep);
        cmBeep.setOnAction((ActionEvent e) -> onBeepMenuAction(cmBeep, e));
        final CheckMenuItem cmHideImages = new CheckMenuItem(Main.i18n.tr("Hide Images"));
        cmHideImages.setSelected(FHideImages);
        cmHideImages.setOnAction((ActionEvent e) -> onHideImagesMenuAction(cmHideImages, e));

        final CheckMenuItem cmOverride = new CheckMenuItem(Main.i18n.tr("Override chat theme"));
        cmOverride.setSelected(FOverride);
        cmOverride.setOnAction((ActionEvent e) -> onOverrideMenuAction(cmOverride, e));

        MenuItem cmChatCopy = new MenuItem(Main.i18n.tr("Copy"));
        cmChatCopy.setOnAction(e -> onCopyChatMenuAction(e));

        /*  Contextual menu for WebView editing  */
        MenuItem cmCopy = new MenuItem(Main.i18n.tr("Copy"));
        cmCopy.setOnAction(e -> onCopyEditMenuAction(e));

        MenuItem cmPaste = new MenuItem(Main.i18n.tr("Paste"));
        cmPaste.setOnAction(e -> onPasteMenuAction(e));

        // The copy and paste items are handed to the showing handlers so those handlers can work
        // on them each time a menu opens.
        cmChat.setOnShowing(e -> onChatCopyMenuShowing(cmChatCopy, e));
        cmEdit.setOnShowing(e -> onPasteMenuShowing(cmCopy, cmPaste, e));

        // Clearing first ensures each menu holds only the items added in the next lines.
        cmChat.getItems().clear();
        cmEdit.getItems().clear();

        cmChat.getItems().addAll(cmFreeze, cmClear, cmLog, cmBeep, cmHideImages, cmOverride, cmSounds, cmChatCopy);
        cmEdit.getItems().addAll(cmCopy, cmPaste);

        Tools.copyMenu(mnuOperator, cmOperator);

        mnuInvite.setOnShowing(this::handleInviteMenuShow);

        // The user menu gets copies of the FXML items rather than the items themselves, because a
        // menu item sits in only one menu at a time.
        MenuItem cmProfile = Tools.copyMenuItem(miProfile),
                cmAddContacts = Tools.copyMenuItem(miAddContacts),
                cmGetList = Tools.copyMenuItem(miGetList),
                cmPrivateChat = Tools.copyMenuItem(miPrivateChat),
                cmWhisper = Tools.copyMenuItem(miWhisper),
                cmWhisperLock = Tools.copyMenuItem(miWhisperLock),
                cmSendFile = Tools.copyMenuItem(miSendFile),
                cmSendMessage = Tools.copyMenuItem(miSendMessage),
                cmEditNotes = Tools.copyMenuItem(miEditNotes),
                cmIgnoreUser = Tools.copyMenuItem(miIgnoreUser),
                cmSoundAlert = Tools.copyMenuItem(miSoundAlert),
                cmPing = Tools.copyMenuItem(miPing),
                cmBanUser = Tools.copyMenuItem(miBanUser);

        cmUser.getItems().addAll(cmProfile, cmAddContacts, mnuInvite, cmOperator, cmCustomMessages, cmGetList,
                cmPrivateChat, cmWhisper, cmWhisperLock, cmSendFile, cmSendMessage, cmEditNotes,
                cmIgnoreUser, cmBanUser, new SeparatorMenuItem(), cmSoundAlert, cmPing);

        // A font size of 0.0 counts as unset and becomes a scale of 1.0 in the shared Status.
        if (s.chatFontSize == 0.0) {
            s.chatFontSize = 1.0;
        }

        // The original dispatchers are kept and wrapped, so normal event handling continues behind
        // the right-click handling.
        EventDispatcher originalDispatcher = chatView.getEventDispatcher();
        chatView.setEventDispatcher(new ChatViewmenuEventDispatcher(originalDispatcher));

        EventDispatcher originalDispatcher2 = editView.getEventDispatcher();
        editView.setEventDispatcher(new EditViewmenuEventDispatcher(originalDispatcher2));

        // Both the user menu and its Invite submenu run handleInviteMenuShow when they open.
        EventHandler<WindowEvent> inviteHandler = e -> {
            handleInviteMenuShow(e);
        };
        cmUser.setOnShowing(inviteHandler);

        actions.showingProperty().addListener((observable, oldValue, newValue) -> onInviteMenuShowingChanged(observable, oldValue, newValue));

        // Builds mnuCustomMessages and then copies it into cmCustomMessages, which is already part
        // of cmUser.
        setCustomMessages();
        cmSounds.setOnShowing(e -> {
            cmSounds.setStyle("-fx-color: transparent;");
        });
        // The user counts as an operator when Base.isMode finds mode "ow" or "o" in FUser.Mode.
        Boolean blnOperator = Base.isMode(FUser.Mode, "ow") || Base.isMode(FUser.Mode, "o");
        if (blnOperator) {
            MenuItem cmEditRoomProps = Tools.copyMenuItem(mnuEditRoomProps);
            // Only operators get a separator and the room-properties item at the end of the chat
            // menu, and only they trigger setupBots.
            cmChat.getItems().addAll(new SeparatorMenuItem(), cmEditRoomProps);
            setupBots();
        }
        // Visibility is set in both cases, so the operator menus are hidden for users who are not
        // operators.
        cmOperator.setVisible(blnOperator);
        mnuOperator.setVisible(blnOperator);
        mnuEditRoomProps.setVisible(blnOperator);
    }


    /**
     * After clearing, the next setSoundsMenu call scans the disk again.
     */
    public static void resetSoundPacks() {
        soundPacks.clear();
    }


    public void setSoundsMenu() {
        cmSounds.getItems().clear();
        // The path is built by plain string joining, so homedir must already end with a path
        // separator.
        Path soundsFolder = new File(s.homedir + "home/sounds/").toPath();
        // The disk is scanned only when the shared cache is empty; later calls and other chats
        // reuse its contents.
        if (soundPacks.isEmpty()) {
            try {
                Log.debug("setSoundsMenu: SCANNING sounds folders");
                Files.walkFileTree(soundsFolder, new SimpleFileVisitor<Path>() {
                    @Override
                    public FileVisitResult visitFile(Path child,
                            BasicFileAttributes attrs) {
                        // Files are grouped by their last folder name, so directories at different
                        // depths that share a name merge into one pack.
                        String folder = Utils.getLastFolder(child.toFile().getAbsolutePath());
                        // The stored path is lowercased, so sound lines sent later carry
                        // lowercased names.
                        String path = child.toFile().getAbsolutePath().toLowerCase();
                        // Only files ending in .mp3, .wav or .ogg are kept; all others are passed
                        // over.
                        if (!(path.endsWith(".mp3") || path.endsWith(".wav") || path.endsWith(".ogg"))) {
                            return FileVisitResult.CONTINUE;
                        }

                        // A pack's list is created the first time a file from that folder is seen.
                        ArrayList<String> lstFolder = soundPacks.get(folder);
                        if (lstFolder == null) {
                            lstFolder = new ArrayList<String>();
                            soundPacks.put(folder, lstFolder);
                        }
                        lstFolder.add(path);
                        return FileVisitResult.CONTINUE;
                    }

                    @Override
                    public FileVisitResult preVisitDirectory(Path child, BasicFileAttributes bfa) {
                        try {
                            // The System subtree is never scanned, so its files never appear as a
                            // pack.
                            if (child.equals(new File(s.homedir + "home/sounds/System/").toPath())) {
                                return FileVisitResult.SKIP_SUBTREE;
                            }
                            // The root and every other directory both return CONTINUE, and an
                            // exception during the comparison also ends in CONTINUE.
                            if (child.equals(new File(s.homedir + "home/sounds/").toPath())) {
                                return FileVisitResult.CONTINUE;
                            }
                        } catch (Exception e) {
                        }
                        return FileVisitResult.CONTINUE;
                    }
                });
            } catch (IOException ex) {
                // A failed walk, for example a missing sounds folder, is only logged; whatever was
                // added before the failure stays in the cache.
                Log.error("Chat:setupSoundsMenu exception : " + ex);
            }
            Log.debug("setSoundsMenu: SCAN ended");
        }
        cmSounds.getItems().clear();
        // "Recordings" is always the first entry, followed by one submenu per pack in HashMap
        // order, which is not sorted.
        Menu mnuRecordings = new Menu(Main.i18n.tr("Recordings"), new ImageView(imgSoundRecordings));
        cmSounds.getItems().add(mnuRecordings);
        mnuRecordings.setOnAction(e -> onSoundsMenuRecord(e));

        soundPacks.forEach((folder, sndFiles) -> {
            // The pack named "default" is shown under the translated caption "More".
            Menu mnu = new Menu(folder.equals("default") ? Main.i18n.tr("More") : folder, new ImageView(imgSoundPack));
            mnu.setStyle("-fx-color: red;");
            cmSounds.getItems().add(mnu);
            Group g = new Group();
            // Each pack opens a PopOver holding a Group, which holds a ScrollPane of 670 by 250,
            // which holds a TilePane.
            PopOver pop = new PopOver(g);
            pop.setArrowSize(0);
            mnu.setOnAction(e -> onSoundFolderSelected(folder, pop, e));
            pop.setAutoHide(true);
            TilePane pane = new TilePane();
            Label lblTitle = new Label(" " + mnu.getText() + ":");
            lblTitle.setPrefWidth(160);
            lblTitle.setStyle("-fx-font-weight: 800; -fx-font-size: 18;");
            CheckBox chkOpen = new CheckBox(Main.i18n.tr("Keep Open"));
            chkOpen.setPrefWidth(160);
            chkOpen.setAlignment(Pos.CENTER);
            Separator sep1 = new Separator();
            sep1.setPrefWidth(180);
            Button butClose = new Button();
            butClose.setStyle("-fx-padding:  -2 0 -2 0");
            butClose.setGraphic(imgClose);
            butClose.setAlignment(Pos.TOP_RIGHT);
            butClose.setOnAction((e) -> onSoundPopHide(pop, e));
            // The first tiles are a header row: title, separator, "Keep Open" check box and close
            // button. The sound labels follow them in the four-column grid.
            pane.getChildren().addAll(lblTitle, sep1, chkOpen, butClose);
            pane.setStyle("-fx-background-color: transparent;");
            ScrollPane scroll = new ScrollPane();
            scroll.setStyle("-fx-background-color: -fx-color;");
            scroll.setContent(pane);
            scroll.setPrefSize(670, 250);
            g.getChildren().addAll(scroll);

            pane.setPrefColumns(4);
            for (String path : sndFiles) {
                Label cmItem = new Label(Utils.getFilenameOnly(path));
                // Packs with 200 or more sounds get plain labels without an icon.
                if (sndFiles.size() < 200) {
                    cmItem.setGraphic(new ImageView(imgSound));
                }
                cmItem.setPrefWidth(160);

                cmItem.setOnMouseClicked((MouseEvent t) -> {
                    // Strips the sounds root to get a relative name; for example, homedir "/data/"
                    // and path "/data/home/sounds/fun/boom.mp3" give "fun/boom.mp3".
                    String sound = path.substring((s.homedir + "home/sounds/").length());
                    // The sound is sent as a chat line made of CH_SEP, "SND", CH_SEP and the
                    // relative name.
                    SendLine(StringParser.CH_SEP + "SND" + StringParser.CH_SEP + sound);
                    addRecentSound(path);
                    // Unless "Keep Open" is ticked, choosing a sound closes the pop-over, the
                    // sounds menu and the chat menu together.
                    if (!chkOpen.isSelected()) {
                        pop.hide();
                        cmSounds.hide();
                        cmChat.hide();
                    }
                });
                pane.getChildren().add(cmItem);
            }
        });
        // Recent sounds are added last, after the pack submenus exist.
        setRecentSounds();
    }


    /**
     * Recent-sound entries are the only plain MenuItems in cmSounds, so each rebuild removes every
     * item that is not a Menu and then inserts the current list.
     */
    private void setRecentSounds() {
        List<MenuItem> recents = new ArrayList<>();
        for (Object menu : cmSounds.getItems()) {
            if (!(menu instanceof Menu)) {
                recents.add((MenuItem) menu);
            }
        }
        // Items are removed in a second loop so the item list is not changed while it is being
        // iterated.
        for (MenuItem recent : recents) {
            cmSounds.getItems().remove(recent);
        }
        for (String path : s.RecentSounds) {
            MenuItem cmItem = new MenuItem(Utils.getFilenameOnly(path), new ImageView(imgSound));
            cmItem.setOnAction((ActionEvent e) -> onRecentSoundSelected(path, e));
            // Every entry goes in at the same index, soundPacks.size() + 1, so each one is placed
            // before the one inserted before it and the menu shows s.RecentSounds in reverse
            // order.
            cmSounds.getItems().add(soundPacks.size() + 1, cmItem);
        }
    }


    /**
     * Scans the text word by word, split on spaces, and replaces tokens written as "_name" or
     * ":name:" with img tags when PopupIcons.findIcon returns a URL for the name.
     */
    private String replaceBulkIcons2(String sText) {
        String home = Status.getInstance().homedir + "home/img/emoticons/";
        // Backslashes become forward slashes so the local path works inside an img src.
        home = home.replace("\\", "/");
        StringParser sp = new StringParser(sText);
        String result = sText;
        while (sp.hasnext(' ')) {
            String word = sp.GetToken(' ');
            // Single-character words cannot be icon tokens and are skipped.
            if (word.length() < 2) {
                continue;
            }
            String strURL = null;
            if (word.startsWith("_")) {
                strURL = PopupIcons.findIcon(word.substring(1));
            }
            // A token that both starts with "_" and is wrapped in colons takes the lookup result
            // from the colon form.
            if (word.startsWith(":") && word.endsWith(":")) {
                strURL = PopupIcons.findIcon(word.substring(1, word.length() - 1));
            }
            if (strURL != null) {
                String strImg;
                // A remote result holds two tokens, the image URL and its origin. When HTML is not
                // allowed and the room is public, the image height is capped at 128 instead of
                // 600.
                if (strURL.toLowerCase().startsWith("http")) {
                    StringParser sp1 = new StringParser(strURL);
                    String sURL = sp1.GetToken();
                    String sOrigin = sp1.GetToken();
                    if (!Status.getInstance().properties.getBoolean("allowHTML") && isPublic()) {
                        strImg = "<img src=\"" + sURL + "\" class=\"freezeframe\" data-origin=\"" + sOrigin + "\"  style=\"max-height:128\"/>";
                    } else {
                        strImg = "<img src=\"" + sURL + "\"  class=\"freezeframe\" data-origin=\"" + sOrigin + "\" style=\"max-height:600\" />";
                    }
                } else {
                    // A local result may contain "{HOME}", which is replaced with the emoticons
                    // folder.
                    strImg = strURL.replace("{HOME}", home);
                    strImg = "<img class=\"ftimg\" src=\"" + strImg + "\"/>";
                }
                // String.replace swaps every occurrence of the token in the whole text, including
                // occurrences inside longer words.
                result = result.replace(word, strImg);
            }
        }
        return result;
    }


    /**
     * Handlers and accelerators are removed before the items are dropped, so removed items no
     * longer react to clicks or Alt shortcuts.
     */
    private void clearCustomMessages() {
        for (MenuItem item : mnuCustomMessages.getItems()) {
            item.setOnAction(null);
            item.setAccelerator(null);
        }
        mnuCustomMessages.getItems().clear();
    }


    /**
     * Each line reads "Caption,key:message". A line holding only "-" becomes a separator, lines
     * starting with "+" continue the previous line, and blank lines or lines starting with ";" or
     * "//" are skipped.
     */
    private void setCustomMessages() {
        try {
            StringParser sp = new StringParser(s.CustomMessages);
            sp.NormalizeLines();

            clearCustomMessages();
            accels.clear();

            while (sp.hasnext()) {
                String strLine = sp.GetLine().trim();
                // The separator check comes before the continuation loop, so a "-" line is never
                // joined with the "+" lines that follow it.
                if (strLine.equals("-")) {
                    mnuCustomMessages.getItems().add(new SeparatorMenuItem());
                    continue;
                }
                // Each following line that starts with "+" is added without its "+"; for example,
                // "Hi:Hello" followed by "+ all" gives "Hi:Hello all".
                while (sp.CopyLine().startsWith("+")) {
                    strLine += sp.GetLine().substring(1);
                }

                if (strLine.trim().isEmpty() || strLine.trim().startsWith(";") || strLine.trim().startsWith("//")) {
                    continue;
                }
                String strCaption, strMessage, strAccel = "";

                int nPos = strLine.indexOf(":");
                // Without a colon, the whole line is both the caption and the message sent.
                if (nPos < 0) {
                    strCaption = strLine;
                    strMessage = strLine;
                } else {
                    strCaption = strLine.substring(0, nPos);
                    strMessage = strLine.substring(nPos + 1);
                    nPos = strCaption.indexOf(",");
                    // Requiring a position above 0 means a comma at the very start of the caption
                    // is never read as an accelerator. For example, "Hi,h" gives the caption "Hi"
                    // and the key "h".
                    if (nPos > 0) { //handle accelerator char
                        strAccel = strCaption.substring(nPos + 1).trim().toLowerCase();
                        strCaption = strCaption.substring(0, nPos);
                    }
                }

                MenuItem cmItem = new MenuItem(strCaption);
                final String strMsg = strMessage;
                if (!strAccel.isEmpty()) {
                    // The key is uppercased after "ALT+", so "h" becomes ALT+H. A key string that
                    // keyCombination rejects throws, and the catch below then stops building the
                    // rest of the list.
                    cmItem.setAccelerator(KeyCombination.keyCombination("ALT+" + strAccel.toUpperCase()));
                    accels.put(strAccel, cmItem);
                }
                cmItem.setOnAction(e -> onCustomMessageSend(strMsg, e));
                mnuCustomMessages.getItems().add(cmItem);
            }

            // A separator and the "Edit Custom Messages" item always end the menu, and the
            // finished menu is then copied into the user context menu's submenu.
            MenuItem cmItem = new MenuItem(Main.i18n.tr("Edit Custom Messages"));
            cmItem.setOnAction(e -> onCustomMessagesEdit(e));
            mnuCustomMessages.getItems().addAll(new SeparatorMenuItem(), cmItem);
            cmCustomMessages.getItems().clear();
            Tools.copyMenu(mnuCustomMessages, cmCustomMessages);
        } catch (Exception ex) {
            Log.error("Chat::setCustomMessages  Exception: " + ex);
        }
    }


    /**
     * Opens the preferences window through the shared WindowManager, passing 6, and never reads
     * its stage argument.
     */
    public static void EditCustomChatMessages(FTStage stage) {
        WM.openPreferences(6);
    }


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
        popup.setOnHidden(evt -> onEmoticonPopupHidden(evt));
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
        tbUsers.setOnMouseClicked(evt -> onUserTableDoubleClick(evt));
        tbUsers.setContextMenu(cmUser);
        pnlEditor.heightProperty().addListener((ov, oldVal, newVal) -> onEditorHeightChanged(ov, oldVal, newVal));

        tbUsers.setPlaceholder(new Text("No users"));
        lblUsers.setOnMouseClicked((MouseEvent evt) -> {
            onUserTableRefreshClick(evt);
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
        // users who greeted (HELO) between the join and the first setup are not in the room data
        List<ChatUser> greeted = FUser == null ? new ArrayList<>(userList) : List.of();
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
        for (ChatUser cuser : greeted) {
            if (getUser(cuser.getName()) == null) userList.add(cuser);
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


    /**
     * Toggles capture: the first call starts recording into a new VoicePost, and a second call
     * while capturing stops it. Gagged or unknown users are ignored.
     */
    private void captureVoice() {
        if (FUser == null || FUser.isGagged()) {
            return;
        }

        if (!capturing) {
            setButtonCapture(true);
            capturing = true;
            int nLine = ++nSentLine * 2 + 10000;
            capturingvp = new VoicePost();

            // 16 kHz, 16-bit, mono, signed, big-endian; its frame rate is also given to the
            // encoder and sent in each block header.
            final AudioFormat format = new AudioFormat(16000, 16, 1, true, true);
            capturingvp.format = format;
            capturingvp.Id = nLine;
            capturingvp.metadata.add("poster", s.getNick());
            capturingvp.metadata.add("room", FChannel);

            // Registered before any audio arrives, so play and save lookups by this id already
            // work while recording.
            voiceposts.put(nLine, capturingvp);
            nBlocks = 0;
            Log.debug("Starting VOICE capture");
            capture.setFormat(format);
            capture.start();
            opus.setEncoderSampleRate((int) format.getFrameRate());

            // Called once per captured buffer. Each buffer is encoded and sent at once as one
            // block, so the post streams while the user talks. last marks the final buffer.
            capture.setOnData((sb, last) -> {
                Log.debug("... captured block size: " + sb.remaining());
                final List<ByteBuffer> packs = opus.encode(sb);
                capturingvp.packets.addAll(packs);

                final String strHeader = StringParser.Tokens(FChannel, nLine, s.getNick(), format.getFrameRate(), packs.size(), s.getNick());
                final int MaxAllowedBlocks = FSecureDirect ? 120 : 60;
                // A capture that ends with fewer than 30 packets in total is dropped. capturing is
                // cleared before returning, so capturingStop does nothing and no chat line is
                // added, although the partial post stays in voiceposts.
                if (last && capturingvp.packets.size() < 30) {
                    Log.warn("Chat::captureVoice Message too sort, skipping (%d)", capturingvp.packets.size());
                    // Alert and button change go through Platform.runLater so they run on the
                    // JavaFX application thread.
                    Platform.runLater(() -> {
                        AlertMsg(Main.i18n.tr("Message too short, keep the button pressed while you speak"));
                        setButtonCapture(false);
                    });
                    capturing = false;
                    return;
                }
                chatClient.SendVoice(packs, nLine, strHeader);
                ++nBlocks;
                // With FSecureDirect false, the 60th block stops capture; the following last
                // callback then ends the post normally.
                if (nBlocks == MaxAllowedBlocks) {
                    Log.warn("Chat::captureVoice  maximum blocks reached (%d), stopping capture", MaxAllowedBlocks);
                    capture.stop();
                }
                if (last) {
                    capturingStop();
                }
            });
        } else {
            // Second press while recording: stop the device and finish the post here, not in the
            // data callback.
            capture.stop();
            setButtonCapture(false);
            capturingStop();
        }
    }


    /**
     * strId's first integer token is the post id; unknown ids do nothing. The user is asked for a
     * name, and the file goes to home/audio/, inside a per-author folder when CreateSubdirs is
     * set.
     */
    private void saveVoicePost(String strId) {
        StringParser sp = new StringParser(strId);
        int nPostId = sp.CopyTokenInt();
        VoicePost vp = voiceposts.get(nPostId);
        if (vp != null) {
            String strAuthor = vp.metadata.get("poster");
            // Records who first made the post, so later reposts still carry the original author.
            if (vp.metadata.get("origin").isEmpty()) {
                vp.metadata.add("origin", strAuthor);
            }
            Log.debug("Chat::saveVoicePost  saving post Id=%d", nPostId);
            String strName = vp.metadata.get("name");
            // Default name is author, local time in yy-MMM-dd_HH-mm form, and post id, joined by
            // dashes.
            if (strName.isEmpty()) {
                SimpleDateFormat formatter = new SimpleDateFormat("yy-MMM-dd_HH-mm");
                strName = String.format("%s-%s-%d", strAuthor, formatter.format(Utils.now()), nPostId);
            }
            String fname = new File(strName).getName();
            InputQuery.create(Main.i18n.tr("Enter the Audio name"), fname, getStage(), (bOk, strFileName) -> {
                if (bOk) {
                    String strFolder = s.home + "audio/" + (o.CreateSubdirs && isInsideFolder(s.home + "audio/", strAuthor + "/") ? (strAuthor + "/") : "");
                    new File(strFolder).mkdirs();
                    // The name is stored in the metadata only when the user changed the suggested
                    // one.
                    if (!strFileName.equals(fname)) {
                        vp.metadata.add("name", strFileName);
                    }
                    vp.save(strFolder + strFileName);
                }
            });
        }
    }


    /**
     * Like saveVoicePost but without asking the user: it writes to home/log/<channel>/audio/, uses
     * strId itself as the file name and always stores the name in the metadata.
     */
    private void saveVoicePostLog(String strId) {
        StringParser sp = new StringParser(strId);
        int nPostId = sp.CopyTokenInt();
        VoicePost vp = voiceposts.get(nPostId);
        if (vp != null) {
            String strAuthor = vp.metadata.get("poster");
            if (vp.metadata.get("origin").isEmpty()) {
                vp.metadata.add("origin", strAuthor);
            }
            Log.debug("Chat::saveVoicePostLog  logging post Id=%d", nPostId);
            String strName = vp.metadata.get("name");
            if (strName.isEmpty()) {
                SimpleDateFormat formatter = new SimpleDateFormat("yy-MMM-dd_HH-mm");
                strName = String.format("%s-%s-%d", strAuthor, formatter.format(Utils.now()), nPostId);
            }
            String strFolder = s.home + "log" + File.separator + FChannel + File.separator + "audio/";
            new File(strFolder).mkdirs();
            vp.metadata.add("name", strName);
            vp.save(strFolder + strId);
        }
    }


    /**
     * Lets the user pick a saved .ftaudio file, shows it as a new post under a fresh id and the
     * user's nick, then sends its packets to the room. The origin and name stored in the file go
     * out in the header.
     */
    private void postRecordedSound() {
        if (FUser == null || FUser.isGagged()) {
            return;
        }

        FileChooser dlg = new FileChooser();
        dlg.setTitle(Main.i18n.tr("Choose a recording"));
        File initFile = new File(s.home + "audio/");
        if (initFile.exists()) {
            dlg.setInitialDirectory(initFile);
        }
        dlg.getExtensionFilters().add(new FileChooser.ExtensionFilter(Main.i18n.tr("Norlenix Audio"), "*.ftaudio"));
        File audio = dlg.showOpenDialog(btnEmoticons.getScene().getWindow());
        if (audio == null) {
            return;
        }

        VoicePost vp = VoicePost.load(audio.getAbsolutePath());
        if (vp == null) {
            return;
        }
        Log.debug("Chat: Posting voice recording: %s from %s", audio.getName(), vp.metadata.get("origin"));
        // Single-step id, unlike live captures, which use ++nSentLine * 2 + 10000.
        int nPostId = ++nSentLine + 10000;
        vp.Id = nPostId;
        vp.metadata.set("poster", s.getNick());
        voiceposts.put(nPostId, vp);
        addVoicePostLink(vp);
        addVoicePostLinkDuration(vp);

        String strHeader = StringParser.Tokens(FChannel, nPostId, s.getNick(), vp.getBitrate(), vp.packets.size(), vp.metadata.get("origin"), vp.metadata.get("name"));
        final int MaxAllowedBlocks = FSecureDirect ? 120 : 60;
        final int BlockSize = 144;
        int nSentBlocks = 0;

        // the post is sent in blocks of packets
        int nLeft = vp.packets.size();
        int nCur = 0;
        while (nLeft > 0) {
            // Takes 144 packets at a time. 300 packets go out as 144, 144 and 12, in three
            // SendVoice calls sharing one header.
            int nPacks = nLeft > BlockSize ? BlockSize : nLeft;
            // subList is a view over vp.packets, so no packets are copied per block.
            List<ByteBuffer> postblock = vp.packets.subList(nCur, nCur + nPacks);
            chatClient.SendVoice(postblock, nPostId, strHeader);

            nCur += nPacks;
            nLeft -= nPacks;
            nSentBlocks++;
            // At most 60 blocks (120 when secure direct), which is 8640 or 17280 packets. Packets
            // beyond that are not sent.
            if (nSentBlocks == MaxAllowedBlocks && nLeft > 0) {
                Log.warn("Chat::postRecordedSound: Max recording size reached, post truncated, packets left: %d", nLeft);
                break;
            }
        }
    }


    /**
     * Returns if this id is already playing. Otherwise it starts playback and decodes the whole
     * post in 16-packet chunks, handing each to playback under the post id. A post of 40 packets
     * is decoded as 16, 16 and 8.
     */
    private void playVoicePost(String strId) {
        StringParser sp = new StringParser(strId);
        int nPostId = sp.CopyTokenInt();
        if (playback.checkPlaying(nPostId)) {
            return;
        }
        playback.start();
        playback.checkQueue(nPostId);
        VoicePost vp = voiceposts.get(nPostId);

        if (vp != null) {
            Log.debug("Chat::playVoicePost  playing post Id=%d, bitrate=%d", nPostId, vp.getBitrate());
            int nLeft = vp.packets.size();
            int nCur = 0;
            vp.nPlayedSamples = 0;
            // Progress denominator for updateVoicePostProgress; played samples restart at zero on
            // each play.
            vp.nTotalSamples = vp.packets.size() * vp.getFrameSize(); // samples per frame/packet
            while (nLeft > 0) {
                int nPacks = nLeft > 16 ? 16 : nLeft;
                List<ByteBuffer> playblock = vp.packets.subList(nCur, nCur + nPacks);
                // Set per chunk because the shared codec may have been switched to another post's
                // rate.
                opus.setDecoderSampleRate(vp.getBitrate());
                ShortBuffer decodedFromNetwork = opus.decode(playblock);
                playback.play(decodedFromNetwork, nPostId, vp.getBitrate());
                nCur += nPacks;
                nLeft -= nPacks;
            }
        } else {
            Log.error("Chat::playVoicePost post id=%d  NOT FOUND", nPostId);
        }
    }


    /**
     * Builds the chat line for a post on the FX thread: hour, a play link ftopia:audio:<id>, an
     * empty duration cell and, if logging is allowed, a save link ftopia:audiosave:<id>. It then
     * adds the line to the view, marks the room tab red and writes the line to the log when FLog
     * is on.
     */
    private void addVoicePostLink(VoicePost vp) {
        Platform.runLater(() -> {
            String strUser = vp.metadata.get("poster");
            String strName = vp.metadata.get("name");
            String strUserHtml = escapeHtml(strUser);
            String strNameHtml = escapeHtml(strName);
            String strLink = String.format("<a id=\"p\" href=\"ftopia:audio:%d\" data-origin\"%s\" title=\"" + Main.i18n.tr("click to play") + "\">%s</a>", vp.Id,
                    escapeHtml(vp.metadata.get("origin")),
                    strName.isEmpty() ? Main.i18n.tr("{0} posted a voice message", strUserHtml) : Main.i18n.tr("{0} posted: {1}", strUserHtml, strNameHtml));
            String strImgSave = s.homedir + "home/css/img/save24.png";
            String strSaveLink = String.format("<a href=\"ftopia:audiosave:%d\" title=\"" + Main.i18n.tr("save voice post") + "\"><img class=\"ftimg\" src=\"file:/%s\"/></a>",
                    vp.Id, strImgSave);
            // File URLs keep "file:/" on Windows and become "file:" elsewhere, the same rewrite
            // setupWindow uses.
            if (!OSUtils.isWindows()) {
                strSaveLink = strSaveLink.replace("file:/", "file:");
            }
            // The l<id> class and id "d" cell are where voiceduration and the progress bar find
            // this post.
            String lineData = "<div class=\"post " + Utils.getValidID(strUser) + " l" + vp.Id + "\">"
                    + getCloseButton(strUser, vp.Id)
                    + "<table class=\"play\"><tr><td id=\"h\">" + Utils.getChatHour() + "</td><td id=\"ptd\"><span "
                    + " class=chatlink2>"
                    + strLink
                    + "</span></td><td id=\"d\" style=\"width:25%\"> </td>"
                    + (FAllowLog ? "<td width=60>" + strSaveLink + " </td>" : "")
                    + "</tr></table><div class=bar></div></div>";
            JSViewRun("addLine('" + lineData + "')");
            WM.markTab("#" + FChannel, "red");
            if (FLog) {
                addLog(lineData);
            }
        });
    }


    private void addVoicePostLinkDuration(VoicePost vp) {
        // Adds 0.5 before rounding, so 3.2 s shows as "4 s" and an exact 3.0 s also shows as "4
        // s".
        int duration = (int) Math.round(vp.getDuration() + 0.5);
        Log.debug("Chat: setting voice post %d  duration: %f s", vp.Id, vp.getDuration());
        String strDuration = String.format("%d s", duration);
        Platform.runLater(() -> {
            JSViewRun("voiceduration('" + vp.Id + "', '" + strDuration + "')");
        });
    }


    /**
     * Adds the newly played samples and sends the played fraction to the page: 8000 of 32000
     * samples gives 0.25. It does nothing while the total is zero, so there is no zero division.
     */
    private void updateVoicePostProgress(int id, int addedSamples) {
        VoicePost vp = voiceposts.get(id);
        if (vp.nTotalSamples == 0) {
            return;
        }
        vp.nPlayedSamples += addedSamples;
        double percent = (double) vp.nPlayedSamples / (double) vp.nTotalSamples;
        Platform.runLater(() -> {
            JSViewRun("voiceprogress('" + vp.Id + "', " + percent + ")");
        });
    }


    @FXML
    private void handleVoiceAction(MouseEvent event) {
        Log.debug("Voice pressed");
        captureVoice();
    }


    @FXML
    private void handleVoiceStop(MouseEvent event) {
        Log.debug("Voice released");
        // Holding Shift, or a key-started capture, keeps recording after the button is released;
        // the next press then stops it through captureVoice.
        if (!FKeyCapture && !GarnoNo.ShiftDown) {
            setButtonCapture(false);
            capture.stop();
        }
        FKeyCapture = false;
    }


    /**
     * Ends a capture at most once, guarded by capturing. It adds the post link and duration and
     * disables the voice button until Tools.delayRun's delay of 5 elapses, so a new capture cannot
     * start right away.
     */
    private void capturingStop() {
        if (!capturing) {
            return;
        }

        Log.debug("VOICE capture ended");
        capturing = false;
        setButtonCapture(false);
        addVoicePostLink(capturingvp);
        addVoicePostLinkDuration(capturingvp);
        btnVoice.setDisable(true);
        Tools.delayRun(5, ()
                -> btnVoice.setDisable(false)
        );
        FocusEditor(false); //send focus back to editor
    }


    /**
     * Shows the recording state with drop shadows whose colours depend on the light or dark theme;
     * false removes both effects.
     */
    private void setButtonCapture(boolean bActive) {
        ImageView iv = (ImageView) btnVoice.getGraphic();
        boolean blnLight = GarnoNo.isLightTheme();
        if (bActive) {
            btnVoice.setEffect(new DropShadow(55, blnLight ? Color.BLUEVIOLET : Color.YELLOW));
            iv.setEffect(new DropShadow(10, blnLight ? Color.YELLOW : Color.BLUE));
        } else {
            iv.setEffect(null);
            btnVoice.setEffect(null);
        }
    }


    private void setupVoice() {
        btnVoice.setTooltip(new Tooltip(Main.i18n.tr("Post voice Message - Keep Pressing while talking")));
        // Maps each playback event for a post id to the matching page function, always through
        // Platform.runLater. onUpdate calls updateVoicePostProgress, which does its own runLater.
        playback.onEvent(new Playback.PlayEvent() {
            @Override
            public void onStart(int id) {
                Log.debug("Voice post started: " + id);
                Platform.runLater(() -> {
                    JSViewRun("voiceplay('" + id + "')");
                });
            }

            @Override
            public void onEnd(int id) {
                Log.debug("Voice queue emptied, block stopped: " + id);
                Platform.runLater(() -> {
                    JSViewRun("voicestop('" + id + "')");
                });
            }

            @Override
            public void onQueue(int id) {
                Log.debug("Voice post queued: " + id);
                Platform.runLater(() -> {
                    JSViewRun("voicequeue('" + id + "')");
                });
            }

            @Override
            public void onQueueRemove(int id) {
                Log.debug("Voice post removed from queue: " + id);
                Platform.runLater(() -> {
                    JSViewRun("voicequeueremove('" + id + "')");
                });
            }

            @Override
            public void onUpdate(int id, int addedSamples) {
                Platform.runLater(() -> updateVoicePostProgress(id, addedSamples));
            }

        });

    }


    /**
     * Copies the room's join tags into the single Chat, builds its window and returns that same
     * object.
     */
    public static Chat setup(TagValues joinVars) {
        Chat me = Chat.instance;
        me.FChannel = joinVars.get("Channel");
        me.FPassword = joinVars.get("Pass");
        me.FHost = joinVars.get("Host");
        me.FHostIP = joinVars.get("HostAddress");
        me.FHostLocalIP = joinVars.get("HostLocalAddress");
        me.FSecureDirect = joinVars.getBoolean("DCC");
        me.FCSS = joinVars.get("Theme");
        me.FPort = joinVars.getInt("HostPort");
        me.FHostFlags = joinVars.get("flags");
        me.FPrivateRoom = joinVars.getBoolean("Private");
        me.FMode = joinVars.get("Mode");
        me.joinTags = joinVars;
        me.setupWindow();
        return me;
    }


    /**
     * Checks that the app's web files exist and picks the stylesheet. It then loads the chat view
     * and editor pages, reads the room's mode flags and wires mouse, scroll and load listeners. If
     * the integrity check fails, it shows a reinstall message and stops.
     */
    private void setupWindow() {
        //check integrity of app home/dir:
        String home = s.homedir + "home";
        File check = new File(home + "/js/chateditor.js");
        if (!check.exists() || !Utils.FileExists(home + "/css/style.css")) {
            VBox sp = new VBox();
            sp.getStyleClass().add("FTDialog");
            sp.setPrefHeight(200);
            sp.setPrefWidth(300);
            sp.getChildren().add(new Label(Main.i18n.tr("Norlenix needs to be re-installed!")));
            sp.getChildren().add(new Label(Main.i18n.tr("Important Files are missing")));
            GarnoNo.showModalMessage(sp);
            return;
        }

        // Stores the theme this join uses as the room's saved Theme.
        if (!rooms.get(FChannel, "Theme").equals(FCSS)) {
            rooms.put(FChannel, "Theme", FCSS);
        }
        // A per-room "override" setting wins; without one, the global Chat.Override option
        // applies.
        this.FOverride = rooms.isProperty(FChannel, "override") ? rooms.getBoolean(FChannel, "override") : o.Chat.Override;
        this.FHideImages = rooms.getBoolean(FChannel, "hideImages");
        Boolean blnBreakCache = false;
        String CSS = FCSS;
        String strFile = home + "/css/" + CSS + ".css";
        // With override on, a room preset copied into home data is preferred, then
        // data/custom.css. Either way, the URL later gets a random query so the WebView reloads
        // it.
        if (FOverride) {
            if (rooms.isProperty(FChannel, "preset")
                    && Utils.FileExists(home + "/css/presets/" + rooms.get(FChannel, "preset") + ".css")) {
                Utils.CopyFile(home + "/css/presets/" + rooms.get(FChannel, "preset") + ".css", (s.home + "data"));
                strFile = s.home + "data/" + rooms.get(FChannel, "preset") + ".css";
            } else if (Utils.FileExists(s.home + "data/custom.css")) {
                CSS = "custom";
                strFile = s.home + "data/custom.css";
            }
            checkCustomIcons();
            blnBreakCache = true;
        }

        // Falls back to the bundled style.css when no CSS name is set or the chosen file is
        // missing.
        if (CSS.isEmpty() || !Utils.FileExists(strFile)) {
            CSS = "style";
            strFile = home + "/css/" + CSS + ".css";
        }

        if (blnBreakCache) {
            Integer nCSSPar = (int) (Math.random() * 5000);
            strFile = strFile + "?id=" + nCSSPar.toString();
        }

        this.FontColor = WM.windows.get("Style-" + this.FCSS, "FontColor");
        Log.debug("Chat::setupWindow  CSS=%s,  color=%s, Mode=%s", CSS, FontColor, FMode);

        String sInit = "<html><head><link rel='stylesheet' type='text/css' href='file:/{CSS}'>"
                + "<link rel='stylesheet' type='text/css' href='file:/{HOME}/css/global.css'>"
                + "<script type='text/javascript' src='file:/{HOME}/js/jquery.js'></script>"
                + "<script type='text/javascript' src='file:/{HOME}/js/chatview.js'></script>"
                + "</head><body id='content' onLoad='pageScroll()'></body></html>";
        sInit = sInit.replace("{HOME}", home);
        if (!OSUtils.isWindows()) {
            sInit = sInit.replace("file:/", "file:");
        }
        // {CSS} is replaced after the file:/ rewrite, so only the leading scheme in the template
        // changes, not the stylesheet path.
        sInit = sInit.replace("{CSS}", strFile);
        this.chatView.getEngine().loadContent(sInit);

        sInit = "<html><head><link rel='stylesheet' type='text/css' href='file:/{CSS}'>"
                + "<link rel='stylesheet' type='text/css' href='file:/{HOME}/css/global.css'>"
                + "<script type='text/javascript' src='file:/{HOME}/js/jquery.js'></script>"
                + "<script type='text/javascript' src='file:/{HOME}/js/chateditor.js'></script>"
                + "</head><body contenteditable='true' id='editor'></body></html>";
        sInit = sInit.replace("{HOME}", home);
        if (!OSUtils.isWindows()) {
            sInit = sInit.replace("file:/", "file:");
        }
        sInit = sInit.replace("{CSS}", strFile);
        this.editView.getEngine().loadContent(sInit);
        // Mode flag "l" allows saving and logging links, and flag "i" allows invites.
        this.FAllowLog = Base.isMode(FMode, "l");
        this.FAllowInvites = Base.isMode(FMode, "i");

        this.chatView.getEngine().getLoadWorker().stateProperty()
                .addListener((observable, oldValue, newState) -> onChatViewLoadStateChanged(observable, oldValue, newState));
        editView.getEngine().getLoadWorker().stateProperty()
                .addListener((observable, oldValue, newState) -> onEditViewLoadStateChanged(observable, oldValue, newState));
        setupMessages();
        setupColorPicker();
        chatView.setOnScroll(event -> onChatViewScroll(event));
        editView.setOnMousePressed(event -> onEditViewMousePressed(event));
        chatView.setOnMousePressed(event -> onChatViewMousePressed(event));
        chatWindow.setOnMousePressed(event -> onChatWindowMousePressed(event));
        // First window only: the editor starts 80 high, and later windows reuse the shared height.
        if (s.editorHeight == 0) {
            s.editorHeight = 80;
        }
        pnlEditor.setMaxHeight(s.editorHeight);
        pnlEditor.setPrefHeight(s.editorHeight);
        // After about 0.2 in delayRun's units the cap rises to 400, so the editor opens at the
        // saved height but can then grow.
        Tools.delayRun(0.2, ()
                -> {
            pnlEditor.setMaxHeight(400);
        }
        );
        s.nodeClient.resetIdleTime();
    }



   /**
    * Builds or rebuilds the connection for FChannel from the current host fields, then registers
    * both listeners. A redirect calls it again after returning the old client. If no client is
    * obtained, it logs and returns before any listener is attached, so the room then receives no
    * events.
    */
   private  void setupChatClient() {
       Log.debug("setupChatClient:  entered #%s,  Private=%s  @%s:%d",
               FChannel, FPrivateRoom, FHost, FPort);

      if (o.ShowJoins && !FReconnecting) {
         Platform.runLater(() -> SystemMsg(Main.i18n.tr("Entering the chat.  Your host is {0}", FHost)));
      }

      // Stores the password for the channel only for FTN rooms, only when it differs from the
      // stored one, and never for the <invited> marker.
      if (!FSecureDirect && (!FPassword.isEmpty()) && (!FPassword.equals(rooms.get(FChannel,"password")))
              && !FPassword.equals("<invited>"))
         rooms.put(FChannel, "password", FPassword);

      allRooms.put(FChannel, instance);

      // Falls back to loopback when the node has not reported its own IP.
      FOwnIP = s.FOwnIP;
      if (FOwnIP.isEmpty()) FOwnIP = "127.0.0.1";

      // get and setup the chat client
      if (FSecureDirect) {

         chatClient = P2PChatClient.GetChatClient(FChannel, FPassword, FHost, FHostIP, FHostLocalIP, FPort, FHostFlags);
      }  else {
         chatClient = FTNChatClient.GetChatClient(FChannel, FPassword, FHost, FHostIP, FPort, false);
      }
      if (chatClient == null) {
         Log.error("setupChatClient: chatclient unavailable");
         return;
      }
      // the defined listener be used for all messages for this room
      Log.debug("setupChatClient: creating listener function");
      // One listener per channel; every event for this room passes through this switch on the
      // notifying thread.
      chatClient.addListener(FChannel, new ChatClient.ChatListener() {
          @Override
          public void onNotify(ChatClient.ChatNotify event, String strRequest) {
              switch (event) {
                  case cnWelcomeInfo -> Platform.runLater(() -> {
                      setWelcomeMessage(strRequest);
                      btnIndex.setDisable(false);  // index now available
                  });
                  case cnSetData -> {
                      // Room setup waits one second, while the private-chat check and the
                      // auto-join timer below run right away, before that delayed setup.
                      Tools.delayRun(1.0, () -> {
                          setupRoom(strRequest);
                          if (!FEditorSetup) {
                              Log.warn("Chat: backup setup Editor");
                              setupEditor();  // be sure the editor has been setup
                          }
                      });
                      if (joinTags.getBoolean("PrivateChat")) {   // we are in private mode
                          setupPrivateChat();
                      }
                      if (!FReconnecting) {
                          // The auto-join check runs 1.5 seconds later and only on a first entry,
                          // not after a reconnect or redirect.
                          Utils.RunLater(1500, new TimerTask() {
                              @Override
                              public void run() {
                                  s.nodeClient.checkAutoJoin();
                              }
                          });
                      }
                  }
                  case cnJoin, cnPrivateChatStarted -> {} // ignored
                  case cnFirewallPassed -> {
                      Log.debug("Chat: NOTIFY FIREWALL PASSED: notify all others");
                      SendLine(StringParser.Tokens("<sep>", "FWPASS", s.getNick())); // broadcast to all users in chat
                      chatClient.SendRequest(232, "");  // operate at FTN level (notify the users)
                      chatClient.Operator("FW" + FChannel + StringParser.CH_SEP + s.getNick());  // operate at room level
                  }
                  case cnStatusChange -> {
                      // Returns from onNotify without broadcasting anything when statusChanged
                      // rejects the new status.
                      if (!statusChanged(strRequest)) return;  // only leaves when successful here
                      Log.debug("Chat: #%s NOTIFY Status change to " + strRequest, FChannel);
                      SendLine(StringParser.Tokens("<sep>", "STATUS", strRequest)); // broadcast to all users in chat
                      chatClient.Operator("ST" + FChannel + StringParser.CH_SEP + s.getNick() + StringParser.CH_SEP + strRequest);
                  }

                  case cnSystemMsg -> Platform.runLater(() -> SystemMsg(strRequest));
                  case cnVarsData -> {
                      roomVars.append(strRequest);
                      Log.debug("Chat: Vars data arrived for #" + FChannel);
                      roomVars.debug();
                  }
                  case cnLogged -> {
                      if (o.ShowJoins && !FRefreshingUsers && !FReconnecting) {
                          Platform.runLater(() -> SystemMsg(Main.i18n.tr("#{0} entered on {1}", FChannel, Tools.getTimestamp())));
                      }  // record latest room (but not private chats)
                      if (!FPrivateRoom && !Base.isMode(FMode, "s")) SetLastChatRoom(FChannel);
                      // Clears the flag set by the tick refresh, so only the first cnLogged after
                      // a refresh is silent.
                      FRefreshingUsers = false;
                  }
                  case cnDisconnect -> {
                      Log.error("Chat: Disconnected from chat: #%s, disconnected=%s", FChannel, chatClient.IsConnected());

                      // The message is chosen when the runLater runs. A still-connected client
                      // prints a plain disconnect. Otherwise a P2P room reports that the host
                      // closed it and empties the user list, and an FTN room reports a connection
                      // error.
                      Platform.runLater(() -> {
                          if (chatClient.IsConnected()) {
                              SystemMsg(Main.i18n.tr("Disconnected from Chat"));
                          } else {
                              if (FSecureDirect) {
                                  SystemMsg(Main.i18n.tr("Host user {0} closed the chat", FHost));
                                  userList.clear();  // remove the other user
                              } else {
                                  SystemMsg(Main.i18n.tr("Error connecting to {0}", FHost));
                              }

                          }
                      });
                      // check auto join while no topic has arrived
                      if (FTopic == null) {
                          s.nodeClient.checkAutoJoin();
                      }
                  }
                  case cnReconnecting -> {
                      // Only the first cnReconnecting of a series prints a message, because the
                      // flag is set right after.
                      if (!FReconnecting && o.ShowJoins) {
                          Platform.runLater(() -> SystemMsg(Main.i18n.tr("Disconnected from Chat. Reconnecting")));
                      }
                      FReconnecting = true;
                  }
                  case cnReconnect -> {
                      if (o.ShowJoins) {
                          Platform.runLater(() -> SystemMsg(Main.i18n.tr("Reconnected to Chat")));
                      }
                      SilentRejoin();
                  }
                  case cnRedirect -> {// this packet arrives with a new host
                      Log.debug("Chat: Redirection (new HOST): " + strRequest);
                      //store the host details
                      StringParser redirect = new StringParser(strRequest);
                      // The payload holds host, IP and port tokens in that order; for example a
                      // port token of 4000 makes FPort 4000 for the rebuilt client.
                      String strHost = redirect.GetToken();
                      String strIP = redirect.GetToken();
                      int nPort = redirect.GetTokenInt();
                      // Recursive call to setup the new chat client
                      FHost = strHost;
                      FHostIP = strIP;
                      FPort = nPort;
                      // Setting the flag first keeps the rebuilt connection from printing the
                      // entering message or starting auto-join again.
                      FReconnecting = true;
                      // The old client for this channel is returned before setupChatClient obtains
                      // a new one for the new host.
                      chatClient.ReturnChatClient(FChannel);
                      // Reconnect with new HOST
                      setupChatClient();  // gets the new host and port and reconnects
                      if (o.ShowJoins) {
                          Platform.runLater(() -> SystemMsg(Main.i18n.tr("Your new HOST is: {0}", strHost)));
                      }
                  }
                  case cnKeys -> Platform.runLater(() -> SystemMsg(Main.i18n.tr("Making secure connection using public keys (RSA 2048 bits)")));
                  case cnChatMessage -> { // a sent msg arrived
                      // Leave in the JavaFX Thread.  Do not use the instance object
                      Platform.runLater(() -> proccessMessage(strRequest));

                  }
                  // Voice data is handed to the JavaFX thread through runLater, in arrival order.
                  case cnVoiceData -> Platform.runLater(() -> VoicePostArrived(strRequest));
                  case cnClose -> Platform.runLater(() -> WM.close("#" + FChannel));
                  default -> Log.error("Listener for " + FChannel + " UNKNOWN event: " + event);
              }
          }
          @Override
          public void onVoiceBlock(int nBlockId, ByteBuffer block, boolean last) {
              Platform.runLater(() -> VoiceBlockArrived(nBlockId,block,last));
          }
      }); // end listener

       // Send a FTN ENTER request so that we enter the chat as quickly as possible
       if (chatClient instanceof FTNChatClient) {
           if (chatClient.IsConnected()) {
               // send the request for the room to which we want to enter
               ((FTNChatClient) chatClient).sendRequest(303, StringParser.Tokens(FChannel, FPassword, false));
           }
       }


       // Define a listener for events coming from the nodeClient side
       s.nodeClient.addListener(FChannel, (event, strRequest) -> {
          switch (event) {
             case nnClose -> Platform.runLater(() -> WM.close("#" + FChannel));
            case nnTick -> {
               // DCC chats skip all tick work, including the refresh and the bot idle check.
               if (isDCC()) return;  // ignore ticks for DCC chats
               FTickCount++;
               // Example: ticks 15, 30 and 45 reach this check, and the refresh runs only while
               // FLastMsg is under 60 seconds old, so a quiet room stops refreshing.
               if (FTickCount % 15 == 0) {  // every 15 ticks
                  if (chatClient.IsConnected() && Utils.SecondsElapsed(FLastMsg) < 60) {
                     Log.debug("Chat: Automatic REFRESH of users for " + FChannel);
                     chatClient.RefreshList(FChannel, FUser.Mode);
                     FRefreshingUsers = true;
                  }
               }
               if (botClient != null)  {
                   // The idle threshold is getIdleTalk() times 59 seconds; with 5 it fires after
                   // 295 idle seconds. With 0 the threshold is 0, and the next line then returns
                   // without talking.
                   if (Utils.SecondsElapsed(FLastChat) > botClient.getIdleTalk()*59) {
                       if (botClient.getIdleTalk() == 0) return;

                       Log.debug(">> Sending bot idle response, idle seconds: " + Utils.SecondsElapsed(FLastChat));
                       Platform.runLater(this::SendBotIdleTalk);
                   }
               }
            }
            case nnFocusEditor ->
                FocusEditor(false);
             case nnChatAttention -> { // a client has opened one of the chats, test against this one
                // Ignored until the user record exists.
                if (FUser == null) return ;
                // Attend state is the mode flag u. Opening this room clears it and sends ATTEND;
                // opening any other room sets it and sends UNATTEND. Each broadcast happens only
                // when the flag actually flips.
                if (FChannel.equals(strRequest)) {  // take this room off attend
                   if (Base.isMode(FUser.Mode,"u")) {
                      FUser.Mode = Base.resetMode(FUser.Mode, "u");
                      SendLine(StringParser.Tokens("<sep>", "ATTEND"));
                      chatClient.Operator("AT" + FChannel + StringParser.CH_SEP + s.getNick());
                   }
                } else { // put in attend
                   if (!Base.isMode(FUser.Mode,"u")) {
                      FUser.Mode = Base.setMode(FUser.Mode, "u");
                      SendLine(StringParser.Tokens("<sep>", "UNATTEND"));
                      chatClient.Operator("UA" + FChannel + StringParser.CH_SEP + s.getNick());
                   }
                }
             }
             case nnRedoCustomMessages -> setCustomMessages();
             case nnWelcome -> Platform.runLater(() -> setWelcomeMessage(strRequest));
             default -> {
             }
          }
       });
   }


   /**
    * Inserts the picker as the second toolbar child, styled as a button without its color label.
    * The starting color comes from FontColor, and an empty or unparsable value gives black.
    * Closing the picker returns focus to the editor.
    */
   private void setupColorPicker() {
       colorPicker.setPrefHeight(35);
       colorPicker.setMinWidth(35);
       chatToolbar.getChildren().add(1, colorPicker);

       colorPicker.setTooltip(new Tooltip(Main.i18n.tr("Color chooser")));
       colorPicker.getStyleClass().add("button");
       colorPicker.setStyle("-fx-color-label-visible: false;");

       try {
           if (!FontColor.isEmpty()) {
               colorPicker.setValue(Color.web(FontColor));
           } else  colorPicker.setValue(Color.BLACK);
       } catch (Exception e) { // a bad color
           colorPicker.setValue(Color.BLACK);
       }
       colorPicker.setOnAction(e -> onColorPickerChanged(e));
       colorPicker.setOnHidden(e -> {
           FocusEditor(false);
       });

   }


   /**
    * The messages button is hidden for private rooms. Otherwise the count is fetched on a worker
    * thread, and a non-numeric reply counts as zero. The label changes, via runLater, only for a
    * positive count, so zero keeps the default text.
    */
   private void setupMessages() {
       btnMessages.setVisible(!FPrivateRoom);
       if (btnMessages.isVisible()) {
           Utils.RunInThread(() -> {
                String sMessages = Utils.webRequest(Utils.webURL("https://messages.example/wall/index.php/websvc/getMessageCount"),
                        FChannel);
                try {
                    FMessageCount = Integer.valueOf(sMessages);
                } catch (NumberFormatException e) {
                    FMessageCount = 0;
                }

               Log.debug("Chatroom: %s,  has %s Messages", FChannel, sMessages);
               if (FMessageCount > 0) {
                   Platform.runLater(() -> btnMessages.setText(Main.i18n.tr("Messages: {0}", sMessages)));
               }
           });
       }
   }


   private void setupFont() {
      // Sets the editor script's saved size, weight, style and color before calling
      // SetInitialFont, which reads them; bold maps to weight 800, otherwise 200.
      JSEditRun("savedSize=" + s.FontSize);
      JSEditRun("savedBold=" + (s.FontBold ? 800 : 200));
      JSEditRun("savedStyle='" + s.FontStyle + "'");
      JSEditRun("savedcolor='" + FontColor + "'");
      JSEditRun("SetInitialFont()");
       try {
           chkBold.setSelected(s.FontBold);
           rmItalic.setSelected(s.FontStyle.equals("italic"));
           rmNormal.setSelected(s.FontStyle.equals("normal"));
           // Only sizes 14, 16, 20 and 24 select a menu item; any other size leaves the size items
           // untouched.
           switch (s.FontSize) {
               case 14 -> rmSmall.setSelected(true);
               case 16 -> rmMedium.setSelected(true);
               case 20 -> rmLarge.setSelected(true);
               case 24 -> rmVeryLarge.setSelected(true);
           }
       } catch (Exception ignored) {}  // menu not added yet
   }

    private void markFontSize() {
        switch (s.FontSize) {
        case 14:
            rmSmall.setSelected(true);
            break;
        case 16:
            rmMedium.setSelected(true);
            break;
        case 20:
            rmLarge.setSelected(true);
            break;
        case 24:
            rmVeryLarge.setSelected(true);
            break;
        }
    }

    @FXML
    private void handleFontVeryLarge(ActionEvent event) {
        if (! isTextSelected()) {
            s.FontSize = 24;
        }
        else {
            markFontSize();
        }
        JSEditRun("SetFontSize('24')");
        FocusEditor(false);
    }

    @FXML
    private void handleFontLarge(ActionEvent event) {
        if (! isTextSelected()) {
            s.FontSize = 20;
        }
        else {
            markFontSize();
        }
        JSEditRun("SetFontSize('20')");
        FocusEditor(false);
    }

    @FXML
    private void handleFontMedium(ActionEvent event) {
        if (! isTextSelected()) {
            s.FontSize = 16;
        }
        else {
            markFontSize();
        }
        JSEditRun("SetFontSize('16')");
        FocusEditor(false);
    }

    @FXML
    private void handleFontSmall(ActionEvent event) {
        if (! isTextSelected()) {
            s.FontSize = 14;
        }
        else {
            markFontSize();
        }
        JSEditRun("SetFontSize('14')");
        FocusEditor(false);
    }

    @FXML
    private void handleFontBold(ActionEvent event) {
        Boolean bold;
        bold = ((CheckMenuItem) event.getSource()).isSelected();
        if (! isTextSelected()) {
            s.FontBold = bold;
        }
        else {
            ((CheckMenuItem) event.getSource()).setSelected(! bold);
        }
        JSEditRun("SetFontBold('" + (bold ? 800 : 200) + "')");
        FocusEditor(false);
    }

    @FXML
    private void handleFontItalic(ActionEvent event) {
        Boolean italic;
        italic = s.FontStyle.equals("italic");
        if (! isTextSelected()) {
            s.FontStyle = "italic";
        }
        else if (! italic) {
            rmNormal.setSelected(true);
        }
        JSEditRun("SetFontStyle('italic')");
        FocusEditor(false);
    }

    @FXML
    private void handleFontNormal(ActionEvent event) {
        Boolean normal;
        normal = s.FontStyle.equals("normal");
        if (! isTextSelected()) {
            s.FontStyle = "normal";
        }
        else if (! normal) {
            rmItalic.setSelected(true);
        }
        else {
            rmNormal.setSelected(true);
        }
        JSEditRun("SetFontStyle('normal')");
        FocusEditor(false);
    }


   /**
    * Keeps RecentSounds as a most-recent-last list of at most 15 distinct files. Re-adding an
    * existing file moves it to the end, and a 16th entry drops index 0. The list is then saved and
    * the menu rebuilt on the UI thread.
    */
   private void addRecentSound(String strSoundFile) {
       s.RecentSounds.remove(strSoundFile);  // eliminate any duplicates
       s.RecentSounds.add(strSoundFile);
       if (s.RecentSounds.size() > 15)  s.RecentSounds.remove(0);
       Status.save();
       Platform.runLater(this::setRecentSounds);
   }


    /**
     * Unknown keys do nothing. A match runs the item's action handler with a null event, so those
     * handlers must not read the event.
     */
    private void checkCustomMenuAccelerators(String strKey) {
       MenuItem cmCustom = accels.get(strKey); // find the accelerator in the menu
        if (cmCustom != null) // simulate a click on the menu item
            cmCustom.getOnAction().handle(null);
    }


    // Called when the chat hides: clears the custom messages so that they are redone on showing
    public void fixHiding() {
       FAdjustDone = false;
       clearCustomMessages();
    }



    public void fixJava8bug() {  // forces a repaint of the chat view
        JSViewRun("repaint()");
   }


   // Called when the chat shows: redoes the custom messages only if they were cleared on hiding
    public void fixShowing() {
        fixJava8bug();
       // Returns at once when nothing was cleared since the last showing, avoiding a needless
       // rebuild.
       if (FAdjustDone) return;
       FAdjustDone = true;
       setCustomMessages();
   }


   /**
    * The window handler is installed through runLater, while the editor, user table and actions
    * handlers are set at once. Escape in the table or the actions menu returns focus to the
    * editor.
    */
   public void setupEditviewKeys() {
       Platform.runLater(() -> // any key entered from the title/buttons bar
               chatWindow.setOnKeyPressed((KeyEvent ke) -> onSceneKeyPressed(ke)));
           // any key entered from the editor area
       editView.setOnKeyPressed((KeyEvent ke) -> onEditViewKeyPressed(ke));
       tbUsers.setOnKeyPressed((KeyEvent ke) -> {
           if (ke.getCode() == KeyCode.ESCAPE) FocusEditor(false);
       });
       actions.setOnKeyPressed((KeyEvent ke) -> {
           if (ke.getCode() == KeyCode.ESCAPE) FocusEditor(false);
       });
   }


    /**
     * Sets instance before anything else, so later setup code reading it sees this controller. The
     * test buttons appear only in test mode, and the index button starts disabled until
     * cnWelcomeInfo enables it.
     */
    public void initialize(URL url, ResourceBundle rb) {
       instance = this;

        // Neither side panel resizes when the split pane's parent is resized.
        SplitPane.setResizableWithParent(pnlEditor, Boolean.FALSE);
        SplitPane.setResizableWithParent(pnlUsers, Boolean.FALSE);
        btnA.setVisible(s.TestMode);
        btnB.setVisible(s.TestMode);
       btnIndex.setDisable(true); // until the welcome info arrives

        setupUserTable();    // create the table of users

        setupIcons();
        setupEditviewKeys();
        setupVoice();
        setupSlider();
        searchField.setPromptText(Main.i18n.tr("Search files"));

       fontMenu.setGraphic(imgFont);
       btnEmoticons.setGraphic(imgEmoticon);
       btnIndex.setGraphic(imgIndex);
        btnVoice.setGraphic(new ImageView((imgMic)));

       // Mention badge: the counter label is layered over the icon, shrunk to 70 percent and
       // pushed up and to the right by negative margins; the button starts hidden.
       StackPane mentions = new StackPane();
       mentions.getChildren().addAll(new ImageView(imgMentions), lblMentionCounter);
        lblMentionCounter.getStyleClass().add("counter");
        lblMentionCounter.setScaleX(0.7);
        lblMentionCounter.setScaleY(0.7);
        StackPane.setMargin(lblMentionCounter, new Insets(-8,-25,0,0));
        btnMentions.setGraphic(mentions);
        btnMentions.setVisible(false);
        btnMentions.setTooltip(new Tooltip(Main.i18n.tr("See where you have been mentioned")));

    }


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
            colorPicker.setValue(FontColor.isEmpty() ? Color.BLACK : Color.web(FontColor));
        }

        try {
            JSEditRun("SetFontColor('" + sWebColor + "')");
        } catch (Exception e) {
            colorPicker.hide();
            Log.error("Chat::setupColorPicker javascript error:" + e.getMessage());
        }
    }


    private void onEditViewMousePressed(MouseEvent t) {
        String strID = "#" + FChannel;
        WM.removeAllMarks(strID);

        if (!strID.equals(WM.getCurrentChatTab())) {
            s.nodeClient.ChatAttention(FChannel);
        }
    }


    private void onChatViewMousePressed(MouseEvent t) {
        String strID = "#" + FChannel;
        WM.removeAllMarks(strID);

        if (!strID.equals(WM.getCurrentChatTab())) {
            s.nodeClient.ChatAttention(FChannel);
        }
    }


    private void onChatWindowMousePressed(MouseEvent t) {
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
                    (obser, oldVal, newVal) -> onChatViewWidthChanged(obser, oldVal, newVal)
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


    private void onEmoticonPopupHidden(WindowEvent e) {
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
        sClip=sClip.replace("'","&#39;");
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


    private static String markupEscape(String value) {
        String v = String.valueOf(value);
        StringBuilder sb = new StringBuilder(v.length());
        for (char c : v.toCharArray()) {
            switch (c) {
                case '&': sb.append("&amp;"); break;
                case '<': sb.append("&lt;"); break;
                case '>': sb.append("&gt;"); break;
                case '"': sb.append("&quot;"); break;
                case '\'': sb.append("&#39;"); break;
                default: sb.append(c);
            }
        }
        return sb.toString();
    }


    private static String scriptEscape(String value) {
        String v = String.valueOf(value);
        StringBuilder sb = new StringBuilder(v.length());
        for (char c : v.toCharArray()) {
            if (Character.isLetterOrDigit(c) || c == ' ') {
                sb.append(c);
            } else {
                sb.append(String.format("\\u%04x", (int) c));
            }
        }
        return sb.toString();
    }


    public class UserFormatCell extends TableCell<ChatUser, String> {

        @Override
        protected void updateItem(String item, boolean empty) {
            super.updateItem(item, empty);
            setText(item);
            setGraphic(null);
            if (item != null) {
                ChatUser u = getTableRow().getItem();
                if (u == null || u.user == null) {
                    return;
                }
                setOpacity(1.0);
                Node genIcon = null;
                if (u.user.isGagged()) {
                    genIcon = new ImageView(imgGag);
                    setGraphic(genIcon);
                } else if (u.user.isAway()) {
                    genIcon = new ImageView(imgAway);
                    setGraphic(genIcon);
                } else if (u.user.isBusy()) {
                    genIcon = new ImageView(imgBusy);
                    setGraphic(genIcon);
                } else {
                    setGraphic(null);
                }
                if (Base.isMode(u.user.Mode, "u")) {
                    setOpacity(0.7);
                    if (genIcon != null) {
                        genIcon.setOpacity(0.7);
                    }
                }

            }
        }
    }


    public class IconFormatCell extends TableCell<ChatUser, String> {

        @Override
        protected void updateItem(String item, boolean empty) {
            super.updateItem(item, empty);
            setGraphic(null);
            if (item != null) {
                ChatUser u = getTableRow().getItem();
                if (u == null || u.user == null) {
                    return;
                }
                Node genIcon = null;
                if (u.user.isFirewalled()) {
                    StackPane st = new StackPane();
                    genIcon = st;
                    Boolean fullWall = false;
                    if (u.getName().equals(FWhisperLock)) {
                        st.getChildren().add(new ImageView(imgWhisper));
                    } else if (u.user.isOwner()) {
                        st.getChildren().add(new ImageView(imgOwner));
                    } else if (Base.isMode(u.user.Mode, "o")) {
                        st.getChildren().add(new ImageView(imgOperator));
                    } else if (u.user.isHelper()) {
                        st.getChildren().add(new ImageView(imgHelper));
                    } else {
                        fullWall = true;
                    }
                    if (fullWall) {
                        st.getChildren().add(new ImageView(imgWall));
                    } else {
                        st.getChildren().add(new ImageView(imgSemiWall));
                    }
                } else if (u.getName().equals(FWhisperLock)) {
                    genIcon = new ImageView(imgWhisper);
                } else if (u.user.isOwner()) {
                    genIcon = new ImageView(imgOwner);
                } else if (Base.isMode(u.user.Mode, "o")) {
                    genIcon = new ImageView(imgOperator);
                } else if (u.user.isHelper()) {
                    genIcon = new ImageView(imgHelper);
                } else if (u.bot) {
                    genIcon = new ImageView(imgBot);
                }
                setGraphic(genIcon);
                if (Base.isMode(u.user.Mode, "u") && genIcon != null) {
                    genIcon.setOpacity(0.7);
                }
            }
        }
    }


    class UserComparator implements Comparator {

        @Override
        public int compare(Object u1, Object u2) {
            ChatUser user1 = (ChatUser) u1;
            ChatUser user2 = (ChatUser) u2;
            if (Base.isMode(user1.user.Mode, "ow")) {
                return -1;
            } else if (Base.isMode(user2.user.Mode, "ow")) {
                return 1;
            }
            if (Base.isMode(user1.user.Mode, "o")) {
                if (!Base.isMode(user2.user.Mode, "o")) {
                    return -1;
                } else {
                    return stringCompare(user1.getName(), user2.getName());
                }
            }
            if (Base.isMode(user2.user.Mode, "o")) {
                if (!Base.isMode(user1.user.Mode, "o")) {
                    return 1;
                } else {
                    return stringCompare(user1.getName(), user2.getName());
                }
            }
            if (Base.isMode(user1.user.Mode, "H")) {
                if (!Base.isMode(user2.user.Mode, "H")) {
                    return -1;
                } else {
                    return stringCompare(user1.getName(), user2.getName());
                }
            }
            if (Base.isMode(user2.user.Mode, "H")) {
                if (!Base.isMode(user1.user.Mode, "H")) {
                    return 1;
                } else {
                    return stringCompare(user1.getName(), user2.getName());
                }
            } else {
                return stringCompare(user1.getName(), user2.getName());
            }
        }

        private int stringCompare(String str1, String str2) {

            return (str1.toLowerCase().compareTo(str2.toLowerCase()));

        }
    }


    public class JavaApplication {

        ContextMenu mnuCapture = new ContextMenu();

        public void click(String href) {
            String decoded;
            try {
                decoded = URLDecoder.decode(href, "UTF-8");
            } catch (Exception ex) {
                Log.error("JavaApplication::click: decoding exception: " + ex.getMessage());
                decoded = href;
            }
            Log.debug("JavaApplication::click:  intercepted: " + decoded);
            if (decoded.trim().startsWith("ftopia:list:")) {
                String strList = decoded.substring(12);
                Lists.OpenList(strList, FChannel, false);
                return;
            }
            if (decoded.trim().startsWith("ftopia:search:")) {
                String strSearch = decoded.substring(14);
                activateSearchTab(strSearch);
                return;
            }
            if (decoded.trim().startsWith("ftopia:file:")) {
                String strFile = decoded.substring(12);
                DM.downloadLink(strFile);
                return;
            }
            if (!FAllowInvites && decoded.contains("chat:")) {
                Main.MessageNotify(Main.i18n.tr("This room does not allow links to other rooms"), getStage());
                return;
            }
            if (decoded.trim().startsWith("ftopia:audio:")) {
                String strVoice = decoded.substring(13);
                playVoicePost(strVoice);
                return;
            }
            if (decoded.trim().startsWith("ftopia:audiosave:")) {
                String strVoice = decoded.substring(17);
                saveVoicePost(strVoice);
                return;
            }
            Main.handleURL(decoded);

        }

        public void hidePost(String strUser, int nLine) {
            Log.debug("Chat: Hiding post %d from %s", nLine, strUser);
            if (isRoomModerator() && !GarnoNo.ShiftDown) {
                SendLine(StringParser.Tokens("<sep>", "PURGE", strUser, nLine));
            } else if (nLine != 0) {
                String html = Main.i18n.tr("Post hidden from {0}- click so see", markupEscape(strUser));
                String showCall = "javascript:ftShow(\"" + scriptEscape(strUser) + "\"," + nLine + ")";
                String sHtml = "<div id=\"link\"><a href=\"" + markupEscape(showCall) + "\">" + html + "</a></div>";
                Platform.runLater(() -> {
                    JSViewRun("hideFromView('" + scriptEscape(strUser) + "', " + nLine + ", '" + scriptEscape(sHtml) + "')");
                });

            }
        }

        public void scrolling() {

            JSViewRun("tempFreeze=true");
        }

        public void captureImage(String strURL, String strName, String strOrigin) {
            Log.debug("Capturing: %s, %s  from %s", strName, strURL, strOrigin);
            Point p = MouseInfo.getPointerInfo().getLocation();
            mnuCapture.getItems().clear();
            MenuItem itm = new MenuItem(Main.i18n.tr("Save Emoticon"));
            itm.setOnAction((ActionEvent event) -> {
                Utils.RunInThread(() -> {
                    PopupIcons.addCustomIcon(strName, strURL, strOrigin, getStage());
                });

                FocusEditor(false);

            });
            mnuCapture.getItems().add(itm);
            mnuCapture.hide();
            mnuCapture.show(chatView, p.getX(), p.getY());

        }

        public void log(String text) {

            Log.debug("Javascript: " + text);
        }
    }


    public class JavaApplicationEdit {

        public void sendtext() {
            try {
                handleSendAction(null);
            } catch (Exception e) {
                Log.error(e);
            }
        }

        //checks backspace
        public boolean checkspecial(String html, int lastl) {

            String stripped = Utils.stripHTML(html);
            int nTextSize = stripped.length();
            return nTextSize == 0 && lastl == 8;
        }

        public boolean checkclipboard(String text) {

            if (text == null || text.isEmpty()) {
                return false;
            }
            Clipboard clipboard = Clipboard.getSystemClipboard();
            if (clipboard.getContentTypes().contains(DataFormat.HTML) || clipboard.getContentTypes().contains(DataFormat.PLAIN_TEXT)) {

                String clb;
                if (!clipboard.hasHtml()) {
                    clb = (String) clipboard.getContent(DataFormat.PLAIN_TEXT);
                    //strip empty lines
                    clb = clb.replaceAll("(?m)^[ \t]*\r?\n", "");
                    final ClipboardContent content = new ClipboardContent();
                    content.putString(clb);
                    clipboard.setContent(content);
                } else {
                    clb = (String) clipboard.getContent(DataFormat.HTML);
                    if (!Main.isFTClipboardData(clb)) {
                        if (!s.properties.getBoolean("allowHTML") && isPublic()) {
                            clb = Utils.stripHTML(clb);
                            Log.debug("checkclipboard: striped html = " + clb);
                            final ClipboardContent content = new ClipboardContent();
                            content.putString(clb);
                            clipboard.setContent(content);
                        } else {
                            FHTML = true;
                            try {
                                clb = Utils.toSafeHtml(clb);
                            } catch (Exception ex) {
                                Main.ErrorNotify(ex.getMessage(), getStage());
                                //after notification it is over
                                return true;
                            }
                            if (!clb.contains("</fhtml>") && isPublic()) {
                                clb = "<fhtml usr=" + s.getNick() + ">" + clb + "</fhtml>";
                            }
                            final ClipboardContent content = new ClipboardContent();
                            content.putHtml(clb);
                            clipboard.setContent(content);
                        }

                    }
                }
                return checktext(text + clb, "");
            }
            // clipboard holds neither HTML nor plain text
            return true;
        }

        public boolean checktext(String html, String lastl) {
            //check for line type emoticons

            String stripped = Utils.stripHTML(html).trim();
            String lastWord = Utils.getLastWord(stripped) + lastl;
            if (checkemoticons(html)) {
                return true;
            }

            int lines = stripped.split(System.getProperty("line.separator")).length;
            if (lines > 15) {
                AlertMsg(Main.i18n.tr("Too many Lines !"));
                return true;
            }
            int nTextSize = stripped.length();
            if (!FHTML && nTextSize > 1500) {
                AlertMsg(Main.i18n.tr("Line too long !"));
                JSEditRun("closepaste=true;");
                return true;
            }
            JSEditRun("closepaste=false;");

            //We intercept _
            //check the stem of the last string with form :string:
            String checkWord = "";
            if (lastWord.startsWith("_") && lastWord.length() > 3) {
                checkWord = lastWord.substring(1);
            } else if (lastWord.startsWith(":") && lastWord.endsWith(":") && lastWord.length() > 2) {
                checkWord = lastWord.substring(1, lastWord.length() - 1);
            }
            if (!checkWord.isEmpty()) {
                String strURL = PopupIcons.findIcon(checkWord);
                if (strURL != null) {
                    Log.debug("Icon image found: " + strURL);
                    Boolean sizeable = strURL.contains("basic/") || strURL.contains("bonus/") || strURL.contains("emoji");
                    String home = s.homedir + "home/img/emoticons/";
                    home = home.replace("\\", "/");
                    strURL = strURL.replace("{HOME}", home);
                    String imgNode;
                    if (strURL.toLowerCase().startsWith("http")) {
                        StringParser sp = new StringParser(strURL);
                        String sURL = sp.GetToken();
                        String sOrigin = sp.GetToken();
                        if (!s.properties.getBoolean("allowHTML") && isPublic()) {
                            imgNode = "<img src=\"" + sURL + "\" class=\"freezeframe\" data-origin=\"" + sOrigin + "\" title=\"" + checkWord + "\" style=\"max-height:128\"/>";
                        } else {
                            imgNode = "<img src=\"" + sURL + "\" class=\"freezeframe\" title=\"" + checkWord + "\" data-origin=\"" + sOrigin + "\" style=\"max-height:600\" />";
                        }
                    } else {
                        if (rmSmall.isSelected() && sizeable) {
                            imgNode = "<img class=\"ftimg\" src=\"" + strURL + "\" title=\"" + checkWord + "\" height=20 width=20/>";
                        } else if (rmMedium.isSelected() && sizeable) {
                            imgNode = "<img class=\"ftimg\" src=\"" + strURL + "\" title=\"" + checkWord + "\" height=24 width=24/>";
                        } else {
                            imgNode = "<img class=\"ftimg\" src=\"" + strURL + "\" title=\"" + checkWord + "\"/>";
                        }
                    }

                    final String script = "chatImageReplace('" + lastWord + "','" + imgNode + "')";

                    JSEditRun(script);
                    popup.add2Recent(strURL, checkWord);
                    return true;
                }
            }
            if ((stripped + lastl).equalsIgnoreCase("/su")) {
                String home = s.homedir + "home/css/img/";
                home = home.replace("\\", "/");
                String strImg = "file:/" + home + "console.png";
                if (!OSUtils.isWindows()) {
                    strImg = strImg.replace("file:/", "file:");
                }
                String imgNode = "<img class=ftimg src=\"" + strImg + "\"/>";
                String script = "chatImageReplace('/su','" + imgNode + "')";
                JSEditRun(script);
                return true;
            }
            if ((stripped + lastl).equalsIgnoreCase("/wh")) {
                String home = s.homedir + "home/css/img/";
                home = home.replace("\\", "/");
                String strImg = "file:/" + home + "whisper.png";
                if (!OSUtils.isWindows()) {
                    strImg = strImg.replace("file:/", "file:");
                }
                String imgNode = "<img class=ftimg alt='Whisper' src='" + strImg + "'/>";
                String script = "chatImageReplace(\"/wh\",\"" + imgNode + "\")";
                JSEditRun(script);
                return true;
            }

            return false;
        }

        public void log(String text) {

            Log.debug("Javascript: " + text);
        }

        public void setup() {
            Log.debug("Chat: setup called from JS!!");
            Platform.runLater(() -> {
                setupEditor();
            });
        }

    }


    public class ListTransferFutureImpl implements P2PFileClient.FileTransferFuture {

        private final String strUser;
        private final P2PFileClient listclient;

        public ListTransferFutureImpl(String strUser, P2PFileClient listclient) {
            this.strUser = strUser;
            this.listclient = listclient;
        }

        @Override
        public void onTransferError(FileTransfer transfer) {
            Platform.runLater(() -> {
                SystemMsg(Main.i18n.tr("Error getting the list from {0}", strUser));
            });
        }

        @Override
        public void onTransferComplete(FileTransfer transfer) {
            Main.setTransfersDirty();
            Platform.runLater(() -> {
                String strList = (transfer.tags.get("list").startsWith(strUser) ? "" : strUser + " ") + transfer.tags.get("list");
                String strPartial = transfer.tags.getBoolean("partial") ? Main.i18n.tr("Incomplete") : "";
                if (transfer.tags.getBoolean("isMeta")) {
                    strList += ".ftmeta";
                }
                SystemMsg(String.format(Main.i18n.tr("List arrived") + ": <span class=chatlink><a href=\"ftopia:list:%s\" title=\"" + Main.i18n.tr("click to view") + "\">%s</a> </span> %s", markupEscape(strList), markupEscape(strList), strPartial));
                Lists.OpenList(strList, FChannel, false);
                retrievedLists.put(strUser, strList);

            });
        }

        @Override
        public void onServerReady() {
            if (!DM.checkTransferReady(strUser, listclient)) {
                DM.checkLocalQueue(strUser, listclient);
            }
        }
    }


    public class NameComparator implements Comparator<Label> {

        @Override
        public int compare(Label t, Label t1) {
            return (t.getText().toLowerCase().compareTo(t1.getText().toLowerCase()));
        }

    }
}
