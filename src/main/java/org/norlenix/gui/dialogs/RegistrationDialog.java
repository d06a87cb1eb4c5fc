/*
 * JavaFX controller for an account dialog that registers a user on the registration server, either
 * from the typed form or from a Facebook login, and also asks that server for a password reset.
 * Each of the three paths first writes the pending nickname, password and e-mail into the shared
 * Options and Status singletons. It then builds a fresh RegUserClient, registers one callback for
 * connection events and one for numeric protocol codes, reads host and port from s.RegServer and
 * connects, retrying once on a fixed second host. The callbacks wrap their UI changes in
 * Platform.runLater so those changes run on the JavaFX thread. initialize must run first, because
 * it publishes the instance through the static field me and fills the form.
 */
package org.norlenix.gui.dialogs;

import garnono.Chat;
import garnono.FTStage;
import garnono.GarnoNo;
import garnono.Main;
import garnono.Messages;

import java.net.URL;
import java.util.ResourceBundle;
import java.util.Timer;
import java.util.TimerTask;

import javafx.application.Platform;
import javafx.event.ActionEvent;
import javafx.event.Event;
import javafx.fxml.FXML;
import javafx.fxml.FXMLLoader;
import javafx.fxml.Initializable;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.CheckBox;
import javafx.scene.control.Label;
import javafx.scene.control.PasswordField;
import javafx.scene.control.ProgressIndicator;
import javafx.scene.control.TextField;
import javafx.scene.effect.Bloom;
import javafx.scene.effect.Effect;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.layout.AnchorPane;

import org.norlenix.core.model.FBResponse;
import org.norlenix.core.model.Options;
import org.norlenix.core.model.Rooms;
import org.norlenix.core.model.Status;
import org.norlenix.core.network.client.BaseClient;
import org.norlenix.core.network.client.RegUserClient;
import org.norlenix.core.util.FastCrypt;
import org.norlenix.core.util.Log;
import org.norlenix.core.util.StringParser;
import org.norlenix.core.util.TagValues;
import org.norlenix.core.util.Utils;
import org.norlenix.gui.Tools;
import org.norlenix.gui.WindowManager;

/**
 * Registration procedure:
 * 1) Connect to the REGISTRATION server and send the registration data
 * 2) Get a code 205 and an AUTH KEY
 * 3) Disconnect and connect to the network normally
 * 
 */
public class RegistrationDialog implements Initializable {
    /**
     * Shared settings; SavePassword, User.Email and User.Nick are written here and persisted with
     * Options.save().
     */
    final Options o = Options.getInstance();
    /**
     * Shared session state; OwnNick holds the nickname being registered until a 205 reply moves it
     * into o.User.Nick and clears it.
     */
    final Status  s = Status.getInstance();
    final static WindowManager WM = WindowManager.getInstance();
    
    /**
     * Set in initialize so code outside the FXML loader can reach the live dialog, for example to
     * call facebookRegistration; it stays null until the dialog has been loaded.
     */
    public static RegistrationDialog me;
    
    /**
     * Starts false and becomes true after the first 243 reply, so the next press of the register
     * button sends s.ResendEmail as true and the 243 handler shows the "sent AGAIN" text.
     */
    Boolean blnResendMail = false;
    /**
     * Passed to Messages.WelcomeMessage 20 seconds after a 205 success; proccessInstallTags
     * replaces it when o.InstallTags has a "welcome=" entry.
     */
    String FWelcome = "welcome";   //Default Welcome. Otherwise save data from Install Tags.
    
    /**
     * Graphic for the Facebook button, loaded from the resources next to the Chat class; each
     * dialog instance builds its own, since a JavaFX Node can sit in only one parent.
     */
    final Node imgFB = new ImageView(new Image(Chat.class.getResourceAsStream("images/fb.png")));
    
    @FXML private TextField        username;
    @FXML private TextField        email;
    @FXML private TextField        emailverify;  //Debe de coincidir con e-mail
    @FXML private PasswordField    password;
    /**
     * Shared by the progress timers and the callbacks; its visibility is the signal that stops a
     * timer.
     */
    @FXML private ProgressIndicator progress;
    @FXML private CheckBox         chkSavePassword;
    @FXML private Label            lblInfo;
    @FXML private Button           btnServer;
    @FXML private Button           btnFBLogin;
    @FXML private Button           btnOK;
    @FXML private ImageView        imgHelp;

    @FXML
    private void handleImageHelpEnter(Event event) {
        // The light theme highlights by raising opacity, while the dark theme wraps the image's
        // current effect in a Bloom so the exit handler can restore it.
        if (GarnoNo.isLightTheme()) {
            imgHelp.setOpacity(1.0);
        } else {
            Effect ds = imgHelp.getEffect();
            Bloom bb = new Bloom();
            bb.setThreshold(0.80);
            // Chaining the old effect as the Bloom's input keeps it in place and lets
            // handleImageHelpExit unwrap it with getInput().
            bb.setInput(ds);
            imgHelp.setEffect(bb);
        }
    }
    
    @FXML
    private void handleImageHelpExit(Event event) {
        if (GarnoNo.isLightTheme()) {
            imgHelp.setOpacity(0.8);
        } else {
            // Relies on the enter handler having installed the Bloom; taking its input puts back
            // the effect the image had before the hover.
            Effect ds = ((Bloom)imgHelp.getEffect()).getInput();
            imgHelp.setEffect(ds);
        }
    }
    
    @FXML
    private void handleHelpContextAction(Event event) {
        // After opening the help page the modal message holding this dialog is hidden, as the OK
        // button does.
        WM.openHelp("Accountregistration");
        GarnoNo.hideModalMessage();
    }
    
    @FXML
    private void handleRegisterAction(ActionEvent event) {
        // Red is set first so every validation message below shows as an error; the reply handlers
        // switch to blue or green later.
        lblInfo.setStyle("-fx-text-fill: red;");
        // The checks run in order and only the first failing rule is shown: empty fields, then the
        // 50-character limit, the nickname rule, the e-mail format, and last the match with the
        // confirmation field.
        if (username.getText().isEmpty() || password.getText().isEmpty() || email.getText().isEmpty() || emailverify.getText().isEmpty()) {
            lblInfo.setText(Main.i18n.tr("All fields must be filled"));
        } else if (username.getText().length()>50) {
            lblInfo.setText(Main.i18n.tr("Username too large.  Max 50 characters"));
        } else if (!Utils.isValidNickName(username.getText())) {
            lblInfo.setText(Main.i18n.tr("Username is not valid."));
        } else if (!Utils.isEmail(email.getText())) {
            lblInfo.setText(Main.i18n.tr("E-mail address is not valid."));
        } else if (!email.getText().equals(emailverify.getText())) {
            lblInfo.setText(Main.i18n.tr("E-mail must be the same as the verification e-mail"));
        } else {
            lblInfo.setText("");
            // Open rooms are closed before the identity in shared state is replaced.
            WindowManager.getInstance().closeAllRooms();   //Close all rooms 
            
            // Stored and saved before the connection opens, so the 205 handler can later move
            // s.OwnNick into o.User.Nick.
            s.OwnNick = username.getText();
            s.Password = password.getText();
            o.SavePassword = chkSavePassword.isSelected();
            o.User.Email = email.getText();
            s.isFacebook = false;  //A normal registration

            Options.save();
            Status.save();
            // Set after the two saves; it is true from the second press onward (see
            // blnResendMail).
            s.ResendEmail = blnResendMail;
            
            //Display Progress
            btnServer.setDisable(true);
            progress.setVisible(true);
            lblInfo.setText("");
            // A daemon timer ticks every 200 ms after a 200 ms delay and adds 0.05 on the JavaFX
            // thread; once the value passes 1.1 it wraps to 0, which takes 22 or 23 ticks
            // depending on floating-point rounding.
            final Timer progressTimer = new Timer(true);
            progressTimer.schedule(new TimerTask() {
                @Override
                public void run() {
                    Platform.runLater(() -> {
                        // The timer stops itself once a handler hides the indicator; cancel only
                        // prevents later runs, so this tick still updates the value.
                        if (!progress.isVisible()) {
                            progressTimer.cancel();
                        }
                        double x = progress.getProgress();
                        x += .05;
                        if (x>1.1) {
                            x = 0.0;
                        }
                        progress.setProgress(x);
                    });
                }
            }, 200, 200);

            
            //Create an assistant to make the registration
            RegUserClient ruc = new RegUserClient();
            
            //Save parameters
            TagValues tags = new TagValues();
            // The locale is always sent, and proccessInstallTags adds to the same tag set before
            // it is handed to the client.
            String locale  = Utils.locale();
            tags.add("Locale", locale);
            
            // Besides adding tags, this may change FWelcome and room settings as side effects.
            proccessInstallTags(tags);
            ruc.setTags(tags);


            // Connection-level events: cnError shows the error, re-enables the button and hides
            // the spinner, while cnDisconnect only hides the spinner, which also ends the progress
            // timer on its next tick.
            ruc.Register( (BaseClient.Callback) (event1, nData) -> {
                Log.info("Registration Dialog basic event: callback -> "+event1);
                
                if (event1 == BaseClient.ClientNotify.cnError) {
                    Platform.runLater(() -> {
                        lblInfo.setText(Main.i18n.tr("Error connecting to the Registration server, please try later."));
                        btnServer.setDisable(false);
                        progress.setVisible(false);
                    });
                }
                if (event1 == BaseClient.ClientNotify.cnDisconnect) {
                    Platform.runLater(() -> {
                        progress.setVisible(false);
                    });
                }
            });
 
            //protocol connections are to "raw" level
            ruc.Register( (RegUserClient.CallbackReg) (intCode, strRequest) -> {
                Log.info("Registration Dialog protocol : code=%d", intCode);
                // 243 means the server wants e-mail verification: the auth hash is cleared, the
                // user is told to check mail, NewRegistration is saved, the client disconnects and
                // Main.me.SilentRegistration is scheduled after a delay of 20, in the same unit as
                // the 0.40 delay in initialize.
                if (intCode == 243) {
                    Log.info("!!!!!!!!!!  Need to verify the user in the e-mail");
                    s.AuthHash =  "";
                    
                    Platform.runLater(() -> {
                        lblInfo.setStyle("-fx-text-fill: blue;");
                        // On the first 243 the button is re-enabled and relabelled for re-sending;
                        // blnResendMail is set at the end, so a second 243 only shows the "AGAIN"
                        // text and the OK button.
                        if (blnResendMail) {
                            lblInfo.setText(Main.i18n.tr("E-mail was sent AGAIN, check also the spam"));
                            btnOK.setVisible(true);  //In case it is pressed, it closes
                        } else {
                            lblInfo.setText(Main.i18n.tr("E-mail was sent, please verify your mail"));
                            btnServer.setDisable(false);
                            btnServer.setText(Main.i18n.tr("Re-send Registration e-mail"));
                            btnOK.setVisible(true);  //In case it is pressed, it closes
                        }
                        progress.setVisible(false);
                        blnResendMail = true;
                    });
                    
                    s.NewRegistration = true;  
                    Status.save();
                    
                    // Returning here keeps the later code checks from running for this reply.
                    ruc.disconnect();
                    Log.debug("Auto-connecting in a few seconds");
                    Tools.delayRun(20, ()-> Main.me.SilentRegistration());
                    
                    return;
                }

                // 209 shows the server's reason text unchanged and re-enables the form so the user
                // can correct and retry.
                if (intCode == 209) {
                    Log.info("!!!!!!!!!! Auth denied: "+strRequest);

                    Platform.runLater(() -> {
                        lblInfo.setText(strRequest);
                        btnServer.setDisable(false);
                        progress.setVisible(false);
                    });
                    
                    ruc.disconnect();
                    return;
                }
                
                
                // 205 is success: the first token of the reply becomes AuthHash, the pending nick
                // moves from s.OwnNick into o.User.Nick, s.OwnNick is cleared and setNick is
                // called, so the form no longer counts as a pending registration.
                if (intCode == 205) {
                    StringParser sp = new StringParser(strRequest);
                    s.AuthHash = sp.GetToken();
                    // Undoes the flag that an earlier 243 reply may have saved.
                    s.NewRegistration = false;
                    o.User.Nick = s.OwnNick;
                    s.OwnNick = "";
                    s.setNick(o.User.Nick);
                    
                    Messages.restoreMessages();
                    
                    Log.info("!!!!!!!!!!  >>> User %s ALLOWED into the Network!!!!", o.User.Nick);
                    // Both stores are saved before the switch to the normal network, so that
                    // connection starts from the new nick and hash.
                    Options.save();
                    Status.save();

                    // The parser's string form is encrypted into data/nodelist.dat under the
                    // user's home path, using the key argument "mynodes".
                    FastCrypt.EncryptStringToFile(sp.toString(), s.home+"data/nodelist.dat", "mynodes");
                    
                    Main.me.getWebAuth();
                    
                    Platform.runLater(() -> {
                        lblInfo.setStyle("-fx-text-fill: green;");
                        lblInfo.setText(Main.i18n.tr("Registration was successful"));
                        progress.setVisible(false);
                        btnOK.setVisible(true);
                    });
                    
                    //Disconnect from the registration server and connect normally
                    ruc.disconnect();
                    // The registration client is dropped first; Main.connect then opens the
                    // regular network connection.
                    Main.connect();
                    
                    // The welcome message waits 20000 ms, giving the new connection time to come
                    // up.
                    Utils.RunLater(20000, new TimerTask() {
                        @Override
                        public void run() {
                            Messages.WelcomeMessage(FWelcome);
                        }
                    });
                }
                
                // 104 is only logged; it changes no state or UI.
                if (intCode == 104) {
                    Log.info("!!!!!!!!!!  >>> LOGGED: data="+strRequest);
                }
            });            
            
            // s.RegServer is read as "host:port"; a value like "name:1234" gives Address "name"
            // and Port 1234.
            Log.debug("Registration: Connecting to %s", Utils.maskIP(s.RegServer));
            StringParser spServer = new StringParser(s.RegServer);
            ruc.Address = spServer.GetToken(':');
            ruc.Port = spServer.GetTokenInt(':');
            
            // Any exception from Connect triggers one retry on a fixed second host at port 443; a
            // second failure is only logged, and any UI reset then depends on the cnError
            // callback.
            try {
                ruc.Connect();
            } catch (Exception ex) {   //Fall back to the 2nd registration server if the 1st can't be connected
                ruc.Address = "fxserver2.registration.example";
                ruc.Port = 443;

                try {
                    ruc.Connect();
                } catch (Exception ex1) {
                     Log.error("Error connecting to reg sever: "+ex1); 
                }
            }
        }
    } //handleRegisterAction
    
    /**
     * Called from outside the FXML handlers with the Facebook profile; the nickname is optional
     * here and capped at 25 characters, and when empty response.name is used instead.
     */
    public void facebookRegistration(FBResponse response) {
        Log.info("RegistrationDialog::facebookRegistration:  Processing FB registration");
        lblInfo.setText("");
        if (username.getText().length()>25) {
            lblInfo.setText(Main.i18n.tr("Username too large.  Max 25 characters"));
        } else if (!username.getText().isEmpty() && !Utils.isValidNickName(username.getText())) {
            lblInfo.setText(Main.i18n.tr("Username is not valid."));
        } else {
            WindowManager.getInstance().closeAllRooms();   //Close all rooms 

            s.OwnNick = username.getText().isEmpty() ? response.name : username.getText();
            s.isFacebook = true;

            //Password management.  It is optional with the username, but if it is empty,
            // we need to generate a random key.
            Boolean ownpass = !password.getText().isEmpty() || !s.Password.isEmpty();
            
            //Save the password
            String strPass = !password.getText().isEmpty() ? password.getText() : s.Password;
            s.Password = ownpass ? strPass : FastCrypt.generateKey();
            
            //Save password to disk ?
            o.SavePassword = !ownpass || chkSavePassword.isSelected();
            
            // An exception while reading the e-mail from the response is ignored, and the
            // previously stored address is kept.
            try {
                o.User.Email = response.email;
            } catch (Exception e) {
               //silent, will not do anything with the mail           
            }

            Options.save();
            Status.save();

            //Display Progress
            btnServer.setDisable(true);
            progress.setVisible(true);
            lblInfo.setText("");
            final Timer progressTimer = new Timer(true);
            progressTimer.schedule(new TimerTask() {
                @Override
                public void run() {
                    Platform.runLater(() -> {
                        if (!progress.isVisible()) {
                            progressTimer.cancel();
                        }
                        double x = progress.getProgress();
                        x += .05;
                        if (x>1.1) {
                            x = 0.0;
                        }
                        progress.setProgress(x);
                    });
                }
            }, 200, 200);

            //Create an assistant to make the registration
            RegUserClient ruc = new RegUserClient();
            
            //Save Install TAGS and other facebook stuff
            TagValues tags = new TagValues();
            String locale  = Utils.locale();
            tags.add("Locale", locale);
            // The Facebook id, the name and an isFacebook flag are sent with the registration
            // tags.
            tags.add("fbid", response.id);
            tags.add("fbname", response.name);
            tags.add("isFacebook", true);
            
            try {
                // The picture URL is sent and kept in s.pic only for a non-silhouette picture; any
                // exception along the picture chain is swallowed and no picture tag is sent.
                if (!response.picture.data.is_silhouette) {
                    tags.add("pic", response.picture.data.url);
                    s.pic = response.picture.data.url;
                }
            } catch (Exception e) {}
            
            proccessInstallTags(tags);               
            ruc.setTags(tags);
            
            ruc.Register( (BaseClient.Callback) (event1, nData) -> {
                Log.info("(Facebook) Registration Dialog basic event: callback -> "+event1);
                
                if (event1 == BaseClient.ClientNotify.cnError) {
                    Platform.runLater(() -> {
                        lblInfo.setText(Main.i18n.tr("Error connecting to the Registration server, please try later."));
                        btnServer.setDisable(false);
                        progress.setVisible(false);
                    });
                }
                if (event1 == BaseClient.ClientNotify.cnDisconnect) {
                    Platform.runLater(() -> {
                        progress.setVisible(false);
                    });
                }
            });
 
            //protocol connections are to "raw" level
            ruc.Register( (RegUserClient.CallbackReg) (intCode, strRequest) -> {
                Log.info("(FB) Registration Dialog protocol : code=%d", intCode);
                if (intCode == 243) {
                    Log.error("Need to verify the user in the e-mail?  For a Facebook registration.  Something went bad");
                }

                if (intCode == 209) {
                    Log.info("!!!!!!!!!! (FB) Auth denied: "+strRequest);

                    Platform.runLater(() -> {
                        lblInfo.setText(strRequest);
                        btnServer.setDisable(false);
                        progress.setVisible(false);
                    });
                    
                    ruc.disconnect();
                    return;
                }
                
                // The new name is not shown in the form; it only replaces the pending nick in
                // shared state.
                if (intCode == 212) {
                    Log.info("  >>> (FB) Server Requested a Username Change: %s", strRequest);
                    //Mark the new username
                    s.OwnNick = strRequest;
                }

                if (intCode == 205) {
                    StringParser sp = new StringParser(strRequest);
                    s.AuthHash = sp.GetToken();
                    s.NewRegistration = false;
                    o.User.Nick = s.OwnNick;
                    s.OwnNick = "";
                    s.setNick(o.User.Nick);
                    
                    //Properly restore chat messages from memory
                    Messages.restoreMessages();
                    
                    Log.info("!!!!!!!!!!  >>> (FB) User %s ALLOWED into the Network!!!!", o.User.Nick);
                    Options.save();
                    Status.save();

                    // As in the typed path, the parser's string form is encrypted into
                    // data/nodelist.dat.
                    FastCrypt.EncryptStringToFile(sp.toString(), s.home+"data/nodelist.dat", "mynodes");
                    
                    Main.me.getWebAuth();
                    
                    Platform.runLater(() -> {
                        lblInfo.setStyle("-fx-text-fill: green;");
                        lblInfo.setText(Main.i18n.tr("Registration was successful"));
                        progress.setVisible(false);
                        btnOK.setVisible(true);
                    });
                    
                    //Disconnect from the registration server and connect normally
                    ruc.disconnect();
                    Main.connect();
                    
                    Utils.RunLater(20000, new TimerTask() {
                        @Override
                        public void run() {
                            Messages.WelcomeMessage(FWelcome);
                        }
                    });
                }
                
                if (intCode == 104) {
                    Log.info("!!!!!!!!!! (FB)  >>> LOGGED: data="+strRequest);
                }
            });            
            
            Log.debug("Registration (FB): Connecting to %s", Utils.maskIP(s.RegServer));
            StringParser spServer = new StringParser(s.RegServer);
            ruc.Address = spServer.GetToken(':');
            ruc.Port = spServer.GetTokenInt(':');
            
            try {
                ruc.Connect();
            } catch (Exception ex) {  //Fall back to the 2nd registration server
                ruc.Address = "fxserver2.registration.example";
                ruc.Port = 443;

                try {
                    ruc.Connect();
                } catch (Exception ex1) {
                     Log.error("Error connecting to reg sever: "+ex1); 
                }
            }
        }
    } //facebookRegistration
    
    /**
     * Parses o.InstallTags as "key=value" entries separated by ';', splitting each at the first
     * '='; for example "welcome=hi;AutoJoin=lobby;ref=x" sets FWelcome to "hi", marks room "lobby"
     * as favourite, joined and shown for auto-join, and forwards ref=x as a tag.
     */
    private void proccessInstallTags(TagValues tags)  {
        //Find and Process Install Tags
        if (!o.InstallTags.isEmpty()) {
            Log.info("Registration proccesing Install tags");
            Rooms rooms = Rooms.getInstance();
            StringParser sp = new StringParser(o.InstallTags);
            while (sp.hasnext()) {
                String strLine = sp.GetToken(';');
                int iSep = strLine.indexOf('=');
                // Entries with no '=' or with an empty key (iSep of 0) are skipped; a value may
                // itself contain '=', so "a=b=c" gives key "a" and value "b=c".
                if (iSep>0) {
                    String strKey = strLine.substring(0, iSep);
                    String strVal = strLine.substring(iSep+1);
                    Log.debug(".... tag:    %s=%s",strKey,strVal);
                    switch (strKey) {
                        case "welcome":
                            FWelcome = strVal;  //Will send a welcome message when a new participant is registered
                            break;

                        case "AutoJoin": 
                            rooms.put(strVal, "Favourite", true);
                            rooms.put(strVal, "Join", true);
                            rooms.put(strVal, "ShowAutoJoin", true);
                            break;
                           
                        default:
                            // Unknown keys go to the registration server unchanged; welcome and
                            // AutoJoin are handled locally and never sent.
                            tags.add(strKey,strVal);
                    }
                }
            }
        }                
    }  //ProcessInstallTags
    

    /**
     * When the Reset Password is called, the app connects to the the registration server
     * to ask for a new password.
     */
    @FXML
    private void handleForgotPasswordAction(ActionEvent event) {
        // A reset needs only a valid e-mail format; the username field is copied into s.OwnNick
        // unchecked, and the e-mail field is not written to shared state.
        lblInfo.setStyle("-fx-text-fill: red;");
        if (!Utils.isEmail(email.getText())) {
            lblInfo.setText(Main.i18n.tr("E-mail address is not valid."));
        } else {
            
            s.OwnNick = username.getText();

            //Create an assistant to make the registration
            RegUserClient ruc = new RegUserClient();
            // resetPassword is called before the callbacks are registered and the connection
            // opens.
            ruc.resetPassword();


            // These handlers also touch btnServer and progress, although this path starts no
            // progress timer and never disables the button.
            ruc.Register( (BaseClient.Callback) (event1, nData) -> {
                Log.info("Registration Dialog basic event: callback -> "+event1);
                
                if (event1 == BaseClient.ClientNotify.cnError) {
                    Platform.runLater(() -> {
                        lblInfo.setText(Main.i18n.tr("Error connecting to the Registration server, please try later."));
                        btnServer.setDisable(false);
                        progress.setVisible(false);
                    });
                }
                if (event1 == BaseClient.ClientNotify.cnDisconnect) {
                    Platform.runLater(() -> {
                        progress.setVisible(false);
                    });
                }
            });
 
            //protocol connections are to "raw" level
            ruc.Register( (RegUserClient.CallbackReg) (intCode, strRequest) -> {
                Log.info("Registration Dialog protocol : code=%d", intCode);

                // 246 confirms that the reset mail was sent: the register button is hidden, OK is
                // shown, the client disconnects and the pending nick is cleared; other codes are
                // ignored on this path.
                if (intCode == 246) {
                    Platform.runLater(() -> {
                        lblInfo.setStyle("-fx-text-fill: blue;");
                        lblInfo.setText(Main.i18n.tr("E-mail was sent to RESET the password"));
                        btnServer.setVisible(false);
                        btnOK.setVisible(true);
                    });

                    ruc.disconnect(); 
                    s.OwnNick = "";  //Set back to nothing
                }
            });            
            
            // Same "host:port" parsing and single fallback retry as in the registration paths.
            Log.debug("Registration: Connecting for PASSWORD RESET to %s", Utils.maskIP(s.RegServer));
            StringParser spServer = new StringParser(s.RegServer);
            ruc.Address = spServer.GetToken(':');
            ruc.Port = spServer.GetTokenInt(':');
            
            try {
                ruc.Connect();
            } catch (Exception ex) {  //Fall back to the 2nd registration server
                ruc.Address = "fxserver2.registration.example";
                ruc.Port = 443;

                try {
                    ruc.Connect();
                } catch (Exception ex1) {
                     Log.error("Error connecting to reg sever: "+ex1); 
                }
            }
        }
    }
        
    @FXML
    private void handleOKAction(ActionEvent event) {
        // Closing works by hiding the modal message that holds the dialog.
        GarnoNo.hideModalMessage();
    }
    

    /**
     * The register button is disabled while the Facebook login window is open; the FXML is
     * resolved next to the FBLoggingDialog class and loaded with the app's i18n bundle.
     */
    @FXML
    private void handleFacebookLogin(ActionEvent event) {

        //Disable the Current Logging button
        btnServer.setDisable(true);

        AnchorPane root;
        try {
            root = (AnchorPane)FXMLLoader.load(
                Class.forName("org.norlenix.gui.dialogs.FBLoggingDialog").getResource("FBLoggingDialog.fxml"),
                Main.i18n.getResources());  
        } catch (Exception e) {
            // If loading fails the error is logged and no window opens.
            Log.error(e);
            return;
        }  
        FTStage stage = new FTStage(root, Main.i18n.tr("Facebook Login"));   
        
        //Set the Stage to the FB Logging
        FBLoggingDialog.setStage(stage);

        stage.setWidth(1024);
        stage.setHeight(768);
        stage.show();
    }    
    
    @Override
    public void initialize(URL url, ResourceBundle rb) {
        // Published first so that facebookRegistration can be reached through the static field as
        // soon as the form exists.
        me = this;

        // A magic number is generated only when none is stored yet; an existing one is kept.
        if (s.MagicNumber.isEmpty()) {
            Log.debug("Creating new magic number");
            s.MagicNumber = Utils.GenerateMagic();
        }
        
        // OK stays hidden until a success, a verification or a reset reply shows it.
        btnOK.setVisible(false);
        
        btnFBLogin.setGraphicTextGap(15);
        btnFBLogin.setGraphic(imgFB);
        
        // A nick still pending from an unfinished attempt in s.OwnNick takes precedence over the
        // saved o.User.Nick.
        if (!s.OwnNick.isEmpty()) {
            username.setText(s.OwnNick);
        } else {
            username.setText(o.User.Nick);
        }
        
        // Both e-mail fields are filled with the stored address, so an unchanged form passes the
        // match check in handleRegisterAction.
        email.setText(o.User.Email);
        emailverify.setText(o.User.Email);

        //Focus
        Tools.delayRun(0.40, ()-> {  //400ms
            username.requestFocus();
        });
    }    
}
