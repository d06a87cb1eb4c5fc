/*
 * Checks two rules of a room this machine hosts through P2PChatServer: a user on the room's saved
 * ban list is refused at joining, and channel settings whose op list leaves out the owner still
 * keep the owner in the room's regUsers. The room's owner and ban list go in through the Rooms
 * singleton before HostRoom is called, after the home folder is pointed at a JUnit temporary
 * directory.
 */
package org.norlenix.core.network.server;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.norlenix.core.model.Rooms;
import org.norlenix.core.model.Status;
import org.norlenix.core.network.P2PConnection;
import org.norlenix.core.util.StringParser;
import org.norlenix.core.util.TagValues;

/**
 * The rules of a room hosted on this machine (Secure Direct): who is kept out and who may command it
 */
class ChatServerRulesTest {

    @TempDir
    Path home;

    @Test
    void aBanWithItsReasonKeepsTheUserOutAndSavedSettingsLeaveTheOwnerAnOperator() {
        Status.getInstance().home = home.toString() + "/";
        new File(home.toFile(), "data").mkdirs();
        Rooms rooms = Rooms.getInstance();
        rooms.put("alice:den", "owner", "alice");
        // The ban is one token, with a comma between the banned nick and the reason.
        rooms.put("alice:den", "bannedList", StringParser.Tokens("troll,spam"));   // as Room Properties saves a ban
        P2PChatServer server = new P2PChatServer();
        server.HostRoom("alice:den");

        // The troll's join must be refused, so AddUserToChannel is expected to return false.
        assertFalse(server.AddUserToChannel(server.new ChatUser("troll", 1, null), "alice:den", "", null));

        P2PChatServer.ChatUser alice = server.new ChatUser("alice", 2, new P2PConnection("alice"));
        server.AddUserToChannel(alice, "alice:den", "", null);
        TagValues settings = new TagValues();
        settings.add("User", "alice");
        settings.add("Room", "alice:den");
        // The op list names only bob and leaves alice out, so the assertion below shows that the
        // owner stays among the room's regUsers anyway.
        settings.add("opList", StringParser.Tokens("bob"));
        server.ChanSettings(alice, settings);
        assertTrue(server.channels.getItem("alice:den").regUsers.contains("alice"));
    }
}
