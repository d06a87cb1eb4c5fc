/*
 * Checks that Options and Rooms come back from their data files after their in-memory copies are
 * cleared and reloaded, as at a new start. setHome points the shared Status singleton at a fresh
 * temporary home with a data folder before each test, because Options, Rooms and Status are
 * singletons that all the tests share. Two more cases check rooms rebuilt from an encrypted backup
 * file and a FactsManager's serialized string read back into a new instance.
 */
package org.norlenix.core.model;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.File;
import java.nio.file.Path;
import java.util.HashMap;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.norlenix.core.util.FastCrypt;
import org.norlenix.core.util.StringParser;
import org.norlenix.core.util.TagValues;

/**
 * The user's settings and rooms written to the data files and read back as at the next start
 */
class SettingsStoreTest {

    @TempDir
    Path home;

    @BeforeEach
    void setHome() {
        // The trailing slash matters because paths are built by concatenation, as in home +
        // "data/...".
        Status.getInstance().home = home.toString() + "/";
        new File(home.toFile(), "data").mkdirs();
    }

    @Test
    void settingsAndRoomsSurviveARestart() {
        Options.getInstance().User.Nick = "alice";
        Options.getInstance().DownloadPath = "/tmp/alice-downloads/";
        Options.save();
        // The test relies on put storing the value, because nothing else saves Rooms before the
        // reload.
        Rooms.load();
        Rooms.getInstance().put("Lobby", "topic", "Welcome all");

        // The nick is cleared, so the assertion below can only pass if Options.load restored it.
        Options.getInstance().User.Nick = "";
        Rooms.getInstance().storeProperties = new HashMap<>();
        Options.load();
        Rooms.load();

        assertEquals("alice", Options.getInstance().User.Nick);
        assertEquals("/tmp/alice-downloads/", Options.getInstance().DownloadPath);
        assertEquals("alice", Status.getInstance().getNick());
        // The room was stored as "Lobby" and is read back as "LOBBY", so room names are matched
        // without regard to case.
        assertEquals("Welcome all", Rooms.getInstance().get("LOBBY", "topic"));
    }

    @Test
    void roomsComeBackFromTheBackupWhenTheirFileIsMissing() {
        Options.getInstance().User.Nick = "bob";
        TagValues tags = new TagValues();
        tags.add("topic", "Back again");
        // A backup entry holds three tokens: the nick, the room name and the room's exported tags.
        String backup = StringParser.Tokens("bob", "Attic", TagValues.Export(tags.toString()));
        // The backup file's name carries the current nick, and the file is encrypted with the key
        // "my-rooms".
        FastCrypt.EncryptStringToFile(backup, home + "/data/rooms-backup-bob.dat", "my-rooms");
        Rooms.getInstance().storeProperties = new HashMap<>();

        Rooms.load();

        assertEquals("Back again", Rooms.getInstance().get("Attic", "topic"));
        // After restoring from the backup, load writes a new Rooms.dat.
        assertEquals(true, new File(home.toFile(), "data/Rooms.dat").exists());
    }

    @Test
    void aBotsFactsComeBackWholeFromTheirSavedForm() {
        FactsManager facts = new FactsManager();
        // This text contains commas, a semicolon, braces and a colon, so it tests that separators
        // survive the round trip.
        facts.addFact("alice", "likes tea, not coffee; {green}: always");
        facts.addFact("bob", "plays chess");

        FactsManager back = new FactsManager();
        back.deserializeFromString(facts.serializeToString());

        // The serialized forms are compared, since the facts themselves are only reachable through
        // them.
        assertEquals(facts.serializeToString(), back.serializeToString());
    }
}
