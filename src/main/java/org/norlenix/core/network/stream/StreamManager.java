/*
 * Routes stream traffic and tracks peer connections for stream transfers through one shared
 * instance. Streams register under an integer id; incoming messages and blocks are looked up by
 * that id, blocks being cached by block id before the stream is notified, and unknown ids are
 * logged and dropped. connect either reuses an operative connection, records a newly connected
 * one, or puts the peer on a pending list that setConnected later turns into a StreamConnection.
 * Rooms hold per-peer StreamUser entries added and removed by room id.
 */
package org.norlenix.core.network.stream;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;

import org.norlenix.core.model.User;
import org.norlenix.core.network.ConnectionManager;
import org.norlenix.core.network.P2PConnection;
import org.norlenix.core.util.Log;
import org.norlenix.core.util.TagValues;

/**
 * This class implements a global singleton responsible of controlling the
 * transmission of streams among the peers that are subscribed to a same stream.
 * 
 */

public class StreamManager {

    static final StreamManager instance = new StreamManager();

    public static StreamManager getInstance() {
        return instance;
    }

    final ConnectionManager CM = ConnectionManager.getInstance();

    // users per room that are able to receive or send streams

    private final ConcurrentHashMap<String, ConcurrentHashMap<String, StreamUser>> roomusers = new ConcurrentHashMap<>(); // <strRoomId,<PeerId,StreamUser>>

    // open connections to remote peers
    private final ConcurrentHashMap<String, StreamConnection> connections = new ConcurrentHashMap<>(); // <PeerId, StreamConnection>

    public void messageArrived(String peerId, int streamID, TagValues tags) {
        P2PStream mgr = streamMgrs.get(streamID);
        if (mgr == null) {
            Log.error("StreamManager::messageArrived  UNKNOWN stream ID: %d", streamID);
            return;
        }
        // Every request value reaches the default branch, so the stream always receives the tags.
        Integer nRequest = tags.getInt("request");
        switch (nRequest) {

            default:
                mgr.messageArrived(peerId, tags);
                break;
        }
    }

    public void blockArrived(String peerId, int dataType, int streamID, int nBlockId, ByteBuffer data) {
        P2PStream mgr = streamMgrs.get(streamID);
        if (mgr == null) {
            Log.error("StreamManager::blockArrived  UNKNOWN stream ID: %d", streamID);
            return;
        }

        // Cached before the callback so the stream can already find this block through getCache
        // when blockArrived runs; a repeated block id replaces the earlier buffer.
        mgr.getCache().put(nBlockId, data);

        mgr.blockArrived(peerId, dataType, nBlockId, data);
    }

    // notification that a pending connection to a peer has been established
    public void setConnected(String peerId, P2PConnection con) {
        // Only peers that connect put on the pending list are accepted here; a notification for
        // any other peer is ignored, and the pending entry is dropped once the connection is
        // stored.
        if (pendingConnections.contains(peerId)) {
            final StreamConnection scon = new StreamConnection(peerId, con);
            connections.put(peerId, scon);

            Log.debug("StreamManager: succesfully CONNECTED to %s, total = %d", peerId,
                    connections.size());

            pendingConnections.remove(peerId);
        }
    }

    public void setDisconnected(String peerId, Boolean intentional) {
        if (connections.containsKey(peerId)) {
            connections.remove(peerId);

            Log.debug("StreamManager: DISCONNECTED from %s, total = %d", peerId, connections.size());

        }
    }

    public void addProspectiveUser(String peer, User user, String strRoom) {
        // adds the user to the room's user list, creating the list if needed
        ConcurrentHashMap<String, StreamUser> users = roomusers.get(strRoom);
        // The room map is created on first use; adding the same peer again replaces its
        // StreamUser.
        if (users == null) {
            users = new ConcurrentHashMap<>();
            roomusers.put(strRoom, users);
        }

        final StreamUser suser = new StreamUser(peer, user);

        users.put(peer, suser);

    }

    public void deleteUser(String peer, String strRoom) {
        final ConcurrentHashMap<String, StreamUser> users = roomusers.get(strRoom);
        if (users != null)
            users.remove(peer);
    }

    private final ConcurrentHashMap<Integer, P2PStream> streamMgrs = new ConcurrentHashMap<Integer, P2PStream>();

    public void registerManager(int nStreamId, P2PStream mgr) {
        streamMgrs.put(nStreamId, mgr);
    }

    public void unregisterManager(int nStreamId) {
        streamMgrs.remove(nStreamId);
    }

    final List<String> pendingConnections = new ArrayList<>();

    public void connect(StreamUser user) {

        StreamConnection scon = connections.get(user.peer);
        // An existing connection is reused only while it reports operative; otherwise a fresh one
        // is requested and replaces the entry.
        if (scon != null && scon.connection.isOperative()) {
            Log.debug("StreamManager::connect  found already an operative connection to :%s",
                    user.peer);
            return;
        }
        // The user's firewall flag is passed as the mode string "F", or as an empty string when it
        // is false.
        P2PConnection con = CM.connectToPeer(user.peer, user.IP, user.LocalIP, user.Port,
                user.isFW ? "F" : "", false);

        if (con == null) {
            Log.warn("StreamManager::connect  Connection was not possible, aborting.");
            return;
        }

        if (con.isConnected()) {
            scon = new StreamConnection(user.peer, con);
            connections.put(user.peer, scon);

            Log.debug("StreamManager::connect adding EXISTING connection to %s, total = %d",
                    user.peer, connections.size());

        } else {
            // Not connected yet: setConnected creates the StreamConnection when the link comes up.
            pendingConnections.add(user.peer);
        }

    }

}
