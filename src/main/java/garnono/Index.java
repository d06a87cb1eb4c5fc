/*
 * Drives the room index window. It asks chat rooms for summaries of users' shared lists, shows
 * them ranked and filtered by tags, and lets the user browse a remote list folder by folder,
 * search it, and download files or whole lists. setup sends an "IX" request. Replies come back
 * through FeedResults and ProccessResults, which dispatch "I1" to addLists (fills listCache, then
 * refreshLists), "I2" to updateNode (adds a folder's entries) and "S1" to SearchListResults.
 * Selecting a list builds a tree of its shared directories. Clicking a folder that has not been
 * fetched yet sends an "IN" request, and the table is filled when updateNode answers.
 */
package garnono;

import java.net.URL;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.ResourceBundle;

import javafx.application.Platform;
import javafx.beans.value.ObservableValue;
import javafx.collections.FXCollections;
import javafx.collections.ListChangeListener;
import javafx.collections.ObservableList;
import javafx.event.ActionEvent;
import javafx.event.Event;
import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.scene.control.Button;
import javafx.scene.control.ContextMenu;
import javafx.scene.control.Label;
import javafx.scene.control.ListCell;
import javafx.scene.control.ListView;
import javafx.scene.control.MenuItem;
import javafx.scene.control.ProgressBar;
import javafx.scene.control.ProgressIndicator;
import javafx.scene.control.SelectionMode;
import javafx.scene.control.SplitPane;
import javafx.scene.control.TableCell;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.control.TextField;
import javafx.scene.control.TreeItem;
import javafx.scene.control.TreeView;
import javafx.scene.control.cell.PropertyValueFactory;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyEvent;
import javafx.scene.layout.AnchorPane;
import javafx.scene.layout.Pane;
import javafx.scene.text.Text;

import org.norlenix.core.model.FTFile;
import org.norlenix.core.model.FTList;
import org.norlenix.core.model.Options;
import org.norlenix.core.model.Status;
import org.norlenix.core.model.Tag;
import org.norlenix.core.model.TagList;
import org.norlenix.core.network.client.P2PFileClient;
import org.norlenix.core.network.files.DownloadManager;
import org.norlenix.core.network.files.FileTransfer;
import org.norlenix.core.util.Log;
import org.norlenix.core.util.StringParser;
import org.norlenix.core.util.TagValues;
import org.norlenix.core.util.Utils;
import org.norlenix.gui.GuiFile;
import org.norlenix.gui.IconImage;
import org.norlenix.gui.Tools;
import org.norlenix.gui.WindowManager;
import org.norlenix.gui.controls.FTListCell;
import org.norlenix.gui.controls.TagsFilter;

/**
 * One controller per index window, registered in allIndex under its room name or "<all rooms>".
 * The FXML loader builds it and initialize stores it in me, so setup must be called right after
 * loading to give this instance its room.
 */
public class Index implements Initializable {
	/**
	 * Room name for this window. It is the key in allIndex and, prefixed with "=", the window id
	 * used with the window manager.
	 */
	private String FWindowID;
	/**
	 * True when the window covers all joined rooms; it is sent with every IN and SR request.
	 */
	private Boolean FAll =false;
	/**
	 * List currently shown in the tree and table; null until a list is selected. selectList does
	 * nothing when asked for this same list again.
	 */
	private FTList FCurrentList;

	/**
	 * The key is author, a space, then the list name; the same string is what lstLists shows and
	 * what FXListCell looks up.
	 */
	private final HashMap<String, FTList> listCache = new HashMap<>(); //key: author+listname
	/**
	 * Hidden "Root" tree item per list id, whose children are the list's shared directories. It is
	 * kept so switching back to a list reuses folders already fetched.
	 */
	private final HashMap<String, TreeItem<String>> listRoots = new HashMap<>();
	/**
	 * Per list id, maps each real shared directory path to its top-level tree item. findTreeNode
	 * and getNodeFolder use it to translate between real paths and tree items.
	 */
	private final HashMap<String, HashMap<String, TreeItem>> allShared = new HashMap<>();
	/**
	 * Controller most recently created by the FXML loader; setup configures whichever instance
	 * this holds.
	 */
	public static Index me;
	/**
	 * Open index windows by room key; FeedResults uses it to route replies, and close removes the
	 * entry.
	 */
	public static final HashMap<String, Index> allIndex = new HashMap<>();

	/**
	 * List ids shown in lstLists, rebuilt by refreshLists in descending Value order.
	 */
	private final ObservableList<String> lists = FXCollections.observableArrayList();
	private final ObservableList<GuiFile> fileList = FXCollections.observableArrayList();
	/**
	 * Tags gathered from the visible lists, handed to the tags filter as its choices.
	 */
	private final TagList tags = new TagList();

	private final static Status status = Status.getInstance();
	private final Options options = Options.getInstance();
	static final DownloadManager DM = DownloadManager.getInstance();
	static final WindowManager WM = WindowManager.getInstance();

	/**
	 * Drag bounds for the tree panel; restoreGUI briefly overrides them and then puts them back.
	 */
	private final Integer MIN_BROWSER_WIDTH = 250;
	private final Integer MAX_BROWSER_WIDTH = 750;
	private final Integer MIN_LISTS_WIDTH = 250;
	private final Integer MAX_LISTS_WIDTH = 750;
	/**
	 * When a folder reply holds at least this many entries, the user is told that the folder has
	 * more.
	 */
	public  static final int MAX_INDEX_RESULTS = 500;
	
	
	private static final Image imgFolderCollapse = new Image(Index.class.getResourceAsStream("images/closed_folder.png"));
	private static final Image imgFolderWait     = new Image(Index.class.getResourceAsStream("images/folder_wait.png"));
	private static final Image sharedIcon        = new Image(Index.class.getResourceAsStream("images/blue_shared.png"));
	private static final Image dlCurrentIcon     = new Image(Index.class.getResourceAsStream("images/dl_current.png"));
	private static final Image dlDoneIcon        = new Image(Index.class.getResourceAsStream("images/dl_done.png"));
	private static final Image dlErrorIcon       = new Image(Index.class.getResourceAsStream("images/dl_error.png"));
	public static final Image imgIndex = new Image(Index.class.getResourceAsStream("images/16index.png"));
	private TagsFilter tagsFilter;
	@FXML private SplitPane split;
	@FXML private SplitPane split2;
	@FXML private ListView lstLists;
	@FXML private TreeView browser;
	@FXML private TableView filesView;
	@FXML private TableColumn icons;
	@FXML private TableColumn date;
	@FXML private TableColumn name;
	@FXML private TableColumn size;
	@FXML private TableColumn path;
	@FXML private TableColumn description;
	@FXML private TableColumn num;		
	@FXML private Button btnDownload;
	@FXML private TextField SearchBox;
	@FXML private Pane pnTagsFilter;
	@FXML private ProgressBar progress;
	@FXML private ProgressIndicator processing;
	@FXML private Label lblTitle;
	@FXML private Label lblProgress;
	@FXML private Label lblMessage;
	@FXML private AnchorPane topPane;
	@FXML private AnchorPane pnlTree;
    @FXML private AnchorPane pnlLists;

    /**
     * Static, so every index window shares it: one client per author, reused until it is missing
     * or stalled.
     */
    public static HashMap<String, P2PFileClient> fileClients = new HashMap<>();
	/**
	 * Whether the window is currently detached; floatWindow toggles it.
	 */
	private Boolean Floating = false;
	/**
	 * Result slot for the recursive search in doFindTreeNode; findTreeNode resets it before each
	 * search.
	 */
	TreeItem foundNode;
	/**
	 * Display folder name worked out by the last getNodeFolder call; it is given to each GuiFile
	 * that selectFolder or SearchListResults creates.
	 */
	String sFolder;
	/**
	 * Sort column and sort type captured before the table items are replaced, then applied again
	 * afterwards so the user's sort survives.
	 */
	TableColumn sortcolumn = null;
	TableColumn.SortType st = null;
	/**
	 * Tree item currently showing the wait icon while its contents are requested; it gets the
	 * closed-folder icon back when a reply arrives or when another retrieve starts.
	 */
	TreeItem lastRetrieve;
	/**
	 * Static, keyed by user and list joined with a colon, holding the time of the last accepted
	 * index.
	 */
	private static final HashMap<String, Timestamp> listIndex = new HashMap<>();
	
	
	/**
	 * Tags selected in the filter. Null or empty lets every list pass.
	 */
	List<String> FilterTags;
	/**
	 * Tree items already requested. Items are marked before the reply arrives, so clicking again
	 * while waiting sends no second request.
	 */
	final List<TreeItem> retrievedItems = new ArrayList<>();

	final ContextMenu cmLists = new ContextMenu();
	final ContextMenu cmFiles = new ContextMenu();
	final ContextMenu cmTree = new ContextMenu();
	
	
	
	
	
	
	
	/**
	 * For the user's own list, the first selected file is opened locally. Otherwise the selected
	 * rows are refreshed and Download runs on a worker thread, so connecting and requesting do not
	 * block the FX thread.
	 */
	@FXML private void handleDownload(Event event) {
		ObservableList<GuiFile> selection = filesView.getSelectionModel().getSelectedItems();
		if (selection.isEmpty())
			return;

		// A list is "mine" when its Author tag equals the current nick.
		Boolean bMine = FCurrentList.metadata.get("Author").equals(status.getNick());
		if (bMine){
			//open with default application associated
			GuiFile gfile = selection.get(0);
			// Only the first selected entry is opened; it is built from its path and name.
			Tools.open(gfile.file.path+"/"+gfile.file.name);
			return;
		}

		List<FTFile> files = new ArrayList<>();
		for (GuiFile gfile:selection){
			files.add(gfile.file);
			gfile.refresh();
		}

		Utils.RunInThread(()->{
			Download(files);
		});
		
	}
	

	/**
	 * Requests each file in turn over a peer client. It runs off the FX thread, so every table
	 * update goes through Platform.runLater.
	 */
	private void Download(List<FTFile> files){
		FTList list = FCurrentList;
		String strUser = list.metadata.get("Author");
		Log.debug("Index::Download  from %s in #%s  (%d total)", strUser, list.room, files.size());

		for (FTFile file:files){
			
			// Files that are already downloading, received or failed are skipped, so pressing
			// Download twice does not request them again.
			if (file.status!=null)
				continue;
			Log.debug("Index::Download  from %s  at %s:%d (flags=%s)", strUser, Utils.maskIP(list.metadata.get("IP")), list.metadata.getInt("Port"), list.metadata.get("flags"));

			// The client is reused per author. A new one is built from the list's IP, local IP,
			// port and flags metadata when none exists or the old one is stalled.
			P2PFileClient client = fileClients.get(strUser);
			if (client==null || client.isStalled()) {
				client = DM.getFileClient(strUser, list.metadata.get("IP"), list.metadata.get("LocalIP"), list.metadata.getInt("Port"), list.metadata.get("flags"), DownloadManager.CODE_SEARCH);
				fileClients.put(strUser, client);
			}
			// If no connection is under way the whole loop stops; the remaining files keep a null
			// status and can be requested again.
			if (!client.isConnecting()){
				Main.MessageNotify(Main.i18n.tr("Can NOT connect to get files from {0}", strUser), getStage());
				return;
			}

			// The status is set before the request, so the downloading icon shows at the next
			// refresh.
			file.status = FTFile.FileStatus.fsDownloading;
			TagValues request = new TagValues();
			request.add("filename", file.path+"/"+file.name);
			// The folder is the shared directory that contains the file, taken from
			// findSharedFolder.
			request.add("folder", findSharedFolder(list, file));
			request.add("size", file.size);
			request.add("room", list.room);
			request.add("isFolder", file.isFolder);
			if (!file.isFolder)
				request.add("resumedfrom", P2PFileClient.getResumedFrom(request, strUser));

			// A file already present locally is marked received and no request is sent for it.
			if (P2PFileClient.checkFileExists(request, strUser)){
				Log.debug("Index::Download:  already here: %s", file.name);
				file.status = FTFile.FileStatus.fsReceived;
				continue;
			}

			client.requestFile(request);

			P2PFileClient finalClient = client;
			// The callbacks run outside the FX thread. They update the file's status and then
			// refresh the table through Platform.runLater.
			client.setFuture(new P2PFileClient.FileTransferFuture() {
				@Override
				public void onTransferError(FileTransfer transfer) {
					if (transfer!=null) {
						Log.error("Index::Download transfer error: " + transfer.errorMessage);
						// The transfer filename is matched against path and name of the rows in
						// the table now. If the user has moved to another folder, nothing matches
						// and no status changes.
						FTFile f = findFile(transfer.filename);
						if (f!=null)
							f.status = FTFile.FileStatus.fsError;
						Platform.runLater(()->refreshFiles());
					}
					// After an error, if the client is still logged in, the download manager is
					// asked to check its local queue for this peer.
					if (finalClient.isLogged())
						DM.checkLocalQueue(finalClient.peerId, finalClient);
					}


				@Override
				public void onTransferComplete(FileTransfer transfer) {
					Main.setTransfersDirty();
					if (transfer!=null) {
						FTFile f = findFile(transfer.filename);
						if (f!=null)
							f.status = FTFile.FileStatus.fsReceived;
						Platform.runLater(()->refreshFiles());
					}
				}


				@Override
				public void onServerReady() {
					// When the peer's server is ready, queued work is looked at only if no
					// transfer for this user was ready.
					if (!DM.checkTransferReady(strUser, finalClient))
						DM.checkLocalQueue(strUser, finalClient);
				}


			});
		}
		// Final redraw, so that downloading and received icons appear for the whole batch.
		Platform.runLater(()->refreshFiles());
	}




	/**
	 * Linear search over the table rows comparing "path/name". It locks fileList just as
	 * selectFolder and SearchListResults do while they rebuild it.
	 */
	private FTFile findFile(String name) {
		synchronized ( fileList ) {
			for (GuiFile gf:fileList){
				String fn =gf.file.path+"/"+gf.file.name;
				if (fn.equals(name))
					return gf.file;
			}
		}
		return null;
	}


	/**
	 * Returns the first shared directory, in list order, that appears anywhere in the file's path,
	 * or "" when none does. For example, directories ["C:/data"] and path "C:/data/docs" give
	 * "C:/data".
	 */
	private String findSharedFolder(FTList list, FTFile f) {
		for (String dir:list.directories){
			int n = f.path.indexOf(dir);
			if (n>-1)
				return dir;
		}
		return "";
	}


	@FXML
	private void handleSearchClearAction(Event event) {
		// FCurrentList is cleared before selectList so its same-list check does not return early.
		// The list is then reloaded at its current folder or with its totals.
		SearchBox.setText(null);
		SearchBox.requestFocus();
		FTList lst = FCurrentList;
		FCurrentList = null;
		selectList(lst);
	}

	@FXML
	private void handleSearchKeyTyped(KeyEvent  event) {
		// Only Enter sends a search, and anything under three letters is rejected. The SR request
		// goes to the list's author through the list's room, and results return later as "S1".
		if (event.getCode()== KeyCode.ENTER){
			String search = SearchBox.getText().toLowerCase();
			if (search.length()<3){
				Main.MessageNotify(Main.i18n.tr("You must enter at least 3 letters to search."), getStage(), 3.0);
				return;
			}

			String strUser= FCurrentList.metadata.get("Author");
			Log.debug("Index::Search about to search for %s  in #%s from %s", search, FCurrentList.getName(), strUser);

			// Unlike retrieveNode, there is no fallback to other rooms here; if the list's room is
			// closed the search is only logged.
			Chat chat = Chat.allRooms.get(FCurrentList.room);
			if (chat!=null)
				chat.SendControlLineToUser(strUser, StringParser.Tokens("<sep>", "SR", search, FAll ? "all":"-", FCurrentList.getName() ));
			else
				Log.error("Index::Associated chat room is closed: "+FCurrentList.room);
		}
	}


	@FXML private void handleFloat(ActionEvent event) {
		floatWindow();
	}
	
	
	/**
	 * Unregisters the window, removes it from the window manager and stores the column layout for
	 * the next window.
	 */
	public void close(){
		allIndex.remove(FWindowID);
		WM.removeWindow("="+FWindowID);
		saveGUI();
	}
	
	
	private FTStage getStage(){
		return WM.detached.get("="+FWindowID);
	}
	
	/**
	 * Moves the title 40 px from the left when detaching and back to 14 px when docking, then
	 * records the new state with the window manager.
	 */
	public void floatWindow(){
		if (!Floating){
			AnchorPane.setLeftAnchor(lblTitle, 40.0);
			WM.detachTab("="+FWindowID);
		}
		else{
			AnchorPane.setLeftAnchor(lblTitle, 14.0);
			WM.attachTab("="+FWindowID);
		}
		Floating=!Floating;
		WM.setFloating("="+FWindowID, Floating);
	}
	
/**
 * Writes each column's header text, width and visibility under keys col0, col1 and so on, in
 * current display order, plus both panel widths. All of it is serialized into status.IndexGUI,
 * where restoreGUI reads the same keys.
 */
private void saveGUI() { 	Log.debug("Index::saveGUI");

		TagValues gui = new TagValues();

		ObservableList<TableColumn> cols = filesView.getColumns();
		int x=0;
		for (TableColumn col:cols){
			String c = "col"+x;
			gui.add(c+"-Name", col.getText());
			gui.add(c+"-Width", col.getWidth());
			gui.add(c+"-Visible", col.isVisible());
			x++;
		}
		gui.add("paneTree", pnlTree.getWidth());
		gui.add("paneLists", pnlLists.getWidth());

		status.IndexGUI = gui.toString();
	}


	/**
	 * Leaves the default layout alone when nothing has been saved yet.
	 */
	public void restoreGUI() {  	Log.debug("Index::restoreGUI  restoring gui values");

		TagValues gui = new TagValues(status.IndexGUI);
		if (!gui.tagExists("col0-Name"))
			return;

		ObservableList<TableColumn> cols = filesView.getColumns();
		List <TableColumn> newCols = new ArrayList<>();

		// recuperar columnas segun las tenga guardadas
		for (int x=0; x<30; x++){
			String c = "col"+x;
			if (!gui.tagExists(c+"-Name"))
				break;
			for (TableColumn col:cols)
				if (col.getText().equals(gui.get(c+"-Name"))){
					col.setPrefWidth(gui.getDouble(c+"-Width", col.getPrefWidth()));
					col.setVisible(gui.getBoolean(c+"-Visible"));
					if (!newCols.contains(col))
						newCols.add(col);
					else
						Log.error("... duplicate col detected: %s", col.getText());
					break;
				}
		}

		// With fewer than five matched columns the saved layout is not applied at all, and the
		// table keeps its columns.
		if (newCols.size()<5)	//error
			return;

		filesView.getColumns().clear();
		for (TableColumn col:newCols)
			filesView.getColumns().add(col);

		// Setting min, pref and max to the saved width pins each panel at that size for the split
		// pane's next layout. After 0.1 s the delayed block restores the 250 to 750 bounds so the
		// user can drag again.
		pnlTree.setPrefWidth(gui.getDouble("paneTree", pnlTree.getPrefWidth()));
		pnlTree.setMinWidth(gui.getDouble("paneTree", pnlTree.getPrefWidth()));
		pnlTree.setMaxWidth(gui.getDouble("paneTree", pnlTree.getPrefWidth()));
		pnlLists.setPrefWidth(gui.getDouble("paneLists", pnlLists.getPrefWidth()));
		pnlLists.setMinWidth(gui.getDouble("paneLists", pnlLists.getPrefWidth()));
		pnlLists.setMaxWidth(gui.getDouble("paneLists", pnlLists.getPrefWidth()));
		// The num column is always hidden, whatever visibility was saved.
		num.setVisible(false);

		Tools.delayRun(0.1, ()->{
			pnlTree.setMinWidth(MIN_BROWSER_WIDTH);
			pnlTree.setMaxWidth(MAX_BROWSER_WIDTH);
			pnlTree.setPrefWidth(gui.getDouble("paneTree", pnlTree.getPrefWidth()));
			pnlLists.setMinWidth(MIN_LISTS_WIDTH);
			pnlLists.setMaxWidth(MAX_LISTS_WIDTH);
			pnlLists.setPrefWidth(gui.getDouble("paneLists", pnlLists.getPrefWidth()));
		});

	}
	
	
	
	
	/**
	 * Scores only lists whose Value is still 0, so each cached list is scored once. Example: 30000
	 * files without checksum give 250, 5 GB adds 5, a 10-character description adds 150, tags
	 * "a,b,c" add 200+50+50, and a render one hour ago adds 120, for a total of 825.
	 */
	private void calculateListsValues(){
		for (FTList lst:listCache.values())
			if (lst.Value==0){
				//calculate list value
				//Files: 60000=500
				//Size: 1GB=1
				//Tags: +200, > 1 +50, > 2 +50, > 4 -100
				//Description: > 4 +150, > 50 +50
				//Age: < 2 hours +120, else up to 100 decreasing over two weeks
				//Hash: *10

				Integer n = lst.metadata.getInt("nFiles");
				// Very large lists start negative (over 200000 files gives -500, over 150000 gives
				// -200), and the size, description, tag and age points are still added.
				if (n>200000)
					lst.Value = -500;
				else if (n>150000)
					lst.Value = -200;
				else {
					// File counts are capped at 60000, so the file score is at most 500, or 5000
					// for lists with checksums.
					if (n>60000) n=60000;
					Double fv = (double)n/60000*500;
					if (lst.metadata.getBoolean("checksum")) fv=fv*10;
					lst.Value= fv.intValue();
				}
				// One point per whole GiB, truncated: 1.9 GiB adds 1.
				Double ns = (double)lst.metadata.getLong("nSize")/(1024*1024*1024);
				lst.Value +=ns.intValue();
				if (lst.metadata.get("description").length()>4)
					lst.Value += 150;
				if (lst.metadata.get("description").length()>50)
					lst.Value += 50;

				String strTags= lst.metadata.get("tags");
				if (!strTags.isEmpty()){
					lst.Value += 200; //si tiene tags subir mucho el valor
					// Tag count is commas plus one, so "a,b,c" counts 3.
					int count = 1 + (strTags.length() - strTags.replaceAll(",","").length());
					if (count>1) lst.Value += 50;
					if (count>2) lst.Value += 50;
					if (count>4) lst.Value -= 100;
				}

				Timestamp lastRender = lst.metadata.getTimestamp("LastRender");
				// Whole hours since LastRender, rounded down.
				Integer nHours = Utils.SecondsElapsed(lastRender)/3600;
				if (nHours<2)	{ 	lst.Value += 120;	continue;}
				// The age bonus falls linearly over 336 hours. At 168 hours it adds 50, and past
				// two weeks it turns negative, for example -100 at 672 hours.
				Double hv = 100 - (double)nHours/(14*24)*100;
				lst.Value += hv.intValue();
			}
	}
	



	private TreeItem findTreeNode(String strPath, String listId){
		TreeItem<String> root =listRoots.get(listId);
		HashMap<String, TreeItem> shared = allShared.get(listId);
		// A real shared directory path maps straight to its top-level item.
		foundNode = shared.get(strPath);
		if (foundNode!=null)
			return foundNode;
		//main parent path
		String sPath="";
		// Otherwise the longest shared path that is a prefix of strPath becomes the search root,
		// so that nested shared directories resolve to the deepest one.
		for (String spath:shared.keySet())
			if (strPath.startsWith(spath))
				if (spath.length()>sPath.length())
					sPath=spath;
		if (!sPath.isEmpty())
			root = shared.get(sPath);
		// Below a shared item, paths are built from its real path plus child names. Example:
		// shared "C:/data" and target "C:/data/docs/a" compare "C:/data/docs", then
		// "C:/data/docs/a". With no prefix, the search starts at the list root with "/". The
		// result is null when the folder is not in the tree yet.
		doFindTreeNode(root, sPath+"/", strPath);
		return foundNode;
	}
	
	
	/**
	 * Depth-first walk comparing "curpath + child name" with the target, ignoring case. The check
	 * on entry stops deeper calls once a match is stored.
	 */
	private void doFindTreeNode(TreeItem<String> root, String curpath, String strPath){ 
		//this is a recursive function so we must break when found node
		if (foundNode!=null)
			return;
		for (TreeItem<String> itemt: root.getChildren()){
			if ((curpath+itemt.getValue()).equalsIgnoreCase(strPath))
				foundNode = itemt;
			if (itemt.getChildren().size()>0)
				doFindTreeNode(itemt, curpath + itemt.getValue() + "/", strPath);
		}
	}


	
	
	private void selectList(FTList lst){ 
		if (lst==null) return;
		// Reselecting the current list is ignored, which keeps the table as it is.
		if (lst.equals( FCurrentList)) return; 
		
		FCurrentList = lst;

		// Same id format as the listCache, listRoots and allShared keys.
		String strListId= lst.metadata.get("Author")+" "+lst.getName();

        Boolean bMine = lst.metadata.get("Author").equals(status.getNick());
		// No download button for the user's own lists; handleDownload opens those files instead.
		btnDownload.setVisible(!bMine);

		if ( filesView.getSortOrder().size()>0 ){
			sortcolumn =(TableColumn) filesView.getSortOrder().get(0);
			st = sortcolumn.getSortType();
		}

		TreeItem<String> listRoot =listRoots.get(strListId);

		// First visit to a list: its tree root and shared-item map are built and an empty table is
		// shown.
		if (listRoot==null){ //create browser tree. Link to shared folders.
			listRoot = new TreeItem<>("Root");
			listRoots.put(strListId, listRoot); //put listroot for new list
			HashMap<String, TreeItem> shared = new HashMap<>();
			allShared.put(strListId, shared); //put shared map for new list
			// The parsed directory list is stored on the FTList; findSharedFolder reads it later
			// when building download requests.
			lst.directories = new StringParser(lst.metadata.get("directories")).asList();
			for (String dir: lst.directories){
				String sname;
				// Display name rules: an alias tag wins. Otherwise "//server/share" becomes
				// "server-share", "D:" becomes "D" plus the translated word for drive, and
				// "/home/u/music" becomes "music".
				if (lst.metadata.tagExists("alias-"+dir))
					sname = lst.metadata.get("alias-"+dir);
				else
					if (dir.startsWith("//")){
						sname = dir.substring(2);
						sname = sname.replace("/", "-");
					}
					else if (dir.endsWith(":") && dir.length()==2) //drive letter
						sname = dir.substring(0,1)+" "+Main.i18n.tr("drive");
					else{
						int p = dir.lastIndexOf("/");
						if (p>-1) sname = dir.substring(p+1);
						else sname = dir;
					}
				TreeItem<String> item = new TreeItem<>(sname, new ImageView(sharedIcon));
				listRoot.getChildren().add(item);
				// Keyed by the real directory path, not the display name, so real paths can be
				// found again from tree items.
				shared.put(dir, item);
			}
			browser.setRoot(listRoot); //set current browser root to current list
			fileList.clear();
			filesView.setItems(fileList);
		}
		else{
			browser.setRoot(listRoot); //set current browser root to current list

			// On return to a list, the last folder viewed is found again, selected, scrolled into
			// view and loaded.
			if (!lst.currentPath.isEmpty()){
				TreeItem<String> node = findTreeNode(lst.currentPath, strListId);
				browser.getSelectionModel().select(node);
				browser.scrollTo(browser.getRow(node));
				selectFolder(node, lst.currentPath);
			}
			else{
				// With no folder opened before, the table is emptied and the overall list totals
				// are shown.
				fileList.clear();
				filesView.setItems(fileList);
				setListInfo();
			}
		}
	}
	
	
	/**
	 * Turns a tree item back into the real remote path and also sets sFolder to the display path.
	 * Example: shared key "C:/data" shown as "data", with item "a" under "docs", gives
	 * "C:/data/docs/a", and sFolder becomes "data/docs/a".
	 */
	private String getNodeFolder(TreeItem<String> res){
		String strListId= FCurrentList.metadata.get("Author")+" "+FCurrentList.getName();
		HashMap<String, TreeItem> shared = allShared.get(strListId);
		if (shared==null){
			Log.error("Index::selectFolder: null shared path: %s for list: %s", res.getValue(), FCurrentList.getName());
			return "";
		}
		if (res==null){
			Log.error("Index::selectFolder: Null tree selected?");
			return "";
		}

		String pathf = res.getValue();
		// A nested item: names are collected upward until the top-level shared item, which is the
		// one whose parent is Root.
		if (res.getParent()!=null && !res.getParent().getValue().equals("Root")){
			TreeItem<String> parent= res.getParent();
			while (parent!=null && parent.getParent()!=null && !parent.getParent().getValue().equals("Root")){
				pathf =  parent.getValue() +"/"+ pathf;
				parent = parent.getParent();
			}
			//titlePath, we have real path
			for (Map.Entry<String, TreeItem> e:shared.entrySet()){
				if (e.getValue()==parent){
					sFolder = e.getValue().getValue().toString()+"/"+pathf;
					pathf = e.getKey()+"/"+pathf;
					break;
				}
			}
		}
		else{
			//main path. map keys are real shared paths
			for (Map.Entry<String, TreeItem> e:shared.entrySet()){
				if (e.getValue()==res){
					pathf = e.getKey();
					sFolder = e.getValue().getValue().toString();
					break;
				}
			}
		}
		// One trailing slash is removed so the path matches the path fields of FTFile.
		if (pathf.endsWith("/"))
			pathf=pathf.substring(0, pathf.length()-1);

		return pathf;
	}


	public void selectFolder(TreeItem<String> res, String pathf){	
		// The spinner stays on while a request is pending; ProccessResults hides it when any reply
		// arrives.
		processing.setVisible(true);

		if ( filesView.getSortOrder().size()>0 ){
			sortcolumn =(TableColumn) filesView.getSortOrder().get(0);
			st = sortcolumn.getSortType();
		}
		// An empty path means a click on the tree, so the path is worked out from the item.
		if (pathf.isEmpty())
			pathf = getNodeFolder(res);


		// Folders not yet fetched are requested and the method returns. updateNode calls it again
		// with the reply.
		if (!isRetrieved(res)) {
			retrieveNode(res, pathf);
			return;
		}
		// Remembered so selectList can reopen this folder when the user comes back to the list.
		FCurrentList.currentPath = pathf;

		synchronized (fileList) {
			fileList.clear();

			SearchBox.clear();
			ArrayList<String> dups = new ArrayList<>();

			// Only entries whose path equals the folder, ignoring case, are shown. Entries with an
			// empty name and repeats of the same path and name are skipped.
			for (FTFile f : FCurrentList.files) {
				if (f.path.equalsIgnoreCase(pathf) && !f.name.isEmpty() && !dups.contains(f.path+"/"+f.name)) {

					GuiFile gf = new GuiFile(f, sFolder);
					// Entries that arrived without a folder take the current display folder.
					if (f.folder == null)
						f.folder = sFolder;
					fileList.add(gf);
					dups.add(f.path+"/"+f.name);
				}

			}
			filesView.setItems(fileList);
			filesView.scrollTo(0);
			Tools.Refresh(filesView, fileList);
			setFileCountInfo();

			// The sort captured at the start is applied again, because the table items were
			// replaced.
			if (sortcolumn != null) {
				filesView.getSortOrder().add(sortcolumn);
				sortcolumn.setSortType(st);
				sortcolumn.setSortable(true);
			}
			processing.setVisible(false);
		}
	}




	private void retrieveNode(TreeItem node, String pathf){
		String strUser = FCurrentList.metadata.get("Author");
		Log.debug("Index::Retrieving %s from %s in %s", pathf, node.getValue(), FCurrentList.getName());

		lblMessage.setText(Main.i18n.tr("Retrieving node data..."));

		// Marked before sending, so repeated clicks do not send another request while waiting.
		setRetrieved(node);
		Chat chat = Chat.allRooms.get(FCurrentList.room);
		// If the list's room is closed, any open room where the author is present is used instead.
		if (chat==null){
			for (Chat c:Chat.allRooms.values())
				if (c.isUser(strUser)){
					chat=c;
					break;
				}
		}
		if (chat==null){
			Log.error("Index:: retrieveNode, cannot find user: %s in any room", strUser);
			retrievedItems.remove(node);
			lblMessage.setText(Main.i18n.tr("Cannot access data, you (and the list owner) must keep the chat connection OPEN"));
			processing.setVisible(false);
			return;
		}
		// Only one folder shows the wait icon at a time; the previous one is reset.
		if (lastRetrieve!=null){
			ImageView iv = (ImageView) lastRetrieve.getGraphic();
			iv.setImage( imgFolderCollapse);
		}
		// Top-level shared items keep their shared icon. Only deeper folders, whose grandparent
		// exists, switch to the wait icon.
		if (node.getParent().getParent()!=null){
			ImageView iv = (ImageView) node.getGraphic();
			iv.setImage( imgFolderWait);
			lastRetrieve = node;
		}
		// The IN request carries the all-rooms flag, the list name and the real folder path; the
		// answer comes back as "I2".
		chat.SendControlLineToUser(strUser, StringParser.Tokens("<sep>", "IN", FAll, FCurrentList.getName(), pathf ));
	}



	private void setFileCountInfo(){
		try {

			long fsize = 0;
			// The size is summed over the rows in the table, while the overall totals come from
			// the list metadata. Any exception is logged and leaves the message as it was.
			for (GuiFile f:fileList)
				fsize += f.getSize();

			lblMessage.setText(Main.i18n.tr("{0}  Elements ({1})   Total: {2} ({3})", 
					Utils.readableNumber(fileList.size()), Utils.readableFileSize(fsize), Utils.readableNumber(FCurrentList.metadata.getInt("nFiles")), Utils.readableFileSize(FCurrentList.metadata.getLong("nSize"))));
		}
		catch (Exception e){
			Log.error("Index: setFileCountInfo  exception "+e);
		}
	}


	private void setSelectedFileCountInfo(){
		ObservableList<GuiFile> selection = filesView.getSelectionModel().getSelectedItems();
		// With several rows selected, folders count their nChildren instead of 1. Example: two
		// files and a folder with 10 children give 12 files for 3 items, so the second message
		// form is used.
		if (selection.size()>1){
			long nSize =0;
			int nFiles =0;
			for (GuiFile f:selection){
				nSize += f.getSize();
				if (f.file.isFolder) 
					nFiles += f.file.nChildren;
				else
					nFiles +=1;
			}
			if (nFiles == selection.size()) //exact: we have full structure loaded
				lblMessage.setText(" "+Main.i18n.tr(" Selected:    {0} Files ({1})", selection.size(), Utils.readableFileSize(nSize)));
			else
				lblMessage.setText(" "+Main.i18n.tr(" Selected:    {0} items, {1} Files ({2})", selection.size(), nFiles, Utils.readableFileSize(nSize)));
		}
		else
		if (selection.size()==1){
			setFileCountInfo();

		}
		else
			setFileCountInfo();
	}	






	public static Boolean checkIndex(String strUser, String strList){
		String strKey = strUser+":"+strList;
		Timestamp elapsed = listIndex.get(strKey);
		// Rejects a second index from the same user and list within 10 seconds. Rejected calls do
		// not update the time, so the window is measured from the last accepted index.
		if (elapsed!=null && Utils.SecondsElapsed(elapsed)<10) {
			Log.warn("checkIndex: rejected index from %s in list: %s", strUser, strList);
			return false;	//control possible spamming
		}
		listIndex.put(strKey, Utils.now());
		return true;
	}

	
	
	
	private Boolean passFilter(FTList lst){
		// Every selected tag must match for the list to pass.
		if (FilterTags==null || FilterTags.isEmpty())	return true;

		String strTags= lst.metadata.get("tags");
		for (String tag:FilterTags)	{
			// The translated "Checksum" tag is special: it passes when the metadata checksum flag
			// or the list's hasChecksum field is set.
			if (tag.equals(Main.i18n.tr("Checksum"))){
				if (!lst.metadata.getBoolean("checksum") && !lst.hasChecksum)
					return false;
				continue;
			}
			// Plain substring test on the comma-separated tags, so "rock" also matches "hardrock".
			if (!strTags.contains(tag)) return false;
		}
		return true;
	}

	private Boolean isRetrieved(TreeItem item){
		return retrievedItems.contains(item);
	}


	private void setRetrieved(TreeItem item){
		retrievedItems.add(item);
	}

	public void refreshLists(){
		calculateListsValues();
		
		List<FTList> sorted = new ArrayList<>();
		// Filtered lists are sorted by descending Value, so the highest score is listed first.
		for (FTList lst:listCache.values() )  if (passFilter(lst)) sorted.add(lst);
		
		sorted.sort((FTList l1, FTList l2) -> l2.Value.compareTo(l1.Value));
	
		long nFiles =0;
		long nSize =0;

		lists.clear();
		tags.clear();
		// The Checksum tag always comes first among the filter choices, colored and marked
		// special, even when no list has checksums.
		Tag tagChecksum = new Tag(); tagChecksum.tag = Main.i18n.tr("Checksum"); tagChecksum.color="#A86417"; tagChecksum.special = true;
		tags.add(tagChecksum);

		for (FTList lst: sorted){
			String strListId= lst.metadata.get("Author")+" "+lst.getName();
			{
				nFiles +=lst.metadata.getInt("nFiles");
				nSize +=lst.metadata.getLong("nSize");
				lists.add(strListId);
				// Tags from every list shown here become the filter's choices.
				tags.addTags(lst.metadata.get("tags")); //This preloads global tags
			}
		}
		
		lstLists.setItems(lists);
		tagsFilter.setCustomTags(tags);
		
		Log.debug("Index::refreshLists  current list %s", FCurrentList == null ? "":FCurrentList.getName() );
		
		if (FCurrentList !=null && lists.contains(FCurrentList.metadata.get("Author")+" "+FCurrentList.getName())){
			lstLists.getSelectionModel().select(FCurrentList.metadata.get("Author")+" "+FCurrentList.getName());
			selectList(FCurrentList);
		}
		else if (lists.size()>0){
			// Otherwise the first, highest-ranked list is selected and loaded.
			lstLists.getSelectionModel().select(0);
			selectList(listCache.get(lists.get(0)));
		}
		else{
			// No list passes the filter: the tree and the table are cleared and no list is
			// current.
			browser.setRoot(null);
			fileList.clear();
			filesView.setItems(fileList);
			FCurrentList = null;
		}

		lblMessage.setText(Main.i18n.tr("Total lists: {0}   Files: {1} ({2})", lists.size(), Utils.readableNumber(nFiles), Utils.readableFileSize(nSize)));
	}
	
	
	
	
	private void setListInfo(){
		long nFiles =0;
		long nSize =0;

		// Totals over the lists that pass the filter; the count is the number of ids in lists.
		for (FTList lst:listCache.values())
			if (passFilter(lst)) { 
				nFiles +=lst.metadata.getInt("nFiles");
				nSize +=lst.metadata.getLong("nSize");
			}

		lblMessage.setText( Main.i18n.tr("Total lists: {0}   Files: {1} ({2})", lists.size(), Utils.readableNumber(nFiles), Utils.readableFileSize(nSize)));
	}


	public static void FeedResults(String strRoom, String strUser, StringParser sp){
		// The first token is the all-rooms flag. When it is set, the reply goes to the "<all
		// rooms>" window instead of the room's window.
		Boolean bAll = sp.GetTokenBool();
		if (bAll)
			strRoom ="<all rooms>";

		// Replies for a window that has been closed are dropped.
		Index index = allIndex.get(strRoom);
		if (index !=null) //index can be closed so results get lost
			index.ProccessResults(strUser, sp);
	}
	
	
	
	public void ProccessResults(String strUser, StringParser sp){
		// The spinner is hidden for any reply, even one that is not recognized.
		processing.setVisible(false);
		String strRequest = sp.GetToken();
		switch(strRequest){
		case "I1": //load lists
			addLists(strUser, sp);
			break;
		case "I2": //browse folder
			updateNode(strUser, sp);
			break;
		case "S1": //Search lists
			SearchListResults(strUser, sp);
			break;
		default:
			Log.error("Index::ProccessResults: Unrecognized data: "+sp.toString());
			break;
		}
	}




	private void addLists(String strUser, StringParser spLines){
		Log.debug("Index::addLists  new list data arrived from %s, length=%d", strUser, spLines.toString().length());

		// The first token is the room; each following line holds a list name token followed by its
		// metadata.
		String strRoom = spLines.GetToken();

		while (spLines.hasnext()){
			String strLine = spLines.GetLine();

			StringParser sp = new StringParser(strLine);//metadata
			String strList= sp.GetToken();
			TagValues metadata = new TagValues(TagValues.Import(sp.toString()));

			FTList lst = listCache.get(strUser+" "+strList);
			if (lst==null)
				lst = new FTList(strList);
			else
				lst.Value = 0;
			lst.metadata =metadata;
			lst.room = strRoom;

			// An earlier entry with the same author and list name is reused and given the new data.
			listCache.put(strUser+" "+strList, lst);
		}

		refreshLists();
	} 

	
	
	
	
	
	private void updateNode(String strUser, StringParser results){
		// The reply ends the pending request, so the wait icon is cleared even if the list or node
		// is not found below.
		if (lastRetrieve!=null){
			ImageView iv = (ImageView) lastRetrieve.getGraphic();
			iv.setImage( imgFolderCollapse);
			lastRetrieve=null;
		}
		String strList= results.GetToken();
		String strPath= results.GetToken();
		Log.debug("Index::updateNode  node data arrived from %s: list=%s, path=%s", strUser, strList, strPath);
		// Replies are tied to the list through the sender's nick, not the current selection.
		FTList lst = listCache.get(strUser+" "+strList);
		if (lst==null){
			Log.error(".... list not found!");
			return;
		}

		String sListId= strUser+" "+strList;
		// Entries are attached to the tree item found for the reply's path. If that item no longer
		// exists, the reply is dropped.
		TreeItem node = findTreeNode(strPath, sListId);
		if (node==null){
			Log.error(".... tree node not found");
			return;
		}
		int nResults=0;
		while (results.hasnext()){
			FTFile file = new FTFile();
			TagValues result = new TagValues(TagValues.Import(results.GetToken()));
			file.name = result.get("name");
			file.size = result.getLong("size");
			file.date = result.getTimestamp("date");
			file.isFolder = result.getBoolean("isFolder");
			file.folder = result.get("folder");
			file.description = result.get("description");
			file.path = result.get("path");

			// Each entry is added to the list's file store, where selectFolder later filters by
			// path.
			lst.files.add(file);
			// Folders also become child items with the closed icon, so the user can click into
			// them.
			if (file.isFolder){
				TreeItem<String> item = new TreeItem<>(file.name, new ImageView( imgFolderCollapse));
				node.getChildren().add(item);
			}
			
			nResults+=1;
		}
		
		// For a list that is not shown, the data is stored silently and appears when that list is
		// selected.
		if (lst==FCurrentList){ //results from selected list are shown on screen
			if (nResults>=MAX_INDEX_RESULTS)
				Main.MessageNotify(Main.i18n.tr("This folder has more results. Download list to see them all"), getStage(), 5.0);
			selectFolder(node, strPath);
			node.setExpanded(true);
		}
	} 
	


	
	private void SearchListResults(String strUser, StringParser results){
		String strListId= strUser+" "+results.GetToken();
		Log.debug("Index::SearchListResults  arrived for:  %s, current = %s",  strListId, FCurrentList.getName());
		FTList lst = listCache.get(strListId);
       
		if (lst==null){
			Log.error(".... list not found!");
			return;
		}
        
		// Results for any list other than the one on screen are ignored.
		if (lst!=FCurrentList){
			return;
		}
		
		// The tree selection is cleared because the table now shows results from many folders.
		browser.getSelectionModel().clearSelection();

		List<FTFile> lResults = new ArrayList<>();
		int nResults=0;
		long fsize=0;

		while (results.hasnext()){
			FTFile file = new FTFile();
			TagValues result = new TagValues(TagValues.Import(results.GetToken()));
			file.name = result.get("name");
			file.size = result.getLong("size");
			file.date = result.getTimestamp("date");
			file.isFolder = result.getBoolean("isFolder");
			file.folder = result.get("folder");
			String strAlias = result.get("alias");
			
			// strPath is the location shown to the user. A folder alias, when given, is used as it
			// is.
			if (!strAlias.isEmpty())
				file.strPath = strAlias; //best:name is user defined
			else{
				String dir = result.get("folder");
				String spath = result.get("path");
				// When the shared folder occurs in the path, the folder prefix is replaced by its
				// last segment. Example: folder "C:/data" and path "C:/data/docs" give
				// "data/docs".
				int n = spath.indexOf(dir);
				if (n>-1){  //the search path(folder) is more than the real shared path
					int p = dir.lastIndexOf("/");
					String sname = dir.substring(p+1);
					file.strPath = sname + spath.substring(dir.length()); // drop: dir.length() chars so we get replace path for the expected folder window name (sfolder)
				}
				else
					file.strPath = spath;
			}
			
			file.description = result.get("description");
			file.path = result.get("path");
			file.peer = result.get("user");
			file.slots = result.get("slots");
			file.room = result.get("room");

			lResults.add(file);

			nResults+=1;
			// Running total for the results message.
			fsize +=file.size;
		}

		// Results replace the table contents and are not merged with the folder view.
		synchronized (fileList){
			fileList.clear();
			for (FTFile f : lResults) {
				GuiFile gf = new GuiFile(f, sFolder);
				if (f.folder == null)
					f.folder = sFolder;
				fileList.add(gf);
			}

			filesView.setItems(fileList);
			filesView.scrollTo(0);
			Tools.Refresh(filesView, fileList);

			lblMessage.setText(Main.i18n.tr("{0}  Search Results arrived ({1})   Total: {2} ({3})", Utils.readableNumber(fileList.size()), Utils.readableFileSize(fsize), Utils.readableNumber(FCurrentList.metadata.getInt("nFiles")), Utils.readableFileSize(FCurrentList.metadata.getLong("nSize"))));

			if (sortcolumn != null) {
				filesView.getSortOrder().add(sortcolumn);
				sortcolumn.setSortType(st);
				sortcolumn.setSortable(true);
			}
		}
	} 


	
	class FXListCell extends ListCell<String> {
		@Override
		public void updateItem(String item, boolean empty) {
			super.updateItem(item, empty);
			setText(null);
			setGraphic(null);
			setTooltip(null);
			setEffect(null);
			if (item != null){
				// Cells are reset first because ListView reuses them. The graphic is sized to the
				// panel width minus 30.
				double PANE_WIDTH = pnlLists.getWidth()-30;
				FTList lst =listCache.get(item);
				setGraphic(new FTListCell(lst, false, PANE_WIDTH));
			}
		}
	}





	/**
	 * Double click or Enter on a folder opens it in the tree; on a file it starts a download.
	 */
	private void filesDoubleClick(){
		ObservableList<GuiFile> selection = filesView.getSelectionModel().getSelectedItems();
		if (selection.isEmpty())
			return;

		GuiFile gfile = selection.get(0);
		if (gfile.file.isFolder){

			FTList lst = FCurrentList;
			String strListId= lst.metadata.get("Author")+" "+lst.getName();
			// The folder's full path is its parent path plus its name, the form findTreeNode
			// expects.
			String strPath = gfile.file.path+ "/"+ gfile.file.name;

			Log.debug("Index::doubleClick  expanding folfer: "+strPath);
			TreeItem<String> node = findTreeNode(strPath, strListId);

			// Nothing happens when the folder has no tree item yet.
			if (node == null)
				return;

			browser.getSelectionModel().select(node);
			getNodeFolder(node);
			selectFolder(node, strPath);
		}
		else
			handleDownload(null);
	}



	private void setupFilesList(){
		// Columns keep their own widths instead of being stretched to fill the table.
		filesView.setColumnResizePolicy(TableView.UNCONSTRAINED_RESIZE_POLICY);

		filesView.getSelectionModel().setSelectionMode(SelectionMode.MULTIPLE);
		filesView.setOnMouseClicked(event -> {
			if (event.getClickCount()==2)
				filesDoubleClick();
		});
		filesView.setOnKeyPressed(keyEvent -> {
			if(keyEvent.getCode() == KeyCode.ENTER)
				filesDoubleClick();
		});
		// Any change in the selection refreshes the count message.
		filesView.getSelectionModel().getSelectedIndices().addListener((ListChangeListener.Change c) -> {
			setSelectedFileCountInfo();
		});
		filesView.setPlaceholder(new Text(""));

		name.setCellFactory (column -> new NameFormatCell());
		size.setCellFactory (column -> new SizeFormatCell());
		icons.setCellFactory(column -> new IconFormatCell());
		num.setCellFactory(column -> new NumFormatCell());
		name.setCellValueFactory(new PropertyValueFactory<>("name"));
		path.setCellValueFactory(new PropertyValueFactory<>("path"));
		date.setCellValueFactory(new PropertyValueFactory<>("date"));
		size.setCellValueFactory(new PropertyValueFactory<>("size"));
		icons.setCellValueFactory(new PropertyValueFactory<>("icon"));
		num.setCellValueFactory(new PropertyValueFactory<>("num"));
		description.setCellValueFactory(new PropertyValueFactory<>("description"));

		name.setMinWidth(50);
		name.setPrefWidth(300);
		icons.setMaxWidth(30);
		icons.setMinWidth(30);
		path.setMinWidth(10);

		size.setMinWidth(90);
		size.setMaxWidth(120);
		date.setMinWidth(90);
		date.setPrefWidth(105);
		date.setMaxWidth(120);
		description.setMinWidth(100);
		description.setPrefWidth(300);

		name.setComparator(new NameCompare());
	}


	/**
	 * A single click shows a list, while a double click downloads or opens the whole list.
	 */
	private void setupList(){
		lstLists.setItems(lists);
		lstLists.setCellFactory(view -> new FXListCell());

		lstLists.setOnMouseClicked(event -> {

			// The selected item is the list id, which is used directly as the listCache key.
			if (lstLists.getSelectionModel().getSelectedItems().isEmpty())
				return;
			String strName = lstLists.getSelectionModel().getSelectedItems().get(0).toString();
			FTList lst =listCache.get(strName);

			if (event.getClickCount()==2)
				doGetList(lst);
			else
				try{
					selectList(lst);
				}catch (Exception ex){	Log.error("Index::lists click error: "+ex.getMessage());	}
		});

		lstLists.getSelectionModel().setSelectionMode(SelectionMode.SINGLE);
		// Setting the items to null and back makes every cell redraw at the new width, and the
		// selected index is restored afterwards.
		lstLists.widthProperty().addListener((ObservableValue<? extends Number> observable, Number oldValue, Number newValue) -> {
			int n=lstLists.getSelectionModel().getSelectedIndex();
			lstLists.setItems(null);
			lstLists.setItems(lists);
			lstLists.getSelectionModel().select(n);
		});
	}


	private void refreshFiles(){	
		int n=filesView.getSelectionModel().getSelectedIndex();
		// Same trick as for the lists: setting the items again redraws the status icons. Only the
		// first selected index is kept.
		filesView.setItems(null);
		filesView.setItems(fileList);
		filesView.getSelectionModel().select(n);
	}


	private void setupFileBrowser(){
		// The tree panel keeps its width when the window resizes.
		SplitPane.setResizableWithParent(browser, Boolean.FALSE);
		SplitPane.setResizableWithParent(pnlTree, Boolean.FALSE);
		pnlTree.setMinWidth(MIN_BROWSER_WIDTH);
		pnlTree.setPrefWidth(350);
		pnlTree.setMaxWidth(MAX_BROWSER_WIDTH);

		browser.getSelectionModel().setSelectionMode(SelectionMode.SINGLE);
		// The hidden "Root" item is not shown, so shared directories appear as the top level.
		browser.setShowRoot(false);
        // A single click loads the selected folder, and the empty path makes selectFolder work the
        // path out from the item.
        browser.setOnMouseClicked(event -> {
            if (event.getClickCount() == 1) {
                ObservableList<TreeItem<String>> selection = browser.getSelectionModel().getSelectedItems();
                TreeItem<String> res = selection.isEmpty() ? null : selection.get(0);
                if (res==null)
                    return;
                
                selectFolder(res, "");
                }
        });
        // Enter loads the folder and then moves focus to the table for keyboard browsing.
        browser.setOnKeyPressed(keyEvent -> {
            if(keyEvent.getCode() == KeyCode.ENTER) {
                ObservableList<TreeItem<String>> selection = browser.getSelectionModel().getSelectedItems();	                
                TreeItem<String> res = selection.get(0);
               	selectFolder(res, "");
               	filesView.requestFocus();	               	
            }
        });
	}


	private void setupMenus(){
		//Context menu for lists
		MenuItem cmGetList = new MenuItem(Main.i18n.tr("Get List"));
		// Same action as a double click on the list.
		cmGetList.setOnAction((ActionEvent event) -> {
			String strName = lstLists.getSelectionModel().getSelectedItems().get(0).toString();
            FTList lst =listCache.get(strName);
            
            doGetList(lst);
        });
        cmGetList.setStyle("-fx-font-weight: bolder;");
        cmLists.getItems().addAll(cmGetList);
        lstLists.setContextMenu(cmLists);

        
       	//Context menu for folders
        MenuItem mnuFolderExpand = new MenuItem(Main.i18n.tr("Expand"));
        mnuFolderExpand.setOnAction((ActionEvent event) -> {doFolderExpand();});
        
        MenuItem mnuFolderCollapseAll = new MenuItem(Main.i18n.tr("Collapse All"));
        // Collapses everything below the root, whose own expansion state is left alone.
        mnuFolderCollapseAll.setOnAction((ActionEvent event) -> {doFolderCollapseAll(browser.getRoot());});
        
        cmTree.getItems().addAll(mnuFolderExpand, mnuFolderCollapseAll);
        browser.setContextMenu(cmTree);
        
        
    	//Context menu for files
        MenuItem cmDownload = new MenuItem(Main.i18n.tr("Download"));
        cmDownload.setOnAction((ActionEvent event) -> { handleDownload(null);});
        cmFiles.getItems().addAll(cmDownload);
        filesView.setContextMenu(cmFiles);
    }


	private void doFolderExpand(){
		ObservableList<TreeItem<String>> selection = browser.getSelectionModel().getSelectedItems();
		TreeItem<String> res = selection.isEmpty() ? null : selection.get(0);
		if (res==null)
			return;
		// Toggles, so the same item both expands and collapses.
		res.setExpanded(!res.isExpanded());
	}

	
	private void doFolderCollapseAll(TreeItem<String> root){
        // Recursive; every descendant is collapsed, not just the top level.
        for (TreeItem<String> item : root.getChildren()){
        	item.setExpanded(false);
        	if (item.getChildren().size()>0)
        		doFolderCollapseAll(item);
       }
    }




	
	
	
	private void setupTagsFilter(){
		tagsFilter = new TagsFilter(Main.i18n.tr("Filter"));
		tagsFilter.setParent(pnTagsFilter);

		// Each change replaces the selected tags and rebuilds the ranked lists.
		tagsFilter.setOnChanged((tags) -> {
			Log.debug("Index:  Tags filter changed: %d tags", tags.size());
			FilterTags = tags;
			refreshLists();
		} );
	}

	
	
	



	/**
	 * Asks the author's client for a whole list. When the transfer completes, the list opens in
	 * the Lists window on the FX thread.
	 */
	private void getList(FTList lst){
		P2PFileClient client = DM.getFileClient(lst.metadata.get("Author"), lst.metadata.get("IP"), lst.metadata.get("LocalIP"), lst.metadata.getInt("Port"), lst.metadata.get("flags"), 200);
		// The callbacks and the request are only set up while a connection is under way; otherwise
		// the user is told that the connection failed.
		if (client!=null && client.isConnecting()){

			String strUser = lst.metadata.get("Author");
			client.setFuture(new P2PFileClient.FileTransferFuture() {
				public void onTransferError(FileTransfer transfer){
					Log.error("Index:: List transfer error: %s  %s", lst.getName(), transfer.errorMessage);
				}

				public void onTransferComplete(FileTransfer transfer) {
					Main.setTransfersDirty();
					Platform.runLater(() -> {
						// The opened name gets the author and a space in front, unless the
						// transferred name already starts with the author. Example: author "ann"
						// and list "music" give "ann music".
						String strList = (transfer.tags.get("list").startsWith(strUser) ? "":strUser+ " ")+ transfer.tags.get("list");
						Lists.OpenList(strList, lst.room, false);
					});
				}

				public void onServerReady(){
					if (!DM.checkTransferReady(strUser, client))
						DM.checkLocalQueue(strUser, client);
				}
			});
			// The request names the list's room and its list name.
			client.requestListName(lst.room, lst.getName());
			return;
		}
		else Main.MessageNotify(Main.i18n.tr("Can NOT connect to get files from {0}", lst.metadata.get("Author")) );
	}





	
	public void doGetList(FTList lst){
		String strName = lst.getName();
		String strAuthor = lst.metadata.get("Author");
		// The user's own lists open locally, with no transfer.
		Boolean FMine = status.getNick().equals(strAuthor);

		if (FMine){
			Log.debug("Index: List [%s] to Open (is mine)",  strName);
			Lists.OpenMyList(strName);
		}else{
			Log.debug("Index: List %s %s to Download as List", strAuthor, strName);
			// A list window for this author and list that is already open is activated instead of
			// downloading again.
			if (WM.activate("&"+strAuthor+" "+strName))
				return;
			// Lists with over 102400 files get a warning about memory use before the transfer
			// starts.
			if (lst.metadata.getInt("nFiles")>102400)
				Main.MessageNotify(Main.i18n.tr("This list is VERY large and will take significant memory resources"));
			else
				Main.MessageNotify(Main.i18n.tr("Downloading List: {0}", strName),5.0);

			getList(lst);

		}
	}


	//region: formaters
	public class NumFormatCell extends TableCell<GuiFile, Integer>{
		@Override
		protected void updateItem(Integer item, boolean empty){
			super.updateItem(item, empty);
			setText(null);
			if (item==null || getTableRow()==null || getTableRow().getItem()==null)
				return;

			GuiFile gfile = getTableRow().getItem();
			Integer nPosition =0;

			if (nPosition ==0)  setText("");
			else                setText(nPosition.toString()); 
			gfile.setNum(nPosition);
		}
	}

	
	public class NameFormatCell extends TableCell<GuiFile, String>{  
		@Override
		protected void updateItem(String item, boolean empty){
			super.updateItem(item, empty);
			
			setText(item);
			setGraphic(null);
			if (item==null || getTableRow()==null || getTableRow().getItem()==null)
				return;

			GuiFile f = getTableRow().getItem();
			if (f==null)
				return;
        
			// Folders show the closed-folder icon, and files show an icon chosen from their name.
			// If the icon lookup fails, the cell simply has no icon.
			if (f.file.isFolder)
				setGraphic(new ImageView(imgFolderCollapse));
			else
				try{
					Image img = IconImage.get(f.file.name);
					ImageView genIcon = new ImageView(img);
					setGraphic(genIcon);
    	        }catch (Exception e){} 
		}
	}
	
	
	
	public class IconFormatCell extends TableCell<GuiFile, String>{
		@Override
		protected void updateItem(String item, boolean empty){
			super.updateItem(item, empty);
			setGraphic(null);
			if (item==null || getTableRow()==null || getTableRow().getItem()==null)
				return;
			FTFile file = getTableRow().getItem().getFile();
			// Rows whose file has no status show no icon.
			if (file==null || file.status==null)
				return;
			switch (file.status){
				case fsDownloading:
					setGraphic(new ImageView(dlCurrentIcon));
					break;
				case fsReceived:
					setGraphic(new ImageView(dlDoneIcon));
					break;
				case fsError:
					setGraphic(new ImageView(dlErrorIcon));
					break;
				default:
					setGraphic(null);
					break;
			}
		}
	}


	public class SizeFormatCell extends TableCell<GuiFile, Long>{
		@Override
		protected void updateItem(Long item, boolean empty){
			super.updateItem(item, empty);
			setText(null);
			// Sizes are centered and bold and shown in readable units; empty cells stay blank.
			setStyle("-fx-alignment: CENTER; -fx-font-weight: bold;");

			if (item==null)
				return;

			setText(Utils.readableFileSize(item));
		}
	}




	public class NameCompare implements Comparator<String> {
		@Override public int compare(String file1, String file2){
			// Names are sorted alphabetically without regard to case.
			return file1.compareToIgnoreCase(file2);
		}
	}

	
	//endregion
	
	
	public static Index setup(String room, Boolean blnAll){
		// Works on me, the controller just built by the loader. With the all-rooms flag the key
		// becomes "<all rooms>", matching the key FeedResults uses.
		if (blnAll)
			room = "<all rooms>";
		me.FWindowID = room;
		me.FAll = blnAll;
		
		if (blnAll)
			me.lblTitle.setText(Main.i18n.tr("Room content Index for All Joined Rooms"));
		else
			me.lblTitle.setText(Main.i18n.tr("Room content Index for #{0}", room));
		// Registered before the request goes out, so replies find the window.
		allIndex.put(room, me);
		
		// A missing room leaves the window registered but sends nothing, so it waits with an empty
		// view.
		if (!blnAll){
			Chat chat = Chat.allRooms.get(room);
			if (chat==null){
				Log.error("Index:: setup, cannot find associated room: "+room);
				return me;
			}
			// IX goes to the one room, or to every joined room for the all-rooms window; answers
			// return through FeedResults.
			chat.SendLine(StringParser.Tokens("<sep>", "IX", blnAll));
		}
		else
			for (Chat c:Chat.allRooms.values())
				c.SendLine(StringParser.Tokens("<sep>", "IX", blnAll));
		
		return me;
	}	
	
	
	
	
	@Override
	public void initialize(URL url, ResourceBundle rb) {
			// Published for setup, which must be called right after loading.
			me = this;

			setupList();
			setupFileBrowser();
			setupFilesList();
			setupTagsFilter();	
			setupMenus();
			
			SearchBox.setPromptText(Main.i18n.tr("Search list"));
			btnDownload.setGraphic(new ImageView(ListExplorer.downloadIcon));
			lblMessage.setText(Main.i18n.tr("Retrieving room Index information..."));
			processing.setVisible(true);
			SplitPane.setResizableWithParent(pnlTree, Boolean.FALSE);
			SplitPane.setResizableWithParent(pnlLists, Boolean.FALSE);

			// Runs last, so it reorders columns that setupFilesList has already configured and
			// resizes the panels set up above.
			restoreGUI(); 	
	} 
	
}
