/*
 * Controller for a sound preferences dialog that lets the user pick and preview a sound file for
 * seven events and set two chat sound switches. FXML injection fills the labels, check boxes and
 * buttons, then initialize records the instance in the static me field, copies the current options
 * into the controls and puts icons on the buttons. Each choose handler writes the picked path
 * straight into the shared Options singleton, and each play handler plays whatever path that
 * option holds. The check boxes reach Options only when the static Save method copies them back,
 * which depends on initialize having run first.
 */
package org.norlenix.gui.dialogs;

import garnono.FTStage;
import garnono.Main;

import java.io.File;
import java.net.URL;
import java.util.ResourceBundle;

import javafx.event.ActionEvent;
import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.scene.control.Button;
import javafx.scene.control.CheckBox;
import javafx.scene.control.Label;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.stage.FileChooser;

import org.norlenix.core.model.Options;
import org.norlenix.core.model.Status;
import org.norlenix.core.util.Utils;
import org.norlenix.gui.IconImage;
import org.norlenix.gui.Tools;

public class SoundsPreferencesDialog implements Initializable {
    /**
     * Set by initialize so that the static Save can reach this dialog's check boxes; it stays null
     * until an instance has been initialized.
     */
    private static SoundsPreferencesDialog me = null; 
    FTStage stage = null; 
    /**
     * Options and Status are process-wide singletons, so paths chosen here change the live
     * settings at once, without waiting for Save.
     */
    private static final Options o = Options.getInstance();   
    private static final Status s = Status.getInstance();
        
    /**
     * Each controller loads these two button icons from the classpath, while imgSound below is a
     * single image shared by all instances.
     */
    private final Image imgFolder = new Image(getClass().getResourceAsStream("/garnono/images/16folder_add.png"));    
    private final Image imgPlay = new Image(getClass().getResourceAsStream("/garnono/images/16play.png"));          
    final static Image imgSound = IconImage.get("sound.mp3");
    
    @FXML private  Label edtSoundSystem; 
    @FXML private  Label edtSoundAlert; 
    @FXML private  Label edtSoundBeep; 
    @FXML private  Label edtSoundMsg; 
    @FXML private  Label edtSoundQueue; 
    @FXML private  Label edtSoundDisconnect; 
    @FXML private  Label edtSoundFriend; 
    
    @FXML private CheckBox chkDisableAll;    
    @FXML private CheckBox chkDisableSoundCmd;    
    
    @FXML private Button btnChooseSystem;    
    @FXML private Button btnChooseAlert;    
    @FXML private Button btnChooseBeep;    
    @FXML private Button btnChooseMsg;    
    @FXML private Button btnChooseQueue;    
    @FXML private Button btnChooseDisconnect;    
    @FXML private Button btnChooseFriend;    
    
    @FXML private Button btnPlaySystem;    
    @FXML private Button btnPlayAlert;    
    @FXML private Button btnPlayBeep;    
    @FXML private Button btnPlayMsg;    
    @FXML private Button btnPlayQueue;    
    @FXML private Button btnPlayDisconnect;    
    @FXML private Button btnPlayFriend;    

    /**
     * Opens a chooser limited to .mp3 and .wav files, starting in the System folder under
     * Status.homedir, and owned by the window that holds the Msg label. On cancel the chooser
     * returns null and both the option and the label stay unchanged. On a pick, the option keeps
     * the absolute path and the label shows its Utils.getFilename form. The six handlers below
     * follow the same steps for their own sound.
     */
    @FXML private void handChooseSystem(ActionEvent event) {
        FileChooser dlg = new FileChooser();
        File init = new File( s.homedir + "home/sounds/System/");
        dlg.setInitialDirectory(init);
        dlg.setTitle(Main.i18n.tr("Choose a Sound File"));       
        dlg.getExtensionFilters().add(new FileChooser.ExtensionFilter(Main.i18n.tr("Sounds"), new String[]{"*.mp3", "*.wav"}));
        File sound = dlg.showOpenDialog(edtSoundMsg.getScene().getWindow());
        if ( sound != null ) {
            o.Sound.System = sound.getAbsolutePath();
            edtSoundSystem.setText( Utils.getFilename( sound.getAbsolutePath()));
        }        
    }

    @FXML private void handChooseAlert(ActionEvent event) {
        FileChooser dlg = new FileChooser();
        // Every chooser in this dialog starts in the same System sounds folder, whichever event it
        // sets.
        dlg.setInitialDirectory( new File( s.homedir + "home/sounds/System/"));
        dlg.setTitle(Main.i18n.tr("Choose a Sound File"));       
        dlg.getExtensionFilters().add(new FileChooser.ExtensionFilter(Main.i18n.tr("Sounds"), new String[]{"*.mp3", "*.wav"}));
        File sound = dlg.showOpenDialog(edtSoundMsg.getScene().getWindow());
        if ( sound != null ) {
            o.Sound.Alert = sound.getAbsolutePath();
            edtSoundAlert.setText( Utils.getFilename( sound.getAbsolutePath()));
        }        
    }

    @FXML private void handChooseBeep(ActionEvent event) {
        FileChooser dlg = new FileChooser();
        dlg.setInitialDirectory(new File( s.homedir + "home/sounds/System/"));
        dlg.setTitle(Main.i18n.tr("Choose a Sound File"));       
        dlg.getExtensionFilters().add(new FileChooser.ExtensionFilter(Main.i18n.tr("Sounds"), new String[]{"*.mp3", "*.wav"}));
        File sound = dlg.showOpenDialog(edtSoundMsg.getScene().getWindow());
        if ( sound != null ) {
            o.Sound.Beep = sound.getAbsolutePath();
            edtSoundBeep.setText( Utils.getFilename( sound.getAbsolutePath()));
        }        
    }

    @FXML private void handChooseMsg(ActionEvent event) {
        FileChooser dlg = new FileChooser();
        dlg.setInitialDirectory(new File( s.homedir + "home/sounds/System/"));
        dlg.setTitle(Main.i18n.tr("Choose a Sound File"));       
        dlg.getExtensionFilters().add(new FileChooser.ExtensionFilter(Main.i18n.tr("Sounds"), new String[]{"*.mp3", "*.wav"}));
        File sound = dlg.showOpenDialog(edtSoundMsg.getScene().getWindow());
        if ( sound != null ) {
            o.Sound.Msg = sound.getAbsolutePath();
            edtSoundMsg.setText( Utils.getFilename( sound.getAbsolutePath()));
        }        
    }

    @FXML private void handChooseQueue(ActionEvent event) {
        FileChooser dlg = new FileChooser();
        dlg.setInitialDirectory(new File( s.homedir + "home/sounds/System/"));
        dlg.setTitle(Main.i18n.tr("Choose a Sound File"));       
        dlg.getExtensionFilters().add(new FileChooser.ExtensionFilter(Main.i18n.tr("Sounds"), new String[]{"*.mp3", "*.wav"}));
        File sound = dlg.showOpenDialog(edtSoundMsg.getScene().getWindow());
        if ( sound != null ) {
            o.Sound.Queue = sound.getAbsolutePath();
            edtSoundQueue.setText( Utils.getFilename( sound.getAbsolutePath()));
        }        
    }

    @FXML private void handChooseDisconnect(ActionEvent event) {
        FileChooser dlg = new FileChooser();
        dlg.setInitialDirectory(new File( s.homedir + "home/sounds/System/"));
        dlg.setTitle(Main.i18n.tr("Choose a Sound File"));       
        dlg.getExtensionFilters().add(new FileChooser.ExtensionFilter(Main.i18n.tr("Sounds"), new String[]{"*.mp3", "*.wav"}));
        File sound = dlg.showOpenDialog(edtSoundMsg.getScene().getWindow());
        if ( sound != null ) {
            // The Disconnect controls read and write the Sound.Error option, not a field named
            // after the button.
            o.Sound.Error = sound.getAbsolutePath();
            edtSoundDisconnect.setText( Utils.getFilename( sound.getAbsolutePath()));
        }        
    }

    @FXML private void handChooseFriend(ActionEvent event) {
        FileChooser dlg = new FileChooser();
        dlg.setInitialDirectory(new File( s.homedir + "home/sounds/System/"));
        dlg.setTitle(Main.i18n.tr("Choose a Sound File"));       
        dlg.getExtensionFilters().add(new FileChooser.ExtensionFilter(Main.i18n.tr("Sounds"), new String[]{"*.mp3", "*.wav"}));
        File sound = dlg.showOpenDialog(edtSoundMsg.getScene().getWindow());
        if ( sound != null ) {
            o.Sound.Friend = sound.getAbsolutePath();
            edtSoundFriend.setText( Utils.getFilename( sound.getAbsolutePath()));
        }                
    }
    
    /**
     * Plays the stored option value, not the label text, so a sound picked a moment ago can be
     * previewed before anything is saved.
     */
    @FXML private void handPlaySystem(ActionEvent event) {
        Tools.play( o.Sound.System);
    }

    @FXML private void handPlayAlert(ActionEvent event) {
        Tools.play( o.Sound.Alert);        
    }

    @FXML private void handPlayBeep(ActionEvent event) {
        Tools.play( o.Sound.Beep);        
    }

    @FXML private void handPlayMsg(ActionEvent event) {
        Tools.play( o.Sound.Msg);        
    }

    @FXML private void handPlayQueue(ActionEvent event) {
        Tools.play( o.Sound.Queue);        
    }

    @FXML private void handPlayDisconnect(ActionEvent event) {
        // Reads Sound.Error, the same option that handChooseDisconnect sets.
        Tools.play( o.Sound.Error);        
    }

    @FXML private void handPlayFriend(ActionEvent event) {
        Tools.play( o.Sound.Friend);        
    }
    
    /**
     * Copies the current options into the controls. Each label gets its own ImageView because a
     * JavaFX node can sit in only one parent, so one shared view would appear beside the last
     * label only.
     */
    private void setup() {
        edtSoundSystem.setText( Utils.getFilename( o.Sound.System));  
        edtSoundAlert.setText( Utils.getFilename( o.Sound.Alert));   
        edtSoundBeep.setText( Utils.getFilename( o.Sound.Beep)); 
        edtSoundMsg.setText( Utils.getFilename( o.Sound.Msg)); 
        edtSoundQueue.setText( Utils.getFilename( o.Sound.Queue)); 
        edtSoundDisconnect.setText( Utils.getFilename( o.Sound.Error)); 
        edtSoundFriend.setText( Utils.getFilename( o.Sound.Friend)); 
        
        edtSoundSystem.setGraphic( new ImageView(imgSound));   
        edtSoundAlert.setGraphic(new ImageView(imgSound));
        edtSoundBeep.setGraphic(new ImageView(imgSound));
        edtSoundMsg.setGraphic(new ImageView(imgSound));
        edtSoundDisconnect.setGraphic(new ImageView(imgSound));
        edtSoundFriend.setGraphic(new ImageView(imgSound));
        edtSoundQueue.setGraphic(new ImageView(imgSound)); 
        
        chkDisableAll.setSelected( o.Chat.DisableSounds);
        chkDisableSoundCmd.setSelected( o.Chat.DisableSoundCmd);        
    }
    
    /**
     * Writes back only the two check boxes, since the sound paths already went into Options when
     * they were chosen. It reads through me, so calling it before any initialize has run throws a
     * NullPointerException.
     */
    public static void Save() {
        o.Chat.DisableSounds = me.chkDisableAll.isSelected();
        o.Chat.DisableSoundCmd = me.chkDisableSoundCmd.isSelected();         
    }
    
    @Override
    public void initialize(URL url, ResourceBundle rb) {         
        // me is assigned before setup so that Save already points at this instance; the FXML
        // fields are injected before initialize is called, so setup can use them.
        me = this;
        setup();
            
        // A new ImageView for each button, for the same one-parent rule as in setup.
        btnChooseSystem.setGraphic( new ImageView(imgFolder) );
        btnChooseAlert.setGraphic( new ImageView(imgFolder) );
        btnChooseBeep.setGraphic( new ImageView(imgFolder) );
        btnChooseMsg.setGraphic( new ImageView(imgFolder) );
        btnChooseQueue.setGraphic( new ImageView(imgFolder) );
        btnChooseDisconnect.setGraphic( new ImageView(imgFolder) );
        btnChooseFriend.setGraphic( new ImageView(imgFolder) );
        
        btnPlaySystem.setGraphic( new ImageView(imgPlay) );
        btnPlayAlert.setGraphic( new ImageView(imgPlay) );
        btnPlayBeep.setGraphic( new ImageView(imgPlay) );
        btnPlayMsg.setGraphic( new ImageView(imgPlay) );
        btnPlayQueue.setGraphic( new ImageView(imgPlay) );
        btnPlayDisconnect.setGraphic( new ImageView(imgPlay) );
        btnPlayFriend.setGraphic( new ImageView(imgPlay) );
    }    
}
