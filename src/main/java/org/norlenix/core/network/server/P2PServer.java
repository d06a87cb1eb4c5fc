/*
 * Abstract base that registers a ConnectionManager callback for its protocol when constructed.
 * That callback replies 403 or 104 to authentication, and forwards text data to requestArrived
 * only for registered clients. It routes binary data to RequestArrived and drops every client of a
 * disconnected peer. Clients are kept under "peerId|clientId" keys. Text replies are a token
 * header of protocol, server token, client id and false, joined by CH_LINE to the payload. Binary
 * replies put a 16-byte header at the start of the caller's buffer.
 */
package org.norlenix.core.network.server;

import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.concurrent.ConcurrentHashMap;

import org.norlenix.core.network.Base;
import org.norlenix.core.network.ConnectionManager;
import org.norlenix.core.network.P2PConnection;
import org.norlenix.core.util.Log;
import org.norlenix.core.util.StringParser;
import org.norlenix.core.util.TagValues;

public abstract class  P2PServer {
	
	/**
	 * Four 4-byte ints: protocol, server token, client id and request code.
	 */
	public final static int HEADER_SIZE = 16;
	
	
	public class ServerUser {		
		
		String peerId;
		int clientId;
		P2PConnection connection;
		public ServerUser(String username, int id, P2PConnection con) {
			peerId = username;
			clientId = id;
			connection = con;
		}
		
	}
	
	int Protocol;
	
	protected ConcurrentHashMap<String, ServerUser> users = new ConcurrentHashMap<> ();
	
	public abstract boolean  authenticate(String peerId, int id, TagValues tags);

	
	public static ConnectionManager  CM = ConnectionManager.getInstance();
	
	public P2PServer(int Protocol) {
		this.Protocol = Protocol;
		
		Log.debug("P2PServer registering server protocol: %d", Protocol);
		
		// Registration happens inside the constructor, so every subclass instance is hooked to
		// ConnectionManager as soon as it is built.
		CM.registerServer(Protocol, new  ConnectionManager.ServerCallBack() {

			@Override
			public Boolean onAuthenticate(String peerId, int id, TagValues tags) {
				boolean result = authenticate(peerId, id, tags);
				if (!result)
					sendResponse( peerId, id, 403);
				else sendResponse( peerId, id, 104);
				return result;
			}

			@Override
			public void onDataArrived(String peerId, int id, TagValues tags) {
			
				if (!isPeer(peerId, id)) {
					Log.error("P2PServer: onDataArrived:  %s (id=%d) is not found in server", peerId, id);
					return;
				}
				
				requestArrived(peerId, id, tags);		
			}

			@Override
			public void onBinaryDataArrived(String peerId, int clientId,
					int nRequest, ByteBuffer data) {
				RequestArrived(peerId,  clientId,  nRequest,  data); 
			}

			@Override
			public boolean isPeer(String peerId, int id) {
				// id 0 matches any client of the peer
				if (id == 0) {
					// Example: clients stored as "bob|1" and "bob|3" make isPeer("bob", 0) true by
					// prefix, while isPeer("bob", 2) is false.
					for (String key : users.keySet()) 
						if (key.startsWith(peerId+'|'))
							return true;
							return false;
						}
						
				return users.keySet().contains(peerId+'|'+id);
			}

			@Override
			public void onDisconnection(String peerId) {
				disconnect(peerId, 0);
			}
			
		});
	}
			
	public void requestArrived(String peerId, int id, TagValues tags) {
		
		int nRequest = tags.getInt("request");
		@SuppressWarnings("unused")
		String data = tags.get("data");
	        
		switch (nRequest) {
		// A ping is answered by echoing the same code. SR_QUIT removes only this client id.
		case Base.SR_DUMMY:
			// PonG!!!!
			Log.debug("P2PServer:: PING from "+ peerId);
			sendResponse(peerId, id, Base.SR_DUMMY);
			break;
		case Base.SR_QUIT:
			disconnect (peerId, id);
			break;
		
		default:
			Log.error("P2PServer::RequestArrived for %s: unrecognized request: %d", peerId, nRequest);
			break;
		}
		

	}
	
	public void RequestArrived(String peerId, int clientId, int nRequest, ByteBuffer data) {
		// no todos los servers tienen de este
		Log.error("(%d)P2PServer::RequestArrived (binary)  data from %s, request = %d  WAS NOT EXPECTED", Protocol, peerId, nRequest);
	}
	
	
	public void disconnect(String peerId, int id) {
		// A positive id removes one client. Zero or a negative id removes every client of the
		// peer, which is what onDisconnection passes. Removing while iterating a ConcurrentHashMap
		// view does not throw.
		if (id > 0)
			users.remove(peerId + '|' + id);
		else for (ServerUser user: users.values()) {
			if (user.peerId.equals(peerId))
				users.remove(peerId + '|' + user.clientId);
		}
			
			
	}
	
	public void  addUser(String peerId, int id, ServerUser user) {
		users.put(peerId + '|' + id, user);
	}
	
	public ServerUser  getUser(String peerId, int id) {
		return users.get(peerId + '|' + id);
	}
	
	

	public void sendResponse(String peerId, int clientId, String strResponse) {
	
		String strHeader = 	StringParser.Tokens(new Object [] {Protocol,  CM.SERVER_TOKEN,  clientId, false } );
		
		P2PConnection connection = getUser(peerId, clientId).connection;
		connection.send(strHeader+StringParser.CH_LINE+strResponse);

	}
	
	public void sendResponse(String peerId, int clientId, int nRequest, TagValues tags) {
		
		ServerUser user = getUser( peerId,  clientId);
		sendResponse( user,  nRequest,  tags);
	}
	
	public void  sendResponse(ServerUser user, int nRequest, TagValues tags) {
		String strHeader = 	StringParser.Tokens(new Object [] {Protocol, CM.SERVER_TOKEN,  user.clientId, false } );
		// The request entry is added to the caller's own tags object.
		tags.add("request", nRequest);
		user.connection.send(strHeader+StringParser.CH_LINE+tags.toString());
	}
	
	public void sendResponse(String peerId, int clientId, int nRequest) {
		
		ServerUser user = getUser( peerId,  clientId);
		if (user !=null)
			sendResponse( user,  nRequest);
		else Log.error("P2PServer::sendResponse   user %s NOT found!", peerId);
	}
	
	public void  sendResponse(ServerUser user, int nRequest) {
		
		String header = 	StringParser.Tokens(new Object [] {Protocol, CM.SERVER_TOKEN,   user.clientId, false } );	
		TagValues tags = new TagValues();
		tags.add("request", nRequest);
		user.connection.send(header+StringParser.CH_LINE+tags.toString());
	}

	public void  sendResponse(String peerId, int clientId, int nRequest, String data) {
		
		ServerUser user = getUser( peerId,  clientId);
		if (user!=null)		sendResponse( user,  nRequest, data);
	}
	
	public void  sendResponse(ServerUser user, int nRequest, String data) {
		
		String strHeader = 	StringParser.Tokens(new Object [] {Protocol, CM.SERVER_TOKEN,   user.clientId, false } );
		
		TagValues tags = new TagValues();
		tags.add("data", data);
		tags.add("request", nRequest);
		user.connection.send(strHeader+StringParser.CH_LINE+tags.toString());
	}
	

	/**
	 * The caller must reserve the first HEADER_SIZE bytes of an array-backed buffer, because the
	 * header overwrites them. Bytes 0 to nSize of the backing array are sent.
	 */
	public void  sendBuffer(ServerUser user, int nRequest, ByteBuffer data, int nSize) {
		
		ByteBuffer header = ByteBuffer.allocate(HEADER_SIZE);
				
		header.rewind();
		header.putInt(Protocol);
		header.putInt(CM.SERVER_TOKEN);
		header.putInt(user.clientId);
		header.putInt(nRequest);
		header.rewind();
		data.position(0);
		data.put(header);
		byte[] packet = java.util.Arrays.copyOfRange(data.array(), 0, nSize);
		
		user.connection.send(packet);
	}
	
	public void  sendResponse(ServerUser user, int nRequest, ByteBuffer data) {
				
		ByteBuffer header = ByteBuffer.allocate(HEADER_SIZE);
		
		// The first flip makes the limit equal the bytes written, including the reserved header
		// space. Example: 16 reserved bytes plus 100 payload bytes give nSize 116. The header then
		// overwrites bytes 0 to 15, and the packet is the array's first 116 bytes.
		data.flip();
		int nSize = data.remaining();
		header.rewind();
		
		header.putInt(Protocol);
		header.putInt(CM.SERVER_TOKEN);
		header.putInt(user.clientId);
		header.putInt(nRequest);
		header.rewind();
		data.position(0);
		data.put(header);
		data.position(nSize);
		data.flip();
		byte[] packet = java.util.Arrays.copyOfRange(data.array(), 0, nSize);
		
		user.connection.send(packet);
		 
	}
	
	
	/**
	 * Sends request 231 with the message as data to each registered client of the peer.
	 */
	public void notifyUser(String peerId, String message) {
		for (ServerUser user: users.values())
			if (user.peerId.equals(peerId))
				sendResponse(user, 231, message);
	}
	

	
}
