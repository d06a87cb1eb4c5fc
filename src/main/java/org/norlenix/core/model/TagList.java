/*
 * Keeps a list of tags, each with a use count, and matches tags by name without regard to case.
 * addTag and addTags raise the count of an existing tag or append a new one with count 1.
 * removeTag lowers the count and drops the tag when it reaches zero, unless the tag is special.
 * getTags and sort reorder the list in place, so later iteration follows the most recent sort.
 */
package org.norlenix.core.model;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;

import org.norlenix.core.util.Log;
import org.norlenix.core.util.StringParser;

public class TagList implements Iterable<Tag> {
    public List<Tag> tags = new ArrayList<Tag>();

    /**
     * Sorts by count, highest first, then joins the names with commas; for example counts a=1 and
     * b=3 give "b,a", and the list keeps that order afterwards.
     */
    public String getTags() {
        String result = "";
        Collections.sort(tags, new Comparator<Tag>() {
            @Override
            public int compare(Tag o1, Tag o2) {
                return o2.count.compareTo(o1.count);
            }
        });
        for (Tag tag : tags) {
            if (!result.isEmpty()) {
                result += ",";
            }
            result += tag.tag;
        }
        return result;
    }

    /**
     * Special tags come before all others; within each group, higher counts come first.
     */
    public void sort() {
        Collections.sort(tags, new Comparator<Tag>() {
            @Override
            public int compare(Tag o1, Tag o2) {
                if (o1.special && !o2.special) {
                    return -1;
                }
                if (!o1.special && o2.special) {
                    return 1;
                }
                return o2.count.compareTo(o1.count);
            }
        });
    }

    public Tag addTag(String strTag) {
        Tag tag, newTag;
        for (Iterator<Tag> it = tags.iterator(); it.hasNext(); ) {
            tag = it.next();
            // The match ignores case, so adding "Rock" when "rock" exists raises the count of
            // "rock" and keeps its original spelling.
            if (tag.tag.compareToIgnoreCase(strTag) == 0) {
                tag.count++;
                return tag;
            }
        }
        newTag = new Tag();
        newTag.tag = strTag;
        newTag.count = 1;
        tags.add(newTag);
        return newTag;
    }

    public void addTags(String strTags) {
        // The string is split on commas and each token goes through addTag, so a repeated token
        // raises a single tag's count instead of adding a copy.
        StringParser sp = new StringParser(strTags);
        String strTag;
        while (sp.hasnext(',')) {
            strTag = sp.GetToken(',');
            addTag(strTag);
        }
    }

    public void addTagsFrom(String strTags, TagList tl) {
        StringParser sp = new StringParser(strTags);
        String strTag;
        while (sp.hasnext(',')) {
            strTag = sp.GetToken(',');
            Tag orig, tag;
            tag = addTag(strTag);
            // Copies the color of the same-named tag in tl when one exists; the count has already
            // risen through addTag either way.
            if ((orig = tl.getTag(tag.tag)) != null) {
                tag.color = orig.color;
            }
        }
    }

    public void add(Tag tag) {
        tags.add(tag);
    }

    public Tag getTag(String strTag) {
        Tag tag;
        for (Iterator<Tag> it = tags.iterator(); it.hasNext(); ) {
            tag = it.next();
            if (tag.tag.compareToIgnoreCase(strTag) == 0) {
                return tag;
            }
        }
        return null;
    }

    /**
     * remove a tag with count number
     */
    public void removeTag(String strTag) {
        Tag tag;
        for (Iterator<Tag> it = tags.iterator(); it.hasNext(); ) {
            tag = it.next();
            if (tag.tag.compareToIgnoreCase(strTag) == 0) {
                // A tag at count 2 drops to 1 and stays; at count 1 it drops to 0 and is removed
                // unless it is special, in which case it stays with count 0. The return right
                // after removal ends the loop before the iterator is used again.
                tag.count--;
                if (tag.count == 0 && !tag.special) {
                    Log.debug("TagList::removeTag  not used tag removed permanently: %s", tag.tag);
                    tags.remove(tag);
                }
                return;
            }
        }
    }

    /**
     * Delete tag, no count
     */
    public void deleteTag(Tag tag) {
        // Removes the given object whatever its count, unlike removeTag.
        tags.remove(tag);
    }

    public Boolean isTag(String strTag) {
        Tag tag;
        for (Iterator<Tag> it = tags.iterator(); it.hasNext(); ) {
            tag = it.next();
            if (tag.tag.compareToIgnoreCase(strTag) == 0) {
                return true;
            }
        }
        return false;
    }

    public void clear() {
        tags.clear();
    }

    @Override
    public Iterator<Tag> iterator() {
        return tags.iterator();
    }
}
