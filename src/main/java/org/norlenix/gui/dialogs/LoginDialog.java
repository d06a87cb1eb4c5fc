/*
 * Controller for the login form. On initialize it fills the nickname and the save-password choice
 * from the Options singleton, asks for focus on the password field after a delay, and makes Enter
 * in that field run the same login step as the button. Login checks that both fields are filled,
 * copies the values into Options and Status, saves both, and then calls Main.connect. A separate
 * button loads the registration dialog from its FXML and shows it as another modal. The static
 * instance field holds the most recently loaded controller.
 */
package org.norlenix.gui.dialogs;

import garnono.GarnoNo;
import garnono.Main;

import java.io.IOException;
import java.net.URL;
import java.util.ResourceBundle;

import javafx.event.ActionEvent;
import javafx.fxml.FXML;
import javafx.fxml.FXMLLoader;
import javafx.fxml.Initializable;
import javafx.scene.control.Button;
import javafx.scene.control.CheckBox;
import javafx.scene.control.Label;
import javafx.scene.control.PasswordField;
import javafx.scene.control.ProgressIndicator;
import javafx.scene.control.TextField;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyEvent;
import javafx.scene.layout.AnchorPane;

import org.norlenix.core.model.Options;
import org.norlenix.core.model.Status;
import org.norlenix.core.util.Log;
import org.norlenix.gui.Tools;

public class LoginDialog implements Initializable {
    
     final Options o = Options.getInstance();
     final Status s = Status.getInstance();
    public static LoginDialog instance;

    @FXML
    private TextField username;
    @FXML
    private PasswordField password;
    @FXML
    private CheckBox chkSave;
    @FXML
    private ProgressIndicator progress;
    @FXML
    public Label lblInfo;
    @FXML
    public Button btnLogin;

    @FXML
    private void handleRegisterClickAction(ActionEvent event) {
      try {
        AnchorPane root = FXMLLoader.load(
          Class.forName("org.norlenix.gui.dialogs.RegistrationDialog").getResource("RegistrationDialog.fxml"),
        Main.i18n.getResources());
        GarnoNo.showModalMessage(root);
      } catch (ClassNotFoundException | IOException ex) {
      }
    }
    
    @FXML
    private void handleLoginAction(ActionEvent event) {
        // Login is acted on only while a modal is visible; otherwise it logs an error and stops.
        if (!GarnoNo.isModalVisible()) {
            Log.error("handleLoginAction:: How did this got here???");
            return;
        }

        // The style is set before validation so the "All fields must be filled" message shows in
        // red; clearing the text on success keeps the style for later messages.
        lblInfo.setStyle("-fx-text-fill: red;");

        if (username.getText().isEmpty() || password.getText().isEmpty()) {
            lblInfo.setText(Main.i18n.tr("All fields must be filled"));
            return;
        }

        lblInfo.setText("");
        o.User.Nick = username.getText();
        s.setNick(o.User.Nick);
        o.SavePassword = chkSave.isSelected();
        s.Password = password.getText();
        // Options and Status are both written before the connection is started.
        Options.save();
        Status.save();
        Log.debug("About to connect for %s", s.getNick());
        Main.connect();
    }
    
    
    @Override
    public void initialize(URL url, ResourceBundle rb) {
        instance = this;
        username.setText(o.User.Nick);
        chkSave.setSelected(o.SavePassword);
        Tools.delayRun(0.4,password::requestFocus);
        password.addEventFilter(KeyEvent.KEY_PRESSED, (t) -> {
            if (KeyCode.ENTER.equals(t.getCode())) {
                if (t.getTarget() instanceof TextField) {
                    // The event argument is null here; handleLoginAction never reads it.
                    handleLoginAction(null);
                }
            }
        });    
    }
}
