/*
 * Drives a JavaFX screen that lists rooms in one of three modes and shows a properties pane for
 * the single selected room. The modes are public rooms the user owns or operates, the user's
 * private rooms, and favourites. A pill toggle switches mode through setPublic, setPrivate or
 * setFavourites. Each of these first saves the current room's properties, then rebuilds the shared
 * static list from the Rooms store, rebinds the ListView and selects a room. Selecting a room
 * loads a properties pane from FXML on first use and, after a short delay, hands the room name to
 * RoomProperties or FavouriteProperties. Static entry points reach the controller through the
 * field me, set in initialize; the private list holds names without the owner prefix, which is
 * added back when saving, entering or drawing a cell.
 */
package garnono;

import java.io.IOException;
import java.net.URL;
import java.sql.Timestamp;
import java.util.Collections;
import java.util.Comparator;
import java.util.ResourceBundle;

import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.event.ActionEvent;
import javafx.fxml.FXML;
import javafx.fxml.FXMLLoader;
import javafx.fxml.Initializable;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.ListView;
import javafx.scene.control.ToggleButton;
import javafx.scene.control.ToggleGroup;
import javafx.scene.effect.DropShadow;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyEvent;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.AnchorPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.VBox;
import javafx.scene.paint.Color;
import javafx.scene.text.Font;
import javafx.scene.text.FontPosture;
import javafx.scene.text.FontWeight;
import javafx.scene.text.Text;
import javafx.scene.text.TextFlow;

import org.norlenix.core.model.Options;
import org.norlenix.core.model.Status;
import org.norlenix.core.util.FastCrypt;
import org.norlenix.core.util.Log;
import org.norlenix.core.util.StringParser;
import org.norlenix.core.util.TagValues;
import org.norlenix.core.util.Utils;
import org.norlenix.gui.InputQuery;
import org.norlenix.gui.Tools;
import org.norlenix.gui.WindowManager;

/**
 * The class control the room listview and can at most operate with one item selected.
 */
public class MyRooms implements Initializable {

    /**
     * Set in initialize to the most recently initialized controller; every static method here
     * works on this instance.
     */
    public static MyRooms me;

    /**
     * Name of the selected room as it appears in the list, so private rooms have no owner prefix;
     * an empty string means nothing is selected, and save and enter then return early.
     */
    private String FRoom;
    /**
     * Time of the last list click; a single click on the already selected room within 10 seconds
     * of it is ignored.
     */
    private Timestamp lastClick = Utils.now();
    /**
     * Current view; it decides how the list is filled, which properties pane is shown and which
     * key save() writes under.
     */
    public RoomMode FMode;
    /**
     * Static, so the admin rooms request in initialize is sent only once per run, even if the
     * controller is loaded again; it stays false until a connected client is seen.
     */
    private static boolean FAdminDataRetrieved = false;
    /**
     * Seconds a room's lastUpdate must exceed before selectRoom asks the server again; the test is
     * strict, so 31 seconds triggers a request and 30 does not.
     */
    private final static int FROOM_PROPERTIES_REFRESH = 30;

    /**
     * Loaded on the first selection in their mode and reused afterwards, so the FXML is parsed at
     * most once per controller.
     */
    private AnchorPane roomProperties_window;
    private AnchorPane roomFavourites_window;

    /**
     * Icons swapped onto the create and enter buttons when the mode changes.
     */
    Node imgRoom = new ImageView(new Image(getClass().getResourceAsStream("images/newroom.png")));
    Node imgEnter = new ImageView(new Image(getClass().getResourceAsStream("images/join-black.png")));
    Node imgFav = new ImageView(new Image(getClass().getResourceAsStream("images/fav_add.png")));
    Node imgPriv = new ImageView(new Image(getClass().getResourceAsStream("images/private_add.png")));


    /**
     * Single list backing the ListView for all modes; mode switches and refresh rebuild it while
     * holding its lock.
     */
    private static final ObservableList<String> myrooms = FXCollections.observableArrayList();
    private static final Status s = Status.getInstance();
    private static final Options o = Options.getInstance();
    /**
     * Shared store of per-room tags, iterated by room and read or written by room name and tag
     * name.
     */
    static final org.norlenix.core.model.Rooms rooms = org.norlenix.core.model.Rooms.getInstance();

    @FXML
    private TextFlow tfHelp;
    @FXML
    private HBox hbButtons;
    @FXML
    private ListView lvRooms;
    @FXML
    private AnchorPane paneProperties;

    @FXML
    private Button btnCreateRoom;
    @FXML
    private Button btnEnterRoom;
    @FXML
    private Button btnBackup;
    Timestamp FLastSelect = new Timestamp(0);

    /**
     * Returns the bare selected name, or an empty string when nothing is selected.
     */
    public String getRoom() {
        return FRoom;
    }


    @FXML
    private void handleCreateAction(ActionEvent event) {

        if ((null == s.nodeClient) && (FMode == RoomMode.mPublic)) {
            Main.MessageNotify(Main.i18n.tr("You must be connected to create public rooms"));
            return;
        }

        if(FMode == RoomMode.mPublic) {
            try {
                // The dialog class is looked up by name, so its FXML resolves relative to that
                // class's package.
                AnchorPane root = FXMLLoader.load(
                    Class.forName("org.norlenix.gui.dialogs.CreateRoomDialog").getResource("CreateRoomDialog.fxml"),
                    Main.i18n.getResources());
                GarnoNo.showModalMessage(root);
            } catch (IOException | ClassNotFoundException ex) {
                Log.error("CreateRoom error: " + ex.getMessage());
            }
        } else  {
            InputQuery.create(Main.i18n.tr("Enter Room's name"),
                (bOk, strRoom) -> {
                    if (bOk) {
                        // Favourites skip the name check, so an owner-prefixed name such as
                        // "ann:chat" can be added and is then flagged Private below.
                        if ((!Utils.isValidRoomName(strRoom)) && (FMode != RoomMode.mFavourites) ) {
                            Main.ErrorNotify(Main.i18n.tr("{0} is not a valid room name", strRoom));
                            return;
                        }
                        switch (FMode) {
                            case mPrivate:
                                // Private rooms are keyed by owner and name, so nick "ann" and
                                // name "chat" give "ann:chat", while the list shows only "chat".
                                String privateRoomName = o.User.Nick + ":" + strRoom;
                                if (rooms.getBoolean(privateRoomName, "Private")) {
                                    Main.MessageNotify(Main.i18n.tr("We already have : {0}", strRoom));
                                    return;
                                }
                                rooms.AutoSave = false;// capture and quickset rather saving 3 times
                                rooms.put(privateRoomName, "Private", bOk);
                                rooms.put(privateRoomName, "owner", o.User.Nick);
                                rooms.save();
                                // Rebuilds the list so the new room appears, then finds it by its
                                // bare name to select it.
                                setPrivate();
                                int i = myrooms.indexOf(strRoom);
                                lvRooms.getSelectionModel().selectIndices(i);
                                selectRoom(strRoom);
                                break;
                            case mFavourites:
                                if (rooms.getBoolean(strRoom, "Favourite")) {
                                    Main.MessageNotify(Main.i18n.tr("We already have : {0}", strRoom));
                                    return;
                                }
                                rooms.put(strRoom, "Favourite", bOk);
                                // A colon marks an owner-prefixed private room, so the favourite
                                // is flagged Private as well.
                                if (strRoom.contains(":"))
                                    rooms.put(strRoom, "Private", bOk);
                                // Rebuilds the favourites list so the new entry appears before it
                                // is selected.
                                setFavourites();
                                int i2 = myrooms.indexOf(strRoom);
                                lvRooms.getSelectionModel().selectIndices(i2);
                                selectRoom(strRoom);
                                break;
                        }
                    }
                } );
        }
    }

    @FXML
    private void handleEnterAction(ActionEvent event) {
        String strRoom;
        if (null == FRoom || FRoom.isEmpty())
            return;
        strRoom = FRoom;
        if (FMode == RoomMode.mPrivate) {
            strRoom = FRoom.contains(":")? FRoom:
                s.getNick() + ":" + FRoom;
            rooms.put(strRoom, "Private", true);
            rooms.put(strRoom, "owner", o.User.Nick);
            Log.debug("About to OPEN Private room: " + strRoom);
        } else
            Log.debug("About to OPEN: " + strRoom);
        // Writes pending property edits before leaving the screen for the room.
        save();
        Main.EnterRoom( strRoom );
        // Refreshes the properties pane after the room is entered.
        RoomProperties.refresh();
    }

    @FXML
    private void handleBackupAction(ActionEvent event) {
        Backup();
    }



    /**
     * Removes the selected name from the displayed list only, clears the selection and shows the
     * no-selection text; it uses me directly, so initialize must have run.
     */
    public static void deleteRoom() {
        Log.debug("Removing room: " + me.FRoom);
        myrooms.remove(me.FRoom);
        me.lvRooms.setItems(myrooms);
        me.FRoom = "";
        me.clearProperties();
    }


    /**
     * Highlights and scrolls to the name in the list, then loads its properties. selectRoom runs
     * even when indexOf returns -1 for a name that is not listed.
     */
    public void selectGUIRoom(String strRoom) {
        int i = myrooms.indexOf(strRoom);

        Log.debug("selectGUIRoom: %s, index=%d", strRoom, i);
        lvRooms.getSelectionModel().select(i);
        lvRooms.scrollTo(i);
        selectRoom(strRoom);
    }


    /**
     * Records the selection, puts a placeholder in the pane, then swaps in the mode's properties
     * pane. After a short delay the pane is set up and the list accepts mouse input again.
     */
    private void selectRoom(String strRoom) {
        if ((null == strRoom) || strRoom.isEmpty())
            return;
        FRoom = strRoom;
        Log.debug("MyRooms: Selecting room: " + strRoom);
        switch (FMode) {
            case mPublic:
            case mPrivate:
                setPropertiesInfo(Main.i18n.tr("Retrieving information for {0}", FRoom));
                if (null == roomProperties_window) {
                    try {
                        roomProperties_window = FXMLLoader.load(getClass().getResource("RoomProperties.fxml"),
                            Main.i18n.getResources() );
                        // Any click inside the pane flags it as changed, so a later save() writes
                        // its values.
                        roomProperties_window.addEventFilter(MouseEvent.MOUSE_CLICKED, event -> RoomProperties.me.FNeedSave = true );
                    } catch (IOException ex) {
                        Log.error(ex);
                    }
                }
                // Replaces the placeholder left by setPropertiesInfo; the anchors make the pane
                // fill the area.
                paneProperties.getChildren().clear();
                paneProperties.getChildren().add(roomProperties_window);
                AnchorPane.setTopAnchor(roomProperties_window, .0);
                AnchorPane.setLeftAnchor(roomProperties_window, .0);
                AnchorPane.setRightAnchor(roomProperties_window, .0);
                AnchorPane.setBottomAnchor(roomProperties_window, .0);
                // The server is asked only when connected and the stored info is older than the
                // refresh interval. The stamp is written before the request, so selecting the room
                // again quickly sends nothing.
                if (null != s.nodeClient && Utils.SecondsElapsed(rooms.getTimestamp(strRoom, "lastUpdate"))  > FROOM_PROPERTIES_REFRESH) {
                    rooms.put(strRoom, "lastUpdate", Utils.now() );
                    Log.debug("Requesting room Info for: " + strRoom);
                    s.nodeClient.RoomInfo(strRoom);
                }
                // Runs after 0.3 seconds and reads FRoom at that moment, so a newer selection made
                // in between wins. Setup is skipped when RoomProperties already holds this room.
                // This also releases the mouse lock set by the click and key handlers.
                Tools.delayRun(0.3, () -> {
                    if( ! RoomProperties.isSetup(FRoom)) {
                        Log.debug("... internal setup with current data #%s", FRoom);
                        RoomProperties.setup(FRoom);
                    }
                    lvRooms.setMouseTransparent(false);
                });
                break;
            case mFavourites:
                if (null == roomFavourites_window) {
                    try {
                        roomFavourites_window = FXMLLoader.load(getClass().getResource("FavouriteProperties.fxml"),
                            Main.i18n.getResources() );
                        roomFavourites_window.addEventFilter(MouseEvent.MOUSE_CLICKED, event -> FavouriteProperties.me.FNeedSave = true );
                    } catch (IOException ex) {
                        Log.error(ex);
                    }
                }
                paneProperties.getChildren().clear();
                paneProperties.getChildren().add(roomFavourites_window);
                AnchorPane.setTopAnchor(roomFavourites_window, .0);
                AnchorPane.setLeftAnchor(roomFavourites_window, .0);
                AnchorPane.setRightAnchor(roomFavourites_window, .0);
                AnchorPane.setBottomAnchor(roomFavourites_window, .0);
                // Favourites are always set up again, with no isSetup check, after a 0.2 second
                // delay.
                Tools.delayRun(0.2, () -> {
                    FavouriteProperties.setup(FRoom);
                    lvRooms.setMouseTransparent(false);
                });
                break;
        }
    }   // selectRoom


    private void clearProperties() {
        setPropertiesInfo( Main.i18n.tr("No room selected.") );
    }   // clearProperties


    /**
     * Replaces whatever the pane shows with one centred label, padded 125 pixels from the top and
     * 50 from the left.
     */
    private void setPropertiesInfo(String strInfo) {
        paneProperties.getChildren().clear();
        VBox vb = new VBox() ;
        paneProperties.getChildren().add(vb);
        vb.setAlignment(Pos.CENTER);
        vb.setPadding(new Insets( 125,0,0,50));
        vb.getChildren().add(new Label(strInfo));
    }   // setPropertiesInfo


    /**
     * Reloads the public room list, keeping the current selection, when the public view is shown
     */
    public static void reset() {
        if (null == me || me.FMode != RoomMode.mPublic)
            return;
        me.setPublic(me.FRoom);
    }

    /**
     * Rebuilds the list for the current mode under the list lock, with setItems deferred to the FX
     * thread through runLater.
     */
    public static void refresh() {
        if (null == me)
            return;
        Log.debug("MyRooms:   refreshing: " + me.FRoom);
        switch (me.FMode) {
            case mPublic:
                synchronized (myrooms) {
                    myrooms.clear();
                    for (String room : rooms) {
                        // Keeps rooms the user owns or operates, owners first through RoomCompare,
                        // the same rule setPublic uses.
                        if (rooms.getBoolean(room, "OwnerStatus") || rooms.getBoolean(room, "OpStatus")) {
                            myrooms.add(rooms.getName(room));
                        }
                    }
                    Collections.sort(myrooms, new RoomCompare());
                    javafx.application.Platform.runLater(() ->  me.lvRooms.setItems(myrooms) );
                }
                break;
            case mPrivate:
                synchronized (myrooms) {
                    myrooms.clear();
                    String strRoomName;
                    // Same filter as setPrivate: Private rooms whose owner matches the nick
                    // ignoring case. The contains check drops repeats when several keys give the
                    // same shown name.
                    for (Object room : rooms) {
                        strRoomName = Utils.getChannelName(rooms.getName(room));
                        if (rooms.getBoolean(room, "Private") && !myrooms.contains(strRoomName) &&
                            rooms.get(room, "owner").equalsIgnoreCase(o.User.Nick))
                            myrooms.add(strRoomName);
                    }
                    javafx.application.Platform.runLater(() -> me.lvRooms.setItems(myrooms) );
                }
                break;
            case mFavourites:
                synchronized( myrooms ) {
                    // Favourites are not rebuilt. The selected entry is removed and reinserted at
                    // the same index, so its cell is drawn again with current tags, and it is
                    // selected again. If it is missing, pos is -1.
                    javafx.application.Platform.runLater(() -> {
                        int pos = me.lvRooms.getItems().indexOf(me.FRoom);
                        if (pos >= 0) {
                            me.lvRooms.getItems().remove(me.FRoom);
                            me.lvRooms.getItems().add(pos, me.FRoom);
                        }
                        me.lvRooms.setItems(myrooms);
                        me.lvRooms.getSelectionModel().select(pos); });
                }
                break;
        }
    }

    private void setPrivate() {
        // Blocks the mode buttons while the list is rebuilt.
        hbButtons.setMouseTransparent(true);
        synchronized (myrooms) {
            // This must come before FMode and FRoom change, because save() picks its key from the
            // old mode and reads the old selection.
            save(); // save the stuff we just updated
            clearProperties();
            FMode = RoomMode.mPrivate;
            Text txtHelp = new Text( Main.i18n.tr("Your private rooms can be configured here. You can have as many of these as you want") );
            txtHelp.setFont(Font.font("Helvetica", FontPosture.ITALIC, 16));
            Tools.setStyleClass(txtHelp, "MyRoomsHelp");
            tfHelp.getChildren().clear();
            tfHelp.getChildren().add(txtHelp);
            btnCreateRoom.setText(Main.i18n.tr("Create Private room"));
            btnCreateRoom.setTooltip(new javafx.scene.control.Tooltip(Main.i18n.tr("Create a new private Room")));
            btnCreateRoom.setGraphic(imgPriv);
            FRoom = "";
            myrooms.clear();
            String strRoomName;
            // A room is listed when it is Private and owned by the user, ignoring case; each shown
            // name appears once.
            for (Object room : rooms ) {
                strRoomName = Utils.getChannelName(rooms.getName(room));
                if (rooms.getBoolean(room, "Private") && ! myrooms.contains(strRoomName) &&
                    rooms.get(room, "owner").equalsIgnoreCase(o.User.Nick))
                    myrooms.add(strRoomName);
            }
            lvRooms.setItems(myrooms);
            FLastSelect = Utils.now();
            // Selects the first room, if any, which also loads its properties.
            if (myrooms.size() > 0)
                selectGUIRoom(myrooms.get(0));
        }
        hbButtons.setMouseTransparent(false);
        WindowManager.getInstance().setHelpContext("Changingroomsettings");

    }   // setPrivate


    /**
     * Shows the public view with the first room selected.
     */
    public void setPublic() {
        setPublic(null);
    }   // setPublic


    /**
     * Rebuilds the public list from owner and operator rooms, sorted owners first, and selects
     * strRoom or else the first entry.
     */
    public void setPublic(String strRoom) {
        hbButtons.setMouseTransparent(true);
        synchronized (myrooms) {
            save(); // save the stuff we just updated
            clearProperties();
            FMode = RoomMode.mPublic;
            Text txtHelp = new Text( Main.i18n.tr("This is where you can set the properties of your public rooms and all the rooms you manage as operator.") );
            txtHelp.setFont(Font.font("Helvetica", FontPosture.ITALIC, 14));
            Tools.setStyleClass(txtHelp, "MyRoomsHelp");
            tfHelp.getChildren().clear();
            tfHelp.getChildren().add(txtHelp);
            btnCreateRoom.setText(Main.i18n.tr("Create Public room"));
            btnCreateRoom.setTooltip(new javafx.scene.control.Tooltip(Main.i18n.tr("Create a new public Room, if you have permission to do so")));
            btnCreateRoom.setGraphic(imgRoom);
            btnEnterRoom.setGraphic(imgEnter);
            FRoom = "";
            myrooms.clear();
            for (String room : rooms) {
                if (rooms.getBoolean(room, "OwnerStatus") || rooms.getBoolean(room, "OpStatus"))
                    myrooms.add(rooms.getName(room));
            }
            Collections.sort(myrooms, new RoomCompare());
            lvRooms.setItems(myrooms);
            FLastSelect = Utils.now();
            if (null != strRoom)    // select a specific item, otherwise the first one
                selectGUIRoom(strRoom);
            else if (myrooms.size() > 0)
                selectGUIRoom(myrooms.get(0));
        }
        hbButtons.setMouseTransparent(false);
        WindowManager.getInstance().setHelpContext("Changingroomsettings");

    }   // setPublic


    /**
     * Writes every room in the store as a flat token stream: the nick, then a name and its
     * exported tags for each room. For nick "ann" with rooms a and b, that is ann, a, tagsA, b,
     * tagsB. Restore reads the same layout from the same per-user file.
     */
    private void Backup() {
        StringParser backup = new StringParser();
        backup.addToken(o.User.Nick);
        for (Object room : rooms) {
            backup.addToken(rooms.getName(room));
            backup.addToken(TagValues.Export(rooms.getTags(room)));
        }
        FastCrypt.EncryptStringToFile(backup.toString(), s.home + "data/rooms-backup-" + o.User.Nick + ".dat", "my-rooms");
        Main.MessageNotify( Main.i18n.tr("All room data is safely stored!"), 5);
    }

    /**
     * Restores the given room's properties from the backup file and, for a public room, sends them to the server.
     * @param strRoom name of the room to restore
     */
    public static void Restore(String strRoom) {
        // Looks in the same per-user file that Backup writes, under the home data folder.
        String strFile = s.home + "data/rooms-backup-" + o.User.Nick + ".dat"  ;
        if( !Utils.FileExists(strFile) ) {
            Main.ErrorNotify( Main.i18n.tr("Can't find rooms backup file"));
            return;
        }
        StringParser restore = new StringParser( FastCrypt.DecryptFileToString(strFile,"my-rooms"));
        // The first token must be the current nick, ignoring case, so one user's backup is
        // rejected for another.
        if( !restore.GetToken().equalsIgnoreCase(o.User.Nick) ) {
            Main.ErrorNotify( Main.i18n.tr("Corrupted backup file"));
            return;
        }

        Log.debug("MyRooms::Restore  restoring " + strRoom);
        // Reads name and tags pairs; the name must match strRoom exactly, including case.
        while (restore.hasnext()) {
            if (restore.GetToken().equals( strRoom ) ) {
                String strTags = restore.GetToken();
                // The room's local tags are replaced before any server check, so they stay
                // restored even when the sync below cannot happen.
                rooms.setTags( strRoom, TagValues.Import(strTags) );
                // Private rooms are restored locally only; public rooms also send the raw tags
                // string to the server, which needs a live connection.
                if( !rooms.getBoolean(strRoom,"Private")) {
                    if( null == s.nodeClient || !s.nodeClient.isConnected()) {
                        Main.ErrorNotify(Main.i18n.tr("You must be connected to synchronize Public room data to the servers"));
                        return;
                    }
                    s.nodeClient.RoomSettings(strRoom, strTags);
                }
                Main.MessageNotify(Main.i18n.tr("#{0}  was restored", strRoom) );
                return;
            }
            restore.GetToken(); // skip the tags of a non-matching room
        }
        Main.ErrorNotify(Main.i18n.tr("#{0}  was NOT Found",strRoom));
    }   // Restore

    private void dumpRooms() {
        for( String room : rooms ) {
            if( room.startsWith("p")) {
                Log.debug("DumPing of " + room);
                if (rooms.getBoolean(room, "Private"))
                    Log.debug("........ a priv room");
                TagValues tags = new TagValues(rooms.getTags(room));
                for (int x = 0; x < tags.count(); x++) {
                    Log.debug("...." + tags.tag(x)[0] + " = " + tags.tag(x)[1]);
                }
            }
        }
    }

    /**
     * Moves the pill toggle to match, then calls the mode method directly, because selecting a
     * toggle in code does not fire its action handler. For a private room, "ann:chat" is reduced
     * to "chat" before it is selected in the list.
     */
    public static void selectEditRoom(String room, Boolean blnPrivate) {
        if (null == me)
            return;
        if (blnPrivate) {
            if (me.FMode != RoomMode.mPrivate) {
                // Looks the toggle up by the id given in setupPillMenu.
                ToggleButton btn = (ToggleButton) me.hbButtons.lookup("#btnPrivate");
                btn.getToggleGroup().selectToggle(btn);
            }
            me.setPrivate();
            String strRoom = room; // the list shows private rooms without the owner prefix
            if (room.contains(":"))
                strRoom = room.substring(room.indexOf(":") + 1);
            me.selectGUIRoom(strRoom);
        } else {
            if (me.FMode != RoomMode.mPublic) {
                ToggleButton btn = (ToggleButton) me.hbButtons.lookup("#btnPublic");
                btn.getToggleGroup().selectToggle(btn);
            }
            // Rebuilds the public view and selects room in it.
            me.setPublic(room);
        }
    }


    /**
     * Switches to favourites and selects room, or the first entry when room is empty; room must
     * not be null, since isEmpty is called on it.
     */
    public static void selectFavourites(String room) {

        if (null == me)
            return;
        if (me.FMode != RoomMode.mFavourites) {
            ToggleButton btn = (ToggleButton) me.hbButtons.lookup("#btnFavs");
            btn.getToggleGroup().selectToggle(btn);
        }
        me.setFavourites();
        if (!room.isEmpty())
            me.selectGUIRoom(room);
        else if (myrooms.size() > 0)
            me.selectGUIRoom(myrooms.get(0));
    }


    /**
     * Lists every room tagged Favourite, ordered by FavRoomCompare. The first entry is selected
     * after the lock is released.
     */
    private void setFavourites() {
        hbButtons.setMouseTransparent(true);
        synchronized (myrooms) {
            // Must run before FMode changes, so the previous mode's room is saved under its own
            // key.
            save(); // save the stuff we just updated
            clearProperties();
            FMode = RoomMode.mFavourites;
            Text txtHelp = new Text( Main.i18n.tr("The options available for your favourite rooms can be set from here.") );
            txtHelp.setFont(Font.font("Helvetica", FontPosture.ITALIC, 14));
            Tools.setStyleClass(txtHelp,"MyRoomsHelp");
            tfHelp.getChildren().clear();
            tfHelp.getChildren().add(txtHelp);
            btnCreateRoom.setText(Main.i18n.tr("Add to Favourites"));
            btnCreateRoom.setGraphic(imgFav);
            btnCreateRoom.setTooltip(new javafx.scene.control.Tooltip(Main.i18n.tr("Add a PUBLIC! room manually to Favourites")));
            FRoom = "";
            myrooms.clear();
            for (Object room : rooms) {
                if (rooms.getBoolean(room, "Favourite"))
                    myrooms.add(rooms.getName(room));
            }
            Collections.sort(myrooms, new FavRoomCompare());
            lvRooms.setItems(myrooms);
        }
        if (myrooms.size() > 0)
            selectGUIRoom(myrooms.get(0));
        hbButtons.setMouseTransparent(false);
        WindowManager.getInstance().setHelpContext("Favourites");
    }


    /**
     * Reports false while no controller has been initialized.
     */
    public static Boolean isFavourites() {
        if( null == me )
            return false;
        return me.FMode == RoomMode.mFavourites;
    }

    /**
     * Saves the properties of the currently selected room
     */
    public static void Save() {
        if (null != me)
            me.save();
    }


    /**
     * Reloads the public room list when the public view is shown
     */
    public static void CheckPublic() {
        if ((null != me) && (me.FMode == RoomMode.mPublic))
            me.setPublic();
    }

    /**
     * Saves the selected room's properties under a key that depends on the mode. For private mode
     * it is the nick plus colon, so "chat" with nick "ann" saves as "ann:chat". Nothing happens
     * when nothing is selected.
     */
    public void save() {
        if (null == FRoom || FRoom.isEmpty())
            return;

        switch (FMode) {
            case mPublic:
                RoomProperties.save(FRoom);
                break;
            case mPrivate:
                RoomProperties.save(s.getNick() + ":" + FRoom);
                break;
            case mFavourites:
                FavouriteProperties.save(FRoom);
                break;
        }
    }



    /**
     * The three views the list can show.
     */
    public enum RoomMode {
        mPublic, mPrivate, mFavourites
    }


    /**
     * Simple cell formatter
     */
    class RoomCell extends javafx.scene.control.ListCell<String> {

        /**
         * Draws the name in bold with one icon, picked by the first check that matches:
         * SecureDirect, Private, favourites mode, OwnerStatus, then OpStatus. If none matches, the
         * ImageView stays empty.
         */
        @Override
        public void updateItem(String item, boolean empty) {
            super.updateItem(item, empty);
            setText(item);
            // Cleared first so a reused cell for an empty row shows neither an old name nor an old
            // icon.
            setGraphic(null);

            if (item != null) {
                // In private mode tags are read under the prefixed key; the owner and operator
                // checks below use the bare item.
                String strRoom = (FMode == RoomMode.mPrivate)? o.User.Nick + ":" + item : item;
                setFont(Font.font("Segoe UI", FontWeight.BOLD, 18));
                ImageView iView = new ImageView();
                if (rooms.getBoolean(strRoom, "SecureDirect"))
                    iView.setImage(new Image(getClass().getResourceAsStream("images/privatesecure.png")));
                else if (rooms.getBoolean(strRoom, "Private"))
                    iView.setImage(new Image(getClass().getResourceAsStream("images/private.png")));
                else if (FMode == RoomMode.mFavourites)
                    iView.setImage(new Image(getClass().getResourceAsStream("images/room.png")));
                else if (rooms.getBoolean(item, "OwnerStatus"))
                    iView.setImage(new Image(getClass().getResourceAsStream("images/universal.png")));
                else if (rooms.getBoolean(item, "OpStatus"))
                    iView.setImage(new Image(getClass().getResourceAsStream("images/yin-yang.png")));

                // A red shadow marks favourites tagged Join.
                if( (FMode == RoomMode.mFavourites) && rooms.getBoolean(strRoom,"Join"))
                    iView.setEffect( new DropShadow( 5, Color.RED));
                // Set after the red shadow, so blue wins when both apply.
                if (strRoom.equals( s.PrivateChatTemplate ) )
                    iView.setEffect( new DropShadow(5, Color.BLUE));
                setGraphic(iView);
            }
        }
    }   // RoomCell


    /**
     * Orders SecureDirect rooms first, then Private rooms, then the rest, each group alphabetical
     * ignoring case. Secure "z", private "a" and plain "b" sort as z, a, b. If any tag lookup
     * throws, the plain alphabetical order is used.
     */
    public static class FavRoomCompare implements Comparator<String> {

        @Override
        public int compare(String room1, String room2) {
            try {
                if (rooms.getBoolean(room1, "SecureDirect") && rooms.getBoolean(room2, "SecureDirect"))
                    return room1.compareToIgnoreCase(room2);
                if (rooms.getBoolean(room1, "SecureDirect"))
                    return -1;
                if (rooms.getBoolean(room2, "SecureDirect"))
                    return 1;

                if( rooms.getBoolean(room1, "Private") && rooms.getBoolean(room2, "Private"))
                  return room1.compareToIgnoreCase( room2 );
                if (rooms.getBoolean(room1, "Private"))
                    return -1;
                if (rooms.getBoolean(room2, "Private"))
                    return 1;
            } catch (Exception ex) {}
            return room1.compareToIgnoreCase( room2 );
        }// compare
    }   //FavRoomCompare



    /**
     * Puts owned rooms before the others, each group alphabetical ignoring case. Owned "Zoo" and
     * operated "apple" sort as Zoo, apple.
     */
    public static class RoomCompare implements Comparator<String> {

        @Override
        public int compare(String room1, String room2) {

            if( rooms.getBoolean(room1, "OwnerStatus") && rooms.getBoolean(room2, "OwnerStatus"))
            return room1.compareToIgnoreCase( room2 );
            if (rooms.getBoolean(room1, "OwnerStatus"))
               return -1;
            if (rooms.getBoolean(room2, "OwnerStatus"))
               return 1;
            return room1.compareToIgnoreCase( room2 );
        }// compare
    }   //RoomCompare



    /**
     * Builds the three mode toggles in one group with Public preselected. Their ids are what
     * selectEditRoom and selectFavourites look up.
     */
    private void setupPillMenu() {
        ToggleButton tb1 = new ToggleButton( Main.i18n.tr("Public") );
        tb1.getStyleClass().add("left-pill");
        tb1.setId("btnPublic");
        ToggleButton tb2 = new ToggleButton( Main.i18n.tr("Private") );
        tb2.setId("btnPrivate");
        tb2.getStyleClass().add("center-pill");
        ToggleButton tb3 = new ToggleButton( Main.i18n.tr("Favourites") );
        tb3.setId("btnFavs");
        tb3.getStyleClass().add("right-pill");

        ToggleGroup group = new ToggleGroup();
        tb1.setToggleGroup(group);
        tb2.setToggleGroup(group);
        tb3.setToggleGroup(group);
        group.selectToggle(tb1);
        tb1.setOnAction(evt -> setPublic() );
        tb2.setOnAction(evt -> setPrivate() );
        tb3.setOnAction(evt -> setFavourites() );

        hbButtons.getChildren().addAll(tb1,tb2,tb3);
    }


    /**
     * Binds the shared list and the cell renderer, and selects rooms on mouse click or Enter.
     */
    private void setupRoomList() {
        lvRooms.setItems(myrooms);
        lvRooms.setCellFactory(list -> new RoomCell());
        lvRooms.setOnMouseClicked(event -> {
                ObservableList<String> selection = lvRooms.getSelectionModel().getSelectedItems();
                if (selection.isEmpty()) {
                    return;
                }
                // The second click of a double click enters the room; the first click of the pair
                // has already gone through the single-click path below.
                if (event.getClickCount() == 2) {
                    handleEnterAction(null); //And enter it
                    lastClick = Utils.now();     //Finally, record the time of the click
                    return;     // double click
                }
                // same room clicked again shortly after - avoid reloading its properties
                if (FRoom.equals( selection.get(0)) &&
                    (Utils.MillisElapsed(lastClick) < 10000 ))
                    return;
                // The time is recorded before the list is locked and the new room is loaded.
                lastClick = Utils.now();       //Finally, record the time of the click
                lvRooms.setMouseTransparent(true); // released again once the properties pane is set up
                // Saves the old room's edits before selectRoom replaces FRoom.
                save();
                selectRoom(selection.get(0));
            });

        // Enter selects like a click, but with no 10-second skip and without entering the room.
        lvRooms.setOnKeyPressed( keyEvent -> {
                if( keyEvent.getCode() == KeyCode.ENTER ) {
                    ObservableList<String> selection = lvRooms.getSelectionModel().getSelectedItems();
                    if (selection.isEmpty()) {
                        return;
                    }
                    lvRooms.setMouseTransparent(true); // released again once the properties pane is set up
                    save();
                    selectRoom(selection.get(0));
                }
            });
    }   // setupRoomList



    /**
     * Edit requests go to selectEditRoom; otherwise a non-null name opens it in favourites, and
     * null shows the public view.
     */
    public static void setup(String strFav, Boolean blnEdit, Boolean blnPrivate) {
        Log.debug("MyRooms::setup  for %s, edit=%s",  strFav, blnEdit);
        if (blnEdit) {
            selectEditRoom(strFav, blnPrivate);
        } else if (null != strFav) {
            selectFavourites(strFav);
        } else
            me.setPublic();
    }



    @Override
    public void initialize(URL url, ResourceBundle rb) {
        me = this;

        FRoom = "";
        // The flag is set only after the request is sent, so a later initialize retries if the
        // client was not connected this time.
        if ((!FAdminDataRetrieved) && (null != s.nodeClient) && s.nodeClient.isConnected() ) {
            s.nodeClient.requestAdminRoomsData();
            FAdminDataRetrieved = true;
        }
        setupPillMenu();
        setupRoomList();
    }



}
