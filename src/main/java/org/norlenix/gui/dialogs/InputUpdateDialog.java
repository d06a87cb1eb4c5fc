/*
 * Controller for an update prompt that shows a header and an optional change log, then reports the
 * user's choice through a callback. setup decides whether skipping is allowed. When it is not,
 * Skip is hidden, the mandatory label is shown, and the remind button is relabelled to exit. The
 * pane starts at a small fixed height and grows when details are requested.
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
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.TextArea;
import javafx.scene.layout.AnchorPane;

import org.norlenix.core.model.Status;
import org.norlenix.gui.InputUpdate;

public class InputUpdateDialog implements Initializable {
    /**
     * Set by initialize; setup relies on it, so setup must run after the FXML has loaded.
     */
    public static InputUpdateDialog me;

    private InputUpdate.InputUpdateCallback callback;
    private Boolean FAllowSkip = true;

    @FXML
    private Label lblHeader;

    @FXML
    private Label lblMandatory;

    @FXML
    private TextArea changelog;

    @FXML
    private Button btnShowDetails;

    @FXML
    private Button btnSkip;

    @FXML
    private Button btnRemind;

    @FXML
    private AnchorPane parent;


    @FXML
    private void handleUpdateAction(ActionEvent event) {
        // Every handler checks for a null callback, so the dialog still closes when setup passed
        // none.
        if (callback != null) callback.onResult(Boolean.TRUE);
        GarnoNo.hideModalMessage();
    }

    @FXML
    private void handleSkipAction(ActionEvent event) {
        if (callback != null) callback.onResult(Boolean.FALSE);
        GarnoNo.hideModalMessage();
    }

    @FXML
    private void handleRemindLater(ActionEvent event) {
        // Records a deferral in Status before reporting false, which sets this choice apart from
        // Skip. The same handler runs when the button reads "Exit Program".
        Status.getInstance().UpdateSkip = "LATER";

        if (callback != null) callback.onResult(Boolean.FALSE);
        GarnoNo.hideModalMessage();
    }

    @FXML
    private void handleViewDetails(ActionEvent event) {
        btnShowDetails.setVisible(false);
        // Min, pref and max are all set so the pane is pinned to the expanded height of 412, up
        // from 190.
        parent.setMaxHeight(412);
        parent.setPrefHeight(412);
        parent.setMinHeight(412);

        changelog.setVisible(true);
    }

    Double origHeight;

    public static void setup(String strHeader, String strChangelog, Boolean blnAllowSkip, InputUpdate.InputUpdateCallback func) {
        me.lblHeader.setText(strHeader);
        me.changelog.setText(strChangelog);
        me.callback = func;
        // Skip and the mandatory label always have opposite visibility.
        me.btnSkip.setVisible(blnAllowSkip);
        me.lblMandatory.setVisible(!blnAllowSkip);
        me.changelog.setVisible(false);
        if (!blnAllowSkip)
            me.btnRemind.setText(Main.i18n.tr("Exit Program"));
        me.FAllowSkip = blnAllowSkip;
    }

    @Override
    public void initialize(URL url, ResourceBundle rb) {
        me = this;
        // The collapsed height is applied later on the FX thread, not at once during initialize.
        Platform.runLater(() -> {
            parent.setMaxHeight(190);
            parent.setPrefHeight(190);
            parent.setMinHeight(190);
        });
    }

}
