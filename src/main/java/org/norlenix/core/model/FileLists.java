/*
 * Keeps the single in-memory registry of file lists, keyed by list name in insertion order, and
 * persists it as one compressed, encrypted JSON file under the home data folder. addList,
 * deleteList and renameList update the map and then call save, while addMemoryList changes only
 * memory. save flattens each list's metadata into FTagsStr and empties its files before
 * serializing; restore reverses this by rebuilding metadata and FLastRender from FTagsStr.
 * Renaming also carries the new name into meta lists, the cached list file and every contact and
 * favourite room that sends the old list.
 */
package org.norlenix.core.model;

import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.File;
import java.util.Iterator;
import java.util.LinkedHashMap;

import org.norlenix.core.network.files.DownloadManager;
import org.norlenix.core.util.FastCrypt;
import org.norlenix.core.util.Log;
import org.norlenix.core.util.Utils;
import org.norlenix.core.util.Zlib;

/**
 * Every instance method reads and writes the singleton's map, not its own, so the registry should
 * be reached through getInstance.
 */
public class FileLists implements Iterable<FTList> {
    private static final FileLists instance = new FileLists();
    public static FileLists getInstance() { return instance; }
    public LinkedHashMap<String, FTList> lists = new LinkedHashMap<>();
    private FileLists() { }


    public FTList getItem(String name) {
        return instance.lists.get(name);
    }
    /**
     * Replaces any list of the same name and persists; returns true when a list was replaced, e.g.
     * adding a second list named "Music" returns true and the first one is gone.
     */
    public Boolean addList(FTList AItem) {
        FTList old = instance.lists.put(AItem.getName(), AItem);
        save();
        return (old != null);
    }
    /**
     * Same replacement rule as addList but without save, so the entry is not on disk until some
     * later save writes the whole map.
     */
    public Boolean addMemoryList(FTList AItem) {
        FTList old = instance.lists.put(AItem.getName(), AItem);
        return (old != null);
    }
    public void deleteList(String ACod)  {
        instance.lists.remove(ACod);
        save();
    }
    /**
     * The list is fetched under the old key, re-keyed under the new name and moves to the end of
     * the insertion order, because the put follows the remove.
     */
    public void renameList(String strList, String strNewName) {
            FTList list = instance.lists.get(strList);
            instance.lists.remove(strList);
            list.setName(strNewName);
            instance.lists.put(strNewName, list);

            // Only cached lists have a file under list/mine named after the list, so that file is
            // renamed to stay matched to the new name.
            if (list.isCached()) {
                File listFile = new File(Status.getInstance().home + "list/mine/" + strList + ".ftlist");
                if (listFile.exists()) {
                    listFile.renameTo(new File(Status.getInstance().home + "list/mine/" + strNewName + ".ftlist"));
                }
            }
            // Meta lists hold member lists by name; in each meta list only the first member
            // matching the old name is renamed.
            for (FTList lst: instance.lists.values()){
                if (lst.isMeta()) {
                    for(FTList l : lst.lists) {
                        if (l.getName().equals(strList)) {
                            l.setName(strNewName);
                            break;
                        }
                    }
                }
            }
            save();

            // After persisting, each ListToSend setting that pointed at the old name is repointed:
            // the #default entry, each contact group, each contact, and favourite rooms only.
            Contacts contacts = Contacts.getInstance();
            Status s = Status.getInstance();
            if (contacts.get("#default", "ListToSend").equals(strList)) { contacts.put("#default", "ListToSend", strNewName); }
            for (String group : s.ContactGroups) {
                if (contacts.get("#" + group, "ListToSend").equals(strList)) {
                    contacts.put("#" + group, "ListToSend", strNewName);
                }
            }
            for (String c : contacts) {
                if (contacts.get(c, "ListToSend").equals(strList)) {
                    contacts.put(c, "ListToSend", strNewName);
                }
            }
            Rooms rooms = Rooms.getInstance();
            for( Object room : rooms) {
                if (rooms.getBoolean(room, "Favourite")) {
                    if (rooms.get(room, "ListToSend").equals(strList)) {
                        rooms.put((String)room, "ListToSend", strNewName);
                    }
                }
            }

    }
    public int count() {
        return instance.lists.size();
    }
    public static boolean contains(String sList) { return instance.lists.containsKey(sList); }
    /**
     * Compares the standardized folder path against each list's directories and returns the first
     * list in insertion order that holds it, or null when none does.
     */
    public String getListForFolder(String strFolder) {
        for (FTList lst : instance.lists.values()) {
            if (lst.directories.contains(Utils.pathStd(strFolder))) {
                return lst.getName();
            }
        }
        return null;
    }
    /**
     * Ensures the downloads list exists, holds the download folder and is the default list to
     * send; a null name selects the download manager's default list.
     */
    public void checkAutomaticDownloadsList(String strDownloads) {
        if (strDownloads == null) strDownloads = DownloadManager.getInstance().getDefaultList() ;

        Boolean needSave = false;
        FTList dls;

        if ( contains(strDownloads)) dls = getItem(strDownloads);
        else {
            dls = new FTList();
            instance.lists.put(strDownloads, dls);
            dls.setName(strDownloads);
            needSave=true;
        }

        Options o = Options.getInstance();
        Status s = Status.getInstance();

        String dlPath = o.DownloadPath;
        // A missing, empty or nonexistent DownloadPath is reset to home plus the list name and
        // saved, e.g. home /data/ft/ with list Downloads gives /data/ft/Downloads.
        if (dlPath == null ||  dlPath.isEmpty()  || !Utils.FileExists(dlPath) ) {
            dlPath = s.home + strDownloads;
            o.DownloadPath = dlPath;
            Log.debug("... fixed to: "+dlPath);
            Options.save();
        }

        // o is the same Options instance, so dlPath and Options.getInstance().DownloadPath hold
        // the same path here.
        if (! dls.directories.contains(Utils.pathStd(dlPath))) {
          dls.addFolder(Options.getInstance().DownloadPath);
          needSave = true;
        }
        // Saves only when a list was created or a folder added.
        if (needSave) save();


        // The #default ListToSend is set only when absent, so an existing choice is kept.
        Contacts contacts = Contacts.getInstance();
        if (!contacts.isProperty("#default", "ListToSend")) {
            contacts.add("#default", "ListToSend", strDownloads);
        }
    }

    /**
     * Each call rewrites the whole store from every list, including the meta lists nested in each
     * list.
     */
    public void save() {
        Log.debug("FileLists::save  saving metadata for %d lists", instance.count());
        for(FTList lst : instance.lists.values()) {
            lst.FTagsStr = lst.metadata.toString();
            lst.files.clear(); // the files list is not persisted
            for(FTList meta : lst.lists) {
                meta.FTagsStr = meta.metadata.toString();
                meta.files.clear(); // the files list is not persisted
            }
        }
        ObjectMapper mapper = new ObjectMapper();
        String result = "";
        try { result = mapper.writeValueAsString(instance);  }
        catch (Exception ex) { Log.error(ex); }

        // The JSON is compressed, then encrypted to data/Lists.dat with the same key string
        // restore passes to decrypt it.
        byte[] comp = Zlib.compress(result);
        FastCrypt.EncryptBufToFile(comp, Status.getInstance().home + "data/Lists.dat", "lists-ft");
    }

    /**
     * The map is replaced only after the file decrypts, decompresses and parses; a missing file or
     * a parse error leaves the current lists untouched.
     */
    public static void restore() {
        File file = new File(Status.getInstance().home + "data/Lists.dat");
        if (!file.exists()) return;

        byte[] data = FastCrypt.DecryptFileToBuf(Status.getInstance().home+"data/Lists.dat", "lists-ft");
        String result = Zlib.decompressStr(data).trim();
        ObjectMapper mapper = new ObjectMapper();
        // Ignoring unknown properties lets files carrying extra fields still load.
        mapper.configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);
        FileLists newlist;

        try { newlist = mapper.readValue(result, FileLists.class); }
        catch (Exception ex) {
            Log.error("FileLists::restore Corrupted Files List. Restoring");
            Log.error(ex);
            return;
        }
        instance.lists = newlist.lists;
        // Rebuilds each list's metadata from FTagsStr, the inverse of save, and reads its
        // LastRender timestamp into FLastRender.
        for(FTList lst : instance.lists.values()) {
            lst.metadata.setData(lst.FTagsStr);
            lst.FLastRender = lst.metadata.getTimestamp("LastRender");
            for(FTList meta : lst.lists) {
                meta.metadata.setData(meta.FTagsStr);
                meta.FLastRender = meta.metadata.getTimestamp("LastRender");
            }
        }
    }

    @Override
    public Iterator<FTList> iterator() { return instance.lists.values().iterator(); }

}
