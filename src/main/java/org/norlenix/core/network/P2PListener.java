/*
 * Accepts incoming peer-to-peer TCP connections and turns each one into an encrypted, framed
 * packet channel. start builds an event machine with 1 MiB buffers, opens a server socket on the
 * given port and accepts every connection. newConnection wraps each socket in a Peer, whose
 * constructor installs a packet reader and writer keyed from its own and the remote IP address.
 * The first packet a Peer receives names the remote side and binds the Peer to a connection in the
 * ConnectionManager. Later packets are handed to that manager as text or bytes, and a broken
 * socket is reported back to it. The static event machine is shared by the listener and all of its
 * peers until close clears it.
 */
package org.norlenix.core.network;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.charset.Charset;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.NoSuchAlgorithmException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.List;

import javax.crypto.Cipher;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.SecretKeySpec;

import naga.ConnectionAcceptor;
import naga.ExceptionObserver;
import naga.NIOServerSocket;
import naga.NIOService;
import naga.NIOSocket;
import naga.ServerSocketObserver;
import naga.SocketObserver;
import naga.eventmachine.DelayedEvent;
import naga.eventmachine.EventMachine;

import org.norlenix.core.model.Contacts;
import org.norlenix.core.model.Status;
import org.norlenix.core.others.MD5Util;
import org.norlenix.core.util.Log;
import org.norlenix.core.util.Utils;

/** Listener for incoming p2p connections */
public class P2PListener implements ServerSocketObserver {

	/**
	 * Static, so close and every Peer's inactivity timer reach the same machine that start
	 * created; a second start overwrites it.
	 */
	private static EventMachine eventMachine;
	private final List<Peer> peers;
	static Status status = Status.getInstance();
	public static final ConnectionManager CM = ConnectionManager.getInstance();

	/**
	 * Registers an observer that logs any exception thrown inside the event loop, along with its
	 * full stack trace.
	 */
	P2PListener(EventMachine machine) {
		eventMachine = machine;
		this.peers = new ArrayList<>();
		machine.setObserver(new ExceptionObserver() {
			@Override
			public void notifyExceptionThrown(Throwable e) {
				String err = "";
				// Each stack frame goes on its own line, so the log shows the whole trace under
				// the message.
				for (StackTraceElement se : e.getStackTrace()) {
					err += "\n" + se.toString();
				}
				Log.error("P2PListener::Exception: %s %s", e.getMessage(), err);
			}
		});
	}

	@Override
	public void acceptFailed(IOException exception) {
		Log.error("P2PListener: Failed to accept connection: " + exception);
	}

	@Override
	public void serverSocketDied(Exception exception) {
		Log.debug("P2PListener: Server socket died.");
	}

	@Override
	public void newConnection(final NIOSocket nioSocket) {
		Log.debug("P2PListener: New user connected from " + Utils.maskIP(nioSocket.getIp()) + ".");
		try {
			final Peer peer = new Peer(this, nioSocket);
			peer.socket.listen(peer);
			this.peers.add(peer);
		} catch (Exception e) {
			Log.error(e);
		}
	}

	/**
	 * Called from both connectionBroken and disconnect, so a peer may be removed twice; removing
	 * an absent peer does nothing.
	 */
	private void removePeer(P2PListener.Peer peer) {
		Log.debug("P2pListener: Removing peer " + peer + ".");
		this.peers.remove(peer);
	}

	public static void start(int port) {
		try {
			EventMachine machine = new EventMachine();

			NIOService nioService = machine.getNIOService();
			// 1048576 bytes is 1 MiB.
			nioService.setBufferSize(1048576);

			NIOServerSocket socket = machine.getNIOService().openServerSocket(port);
			socket.listen(new P2PListener(machine));
			// ALLOW accepts every incoming connection; filtering by peer name happens later, in
			// setPeerId.
			socket.setConnectionAcceptor(ConnectionAcceptor.ALLOW);

			machine.start();
		} catch (IOException e) {
			Log.error("P2PListener.Start  exception: " + e);
		}
	}

	public static void close() {
		try {
			Log.debug("P2PListener: closing down");
			if (eventMachine != null) {
				eventMachine.shutdown();
			}
			// Cleared so that a second close skips the shutdown and getEventMachine returns null
			// afterwards.
			eventMachine = null;
		} catch (Exception e) {
			Log.error("P2PListener.close  exception: " + e);
			Log.error(e);
		}
	}

	public EventMachine getEventMachine() {
		return eventMachine;
	}

	/**
	 * Socket observer for one connection, holding its identity, its disconnect state and the
	 * reader and writer that frame and encrypt its traffic.
	 */
	public static class Peer implements SocketObserver {
		/**
		 * 1000 * 60 * 5 = 300000 ms, which is five minutes.
		 */
		private static final long INACTIVITY_TIMEOUT = 1000 * 60 * 5;
		private final P2PListener server;
		private final NIOSocket socket;
		/**
		 * Stays null until the first packet arrives; send methods do nothing while it is null.
		 */
		private String peerID = null;
		private DelayedEvent m_disconnectEvent;
		/**
		 * Passed to the ConnectionManager when the socket breaks, to tell whether this side closed
		 * it.
		 */
		public boolean isDisconnecting = false;
		/**
		 * Starts at epoch zero and is updated only by data packets, not by the naming packet.
		 */
		public Timestamp LastPacket = new Timestamp(0);

		P2PPacketReader reader;
		P2PPacketWriter writer;

		private Peer(P2PListener server, NIOSocket socket) throws Exception {
			this.server = server;
			this.socket = socket;
			String remoteIP = socket.getIp();

			Boolean fromme = remoteIP.equals("127.0.0.1");
			String myip = fromme ? "127.0.0.1" : status.FOwnIP;

			// on a private network, use the local interface address as own IP
			if (remoteIP.startsWith("192.168.") || remoteIP.startsWith("10.") || isPrivate172(remoteIP)) {
				Log.debug("P2PListener::Peer:constructor: Intranet IP detected: " + remoteIP);
				myip = socket.socket().getLocalAddress().getHostAddress();
			}

			String skeyencrypt = myip + "..ft..";
			String skeydecrypt = remoteIP + "..ft..";

			skeyencrypt = skeyencrypt.substring(0, 8);
			skeydecrypt = skeydecrypt.substring(0, 8);

			Log.debug("P2PListener::Peer:constructor:  OwnIP = %s,  remoteIP = %s, remotePort = %d", myip,
					Utils.maskIP(remoteIP), socket.socket().getPort());

			Key keyencrypt;
			Key keydecrypt;
			Cipher encrypt;
			Cipher decrypt;
			try {
				keyencrypt = new SecretKeySpec(skeyencrypt.getBytes(Charset.forName(("UTF-8"))), "RC4");
				keydecrypt = new SecretKeySpec(skeydecrypt.getBytes(Charset.forName(("UTF-8"))), "RC4");

				encrypt = javax.crypto.Cipher.getInstance("RC4");
				encrypt.init(Cipher.ENCRYPT_MODE, keyencrypt);
				decrypt = javax.crypto.Cipher.getInstance("RC4");
				decrypt.init(Cipher.DECRYPT_MODE, keydecrypt);
			} catch (NoSuchAlgorithmException | NoSuchPaddingException | InvalidKeyException e) {
				Log.error("P2PListener::Peer: Init Ciphers setup error: %s", e);
				throw new Exception("Init Ciphers setup error", e);
			}

			// The header key is the MD5 hex of the same 8-character string that keys the matching
			// cipher.
			reader = new P2PPacketReader(decrypt, MD5Util.md5Hex(skeydecrypt));
			writer = new P2PPacketWriter(encrypt, MD5Util.md5Hex(skeyencrypt));

			// Installed before newConnection calls listen, so even the first packet goes through
			// the decrypting reader.
			socket.setPacketReader(reader);
			socket.setPacketWriter(writer);
		}

		private static boolean isPrivate172(String ip) {
			String[] parts = ip.split("\\.");
			if (parts.length < 2 || !parts[0].equals("172")) {
				return false;
			}
			try {
				int second = Integer.parseInt(parts[1]);
				return second >= 16 && second <= 31;
			} catch (NumberFormatException e) {
				return false;
			}
		}

		@Override
		public void connectionOpened(NIOSocket nioSocket) {

		}

		public String toString() {
			return (this.peerID != null) ? (this.peerID + "@" + Utils.maskIP(this.socket.getIp()))
					: ("anon@" + Utils.maskIP(this.socket.getIp()));
		}

		@Override
		public void connectionBroken(NIOSocket nioSocket, Exception exception) {
			// While the application quits, nothing is removed or reported.
			if (status.FQuitting) {
				return;
			}
			Log.debug("P2PListener.Peer:  connection broken");

			this.server.removePeer(this);

			P2PConnection con = CM.getConnection(peerID);
			// Ids ending in "-1ins", or ones with no stored connection, go to setDisconnected,
			// which also gets whether this side started the close.
			if ((con != null) && !peerID.endsWith("-1ins")) {
				con.disconnected();
			} else {
				Log.debug("... no associated connection found");
				CM.setDisconnected(peerID, isDisconnecting);
			}
		}

		@Override
		public void packetReceived(NIOSocket socket, byte[] packet) {
			// The first packet is taken as the peer's name, trimmed, and is not passed on as data.
			if (peerID == null) {
				String peername = new String(packet, Charset.forName(("UTF-8")));
				peername = peername.trim();
				setPeerId(peername);
				return;
			}

			// The ConnectionManager decides whether the bytes are text. Text is decoded as UTF-8
			// and trimmed; anything else is passed on as a wrapped buffer.
			if (CM.isStringData(packet)) {
				String message = new String(packet, Charset.forName(("UTF-8")));
				message = message.trim();
				CM.dataArrived(this.peerID, message);
			} else {
				CM.dataArrived(this.peerID, ByteBuffer.wrap(packet));
			}
			LastPacket = Utils.now();
		}

		@Override
		public void packetSent(NIOSocket socket, Object tag) {

		}

		/**
		 * Cancels any pending timer and then schedules a close after five minutes, so each call
		 * restarts the countdown.
		 */
		private void scheduleInactivityEvent() {
			if (m_disconnectEvent != null) {
				m_disconnectEvent.cancel();
			}
			m_disconnectEvent = server.getEventMachine().executeLater(new Runnable() {
				@Override
				public void run() {
					socket.closeAfterWrite();
				}
			}, INACTIVITY_TIMEOUT);
		}

		private void setPeerId(String peername) {
			Log.debug("Peer::setPeerId:  Peer say they are : " + peername);
			// Ignored peers are dropped before peerID is set, so this Peer never sends anything.
			if (Contacts.getInstance().isIgnored(peername)) {
				Log.warn("setPeerId: an ignored peer tried to connect, reject connection");
				disconnect();
				return;
			}
			this.peerID = peername;
			// Reuses the manager's connection for this name, or creates and registers a new one.
			P2PConnection con = CM.getConnection(peerID);
			if (con == null) {
				Log.debug("Peer::setPeerId: Connection not found for %s.  Creating one.", peerID);
				con = new P2PConnection(peerID);
				CM.addConnection(con);
			}
			// An address already stored on the connection is kept; the socket's address is used
			// only when none is set.
			if ((con.ip == null) || con.ip.isEmpty()) {
				con.ip = this.socket.getIp();
				con.port = this.socket.getPort();
			}
			con.setPeer(this);
			CM.setConnected(peerID, con);
			// A connection that was reconnecting is reported as reconnected, and then its flag is
			// cleared.
			if (con.isReconnecting()) {
				CM.setReconnected(peerID);
				con.resetReconnecting();
			}

		}

		public void disconnect() {
			// Set before closing, so connectionBroken reports this as a local disconnect.
			this.isDisconnecting = true;
			if (this.socket != null) {
				if (this.socket.isOpen()) {
					this.socket.close();
				}
			}
			this.server.removePeer(this);
		}

		/**
		 * Swaps are queued with socket.queue, so they run on the socket's event loop instead of
		 * the calling thread.
		 */
		public void setCiphers(final Cipher encrypt, final Cipher decrypt) {
			socket.queue(new Runnable() {
				@Override
				public void run() {
					Log.debug("P2PListener:setCiphers:  setting new ciphers");
					reader.setCipher(decrypt);
					writer.setCipher(encrypt);
				}
			});
		}

		public void setCiphers(final Key key) {
			socket.queue(new Runnable() {
				@Override
				public void run() {
					Log.debug("P2PListener:setCiphers:  setting new ciphers keys");
					reader.setCipher(key);
					writer.setCipher(key);
				}
			});
		}

		/**
		 * A non-empty string key switches both the reader and the writer from the Cipher to
		 * FastCrypt.
		 */
		public void setCiphers(final String key) {
			socket.queue(new Runnable() {
				@Override
				public void run() {
					Log.debug("P2PListener:setCiphers:  setting new ciphers string keys");
					reader.setCipher(key);
					writer.setCipher(key);
				}
			});
		}

		/**
		 * Bytes are silently dropped until the peer has named itself.
		 */
		public void send(final byte[] bytesToSend) {
			if (this.peerID != null) {
				socket.write(bytesToSend);
			}
		}

		public void setCompression(final boolean blnValue) {
			writer.setCompression(blnValue);
		}

		public void send(String data) {
			if (this.peerID != null) {
				// Text payloads are sent UTF-8 encoded with a "STR" prefix.
				socket.write(("STR" + data).getBytes(Charset.forName(("UTF-8"))));
			}
		}

	}


}
