/*
 * Stand-in for the node (client type 5, NodeClient): one logged-in user. It checks the nick and
 * password hash of the account, gives the user's own address (236), properties (244: allowAI) and stats
 * (600, with the shares counts of 234), keeps presence (203 -> 250) and the friends list
 * (235: 215/216/217), relays requests to other users (220 -> 206), keeps offline messages
 * (500 MS/HE/GE/DE -> 206 MS, 502/504, 508), keeps the public rooms (300/325/326 lists,
 * 235: 301/302/306/317/327, 309/329/340 info), tells where a room is hosted (303 -> the room host
 * of this stand-in; private rooms: 328 opened by the owner, 330 joined while open), changes the password (235: 705) and runs the firewall test (245, and at login).
 */
package org.norlenix.stubs;

import java.net.Socket;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.norlenix.core.network.Base;
import org.norlenix.core.util.FastCrypt;
import org.norlenix.core.util.StringParser;
import org.norlenix.core.util.TagValues;
import org.norlenix.core.util.Utils;

/**
 * Handles one client connection: onAuth reads the login tokens, checks them against the stored
 * account, closes any earlier session under the same lower-cased nick in server.nodeUsers and
 * registers this one, then sends the login replies, the queued relays and the stats before
 * announcing presence and scheduling the firewall test a second later. onMessage does nothing
 * until a login has set account, then dispatches on the request code, with 235 passed to master by
 * its two-character sub-request and 500 passed to messages. Accounts, rooms and messages live in
 * server.store, and each change there is followed by save, while private rooms live only in
 * server.tempRooms. onClose removes the session only while it is still the registered one, and
 * adds the elapsed seconds to timeOnline.
 */
public class NodeSession extends StandInConnection {

    StandInStore.Account account;
    String mode = "";
    String statusLine = "";
    String currentRoom = "";
    int serverPort = 0;
    String localIP = "";
    private int sharedFiles = 0;
    private int sharedMB = 0;
    private int clientSerial = 0;
    private long loginTime;

    public NodeSession(StandInServer server, Socket socket) {
        super(server, socket, Base.CT_NODE);
    }

    @Override
    protected String hostCode() {
        return "node";
    }

    private String nick() {
        return account.nick;
    }

    @Override
    protected void onAuth(StringParser auth) {
        String nick = auth.GetToken().trim();
        String pass = auth.GetToken();
        for (int i = 0; i < 4; i++) {
            auth.GetToken(); // magic number, hardware id, "--", "--"
        }
        String authHash = auth.GetToken();
        auth.GetToken(); // e-mail
        String flags = auth.GetToken();
        auth.GetToken(); // version
        auth.GetToken(); // "PK"
        serverPort = auth.GetTokenInt();
        auth.GetToken(); // "ConnType"
        clientSerial = auth.GetTokenInt();
        auth.GetToken(); // theme
        auth.GetToken(); // temporary nick
        auth.GetToken(); // reconnection
        localIP = auth.GetToken();

        StandInStore.Account found = server.store.account(nick);
        if (found == null) {
            result(Base.SC_AUTH_FAILED, "Unknown user " + nick);
            return;
        }
        // the password hash logs in; the AuthHash alone only when no password is given
        boolean ok = found.passHash.equals(pass)
                || (pass.equals(FastCrypt.HashStr("")) && !authHash.isEmpty() && authHash.equals(found.authHash));
        if (!ok) {
            StandInServer.log("node: wrong password for %s", nick);
            result(Base.SC_AUTH_FAILED, "Wrong password");
            return;
        }
        account = found;
        NodeSession old = server.nodeUsers.get(nick().toLowerCase());
        if (old != null) {
            old.send(Base.SR_ABORT, "");
            old.close();
        }
        server.nodeUsers.put(nick().toLowerCase(), this);
        loginTime = System.currentTimeMillis();
        for (char flag : flags.toCharArray()) {
            if ("abi".indexOf(flag) >= 0) {
                mode = Base.setMode(mode, String.valueOf(flag));
            }
        }
        // firewalled until the UDP test passes (a client that passed before in this run doesn't answer it again)
        if (!account.firewallPassed) {
            mode = Base.setMode(mode, "F");
        }

        TagValues properties = new TagValues();
        properties.add("TimeOnline", account.timeOnline);
        properties.add("allowAI", true); // room bots (Chat.setupBots), answered by the web stand-in's Ollama API
        properties.add("allowHTML", true); // custom emoticons (PopupIcons)

        send(Base.SR_KEY2, "");
        send(236, account.address);
        send(244, properties.toString());
        send(Base.SR_LOGGED, "");
        send(600, stats());
        for (String relay : account.pending) {
            send(206, relay);
        }
        account.pending.clear();
        if (account.mail) {
            send(508, "");
        }
        server.store.save();
        StandInServer.log("node: %s logged in (%s, port %d)", nick(), account.address, serverPort);
        server.presence(this, true);
        server.later(1000, () -> server.firewallTest(serverPort));
    }

    // files and MB shared by the users online, and how many they are
    private String stats() {
        int files = 0;
        int size = 0;
        for (NodeSession user : server.nodeUsers.values()) {
            files += user.sharedFiles;
            size += user.sharedMB;
        }
        return StringParser.Tokens(files, size, server.nodeUsers.size());
    }

    // where other users reach this one: address SEP port SEP flags SEP local address
    String addressLine() {
        return StringParser.Tokens(account.address, serverPort, Base.isMode(mode, "F") ? "F" : "", localIP);
    }

    @Override
    protected void onClose() {
        if (account != null && server.nodeUsers.get(nick().toLowerCase()) == this) {
            server.nodeUsers.remove(nick().toLowerCase());
            account.timeOnline += (System.currentTimeMillis() - loginTime) / 1000;
            server.store.save();
            server.presence(this, false);
            StandInServer.log("node: %s left", nick());
        }
    }

    @Override
    protected void onMessage(int code, String data) {
        if (account == null) {
            return;
        }
        switch (code) {
            case Base.SR_DUMMY:
                send(Base.SR_DUMMY, "");
                send(600, stats());
                break;
            case 203:
                userMode(data);
                break;
            case 220:
                server.relay(nick(), addressLine(), data);
                break;
            case 232:
                mode = Base.resetMode(mode, "F");
                account.firewallPassed = true;
                server.store.save();
                server.presence(this, true);
                break;
            case 235:
                if (data.length() >= 2) {
                    master(Base.decodeRequest(data.substring(0, 2)), data.substring(2));
                }
                break;
            case 234: { // files, MB shared
                StringParser sp = new StringParser(data);
                sharedFiles = sp.GetTokenInt();
                sharedMB = sp.GetTokenInt();
                break;
            }
            case 245:
                server.firewallTest(serverPort);
                break;
            case 300:
                List<String> lines = new ArrayList<>();
                for (StandInStore.Room room : server.store.data.rooms.values()) {
                    lines.add(channelLine(room));
                }
                sendLines(300, StringParser.Tokens("1", lines.size(), System.currentTimeMillis() / 1000) + StringParser.CH_SEP,
                        "0" + StringParser.CH_SEP, lines, null);
                break;
            case 325:
                listCategory(data);
                break;
            case 326:
                Set<String> categories = new LinkedHashSet<>(server.store.data.categories);
                for (StandInStore.Room room : server.store.data.rooms.values()) {
                    if (!room.category.isEmpty()) {
                        categories.add(room.category);
                    }
                }
                send(326, String.join(StringParser.CH_SEP.toString(), categories));
                break;
            case 303:
                join(data);
                break;
            case 328:
                openPrivateRoom(new StringParser(data));
                break;
            case 330:
                joinPrivate(data);
                break;
            case 309:
            case 329:
                roomInfo(code, data.trim());
                break;
            case 340:
                adminRooms();
                break;
            case 500:
                messages(data);
                break;
            default:
                StandInServer.log("node: request %d from %s not kept by the stand-in", code, nick());
        }
    }

    private void userMode(String data) {
        if (data.length() < 2) {
            return;
        }
        String value = data.substring(2);
        switch (data.substring(0, 2)) {
            case "VI":
                mode = Base.resetMode(mode, "i");
                break;
            case "IN":
                mode = Base.setMode(mode, "i");
                break;
            case "AW":
                mode = Base.setMode(mode, "a");
                break;
            case "BA":
                mode = Base.resetMode(mode, "a");
                break;
            case "BU":
                mode = Base.setMode(mode, "b");
                break;
            case "BN":
                mode = Base.resetMode(mode, "b");
                break;
            case "CR":
                currentRoom = value;
                break;
            case "SL":
                statusLine = value;
                break;
            default:
                return;
        }
        server.presence(this, true);
    }

    // ------------------------------------------------------------------ friends

    private void friendsOnline() {
        List<String> online = new ArrayList<>();
        for (String friend : account.friends.keySet()) {
            NodeSession other = server.nodeUsers.get(friend.toLowerCase());
            if (other == null || Base.isMode(other.mode, "i")) {
                continue;
            }
            TagValues tags = new TagValues();
            tags.add("name", other.nick());
            tags.add("mode", other.mode);
            tags.add("statusLine", other.statusLine);
            tags.add("currentRoom", other.currentRoom);
            tags.add("Address", other.account.address);
            tags.add("ServerPort", other.serverPort);
            tags.add("AddressLocal", other.localIP);
            online.add(tags.toString());
        }
        send(250, "1" + String.join(StringParser.CH_SEP.toString(), online));
    }

    private void master(int sub, String data) {
        StringParser sp = new StringParser(data);
        switch (sub) {
            case 215: // which side has the newer friends list
                if (account.hasFriendsList && clientSerial < account.friendsSerial) {
                    TagValues list = new TagValues();
                    for (Map.Entry<String, String> friend : account.friends.entrySet()) {
                        list.add(friend.getKey(), friend.getValue());
                    }
                    send(216, StringParser.Tokens(account.friendsSerial, list.toString()) + StringParser.CH_LINE + account.referrals);
                    clientSerial = account.friendsSerial;
                } else {
                    send(215, "");
                }
                friendsOnline();
                break;
            case 216: { // the whole list: nick, serial, TagValues user -> flags, <line>, referrals
                sp.GetToken();
                int serial = sp.GetTokenInt();
                String rest = sp.toString();
                int line = rest.indexOf(StringParser.CH_LINE);
                String tags = line < 0 ? rest : rest.substring(0, line);
                if (tags.endsWith(StringParser.CH_SEP.toString())) {
                    tags = tags.substring(0, tags.length() - 1);
                }
                TagValues list = new TagValues(tags);
                account.friends.clear();
                for (int i = 0; i < list.count(); i++) {
                    String[] friend = list.tag(i);
                    account.friends.put(friend[0].trim(), friend[1]);
                }
                account.referrals = line < 0 ? "" : rest.substring(line + 1);
                account.friendsSerial = serial;
                account.hasFriendsList = true;
                clientSerial = serial;
                server.store.save();
                friendsOnline();
                break;
            }
            case 217: { // one change: nick, serial, +user flags / -user
                sp.GetToken();
                int serial = sp.GetTokenInt();
                String change = sp.GetToken().trim();
                String flags = sp.toString().trim();
                if (change.length() < 2) {
                    break;
                }
                String user = change.substring(1);
                String key = StandInStore.findKey(account.friends, user);
                if (key != null) {
                    account.friends.remove(key);
                }
                if (change.charAt(0) == '+') {
                    account.friends.put(user, flags);
                }
                account.friendsSerial = serial;
                account.hasFriendsList = true;
                clientSerial = serial;
                server.store.save();
                break;
            }
            case 301:
                createRoom(sp);
                break;
            case 302:
                deleteRoom(data.trim());
                break;
            case 306:
                roomUsers(sp);
                break;
            case 317: { // room, owner, new owner
                StandInStore.Room room = server.store.room(sp.GetToken());
                sp.GetToken();
                String owner = sp.GetToken();
                if (room != null && StandInServer.isOwner(room, nick()) && !owner.isEmpty()) {
                    if (!StandInStore.containsIgnoreCase(room.ops, nick())) {
                        room.ops.add(nick());
                    }
                    room.owner = owner;
                    server.store.save();
                }
                break;
            }
            case 327: { // nick, room, tags
                sp.GetToken();
                String room = sp.GetToken();
                server.roomSettings(room, nick(), new TagValues(sp.toString()));
                break;
            }
            case 705: { // nick, old hash, new hash
                sp.GetToken();
                String oldHash = sp.GetToken();
                String newHash = sp.GetToken();
                if (!account.passHash.equals(oldHash)) {
                    send(705, "2");
                } else if (newHash.isEmpty()) {
                    send(705, "3");
                } else {
                    account.passHash = newHash;
                    account.authHash = FastCrypt.generateKey();
                    server.store.save();
                    send(705, StringParser.Tokens("1", account.authHash));
                }
                break;
            }
            default:
                StandInServer.log("node: master message %d from %s not kept by the stand-in", sub, nick());
        }
    }

    // ------------------------------------------------------------------ rooms

    private String channelLine(StandInStore.Room room) {
        return StringParser.Tokens(Utils.escapeString(room.name), StandInServer.HOST, StandInServer.HOST, server.getRoomsPort(),
                server.userCount(room.name), 0, room.topic, roomMode(room), Base.CT_CHAT, room.maxUsers, room.category);
    }

    static String roomMode(StandInStore.Room room) {
        return room.password.isEmpty() ? room.mode : Base.setMode(room.mode, "k");
    }

    private void listCategory(String category) {
        List<String> lines = new ArrayList<>();
        for (StandInStore.Room room : server.store.data.rooms.values()) {
            boolean match;
            switch (category) {
                case "FEATURED":
                    match = Base.isMode(room.mode, "F");
                    break;
                case "G-RATED":
                    match = Base.isMode(room.mode, "G");
                    break;
                case "A-RATED":
                    match = Base.isMode(room.mode, "A");
                    break;
                default:
                    match = room.category.equalsIgnoreCase(category)
                            || (!category.isEmpty() && room.category.toLowerCase().startsWith(category.toLowerCase() + "\\"));
            }
            if (match) {
                lines.add(channelLine(room));
            }
        }
        sendLines(325, "1" + StringParser.CH_SEP, "0" + StringParser.CH_SEP, lines, null);
    }

    private void join(String data) {
        StringParser sp = new StringParser(data);
        String name = sp.GetToken().trim();
        String pass = sp.GetToken();
        if (name.startsWith("#")) {
            name = name.substring(1);
        }
        StandInStore.Room room = server.store.room(name);
        if (room == null) {
            send(231, "The room #" + name + " does not exist");
            return;
        }
        String refused = server.refused(room, nick(), pass);
        if (refused != null) {
            send(231, refused);
            return;
        }
        sendJoin(room, pass, false);
    }

    // where the room is hosted: the room host of this stand-in
    private void sendJoin(StandInStore.Room room, String pass, boolean privateRoom) {
        sendJoin(room, pass, privateRoom, new TagValues());
    }

    // join: the settings the owner of a private room gave (328: PrivateChat, PC_Dest...), sent along
    private void sendJoin(StandInStore.Room room, String pass, boolean privateRoom, TagValues join) {
        join.add("Channel", room.name);
        join.add("Pass", pass);
        join.add("Host", StandInServer.HOST);
        join.add("HostAddress", StandInServer.HOST);
        join.add("HostLocalAddress", "");
        join.add("HostPort", server.getRoomsPort());
        join.add("DCC", false);
        join.add("Private", privateRoom);
        join.add("flags", "");
        join.add("Theme", room.theme);
        join.add("Mode", roomMode(room));
        send(303, join.toString());
    }

    // 328: nick, room, its settings; the owner opens the private room "nick:room" on the room host
    private void openPrivateRoom(StringParser sp) {
        sp.GetToken();
        String name = nick() + ":" + sp.GetToken().trim();
        StandInStore.Room room = server.tempRooms.get(name.toLowerCase());
        if (room == null) {
            room = new StandInStore.Room();
            room.name = name;
            room.owner = nick();
            room.mode = "";
            server.tempRooms.put(name.toLowerCase(), room);
        }
        server.roomSettings(name, nick(), new TagValues(sp.toString()));
        sendJoin(room, room.password, true, new TagValues(sp.toString()));
    }

    // 330: a private room can be joined while its owner has it open
    private void joinPrivate(String data) {
        StringParser sp = new StringParser(data);
        String name = sp.GetToken().trim();
        String pass = sp.GetToken();
        StandInStore.Room room = server.tempRooms.get(name.toLowerCase());
        if (room == null || !name.contains(":")) {
            send(231, "The private room #" + name + " is not open");
            return;
        }
        String refused = server.refused(room, nick(), pass);
        if (refused != null) {
            send(231, refused);
            return;
        }
        sendJoin(room, pass, true);
    }

    private void roomInfo(int code, String name) {
        StandInStore.Room room = server.store.room(name);
        if (room == null) {
            // 329 is also asked for the user's own private rooms, which only the user keeps
            if (code == 309) {
                send(231, "The room #" + name + " does not exist");
            }
            return;
        }
        if (code == 309) {
            send(309, StringParser.Tokens(room.name, server.userCount(room.name), room.topic, roomMode(room), room.maxUsers, 0));
            return;
        }
        send(329, roomData(room));
    }

    // room, owner, topic, mode, password (for its admins), ops, helpers, bans (comma lists), welcome
    private String roomData(StandInStore.Room room) {
        boolean operator = StandInServer.isOperator(room, nick());
        return StringParser.Tokens(room.name, room.owner, room.topic, roomMode(room), operator ? room.password : "",
                commaList(room.ops), commaList(room.helpers), commaList(new ArrayList<>(room.bans.keySet())), room.welcome);
    }

    // 340: the data of every room this user owns or is an op of, one a line
    private void adminRooms() {
        List<String> lines = new ArrayList<>();
        for (StandInStore.Room room : server.store.data.rooms.values()) {
            if (StandInServer.isOperator(room, nick())) {
                lines.add(roomData(room));
            }
        }
        send(340, String.join(StringParser.CH_LINE.toString(), lines));
    }

    private static String commaList(List<String> users) {
        StringBuilder sb = new StringBuilder();
        for (String user : users) {
            sb.append(user).append(',');
        }
        return sb.toString();
    }

    // nick, room (escaped), "", 0, 0, category, flags
    private void createRoom(StringParser sp) {
        sp.GetToken();
        String name = Utils.unEscapeJava(sp.GetToken().trim());
        sp.GetToken();
        sp.GetToken();
        sp.GetToken();
        String category = sp.GetToken();
        String flags = sp.GetToken();
        if (!Utils.isValidRoomName(name)) {
            send(231, name + " is not a valid room name");
            return;
        }
        if (server.room(name) != null) {
            send(231, "The room #" + name + " already exists");
            return;
        }
        StandInStore.Room room = new StandInStore.Room();
        room.name = name;
        room.owner = nick();
        room.category = category;
        room.mode = Base.isMode(flags, "A") ? "A" : "G";
        server.store.data.rooms.put(name.toLowerCase(), room);
        server.store.save();
        StandInServer.log("node: %s created #%s", nick(), name);
        send(301, name);
        adminRooms();
    }

    private void deleteRoom(String name) {
        StandInStore.Room room = server.store.room(name);
        if (room == null) {
            return;
        }
        if (!StandInServer.isOwner(room, nick())) {
            send(231, "Only the owner can delete #" + room.name);
            return;
        }
        server.store.data.rooms.remove(room.name.toLowerCase());
        server.store.save();
        server.closeRoom(room.name);
        StandInServer.log("node: %s deleted #%s", nick(), room.name);
    }

    // nick, GO/TO/GH/TH/BL + room, user [, ban list]
    private void roomUsers(StringParser sp) {
        sp.GetToken();
        String op = sp.GetToken();
        String user = sp.GetToken();
        if (op.length() < 2) {
            return;
        }
        StandInStore.Room room = server.store.room(op.substring(2));
        if (room == null || !StandInServer.isOperator(room, nick())) {
            return;
        }
        if (op.startsWith("BL")) {
            room.bans.clear();
            while (sp.hasnext()) {
                StringParser ban = new StringParser(sp.GetToken());
                String banned = ban.GetToken(',');
                if (!banned.isEmpty() && !banned.equals("<none>")) {
                    room.bans.put(banned, ban.toString());
                }
            }
            server.store.save();
        } else {
            server.roomRole(room, op.substring(0, 2), user);
        }
    }

    // ------------------------------------------------------------------ messages

    // 500 MS: nick, to (a comma list for several), conversation code, text; kept for all of them
    private void newMessage(StringParser sp) {
        String to = sp.GetToken();
        String reply = sp.GetToken();
        String text = sp.toString();
        List<StandInStore.Account> targets = new ArrayList<>();
        for (String user : new StringParser(to).toList()) {
            StandInStore.Account target = server.store.account(user);
            if (target == null) {
                send(231, "There is no user " + user);
                return;
            }
            targets.add(target);
        }
        if (targets.isEmpty() || text.isEmpty()) {
            return;
        }
        StandInStore.Message message = new StandInStore.Message();
        message.code = "M" + server.store.data.nextMessage++;
        message.author = nick();
        message.to = to;
        message.time = Utils.encodeTimestamp(Utils.now());
        message.reply = reply;
        message.text = text;
        server.store.data.messages.add(message);
        for (StandInStore.Account target : targets) {
            if (!server.nodeUsers.containsKey(target.nick.toLowerCase())) {
                target.mail = true;
            }
        }
        server.store.save();
        for (StandInStore.Account target : targets) {
            server.relay(nick(), addressLine(), "MS" + target.nick + StringParser.CH_SEP + message.code);
        }
    }

    private static boolean isFor(StandInStore.Message message, String nick) {
        return StandInStore.containsIgnoreCase(new StringParser(message.to).toList(), nick);
    }

    private boolean visible(StandInStore.Message message) {
        return (isFor(message, nick()) || message.author.equalsIgnoreCase(nick()))
                && !StandInStore.containsIgnoreCase(message.deletedFor, nick());
    }

    private void messages(String data) {
        if (data.length() < 2) {
            return;
        }
        String query = data.substring(0, 2);
        StringParser sp = new StringParser(data.substring(2));
        sp.GetToken(); // nick
        switch (query) {
            case "MS":
                newMessage(sp);
                break;
            case "HE": { // headers of the messages from a time on (a second early: the client skips those it has)
                Timestamp from = Utils.parseUTCTimestamp(sp.GetToken());
                from = new Timestamp(from.getTime() - 1000);
                List<String> lines = new ArrayList<>();
                for (StandInStore.Message message : server.store.data.messages) {
                    if (visible(message) && !Utils.parseUTCTimestamp(message.time).before(from)) {
                        lines.add(StringParser.Tokens(message.code, message.author, message.to, message.time, "", message.reply));
                    }
                }
                sendLines(502, "HE" + StringParser.CH_SEP, "HE" + StringParser.CH_SEP, lines, "<end>");
                account.mail = false;
                server.store.save();
                break;
            }
            case "GE": {
                String code = sp.GetToken();
                for (StandInStore.Message message : server.store.data.messages) {
                    if (message.code.equals(code) && visible(message)) {
                        send(504, StringParser.Tokens("GE", message.code, message.text));
                    }
                }
                break;
            }
            case "DE": {
                String code = sp.GetToken();
                for (StandInStore.Message message : new ArrayList<>(server.store.data.messages)) {
                    if (message.code.equals(code) && visible(message)) {
                        message.deletedFor.add(nick());
                        boolean all = StandInStore.containsIgnoreCase(message.deletedFor, message.author);
                        for (String user : new StringParser(message.to).toList()) {
                            all &= StandInStore.containsIgnoreCase(message.deletedFor, user);
                        }
                        if (all) {
                            server.store.data.messages.remove(message);
                        }
                    }
                }
                server.store.save();
                break;
            }
            default:
                StandInServer.log("node: message request %s not kept by the stand-in", query);
        }
    }
}
