/*
 * Keeps the client's session with the central server. Authenticate sends a fixed-order token list
 * of identity and status data, and ProccessMessage then routes numbered server messages to
 * handlers that update shared singletons (channels, friends, contacts, rooms, events) and report
 * to the GUI. The GUI is reached through two registered callbacks, one for list progress and one
 * for general notices, while NodeListener objects held by name in a static map get per-room or
 * broadcast notifications. After authentication a daemon UDP thread waits for a datagram that
 * proves the machine can be reached, and a one-minute timer drives pings, auto-away and the queued
 * auto-join of favourite rooms. Peer requests relayed by the server are decoded in RequestArrived
 * and become file transfers, friend changes, invitations or queued events.
 */
package org.norlenix.core.network.client;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import org.norlenix.core.model.Channel;
import org.norlenix.core.model.ChannelList;
import org.norlenix.core.model.Contacts;
import org.norlenix.core.model.EventInfo;
import org.norlenix.core.model.EventList;
import org.norlenix.core.model.Friend;
import org.norlenix.core.model.FriendsList;
import org.norlenix.core.model.Options;
import org.norlenix.core.model.Profile;
import org.norlenix.core.model.Rooms;
import org.norlenix.core.model.ServerAccessList;
import org.norlenix.core.model.ServerInfo;
import org.norlenix.core.model.ServerUser;
import org.norlenix.core.model.ServerUserList;
import org.norlenix.core.model.Status;
import org.norlenix.core.model.User;
import org.norlenix.core.network.Base;
import org.norlenix.core.network.ConnectionManager;
import org.norlenix.core.network.files.DownloadManager;
import org.norlenix.core.network.files.FileTransfer;
import org.norlenix.core.network.server.P2PChatServer;
import org.norlenix.core.others.OSUtils;
import org.norlenix.core.util.FastCrypt;
import org.norlenix.core.util.HardwareSignature;
import org.norlenix.core.util.Log;
import org.norlenix.core.util.SecureChatKey;
import org.norlenix.core.util.StringParser;
import org.norlenix.core.util.TagValues;
import org.norlenix.core.util.Utils;

/**
 * Main client
 */
public class NodeClient extends BaseClient
{
	/**
	 * Notices passed to the GUI through NodeClientCallback, or through NodeListCallback for
	 * listing progress. The string sent with each notice is whatever payload that notice needs.
	 */
	public enum CCNotify
	{
		ccnConnecting,
		ccnConnect,
		ccnDisconnect,
		ccnLookup,
		ccnRead,
		ccnActivate,
		ccnActivateQuery,
		ccnPassword,
		ccnListCategories,
		ccnRoomCreated,
		ccnRoomInfo,
		ccnAdminRoomData,
		ccnPlaySound,
		ccnOpenList,
		ccnNotificationEvent,
		ccnOnlineStatus,
		ccnOpenProfile,
		ccnUserTyping,
		ccnMessageRead,
		ccnKeys,
		ccnLogged,
		ccnListing,
		ccnListEnd,
		ccnListUpdate,
		ccnJoin,
		ccnNotice,
		ccnRedirect,
		ccnError,
		ccnMessage,
		ccnShowNextEvent,
		ccnKick,
		ccnShowFriends,
		ccnUpdateFriends,
		ccnShowWizard,
		ccnHtmlArrived,
		ccnCreateChat,
		ccnOpenMessages,
		ccnChanPropertiesUsers,
		ccnChanPassNeeded
	}

	/**
	 * Receives listing progress as two counts from the channel list handlers. While it is null, no
	 * progress is reported.
	 */
	private NodeListCallback FListCallback = null;
	/**
	 * Receives every notice sent through sendGui. join and checkAutoJoin read its Boolean result
	 * to learn whether the GUI already had a room open.
	 */
	private NodeClientCallback FNodeCallback = null;

	// Allow the client to receive a Callback
	public void Register(NodeListCallback pConsumer)
	{
		FListCallback = pConsumer;
	}

	public void Register(NodeClientCallback pConsumer)
	{
		FNodeCallback = pConsumer;
	}

	public Boolean isRegistered()
	{
		return FNodeCallback != null;
	}

	/**
	 * State of the channel listing in progress. FNum is the total announced by the first block,
	 * raised if more channels arrive. FGot counts the channels kept so far across all blocks.
	 */
	public Integer FNum = 0;
	public Integer FGot = 0;
	/**
	 * Set from outside to stop a listing. The next block first sends request 106, then clears the
	 * flag and carries on.
	 */
	public Boolean FAbort = false;
	/**
	 * Set by join to the room last requested and the time of that request.
	 */
	public String FJustJoined = "";
	public Timestamp FJustJoinedTime = new Timestamp(0);
	/**
	 * Refreshed each time a stats message (code 600) arrives.
	 */
	public Timestamp FLastServerTime = new Timestamp(0);
	/**
	 * Hold the plain passwords of a pending change until PasswordChange overwrites both with
	 * spaces.
	 */
	public String FOldPass = "";
	public String FNewPass = "";

	/**
	 * Static so that a later Authenticate can cancel the timer left by an earlier one, keeping a
	 * single tick schedule.
	 */
	private static Timer ticktimer = null;
	public Boolean AbortUploadList = false;
	public Boolean FirstConnect = true;
	/**
	 * Rooms waiting to be joined one at a time by checkAutoJoin. It is static, so the queue
	 * survives disconnect replacing the client instance.
	 */
	public static List<String> autojoinRooms = new ArrayList<>();

	/**
	 * Assigned in Authenticate. Tick reads it, and it is set by then because the timer is only
	 * scheduled after that assignment.
	 */
	static Options o;
	static final Status s = Status.getInstance();
	static final Rooms rooms = Rooms.getInstance();
	static final Contacts contacts = Contacts.getInstance();
	static final DownloadManager DM = DownloadManager.getInstance();

	/**
	 * EventList collects events queued for later handling. EventHistory only receives file offers
	 * that were accepted at once.
	 */
	public static EventList EventList = new EventList();
	public static EventList EventHistory = new EventList();
	public static ChannelList Channels = ChannelList.getInstance();
	public static ServerAccessList ServerList = new ServerAccessList();


	/**
	 * Marks the instance as a node client and hooks into the base client's notifications. The five
	 * connection events are passed on as the matching CCNotify values, and any other base event is
	 * ignored.
	 */
	public NodeClient()
	{
		FClientType = Base.CT_NODE;
		
		super.Register(new Callback() 
		{
			@Override
			public void onCallback(ClientNotify event, Integer nData) 
			{	
				// Nothing is forwarded while events are disabled or no GUI callback is registered.
				if (!(AllowEvents && FNodeCallback != null))
					return;

				switch (event)
				{
					case cnKeys:
						FNodeCallback.onCallback(CCNotify.ccnKeys, ""); 
						break;

					case cnConnect: 
						FNodeCallback.onCallback(CCNotify.ccnConnect, ""); 
						break;

					case cnConnecting:
						FNodeCallback.onCallback(CCNotify.ccnConnecting, ""); 
						break;

					case cnDisconnect: 
						FNodeCallback.onCallback(CCNotify.ccnDisconnect, ""); 
						break;

					case cnError: 
						FNodeCallback.onCallback(CCNotify.ccnError, ""); 
						break;
				}
			}
		});
	}

	/**
	 * Static so that only one listener thread runs across client instances. The thread clears it
	 * when it ends, so a later Authenticate can start a new one.
	 */
	private static UDPThread udpthread = null;

	/**
	 * Listens on the configured server port for incoming UDP datagrams. One carrying "<FW>" marks
	 * the firewall test as passed.
	 */
	private class UDPThread extends Thread
	{
		public DatagramSocket socket;

		/**
		 * Thread.interrupt alone does not wake a thread blocked in DatagramSocket.receive. Closing
		 * the socket makes receive throw, and that ends the loop. Any error, including a socket
		 * not yet created, is swallowed.
		 */
		@Override 
		public void interrupt()
		{
			super.interrupt();
			try
			{
				socket.close();
			}
			catch (Exception e)
			{}
		}

		@Override
		public void run()
		{
			try
			{
				Log.debug("UDPThread: starting listening socket at port: " + Options.getInstance().ServerPort);
				// The listening socket is bound first, so the port is already open before the
				// server is contacted.
				socket = new DatagramSocket(Options.getInstance().ServerPort);						
				// One 100-byte buffer is reused for every receive, so longer datagrams are cut to
				// 100 bytes.
				DatagramPacket data = new DatagramPacket(new byte[100], 100);

				// A separate socket on a free port sends a five-byte datagram to the server's
				// Address and Port held by the base client. It is closed even if sending fails.
				DatagramSocket dummy = new DatagramSocket();
				try
				{
					DatagramPacket sendpacket = new DatagramPacket("12345".getBytes(), 0, 5, InetAddress.getByName(Address), Port);
					dummy.send(sendpacket); 
				}
				finally
				{
					dummy.close();
				}

				// Runs until the application is quitting. Only the first "<FW>" datagram matters,
				// because FirewallTest is skipped once FirewallPassed is true.
				while (!s.FQuitting)
				{
					socket.receive(data);
					byte[] enc = data.getData();
					String result = new String(enc);

					Log.debug("UDPthread: Data =%s", result.substring(0, 4));
					if (result.contains("<FW>") && !s.FirewallPassed)
						FirewallTest();
				}
			}
			catch (IOException e)
			{
				// Closing the socket during shutdown also lands here, so errors are logged only
				// when not quitting.
				if (!s.FQuitting)
					Log.error("UDPThread error: " +  e.getMessage());
			}
			udpthread = null;
		}
	}

	/**
	 * Authenticate the connection.
	 * @param strRequest passed on to the base client.
	 */
	@Override
	synchronized void Authenticate(String strRequest)
	{
		o = Options.getInstance();

		// Only a hash of the password from FastCrypt.HashStr goes into the request.
		String strPass = FastCrypt.HashStr(s.Password);
		String strFlags = "";

		s.setNick(o.User.Nick);

		// The status flags are concatenated. For example, Away and Invisible set with Busy clear
		// give "ai", and no flags give "".
		if (s.Away)
			strFlags = "a";
		
		if (s.Busy)
			strFlags += "b";
		
		if (s.Invisible)
			strFlags += "i";

		// Each value holds a fixed position in this token list, so inserting or removing an entry
		// shifts every later one: nick, password hash, magic number, hardware id, two "--"
		// placeholders, auth hash, email, flags, version, "PK", port, "ConnType", friends serial,
		// theme, temporary nick, reconnection flag and local IP.
		AuthData = StringParser.Tokens(
				s.getNick(),
				strPass,
				s.MagicNumber,
				HardwareSignature.hwid1(),
				"--",
				"--",
				s.AuthHash,  // (7) 
				o.User.Email,
				strFlags,
				"FX "+ Utils.getRbTok("BUILD")+"."+Utils.getRbTok("TYPE"), 	// Version
				"PK",
				o.ServerPort,
				"ConnType",
				FriendsList.getInstance().Serial,
				o.User.Theme,
				s.TempNick,
				s.Reconnection,
				DownloadManager.getLocalIpAddress() 	// local IP address
				);

		// AuthData is fully built before the base client takes over.
		super.Authenticate(strRequest);
		
		// Start UDP connection to check connectivity
		if (udpthread == null)
		{
			udpthread = new UDPThread();
			udpthread.setDaemon(true);
			udpthread.start();
		}

		// Cancelling the previous timer stops repeated authentications from stacking several tick
		// schedules.
		if (ticktimer != null)
			ticktimer.cancel();

		ticktimer = new Timer("TickTimer", true);
		// The first Tick comes after one minute and then one every minute. The timer thread is a
		// daemon, so it never keeps the JVM alive.
		ticktimer.schedule(new TimerTask() {
			@Override
			public void run() {
				NodeClient.Tick();
			} }, 60000L, 60000L);
	}

	/**
	 * Returns the callback's answer, or false when events are disabled or no GUI callback is
	 * registered. Callers treat true as the GUI having already handled the request.
	 */
	public Boolean sendGui(CCNotify event, String strRequest)
	{
		Boolean result = false;
		if (AllowEvents && FNodeCallback != null)
			result = FNodeCallback.onCallback(event, strRequest);
		return result;
	}

	public Boolean sendGui(CCNotify event)
	{
		return sendGui(event, "");
	}

	public void requestAdminRoomsData()
	{
		sendRequest(340);
	}
	
	@Override  
	public void disconnect()
	{
		Log.debug("NodeClient: Disconnecting");

		// After the base disconnect, Status gets a new NodeClient. Later calls through
		// s.nodeClient, such as Tick, reach an instance with fresh per-instance state like
		// FAutoJoinSDCDone. Static fields such as listeners and autojoinRooms carry over.
		super.disconnect();
		s.nodeClient = new NodeClient(); 

		// Interrupting the UDP thread closes its socket. Errors are ignored so that disconnect
		// always completes.
		try
		{
			if (udpthread != null)
				udpthread.interrupt();
		}
		catch (Exception e)
		{}
	}

	/************ Channels List retreiving *********************/

	public void ListChannels(String strData)
	{
		// A listing stopped by FAbort is answered with request 106 before the new block is read.
		// The flag is then cleared so this block is processed.
		if (FAbort)
			sendRequest(106, "");
		FAbort = false;

		StringParser sp = new StringParser(strData);
		// The first token is 1 only on the first block. That block also carries the announced
		// total and the list timestamp, and it empties the channel list.
		Boolean blnFirst = sp.GetTokenInt() == 1;
		if (blnFirst)
		{
			Channels.Clear();

			FNum = sp.GetTokenInt();
			FGot = 0;
			FAbort = false;
			Channels.Timestamp = sp.GetTokenFloat();
		}

		// Each following line describes one channel. A line equal to "<cont>" ends this block and
		// signals that more blocks are coming.
		String strChanData = sp.GetLine();
		StringParser cp = new StringParser(strChanData);

		while (!FAbort && cp.hasnext() && (!cp.toString().equals("<cont>")))
		{
			try
			{
				// The fields are read in a fixed order: name (unescaped), host, host address,
				// port, users, messages, description, mode, type, max users, category. Mode F
				// marks the channel official.
				String strName = Utils.unEscapeJava(cp.GetToken());
				Channel cItem = new Channel();
				cItem.host = cp.GetToken();
				cItem.hostAddress = cp.GetToken();
				cItem.hostPort = cp.GetTokenInt();
				cItem.users = cp.GetTokenInt();
				cItem.nMessages = cp.GetTokenInt();
				cItem.desc = cp.GetToken();
				cItem.mode = cp.GetToken().trim();
				cItem.cType = cp.GetTokenInt();
				cItem.maxUsers = cp.GetTokenInt();
				cItem.category = cp.GetToken();
				cItem.official = Base.isMode(cItem.mode, "F");

				// With a parental lock set, only official (F) or G-mode channels are kept and
				// counted. For example, a channel with mode "k" is skipped, and FGot does not
				// move.
				if ((s.ParentalLock.isEmpty() || cItem.official || Base.isMode(cItem.mode, "G")))
				{
					Channels.addChannel(strName, cItem);
					FGot++;
					// Keeps the total at least equal to the count received, so progress reports
					// never show more channels got than announced.
					if (FGot > FNum)
						FNum = FGot;
				}

				// Gives an extra progress report on every fifth kept channel, besides the report
				// after each line.
				if ((FGot % 5) == 0)
				{
					if (AllowEvents && FListCallback != null)
						FListCallback.onCallback(CCNotify.ccnListing, FGot, FNum);
				}

				strChanData = sp.GetLine();
				cp = new StringParser(strChanData);
			}
			catch (Exception e)
			{
				// A malformed line is logged with its first 30 characters, and the loop goes on.
				Log.error(e, "ListChannels: wrong format for channel %d, strData=%s..." , Channels.Count() - 1, cp.toString().substring(0, Math.min(30, cp.toString().length())));
			}

			if (AllowEvents && FListCallback != null)
				FListCallback.onCallback(CCNotify.ccnListing, FGot, FNum);
		}

		// A block that did not stop at "<cont>" ends the listing, including one cut short by
		// FAbort. It reports the end with the number got and the list size, and saves the list
		// only if something was kept.
		if (!cp.toString().equals("<cont>"))
		{
			Log.debug("ListChannels: List Ended, Got %d new channels", FGot);

			if (AllowEvents && FListCallback != null)
				FListCallback.onCallback(CCNotify.ccnListEnd, FGot, Channels.Count());

			if (FGot > 0)
				Channels.Save();
		}
	}
	
	public void ListChannelCategories(String strData)
	{
		Log.debug("ListChannelCategories:  arrived a block, bytes=" + strData.length());
		sendGui(CCNotify.ccnListCategories, strData);
	}

	/**
	 * Applies a partial refresh (code 325) to the existing channel list, using the same block and
	 * "<cont>" rules as ListChannels.
	 */
	public void ListChannelsUpdate(String strData)
	{
		if (FAbort)
			sendRequest(106, "");
		FAbort = false;
		// Updates carry no total, so FNum is zeroed, and the end report passes 0 as the second
		// count.
		FNum = 0;

		StringParser sp = new StringParser(strData);
		Boolean blnFirst = sp.GetTokenInt() == 1;

		if (blnFirst)
			FGot = 0;

		String strChanData = sp.GetLine();
		StringParser cp = new StringParser(strChanData);

		while (!FAbort && cp.hasnext() && (!cp.toString().equals("<cont>")))
		{
			try
			{
				String strName = Utils.unEscapeJava(cp.GetToken());
				// A channel already in the list is updated in place, and only names not found are
				// added. Because the fields are written before the parental lock check, a listed
				// channel is refreshed even when the lock rejects it.
				Channel cItem = Channels.getItem(strName);
				Boolean blnNew;
				if (cItem == null)
				{
					cItem = new Channel();
					blnNew = true;
				}
				else
				{
					blnNew = false;
				}

				cItem.host = cp.GetToken();
				cItem.hostAddress = cp.GetToken();
				cItem.hostPort = cp.GetTokenInt();
				cItem.users = cp.GetTokenInt();
				cItem.nMessages = cp.GetTokenInt();
				cItem.desc = cp.GetToken();
				cItem.mode = cp.GetToken().trim();
				cItem.cType = cp.GetTokenInt();
				cItem.maxUsers = cp.GetTokenInt();
				cItem.category = cp.GetToken();
				cItem.official = Base.isMode(cItem.mode, "F");
				// Each refreshed channel is flagged for saving.
				cItem.needSave = true;

				if ((s.ParentalLock.isEmpty() || cItem.official || Base.isMode(cItem.mode, "G")))
				{
					if (blnNew)
						Channels.addChannel(strName, cItem);

					FGot++;
				}

				strChanData = sp.GetLine();
				cp = new StringParser(strChanData);
			}
			catch (Exception e)
			{
				Log.error(e, "ListChannelsUpdate: wrong format for channel %d, strData=%s...", Channels.Count() - 1, cp.toString().substring(0, Math.min(30, cp.toString().length())));
			}
		}

		// Reports ccnListUpdate with the number of channels accepted, and saves only if at least
		// one was accepted.
		if (!cp.toString().equals("<cont>"))
		{
			if (AllowEvents && FListCallback != null)
				FListCallback.onCallback(CCNotify.ccnListUpdate, FGot, 0);

			if (FGot > 0)
				Channels.Save();
		}
	}
	
	public void GetList(String strRequest)
	{
		// The list is emptied first so the code-300 replies rebuild it from nothing. "REF" sends
		// flag "1", and any other value sends "0".
		Channels.Clear();
		sendRequest(300, strRequest.equals("REF") ? "1" : "0");

		Log.debug("NodeClient.GetList..." + strRequest);
	}

	public void GetListUpdate(String strRequest)
	{
		// The given category is cleaned in the channel list before its update (request 325) is
		// asked for.
		Channels.cleanCategory(strRequest);
		sendRequest(325, strRequest);

		Log.debug("NodeClient.GetListUpdate..." + strRequest);
	}

	public void GetListCategories()
	{
		sendRequest(326, "");
		Log.debug("NodeClient.GetListCategories");
	}
	
	public void GetList()
	{
		GetList("");
	}
	
	/*************** Notifiers and Liseners ***********************/

	public enum NodeNotify
	{	
		nnWelcome,
		nnCheckServer,
		nnQueueReady,
		nnQueueRequest,
		nnMessageText,
		nnListRooms,
		nnSplitJoin,
		nnMesHeaders,
		nnTick,
		nnRedoCustomMessages,
		nnClose,
		nnSearchResults,
		nnChatAttention,
		nnFocusEditor
	}

	public interface NodeListener
	{
		void onNotify(NodeNotify event, String data);
	}

	/**
	 * Static map from a name to its listener, shared by every NodeClient instance. The names used
	 * here include room names and "*Messages". Insertion order makes notifyAll visit listeners in
	 * the order they were first added, and adding an existing name replaces its listener in place.
	 */
	private static final LinkedHashMap<String, NodeListener> listeners = new LinkedHashMap<>();

	public void addListener(String name, NodeListener pConsumer)
	{
		listeners.put(name, pConsumer);
	}

	public void removeListener(String name)
	{
		listeners.remove(name);	
	}

	/**
	 * Delivers to one named listener only. A missing name is logged, except for nnFocusEditor.
	 */
	public void notify(String name, NodeNotify event, String data)
	{
		NodeListener listener = listeners.get(name);
		if (listener != null)
			listener.onNotify(event, data);
		else if (event != NodeNotify.nnFocusEditor)
			Log.warn("NodeClient.notify:  listener not found: %s, for event: %s", name, event);
	}

	public void notify(String name, NodeNotify event)
	{
		notify(name, event, "");
	}

	public void notifyAll(NodeNotify event, String data)
	{		
		// Every registered listener gets the event, whatever its name.
		for (NodeListener listener : listeners.values())
		{
			listener .onNotify(event, data);
		}
	}

	public void notifyAll(NodeNotify event)
	{
		notifyAll(event, "");
	}

	// *********************** Channel stuff 
	
	public void join(String strData)
	{
		join(strData, "", false, "", false);
	}

	public void joinPrivate(String strData)
	{
		join(strData, "", true, "", false);
	}

	public void join(String strData, String strMode, Boolean blnPrivate, String strCat, Boolean blnShow)
	{
		// Nothing is sent before the server has confirmed the login.
		if (!isLogged())
			return;

		StringParser sp = new StringParser(strData);
		String strChannel = sp.GetToken().trim();
		String strPass = sp.GetToken();

		// A leading '#' is stripped, so "#lobby" and "lobby" request the same room.
		if (strChannel.length() > 0 && strChannel.charAt(0) == '#')
			strChannel = strChannel.substring(1);

		// The channel tab may be active
		if (sendGui(CCNotify.ccnActivate, strChannel))
		{
			// The GUI already had this room open, so no request is sent and the auto-join queue
			// moves to its next room.
			checkAutoJoin(); 
			return;
		}

		// Under a parental lock, rooms with mode A are refused with a message.
		if (!s.ParentalLock.isEmpty() && Base.isMode(strMode, "A"))
		{
			sendGui(CCNotify.ccnMessage, StringParser.Tokens("SC_CHAT_76"));
			return;
		}

		// An empty password falls back to the one stored for the room.
		if (strPass.isEmpty()) 
			strPass = rooms.get(strChannel, "password");
			
		// For a mode-k room with no known password, the GUI is asked for one, unless the stored
		// OwnerStatus is set for that room.
		if ((Base.isMode(strMode, "k") && strPass.isEmpty() && !rooms.getBoolean(strChannel, "OwnerStatus")))
		{
			sendGui(CCNotify.ccnPassword, strChannel);
			return;
		}

		// Join 
		Log.debug("join: %s private=%s", strChannel, blnPrivate);  
		// Tokens: room, password, false, "0", category.
		String strJoin = StringParser.Tokens(strChannel, strPass, false, "0", strCat);

		// Private rooms go out as request 330 and public ones as 303. Incoming code 303 messages
		// are routed to SetJoinData.
		if (blnPrivate)
			sendRequest(330, strJoin);
		else
			sendRequest(303, strJoin);

		FJustJoinedTime = Utils.now();
		FJustJoined = strChannel;
	}

	public void openPrivateRoom(String strRoom, String strData)
	{
		sendRequest(328, StringParser.Tokens(s.getNick(), strRoom, strData));
	}
	
	public void getChannelInfo(String strChannel)
	{
		sendRequest(309, strChannel);
	}

	public void SetJoinData(String strData)
	{
		sendGui(CCNotify.ccnJoin, strData);
	}

	/**
	 * Handles a code-309 room record, as asked for by getChannelInfo. It reads name, users and
	 * topic, then mode, max users and message count, updating the listed channel or adding a new
	 * one, and then signals ccnListEnd.
	 */
	public void SetChannelData(String strData)
	{
		StringParser sp = new StringParser(strData);
		String strChannel = sp.GetToken();
		int intUsers = sp.GetTokenInt();
		String strTopic = sp.GetToken();

		Channel chan = ChannelList.getInstance().getItem(strChannel);
		if (chan != null)
		{
			chan.users = intUsers;
			chan.desc = strTopic;
			chan.mode = sp.GetToken();
			chan.maxUsers = sp.GetTokenInt();
			chan.nMessages = sp.GetTokenInt();
		}
		else
		{
			chan = new Channel();
			chan.users = intUsers;
			chan.desc = strTopic;
			chan.mode = sp.GetToken();
			chan.maxUsers = sp.GetTokenInt();
			chan.nMessages = sp.GetTokenInt();
			ChannelList.getInstance().addChannel(strChannel, chan);
		}
		sendGui(CCNotify.ccnListEnd);
	}

	public void SetRoomInfo(String strData)
	{
		sendGui(CCNotify.ccnRoomInfo, strData);
	}
	
	// *********************** Send message       
	
	public void AskForList(String strUser, String strUserMode, String strChannel, String strAddress, Integer intServerPort, Boolean blnServer)
	{
		// Only users whose mode has F, or a server, are asked through relay request 220 with the
		// "AL" prefix. For a user this also needs our own firewall test passed; otherwise
		// SC_CHAT_86 is shown. Any other user is only logged.
		if (Base.isMode(strUserMode, "F") || blnServer)
		{
			if (s.FirewallPassed || blnServer)
			{
				sendRequest(220, "AL" + strUser + StringParser.CH_SEP + strUserMode + "," + strChannel);
			}
			else
			{
				sendGui(CCNotify.ccnMessage, StringParser.Tokens("SC_CHAT_86", strUser));
			}
		}
		else
		{
			// Use file client to request the list
			Log.debug("AskForList: Using file client to request the list");
		}
	}

	/********************** Contacts stuff **************************/

	public void deleteFriend(String contact) 
	{
		// The master gets the friend list change as "-contact" with the current serial. The
		// contact is then sent F2, which RequestArrived handles as a removal.
		sendMasterMsg(217, StringParser.Tokens(s.getNick(), FriendsList.getInstance().Serial, "-" + contact, "<line>"));
		sendRequest(220, "F2" + contact);
	}

	/**
	 * Decodes a peer request relayed as code 206. The layout is a two-letter query, the sender,
	 * one data line, then an address line with address, port, flags and local address. Senders in
	 * the ignore list are dropped before dispatch.
	 */
	public void RequestArrived(String strRequest)
	{
		Profile profile = Profile.getInstance();
		String strMsg = "";
		String strQuery;
		String strUser;
		String strData;
		String strMode;

		StringParser sp = new StringParser(strRequest);

		strQuery = sp.GetChars(2); 
		strUser = sp.GetToken();
		strData = sp.GetLine();
		String strAddressData = sp.GetLine();
		sp = new StringParser(strAddressData);
		String strAddress = sp.GetToken();
		Integer intPort = sp.GetTokenInt();
		String strFlags = sp.GetToken();
		String strLocalAddress = sp.GetToken();
		
		if (User.isIgnored(strUser))
			return;

		sp = new StringParser(strData);

		Log.debug("NodeClient.RequestArrived: %s from %s  (flags=%s)", strQuery, strUser, strFlags);

		if (User.isIgnored(strUser))
		{
			Log.debug("NodeClient.RequestArrived: Ignored user: %s, issued a %s request", strUser, strQuery);
			return;
		}

		switch (strQuery)
		{
			case "CO": // Connect back
				if (!contacts.isIgnored(strUser)) 
				{
					Log.debug("RequestArrived: %s requested we make a connection back to them, flags=%s", strUser, strFlags);
					// Opens an outgoing peer connection to the sender's address, port and flags,
					// unless contacts ignores them.
					ConnectionManager.getInstance().connectToPeer(strUser, strAddress, "", intPort, strFlags, true);
				}
				break;

			case "MS": // Message arrived (conditional)
				Log.debug("NodeClient:: new message from %s, msg-timestamp: %s", strUser, s.LastMsgRead);
				// Answers through Msg (request 500) with an "HE" message carrying our nick and a
				// timestamp built from LastMsgRead.
				Msg("HE" + StringParser.Tokens(s.getNick(), Utils.encodeTimestampAfter(s.LastMsgRead, 1)));
				break;

			case "OF": // Offer File
				String strFile = sp.CopyToken();
				Log.debug("NodeClient::RequestArrived %s offered file : %s", strUser, strFile);

				// With ContactsSendOnly on, offers from non-contacts get a "NO" reply with
				// SC_NODE_89 and go no further.
				if (o.ContactsSendOnly && !User.isContact(strUser))
				{
					Log.warn("User denied as not in our Contacts: %s", strUser);
					sendRequest(220, "NO" + StringParser.Tokens(strUser, "SC_NODE_89"));
					return;
				}
				else
				{
					Boolean blnAllowed = User.isAllowed(strUser, Friend.AF_SENDFILE);
					EventInfo event = new EventInfo();
					event.type = EventInfo.EventType.etFile;
					event.User = strUser;
					event.Data = sp.toString();

					// Backslashes in the offered paths become forward slashes on systems other
					// than Windows.
					if (!OSUtils.isWindows())
					{
						event.Data = event.Data.replace("\\", "/");
					}	
					event.ExtraInfo = StringParser.Tokens(strAddress, strLocalAddress, intPort, strFlags);
					event.Time = Utils.now();

					// Without AF_SENDFILE permission, the offer waits in EventList. With it, the
					// offer goes to EventHistory, the files are requested at once through
					// requestFiles, and a notice is shown.
					if (!blnAllowed)
						EventList.addEvent(event);
					else
					{
						EventHistory.addEvent(event);
						requestFiles(strUser, strAddress, strLocalAddress, intPort, strFlags, sp.toString());
						sendGui(CCNotify.ccnNotificationEvent, StringParser.Tokens(strUser, String.format("SC_NODE_08", strUser) + ": " + strFile));
					}
				}
				break;

			case "WM": 
				if (!User.isIgnored(strUser))
				{
					EventInfo event = new EventInfo();
					event.type = EventInfo.EventType.etWall;
					event.User = strUser;
					event.Time = Utils.now();
					event.silent = true;
					event.Data = sp.GetToken();

					TagValues tags = new TagValues();
					// The wall post keeps its message id and post/edit flags as tags in ExtraInfo.
					// The event is queued silently.
					tags.add("messageId", sp.GetToken());
					tags.add("isPost", sp.GetTokenBool());
					tags.add("isEdit", sp.GetTokenBool());
					event.ExtraInfo = tags.toString();
					EventList.addEvent(event);
				}
				break;

			case "NO": // Notification
				strMsg = sp.GetToken();
				sendGui(CCNotify.ccnNotificationEvent, StringParser.Tokens(strUser, strMsg));
				break;

			case "OL": // Offer File list (When we do a GetList and they reply)
				Log.debug("NodeClient::RequestArrived %s OFFERED their Files LIST (when we asked)", strUser);
				
				// A file client in list-get mode is obtained for the sender. If it is not
				// connecting, SC_NODE_85 is shown and the list is not requested.
				P2PFileClient client = DownloadManager.getInstance().getFileClient(strUser, strAddress, strLocalAddress, intPort, strFlags, DownloadManager.CODE_LISTGET);
				
				if (!client.isConnecting())
				{
					sendGui(CCNotify.ccnNotificationEvent, StringParser.Tokens(strUser, "SC_NODE_85"));
					return;
				}				
				
				client.requestList("");
				client.setFuture(new P2PFileClient.FileTransferFuture() 
				{	
					@Override
					public void onTransferError(FileTransfer transfer) 
					{
						Log.debug("NodeClient:: Error getting the list from " + strUser);
					}

					@Override
					public void onTransferComplete(FileTransfer transfer) 
					{
						// The list name gets the sender's nick in front unless it already starts
						// with it, and ".ftmeta" is added for meta lists. For example, "files"
						// from user1 opens as "user1 files".
						String strList = transfer.tags.get("list");
						if (!strList.startsWith(strUser))
							strList = strUser + " " + strList;
												
						if (transfer.tags.getBoolean("isMeta"))
							strList += ".ftmeta";
						sendGui(CCNotify.ccnOpenList, strList); 
					}

					@Override
					public void onServerReady() 
					{
						// Once the peer's server is ready, a pending transfer for the user is
						// tried first. Only if checkTransferReady returns false is the local queue
						// checked.
						if (!DM.checkTransferReady(strUser, client))
							DM.checkLocalQueue(strUser, client);									
					}	
				});
					
				break;

			case "AL": // Ask for our file LIST
				Log.debug("NodeClient::RequestArrived %s ASKed for our LIST", strUser);
				// Our list is offered unless the "#default" contact disallows it. Even then,
				// friends with AF_SHARED permission still get it; anyone else receives a "NO" with
				// SC_NODE_86.
				Boolean blnDisallowMyFiles = contacts.getBoolean("#default", "DisallowMyFiles");
				if (!blnDisallowMyFiles || (User.isFriend(strUser) && User.isAllowed(strUser, Friend.AF_SHARED)))
				{
					DM.offerList(strUser);
				}
				else
				{
					Log.warn("NodeClient::RequestArrived  NO PERMISSIONS allowed for %s to get our LIST", strUser);
					sendRequest(220, "NO" + StringParser.Tokens(strUser, "SC_NODE_86"));
				}
				break;

			case "FL": // Is marking us as friend
				// A request from someone already in our friend list is accepted at once with an F1
				// carrying our image hash. Otherwise a sound plays and an etFriend event is
				// queued.
				if (User.isFriend(strUser))
				{
					Log.info("Friend request automatically granted to %s", strUser);
					sendRequest(220, "F1" + strUser + StringParser.CH_SEP + s.ImageHash);
				}
				else if (!User.isIgnored(strUser))
				{
					sendGui(CCNotify.ccnPlaySound, o.Sound.Friend);
					EventInfo event = new EventInfo();
					event.type = EventInfo.EventType.etFriend;
					event.User = strUser;
					event.Time = Utils.now();
					event.ExtraInfo = sp.GetToken();
					EventList.addEvent(event);
				}
				break;

			case "F1": // Addded us as friend
				// The image hash that follows is passed to addFriend, which may update the
				// contact's AvatarHash.
				if (!User.isFriend(strUser))
				{
					sendGui(CCNotify.ccnNotificationEvent, StringParser.Tokens(strUser, String.format("SC_NODE_09", strUser)));
					String strHash = sp.GetToken();
					addFriend(strUser, strHash);
				}
				break;

			case "F2": // removed from friends
				if (User.isFriend(strUser))
				{
					// The removal is saved and reported to the master as "-user" before the
					// friends view is refreshed.
					FriendsList.getInstance().deleteFriend(strUser);
					FriendsList.getInstance().save();
					sendMasterMsg(217, StringParser.Tokens(s.getNick(), FriendsList.getInstance().Serial, "-" + strUser + "\r\n"));
					sendGui(CCNotify.ccnShowFriends);
				}
				break;

			case "IV": // invitation 
				String strChan, strNode, strIP;
				Boolean blnDcc, blnPrivate, blnPrivateChat;
				int nPort;

				strChan = sp.GetToken();
				Log.debug("NodeClient::Invitation from %s to join %s", strUser, strChan);

				// The invitation is dropped when invites are disabled and the sender lacks
				// AF_INVITES, when the sender is ignored, or when the room is already joined
				// through either chat client type.
				if ((o.DisableInvites && !User.isAllowed(strUser, Friend.AF_INVITES)) ||
						User.isIgnored(strUser) ||
						FTNChatClient.isJoined(strChan) ||
						P2PChatClient.isJoined(strChan))
					return;

				sendGui(CCNotify.ccnPlaySound, o.Sound.System);

				strNode = sp.GetToken();
				strIP = sp.GetToken();
				nPort = sp.GetTokenInt();
				strFlags = sp.GetToken();
				blnPrivate = sp.GetTokenBool();
				blnDcc = sp.GetTokenBool();
				blnPrivateChat = sp.GetTokenBool();
				String strLocalIP = sp.GetToken();
				
				// The remaining data is imported as tags, and the fixed fields overwrite them.
				// PrivateChat is taken from the token only when the imported tags don't already
				// hold true, and in that case PC_Owner names the inviter.
				TagValues joinTags = new TagValues(TagValues.Import(sp.toString()));

				joinTags.set("Channel", strChan);
				joinTags.set("Pass", "<invited>");
				joinTags.set("Host", strNode);
				joinTags.set("HostAddress", strIP);
				joinTags.set("HostLocalAddress", strLocalIP);
				joinTags.set("HostPort", nPort);
				joinTags.set("Private", blnPrivate);
				if (joinTags.getBoolean("PrivateChat") == false)
				{
					joinTags.set("PrivateChat", blnPrivateChat);
					if (blnPrivateChat)
						joinTags.set("PC_Owner", strUser);
				}
				joinTags.set("DCC", blnDcc);
				joinTags.set("flags", strFlags);

				// Contacts with AllowInvites join at once. Otherwise an etInvite event is queued
				// whose ExtraInfo is the inviter for a private chat, or the room name.
				if (contacts.getBooleanProperty(strUser, "AllowInvites"))
				{
					Log.debug(".... user is always allowed to invite to chats, joining directly");
					sendGui(CCNotify.ccnJoin, joinTags.toString());
				}
				else
				{
					EventInfo event = new EventInfo();
					event.type = EventInfo.EventType.etInvite;
					event.User = strUser;
					event.Data = joinTags.toString();
					event.ExtraInfo = blnPrivateChat ? strUser : strChan;
					event.Time = Utils.now();
					EventList.addEvent(event);
				}

				break;

			case "AS": // Ask for remote server
				if (User.isBanned(strUser))
					return;
				strMode = "";
				// Answers with GS, marked F while our firewall test has not passed, plus our magic
				// number.
				if (!s.FirewallPassed)
					strMode = "F";
				sendRequest(220, "GS" + StringParser.Tokens(strUser, strMode, s.MagicNumber));
				break;

			case "GS": // Set remote server
				// Keeps the granted server under the sender's magic number, then tells every
				// listener to re-check servers.
				ServerInfo server = new ServerInfo();
				server.User = strUser;
				server.Address = strAddress;
				server.Port = intPort;
				strMode = sp.GetToken();
				server.Firewalled = Base.isMode(strMode, "F");
				server.GrantedTime = Utils.now();

				String strMagic = sp.GetToken();
				ServerAccessList.getInstance().addServer(strMagic, server);
				notifyAll(NodeNotify.nnCheckServer);
				sendGui(CCNotify.ccnPlaySound, o.Sound.System);
				break;

			case "KI": // server kick
				// Only a kick for a known magic number removes the server and alerts the user.
				strMagic = sp.GetToken();
				if (ServerAccessList.getInstance().containsKey(strMagic))
				{
					ServerAccessList.getInstance().deleteServer(strMagic);
					notifyAll(NodeNotify.nnCheckServer);

					sendGui(CCNotify.ccnMessage, StringParser.Tokens("SC_NODE_31", strUser));
					sendGui(CCNotify.ccnPlaySound, o.Sound.Error);
				}
				break;

			case "SU": // Search user
				// Banned users, disabled searches and a closed file server end the request.
				// Otherwise a user without an entry gets a new ServerUser.
				sp.GetToken(); // unused token
				strMode = sp.GetToken();

				if (User.isBanned(strUser))
					return;

				if (o.NoSearch)
				{
					Log.debug("RequestArrived: (SU) Searchs disabled, disallow search users");
					return;
				}

				if (s.ServerClosed)
				{
					Log.debug("NodeClient.RequestArrived (SU): File Sever Closed");
					return;
				}

				if (strMode.equals("2"))
					Log.debug("RequestArrived: SU: Queue file requested, slot granted.");

				ServerUser su = ServerUserList.getInstance().getItem(strUser);
				if (su == null)
				{
					su = new ServerUser();
					ServerUserList.getInstance().addUser(strUser, su);

					if (!User.isAllowed(strUser, Friend.AF_CONNECTIONS) && (o.MaxUserConnections > 0))
					{
						Log.debug("RequestArrived: (SU) User %s reached max allowed connections: leaving.", strUser);
						return;
					}
				}
				break;

			case "RT": // Rating arrived
				Log.debug("Nodeclient: rating arrived: " + sp.toString());
				// The rating is added to our profile and saved before the notice is shown.
				double nRating = sp.GetTokenDouble();
				
				profile.addRating(nRating, strUser);
				profile.save();
				sendGui(CCNotify.ccnNotificationEvent, StringParser.Tokens(strUser, "SC_NODE_91", nRating));
				break;
				
			case "GB": // Guestbook entry arrived
				profile.addGuestbookEntry(sp.GetToken(), strUser);
				profile.save();
				
				sendGui(CCNotify.ccnNotificationEvent, StringParser.Tokens(strUser, "SC_NODE_92"));
				break;
				
			case "PF": // profile arrived 
			{
				// The whole remaining data is kept as the profile before the enable flag is read.
				// A disabled profile only shows SC_NODE_93.
				String profileData = sp.toString();
				Boolean blnEnable = sp.GetTokenBool();
				
				if (!blnEnable)
				{
					sendGui(CCNotify.ccnNotificationEvent, StringParser.Tokens(strUser, "SC_NODE_93"));
					return;
				}
				
				// With profile notifications off, the profile opens at once. Otherwise it is
				// queued as a non-silent etProfile event.
				if (!o.ShowNotificationsForProfiles)
				{
					sendGui(CCNotify.ccnOpenProfile, profileData);
					return;
				}
				
				EventInfo event = new EventInfo();
				event.type = EventInfo.EventType.etProfile;
				event.User = strUser;
				event.Time = Utils.now();
				event.silent = false;
				event.Data = profileData;
				
				EventList.addEvent(event);
				break;	
			}
				
			case "PR": // profile request 
			{
				// Answers with PF and our own profile data.
				String profileData = profile.getProfileData();			
				sendRequest(220, "PF" +
				StringParser.Tokens(strUser, profileData));
				break;
			}
			case "TY": // Typing notification
				sendGui(CCNotify.ccnUserTyping, StringParser.Tokens(strUser, sp.GetToken()));
				break;
				
			case "MR": // Message read
				Log.debug("Nodeclient: user read message  " + strUser);
				sendGui(CCNotify.ccnMessageRead, StringParser.Tokens(strUser, sp.GetToken()));				
				break;
		}
	}

	/**
	 * Requests each offered file from the sender. strFileData is a token list of filename and size
	 * pairs, and each pair becomes a request tagged offered=true. If the file client is not
	 * connecting, SC_NODE_84 is shown and nothing is requested.
	 */
	public void requestFiles(String strUser, String strAddress, String strLocalAddress, int intPort, String strFlags, String strFileData) 
	{
		P2PFileClient client = DM.getFileClient(strUser, strAddress, strLocalAddress, intPort, strFlags, DownloadManager.CODE_SEND);
		StringParser sp = new StringParser(strFileData);

		if (!client.isConnecting())
		{
			sendGui(CCNotify.ccnNotificationEvent, StringParser.Tokens(strUser, "SC_NODE_84"));
			return;
		}

		int x = 0;
		while (sp.hasnext())
		{
			String strFile = sp.GetToken();
			long lBytes = sp.GetTokenLong();

			TagValues request = new TagValues();
			
			if (!OSUtils.isWindows())
				strFile = strFile.replace("\\", "/");
					
			request.add("filename", strFile);
			request.add("offered", true);
			request.add("size", lBytes);

			client.requestFile(request);
			x++;
		}
	}
	

	public void addFriend(String strUser, String strHash)
	{
		// The new friend is flagged as changed and saved. The master is told with "+user" and the
		// encoded flags, and then asked through CheckFriends for the current friend status.
		Friend frnd = FriendsList.getInstance().addFriend(strUser);
		frnd.Changed = true;
		FriendsList.getInstance().save();
		sendMasterMsg(217, StringParser.Tokens(s.getNick(), FriendsList.getInstance().Serial, "+" + strUser, frnd.EncodeFlags() + "\r\n"));

		CheckFriends();

		// AvatarHash is replaced only for an existing contact whose stored hash differs from a
		// non-empty received one.
		if (!strHash.isEmpty() && contacts.exist(strUser) && !contacts.get(strUser, "AvatarHash").equals(strHash))
		{
			contacts.put(strUser, "AvatarHash", strHash);
		}
	}

	/*************** Server Communication ***************/
	
	public void sendMasterMsg(Integer intMsg, String strData)
	{
		// Wraps the inner code through Base.codeRequest and sends it as request 235. For example,
		// sendMasterMsg(215, nick) goes out as a 235 request whose data starts with the coded 215.
		sendRequest(235, Base.codeRequest(intMsg) + strData);
	}

	public void RoomSettings(String strRoom, String strData)
	{
		sendMasterMsg(327, StringParser.Tokens(s.getNick(), strRoom, strData));
	}

	public void RoomInfo(String strRoom)
	{
		sendRequest(329, strRoom);
	}

	public void UserMode(String strData)
	{
		sendRequest(203, strData);
	}

	public void Msg(String strData)
	{
		sendRequest(500, strData);
	}

	public void WelcomeInfoArrived(String strData)
	{
		// The first token names the room, and the rest goes to the listener registered under that
		// name.
		StringParser sp = new StringParser(strData);
		String strChan = sp.GetToken();
		notify(strChan, NodeNotify.nnWelcome, sp.toString());
	}

	public void PublicChannelCreated(String strChan)
	{
		sendGui(CCNotify.ccnRoomCreated, strChan);
	}

	public void MsgHeadersArrived(String strData)
	{
		StringParser sp = new StringParser(strData);
		// The first token is dropped, and the rest goes to the "*Messages" listener.
		sp.GetToken(); // unused
		notify("*Messages", NodeNotify.nnMesHeaders, sp.toString());
	}

	public void AdminRoomsData(String strData)
	{
		sendGui(CCNotify.ccnAdminRoomData, strData);
	} 

	public void MsgTextArrived(String strData)
	{
		StringParser sp = new StringParser(strData);
		sp.GetToken(); // unused
		notify("*Messages", NodeNotify.nnMessageText, sp.toString());
	}

	public void OpenPrivateChat()
	{
		Log.debug("NodeClient.OpenPrivateChat");
		if (EventList.count() > 0)
		{}
	}

	public void WeHaveMail()
	{
		// Queues an etMessage event with no user.
		EventInfo event = new EventInfo();
		event.type = EventInfo.EventType.etMessage;
		event.User = "";
		event.Time = Utils.now();
		EventList.addEvent(event);
	}

	/**
	 * Runs on the timer thread every minute and always acts through s.nodeClient, which after a
	 * disconnect is the replacement instance.
	 */
	public static void Tick()
	{
		s.nodeClient.notifyAll(NodeNotify.nnTick);
		s.nodeClient.PingServer();
		FTNChatClient.verifyChatClients();
		P2PChatClient.PingChatServers();

		// Auto away
		if (!s.AutoAway && o.Chat.AutoAway)
			if ((s.onlineStatus == 0) && (Utils.SecondsElapsed(s.nodeClient.idleTime()) > 600))
			{
				// Only a user who is online (status 0), idle for over 600 seconds and has
				// Chat.AutoAway enabled is switched to away (1). AutoAway records this, so
				// resetIdleTime undoes only the automatic change.
				Log.debug("Setting AUTO-AWAY");
				s.onlineStatus = 1;
				s.AutoAway = true;
				s.nodeClient.sendGui(CCNotify.ccnOnlineStatus);
			}

		// Picks up the auto-join queue when no join has been taken from it for over 30 seconds.
		if (s.nodeClient.needAutojoin())
			s.nodeClient.checkAutoJoin();
	}

	public void FirewallTest()
	{
		// The "testFW" property turns the test off completely, including the ConnectionManager
		// notice.
		if (s.properties.getBoolean("testFW"))
		{
			Log.debug("----------------- SKIP FirewallTest");
			return;
		}

		Log.debug("----------------- FirewallTest");

		// Only the first pass sends request 232, records the time, sets both firewall flags and
		// tells both chat client types about the mode change.
		if (!s.FirewallPassed)
		{
			Log.debug("NodeClient.FirewallTest: passed");
			sendRequest(232);
			s.LastFWTest = Utils.now();

			s.FirewallPassed = true;
			s.LastFirewallPassed = true;

			Log.debug("NodeClient.FirewallTest: telling chats");

			FTNChatClient.NotifyFWModeChange();
			P2PChatClient.NotifyFWModeChange();
		}

		// ConnectionManager is told on every call that is not skipped.
		ConnectionManager.notifyFirewall();
	}

	/**
	 * Brings a mode string in line with onlineStatus. Status 1 sets a and status 3 sets b, and
	 * each flag is removed in any other status, so status 2 clears both. A null mode counts as
	 * empty.
	 */
	public static String getStatusModeString(String mode)
	{
		if (mode == null)
			mode = "";

		if (s.onlineStatus == 1)
			mode = Base.setMode(mode, "a");
		else
			mode = Base.resetMode(mode, "a");

		if (s.onlineStatus == 3)
			mode = Base.setMode(mode, "b");
		else
			mode = Base.resetMode(mode, "b");

		return mode;
	}

	public void requestFirewallTest()
	{
		sendRequest(245);
		Log.debug("NodeClient.requestFirewallTest");
	}	

	public void ChangePassword(String strOld, String strNew)
	{
		// The old and new passwords are sent only as hashes. The plain values stay held until the
		// code-705 answer reaches PasswordChange.
		FOldPass = strOld;
		FNewPass = strNew;
		sendMasterMsg(705, StringParser.Tokens(s.getNick(), FastCrypt.HashStr(strOld), FastCrypt.HashStr(strNew)));
	}

	public void RequestPublicRoomCreation(String strRoom, String strCat, String strFlags)
	{
		sendMasterMsg(301, StringParser.Tokens(s.getNick(), strRoom, "", 0, 0, strCat, strFlags));
	}

	public void DeletePublicRoom(String strRoom)
	{
		sendMasterMsg(302, strRoom);
	}

	public void PasswordChange(String strParam)
	{
		StringParser sp = new StringParser(strParam);
		String strResult = sp.GetToken();
		// Result "1" stores the AuthHash that follows and saves Status. "2" and "3" only show
		// their notices, and any other value shows nothing.
		switch (strResult)
		{
			case "1" :
				sendGui(CCNotify.ccnNotificationEvent, StringParser.Tokens("<System>", "SC_NODE_11"));
				s.AuthHash = sp.GetToken();
				Status.save();
				break;
			
			case "2" :
				sendGui(CCNotify.ccnNotificationEvent, StringParser.Tokens("<System>", "SC_NODE_12"));
				break;
				
			case "3" :
				sendGui(CCNotify.ccnNotificationEvent, StringParser.Tokens("<System>", "SC_NODE_13"));
				break;
		}
		// Both held passwords are overwritten whatever the result.
		FNewPass = "            ";
		FOldPass = "            ";
	}

	/**
	 * Time of the last user action. Tick compares it against 600 seconds for auto-away, and
	 * ServerControl reports it.
	 */
	Timestamp idleTime = Utils.now();

	public void resetIdleTime()
	{
		idleTime = Utils.now();

		// Only an automatic away is undone. An away chosen by the user has AutoAway false and
		// stays.
		if (s.AutoAway && (s.onlineStatus == 1))
		{
			Log.debug("Returning from AUTO-AWAY");
			s.AutoAway = false;
			s.onlineStatus = 0;
			s.nodeClient.sendGui(CCNotify.ccnOnlineStatus);
		}
	}

	public Timestamp idleTime()
	{
		return idleTime;
	}

	/**
	 * Handles a code-701 command: an operator token, then KICK, USER or LOG. Answers go back to
	 * the operator as master message 221, addressed with code 310 plus the room token. Any other
	 * command does nothing, and exceptions are only logged.
	 */
	public void ServerControl(String strRequest)
	{
		StringParser sp = new StringParser(strRequest);
		String strOp = sp.GetToken();
		String strCmd = sp.GetToken();
		try
		{
			switch (strCmd)
			{
				case "KICK":
					sendGui(CCNotify.ccnKick, sp.toString());
					// The kick is shown before disconnecting, and listeners are told to close
					// afterwards.
					disconnect();
					notifyAll(NodeNotify.nnClose);
					break;

				case "USER":
				{
					String strChans = "";
					// Away takes precedence over Busy, and Busy over Invisible.
					String strMode = s.Away ? "Away" : (s.Busy ? "Busy" : (s.Invisible ? "Invisible" : "Online"));
					// Lists every room joined through each FTN chat client, one per line.
					for (FTNChatClient client: FTNChatClient.ChatClientList)
					{
						for (String room: client.getListeners())
						{
							strChans += "  .....#" + room + "\n";
						}
					}

					String strChan = sp.GetToken();
					// A collection is requested before the memory figures are read.
					System.gc();
					String strResult = "-- Online stats for " + o.User.Nick
							+ "\n  Slots: " +  DownloadManager.getInstance().slotsString()
							+ "\n  Port:  " +  o.ServerPort
							+ "\n  " + DM.getTransfersInfo()
							+ String.format("\n  Total DL: %s (%s)  - UL: %s (%s)",
									Utils.readableNumber(s.TotalDLFiles.longValue()),
									Utils.readableFileSize(s.TotalDLBytes.longValue()),
									Utils.readableNumber(s.TotalULFiles.longValue()),
									Utils.readableFileSize(s.TotalULBytes.longValue())
							)
							+ String.format("\n  Firewall passed=%s,  Status=%s", s.FirewallPassed, strMode)
							+ String.format("\n  Java version: %s  (%s) - %d bits",
									System.getProperty("java.version"),
									System.getProperty("java.class.version"),
									System.getProperty("os.arch").equals("x86") ? 32 : 64
							)
							+ String.format("\n  Java home: %s, %s", 
									System.getProperty("java.home"),
									System.getProperty("java.vendor")
							)
							+ String.format("\n  Operating System:  %s (%s)",
									System.getProperty("os.name"),
									System.getProperty("os.version")
							)
							+ String.format("\n  Core version:  %s", Utils.getRbTok("BUILD")+"."+Utils.getRbTok("TYPE"))
							+ String.format("\n  Memory used: %s,  JVM: %s,  Total Ram: %s",
									Utils.readableFileSize(Utils.getUsedMemory()),
									Utils.readableFileSize(Utils.getJVMMemory()),
									Utils.readableFileSize(Utils.getTotalRam())
							)
							+ "\n  App  home: " + s.homedir
							+ "\n  Data home: " + s.home 
							+ "\n  Locale: " + Locale.getDefault() + "    Local time:  " + Utils.getChatHour()
							+ "\n  Theme: " + o.GraphicTheme + "       Minimalist: " + o.MiniLayout + "   profile: " + o.Profile.Enabled
							+ "\n  Graphics pipeline: " + s.GraphicsPipeline
							+ "\n  Last action: " + Utils.readableDistanceOfTime(idleTime)
							+ "  at #" + FLastChatFocus 
							+ "\n  Channels: \n" + strChans;

					sendMasterMsg(221, StringParser.Tokens(strOp, Base.codeRequest(310) + strChan, strResult, 0));
					break;
				}
				case "LOG":
				{
					String strChan = sp.GetToken();
					// The size falls back to 20 when no valid number is given.
					Integer size = sp.GetTokenIntDef(20);
					String filename = Status.getInstance().home + "Norlenix.log";
					String strLogTail;
					// The log tail is sent only when LogGet allows it; otherwise a refusal text is
					// sent.
					if (o.LogGet)
						strLogTail = Utils.getLogTail(filename, size);
					else
						strLogTail = "<h3>Sorry, Not allowed to see my logs</h3>";

					sendMasterMsg(221, StringParser.Tokens(strOp, Base.codeRequest(310) + strChan, strLogTail, 0));
					break;
				}	
			}
		}
		catch (Exception e)
		{
			Log.error(e);
		}
	}

	public void ServerSplitJoin(String strRequest)
	{
		StringParser sp = new StringParser(strRequest);
		String strChan = sp.CopyToken();
		notify(strChan, NodeNotify.nnSplitJoin, sp.toString());
	}

	public void PingServer()
	{
		sendRequest(Base.SR_DUMMY);
	}

	/***********************Variuos ************************/

	public void RequestStats(String strData)
	{
		sendRequest(701, strData);
	}

	public void RequestDCC(String strUser, String strChan)
	{
		// Marked F while our firewall test has not passed.
		String strMode = s.FirewallPassed ? "" : "F";
		sendRequest(220, StringParser.Tokens(strUser, strMode, strChan));
	}

	public void RequestFriend(String strUser)
	{
		// Not sent while the "hb" property is set. Our image hash follows the nick.
		if (!s.properties.getBoolean("hb"))
			sendRequest(220, "FL" + strUser + StringParser.CH_SEP + s.ImageHash);
	}

	public void CheckFriends()
	{
		Log.debug(">>>>>>>>>>>>  CheckFriends");
		sendMasterMsg(215, s.getNick());
	}

	public void setTag(String strTag, String strValue)
	{
		sendMasterMsg(213, StringParser.Tokens(s.getNick(), strTag, strValue));
	}

	public void AutoJoinRooms()
	{
	 	// Queues favourite rooms marked Join. SecureDirect rooms are left out once
	 	// AutoJoinSDCRooms has run, because that method already queued them.
	 	for (Object room : rooms)
	 	{
	 		if (rooms.getBoolean(room, "Favourite") &&
	 			rooms.getBoolean(room, "Join") &&
	 			!(rooms.getBoolean(room, "SecureDirect") && FAutoJoinSDCDone))
	 		{
	 			String strRoom = rooms.getName(room);
	 			autojoinRooms.add(strRoom);
	 		}
	 	}

	 	// The queue starts two seconds later on a separate timer task.
	 	Utils.RunLater(2000, new TimerTask() {
			@Override
			public void run() {
				checkAutoJoin();
				} });
	}

	public void AutoJoinSDCRooms()
	{
		// Runs only once per client instance. It queues favourite SecureDirect rooms marked Join
		// and starts the queue at once.
		if (FAutoJoinSDCDone)
		{
			return;
		}

	 	for (Object room : rooms)
	 	{
	 		if (rooms.getBoolean(room, "Favourite") &&	 			
	 			rooms.getBoolean(room, "Join") &&
	 			rooms.getBoolean(room, "SecureDirect"))
	 		{
	 			String strRoom = rooms.getName(room);
	 			autojoinRooms.add(strRoom); 
	 		}
	 	}
	 	FAutoJoinSDCDone = true;
	 	checkAutoJoin();
	}

	/**
	 * Per instance, so the new client created by disconnect queues SecureDirect rooms again.
	 * FCurrentAutoJoin is the room being joined from the queue, and MessageJoinRequest compares
	 * against it.
	 */
	private Boolean FAutoJoinSDCDone = false;
	private String FCurrentAutoJoin = "";
	private Timestamp FLastAutoJoin = Utils.now();

	public String CurrentAutoJoin()
	{
		return FCurrentAutoJoin;
	}

	public Boolean isAutoJoin()
	{
		return !autojoinRooms.isEmpty();
	}

	private Boolean needAutojoin()
	{
		// True when rooms are queued and more than 30 seconds have passed since the last one was
		// taken.
		return (!autojoinRooms.isEmpty() && (Utils.SecondsElapsed(FLastAutoJoin) > 30));
	}

	public void checkAutoJoin()
	{
		// Takes the head room and starts its join. The next room is taken when MessageJoinRequest
		// sees this room's code-333 message, when the GUI already has the room open, or by Tick
		// after 30 seconds.
		FCurrentAutoJoin = "";

		if (autojoinRooms.isEmpty())
			return;

		String strRoom = autojoinRooms.get(0);
		autojoinRooms.remove(0);

		FCurrentAutoJoin = strRoom;
		FLastAutoJoin = Utils.now();

		Log.debug("NodeClient::AutoJoinRooms    #%s", strRoom);

		// A room the GUI already has open is skipped, and the next one is taken at once.
		if (sendGui(CCNotify.ccnActivateQuery, strRoom))
		{
			checkAutoJoin(); 
			return;
		}

		// Ownership means the stored owner equals our nick.
		boolean blnOwner = rooms.get(strRoom, "owner").equals(s.getNick());
		boolean bPrivate = rooms.getBoolean(strRoom, "Private");

		if (rooms.getBoolean(strRoom, "SecureDirect"))
		{
			if (blnOwner)
			{
				// As owner of a SecureDirect room, the P2P chat server is started if
				// ConnectionManager is not running and a server port is set. The server then hosts
				// the room.
				if (!ConnectionManager.isStarted() && o.ServerPort > 0)
				{
					ConnectionManager.init(s.getNick(), o.ServerPort);
					P2PChatServer.start();
				}
				P2PChatServer server = P2PChatServer.getInstance();
				server.HostRoom(strRoom);
			}

			// An owner with no keyIP, or with a key that fails Verify, gets a new key. If
			// generating it throws, this room is dropped and the next one is tried.
			if (blnOwner && (rooms.get(strRoom, "keyIP").isEmpty() ||
					             !SecureChatKey.Verify(rooms.get(strRoom, "key"))))
			{
				Log.warn("AutoJoinRooms: The KEY to #%s is Empty or Invalid, generating a new one!", strRoom);
				SecureChatKey key = new SecureChatKey(strRoom);

				try
				{
					key.Generate(strRoom, rooms.getBoolean(strRoom, "keyIncludeAdmins"));
				}
				catch (Exception ex)
				{ 
					Log.error("NodeClient::AutoJoinRooms Error generating key: " + ex.getMessage());
					checkAutoJoin(); 
					return;
				}
			}

			// The join tags start from the room's stored tags, take host details from the key
			// fields, and are marked DCC and AutoJoin.
			TagValues joinTags = new TagValues(rooms.getTags(strRoom));

			joinTags.set("Channel", strRoom);
			joinTags.set("Pass", rooms.get(strRoom, "keyPassword"));
			joinTags.set("Host", rooms.get(strRoom, "owner"));
			joinTags.set("HostAddress", rooms.get(strRoom, "keyIP"));
			joinTags.set("HostLocalAddress", rooms.get(strRoom, "keyLocalIP"));
			joinTags.set("HostPort", rooms.get(strRoom, "keyPort"));
			joinTags.set("DCC", true);
			joinTags.set("AutoJoin", true);
			sendGui(CCNotify.ccnJoin, joinTags.toString());
		}
		else if (bPrivate)
		{
			// An owner reopens a private room through request 328 with its stored tags; anyone
			// else joins with request 330.
			if (blnOwner)
				openPrivateRoom(Utils.getChannelName(strRoom), rooms.getTags(strRoom));
			else
				joinPrivate(strRoom);
		}
		else
		{
			join(strRoom);
		}
	}

	/**
	 * Updates only friends already in FriendsList. A change from offline to online may resume
	 * downloads when AutoResume is set. For alert contacts it also shows a notice, at most once
	 * every 1800 seconds.
	 */
	private void Updatefriend(String strUser, String strMode, String strAddress, String strLocalAddress, int port, String status, String room)
	{
		if (User.isIgnored(strUser))
			return;

		Friend frnd = FriendsList.getInstance().getItem(strUser);
		 if (frnd != null)
		 {
		 	Boolean blnAlert = !frnd.Online;
		 	frnd.Online = true;
		 	frnd.Away = Base.isMode(strMode, "a");
		 	frnd.Busy = Base.isMode(strMode, "b");
		 	frnd.statusLine = status;
		 	frnd.currentRoom = room;

		 	contacts.AutoSave = false;
		 	contacts.put(strUser, "LastSeen", Utils.now());

		 	// The User record is created the first time address details arrive.
		 	if (frnd.User == null) 
		 	{
		 		frnd.User = new User();
		 	}

		 	frnd.User.Address = strAddress;		
		 	frnd.User.LocalAddress = strLocalAddress;
		 	frnd.User.Mode = strMode;
		 	frnd.User.ServerPort = port;
		 	
		 	if (blnAlert && o.AutoResume)
		 	{
		 		DM.CheckDownloadsFromPeer(strUser, strAddress, strLocalAddress, port, strMode);
		 	}
		 	if (blnAlert && contacts.isAlert(strUser))
		 	{
		 		if (Utils.SecondsElapsed(frnd.LastAlert) > 1800)
		 		{
		 			sendGui(CCNotify.ccnNotificationEvent, StringParser.Tokens(strUser , String.format("SC_NODE_27", strUser)));
		 			sendGui(CCNotify.ccnUpdateFriends);
		 			frnd.LastAlert = Utils.now();
		 		}
		 	}
		 }
	}

	/**
	 * The first character selects the format. '+' is one friend coming online with positional
	 * tokens, '-' is one friend leaving, and '1' is a full list of tag records. The friends view
	 * is refreshed in every case.
	 */
	public void FriendsInfoArrived(String strData)
	{
		StringParser sp = new StringParser(strData);
		String strQuery = sp.GetChars(1);
			switch (strQuery.charAt(0))
			{
				case '+':  // Client arrived signal, 
					String strUser = sp.GetToken();
					String strMode = sp.GetToken();
					String strStatus = sp.GetToken();
					String strRoom = sp.GetToken();
					String strAddress = sp.GetToken();
					int port = sp.GetTokenInt();
					String strLocalAddress = sp.GetToken();
					
					Updatefriend(strUser, strMode, strAddress, strLocalAddress, port, strStatus, strRoom);
					break;
	
				case '-':  // Client leaves
					strUser = sp.GetToken();
					// LastSeen is written even for a user who is not in the friends list.
					Friend frnd = FriendsList.getInstance().getItem(strUser);
					contacts.AutoSave = false;
					contacts.put(strUser, "LastSeen", Utils.now());
					if (frnd != null)
					{
						frnd.Online = false;
						frnd.Away = false;
					}
					break;
					
				case '1':
					// Every friend is marked offline first, so friends missing from the list stay
					// offline. Friends without a contact entry get one, and contacts are saved
					// once after the loop.
					FriendsList.getInstance().SetOffline();
					contacts.AutoSave = false;
					while (sp.hasnext())
					{
						TagValues friend = new TagValues(sp.GetToken());
						strUser = friend.get("name");
						strMode = friend.get("mode");
						strStatus = friend.get("statusLine");
						strRoom = friend.get("currentRoom");
						
						strAddress = friend.get("Address");
						port = friend.getInt("ServerPort");
						strLocalAddress = friend.get("AddressLocal");

						Updatefriend(strUser, strMode, strAddress, strLocalAddress, port, strStatus, strRoom);

						if (!contacts.exist(strUser))
						{
							Log.debug("NodeClient::FriendsInfoArrived  adding friend as contact: " + strUser);
							contacts.put(strUser, "1", true);
						}
					}
					contacts.save();
					break;
			}
			
			sendGui(CCNotify.ccnShowFriends);
	}

	/**
	 * Answers code 215 with request 216: nick, serial, one tag per friend mapping the name to its
	 * encoded flags, "<line>", then the referrals. FriendsListRestore reads the same layout back.
	 */
	public void UploadFriendsList()
	{
		TagValues refList = new TagValues();
	
		for (Map.Entry thisEntry : FriendsList.getInstance().friends.entrySet())
		{ 
			String key = (String)thisEntry.getKey();
			Friend value = (Friend)thisEntry.getValue();
			refList.add(key, value.EncodeFlags());
		}
	
		String strResult = StringParser.Tokens(s.getNick(), FriendsList.getInstance().Serial, refList.toString(), "<line>", FriendsList.getInstance().FriendsReferals);
		sendMasterMsg(216, strResult);
	}

	public void FriendsListRestore(String strData)
	{
		Log.debug("FriendsListRestore: data arrived, size=" + strData.length());
		StringParser sp = new StringParser(strData);
		FriendsList fl = FriendsList.getInstance();
		// The current friends are discarded and rebuilt from the received tags.
		fl.friends.clear();
		fl.Serial = sp.GetTokenInt();
		String strLine = sp.GetLine();
		TagValues refList = new TagValues(strLine);
		
		contacts.AutoSave = false;
		Boolean blnNeedSave = false;
		for (int x = 0; x < refList.count(); x++)
		{
			// Each tag gives name and flags; names are trimmed and missing contacts are created.
			String strFlags = refList.tag(x)[1]; 
			String strUser = refList.tag(x)[0].trim(); 
			Friend f = new Friend(); 
			f.DecodeFlags(strFlags);
			fl.addFriend(strUser, f);
			if (!contacts.exist(strUser))
			{
				Log.debug("NodeClient::FriendsListRestore  adding friend as contact: " + strUser);
				contacts.put(strUser, "1", true);
				blnNeedSave = true;
			}
		}
				
		if (blnNeedSave)
			contacts.save();
		
		// Whatever follows the tag line becomes the referrals text.
		fl.FriendsReferals = sp.toString();

		// The serial is stored as one less than the value received before saving.
		fl.Serial--;
		fl.save();
		Log.debug("FriendsListRestore: total friends: " + fl.count());
		sendGui(CCNotify.ccnShowFriends);
	}

	public void SetVisible(Boolean blnVisible)
	{
		// Request 203 carries "VI" when visible and "IN" otherwise.
		s.Visible = blnVisible;
		if (blnVisible)
			sendRequest(203, "VI");
		else
			sendRequest(203, "IN");
	}

	public void Search(String strData)
	{
		sendRequest(400, strData);
	}

	public void SearchResults(String strData)
	{
		notifyAll(NodeNotify.nnSearchResults, strData);
	}

	private String FLastChatFocus = "";

	public void ChatAttention(String strData)
	{
		Log.debug("NodeClient::ChatAtttention to " + strData);
		notifyAll(NodeNotify.nnChatAttention, strData);
		FLastChatFocus = strData;
	}
	
	public void FindSources(Integer intCRC, long intFileSize, String strExt)
	{
		sendRequest(413, StringParser.Tokens(intCRC, intFileSize, strExt.toUpperCase(), "4"));
	}

	public void SendRemoteUser(String strServerID, String strData)
	{
		sendRequest(210, strServerID + StringParser.CH_SEP + strData);
	}

	public void AskUser(String strData)
	{
		sendRequest(220, strData);
	}

	public void RequestFileServer(String strUser, Integer nRatio, String strFlags, Integer nID)
	{
		sendRequest(220, "FS" + StringParser.Tokens(strUser, nRatio, strFlags, nID));
	}

	public void RequestQueuedFileServer(String strUser, Integer nRatio, String strFlags, Integer nID, Integer nTicket) 
	{
		sendRequest(220, "FS" + StringParser.Tokens(strUser, "RQ", nTicket, nRatio, strFlags, nID));
	}

	public void RequestFile(String strUser, String strFile)
	{
		sendRequest(220, "FS" + StringParser.Tokens(strUser, "RF", strFile));
	}

	public void UserSharing(Integer intFiles, Integer intSizeMb)
	{
		// The counts are stored in Status before being sent as request 234.
		s.SharedFiles = intFiles;
		s.SharedFilesSize = intSizeMb;
		sendRequest(234, StringParser.Tokens(intFiles, intSizeMb));
	}

	/**
	 * Writes a server-sent HTML page under ExePath "pages/" in blocks. The tokens are the page
	 * name, a two-character flag string and the text. A first flag of '1' starts the page afresh,
	 * and a second flag of '1' marks the last block and sends the file path to the GUI.
	 */
	public void HTMLFileArrived(String strData)
	{
		StringParser sp = new StringParser(strData);
		String strFile = sp.GetToken();
		String strFlags = sp.GetToken();
		
		Boolean blnFirst = strFlags.charAt(0) == '1';
		Boolean blnDone = strFlags.charAt(1) == '1';
		String strText = sp.GetToken();
		
		String strFilePath = s.ExePath + "pages/" + strFile + ".html";

		BufferedWriter writer;
		File file = new File(strFilePath);
		// Names that resolve outside the pages folder are refused. For example, "../x" gives
		// "pages/../x.html", whose canonical path lies beside pages, so nothing is written.
		if (!isInsideFolder(new File(s.ExePath + "pages/"), file))
		{
			Log.warn("NodeClient.HTMLFileArrived: page name outside the pages folder: %s", strFile);
			return;
		}
		// later blocks are appended to the page written so far
		boolean blnAppend = !blnFirst && file.exists();

		try
		{
			// FileWriter appends when blnAppend is true and otherwise truncates, so a first block
			// replaces any old page.
			writer = new BufferedWriter(new FileWriter(strFilePath, blnAppend));
			try
			{
				if (blnAppend)
					writer.append(strText);
				else 
					writer.write(strText);

			 }
			 finally
			 {
			     if (writer != null)
			     	 writer.close();
			 }
		}
		catch (IOException e)
		{
			Log.error(e);
		}

		if (blnDone)
		{
			Log.debug("NodeClient.HTMLFileArrived info arrived");
			sendGui(CCNotify.ccnHtmlArrived, strFilePath);
		}
	}

	/**
	 * Compares canonical paths, so ".." parts and links are resolved first. The trailing separator
	 * stops a sibling such as "pages2" from matching "pages". A failure to resolve counts as
	 * outside.
	 */
	private static boolean isInsideFolder(File folder, File file)
	{
		try
		{
			String base = folder.getCanonicalPath() + File.separator;
			return file.getCanonicalPath().startsWith(base);
		}
		catch (IOException e)
		{
			return false;
		}
	}

	/**
	 * Handles code 333. When the room matches the current auto-join (ignoring case), the queue
	 * moves on. Otherwise the messages open in the GUI and the auto-join marker is cleared.
	 */
	public void MessageJoinRequest(String strData)
	{
		StringParser sp = new StringParser(strData);
		String strRoom = sp.GetToken();

		if (!strRoom.equalsIgnoreCase(FCurrentAutoJoin))
		{
			sendGui(CCNotify.ccnOpenMessages, strData);
			FCurrentAutoJoin = "";
		}
		else
		{
			checkAutoJoin();
		}
	}
	
	@Override
	public void ServerResult(Integer intCode, String strCommand)
	{
        // A 403 stops retries, disconnects and sends the user to the wizard. A 404 only ends
        // connecting and retrying. Other codes go to the base client.
        switch (intCode)
        {
            case 403: // authentication failed
                Log.warn("NodeClient.ServerResult: AUTHENTICATION FAILED at %s", FCode);
                s.RetryServer = false;
                disconnect();
                sendGui(CCNotify.ccnMessage, "SC_NODE_34");
                sendGui(CCNotify.ccnShowWizard);
                break;
            case 404:
                s.Connecting = false;
                s.RetryServer = false;
                break;
            default:
    			super.ServerResult(intCode, strCommand);

    			break;
        }
	}
	
	@Override
	public void ProccessMessage(Integer intCode, String strRequest)
	{
		// Dispatches each numbered server message. Codes not listed, and SR_QUIT after it stops
		// retries, go to the base client.
		switch (intCode)
		{
			case 104: // user logged
				Log.debug("NodeClient: User Logged: %s, Request=%s", s.getNick(), strRequest);
				s.LastFirewallPassed = false;
				setLogged();
				if (strRequest.length() > 0)
					try
					{
						// The third character of the request is the user level; for example, "xx3"
						// gives level 3. A non-digit leaves the level unchanged.
						s.UserLevel = Integer.parseInt(strRequest.substring(2, 3));
					}
					catch (NumberFormatException e)
					{
						
					}
				sendGui(CCNotify.ccnLogged);
				// After login the chat clients are checked, and FirstConnect is cleared.
				FTNChatClient.CheckClients();
				FirstConnect = false;
				break;

			case 106: // abort
				Log.debug("NodeClient: Server request we ABORT");
				disconnect();
				break;

			case 160: // redirection
				Log.debug("NodeClient: Redirection Request");
				// The GUI is told before the base client redirects.
				sendGui(CCNotify.ccnRedirect, "");
				Redirect(strRequest);
				break;
				
			case 206:
				RequestArrived(strRequest);
				break;

			case 215:
				UploadFriendsList();
				break;

			case 216:
				FriendsListRestore(strRequest);
				break;

			case 231:
				sendGui(CCNotify.ccnNotice, strRequest);
				break;

			case 236: // own IP address
				s.FOwnIP = strRequest;
				break;

			// These codes are accepted and deliberately do nothing.
			case 237:
			case 240:
			case 315:
			case 413:
			case 415:
			case 420:
			case 512:
			case 707:
				break;

			case 241: // node list data
				Log.debug("NodeList data arrived. Length: %d'", strRequest.length());
				// A non-empty node list is stored encrypted with FastCrypt in data/nodelist.dat.
				if (!strRequest.isEmpty())
					FastCrypt.EncryptStringToFile(strRequest, s.home + "data/nodelist.dat", "mynodes");
				break;

			case 244: // properties
				Log.debug("NodeClient:  properties arrived from Reg, length=" + strRequest.length());
				// Properties are replaced and saved only when they differ. A "plock" tag sets the
				// parental lock that ListChannels and join enforce.
				if (!s.properties.toString().equals(strRequest))
				{
					s.properties = new TagValues(strRequest);
					if (s.properties.tagExists("plock"))
						s.ParentalLock = s.properties.get("plock");
					Status.save();
				}
				break;

			case 250:
				FriendsInfoArrived(strRequest);
				break;

			case 300:
				ListChannels(strRequest);
				break;

			case 301:
				PublicChannelCreated(strRequest);
				break;

			case 303:
			    SetJoinData(strRequest);
				break; 

			case 309:
				SetChannelData(strRequest);
				break;

			case 310:
				WelcomeInfoArrived(strRequest);
				break;

			case 325:
				ListChannelsUpdate(strRequest);
				break;
				
			case 326:
				ListChannelCategories(strRequest);
				break;

			case 329:
				SetRoomInfo(strRequest);
				break;

			case 333:
				MessageJoinRequest(strRequest);
				break; 
					
			case 340:
				AdminRoomsData(strRequest);
				break;

			case 400:
				SearchResults(strRequest);
				break;
				
			case 502:
				MsgHeadersArrived(strRequest);
				break;

			case 504:
				MsgTextArrived(strRequest);
				break;

			case 508:
				WeHaveMail();
				break;

			case 600: // node stats
				// Three counts are read in order: search files, search size, total users. The time
				// is recorded and the timeout flag cleared.
				StringParser sp = new StringParser(strRequest);
				s.SearchFiles = sp.GetTokenInt();
				s.SearchSize = sp.GetTokenInt() ;
				s.TotalUsers = sp.GetTokenInt();
				FLastServerTime = Utils.now();
				s.Timedout = false;
				break;

			case 701:
				ServerControl(strRequest);
				break; 
			
			case 705:
				PasswordChange(strRequest);
				break; 

			case 708:
				HTMLFileArrived(strRequest);
				break; 

			case 730:
				ServerSplitJoin(strRequest);
				break;

			case Base.SR_QUIT:
				s.RetryServer = false;
				// falls through to the base client

			default:
				super.ProccessMessage(intCode, strRequest);
		}
	}

	/**
	 * Gets two counts: got and total for ccnListing, got and channel count for ccnListEnd, and got
	 * and 0 for ccnListUpdate.
	 */
	public interface NodeListCallback
	{
		void onCallback(CCNotify code, Integer num, Integer num2);
	}

	/**
	 * The returned value reaches sendGui's callers, where true means the GUI handled the request.
	 */
	public interface NodeClientCallback
	{
		Boolean onCallback(CCNotify code, String strRequest);
	}
}
