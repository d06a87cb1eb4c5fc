/*
 * Keeps named objects in a map keyed by the lower-cased object name, each mapped to the text form
 * of a TagValues that holds its property/value pairs. Every getter and setter parses that text
 * into a TagValues, reads or changes it, and writes store the text back. A write either saves at
 * once or, when AutoSave is off, only marks the store dirty for saveIfNeeded. save and restore
 * move the whole map to and from a file named after STORE under the home data directory, as JSON
 * that is compressed and then encrypted. STORE must be set before save runs, and restore sets it.
 */
package org.norlenix.core.util;

import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.File;
import java.io.IOException;
import java.sql.Timestamp;
import java.util.HashMap;
import java.util.Iterator;

import org.norlenix.core.model.Status;

public abstract class PropertyStore implements Iterable<String> {

    /**
     * The original spelling of each object name is kept in its *name* tag.
     */
    public HashMap<String, String> storeProperties = new HashMap<String, String>();
    public String STORE; // needed for name of file to save.
    /**
     * When false, writes only set FNeedSave; save turns this back on, so a batch of writes made
     * with it off ends with a single save.
     */
    public Boolean AutoSave = true;
    private Boolean FNeedSave = false;
    /**
     * Separator for the multi-value lists handled by add, substract, has and getParser.
     */
    char CH_SEP = StringParser.CH_SEP;

    // generic methods

    public void put(String object, String property, String value) {
        if (object == null) {
            return;
        }
        // Lower-casing the key lets Room and room share one entry.
        String key = object.toLowerCase();

        String strTags = storeProperties.get(key);
        TagValues tags = new TagValues(strTags);
        // An unchanged value skips both the write and the save; a null value always goes through
        // to set.
        if (value == null || !value.equals(tags.get(property))) {
            tags.set(property, value);
            // The *name* tag is added only for a new object, so it records the spelling used
            // first.
            if (!storeProperties.containsKey(key)) {
                tags.add("*name*", object);
            }
            storeProperties.put(key, tags.toString());
            if (AutoSave)
                save();
            else FNeedSave = true;
        }
    }

    public void delete(String object, String property) {
        if (object == null) {
            return;
        }
        object = object.toLowerCase();
        String strTags = storeProperties.get(object);
        if (strTags == null) {
            return;
        }
        TagValues tags = new TagValues(strTags);
        // The object entry stays in the map even if its tag list ends up empty.
        tags.remove(property);
        storeProperties.put(object, tags.toString());
        if (AutoSave)
            save();
        else FNeedSave = true;

    }

    public void put(String object, String property, Integer value) {
        put(object, property, value.toString());
    }

    public void put(String object, String property, Double value) {
        put(object, property, value.toString());
    }

    public void put(String object, String property, Boolean value) {
        // Booleans are stored as 1 or 0.
        put(object, property, (value ? "1" : "0"));
    }

    public void put(String object, String property, Timestamp value) {
        put(object, property, Utils.encodeTimestamp(value));
    }

    public String get(String object, String property) {
        if (object == null) {
            return "";
        }
        String strTags = storeProperties.get(object.toLowerCase());
        TagValues tags = new TagValues(strTags);
        return tags.getStr(property);
    }

    public String get(String object, String property, String strDef) {
        if (object == null) {
            return strDef;
        }
        String strTags = storeProperties.get(object.toLowerCase());
        TagValues tags = new TagValues(strTags);
        return tags.getStr(property, strDef);
    }

    public String get(Object object, String property) {
        if (object == null) {
            return "";
        }
        return get(object.toString(), property);
    }

    public Integer getInt(String object, String property) {
        if (object == null) {
            return 0;
        }
        String strTags = storeProperties.get(object.toLowerCase());
        TagValues tags = new TagValues(strTags);
        return tags.getInt(property);
    }

    public Integer getInt(String object, String property, Integer intDef) {
        if (object == null) {
            return intDef;
        }
        String strTags = storeProperties.get(object.toLowerCase());
        TagValues tags = new TagValues(strTags);
        return tags.getInt(property, intDef);
    }

    public Integer getInt(Object object, String property) {
        if (object == null) {
            return 0;
        }
        return getInt(object.toString(), property);
    }

    public Double getDouble(String object, String property) {
        if (object == null) {
            return 0.0;
        }
        String strTags = storeProperties.get(object.toLowerCase());
        TagValues tags = new TagValues(strTags);
        return tags.getDouble(property, 0.0);
    }

    public Boolean getBoolean(String object, String property) {
        if (object == null) {
            return false;
        }
        String strTags = storeProperties.get(object.toLowerCase());
        TagValues tags = new TagValues(strTags);
        return tags.getBoolean(property);
    }
    // an alias
    public Boolean is(String object, String property) {
        return getBoolean(object, property);
    }

    public Boolean getBoolean(String object, String property, Boolean bDef) {
        if (object == null) {
            return bDef;
        }
        String strTags = storeProperties.get(object.toLowerCase());
        TagValues tags = new TagValues(strTags);
        return tags.getBoolean(property, bDef);
    }

    public Boolean getBoolean(Object object, String property) {
        if (object == null) {
            return false;
        }
        return getBoolean(object.toString(), property);
    }

    public Timestamp getTimestamp(String object, String property) {
        if (object == null) {
            return null;
        }
        String strTags = storeProperties.get(object.toLowerCase());
        TagValues tags = new TagValues(strTags);
        return Utils.parseUTCTimestamp(tags.getStr(property));
    }

    public Timestamp getTimestamp(Object object, String property) {
        if (object == null) {
            return null;
        }
        return getTimestamp(object.toString(), property);
    }

    public String getTags(Object object) {
        if (object == null) {
            return null;
        }
        return storeProperties.get(object.toString().toLowerCase());
    }

    public void debug(Object object) {
        if (object == null) {
            return;
        }
        String strTags = storeProperties.get(object.toString().toLowerCase());
        TagValues tags = new TagValues(strTags);
        tags.debug();

    }

    /**
     * Merges rather than replaces: each tag in strTags overwrites the tag of the same name, and
     * tags that strTags does not name are kept.
     */
    public void setTags(Object object, String strTags) {

        String strOldTags = storeProperties.get(object.toString().toLowerCase());
        TagValues oldtags = new TagValues(strOldTags);
        TagValues newtags = new TagValues(strTags);
        for (int idx = 0; idx < newtags.count(); idx++) {
            String[] tag = newtags.tag(idx);
            oldtags.set(tag[0], tag[1]);
        }
        storeProperties.put(object.toString().toLowerCase(), oldtags.toString());
        // setName goes through put, which may already save; the save below covers the merge when
        // the name did not change.
        setName(object.toString());
        if (AutoSave)
            save();
        // have no info about need save.
    }

    public String getName(Object object) {
        if (object == null) {
            return null;
        }
        String result = get(object.toString().toLowerCase(), "*name*");
        // With no *name* tag stored, the object's own text is returned.
        if (result.isEmpty()) {
            result = "" + object;
        }
        return result;
    }

    public void setName(String object) {
        put(object, "*name*", object);
    }

    // remove any entry for this key.
    public void remove(String object) {
        storeProperties.remove(object.toLowerCase());
        storeProperties.keySet().remove(object.toLowerCase());
        if (AutoSave)
            save();
        else FNeedSave = true;
    }

    public void rename(String object, String newname) {
        // copy the tags to the new key, then remove the old one
        String strTags = storeProperties.get(object.toLowerCase());
        storeProperties.put(newname.toLowerCase(), strTags);
        storeProperties.remove(object.toLowerCase());
        storeProperties.keySet().remove(object.toLowerCase());
        // The tags were copied, so the new key already exists and put overwrites *name* instead of
        // adding it; this put also does the saving or the dirty marking.
        put(newname, "*name*", newname); // store the new display name
    }

    public Boolean exist(String object) {
        if (object == null) {
            return false;
        }
        return storeProperties.containsKey(object.toLowerCase());
    }

    public Boolean isProperty(String object, String property) {
        if (!storeProperties.containsKey(object.toLowerCase())) {
            return false;
        }
        String strTags = storeProperties.get(object.toLowerCase());
        TagValues tags = new TagValues(strTags);
        return tags.tagExists(property);
    }

    /**
     * Lists carry a separator at both ends so each item matches whole. With S for CH_SEP: an empty
     * list becomes S, adding a gives SaS, adding b gives SaSbS, and adding a again returns false.
     */
    public Boolean add(String object, String property, String value) {
        String vals = get(object, property);
        if (vals.isEmpty()) {
            vals = vals + CH_SEP;
        }
        if (vals.contains(CH_SEP + value + CH_SEP)) {
            return false;
        }
        vals = vals + value + CH_SEP;
        put(object, property, vals);
        if (AutoSave)
            save();
        else FNeedSave = true;
        return true;
    }

    public Boolean substract(String object, String property, String value) {
        String vals = get(object, property);
        if (!vals.contains(CH_SEP + value + CH_SEP)) {
            return false;
        }
        // pos is the index of the value itself, and len covers the value plus its trailing
        // separator. For SaSbS minus a, the match is at 0, pos is 1 and len is 2, so S plus bS
        // gives SbS.
        int pos = vals.indexOf(CH_SEP + value + CH_SEP) + 1;
        int len = value.length() + 1;
        if (pos > 0) {
            vals = vals.substring(0, pos) + vals.substring(pos + len);
        } else {
            vals = vals.substring(len);
        }
        put(object, property, vals);
        if (AutoSave)
            save();
        else FNeedSave = true;
        return true;
    }

    /**
     * Unlike add and substract, this check ignores case on both sides.
     */
    public Boolean has(String object, String property, String value) {
        String vals = get(object, property).toLowerCase();
        return vals.contains(CH_SEP + value.toLowerCase() + CH_SEP);
    }

    public StringParser getParser(String object, String property) {
        String vals = get(object, property);
        if (vals.isEmpty()) {
            return new StringParser();
        }
        // Dropping the leading separator makes the parser start at the first item.
        return new StringParser(vals.substring(1));
    }

    public int count() {
        return storeProperties.keySet().size();
    }

    /**
     * Returns lower-cased keys in HashMap iteration order, which is not fixed.
     */
    public String[] toArray() {
        String[] result = new String[count()];
        int x = 0;

        for (String contact : storeProperties.keySet()) {
            result[x++] = contact;
        }
        return result;
    }

    public void save() {
        String filename = Status.getInstance().home + "data/" + STORE + ".dat";
        Log.debug(STORE + "::Save (propertyStore) saving %d objects", count());

        // create Jackson Object mapper
        ObjectMapper mapper = new ObjectMapper();
        // convert the properties map to a json string
        String result = "";
        try {
            result = mapper.writeValueAsString(storeProperties);
        } catch (IOException ex) {
            // On a serialization error result stays empty, and the file is written with only the
            // padding in it.
            Log.error(ex);
        }
        // Twenty spaces are appended before compressing, and restore trims them after
        // decompressing, so the JSON reads back unchanged.
        byte[] comp = Zlib.compress(result + "                    ");


        FastCrypt.EncryptBufToFile(comp, filename, "ft-store");

        // After any save the store autosaves again and is no longer dirty.
        AutoSave = true;
        FNeedSave = false;
    }

    public void saveIfNeeded() {
        if (FNeedSave) {
            save();
        }
    }

    public Boolean restore(String store) {

        // STORE is set before the file check, so later saves target this store's file even when it
        // does not exist yet.
        STORE = store;

        String filename = Status.getInstance().home + "data/" + STORE + ".dat";

        File file = new File(filename);

        // A missing file returns false and keeps the current map.
        if (!file.exists()) {
            return false;
        }

        byte[] data = FastCrypt.DecryptFileToBuf(filename, "ft-store");
        String result = Zlib.decompressStr(data).trim();

        // convert the json string back to the properties map
        ObjectMapper mapper = new ObjectMapper();
        HashMap<String, String> newProperties;
        try {
            // The map's own class is the target type, so the JSON is read back as a HashMap.
            newProperties = mapper.readValue(result, storeProperties.getClass());
        } catch (IOException ex) {   // on any reading error, file must be discarded
            Log.error(STORE + "::Restore  Exception reading, saved data corrupted: " + ex.getMessage());
            return false;
        }
        // The map is replaced only after a successful parse, so a failed read keeps the previous
        // contents.
        storeProperties = newProperties;
        return true;
    }

    @Override
    public Iterator<String> iterator() {
        // Iteration runs over the lower-cased keys.
        return storeProperties.keySet().iterator();
    }
}
