/*
 * Builds a JavaFX popup that lets the user pick an emoticon image and reports the choice through a
 * registered callback. The icon pages are static TilePanes, built once from the emoticon folders
 * under the user's home directory and shared by every instance. Show builds the window once,
 * places it relative to the owner control and puts the selected page into the scroll pane. A click
 * goes through clicked, which notifies the callback and moves the icon to the front of the recent
 * list. The recent and custom pages are rebuilt lazily from the IconData lists when their dirty
 * flags are set, and the static lookup methods search the built items by name or URL.
 */
package org.norlenix.gui.popup;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import garnono.Chat;
import garnono.FTStage;
import garnono.GarnoNo;
import garnono.Main;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;

import javafx.application.Platform;
import javafx.event.ActionEvent;
import javafx.fxml.FXMLLoader;
import javafx.geometry.Insets;
import javafx.geometry.Point2D;
import javafx.geometry.Pos;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.Control;
import javafx.scene.control.Label;
import javafx.scene.control.ScrollPane;
import javafx.scene.control.Separator;
import javafx.scene.control.ToggleButton;
import javafx.scene.control.ToggleGroup;
import javafx.scene.control.Tooltip;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.layout.AnchorPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.StackPane;
import javafx.scene.layout.TilePane;
import javafx.scene.layout.VBox;
import javafx.scene.shape.Rectangle;
import javafx.stage.Popup;
import javafx.stage.Window;

import org.norlenix.core.model.IconData;
import org.norlenix.core.model.Options;
import org.norlenix.core.model.Status;
import org.norlenix.core.others.OSUtils;
import org.norlenix.core.util.Log;
import org.norlenix.core.util.StringParser;
import org.norlenix.core.util.Utils;
import org.norlenix.gui.dialogs.EnterCustomEmoticonDialog;

public final class PopupIcons extends Popup {

    /**
     * Index into panes of the page shown in the scroll pane. With the build order in setupIcons, 0
     * is recent, 1 to 6 are the folder pages, 7 is custom and 8 is the optional classic page.
     */
    public int currentPane;
    /**
     * Only used by Show, which resets currentPane to 0 on this instance's first display before
     * setupButtons picks the starting page.
     */
    private boolean blnFirstTime = true;
    /**
     * Set by Show to the instance being displayed. The close and add buttons hide this instance,
     * not necessarily the one that created them.
     */
    public static PopupIcons currentInstance;
    /**
     * Count of icons already placed in the last pane. add compares it with imagesPerPage to decide
     * when to open an overflow pane, and addPane resets it to 0.
     */
    private static int nTotal = 0;
    /**
     * Capacity of one pane before add starts another. Each setupNewPage call in this class passes
     * 999, and a value of 0 or less turns the limit off.
     */
    private static int imagesPerPage = 70;
    /**
     * Edge length in pixels for icons added to the current page. setupNewPage always sets
     * imgHeight equal to it, so tiles are square.
     */
    private static int imgWidth = 24;
    private static int imgHeight = 24;
    private final static int prefColumns = 6;
    private final static double hgap = 5.0;
    /**
     * Base label of the page being built. setupPane stores it, plus the page number when the
     * number is above 1, as the pane's user data; preparePage and displayIconName show that label.
     */
    private static String pageName;
    private static int pageNum = 1;
    /**
     * Becomes true in prepareWindow so the window layout is built only once per instance.
     */
    private Boolean isPrepared = false;
    private FTStage stg;
    /**
     * Distances subtracted from the owner control's screen center in Show. By default the popup's
     * corner lands 170 px left of and 390 px above that center. setOffsets changes them.
     */
    private int XOffset = 170;
    private int YOffset = 390;
    /**
     * Each toolbar image has a plain form and a form whose file name ends in d. The listener in
     * setupButtons shows the plain form only on the selected page button and the d form on the
     * others.
     */
    private final ImageView imgEmoji1 = new ImageView(new Image(getClass().getResourceAsStream("/garnono/images/24emot_emoji1.png")));
    private final ImageView imgEmoji1d = new ImageView(new Image(getClass().getResourceAsStream("/garnono/images/24emot_emoji1d.png")));
    private final ImageView imgEmoji2 = new ImageView(new Image(getClass().getResourceAsStream("/garnono/images/24emot_emoji2.png")));
    private final ImageView imgEmoji2d = new ImageView(new Image(getClass().getResourceAsStream("/garnono/images/24emot_emoji2d.png")));
    private final ImageView imgEmoji3 = new ImageView(new Image(getClass().getResourceAsStream("/garnono/images/24emot_emoji3.png")));
    private final ImageView imgEmoji3d = new ImageView(new Image(getClass().getResourceAsStream("/garnono/images/24emot_emoji3d.png")));
    private final ImageView imgBasic = new ImageView(new Image(getClass().getResourceAsStream("/garnono/images/24emot_basic.png")));
    private final ImageView imgBasicd = new ImageView(new Image(getClass().getResourceAsStream("/garnono/images/24emot_basicd.png")));
    private final ImageView imgBonus = new ImageView(new Image(getClass().getResourceAsStream("/garnono/images/24emot_bonus.png")));
    private final ImageView imgBonusd = new ImageView(new Image(getClass().getResourceAsStream("/garnono/images/24emot_bonusd.png")));
    private final ImageView imgClassic = new ImageView(new Image(getClass().getResourceAsStream("/garnono/images/24emot_classic.png")));
    private final ImageView imgClassicd = new ImageView(new Image(getClass().getResourceAsStream("/garnono/images/24emot_classicd.png")));
    private final ImageView imgAless = new ImageView(new Image(getClass().getResourceAsStream("/garnono/images/24emot_aless.png")));
    private final ImageView imgAlessd = new ImageView(new Image(getClass().getResourceAsStream("/garnono/images/24emot_alessd.png")));
    private final ImageView imgCustom = new ImageView(new Image(getClass().getResourceAsStream("/garnono/images/24emot_custom.png")));
    private final ImageView imgAdd = new ImageView(new Image(getClass().getResourceAsStream("/garnono/images/24emot_add.png")));
    private final ImageView imgRecent = new ImageView(new Image(getClass().getResourceAsStream("/garnono/images/24emot_recent.png")));
    private final ImageView imgClose = new ImageView(new Image(getClass().getResourceAsStream("/garnono/images/window-close.png")));
    /**
     * Shared placeholder used while a remote image is still loading and when a cached remote image
     * failed to load.
     */
    private static final Image imgHolder = new Image(PopupIcons.class.getResourceAsStream("/garnono/images/64play.png"));
    /**
     * Supplies the home directory for the emoticon folders and the boolean properties that decide
     * whether the classic page and the add button appear.
     */
    static Status s = Status.getInstance();
    /**
     * Remote images keyed by URL. Keeping them here lets recent and custom rebuilds reuse images
     * that are loaded or still loading instead of requesting them again.
     */
    private static final HashMap<String, Image> iconCache = new HashMap();
    /**
     * Maps an icon file name without its path to a display name. It is filled by
     * setupStandardEmojiNames, cleared at the end of setupIcons, and changed afterwards only by
     * renameIcon.
     */
    private static final HashMap<String, String> iconNames = new HashMap();
    /**
     * Holds exactly one page at a time. It is emptied when the popup hides, and preparePage sets
     * its content again.
     */
    final ScrollPane scroll = new ScrollPane();
    /**
     * All icon pages, in the order setupIcons created them. The fixed page indices used in this
     * class (0 recent, 7 custom, 8 classic) rely on that order.
     */
    static private List<TilePane> panes;
    /**
     * Shows the current page label, or an icon name passed to displayIconName. It is created in
     * prepareWindow, so the methods that use it need the window built first.
     */
    Label info;
    public Chat chat = null;
    /**
     * Group for the page buttons. Its listener keeps exactly one button selected and switches
     * currentPane.
     */
    final ToggleGroup group = new ToggleGroup();
    /**
     * The only selection consumer. Register replaces it, and clicked skips the notification while
     * it is null.
     */
    private CallbackIcon FCallBack = null;
    /**
     * Both flags start true so the first rebuildRecent and rebuildCustom calls inside setupIcons
     * fill their pages. Later changes set them again to request a rebuild.
     */
    private static Boolean FNeedRecentRebuild = true;
    private static Boolean FNeedCustomRebuild = true;

    /**
     * Callback for selection of an icon
     */
    public interface CallbackIcon {

        /**
         * Called when an icon is selected
         *
         * @param strURL , URL selected
         */
        void onSelection(String strURL, String strName);
    }

    /**
     * Default constructor
     */
    public PopupIcons() {
        // Always starts on page 0. Show and setupButtons choose the page actually displayed.
        currentPane = 0;

        // panes is static, so the file scan and image loading in setupIcons run only for the first
        // instance. Later instances reuse the same pane nodes.
        if (panes == null) {
            setupIcons();
        }
    }

    /**
     * Returns the cached image for a URL, or the placeholder when the cached image has failed.
     * Otherwise it creates a background-loading image, caches it and returns it, possibly still
     * loading. Callers must check getProgress and listen for completion, as rebuildRecent and
     * rebuildCustom do. A failed load is only swapped for the placeholder on a later call, because
     * the failed image stays in the cache.
     */
    private static Image getIcon(String sURL) {
        Image result = iconCache.get(sURL);

        if (result != null) {
            if (result.isError()) return imgHolder;

            return result;
        }

        result = new Image(sURL, true);
        iconCache.put(sURL, result);

        return result;
    }

    /**
     * Fills iconNames with the built-in display names, keyed by file name without extension. The
     * user's renamed icons are applied last, so they override a built-in entry with the same key.
     */
    private static void setupStandardEmojiNames() {
        // Keys follow the pattern of the emoji file names read by setupIcons. The numeric suffix
        // is the file's number inside its category.
        iconNames.put("Emoji Natur-116", "ocean");
        iconNames.put("Emoji Natur-115", "rainbow");
        iconNames.put("Emoji Natur-114", "foggy");
        iconNames.put("Emoji Natur-113", "cyclone");
        iconNames.put("Emoji Natur-112", "snowman");
        iconNames.put("Emoji Natur-111", "snowflake");
        iconNames.put("Emoji Natur-110", "umbrella");
        iconNames.put("Emoji Natur-109", "zap");
        iconNames.put("Emoji Natur-108", "cloud");
        iconNames.put("Emoji Natur-107", "partly_sunny");
        iconNames.put("Emoji Natur-106", "sunny");
        iconNames.put("Emoji Natur-105", "star");
        iconNames.put("Emoji Natur-104", "stars");
        iconNames.put("Emoji Natur-103", "milky_way");
        iconNames.put("Emoji Natur-102", "volcano");
        iconNames.put("Emoji Natur-101", "earth_asia");
        iconNames.put("Emoji Natur-100", "earth_americas");
        iconNames.put("Emoji Natur-99", "earth_africa");
        iconNames.put("Emoji Natur-98", "moon");
        iconNames.put("Emoji Natur-97", "first_quarter_moon_with_face");
        iconNames.put("Emoji Natur-96", "last_quarter_moon_with_face");
        iconNames.put("Emoji Natur-94", "last_quarter_moon");
        iconNames.put("Emoji Natur-95", "waning_crescent_moon");
        iconNames.put("Emoji Natur-93", "waning_gibbous_moon");
        iconNames.put("Emoji Natur-92", "full_moon");
        iconNames.put("Emoji Natur-91", "waxing_gibbous_moon");
        iconNames.put("Emoji Natur-90", "first_quarter_moon");
        iconNames.put("Emoji Natur-89", "waxing_crescent_moon");
        iconNames.put("Emoji Natur-88", "new_moon");
        iconNames.put("Emoji Natur-87", "new_moon_with_face");
        iconNames.put("Emoji Natur-86", "full_moon_with_face");
        iconNames.put("Emoji Natur-85", "sun_with_face");
        iconNames.put("Emoji Natur-84", "globe_with_meridians");
        iconNames.put("Emoji Natur-83", "blossom");
        iconNames.put("Emoji Natur-82", "seedling");
        iconNames.put("Emoji Natur-81", "chestnut");
        iconNames.put("Emoji Natur-80", "deciduous_tree");
        iconNames.put("Emoji Natur-79", "evergreen_tree");
        iconNames.put("Emoji Natur-78", "palm_tree");
        iconNames.put("Emoji Natur-77", "cactus");
        iconNames.put("Emoji Natur-76", "mushroom");
        iconNames.put("Emoji Natur-75", "ear_of_rice");
        iconNames.put("Emoji Natur-74", "herb");
        iconNames.put("Emoji Natur-73", "fallen_leaf");
        iconNames.put("Emoji Natur-72", "leaves");
        iconNames.put("Emoji Natur-71", "maple_leaf");
        iconNames.put("Emoji Natur-70", "hibiscus");
        iconNames.put("Emoji Natur-69", "sunflower");
        iconNames.put("Emoji Natur-68", "rose");
        iconNames.put("Emoji Natur-67", "four_leaf_clover");
        iconNames.put("Emoji Natur-66", "tulip");
        iconNames.put("Emoji Natur-65", "cherry_blossom");
        iconNames.put("Emoji Natur-64", "bouquet");
        iconNames.put("Emoji Natur-63", "paw_prints");
        iconNames.put("Emoji Natur-62", "poodle");
        iconNames.put("Emoji Natur-61", "cat2");
        iconNames.put("Emoji Natur-60", "leopard");
        iconNames.put("Emoji Natur-59", "dromedary_camel");
        iconNames.put("Emoji Natur-58", "camel");
        iconNames.put("Emoji Natur-57", "crocodile");
        iconNames.put("Emoji Natur-56", "blowfish");
        iconNames.put("Emoji Natur-55", "dragon_face");
        iconNames.put("Emoji Natur-54", "ox");
        iconNames.put("Emoji Natur-53", "mouse2");
        iconNames.put("Emoji Natur-52", "pig2");
        iconNames.put("Emoji Natur-51", "dog2");
        iconNames.put("Emoji Natur-50", "rooster");
        iconNames.put("Emoji Natur-49", "goat");
        iconNames.put("Emoji Natur-48", "racehorse");
        iconNames.put("Emoji Natur-47", "dragon");
        iconNames.put("Emoji Natur-46", "rabbit2");
        iconNames.put("Emoji Natur-45", "tiger2");
        iconNames.put("Emoji Natur-44", "water_buffalo");
        iconNames.put("Emoji Natur-43", "rat");
        iconNames.put("Emoji Natur-42", "ram");
        iconNames.put("Emoji Natur-41", "cow2");
        iconNames.put("Emoji Natur-40", "whale2");
        iconNames.put("Emoji Natur-39", "whale");
        iconNames.put("Emoji Natur-38", "dolphin");
        iconNames.put("Emoji Natur-37", "fish");
        iconNames.put("Emoji Natur-36", "tropical_fish");
        iconNames.put("Emoji Natur-35", "shell");
        iconNames.put("Emoji Natur-34", "octopus");
        iconNames.put("Emoji Natur-33", "snail");
        iconNames.put("Emoji Natur-32", "beetle");
        iconNames.put("Emoji Natur-31", "ant");
        iconNames.put("Emoji Natur-30", "honeybee");
        iconNames.put("Emoji Natur-29", "bug");
        iconNames.put("Emoji Natur-28", "turtle");
        iconNames.put("Emoji Natur-27", "snake");
        iconNames.put("Emoji Natur-26", "chicken");
        iconNames.put("Emoji Natur-25", "hatching_chick");
        iconNames.put("Emoji Natur-24", "hatched_chick");
        iconNames.put("Emoji Natur-23", "baby_chick");
        iconNames.put("Emoji Natur-22", "bird");
        iconNames.put("Emoji Natur-21", "penguin");
        iconNames.put("Emoji Natur-20", "panda_face");
        iconNames.put("Emoji Natur-19", "elephant");
        iconNames.put("Emoji Natur-18", "sheep");
        iconNames.put("Emoji Natur-17", "horse");
        iconNames.put("Emoji Natur-16", "monkey");
        iconNames.put("Emoji Natur-15", "monkey_face");
        iconNames.put("Emoji Natur-14", "boar");
        iconNames.put("Emoji Natur-13", "cow");
        iconNames.put("Emoji Natur-12", "pig_nose");
        iconNames.put("Emoji Natur-11", "pig");
        iconNames.put("Emoji Natur-10", "bear");
        iconNames.put("Emoji Natur-09", "koala");
        iconNames.put("Emoji Natur-08", "tiger");
        iconNames.put("Emoji Natur-07", "frog");
        iconNames.put("Emoji Natur-06", "rabbit");
        iconNames.put("Emoji Natur-05", "hamster");
        iconNames.put("Emoji Natur-04", "mouse");
        iconNames.put("Emoji Natur-03", "cat");
        iconNames.put("Emoji Natur-02", "wolf");
        iconNames.put("Emoji Natur-01", "dog");

        // The values are not unique: two smiley keys both map to point_up. findIcon returns
        // whichever item it reaches first in pane order.
        iconNames.put("Emoji Smiley-189", "thought_balloon");
        iconNames.put("Emoji Smiley-188", "feet");
        iconNames.put("Emoji Smiley-187", "speech_balloon");
        iconNames.put("Emoji Smiley-186", "busts_in_silhouette");
        iconNames.put("Emoji Smiley-185", "bust_in_silhouette");
        iconNames.put("Emoji Smiley-184", "gem");
        iconNames.put("Emoji Smiley-183", "ring");
        iconNames.put("Emoji Smiley-182", "kiss");
        iconNames.put("Emoji Smiley-181", "love_letter");
        iconNames.put("Emoji Smiley-180", "cupid");
        iconNames.put("Emoji Smiley-179", "revolving_hearts");
        iconNames.put("Emoji Smiley-178", "sparkling_heart");
        iconNames.put("Emoji Smiley-177", "two_hearts");
        iconNames.put("Emoji Smiley-176", "heartbeat");
        iconNames.put("Emoji Smiley-175", "heartpulse");
        iconNames.put("Emoji Smiley-174", "broken_heart");
        iconNames.put("Emoji Smiley-173", "heart");
        iconNames.put("Emoji Smiley-172", "green_heart");
        iconNames.put("Emoji Smiley-171", "purple_heart");
        iconNames.put("Emoji Smiley-170", "blue_heart");
        iconNames.put("Emoji Smiley-169", "yellow_heart");
        iconNames.put("Emoji Smiley-168", "lipstick");
        iconNames.put("Emoji Smiley-167", "closed_umbrella");
        iconNames.put("Emoji Smiley-166", "ribbon");
        iconNames.put("Emoji Smiley-165", "eyeglasses");
        iconNames.put("Emoji Smiley-164", "purse");
        iconNames.put("Emoji Smiley-163", "pouch");
        iconNames.put("Emoji Smiley-162", "handbag");
        iconNames.put("Emoji Smiley-161", "briefcase");
        iconNames.put("Emoji Smiley-160", "bikini");
        iconNames.put("Emoji Smiley-159", "kimono");
        iconNames.put("Emoji Smiley-158", "jeans");
        iconNames.put("Emoji Smiley-157", "running_shirt_with_sash");
        iconNames.put("Emoji Smiley-156", "dress");
        iconNames.put("Emoji Smiley-155", "womans_clothes");
        iconNames.put("Emoji Smiley-154", "necktie");
        iconNames.put("Emoji Smiley-153", "tshirt");
        iconNames.put("Emoji Smiley-152", "boot");
        iconNames.put("Emoji Smiley-151", "high_heel");
        iconNames.put("Emoji Smiley-150", "sandal");
        iconNames.put("Emoji Smiley-149", "mans_shoe");
        iconNames.put("Emoji Smiley-148", "shoe");
        iconNames.put("Emoji Smiley-147", "womans_hat");
        iconNames.put("Emoji Smiley-146", "crown");
        iconNames.put("Emoji Smiley-145", "tophat");
        iconNames.put("Emoji Smiley-144", "bow");
        iconNames.put("Emoji Smiley-143", "person_frowning");
        iconNames.put("Emoji Smiley-142", "person_with_pouting_face");
        iconNames.put("Emoji Smiley-141", "bride_with_veil");
        iconNames.put("Emoji Smiley-140", "nail_care");
        iconNames.put("Emoji Smiley-139", "haircut");
        iconNames.put("Emoji Smiley-138", "massage");
        iconNames.put("Emoji Smiley-137", "raising_hand");
        iconNames.put("Emoji Smiley-136", "information_desk_person");
        iconNames.put("Emoji Smiley-135", "no_good");
        iconNames.put("Emoji Smiley-134", "ok_woman");
        iconNames.put("Emoji Smiley-133", "dancers");
        iconNames.put("Emoji Smiley-132", "couple_with_heart");
        iconNames.put("Emoji Smiley-131", "couplekiss");
        iconNames.put("Emoji Smiley-130", "two_women_holding_hands");
        iconNames.put("Emoji Smiley-129", "two_men_holding_hands");
        iconNames.put("Emoji Smiley-128", "family");
        iconNames.put("Emoji Smiley-127", "couple");
        iconNames.put("Emoji Smiley-126", "dancer");
        iconNames.put("Emoji Smiley-125", "running");
        iconNames.put("Emoji Smiley-124", "walking");
        iconNames.put("Emoji Smiley-123", "muscle");
        iconNames.put("Emoji Smiley-122", "clap");
        iconNames.put("Emoji Smiley-121", "point_up");
        iconNames.put("Emoji Smiley-120", "pray");
        iconNames.put("Emoji Smiley-119", "raised_hands");
        iconNames.put("Emoji Smiley-118", "point_left");
        iconNames.put("Emoji Smiley-117", "point_right");
        iconNames.put("Emoji Smiley-116", "point_down");
        iconNames.put("Emoji Smiley-115", "point_up");
        iconNames.put("Emoji Smiley-114", "open_hands");
        iconNames.put("Emoji Smiley-113", "raised_hand");
        iconNames.put("Emoji Smiley-112", "wave");
        iconNames.put("Emoji Smiley-111", "v");
        iconNames.put("Emoji Smiley-110", "fist");
        iconNames.put("Emoji Smiley-109", "punch");
        iconNames.put("Emoji Smiley-108", "ok_hand");
        iconNames.put("Emoji Smiley-107", "thumbs_down");
        iconNames.put("Emoji Smiley-106", "thumbs_up");
        iconNames.put("Emoji Smiley-105", "lips");
        iconNames.put("Emoji Smiley-104", "tongue");
        iconNames.put("Emoji Smiley-103", "nose");
        iconNames.put("Emoji Smiley-102", "eyes");
        iconNames.put("Emoji Smiley-101", "ear");
        iconNames.put("Emoji Smiley-100", "dash");
        iconNames.put("Emoji Smiley-99", "zzz");
        iconNames.put("Emoji Smiley-98", "droplet");
        iconNames.put("Emoji Smiley-97", "sweat_drops");
        iconNames.put("Emoji Smiley-96", "anger");
        iconNames.put("Emoji Smiley-95", "boom");
        iconNames.put("Emoji Smiley-94", "dizzy");
        iconNames.put("Emoji Smiley-93", "star2");
        iconNames.put("Emoji Smiley-92", "sparkles");
        iconNames.put("Emoji Smiley-91", "fire");
        iconNames.put("Emoji Smiley-90", "shit");
        iconNames.put("Emoji Smiley-89", "alien");
        iconNames.put("Emoji Smiley-88", "skull");
        iconNames.put("Emoji Smiley-87", "speak_no_evil");
        iconNames.put("Emoji Smiley-86", "hear_no_evil");
        iconNames.put("Emoji Smiley-85", "see_no_evil");
        iconNames.put("Emoji Smiley-84", "japanese_goblin");
        iconNames.put("Emoji Smiley-83", "japanese_ogre");
        iconNames.put("Emoji Smiley-82", "pouting_cat");
        iconNames.put("Emoji Smiley-81", "joy_cat");
        iconNames.put("Emoji Smiley-80", "crying_cat_face");
        iconNames.put("Emoji Smiley-79", "scream_cat");
        iconNames.put("Emoji Smiley-78", "smirk_cat");
        iconNames.put("Emoji Smiley-77", "kissing_cat");
        iconNames.put("Emoji Smiley-76", "heart_eyes_cat");
        iconNames.put("Emoji Smiley-75", "smile_cat");
        iconNames.put("Emoji Smiley-74", "smiley_cat");
        iconNames.put("Emoji Smiley-73", "princess");
        iconNames.put("Emoji Smiley-72", "angel");
        iconNames.put("Emoji Smiley-71", "person_with_blond_hair");
        iconNames.put("Emoji Smiley-70", "older_woman");
        iconNames.put("Emoji Smiley-69", "older_man");
        iconNames.put("Emoji Smiley-68", "woman");
        iconNames.put("Emoji Smiley-67", "man");
        iconNames.put("Emoji Smiley-66", "girl");
        iconNames.put("Emoji Smiley-65", "boy");
        iconNames.put("Emoji Smiley-64", "baby");
        iconNames.put("Emoji Smiley-63", "guardsman");
        iconNames.put("Emoji Smiley-62", "construction_worker");
        iconNames.put("Emoji Smiley-61", "cop");
        iconNames.put("Emoji Smiley-60", "man_with_turban");
        iconNames.put("Emoji Smiley-59", "man_with_gua_pi_mao");
        iconNames.put("Emoji Smiley-58", "expressionless");
        iconNames.put("Emoji Smiley-57", "smirk");
        iconNames.put("Emoji Smiley-56", "innocent");
        iconNames.put("Emoji Smiley-55", "no_mouth");
        iconNames.put("Emoji Smiley-54", "hushed");
        iconNames.put("Emoji Smiley-53", "confused");
        iconNames.put("Emoji Smiley-52", "neutral_face");
        iconNames.put("Emoji Smiley-51", "grimacing");
        iconNames.put("Emoji Smiley-50", "open_mouth");
        iconNames.put("Emoji Smiley-49", "imp");
        iconNames.put("Emoji Smiley-48", "smiling_imp");
        iconNames.put("Emoji Smiley-47", "anguished");
        iconNames.put("Emoji Smiley-46", "frowning");
        iconNames.put("Emoji Smiley-45", "worried");
        iconNames.put("Emoji Smiley-44", "astonished");
        iconNames.put("Emoji Smiley-43", "dizzy_face");
        iconNames.put("Emoji Smiley-42", "sleeping");
        iconNames.put("Emoji Smiley-41", "sunglasses");
        iconNames.put("Emoji Smiley-40", "mask");
        iconNames.put("Emoji Smiley-39", "yum");
        iconNames.put("Emoji Smiley-38", "laughing");
        iconNames.put("Emoji Smiley-37", "confounded");
        iconNames.put("Emoji Smiley-36", "triumph");
        iconNames.put("Emoji Smiley-35", "rage");
        iconNames.put("Emoji Smiley-34", "angry");
        iconNames.put("Emoji Smiley-33", "scream");
        iconNames.put("Emoji Smiley-32", "fearful");
        iconNames.put("Emoji Smiley-31", "tired_face");
        iconNames.put("Emoji Smiley-30", "weary");
        iconNames.put("Emoji Smiley-29", "sweat");
        iconNames.put("Emoji Smiley-28", "sweat_smile");
        iconNames.put("Emoji Smiley-27", "cold_sweat");
        iconNames.put("Emoji Smiley-26", "disappointed_relieved");
        iconNames.put("Emoji Smiley-25", "sleepy");
        iconNames.put("Emoji Smiley-24", "sob");
        iconNames.put("Emoji Smiley-23", "joy");
        iconNames.put("Emoji Smiley-22", "cry");
        iconNames.put("Emoji Smiley-21", "persevere");
        iconNames.put("Emoji Smiley-20", "disappointed");
        iconNames.put("Emoji Smiley-19", "unamused");
        iconNames.put("Emoji Smiley-18", "relieved");
        iconNames.put("Emoji Smiley-17", "pensive");
        iconNames.put("Emoji Smiley-16", "grin");
        iconNames.put("Emoji Smiley-15", "flushed");
        iconNames.put("Emoji Smiley-14", "stuck_out_tongue");
        iconNames.put("Emoji Smiley-13", "stuck_out_tongue_closed_eyes");
        iconNames.put("Emoji Smiley-12", "stuck_out_tongue_winking_eye");
        iconNames.put("Emoji Smiley-11", "kissing_smiling_eyes");
        iconNames.put("Emoji Smiley-10", "kissing");
        iconNames.put("Emoji Smiley-09", "kissing_closed_eyes");
        iconNames.put("Emoji Smiley-08", "kissing_heart");
        iconNames.put("Emoji Smiley-07", "heart_eyes");
        iconNames.put("Emoji Smiley-06", "wink");
        iconNames.put("Emoji Smiley-05", "relaxed");
        iconNames.put("Emoji Smiley-04", "blush");
        iconNames.put("Emoji Smiley-03", "grinning");
        iconNames.put("Emoji Smiley-02", "smiley");
        iconNames.put("Emoji Smiley-01", "smile");

        // Number 98 has no entry here, and neither does 39 further down. getIconName gives such
        // Emoji files an empty display name.
        iconNames.put("Emoji Objects-230", "corn");
        iconNames.put("Emoji Objects-229", "tomato");
        iconNames.put("Emoji Objects-228", "eggplant");
        iconNames.put("Emoji Objects-227", "sweet_potato");
        iconNames.put("Emoji Objects-226", "pineapple");
        iconNames.put("Emoji Objects-225", "pear");
        iconNames.put("Emoji Objects-224", "banana");
        iconNames.put("Emoji Objects-223", "melon");
        iconNames.put("Emoji Objects-222", "peach");
        iconNames.put("Emoji Objects-221", "strawberry");
        iconNames.put("Emoji Objects-220", "watermelon");
        iconNames.put("Emoji Objects-219", "grapes");
        iconNames.put("Emoji Objects-218", "cherries");
        iconNames.put("Emoji Objects-217", "lemon");
        iconNames.put("Emoji Objects-216", "tangerine");
        iconNames.put("Emoji Objects-215", "green_apple");
        iconNames.put("Emoji Objects-214", "apple");
        iconNames.put("Emoji Objects-213", "honey_pot");
        iconNames.put("Emoji Objects-212", "lollipop");
        iconNames.put("Emoji Objects-211", "candy");
        iconNames.put("Emoji Objects-210", "chocolate_bar");
        iconNames.put("Emoji Objects-209", "cookie");
        iconNames.put("Emoji Objects-208", "cake");
        iconNames.put("Emoji Objects-207", "birthday");
        iconNames.put("Emoji Objects-206", "shaved_ice");
        iconNames.put("Emoji Objects-205", "ice_cream");
        iconNames.put("Emoji Objects-204", "icecream");
        iconNames.put("Emoji Objects-203", "custard");
        iconNames.put("Emoji Objects-202", "doughnut");
        iconNames.put("Emoji Objects-201", "bread");
        iconNames.put("Emoji Objects-200", "egg");
        iconNames.put("Emoji Objects-199", "dango");
        iconNames.put("Emoji Objects-198", "oden");
        iconNames.put("Emoji Objects-197", "stew");
        iconNames.put("Emoji Objects-196", "ramen");
        iconNames.put("Emoji Objects-195", "rice");
        iconNames.put("Emoji Objects-194", "rice_cracker");
        iconNames.put("Emoji Objects-193", "rice_ball");
        iconNames.put("Emoji Objects-192", "fish_cake");
        iconNames.put("Emoji Objects-191", "sushi");
        iconNames.put("Emoji Objects-190", "bento");
        iconNames.put("Emoji Objects-189", "fried_shrimp");
        iconNames.put("Emoji Objects-188", "curry");
        iconNames.put("Emoji Objects-187", "spaghetti");
        iconNames.put("Emoji Objects-186", "meat_on_bone");
        iconNames.put("Emoji Objects-185", "poultry_leg");
        iconNames.put("Emoji Objects-184", "fries");
        iconNames.put("Emoji Objects-183", "hamburger");
        iconNames.put("Emoji Objects-182", "pizza");
        iconNames.put("Emoji Objects-181", "fork_and_knife");
        iconNames.put("Emoji Objects-180", "wine_glass");
        iconNames.put("Emoji Objects-179", "tropical_drink");
        iconNames.put("Emoji Objects-178", "cocktail");
        iconNames.put("Emoji Objects-177", "beers");
        iconNames.put("Emoji Objects-176", "beer");
        iconNames.put("Emoji Objects-175", "baby_bottle");
        iconNames.put("Emoji Objects-174", "sake");
        iconNames.put("Emoji Objects-173", "tea");
        iconNames.put("Emoji Objects-172", "coffee");
        iconNames.put("Emoji Objects-171", "fishing_pole_and_fish");
        iconNames.put("Emoji Objects-170", "surfer");
        iconNames.put("Emoji Objects-169", "swimmer");
        iconNames.put("Emoji Objects-168", "snowboarder");
        iconNames.put("Emoji Objects-167", "ski");
        iconNames.put("Emoji Objects-166", "trophy");
        iconNames.put("Emoji Objects-165", "horse_racing");
        iconNames.put("Emoji Objects-164", "checkered_flag");
        iconNames.put("Emoji Objects-163", "bicyclist");
        iconNames.put("Emoji Objects-162", "mountain_bicyclist");
        iconNames.put("Emoji Objects-161", "golf");
        iconNames.put("Emoji Objects-160", "bowling");
        iconNames.put("Emoji Objects-159", "rugby_football");
        iconNames.put("Emoji Objects-158", "8ball");
        iconNames.put("Emoji Objects-157", "tennis");
        iconNames.put("Emoji Objects-156", "baseball");
        iconNames.put("Emoji Objects-155", "soccer");
        iconNames.put("Emoji Objects-154", "basketball");
        iconNames.put("Emoji Objects-153", "football");
        iconNames.put("Emoji Objects-152", "dart");
        iconNames.put("Emoji Objects-151", "game_die");
        iconNames.put("Emoji Objects-150", "mahjong");
        iconNames.put("Emoji Objects-149", "flower_playing_cards");
        iconNames.put("Emoji Objects-148", "black_joker");
        iconNames.put("Emoji Objects-147", "video_game");
        iconNames.put("Emoji Objects-146", "space_invader");
        iconNames.put("Emoji Objects-145", "guitar");
        iconNames.put("Emoji Objects-144", "saxophone");
        iconNames.put("Emoji Objects-143", "trumpet");
        iconNames.put("Emoji Objects-142", "violin");
        iconNames.put("Emoji Objects-141", "musical_keyboard");
        iconNames.put("Emoji Objects-140", "notes");
        iconNames.put("Emoji Objects-139", "musical_note");
        iconNames.put("Emoji Objects-138", "musical_score");
        iconNames.put("Emoji Objects-137", "headphones");
        iconNames.put("Emoji Objects-136", "microphone");
        iconNames.put("Emoji Objects-135", "clapper");
        iconNames.put("Emoji Objects-134", "art");
        iconNames.put("Emoji Objects-133", "newspaper");
        iconNames.put("Emoji Objects-132", "telescope");
        iconNames.put("Emoji Objects-131", "microscope");
        iconNames.put("Emoji Objects-130", "name_badge");
        iconNames.put("Emoji Objects-129", "bookmark");
        iconNames.put("Emoji Objects-128", "book");
        iconNames.put("Emoji Objects-127", "books");
        iconNames.put("Emoji Objects-126", "ledger");
        iconNames.put("Emoji Objects-125", "notebook_with_decorative_cover");
        iconNames.put("Emoji Objects-124", "notebook");
        iconNames.put("Emoji Objects-123", "orange_book");
        iconNames.put("Emoji Objects-122", "blue_book");
        iconNames.put("Emoji Objects-121", "green_book");
        iconNames.put("Emoji Objects-120", "closed_book");
        iconNames.put("Emoji Objects-119", "triangular_ruler");
        iconNames.put("Emoji Objects-118", "straight_ruler");
        iconNames.put("Emoji Objects-117", "pencil2");
        iconNames.put("Emoji Objects-116", "black_nib");
        iconNames.put("Emoji Objects-115", "paperclip");
        iconNames.put("Emoji Objects-114", "pushpin");
        iconNames.put("Emoji Objects-113", "scissors");
        iconNames.put("Emoji Objects-112", "open_file_folder");
        iconNames.put("Emoji Objects-111", "file_folder");
        iconNames.put("Emoji Objects-110", "card_index");
        iconNames.put("Emoji Objects-109", "calendar");
        iconNames.put("Emoji Objects-108", "date");
        iconNames.put("Emoji Objects-107", "clipboard");
        iconNames.put("Emoji Objects-106", "scroll");
        iconNames.put("Emoji Objects-105", "chart_with_downwards_trend");
        iconNames.put("Emoji Objects-104", "chart_with_upwards_trend");
        iconNames.put("Emoji Objects-103", "bar_chart");
        iconNames.put("Emoji Objects-102", "bookmark_tabs");
        iconNames.put("Emoji Objects-101", "page_with_curl");
        iconNames.put("Emoji Objects-100", "page_facing_up");
        iconNames.put("Emoji Objects-99", "memo");
        iconNames.put("Emoji Objects-97", "postbox");
        iconNames.put("Emoji Objects-96", "mailbox_with_no_mail");
        iconNames.put("Emoji Objects-95", "mailbox_with_mail");
        iconNames.put("Emoji Objects-94", "mailbox_closed");
        iconNames.put("Emoji Objects-93", "mailbox");
        iconNames.put("Emoji Objects-92", "postal_horn");
        iconNames.put("Emoji Objects-91", "incoming_envelope");
        iconNames.put("Emoji Objects-90", "email");
        iconNames.put("Emoji Objects-89", "envelope");
        iconNames.put("Emoji Objects-88", "outbox_tray");
        iconNames.put("Emoji Objects-87", "inbox_tray");
        iconNames.put("Emoji Objects-86", "e-mail");
        iconNames.put("Emoji Objects-85", "calling");
        iconNames.put("Emoji Objects-84", "money_with_wings");
        iconNames.put("Emoji Objects-83", "credit_card");
        iconNames.put("Emoji Objects-82", "euro");
        iconNames.put("Emoji Objects-81", "pound");
        iconNames.put("Emoji Objects-80", "dollar");
        iconNames.put("Emoji Objects-79", "yen");
        iconNames.put("Emoji Objects-78", "moneybag");
        iconNames.put("Emoji Objects-77", "syringe");
        iconNames.put("Emoji Objects-76", "pill");
        iconNames.put("Emoji Objects-75", "hocho");
        iconNames.put("Emoji Objects-74", "gun");
        iconNames.put("Emoji Objects-73", "bomb");
        iconNames.put("Emoji Objects-72", "smoking");
        iconNames.put("Emoji Objects-71", "door");
        iconNames.put("Emoji Objects-70", "hammer");
        iconNames.put("Emoji Objects-69", "nut_and_bolt");
        iconNames.put("Emoji Objects-68", "wrench");
        iconNames.put("Emoji Objects-67", "toilet");
        iconNames.put("Emoji Objects-66", "shower");
        iconNames.put("Emoji Objects-65", "bath");
        iconNames.put("Emoji Objects-64", "bathtub");
        iconNames.put("Emoji Objects-63", "mag");
        iconNames.put("Emoji Objects-62", "battery");
        iconNames.put("Emoji Objects-61", "electric_plug");
        iconNames.put("Emoji Objects-60", "low_brightness");
        iconNames.put("Emoji Objects-59", "high_brightness");
        iconNames.put("Emoji Objects-58", "flashlight");
        iconNames.put("Emoji Objects-57", "bulb");
        iconNames.put("Emoji Objects-56", "mag_right");
        iconNames.put("Emoji Objects-55", "key");
        iconNames.put("Emoji Objects-54", "closed_lock_with_key");
        iconNames.put("Emoji Objects-53", "lock_with_ink_pen");
        iconNames.put("Emoji Objects-52", "lock");
        iconNames.put("Emoji Objects-51", "unlock");
        iconNames.put("Emoji Objects-50", "watch");
        iconNames.put("Emoji Objects-49", "alarm_clock");
        iconNames.put("Emoji Objects-48", "hourglass");
        iconNames.put("Emoji Objects-47", "hourglass_flowing_sand");
        iconNames.put("Emoji Objects-46", "mega");
        iconNames.put("Emoji Objects-45", "loudspeaker");
        iconNames.put("Emoji Objects-44", "no_bell");
        iconNames.put("Emoji Objects-43", "bell");
        iconNames.put("Emoji Objects-42", "mute");
        iconNames.put("Emoji Objects-41", "speaker");
        iconNames.put("Emoji Objects-40", "sound");
        iconNames.put("Emoji Objects-38", "radio");
        iconNames.put("Emoji Objects-37", "tv");
        iconNames.put("Emoji Objects-36", "satellite");
        iconNames.put("Emoji Objects-35", "fax");
        iconNames.put("Emoji Objects-34", "pager");
        iconNames.put("Emoji Objects-33", "telephone_receiver");
        iconNames.put("Emoji Objects-32", "phone");
        iconNames.put("Emoji Objects-31", "iphone");
        iconNames.put("Emoji Objects-30", "computer");
        iconNames.put("Emoji Objects-29", "floppy_disk");
        iconNames.put("Emoji Objects-28", "minidisc");
        iconNames.put("Emoji Objects-27", "dvd");
        iconNames.put("Emoji Objects-26", "cd");
        iconNames.put("Emoji Objects-25", "vhs");
        iconNames.put("Emoji Objects-24", "video_camera");
        iconNames.put("Emoji Objects-23", "camera");
        iconNames.put("Emoji Objects-22", "movie_camera");
        iconNames.put("Emoji Objects-21", "crystal_ball");
        iconNames.put("Emoji Objects-20", "crossed_flags");
        iconNames.put("Emoji Objects-19", "balloon");
        iconNames.put("Emoji Objects-18", "confetti_ball");
        iconNames.put("Emoji Objects-17", "tada");
        iconNames.put("Emoji Objects-16", "tanabata_tree");
        iconNames.put("Emoji Objects-15", "gift");
        iconNames.put("Emoji Objects-14", "christmas_tree");
        iconNames.put("Emoji Objects-13", "santa");
        iconNames.put("Emoji Objects-12", "ghost");
        iconNames.put("Emoji Objects-11", "jack_o_lantern");
        iconNames.put("Emoji Objects-10", "rice_scene");
        iconNames.put("Emoji Objects-09", "wind_chime");
        iconNames.put("Emoji Objects-08", "sparkler");
        iconNames.put("Emoji Objects-07", "fireworks");
        iconNames.put("Emoji Objects-06", "flags");
        iconNames.put("Emoji Objects-05", "mortar_board");
        iconNames.put("Emoji Objects-04", "school_satchel");
        iconNames.put("Emoji Objects-03", "dolls");
        iconNames.put("Emoji Objects-02", "gift_heart");
        iconNames.put("Emoji Objects-01", "bamboo");

        // Only a few entries of the remaining categories have names. Any other file of these
        // categories gets an empty name.
        iconNames.put("Emoji Orte-39", "airplane");
        iconNames.put("Emoji Orte-38", "rocket");

        iconNames.put("Emoji Orte-98", "flag");

        iconNames.put("Emoji Symbols-170", "clock");

        // Each RenamedIcons entry is a token string of URL then name. Only the file name part of
        // the URL is used as the key, so a rename applies to any file with that name.
        for (String sIconData : IconData.getInstance().RenamedIcons) {
            StringParser sp = new StringParser(sIconData);
            String sURL = sp.GetToken();
            String sName = sp.GetToken();
            iconNames.put(Utils.getFilenameOnly(sURL), sName);
        }
    }

    /**
     * Looks up the display name for a bare file name, with two fallbacks for unmapped names. Files
     * whose names do not start with Emoji use their own file name as the display name, and
     * unmapped Emoji files get an empty string. Example: "Emoji Smiley-01" gives "smile", an
     * unmapped "wave" gives "wave", and an unmapped "Emoji Orte-01" gives "".
     */
    private static String getIconName(String strFileName) {
        String result;

        result = iconNames.get(strFileName);
        if (result == null) {
            if (!strFileName.startsWith("Emoji")) {
                result = strFileName;
            } else {
                result = "";
            }
        }

        return result;
    }

    /**
     * Builds every page in a fixed order, and that order produces the indices the page buttons and
     * the rebuild methods hard-code. Each folder page is built the same way: start a page with
     * setupNewPage, list the folder, sort, then add each regular file. A missing folder gives a
     * null listing and leaves its page empty.
     */
    private static void setupIcons() {

        // The names must be loaded before any page is built, because add and rebuildRecent resolve
        // display names through getIconName.
        setupStandardEmojiNames();

        panes = new ArrayList();

        // Backslashes are turned into forward slashes so the home path can be placed into file
        // URLs and compared with stored URLs on every platform.
        String home = s.homedir + "home/img/emoticons/";
        home = home.replace("\\", "/");

        // Page 0 uses 32 px tiles. rebuildRecent fills it straight away, because
        // FNeedRecentRebuild is still true.
        setupNewPage(Main.i18n.tr("Recently used"), 999, 32);
        rebuildRecent();

        setupNewPage("Emoji 1", 999, 24);
        String folder = "emoji1/";
        File file = new File(home + folder);
        File[] children = file.listFiles();
        if (children != null) {
            // IconComparator moves names whose seventh-from-last character is 1 to the end. For
            // three-digit numbers this puts 100 and above after the lower numbers.
            Arrays.sort(children, new IconComparator());
            for (File child : children) {
                // Two passes over the sorted listing: Smiley files first, then every other file,
                // so smileys open the page.
                if (!child.isDirectory() && child.getName().startsWith("Emoji Smiley")) {
                    // URLs keep a {HOME} placeholder instead of the real path. On non-Windows
                    // systems the prefix is "file:" rather than "file:/", and rebuildRecent undoes
                    // this before resolving the path.
                    String sIcon = "file:/{HOME}" + folder + child.getName();
                    if (!OSUtils.isWindows()) {
                        sIcon = sIcon.replace("file:/", "file:");
                    }
                    // The URL and name go into the item, while the absolute path from
                    // File.toString is what add reads the image from.
                    add(sIcon, getIconName(Utils.getFilenameOnly(child)), child.toString());
                }
            }
            for (File child : children) {
                if (!child.isDirectory() && !child.getName().startsWith("Emoji Smiley")) {
                    String sIcon = "file:/{HOME}" + folder + child.getName();
                    if (!OSUtils.isWindows()) {
                        sIcon = sIcon.replace("file:/", "file:");
                    }
                    add(sIcon, getIconName(Utils.getFilenameOnly(child)), child.toString());
                }
            }
        }

        setupNewPage("Emoji 2", 999, 24);

        folder = "emoji2/";
        file = new File(home + folder);
        children = file.listFiles();

        if (children != null) {
            Arrays.sort(children, new IconComparator());
            for (File child : children) {
                if (!child.isDirectory()) {
                    String sIcon = "file:/{HOME}" + folder + child.getName();
                    if (!OSUtils.isWindows())
                        sIcon = sIcon.replace("file:/", "file:");
                    add(sIcon, getIconName(Utils.getFilenameOnly(child)), child.toString());
                }
            }
        }

        setupNewPage("Emoji 3", 999, 24);

        folder = "emoji3/";
        file = new File(home + folder);
        children = file.listFiles();

        if (children != null) {
            Arrays.sort(children, new IconComparator());
            for (File child : children) {
                if (!child.isDirectory()) {
                    String sIcon = "file:/{HOME}" + folder + child.getName();
                    if (!OSUtils.isWindows())
                        sIcon = sIcon.replace("file:/", "file:");
                    add(sIcon, getIconName(Utils.getFilenameOnly(child)), child.toString());
                }
            }
        }

        // The folders from here on use natural file-name order instead of IconComparator.
        setupNewPage(Main.i18n.tr("Basic Set"), 999, 24);

        folder = "basic/";
        file = new File(home + folder);
        children = file.listFiles();

        if (children != null) {
            Arrays.sort(children);
            for (File child : children) {
                if (!child.isDirectory()) {
                    String sIcon = "file:/{HOME}" + folder + child.getName();
                    if (!OSUtils.isWindows())
                        sIcon = sIcon.replace("file:/", "file:");
                    add(sIcon, getIconName(Utils.getFilenameOnly(child)), child.toString());
                }
            }
        }

        setupNewPage(Main.i18n.tr("Bonus Set"), 999, 24);

        folder = "bonus/";
        file = new File(home + folder);
        children = file.listFiles();

        if (children != null) {
            Arrays.sort(children);
            for (File child : children) {
                // Files with bullet in their name are added in a second pass, so they come after
                // all other bonus icons.
                if (!child.isDirectory() && !child.getName().contains("bullet")) {
                    String sIcon = "file:/{HOME}" + folder + child.getName();
                    if (!OSUtils.isWindows())
                        sIcon = sIcon.replace("file:/", "file:");
                    add(sIcon, getIconName(Utils.getFilenameOnly(child)), child.toString());
                }
            }
            for (File child : children) {
                if (!child.isDirectory() && child.getName().contains("bullet")) {
                    String sIcon = "file:/{HOME}" + folder + child.getName();
                    if (!OSUtils.isWindows())
                        sIcon = sIcon.replace("file:/", "file:");
                    add(sIcon, getIconName(Utils.getFilenameOnly(child)), child.toString());
                }
            }
        }

        // Page 6 uses 48 px tiles, like the custom page.
        setupNewPage(Main.i18n.tr("Marisol's Smiles"), 999, 48);

        folder = "marisol/";
        file = new File(home + folder);
        children = file.listFiles();

        if (children != null) {
            Arrays.sort(children);
            for (File child : children) {
                if (!child.isDirectory()) {
                    String sIcon = "file:/{HOME}" + folder + child.getName();
                    if (!OSUtils.isWindows())
                        sIcon = sIcon.replace("file:/", "file:");
                    add(sIcon, getIconName(Utils.getFilenameOnly(child)), child.toString());
                }
            }
        }

        // Page 7 is filled by rebuildCustom from IconData.CustomIcons rather than from a folder.
        // It is empty when that list is empty.
        setupNewPage(Main.i18n.tr("Custom icons"), 999, 48);

        rebuildCustom();

        // The classic page exists only when this property is true. Without it panes has 8 entries,
        // and index 8 does not exist.
        if (s.properties.getBoolean("classicIcons")) {

            setupNewPage(Main.i18n.tr("Classic Set"), 999, 16);

            folder = "classic/";
            file = new File(home + folder);
            children = file.listFiles();

            if (children != null) {
                Arrays.sort(children);
                for (File child : children) {
                    if (!child.isDirectory()) {
                        String sIcon = "file:/{HOME}" + folder + child.getName();
                        if (!OSUtils.isWindows())
                            sIcon = sIcon.replace("file:/", "file:");
                        add(sIcon, getIconName(Utils.getFilenameOnly(child)), child.toString());
                    }
                }
            }

        }


        // From here on getIconName finds only names added by renameIcon. Later recent rebuilds
        // therefore show file names, or empty names for Emoji files.
        iconNames.clear();

    }

    /**
     * Tiles are 4 px larger than the icon edge. The label follows pageNum: with pageName "Emoji
     * 1", page 1 is labelled "Emoji 1" and an overflow page 2 "Emoji 1 2".
     */
    private static void setupPane(TilePane pane) {
        pane.setHgap(hgap);
        pane.setPrefColumns(prefColumns);
        pane.setPadding(new Insets(5.0, 5.0, 5.0, 10.0));
        pane.setVgap(4.0);
        pane.setPrefTileHeight(imgHeight + 4);
        pane.setPrefTileWidth(imgWidth + 4);
        pane.setUserData(pageName + (pageNum < 2 ? "" : " " + pageNum));
    }

    /**
     * Values are subtracted from the owner's center on the next Show, so larger values move the
     * popup further left and up.
     */
    public void setOffsets(int x, int y) {
        XOffset = x;
        YOffset = y;
    }

    public void setStage(FTStage s) {
        stg = s;
    }

    public FTStage getStage() {
        return stg;
    }

    /**
     * Sets the page name, capacity and icon size that later add calls use, then appends a pane. It
     * must be called before add, because add always appends to the last pane in panes.
     */
    public static void setupNewPage(String _pageName, Integer _imagesPerPage, Integer _imageWidth) {
        pageName = _pageName;
        imagesPerPage = _imagesPerPage;
        imgWidth = _imageWidth;
        imgHeight = imgWidth;
        // pageNum is set to 0 because addPane increments it before setupPane reads it. The first
        // pane therefore carries number 1 and gets no suffix.
        pageNum = 0;
        addPane();
    }

    /**
     * Starts a new pane with an empty count. It is called by setupNewPage and by add when a page
     * overflows, so an overflow pane shifts the index of every later page.
     */
    private static void addPane() {
        nTotal = 0;
        pageNum++;
        TilePane pane = new TilePane();
        panes.add(pane);
        setupPane(pane);
    }

    /**
     * Order matters. The window is built first, because prepareWindow creates the label and the
     * buttons that preparePage uses. currentInstance is set next, then the page is attached and
     * the popup is shown on the owner's window.
     */
    public void Show(Node owner) {

        if (blnFirstTime) {
            blnFirstTime = false;
            currentPane = 0;
        }

        if (!isPrepared) {
            prepareWindow();
        }

        setAutoHide(true);

        // The owner must be a Control, or the cast throws ClassCastException. The popup is placed
        // at the control's screen center minus the offsets.
        Point2D center = centerOf((Control) owner);
        double x = center.getX() - XOffset;
        double y = center.getY() - YOffset;

        Window win = owner.getScene().getWindow();

        currentInstance = this;

        // Called on every Show because the hiding handler removes the page from the scroll pane.
        preparePage();

        super.show(win, x, y);

    }


    /**
     * Builds this instance's layout once: a rounded translucent rectangle behind a VBox holding
     * the label row, the scroll pane and the page-button row.
     */
    private void prepareWindow() {

        isPrepared = true;

        // The pane objects are static and shared by every instance, and a JavaFX node can have
        // only one parent at a time. Detaching on hide lets another instance show the same page.
        setOnHiding(event -> {
            scroll.setContent(null);
        });

        Rectangle r = new Rectangle();

        getContent().clear();
        // The rectangle sets the popup's size, and the scroll height below is derived from it.
        r.setWidth(373);
        r.setHeight(370);

        r.getStyleClass().add("IconsBackground");
        r.setArcHeight(15);
        r.setArcWidth(15);

        r.setOpacity(0.9);

        Button butClose = new Button();
        butClose.setStyle("-fx-padding:  -2 0 -2 0");
        butClose.setGraphic(imgClose);

        // Hides the instance last passed to Show, which is this one whenever this popup is the one
        // on screen.
        butClose.setOnAction(event -> {
            currentInstance.hide();
        });

        StackPane stac = new StackPane();
        VBox vb = new VBox();
        HBox hb = new HBox();

        hb.setSpacing(0);
        hb.setAlignment(Pos.CENTER);

        vb.setSpacing(10);

        info = new Label();
        info.setId("iconInfo");

        HBox hbtop = new HBox();
        hbtop.setPadding(new Insets(5.0, 5.0, 0.0, 30.0));

        Separator sep = new Separator();
        HBox.setHgrow(sep, Priority.ALWAYS);
        hbtop.getChildren().addAll(info, sep, butClose);
        vb.getChildren().add(hbtop);
        vb.setAlignment(Pos.BOTTOM_CENTER);

        scroll.setHbarPolicy(ScrollPane.ScrollBarPolicy.NEVER);
        scroll.setVbarPolicy(ScrollPane.ScrollBarPolicy.AS_NEEDED);
        // With the rectangle 370 px high this gives 288 px, leaving room for the label row and the
        // button row.
        scroll.setPrefHeight(r.getHeight() - 82);
        scroll.setFitToWidth(true);

        scroll.setStyle("-fx-background-color: null;");

        vb.getChildren().add(scroll);
        vb.getChildren().add(hb);

        stac.setAlignment(Pos.BOTTOM_CENTER);

        stac.getChildren().addAll(r, vb);
        // The 10 px bottom margin lifts the content off the rectangle's rounded bottom edge.
        StackPane.setMargin(vb, new Insets(0, 0, 10, 0));

        getContent().addAll(stac);

        // Must run after the scroll pane is set up, because setupButtons ends by calling
        // preparePage.
        setupButtons(hb);

    }

    /**
     * Shows the current page's label, then moves that shared pane into this instance's scroll
     * pane. The content is cleared first, and any failure while setting it is logged rather than
     * thrown.
     */
    private void preparePage() {

        info.setText(panes.get(currentPane).getUserData().toString());

        scroll.setContent(null);
        try {
            scroll.setContent(panes.get(currentPane));
        } catch (Exception e) {
            Log.error("PopupIcons:preparePage  error: " + e.getMessage());
            Log.error(e);
        }

    }

    public void setChat(Chat ch) {
        this.chat = ch;
    }

    /**
     * Builds the page buttons, whose ids tb0 to tb8 map to pane indices 0 to 8. It then picks the
     * starting page and installs the listener that switches pages. tb0 and tb7 always keep one
     * image, while the folder buttons switch between plain and d images.
     */
    private void setupButtons(HBox hb) {

        ToggleButton tb0 = new ToggleButton();
        tb0.setId("tb0");
        tb0.getStyleClass().add("left-pill");
        tb0.setStyle("-fx-padding:  2 5 2 5 ");
        tb0.setTooltip(new Tooltip(Main.i18n.tr("Recently used emoticons")));

        ToggleButton tb1 = new ToggleButton();
        tb1.setId("tb1");
        tb1.getStyleClass().add("center-pill");
        tb1.setStyle("-fx-padding:  2 5 2 5 ");

        ToggleButton tb2 = new ToggleButton();
        tb2.setId("tb2");
        tb2.setStyle("-fx-padding:  2 5 2 5 ");
        tb2.getStyleClass().add("center-pill");

        ToggleButton tb3 = new ToggleButton();
        tb3.setId("tb3");
        tb3.setStyle("-fx-padding:  2 5 2 5 ");
        tb3.getStyleClass().add("center-pill");

        ToggleButton tb4 = new ToggleButton();
        tb4.setId("tb4");
        tb4.setStyle("-fx-padding:  2 5 2 5 ");
        tb4.getStyleClass().add("center-pill");

        ToggleButton tb5 = new ToggleButton();
        tb5.setId("tb5");
        tb5.setStyle("-fx-padding:  2 5 2 5 ");
        tb5.getStyleClass().add("center-pill");

        ToggleButton tb6 = new ToggleButton();
        tb6.setId("tb6");
        tb6.setStyle("-fx-padding:  2 5 2 5 ");
        tb6.getStyleClass().add("center-pill");

        // tb8 is always created so the listener and the graphic resets can refer to it. It is
        // styled, and later added to the row, only when the classic page exists.
        ToggleButton tb8 = new ToggleButton();

        if (s.properties.getBoolean("classicIcons")) {
            tb8.setId("tb8");
            tb8.setStyle("-fx-padding:  2 5 2 5 ");
            tb8.getStyleClass().add("center-pill");
            tb8.setGraphic(imgClassicd);
            tb8.setToggleGroup(group);
        }

        ToggleButton tb7 = new ToggleButton();
        tb7.setId("tb7");
        tb7.setStyle("-fx-padding:  2 5 2 5 ");
        tb7.getStyleClass().add("right-pill");
        tb7.setTooltip(new Tooltip(Main.i18n.tr("Added or captured emoticons")));


        // Opens the dialog for adding a custom emoticon. With 200 or more stored custom icons it
        // shows a message instead and the popup stays open.
        Button btnAdd = new Button();
        btnAdd.getStyleClass().add("lionbutton");
        btnAdd.setStyle("-fx-padding:  2 5 2 5 ");
        btnAdd.setOnAction(event -> {
            if (IconData.getInstance().CustomIcons.size() >= 200) {
                Main.MessageNotify(Main.i18n.tr("Max. Number of custom emoticons reached, please delete some before adding new ones"), stg);
                return;
            }
            currentInstance.hide();
            try {
                // The FXML file is found next to the dialog class and loaded with the app's
                // translated resources. A loading failure is only logged.
                AnchorPane root = (AnchorPane) FXMLLoader.load(Class.forName("org.norlenix.gui.dialogs.EnterCustomEmoticonDialog").getResource("EnterCustomEmoticonDialog.fxml"), Main.i18n.getResources());
                EnterCustomEmoticonDialog.setStage(stg);
                // Without a stage the dialog goes to the global modal display; otherwise it goes
                // to the stage set by setStage.
                if (stg == null) {
                    GarnoNo.showModalMessage(root);
                } else {
                    stg.showModalMessage(root);
                }
            } catch (IOException | ClassNotFoundException ex) {
                Log.error("Add custom icon error: " + ex.getMessage());
            }
        });
        btnAdd.setGraphic(imgAdd);

        tb0.setGraphic(imgRecent);
        tb1.setGraphic(imgEmoji1d);
        tb2.setGraphic(imgEmoji2d);
        tb3.setGraphic(imgEmoji3d);
        tb4.setGraphic(imgBasicd);
        tb5.setGraphic(imgBonusd);
        tb6.setGraphic(imgAlessd);
        tb7.setGraphic(imgCustom);
        tb8.setGraphic(imgClassicd);
        tb0.setToggleGroup(group);
        tb1.setToggleGroup(group);
        tb2.setToggleGroup(group);
        tb3.setToggleGroup(group);
        tb4.setToggleGroup(group);
        tb5.setToggleGroup(group);
        tb6.setToggleGroup(group);
        tb7.setToggleGroup(group);
        tb8.setToggleGroup(group);

        // With 14 or more recent icons the popup opens on the recent page. With 13 or fewer it
        // opens on Emoji 1 and shows that button's plain image.
        if (IconData.getInstance().RecentIcons.size() > 13) {
            rebuildRecent();
            currentPane = 0;
            group.selectToggle(tb0);
        } else {
            currentPane = 1;
            tb1.setGraphic(imgEmoji1);
            group.selectToggle(tb1);
        }

        // Shows the chosen starting page. The buttons are selected before the listener is added,
        // so that selection does not trigger it.
        preparePage();

        // Clicking the selected toggle again deselects it and produces a null newToggle. Selecting
        // oldToggle again keeps one page always chosen, and that reselect runs the listener once
        // more with a real toggle.
        group.selectedToggleProperty().addListener((observable, oldToggle, newToggle) -> {
            if (newToggle == null) {
                group.selectToggle(oldToggle);
            } else {

                ToggleButton tb = (ToggleButton) newToggle;

                // Each page switch starts at the top of the scroll pane.
                scroll.setVvalue(0.0);

                // Resets every folder button to its d image. The matching case below then gives
                // only the chosen button its plain image.
                tb1.setGraphic(imgEmoji1d);
                tb2.setGraphic(imgEmoji2d);
                tb3.setGraphic(imgEmoji3d);
                tb4.setGraphic(imgBasicd);
                tb5.setGraphic(imgBonusd);
                tb8.setGraphic(imgClassicd);
                tb6.setGraphic(imgAlessd);

                switch (tb.getId()) {
                    // The recent and custom cases rebuild their page first. The rebuild does work
                    // only when the dirty flag is set, so changes since the last display appear
                    // when the button is selected.
                    case "tb0":
                        rebuildRecent();
                        currentPane = 0;
                        preparePage();
                        break;
                    case "tb1":
                        currentPane = 1;
                        tb1.setGraphic(imgEmoji1);
                        preparePage();
                        break;
                    case "tb2":
                        currentPane = 2;
                        tb2.setGraphic(imgEmoji2);
                        preparePage();
                        break;
                    case "tb3":
                        currentPane = 3;
                        tb3.setGraphic(imgEmoji3);
                        preparePage();
                        break;
                    case "tb4":
                        currentPane = 4;
                        tb4.setGraphic(imgBasic);
                        preparePage();
                        break;
                    case "tb5":
                        currentPane = 5;
                        tb5.setGraphic(imgBonus);
                        preparePage();
                        break;
                    case "tb6":
                        currentPane = 6;
                        tb6.setGraphic(imgAless);
                        preparePage();
                        break;
                    case "tb7":
                        rebuildCustom();
                        currentPane = 7;
                        preparePage();
                        break;
                    case "tb8":
                        currentPane = 8;
                        tb8.setGraphic(imgClassic);
                        preparePage();
                        break;
                }
            }
        });

        // Spacer that separates the add button from the page buttons when the add button is shown.
        Separator sep = new Separator();
        sep.setPrefWidth(8);
        // The classic button is placed between the folder buttons and the custom button, so tb7
        // stays the right end of the pill row.
        hb.getChildren().addAll(tb0, tb1, tb2, tb3, tb4, tb5, tb6);

        if (s.properties.getBoolean("classicIcons")) {
            hb.getChildren().add(tb8);
        }

        hb.getChildren().add(tb7);

        // The add button appears only when the allowHTML property is true.
        if (s.properties.getBoolean("allowHTML")) {
            hb.getChildren().addAll(sep, btnAdd);
        }

    }

    /**
     * An empty name puts back the current page's label; any other text replaces it. The info label
     * must already exist, so the window has to be prepared.
     */
    public void displayIconName(String strName) {
        if (strName.isEmpty()) {
            info.setText(panes.get(currentPane).getUserData().toString());
        } else {
            info.setText(strName);
        }
    }

    /**
     * Hides first when auto-hide is enabled, then notifies the callback, then records the icon in
     * the recent list. The recent page itself is redrawn only on its next rebuild.
     */
    public void clicked(String strURL, String strName) {
        if (Options.getInstance().AutoHideIcons) {
            hide();
        }
        if (FCallBack != null) {
            FCallBack.onSelection(strURL, strName);
        }
        add2Recent(strURL, strName);
    }

    /**
     * Stores the pair as one token string and moves it to the front, so a repeated pick leaves a
     * single entry at index 0. Example: with 56 entries and a new icon the list briefly holds 57,
     * and removing index 56 drops the oldest. The list never stays above 56.
     */
    public void add2Recent(String strURL, String strName) {
        String strIconData = StringParser.Tokens(strURL, strName);
        if (IconData.getInstance().RecentIcons.contains(strIconData)) {
            IconData.getInstance().RecentIcons.remove(strIconData);
        }
        IconData.getInstance().RecentIcons.add(0, strIconData);

        if (IconData.getInstance().RecentIcons.size() > 56) {
            IconData.getInstance().RecentIcons.remove(56);
        }
        FNeedRecentRebuild = true;

    }

    /**
     * Holds a single consumer; a later call replaces the earlier one.
     */
    public void Register(PopupIcons.CallbackIcon consumer) {
        this.FCallBack = consumer;
    }

    /**
     * Appends one icon to the last pane, opening a new pane when the count has reached capacity.
     * Example: with capacity 999 the 1000th call creates pane number 2 first. The count is raised
     * before the image is read, so an unreadable file still uses a slot; it is then logged and
     * skipped without an item.
     */
    public static void add(String strURL, String strName, String filename) {
        if ((imagesPerPage > 0) && (imagesPerPage <= nTotal)) {
            addPane();
        }
        nTotal++;
        ImageView imgView = new ImageView();

        // Height uses imgWidth and width uses imgHeight; setupNewPage keeps them equal.
        imgView.setFitHeight(imgWidth);
        imgView.setFitWidth(imgHeight);
        File file = new File(filename);
        Image img;
        // The image is read synchronously from the absolute path, not from the {HOME} URL.
        // try-with-resources closes the stream even when decoding fails.
        try (FileInputStream fis = new FileInputStream(file)) {
            img = new Image(fis);
        } catch (IOException ex) {
            Log.error(ex);
            return;
        }
        imgView.setImage(img);

        // Everything from the first dot on is dropped, so a name like "smile.png" is shown as
        // "smile".
        int n = strName.indexOf(".");
        if (n > -1) {
            strName = strName.substring(0, n);
        }
        PopupIconsItem item = new PopupIconsItem(strURL, strName, imgView, imgWidth);

        panes.get(panes.size() - 1).getChildren().add(item.createPopupIconItem());
    }

    /**
     * Rebuilds page 0 from IconData.RecentIcons when the flag is set. It clears the page and adds
     * an item for each readable entry, in list order, so the newest pick comes first. It returns
     * at once when no rebuild was requested.
     */
    private static void rebuildRecent() {

        if (!FNeedRecentRebuild) {
            return;
        }

        FNeedRecentRebuild = false;

        panes.get(0).getChildren().clear();

        String home = s.homedir + "home/img/emoticons/";
        home = home.replace("\\", "/");

        String sIcon;
        String sFile;

        for (String sIconData : IconData.getInstance().RecentIcons) {
            StringParser sp = new StringParser(sIconData);
            String sURL = sp.GetToken();
            String sOrigURL = sURL;
            if (!OSUtils.isWindows()) {
                // Undoes the "file:" form used for non-Windows URLs, so every local URL starts
                // with the six-character "file:/" prefix.
                sURL = sURL.replace("file:", "file:/");
            }

            // After {HOME} is replaced by the real home path, substring(6) strips "file:/". What
            // remains is the home path plus folder and file name, which is the path the image is
            // read from.
            sFile = sURL.replace("{HOME}", home);
            sFile = sFile.substring(6);

            sIcon = sOrigURL;

            // Remote entries store three tokens: URL, origin and name. The item's URL is rebuilt
            // as the URL and origin token pair, which matches the key that rebuildCustom and
            // refreshCustomNames use. Local entries store two tokens: URL and name.
            if (sURL.toLowerCase().startsWith("http")) {
                String sOrigin = sp.GetToken();
                sIcon = StringParser.Tokens(sURL, sOrigin);
            }
            String sName = sp.GetToken();

            // An empty stored name is replaced by the display name of the file only for local
            // files. Remote icons keep the empty name.
            if (sName.isEmpty()) {
                if (sURL.toLowerCase().startsWith("http")) {
                } else {
                    sName = getIconName(Utils.getFilenameOnly(sFile));
                }
            }

            ImageView imgView = new ImageView();
            imgView.setFitHeight(32);
            imgView.setFitWidth(32);
            File file = new File(sFile);

            if (sURL.toLowerCase().startsWith("http")) {
                // Uses the shared cache. While the image is loading, the placeholder is shown and
                // the listener swaps in the real image once progress reaches 1.0 without error.
                Image img = getIcon(sURL);
                if (img.getProgress() < 1.0) {
                    imgView.setImage(imgHolder);
                    img.progressProperty().addListener(
                            (observable, oldValue, newValue) -> {
                                if (newValue.equals(1.0) && (!img.isError())) {
                                    imgView.setImage(img);
                                }
                            }
                    );
                } else {
                    imgView.setImage(img);
                }
            } else {
                try (FileInputStream fis = new FileInputStream(file)) {
                    Image img = new Image(fis);
                    imgView.setImage(img);
                } catch (IOException ex) {
                    Log.error("PopupIcons::rebuildRecent: " + ex);
                    // The entry cannot be removed here, because this loop is iterating over the
                    // same list and a removal would break the iteration. It is removed later on
                    // the FX thread, and the item is skipped.
                    Platform.runLater(() -> {
                        Log.debug("... removing icon data: " + sIconData);
                        IconData.getInstance().RecentIcons.remove(sIconData);
                    });
                    continue;
                }
            }

            int n = sName.indexOf(".");
            if (n > -1) {
                sName = sName.substring(0, n);
            }
            PopupIconsItem item = new PopupIconsItem(sIcon, sName, imgView, 32);
            panes.get(0).getChildren().add(item.createPopupIconItem());
        }
    }

    /**
     * Marks the custom page for rebuild without doing it. The next rebuildCustom call, or
     * selecting the custom button, redraws it.
     */
    public static void setCustomRebuild() {
        FNeedCustomRebuild = true;
    }

    /**
     * Rebuilds page 7 from IconData.CustomIcons when the flag is set. Each entry is a token string
     * of URL, origin and name. Every item starts with the placeholder and gets the remote image
     * when loading completes. A failing entry is logged and the others still load.
     */
    public static void rebuildCustom() {

        if (!FNeedCustomRebuild) {
            return;
        }

        FNeedCustomRebuild = false;

        Log.debug("PopupIcons::rebuildCustom");

        panes.get(7).getChildren().clear();

        // Page index 7 comes from the build order in setupIcons. This method assumes panes already
        // exists.
        for (String sIconData : IconData.getInstance().CustomIcons) {
            try {
                StringParser sp = new StringParser(sIconData);
                String sURL = sp.GetToken();
                String sOrigin = sp.GetToken();
                String sName = sp.GetToken();
                ImageView imgView = new ImageView(imgHolder);
                Image img = getIcon(sURL);
                imgView.setFitHeight(48);
                imgView.setFitWidth(48);
                if (img.getProgress() < 1.0) {
                    img.progressProperty().addListener(
                            (observable, oldValue, newValue) -> {
                                if (newValue.equals(1.0) && !img.isError()) {
                                    imgView.setImage(img);
                                }
                            }
                    );
                } else {
                    imgView.setImage(img);
                }
                // The item URL is the URL and origin token pair, the same form that findIconItemIn
                // receives from refreshCustomNames.
                PopupIconsItem item = new PopupIconsItem(StringParser.Tokens(sURL, sOrigin), sName, imgView, 48);
                panes.get(7).getChildren().add(item.createPopupIconItem());
            } catch (Exception e) {
                Log.error("PopupIcons::rebuildCustom  exception: " + e);
            }
        }
    }

    /**
     * Adds a custom icon unless a stored entry already starts with this URL. A new entry is
     * appended as URL, origin and name, and the page is rebuilt at once. The outcome is reported
     * as a translated message with the name as its parameter, posted to the FX thread.
     */
    public static void addCustomIcon(String strName, String strURL, String strOrigin, FTStage stg) {
        Boolean blnFound = false;

        for (String icon : IconData.getInstance().CustomIcons) {
            if (icon.startsWith(strURL)) {
                blnFound = true;
                break;
            }
        }

        String strMessage;

        if (!blnFound) {
            String strIconData = StringParser.Tokens(strURL, strOrigin, strName);
            IconData.getInstance().CustomIcons.add(strIconData);
            setCustomRebuild();
            rebuildCustom();
            strMessage = "{0} was Added to our Custom Icons";
        } else {
            strMessage = "We already have custom icon: {0}";
        }

        Platform.runLater(() -> Main.MessageNotify(Main.i18n.tr(strMessage, strName), stg));
    }

    /**
     * Returns a hosted copy of an image URL, or the input unchanged whenever that is not possible.
     * URLs already on the host are returned as they are. Otherwise the code makes a blocking web
     * request and reads the JSON reply. Example: a reply with status_code 200 returns its img_url
     * text; any other code is logged and the original URL is returned.
     */
    public static String getCloudImageURL(String strURL) {
        if (strURL.contains("uploads.im")) {
            return strURL;
        }
        String strResult;

        try {
            strResult = Utils.webPostRequest("http://uploads.im/api?upload=" + URLEncoder.encode(strURL, "UTF-8"));
        } catch (Exception ex) {
            Log.error("PopupIcons::getCloudImageURL: error when uploading: %s:   %s", strURL, ex.getMessage());
            return strURL;
        }

        ObjectMapper objectMapper = new ObjectMapper();

        try {
            JsonNode rootNode = objectMapper.readTree(strResult);

            // path returns a missing node rather than null, and asInt on it gives 0. A reply
            // without status_code is therefore treated as a failure.
            JsonNode statusNode = rootNode.path("status_code");
            System.out.println("status = " + statusNode.asInt());

            int status = statusNode.asInt();

            if (status != 200) {
                JsonNode errorNode = rootNode.path("status_txt");
                Log.error("PopupIcons::getCloudImageURL: uploads.im was not able to process %s, statuscode=%d (%s)",
                        strURL, status, errorNode.asText());
                return strURL;
            }

            JsonNode urlNode = rootNode.path("img_url");
            Log.debug("PopupIcons::getCloudImageURL: URL converted from cloud = %s", urlNode.asText());

            return urlNode.asText();

        } catch (Exception ex) {
            // Reached when the reply is not valid JSON. The raw reply is logged and the original
            // URL is returned.
            Log.error("PopupIcons::getCloudImageURL: Error when parsing: %s:  Data = %s", strURL, strResult);
        }

        return strURL;
    }

    /**
     * Copies the names stored in CustomIcons onto the existing items of the custom page and the
     * recent page without rebuilding them. Items are matched by the URL and origin token pair,
     * ignoring case. An entry with no item on a page is skipped.
     */
    public static void refreshCustomNames() {
        for (String sIconData : IconData.getInstance().CustomIcons) {
            try {
                StringParser sp = new StringParser(sIconData);
                String sURL = sp.GetToken();
                String sOrigin = sp.GetToken();
                String sName = sp.GetToken();
                PopupIconsItem item = findIconItemIn(StringParser.Tokens(sURL, sOrigin), 7);
                if (item != null) {
                    item.iconName = sName;
                }
                PopupIconsItem item2 = findIconItemIn(StringParser.Tokens(sURL, sOrigin), 0);
                if (item2 != null) {
                    item2.iconName = sName;
                }
            } catch (Exception e) {
                Log.error("PopupIcons::refreshCustom  exception: " + e);
            }
        }
    }

    /**
     * Applies each stored rename to the items on pages 0 to 8, skipping the custom page 7, whose
     * names come from CustomIcons. Only displayed names change; nothing is rebuilt.
     */
    public static void refreshNames() {
        for (String sIconData : IconData.getInstance().RenamedIcons) {
            try {
                StringParser sp = new StringParser(sIconData);
                String sURL = sp.GetToken();
                String sName = sp.GetToken();

                for (int p = 0; p < 9; p++) {
                    if (p != 7) {
                        PopupIconsItem item = findIconItemIn(sURL, p);
                        if (item != null) {
                            item.iconName = sName;
                        }
                    }
                }
            } catch (Exception e) {
                Log.error("PopupIcons::refreshNames  exception: " + e);
            }
        }
    }


    /**
     * An entry matches when the given string starts with its stored URL, so the argument may carry
     * extra tokens such as the origin. The loop stops after the first removal. Continuing to
     * iterate a list after removing from it would throw. The recent page is rebuilt at once.
     */
    public static void deleteRecentIcon(String strURL) {
        for (String sIconData : IconData.getInstance().RecentIcons) {
            StringParser sp = new StringParser(sIconData);
            String sURL = sp.GetToken();
            if (strURL.startsWith(sURL)) {
                IconData.getInstance().RecentIcons.remove(sIconData);
                FNeedRecentRebuild = true;
                rebuildRecent();
                break;
            }
        }
    }

    /**
     * Removes the matching custom icon from the recent list first, then from CustomIcons, and
     * rebuilds the custom page. Matching is by URL prefix, and the loop breaks after one removal
     * for the same reason as in deleteRecentIcon.
     */
    public static void deleteCustomIcon(String strURL) {
        for (String sIconData : IconData.getInstance().CustomIcons) {
            StringParser sp = new StringParser(sIconData);
            String sURL = sp.GetToken();
            if (strURL.startsWith(sURL)) {

                deleteRecentIcon(strURL);

                IconData.getInstance().CustomIcons.remove(sIconData);
                FNeedCustomRebuild = true;
                rebuildCustom();
                break;
            }
        }
    }

    /**
     * Rebuilds the matching entry with the new name and puts it back at the same index, so the
     * custom page keeps its order. The displayed items are then renamed in place.
     */
    public static void renameCustomIcon(String strURL, String strNewName) {
        for (String sIconData : IconData.getInstance().CustomIcons) {
            StringParser sp = new StringParser(sIconData);
            String sURL = sp.GetToken();
            if (strURL.startsWith(sURL)) {
                String strOrigin = sp.GetToken();
                String strNewIconData = StringParser.Tokens(sURL, strOrigin, strNewName);
                int index = IconData.getInstance().CustomIcons.indexOf(sIconData);
                IconData.getInstance().CustomIcons.remove(sIconData);
                IconData.getInstance().CustomIcons.add(index, strNewIconData);
                refreshCustomNames();
                break;
            }
        }
    }

    /**
     * Keeps at most one rename per matching URL prefix. A match is removed, and replaced when the
     * new name is not empty, so an empty name undoes a rename. When nothing matches, the pair is
     * appended whatever the new name. The items on screen are updated through refreshNames, and
     * iconNames is updated under the full URL.
     */
    public static void renameIcon(String strURL, String strNewName) {
        Boolean blnFound = false;
        String strNewIconData = StringParser.Tokens(strURL, strNewName);
        for (String sIconData : IconData.getInstance().RenamedIcons) {
            StringParser sp = new StringParser(sIconData);
            String sURL = sp.GetToken();
            if (strURL.startsWith(sURL)) {
                blnFound = true;
                int index = IconData.getInstance().RenamedIcons.indexOf(sIconData);
                if (index > -1) {
                    IconData.getInstance().RenamedIcons.remove(sIconData);
                }
                if (!strNewName.isEmpty()) {
                    IconData.getInstance().RenamedIcons.add(strNewIconData);
                }
                break;
            }
        }

        if (!blnFound) {
            Log.debug("PopupIcons::renameIcon   new Renamed icon: %s, total=%d", strNewName, IconData.getInstance().RenamedIcons.size() + 1);
            IconData.getInstance().RenamedIcons.add(strNewIconData);
        }

        refreshNames();

        if (!strNewName.isEmpty()) {
            iconNames.put(strURL, strNewName);
        } else {
            iconNames.remove(strURL);
        }
    }

    /**
     * Returns the URL of the first item whose name equals the given name, ignoring case, searching
     * pages in order and skipping the recent page. The recent page is skipped because it repeats
     * icons from other pages. It returns null when no item matches.
     */
    public static String findIcon(String strName) {
        for (TilePane pane : panes) {
            if (pane.equals(panes.get(0))) {
                continue;
            }
            for (Object obj : pane.getChildren()) {
                PopupIconsItem item = (PopupIconsItem) obj;
                if (item.iconName.equalsIgnoreCase(strName)) {
                    return item.strURL;
                }
            }
        }


        return null;
    }

    /**
     * True exactly when findIcon finds a URL for the name.
     */
    public static Boolean isIcon(String strName) {
        return (null != findIcon(strName));
    }

    /**
     * Searches every page, including the recent one, and returns the first item whose URL equals
     * the argument ignoring case, or null.
     */
    public static PopupIconsItem findIconItem(String strURL) {
        for (TilePane pane : panes) {
            for (Object obj : pane.getChildren()) {
                PopupIconsItem item = (PopupIconsItem) obj;
                if (item.strURL.equalsIgnoreCase(strURL)) {
                    return item;
                }
            }
        }

        return null;
    }

    /**
     * Same search limited to one page. nPane must be a valid index into panes.
     */
    public static PopupIconsItem findIconItemIn(String strURL, int nPane) {
        for (Object obj : panes.get(nPane).getChildren()) {
            PopupIconsItem item = (PopupIconsItem) obj;
            if (item.strURL.equalsIgnoreCase(strURL)) {
                return item;
            }
        }
        return null;
    }

    /**
     * Turns an absolute emoticon path back into the {HOME} form the items store, then matches it
     * exactly, with case. Example: "file:/" + home + "basic/x.png" becomes
     * "file:/{HOME}basic/x.png". It returns an empty string when no item matches.
     */
    public static String findIconName(String strURL) {
        String home = s.homedir + "home/img/emoticons/";
        home = home.replace("\\", "/");

        strURL = strURL.replace(home, "{HOME}");

        for (TilePane pane : panes) {
            for (Object obj : pane.getChildren()) {
                PopupIconsItem item = (PopupIconsItem) obj;
                if (item.strURL.equals(strURL)) {
                    return item.iconName;
                }
            }
        }

        return "";
    }

    /**
     * Maps each display name to a URL across all pages. When names repeat, the page visited last
     * wins, and every item with an empty name shares the single "" key.
     */
    public HashMap<String, String> getIcons() {

        HashMap<String, String> icons = new HashMap<>();
        for (TilePane pane : panes) {
            for (Object obj : pane.getChildren()) {
                PopupIconsItem item = (PopupIconsItem) obj;
                icons.put(item.iconName, item.strURL);
            }
        }

        return icons;
    }

    /**
     * Converts the control's center from scene coordinates to screen coordinates by adding the
     * window's position. Show uses this point as the anchor for the offsets.
     */
    public static Point2D centerOf(final Control control) {

        Point2D center = control.localToScene(control.getWidth() / 2, control.getHeight() / 2);
        Window window = control.getScene().getWindow();
        Point2D locationOnScreen = new Point2D(window.getX(), window.getY());
        Point2D where = new Point2D(center.getX() + locationOnScreen.getX(), center.getY() + locationOnScreen.getY());
        return where;

    }

    /**
     * Sorts file names whose seventh-from-last character is '1' after all others.
     */
    static class IconComparator implements Comparator {

        /**
         * Names with the character 1 seven places from the end sort after every name without it;
         * other pairs compare by plain string order. Example: "a-101.png" sorts after "a-099.png".
         * Each name must be at least seven characters long, or charAt throws.
         */
        @Override
        public int compare(Object first, Object second) {
            String si1 = ((File) first).getName();
            String si2 = ((File) second).getName();

            if (si1.charAt(si1.length() - 7) == '1' && si2.charAt(si2.length() - 7) != '1') {
                return 1;
            }
            if (si2.charAt(si2.length() - 7) == '1' && si1.charAt(si1.length() - 7) != '1') {
                return -1;
            } else
                return si1.compareTo(si2);
        }
    }

}
