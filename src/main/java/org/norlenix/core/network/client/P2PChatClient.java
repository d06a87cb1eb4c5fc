/*
 * Peer-to-peer chat client that logs into a peer host for one room, routes the host's numbered
 * responses to per-room listeners or to the node client's GUI, and sends chat, control, transfer
 * and voice requests. AuthenticateClient creates an RSA key pair once and puts the public key into
 * AuthData. The host replies with request 103, and setPKMode decrypts the session key with the
 * private key and installs it as the connection's ciphers. The static factory GetChatClient
 * registers each instance in the static clients list, and ReturnChatClient removes it once its
 * last room listener is gone.
 */
package org.norlenix.core.network.client;

import java.nio.ByteBuffer;
import java.nio.charset.Charset;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.TimerTask;

import javax.crypto.Cipher;

import org.norlenix.core.model.Options;
import org.norlenix.core.model.Rooms;
import org.norlenix.core.model.Status;
import org.norlenix.core.network.Base;
import org.norlenix.core.network.files.DownloadManager;
import org.norlenix.core.others.Base64;
import org.norlenix.core.util.HardwareSignature;
import org.norlenix.core.util.Log;
import org.norlenix.core.util.StringParser;
import org.norlenix.core.util.TagValues;
import org.norlenix.core.util.Utils;

public class P2PChatClient extends P2PClient implements ChatClient {

	/**
	 * Room named at authentication as enterchannel; also the listener key used for the 403 notice
	 * and the key for the stored keyPassword.
	 */
	String EnterChannel = null;

	/**
	 * Set by the static factory when the password is "<invited>"; when true, authentication sends
	 * that marker instead of the room's stored keyPassword.
	 */
	Boolean invited = false;
	Options o = Options.getInstance();
	Status s = Status.getInstance();
	DownloadManager DM = DownloadManager.getInstance();

	public P2PChatClient(String peerId, String roomToJoin) {
		super(Base.CT_CHAT, peerId);
		this.EnterChannel = roomToJoin;
	}

	/**
	 * Builds the login tag string into AuthData rather than sending it. initPK runs first because
	 * the pk tag encodes the public key. The mode starts as "F" only when a node client exists and
	 * the firewall check has not passed, and getStatusModeString then extends it.
	 */
	void AuthenticateClient() {
		initPK();
		String strMode = "";
		if (s.nodeClient != null && !s.FirewallPassed) {
			strMode = "F";
		}

		strMode = NodeClient.getStatusModeString(strMode);

		keyPassword = (invited) ? "<invited>" : Rooms.getInstance().get(EnterChannel, "keyPassword");

		TagValues tags = new TagValues();
		tags.add("ip", s.FOwnIP);
		tags.add("iplocal", DownloadManager.getLocalIpAddress());
		tags.add("port", o.ServerPort);
		tags.add("mode", strMode);
		tags.add("enterchannel", EnterChannel);
		tags.add("hwid1", HardwareSignature.hwid1());
		tags.add("core", "FX 0.7");
		tags.add("pk", Base64.encodeBytes(getPublicKey().getEncoded()));
		tags.add("keyPassword", keyPassword);
		AuthData = tags.toString();
		Log.debug("P2PChatClient::AuthenticateClient");
	}

	/**
	 * Routes a response by its request code. Handlers get the data tag, except code 200, which
	 * gets the whole tag set. Codes 206, 231 and 701 go straight to the node client, and unknown
	 * codes go to the superclass.
	 */
	void ResponseArrived(TagValues tags) {
		int nRequest = tags.getInt("request");
		String strRequest = tags.get("data");
		switch (nRequest) {
			case 103:
				setPKMode(strRequest);
				break;
			case 200:
				ChatMessageArrived(tags);
				break;
			case 202:
				VoicePostArrived(strRequest);
				break;
			case 206:
				s.nodeClient.RequestArrived(strRequest);
				break;
			case 231:
				s.nodeClient.ProccessMessage(nRequest, strRequest);
				break;
			case 238:
				UserBannedFromChat(strRequest);
				break;
			case 303:
				JoinChatDataArrived(strRequest);
				break;
			case 310:
				WelcomeInfoArrived(strRequest);
				break;
			case 311:
				UsersInfoArrived(strRequest);
				break;
			case 316:
				RoomIsReady(strRequest);
				break;
			case 331:
				ChannelClose(strRequest);
				break;
			case 341:
				VarsDataArrived(strRequest);
				break;
			// Refused login: the entry room gets a system message, then disconnect also sends
			// cnDisconnect to every room listener.
			case 403: {
				Log.warn("P2PChatClient: Authentication failed when connecting to " + this.peerId);
				notifyRoom(EnterChannel, ChatNotify.cnSystemMsg, "You are not allowed to the room");
				disconnect();
			}
			break;
			case 500:
				DispatchMsgs(strRequest);
				break;
			case 701:
				s.nodeClient.ServerControl(strRequest);
				break;
			default:
				super.ResponseArrived(tags);
		}
	}

	//region Keys
	private KeyPairGenerator keyGen = null;
	private KeyPair pair;
	private PrivateKey privateKey;
	private PublicKey publicKey;
	String keyPassword;

	Cipher cipherEncrypt;
	Cipher cipherDecrypt;

	/**
	 * Only prepares the generator; createKeys must follow to produce the pair. A non-null keyGen
	 * is what initPK takes as "already done".
	 */
	public void GenerateKeys(int keylength) throws NoSuchAlgorithmException, NoSuchProviderException {
		keyGen = KeyPairGenerator.getInstance("RSA");
		keyGen.initialize(keylength);
	}

	public void createKeys() {
		this.pair = keyGen.generateKeyPair();
		this.privateKey = pair.getPrivate();
		this.publicKey = pair.getPublic();
	}

	public PrivateKey getPrivateKey() {
		return this.privateKey;
	}

	public PublicKey getPublicKey() {
		return this.publicKey;
	}

	/**
	 * Generates a 2048-bit RSA pair at most once per instance. keyGen is assigned as soon as
	 * GenerateKeys succeeds, so later calls skip both steps. Errors are logged and swallowed,
	 * which leaves the keys null.
	 */
	public void initPK() {
		if (keyGen != null) {
			return;
		}
		try {
			Log.debug("P2PChatClient::initPK generating keys");
			GenerateKeys(2048);
			createKeys();
			Log.debug("... keys generated");
		} catch (Exception e) {
			Log.error(e);
		}
	}


	/**
	 * Answers with request 103 and then, unless the connection peer is our own nick, decrypts the
	 * Base64 session key with our private RSA key. The key is read as UTF-8 and handed to
	 * connection.setCiphers. Any failure is only logged, so the connection keeps its previous
	 * ciphers.
	 */
	public void setPKMode(String sKeyData) {

		try {
			sendRequest(103);
			if (!connection.peerId.equals(o.User.Nick)) {
				byte[] keyBytes;
				Cipher cipher = Cipher.getInstance("RSA");
				cipher.init(Cipher.DECRYPT_MODE, getPrivateKey());
				// the session key arrives encrypted with our public key
				keyBytes = cipher.doFinal(Base64.decode(sKeyData));
				String strSessionkey = new String(keyBytes, "UTF-8");
				Log.debug("setPKMode: setting new ciphers now: connected=%s, logged=%s",
						connection.isConnected(), connection.isLogged);
				connection.setCiphers(strSessionkey);
			}
		} catch (Exception e) {
			Log.error(e);
		}
	}

	//endregion

	//region multi-listener
	private final LinkedHashMap<String, ChatListener> listeners = new LinkedHashMap<String, ChatListener>();

	/**
	 * Scans only the clients made by the factory; true if any of them has a listener for the
	 * channel name.
	 */
	public static boolean isJoined(String strChannel) {
		for (P2PChatClient client : clients) {
			if (client.hasListener(strChannel)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * A client stays in use while at least one room listener remains; ReturnChatClient disconnects
	 * it when this turns false.
	 */
	public Boolean isUsed() {
		return (listeners.size() > 0);
	}

	/**
	 * After the base disconnect, every room still listening gets cnDisconnect with empty data.
	 */
	public void disconnect() {
		super.disconnect();
		Log.debug("P2PChatClient::disconnect: Disconnected from: %s", peerId);
		notifyAllRooms(ChatNotify.cnDisconnect, "");
	}

	/**
	 * adds a listener to this node.
	 *
	 * @param name the room to listen to.
	 * @param consumer the consuming class.
	 */
	public void addListener(String name, ChatListener consumer) {
		// One listener per room name: adding the same name again replaces the earlier listener.
		// The map keeps insertion order, so notifyAllRooms notifies rooms in the order they were
		// added.
		listeners.put(name, consumer);
	}

	public void removeListener(String name) {
		listeners.remove(name);
	}

	/**
	 * The return value tells callers whether a listener existed. JoinChatDataArrived uses false to
	 * ask the GUI for a new chat window, and other callers only log it.
	 */
	public Boolean notifyRoom(String name, ChatClient.ChatNotify notify, String data) {
		ChatClient.ChatListener listener = listeners.get(name);
		if (listener != null) {
			listener.onNotify(notify, data);
		} else {
			Log.warn("P2PChatClient.notify:  listener not found: " + name + "  for event:" + notify);
		}
		return (listener != null);
	}

	public void notifyAllRooms(ChatClient.ChatNotify notify, String data) {
		for (ChatListener listener : listeners.values()) {
			listener.onNotify(notify, data);
		}
	}

	//endregion

	//region request handlers

	public void UsersInfoArrived(String strData) {
		s.nodeClient.sendGui(NodeClient.CCNotify.ccnChanPropertiesUsers, strData);
	}

	/**
	 * The first token is the channel; that room gets cnClose with empty data.
	 */
	public void UserBannedFromChat(String strData) {
		StringParser sp = new StringParser(strData);
		String strChan = sp.GetToken();
		if (!notifyRoom(strChan, ChatNotify.cnClose, "")) {
			Log.debug("ChatClient.UserBannedFromChat: #%s not Found!", strChan);
		} else {
			Log.debug("ChatClient.UserBannedFromChat: #%s", strChan);
		}
	}

	/**
	 * The first two characters choose the handler: "HE" for headers, "GE" for text. The whole
	 * string, prefix included, is forwarded. Any other prefix is ignored.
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

	/**
	 * The room receives whatever follows the channel token.
	 */
	public void WelcomeInfoArrived(String strData) {
		Log.debug("ChatClient.Welcome info arrived");
		StringParser sp = new StringParser(strData);
		String strChan = sp.GetToken();
		if (!notifyRoom(strChan, ChatNotify.cnWelcomeInfo, sp.toString())) {
			Log.debug("ChatClient. Welcome chat not found for #%s", strChan);
		}
	}

	/**
	 * The text after the channel token is passed through TagValues.Import before it reaches the
	 * room.
	 */
	public void VarsDataArrived(String strData) {
		Log.debug("ChatClient: Vars Data info arrived: " + strData);
		StringParser sp = new StringParser(strData);
		String strChan = sp.GetToken();
		if (!notifyRoom(strChan, ChatNotify.cnVarsData, TagValues.Import(sp.toString()))) {
			Log.warn("ChatClient. VarsDataArrived  chat not found for #%s", strChan);
		}
	}

	/**
	 * Expects "channel password" tokens and strips one leading '#'. The room gets cnJoin before
	 * the password check. In "k" mode with an empty password, the GUI is asked for a password and
	 * no request is sent. Otherwise request 303 carries channel, password and the create flag.
	 */
	public void JoinChannel(String strData, String strMode, Boolean blnCreate) {
		StringParser sp = new StringParser(strData);
		String strChannel = sp.GetToken().trim();
		String strPass = sp.GetToken();
		if (strChannel.charAt(0) == '#') {
			strChannel = strChannel.substring(1);
		}
		notifyRoom(strChannel, ChatNotify.cnJoin, "");
		if (Base.isMode(strMode, "k") && strPass.isEmpty()) {
			//ask password
			s.nodeClient.sendGui(NodeClient.CCNotify.ccnChanPassNeeded, strChannel);
			return;
		}
		sendRequest(303, StringParser.Tokens(strChannel, strPass, blnCreate));
	}

	/**
	 * CopyToken reads the channel name, and the full data string goes out unchanged with
	 * cnSetData. The room gets cnKeys, then cnLogged, then cnSetData.
	 */
	public void JoinChatDataArrived(String strData) {
		StringParser sp = new StringParser(strData);
		String strChan = sp.CopyToken();
		notifyRoom(strChan, ChatNotify.cnKeys, "");
		notifyRoom(strChan, ChatNotify.cnLogged, "");
		if (!notifyRoom(strChan, ChatNotify.cnSetData, strData)) {
			//Chat Window is not available; create it unless this is only a refresh
			if (!strData.contains("<refresh>")) {
				s.nodeClient.sendGui(NodeClient.CCNotify.ccnCreateChat, strData);
			}
		}
	}

	public void Leave(String strChannel) {
		sendRequest(304, strChannel);
	}

	public void Operator(String strData) {
		sendRequest(313, strData);
	}


	public void RefreshList(String strChannel, String strMode) {
		sendRequest(312, strChannel + StringParser.CH_SEP + strMode);
	}


	/**
	 * Request 200 data: header, the CH_LINE separator, then the message text.
	 */
	public void SendChatMsg(String strHeader, String strLine) {
		sendRequest(200, strHeader + StringParser.CH_LINE + strLine);
	}

	public void SendUserMsg(String strUser, String strHeader, String strLine) {
		Log.debug("P2PChatClient::SendUserMsg    to %s, header=%s, length=%d", strUser, strHeader, strLine.length());
		// Request 201 puts the target user and CH_SEP in front of the same header/line layout as
		// SendChatMsg.
		sendRequest(201, strUser + StringParser.CH_SEP + strHeader + StringParser.CH_LINE + strLine);
	}

	//region Server Transfers

	public void InviteToChannel(String strUser, String strChan, String strHost, String strAddress, String strLocalAddress, int intPort, String strFlags, Boolean blnPrivate, Boolean blnDCC, String strTags) {
		// Request 220 transfers use a two-letter prefix ("IV", "AS", "OF", "KI"). Here the ninth
		// token is always false.
		sendRequest(220, "IV" + StringParser.Tokens(strUser, strChan, strHost, strAddress, intPort, strFlags, blnPrivate, blnDCC, false, strLocalAddress, strTags));
	}

	/**
	 * Gets a list-download file client from the download manager. If it is not connecting, the GUI
	 * gets a notification and the method returns null, so callers must check for null. Otherwise
	 * it requests the list for the channel.
	 */
	public P2PFileClient AskForList(String strUser, String strUserMode, String strChannel, String strAddress, String strLocalAddress, int intServerPort, Boolean blnServer) {
		Log.debug("ChatClient::AskForList:  %s requested our List in room: %s", strUser, strChannel);
		P2PFileClient client = DM.getFileClient(strUser, strAddress, strLocalAddress, intServerPort, strUserMode, DownloadManager.CODE_LISTGET);
		if (!client.isConnecting()) {
			s.nodeClient.sendGui(NodeClient.CCNotify.ccnNotificationEvent, StringParser.Tokens("SC_NODE_85"));
			return null;
		} else {
			client.requestList(strChannel);
			return client;
		}
	}

	public void AskForServer(String strUser, String strMode) {
		sendRequest(220, "AS" + strUser + StringParser.CH_SEP + strMode);
	}

	public void offerFiles(String strUser, StringParser files) {
		// The token text is captured before the loop, because the loop's GetToken calls consume
		// the parser.
		String request = files.toString();
		// Tokens alternate file and hash. Each file is registered as offered with the user name in
		// front, and the hash is skipped.
		while (files.hasnext()) {
			String offer = strUser + files.GetToken();
			DM.addOfferedFile(offer);
			files.GetToken();//we ignore the hash
		}
		sendRequest(220, "OF" + StringParser.Tokens(strUser, request, "<line>", s.FOwnIP, o.ServerPort, CM.getFlags(), DownloadManager.getLocalIpAddress()));
	}

	public void GetOffMyServer(String strUser) {
		sendRequest(220, "KI" + strUser);
	}

	//endregion


	public void PingServer() {
		sendRequest(159);
	}

	//works for P2P connections
	public static void PingChatServers() {


		// Only logged-in clients are pinged; the others are just logged.
		for (P2PChatClient client : clients)
			if (client.isLogged()) {
				Log.debug("PingChatServers: SDC to ping: " + client.peerId);
				client.PingServer();
			} else {
				Log.warn("PingChatServers: SDC UNABLE to ping: " + client.peerId);
			}
	}

	/**
	 * Searches the connection manager's chat clients, not the static clients list, and returns the
	 * first one listening to the channel, or null.
	 */
	public static ChatClient GetChatClient(String strChannel) {
		//if the channel is active, then return the chat client associated with the channel
		ChatClient result = null;
		for (P2PClient cc : CM.getChatClients()) {
			if (((ChatClient) cc).hasListener(strChannel)) {
				result = (ChatClient) cc;
				break;
			}
		}
		return result;
	}

	public static void NotifyFWModeChange() {
		Log.debug("ChatClient::NotifyFWModeChange:  notifying all chat nodes connected");
		//will inform users of this client
		for (P2PClient cc : CM.getChatClients()) {
			((ChatClient) cc).notifyAllRooms(ChatNotify.cnFirewallPassed, "");
		}

	}

	public static void NotifyStatusChange() {
		Log.debug("P2PChatClient::NotifyStatusChange:  notifying all chat nodes connected");
		for (P2PClient cc : CM.getChatClients()) {
			((ChatClient) cc).notifyAllRooms(ChatNotify.cnStatusChange, NodeClient.getStatusModeString(null));
		}
	}
	//endregion

	public boolean hasListener(String strChannel) {
		return listeners.containsKey(strChannel);
	}

	/**
	 * Reports the login state, not just whether a socket is open.
	 */
	public boolean IsConnected() {
		return super.isLogged();
	}

	public void SendRequest(int nRequest, String strData) {
		sendRequest(nRequest, strData);
	}

	public String getHostCode() {
		return peerId;
	}

	/**
	 * Registry of factory-made clients, used by isJoined and PingChatServers, and pruned in
	 * ReturnChatClient.
	 */
	static List<P2PChatClient> clients = new ArrayList<P2PChatClient>();

	/**
	 * The user becomes the peer id and the channel becomes the entry room. connect runs on a timer
	 * after a 100 ms delay, so the client is registered and returned before any connection
	 * attempt.
	 */
	public static P2PChatClient GetChatClient(String strChannel, String strPwd, String strUser,
											  String strAddress, String strLocalAddress, int intPort, String flags) {
		Log.debug("P2PChatClient GetChatClient for %s at #%s", strUser, strChannel);
		final P2PChatClient result = new P2PChatClient(strUser, strChannel);
		result.invited = strPwd.equals("<invited>");
		if (result.invited) Log.debug("...we were invited");
		Utils.RunLater(100, new TimerTask() {
			@Override
			public void run() {
				result.connect(strAddress, strLocalAddress, intPort, flags);
			}
		});
		clients.add(result);
		return result;
	}

	/**
	 * Sends leave (304), then tells the room cnDisconnect before removing its listener so the room
	 * still receives it. Only when no rooms remain is the client disconnected and unregistered.
	 */
	public void ReturnChatClient(String strChannel) {
		Log.debug("P2PChatClient::ReturnChatClient  " + strChannel);
		Leave(strChannel);
		notifyRoom(strChannel, ChatNotify.cnDisconnect, "");
		removeListener(strChannel);
		//removes the client from the managers' list
		if (!isUsed()) {
			Log.debug("ReturnChatClient: returning client after closing: " + strChannel);
			disconnect();
			clients.remove(this);
		}
	}

	//region connection events
	public void reconnected() {
		super.reconnected();
		setLoginTimeout(LOGIN_TIMEOUT);
		notifyAllRooms(ChatNotify.cnReconnect, "");
	}

	/**
	 * Acts only for a channel this client listens to. It resends the join (303) with the stored
	 * keyPassword and create=false, then cancels the login timeout.
	 */
	public void RoomIsReady(String strChannel) {
		Log.debug("P2PChatClient::RoomIsReady %s", strChannel);
		if (hasListener(strChannel)) {
			sendRequest(303, StringParser.Tokens(strChannel, Rooms.getInstance().get(strChannel, "keyPassword"), false));
			cancelLoginTimeout();
		}
	}


	/**
	 * Data layout: destination token, header line, then body. The header's first token is a flag
	 * and the second is the sender. With flag "PRIV" the body goes to the listener named after the
	 * sender, not to the destination; for example, header "PRIV alice" delivers to "alice".
	 */
	public void ChatMessageArrived(TagValues tags) {
		String strData = tags.get("data");
		StringParser sp = new StringParser(strData);
		String strDest = sp.GetToken();
		String strHeadTemp = sp.CopyLine();
		String strRequest = sp.toString();
		sp = new StringParser(strHeadTemp);
		String strFlag = sp.GetToken();
		Boolean blnPriv = strFlag.equals("PRIV");
		String strUser = sp.GetToken();
		if (blnPriv) strDest = strUser;
		if (!notifyRoom(strDest, ChatNotify.cnChatMessage, strRequest)) {
			//Chat Window is not available
			Log.error("P2PChatClient::ChatMessageArrived  could NOT deliver chat message to " + strDest);
		}

	}

	/**
	 * The first token names the room; the rest goes to it with cnClose.
	 */
	public void ChannelClose(String strData) {
		StringParser sp = new StringParser(strData);
		String strChan = sp.GetToken();
		String strRequest = sp.toString();
		if (!notifyRoom(strChan, ChatNotify.cnClose, strRequest)) {
			Log.debug("ChatClient.ChannelClose: #%s not Found!", strChan);
		}
	}
	//endregion

	public String getIP() {
		return connection.ip;
	}

	public String getLocalIP() {
		return connection.ipInternal;
	}

	public int getPort() {
		return connection.port;
	}

	/**
	 * Sends the "TA" variable change to the host (313), shows the matching CTRL message in the
	 * local room, then sends that CTRL message to the room as chat (200). setVar follows the same
	 * three steps with "TV".
	 */
	public void setPersistentVar(String strRoom, String strVar, String strValue) {
		String strData = "TA" + StringParser.Tokens(strRoom, s.getNick(), strVar, strValue);
		sendRequest(313, strData);
		strData = StringParser.Tokens("CTRL", s.getNick(), "<line>", "TA", strVar, strValue);
		//refresh display locally
		notifyRoom(strRoom, ChatNotify.cnChatMessage, strData);
		sendRequest(200, strRoom + StringParser.CH_SEP + strData);
	}

	public void setVar(String strRoom, String strVar, String strValue) {
		String strData = "TV" + StringParser.Tokens(strRoom, s.getNick(), strVar, strValue);
		sendRequest(313, strData);
		strData = StringParser.Tokens("CTRL", s.getNick(), "<line>", "TV", strVar, strValue);
		//refresh display locally
		notifyRoom(strRoom, ChatNotify.cnChatMessage, strData);
		sendRequest(200, strRoom + StringParser.CH_SEP + strData);
	}

	/**
	 * MULTI CHANNEL FEATURE - do nothing
	 *
	 */
	protected void ready() {
	}


	/**
	 * MULTI CHANNEL FEATURE - do nothing
	 */
	public void ReJoin(String strChannel) {
	}

	public void AskUser(String strData) {
		sendRequest(220, strData);
	}

	//region voice message
	public void SendVoice(List<ByteBuffer> packets, int nBlockId, String strHeader) {
		final byte[] bHeader = strHeader.getBytes(Charset.forName("UTF-8"));
		// Size = 16 reserved bytes + header + block id + header length + one length int per packet
		// + payloads. For example, a 10-byte header with packets of 100 and 50 bytes gives
		// 16+10+4+4+8+150 = 192.
		int nLen = 16 + bHeader.length + 4 + 4 + packets.size() * 4;
		for (ByteBuffer packet : packets) {
			nLen += packet.remaining();
		}
		byte[] buf = new byte[nLen];
		ByteBuffer BufVoice = ByteBuffer.wrap(buf);
		BufVoice.rewind();
		//skip header
		BufVoice.position(16);
		BufVoice.putInt(nBlockId);
		BufVoice.putInt(bHeader.length);
		BufVoice.put(bHeader);
		for (ByteBuffer packet : packets) {
			BufVoice.putInt(packet.remaining());
			// put advances each packet's position, so the caller's buffers are left with nothing
			// remaining.
			BufVoice.put(packet);
		}
		sendBuffer(202, BufVoice);
	}

	/**
	 * Maps a voice block id to the room name taken from its header.
	 */
	HashMap<Integer, String> voicePosts = new HashMap<Integer, String>();

	/**
	 * The first token names the room and CopyTokenInt reads the block id. The listener receives
	 * whatever remains after the room token as cnVoiceData.
	 */
	private void VoicePostArrived(String strRequest) {
		Log.debug("Voice Message header arrived (P2P): " + strRequest);
		StringParser sp = new StringParser(strRequest);
		final String cname = sp.GetToken();
		final int Id = sp.CopyTokenInt();
		//we don't know if this block is going to arrive, so just reserve name for it
		voicePosts.put(Id, cname);
		ChatListener listener = listeners.get(cname);
		if (listener != null) {
			listener.onNotify(ChatNotify.cnVoiceData, sp.toString());
		} else {
			Log.error("P2PChatClient::VoicePostArrived  listener not found: " + cname);
		}
	}

	/**
	 * Reads, from the current position, the layout SendVoice writes after its 16 reserved bytes:
	 * block id, header length, UTF-8 header, then length-prefixed packets.
	 */
	private void VoiceBlockArrived(ByteBuffer data) {
		Log.debug("P2PChatClient::VoiceBlockArrived  of size %d", data.remaining());
		final int nBlockId = data.getInt();
		final int nHlen = data.getInt();
		// A length that is negative or longer than the remaining bytes is rejected before new
		// byte[] or get could throw.
		if (nHlen < 0 || nHlen > data.remaining()) {
			Log.error("P2PChatClient::VoiceBlockArrived  invalid header length %d", nHlen);
			return;
		}
		final byte[] bHeader = new byte[nHlen];
		data.get(bHeader);
		final String strHeader = new String(bHeader, Charset.forName("UTF-8"));
		StringParser sp = new StringParser(strHeader);
		String cname = sp.GetToken();
		ChatListener listener = listeners.get(cname);
		if (listener == null) {
			Log.error("P2PChatClient::VoicePostArrived  listener not found: " + cname);
			return;
		} else {
			//passing the rest of the header
			listener.onNotify(ChatNotify.cnVoiceData, sp.toString());
			// Each packet is passed on with a last flag that is true only when no bytes follow it.
			// A bad length stops the loop, and packets already delivered stay delivered.
			while (data.hasRemaining()) {
				final int nLen = data.getInt();
				if (nLen < 0 || nLen > data.remaining()) {
					Log.error("P2PChatClient::VoiceBlockArrived  invalid block length %d", nLen);
					return;
				}
				final byte[] bBlock = new byte[nLen];
				data.get(bBlock);
				ByteBuffer buf = ByteBuffer.wrap(bBlock);
				listener.onVoiceBlock(nBlockId, buf, !data.hasRemaining());
			}
		}
	}

	@Override
	void BlockArrived(int nRequest, ByteBuffer data) {
		switch (nRequest) {
			case 202:
				VoiceBlockArrived(data);
				break;
			default:
				Log.error("P2PChatClient: Unrecognized block request type: %d", nRequest);
		}
	}
	//endregion
}
