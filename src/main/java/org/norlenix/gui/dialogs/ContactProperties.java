/*
 * Backs a dialog for viewing and editing the stored settings of one contact or contact group,
 * taken from s.CurrentContact when the dialog is initialized. A name starting with "#" is handled
 * as a group, and "#default" as the set of default values; each variant removes the tabs and
 * controls it does not use. initialize copies the Contacts properties into the controls, and
 * keepOptions writes them back, then saves once at the end. Handlers that change what the contact
 * list shows set refreshNeeded, and handleSaveAction refreshes ContactsList only when it is set.
 * The static helpers all act through me, the most recently initialized instance.
 */
package org.norlenix.gui.dialogs;

import garnono.ContactsList;
import garnono.FTStage;
import garnono.GarnoNo;
import garnono.Main;

import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.ResourceBundle;

import javafx.application.Platform;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.event.ActionEvent;
import javafx.event.Event;
import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.CheckBox;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Label;
import javafx.scene.control.ListCell;
import javafx.scene.control.ListView;
import javafx.scene.control.SelectionMode;
import javafx.scene.control.Tab;
import javafx.scene.control.TextArea;
import javafx.scene.control.TextField;
import javafx.scene.effect.Bloom;
import javafx.scene.effect.Effect;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;

import org.norlenix.core.model.Contacts;
import org.norlenix.core.model.FTList;
import org.norlenix.core.model.FileLists;
import org.norlenix.core.model.Friend;
import org.norlenix.core.model.FriendsList;
import org.norlenix.core.model.Options;
import org.norlenix.core.model.Status;
import org.norlenix.core.model.User;
import org.norlenix.core.util.Log;
import org.norlenix.core.util.StringParser;
import org.norlenix.gui.WindowManager;
import org.norlenix.gui.controls.MultiComboBox;

public class ContactProperties implements Initializable {

  final Status s = Status.getInstance();
  final Options o = Options.getInstance();
  final static Contacts contacts = Contacts.getInstance();
  final static FileLists fileLists = FileLists.getInstance();
  final FriendsList friends = FriendsList.getInstance();

  /**
   * Shared by every instance because they are static; displayUsers and initialize clear them
   * before refilling, so only one dialog's data is held at a time.
   */
  static final ObservableList<String> users = FXCollections.observableArrayList();
  static final ObservableList<String> fLists = FXCollections.observableArrayList();

  final Node followingIcon = new ImageView(new Image(getClass().getResourceAsStream("/garnono/images/contact_follow.png")));
  final Node followRequestIcon = new ImageView(new Image(getClass().getResourceAsStream("/garnono/images/contact_request.png")));
  /**
   * Stays null until the Lists tab is first selected; keepOptions checks for null so that group
   * membership is written only when the popup was built.
   */
  MultiComboBox mcbList;

  /**
   * Set in initialize and dereferenced by every static helper, so calling a helper before any
   * dialog is initialized throws NullPointerException.
   */
  public static ContactProperties me;
  String contact;
  FTStage stage = null;
  Boolean isList = false;
  /**
   * Set by any change that affects how contacts are listed; handleSaveAction calls
   * ContactsList.refresh only when this is true.
   */
  Boolean refreshNeeded = false;
  Boolean isListShowing = false;

  @FXML
  private Label lblUser;
  @FXML
  private Label lblFollow;
  @FXML
  private Label lblList;
  @FXML
  private Button btnFollow;
  @FXML
  private Tab tbUsers;
  @FXML
  private Tab tbNotes;
  @FXML
  private Tab tbLists;
  @FXML
  private Button btnSave;
  @FXML
  private TextField txtBandwidth;
  @FXML
  private TextField txtNewList;
  @FXML
  private TextArea notes;
  @FXML
  private CheckBox chkDisallowMyFiles;
  @FXML
  private CheckBox chkSendFiles;
  @FXML
  private CheckBox chkAllowInvites;
  @FXML
  private CheckBox chkGrantSlot;
  @FXML
  private CheckBox chkShowMyRoom;
  @FXML
  private Label lblPriority;
  @FXML
  private ComboBox cbLists;
  @FXML
  private ImageView avatar;
  @FXML
  private ListView lvUsers;
  @FXML
  private ImageView imgHelp;

  /**
   * In the light theme the icon is made fully opaque; otherwise the current effect is wrapped as
   * the input of a Bloom, which handleImageHelpExit later unwraps.
   */
  @FXML
  private void handleImageHelpEnter(Event event) {
    if (GarnoNo.isLightTheme()) {
      imgHelp.setOpacity(1.0);
    } else {
      Effect ds = imgHelp.getEffect();
      Bloom bb = new Bloom();
      bb.setThreshold(.8);
      bb.setInput(ds);
      imgHelp.setEffect(bb);
    }
  }

  @FXML
  private void handleImageHelpExit(Event event) {
    if (GarnoNo.isLightTheme()) {
      imgHelp.setOpacity(0.8);
    } else {
      // Depends on handleImageHelpEnter having installed the Bloom; its input is the effect that
      // was there before the hover, and it is restored here.
      Effect ds = ((Bloom) imgHelp.getEffect()).getInput();
      imgHelp.setEffect(ds);
    }
  }

  @FXML
  private void handleHelpContextAction(Event event) {
    WindowManager.getInstance().openHelp("Contactproperties");
    GarnoNo.hideModalMessage();
  }

  /**
   * Toggles following. For a non-friend a request is sent and the button stays disabled for the
   * rest of this dialog. For a friend the entry is removed locally, the friends list is saved, the
   * node client is told, and refreshNeeded is set.
   */
  @FXML
  private void handleFollowAction(ActionEvent event) {
    if (!User.isFriend(contact)) {
      Log.debug("ContactProperties:  %s  was requested following access", contact);
      s.nodeClient.RequestFriend(contact);
      btnFollow.setDisable(true);
      lblFollow.setVisible(true);
      lblFollow.setText(Main.i18n.tr("(request was sent)"));
    } else {
      Log.debug("ContactProperties:  %s  was removed from follow", contact);
      friends.deleteFriend(contact);
      friends.save();
      s.nodeClient.deleteFriend(contact);
      btnFollow.setGraphic(followRequestIcon);
      btnFollow.setText(Main.i18n.tr("Follow"));
      lblFollow.setVisible(false);
      refreshNeeded = true;
    }
  }

  /**
   * Only ever sends a request and never unfollows; the null event is harmless because the handler
   * does not read it.
   */
  public static void setFollowing() {
    if (!User.isFriend(me.contact)) {
      me.handleFollowAction(null);
    }
  }

  /**
   * Acts as a toggle. While the popup is hidden, a new MultiComboBox is built from the stored
   * membership, so each reopening starts again from saved data. Each label's userData holds a
   * Boolean that says whether the contact is in that group, and keepOptions reads it back.
   */
  @FXML
  private void handleListTabSelect(Event event) {
    if (!isListShowing) {
      mcbList = new MultiComboBox(lblList);
      List<Label> lstLists = new ArrayList<>();
      for (String group : s.ContactGroups) {
        Label lblList1 = new Label(group);
        ImageView iView = new ImageView(new Image(getClass().getResourceAsStream("/garnono/images/group.png")));
        lblList1.setUserData(contacts.isInGroup(group, contact));
        iView.setOpacity(.7);
        lblList1.setGraphic(iView);
        lstLists.add(lblList1);
      }
      Collections.sort(lstLists, new NameComparator());
      mcbList.setDataList(lstLists);
      mcbList.setAutoHide(false);
      // The popup is shown and hidden once right away, then shown again later through
      // Platform.runLater; isListShowing becomes true only when that deferred call runs.
      mcbList.Show();
      mcbList.Hide();
      Platform.runLater(() -> {
        mcbList.Show();
        isListShowing = true;
      });
    } else {
      mcbList.Hide();
      isListShowing = false;
    }
  }

  /**
   * Writes the membership straight to contacts, without waiting for Save. It then clears
   * isListShowing so that handleListTabSelect takes its build branch and rebuilds the popup. Empty
   * input is ignored.
   */
  @FXML
  private void handleNewListAction(ActionEvent event) {
    if (!txtNewList.getText().isEmpty()) {
      contacts.addToGroup(txtNewList.getText(), contact);
      mcbList.Hide();
      isListShowing = false;
      handleListTabSelect(null);
    }
  }

  /**
   * Writes all options, refreshes the contact list only if needed, and closes the stage that was
   * passed to setStage.
   */
  @FXML
  private void handleSaveAction(ActionEvent event) {
    keepOptions();
    if (refreshNeeded) {
        ContactsList.refresh();
    }
    GarnoNo.hideModalMessage(stage);
  }

  /**
   * AutoSave is switched off before the writes, and a single contacts.save() runs at the end.
   */
  private void keepOptions() {
    contacts.AutoSave = false;

    // An empty field deletes the property rather than storing an empty string. The bandwidth text
    // is stored as typed, with no numeric check.
    if (notes.getText().isEmpty()) {
      contacts.delete(contact, "notes");
    } else {
      contacts.put(contact, "notes", notes.getText());
    }

    if (txtBandwidth.getText().isEmpty()) {
      contacts.delete(contact, "allowedBandwidth");
    } else {
      contacts.put(contact, "allowedBandwidth", txtBandwidth.getText());
    }

    // An indeterminate box means unset, so its key is deleted; otherwise the Boolean is stored.
    // For example, an unticked SendFiles box stores false, while an indeterminate one removes
    // SendFiles. For #default the boxes cannot be indeterminate, so each flag is always stored.
    if (chkShowMyRoom.isIndeterminate()) {
      contacts.delete(contact, "ShowMyRoom");
    } else {
      contacts.put(contact, "ShowMyRoom", (chkShowMyRoom.isSelected()));
    }

    if (chkDisallowMyFiles.isIndeterminate()) {
      contacts.delete(contact, "DisallowMyFiles");
    } else {
      contacts.put(contact, "DisallowMyFiles", (chkDisallowMyFiles.isSelected()));
    }

    if (chkSendFiles.isIndeterminate()) {
      contacts.delete(contact, "SendFiles");
    } else {
      contacts.put(contact, "SendFiles", (chkSendFiles.isSelected()));
    }

    if (chkAllowInvites.isIndeterminate()) {
      contacts.delete(contact, "AllowInvites");
    } else {
      contacts.put(contact, "AllowInvites", (chkAllowInvites.isSelected()));
    }

    if (chkGrantSlot.isIndeterminate()) {
      contacts.delete(contact, "GrantSlot");
    } else {
      contacts.put(contact, "GrantSlot", (chkGrantSlot.isSelected()));
    }
    // Skipped for #default, whose combo is disabled. Choosing the translated "<default>" entry
    // deletes ListToSend, and the text must match the label added in initialize. Any other list
    // name is stored.
    if (!contact.equals("#default") && !cbLists.getSelectionModel().isEmpty()) {
      String sList = (String) cbLists.getSelectionModel().getSelectedItem();
      Log.debug("Contacts::keepOptions: selected list: "+ sList);
      if (!sList.equals(Main.i18n.tr("<default>"))) {
        contacts.put(contact, "ListToSend", sList);
      } else {
        contacts.delete(contact, "ListToSend");
      }
    } 

    // The cast expects Boolean userData on every label, as set in handleListTabSelect. Each ticked
    // group gets the contact and each unticked one loses it.
    if (mcbList != null) {
      mcbList.Hide();
      List<Label> lstAll = mcbList.getAllDataList();
      for (Label item : lstAll) {
        if ((Boolean) item.getUserData()) {
          contacts.addToGroup(item.getText(), contact);
        } else {
          contacts.removeFromGroup(item.getText(), contact);
        }
      }
      refreshNeeded = true;
    }

    contacts.save();
  }
  
  /**
   * Writes and saves the options only; unlike handleSaveAction, it neither refreshes the contact
   * list nor closes the dialog.
   */
  public void Save() {
    keepOptions();
  }
  public static void hideSave() {
    me.btnSave.setVisible(false);
  }

  /**
   * Offers members to add to this group. The first loop resets "listFound" on every contact and
   * sets it to true for each one it offers: contacts that are not groups, not already members and
   * not ignored. The second loop adds friends that pass the same checks and were not already
   * offered, so a friend who is also a contact appears once.
   */
  @FXML
  private void handleAddUserAction(ActionEvent event) {
    MultiComboBox mcb = new MultiComboBox(lblPriority);
    List<Label> lstUsers = new ArrayList<>();
    contacts.AutoSave = false;

    for (String user : contacts) {
      contacts.put(user, "listFound", false);

      // Offer only contacts that are not groups, not yet in this group and not ignored
      if (!contacts.isGroup(user) && !contacts.isInGroup(contact, user) && !contacts.isIgnored(user)) {
        contacts.put(user, "listFound", true);
        Label lblContact = new Label(contacts.getName(user));
        ImageView imgAvatar = new ImageView(new Image(contacts.getAvatar(user), true));
        imgAvatar.setFitHeight(24);
        imgAvatar.setFitWidth(24);
        imgAvatar.setOpacity(.7);
        lblContact.setGraphic(imgAvatar);
        lstUsers.add(lblContact);
      }
    }
    contacts.AutoSave = true;

    for (Friend friend : friends) {
      if (!contacts.isIgnored(friend.name) && !contacts.isInGroup(contact, friend.name) && !contacts.getBoolean(friend.name, "listFound")) {
        Label lblContact = new Label(friend.name);
        ImageView iView = new ImageView(new Image(contacts.getAvatar(friend.name), true));
        iView.setOpacity(.7);
        lblContact.setGraphic(iView);
        lstUsers.add(lblContact);
      }
    }

    Collections.sort(lstUsers, new NameComparator());
    mcb.setDataList(lstUsers);
    // Here the group is the first argument and each selected label text is the member, the reverse
    // of handleNewListAction. The members list is then redisplayed and saved once.
    mcb.setOnClose(follow -> {
      List<Label> lstSelected = mcb.getSelectedData();
      contacts.AutoSave = false;
      for (Label sel : lstSelected) {
        contacts.addToGroup(contact, sel.getText());
        contacts.put(sel.getText(), "1", true);
      }
      displayUsers();
      contacts.save();
    });
    mcb.Show();
    // Set as soon as the picker opens, whether or not anything is chosen.
    refreshNeeded = true;
  }

  /**
   * Sorts by the label text lowercased; used for both the group popup and the member picker.
   */
  public class NameComparator implements Comparator<Label> {

    @Override
    public int compare(Label t, Label t1) {
      return t.getText().toLowerCase().compareTo(t1.getText().toLowerCase());
    }
  }

  /**
   * initialize enables multiple selection, so every selected member is removed. With nothing
   * selected the method returns before refreshNeeded is set.
   */
  @FXML
  private void handleRemoveUserAction(ActionEvent event) {
    ObservableList<String> selection = lvUsers.getSelectionModel().getSelectedItems();

    // Stop if no user is selected
    String res = selection.isEmpty() ? null : selection.get(0);
    if (res==null) {
      return;
    }
    
    for (String user : selection) {
      contacts.removeFromGroup(contact, user);
    }
    refreshNeeded = true;
    displayUsers();
  }

  /**
   * The label is re-read from contacts after the change, so it shows the stored priority rather
   * than a local count.
   */
  @FXML
  private void handlePriorityUPAction(ActionEvent event) {
    contacts.upPriority(contact);
    lblPriority.setText(String.valueOf(contacts.getPriority(contact)));
    refreshNeeded = true;
  }

  @FXML
  private void handlePriorityDOWNAction(ActionEvent event) {
    contacts.downPriority(contact);
    lblPriority.setText(String.valueOf(contacts.getPriority(contact)));
    refreshNeeded = true;
  }

  /**
   * Shows each member name with a 24-pixel avatar that loads in the background. Null items clear
   * both text and graphic, so a reused cell keeps nothing from its earlier item.
   */
  static class UserCell extends ListCell<String> {

    @Override
    public void updateItem(String item, boolean empty) {
      super.updateItem(item, empty);

      if (item != null) {
        ImageView imgAvatar = new ImageView(new Image(contacts.getAvatar(item), true));
        imgAvatar.setFitHeight(24);
        imgAvatar.setFitWidth(24);
        imgAvatar.setOpacity(.5);
        setText(item);
        setGraphic(imgAvatar);
      } else {
        setText(null);
        setGraphic(null);
      }
    }
  }

  /**
   * Rebuilds the shared users list from the group's "Users" property in sorted token order;
   * lvUsers is bound to that list, so the view updates.
   */
  private void displayUsers() {
    users.clear();
    StringParser sp = contacts.getParser(contact, "Users");
    sp.sort();
    while (sp.hasnext()) {
      users.add(sp.GetToken());
    }
  }

  public static void showNotes() {
    me.tbNotes.getTabPane().getSelectionModel().select(me.tbNotes);
    me.notes.requestFocus();
  }

  /**
   * handleSaveAction closes this stage; if it is never set, null is passed to hideModalMessage.
   */
  public static void setStage(FTStage stg) {
    me.stage = stg;
  }
  
  /**
   * Only re-selects the stored ListToSend, or "<default>" when none is stored; it does not reload
   * fLists.
   */
  public static void refreshList() {
    if (contacts.isProperty(me.contact, "ListToSend")) {
      me.cbLists.getSelectionModel().select(contacts.get(me.contact, "ListToSend"));
    } else {
      me.cbLists.getSelectionModel().select(Main.i18n.tr("<default>"));      
    }
  }

  /**
   * Case-insensitive ordering of the file list names shown in cbLists.
   */
  public static class NameCompare implements Comparator<String> {

    @Override
    public int compare(String file1, String file2) {
      return file1.compareToIgnoreCase(file2);
    }
  }

  @Override
  public void initialize(URL url, ResourceBundle rb) {

    me = this;
    contact = s.CurrentContact;
    Boolean isDefault = contact.equals("#default");

    lblUser.setText(contact);
    // Groups lose the Lists tab and the follow controls, show a group avatar, and list their
    // members with multiple selection. #default further drops the Users and Notes tabs.
    if (contact.startsWith("#")) {
      tbUsers.getTabPane().getTabs().remove(tbLists);  // No "Lists" for groups
      btnFollow.setVisible(false);
      lblFollow.setVisible(false);
      avatar.setImage(new Image(getClass().getResourceAsStream("/garnono/images/groupbig.png")));
      isList = true;
      lblPriority.setText(String.valueOf(contacts.getPriority(contact)));
      lvUsers.setItems(users);
      lvUsers.getSelectionModel().setSelectionMode(SelectionMode.MULTIPLE);

      lvUsers.setCellFactory(view -> new UserCell());
      if (isDefault) {
        tbUsers.getTabPane().getTabs().remove(tbUsers);  // No "Users" / "Priority" for Default group
        tbNotes.getTabPane().getTabs().remove(tbNotes);
        lblUser.setText(Main.i18n.tr("Default Values"));
        avatar.setOpacity(.3);
      } else {
        displayUsers();
      }
    } else {
      // Individual contacts have no Users tab. The button starts as "Following" for friends and
      // otherwise shows the request icon.
      lblFollow.setVisible(false);
      tbUsers.getTabPane().getTabs().remove(tbUsers);  // "Users" table is only for groups
      avatar.setImage(new Image(contacts.getAvatarBig(contact)));
      avatar.setFitHeight(64);
      avatar.setFitWidth(64);

      if (User.isFriend(contact)) {
        btnFollow.setGraphic(followingIcon);
        btnFollow.setText(Main.i18n.tr("Following"));
      } else {
        btnFollow.setGraphic(followRequestIcon);
      }
    }

    fLists.clear();
    // #default gets no "<default>" entry, so the selection at the end of this block finds no match
    // there; the combo is disabled for it anyway.
    if (!isDefault) fLists.add(Main.i18n.tr("<default>"));
    for (FTList list : fileLists) {
      fLists.add(list.getName());
    }
    Collections.sort(fLists, new NameCompare());
    cbLists.setItems(fLists);
    if (contacts.isProperty(contact, "ListToSend")) {
      cbLists.getSelectionModel().select(contacts.get(contact, "ListToSend"));
    } else {
      cbLists.getSelectionModel().select(Main.i18n.tr("<default>"));
    }

    notes.setWrapText(true);
    notes.setText(contacts.get(contact, "notes"));

    if (contacts.isProperty(contact, "allowedBandwidth")) {
      txtBandwidth.setText(contacts.get(contact, "allowedBandwidth"));
    }

    // Only #default keeps two-state boxes, so each of its flags always has a stored value after
    // keepOptions.
    if (!isDefault) {
      chkShowMyRoom.setAllowIndeterminate(true);
      chkDisallowMyFiles.setAllowIndeterminate(true);
      chkSendFiles.setAllowIndeterminate(true);
      chkAllowInvites.setAllowIndeterminate(true);
      chkGrantSlot.setAllowIndeterminate(true);
    } else {
      chkShowMyRoom.setAllowIndeterminate(false);
      chkDisallowMyFiles.setAllowIndeterminate(false);
      chkSendFiles.setAllowIndeterminate(false);
      chkAllowInvites.setAllowIndeterminate(false);
      chkGrantSlot.setAllowIndeterminate(false);
      cbLists.setDisable(true);
    }

    // A missing property shows as indeterminate, except for #default, which reads it with
    // getBoolean.
    if (!isDefault && !contacts.isProperty(contact, "ShowMyRoom")) {
      chkShowMyRoom.setIndeterminate(true);
    } else {
      chkShowMyRoom.setSelected(contacts.getBoolean(contact, "ShowMyRoom"));
    }

    if (!isDefault && !contacts.isProperty(contact, "DisallowMyFiles")) {
      chkDisallowMyFiles.setIndeterminate(true);
    } else {
      chkDisallowMyFiles.setSelected(contacts.getBoolean(contact, "DisallowMyFiles"));
    }

    if (!isDefault && !contacts.isProperty(contact, "SendFiles")) {
      chkSendFiles.setIndeterminate(true);
    } else {
      chkSendFiles.setSelected(contacts.getBoolean(contact, "SendFiles"));
    }

    if (!isDefault && !contacts.isProperty(contact, "AllowInvites")) {
      chkAllowInvites.setIndeterminate(true);
    } else {
      chkAllowInvites.setSelected(contacts.getBoolean(contact, "AllowInvites"));
    }

    if (!isDefault && !contacts.isProperty(contact, "GrantSlot")) {
      chkGrantSlot.setIndeterminate(true);
    } else {
      chkGrantSlot.setSelected(contacts.getBoolean(contact, "GrantSlot"));
    }

    // The list popup is created with auto-hide off, so it is hidden explicitly when the modal
    // closes.
    GarnoNo.setOnClose(() -> {
      if (isListShowing) {
        mcbList.Hide();
      }
    });

    // Give the combo box focus when it is pressed
    cbLists.setOnMousePressed(event -> {
      cbLists.requestFocus();
    });
    }
}
