/*
 * Runs a sidebar media player, made of a WebView page, together with a filterable list of saved
 * playlists. Once the player page loads, initialize exposes a JavaApplication object to it as app,
 * calls the page's setPlayer and marks the player ready. PlayMedia stores the item and plays it at
 * once only if the player is ready; otherwise the load listener plays the stored item later. The
 * static refresh rebuilds the playlist names from disk through the instance in me, registers
 * unknown names with Playlists and filters them by FSearch. The buttons add, rename, view and
 * delete playlist files in the home playlist folder.
 */
package garnono;

import java.io.File;
import java.net.URL;
import java.util.ResourceBundle;

import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.concurrent.Worker;
import javafx.event.ActionEvent;
import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.scene.control.Button;
import javafx.scene.control.CheckMenuItem;
import javafx.scene.control.Label;
import javafx.scene.control.ListView;
import javafx.scene.control.MenuButton;
import javafx.scene.control.TextField;
import javafx.scene.image.Image;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyEvent;
import javafx.scene.web.WebView;
import javafx.stage.FileChooser;

import netscape.javascript.JSObject;

import org.norlenix.core.model.MediaInfo;
import org.norlenix.core.model.MediaPlaylist;
import org.norlenix.core.model.Options;
import org.norlenix.core.model.Playlists;
import org.norlenix.core.model.Status;
import org.norlenix.core.util.Log;
import org.norlenix.core.util.Utils;
import org.norlenix.gui.InputQuery;
import org.norlenix.gui.WindowManager;

public class MediaPlayer implements Initializable {

    /**
     * Set in initialize; the static refresh and PlayMedia act through it, and refresh returns
     * early while it is null.
     */
    private static MediaPlayer me;

    String initialPlayerview = "<html>" +
        "<head>" +
    "<link rel='stylesheet' type='text/css' href='https://mediahost.example/player/mediaplayer.css'>" +
"<script type='text/javascript' src='file:/{HOME}/js/jquery.js'></script>" +
"<script type='text/javascript' src='https://mediahost.example/player/mediaplayer.js'></script>" +
"<script type='text/javascript' src='https://mediahost.example/player/fxplayer.js'></script>" +
"<base href='https://mediahost.example/player/>" +
    "</head>" +
    "<body bgcolor='blue' >" +
"<div style='background-color:red; width: 100%; height: 100%; padding:0'>" +
   "<video  width='100' height='100' style='width: 100%; height: 100%;' id='player' preload='auto'>" +
    "    <source type='video/youtube' src='http://www.youtube.com/watch?v=nOEw9iiopwI' />" +
    "</video>" +
  "</div>" +
    "</body>" +
    "</html>";  
    
    
    /**
     * Static list behind lstLists, cleared and refilled by each refresh.
     */
    private static final ObservableList<String> playlists = FXCollections.observableArrayList();
    private final Status s = Status.getInstance();
    private final Options o = Options.getInstance();
    private final Playlists playLists = Playlists.getInstance();
    static final WindowManager WM = WindowManager.getInstance();



    final Image imgList = new Image(getClass().getResourceAsStream("images/list.png"));
    final Image imgDefault = new Image(getClass().getResourceAsStream("images/listDefault.png"));
    final Image imgReceived = new Image(getClass().getResourceAsStream("images/listReceived.png"));

    MediaInfo mediaInfo;
    /**
     * Becomes true only after the page has loaded and setPlayer has run; PlayMedia uses it to
     * decide whether to play now or later.
     */
    Boolean FPlayerReady = false;
 
    @FXML private Label lblTittle;
    @FXML private WebView wvPlayer;
    @FXML private ListView lstLists;
    @FXML private Button btnAdd;
    @FXML private Button btnEdit;
    @FXML private Button btnDelete;
    @FXML private TextField searchField;
    @FXML private MenuButton btnAction;
    @FXML private CheckMenuItem mnuFloat;
    @FXML private Label lblSearch;
    
    /**
     * Lower-cased filter text; null or empty shows every playlist, because any name contains the
     * empty string.
     */
    private String FSearch;

    @FXML
    private void handleAddListAction(ActionEvent event) {
        // An empty name is ignored; otherwise the new playlist is saved, the view refreshed and
        // the playlist opened.
        InputQuery.create(Main.i18n.tr("Add PlayList"), "", getStage(), (bOk, strName) -> {
            if (bOk && !strName.isEmpty()) {
                new MediaPlaylist(strName).save();
                refresh();
                PlayList.open("", strName);
            }
        });
    }
    
    @FXML
    private void handleRenameListAction(ActionEvent event) {
        if (lstLists.getSelectionModel().getSelectedItems().size() == 0) {
            return;
        }

        String strName = lstLists.getSelectionModel().getSelectedItems().get(0).toString();
        
        // Each playlist is stored as its name plus .ftplaylist in the home playlist folder, so
        // renaming a list renames that file.
        File listFile = new File(s.home + "playlist/" + strName + ".ftplaylist");

        InputQuery.create(Main.i18n.tr("Edit the Lists's name"), strName, getStage(), (bOk, strNewName) -> {
            if (bOk) {
                listFile.renameTo(new File(s.home + "playlist/" + strNewName + ".ftplaylist"));
                refresh();
            }
        });
    }
    
    @FXML
    private void handleViewListAction(ActionEvent event) {
        if (lstLists.getSelectionModel().getSelectedItems().size() == 0) {
            return;
        }

        String strName = lstLists.getSelectionModel().getSelectedItems().get(0).toString();

        MediaPlaylist lst = playLists.getItem(strName);
        // A name found on disk that has no entry in Playlists is treated as corrupt and deleted.
        if (lst == null) {
            Log.error("Corruped list %s,  deleting", strName);
           playLists.deleteList(strName);
           refresh();
           return;
        }
        PlayList.open("", strName);
    } 

     @FXML
    private void handleSearchClearAction(ActionEvent event) {
        searchField.setText("");
        FSearch = "";
        refresh();
        searchField.requestFocus();
    }

     @FXML
    private void handleSearchKeyTyped(KeyEvent event) {
        String search = searchField.getText();
        // The text is built as it will be after this key: a typed character is appended and a
        // backspace removes the last one.
        int Min_len = 2;

        // With backspace the minimum becomes 3, since one character is about to go; "abc" plus
        // backspace leaves "ab", which still filters.
        if (event.getCode() == KeyCode.BACK_SPACE) 
            Min_len++;

        // A term that is too short clears the filter.
        if (search == null || search.length() < Min_len) {
            FSearch = null;
            refresh();
            return;
        }


        search = search.toLowerCase();
        String key = event.getText().toLowerCase();
        // Only a single lower-case letter, digit, comma or one of the listed accented letters is
        // appended; any other key leaves the text unchanged.
        if (key.matches("[a-z,0-9,á,é,í,ó,ú,ñ]"))
            search = search + key;
        if (event.getCode() == KeyCode.BACK_SPACE) {
            search = search.substring(0, search.length() - 1);
        }
        Log.debug("SearchText: [" + search + "]");
        FSearch = search.toLowerCase();
        
        refresh();
    }
    
    @FXML private void handleFloatWindow(ActionEvent event) {
        // Toggles the window: a docked player is detached into its own window and the sidebar is
        // hidden, while a floating one is reattached.
        final boolean Floating = !WM.isFloating("|MediaPlayer");
        
        if (Floating) {
            Log.debug("MediaPlayer::handleFloatWindow  Detaching");
            WM.detachSidebarTab("|MediaPlayer");
            Main.me.HideSideBar();
        }  else {
            Log.debug("MediaPlayer::handleFloatWindow  Re-ataching");
            WM.attachSidebarTab("|MediaPlayer");
        }
        mnuFloat.setSelected(Floating);
    }

    @FXML
    private void handleListDelete(ActionEvent event) {
         ObservableList<String> selection = lstLists.getSelectionModel().getSelectedItems();
        if (selection.isEmpty())
            return;

        // Each selected playlist loses both its file and its Playlists entry.
        for (String strCode : selection) {
            File f = new File(s.home + "playlist/" + strCode + ".ftplaylist");
            f.delete();
            playLists.deleteList(strCode);
        }
        refresh();

    }
    @FXML private void handleOpenListAction(ActionEvent event) {

        FileChooser dlg = new FileChooser();
        dlg.setTitle(Main.i18n.tr("Open a received File List"));
        File initialFolder = new File(s.home+"playlist/");
        if (initialFolder.exists()) {
            dlg.setInitialDirectory(initialFolder);
        }
        dlg.getExtensionFilters().add(
            new FileChooser.ExtensionFilter(Main.i18n.tr("Norlenix PlayList"), "*.ftplaylist"));

        File list = dlg.showOpenDialog(btnEdit.getScene().getWindow());
        if (list != null) {
            String strName = list.getAbsolutePath();
            Log.debug("handleOpenListAction: Opening: "+ strName);
        }
    }
 
    @Override
    public void initialize(URL url, ResourceBundle rb) {
        me = this;

        wvPlayer.getEngine().load(Utils.webURL("https://mediahost.example/player/index.html"));
        // The bridge can only be installed after the page has finished loading, when its window
        // object exists for setMember.
        wvPlayer.getEngine().getLoadWorker().stateProperty().addListener( (ov, oldState, newState) -> {
            if (newState == Worker.State.SUCCEEDED) {
                JSObject window = (JSObject) JSPlayerRun("window");       
                // Kept in the app field so Java holds its own reference to the object the page
                // calls into.
                app = new JavaApplication();        
                window.setMember("app", app);
                FPlayerReady = true;     
                JSPlayerRun("setPlayer()");
                // Plays an item that was requested before the page was ready.
                if (mediaInfo != null) {
                    doPlayMedia();
                }
            }
        });
        refresh();
    }

    JavaApplication app;

    public class JavaApplication {
        public void mediaEnd() {
              
        }
    }
        
    /**
     * Script errors are logged and returned as null instead of being thrown.
     */
    private Object JSPlayerRun(String strCode) {
        try {
            return wvPlayer.getEngine().executeScript(strCode);
        } catch(Exception ex) {
            Log.error("MediaPlayer::JSPlayerRun exception %s when runnig %s",ex.getMessage(), strCode);
            return null;
        }
    }
    
     
    /**
     * Static so other windows can call it; it does nothing until a player window has been
     * initialized.
     */
    public static void refresh() {
        if (me == null) {
            return;
        }
        playlists.clear();
        // the saved playlists, each kept in Playlists, those that match the search shown
        for (String strName : MediaPlaylist.getLists()) {
            if (!Playlists.contains(strName)) {
                me.playLists.addList(new MediaPlaylist(strName));
            }
            if (me.FSearch == null || strName.toLowerCase().contains(me.FSearch)) {
                playlists.add(strName);
            }
        }
        me.lstLists.setItems(playlists);
    }
    
    /**
     * Calls the page's playMedia function with the URL and with the media type converted to a
     * string.
     */
    private void doPlayMedia() {
        Log.debug("MediaPlayer, about to play: " + mediaInfo.URL);
        ((JSObject) JSPlayerRun("window")).call("playMedia", mediaInfo.URL, String.valueOf(mediaInfo.type));

     }
   private  FTStage getStage() {
       return WM.detached.get("|MediaPlayer");
    }

    public static void PlayMedia(final MediaInfo item) {
        // If the player window cannot be activated, the main window shows the player first.
        if (!WM.activate("|MediaPlayer")) {
            Main.ShowPlayer();
        }
        
        // Stored even before the player is ready, so that the load listener can play it later.
        me.mediaInfo = item;
        if (me.FPlayerReady) {
            me.doPlayMedia();
        }
    }

 
}
