/*
 * Runs two copies of the program, as bob and alice, in child JVMs and checks the file-sharing
 * steps each one reports. The @BeforeAll method writes a share folder of seeded random files and
 * gives each child its own free port. It also passes each child a download folder through
 * NORLENIX_DOWNLOAD_DIR, then gathers both outputs into result, and the @Test methods only compare
 * entries of that map. In the children, bob builds, edits, combines and deletes lists, offers
 * files, copies a link and finally bans alice and closes his file server, while alice browses,
 * searches and downloads. The two take turns through marker files in the sync folder, and each
 * download is judged by comparing its bytes with the original in the share folder.
 */
package garnono;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.norlenix.test.ProgramRun.field;
import static org.norlenix.test.ProgramRun.fx;
import static org.norlenix.test.ProgramRun.pressOnNotice;
import static org.norlenix.test.ProgramRun.report;
import static org.norlenix.test.ProgramRun.users;

import java.lang.reflect.Method;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.CheckBox;
import javafx.scene.control.ListView;
import javafx.scene.control.TableView;
import javafx.scene.control.TextField;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyEvent;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.norlenix.core.model.FTList;
import org.norlenix.core.model.FileLists;
import org.norlenix.core.model.Options;
import org.norlenix.core.model.Status;
import org.norlenix.core.model.User;
import org.norlenix.core.network.files.DownloadManager;
import org.norlenix.core.network.files.FileTransfer;
import org.norlenix.core.network.server.P2PFileServer;
import org.norlenix.gui.GuiFile;
import org.norlenix.gui.dialogs.NewListDialog;
import org.norlenix.stubs.StandInServer;
import org.norlenix.test.ProgramRun;
import org.norlenix.test.TestSupport;

/**
 * Shared lists and transfers between two users, each the program from its start (GarnoNo.main) in its own JVM
 * against the stand-in servers of this one: bob makes a list in NewListDialog, alice asks for it, browses and
 * searches it in ListExplorer, downloads a file and a folder (Transfers follows them), searches bob's files from
 * the room and downloads a result; bob offers files (accepted, refused); bob bans alice and closes his file server.
 */
class FileJobsTest {

    /**
     * Shared by both children: share holds bob's files, each nick has its own folder with a dl
     * download folder, and sync holds the marker files.
     */
    @TempDir
    static Path dir;

    /**
     * Written by bob's reader thread and this thread at the same time, hence a concurrent map.
     */
    static final Map<String, String> result = new ConcurrentHashMap<>();

    @BeforeAll
    static void run() throws Exception {
        StandInServer server = TestSupport.standIn();
        for (String nick : new String[] { "alice", "bob" })
            TestSupport.account(nick, "pass1");
        // These files give a list of the share folder three files and a sub folder. outside.txt is
        // written beside the share rather than in it, so such a list does not contain it.
        Path share = dir.resolve("share");
        Files.createDirectories(share.resolve("sub"));
        // A fixed seed makes the file contents the same on every run.
        Random random = new Random(7);
        // big.bin gets 3,000,000 bytes, sub/a.txt 20,000, sub/b.dat 30,000 and outside.txt 1,000.
        write(share.resolve("big.bin"), random, 3_000_000);
        write(share.resolve("sub/a.txt"), random, 20_000);
        write(share.resolve("sub/b.dat"), random, 30_000);
        write(dir.resolve("outside.txt"), random, 1_000);
        // This folder must exist before any marker is created.
        Files.createDirectories(dir.resolve("sync"));

        Process bob = start(server, "bob");
        Process alice = start(server, "alice");
        // Both outputs are read at the same time, bob's on his own thread.
        Thread bobOut = new Thread(() -> ProgramRun.read(bob, "FileJobsTest-bob", "bob.", result));
        bobOut.start();
        ProgramRun.read(alice, "FileJobsTest-alice", "alice.", result);
        // Gives bob's reader up to 30 seconds after alice's output ends; bob's last step awaits
        // alice-done.
        bobOut.join(30000);
        for (Process p : new Process[] { alice, bob })
            if (!p.waitFor(10, TimeUnit.SECONDS))
                p.destroyForcibly();
        // Only alice's done entry is required here; every other step fails in its own @Test.
        assertNotNull(result.get("alice.done"), "alice did not get to the end: see target/FileJobsTest-alice.out");
    }

    /**
     * Fills size bytes from the shared Random, so each file's content depends on the order of
     * these calls as well as on the seed.
     */
    static void write(Path path, Random random, int size) throws Exception {
        byte[] data = new byte[size];
        random.nextBytes(data);
        Files.write(path, data);
    }

    static Process start(StandInServer server, String nick) throws Exception {
        // Each child gets its own free port and folder. The nick and the shared folder go along
        // for Run.steps, which reads them as args[0] and args[1].
        ProcessBuilder pb = ProgramRun.program(Run.class, dir.resolve(nick), server.getRegPort(), ProgramRun.freePort(), nick, dir.toString());
        // The download folder is created first and named in the child's environment, so alice's
        // downloads land in alice/dl, where the checks look.
        Files.createDirectories(dir.resolve(nick + "/dl"));
        pb.environment().put("NORLENIX_DOWNLOAD_DIR", dir.resolve(nick + "/dl").toString());
        return pb.start();
    }

    @Test
    void aListIsMadeRefreshedEditedJoinedInAMultiListAndDeleted() {
        assertEquals("true", result.get("bob.created"));
        // Three files, folders not counted: big.bin, sub/a.txt and sub/b.dat.
        assertEquals("3", result.get("bob.files"));
        assertEquals("music", result.get("bob.tags"));
        assertEquals("true", result.get("bob.refreshed"));
        assertEquals("bob's things", result.get("bob.edited"));
        // The multi-list "both" joins bobfiles and extra, with the names sorted.
        assertEquals("[bobfiles, extra]", result.get("bob.meta"));
        assertEquals("true", result.get("bob.deleted"));
    }

    @Test
    void theListAskedOfAnotherUserIsBrowsedAndSearchedInListExplorer() {
        // The root of bob's list as alice sees it, including new.txt added by the refresh.
        assertEquals("[big.bin, new.txt, sub]", result.get("alice.root"));
        assertEquals("[a.txt, b.dat]", result.get("alice.folder"));
        // A search for "dat" inside sub.
        assertEquals("[b.dat]", result.get("alice.search"));
        // The DOCS & INFO category keeps a.txt and leaves out b.dat.
        assertEquals("[a.txt]", result.get("alice.category"));
    }

    @Test
    void aFileAndAFolderAreDownloadedWithTheSameBytesAndTransfersShowsThem() {
        assertEquals("true", result.get("alice.file"));
        assertEquals("true", result.get("alice.folderFiles"));
        assertEquals("true", result.get("alice.transfersRow"));
        assertEquals("true", result.get("alice.removedKept"));
        assertEquals("true", result.get("alice.link"));
    }

    @Test
    void anOfferedFileIsReceivedWhenAcceptedAndNothingIsLeftWhenRefused() {
        assertEquals("true", result.get("alice.accepted"));
        // After the refusal, no file in alice's download folder has b.dat in its name.
        assertEquals("[]", result.get("alice.refused"));
    }

    @Test
    void aSearchOfTheRoomFindsTheOtherUsersFileAndItIsDownloaded() {
        // Of bob's shared files, only b.dat has "dat" in its name.
        assertEquals("[b.dat]", result.get("alice.searchResults"));
        assertEquals("true", result.get("alice.searchDownload"));
    }

    @Test
    void aBannedUserAndAClosedServerAreRefused() {
        // false means big.bin did not arrive within the request's wait.
        assertEquals("false", result.get("alice.banned"));
        assertEquals("false", result.get("alice.closed"));
    }

    /** The program's start in a child JVM, and what its user does there. */
    public static class Run {

        /**
         * The program's shared status object.
         */
        static final Status s = Status.getInstance();
        static Path dir;

        /**
         * Calls a declared no-argument method of the owner's own class by name, private ones
         * included.
         */
        static Object call(Object owner, String name) throws Exception {
            Method m = owner.getClass().getDeclaredMethod(name);
            m.setAccessible(true);
            return m.invoke(owner);
        }

        // a handler that takes its event, fired with none
        static Object call(Object owner, String name, Class<?> event) throws Exception {
            return call(owner, name, event, null);
        }

        /**
         * The method is looked up by its exact parameter type, so type must be the declared one,
         * for example ActionEvent.class rather than a subclass.
         */
        static Object call(Object owner, String name, Class<?> type, Object argument) throws Exception {
            Method m = owner.getClass().getDeclaredMethod(name, type);
            m.setAccessible(true);
            return m.invoke(owner, argument);
        }

        // selects lists of the Lists sidebar by name
        static void selectLists(String... names) throws Exception {
            // Refreshing first makes lists added since the last redraw appear in the sidebar.
            fx(() -> {
                Lists.refresh();
                return null;
            });
            // Waits up to 5 seconds until every requested name is shown.
            TestSupport.waitFor(() -> fx(() -> ((ListView<?>) field(Lists.me, "lstLists")).getItems().stream()
                    .map(Object::toString).collect(Collectors.toList()).containsAll(List.of(names))), 5000);
            fx(() -> {
                ListView<?> view = (ListView<?>) field(Lists.me, "lstLists");
                // Clears the selection, then selects each row whose text is one of the names, so
                // two names give the two-row selection the multi-list needs.
                view.getSelectionModel().clearSelection();
                for (int i = 0; i < view.getItems().size(); i++)
                    if (List.of(names).contains(view.getItems().get(i).toString()))
                        view.getSelectionModel().select(i);
                return null;
            });
        }

        /**
         * Creates an empty marker file. Files.createFile fails on a name that already exists, so
         * each marker can be signalled only once.
         */
        static void signal(String name) throws Exception {
            Files.createFile(dir.resolve("sync/" + name));
        }

        /**
         * Polls for up to 30 seconds for the other side's marker.
         */
        static boolean await(String name) throws Exception {
            return TestSupport.waitFor(() -> Files.exists(dir.resolve("sync/" + name)), 30000);
        }

        /**
         * True only if a exists and both files hold identical bytes, so a partly written download
         * counts as different. A read error, for example when b is missing, gives false.
         */
        static boolean same(Path a, Path b) {
            try {
                return Files.exists(a) && java.util.Arrays.equals(Files.readAllBytes(a), Files.readAllBytes(b));
            } catch (java.io.IOException ex) {
                return false;
            }
        }

        // names of the rows a file table shows, sorted
        static String rows(TableView<?> table) {
            // Each item is read as a GuiFile; for example, the sub folder gives "[a.txt, b.dat]".
            return fx(() -> table.getItems().stream().map(g -> ((GuiFile) g).getName()).sorted().collect(Collectors.toList()).toString());
        }

        // selects the row of that name (again, while the table is being refilled)
        static void select(TableView<?> table, String name) throws Exception {
            // The selection is redone on each poll, for up to 5 seconds, and the wait succeeds
            // once any row is selected.
            TestSupport.waitFor(() -> fx(() -> {
                table.getSelectionModel().clearSelection();
                for (int i = 0; i < table.getItems().size(); i++)
                    if (((GuiFile) table.getItems().get(i)).getName().equals(name))
                        table.getSelectionModel().select(i);
                return !table.getSelectionModel().getSelectedItems().isEmpty();
            }), 5000);
        }

        static void enter(TextField field, String text) {
            fx(() -> {
                field.setText(text);
                // The text is set first, then an ENTER key press is fired at the field to confirm
                // it.
                field.fireEvent(new KeyEvent(KeyEvent.KEY_PRESSED, "", "", KeyCode.ENTER, false, false, false, false));
                return null;
            });
        }

        /**
         * Both users must be listed in the Lobby before going on, because alice later searches the
         * room for bob's files. If they are not, the child stops and reports the user list it saw.
         */
        static void login(String nick) throws Exception {
            ProgramRun.startProgram();
            ProgramRun.login(nick, "pass1");
            fx(() -> {
                Main.EnterRoom("Lobby");
                return null;
            });
            if (!TestSupport.waitFor(() -> users("Lobby").contains("alice") && users("Lobby").contains("bob"), 30000))
                throw new IllegalStateException("not both users in Lobby's user list: " + users("Lobby"));
        }

        public static void main(String[] args) {
            // Every step runs inside orExit; done is reported only if alice's steps return without
            // an exception.
            ProgramRun.orExit(() -> steps(args));
        }

        static void steps(String[] args) throws Exception {
            dir = Path.of(args[1]);
            login(args[0]);
            if (args[0].equals("bob"))
                bob();
            else
                alice();
            // Exits explicitly, which ends the child even while program threads are still running.
            System.exit(0);
        }

        /**
         * Bob's side; his waits follow alice's markers.
         */
        static void bob() throws Exception {
            Path share = dir.resolve("share");
            // a cached list of the share folder, tagged, made the default list
            fx(() -> {
                Lists.NewList();
                return null;
            });
            // NewList shows the dialog, and its instance is polled for up to 10 seconds.
            TestSupport.waitFor(() -> NewListDialog.getInstance() != null, 10000);
            NewListDialog dialog = NewListDialog.getInstance();
            fx(() -> {
                ((TextField) field(dialog, "edName")).setText("bobfiles");
                ((FTList) field(dialog, "list")).addFolder(share.toString());
                call(dialog, "displayList");
                ((CheckBox) field(dialog, "chkCache")).setSelected(true);
                ((CheckBox) field(dialog, "chkDefault")).setSelected(true);
                Object tags = field(dialog, "tagsField");
                // The tags field is set through its public setTags method, looked up by reflection
                // on the field's own class.
                tags.getClass().getMethod("setTags", String.class).invoke(tags, "music");
                ((Button) field(dialog, "btnCreate")).fire();
                return null;
            });
            FileLists lists = FileLists.getInstance();
            // The Create button's text becomes Open once the list is done; the wait allows up to
            // 15 seconds.
            TestSupport.waitFor(() -> fx(() -> ((Button) field(dialog, "btnCreate")).getText()).equals("Open"), 15000);
            FTList list = lists.getItem("bobfiles");
            report("created", list != null && list.exists() && list.isCached());
            // A fresh FTList marked as bob's own reads the saved list back from disk. The count
            // therefore checks what was stored, not the object in memory.
            FTList read = new FTList("bobfiles");
            read.setMine(true);
            read.load();
            report("files", read.files.stream().filter(f -> !f.isFolder).count());
            report("tags", list.metadata.get("tags"));

            // refresh it after a file was added, edit its description, join it with another list in a
            // multi-list, delete the multi-list (Lists sidebar)
            Files.write(share.resolve("new.txt"), new byte[500]);
            selectLists("bobfiles");
            fx(() -> call(Lists.me, "handleRefreshAction", javafx.event.ActionEvent.class));
            // Each poll reloads the list from disk until new.txt is in it, for up to 15 seconds.
            report("refreshed", TestSupport.waitFor(() -> {
                FTList again = new FTList("bobfiles");
                again.setMine(true);
                return again.load() && again.files.stream().anyMatch(f -> f.name.equals("new.txt"));
            }, 15000));
            fx(() -> {
                // doEditList is private and takes the list to edit. It opens a second
                // NewListDialog, which is told apart from the first by its instance.
                Method edit = Lists.class.getDeclaredMethod("doEditList", FTList.class);
                edit.setAccessible(true);
                edit.invoke(Lists.me, lists.getItem("bobfiles"));
                return null;
            });
            TestSupport.waitFor(() -> NewListDialog.getInstance() != dialog, 10000);
            NewListDialog editor = NewListDialog.getInstance();
            fx(() -> {
                ((javafx.scene.control.TextArea) field(editor, "edDescription")).setText("bob's things");
                ((Button) field(editor, "btnCreate")).fire();
                return null;
            });
            TestSupport.waitFor(() -> fx(() -> ((Button) field(editor, "btnCreate")).getText()).equals("Open"), 15000);
            report("edited", lists.getItem("bobfiles").metadata.get("description"));
            // A second list of bob's own, made from sub and added directly to FileLists so the
            // sidebar can show it next to bobfiles.
            FTList extra = new FTList("extra");
            extra.setMine(true);
            extra.addFolder(share.resolve("sub").toString());
            lists.addList(extra);
            selectLists("bobfiles", "extra");
            // handleListMeta asks for a name in a dialog shown in the main stage's scene. Its
            // value field and OK button are found by id.
            fx(() -> call(Lists.me, "handleListMeta", javafx.event.ActionEvent.class));
            TestSupport.waitFor(() -> fx(() -> GarnoNo.stg.getScene().getRoot().lookup("#btnOk") != null), 5000);
            Thread.sleep(500);
            fx(() -> {
                Node root = GarnoNo.stg.getScene().getRoot();
                ((TextField) root.lookup("#value")).setText("both");
                ((Button) root.lookup("#btnOk")).fire();
                return null;
            });
            // The multi-list counts as made once it exists; the wait allows up to 10 seconds.
            TestSupport.waitFor(() -> lists.getItem("both") != null && lists.getItem("both").exists(), 10000);
            FTList both = lists.getItem("both");
            // Reports the sorted names of the member lists, or none when the multi-list was not
            // created.
            report("meta", both != null && both.isMeta() && both.exists() ? both.lists.stream().map(FTList::getName).sorted().collect(Collectors.toList()) : "none");
            selectLists("both");
            fx(() -> call(Lists.me, "handleListDelete", javafx.event.ActionEvent.class));
            // Deleting must remove the multi-list from FileLists and its list file from disk.
            report("deleted", lists.getItem("both") == null && !Files.exists(Path.of(both.getListFileName())));
            // Alice starts only after this marker, so she asks for the final version of bobfiles.
            signal("bob-ready");

            // offer a file twice (accepted, then refused)
            await("offer-a");
            // Each offer waits for alice's marker, so her notice for a.txt is handled before b.dat
            // is offered.
            DownloadManager.getInstance().offerFile("alice", share.resolve("sub/a.txt").toString());
            await("offer-b");
            DownloadManager.getInstance().offerFile("alice", share.resolve("sub/b.dat").toString());

            // a download link copied from his own list (Copy Link), pasted for alice
            fx(() -> {
                // Opens bob's own list in ListExplorer and waits until its files are loaded.
                Lists.OpenMyList("bobfiles");
                return null;
            });
            TestSupport.waitFor(() -> ListExplorer.allLists.get("bobfiles") != null
                    && !((FTList) fx(() -> field(ListExplorer.allLists.get("bobfiles"), "list"))).files.isEmpty(), 15000);
            ListExplorer mine = ListExplorer.allLists.get("bobfiles");
            String link = fx(() -> {
                FTList own = (FTList) field(mine, "list");
                org.norlenix.core.model.FTFile big = own.files.stream().filter(f -> f.name.equals("big.bin")).findFirst().orElseThrow();
                Method copy = ListExplorer.class.getDeclaredMethod("doCopyLink", org.norlenix.core.model.FTFile.class, Boolean.class);
                copy.setAccessible(true);
                // doCopyLink puts the link for big.bin on the system clipboard, and its HTML form
                // is read back from there.
                copy.invoke(mine, big, false);
                String html = (String) javafx.scene.input.Clipboard.getSystemClipboard().getContent(javafx.scene.input.DataFormat.HTML);
                // Keeps the text from the link prefix up to the next double quote, which closes
                // the attribute that holds the link.
                return html.substring(html.indexOf("ftopia:file:"), html.indexOf('"', html.indexOf("ftopia:file:")));
            });
            // The link reaches alice through a file in sync, written before the marker that tells
            // her to read it.
            Files.writeString(dir.resolve("sync/link.txt"), link);
            signal("link");

            // ban alice, then lift the ban and close the file server
            await("ban");
            // Kick and Ban, as the Transfers user menu does
            P2PFileServer.getInstance().disconnect("alice", 0);
            User.Ban("alice");
            signal("banned");
            await("close");
            // The ban is lifted before the server closes, so alice's second request is refused by
            // the closed server alone.
            org.norlenix.core.model.Contacts.getInstance().put("alice", "isBanned", false);
            P2PFileServer.getInstance().closeServer();
            signal("closed");
            // Keeps bob's program and file server running until alice is done.
            await("alice-done");
        }

        /**
         * Alice's side.
         */
        static void alice() throws Exception {
            await("bob-ready");
            fx(() -> {
                // The Transfers window is opened before any download, because later checks read
                // its table through Transfers.me.
                WindowManager().toggleTransfers();
                return null;
            });

            // ask bob for his list, browse it and search it
            fx(() -> {
                // Asking bob for his list opens it in a ListExplorer under its name, bobfiles.
                Main.AskForList("bob");
                return null;
            });
            TestSupport.waitFor(() -> ListExplorer.allLists.get("bobfiles") != null, 20000);
            ListExplorer explorer = ListExplorer.allLists.get("bobfiles");
            TableView<?> files = (TableView<?>) field(explorer, "filesView");
            TestSupport.waitFor(() -> !files.getItems().isEmpty(), 10000);
            report("root", rows(files));
            folder(explorer, "sub");
            // Waits until the table has refilled with the sub folder's files.
            TestSupport.waitFor(() -> rows(files).equals("[a.txt, b.dat]"), 5000);
            report("folder", rows(files));
            TextField search = (TextField) field(explorer, "SearchBox");
            // The search runs on ENTER, and only b.dat matches "dat".
            enter(search, "dat");
            TestSupport.waitFor(() -> rows(files).equals("[b.dat]"), 5000);
            report("search", rows(files));
            fx(() -> {
                // The search box is cleared and sub selected again, so the category filter alone
                // decides which rows show.
                search.setText("");
                return null;
            });
            javafx.scene.control.ChoiceBox<String> categories = (javafx.scene.control.ChoiceBox<String>) field(explorer, "cbCategories");
            folder(explorer, "sub");
            fx(() -> {
                // The category is picked by its shown text; a.txt is kept and b.dat is not.
                categories.getSelectionModel().select("DOCS & INFO");
                return null;
            });
            TestSupport.waitFor(() -> rows(files).equals("[a.txt]"), 5000);
            report("category", rows(files));
            fx(() -> {
                // Index 0 resets the category filter before the downloads below.
                categories.getSelectionModel().select(0);
                return null;
            });

            // a file, then a folder
            Path dl = dir.resolve("alice/dl");
            // "" matches no child, so folder leaves the list's root folder selected.
            folder(explorer, "");
            TestSupport.waitFor(() -> rows(files).contains("big.bin"), 5000);
            select(files, "big.bin");
            fx(() -> {
                ((Button) field(explorer, "btnDownload")).fire();
                return null;
            });
            // The download must match the original byte for byte within 20 seconds.
            report("file", TestSupport.waitFor(() -> same(dl.resolve("big.bin"), dir.resolve("share/big.bin")), 20000));
            select(files, "sub");
            fx(() -> {
                // doDownloadFolder downloads the selected folder under its own name, so its files
                // arrive under dl/sub.
                call(explorer, "doDownloadFolder");
                return null;
            });
            report("folderFiles", TestSupport.waitFor(() -> same(dl.resolve("sub/a.txt"), dir.resolve("share/sub/a.txt"))
                    && same(dl.resolve("sub/b.dat"), dir.resolve("share/sub/b.dat")), 20000));
            // Transfers must list a row whose name ends in /big.bin.
            report("transfersRow", fx(() -> ((TableView<?>) field(Transfers.me, "tbFiles")).getItems().stream()
                    .anyMatch(t -> ((org.norlenix.gui.Transfer) t).getName().endsWith("/big.bin"))));
            // a finished download removed from Transfers stays on disk
            FileTransfer done = DownloadManager.getInstance().getTransfers().values().stream()
                    .filter(t -> t.filename.endsWith("big.bin")).findFirst().orElseThrow();
            // The transfer is aborted only once it is complete, so the abort removes just its row
            // and the file must stay intact.
            TestSupport.waitFor(done::isComplete, 5000);
            fx(() -> call(Transfers.me, "doHandleAbort", FileTransfer.class, done));
            report("removedKept", same(dl.resolve("big.bin"), dir.resolve("share/big.bin")));

            // search the room for bob's files and download a result
            Chat lobby = Chat.allRooms.get("Lobby");
            // A search from the Lobby's search field opens a SearchResults window, and the first
            // window with any rows is taken.
            enter((TextField) field(lobby, "searchField"), "dat");
            TestSupport.waitFor(() -> SearchResults.windows.values().stream().anyMatch(w -> !rows(tableOf(w)).equals("[]")), 15000);
            SearchResults results = SearchResults.windows.values().iterator().next();
            report("searchResults", rows(tableOf(results)));
            Path dl2 = dir.resolve("alice/dl/b.dat");
            // dl/b.dat is removed first, so the check below sees only the file the search result
            // brings.
            Files.deleteIfExists(dl2);
            select(tableOf(results), "b.dat");
            fx(() -> {
                ((Button) field(results, "btnDownload")).fire();
                return null;
            });
            report("searchDownload", TestSupport.waitFor(() -> same(dl2, dir.resolve("share/sub/b.dat")), 15000));

            // offers from bob, accepted then refused
            signal("offer-a");
            // Accepting the offer must put a.txt at the top of the download folder, not under sub.
            report("accepted", pressOnNotice("btnAccept")
                    && TestSupport.waitFor(() -> same(dl.resolve("a.txt"), dir.resolve("share/sub/a.txt")), 15000));
            // The b.dat from the room search is removed, so the refusal check starts with no b.dat
            // at all.
            Files.deleteIfExists(dl.resolve("b.dat"));
            signal("offer-b");
            pressOnNotice("btnNo");
            // Two seconds are allowed after the refusal for any file to appear before the folder
            // is listed.
            Thread.sleep(2000);
            report("refused", Files.list(dl).map(p -> p.getFileName().toString()).filter(n -> n.contains("b.dat")).collect(Collectors.toList()));

            // the link bob copied, clicked in the room's chat
            await("link");
            // big.bin and its earlier transfers are removed, so any big.bin seen afterwards came
            // through the link.
            Files.deleteIfExists(dl.resolve("big.bin"));
            for (FileTransfer t : new ArrayList<>(DownloadManager.getInstance().getTransfers().values()))
                if (t.filename.endsWith("big.bin"))
                    DownloadManager.getInstance().removeTransfer(t);
            String link = Files.readString(dir.resolve("sync/link.txt"));
            fx(() -> {
                // The chat page's click handler is an inner class of Chat, built here with the
                // Lobby's chat as its outer instance. Its click method receives the link text, as
                // a click in the chat would pass it.
                Class<?> app = Class.forName("garnono.Chat$JavaApplication");
                java.lang.reflect.Constructor<?> ctor = app.getDeclaredConstructor(Chat.class);
                ctor.setAccessible(true);
                app.getMethod("click", String.class).invoke(ctor.newInstance(lobby), link);
                return null;
            });
            report("link", TestSupport.waitFor(() -> same(dl.resolve("big.bin"), dir.resolve("share/big.bin")), 15000));

            // banned, then the server closed: the request is refused and nothing arrives
            signal("ban");
            await("banned");
            // false here means the download did not arrive.
            report("banned", request(explorer, files, dl));
            signal("close");
            await("closed");
            report("closed", request(explorer, files, dl));
            signal("alice-done");
            report("done", true);
        }

        // selects a folder of the explorer's tree as a click does ("" for the list's root folder)
        static void folder(ListExplorer explorer, String name) {
            fx(() -> {
                javafx.scene.control.TreeView<String> tree = (javafx.scene.control.TreeView<String>) field(explorer, "browser");
                javafx.scene.control.TreeItem<String> item = tree.getRoot();
                // When the tree hides its root and that root has one child, that child is the
                // list's root folder, and the search for the name starts there.
                if (tree.getRoot().getChildren().size() == 1 && !tree.isShowRoot())
                    item = tree.getRoot().getChildren().get(0);
                // Case is ignored; if no child matches, the starting folder stays selected.
                for (javafx.scene.control.TreeItem<String> child : item.getChildren())
                    if (child.getValue().equalsIgnoreCase(name))
                        item = child;
                tree.getSelectionModel().select(item);
                // Besides selecting the item in the tree, this tells the explorer to show that
                // folder.
                explorer.selectFolder(item);
                return null;
            });
        }

        static org.norlenix.gui.WindowManager WindowManager() {
            return org.norlenix.gui.WindowManager.getInstance();
        }

        static TableView<?> tableOf(SearchResults results) {
            return fx(() -> (TableView<?>) field(results, "resultsView"));
        }

        // asks again for big.bin (removed first): true if it arrived
        static boolean request(ListExplorer explorer, TableView<?> files, Path dl) throws Exception {
            // Both the file and any big.bin transfers are removed, so an arrival can only come
            // from this request.
            Files.deleteIfExists(dl.resolve("big.bin"));
            for (FileTransfer t : new ArrayList<>(DownloadManager.getInstance().getTransfers().values()))
                if (t.filename.endsWith("big.bin"))
                    DownloadManager.getInstance().removeTransfer(t);
            select(files, "big.bin");
            fx(() -> {
                ((Button) field(explorer, "btnDownload")).fire();
                return null;
            });
            // Allows six seconds; a refused request must leave no matching file by then.
            return TestSupport.waitFor(() -> same(dl.resolve("big.bin"), dir.resolve("share/big.bin")), 6000);
        }
    }
}
