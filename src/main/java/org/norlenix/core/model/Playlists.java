/*
 * Holds the single set of media playlists keyed by list name and stores it as JSON that is
 * compressed and encrypted into data/PlayLists.dat under the home directory. Adding or deleting a
 * list saves the whole set at once. restore reads the file back and swaps its map into the shared
 * instance.
 */
package org.norlenix.core.model;

import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.File;
import java.util.Iterator;
import java.util.LinkedHashMap;

import org.norlenix.core.util.FastCrypt;
import org.norlenix.core.util.Log;
import org.norlenix.core.util.Zlib;

public class Playlists implements Iterable<MediaPlaylist> {

    private static final Playlists instance = new Playlists();

    public static Playlists getInstance() {
        return instance;
    }

    public LinkedHashMap<String, MediaPlaylist> lists = new LinkedHashMap<>();

    private Playlists() {
    }

    /**
     * Reads through the shared instance, so any Playlists object, including the one Jackson builds
     * in restore, works on the singleton's map.
     */
    public MediaPlaylist getItem(String name) {
        return instance.lists.get(name);
    }

    /**
     * Keyed by the playlist's own listname, so a list whose name already exists replaces the old
     * one and true is returned.
     */
    public Boolean addList(MediaPlaylist AItem) {
        MediaPlaylist old = instance.lists.put(AItem.listname, AItem);
        save();
        return (old != null);
    }

    public void deleteList(String ACod) {
        instance.lists.remove(ACod);
        save();
    }

    public int count() {
        return instance.lists.size();
    }

    public static boolean contains(String sList) {
        return instance.lists.containsKey(sList);
    }

    /**
     * Serializes the shared instance whichever object this is called on, so the file always
     * reflects the singleton's map.
     */
    public void save() {
        ObjectMapper mapper = new ObjectMapper();
        String result = "";
        try {
            result = mapper.writeValueAsString(instance);
        } catch (Exception ex) {
            Log.error(ex);
        }
        // Compress data, encrypt message, and save to list file
        byte comp[] = Zlib.compress(result);
        FastCrypt.EncryptBufToFile(comp, Status.getInstance().home + "data/PlayLists.dat", "playlists-ft");
    }

    public static void restore() {
        File file = new File(Status.getInstance().home + "data/PlayLists.dat");
        if (!file.exists()) {
            return;
        }
        byte data[] = FastCrypt.DecryptFileToBuf(Status.getInstance().home + "data/PlayLists.dat", "playlists-ft");
        // Whitespace around the decompressed text is trimmed before parsing.
        String result = Zlib.decompressStr(data).trim();
        Playlists newlist;
        ObjectMapper mapper = new ObjectMapper();
        // Properties in the file that have no matching field are skipped instead of failing the
        // read.
        mapper.configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);
        try {
            newlist = mapper.readValue(result, Playlists.class);
        } catch (Exception ex) {
            Log.error("FileLists::restore Corrupted Files List. Restoring");
            Log.error(ex);
            return;
        }
        // Only the map is swapped in. On a missing file or a parse error, the lists already in
        // memory stay as they were.
        instance.lists = newlist.lists;
    }

    @Override
    public Iterator<MediaPlaylist> iterator() {
        return instance.lists.values().iterator();
    }
}
