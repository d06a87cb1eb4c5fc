/*
 * Drives a JavaFX room browser, with a category tree on one side and a room table on the other,
 * both filled from the shared ChannelList. initialize restores the channel list, wires the cell
 * factories, builds the tree with setupTreeView and installs the handlers. Clicking a tree node or
 * pressing Enter on it calls selectCategory. selectCategory rebuilds roomsList from the matching
 * channels, applies the adult, parental-lock and hide-empty filters, and asks the node client for
 * a list update unless that category was requested within the last 30 seconds. The search box
 * ignores the tree and filters all channels by name or description.
 */
package garnono;

import java.net.URL;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.ResourceBundle;
import java.util.Set;

import javafx.beans.value.ObservableValue;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.event.ActionEvent;
import javafx.event.Event;
import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.CheckBox;
import javafx.scene.control.ContextMenu;
import javafx.scene.control.Label;
import javafx.scene.control.MenuButton;
import javafx.scene.control.MenuItem;
import javafx.scene.control.SelectionMode;
import javafx.scene.control.SeparatorMenuItem;
import javafx.scene.control.SplitMenuButton;
import javafx.scene.control.TableCell;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.control.TextField;
import javafx.scene.control.TreeCell;
import javafx.scene.control.TreeItem;
import javafx.scene.control.TreeView;
import javafx.scene.control.cell.PropertyValueFactory;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.input.Clipboard;
import javafx.scene.input.ClipboardContent;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyEvent;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.AnchorPane;
import javafx.scene.layout.StackPane;
import javafx.scene.text.Font;
import javafx.scene.text.FontWeight;
import javafx.scene.text.Text;

import org.norlenix.core.model.Channel;
import org.norlenix.core.model.ChannelList;
import org.norlenix.core.model.Options;
import org.norlenix.core.model.Rooms;
import org.norlenix.core.model.Status;
import org.norlenix.core.network.Base;
import org.norlenix.core.util.Log;
import org.norlenix.core.util.StringParser;
import org.norlenix.core.util.Utils;
import org.norlenix.gui.Room;
import org.norlenix.gui.Tools;
import org.norlenix.gui.WindowManager;

public class RoomBrowser implements Initializable{

  /**
   * Set in initialize and null until then, so getCategories only works once a controller has been
   * initialized.
   */
  public static RoomBrowser instance;
  /**
   * Returns the live set rather than a copy, so callers see any categories added by later
   * setupTreeView calls.
   */
  public static Set<String> getCategories() { return instance.categories; }

  private final Status s=Status.getInstance();
  private ChannelList channels;
  /**
   * A single backing list shared by every category selection and search. It is cleared and
   * refilled in place, never replaced.
   */
  private final ObservableList<Room> roomsList = FXCollections.observableArrayList();
  /**
   * Category paths gathered from channels or from a refresh request. setupTreeView only adds to
   * it, so each rebuild of the tree uses everything gathered so far.
   */
  private final Set<String> categories= new HashSet<>();
  
  /**
   * A JavaFX Node can have only one parent at a time. These icon nodes are therefore kept for the
   * fixed tree items and buttons, while the Image fields below are wrapped in a new ImageView
   * wherever they are shown.
   */
  private final Node   favsIcon = new ImageView(new Image(getClass().getResourceAsStream("images/favs.png")));
  private final Node   safeIcon = new ImageView(new Image(getClass().getResourceAsStream("images/safe.png")));
  private final Node   catsIcon = new ImageView(new Image(getClass().getResourceAsStream("images/cats.png")));
  private final Node   langIcon = new ImageView(new Image(getClass().getResourceAsStream("images/cats.png")));
  private final Node  adultIcon = new ImageView(new Image(getClass().getResourceAsStream("images/adult.png")));
  private final Node   joinIcon = new ImageView(new Image(getClass().getResourceAsStream("images/join-grey.png")));
  private final Node myroomsIcon = new ImageView(new Image(getClass().getResourceAsStream("images/myrooms.png")));

  /**
   * Images shared by every cell. Cells create a fresh ImageView on each update, because one
   * ImageView cannot appear in two cells.
   */
  private final Image imgCat    = new Image(getClass().getResourceAsStream("images/cat.png"));
  private final Image imgOfficial   = new Image(getClass().getResourceAsStream("images/official.png"));
  private final Image imgGRated  = new Image(getClass().getResourceAsStream("images/grated.png"));
  private final Image imgARated  = new Image(getClass().getResourceAsStream("images/arated.png"));
  private final Image imgRegular = new Image(getClass().getResourceAsStream("images/room.png"));
  private final Image imgOpen   = new Image(getClass().getResourceAsStream("images/open.png"));
  private final Image imgKeyed  = new Image(getClass().getResourceAsStream("images/key.png"));
  private final Image imgFavs   = new Image(getClass().getResourceAsStream("images/fav.png"));
  
  @FXML private TreeView      browser;
  @FXML private TableView     rooms;
  @FXML private TableColumn   icons;
  @FXML private TableColumn   name;
  @FXML private TableColumn   topic;
  @FXML private TableColumn   users;
  @FXML private AnchorPane    pnlBrowser;
  @FXML private SplitMenuButton catMenu;
  @FXML private Button        btnJoin;
  @FXML private Button        btnMyRooms;
  @FXML private MenuButton    mnuFavs;
  @FXML private TextField     SearchBox;
  @FXML private Label         lblRoomCount;
  @FXML private CheckBox      chkFilterAdult;
  @FXML private CheckBox      chkHideEmpty;
  
  /**
   * True while the pointer is over the favourites button. The delayed task in handleFavsMenuEnter
   * reads it, so the menu opens only if the pointer stayed for the whole delay. It is always
   * assigned before it is read.
   */
  private Boolean FOverMenu;
  //////////////////////////////////////
  // Room browser
  //////////////////////////////////////
  TreeItem<String> rootItem  = new TreeItem<>("Root");
  /**
   * Reused across setupTreeView calls. When categories are added again, existing children are
   * matched by name, so a repeated path does not create a duplicate node.
   */
  TreeItem<String> itemCat   = new TreeItem<>(Main.i18n.tr("Categories"), catsIcon);
  TreeItem<String> itemLang  = new TreeItem<>(Main.i18n.tr("Language"), langIcon);
  /**
   * Recreated by each setupTreeView. itemA is attached to the tree only when neither the adult
   * filter nor the parental lock is active.
   */
  TreeItem<String> itemA;
  TreeItem<String> itemFavs;
  /**
   * The node chosen for the current locale during setupTreeView. refresh uses it once and then
   * resets it to null.
   */
  TreeItem<String> itemSelected=null;
  /**
   * Time of the last server list request for each category label, used to allow one request per
   * category every 30 seconds.
   */
  final HashMap<String,Timestamp> lastRequested = new HashMap<>();
  final ContextMenu cmRooms = new ContextMenu();

  /**
   * Joins the first selected room. It is also called with null from the context menu, a double
   * click and Enter, so it never reads the event argument.
   */
  @FXML
  private void handleJoinAction(Event event) {
    ObservableList<Room> selection = rooms.getSelectionModel().getSelectedItems();
    if (selection.isEmpty())
      return;
    Room room = selection.get(0);
    Main.RequestJoinRoom(room.getName(), room.channel);
  }

  @FXML
  private void handleMyRoomsAction(Event event) {
    WindowManager.getInstance().openMyRooms();
  }
  
  @FXML
  private void handleSearchClearAction(Event event) {
    // Setting the text fires no key event, so the table keeps the last search result until a
    // category is chosen or a new search runs.
    SearchBox.setText(null);
    SearchBox.requestFocus();
  }

  @FXML
  private void handlFavsAction(Event event) {
  }
  
  @FXML
  private void handleFavsMenuEnter(MouseEvent event)
  {
    FOverMenu=true;
    // The 0.12 second delay works as hover intent: leaving earlier sets FOverMenu to false and the
    // task does nothing. The task also resets the flag after showing the menu, so a second pending
    // task will not reopen it.
    Tools.delayRun(0.12, ()->  { if (FOverMenu) ShowFavsMenu(); FOverMenu=false;});
  }
  @FXML
  private void handleFavsMenuExit(MouseEvent event)
  {
    FOverMenu=false;
  }
  /**
   * Rebuilds the favourites drop-down from Rooms each time it is shown, so it reflects the current
   * favourites. When there are none, the menu is left empty and not shown.
   */
  public void ShowFavsMenu()
  {
    Rooms rms=Rooms.getInstance();
    mnuFavs.getItems().clear();
    List<String> favs= new ArrayList<>();
    for(Object room : rms)
      if(rms.getBoolean(room, "Favourite")) favs.add(rms.getName(room));
    if(favs.isEmpty()) return;

    Collections.sort(favs,new MyRooms.FavRoomCompare());

    for(String fav:favs)
    {
      final String strRoom=fav;
      MenuItem item = new MenuItem(strRoom);
      // Icon precedence: SecureDirect wins over Private, and any other room gets the public tab
      // icon.
      if (rms.getBoolean(fav, "SecureDirect"))
        item.setGraphic(new ImageView(Main.me.imgTabDCC));                  
      else if (rms.getBoolean(fav, "Private"))
        item.setGraphic(new ImageView(Main.me.imgTabPrivate));                  
      else
        item.setGraphic(new ImageView(Main.me.imgTabPublic));

      item.setOnAction(event -> { Main.EnterRoom(strRoom); });      
      mnuFavs.getItems().add(item);
    }

    GarnoNo.stg.requestFocus();
    mnuFavs.requestFocus();
    mnuFavs.show();
  }
  /**
   * Hides the favourites button when no stored room is marked Favourite. The check runs once, from
   * initialize.
   */
  private void setupFavsMenu()
  {
    Rooms rms=Rooms.getInstance();
    // no favs
    Boolean blnFound=false;
    for(Object room:rms)
      if(rms.getBoolean(room, "Favourite")) { blnFound=true; break;}
    if(!blnFound) { mnuFavs.setVisible(false); return; }
    ImageView ivFavs=new ImageView(imgFavs);
    ivFavs.setFitHeight(24); ivFavs.setFitWidth(24);
    mnuFavs.setGraphic(ivFavs);
    // When the menu closes, focus moves off the button to the room count label.
    mnuFavs.showingProperty().addListener((obs,oldval,newval)->{ if(!newval)lblRoomCount.requestFocus();});
  }
  /**
   * Renders tree items as styled labels that carry the TreeItem's own graphic. Top-level values
   * were already translated when they were created, so they are shown as they are; deeper category
   * names are translated through i18n at display time.
   */
  private final class CategoryCell extends TreeCell<String> {
    @Override
    public void updateItem(String item, boolean empty) {
      super.updateItem(item, empty);
      // Text and graphic are reset first because cells are reused for different items, and an
      // empty cell must show nothing.
      this.setText(null);
      this.setGraphic(null);
      if (empty) return;
      // We are not empty, take additional action
      TreeItem<String> categoryItem = this.getTreeItem();
      Label lblCat=new Label(isRoot(categoryItem)?item:Main.i18n.tr(item));
      Tools.setStyleClass(lblCat,isRoot(categoryItem)?"RoomsMainCategories":"RoomsSubCategories");
      lblCat.setGraphic(categoryItem.getGraphic());
      this.setGraphic(lblCat);
    }
  }
  /**
   * Filters every channel, not just those in the selected category, by a case-insensitive
   * substring of the name or description. The typed character is appended to the field text, so
   * text "ro" with key "m" searches for "rom".
   */
  @FXML
  private void handleSearchKeyTyped(KeyEvent event)
  {
    // we need minimum 2 characters to search
    // we need to handle in order to catch éíóú
    String search = SearchBox.getText();
    int Min_len=2;
    // When the event's code is Backspace, the threshold rises to 4. Text "abcd" then passes, and
    // the last character is dropped, giving "abc".
    if (event.getCode() == KeyCode.BACK_SPACE) Min_len+=2;
    if(search==null || search.length()<Min_len) return;
    search=search.toLowerCase();
    // check for special characters
    String key=event.getText().toLowerCase();
    // This is a character class, so it matches exactly one character: an ASCII letter, a digit,
    // one of the listed accented letters, or a comma.
    if(key.matches("[a-z,0-9,á,é,í,ó,ú,ñ]"))
      search+=key;
    if (event.getCode() == KeyCode.BACK_SPACE)
       search=search.substring(0, search.length()-1);
    Log.debug("SearchText: ["+search+"]");
    
    roomsList.clear();
    for(Object chan : channels)
    {
      String strname=chan.toString();
      Channel chn = channels.getItem(strname);
      // Follows the same adult and parental-lock rules as selectCategory: with the adult filter
      // on, mode A channels are skipped, and with a parental lock only mode G or F channels are
      // kept. Hide-empty is not applied here.
      if(s.AdultFilter && Base.isMode(chn.mode, "A")) continue; // privacy
      if(!s.ParentalLock.isEmpty() && !(Base.isMode(chn.mode, "G")||Base.isMode(chn.mode, "F"))) continue;
      if(strname.toLowerCase().contains(search) || chn.desc.toLowerCase().contains(search))
      {
        Room room = new Room(chan.toString(), chn);
        roomsList.add(room);
      }
    }
    // The tree selection is cleared because the table no longer shows a category.
    rooms.setItems(roomsList);
    browser.getSelectionModel().clearSelection();
    lblRoomCount.setText(Main.i18n.tr("{0}  Rooms", roomsList.size()));
    
  }
  // true for top-level entries of the tree
  public boolean isRoot(TreeItem<String> category) {
    return category.getParent()==rootItem;
  }
  /**
   * Runs selectCategory again for the current tree node without forcing a server request. It falls
   * back to Featured when the adult node is selected but is now filtered out, and a pending locale
   * choice in itemSelected overrides both.
   */
  public void refresh() {
    ObservableList<TreeItem<String>> selection = browser.getSelectionModel().getSelectedItems();
    TreeItem<String> res=selection.get(0);
     // forced from top select, or uninitialized
    if(res==null ||
      (s.AdultFilter && res.equals(itemA)) ||
      (!s.ParentalLock.isEmpty() && res.equals(itemA)) )
      res=itemFavs;

    if(this.itemSelected!=null) {
      res = this.itemSelected;
      this.itemSelected=null;
    }
    Log.debug("browsser refreshing : "+res.getValue());
    selectCategory(res,false);
  }
  
  /**
   * An empty strRequest means a full rebuild from the category of every channel. Otherwise, the
   * tokens of strRequest are added to categories, and the list request for the node selected at
   * the end is forced. In both cases the tree is built from the whole accumulated set.
   */
  public void setupTreeView(String strRequest) {
  
    rootItem.getChildren().clear();
    browser.setRoot(rootItem);
    browser.setShowRoot(false);
    itemFavs = new TreeItem<>(Main.i18n.tr("Featured"), favsIcon);
    TreeItem<String> itemG    = new TreeItem<>(Main.i18n.tr("Safe rooms"), safeIcon);
    itemA   = new TreeItem<>(Main.i18n.tr("Adult rooms"), adultIcon);
    String locale=Utils.locale();
    itemCat.setExpanded(true); // categories
    rootItem.getChildren().addAll(itemFavs, itemG, itemCat, itemLang);

    // The adult checkbox handler later adds or removes this node to match the filter.
    if(!this.s.AdultFilter && this.s.ParentalLock.isEmpty())
      rootItem.getChildren().add(itemA);

    Boolean blnRefresh=!strRequest.isEmpty(); // partial refresh
    if(blnRefresh) {
      StringParser cp=new StringParser(strRequest);
      while(cp.hasnext()) { this.categories.add(cp.GetToken()); }
    }
    else { // full refresh
      for (Object chan : channels) {
        Channel chn = channels.getItem(chan.toString());
        // NOTE: hide empty happens later
        this.categories.add(chn.category);
      }
    }
    this.browser.setCellFactory(p -> new CategoryCell());
    for(String categorie:this.categories) {

      // Each category is a backslash-separated path. Paths starting with "language" go under the
      // Language node, with their leading segment skipped. Other paths go under Categories, so
      // "Music\Rock" becomes Categories > Music > Rock.
      TreeItem<String> itemTop=itemCat;
      StringParser sp = new StringParser(categorie);
      if(categorie.toLowerCase().startsWith("language")) {
         itemTop=itemLang; sp.GetToken('\\'); // skip language
      }
      while(sp.hasnext()) {
        String cat=sp.GetToken('\\');
        Boolean blnSkip=false;
        // Segments are matched case-insensitively against the existing children, so paths that
        // share a prefix reuse the same nodes.
        for(TreeItem<String> itemt:itemTop.getChildren())
        {
          if(itemt.getValue().equalsIgnoreCase(cat))
          {
            itemTop=itemt;
            blnSkip=true;
            break;
          }
        }
        if(!blnSkip) {
          // A new node gets its segment with only the first letter in capitals, so "rock" and
          // "ROCK" both become "Rock".
          cat=cat.substring(0,1).toUpperCase()+cat.substring(1).toLowerCase();
          Node catIcon = new ImageView(imgCat);
          TreeItem<String> item = new TreeItem<>(cat,catIcon);
          itemTop.getChildren().add(item);
          itemTop=item;
          // Only a newly created node can become the locale default: "Hispanos" for es or "German"
          // for de. If that node already exists from an earlier build, it is matched rather than
          // created, and itemSelected stays unset.
          if(locale.equals("es") && cat.equals("Hispanos"))
            itemSelected=item;            
          else if(locale.equals("de") && cat.equals("German"))
            itemSelected=item;            
        }
      }
    }
    // A locale default wins over Featured. selectCategory loads the list before the tree selection
    // is set; setting the selection does not load anything itself, because only mouse clicks and
    // Enter are handled.
    if(itemSelected!=null) {
      Log.debug("RoomBrowser:  selecting special category for: "+locale); 
      selectCategory(itemSelected,blnRefresh);
      browser.getSelectionModel().select(itemSelected);
    }
    else {
      selectCategory(itemFavs,blnRefresh);
      browser.getSelectionModel().selectIndices(1, 0);
    }
  }

  /**
   * Refills the table with the channels matching node res. The fixed nodes are recognised by their
   * translated label, so the comparisons use the same Main.i18n.tr strings that created them.
   */
  public void selectCategory(TreeItem<String> res, Boolean update) {
    // Save sort info
    TableColumn sortcolumn=null;
    TableColumn.SortType st=null;
    if(rooms.getSortOrder().size()>0)
    {
      sortcolumn=(TableColumn)rooms.getSortOrder().get(0);
      st=sortcolumn.getSortType();
    }
    roomsList.clear();
    // Clears any search, so the table shows the category rather than the previous search result.
    SearchBox.clear();
    String category = res.getValue();
    chkFilterAdult.setVisible(s.ParentalLock.isEmpty());
    Log.debug("Selecting category: " + category);
    Timestamp last=lastRequested.get(category);
    // A request is sent when one is forced, or when this label has never been requested or was
    // last requested over 30 seconds ago. For example, with update false and a request 10 seconds
    // ago, only the local list is shown; at 45 seconds, a new request goes out.
    update = update || last==null || Utils.SecondsElapsed(last)>30;
    if (update) lastRequested.put(category, Utils.now());
    // Featured lists channels whose mode has F, and Safe rooms lists channels whose mode has G.
    if (category.equals(Main.i18n.tr("Featured"))) {
      for (Object chan : channels) {
        Channel chn = channels.getItem(chan.toString());
        if (s.HideEmptyRooms && chn.users==0) continue;
        if(Base.isMode(chn.mode, "F")) {
          Room room = new Room(chan.toString(), chn);
          roomsList.add(room);
        }
      }
      if (update) s.nodeClient.GetListUpdate("FEATURED");
    }
    else if (category.equals(Main.i18n.tr("Safe rooms"))) {
      for (Object chan : channels) {
        Channel chn = channels.getItem(chan.toString());
        if (s.HideEmptyRooms && (chn.users==0)) continue;
        if(Base.isMode(chn.mode, "G")) {
          Room room = new Room(chan.toString(), chn);
          roomsList.add(room);
        }
      }
      if (update) s.nodeClient.GetListUpdate("G-RATED");
    } // NOTE: We are NOT loading adult rooms if we are adult-filtered
    else if (category.equals(Main.i18n.tr("Adult rooms")) && !s.AdultFilter && s.ParentalLock.isEmpty()) {
      for (String chan : channels) {
        Channel chn = channels.getItem(chan);
        if (s.HideEmptyRooms && (chn.users==0)) continue;
        if(Base.isMode(chn.mode, "A")) {
          Room room = new Room(chan, chn);
          roomsList.add(room);
        }
      }
      if (update) s.nodeClient.GetListUpdate("A-RATED");
    }
    else if (!category.equals("General")) {
      // we are looking for categories, sub categories, and language
      String cat=res.getValue();
      if(res.equals(itemCat)) return; // do not attempt, activate first
      TreeItem<String> parent=res.getParent();
      while(parent!=null && !parent.equals(itemCat) && !parent.getValue().equals("Root"))
      {
         if(parent.equals(itemLang))
           { cat="Language\\"+cat; break; }
         cat=parent.getValue()+"\\"+cat;
         parent=parent.getParent();
      }
      // Selecting the Language node itself yields its translated label, which is mapped back to
      // the plain "Language" prefix.
      if(cat.equals(Main.i18n.tr("Language"))) cat="Language";
      for (Object chan : channels) {
        Channel chn = channels.getItem(chan.toString());
        if (s.HideEmptyRooms && (chn.users==0)) continue;
        Boolean blnAdult=Base.isMode(chn.mode, "A");
        Boolean blnSafe=Base.isMode(chn.mode, "G")||Base.isMode(chn.mode, "F");
        if (chn.category.equalsIgnoreCase(cat)) {
          if(s.AdultFilter && blnAdult) continue;
          if(!s.ParentalLock.isEmpty() && !blnSafe) continue;
          Room room = new Room(chan.toString(), chn);
          roomsList.add(room);
        }
      }
      if (update) s.nodeClient.GetListUpdate(cat);
    }
    else { // "Risky" rooms with empty category
      for (Object chan : channels) {
        Channel chn = channels.getItem(chan.toString());
        if (s.HideEmptyRooms && (chn.users==0)) continue;
        Boolean blnAdult=Base.isMode(chn.mode, "A");
        Boolean blnSafe=Base.isMode(chn.mode, "G")||Base.isMode(chn.mode, "F");
        if (chn.category.isEmpty()) {
          if(this.s.AdultFilter && blnAdult) continue;
          if(!this.s.ParentalLock.isEmpty() && !blnSafe) continue;
          Room room = new Room(chan.toString(), chn);
          roomsList.add(room);
        }
      }
      if (update) s.nodeClient.GetListUpdate("");
    }

    this.rooms.setItems(roomsList);
    this.lblRoomCount.setText(Main.i18n.tr("{0}  Rooms", roomsList.size()));
    // Restore sort info
    if(sortcolumn!=null) {
      // Putting the saved column back into the sort order sorts the new items by it, in the saved
      // direction.
      rooms.getSortOrder().add(sortcolumn);
      sortcolumn.setSortType(st);
      sortcolumn.setSortable(true);
    }
    // Returns to the first row, so a new list does not open partway down.
    this.rooms.scrollTo(0);
  }
    
  private void translateCategories()
  {
    // lists the category names so they are picked up for translation

    Main.i18n.tr("General");
    Main.i18n.tr("Romance");
    Main.i18n.tr("Software");
    Main.i18n.tr("Music");
    Main.i18n.tr("Support");
    Main.i18n.tr("Religion");
    Main.i18n.tr("Cartoons");
    Main.i18n.tr("Games");
    Main.i18n.tr("Kids stuff");
    Main.i18n.tr("Books and crafts");
    Main.i18n.tr("Television");
    Main.i18n.tr("Anime");
    Main.i18n.tr("Movies");
    Main.i18n.tr("Sports");
  }
  /**
   * Builds the table's right-click menu. Each action works on the first selected room and does
   * nothing when no room is selected.
   */
  private void setupMenus() {
    MenuItem cmJoin = new MenuItem(Main.i18n.tr("Join"));
    cmJoin.setOnAction(e -> handleJoinAction(null));
    cmJoin.setStyle("-fx-font-weight: bolder;");
    MenuItem cmWall = new MenuItem(Main.i18n.tr("Open wall"));
    cmWall.setOnAction(e -> {
      ObservableList<Room> selection = rooms.getSelectionModel().getSelectedItems();
      if (selection.isEmpty()) return;
      Room room = selection.get(0);
      WindowManager.getInstance().openWallTab(room.getName());
    });
    MenuItem cmLink = new MenuItem(Main.i18n.tr("Copy Room Link"));
    cmLink.setOnAction(e -> {
      ObservableList<Room> selection = rooms.getSelectionModel().getSelectedItems();
      if (selection.isEmpty()) return;
      Room room = selection.get(0);
      // The link goes to the clipboard as HTML only. It embeds the room name twice, once in the
      // chat link target and once as visible text, with an icon path under the user's home
      // directory.
      String strIcon="file:/"+s.homedir+"home/img/emoticons/bonus/room.png";
      String strLink=String.format("<fhtml><span class=chatlink><img src=\"%s\"/><a href=\"ftopia:chat:%s\" title=\""+Main.i18n.tr("click to enter")+"\"> %s</a></span></fhtml>",strIcon,room.getName(),room.getName());
      Clipboard clipboard = Clipboard.getSystemClipboard();
      ClipboardContent content = new ClipboardContent();
      content.putHtml(strLink);
      clipboard.setContent(content);
      Main.MessageNotify(Main.i18n.tr("Link to {0} copied to Clipboard","#"+room.getName()));    
    });
    cmRooms.getItems().addAll(cmJoin, cmWall,  new SeparatorMenuItem(), cmLink);
    rooms.setContextMenu(cmRooms);
  }
  
  /**
   * Order matters: channels must be restored before setupTreeView, which reads them for the full
   * rebuild and loads the first category.
   */
  @Override
  public void initialize(URL url, ResourceBundle rb) {
    instance=this;
    channels = ChannelList.getInstance();
    channels.Restore();
    btnJoin.setGraphic(joinIcon);
    btnMyRooms.setGraphic(myroomsIcon);
    setupFavsMenu();
    name.setCellFactory(column -> new NameFormatCell());
    users.setCellFactory(column -> new UsersFormatCell());
    icons.setCellFactory(column -> new IconsFormatCell());
    // Value readers for data
    name.setCellValueFactory(new PropertyValueFactory("name"));
    topic.setCellValueFactory(new PropertyValueFactory("topic"));
    users.setCellValueFactory(new PropertyValueFactory("users"));
    icons.setCellValueFactory(new PropertyValueFactory("icons"));
    // setup the treevirw unknown levels of deep
    setupTreeView("");
    // setup context menus
    setupMenus();
    
    name.setMinWidth(250);
    name.setMaxWidth(450);
    topic.setMinWidth(10);
    users.setMinWidth(70);
    users.setMaxWidth(90);
    // The user count column is hidden when the HideUserCount chat option is set.
    users.setVisible(!Options.getInstance().Chat.HideUserCount);
    icons.setMaxWidth(35);
    icons.setMinWidth(35);
    // The name column sorts without regard to case.
    name.setComparator(new NameCompare());
    rooms.setColumnResizePolicy(TableView.CONSTRAINED_RESIZE_POLICY);
    browser.getSelectionModel().setSelectionMode(SelectionMode.SINGLE);
  
    // Main room browser functionality 
    browser.setOnMouseClicked(event -> {
      ObservableList<TreeItem<String>> selection = browser.getSelectionModel().getSelectedItems();
      TreeItem<String> res=selection.get(0);
      if (res == null) return; // shoudlnot come here
      lblRoomCount.setText(null);
      selectCategory(res, event.getClickCount() == 2);
    });
    // Enter always forces the request and then moves focus to the table, where a second Enter
    // joins the selected room.
    browser.setOnKeyPressed(keyEvent -> {
      if (keyEvent.getCode() == KeyCode.ENTER)  {
        ObservableList<TreeItem<String>> selection = browser.getSelectionModel().getSelectedItems();
        TreeItem<String> res=selection.get(0);
        if (res == null) return; // shoudlnot come here
        lblRoomCount.setText(null);
        selectCategory(res, true);
        rooms.requestFocus();
      }
    });
    rooms.setOnMouseClicked(event -> {
      if (event.getClickCount() == 2) {
        handleJoinAction(null);
      }
    });
    rooms.setOnKeyPressed(keyEvent -> {
      if (keyEvent.getCode() == KeyCode.ENTER) {
        handleJoinAction(null);
      }
    });
    
    rooms.setPlaceholder(new Text(Main.i18n.tr("No rooms")));
    
    // prepare for sorting
    rooms.getSortOrder().addAll(users, name);
    users.setSortType(TableColumn.SortType.DESCENDING);
    users.setSortable(true);
    // prepare search
    SearchBox.setPromptText(Main.i18n.tr("Search rooms"));

    //////// Filters
    // adult filter
    chkFilterAdult.setSelected(s.AdultFilter);
    // The adult filter choice is saved through Status.save. The Adult rooms node is then attached
    // or detached to match, and refresh reloads the list, falling back to Featured if the adult
    // node was selected when filtering turned on.
    chkFilterAdult.setOnAction(e -> {
        s.AdultFilter = chkFilterAdult.isSelected();
        Status.save();
        if (!s.AdultFilter) {
          // we need to re-include it
          rootItem.getChildren().add(itemA);
        } else {
          // we need to remove the adult categories
          rootItem.getChildren().remove(itemA);
        }
        refresh();
      }
    );

    // hide empty
    chkHideEmpty.setSelected(s.HideEmptyRooms);
    // Hide-empty is not saved here, unlike the adult filter. refresh applies it again to the
    // current category.
    chkHideEmpty.setOnAction(e -> {
      s.HideEmptyRooms = chkHideEmpty.isSelected();
      refresh();
    }
    );
    System.out.println("Channels loaded="+ channels.Count());
  }
  ////////////////////////////////////////////
  public static class NameCompare implements Comparator<String> {
    @Override
    public int compare(String file1, String file2) {
      return file1.compareToIgnoreCase(file2);
    }
  }
  /**
   * Stacks an open icon when the room has users and a key icon when its mode has k, layered in one
   * StackPane. The Room is read from the table row, because the cell value carries neither mode
   * nor user count.
   */
  public class IconsFormatCell extends TableCell<Room, String> {
    @Override
    protected void updateItem(String item, boolean empty) {
      super.updateItem(item, empty);
      setGraphic(null);
      // A null item means an empty or reused row, which keeps the cleared graphic.
      if (item != null) {
        Room r=getTableRow().getItem();
        if(r==null) return;
        StackPane sp=new StackPane();
        if(r.getUsers()>0)
          sp.getChildren().add(new ImageView(imgOpen));
        if(Base.isMode(r.channel.mode, "k"))
          sp.getChildren().add(new ImageView(imgKeyed));
        setGraphic(sp);
      }
    }
  }
  /**
   * Shows the name in bold 18 point with one icon, chosen in this order: official, then mode G,
   * then mode A, otherwise the regular icon. Rooms with no users are drawn at 60 percent opacity.
   */
  public  class NameFormatCell extends TableCell<Room, String> {
      @Override
      protected void updateItem(String item, boolean empty) {
          super.updateItem(item, empty);
          setText(item);
          setGraphic(null);
          setFont(Font.font("Segoe UI", FontWeight.BOLD,18));
          if (item != null) {
            Room r=getTableRow().getItem();
            if(r==null) return;
            if(r.channel.official) {
              Node genIcon = new ImageView(imgOfficial);
              setGraphic(genIcon);
            }
            else if(Base.isMode(r.channel.mode, "G")) {
              Node genIcon = new ImageView(imgGRated);
              setGraphic(genIcon);
            }
            else if(Base.isMode(r.channel.mode, "A")) {
              Node genIcon = new ImageView(imgARated);
              setGraphic(genIcon);
            }
            else { // clear
              Node genIcon = new ImageView(imgRegular);
              setGraphic(genIcon);
            }
            if(r.getUsers().intValue()>0)
              setOpacity(1.0);
            else
              setOpacity(0.6);
              
          }
      }
  }
  /**
   * Shows the count centred and bold only when it is above zero. Zero, and empty rows, show blank
   * text.
   */
  public class UsersFormatCell extends TableCell<Room, Integer> {
    @Override
    protected void updateItem(Integer item, boolean empty) {
      super.updateItem(item, empty);
      setText("");
      if(item!=null && item > 0) {
        setText(item.toString());
        setStyle("-fx-alignment: CENTER;");
        setFont(Font.font("Segoe UI", FontWeight.BOLD,16));
      }
    }
  }
}
