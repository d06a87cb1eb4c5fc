/*
 * Keeps one connection per chat host; each instance routes numbered server messages to per-room
 * listeners keyed by lower-cased room name and turns room actions into numbered requests. The
 * static ChatClientList holds every live instance. GetChatClient with a host reuses or creates and
 * connects an instance, and ReturnChatClient drops it once its last room listener is gone. The
 * constructor's callback drives FReconnecting: cnReconnect sets it, Authenticate then sends an
 * empty channel, and the next cnLogged tells every room cnReconnect before clearing it. Static
 * helpers ping, verify and restart the listed instances using FLastResponse, which 159 replies
 * refresh.
 */
package org.norlenix.core.network.client;

import java.nio.ByteBuffer;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Set;

import org.norlenix.core.model.Options;
import org.norlenix.core.model.Status;
import org.norlenix.core.network.Base;
import org.norlenix.core.network.ConnectionManager;
import org.norlenix.core.network.files.DownloadManager;
import org.norlenix.core.util.HardwareSignature;
import org.norlenix.core.util.Log;
import org.norlenix.core.util.StringParser;
import org.norlenix.core.util.Utils;

public class FTNChatClient extends BaseClient implements ChatClient {
	
	/**
	 * Matched by the host-aware GetChatClient to reuse one instance per host; stays empty until
	 * that method sets it.
	 */
	public String HostCode = "";
	/**
	 * Join string of channel, password and create flag, set by GetChatClient and sent as the last
	 * authentication token; blanked by Authenticate while reconnecting.
	 */
	public String EnterChannel;
	/**
	 * GetChatClient queues join strings here when a reused instance is found not logged in.
	 */
	public List<String> RoomsToJoin = new ArrayList<String>();

	/**
	 * ChatClientList is shared by all instances: the host-aware GetChatClient adds to it,
	 * ReturnChatClient removes from it, and every static helper iterates it.
	 */
	private boolean FReconnecting = false;	public static List<FTNChatClient> ChatClientList = new ArrayList<FTNChatClient>();
	static Options o = Options.getInstance();
	static Status s  = Status.getInstance();
	DownloadManager DM = DownloadManager.getInstance();
	ConnectionManager CM = ConnectionManager.getInstance();

	public FTNChatClient() {
		FClientType = Base.CT_CHAT;
		// Maps connection events from BaseClient onto room notifications, so listeners never talk
		// to the connection directly.
		super.Register(new BaseClient.Callback() { 
			public void onCallback(ClientNotify notifycode, Integer nData) {
				switch (notifycode) {
				case cnLogged:
					Log.debug("ChatClient::CallBack: Logged to: %s for #%s",  HostCode, EnterChannel);
					// Only a login that follows a cnReconnect is reported to rooms, and the flag
					// is cleared afterwards so later logins stay silent.
					if (FReconnecting)
						notifyAllRooms(ChatNotify.cnReconnect, "");
					FReconnecting = false;
					break;
				case cnReconnecting:
					Log.debug("ChatClient::CallBack: Reconnecting to: %s", HostCode);
					notifyAllRooms(ChatNotify.cnReconnecting, "");
					break;
				case cnReconnect:
					Log.debug("ChatClient::CallBack: Reconnected to: %s", HostCode);
					FReconnecting = true;
					break;
				// An error is handled exactly like a disconnect, falling through to the same room
				// notification.
				case cnError:
				case cnDisconnect:
					Log.debug("ChatClient::CallBack: Disconnected from: %s", HostCode);
					notifyAllRooms(ChatNotify.cnDisconnect, "");
					break;
				}
			}
	  	});
	}


	/**
	 * Insertion order is kept, so notifyAllRooms visits rooms in the order they were added; adding
	 * a name twice replaces the earlier listener.
	 */
	private final LinkedHashMap<String, ChatListener> listeners = new LinkedHashMap<String, ChatListener>();
	public Boolean isUsed()					{return this.listeners.size() > 0;}
	public void addListener(String name, ChatListener consumer) {
		listeners.put(name.toLowerCase(), consumer);
	}

	public void removeListener(String name) {
		listeners.remove(name.toLowerCase());
	}

	/**
	 * Returns whether a listener existed, which callers use to decide on a fallback or a log line.
	 */
	public Boolean notifyRoom(String name, ChatNotify event, String strRequest) {
		ChatListener listener = listeners.get(name.toLowerCase());
		if (listener!=null) listener.onNotify(event, strRequest); else Log.warn("ChatClient.notify:  listener not found: "+name+"  for event:"+event);
		return listener!=null;
	}

	public void notifyAllRooms(ChatNotify event, String strRequest) {
		for (ChatListener listener:listeners.values())
			listener.onNotify(event, strRequest);
	}

	
	@Override
	public void Authenticate(String strRequest) {
		// Mode starts with "F" when the firewall test has not passed, followed by the node status
		// letters.
		String strMode = "";
		if (!s.FirewallPassed) strMode = "F";
		if (FReconnecting) EnterChannel = "";
		strMode += NodeClient.getStatusModeString(null);
		Log.debug("ChatClient.Authenticate");
		// AuthData must be filled before super.Authenticate runs; token order is nick, magic
		// number, mode, hardware id, build tag, server port, local IP, channel.
		AuthData =  StringParser.Tokens(
				s.getNick(), s.MagicNumber, strMode, HardwareSignature.hwid1(), 
				"FX "+Utils.getRbTok("BUILD")+"."+Utils.getRbTok("TYPE"),
				o.ServerPort, DownloadManager.getLocalIpAddress(), EnterChannel  );
		super.Authenticate(strRequest);
	}
	
	
	/**
	 * Set at construction, on each 159 reply and after a restore; verifyChatClients treats more
	 * than 150 seconds since this as a dead connection.
	 */
	private Timestamp FLastResponse = Utils.now();

	
	@Override
	public void ProccessMessage(Integer intCode, String strRequest) {
		// Codes without a case go to BaseClient; 250 is deliberately swallowed, and 206, 231 and
		// 701 are handed to the node client.
		switch (intCode) {
		case 106:
			Log.debug("ChatClient: Server request we ABORT");
			disconnect();
			break;
		case 111:
			VoiceBlockArrived(strRequest);
			break;
		case 159:
			FLastResponse = Utils.now();
			break;
		case 200:
			ChatMessageArrived(strRequest);
			break;
		case 202:
			VoiceMessageHeader(strRequest);
			break;
		case 303:
			JoinChatDataArrived(strRequest); 
			break;
		case 206:
			s.nodeClient.RequestArrived(strRequest);
			break;	
		case 231:
			s.nodeClient.ProccessMessage(intCode, strRequest);
			break;
		case 238:
			UserBannedFromChat(strRequest);
			break;
		case 305:
			ChannelRedirection(strRequest);
			break;
		case 310:
			WelcomeInfoArrived(strRequest);
			break;
		case 311:
			UsersInfoArrived(strRequest);
		    break;
		case 331:
			ChannelClose(strRequest);
		    break;
		
		case 341:
			VarsDataArrived(strRequest);
		    break;
		case 500:
			DispatchMsgs(strRequest);
		    break;
		case 250:
			break;
		case 701:
			s.nodeClient.ServerControl(strRequest);
		    break;
		default:
			super.ProccessMessage(intCode, strRequest);
		}
	}

	
	/**
	 * Sends cnLogged and then the full data as cnSetData to the room named by the first token;
	 * with no such room and no "<refresh>" marker the GUI is asked to create the chat.
	 */
	public void JoinChatDataArrived(String strData) {
		StringParser sp = new StringParser(strData);
		String strChan = sp.CopyToken();
		notifyRoom(strChan, ChatNotify.cnLogged, "");
		if (!notifyRoom(strChan, ChatNotify.cnSetData, strData)  &&  !strData.contains("<refresh>")) {
			s.nodeClient.sendGui(NodeClient.CCNotify.ccnCreateChat, strData);
		}
	}

	public void UsersInfoArrived(String strData) {
		s.nodeClient.sendGui(NodeClient.CCNotify.ccnChanPropertiesUsers, strData);
	}

	
	/**
	 * The first two characters select the handler: "HE" for headers, "GE" for message text;
	 * anything else is ignored and the full string is forwarded.
	 */
	public void DispatchMsgs(String strData) {
		StringParser sp = new StringParser(strData);
		String strQuery = sp.GetChars(2);
		if (strQuery.equals("HE")) {
			s.nodeClient.MsgHeadersArrived(strData);
		}	
		if (strQuery.equals("GE")) {
			s.nodeClient.MsgTextArrived(strData);
		}
	}
	
	
	public void WelcomeInfoArrived(String strData) {
		Log.debug("ChatClient.Welcome info arrived");
		StringParser sp = new StringParser(strData);
		String strChan = sp.GetToken();
		// The channel token is read first, so the listener gets only the parser's remaining text.
		if (!notifyRoom(strChan, ChatNotify.cnWelcomeInfo, sp.toString())) {
			Log.warn("ChatClient. Welcome chat not found for #%s", strChan);
		}
	}

	
	public void VarsDataArrived(String strData) {
		Log.debug("ChatClient: Vars Data info arrived: " + strData);
		StringParser sp = new StringParser(strData);
		String strChan = sp.GetToken();
	    if (!notifyRoom(strChan, ChatNotify.cnVarsData, sp.toString())) { 
			Log.warn("ChatClient. VarsDataArrived  chat not found for #%s", strChan);
		}
	}

	
	
	/**
	 * The first token is the channel and the second the password; a leading '#' is dropped, so
	 * "#Lobby" becomes "Lobby".
	 */
	public void JoinChannel(String strData, String strMode, Boolean blnCreate) {
		StringParser sp = new StringParser(strData);
		String strChannel = sp.GetToken().trim();
		String strPass = sp.GetToken();
		if (strChannel.charAt(0)=='#') strChannel = strChannel.substring(1);
		notifyRoom(strChannel, ChatNotify.cnJoin, "");
		
		// For a channel with mode "k" and no password, the GUI is asked for one and no join
		// request goes out.
		if (Base.isMode(strMode, "k"))
			if (strPass.isEmpty()) {
				s.nodeClient.sendGui(NodeClient.CCNotify.ccnChanPassNeeded, strChannel);
				return;
			}
		sendRequest(303, StringParser.Tokens(strChannel, strPass, blnCreate));
	}

	public void PrivateRoomSettings(String strRoom, String strData) {
			sendRequest(327, StringParser.Tokens(s.getNick(), strRoom, strData));
	}
	
	@Override
	public void Leave(String strChannel) {
		sendRequest(304, strChannel);
	}

	@Override
	public void Operator(String strData) {
		sendRequest(313, strData);
	}

	@Override
	public void RefreshList(String strChannel, String strMode) {
		sendRequest(312, strChannel+StringParser.CH_SEP+strMode);
	}

	@Override
	public void ReJoin(String strChannelData) {
		sendRequest(332, strChannelData);
	}
	
	
	@Override
	public void SendChatMsg(String strHeader, String strLine) {
		sendRequest(200, strHeader+StringParser.CH_LINE+strLine);
	}

	
	public void SendFWChatMsg(String strUsers, String strHeader, String strLine) {
		sendRequest(225, strUsers+StringParser.CH_LINE+strHeader+StringParser.CH_LINE+strLine);
	}

	
	@Override
	public void SendUserMsg(String strUser, String strHeader, String strLine) {
		sendRequest(201, strUser+StringParser.CH_SEP+strHeader+StringParser.CH_LINE+strLine);
	}

	
	@Override
	public void SendVoice(List<ByteBuffer> packets, int nBlockId, String strHeader) {
		Log.debug("sendvoice: %d packets", packets.size());
		sendRequest(202, strHeader);
		// Layout is a 4-byte block id, then a 4-byte length before each packet; two packets of 10
		// and 20 bytes give 4 + 2*4 + 30 = 42 bytes.
		int nLen = 4+(packets.size()*4);
		for (ByteBuffer packet:packets) nLen+=packet.remaining();
		byte[] buf = new byte[nLen];
		ByteBuffer BufVoice = ByteBuffer.wrap(buf); 
		BufVoice.rewind();
		BufVoice.putInt(nBlockId);
		for (ByteBuffer packet:packets) {
			BufVoice.putInt(packet.remaining());
			// put consumes each source packet, so their positions end at their limits after
			// sending.
			BufVoice.put(packet);
		}
		SendServerBuffer(buf, nLen, false);
	}
	
	/**
	 * Maps a voice block id from a 202 header to the lower-cased room name, so VoiceBlockArrived
	 * can find the listener for the binary data.
	 */
	HashMap<Integer, String> voicePosts = new HashMap<Integer, String>();
	
	public void VoiceMessageHeader(String strRequest) {
		StringParser sp = new StringParser(strRequest);
		String cname = sp.GetToken().toLowerCase();
		int Id = sp.CopyTokenInt();
		
		voicePosts.put(Id, cname);
		
		ChatListener listener = listeners.get(cname);
		if (listener!=null) listener.onNotify(ChatNotify.cnVoiceData, sp.toString());
		
	}

	
	/**
	 * Reads the binary payload from the inherited Buf rather than strRequest, using the layout
	 * SendVoice writes.
	 */
	public void VoiceBlockArrived(String strRequest) { 
		ByteBuffer data = ByteBuffer.wrap(Buf);
		int nBlockId = data.getInt();
		
		// An id with no prior header yields a null name and hence no listener, which ends here
		// with an error.
		String cname = voicePosts.get(nBlockId);
		ChatListener listener = listeners.get(cname);
		if (listener==null) {
			Log.error("FTNChatClient::VoiceBlockArrived  listener not found: "+cname);
			return;
		}
		
		// each packet is prefixed by its length
		while (data.hasRemaining()) {
			int nLen = data.getInt();
			// A negative length or one past the remaining bytes stops the block; packets already
			// delivered are not taken back.
			if (nLen < 0 || nLen > data.remaining()) {
				Log.error("FTNChatClient::VoiceBlockArrived  invalid packet length: %d", nLen);
				return;
			}
			byte[] bBlock = new byte[nLen];
			data.get(bBlock);
			ByteBuffer buf = ByteBuffer.wrap(bBlock);
			// The last flag is true only when this packet used up the remaining bytes.
			listener.onVoiceBlock(nBlockId, buf, !data.hasRemaining());
		}
	}

	
	public void RequestTransfer(String strChannel, String strUserData) {
		sendRequest(250, strChannel+StringParser.CH_SEP+strUserData);
	}

	
	
	@Override
	public void InviteToChannel(String strUser, String strChan, String strHost, String strAddress, String strLocalAddress, int intPort, String strFlags, Boolean blnPrivate, Boolean blnDCC, String strTags) {
		// The ninth token is always false; the rest mirror the arguments after the "IV" prefix.
		sendRequest(220, "IV"+StringParser.Tokens(strUser, strChan, strHost, strAddress, intPort, strFlags, blnPrivate, blnDCC, false, strLocalAddress, strTags));			
	}



	@Override
	public P2PFileClient AskForList(String strUser, String strUserMode, String strChannel, String strAddress, String strLocalAddress, int intServerPort, Boolean blnServer) {
		Log.debug("ChatClient::AskForList: Requesting list from %s in room: %s", strUser, strChannel);
		
		P2PFileClient client = DM.getFileClient(strUser, strAddress, strLocalAddress, intServerPort, strUserMode, DownloadManager.CODE_LISTGET); 
		// When the file client is not connecting, the GUI gets a notification and the caller gets
		// null instead of a client.
		if (!client.isConnecting()) {
			s.nodeClient.sendGui(NodeClient.CCNotify.ccnNotificationEvent, StringParser.Tokens(strUser, "SC_NODE_85"));
			return null;
		}
		client.requestList(strChannel);
		return client;
	}
	
	
	@Override
	public void AskForServer(String strUser, String strMode) {
		sendRequest(220, "AS"+strUser+StringParser.CH_SEP+strMode);
		
	}

	
	@Override
	public void offerFiles(String peerId, StringParser files) {
		// The full text is captured first because the loop below consumes the parser's tokens.
		String request = files.toString();
		// Tokens come in pairs and only the first of each is registered; tokens a, x, b, y
		// register peerId+"a" and peerId+"b".
		while (files.hasnext()) {
			String offer = peerId + files.GetToken();
			DM.addOfferedFile(offer);
			files.GetToken();
		}
		sendRequest(220, "OF"+StringParser.Tokens(peerId, request ,"<line>",  FTNChatClient.s.FOwnIP, o.ServerPort, CM.getFlags(),DownloadManager.getLocalIpAddress()));
	}

	
	@Override
	public void GetOffMyServer(String strUser) {
		sendRequest(220, "KI"+strUser);		
	}

	
	/**
	 * The first token is the destination; the next line is a header whose first two tokens are a
	 * flag and the sender.
	 */
	public void ChatMessageArrived(String strData) {
		StringParser sp = new StringParser(strData);
		String strDest = sp.GetToken();
		String strHeadTemp = sp.CopyLine();
		String strRequest = sp.toString();
		sp = new StringParser(strHeadTemp);
		String strFlag = sp.GetToken();
		Boolean blnPriv = strFlag.equals("PRIV");
		String strUser = sp.GetToken();
		// Private messages are routed to the room keyed by the sender's name, not by the
		// destination token.
		if (blnPriv) strDest = strUser;
	    if (!notifyRoom(strDest, ChatNotify.cnChatMessage, strRequest)) { 
			Log.error("ChatClient.ChatMessageArrived: No existing channel #%s", strDest);
		}
	}


	public void ChannelRedirection(String strData) {
		StringParser sp = new StringParser(strData); 
		String strChan = sp.GetToken();
		String strHost = sp.CopyToken();
		// The static lookup searches all instances, so the room may belong to a different
		// connection than this one.
		ChatClient client = GetChatClient(strChan);
		if (client==null) {
			Log.error("ChatClient.ChannelRedirection: No existing channel for "+strChan);
			return;
		}
		// A redirect to the host already serving the room is ignored.
		if	 (client.getHostCode().equals(strHost)) {
			Log.warn("ChatClient.ChannelRedirection: #%s is already hosted at %s", strChan, strHost);
			return;
		}
	
	    if (!notifyRoom(strChan, ChatNotify.cnRedirect, sp.toString()))
			Log.error("ChatClient.ChannelRedirection: #%s not Found!", strChan);

	}


	public void ChannelClose(String strData) {
		StringParser sp = new StringParser(strData); 
		String strChan = sp.GetToken();
		String strRequest = sp.toString();
	    if (!notifyRoom(strChan, ChatNotify.cnClose, strRequest))
			Log.debug("ChatClient.ChannelClose: #%s not Found!", strChan);

	}


	public void UserBannedFromChat(String strData) {
		StringParser sp = new StringParser(strData); 
		String strChan = sp.GetToken();
	    // A ban closes the room exactly like a server close, but with no close data.
	    if (!notifyRoom(strChan, ChatNotify.cnClose, ""))
			Log.debug("ChatClient.UserBannedFromChat: #%s not Found!", strChan);
	    else
	    	Log.debug("ChatClient.UserBannedFromChat: #%s", strChan);
	}

	public void Msg(String strData) {
		sendRequest(500, strData);
	}
	
	
	public void RequestDCC(String strUser, String strChan) {
		String strMode = (s.FirewallPassed)? "":"F";
		sendRequest(220, "DC"+strUser+StringParser.CH_SEP+strMode+StringParser.CH_SEP+strChan);
	}
	
	
	/**
	 * Checks every instance, not just this one, using the lower-cased name.
	 */
	public static Boolean isJoined(String strChan) {
		Boolean result = false;
		for (FTNChatClient cc:ChatClientList)
			if (cc.listeners.containsKey(strChan.toLowerCase())) {
				result = true;
				break;
			}
		return result;
	}
	
	public static void NotifyFWModeChange() {
		Log.debug("ChatClient::NotifyModeChange:  notifying all chat nodes connected: %d clients", ChatClientList.size());
		for (FTNChatClient cc:ChatClientList)
			if (cc.isLogged()) 
				cc.notifyAllRooms(ChatNotify.cnFirewallPassed, "");
	}

	
	public static void NotifyStatusChange() {
		Log.debug("FTNChatClient::NotifyStatusChange:  notifying all chat nodes connected: %d clients, status=%s", ChatClientList.size(), NodeClient.getStatusModeString(null));
		for (FTNChatClient cc:ChatClientList)
			if (cc.isLogged()) 
				cc.notifyAllRooms(ChatNotify.cnStatusChange, NodeClient.getStatusModeString(null));
	}
	
	public void PingServer() {
		sendRequest(159);
	}
	
	public static void PingChatServers() {
		for (FTNChatClient cc:ChatClientList)
			if (cc.isLogged()) cc.PingServer();
	}

	
	public static void verifyChatClients() {
		for (FTNChatClient cc:ChatClientList) {
			// More than 150 seconds without a 159 reply counts as dead: disconnect, abort, pause
			// 100 ms, mark reconnecting and connect again.
			if (Utils.SecondsElapsed(cc.FLastResponse)>150) {
				Log.error("verifyChatClients: restoring ghost connection to host: "+cc.FCode);
				try {
					cc.disconnect();
					cc.abort();
					Utils.sleep(100);
					cc.FReconnecting = true;
					cc.Connect();
					// Resetting the timestamp keeps the next pass from restarting the same
					// connection at once.
					cc.FLastResponse = Utils.now();  
				}
				catch (Exception e) {
					Log.error("verifyChatClients: Error restoring connection to server %s, %s", cc.FCode, e.getMessage());
				}
			}
			else
				if (cc.isLogged()) cc.PingServer();
		}
	}

	
	public static void CheckClients() {
		for (FTNChatClient cc:ChatClientList) 
			if (!cc.isLogged() && !cc.isReconnecting()) {
				Log.debug("CheckClients: restoring connection to chat "+cc.FCode);
				try {
					cc.FReconnecting = true;
					cc.Connect();
				}
				catch (Exception e) {
					Log.error("CheckClients: Error restoring connection to node %s, %s", cc.FCode, e.getMessage());			
				}
			}
	}

	public static void DisconnectAll() {
		for (FTNChatClient cc:ChatClientList) cc.disconnect();
	}
	
	@Override
	public boolean IsConnected() {
		return isLogged();
	}
	
	
	/**
	 * Returns the first instance in list order that has a listener for the channel, or null.
	 */
	public static ChatClient GetChatClient(String strChannel) {
		ChatClient result = null;
		for (ChatClient cc:ChatClientList) {
			if (cc.hasListener(strChannel)) {
				result = cc;
				break;
			}
		}
		return result;
	}
	
	public boolean hasListener(String strChannel) {
		return listeners.containsKey(strChannel.toLowerCase());
	}

	public Set<String> getListeners() {
		return listeners.keySet();
	}

	public void SendRequest(int nRequest, String strData) {
		sendRequest(nRequest, strData);
	}

	public String getHostCode() {
		return HostCode;
	}

	/**
	 * Reuses the instance whose HostCode equals strHost; otherwise a new one is created, added to
	 * the list and connected.
	 */
	public static ChatClient GetChatClient(String strChannel, String strPwd, String strHost, String strAddress, int intPort, Boolean blnCreate) {
		Log.debug("GetChatClient:  for #%s, node=%s", strChannel, strHost);

		FTNChatClient result = null; Boolean blnConnect = false;

		String strJoin = StringParser.Tokens(strChannel, strPwd, blnCreate);
		for (FTNChatClient cc:ChatClientList) 
			if (cc.HostCode.equals(strHost)) {
				result = cc;
				Log.debug("GetChatClient: reusing existing chatclient");
				if (!cc.isLogged()) {
					// A disconnected instance reconnects only when this join string differs from
					// EnterChannel and is not already queued; otherwise it is returned unchanged.
					if (!cc.EnterChannel.equals(strJoin)) {
						if (!cc.RoomsToJoin.contains(strJoin)) {
							cc.RoomsToJoin.add(strJoin);
							blnConnect = true;
							Log.error("GetChatClient: Existing chatclient was found DISCONNECTED");
						}
					}
				}
				break;
			}
		
		if (blnConnect || result==null) {
			// A zero port returns null before any new instance is created or added to the list.
			if (intPort==0) {
				Log.error("GetChatClient: CANNOT Connect, invalid (0) Port");
				return null;
			}
			if (result == null) {
				result = new FTNChatClient();
				ChatClientList.add(result);
			}
			result.HostCode = strHost;
			result.Address = strAddress;
			result.Port = intPort;
			result.EnterChannel = strJoin;
			result.AllowEvents = true;
			
		
			Log.debug("ChaClient::GetClient -> About to connect to %s at %d", strHost, intPort);
			
			
			// A failed Connect is swallowed; the instance is still returned and stays in the list.
			try {
				result.Connect();
			} catch (Exception e) {
			}
		}

		return result;
		
	}

	
	@Override
	public void ReturnChatClient(String strChannel) {
		// Sends the leave request before dropping the listener; when this was the last room, the
		// connection is closed and removed from the shared list.
		Leave(strChannel);
		removeListener(strChannel);
		if (!isUsed()) {
			Log.debug("ReturnChatClient: returning client after closing: "+strChannel);
			disconnect();
			ChatClientList.remove(this);
		}
	}

	@Override
 	public String getIP() {
 		return Address;
 	}

	@Override
	public String getLocalIP() {
		return "";
	}

	@Override
 	public int getPort() {
 		return Port;
 	}

	/**
	 * Sends the variable to the server as an operator request, shows it in the local room as a
	 * CTRL message, then sends the same text to the room as chat.
	 */
	public void setPersistentVar(String strRoom, String strVar, String strValue) {
		String strData = "TA"+StringParser.Tokens(strRoom, s.getNick(), strVar, strValue);
		sendRequest(313, strData);
		
		strData = StringParser.Tokens("CTRL", s.getNick(), "<line>", "TA", strVar, strValue);
		notifyRoom(strRoom, ChatNotify.cnChatMessage, strData);
		
		sendRequest(200, strRoom+StringParser.CH_SEP+strData);
	}

	/**
	 * Same three steps as setPersistentVar, but tagged "TV" instead of "TA".
	 */
	public void setVar(String strRoom, String strVar, String strValue) {
		String strData = "TV"+StringParser.Tokens(strRoom, s.getNick(), strVar, strValue);
		sendRequest(313, strData);
		
		strData = StringParser.Tokens("CTRL", s.getNick(), "<line>", "TV", strVar, strValue);
		notifyRoom(strRoom, ChatNotify.cnChatMessage, strData);
		
		sendRequest(200, strRoom+StringParser.CH_SEP+strData);
	}

	public void AskUser(String strData) {
		sendRequest(220, strData);
	}

	
}
