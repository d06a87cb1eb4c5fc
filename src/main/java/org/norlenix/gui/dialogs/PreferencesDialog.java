/*
 * Backs the preferences dialog: initialize fills the controls from the shared Options object and
 * from the "#default" contact's ListToSend property, and keepOptions copies them back. The save,
 * defaults and advanced handlers each call keepOptions first, so edits reach Options before they
 * are saved, reloaded or the advanced dialog opens. The last initialized instance is kept
 * statically so the static Save method can run keepOptions from outside the dialog. Choosing a
 * theme shows a thumbnail preview read from the skins folder under the home directory.
 */
package org.norlenix.gui.dialogs;

import garnono.ContactsList;
import garnono.GarnoNo;
import garnono.Main;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.net.URL;
import java.util.ResourceBundle;

import javafx.application.Platform;
import javafx.beans.value.ObservableValue;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.event.ActionEvent;
import javafx.fxml.FXML;
import javafx.fxml.FXMLLoader;
import javafx.fxml.Initializable;
import javafx.scene.control.Button;
import javafx.scene.control.CheckBox;
import javafx.scene.control.ChoiceBox;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Label;
import javafx.scene.control.TextField;
import javafx.scene.effect.InnerShadow;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.AnchorPane;
import javafx.scene.paint.Color;
import javafx.stage.DirectoryChooser;

import org.norlenix.core.model.Contacts;
import org.norlenix.core.model.FTList;
import org.norlenix.core.model.FileLists;
import org.norlenix.core.model.Options;
import org.norlenix.core.model.Status;
import org.norlenix.core.util.Log;
import org.norlenix.core.util.Utils;
import org.norlenix.gui.WindowManager;

/**
 * FXML Controller class
 */
public class PreferencesDialog implements Initializable {

    private final Options o = Options.getInstance();
    private final Status s = Status.getInstance();
    final static Contacts contacts = Contacts.getInstance();
    final static FileLists fileLists = FileLists.getInstance();
    /**
     * Static and shared by every instance; initialize clears and refills it, so it always holds
     * the names from the latest opening.
     */
    final static ObservableList<String> fLists = FXCollections.observableArrayList();
    /**
     * Set only in initialize, so Save needs the dialog to have been initialized at least once.
     */
    private static PreferencesDialog me;

    @FXML
    private Label lblInfo;
    @FXML
    private TextField edPath;
    @FXML
    private Button btnPath;
    @FXML
    private CheckBox chkAutoConnect, chkAutoStart;
    @FXML
    private ChoiceBox cbTheme;
    @FXML
    private ComboBox cbLists;
    @FXML
    private ImageView imgTheme;
    @FXML
    private Label lblPreview;

    @FXML
    private void handlePathSelectAction(ActionEvent event) {
        DirectoryChooser dlg = new DirectoryChooser();
        dlg.setTitle(Main.i18n.tr("Choose a Download Path"));
        // A cancelled chooser returns null, which leaves the path field untouched.
        File folder = dlg.showDialog(lblInfo.getScene().getWindow());
        if (folder != null) {
            edPath.setText(folder.getAbsolutePath());
        }
    } 

    @FXML
    private void handleAdvancedAction(ActionEvent event) {
        // Copies the current entries into Options so they are kept while the advanced dialog is
        // shown.
        keepOptions(); // Save any entry
        try {
            // load advanced dialog
            AnchorPane advanced  = (AnchorPane) FXMLLoader.load(Class.forName(
                    "org.norlenix.gui.dialogs.PreferencesAdvancedDialog")
                    .getResource("PreferencesAdvancedDialog.fxml"),
                    Main.i18n.getResources());
            GarnoNo.showModalMessage(advanced);
            
        } catch (ClassNotFoundException | IOException ex) {
            Log.error(ex);
        }
    }

    @FXML
    private void handleSaveAction(ActionEvent event) {
        keepOptions();
        // Writes to storage only after keepOptions has updated the in-memory options.
        Options.save();
        GarnoNo.hideModalMessage();
    }
    
    @FXML
    private void handleDefaults(ActionEvent event) {
        keepOptions();
        Options.save();
        // Points the current contact at "#default" before the contact properties are reloaded.
        Status.getInstance().CurrentContact = "#default";
        ContactsList.loadProperties();
    }
    
    public static void Save(){
        me.keepOptions();
    }

    private void keepOptions() {
        // The automatic downloads list is re-checked only when the path actually changed.
        if (!o.DownloadPath.equals(edPath.getText())) {
            o.DownloadPath = edPath.getText();
            FileLists.getInstance().checkAutomaticDownloadsList(null);
        }
        // A theme must be selected, because the value is converted with toString.
        String newStyle = cbTheme.getValue().toString();
        // apply the theme only when it changed
        if (!o.GraphicTheme.equals(newStyle)) {
           WindowManager.getInstance().setStyle(newStyle);
        }
        // Assigned after the comparison so the check above still sees the old theme.
        o.GraphicTheme = newStyle;
        // default list 
        if (!cbLists.getSelectionModel().isEmpty()) {
            String sList = (String)cbLists.getSelectionModel().getSelectedItem();
            // Skips the write when the stored list already matches; otherwise auto-save is turned
            // off on contacts before the new value is put.
            if (!sList.equals(contacts.get("#default", "ListToSend"))) {
                Log.debug("handleSaveAction: selected list: " + sList);
                contacts.AutoSave = false;
                contacts.put("#default", "ListToSend", sList);
            }
        }
        
        o.AutoConnect = chkAutoConnect.isSelected();
        o.AutoStart = chkAutoStart.isSelected();
    }

    private void setThemePreview() {
        lblPreview.setVisible(true);
        // find out the thumbnail path for current selection
        String sThumb = s.homedir + "home/css/skins/" + cbTheme.getValue() + ".png";
        // If no thumbnail exists the label is still shown and the previous image stays.
        if (Utils.FileExists(sThumb)) {
            // try-with-resources closes the stream once the image is built.
            try (FileInputStream in = new FileInputStream(sThumb)) {
                imgTheme.setImage(new Image(in));
            } catch (IOException ex) {
                Log.error(ex);
            } 
        }
    }

    private void setupGraphicThemes() {
    // NORLENIX graphic styles / themes
    cbTheme.getItems().clear();
    cbTheme.getItems().addAll(
            "EggplantDark",
            "ModenaLight", 
            "BlueSky", 
            "MintyFresh", 
            "OrangeChocolate",
            "LimeDark", 
            "GameMachine", 
            "Midnight",
            "BlueBerry", 
            "MidnightDream", 
            "DeepSea", 
            "Daybreak", 
            "SpacePort", 
            "MidnightMidori"
    );
    // The stored theme is selected before the listener is added, so opening the dialog shows no
    // preview until the user picks a theme.
    cbTheme.getSelectionModel().select(o.GraphicTheme);
    cbTheme.getSelectionModel().selectedIndexProperty().addListener(
            (ObservableValue<? extends Number> observable,
                    Number oldValue, Number newValue) -> {
                        // Deferred with runLater so the preview is built after the selection
                        // change has been handled.
                        Platform.runLater(() -> setThemePreview());
            });
    // create border for thumbnail
    imgTheme.setEffect(new InnerShadow(8.0, 4.0, 4.0, Color.BLACK));

    }
    
    /**
     * Initializes the controller class.
     */
    @Override
    public void initialize(URL url, ResourceBundle rb) {
        me = this;
        
        // The folder icon is loaded from the classpath, not from the home directory.
        btnPath.setGraphic(new ImageView(new Image(getClass().
                getResourceAsStream("/garnono/images/16folder_add.png"))));

        edPath.setText(o.DownloadPath);
        
        chkAutoConnect.setSelected(o.AutoConnect);
        chkAutoStart.setSelected(o.AutoStart);
        
        setupGraphicThemes();
        
        // combo list of file lists:
        fLists.clear();
        // Names are added in the iteration order of FileLists.
        for (FTList list: fileLists) {
            fLists.add(list.getName());
        }
        cbLists.setItems(fLists);
        // default list for sending files
        if (contacts.isProperty("#default", "ListToSend")) {
            // The stored default list is selected only when the property exists; otherwise the
            // combo starts empty and keepOptions leaves the list setting alone.
            cbLists.getSelectionModel().select(contacts.get("#default", "ListToSend"));
        }
        // A mouse press on the combo requests focus for it.
        cbLists.setOnMousePressed((MouseEvent event) -> {
            cbLists.requestFocus();
        });
    }    
}
