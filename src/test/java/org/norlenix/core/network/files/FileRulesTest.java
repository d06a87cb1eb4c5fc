/*
 * Checks the rules that shared lists and file transfers rest on, using a temporary home with
 * list/mine and data folders and a share tree. The share holds one.txt of 100 bytes and
 * docs/two.pdf of 2000 bytes, and secret.txt lies outside it. The tests build, save and reload a
 * list, ask P2PFileServer which paths a peer may take, queue several downloads from one peer, and
 * compute where a partial download resumes. Options, Status, DownloadManager, FileLists and
 * Contacts are singletons, so state set by one test stays for the tests that follow.
 */
package org.norlenix.core.network.files;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.norlenix.core.model.Contacts;
import org.norlenix.core.model.FTFile;
import org.norlenix.core.model.FTList;
import org.norlenix.core.model.FileLists;
import org.norlenix.core.model.Options;
import org.norlenix.core.model.Status;
import org.norlenix.core.util.TagValues;
import org.norlenix.core.network.client.P2PFileClient;
import org.norlenix.core.network.server.P2PFileServer;

/** The rules shared lists and transfers rest on: a list built, saved and read back; what the file server lets a
 *  peer take; where an interrupted download resumes. */
class FileRulesTest {

    @TempDir
    static Path dir;
    /**
     * The shared root. The permission tests give its path as the folder being asked for.
     */
    static Path share;

    @BeforeAll
    static void setUp() throws Exception {
        Status.load();
        Options.load();
        Status.getInstance().home = dir.toString() + "/";
        Files.createDirectories(dir.resolve("list/mine"));
        Files.createDirectories(dir.resolve("data"));
        share = dir.resolve("share");
        Files.createDirectories(share.resolve("docs"));
        Files.write(share.resolve("one.txt"), new byte[100]);
        Files.write(share.resolve("docs/two.pdf"), new byte[2000]);
        // Lies beside the share, not inside it, so every refused request can point at it.
        Files.write(dir.resolve("secret.txt"), new byte[10]);
    }

    @Test
    void aListIsBuiltFromItsFoldersSavedAndReadBack() {
        FTList list = new FTList("rules");
        list.setMine(true);
        list.addFolder(share.toString());
        list.metadata.set("cached", true);
        // Fills the list's entries from its folders before the save.
        list.renderList(false);
        assertTrue(list.save(true));

        FTList read = new FTList("rules");
        read.setMine(true);
        assertTrue(read.load());
        // Only the file entries are kept, as name and size, and sorted so that the order of the
        // walk doesn't matter.
        List<String> names = read.files.stream().filter(f -> !f.isFolder).map(f -> f.name + ":" + f.size).sorted().collect(Collectors.toList());
        assertEquals(List.of("one.txt:100", "two.pdf:2000"), names);
        FTFile docs = read.files.stream().filter(f -> f.isFolder && f.name.equals("docs")).findFirst().orElseThrow();
        // A folder's size is the total of its contents. docs holds only two.pdf, so its size is
        // 2000.
        assertEquals(2000L, docs.size);
        // A subfolder entry maps back to the shared root it was found under.
        assertEquals(share.toString(), read.getFolder(docs));

        // categories come from the user's category table, by extension (case-insensitive)
        Status.getInstance().categories.clear();
        Status.getInstance().categories.add("PAPERS", "ps,pdf");
        // "TXT" in capitals still matches one.txt, because extensions are compared without regard
        // to case.
        Status.getInstance().categories.add("TEXT", "TXT");
        read.assignCategories();
        assertEquals("PAPERS", read.files.stream().filter(f -> f.name.equals("two.pdf")).findFirst().orElseThrow().category);
        assertEquals("TEXT", read.files.stream().filter(f -> f.name.equals("one.txt")).findFirst().orElseThrow().category);
    }

    @Test
    void theFileServerGivesOnlyFilesInsideASharedFolderOrOffered() {
        FTList list = new FTList("perms");
        list.setMine(true);
        list.addFolder(share.toString());
        FileLists.getInstance().addMemoryList(list);
        // The "#default" contact's ListToSend names this list, so a peer with no entry of its own
        // gets "perms".
        Contacts.getInstance().put("#default", "ListToSend", "perms");
        P2PFileServer.start();
        P2PFileServer server = P2PFileServer.getInstance();
        String folder = share.toString();

        assertTrue(server.verifyFilePermissions("carol", folder, share.resolve("docs/two.pdf").toString(), "Lobby", false));
        // outside the shared folder, named directly or through ".."
        assertFalse(server.verifyFilePermissions("carol", folder, dir.resolve("secret.txt").toString(), "Lobby", false));
        // The ".." climbs out of the share, so the path must be resolved before the containment
        // check.
        assertFalse(server.verifyFilePermissions("carol", folder, folder + "/../secret.txt", "Lobby", false));
        // a folder that no list shares
        assertFalse(server.verifyFilePermissions("carol", dir.toString(), dir.resolve("secret.txt").toString(), "Lobby", false));
        // a file that isn't there
        assertFalse(server.verifyFilePermissions("carol", folder, share.resolve("gone.txt").toString(), "Lobby", false));
        // offered to this peer only
        DownloadManager.getInstance().addOfferedFile("dave" + dir.resolve("secret.txt"));
        assertTrue(server.verifyFilePermissions("dave", "", dir.resolve("secret.txt").toString(), "", false));
        // The same path is refused to any other peer.
        assertFalse(server.verifyFilePermissions("carol", "", dir.resolve("secret.txt").toString(), "", false));
    }

    @Test
    void filesAskedOfAPeerWhileOneIsConnectingWaitInOrderAndTheQueueMovesOn() throws Exception {
        Options.getInstance().DownloadPath = dir.resolve("dl").toString();
        DownloadManager dm = DownloadManager.getInstance();
        // Each string lookup returns its key, so the manager's messages are their keys.
        dm.setStrings(new java.util.HashMap<String, String>() {   // as GarnoNo sets them, untranslated
            @Override
            public String get(Object key) {
                return (String) key;
            }
        });
        P2PFileClient client = new P2PFileClient("erin");
        client.clientCode = 8;
        for (String name : List.of("a.bin", "b.bin", "c.bin")) {
            TagValues request = new TagValues();
            request.add("filename", "/remote/" + name);
            request.add("folder", "/remote");
            request.add("size", 10000L);
            request.add("DLFolder", "");
            // Three requests go to the same peer one after another, before any connection is made.
            client.requestFile(request);
        }
        FileTransfer a = transfer(dm, "a.bin"), b = transfer(dm, "b.bin"), c = transfer(dm, "c.bin");
        assertEquals(FileTransfer.TransferStatus.tsCONNECTING, a.status);
        // While a is connecting, b and c wait at queue positions 1 and 2.
        assertEquals(List.of(1, 2), List.of(b.queuePosition, c.queuePosition));
        assertEquals(FileTransfer.TransferStatus.tsQUEUED_LOCAL, c.status);

        // the first one ends: the next in the queue is asked for, the rest move up
        a.status = FileTransfer.TransferStatus.tsCOMPLETED;
        // Returns true when it started the next queued file. Here that is b, and c moves from
        // position 2 to 1.
        assertTrue(dm.checkLocalQueue("erin", client));
        assertEquals(FileTransfer.TransferStatus.tsCONNECTING, b.status);
        assertEquals(FileTransfer.TransferStatus.tsQUEUED_LOCAL, c.status);
        assertEquals(1, c.queuePosition);
    }

    /**
     * Finds the first transfer whose filename ends with the name and throws if there is none.
     */
    static FileTransfer transfer(DownloadManager dm, String name) {
        return dm.getTransfers().values().stream().filter(t -> t.filename.endsWith(name)).findFirst().orElseThrow();
    }

    @Test
    void anInterruptedDownloadResumesFromAn8kBoundaryAndACompleteOneIsKnown() throws Exception {
        Path dl = dir.resolve("dl");
        Files.createDirectories(dl);
        Options.getInstance().DownloadPath = dl.toString();
        Options.getInstance().CreateSubdirs = false;
        TagValues request = new TagValues();
        request.add("filename", "/remote/movie.bin");
        request.add("size", 50000);
        request.add("DLFolder", "");

        // With no partial file present, the download starts at 0.
        assertEquals(0L, P2PFileClient.getResumedFrom(request, "bob"));
        Files.write(dl.resolve("[FTDOWNLOAD]movie.bin"), new byte[5000]);
        // A partial file of 5000 bytes is shorter than one block of 8192, so the download still
        // starts at 0.
        assertEquals(0L, P2PFileClient.getResumedFrom(request, "bob"));
        Files.write(dl.resolve("[FTDOWNLOAD]movie.bin"), new byte[20000]);
        // A partial file of 20000 bytes rounds down to two whole blocks: 2 × 8192 = 16384.
        assertEquals(16384L, P2PFileClient.getResumedFrom(request, "bob"));

        // The partial file with the [FTDOWNLOAD] prefix does not count as the finished file.
        assertFalse(P2PFileClient.checkFileExists(request, "bob"));
        Files.write(dl.resolve("movie.bin"), new byte[49999]);
        // One byte short of the requested size of 50000 does not count as complete.
        assertFalse(P2PFileClient.checkFileExists(request, "bob"));
        Files.write(dl.resolve("movie.bin"), new byte[50000]);
        assertTrue(P2PFileClient.checkFileExists(request, "bob"));
    }
}
