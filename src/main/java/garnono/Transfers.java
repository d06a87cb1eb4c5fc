/*
 * Runs the transfers view: a JavaFX table of the FileTransfer objects held by DM, a
 * download/upload speed area chart, seven filter pill buttons and the action and context menus.
 * The table shows the static list transfers, which holds Transfer wrappers. refreshTransfers
 * rebuilds that list from DM for the current filter in FFilter. A one-second timer calls refresh,
 * which adds newly needed rows, drops at most one obsolete row, re-reads flagged rows and redraws
 * the chart. The public transfer event methods push their work onto the FX thread, and the static
 * save, restore and restartTransfers persist transfers and history and revive unfinished
 * downloads.
 */
package garnono;

import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.ResourceBundle;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ConcurrentHashMap;

import javafx.application.Platform;
import javafx.beans.value.ObservableValue;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.scene.Node;
import javafx.scene.chart.AreaChart;
import javafx.scene.chart.XYChart.Data;
import javafx.scene.chart.XYChart.Series;
import javafx.scene.control.Button;
import javafx.scene.control.CheckMenuItem;
import javafx.scene.control.ContextMenu;
import javafx.scene.control.Label;
import javafx.scene.control.Menu;
import javafx.scene.control.MenuButton;
import javafx.scene.control.MenuItem;
import javafx.scene.control.ProgressBar;
import javafx.scene.control.SelectionMode;
import javafx.scene.control.SeparatorMenuItem;
import javafx.scene.control.TableCell;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableColumn.SortType;
import javafx.scene.control.TableView;
import javafx.scene.control.Toggle;
import javafx.scene.control.ToggleButton;
import javafx.scene.control.ToggleGroup;
import javafx.scene.control.Tooltip;
import javafx.scene.control.cell.PropertyValueFactory;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.AnchorPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.StackPane;
import javafx.scene.paint.Paint;
import javafx.scene.text.Font;
import javafx.scene.text.FontWeight;
import javafx.scene.text.Text;
import javafx.stage.WindowEvent;

import org.norlenix.core.model.Contacts;
import org.norlenix.core.model.Options;
import org.norlenix.core.model.Rooms;
import org.norlenix.core.model.Status;
import org.norlenix.core.model.User;
import org.norlenix.core.network.files.DownloadManager;
import org.norlenix.core.network.files.FileTransfer;
import org.norlenix.core.network.files.FileTransfer.SpeedPoint;
import org.norlenix.core.network.files.FileTransfer.TransferStatus;
import org.norlenix.core.network.server.P2PFileServer;
import org.norlenix.core.others.FileUtils;
import org.norlenix.core.util.FastCrypt;
import org.norlenix.core.util.Log;
import org.norlenix.core.util.TagValues;
import org.norlenix.core.util.Utils;
import org.norlenix.core.util.Zlib;
import org.norlenix.gui.IconImage;
import org.norlenix.gui.InputQuery;
import org.norlenix.gui.InputYesNo;
import org.norlenix.gui.Tools;
import org.norlenix.gui.Transfer;
import org.norlenix.gui.WindowManager;
import org.norlenix.gui.controls.MultiComboBox;

//-----------------------------------------------------------------
public class Transfers implements Initializable
{
   // Model Objects
   private static final ObservableList<Transfer> transfers = FXCollections.observableArrayList();

   // Internal Shared Objects
  public static Transfers me;
   /**
    * Singletons are held in static fields so that the static save, restore, restartTransfers and
    * setFloating can use them without an instance; me itself is assigned in initialize.
    */
   private static final Status s = Status.getInstance();
   private static final Options o = Options.getInstance();
   static final Rooms rooms = Rooms.getInstance();
   static final Contacts contacts = Contacts.getInstance();
   static final DownloadManager DM = DownloadManager.getInstance();
   static final WindowManager WM = WindowManager.getInstance();

   // Misc vars
   private Boolean Floating = false;

   // Images
   private final Image imgFolder = new Image(getClass().getResourceAsStream("images/16folder.png"));
   /**
    * Icons are loaded once per controller from resources next to this class; imgList and imgFolder
    * are reused for every list or folder row by NameFormatCell.
    */
   private final Image imgList = new Image(getClass().getResourceAsStream("images/16lists.png"));
   private final Image imgListMeta = new Image(getClass().getResourceAsStream("images/16list-meta.png"));
   private final Image imgClear    = new Image(getClass().getResourceAsStream("images/bin2.png"));

   // =====================================================================================
   // Instance variables associated with GUI components must be declared here
   @FXML
   private HBox hbButtons;
   @FXML
   private HBox hbStats;
   /**
    * Its items are bound to the static transfers list in setupTableView, with multiple selection,
    * so every action reads the selection model rather than a single row.
    */
   @FXML
   private TableView tbFiles;
   @FXML
   private TableColumn tcName;
   @FXML
   private TableColumn tcSize;
   @FXML
   private TableColumn tcStatus;
   @FXML
   private TableColumn tcSpeed;
   @FXML
   private TableColumn tcEstimated;
   @FXML
   private TableColumn tcStarted;
   @FXML
   private TableColumn tcEnded;
   @FXML
   private TableColumn tcElapsed;
   @FXML
   private TableColumn tcBytes;
   @FXML
   private TableColumn tcUser;
   @FXML
   private TableColumn tcFolder;
   /**
    * initialize sets this chart's data to ulSeries and dlSeries once; refreshSpeedGraph then
    * rewrites Y values of existing points in place instead of replacing the series.
    */
   @FXML
   private AreaChart acSpeed;
   /**
    * Its height is written to the GUI tags by saveGUI and forced back for one layout pass by
    * restoreGUI.
    */
   @FXML
   private AnchorPane paneSpeed;
   @FXML
   private AnchorPane paneTop;
   @FXML
   private MenuButton actMenu;
   @FXML
   private Menu mnuQueue;
   @FXML
   private Menu mnuUser;
   @FXML
   private Menu mnuFile;
   @FXML
   private MenuItem mnuAbort;
   @FXML
   private MenuItem mnuPause;
   @FXML
   private MenuItem mnuContinue;
   /**
    * handleCloseServer reads this check item's new state on each click, so it both shows and
    * drives whether the file server is open.
    */
   @FXML
   private CheckMenuItem chkCloseServer;
   /**
    * mnuFloat mirrors the Floating flag, and mnuPin is enabled only while the view is detached.
    */
   @FXML
   private CheckMenuItem mnuFloat;
   @FXML
   private CheckMenuItem mnuPin;
   @FXML
   private Label lblInfo;
   @FXML
   private Label lblTotal;
   @FXML
   private Button btnClear;

   /**
    * Set only by handleResetColumns; while true, saveGUI returns at once so the blanked
    * transfersGUI is not overwritten when the view closes.
    */
   private boolean FNoSave = false; // Don't save UI prefs

   /**
    * Raw Series objects are kept so that points can be reused across ticks; both are named on each
    * graph refresh because the names are translated at that point.
    */
   private final javafx.scene.chart.XYChart.Series dlSeries = new Series();
   private final javafx.scene.chart.XYChart.Series ulSeries = new Series();

   /**
    * Keyed by user name and filled lazily by getAvatar; entries are only ever added here, so each
    * user's avatar image is created once per controller.
    */
   private final HashMap<String, Image> avatarCache = new HashMap<>();

   /**
    * Groups the seven pill buttons so that at most one is selected; setupPillMenu adds a listener
    * that turns any selection change into setFilter.
    */
   final ToggleGroup group = new ToggleGroup();
   /**
    * Holds the id of the selected pill. It decides which rows isNeededTransfer, shouldRemove and
    * refreshTransfers keep, what clearTab clears, whether an abort removes from history, and how
    * the date cells format.
    */
   private String FFilter = "tbAll";

   // For remembering sort column when switching filters
   TableColumn oldsortcolumn = null;
   /**
    * Together with oldsortcolumn, this stores the sort in place before the History pill was
    * selected; refreshTransfers restores it, once, on the next rebuild for a different pill.
    */
   SortType oldst = null;

   // Context menu
   final ContextMenu cmTransfers = new ContextMenu();

   // Main GUI Timer
   private static Timer ticktimer = null;

// =====================================================================================
// Actions
// =====================================================================================
   @FXML
   private void handleTransferAbort(ActionEvent event)
   {
      // The live selection is copied before any abort, because doHandleAbort can call
      // refreshTransfers, which clears the table items and with them the selection the loop would
      // otherwise be walking.
      ObservableList<Transfer> selection = tbFiles.getSelectionModel().getSelectedItems();

      if (selection.size() == 0) return;

      List<Transfer> selected = new ArrayList<>();
      for (Transfer trf : selection) {
         selected.add(trf);
      }

      // Abort these transfers...
      for (Transfer trf : selected) {
         // Only rows whose transfer is no longer active are redrawn here; transfers still running
         // are left for the timer, which redraws them because doHandleAbort sets FNeedRefresh.
         doHandleAbort(trf.getTransfer());
         if (!trf.getTransfer().isActive()) {
            refreshRow(trf);
         }
      }
   }

   // Perform an abort
   private void doHandleAbort(org.norlenix.core.network.files.FileTransfer transfer)
   {
      // A Transfer row can wrap a null FileTransfer, so a null argument is ignored rather than
      // dereferenced below.
      if (transfer == null) return;

      // A paused transfer still holding a client has its client file reset before the abort flags
      // are set.
      if (transfer.isPaused() && (transfer.client != null)) {
         transfer.client.resetFile();
      }

      // This chooses between two outcomes. A transfer in a running, paused, queued or connecting
      // state is only marked aborted and stays listed. Any other transfer is removed from DM, and
      // its file may be deleted from disk. The context menu uses the same test to label the item
      // Abort or Remove.
      Boolean abortable = transfer.isActive() || transfer.isPaused() || transfer.isQueued() || transfer.isConnecting();
      if (abortable) {
         transfer.FAbort = true;
         transfer.errorMessage = Main.i18n.tr("Aborted");
         Log.debug("Transfers: Aborting transfer: " + transfer.filename);
         DM.setTransferAborted(transfer);
         transfer.FNeedRefresh = true;
      } else {
         Log.debug("Transfers: Removing transfer: " + transfer.filename);
         if (transfer.client != null) {
            transfer.client.closeFile();
         }
         // Finished, sent and skipped files stay on disk; anything else being removed, such as an
         // errored or aborted partial download, is deleted, recursively for folders.
         boolean keepOnDisk = transfer.isComplete() || transfer.isSent() || (transfer.status == TransferStatus.tsSKIPPED);
         if (keepOnDisk) {
            Log.debug("Transfers: Keeping file on disk: " + transfer.filename);
         } else if (transfer.isFolder) {
            FileUtils.deleteFolder(new File(transfer.filename));
         } else {
            FileUtils.delete(new File(transfer.filename), true);
         }

         // On the History pill the entry is dropped from DM's history; on every other pill it is
         // dropped from the current transfers.
         if (FFilter.equals("tbHist")) {
            DM.removeHistory(transfer);
         } else {
            DM.removeTransfer(transfer);
         }

         refreshTransfers();
      }
   }

   // -----------------------------------------------------------------------------------------------
   @FXML
   private void handleTransferPause(ActionEvent event)
   {
      // The copy from getSelectedTransfers is used, and transfers without a client are skipped,
      // because the pause is sent as a request over that client.
      for (Transfer trf : getSelectedTransfers()) {
         FileTransfer transfer = trf.getTransfer();
         if (transfer == null || transfer.client == null) {
            continue;
         }
         transfer.FPause = true;
         // The transfer's own tags travel with request code 812; FPause is set first so the local
         // state is already paused when DM.setTransferPaused runs.
         transfer.client.sendRequest(812, transfer.tags);
         Log.debug("Transfers: Pausing transfer: " + transfer.filename);
         DM.setTransferPaused(transfer);
         refreshRow(trf);
      }
   }

   // -----------------------------------------------------------------------------------------------
   @FXML
   private void handleTransferContinue(ActionEvent event)
   {
      // Each selected non-null transfer is handed to DM.ContinueTransfer, whatever its state; the
      // context menu only disables this item for complete, active or sent transfers.
      for (Transfer trf : getSelectedTransfers()) {
         FileTransfer transfer = trf.getTransfer();
         if (transfer == null) {
            continue;
         }
         DM.ContinueTransfer(transfer);
         refreshRow(trf);
      }
   }

   // -----------------------------------------------------------------------------------------------
   @FXML
   private void handleClearCompleted(ActionEvent event)
   {
      // Iterating the ConcurrentHashMap's values does not throw ConcurrentModificationException
      // even if DM.removeTransfer changes that map inside the loop; the table is rebuilt once at
      // the end rather than per removal.
      ConcurrentHashMap<Integer, FileTransfer> t = DM.getTransfers();
      for (FileTransfer ft : t.values()) {
         if ((ft.status == TransferStatus.tsCOMPLETED) || (ft.status == TransferStatus.tsSKIPPED)) {
            DM.removeTransfer(ft);
         }
      }
      refreshTransfers();
   }

   // -----------------------------------------------------------------------------------------------
   @FXML
   private void handleClearTab(ActionEvent event)
   {
      clearTab();
   }

   // -----------------------------------------------------------------------------------------------
   @FXML
   private void handleClearErrored(ActionEvent event)
   {
      // Errored and aborted entries are grouped together here, matching the tbErr pill in
      // isNeededTransfer and refreshTransfers.
      ConcurrentHashMap<Integer, FileTransfer> t = DM.getTransfers();
      for (FileTransfer ft : t.values()) {
         if ((ft.status == TransferStatus.tsERROR) || (ft.status == TransferStatus.tsABORTED)) {
            DM.removeTransfer(ft);
         }
      }
      refreshTransfers();
   }

   // -----------------------------------------------------------------------------------------------
   @FXML
   private void handleClearHistoryAction(ActionEvent event)
   {
      // The history list is cleared only after the user confirms in the dialog; the callback then
      // rebuilds the table so the History pill shows it empty.
      InputYesNo.create(Main.i18n.tr("Are you sure you want to Clear History permanently?"), getStage(), (yes) -> {
         if (yes) {
            DM.getHistory().clear();
            refreshTransfers();
         }
      });
   }

   // -----------------------------------------------------------------------------------------------
   @FXML
   private void handleQueueUp(ActionEvent event)
   {
      // Only the first selected row moves. With a locally queued transfer at position 3, the entry
      // at 2 becomes 3 and this one becomes 2, and both status texts are rebuilt to show the new
      // numbers.
      Transfer trf = getSelectedTransfer();
      if (trf == null) {
         return;
      }
      FileTransfer transfer = trf.getTransfer();
      if (transfer == null) {
         return;
      }

      if (transfer.status == TransferStatus.tsQUEUED_LOCAL) {
         // Position 1 is already the top of the local queue, so only positions of 2 or more look
         // for a neighbour above.
         if (transfer.queuePosition >= 2) {

            // Find the other QUEUED item above this one
            ConcurrentHashMap<Integer, FileTransfer> t = DM.getTransfers();
            for (FileTransfer ft : t.values()) {
               if ((ft.status == TransferStatus.tsQUEUED_LOCAL) && (ft.queuePosition == transfer.queuePosition - 1)) {
                  ft.queuePosition++;
                  ft.statusText = Main.i18n.tr("Queued ({0})", ft.queuePosition);
                  transfer.queuePosition--;
                  transfer.statusText = Main.i18n.tr("Queued ({0})", transfer.queuePosition);
                  refreshRow(trf);
                  // The neighbour's row is found by scanning the displayed list, since DM's map
                  // holds FileTransfer objects and not the Transfer wrappers the table uses.
                  refreshRow(getTransfer(ft));
                  return;
               }
            }
         }
      }
   }

   /**
    * Linear search of the displayed rows by FileTransfer.equals; it returns null when the current
    * filter does not show that transfer.
    */
   private Transfer getTransfer(FileTransfer ft)
   {
      for (Transfer tran : transfers) {
         if (tran.getTransfer().equals(ft)) {
            return tran;
         }
      }
      return null;
   }

   // -----------------------------------------------------------------------------------------------
   @FXML
   private void handleQueueDown(ActionEvent event)
   {
      // Each selected, locally queued transfer swaps with the entry one position below it, if
      // there is one. Selected rows are processed in selection order, so two adjacent selected
      // rows can swap back and forth within one call.
      for (Transfer trf : getSelectedTransfers()) {
         FileTransfer transfer = trf.getTransfer();
         if (transfer == null) {
            continue;
         }
         if (transfer.status == TransferStatus.tsQUEUED_LOCAL) {

            // Find the other QUEUED item below this one
            ConcurrentHashMap<Integer, FileTransfer> t = DM.getTransfers();
            for (FileTransfer ft : t.values()) {
               if ((ft.status == TransferStatus.tsQUEUED_LOCAL) && (ft.queuePosition == transfer.queuePosition + 1)) {
                  ft.queuePosition--;
                  ft.statusText = Main.i18n.tr("Queued ({0})", ft.queuePosition);
                  transfer.queuePosition++;
                  transfer.statusText = Main.i18n.tr("Queued ({0})", transfer.queuePosition);
                  refreshRow(trf);
                  refreshRow(getTransfer(ft));
                  // The break ends the search after the first neighbour found, so each selected
                  // transfer moves at most one place per click.
                  break;
               }
            }
         }
      }
   }

   // -----------------------------------------------------------------------------------------------
   @FXML
   private void handleQueueForceStart(ActionEvent event)
   {
      // Force start applies only to transfers in tsQUEUED_LOCAL; other statuses are logged and
      // skipped.
      for (Transfer trf : getSelectedTransfers()) {
         FileTransfer transfer = trf.getTransfer();
         if (transfer == null) {
            continue;
         }
         Log.debug("Transfers: Force queue Start for: %s, status =%s", transfer.filename, transfer.status);
         if (transfer.status != TransferStatus.tsQUEUED_LOCAL) {
            continue;
         }
         DM.ContinueTransfer(transfer);
         // FNeedRefresh makes the next timer tick redraw the row, since no refreshRow is called
         // here.
         transfer.FNeedRefresh = true;
      }
   }

   // -----------------------------------------------------------------------------------------------
   @FXML
   private void handleQueueRemove(ActionEvent event)
   {
      // Unlike doHandleAbort, this removes entries from DM without touching files on disk or
      // closing any client.
      for (Transfer trf : getSelectedTransfers()) {
         FileTransfer transfer = trf.getTransfer();

         if (transfer == null) {
            continue;
         }

         DM.removeTransfer(transfer);
      }
      refreshTransfers();
   }

   // -----------------------------------------------------------------------------------------------
   @FXML
   private void handleQueueClear(ActionEvent event)
   {
      // Only entries in the local queue state are removed; the table is rebuilt once afterwards.
      ConcurrentHashMap<Integer, FileTransfer> t = DM.getTransfers();
      for (FileTransfer ft : t.values()) {
         if (ft.status == TransferStatus.tsQUEUED_LOCAL) {
            DM.removeTransfer(ft);
         }
      }
      refreshTransfers();
   }

   // -----------------------------------------------------------------------------------------------
   @FXML
   private void handleUserAddContact(ActionEvent event)
   {
      // Builds a multi-select popup with one label per contact group, each carrying a Boolean user
      // data value that says whether the row's user is in that group. When the popup is confirmed,
      // the user is added to every checked group and removed from every unchecked one, and can
      // also be sent a friend request.
      Transfer trf = getSelectedTransfer();
      if (trf == null) {
         return;
      }

      String contact = trf.getUser();

      MultiComboBox mcbList = new MultiComboBox(lblInfo.getParent());
      List<Label> lstLists = new ArrayList<>();

      for (String list : s.ContactGroups) {
         Label lblList = new Label(list);
         ImageView iView = new ImageView(new Image(getClass().getResourceAsStream("/garnono/images/group.png")));

         // The Boolean stored as user data is the check state; the close handler reads the same
         // field back.
         lblList.setUserData(contacts.isInGroup(list, contact));
         iView.setOpacity(0.7);
         lblList.setGraphic(iView);
         lstLists.add(lblList);
      }

      mcbList.setCheck(Main.i18n.tr("Follow"), Main.i18n.tr("Click to ask permission to know when they connect or change state"));
      //custom onNew (button)
      mcbList.setOnButton(Main.i18n.tr("New Group"), () -> {
         mcbList.Hide();
         InputQuery.create(Main.i18n.tr("Enter the New Group's name"), getStage(), (bOk, strList) -> {
            if (bOk) {
               contacts.addToGroup(strList, contact);
               // ContactsList.refresh is deferred to the FX thread because the dialog callback's
               // thread is not known here.
               Platform.runLater(() -> {
                  ContactsList.refresh();
               });
            }
         });
      });

      // Groups are listed case-insensitively sorted by label text, using NameLabelComparator.
      Collections.sort(lstLists, new NameLabelComparator());
      mcbList.setDataList(lstLists);
      mcbList.Show();
      mcbList.setOkButton();
      mcbList.setOnClose((blnFollow) -> {
         // AutoSave is switched off before the loop of group edits, and contacts.save is called
         // once after it.
         contacts.AutoSave = false;
         mcbList.Hide();
         List<Label> lstAll = mcbList.getAllDataList();
         for (Label item : lstAll) {
            if ((Boolean) item.getUserData()) {
               contacts.addToGroup(item.getText(), contact);
            } else {
               contacts.removeFromGroup(item.getText(), contact);
            }
         }
         contacts.save();
         // The Follow check is passed to the close handler as blnFollow; a friend request is sent
         // only when it is ticked.
         if (blnFollow) {
            s.nodeClient.RequestFriend(contact);
         }
         ContactsList.refresh();
      });
   }

   // -----------------------------------------------------------------------------------------------
   @FXML
   private void handleUserMessage(ActionEvent event)
   {
      Transfer trf = getSelectedTransfer();
      if (trf == null) {
         return;
      }
      String strUser = trf.getUser();
      // Opens a message to the row's user with text naming the file; Utils.getFilename strips the
      // path first.
      Messages.SendMessage(strUser, Main.i18n.tr("About {0}", Utils.getFilename(trf.getName())));
   }

   // -----------------------------------------------------------------------------------------------
   @FXML
   private void handleUserKick(ActionEvent event)
   {
      Transfer trf = getSelectedTransfer();
      if (trf == null) {
         return;
      }
      String strUser = trf.getUser();
      // Disconnects the user from the local file server with a second argument of 0; kick-and-ban
      // does the same and then bans.
      P2PFileServer.getInstance().disconnect(strUser, 0);
   }

   // -----------------------------------------------------------------------------------------------
   @FXML
   private void handleUserKickBan(ActionEvent event)
   {
      Transfer trf = getSelectedTransfer();
      if (trf == null) {
         return;
      }
      String strUser = trf.getUser();
      P2PFileServer.getInstance().disconnect(strUser, 0);
      User.Ban(strUser);
   }

   // -----------------------------------------------------------------------------------------------
   @FXML
   private void handleQueueAddLocally(ActionEvent event)
   {
      Log.debug("Transfers: QUEUE Add Locally  not implemented?");
   }

   // -----------------------------------------------------------------------------------------------
   @FXML
   private void handleUserGetList(ActionEvent event)
   {
      Transfer trf = getSelectedTransfer();
      if (trf == null) {
         return;
      }
      String strUser = trf.getUser();
      Main.AskForList(strUser);
   }

   // -----------------------------------------------------------------------------------------------
   @FXML
   private void handleFileOpen(ActionEvent event)
   {
      // Only the first selected row is opened. The method first picks a path, then dispatches on
      // the file extension, and the table's double-click calls it with a null event.
      Transfer transfer = getSelectedTransfer();
      if (transfer == null) return;

      boolean isMine = transfer.getTransfer().isMine();
      String filename = transfer.getTransfer().filename;

      if (!transfer.getTransfer().isFolder) {
         // For a single file still downloading or not present locally, downloadPath replaces
         // filename when it is set, so the partial file is opened.
         if (transfer.getTransfer().isDownloading() || !transfer.getTransfer().isHere()) {
            Log.debug("... transfer is in Progress");
            if (transfer.getTransfer().downloadPath != null) {
               filename = transfer.getTransfer().downloadPath;
            }
         }
      }

      // Both filename and downloadPath can be null, so nothing is opened in that case.
      if (filename == null) return;

      Log.debug("Transfers: opening : %s,  isHere=%s", filename, transfer.getTransfer().isHere());

      // =====================
      if (transfer.getTransfer().isFolder) {
         // For an incoming folder that is not finished, the containing directory of downloadPath
         // is opened instead.
         if ((transfer.getTransfer().isDownloading() || !transfer.getTransfer().isHere()) && !transfer.getTransfer().isMine()) {
            filename = Utils.getFilepath(transfer.getTransfer().downloadPath);
         }
         File f = new File(filename);
         Tools.open(f.getAbsolutePath());

         // ====================================
      } else if (filename.toLowerCase().endsWith(".ftlist") || filename.toLowerCase().endsWith(".ftmeta")) {
         // Extension checks use the lower-cased name, so ".FTLIST" and ".ftlist" both open in the
         // list viewer; list files with "mine" in the path open as the user's own list.
         String strList = Utils.getFilenameOnly(filename);
         if (filename.contains("mine")) {
            Lists.OpenMyList(strList);
         } else {
            Lists.OpenList(filename, "", false);
         }

      } else if (filename.toLowerCase().endsWith(".ftlog")) {
         Main.me.OpenLog(filename);

         // =============================
      } else if (filename.toLowerCase().endsWith(".ftsounds")) {
         Main.me.InstallSounds(filename);

         //========================
      } else if (filename.toLowerCase().endsWith(".ftpreset")) {
         Main.me.InstallPreset(filename);

         //========================
      } else if (filename.toLowerCase().endsWith(".ftbot")) {
         Main.me.InstallBot(filename);

         //==== other types  =======
      } else {
         // Any other extension goes to Tools.open, as in handleViewTransfersLog.
         Tools.open(filename);
      }
   }

   // -----------------------------------------------------------------------------------------------
   @FXML
   private void handleFileDelete(ActionEvent event)
   {
      // The selection is copied before the dialog, because the confirmation callback runs later,
      // when the selection may have changed.
      List<Transfer> stransfers = getSelectedTransfers();
      int n = stransfers.size();

      if (n == 0) {
         return;
      }
      String selected;
      // The prompt names the file when one row is selected, and shows a count such as "3 selected
      // elements" for more.
      if (n > 1) {
         selected = Main.i18n.tr("{0} selected elements", n);
      } else {
         selected = Utils.getFilename(stransfers.get(0).getName());
      }

      InputYesNo.create(Main.i18n.tr("Are you sure you want to Delete {0} from disk?", selected), (result) -> {
         if (result) {
            for (Transfer trf : stransfers) {
               FileTransfer transfer = trf.getTransfer();

               if (transfer == null) {
                  continue;
               }

               String filename = transfer.filename;
               Log.debug("... deleting filename=%s, status=%s", filename, transfer.status);

               // The path is chosen the same way as in handleFileOpen, so a file still downloading
               // is deleted at its downloadPath.
               if (!transfer.isFolder) {
                  if (transfer.isDownloading() || !transfer.isHere()) {
                     Log.debug("... transfer is in Progress");
                     if (transfer.downloadPath != null) {
                        filename = transfer.downloadPath;
                     }
                  }
               }

               // Active transfers are skipped with a notice; only inactive ones are deleted from
               // disk and from DM.
               if (transfer.isActive()) {
                  Main.MessageNotify(Main.i18n.tr("{0} is still in progress, Abort first to delete", filename), getStage());
                  continue;
               }

               File f = new File(filename);
               if (transfer.isFolder) {
                  FileUtils.deleteFolder(f);
                  DM.removeTransfer(transfer);
                  refreshTransfers();
               } else {
                  // A missing single file gives an error notice and leaves its entry in DM;
                  // folders are deleted and removed without an existence check.
                  if (f.exists()) {
                     f.delete();
                     DM.removeTransfer(transfer);
                     refreshTransfers();
                  } else {
                     Main.ErrorNotify(Main.i18n.tr("Delete: File NOT found: {0}", filename), getStage());
                  }

               }
            }
         }
      });
   }

   // -----------------------------------------------------------------------------------------------
   @FXML
   private void handleFileLocate(ActionEvent event)
   {
      // Opens the directory that holds the selected file, using downloadPath for transfers still
      // downloading or not present locally.
      Transfer transfer = getSelectedTransfer();
      if (transfer == null) return;

      String filename = transfer.getTransfer().filename;
      if (transfer.getTransfer().isDownloading() || !transfer.getTransfer().isHere()) {
         filename = transfer.getTransfer().downloadPath;
      }
      if (filename == null) return;
      File f = new File(filename);
      Tools.open(f.getParentFile().getAbsolutePath());
   }

  @FXML
  private void handleCloseServer(ActionEvent event) {
      // The check item's new state decides the action: checked closes the file server and
      // unchecked reopens it, each with a notice.
      if (chkCloseServer.isSelected()) {
           P2PFileServer.getInstance().closeServer();
          Main.MessageNotify(Main.i18n.tr("File server was CLOSED"), getStage(), 5.0);
      } else {
          P2PFileServer.getInstance().openServer();
          Main.MessageNotify(Main.i18n.tr("File server is back online"), getStage(), 5.0);
      }
  }

   // -----------------------------------------------------------------------------------------------
   @FXML
   private void handleFloatWindow(ActionEvent event)
   {
      floatWindow();
   }

   public void floatWindow() {
       // Floating is toggled first, and the branch then detaches or re-attaches the "|Transfers"
       // tab to match.
       Floating = !Floating;

      if (Floating) {
         Log.debug("Transfers::handleFloatWindow  Detaching");
         // After detaching, the pin item is enabled and, if the window settings record it as
         // pinned, checked again.
         WM.detachTab("|Transfers");
         me.mnuPin.setDisable(false);
         if (WM.windows.getBoolean("|Transfers", "pinned")) setPinned();
         paneTop.requestFocus();
      } else {
         Log.debug("Transfers::handleFloatWindow  Re-ataching");
         WM.attachTab("|Transfers");
         me.mnuPin.setDisable(true);
      }
      mnuFloat.setSelected(Floating);
      WM.setFloating("|Transfers", Floating);
   }

   public static void setFloating()
   {
      // Marks the controller as floating and sets the same menu state that floatWindow sets on
      // detach, but without calling detachTab; me must already be set by initialize.
      me.Floating = true;
      me.mnuFloat.setSelected(true);
      if (WM.windows.getBoolean("|Transfers", "pinned")) setPinned();
      me.mnuPin.setDisable(false);
   }

   // -----------------------------------------------------------------------------------------------
   public static void setPinned()
   {
      me.mnuPin.setSelected(true);
   }

   // -----------------------------------------------------------------------------------------------
   @FXML
   private void handlePinWindow(ActionEvent event)
   {

      // The new pin state is the inverse of what WM reports, and the check item is set to match
      // afterwards.
      boolean Pinned = !WM.isPinned("|Transfers");

      if (Pinned) {
         Log.debug("Transfers::handlePinWindow:  Pin it!");
         WM.setPinned("|Transfers", true);
      } else {
         Log.debug("Transfers::handlePinWindow:  Un-Pin it!");
         WM.setPinned("|Transfers", false);
      }
      mnuPin.setSelected(Pinned);
   }

   // -----------------------------------------------------------------------------------------------
   @FXML
   private void handleResetColumns(ActionEvent event)
   {
      // transfersGUI is blanked so that restoreGUI finds no col0-Name and keeps the layout
      // defaults; FNoSave stops close from saving over it.
      FNoSave = true;
      s.transfersGUI = "";
      Main.MessageNotify(Main.i18n.tr("Default values will be restored when you open transfers again"), getStage());
   }

   // -----------------------------------------------------------------------------------------------
   @FXML
   private void handleViewTransfersLog(ActionEvent event)
   {
      Tools.open(Status.getInstance().home + "Transfers.log");// open in default application
   }

// =====================================================================================
// Methods 
// =====================================================================================	
   // Refreshes GUI after a delay, to avoid possible transfers being added at the same time
   public void refreshDelay()
   {
      Tools.delayRun(1.0, this::refreshTransfers);
   }

   // -----------------------------------------------------------------------------------------------
   private Boolean isNeededTransfer(FileTransfer ft)
   { // Checks if an existing FileTransfer is needed in Filtered view

      // Skip it if we have it in Model already
      for (Transfer transfer : transfers) {
         // Rows are matched by comparing the row number string with the transfer id, so a transfer
         // already shown is never added twice.
         if (transfer.getNum().equals(ft.id.toString())) {
            return false;
         }
      }

      // Now, check if we need it
      switch (FFilter) {
         // For the All pill any transfer not yet shown is needed; the other cases test the status.
         case "tbAll":
            return true;
         case "tbActive":
            return ft.isActive();
         case "tbDL":
            // The Downloads pill keeps running downloads and list downloads, plus completed
            // transfers that were received rather than sent.
            return ((ft.status == TransferStatus.tsDOWNLOADING)
                    || (ft.status == TransferStatus.tsLISTDOWNLOADING)
                    || (((ft.status == TransferStatus.tsCOMPLETED) && !ft.isSent())));
         // The Uploads pill mirrors Downloads: running uploads and list uploads, plus completed
         // transfers that were sent.
         case "tbUL":
            return ((ft.status == TransferStatus.tsUPLOADING)
                    || (ft.status == TransferStatus.tsLISTUPLOADING)
                    || (((ft.status == TransferStatus.tsCOMPLETED) && ft.isSent())));
         case "tbComp":
            return (ft.status == TransferStatus.tsCOMPLETED);
         case "tbErr":
            return (ft.status == TransferStatus.tsERROR)
                    || (ft.status == TransferStatus.tsABORTED);
         case "tbHist":
            return false;   // History is handled separately
      }
      // An unknown filter id adds nothing.
      return false;
   }

   // -----------------------------------------------------------------------------------------------
   private Boolean shouldRemove(FileTransfer ft)
   { // Checks if an existing FileTransfer is still needed

      // Each case is the negation of the matching isNeededTransfer condition, so a row leaves a
      // pill as soon as its status stops matching; All and History remove nothing.
      switch (FFilter) {
         case "tbAll":
            return false;
         case "tbActive":
            return !ft.isActive();
         case "tbDL":
            return !(((ft.status == TransferStatus.tsDOWNLOADING)
                    || (ft.status == TransferStatus.tsLISTDOWNLOADING))
                    || (((ft.status == TransferStatus.tsCOMPLETED) && !ft.isSent())));
         case "tbUL":
            return !(((ft.status == TransferStatus.tsUPLOADING)
                    || (ft.status == TransferStatus.tsLISTUPLOADING))
                    || (((ft.status == TransferStatus.tsCOMPLETED) && ft.isSent())));
         case "tbComp":
            return (ft.status != TransferStatus.tsCOMPLETED);
         case "tbErr":
            return !((ft.status == TransferStatus.tsERROR)
                    || (ft.status == TransferStatus.tsABORTED));
         case "tbHist":
            return false;   // History is handled separately
      }
      return false;
   }

   // -----------------------------------------------------------------------------------------------
   private void refresh()
   {
      // Don't do anything unless we're the current tab, or we're floating
      if (!Floating && (!WM.isMainWindowVisible())) {
         return;
      }

      // Don't add new connections to Completed, Errored or History tabs
      switch (FFilter)
      {
         // On the Completed, Errored and History pills the whole tick ends here. No rows are
         // added, removed or redrawn, the labels and speed graph are not updated, and no zero
         // speed samples are added; those lists change only through refreshTransfers.
         case "tbComp":
         case "tbErr":
         case "tbHist":
            return; // Don't add new stuff here
      }

      // General Refresh only for other tabs  (leaving the filters)
      synchronized (transfers)
      {
         // This is the same lock taken by refreshTransfers and findGUITransfer, so adding and
         // removing rows cannot interleave with a rebuild or a find-or-add.
         for (FileTransfer ft : DM.getTransfers().values())
         {
            // If we haven't got this transfer yet, then add it
            if (isNeededTransfer(ft))
            {
               // A newly added row is filled in at once by refreshRow so that it does not appear
               // with empty elapsed, speed or status values.
               Transfer transfer = new Transfer(ft.id, ft);
               transfers.add(transfer);
               refreshRow(transfer);
            }
         }

         // Remove obsolete ones
         for (Transfer transfer : transfers)
         {
            // Only the first obsolete row is removed on each tick; with three obsolete rows, the
            // table empties them over three seconds.
            if (shouldRemove(transfer.getTransfer()))
            {
               transfers.remove(transfer);
               // Stopping right after remove also means that rows after the removed one are not
               // checked for needRefresh on this tick.
               break;   // Only one removal at a time!
            }
            // needRefresh on the FileTransfer decides whether the row is recomputed; abort, force
            // start and the event methods set FNeedRefresh to request it.
            if (transfer.getTransfer().needRefresh())
            {
               refreshRow(transfer);
            }
         }
      }

      // The info label shows DM's summary text, and the total counts the rows currently shown, not
      // all transfers in DM.
      lblInfo.setText(DM.getTransfersInfo());
      lblTotal.setText(Main.i18n.tr("Total : {0}",transfers.size()));
      refreshSpeedGraph();

      // Add an empty speed sample on every tick
      SpeedPoint sp = new SpeedPoint(Utils.now(), 0);
      // One zero-size point stamped now is added to both tracks on each tick. A bucket that spans
      // idle seconds then still ends at a later time, so its computed speed falls toward zero
      // instead of keeping the last block's rate.
      DM.ulSpeedTrack(sp);
      DM.dlSpeedTrack(sp);
   }

  // -----------------------------------------------------------------------------------------------
  private void refreshRow(Transfer transfer)
  {
      try
      {
          // All display values are derived from the FileTransfer on each call; the Transfer only
          // stores the formatted results.
          FileTransfer ft = transfer.getTransfer();

          // 1. Elapsed time
          int secs;
          // Missing start or end times of a finished transfer are filled with now, which changes
          // the FileTransfer itself, so a later call gives the same elapsed time.
          if (!ft.isActive())
          {
              if (ft.started == null)
                  ft.started = Utils.now();
              if (ft.ended == null)
                  ft.ended = Utils.now();
              secs = Utils.SecondsElapsed(ft.started, ft.ended);
          }
          else
          {
              secs = (ft.started == null ? 0 : Utils.SecondsElapsed(ft.started));
          }

          // Seconds are split into hours, minutes and seconds; 3725 s gives mins 62 and hours 1,
          // formatted as "01:02:05".
          int mins  = secs / 60;
          int hours = mins / 60;
          transfer.setElapsed(String.format("%02d:%02d:%02d", hours, mins % 60, secs % 60));

          // 2. Exact Speed
          double speed = 0;
          if (!ft.isActive())
          {
              // A finished transfer shows its average speed over its whole run; transfers with no
              // bytes, or a zero-length run, keep speed 0.
              if ((ft.bytes != null) && (ft.bytes > 0))
              {
                  long millis = Utils.MillisElapsed(ft.started, ft.ended);
                  if (millis > 0)
                  {
                      // Folders use folderBytes for speed, while the bytes column further down
                      // shows folderBytes plus bytes.
                      long bytes = ft.isFolder ? ft.folderBytes : ft.bytes;
                      // bytes per millisecond divided by 1.024 is bytes*1000/1024 per second;
                      // 2,048,000 bytes over 2000 ms gives 1024/1.024 = 1000.0 kibibytes per
                      // second.
                      speed = (double) bytes / millis / 1.024; //millis/1000*1024
                  }
              }
          }
          else
          {
              // For an active transfer the live speed comes from FileTransfer.speed.
              speed = ft.speed();
          }

          // 3. Update Model
          transfer.setSpeed(speed);
          // Force status change/refresh
          transfer.setStatus(ft.status.name() + ft.progress.toString() + ft.queuePosition.toString());

          if (ft.isActive())
          {
              // The estimate is formatted from estimatedSeconds and also stored back on the
              // FileTransfer; inactive rows show an empty estimate.
              ft.estimated = Tools.readableDistanceOfTime(ft.estimatedSeconds);
              transfer.setEstimated(ft.estimated);
          }
          else
          {
              transfer.setEstimated("");
          }

          // 3a. Update Conditional Display values
          if (ft.started != null)
          {
              transfer.setStarted(ft.started);
          }

          // An active transfer's end time is cleared so the Ended column stays blank until it
          // stops.
          if (ft.isActive())
          {
              transfer.setEnded(null);
          }
          else
          {
              if (ft.ended != null)
              {
                  transfer.setEnded(ft.ended);
              }
          }

          // For folders the bytes column adds folderBytes and bytes together.
          transfer.setBytes(ft.isFolder ? ft.folderBytes + ft.bytes : ft.bytes);

      }
      catch (Exception e)
      {
          // Any exception is logged and the row keeps whatever values were already set before the
          // failure.
          Log.error("Transfers::refreshRow  Exception : " + e.getMessage());
          Log.error(e);
      }
  }

   // -----------------------------------------------------------------------------------------------
   // Refresh speed Graph
   private void refreshSpeedGraph()
   {

      // Don't start creating graph if we have no transfers
      if (!DM.activeTransfers()) return;

      // The series names are set on each call; a call made while no transfer is active returns
      // early, so the chart is left as it was.
      dlSeries.setName(Main.i18n.tr("Download"));
      List<SpeedPoint> dlSpeedSamples = DM.getDlSpeedData();
      ulSeries.setName(Main.i18n.tr("Upload"));
      List<SpeedPoint> ulSpeedSamples = DM.getUlSpeedData();

      // nSamples is the bucket size in samples. It starts at the larger per-second sample rate and
      // is raised so that there are at most about 55 buckets; with 1100 samples and a rate of 10,
      // it becomes 1100/55 = 20.
      int nDlSamples = DM.getDLSamplesPerSecond();
      int nUlSamples = DM.getULSamplesPerSecond();
      int nSamples = Math.max(nDlSamples, nUlSamples);
      int nMaxSamples = Math.max(dlSpeedSamples.size(), ulSpeedSamples.size());
      if (nSamples < (nMaxSamples / 55)) {
         nSamples = nMaxSamples / 55;
      }

      // Need to display more than one measurement, so bucket the samples across Iterations
      Timestamp last = null;
      // x counts samples seen, y is the next chart index to write, and nBytes adds up block sizes
      // within the current bucket.
      int x = 0;
      int y = 0;
      int nBytes = 0;

      // Download
      boolean downloading = DM.downloadingTransfers() > 0;
      // The download curve is rebuilt only while some download is running and samples exist;
      // otherwise the block after the loop scrolls it out.
      if (!dlSpeedSamples.isEmpty() && downloading)
      {
         // When the download track is shorter than the upload track, leading zero buckets are
         // written first so both series share x positions. With 40 download and 100 upload samples
         // and a bucket of 20, the 60 padding steps write zeros at y 0, 1 and 2.
         if (dlSpeedSamples.size() < ulSpeedSamples.size()) {
            for (int z = dlSpeedSamples.size(); z < ulSpeedSamples.size(); z++) {
               x++;
               if ((x % nSamples) == 0) {
                  // Existing Data points are reused by setting their Y value, and a point is
                  // appended only when the series is shorter than y; points past the last y
                  // written keep their old values.
                  if (dlSeries.getData().size() > y) {
                     Data val = (Data) dlSeries.getData().get(y);
                     val.setYValue(0.0);
                  } else {
                     Data<Integer, Double> val = new Data(y, 0.0);
                     dlSeries.getData().add(val);
                  }
                  y++;
               }
            }
         }
         for (FileTransfer.SpeedPoint sp : dlSpeedSamples)
         {
            x++;
            // A null sample ends the walk, leaving the rest of the series as it was.
            if (sp == null) {
               break;
            }
            // The first sample only sets the start time of the first bucket; its block size is not
            // counted.
            if (last == null) {
               last = sp.blockTime;
            } else {
               if ((x % nSamples) == 0) {
                  long millis = Utils.MillisElapsed(last, sp.blockTime);
                  // Two samples with the same time would divide by zero, so the span is taken as
                  // at least one millisecond.
                  if (millis == 0) {
                     millis = 1;
                  }
                  nBytes += sp.blockSize;
                  // Same unit as refreshRow: bytes per millisecond divided by 1.024. Math.abs
                  // keeps the value positive if sample times run backwards.
                  double speed = Math.abs((double) nBytes / millis / 1.024);
                  last = sp.blockTime;
                  nBytes = 0;
                  if (dlSeries.getData().size() > y) {
                     Data dlval = (Data) dlSeries.getData().get(y);
                     dlval.setYValue(speed);
                  } else {
                     Data<Integer, Double> dlval = new Data(y, speed);
                     dlSeries.getData().add(dlval);
                  }
                  y++;
               } else {
                  try {
                     nBytes += sp.blockSize;
                  } catch (Exception e) {
                  }
               }
            }
         }
      }
      // With no download running, every point takes its right neighbour's value and the last
      // becomes zero, so values 5, 3, 2 become 3, 2, 0 and the curve scrolls left by one bucket
      // per call.
      if (!downloading && dlSeries.getData().size() > 1) {
         for (int z = 0; z < dlSeries.getData().size() - 1; z++) {
            Data val1 = (Data) dlSeries.getData().get(z + 1);
            Data val2 = (Data) dlSeries.getData().get(z);
            val2.setYValue(val1.getYValue());
         }
         Data val1 = (Data) dlSeries.getData().get(dlSeries.getData().size() - 1);
         val1.setYValue(0.0);
      }

      // Upload
      y = 0;
      x = 0;
      last = null;
      nBytes = 0;
      Boolean uploading = DM.uploadingTransfers() > 0;
      // The upload series goes through the same padding, bucketing and scrolling as the download
      // series, with the roles of the two tracks swapped.
      if (!ulSpeedSamples.isEmpty() && uploading) {
         if (ulSpeedSamples.size() < dlSpeedSamples.size()) {
            for (int z = ulSpeedSamples.size(); z < dlSpeedSamples.size(); z++) {
               x++;
               if ((x % nSamples) == 0) {
                  if (ulSeries.getData().size() > y) {
                     Data val = (Data) ulSeries.getData().get(y);
                     val.setYValue(0.0);
                  } else {
                     Data<Integer, Double> val = new Data(y, 0.0);
                     ulSeries.getData().add(val);
                  }
                  y++;
               }
            }
         }
         for (FileTransfer.SpeedPoint sp : ulSpeedSamples) {
            x++;
            if (sp == null) {
               break;
            }
            if (last == null) {
               last = sp.blockTime;
            } else {
               if ((x % nSamples) == 0) {
                  long millis = Utils.MillisElapsed(last, sp.blockTime);
                  if (millis == 0) {
                     millis = 1;
                  }
                  nBytes += sp.blockSize;
                  double speed = Math.abs((double) nBytes / millis / 1.024);

                  last = sp.blockTime;
                  nBytes = 0;
                  if (ulSeries.getData().size() > y) {
                     Data ulval = (Data) ulSeries.getData().get(y);
                     ulval.setYValue(speed);
                  } else {
                     Data<Integer, Double> ulval = new Data(y, speed);
                     ulSeries.getData().add(ulval);
                  }
                  y++;
               } else {
                  // Accumulate bytes until the next bucket
                  nBytes += sp.blockSize;
               }
            }
         }
      }
      // This scrolls the upload curve out once uploads stop, exactly as for downloads, provided
      // another transfer keeps the graph refreshing.
      if (!uploading && ulSeries.getData().size() > 1) {
         for (int z = 0; z < ulSeries.getData().size() - 1; z++) {
            Data val1 = (Data) ulSeries.getData().get(z + 1);
            Data val2 = (Data) ulSeries.getData().get(z);
            val2.setYValue(val1.getYValue());
         }
         Data val1 = (Data) ulSeries.getData().get(ulSeries.getData().size() - 1);
         val1.setYValue(0.0);
      }
   }

   // -----------------------------------------------------------------------------------------------
   private Transfer getSelectedTransfer()
   {

      try
      {
          // Returns the first selected row, or null if nothing is selected; any exception while
          // reading the selection also gives null.
          if (tbFiles.getSelectionModel().getSelectedItems().size() == 0)
              return null;
          Transfer transfer = (Transfer) tbFiles.getSelectionModel().getSelectedItems().get(0);
          if (transfer == null)
              return null;
          return transfer;
      }
      catch (Exception e)
      {
      }
      return null;
   }

   // -----------------------------------------------------------------------------------------------
   private List<Transfer> getSelectedTransfers()
   {
      // Returns a new list, so callers can run DM actions that rebuild the table without changing
      // the list they iterate.
      List<Transfer> result = new ArrayList<>();

      ObservableList<Transfer> selection = tbFiles.getSelectionModel().getSelectedItems();

      for (Transfer trf : selection) {
         result.add(trf);
      }

      return result;
   }

   // -----------------------------------------------------------------------------------------------
   private Image getAvatar(String userName)
   {
      // Cached per user name; the Image is created with background loading from the URL string
      // returned by contacts.getAvatar, so cells can show it before it has finished loading.
      Image result = avatarCache.get(userName);
      if (result == null) {
         result = new Image(contacts.getAvatar(userName), true);
         avatarCache.put(userName, result);
      }
      return result;
   }

   // -----------------------------------------------------------------------------------------------
   private FTStage getStage()
   {
      // Dialogs and notifications are parented to the stage that WM stores under the same
      // "|Transfers" key used for detach, attach and pinning.
      return WM.detached.get("|Transfers");
   }

   // -----------------------------------------------------------------------------------------------
   private void setupPillMenu()
   {
      // -- Pill Control Menus  ----------
      ToggleButton tb1 = new ToggleButton(Main.i18n.tr("All"));
      tb1.setTextOverrun(javafx.scene.control.OverrunStyle.CLIP);
      // Each pill's node id is also its filter key; the switch statements in this class match
      // these exact strings.
      tb1.setId("tbAll");
      tb1.getStyleClass().add("left-pill");
      tb1.setTooltip(new Tooltip(Main.i18n.tr("All recent transfers")));

      ToggleButton tb1a = new ToggleButton(Main.i18n.tr("Active"));
      tb1a.setTextOverrun(javafx.scene.control.OverrunStyle.CLIP);
      tb1a.setId("tbActive");
      tb1a.getStyleClass().add("center-pill");
      tb1a.setTooltip(new Tooltip(Main.i18n.tr("Only transfers currently active")));

      ToggleButton tb2 = new ToggleButton(Main.i18n.tr("Downloads"));
      tb2.setTextOverrun(javafx.scene.control.OverrunStyle.CLIP);
      tb2.setId("tbDL");
      tb2.getStyleClass().add("center-pill");
      tb2.setTooltip(new Tooltip(Main.i18n.tr("Files being downloaded")));

      ToggleButton tb3 = new ToggleButton(Main.i18n.tr("Uploads"));
      tb3.setTextOverrun(javafx.scene.control.OverrunStyle.CLIP);
      tb3.setId("tbUL");
      tb3.getStyleClass().add("center-pill");
      tb3.setTooltip(new Tooltip(Main.i18n.tr("Files being sent")));

      ToggleButton tb4 = new ToggleButton(Main.i18n.tr("Completed"));
      tb4.setTextOverrun(javafx.scene.control.OverrunStyle.CLIP);
      tb4.setId("tbComp");
      tb4.getStyleClass().add("center-pill");
      tb4.setTooltip(new Tooltip(Main.i18n.tr("Recently completed transfers")));

      ToggleButton tb5 = new ToggleButton(Main.i18n.tr("Errored"));
      tb5.setTextOverrun(javafx.scene.control.OverrunStyle.CLIP);
      tb5.setId("tbErr");
      tb5.getStyleClass().add("center-pill");
      tb5.setTooltip(new Tooltip(Main.i18n.tr("Errored transfers")));

      ToggleButton tb6 = new ToggleButton(Main.i18n.tr("History"));
      tb6.setTextOverrun(javafx.scene.control.OverrunStyle.CLIP);
      tb6.setId("tbHist");
      tb6.getStyleClass().add("right-pill");
      tb6.setTooltip(new Tooltip(Main.i18n.tr("Transfers history")));

      // Make all toggle buttons part of the group
      tb1.setToggleGroup(group);
      tb1a.setToggleGroup(group);
      tb2.setToggleGroup(group);
      tb3.setToggleGroup(group);
      tb4.setToggleGroup(group);
      tb5.setToggleGroup(group);
      tb6.setToggleGroup(group);
      // The All pill is selected before the listener is added, so no setFilter call fires here;
      // FFilter already starts as "tbAll".
      group.selectToggle(tb1);

      // Add event to catch not deselecting
      group.selectedToggleProperty().addListener((ObservableValue<? extends Toggle> observable, Toggle oldToggle, Toggle newToggle) -> {
         // Clicking the selected pill deselects it and fires a null toggle; reselecting the old
         // one fires the listener again and rebuilds the same filter.
         if (newToggle == null) {
            group.selectToggle(oldToggle); // reselct the clicked toggle button
         } else {
            ToggleButton tb = (ToggleButton) newToggle;
            Log.debug("Transfers:  selected Filter: " + tb.getId());
            setFilter(tb.getId());
         }
      });

      // The pills are added in left-to-right order, matching the left-pill and right-pill style
      // classes on the first and last.
      hbButtons.getChildren().addAll(tb1, tb1a, tb2, tb3, tb4, tb5, tb6);
   }

   // -----------------------------------------------------------------------------------------------
   private void setFilter(String id)
   { // Handle button click from Pills
      // Changing the filter always rebuilds the whole table for the new pill.
      FFilter = id;
      refreshTransfers();
   }

   // -----------------------------------------------------------------------------------------------
   private void refreshTransfers()
   {
      // 0. Wipe GUI display (but retain FileTransfer() list)
      synchronized (transfers)
      {
         // The sort is remembered before the items are cleared and put back after the rebuild. The
         // History pill forces Ended descending, and the sort used before it is restored when
         // another pill is chosen.
         try
         {
            // Store current sort column
            TableColumn sortcolumn = null;
            SortType st = null;
            // A sort saved on entering History takes priority over the table's current sort, and
            // it is used only once.
            if (oldsortcolumn != null)
            {
               sortcolumn = oldsortcolumn;
               st = oldst;
               oldsortcolumn = null;
            }
            else
            {
               if (tbFiles.getSortOrder().size() > 0) // Have a sort in place currently?
               {
                  sortcolumn = (TableColumn) tbFiles.getSortOrder().get(0);
                  st = sortcolumn.getSortType();
               }
            }

            // Only the Transfer wrappers are discarded; DM's FileTransfer objects and their state
            // are untouched.
            transfers.clear();

            switch (FFilter)
            {
               case "tbAll":
                  for (FileTransfer ft : DM.getTransfers().values())
                  {
                     Transfer transfer = new Transfer(ft.id, ft);
                     transfers.add(transfer);
                     // On the All pill only inactive rows are filled in here; active ones are left
                     // for the timer, which redraws rows whose FileTransfer reports needRefresh.
                     if (!ft.isActive())
                     {
                        refreshRow(transfer);
                     }
                  }
                  break;

               case "tbActive":
                  for (FileTransfer ft : DM.getTransfers().values())
                  {
                     if (ft.isActive())
                     {
                        transfers.add(new Transfer(ft.id, ft));
                     }
                  }
                  break;

               case "tbDL":
                  for (FileTransfer ft : DM.getTransfers().values())
                  {
                     if ((ft.status == TransferStatus.tsDOWNLOADING)
                        || (ft.status == TransferStatus.tsLISTDOWNLOADING))
                     {
                        transfers.add(new Transfer(ft.id, ft));
                     }
                  }
                  break;

               case "tbUL":
                  for (FileTransfer ft : DM.getTransfers().values())
                  {
                     if ((ft.status == TransferStatus.tsUPLOADING)
                        || (ft.status == TransferStatus.tsLISTUPLOADING))
                     {
                        transfers.add(new Transfer(ft.id, ft));
                     }
                  }
                  break;

               case "tbComp":
                  for (FileTransfer ft : DM.getTransfers().values())
                  {
                     if (ft.status == TransferStatus.tsCOMPLETED)
                     {
                        Transfer transfer = new Transfer(ft.id, ft);
                        transfers.add(transfer);
                        refreshRow(transfer);
                     }
                  }
                  break;

               case "tbErr":
                  for (FileTransfer ft : DM.getTransfers().values())
                  {
                     if ((ft.status == TransferStatus.tsERROR)
                        || (ft.status == TransferStatus.tsABORTED))
                     {
                        Transfer transfer = new Transfer(ft.id, ft);
                        transfers.add(transfer);
                        refreshRow(transfer);
                     }
                  }
                  break;

               case "tbHist":
                  // History rows come from DM's history list rather than the current transfers.
                  for (FileTransfer ft : DM.getHistory())
                  {
                     Transfer transfer = new Transfer(ft.id, ft);
                     transfers.add(transfer);
                     refreshRow(transfer);
                  }
                  // And store sort stuff  (set again later)
                  oldsortcolumn = sortcolumn;
                  // The previous sort is parked so the next rebuild outside History can restore
                  // it.
                  oldst = st;
                  // Change default sort order
                  tbFiles.getSortOrder().add(0, tcEnded);
                  // Ended is put first in the sort order, descending, so the latest finished
                  // transfers come first; any earlier sort columns stay after it.
                  tcEnded.setSortType(SortType.DESCENDING);
                  tcEnded.setSortable(true);
                  break;

               default:
                  Log.error("Transfers:  Unknown button ID: %s", FFilter);
                  break;
            }

            // 6. Restore sorts after globally setting sort column
            if (!FFilter.equals("tbHist"))
            {
               // Outside History the sort order is reduced to the single remembered column with
               // its direction; a rebuild without a previous sort leaves the table unsorted.
               if (sortcolumn != null)
               {
                  tbFiles.getSortOrder().clear();
                  tbFiles.getSortOrder().add(sortcolumn);
                  sortcolumn.setSortType(st);
                  sortcolumn.setSortable(true);
               }
            }

            // This total is set to the number of rows after the rebuild, as refresh does on each
            // tick.
            lblTotal.setText("Total : " + transfers.size());

         }
         catch (Exception e)
         {
            Log.error(e);
         }
      }
   }

   // -----------------------------------------------------------------------------------------------
   // Setup Right-Click Action Menu for the TABLE  (not menu bar)
   private void setupMenus()
   {
      // The context menu is built from Tools copies of the FXML action menu's items and submenus,
      // and adds Open and Clear Window.
      MenuItem cmAbort = Tools.copyMenuItem(mnuAbort);
      MenuItem cmPause = Tools.copyMenuItem(mnuPause);
      MenuItem cmContinue = Tools.copyMenuItem(mnuContinue);

      Menu cmQueue = new Menu(Main.i18n.tr("Queue"));
      Tools.copyMenu(mnuQueue, cmQueue);
      Menu cmUser = new Menu(Main.i18n.tr("User"));
      Tools.copyMenu(mnuUser, cmUser);
      Menu cmFile = new Menu(Main.i18n.tr("File"));
      Tools.copyMenu(mnuFile, cmFile);

      MenuItem cmClear = new MenuItem(Main.i18n.tr("Clear Window"));
      cmClear.setOnAction(e -> clearTab());
      MenuItem cmOpen = new MenuItem(Main.i18n.tr("Open"));
      cmOpen.setStyle("-fx-font-weight: 400;");
      cmOpen.setOnAction(e -> handleFileOpen(null));

      // The separator places Clear Window apart from the per-transfer actions.
      cmTransfers.getItems().addAll(cmAbort, cmPause, cmContinue, cmOpen, cmQueue, cmUser, cmFile, new SeparatorMenuItem(), cmClear);

      // Adjust context menu based on selected transfer
      EventHandler<WindowEvent> showEvent = event -> {
         // Item states depend on the first selected transfer; with no selection, or a null
         // FileTransfer, the items keep their previous state.
         Transfer transfer = getSelectedTransfer();
         if (transfer == null) return;

         // Do menu items based on transfer state
         FileTransfer ft = transfer.getTransfer();
         if (ft == null) return;

         // Continue is disabled for complete, active or sent transfers, and reads Continue for
         // paused ones and Resume otherwise.
         cmContinue.setDisable(ft.isComplete() || ft.isActive() || ft.isSent());
         cmContinue.setText(ft.isPaused() ? Main.i18n.tr("Continue") : Main.i18n.tr("Resume"));

         // Pause is allowed only for an active download; the action menu's item is set to the same
         // state.
         cmPause.setDisable(!ft.isDownloading() || !ft.isActive());
         mnuPause.setDisable(cmPause.isDisable());

         // This is the same abortable test used in doHandleAbort, so the label matches what the
         // action will do: Abort or Remove.
         Boolean abortable = ft.isActive() || ft.isPaused() || ft.isQueued() || ft.isConnecting();
         cmAbort.setText(abortable ? Main.i18n.tr("Abort") : Main.i18n.tr("Remove"));
         mnuAbort.setText(cmAbort.getText());
         // Queue actions are disabled in the action menu and hidden in the context menu unless the
         // transfer is queued.
         mnuQueue.setDisable(!ft.isQueued());
         cmQueue.setVisible(ft.isQueued());
         cmOpen.setText(ft.isActive() ? Main.i18n.tr("Preview") : Main.i18n.tr("Open"));
      };

      cmTransfers.setOnShowing(showEvent);

      // Force context menu anyway
      actMenu.showingProperty().addListener((ObservableValue<? extends Boolean> observable, Boolean oldValue, Boolean newValue) -> {
         // Opening the action menu button runs the same handler with a null event, which the
         // handler never reads, so both menus show the same state.
         if (newValue) showEvent.handle(null);
      });

      // The context menu is attached to the table itself, so it opens on right-click anywhere in
      // the table.
      tbFiles.setContextMenu(cmTransfers);
   }

   // -----------------------------------------------------------------------------------------------
   private void clearTab()
   {
      // Decides which Clear Operation depending on current tab
      switch (FFilter)
      {
         // On the All pill both completed or skipped and errored or aborted entries are cleared;
         // the Active pill has no case, so nothing is cleared there.
         case "tbAll":
            handleClearCompleted(null);
            handleClearErrored(null);
            break;
         // Completed, Downloads and Uploads all clear completed and skipped entries, across all
         // transfers and not only the ones shown.
         case "tbComp":
         case "tbDL":
         case "tbUL":
            handleClearCompleted(null);
            break;
         case "tbErr":
            handleClearErrored(null);
            break;
         case "tbHist":
            handleClearHistoryAction(null);
            break;
      }
   }

   // -----------------------------------------------------------------------------------------------
   public static void save()
   {
      // 1. Remove completed, sent and list transfers from the current ones
      for (FileTransfer transfer : DM.getTransfers().values()) {
         // Finished, sent and list transfers are removed from DM itself, so after a save they are
         // gone from the live view as well as from the file.
         if (transfer.isComplete() || transfer.isSent() || transfer.isList)
         {
            DM.removeTransfer(transfer);
         }
      }

      // 2. Construct DL json
      SavedTransfers savedTransfers = new SavedTransfers();
      // The live map and history list are serialized directly, without copies.
      savedTransfers.transfers = DM.getTransfers();  // Current Transfers (all should be incomplete)
      savedTransfers.history = DM.getHistory();
      Log.debug("Transfers::save  Saving %d current transfers and %d history lines", savedTransfers.transfers.size(), savedTransfers.history.size());

      // Store the tags as a string so they can be serialized
      for (FileTransfer transfer : savedTransfers.transfers.values())
      {
         if (transfer.tags != null)
         {
            // restore rebuilds tags from this string, since only FTagStrings is read back into a
            // TagValues there.
            transfer.FTagStrings = transfer.tags.toString();
         }
      }

      // Jackson writes the public fields of SavedTransfers and of each FileTransfer.
      ObjectMapper mapper = new ObjectMapper();

      String result = "";

      try
      {
         result = mapper.writeValueAsString(savedTransfers);
      }
      catch (IOException ex)
      {
         Log.error(ex);
      }

      // Compress and encrypt
      byte[] comp = Zlib.compress(result);
      // The JSON is zlib-compressed and then encrypted to data/Transfers.dat under home; restore
      // must use the same path and key string.
      FastCrypt.EncryptBufToFile(comp, s.home + "data/Transfers.dat", "transfers-ft");
   }

   // -----------------------------------------------------------------------------------------------
   public static void restore()
   {
      // 0. Make sure file exists
      File file = new File(s.home + "data/Transfers.dat");
      // No saved file means no transfers or history to restore.
      if (!file.exists()) return;

      // 1.Read it in and decrypt
      byte[] data = FastCrypt.DecryptFileToBuf(s.home + "data/Transfers.dat", "transfers-ft");

      // 2.Decompress
      String result = Zlib.decompressStr(data).trim();

      // Restore 
      ObjectMapper mapper = new ObjectMapper();
      int maxId = 0;
      try
      {
         // Jackson's parse and mapping exceptions extend IOException, so bad or incompatible JSON
         // is logged by the catch below and leaves DM unchanged.
         SavedTransfers savedTransfers = mapper.readValue(result, SavedTransfers.class);

         Log.debug("Transfers::restore:  restoring %d transfers and %d history lines", savedTransfers.transfers.size(), savedTransfers.history.size());
         for (FileTransfer transfer : savedTransfers.transfers.values())
         {
            // Tags are rebuilt from the saved string.
            transfer.tags = new TagValues(transfer.FTagStrings);  // blanks if no new stuff
            // Each transfer is put under its own id, replacing any entry in DM with the same id.
            DM.getTransfers().put(transfer.id, transfer);
            if (maxId < transfer.id)
            {
               maxId = transfer.id;
            }
         }
         
         for (FileTransfer transfer : savedTransfers.history)
         {
            DM.addHistory(transfer);
         }
         
         // The counter is set one past the highest restored id; with ids 3, 7 and 5 it becomes 8,
         // and it is left alone when nothing was restored.
         if (maxId > 0)
         {
            DM.setTransferCounter(maxId + 1);
         }
         
      }
      catch (IOException ex)
      {
         Log.error("Tranfers::restore: No compatible or Corrupted Data");
      }
   }

   // -----------------------------------------------------------------------------------------------
   public static void restartTransfers()
   {
      Log.debug("Transfers::restartTransfers:  auto-resuming=%s", o.AutoResume);
      // Only downloads whose status says downloading but that have no client are touched, as for
      // entries put back by restore.
      if (o.AutoResume)
      {
         for (FileTransfer transfer : DM.getTransfers().values()) {
            // With auto-resume on, each one is set to connecting and handed to
            // DM.ContinueTransfer.
            if ((transfer.status == TransferStatus.tsDOWNLOADING) && (transfer.client == null))
            {
               transfer.status = TransferStatus.tsCONNECTING;
               DM.ContinueTransfer(transfer);
            }
         }
      }
      else
      {
         // With auto-resume off, each one is marked paused and flagged so its row is redrawn.
         for (FileTransfer transfer : DM.getTransfers().values()) {
            if ((transfer.status == TransferStatus.tsDOWNLOADING) && (transfer.client == null))
            {
               transfer.status = TransferStatus.tsPAUSED;
               transfer.FNeedRefresh = true;
            }
         }
      }
   }

   // -----------------------------------------------------------------------------------------------
   // Save the position of columns and speed window
   private void saveGUI()
   {
      // The layout is stored as tags in s.transfersGUI, which restoreGUI reads back.
      if (FNoSave) return;

      TagValues gui = new TagValues();

      ObservableList<TableColumn> cols = tbFiles.getColumns();
      int x = 0;

      // Columns
      for (TableColumn col : cols)
      {
         // Columns are stored in their current display order: the first becomes col0-Name,
         // col0-Width and col0-Visible, the next col1, and so on.
         String c = "col" + x;
         gui.add(c + "-Name", col.getText());
         gui.add(c + "-Width", col.getWidth());
         gui.add(c + "-Visible", col.isVisible());
         x++;
      }

      // Speed window
      gui.add("paneSpeed", paneSpeed.getHeight());

      // The tag string is kept in s.transfersGUI; whatever persists it beyond this call is not
      // part of this class.
      s.transfersGUI = gui.toString();
   }

   // -----------------------------------------------------------------------------------------------
   // Re-set column positions
   private void restoreGUI()
   {
      // Runs from setupTableView after the FXML columns and their factories are set up, so it only
      // reorders and resizes existing columns.
      TagValues gui = new TagValues(s.transfersGUI);
      // A blank or reset layout has no col0-Name, so the FXML defaults are kept.
      if (!gui.tagExists("col0-Name")) return;  // So won't be called when nothing set at default values

      ObservableList<TableColumn> cols = tbFiles.getColumns();
      List<TableColumn> newCols = new ArrayList<>();

      String c;

      // Columns
      for (int x = 0; x < 100; x++)
      {
         c = "col" + x;
         // Reading stops at the first missing index, or after 100 columns at most.
         if (!gui.tagExists(c + "-Name")) break;   // Reached end
         for (TableColumn col : cols)
         {
            // Saved columns are matched by header text; a saved name with no matching column is
            // skipped, so renamed headers drop out of the restored order.
            if (col.getText().equals(gui.get(c + "-Name")))
            {
               col.setPrefWidth(gui.getDouble(c + "-Width", col.getPrefWidth()));
               col.setVisible(gui.getBoolean(c + "-Visible"));
               newCols.add(col);
               break;
            }
         }
      }

      // Failed, in case of dodgy saved tags
      if (newCols.size() < 3) return;

      // Success - update columns
      tbFiles.getColumns().clear();

      // The columns are re-added in the saved order; a column absent from the saved tags is not
      // re-added.
      for (TableColumn col : newCols)
      {
         tbFiles.getColumns().add(col);
      }

      // Speed window, - takes precedence over min height set by CSS
      paneSpeed.setPrefHeight(gui.getDouble("paneSpeed", paneSpeed.getPrefHeight()));
      // The saved height is forced as min, preferred and max so that the layout uses it on the
      // first pass.
      paneSpeed.setMinHeight(gui.getDouble("paneSpeed", paneSpeed.getPrefHeight()));
      paneSpeed.setMaxHeight(gui.getDouble("paneSpeed", paneSpeed.getPrefHeight()));

      //Revert to layout defaults as required, in order to allow resizing in GUI later.
      Platform.runLater(() -> {
         // -1 is Region.USE_COMPUTED_SIZE; releasing the bounds on the next pulse lets the user
         // resize the pane again.
         paneSpeed.setMinHeight(-1);
         paneSpeed.setMaxHeight(-1);
      });
   }
//-----------------------------------------------------------------------------------------------

   public void close()
   {
      Log.debug("Transfers: closing");
      // The static timer is cancelled before the layout is saved; setupGUITimer must have run, or
      // ticktimer is still null.
      ticktimer.cancel();
      // saveGUI does nothing after a column reset, so the defaults return the next time the view
      // opens.
      saveGUI();
   }

   // -----------------------------------------------------------------------------------------------
   private void setupTableView()
   {
      // Custom cells format the name, status, user, size, speed and time columns; the remaining
      // columns show plain values.
      tcName.setCellFactory(column -> new NameFormatCell());
      tcStatus.setCellFactory(column -> new StatusFormatCell());
      tcUser.setCellFactory(column -> new UserFormatCell());
      tcSize.setCellFactory(column -> new SizeFormatCell());
      tcSpeed.setCellFactory(column -> new SpeedFormatCell());
      tcStarted.setCellFactory(column -> new StartedFormatCell());
      tcEnded.setCellFactory(column -> new EndedFormatCell());

      // Each PropertyValueFactory name must match a property or getter on Transfer, or that column
      // stays empty.
      tcName.setCellValueFactory(new PropertyValueFactory<>("name"));
      tcSize.setCellValueFactory(new PropertyValueFactory<>("size"));
      tcStatus.setCellValueFactory(new PropertyValueFactory<>("status"));
      tcSpeed.setCellValueFactory(new PropertyValueFactory<>("speed"));
      tcEstimated.setCellValueFactory(new PropertyValueFactory<>("estimated"));
      tcStarted.setCellValueFactory(new PropertyValueFactory<>("started"));
      tcEnded.setCellValueFactory(new PropertyValueFactory<>("ended"));
      tcElapsed.setCellValueFactory(new PropertyValueFactory<>("elapsed"));
      tcBytes.setCellValueFactory(new PropertyValueFactory<>("bytes"));
      tcUser.setCellValueFactory(new PropertyValueFactory<>("user"));
      tcFolder.setCellValueFactory(new PropertyValueFactory<>("folder"));

      // The Name column sorts by file name without the path and ignoring case; the Status column
      // sorts by the change-signal string from refreshRow.
      tcName.setComparator(new NameComparator());
      tcStatus.setComparator(new StatusComparator());

      // Min/Max column widths
      tcName.setMinWidth(150);

      tcSize.setMinWidth(60);
      tcSize.setMaxWidth(150);

      tcStatus.setMinWidth(100);
      tcStatus.setMaxWidth(300);

      tcUser.setMinWidth(120);

      // Final setup
      tbFiles.setItems(transfers);
      // With the unconstrained policy, widths are kept as set, so widths restored by restoreGUI
      // are not squeezed to fit the table.
      tbFiles.setColumnResizePolicy(TableView.UNCONSTRAINED_RESIZE_POLICY);
      tbFiles.setOnMouseClicked((MouseEvent event) -> {
         // A double-click opens the first selected row, as the Open menu item does.
         if (event.getClickCount() == 2) {
            handleFileOpen(null);
         }
      });

      tbFiles.setPlaceholder(new Text(Main.i18n.tr("No Transfers")));
      // Multiple selection lets every loop-based action work on several rows at once.
      tbFiles.getSelectionModel().setSelectionMode(SelectionMode.MULTIPLE);

      // GUI Stuff 
      restoreGUI();
   }

   // -----------------------------------------------------------------------------------------------
   private Transfer findGUITransfer(FileTransfer ft)
   {
      // The lookup runs inside the same lock used by refresh and refreshTransfers, so the check
      // and the add cannot race with another add of the same transfer.
      synchronized (transfers)
      {  // Very important that these not get duplicated!!
         for (Transfer transfer : transfers)
         {
            if (ft.equals(transfer.getTransfer()))
            {
               return transfer;
            }
         }

         // Shouldn't ever have to do this, but for safety...
         Log.warn("Transfers::findGUITransfer  Transfer not found: %s, Adding it!", ft.filename);
         // A transfer not on screen gets a row anyway, even on a pill whose filter would exclude
         // it.
         Transfer t = new Transfer(ft.id, ft);
         transfers.add(t);
         return t;
      }
   }

   // -----------------------------------------------------------------------------------------------
   public void transferAdded(FileTransfer transfer)
   {
      try
      {
         Log.debug("Transfers: Transfer added: %s, Filter=%s", transfer.filename, FFilter);
         // The flag is set on every call, whatever the filter, so the next tick redraws the row
         // wherever it appears.
         transfer.FNeedRefresh = true;

         // Only refresh the All and Active tabs here
         if (FFilter.equals("tbActive") || FFilter.equals("tbAll"))
         {
            // Only the All and Active pills are rebuilt at once; the timer adds the transfer later
            // on Downloads and Uploads through isNeededTransfer.
            Platform.runLater(() -> {
               refreshTransfers(); // Will pick up the ones that meet the criteria only
            });
         }
      }
      catch (Exception e)
      {
         Log.error("Transfers::onTransferAdded  exception: " + e.getMessage());
      }
   }

   // -----------------------------------------------------------------------------------------------
   public void transferStarted(FileTransfer transfer)
   {
      Log.debug("Transfers: Transfer started: " + transfer.filename);
      // Name and size are updated only on the All and Active pills; other pills see the start
      // through the timer.
      if (FFilter.equals("tbActive") || FFilter.equals("tbAll"))
      {
         Platform.runLater(() -> {
            Transfer trf = findGUITransfer(transfer);
            trf.setName(transfer.filename);
            // Folders show folderSize in the size column, and single files show size.
            trf.setSize(transfer.isFolder ? transfer.folderSize : transfer.size);
            transfer.FNeedRefresh = true;
         });
      }
   }

   // -----------------------------------------------------------------------------------------------
   public void transferError(FileTransfer transfer)
   {
      Log.debug("Transfers: Transfer ERROR: %s  for %s", transfer.errorMessage, transfer.filename);
      // This runs on every pill, so findGUITransfer may add the errored transfer's row even where
      // the filter would not show it.
      Platform.runLater(() -> {
         Transfer trf = findGUITransfer(transfer);

         refreshRow(trf);
      });
   }

   // -----------------------------------------------------------------------------------------------
   public void transferCompleted(FileTransfer transfer)
   {
      Log.debug("Transfers: Transfer COMPLETED: " + transfer.filename);

      // Progress is set to 1.0 so that the status cell shows no percentage and a full bar.
      transfer.progress = 1.0;
      transfer.FNeedRefresh = true;
      // The main window is told the transfer set has changed, which is separate from the table
      // refresh.
      Main.setTransfersDirty();

      // Find the List this is for, and tell it to check for downloads
      if (transfer.clientCode >= 100)
      {
         // For a clientCode of 100 or more, the first ListExplorer with the same list code is
         // asked to check its downloads.
         for (ListExplorer lst : ListExplorer.allLists.values())
         {
            if (transfer.clientCode.equals(lst.FListCode))
            {
               lst.checkDownload();
               break;
            }
         }
      }

      // Want in History Tab
      if (FFilter.equals("tbHist"))
         Platform.runLater(() -> {
            // Only the History pill is rebuilt here; other pills pick up the completed state on
            // the next timer tick.
            refreshTransfers(); // TODO  something more surgical for adding transfer
         });
   }
   // -----------------------------------------------------------------------------------------------   

   // -----------------------------------------------------------------------------------------------
   // Set up Java Timer to refresh the transfers view
   public void setupGUITimer()
   {
      // The timer thread is a daemon, so it does not keep the JVM running; the first tick comes
      // after one second, and ticks repeat every second after that.
      ticktimer = new Timer("TickTimer", true);
      // Timer task to refresh the transfers view every second
      ticktimer.schedule(new TimerTask()
      {
         @Override
         public void run()
         {
            // Don't refresh until the view is in a scene
            if (hbButtons.getParent().getScene() == null)
            {
               // Ticks before the view is in a scene are skipped.
               return;
            }
            // Ticks are also skipped while the window holding the view is hidden.
            if (hbButtons.getParent().getScene().getWindow().isShowing())
            {
               // refresh touches the table and the chart, so it is queued onto the FX thread
               // rather than run on the timer thread.
               Platform.runLater(() -> {
                  refresh();  // For refreshing speed graph, etc
               });
            }
         }
      }, 1000, 1000);
   }

   // -----------------------------------------------------------------------------------------------
   // Return instance for use in other controllers
   public static Transfers getInstance()
   {
      // Returns null until initialize has run.
      return me;
   }

   // -----------------------------------------------------------------------------------------------
   // Called by the FXML loader once the fields are injected
   @Override
   public void initialize(URL url, ResourceBundle rb)
   {
      // me is set first so that the static methods and the event methods can reach this controller
      // while the rest of setup runs.
      me = this;

      // The table's factories, comparators and saved layout must be in place before
      // refreshTransfers fills its items.
      setupTableView();

      setupPillMenu();

      setupMenus();

      // The timer starts before the first rebuild, but its first tick waits one second and is
      // queued onto the FX thread.
      setupGUITimer();

      // The initial rebuild uses the default All filter.
      refreshTransfers();

      // Add the speed data series to the chart so it can be plotted
      acSpeed.getData().setAll(ulSeries, dlSeries);

      // Focus is requested on the next pulse, once the view has been laid out.
      Platform.runLater(() -> paneTop.requestFocus());

      // Button icons
      btnClear.setGraphic(new ImageView(imgClear));
      // The Clear button's graphic and tooltip are set here; the button's action is defined
      // outside this class.
      btnClear.setTooltip(new Tooltip(Main.i18n.tr("Clear inactive files")));
      btnClear.setStyle("-fx-padding:  2 2 2 2");
   }

   // -----------------------------------------------------------------------------------------------
   /** Inner Classes **/
   static class SavedTransfers
   {
      /**
       * Public fields and the nested static class let Jackson create and fill instances without an
       * outer Transfers object; only unfinished transfers remain in the map when it is saved.
       */
      public ConcurrentHashMap<Integer, FileTransfer> transfers;  // current only
      public List<FileTransfer> history;
   }

   // -----------------------------------------------------------------------------------------------   
   // Custom  Comparators for column sorts  
   public class StatusComparator implements Comparator<String>
   {
      @Override
      public int compare(String t1, String t2)
      {
         // Compares the status strings built in refreshRow, so rows sort by status name first;
         // "tsCOMPLETED1.00" comes before "tsDOWNLOADING0.52".
         return t1.compareTo(t2);
      }
   }
   // -----------------------------------------------------------------------------------------------   

   public class NameComparator implements Comparator<String>
   {
      @Override
      public int compare(String t1, String t2)
      {
         // Only the file-name part is compared, ignoring case, so folders in the path do not
         // affect the order.
         return Utils.getFilename(t1).compareToIgnoreCase(Utils.getFilename(t2));
      }
   }
   // -----------------------------------------------------------------------------------------------      

   public class EndedFormatCell extends TableCell<Transfer, Timestamp>
   {
      @Override
      protected void updateItem(Timestamp item, boolean empty)
      {
         super.updateItem(item, empty);
         setText(null);
         if (item != null)
         {
            // History shows the month abbreviation, upper-cased by the T conversion, with the day
            // and 24-hour time; other pills show only the time.
            if (FFilter.equals("tbHist"))
            {
               setText(String.format("%1$Tb-%1$Td, %1$TH:%1$TM:%1$TS", item));
            }
            else
            {
               setText(String.format("%1$TH:%1$TM:%1$TS", item));
            }
         }
      }
   }
   // -----------------------------------------------------------------------------------------------   

   public class StartedFormatCell extends TableCell<Transfer, Timestamp>
   {
      @Override
      protected void updateItem(Timestamp item, boolean empty)
      {
         super.updateItem(item, empty);
         setText(null);
         if (item != null)
         {
            // On History the start time is shown as relative text from
            // Tools.readableDistanceOfTime instead of a clock time.
            if (FFilter.equals("tbHist"))
            {
               setText(Tools.readableDistanceOfTime(item));
            }
            else
            {
               setText(String.format("%1$TH:%1$TM:%1$TS", item));
            }
         }
      }
   }
   // -----------------------------------------------------------------------------------------------   

   public class SpeedFormatCell extends TableCell<Transfer, Double>
   {
      @Override
      protected void updateItem(Double item, boolean empty)
      {
         super.updateItem(item, empty);
         setText(null);
         if (item != null)
         {
            // Null values, for example an empty row, show no text.
            setText(Utils.readableSpeed(item));
         }
      }
   }
   // -----------------------------------------------------------------------------------------------   

   public class SizeFormatCell extends TableCell<Transfer, Long>
   {

      @Override
      protected void updateItem(Long item, boolean empty)
      {
         super.updateItem(item, empty);
         setText(null);
         if (item != null)
         {
            // The long byte count is shown as readable text from Utils.readableFileSize.
            setText(Utils.readableFileSize(item));
         }
      }
   }

   // -----------------------------------------------------------------------------------------------   
   public class UserFormatCell extends TableCell<Transfer, String>
   {

      @Override
      protected void updateItem(String item, boolean empty)
      {
         super.updateItem(item, empty);
         // The user name stays as the cell text, with a 24 by 24 avatar from getAvatar as its
         // graphic.
         setText(item);
         setGraphic(null);
         if (item != null)
         {
            setFont(Font.font("Segoe UI", FontWeight.BOLD, 16));
            ImageView imgAvatar = new ImageView(getAvatar(item));
            imgAvatar.setFitHeight(24);
            imgAvatar.setFitWidth(24);
            setGraphic(imgAvatar);
         }
      }
   }
// -----------------------------------------------------------------------------------------------   

   public class StatusFormatCell extends TableCell<Transfer, String>
   {

      /**
       * Each cell keeps one StackPane holding a progress bar and a label, and reuses them for
       * every row it shows.
       */
      final StackPane sp = new StackPane();
      final ProgressBar pb = new ProgressBar();
      final Label lbl = new Label();

      public StatusFormatCell()
      {
         // The bar's preferred width follows the pane's width, so it fills the column as the
         // column is resized.
         sp.widthProperty().addListener((ov, oldVal, newValue) -> {
            pb.setPrefWidth((Double) newValue);
         });

         Tools.setStyleClass(lbl, "TransfersStatusLabel");

         sp.getChildren().addAll(pb, lbl);
      }

      @Override
      protected void updateItem(String item, boolean empty)
      {
         super.updateItem(item, empty);
         setGraphic(null);
         if (item != null)
         {
            FileTransfer transfer;
            try
            {
               // The cell value is only a change signal, so the real state is read from the row's
               // FileTransfer; an exception here means the row has no item.
               transfer = getTableRow().getItem().getTransfer();
            }
            catch (Exception e)
            {
               return;// getting exception if its an empty row
            }
            // A row whose Transfer wraps no FileTransfer is left without a graphic.
            if (transfer == null) return; // catch exception if its an added item 
            pb.setProgress(transfer.progress);
            pb.setMinHeight(24);    // a bit of a hack
            setStyle("-fx-alignment: CENTER;");

            // Only the listed statuses set a colour class; any other status leaves the bar's
            // current style class unchanged.
            switch (transfer.status)
            {
               case tsCONNECTING:
                  Tools.setStyleClass(pb, "TransferColorConnecting");
                  break;
               case tsDOWNLOADING:
               case tsLISTDOWNLOADING:
               case tsSTARTING:
                  Tools.setStyleClass(pb, "TransferColorDownload");
                  break;
               case tsUPLOADING:
               case tsLISTUPLOADING:
                  Tools.setStyleClass(pb, "TransferColorUpload");
                  break;
               case tsCOMPLETED:
               case tsSKIPPED:
                  // Completed and skipped rows get white label text and a colour that depends on
                  // whether the file was sent or received.
                  lbl.setStyle("-fx-blend-mode: src_over");

                  lbl.setTextFill(Paint.valueOf("White"));
                  if (transfer.isSent())
                  {
                     Tools.setStyleClass(pb, "TransferColorUploadComplete");
                  }
                  else
                  {
                     Tools.setStyleClass(pb, "TransferColorDownloadComplete");
                  }
                  break;
               case tsERROR:
               case tsABORTED:
                  Tools.setStyleClass(pb, "TransferColorError");
                  break;
            }
            // Errored rows show the error message and all others show the status text; a null
            // message becomes empty.
            String strMsg = (transfer.status == TransferStatus.tsERROR) ? transfer.errorMessage : transfer.statusText;
            if (strMsg == null) strMsg = "";
            // A percentage is added only while progress is strictly between 0 and 1; 0.4567 gives
            // " (45.7%)".
            if ((transfer.progress > 0.0) && (transfer.progress < 1.0))
            {
               lbl.setText(strMsg + String.format(" (%.1f%%)", transfer.progress * 100));
            }
            else
            {
               // Outside that range, skipped transfers show the translated word Skipped instead of
               // their status text.
               if (transfer.status == TransferStatus.tsSKIPPED)
               {
                  lbl.setText(Main.i18n.tr("Skipped"));
               }
               else
               {
                  lbl.setText(strMsg);
               }
            }

            // The stack pane is set as the graphic only when none is set, since it was cleared at
            // the start of this call.
            if (getGraphic() == null)
            {
               setGraphic(sp);
            }
         }
      }
   }

   // -----------------------------------------------------------------------------------------------  
   public class NameFormatCell extends TableCell<Transfer, String>
   {

      @Override
      protected void updateItem(String item, boolean empty)
      {
         super.updateItem(item, empty);
         // Text and graphic are cleared first so a reused cell does not keep the previous row's
         // name or icon.
         setText(null);
         setGraphic(null);
         if (item != null)
         {
            Transfer t;
            try
            {
               // The name comes from the row's Transfer; when there is no row item, the cell stays
               // empty.
               t = getTableRow().getItem();
               if (t == null) return;
            }
            catch (Exception e)
            {
               return;  // exception if last blank row
            }

            FileTransfer transfer = t.getTransfer();
            if (transfer == null) return; // exception if Transfer kicked out

            setText(Utils.getFilename(item));
            setFont(Font.font("Segoe UI", FontWeight.BOLD, 16));

            // A list transfer gets the list icon even when it is also a folder, because isList is
            // tested first.
            if (transfer.isList)
            {
               Node listIcon = new ImageView(imgList);
               setGraphic(listIcon);
            }
            else if (transfer.isFolder)
            {
               Node folderIcon = new ImageView(imgFolder);
               setGraphic(folderIcon);
            }
            else
            {
               try
               {
                  // Other files get a 24-pixel-high icon for their file name from IconImage,
                  // keeping its aspect ratio; if loading fails, the cell shows only text.
                  Image img = IconImage.getBig(transfer.filename);
                  ImageView genIcon = new ImageView(img);
                  genIcon.setFitHeight(24);
                  genIcon.setPreserveRatio(true);
                  setGraphic(genIcon);
               }
               catch (Exception e)
               {
               }
            }
         }
      }
   }

   // Comparator for the contact group labels
   public class NameLabelComparator implements Comparator<Label>
   {
      @Override
      public int compare(Label t, Label t1)
      {
         // Labels are compared by lower-cased text, so group names sort without regard to case.
         return t.getText().toLowerCase().compareTo(t1.getText().toLowerCase());
      }
   }
}
