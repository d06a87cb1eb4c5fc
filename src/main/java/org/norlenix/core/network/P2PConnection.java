/*
 * Manages one peer link, either over its own NIO socket driven by a private EventMachine or, when
 * no socket is owned, by handing traffic to a P2PListener.Peer. The static connect method creates
 * the machine, opens the socket, installs ciphers keyed from both ends' IPs and starts the
 * machine. The SocketObserver callbacks then send the nick handshake and pass incoming packets to
 * ConnectionManager. On loss, disconnected either asks the peer for a reverse connection,
 * schedules a reconnect with growing delays, or drops the link. Status changes arm or cancel
 * timeouts that remove the connection, and send and cipher calls go to the socket when
 * eventMachine is set, else to the peer.
 */
package org.norlenix.core.network;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.charset.Charset;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.NoSuchAlgorithmException;
import java.sql.Timestamp;
import java.util.Timer;
import java.util.TimerTask;

import javax.crypto.Cipher;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.SecretKeySpec;

import naga.ExceptionObserver;
import naga.NIOService;
import naga.NIOSocket;
import naga.SocketObserver;
import naga.eventmachine.DelayedEvent;
import naga.eventmachine.EventMachine;

import org.norlenix.core.model.Options;
import org.norlenix.core.model.Status;
import org.norlenix.core.network.files.DownloadManager;
import org.norlenix.core.others.MD5Util;
import org.norlenix.core.util.Log;
import org.norlenix.core.util.StringParser;
import org.norlenix.core.util.TagValues;
import org.norlenix.core.util.Utils;

public class P2PConnection implements SocketObserver {

    //**************************************************************************
    //  PUBLIC ATTRIBUTES
    //**************************************************************************
    public String peerId;
    public String ip;
    public String ipInternal;
    public int port;
    /**
     * Taken from the static IDcounter in both constructors, so the first connection gets 1; used
     * to tell connections apart in log lines.
     */
    public final int id;
    public String flags;

    /**
     * Set by connect when the target shares our public IP; reconnect then dials the LAN address
     * instead of ip.
     */
    private boolean isIntranet = false;
    /**
     * When set and no event machine is owned, send, setCompression, setCiphers, isOperative and
     * disconnect all act on this peer instead of the socket.
     */
    private P2PListener.Peer peer = null;	// Used when there is no own socket (reverse connections)

    public static final ConnectionManager CM = ConnectionManager.getInstance();
    final Status s = Status.getInstance();
    final Options o = Options.getInstance();

    //**************************************************************************
    //  PRIVATE ATTRIBUTES
    //**************************************************************************
    private static int IDcounter = 1;
    /**
     * Incremented by each reconnect attempt before it runs; disconnected compares it with
     * MAX_RETRIES, scales the retry delay by it, and allows a reverse attempt only while it is
     * zero.
     */
    public int nRetries = 0;
    /**
     * True from reconnect until the next connectionOpened, which then also reports the link as
     * reconnected.
     */
    private boolean isReconnecting = false;
    static final int MAX_RETRIES = 3;
    /**
     * Appended to our nick in the handshake sent by connectionOpened.
     */
    public String ConnSufix = "";
    P2PPacketReader reader;				// Decriptors for the Connection Socket Packets
    P2PPacketWriter writer;				// Encriptors for the Connection Socket Packets
    private static final long IDLE_TIMEOUT = 120000; // = 2 min
    /**
     * 60 s, used both for the connecting timeout on the event machine and for the waiting timeout
     * on a java.util Timer.
     */
    private static final long CONNECTION_TIMEOUT = 60000;
    private DelayedEvent idleEvent;
    private DelayedEvent connectEvent;
    public boolean isDisconnecting = false;
    public boolean isLogged = false;    // Indicates if we are logged
    public int remotePort;
    /**
     * Starts at the epoch, so isOperative is false until the first packet arrives.
     */
    private Timestamp LastPacket = new Timestamp(0L);  // last time a packet was received

    // NIO Network objects
    NIOSocket socket;
    private EventMachine eventMachine;

    //**************************************************************************
    //  CONSTRUCTORS AND INITIALIZERS
    //**************************************************************************
    public static enum ConnectionStatus {
        csWAITING, csCONNECTING, csCONNECTED, csDISCONNECTED
    }

    private ConnectionStatus status;

    /**
     * Used by connect for outgoing socket links; it sets the field directly rather than calling
     * setStatus, so no timeout is armed until connect calls setStatus itself.
     */
    P2PConnection(EventMachine machine) {
        eventMachine = machine;
        status = ConnectionStatus.csCONNECTING;
        id = IDcounter++;
    }

    /**
     * For links without an own socket: eventMachine is null, so setStatus(csWAITING) arms the 60 s
     * waiting timer.
     */
    public P2PConnection(String peerId) {
        this.eventMachine = null;
        this.setStatus(ConnectionStatus.csWAITING);
        this.peerId = peerId;
        flags = "";
        id = IDcounter++;
    }

    //**************************************************************************
    //  INTERFACE IMPLEMENTATION: SocketObserver
    //**************************************************************************
    @Override
    public void connectionOpened(NIOSocket nioSocket) {
        // Marks the link as logged in, which later decides whether a break leads to a reconnect or
        // a reverse request.
        isLogged = true;
        String sMyPeerId = s.getNick() + ConnSufix;
        Log.debug("P2PConnection(%d)::connectionOpened  We are connected to %s (as %s)", id, peerId, sMyPeerId);
        // The raw UTF-8 nick is written through the packet writer set by setDefaultCiphers, so the
        // handshake is sent with the IP-derived cipher.
        if (!nioSocket.write(sMyPeerId.getBytes(Charset.forName("UTF-8")))) {
            Log.error("P2PConnection::connectionOpened  ERROR sending connection handshake to: " + peerId);
        }
        CM.setConnected(peerId, this);
        if (isReconnecting) {
            CM.setReconnected(peerId);
        }
        isReconnecting = false;
    }

    public Boolean isReconnecting() {
        return isReconnecting;
    }

    public void resetReconnecting() {
        isReconnecting = false;
    }

    /**
     * True only if a packet arrived within IDLE_TIMEOUT (2 min); own-socket links use LastPacket,
     * delegated links the peer's timestamp, and links with neither are never operative.
     */
    public Boolean isOperative() {
        if (writer != null) {
            return Utils.MillisElapsed(LastPacket) < IDLE_TIMEOUT;
        } else if (peer != null) {
            return Utils.MillisElapsed(peer.LastPacket) < IDLE_TIMEOUT;
        } else {
            return false;
        }
    }

    @Override
    public void packetReceived(NIOSocket socket, byte[] packet) {
        // ConnectionManager decides the packet kind: string data is decoded as UTF-8, anything
        // else is passed as a wrapped buffer.
        if (CM.isStringData(packet)) {
            CM.dataArrived(peerId, new String(packet, Charset.forName("UTF-8")));
        } else {
            CM.dataArrived(peerId, ByteBuffer.wrap(packet));
        }
        LastPacket = Utils.now();
    }

    @Override
    public void packetSent(NIOSocket nioSocket, Object o) {
    }

    @Override
    public void connectionBroken(NIOSocket nioSocket, Exception e) {
        // The exception may be null, in which case nothing is logged before the shared disconnect
        // handling.
        if (e != null) {
            Log.debug("P2PConnection(%d): Connection lost to %s:%d, reason:%s", id, Utils.maskIP(ip), port, e.getMessage());
        }
        disconnected();
    }
    /**
     * Starts at the epoch, so the first reverse attempt passes the 15-second spacing check.
     */
    Timestamp LastReverseAttempt = new Timestamp(0l);

    /**
     * Picks one of three outcomes. A link that never logged in, with no retries and a passed
     * firewall check, asks the peer to connect back instead. A logged-in link with retries left
     * schedules a reconnect. Every other case reports the disconnect and removes the connection.
     */
    public void disconnected() {
        P2PConnection con = this;
        // Reverse attempts are spaced more than 15 s apart.
        if (!isLogged && !s.Quitting && !isDisconnecting && nRetries == 0 && s.FirewallPassed && Utils.SecondsElapsed(LastReverseAttempt) > 15) {
            cancelTimeoutEvents();
            Log.debug(".... attempting to reverse the connection to " + peerId);
            LastReverseAttempt = Utils.now();
            // The "CO" request goes through ConnectionManager, and the link waits for the peer to
            // connect in; the waiting timer set below removes it after 60 s if that never happens.
            CM.sendRequest(peerId, "CO", "");
            setStatus(ConnectionStatus.csWAITING);
            if (eventMachine != null) {
                try {
                    eventMachine.shutdown();
                } catch (Exception e) {
                }
            }
            // Dropping the machine makes later send and setCiphers calls go to the peer once
            // setPeer provides one.
            eventMachine = null;
            return;
        }

        // With MAX_RETRIES 3 the delays are 10 s, 20 s and 30 s (10000 × (nRetries + 1)); once
        // nRetries reaches 3 this branch is skipped and the link is removed.
        if (isLogged && !isDisconnecting && !s.Quitting && nRetries < MAX_RETRIES) {
            cancelTimeoutEvents();
            eventMachine.executeLater(new Runnable() {
                @Override
                public void run() {
                    Log.debug("P2PConnection(%d): Reconnecting... to %s", con.id, con.peerId);
                    con.reconnect();
                }
            }, 10000 * (nRetries + 1)); // Increase time with each retry
        } else {
            // Passes isDisconnecting so the manager can tell a requested disconnect from a lost
            // link.
            CM.setDisconnected(peerId, isDisconnecting);
            CM.removeConnection(con);
            if (connectEvent != null) {
                connectEvent.cancel();
            }
        }
    }

    public void setCompression(boolean blnValue) {
        if (writer != null) {
            writer.setCompression(blnValue);
        } else if (peer != null) {
            peer.setCompression(blnValue);
        }
    }
    Timer waitingEvent = null;

    /**
     * csCONNECTING with a machine schedules removal after 60 s on that machine, and csWAITING
     * schedules it on a Timer. Any other status, csCONNECTED included, cancels all pending
     * timeouts, which is how a successful connect stops the connecting timer.
     */
    public final void setStatus(ConnectionStatus status) {
        this.status = status;
        final P2PConnection con = this;
        Log.debug("P2PConnection(%d):  new status = %s", id, status);
        if (status == ConnectionStatus.csCONNECTING && eventMachine != null) {
            Log.debug("... setting CONNECTION timeout to %d", CONNECTION_TIMEOUT / 1000);
            connectEvent = eventMachine.executeLater(new Runnable() {
                @Override
                public void run() {
                    Log.debug("P2PConnection(%d): setStatus: Connection timeout. Closing", id);
                    CM.removeConnection(con);
                    connectEvent = null;
                }
            }, CONNECTION_TIMEOUT);
        } else if (status == ConnectionStatus.csWAITING) {
            Log.debug("... setting WAITING timeout to %d", CONNECTION_TIMEOUT / 1000);
            waitingEvent = Utils.RunLater((int) CONNECTION_TIMEOUT, new TimerTask() {
                @Override
                public void run() {
                    waitingEvent = null;
                    // Ignores the timer if the status has moved on since it was armed.
                    if (con.status != ConnectionStatus.csWAITING) {
                        return;
                    }
                    Log.debug("P2PConnection(%d): setStatus: Waiting timeout. Closing", id);
                    CM.removeConnection(con);
                }
            });
        } else {
            cancelTimeoutEvents();
        }
    }

    /**
     * Fields are cleared after cancelling, so repeated calls do nothing extra and later null
     * checks see no pending event.
     */
    public void cancelTimeoutEvents() {
        Log.debug("... cancelling ALL Timeout events");
        if (idleEvent != null) {
            idleEvent.cancel();
        }
        if (connectEvent != null) {
            connectEvent.cancel();
        }
        if (waitingEvent != null) {
            waitingEvent.cancel();
        }
        idleEvent = null;
        waitingEvent = null;
        connectEvent = null;
    }

    public Boolean isConnected() {
        return status == ConnectionStatus.csCONNECTED;
    }

    public final void setPeer(P2PListener.Peer peer) {
        this.peer = peer;
    }

    public ConnectionStatus getStatus() {
        return status;
    }

    public int getId() {
        return id;
    }

    public void disconnect() {
        // Set first so the connectionBroken that follows the close ends in the removal branch of
        // disconnected rather than a reconnect.
        isDisconnecting = true;
        if (this.isConnected()) {
            // The quit request is only sent while csCONNECTED; other states just close.
            sendPeer(Base.SR_QUIT, null);
        }
        CM.setDisconnected(peerId, true);
        status = ConnectionStatus.csDISCONNECTED;
        Log.debug("P2PConnection::disconnect  from " + peerId);
        if (eventMachine != null) {
            try {
                eventMachine.shutdown();
            } catch (Exception e) {
            }
            if (socket != null && socket.isOpen()) {
                socket.close();
            }
            eventMachine = null;
        } else if (peer != null) {
            peer.isDisconnecting = true;
            peer.disconnect();
            peer = null;
        }
    }

    /**
     * Sends a request with the given header and tags, adding the request number to the tags.
     */
    public void sendRequest(int pRequest, String pHeader, TagValues pTags) {
        // pTags must be non-null because the request number is added to it in place; the header
        // and tags are joined by StringParser.CH_LINE.
        pTags.add("request", pRequest);
        send(pHeader + StringParser.CH_LINE + pTags.toString());
    }

    public void sendPeer(int pRequest) {
        sendPeer(pRequest, null);
    }

    public void sendPeer(int pRequest, TagValues pTags) {
        // Builds the fixed peer header from the tokens 0, CM.DT_PEER and false; a null tag set is
        // replaced by an empty one so the request number can still be added.
        String header = StringParser.Tokens(new Object[] {0, CM.DT_PEER, false});
        if (pTags == null) {
            pTags = new TagValues();
        }
        pTags.add("request", pRequest);
        send(header + StringParser.CH_LINE + pTags.toString());
    }

    public void send(String pData) {
        if (eventMachine != null) {
            // Own-socket string data is prefixed with "STR" before UTF-8 encoding; the delegated
            // branch passes pData to the peer without that prefix.
            if (!socket.write(("STR" + pData).getBytes(Charset.forName("UTF-8")))) {
                Log.error("P2PConnection(%d)::send  ERROR sendind data to %s, length=%d", id, peerId, pData.length());
            }
        } else if (peer != null) {
            peer.send(pData);
        } else if (!s.FQuitting) {
            Log.error("P2PConnection(%d): send.  Unable to send!!", id);
        }
    }

    public void send(byte[] data) {
        if (eventMachine != null) {
            // Raw bytes are written with no prefix, and a failed write is not logged here, unlike
            // the string overload.
            socket.write(data);
        } else if (peer != null) {
            peer.send(data);
        } else if (!s.FQuitting) {
            Log.error("P2PConnection(%d): send.  Unable to send!!", id);
        }
    }

    void reconnect() {
        // Intranet links dial the internal IP, or our own local address when none was given;
        // otherwise the public ip. The own-end address for the cipher key follows the same choice.
        String strIP = isIntranet ? (ipInternal.isEmpty() ? DownloadManager.getLocalIpAddress() : ipInternal) : ip;
        String strOwn = isIntranet ? DownloadManager.getLocalIpAddress() : s.FOwnIP;
        Log.debug("P2PConnection: reconnect:  to %s  (%s:%d), intranet=%s, retries = %d", peerId, Utils.maskIP(strIP), port, isIntranet, nRetries);
        nRetries++;
        try {
            isReconnecting = true;
            // Opens a fresh socket on the existing event machine; the new socket has no packet
            // codecs, so setDefaultCiphers installs them again.
            socket = eventMachine.getNIOService().openSocket(strIP, port);
            socket.listen(this);
            setDefaultCiphers(strIP, strOwn);
        } catch (IOException ex) {
            Log.error("P2PConnection: reconnect: " + ex);
        }
    }

    /**
     * For an own socket the swap is handed to socket.queue rather than done immediately; encrypt
     * goes to the writer and decrypt to the reader. The socket and peer branches are independent,
     * so both run if both exist.
     */
    public void setCiphers(Cipher encrypt, Cipher decrypt) {
        final Cipher en = encrypt;
        final Cipher de = decrypt;

        if (eventMachine != null) {
            socket.queue(new Runnable() {
                @Override
                public void run() {
                    Log.debug("P2PConnection(%d):setCiphers:  setting new ciphers", id);
                    reader.setCipher(de);
                    writer.setCipher(en);
                }
            });
        }
        if (peer != null) {
            peer.setCiphers(en, de);
        }
        if (eventMachine == null && peer == null) {
            Log.error("P2PConnection::setCiphers: NOTHING TO SET");
        }
    }

    /**
     * Same routing as the Cipher overload, with one Key given to both reader and writer.
     */
    public void setCiphers(final Key key) {
        if (eventMachine != null) {
            socket.queue(new Runnable() {
                @Override
                public void run() {
                    Log.debug("P2PConnection(%d):setCiphers:  setting new cipher keys", id);
                    reader.setCipher(key);
                    writer.setCipher(key);
                }
            });
        }
        if (peer != null) {
            peer.setCiphers(key);
        }
        if (eventMachine == null && peer == null) {
            Log.error("P2PConnection::setCiphers: NOTHING TO SET");
        }
    }

    /**
     * Same routing again, with one string key given to both reader and writer.
     */
    public void setCiphers(final String key) {
        if (eventMachine != null) {
            socket.queue(new Runnable() {
                @Override
                public void run() {
                    Log.debug("P2PConnection(%d):setCiphers:  setting new cipher string keys", id);
                    reader.setCipher(key);
                    writer.setCipher(key);
                }
            });
        }
        if (peer != null) {
            peer.setCiphers(key);
        }
        if (eventMachine == null && peer == null) {
            Log.error("P2PConnection::setCiphers: NOTHING TO SET");
        }
    }

    public void setDefaultCiphers(String host, String ownip) {
        Log.debug("P2PConnection OwnIP = %s,  Destination host = %s", ownip, Utils.maskIP(host));
        String skeyencrypt = ownip + "..ft..";
        // We encrypt with the key from our own address and decrypt with the key from the remote
        // host, so the far end's writer key matches our reader key.
        String skeydecrypt = host + "..ft..";
        skeyencrypt = skeyencrypt.substring(0, 8);
        skeydecrypt = skeydecrypt.substring(0, 8);
        Key keyencrypt, keydecrypt;
        Cipher encrypt, decrypt;
        try {
            keyencrypt = new SecretKeySpec(skeyencrypt.getBytes(Charset.forName("UTF-8")), "RC4");
            keydecrypt = new SecretKeySpec(skeydecrypt.getBytes(Charset.forName("UTF-8")), "RC4");
            encrypt = Cipher.getInstance("RC4");
            encrypt.init(Cipher.ENCRYPT_MODE, keyencrypt);
            decrypt = Cipher.getInstance("RC4");
            decrypt.init(Cipher.DECRYPT_MODE, keydecrypt);
        } catch (NoSuchAlgorithmException | NoSuchPaddingException | InvalidKeyException e) {
            // On failure no codecs are installed and the socket keeps whatever reader and writer
            // it had.
            Log.error("P2PConnection:: Handshake Encryption error: %s", e);
            return;
        }
        // Initial packets are encrypted with keys derived from the IPs of both ends.
        reader = new P2PPacketReader(decrypt, MD5Util.md5Hex(skeydecrypt));
        writer = new P2PPacketWriter(encrypt, MD5Util.md5Hex(skeyencrypt));
        // From here on every read and write on this socket, the handshake included, passes through
        // these codecs.
        socket.setPacketReader(reader);
        socket.setPacketWriter(writer);
    }

    //**************************************************************************
    //  STATIC METHODS
    //**************************************************************************
    public static P2PConnection connect(String peerId, String host, String internalIP, int port, String flags) {
        Log.debug("P2PConnection connect to %s (%s:%d) flags=%s", peerId, Utils.maskIP(host), port, flags);
        final Status s = Status.getInstance();
        final Options o = Options.getInstance();
        String myhost = "127.0.0.1";
        String strHost = host;
        boolean tome = peerId.equalsIgnoreCase(o.User.Nick) || host.equals(myhost);
        String ownip = tome ? myhost : s.FOwnIP;
        if (tome) {
            host = myhost;
        }
        Boolean bIntranet = false;
        if (host.equals(s.FOwnIP)) {
            ownip = DownloadManager.getLocalIpAddress();
            Log.debug(".... Internal Network connection, local IP=%s,  host IP=%s, internal IP=%s", ownip, host, internalIP);
            if (!internalIP.isEmpty()) {
                host = internalIP;
            } else {
                host = ownip;
                Log.error(".... No INTRANET IP provided: Asuming my own, delaying a bit ");
                Utils.sleep(2000);
            }
            bIntranet = true;
        }

        EventMachine machine = null;
        try {
            machine = new EventMachine();

            NIOService nioService = machine.getNIOService();
            // Sets the NIO buffer to 1 MiB (1048576 bytes).
            nioService.setBufferSize(1048576);

            P2PConnection connection = new P2PConnection(machine);
            connection.peerId = peerId;
            connection.flags = flags;
            // Keeps the host as passed in, before any loopback or LAN rewrite; reconnect rebuilds
            // the dial address from ip, ipInternal and isIntranet.
            connection.ip = strHost;
            connection.isIntranet = bIntranet;
            connection.ipInternal = internalIP;
            connection.port = port;
            // Arms the 60 s connecting timeout on the machine before the socket is opened; it
            // cannot run until machine.start below.
            connection.setStatus(ConnectionStatus.csCONNECTING);
            connection.socket = machine.getNIOService().openSocket(host, port);
            connection.socket.listen(connection);

            // Codecs are installed before the machine starts, so the first bytes exchanged are
            // already encrypted.
            connection.setDefaultCiphers(host, ownip);

            // Exception handler
            machine.setObserver(new ExceptionObserver() {
                public void notifyExceptionThrown(Throwable e) {
                    Log.error("P2PConnection::Exception: " + e.getMessage());
                    e.printStackTrace();
                }
            });

            // Starts the machine's own thread and returns at once; connectionOpened runs later on
            // that thread.
            machine.start();

            return connection;

        } catch (IOException e) {
            Log.error("P2PConnection::connect exception: %s", e);
            if (machine != null) {
                try {
                    machine.getNIOService().close(); // never started: shutdown() would throw
                    machine.getNIOService().selectNonBlocking(); // runs the queued close
                } catch (Exception ex) {
                }
            }
        }

        // Reached only after an IOException, so callers get null when the machine or socket could
        // not be set up.
        return null;
    }

}
