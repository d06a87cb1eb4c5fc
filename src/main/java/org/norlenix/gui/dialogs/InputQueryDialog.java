/*
 * Controller for a one-line input dialog that reports its result through a callback. One of two
 * setup overloads picks either a plain result callback or a validating callback that can reject
 * input with a message. OK, the Enter key and Cancel all end in the chosen callback and close the
 * modal on the stored stage. The static me makes setup valid only after the FXML has loaded.
 */
package org.norlenix.gui.dialogs;

import garnono.FTStage;
import garnono.GarnoNo;

import java.net.URL;
import java.util.ResourceBundle;

import javafx.application.Platform;
import javafx.event.ActionEvent;
import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.TextField;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyEvent;

import org.norlenix.gui.InputQuery;

public class InputQueryDialog implements Initializable {
    /**
     * Set by initialize to the latest loaded controller and used by both setup overloads.
     */
    public static InputQueryDialog me;

    private InputQuery.InputQueryCallback callback;
    private InputQuery.InputQueryValidateCallback validatecallback;
    /**
     * Becomes true only through the validating setup, and chooses which callback field OK and
     * Cancel use.
     */
    private boolean FValidating = false;
    private FTStage stg = null;

    @FXML
    private Label lblInfo;

    @FXML
    private Label lblError;

    @FXML
    private Button btnOk;

    @FXML
    private TextField value;

    @FXML
    private void handleOkAction(ActionEvent event) {
        String strValue = value.getText().trim();
        // Example: with FAcceptEmpty false, an input of "   " trims to "", so bOK is false.
        Boolean bOK = FAcceptEmpty || !strValue.isEmpty();
        if (FValidating) {
            if (bOK) {
                // An empty string from onValidate means the value passed. Any other string is
                // shown as the error, and the dialog stays open so the user can correct it.
                String strValidate = validatecallback.onValidate(strValue);
                if (strValidate.isEmpty()) {
                    lblError.setVisible(false);
                    validatecallback.onResult(true, strValue);
                    GarnoNo.hideModalMessage(stg);
                } else {
                    lblError.setVisible(true);
                    lblError.setText(strValidate);
                }
            } else {
                // Empty input that is not allowed skips validation and reports failure.
                validatecallback.onResult(false, strValue);
                GarnoNo.hideModalMessage(stg);
            }
        } else {
            // In plain mode the dialog always closes, and bOK tells the caller whether the value
            // counts.
            callback.onResult(bOK, strValue);
            GarnoNo.hideModalMessage(stg);
        }
    }

    @FXML
    private void handleCancelAction(ActionEvent event) {
        // Cancel always reports false with an empty value, whichever callback is in use.
        if (FValidating)
            validatecallback.onResult(false, "");
        else
            callback.onResult(false, "");
        GarnoNo.hideModalMessage(stg);
    }

    /**
     * Filled in by setup; with false, empty or blank input is treated as not OK.
     */
    private Boolean FAcceptEmpty = false;

    public static void setup(String strQuery, String strDef, FTStage stg, Boolean blnAccept, InputQuery.InputQueryCallback func) {
        me.stg = stg;
        me.callback = func;
        me.lblInfo.setText(strQuery);
        if (strDef != null) me.value.setText(strDef);
        me.value.requestFocus();
        me.FAcceptEmpty = blnAccept;
    }

    /**
     * Same as the other setup overload, but it switches the dialog into validating mode.
     */
    public static void setup(String strQuery, String strDef, FTStage stg, Boolean blnAccept, InputQuery.InputQueryValidateCallback func) {
        me.stg = stg;
        me.validatecallback = func;
        me.FValidating = true;
        me.lblInfo.setText(strQuery);
        if (strDef != null) me.value.setText(strDef);
        me.value.requestFocus();
        me.FAcceptEmpty = blnAccept;
    }

    @Override
    public void initialize(URL url, ResourceBundle rb) {
        me = this;
        // A key filter makes Enter run the OK logic as soon as the key is pressed.
        value.addEventFilter(KeyEvent.KEY_PRESSED, event -> {
            if (KeyCode.ENTER.equals(event.getCode())) {
                if (event.getTarget() instanceof TextField) {
                    handleOkAction(null);
                    event.consume();
                }
            }
        });
        // the following will set focus to it - Upon a "CallLater" call
        Platform.runLater(() -> value.requestFocus());
    }

}
