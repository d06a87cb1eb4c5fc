/*
 * Notification test controller: the close button hides its window and, if a consumer was set,
 * reports success to it.
 */
package org.norlenix.gui.lab;

import java.net.URL;
import java.util.ResourceBundle;

import javafx.event.ActionEvent;
import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.scene.control.Button;

/**
 * FXML Controller class
 */
public class NotifLab implements Initializable {
    @FXML
    private void handleCloseAction(ActionEvent event) {
        // Expects the event to come from a Button, because the cast fails for any other source.
        Button btn = (Button) event.getSource();
        btn.getScene().getWindow().hide();
        // Without setFuture nothing is told; this class calls only onEventAction, never
        // onEventError.
        if (future != null) future.onEventAction( "Everything cool!");
    }  
    
    public void setFuture(EventFuture consumer) {
        future = consumer;
    }
    
    private EventFuture future = null;
    
    // Event Callback Interface:
    public interface EventFuture {
        void onEventError(Object param);
        void onEventAction(Object param);
    }    
    
    @Override
    public void initialize(URL url, ResourceBundle rb) {
       
    }    
}
