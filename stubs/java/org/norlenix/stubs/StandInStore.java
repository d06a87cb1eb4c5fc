/*
 * Stand-in for the outside servers: what they keep between runs, in one JSON file
 * (standin.json) in the stand-in's own data folder: accounts (nick, password hash, e-mail,
 * AuthHash, own address, friends list, relays kept for later), public rooms (owner, topic,
 * mode, category, password, ops, helpers, bans, welcome, variables), offline messages and
 * the room categories. Callers hold the server's lock.
 */
package org.norlenix.stubs;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;

public class StandInStore {

    public static class Account {
        public String nick = "";
        public String passHash = "";
        public String email = "";
        public String authHash = "";
        public String address = "";
        public long timeOnline = 0;
        public int friendsSerial = 0;
        public LinkedHashMap<String, String> friends = new LinkedHashMap<>();
        public String referrals = "";
        public boolean hasFriendsList = false;
        public boolean mail = false;
        public boolean firewallPassed = false;
        public List<String> pending = new ArrayList<>();
    }

    public static class Room {
        public String name = "";
        public String owner = "";
        public String topic = "";
        public String mode = "G";
        public String category = "";
        public String password = "";
        public String welcome = "";
        public String theme = "";
        public int maxUsers = 0;
        public List<String> ops = new ArrayList<>();
        public List<String> helpers = new ArrayList<>();
        public LinkedHashMap<String, String> bans = new LinkedHashMap<>();
        public String vars = "";
    }

    public static class Message {
        public String code = "";
        public String author = "";
        public String to = "";
        public String time = "";
        public String reply = "";
        public String text = "";
        public List<String> deletedFor = new ArrayList<>();
    }

    public static class Data {
        public LinkedHashMap<String, Account> accounts = new LinkedHashMap<>();
        public LinkedHashMap<String, Room> rooms = new LinkedHashMap<>();
        public List<Message> messages = new ArrayList<>();
        public int nextMessage = 1000;
        public List<String> categories = new ArrayList<>();
    }

    public final File folder;
    private final File file;
    private final ObjectMapper mapper = new ObjectMapper()
            .configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);
    public Data data;

    public StandInStore(File folder) throws IOException {
        this.folder = folder;
        folder.mkdirs();
        file = new File(folder, "standin.json");
        if (file.exists()) {
            data = mapper.readValue(file, Data.class);
        } else {
            // a new network starts with one official room and a few categories
            data = new Data();
            Room lobby = new Room();
            lobby.name = "Lobby";
            lobby.mode = "FG";
            lobby.topic = "Welcome to the lobby";
            data.rooms.put("lobby", lobby);
            data.categories.addAll(Arrays.asList("Music", "Games", "Technology", "Friends",
                    "Language\\English", "Language\\German", "Language\\Spanish"));
            save();
        }
    }

    public void save() {
        try {
            File tmp = new File(file.getPath() + ".tmp");
            mapper.writerWithDefaultPrettyPrinter().writeValue(tmp, data);
            Files.move(tmp.toPath(), file.toPath(), StandardCopyOption.REPLACE_EXISTING);
        } catch (IOException ex) {
            StandInServer.log("store: cannot save %s: %s", file, ex);
        }
    }

    public Account account(String nick) {
        return nick == null ? null : data.accounts.get(nick.toLowerCase());
    }

    public Room room(String name) {
        return name == null ? null : data.rooms.get(name.toLowerCase());
    }

    // a free own address in 127.0.0.2 - 127.0.0.254, kept with the account
    public String freeAddress() {
        for (int i = 2; i <= 254; i++) {
            String address = "127.0.0." + i;
            boolean used = false;
            for (Account account : data.accounts.values()) {
                used |= address.equals(account.address);
            }
            if (!used) {
                return address;
            }
        }
        StandInServer.log("store: no free address left, sharing 127.0.0.254");
        return "127.0.0.254";
    }

    public static String findKey(Map<String, String> map, String name) {
        for (String key : map.keySet()) {
            if (key.equalsIgnoreCase(name)) {
                return key;
            }
        }
        return null;
    }

    public static boolean containsIgnoreCase(List<String> list, String name) {
        for (String item : list) {
            if (item.equalsIgnoreCase(name)) {
                return true;
            }
        }
        return false;
    }

    public static void removeIgnoreCase(List<String> list, String name) {
        list.removeIf(item -> item.equalsIgnoreCase(name));
    }
}
