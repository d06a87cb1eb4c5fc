/*
 * Singleton server for protocol Base.CT_1INSTANCE; getInstance stays null until start() is called.
 * It accepts only loopback connections and registers each accepted client, then notifies the
 * callback. Request 777 hands its tags to the callback, and all other requests go to the base
 * handling.
 */
package org.norlenix.core.network.server;

import org.norlenix.core.model.Options;
import org.norlenix.core.model.Status;
import org.norlenix.core.network.Base;
import org.norlenix.core.network.P2PConnection;
import org.norlenix.core.util.Log;
import org.norlenix.core.util.TagValues;

public class P2PInstanceServer extends P2PServer {

	private static P2PInstanceServer instance;
	
	public P2PInstanceServer() { super(Base.CT_1INSTANCE); }

	public static P2PInstanceServer getInstance() { return instance; }
	public static void start() { instance = new P2PInstanceServer(); }
	
	@Override
	public boolean authenticate(String peerId, int id, TagValues tags) {
		
		// accepted when the request comes from this machine, from the same installation or the same nick
		P2PConnection con = CM.getConnection(peerId);
		Boolean result = con != null && "127.0.0.1".equals(con.ip) && (tags.get("exepath").equals(Status.getInstance().homedir) 
				                  || peerId.equals(Options.getInstance().User.Nick));
		Log.debug("P2PInstanceServer::Authenticate   request from %s, Result=%s", peerId, result);
		    
		if (result) {
			P2PServer.ServerUser user = new ServerUser(peerId, id,  CM.getConnection(peerId));
			addUser(peerId, id, user);
		 	if (callback != null)
				callback.onInstanceStarted();

		} 
		return result;
	}
	
		
	public interface InstanceCallback {
		void onInstanceStarted();
	    void onInstanceParams(TagValues params);
	}
	
	private InstanceCallback callback = null;
	public void setCallback(InstanceCallback consumer){  callback = consumer;  }
	

	@Override
	public void requestArrived(String peerId, int id, TagValues tags) {
		
		int nRequest = tags.getInt("request");
	        
		switch (nRequest) {
		// Pipe params
		case 777:
			if (callback != null)  callback.onInstanceParams(tags);
		break;
		
		default:
			super.requestArrived(peerId, id, tags);
			break;
		}

	}


	
}
