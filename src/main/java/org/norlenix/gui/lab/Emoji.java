/*
 * Test controller that shows a small HTML page in a WebView, built from a template whose {HOME}
 * placeholder is replaced with the application's home folder.
 */
package org.norlenix.gui.lab;

import java.net.URL;
import java.util.ResourceBundle;

import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.scene.control.Label;
import javafx.scene.web.WebView;

import org.norlenix.core.model.Status;
import org.norlenix.core.util.Utils;

public class Emoji implements Initializable {
    Status s = Status.getInstance();
    
    /**
     * The stylesheet, the two scripts and the sprite classes all load from local files, so each
     * {HOME} must become the folder that holds img and js.
     */
    final String initialChatview = "<html><head><link rel='stylesheet' type='text/css' href='file:/{HOME}/img/emoticons/emoji-nature.css'>" +
      "<script type='text/javascript' src='file:/{HOME}/js/jquery.js'></script>" +
      "<script type='text/javascript' src='file:/{HOME}/js/chatview.js'></script></head>" +
      "<body id='content'><div><h2>Some icons:</h2>" +       
      "<i class='sprite EmojiNatur-16'>&nbsp</i> and <i class='sprite EmojiNatur-17'>&nbsp</i>"+       
      "<i class='sprite EmojiNatur-32'></i> yes we do <i class='sprite EmojiNatur-33'></i>"+
      "<i class='sprite EmojiNatur-34'></i></div></body></html>";
        
    @FXML
    private Label label;
    
    @FXML
    private WebView webview;
    
    @Override
    public void initialize(URL url, ResourceBundle rb) {
        final String home = s.homedir + "home";    
        // String.replace swaps every {HOME}, not only the first one, and the result goes through
        // Utils.unEscapeJava before loadContent displays it.
        String sInit = initialChatview.replace("{HOME}", home);        
        webview.getEngine().loadContent( Utils.unEscapeJava( sInit));               
    } 
    
}
