package garnono;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.norlenix.test.ProgramRun.field;
import static org.norlenix.test.ProgramRun.fx;
import static org.norlenix.test.ProgramRun.report;

import java.io.File;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Collection;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;

import javafx.application.Platform;
import javafx.event.ActionEvent;
import javafx.fxml.FXMLLoader;
import javafx.scene.Node;
import javafx.scene.Parent;
import javafx.scene.control.Button;
import javafx.scene.control.CheckBox;
import javafx.scene.control.ChoiceBox;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Label;
import javafx.scene.control.ListView;
import javafx.scene.control.TabPane;
import javafx.scene.control.TextArea;
import javafx.scene.control.TextField;
import javafx.scene.control.TreeItem;
import javafx.scene.input.Clipboard;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyEvent;
import javafx.scene.web.WebView;
import javafx.stage.Stage;
import javafx.stage.Window;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.norlenix.core.model.IconData;
import org.norlenix.core.model.MediaInfo;
import org.norlenix.core.model.Options;
import org.norlenix.core.model.Rooms;
import org.norlenix.core.model.Status;
import org.norlenix.core.network.client.NodeClient;
import org.norlenix.gui.WindowManager;
import org.norlenix.gui.dialogs.BrowserDialog;
import org.norlenix.gui.dialogs.CreateRoomDialog;
import org.norlenix.gui.dialogs.EnterCustomEmoticonDialog;
import org.norlenix.gui.dialogs.InputQueryDialog;
import org.norlenix.gui.dialogs.LoginDialog;
import org.norlenix.gui.dialogs.PreferencesAdvancedDialog;
import org.norlenix.gui.dialogs.RegistrationDialog;
import org.norlenix.gui.popup.PopupIcons;
import org.norlenix.stubs.StandInServer;
import org.norlenix.stubs.StandInStore;
import org.norlenix.test.ProgramRun;
import org.norlenix.test.TestSupport;

/**
 * My rooms, room properties, favourites, preferences, emoticons, the media player, the Windows sidebar, help
 * and the Facebook sign-in, from the program's start (GarnoNo.main in a second JVM, against the stand-in servers
 * of this one and the web stand-in in a third): a new user signs in with Facebook and goes through them.
 */
class MyRoomsAndDialogsJobsTest {

    /**
     * The child program's data folder.
     */
    @TempDir
    static Path home;
    @TempDir
    static Path web;

    static StandInServer server;
    /**
     * Filled once by run from the child's output and shared by every test below.
     */
    static final Map<String, String> result = new ConcurrentHashMap<>();

    @BeforeAll
    static void run() throws Exception {
        // Started first, because the child needs its registration port.
        server = TestSupport.standIn();
        int webPort = ProgramRun.freePort();
        Process webProcess = ProgramRun.web(webPort, web, new File("target/MyRoomsAndDialogsJobsTest-web.out"));
        try {
            // The child gets the data folder, the server's registration port and the web port.
            Process process = ProgramRun.program(Run.class, home, server.getRegPort(), webPort).start();
            // Reads the child's output into result.
            ProgramRun.read(process, "MyRoomsAndDialogsJobsTest-program", "", result);
            // The child is killed if it has not ended within 20 seconds after its output is read.
            if (!process.waitFor(20, TimeUnit.SECONDS))
                process.destroyForcibly();
        } finally {
            webProcess.destroy();
        }
        // "done" is reported only as the last step, so its absence means an earlier step threw or
        // timed out.
        assertNotNull(result.get("done"), "the program did not get to the end: see target/MyRoomsAndDialogsJobsTest-program.out");
    }

    @Test
    void facebookSignInRegistersTheProfileAndConnects() {
        // The nick and email come from the values the sign-in form is given in steps.
        assertEquals("true", result.get("logged"));
        assertEquals("Ann", result.get("nick"));
        assertEquals("ann@mail.example", result.get("email"));
    }

    @Test
    void myRoomsListsACreatedRoomAndRestoresItFromTheBackup() {
        // "restored" is the topic after a local overwrite and a restore from the backup file.
        assertEquals("true", result.get("listed"));
        assertEquals("true", result.get("backup"));
        assertEquals("Books we love", result.get("restored"));
    }

    @Test
    void roomPropertiesGoToTheNodeTheWallAndTheRoomHost() throws Exception {
        StandInStore.Room room = server.store.room("Readers");
        assertEquals("Books we love", room.topic);
        // The theme at index 3 of the theme box, together with the background colour the room's
        // view computes.
        assertEquals("midnightdream rgb(20, 26, 51)", result.get("roomTheme"));
        assertTrue(room.ops.contains("bob"), room.ops.toString());
        assertEquals("[carol]", room.helpers.toString());
        assertTrue(room.bans.containsKey("troll"));
        // bob is the owner after the ownership transfer confirmed with yes().
        assertEquals("bob", room.owner);
        String wall = Files.readString(web.resolve("walls/readers/room.properties"));
        assertTrue(wall.contains("flags=MW"), wall);
        assertEquals("true", result.get("keyCopied"));
        assertEquals("Vault talk", result.get("hostTopic"));
        // Text of the dialog titled Delete that shows after the node client is disconnected.
        assertEquals("You must be connected to delete public rooms", result.get("offlineDelete"));
    }

    @Test
    void aFavouriteIsJoinedAtStartUnderItsAlias() {
        assertEquals("true", result.get("autoJoined"));
        // Read from the window manager's data for Lobby once the auto-join has opened it.
        assertEquals("Hall", result.get("alias"));
    }

    @Test
    void preferencesAreSavedAndInEffect() {
        assertEquals("BlueSky", result.get("theme"));
        assertEquals("true", result.get("themeApplied"));
        // Reloaded from the saved status after the in-memory value was cleared.
        assertEquals("kids", result.get("parentalLock"));
    }

    @Test
    void anEmoticonIsPickedAndACustomOneAdded() {
        assertEquals("true", result.get("picked"));
        assertEquals("true", result.get("customAdded"));
    }

    @Test
    void thePlayerPlaysTheFirstMarkedItemOfASavedPlaylistAndItsSidebarListsAddsAndOpensThem() {
        assertEquals("true", result.get("playlistSaved"));
        assertEquals("[Default, Evening]", result.get("playlists"));
        assertEquals("[Evening]", result.get("playlistsFound"));
        // The playlist name and its item count: Default holds the one Tone item.
        assertEquals("Default 1", result.get("playlistOpened"));
        // The audio element's src in the player view ends with the tone item's file.
        assertTrue(result.get("playing").endsWith("/tone.wav"), result.get("playing"));
    }

    @Test
    void theWindowsSidebarListsFloatsAndDocksWindows() {
        assertTrue(result.get("tree").contains("|Help"), result.get("tree"));
        assertEquals("true", result.get("floated"));
        assertEquals("false", result.get("docked"));
        // After Help is closed while the sidebar floats.
        assertEquals("[|MediaPlayer, |PlayList, |Preferences]", result.get("floatingTree"));
        // After docking back and closing PlayList.
        assertEquals("[|MediaPlayer, |Preferences]", result.get("dockedTree"));
    }

    @Test
    void helpComesFromTheHelpHostAndOutsideLinksAskFirst() {
        assertTrue(result.get("help").contains("/help?Creatingaroom.html"), result.get("help"));
        assertEquals("http://127.0.0.1:9/outside", result.get("askedFor"));
    }

    /** The program's start in the child JVM, and what a user does with it there. */
    public static class Run {

        /**
         * Shared singletons the steps read and change directly.
         */
        static final Status s = Status.getInstance();
        static final Rooms rooms = Rooms.getInstance();

        // a handler of a view, as its button calls it
        static void click(Object controller, String handler) throws Exception {
            // Runs a named handler on the FX thread, as a click on its button would.
            fx(() -> invoke(controller, handler));
        }

        static Object invoke(Object controller, String handler) throws Exception {
            // getDeclaredMethod looks only in the controller's own class, so the handler must be
            // declared there and take one ActionEvent. The event passed is null.
            Method m = controller.getClass().getDeclaredMethod(handler, ActionEvent.class);
            m.setAccessible(true);
            return m.invoke(controller, (ActionEvent) null);
        }

        // answers the one-line question shown by InputQuery
        static Object answered;

        /**
         * Waits for an InputQueryDialog instance other than the last one answered, with a callback
         * set. This stops a dialog already answered from being answered again before the next
         * question opens. It then types the text and fires OK.
         */
        static void answer(String text) throws Exception {
            TestSupport.waitFor(() -> InputQueryDialog.me != null && InputQueryDialog.me != answered
                    && fx(() -> field(InputQueryDialog.me, "callback") != null || field(InputQueryDialog.me, "validatecallback") != null), 3000);
            answered = InputQueryDialog.me;
            fx(() -> {
                ((TextField) field(InputQueryDialog.me, "value")).setText(text);
                ((Button) field(InputQueryDialog.me, "btnOk")).fire();
                return null;
            });
        }

        /**
         * Waits for the yes/no dialog's static me and its callback, then fires its Yes button.
         */
        static void yes() throws Exception {
            Class<?> dialog = org.norlenix.gui.dialogs.InputYesNoDialog.class;
            TestSupport.waitFor(() -> fx(() -> field(dialog, "me") != null && field(field(dialog, "me"), "callback") != null), 3000);
            fx(() -> {
                ((Button) field(field(dialog, "me"), "btnYes")).fire();
                return null;
            });
        }

        /**
         * Searches every open window's scene for a web view whose current location contains the
         * given text. It returns the first match, or null if there is none.
         */
        static WebView webView(String location) {
            return fx(() -> {
                for (Window w : Window.getWindows())
                    if (w.getScene() != null)
                        for (Node n : w.getScene().getRoot().lookupAll(".web-view"))
                            if (((WebView) n).getEngine().getLocation() != null && ((WebView) n).getEngine().getLocation().contains(location))
                                return (WebView) n;
                return null;
            });
        }

        public static void main(String[] args) {
            // Runs every step through orExit.
            ProgramRun.orExit(Run::steps);
            // Ends the child JVM once the steps return, whatever UI threads are still running.
            System.exit(0);
        }

        static void steps() throws Exception {
            ProgramRun.startProgram();
            WindowManager WM = WindowManager.getInstance();

            // register with the Facebook sign-in
            click(LoginDialog.instance, "handleRegisterClickAction");
            // The register handler opens the registration dialog; its button then leads to the
            // sign-in page.
            TestSupport.waitFor(() -> RegistrationDialog.me != null, 5000);
            fx(() -> {
                ((Button) field(RegistrationDialog.me, "btnFBLogin")).fire();
                return null;
            });
            // Waits up to 10 seconds until the sign-in page has loaded a document with at least
            // one form.
            TestSupport.waitFor(() -> {
                WebView view = webView("/dialog/oauth");
                return view != null && fx(() -> view.getEngine().getDocument() != null
                        && view.getEngine().getDocument().getElementsByTagName("form").getLength() > 0);
            }, 10000);
            WebView signIn = webView("/dialog/oauth");
            // Fills the form's name and email by script and submits it; the nick and email
            // reported next come from these.
            fx(() -> signIn.getEngine().executeScript(
                    "document.forms[0].name.value='Ann'; document.forms[0].email.value='ann@mail.example'; document.forms[0].submit();"));
            // Waits up to 20 seconds for the node client to report a login.
            report("logged", TestSupport.waitFor(() -> s.nodeClient.isLogged(), 20000));
            report("nick", s.getNick());
            report("email", Options.getInstance().User.Email);

            // My Rooms lists the room created there
            fx(() -> {
                // My Rooms is opened before the room is created, so its list can show the new
                // room.
                WM.openMyRooms();
                return null;
            });
            TestSupport.waitFor(() -> MyRooms.me != null, 5000);
            fx(() -> {
                // The create-room dialog is shown modally in the main scene, so its fields are
                // looked up from the stage's root.
                GarnoNo.showModalMessage(FXMLLoader.load(CreateRoomDialog.class.getResource("CreateRoomDialog.fxml"), Main.i18n.getResources()));
                Node root = GarnoNo.stg.getScene().getRoot();
                ((TextField) root.lookup("#edtRoom")).setText("Readers");
                ((ComboBox<String>) root.lookup("#cbCategory")).setValue("technology");
                // The Create button is found by its text among the buttons two parents above the
                // room field.
                for (Node node : root.lookup("#edtRoom").getParent().getParent().lookupAll(".button"))
                    if ("Create".equals(((Button) node).getText())) ((Button) node).fire();
                return null;
            });
            // Reads MyRooms' private myrooms collection until it holds Readers, for up to 10
            // seconds.
            report("listed", TestSupport.waitFor(() -> fx(() -> ((Collection<?>) field(MyRooms.class, "myrooms")).contains("Readers")), 10000));
            // The room counts as joined once its chat exists and has a topic.
            TestSupport.waitFor(() -> Chat.allRooms.get("Readers") != null && fx(() -> field(Chat.allRooms.get("Readers"), "FTopic")) != null, 10000);

            // its properties, saved to the node and the wall; operators, helpers, bans
            TestSupport.waitFor(() -> !s.WallAuth.isEmpty(), 5000);
            fx(() -> {
                // Opens the room's properties; the next wait lasts until they are set up for
                // Readers.
                MyRooms.me.selectGUIRoom("Readers");
                return null;
            });
            TestSupport.waitFor(() -> RoomProperties.me != null && RoomProperties.isSetup("Readers"), 5000);
            Thread.sleep(500);
            // Sets topic, moderated, welcome messages and the theme at index 3, then saves.
            fx(() -> {
                ((TextField) field(RoomProperties.me, "edTopic")).setText("Books we love");
                ((CheckBox) field(RoomProperties.me, "chkModerated")).setSelected(true);
                ((CheckBox) field(RoomProperties.me, "chkMsgsShowWelcome")).setSelected(true);
                ((ComboBox<?>) field(RoomProperties.me, "cbTheme")).getSelectionModel().select(3);
                ((Button) field(RoomProperties.me, "btnSave")).fire();
                return null;
            });
            // the room's view takes the theme's colours
            WebView readers = (WebView) fx(() -> field(Chat.allRooms.get("Readers"), "chatView"));
            // Waits until the room's chat view computes the expected background colour, so the
            // report below reads a settled value.
            TestSupport.waitFor(() -> "rgb(20, 26, 51)".equals(fx(() -> readers.getEngine().executeScript("getComputedStyle(document.body).backgroundColor"))), 10000);
            report("roomTheme", fx(() -> rooms.get("Readers", "Theme") + " " + readers.getEngine().executeScript("getComputedStyle(document.body).backgroundColor")));
            // Each of these handlers asks one question, which answer fills: an operator, a helper
            // and a ban.
            click(RoomProperties.me, "handleAddOp");
            answer("bob");
            click(RoomProperties.me, "handleAddHelper");
            answer("carol");
            click(RoomProperties.me, "handleBan");
            answer("troll");
            fx(() -> {
                ((Button) field(MyRooms.me, "btnBackup")).fire();
                return null;
            });
            // The backup file's name is built from the nick under the data folder.
            report("backup", new File(s.home + "data/rooms-backup-" + s.getNick() + ".dat").exists());
            // The topic is overwritten locally so the restore must bring back the saved "Books we
            // love", not the current value.
            rooms.put("Readers", "topic", "scribbled");
            fx(() -> {
                MyRooms.Restore("Readers");
                return null;
            });
            report("restored", rooms.get("Readers", "topic"));
            fx(() -> {
                ((ListView<String>) field(RoomProperties.me, "lvOps")).getSelectionModel().select("bob");
                return null;
            });
            click(RoomProperties.me, "handleTransferOwnership");
            yes();

            // a secure-direct room: key generated and copied, the room hosted here gets the new topic
            String vault = s.getNick() + ":vault";
            rooms.put(vault, "Private", true);
            rooms.put(vault, "owner", s.getNick());
            fx(() -> {
                // Selected by its short name, with the flag set to true.
                MyRooms.selectEditRoom("vault", true);
                return null;
            });
            TestSupport.waitFor(() -> RoomProperties.isSetup("vault"), 5000);
            Thread.sleep(500);
            fx(() -> {
                ((CheckBox) field(RoomProperties.me, "chkSecureDirect")).fire();
                return null;
            });
            click(RoomProperties.me, "handleGenerateKey");
            click(RoomProperties.me, "handleCopyKey");
            // The clipboard text is checked for the marker the copied key carries.
            report("keyCopied", fx(() -> Clipboard.getSystemClipboard().getString().contains("Norlenix  Chat Key")));
            fx(() -> {
                // Entering the room makes it hosted here; its topic then shows in the room's chat.
                Main.EnterRoom(vault);
                return null;
            });
            TestSupport.waitFor(() -> Chat.allRooms.get(vault) != null && fx(() -> field(Chat.allRooms.get(vault), "FTopic")) != null, 15000);
            fx(() -> {
                ((TextField) field(RoomProperties.me, "edTopic")).setText("Vault talk");
                ((Button) field(RoomProperties.me, "btnSave")).fire();
                return null;
            });
            // Waits up to 5 seconds for the saved topic to reach the hosted room's chat.
            TestSupport.waitFor(() -> "Vault talk".equals(fx(() -> field(Chat.allRooms.get(vault), "FTopic"))), 5000);
            report("hostTopic", fx(() -> field(Chat.allRooms.get(vault), "FTopic")));

            // a favourite joined at the next start, under its alias
            rooms.put("Lobby", "Favourite", true);
            fx(() -> {
                MyRooms.selectFavourites("Lobby");
                return null;
            });
            TestSupport.waitFor(() -> FavouriteProperties.me != null, 5000);
            Thread.sleep(500);
            fx(() -> {
                FavouriteProperties.me.FNeedSave = true;   // as a click on the pane sets it
                ((CheckBox) field(FavouriteProperties.me, "chkJoin")).setSelected(true);
                ((TextField) field(FavouriteProperties.me, "edtAlias")).setText("Hall");
                ((Button) field(FavouriteProperties.me, "btnSave")).fire();
                return null;
            });
            // Called directly to run the auto-join, which opens Lobby from its saved favourite
            // settings.
            s.nodeClient.AutoJoinRooms();
            report("autoJoined", TestSupport.waitFor(() -> Chat.allRooms.get("Lobby") != null, 15000));
            report("alias", WM.windows.get("Lobby", "Alias"));

            // an emoticon picked into the editor, a custom one added
            Chat lobby = Chat.allRooms.get("Lobby");
            // Opens the emoticon popup; a click on an icon is then simulated with a file URL under
            // the program's home folder.
            click(lobby, "handleEmoticonsAction");
            Thread.sleep(500);
            fx(() -> {
                ((PopupIcons) field(lobby, "popup")).clicked("file:" + s.homedir + "home/img/emoticons/basic/smile.png", "smile");
                return null;
            });
            Thread.sleep(300);
            // getcurline is a script in the editor's page; its result should contain the picked
            // name.
            report("picked", fx(() -> ((String) ((WebView) field(lobby, "editView")).getEngine().executeScript("getcurline()")).contains("smile")));
            fx(() -> {
                // The custom emoticon dialog is loaded and shown modally, and its Add button is
                // found by text.
                Parent root = FXMLLoader.load(EnterCustomEmoticonDialog.class.getResource("EnterCustomEmoticonDialog.fxml"), Main.i18n.getResources());
                GarnoNo.showModalMessage(root);
                ((TextField) root.lookup("#edtURL")).setText("http://127.0.0.1:9/wink.png");
                ((TextField) root.lookup("#edtName")).setText("wink");
                for (Node node : root.lookupAll(".button"))
                    if ("Add".equals(((Button) node).getText())) ((Button) node).fire();
                return null;
            });
            // startsWith lets the stored entry carry more after the URL.
            report("customAdded", IconData.getInstance().CustomIcons.stream().anyMatch(i -> i.startsWith("http://127.0.0.1:9/wink.png")));

            // preferences, saved and in effect
            fx(() -> {
                // Preferences page 1 holds the theme choice box.
                WM.openPreferences(1);
                return null;
            });
            TestSupport.waitFor(() -> fx(() -> field(org.norlenix.gui.dialogs.PreferencesDialog.class, "me")) != null, 5000);
            Object prefs = fx(() -> field(org.norlenix.gui.dialogs.PreferencesDialog.class, "me"));
            fx(() -> {
                ((ChoiceBox<String>) field(prefs, "cbTheme")).setValue("BlueSky");
                return null;
            });
            click(prefs, "handleSaveAction");
            // Cleared in memory, then reloaded, so the reported value shows what was saved.
            Options.getInstance().GraphicTheme = "";
            Options.load();
            report("theme", Options.getInstance().GraphicTheme);
            // The main scene's stylesheets should name the chosen theme.
            report("themeApplied", fx(() -> GarnoNo.stg.getScene().getStylesheets().toString().contains("BlueSky")));
            fx(() -> {
                WM.openPreferences(2);
                return null;
            });
            TestSupport.waitFor(() -> fx(() -> field(PreferencesAdvancedDialog.class, "me")) != null, 5000);
            click(fx(() -> field(PreferencesAdvancedDialog.class, "me")), "handleParentalLock");
            answer("kids");
            // Cleared and reloaded like the theme, so only the saved lock is reported.
            s.ParentalLock = "";
            Status.load();
            report("parentalLock", Status.getInstance().ParentalLock);

            // a playlist saved, its first marked item played by the player sidebar
            fx(() -> {
                // Opens the playlist for Lobby and adds one audio item.
                PlayList.open("Lobby", "");
                MediaInfo tone = new MediaInfo();
                tone.name = "Tone";
                tone.URL = "http://127.0.0.1:9/tone.wav";
                tone.type = MediaInfo.MediaType.mtAudio;
                PlayList.Add(tone);
                return null;
            });
            Object playList = fx(() -> field(PlayList.class, "me"));
            // Marks every item, so the play handler starts the first marked one.
            click(playList, "handleSelectAll");
            click(playList, "handleSaveAction");
            // Saving writes Default.ftplaylist under the playlist folder of home.
            report("playlistSaved", new File(s.home + "playlist/Default.ftplaylist").exists());
            click(playList, "handlePlayAction");
            Thread.sleep(1000);
            // Reads the src of the player page's audio element after a one-second pause.
            report("playing", fx(() -> ((WebView) field(field(MediaPlayer.class, "me"), "wvPlayer")).getEngine()
                    .executeScript("document.getElementById('audio').src")));

            // the player sidebar lists the saved playlists, those its search matches; Add starts one, Edit opens one
            Object player = fx(() -> field(MediaPlayer.class, "me"));
            ListView<?> sidebarLists = (ListView<?>) fx(() -> field(player, "lstLists"));
            ComboBox<?> editing = (ComboBox<?>) fx(() -> field(playList, "listName"));
            click(player, "handleAddListAction");
            // Answers the new-list question; the wait that follows lasts until the playlist editor
            // shows Evening.
            answer("Evening");
            TestSupport.waitFor(() -> fx(() -> "Evening".equals(editing.getValue())), 5000);
            report("playlists", fx(() -> sidebarLists.getItems().toString()));
            fx(() -> {
                TextField search = (TextField) field(player, "searchField");
                search.setText("ev");
                // The text is set and a key-press fired on the field, as typing would do. The
                // expected [Evening] for "ev" means the filter ignores case.
                search.fireEvent(new KeyEvent(KeyEvent.KEY_PRESSED, "e", "e", KeyCode.E, false, false, false, false));
                return null;
            });
            report("playlistsFound", fx(() -> sidebarLists.getItems().toString()));
            // After the search is cleared, the first list (Default) is selected and opened in the
            // editor.
            click(player, "handleSearchClearAction");
            fx(() -> {
                sidebarLists.getSelectionModel().select(0);
                return null;
            });
            click(player, "handleViewListAction");
            report("playlistOpened", fx(() -> editing.getValue() + " " + ((javafx.scene.control.TableView<?>) field(playList, "tbPlayList")).getItems().size()));

            // the Windows sidebar: a window opened while another sidebar showed is in its tree; float and dock a room
            fx(() -> {
                // Player and help open before the Windows sidebar is shown, so Help must already
                // sit in its tree.
                Main.ShowPlayer();
                WM.openHelp("Creatingaroom");
                Main.me.ShowWindows();
                return null;
            });
            report("tree", fx(() -> ((TreeItem<String>) field(Windows.instance, "itemOthers")).getChildren().stream()
                    .map(TreeItem::getValue).toList()));
            // The first pass floats #Lobby and the second docks it back, each through the private
            // floatSelecteWindows on the selected tree item.
            for (int i = 0; i < 2; i++) {
                fx(() -> {
                    TreeItem<String> chats = (TreeItem<String>) field(Windows.instance, "itemChats");
                    for (TreeItem<String> item : chats.getChildren())
                        if (item.getValue().equals("#Lobby"))
                            ((javafx.scene.control.TreeView<String>) field(Windows.instance, "tvWindows")).getSelectionModel().select(item);
                    Method m = Windows.class.getDeclaredMethod("floatSelecteWindows");
                    m.setAccessible(true);
                    m.invoke(Windows.instance);
                    return null;
                });
                Thread.sleep(500);
                report(i == 0 ? "floated" : "docked", WM.isFloating("#Lobby"));
            }

            // help from the help host; a link outside asks first
            TestSupport.waitFor(() -> BrowserDialog.me != null, 5000);
            Thread.sleep(1000);
            // The help browser's location should point at the help host's page for the topic.
            report("help", fx(() -> ((WebView) field(BrowserDialog.me, "browser")).getEngine().getLocation()));
            fx(() -> {
                // A link outside the program shows a confirmation, and its URL label is read from
                // the main scene.
                Main.handleURL("http://127.0.0.1:9/outside");
                return null;
            });
            Thread.sleep(500);
            report("askedFor", fx(() -> ((Label) GarnoNo.stg.getScene().getRoot().lookup("#lblURL")).getText()));

            // the Windows sidebar floated in its own window and docked back keeps its tree current
            Callable<Object> others = () -> ((TreeItem<String>) field(Windows.instance, "itemOthers")).getChildren().stream()
                    .map(TreeItem::getValue).toList();
            // Hides the confirmation, then floats the sidebar and closes Help while it floats.
            fx(() -> {
                GarnoNo.hideModalMessage();
                return null;
            });
            click(Windows.instance, "handleFloatWindow");
            fx(() -> {
                WM.close("|Help");
                return null;
            });
            report("floatingTree", fx(others));
            // The second float call docks the sidebar back; PlayList is then closed and the
            // sidebar shown again.
            click(Windows.instance, "handleFloatWindow");
            fx(() -> {
                WM.close("|PlayList");
                Main.me.ShowWindows();
                return null;
            });
            report("dockedTree", fx(others));

            // deleting a public room while offline is refused
            fx(() -> {
                GarnoNo.hideModalMessage();
                MyRooms.selectEditRoom("Readers", false);
                return null;
            });
            Thread.sleep(500);
            // Disconnected first, so the delete is tried while offline.
            s.nodeClient.disconnect();
            // runLater, not fx, so this thread does not wait for the handler, which opens the
            // Delete dialog.
            Platform.runLater(() -> {
                try {
                    invoke(RoomProperties.me, "handleDeleteRoomAction");
                } catch (Exception ex) {
                    throw new RuntimeException(ex);
                }
            });
            // Waits for a stage titled Delete, then reads its content label and closes it.
            TestSupport.waitFor(() -> fx(() -> Window.getWindows().stream().anyMatch(w -> w instanceof Stage && "Delete".equals(((Stage) w).getTitle()))), 5000);
            report("offlineDelete", fx(() -> {
                for (Window w : Window.getWindows())
                    if (w instanceof Stage && "Delete".equals(((Stage) w).getTitle())) {
                        String text = ((Label) w.getScene().getRoot().lookup(".content")).getText();
                        ((Stage) w).close();
                        return text;
                    }
                return null;
            }));

            // Reported last, so run can tell that every step above finished.
            report("done", true);
        }
    }
}
