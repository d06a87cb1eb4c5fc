/*
 * Abstract peer-to-peer client that registers with the shared ConnectionManager under its
 * protocol, peer id and a per-instance client id, then receives text and binary replies through
 * that registration's callback. A subclass fills AuthData in AuthenticateClient;
 * sendAuthentication sends it once, either right away in connect when the connection already
 * exists or later from onConnection. A reply with request 104 marks the client logged in, cancels
 * any login timeout, calls ready() and starts the ping timer. disconnect unregisters the client,
 * clears the state flags and stops the timer; the other request codes are dispatched in
 * ResponseArrived.
 */
package org.norlenix.core.network.client;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.sql.Timestamp;
import java.util.Arrays;
import java.util.Timer;
import java.util.TimerTask;

import naga.eventmachine.DelayedEvent;
import naga.eventmachine.EventMachine;

import org.norlenix.core.network.Base;
import org.norlenix.core.network.ConnectionManager;
import org.norlenix.core.network.P2PConnection;
import org.norlenix.core.util.Log;
import org.norlenix.core.util.StringParser;
import org.norlenix.core.util.TagValues;
import org.norlenix.core.util.Utils;

public abstract class P2PClient {

	int Protocol;
	public String peerId;
	P2PConnection connection = null;
	/**
	 * Filled by the subclass in AuthenticateClient and set back to null by sendAuthentication, so
	 * each AuthenticateClient call yields at most one authentication packet.
	 */
	String AuthData = null;
    private DelayedEvent loginTimeoutEvent;
    private EventMachine loginTimeoutMachine;
    protected final int LOGIN_TIMEOUT = 60;
	private int clientId;

	/**
	 * Each constructed client takes the next value, starting at 1, as its clientId for
	 * registration and packet headers.
	 */
	static int idCounter = 1;
	boolean FLogged = false;
	boolean FConnecting = false;
	public boolean PersistConnections = false;
	/**
	 * Updated on every send; Ping uses it to skip keep-alives while traffic is recent.
	 */
	protected Timestamp LastPacket = null;
	private Timer ticktimer = null;
    public static ConnectionManager CM = ConnectionManager.getInstance();
	P2PClient(final int Protocol, final String peerId) {
		this.Protocol = Protocol;
		this.peerId = peerId;
		clientId = idCounter++;
        // Captured so getClient returns the outer client, because inside the anonymous callback
        // `this` refers to the callback itself.
        final P2PClient client = this;
        P2PClient.CM.addClient(Protocol, peerId, clientId, new ConnectionManager.ClientCallBack() {
			@Override
			public void onDataArrived(TagValues tags) {
				ResponseArrived(tags);
			}

			@Override
			public void onBinaryDataArrived(int nRequest, ByteBuffer data) {
				BlockArrived(nRequest, data);
			}

            @Override
			public void onConnection(P2PConnection con) {
				// The connection is stored before sendAuthentication, because that method does
				// nothing while connection is null.
				connection = con;
				Log.debug("P2PClient(%d): onConnection: %s  (id=%d) ", Protocol, con.peerId, clientId);
				sendAuthentication();
			}


			@Override
			public String getPeerId() {
				return peerId;
			}

			@Override
			public int getProtocol() {
				return Protocol;
			}

			@Override
			public P2PClient getClient() {
				return client;
			}

			@Override
			public void onDisconnection(Boolean intentional) {
				// On an intentional disconnection SR_QUIT is sent first, while the connection is
				// still set, and then the client is torn down.
				if (intentional) sendRequest(Base.SR_QUIT);
				disconnect();
			}

			@Override
			public void onReconnection() {
				reconnected();
			}
		});

	}

	abstract void AuthenticateClient();

	/**
	 * Dispatches on the "request" tag; subclasses override this to handle some codes themselves
	 * and pass the rest here.
	 */
	void ResponseArrived(TagValues tags) {
		int nRequest = tags.getInt("request");

		switch (nRequest) {

		case 104:
			Log.debug("P2PClient:  User LOGGED");
			FLogged = true;
            cancelLoginTimeout();
			ready();
			startPingTimer();
			break;
		case Base.SR_DUMMY:  // ping response
			break;
		case Base.SR_QUIT:
			Log.debug("P2PClient::ResponseArrived  QUIT command, removing client");
			disconnect();
			break;
		// Codes 231 and 103 are ignored on purpose, so they are not logged as unrecognized by the
		// default branch.
		case 231:
		    break;
		case 403:
			Log.warn("P2PClient: Authentication failed when connecting to " + peerId);
			disconnect();
			break;
		case 103:
		    break;
		default:
			Log.error("P2PClient::ResponseArrived(%d) from %s UNRECOGNIZED request: %d", Protocol, peerId, nRequest);

		}

	}
	
	protected abstract void ready();
	/**
	 * Any earlier timer is cancelled first, so a repeated 104 reply does not leave two timers
	 * pinging. The timer thread is a daemon, and Ping first runs 60 s after login and then every
	 * 60 s.
	 */
	private void startPingTimer() {
		if (ticktimer != null) {
			ticktimer.cancel();
		}
		ticktimer = new Timer("P2P_PingTimer", true);
		ticktimer.schedule(new TimerTask() {
			@Override
			public void run() {
				Ping();
			}

		}, 60000, 60000);		
	}	

	void BlockArrived(int nRequest, ByteBuffer data) {
		Log.error("(%d)P2PClient::ResponseArrived  BINARY response NOT expected from %s, request = %d", Protocol, peerId, nRequest);

	}

	/**
	 * Unless PersistConnections is set, the manager is asked to check the shared connection for
	 * this peer after the client is removed from it.
	 */
	public void disconnect() {
		Log.debug("P2PClient::disconnect for %s,  Protocol=%d, Id=%d", peerId, Protocol, clientId );
		CM.removeClient(Protocol, peerId, clientId);

		if (!PersistConnections) {
			CM.checkConnection(peerId, 0);
		}
		FConnecting = false;
		FLogged = false;
		if (ticktimer != null) {
			ticktimer.cancel();
		}
		
	}

	/**
	 * Needs all three conditions: a stored connection, that connection still connected, and a 104
	 * reply seen since the last disconnect.
	 */
	public boolean isLogged() {
		return connection != null && connection.isConnected() && FLogged;
	}

	public boolean isConnecting() {
		return FConnecting;
	}
	
    /**
     * Each call starts its own EventMachine. After secs seconds (60 gives 60000 ms) the event
     * disconnects the client and shuts that machine down. The identity check leaves the field
     * alone if a later call has already replaced it with a newer machine.
     */
    public void setLoginTimeout(int secs) {
        try {
            final EventMachine eventMachine = new EventMachine();
            eventMachine.start();
            loginTimeoutMachine = eventMachine;
            loginTimeoutEvent = eventMachine.executeLater(
                    new Runnable() {
                        @Override
                        public void run() {
                        	Log.warn("P2PClient:LoginTimeout for protocol " +  P2PClient.this.Protocol);
                            P2PClient.this.disconnect();
                            loginTimeoutEvent = null;
                            if (loginTimeoutMachine == eventMachine) loginTimeoutMachine = null;
                            eventMachine.shutdown();
                        }
                    }, secs * 1000);
        } catch (IOException ex) {
            Log.error(ex);
        }
    }

    /**
     * Takes the machine into a local and nulls the field before shutting it down. Calling this
     * with no pending timeout does nothing, so it is safe to call on every login.
     */
    public void cancelLoginTimeout() {
        if (loginTimeoutEvent != null) {
            loginTimeoutEvent.cancel();
        }
        loginTimeoutEvent = null;
        EventMachine machine = loginTimeoutMachine;
        loginTimeoutMachine = null;
        if (machine != null) {
            machine.shutdown();
        }
    }	

	/**
	 * A keep-alive is sent only if more than 30 s have passed since the last send. With the 60 s
	 * timer, any send in the preceding 30 s suppresses that tick's ping.
	 */
	protected void Ping() {
		if (Utils.SecondsElapsed(LastPacket) > 30) {
			sendRequest(Base.SR_DUMMY);
		}
	}

	private void sendAuthentication() {
		Log.debug("P2PClient::sendAuthentication  to %s, AuthData length=%d", peerId, AuthData == null ? 0 : AuthData.length());
		if (connection != null & AuthData != null) {
			// The last Tokens argument is true for the authentication header and false in the
			// request headers built by sendRequest.
			String header = StringParser.Tokens(Protocol, CM.DT_REQUEST, clientId, true);
			connection.send(header + StringParser.CH_LINE + AuthData);
			AuthData = null;
			LastPacket = Utils.now();
		} else {
			Log.warn("P2PClient::sendAuthentication:  not ready to send yet: AuthNull=%s, connNull=%s", AuthData == null, connection == null);
		}
	}

	/**
	 * LastPacket is refreshed even when connection is null, so nothing is actually sent in that
	 * case.
	 */
	public void sendRequest(int nRequest, TagValues tags) {
		String header = StringParser.Tokens(Protocol, CM.DT_REQUEST, clientId, false);
		if (connection != null) connection.sendRequest(nRequest, header, tags);
		LastPacket = Utils.now();
	}

	/**
	 * Builds a tag set holding only the request code and sends it as header, line separator, tags
	 * on a single connection.send call.
	 */
	public void sendRequest(int nRequest) {
		String header = StringParser.Tokens(Protocol, CM.DT_REQUEST, clientId, false);
		TagValues tags = new TagValues();
		tags.add("request", nRequest);
		if (connection != null) connection.send(header + StringParser.CH_LINE + tags.toString());
		LastPacket = Utils.now();
	}

	/**
	 * The caller writes into data with its first 16 bytes reserved. flip turns the write position
	 * into the packet size, then those 16 bytes are overwritten with Protocol, DT_REQUEST,
	 * clientId and nRequest as four ints. For example, 16 reserved bytes plus 100 payload bytes
	 * give position 116, and a 116-byte packet is copied from the backing array, so data must be
	 * array-backed.
	 */
	public void sendBuffer(int nRequest, ByteBuffer data) {
		
		ByteBuffer header = ByteBuffer.allocate(16);
		data.flip();
		int nSize = data.remaining();
		header.rewind();
		header.putInt(Protocol);
		header.putInt(CM.DT_REQUEST);
		header.putInt(clientId);
		header.putInt(nRequest);
		
		header.rewind();
		data.rewind();
		data.put(header);
		data.position(nSize);
		data.flip();		
		byte[] packet = Arrays.copyOfRange(data.array(), 0, nSize);
		connection.send(packet);
	}

	/**
	 * Same layout as the other sendBuffer, with nBlockId written as a fifth int at bytes 16 to 19,
	 * so the caller must reserve 20 bytes before the payload.
	 */
	public void sendBuffer(int nRequest, int nBlockId, ByteBuffer data) {

		ByteBuffer header = ByteBuffer.allocate(16);
		data.flip();
		int nSize = data.remaining();
		header.rewind();
		header.putInt(Protocol);
		header.putInt(CM.DT_REQUEST);
		header.putInt(clientId);
		header.putInt(nRequest);

		header.rewind();
		data.position(0);
		data.put(header);
		data.putInt(nBlockId);
		data.position(nSize);
		data.flip();
		byte[] packet = Arrays.copyOfRange(data.array(), 0, nSize);
		connection.send(packet);
	}


    public void sendRequest(int nRequest, String data) {
		String header = StringParser.Tokens(Protocol, CM.DT_REQUEST, clientId, false);
		TagValues tags = new TagValues();
		tags.add("data", data);
		if (connection != null) connection.sendRequest(nRequest, header, tags);
		LastPacket = Utils.now();
	}

	/**
	 * AuthenticateClient runs before connecting so AuthData is ready for whichever path sends it:
	 * the immediate send below or onConnection.
	 */
	public void connect(String IP, String internalIP, int Port, String flags) {
		FConnecting = true;
		AuthenticateClient();
		connection = CM.connectToPeer(peerId, IP, internalIP, Port, flags, false);


		if (connection == null) {
			Log.warn("P2PClient::connect  Connection was not possible, aborting.");
			disconnect();
			return;
		}

		// For a new connection that is not yet connected, authentication waits for the
		// onConnection callback.
		if (connection != null && connection.isConnected()) {
			Log.debug("P2PClient::connect  sending authentication right away (must be an existing connection)");
			sendAuthentication();			
		}

	}
	
	/**
	 * AuthData is rebuilt first because the previous sendAuthentication cleared it.
	 */
	public void reconnected() {
		Log.debug("P2PClient::reconnected: reconnected the client for protocol: " + Protocol);
		AuthenticateClient();
		sendAuthentication();
	}
	
}
