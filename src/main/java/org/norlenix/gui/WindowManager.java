/*
 * Keeps a registry of the client's windows (chat rooms, walls, message threads, lists, logs,
 * profiles and special panels), keyed by a prefixed id string, and moves each one between three
 * states: docked as a tab in the main TabPane, floating in its own FTStage, or hidden with its tab
 * and content kept for later. A single shared instance holds the common state: the id-to-Window
 * map, the id-to-stage map of floating windows, the last two selected tabs, and whether tab
 * captions are collapsed to icons. The open* methods load FXML, build a Tab, register it through
 * addTab or putWindow, then select it and recheck caption collapsing; hide, show, close,
 * floatWindow and attachTab change a window's state afterwards. Floating geometry, groups, pins
 * and aliases persist through the WindowStorage property store, and the Windows panel is refreshed
 * after most changes. setTabs must be called before any method that touches the tab panes.
 */
package org.norlenix.gui;

import garnono.Chat;
import garnono.ContactsList;
import garnono.FTStage;
import garnono.GarnoNo;
import garnono.Index;
import garnono.ListExplorer;
import garnono.ListMeta;
import garnono.Lists;
import garnono.LogViewer;
import garnono.Main;
import garnono.MessageThread;
import garnono.Messages;
import garnono.MyRooms;
import garnono.Preferences;
import garnono.ProfileViewer;
import garnono.TheWall;
import garnono.Transfers;
import garnono.Windows;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;

import javafx.application.Platform;
import javafx.beans.value.ObservableValue;
import javafx.event.ActionEvent;
import javafx.event.Event;
import javafx.event.EventHandler;
import javafx.fxml.FXMLLoader;
import javafx.geometry.Insets;
import javafx.geometry.Point2D;
import javafx.geometry.Pos;
import javafx.scene.Node;
import javafx.scene.Parent;
import javafx.scene.control.Button;
import javafx.scene.control.ContextMenu;
import javafx.scene.control.Label;
import javafx.scene.control.MenuItem;
import javafx.scene.control.Separator;
import javafx.scene.control.SingleSelectionModel;
import javafx.scene.control.Tab;
import javafx.scene.control.TabPane;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.Pane;
import javafx.scene.layout.VBox;
import javafx.stage.Stage;
import javafx.stage.WindowEvent;
import javafx.util.Duration;

import org.controlsfx.control.PopOver;
import org.norlenix.core.model.Channel;
import org.norlenix.core.model.ChannelList;
import org.norlenix.core.model.FTList;
import org.norlenix.core.model.FileLists;
import org.norlenix.core.model.Options;
import org.norlenix.core.model.Rooms;
import org.norlenix.core.model.Status;
import org.norlenix.core.network.Base;
import org.norlenix.core.others.OSUtils;
import org.norlenix.core.util.FastCrypt;
import org.norlenix.core.util.Log;
import org.norlenix.core.util.PropertyStore;
import org.norlenix.core.util.StringParser;
import org.norlenix.core.util.Utils;
import org.norlenix.gui.dialogs.BrowserDialog;
import org.norlenix.gui.dialogs.NewListDialog;

public class WindowManager {
    
    // Variables
    private static final WindowManager instance = new WindowManager();
    
    /**
     * Options supplies the user preferences read throughout (AutoFloat, HideTabText,
     * BlinkonActivity, TabsBottom and others); Status holds session state such as Busy, homedir
     * and the window group order.
     */
    final Options o = Options.getInstance();
    final Status s = Status.getInstance();
    /**
     * Per-room properties (favicon, BlinkBlue, password, Private, owner) are looked up here by
     * room name, that is, the id without its prefix character.
     */
    static final Rooms rooms = Rooms.getInstance();
    
    /**
     * tabs is the main pane holding docked windows and tabsLeft holds the sidebar tabs; both stay
     * null until setTabs runs, so any tab method called earlier throws NullPointerException.
     */
    private TabPane tabs, tabsLeft;
    
    /**
     * Floating stages keyed by the same id as windowList; an entry is added when
     * createFloatingWindow shows a stage and removed by hide, close, attachTab, attachSidebarTab
     * and the stage's own close handler.
     */
    public HashMap<String, FTStage> detached = new HashMap<>();
    /**
     * Id of the chat tab last selected, or empty; set by addChatTab and its selection handler,
     * cleared when a floating chat stage loses focus, and reselected by restoreLastSelectedTab
     * when RestoreLastChatTab is on.
     */
    public String CurrentActiveChat = "";
    /**
     * Chat object of the last chat tab brought to the foreground; target of FocusLastChat and
     * showNotificationInChat, and never reset to null in this class.
     */
    private Chat lastChat = null;
    /**
     * True while docked tab captions are collapsed to icons; only checkTabIconify switches it, and
     * show, selectLastTab, iconifyTab and the hover handlers read it.
     */
    private Boolean FTabsIconified = false;
    
    /**
     * Both images are read once from the classpath when the manager is built and reused for every
     * Preferences and My Rooms tab.
     */
    public final Image imgPreferences = new Image(getClass().getResourceAsStream("/garnono/images/16preferences.png")),
                             imgTabMyRooms = new Image(getClass().getResourceAsStream("/garnono/images/16myrooms.png"));
    
    /**
     * getTypeFromId derives the type from the first character or characters of an id, and the type
     * drives icon choice, floating dispatch, grouping queries and the help topic.
     */
    public enum WindowType {
        wtChat, wtMessage, wtWall, wtLog, wtList,
        wtMetaList, wtSearch, wtIndex, wtUserInfo, wtSpecial,
        wtUnknown
    };
    
    public final WindowStorage windows = new WindowStorage();
    
    /**
     * Property store whose keys are window ids (or names, for messages and searches) with
     * properties such as Group, Alias, pinned, detached and detached-X/Y/width/height; group
     * membership lists live under the pseudo-ids "|Group-<name>".
     */
    public class WindowStorage extends PropertyStore {
        
        public WindowStorage() {
            // Stored values are loaded from the section named "Windows" as soon as the manager is
            // constructed.
            restore("Windows");
        }
    } // Windows
    
    /**
     * Registry record for one window. content keeps the root node so a hidden or floated window
     * can be shown again; tab is filled in the first time hide runs for a docked window; stage is
     * set while it floats. floating and hidden are independent flags, so a floating window that is
     * hidden has its stage closed but stays registered with floating still true.
     */
    public class Window {

        public String id;
        public String name = "";
        public String topic = "";
        public Parent content;
        public WindowManager.WindowType type;
        public String group = "";
        public Boolean floating = false;
        public Boolean hidden = false;
        public Boolean pinned = false;
        public String tabClass = "";
        public Tab tab;
        public FTStage stage;
    } // Window
    
    private final HashMap<String, Window> windowList = new HashMap<>();
    
    /**
     * Orders windows by id, ignoring case; for example "#alpha", "^alpha" and "#Beta" sort as
     * "#alpha", "#Beta", "^alpha", because '#' sorts before '^'.
     */
    public class NameComparator implements Comparator<Window> {
        
        @Override
        public int compare(Window win1, Window win2) {
            return win1.id.compareToIgnoreCase(win2.id);
        }
    }
    
    /**
     * Relative icon paths that getWindowIcon appends to a file URL in the user's home folder; the
     * stored "favicon" room property is a 1-based index into this array, so favicon 1 selects the
     * first entry.
     */
    public final String[] tabIcons = {
        "/img/emoticons/emoji2/Emoji%20Objects-121.png","/img/emoticons/emoji2/Emoji%20Objects-122.png","/img/emoticons/emoji2/Emoji%20Objects-123.png","/img/emoticons/emoji2/Emoji%20Objects-124.png",
        "/img/emoticons/emoji2/Emoji%20Objects-125.png","/img/emoticons/emoji3/Emoji%20Symbols-200.png","/img/emoticons/emoji3/Emoji%20Symbols-201.png","/img/emoticons/emoji3/Emoji%20Symbols-202.png",
        "/img/emoticons/emoji3/Emoji%20Symbols-204.png","/img/emoticons/emoji3/Emoji%20Symbols-205.png","/img/emoticons/emoji3/Emoji%20Symbols-206.png","/img/emoticons/emoji3/Emoji%20Symbols-207.png",
        "/img/emoticons/emoji3/Emoji%20Symbols-197.png","/img/emoticons/emoji3/Emoji%20Symbols-198.png","/img/emoticons/emoji3/Emoji%20Symbols-176.png","/img/emoticons/emoji3/Emoji%20Symbols-177.png",
        "/img/emoticons/emoji3/Emoji%20Symbols-178.png","/img/emoticons/emoji3/Emoji%20Symbols-179.png","/img/emoticons/emoji3/Emoji%20Orte-98.png","/img/emoticons/emoji3/Emoji%20Orte-96.png",
        "/img/emoticons/emoji3/Emoji%20Orte-94.png","/img/emoticons/emoji3/Emoji%20Orte-97.png","/img/emoticons/emoji3/Emoji%20Orte-133.png","/img/emoticons/emoji3/Emoji%20Orte-132.png",
        "/img/emoticons/emoji3/Emoji%20Orte-131.png","/img/emoticons/emoji3/Emoji%20Orte-130.png","/img/emoticons/emoji3/Emoji%20Orte-128.png","/img/emoticons/emoji3/Emoji%20Orte-127.png",
        "/img/emoticons/emoji3/Emoji%20Orte-126.png","/img/emoticons/emoji3/Emoji%20Orte-125.png","/img/emoticons/emoji3/Emoji%20Orte-124.png","/img/emoticons/emoji3/Emoji%20Orte-123.png",
        "/img/emoticons/emoji3/Emoji%20Orte-122.png","/img/emoticons/emoji3/Emoji%20Orte-121.png","/img/emoticons/emoji3/Emoji%20Orte-120.png","/img/emoticons/emoji3/Emoji%20Orte-119.png",
        "/img/emoticons/emoji3/Emoji%20Orte-118.png","/img/emoticons/emoji3/Emoji%20Orte-117.png","/img/emoticons/emoji3/Emoji%20Orte-116.png","/img/emoticons/emoji3/Emoji%20Orte-115.png",
        "/img/emoticons/emoji3/Emoji%20Orte-114.png","/img/emoticons/emoji3/Emoji%20Orte-113.png","/img/emoticons/emoji3/Emoji%20Orte-112.png","/img/emoticons/emoji3/Emoji%20Orte-111.png",
        "/img/emoticons/emoji3/Emoji%20Orte-110.png","/img/emoticons/emoji3/Emoji%20Orte-109.png","/img/emoticons/emoji3/Emoji%20Orte-108.png","/img/emoticons/emoji3/Emoji%20Orte-107.png",
        "/img/emoticons/emoji3/Emoji%20Orte-106.png","/img/emoticons/emoji3/Emoji%20Orte-105.png","/img/emoticons/emoji3/Emoji%20Orte-104.png","/img/emoticons/emoji3/Emoji%20Orte-103.png",
        "/img/emoticons/emoji3/Emoji%20Orte-102.png","/img/emoticons/emoji3/Emoji%20Orte-101.png","/img/emoticons/emoji3/Emoji%20Orte-100.png","/img/emoticons/emoji3/Emoji%20Orte-95.png",
        "/img/emoticons/emoji3/Emoji%20Orte-99.png","/img/emoticons/emoji3/Emoji%20Orte-92.png","/img/emoticons/emoji3/Emoji%20Orte-93.png","/img/emoticons/emoji3/Emoji%20Orte-24.png",
        "/img/emoticons/emoji3/Emoji%20Orte-25.png","/img/emoticons/emoji3/Emoji%20Orte-23.png","/img/emoticons/emoji3/Emoji%20Orte-27.png","/img/emoticons/emoji3/Emoji%20Orte-21.png",
        "/img/emoticons/emoji3/Emoji%20Orte-19.png","/img/emoticons/emoji3/Emoji%20Orte-15.png","/img/emoticons/emoji3/Emoji%20Orte-16.png","/img/emoticons/emoji3/Emoji%20Orte-17.png",
        "/img/emoticons/emoji3/Emoji%20Orte-18.png","/img/emoticons/emoji3/Emoji%20Orte-14.png","/img/emoticons/emoji3/Emoji%20Orte-11.png","/img/emoticons/emoji3/Emoji%20Orte-09.png",
        "/img/emoticons/emoji3/Emoji%20Orte-05.png","/img/emoticons/emoji3/Emoji%20Orte-02.png","/img/emoticons/emoji3/Emoji%20Orte-29.png","/img/emoticons/emoji3/Emoji%20Orte-30.png",
        "/img/emoticons/emoji3/Emoji%20Orte-31.png","/img/emoticons/emoji3/Emoji%20Orte-32.png","/img/emoticons/emoji3/Emoji%20Symbols-54.png","/img/emoticons/emoji3/Emoji%20Symbols-55.png",
        "/img/emoticons/emoji3/Emoji%20Symbols-58.png","/img/emoticons/emoji3/Emoji%20Symbols-60.png","/img/emoticons/emoji3/Emoji%20Symbols-62.png","/img/emoticons/emoji2/Emoji%20Objects-141.png",
        "/img/emoticons/emoji2/Emoji%20Objects-146.png","/img/emoticons/emoji2/Emoji%20Objects-148.png","/img/emoticons/emoji2/Emoji%20Objects-150.png","/img/emoticons/emoji2/Emoji%20Objects-151.png",
        "/img/emoticons/emoji2/Emoji%20Objects-152.png","/img/emoticons/emoji2/Emoji%20Objects-153.png","/img/emoticons/emoji2/Emoji%20Objects-154.png","/img/emoticons/emoji2/Emoji%20Objects-155.png",
        "/img/emoticons/emoji2/Emoji%20Objects-156.png","/img/emoticons/emoji2/Emoji%20Objects-157.png","/img/emoticons/emoji2/Emoji%20Objects-158.png","/img/emoticons/emoji2/Emoji%20Objects-159.png",
        "/img/emoticons/emoji2/Emoji%20Objects-164.png","/img/emoticons/emoji2/Emoji%20Objects-176.png","/img/emoticons/emoji2/Emoji%20Objects-212.png","/img/emoticons/emoji2/Emoji%20Objects-213.png",
        "/img/emoticons/emoji2/Emoji%20Objects-214.png","/img/emoticons/emoji2/Emoji%20Objects-215.png","/img/emoticons/emoji2/Emoji%20Objects-216.png","/img/emoticons/emoji2/Emoji%20Objects-217.png",
        "/img/emoticons/emoji2/Emoji%20Objects-218.png","/img/emoticons/emoji2/Emoji%20Objects-219.png","/img/emoticons/emoji2/Emoji%20Objects-220.png","/img/emoticons/emoji2/Emoji%20Objects-221.png",
        "/img/emoticons/emoji2/Emoji%20Objects-222.png","/img/emoticons/emoji2/Emoji%20Objects-223.png","/img/emoticons/emoji2/Emoji%20Objects-224.png","/img/emoticons/emoji2/Emoji%20Objects-225.png",
        "/img/emoticons/emoji2/Emoji%20Objects-226.png","/img/emoticons/emoji2/Emoji%20Objects-228.png","/img/emoticons/emoji2/Emoji%20Objects-229.png","/img/emoticons/emoji2/Emoji%20Objects-27.png"
    };
    
    /**
     * When true, selecting a chat tab does not forward the selection to the Windows panel; the
     * other selection handlers ignore it.
     */
    public Boolean FNoSelect = false;
    /**
     * FLastTab is the tab most recently passed to selectLastTab and FPreviousLastTab the one
     * before it; restoreLastSelectedTab falls back to FPreviousLastTab when a tab goes away.
     */
    Tab FLastTab = null;
    Tab FPreviousLastTab = null;
    
    /**
     * One popover and one label are reused for every hovered tab; currentInfoTab is the tab whose
     * caption is on show, or null, and showTabPop and showTabInfo both return early when it
     * already matches.
     */
    final PopOver pop = new PopOver();
    final Label lblPop = new Label();
    Tab currentInfoTab;
    
    /**
     * Topic that openHelpContext passes to openHelp; empty means there is no context help to open.
     */
    private String FHelpContext = "";
    /**
     * One-shot flag for checkFloatingSidebars: once the chain of re-floated sidebars finishes it
     * is cleared, and later calls return at once.
     */
    private Boolean FFloatingSidebars = true;


    public static WindowManager getInstance() {
        return instance;
    }
    
    /**
     * Both panes are kept for the rest of the session; every lookup below searches tabs, and only
     * the sidebar methods use tabsLeft.
     */
    public void setTabs(TabPane tabs, TabPane tabsLeft) {
        this.tabs = tabs;
        this.tabsLeft = tabsLeft;
    }
    
    public String getCurrentChatTab() {
        return CurrentActiveChat;
    }
    
    public String getCurrentTabId() {
        // Throws NullPointerException when the main pane has no selected tab.
        return tabs.getSelectionModel().getSelectedItem().getId();
    }
    
    public Chat getLastChat() {
        return lastChat;
    }
    
    public void FocusLastChat() {
        if (lastChat != null)  lastChat.FocusEditor(false);
    }
    
    /**
     * Short form for ids whose display name is the id minus its single prefix character, e.g.
     * "#lobby" gets the name "lobby"; an empty id makes substring throw.
     */
    public Boolean putWindow(String id, WindowType type, Parent content) {
        return putWindow(id.substring(1), id, type, content);
    }
    
    /**
     * A new Window always replaces any record under the same id, dropping its tab, stage and
     * flags; the return value is true exactly when such a record existed. The group is reloaded
     * from storage, so a window reopened under a known id rejoins its saved group.
     */
    public Boolean putWindow(String name, String id, WindowType type, Parent content) {
        Log.debug("WM:putWindow  id=%s, type=%s", id, type);
        Window win = new Window();
        win.id = id;
        win.type = type;
        win.content = content;
        win.name = name;
        Boolean retval = windowList.containsKey(id);
        win.group = windows.get(id, "Group");
        windowList.put(id, win);
        
        return retval;
    }
    
    /**
     * Unknown ids are ignored without refreshing; only the registry entry goes, so the tab or
     * stage must be removed by the caller, as close and the close-request handlers do.
     */
    public void removeWindow(String id) {
        if (! windowList.containsKey(id)) return;
        Log.debug("WM::removeWindow  id=" + id);
        windowList.remove(id);
        Windows.refresh(true);
    }
    
    public Boolean contains(String id) {
        return windowList.containsKey(id);
    }

    /**
     * Linear scan over every window, sorted case-insensitively by id; an empty list when none
     * match.
     */
    public List<Window> getType(WindowType type) {
        List<Window> result = new ArrayList<>();
        for (Window win: windowList.values())
            if (win.type.equals(type)) result.add(win);
        Collections.sort(result, new NameComparator());
        return result;
    }
    
    /**
     * Records the highlight class that the Windows panel shows for a window; the panel is
     * refreshed only when the value actually changes, and unknown ids are ignored.
     */
    public void setClass(String id, String strClass) {

        Window win = windowList.get(id);
        
        if (win != null) {
            // When both the stored and the new class are non-empty, a stored "blue" always stays
            // and a new "green" is always ignored, while an empty class always clears. Example:
            // stored "red", new "blue" gives "blue"; stored "blue", new "red" stays "blue"; stored
            // "red", new "green" stays "red".
            if (! win.tabClass.isEmpty() && ! strClass.isEmpty()) {
                if (win.tabClass.equals("blue")) return;
                if (strClass.equals("green")) return;
            }
            if (! win.tabClass.equals(strClass)) {
                win.tabClass = strClass;
                Windows.refreshSoft();
            }
        }    
    }
    
    public void setTopic(String id, String topic) {
        Window win = windowList.get(id);
        if (win != null) win.topic = topic;
    }
    
    /**
     * Returns {windows, hidden, floating} over every registered window except sidebars, with the
     * first count starting at 1 rather than 0; for example three non-sidebar windows, one hidden
     * and one floating, give {4, 1, 1}.
     */
    public int[] getTotals() {
        int[] result = new int[3];
        
        result[0] = 1;
        result[1] = 0;
        result[2] = 0;
        
        for (Window win: windowList.values()) {
            if (isSidebar(win.id)) continue;
            result[0]++;
            if (win.hidden) result[1]++;
            if (win.floating) result[2]++;
        }
        return result;
    }
    
    /**
     * Exact-case id match over docked tabs only, so floating or hidden windows give null.
     */
    public Tab findTab(String strId) {
        for (Tab tab : tabs.getTabs())
            if (tab.getId().equals(strId)) return tab;
        return null;
    }
    
    /**
     * Re-keys a window in place: the same Window object moves to newId and keeps its tab, stage
     * and flags, while the tab's own id and the detached map are left as they were. An unknown id
     * is ignored, and the Windows panel is refreshed only when a non-empty name is given.
     */
    public void updateId(String id, String newId, String name) {
        Log.debug("Updating msg id, from %s  to  %s", id, newId);
        Window win = get(id);
        if (win == null) return;
        windowList.remove(id);
        win.id = newId;
        windowList.put(newId, win);
        if (! name.isEmpty()) {
            win.name = name;
            Windows.refresh(true);
        }
    }
    
    /**
     * Unlike findTab, the id match ignores case. Selection goes through the pane returned by
     * Main.getTabMain rather than the tabs field, then the Windows panel and any hover popup are
     * updated; returns false, changing nothing, when no docked tab matches.
     */
    public Boolean selectTab(String strId) {
        for (Tab tb: tabs.getTabs())
           if (tb.getId().equalsIgnoreCase(strId)) {
                SingleSelectionModel<Tab> selectionModel = Main.getTabMain().getSelectionModel();
                selectionModel.select(tb);
                Windows.select(strId);
                hideTabPop();
                return true;
            }
        return false;
    }
    
    /**
     * The tab is expected to be in the main pane already; the Windows panel is synced and any
     * hover bubble is hidden.
     */
    public void selectTab(Tab tab) {
        SingleSelectionModel<Tab> selectionModel = tabs.getSelectionModel();
        selectionModel.select(tab);
        Windows.select(tab.getId());
        hideTabPop();
    }
    
    /**
     * Group names match case-insensitively here, while hideAllButGroup compares them exactly.
     */
    public List<Window> getGroup(String group) {
        List<Window> result = new ArrayList<>();
        for (Window win: windowList.values())
            if (win.group.equalsIgnoreCase(group)) result.add(win);
        Collections.sort(result, new NameComparator());
        return result;
    }
    
    /**
     * Live view of the registry: windows added or removed later show up in it, and changing the
     * registry while iterating this view throws ConcurrentModificationException.
     */
    public Collection<Window> getAll() {
        return windowList.values();
    }
    
    public Window get(String id) {
        return windowList.get(id);
    }
    
    /**
     * For a docked window, restoreLastSelectedTab runs while its tab is still in the pane, so the
     * earlier selection is reselected before the tab is removed; unknown ids are logged and
     * windows already hidden are left alone.
     */
    public void hide(String id) {
        Window win = windowList.get(id);
        if (win == null) {
            Log.error("WM::hide  window not found: " + id);
            return;
        }
        if (! win.hidden) {
            if (! win.floating) restoreLastSelectedTab();
            hide(win);
        }
    }
    
    /**
     * Sidebars are never hidden. A floating window's stage is closed and dropped from detached;
     * Stage.close does not fire onCloseRequest, so the window stays registered with floating true
     * and show later builds a new stage from content. For a docked window, the tab and its content
     * are kept on the Window before the tab leaves the pane.
     */
    public void hide(Window win) {
        if (isSidebar(win.id)) return;
        if (! win.hidden) {
            if (win.floating) {
                Stage stg = detached.get(win.id);
                if (stg != null) stg.close();
                detached.remove(win.id);
            }
            else {
                Log.debug("WM::hide %s", win.id);
                // The tab is looked up only the first time a docked window is hidden; later hides
                // and every show reuse the stored reference.
                if (win.tab == null) win.tab = getTab(win.id);
                win.content = (Parent) win.tab.getContent();
                tabs.getTabs().remove(win.tab);
                // Chats are told they were hidden; the Chat is found by the id without its '#'.
                if (isChat(win)) {
                    Chat chat = Chat.allRooms.get(win.id.substring(1));
                    if (chat != null) chat.fixHiding();
                }
                Windows.refreshSoft();
            }
            win.hidden = true;
        }
    }
    
    /**
     * Registers a chat that starts hidden: no tab is added to the pane, win.tab stays null, and
     * content holds the chat's root node.
     */
    public void putHiddenChat(String strRoom, Parent content) {
        putWindow(strRoom, "#" + strRoom, WindowType.wtChat, content);
        Window win = windowList.get("#" + strRoom);
        Chat chat = Chat.allRooms.get(win.id.substring(1));
        if (chat != null) chat.fixHiding();
        win.hidden = true;
    }
    
    public void show(String id) {
        show(id, true);
    }
    
    /**
     * Unknown ids are logged and ignored; the one-argument form activates the window.
     */
    public void show(String id, Boolean activate) {
        Window win = windowList.get(id);
        if (win == null) {
            Log.error("WM::show  window not found: " + id);
            return;
        }
        show(win, activate);
    }
    
    public void show(Window win) {  show(win, true); }
    
    /**
     * Three cases: a hidden docked window gets its saved tab back, a hidden floating window gets a
     * new stage built from its saved content, and a visible window is brought forward through
     * activate. Afterwards any highlight class is cleared, the chat or message editor gets focus,
     * and hidden becomes false.
     */
    public void show(Window win, Boolean activate) {
        
        
        if (win.hidden) {
            Log.debug("WM: Un-hiding " + win.name);
            if (! win.floating) {
                if (win.tab == null) {
                    Log.error("WM:show  Tab not saved for id=" + win.id);
                    return;
                }
                // The tab's selection handler is detached while the tab is re-added and reattached
                // right after, so any selection change caused by the add itself (an empty pane
                // selects the tab it receives) does not run that handler.
                EventHandler<Event> handler = win.tab.getOnSelectionChanged();
                win.tab.setOnSelectionChanged(null);
                tabs.getTabs().add(win.tab);
                win.tab.setOnSelectionChanged(handler);
                if (activate) {
                    selectTab(win.tab);
                    Windows.select(win.id);
                }
                // With captions collapsed and no activation, the tab comes back icon-only and
                // without a close button like the other unselected tabs; otherwise its name and
                // close button return.
                if (FTabsIconified && ! activate) {
                    win.tab.setText("");
                    win.tab.setClosable(false);
                }
                else {
                    win.tab.setText(win.name);
                    win.tab.setClosable(true);
                }
            }
            else createFloatingWindow(win.id, win.content);
        }
        else activate(win.id);
        
        if (! win.tabClass.isEmpty()) {
            win.tabClass = "";
            Windows.refreshSoft();
        }
        
        if (isChat(win)) {
            Chat chat = Chat.allRooms.get(win.id.substring(1));
            if (chat != null) chat.FocusEditor(false);
        }
        
        if (isMessage(win)) {
            // Message threads are keyed by the full id in lower case.
            MessageThread msg = MessageThread.allThreads.get(win.id.toLowerCase());
            if (msg != null) msg.FocusEditor();
        }
        
        win.hidden = false;
    }
    
    /**
     * |MyRooms is skipped in the main loop and hidden only together with chats, and hiding lists
     * also hides meta-lists. hide(Window) is called directly, so no per-window selection restore
     * happens here.
     */
    public void hideType(WindowType type) {
        Log.debug("hideType: %s", type);
        for (Window win: getType(type)) {
            if (win.id.equals("|MyRooms")) continue;
            hide(win);
        }
        
        if (type == WindowType.wtList)
            for (Window win: getType(WindowManager.WindowType.wtMetaList)) hide(win);
        
        if (type == WindowType.wtChat) {
            for (Window win: windowList.values()) {
                if (win.id.equals("|MyRooms")) {
                    hide(win);
                    break;
                }
            }
        }
    }
    
    /**
     * Hides every window whose group matches the name, ignoring case.
     */
    public void hideGroup(String group) {
        for (Window win: getGroup(group)) hide(win);
    }
    
    /**
     * Hides every window outside the group except wtSpecial ones, comparing group names exactly;
     * sidebars are also spared by hide itself.
     */
    public void hideAllButGroup(String group) {
        List<Window> wins = getGroup(group);
        for (Window win: windowList.values())
            if (! win.group.equals(group) && ! win.type.equals(WindowType.wtSpecial)) hide(win);
    }
    
    /**
     * Each window is first shown without activation so a hidden one gets its tab or stage back:
     * close skips the tab and stage handlers of a hidden window, and showing it first lets those
     * handlers run their cleanup, such as closing the chat. Sidebars are never closed here, and
     * |MyRooms only together with chats.
     */
    public void closeType(WindowType type) {
        for (Window win: getType(type)) {
            if (isSidebar(win.id)) continue;
            if (win.id.equals("|MyRooms")) continue;
            show(win.id, false);
            close(win.id);
        }
               
        if (type == WindowType.wtList) {
            for (Window win: getType(WindowManager.WindowType.wtMetaList)) {
                close(win.id);
            }
        }
        
        if (type == WindowType.wtChat) {
            for (Window win: windowList.values()) {
                if (win.id.equals("|MyRooms")) {
                    close(win.id);
                    break;
                }
            }
        }
    }
    
    /**
     * Windows of the group, matched ignoring case, are shown without activation before closing,
     * for the same reason as in closeType.
     */
    public void closeGroup(String group) {
        for (Window win: getGroup(group)) {
            show(win.id, false);
            close(win.id);
        }
    }
    
    /**
     * Only floating windows are saved, and message and search windows are keyed by name instead of
     * id, the same key rule createFloatingWindow and attachTab use. The store is written once at
     * the end, and only when at least one window floated.
     */
    public void saveWinPositions() {
        Log.debug("Saving window positions");
        Boolean needSave = false;
        for (Window win: windowList.values()) {
            String strWin = win.id;
            if (isMessage(win) || isSearch(win)) strWin = win.name;
            if (win.floating) {
                savePosition(strWin, win.stage);
                needSave = true;
            }
        }
        if (needSave) windows.save();
    }
    
    /**
     * Shows without activating, so focus stays where it is; |MyRooms is shown and activated only
     * with chats, and meta-lists only with lists.
     */
    public void showType(WindowType type) {
        for (Window win: getType(type)) {
            if (win.id.equals("|MyRooms") || isSidebar(win.id)) continue;
            show(win.id, false);
        }
        
        if (type == WindowType.wtList)
            for (Window win: getType(WindowType.wtMetaList)) show(win.id, false);
        
        if (type == WindowType.wtChat) {
            for (Window win: windowList.values()) {
                if (win.id.equals("|MyRooms")) {
                    show(win);
                    break;
                }
            }
        }
    }
    
    public void showGroup(String group) {
        for (Window win: getGroup(group)) show(win.id, false);
    }
    
    /**
     * Counts docked tabs in the main pane, the selected one included; checkTabIconify compares
     * this count with HideTabLimit.
     */
    public Integer tabCount() {
        return tabs.getTabs().size();
    }

    
    /**
     * A window can float only when it is registered with a non-empty name and is of a floatable
     * kind; wtSpecial qualifies only for |Help and |Transfers, while wtMetaList, wtSearch and
     * wtUnknown never do. Unregistered ids give false.
     */
    public Boolean isFloatable(String id) {
        Window win = windowList.get(id);
        if (win != null) {
            return ! win.name.isEmpty() &&
                (win.type == WindowType.wtChat || win.type == WindowType.wtWall ||
                 win.type == WindowType.wtMessage || win.type == WindowType.wtList ||
                 win.type == WindowType.wtIndex || win.type == WindowType.wtUserInfo ||
                 win.id.equals("|Help") || win.id.equals("|Transfers") ||
                 win.type == WindowType.wtLog);
        }    
        else return false;    
    }
    
    /**
     * Exactly four ids are sidebars, and an id counts as one only while it is registered.
     */
    public Boolean isSidebar(String id) {
        Window win = windowList.get(id);
        if (win != null) {
            return (win.id.equals("|ContactsList") ||
                    win.id.equals("|Messages") ||
                    win.id.equals("|Lists") || win.id.equals("|Windows"));
        }    
        else return false;    
    }
    
    public Boolean isTransfers(Window win) {
            return win.id.equals("|Transfers");
    }
    
    public Boolean isChat(String id) {
        Window win = windowList.get(id);
        if (win != null) return (win.type == WindowType.wtChat);        
        else return false;    
    }
    
    public Boolean isChat(Window win) {
        return (win.type == WindowType.wtChat);
    }
    
    public Boolean isMessage(Window win) {
        return (win.type == WindowType.wtMessage);
    }
    
    public Boolean isMessage(String id) {
        Window win = windowList.get(id);
        if (win != null)
            return (win.type == WindowType.wtMessage);
        else return false;    
    }
    
    public Boolean isList(Window win) {
        return (win.type == WindowType.wtList);
    }
    
    public Boolean isMetaList(Window win) {
        return (win.type == WindowType.wtMetaList);
    }
    
    public Boolean isIndex(Window win) {
        return (win.type == WindowType.wtIndex);
    }
    
    public Boolean isProfile(Window win) {
        return (win.type == WindowType.wtUserInfo);
    }
    
    public Boolean isLog(Window win) {
        return (win.type == WindowType.wtLog);
    }
    
    public Boolean isWall(Window win) {
        return (win.type == WindowType.wtWall);
    }
    
    public Boolean isSearch(Window win) {
        return (win.type == WindowType.wtSearch);
    }
    
    public Boolean isFloating(String id) {
        Window win = windowList.get(id);
        if (win != null) return win.floating;
        else return false;
    }
    
    public Boolean isPinned(String id) {
        Window win = windowList.get(id);
        if (win != null) return win.pinned;
        else return false;
    }
    
    public Boolean isSelected(Window win) {
        return (tabs.getSelectionModel().getSelectedItem().equals(win.tab));
    }
    
    public Boolean isSelected(String id) {
        Window win = windowList.get(id);
        return (win != null && tabs.getSelectionModel().getSelectedItem().equals(win.tab));
    }
    
    /**
     * Dispatches to the object that owns the window, which does the actual floating: chats, walls,
     * indexes, lists and profiles are looked up by the id without its prefix, message threads by
     * the lower-cased full id, and logs by the id after its four-character prefix. A missing owner
     * is skipped without a message, and an unregistered id does nothing.
     */
    public void floatWindow(String id) {
        Window win = windowList.get(id);
        if (win != null) {
            Log.debug("WM::floatWindow: %s, of type: %s", id, win.type);
            switch (win.type) {
                case wtChat:
                    Chat chat = Chat.allRooms.get(id.substring(1));
                    if (chat != null) chat.floatWindow();
                    break;
                case wtWall:
                    TheWall wall = TheWall.allWalls.get(id.substring(1));
                    if (wall != null) wall.floatWindow();
                    break;    
                case wtIndex:
                    Index index = Index.allIndex.get(id.substring(1));
                    if (index != null) index.floatWindow();
                    // no break: continues with the message thread lookup
                case wtMessage:
                    MessageThread msg = MessageThread.allThreads.get(id.toLowerCase());
                    if (msg != null) msg.floatWindow();
                    break;    
                case wtList:
                    // Ids starting with "º" belong to list-creation dialogs, which are registered
                    // under their full id; other list ids are keyed without their prefix.
                    if (id.startsWith("º")) {
                        NewListDialog list = NewListDialog.allNewList.get(id);
                        if (list != null) list.floatWindow();
                    } else {
                        ListExplorer list = ListExplorer.allLists.get(id.substring(1));
                        if (list != null) list.floatWindow();
                    }
                    break;    
                case wtUserInfo:
                    ProfileViewer pv = ProfileViewer.allProfiles.get(id.substring(1));
                    if (pv != null) pv.floatWindow();
                    break;    
                case wtLog:
                    // Drops the "log#" prefix, e.g. "log#room.txt" is looked up as "room.txt".
                    LogViewer log = LogViewer.allLogs.get(id.substring(4));
                    if (log != null) log.floatWindow();
                    break;    
                case wtSpecial:
                    switch (win.id) {
                        case "|Help":
                            BrowserDialog.floatWindow();
                            break;
                        case "|Transfers":
                            Transfers.getInstance().floatWindow();
                            break;
                            
                    }
                break;
                default:
                    Log.error("WM: Tried to float a non-floatable window: " + id);                    
            }
        }
    }
    
    /**
     * The float queue check and the soft refresh run even when the id is unknown.
     */
    public void setFloating(String id, Boolean value) {
        Window win = get(id);
        if (win != null) win.floating = value;
        Windows.checkFloatQueue();
        Windows.refreshSoft(); 
    }
    
    public void dock(String id) {
        
    }
    
    /**
     * Persists the flag per id and applies always-on-top at once when the window floats;
     * createFloatingWindow reads the stored flag when it builds a stage later.
     */
    public void setPinned(String id, Boolean value) {
        Window win = get(id);
        if (win != null) {
            if (win.floating && win.stage != null) win.stage.setAlwaysOnTop(value);
            win.pinned = value;
            windows.put(id, "pinned", value);
            Windows.refreshSoft(); 
        }
    }
    
    /**
     * Moves a window between groups and keeps the stored reverse index in step: each group has a
     * comma-terminated id list under "|Group-<name>", e.g. "#a,^b,". The id is taken out of the
     * old group's list, the window's own Group property is overwritten, and the id is appended to
     * the new group's list unless already present; an empty strGroup leaves the window ungrouped.
     * The id must be registered, since win is used without a null check.
     */
    public void assignGroup(String id, String strGroup) {
        String strOldGroup;
        String strIds;
        Window win = get(id);

        win.group = strGroup;
        
        // AutoSave is cleared before this batch of puts, and a single save follows at the end.
        windows.AutoSave = false;

        strOldGroup = windows.get(id, "Group");
        if (! strOldGroup.isEmpty()) {
            strIds = windows.get("|Group-" + strOldGroup, "windows");
            // Matching with the trailing comma keeps "#a" from being found inside "#ab,".
            if (strIds.contains(id + ",")) {
                strIds = Base.resetMode(strIds, id + ","); 
                windows.put("|Group-" + strOldGroup, "windows", strIds);
            }
        }

        windows.put(id, "Group", strGroup);

        if (! strGroup.isEmpty()) {
            strIds = windows.get("|Group-" + strGroup, "windows");
            if (! strIds.contains(id + ",")) windows.put("|Group-" + strGroup, "windows", strIds + id + ",");
            Log.debug("WM:assignGroup for %s: %s  (current:%s)", id, strGroup, strIds);
        }
        
        windows.save();
    }
    
    public List<Window> getAllRoomsInGroup(String strGroup) {
        List<Window> result = new ArrayList<>();
        StringParser sp = new StringParser(windows.get("|Group-" + strGroup, "windows"));
        Log.debug("WM: getAllRooms in %s : %s", strGroup, sp.toString());
        
        while (sp.hasnext(',')) {
            String id = sp.GetToken(',');
            Window win = new Window();
            win.id = id;
            win.type = getTypeFromId(id);
            // Names follow the shape of the id: "#lobby" gives "lobby", a message id "x*y" gives
            // "*y" (from the star on), a log id "log#dir/a.log" gives the file-name part of
            // "dir/a.log", and a search id "$term:k" gives "term"; user-info and unknown ids keep
            // an empty name.
            switch (win.type) {
                case wtChat:
                case wtWall:
                case wtIndex:
                case wtList:
                case wtSpecial:
                case wtMetaList:
                    win.name = id.substring(1);
                    break; 
                case wtMessage:
                    win.name = id.substring(id.indexOf("*"));
                    break; 
                case wtLog:
                    win.name = Utils.getFilenameOnly(id.substring(4));
                    break; 
                case wtSearch:
                    // A search id without ':' makes indexOf return -1, and substring then throws.
                    win.name = id.substring(1, id.indexOf(":"));
                    break;                     
            }
            result.add(win);
        }
        return result;
    }
    
    /**
     * Remove-then-insert keeps each group name at most once in the order list, and a name not yet
     * present is simply added; Status.save persists the new order.
     */
    public void moveGroupToTop(String strGroup) {
        s.WindowGroups.remove(strGroup);
        s.WindowGroups.add(0, strGroup);
        Status.save();
    }
    
    public void moveGroupToBotton(String strGroup) {
        s.WindowGroups.remove(strGroup);
        s.WindowGroups.add(strGroup);
        Status.save();
    }
    
    /**
     * The main stage is minimized later on the FX thread and floating stages right away; every
     * floating window must have its stage set.
     */
    public void minimizeAll() {
        Log.debug("minimize All");
        Platform.runLater(() -> GarnoNo.getApplication().minimize());
        for (Window win: windowList.values())
            if (win.floating) win.stage.minimize();
    }
    
    /**
     * Floating windows are shown first (show on a visible one just activates it), then the main
     * window later through Platform.runLater.
     */
    public void showAll() {
        Log.debug("show All");
        for (Window win: windowList.values())
            if (win.floating) show(win);
        Platform.runLater(() -> GarnoNo.show());
    }
    

    /**
     * Order matters: '#' and '^' win even when the id also contains '*', so "#a*b" is a chat while
     * "x*y" is a message; '|' and 'º' both give wtSpecial, and anything matching no rule is
     * wtUnknown.
     */
    public WindowType getTypeFromId(String id) {
        if (id.startsWith("#")) return WindowType.wtChat;
        if (id.startsWith("^")) return WindowType.wtWall;
        if (id.contains("*")) return WindowType.wtMessage;
        if (id.startsWith("|")) return WindowType.wtSpecial;
        if (id.startsWith("º")) return WindowType.wtSpecial;
        if (id.startsWith("log#")) return WindowType.wtLog;
        if (id.startsWith("&")) return WindowType.wtList;
        if (id.startsWith("=")) return WindowType.wtIndex;
        if (id.startsWith("%")) return WindowType.wtMetaList;
        if (id.startsWith("$")) return WindowType.wtSearch;
        if (id.startsWith("?")) return WindowType.wtUserInfo;
        return WindowType.wtUnknown;
    }
        
    /**
     * Removing a tab or closing a stage from code fires no JavaFX close events, so the tab's
     * onCloseRequest and onClosed handlers, or the stage's onCloseRequest, are called by hand with
     * a null event. Hidden windows skip every handler and are only unregistered.
     */
    public void close(String id) {
        Window win = windowList.get(id);
        if (win == null) {
            Log.error("WM::close  window not found: " + id);
            return;
        }
        if (! win.hidden) {
            if (! win.floating) {
                Tab tab;
                for (int i = 0; i < tabs.getTabs().size(); i++) {
                    tab = tabs.getTabs().get(i);
                    if (tab.getId().equals(id)) {
                        // Same order as a close by the user: the request handler first (selection
                        // restore, unregistering), then onClosed (the owner's cleanup, such as
                        // closing the chat).
                        if (tab.getOnCloseRequest() != null) tab.getOnCloseRequest().handle(null);
                        if (tab.getOnClosed() != null) tab.getOnClosed().handle(null);
                        tabs.getTabs().remove(tab);
                        removeWindow(id);
                        return;
                    }
                }
            }
            else {
                // The entry leaves detached before the close handler runs; for non-sidebars that
                // handler also unregisters the window and fades the stage out, so the final
                // removeWindow finds nothing and returns quietly.
                Stage stage = detached.get(id);
                if (stage == null) {
                    Log.error("WM::close   Detached: window not found: " + id);
                    return;
                }
                detached.remove(id);
                if (stage.getOnCloseRequest() != null) stage.getOnCloseRequest().handle(null);
                stage.close();
            }
        }
        removeWindow(id);
    }
    
    /**
     * Same exact-case search as findTab.
     */
    public Tab getTab(String id) {
        Tab tab;

        for (int i = 0; i < tabs.getTabs().size(); ++i) {
            tab = tabs.getTabs().get(i);
            if (tab.getId().equals(id)) {
                return tab;
            }
        }
        
        return null;
    }

    
    /**
     * A tab graphic is either a bare ImageView or, after iconifyTab, a Label wrapping one, and
     * both shapes are unwrapped; null for unknown ids, tabs without a graphic, or a Label without
     * an image.
     */
    public Image getTabImage(String id) {
        Tab tab;
        Node graph;
        Label icon;
        ImageView im;

        for (int i = 0; i < tabs.getTabs().size(); ++i) {
            tab = tabs.getTabs().get(i);
            if (tab.getId().equals(id)) {
                graph = tab.getGraphic();
                if (graph == null) return null;
                if (graph instanceof Label) {
                    icon = (Label) graph;
                    im = (ImageView) icon.getGraphic();
                    return (im == null ? null : im.getImage());
                }
                else return ((ImageView) graph).getImage();
            }
        }
        return null;
    }
   
    public Node getTabGraph(String id) {
        Tab tab;

        for (int i = 0; i < tabs.getTabs().size(); ++i) {
            tab = tabs.getTabs().get(i);
            if (tab.getId().equals(id)) {
                return tab.getGraphic();
            }
        }
        return null;
    }
    
    /**
     * Removal is deferred with Platform.runLater so the tab list is not changed while this loop
     * iterates it, which would throw ConcurrentModificationException; onClosed still runs before
     * each chat tab is removed.
     */
    public void closeAllRooms() {
        for (final Tab tab: tabs.getTabs()) {
            if (tab.getId().startsWith("#")) {
                Platform.runLater(() -> {
                    if (tab.getOnClosed() != null) tab.getOnClosed().handle(null);
                    tabs.getTabs().remove(tab);
                    removeWindow(tab.getId());
                });
            }
        }
    }

    // Mark Tab with blue, green, or red line.
    public void markTab(String strID, String strClass) {
        
        Boolean blinkBlue, privateChat, inBlue, shouldBlink;
        
         
        // Only red and blue marks can blink a window. shouldBlink is false while the user is Busy;
        // otherwise it holds when BlinkonActivity is on and the room does not limit blinking to
        // blue, when a blue mark hits a BlinkBlue room, or when BlinkonActivity is on and the id
        // names a private chat ("::"). Example: BlinkonActivity on, BlinkBlue on, class "red" on
        // "#room" gives no blink, while the same on "#a::b" blinks.
        if (strClass.equals("red") || strClass.equals("blue")) {

            // The id's prefix character is dropped to get the room name for the room property.
            blinkBlue = rooms.getBoolean(strID.substring(1), "BlinkBlue");
            privateChat = strID.contains("::");

            inBlue = strClass.equals("blue") && blinkBlue;

            shouldBlink = ! s.Busy && (
                (o.BlinkonActivity && (! blinkBlue || inBlue)) ||
                (! o.BlinkonActivity && inBlue)  || (o.BlinkonActivity && privateChat) );
            
            // Floating window: its own stage blinks, and when the main stage had focus the
            // floating stage is also shaken and focus goes back to the main stage after 0.25 s.
            // Only the stored class is set, since there is no docked tab to style, and the method
            // returns here.
            Stage stg = detached.get(strID);
            if (stg != null) {
               if (! stg.isFocused() && shouldBlink) {
                   Boolean onMain = GarnoNo.getStage().isFocused();
                   Tools.blinkStage(stg);
                   if (onMain) {
                        Tools.shakeStage(stg);
                        Tools.delayRun(0.25, () -> {
                            GarnoNo.getStage().show();
                            GarnoNo.getStage().requestFocus();
                            Chat.adjustAfterShowing();
                        });
                   }
               }       
               setClass(strID, strClass);
               return;
            }
            // Docked window: the main stage blinks when it is showing but not focused.
            Stage fstg = GarnoNo.getStage();
            if (fstg.isShowing() && ! fstg.isFocused() && shouldBlink) Tools.blinkStage(fstg);
        }

        Tab active = tabs.getSelectionModel().getSelectedItem();
        
        if (active.getId().equals(strID) ) {
            // If window has focus, don't mark it.
            if (! GarnoNo.stg.isFocused()) setClass(strID, strClass);
            return;
        }
        
        // Floating windows were handled above unless the mark was green, so a green mark on a
        // floating window is dropped here.
        if (isFloating(strID)) return;

        Tab mark;
        for (int i = 0; i < tabs.getTabs().size(); ++i ) {
            mark = tabs.getTabs().get(i);
           if (mark.getId().equals(strID)) {
                // The mark sits at style-class index 2, which assumes the first two classes are
                // fixed ones (JavaFX's default "tab" plus one added when the tab is built). The
                // precedence matches setClass: an existing blue stays, a new green never replaces
                // a mark, and otherwise the old mark is swapped for the new one.
                if (mark.getStyleClass().size() > 2) {
                    if (mark.getStyleClass().get(2).equals("blue")) return;
                    if (strClass.equals("green")) return;
                    mark.getStyleClass().remove(2);
                }
                mark.getStyleClass().add(strClass);
                break;
            }
        }
        setClass(strID, strClass);
    }
    
    /**
     * Drops the mark at style-class index 2 when present and clears the stored class; an empty
     * class is always accepted by setClass.
     */
    public void removeAllMarks(String strID) {
        Tab mark;
        for (int i = 0; i < tabs.getTabs().size(); ++i ) {
            mark = tabs.getTabs().get(i);
            if (mark.getId().equals(strID)) {
                if (mark.getStyleClass().size() > 2) {
                    mark.getStyleClass().remove(2);
                }
                break;
            }
        }
        setClass(strID, "");
    }
    
    /**
     * With RestoreLastChatTab on and a remembered chat, that chat's tab is reselected if it is
     * still docked; otherwise the tab selected before the last one is. checkTabIconify(null) then
     * decides again whether captions should collapse for the current tab count.
     */
    public void restoreLastSelectedTab() {

        Tab tab;

        if (o.RestoreLastChatTab && ! CurrentActiveChat.isEmpty()) {
            for (int i = 0; i < tabs.getTabs().size(); ++i) {
                tab = tabs.getTabs().get( i );
                if (tab.getId().equals(CurrentActiveChat)) {
                    SingleSelectionModel<Tab> selectionModel = tabs.getSelectionModel();
                    selectionModel.select(tab);
                    Windows.select(CurrentActiveChat);
                    break;
                }
            }
        } else { //select the last selected tab
            if (FPreviousLastTab != null) {
                SingleSelectionModel<Tab> selectionModel = tabs.getSelectionModel();
                selectionModel.select(FPreviousLastTab);
            }
        }
        checkTabIconify(null);
    }
    
    /**
     * toFront follows show, so a main window that is already showing but covered also comes
     * forward.
     */
    public void ShowMainScreen() {
        Stage fstg = GarnoNo.getStage();
        fstg.show();
        fstg.toFront();
    }
    
    public Boolean isMainWindowVisible() {
        return (! GarnoNo.getStage().isIconified() && GarnoNo.getStage().isShowing());
    }
    
    /**
     * Adds the tab, registers it with a name derived from the id, refreshes the panel and installs
     * a close-request handler, replacing any onCloseRequest the tab already had.
     */
    public void addTab(final Tab tab, WindowType type, Parent content, String strID) {
        tabs.getTabs().add(tab);
        putWindow(strID, type, content);
        Windows.refresh(true);

        tab.setOnCloseRequest((Event e) -> {
            Log.debug("Tab close request (1) for: " + tab.getId());
            
            // If the closing tab is not the selected one, FPreviousLastTab becomes FLastTab so the
            // restore keeps the current tab. Example: A selected after B, so FLastTab=A and
            // FPreviousLastTab=B; closing the unselected C sets FPreviousLastTab=A and A stays
            // selected, while closing A itself reselects B.
            if (tabs.getSelectionModel().getSelectedItem() != tab)
                FPreviousLastTab = FLastTab;
            
            restoreLastSelectedTab();
            removeWindow(tab.getId());
        });
    } 

    /**
     * Same as the previous overload, except that the display name is given rather than derived
     * from the id.
     */
    public void addTab(final Tab tab, String name, WindowType type, Parent content, String strID) {
        tabs.getTabs().add(tab);
        putWindow(name, strID, type, content);
        Windows.refresh(true);

        tab.setOnCloseRequest((Event e) -> {
            Log.debug("Tab close request (2) for: " + tab.getId());

            if (tabs.getSelectionModel().getSelectedItem() != tab)
                FPreviousLastTab = FLastTab;

            restoreLastSelectedTab();
            removeWindow(tab.getId());
        });
    }
    
    /**
     * Name and content come from the tab itself, and the content must be a Parent.
     */
    public void addTab(Tab tab, WindowType type) {
        tabs.getTabs().add(tab);
        putWindow(tab.getText(), tab.getId(), type, (Parent) tab.getContent());
        Windows.refresh(true);

        tab.setOnCloseRequest((Event e) -> {
            Log.debug("Tab close request (3) for: " + tab.getId());

            if (tabs.getSelectionModel().getSelectedItem() != tab)
                FPreviousLastTab = FLastTab;

            restoreLastSelectedTab();
            removeWindow(tab.getId());
        });
    } 
    
    /**
     * Registers the tab as wtSpecial with the FTTab style class; the preference, log search and
     * browser tabs are added this way.
     */
    public void addSpecialTab(Tab tab) {
        tabs.getTabs().add(tab);
        tab.getStyleClass().add("FTTab");
        putWindow(tab.getText(), tab.getId(), WindowType.wtSpecial, (Parent) tab.getContent());
        Windows.refresh(true);
        
        tab.setOnCloseRequest((Event e) -> {
            Log.debug("Tab close request (4) for: " + tab.getId());

            if (tabs.getSelectionModel().getSelectedItem() != tab)
                FPreviousLastTab = FLastTab;

            restoreLastSelectedTab();
            removeWindow(tab.getId());
        });
    }

    /*
    for each channel TAB added, we keep a record.
    */
    public Tab addChatTab(Parent content_root, String strName, String strID, final Chat chat, Boolean background) { // chat can be null!

        final Tab tab;
        Boolean blnDetached;
        
        tab = new Tab();

        // The alias is read under the id without its prefix, while the detached flag below is read
        // under the full id.
        String strAlias = windows.get(strID.substring(1), "Alias");
        if (! strAlias.isEmpty()) tab.setText(strAlias); else tab.setText(strName);
        
        tab.setId(strID);
        // userData keeps the full caption so it can be restored after iconification blanks the
        // text; the selection, iconify and deconify code reads it back.
        tab.setUserData(tab.getText());
        tab.getStyleClass().add("tab-chat");
        tab.setClosable(true);
        tab.setContent(content_root);

        blnDetached = windows.getBoolean(strID, "detached");

        tabs.getTabs().add(tab);

        // The new tab is selected and becomes the current chat only for a real chat, and only when
        // opened in the foreground or stored as detached; a background tab is added without
        // changing the selection.
        if (chat != null && (! background || blnDetached )){
            SingleSelectionModel<Tab> selectionModel = tabs.getSelectionModel();
            selectionModel.select(tab);
            CurrentActiveChat = strID;
            lastChat = chat;
        }
        
        // On each selection the marks are cleared, the panel is synced unless FNoSelect is set,
        // the selection history is updated and the caption restored. For a chat the editor is
        // focused, and only when the chat actually changed is it recorded as current and
        // ChatAttention sent for its room.
        tab.setOnSelectionChanged((Event e) -> {
            removeAllMarks(tab.getId());
            if (! FNoSelect) Windows.select(strID);
            selectLastTab(tab);
            tab.setText((String) tab.getUserData());
            
            if (chat != null) {
                Platform.runLater(() -> chat.fixShowing());
                chat.FocusEditor(false);
                if (CurrentActiveChat.equals(strID)) return;
                CurrentActiveChat = strID;
                lastChat = chat;
                Log.debug("WM::Tab selectionChaged to :%s  (id=%s)", chat.getRoomName(), strID);
                s.nodeClient.ChatAttention(chat.getRoomName());
            }
        });

        // Chat tabs clean up in onClosed (close the chat, unregister, recheck caption collapsing);
        // tabs without a chat get the usual close-request handler that restores the previous
        // selection.
        if (chat != null)
            tab.setOnClosed((Event event) -> {
                Log.debug("Tab (for Chat) clossing for: " + strName);
                chat.close();
                removeWindow(tab.getId());
                checkTabIconify(null);
        });
        
        else tab.setOnCloseRequest((Event e) -> {
            Log.debug("Tab close request for (5) : " + strName);

            if (tabs.getSelectionModel().getSelectedItem() != tab)
                FPreviousLastTab = FLastTab;

            restoreLastSelectedTab();
            removeWindow(tab.getId());
        });
        
        // Only chat ('#') and wall ('^') ids are registered here; other ids have to be registered
        // by the caller.
        switch (strID.substring(0, 1)) {
            case "#":  putWindow(strID, WindowType.wtChat, content_root); break;
            case "^":  putWindow(strID, WindowType.wtWall, content_root); break;
        }
                
        Windows.refresh(true);
        // With AutoFloat on, a chat stored as detached is floated later, after the tab exists;
        // otherwise a minimized main window is shown again.
        if (o.AutoFloat && blnDetached && chat != null)
            Platform.runLater(() -> {
                chat.setDetached();
                detachTab(strID);
            });
        else {
            if (GarnoNo.stg.isIconified()) GarnoNo.show();
        }
        return (tab);
    }
    
    /**
     * Text from the translated "Accept?" onwards is cut off when it appears after the first
     * character, e.g. "X offers a file. Accept?" becomes "X offers a file."; the notice goes to
     * the last chat with a translated prefix, and nothing happens when there is no last chat.
     */
    public void showNotificationInChat(String strNotif) {
        Log.debug("showNotificationInChat: " + strNotif);
        if (lastChat != null) {
            String strAccept = Main.i18n.tr("Accept?");
            int nPos;
            nPos = strNotif.lastIndexOf(strAccept);
            if (nPos > 0) strNotif = strNotif.substring(0, nPos).trim();    
            lastChat.displayNotification(Main.i18n.tr("NOTICE") + ": " + strNotif);
        }
    }

    
    /**
     * Docks a floating window again. The stage geometry is saved with detached=false, the stage's
     * close handler is cleared and the stage closed, and the saved content is rebuilt into a
     * foreground tab through addChatTab for every window type. For '#' and '^' ids the putWindow
     * inside addChatTab replaces the record, resetting floating and pinned.
     */
    public void attachTab(String strID) {
        
        Window win = get(strID);
        FTStage stage;
        Tab tab;
        String strWin = strID; // strWin is the key in the window storage: for Messages and Search, it is the name.

        stage = detached.get(strID);

        detached.remove(strID);

        if (isMessage(win) || isSearch(win)) strWin = win.name;

        if (stage != null) {
            
            windows.AutoSave = false;
            windows.put(strWin, "detached-X", stage.getX());
            windows.put(strWin, "detached-Y", stage.getY());
            windows.put(strWin, "detached-width", stage.getWidth());
            windows.put(strWin, "detached-height", stage.getHeight());
            windows.put(strWin, "detached", false);
            windows.save();

            stage.setOnCloseRequest(null);
            stage.close();
        }

        Parent root = win.content;

        Chat chat = null;

        // Chats are looked up by the window name, which is the id without its '#'.
        if (isChat(win)) chat = Chat.allRooms.get(win.name);

        String strName = Utils.getChannelName(win.name);

        tab = addChatTab(root, strName, strID, chat, false);
   
        if (chat != null) {
            
            ImageView imTab = new ImageView(getWindowIcon(win));
            tab.setGraphic(imTab);
            imTab.setFitHeight(24);
            imTab.setFitWidth(24);
            
            // Private chats are captioned with the other party: the destination when the local
            // nick owns the chat, else the owner.
            if (chat.isPrivateChat()) {
                if (chat.joinTags.get("PC_Owner").equals(o.User.Nick))
                    tab.setText(chat.joinTags.get("PC_Dest"));
                else
                    tab.setText(chat.joinTags.get("PC_Owner"));
            }
        } else   
            tab.setGraphic(new ImageView(getWindowIcon(win)));
        
        // Collapses this tab's caption if needed and gives it the hover and context-menu handling
        // of iconifyTab.
        checkTabIconify(tab);
        Windows.refresh(true);
    }
    
    /**
     * Chooses the image for a window's tab or floating stage. Chats with a "favicon" room property
     * get the chosen icon from tabIcons; other chats get the public, DCC or private image, lists
     * differ by whether FileLists contains the name, and only two special ids have icons. Returns
     * null for a chat whose Chat object is gone and for any type or special id not listed.
     */
    public Image getWindowIcon(Window win) {
        Image retval = null;
        String sIcon;
        String iconsHome;
        Chat chat = null;
        Boolean mine;
        
        if (isChat(win)) chat = Chat.allRooms.get(win.name);
        
        switch (win.type) {
            case wtChat:
                if (chat != null) {
                    if (rooms.isProperty(win.name, "favicon")) {
                        iconsHome = "file:/" + s.homedir + "home";
                        if (! OSUtils.isWindows()) iconsHome = iconsHome.replace("file:/", "file:");
                        // The 1-based favicon value is shifted to a 0-based index; a value of 0 or
                        // above the array length throws ArrayIndexOutOfBoundsException.
                        sIcon = tabIcons[rooms.getInt(win.name, "favicon") - 1];
                        retval = new Image(iconsHome + sIcon);
                    } else {  
                        if (chat.isPublic()) retval = Main.me.imgTabPublic;
                        else if (chat.isDCC()) retval = Main.me.imgTabDCC;
                        else retval = Main.me.imgTabPrivate;
                    }    
                }    
                break;
            case wtWall:
                retval = Main.me.imgTabWall;
                break;
            case wtIndex:
                retval = Index.imgIndex;
                break;
            case wtMessage:
                retval = Main.me.imgTabMessage;
                break;
            case wtList:
                mine = FileLists.contains(win.name);
                retval = (mine ? Windows.instance.imgList : Windows.instance.imgListRec);
                break;
            case wtUserInfo:
                retval = ProfileViewer.imgProfile;
                break;
            case wtLog:
                retval = Main.me.imgTabLog;
                break;
            case wtSpecial:
                switch (win.id) {
                    case "|Transfers":
                        retval = Main.me.imgTabTransfers;
                        break;
                    case "|Help":
                        retval = new Image("/garnono/images/help.png");
                        break;
                }
                break;                
        }
        return retval;
    }
    

    /**
     * Keeps the selection history and applies caption collapsing: while captions are iconified,
     * the tab left behind loses its text and close button, and the newly selected tab gets its
     * caption back from userData and, except |Rooms, its close button. Reselecting the same tab
     * changes nothing.
     */
    public void selectLastTab(final Tab tab) {
        if (FLastTab != null && FLastTab.equals(tab)) return;
        
        hideTabPop();
        
        if (FLastTab != null && FTabsIconified) {
            FLastTab.setText("");
            FLastTab.setClosable(false);
        }

        if (tab != null && tab.getUserData() != null) {
            tab.setText(tab.getUserData().toString());
            if (! tab.getId().equals("|Rooms")) 
                tab.setClosable(true);
        }

        FPreviousLastTab = FLastTab;
        FLastTab = tab;
        
        // A null tab still shifts the history, leaving FLastTab null, and the current stack trace
        // is printed to standard output before returning.
        if (tab == null) {
            StackTraceElement[] elems;
            elems = Thread.currentThread().getStackTrace();
            for (StackTraceElement e : elems) {
                System.out.println(e.toString());
            }   
            return;
        }
        
    }
    
    /**
     * Shows the caption bubble for an icon-only tab. The label is rebuilt each time from the tab's
     * saved caption and image, and the popover is anchored to the screen position of the tab
     * graphic: 11 px right, and 25 px above it when tabs are at the bottom or 35 px below when at
     * the top, with the arrow toward the tab. Hiding the popover clears currentInfoTab, so the
     * next hover shows it again.
     */
    private void showTabPop(Tab tab) {

        if (currentInfoTab == tab) return;
        currentInfoTab = tab;
        
        Node graph = tab.getGraphic();

        lblPop.setStyle("-fx-font-weight: 800; -fx-font-size: 16; -fx-text-fill: black; -fx-padding: 0 10 0 10");
        lblPop.setText( (String) tab.getUserData());
        lblPop.setGraphicTextGap(10);
        ImageView icon = new ImageView(getTabImage(tab.getId()));
        icon.setFitHeight(24);
        icon.setFitWidth(24);
        lblPop.setGraphic(icon);
        Pane pane = new Pane();
        pane.setStyle("-fx-background-color: transparent;");
        pane.getChildren().add(lblPop);
        pane.setMaxHeight(28);
        pop.setMaxHeight(30);
        pop.setOnHidden(e -> {
            currentInfoTab = null;
        });
        
        pop.setContentNode(pane);
        pop.setHeaderAlwaysVisible(false);
        pop.setArrowLocation(o.TabsBottom ? PopOver.ArrowLocation.BOTTOM_CENTER : PopOver.ArrowLocation.TOP_CENTER);
        Point2D p = graph.localToScreen(0, 0);
        pop.show(graph, p.getX() + 11, p.getY() - (o.TabsBottom ? 25 : -35), new Duration(0.3));

    }
    
    /**
     * Clears the hover state and hides whichever display is in use: the popover when popovers are
     * enabled or tabs are at the top, otherwise Main's info label.
     */
    public void hideTabPop() {
        currentInfoTab = null;
        if (o.UsePopoverOnTabs || ! o.TabsBottom) pop.hide();
        else Main.getInfoLabel().setVisible(false);
    }
    
    // Used instead of the popover when tabs are at the bottom.
    public void showTabInfo(Tab tab) {
        if (currentInfoTab == tab) return;
        currentInfoTab = tab;
        
        // Reuses Main's info label in place of the popover, with a 6 px gap between icon and text.
        Label lblInfo = Main.getInfoLabel();
        ImageView icon = new ImageView(getTabImage(tab.getId()));
        icon.setFitHeight(24);
        icon.setFitWidth(24);
        lblInfo.setText((String) tab.getUserData());
        lblInfo.setGraphicTextGap(6);
        lblInfo.setGraphic(icon);
        lblInfo.setVisible(true);
    }
    
    /**
     * Prepares a tab for icon-only captions once: its graphic is wrapped in a Label that carries
     * the hover handlers, so a tab whose graphic is already a Label is left as it is. userData
     * receives the caption to restore later: the tab text, else the window name, else "---".
     */
    public void iconifyTab(final Tab tab) {
        
        Node graph = tab.getGraphic();
        if (graph instanceof Label) return;
        Label icon = new Label("", graph);
        Window win = get(tab.getId());
        
        String strText = ! tab.getText().isEmpty() ? tab.getText()
            : (win != null ? win.name : "---");
        
        
        tab.setUserData(strText);
        
        // While captions are collapsed, an unselected tab is blanked at once to match the others.
        if (!tabs.getSelectionModel().getSelectedItem().equals(tab)) {
            if (FTabsIconified) {
                tab.setText("");
                hideTabPop();
                tab.setClosable(false);
            }
        }
        
        icon.setOnMouseEntered((MouseEvent event) -> {
            if (FTabsIconified && !tabs.getSelectionModel().getSelectedItem().equals(tab)) {
                if (o.UsePopoverOnTabs || ! o.TabsBottom) showTabPop(tab);
                else showTabInfo(tab);
            }
            else hideTabPop();
        });
        
        // Leaving an icon clears currentInfoTab and hides the bubble 0.4 s later, but only if no
        // other icon was entered meanwhile, because entering one sets currentInfoTab again; moving
        // across icons therefore keeps the bubble up.
        icon.setOnMouseExited((MouseEvent event) -> {
            if (FTabsIconified && !tabs.getSelectionModel().getSelectedItem().equals(tab)) {
                currentInfoTab = null;
                Tools.delayRun(0.4, () -> {
                    if (currentInfoTab != null) return;
                    if (o.UsePopoverOnTabs || ! o.TabsBottom) pop.hide();
                    else Main.getInfoLabel().setVisible(false);
                });
            }
            else return;
        });
        
        tab.setGraphic(icon);
        
        // |Rooms gets the hover handling but no context menu.
        if (tab.getId().equals("|Rooms")) return;
         
        ContextMenu cmTab = new ContextMenu();
        MenuItem cmClose = new MenuItem(Main.i18n.tr("Close"));
        cmClose.setOnAction((ActionEvent evt) -> { close(tab.getId()); });
        cmTab.getItems().add(cmClose);
        
        MenuItem cmHide = new MenuItem(Main.i18n.tr("Hide"));
        cmHide.setOnAction((ActionEvent evt) -> { hide(tab.getId()); });
        cmTab.getItems().add(cmHide);
      
        if (isFloatable(tab.getId())) {
            MenuItem cmFloat = new MenuItem(Main.i18n.tr("Float"));
            // Float first activates the window, then floats it 0.2 s later.
            cmFloat.setOnAction((ActionEvent evt) -> { 
                activate(tab.getId());
                Tools.delayRun(0.2, () -> { floatWindow(tab.getId()); });
            });
            cmTab.getItems().add(cmFloat);
        }
        
        tab.setContextMenu(cmTab);
    }
    
    /**
     * Blanks the caption and close button of every unselected tab; captions come back from
     * userData through deconifyAllTabs or selectLastTab.
     */
    public void iconifyAllTabs() {
        for (final Tab tab: tabs.getTabs()) {
            
            if (!tabs.getSelectionModel().getSelectedItem().equals(tab)) {
                tab.setText("");
                tab.setClosable(false);
            }
        }
    }
    
    /**
     * Same as iconifyAllTabs, except that tab1 also keeps its caption.
     */
    public void iconifyAllTabsBut(Tab tab1) {
        for (final Tab tab: tabs.getTabs()) {

            if (!tabs.getSelectionModel().getSelectedItem().equals(tab) && !tab.equals(tab1)) {
                tab.setText("");
                tab.setClosable(false);
            }
        }
    }
    
    /**
     * Switches caption collapsing by tab count and then prepares the given tab, if any, for icon
     * mode. Example with HideTabLimit 8 and HideTabText on: a ninth docked tab collapses every
     * caption, and closing back to eight restores them.
     */
    public void checkTabIconify(Tab tab) {
        Integer tabCount = tabCount();
        
        if (! FTabsIconified && o.HideTabText && tabCount > o.HideTabLimit) {
            FTabsIconified = true;
            iconifyAllTabs();
        }
        else
            if (FTabsIconified && tabCount <= o.HideTabLimit || ! o.HideTabText) {
                FTabsIconified = false;
                deconifyAllTabs();
            }
        if (tab != null) iconifyTab(tab);
    }
    
    /**
     * Only tabs whose graphic was wrapped by iconifyTab and that have a saved caption are
     * restored; |Rooms never gets its close button back.
     */
    public void deconifyAllTabs() {
        for (final Tab tab: tabs.getTabs()) {
            if (tab.getGraphic() instanceof ImageView) continue;
            if (tab.getUserData() == null) continue;
            tab.setText(tab.getUserData().toString());
            if (! tab.getId().equals("|Rooms")) tab.setClosable(true);
        }
    }

    /**
     * Moves a docked tab's content into a new floating stage and removes the tab; does nothing
     * when no docked tab has this id.
     */
    public void detachTab(String strID) {
        
        TabPane tabPane = tabs;
        Tab detach;
        Node content;
        int i = 0;
        
        for (i = 0; i < tabPane.getTabs().size(); ++i) {
            if (tabPane.getTabs().get(i).getId().equals(strID)) {
                Log.debug("WM:detachTab  about to float: " + strID);
                detach = tabPane.getTabs().get(i);
                content = detach.getContent();
                // The content is taken out of the tab before the stage is built, since a JavaFX
                // node can have only one parent; the previous selection is then restored while the
                // tab is still in the pane, and only after that is the tab removed.
                detach.setContent(null);
                createFloatingWindow(strID,(Parent) content);
                restoreLastSelectedTab();
                tabPane.getTabs().remove(tabPane.getTabs().get(i));
                break;
            }
        }
    } 
    
    /**
     * Builds and shows the floating stage for a registered window; win is used without a null
     * check. Sidebars, indexes and profiles get no caption text. The window is then recorded in
     * detached, marked floating with its stage, and pinned if it already was or the stored pinned
     * flag is set.
     */
    public void createFloatingWindow(String strID, Parent content) {
        
        FTStage stage;
        Boolean blnNoCaption, blnSideBar;
        Window win = get(strID);
        blnSideBar = isSidebar(strID);
        blnNoCaption = blnSideBar || win.type == WindowType.wtIndex || win.type == WindowType.wtUserInfo;

        String strCaption = blnNoCaption ? "" : win.name;
        
        stage = new FTStage((Pane) content, strCaption);
        
        if (blnSideBar) stage.setHideFullScreen();

        // Same key rule as savePosition: message and search windows store geometry under their
        // name.
        final String strWin = (isMessage(win) || isSearch(win)) ? win.name : strID;

        // Sidebars with no saved X (0, which resetGUIValues also leaves) or opened with Shift held
        // are placed beside the main window: 10 px up and left of it, as tall as it and as wide as
        // the saved left pane. Other windows get their saved geometry unless Shift is held, in
        // which case no geometry is set here.
        if (blnSideBar && (windows.getDouble(strWin, "detached-X") == 0 || GarnoNo.ShiftDown)) {
            stage.setX(GarnoNo.getStage().getX() - 10);
            stage.setY(GarnoNo.getStage().getY() - 10);
            stage.setHeight(GarnoNo.getStage().getHeight());
            stage.setWidth(s.leftPaneSavedWidth);
        }
        else
            if (! GarnoNo.ShiftDown) {
                Log.debug(".. restoring size and positions saved");
                stage.setX(windows.getDouble(strWin, "detached-X"));
                stage.setY(windows.getDouble(strWin, "detached-Y"));
                stage.setWidth(windows.getDouble(strWin, "detached-width"));
                stage.setHeight(windows.getDouble(strWin, "detached-height"));
            }
        if (blnSideBar) stage.setMinStageSize(300, 400);
        
        if (isChat(win)) {
            // A floating chat reports attention for its room while its stage is focused, and
            // clears both attention and CurrentActiveChat when focus leaves.
            stage.focusedProperty().addListener((ObservableValue<? extends Boolean> ov, Boolean oldValue, Boolean focused) -> {
                if (focused) {
                    Chat achat = Chat.allRooms.get(win.name);
                    String strRoomName = achat != null ? achat.getRoomName() : win.name;
                    s.nodeClient.ChatAttention(strRoomName);
                }
                else {
                    s.nodeClient.ChatAttention("");
                    CurrentActiveChat = "";
                }
            }); 
        }

        // Runs when the user closes the stage, and with a null event when close calls it: chats
        // are closed, the geometry saved, Transfers marked not detached, and storage written. A
        // sidebar is docked back; any other window is unregistered, the event is consumed so
        // JavaFX does not close the stage itself, and fadeOut is called instead.
        stage.setOnCloseRequest((WindowEvent e) -> {
                if (isChat(win)) {
                    Log.debug("Stage clossing for: " + win.name);
                    Chat chat = Chat.allRooms.get(win.name);
                    if (chat != null)
                        chat.close();
                    else
                        Log.error("Stage close: to chat associated to " + win.name);
                }                
                savePosition(strWin, stage);
                if (isTransfers(win)) {
                    Log.debug("Transfers Stage clossing");
                    windows.put(win.id, "detached", false);
                }
                windows.save();
                if (blnSideBar) attachSidebarTab(strID);
                else  {
                    detached.remove(strID);
                    removeWindow(strID);
                    if (e != null) e.consume();
                    stage.fadeOut();
                }
        });
        
        stage.setIcon(getWindowIcon(win));
        stage.show();

        detached.put(strID, stage);
        win.floating = true;
        win.stage = stage;
        win.pinned = win.pinned || windows.getBoolean(strID, "pinned");
        
        if (win.pinned) stage.setAlwaysOnTop(true);
        Windows.select(win.id);
    }
    
    /**
     * Only plausible values overwrite the stored geometry: X and Y must be above 0 and width and
     * height above 50, so a stage at X=-8 keeps its previously stored X. The window is flagged
     * detached with AutoSave cleared, and callers call windows.save afterwards.
     */
    private void savePosition(String strWinID, Stage stage) {
        
        windows.AutoSave = false;

        if (stage.getX() > 0) windows.put(strWinID, "detached-X", stage.getX());
        if (stage.getY() > 0) windows.put(strWinID, "detached-Y", stage.getY());
        if (stage.getWidth() > 50) windows.put(strWinID, "detached-width", stage.getWidth());
        if (stage.getHeight() > 50) windows.put(strWinID, "detached-height", stage.getHeight());
        windows.put(strWinID, "detached", true);
    }

    //  The sidebar content moves to a floating Stage;
    //  the TAB keeps a VBOX with a Re-Dock button instead.

    public void detachSidebarTab(String strID) {
        
        // The sidebar tab is selected first and the rest runs later on the FX thread: the tab
        // keeps a placeholder box with a Re-Dock button, the real content moves into a floating
        // stage titled Home or the id without its '|', and checkFloatingSidebars is called to
        // float the next stored sidebar.
        for (int i = 0; i < tabsLeft.getTabs().size(); ++i) {
            if (tabsLeft.getTabs().get(i).getId().equals(strID)) {
                Tab detach = tabsLeft.getTabs().get(i);
                tabsLeft.getSelectionModel().select(detach);

                Platform.runLater(() -> {
                    Node content = detach.getContent();
                    VBox vb = new VBox();
                    vb.setAlignment(Pos.CENTER);
                    vb.setPadding(new Insets(115, 0, 0, 30));

                    Button btn = new Button(Main.i18n.tr("Re-Dock"));
                    btn.setOnAction(e -> { attachSidebarTab(strID); });
                    Separator sep = new Separator();
                    sep.setPrefHeight(10);

                    vb.getChildren().addAll(new Label(Main.i18n.tr("Window is floating")), sep, btn);
                    detach.setContent(vb);

                    get(strID).floating = true;

                    createFloatingWindow(strID, (Parent) content);
                    if (strID.equals("|Windows"))
                        detached.get(strID).setTitle(Main.i18n.tr("Home"));
                    else
                        detached.get(strID).setTitle(strID.substring(1));

                    checkFloatingSidebars();
                });
                break;
            }
        }
        
        // These per-panel calls run right away, before the deferred block has built the stage, and
        // even when no sidebar tab had the id.
        if (strID.equals("|Windows")) Windows.setFloating();
        if (strID.equals("|Lists")) Lists.setFloating();
        if (strID.equals("|ContactsList")) ContactsList.setFloating();
        if (strID.equals("|Messages")) Messages.setFloating();
    }

    /**
     * Reverses detachSidebarTab: the geometry is saved without savePosition's limits and with
     * detached=false, the stage's root goes back into the sidebar tab in place of the placeholder,
     * the stage's close handler is cleared and the stage closed, and the panel is told it no
     * longer floats. Logs and returns when the id is not floating.
     */
    public void attachSidebarTab(String strID) {

        FTStage stage = detached.get(strID);
        Parent root;
        if (stage == null) {
           Log.error("attachSidebarTab: Id not found: " + strID);
           return;
        }
        
        windows.AutoSave = false;
        windows.put(strID, "detached-X", stage.getX());
        windows.put(strID, "detached-Y", stage.getY());
        windows.put(strID, "detached-width", stage.getWidth());
        windows.put(strID, "detached-height", stage.getHeight());
        windows.put(strID, "detached", false);
        windows.save();
        root = stage.getRoot();
        Tab tab;
        for (int i = 0; i < tabsLeft.getTabs().size(); ++i) {
            if (tabsLeft.getTabs().get(i).getId().equals(strID)) {
                tab = tabsLeft.getTabs().get(i);
                tab.setContent(root);
                break;
            }
        }
    
        get(strID).floating = false;
        detached.remove(strID);

        stage.setOnCloseRequest(null);
        stage.close();
        if (strID.equals("|Windows")) Windows.setNoFloat();
        if (strID.equals("|Lists")) Lists.setNoFloat();
        if (strID.equals("|ContactsList")) ContactsList.setNoFloat();
        if (strID.equals("|Messages")) Messages.setNoFloat();
        
    }

    /**
     * Zeroes the stored geometry and clears detached, keyed by name for registered message and
     * search windows and by id otherwise; the zero X makes createFloatingWindow place a sidebar
     * beside the main window next time.
     */
    public void resetGUIValues(String strID) {
        
        String strWin = strID;
        Window win = get(strID);
        if (win != null) {
            if (isMessage(win) || isSearch(win)) strWin = win.name;
        }
        windows.AutoSave = false;
        windows.put(strWin, "detached-X", 0);
        windows.put(strWin, "detached-Y", 0);
        windows.put(strWin, "detached-width", 0);
        windows.put(strWin, "detached-height", 0);
        windows.put(strWin, "detached", false);
        windows.save();
    }


    //*********ADD MY ROOMS
    
    public void openMyRooms() {
        openMyRooms(null, false, false);
    }
        
    public void openMyRooms(String strFavRoom) {
        openMyRooms(strFavRoom, false, false);
    }
        
    /**
     * An existing |MyRooms tab is reselected and, for edit or favourites requests, switched to
     * that room, with the main window shown. Otherwise the FXML is loaded, MyRooms.setup receives
     * the request, and a new special tab is built, registered and selected. Closing the tab saves
     * MyRooms and clears MyRooms.me; any exception is logged.
     */
    public void openMyRooms(String strFavRoom, Boolean blnEdit, Boolean blnPrivate) {

        Tab tab;
        try {
            for (final Tab atab : tabs.getTabs()) {
                if (atab.getId().equals("|MyRooms")) {
                    SingleSelectionModel<Tab> selectionModel = tabs.getSelectionModel();
                    selectionModel.select(atab);
                    if (blnEdit) {
                        MyRooms.selectEditRoom(strFavRoom, blnPrivate);
                        ShowMainScreen();
                    }    
                    else if (strFavRoom != null) {
                            MyRooms.selectFavourites(strFavRoom);
                            ShowMainScreen();
                        }    
                    return;
                }
            }
            
            // When Main.checkWindowMemory returns false, no new window is opened; every open*
            // method makes the same check.
            if (! Main.checkWindowMemory()) return;
            
            Parent msgWindow = (Parent)FXMLLoader.load(Class.forName("garnono.MyRooms").getResource("MyRooms.fxml"), Main.i18n.getResources());
           
            MyRooms.setup(strFavRoom, blnEdit, blnPrivate);

            tab = new Tab();
            tab.setText(Main.i18n.tr("My Rooms"));
            tab.setGraphic(new ImageView(imgTabMyRooms));
            tab.getStyleClass().add("FTTab");
            tab.setId("|MyRooms");
            tab.setClosable(true);

            tab.setContent(msgWindow);
            tab.setOnClosed((Event event) -> {
                MyRooms.me.save();
                MyRooms.me = null;
                restoreLastSelectedTab();
            });
            tab.setOnSelectionChanged((Event e) -> {
                Windows.select(tab.getId());                
                tab.setText(Main.i18n.tr("My Rooms"));
                selectLastTab(tab);
            });
           
            tabs.getTabs().add( tab );
            
            putWindow(tab.getId(), WindowType.wtSpecial, msgWindow);
            tab.getStyleClass().add("FTTab");

            Windows.refresh(true);

            // Installed after registration, so closing restores the previous selection and
            // unregisters, like the handlers installed by addTab.
            tab.setOnCloseRequest((Event e) -> {
                Log.debug("Tab close request (4) for: " + tab.getId());
                if (tabs.getSelectionModel().getSelectedItem() != tab) {
                    FPreviousLastTab = FLastTab;
                }
                restoreLastSelectedTab();
                removeWindow(tab.getId());
            });      


            selectTab(tab);
            checkTabIconify(tab);    

            ShowMainScreen();
            
        } catch (Exception ex) {Log.error(ex);}
    }
            
    /**
     * An open Preferences window is reused through activate, loading the requested screen when
     * nScreen is positive. Otherwise a tab is built whose close saves preferences and clears
     * Preferences.me, registered through addSpecialTab (which adds the close-request handler),
     * selected, and then given the screen.
     */
    public void openPreferences(int nScreen) {

        final Tab msgTab;
        final Parent msgWindow;

        try {
            if (activate("|Preferences")) {
                if (nScreen > 0) Preferences.me.load(nScreen);
                return;
            }

            if (! Main.checkWindowMemory()) return;

            msgWindow = (Parent)FXMLLoader.load(Class.forName("garnono.Preferences").getResource("Preferences.fxml"), Main.i18n.getResources());

            msgTab = new Tab();
            msgTab.setText(Main.i18n.tr("Preferences"));
            msgTab.setGraphic(new ImageView(imgPreferences));
            msgTab.setId("|Preferences");
            msgTab.setClosable(true);

            msgTab.setContent(msgWindow);
            msgTab.setOnClosed((Event event) -> {
                 Preferences.Save();
                 Preferences.me = null;
                 restoreLastSelectedTab();
            });
            msgTab.setOnSelectionChanged((Event e) -> {
                Windows.select(msgTab.getId());
                msgTab.setText(Main.i18n.tr("Preferences"));
                selectLastTab(msgTab);
            });

            addSpecialTab(msgTab);
            selectTab(msgTab);
            checkTabIconify(msgTab);    

            if (nScreen > 0) Preferences.me.load(nScreen);
            
        } catch (Exception ex) {Log.error(ex);}
    }
    
    
    /**
     * Meta-list windows are keyed "%" plus the list name, and an open one is just activated; setup
     * runs after the FXML load, and the tab is registered as wtMetaList.
     */
    public void openMetaList(FTList meta, String strRoom, Boolean mine) {
        
        Tab ltab;
        final Parent listWindow;
        
        try {
            String strId = "%" + meta.getName();
            
            if (activate(strId)) return;
            
            if (! Main.checkWindowMemory()) return;
            
            listWindow = (Parent)FXMLLoader.load(Class.forName("garnono.ListMeta").getResource("ListMeta.fxml"), Main.i18n.getResources());

            ListMeta.setup(meta, strRoom, mine);

            ltab = new Tab();
            ltab.setText(meta.getName());
            ltab.setGraphic(new ImageView(new Image(WindowManager.getInstance().getClass().getResourceAsStream("/garnono/images/16list-meta.png"))));
            ltab.setId(strId);
            ltab.setClosable(true);

            ltab.setContent(listWindow);
            ltab.setOnClosed((Event event) -> {
                restoreLastSelectedTab();
            });
            ltab.setOnSelectionChanged((Event e) -> {
                Windows.select(ltab.getId());
                selectLastTab(ltab);
            });

            ltab.getStyleClass().add("tab-chat");
            addTab(ltab, WindowManager.WindowType.wtMetaList, listWindow, strId);
            selectTab(ltab);
            Windows.select(ltab.getId());
            checkTabIconify(ltab);

        }  catch (Exception ex) {Log.error("WM::openMetaList error: " + ex.getMessage());}
     }      
       
    /**
     * A single log search window with the fixed id |LogSearch; an open one is activated instead of
     * opening another.
     */
    public void openLogSearchTab() {
        
        Tab ltab;
        final Parent listWindow;
        
        try {
            String strId = "|LogSearch";
            
            if (activate(strId)) return;
            
            if (! Main.checkWindowMemory()) return;
            
            listWindow = (Parent)FXMLLoader.load(Class.forName("garnono.LogSearch").getResource("LogSearch.fxml"), Main.i18n.getResources());

            ltab = new Tab();
            ltab.setText(Main.i18n.tr("Search Logs"));
            ltab.setGraphic(new ImageView(new Image(WindowManager.getInstance().getClass().getResourceAsStream("/garnono/images/16logsearch.png"))));
            ltab.setId(strId);
            ltab.setClosable(true);

            ltab.setContent(listWindow);
            ltab.setOnClosed((Event event) -> {
                restoreLastSelectedTab();
            });
            ltab.setOnSelectionChanged((Event e) -> {
                Windows.select(ltab.getId());
                selectLastTab(ltab);
            });

            addSpecialTab(ltab);
            selectTab(ltab);
            Windows.select(ltab.getId());
            checkTabIconify(ltab);

        }  catch (Exception ex) {Log.error("WM::openLogSearchTab error: " + ex.getMessage());}
     }
       
    /**
     * Plays the system sound, then builds the help address from getGelpUrl plus "?<topic>.html"
     * when a topic is given, e.g. topic "Chat" adds "?Chat.html". The context becomes
     * "Gettinghelp", so a later openHelpContext opens that topic until another context is set. An
     * open help window is activated and reloaded only for a non-empty topic; otherwise a browser
     * tab is opened.
     */
    public void openHelp(String sTopic) {
        
        String strId = "|Help";
        String strURL = getGelpUrl();

        Tools.play(o.Sound.System);
    
        if (! sTopic.isEmpty()) strURL += "?" + sTopic + ".html" ;
        
        FHelpContext = "Gettinghelp";

        if (activate(strId)) {
            if (! sTopic.isEmpty()) BrowserDialog.load(strURL);
        }
        else openBrowserTab(strId, strURL, Main.i18n.tr("Help"));
    }
    
    /**
     * Spanish and German locales get "/es" or "/de" appended; every other locale uses the base
     * address.
     */
    public String getGelpUrl() {
        String strURL = Utils.webURL("https://helpdesk.example/help");
        String locale = Utils.locale();
        
        if (Arrays.asList(new String[]{"es", "de"}).contains(locale)) strURL += "/" + locale;
        return strURL;
    }
    
    public void setHelpContext(String context) {
        FHelpContext = context;
    }
    
    /**
     * Selects the browser tab that Main provides and makes its topic the context help.
     */
    public void selectBrowser() {
            SingleSelectionModel<Tab> selectionModel = tabs.getSelectionModel();
            selectionModel.select(Main.me.getTabBrowser());
            setHelpContext("Browsingpublicrooms");
    }
    
    /**
     * Maps an id to a help topic through its type; wtSpecial ids not listed keep the previous
     * topic unless they start with "º", and wtUnknown ids leave it unchanged.
     */
    public void setContextHelp(String sId) {
        switch (getTypeFromId(sId)) {
            case wtChat:
                FHelpContext = "Chat"; 
                break;
            case wtWall:
                FHelpContext = "Wall"; 
                break;   
            case wtIndex:
                FHelpContext= "IndexRoom"; 
                break;    
            case wtMessage:
                FHelpContext = "Conversations"; 
                break;    
            case wtList:
                FHelpContext = "Downloadingfromlists"; 
                break;    
            case wtUserInfo:
                FHelpContext = "Profiles"; 
                break;    
            case wtLog:
                FHelpContext = "Logs"; 
                break;    
            case wtSpecial:
                switch (sId) {
                    case "|Transfers":
                        FHelpContext = "Transfers"; 
                        break;    
                    case "|MyRooms":
                        FHelpContext = MyRooms.isFavourites() ? "Favourites" : "Changingroomsettings";
                        break;    
                    case "|LogSearch":
                        FHelpContext = "Searchingalllogs"; 
                        break;
                    case "|Preferences":
                        FHelpContext = "Preferences"; 
                        break;                        
                }
                if (sId.startsWith("º")) FHelpContext = "CreatingaList";
                break;                        
            case wtMetaList:
                FHelpContext = "MetaLists"; 
                    break;    
            case wtSearch:
                FHelpContext = "Searchresults"; 
                break;                    
        }
    }
    
    public void openHelpContext() {
        if (! FHelpContext.isEmpty()) openHelp(FHelpContext);
    }
    
     public void openHelp() {
        openHelp("");
    }
    
    /**
     * Loads the browser FXML and gives BrowserDialog the address and id before the tab exists. The
     * window floats when AutoFloat is on and it was stored detached, or when no detached flag was
     * ever stored, so a first opening floats; detaching is deferred with runLater until the tab
     * below has been added.
     */
    public void openBrowserTab(String strId, String sURL, String sCaption) {
        
        Tab ltab;
        final Parent listWindow;
        
        try {
            
            if (! Main.checkWindowMemory()) return;
            
            listWindow = (Parent)FXMLLoader.load(Class.forName("org.norlenix.gui.dialogs.BrowserDialog").getResource("BrowserDialog.fxml"), Main.i18n.getResources());
            
            org.norlenix.gui.dialogs.BrowserDialog.load(sURL); 
            org.norlenix.gui.dialogs.BrowserDialog.setID(strId); 
            
            if ((o.AutoFloat && windows.getBoolean(strId, "detached")) || ! windows.isProperty(strId, "detached"))
                Platform.runLater(() -> {
                    BrowserDialog.setFloating(true);
                    detachTab(strId);
                });

            ltab = new Tab();
            ltab.setText(sCaption);
            
            // Help gets a 24 px help icon; every other page gets the world.png image at its
            // natural size.
            if (strId.equals("|Help")) {
                ImageView imgHelp = new ImageView(new Image("/garnono/images/help.png"));
                imgHelp.setFitHeight(24);
                imgHelp.setFitWidth(24);
                ltab.setGraphic(imgHelp);
            }
            else
                ltab.setGraphic(new ImageView(new Image(WindowManager.getInstance().getClass().getResourceAsStream("/garnono/images/world.png"))));
            ltab.setId(strId);
            ltab.setClosable(true);

            ltab.setContent(listWindow);
            ltab.setOnClosed((Event event) -> {
                restoreLastSelectedTab();
            });
            ltab.setOnSelectionChanged((Event e) -> {
                Windows.select(ltab.getId());                
                selectLastTab(ltab);
            });

            addSpecialTab(ltab);
            selectTab(ltab);
            Windows.select(ltab.getId());
            checkTabIconify(ltab);

        }  catch (Exception ex) {Log.error("WM::openBrowserTab error: " + ex.getMessage());}        
    }
    
    /**
     * Index windows use the id "=" plus the room, and an existing one is activated. The caption
     * honours the room's alias, and closing restores the selection and closes the Index that setup
     * returned. FXML load failures are logged and abort; other exceptions are logged with message
     * and stack.
     */
    public void openIndexTab(String strRoomName, Boolean blnAll) {
        
        final Tab tab;
        final Parent msgWindow;
        final Index index;
    
        try {  
            if (! Main.checkWindowMemory()) return;
            
            String strId = "=" + strRoomName;

            if (activate(strId)) return;
            
            try { msgWindow = (Parent)FXMLLoader.load(Class.forName("garnono.Index").getResource("Index.fxml"), Main.i18n.getResources()); } 
            catch (ClassNotFoundException | IOException ex) { Log.error(ex); return;
            }

            index = Index.setup(strRoomName, blnAll);
            tab = new Tab();
            String strAlias = windows.get(strRoomName, "Alias");
            if (! strAlias.isEmpty()) tab.setText(strAlias); else tab.setText(strRoomName);
            tab.setUserData(tab.getText());
            tab.setGraphic(new ImageView(Index.imgIndex));
            tab.setId(strId);
            tab.getStyleClass().add("tab-chat");
            tab.setClosable(true);

            tab.setContent(msgWindow);
            tab.setOnClosed((Event event) -> {
                restoreLastSelectedTab();
               index.close();
            });
            tab.setOnSelectionChanged((Event e) -> {
                tab.setText((String) tab.getUserData());
                Windows.select(tab.getId());                
                selectLastTab(tab);
            });

            addTab(tab, WindowManager.WindowType.wtIndex, msgWindow, tab.getId());
            selectTab(tab);
            Windows.select(tab.getId());
            checkTabIconify(tab);    

        } catch (Exception ex) {
            Log.error("WM::openIndexTab error: " + ex.getMessage());
            Log.error(ex);
        }    
    }
    
    /**
     * strData begins with a boolean token telling whether the user has a profile, then the user
     * name; with false the user is told so and nothing opens. An open profile is activated and
     * refreshed with the full strData; a new one is set up with sp.toString() read after those two
     * tokens were taken.
     */
    public void openProfileTab(String strData) {
        
        Tab tab;
        final Parent msgWindow;
        final ProfileViewer profile;
        StringParser sp;

        sp = new StringParser(strData);
        Boolean blnEnable = sp.GetTokenBool();
        String strUser = sp.GetToken();
        
        if (! blnEnable) {
            Main.MessageNotify(Main.i18n.tr("{0} does not have a Profile available", strUser ));
            return;
        }
        
        try {
            
            if (! Main.checkWindowMemory()) return;
            
            String strId = "?" + strUser;

            if (activate(strId)) {
                ProfileViewer aprofile = ProfileViewer.allProfiles.get(strUser);
                if (aprofile != null) aprofile.refresh(strData);
                return;
            }
            
            try { msgWindow = (Parent)FXMLLoader.load(Class.forName("garnono.ProfileViewer").getResource("ProfileViewer.fxml"), Main.i18n.getResources()); }
            catch (ClassNotFoundException | IOException ex) { Log.error(ex); return; }
            
            profile = ProfileViewer.setup(strUser, sp.toString());
            
            tab = new Tab();
            tab.setText(strUser);
            tab.setUserData(tab.getText());
            tab.setGraphic(new ImageView(ProfileViewer.imgProfile));
            tab.setId(strId);
            tab.getStyleClass().add("tab-chat");
            tab.setClosable(true);

            tab.setContent(msgWindow);
            tab.setOnClosed((Event event) -> {
                restoreLastSelectedTab();
               profile.close();
            });
            tab.setOnSelectionChanged((Event e) -> {
                tab.setText((String) tab.getUserData());
                Windows.select(tab.getId());                
                selectLastTab(tab);
            });

            addTab(tab, WindowManager.WindowType.wtUserInfo, msgWindow, tab.getId());
            selectTab(tab);
            Windows.select(tab.getId());
            checkTabIconify(tab);    

        } catch (Exception ex) {
            Log.error("WM::openProfileTab error: " + ex.getMessage());
            Log.error(ex);
        }    
    }
    
    public void openWallTab(String strWallName) {
        openWallTab(strWallName, "", "");
    }
    
    /**
     * Opens or brings forward a wall keyed "^" plus its name. Any wall effect on the room's chat
     * is reset first, and invalid names are rejected with a message. A docked tab (matched
     * ignoring case) is selected and, given a message id, the wall jumps there later; a floating
     * stage jumps to the message and is raised after 1.2 s.
     */
    public void openWallTab(String strWallName, String strMsgId, String css) {
        String strWall = strWallName;
        
        String strId = "^" + strWall;
        
        Log.debug("openWallTab: %s,  CSS=%s", strWallName, css);
        
        Chat chat = Chat.allRooms.get(strWall);
        if (chat != null) chat.resetWallEffect();
        
        if (! Utils.isValidRoomName(strWall)) {
            Windows.Message(Main.i18n.tr("Invalid Wall Name: {0}", strWall));
            return;
        }
        
        //if exists, select it and return!
        for (final Tab tab : tabs.getTabs()) {
            if (tab.getId().equalsIgnoreCase(strId)) {
                SingleSelectionModel<Tab> selectionModel = tabs.getSelectionModel();
                selectionModel.select(tab);
                if (! strMsgId.isEmpty()) {
                    TheWall wall = TheWall.allWalls.get(strWall);
                    if (wall != null) 
                        Platform.runLater(() -> {
                            wall.refreshAndGo(strMsgId);
                        });
                }                    
                return;
            }
        }

        //if floating, activate and return!
        Stage stg = detached.get("^" + strWallName);
        if (stg != null) {
            if (! strMsgId.isEmpty()) {
                TheWall wall = TheWall.allWalls.get(strWall);
                if (wall != null) wall.refreshAndGo(strMsgId);
            }
            Tools.delayRun(1.2, () -> {
                stg.show();
                stg.toFront();
            });
            return;
        }
        
        Channel channel = ChannelList.getInstance().getItemCase(strWall);
        
        String strPass = rooms.get(strWall, "password");
        // A stored password containing '<' counts as none.
        if (strPass.contains("<")) strPass = "";
        
        // Channels with mode "k" and no stored password get a prompt; its callback opens the wall
        // only on OK, and this method returns without waiting.
        if (channel != null && Base.isMode(channel.mode, "k") && strPass.isEmpty()) {
            InputQuery.create(Main.i18n.tr("Enter PASSWORD for {0}", strWall), strPass, (Boolean bOk, String strPassword) -> {
                if (bOk) doOpenWall(strWall, strMsgId, strPassword, css);
            });
            return;
        }  
        
        doOpenWall(strWall, strMsgId, strPass, css);
    }
    
    /**
     * Loads the wall FXML, sets the wall up from a token string of name, message id, password and
     * CSS, and adds a wall tab through addTab, which installs the close-request handler; onClosed
     * closes the wall.
     */
    private void doOpenWall(String strWall, String strMsgId, String strPass, String css) {
        Tab tab;
        final Parent msgWindow;   
        Log.debug("WM::doOpenWall for %s,  id=%s", strWall, strMsgId);
        
        if (! Main.checkWindowMemory()) return;
        
        try { msgWindow = (Parent)FXMLLoader.load(Class.forName("garnono.TheWall").getResource("TheWall.fxml"), Main.i18n.getResources()); }
        catch (ClassNotFoundException|IOException ex)  {Log.error(ex); return;}
        
        String strData = StringParser.Tokens(strWall, strMsgId,strPass, css);
        final TheWall wall = TheWall.setup(strData);
        
        // The wall is floated later when AutoFloat is on and it was stored detached, or when it
        // was stored detached and TheWall.allWalls already holds it.
        if ((o.AutoFloat && windows.getBoolean("^" + strWall, "detached")) || (windows.getBoolean("^" + strWall, "detached") && TheWall.allWalls.containsKey(strWall))) {
            Platform.runLater(() -> {
                wall.setDetached();
                detachTab("^" + strWall);
            });
        }
          
        tab = new Tab();
        String strAlias = windows.get(strWall, "Alias");
        if (! strAlias.isEmpty()) tab.setText(strAlias); else tab.setText(strWall);
        tab.setUserData(tab.getText());
        tab.getStyleClass().add("tab-chat");
        tab.setGraphic(new ImageView(new Image(WindowManager.getInstance().getClass().getResourceAsStream("/garnono/images/16wall.png"))));
        
        tab.setId("^" + strWall);
        tab.setClosable(true);

        tab.setContent(msgWindow);
        tab.setOnSelectionChanged((Event event) -> {
            selectLastTab(tab);
            removeAllMarks(tab.getId());
            Windows.select(tab.getId());
            tab.setText((String) tab.getUserData());
        });
        
        tab.setOnClosed((Event event) -> {
            Log.debug("Wall clossing for: " + strWall);
            if (wall != null) {
                wall.close();
            }
        });

        addTab(tab, WindowManager.WindowType.wtWall, msgWindow,tab.getId());

        SingleSelectionModel<Tab> selectionModel = tabs.getSelectionModel();
        selectionModel.select(tab);
        Windows.select(tab.getId());
        checkTabIconify(tab);
    }
    
    //the following methods are for the Transfers Tab
    
    public void toggleTransfers() {
        
        // Opens Transfers when not registered; otherwise hides it when it is docked, visible and
        // the selected tab, and shows it in every other case.
        if (! contains("|Transfers")) {
            openTransfers();
            return;
        }
            
        Window win = get("|Transfers");
        if (! win.floating && ! win.hidden && isSelected(win))
            hide(win);
        else
            show(win);
    }    
    
    public void showTransfers() {
        
        // A newly opened Transfers floats at once when AutoFloat is on and it was stored detached,
        // and the sidebar chain is continued; an existing one is shown and activated.
        if (! contains("|Transfers")) {
            openTransfers();
            if (o.AutoFloat && windows.getBoolean("|Transfers", "detached")) {
                detachTab("|Transfers");
                Transfers.setFloating();
                checkFloatingSidebars();
            }    
            return;
        }   

        Window win = get("|Transfers");
        show(win);
    }    
    
    /**
     * Asks for text of at least 3 characters and runs the search in every public joined chat under
     * one shared id, "@" plus a generated key, so all results carry the same search id; cancel or
     * empty input does nothing.
     */
    public void searchAllRooms() {
        InputQuery.create(Main.i18n.tr("Search in All joined Rooms"), new InputQuery.InputQueryValidateCallback() {
            
            @Override
            public void onResult(Boolean bOk, String strSearch) {
                if (bOk) {
                    if (! strSearch.isEmpty()) {
                        String strId = "@" + FastCrypt.generateKey();
                        for (Chat chat: Chat.allRooms.values()) {
                            if (chat.isPublic()) chat.Search(strSearch, strId);
                        }    
                    }
                }
            }

            @Override
            public String onValidate(String strSearch) {
                if (strSearch.length() < 3) return Main.i18n.tr("You must enter at least 3 letters to search.");
                return "";
            }
        });
    }
    
    /**
     * Builds the Transfers tab: closing it closes the Transfers singleton, selection restores its
     * caption, and addTab registers it as wtSpecial with the close-request handler. Only class and
     * FXML loading errors are caught.
     */
    void openTransfers() {
        
        try { 
            if (! Main.checkWindowMemory()) return;

            Parent transfersWindow = (Parent)FXMLLoader.load(Class.forName("garnono.Transfers").getResource("Transfers.fxml"), Main.i18n.getResources());

            Tab  transfersTab = new Tab();
            transfersTab.setText(Main.i18n.tr("Transfers"));
            transfersTab.setGraphic(new ImageView(Main.me.imgTabTransfers));
            transfersTab.setId("|Transfers");

            transfersTab.setClosable(true);
            transfersTab.getStyleClass().add("FTTab");

            transfersTab.setContent(transfersWindow);
            transfersTab.setOnClosed((Event event) -> {
                Transfers.getInstance().close();
            });

            transfersTab.setOnSelectionChanged((Event e) -> {
                Windows.select(transfersTab.getId());
                transfersTab.setText(Main.i18n.tr("Transfers"));
                selectLastTab(transfersTab);
            });

            addTab(transfersTab, WindowManager.WindowType.wtSpecial, transfersWindow, transfersTab.getId());
            Windows.select(transfersTab.getId());
            SingleSelectionModel<Tab> selectionModel = tabs.getSelectionModel();
            selectionModel.select(transfersTab);
            checkTabIconify(transfersTab);
        } catch (ClassNotFoundException | IOException ex) {Log.error(ex);}
        
    }
    
    // Re-floats the sidebars saved as detached, one per call, until all are done.
    
    public void checkFloatingSidebars() {
        
        // Sidebars are re-floated in a fixed order: ContactsList (after 1 s), Lists, Messages,
        // Transfers, then Windows. detachSidebarTab calls this method again from its deferred
        // block, which moves on to the next panel; only the final step clears FFloatingSidebars,
        // and when Windows is not stored detached its sidebar is shown unless the left pane was
        // closed.
        if (! FFloatingSidebars) return;

        if(windows.getBoolean("|ContactsList", "detached") && ! isFloating("|ContactsList")) {
            Tools.delayRun(1.0, () -> detachSidebarTab("|ContactsList"));
            return;
        }

        if (windows.getBoolean("|Lists", "detached") && ! isFloating("|Lists")) {
           detachSidebarTab("|Lists");
           return;
        }

        if (windows.getBoolean("|Messages", "detached") && ! isFloating("|Messages")) {
           detachSidebarTab("|Messages");
           return;
        }

        if (windows.getBoolean("|Transfers", "detached") && ! isFloating("|Transfers")) {
           showTransfers();
           return;
        }

        // The Windows sidebar floats last, and the main sidebar is hidden afterwards.
        if (windows.getBoolean("|Windows", "detached")) {
            if (! isFloating("|Windows")) {
                detachSidebarTab("|Windows");
                Platform.runLater(() -> Main.me.HideSideBar());
            }
        } else {
            if (! s.leftPaneClosed) Main.me.ShowWindows();
        }

        Log.debug("Done Floating sidebars");
        FFloatingSidebars = false;
    }
    
    /**
     * Switches the theme on the main window and applies it again to every floating stage.
     */
    public void setStyle(String css) {
        GarnoNo.selectFXTheme(css);
        GarnoNo.applyStyle();
        for (FTStage stage: detached.values()) stage.applyStyle();
    }
    
    /**
     * With blnQueryOnly set it only reports whether "#"+room is registered. Otherwise private
     * rooms that are not SecureDirect are addressed as "owner:room", e.g. owner "own" and room "x"
     * give "#own:x". A floating stage is deiconified and raised, else a docked tab is selected
     * ignoring case; both happen later on the FX thread while true is returned at once.
     */
    public boolean ActivateRoom(String strRoom, Boolean blnQueryOnly) {
        
        if (blnQueryOnly) return contains("#" + strRoom);
        
        Log.debug("ActivateRoom: " + strRoom);

        if (rooms.getBoolean(strRoom, "Private") && ! rooms.getBoolean(strRoom, "SecureDirect")) {
            if (! strRoom.contains(rooms.get(strRoom, "owner") + ":")) {
                strRoom = rooms.get(strRoom, "owner") + ":" + strRoom;
                Log.debug(".... with name: " + strRoom);
            }
        }

        Stage stg = detached.get("#" + strRoom);
        if (stg != null) {

            Platform.runLater(() -> {
                if (stg.isIconified()) stg.setIconified(false);
                stg.show();
                stg.toFront();
            });
            return true;
        }

        for (final Tab tab : tabs.getTabs()) {
            if (tab.getId().equalsIgnoreCase("#" + strRoom)) {
                Platform.runLater(() -> {
                    SingleSelectionModel<Tab> selectionModel = tabs.getSelectionModel();
                    selectionModel.select(tab);
                });
                return true;
            }
        }
        return false;
    }  
        
    /**
     * Syncs the Windows panel, then raises an existing floating stage or selects a docked tab and
     * restores the main window. Returns true when either exists, before the deferred UI work runs;
     * the open* methods take false to mean the window must be created. Hidden windows are neither
     * in detached nor docked, so they give false.
     */
    public Boolean activate(String id) {
        Windows.select(id);
        FTStage stg = detached.get(id);
        if (stg != null) {
            Platform.runLater(() -> {
                if (stg.isIconified()) stg.setIconified(false);
                stg.show();
                stg.restore();
                stg.toFront();
            });            
            return true;
        }

        for (final Tab tab : tabs.getTabs()) {
            if (tab.getId().equalsIgnoreCase(id)) {
                Platform.runLater(() -> {
                    SingleSelectionModel<Tab> selectionModel = tabs.getSelectionModel();
                    selectionModel.select(tab);
                });
                GarnoNo.getApplication().restore();
                return true;
            }
        }
        return false;
    }       
}
