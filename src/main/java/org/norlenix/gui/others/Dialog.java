/*
 * Shows an error alert with the given title and message and no header, blocking until closed.
 */
package org.norlenix.gui.others;

import javafx.scene.control.Alert;
import javafx.stage.Window;

/**
 * Modal message boxes.
 */
public class Dialog {

    public static void showError(String title, String message, Window owner) {
        Alert alert = new Alert(Alert.AlertType.ERROR);
        alert.setTitle(title);
        alert.setHeaderText(null);
        alert.setContentText(message);
        // A null owner leaves the alert unowned.
        if (owner != null) alert.initOwner(owner);
        alert.showAndWait();
    }
}
