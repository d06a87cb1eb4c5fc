/*
 * Changes the user's password. The entered current password must equal the one held in the status
 * object, and the new one must match its retype. The new password is then stored in the status,
 * the status is saved, and the server is asked to change it, passing the old and new values. On
 * either check failing, a red message is shown and focus returns to the offending field.
 */
package org.norlenix.gui.dialogs;

import garnono.GarnoNo;
import garnono.Main;

import java.net.URL;
import java.util.ResourceBundle;

import javafx.application.Platform;
import javafx.event.ActionEvent;
import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.scene.control.Label;
import javafx.scene.control.PasswordField;

import org.norlenix.core.model.Status;

public class ChangePassword implements Initializable {

    @FXML
    private PasswordField edtCurrent;
    @FXML
    private PasswordField edtRetype;
    @FXML
    private PasswordField edtNewPass;

    @FXML
    private Label lblInfo;

    @FXML
    private void handleChangeAction(ActionEvent event) {
        // get application status
        Status s = Status.getInstance();

        // check the current password, then that the new one was retyped identically
        if (!edtCurrent.getText().equals(s.Password)) {
            // The failure return comes before any state is changed.
            lblInfo.setVisible(true);
            lblInfo.setText(Main.i18n.tr("Current password is incorrect"));
            edtCurrent.requestFocus();
            return;
        }
        if (!edtNewPass.getText().equals(edtRetype.getText())) {
            lblInfo.setVisible(true);
            lblInfo.setText(Main.i18n.tr("Re-entered password does not match!"));
            edtRetype.requestFocus();
            return;
        }

        // change the password in the status object
        s.Password = edtNewPass.getText();
        // The status is saved before the server call, so edtCurrent still holds the old password
        // and s.Password already holds the new one when both are sent.
        Status.save();

        // change password in the server
        s.nodeClient.ChangePassword(edtCurrent.getText(), s.Password);
        GarnoNo.hideModalMessage();

    }


    @Override
    public void initialize(URL url, ResourceBundle rb) {
        // Deferred so focus lands after the dialog is shown.
        Platform.runLater(edtCurrent::requestFocus);
        lblInfo.setText("");
        // Styled red because the label shows only error messages.
        lblInfo.setStyle("-fx-text-fill: red;");
    }
}
