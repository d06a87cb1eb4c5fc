/*
 * A drop-down multi-select built on a Popup: the popup holds a VBox with a header row (optional
 * action button, spacer and checkbox) above a ListView of checkboxes, and an optional Ok button
 * below. setDataList copies Labels into dataList and rebuilds one CheckBox per Label in the same
 * order, so list index i always pairs dataList[i] with checkbox i. Show places the popup under the
 * owner node, and closing it reports the header checkbox state to the onClose callback. Selections
 * are read back by index through getSelectedData, or stored as Boolean userData on each Label by
 * getAllDataList.
 */
package org.norlenix.gui.controls;

import java.util.ArrayList;
import java.util.List;

import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.geometry.Bounds;
import javafx.geometry.Pos;
import javafx.scene.Node;
import javafx.scene.Parent;
import javafx.scene.control.Button;
import javafx.scene.control.CheckBox;
import javafx.scene.control.Label;
import javafx.scene.control.ListView;
import javafx.scene.control.Separator;
import javafx.scene.control.Tooltip;
import javafx.scene.layout.HBox;
import javafx.scene.layout.VBox;
import javafx.stage.Popup;

public class MultiComboBox extends VBox  {

	private final Node owner ;
    private final ListView<CheckBox> checkBoxList = new ListView<>();
	private final Popup checkBoxListPopup = new Popup();
    private List<Label> dataList = new ArrayList<>();
    /**
     * Popup content: the header row hb stacked above checkBoxList, built in the constructor.
     */
    private final 	VBox vb;
    private final 	HBox hb;
    /**
     * Header checkbox created by setCheck; it stays null until then, and onClose then reports
     * false.
     */
    private CheckBox chkBox;
    private Button btnAdd;

    public interface Callback {
    	void onClose(Boolean selected);
    }

    public interface CallbackClick {
    	void onClick();
    }

    private Callback FCallBack = null;

    public void setOnClose(Callback consumer) {
    	FCallBack = consumer;
    }

    private CallbackClick FButtonCallBack = null;


    /**
     * strToolTip must be non-null because isEmpty is called on it; an empty string skips the
     * tooltip. A 15-pixel separator goes before the checkbox in the header row.
     */
    public void setCheck(String strText,String strToolTip) {
    	  chkBox = new CheckBox(strText);
 	      if (!strToolTip.isEmpty()) {
 	    	  chkBox.setTooltip(new Tooltip(strToolTip));
 	      }
 	      Separator sep = new Separator();
 	      sep.setPrefWidth(15);
 	      hb.getChildren().addAll(sep,chkBox);
    }
    
    public void setOnButton(String strText,CallbackClick consumer) {
    	FButtonCallBack = consumer;
        btnAdd = new Button(strText);
        btnAdd.setOnAction((event) -> {
        	FButtonCallBack.onClick();
        });
        vb.getStyleClass().add("FTDialog");
        // Inserting at index 0 keeps the button before any separator and checkbox, whether
        // setCheck ran before or after this.
        hb.getChildren().add(0, btnAdd);
    }

    public void setOkButton() {
        Button btnOk = new Button("Ok");
        btnOk.setOnAction((event) -> {
        	Hide();
        });
        btnOk.setPrefWidth(100);
        btnOk.setAlignment(Pos.CENTER);
        btnOk.setTranslateX(75);
        btnOk.setTranslateY(6);
        // Appended after the list, so the Ok button sits below the checkboxes.
        vb.getChildren().add(btnOk);
   }

    public MultiComboBox(Node owner) {
    	this.owner = owner;
     	vb = new VBox();
     	hb = new HBox();
    	vb.getChildren().addAll(hb, checkBoxList);

		checkBoxListPopup.setAutoHide(true);
		checkBoxListPopup.setAutoFix(true);
		checkBoxListPopup.setHideOnEscape(true);
		checkBoxListPopup.getContent().add(vb);
    }

    /**
     * Requires the owner to have a parent in a scene shown in a window.
     */
    public void Show() {

		Parent parent = owner.getParent();
		Bounds childBounds = owner.getBoundsInParent();
		Bounds parentBounds = parent.localToScene(parent.getBoundsInLocal());

		// Adds up the owner's left and bottom edges within its parent, the parent's scene
		// position, the scene's offset in the window and the window's screen position. Example:
		// owner minX 10 and maxY 30, parent at scene (5, 40), scene at (0, 22), window at (100,
		// 200) gives screen (115, 292), just under the owner.
		double layoutX =  childBounds.getMinX() + parentBounds.getMinX() +parent.getScene().getX() +
				parent.getScene().getWindow().getX();
		double layoutY = childBounds.getMaxY() + parentBounds.getMinY() + parent.getScene().getY() +
				parent.getScene().getWindow().getY() ;

		// Set again on each Show, replacing the previous handler, so the callback runs once per
		// close whether that is auto-hide, Escape or Hide.
		checkBoxListPopup.setOnHidden((event) -> {
			if (FCallBack != null) {
				FCallBack.onClose(chkBox != null ? chkBox.isSelected() : false);
			}
		});
		checkBoxListPopup.show(owner,layoutX,layoutY);
    }

    public void Hide() {
    	checkBoxListPopup.hide();
    }

    /**
     * Ties hide-on-Escape to auto-hide, so turning it off leaves Hide or the Ok button as the ways
     * to close.
     */
    public void setAutoHide(boolean value) {
		checkBoxListPopup.setAutoHide(value);
		checkBoxListPopup.setHideOnEscape(value);
    }

    private void comboLabelOnClick() {
        if (checkBoxListPopup.isShowing()) {
            checkBoxListPopup.hide();
        }
        else {
        	Parent parent = this.getParent();
    		Bounds childBounds = this.getBoundsInParent();
    		Bounds parentBounds = parent.localToScene(parent.getBoundsInLocal());

    		double layoutX =  childBounds.getMinX() + parentBounds.getMinX()
    								+parent.getScene().getX() + parent.getScene().getWindow().getX();
    		double layoutY = childBounds.getMaxY() + parentBounds.getMinY()
    								+ parent.getScene().getY() + parent.getScene().getWindow().getY() ;

       		checkBoxListPopup.show(this,layoutX, layoutY);
        }
    }

    public List<Label> getDataList() {
        return dataList;
    }

    /**
     * Writes each checkbox state into the userData of the Label at the same index, so a later
     * setDataList with these Labels restores the ticks.
     */
    public List<Label> getAllDataList() {

    	if (dataList.size() > 0) {
    		for (int i=0; i<dataList.size();i++) {
	    		CheckBox checkbox = checkBoxList.getItems().get(i);
	    		dataList.get(i).setUserData(checkbox.isSelected());
    		}
    	}
		return dataList;
    }

    public void setDataList(List<Label> pDataList) {
        // A new list copies the caller's entries, so later edits to the caller's list are not seen
        // here; the Label objects themselves are shared.
        dataList = new ArrayList<>(  );
        dataList.addAll(pDataList);

        refreshData();
    }

    private void refreshData() {

        checkBoxList.getItems().clear();


        for (int i=0; i<getDataList().size(); i++) {

            CheckBox checkBox = new CheckBox( dataList.get(i).getText());

            checkBox.setGraphic(dataList.get(i).getGraphic());
             
            Object data = dataList.get(i).getUserData();
            // A non-null userData must be a Boolean, or the cast throws; null leaves the checkbox
            // unticked.
            if (data != null) {
                checkBox.setSelected((Boolean)data);
            }

            // add checkbox to listbox
            checkBoxList.getItems().add(checkBox);
        }

    }

    private void setTodosOption() {
        // Add an 'All' choice
        CheckBox checkBox = new CheckBox("All");
        checkBox.selectedProperty().addListener((ChangeListener<Boolean>)
                (ObservableValue<? extends Boolean> ov,
                        Boolean old_val, Boolean new_val) -> {
        	for (int i=0; i<dataList.size(); i++) {
                checkBoxList.getItems().get(i).setSelected(new_val);
            }
        });

        checkBoxList.getItems().add(checkBox);
    }


  
    /**
     * Relies on the checkbox order matching dataList, which refreshData sets up.
     */
    public List<Label> getSelectedData() {
        List<Label> selList = new ArrayList<>(  );
        for (int i=0; i<dataList.size(); i++) {
            if (checkBoxList.getItems().get(i).isSelected()) {
                selList.add( dataList.get(i));
            }
        }
        return selList;
    }
    

    
}
