/*
 * Shows one chat log file as HTML in a WebView, with the search term highlighted and a match
 * counter. The caller loads LogViewer.fxml first; initialize stores the new controller in the
 * static me, and setup then takes that controller and binds it to the file. allLogs maps each file
 * path to its open viewer so an already open log can be reused, and close removes the entry. Next
 * and Previous move an index through the highlighted matches and scroll the page with a short
 * script.
 */
package garnono;

import java.io.File;
import java.net.URL;
import java.util.HashMap;
import java.util.ResourceBundle;

import javafx.event.ActionEvent;
import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.scene.control.Label;
import javafx.scene.control.TextField;
import javafx.scene.web.WebView;

import org.norlenix.core.model.Status;
import org.norlenix.core.others.OSUtils;
import org.norlenix.core.util.FTLog;
import org.norlenix.core.util.Log;
import org.norlenix.core.util.Utils;
import org.norlenix.gui.InputYesNo;
import org.norlenix.gui.Tools;
import org.norlenix.gui.WindowManager;

/**
 * Viewer of a chat log file (*.ftlog), in a tab with id "log#" + file.
 */
public class LogViewer implements Initializable {

    public static LogViewer me;
    /**
     * Keyed by the log file path, the same path that follows "log#" in the tab id.
     */
    public final static HashMap<String, LogViewer> allLogs = new HashMap<>();

    final static WindowManager WM = WindowManager.getInstance();
    final Status s = Status.getInstance();

    @FXML private WebView logView;
    @FXML private TextField searchField;
    @FXML private Label lblInfo;

    private String FFile;
    private String FSearch = "";
    /**
     * The stylesheet name under home/css. "custom" stands for the user's data/custom.css.
     */
    private String FCSS = "style";
    private int FResult = 0;
    private Boolean Floating = false;

    /**
     * Must be called right after LogViewer.fxml is loaded: it takes the controller from me, which
     * initialize just set. Called at any other time, it would bind the most recent viewer or fail
     * on null.
     */
    public static LogViewer setup(String strFile, String strSearch) {
        LogViewer log = me;
        log.FFile = strFile;
        if (log.s.LogsColorsOverride) log.FCSS = "custom";
        allLogs.put(strFile, log);
        log.search(strSearch);
        return log;
    }

    public String getName() {
        return Utils.getFilenameOnly(FFile);
    }

    private String getId() {
        return "log#" + FFile;
    }

    // shows the log, with the search term highlighted
    private void load() {
        String home = s.homedir + "home";
        String strCss;
        if (FCSS.equals("custom")) strCss = s.home + "data/custom.css";
        else strCss = home + "/css/" + FCSS + ".css";
        // Falls back to style.css when the chosen stylesheet file does not exist.
        if (!Utils.FileExists(strCss)) strCss = home + "/css/style.css";

        String body = new FTLog(FFile).readLog();
        if (!FSearch.isEmpty()) body = Tools.highLightHTML(body, FSearch);

        String sPage = "<html><head><link rel='stylesheet' type='text/css' href='file:/" + strCss.replace("\\", "/") + "'>"
                + "<link rel='stylesheet' type='text/css' href='file:/" + home + "/css/global.css'>"
                + "<style>.highlight {background-color: yellow; color: black;}</style>"
                + "</head><body id='content'>" + body + "</body></html>";
        if (!OSUtils.isWindows()) sPage = sPage.replace("file:/", "file:");
        logView.getEngine().loadContent(sPage);
        // The count is the number of highlight class attributes in the body. For example, three
        // matches show "Found :" followed by 3; an empty search clears the label.
        lblInfo.setText(FSearch.isEmpty() ? "" : Main.i18n.tr("Found :\n   {0}", Utils.countTimes("class=\"highlight\"", body)));
        // Reset on every load, so the match index starts again after a refresh or a new search.
        FResult = 0;
    }

    public void search(String strSearch) {
        // A null search is treated as no search: the field is cleared and nothing is highlighted.
        FSearch = strSearch == null ? "" : strSearch;
        searchField.setText(FSearch);
        load();
    }

    public void loadCSS(String css) {
        FCSS = css;
        load();
    }

    /**
     * The tab is detached or attached by its id before the flag flips, and the new floating state
     * is then reported to the window manager.
     */
    public void floatWindow() {
        if (!Floating) {
            WM.detachTab(getId());
        } else {
            WM.attachTab(getId());
        }
        Floating = !Floating;
        WM.setFloating(getId(), Floating);
    }

    public void close() {
        allLogs.remove(FFile);
        WM.removeWindow(getId());
    }

    private void showResult() {
        // The index is taken modulo the number of matches in the page, so it may grow without
        // limit. With 3 matches, FResult 4 scrolls to the second match (index 1). With no matches
        // the script does nothing.
        logView.getEngine().executeScript(
                "var h = document.getElementsByClassName('highlight'); if (h.length > 0) h[" + FResult + " % h.length].scrollIntoView();");
    }

    @FXML
    private void handleSearchAction(ActionEvent event) {
        search(searchField.getText());
    }

    @FXML
    private void handleNextAction(ActionEvent event) {
        FResult++;
        showResult();
    }

    @FXML
    private void handlePreviousAction(ActionEvent event) {
        // Never goes below 0, so Previous stops at the first match.
        if (FResult > 0) FResult--;
        showResult();
    }

    @FXML
    private void handleRefreshAction(ActionEvent event) {
        load();
    }

    @FXML
    private void handleFloatAction(ActionEvent event) {
        floatWindow();
    }

    @FXML
    private void handleDeleteAction(ActionEvent event) {
        InputYesNo.create(Main.i18n.tr("Are you sure that you want to delete this log permanently?"), result -> {
            if (!result) return;
            Log.debug("LogViewer: deleting " + FFile);
            // The tab is closed and the notice shown only when the delete returns true; on failure
            // nothing is reported to the user.
            if (new File(FFile).delete()) {
                Main.MessageNotify(Main.i18n.tr("The log file was deleted."));
                WM.close(getId());
            }
        });
    }

    @Override
    public void initialize(URL url, ResourceBundle rb) {
        // Lets setup pick up this controller right after the FXML load.
        me = this;
    }
}
