/*
 * Keeps the single table of friends keyed by name, a serial counter and a referral string, and
 * persists them together as encrypted JSON in data/friends.dat. Referrals live in FriendsReferals
 * as a TagValues string that each referral method parses, edits and writes back. save bumps Serial
 * before writing; restore copies friends, serial, referrals and hwid1 from the file and marks
 * every friend offline.
 */
package org.norlenix.core.model;

import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.util.Iterator;
import java.util.LinkedHashMap;

import org.norlenix.core.util.FastCrypt;
import org.norlenix.core.util.Log;
import org.norlenix.core.util.TagValues;

public class FriendsList implements Iterable<Friend> {
    private static final FriendsList instance = new FriendsList();
    public static FriendsList getInstance() { return instance; }

    public LinkedHashMap<String, Friend> friends = new LinkedHashMap<>();
    public Integer Serial = 0;
    public String FriendsReferals;
    public String hwid1 = "";


    public Friend getItem(String name) { return instance.friends.get(name); }
    /**
     * The friend's name is overwritten with the key so both stay equal; an existing entry under
     * that name is replaced.
     */
    public void addFriend(String AName, Friend AItem) {
        AItem.name = AName;
        instance.friends.put(AName, AItem);
    }
    /**
     * A new friend gets DCC and sharing on plus the other Friend defaults; an existing friend of
     * that name is replaced.
     */
    public Friend addFriend(String AName) {
        Friend frnd = new Friend();
        frnd.bDCC = true;
        frnd.bShared = true;
        frnd.name = AName;
        instance.friends.put(AName, frnd);
        return frnd;
    }
    public void deleteFriend(String AName)  { instance.friends.remove(AName); }


    /**
     * Adds the name with value "00" only when absent, so an existing value is kept.
     */
    public void addReferal(String AName) {
        TagValues refList = new TagValues(FriendsReferals);
        if (!refList.tagExists(AName)) refList.add(AName, "00");
        FriendsReferals = refList.toString();
    }
    public void deleteReferal(String AName) {
        TagValues refList = new TagValues(FriendsReferals);
        refList.remove(AName);
        FriendsReferals = refList.toString();
    }
    /**
     * Creates the entry with "00" first when missing, then overwrites it with AValue.
     */
    public void setReferal(String AName, String AValue) {
        TagValues refList = new TagValues(FriendsReferals);
        if (!refList.tagExists(AName)) refList.add(AName, "00");
        refList.set(AName, AValue);
        FriendsReferals = refList.toString();
    }
    public String getReferal(String AName) {
        TagValues refList = new TagValues(FriendsReferals);
        return refList.getStr(AName);
    }

    public int count()  { return instance.friends.size(); }
    public Boolean isFriend(String name) { return instance.friends.containsKey(name) ; }
    public void SetOffline() {
        for( Friend f : instance.friends.values()) f.Online = false;
    }

    /**
     * Serial is incremented before serializing, so the file holds the new number, e.g. 4 becomes 5
     * and 5 is stored.
     */
    public void save() {
        Serial++;
        ObjectMapper mapper = new ObjectMapper();
        String result = "";
        try { result = mapper.writeValueAsString(instance);  }
        catch (IOException ex) { Log.error(ex); }
        FastCrypt.EncryptStringToFile(result,  Status.getInstance().home + "data/friends.dat", "ft-friends");
    }
    public void restore() {
        String result = FastCrypt.DecryptFileToString(Status.getInstance().home + "data/friends.dat", "ft-friends");
        // An empty decrypted string keeps the current friends unchanged.
        if (result.isEmpty()) {
            Log.warn("FriendsList: Restore: No saved friends!");
            return;
        }

        ObjectMapper mapper = new ObjectMapper();
        mapper.configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);
        FriendsList newfriends;
        try {
            newfriends = mapper.readValue(result, FriendsList.class);
        }
        catch (IOException ex) {
            Log.error("Error restoring friends:"+ex);
            return;
        }

        // Fields are copied onto this object rather than swapping the singleton, so holders of
        // getInstance see the restored data.
        friends = newfriends.friends;
        Serial = newfriends.Serial ;
        FriendsReferals = newfriends.FriendsReferals;
        hwid1 = newfriends.hwid1;

        // Online is not taken from disk; every restored friend starts offline.
        for(Friend frnd : this) frnd.Online = false;

        Log.debug("FriendsList::Restore  Friends=%d, S/N=%d", friends.size(), Serial);
    }

    @Override
    public Iterator<Friend> iterator() { return instance.friends.values().iterator(); }

}
