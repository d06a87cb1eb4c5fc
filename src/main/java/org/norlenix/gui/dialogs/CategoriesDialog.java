/*
 * Edits the category-to-extensions map shown in a two-column editable table. initialize copies
 * s.categories into a local observable list bound to the table, and cell edits are committed into
 * those Category objects. The status is changed only when the static Save calls keepOptions, which
 * rebuilds s.categories from the table rows; the Save button itself only closes the dialog. A red
 * warning label is visible while any cell is being edited.
 */
package org.norlenix.gui.dialogs;

import garnono.GarnoNo;
import garnono.Main;

import java.net.URL;
import java.util.ResourceBundle;

import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.scene.control.Label;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.control.cell.PropertyValueFactory;
import javafx.scene.control.cell.TextFieldTableCell;

import org.norlenix.core.model.Status;
import org.norlenix.gui.Category;

public class CategoriesDialog implements Initializable {

    private final Status s = Status.getInstance();
    /**
     * Working copy shown in the table; added and deleted rows live only here until Save.
     */
    private final ObservableList<Category> categories = FXCollections.observableArrayList();
    /**
     * Set in initialize so the static Save can reach the instance.
     */
    public static CategoriesDialog me;

    @FXML
    private TableView tvCategories;
    @FXML
    private TableColumn tcCategory;
    @FXML
    private TableColumn tcExtensions;
    @FXML
    private Label lblWarning;


    @FXML
    private void handleSaveAction(ActionEvent event) {
        // Closes without storing; the edits reach the status only through Save.
        GarnoNo.hideModalMessage();
    }

    /**
     * allows external event to save setting: stores the edited
     * categories into the status object
     */
    public static void Save(){
        // Requires initialize to have run, since me is null before that.
        me.keepOptions();
    }

    /**
     * updates the status list of category<>extension of files
     */
    private void keepOptions() {
        // Cleared first so that deleted rows disappear; entries are re-added in table order.
        s.categories.clear();
        for (Category cat : categories) {
            s.categories.add(cat.getName(), cat.getExtensions());
        }

    }

    @FXML
    private void handleAddAction(ActionEvent event) {
        // New rows start with a translated placeholder name and no extensions.
        categories.add(new Category(Main.i18n.tr("NEW"), ""));
    }

    @FXML
    private void handleDeleteAction(ActionEvent event) {
        // Only the first selected row is removed; with nothing selected the action does nothing.
        ObservableList<Category> selection = tvCategories.getSelectionModel().getSelectedItems();
        if (selection.isEmpty()) {
            return;
        }
        Category cat = selection.get(0);
        categories.remove(cat);
    }

    @Override
    public void initialize(URL url, ResourceBundle rb) {
        me = this;
        tvCategories.setEditable(true);

        // populate with data
        for (String cat : s.categories) {
            // Each category name is paired with its extensions looked up from the status map.
            categories.add(new Category(cat, s.categories.get(cat)));
        }

        // initialize collumns and put events
        tcCategory.setCellValueFactory(
                new PropertyValueFactory<Category, String>("name"));
        tcExtensions.setCellValueFactory(
                new PropertyValueFactory<Category, String>("extensions"));

        // Text-field cells make the column editable; a commit writes the new value into the
        // Category at the edited row.
        tcCategory.setCellFactory(TextFieldTableCell.forTableColumn());
        tcCategory.setOnEditCommit(new EventHandler<TableColumn.CellEditEvent<Category, String>>() {
            @Override
            public void handle(TableColumn.CellEditEvent<Category, String> t) {
                t.getTableView().getItems().get(t.getTablePosition().getRow()).setName(t.getNewValue());
                lblWarning.setVisible(false);
            }
        });
        // The warning appears when editing starts and is hidden again on commit or cancel.
        tcCategory.setOnEditStart((t) -> {
            lblWarning.setVisible(true);
        });
        // Reuses the category column's handler, so it must come after that handler has been set;
        // the same holds for the cancel handler below.
        tcExtensions.setOnEditStart(tcCategory.getOnEditStart());
        tcCategory.setOnEditCancel((t) -> {
            lblWarning.setVisible(false);
        });
        tcExtensions.setOnEditCancel(tcCategory.getOnEditCancel());
        tcExtensions.setCellFactory(TextFieldTableCell.forTableColumn());
        tcExtensions.setOnEditCommit(new EventHandler<TableColumn.CellEditEvent<Category, String>>() {
            @Override
            public void handle(TableColumn.CellEditEvent<Category, String> t) {
                t.getTableView().getItems().get(t.getTablePosition().getRow()).setExtensions(t.getNewValue());
                lblWarning.setVisible(false);
            }
        });

        // Binding the list means later additions and removals appear in the table immediately.
        tvCategories.setItems(categories);
        lblWarning.setStyle("-fx-text-fill: red;");
    }

}
