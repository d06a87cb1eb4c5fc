/*
 * Controller for the port-check window. As soon as it is initialized it starts a background thread
 * that polls the shared Status flag FirewallPassed. It then hides the progress indicator and shows
 * a translated result that includes the configured server port.
 */
package org.norlenix.gui.dialogs;

import java.net.URL;
import java.util.ResourceBundle;

import garnono.Main;
import javafx.application.Platform;
import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.scene.control.Label;
import javafx.scene.control.ProgressIndicator;
import org.norlenix.core.model.Options;
import org.norlenix.core.model.Status;
import org.norlenix.core.util.Utils;

/**
 * Handles the Port Checker window
 */
public class PortCheckDialog implements Initializable {
    
    @FXML
    private Label lblResult;
    @FXML
    private ProgressIndicator progress;
   
    @Override
    public void initialize(URL url, ResourceBundle rb) {
        // the node sends its UDP test to our port; wait up to ten seconds for it to arrive
        Utils.RunInThread(() -> {
            Status s = Status.getInstance();
            // There are 20 checks 500 ms apart, and the loop stops at the first check that sees
            // the flag set; a pass after 3 s ends the wait at about 3 s.
            for (int i = 0; i < 20 && !s.FirewallPassed; i++) {
                Utils.sleep(500);
            }
            String port = String.valueOf(Options.getInstance().ServerPort);
            String result = s.FirewallPassed
                    ? Main.i18n.tr("Local port {0} is accesible from the outside", port)
                    : Main.i18n.tr("You are not accesible from the outside using port {0}. This can limit some functions in Norlenix", port);
            // The controls are updated through runLater because this code runs on the worker
            // thread, not on the JavaFX application thread.
            Platform.runLater(() -> {
                progress.setVisible(false);
                lblResult.setText(result);
            });
        });
    }    
    
}
