/*
 * Controller for a dialog that edits the custom messages text kept in Status. Both the OK handler
 * and the static Save store the text, persist Status and tell the node client to redo custom
 * messages. The static methods reach the controller through me, so they work only after the FXML
 * has loaded.
 */
package org.norlenix.gui.dialogs;

import garnono.FTStage;
import garnono.GarnoNo;

import java.net.URL;
import java.util.ResourceBundle;

import javafx.event.ActionEvent;
import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.scene.control.Button;
import javafx.scene.control.TextArea;

import org.norlenix.core.model.Status;
import org.norlenix.core.network.client.NodeClient;

public class EditCustomMessagesDialog implements Initializable {
    /**
     * Set by initialize to the most recently loaded controller; it is null until then.
     */
    private static EditCustomMessagesDialog me;
    FTStage stage = null;

    @FXML
    private TextArea txtCustomMessages;

    @FXML
    private Button btnOk;

    @FXML
    private void handleOkEvent(ActionEvent event) {
        Status.getInstance().CustomMessages = txtCustomMessages.getText();
        Status.save();
        // Closes the modal before the node client is notified.
        GarnoNo.hideModalMessage(stage);
        Status.getInstance().nodeClient.notifyAll(NodeClient.NodeNotify.nnRedoCustomMessages);
    }

    public static void setup(String strData) {
        me.txtCustomMessages.setText(strData);
    }

    public static void hideOK() {
        me.btnOk.setVisible(false);
    }

    /**
     * Does the same work as the OK handler but leaves the dialog open.
     */
    public static void Save(){
        Status.getInstance().CustomMessages = me.txtCustomMessages.getText();
        Status.save();
        Status.getInstance().nodeClient.notifyAll(NodeClient.NodeNotify.nnRedoCustomMessages);
    }

    public static void setStage(FTStage stg) {
        me.stage = stg;
    }

    @Override
    public void initialize(URL url, ResourceBundle rb) {
        me = this;
    }

}
