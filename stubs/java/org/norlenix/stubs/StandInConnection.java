/*
 * Stand-in for the outside servers (registration server, node, room hosts): one client connection.
 * It speaks the program's own framing with the project's own classes, as BaseClient does on the
 * other side: 4-byte Header (FastCrypt "freqhead"), 101 greeting with the key token, the client's
 * auth reply (type 181, FastCrypt "Auth"), session keys token+"++" (client to server) and
 * "--"+token (server to client), replies as packet type 186, results as code 100 ("R0").
 * The kind of server (registration, node, room host) is in the subclass.
 */
package org.norlenix.stubs;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.Socket;
import java.util.List;

import org.norlenix.core.network.Base;
import org.norlenix.core.network.Header;
import org.norlenix.core.util.FastCrypt;
import org.norlenix.core.util.StringParser;
import org.norlenix.core.util.Zlib;

public abstract class StandInConnection implements Runnable {

    // largest payload sent in one packet: the client's receive buffer holds 131072 bytes
    public static final int MAX_PAYLOAD = 60000;

    protected final StandInServer server;
    protected final Socket socket;
    private final int clientType;
    private OutputStream out;
    private String keyToken;
    private String encKey;
    private String decKey;
    private boolean authenticated = false;
    protected boolean closed = false;

    protected StandInConnection(StandInServer server, Socket socket, int clientType) {
        this.server = server;
        this.socket = socket;
        this.clientType = clientType;
    }

    // what the server says of itself in the 101 greeting
    protected abstract String hostCode();

    // the auth data tokens, after the client type and cipher
    protected abstract void onAuth(StringParser auth);

    protected abstract void onMessage(int code, String data);

    // a binary block (packet types 184/185)
    protected void onBinary(byte[] data) {
    }

    protected void onClose() {
    }

    @Override
    public void run() {
        try {
            DataInputStream in = new DataInputStream(socket.getInputStream());
            out = socket.getOutputStream();
            keyToken = FastCrypt.generateKey().substring(0, 16);
            sendPlain(StringParser.Tokens(Base.codeRequest(Base.SR_WHO) + "StandIn 1.0", hostCode(), keyToken));

            byte[] head = new byte[Header.HEADER_LENGTH];
            while (!closed) {
                in.readFully(head);
                Header header = Header.decodeHeader(head);
                byte[] data = new byte[header.len];
                in.readFully(data);

                if (header.type == Header.HT_TEXT) {
                    synchronized (server) {
                        authenticate(new String(data));
                    }
                    continue;
                }
                if (!authenticated) {
                    StandInServer.log("%s: packet before authentication, closing", hostCode());
                    break;
                }
                FastCrypt.DecryptBuf(data, decKey, 0, data.length);
                switch (header.type) {
                    case Header.HT_REQUEST:
                        dispatch(Zlib.decompressStr(data));
                        break;
                    case Header.HT_REQSMALL:
                        dispatch(new String(data));
                        break;
                    case Header.HT_BUFFER:
                        synchronized (server) {
                            onBinary(data);
                        }
                        break;
                    case Header.HT_BUFCOMP:
                        byte[] buf = Zlib.decompress(data);
                        if (buf != null) {
                            synchronized (server) {
                                onBinary(buf);
                            }
                        }
                        break;
                    default:
                        StandInServer.log("%s: unknown packet type %d, closing", hostCode(), header.type);
                        closed = true;
                }
            }
        } catch (IOException ex) {
            // connection closed by the client
        } catch (RuntimeException ex) {
            StandInServer.log("%s: error %s", hostCode(), ex);
            ex.printStackTrace(System.out);
        } finally {
            close();
            synchronized (server) {
                onClose();
            }
        }
    }

    private void dispatch(String text) {
        if (text == null || text.length() < 2) {
            return;
        }
        synchronized (server) {
            if (!closed) {
                onMessage(Base.decodeRequest(text.substring(0, 2)), text.substring(2));
            }
        }
    }

    // The client's answer to 101: Tokens(type, cipher, authdata..., <line>, keyToken) under "Auth"
    private void authenticate(String text) {
        if (authenticated) {
            return;
        }
        StringParser sp = new StringParser(FastCrypt.Decrypt(text, "Auth"));
        StringParser auth = new StringParser(sp.GetLine());
        if (!sp.toString().equals(keyToken)) {
            StandInServer.log("%s: wrong key in the auth reply, closing", hostCode());
            close();
            return;
        }
        encKey = "--" + keyToken;
        decKey = keyToken + "++";
        authenticated = true;

        int type = auth.GetTokenInt();
        auth.GetToken(); // cipher
        if (type != clientType) {
            result(Base.SC_UNKNOWN_CLIENT, "This server takes client type " + clientType);
            return;
        }
        onAuth(auth);
    }

    // code 100: a command result (403 auth failed, 400 unknown client...)
    public void result(int code, String text) {
        send(Base.SR_COMMAND, FastCrypt.Encrypt(StringParser.Tokens(code, text), "R0"));
    }

    private void sendPlain(String text) throws IOException {
        byte[] data = text.getBytes();
        Header header = new Header(Header.HT_TEXT, data.length);
        synchronized (this) {
            out.write(header.data);
            out.write(data);
            out.flush();
        }
    }

    public void send(int code, String text) {
        if (closed || encKey == null) {
            return;
        }
        byte[] data = (Base.codeRequest(code) + text).getBytes();
        if (data.length > 65535) {
            StandInServer.log("%s: reply %d too long (%d bytes), not sent", hostCode(), code, data.length);
            return;
        }
        FastCrypt.EncryptBuf(data, encKey, 0, data.length);
        write(new Header(Header.HT_REQSMALL, data.length), data);
    }

    public void sendBuffer(byte[] buf) {
        if (closed || encKey == null) {
            return;
        }
        byte[] data = buf.clone();
        FastCrypt.EncryptBuf(data, encKey, 0, data.length);
        write(new Header(Header.HT_BUFFER, data.length), data);
    }

    private void write(Header header, byte[] data) {
        try {
            synchronized (this) {
                out.write(header.data);
                out.write(data);
                out.flush();
            }
        } catch (IOException ex) {
            close();
        }
    }

    // Sends lines in as many packets as needed: each packet is prefix + lines joined by LINE,
    // ending in "<cont>" when more packets follow and in lastLine (if any) on the last one
    public void sendLines(int code, String firstPrefix, String nextPrefix, List<String> lines, String lastLine) {
        StringBuilder sb = new StringBuilder(firstPrefix);
        boolean empty = true;
        for (String line : lines) {
            if (!empty && sb.length() + line.length() + 16 > MAX_PAYLOAD) {
                sb.append(StringParser.CH_LINE).append("<cont>");
                send(code, sb.toString());
                sb = new StringBuilder(nextPrefix);
                empty = true;
            }
            if (!empty) {
                sb.append(StringParser.CH_LINE);
            }
            sb.append(line);
            empty = false;
        }
        if (lastLine != null) {
            if (!empty) {
                sb.append(StringParser.CH_LINE);
            }
            sb.append(lastLine);
        }
        send(code, sb.toString());
    }

    public void close() {
        closed = true;
        try {
            socket.close();
        } catch (IOException ex) {
            // already closed
        }
    }
}
