package org.norlenix.core.network.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.norlenix.core.model.Contacts;
import org.norlenix.core.model.Friend;
import org.norlenix.core.model.FriendsList;
import org.norlenix.core.model.Options;
import org.norlenix.core.model.Status;
import org.norlenix.core.util.FastCrypt;
import org.norlenix.core.util.StringParser;
import org.norlenix.core.util.TagValues;
import org.norlenix.stubs.StandInServer;
import org.norlenix.stubs.StandInStore;
import org.norlenix.test.TestSupport;

/**
 * The rules contacts rest on: which side's friends list wins at login (serials: the client uploads a newer
 * list, restores an older one) and the presence flags of the friends the node reports.
 */
class FriendsRulesTest {

    static final Status s = Status.getInstance();
    static StandInServer server;

    @BeforeAll
    static void setup() throws Exception {
        Status.load();
        Options.load();
        s.home = Files.createTempDirectory("friends").toString() + "/";
        Files.createDirectories(java.nio.file.Path.of(s.home, "data"));
        Contacts.load();
        server = TestSupport.standIn();
        synchronized (server) {
            StandInStore.Account account = new StandInStore.Account();
            account.nick = "carol";
            account.passHash = FastCrypt.HashStr("pass1");
            account.address = server.store.freeAddress();
            server.store.data.accounts.put("carol", account);
        }
        Options.getInstance().User.Nick = "carol";
        s.Password = "pass1";
    }

    static void login() throws Exception {
        s.nodeClient = new NodeClient();
        s.nodeClient.Address = "localhost";
        s.nodeClient.Port = server.getNodePort();
        s.nodeClient.Connect();
        assertTrue(TestSupport.waitFor(() -> s.nodeClient.isLogged(), 15000));
    }

    @Test
    void aNewerListIsUploadedAndAnOlderOneIsRestoredFromTheNode() throws Exception {
        FriendsList fl = FriendsList.getInstance();
        fl.friends.clear();
        Friend dave = fl.addFriend("dave");
        dave.bDCC = true;
        dave.bSendFiles = false;
        fl.Serial = 2;
        fl.save(); // serial 3
        login();
        s.nodeClient.CheckFriends();
        StandInStore.Account account = server.store.account("carol");
        assertTrue(TestSupport.waitFor(() -> account.friendsSerial == 3 && account.friends.containsKey("dave"), 10000));
        s.nodeClient.disconnect();

        // this machine lost its list: the node has the newer one and gives it back with its serial
        fl.friends.clear();
        fl.Serial = 1;
        login();
        s.nodeClient.CheckFriends();
        // the serial is set last, once the friends are contacts too
        assertTrue(TestSupport.waitFor(() -> fl.isFriend("dave") && fl.Serial == 3, 10000), "serial " + fl.Serial);
        assertTrue(Contacts.getInstance().exist("dave"));
        assertTrue(fl.getItem("dave").bDCC && !fl.getItem("dave").bSendFiles, "dave's flags come back with him");
        s.nodeClient.disconnect();
    }

    @Test
    void presenceFlagsFollowTheNodesReports() {
        FriendsList fl = FriendsList.getInstance();
        fl.addFriend("erin");
        fl.addFriend("frank");
        NodeClient.o = Options.getInstance(); // set at login, before the node reports anyone
        Options.getInstance().AutoResume = false; // no downloads to resume from a friend coming online here
        NodeClient nc = new NodeClient();

        nc.FriendsInfoArrived("+" + StringParser.Tokens("erin", "ab", "in a meeting", "Lobby", "127.0.0.9", 8484, ""));
        Friend erin = fl.getItem("erin");
        assertTrue(erin.Online && erin.Away && erin.Busy);
        assertEquals("in a meeting", erin.statusLine);
        assertEquals("Lobby", erin.currentRoom);

        nc.FriendsInfoArrived("+" + StringParser.Tokens("erin", "", "", "", "127.0.0.9", 8484, ""));
        assertTrue(erin.Online);
        assertFalse(erin.Away || erin.Busy);

        nc.FriendsInfoArrived("-erin");
        assertFalse(erin.Online);

        // the whole list: who is not in it is offline
        fl.getItem("frank").Online = true;
        TagValues online = new TagValues();
        online.add("name", "erin");
        online.add("mode", "a");
        nc.FriendsInfoArrived("1" + online.toString());
        assertTrue(erin.Online && erin.Away);
        assertFalse(fl.getItem("frank").Online);
    }
}
