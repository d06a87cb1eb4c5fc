/*
 * Controller for a yes/no modal prompt. A caller passes the question, optional button labels, the
 * stage and a callback to a static setup method, which reaches the instance that initialize stored
 * in me, so setup works only after the FXML has been loaded. Each button reports its answer to the
 * callback, may record it in the window manager, and then hides the modal on the stored stage.
 */
package org.norlenix.gui.dialogs;

import garnono.FTStage;
import garnono.GarnoNo;
import garnono.Main;

import java.net.URL;
import java.util.ResourceBundle;

import javafx.event.ActionEvent;
import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.scene.control.Button;
import javafx.scene.control.CheckBox;
import javafx.scene.control.Label;
import javafx.scene.image.ImageView;

import org.norlenix.gui.InputYesNo;
import org.norlenix.gui.WindowManager;

public class InputYesNoDialog implements Initializable {

    private FTStage stg = null;
    private InputYesNo.InputYesNoCallback callback;
    @FXML
    private Label lblQuery;
    @FXML
    private Button btnYes;
    @FXML
    private Button btnNo;
    @FXML
    private CheckBox cbAgain;
    @FXML
    private ImageView icon;

    @FXML
    private void handleYesAction(ActionEvent event) {
        callback.onResult(true);
        checkAgain(true);
        GarnoNo.hideModalMessage(stg);
    }

    @FXML
    private void handleNoAction(ActionEvent event) {
        callback.onResult(false);
        // The No answer is remembered only when the No button has a custom label; with the default
        // translated "No" text nothing is stored.
        if(!btnNo.getText().equals(Main.i18n.tr("No"))){
            // avoid same question for InputYes() 
            checkAgain(false);
        }
        GarnoNo.hideModalMessage(stg);
    }

    private void checkAgain(Boolean value){
        // The answer is stored only when the checkbox is ticked, keyed by "?" plus the question,
        // so a question "Quit?" becomes the key "?Quit?".
        if(cbAgain.isSelected()){
          String strQuery = lblQuery.getText();
          // identify YesNo with a ?  
          WindowManager.getInstance().windows.put("?"+strQuery,"answer", value);
        }
    }
    
    public static void setup(String strQuery, FTStage s, InputYesNo.InputYesNoCallback func){
        me.stg = s;
        me.callback = func;
        me.lblQuery.setText(strQuery);
    }
    
    public static void setup(String strQuery, String strYes, String strNo,FTStage s, InputYesNo.InputYesNoCallback func){
        me.stg = s;
        me.callback = func;
        me.lblQuery.setText(strQuery);
        me.btnYes.setText(strYes);
        me.btnNo.setText(strNo);
    }
    // The instance
    private static InputYesNoDialog me;
    @Override
    public void initialize(URL url, ResourceBundle rb) {
        // Each load of the FXML replaces me, so setup always targets the most recently loaded
        // dialog.
        me = this;
    }    
}
