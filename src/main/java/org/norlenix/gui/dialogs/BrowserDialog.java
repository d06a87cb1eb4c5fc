package org.norlenix.gui.dialogs;

import garnono.Main;

import java.net.URL;
import java.net.URLDecoder;
import java.util.ResourceBundle;

import javafx.concurrent.Worker;
import javafx.event.ActionEvent;
import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.scene.layout.AnchorPane;
import javafx.scene.web.WebEngine;
import javafx.scene.web.WebView;
import netscape.javascript.JSObject;

import org.norlenix.core.model.Status;
import org.norlenix.core.util.Log;
import org.norlenix.gui.WindowManager;

/**
 * - a dialog displaying web content in a WebView, which can be docked or floating.
 */
public class BrowserDialog implements Initializable {

    public static BrowserDialog me;
    static final WindowManager WM  = WindowManager.getInstance();

    @FXML
    private WebView browser;
    @FXML
    private AnchorPane anchorpane;

    private WebEngine webEngine;
    private Boolean Floating = false;
    private String FID;
    JavaApplication app;

    /**
     * requested navigational page
     * @param sURL : url to load
     */
    public static void load(String sURL){
        me.webEngine.load(sURL);
    }

    /**
     * sets the id under which the window is registered with WM
     * @param strID
     */
    public static void setID(String strID){
        me.FID = strID;
    }

    /**
     * toggles floating property of the window
     */
    public static void floatWindow(){
        setFloating(!me.Floating);
    }

    /**
     * resize/update the window to float/dock, and update registration with WM
     * @param value float if true, dock if false
     */
    public static void setFloating(Boolean value){
        me.Floating = value;

        // bring or remove the line separating tabs from window from content
        AnchorPane.setTopAnchor(me.browser, value?35.0:0.0);

        // detach or attach the tab
        if (value) WM.detachTab(me.FID);
        else WM.attachTab(me.FID);
        WM.setFloating(me.FID, me.Floating);

    }

    @FXML
    private void handleRedock(ActionEvent event) {
        setFloating(false);
    }

    /**
     * Collects Javascript log and click events from the webview.
     */
    public class JavaApplication {

        public boolean click  (String href) {
            String decoded;
            Log.debug("BrowserDialog: click called: "+href);
            try {
                decoded = URLDecoder.decode(href, "UTF-8");
            } catch (Exception ex) {
                Log.error("JavaApplication::click: decoding exception: "+ex.getMessage());
                decoded = href;
            }

            // if www.norlenix.org/help our use it here else pass it to the OS for use.
            if (!decoded.contains("norlenix.org/help/")) {
                Main.handleURL(decoded);
                return false;
            } // else return true and pass the click to internal "browser"
            return true;
        }

        public void log(String text) {
            Log.debug("Javascript: "+text);
        }
    }


    /**
     * Executes a javascript code inside the current webview
     *
     * @param strCode the JS code to be executed
     * @return the result of the JS formula, or null on error
     */
    private Object JSRun (String strCode){
        try {
            return webEngine.executeScript(strCode);
        } catch (Exception ex){
            Log.error("Browser::JSRun exception: %s, when running: %s", ex.getMessage(), strCode);
            return null;
        }
    }


    @Override
    public void initialize(URL url, ResourceBundle rb) {
        me = this;
        webEngine = browser.getEngine();
        app = new JavaApplication();

        webEngine.getLoadWorker().stateProperty().addListener((observable, oldState, newState) -> {
            if (newState == Worker.State.SUCCEEDED) {
                JSObject window = (JSObject) JSRun("window");
                if (window != null) window.setMember("app", app);
                Log.debug("BrowserDialog: page fully loaded");
            }

        });

        // setup the web view content
        browser.setStyle("-fx-base: #ececec; -fx-color:#ececec; -fx-background: derive(#ececec,26.4%);  -fx-control-inner-background: derive(#ececec,80%);");
        browser.setFontScale(Status.getInstance().chatFontSize);

    }
}
