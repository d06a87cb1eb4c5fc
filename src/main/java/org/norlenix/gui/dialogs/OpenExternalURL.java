/*
 * Controller for a confirmation dialog shown before an external link is opened. setup stores the
 * URL and shows it, and every handler reads that stored URL. Open passes the URL to
 * Main.openExternalURL and closes the modal. Cancel only closes it. If the checkbox is ticked on
 * Open, the answer is recorded per domain, not per full URL.
 */
package org.norlenix.gui.dialogs;

import garnono.GarnoNo;
import garnono.Main;

import java.net.URL;
import java.util.ResourceBundle;

import javafx.event.ActionEvent;
import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.scene.control.CheckBox;
import javafx.scene.control.Label;

import org.norlenix.core.util.Utils;
import org.norlenix.gui.WindowManager;

public class OpenExternalURL implements Initializable {
    
    String strURL;
    @FXML
    private Label lblURL;
    @FXML
    private CheckBox chkAsk;

    @FXML
    private void handleOpenAction(ActionEvent event) {
        Main.openExternalURL(strURL);
        GarnoNo.hideModalMessage();
        if(chkAsk.isSelected()) {
          // Mark as Answered in Window Manager for this domain 
          // the <  which indicate a URL to be asked. 
          WindowManager.getInstance().windows.put("<"+ Utils.getDomain(strURL),"answer", Boolean.TRUE);
        }
    }

    @FXML
    private void handleCancelAction(ActionEvent event) {
        GarnoNo.hideModalMessage();
    }

    @FXML
    private void handleCheckAction(ActionEvent event) {
        // Opens an external scan page for the URL's domain only, and leaves this dialog open.
        Main.openExternalURL("http://www.urlvoid.com/scan/" + Utils.getDomain(strURL));
    }
    
    public void setup(String URL){
        strURL = URL;
        lblURL.setText(strURL);
    }
    
    @Override
    public void initialize(URL url, ResourceBundle rb) {
       
    }    
    
}
