/*
 * Runs two copies of the chat program, each in its own child JVM with its own home folder, and
 * checks what happens between the two users in shared and private rooms. The parent side (the test
 * methods and Peer's instance methods) writes one tab-separated command per line to a child's
 * stdin and takes back one '@@'-prefixed reply per command. The child side (Peer.main, steps, run)
 * carries out each command on the FX thread against the program's static state and widgets, often
 * through reflection. Setup signs both users up, waits for READY and puts both in Lobby. Every
 * test then shares these two processes, so many tests either re-enter Lobby through bothInLobby or
 * close the rooms they opened.
 */
package garnono;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.norlenix.test.ProgramRun.field;
import static org.norlenix.test.ProgramRun.freePort;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Predicate;

import javafx.application.Application;
import javafx.application.Platform;
import javafx.collections.ObservableList;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.TableView;
import javafx.scene.input.Clipboard;
import javafx.scene.web.WebView;
import javafx.stage.Window;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.norlenix.core.model.Options;
import org.norlenix.core.model.Status;
import org.norlenix.core.network.client.RegUserClient;
import org.norlenix.core.util.FastCrypt;
import org.norlenix.core.util.StringParser;
import org.norlenix.core.util.TagValues;
import org.norlenix.gui.ChatUser;
import org.norlenix.gui.WindowManager;
import org.norlenix.stubs.StandInServer;
import org.norlenix.stubs.web.WebStandIn;
import org.norlenix.test.ProgramRun;
import org.norlenix.test.TestSupport;

/**
 * The room jobs between two users: each user is the whole program (GarnoNo) in its own JVM, with its own
 * data folder and port, signed up at the stand-in servers and driven line by line (Peer below) through
 * the program's own classes: Main.EnterRoom, the Chat the program creates, its handlers and commands.
 */
class ChatJobsTest {

    /**
     * Both child processes live for the whole class, so state one test leaves behind, such as open
     * or closed rooms, saved logs or shared lists, is still there in the next.
     */
    static Peer alice, bob;
    /**
     * Temporary parent folder that holds each peer's home folder and the .signup and .out capture
     * files.
     */
    static File dir;

    @BeforeAll
    static void start() throws Exception {
        // Only this server's registration port is used here, and both peers are handed the same
        // one.
        StandInServer server = TestSupport.standIn();
        dir = Files.createTempDirectory("chatjobs").toFile();
        int web = freePort();
        WebStandIn.main(new String[] {String.valueOf(web), "11434"});   // Ollama API for the bot (OllamaClient's fixed port)
        // Each constructor first runs a separate signup child to completion and only then starts
        // the long-lived child, so setup blocks here for each user in turn.
        alice = new Peer("alice", server.getRegPort(), web);
        bob = new Peer("bob", server.getRegPort(), web);
        // ready() must come before any cmd(): the first reply line is the READY banner, and a
        // command sent earlier would take it as its own answer and fail for lacking "OK ".
        alice.ready();
        bob.ready();
        // join already waits for the room tab and the user's own name, so the assertion after it
        // checks only that the two sessions can see each other.
        alice.join("Lobby");
        bob.join("Lobby");
        assertTrue(alice.waitFor("USERS\tLobby", s -> s.contains("bob")), "alice sees bob in #Lobby");
    }

    @AfterAll
    static void stop() {
        // The null checks cover a setup that failed before a Peer was built.
        if (alice != null) alice.quit();
        if (bob != null) bob.quit();
    }

    @Test
    void linesReachTheOtherUserAndExitLeaves() throws Exception {
        bothInLobby();
        assertTrue(bob.waitFor("USERS\tLobby", s -> s.contains("alice")));
        // SAY hands the text to the room's SendLine, so the line takes the same path as typed
        // input, slash commands included.
        alice.cmd("SAY\tLobby\thello from alice");
        assertTrue(bob.waitFor("TEXT\tLobby", s -> s.contains("hello from alice")));
        // /EXIT goes through SendLine like any other line, and it is expected to close bob's room
        // and drop him from alice's list.
        bob.cmd("SAY\tLobby\t/EXIT");
        assertTrue(bob.waitFor("ROOMS", s -> !s.contains("Lobby")), "/EXIT closes the room");
        assertTrue(alice.waitFor("USERS\tLobby", s -> !s.contains("bob")), "bob left the user list");
        // Re-entering leaves bob in Lobby for the tests that follow.
        bob.join("Lobby");
        assertTrue(alice.waitFor("USERS\tLobby", s -> s.contains("bob")));
    }

    @Test
    void whisperOnlyToThatUser() throws Exception {
        bothInLobby();
        // The text after the comma is the message; a later test expects a whisper without a comma
        // to send nothing.
        alice.cmd("SAY\tLobby\t/WHISPER bob, just for bob");
        assertTrue(bob.waitFor("TEXT\tLobby", s -> s.contains("just for bob")));
        assertTrue(alice.waitFor("TEXT\tLobby", s -> s.contains("just for bob")), "the sender sees the whisper line");
        // the whisper menu item primes the editor for the selected user
        alice.cmd("SELECT\tLobby\tbob");
        alice.cmd("CALL\tLobby\thandleWhisper");
        // EDITOR returns the editor WebView's body HTML, and the whisper icon's file name in it
        // shows that the editor was primed.
        assertTrue(alice.cmd("EDITOR\tLobby").contains("whisper.png"));
    }

    @Test
    void commandsAndOperatorActions() throws Exception {
        bothInLobby();
        // /ME is expected to reach bob as the sender's nick followed by the text.
        alice.cmd("SAY\tLobby\t/ME waves");
        assertTrue(bob.waitFor("TEXT\tLobby", s -> s.contains("alice waves")));
        // /CLEAR acts only on bob's own view and the command runs on his FX thread, so TEXT is
        // read once, right after, without polling.
        bob.cmd("SAY\tLobby\t/CLEAR");
        assertFalse(bob.cmd("TEXT\tLobby").contains("alice waves"), "/CLEAR empties the view");
        // alice owns her private room: operator there
        alice.cmd("CHAT\tstartPrivateChat\tbob");
        String room = alice.waitRoom("alice:Private::");
        // The private chat reaches bob as an invitation in his events list, and accept polls until
        // it can take and process it.
        bob.accept(room);
        assertTrue(bob.waitFor("ROOMS", s -> s.contains(room)), "bob accepted the private chat");
        assertTrue(alice.waitFor("USERS\t" + room, s -> s.contains("bob")));
        // /TOPIC works here because alice owns the room; a later test shows the same command from
        // bob changing nothing in Lobby.
        alice.cmd("SAY\t" + room + "\t/TOPIC new topic");
        assertTrue(bob.waitFor("TOPIC\t" + room, s -> s.contains("new topic")));
        alice.cmd("SELECT\t" + room + "\tbob");
        // handleOperatorKick asks for a reason in a separate window, and TYPE and FIRE then find
        // its 'value' field and 'btnOk' by id across all open windows.
        alice.cmd("CALL\t" + room + "\thandleOperatorKick");
        Thread.sleep(500);   // the reason dialog
        alice.cmd("TYPE\tvalue\tspam");
        alice.cmd("FIRE\tbtnOk");
        assertTrue(bob.waitFor("ROOMS", s -> !s.contains(room)), "a kick closes the room for bob");
        // bob's room is already gone, so only alice's tab needs closing.
        alice.cmd("CLOSE\t" + room);
    }

    @Test
    void secureDirectRoomJoinedWithItsKey() throws Exception {
        // A fixed name with alice's prefix, so SECURE can store the room's settings under it
        // before the room is entered.
        String room = "alice:secret";
        alice.cmd("SECURE\t" + room);   // a private room set to Secure Direct in My Rooms, then entered: alice hosts it
        alice.waitRoom(room);
        // KEY reads the room's 'key' setting, which entering a Secure Direct room as its owner is
        // expected to have filled.
        String key = alice.cmd("KEY\t" + room);
        assertFalse(key.isEmpty(), "the key was made");
        // KEYDIALOG shows the key dialog; TYPE finds its txtKey field by id, and BUTTON presses
        // the visible button labelled Ok.
        bob.cmd("KEYDIALOG");
        bob.cmd("TYPE\ttxtKey\t" + key);
        bob.cmd("BUTTON\tOk");
        bob.waitRoom(room);
        assertTrue(alice.waitFor("USERS\t" + room, s -> s.contains("bob")));
        // The line has to cross between the two programs directly and show up in alice's view.
        bob.cmd("SAY\t" + room + "\tpeer to peer");
        assertTrue(alice.waitFor("TEXT\t" + room, s -> s.contains("peer to peer")));
        bob.cmd("CLOSE\t" + room);
        alice.cmd("CLOSE\t" + room);
    }

    @Test
    void inviteAndRoomLink() throws Exception {
        bothInLobby();
        alice.cmd("CHAT\tstartPrivateChat\tbob");
        String room = alice.waitRoom("alice:Private::");
        bob.accept(room);
        assertTrue(bob.waitFor("ROOMS", s -> s.contains(room)));
        // the link of the private room, joined through Main.handleURL
        alice.cmd("CALL\t" + room + "\thandleGetRoomLink");
        String link = alice.cmd("CLIPLINK");
        assertTrue(link.startsWith("ftopia:chat:#"), link);
        // bob leaves first, so handleURL has to open the room again instead of finding it already
        // open.
        bob.cmd("CLOSE\t" + room);
        assertTrue(bob.waitFor("ROOMS", s -> !s.contains(room)));
        // MAIN invokes the static Main method named in the second field with one String argument.
        bob.cmd("MAIN\thandleURL\t" + link);
        assertTrue(bob.waitFor("ROOMS", s -> s.contains(room)), "joined through the link");
        // invite to another open room
        bob.cmd("CLOSE\tLobby");
        assertTrue(bob.waitFor("ROOMS", s -> !s.contains("Lobby")));
        // INVITE calls the Invite menu handler from the private room with bob and the target room;
        // the remaining arguments come from that room's Chat.
        alice.cmd("INVITE\t" + room + "\tbob\tLobby");
        bob.accept("Lobby");
        assertTrue(bob.waitFor("ROOMS", s -> s.contains("Lobby")), "invited into #Lobby");
        // Lobby stays open for the tests that follow; only the private room is closed on both
        // sides.
        bob.cmd("CLOSE\t" + room);
        alice.cmd("CLOSE\t" + room);
    }

    @Test
    void logOpenAndSearch() throws Exception {
        // a log of an earlier session is searched first; the room's log, saved after it, is found by the next search
        File earlier = new File(alice.home, "log/Earlier/Earlier.ftlog");
        earlier.getParentFile().mkdirs();
        Files.writeString(earlier.toPath(), "<div>an earlier session</div>");
        // LOGSEARCH opens the log search tab, types the text and presses Search; LOGRESULTS reads
        // the log names in its results table.
        alice.cmd("LOGSEARCH\tearlier session");
        assertTrue(alice.waitFor("LOGRESULTS", s -> s.contains("Earlier")), "the earlier log is found");
        alice.cmd("CHAT\tstartPrivateChat\tbob");
        String room = alice.waitRoom("alice:Private::");
        alice.cmd("SAY\t" + room + "\ta line worth keeping");
        alice.cmd("CALL\t" + room + "\thandleSaveLog");
        // Colons in the room name become underscores in both the folder and the file name, e.g.
        // 'alice:Private::7' gives log/alice_Private__7/alice_Private__7.ftlog.
        File log = new File(alice.home, "log/" + room.replace(":", "_") + "/" + room.replace(":", "_") + ".ftlog");
        // The file may appear only after the command has returned, so the test waits for it to
        // exist.
        assertTrue(TestSupport.waitFor(log::exists, 5000), log.toString());
        alice.cmd("CALL\t" + room + "\thandleViewLog");
        // LOGVIEWERS lists the keys of LogViewer.allLogs, and the file name among them shows that
        // a viewer tab opened for this log.
        assertTrue(alice.waitFor("LOGVIEWERS", s -> s.contains(log.getName())), "the log opens in a tab");
        alice.cmd("LOGSEARCH\tworth keeping");
        // The second search must also find the newly saved log.
        assertTrue(alice.waitFor("LOGRESULTS", s -> s.contains(room.replace(":", "_"))), "the saved log is found");
        alice.cmd("CLOSE\t" + room);
    }

    @Test
    void searchAnsweredByTheOtherUsersList() throws Exception {
        bothInLobby();
        // The shared folder sits in bob's home and holds a single file whose name contains the
        // search word.
        File shared = new File(bob.home, "shared");
        shared.mkdirs();
        Files.writeString(new File(shared, "my favourite song.mp3").toPath(), "not really music");
        // SHARE builds a one-folder list named music, marks it uncached and makes it the default
        // list, which bob's program then uses to answer searches.
        bob.cmd("SHARE\tmusic\t" + shared);
        alice.cmd("SAY\tLobby\t/SEARCH favourite");
        // The notice that results arrived is the first sign that bob's program answered.
        assertTrue(alice.waitFor("TEXT\tLobby", s -> s.contains("Search results arrived for")), "bob's list answered");
        // PRESS fires the button and returns its disabled flag, so "false" means the click took
        // effect.
        assertEquals("false", alice.cmd("PRESS\tLobby\tbtnIndex"), "the room's Index button is enabled");
        // INDEX prints the lists field of the room's Index, where bob's list is expected to show
        // as 'bob music'.
        assertTrue(alice.waitFor("INDEX\tLobby", s -> s.contains("bob music")), "the room index holds bob's list");
    }

    @Test
    void fontSizeAndStyleTravelWithTheLine() throws Exception {
        bothInLobby();
        // MENUITEM fires the named font-menu field of the Chat and flips a check item first, so
        // firing chkBold twice, here and at the end, turns bold on and then off again.
        alice.cmd("MENUITEM\tLobby\trmLarge");
        alice.cmd("MENUITEM\tLobby\tchkBold");
        // The text is placed between single quotes in a script call on the editor page, so the
        // test keeps it free of quotes.
        alice.cmd("EDITTEXT\tLobby\tbig words");
        // handleSendAction sends the editor's content with the chosen size and style.
        alice.cmd("CALL\tLobby\thandleSendAction");
        assertTrue(bob.waitFor("HTML\tLobby", s -> s.contains("big words")));
        // Spaces are removed before matching, so the check does not depend on how the style
        // attribute is spaced; large and bold are expected as 20px and weight 800.
        String html = bob.cmd("HTML\tLobby").replace(" ", "");
        assertTrue(html.contains("font-size:20px;font-weight:800"), html);
        // Medium and a second bold toggle put alice's editor back as it was, for later tests in
        // the same process.
        alice.cmd("MENUITEM\tLobby\trmMedium");
        alice.cmd("MENUITEM\tLobby\tchkBold");
    }

    @Test
    void botAnswersAndStops() throws Exception {
        // The bot file in alice's data/bots folder names a model, a description and a word limit;
        // the answer expected below echoes the line after "you said:".
        File bots = new File(alice.home, "data/bots");
        bots.mkdirs();
        Files.writeString(new File(bots, "helper.json").toPath(),
                "{\"model\":\"standin\",\"description\":[\"You are Helper.\"],\"max_words\":30}");
        alice.cmd("CHAT\tstartPrivateChat\tbob");
        String room = alice.waitRoom("alice:Private::");
        bob.accept(room);
        assertTrue(bob.waitFor("ROOMS", s -> s.contains(room)));
        // onBotMenuItemAction gets "helper" as its first argument, and as its second too when that
        // parameter is a String, through CALL's argument filling.
        alice.cmd("CALL\t" + room + "\tonBotMenuItemAction\thelper");
        assertTrue(bob.waitFor("USERS\t" + room, s -> s.contains("helper")), "the bot joins");
        // The line starts with the bot's name, and the answer is expected to echo the whole line.
        bob.cmd("SAY\t" + room + "\thelper how are you");
        assertTrue(bob.waitFor("TEXT\t" + room, s -> s.contains("you said: helper how are you")), "the bot answers");
        alice.cmd("CALL\t" + room + "\thandleBotStop");
        // Stopping the bot must also drop it from the other user's list.
        assertTrue(bob.waitFor("USERS\t" + room, s -> !s.contains("helper")), "the bot leaves");
        bob.cmd("CLOSE\t" + room);
        alice.cmd("CLOSE\t" + room);
    }

    @Test
    void voicePostEncodedSentSavedLoadedDecoded() throws Exception {
        bothInLobby();
        // no microphone here: the recorder's data callback gets a tone, as the capture thread hands on
        // one-second blocks, the last one after the stop
        alice.cmd("CALL\tLobby\tcaptureVoice");
        // Two blocks of 16000 samples each, the second flagged as last, so the post is expected to
        // last 2.0 seconds.
        alice.cmd("FEED\tLobby\t2");
        assertTrue(bob.waitFor("TEXT\tLobby", s -> s.contains("alice posted a voice message")));
        // VOICE saves the first voice post of bob's room to this file, loads it back, decodes it
        // and replies "seconds,loud sample count".
        String voice = "VOICE\tLobby\t" + new File(bob.home, "post.ftaudio");
        // The first field of the reply is the post's duration, compared exactly with 2.0.
        assertTrue(bob.waitFor(voice, s -> Double.parseDouble(s.split(",")[0]) == 2.0), "the two seconds arrived");
        String loud = bob.cmd(voice).split(",")[1];
        // The fed tone has amplitude 8000 against a threshold of 1000, and the two fed seconds are
        // 32000 samples, so more than 16000 loud ones means over half of them came back as sound.
        assertTrue(Integer.parseInt(loud) > 16000, "the saved and loaded post decodes to sound: " + loud);
    }

    @Test
    void detachAndDock() throws Exception {
        bothInLobby();
        // The same handler toggles: the first call detaches the room into its own window and the
        // second docks it back; DETACHED looks for '#Lobby' in WindowManager's detached map.
        alice.cmd("CALL\tLobby\thandleDetachWindow");
        assertTrue(alice.waitFor("DETACHED\tLobby", "true"::equals));
        alice.cmd("CALL\tLobby\thandleDetachWindow");
        assertTrue(alice.waitFor("DETACHED\tLobby", "false"::equals));
        // A line sent after docking shows that the room still works.
        alice.cmd("SAY\tLobby\tstill here");
        assertTrue(bob.waitFor("TEXT\tLobby", s -> s.contains("still here")));
    }

    @Test
    void floodCheckDropsTheFifthFastLine() throws Exception {
        // A private chat with a nick no peer uses; only alice's own view is checked, so nobody has
        // to accept.
        alice.cmd("CHAT\tstartPrivateChat\tnobody");
        String room = alice.waitRoom("alice:Private::");
        // SAYS sends all five lines in one FX task back to back; the fourth is expected to go
        // through and the fifth to be replaced by the flood warning.
        alice.cmd("SAYS\t" + room + "\tfast one\tfast two\tfast three\tfast four\tfast five");
        String text = alice.cmd("TEXT\t" + room);
        assertTrue(text.contains("fast four") && !text.contains("fast five"), text);
        assertTrue(text.contains("That is flooding"), text);
        alice.cmd("CLOSE\t" + room);
    }

    @Test
    void whisperWithoutCommaAndTopicWithoutOpsSendNothing() throws Exception {
        bothInLobby();
        // Without a comma the whisper has no message part, and the line must not go out at all.
        alice.cmd("SAY\tLobby\t/WHISPER bob no comma here");
        bob.cmd("SAY\tLobby\t/TOPIC taken over");   // bob is no operator of #Lobby
        // Nothing can be waited for here, so a fixed pause gives any wrongly sent line time to
        // arrive; the marker line then shows that lines are flowing before their absence is
        // checked.
        Thread.sleep(1200);
        alice.cmd("SAY\tLobby\tmarker line");
        assertTrue(bob.waitFor("TEXT\tLobby", s -> s.contains("marker line")));
        assertFalse(bob.cmd("TEXT\tLobby").contains("no comma here"));
        assertFalse(alice.cmd("TOPIC\tLobby").contains("taken over"));
    }

    @Test
    void aUserWhoGreetsBeforeTheRoomIsSetUpStaysListed() throws Exception {
        bothInLobby();
        // Lobby is closed and re-entered so the next message arrives while the room is still being
        // set up.
        alice.cmd("CLOSE\tLobby");
        alice.cmd("MAIN\tEnterRoom\tLobby");
        assertTrue(alice.waitFor("ROOMS", s -> s.contains("Lobby")));
        // carol's HELO arrives before the room data is set up, a second after the join
        alice.cmd("CALL\tLobby\tproccessMessage\t" + StringParser.Tokens("HELO", "carol", "127.0.0.9", "127.0.0.9", "", "PK", "", "FX", 9000));
        // bob showing up in the list marks the end of the room's setup, and carol must still be
        // listed after it.
        assertTrue(alice.waitFor("USERS\tLobby", s -> s.contains("bob")), "the room data set up");
        assertTrue(alice.cmd("USERS\tLobby").contains("carol"));
        alice.cmd("CLOSE\tLobby");
    }

    /**
     * Re-enters Lobby for each peer whose ROOMS reply lacks it, then waits until each user sees
     * the other, so a test can start from a known state whatever the previous test closed.
     */
    static void bothInLobby() throws Exception {
        for (Peer p : new Peer[] {alice, bob})
            if (!p.cmd("ROOMS").contains("Lobby")) p.join("Lobby");
        assertTrue(alice.waitFor("USERS\tLobby", s -> s.contains("bob")));
        assertTrue(bob.waitFor("USERS\tLobby", s -> s.contains("alice")));
    }

    // ------------------------------------------------------------------ the two users

    /** One user: the program in a child JVM, answering the commands of Peer.main on its stdout. */
    static class Peer {
        final String nick;
        /**
         * The user's home inside dir; ProgramRun.program gets it as the program's data folder, and
         * tests write logs, bots and shared files below it.
         */
        final File home;
        /**
         * The long-lived child, started only after the signup run has exited.
         */
        final Process process;
        /**
         * Autoflushing writer on the child's stdin, so each println reaches it at once.
         */
        final PrintWriter out;
        /**
         * Filled by the reader thread with '@@' lines, prefix stripped; ready and cmd take from it
         * in order, one reply per command sent.
         */
        final BlockingQueue<String> replies = new LinkedBlockingQueue<>();

        Peer(String nick, int regPort, int webPort) throws Exception {
            this.nick = nick;
            home = new File(dir, nick);
            // The same builder makes both runs, and the 'signup' argument makes steps register and
            // halt.
            ProcessBuilder pb = ProgramRun.program(Peer.class, home.toPath(), regPort, webPort, nick, "signup");
            // The signup run's output goes to a file rather than a pipe, so nothing has to drain
            // it while waitFor blocks.
            pb.redirectOutput(new File(dir, nick + ".signup"));
            // signing up is a run of its own: the program's start then loads what it saved, as after a registration
            assertEquals(0, pb.start().waitFor());
            // With 'signup' removed, the child's args hold only the nick, and steps launches the
            // program instead.
            pb.command().remove("signup");
            pb.redirectOutput(ProcessBuilder.Redirect.PIPE);
            process = pb.start();
            out = new PrintWriter(process.getOutputStream(), true);
            // The reader splits the child's stdout: protocol replies go to the queue and
            // everything else to <nick>.out in dir, so program output is never taken for a reply.
            Thread reader = new Thread(() -> {
                try (BufferedReader in = new BufferedReader(new InputStreamReader(process.getInputStream()));
                     PrintWriter log = new PrintWriter(new File(dir, nick + ".out"))) {
                    String line;
                    while ((line = in.readLine()) != null) {
                        // Only lines that start with '@@' count, so '@@OK x' becomes 'OK x'.
                        if (line.startsWith("@@")) replies.add(line.substring(2));
                        else log.println(line);
                    }
                } catch (Exception ignored) {
                }
            });
            // As a daemon it does not keep the test JVM alive when a child hangs.
            reader.setDaemon(true);
            reader.start();
        }

        void ready() throws Exception {
            // steps prints READY once the login is seen or after 50 seconds, whichever comes
            // first, so this 60-second wait outlasts it.
            String r = replies.poll(60, TimeUnit.SECONDS);
            assertEquals("READY", r);
        }

        /**
         * Synchronized so that a command and its reply stay paired when several threads use one
         * peer. Only 'OK ' replies pass; an 'ERR …' reply, any other line or no reply within 20
         * seconds throws an AssertionError naming the command. Escaped "\n" turns back into
         * newlines, which undoes what steps does to multi-line replies.
         */
        synchronized String cmd(String command) throws Exception {
            out.println(command);
            String r = replies.poll(20, TimeUnit.SECONDS);
            if (r == null || !r.startsWith("OK ")) throw new AssertionError(command + " -> " + r);
            return r.substring(3).replace("\\n", "\n");
        }

        /**
         * Sends the command again every 200 ms until the reply meets the condition or 15 seconds
         * pass, and returns false rather than throwing so the caller can assert with its own
         * message. Each round is a full cmd, so an ERR reply still fails at once.
         */
        boolean waitFor(String command, Predicate<String> condition) throws Exception {
            long end = System.currentTimeMillis() + 15000;
            while (System.currentTimeMillis() < end) {
                if (condition.test(cmd(command))) return true;
                Thread.sleep(200);
            }
            return false;
        }

        void join(String room) throws Exception {
            // EnterRoom only starts the join, so both the room tab and the user's own name in its
            // list are waited for.
            cmd("MAIN\tEnterRoom\t" + room);
            assertTrue(waitFor("ROOMS", s -> s.contains(room)), "entered #" + room);
            assertTrue(waitFor("USERS\t" + room, s -> s.contains(nick)), "in the user list of #" + room);
        }

        // accepts the invitation into the room from the events list
        void accept(String room) throws Exception {
            // ACCEPT answers "accepted" once it has found and processed the invitation and "none"
            // before that, so polling covers an invitation still on its way.
            assertTrue(waitFor("ACCEPT\t" + room, "accepted"::equals), "an invitation to " + room);
        }

        /**
         * Returns the full name of a room in ROOMS that begins with prefix, the last such entry
         * when several match. It also waits until the user's own nick shows in that room, so
         * callers can send at once.
         */
        String waitRoom(String prefix) throws Exception {
            AtomicReference<String> room = new AtomicReference<>();
            assertTrue(waitFor("ROOMS", s -> {
                for (String r : s.split(",")) if (r.startsWith(prefix)) room.set(r);
                return room.get() != null;
            }), "a room " + prefix);
            assertTrue(waitFor("USERS\t" + room.get(), s -> s.contains(nick)), "in the user list of " + room.get());
            return room.get();
        }

        void quit() {
            // QUIT ends the child's command loop, which then halts its JVM; a child still running
            // after five seconds, or an interrupted wait, gets killed.
            out.println("QUIT");
            try {
                if (!process.waitFor(5, TimeUnit.SECONDS)) process.destroyForcibly();
            } catch (InterruptedException e) {
                process.destroyForcibly();
            }
        }

        // ---------------------------------------------------------- inside the child JVM

        public static void main(String[] args) {
            ProgramRun.orExit(() -> steps(args));
        }

        /**
         * Two modes, chosen by the argument count: with a second argument the child only signs up
         * and halts; otherwise it launches the program and serves commands from stdin until QUIT
         * or end of input.
         */
        static void steps(String[] args) throws Exception {
            String nick = args[0];
            if (args.length > 1) {
                signUp(nick);
                // halt ends the JVM at once, right after signUp has saved its state.
                Runtime.getRuntime().halt(0);
            }
            // Application.launch blocks until the program exits, so it runs on its own thread
            // while this one watches for the login.
            new Thread(() -> Application.launch(GarnoNo.class), "launcher").start();
            long end = System.currentTimeMillis() + 50000;
            // nothing of the program is touched before its start has loaded the saved state
            while (System.currentTimeMillis() < end
                    && !(Status.getInstance().nodeClient != null && Status.getInstance().nodeClient.isLogged()))
                Thread.sleep(100);
            // Printed even when the 50 seconds ran out without a login.
            System.out.println("@@READY");
            BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
            String line;
            while ((line = in.readLine()) != null) {
                if (line.equals("QUIT")) break;
                // Fields are split on tabs, so a command's text may hold spaces and commas but no
                // tab.
                String[] a = line.split("\t");
                String reply;
                try {
                    // A Throwable from the task or from the wait becomes an 'ERR' reply, and the
                    // loop keeps serving.
                    reply = "OK " + onFx(() -> run(a));
                } catch (Throwable t) {
                    reply = "ERR " + t;
                }
                // Newlines are escaped and carriage returns dropped so each reply is exactly one
                // line, matching the reader's one-reply-per-line split.
                System.out.println("@@" + reply.replace("\r", "").replace("\n", "\\n"));
            }
            Runtime.getRuntime().halt(0);
        }

        // registers the nick at the registration stand-in as RegistrationDialog does, keeping the password
        static void signUp(String nick) throws Exception {
            // The saved state is loaded first so the values set below are added to it and written
            // back by the saves at the end.
            Status.load();
            Options.load();
            Status s = Status.getInstance();
            Options o = Options.getInstance();
            s.OwnNick = nick;
            s.Password = "pw-" + nick;
            // Password saved and AutoConnect on, so the second run starts with what it needs to
            // log in by itself.
            o.SavePassword = true;
            o.AutoConnect = true;
            o.User.Email = nick + "@example.com";
            CountDownLatch done = new CountDownLatch(1);
            RegUserClient ruc = new RegUserClient();
            ruc.setTags(new TagValues());
            // Only reply code 205 is handled: its first token becomes the auth hash, the nick is
            // set, and the parser's toString is encrypted into data/nodelist.dat in the home
            // folder.
            ruc.Register((RegUserClient.CallbackReg) (code, data) -> {
                if (code == 205) {
                    StringParser sp = new StringParser(data);
                    s.AuthHash = sp.GetToken();
                    o.User.Nick = nick;
                    s.setNick(nick);
                    FastCrypt.EncryptStringToFile(sp.toString(), s.home + "data/nodelist.dat", "mynodes");
                    done.countDown();
                }
            });
            // RegServer is read as host:port.
            StringParser server = new StringParser(s.RegServer);
            ruc.Address = server.GetToken(':');
            ruc.Port = server.GetTokenInt(':');
            ruc.Connect();
            // Any other reply code leaves the latch at one, so the run fails after 20 seconds.
            if (!done.await(20, TimeUnit.SECONDS)) throw new IllegalStateException("no registration");
            ruc.disconnect();
            // Written after the disconnect, for the second run to load.
            Options.save();
            Status.save();
        }

        /**
         * Runs task on the FX thread and waits up to 15 seconds for it. The result or the
         * Throwable comes back through atomic references, and the latch makes them visible here
         * once counted down. An error is rethrown wrapped in an Exception; a task that outlasts
         * the wait gives "FX thread busy", though it may still finish later.
         */
        static <T> T onFx(java.util.concurrent.Callable<T> task) throws Exception {
            AtomicReference<T> result = new AtomicReference<>();
            AtomicReference<Throwable> error = new AtomicReference<>();
            CountDownLatch done = new CountDownLatch(1);
            Platform.runLater(() -> {
                try {
                    result.set(task.call());
                } catch (Throwable t) {
                    error.set(t);
                } finally {
                    done.countDown();
                }
            });
            if (!done.await(15, TimeUnit.SECONDS)) throw new IllegalStateException("FX thread busy");
            if (error.get() != null) throw new Exception(error.get());
            return result.get();
        }

        static String run(String[] a) throws Exception {
            // The Chat named by the second field is looked up before the switch; commands that
            // name no room get null or an unrelated lookup and ignore it. Each case returns the
            // reply text, and an unknown command throws and comes back as ERR.
            Chat chat = a.length > 1 ? Chat.allRooms.get(a[1]) : null;
            switch (a[0]) {
                case "ROOMS":
                    // Keys of Chat.allRooms, comma-joined: the rooms open for this user.
                    return String.join(",", Chat.allRooms.keySet());
                case "MAIN":
                    Main.class.getMethod(a[1], String.class).invoke(null, a[2]);
                    return "";
                case "LOGSEARCH": {   // Tools > Search Logs, the text typed and Search pressed
                    WindowManager.getInstance().openLogSearchTab();
                    // The tab's search field and button are found by id from the main stage's
                    // scene root.
                    Node root = GarnoNo.getStage().getScene().getRoot();
                    ((javafx.scene.control.TextField) root.lookup("#searchfield")).setText(a[1]);
                    ((Button) root.lookup("#btnSearch")).fire();
                    return "";
                }
                case "LOGRESULTS": {
                    TableView<?> results = (TableView<?>) GarnoNo.getStage().getScene().getRoot().lookup("#results");
                    List<String> found = new ArrayList<>();
                    // A results table not yet in the scene gives an empty reply rather than an
                    // error, so waitFor keeps polling.
                    if (results != null) for (Object f : results.getItems()) found.add(((org.norlenix.gui.LogFound) f).getLogname());
                    return String.join(",", found);
                }
                case "CHAT":
                    Chat.class.getMethod(a[1], String.class).invoke(null, a[2]);
                    return "";
                case "SAY":
                    chat.SendLine(a[2]);
                    return "";
                case "SAYS":
                    // All the lines are sent in one FX task, with no pause between them.
                    for (int i = 2; i < a.length; i++) chat.SendLine(a[i]);
                    return "";
                case "SECURE": {   // what My Rooms saves for a private room with Secure Direct checked
                    org.norlenix.core.model.Rooms rooms = org.norlenix.core.model.Rooms.getInstance();
                    // The settings are stored, with the owner set to this user's nick, before
                    // EnterRoom runs.
                    rooms.put(a[1], "Private", true);
                    rooms.put(a[1], "owner", Options.getInstance().User.Nick);
                    rooms.put(a[1], "SecureDirect", true);
                    rooms.put(a[1], "allowLog", true);
                    Main.EnterRoom(a[1]);
                    return "";
                }
                case "FEED": {   // what the recorder's thread hands on: blocks of one second of a tone, then the last
                    // field reads a private member by reflection; FOnData holds the callback the
                    // recorder was given when captureVoice started it.
                    Object capture = field(chat, "capture");
                    Field f = capture.getClass().getDeclaredField("FOnData");
                    f.setAccessible(true);
                    org.norlenix.voice.Capture.CaptureData onData = (org.norlenix.voice.Capture.CaptureData) f.get(capture);
                    int blocks = Integer.parseInt(a[2]);
                    // A separate thread named Capture, so the callback runs off the FX thread; the
                    // command returns before the blocks are sent.
                    Thread feeder = new Thread(() -> {
                        for (int b = 0; b < blocks; b++) {
                            java.nio.ShortBuffer sb = java.nio.ShortBuffer.allocate(16000);
                            // One second of a 440 Hz sine at 16000 samples per second with
                            // amplitude 8000; flip readies the buffer to be read from its start.
                            for (int i = 0; i < 16000; i++) sb.put((short) (8000 * Math.sin(2 * Math.PI * 440 * i / 16000.0)));
                            sb.flip();
                            // The last flag is true only when b == blocks - 1, so with 2 blocks it
                            // is false and then true.
                            onData.onData(sb, b == blocks - 1);
                        }
                    }, "Capture");
                    feeder.start();
                    return "";
                }
                case "VOICE": {   // the post that arrived: seconds, then saved, loaded and decoded samples above silence
                    @SuppressWarnings("unchecked")
                    java.util.Map<Integer, org.norlenix.voice.VoicePost> posts =
                            (java.util.Map<Integer, org.norlenix.voice.VoicePost>) field(chat, "voiceposts");
                    // Takes the first post in the map; the test expects just one in bob's room.
                    org.norlenix.voice.VoicePost vp = posts.values().iterator().next();
                    vp.save(a[2]);
                    org.norlenix.voice.VoicePost loaded = org.norlenix.voice.VoicePost.load(a[2]);
                    org.norlenix.voice.other.OpusCodec opus = new org.norlenix.voice.other.OpusCodec();
                    // The decoder rate is taken from the loaded post's getBitrate value.
                    opus.setDecoderSampleRate(loaded.getBitrate());
                    java.nio.ShortBuffer pcm = opus.decode(loaded.packets);
                    int loud = 0;
                    while (pcm.hasRemaining()) if (Math.abs(pcm.get()) > 1000) loud++;
                    return vp.getDuration() + "," + loud;
                }
                case "SHARE": {   // a new list of one folder made the default list, as the new list dialog saves it uncached
                    org.norlenix.core.model.FTList list = new org.norlenix.core.model.FTList();
                    list.addFolder(a[2]);
                    list.setName(a[1]);
                    list.metadata.set("cached", false);
                    // The '#default' contact's ListToSend names the new list.
                    org.norlenix.core.model.Contacts.getInstance().put("#default", "ListToSend", a[1]);
                    org.norlenix.core.model.FileLists.getInstance().addList(list);
                    return "";
                }
                case "INDEX": {   // the lists the room's index tab shows
                    Index index = Index.allIndex.get(a[1]);
                    // An index not yet created gives an empty reply, so waitFor can try again.
                    return index == null ? "" : String.valueOf(field(index, "lists"));
                }
                case "KEY":
                    return org.norlenix.core.model.Rooms.getInstance().get(a[1], "key");
                case "KEYDIALOG":   // as Favourites' "Enter key" opens it
                    // The dialog is built from its FXML with the program's i18n bundle and handed
                    // to showModalMessage.
                    GarnoNo.showModalMessage(javafx.fxml.FXMLLoader.load(
                            org.norlenix.gui.dialogs.EnterRoomKeyDialog.class.getResource("EnterRoomKeyDialog.fxml"), Main.i18n.getResources()));
                    return "";
                case "BUTTON": {
                    // Windows are searched in reverse of Window.getWindows order, and only a
                    // visible Button whose text equals the label exactly is fired.
                    List<Window> windows = new ArrayList<>(Window.getWindows());
                    java.util.Collections.reverse(windows);
                    for (Window w : windows)
                        if (w.getScene() != null)
                            for (Node n : w.getScene().getRoot().lookupAll(".button"))
                                if (n instanceof Button && a[1].equals(((Button) n).getText()) && n.isVisible()) {
                                    ((Button) n).fire();
                                    return "";
                                }
                    // "none" when no button matched; it is still an OK reply, so a caller that
                    // ignores it does not fail.
                    return "none";
                }
                case "TEXT":
                    // innerText gives the visible text of the chat page, without tags.
                    return String.valueOf(((WebView) field(chat, "chatView")).getEngine().executeScript("document.body.innerText"));
                case "HTML":
                    // innerHTML keeps the style attributes that the font test checks.
                    return String.valueOf(((WebView) field(chat, "chatView")).getEngine().executeScript("document.body.innerHTML"));
                case "EDITTEXT":   // text typed into the editor
                    ((WebView) field(chat, "editView")).getEngine().executeScript("sethtml('" + a[2] + "')");
                    return "";
                case "MENUITEM": {   // an item of the font menu chosen (a check item toggles as it is clicked)
                    // a[2] names the Chat field that holds the item, such as rmLarge or chkBold.
                    javafx.scene.control.MenuItem item = (javafx.scene.control.MenuItem) field(chat, a[2]);
                    if (item instanceof javafx.scene.control.CheckMenuItem)
                        ((javafx.scene.control.CheckMenuItem) item).setSelected(!((javafx.scene.control.CheckMenuItem) item).isSelected());
                    item.fire();
                    return "";
                }
                case "EDITOR":
                    return String.valueOf(((WebView) field(chat, "editView")).getEngine().executeScript("document.body.innerHTML"));
                case "TOPIC":
                    return ((javafx.scene.control.Label) field(chat, "lblTopic")).getText();
                case "USERS": {
                    // A room that is not open gives an empty list instead of an error, so polling
                    // for a name can go on.
                    if (chat == null) return "";
                    List<String> names = new ArrayList<>();
                    // Names come from the Chat's userList field, in its order.
                    for (Object u : (ObservableList<?>) field(chat, "userList")) names.add(((ChatUser) u).getName());
                    return String.join(",", names);
                }
                case "SELECT": {
                    TableView<?> table = (TableView<?>) field(chat, "tbUsers");
                    // Selects the row whose name equals a[2]; with no match the selection stays as
                    // it was.
                    for (int i = 0; i < table.getItems().size(); i++)
                        if (((ChatUser) table.getItems().get(i)).getName().equals(a[2])) table.getSelectionModel().select(i);
                    return "";
                }
                case "CALL":
                    // The first declared method with that name is used, whatever its parameters,
                    // and every argument starts as null. A fourth field fills the first parameter,
                    // and the second as well when that one is a String.
                    for (Method m : Chat.class.getDeclaredMethods()) {
                        if (!m.getName().equals(a[2])) continue;
                        m.setAccessible(true);
                        Object[] args = new Object[m.getParameterCount()];
                        if (a.length > 3) {
                            args[0] = a[3];
                            if (args.length > 1 && m.getParameterTypes()[1] == String.class) args[1] = a[3];
                        }
                        // invoke cannot pass null for a primitive parameter, so only methods whose
                        // parameters take objects can be called without arguments this way.
                        m.invoke(chat, args);
                        return "";
                    }
                    throw new NoSuchMethodException(a[2]);
                case "INVITE": {   // the Invite menu's item: invite the user to another open room
                    // The two booleans come from the target room's isPrivate and isDCC, and the
                    // action event is null.
                    Method m = Chat.class.getDeclaredMethod("onInviteUserAction", String.class, Chat.class, String.class,
                            boolean.class, boolean.class, javafx.event.ActionEvent.class);
                    m.setAccessible(true);
                    // a[3] names the room to invite into; it must be open for this user, since its
                    // Chat supplies the arguments.
                    Chat other = Chat.allRooms.get(a[3]);
                    m.invoke(chat, a[2], other, a[3], other.isPrivate(), other.isDCC(), null);
                    return "";
                }
                case "PRESS": {   // a button of the room's view, as a click does (nothing while it is disabled)
                    Button button = (Button) field(chat, a[2]);
                    // fire does nothing on a disabled button, so the reply shows whether the click
                    // could have counted.
                    button.fire();
                    return String.valueOf(button.isDisabled());
                }
                case "CLOSE":
                    // WindowManager closes by '#' plus the room name; a room that is not open is
                    // skipped.
                    if (chat != null) WindowManager.getInstance().close("#" + a[1]);
                    return "";
                case "FIRE":
                    for (Window w : new ArrayList<>(Window.getWindows())) {
                        // The first visible Button with that id in any window's scene is fired, in
                        // Window.getWindows order.
                        Node n = w.getScene() == null ? null : w.getScene().lookup("#" + a[1]);
                        if (n instanceof Button && n.isVisible()) {
                            ((Button) n).fire();
                            return "";
                        }
                    }
                    return "none";
                case "TYPE":
                    for (Window w : new ArrayList<>(Window.getWindows())) {
                        // Any text input with that id is filled, visible or not; "none" comes back
                        // when no window has one.
                        Node n = w.getScene() == null ? null : w.getScene().lookup("#" + a[1]);
                        if (n instanceof javafx.scene.control.TextInputControl) {
                            ((javafx.scene.control.TextInputControl) n).setText(a[2]);
                            return "";
                        }
                    }
                    return "none";
                case "ACCEPT": {   // as Accept in the events list: the invitation to that room
                    org.norlenix.core.model.EventList events = org.norlenix.core.network.client.NodeClient.EventList;
                    // Events are searched from the newest back, and the first invite whose data
                    // contains the room name is taken.
                    for (int i = events.count() - 1; i >= 0; i--) {
                        org.norlenix.core.model.EventInfo event = events.getItem(i);
                        if (event.type == org.norlenix.core.model.EventInfo.EventType.etInvite && event.Data.contains(a[1])) {
                            // The event is removed from the list first, so a later ACCEPT cannot
                            // find it again, then processed as its Accept does.
                            Main.me.deleteEvent(event);
                            Main.me.ProccessHistoryEvent(event);
                            return "accepted";
                        }
                    }
                    return "none";
                }
                case "CLIPLINK": {
                    String html = Clipboard.getSystemClipboard().getHtml();
                    // The clipboard must hold HTML with an href; the value between 'href="' and
                    // the next quote is returned, 6 being the length of 'href="'.
                    int n = html.indexOf("href=\"");
                    return html.substring(n + 6, html.indexOf('"', n + 6));
                }
                case "DETACHED":
                    // True while WindowManager keeps the room in its detached map under '#' plus
                    // its name.
                    return String.valueOf(WindowManager.getInstance().detached.containsKey("#" + a[1]));
                case "LOGVIEWERS":
                    return String.join(",", LogViewer.allLogs.keySet());
                default:
                    throw new IllegalArgumentException(a[0]);
            }
        }
    }
}
