package org.norlenix.gui.controls;

import garnono.Main;

import java.util.ArrayList;
import java.util.List;

import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;

import org.norlenix.core.model.Tag;
import org.norlenix.core.model.TagList;
import org.norlenix.core.util.Log;
import org.norlenix.core.util.StringParser;
import org.norlenix.gui.Tools;

/**
 * Displays a list of tags as a row of tag buttons.
 */
public final class TagsView extends HBox {

    private boolean FEditable = false;
    private boolean FCompact = false;
    private boolean FCustom = false;
    private boolean FEntry = false;
    private TagList FCustomTagsList;
    private Integer FMaxBigTags = 5;

    /**
     * constructor taking a list of tags; the view is editable
     * @param tags
     */
    public TagsView(List<String> tags) {
        FEditable = true;
        setTags(tags);
        setup();
    }
    /**
     * Constructor
     */
    public TagsView() {
        setup();
        FEditable = true;
    }
    /**
     * Constructor
     */
    public TagsView(String strTags) {
        setup();
        FEditable = true;
        setTags(strTags);
    }
    /**
     * constructor for a read-only view, optionally compact
     * @param strTags
     */

    public TagsView(String strTags, boolean compact) {
        if (compact) FCompact = compact;
        FEditable = false;
        this.setMouseTransparent(true);
        setup();
        setTags(strTags);
    }

    private void setup() {
        this.setSpacing(1);
    }

    /**
     * Defines whether the control is editable. Editing consists in entering new tags
     * and deleting existing ones.
     *
     * @param value
     */
    public void setEditable ( boolean value) {
        FEditable = value;
    }
    /**
     * displays a smaller size button for tags whatever their length
     * @param value
     */
    public void setSmall(  boolean value) {
        FCompact = value;
    }
    /**
     * When set, double-clicking a custom tag gives it a new random color
     * @param value
     */
    public void setEntry(boolean value) {
        FEntry = value;
    }

    /**
     * pass the custom tag list to allow custom colors
     * @param tl
     */
    public void setCustom( TagList tl){
        FCustom = true;
        FCustomTagsList = tl;
        refresh();
    }

    /** Local list of tags.
     *
     */
    List<String> tags = new ArrayList<>(); // simple list of tags

    /**
     * - Converts a list of tags in form of a string into a
     * list. Then calls refresh to create the buttons.
     * @param strTags a string with a list of comma-separated tags to add
     */

    public void setTags(String strTags) {
        StringParser sp = new StringParser(strTags);
        while (sp.hasnext()) {
            tags.add(sp.GetToken(',').trim());
        }
        refresh();
    }

    /**
     * sets the string list of tags
     * @param tags a list of string tags
     */
    public void setTags(List<String> tags) {
        this.tags = tags;
        refresh();
    }

    /**
     * sets the maximum number of big tag boxes to be displayed
     * @param nValue
     */
    public void setMaxBig(Integer nValue) {
        FMaxBigTags = nValue;
    }

    /**
     * Adds a new tag if not already in the list (calls refresh to display the new one).
     * @param strTag
     */
    public void add(String strTag) {
        if (!tags.contains(strTag)) {
            // make sure the new tag is named per standard
            for (String rootItem: TagsField.getRootList()){
                if (Main.i18n.tr(rootItem).equalsIgnoreCase(strTag)){
                    strTag = rootItem; // if one is found make it be it, un translated
                    break;
                }
            }
            tags.add(strTag);
            refresh();
        }
    }

    public void addList(String strTag) {
        if (!tags.contains(strTag)) {
            tags.add(strTag);
        }
    }

    /**
     * Removes a tag from the list
     * @param strTag the tag to remove
     */
    public void remove(String strTag){
            if (tags.contains(strTag)) {
                tags.remove(strTag);
                refresh();
            }
    }

    /**
     * Refreshes the display of tags: clears the current list in order to rebuild a fresh one.
     */
    public void refresh() {

        this.getChildren().clear();
        for (String tag : tags) {


            // ignore empty strings
            if (tag.isEmpty()) continue;

            // create a tag button
            TagButton tb = new TagButton(tag, FEditable);

            if (FCompact || (!FEditable && (count()> FMaxBigTags))) tb.setCompact();
            if (FCustom) {
                // if we are using custom tags we must get the color from the list
                Tag mt = FCustomTagsList.getTag(tag);
                if (mt != null) {
                    tb.setColor(mt.color);

                    // if entry is true, double-clicking a tag changes its color
                    if (FEntry) {
                        tb.Register(new TagButton.TagButtonClicked() {
                            @Override
                            public void onDoubleClicked(String strTag) {
                                Log.debug("TagButton:  Double-clicked : " + strTag);

                                // do nothing for special tags
                                if (mt.special) return;

                                // for user editable tags update color
                                mt.color = Tools.getRandomDarkColor();
                                tb.setColor(mt.color);
                            }

                            @Override
                            public void onClicked(String strTag) {
                            }
                        });
                    }

                }
                else
                    Log.warn("TagsView::refresh tag not found in custom list: %s", tag);
            }
            // add it to tags panel
            this.getChildren().add(tb);

            // register both (Selected and Closed)
            tb.Register((TagButton.TagButtonSelected)(strTag)->{
                if (FSelectedCallback != null) FSelectedCallback.onSelected(strTag);
            });

            tb.Register((TagButton.TagButtonClosed)(strTag)->{
                if (!tags.remove(strTag)){
                    Log.debug("TagsView::refresh unable to remove : "+strTag);
                    for (String s: tags) System.out.println("... "+s);
                }
                refresh();
                if (FClosedCallback!=null) FClosedCallback.onClosed(strTag);
            });

            // indicates if the displayed tag is not a defined standard or
            // user defined tag.
            if (!FCustom && !TagsField.isStandardTag(tag)) tb.setNotStandard();

            HBox.setHgrow(tb, Priority.NEVER);

        }
    }

    /**
     * simply checks if the list is empty
     * @return true if the list is empty
     */
    public boolean isEmpty(){
        return tags.isEmpty();
    }

    public boolean hasOne(){
        return tags.size()==1;
    }
    /**
     * indicates the number of tags in the list
     * @return
     */
    public int count(){
        return tags.size();
    }

    /**
     * Returns all tags as a single comma-separated string.
     *
     * @return
     */
    public String getTags() {
        String strResult = "";
        for (String tag : tags) {
            if (!strResult.isEmpty()) {
                strResult += ",";
            }
            strResult += tag;
        }
        return strResult;
    }

    public interface TagSelected {

        public void onSelected(String strTag);
    };

    public interface TagClosed {
        public void onClosed(String strTag);
    };


    private TagSelected FSelectedCallback = null;
    private TagClosed FClosedCallback = null;

    /**
     * register the object callback to be informed when a label is "single clicked"
     * @param callback the object providing the callback function
     */

    public void Register(TagSelected callback) {
        FSelectedCallback = callback;
    }
    /**
     * register the object callback to be informed when a label is closed
     * @param callback the object providing the callback function
     */
    public  void Register(TagClosed  callback){
        assert(FEditable);
        FClosedCallback = callback;
    }
}
