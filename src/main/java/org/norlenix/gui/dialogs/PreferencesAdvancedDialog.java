/*
 * Controller for the advanced preferences modal. initialize builds a PropertySheet of grouped
 * settings seeded from the Options singleton. One listener writes each edited value back to
 * Options, applies a few changes at once and marks the dialog dirty. Options are saved only when
 * dirty, on Save or before one of the sub-dialogs is opened, so edits are written before another
 * dialog appears. Static select methods expand a group through the instance stored in me. The
 * parental-lock button sets or clears a password kept in Status through an input prompt.
 */
package org.norlenix.gui.dialogs;

import garnono.Chat;
import garnono.GarnoNo;
import garnono.Main;
import garnono.RoomBrowser;

import java.io.IOException;
import java.net.URL;
import java.util.ResourceBundle;

import javafx.event.ActionEvent;
import javafx.fxml.FXML;
import javafx.fxml.FXMLLoader;
import javafx.fxml.Initializable;
import javafx.geometry.Side;
import javafx.scene.control.Label;
import javafx.scene.control.ScrollPane;
import javafx.scene.layout.AnchorPane;

import org.norlenix.core.model.Options;
import org.norlenix.core.model.Status;
import org.norlenix.core.util.Gravatar;
import org.norlenix.core.util.Log;
import org.norlenix.gui.InputQuery;
import org.norlenix.gui.WindowManager;
import org.norlenix.gui.controls.PropertySheet;

public class PreferencesAdvancedDialog implements Initializable {
    
    /**
     * The singletons are taken once when the controller is created; the listener writes into these
     * same objects.
     */
    Options o = Options.getInstance();
    Status s = Status.getInstance();
    
    /**
     * Set in initialize; the static select methods read it, so they may only be called after this
     * dialog has been loaded.
     */
    static PreferencesAdvancedDialog me;
    /**
     * Becomes true after any property change, even for keys the switch ignores, and nothing here
     * resets it, so after one edit every later Save or sub-dialog action saves again.
     */
    private Boolean dirty = false;
    PropertySheet props;
    /**
     * The group references are kept so the select methods can expand their panes; the Lists group
     * has no field and cannot be selected that way.
     */
    private PropertySheet.PropertyGroup chatGroup;
    private PropertySheet.PropertyGroup guiGroup;
    private PropertySheet.PropertyGroup fsGroup;
    private PropertySheet.PropertyGroup securityGroup;
    private PropertySheet.PropertyGroup contactsGroup;
   
    @FXML
    private Label lblInfo;
    @FXML
    private ScrollPane content;

    @FXML
    private void handleSaveAction(ActionEvent event) {
        // With no edits the modal closes without writing Options.
        if(dirty)
          Options.save();
        GarnoNo.hideModalMessage();
    }

    @FXML
    private void handleCategoriesAction(ActionEvent event) {
        if(dirty)
          Options.save();
        try {
          // The categories dialog is loaded from the FXML resource next to its class, with the
          // translated resource bundle.
          AnchorPane root = FXMLLoader.load(
            Class.forName("org.norlenix.gui.dialogs.CategoriesDialog").getResource("CategoriesDialog.fxml"),
                    Main.i18n.getResources());
          GarnoNo.showModalMessage(root);
        } catch (ClassNotFoundException | IOException ex) {
          // A load failure is only logged and no dialog is shown.
          Log.error(ex);
        }
    }

    @FXML
    private void handleCustomMessagesAction(ActionEvent event) {
        if(dirty)
          Options.save();
        Chat.EditCustomChatMessages(null);
    }

    @FXML
    private void handleParentalLock(ActionEvent event) {
      // An empty ParentalLock means unlocked, so this branch asks for a new password.
      if(s.ParentalLock.isEmpty()){
          InputQuery.create( Main.i18n.tr("Enter a Password to LOCK"), (bOk, strPass)->{
                    // Only an OK with a non-empty password sets the lock, because an empty value
                    // would read as unlocked.
                    if(bOk && !strPass.isEmpty()){
                        // lock has been set. All rooms not suitable for kids will be hided.
                        s.ParentalLock = strPass;
                        Main.MessageNotify(Main.i18n.tr("Program locked out all rooms not suitable for children"));
                        // refresh the browser rooms.
                        RoomBrowser.instance.refresh();
                        // The lock is kept in Status, so Status is saved here, not Options.
                        Status.save();
                    }
         });
      } else {
        // it is locked so try to UNLOCK
        InputQuery.create( Main.i18n.tr("Enter current Password to UNLOCK"), (bOk, strPass)->{
          // Cancel does nothing. Unlocking needs an exact match, and a wrong password keeps the
          // lock and shows an error.
          if(bOk){
              // check if correct
              if(strPass.equals(s.ParentalLock)){
                // unlock
                s.ParentalLock = "";
                Main.MessageNotify(Main.i18n.tr("All Rooms have been Unlocked"), 5.0);
                 // refresh the browser rooms.
                RoomBrowser.instance.refresh();
                Status.save();
              } 
              else {
                Main.ErrorNotify(Main.i18n.tr("Current password does not Match"));
              }
                    
          }
         });
      }
    }

    @FXML
    private void handleCustomColorsAction(ActionEvent event) {
        if(dirty)
          Options.save();
        try {
          AnchorPane root = FXMLLoader.load(
            Class.forName("org.norlenix.gui.dialogs.ChatCustomColorsDialog").getResource("ChatCustomColorsDialog.fxml"),
                    Main.i18n.getResources());
          GarnoNo.showModalMessage(root);
        } catch (ClassNotFoundException | IOException ex) {
          Log.error(ex);
        }
    }
    
    /**
     * Select given category
     */
    public static void selectChat(){
        // Focus is requested first, then the group's pane is expanded; the same pattern applies to
        // each select method below.
        me.props.requestFocus();
        me.props.setExpandedPane(me.chatGroup.getPane());
    }
    
    public static void selectGUI(){
        me.props.requestFocus();
        me.props.setExpandedPane(me.guiGroup.getPane());
    }

    public static void selectFileSharing(){
        me.props.requestFocus();
        me.props.setExpandedPane(me.fsGroup.getPane());
    }

    public static void selectSecurity(){
        me.props.requestFocus();
        me.props.setExpandedPane(me.securityGroup.getPane());
    }

    public static void selectContacts(){
        me.props.requestFocus();
        me.props.setExpandedPane(me.contactsGroup.getPane());
    }

    
    @Override
    public void initialize(URL url, ResourceBundle rb) {
        me = this;
        // Each createProperty gets a label, the key the listener switches on, and the current
        // Options value. Most keys match the Options field names, but "LargeLogo" maps to
        // MiniLayout and "ShowRoom" to ShowMyRoom.
        props = new PropertySheet(
                chatGroup = new PropertySheet.PropertyGroup(Main.i18n.tr("Chat"),
                        PropertySheet.createProperty(Main.i18n.tr("Set Away automatically"), "AutoAway", o.Chat.AutoAway),
                        PropertySheet.createProperty(Main.i18n.tr("Show Joins"), "ShowJoins", o.ShowJoins),
                        PropertySheet.createProperty(Main.i18n.tr("Disable All Invites"), "DisableInvites", o.DisableInvites),
                        PropertySheet.createProperty(Main.i18n.tr("Override room colors initially"), "Override", o.Chat.Override),
                        PropertySheet.createProperty(Main.i18n.tr("Log rooms initially"), "LogRoom", o.Chat.LogRoom),
                        PropertySheet.createProperty(Main.i18n.tr("Play voice posts automatically"),"PlayVoicePostsOnArrival", o.Chat.PlayVoicePostsOnArrival),
                        PropertySheet.createProperty(Main.i18n.tr("Play sound alert when mentioned in room"),"AlertOnMention", o.Chat.AlertOnMention)
                ),
                fsGroup = new PropertySheet.PropertyGroup(Main.i18n.tr("File Sharing"),
                        PropertySheet.createProperty(Main.i18n.tr("Server port"), "ServerPort", o.ServerPort),
                        PropertySheet.createProperty(Main.i18n.tr("Max Simultaneous Downloads"), "MaxDownloads", o.MaxDownloads),
                        PropertySheet.createProperty(Main.i18n.tr("Max Upload Speed"), "MaxSpeed", o.MaxSpeed),
                        PropertySheet.createProperty(Main.i18n.tr("Max Upload Slots"), "Slots", o.Slots),
                        PropertySheet.createProperty(Main.i18n.tr("Max Download Speed"), "MaxDownloadSpeed", o.MaxDownloadSpeed),
                        PropertySheet.createProperty(Main.i18n.tr("Create subfolders for users"), "CreateSubdirs", o.CreateSubdirs),
                        PropertySheet.createProperty(Main.i18n.tr("Auto-resume Downloads on start"), "AutoResume", o.AutoResume),
                        PropertySheet.createProperty(Main.i18n.tr("Send completed Uploads to History"), "SendCompleted2History", o.SendCompleted2History)

                ),
                
                 guiGroup = new PropertySheet.PropertyGroup(Main.i18n.tr("User Interface"),
                        PropertySheet.createProperty(Main.i18n.tr("Use Minimal layout on Main window"), "LargeLogo", o.MiniLayout),
                        PropertySheet.createProperty(Main.i18n.tr("Main tabs at bottom"), "TabsBottom", o.TabsBottom),
                        PropertySheet.createProperty(Main.i18n.tr("Allow Activity Blinking on all Rooms"), "BlinkonActivity", o.BlinkonActivity),
                        PropertySheet.createProperty(Main.i18n.tr("Stop GIF animations"), "StopGifAnimations", o.StopGifAnimations),
                        PropertySheet.createProperty(Main.i18n.tr("Auto Hide Emoticons window on Select"), "AutoHideIcons", o.AutoHideIcons),
                        PropertySheet.createProperty(Main.i18n.tr("Auto Float"), "AutoFloat", o.AutoFloat),
                        PropertySheet.createProperty(Main.i18n.tr("Hide Tab names when not selected"),"HideTabText", o.HideTabText),
                        PropertySheet.createProperty(Main.i18n.tr("Use pop balloons over minimized tabs"),"UsePopoverOnTabs", o.UsePopoverOnTabs),
                        PropertySheet.createProperty(Main.i18n.tr("Restore last selected Chat when closing a Tab"),"RestoreLastChatTab", o.RestoreLastChatTab),
                        PropertySheet.createProperty(Main.i18n.tr("Use Avatar in tab Icons"),"UseAvatar4tabs", o.UseAvatar4tabs),
                        PropertySheet.createProperty(Main.i18n.tr("Prefer Gravatar over social media avatars"), "UseAlwaysGravatar",o.UseAlwaysGravatar)
                      ),
                 
                 securityGroup = new PropertySheet.PropertyGroup(Main.i18n.tr("Security"),
                        PropertySheet.createProperty(Main.i18n.tr("Save password"), "SavePassword", o.SavePassword),
                        PropertySheet.createProperty(Main.i18n.tr("Debug Log"),"Debug", o.Debug),
                        PropertySheet.createProperty(Main.i18n.tr("Allow devs to get my Debug Log"),"LogGet", o.LogGet)
                 ),
                 contactsGroup = new PropertySheet.PropertyGroup(Main.i18n.tr("Contacts"),
                        PropertySheet.createProperty(Main.i18n.tr("Show followers the room I am in"), "ShowRoom", o.ShowMyRoom),
                        PropertySheet.createProperty(Main.i18n.tr("Show Notifications when Profiles arrive"), "ShowNotificationsForProfiles", o.ShowNotificationsForProfiles),
                        PropertySheet.createProperty(Main.i18n.tr("Preserve Online status between sessions"), "PreserveOnlineStatus", o.PreserveOnlineStatus),
                        PropertySheet.createProperty(Main.i18n.tr("Ignore files from users not in Contacts"), "ContactsSendOnly", o.ContactsSendOnly)
                 ),
                 new PropertySheet.PropertyGroup(Main.i18n.tr("Lists"),
                        PropertySheet.createProperty(Main.i18n.tr("Search Dynamic Lists"), "SearchDynamicLists", o.SearchDynamicLists)
                 )               
        );
        // update the options everytime a property is changed !!!
        props.addListener((field, value) -> {
            Log.debug("PreferencesAdvancedDialog: "+field+" changed,  new value:"+value);
            // Boolean settings are cast directly. Numeric ones go through toString and
            // Integer.valueOf, so a value that is not an integer string throws
            // NumberFormatException before dirty is set.
            switch (field) {
                case "AutoAway":
                    o.Chat.AutoAway = (Boolean) value;
                    break;
                case "LogRoom":
                    o.Chat.LogRoom = (Boolean) value;
                    break;
                case "ShowJoins":
                    o.ShowJoins = (Boolean) value;
                    break;
                case "DisableInvites":
                    o.DisableInvites = (Boolean) value;
                    break;
                case "Override":
                    o.Chat.Override = (Boolean) value;
                    break;
                case "PlayVoicePostsOnArrival":
                    o.Chat.PlayVoicePostsOnArrival = (Boolean) value;
                    break;
                case "AlertOnMention":
                    o.Chat.AlertOnMention = (Boolean) value;
                    break;
                case "Debug":
                    o.Debug = (Boolean) value;
                    break;
                case "LogGet":
                    o.LogGet = (Boolean) value;
                    break;
                case "SavePassword":
                    o.SavePassword = (Boolean) value;
                    break;
                case "ShowRoom":
                    // if it was enabled and user deselected it, clear the room user mode
                    if (o.ShowMyRoom && !((Boolean)value)) {
                        s.nodeClient.UserMode("CR");
                    }
                    // The assignment comes after the check so that the check sees the old value;
                    // only a change from true to false sends the user mode.
                    o.ShowMyRoom = (Boolean) value;
                    break;
                case "PreserveOnlineStatus":
                    o.PreserveOnlineStatus = (Boolean) value;
                    break;
                case "ShowNotificationsForProfiles":
                    o.ShowNotificationsForProfiles = (Boolean) value;
                    break;
                case "ContactsSendOnly":
                    o.ContactsSendOnly = (Boolean) value;
                    break;
                case "TabsBottom":
                    // The tab side changes only when the value differs from the stored one; for
                    // example, true while TabsBottom is false moves the main tabs to BOTTOM.
                    if(!value.equals(o.TabsBottom)){
                       Main.getTabMain().setSide((Boolean)value?Side.BOTTOM :Side.TOP);
                    }
                    o.TabsBottom = (Boolean) value;
                    break;
                case "AutoFloat":
                    o.AutoFloat = (Boolean) value;
                    break;
                case "HideTabText":
                    o.HideTabText = (Boolean) value;
                    // The flag is stored first, so Options already holds the new value when
                    // checkTabIconify runs.
                    WindowManager.getInstance().checkTabIconify(null);
                    break;
                case "RestoreLastChatTab":
                    o.RestoreLastChatTab = (Boolean) value;
                    break;
                case "AutoHideIcons":
                    o.AutoHideIcons = (Boolean) value;
                    break;
                case "BlinkonActivity":
                    o.BlinkonActivity = (Boolean) value;
                    break;
                case "StopGifAnimations":
                    o.StopGifAnimations = (Boolean) value;
                    break;
                case "UseAvatar4tabs":
                    o.UseAvatar4tabs = (Boolean) value;
                    break;
                case "UsePopoverOnTabs":
                    o.UsePopoverOnTabs = (Boolean) value;
                    break;
                case "LargeLogo":
                    o.MiniLayout = (Boolean)value;
                    break;
                case "UseAlwaysGravatar":
                    o.UseAlwaysGravatar = (Boolean)value;
                    // When Gravatar is not preferred, the avatar property wins, then the stored
                    // pic. Otherwise, or when both are empty, the hash comes from the user's
                    // email. For example, false with an empty avatar and pic "abc" gives ImageHash
                    // "abc", and true always gives the email hash.
                    if(!o.UseAlwaysGravatar && !s.properties.get("avatar").isEmpty()){
                        s.ImageHash = s.properties.get("avatar");
                    }
                    else if(!o.UseAlwaysGravatar && !s.pic.isEmpty()){
                      // fall back to the stored picture avatar
                      s.ImageHash = s.pic;                            
                    } else {
                        s.ImageHash = Gravatar.Hash(o.User.Email);
                    }
                break;
                case "ServerPort":
                    // Numeric fields are parsed from the value's text, so both Integer and String
                    // values work.
                    o.ServerPort = Integer.valueOf(value.toString());
                    break;
                case "MaxDownloads":
                    o.MaxDownloads = Integer.valueOf(value.toString());
                    break;
                case "MaxSpeed":
                    o.MaxSpeed = Integer.valueOf(value.toString());
                    break;
                case "MaxDownloadSpeed":
                    o.MaxDownloadSpeed = Integer.valueOf(value.toString());
                    break;
                case "CreateSubdirs":
                    o.CreateSubdirs = (Boolean) value;
                    break;
                case "Slots":
                    o.Slots = Integer.valueOf(value.toString());
                    break;
                case "AutoResume":
                    o.AutoResume = (Boolean) value;
                    break;
                case "SendCompleted2History":
                    o.SendCompleted2History = (Boolean) value;
                    break;
                case "SearchDynamicLists":
                   o.SearchDynamicLists = (Boolean) value;
                   break;  
                // Unknown keys change no option, but dirty is still set after the switch.
                default: 
                   break;
                     
            }
            // Because this line runs after the switch, a failed cast or parse leaves dirty
            // unchanged.
            dirty = true;
        });
        // The sheet, with its listener already attached, becomes the scroll pane's content.
        content.setContent(props);
    }
}
