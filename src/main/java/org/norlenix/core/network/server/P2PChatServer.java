package org.norlenix.core.network.server;

import java.nio.ByteBuffer;
import java.nio.charset.Charset;
import java.security.Key;
import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.spec.X509EncodedKeySpec;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.TimerTask;

import javax.crypto.Cipher;

import org.norlenix.core.model.Channel;
import org.norlenix.core.model.ChannelList;
import org.norlenix.core.model.Contacts;
import org.norlenix.core.model.Options;
import org.norlenix.core.model.Rooms;
import org.norlenix.core.model.Status;
import org.norlenix.core.network.Base;
import org.norlenix.core.network.P2PConnection;
import org.norlenix.core.others.Base64;
import org.norlenix.core.util.Log;
import org.norlenix.core.util.StringParser;
import org.norlenix.core.util.TagValues;
import org.norlenix.core.util.Utils;

//   ChatServer: server side of the P2P chat rooms
//
public class P2PChatServer extends P2PServer
	{
	ChannelList channels = new ChannelList();
	private static P2PChatServer instance;
	public static P2PChatServer getInstance() {return instance;}

	// key objects
	Options o = Options.getInstance();
	Status s = Status.getInstance();

	static Rooms rooms = Rooms.getInstance();

	String EnterChannel;

	public static void start()
		{
		instance = new P2PChatServer();
		}

	public P2PChatServer()
		{
		super(Base.CT_CHAT);
		}


	@Override
	public boolean authenticate(String peerId, int clientId, TagValues tags)
		{
		String strEnterChannel = tags.get("enterchannel");
		Log.debug("(%d)P2PChatServer[%s]: Authenticate  for #%s, mode=%s", clientId, peerId, strEnterChannel, tags.get("mode"));

		// know this user
		ChatUser cu = new ChatUser(peerId, clientId, CM.getConnection(peerId));
		cu.Mode = tags.get("mode");
		cu.ip = tags.get("ip");
		cu.ipInternal = tags.get("iplocal");
		cu.port = tags.getInt("port");
		cu.pk = tags.get("pk");
		cu.isOp = false;
		cu.room = strEnterChannel;
		addUser(peerId, clientId, cu);

		// ban bad
		if (Contacts.getInstance().isIgnored(peerId) || Contacts.getInstance().isBanned(peerId)) return false;

		// check password
		if (!CheckKey(strEnterChannel, tags.get("keyPassword"), peerId))
			return false;

		// exchange key
		if(!cu.pk.isEmpty())
			ExchangeKeys(cu);
		// if no key, then force a join channel message!
		else
			if (!strEnterChannel.isEmpty())
				JoinChannel(cu, strEnterChannel);
		return true;
		}

//
// Called when a message arrives from a user
//
	@Override
	public void requestArrived(String peerId, int id, TagValues tags)
		{
		int nRequest = tags.getInt("request");
		String strRequest = tags.get("data");
		ChatUser user = getChatUser(peerId, id);

		switch (nRequest)
			{
			case 103:
				Log.debug("P2PChatServer: SR_KEY2 arrived");
				user.connection.setCiphers(user.sKey);
				if (!user.room.isEmpty())
					Utils.RunLater(50, new TimerTask()
						{
						@Override
						public void run()
							{ JoinChannel(user, user.room); }
						});
				break;
			case 200:
				ChatMsg(user, strRequest);
				break;
			case 201:
				UserMsg(strRequest);
				break;
			case 202:
				VoiceMessage(user, strRequest);
				break;
			case 220:
				AskUser(user, strRequest);
				break;
			case 303:
				JoinChannel(user, strRequest);
				break;
			case 304:
				LeaveChannel(user, strRequest);
				break;
			case 312:
				RefreshUsers(user, strRequest);
				break;
			case 313:
				Operator(user, strRequest);
				break;
			case 327:
				ChanSettings(user, tags);
				break;
			default:
				super.requestArrived(peerId, id, tags);
			}
		}

	////////////////////////////////////////////
//
// Maintain ChatUsers
//
//////////////////////////////////////////
	public class ChatUser extends	 P2PServer.ServerUser
		{
		public ChatUser(String username, int id, P2PConnection con) { super(username, id, con); }
		public String Mode;
		public String room;
		public String ip;
		public String ipInternal;
		public boolean isOp;
		public int port;
		public String FLastVoiceHeader;

		public String sKey;  // session key
		public String pk;  // public key
		public Cipher cipherEncrypt;
		public Cipher cipherDecrypt;
		public Key key;
		}

	@Override
	public void disconnect(String peerId, int id)
		{
		LeaveAllChannels(peerId);
		super.disconnect(peerId, id);
		}


	////////////////////////////////////////////////
//
//   ExchangeKeys
//
	////////////////////////////////////////
	public void ExchangeKeys(final ChatUser user)
		{
		// launch the exchange a little later
		Utils.RunLater(50, new TimerTask()
			{
			public void run()
				{
				try
					{
					String strSessionkey = Utils.GenerateMagic();
					// encrypt the new session key with the user's public key
					Cipher cipher = Cipher.getInstance("RSA");
					byte[] keyBytes = Base64.decode(user.pk);
					X509EncodedKeySpec spec = new X509EncodedKeySpec(keyBytes);
					KeyFactory kf = KeyFactory.getInstance("RSA");
					PublicKey pk = kf.generatePublic(spec);
					cipher.init(Cipher.ENCRYPT_MODE, pk);
					byte[] sessionBytes = cipher.doFinal(strSessionkey.getBytes("UTF-8"));
					String sEncryptedSessionKey = Base64.encodeBytes(sessionBytes);

					user.sKey = strSessionkey;

					Log.debug("P2PChatserver::ExchangeKeys, session key sent");
					sendResponse(user, 103, sEncryptedSessionKey);
					}
				catch (Exception e)
					{
					Log.error(e);
					}
				}
			});
		}

	////////////////////////////////////////////
	//
	// Custom Check Password password for CHAT channels
	//
	public boolean CheckKey(String strRoom, String strKey, String peerId)
		{
		boolean blnInvites = rooms.getBoolean(strRoom, "keyAllowInvites");

		// invites?, allow token
		if (blnInvites)
			if (strKey.equals("<invited>"))
				return true;
		// expected no match
		if (!strKey.equals(rooms.get(strRoom, "keyPassword")))
			return false;

		// expected if !owner && includeadmins and not in admin list return false
		if (!rooms.get(strRoom, "owner").equals(peerId))
			if (rooms.getBoolean(strRoom, "keyIncludeAdmins"))
				if (!rooms.get(strRoom, "keyAdmins").contains(peerId))
					return false;
		return true;
		}

////////////////////////////////////////////
//
//   HostRoom
//
// Starts hosting a room that is not hosted yet, loading its settings from the rooms table.
////////////////////////////////////////////
	public void HostRoom(String strRoom)
		{
		// already there
		if (channels.isChannel(strRoom)) return;

		// calculate values
		Channel channel = new Channel();
		channel.owner = rooms.get(strRoom, "owner");
		channel.pwd = rooms.get(strRoom, "keyPassword");
		channel.welcome = rooms.get(strRoom, "welcome");
		channel.desc = rooms.get(strRoom, "topic");
		// Tag defaults
		channel.tags = TagValues.Import(rooms.get(strRoom, "variables"));
		Log.debug("P2PChatServer::HostRoom  #%s,  Tags=%s", strRoom, channel.tags);

		if (rooms.getBoolean(strRoom, "allowOutvites"))
			channel.mode = Base.setMode(channel.mode, "i");
		else
			channel.mode = Base.resetMode(channel.mode, "i");
		if (rooms.getBoolean(strRoom, "allowLog"))
			channel.mode = Base.setMode(channel.mode, "l");
		else
			channel.mode = Base.resetMode(channel.mode, "l");

		/// op list
		StringParser sp = new StringParser(rooms.get(strRoom, "opList"));
		channel.uList = new LinkedHashMap<>();
		channel.regUsers = new ArrayList<>();
		while (sp.hasnext())
			channel.regUsers.add(sp.GetToken());

		// helpers
		channel.helpUsers = new ArrayList<>();
		sp = new StringParser(rooms.get(strRoom, "helperList"));
		Log.debug("HostRoom:  helpers = "+sp);
		while (sp.hasnext())
			channel.helpUsers.add(sp.GetToken());

		// ban list
		channel.banUsers = new ArrayList<>();
		sp = new StringParser(rooms.get(strRoom, "bannedList"));
		while (sp.hasnext())
			channel.banUsers.add(new StringParser(sp.GetToken()).GetToken(','));   // "user,reason"

		channel.timestamp = Utils.now();
		channels.addChannel(strRoom, channel);

		// Let our friends know we are hosting!
		for (ServerUser user : users.values())
				sendResponse(user, 316, strRoom);
		}

////////////////////////////////////////////
//
//   CloseRoom
//
////////////////////////////////////////////
	public void CloseRoom(String strRoom)
		{
		channels.deleteChannel(strRoom);
		}

////////////////////////////////
//
// getChatUser
//
////////////////////////////////
	public ChatUser getChatUser(String peerId, int id)
		{
		return (ChatUser) getUser(peerId, id);
		}
/////////////////////////////
//
// ChatMsg:
//
/////////////////////////////
	void ChatMsg(ChatUser user, String strRequest)
		{
		StringParser sp = new StringParser(strRequest);
		String strChan = sp.CopyToken();
		Boolean bnlCtrl = strRequest.contains("CTRL" + StringParser.CH_SEP);
		Channel.UserChannel cuser;

		// verify this channel is managed by us
		Channel chan = channels.getItem(strChan);
		if (chan == null)
			{
			Log.error("P2PServer::ChatMessage:  Room not found: " + strChan);
			return;
			}
		for (Channel.UserChannel enUser : chan.uList.values())
			{
			cuser = enUser;
			// control messages also go back to the sender
			if (!cuser.Nick.equals(user.peerId) || bnlCtrl)
				sendResponse(cuser.user, 200, strRequest);
			}
		}

	void UserMsg(String strRequest)
	///////////////////////////////////
	//
	// UserMsg: here we send a message to a particular user that might be logged into this server
	//
	////////////////////////////////////
		{
		StringParser sp = new StringParser(strRequest);
		String strUser = sp.GetToken();
		String strRoom = sp.CopyToken();

		sp.toString();

		Channel channel = channels.getItem(strRoom);
		if (channel != null && channel.uList.containsKey(strUser))
			{
			ChatUser user = channel.uList.get(strUser).user;
			sendResponse(user, 200, sp.toString());
			}
		}

//////////
//
// RefreshUsers:
//
/////////////////
	void RefreshUsers(ChatUser user, String strRequest)
		{
		StringParser sp = new StringParser(strRequest);
		String strChan = sp.GetToken();
		String strMode = sp.GetToken();

		try
			{
			// is this channel handled by us?
			Channel chan = channels.getItem(strChan);
			if (chan != null)
				{
				// its us!
				// check for auto-add
				if (!chan.uList.containsKey(user.peerId))
						AddUserToChannel(user, strChan, strMode, chan);
				//and send the list
				SendListOfUsers(user, strChan, true, chan);
				}
			}
		catch (Exception e)
			{
			Log.error("P2PServer:RefreshUsers: ", e);
			}
		}

	///////////////////////////////////////////
//
// ChatUser joins Channel:
//
// Adds the user to the channel's user list, giving owner, operator and helper flags as needed
///////////////////////////////////////////
	boolean AddUserToChannel(ChatUser user, String strChannel, String strValue, Channel channel)
		{
		String FNick = user.peerId;

		if (channel == null)
			channel = channels.getItem(strChannel);

		if (channel == null)
			return false;

		// already on the channel
		if (channel.uList.containsKey(FNick))
			return true;

		// banned from this room
		if (channel.banUsers.contains(FNick))
			return false;

		///////////////////////
		// CHANNEL OWNER
		///////////////////////
		if (channel.owner.equals(FNick))
			strValue = Base.setMode(strValue, "ow");
			// REGUSERS? -> add +o flag
		else if (channel.regUsers.contains(FNick))
			strValue = Base.setMode(strValue, "o");
		if (channel.helpUsers.contains(FNick))
			strValue = Base.setMode(strValue, "H");

		///////////////////////////////
		// Create a current regusers list
		///////////////////////////////
		if (Base.isMode(strValue,"o"))
			if (! channel.regUsers.contains(FNick))
				channel.regUsers.add(FNick);

		Log.debug("P2PChatServer::AddUserToChannel  room: %s, user: %s, owner: %s, mode: %s", strChannel, FNick, channel.owner, strValue);
		// create the user object and store
		Channel.UserChannel uc = new Channel.UserChannel();
		uc.Mode = strValue;
		uc.Nick = FNick;
		uc.user = user;
		channel.uList.put(FNick, uc); // add the new user;
		return true;
		}

	// "CHAT REFRESH User list" and "JOINCHAN" messages
	void SendListOfUsers(ChatUser user, String strChannel, boolean blnRefresh, Channel channel)
		{
		String strUser = user.peerId;

		if (!blnRefresh )
			Log.debug("[%s] P2PChatServer::SendListOfUsers: for #%s,  Mode=%s", strUser, strChannel, channel.mode);

		StringBuilder Buf = new StringBuilder();
		StringBuilder Buf2 = new StringBuilder();

		// build the response
		StringParser.AddToken(Buf, strChannel);

		// refresh?
		if (blnRefresh)
			StringParser.AddToken(Buf, "<refresh>");
		else
			StringParser.AddTokens(Buf, channel.desc, channel.mode, channel.nMessages, channel.theme);
		String strHeader = Buf.toString();
		StringParser.AddToken(Buf, "0");

		// reuse
		TagValues userTags = new TagValues();

		for (Channel.UserChannel cuser : channel.uList.values())
			{
			userTags.clear();
			userTags.add("name", cuser.Nick);
			userTags.add("mode", cuser.Mode);
			userTags.add("Address", cuser.user.ip);
			userTags.add("AddressLocal", cuser.user.ipInternal);
			userTags.add("cipherID", "AES");
			userTags.add("ServerPort", cuser.user.port);
			StringParser.AddToken(Buf2, userTags.export());

			//----------------------
			// Split lines if too long
			if ((Buf.length() + Buf2.length()) > 65436)
				{
				sendResponse(strUser, user.clientId, 303, Buf.toString());
				Buf.setLength(0);
				Buf.append(strHeader);
				StringParser.AddToken(Buf, "1");
				}
			//------------------
			Buf.append(Buf2);
			Buf2.setLength(0);
			}

		if (blnRefresh)
			StringParser.AddToken(Buf, "<end>");
		sendResponse(user, 303, Buf.toString());
		}

	/////////////////////////////////////////
//
// Operator: Here we treat with an order from the Op AND ALSO with a Welcome Message
//
/////////////////////////////////////////
	void Operator(ChatUser user, String strData)
		{
		StringParser sp = new StringParser(strData);
		String FNick = user.peerId;

		String strQuery = sp.GetChars(2);
		String strChannel = sp.GetToken();
		String strUser = sp.GetToken();

		// get the channel
		Channel channel = channels.getItem(strChannel);
		if (channel == null)
			return;

		///////////////////////////////
		Boolean blnHelper = channel.helpUsers.contains(FNick);  // if not a helper, then flag FALSE
		Boolean blnOp = channel.regUsers.contains(FNick);       ///it must be an op
		Channel.UserChannel uc = channel.uList.get(strUser);   // find the user
		Boolean blnFind = (uc != null) && (blnOp || strUser.equals(FNick));
		////////////////////////////////////////////////////////////////
		Log.debug("[%s] CHAT: Operator in  #%s, performed [%s] on %s", FNick, strChannel, strQuery, strUser);
		////////////////////
		/// Which trigger ocurred?
		/////////////////////

		/////////  /GO commands: Make operator
		if (!blnOp || !strQuery.equals("GO") || uc == null)
		{}
		else  // Make OPERATOR
			{
			if (!blnHelper)
				{ // Add to regular users list
				uc.Mode = Base.setMode(uc.Mode, "o");
				if (!channel.regUsers.contains(strUser))
					channel.regUsers.add(strUser);
				}
			else  // Add to helpers list
				{
				uc.Mode = Base.setMode(uc.Mode, "H");
				if (!channel.helpUsers.contains(strUser))
					channel.helpUsers.add(strUser);
				}
			}


		//////// /TO commands: Take operator
		if (!blnOp || !strQuery.equals("TO") || uc == null)
		{}
		else  //  Take OPERATOR
			{
			if (!Base.isMode(uc.Mode, "ow"))
				{
					if (blnHelper)
						{ // remove from helpers list
						uc.Mode = Base.resetMode(uc.Mode, "H");
						channel.helpUsers.remove(strUser);
						}
					else  // remove from regusers list
						{
						uc.Mode = Base.resetMode(uc.Mode, "o");
						channel.regUsers.remove(strUser);
						}
					}
				}


		////////  /TA: ADD A TAG NAME (variable)
		if (strQuery.equals("TA") && (uc != null) && blnOp)
			{
			String strTag = sp.GetToken();
			String strValue = sp.GetToken();
			TagValues tagVars = new TagValues(channel.tags);
			tagVars.set(strTag, strValue);
			channel.tags = tagVars.toString();

			// and store the variables in the rooms table
			rooms.put(strChannel, "variables", tagVars.export());
			return;
			}

		////////  /TV: ADD A Value
		if (strQuery.equals("TV") && (uc != null) && blnOp)
			{
			String strTag = sp.GetToken();
			String strValue = sp.GetToken();
			TagValues tagVars = new TagValues(channel.roomVars);
			tagVars.set(strTag, strValue);
			channel.roomVars = tagVars.toString();
			return;
			}

		///  //GA: Make GUEST ACCOUNT
		if (!blnOp || !strQuery.equals("GA") || uc == null)
		{}
		else  // GUEST: +g activate
			{
			uc.Mode = Base.setMode(uc.Mode, "g");
			}

		/////// //UG: UNMAKE GUEST ACCOUNT
		if (!blnOp || !strQuery.equals("UG") || uc == null)
		{}
		else  // UNGUEST: -g
			{
			uc.Mode = Base.resetMode(uc.Mode, "g");
			}

		/////////////
		// Modify room server side
		/////////////
		if (strQuery.equals("MO") && blnOp)
			{
			channel.desc = sp.GetToken();
			channel.mode = sp.GetToken();
			String strPass = sp.GetToken();
			if (!strPass.isEmpty()) channel.pwd = strPass;
			int intNum = sp.GetTokenInt();
			if (intNum > 0)
				{
				channel.regUsers.clear();
				for (int idx = 0; idx < intNum; idx++)
					channel.regUsers.add(sp.GetToken());
				// enforce non mutable owner @ operator
				if (!channel.regUsers.contains(channel.owner))
					channel.regUsers.add(channel.owner);
				}
			return;
			}

		// nothing to do on this side
		if (strQuery.equals("FT")) return;

		//////////
		// ADD WELCOME MESSAGE
		//////////

		if (strQuery.equals("MW") && blnOp && blnFind)
			{
			/* user must be owner (if strict on) to use this command */
			if (Base.isMode(channel.mode, "o") && !FNick.equals(channel.owner)) return;

			String strMsg = sp.GetToken();
			String strResult = sp.GetToken();
			Boolean blnCont = strResult.equals("1");

			if (blnCont) channel.welcome += strMsg;
			else channel.welcome = strMsg;
			return;
			}

		////////
		///  WELCOME MESSAGE: send the welcome message to the asking user
		//////////
		if (strQuery.equals("WM"))
			{
			sendResponse(user, 310, StringParser.Tokens(strChannel, channel.welcome, 0));
			return;
			}

		if (strQuery.equals("GU"))
			{
			return;
			}

		/////////////////////
		/// /UA
		/////////////////////
		if (blnFind && strQuery.equals("UA"))
			uc.Mode = Base.setMode(uc.Mode, "u");
			/////////////////////
			/// /AT
			/////////////////////
		else if (blnFind && strQuery.equals("AT"))
			uc.Mode = Base.resetMode(uc.Mode, "u");
			/////////////////////
			/// /VC
			/////////////////////
		else if (blnFind && strQuery.equals("VC"))
			uc.Mode = Base.setMode(uc.Mode, "v");
			/////////////////////
			/// /NV
			/////////////////////
		else if (blnFind && strQuery.equals("NV"))
			uc.Mode = Base.resetMode(uc.Mode, "v");
			/////////////////////
			/// /FW
			/////////////////////
		else if (blnFind && strQuery.equals("FW"))
			uc.Mode = Base.resetMode(uc.Mode, "F");
			/////////////////////
			/// /ST user flags
			/////////////////////
		else if (blnFind && strQuery.equals("ST"))
			{
			String strValue = sp.GetToken();
			if (Base.isMode(strValue, "a"))
				uc.Mode = Base.setMode(uc.Mode, "a");
			else uc.Mode = Base.resetMode(uc.Mode, "a");

			if (Base.isMode(strValue, "b"))
				uc.Mode = Base.setMode(uc.Mode, "b");
			else uc.Mode = Base.resetMode(uc.Mode, "b");

			return;
			}
			///////////////////////////
			// /AW Ask Webcam
			//////////////////////////
		else if (blnFind && strQuery.equals("AW"))
			uc.Mode = Base.setMode(uc.Mode, "a");
			///////////////////////////
			// /BA Block Webcam
			//////////////////////////
		else if (blnFind && strQuery.equals("BA"))
			uc.Mode = Base.resetMode(uc.Mode, "a");

		/////
		// KICK the  user from the channel
			/////
		else if (strQuery.equals("KI") && blnOp && !channel.owner.equals(strUser))
			{
			if (!blnFind) return;
			Log.debug("[%s] CHAT: Operator KICK: User %s of mode [%s]", FNick, strUser, uc.Mode);
			}
		}

	/////////////////////////////
//
// The user ChatUser leaves the channel
//
/////////////////////////////
	void LeaveChannel(ChatUser user, String strChannel)
		{
		String strUser = user.peerId;

		// is this channel handled by us?
		Channel channel = channels.getItem(strChannel);
		if (channel == null)
			return;

		// delete user from channel
		channel.uList.remove(strUser);
		Log.debug("[%s] CHAT: LEFT channel %s", strUser, strChannel);

		// broadcast to anyone else on the channel!
		// add user data
		String strData = StringParser.Tokens(strChannel, "BYE!", strUser);

		for (Channel.UserChannel cuser : channel.uList.values())
			sendResponse(cuser.user, 200, strData);
		}

/////////////
//
// USer leaves all channels on that machine
//
//////////////
	void LeaveAllChannels(String strUser)
		{
		Log.debug("[%s] LeaveAllChannels", strUser );

		for (String strChannel : channels)
			{
			Channel channel = channels.getItem(strChannel);
			if (channel.uList.containsKey(strUser))
				{
				ChatUser user = channel.uList.get(strUser).user;
				LeaveChannel(user, strChannel);
				}
			}
		}
	///////////////////////////////
//
// The user joins a channel hosted on this server
//
///////////////////////////////
	void JoinChannel(ChatUser user, String strRequest)
		{
		String strUser = user.peerId;

		StringParser sp = new StringParser(strRequest);

		String strChannel = sp.GetToken();
		sp.GetToken(); // second token, not used

		try
			{
			// is this channel handled by us?
			Channel channel = channels.getItem(strChannel);
			if (channel != null)
				{
				// Own this channel!

				/// Add
				Log.debug("[%s] CHAT: JoinChannel: %s   (Total: %d)", strUser, strChannel, channel.uList.size());

				// create the user object and store
				Boolean blnDone = AddUserToChannel(user, strChannel, user.Mode, channel);

				/////  if good
				if (blnDone)
					{
					// now send the new user list for this channel !
					SendListOfUsers(user, strChannel, false, channel);

					// Tag Table. If we have tags, send tags to users
					if (!channel.tags.isEmpty())
						sendResponse(user, 341, strChannel + StringParser.CH_SEP + new TagValues(channel.tags).export());

					// send variables
					if (!channel.roomVars.isEmpty())
						sendResponse(user, 341, strChannel + StringParser.CH_SEP + new TagValues(channel.roomVars).export());
					}
				channel.numJoins++;
				}
			// Hosts other
			else
				{
				Log.warn("[%s] CHAT: JoinChannel: #%s NOT Found on our server!", strUser, strChannel);
				}
			}
		catch (Exception e)
			{
			Log.error("[%s] CHAT: JoinChannel: Exception Joining [%s]: %s", strUser, strChannel, e);
			}
		}


	///////////////////////////////
//
// Applies changed channel settings and forwards them to the channel as a CTRL chat message
//
///////////////////////////////
	void ChanSettings(ChatUser user, TagValues tags)
		{
		// get main data: the user that sent this request and the room
		String strUser = tags.get("User");
		String strRoom = tags.get("Room");

		Log.debug("P2PServer::ChanSettings for #%s ", strRoom);

		// get the channel
		Channel channel = channels.getItem(strRoom);
		if (channel != null)
			{
			// only the owner or an operator may change the settings
			if (!channel.owner.equals(user.peerId) && !channel.regUsers.contains(user.peerId))
				{
				Log.warn("[%s] P2PChatServer::ChanSettings  not an operator of #%s", user.peerId, strRoom);
				return;
				}

			// update topic
			channel.desc = tags.get("topic");

			if (tags.tagExists("welcome"))
				channel.welcome = tags.get("welcome");

			// theme
			if (tags.tagExists("Theme"))
				channel.theme = tags.get("Theme");

			if (tags.getBoolean("allowOutvites"))
				channel.mode = Base.setMode(channel.mode, "i");
			else
				channel.mode = Base.resetMode(channel.mode, "i");

			if (tags.getBoolean("allowLog"))
				channel.mode = Base.setMode(channel.mode, "l");
			else
				channel.mode = Base.resetMode(channel.mode, "l");


			if (tags.tagExists("opList"))
				{
				channel.regUsers.clear();
				StringParser ops = new StringParser(tags.get("opList"));
				while (ops.hasnext())
					channel.regUsers.add(ops.GetToken());
				// enforce non mutable owner @ operator
				if (!channel.regUsers.contains(channel.owner))
					channel.regUsers.add(channel.owner);
				}

			// helpers
			if (tags.tagExists("helperList"))
				{
				channel.helpUsers.clear();
				StringParser ops = new StringParser(tags.get("helperList"));
				while (ops.hasnext())
					channel.helpUsers.add(ops.GetToken());
				}

			// banned
			if (tags.tagExists("bannedList"))
				{
				channel.banUsers.clear();
				StringParser bans = new StringParser(tags.get("bannedList"));
				while (bans.hasnext())
					channel.banUsers.add(new StringParser(bans.GetToken()).GetToken(','));   // "user,reason"
				}
			}
		else
			{
			Log.error("P2PChatServer::ChanSettings  room not found #" + strRoom);
			return;
			}

		String strMsg = StringParser.Tokens(strRoom, "CTRL",  strUser, "<line>", "OPMO", "<sep>", channel.desc, channel.mode, channel.pwd, channel.theme);
		ChatMsg(user, strMsg);
		}


	///////////////////////////////
//
// Find a CHAT user
//
///////////////////////////////
	ChatUser findUser(String strUser)
		{
		// for each server (chat) room
		for (String strRoom : channels)
			{
			Channel channel = channels.getItem(strRoom);
			if (channel.uList.containsKey(strUser))
				return channel.uList.get(strUser).user;
			}
		return null;
		}

	void AskUser(ChatUser user, String strRequest)
		{
		// get the question details
		StringParser sp = new StringParser(strRequest);
		String strQuery = sp.GetChars(2);
		String strUser = sp.GetToken();

		// is this user managed by us?
		ChatUser cuser = findUser(strUser);
		if (cuser != null)
			{
			// pass the question on with the asking user's address
			String strAddress = user.connection.ip;
			String strData =  StringParser.Tokens(user.peerId, sp.toString(), "<line>", strAddress, user.connection.port,  "", user.connection.ipInternal);
			sendResponse(cuser, 206, strQuery + strData);
			}
		}


	// BINARY data at the P2P server level: voice packets
	@Override
	public void RequestArrived(String peerId, int clientId, int nRequest, ByteBuffer data)
		{
		switch (nRequest)
			{
			case 202:
				voicePacketArrived(peerId, clientId, data);
				break;
			default:
				Log.error("(%d)P2PChatServer::RequestArrived (binary)  data from %s, request = %d  WAS NOT EXPECTED", Protocol, peerId, nRequest);
			}
		}

	public void VoiceMessage(ChatUser user, String strRequest)
		{
		Channel.UserChannel cuser;
		user.FLastVoiceHeader = strRequest;

		// get the channel
		StringParser sp = new StringParser(strRequest);
		String strChan = sp.CopyToken();

		Log.debug("P2PChatServer::VoiceMessage: new voice post for #" + strChan);

		// verify this channel is handled  by us
		Channel chan = channels.getItem(strChan);
		if (chan == null)
			{
			Log.error("P2PChatServer::VoiceMessage:  Room not found: " + strChan);
			return;
			}

		// Rebroadcast it to everybody on the list, except to the sender
		for (Channel.UserChannel enUser : chan.uList.values())
			{
			cuser = enUser;
			if (!cuser.Nick.equals(user.peerId))
				sendResponse(cuser.user, 202, strRequest);
			}
		}


	public void voicePacketArrived(String peerId, int clientId, ByteBuffer data)
		{
		// size of the packet including its 16 byte header
		int nSize = HEADER_SIZE + data.remaining();

		data.getInt();   // command
		int nHlen =  data.getInt();       // header length
		if (nHlen < 0 || nHlen > data.remaining())
			{
			Log.error("P2PChatServer::voicePacketArrived: bad header length %d from %s", nHlen, peerId);
			return;
			}
		byte[] bHeader = new byte[nHlen];

		data.get(bHeader);    // move the header into memory
		String strHeader = new String(bHeader, Charset.forName("UTF-8"));
		getChatUser(peerId, clientId);

		StringParser sp = new StringParser(strHeader);
		String strChan = sp.CopyToken();

		Log.debug("P2PChatServer::VoiceMessage: block arrived of %d bytes for #%s", nSize, strChan);

		// verify this channel is managed by us
		Channel chan = channels.getItem(strChan);
		if (chan == null)
			{
			Log.error("P2PServer::VoiceMessage:  Room not found: " + strChan);
			return;
			}

		// send on
		for (Channel.UserChannel cuser : chan.uList.values() )
			if (!cuser.Nick.equals(peerId))
				sendBuffer(cuser.user, 202, data, nSize);
		}
	}
