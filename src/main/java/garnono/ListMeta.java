/*
 * Drives a window that lists the file lists one peer shares, optionally within a channel. setup
 * must run after initialize has stored the instance in me, because it writes through that static
 * field and then calls refresh, which rebuilds the observable names from metaList.lists and
 * updates the header label. Choosing a name either opens one of your own lists or queues a remote
 * list in listsRequests and calls getList. getList first connects a file client, then, through its
 * onServerReady callback, re-enters itself to send one queued request at a time. A completed
 * transfer opens the downloaded list on the FX thread.
 */
package garnono;

import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.ResourceBundle;

import javafx.application.Platform;
import javafx.beans.value.ObservableValue;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.event.ActionEvent;
import javafx.event.Event;
import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.ListCell;
import javafx.scene.control.ListView;
import javafx.scene.control.SelectionMode;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.input.MouseEvent;
import javafx.util.Callback;

import org.norlenix.core.model.FTList;
import org.norlenix.core.model.FileLists;
import org.norlenix.core.model.Status;
import org.norlenix.core.network.client.P2PFileClient;
import org.norlenix.core.network.files.DownloadManager;
import org.norlenix.core.network.files.FileTransfer;
import org.norlenix.core.util.Log;
import org.norlenix.gui.WindowManager;
import org.norlenix.gui.controls.FTListCell;

public class ListMeta implements Initializable {

    /**
     * Holds the most recently initialized controller; the static setup writes into it, so the
     * window must be loaded before setup runs.
     */
    public static ListMeta me;

    /**
     * Display names in the same order as metaList.lists; handleChooseAction and the cell factory
     * map a name back to its list with indexOf, so a duplicate name always resolves to its first
     * occurrence.
     */
    private final ObservableList<String> lists = FXCollections.observableArrayList();
    final Image imgCheck = new Image(getClass().getResourceAsStream("images/16checksum2.png"));
    final static DownloadManager DM = DownloadManager.getInstance();
    static final WindowManager WM = WindowManager.getInstance();

    private FTList metaList;
    private String FChannel;
    /**
     * True when the shown lists are the local user's own; it decides between opening and
     * downloading, and which nick the header shows.
     */
    private Boolean FMine;

    @FXML
    private ListView lvLists;
    @FXML
    private Label lblInfo;
    @FXML
    private Button btnChoose;

    P2PFileClient client;

    /**
     * First-in, first-out queue of lists waiting to be requested; getList sends the head only when
     * the client is logged in and not busy.
     */
    List<FTList> listsRequests = new ArrayList<>();

    @FXML
    private void handleChooseAction(ActionEvent event) {
        // Double-clicks call this with a null event, so it relies only on the current selection.
        if (lvLists.getSelectionModel().getSelectedItems().isEmpty()) {
            Main.MessageNotify(Main.i18n.tr("Please select a list first"), 3.0);
            return;
        }
        String strName = lvLists.getSelectionModel().getSelectedItems().get(0).toString();

        if (FMine) {
            Log.debug("ListMeta: choosing %s to Open (is mine)", strName);
            Lists.OpenMyList(strName);
        } else {
            Log.debug("ListMeta: choosing %s %s to Download as List", metaList.metadata.get("Author"), strName);
            // A name's position in lists equals its list's position in metaList.lists because
            // refresh adds names in list order.
            FTList lst = metaList.lists.get(lists.indexOf(strName));

            // If a window for this author's list is already open, activate brings it forward and
            // no download is queued.
            if (WM.activate("&" + metaList.metadata.get("Author") + " " + strName)) {
                return;
            }

            // 1024 * 100 = 102400 files; above that the user gets a memory warning instead of the
            // progress notice, but the list is still queued below.
            if (lst.metadata.getInt("nFiles") > 1024 * 100) {
                Main.MessageNotify(Main.i18n.tr("This list is VERY large and will take significant memory resources"));
            } else {
                Main.MessageNotify(Main.i18n.tr("Downloading List: {0}", lst.metadata.get("Author") + " " + strName), 5.0);
            }
            listsRequests.add(lst);
            getList();
        }
    }

    @FXML
    private void handleCloseAction(ActionEvent event) {
        // These windows are keyed by the list name prefixed with %.
        WindowManager.getInstance().close("%" + metaList.getName());
    }

    public static void setup(FTList lst, String chan, Boolean mine) {
        me.metaList = lst;
        me.FChannel = chan;
        me.FMine = mine;
        Log.debug("ListMeta::setup  number of lists: %d", lst.lists.size());
        // refresh runs before the ownership check, so every entry is shown at first and unshared
        // entries disappear when the deferred removals below run.
        me.refresh();
        
        if (mine) {
            for (final FTList list : lst.lists) {
                FileLists fileLists = FileLists.getInstance();
                // Own lists take their metadata from the currently shared list of the same name.
                FTList fl = fileLists.getItem(list.getName());
                if (fl != null) {
                    list.metadata = fl.metadata;
                } else {
                    // remove lists that are no longer shared
                    Platform.runLater(() -> {
                        // The removal is posted with runLater because removing from lst.lists
                        // inside the for loop would change the collection while it is being
                        // iterated.
                        lst.lists.remove(list);
                        me.refresh();
                    });
                }
            }
        }
        
    }

    public void refresh() {
        // Also called on every width change of the list view, so the cells are rebuilt at the new
        // width.
        lists.clear();

        for (final FTList list : metaList.lists) {
            lists.add(list.getName());
        }

        // A null channel is turned into an empty string so the isEmpty check below works.
        if (FChannel == null) {
            FChannel = "";
        }

        String strAuthor = (FMine ? Status.getInstance().getNick() : metaList.metadata.get("Author"));
        if (FChannel.isEmpty()) {
            lblInfo.setText(Main.i18n.tr("{0} is Sharing {1} lists", strAuthor, metaList.lists.size()));
        } else {
            lblInfo.setText(Main.i18n.tr("{0} is Sharing {1} lists in #{2}", strAuthor, metaList.lists.size(), FChannel));
        }
    }

    private void getList() {
        // On the first call or after a dropped session, a new client is created and the method
        // returns; queued requests are sent later from onServerReady.
        if (client == null || !client.isLogged()) {
            client = DM.getFileClient(metaList.metadata.get("Author"), metaList.metadata.get("IP"), metaList.metadata.get("LocalIP"), metaList.metadata.getInt("Port"), metaList.metadata.get("flags"), 200);

            // A client that is not even connecting means the peer could not be reached; the queued
            // request stays in listsRequests.
            if (!client.isConnecting()) {
                Main.MessageNotify(Main.i18n.tr("Can NOT connect to get files from {0}", metaList.metadata.get("Author")));
                return;
            }
 
            client.setFuture(new P2PFileClient.FileTransferFuture() {
                @Override
                public void onTransferError(FileTransfer transfer) {
                    if (transfer != null) {
                        Log.error("ListMeta::Download transfer error: " + transfer.errorMessage);
                    }
                }

                @Override
                public void onTransferComplete(FileTransfer transfer) {
                    Log.debug("ListMeta::Download  User: %s,  file complete: %s", transfer.peerId, transfer.filename);
                    Main.setTransfersDirty();
                    
                    // Opening a list builds UI, so the transfer callback posts it to the FX
                    // thread.
                    Platform.runLater(() -> {
                        Lists.OpenList(transfer.filename, FChannel, false);
                    });
                }

                @Override
                public void onServerReady() {
                    // Each ready signal re-enters getList, which now finds a logged-in client and
                    // sends the next queued request.
                    getList();
                }
            });
            return;
        }
        
        // At most one request is sent per call; with an empty queue or a busy client, the download
        // manager is asked to process its local queue for this author instead.
        if (!listsRequests.isEmpty() && !client.isBusy()) {
            FTList lst = listsRequests.get(0);
            listsRequests.remove(0);
            Log.debug("ListMeta::Download  Requesting list " + lst.getName());
            client.requestListName(FChannel,  lst.getName());
        } else {
            DM.checkLocalQueue(metaList.metadata.get("Author"), client);
        }
    }

    private void setupList() {

        lvLists.setItems(lists);
        lvLists.setCellFactory(new Callback<ListView<String>, ListCell<String>>() {
            @Override
            public ListCell<String> call(ListView<String> listView) {
                return new FXListCell();
            }
        });
        lvLists.setOnMouseClicked((Event event) -> {
            // A double-click acts like the Choose button; exceptions are logged so they do not
            // escape the mouse handler.
            if (((MouseEvent) event).getClickCount() == 2) {
                try {
                    handleChooseAction(null);
                } catch (Exception ex) {
                    Log.error("handleAddListAction error: " + ex.getMessage());
                }
            }
        });

        lvLists.getSelectionModel().setSelectionMode(SelectionMode.SINGLE);
    }

    @Override
    public void initialize(URL url, ResourceBundle rb
    ) {
        me = this;

        btnChoose.setGraphic(new ImageView(new Image(getClass().getResourceAsStream("images/hand_property.png"))));
        
        setupList();

        // Width changes trigger refresh so each cell recomputes PANEL_WIDTH from the new width.
        lvLists.widthProperty().addListener((ObservableValue<? extends Number> observable, Number oldValue, Number newValue) -> refresh());

    }

    class FXListCell extends ListCell<String> {

        @Override
        public void updateItem(String item, boolean empty) {
            super.updateItem(item, empty);
            // Cells are reused, so all content is cleared first; an empty cell must not keep an
            // earlier list's graphic.
            setText(null);
            setGraphic(null);
            setTooltip(null);
            if (item == null) {
                return;
            }

            // Maps the displayed name back to its list by index, relying on the parallel order
            // that refresh keeps.
            FTList lst = metaList.lists.get(lists.indexOf(item));
            if (lst != null) {
                
                lst.loadMetadata(true);
                
                // The panel is 20 pixels narrower than the view; for example, a 300-pixel view
                // gives a 280-pixel panel.
                double PANEL_WIDTH = lvLists.getWidth() - 20;
                setGraphic(new FTListCell(lst, false, PANEL_WIDTH));

            }
        }
    }
}
