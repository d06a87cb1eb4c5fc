/*
 * Backs a dialog that collects a room name, a category and an adult flag, and asks the node client
 * to create a public room. initialize fills the shared category list from RoomBrowser, lowercased
 * and without duplicates, and selects "general". CategoryCell draws the entries: top-level
 * categories appear bold with an icon, and subcategories appear indented beneath them. An invalid
 * name leaves the dialog open and shows a message.
 */
package org.norlenix.gui.dialogs;

import garnono.GarnoNo;
import garnono.Main;
import garnono.RoomBrowser;

import java.net.URL;
import java.util.Collections;
import java.util.ResourceBundle;

import javafx.application.Platform;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.event.ActionEvent;
import javafx.event.Event;
import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.scene.control.CheckBox;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Label;
import javafx.scene.control.ListCell;
import javafx.scene.control.TextField;
import javafx.scene.effect.Bloom;
import javafx.scene.effect.Effect;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.text.Font;
import javafx.scene.text.FontWeight;

import org.norlenix.core.model.Status;
import org.norlenix.core.util.StringParser;
import org.norlenix.core.util.Utils;
import org.norlenix.gui.WindowManager;

public class CreateRoomDialog implements Initializable {	

  static Status s = Status.getInstance();
  static CreateRoomDialog me; 
  /**
   * Static and never cleared, so the list lasts across dialogs and setupCategories only appends
   * missing entries.
   */
  private static final ObservableList<String> categories = FXCollections.observableArrayList();
  private final Image imgCat = new Image(getClass().getResourceAsStream("/garnono/images/cat.png"));
  
  @FXML
  private Label lblInfo;
  @FXML
  private CheckBox chkAdult;
  @FXML
  private TextField edtRoom;
  @FXML
  private ComboBox cbCategory;
  @FXML
  private ImageView imgHelp;

  /**
   * Same hover scheme as the other dialogs: opacity in the light theme, otherwise a Bloom wrapped
   * around the existing effect and removed on exit.
   */
  @FXML
  private void handleImageHelpEnter(Event event) {
    if (GarnoNo.isLightTheme()) {
      imgHelp.setOpacity(1);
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
      imgHelp.setOpacity(.8);
    } else {
      Effect ds = ((Bloom) imgHelp.getEffect()).getInput();
      imgHelp.setEffect(ds);
    }
  }

  @FXML
  private void handleHelpContextAction(Event event) {
    WindowManager.getInstance().openHelp("Creatingaroom");
    GarnoNo.hideModalMessage();
  }

  /**
   * The name is trimmed, checked and escaped, so "  Jazz Club " is sent as the escaped "Jazz
   * Club". The adult box adds flag "A", and "general" is sent as an empty category.
   */
  @FXML
  private void handleCreateAction(ActionEvent event) {
    String strRoom = edtRoom.getText().trim();
    String strFlags = "";

    if (!strRoom.isEmpty() && Utils.isValidRoomName(strRoom)) {
      String cat = (String)cbCategory.getValue();
      if (chkAdult.isSelected()) strFlags = "A";
      if (cat.equals("general")) cat = "";
      s.nodeClient.RequestPublicRoomCreation(Utils.escapeString(strRoom), cat, strFlags);
      GarnoNo.hideModalMessage();
    } else {
      lblInfo.setText(Main.i18n.tr("{0} is not a valid room name", strRoom));
    }
  }
  
  @FXML
  private void handleCancelAction(ActionEvent event) {
    GarnoNo.hideModalMessage();
  }
  
  /**
   * A blank item becomes the translated "General" in bold. Otherwise the first backslash-separated
   * token is the heading; if text remains in the parser, its backslashes turn into " -> ", and it
   * is shown indented and light, with no icon. For example, "music\jazz\live" shows "jazz -> live"
   * in proper case.
   */
  class CategoryCell extends ListCell<String> {

    @Override 
    public void updateItem(String item, boolean empty) {
        super.updateItem(item, empty);
        
        if (item != null) {
          setGraphic(new ImageView(imgCat));
          if (item.trim().isEmpty()) {
            setItem(Main.i18n.tr("General"));
            setFont(Font.font("Segoe UI", FontWeight.BOLD, 18));
          } else {
            StringParser sp = new StringParser(item);
            String cat = Main.i18n.tr(Utils.toProperCase(sp.GetToken('\\')));
            String subcat = sp.toString();
            if (!subcat.isEmpty()) {
              subcat = subcat.replace("\\", " -> ");
              cat = "     " + Utils.toProperCase(subcat);
              setFont(Font.font("Segoe UI", FontWeight.LIGHT, 16));
              setGraphic(null);
            } else {
              setFont(Font.font("Segoe UI", FontWeight.BOLD, 18));              
            }
            setText(cat);
          }
        }
    }
  }
  
  private void setupCategories() {
    for (String categorie : RoomBrowser.getCategories()) {
      // Lowercasing before the contains check merges categories that differ only in case; empty
      // names are skipped.
      if (!categories.contains(categorie.toLowerCase()) && !categorie.isEmpty()) {
        categories.add(categorie.toLowerCase());
      }
    }
    Collections.sort(categories);
    cbCategory.setItems(categories);
    cbCategory.setCellFactory(list -> new CategoryCell());
    cbCategory.getSelectionModel().select("general");
    // The button cell uses the same renderer, so the closed combo shows the selection the way the
    // list does.
    cbCategory.setButtonCell(new CategoryCell());
  }
  

  @Override
  public void initialize(URL url, ResourceBundle rb) {
    me = this;
    setupCategories();
    // The focus request runs through Platform.runLater, after initialize returns.
    Platform.runLater(() -> edtRoom.requestFocus());
    lblInfo.setText("");
    
    // Give the combo box focus when it is pressed
    cbCategory.setOnMousePressed(event -> {
      cbCategory.requestFocus();
    });
  }
}
