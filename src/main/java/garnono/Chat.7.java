/*
 * Builds and drives the context menus of a chat room view. It wraps the dispatchers of the chat
 * and edit WebViews so that right-clicks open custom menus, and it copies the FXML-injected action
 * items into a user context menu. It turns sound files under the home sounds folder into a
 * sound-pack menu whose entries send sound lines. It also converts emoticon tokens into img tags
 * and parses the shared custom-messages text into menu items with Alt accelerators. FChannel,
 * FUser and the FXML fields must be set before setupMenus runs, and FMenusSet makes that setup
 * happen only once per instance.
 */
package garnono;
import java.io.File;
import java.io.IOException;
import java.nio.file.FileVisitResult;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.SimpleFileVisitor;
import java.nio.file.attribute.BasicFileAttributes;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import javafx.event.ActionEvent;
import javafx.event.Event;
import javafx.event.EventDispatchChain;
import javafx.event.EventDispatcher;
import javafx.event.EventHandler;
import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.geometry.Pos;
import javafx.scene.Group;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.CheckBox;
import javafx.scene.control.CheckMenuItem;
import javafx.scene.control.ContextMenu;
import javafx.scene.control.Label;
import javafx.scene.control.Menu;
import javafx.scene.control.MenuButton;
import javafx.scene.control.MenuItem;
import javafx.scene.control.RadioMenuItem;
import javafx.scene.control.ScrollPane;
import javafx.scene.control.Separator;
import javafx.scene.control.SeparatorMenuItem;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.input.DragEvent;
import javafx.scene.input.KeyCombination;
import javafx.scene.input.MouseButton;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.TilePane;
import javafx.scene.web.WebView;
import javafx.stage.WindowEvent;

import org.controlsfx.control.PopOver;
import org.norlenix.core.model.Options;
import org.norlenix.core.model.Rooms;
import org.norlenix.core.model.Status;
import org.norlenix.core.model.User;
import org.norlenix.core.network.Base;
import org.norlenix.core.util.Log;
import org.norlenix.core.util.StringParser;
import org.norlenix.core.util.Utils;
import org.norlenix.gui.IconImage;
import org.norlenix.gui.Tools;
import org.norlenix.gui.WindowManager;
import org.norlenix.gui.popup.PopupIcons;

public class Chat implements Initializable {

    final Image imgSound = IconImage.get("sound.mp3");
    final Image imgSoundPack = new Image(Chat.class.getResourceAsStream("images/16foldersound.png"));
    final Image imgSoundRecordings = new Image(Chat.class.getResourceAsStream("images/16player.png"));
    final ImageView imgClose = new ImageView(new Image(Chat.class.getResourceAsStream("images/window-close.png")));

    private String FChannel;
    private User FUser;
    /**
     * Per-room flags: setupMenus loads FLog, FBeep and FHideImages from the room's properties,
     * while FOverride keeps its initial false.
     */
    private Boolean FBeep = false;
    private Boolean FLog = false;
    private Boolean FOverride = false;
    private Boolean FHideImages = false;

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

    @FXML
    private Menu mnuOperator;
    @FXML
    private MenuItem mnuEditRoomProps;
    @FXML
    private MenuItem mnuStopBot;
    @FXML
    private MenuItem miWhisper;
    @FXML
    private MenuItem miWhisperLock;
    @FXML
    private MenuItem miEditNotes;
    @FXML
    private MenuItem miProfile;
    @FXML
    private Menu mnuCustomMessages;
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
    private MenuItem miPrivateChat;
    @FXML
    private WebView chatView, editView;
    @FXML
    private MenuButton actions;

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

    /**
     * cmChat belongs to the chat view, cmEdit to the edit view, and cmUser is built from copies of
     * the FXML user actions.
     */
    final ContextMenu cmChat = new ContextMenu(), cmUser = new ContextMenu(), cmEdit = new ContextMenu();

    /**
     * cmOperator gets its items from the FXML operator menu, cmCustomMessages from
     * mnuCustomMessages, and cmSounds is rebuilt by setSoundsMenu.
     */
    final Menu cmOperator = new Menu(Main.i18n.tr("Operator")), mnuInvite = new Menu(Main.i18n.tr("Invite")),
            cmCustomMessages = new Menu(Main.i18n.tr("Custom Messages")),
            cmSounds = new Menu(Main.i18n.tr("Sounds"));

    /**
     * Kept as a field, unlike the other check items, which are local to setupMenus.
     */
    final CheckMenuItem cmLog = new CheckMenuItem(Main.i18n.tr("Log"));

    /**
     * Set at the start of setupMenus so that repeated calls return at once and never add the menu
     * items or dispatchers twice.
     */
    Boolean FMenusSet = false;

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
        cmFreeze.setOnAction(e -> onFreezeChat(cmFreeze, e));
        MenuItem cmClear = new MenuItem(Main.i18n.tr("Clear"));
        cmClear.setOnAction(e -> onClearChat(e));
        cmLog.setSelected(FLog);
        cmLog.setOnAction(e -> onLogToggled(e));
        final CheckMenuItem cmBeep = new CheckMenuItem(Main.i18n.tr("Beep"));
        cmBeep.setSelected(FBeep);
        cmBeep.setOnAction((ActionEvent e) -> onBeepToggled(cmBeep, e));
        final CheckMenuItem cmHideImages = new CheckMenuItem(Main.i18n.tr("Hide Images"));
        cmHideImages.setSelected(FHideImages);
        cmHideImages.setOnAction((ActionEvent e) -> onHideImagesToggled(cmHideImages, e));

        final CheckMenuItem cmOverride = new CheckMenuItem(Main.i18n.tr("Override chat theme"));
        cmOverride.setSelected(FOverride);
        cmOverride.setOnAction((ActionEvent e) -> onOverrideToggled(cmOverride, e));

        MenuItem cmChatCopy = new MenuItem(Main.i18n.tr("Copy"));
        cmChatCopy.setOnAction(e -> onChatCopy(e));

        /*  Contextual menu for WebView editing  */
        MenuItem cmCopy = new MenuItem(Main.i18n.tr("Copy"));
        cmCopy.setOnAction(e -> onEditCopy(e));

        MenuItem cmPaste = new MenuItem(Main.i18n.tr("Paste"));
        cmPaste.setOnAction(e -> onEditPaste(e));

        // The copy and paste items are handed to the showing handlers so those handlers can work
        // on them each time a menu opens.
        cmChat.setOnShowing(e -> onChatMenuShowing(cmChatCopy, e));
        cmEdit.setOnShowing(e -> onEditMenuShowing(cmCopy, cmPaste, e));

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

        actions.showingProperty().addListener((observable, oldValue, newValue) -> onActionsShowingChanged(observable, oldValue, newValue));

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

    /* sound files found below home/sounds, grouped by folder; shared by all chats and scanned only while empty */

    static final HashMap<String, ArrayList<String>> soundPacks = new HashMap<>();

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
        mnuRecordings.setOnAction(e -> onRecordingsMenu(e));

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
            mnu.setOnAction(e -> onSoundPackMenu(folder, pop, e));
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
            butClose.setOnAction((e) -> onSoundPackClose(pop, e));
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
            cmItem.setOnAction((ActionEvent e) -> onRecentSound(path, e));
            // Every entry goes in at the same index, soundPacks.size(), so each one is placed
            // before the one inserted before it and the menu shows s.RecentSounds in reverse
            // order.
            cmSounds.getItems().add(soundPacks.size(), cmItem);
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
     * Maps each lowercased accelerator key to its custom-message item; it is cleared on every
     * rebuild.
     */
    private final HashMap<String, MenuItem> accels = new HashMap<>();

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
                cmItem.setOnAction(e -> onCustomMessage(strMsg, e));
                mnuCustomMessages.getItems().add(cmItem);
            }

            // A separator and the "Edit Custom Messages" item always end the menu, and the
            // finished menu is then copied into the user context menu's submenu.
            MenuItem cmItem = new MenuItem(Main.i18n.tr("Edit Custom Messages"));
            cmItem.setOnAction(e -> onEditCustomMessages(e));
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
}
