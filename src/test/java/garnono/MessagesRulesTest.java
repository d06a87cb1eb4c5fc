/*
 * Loads status, options and contacts into a new temporary home, starts JavaFX, loads the Messages
 * view and registers its listener once. The tests then feed node replies through the node client
 * and check what Messages.msgList holds. All tests share the one Status instance and the one
 * message list, so each test uses its own message ids (M1 to M3 and M99, M8, M7) to keep apart.
 * Nothing here clears eve's ignored flag once the first test sets it.
 */
package garnono;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Locale;

import javafx.fxml.FXMLLoader;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.norlenix.core.model.Contacts;
import org.norlenix.core.model.Message;
import org.norlenix.core.model.Options;
import org.norlenix.core.model.Status;
import org.norlenix.core.util.StringParser;
import org.norlenix.core.util.Utils;
import org.norlenix.test.TestSupport;
import org.xnap.commons.i18n.I18n;

/**
 * The rules private messages rest on: the node's message headers (502) and bodies (504) as Messages reads them,
 * and the new / read / typing states of a conversation.
 */
class MessagesRulesTest {

    static final Status s = Status.getInstance();

    @BeforeAll
    static void setup() throws Exception {
        Status.load();
        Options.load();
        s.home = Files.createTempDirectory("messages").toString() + "/";
        Files.createDirectories(Path.of(s.home, "data"));
        Contacts.load();
        Options.getInstance().User.Nick = "carol";
        s.setNick("carol");
        // Starts before every header time used below, so the first test can watch it move to 10:05
        // (M2). The ignored M3 at 10:06 does not count.
        s.LastMsgRead = Utils.parseUTCTimestamp("2026-01-01 00:00:00.000");
        TestSupport.startFx();
        // Set before the FXML load, which takes its resource bundle from Main.i18n.
        Main.i18n = new I18n("org.norlenix.i18n.Messages", Locale.ENGLISH, Main.class.getClassLoader());
        // Only after this view is loaded is addMessageListener called.
        TestSupport.onFx(() -> FXMLLoader.load(Main.class.getResource("Messages.fxml"), Main.i18n.getResources()));
        Messages.addMessageListener();
    }

    /**
     * Builds a header reply as the node sends it: "HE", the field separator, each line followed by
     * the line separator, then "<end>". The reply goes straight to MsgHeadersArrived on the
     * calling thread.
     */
    static void headers(String... lines) {
        StringBuilder sb = new StringBuilder("HE" + StringParser.CH_SEP);
        for (String line : lines)
            sb.append(line).append(StringParser.CH_LINE);
        s.nodeClient.MsgHeadersArrived(sb.append("<end>").toString());
    }

    @Test
    void headersMakeNewMessagesOnceAndBodiesFillThem() throws Exception {
        // Marked before the headers arrive, so M3 from eve is expected to be dropped.
        Contacts.getInstance().put("eve", "isIgnored", true);
        headers(StringParser.Tokens("M1", "dave", "carol", "2026-01-02 10:00:00.000", "", ""),
                StringParser.Tokens("M2", "carol", "dave", "2026-01-02 10:05:00.000", "", "M1"),
                StringParser.Tokens("M3", "eve", "carol", "2026-01-02 10:06:00.000", "", ""));
        Message first = Messages.msgList.getItem("M1");
        assertEquals("dave", first.Author);
        assertEquals("carol", first.strTo);
        assertTrue(first.blnNew);
        assertEquals("M1", Messages.msgList.getItem("M2").Reply);
        assertNull(Messages.msgList.getItem("M3"), "an ignored user's message is left out");
        assertEquals(Utils.parseUTCTimestamp("2026-01-02 10:05:00.000"), s.LastMsgRead);

        // a header that comes again (the node answers a second early) keeps the message as it is
        first.blnNew = false;
        headers(StringParser.Tokens("M1", "dave", "carol", "2026-01-02 10:00:00.000", "", ""));
        assertFalse(first.blnNew);

        // A body reply is the GE token, the message id and its HTML text.
        s.nodeClient.MsgTextArrived(StringParser.Tokens("GE", "M1", "<p>hello</p>"));
        assertEquals("<p>hello</p>", first.Text);
        // a body whose conversation is gone is left aside
        s.nodeClient.MsgTextArrived(StringParser.Tokens("GE", "M99", "<p>late</p>"));
    }

    @Test
    void deletingATagLeavesTheLongerTagsThatHoldIt() {
        headers(StringParser.Tokens("M8", "dave", "carol", "2026-01-04 10:00:00.000", "", ""));
        Message msg = Messages.msgList.getItem("M8");
        // With tags "rock,hardrock", deleting "rock" must drop only the exact entry and leave
        // "hardrock" whole.
        msg.Tags = "rock,hardrock";
        Messages.msgList.deleteMessageTag("rock");
        assertEquals("hardrock", msg.Tags);
    }

    @Test
    void typingShowsOnTheConversationAndAReadMarkClearsTheSentOne() throws Exception {
        // Sent by carol, the nick set in setup, to dave.
        headers(StringParser.Tokens("M7", "carol", "dave", "2026-01-03 10:00:00.000", "", ""));
        Message sent = Messages.msgList.getItem("M7");
        assertTrue(sent.blnNew, "own message is new until the other reads it");

        // The tokens are the other user and the message id. Each call runs on the FX thread before
        // the flag is checked.
        TestSupport.onFx(() -> {
            Messages.UserTyping(StringParser.Tokens("dave", "M7"));
            return null;
        });
        assertTrue(sent.blnTyping);

        TestSupport.onFx(() -> {
            Messages.MessageRead(StringParser.Tokens("dave", "M7"));
            return null;
        });
        assertFalse(sent.blnNew);
    }
}
