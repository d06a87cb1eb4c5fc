/*
 * Controller for a dialog that adds a custom emoticon from an image URL and an optional name.
 * initialize prefills the URL from the clipboard. On Add, the name and URL are checked, a token
 * string built from URL, nick and name is stored in IconData, and the icon popup is rebuilt. The
 * dialog then closes and focus returns to the last chat.
 */
package org.norlenix.gui.dialogs;

import garnono.FTStage;
import garnono.GarnoNo;
import garnono.Main;

import java.net.URL;
import java.util.ResourceBundle;

import javafx.application.Platform;
import javafx.event.ActionEvent;
import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.scene.control.Label;
import javafx.scene.control.TextField;
import javafx.scene.input.Clipboard;
import javafx.scene.input.DataFormat;

import org.norlenix.core.model.IconData;
import org.norlenix.core.model.Status;
import org.norlenix.core.util.StringParser;
import org.norlenix.gui.WindowManager;
import org.norlenix.gui.popup.PopupIcons;

public class EnterCustomEmoticonDialog implements Initializable {
    /**
     * Optional owning stage. When it is null, the modal shown by the application is closed instead
     * of this stage's modal.
     */
    static FTStage stg;
    static Status status = Status.getInstance();

    @FXML
    private TextField edtURL;
    @FXML
    private TextField edtName;
    @FXML
    private Label lblInfo;

    @FXML
    private void handleAddAction(ActionEvent event) {
        String strName = edtName.getText().trim();
        // The duplicate-name check runs only for a non-empty name, so several icons can be added
        // without a name.
        if (!strName.isEmpty() && PopupIcons.findIcon(strName) != null) {
            lblInfo.setText(Main.i18n.tr("This icon's name is already in use"));
            return;
        }
        // The limit counts trimmed characters: 20 passes and 21 is rejected.
        if (strName.length() > 20) {
            lblInfo.setText(Main.i18n.tr("Icon's name too large (max. 20 chars)"));
            return;
        }

        String strURL = edtURL.getText().trim();
        Boolean blnValid = true;

        if (blnValid && !strURL.isEmpty() && strURL.toLowerCase().startsWith("http")) {
            // Any stored entry that begins with the entered URL counts as a duplicate, and nothing
            // is added.
            for (String icon : IconData.getInstance().CustomIcons) {
                if (icon.startsWith(strURL)) {
                    lblInfo.setText(Main.i18n.tr("We already have custom icon: {0}", strName));
                    return;
                }
            }
            // Now, ready to add the icon
            lblInfo.setText("");
            Main.MessageNotify(Main.i18n.tr("{0} was added to your Custom Emoticons",strName), 3.0);
            // The stored entry is the token string, not the bare URL.
            IconData.getInstance().CustomIcons.add(StringParser.Tokens(strURL, status.getNick(), strName));
            PopupIcons.setCustomRebuild();
            PopupIcons.rebuildCustom();
            // The popup may have no chat attached, and the editor is refocused only when one is.
            if (PopupIcons.currentInstance.chat != null) PopupIcons.currentInstance.chat.FocusEditor(false);
            if (stg == null) GarnoNo.hideModalMessage();
            else stg.hideModalMessage();
            WindowManager.getInstance().FocusLastChat();
            return;
        }
        lblInfo.setText(Main.i18n.tr("You must provide a valid Image URL"));
    }

    @FXML
    private void handleCancelAction(ActionEvent event) {
        if (stg == null) GarnoNo.hideModalMessage();
        else stg.hideModalMessage();
        WindowManager.getInstance().FocusLastChat();
    }

    public static void setStage(FTStage stage) {
        stg = stage;
    }

    @Override
    public void initialize(URL url, ResourceBundle rb) {
        Clipboard clipboard = Clipboard.getSystemClipboard();
        if (clipboard.getContentTypes().contains(DataFormat.PLAIN_TEXT)) {
            // Plain text that starts with "http" goes into the URL field and focus moves to the
            // name; other text is ignored and focus goes to the URL field.
            String strURL = clipboard.getString();
            if (strURL.toLowerCase().startsWith("http")) {
                edtURL.setText(strURL);
                // the following will set focus to it - Upon a "CallLater" call
                Platform.runLater(() -> edtName.requestFocus());
            } else {
                // the following will set focus to it - Upon a "CallLater" call
                Platform.runLater(() -> edtURL.requestFocus());
            }
        }
        // The info label is used only for error messages, so it is styled red once here.
        lblInfo.setStyle("-fx-text-fill: red;");
    }
}
