/*
 * Runs the chat program's main in a child JVM against a server prepared in this JVM, drives the
 * user interface there step by step, and checks the results the child reports. The @BeforeAll
 * method seeds the server, starts the child with Run as its entry point, collects the reported
 * key/value pairs into result and waits for the child to end. Each @Test only reads keys from
 * result. The steps in Run.steps depend on their order: deleting "Java Talk" needs it created
 * first, and the last Technology check expects it gone.
 */
package garnono;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.norlenix.test.ProgramRun.field;
import static org.norlenix.test.ProgramRun.fx;
import static org.norlenix.test.ProgramRun.report;
import static org.norlenix.test.ProgramRun.users;

import java.nio.file.Path;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import javafx.fxml.FXMLLoader;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.ComboBox;
import javafx.scene.control.TableView;
import javafx.scene.control.TextField;
import javafx.scene.control.TreeItem;
import javafx.scene.control.TreeView;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyEvent;

import org.controlsfx.control.NotificationPane;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.norlenix.core.model.ChannelList;
import org.norlenix.core.model.Rooms;
import org.norlenix.core.model.Status;
import org.norlenix.core.network.client.ChatClient;
import org.norlenix.core.network.client.FTNChatClient;
import org.norlenix.gui.Room;
import org.norlenix.gui.WindowManager;
import org.norlenix.gui.dialogs.CreateRoomDialog;
import org.norlenix.stubs.StandInServer;
import org.norlenix.stubs.StandInStore;
import org.norlenix.test.ProgramRun;
import org.norlenix.test.TestSupport;

/**
 * The public rooms from the program's start (GarnoNo.main in a second JVM, against the stand-in servers of this
 * one): log in, create a room, find it in the Rooms tab (categories, full list, each category, search, room
 * info), be joined to it on the room server, a room that doesn't exist, a private room, delete the room.
 */
class RoomJobsTest {

    @TempDir
    static Path home;

    /**
     * Keys are the names the child passes to report, and the tests compare the values as strings,
     * for example "true" for a boolean and "[alice]" for a collection.
     */
    static final Map<String, String> result = new ConcurrentHashMap<>();

    @BeforeAll
    static void run() throws Exception {
        StandInServer server = TestSupport.standIn();
        // Holds the server object's monitor while its account and store data are changed.
        synchronized (server) {
            TestSupport.account("alice", "pass1");
            // a room only the full list has at login (not featured)
            StandInStore.Room chess = new StandInStore.Room();
            // Chess is given a name and category but no featured mark, so the test expects it in
            // fullList while "featured" stays just [Lobby].
            chess.name = "Chess";
            chess.category = "Games";
            server.store.data.rooms.put("chess", chess);
        }
        // The child gets the server's registration port and a free port, plus the temporary home.
        Process process = ProgramRun.program(Run.class, home, server.getRegPort(), ProgramRun.freePort()).start();
        // Output of the child is read under the name RoomJobsTest-program, which also names the
        // log file cited in the assertion below.
        ProgramRun.read(process, "RoomJobsTest-program", "", result);
        // A child still running after 20 seconds is killed, and the check of "done" then fails.
        if (!process.waitFor(20, TimeUnit.SECONDS))
            process.destroyForcibly();
        // "done" is reported only after every step, so its absence means a step threw or timed
        // out.
        assertNotNull(result.get("done"), "the program did not get to the end: see target/RoomJobsTest-program.out");
    }

    @Test
    void loggedInWithTheNodeListAskedOfTheRegistrationServer() {
        assertEquals("true", result.get("logged"));
    }

    @Test
    void theRoomsTabListsCategoriesTheFullListEachCategoryAndSearches() {
        // Of these categories and rooms, only Chess in Games is added in this file.
        assertEquals("[Friends, Games, Music, Technology]", result.get("categories"));
        assertEquals("[Chess, Lobby]", result.get("fullList"));
        assertEquals("[Java Talk]", result.get("technology"));
        assertEquals("[Lobby]", result.get("featured"));
        // Safe rooms lists all three, including the room created during the run.
        assertEquals("[Chess, Java Talk, Lobby]", result.get("safe"));
        assertEquals("[Java Talk]", result.get("search"));
        assertEquals("Welcome to the lobby", result.get("roomInfo"));
    }

    @Test
    void aCreatedRoomIsJoinedOnTheRoomServerThenDeleted() {
        assertEquals("true", result.get("created"));
        assertEquals("[alice]", result.get("createdUsers"));
        assertEquals("[]", result.get("afterDelete"));
        assertEquals("false", result.get("chatAfterDelete"));
    }

    @Test
    void aRoomThatDoesNotExistIsAnswered() {
        assertEquals("The room #Nowhere does not exist", result.get("nowhere"));
    }

    @Test
    void aPrivateRoomIsOpenedByItsOwner() {
        assertEquals("true", result.get("private"));
        assertEquals("[alice]", result.get("privateUsers"));
    }

    /** The program's start in the child JVM, and what a user does with it there. */
    public static class Run {

        /**
         * Used only to reach nodeClient for the room info request.
         */
        static final Status s = Status.getInstance();

        // the rooms the Rooms tab shows, sorted
        static String shown() throws Exception {
            // Reads the table on the FX thread; sorting by name makes the string independent of
            // the table's row order.
            return TestSupport.onFx(() -> {
                TableView<?> table = (TableView<?>) field(RoomBrowser.instance, "rooms");
                return table.getItems().stream().map(r -> ((Room) r).getName()).sorted().collect(Collectors.toList()).toString();
            });
        }

        // selects a category of the Rooms tab as a click would, waits for the server's answer
        static String category(String path) throws Exception {
            TestSupport.onFx(() -> {
                // Walks the path from rootItem one segment at a time: "Categories/Technology"
                // moves to the child "Categories" and then to its child "Technology". A segment
                // with no matching child leaves item unchanged, so the parent would be selected.
                TreeItem<String> item = (TreeItem<String>) field(RoomBrowser.instance, "rootItem");
                for (String name : path.split("/"))
                    for (TreeItem<String> child : item.getChildren())
                        if (child.getValue().equals(name)) item = child;
                ((TreeView<String>) field(RoomBrowser.instance, "browser")).getSelectionModel().select(item);
                // Besides selecting the tree item, selectCategory is called directly with true, as
                // a click would cause.
                RoomBrowser.instance.selectCategory(item, true);
                return null;
            });
            // A fixed pause, not a polled condition; an answer arriving later than 700 ms leaves
            // the previous list in the table.
            Thread.sleep(700);
            return shown();
        }

        static boolean inRoom(String room) {
            // A room counts as joined only if a client exists for that name and reports itself
            // connected.
            ChatClient client = FTNChatClient.GetChatClient(room);
            return client != null && client.IsConnected();
        }

        static String notice() {
            return fx(() -> ((NotificationPane) field(GarnoNo.stg, "notifPane")).getText());
        }

        public static void main(String[] args) {
            ProgramRun.orExit(() -> steps(args));
        }

        static void steps(String[] args) throws Exception {
            ProgramRun.startProgram();
            ProgramRun.login("alice", "pass1");
            // Chess is known only from the full list, so its arrival shows the full list was
            // received before its names are reported.
            TestSupport.waitFor(() -> ChannelList.getInstance().getItem("Chess") != null, 5000);
            report("fullList", toMap(ChannelList.getInstance()).keySet());
            TestSupport.waitFor(() -> RoomBrowser.getCategories().contains("Technology"), 5000);
            report("categories", TestSupport.onFx(() -> {
                // itemCat is the tree node whose children are the category names.
                TreeItem<String> cats = (TreeItem<String>) field(RoomBrowser.instance, "itemCat");
                return cats.getChildren().stream().map(TreeItem::getValue).sorted().collect(Collectors.toList()).toString();
            }));

            // create a public room: the program enters it on the room server
            TestSupport.waitFor(() -> !GarnoNo.isModalVisible(), 5000);
            TestSupport.onFx(() -> {
                // The category is set as lowercase "technology" while the tree shows "Technology".
                GarnoNo.showModalMessage(FXMLLoader.load(CreateRoomDialog.class.getResource("CreateRoomDialog.fxml"), Main.i18n.getResources()));
                Node root = GarnoNo.stg.getScene().getRoot();
                ((TextField) root.lookup("#edtRoom")).setText("Java Talk");
                ((ComboBox<String>) root.lookup("#cbCategory")).setValue("technology");
                // Buttons are searched two parents above the room name field and matched by their
                // text, so a label other than "Create" fires nothing.
                for (Node node : root.lookup("#edtRoom").getParent().getParent().lookupAll(".button"))
                    if ("Create".equals(((Button) node).getText())) ((Button) node).fire();
                return null;
            });
            // Up to 15 seconds for the connection; the user list may fill only after it, hence the
            // second wait.
            report("created", TestSupport.waitFor(() -> inRoom("Java Talk"), 15000));
            TestSupport.waitFor(() -> !users("Java Talk").isEmpty(), 5000);
            report("createdUsers", users("Java Talk"));

            report("technology", category("Categories/Technology"));
            report("featured", category("Featured"));
            report("safe", category("Safe rooms"));
            TestSupport.onFx(() -> {
                TextField search = (TextField) field(RoomBrowser.instance, "SearchBox");
                search.setText("jav");
                // Setting the text alone is not enough; the key press event is what the search
                // reacts to here, and "jav" matches only Java Talk.
                search.fireEvent(new KeyEvent(KeyEvent.KEY_PRESSED, "a", "a", KeyCode.A, false, false, false, false));
                return null;
            });
            report("search", shown());

            // Clearing the description first means a non-empty one can only come from the answer
            // to getChannelInfo.
            ChannelList.getInstance().getItem("Lobby").desc = "";
            s.nodeClient.getChannelInfo("Lobby");
            TestSupport.waitFor(() -> !ChannelList.getInstance().getItem("Lobby").desc.isEmpty(), 5000);
            report("roomInfo", ChannelList.getInstance().getItem("Lobby").desc);

            // a room that doesn't exist, as a room link asks for it
            TestSupport.onFx(() -> {
                // Opens the link as the program would from outside, for a room the server does not
                // have.
                Main.handleURL("ftopia:chat:Nowhere");
                return null;
            });
            TestSupport.waitFor(() -> "The room #Nowhere does not exist".equals(notice()), 5000);
            report("nowhere", notice());

            // a private room of My Rooms, entered by its owner
            Rooms rooms = Rooms.getInstance();
            // Marks the room private and owned by alice in My Rooms before it is entered.
            rooms.put("alice:secret", "Private", true);
            rooms.put("alice:secret", "owner", "alice");
            TestSupport.onFx(() -> {
                Main.EnterRoom("alice:secret");
                return null;
            });
            report("private", TestSupport.waitFor(() -> inRoom("alice:secret"), 15000));
            TestSupport.waitFor(() -> !users("alice:secret").isEmpty(), 5000);
            report("privateUsers", users("alice:secret"));

            // delete the public room from My Rooms
            TestSupport.onFx(() -> {
                WindowManager.getInstance().openMyRooms();
                return null;
            });
            // Waits for the My Rooms window and for the server to have marked alice as owner of
            // Java Talk, which the delete button needs.
            TestSupport.waitFor(() -> MyRooms.me != null && rooms.getBoolean("Java Talk", "OwnerStatus"), 5000);
            TestSupport.onFx(() -> {
                MyRooms.me.selectGUIRoom("Java Talk");
                return null;
            });
            // Selecting the room opens its properties; the half-second pause gives its controls
            // time to be ready.
            TestSupport.waitFor(() -> RoomProperties.me != null, 5000);
            Thread.sleep(500);
            TestSupport.onFx(() -> {
                ((Button) field(RoomProperties.me, "btnDeleteRoom")).fire();
                return null;
            });
            Thread.sleep(500);
            // The delete asks for confirmation; every button with id btnYes in the scene is fired.
            TestSupport.onFx(() -> {
                for (Node node : GarnoNo.stg.getScene().getRoot().lookupAll("#btnYes"))
                    ((Button) node).fire();
                return null;
            });
            // The wait's outcome is not used, so the report records the actual connection state
            // after at most 5 seconds.
            TestSupport.waitFor(() -> !inRoom("Java Talk"), 5000);
            report("chatAfterDelete", inRoom("Java Talk"));
            report("afterDelete", category("Categories/Technology"));

            report("done", true);
            // Ends the child so the parent's waitFor returns without killing it.
            System.exit(0);
        }

        static Map<String, Object> toMap(ChannelList list) {
            // A TreeMap keeps names sorted, so the key set prints as "[Chess, Lobby]" whatever
            // order the list gives.
            Map<String, Object> map = new TreeMap<>();
            for (Object name : list)
                map.put(name.toString(), list.getItem(name.toString()));
            return map;
        }
    }
}
