/*
 * Shows and edits the settings of one chat room. It copies the room's stored settings from the
 * shared Rooms store into form controls and into a contenteditable WebView that edits the welcome
 * message, then writes them back and sends changed settings out over the network. setup(room)
 * fills the form and clears the dirty flags. The op, helper and ban handlers edit the static
 * observable lists and set FDirtyUsers, and edits in the web editor set FDirtyWelcome. save(room)
 * copies everything back only when FNeedSave is set, then sends a tag set trimmed by those flags.
 * The static field me holds the controller instance that the static methods use, so initialize
 * must run first; in private mode, store keys take the form nick:room.
 */
package garnono;

import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.util.HashMap;
import java.util.ResourceBundle;

import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.concurrent.Worker;
import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.fxml.FXML;
import javafx.fxml.FXMLLoader;
import javafx.fxml.Initializable;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.CheckBox;
import javafx.scene.control.CheckMenuItem;
import javafx.scene.control.ColorPicker;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Label;
import javafx.scene.control.ListView;
import javafx.scene.control.MenuButton;
import javafx.scene.control.RadioMenuItem;
import javafx.scene.control.SingleSelectionModel;
import javafx.scene.control.Tab;
import javafx.scene.control.TabPane;
import javafx.scene.control.TextArea;
import javafx.scene.control.TextField;
import javafx.scene.control.Tooltip;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.input.Clipboard;
import javafx.scene.input.ClipboardContent;
import javafx.scene.input.DataFormat;
import javafx.scene.layout.AnchorPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.VBox;
import javafx.scene.paint.Color;
import javafx.scene.web.WebView;

import netscape.javascript.JSObject;

import org.norlenix.core.model.Options;
import org.norlenix.core.model.Rooms;
import org.norlenix.core.model.Status;
import org.norlenix.core.network.Base;
import org.norlenix.core.network.client.FTNChatClient;
import org.norlenix.core.network.client.P2PChatClient;
import org.norlenix.core.others.OSUtils;
import org.norlenix.core.util.Log;
import org.norlenix.core.util.SecureChatKey;
import org.norlenix.core.util.StringParser;
import org.norlenix.core.util.TagValues;
import org.norlenix.core.util.Utils;
import org.norlenix.gui.InputQuery;
import org.norlenix.gui.InputYesNo;
import org.norlenix.gui.Tools;
import org.norlenix.gui.dialogs.EditHTMLDialog;
import org.norlenix.gui.others.Dialog;
import org.norlenix.gui.popup.PopupIcons;

/**
 * FXML Controller class
 */
public class RoomProperties implements Initializable {

    /**
     * Page template for the editor WebView. It loads the stylesheets, jQuery and the editor script
     * whose functions (SetFontSize, sethtml, getcurline, addImage and others) are called through
     * JSEditRun. initialize replaces {HOME} with the home directory, and on non-Windows systems it
     * turns "file:/" into "file:" before loading the page.
     */
    final  String initialEditview = "<html><head><link rel='stylesheet' type='text/css' href='file:/{HOME}/css/style.css'>"
        + "<link rel='stylesheet' type='text/css' href='file:/{HOME}/css/global.css'>"
        + "<script type='text/javascript' src='file:/{HOME}/js/jquery.js'></script>"
        + "<script type='text/javascript' src='file:/{HOME}/js/chateditor.js'></script>"
        + "</head><body contenteditable='true' id='editor'></body></html>";

    /**
     * setup, save and isSetup dereference this field directly, so they require initialize to have
     * run.
     */
    public  static RoomProperties me;  // Needed by many static functions, Only one instance allowed.
    
    /**
     * These lists are bound to the three ListViews in initialize. setup clears and refills them
     * for the shown room, and save serializes them back when FDirtyUsers is set.
     */
    private static final ObservableList<String> ops = FXCollections.observableArrayList();
    private static final ObservableList<String> helpers = FXCollections.observableArrayList();
    /**
     * Holds ban names only. The second field of each stored ban entry is kept in the static map
     * bans under the same name.
     */
    private static final ObservableList<String> banned = FXCollections.observableArrayList();
    /**
     * The toolbar graphics are loaded from classpath resources relative to this class when the
     * controller is constructed.
     */
    final Node imgFont = new ImageView(new Image(getClass().getResourceAsStream("images/style.png")));
    final Node imgEmoticon = new ImageView(new Image(getClass().getResourceAsStream("images/emoticon.png")));
    final Node imgSave = new ImageView(new Image(getClass().getResourceAsStream("images/16save.png")));
    private  PopupIcons popup;
    /**
     * The room name without the nick prefix that private rooms use in the store. The static
     * methods compare their room argument with this name to decide whether a change concerns the
     * room on screen.
     */
    private String FRoom;
    /**
     * Gates save(), which returns at once while this is false and clears it on entry, so one
     * request produces at most one write.
     */
    public Boolean FNeedSave;
    /**
     * When true, save reads the editor HTML into the welcome key and keeps welcome in the outgoing
     * tags. It is set by the editor callbacks, by setWelcome and by the manual save button.
     */
    public Boolean FDirtyWelcome;
    /**
     * When true, save rebuilds opList, helperList and bannedList from the three lists and keeps
     * those keys in the outgoing tags.
     */
    public Boolean FDirtyUsers;

    /**
     * o supplies the user's nick. s holds the runtime state used here: font defaults, the node
     * client, the home directory and the private chat template.
     */
    final Options o = Options.getInstance();
    final Status s = Status.getInstance();
    /**
     * Static so that the static setup, save, setOperator and saveRoomData methods can reach the
     * store.
     */
    static final Rooms rooms = Rooms.getInstance();
    @FXML
    private TextField edTopic;
    @FXML
    private TextField edPassword;
    @FXML
    private CheckBox chkPassword;
    @FXML
    private Label lblKeyError;
    @FXML
    private CheckBox chkAllowOutvites;
    @FXML
    private CheckBox chkAllowLog;
    @FXML
    private CheckBox chkModerated;
    @FXML
    private CheckBox chkMsgsShowWelcome;
    @FXML
    private CheckBox chkMsgsOrderPoints;
    @FXML
    private CheckBox chkSecureDirect;
    @FXML
    private CheckBox chkKeyforAdmins;
    @FXML
    private CheckBox chkKeyAllowInvites;
    @FXML
    private CheckBox chkPrivateTemplate;    
    @FXML
    private TextArea txtKey;
    /**
     * The item order set in initialize must match the index-to-theme mapping in both
     * handleGraphicTheme and setup; the three places change together.
     */
    @FXML
    private ComboBox cbTheme;
    @FXML
    private ListView lvOps;
    @FXML
    private ListView lvHelpers;
    @FXML
    private ListView lvBans;
    @FXML
    private Label lblOwner;
    @FXML
    private Button btnEmoticons;
    @FXML
    private Button btnTransferOwnership;
    @FXML
    private Button btnUpdate;
    @FXML
    private Button btnSave;
    @FXML
    private WebView editView;
    @FXML
    private Button btnDeleteRoom;
    @FXML
    private MenuButton fontMenu;
    @FXML
    private CheckMenuItem chkBold;
    @FXML
    private RadioMenuItem rmItalic;
    @FXML
    private RadioMenuItem rmNormal;
    @FXML
    private RadioMenuItem rmVeryLarge;
    @FXML
    private RadioMenuItem rmLarge;
    @FXML
    private RadioMenuItem rmMedium;
    @FXML
    private RadioMenuItem rmSmall;
    @FXML
    private HBox chatToolbar;    
    @FXML
    private Tab tbKey;    
    @FXML
    private Tab tbMessages;

    
    /**
     * Reselects the radio item for the stored default size s.FontSize. The handlers use it to undo
     * the menu change when a size was applied only to selected text. Sizes other than 14, 16, 20
     * and 24 leave the selection as it is.
     */
    private void markFontSize() {
        switch (s.FontSize) {
        case 14:
            rmSmall.setSelected(true);
            break;
        case 16:
            rmMedium.setSelected(true);
            break;
        case 20:
            rmLarge.setSelected(true);
            break;
        case 24:
            rmVeryLarge.setSelected(true);
            break;
        }
    }

    /**
     * With no text selected, 24 becomes the default size for later typing. With a selection, only
     * the selected text changes and the menu goes back to the stored default. In both cases the
     * size is sent to the editor script.
     */
    @FXML
    private void handleFontVeryLarge(ActionEvent event) {
        if (! isTextSelected()) {
            s.FontSize = 24;
        }
        else {
            markFontSize();
        }
        JSEditRun("SetFontSize('24')");
        editView.requestFocus();
        FocusEditor();
    }

    /**
     * Works like handleFontVeryLarge with size 20.
     */
    @FXML
    private void handleFontLarge(ActionEvent event) {
        if (! isTextSelected()) {
            s.FontSize = 20;
        }
        else {
            markFontSize();
        }
        JSEditRun("SetFontSize('20')");
        editView.requestFocus();
        FocusEditor();
    }

    /**
     * Works like handleFontVeryLarge with size 16.
     */
    @FXML
    private void handleFontMedium(ActionEvent event) {
        if (! isTextSelected()) {
            s.FontSize = 16;
        }
        else {
            markFontSize();
        }
        JSEditRun("SetFontSize('16')");
        FocusEditor();
     }

    /**
     * Works like handleFontVeryLarge with size 14.
     */
    @FXML
    private void handleFontSmall(ActionEvent event) {
        if (! isTextSelected()) {
            s.FontSize = 14;
        }
        else {
            markFontSize();
        }
        JSEditRun("SetFontSize('14')");
        editView.requestFocus();  
        FocusEditor();
    }

    /**
     * The script takes weight 800 as bold and 200 as normal. With a selection, the check item is
     * flipped back so it keeps showing the default weight, while the chosen weight is still
     * applied to the selected text.
     */
    @FXML
    private void handleFontBold(ActionEvent event) {
        Boolean bold;
        bold = ((CheckMenuItem) event.getSource()).isSelected();
        if (! isTextSelected()) {
            s.FontBold = bold;
        }
        else {
            Log.debug("... text was selected");
            ((CheckMenuItem) event.getSource()).setSelected(! bold);
        }
        JSEditRun("SetFontBold('" + (bold ? 800 : 200) + "')");
        FocusEditor();
     }

    /**
     * italic records whether the default style was already italic before this click. With a
     * selection, the menu returns to Normal when the default is not italic, so the menu keeps
     * showing the default rather than the selection's style.
     */
    @FXML
    private void handleFontItalic(ActionEvent event) {
        Boolean italic;
        italic = s.FontStyle.equals("italic");
        if (! isTextSelected()) {
            s.FontStyle = "italic";
        }
        else {
            Log.debug("... text was selected");
            if (! italic) {
                rmNormal.setSelected(true);
            }
        }
        JSEditRun("SetFontStyle('italic')");
        FocusEditor(); 
    }

    /**
     * With a selection, the radio items are set back to match the stored default style, while the
     * script still makes the selected text normal.
     */
    @FXML
    private void handleFontNormal(ActionEvent event) {
        Boolean normal;
        normal = s.FontStyle.equals("normal");
        if (! isTextSelected()) {
            s.FontStyle = "normal";
        }
        else {
            Log.debug("... text was selected");
            if (! normal) {
                rmItalic.setSelected(true);
            }
            else {
                rmNormal.setSelected(true);
            } 
        }
        JSEditRun("SetFontStyle('normal')");
        FocusEditor();
    }

    /**
     * The rainbow effect works on selected text only and is never stored as a default; without a
     * selection the user just gets a notice.
     */
    @FXML
    private void handleFontRainbow(ActionEvent event) {
        if (isTextSelected()) {
            JSEditRun("SetRainbow()");
            FocusEditor();
        }
        else {
            Main.MessageNotify(Main.i18n.tr("Rainbow effect: You must select some text first"), 4.0);
        }
    }

    /**
     * Adds the entered nick to the local list and marks the users dirty so the next save writes
     * opList. For public rooms it also sends message 306 at once with the room prefixed by GO. For
     * example, adding bob in room lobby sends the tokens (own nick, "GOlobby", "bob").
     */
    @FXML
    private void handleAddOp(ActionEvent event) {
        InputQuery.create(Main.i18n.tr("Enter new Op's nickname"), (result, value) -> {
            if (result) {
                ops.add(value);
                me.FDirtyUsers = true;
                if (MyRooms.me.FMode == MyRooms.RoomMode.mPublic) {
                    s.nodeClient.sendMasterMsg(
                        306,
                        StringParser.Tokens(s.getNick(), "GO" + me.FRoom, value)
                    );
                }
            }
        });
    }
    
    /**
     * Removes the first selected op. Public rooms are told at once through message 306 with the
     * prefix TO.
     */
    @FXML
    private void handleRemoveOp(ActionEvent event) {
        String           strUser;
        me.FDirtyUsers = true;
        ObservableList<String> selection = lvOps.getSelectionModel().getSelectedItems();
        if (selection.isEmpty()) return;
        strUser = selection.get(0);
        ops.remove(strUser);
        if (MyRooms.me.FMode == MyRooms.RoomMode.mPublic) {
            s.nodeClient.sendMasterMsg(
                306,
                StringParser.Tokens(s.getNick(), "TO" + me.FRoom, strUser)
            );
        }
    }

    /**
     * Works like handleAddOp for helpers, using the prefix GH.
     */
    @FXML
    private void handleAddHelper(ActionEvent event) {
        InputQuery.create(Main.i18n.tr("Enter Helper's nickname"), (result, value) -> {
            if (result) {
                helpers.add(value);
                me.FDirtyUsers = true;
                if (MyRooms.me.FMode == MyRooms.RoomMode.mPublic) {
                    s.nodeClient.sendMasterMsg(
                        306,
                        StringParser.Tokens(s.getNick(), "GH" + me.FRoom, value)
                    );
                }
            }
        });
    }
    
    /**
     * Works like handleRemoveOp for helpers, using the prefix TH.
     */
    @FXML
    private void handleRemoveHelper(ActionEvent event) {
        String strUser;
        me.FDirtyUsers = true;
        ObservableList<String> selection = lvHelpers.getSelectionModel().getSelectedItems();
        if (selection.isEmpty()) return;
        strUser = selection.get(0);
        helpers.remove(strUser);
        if (MyRooms.me.FMode == MyRooms.RoomMode.mPublic) {
            s.nodeClient.sendMasterMsg(
                306,
                StringParser.Tokens(s.getNick(), "TH" + me.FRoom, strUser)
            );
        }
    }

    /**
     * Adds the nick to banned, and to bans with an empty second field unless an entry already
     * exists. For public rooms it sends message 306 with the prefix BL, the new name and the whole
     * list, each entry written as name,field.
     */
    @FXML
    private void handleBan(ActionEvent event) {
        Main.MessageNotify(Main.i18n.tr("It is more secure to ban a user from inside the chatroom"));
        InputQuery.create(Main.i18n.tr("Enter User to Ban"), (result, strUser) -> {
            if (result) {
            banned.add(strUser);
            bans.putIfAbsent(strUser, "");
            me.FDirtyUsers = true;
            if (MyRooms.me.FMode == MyRooms.RoomMode.mPublic) {
                StringParser sp = new StringParser();
                for (String user : banned) {
                    sp.addToken(user + "," + bans.get(user));
                }
                s.nodeClient.sendMasterMsg(
                    306,
                    StringParser.Tokens(s.getNick(), "BL" + me.FRoom, strUser, sp.toString())
                );
            }
            }
        });
    }
    
    /**
     * Sets both the welcome flag and the save flag so that save writes the current editor content.
     * Private rooms are stored under nick:room.
     */
    @FXML
    private void handleWelcomeSave(ActionEvent event) {
        Log.debug("RoomProperties:  Manually saving: " + FRoom);
        FDirtyWelcome = true ;
        FNeedSave = true;
        if (MyRooms.me.FMode == MyRooms.RoomMode.mPrivate) {
           save(o.User.Nick + ":" + FRoom); 
        }
        else {
           save(FRoom); 
        }
    }

    /**
     * Removes the first selected name from banned, then sends the remaining list for public rooms.
     * The entry in bans stays, but save and the BL message iterate banned, so only names still
     * listed are written.
     */
    @FXML
    private void handleRemoveBan(ActionEvent event) {
        String strUser;
        me.FDirtyUsers = true;
        ObservableList<String> selection = lvBans.getSelectionModel().getSelectedItems();
        Log.debug("Remove Ban, selected: %s, isEmpty: %s", selection.isEmpty() ? null : selection.get(0), selection.isEmpty());
        if (selection.isEmpty()) return;
        strUser = selection.get(0);
        banned.remove(strUser);
        if (MyRooms.me.FMode == MyRooms.RoomMode.mPublic) {
            StringParser sp = new StringParser();
            for (String user : banned) {
                sp.addToken(user + "," + bans.get(user));
            }
            s.nodeClient.sendMasterMsg(
                306,
                StringParser.Tokens(s.getNick(), "BL" + me.FRoom, strUser, sp.toString())
            );
        }
    }

    /**
     * Deleting a public room needs a logged-in node client. After confirmation, public rooms are
     * deleted on the server, and the local entry is removed (under nick:room for private rooms).
     * The store is then saved explicitly with AutoSave off, and MyRooms drops the room from its
     * view.
     */
    @FXML
    private void handleDeleteRoomAction(ActionEvent event) {
        if ((s.nodeClient == null || !s.nodeClient.isLogged()) && (MyRooms.me.FMode == MyRooms.RoomMode.mPublic)) {
            Dialog.showError(Main.i18n.tr("Delete"), Main.i18n.tr("You must be connected to delete public rooms"), lvHelpers.getScene().getWindow());
            return;
        }
        InputYesNo.create(Main.i18n.tr("Are you sure that you want to delete this room permanently?"), result -> {
            if (result) {
                if ((s.nodeClient != null) && (MyRooms.me.FMode == MyRooms.RoomMode.mPublic)) 
                    s.nodeClient.DeletePublicRoom(FRoom);
                rooms.AutoSave = false;
                if (MyRooms.me.FMode == MyRooms.RoomMode.mPublic) {
                    rooms.remove(FRoom);
                }
                else {
                    rooms.remove(o.User.Nick + ":" + FRoom);
                }
                rooms.save();
                MyRooms.deleteRoom();
            }
        });
    }

    /**
     * Transfers ownership to the op selected in the list. On confirmation it sends message 317
     * (room, own nick, new owner) and records locally that this user no longer owns the room. It
     * adds the own nick to the ops if missing, so the former owner appears among the ops written
     * at the next save.
     */
    @FXML
    private void handleTransferOwnership(ActionEvent event) {
        String strUser;
        ObservableList<String> selection = lvOps.getSelectionModel().getSelectedItems();
        if (selection.isEmpty()) return;
        Log.debug("Transfer ownership to: " + selection.get(0));
        strUser = selection.get(0);
        InputYesNo.create(Main.i18n.tr("Are you sure that you want to Transfer ownership to {0}?", strUser),result -> {
            if (result) {
            s.nodeClient.sendMasterMsg(317, StringParser.Tokens(FRoom, s.getNick(), strUser));
            rooms.put(FRoom, "OwnerStatus", false);
            rooms.put(FRoom, "owner", strUser);
            if (! ops.contains(s.getNick())) {
                ops.add(s.getNick());
                FDirtyUsers = true;
            }
            MyRooms.reset();    
            }
        });
        
    }
    
    /**
     * After MyRooms restores the room's data, setup reloads the form from it.
     */
    @FXML
    private void handleRestoreRoom(ActionEvent event) {
        MyRooms.Restore(FRoom);
        setup(FRoom);
    }

    /**
     * Secure-direct mode is offered only for private rooms; in public mode the check is hidden and
     * treated as off. When it is on, the password fields are disabled and the key tab enabled, and
     * the reverse when it is off. setup calls this with a null event to adjust the controls only.
     * A real click also saves under nick:room and refreshes MyRooms.
     */
    @FXML
    private void handleSecureChatCheck(ActionEvent event) {
        boolean blnSelected = chkSecureDirect.isSelected();
        if (MyRooms.me.FMode == MyRooms.RoomMode.mPublic) {
            chkSecureDirect.setVisible(false);
            blnSelected = false;
        }
        else {
            chkSecureDirect.setVisible(true);
        }
        chkPassword.setDisable(blnSelected);
        edPassword.setDisable(blnSelected);
        tbKey.setDisable(! blnSelected);
        if (event != null) {
            FNeedSave = true ;
            save(s.getNick() + ":" + FRoom);
            MyRooms.refresh();
        }
    }

    /**
     * Loads the HTML dialog's FXML relative to the dialog class, gives it the room and the
     * editor's current HTML, and shows it modally. Load failures are only logged.
     */
    @FXML
    private void handleEditWelcomeHTML(ActionEvent event) {
        try {
            AnchorPane root;
            Class obj = Class.forName("org.norlenix.gui.dialogs.EditHTMLDialog");
            root = (AnchorPane) FXMLLoader.load(obj.getResource("EditHTMLDialog.fxml"), Main.i18n.getResources());
            EditHTMLDialog.setup(FRoom, (String) me.JSEditRun("getcurline()"));
            GarnoNo.showModalMessage(root);            
        } catch (IOException | ClassNotFoundException ex) {
            Log.error("Edit HTML (welcome) error: " + ex.getMessage());
        }
    }

    /**
     * Creates a new key for nick:room, including admins when that box is checked, and shows it
     * formatted by displayKey. It also clears the red text, the red tab mark and the error label
     * that setup sets for a key that fails verification.
     */
    @FXML
    private void handleGenerateKey(ActionEvent event) {
        String strRoom = o.User.Nick + ":" + FRoom;
        SecureChatKey key = new SecureChatKey(strRoom);
        String strKey;
        try {
            strKey = key.Generate(strRoom, chkKeyforAdmins.isSelected());
        } catch (Exception ex) {
            Log.error("Error generating key: " + ex.getMessage());
            Main.ErrorNotify(Main.i18n.tr("Error generating key") + ": " + ex.getMessage());
            return;
        }
        txtKey.setText(SecureChatKey.displayKey(strKey));
        txtKey.setStyle("");
        me.markKeyTab(false);
        me.lblKeyError.setVisible(false);
    }

    /**
     * Saves the form first, which only writes when FNeedSave is set, then has SecureChatKey update
     * the existing key. On failure the shown key stays unchanged and an error is shown.
     */
    @FXML
    private void handleUpdateKey(ActionEvent event) {
        String strRoom = o.User.Nick + ":" + FRoom;
        save(strRoom);
        SecureChatKey key = new SecureChatKey(strRoom);
        String strKey;
        try {
            strKey = key.Update(strRoom, chkKeyforAdmins.isSelected());
        } catch (Exception ex) {
            Log.error("Error updating key: " + ex.getMessage());
            Main.ErrorNotify(Main.i18n.tr("Error updating key") + ": " + ex.getMessage());
            return;
        }
        txtKey.setText(SecureChatKey.displayKey(strKey));
        txtKey.setStyle("");
        me.markKeyTab(false);
        me.lblKeyError.setVisible(false);
    }

    /**
     * Copies the key text as shown in the field.
     */
    @FXML
    private void handleCopyKey(ActionEvent event) {
        if (txtKey.getText().isEmpty()) {
            Main.MessageNotify(Main.i18n.tr("Generate a Key first"));
            return;
        }
        Clipboard clipboard = Clipboard.getSystemClipboard();
        ClipboardContent content = new ClipboardContent();
        content.putString(txtKey.getText());
        clipboard.setContent(content);
        Main.MessageNotify(Main.i18n.tr("Key for #{0}  copied to clipboard", FRoom));
    }

    /**
     * Stores the theme name for the selected index straight into the store, without setting
     * FNeedSave. For example, index 3 stores midnightdream. Index -1 (no selection) or any index
     * above 12 stores nothing.
     */
    @FXML
    private void handleGraphicTheme(ActionEvent event) {
        String strRoom = FRoom;
        if (MyRooms.me.FMode == MyRooms.RoomMode.mPrivate) {
            strRoom = o.User.Nick + ":" + strRoom;
        }
        int sel = cbTheme.getSelectionModel().getSelectedIndex();        
        switch (sel) {
            case 0:
                rooms.put(strRoom, "Theme", "messages");
                break;
            case 1:
                rooms.put(strRoom, "Theme", "bettygrey");
                break;
            case 2:
                rooms.put(strRoom, "Theme", "fxPro");
                break;
            case 3:
                rooms.put(strRoom, "Theme", "midnightdream");
                break;
            case 4:
                rooms.put(strRoom, "Theme", "bluesteel");
                break;
            case 5:
                rooms.put(strRoom, "Theme", "bronze");
                break;
            case 6:
                rooms.put(strRoom, "Theme", "daybreak");
                break;
            case 7:
                rooms.put(strRoom, "Theme", "blueberry");
                break;
            case 8:
                rooms.put(strRoom, "Theme", "bluepill");
                break;
            case 9:
                rooms.put(strRoom, "Theme", "newmexico");
                break;
            case 10:
                rooms.put(strRoom, "Theme", "zigzag");
                break;
            case 11:
                rooms.put(strRoom, "Theme", "zigzagdark");
                break;
            case 12:
                rooms.put(strRoom, "Theme", "jailbreak");
                break;
            default:
                break;
        }
        Log.debug("RoomProperties: selected theme: " + rooms.get(strRoom, "Theme"));
    }

    /**
     * The popup and its selection callback are created in setupIcons.
     */
    @FXML
    private void handleEmoticonsAction(ActionEvent event) {
        popup.Show(btnEmoticons);
    }

    /**
     * Switches to the first tab of the pane that holds the key tab. It does nothing before
     * initialize has set me.
     */
    public static void selectGeneral() {
        if (me == null) return;
        TabPane tabs = me.tbKey.getTabPane();
        SingleSelectionModel<Tab> selectionModel = tabs.getSelectionModel();
        selectionModel.select(tabs.getTabs().get(0));
    }

    /**
     * A null result or an empty string counts as no selection. JSEditRun already turns script
     * errors into null, so this catch only sees a result that is not a String.
     */
    private Boolean isTextSelected() {
        String selected;
        try {
            selected = (String) JSEditRun("getSelectedhtml()");
        } catch (Exception e) {
            return false;
        }
        if (selected == null) return false;
        return ! selected.isEmpty();
    }

    /**
     * Counts "/emoticons/" in the given HTML, or in the editor's current content when given null.
     * Above 100 it sets the script flag closepaste to true and returns true to reject; otherwise
     * it clears the flag. For example, 101 images return true and 100 return false.
     */
    public Boolean checkemoticons(String html) {
        if (html == null) html = (String) JSEditRun("getcurline()");
        int nEmoticons = Utils.countTimes("/emoticons/", html);
        if (nEmoticons > 100) {
            JSEditRun("closepaste=true;");
            return true;
        }
        JSEditRun("closepaste=false;");
        return false;
    }

    /**
     * Waits 0.2 seconds through Tools.delayRun, then focuses the WebView node and the element with
     * id content inside the page.
     */
    public void FocusEditor() {
        Tools.delayRun(0.2, ()-> {
            editView.requestFocus();
            JSEditRun("document.getElementById('content').focus()");
        });
    }

    /**
     * Expects the tab's own style class at index 0 and "red" as the only possible second class.
     * Marking adds red only while there are fewer than two classes, and unmarking removes index 1.
     * Any other extra style class on the tab would be removed instead.
     */
    private void markKeyTab(boolean blnMark) {
        if (blnMark) {
            if (me.tbKey.getStyleClass().size() < 2) me.tbKey.getStyleClass().add("red");
        }
        else {
            if (me.tbKey.getStyleClass().size() > 1) me.tbKey.getStyleClass().remove(1);
        }
    }

    /**
     * Adds or removes one user in the stored list chosen by nList: 1 is opList, 2 helperList, 3
     * bannedList; any other value changes nothing. It works on the store directly, so it also
     * updates rooms not on screen, and it reloads the form only when strRoom equals the shown
     * room's plain name.
     */
    public static void setOperator(String strUser, String strRoom, int nList, Boolean value) {
        String current = "";
        if (me != null) current = me.FRoom;
        switch (nList) {
            case 1:     // op Set
                StringParser opList = new StringParser(rooms.get(strRoom, "opList"));
                Log.debug("Updating operators in #%s (current: %s) for %s, list=%s", strRoom, current, strUser, opList);
                if (value) {
                    opList.addToken(strUser);
                }
                else {
                    opList.delToken(strUser);
                }
                rooms.put(strRoom, "opList", opList.toString());
                break;
            case 2:     // Helpers Set
                StringParser helpList = new StringParser(rooms.get(strRoom, "helperList"));
                Log.debug("Updating helpers in #%s (current: %s) for %s, list=%s", strRoom, current, strUser, helpList);
                if (value) {
                    helpList.addToken(strUser);
                }
                else {
                    helpList.delToken(strUser);
                }
                rooms.put(strRoom, "helperList", helpList.toString());
                break;
            case 3:     // BANS Set
                StringParser banList = new StringParser(rooms.get(strRoom, "bannedList"));
                Log.debug("Updating BANS in #%s (current: %s) for %s, list=%s", strRoom, current, strUser, banList);
                if (value) {
                    banList.addToken(strUser);
                }
                else {
                    banList.delToken(strUser);
                }
                rooms.put(strRoom, "bannedList", banList.toString());
                break;
        }
        if ((me != null) && strRoom.equals(me.FRoom)) {
            RoomProperties.setup(strRoom);
        }
    }    

    /**
     * Returns false when no room has been set up yet; me itself must not be null.
     */
    public static boolean isSetup(String strRoom) {
        return (me.FRoom == null) ? false : me.FRoom.equals(strRoom);
    }

    /**
     * Reloads the shown room from the store; it does nothing before initialize or before the first
     * setup.
     */
    public static void refresh() {
        if ((me != null) && (me.FRoom !=null)) {
            RoomProperties.setup(me.FRoom);
        }
    }

    /**
     * Acts only when strRoom is the shown room. It marks the welcome dirty so a later save stores
     * it, cleans the HTML through Utils.toSafeHtml, and loads it into the editor inside a
     * JavaScript template string. If cleaning fails, the user is notified and the editor keeps its
     * content.
     */
    public static void setWelcome(String strRoom, String strHTML) {
        Log.debug("RoomProperties::setWelcome  HTML for : %s", strRoom);
        if ((me != null) && strRoom.equals(me.FRoom)) {
            me.FDirtyWelcome = true;
            try {
                strHTML = Utils.toSafeHtml(strHTML);
            } catch (Exception ex) {
                Main.ErrorNotify(ex.getMessage());
                return;
            }
            me.JSEditRun("sethtml(`" + strHTML + "`)");
        }
        
    }

    /**
     * Makes strRoom the shown room and copies every stored property into the controls. FRoom keeps
     * the plain name, while store lookups use nick:room in private mode. The dirty flags are
     * cleared first so that loading does not count as an edit. It ends by loading the welcome HTML
     * and calling handleSecureChatCheck(null) to set which controls are enabled.
     */
    public static void setup(String strRoom) {
        final Options o = Options.getInstance();
        final Status s = Status.getInstance();
        me.FRoom = strRoom;
        if (MyRooms.me.FMode == MyRooms.RoomMode.mPrivate) {
            strRoom = o.User.Nick + ":" + strRoom;
        }
        Log.debug("RoomProperties::setup  loading : %s", strRoom); 
        me.FNeedSave = false;
        me.FDirtyWelcome = false;
        me.FDirtyUsers = false;
        // Delete is shown to owners and for private rooms; transfer is shown to owners only.
        me.btnDeleteRoom.setVisible(rooms.getBoolean(strRoom, "OwnerStatus") || (rooms.getBoolean(strRoom, "Private") ) );
        me.btnTransferOwnership.setVisible(rooms.getBoolean(strRoom, "OwnerStatus"));
        me.edTopic.setText(rooms.get(strRoom, "topic"));
        me.chkPassword.setSelected(rooms.getBoolean(strRoom, "passworded"));
        me.edPassword.setText(rooms.get(strRoom, "password"));        
        me.chkAllowOutvites.setSelected(rooms.getBoolean(strRoom, "allowOutvites"));
        me.chkAllowLog.setSelected(rooms.getBoolean(strRoom, "allowLog"));
        me.chkModerated.setSelected(rooms.getBoolean(strRoom, "Moderated"));
        me.chkMsgsShowWelcome.setSelected(rooms.getBoolean(strRoom, "MsgsShowWelcome"));
        me.chkMsgsOrderPoints.setSelected(rooms.getBoolean(strRoom, "MsgsOrderPoints"));
        me.lblOwner.setText(rooms.get(strRoom, "owner"));
        me.txtKey.setEditable(false);
        me.chkPrivateTemplate.setVisible(MyRooms.me.FMode == MyRooms.RoomMode.mPrivate);
        // Checked when this store key, with its prefix, is the current private chat template.
        me.chkPrivateTemplate.setSelected(strRoom.equals(s.PrivateChatTemplate));
        String strKey = rooms.get(strRoom, "key");

        // Reverse of the mapping in handleGraphicTheme. The name "messages", or any unknown name,
        // selects index 0.
        switch (rooms.get(strRoom, "Theme")) {
            case "bettygrey":
                me.cbTheme.getSelectionModel().select(1);
                break;
            case "fxPro":
                me.cbTheme.getSelectionModel().select(2);
                break;
            case "midnightdream":
                me.cbTheme.getSelectionModel().select(3);
                break;
            case "bluesteel":
                me.cbTheme.getSelectionModel().select(4);
                break;
            case "bronze":
                me.cbTheme.getSelectionModel().select(5);
                break;
            case "daybreak":
                me.cbTheme.getSelectionModel().select(6);
                break;
            case "blueberry":
                me.cbTheme.getSelectionModel().select(7);
                break;
            case "bluepill":
                me.cbTheme.getSelectionModel().select(8);
                break;
            case "newmexico":
                me.cbTheme.getSelectionModel().select(9);
                break;
            case "zigzag":
                me.cbTheme.getSelectionModel().select(10);
                break;
            case "zigzagdark":
                me.cbTheme.getSelectionModel().select(11);
                break;
            case "jailbreak":
                me.cbTheme.getSelectionModel().select(12);
                break;
            default:
                me.cbTheme.getSelectionModel().select(0);
                break;
        }
        me.txtKey.setText(SecureChatKey.displayKey(strKey));
        // For secure-direct rooms the stored key is verified. On failure the key text and tab turn
        // red, Update is disabled and the verifier's error is shown; on success those marks are
        // cleared.
        if (rooms.getBoolean(strRoom, "SecureDirect")) {
            if (! SecureChatKey.Verify(strKey) ) {
                me.txtKey.setStyle("-fx-text-fill: red;");
                me.markKeyTab(true);
                me.btnUpdate.setDisable(true);
                me.lblKeyError.setText(SecureChatKey.error);
                me.lblKeyError.setVisible(true);
            }
            else {
                me.txtKey.setStyle("");
                me.btnUpdate.setDisable(false);
                me.markKeyTab(false);
                me.lblKeyError.setVisible(false);
            }
        }
        else{
            me.markKeyTab(false);
        }
        me.chkKeyforAdmins.setSelected(rooms.getBoolean(strRoom, "keyIncludeAdmins"));
        me.chkKeyAllowInvites.setSelected(rooms.getBoolean(strRoom, "keyAllowInvites"));
        me.tbMessages.setDisable(rooms.getBoolean(strRoom, "Private"));
        me.chkSecureDirect.setSelected(rooms.getBoolean(strRoom, "SecureDirect"));
        ops.clear();
        StringParser sp = new StringParser(rooms.get(strRoom, "opList"));
        while (sp.hasnext()) {
            if (! sp.CopyToken().equals("<none>")) {
                ops.add(sp.GetToken());
            }
            else {
                sp.GetToken();
            }
        }
        helpers.clear();
        sp = new StringParser(rooms.get(strRoom, "helperList"));
        while (sp.hasnext()) {
            if (! sp.CopyToken().equals("<none>")) {
                helpers.add(sp.GetToken());
            }
            else {
                sp.GetToken();
            }
        }
        banned.clear();
        bans.clear();
        sp = new StringParser(rooms.get(strRoom, "bannedList"));
        while (sp.hasnext()) {
            StringParser ban = new StringParser(sp.GetToken());
            String strBanned = ban.GetToken(',');
            if (! strBanned.equals("<none>")) {
                banned.add(strBanned);
                bans.put(strBanned, ban.GetToken());
            }
        }
        String strWelcome = Tools.PrepareText(rooms.get(strRoom, "welcome"));
        String home = s.homedir + "home/img/emoticons/";
        home = home.replace("\\", "/");
        if (! OSUtils.isWindows()) {strWelcome = strWelcome.replace("file:///", "file:");}
        strWelcome = strWelcome.replace("{HOME}", home);
        // The prepared HTML is passed inside single quotes to the script's sethtml, and the editor
        // is focused afterwards.
        me.JSEditRun("sethtml('" + strWelcome + "')");
        me.editView.requestFocus();
        me.JSEditRun("document.getElementById('content').focus()");
        me.handleSecureChatCheck(null);
    }
    
    /**
     * The caller passes the full store key, so it adds the nick: prefix for private rooms itself.
     * Every form field is written with AutoSave off and the store is saved once afterwards. The
     * outgoing part then depends on the dirty flags, which are cleared at the end.
     */
    public static void save(String strRoom) {
        if (! me.FNeedSave) return;
        me.FNeedSave = false;
        final Options o = Options.getInstance();
        final Status s = Status.getInstance();
        Log.debug("RoomProperties:save  Saving room properties.. for #%s, DirtyUsers=%s, DirtyWelcome=%s", strRoom, me.FDirtyUsers, me.FDirtyWelcome);
        rooms.AutoSave = false;
        rooms.put(strRoom, "topic", me.edTopic.getText());
        rooms.put(strRoom, "passworded", me.chkPassword.isSelected());
        rooms.put(strRoom, "password", me.edPassword.getText());        
        rooms.put(strRoom, "allowOutvites", me.chkAllowOutvites.isSelected());
        rooms.put(strRoom, "allowLog", me.chkAllowLog.isSelected());
        rooms.put(strRoom, "Moderated", me.chkModerated.isSelected());
        rooms.put(strRoom, "MsgsShowWelcome", me.chkMsgsShowWelcome.isSelected());
        rooms.put(strRoom, "MsgsOrderPoints", me.chkMsgsOrderPoints.isSelected());
        rooms.put(strRoom, "SecureDirect", me.chkSecureDirect.isSelected());
        rooms.put(strRoom, "keyIncludeAdmins", me.chkKeyforAdmins.isSelected());
        rooms.put(strRoom, "keyAllowInvites", me.chkKeyAllowInvites.isSelected());
        // Checking the box makes this room the template. Unchecking it clears the template only
        // when this room was the template.
        if (me.chkPrivateTemplate.isSelected()) {
            s.PrivateChatTemplate = strRoom;
        }
        else if (s.PrivateChatTemplate.equals(strRoom)) {
            s.PrivateChatTemplate = "";
        }
        if (me.FDirtyUsers) {
            StringParser sp = new StringParser();
            for (String op : ops) {
                sp.addToken(op);
            }
            if (sp.toString().isEmpty()) {
                rooms.put(strRoom, "opList", "<none>");
            }
            else {
                rooms.put(strRoom, "opList", sp.toString());
            }
            sp.clear();
            for (String user : helpers) {
                sp.addToken(user);
            }
            rooms.put(strRoom, "helperList", sp.toString());
            sp.clear();
            for (String user : banned) {
                sp.addToken(user + "," + bans.get(user));
            }
            if (sp.toString().isEmpty()) {
                rooms.put(strRoom, "bannedList", "<none>");
            }
            else {
                rooms.put(strRoom, "bannedList", sp.toString());
            }
        }
            
        if (me.FDirtyWelcome) {
            String strWelcome = (String) me.JSEditRun("getcurline()");
            strWelcome = strWelcome.replace("\u200B", "");   // Eliminate invisible character bug before saving !!!!
            String home = s.homedir + "home/img/emoticons/";
            home = home.replace("\\", "/");
            strWelcome = strWelcome.replace(home, "{HOME}");
            if (! OSUtils.isWindows()) {strWelcome = strWelcome.replace("file:", "file:///"); }
            rooms.put(strRoom, "welcome", strWelcome);
        }
        rooms.save();
        // The outgoing tags are the room's stored tags, always without key. The three lists are
        // dropped unless the users are dirty, and welcome is dropped unless the welcome is dirty.
        TagValues tags = new TagValues(rooms.getTags(strRoom));
        tags.remove("key");
        if (! me.FDirtyUsers) {
            tags.remove("opList");
            tags.remove("helperList");
            tags.remove("bannedList");
        }
        if (! me.FDirtyWelcome) {
            tags.remove("welcome");
        }
        // For rooms that are not secure-direct, private rooms send the tags through the room's FTN
        // chat client. Public rooms send them to the node client when it is logged in.
        if (rooms.getBoolean(strRoom, "SecureDirect") == false) {
            String strChannel = strRoom;
            if (MyRooms.me.FMode == MyRooms.RoomMode.mPrivate) {
                FTNChatClient chatclient = (FTNChatClient) FTNChatClient.GetChatClient(strRoom);
                if (chatclient != null) {
                    Log.debug("RoomProperties::save  sending room data to ChatServer for private room: %s", strRoom);
                    chatclient.PrivateRoomSettings(strChannel, tags.toString());
                }        
            }
            else {
                if ((s.nodeClient != null) && s.nodeClient.isLogged()) {
                    Log.debug("RoomProperties::save  sending room data to FTN for %s", strChannel);
                    s.nodeClient.RoomSettings(strChannel, tags.toString());
                    // If a chat client exists for the public room, an OPMO control message is also
                    // sent and fed into local handling through ChatMessageArrived. It carries the
                    // topic, the mode letters, the stored password and the theme; for example,
                    // outvites and log both checked give the mode "il".
                    FTNChatClient chatclient = (FTNChatClient) FTNChatClient.GetChatClient(strRoom);
                    if (chatclient != null) {
                        String strMode = (me.chkAllowOutvites.isSelected() ? "i" : "") + (me.chkAllowLog.isSelected() ? "l" : "");
                        String strData = StringParser.Tokens("OPMO", "", me.edTopic.getText(), strMode,
                            rooms.get(strRoom, "password"), rooms.get(strRoom, "Theme"));
                        String strHeader = StringParser.Tokens(strRoom, "CTRL", o.User.Nick);
                        chatclient.SendChatMsg(strHeader, strData);
                        chatclient.ChatMessageArrived(strHeader + StringParser.CH_LINE + strData);                            
                    }
                }
            }
            // Rooms that are not private are also posted to the message wall web service on a
            // background thread. Flags are M, W, P and K; for example, moderated plus password
            // gives "MK". Admins are written as ",op1,op2,owner,". The password is cut to 16
            // characters, and U+00B4 in the welcome becomes an apostrophe.
            if (! rooms.getBoolean(strRoom, "Private") ) {
                String sFlags = (me.chkModerated.isSelected() ? "M" : "") + (me.chkMsgsShowWelcome.isSelected() ? "W" : "") +
                        (me.chkMsgsOrderPoints.isSelected() ? "P" : "") + (me.chkPassword.isSelected() ? "K" : "");
                String sMsgAdmins = ",";
                for (String op : ops) {
                    sMsgAdmins += op + ",";
                }
                sMsgAdmins += rooms.get(strRoom, "owner") + ",";
                String sMsgAdmins2= sMsgAdmins;
                Log.debug("RoomProperties::save:  sending room data to FT-Wall for %s, Flags=%s", strRoom, sFlags);
                Utils.RunInThread(() -> {
                    String sResult;
                    String strPass = rooms.get(strRoom, "password");
                    // For example, a 20-character password is sent as its first 16 characters.
                    if (strPass.length() > 16) {
                        strPass = strPass.substring(0, 16);
                    }
                    sResult = Utils.webPostRequest(Utils.webURL("https://chatwall.example/wall/index.php/websvc/setRoomData"),
                        "nombre", o.User.Nick, "auth", s.WallAuth,
                        "room", strChannel, "admins", sMsgAdmins2,
                        "flags", sFlags, "welcome", rooms.get(strRoom, "welcome").replace("\u00b4", "'"), "css", rooms.get(strRoom, "Theme"),
                        "key", strPass); 
                    if (!sResult.equals("OK!")) {
                        Log.error("RoomProperties::save >>>>>>>>>>>>> Error saving message WALL properties: " + sResult);
                    }
                });
            }
        }
        else {
            // Secure-direct rooms send only to the P2P chat client, as request 327 with User and
            // Room added to the tags; the node client and the wall are skipped.
            P2PChatClient chatclient = (P2PChatClient) P2PChatClient.GetChatClient(strRoom);
            if (chatclient != null) {
                Log.debug("RoomProperties::save  sending room data to P2P chatserver for %s, data=%s", strRoom, tags.toString());
                tags.add("User", s.getNick());
                tags.add("Room", strRoom );
                chatclient.sendRequest(327, tags);
            } 
        }
        
        Log.debug("RoomProperties::save END");
        // The flags are cleared only after sending, because they decide which tags go out above.
        me.FDirtyWelcome = false;
        me.FDirtyUsers = false;
    }

    /**
     * Parses a server record whose tokens come in a fixed order: room, owner, topic, mode letters,
     * password, ops, helpers, bans, welcome. The mode letters map as follows: k passworded, i
     * outvites, n moderated, w show welcome. Each comma-separated list is rebuilt as a
     * StringParser token list, and OwnerStatus is true when the owner is the own nick.
     */
    public static void saveRoomData(String strData) {
        StringParser sp = new StringParser(strData);
        String strRoom = sp.GetToken();
        final Status s = Status.getInstance();
        rooms.AutoSave = false;
        String strOwner = sp.GetToken();
        rooms.put(strRoom, "owner", strOwner);
        rooms.put(strRoom, "OwnerStatus", strOwner.equals(s.getNick()));
        rooms.put(strRoom, "topic", sp.GetToken());
        String sMode = sp.GetToken();
        rooms.put(strRoom, "passworded", Base.isMode(sMode, "k"));
        rooms.put(strRoom, "password", sp.GetToken());
        rooms.put(strRoom, "allowOutvites", Base.isMode(sMode, "i"));
        rooms.put(strRoom, "Moderated", Base.isMode(sMode, "n"));
        rooms.put(strRoom, "MsgsShowWelcome", Base.isMode(sMode, "w"));
        StringParser list = new StringParser(sp.GetToken());
        // Putting a comma before the list text and searching for ",nick," matches whole names
        // only. For example, the list "alice,bob," gives ",alice,bob,", which holds ",bob," but
        // not ",bo,".
        rooms.put(strRoom, "OpStatus", ("," + list.toString()).contains("," + s.getNick() + ","));
        StringParser users = new StringParser();
        while (list.hasnext(',')) {
            users.addToken(list.GetToken(','));
        }
        rooms.put(strRoom, "opList", users.toString());
        users.clear();
        list.SetData(sp.GetToken());
        while (list.hasnext(',')) {
            users.addToken(list.GetToken(','));
        }
        rooms.put(strRoom, "helperList", users.toString());
        users.clear();
        list.SetData(sp.GetToken());
        while (list.hasnext(',')) {
            users.addToken(list.GetToken(','));
        }
        rooms.put(strRoom, "bannedList", users.toString());
        rooms.put(strRoom, "welcome", sp.GetToken());
    }

    /**
     * Posts the room's stored opList to the message wall web service on a background thread, and
     * logs any reply other than "OK!".
     */
    public static void SaveAdminsInWall(String strRoom) {
        final Options o = Options.getInstance();
        final Status s = Status.getInstance();
        
        Utils.RunInThread(() -> {
            String sResult = 
                Utils.webPostRequest(Utils.webURL("https://chatwall.example/wall/index.php/websvc/setRoomAdmins"),
                    "nombre", o.User.Nick, "auth", s.WallAuth,
                    "room", strRoom, "admins", rooms.get(strRoom, "opList")
                );
            if (! sResult.equals("OK!")){
                Log.error("RoomProperties::SaveAdminsInWall  >>>>>>>>>>>>> Error saving message WALL admins: " + sResult);                    
            }
        });
    }
    
    /**
     * Runs JavaScript in the editor page and returns its result. Any exception gives null, so
     * callers cannot tell a failed script from a null result.
     */
    private Object JSEditRun(String strCode) {
        try {
            return editView.getEngine().executeScript(strCode);     
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Pushes the stored default size, weight, style and color into the script's saved variables,
     * then calls SetInitialFont. It then syncs the check and radio items, ignoring any exception.
     * initialize schedules it 0.2 seconds after the page loads.
     */
    private void setupFont() {
        JSEditRun("savedSize=" + s.FontSize);
        JSEditRun("savedBold=" + (s.FontBold ? 800 : 200)) ;
        JSEditRun("savedStyle='" + s.FontStyle + "'");
        JSEditRun("savedcolor='" + s.FontColor + "'");
        JSEditRun("SetInitialFont()");

        try {
           chkBold.setSelected(s.FontBold);
           rmItalic.setSelected(s.FontStyle.equals("italic"));
           switch (s.FontSize) {
            case 14:
                rmSmall.setSelected(true);
                break;
            case 16:
                rmMedium.setSelected(true);
                break;
            case 20:
                rmLarge.setSelected(true);
                break;
            case 24:
                rmVeryLarge.setSelected(true);
                break;
            }
        } catch (Exception e) {
        }
    }

    /**
     * Registers the callback for an emoticon chosen in the popup; nothing is inserted once the
     * editor holds more than 100. Remote http entries carry a URL and an origin as two tokens and
     * become freezeframe images capped at 600 high. Local entries get {HOME} expanded, and for the
     * sizeable sets (basic/, bonus/, emoji) they are scaled to 20 px with Small font or 24 px with
     * Medium.
     */
    private void setupIcons() {
        popup = new PopupIcons();
        popup.Register((String strURL, String strName) -> {
            Boolean sizeable;
            if (checkemoticons(null)) return; 
            sizeable = strURL.contains("basic/") || strURL.contains("bonus/") || strURL.contains("emoji");
            String home = s.homedir + "home/img/emoticons/";
            home = home.replace("\\", "/");
            strURL = strURL.replace("{HOME}", home);
            if (strURL.toLowerCase().startsWith("http")) {
                StringParser sp = new StringParser(strURL);
                String sURL = sp.GetToken();
                String sOrigin = sp.GetToken();
                String strImg = "<img src=\"" + sURL + "\" class=\"freezeframe\" data-origin=\"" + sOrigin + "\" style=\"max-height:600\" />";
                String script = "addImage ('" + strImg + "')";
                JSEditRun(script);
            }
            else {
                if (rmSmall.isSelected() && sizeable) {
                    JSEditRun("addImage('<img src=\"" + strURL + "\" title=\"" + strName + "\" height=20 width=20>');");
                }
                else if (rmMedium.isSelected() && sizeable) {
                    JSEditRun("addImage('<img src=\"" + strURL + "\" title=\"" + strName + "\" height=24 width=24>');");
                }
                else {
                    JSEditRun("addImage('<img src=\"" + strURL + "\" title=\"" + strName + "\">');");
                }
            }
            editView.requestFocus();
        });
    }

    /**
     * Inserts the picker at index 1 of the toolbar. Its starting value is s.FontColor, or black
     * when that is empty or cannot be parsed.
     */
    private void setupColorPicker() {
        colorPicker.setPrefHeight(35);
        chatToolbar.getChildren().add(1, colorPicker);
        colorPicker.setTooltip(new Tooltip(Main.i18n.tr("Color chooser")));
        colorPicker.setStyle("-fx-color-label-visible: false ;");
        colorPicker.getStyleClass().add("button");
        try {
            if (! s.FontColor.isEmpty()) {
                colorPicker.setValue(Color.web(s.FontColor));
            }
            else {
                colorPicker.setValue(Color.BLACK);
            }    
        } catch (Exception e) {
            colorPicker.setValue(Color.BLACK);
        }
        // With no selection, the picked color becomes the default. With a selection, the picker
        // goes back to the default while the picked color is applied to the selected text only.
        colorPicker.setOnAction(new EventHandler<ActionEvent>() {
            @Override public void handle(ActionEvent t) {
                Color c = colorPicker.getValue();
                String sWebColor = Tools.getWebColor(c);
                if (! isTextSelected()) {
                    System.out.println("New Color's RGB = "+c.getRed()+" "+c.getGreen()+" "+c.getBlue());
                    s.FontColor = sWebColor;
                }
                else {
                   colorPicker.setValue(s.FontColor.isEmpty() ? Color.BLACK : Color.web(s.FontColor)); 
                }
                try {
                     JSEditRun("SetFontColor('" + sWebColor + "')");
                } catch (Exception e) {
                    colorPicker.hide();
                    Log.error("setupColorPicker::onAction javascript error:" + e.getMessage());
               }
               FocusEditor();
            }        
        });
    }

    /**
     * Sets me first so the static methods can work. If the editor script file is missing, it shows
     * a reinstall notice and returns, skipping the rest of the setup including the list bindings
     * and the page load.
     */
    @Override
    public void initialize(URL url, ResourceBundle rb) {
        me = this;
        FNeedSave = false;
        String home = s.homedir + "home";
        File check = new File(home + "/js/chateditor.js");
        if (! check.exists()) {
            VBox sp = new VBox();
            sp.getStyleClass().add("FTDialog");
            sp.setPrefHeight(200);
            sp.setPrefWidth(300);
            sp.getChildren().add(new Label(Main.i18n.tr("Norlenix needs to be re-installed!")));
            sp.getChildren().add(new Label(Main.i18n.tr("Important Files are missing")));
            GarnoNo.showModalMessage(sp);
            return;
        }
        String sInit = initialEditview;
        if (! OSUtils.isWindows()) { sInit = sInit.replace("file:/", "file:"); }
        sInit = sInit.replace("{HOME}", home);
        editView.getEngine().loadContent(sInit);
        edPassword.setPromptText(Main.i18n.tr("Password"));
        cbTheme.getItems().clear();
        cbTheme.getItems().addAll("Default Light", "Bettygrey", "fxPro Dark", "Midnight Dream", "Blue Steel", "Bronze", "Daybreak", "Blueberry", "Blue pill", "New Mexico", "Zig Zag", "Zig Zag Dark", "Jailbreak");
        btnSave.setGraphic(imgSave);
        setupIcons();
        setupColorPicker();
        fontMenu.setGraphic(imgFont);
        
        btnEmoticons.setGraphic(imgEmoticon);
        // Caps the topic at 199 characters; the ignore flag stops the listener from reacting to
        // its own setText. For example, pasting 250 characters leaves the first 199.
        edTopic.textProperty().addListener(new ChangeListener<String>() {   
            private final int MAX_LENGTH = 199;
            private boolean ignore;
            @Override
            public void changed(ObservableValue<? extends String> observableValue, String oldValue, String newValue) {
              if (ignore || (newValue == null)) return;
              if (newValue.length() > MAX_LENGTH) {
                ignore = true;
                edTopic.setText(newValue.substring(0, MAX_LENGTH));
                ignore = false;
              }
            }
        });
        lvOps.setItems(ops);
        lvHelpers.setItems(helpers);
        lvBans.setItems(banned);
        txtKey.setWrapText(false);
        // Once the page has loaded, the JavaApplication instance is set as window.app so the
        // editor script can call checkclipboard, checktext and log. The app field keeps a Java
        // reference to that object, and the font defaults are applied 0.2 seconds later.
        editView.getEngine().getLoadWorker().stateProperty().addListener(
            (ObservableValue<? extends Worker.State> ov, Worker.State oldState, Worker.State newState) -> {
            if (newState == Worker.State.SUCCEEDED) {
                JSObject window = (JSObject) JSEditRun("window");
                app = new JavaApplication();
                window.setMember("app", app);
                Tools.delayRun(0.2, this::setupFont);
            }
        });
        cbTheme.setOnMousePressed((event) -> {
            cbTheme.requestFocus();
        });
    }
    
    
    JavaApplication app;
    /**
     * Inner class whose methods are reached by the editor script through window.app. Because it is
     * an inner class, it reads the outer controller's popup, font items and JSEditRun.
     */
    public class JavaApplication {
        /**
         * Returns true to stop the paste and false to let it go ahead; a clipboard with neither
         * HTML nor plain text stops it. Plain text has its blank or whitespace-only lines removed
         * and is put back on the clipboard. Other HTML, not the app's own clipboard data, is
         * cleaned and put back. The combined content is then checked by checktext.
         */
        public boolean checkclipboard(String text) {
            javafx.scene.input.Clipboard clipboard = javafx.scene.input.Clipboard.getSystemClipboard();
            if ( (clipboard.getContentTypes().contains(javafx.scene.input.DataFormat.HTML) == false ) &&
                 (clipboard.getContentTypes().contains(DataFormat.PLAIN_TEXT) == false ) ){ return true;}
            int nSize;
            String clb;
            if (! clipboard.hasHtml()) {
                clb = (String) clipboard.getContent(DataFormat.PLAIN_TEXT);
                clb = clb.replaceAll("(?m)^[ \t]*\r?\n", "");
                ClipboardContent content = new ClipboardContent();
                content.putString(clb);
                clipboard.setContent(content);
            }
            else {
                clb = (String) clipboard.getContent(DataFormat.HTML);
                // For example, 30000 characters already in the editor plus 3000 pasted gives
                // 33000, which is above the 32768 limit, so the paste is rejected.
                nSize = text.length() + clb.length();
                if (nSize > 32*1024) {
                    Main.ErrorNotify(Main.i18n.tr("Welcome Message size too large: {0} bytes  (Max: 32kb)", nSize), null);
                    return true;
                }
                if (! Main.isFTClipboardData(clb)) {
                    try {
                        clb = Utils.toSafeHtml(clb);
                    } catch (Exception ex) {
                        Main.ErrorNotify(ex.getMessage());
                        return true;
                    }
                    ClipboardContent content = new ClipboardContent();
                    content.putHtml(clb);
                    clipboard.setContent(content);
                }
            }
            return checktext(text + clb, "");
        }
        
        /**
         * Marks the welcome dirty on every call. It rejects content with too many emoticons, more
         * than 10000 text characters or more than 32768 HTML characters, setting closepaste for
         * the script. Otherwise, if the last word plus lastl names a known icon, that word is
         * replaced by the image, the icon is added to the recent list, and the method returns
         * true.
         */
        public boolean checktext(String html, String lastl) {
            RoomProperties.me.FDirtyWelcome = true;
            String stripped = Utils.stripHTML(html);
            String lastWord = Utils.getLastWord(stripped) + lastl;
            String checkWord;
            int nTextSize = stripped.length();
            int nHTMLSize = html.length();
            if (checkemoticons(html) == true) { return true; }
            String imgNode;
            if ((nTextSize > 10000) || (nHTMLSize > 32 * 1024 )) {
                Main.MessageNotify(Main.i18n.tr("Welcome Message size too large: {0} bytes  (Max: 32kb)", nHTMLSize));
                JSEditRun("closepaste=true;");
                return true;
            }
            JSEditRun("closepaste=false;");                
            checkWord = "";
            // A word starting with an underscore needs more than three characters, so "_abc" looks
            // up abc and "_ab" looks up nothing. A word wrapped in colons needs more than two, so
            // ":x:" looks up x.
            if (lastWord.startsWith("_") && lastWord.length() > 3) {
                checkWord = lastWord.substring(1);
            }
            else {
                if (lastWord.startsWith(":") && lastWord.endsWith(":") && lastWord.length()>2) {
                    checkWord = lastWord.substring(1, lastWord.length()-1);
                }
            }
            if (! checkWord.isEmpty()) {
                String strURL = PopupIcons.findIcon(checkWord);
                if (strURL != null) {
                    Boolean sizeable;
                    Log.debug("Icon image found: " + strURL);
                    sizeable = strURL.contains("basic/") || strURL.contains("bonus/") || strURL.contains("emoji");
                    String home = s.homedir + "home/img/emoticons/";
                    home = home.replace("\\", "/");
                    strURL = strURL.replace("{HOME}", home);
                    if (strURL.toLowerCase().startsWith("http")) {
                        String sURL;
                        String sOrigin;
                        StringParser sp = new StringParser(strURL);
                        sURL = sp.GetToken();
                        sOrigin = sp.GetToken();

                        imgNode = "<img src=\"" + sURL + "\" class=\"freezeframe\" title=\"" + checkWord + "\" data-origin=\"" + sOrigin + "\" style=\"max-height:600\" />";
                    }
                    else {
                        // The size choice matches setupIcons, but these tags are self-closed and
                        // carry the shortcut word as their title.
                        if (rmSmall.isSelected() && sizeable) {
                                imgNode = "<img src=\"" + strURL + "\" title=\"" + checkWord + "\" height=20 width=20/>";
                        }
                        else if (rmMedium.isSelected() && sizeable) {
                            imgNode = "<img src=\"" + strURL + "\" title=\"" + checkWord + "\" height=24 width=24/>";
                        }
                        else {
                            imgNode = "<img src=\"" + strURL + "\" title=\"" + checkWord + "\"/>";
                        }
                    }
                    String script = "chatImageReplace('" + lastWord + "','" + imgNode + "')";
                    JSEditRun(script);
                    popup.add2Recent(strURL, checkWord);
                    return true;
                }
            }
            return false;
        }

        /**
         * Lets the editor script write to the debug log.
         */
        public void log(String text) {
            Log.debug("Javascript: " + text);
        }
    }
    
    /**
     * Maps each banned name to the second field of its stored entry. It is static and shared,
     * cleared and refilled by setup.
     */
    static HashMap<String, String> bans = new HashMap<>();
    /**
     * Created in code, not by FXML. Field initializers run at construction, so the picker exists
     * before initialize calls setupColorPicker to insert it into the toolbar.
     */
    private final ColorPicker colorPicker = new ColorPicker();



}
