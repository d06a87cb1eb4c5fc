/*
 * Runs the add-contact dialog in two stages. The first click on Add checks the nickname and the
 * network link. For a known contact it opens that contact's properties form. Otherwise it stores
 * the contact, may request following, and switches the dialog to group selection. blnInfo marks
 * the second stage, where the same button closes the dialog and refreshes the contacts list. The
 * groups button opens a multi-combobox in which each group label carries its membership flag, and
 * the changes are applied and saved together on close. initialize stores the instance in the
 * static me, so setStage works only after the FXML has been loaded.
 */
package org.norlenix.gui.dialogs;

import garnono.ContactsList;
import garnono.FTStage;
import garnono.GarnoNo;
import garnono.Main;

import java.io.IOException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.ResourceBundle;

import javafx.application.Platform;
import javafx.event.ActionEvent;
import javafx.event.Event;
import javafx.fxml.FXML;
import javafx.fxml.FXMLLoader;
import javafx.fxml.Initializable;
import javafx.scene.control.Button;
import javafx.scene.control.CheckBox;
import javafx.scene.control.Label;
import javafx.scene.control.TextField;
import javafx.scene.effect.Bloom;
import javafx.scene.effect.Effect;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.layout.AnchorPane;

import org.norlenix.core.model.Contacts;
import org.norlenix.core.model.Status;
import org.norlenix.core.util.Log;
import org.norlenix.core.util.Utils;
import org.norlenix.gui.InputQuery;
import org.norlenix.gui.WindowManager;
import org.norlenix.gui.controls.MultiComboBox;

/**
 * - controller of the dialog for adding a contact
 */
public class AddContactDialog implements Initializable {

    /**
     * Shared status singleton; supplies nodeClient, CurrentContact and the ContactGroups list used
     * below.
     */
    static Status s = Status.getInstance();  // status object
    private final Contacts contacts = Contacts.getInstance(); // contact object
    /**
     * False until a contact has been added; once true, the Add button (relabelled OK) closes the
     * dialog instead of validating input.
     */
    private Boolean blnInfo = false;
    /**
     * Assigned in initialize; setStage writes through it, so with several loaded controllers the
     * most recently initialized one receives the stage.
     */
    private static AddContactDialog me;

    @FXML
    private Label lblInfo;
    @FXML
    private Label lblInfo2;
    @FXML
    private Label lblNick;
    @FXML
    private CheckBox chkFollow;
    @FXML
    private Button btnAdd;
    @FXML
    private Button btnGroups;

    @FXML
    private TextField edtFriend;

    @FXML
    private ImageView imgHelp;

    /**
     * Stays null unless setStage is called; the existing-contact branch then shows the properties
     * form through GarnoNo rather than this stage.
     */
    FTStage stage; // available when floating window (use it rather that s.mainStage)

    @FXML
    private void handleImageHelpEnter(Event event) {
        // On a dark theme the current effect is wrapped as the input of a Bloom, so the exit
        // handler can unwrap it and restore exactly what was there before hovering.
        if (GarnoNo.isLightTheme()) imgHelp.setOpacity(1.0);
        else {
            Effect ds = imgHelp.getEffect();
            Bloom bb= new Bloom();
            bb.setThreshold(0.8);
            bb.setInput(ds);
            imgHelp.setEffect(bb);
        }
    }

    @FXML
    private void handleImageHelpExit(Event event) {
        if (GarnoNo.isLightTheme()) imgHelp.setOpacity(0.8);
        else {
            // Relies on the enter handler having installed the Bloom; taking its input puts back
            // the effect that was present before the pointer entered.
            Effect ds = ((Bloom)imgHelp.getEffect()).getInput();
            imgHelp.setEffect(ds);
        }
    }

    @FXML
    private void handleHelpContextAction(Event event) {
        WindowManager.getInstance().openHelp("Addingcontacts");
        // Opening help also closes this dialog.
        GarnoNo.hideModalMessage(stage);
    }

    /**
     * handler for Add button: makes sure to check the edtFriend content
     * before accepting it
     *
     * @param event
     */
    @FXML
    private void handleAddAction(ActionEvent event) throws IOException {
        Log.debug(".... handleAddAction arrived");
        // Second click after a successful add: only closes and refreshes.
        if (blnInfo) {
            // success!
            GarnoNo.hideModalMessage(stage);
            ContactsList.instance.refreshList(true);

        } else {

            lblInfo.setStyle("-fx-text-fill: red;");
            // The empty check runs on the raw text, while validation runs on the trimmed text, so
            // a value of only spaces is judged by isValidRoomName on an empty string.
            if (edtFriend.getText().isEmpty() || !Utils.isValidRoomName(edtFriend.getText().trim())) {
                lblInfo.setText(Main.i18n.tr("You must enter a valid nickname"));
                return;
            }

            // Adding requires a logged-in node client; the contact list is left untouched
            // otherwise.
            if (!s.nodeClient.isLogged()) {
                lblInfo.setText(Main.i18n.tr("You must be connected to the network"));
                return;
            }

            String contact = edtFriend.getText().trim();
            Log.debug(".... handleAddAction contact="+contact);
            // if contact already exists open its properties dialog
            if (contacts.exist(contact)) {
                // CurrentContact is set before the properties form is loaded, and the form's class
                // is looked up by name to locate its FXML resource.
                s.CurrentContact = contacts.getName(contact);
                try {
                    AnchorPane root = FXMLLoader.load(Class.forName("org.norlenix.gui.dialogs.ContactProperties").getResource("ContactProperties.fxml"), Main.i18n.getResources());
                    if (stage == null) GarnoNo.showModalMessage(root);
                    else stage.showModalMessage(root);
                    // Passes on this dialog's stage (possibly null); the follow flag is forwarded
                    // only when the checkbox is ticked.
                    ContactProperties.setStage(stage);
                    if (chkFollow.isSelected()) ContactProperties.setFollowing();
                } catch (ClassNotFoundException | IOException ex) {
                    Log.error(ex);
                }
                return;
            }
            // Shown right away; overwritten below when a follow request is sent.
            lblInfo2.setText(contact + " was Added!");
            // add the contact to the list in case we're successful
            contacts.put(contact, "1", true);
            // Request following
            if (chkFollow.isSelected()) {
                // The follow request goes to the server; the checkbox is hidden so it cannot be
                // sent twice.
                Log.debug("Add Contacts Dialog:  %s  was requested following access", contact);
                s.nodeClient.RequestFriend(contact);
                chkFollow.setVisible(false);
                lblInfo2.setStyle("-fx-text-fill: blue;");
                lblInfo2.setText(Main.i18n.tr("{0} was requested permission to follow\nYou will be notified if you are allowed.", contact));
            }
            // Switches the layout to the group stage: the text field and checkbox are hidden, and
            // the groups button is shown.
            btnAdd.setText(Main.i18n.tr("OK"));
            lblNick.setText(Main.i18n.tr("Select groups for the contact:"));
            edtFriend.setVisible(false);
            chkFollow.setVisible(false);
            btnGroups.setVisible(true);
            lblInfo.setText("");
            // next click on the button closes the dialog
            blnInfo = true;
            // Returns without closing; the dialog stays open for group selection until the next
            // click.
            return;
        }

    }
    /**
     * gives access to the stage through which it was opened.
     * @param stg
     */
    public static void setStage(FTStage stg){
        // Throws NullPointerException if no controller has been initialized yet, because me is
        // still null.
        me.stage = stg;
    }

    /**
     * comparator class.
     */
    public class NameComparator implements Comparator<Label> {
        @Override
        public int compare(Label t, Label t1) {
            // Compares lower-cased texts, so ordering ignores case: "alpha" sorts before "Beta".
            return t.getText().toLowerCase().compareTo(t1.getText().toLowerCase());
        }
    }

    @FXML
    private void handleGropusAction(ActionEvent event) {
        // lets the user choose the groups the contact belongs to

        String contact = edtFriend.getText().trim(); // current contact
        // The combobox is anchored to the groups button.
        MultiComboBox mcbList = new MultiComboBox(btnGroups);
        List<Label> lstLists = new ArrayList<>();
        for (String list : s.ContactGroups) {
            Label lblList = new Label(list);
            ImageView iView = new ImageView(new Image(getClass().getResourceAsStream("/garnono/images/group.png")));
            // The Boolean stored here is read back on close to decide between adding and removing
            // the contact.
            lblList.setUserData(contacts.isInGroup(list, contact)); // user data to hold group membership
            iView.setOpacity(0.7);
            lblList.setGraphic(iView);
            lstLists.add(lblList);
        }

        // Open a modal window containing a multi-combobox
        mcbList.setOkButton();
        // Creating a group adds the contact to it at once, independent of the later OK close, and
        // refreshes the list on the FX thread.
        mcbList.setOnButton(Main.i18n.tr("New Group"), () -> {
            mcbList.Hide();
            InputQuery.create(Main.i18n.tr("Enter the New Group's name"), (bOk, strGroup) -> {
                if (bOk) {
                    // add the group to the file object
                    contacts.addToGroup(strGroup, contact);

                    // refresh the contacts list
                    Platform.runLater(() -> {
                        ContactsList.refresh();
                    });
                }
            });
        });

        // sort the list of groups by name
        Collections.sort(lstLists, new NameComparator());
        mcbList.setDataList(lstLists);
        mcbList.Show();
        mcbList.setOnClose((blnFollow) -> {
            // Autosave is turned off so the loop does not save after every add or remove; one
            // explicit save follows.
            contacts.AutoSave = false; // saved once after all changes
            mcbList.Hide();

            // apply the membership of every group in the combobox
            List<Label> lstAll = mcbList.getAllDataList();
            for (Label item : lstAll) {
                // The cast requires every label's user data to be a Boolean, as set when the list
                // was built.
                if ((Boolean) item.getUserData()) {
                    contacts.addToGroup(item.getText(), contact);
                } else {
                    contacts.removeFromGroup(item.getText(), contact);
                }
            }
            contacts.save();
            // refresh the contacts list
            ContactsList.refresh();
        });
    }

    @Override
    public void initialize(URL url, ResourceBundle rb) {
        // Must run before setStage is called.
        me = this;  // to access static methods
        // Deferred so focus is requested after the dialog is on screen.
        Platform.runLater(edtFriend::requestFocus);
        lblInfo.setText("");
        lblInfo2.setText("");
        // Following is requested by default.
        chkFollow.setSelected(true);
    }

}
