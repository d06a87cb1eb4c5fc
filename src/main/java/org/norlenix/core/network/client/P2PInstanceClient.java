/*
 * Single-instance client on protocol CT_1INSTANCE that authenticates with the local home directory
 * and then reports a one-shot outcome through two flags. isResponse turns true once an outcome
 * exists. getResponse is true after a successful login (ready) and false after any disconnect,
 * including an authentication failure. connect also raises the connection's retry count and tags
 * it with a suffix, and sendParams forwards tag sets as request 777.
 */
package org.norlenix.core.network.client;

import org.norlenix.core.model.Status;
import org.norlenix.core.network.Base;
import org.norlenix.core.util.Log;
import org.norlenix.core.util.TagValues;

public class P2PInstanceClient extends P2PClient {


	final static Status s = Status.getInstance();

    public P2PInstanceClient(String peerId) {
		super(Base.CT_1INSTANCE, peerId);
	}
    
    public void close() {
    	super.disconnect();
    }

	/**
	 * isReady says an outcome exists and FResult holds it. FResult stays null until ready or
	 * disconnect runs.
	 */
	private Boolean isReady = false;
    private Boolean FResult = null;

	public Boolean isResponse() {
		return isReady;
	}
	public Boolean getResponse() {
		return FResult;
	}

	void AuthenticateClient() {
		TagValues tags = new TagValues();
		tags.add("exepath", s.homedir);
		AuthData = tags.toString();
		Log.debug("P2PInstanceClient::AuthenticateClient, data = " + AuthData);
	}

	
	@Override
	protected void ready() {
		Log.debug("P2PInstanceClient::ready");
		FResult = true;
		isReady = true;
	}


	/**
	 * Code 403 is handled here so its own warning is logged before disconnecting. Every other
	 * code, including 104, goes to the base dispatcher.
	 */
	void ResponseArrived(TagValues tags) {
		int nRequest = tags.getInt("request");

		switch (nRequest) {
		case 403:
			Log.warn("P2PInstanceClient: Authentication failed, we are a different instance");
			disconnect();
			break;
		default:
			super.ResponseArrived(tags);
		}
	}
	
	/**
	 * Records a negative outcome. A disconnect after a successful login therefore turns
	 * getResponse from true to false.
	 */
	public void disconnect() {
		Log.debug("P2PInstanceClient::disconnect");
		FResult = false;
		isReady = true;
		super.disconnect();
	}
	public void connect(String IP, String localIP, int Port, String flags) {
		super.connect(IP, localIP, Port, flags);
		// super.connect leaves connection null when the connection attempt fails, so the tweaks
		// apply only to a connection that exists.
		if (connection != null) {
			connection.ConnSufix = "-1ins";
			connection.nRetries = 999;
		}
	}


	public void sendParams(TagValues tags) {
		sendRequest(777, tags);		
	}

}
