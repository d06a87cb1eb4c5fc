/*
 * A horizontal bar that pairs a MenuButton listing a TagList with a TagsView row of chosen filter
 * tags. setCustomTags sorts the list and rebuilds the menu, skipping hidden and already chosen
 * tags. Choosing an item adds it to the row and fires the changed callback, and closing a chip
 * fires it too. Delete buttons inside items call the deleted callback, and FDeleting keeps that
 * click from also selecting the item. setOnDeleted must come before setCustomTags for delete
 * buttons to appear.
 */
package org.norlenix.gui.controls;

import java.util.ArrayList;
import java.util.List;

import javafx.application.Platform;
import javafx.geometry.Pos;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.MenuButton;
import javafx.scene.control.MenuItem;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Pane;
import javafx.scene.layout.Priority;
import javafx.scene.layout.Region;
import javafx.scene.shape.Rectangle;

import org.norlenix.core.model.Tag;
import org.norlenix.core.model.TagList;
import org.norlenix.core.util.Log;

public class TagsFilter extends HBox {
	final List<String> possibleTags = new ArrayList<>();
	TagsView tagsView = new TagsView();
	private TagList FCustomTagsList;
	MenuButton btnFilter = new MenuButton();


	public TagsFilter(String strFilterName) {
		setup(strFilterName);
	}


	public void setParent(Pane parentControl) {
		parent = parentControl;
		parent.getChildren().add(this);
		Region r = this;
		setMinWidth(20.0);
		parentControl.widthProperty().addListener((observable, oldValue, newValue) -> {r.setPrefWidth(parentControl.getWidth());});
		Platform.runLater(() -> setPrefWidth(parentControl.getWidth()));
	}
	public void setCustomTags(TagList tl) {
		FCustomTagsList = tl;
		tagsView.setCustom(tl);
		btnFilter.getItems().clear();
		// Sorts the caller's list in place, since FCustomTagsList is the same object.
		tl.sort();
		for (Tag tag : FCustomTagsList) {
			if (tagsView.tags.contains(tag.tag) || !tag.visible) continue;
			MenuItem item = new MenuItem();
			HBox hb = new HBox();
			hb.setSpacing(10);
			hb.setPrefWidth(320);
			TagButton tb = new TagButton(tag.tag, false);
			tb.setColor(tag.color);
			tb.setAlignment(Pos.CENTER_LEFT);
			hb.getChildren().add(tb);
			// Count label and spacer are added only for a positive count; a tag with zero count
			// shows just its button.
			if (tag.count > 0) {
				Label lblCount = new Label("(" + tag.count.toString() + ")");
				lblCount.setAlignment(Pos.CENTER_RIGHT);
				HBox.setHgrow(lblCount, Priority.ALWAYS);

				Region spacer = new Region();
				spacer.setPrefWidth(90.0);
				HBox.setHgrow(spacer, Priority.NEVER);
				HBox.setHgrow(tb, Priority.ALWAYS);
				hb.getChildren().addAll(spacer, lblCount);
			}
			if (!tag.special && FTagDeletedCallback != null) {
				Button delb = new Button();
				delb.getStyleClass().add("TagCloseButton");
				// The flag is cleared on the next pulse, after the enclosing item's action has
				// seen it.
				delb.setOnAction(event -> {
					FDeleting = true;
					FTagDeletedCallback.onDeleted(tag.tag);
					Platform.runLater(() -> FDeleting = false);
				});
				delb.setPrefSize(12, 12);
				delb.setFocusTraversable(false);
				delb.setStyle("-fx-cursor: hand");
				hb.getChildren().add(delb);
			} else if (tag.count > 0) {
				Region spacer = new Region();
				spacer.setPrefWidth(18.0);
				hb.getChildren().add(spacer);
			}
			item.setGraphic(hb);
			// The menu is not rebuilt here, so a chosen tag stays listed until setCustomTags runs
			// again.
			item.setOnAction(event -> {
				if (FDeleting) return;
				Log.debug("... filter selected: " + tag.tag);
				tagsView.addList(tag.tag);
				if (FChangedCallback != null) FChangedCallback.onChanged(tagsView.tags);
				tagsView.refresh();
			});
			btnFilter.getItems().add(item);
		}
	}


	public Boolean contains(String tag) {
		return tagsView.tags.contains(tag);
	}
	public Boolean isEmpty() { return  tagsView.tags.isEmpty();}
	public void clear() { tagsView.tags.clear(); tagsView.refresh();}

	private void setup(String strFilterButtonName)	{
		tagsView.setEditable(true);
		tagsView.Register((TagsView.TagClosed) strTag -> {
			if (FChangedCallback != null) FChangedCallback.onChanged(tagsView.tags);
		});

		btnFilter.setText(strFilterButtonName);
		Region spacer = new Region();
		spacer.setPrefWidth(10);
		// Double.NEGATIVE_INFINITY equals Region.USE_PREF_SIZE, so the button never shrinks below
		// its text width.
		btnFilter.setMinWidth(Double.NEGATIVE_INFINITY);
		getChildren().addAll(btnFilter, spacer, tagsView);
		Rectangle clipRectangle = new Rectangle();
		setClip(clipRectangle);
		layoutBoundsProperty().addListener((observable, oldValue, newValue) -> {
			clipRectangle.setWidth(newValue.getWidth());
			clipRectangle.setHeight(newValue.getHeight());
		});
	}


	public void setOnChanged(TagsChanged consumer) {
		FChangedCallback = consumer;
	}

	private TagsChanged FChangedCallback = null;

	public interface TagsChanged {
		void onChanged(List<String> tags);
	}

	public void setOnDeleted(TagDeleted consumer) {
		FTagDeletedCallback = consumer;
	}

	private TagDeleted FTagDeletedCallback = null;
	public interface TagDeleted {
		void onDeleted(String tag);
	}

	Pane parent;
	private Boolean FDeleting = false;
}
