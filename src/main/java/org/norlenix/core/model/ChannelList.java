/*
 * Process-wide registry of channels keyed by name, held in a ConcurrentHashMap behind one static
 * instance. Channels are added, looked up, removed in bulk by category, and iterated by key. Save
 * turns the whole object, channels plus Timestamp, into JSON with Jackson, compresses it and
 * writes it encrypted to data/Channels.dat under the status home. Restore reverses those steps and
 * swaps in the loaded map. Keys are stored as given except in the descriptive addChannel, which
 * lowercases them, so getItem needs the exact key while getItemCase ignores case.
 */
package org.norlenix.core.model;

import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.norlenix.core.util.FastCrypt;
import org.norlenix.core.util.Log;
import org.norlenix.core.util.Zlib;

public class ChannelList implements Iterable<String> {

    private static final ChannelList instance = new ChannelList();

    public static ChannelList getInstance() {
        return instance;
    }

    public ConcurrentHashMap<String, Channel> channels = new ConcurrentHashMap<>();
    public Float Timestamp;

    public void addChannel(String Aname, Channel AItem) {
        channels.put(Aname, AItem);
    }

    /**
     * Builds a Channel from these settings, leaving all other fields at their defaults, and stores
     * it under the lowercased name, replacing any channel already under that key.
     */
    public void addChannel(String Aname, String ADesc, String AMode, String Apwd,
             int Max, String ACat) {
        Channel chan = new Channel();
        chan.desc = ADesc;
        chan.mode = AMode;
        chan.pwd = Apwd;
        chan.maxAllowed = Max;
        chan.category = ACat;
        channels.put(Aname.toLowerCase(), chan);
    }

    public void deleteChannel(String AName) {
         channels.remove(AName);
    }

    /**
     * Removing entries inside this loop is allowed because ConcurrentHashMap iterators are weakly
     * consistent and do not throw ConcurrentModificationException. "FEATURED" is matched by exact
     * case and removes every official channel, as well as any whose category equals it ignoring
     * case.
     */
    public void cleanCategory(String category) {
       for(Map.Entry<String, Channel> chan : channels.entrySet())  {
           if ((category.equals("FEATURED") && chan.getValue().official) ||
                   (chan.getValue().category.equalsIgnoreCase(category))) {
               channels.remove(chan.getKey());
           }
       }
    }

    /**
     * Linear scan that lowercases both sides, so a channel stored as "Lobby" is found by "lobby".
     * It returns the first match in map order, or null.
     */
    public Channel getItemCase(String name) {
        for (Map.Entry<String, Channel> chan : channels.entrySet()) {
            if (chan.getKey().toLowerCase().equals(name.toLowerCase())) {
                return chan.getValue();
            }
        }
        return null;
    }
    public Channel getItem(String name) { return channels.get(name); }

    public boolean isChannel(String name) {
        return  getItemCase(name) != null;
    }

    public void Clear() {
        channels.clear();
    }

    public int Count() {
        return channels.size();
    }

    public void Save() {
        String filename = Status.getInstance().home + "data/Channels.dat";
        Log.debug("ChannelList::Save saving %d channels", Count());

        ObjectMapper mapper = new ObjectMapper();
        String result = "";
        try {
            result = mapper.writeValueAsString(this);
        } catch (Exception ex) {
            Log.error(ex);
        }

        byte[] comp = Zlib.compress(result);
        FastCrypt.EncryptBufToFile(comp, filename, "ft-chans");

    }

    public void Restore() {
        String filename = Status.getInstance().home + "data/Channels.dat";

        ChannelList newchans;
        byte[] data = FastCrypt.DecryptFileToBuf(filename, "ft-chans");
        // A null buffer from the decrypt step leaves the current list untouched.
        if (data == null)
            return;

        String result = Zlib.decompressStr(data);

        ObjectMapper mapper = new ObjectMapper();
        // ignore properties in json that are not in the Java model
        mapper.configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);
        try {
            newchans = mapper.readValue(result, ChannelList.class);
        } catch (Exception ex) {
            Log.error("ChannelList::Restore  Exception reading channels, saved list corrupted");
            // On a parse failure the current channels are kept.
            return;
        }

        // Replaces the map reference wholesale rather than merging, so channels added before
        // Restore are dropped.
        this.channels = newchans.channels;
        this.Timestamp = newchans.Timestamp;
    }

    @Override
    public Iterator<String> iterator() {
        return channels.keySet().iterator();
    }

}
