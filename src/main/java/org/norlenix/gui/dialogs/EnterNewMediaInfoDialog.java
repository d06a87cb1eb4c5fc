/*
 * Controller for a dialog that adds a media entry to the play list. initialize fills the media
 * type choices and prefills the URL from the clipboard. On Add, the URL, name and type are
 * checked; then a MediaInfo is built and passed to PlayList.Add, and the modal closes. Cancel only
 * closes the modal.
 */
package org.norlenix.gui.dialogs;

import garnono.FTStage;
import garnono.GarnoNo;
import garnono.Main;
import garnono.PlayList;

import java.net.URL;
import java.util.ResourceBundle;

import javafx.application.Platform;
import javafx.event.ActionEvent;
import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.scene.control.ChoiceBox;
import javafx.scene.control.Label;
import javafx.scene.control.TextArea;
import javafx.scene.control.TextField;
import javafx.scene.control.Tooltip;
import javafx.scene.input.Clipboard;
import javafx.scene.input.DataFormat;

import org.norlenix.core.model.MediaInfo;
import org.norlenix.core.model.Status;

public class EnterNewMediaInfoDialog implements Initializable {
    /**
     * Optional owning stage. When it is null, the application-level modal is closed instead.
     */
    static FTStage stg;
    static Status status = Status.getInstance();

    @FXML
    private ChoiceBox cbMediaType;
    @FXML
    private Label lblInfo;

    @FXML
    private TextField edtURL;
    @FXML
    private TextField edtName;
    @FXML
    private TextArea edtDescription;

    @FXML
    private void handleAddAction(ActionEvent event) {
        String strURL = edtURL.getText();
        String strName = edtName.getText();
        // The URL is not trimmed, so leading spaces make the "http" prefix test fail.
        if (strURL.isEmpty() || !strURL.toLowerCase().startsWith("http")) {
            lblInfo.setText(Main.i18n.tr("A valid MEDIA URL must be provided"));
            return;
        }
        if (strName.isEmpty()) {
            lblInfo.setText(Main.i18n.tr("You Must give it a name"));
            return;
        }
        // The choice is matched against the same translated labels that setupMediaTypeChoiceBox
        // added. Only Audio and Video map to a type; Radio, Presentation or no selection show the
        // selection message and nothing is added.
        String sType = (String) cbMediaType.getValue();
        MediaInfo.MediaType type;
        if (Main.i18n.tr("Audio").equals(sType))
            type = MediaInfo.MediaType.mtAudio;
        else if (Main.i18n.tr("Video").equals(sType))
            type = MediaInfo.MediaType.mtVideo;
        else {
            lblInfo.setText(Main.i18n.tr("You Must select a Media type"));
            return;
        }
        // The description may be empty; only the URL, name and type are required.
        MediaInfo elem = new MediaInfo();
        elem.URL = strURL;
        elem.name = strName;
        elem.description = edtDescription.getText();
        elem.type = type;
        PlayList.Add(elem);

        // The modal closes only after the entry has been handed to the play list.
        if (stg == null) GarnoNo.hideModalMessage();
        else stg.hideModalMessage();
    }

    @FXML
    private void handleCancelAction(ActionEvent event) {
        if (stg == null) GarnoNo.hideModalMessage();
        else stg.hideModalMessage();
    }

    private void setupMediaTypeChoiceBox() {
        cbMediaType.setTooltip(new Tooltip(Main.i18n.tr("Select Media Type")));

        // The list is cleared first so that its items are exactly these four translated labels, in
        // this order.
        cbMediaType.getItems().clear();
        cbMediaType.getItems().addAll(Main.i18n.tr("Audio"), Main.i18n.tr("Video"), Main.i18n.tr("Radio"), Main.i18n.tr("Presentation"));
    }

    public static void setStage(FTStage stage) {
        stg = stage;
    }

    @Override
    public void initialize(URL url, ResourceBundle rb) {
        // The choices are set up before the clipboard is read, so the choice box is filled whether
        // or not the clipboard holds text.
        setupMediaTypeChoiceBox();
        Clipboard clipboard = Clipboard.getSystemClipboard();
        // Clipboard text that starts with "http" fills the URL and moves focus to the name;
        // otherwise focus goes to the URL field.
        if (clipboard.getContentTypes().contains(DataFormat.PLAIN_TEXT)) {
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
        lblInfo.setStyle("-fx-text-fill: red;");
    }
}
