/*
 * JavaFX controller for a panel that shows another user's profile (or your own): avatar, stats,
 * star rating, an HTML about-me page, shared file lists, a guestbook and private notes. The FXML
 * loader calls initialize, which stores the instance in the static field me and wires every view
 * plus a ten-second timer; the static setup then gives me its user and parsed profile, fills the
 * widgets through setupWindow and registers the viewer in allProfiles. refresh re-parses new
 * profile text into the same viewer, and close unregisters it and stops the timer. listCache,
 * keyed "user listname", is shared by the lists ListView, its cells and the double-click handler.
 */
package garnono;

import java.awt.MouseInfo;
import java.awt.Point;
import java.net.URL;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.ResourceBundle;
import java.util.Timer;
import java.util.TimerTask;

import javafx.application.Platform;
import javafx.beans.value.ObservableValue;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.concurrent.Worker;
import javafx.event.ActionEvent;
import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.ContextMenu;
import javafx.scene.control.Label;
import javafx.scene.control.ListCell;
import javafx.scene.control.ListView;
import javafx.scene.control.MenuItem;
import javafx.scene.control.SelectionMode;
import javafx.scene.control.Separator;
import javafx.scene.control.Tab;
import javafx.scene.control.TabPane;
import javafx.scene.control.TextArea;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Pane;
import javafx.scene.layout.Priority;
import javafx.scene.layout.Region;
import javafx.scene.layout.VBox;
import javafx.scene.text.Font;
import javafx.scene.text.FontWeight;
import javafx.scene.web.WebView;

import netscape.javascript.JSObject;

import org.controlsfx.control.Rating;
import org.norlenix.core.model.Contacts;
import org.norlenix.core.model.FTList;
import org.norlenix.core.model.GuestbookEntry;
import org.norlenix.core.model.Options;
import org.norlenix.core.model.Profile;
import org.norlenix.core.model.Status;
import org.norlenix.core.network.client.P2PFileClient;
import org.norlenix.core.network.files.DownloadManager;
import org.norlenix.core.network.files.FileTransfer;
import org.norlenix.core.others.OSUtils;
import org.norlenix.core.util.Gravatar;
import org.norlenix.core.util.Log;
import org.norlenix.core.util.StringParser;
import org.norlenix.core.util.TagValues;
import org.norlenix.core.util.Utils;
import org.norlenix.gui.InputYesNo;
import org.norlenix.gui.Tools;
import org.norlenix.gui.WindowManager;
import org.norlenix.gui.controls.FTListCell;
import org.norlenix.gui.popup.PopupIcons;

public class ProfileViewer implements Initializable {
    final String initialWebview = "<html><head><link rel='stylesheet' type='text/css' href='file:/{HOME}/css/style.css'><link rel='stylesheet' type='text/css' href='file:/{HOME}/css/global.css'><script type='text/javascript' src='file:/{HOME}/js/jquery.js'></script><script type='text/javascript' src='file:/{HOME}/js/chatview.js'></script></head><body id='content'></body></html>";
    /**
     * Most recently initialized controller; setup writes into it, so each FXML load must be
     * followed by setup before the next load replaces it.
     */
    public static ProfileViewer me;
    final Options o = Options.getInstance();
    final Status s = Status.getInstance();
    final Profile profile = Profile.getInstance();
    final static WindowManager WM = WindowManager.getInstance();
    final static DownloadManager DM = DownloadManager.getInstance();
    final static Contacts contacts = Contacts.getInstance();
    /**
     * Open viewers keyed by user nick; entries are added in setup and removed in close.
     */
    public final static HashMap<String, ProfileViewer> allProfiles = new HashMap<>();
    /**
     * Icons are loaded once per class from resources next to this class.
     */
    final static Image imgPrefs = new Image(ProfileViewer.class.getResourceAsStream("images/16preferences.png"));
    final static Image imgTime = new Image(ProfileViewer.class.getResourceAsStream("images/16busy.png"));
    final static Image imgDel1 = new Image(ProfileViewer.class.getResourceAsStream("images/close1.png"));
    final static Image imgDel2 = new Image(ProfileViewer.class.getResourceAsStream("images/close2.png"));
    final static Image imgAway = new Image(ProfileViewer.class.getResourceAsStream("images/away.png"));
    final static Image imgBusy = new Image(ProfileViewer.class.getResourceAsStream("images/busy.png"));
    public final static Image imgProfile = new Image(ProfileViewer.class.getResourceAsStream("images/16priv.png"));
    /**
     * Ids of the form "user listname" shown in lvLists; each id is also a key into listCache.
     */
    private final ObservableList<String> lists = FXCollections.observableArrayList();
    /**
     * Entries shown in lvGuestbook, copied from FProfile.guestbook in setupWindow and shrunk by
     * the delete button on your own profile.
     */
    private final ObservableList<GuestbookEntry> guestbook = FXCollections.observableArrayList();
    /**
     * Parsed profile of the viewed user, replaced by setup and refresh.
     */
    private Profile FProfile;
    private String FUser;
    /**
     * True when the viewed nick equals your own; it is null until setup runs, and setupWindow, the
     * list double-click and guestbook cells all unbox it.
     */
    private Boolean FMine;
    /**
     * Lists of the viewed user keyed "user listname", rebuilt from the profile text each time
     * setupWindow runs.
     */
    private final HashMap<String, FTList> listCache = new HashMap<>();
    // FXML
    @FXML
    private Label lblUser;
    @FXML
    private Label lblKarma;
    @FXML
    private Label lblSlots;
    @FXML
    private Label lblFilesServed;
    @FXML
    private Label lblFilesServedLabel;
    @FXML
    private Label lblIdletime;
    @FXML
    private Label lblLocalTime;
    @FXML
    private Label lblLocalTimeLabel;
    @FXML
    private Label lblRatingStats;
    @FXML
    private Label lblVersion;
    @FXML
    private Label lblTheme;
    @FXML
    private Label lblStatus;
    @FXML
    private Button btnPreferences;
    @FXML
    private Button btnSendGB;
    @FXML
    private ImageView avatar;
    @FXML
    private TextArea notes;
    @FXML
    private TextArea gbWrite;
    @FXML
    private WebView aboutMe;
    @FXML
    private ListView lvGuestbook;
    @FXML
    private ListView lvLists;
    @FXML
    private Pane pnRatings;
    @FXML
    private Tab tbGuestbook;
    @FXML
    private Tab tbLists;
    @FXML
    private TabPane tabs;
    @FXML
    private Tab tbGuestbookWrite;
    @FXML
    private Tab tbNotes;
    /**
     * Star control added to pnRatings in setupRatings; its listener sends ratings to the network.
     */
    private final Rating rating = new Rating();
    /**
     * Whether this viewer currently sits in its own window rather than a tab.
     */
    private Boolean Floating = false;

    @FXML
    private void handleProfileSettings(ActionEvent event) {
        // Reached only from the preferences button, which setupWindow makes visible just on your
        // own profile.
        WM.openPreferences(8);
    }

    @FXML
    private void handleSearchConversations(ActionEvent event) {
        // Shows the messages view first, then filters it with a "user:" query for the viewed nick.
        Main.me.ShowMessages();
        Messages.Search("user:" + FUser);
    }

    @FXML
    private void handleSendGB(ActionEvent event) {
        // Empty text sends nothing; after a send the button stays disabled, as nothing in this
        // class enables it again.
        if (!gbWrite.getText().isEmpty()) {
            btnSendGB.setDisable(true);
            // Tell user
            s.nodeClient.AskUser("GB" + StringParser.Tokens(FUser, gbWrite.getText()));
            Main.MessageNotify(Main.i18n.tr("You wrote on {0}'s Guestbook", FUser), getStage());
        }
    }

    @FXML
    private void handleSaveNotes(ActionEvent event) {
        // An empty note deletes the stored "notes" key instead of saving an empty value.
        if (notes.getText().isEmpty()) {
            contacts.delete(FUser, "notes");
        } else {
            contacts.put(FUser, "notes", notes.getText());
        }
    }

    /**
     * The window id "?" plus the nick is the same id getStage and close use; Floating is flipped
     * after the call, so the first call detaches and the second attaches again.
     */
    public void floatWindow() {
        if (!Floating) {
            WM.detachTab("?" + FUser);
        } else {
            WM.attachTab("?" + FUser);
        }
        Floating = !Floating;
        WM.setFloating("?" + FUser, Floating);
    }

    /**
     * The first two tokens of strData are skipped and the rest is parsed as profile text; FUser
     * and FMine keep the values setup gave them, and the profile is marked as not yours.
     */
    public void refresh(String strData) {
        Log.debug("Profile refresh!");
        StringParser sp = new StringParser(strData);
        sp.GetToken();
        sp.GetToken();
        FProfile = Profile.parseProfile(sp.toString());
        FProfile.setMine(false);
        setupWindow();
        loadAboutMe();
    }

    /**
     * The detached window for this viewer, passed as owner to notifications and dialogs.
     */
    private FTStage getStage() {
        return WM.detached.get("?" + FUser);
    }

    /**
     * Unregisters the viewer, removes its window and cancels the tick timer so it no longer
     * updates labels.
     */
    public void close() {
        allProfiles.remove(FUser);
        WM.removeWindow("?" + FUser);
        ticktimer.cancel();
    }

    /**
     * Any script exception yields null, so callers get null both for a failed script and for a
     * script that returns nothing.
     */
    private Object JSViewRun(String strCode) {
        try {
            return aboutMe.getEngine().executeScript(strCode);
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Runs from refresh and again each time the page finishes loading; the null check covers the
     * page loading before setup has supplied a profile.
     */
    private void loadAboutMe() {
        if (FProfile == null) {
            Log.error("ProfileViewer::loadAboutMe  profile not yet initialized");
            return;
        }
        String strAbout = Tools.PrepareText(FProfile.aboutme);
        String home = s.homedir + "home/img/emoticons/";
        home = home.replace("\\", "/");
        if (!OSUtils.isWindows()) {
            strAbout = strAbout.replace("file:///", "file:");
        }
        strAbout = strAbout.replace("{HOME}", home);
        // The prepared text is placed between single quotes in the script passed to setcurline,
        // and redirectLinks is run after it has been inserted.
        JSViewRun("setcurline('" + strAbout + "')");
        JSViewRun("redirectLinks()");
    }

    /**
     * Loads an empty page shell whose {HOME} points at homedir plus "home"; on non-Windows
     * "file:/" becomes "file:", so homedir "/opt/x/" yields "file:/opt/x/home/css/style.css".
     */
    private void setupAboutMe() {
        String home = s.homedir + "home";
        String sInit = "<html><head><link rel='stylesheet' type='text/css' href='file:/{HOME}/css/style.css'><link rel='stylesheet' type='text/css' href='file:/{HOME}/css/global.css'><script type='text/javascript' src='file:/{HOME}/js/jquery.js'></script><script type='text/javascript' src='file:/{HOME}/js/chatview.js'></script></head><body id='content'></body></html>";
        if (!OSUtils.isWindows()) {
            sInit = sInit.replace("file:/", "file:");
        }
        sInit = sInit.replace("{HOME}", home);
        aboutMe.getEngine().loadContent(sInit);
        // After every successful load the page gets window.app, through which its scripts reach
        // click, captureImage and log, and the about-me text is drawn again.
        aboutMe.getEngine().getLoadWorker().stateProperty().addListener((ov, oldState, newState) -> {
            if (newState == Worker.State.SUCCEEDED) {
                JSObject window = (JSObject) JSViewRun("window");
                // The bridge object is kept in the app field so Java holds a reference to it for
                // as long as the viewer exists.
                app = new JavaApplication();
                window.setMember("app", app);
                loadAboutMe();
            }
        });
    }

    private void setupRatings() {
        // Setup stars rating
        pnRatings.getChildren().add(rating);
        rating.getStyleClass().add("StarsRating");
        // setupWindow and the reset below set FRatingChanging around their own setRating calls, so
        // those programmatic changes return here at once instead of being treated as a user
        // rating.
        rating.ratingProperty().addListener((ObservableValue<? extends Number> ov, Number oldRate, Number newRate) -> {
            if (FRatingChanging) {
                return;
            }
            // Prevent changing ratings 
            if (FRatingChanged) {
                // FRatingChanged is set only after a confirmed rating and never cleared, so this
                // viewer allows one rating.
                Main.MessageNotify(Main.i18n.tr("You already rated {0} today", FUser), getStage());
            } else {
                // Adding 0.43 before rounding makes almost any partial star count as the next
                // whole one: 3.1 gives round(3.53) = 4, 4.6 gives 5, while 0.05 gives round(0.48)
                // = 0 and is rejected by the 1 to 5 check.
                final Long rate = Math.round(newRate.doubleValue() + 0.43);
                if (rate > 0 && rate < 6) {
                    InputYesNo.create(Main.i18n.tr("Do you want to give {0} stars to {1}?", rate, FUser), getStage(),
                            (Boolean result) -> {
                                if (result) {
                                    // On confirmation the rating goes to the node as an "RT"
                                    // request and is stored in your own saved profile, which
                                    // setupWindow later reads back as "mine".
                                    s.nodeClient.AskUser("RT" + StringParser.Tokens(FUser, rate));
                                    FRatingChanged = true;
                                    lblRatingStats.setText(Main.i18n.tr("ratings: {0},  mine: {1}", FProfile.getNumRatings(), rate));
                                    profile.setRatingTo(FUser, rate.intValue());
                                    profile.save();
                                }
                            });
                }
            }
            // Whatever the user clicked, the stars snap back to the profile's aggregate rating;
            // the guard flag keeps this reset from re-entering the listener.
            FRatingChanging = true;
            rating.setRating(FProfile.getRating());
            FRatingChanging = false;
        });
        // Five stars with fractional display, so aggregate ratings such as 3.7 show partly filled
        // stars.
        rating.setMax(5);
        rating.setPartialRating(true);
    }

    /**
     * Opens a file client to the list's author using the address fields in the list metadata;
     * callbacks are attached only when a client exists and is connecting, and the list is
     * requested by room and name after that.
     */
    private void getList(final FTList lst) {
        final P2PFileClient client = DM.getFileClient(lst.metadata.get("Author"),
                lst.metadata.get("IP"),
                lst.metadata.get("LocalIP"),
                lst.metadata.getInt("Port"),
                lst.metadata.get("flags"), 200);
        if (client != null && client.isConnecting()) {
            final String strUser = lst.metadata.get("Author");
            client.setFuture(new P2PFileClient.FileTransferFuture() {
                @Override
                public void onTransferError(FileTransfer transfer) {
                    Log.error("Index:: List transfer error: %s  %s", lst.getName(), transfer.errorMessage);
                }

                @Override
                public void onTransferComplete(final FileTransfer transfer) {
                    // The completion callback moves OpenList onto the JavaFX thread with
                    // Platform.runLater, since it opens a window.
                    Main.setTransfersDirty();
                    Platform.runLater(() -> {
                        // The author is prefixed unless the returned name already starts with it:
                        // author "bob" and tag "music" give "bob music", while "bob music" is kept
                        // as is.
                        String strList = (transfer.tags.get("list").startsWith(strUser) ? "" : strUser + " ") + transfer.tags.get("list");
                        Lists.OpenList(strList, lst.room, false);
                    });
                }

                @Override
                public void onServerReady() {
                    // When the download manager has no ready transfer for this author on the
                    // client, its local queue is checked instead.
                    if (!DM.checkTransferReady(strUser, client)) {
                        DM.checkLocalQueue(strUser, client);
                    }
                }
            });
            client.requestListName(lst.room, lst.getName());
        } else {
            Main.MessageNotify(Main.i18n.tr("Can NOT connect to get files from {0}", lst.metadata.get("Author")), getStage());
        }
    }

    /**
     * Each block is one list: its first token is the list name and the rest are tag values stored
     * as the list's metadata; a repeated name replaces the earlier entry under the same key.
     */
    private void addLists(String strListdata) {
        StringParser spLines = new StringParser(strListdata);
        while (spLines.hasnext()) {
            StringParser sp;
            String strLine = spLines.GetBlock();
            sp = new StringParser(strLine);
            String strList = sp.GetToken();
            TagValues metadata = new TagValues(TagValues.Import(sp.toString()));
            FTList lst = new FTList(strList);
            lst.metadata = metadata;
            listCache.put(FUser + " " + strList, lst);
        }
        refreshLists();
    }

    /**
     * Rebuilds the displayed ids from listCache sorted by list name, so the order does not depend
     * on HashMap order.
     */
    public void refreshLists() {
        final List<FTList> sorted = new ArrayList<>();
        // Ingest all lists
        for (FTList lst : listCache.values()) {
            sorted.add(lst);
        }
        // Names compare with String.compareTo, so uppercase names sort before lowercase ones.
        Collections.sort(sorted, (FTList l1, FTList l2) -> l1.getName().compareTo(l2.getName()));
        long nFiles = 0;
        long nSize = 0;
        lists.clear();
        for (FTList lst : sorted) {
            String strListId = FUser + " " + lst.getName();
            nFiles += lst.metadata.getInt("nFiles");
            nSize += lst.metadata.getLong("nSize");
            lists.add(strListId);
        }
        lvLists.setItems(lists);
    }

    private void setupList() {
        lvLists.setItems(lists);
        // Cells look items up in listCache, so lists and listCache must hold matching ids.
        lvLists.setCellFactory(view -> {
            return new FXListCell();
        });
        // Handle double clicks on selections
        lvLists.setOnMouseClicked(event -> {
            if (lvLists.getSelectionModel().isEmpty()) {
                return;
            }
            String strName = lvLists.getSelectionModel().getSelectedItems().get(0).toString();
            final FTList lst = listCache.get(strName);
            if (event.getClickCount() == 2) {
                String strAuthor = lst.metadata.get("Author");
                // Ids are "author listname"; your own list is opened by name alone, e.g. "alice
                // docs" with author "alice" becomes "docs".
                if (FMine) {
                    strName = strName.substring(strAuthor.length() + 1);
                    Lists.OpenMyList(strName);
                } else {
                    // A window with id "&" plus the list id that already exists is only brought
                    // forward, and nothing is downloaded again.
                    if (WM.activate("&" + strName)) {
                        return;
                    }
                    // Lists with more than 102400 files get a memory warning, but the download
                    // still starts.
                    if (lst.metadata.getInt("nFiles") > 100 * 1024) {
                        Main.MessageNotify(Main.i18n.tr("This list is VERY large and will take significant memory resources"), getStage());
                    } else {
                        Main.MessageNotify(Main.i18n.tr("Downloading List: {0}", strName), getStage(), 5);
                    }
                    getList(lst);
                }
            }
        });
        lvLists.getSelectionModel().setSelectionMode(SelectionMode.SINGLE);
        // Cell widths derive from the tab pane width, so on resize the items are detached and
        // reattached to rebuild every cell, and the selected index is restored afterwards.
        lvLists.widthProperty().addListener((observable, oldValue, newValue) -> {
            int n = lvLists.getSelectionModel().getSelectedIndex();
            lvLists.setItems(null);
            lvLists.setItems(lists);
            lvLists.getSelectionModel().select(n);
        });
    }

    private void setupGuestbook() {
        lvGuestbook.setItems(guestbook);
        lvGuestbook.setCellFactory(view -> new GuestbookCell());
        // The first refresh is deferred with runLater, so it runs after the controller has been
        // set up.
        Platform.runLater(() -> {
            refreshGuestbook();
        });
        lvGuestbook.widthProperty().addListener((observable, oldValue, newValue) -> {
            refreshGuestbook();
        });
    }
    JavaApplication app;
    /**
     * Set once the user confirms a rating; see the rating listener.
     */
    Boolean FRatingChanged = false;
    /**
     * True only while code calls rating.setRating, so the listener can ignore that change.
     */
    Boolean FRatingChanging = false;

    private Timer ticktimer = null;
    /**
     * Seconds since setupWindow last reset it, increased by 10 on every tick; the labels add it to
     * the profile's idle time and local time.
     */
    int FSecsElapsed;

    private void setupUpdate() {
        // A daemon timer, so it does not keep the JVM alive; it first fires after 10 s and then
        // every 10 s.
        ticktimer = new Timer("TickTimer", true);
        ticktimer.schedule(new TimerTask() {
            @Override
            public void run() {
                // The counter advances even when the panel is hidden, so labels are correct when
                // it is shown again; only the label update is skipped.
                FSecsElapsed += 10;
                if (lvGuestbook.getParent().getScene() == null) {
                    return;
                }
                if (!lvGuestbook.getParent().getScene().getWindow().isShowing()) {
                    return;
                }
                Platform.runLater(() -> {
                    lblIdletime.setText(Utils.readableDistanceOfTime(FProfile.getIdletime() + FSecsElapsed));
                    // Update timestamp
                    if (!FProfile.getLocaltime().isEmpty()) {
                        String sTime = FProfile.getLocaltime();
                        StringParser sp = new StringParser(sTime);
                        Integer nHour = sp.GetTokenInt(':');
                        // Local time is parsed as hour:minute and moved forward by whole minutes
                        // elapsed, e.g. "23:55" with 600 s gives minute 65, hour 24, then minute 5
                        // and hour 0, shown as "0:05".
                        Integer nMin = sp.GetTokenInt() + FSecsElapsed / 60;
                        nHour = nHour + nMin / 60;
                        nMin = nMin % 60;
                        while (nHour >= 24) {
                            nHour = nHour - 24;
                        }
                        // Minutes are padded to two digits; hours are not.
                        String sMin = nMin > 9 ? nMin.toString() : "0" + nMin;
                        lblLocalTime.setText(nHour.toString() + ":" + sMin);
                    }
                });
            }
        }, 10000, 10000);

    }

    /**
     * Draws a list id as an FTListCell looked up from listCache, sized from the tab pane width
     * less 120.
     */
    class FXListCell extends ListCell<String> {

        @Override
        public void updateItem(String item, boolean empty) {
            super.updateItem(item, empty);
            // Cells are reused, so text, graphic, tooltip and effect are cleared before an item is
            // drawn or an empty row is left blank.
            setText(null);
            setGraphic(null);
            setTooltip(null);
            setEffect(null);
            if (item != null) {
                double PANE_WIDTH = tabs.getWidth() - 120;
                FTList lst = listCache.get(item);
                setGraphic(new FTListCell(lst, false, PANE_WIDTH));
            }
        }
    }

    /**
     * Draws a guestbook entry: avatar and author on the left, wrapped text and age on the right,
     * with a hover delete button on your own profile.
     */
    class GuestbookCell extends ListCell<GuestbookEntry> {

        @Override
        public void updateItem(GuestbookEntry item, boolean empty) {
            super.updateItem(item, empty);
            setText(null);
            setGraphic(null);
            setTooltip(null);
            setEffect(null);
            if (item != null) {
                double PANE_WIDTH = tabs.getWidth() - 125;
                Label gbItem = new Label(item.text);
                gbItem.setFont(Font.font("Arial", FontWeight.LIGHT, 14));
                gbItem.setWrapText(true);
                gbItem.getStyleClass().add("MessageText");
                gbItem.setMinWidth(PANE_WIDTH);
                gbItem.setMaxWidth(PANE_WIDTH);
                Label gbUser = new Label(item.user);
                gbUser.getStyleClass().add("MessageUser");
                gbUser.setFont(Font.font("Arial", FontWeight.EXTRA_BOLD, 16));
                VBox.setMargin(gbUser, new Insets(0, 0, 0, -10));
                Label gbTime = new Label();
                gbTime.getStyleClass().add("MessageTimestamp");
                gbTime.setStyle("-fx-alignment: center_left");
                gbTime.setGraphic(new ImageView(imgTime));
                gbTime.setGraphicTextGap(5);
                int secs = Utils.SecondsElapsed(item.date);
                // Under 10 s shows "Just now", over 2419200 s (four weeks) shows an absolute
                // timestamp, and anything between shows a relative age such as "5 minutes ago".
                if (secs < 10) {
                    gbTime.setText(Main.i18n.tr("Just now"));
                } else if (secs > 4 * 7 * 24 * 60 * 60) { // 4 weeks
                    gbTime.setText(Tools.getTimestamp(item.date));
                } else {
                    gbTime.setText(Main.i18n.tr("{0} ago", Tools.readableDistanceOfTime(secs)));
                }
                // The avatar is loaded in the background, so the row draws before the image
                // arrives.
                ImageView imgAvatar = new ImageView(new Image(contacts.getAvatar(item.user, 48), true));
                imgAvatar.setFitHeight(48);
                imgAvatar.setFitWidth(48);
                VBox vb = new VBox();
                HBox hb1 = new HBox();
                VBox vb1 = new VBox();
                VBox vb2 = new VBox();
                vb1.getChildren().addAll(gbItem, gbTime);
                vb1.setSpacing(5);
                vb2.getChildren().addAll(imgAvatar, gbUser);
                vb2.setAlignment(Pos.CENTER_LEFT);
                vb2.setSpacing(5);
                vb2.setMaxWidth(PANE_WIDTH / 3);
                hb1.getChildren().addAll(vb2, vb1);
                hb1.setSpacing(5);
                Separator sep = new Separator();
                vb.getChildren().addAll(hb1, sep);
                vb.setSpacing(4);
                vb.setPadding(new Insets(3, 2, 3, 2));
                if (FMine) {
                    ImageView btnDel = new ImageView();
                    btnDel.setImage(imgDel1);
                    btnDel.setVisible(false);
                    vb.setOnMouseEntered(e -> btnDel.setVisible(true));
                    vb.setOnMouseExited(e -> btnDel.setVisible(false));
                    btnDel.setOnMouseEntered(e -> btnDel.setImage(imgDel2));
                    btnDel.setOnMouseExited(e -> btnDel.setImage(imgDel1));
                    // Deleting removes the entry from the shown list and from your saved profile,
                    // then rebuilds the cells.
                    btnDel.setOnMouseClicked(e -> {
                        guestbook.remove(item);
                        profile.removeGuestbookEntry(item);
                        profile.save();
                        refreshGuestbook();
                    });
                    Region spacer = new Region();
                    spacer.setPrefWidth(1);
                    HBox.setHgrow(spacer, Priority.ALWAYS);
                    hb1.getChildren().addAll(spacer, btnDel);
                }
                setGraphic(vb);
            }
        }
    }

    /**
     * Detaching and reattaching the items forces every cell to be recreated, after which the
     * previous selection index is restored.
     */
    private void refreshGuestbook() {
        int n = lvGuestbook.getSelectionModel().getSelectedIndex();
        lvGuestbook.setItems(null);
        lvGuestbook.setItems(guestbook);
        lvGuestbook.getSelectionModel().select(n);
    }

    /**
     * Fills every widget from FProfile, so setup and refresh must set FProfile first; it also
     * resets FSecsElapsed so the tick timer counts from this update.
     */
    private void setupWindow() {
        btnPreferences.setVisible(FMine);
        FSecsElapsed = 0;
        String strImageURL = FProfile.getAvatar();
        // A value not starting with "http" is treated as a Gravatar hash and turned into a 64
        // pixel image URL.
        if (!strImageURL.startsWith("http")) {
            strImageURL = Gravatar.URLFromHash(strImageURL, 64);
        }
        avatar.setImage(new Image(strImageURL));
        avatar.setFitHeight(64);
        avatar.setFitWidth(64);
        lblUser.setText(FUser);
        lblKarma.setText(String.format("%.2f", FProfile.getKarma()));
        lblSlots.setText(FProfile.getSlots());
        String fServed = FProfile.getServedFiles();
        if (!fServed.isEmpty()) {
            lblFilesServed.setText(fServed);
            lblFilesServedLabel.setVisible(true);
            lblFilesServed.setVisible(true);
        } else {
            lblFilesServedLabel.setVisible(false);
            lblFilesServed.setVisible(false);
        }
        // Idle time
        lblIdletime.setText(Utils.readableDistanceOfTime(FProfile.getIdletime()));
        if (!FProfile.getLocaltime().isEmpty()) {
            lblLocalTime.setText(FProfile.getLocaltime());
            lblLocalTimeLabel.setVisible(true);
            lblLocalTime.setVisible(true);
        } else {
            lblLocalTimeLabel.setVisible(false);
            lblLocalTime.setVisible(false);
        }
        // Ratings
        if (FProfile.getRating() > -1) {
            double myrating = profile.getRatingTo(FUser);
            if (myrating > 0) {
                lblRatingStats.setText(Main.i18n.tr("ratings: {0},  mine: {1}", FProfile.getNumRatings(), myrating));
            } else {
                lblRatingStats.setText(Main.i18n.tr("ratings: {0}", FProfile.getNumRatings()));
            }
            FRatingChanging = true;
            rating.setRating(FProfile.getRating());
            FRatingChanging = false;
            if (FMine) {
                // Your own profile gets stars that ignore the mouse, so you cannot rate yourself.
                rating.setMouseTransparent(true);
            }
            lblRatingStats.setVisible(true);
            rating.setVisible(true);
            rating.setUpdateOnHover(false); // so hover wont UPDATE rating while changing
        } else {
            lblRatingStats.setVisible(false);
            rating.setVisible(false);
        }
        // Version
        lblVersion.setText(FProfile.getVersion());
        lblTheme.setText(FProfile.getTheme());
        // Status
        int status = FProfile.getStatus();
        // Status -1 hides the label; 1 shows the away icon, 3 the busy icon, and 0 and 2 show text
        // only, because the graphic is cleared first so an earlier icon does not remain.
        if (status == -1) {
            lblStatus.setVisible(false);
        } else {
            lblStatus.setVisible(true);
            lblStatus.setGraphicTextGap(6);
            lblStatus.setText(FProfile.getStatusLine());
            lblStatus.setGraphic(null);
            switch (status) {
                case 0:
                case 2:
                    break;
                case 1:
                    lblStatus.setGraphic(new ImageView(imgAway));
                    break;
                case 3:
                    lblStatus.setGraphic(new ImageView(imgBusy));
                    break;
            }
        }
        // Your notes
        notes.setWrapText(true);
        notes.setText(contacts.get(FUser, "notes"));
        // Lists
        listCache.clear();
        addLists(FProfile.getListsShared());
        // Guestbook
        if (!FProfile.getGuestbookAllowed()) {
            tbGuestbook.setDisable(true);
            tbGuestbookWrite.setDisable(true);
        } else {
            tbGuestbook.setDisable(false);
            tbGuestbookWrite.setDisable(false);
            guestbook.clear();
            for (GuestbookEntry gb : FProfile.guestbook) {
                guestbook.add(gb);
            }
        }
        // Disable not for yourself
        if (FMine) {
            tbNotes.setDisable(true);
            tbGuestbookWrite.setDisable(true);
        }
        // Show the right tab
        if (FProfile.aboutme.isEmpty()) {
            tabs.getSelectionModel().select(tbLists);
        } else {
            tabs.getSelectionModel().select(0);
        }
    }

    /**
     * Binds the last initialized controller to strUser: parses the profile, marks it as yours when
     * the nick matches, fills the widgets and registers the viewer; the same instance is returned.
     */
    public static ProfileViewer setup(String strUser, String strData) {
        me.FUser = strUser;
        Log.debug("ProfileViewer::setup  for " + me.FUser);
        me.FProfile = Profile.parseProfile(strData);
        me.FMine = me.FUser.equals(Status.getInstance().getNick());
        me.setupWindow();
        allProfiles.put(me.FUser, me);
        return me;
    }

    @Override
    public void initialize(URL url, ResourceBundle rb) {
        // me is set before any setup step, so the static setup can reach this instance once
        // loading ends.
        me = this;
        setupAboutMe();
        setupRatings();
        setupList();
        setupGuestbook();
        setupUpdate();
        btnPreferences.setGraphic(new ImageView(imgPrefs));
    }

    /**
     * Object exposed to the about-me page as window.app; its public methods are called from page
     * scripts.
     */
    public class JavaApplication {

        ContextMenu mnuCapture = new ContextMenu();

        public void click(String href) {
            String decoded;
            try {
                // URL-decodes the link; if decoding fails the raw href is used instead.
                decoded = URLDecoder.decode(href, "UTF-8");
            } catch (Exception ex) {
                Log.error("JavaApplication::click: decoding exception: " + ex.getMessage());
                decoded = href;
            }
            Log.debug("JavaApplication::click:  intercepted: " + decoded);
            // Handle special URls
            if (decoded.trim().startsWith("ftopia:list:")) {
                // Both special prefixes are 12 characters long, so "ftopia:list:bob music" opens
                // the list "bob music" and "ftopia:file:" links are downloaded; any other link
                // goes to Main.handleURL.
                String strList = decoded.substring(12);
                Lists.OpenList(strList, "", false);
                return;
            }
            if (decoded.trim().startsWith("ftopia:file:")) {
                String strFile = decoded.substring(12);
                DM.downloadLink(strFile);
                return;
            }
            Main.handleURL(decoded);
        }

        public void captureImage(final String strURL, final String strName, final String strOrigin) {
            // The menu is built anew on each call and shown at the mouse pointer's screen
            // position; hiding it first lets an open menu be shown again at the new position.
            Point p = MouseInfo.getPointerInfo().getLocation();
            mnuCapture.getItems().clear();
            MenuItem itm = new MenuItem(Main.i18n.tr("Save Emoticon"));
            itm.setOnAction((javafx.event.ActionEvent event) -> {
                // Saving the emoticon runs on a separate thread, not on the JavaFX thread.
                Utils.RunInThread(() -> {
                    PopupIcons.addCustomIcon(strName, strURL, strOrigin, getStage());
                });
            });
            mnuCapture.getItems().add(itm);
            mnuCapture.hide();
            mnuCapture.show(aboutMe, p.getX(), p.getY());
        }

        public void log(String text) {
            // Lets page scripts write into the application's debug log.
            Log.debug("Javascript: " + text);
        }
    }
}
