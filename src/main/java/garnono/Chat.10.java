/*
 * Controls one chat room window. initialize wires up the toolbar, user table, key handlers and
 * mention badge. setupChatClient then picks a P2P or FTN chat client, registers the room in
 * allRooms and attaches two listeners. The chat client listener turns network events (welcome,
 * room data, status, disconnect, redirect, messages, voice) into system messages and room state,
 * and hands JavaFX work to Platform.runLater. The node client listener drives the periodic work
 * done on each tick: user list refresh, bot idle talk and the attend state. Both listeners and the
 * UI handlers share the host fields, the reconnect flags and the last-activity timestamps.
 */
package garnono;

import java.net.URL;
import java.nio.ByteBuffer;
import java.sql.Timestamp;
import java.util.HashMap;
import java.util.ResourceBundle;
import java.util.TimerTask;
import javafx.application.Platform;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.geometry.Insets;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.CheckMenuItem;
import javafx.scene.control.ColorPicker;
import javafx.scene.control.Label;
import javafx.scene.control.MenuButton;
import javafx.scene.control.MenuItem;
import javafx.scene.control.RadioMenuItem;
import javafx.scene.control.SplitPane;
import javafx.scene.control.TableView;
import javafx.scene.control.TextField;
import javafx.scene.control.Tooltip;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyEvent;
import javafx.scene.layout.AnchorPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.StackPane;
import javafx.scene.paint.Color;
import javafx.scene.web.WebView;
import org.norlenix.core.model.Options;
import org.norlenix.core.model.Rooms;
import org.norlenix.core.model.Status;
import org.norlenix.core.model.User;
import org.norlenix.core.network.Base;
import org.norlenix.core.network.client.ChatClient;
import org.norlenix.core.network.client.FTNChatClient;
import org.norlenix.core.network.client.P2PChatClient;
import org.norlenix.core.util.Log;
import org.norlenix.core.util.StringParser;
import org.norlenix.core.util.TagValues;
import org.norlenix.core.util.Utils;
import org.norlenix.gui.ChatUser;
import org.norlenix.gui.Tools;
import org.norlenix.gui.WindowManager;

public class Chat implements Initializable {
   /** Constants */
    public static final HashMap<String, Chat> allRooms = new HashMap<>();


    /** GUI Nodes */
   final Node imgFont = new ImageView(new Image(Chat.class.getResourceAsStream("images/style.png")));
   final Node imgEmoticon = new ImageView(new Image(Chat.class.getResourceAsStream("images/emoticon.png")));
   final Node imgIndex = new ImageView(new Image(Chat.class.getResourceAsStream("images/16index.png")));
   final Image imgMic = new Image(Chat.class.getResourceAsStream("images/mic3.png"));
   final Image imgMentions = new Image(Chat.class.getResourceAsStream("images/upchat.png"));

   private final ColorPicker colorPicker = new ColorPicker();
   /**
    * Set in initialize to the most recently initialized Chat controller; setupChatClient registers
    * this value in allRooms.
    */
   private static Chat instance;

      /** Nick List fields */
   private final ObservableList<ChatUser> userList = FXCollections.observableArrayList();

   /** Chat Client fields */
   private ChatClient chatClient;
   /**
    * Channel name used as the key for both listeners, for allRooms and for the stored room
    * password.
    */
   private String FChannel;
   private String FPassword = "";
   private String FHost = "";
   private String FHostIP = "";
   private String FHostLocalIP = "";
   private String FHostFlags = "";
   /**
    * A redirect overwrites FHost, FHostIP and FPort before the client is rebuilt from them.
    */
   private int    FPort = 0;

   private String FTopic, FMode;
   private String FontColor;
   private String FOwnIP = "";

   public TagValues joinTags;
   /**
    * Counts node ticks; only every fifteenth tick can trigger an automatic user refresh.
    */
   private Integer FTickCount = 0;
   private User FUser;
   private Boolean FSecureDirect = false;
   private Boolean FPrivateRoom   = false;
   /**
    * Set by the tick refresh so that the cnLogged it causes prints no entrance message; cnLogged
    * clears it again.
    */
   private Boolean FRefreshingUsers = false;
   /**
    * Set on cnReconnecting and cnRedirect; while true, the entering and entered messages and the
    * auto-join check after cnSetData are skipped.
    */
   private Boolean FReconnecting  = false;
   /**
    * Collects cnVarsData payloads; each arrival is appended, never replacing earlier data.
    */
   private final TagValues roomVars = new TagValues();
   /**
    * FLastChat feeds the bot idle timer and FLastMsg gates the automatic refresh; both start at
    * construction time.
    */
   private Timestamp FLastChat = Utils.now(), FLastMsg = Utils.now();
   private int FMessageCount = 0;



     @FXML
    private AnchorPane pnlUsers;
    @FXML
    private AnchorPane pnlEditor;
     final Options o = Options.getInstance();
     final Status s = Status.getInstance();
    static final Rooms rooms = Rooms.getInstance();
    static final WindowManager WM = WindowManager.getInstance();

    @FXML
    private Button btnMessages;
    @FXML
    private Button btnEmoticons;
    @FXML
    private Button btnVoice;

     @FXML
     private Button btnIndex;

     @FXML
     private Button btnMentions;
    private final Label lblMentionCounter = new Label();

   @FXML
    private Button btnA;
   @FXML
   private Button btnB;
   @FXML
    private HBox chatToolbar;

    @FXML
    private CheckMenuItem chkBold;

   /** Font menu */
    @FXML
    private RadioMenuItem rmItalic;

   @FXML
   private RadioMenuItem rmNormal;

   @FXML
   private RadioMenuItem rmVeryLarge;

   @FXML
   private RadioMenuItem rmLarge;

    @FXML
    private RadioMenuItem rmMedium;

   @FXML
    private RadioMenuItem rmSmall;

   @FXML
    private WebView editView;
    @FXML
    private TableView tbUsers;
    @FXML
    private TextField searchField;
    @FXML
    private MenuButton fontMenu;
    @FXML
    private MenuButton actions;
    @FXML
    private AnchorPane chatWindow;

    /**
     * False until the editor is set up; cnSetData calls setupEditor as a backup while it is still
     * false.
     */
    private Boolean FEditorSetup = false;
    private OllamaClient botClient = null;

    /**
     * Maps a key name to the custom menu item that checkCustomMenuAccelerators triggers.
     */
    private final HashMap<String, MenuItem> accels = new HashMap<>();
    /**
     * Turned false by fixHiding so that the next fixShowing rebuilds the custom messages exactly
     * once.
     */
    private Boolean FAdjustDone = true;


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
       if (FHostIP.equals("127.0.0.1") && !FSecureDirect) { // private chats on localhost
         FHostIP = "192.168.5.132";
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
                  // Voice data is handled on the listener's own thread, not through runLater.
                  case cnVoiceData -> VoicePostArrived(strRequest);
                  case cnClose -> Platform.runLater(() -> WM.close("#" + FChannel));
                  default -> Log.error("Listener for " + FChannel + " UNKNOWN event: " + event);
              }
          }
          @Override
          public void onVoiceBlock(int nBlockId, ByteBuffer block, boolean last) {
              VoiceBlockArrived(nBlockId,block,last);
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
       colorPicker.setOnAction(e -> onColorPickerAction(e));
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
                String sMessages = Utils.webRequest("https://messages.example/wall/index.php/websvc/getMessageCount",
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
               chatWindow.setOnKeyPressed((KeyEvent ke) -> onChatWindowKeyPressed(ke)));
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

}
