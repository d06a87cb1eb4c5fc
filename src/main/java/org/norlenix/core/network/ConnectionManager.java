/*
 * Keeps one shared registry of peer connections and routes the packets that arrive on them. Client
 * callbacks are keyed by protocol, peer and client id, and server callbacks by protocol.
 * dataArrived parses text or binary headers and hands responses to the matching client, requests
 * to the protocol's server, and peer-level messages to quit handling or the node client. Static
 * init picks a free listening port, starts P2PListener, tries UPnP then NAT-PMP mappings and
 * reports firewall status through the registered CMCallback. connectToPeer reuses an operative
 * connection or opens a direct or passive one depending on both sides' firewall flags.
 */
package org.norlenix.core.network;

import java.io.IOException;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.TimerTask;
import java.util.concurrent.ConcurrentHashMap;

import org.norlenix.core.model.Options;
import org.norlenix.core.model.Status;
import org.norlenix.core.network.client.P2PClient;
import org.norlenix.core.network.client.P2PInstanceClient;
import org.norlenix.core.network.files.DownloadManager;
import org.norlenix.core.others.NATUtils;
import org.norlenix.core.others.natpmp.NatPmpException;
import org.norlenix.core.util.Log;
import org.norlenix.core.util.StringParser;
import org.norlenix.core.util.TagValues;
import org.norlenix.core.util.Utils;

public class ConnectionManager {

  /**
   * Created at class load; the static shutdown works on this instance's connection list.
   */
  static ConnectionManager instance = new ConnectionManager();

  public static ConnectionManager getInstance() {
    return instance;
  }

  /**
   * Data-type codes read from the second header field in both dataArrived methods; a DT_STREAM
   * packet matches no case in either switch and has no effect.
   */
  public final int DT_RESPONSE = 1,
                   DT_REQUEST = 2,
                   DT_PEER = 3,
                   DT_STREAM = 4;

  public final int SERVER_TOKEN = DT_RESPONSE,
                   sizeofInt = 4;

  /**
   * Per-protocol request handlers; isPeer lets checkConnection and setDisconnected ask whether a
   * server still serves a peer.
   */
  public interface ServerCallBack {
    Boolean onAuthenticate(String peerId, int clientId, TagValues tags);
    void onDataArrived(String peerId, int clientId, TagValues tags);
    void onBinaryDataArrived(String peerId, int clientId, int nRequest, ByteBuffer data);
    void onDisconnection(String peerId);
    boolean isPeer(String peerId, int clientId);
  }

  public interface ClientCallBack {
    void onDataArrived(TagValues tags);
    void onBinaryDataArrived(int nRequest, ByteBuffer data);
    void onConnection(P2PConnection con);
    void onDisconnection(Boolean intentional);
    void onReconnection();
    String getPeerId();
    int getProtocol();
    P2PClient getClient();
  }

  /**
   * Single status listener; notifyFirewall calls it with cmConStatus and "1" or "0".
   */
  public interface CMCallback {
    Boolean onCallback(CMNotify cmNotify, String data);
  }
                          
  public enum  CMNotify {
    cmConStatus
  };
    
  
  /**
   * Static, so the last register call replaces any earlier consumer and the static notifyFirewall
   * can reach it.
   */
  private static CMCallback FCallback = null;
  
  public void register(CMCallback consumer) {
    FCallback = consumer;
  }
  public final int NIO_BUFFER_SIZE = 262144; // 2^18 bytes
  /**
   * Set by init even when no listener is started; shutdown does nothing while it is false.
   */
  private static boolean FStarted = false;

  /**
   * Synchronized list: iteration must hold the list's lock, as isConnected and getConnection do,
   * and getConnections hands out this live list.
   */
  List<P2PConnection> connections = Collections.synchronizedList(new ArrayList<P2PConnection>());
  /**
   * Keys are "protocol|peer|id", e.g. protocol 8, peer "p1", id 3 → "8|p1|3"; adding the same key
   * replaces the earlier callback.
   */
  private final ConcurrentHashMap<String, ClientCallBack> clients = new ConcurrentHashMap<>();
  private final ConcurrentHashMap<Integer, ServerCallBack> servers = new ConcurrentHashMap<>();
  
  
  public void addClient(int Protocol, String peer, int id, ClientCallBack client) {
    clients.put(Protocol+"|"+peer+"|"+id, client);
  }
  
  public void removeClient(int Protocol, String peer, int id) {
    clients.remove(Protocol+"|"+peer+"|"+id);
  }
  
  /**
   * Drops the peer's connection only when no client callback has that peer id and no server claims
   * it; dataArrived uses this after failed authentication.
   */
  public void checkConnection(String peer, int clientID) {
    for (ClientCallBack client:clients.values()) 
       if(peer.equals(client.getPeerId())) 
          return;
       
    for (ServerCallBack server:servers.values()) 
       if(server.isPeer(peer, clientID)) 
          return;
    
    P2PConnection con = getConnection(peer);
    if (con!=null) {
      Log.debug("CM: Unused connection to %s: removing", peer);
      removeConnection(con);
    }
  }
  
  public void addConnection(P2PConnection con) {
    connections.add(con);
  }
  
  public void registerServer(int Protocol, ServerCallBack server) {
    servers.put(Protocol, server);
  }

  /**
   * Builds a fresh list on every call from the callbacks whose protocol is CT_CHAT.
   */
  public List<P2PClient> getChatClients() {
    List<P2PClient> result = new ArrayList<>();
    for (ClientCallBack client:clients.values()) 
       if (client.getProtocol()==Base.CT_CHAT)
          result.add(client.getClient());

    return result;
  }
  
  
  /**
   * When ServerPort is positive, probes upward from myPort until no local listener answers; e.g.
   * 5000 taken, 5001 free → the listener uses 5001.
   */
  public static void init(String myId, int myPort) {
    Status s = Status.getInstance();
    Options o = Options.getInstance();

    if (o.ServerPort>0) {
      while (!isAvailable(myPort)) 
        ++myPort;

      // Compared with the stored ServerPort rather than the requested port, so any difference is
      // written back and Options saved.
      if (myPort!=o.ServerPort) {
        Log.warn("CM::init  requested port (%d) was not available, using from now on: %d", o.ServerPort, myPort);
        o.ServerPort = myPort;
        Options.save();
      }
      Log.debug("Starting the Connection Manager for %s on %s:%d", myId, s.FOwnIP, myPort);
      P2PListener.start(myPort);
    }
    FStarted = true;

    // Port mapping is skipped when the firewall test already passed, no listener runs, or the port
    // is 55555; the current status is then reported as is.
    if ((s.FirewallPassed)||(o.ServerPort<=0)||(o.ServerPort==55555))
      notifyFirewall();
    else
      setupPortMappings(myPort);
  }
  
  public static void notifyFirewall() {
    if (FCallback!=null)
      FCallback.onCallback(CMNotify.cmConStatus, Status.getInstance().FirewallPassed?"1":"0");
  }

  /**
   * Tries UPnP first and NAT-PMP only when UPnP returns false or throws; any UPnP exception counts
   * as failure, while NAT-PMP catches only NullPointerException and NatPmpException.
   */
  public static void setupPortMappings(int myPort) {
    String internalIP = Utils.getLocalIP();
    Log.debug("CM::setupPortMappings:  LOCAL IP = "+internalIP);

    NATUtils nat = new NATUtils();
    boolean success = false;

    try {
        success = nat.mapUPNP(internalIP, myPort);
    } catch (Exception e) {
        Log.error("Mapping UPNP port " + e);
    }

    if (!success) {
      Log.warn("cannot find UPNP devices");
      try {
        success = nat.mapPMP(myPort, myPort);
        if (!success) {
            Log.warn("cannot find NAT-PMP devices");
        }
      } catch (NullPointerException | NatPmpException e) {
            Log.error("Finding NAT-PMP devices " + e);
      }
    }

    Log.debug("setupPortMappings:  Setting UPNP/PMP mappings, result = "+(success ? "TRUE" : "FALSE"));
    Status s = Status.getInstance();
    // On success a firewall test is requested at once, plus a second one after 1000 ms if already
    // logged in without a passed test; when not logged in, FirewallPassed is simply set to true.
    if (success) {
      if (s.nodeClient.isLogged() && !s.FirewallPassed) {
        Utils.RunLater(1000, new TimerTask() {
          @Override
          public void run() {
            s.nodeClient.requestFirewallTest();
          }
        });
      }
      
      s.nodeClient.requestFirewallTest();
      if (!s.nodeClient.isLogged()) {
        s.FirewallPassed = true;
      }
      
    }

    // Reported whether or not a mapping succeeded.
    notifyFirewall();
  }


  /**
   * A port counts as free when connecting to it on localhost throws IOException; an accepted
   * connection means something already listens. The probe socket is closed in finally.
   */
  private static boolean isAvailable(int port) {
    Socket sct = null;
    try {
      sct = new Socket("localhost", port);
      return false;
    } catch (IOException e) {
      System.out.println("--------------Port "+port+" is available");
      return true;
    } finally {
      if (sct != null) {
        try {
          sct.close();
        } catch (IOException e) {}
      }
    }
  }

  /**
   * Returns false straight away with an empty nick. Otherwise it polls the local instance client
   * every 5 ms, up to 600 times (about 3 s plus overhead), and the result is true only if a
   * positive reply came within those tries.
   */
  public static boolean isAnotherInstanceRunning(int port, List<String> params) {
    Options o = Options.getInstance();
    if (o.User.Nick.isEmpty())
      return false;
    else {
      P2PInstanceClient ic = new P2PInstanceClient(o.User.Nick);
      ic.connect("127.0.0.1", "", port, "");

      int nTries = 0;
      while (!ic.isResponse() && nTries<600) {
        Utils.sleep(5);
        ++nTries;
      }
      // If the loop stopped by running out of tries, getResponse is never consulted.
      Boolean result = nTries<600 && ic.getResponse();
      Log.debug("CM::isAnotherInstanceRunning:  result=%s   (tries=%d)", result, nTries);

      if (result && !params.isEmpty()) {
        final TagValues tags = new TagValues();
        // Parameters become numbered tags starting at 1, e.g. ["a","b"] → p1=a, p2=b.
        int i=1;
        for (String p:params) 
          tags.add("p"+i++, p);

        Utils.RunInThread(new Runnable() {
          @Override
          public void run() {
            ic.sendParams(tags);
          }
        });

        // The send runs on another thread and is not joined; this 50 ms pause gives it time before
        // disconnect.
        Utils.sleep(50);
      }

      ic.disconnect();
      return result;
    }
  }

  public static boolean isStarted() {
    return FStarted;
  }

  /**
   * Exact, case-sensitive match on peerId.
   */
  public boolean isConnected(String peerId) {
    synchronized (connections) {
      for (P2PConnection con:connections) {
        if (con.peerId.equals(peerId))
          return true;
      }
    }
    return false;
  }

  public static void shutdown() {
    if (!FStarted)
      return;

    Log.debug("Shutting down connection manager, current connections: "+instance.connections.size());

    // Copying to an array lets the loop run without holding the list's lock; connections are
    // disconnected but left in the list.
    P2PConnection[] connections = instance.connections.toArray(new P2PConnection[0]);

    for (P2PConnection con:connections) {
      // SR_QUIT goes only to connected peers, but every connection is disconnected.
      if (con.isConnected())
        con.sendPeer(Base.SR_QUIT);

      con.disconnect();
    }

    P2PListener.close();
  }

  /**
   * con may be null; the status is then left alone, and null is still passed to each matching
   * client.
   */
  public void setConnected(String peerId, P2PConnection con) {
    if (con!=null)
      con.setStatus(P2PConnection.ConnectionStatus.csCONNECTED);

    for (ClientCallBack client:clients.values())
        if (peerId.equals(client.getPeerId()))
          client.onConnection(con);
  }

  /**
   * Ignored while the application is quitting or for a null peer; servers are asked with client id
   * 0.
   */
  public void setDisconnected(String peerId, Boolean intentional) {
    if (Status.getInstance().FQuitting || (peerId==null))
      return;
    
    Log.debug("CM::setDisconnected:  peer=%s,  intentional=%s", peerId, intentional);

    for (ClientCallBack client:clients.values())
        if (client.getPeerId().equals(peerId))
          client.onDisconnection(intentional);

    for (ServerCallBack server:servers.values())
        if (server.isPeer(peerId, 0))
          server.onDisconnection(peerId);
  }

  public void setReconnected(String peerId) {
    for (ClientCallBack client:clients.values())
        if (peerId.equals(client.getPeerId()))
          client.onReconnection();
  }

  public List<P2PConnection> getConnections() {
    return connections;
  }

  /**
   * First match in insertion order, or null when none exists.
   */
  public P2PConnection getConnection(String peerId) {
    synchronized (connections) {
      for (P2PConnection con:connections) {
        if (con.peerId.equals(peerId))
          return con;
      }
    }
    return null;
  }

  public String getIP(String peerId) {
    Options o = Options.getInstance();
    if (peerId.equalsIgnoreCase(o.User.Nick))
      return Status.getInstance().FOwnIP;
    
    P2PConnection con = getConnection(peerId);
    if (con!=null)
        return con.ip;
    
    return "0.0.0.0";
  }

  /**
   * Same lookup as getIP, with 0 when the peer has no connection.
   */
  public int getPort(String peerId) {
    Options o = Options.getInstance();
    if (peerId.equalsIgnoreCase(o.User.Nick))
      return o.ServerPort;

    P2PConnection con = getConnection(peerId);
    if (con!=null)
      return con.port;

    return 0;
  }


  /**
   * Taken out of the list before disconnecting.
   */
  public void removeConnection(P2PConnection con) {
    Log.debug("CM::removeConnection: %s", con.peerId);
    connections.remove(con);
    con.disconnect();
  }

  public void dataArrived(String peerId, String data) {
     P2PConnection p2p = getConnection(peerId);
       if (p2p==null) {
        Log.error("dataArrived:  unknown peer : %s, data = %s", peerId, data);
        return;
      }

    // Text packets start with three marker characters, then a header line of tokens in this order:
    // protocol, data type, client id, auth flag; the rest is parsed as tags.
    StringParser sp = new StringParser(data);
    sp.GetChars(3);
    StringParser header = new StringParser(sp.GetLine());  // Header fields
    int Protocol = header.GetTokenInt();
    int DataType = header.GetTokenInt();
    int clientId = header.GetTokenInt();
    Boolean isAuth = header.GetTokenBool();
    
    TagValues tags = new TagValues(sp.toString());

    switch (DataType) {
      case DT_RESPONSE:
        ClientCallBack client = clients.get(Protocol+"|"+peerId+"|"+clientId);
        if (client==null) {
          Log.error("ConnectionManager::dataArrived: client not found for user %s,  protocol: %d, data= %s", peerId, Protocol, data);
          return;
        }
        client.onDataArrived(tags);
        break;
      case DT_REQUEST:
        ServerCallBack server = servers.get(Protocol);
        if (server==null) {
          Log.error("ConnectionManager::dataArrived:  no server registered for protocol: "+Protocol);
          return;
        }

        // Authentication packets go only to onAuthenticate; on failure checkConnection drops the
        // connection unless some client or server still uses this peer.
        if (isAuth) {
          Boolean authPassed = server.onAuthenticate(peerId, clientId, tags);
          if (!authPassed) {
            Log.debug("ConnectionManager::dataArrived:Authenticate  %s did not pass Auth! for server type: %d", peerId, Protocol);
            checkConnection(peerId, 0);
          }
        }
        else
          server.onDataArrived(peerId, clientId, tags);

        break;
      // Peer-level packets carry a "request" tag: SR_QUIT closes and removes the connection, and
      // anything else passes the "sRequest" tag to the node client.
      case DT_PEER:
        int nRequest = tags.getInt("request");
        Log.debug("ConnectionManager::dataArrived: Peer2peer request  from "+peerId);
        switch (nRequest) {
          case Base.SR_QUIT:
            Log.debug("ConnectionManager:: Remote PEER is quitting, closing connection");
            removeConnection(p2p);
            return;
          default:
            Status.getInstance().nodeClient.RequestArrived(tags.get("sRequest"));
        }
        break;
    }
  }

  public void dataArrived(String peerId, ByteBuffer data) {
      P2PConnection p2p = getConnection(peerId);
      if (p2p==null) {
        Log.error("dataArrived (binary):  unknown peer : "+peerId);
        return;
      }

      // Binary header is 16 bytes, four ints in ByteBuffer's default big-endian order: protocol,
      // data type, client id, request; reading them advances data past the header.
      byte[] headerbytes = new byte[16];
      data.get(headerbytes);
      ByteBuffer header = ByteBuffer.wrap(headerbytes);

      int Protocol = header.getInt();
      int DataType = header.getInt();
      int clientId = header.getInt();
      int nRequest = header.getInt();


      switch (DataType) {
        case DT_RESPONSE:
          ClientCallBack client = clients.get(Protocol+"|"+peerId+"|"+clientId);
          if (client==null) {
            Log.error("ConnectionManager::dataArrived (binary): client not found for user %s,  protocol: %d, data= %s", peerId, Protocol, data);
            return;
          }

          // The slice starts at the payload, so the client sees position 0 as the first payload
          // byte; servers get the unsliced buffer positioned just after the header.
          data = data.slice();

          client.onBinaryDataArrived(nRequest, data);
          break;
        case DT_REQUEST:
          ServerCallBack server = servers.get(Protocol);
          if (server==null) {
            Log.error("ConnectionManager::dataArrived (binary):  no server registered for protocol: "+Protocol);
            return;
          }

          server.onBinaryDataArrived(peerId, clientId, nRequest, data);
          break;
      }
  }  
  
  /**
   * True only when the first three bytes, read as UTF-8, are "STR"; a packet shorter than three
   * bytes throws.
   */
  public boolean isStringData(byte[] packet) {
      byte[] id = new byte[3];
      System.arraycopy(packet, 0, id, 0, 3);
      String str = new String(id, Charset.forName("UTF-8"));
      return str.equals("STR");
  }
  
  
  /**
   * "F" marks us as behind a firewall; connectToPeer tests a peer's flags for the same letter.
   */
  public String getFlags() {
    Status s = Status.getInstance();
    String result = "";
    
    Log.debug("CM::getFlags: FW passed = "+s.FirewallPassed);
    
    if (!s.FirewallPassed) 
      result += "F";
    
    return result;
  }
  
  /**
   * Over a logged-in direct connection the request carries our nick; otherwise it names the target
   * peer and goes through the node client, and is dropped when there is none. Both append data,
   * "<line>", our IP, port, flags and local address.
   */
  public void sendRequest(String peerId, String sRequest, String data) {
    Status s = Status.getInstance();
    Options o = Options.getInstance();
    P2PConnection p2p = getConnection(peerId);
    
    if ((p2p!=null)&&p2p.isLogged) {
      Log.debug("[%s] CM::sendRequest: %s. sending directly", peerId, sRequest);
      sRequest += StringParser.Tokens(s.getNick(), data, "<line>", s.FOwnIP, o.ServerPort, getFlags(), DownloadManager.getLocalIpAddress());
      TagValues tags = new TagValues();
      tags.add("sRequest", sRequest);
      p2p.sendPeer(0, tags);
    }
    else {
      String request = sRequest + StringParser.Tokens(peerId, data, "<line>", s.FOwnIP, o.ServerPort, getFlags(), DownloadManager.getLocalIpAddress());

      Log.debug("[%s] CM::sendRequest: %s.  sending through FTNetwork", peerId, sRequest);
      if (s.nodeClient!=null)
        s.nodeClient.AskUser(request);
    }
  }

  /**
   * An existing operative connection is reused; a non-operative one is only removed from the list,
   * not disconnected, before a new one is made.
   */
  public P2PConnection connectToPeer(String peerId, String IP, String internalIP, int Port, String flags, Boolean connectback) {

    P2PConnection con = getConnection(peerId);

    if (con!=null) {
      Log.debug("ConnectionManager:: connection to %s FOUND.  Operative=%s", peerId, con.isOperative());
      con.cancelTimeoutEvents();

      if (con.isOperative()) {
        Log.debug("ConnectionManager::ConnectToPeer returning existing connection to "+peerId);
        return con;
      }

      connections.remove(con);
    }
    
    
    boolean blnPeerFw = Base.isMode(flags, "F");
    boolean blnMyFw = !Status.getInstance().FirewallPassed;
    // "Intranet" means the peer reports the same public IP as ours, which bypasses the firewall
    // checks.
    boolean blnIntranet = IP.equals(Status.getInstance().FOwnIP);

    if (!blnIntranet && blnPeerFw && blnMyFw) {
      Log.warn("ConnectionManager::ConnectToPeer: %s, we are both behind a firewall, can't connect", peerId);
      return null;
    }
    else if (!blnIntranet && blnPeerFw) { // (passive mode)
      // In passive mode we cannot be asked to connect back; otherwise an unconnected P2PConnection
      // is kept while a "CO" request asks the peer to connect to us.
      if (connectback) {
        Log.error("ConnectionManager::ConnectToPeer: %s, a Connection BACK was requested but peer is behind a firewall",peerId);
        return null;
      }
      Log.debug("ConnectionManager::ConnectToPeer: %s, Passive mode connection: asking through network", peerId);      
      con = new P2PConnection(peerId);
      sendRequest(peerId, "CO", "");     
    }
    else {
      Log.debug("ConnectionManager::ConnectToPeer: %s, connecting directly (%s:%d)", peerId, Utils.maskIP(IP), Port);
      con = P2PConnection.connect(peerId, IP, internalIP, Port, flags);
    }
    
    // A failed direct connect returns null and nothing is added to the list.
    if (con==null)
      return null;


    connections.add(con);

    return con;
  }
}
