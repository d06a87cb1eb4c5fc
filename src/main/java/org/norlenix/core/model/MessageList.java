/*
 * Holds messages keyed by a code string in insertion order, plus a tag list, and stores both as
 * JSON that is compressed and encrypted into a per-name file under the home data directory.
 * restore builds the file name from its argument and loads that file if it exists. save writes
 * back to the same name, so restore has to run first. Tags travel through FTags because tagList
 * itself is left out of the JSON.
 */
package org.norlenix.core.model;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.regex.Pattern;

import org.norlenix.core.util.FastCrypt;
import org.norlenix.core.util.Log;
import org.norlenix.core.util.Utils;
import org.norlenix.core.util.Zlib;

public class MessageList implements Iterable<Message> {

    public LinkedHashMap<String, Message> messages = new LinkedHashMap<>();

    public Message getItem(String name) {
        return messages.get(name);
    }
    public @JsonIgnore TagList tagList = new TagList();
    public List<Tag> FTags = new ArrayList<>(); // just for saving on restore

    private String filename;

    /**
     * Removes the tag from every message's comma-separated Tags, then drops the first tag list
     * entry whose name matches ignoring case. The match in messages is case-sensitive and covers
     * whole entries only. With Tags "a, b ,c" and strTag "b", the regex removes ", b " to give
     * "a,c". A message tagged "ab" passes the contains test but is left unchanged.
     */
    public void deleteMessageTag(String strTag) {
        // make sure no messages are using this tag
        for (Message msg : messages.values()) {
            if (msg.Tags.contains(strTag)) {
                msg.Tags = msg.Tags.replaceAll("(^|,)\\s*" + Pattern.quote(strTag) + "\\s*(?=,|$)", "");
                msg.Tags = msg.Tags.replace(",,", ",");
                msg.Tags = Utils.trim(msg.Tags, ",");
            }
        }
        // and finally delete it
        for (Tag tag : tagList) {
            if (tag.tag.compareToIgnoreCase(strTag) == 0) {
                // Stopping right after the removal means at most one entry is removed and the loop
                // never goes on over the changed list.
                tagList.deleteTag(tag);
                break;
            }
        }
    }

    public Boolean addMessage(String ACod, Message AItem) {
        // put replaces any message already stored under the code, so true means an existing one
        // was overwritten.
        Message old = messages.put(ACod, AItem);
        return (old != null);
    }

    public Boolean isMessage(String ACod) {
        return messages.containsKey(ACod);
    }

    public void deleteMessage(String ACod) {
        messages.remove(ACod);
    }

    public int count() {
        return messages.size();
    }

    public void save() {
        Log.debug("MessageList::save  saving %d messages", this.count());
        // populate Tags from TagList
        FTags = tagList.tags;
        ObjectMapper mapper = new ObjectMapper();
        String result = "";
        try {
            result = mapper.writeValueAsString(this);
        } catch (IOException ex) {
            Log.error(ex);
        }
        // Compress data, encrypt message, and save to list file
        byte comp[] = Zlib.compress(result);
        FastCrypt.EncryptBufToFile(comp, Status.getInstance().home + "data/" + filename, "ft-msg");
    }

    public void restore(String strfile) {
        filename = "Messages-" + strfile + ".dat";
        String filepath = Status.getInstance().home + "data/" + filename;
        File file = new File(filepath);
        if (!file.exists()) {
            return;
        }

        byte data[] = FastCrypt.DecryptFileToBuf(filepath, "ft-msg");
        String result = Zlib.decompressStr(data);
        MessageList newmsgs;
        ObjectMapper mapper = new ObjectMapper();
        // Properties in the file that have no matching field are skipped instead of failing the
        // whole read.
        mapper.configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);
        try {
            newmsgs = mapper.readValue(result, MessageList.class);
        } catch (IOException ex) {
            Log.error(ex);
            return;
        }
        // copy data
        messages = newmsgs.messages;
        tagList.tags = newmsgs.FTags;
    }

    @Override
    public Iterator<Message> iterator() {
        return messages.values().iterator();
    }
}
