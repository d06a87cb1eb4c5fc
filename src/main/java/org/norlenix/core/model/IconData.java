/*
 * Holds the recent, renamed and custom icon name lists and persists them as compressed, encrypted
 * JSON in data/customicons.dat under the home folder. load must run before save, since only load
 * sets home, which save uses to build the path. When the file is absent, load seeds the three
 * lists from the matching Status lists instead.
 */
package org.norlenix.core.model;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.norlenix.core.util.FastCrypt;
import org.norlenix.core.util.Log;
import org.norlenix.core.util.Zlib;

public class IconData {
    private static IconData instance = new IconData();
    public static IconData getInstance() {
        return instance;
    }

    public List<String> RecentIcons = new ArrayList<String>();
    public List<String> RenamedIcons = new ArrayList<String>();
    public List<String> CustomIcons = new ArrayList<String>();

    /**
     * Not serialized, so after a successful load it is set again from Status.
     */
    @JsonIgnore
    public String home;

    public static void save() {
        String filename = instance.home + "data/customicons.dat";

        ObjectMapper mapper = new ObjectMapper();
        String result = "";
        try { result = mapper.writeValueAsString(instance);  }
        catch (Exception ex) { Log.error(ex); }

        byte[] comp = Zlib.compress(result);
        FastCrypt.EncryptBufToFile(comp, filename, "ft-stat");
        Log.debug("CustomIcons saved..");
    }
    public static void load() {
        String home = org.norlenix.core.model.Status.getInstance().home;

        String filename =home + "data/customicons.dat";
        instance.home = home;
        File file = new File(filename);
        // Without a saved file the Status lists are appended to the current ones and nothing is
        // written until save is called.
        if (!file.exists()) {
            instance.CustomIcons.addAll(org.norlenix.core.model.Status.getInstance().CustomIcons);
            instance.RecentIcons.addAll(org.norlenix.core.model.Status.getInstance().RecentIcons);
            instance.RenamedIcons.addAll(org.norlenix.core.model.Status.getInstance().RenamedIcons);
            return;
        }


        byte[] data = FastCrypt.DecryptFileToBuf(filename, "ft-stat");
        String result = Zlib.decompressStr(data);

        ObjectMapper mapper = new ObjectMapper();
        mapper.configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);
        IconData st;
        // A parse failure keeps the current instance, whose home was already set above.
        try { st = mapper.readValue(result, IconData.class); }
        catch(Exception ex) {
            System.err.println("customicons.dat  corrupted! Icondata deleted");
            return;
        }

        // load swaps in a new object, so references taken from getInstance before this call still
        // point at the old data.
        instance = st;
        instance.home = home;
    }

}
