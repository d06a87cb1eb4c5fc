/*
 * Builds, reads and checks room keys. A key is a 20-character envelope key followed by the room
 * details, written as a tag list and encrypted with that envelope key. Generate and Update fill
 * the fields from Status, Options and the Rooms store; createKey encodes them, and save writes
 * them back into Rooms. readKey accepts text with or without the banner lines from displayKey,
 * decodes it and runs verify, which leaves its last failing check in the static error field.
 */
package org.norlenix.core.util;

import org.norlenix.core.model.Options;
import org.norlenix.core.model.Rooms;
import org.norlenix.core.model.Status;

public class SecureChatKey {

    String IP;
    String IPLocal;
    int Port;
    String password;
    String roomName;
    String roomOwner;
    Boolean IncludeAdmins;
    String roomAdmins;
    String hash;    // based on IP, roomName, Password
    /**
     * Envelope key followed by the encrypted tags.
     */
    String key;
    /**
     * Static, so it holds the outcome of whichever key was checked last, across all instances.
     */
    public static String error;
    /**
     * When set, readKey checks a key but does not store it.
     */
    boolean VerifyMode = false;
    final Options o = Options.getInstance();
    final Status s = Status.getInstance();
    final Rooms rooms = Rooms.getInstance();

    // attach and load data from an existing room.
    public SecureChatKey(String strRoom) {
        roomName = strRoom;
        IncludeAdmins = rooms.getBoolean(roomName, "keyIncludeAdmins");
        setup();
    }

    /**
     * Loads every stored key field except IncludeAdmins, so a value passed to Update survives this
     * reload.
     */
    private void setup() {
        roomOwner = rooms.get(roomName, "owner");
        password = rooms.get(roomName, "keyPassword");
        IP = rooms.get(roomName, "keyIP");
        IPLocal = rooms.get(roomName, "keyLocalIP");
        Port = rooms.getInt(roomName, "keyPort");
        roomAdmins = rooms.get(roomName, "keyAdmins");
        hash = rooms.get(roomName, "keyHash");
        key = rooms.get(roomName, "key");
    }

    // for generation use
    public SecureChatKey() {
    }

    public void debug() {
        System.out.println("SecureChatKey:  roomName = " + roomName);
        System.out.println("  ... password = " + (password == null ? null : "***"));
        System.out.println("  ... IP = " + IP);
        System.out.println("  ... IPLocal = " + IPLocal);
        System.out.println("  ... Port = " + Port);
        System.out.println("  ... IncludeAdmins = " + IncludeAdmins);
        System.out.println("  ... roomAdmins = " + roomAdmins);
        System.out.println("  ... roomOwner = " + roomOwner);
        System.out.println("  ... hash = " + hash);
    }

    // create a new Room Key, based on IP, strRoom and a random password
    public String Generate(String strRoom, boolean blnIncludeAdmins) throws Exception {
        if (s.FOwnIP.isEmpty()) {
            throw new Exception("I need the IP to generate the key");
        }

        roomName = strRoom;
        IncludeAdmins = blnIncludeAdmins;
        // A fresh random password changes the hash, so the new key has nothing in common with any
        // earlier key for the room.
        password = FastCrypt.generateKey();

        return createKey();
    }

    public String Update(String strRoom, boolean blnIncludeAdmins) throws Exception {
        roomName = strRoom;
        IncludeAdmins = blnIncludeAdmins;

        // An object built with the no-argument constructor has no IP yet, so the stored room data,
        // including its password, is loaded first.
        if (IP == null) {
            setup();
        }

        if (s.FOwnIP.isEmpty()) {
            throw new Exception("I need the IP to update the key");
        }

        // The IP is part of the hash, so a key that keeps the old password cannot be reissued
        // after the IP changes.
        if (!IP.equals(s.FOwnIP))
        {
            throw new Exception("IP changed, you must generate a new Key");
        }
        return createKey();
    }

    public String Update(boolean blnIncludeAdmins) throws Exception {
        return Update(roomName, blnIncludeAdmins);
    }

    public static boolean Verify(String strKeyData) {
        if (strKeyData.isEmpty()) {
            return false;   // no data
        }
        SecureChatKey k = new SecureChatKey();
        k.VerifyMode = true;
        error = "??";
        return k.readKey(strKeyData);
    }

    public boolean verify() {
        // Ownership is an exact, case-sensitive match against the current nick.
        Boolean FMine = roomOwner.equals(s.getNick());
        // your key is mine, no reason to not trust!
        String strHash = FastCrypt.HashStr(roomName + password + IP);

        // The IP, port and room-exists checks apply only to keys this user owns, so keys from
        // others pass them; the IP check also passes while this user's IP is unknown.
        Boolean blnValidIP = (!FMine || s.FOwnIP.isEmpty() || IP.equals(s.FOwnIP));
        Boolean blnValidPort = (!FMine || Port == o.ServerPort);
        Boolean blnValidHash = hash.equals(strHash);
        // roomAdmins is the op list and the helper list joined as stored, so this is a substring
        // test on the nick.
        Boolean blnValidAdmins = FMine || (!IncludeAdmins) || roomAdmins.contains(o.User.Nick);
        Boolean blnValidOwner = (!FMine || rooms.exist(roomName));

        // The checks run in this order and each failure overwrites error, so error names the last
        // one: a key with a bad hash and a bad port reports Invalid Port.
        if (!blnValidHash) {
            Log.debug("SecureChatKey::Verify: Invalid hash, calc=%s, key=%s", strHash, hash);
            error = "Invalid hash";
        }

        if (!blnValidIP) {
            Log.debug("SecureChatKey::Verify: Invalid IP: %s, ownIP=%s", IP, s.FOwnIP);
            error = "Invalid IP";
        }

        if (!blnValidPort) {
            Log.debug("SecureChatKey::Verify: Invalid Port: %d", Port);
            error = "Invalid Port";
        }

        if (!blnValidAdmins) {
            Log.debug("SecureChatKey::Verify: Not in the allowed users");
            error = "Not in the allowed List";
        }

        if (!blnValidOwner) {
            Log.debug("SecureChatKey::Verify: Not a valid Owner");
            error = "Room does NOT exist";
        }

        return blnValidIP && blnValidPort && blnValidHash && blnValidAdmins && blnValidOwner;
    }

    private String createKey() {
        // Fill the data
        IP = s.FOwnIP;
        Port = o.ServerPort;
        roomOwner = s.getNick();

        hash = FastCrypt.HashStr(roomName + password + IP);

        if (IncludeAdmins) {
            roomAdmins = rooms.get(roomName, "opList") + rooms.get(roomName, "helperList");
        } else {
            roomAdmins = "";   // ensure no data on this
        }

        // generate the key
        String strEnvelopeKey = FastCrypt.generateKey().substring(0, 20);  // take just 20 char
        String strTags = createTags();
        key = strEnvelopeKey + FastCrypt.Encrypt("+" + strTags, strEnvelopeKey);

        // A new or updated key is written into Rooms at once.
        save(); // save as room information
        return key;

    }

    public String displayKey() {
        int COLUMNS = 55;
        String strTemp = key;
        String strOut = "--------------------- BEGIN Norlenix  Chat Key --------------------";

        // Splits the key into 55-character lines between the banners; a 120-character key gives
        // lines of 55, 55 and 10.
        while (strTemp.length() > COLUMNS) {
            strOut = strOut + "\n" + strTemp.substring(0, COLUMNS);
            strTemp = strTemp.substring(COLUMNS);
        }
        if (!strTemp.isEmpty()) {
            strOut = strOut + "\n" + strTemp;
        }
        strOut = strOut + "\n--------------------- END Norlenix  Chat Key ----------------------";
        return (strOut);
    }

    public static String displayKey(String strKey) {
        if (strKey.isEmpty()) {
            return "";
        }

        SecureChatKey akey = new SecureChatKey();
        akey.key = strKey;
        return akey.displayKey();
    }

    // Read and verify any key; a valid key is stored unless in verify mode
    public boolean readKey(String strData) {
        // The 40-character minimum is counted on the raw text, banners included, before any
        // parsing.
        if (strData.length() < 40) {
            error = "Invalid key";
            return false;
        }

        String keyData = "";
        StringParser sp = new StringParser(strData);
        sp.NormalizeLines();
        while (sp.hasnext()) {
            String strLine = sp.GetLine();

            // Banner lines are dropped and the remaining lines joined into one string.
            if (!strLine.startsWith("----")) {
                keyData = keyData + strLine.replaceAll(" ", "+");  // Http change to space the '+'
            }
        }

        // At least the 20-character envelope key must be left once the banners are removed.
        if (keyData.length() < 20) {
            error = "Invalid key";
            return false;
        }

        String strEnvelopeKey = keyData.substring(0, 20);
        String strTags = FastCrypt.Decrypt(keyData.substring(20), strEnvelopeKey);
        TagValues tags = new TagValues(strTags);
        // update info
        roomName = tags.get("roomName");
        password = tags.get("password");
        IncludeAdmins = tags.getBoolean("IncludeAdmins");
        roomAdmins = tags.get("roomAdmins");
        hash = tags.get("hash");
        IP = tags.get("IP");
        IPLocal = tags.get("IPLocal");
        Port = tags.getInt("Port");
        roomOwner = tags.get("roomOwner");

        // keep the normalized key data
        key = keyData;

        FastCrypt.HashStr(roomName + password + IP);
        // verify recomputes the hash from the decrypted room name, password and IP and compares it
        // with the hash carried in the key.
        boolean blnValid = verify();

        if (blnValid && !VerifyMode)
            save();

        Log.debug("SecureChatKey::readKey for room: %s, valid = %s", roomName, blnValid);

        return blnValid;
    }

    private void save() {
        // save this room as per data.
        rooms.AutoSave = false;
        rooms.put(roomName, "owner", roomOwner);
        rooms.put(roomName, "keyPassword", password);
        rooms.put(roomName, "keyIP", IP);
        rooms.put(roomName, "keyLocalIP", IPLocal);
        rooms.put(roomName, "keyPort", Port);
        rooms.put(roomName, "keyIncludeAdmins", IncludeAdmins);
        rooms.put(roomName, "keyAdmins", roomAdmins);
        rooms.put(roomName, "keyHash", hash);
        rooms.put(roomName, "SecureDirect", true);
        // This owner test ignores case and uses the configured nick, unlike the exact match in
        // verify.
        if (!roomOwner.equalsIgnoreCase(o.User.Nick)) {
            // rooms of other owners are marked as favourite
            rooms.put(roomName, "Favourite", true);
        } else {
            rooms.put(roomName, "key", key);
        }
        rooms.save();
    }

    private String createTags() {
        TagValues tags = new TagValues();
        tags.add("roomName", roomName);
        tags.add("password", password);
        tags.add("IP", IP);
        tags.add("IPLocal", IPLocal);
        tags.add("Port", Port);
        tags.add("hash", hash);
        tags.add("IncludeAdmins", IncludeAdmins);
        tags.add("roomAdmins", roomAdmins);
        tags.add("roomOwner", roomOwner);
        tags.add("created", Utils.now());
        if (!IncludeAdmins) {
            // When admins are left out, a 50-character field (49 spaces and a -) is added to the
            // tags.
            tags.add("padding", String.format("%1$50s", "-"));
        }
        return tags.toString();
    }

    // don't give the IP unless you are an allowed user or the owner
    public String getIP() {

        // The address is withheld only for keys that include admins, and then only from users who
        // appear neither in the admin text nor as owner (owner compared ignoring case).
        if (IncludeAdmins && !roomAdmins.contains(o.User.Nick) && !roomOwner.equalsIgnoreCase(o.User.Nick)) {
            return "";
        }

        return IP;
    }

    public String getLocalIP() {

        if (IncludeAdmins && !roomAdmins.contains(o.User.Nick) && !roomOwner.equalsIgnoreCase(o.User.Nick)) {
            return "";
        }

        return IPLocal;
    }

    public int getPort() {
        return Port;
    }

    public String getOwner() {
        return roomOwner;
    }

    public String getRoom() {
        return roomName;
    }
}
