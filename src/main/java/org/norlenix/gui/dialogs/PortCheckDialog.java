package org.norlenix.gui.dialogs;

import java.net.URL;
import java.util.ResourceBundle;

import javafx.fxml.Initializable;

/**
 * Handles the Port Checker window
 */
public class PortCheckDialog implements Initializable {
    
   
    @Override
    public void initialize(URL url, ResourceBundle rb) {
         
    }    
    
}
