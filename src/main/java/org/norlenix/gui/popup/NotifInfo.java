/*
 * Controls a notification popup for a single event. setEvent fills the labels, avatar and buttons
 * according to the event type, and the button handlers record the user's answer. Accept sets the
 * result to yes, hides the window and then hands the event to the registered EventFuture. No
 * deletes the event through Main.me and sets the result to no. The ignore link asks for
 * confirmation before ignoring the sender. setEvent has to run before any handler, because each
 * handler reads the stored event; setFuture has to run before Accept if the answer is to reach a
 * listener.
 */
package org.norlenix.gui.popup;

import garnono.ContactsList;
import garnono.Main;

import java.net.URL;
import java.util.ResourceBundle;

import javafx.event.ActionEvent;
import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.scene.control.Button;
import javafx.scene.control.CheckBox;
import javafx.scene.control.Hyperlink;
import javafx.scene.control.Label;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.input.MouseEvent;

import org.norlenix.core.model.Contacts;
import org.norlenix.core.model.EventInfo;
import org.norlenix.core.model.User;
import org.norlenix.core.util.Log;
import org.norlenix.core.util.StringParser;
import org.norlenix.core.util.TagValues;
import org.norlenix.core.util.Utils;
import org.norlenix.gui.InputYesNo;

/**
 * FXML Controller class
 *
 */
public class NotifInfo implements Initializable {

   /**
    * Listener told of an accepted event; while it is null, Accept only hides the window and
    * records the result.
    */
   private EventFuture future = null;
   private EventInfo event;
   /**
    * Shared contacts instance, used only to fetch the sender's large avatar in setEvent.
    */
   static Contacts contacts = Contacts.getInstance();

   public static Boolean isShowing = false;

   @FXML
   private Label lblInfo;
   @FXML
   private Label lblTitle;
   @FXML
   private Label lblUser;
   @FXML
   private Button btnAccept;
   @FXML
   private Button btnNo;
   @FXML
   private ImageView imgUser;
   @FXML
   private ImageView imgLogo;
   @FXML
   private Hyperlink link;
   @FXML
   private CheckBox check;

   public void setFuture(EventFuture consumer)
   {
      this.future = consumer;
   }

   @FXML
   private void handleAcceptAction(ActionEvent evt)
   {
      // The window is hidden before the result is set and the future runs, so the listener acts on
      // a popup that is already closed.
      Hide();
      switch (event.type) {
         case etFriend:
            // For follow requests the checkbox state reaches the listener through ExtraInfo as
            // "1"; when it is unchecked, ExtraInfo keeps whatever it already held.
            if (check.isSelected()) {
               event.ExtraInfo = "1";
            }
            break;
      }
      event.result = EventInfo.EventResult.erYes;
      if (future != null)
         future.onResponse(event);
   }

   @FXML
   private void handleLinkAction(ActionEvent evt)
   {

      // Only the four sender-based types act on the link; etNotif, etProfile and any other type
      // fall through and nothing happens, which matches setEvent showing the link only for these
      // four.
      switch (event.type) {
         case etFriend:
         case etMessage:
         case etFile:
         case etInvite:
            Log.debug("NotifInfo: Link ignore was clicked for " + event.User);
            String message = Main.i18n.tr("Are you sure that you want to Ignore {0}?", event.User);
            // The user is ignored only after confirming; the event is then deleted, the popup
            // closed and the contacts list refreshed.
            InputYesNo.create(message, result -> {
               if (result) {
                  User.Ignore(event.User);
                  Main.me.deleteEvent(event);
                  Hide();
                  ContactsList.instance.refreshList(true);
               }
            });
            break;
      }
   }

   private void Hide()
   {
      // Reaches the popup's window through the Accept button's scene; every handler that closes
      // the popup goes through here, so Main.NotifShowing is reset on each of those paths.
      btnAccept. getScene(). getWindow().hide();
      Main.NotifShowing = false;
   }

   @FXML
   private void handleLogoAction(MouseEvent evt)
   {
      // Clicking the logo only closes the popup, leaving the event's result unset and the future
      // uncalled.
      Hide();
   }

   @FXML
   private void handleNoAction(ActionEvent evt)
   {
      // Declining removes the event through Main.me and records erNo, but unlike Accept it does
      // not notify the future.
      Main.me.deleteEvent(event);
      event.result = EventInfo.EventResult.erNo;
      Hide();
   }

   @Override
   public void initialize(URL url, ResourceBundle rb)
   {
   }

   public String getInfo()
   {
      return lblInfo.getText() ;
   }

   public void setEvent(EventInfo event) {
      this.event = event;
      // Events with no user, or a user starting with "<", get a default image and an empty user
      // label; otherwise the big avatar loads in the background (the true argument) and is shown
      // at 64 by 64.
      if (event.User.isEmpty() || event.User.startsWith("<")) {
         lblUser.setText("");
         imgUser.setImage(new Image(getClass().getResourceAsStream("/garnono/images/ftblue128.png")));
      } else {
         imgUser.setImage(new Image(contacts.getAvatarBig(event.User),true));
         imgUser.setFitHeight(64);
         imgUser.setFitWidth(64);
         lblUser.setText(event.User);
      }
      // Optional controls start hidden on every call, and each case below turns on only those it
      // needs, so a control shown for one event type does not carry over to the next call.
      btnNo.setVisible(false);
      link.setVisible(false);
      check.setVisible(false);
      btnAccept.getStyleClass().add("lionbutton");

      switch (event.type) {
         case etFriend:
            lblTitle.setText(Main.i18n.tr("Follow request:"));
            lblInfo.setText(Main.i18n.tr("{0} wants to FOLLOW you in Contacts. \nAccept?", event.User));
            btnAccept.setText(Main.i18n.tr("Yes"));
            link.setText(Main.i18n.tr("Ignore user"));
            link.setVisible(true);
            btnNo.setVisible(true);
            break;
         case etMessage:
            lblTitle.setText(Main.i18n.tr("You Have Mail!"));
            // ExtraInfo holds two integers: the number of messages from this user, then the number
            // of other senders. For example, 3 and 2 give "(3)" after the name, "and 2 other(s)",
            // and 3 as the plural count; one message from the user shows no number, and 0 others
            // adds no suffix.
            StringParser spNum = new StringParser(event.ExtraInfo);
            int nUser = spNum.GetTokenInt();
            int nOthers = spNum.GetTokenInt();
            String sOthers, sUser;
            sOthers = "";
            sUser = "";
            if (nUser >= 2) {
               sUser = String.format("(%d)", nUser);
            }
            if (nOthers >= 1 ) {
               sOthers = Main.i18n.tr("and {0} other(s)", nOthers);
            }
            lblInfo.setText(Main.i18n.trn("{0}{1} {2} sent you a Message", "{0}{1} {2} sent you a Message", nOthers + 1, event.User, sUser, sOthers));
            btnAccept.setText(Main.i18n.tr("Open"));
            link.setText(Main.i18n.tr("Ignore user"));
            link.setVisible(true);
            break;
         case etFile:
            lblTitle.setText(Main.i18n.tr("File arriving:"));
            StringParser sp = new StringParser(event.Data);
            final String strFile = sp.GetToken();
            Long lSize = sp.GetTokenLong();
            int num = 1;
            // data holds name/size pairs; only the first name is shown, sizes are summed
            while (sp.hasnext())
            {
               num++;
               sp. GetToken();
               lSize += sp.GetTokenLong();
            }
            // For example, two pairs with sizes 100 and 250 leave num at 2 and lSize at 350, so
            // the multi-file text is used, with the first name appended.
            if (num == 1) {
               String info = Main.i18n.tr("{0} wants to send you a File\n{1}\n Size: {2}   Accept?\n", event.User, Utils.getFilename(strFile), Utils.readableFileSize(lSize));
               lblInfo.setText(info);
            } else {
               String info = Main.i18n.tr("{0} Sending {1} Files\n Total Size: {2}   Accept?\n{3}", event.User, num, Utils.readableFileSize(lSize), Utils.getFilename(strFile));
               lblInfo.setText(info);
            }
            btnAccept.setText(Main.i18n.tr("Yes"));
            btnNo.setVisible(true);
            link.setText(Main.i18n.tr("Ignore user"));
            link.setVisible(true);
            break;
         case etInvite:
            // Data is read as tag values; a true PrivateChat tag selects the private chat text,
            // otherwise ExtraInfo is shown as the channel name after #.
            TagValues tags = new TagValues(event.Data);
            if (tags.getBoolean("PrivateChat")) {
               lblTitle.setText(Main.i18n.tr("Private Chat:"));
               lblInfo.setText(Main.i18n.tr("{0} invites you to a Private Chat\nAccept?", event.User));
            } else {
               lblTitle.setText(Main.i18n.tr("Invitation:"));
               lblInfo.setText(Main.i18n.tr("{0} invites you to Join:\n #{1}.\nAccept?", event.User, event.ExtraInfo));
            }
            btnAccept.setText(Main.i18n.tr("Yes"));
            btnNo.setVisible(true);
            link.setText(Main.i18n.tr("Ignore user"));
            link.setVisible(true);
            break;
         case etNotif:
            lblTitle.setText(Main.i18n.tr("Notice:"));
            // Notices show the raw Data text and keep only the Accept button.
            lblInfo.setText(event.Data);
            break;
         case etProfile:
            lblTitle.setText(Main.i18n.tr("Profile:"));
            lblInfo.setText(Main.i18n.tr("The Profile from {0} arrived", event.User));
            btnAccept.setText(Main.i18n.tr("Open"));
            break;
         default:
            // Unknown types are only logged, so the title, info and Accept caption keep whatever
            // text they had before.
            Log.error("NotifInfo::setEvent  Unknown event type: " + event.type);
            break;
      }
   }
}
