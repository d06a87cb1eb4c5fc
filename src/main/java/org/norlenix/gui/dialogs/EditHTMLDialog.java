/*
 * Controller for a dialog that edits an HTML text for either the user's profile or a room's
 * welcome message. setup fills the text and records the target, and OK sends the text to that
 * target and closes the modal.
 */
package org.norlenix.gui.dialogs;

import garnono.GarnoNo;
import garnono.RoomProperties;

import java.net.URL;
import java.util.ResourceBundle;

import javafx.event.ActionEvent;
import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.scene.control.TextArea;

public class EditHTMLDialog implements Initializable {
    private static EditHTMLDialog me;

    @FXML
    private TextArea txtHTML;

    /**
     * Holds the target for the text, as set by setup; setup must run before OK is pressed.
     */
    private String FRoom;

    @FXML
    private void handleOkEvent(ActionEvent event) {
        // The literal "<profile>" selects the profile About text, and any other value is used as a
        // room name.
        if (FRoom.equals("<profile>")) {
            ProfileDialog.setProfileAbout(txtHTML.getText());
        } else RoomProperties.setWelcome(FRoom, txtHTML.getText());
        GarnoNo.hideModalMessage();
    }

    public static void setup(String strRoom, String strHTML) {
        me.txtHTML.setText(strHTML);
        me.FRoom = strRoom;
    }

    @Override
    public void initialize(URL url, ResourceBundle rb) {
        me = this;
    }
}
