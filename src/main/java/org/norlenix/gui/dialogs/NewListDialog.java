/*
 * Drives a JavaFX dialog that creates or edits a file list. The user picks folders from a tree
 * browser or a network share, orders them and gives them aliases, then sets the name, description,
 * tags and options. The Create button either saves the list at once, or, when cached or in-place
 * is chosen, renders it with a progress callback that posts UI updates through Platform.runLater
 * and returns the abort flag. initialize stores the controller in the static me, so setupEdit,
 * abortLast and FolderCell act on the most recently loaded dialog. Help popovers appear after a
 * one-second hover over an info icon.
 */
package org.norlenix.gui.dialogs;

import garnono.Lists;
import garnono.Main;

import java.awt.MouseInfo;
import java.awt.Point;
import java.io.File;
import java.net.URL;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.ResourceBundle;

import javafx.application.Platform;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.event.ActionEvent;
import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.geometry.Insets;
import javafx.scene.Group;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.CheckBox;
import javafx.scene.control.ContextMenu;
import javafx.scene.control.Label;
import javafx.scene.control.ListCell;
import javafx.scene.control.ListView;
import javafx.scene.control.MenuItem;
import javafx.scene.control.ProgressIndicator;
import javafx.scene.control.SelectionMode;
import javafx.scene.control.Separator;
import javafx.scene.control.TextArea;
import javafx.scene.control.TextField;
import javafx.scene.control.Tooltip;
import javafx.scene.control.TreeItem;
import javafx.scene.control.TreeView;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.Pane;
import javafx.scene.layout.VBox;
import javafx.scene.text.Font;
import javafx.scene.text.FontWeight;
import javafx.stage.DirectoryChooser;

import org.controlsfx.control.PopOver;
import org.norlenix.core.model.Contacts;
import org.norlenix.core.model.FTList;
import org.norlenix.core.model.FileLists;
import org.norlenix.core.model.Options;
import org.norlenix.core.model.Status;
import org.norlenix.core.util.Log;
import org.norlenix.core.util.Utils;
import org.norlenix.gui.InputQuery;
import org.norlenix.gui.Tools;
import org.norlenix.gui.WindowManager;
import org.norlenix.gui.controls.FilePathTreeItem;
import org.norlenix.gui.controls.TagsField;

/**
 * FXML Controller class
 */
public class NewListDialog implements Initializable {

    /**
     * List being built or edited. checkListChange and setupEdit replace it, and the progress
     * lambdas read it through the instance, so a replacement changes which list they inspect.
     */
    private FTList list = new FTList();
    /**
     * Status singleton whose NetworkShares collection is edited by handleNetworkAction and by the
     * Remove item of the browser context menu.
     */
    private static final Status s = Status.getInstance();
    private static final FileLists l = FileLists.getInstance();
    final static WindowManager WM = WindowManager.getInstance();

    // Keep a pointer to 'this' in the static
    private static NewListDialog me;
    /**
     * Button images loaded once through the system class loader when the class is initialized, and
     * shared by every dialog instance.
     */
    public static Image imgUp = new Image(ClassLoader.getSystemResourceAsStream("garnono/images/up.png"));
    public static Image imgDown = new Image(ClassLoader.getSystemResourceAsStream("garnono/images/down.png"));
    public static Image imgNetwork = new Image(ClassLoader.getSystemResourceAsStream("garnono/images/16network.png"));
    public static Image imgRename = new Image(ClassLoader.getSystemResourceAsStream("garnono/images/16rename.png"));
    /**
     * Returned to the renderer from the progress callback; setAbort and abortLast set it, and each
     * Create click resets it.
     */
    private Boolean FAbort = false; // Escape window, abort the scanning
    private Boolean FEditMode = false;
    /**
     * Window key passed to WindowManager and used with allNewList. It is the bare marker for a new
     * list, and setupEdit sets it to the marker followed by the list name.
     */
    private String FID = "º";
    /**
     * Set when Create is clicked; the end-of-render callback measures the elapsed time from it.
     */
    private Timestamp FCreateStart;

    /* Fields */
    private final ObservableList<String> folders = FXCollections.observableArrayList();
    private final TagsField tagsField = new TagsField();

    /**
     * Dialogs keyed by FID; close removes this dialog's entry.
     */
    public static HashMap<String, NewListDialog> allNewList = new HashMap();

    /* Controls */
    @FXML
    private Label lblTitle;
    @FXML
    private TextField edName;
    @FXML
    private ListView lvFolders;
    @FXML
    private Button btnAdd, btnRename, btnDelete, btnCreate, btnUp, btnNetwork, btnDown;
    @FXML
    private CheckBox chkCache, chkDefault, chkChecksum, chkPlace;
    @FXML
    private ProgressIndicator progressIndicator;
    @FXML
    private Label lblProgress;
    @FXML
    private Label lblComplete;
    @FXML
    private TextArea edDescription;
    @FXML
    private ImageView imgHelpName;
    @FXML
    private TreeView browser;
    @FXML
    private Pane pnTags;

    /**
     * Tracks whether the tab is detached; floatWindow flips it after each attach or detach.
     */
    private Boolean Floating = false;

    final ContextMenu cmFolders = new ContextMenu();

    /**
     * Id of the help icon under the pointer, or empty when there is none. Clearing it cancels a
     * pending delayed popup and lets the same icon show help again.
     */
    private String FLastID = "";
    /**
     * One PopOver is reused for every help icon; createPopOver builds its content once, and
     * showInfo only swaps the label texts.
     */
    final PopOver pop = new PopOver();
    final Label lblHelpTitle = new Label();
    final Label lblHelpText = new Label();


    /**
     * Returns the controller set by the last initialize call, or null if no dialog has been loaded
     * yet.
     */
    public static NewListDialog getInstance() {
        return me;
    }


    @FXML
    private void handleCreateAction(ActionEvent event) {

        // The Create button also serves as Open. Its translated text decides the branch, so the
        // "Open" label set after a successful save or render makes the next click open the list
        // instead.
        if (btnCreate.getText().equals(Main.i18n.tr("Open"))) {
            // In-place lists are never registered through addList below, so they are opened by
            // their file name instead of by list name.
            if (!list.FInPlace) {
                Lists.OpenMyList(list.getName()); // Open List
            } else {
                Lists.OpenList(list.getListFileName(), "", false); // Open List
            }

            return;
        }

        // Blank names and names that fail the filename check stop here with a red message, before
        // any list state changes.
        final String strName = edName.getText().trim();
        if (strName.isEmpty() || !Utils.isValidFilename(strName)) {
            lblComplete.setStyle("-fx-text-fill: red");
            lblComplete.setText(Main.i18n.tr("Invalid List Name"));
            lblComplete.setVisible(true);
            return;
        }

        if (lvFolders.getItems().isEmpty()) {
            lblComplete.setStyle("-fx-text-fill: red");
            lblComplete.setText(Main.i18n.tr("List Must contain at least one folder"));
            lblComplete.setVisible(true);
            return;
        }

        // Disabled to block a second run. It is re-enabled by the save-only branch and by both the
        // error and success ends of the render callback.
        btnCreate.setDisable(true); // Disable -> Enable at end 
        FAbort = false;
        FCreateStart = Utils.now();  // Keep track of time
        // Runs before setName, so a typed name that differs from the current list's name gives a
        // fresh FTList copy instead of renaming the existing object.
        checkListChange();
        // Force it to Cached if it is in Place
        if (chkPlace.isSelected()) {
            chkCache.setSelected(true);
        }
        list.setName(strName);
        // Options and texts go into metadata before rendering, so the saved and broadcast list
        // carries them.
        list.metadata.set("cached", chkCache.isSelected());
        list.metadata.add("description", edDescription.getText());
        list.metadata.set("tags", tagsField.getTags());
        list.metadata.set("inplace", chkPlace.isSelected());
        // Checksum is recorded both as the hasChecksum flag and as metadata.
        if (chkChecksum.isSelected()) {
            Log.debug("NewListDialog: Calculate checksum selected: " + strName);
            list.hasChecksum = true;
            // This is to include in the first broadcast
            list.metadata.add("checksum", true);
        } else {
            list.hasChecksum = false;
        }

        // Render and save the list
        if (chkCache.isSelected() || chkPlace.isSelected()) {
            // Only the render path shows the spinner; the save-only path just reports success.
            progressIndicator.setVisible(true);
            lblComplete.setStyle("");
            lblComplete.setText(Main.i18n.tr("Rendering"));
            lblComplete.setVisible(true);

            // Force relative path
            list.FInPlace = chkPlace.isSelected();

            // The callback receives the folder count, the file count and an end flag, and returns
            // whether to abort. UI work is queued with Platform.runLater, but the return value
            // reads FAbort immediately, so an abort takes effect at the next progress call.
            list.setOnProgress((nFolders, nFiles, bEnd) -> {
                Platform.runLater(() -> {
                    if (bEnd) {

                        // Check for Errors
                        if (list.isCancelled()) {
                            // A cancelled render skips saving, reports ErrorMsg, refreshes the
                            // model and re-enables the button without switching it to Open.
                            if (list.ErrorMsg != null) {
                                Main.ErrorNotify(Main.i18n.tr("Error scanning: {0}. {1}", list.getName(), list.ErrorMsg));
                            }

                            progressIndicator.setVisible(false);
                            lblComplete.setText(Main.i18n.tr("Error scanning: {0}. {1}", list.getName(), list.ErrorMsg));
                            lblComplete.setStyle("-fx-text-fill: red");
                            lblComplete.setVisible(true);
                            // Update Model
                            Lists.refresh();
                            btnCreate.setDisable(false);
                            return;
                        }

                        // Save the List
                        final Boolean bSaved = list.save(true);

                        progressIndicator.setVisible(false);
                        if (bSaved) {
                            lblComplete.setText(Main.i18n.tr("List Render Complete"));
                        } else {
                            lblComplete.setText(Main.i18n.tr("Error saving: {0}. {1}", list.getName(), list.ErrorMsg));
                            lblComplete.setStyle("-fx-text-fill: red");
                        }
                        lblComplete.setVisible(true);
                        Tools.play(Options.getInstance().Sound.Queue);

                        // Calculate speed for info
                        int nSeconds = Utils.SecondsElapsed(FCreateStart);
                        if (nSeconds < 120) {
                            // A render that finishes within the same second would give 0 and make
                            // nFiles / nSeconds divide by zero.
                            if (nSeconds == 0) {
                                nSeconds = 1; // Prevent error (/0)
                            }
                            lblProgress.setText(Main.i18n.tr("Processed  {0} folders ({1} files) in {2} "
                                            + "seconds ({3} files per second)", nFolders, nFiles, nSeconds,
                                    nFiles / nSeconds));
                        } else {
                            // nSeconds / 60 is integer division, so the result is already
                            // truncated before Math.round; it is at least 2 in this branch, so the
                            // next division is safe.
                            int nMinutes = Math.round(nSeconds / 60);
                            int nFilesMinute = nFiles / nMinutes;
                            lblProgress.setText(Main.i18n.tr("Processed  {0} folders ({1} files) in {2} "
                                            + "minutes ({3} files per minute)", nFolders, nFiles, nMinutes, nFilesMinute));
                        }

                        // Update Model
                        Lists.refresh();
                        btnCreate.setDisable(false);
                        // Switching to Open makes the next click open the rendered list; changing
                        // any checkbox sets it back to Save.
                        btnCreate.setText(Main.i18n.tr("Open"));

                    } else {

                        // Update progress
                        lblProgress.setVisible(true);
                        lblProgress.setText(Main.i18n.tr("Processing  {0} folders ({1} files)", nFolders, nFiles));

                    }
                });
                // Check if should Abort
                return FAbort;
            });

            // Start rendering once the list is registered below (FileLists.save empties its files)
            Platform.runLater(() -> list.renderList(true));

        } else {

            // Just save it and return
            // First, they may be pending files from RESCAN
            list.delete(true);
            // Non-cached, non-in-place lists need no render, so success is reported right away.
            lblComplete.setStyle("");
            lblComplete.setText(Main.i18n.tr("List {0} was saved Succesfully", list.getName()));
            lblComplete.setVisible(true);
            btnCreate.setDisable(false);
            btnCreate.setText(Main.i18n.tr("Open"));

        }

        //Set as default
        if (chkDefault.isSelected()) {
            // Stores the list name as the default to send, under the "#default" contact entry.
            Log.debug("NewListDialog: Making NEW default list: " + strName);
            Contacts.getInstance().put("#default", "ListToSend", strName);
        }

        // Register the list, if there are folders
        if (list.directories.size() > 0 && !list.FInPlace) {
            // Only lists with folders that are not in-place are added to FileLists; in-place lists
            // stay off the sidebar.
            l.addList(list); // Add it if its a new one
            Lists.refresh();
        }

    }

    @FXML
    private void handleCloseAction(ActionEvent event) {
        // Close button delegates to close so that external callers and the button follow the same
        // path.
        close();
    }

    /**
     * Drops this dialog from allNewList and asks WindowManager to close the window keyed by FID,
     * which in edit mode includes the list name.
     */
    public void close() {

        allNewList.remove(FID);
        WindowManager.getInstance().close(FID);

    }// close

    @FXML
    private void handleAliasAction(ActionEvent event) {
        // Only the first selected share gets an alias; further selections are ignored.
        List<String> sel = getSelectedShares();
        if (sel.isEmpty()) {
            return;
        }
        final String strShare = sel.get(0); // First Selection only

        // Aliases live in list metadata under "alias-" plus the share path; FolderCell reads the
        // same key to show the alias beside the path.
        String strAlias = list.metadata.get("alias-" + strShare);

        // Query for new Alias, accept empty
        InputQuery.acceptEmpty(); // allow empty
        // The current alias, or null, is offered as the default; the callback runs only when the
        // user confirms.
        InputQuery.create(Main.i18n.tr("Enter Alias for Share: {0}", strShare),
                strAlias, (bOk, strNewAlias) -> {
                    if (bOk) {
                        Log.debug("NewListDialog::handleAliasAction  %s --> %s", strShare, strNewAlias);
                        // An empty answer removes the key, so the cell shows just the path again.
                        if (strNewAlias.isEmpty()) {
                            list.metadata.remove("alias-" + strShare);
                        } else {
                            list.metadata.set("alias-" + strShare, strNewAlias);
                        }
                        displayList(); // update
                    }
                });

    }

    @FXML
    private void handleAddFolderAction(ActionEvent event) {
        // Runs before adding, so folders go to a copy when the name field was changed.
        checkListChange(); // Update Name in Edit

        lblComplete.setText(""); // Make the message go away
        // Every selected tree item except the root is added, in selection order.
        for (String path : getSelectedFolders()) {
            list.addFolder(path);
        }
        displayList();
    }

    @FXML
    private void handleNetworkAction(ActionEvent event) {
        final DirectoryChooser dlg = new DirectoryChooser();
        dlg.setTitle(Main.i18n.tr("Choose a networked share"));

        // Returns null when the chooser is cancelled, and then nothing changes.
        final File netShare = dlg.showDialog(lblTitle.getScene().getWindow());
        if (netShare != null) {

            // Check for local Disk
            String unc = netShare.getAbsolutePath();
            // Paths with a drive letter, such as "C:\Data", have ':' at index 1 and are rejected.
            // UNC paths like "\\server\share" pass.
            if (unc.charAt(1) == ':') {
                Main.ErrorNotify(Main.i18n.tr("Please select a network shared folder"));
                return;
            }

            // A share already in NetworkShares is ignored completely and is not added to the list
            // again.
            if (s.NetworkShares.contains(unc)) {
                return; // Already present
            }

            // Else add it to the network collection
            s.NetworkShares.add(unc);
            // Also Add it to the list
            list.addFolder(unc);
            // Render it
            displayList();
            // The tree root is rebuilt so the new share shows in the browser.
            setupBrowser();  // Refresh also the tree View control
        }
    }

    @FXML
    private void handleRemoveFolderAction(ActionEvent event) {

        // Several folders can be removed at once because the list view uses multiple selection.
        ObservableList<String> selection = lvFolders.getSelectionModel().getSelectedItems();
        if (selection.isEmpty()) {
            return;
        }

        checkListChange();
        for (String strFolder : selection) {
            list.removeFolder(strFolder);
        }
        displayList();

    }

    /**
     * Replaces list with new FTList(list) whenever the trimmed field text differs from the list's
     * name; the new name is only applied later by handleCreateAction. For example, a list "Music"
     * with "Music 2" typed gets a new instance, and with "Music" typed it is left untouched.
     */
    private void checkListChange() {
        final String strName = edName.getText().trim();
        if (!list.getName().equals(strName)) {
            list = new FTList(list); // Restore last saved
        }
    }

    /**
     * Detaches a docked tab or re-attaches a floating one, then records the new state in both the
     * flag and WindowManager.
     */
    public void floatWindow() {
        if (!Floating) {
            WM.detachTab(FID);
        } else {
            WM.attachTab(FID);
        }

        Floating = !Floating;
        WM.setFloating(FID, Floating);
    }

    /**
     * Setup screen for edit
     *
     * @param lst
     * @return
     */
    public static NewListDialog setupEdit(FTList lst) {
        // Works on the static me, so it must be called after the FXML load has run initialize. The
        // passed list object is used directly, not copied.
        me.list = lst;
        me.FEditMode = true;
        me.lblTitle.setText(Main.i18n.tr("Edit List"));
        me.edName.setText(lst.getName());
        me.btnCreate.setText(Main.i18n.tr("Save"));
        me.displayList();
        me.chkCache.setSelected(lst.metadata.getBoolean("cached"));
        me.chkChecksum.setSelected(lst.hasChecksum != null && lst.hasChecksum);
        me.chkDefault.setSelected((Contacts.getInstance().get("#default", "ListToSend").equals(lst.getName())));
        // The edit window key gets the list name appended, which close later uses.
        me.FID = "º" + lst.getName();
        me.imgHelpName.setVisible(false); // Not on edit
        me.edDescription.setText(lst.metadata.get("description"));
        me.tagsField.setTags(lst.metadata.get("tags"));
        return me;
    }

    /**
     * Takes effect when the renderer next calls the progress callback and receives true.
     */
    public void setAbort(){
        FAbort = true;
    }

    /**
     * Aborts the render of the most recently initialized dialog; it does nothing before any dialog
     * is loaded.
     */
    public static void abortLast(){
        if (me != null) {
            me.setAbort();
        }
    }
    /**
     * Rebuilds the observable items by iterating the FTList's folders. Unless a render is running,
     * it also re-enables the button as Save.
     */
    private void displayList() {
        folders.clear();
        for (String folder : list) {
            folders.add(folder);
        }

        if (!list.isRendering()) {
            btnCreate.setDisable(false);
            btnCreate.setText(Main.i18n.tr("Save"));
        }
    }

    /**
     * Builds the browser context menu with one Remove item that deletes a network share from
     * NetworkShares.
     */
    private void setupMenus() {
        final MenuItem cmRemove = new MenuItem(Main.i18n.tr("Remove"));

        cmRemove.setOnAction(e -> {
            FilePathTreeItem sel = getSelectedFileTreeItem();
            if (sel != null) {
                String strPath = sel.getFullPath();
                // A trailing backslash is stripped before removal, so "\\server\share\" is removed
                // as "\\server\share".
                if (strPath.endsWith("\\")) {
                    strPath = strPath.substring(0, strPath.length() - 1);
                }
                Log.debug("Removing network path : " + strPath);
                s.NetworkShares.remove(strPath);
                setupBrowser();  // Always root
            }
        });

        cmRemove.setStyle("-fx-font-weight: bolder;");

        // Add Menuitems to the Menus
        cmFolders.getItems().addAll(cmRemove);

        // Only network shares can be removed
        cmFolders.setOnShowing(ev -> {
            FilePathTreeItem sel = getSelectedFileTreeItem();
            cmRemove.setDisable(!(sel != null && sel.isNetwork()));
        });

        // Add menu to the browser tree
        browser.setContextMenu(cmFolders);
    }

    /**
     * Binds the folders list to the view with FolderCell rendering and multiple selection, and
     * wires the Up and Down buttons.
     */
    private void setupList() {

        lvFolders.setItems(folders);
        lvFolders.setCellFactory((Object view) -> {

            return new FolderCell();
        });
        lvFolders.getSelectionModel().setSelectionMode(
                SelectionMode.MULTIPLE);

        btnUp.setOnAction((ActionEvent event) -> {
            List<String> selected = getSelectedShares();
            // Moves nothing when the first selected folder is already at position 0. Otherwise
            // each selected folder moves up one in selection order, so folders at 2 and 3 end up
            // at 1 and 2.
            if (0 < selected.size() && 0 < list.getFolderPosition(selected.get(0))) {
                for (String folder : selected) {
                    list.moveFolderUp(folder);
                }

                displayList();
                // displayList clears and refills the items, so the selection is re-applied by
                // value after the move.
                for (String folder : selected) {
                    lvFolders.getSelectionModel().select(folder);
                }
            }
            lvFolders.requestFocus();
        });

        btnDown.setOnAction((ActionEvent event) -> {
            lvFolders.requestFocus();

            List<String> selected = getSelectedShares();
            // Moves nothing when the last selected folder is already at the end of directories.
            if (0 < selected.size() && list.getFolderPosition(selected.get(selected.size() - 1)) < list.directories.size() - 1) {

                // Move the last ones first
                List<String> reverse = new ArrayList<>();
                // Reversing the order means the lower folder moves first. With folders at 1 and 2
                // of four, 2 moves to 3 and then 1 moves to 2, so neither swaps back with the
                // other.
                for (String folder : selected) {
                    reverse.add(0, folder);
                }

                for (String folder : reverse) {
                    list.moveFolderDown(folder);
                }

                displayList();
                for (String folder : selected) {
                    lvFolders.getSelectionModel().select(folder);
                }
            }
        });

    }// setupList

    /**
     * Each call installs a fresh root node, which also collapses any expanded branches.
     */
    private void setupBrowser() {
        browser.setRoot(FilePathTreeItem.getRootNode());
        browser.getSelectionModel().setSelectionMode(SelectionMode.MULTIPLE);
    }

    /**
     * Collects the full paths of the selected tree items, skipping the root and any item that is
     * not a FilePathTreeItem.
     */
    private List<String> getSelectedFolders() {
        List<String> result = new ArrayList<>();

        final ObservableList<FilePathTreeItem> selection = browser.getSelectionModel().getSelectedItems();
        if (selection.size() > 0) {
            for (TreeItem res : selection) {
                if (res.equals(browser.getRoot())) {
                    continue;
                }
                if (res instanceof FilePathTreeItem) {
                    result.add(((FilePathTreeItem) res).getFullPath());
                }

            }
        }
        return result;
    }

    /**
     * Returns the first selected tree item, or null when nothing is selected.
     */
    private FilePathTreeItem getSelectedFileTreeItem() {

        final ObservableList<FilePathTreeItem> selection = browser.getSelectionModel().getSelectedItems();
        if (selection.size() > 0 && selection.get(0) instanceof FilePathTreeItem) {
            return selection.get(0);
        } else {
            return null;
        }

    }

    /**
     * Copies the selection into a new list, because displayList changes the live selection while
     * the move loops run.
     */
    private List<String> getSelectedShares() {
        List<String> result = new ArrayList();

        final ObservableList<String> selection = lvFolders.getSelectionModel().getSelectedItems();
        if (selection.size() > 0) {
            for (String res : selection) {
                result.add(res);
            }
        }

        return result;
    }

    @FXML
    private void handleInfoExit(MouseEvent event) {
        // Remove info when leaving Info icons
        Log.debug("Info Exit: last = %s", FLastID);
        // Clearing the id cancels the delayed popup scheduled on enter, if it has not fired yet.
        FLastID = "";
    }

    @FXML
    private void handleInfoEnter(MouseEvent event) {
        final Node node = (Node) event.getSource();
        final String info = node.getId();

        // Avoid flooding
        if (pop.isShowing() && info.equals(FLastID)) {
            return;
        }

        // A new icon id schedules the popup after one second. When the delay ends, doInfoEnter
        // reads FLastID, not the id captured here.
        if (!info.equals(FLastID)) {
            FLastID = info;
            Tools.delayRun(1.0, () -> {
                if (!FLastID.isEmpty()) {
                    doInfoEnter(node);
                }
            });
        }
    }

    /**
     * Maps the hovered icon's id to a title and text; any other id shows nothing.
     */
    private void doInfoEnter(Node node) {
        final String info = FLastID;
        switch (info) {
            case "HelpTitle":
                showInfo(node, " " + Main.i18n.tr("Create New List"), Main.i18n.tr("Create a new Files List to share your files with your friends and the Community.\n"
                        + "You may create as many lists as you want to share in different rooms, for single users or contact groups."));
                break;
            case "HelpName":
                showInfo(node, " " + Main.i18n.tr("Name of the List"), Main.i18n.tr("Give your list a significant name that reflects the contents of your list.\n"
                        + "You don't need to include your user name in there as the system will do it for you."));
                break;

            case "HelpDefault":
                showInfo(node, " " + Main.i18n.tr("Default List"), Main.i18n.tr("The default list is the one that will be sent when no other list is configured for that room,\n"
                        + "user or contact group.  You can change it anytime in preferences"));
                break;

            case "HelpFolders":
                showInfo(node, " " + Main.i18n.tr("List Folders"), Main.i18n.tr("You can have as many folders as you want for your list.  They can be in different drives also."));
                break;

            case "HelpAdd":
                showInfo(node, " " + Main.i18n.tr("Add a Folder"), Main.i18n.tr("You will be able to select a folder in your system to add to your list.\nAll sub-folders below it will be added automatically."));
                break;
            case "HelpDelete":
                showInfo(node, " " + Main.i18n.tr("Delete a folder"), Main.i18n.tr("This will delete the selected folder from your list."));
                break;

            case "HelpCache":
                showInfo(node, " " + Main.i18n.tr("Cache List"), Main.i18n.tr("If not cached, all list are created dynamically when requested. While this is great to \n"
                        + "keep your lists always updated, it is not ideal in many cases.  If you have a large list with\n"
                        + " over 10k files, creating it every time will hinder performance and eat your resources.\n"
                        + "Thus, in some cases it is better to have it created just once and update it manually\n"
                        + "(by Refreshing it) as needed."));
                break;

            case "HelpChecksum":
                showInfo(node, " " + Main.i18n.tr("Checksum calculation"), Main.i18n.tr("For each file, a verification value will be calculated.\n"
                        + "This will allow to compare files, improve reliability of transfers, etc\n"
                        + "Warning:  This option will considerably slow down the list creation process"));
                break;
            case "HelpDescription":
                showInfo(node, " " + Main.i18n.tr("List Description"), Main.i18n.tr("You can Optionally provide a short description of the contents of your list."));
                break;

            case "HelpTags":
                showInfo(node, " " + Main.i18n.tr("Tags"), Main.i18n.tr("They help categorize and filter your content. Use preferably the suggested tags."));
                break;                

            case "HelpPlace":
                showInfo(node, " " + Main.i18n.tr("Placing the list next to the data"), Main.i18n.tr("It will store the cached list above the first shared folder.\n"
                        + "So you can open it when the media is present\n"
                        + "and it will NOT appear on the Lists sidebar."));
                break;

            default:
                break;
        }
    }// doInfoEnter

    /**
     * Builds the popover once: a title pane, a separator and the text label in a padded VBox, with
     * auto-hide on.
     */
    private void createPopOver() {
        Group g = new Group();
        VBox vb = new VBox();

        Pane pane = new Pane();
        pane.setStyle("-fx-background-color: -fx-color;");
        pane.getChildren().add(lblHelpTitle);
        lblHelpTitle.setStyle("-fx-font-size: 18; -fx-font-weight: 400;");
        lblHelpText.setStyle("-fx-text-fill: black;");
        Separator sep = new Separator();

        vb.getChildren().addAll(pane, sep, lblHelpText);

        vb.setPadding(new Insets(6.0, 6.0, 6.0, 6.0));
        g.getChildren().addAll(vb);
        pop.setContentNode(g);
        pop.setAutoHide(true);

        // Event
        pop.setOnHidden(e -> {
            // Without this reset, handleInfoEnter would treat the same icon as already handled and
            // never show its help again.
            FLastID = ""; // Allow to reshow on same control
        });
    } // createPopOver

    /**
     * Show the requested message
     *
     * @param node
     * @param strTitle
     * @param strText
     */
    private void showInfo(Node node, String strTitle, String strText) {
        // The popover is placed at the pointer's screen position, read through AWT, rather than at
        // the node's bounds.
        final Point p = MouseInfo.getPointerInfo().getLocation();

        lblHelpTitle.setText(strTitle);
        lblHelpText.setText(strText);

        pop.show(node, p.x, p.y);
    }

    @Override
    public void initialize(URL url, ResourceBundle rb) {
        // Each load overwrites the static me, so static helpers and every FolderCell target the
        // newest dialog.
        me = this;
        FAbort = false;
        // A new dialog starts with the bare marker as its key; setupEdit adds the list name.
        FID = "º"; // Not valid list
        setupList();

        setupBrowser();
        setupMenus();
        displayList();

        btnAdd.setGraphic(new ImageView(
                new Image(getClass().getResourceAsStream("/garnono/images/16folder_add.png"))));
        btnDelete.setGraphic(new ImageView(
                new Image(getClass().getResourceAsStream("/garnono/images/16folder_delete.png"))));

        // Images
        btnUp.setGraphic(new ImageView(imgUp));
        btnDown.setGraphic(new ImageView(imgDown));
        btnRename.setGraphic(new ImageView(imgRename));
        btnNetwork.setGraphic(new ImageView(imgNetwork));

        // Tooltips for buttons
        btnUp.setTooltip(new Tooltip(Main.i18n.tr("Move selected shares UP")));
        btnDown.setTooltip(new Tooltip(Main.i18n.tr("Move selected shares DOWN")));
        btnNetwork.setTooltip(new Tooltip(Main.i18n.tr("Add a Network share")));
        btnRename.setTooltip(new Tooltip(Main.i18n.tr("Give an Alias for the selected File Share")));

        // Focus is requested after a short delay.
        Tools.delayRun(0.2, () -> {
            edName.requestFocus();
        });

        chkDefault.setTooltip(new Tooltip(Main.i18n.tr("Check to have this list be sent if there is no other defined in room or user.")));
        // The default box starts checked only while fewer than four lists exist; with 3 lists it
        // is checked, with 4 it is not.
        chkDefault.setSelected((FileLists.getInstance().count() < 4)); // make first list default

        // Help Popup
        createPopOver();

        // Add listeners to controls
        // At changes, show the Create button
        chkDefault.selectedProperty().addListener((valueModel, oldValue, newValue) -> {
            // Any option change turns an Open button back into an enabled Save, except during a
            // render.
            if (!list.isRendering()) {
                btnCreate.setDisable(false);
                btnCreate.setText(Main.i18n.tr("Save"));
            }
        });

        chkCache.selectedProperty().addListener((valueModel, oldValue, newValue) -> {
            if (!list.isRendering()) {
                btnCreate.setDisable(false);
                btnCreate.setText(Main.i18n.tr("Save"));
            }
        });

        chkChecksum.selectedProperty().addListener((valueModel, oldValue, newValue) -> {
            if (!list.isRendering()) {
                btnCreate.setDisable(false);
                btnCreate.setText(Main.i18n.tr("Save"));
            }
        });

        chkPlace.selectedProperty().addListener((valueModel, oldValue, newValue) -> {
            if (!list.isRendering()) {
                btnCreate.setDisable(false);
                btnCreate.setText(Main.i18n.tr("Save"));
            }
        });

        // TagField
        tagsField.setParent(pnTags);

    }

    /**
     * Static cell class that still reads the controller through me, so aliases come from the most
     * recently loaded dialog's list.
     */
    static class FolderCell extends ListCell<String> {

        @Override
        public void updateItem(String item, boolean empty) {
            // Text and graphic are reset first, so a reused cell that becomes empty shows nothing
            // from its earlier item.
            super.updateItem(item, empty);
            setText(item);
            setGraphic(null);

            if (item != null) {
                // A new Image is loaded from the resource on every update of a non-empty cell.
                final ImageView iView = new ImageView(
                        new Image(getClass().getResourceAsStream(
                                "/garnono/images/folder_go.png")));

                // When an alias exists, the cell shows the path followed by the alias in
                // parentheses.
                if (me.list.metadata.tagExists("alias-" + item)) {
                    setText(String.format("%s  (%s)", item, me.list.metadata.get("alias-" + item)));
                }

                setFont(Font.font("Segoe UI", FontWeight.BOLD, 18));
                setGraphic(iView);

            } // if
        }
    }// FolderCell

}  // NewListDialog Class
