/*
 * Plays the server side of BaseClient on loopback sockets. packet and readPacket build and parse
 * frames: a Header of HEADER_LENGTH bytes with the type and payload length, then the payload,
 * encrypted in place with FastCrypt when a key is given. An HT_REQUEST payload is also
 * Zlib-compressed. In the handshake, the server sends an unencrypted SR_WHO greeting that carries
 * KEY, and the client answers with an Auth-encrypted line. After that, the server's packets are
 * keyed "--"+KEY and the client's are keyed KEY+"++". Client notifications go through Register
 * into events, and awaitEvent reads them.
 */
package org.norlenix.core.network.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;
import org.norlenix.core.model.Status;
import org.norlenix.core.network.Base;
import org.norlenix.core.network.Header;
import org.norlenix.core.util.FastCrypt;
import org.norlenix.core.util.StringParser;
import org.norlenix.core.util.Zlib;

/**
 * A client against a server played by the test on a loopback socket: the handshake and the packet framing
 */
class BaseClientTest {

    /**
     * The session key sent in the greeting. Both directions derive their packet keys from it.
     */
    private static final String KEY = "k3y";
    /**
     * JUnit creates a new test instance per method, so each test starts with an empty queue.
     */
    private final BlockingQueue<BaseClient.ClientNotify> events = new LinkedBlockingQueue<>();

    @Test
    void handshakeThenPacketsBothWays() throws Exception {
        try (ServerSocket server = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            // An empty anonymous subclass is enough, because the test only uses the base class's
            // connection code.
            BaseClient client = new BaseClient() {};
            // The client type becomes the first token of the auth line. The reconnection test uses
            // 2.
            client.FClientType = 1;
            client.AuthData = StringParser.Tokens("alice", "hash");
            client.Address = "127.0.0.1";
            client.Port = server.getLocalPort();
            client.Register((event, data) -> events.add(event));
            // With a backlog of 1, the accept below takes exactly this connection.
            client.Connect();

            try (Socket peer = server.accept()) {
                peer.setSoTimeout(5000);
                DataInputStream in = new DataInputStream(peer.getInputStream());
                OutputStream out = peer.getOutputStream();

                // The greeting goes unencrypted. A null key leaves the payload as it is.
                out.write(packet(Header.HT_TEXT, Base.codeRequest(Base.SR_WHO) + StringParser.Tokens("1.0", "node", KEY), null));
                String auth = readPacket(in, Header.HT_TEXT, null);
                // The auth line must contain the client type, "*FX", the auth data, "<line>" and
                // the key, in that order, encrypted with "Auth".
                assertEquals(StringParser.Tokens(1, "*FX", client.AuthData, "<line>", KEY), FastCrypt.Decrypt(auth, "Auth"));

                // SR_KEY2 and SR_LOGGED in one stream, the second one arriving in two parts
                ByteArrayOutputStream both = new ByteArrayOutputStream();
                // These packets are keyed "--"+KEY, the server-to-client key, as the handshake set
                // it.
                both.write(packet(Header.HT_REQSMALL, Base.codeRequest(Base.SR_KEY2), "--" + KEY));
                both.write(packet(Header.HT_REQSMALL, Base.codeRequest(Base.SR_LOGGED) + "abc", "--" + KEY));
                byte[] bytes = both.toByteArray();
                // All but the last two bytes are sent, then a pause, then the rest. The client has
                // to hold the partial packet until it is complete.
                out.write(bytes, 0, bytes.length - 2);
                out.flush();
                Thread.sleep(200);
                out.write(bytes, bytes.length - 2, 2);
                // awaitEvent skips other notifications, so only the order of these two is checked.
                awaitEvent(BaseClient.ClientNotify.cnConnect);
                awaitEvent(BaseClient.ClientNotify.cnLogged);

                // A short request goes as HT_REQSMALL, keyed KEY+"++" and not compressed.
                client.sendRequest(300, "1");
                assertEquals("301", readPacket(in, Header.HT_REQSMALL, KEY + "++"));

                String longText = "x".repeat(300);
                // A body of 300 characters is large enough to be sent as a compressed HT_REQUEST.
                client.sendRequest(400, longText);
                assertEquals(Base.codeRequest(400) + longText, readPacket(in, Header.HT_REQUEST, KEY + "++"));

                // requests sent by two threads at once (the window's and the connection's) each arrive whole
                Thread other = new Thread(() -> {
                    // A body of about 95 characters still arrives as HT_REQSMALL below, so it
                    // stays below the size that triggers compression.
                    for (int i = 0; i < 500; i++)
                        client.sendRequest(220, "FLbob" + "b".repeat(90));
                });
                other.start();
                for (int i = 0; i < 500; i++)
                    client.sendRequest(215, "carol");
                other.join();
                // All 1000 packets must each match one of the two texts whole. Bytes from two
                // sends mixed together would break the header or the decryption.
                for (int i = 0; i < 1000; i++) {
                    String request = readPacket(in, Header.HT_REQSMALL, KEY + "++");
                    assertTrue(request.equals(Base.codeRequest(220) + "FLbob" + "b".repeat(90)) || request.equals(Base.codeRequest(215) + "carol"), request);
                }

                // a redirect from the server moves the client to the other server
                try (ServerSocket second = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
                    second.setSoTimeout(5000);
                    // The redirect carries the new host and port as tokens. Because of the
                    // five-second timeout, a client that never dials in makes accept throw.
                    out.write(packet(Header.HT_REQSMALL, Base.codeRequest(Base.SR_REDIRECT) + StringParser.Tokens("127.0.0.1", second.getLocalPort()), "--" + KEY));
                    second.accept().close();
                }
            } finally {
                // Disconnecting in finally stops the client's threads even when an assertion
                // fails.
                client.disconnect();
            }
        }
    }

    @Test
    void aReconnectionIsReadFromItsOwnFirstByte() throws Exception {
        try (ServerSocket server = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            // The fifteen-second timeout leaves room for the client's delay before it reconnects.
            server.setSoTimeout(15000);
            BaseClient client = new BaseClient() {};
            client.FClientType = 2;   // a client that reconnects
            client.AuthData = StringParser.Tokens("alice", "hash");
            client.Address = "127.0.0.1";
            client.Port = server.getLocalPort();
            client.Connect();
            byte[] greeting = packet(Header.HT_TEXT, Base.codeRequest(Base.SR_WHO) + StringParser.Tokens("1.0", "node", KEY), null);
            try {
                // the first connection drops in the middle of the greeting
                try (Socket first = server.accept()) {
                    // The greeting is cut three bytes short and the socket is closed. The client
                    // must discard that half frame and read the next connection from its first
                    // byte.
                    first.getOutputStream().write(greeting, 0, greeting.length - 3);
                    Thread.sleep(200);
                }
                try (Socket peer = server.accept()) {
                    peer.setSoTimeout(5000);
                    peer.getOutputStream().write(greeting);
                    String auth = readPacket(new DataInputStream(peer.getInputStream()), Header.HT_TEXT, null);
                    // The second connection authenticates with client type 2.
                    assertEquals(StringParser.Tokens(2, "*FX", client.AuthData, "<line>", KEY), FastCrypt.Decrypt(auth, "Auth"));
                }
            } finally {
                client.disconnect();
            }
        }
    }

    @Test
    void aRedirectedNodeClientStaysTheProgramsClient() throws Exception {
        try (ServerSocket first = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
                ServerSocket second = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            first.setSoTimeout(5000);
            second.setSoTimeout(5000);
            NodeClient node = new NodeClient();
            // Registered as the program's node client, so assertSame can show that Redirect does
            // not replace it.
            Status.getInstance().nodeClient = node;
            node.Address = "127.0.0.1";
            node.Port = first.getLocalPort();
            node.Connect();
            try (Socket connected = first.accept()) {
                node.Redirect(StringParser.Tokens("127.0.0.1", second.getLocalPort()));   // as the node's redirect request does
                second.accept().close();
            }
            // The node client must still be the same object after the redirect.
            assertSame(node, Status.getInstance().nodeClient);
            node.disconnect();
        }
    }

    /**
     * Polls up to five seconds for each event and skips any that don't match. A null poll ends the
     * loop and fails the assertion.
     */
    private void awaitEvent(BaseClient.ClientNotify expected) throws InterruptedException {
        BaseClient.ClientNotify event;
        do {
            event = events.poll(5, TimeUnit.SECONDS);
        } while (event != null && event != expected);
        assertEquals(expected, event);
    }

    /**
     * Builds one frame. The payload is encrypted in place after getBytes, so the header's length
     * is the encrypted length, which equals the plain length.
     */
    private static byte[] packet(int type, String text, String key) {
        byte[] data = text.getBytes();
        if (key != null) {
            FastCrypt.EncryptBuf(data, key, 0, data.length);
        }
        byte[] result = new byte[Header.HEADER_LENGTH + data.length];
        System.arraycopy(new Header(type, data.length).data, 0, result, 0, Header.HEADER_LENGTH);
        System.arraycopy(data, 0, result, Header.HEADER_LENGTH, data.length);
        return result;
    }

    /**
     * Reads exactly one frame and checks its type. Then it decrypts with the key, if one is given,
     * and decompresses HT_REQUEST payloads.
     */
    private static String readPacket(DataInputStream in, int type, String key) throws Exception {
        byte[] head = new byte[Header.HEADER_LENGTH];
        in.readFully(head);
        Header header = Header.decodeHeader(head);
        assertEquals(type, header.type);
        byte[] data = new byte[header.len];
        in.readFully(data);
        if (key != null) {
            FastCrypt.DecryptBuf(data, key, 0, data.length);
        }
        return type == Header.HT_REQUEST ? Zlib.decompressStr(data) : new String(data);
    }
}
