/*
 * Per-user and per-group contact settings, kept in a PropertyStore singleton restored under
 * "Contacts". A group is stored as an entry named with a leading "#" whose "Users" property holds
 * its members. The group order lives in Status.ContactGroups, where names have no "#". Lookups
 * such as getProperty resolve a setting in three steps: the user's own entry, then the first group
 * in ContactGroups order that contains the user and sets it, then the "#default" entry. The same
 * chain decides which file lists a user may see, and the avatar helpers build an image URL from a
 * stored hash or from a Gravatar hash.
 */
package org.norlenix.core.model;

import java.sql.Timestamp;

import org.norlenix.core.network.files.DownloadManager;
import org.norlenix.core.util.Gravatar;
import org.norlenix.core.util.Log;
import org.norlenix.core.util.PropertyStore;
import org.norlenix.core.util.Utils;

public class Contacts extends PropertyStore {

    private final static Contacts me = new Contacts();

    public static Contacts getInstance() {
        return me;
    }

    public static void load() {
        me.restore("Contacts");
    }

    /**
     * Shared Status singleton; its ContactGroups list holds group names in priority order, without
     * the "#" prefix.
     */
    static Status s = Status.getInstance();

    public boolean isIgnored(String sUser) {
        return getBoolean(sUser, "isIgnored");
    }

    public void ignore(String sUser) {
        put(sUser, "isIgnored", true);
    }

    public boolean isBanned(String sUser) {
        return getBoolean(sUser, "isBanned");
    }

    public boolean isAlert(String sUser) {
        return getBoolean(sUser, "isAlert");
    }

    public void ban(String sUser) {
        put(sUser,"isBanned", true);
    }

    public void alert(String sUser) {
        put(sUser,"isAlert", true);
    }

    public boolean isGroup(String contact) {
        return contact.startsWith("#");
    }

    /**
     * Accepts the group name with or without a leading "#"; both "friends" and "#friends" check
     * the "#friends" entry.
     */
    public boolean isInGroup(String sList, String sUser) {
        if (sList.startsWith("#"))
            sList = sList.substring(1);
        return has("#"+sList, "Users", sUser);
    }

    public void addToGroup(String sList, String sUser) {
        if (sList.startsWith("#"))
            sList = sList.substring(1);

        // A new group name is appended to ContactGroups, giving it the lowest priority, and Status
        // is saved only when that list changed.
        if (s.ContactGroups.indexOf(sList) == -1) {
            s.ContactGroups.add(sList);
            Status.save();
        }
        add("#"+sList, "Users", sUser);
    }

    public void removeFromGroup(String sList, String sUser) {
        if (sList.startsWith("#"))
            sList = sList.substring(1);
        substract("#"+sList, "Users", sUser);
    }

    /**
     * Deletes the group's entry if it exists and drops the name from ContactGroups; the members'
     * own entries are not touched here.
     */
    public void removeGroup(String sList) {
        if (sList.startsWith("#"))
            sList = sList.substring(1);
        if (exist("#"+sList))
            remove("#"+sList);
        int pos = s.ContactGroups.indexOf(sList);
        if (pos != -1) {
            s.ContactGroups.remove(pos);
            Status.save();
        }
    }

    /**
     * Keeps the group in the same priority slot by removing the old name and inserting the new one
     * at that index, then renames the stored "#old" entry to "#new" so its properties and members
     * carry over.
     */
    public void renameGroup(String group, String newgroup) {
        if (group.startsWith("#"))
            group = group.substring(1);
        int pos = s.ContactGroups.indexOf(group);
        s.ContactGroups.remove(pos);
        if (pos < 0) pos = 0;
        s.ContactGroups.add(pos, newgroup);
        rename("#"+group, "#"+newgroup);
    }

    /**
     * Moves a group one place toward the front, e.g. index 2 goes to 1; the first group (index 0)
     * and unknown names (-1) stay where they are.
     */
    public void upPriority(String sList) {
       if (sList.startsWith("#"))
           sList = sList.substring(1);
       int pos = s.ContactGroups.indexOf(sList);
       if (pos > 0) {
           s.ContactGroups.remove(pos);
           s.ContactGroups.add(pos-1, sList);
       }
    }

    public int getPriority(String sList) {
       if (sList.startsWith("#"))
           sList = sList.substring(1);
       // Zero-based position, where a lower value means the group is checked earlier by the
       // property lookups; -1 means the group is unknown.
       return s.ContactGroups.indexOf(sList);
    }


    public void downPriority(String sList) {
        if (sList.startsWith("#"))
            sList = sList.substring(1);
        int pos = s.ContactGroups.indexOf(sList);
        // The bound keeps the last group and unknown names in place; e.g. with three groups, index
        // 1 moves to 2 but index 2 stays.
        if (pos > -1 && pos < s.ContactGroups.size()-1) {
            s.ContactGroups.remove(pos);
            s.ContactGroups.add(pos + 1, sList);
        }
    }


    /**
     * For example, with ContactGroups ["work","friends"] and a user in both, a property set on
     * both groups but not on the user comes from "#work".
     */
    public String getProperty(String user, String property) {

        if (isProperty(user, property))
            return get(user, property);

        for (String group:s.ContactGroups)
            if (isInGroup(group, user) && isProperty("#"+group, property))
                return get("#"+group, property);

        return get("#default", property);
    }

    /**
     * Without a room, a user's or group's list counts only while FileLists still contains it, so a
     * list that is gone falls through to the next level. With a room, only the room's "List"
     * property is checked, and a value equal to Status.DefaultListStr is skipped. If nothing
     * matches, the "#default" list is used, and if that is gone too, the download manager's
     * default list.
     */
    public String getList(String user, String room) {
        String property = "ListToSend";
        Boolean blnRoom = room != null && !room.isEmpty();
        if (!blnRoom) {
            if (isProperty(user, "ListToSend") &&
                    FileLists.contains(get(user, "ListToSend")))
                return get(user, "ListToSend");

            for (String group : s.ContactGroups)
                if (isInGroup(group, user) && isProperty("#" + group, "ListToSend") &&
                        FileLists.contains(get("#" + group, "ListToSend")))
                    return get("#" + group, "ListToSend");
        } else {
            Rooms rooms = Rooms.getInstance();
            if (rooms.isProperty(room, "List") && !rooms.get(room, "List").equals(s.DefaultListStr) &&
                    FileLists.contains(rooms.get(room, "List")))
                return rooms.get(room, "List");
        }
        String strDefault = get("#default", "ListToSend");
        if (!FileLists.contains(strDefault))
            strDefault = DownloadManager.getInstance().getDefaultList();
        return strDefault;
    }

    /**
     * Takes the user out of every group, then removes the user's own entry.
     */
    public void  delete(String user) {
        for (String group:s.ContactGroups)
            if (isInGroup(group, user))
                removeFromGroup(group, user);
        remove(user);
    }

    /**
     * Grants the list if it is the user's own ListToSend or that of any group containing the user,
     * not just the first group as in getProperty. The "#default" list counts only when
     * DisallowMyFiles resolves to false through the user, group and default chain.
     */
    public boolean checkList(String user, String list) {
        if (get(user,"ListToSend").equals(list))
            return true;
        for (String group:s.ContactGroups)
            if (isInGroup(group, user) && isProperty("#"+group, "ListToSend") &&
                    get("#"+group,"ListToSend").equals(list))
                return true;

        return !getBooleanProperty(user, "DisallowMyFiles") && get("#default", "ListToSend").equals(list);
    }

    /**
     * The folder path is normalised with Utils.pathStd before comparing. Access is granted if any
     * file list holding that exact folder passes checkList for the user.
     */
    public boolean checkFolder(String user, String strFolder) {
        strFolder = Utils.pathStd(strFolder);
        Log.debug("Contacts::checkFolder:  " + strFolder);
        for (FTList lst : FileLists.getInstance().lists.values()) {
            if (lst.directories.contains(strFolder)) {
               String sList = lst.getName();
                if (checkList(user, sList))
                    return true;
            }
        }
        return false;
    }

    /**
     * Debug helper that logs every folder of every file list.
     */
    public static void TestFolders () {
        for (FTList lst : FileLists.getInstance().lists.values()) {
            for (String folder : lst.directories) {
                Log.debug("..... list: %s, folder=%s", lst.getName(), folder);
            }
       }
    }

    /**
     * Same three-step resolution as getProperty, read as a Boolean; getIntProperty and
     * getTimestampProperty below repeat it for their types.
     */
    public Boolean getBooleanProperty(String user, String property) {
        if (isProperty(user, property))
            return getBoolean(user, property);

        for (String group:s.ContactGroups)
            if (isInGroup(group, user) && isProperty("#"+group, property))
                return getBoolean("#"+group, property);

        return getBoolean("#default", property);
    }

    public int getIntProperty(String user, String property) {
        if (isProperty(user, property))
            return getInt(user, property);

        for (String group:s.ContactGroups)
            if (isInGroup(group, user) && isProperty("#"+group, property))
                return getInt("#"+group, property);

        return getInt("#default", property);
    }

    public Timestamp getTimestampProperty(String user, String property) {
        if (isProperty(user, property))
            return getTimestamp(user, property);

        for (String group:s.ContactGroups)
            if (isInGroup(group, user) && isProperty("#"+group, property))
                return getTimestamp("#"+group, property);

        return getTimestamp("#default", property);
    }

    public String getAvatar (String user) {
        return getAvatar (user, 24);
    }

    public Boolean isAvatarHash (String user) {
        return isProperty (user, "AvatarHash");
    }
    public String getAvatar (String user, int size) {
        String hash;
        if (isProperty (user, "AvatarHash") )
            hash = get (user, "AvatarHash");
        else
            hash = Gravatar.Hash (user + "@users.example");
        if (hash.startsWith ("http:"))
            return "https:" + hash.substring (5);
        if (hash.startsWith ("http"))
            return hash;
        return Gravatar.URLFromHash (hash, size);
    }

    public String getAvatarBig (String user) {
        return getAvatar (user, 64);
    }
    /**
     * Returns only the stored value, with no computed fallback, unlike getAvatarHash below.
     */
    public String getGravatarHash (String user) {
        return get (user, "AvatarHash");
    }

    public String getAvatarHash(String user) {
        String hash;
        if (isProperty (user, "AvatarHash") )
            hash = get (user, "AvatarHash");
        else
            hash = Gravatar.Hash (user + "@users.example");
        return hash;
    }
}
