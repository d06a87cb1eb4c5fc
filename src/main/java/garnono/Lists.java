/*
 * Drives the lists sidebar panel, which shows either the user's own file lists from the FileLists
 * registry or the received .ftlist files in the home "list" folder, chosen by a two-button pill
 * toggle that sets FMine. The static observable `lists` backs the ListView; refresh() queues
 * displayMyList or displayReceivedList on the FX thread, and both rebuild it through passFilter
 * and the tag filter. The handlers open lists in explorer tabs through createTab, edit them
 * through NewListDialog, and export, rename, delete, tag or merge them into multi-lists. A search
 * queues one background job per list, counted in FNumSearchs, and checkSearchs restores the
 * buttons when that count reaches zero. initialize must run before any static entry point, because
 * each of them goes through `me`.
 */
package garnono;

import java.awt.MouseInfo;
import java.awt.Point;
import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.nio.file.FileVisitResult;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.SimpleFileVisitor;
import java.nio.file.attribute.BasicFileAttributes;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.ResourceBundle;

import javafx.application.Platform;
import javafx.beans.value.ObservableValue;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.event.ActionEvent;
import javafx.event.Event;
import javafx.event.EventHandler;
import javafx.fxml.FXML;
import javafx.fxml.FXMLLoader;
import javafx.fxml.Initializable;
import javafx.geometry.Insets;
import javafx.scene.Parent;
import javafx.scene.control.Button;
import javafx.scene.control.CheckMenuItem;
import javafx.scene.control.ContextMenu;
import javafx.scene.control.Label;
import javafx.scene.control.ListCell;
import javafx.scene.control.ListView;
import javafx.scene.control.MenuButton;
import javafx.scene.control.MenuItem;
import javafx.scene.control.ProgressIndicator;
import javafx.scene.control.SelectionMode;
import javafx.scene.control.Tab;
import javafx.scene.control.TextField;
import javafx.scene.control.Toggle;
import javafx.scene.control.ToggleButton;
import javafx.scene.control.ToggleGroup;
import javafx.scene.control.Tooltip;
import javafx.scene.effect.Bloom;
import javafx.scene.effect.Effect;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyEvent;
import javafx.scene.layout.AnchorPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Pane;
import javafx.stage.FileChooser;
import javafx.util.Duration;

import org.controlsfx.control.PopOver;
import org.norlenix.core.model.Contacts;
import org.norlenix.core.model.FTFile;
import org.norlenix.core.model.FTList;
import org.norlenix.core.model.FileLists;
import org.norlenix.core.model.Options;
import org.norlenix.core.model.Status;
import org.norlenix.core.model.Tag;
import org.norlenix.core.model.TagList;
import org.norlenix.core.model.User;
import org.norlenix.core.util.Log;
import org.norlenix.core.util.StringParser;
import org.norlenix.core.util.TagValues;
import org.norlenix.core.util.Utils;
import org.norlenix.gui.InputQuery;
import org.norlenix.gui.Tools;
import org.norlenix.gui.WindowManager;
import org.norlenix.gui.controls.FTListCell;
import org.norlenix.gui.controls.TagsField;
import org.norlenix.gui.controls.TagsFilter;
import org.norlenix.gui.dialogs.NewListDialog;

public class Lists implements Initializable {
    /**
     * Set in initialize. NewList, OpenList, OpenMyList, OpenMemoryList, refresh, update,
     * setNoFloat, setFloating and setPinned all dereference it, so calling any of them before the
     * panel's FXML has been loaded throws NullPointerException.
     */
    public static Lists me;
    /**
     * Backing model of lstLists, shared by both views: it holds registry list names when showing
     * own lists, or names derived from the .ftlist files when showing received ones. refreshFast
     * locks on it while swapping its contents.
     */
    private static final ObservableList<String> lists = FXCollections.observableArrayList();
    private static final Status s = Status.getInstance();
    private final Options o = Options.getInstance();
    private final FileLists fileLists = FileLists.getInstance();
    static final WindowManager WM = WindowManager.getInstance();
    /**
     * True while the "Mine" pill is selected. Nearly every handler branches on it, looking lists
     * up in fileLists when true or building an FTList from the received name when false.
     * OpenMyList and OpenMemoryList change it only for the duration of a createTab call.
     */
    private Boolean FMine = true;

    final Image imgList = new Image(getClass().getResourceAsStream("images/list.png"));
    final Image imgMeta = new Image(getClass().getResourceAsStream("images/list-meta.png"));

    @FXML
    private ListView lstLists;
    @FXML
    private Button btnAdd;
    @FXML
    private Button btnEdit;
    @FXML
    private Button btnMeta;
    @FXML
    private Button btnDelete;
    @FXML
    private Button btnCancel;
    @FXML
    private HBox hbButtons;
    @FXML
    private TextField searchField;
    @FXML
    private ProgressIndicator progress;
    @FXML
    private MenuButton btnAction;
    @FXML
    private CheckMenuItem mnuFloat;
    @FXML
    private CheckMenuItem mnuPin;
    @FXML
    private CheckMenuItem mnuOrderRecent;
    @FXML
    private MenuItem mnuEdit;
    @FXML
    private Label lblTittle;
    @FXML
    private Label lblSearch;
    @FXML
    private ImageView imgHelp;
    @FXML
    private Pane pnlFilter;

    /**
     * Set by the cancel action and cleared when a new search starts; read between lists, at the
     * start of each queued job and inside doSearch's file loop.
     */
    Boolean FCancel = false;
    /**
     * Number of pending search jobs plus one guard unit. searchInLists sets it to 1 before
     * queuing, each SearchListFiles adds 1, and every finished job and the final call in
     * searchInLists subtract 1 via checkSearchs. Example with 3 lists: 1+3 = 4, searchInLists' own
     * checkSearchs leaves 3, and the third job to finish reaches 0.
     */
    int FNumSearchs = 0;
    /**
     * The list a background search job is working on, so the cancel action can call cancel() on
     * it; reset to null when the counter reaches zero.
     */
    FTList curList;
    /**
     * Keeps the "Not searching Dynamic lists" notice to a single showing for the lifetime of this
     * controller.
     */
    boolean FWarned = false;
    final ContextMenu cmLists = new ContextMenu();
    final ToggleGroup group = new ToggleGroup();
    /**
     * Created in setupFilter; setEspecialTags and handleSearchClearAction use it, so they need
     * setupFilter to have run.
     */
    TagsFilter tagsFilter;
    /**
     * Rebuilt on each display: setEspecialTags fills in the built-in tags, the display loop adds
     * each shown list's own tags, and the result is handed to tagsFilter.
     */
    private final TagList tags = new TagList();
    /**
     * Tags currently selected in tagsFilter; null until the filter first changes. Null or empty
     * means every list passes passFilter.
     */
    List<String> FilterTags;

    /**
     * On a light theme the icon's opacity goes up; on a dark theme the current effect is wrapped
     * as the input of a Bloom with threshold 0.80, so the exit handler can unwrap it again.
     */
    @FXML
    private void handleImageHelpEnter(Event event) {
        if (GarnoNo.isLightTheme()) {
            imgHelp.setOpacity(1.0);
        } else {
            Effect ds = imgHelp.getEffect();
            Bloom bb = new Bloom();
            bb.setThreshold(0.80);
            bb.setInput(ds);
            imgHelp.setEffect(bb);
        }
    }

    @FXML
    private void handleImageHelpExit(Event event) {
        if (GarnoNo.isLightTheme()) {
            imgHelp.setOpacity(0.8);
        } else {
            // Undoes the enter handler by putting back the Bloom's input effect; the cast requires
            // the current effect to be the Bloom installed on enter.
            Effect ds = ((Bloom) imgHelp.getEffect()).getInput();
            imgHelp.setEffect(ds);
        }
    }

    @FXML
    private void handleHelpContextAction(Event event) {
        WM.openHelp("ListsFilesharing");
    }

    @FXML
    private void handleAddListAction(ActionEvent event) {
        NewList();
    }

    /**
     * Stops the search loops and the current list, then forces the counter to 1 so the
     * checkSearchs below takes it to 0 and restores the buttons at once, even if queued jobs are
     * still pending.
     */
    @FXML
    private void handleCancelSearchAction(ActionEvent event) {
        FCancel = true;
        if (curList != null)
            curList.cancel();
        FNumSearchs = 1;
        checkSearchs();
    }

    /**
     * Opens a blank list editor; doEditList treats a null list as "new".
     */
    public static void NewList() {
        me.doEditList(null);
    }

    /**
     * Applies only to own lists. The first selected name is stored under the "#default" contact
     * key "ListToSend", and the panel is redrawn to show the change.
     */
    @FXML
    private void handleMakeDefaultAction(ActionEvent event) {
        if (!FMine)
            return;

        if (lstLists.getSelectionModel().getSelectedItems().isEmpty())
            return;
        String strName = lstLists.getSelectionModel().getSelectedItems().get(0).toString();
        Log.debug("Lists::handleMakeDefaultAction:  Making NEW default list: " + strName);

        Contacts.getInstance().put("#default", "ListToSend", strName);
        refresh();
    }

    /**
     * Applies only to own lists that are cached and not already rendering. A meta list refreshes
     * each of its member lists; here the panel is redrawn only when each member's progress
     * callback reports the end. A plain list is also redrawn right away.
     */
    @FXML
    private void handleRefreshAction(ActionEvent event) {
        if (!FMine)
            return;
        
        if (lstLists.getSelectionModel().getSelectedItems().isEmpty())
            return;
        String strName = lstLists.getSelectionModel().getSelectedItems().get(0).toString();

        FTList lst = fileLists.getItem(strName);
        if (lst == null || !lst.isCached() || lst.isRendering())
            return;

        if (lst.isMeta()) {
            Log.debug("Lists:Refreshing Meta-list %s", lst.getName());
            for(FTList l:lst.lists)
                doRefreshList(l);
        } else {
            doRefreshList(lst);
            refresh();
        }
    }

    /**
     * Installs the progress callback before starting the render so the end event is caught. On the
     * end event the list and the registry are saved, the panel is redrawn, and an explorer tab
     * open as "&"+name is reloaded, or, when no ListExplorer is registered under that name, closed
     * and reopened. The callback returns false on every call.
     */
    private void doRefreshList(FTList lst) {
        Log.debug("Lists:Refreshing  %s", lst.getName());
        String strName = lst.getName();
        // Captured before rendering so the end notification can report the elapsed time.
        Timestamp renderStart = Utils.now();

        lst.setOnProgress((Integer nFolders, Integer nFiles, Boolean bEnd) -> {
            if (bEnd) {
                Main.MessageNotify(Main.i18n.tr("List Refreshed: {0}.  {1} files in {2}",
                        lst.getName(), nFiles,Tools.readableDistanceOfTime(renderStart)), getStage(),4);
                Log.debug("Lists:Refreshing  END %s,  Folders: %d, Files: %d", lst.getName(), nFolders, nFiles);
                lst.save(true);
                fileLists.save();
                refresh();

                // Only a tab that is already open is touched; no new tab is opened for a list that
                // was not being viewed.
                if(WM.contains("&"+strName)) {
                    ListExplorer list = ListExplorer.allLists.get(strName);
                    if(list != null)
                        Platform.runLater(()->list.loadList());
                    else {
                        WM.close("&"+strName);
                        OpenMyList(strName);
                    }
                }
            }
            return false;
        });

        // hasChecksum is a Boolean object, so it is checked for null before unboxing. A list with
        // checksums is loaded from disk and re-rendered from its own loaded content; any other
        // list goes through renderList(true).
        if (lst.hasChecksum != null && lst.hasChecksum) {
            lst.load();
            lst.renderFrom(lst);
        } else
            lst.renderList(true);
    }

    /**
     * Own lists are renamed through the registry; received lists by renaming their .ftlist file in
     * the home "list" folder. The panel is redrawn whatever renameTo returns.
     */
    @FXML
    private void handleRenameListAction(ActionEvent event) {
        if (lstLists.getSelectionModel().getSelectedItems().isEmpty())
            return;
        String strName = lstLists.getSelectionModel().getSelectedItems().get(0).toString();


        InputQuery.create(Main.i18n.tr("Edit the Lists's name"),strName, getStage(), new InputQuery.InputQueryValidateCallback() {
            @Override
            public void onResult(Boolean b, String strNewName) {
                if(b){
                    if(FMine)
                        fileLists.renameList(strName, strNewName);
                    else{
                        File listFile = new File(s.home+"list/" + strName + ".ftlist");
                        listFile.renameTo(new File(s.home+"list/" + strNewName + ".ftlist"));                        
                    }
                    refresh();
                }
            }

            // An empty return string accepts the name; any other string is shown as the rejection
            // message. Empty names and names refused by Utils.isValidFilename are rejected.
            @Override
            public String onValidate(String strName) {
                if(strName.isEmpty() || !Utils.isValidFilename(strName))
                    return Main.i18n.tr("Invalid List Name");
                return "";
            }
        });

    }

    /**
     * An own list missing from the registry is logged as corrupt and its entry deleted. The work
     * runs on a background thread: own lists that are not cached or have no file on disk are
     * rendered live, and everything else is loaded from disk, where a failed load ends the export
     * silently. After categories are assigned, the path returned by export() is opened with
     * Tools.open.
     */
    @FXML
    private void handleExportListAction(ActionEvent event) {
        if (lstLists.getSelectionModel().getSelectedItems().isEmpty())
            return;
        String strName = lstLists.getSelectionModel().getSelectedItems().get(0).toString();

        FTList lst = FMine ? fileLists.getItem(strName) : new FTList(strName);

        if (lst == null) {
            Log.error("Corrupted list %s,  deleting", strName);
            fileLists.deleteList(strName);
            refresh();
            return;
        }

        lst.setMine(FMine);

        Utils.RunInThread(() -> {
            Log.info("Exporting List: %s", strName);
            if(FMine && (!lst.metadata.getBoolean("cached") || !lst.exists()))
            {
                lst.renderList(false);
                lst.assignCategories();
            } else {
                // load lst from disk
                if( ! lst.load())
                    return;

                lst.assignCategories();
            }
            Log.debug(".... found %d folders in %s",lst.nFolders, lst.getListFileName());
            String strExportedFile = lst.export();
            Log.debug("List exported to : " + strExportedFile);
            Tools.open(strExportedFile);
        });
    }

    /**
     * Editing is offered only for own, non-meta lists; a name missing from the registry is treated
     * as corrupt and its entry deleted.
     */
    @FXML
    private void handleViewListAction(ActionEvent event) {
        if(!FMine) return;

        if (lstLists.getSelectionModel().getSelectedItems().isEmpty())
            return;
        String strName = lstLists.getSelectionModel().getSelectedItems().get(0).toString();

        FTList lst = fileLists.getItem(strName);
        if (lst == null) {
            Log.error("Corruped list %s,  deleting", strName);
            fileLists.deleteList(strName);
            refresh();
            return;
        }

        if(lst.isMeta())
            return;

        doEditList(lst);
    }

    /**
     * The tab id is "º" for a new list or "º"+name for an edit, so WM.activate brings an open
     * editor forward instead of opening a second one. Opening can also stop at
     * Main.checkWindowMemory. The dialog instance is fetched after the FXML load, and setupEdit
     * runs before the tab is added.
     */
    private void doEditList(FTList lst){
        try {
            String strId = lst == null ? "º" : "º"+lst.getName();
            if(WM.activate(strId))
                return;

            if (!Main.checkWindowMemory())
                return;

            Parent window = FXMLLoader.load(Class.forName("org.norlenix.gui.dialogs.NewListDialog").getResource("NewListDialog.fxml"), Main.i18n.getResources());
            NewListDialog list = NewListDialog.getInstance();
            
            if (lst != null)
                NewListDialog.setupEdit(lst);                

            final Tab tab = new Tab();
            tab.setText((lst == null) ? Main.i18n.tr("New List") : Main.i18n.tr("Edit") +": "+lst.getName());
            tab.setGraphic(new ImageView(imgList));
            tab.setId(strId);
            tab.setClosable(true);
            tab.setContent(window);
            
            final NewListDialog listf = list;
            // Closing the tab aborts and closes this dialog, or calls NewListDialog.abortLast when
            // no instance was captured, and then returns to the previously selected tab.
            tab.setOnClosed((Event e) -> {
                if (listf != null){
                    listf.setAbort();
                    listf.close();
                }    
                else
                    NewListDialog.abortLast();
                WM.restoreLastSelectedTab();
            });
            tab.setOnSelectionChanged((Event e) -> {
                Windows.select(tab.getId());
                WM.selectLastTab(tab);
            });

            WM.addTab(tab,WindowManager.WindowType.wtList);
            WM.selectTab(tab);
            Windows.select(tab.getId());
            WM.checkTabIconify(tab);
            // Registered under the same tab id used for activation above.
            NewListDialog.allNewList.put(strId,list);

        } catch (IOException | ClassNotFoundException ex) {
            Log.error("Lists::doEditList error: " + ex.getMessage());
        }

    }

    /**
     * Clears the search text and the tag selection, both FilterTags in place and the filter
     * control, then redraws and puts focus back in the search box.
     */
    @FXML
    private void handleSearchClearAction(ActionEvent event) {
        searchField.setText("");
        if (FilterTags != null)
            FilterTags.clear();
        tagsFilter.clear();
        refresh();
        searchField.requestFocus();
    }

    /**
     * A search starts only on Enter with at least 3 characters typed: "ab"+Enter does nothing,
     * while "Abc"+Enter searches for "abc".
     */
    @FXML
    private void handleSearchKeyTyped(KeyEvent event) {
        String search = searchField.getText();
        if (event.getCode() != KeyCode.ENTER || search.length() < 3) {
            return;
        } else {
            // Lowercased because doSearch compares it with lowercased file text, which makes the
            // match case-insensitive.
            search = search.toLowerCase();
            String key = event.getText().toLowerCase();
            if(key.matches("[a-z,0-9,á,é,í,ó,ú,ñ]"))
                search += key;
            if(event.getCode() == KeyCode.BACK_SPACE)
                search = search.substring(0,search.length()-1);
            Log.debug("SearchText: [" + search + "]");
            searchInLists(search);
        }
    }

    /**
     * With more than one list selected only those are searched; with zero or one selected, every
     * list currently shown is searched. The counter is set to 1 before queuing so that fast jobs
     * cannot bring it to zero and re-enable the UI while the loop is still queuing; the final
     * checkSearchs removes that unit.
     */
    public void searchInLists(String strSearch) {
        List<String> searchLists = new ArrayList<>();
        ObservableList selection = lstLists.getSelectionModel().getSelectedItems();

        if(selection.size()>1){
            for(String strCode:(ObservableList<String>)selection)
                searchLists.add(strCode);
        } else
            for(String strCode:lists)
                searchLists.add(strCode);
        
        FCancel = false;
        FNumSearchs = 1;
        // Locks the panel for the duration of the search: actions hidden, cancel and progress
        // shown, search box and pills disabled.
        btnAdd.setVisible(false);
        btnEdit.setVisible(false);
        btnMeta.setVisible(false);
        btnDelete.setVisible(false);
        lblSearch.setVisible(true);
        btnCancel.setVisible(true);
        progress.setVisible(true);
        searchField.setDisable(true);
        hbButtons.setDisable(true);
        for (String strList : searchLists) {
            if (FCancel)
                break;
            FTList lst = FMine ? fileLists.getItem(strList) : new FTList(strList);
            SearchListFiles(strSearch, lst);
        }
        checkSearchs();
    }

    /**
     * Counts this list as a pending job under the same monitor that the synchronized checkSearchs
     * uses. A list with a file on disk is loaded and searched on a queued background thread. A
     * list without a file is rendered live only if it is an own list and SearchDynamicLists is on;
     * otherwise it is skipped. Each branch gives the counter back with one checkSearchs, in the
     * live case only once rendering reports its end.
     */
    private void SearchListFiles(String strSearch, final FTList list) {
        Log.info("Lists::SearchListFiles in %s   search performed: %s", list.getName(), strSearch);
        synchronized (this) {
            FNumSearchs++;
        }

        // Runs for every list with the same search text and the "#Lists" key, before that list's
        // results are fed.
        SearchResults.resetSearch(strSearch, "#Lists");

        list.setMine(FMine);
        if (list.exists()){
            // Re-checks the cancel flag because the job may start after cancel was pressed.
            Utils.RunInQueuedThread(() -> {
                if (FCancel){
                    checkSearchs();
                    return;
                }

                curList = list;
                // The label is a JavaFX node, so it is updated through Platform.runLater from this
                // worker thread.
                Platform.runLater(()-> lblSearch.setText(list.getName()));

                Log.debug("Lists::SearchListFiles: Loading a cached list from disk ");
                // A failed load notifies the user and releases this job's count without searching.
                if( ! list.load()){
                    Platform.runLater(()-> {
                        Main.ErrorNotify(Main.i18n.tr("Error Loading list {0}: {1}", list.getName(), list.ListError),
                                getStage());
                        });
                    checkSearchs();
                    return;
                }

                doSearch(strSearch, list);

                
            });
        } else {
            if (FMine && o.SearchDynamicLists) {
                Utils.RunInQueuedThread(() -> {
                    if (FCancel){
                        checkSearchs();
                        return;
                    }

                    curList = list;
                    Log.warn("Lists::SearchListFiles: Loading a dynamic list! ");
                    Platform.runLater(()-> lblSearch.setText(list.getName()));

                    // The search runs only when rendering reports its end, so the counter stays
                    // held until then.
                    list.setOnProgress((Integer nFolders, Integer nFiles, Boolean bEnd) -> {
                        if (bEnd)
                            doSearch(strSearch, list);
                        return false;
                    });
                    list.renderList(false);
                });
            } else {
                // Reached for received lists with no file and for own dynamic lists while the
                // option is off; the notice is shown only in the second case and only once.
                if(!o.SearchDynamicLists && !FWarned) {
                    FWarned = true;
                    Main.MessageNotify(Main.i18n.tr("Not searching Dynamic lists"));
                }

                Log.error("Lists::SearchListFiles:  %s List does not exist: ", list.getName());
                checkSearchs();
            }
        }
    }

    /**
     * Matches the already-lowercased search text against the lowercased "name category
     * description" of each file with size > 0. Each hit is exported as a TagValues token after a
     * leading search-text token. Batches go out every 200 hits; the cap is tested after adding, so
     * at most 501 hits are sent: for 501 hits the batches hold 200, 200 and 101. With exactly 200
     * hits the remainder is 0, so no empty batch follows.
     */
    private void doSearch(String strSearch, FTList list) {
        StringParser results = new StringParser();
        int nResults = 0;

        // A null list still gives back its count so the counter can reach zero.
        if (list == null) {
            checkSearchs();
            return;
        }

        results.addToken(strSearch);

        String strUser=list.metadata.get("Author");

        // Holds the author's address, local address, port and flags from the list metadata, sent
        // with every batch so that results can be tied to the list's origin.
        User user = new User();
        user.Address = list.metadata.get("IP");
        user.LocalAddress = list.metadata.get("LocalIP");
        user.ServerPort = list.metadata.getInt("Port");
        user.Mode   = list.metadata.get("flags");

        for (FTFile f : list.files) {
            if (FCancel)
                break;

            String filesearch = f.name + " " + f.category + " " + f.description;

            if (filesearch.toLowerCase().contains(strSearch) && f.size > 0) {
                TagValues result = new TagValues();
                result.add("user", strUser);
                result.add("name", f.name);
                result.add("size", f.size);
                result.add("date", f.date);
                result.add("folder", list.getFolder(f));
                result.add("isFolder", f.isFolder);
                result.add("path", f.path);
                result.add("category", f.category);
                result.add("description", f.description);
                result.add("list", list.getName());
                
                results.addToken(result.export());
                
                if (++nResults > 500)
                    break;
                
                if (nResults % 200==0) {
                    Log.debug("... sending 200 results batch");
                    // Each batch starts a fresh parser whose first token is the search text again,
                    // because ProccessSearchResults reads it back as the first token.
                    ProccessSearchResults(user,results);
                    results = new StringParser();
                    results.addToken(strSearch);
                }
            }
        }

        Log.debug("List search: %s query: %s,  %d results found, size = %d, searches queued: %d", 
            list.getName(), strSearch, nResults, results.toString().length(),FNumSearchs);

        if(nResults % 200 > 0) {
            Log.debug("... sending FINAL results batch");
            ProccessSearchResults(user,results);
            results = new StringParser();
            results.addToken(strSearch);
        }

        // Drops the loaded file entries once they have been searched; searching again loads the
        // list from disk again.
        list.files = new ArrayList<>();
        checkSearchs();
    }

    /**
     * Synchronized with the increment in SearchListFiles. At zero it clears curList and, on the FX
     * thread, restores the buttons, showing Edit and Multi only for own lists.
     */
    private synchronized void checkSearchs() {
        FNumSearchs--;
        if (FNumSearchs == 0) {
            curList = null;

            Platform.runLater(()-> {
                btnAdd.setVisible(true);
                btnEdit.setVisible(FMine);
                btnMeta.setVisible(FMine);
                btnDelete.setVisible(true);
                lblSearch.setVisible(false);
                btnCancel.setVisible(false);
                progress.setVisible(false);
                searchField.setDisable(false);
                hbButtons.setDisable(false);
            });
        }
    }

    /**
     * Reads the search text back from the batch's first token. If the user has closed the search
     * window, a cancel is queued on the FX thread and the batch is dropped; otherwise the batch is
     * fed on the FX thread and the worker pauses 500 ms before building the next one.
     */
    private void ProccessSearchResults(User user, StringParser results) {
        String strSearch = results.GetToken();
        if (SearchResults.isClosedSearch(strSearch, "#Lists")) {
            Log.debug("... dicarding results as search window was closed");
            Platform.runLater(() -> handleCancelSearchAction(null));
            return;
        }

        Platform.runLater(() -> SearchResults.FeedResults(strSearch, "#Lists", user, results));

        Utils.sleep(500);
    }

    private void activateSearchTab(String strSearch) {
        // Search result tabs use the id "$"+search+":#Lists".
        WM.selectTab("$" + strSearch + ":#Lists");
    }

    /**
     * Looks up the panel's entry in WM.detached under "|Lists"; it is passed as the owner to
     * notifications and query dialogs.
     */
    private FTStage getStage() {
        return WM.detached.get("|Lists");
    }

    /**
     * List explorer tabs use the id "&"+name. Returns whether an existing tab was activated.
     */
    private Boolean activateTab(String strName) {
        return WM.activate("&" + strName);
    }

    /**
     * Opens a list tab without selecting it, since activate is false and the tab is marked violet
     * instead, optionally tied to a chat room. FMine is not changed.
     */
    public static void OpenList(String strName, String strRoom, Boolean noload) {
        Log.debug("Lists:Openlist:  list=%s,  room=%s",strName,strRoom);
        me.createTab(strName, false, strRoom,false,noload);
        refresh();
    }

    /**
     * Forces own-list handling for this one createTab call and then restores whichever pill mode
     * was active.
     */
    public static void OpenMyList(String strName) {
        Boolean oldMine = me.FMine;
        me.FMine = true;

        me.createTab(strName, true, null,true,false);
        me.FMine = oldMine;
    }

    /**
     * Like OpenMyList, but ownership comes from the caller and noload is true, so the explorer is
     * set up without loading the list.
     */
    public static void OpenMemoryList(String strName, Boolean mine) {
        Boolean oldMine = me.FMine;
        me.FMine = mine;

        me.createTab(strName, true, null,mine,true);
        me.FMine = oldMine;
    }

    private void createTab(String strName) {
        createTab(strName, true, null,FMine,false);
    }

    /**
     * Own lists that are rendering are refused with a notice, and own meta lists go to
     * WM.openMetaList. A bare ".ftmeta" name is resolved into the home folder: "bar.ftmeta"
     * becomes s.home+"list/bar.ftmeta". The tab name for ".ftlist" and ".ftmeta" names is reduced
     * through Utils.getFilenameOnly, while strPath keeps the full path. An open tab with that name
     * is activated instead of creating a new one.
     */
    private void createTab(String strName, Boolean activate, String strRoom, Boolean mine,Boolean noload) {
        if(mine){
            FTList lst = fileLists.getItem(strName);
            if (lst != null){
                if(lst.isRendering()){
                    Main.MessageNotify(Main.i18n.tr("List is Busy now: {0}",strName), getStage(),4);
                    return;
                }

                if(lst.isMeta()) {
                    WM.openMetaList(lst, strRoom, mine);
                    return;
                }
            }
        }

        Boolean bMeta = strName.endsWith(".ftmeta");
        String strPath = strName;

        if( bMeta &&
            !strName.startsWith(s.home) &&
            !strName.contains(File.separator)){
                strPath = s.home+"list/"+strName;
        }

        if (strName.endsWith(".ftlist") || bMeta)
            strName = Utils.getFilenameOnly(strPath);

        if (activateTab(strName))
            return;

        if(bMeta){
            FTList lst = new FTList(strPath);
            lst.load();
            WM.openMetaList(lst, strRoom, mine);
            return;
        }
        String strID = "&" + strName;

        // An explicit room, or any own list, stores the room for this tab id. Otherwise the stored
        // room is reused, but cleared when it is not among Chat.allRooms.
        if ((strRoom != null && !strRoom.isEmpty()) || mine)
            WM.windows.put(strID, "room", strRoom);
        else{
            strRoom = WM.windows.get(strID, "room");
            if(!strRoom.isEmpty()){
                Log.warn("OpenList: %s, Verify we are in %s", strID, strRoom);
                if(!Chat.allRooms.containsKey(strRoom)) {
                    Log.debug(".... no, we are not");
                    strRoom = "";
                }
            }
        }

        try {

            Parent list_window = (Parent) FXMLLoader.load(getClass().getResource("ListExplorer.fxml"), Main.i18n.getResources());
            final Tab tab = new Tab();
            tab.setText(strName);
            tab.getStyleClass().add("tab-chat");

            if (mine) {
                tab.setGraphic(new ImageView(
                        new Image(getClass().getResourceAsStream("images/16lists.png"))));
            } else {
                tab.setGraphic(new ImageView(new Image(
                        getClass().getResourceAsStream("images/16listrec.png"))));
            }
            tab.setId(strID);
            tab.setClosable(true);
            tab.setContent(list_window);

            // A null room is passed as an empty string.
            final ListExplorer list = ListExplorer.setup(strPath, mine, strRoom==null?"":strRoom,noload);
            tab.setOnClosed((Event e) -> {
                list.close();
                WM.removeWindow(tab.getId());
            });
            // blnFirst starts true only for tabs opened without activation, so restoreGUI runs on
            // the first time such a tab is selected and never for tabs that were selected on
            // creation. Every selection also clears the tab's marks.
            tab.setOnSelectionChanged(new EventHandler<Event>() {
                Boolean blnFirst = !activate;
                @Override
                public void handle(Event e) {
                    WM.removeAllMarks(tab.getId());
                    if(blnFirst)
                        list.restoreGUI();
                    blnFirst=false;
                    Windows.select(strID);
                    WM.selectLastTab(tab);
                }
            });

            WM.addTab(tab,WindowManager.WindowType.wtList,list_window,strID);

            if (activate)
                WM.selectTab(tab);
            else
                WM.markTab(tab.getId(), "violet");

            WM.checkTabIconify(tab);

        } catch (IOException ex) {
            Log.error(ex);
        }
    }

    /**
     * Loads only the metadata and writes "room" back only when it differs, so an unchanged room
     * triggers no save; it stops if the metadata fails to load.
     */
    private void saveRoom(String strPath,String strRoom){
        FTList lst = new FTList(strPath);
        if( ! lst.loadMetadata(true))
            return;
        if(!lst.metadata.get("room").equals(strRoom)){
            Log.debug("Lists:saveRoom  saving room: %s  in list: %s",strRoom,lst.getName());
            lst.metadata.set("room",strRoom);
            lst.saveMetadata();
        }
    }

    /**
     * For received lists the .ftlist file is deleted directly. Own lists are deleted from disk and
     * from the registry, except the one named the translated "Downloads", which is refused with a
     * notice. The panel is redrawn once, after all selected entries.
     */
    @FXML
    private void handleListDelete(ActionEvent event) {
        ObservableList<String> selection = lstLists.getSelectionModel().getSelectedItems();
        if (selection.isEmpty())
            return;

        for(String strCode:selection){
            if (!FMine) {
                FTList lst = new FTList(strCode);
                lst.setMine(false);
                String strFile = lst.getListFileName();
                File f = new File(strFile);
                f.delete();
                continue;
            }

            if (!strCode.equals(Main.i18n.tr("Downloads"))) {
                FTList lst = fileLists.getItem(strCode);

                if (lst != null) {
                    lst.delete(true);
                    fileLists.deleteList(strCode);
                }
            } else
                Main.MessageNotify(Main.i18n.tr("Default Downloads list can NOT be deleted"), getStage(), 5);
        }
        refresh();
    }

    @FXML
    private void handleOpenListAction(ActionEvent event) {
        FileChooser dlg = new FileChooser();
        dlg.setTitle(Main.i18n.tr("Open a received File List"));
        // Created if absent so that it can serve as the chooser's starting folder.
        File initialFolder = new File(s.home + "list/");
        initialFolder.mkdirs();
        dlg.setInitialDirectory(initialFolder);
        dlg.getExtensionFilters().add(new FileChooser.ExtensionFilter(Main.i18n.tr("Norlenix List"), "*.ftlist", "*.ftmeta"));
        File list = dlg.showOpenDialog(btnEdit.getScene().getWindow());

        if (list != null) {
            String strName = list.getAbsolutePath();
            Log.debug("handleOpenListAction: Opening: " + strName);
            // Any chosen file opens as a received list and its tab is selected.
            createTab(strName,true,null,false,false);
        }
    }

    /**
     * Needs at least 2 selected entries. Selected meta lists are not added as members; the name of
     * the last one is used as the default name in the prompt. At least 2 non-meta members must
     * remain: selecting 2 lists plus 1 multi-list passes, while 1 list plus 1 multi-list fails at
     * the second check. A member with no file count, neither in its field nor in its metadata,
     * triggers a delayed hint after creation.
     */
    @FXML
    private void handleListMeta(ActionEvent event) {
        ObservableList<String> selection = lstLists.getSelectionModel().getSelectedItems();
        if (selection.isEmpty())
            return;

        if (selection.size() < 2) {
            Main.MessageNotify(Main.i18n.tr("You must select at least 2 Lists"), getStage(),5.0);
            return;
        }

        final FTList lstMeta = new FTList();
        String strDefListName="";
        Boolean blnNeedsOpen = false;
        for (String strCode : selection) {
            FTList lst = fileLists.getItem(strCode);

            if(!lst.isMeta()){
                lstMeta.lists.add(lst);
                if((lst.nFiles==null || lst.nFiles == 0) && lst.metadata.getInt("nFiles") == 0)
                    blnNeedsOpen = true;
            }
            else
                strDefListName = lst.getName();
        }

        Log.debug("Creating meta list with %d lists",lstMeta.lists.size());

        if(lstMeta.lists.size()<2) {
            Main.ErrorNotify(Main.i18n.tr("Not Enough Lists to create Multi-List"), getStage());
            return;
        }
        // Copied into a final local so the anonymous callback can read it.
        final Boolean blnOpen = blnNeedsOpen;
        InputQuery.create(Main.i18n.tr("Enter Multi-List's name"),strDefListName, getStage(), new InputQuery.InputQueryValidateCallback() {
            @Override
            public void onResult(Boolean b, String strName) {
                if(b && !strName.isEmpty()){
                    lstMeta.setName(strName);
                    lstMeta.setMine(true);
                    // The new multi-list is registered, rendered and saved, then the panel is
                    // redrawn, in that order.
                    fileLists.addList(lstMeta);
                    lstMeta.renderList(false);
                    fileLists.save();
                    refresh();
                    Main.MessageNotify(Main.i18n.tr("Multi-List created with {0} Lists",lstMeta.lists.size()),getStage(),5);
                    if(blnOpen)
                        Tools.delayRun(3,()->{Main.MessageNotify(Main.i18n.tr("Some lists must be openned at least once to get meta data"));});
                }
            }
            
            @Override
            public String onValidate(String strName) {
                if(strName.isEmpty() || !Utils.isValidFilename(strName))
                    return Main.i18n.tr("Invalid List Name");
                return "";
            }
        });
    }

    /**
     * With one list selected, its current tags are edited and replaced. With several selected, the
     * editor starts empty and the entered tags are merged into each list. The changes are applied
     * whenever the popover hides, either through Ok or otherwise. selection is the live selection
     * list, so the lists updated are those selected at hide time. The popover appears beside the
     * mouse pointer, raised 200 px for own lists and 95 px for received ones.
     */
    private void setListTags() {
        ObservableList<String> selection = lstLists.getSelectionModel().getSelectedItems();
        if (selection.isEmpty())
            return;

        Boolean blnEditMode = selection.size() == 1;

        String strTags = "";
        if(blnEditMode)
            strTags = getTags(selection.get(0));

        final HBox hb = new HBox();
        final TagsField tagsEditor = new TagsField(strTags);
        tagsEditor.setStyle("-fx-background-color: transparent; -fx-text-fill:black");
        hb.setPadding(new Insets(14, 20, 0, 10));
        Button btn = new Button(Main.i18n.tr("Ok"));
        hb.getChildren().addAll(tagsEditor,btn);
        
        final PopOver pop = new PopOver();
        pop.setMaxHeight(16);
        pop.setOnHidden((event) -> {
            String strNewTags = tagsEditor.getTags();

            Log.debug("Lists::setListTags  updating %d lists, tags=%s", selection.size(), strNewTags);
            if(blnEditMode)
                setTags(selection.get(0), strNewTags);
            else
                for (String strCode : selection) {
                    addTags(strCode, strNewTags);
                }

            // Re-adds the same names so the cells redraw with the new tags, without rescanning
            // lists.
            refreshFast();
        });
        
        pop.setContentNode(hb);
        pop.setHeaderAlwaysVisible(false);
        pop.setArrowLocation(PopOver.ArrowLocation.LEFT_CENTER);
        
        btn.setOnAction(e->pop.hide());

        Point p = MouseInfo.getPointerInfo().getLocation();
        pop.show(lstLists, p.getX()+20,p.getY()-(FMine?200:95), new Duration(0.3));
        
    }

    /**
     * Received lists have their metadata read from their file; own lists come from the registry,
     * and a missing own list yields "".
     */
    private String getTags(String strCode) {
        if (!FMine) {
            FTList lst = new FTList(strCode);
            lst.setMine(false);
            lst.loadMetadata(true);
            return lst.metadata.get("tags");
        }

        FTList lst = fileLists.getItem(strCode);
        if (lst != null)
            return lst.metadata.get("tags");
        return "";
    }

    /**
     * Replaces the whole tag string and saves the metadata; a missing own list is skipped without
     * saving.
     */
    private void setTags(String strCode, String strTags) {
        FTList lst;
        if (!FMine) {
            lst = new FTList(strCode);
            lst.setMine(false);
            lst.loadMetadata(true);
            lst.metadata.set("tags", strTags);
        } else {
            lst = fileLists.getItem(strCode);
            if (lst == null)
                return;
            lst.metadata.set("tags", strTags);
        }

        lst.saveMetadata();
    }


    /**
     * Appends each comma-separated tag that the list does not already have. Example: if the parser
     * yields "b" and "c" for old tags "a,b", hasTag finds "b" and skips it, and the result is
     * "a,b,c". A comma is added only when the old string is non-empty.
     */
    private void addTags(String strCode, String strTags) {
        FTList lst;
        if (!FMine) {
            lst = new FTList(strCode);
            lst.setMine(false);
            lst.loadMetadata(true);
        } else {
            lst = fileLists.getItem(strCode);
            if (lst == null)
                return;
        }

        String strOldTags = lst.metadata.get("tags");
        StringParser sp = new StringParser(strTags);
        while (sp.hasnext(',')) {
            String strTag = sp.GetToken(',');
            if (!hasTag(strOldTags, strTag)){
                if(!strOldTags.isEmpty())
                    strOldTags+=',';
                strOldTags+=strTag;
            }
        }

        lst.metadata.set("tags", strOldTags);

        lst.saveMetadata();
    }

    /**
     * Compares trimmed comma-separated entries, so "a, b" contains "b". An empty tag string splits
     * to a single empty entry, which matches only a blank tag.
     */
    private boolean hasTag(String strTags, String strTag) {
        for (String t : strTags.split(","))
            if (t.trim().equals(strTag.trim()))
                return true;
        return false;
    }

    /**
     * Docked layout: the title moves 25 px left, the action button moves to the top, and pinning
     * is disabled because it applies only to a floating window. The ±25 px shifts here and in
     * setFloating are relative, so the two calls have to alternate to keep the title in place.
     */
    public static void setNoFloat() {
        me.mnuFloat.setSelected(false);
        me.lblTittle.setLayoutX(me.lblTittle.getLayoutX()-25);
        AnchorPane.setTopAnchor(me.btnAction,0.0);
        me.btnAction.requestLayout();
        me.mnuPin.setDisable(true);
        me.imgHelp.setVisible(true);
    }

    public static void setFloating() {
        me.lblTittle.setLayoutX(me.lblTittle.getLayoutX()+25);
        AnchorPane.setTopAnchor(me.btnAction,42.0);
        me.btnAction.requestLayout();
        me.mnuFloat.setSelected(true);
        // The redraw is delayed by half a second.
        Tools.delayRun(.5,()->refresh());
        me.mnuPin.setDisable(false);
        me.imgHelp.setVisible(false);
        // Restores the check mark for the pinned state kept in WM.windows.
        if(WM.windows.getBoolean("|Lists", "pinned"))
            setPinned();
    }

    @FXML
    private void handleFloatWindow(ActionEvent event) {
        // The current window state decides the direction: a docked panel is detached and the
        // sidebar hidden, a floating one is re-attached.
        boolean Floating = !WM.isFloating("|Lists");

        if (Floating) {
            Log.debug("Lists::handleFloatWindow  Detaching");
            WM.detachSidebarTab("|Lists");
            Main.me.HideSideBar();
            if(WM.windows.getBoolean("|Lists", "pinned"))
                setPinned();
        } else {
            Log.debug("Lists::handleFloatWindow  Re-ataching");
            WM.attachSidebarTab("|Lists");
        }
        mnuFloat.setSelected(Floating);
    }

    @FXML
    private void handleSortRecent(ActionEvent event) {
        // Flips a global Status flag. While it is set, the display methods skip the name sort,
        // which leaves own lists in registry order and received lists newest-modified first.
        s.OrderListsRecent = !s.OrderListsRecent;
        mnuOrderRecent.setSelected(s.OrderListsRecent);
        refresh();
    }


    /**
     * Only sets the menu check mark; WM's pinned state is not changed.
     */
    public static void setPinned() {
        me.mnuPin.setSelected(true);
    }

    @FXML
    private void handlePinWindow(ActionEvent event) {
        boolean Pinned = !WM.isPinned("|Lists");

        if (Pinned) {
            Log.debug("Lists::handlePinWindow:  Pin it!");
            WM.setPinned("|Lists",true);
        } else {
            Log.debug("Lists::handlePinWindow:  Un-Pin it!");
            WM.setPinned("|Lists",false);
        }
        mnuPin.setSelected(Pinned);
    }

    /**
     * Queued on the FX thread; which view is drawn depends on FMine at the moment the task runs,
     * not when it was queued.
     */
    public static void refresh(){
        Platform.runLater(() -> {
            if(me.FMine)
                me.displayMyList();
            else
                me.displayReceivedList();
        });
    }

    /**
     * Replaces the contents with a copy of themselves so the ListView rebuilds every cell; nothing
     * is reloaded.
     */
    public static void refreshFast() {
        synchronized(lists) {
            List<String> lsts = new ArrayList<>();
            lsts.addAll(lists);
            lists.clear();
            lists.addAll(lsts);
        }
    }

    /**
     * Redraws the own-lists view whatever the Mine/Received toggle is set to.
     */
    public static void update() {
        Platform.runLater(() -> me.displayMyList());

    }

    /**
     * Rebuilds the model from the registry, keeping lists that pass the filter and collecting
     * their tags. With the "Updated" filter selected, lists are ordered newest "Date" first;
     * otherwise by name unless OrderListsRecent is set.
     */
    private void displayMyList() {
        lists.clear();

        setEspecialTags();

        for (FTList list : fileLists) {
            if(passFilter(list)){
                lists.add(list.getName());
                tags.addTags(list.metadata.get("tags"));
            }
        }
        if(FilterTags!=null && FilterTags.contains(Main.i18n.tr("Updated"))){
            Log.debug("... sorting by last updated");
            Collections.sort(lists, (String t, String t1) -> {
                FTList lst1 = fileLists.getItem(t);
                FTList lst2 = fileLists.getItem(t1);
                return lst2.metadata.getTimestamp("Date").compareTo(lst1.metadata.getTimestamp("Date"));
            }); 
        } else 
            if(!s.OrderListsRecent)
                Collections.sort(lists, new NameCompare());
        
        tagsFilter.setCustomTags(tags);
            
    }

    /**
     * Walks the home "list" folder and keeps only direct children, so files in subfolders are
     * skipped, whose path lacks "[FTDOWNLOAD]" and whose extension is ftlist. Each file is keyed
     * by Utils.getFilenameOnly and ordered newest modification time first. Metadata is loaded per
     * key for filtering and tag collection. An IOException is logged and leaves whatever was
     * collected before it.
     */
    private void displayReceivedList() {
        try {
            lists.clear();
            setEspecialTags();

            final HashMap<String, Long> hlists = new HashMap<>();
            final Path folder = new File(s.home + "list").toPath();
            Log.debug("...selecting lists from: " + folder.toString());

            Files.walkFileTree(folder, new SimpleFileVisitor<Path>() {
                @Override
                public FileVisitResult visitFile(Path child,BasicFileAttributes attrs) {
                    if (child.getParent().equals(folder) &&
                        !child.toString().contains("[FTDOWNLOAD]")) {
                        if(Utils.getFileExt(child.toString()).equals("ftlist"))
                            hlists.put(Utils.getFilenameOnly(child.toFile()), child.toFile().lastModified());
                    }
                    return FileVisitResult.CONTINUE;
                }
            });

            List<String> lkeys = new ArrayList<>(hlists.keySet());
            // o2 is compared with o1, so the order is descending and the most recently modified
            // file comes first.
            Collections.sort(lkeys, (String o1, String o2) -> hlists.get(o2).compareTo(hlists.get(o1)));

            for (String key : lkeys) {
                FTList lst = new FTList(key); 
                lst.loadMetadata(true);
                if(passFilter(lst)){
                    lists.add(key);
                    tags.addTags(lst.metadata.get("tags"));
                }
            }
            
            if(FilterTags!=null && FilterTags.contains(Main.i18n.tr("Updated"))){
                Log.debug("... sorting by last updated");
                // Reloads both lists' metadata on every comparison, since received lists are not
                // kept in memory.
                Collections.sort(lists, (String t, String t1) -> {
                    FTList lst1 = new FTList(t);
                    FTList lst2 = new FTList(t1);
                    lst1.loadMetadata(true);
                    lst2.loadMetadata(true);
                    return lst2.metadata.getTimestamp("Date").compareTo(lst1.metadata.getTimestamp("Date"));
                }); 
            } else 
                if(!s.OrderListsRecent)
                    Collections.sort(lists, new NameCompare());
            tagsFilter.setCustomTags(tags);
        } catch (IOException ex) {
            Log.error("displayReceivedList: Scan exception: " + ex);
        }
    }

    private void setupList() {
        lstLists.setItems(lists);
        // Every row is drawn through FXListCell.
        lstLists.setCellFactory((Object listView) -> {
                return new FXListCell();
            });

        // A double click opens the first selected list; an exception, such as
        // IndexOutOfBoundsException when nothing is selected, is only logged.
        lstLists.setOnMouseClicked(event -> {
                if (event.getClickCount() == 2) { //Checking double click
                    try {
                        String strName = lstLists.getSelectionModel().getSelectedItems().get(0).toString();
                        createTab(strName);
                    } catch (Exception ex) {
                        Log.error("Lists::double click error: " + ex.getMessage());
                    }
                }
            });

        // Multiple selection is what allows searching several lists and creating multi-lists.
        lstLists.getSelectionModel().setSelectionMode(SelectionMode.MULTIPLE);
    }

    private void setupMenus() {
        final MenuItem cmOpen = new MenuItem(Main.i18n.tr("Open"));
        cmOpen.setOnAction((ActionEvent e) -> {
            String strName = lstLists.getSelectionModel().getSelectedItems().get(0).toString();
            createTab(strName);
        });
        cmOpen.setStyle("-fx-font-weight: bolder;");
        final MenuItem cmEdit = new MenuItem(Main.i18n.tr("Edit"));
        cmEdit.setOnAction((ActionEvent e) -> {
            handleViewListAction(null);
        });
        final MenuItem cmDelete = new MenuItem(Main.i18n.tr("Delete"));
        cmDelete.setOnAction((ActionEvent e) -> {
            handleListDelete(null);
        });
        final MenuItem cmRename = new MenuItem(Main.i18n.tr("Rename"));
        cmRename.setOnAction((ActionEvent e) -> {
            handleRenameListAction(null);
        });
        final MenuItem cmRefresh = new MenuItem(Main.i18n.tr("Refresh"));
        cmRefresh.setOnAction((ActionEvent e) -> {
            handleRefreshAction(null);
        });
        final MenuItem cmMakeDefault = new MenuItem(Main.i18n.tr("Make Default"));
        cmMakeDefault.setOnAction((ActionEvent e) -> {
            handleMakeDefaultAction(null);
        });
        final MenuItem cmSetTags = new MenuItem(Main.i18n.tr("Set Tags"));
        cmSetTags.setOnAction((ActionEvent e) -> setListTags());

        // Each time the context menu opens, the items are set for the first selected list: Refresh
        // is disabled unless the list is cached and Edit is disabled for meta lists, while
        // Refresh, Edit and Make Default are hidden entirely for received lists.
        cmLists.showingProperty().addListener((ObservableValue<? extends Boolean> observable, Boolean oldValue, Boolean newValue) -> {
                if (newValue && lstLists.getSelectionModel().getSelectedItems().size()>0) {
                    String strName = lstLists.getSelectionModel().getSelectedItems().get(0).toString();

                    FTList lst = FMine ? fileLists.getItem(strName) : new FTList(strName);
                    if(lst != null){
                        cmRefresh.setDisable(!lst.isCached());
                        cmEdit.setDisable(lst.isMeta());
                    }
                    cmRefresh.setVisible(FMine);
                    cmEdit.setVisible(FMine);
                    cmMakeDefault.setVisible(FMine);
                }
            });

        // The action menu's Edit entry is enabled only while showing own lists.
        btnAction.showingProperty().addListener((ObservableValue<? extends Boolean> observable, Boolean oldValue, Boolean newValue) -> {
                if (newValue)
                    mnuEdit.setDisable(!FMine);
            });

        mnuOrderRecent.setSelected(s.OrderListsRecent);

        cmLists.getItems().addAll(cmOpen,cmEdit,cmDelete,cmRename,cmRefresh,cmMakeDefault,cmSetTags);
        lstLists.setContextMenu(cmLists);
    }

    /**
     * Puts the two pills in one toggle group. The listener re-selects the old toggle whenever a
     * click would leave none selected, so one pill is always active. Each change sets FMine,
     * stores 0 or 1 in Status.ListTabSelected, clears the search text, shows Edit and Multi only
     * for own lists, and redraws.
     */
    private void setupPillMenu() {
        final ToggleButton tb1 = new ToggleButton(Main.i18n.tr("Mine"));
        tb1.setId("tbMine");
        tb1.getStyleClass().add("left-pill");
        tb1.setTooltip(new Tooltip(Main.i18n.tr("All my Lists")));

        final ToggleButton tb2 = new ToggleButton(Main.i18n.tr("Received"));
        tb2.setId("tbReceived");
        tb2.getStyleClass().add("right-pill");
        tb2.setTooltip(new Tooltip(Main.i18n.tr("Lists from other Users")));

        tb1.setToggleGroup(group);
        tb2.setToggleGroup(group);

        group.selectedToggleProperty().addListener((ObservableValue<? extends Toggle> observable, Toggle oldValue, Toggle newValue) -> {
                if (newValue == null) {
                    group.selectToggle(oldValue);
                    return;
                }

                ToggleButton tb = (ToggleButton) newValue;
                Log.debug("FileLists:  selected Filter: " + tb.getId());
                FMine = tb.getId().equals("tbMine");
                s.ListTabSelected = FMine?0:1;
                searchField.setText("");
                btnEdit.setVisible(FMine);
                btnMeta.setVisible(FMine);
                Log.debug("... about to refresh list");
                refresh();
            });

        // The listener is already attached, so restoring the saved pill also runs it and queues
        // the first refresh.
        if (s.ListTabSelected==0)
            group.selectToggle(tb1);
        else
            group.selectToggle(tb2);

        hbButtons.getChildren().addAll(tb1, tb2);
    }

    private void setupFilter() {
        tagsFilter = new TagsFilter(Main.i18n.tr("Filter"));
        tagsFilter.setParent(pnlFilter);
        // Stores the filter's selected tags and redraws, so passFilter and the "Updated" ordering
        // pick them up.
        tagsFilter.setOnChanged((List<String> tags1) -> {
            Log.debug("Index:  Tags filter changed: %d tags",tags1.size());
            FilterTags = tags1;
            refresh();
        });
    }

    /**
     * Builds the built-in filter tags at the front of `tags`. For own lists it adds Multi List,
     * Cached and Dynamic; all three are hidden once any of them is selected, since they describe
     * exclusive kinds, and Multi List is also hidden while Checksum is selected. Checksum is
     * offered unless Multi List is selected, and Updated is always offered.
     */
    private void setEspecialTags() {
        tags.clear();
        if (FMine) {
            Boolean invisible = tagsFilter.contains(Main.i18n.tr("Multi List"))||
                                tagsFilter.contains(Main.i18n.tr("Cached"))||
                                tagsFilter.contains(Main.i18n.tr("Dynamic"));
            Tag tagMulti = new Tag();
            tagMulti.tag = Main.i18n.tr("Multi List");
            tagMulti.color = "#661A99";
            tagMulti.visible =  !invisible && !tagsFilter.contains(Main.i18n.tr("Checksum"));
            tagMulti.special=true;
            tags.add(tagMulti);
            
            
            Tag tagStatic = new Tag();
            tagStatic.tag = Main.i18n.tr("Cached");
            tagStatic.color = "#3B773D";
            tagStatic.special=true;
            tagStatic.visible =  !invisible;
            tags.add(tagStatic);
            
            Tag tagDynamic = new Tag();
            tagDynamic.tag = Main.i18n.tr("Dynamic");
            tagDynamic.color = "#192AC4";
            tagDynamic.special=true;
            tagDynamic.visible =  !invisible;
            tags.add(tagDynamic);
        }
        
        if (!tagsFilter.contains(Main.i18n.tr("Multi List"))) {
            Tag tagChecksum = new Tag();
            tagChecksum.tag = Main.i18n.tr("Checksum");
            tagChecksum.color = "#A86417";
            tagChecksum.special=true;
            tags.add(tagChecksum);
        }
        
        Tag tagUpdated = new Tag();
        tagUpdated.tag = Main.i18n.tr("Updated");
        tagUpdated.color = "#1645FF";
        tagUpdated.special=true;
        tags.add(tagUpdated);
    }

    /**
     * Every selected tag must match. "Updated" affects only ordering and is ignored here. Multi
     * List requires a meta list, Cached a cached list, Dynamic one that is neither cached nor
     * meta, and Checksum hasChecksum; any other tag must appear in the list's metadata "tags".
     * Example: [Cached, "music"] keeps only cached lists tagged "music".
     */
    private Boolean passFilter(FTList lst) {
        if (FilterTags == null || FilterTags.isEmpty())
            return true;


        String strTags = lst.metadata.get("tags");

        for(String tag:FilterTags) {
            if(tag.equals(Main.i18n.tr("Updated")))
                continue;
            if(tag.equals(Main.i18n.tr("Multi List"))) {
                if(!lst.isMeta())
                    return false;
            } else {
                if(tag.equals(Main.i18n.tr("Cached"))) {
                    if(!lst.isCached())
                        return false;                    
                } else {
                    if(tag.equals(Main.i18n.tr("Dynamic"))) {
                        if(lst.isCached() || lst.isMeta())
                            return false;
                    } else {
                        if(tag.equals(Main.i18n.tr("Checksum"))) {
                            if(!lst.hasChecksum)
                                return false;
                        } else {
                            if(!hasTag(strTags, tag))
                                return false;
                        }
                    }
                }
            }
        }
        return true;
    }

    /**
     * `me` is assigned first because the setup code and the static refresh reach the controller
     * through it. The refresh queued by setupPillMenu runs later on the FX thread, after
     * setupFilter has created tagsFilter.
     */
    @Override
    public void initialize(URL url, ResourceBundle rb) {
        me = this;
        setupList();
        setupPillMenu();
        setupMenus();
        setupFilter();

        refresh();
        
        btnAdd.setGraphic(new ImageView(new Image(getClass().getResourceAsStream("images/list_add.png"))));
        btnDelete.setGraphic(new ImageView(new Image(getClass().getResourceAsStream("images/list_delete.png"))));
        btnMeta.setGraphic(new ImageView(imgMeta));
        btnEdit.setGraphic(new ImageView(new Image(getClass().getResourceAsStream("images/editlist.png"))));

        searchField.setPromptText(Main.i18n.tr("Search lists"));
    }

    /**
     * Cells are reused, so text, graphic, tooltip and effect are cleared before each update. A
     * non-null item gets an FTListCell with width 304 - 72 = 232. Received lists get a fresh
     * FTList built from the name on every update.
     */
    class FXListCell extends ListCell<String> {
        @Override
        public void updateItem(String item, boolean empty) {
            super.updateItem(item, empty);

            setText(null);
            setGraphic(null);
            setTooltip(null);
            setEffect(null);

            if (item != null) {
                final double PANE_WIDTH = 304 - 72;
                FTList lst = FMine ? fileLists.getItem(item) : new FTList(item);
                setGraphic(new FTListCell(lst, FMine, PANE_WIDTH));
            }
        }
    }

    /**
     * Orders names case-insensitively, so "apple" sorts before "Banana".
     */
    public static class NameCompare implements Comparator<String> {
        @Override
        public int compare(String file1, String file2) {
            return file1.compareToIgnoreCase(file2);
        }
    }
}
