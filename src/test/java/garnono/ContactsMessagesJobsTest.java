/*
 * Drives two copies of the program, as alice and bob, in child JVMs and afterwards checks what
 * each one reported. The @BeforeAll method registers both accounts on the server from TestSupport
 * and starts a web process on a free port. It then launches bob and alice and gathers their output
 * lines into the shared result map before any @Test runs, so each @Test only compares entries of
 * that map. Inside the children, Run.alice and Run.bob take turns through marker files in the sync
 * folder: signal creates a named file and await polls for the other side's file, so each step
 * waits for the step it depends on. Keys carry the prefix given to the reader, so report("done")
 * in alice's JVM is checked as alice.done.
 */
package garnono;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.norlenix.test.ProgramRun.field;
import static org.norlenix.test.ProgramRun.fx;
import static org.norlenix.test.ProgramRun.pressOnNotice;
import static org.norlenix.test.ProgramRun.report;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;

import javafx.fxml.FXMLLoader;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.CheckBox;
import javafx.scene.control.TextArea;
import javafx.scene.control.TextField;
import javafx.scene.control.TreeItem;
import javafx.scene.control.TreeView;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyEvent;
import javafx.scene.web.HTMLEditor;
import javafx.scene.web.WebView;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.norlenix.core.model.Contacts;
import org.norlenix.core.model.EventInfo;
import org.norlenix.core.model.Friend;
import org.norlenix.core.model.FriendsList;
import org.norlenix.core.model.Message;
import org.norlenix.core.model.Profile;
import org.norlenix.core.model.Status;
import org.norlenix.core.network.client.NodeClient;
import org.norlenix.core.util.StringParser;
import org.norlenix.gui.WindowManager;
import org.norlenix.gui.dialogs.AddContactDialog;
import org.norlenix.gui.dialogs.ContactProperties;
import org.norlenix.gui.popup.PopupEventsItem;
import org.norlenix.stubs.StandInServer;
import org.norlenix.test.ProgramRun;
import org.norlenix.test.TestSupport;

/**
 * Contacts, private messages, profiles, a room's wall, notifications and a private chat between two users, each the program
 * from its start (GarnoNo.main) in its own JVM against the stand-in servers of this one.
 */
class ContactsMessagesJobsTest {

    /**
     * One temporary folder is shared by both children. Each child gets its own subfolder named by
     * nick, and the sync subfolder holds the turn-taking marker files.
     */
    @TempDir
    static Path dir;

    static final Map<String, String> result = new ConcurrentHashMap<>();
    /**
     * Static so that start can hand the same web port to both children.
     */
    static int webPort;

    @BeforeAll
    static void run() throws Exception {
        StandInServer server = TestSupport.standIn();
        // Both accounts get the same password, which Run.main uses for either nick.
        for (String nick : new String[] { "alice", "bob" })
            TestSupport.account(nick, "pass1");
        // This folder must exist before any child calls signal, since Files.createFile does not
        // create missing parent folders.
        Files.createDirectories(dir.resolve("sync"));
        webPort = ProgramRun.freePort();
        // The web process listens on webPort and writes its output to web.out in the temporary
        // folder. It is destroyed once both children are done.
        Process web = ProgramRun.web(webPort, dir.resolve("web"), dir.resolve("web.out").toFile());
        Process bob = start(server, "bob");
        Process alice = start(server, "alice");
        // Bob's output is read on a separate thread, so both children's outputs are consumed at
        // the same time.
        Thread bobOut = new Thread(() -> ProgramRun.read(bob, "ContactsMessagesJobsTest-bob", "bob.", result));
        bobOut.start();
        // Alice's output is read on this thread, so the join below starts only once this call
        // returns.
        ProgramRun.read(alice, "ContactsMessagesJobsTest-alice", "alice.", result);
        // Gives bob's reader at most 60 more seconds; bob's last step awaits a.end, which alice
        // signals at the end of her steps.
        bobOut.join(60000);
        // A child still running after 10 seconds is killed, so a hung program cannot hold up the
        // run.
        for (Process p : new Process[] { alice, bob })
            if (!p.waitFor(10, TimeUnit.SECONDS))
                p.destroyForcibly();
        web.destroy();
        // Only alice's done entry is required here. Every other missing step shows up as a failing
        // @Test below, and the message points at alice's saved output.
        assertNotNull(result.get("alice.done"), "alice did not get to the end: see target/ContactsMessagesJobsTest-alice.out");
    }

    /**
     * The nick selects the child's own folder and which side of Run it plays. The shared folder
     * goes along too, and Run.main reads it from args[1].
     */
    static Process start(StandInServer server, String nick) throws Exception {
        return ProgramRun.program(Run.class, dir.resolve(nick), server.getRegPort(), webPort, nick, dir.toString()).start();
    }

    @Test
    void aFollowRequestIsAcceptedFromTheNoticeAndBothListsShowEachOtherOnline() {
        // True only if the follow notice reached bob and its accept button was pressed.
        assertEquals("true", result.get("bob.followRequest"));
        assertEquals("true", result.get("alice.bobOnline"));
        assertEquals("true", result.get("bob.aliceOnline"));
    }

    @Test
    void statusChangesReachTheOtherList() {
        assertEquals("true", result.get("alice.sawBusy"));
        assertEquals("true", result.get("alice.sawAway"));
        // While bob is invisible, alice's list must show him simply as offline.
        assertEquals("true", result.get("alice.sawInvisibleAsOffline"));
        assertEquals("true", result.get("alice.sawOnline"));
    }

    @Test
    void contactPropertiesAreSaved() {
        // The notes text and the AllowInvites value stored for bob once the properties dialog was
        // saved; the checked box is stored as 1.
        assertEquals("met at the fair|1", result.get("alice.properties"));
        // After his Ignored row was deleted, bob is still a contact (true) but no longer ignored
        // (false).
        assertEquals("true|false", result.get("alice.unignored"));
    }

    @Test
    void aMessageArrivesUnreadWithTypingIsReadBackAndAnswered() {
        assertEquals("true", result.get("bob.unread"));
        assertEquals("true", result.get("bob.typing"));
        // Opening the message must clear bob's unread mark, which alice then sees as a read mark.
        assertEquals("false", result.get("bob.unreadAfterOpen"));
        assertEquals("true", result.get("alice.readMark"));
        assertEquals("true", result.get("alice.reply"));
    }

    @Test
    void aMessageToAnOfflineUserArrivesAtTheNextLoginAndCanBeSearchedArchivedAndDeleted() {
        assertEquals("true", result.get("bob.offlineMessage"));
        // Searching for a phrase of the offline message must leave exactly one conversation shown.
        assertEquals("1", result.get("bob.search"));
        assertEquals("true", result.get("bob.archived"));
        assertEquals("true", result.get("bob.deleted"));
    }

    @Test
    void aProfileIsViewedAndTheGuestbookEntryAndRatingReachItsOwner() {
        assertEquals("true", result.get("bob.profile"));
        // The guestbook text and the rating bob sent, as alice's profile reads them back.
        assertEquals("Nice to meet you|4.0", result.get("alice.guestbookAndRating"));
        assertEquals("true", result.get("alice.notified"));
    }

    @Test
    void aPostOnARoomsWallIsSeenByTheOtherAndItsNoticeReachesTheRoomsUsers() {
        assertEquals("true", result.get("bob.wallNotice"));
        assertEquals("true", result.get("bob.wallPost"));
    }

    @Test
    void aRefusedPrivateChatIsJoinedFromTheHistoryAndTheNoticesAreCleared() {
        assertEquals("true", result.get("bob.refused"));
        assertEquals("true", result.get("bob.privateChat"));
        assertEquals("true", result.get("alice.bobInPrivateChat"));
        // The number of bob's pending notices left after Clear all.
        assertEquals("0", result.get("bob.cleared"));
    }

    /** The program's start in a child JVM, and what its user does there. */
    public static class Run {

        /**
         * The program's shared status object: status writes to it, and bob reads the node
         * connection from it.
         */
        static final Status s = Status.getInstance();
        /**
         * The shared temporary folder, taken from the second argument in main.
         */
        static Path dir;

        /**
         * Finds the first declared method of the owner's own class with this name and one
         * parameter, makes it accessible and calls it; the handlers here are fired this way with a
         * null event. Inherited methods are not searched. If there are several one-parameter
         * overloads, the one chosen depends on the order getDeclaredMethods returns.
         */
        static Object call(Object owner, String name, Object arg) throws Exception {
            for (Method m : owner.getClass().getDeclaredMethods())
                if (m.getName().equals(name) && m.getParameterCount() == 1) {
                    m.setAccessible(true);
                    return m.invoke(owner, arg);
                }
            throw new NoSuchMethodException(name);
        }

        /**
         * Creates an empty marker file that the other JVM polls for. Files.createFile fails if the
         * file already exists, so each name can be signalled only once per run.
         */
        static void signal(String name) throws Exception {
            Files.createFile(dir.resolve("sync/" + name));
        }

        /**
         * Polls for up to 40 seconds for the other side's marker and returns whether it came.
         * Callers go on either way, and a later report then shows which step failed.
         */
        static boolean await(String name) throws Exception {
            return TestSupport.waitFor(() -> Files.exists(dir.resolve("sync/" + name)), 40000);
        }

        /**
         * The same polling with a 20-second limit, used for conditions inside this program.
         */
        static boolean waitFor(java.util.function.BooleanSupplier condition) throws Exception {
            return TestSupport.waitFor(condition, 20000);
        }

        static Friend friend(String nick) {
            return FriendsList.getInstance().getItem(nick);
        }

        /**
         * Walks a snapshot of the message list's values. It returns the first message whose author
         * matches exactly and whose text contains the fragment, or null; for example, "lunch"
         * picks alice's first message.
         */
        static Message messageFrom(String nick, String text) {
            for (Message msg : new ArrayList<>(Messages.msgList.messages.values()))
                if (msg.Author.equals(nick) && msg.Text.contains(text))
                    return msg;
            return null;
        }

        /**
         * Fills the add-contact dialog with the nick and the follow box checked, then fires Add;
         * on bob's side the follow request shows up as an etFriend event.
         */
        static void addContact(String nick) throws Exception {
            fx(() -> {
                FXMLLoader loader = new FXMLLoader(AddContactDialog.class.getResource("AddContactDialog.fxml"), Main.i18n.getResources());
                Node root = loader.load();
                GarnoNo.showModalMessage(root);
                AddContactDialog dialog = loader.getController();
                ((TextField) field(dialog, "edtFriend")).setText(nick);
                ((CheckBox) field(dialog, "chkFollow")).setSelected(true);
                ((Button) field(dialog, "btnAdd")).fire();
                ((Button) field(dialog, "btnAdd")).fire();
                return null;
            });
        }

        /**
         * Puts the HTML text into the thread's editor and calls its send handler with a null
         * event, as a click on Send does.
         */
        static void sendInThread(MessageThread thread, String text) {
            fx(() -> {
                ((HTMLEditor) field(thread, "editor")).setHtmlText(text);
                call(thread, "handleSendAction", null);
                return null;
            });
        }

        /**
         * Stores the number in Status, and stores the line in the away field for 1 or the busy
         * field for 3; any other number leaves both lines as they were.
         * ContactsList.checkOnlineStatus then acts on the new state.
         */
        static void status(int status, String line) {
            fx(() -> {
                s.onlineStatus = status;
                if (status == 1)
                    s.statusLineAway = line;
                if (status == 3)
                    s.statusLineBusy = line;
                ContactsList.checkOnlineStatus();
                return null;
            });
        }

        /**
         * args[0] is the nick and args[1] the shared folder. report("done") is reached only if
         * every step before it returned without an exception.
         */
        public static void main(String[] args) {
            dir = Path.of(args[1]);
            ProgramRun.orExit(() -> {
                ProgramRun.startProgram();
                ProgramRun.login(args[0], "pass1");
                if (args[0].equals("bob"))
                    bob();
                else
                    alice();
                report("done", true);
            });
            // Exits explicitly, which ends the child even while program threads are still running.
            System.exit(0);
        }

        /**
         * Alice's side. Each block ends with a report and often a signal, and the await calls pace
         * alice against bob's matching steps.
         */
        static void alice() throws Exception {
            Profile.getInstance().aboutme = "<b>I like jazz</b>";
            // a contact with a follow request, then the other's status changes
            addContact("bob");
            // Bob must appear in alice's list and be shown online.
            report("bobOnline", waitFor(() -> friend("bob") != null && friend("bob").Online));
            // Tells bob the contact exists, so he adds alice back.
            signal("a.following");
            await("b.busy");
            // Busy, with the status line bob set along with state 3.
            report("sawBusy", waitFor(() -> friend("bob").Busy && friend("bob").statusLine.equals("in a meeting")));
            signal("a.sawBusy");
            await("b.away");
            // Away must replace Busy, not be added to it.
            report("sawAway", waitFor(() -> friend("bob").Away && !friend("bob").Busy));
            signal("a.sawAway");
            await("b.invisible");
            report("sawInvisibleAsOffline", waitFor(() -> !friend("bob").Online));
            signal("a.sawInvisible");
            await("b.online");
            report("sawOnline", waitFor(() -> friend("bob").Online && !friend("bob").Away && !friend("bob").Busy));
            // edit the contact in its properties
            fx(() -> {
                // Set before the dialog's FXML is loaded, naming bob as the contact it is for.
                s.CurrentContact = "bob";
                Node root = FXMLLoader.load(ContactProperties.class.getResource("ContactProperties.fxml"), Main.i18n.getResources());
                GarnoNo.showModalMessage(root);
                // The controller is taken from ContactProperties.me, because FXMLLoader.load was
                // used here without keeping a loader.
                ContactProperties me = ContactProperties.me;
                ((TextArea) field(me, "notes")).setText("met at the fair");
                CheckBox invites = (CheckBox) field(me, "chkAllowInvites");
                // In JavaFX an indeterminate check box shows neither checked nor unchecked,
                // whatever its selected value, so the indeterminate flag is cleared first.
                invites.setIndeterminate(false);
                invites.setSelected(true);
                ((Button) field(me, "btnSave")).fire();
                return null;
            });
            Contacts contacts = Contacts.getInstance();
            // Read back from Contacts after Save, in the form notes|AllowInvites.
            report("properties", contacts.get("bob", "notes") + "|" + contacts.get("bob", "AllowInvites"));
            // taken off the Ignored list, bob stays a contact
            fx(() -> {
                // Bob becomes ignored first, so the Delete action on his Ignored row has an ignore
                // to lift.
                contacts.ignore("bob");
                // the row the Ignored list shows for bob (the list is drawn while the contacts panel shows)
                TreeItem<String> bobIgnored = new TreeItem<>("bob");
                ((TreeItem<String>) field(ContactsList.instance, "itemIgnored")).getChildren().add(bobIgnored);
                ((TreeView<String>) field(ContactsList.instance, "tvContacts")).getSelectionModel().select(bobIgnored);
                // Delete on a row under Ignored is expected to lift the ignore but keep the
                // contact; the next report checks both.
                call(ContactsList.instance, "handleDeleteContactAction", null);
                return null;
            });
            report("unignored", contacts.exist("bob") + "|" + contacts.isIgnored("bob"));

            // a private message, typing, read mark and the answer
            fx(() -> {
                // An empty text opens a new thread window for bob, which is found under "*bob"
                // until a message is sent.
                Messages.SendMessage("bob", "");
                return null;
            });
            waitFor(() -> MessageThread.getThread("*bob") != null);
            MessageThread thread = MessageThread.getThread("*bob");
            sendInThread(thread, "Hello Bob, lunch tomorrow?");
            // Once the message is sent, its thread is found under the message's code followed by
            // "*bob". The variable thread still refers to the window opened earlier.
            waitFor(() -> messageFrom("alice", "lunch") != null && MessageThread.getThread(messageFrom("alice", "lunch").strCod + "*bob") != null);
            Message mine = messageFrom("alice", "lunch");
            // Bob looks for the message only after this marker.
            signal("a.sent");
            await("b.seen");
            fx(() -> {
                HTMLEditor editor = (HTMLEditor) field(thread, "editor");
                // A key typed into the editor's inner web view, after which bob's copy of the
                // message should show alice typing.
                KeyEvent.fireEvent(editor.lookup(".web-view"), new KeyEvent(KeyEvent.KEY_TYPED, "a", "a", KeyCode.UNDEFINED, false, false, false, false));
                return null;
            });
            signal("a.typed");
            // blnNew on alice's own message turns false once bob has opened it.
            report("readMark", waitFor(() -> !mine.blnNew));
            report("reply", waitFor(() -> {
                Message reply = messageFrom("bob", "noon");
                // The reply must point at alice's message through Reply, and its text must be
                // shown in her thread's FBody.
                return reply != null && reply.Reply.equals(mine.strCod) && fx(() -> field(thread, "FBody").toString().contains("noon"));
            }));
            // Bob has disconnected by now, so the next message cannot reach him until he logs in
            // again.
            await("b.offline");
            fx(() -> {
                Messages.SendMessage("bob", "");
                return null;
            });
            waitFor(() -> MessageThread.getThread("*bob") != null);
            sendInThread(MessageThread.getThread("*bob"), "For when you are back");
            // Waits only until the message exists on alice's side before telling bob to reconnect.
            waitFor(() -> messageFrom("alice", "back") != null);
            signal("a.sentOffline");

            // bob views the profile, writes in the guestbook and rates
            await("b.rated");
            Profile profile = Profile.getInstance();
            // Both the guestbook entry and the rating must have arrived. If the wait runs out, the
            // report below still prints, with an empty text.
            waitFor(() -> !profile.guestbook.isEmpty() && profile.getNumRatings() > 0);
            report("guestbookAndRating", (profile.guestbook.isEmpty() ? "" : profile.guestbook.get(0).text) + "|" + profile.getRating());
            // Bob's guestbook entry or rating must also have left a notification event from him.
            report("notified", NodeClient.EventList.getEvents().stream().anyMatch(e -> e.type == EventInfo.EventType.etNotif && e.User.equals("bob")));

            // a post on the wall of a room alice is not in
            await("b.inLobby");
            fx(() -> {
                WindowManager.getInstance().openWallTab("Lobby");
                return null;
            });
            waitFor(() -> TheWall.allWalls.get("Lobby") != null);
            WebView page = (WebView) field(TheWall.allWalls.get("Lobby"), "wvWall");
            // The wall page is ready once its document holds a textarea. The form is then filled
            // and submitted by script inside the page.
            TestSupport.waitFor(() -> fx(() -> page.getEngine().getDocument() != null
                    && page.getEngine().getDocument().getElementsByTagName("textarea").getLength() > 0), 20000);
            fx(() -> page.getEngine().executeScript("var f = document.getElementsByTagName('textarea')[0];"
                    + " f.value = 'First post on the lobby wall'; f.form.submit();"));
            signal("a.posted");

            // a private chat started from the contacts list, refused, then taken up from the history
            fx(() -> {
                // Bob refuses the first invitation and then joins from his history, so alice waits
                // up to 40 seconds for a private room with bob.
                Chat.startPrivateChat("bob");
                return null;
            });
            report("bobInPrivateChat", TestSupport.waitFor(() -> fx(() -> Chat.allRooms.values().stream().anyMatch(c -> c.isPrivate() && c.isUser("bob"))), 40000));
            // Lets bob finish; his last step awaits this marker.
            signal("a.end");
        }

        /**
         * Bob's side, matched to alice's steps through the same markers.
         */
        static void bob() throws Exception {
            // the follow request arrives as a notice and is accepted
            report("followRequest", waitFor(() -> NodeClient.EventList.findEvent("alice", EventInfo.EventType.etFriend) != null) && pressOnNotice("btnAccept"));
            await("a.following");
            // Adding alice back makes the contact mutual, so each list can show the other online.
            addContact("alice");
            report("aliceOnline", waitFor(() -> friend("alice") != null && friend("alice").Online));
            // Each state change is announced only after it was set, and bob waits for alice's
            // confirmation before the next change.
            status(3, "in a meeting");
            signal("b.busy");
            await("a.sawBusy");
            status(1, "out for lunch");
            signal("b.away");
            await("a.sawAway");
            // State 2 sets neither status line; alice must then see bob as offline.
            status(2, "");
            signal("b.invisible");
            await("a.sawInvisible");
            status(0, "");
            signal("b.online");

            // the message arrives unread, shows alice typing, is opened (read mark back) and answered
            await("a.sent");
            waitFor(() -> messageFrom("alice", "lunch") != null);
            Message msg = messageFrom("alice", "lunch");
            // Read before bob opens anything, so the message must still be new.
            report("unread", msg.blnNew);
            signal("b.seen");
            await("a.typed");
            report("typing", waitFor(() -> msg.blnTyping));
            fx(() -> {
                // Opening by code should clear the unread mark; its thread then opens under the
                // code followed by "*alice".
                Messages.me.openMessage(msg.strCod);
                return null;
            });
            waitFor(() -> MessageThread.getThread(msg.strCod + "*alice") != null);
            report("unreadAfterOpen", msg.blnNew);
            // Answering from that thread makes the reply refer to alice's message, which alice
            // checks.
            sendInThread(MessageThread.getThread(msg.strCod + "*alice"), "Sure, at noon");
            // offline: the next message waits at the node until the next login
            fx(() -> {
                // Disconnects from the node as the menu handler does. The wait below confirms the
                // connection is down before alice is told.
                call(Main.me, "handleDisconnectAction", null);
                return null;
            });
            waitFor(() -> !s.nodeClient.isConnected());
            signal("b.offline");
            await("a.sentOffline");
            // Reconnecting logs bob in again, and the message alice sent in the meantime should
            // then be delivered.
            Main.connect();
            report("offlineMessage", waitFor(() -> s.nodeClient.isLogged() && messageFrom("alice", "back") != null));
            Message later = messageFrom("alice", "back");
            // The static list of conversations that Messages shows, and the flag that is true
            // while that list is being rebuilt, both read by reflection.
            Field shown = Messages.class.getDeclaredField("messages");
            shown.setAccessible(true);
            java.util.List<?> conversations = (java.util.List<?>) shown.get(null);
            Field busy = Messages.class.getDeclaredField("FDoingConversations");
            busy.setAccessible(true);
            // The search starts only after any rebuild has finished. The count is then read once
            // the rebuild it triggers has finished with one conversation.
            waitFor(() -> fx(() -> !(Boolean) busy.get(Messages.me)));
            fx(() -> {
                Messages.Search("when you are");
                return null;
            });
            waitFor(() -> fx(() -> conversations.size() == 1 && !(Boolean) busy.get(Messages.me)));
            report("search", fx(() -> conversations.size()));
            fx(() -> {
                // Clearing the search shows every message again before the archiving step.
                Messages.Search("");
                Messages.restoreArchivedMessages();
                // Alice's lunch message goes to the archive. It must then be in archivedList and
                // gone from msgList.
                Messages.MessageArchive(msg.strCod);
                return null;
            });
            report("archived", waitFor(() -> Messages.archivedList != null && Messages.archivedList.getItem(msg.strCod) != null
                    && Messages.msgList.getItem(msg.strCod) == null));
            fx(() -> {
                // The later offline message is deleted, and it must be gone from msgList right
                // after the call.
                Messages.MessageDelete(later.strCod);
                return null;
            });
            report("deleted", Messages.msgList.getItem(later.strCod) == null);

            // alice's profile, a guestbook entry and a rating
            s.nodeClient.AskUser("PR" + "alice");
            report("profile", waitFor(() -> ProfileViewer.allProfiles.containsKey("alice")));
            fx(() -> {
                ProfileViewer viewer = ProfileViewer.allProfiles.get("alice");
                ((TextArea) field(viewer, "gbWrite")).setText("Nice to meet you");
                // Writes the guestbook entry in alice's viewer and sends it, calling the handler
                // with a null event.
                call(viewer, "handleSendGB", null);
                return null;
            });
            // A rating request built with StringParser.Tokens for alice and 4; alice later reads
            // 4.0 back as her rating.
            s.nodeClient.AskUser("RT" + StringParser.Tokens("alice", 4));
            signal("b.rated");

            // in the room, the notice of alice's wall post arrives and the post is on the wall
            fx(() -> {
                // Entering the Lobby makes bob one of the room's users, who receive the wall
                // notice.
                Main.EnterRoom("Lobby");
                return null;
            });
            TestSupport.waitFor(() -> fx(() -> Chat.allRooms.get("Lobby") != null), 20000);
            // the room's wall tab is open before the post (View then reloads it)
            fx(() -> {
                WindowManager.getInstance().openWallTab("Lobby");
                return null;
            });
            waitFor(() -> TheWall.allWalls.get("Lobby") != null);
            // The wall's WebView, kept so its document can be read after alice posts.
            WebView wall = (WebView) field(TheWall.allWalls.get("Lobby"), "wvWall");
            TestSupport.waitFor(() -> fx(() -> wall.getEngine().getDocument() != null), 20000);
            signal("b.inLobby");
            await("a.posted");
            // A one-element array lets the lambda below store the event it found for use after the
            // wait.
            EventInfo[] notice = new EventInfo[1];
            report("wallNotice", waitFor(() -> (notice[0] = NodeClient.EventList.findEvent("alice", EventInfo.EventType.etWall)) != null
                    && notice[0].Data.equals("Lobby")));
            fx(() -> {
                // Opens the wall event from the history, as a click on it does. The wall's
                // document must then contain alice's post.
                Main.me.ProccessHistoryEvent(notice[0]);
                return null;
            });
            report("wallPost", TestSupport.waitFor(() -> fx(() -> wall.getEngine().getDocument() != null
                    && wall.getEngine().getDocument().getDocumentElement().getTextContent().contains("First post on the lobby wall")), 20000));

            // the private chat invitation is refused, then joined from the history; notices cleared
            waitFor(() -> NodeClient.EventList.findEvent("alice", EventInfo.EventType.etInvite) != null);
            // Opens the notices popup and presses No on every invite item in it. The loop runs
            // over a copy of the children, since a refused item may leave the list while the loop
            // runs.
            fx(() -> {
                call(Main.me, "handleNotifsAction", null);
                Object popup = field(Main.me, "popupEvents");
                for (Node item : new ArrayList<>(((javafx.scene.layout.VBox) field(popup, "panecontent")).getChildren()))
                    if (item instanceof PopupEventsItem && ((PopupEventsItem) item).getEvent().type == EventInfo.EventType.etInvite)
                        ((Button) field(item, "btnNo")).fire();
                return null;
            });
            // The refused invite must be gone from the pending events.
            report("refused", NodeClient.EventList.findEvent("alice", EventInfo.EventType.etInvite) == null);
            // The invite is still found in EventHistory after the refusal; invite is null if none
            // is there.
            EventInfo invite = NodeClient.EventHistory.getEvents().stream().filter(e -> e.type == EventInfo.EventType.etInvite).findFirst().orElse(null);
            fx(() -> {
                // Processing the old invite should join the private chat with alice.
                Main.me.ProccessHistoryEvent(invite);
                return null;
            });
            report("privateChat", TestSupport.waitFor(() -> fx(() -> Chat.allRooms.values().stream().anyMatch(c -> c.isPrivate() && c.isUser("alice"))), 30000));
            // Opens the popup again and fires Clear all; the number of pending events left is then
            // reported.
            fx(() -> {
                call(Main.me, "handleNotifsAction", null);
                Object popup = field(Main.me, "popupEvents");
                ((javafx.scene.control.Hyperlink) field(popup, "clearAll")).fire();
                return null;
            });
            report("cleared", NodeClient.EventList.count());
            // Keeps bob's program running until alice has seen the private chat.
            await("a.end");
        }
    }
}
