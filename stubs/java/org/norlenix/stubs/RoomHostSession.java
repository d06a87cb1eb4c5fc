/*
 * Stand-in for the servers that host network rooms (FTN chat, client type 8, FTNChatClient): one
 * user's connection. It keeps who is in each room, answers joins (303 room data with the users,
 * 341 room variables), refreshes (312) and rejoins (332), relays chat lines to the others in the
 * room (200), to one user (201 -> 200) and voice posts (202 + buffer), tells the others when a user
 * leaves (304 or a dropped connection -> BYE!), answers pings (159), relays requests to users
 * (220 -> 206) and keeps the simple operator actions (313: ops, helpers, kick, ban, gag, topic,
 * welcome, status, variables, close).
 */
package org.norlenix.stubs;

import java.net.Socket;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Set;

import org.norlenix.core.network.Base;
import org.norlenix.core.util.StringParser;
import org.norlenix.core.util.TagValues;

public class RoomHostSession extends StandInConnection {

    private StandInStore.Account account;
    private String nick = "";
    private String status = "";
    private int serverPort = 0;
    private String localIP = "";
    final Set<String> rooms = new HashSet<>();
    private String voiceHeader = null;

    public RoomHostSession(StandInServer server, Socket socket) {
        super(server, socket, Base.CT_CHAT);
    }

    @Override
    protected String hostCode() {
        return StandInServer.HOST;
    }

    @Override
    protected void onAuth(StringParser auth) {
        nick = auth.GetToken().trim();
        auth.GetToken(); // magic number
        String mode = auth.GetToken();
        auth.GetToken(); // hardware id
        auth.GetToken(); // version
        serverPort = auth.GetTokenInt();
        localIP = auth.GetToken();
        String room = auth.GetToken().trim();
        String pass = auth.GetToken();
        boolean create = auth.GetTokenBool();

        account = server.store.account(nick);
        if (account == null) {
            result(Base.SC_AUTH_FAILED, "Unknown user " + nick);
            return;
        }
        nick = account.nick;
        for (char flag : mode.toCharArray()) {
            if ("abiF".indexOf(flag) >= 0) {
                status = Base.setMode(status, String.valueOf(flag));
            }
        }
        RoomHostSession old = server.roomUsers.get(nick.toLowerCase());
        if (old != null) {
            old.leaveAll(false);
            old.close();
        }
        server.roomUsers.put(nick.toLowerCase(), this);
        send(Base.SR_KEY2, "");
        send(Base.SR_LOGGED, "");
        if (!room.isEmpty()) {
            join(room, pass, create, false);
        }
    }

    @Override
    protected void onClose() {
        if (account != null && server.roomUsers.get(nick.toLowerCase()) == this) {
            server.roomUsers.remove(nick.toLowerCase());
            leaveAll(true);
        }
    }

    private void leaveAll(boolean bye) {
        for (String room : new ArrayList<>(rooms)) {
            leave(room, bye);
        }
    }

    private boolean isIn(String room) {
        return rooms.contains(room.toLowerCase());
    }

    private void join(String name, String pass, boolean create, boolean rejoin) {
        if (name.startsWith("#")) {
            name = name.substring(1);
        }
        StandInStore.Room room = server.room(name);
        if (room == null) {
            if (!create) {
                send(231, "The room #" + name + " does not exist");
                send(331, name);
                return;
            }
            room = new StandInStore.Room();
            room.name = name;
            room.owner = nick;
            server.tempRooms.put(name.toLowerCase(), room);
        }
        // a rejoin after a reconnection needs no password again
        String refused = server.refused(room, nick, rejoin ? "<invited>" : pass);
        if (refused != null) {
            send(231, refused);
            send(StandInStore.findKey(room.bans, nick) != null ? 238 : 331, room.name);
            return;
        }
        server.members(room.name).put(nick.toLowerCase(), this);
        rooms.add(room.name.toLowerCase());

        List<String> data = new ArrayList<>(List.of(room.name, room.topic, NodeSession.roomMode(room), "0", room.theme, "0"));
        data.addAll(users(room));
        data.add("<end>");
        send(303, String.join(StringParser.CH_SEP.toString(), data));

        TagValues vars = new TagValues(room.vars);
        vars.add(server.tempVars.get(room.name.toLowerCase()));
        if (!vars.isEmpty()) {
            send(341, room.name + StringParser.CH_SEP + vars);
        }
    }

    private List<String> users(StandInStore.Room room) {
        List<String> users = new ArrayList<>();
        Set<String> gags = server.gagged.getOrDefault(room.name.toLowerCase(), Set.of());
        for (RoomHostSession user : server.members(room.name).values()) {
            String role = StandInServer.isOwner(room, user.nick) ? "ow"
                    : StandInStore.containsIgnoreCase(room.ops, user.nick) ? "o"
                    : StandInStore.containsIgnoreCase(room.helpers, user.nick) ? "H" : "";
            TagValues tags = new TagValues();
            tags.add("name", user.nick);
            tags.add("mode", role + (gags.contains(user.nick.toLowerCase()) ? "g" : "") + user.status);
            tags.add("Address", user.account.address);
            tags.add("AddressLocal", user.localIP);
            tags.add("ServerPort", user.serverPort);
            users.add(tags.toString());
        }
        return users;
    }

    private void leave(String name, boolean bye) {
        String key = name.toLowerCase();
        rooms.remove(key);
        LinkedHashMap<String, RoomHostSession> members = server.members.get(key);
        if (members == null || members.remove(nick.toLowerCase()) == null) {
            return;
        }
        if (bye) {
            for (RoomHostSession other : members.values()) {
                other.send(200, StringParser.Tokens(name, "BYE!", nick) + StringParser.CH_LINE);
            }
        }
        server.dropRuntime(name);
    }

    // what other users reach this one at: address SEP port SEP flags SEP local address
    private String addressLine() {
        return StringParser.Tokens(account.address, serverPort, Base.isMode(status, "F") ? "F" : "", localIP);
    }

    @Override
    protected void onMessage(int code, String data) {
        if (account == null) {
            return;
        }
        StringParser sp = new StringParser(data);
        switch (code) {
            case Base.SR_DUMMY:
                send(Base.SR_DUMMY, "");
                break;
            case 303: {
                String room = sp.GetToken().trim();
                String pass = sp.GetToken();
                if (!isIn(room)) {
                    join(room, pass, sp.GetTokenBool(), false);
                }
                break;
            }
            case 332:
                join(sp.GetToken().trim(), "", false, true);
                break;
            case 304:
                leave(data.trim(), true);
                break;
            case 312: { // the users again, as a refresh
                StandInStore.Room room = server.room(sp.GetToken());
                if (room != null && isIn(room.name)) {
                    List<String> refresh = new ArrayList<>(List.of(room.name, "<refresh>", "0"));
                    refresh.addAll(users(room));
                    refresh.add("<end>");
                    send(303, String.join(StringParser.CH_SEP.toString(), refresh));
                }
                break;
            }
            case 200: { // room SEP header LINE line, to the others in the room
                String room = sp.GetToken();
                if (isIn(room) && !server.gagged.getOrDefault(room.toLowerCase(), Set.of()).contains(nick.toLowerCase())) {
                    for (RoomHostSession other : server.members(room).values()) {
                        if (other != this) {
                            other.send(200, data);
                        }
                    }
                }
                break;
            }
            case 201: { // user SEP header LINE line, to that user
                RoomHostSession other = server.roomUsers.get(sp.GetToken().toLowerCase());
                if (other != null) {
                    other.send(200, sp.toString());
                }
                break;
            }
            case 202:
                voiceHeader = isIn(sp.GetToken()) ? data : null;
                break;
            case 220:
                server.relay(nick, addressLine(), data);
                break;
            case 232:
                status = Base.resetMode(status, "F");
                break;
            case 313:
                if (data.length() >= 2) {
                    operator(data.substring(0, 2), new StringParser(data.substring(2)));
                }
                break;
            case 327: {
                sp.GetToken();
                String room = sp.GetToken();
                server.roomSettings(room, nick, new TagValues(sp.toString()));
                break;
            }
            default:
                StandInServer.log("rooms: request %d from %s not kept by the stand-in", code, nick);
        }
    }

    // the voice block that follows a 202 header goes to the others in that room
    @Override
    protected void onBinary(byte[] data) {
        if (voiceHeader == null) {
            return;
        }
        String room = new StringParser(voiceHeader).GetToken();
        for (RoomHostSession other : server.members(room).values()) {
            if (other != this) {
                other.send(202, voiceHeader);
                other.sendBuffer(data);
            }
        }
        voiceHeader = null;
    }

    // 313: op + room SEP ...
    private void operator(String op, StringParser sp) {
        String name = sp.GetToken();
        StandInStore.Room room = server.room(name);
        if (room == null || !isIn(name)) {
            return;
        }
        boolean operator = StandInServer.isOperator(room, nick);
        boolean moderator = operator || StandInStore.containsIgnoreCase(room.helpers, nick);
        String key = room.name.toLowerCase();
        switch (op) {
            case "GO":
            case "TO":
            case "GH":
            case "TH":
                if (operator) {
                    server.roomRole(room, op, sp.GetToken());
                }
                break;
            case "KB":
                if (moderator) {
                    room.bans.put(sp.GetToken(), "");
                    server.saveRoom(room);
                }
                break;
            case "KI": {
                RoomHostSession user = server.members(room.name).get(sp.GetToken().toLowerCase());
                if (moderator && user != null && !StandInServer.isOperator(room, user.nick)) {
                    user.leave(room.name, true);
                    user.send(331, room.name);
                }
                break;
            }
            case "GA":
                if (moderator) {
                    server.gagged.computeIfAbsent(key, k -> new HashSet<>()).add(sp.GetToken().toLowerCase());
                }
                break;
            case "UG":
                if (moderator) {
                    server.gagged.computeIfAbsent(key, k -> new HashSet<>()).remove(sp.GetToken().toLowerCase());
                }
                break;
            case "MO": // nick, topic, mode
                sp.GetToken();
                if (moderator) {
                    room.topic = sp.GetToken();
                    server.saveRoom(room);
                }
                break;
            case "WM":
                send(310, StringParser.Tokens(room.name, room.welcome));
                break;
            case "FW":
                status = Base.resetMode(status, "F");
                break;
            case "ST": { // nick, status mode
                sp.GetToken();
                String mode = sp.GetToken();
                for (String flag : new String[] { "a", "b" }) {
                    status = Base.isMode(mode, flag) ? Base.setMode(status, flag) : Base.resetMode(status, flag);
                }
                break;
            }
            case "AT":
                status = Base.resetMode(status, "u");
                break;
            case "UA":
                status = Base.setMode(status, "u");
                break;
            case "TA": { // nick, variable, value: kept with the room
                sp.GetToken();
                TagValues vars = new TagValues(room.vars);
                vars.set(sp.GetToken(), sp.GetToken());
                room.vars = vars.toString();
                server.saveRoom(room);
                break;
            }
            case "TV": // nick, variable, value: kept while the room is used
                sp.GetToken();
                server.tempVars.computeIfAbsent(key, k -> new TagValues()).set(sp.GetToken(), sp.GetToken());
                break;
            case "CR":
                if (operator) {
                    server.closeRoom(room.name);
                }
                break;
            default:
                StandInServer.log("rooms: operator action %s from %s not kept by the stand-in", op, nick);
        }
    }
}
