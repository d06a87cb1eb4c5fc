/*
 * Stand-in for the outside servers the program talks to, which can't be had here: the
 * registration server (client type 1), the node (type 5) and the server that hosts network
 * rooms (FTN chat, type 8), in one program listening on 127.0.0.1 only.
 * It keeps accounts, friends lists, rooms and offline messages in its own data folder
 * (StandInStore), presence and room users in memory, relays requests between users (220 -> 206),
 * and sends the UDP <FW> firewall test to 127.0.0.1:<client port>.
 *
 * Start (after mvn -q -o compile dependency:build-classpath -Dmdep.outputFile=target/cp.txt):
 *   java -cp target/classes:$(cat target/cp.txt) org.norlenix.stubs.StandInServer
 *   [--data=DIR] [--reg-port=N] [--node-port=N] [--rooms-port=N]
 * or the environment NORLENIX_STANDIN_DATA, NORLENIX_STANDIN_REG_PORT, NORLENIX_STANDIN_NODE_PORT,
 * NORLENIX_STANDIN_ROOMS_PORT. Defaults: ~/.norlenix-standin/, 7443, 7444, 7445 (port 0: any free
 * port, see getRegPort/getNodePort/getRoomsPort; tests use new StandInServer(...).start() and stop()).
 * The program then takes NORLENIX_REG_SERVER=localhost:7443.
 */
package org.norlenix.stubs;

import java.io.File;
import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;

import org.norlenix.core.network.Base;
import org.norlenix.core.util.StringParser;
import org.norlenix.core.util.TagValues;

public class StandInServer {

    // the name clients are given for this machine (never the literal 127.0.0.1, see FTNChatClient)
    public static final String HOST = "localhost";

    public final StandInStore store;
    private final int[] ports;
    private final List<ServerSocket> listeners = new ArrayList<>();
    private final List<StandInConnection> connections = new ArrayList<>();
    private final Timer timer = new Timer("StandInTimer", true);

    // online node users and room host users, by lower-case nick
    final Map<String, NodeSession> nodeUsers = new HashMap<>();
    final Map<String, RoomHostSession> roomUsers = new HashMap<>();

    // users in each room (lower-case room -> lower-case nick -> session), and what a room keeps only while it is used
    final Map<String, LinkedHashMap<String, RoomHostSession>> members = new HashMap<>();
    final Map<String, Set<String>> gagged = new HashMap<>();
    final Map<String, TagValues> tempVars = new HashMap<>();
    final Map<String, StandInStore.Room> tempRooms = new HashMap<>();

    public StandInServer(File dataFolder, int regPort, int nodePort, int roomsPort) throws IOException {
        store = new StandInStore(dataFolder);
        ports = new int[] { regPort, nodePort, roomsPort };
    }

    public static void main(String[] args) throws Exception {
        String data = setting(args, "data", "NORLENIX_STANDIN_DATA", System.getProperty("user.home") + "/.norlenix-standin/");
        int reg = Integer.parseInt(setting(args, "reg-port", "NORLENIX_STANDIN_REG_PORT", "7443"));
        int node = Integer.parseInt(setting(args, "node-port", "NORLENIX_STANDIN_NODE_PORT", "7444"));
        int rooms = Integer.parseInt(setting(args, "rooms-port", "NORLENIX_STANDIN_ROOMS_PORT", "7445"));
        StandInServer server = new StandInServer(new File(data), reg, node, rooms);
        server.start();
        log("stand-in servers on 127.0.0.1: registration %d, node %d, rooms %d; data in %s",
                server.getRegPort(), server.getNodePort(), server.getRoomsPort(), new File(data).getAbsolutePath());
        Thread.currentThread().join();
    }

    private static String setting(String[] args, String name, String env, String def) {
        for (String arg : args) {
            if (arg.startsWith("--" + name + "=")) {
                return arg.substring(name.length() + 3);
            }
        }
        String value = System.getenv(env);
        return (value == null || value.isEmpty()) ? def : value;
    }

    public static void log(String format, Object... args) {
        System.out.println(new SimpleDateFormat("HH:mm:ss.SSS").format(new Date()) + " [stand-in] " + String.format(format, args));
    }

    public void start() throws IOException {
        InetAddress loopback = InetAddress.getByName("127.0.0.1");
        for (int i = 0; i < 3; i++) {
            ServerSocket listener = new ServerSocket(ports[i], 50, loopback);
            ports[i] = listener.getLocalPort();
            listeners.add(listener);
            final int kind = i;
            Thread thread = new Thread(() -> accept(listener, kind), "StandIn-" + ports[i]);
            thread.setDaemon(true);
            thread.start();
        }
    }

    public void stop() {
        timer.cancel();
        for (ServerSocket listener : listeners) {
            try {
                listener.close();
            } catch (IOException ex) {
                // closing anyway
            }
        }
        List<StandInConnection> open;
        synchronized (this) {
            open = new ArrayList<>(connections);
        }
        for (StandInConnection connection : open) {
            connection.close();
        }
    }

    public int getRegPort() {
        return ports[0];
    }

    public int getNodePort() {
        return ports[1];
    }

    public int getRoomsPort() {
        return ports[2];
    }

    private void accept(ServerSocket listener, int kind) {
        while (!listener.isClosed()) {
            try {
                Socket socket = listener.accept();
                StandInConnection connection;
                if (kind == 0) {
                    connection = new RegistrationSession(this, socket);
                } else if (kind == 1) {
                    connection = new NodeSession(this, socket);
                } else {
                    connection = new RoomHostSession(this, socket);
                }
                synchronized (this) {
                    connections.add(connection);
                }
                Thread thread = new Thread(() -> {
                    connection.run();
                    synchronized (this) {
                        connections.remove(connection);
                    }
                }, "StandIn-client-" + socket.getPort());
                thread.setDaemon(true);
                thread.start();
            } catch (IOException ex) {
                // listener closed
            }
        }
    }

    // node list text (registration 205 and 241): host SEP port
    public String nodeList() {
        return StringParser.Tokens(HOST, getNodePort());
    }

    public void later(int ms, Runnable task) {
        try {
            timer.schedule(new TimerTask() {
                @Override
                public void run() {
                    synchronized (StandInServer.this) {
                        task.run();
                    }
                }
            }, ms);
        } catch (IllegalStateException ex) {
            // stopped
        }
    }

    // the firewall test: a UDP datagram holding <FW> to the client's listen port on this machine
    public void firewallTest(int port) {
        if (port <= 0) {
            return;
        }
        try (DatagramSocket udp = new DatagramSocket(0, InetAddress.getByName("127.0.0.1"))) {
            byte[] data = "<FW>".getBytes();
            udp.send(new DatagramPacket(data, data.length, InetAddress.getByName("127.0.0.1"), port));
        } catch (IOException ex) {
            log("firewall test to port %d failed: %s", port, ex);
        }
    }

    /**
     * 220 relay: "Q" + target SEP rest from one user becomes 206 "Q" + sender SEP rest for the target,
     * with the sender's address line added when rest has none (a wall notice "WM" to "#room" goes to
     * each user in the room). Relays a target could miss while offline are kept with its account and
     * handed over at its next login.
     */
    public void relay(String sender, String addressLine, String data) {
        if (data.length() < 2) {
            return;
        }
        String query = data.substring(0, 2);
        StringParser sp = new StringParser(data.substring(2));
        String target = sp.GetToken();
        String rest = sp.toString();
        if (rest.indexOf(StringParser.CH_LINE) < 0) {
            rest += StringParser.CH_LINE + addressLine;
        }
        String out = query + sender + StringParser.CH_SEP + rest;

        // a wall notice to a room ("#room") goes to each user in that room
        if (query.equals("WM") && target.startsWith("#")) {
            for (String member : new ArrayList<>(members(target.substring(1)).keySet())) {
                if (!member.equalsIgnoreCase(sender)) {
                    relay(sender, addressLine, query + member + StringParser.CH_SEP + rest);
                }
            }
            return;
        }

        NodeSession session = nodeUsers.get(target.toLowerCase());
        if (session != null) {
            session.send(206, out);
            return;
        }
        RoomHostSession roomSession = roomUsers.get(target.toLowerCase());
        if (roomSession != null) {
            roomSession.send(206, out);
            return;
        }
        StandInStore.Account account = store.account(target);
        if (account != null && "FL F1 F2 GB RT NO WM MR".contains(query)) {
            account.pending.add(out);
            store.save();
        } else {
            log("relay %s from %s to %s dropped: not online", query, sender, target);
        }
    }

    // 250 presence of one user to every online user who has it in the friends list
    public void presence(NodeSession user, boolean online) {
        boolean visible = online && !Base.isMode(user.mode, "i");
        for (NodeSession other : nodeUsers.values()) {
            if (other == user || StandInStore.findKey(other.account.friends, user.account.nick) == null) {
                continue;
            }
            if (visible) {
                other.send(250, "+" + StringParser.Tokens(user.account.nick, user.mode, user.statusLine,
                        user.currentRoom, user.account.address, user.serverPort, user.localIP));
            } else {
                other.send(250, "-" + user.account.nick);
            }
        }
    }

    public StandInStore.Room room(String name) {
        StandInStore.Room room = store.room(name);
        return room != null ? room : tempRooms.get(name.toLowerCase());
    }

    public LinkedHashMap<String, RoomHostSession> members(String room) {
        return members.computeIfAbsent(room.toLowerCase(), k -> new LinkedHashMap<>());
    }

    public int userCount(String room) {
        LinkedHashMap<String, RoomHostSession> users = members.get(room.toLowerCase());
        return users == null ? 0 : users.size();
    }

    public static boolean isOwner(StandInStore.Room room, String nick) {
        return room.owner.equalsIgnoreCase(nick);
    }

    public static boolean isOperator(StandInStore.Room room, String nick) {
        return isOwner(room, nick) || StandInStore.containsIgnoreCase(room.ops, nick);
    }

    public void saveRoom(StandInStore.Room room) {
        if (store.room(room.name) == room) {
            store.save();
        }
    }

    // why a user can't enter a room, or null
    public String refused(StandInStore.Room room, String nick, String pass) {
        if (StandInStore.findKey(room.bans, nick) != null) {
            return "You are banned from #" + room.name;
        }
        if (!room.password.isEmpty() && !room.password.equals(pass) && !pass.equals("<invited>") && !isOperator(room, nick)) {
            return "Wrong password for #" + room.name;
        }
        if (room.maxUsers > 0 && userCount(room.name) >= room.maxUsers && !isOperator(room, nick)) {
            return "#" + room.name + " is full";
        }
        return null;
    }

    // GO/TO give/take ops, GH/TH give/take helper
    public void roomRole(StandInStore.Room room, String op, String user) {
        if (user.isEmpty()) {
            return;
        }
        List<String> list = op.endsWith("O") ? room.ops : room.helpers;
        StandInStore.removeIgnoreCase(list, user);
        if (op.startsWith("G")) {
            list.add(user);
        }
        saveRoom(room);
    }

    // room settings from the owner or an op (RoomProperties: 235/327, private rooms 327 to the room host)
    public void roomSettings(String name, String nick, TagValues tags) {
        StandInStore.Room room = room(name);
        if (room == null || !isOperator(room, nick)) {
            return;
        }
        if (tags.tagExists("topic")) {
            room.topic = tags.get("topic");
        }
        if (tags.tagExists("welcome")) {
            room.welcome = tags.get("welcome");
        }
        if (tags.tagExists("Theme")) {
            room.theme = tags.get("Theme");
        }
        if (tags.tagExists("password") || tags.tagExists("passworded")) {
            room.password = tags.getBoolean("passworded", true) ? tags.get("password") : "";
        }
        if (tags.tagExists("opList")) {
            room.ops = users(tags.get("opList"));
        }
        if (tags.tagExists("helperList")) {
            room.helpers = users(tags.get("helperList"));
        }
        if (tags.tagExists("bannedList")) {
            room.bans.clear();
            for (String ban : users(tags.get("bannedList"))) {
                StringParser sp = new StringParser(ban);
                room.bans.put(sp.GetToken(','), sp.toString());
            }
        }
        if (tags.tagExists("allowOutvites")) {
            room.mode = tags.getBoolean("allowOutvites") ? Base.setMode(room.mode, "i") : Base.resetMode(room.mode, "i");
        }
        if (tags.tagExists("Moderated")) {
            room.mode = tags.getBoolean("Moderated") ? Base.setMode(room.mode, "n") : Base.resetMode(room.mode, "n");
        }
        if (tags.tagExists("MsgsShowWelcome")) {
            room.mode = tags.getBoolean("MsgsShowWelcome") ? Base.setMode(room.mode, "w") : Base.resetMode(room.mode, "w");
        }
        if (tags.tagExists("allowLog")) {
            room.mode = tags.getBoolean("allowLog") ? Base.setMode(room.mode, "l") : Base.resetMode(room.mode, "l");
        }
        saveRoom(room);
    }

    private static List<String> users(String tokens) {
        List<String> result = new ArrayList<>();
        StringParser sp = new StringParser(tokens);
        while (sp.hasnext()) {
            String user = sp.GetToken().trim();
            if (!user.isEmpty() && !user.equals("<none>")) {
                result.add(user);
            }
        }
        return result;
    }

    // everyone out of a room that is deleted or closed (331)
    public void closeRoom(String name) {
        LinkedHashMap<String, RoomHostSession> users = members.remove(name.toLowerCase());
        if (users != null) {
            for (RoomHostSession user : users.values()) {
                user.rooms.remove(name.toLowerCase());
                user.send(331, name);
            }
        }
        dropRuntime(name);
    }

    // what a room keeps only while it has users
    public void dropRuntime(String name) {
        String key = name.toLowerCase();
        LinkedHashMap<String, RoomHostSession> users = members.get(key);
        if (users != null && !users.isEmpty()) {
            return;
        }
        members.remove(key);
        gagged.remove(key);
        tempVars.remove(key);
        tempRooms.remove(key);
    }
}
