/*
 * Starts the desktop application. It loads the saved status and options, and quits at once if
 * another instance answers on the configured server port. Otherwise it sets up translations, the
 * transfer strings and the saved data stores, builds the main window from Main.fxml, shows it, and
 * only then starts the file server. Static fields hold the single window and application object,
 * so other classes reach the modal layer, the theme and the window icon through static calls. The
 * important-modal flag links the show and hide calls to the two event filters that block closing
 * the modal by clicking the dimmer or pressing Escape.
 */
package garnono;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

import javafx.application.Application;
import javafx.application.Platform;
import javafx.event.EventHandler;
import javafx.fxml.FXMLLoader;
import javafx.scene.Node;
import javafx.scene.Scene;
import javafx.scene.image.Image;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyEvent;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.Pane;
import javafx.stage.Stage;

import org.norlenix.core.model.Contacts;
import org.norlenix.core.model.FileLists;
import org.norlenix.core.model.IconData;
import org.norlenix.core.model.Options;
import org.norlenix.core.model.Playlists;
import org.norlenix.core.model.Profile;
import org.norlenix.core.model.Rooms;
import org.norlenix.core.model.Status;
import org.norlenix.core.network.ConnectionManager;
import org.norlenix.core.network.files.DownloadManager;
import org.norlenix.core.network.server.P2PFileServer;
import org.norlenix.core.network.server.P2PInstanceServer;
import org.norlenix.core.util.Log;
import org.norlenix.gui.WindowManager;
import org.norlenix.gui.others.undecorator.Undecorator;
import org.xnap.commons.i18n.I18n;

/**
 * The Norlenix application: loads the saved state, builds the main window and starts the login.
 */
public class GarnoNo extends Application {

    /**
     * Set at the start of start(); getApplication returns it.
     */
    public static GarnoNo instance;
    /**
     * The main window. It is null until start builds it, so the static helpers below that use it
     * must not run before then.
     */
    public static FTStage stg;

    /**
     * Modifier keys as reported by the last key event given to globalKeyEventHandler, not the live
     * keyboard state.
     */
    public static boolean ShiftDown = false;
    public static boolean ControlDown = false;
    public static boolean AltDown = false;

    // themes with light backgrounds, of those PreferencesDialog offers
    private static final List<String> lightThemes = Arrays.asList("ModenaLight", "BlueSky", "MintyFresh", "Daybreak");

    /**
     * Set by showImportantMessage and cleared only by hideModalMessage(). The two filters
     * installed in start read it.
     */
    private static Boolean FImportant = false;   // an important modal can not be dismissed by the user

    private Image imgIcon;
    private Image imgIconNotif;

    /**
     * Records the modifier keys of each key event it receives and opens context help on F1.
     */
    public static EventHandler<KeyEvent> globalKeyEventHandler = (KeyEvent event) -> {
        ShiftDown = event.isShiftDown();
        ControlDown = event.isControlDown();
        AltDown = event.isAltDown();
        if (event.getCode() == KeyCode.F1) {
            WindowManager.getInstance().openHelpContext();
        }
    };

    public static void main(String[] args) {
        launch(args);
    }

    @Override
    public void start(Stage primaryStage) throws Exception {
        // Assigned before anything else so that getApplication works during the rest of start.
        instance = this;

        // saved state: status first (it sets the home folder), options next
        Status.load();
        Options.load();
        Status s = Status.getInstance();
        Options o = Options.getInstance();

        // When the check reports a running instance, this one exits before it starts its own
        // instance server or loads any other data. The raw launch arguments are passed to the
        // check together with the port.
        if (ConnectionManager.isAnotherInstanceRunning(o.ServerPort, getParameters().getRaw())) {
            Log.info("GarnoNo: another instance is running for %s, exiting", o.User.Nick);
            Platform.exit();
            return;
        }
        P2PInstanceServer.start();

        // An empty Language option falls back to the system locale; a value such as "de" is read
        // as a language tag.
        Locale locale = o.Language.isEmpty() ? Locale.getDefault() : Locale.forLanguageTag(o.Language);
        // Must be set before Main.fxml loads, because Main.initialize and the FXML resources use
        // it.
        Main.i18n = new I18n("org.norlenix.i18n.Messages", locale, GarnoNo.class.getClassLoader());

        // transfer strings are looked up with the message itself as key
        DownloadManager.getInstance().init();
        // This map ignores stored entries: its get translates whatever key it is given, so each
        // lookup returns the translated message for that text.
        DownloadManager.getInstance().setStrings(new HashMap<String, String>() {
            @Override
            public String get(Object key) {
                return Main.i18n.tr((String) key);
            }
        });

        Rooms.load();
        Contacts.load();
        IconData.load();
        FileLists.restore();
        Playlists.restore();
        Profile.restore();
        Transfers.restore();

        // Loading Main.fxml runs Main.initialize, which sets Main.me; Main.me.afterShow depends on
        // that.
        Pane root = FXMLLoader.load(GarnoNo.class.getResource("Main.fxml"), Main.i18n.getResources());
        stg = new FTStage(root, "Norlenix");
        imgIcon = stg.imgGeneric;
        imgIconNotif = new Image(GarnoNo.class.getResourceAsStream("images/information.png"));

        // The saved geometry is used only when both the width and the height are positive.
        // Otherwise the size is 1100 by 750 and the platform picks the position.
        if (s.stageWidth > 0 && s.stageHeight > 0) {
            stg.setX(s.stageX);
            stg.setY(s.stageY);
            stg.setWidth(s.stageWidth);
            stg.setHeight(s.stageHeight);
        } else {
            stg.setWidth(1100);
            stg.setHeight(750);
        }
        // The window starts maximized if it was maximized at the last close or if the StartMax
        // option is on.
        stg.setMaximized(s.maxiMized || o.StartMax);
        stg.setOnCloseRequest(e -> {
            // Consuming the request stops the platform from closing the window itself; Main.close
            // saves the state and ends the process.
            e.consume();
            Main.close();
        });

        Node dimmer = root.lookup("#ModalDimmer");
        dimmer.addEventFilter(MouseEvent.MOUSE_CLICKED, e -> {
            // Only clicks whose target is the dimmer itself are blocked; clicks inside the modal
            // content still pass through.
            if (FImportant && e.getTarget() == dimmer) e.consume();
        });
        root.addEventFilter(KeyEvent.KEY_PRESSED, e -> {
            if (FImportant && e.getCode() == KeyCode.ESCAPE) e.consume();
        });

        stg.show();
        // afterShow needs a visible window because it may open the login modal or start
        // connecting.
        Main.me.afterShow();

        P2PFileServer.start();
    }

    public static FTStage getStage() {
        return stg;
    }

    public static GarnoNo getApplication() {
        return instance;
    }

    public void minimize() {
        stg.minimize();
    }

    public void restore() {
        stg.restore();
    }

    /**
     * show, then restore, then toFront, so a window that is hidden or minimized comes up on top.
     */
    public static void show() {
        stg.show();
        stg.restore();
        stg.toFront();
    }

    public static void showModalMessage(Node node) {
        stg.showModalMessage(node);
    }

    // A modal that only its own buttons can close (through hideModalMessage)
    public static void showImportantMessage(Node node) {
        FImportant = true;
        stg.showModalMessage(node);
    }

    public static void hideModalMessage() {
        FImportant = false;
        stg.hideModalMessage();
    }

    /**
     * A null stage means the main window, which also clears the important flag. Hiding another
     * stage's modal leaves the flag unchanged.
     */
    public static void hideModalMessage(FTStage stage) {
        if (stage != null) stage.hideModalMessage();
        else hideModalMessage();
    }

    public static Boolean isModalVisible() {
        return stg.isModalVisible();
    }

    public static void setOnClose(FTStage.ModalCallback callback) {
        stg.setOnClose(callback);
    }

    public static boolean isLightTheme() {
        // Only the four listed names count as light, so a custom or unknown theme counts as dark.
        return lightThemes.contains(getFXTheme());
    }

    public static String getFXTheme() {
        String theme = Options.getInstance().GraphicTheme;
        // An empty option means "ModenaLight", so the default theme counts as light.
        return theme.isEmpty() ? "ModenaLight" : theme;
    }

    public static void selectFXTheme(String theme) {
        // Only stores the name in the options; nothing here restyles the window.
        Options.getInstance().GraphicTheme = theme;
    }

    public static void applyStyle() {
        stg.applyStyle();
    }

    static void setStyle(Scene scene, Undecorator undecorator) {
        FTStage.setStyle(scene, undecorator);
    }

    // the window icon shows pending notifications while the window is not in use
    public void setTrayNotifications() {
        Status s = Status.getInstance();
        // The counter goes up on every call, even when the icon does not change; setTrayNormal
        // sets it back to zero.
        s.TrayAlerts++;
        Platform.runLater(() -> {
            // Runs on the FX thread, so callers on network threads can use it. The icon changes
            // only while the window is unfocused or minimized.
            if (!stg.isFocused() || stg.isIconified()) stg.setIcon(imgIconNotif);
        });
    }

    public void setTrayNormal() {
        Status.getInstance().TrayAlerts = 0;
        Platform.runLater(() -> stg.setIcon(imgIcon));
    }
}
