/*
 * Controller for a dialog that takes a secure chat key, checks it, and either joins the key's room
 * or reports that the key is valid. initialize prefills the key from the clipboard when the text
 * contains the key marker. On OK, SecureChatKey.readKey parses the text. A valid key closes the
 * modal, and an invalid key shows the parse error in red and keeps the dialog open.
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
import javafx.scene.control.TextArea;
import javafx.scene.input.Clipboard;
import javafx.scene.input.DataFormat;

import org.norlenix.core.model.Options;
import org.norlenix.core.model.Rooms;
import org.norlenix.core.model.Status;
import org.norlenix.core.network.server.P2PChatServer;
import org.norlenix.core.util.SecureChatKey;
import org.norlenix.core.util.TagValues;
import org.norlenix.gui.WindowManager;

public class EnterRoomKeyDialog implements Initializable {
    @FXML
    private CheckBox chkJoinNow;
    @FXML
    private TextArea txtKey;
    @FXML
    private Label lblInfo;

    @FXML
    private void handleOkEvent(ActionEvent event) {
        // An empty key closes the dialog without any message.
        if (txtKey.getText().isEmpty()) {
            GarnoNo.hideModalMessage();
            return;
        }
        SecureChatKey key = new SecureChatKey();
        // readKey returns false on bad input and leaves the reason in the static
        // SecureChatKey.error, which the else branch shows.
        if (key.readKey(txtKey.getText())) {
            GarnoNo.hideModalMessage();
            lblInfo.setVisible(false);
            // Join now is checked by default in initialize, so a valid key normally leads to a
            // join.
            if (chkJoinNow.isSelected()) {
                Rooms rooms = Rooms.getInstance();
                Options.getInstance();
                Status.getInstance();
                String strRoom = key.getRoom();
                // When a window for the room already exists, it is activated and no join is sent.
                if (WindowManager.getInstance().ActivateRoom(strRoom, false))
                    return;     // We are already in this room - just activate it
                P2PChatServer server = P2PChatServer.getInstance();
                server.HostRoom(strRoom);
                // Join tags start from the tags stored for the room; the fields below then
                // override them with the key's owner, addresses and port, plus the private and DCC
                // flags.
                TagValues joinTags = new TagValues(rooms.getTags(strRoom));
                joinTags.set("Channel", strRoom);  // Be sure
                joinTags.set("Pass", rooms.get(strRoom, "keyPassword"));
                joinTags.set("Host", key.getOwner());
                joinTags.set("HostAddress", key.getIP());
                joinTags.set("HostLocalAddress", key.getLocalIP());
                joinTags.set("HostPort", key.getPort());
                joinTags.set("Private", true);
                joinTags.set("DCC", true);
                // The tag set is passed as a single string to Main.JoinRoom.
                Main.JoinRoom(joinTags.toString());
            } else {
                Main.MessageNotify(Main.i18n.tr("We have a Valid key for #{0}.  See the room in Favourites", key.getRoom()));
            }
        } else {
            // The key text is also turned red so the user can see which input failed.
            lblInfo.setText(Main.i18n.tr("The chat key provided is not valid:") + " " + SecureChatKey.error);
            lblInfo.setStyle("-fx-text-fill: red;");
            txtKey.setStyle("-fx-text-fill: red;");
            lblInfo.setVisible(true);
        }
    }

    @Override
    public void initialize(URL url, ResourceBundle rb) {
        chkJoinNow.setSelected(true);
        Clipboard clipboard = Clipboard.getSystemClipboard();
        txtKey.setText("");
        // The check accepts HTML or plain text content, but only the plain text form is read. It
        // can be null, which leaves the field empty.
        if (clipboard.getContentTypes().contains(DataFormat.HTML)
                || clipboard.getContentTypes().contains(DataFormat.PLAIN_TEXT)) {
            String clb = (String) clipboard.getContent(DataFormat.PLAIN_TEXT);
            if (clb != null && clb.contains("Norlenix  Chat Key"))
                txtKey.setText(clb);
        }
    }
}
