package garnono;

import java.net.URL;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.ResourceBundle;

import javafx.concurrent.Worker;
import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.scene.web.WebView;

import org.norlenix.core.model.Status;
import org.norlenix.core.util.Log;
import org.norlenix.core.util.StringParser;
import org.norlenix.core.util.Utils;
import org.norlenix.gui.WindowManager;

/**
 * A room's wall tab (window id "^room"): the page of the chat-wall web service for that room,
 * opened with the user's nick and wall token, the room password when it has one, the room theme
 * and, to scroll to one post, its message id. After a post, comment or edit the page comes back
 * with "posted=id&post=0|1&edit=0|1": the room's users are told through the room (control line
 * "MSG", shown by their Chat) when this user is in it, else through the node (220 "WM" to "#room").
 */
public class TheWall implements Initializable {

    public static final Map<String, TheWall> allWalls = new HashMap<>();
    private static TheWall me;
    private static final Status s = Status.getInstance();
    static final WindowManager WM = WindowManager.getInstance();

    private String FWall = "";
    private String FPass = "";
    private String FCss = "";
    private Boolean Floating = false;

    @FXML
    private WebView wvWall;

    public static TheWall setup(String strData) {
        StringParser sp = new StringParser(strData);
        me.FWall = sp.GetToken();
        String strMsgId = sp.GetToken();
        me.FPass = sp.GetToken();
        me.FCss = sp.GetToken();
        allWalls.put(me.FWall, me);
        me.load(strMsgId);
        return me;
    }

    private static String encode(String str) {
        return URLEncoder.encode(str, StandardCharsets.UTF_8);
    }

    private void load(String strMsgId) {
        String strURL = Utils.webURL("https://chatwall.example/wall/index.php/wall")
                + "?room=" + encode(FWall) + "&nombre=" + encode(s.getNick()) + "&auth=" + encode(s.WallAuth)
                + "&key=" + encode(FPass) + "&css=" + encode(FCss)
                + (strMsgId.isEmpty() ? "" : "&msg=" + encode(strMsgId));
        Log.debug("TheWall: loading %s", strURL);
        wvWall.getEngine().load(strURL);
    }

    /**
     * Tells the room about a post ("posted" in the page address): a new post is MSG 0 0, a comment
     * MSG 1 1 and an edit MSG 1 0 (edit, comment), as Chat reads them.
     */
    private void notifyRoom(String strLocation) {
        Map<String, String> params = new HashMap<>();
        int nQuery = strLocation.indexOf('?');
        for (String pair : strLocation.substring(nQuery + 1).split("&")) {
            int nEq = pair.indexOf('=');
            if (nEq > 0) {
                params.put(pair.substring(0, nEq), URLDecoder.decode(pair.substring(nEq + 1), StandardCharsets.UTF_8));
            }
        }
        String strPosted = params.getOrDefault("posted", "");
        Chat chat = Chat.allRooms.get(FWall);
        if (strPosted.isEmpty()) {
            return;
        }
        boolean blnPost = "1".equals(params.get("post"));
        boolean blnEdit = "1".equals(params.get("edit"));
        Log.debug("TheWall: %s posted %s in %s (post=%s, edit=%s)", s.getNick(), strPosted, FWall, blnPost, blnEdit);
        if (chat == null) {
            // Not in the room: the node tells the room's users (206 "WM")
            s.nodeClient.AskUser("WM" + StringParser.Tokens("#" + FWall, FWall, strPosted, blnPost, blnEdit));
            return;
        }
        chat.SendLine(StringParser.CH_SEP + StringParser.Tokens("MSG", blnEdit || !blnPost, !blnPost));
    }

    public void refreshAndGo(String strMsgId) {
        load(strMsgId);
    }

    /**
     * The window manager floats the tab itself right after.
     */
    public void setDetached() {
        Floating = true;
    }

    public void floatWindow() {
        if (!Floating) {
            WM.detachTab("^" + FWall);
        } else {
            WM.attachTab("^" + FWall);
        }
        Floating = !Floating;
        WM.setFloating("^" + FWall, Floating);
    }

    public void close() {
        allWalls.remove(FWall);
        WM.removeWindow("^" + FWall);
    }

    @Override
    public void initialize(URL url, ResourceBundle rb) {
        me = this;
        wvWall.getEngine().locationProperty().addListener((obs, oldLocation, location) -> {
            if (location != null && location.contains("posted=")) {
                notifyRoom(location);
            }
        });
        wvWall.getEngine().getLoadWorker().stateProperty().addListener((obs, oldState, newState) -> {
            if (newState == Worker.State.FAILED) {
                Log.error("TheWall: cannot reach the wall of %s", FWall);
                wvWall.getEngine().loadContent("<html><body><p>"
                        + Main.i18n.tr("The wall of {0} cannot be reached at this time", FWall) + "</p></body></html>");
            }
        });
    }
}
