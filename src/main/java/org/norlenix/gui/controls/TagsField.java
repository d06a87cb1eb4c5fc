/*
 * A text field for entering tags that shows the accepted tags as a TagsView row of chips and
 * offers autocompletion. Typing a tag followed by comma or Enter, picking a completion, clicking a
 * popover button, or choosing a filter menu item all lead to tagsView.addList. Each then notifies
 * the changed callback and rebuilds the suggestions through checkAutoComplete. Suggestions come
 * either from the built-in comma-separated rootTags/subTags strings or from a TagList passed to
 * setCustomTags, and possibleTags is the shared list behind both the completion binding and the
 * popover. Filter mode is fixed at construction: it puts a MenuButton on the left and the chips on
 * the right, skips lowercasing, and loads no initial tags.
 */
package org.norlenix.gui.controls;

import garnono.Main;

import java.util.ArrayList;
import java.util.List;

import javafx.application.Platform;
import javafx.geometry.Point2D;
import javafx.geometry.Pos;
import javafx.scene.Group;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.MenuButton;
import javafx.scene.control.MenuItem;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.input.KeyCode;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Pane;
import javafx.scene.layout.Priority;
import javafx.scene.layout.Region;
import javafx.scene.layout.TilePane;
import javafx.scene.shape.Rectangle;

import org.controlsfx.control.PopOver;
import org.controlsfx.control.textfield.AutoCompletionBinding;
import org.controlsfx.control.textfield.CustomTextField;
import org.controlsfx.control.textfield.TextFields;
import org.norlenix.core.model.Tag;
import org.norlenix.core.model.TagList;
import org.norlenix.core.util.Log;
import org.norlenix.core.util.StringParser;

public final class TagsField extends CustomTextField {
	/**
	 * Comma-separated top-level tags with spaces after the commas; every reader splits on ',' and
	 * trims, so the spacing is harmless.
	 */
	static final String rootTags = "e-book, manga, docs, image, archives, comic-book, adult, audio, soundtrack, movie, music, tv, series, game, mini-series, anime, documentary, video, software, app, radio";
	/**
	 * Secondary tags, which are offered only together with rootTags once a tag is present or
	 * setFullTags was called.
	 */
	static final String subTags = "lossy, lossless, african, asian, avant-garde, blues, caribbean, classical, country, easy-listening, electronic, folk, hip-hop, instrumental, jazz, latin, pop, r&b, soul, rock, vocal, action, adventure, animation, biography, comedy, crime, drama, family, fantasy, film-noir, source-code, game-show, history, horror, musical, reality-tv, mystery, news,  romance, sci-fi, sitcom, sport, talk-show, thriller, war, western, dubbed, subtitled, image, clipart, wallpaper, photo, fiction, non-fiction, mandarin, spanish, english, hindi, arabic, portuguese, russian, japanese, german, korean, french, italian, persian, polish, dutch, greek, czech, swedish, billboard, celtic, doo-wop, windows, mac, android, linux, ios, " +
			"2010's, 2000's, 1990's, 1980's, 1970's, 1960's, 1950's, 1940's, 1930's, 1920's";
	/**
	 * Current suggestion list, cleared and refilled by each setAutocompleteTags call without
	 * duplicates; displayCurrentTags also reads it to build the popover.
	 */
	final List<String> possibleTags = new ArrayList<>();
	/**
	 * When true, an empty field already suggests subTags as well as rootTags.
	 */
	private Boolean FullTags = false;
	private Boolean FCustomTags = false;
	private Boolean Filter = false;
	/**
	 * Read only inside setCustomTags, so setRemoveSelected must be called before it to hide
	 * already chosen tags from the filter menu.
	 */
	private Boolean FRemoveSelected = false;
	private final ImageView imgAdd = new ImageView(new Image(getClass().getResourceAsStream("/garnono/images/24emot_add.png")));
	private TagList FCustomTagsList;
	TagsView tagsView = new TagsView();
	Button btnAdd = new Button();
	MenuButton btnFilter = new MenuButton();
	/**
	 * Static cache filled lazily by getRootList and shared by all instances.
	 */
	static final List<String> rootList = new ArrayList<>();
	/**
	 * Set while a delete button's action runs, so that the menu item holding the button ignores
	 * the same click.
	 */
	private Boolean FDeleting = false;

	public TagsField() {
		this("");
	}

	public TagsField(String strTags) {
		setup(strTags);
	}

	/**
	 * Filter is assigned before setup because setup reads it to pick the layout and the key
	 * handling.
	 */
	public TagsField(String strFilter, Boolean blnFilter)  {
		Filter = blnFilter;
		setup(strFilter);
	}

	public static List<String> getRootList() {
		// Parses only on the first call; for example "e-book, manga" yields ["e-book", "manga"].
		if (rootList.isEmpty()) {
			StringParser sp = new StringParser(rootTags);
			while (sp.hasnext()) rootList.add(sp.GetToken(',').trim());
		}
		return rootList;
	}
	/**
	 * Pins the width to the parent's width for one pass, then on the next pulse releases min and
	 * max so the field can resize again. parent must already be set through setParent.
	 */
	public void resize() {
		setPrefWidth(parent.getWidth());
		setMaxWidth(parent.getWidth());
		setMinWidth(parent.getWidth());
		requestFocus();
		Platform.runLater(() -> {
			setMinWidth(0);
			setMaxWidth(Double.MAX_VALUE);
			parent.requestFocus();
		});
	}

	public void clearTags() {
		tagsView.tags.clear();
		tagsView.refresh();
	}

	public void setFullTags() {
		FullTags = true;
		checkAutoComplete();
	}

	public void setRemoveSelected() {
		FRemoveSelected = true;
	}

	/**
	 * Switches suggestions to tl. In filter mode it also rebuilds the menu from the tags chosen at
	 * this moment, so later selections do not remove their menu items until the next call.
	 */
	public void setCustomTags(TagList tl) {
		FCustomTags = true;
		FCustomTagsList = tl;
		tagsView.setCustom(tl);
		checkAutoComplete();
		if (Filter) {
			btnFilter.getItems().clear();
			for (Tag tag : FCustomTagsList) {
				// Hidden tags are always skipped; chosen tags are skipped only when
				// setRemoveSelected ran earlier.
				if ((FRemoveSelected && tagsView.tags.contains(tag.tag)) || !tag.visible) continue;
				MenuItem item = new MenuItem();
				HBox hb = new HBox();
				hb.setSpacing(10);
				hb.setPrefWidth(320);
				TagButton tb = new TagButton(tag.tag, false);
				tb.setColor(tag.color);
				tb.setAlignment(Pos.CENTER_LEFT);
				Label lblCount = new Label("(" + tag.count.toString() + ")");
				lblCount.setAlignment(Pos.CENTER_RIGHT);
				Region spacer = new Region();
				spacer.setPrefWidth(90.0);
				HBox.setHgrow(spacer, Priority.NEVER);
				HBox.setHgrow(tb, Priority.ALWAYS);
				HBox.setHgrow(lblCount, Priority.ALWAYS);
				hb.getChildren().addAll(tb, spacer, lblCount);
				// Delete buttons appear only for non-special tags, and only if setOnDeleted was
				// registered before this call.
				if (!tag.special && FTagDeletedCallback != null) {
					Button delb = new Button();
					delb.getStyleClass().add("TagCloseButton");
					delb.setOnAction(event -> {
						FDeleting = true;
						FTagDeletedCallback.onDeleted(tag.tag);
						// Clearing on a later pulse keeps the flag true while the item action
						// fired by the same click is still being handled.
						Platform.runLater(() -> FDeleting = false);
					});
					delb.setPrefSize(12, 12);
					delb.setFocusTraversable(false);
					delb.setStyle("-fx-cursor: hand");
					hb.getChildren().add(delb);
				}
				item.setGraphic(hb);
				item.setOnAction(event -> {
					if (FDeleting) return;
					Log.debug("... filter selected: " + tag.tag);
					tagsView.addList(tag.tag);
					if (FChangedCallback != null) FChangedCallback.onChanged(tagsView.tags);
					checkAutoComplete();
					tagsView.refresh();
				});
				btnFilter.getItems().add(item);
			}
		}
	}

	public Boolean contains(String tag) {
		return tagsView.tags.contains(tag);
	}
	private void set1LNTags() { //leave these in to fix translations
		Main.i18n.tr("e-book");
		Main.i18n.tr("manga");
		Main.i18n.tr("docs");
		Main.i18n.tr("image");
		Main.i18n.tr("archives");
		Main.i18n.tr("comic-book");
		Main.i18n.tr("adult");
		Main.i18n.tr("audio");
		Main.i18n.tr("soundtrack");
		Main.i18n.tr("movie");
		Main.i18n.tr("music");
		Main.i18n.tr("tv");
		Main.i18n.tr("series");
		Main.i18n.tr("game");
		Main.i18n.tr("mini-series");
		Main.i18n.tr("anime");
		Main.i18n.tr("documentary");
		Main.i18n.tr("video");
		Main.i18n.tr("software");
		Main.i18n.tr("app");
		Main.i18n.tr("radio");
	}


	private void setup(String strTags)	{
		if (!Filter) setTags(strTags);
		setOnKeyReleased(event -> {
			// Space in a blank field opens the suggestion popover instead of typing, and the space
			// character is cleared.
			if (!Filter && event.getCode() == KeyCode.SPACE && getText().trim().isEmpty()) {
				try {
					displayCurrentTags();
					setText("");
					event.consume();
				} catch (Exception e) {
					System.err.println(e);
				}
			}

			// On key release the comma is already in the text. For example, "Rock," is trimmed,
			// lowercased outside filter mode, and stripped of one trailing comma, giving "rock".
			if (event.getCode() == KeyCode.COMMA || event.getCode() == KeyCode.ENTER) {
				String strTag = getText().trim();
				if (!Filter) strTag = strTag.toLowerCase();
				event.consume();
				if (strTag.endsWith(",")) strTag = strTag.substring(0, strTag.length() - 1);
				if (!strTag.isEmpty()) {
					tagsView.addList(strTag);
					if (FChangedCallback != null) FChangedCallback.onChanged(tagsView.tags);
					checkAutoComplete();
					tagsView.refresh();
				}
				// Cleared even when nothing was added, so a lone comma disappears.
				setText("");
				requestFocus();
			}
			if (event.getCode() == KeyCode.ESCAPE) {
				setText("");
			}
		});
		tagsView.setEditable(true);
		// Closing a chip notifies listeners and recomputes suggestions, which may fall back to
		// rootTags alone once the field is empty.
		tagsView.Register((TagsView.TagClosed) strTag -> {
			if (FChangedCallback != null) FChangedCallback.onChanged(tagsView.tags);
			checkAutoComplete();
		});
		tagsView.setEntry(true);
		if (Filter) {
			btnFilter.setText(strTags);
			setLeft(btnFilter);
			setRight(tagsView);
		}
		else {
			setLeft(tagsView);
			btnAdd.getStyleClass().add("lionbutton");
			btnAdd.setStyle("-fx-padding:  1 2 1 2 ");
			btnAdd.setOnAction(event -> displayCurrentTags());
			imgAdd.setFitHeight(16.0);
			imgAdd.setFitWidth(16.0);
			btnAdd.setGraphic(imgAdd);
			setRight(btnAdd);
		}
		// Clips drawing to the control's layout bounds so overflowing chips stay inside; the
		// listener keeps the clip sized to match.
		Rectangle clipRectangle = new Rectangle();
		setClip(clipRectangle);
		layoutBoundsProperty().addListener((observable, oldValue, newValue) -> {
			clipRectangle.setWidth(newValue.getWidth());
			clipRectangle.setHeight(newValue.getHeight());
		});
	}
	/**
	 * Shows a popover with one button per suggestion not yet chosen. Custom tags are colored in 4
	 * columns of 140px, and built-in tags are compact in 6 columns of 90px.
	 */
	private void displayCurrentTags() {
		if (possibleTags.isEmpty()) return;
		Group g = new Group();
		PopOver pop = new PopOver(g);
		TilePane pane = new TilePane();
		Label lblTitle = new Label(Main.i18n.tr("Tags") + ":");
		lblTitle.setPrefWidth(160);
		lblTitle.setStyle("-fx-font-weight: 800; -fx-font-size: 18;");
		pane.setStyle("-fx-background-color: transparent;");
		g.getChildren().addAll(pane);
		pane.setPrefTileWidth(FCustomTags ? 140 : 90);
		pane.setPrefColumns(FCustomTags ? 4 : 6);
		pane.setAlignment(Pos.CENTER_LEFT);
		pane.setHgap(2.0);
		pane.setVgap(2.0);
		Boolean blnEmpty = true;
		for (String tag : possibleTags) {
			if (tagsView.tags.contains(tag)) continue;
			TagButton tb = new TagButton(tag, false);
			if (FCustomTags) {
				Tag mt = FCustomTagsList.getTag(tag);
				if (mt != null) {
					tb.setColor(mt.color);
				}
			}
			else {
				tb.setCompact();
			}
			tb.Register((TagButton.TagButtonSelected) strTag -> {
				Log.debug("... selected: " + tag);
				tagsView.addList(tag);
				if (FChangedCallback != null) FChangedCallback.onChanged(tagsView.tags);
				checkAutoComplete();
				pop.hide();
				tagsView.refresh();
				requestFocus();
			});
			blnEmpty = false;
			pane.getChildren().add(tb);
		}
		// If every suggestion is already chosen, the popover is never shown.
		if (blnEmpty) return; //if nothing to show then don't bother showing anything
		// Anchors the popover at the right edge of the chip row, halfway down the field.
		Point2D p = tagsView.localToScreen(0, 0);
		pop.setAutoHide(true);
		pop.show(btnAdd, p.getX() + tagsView.getWidth(), p.getY() + (this.getHeight()/2));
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


	/**
	 * Picks the suggestion source: the custom list if one is set, otherwise rootTags alone while
	 * empty and not full, else rootTags plus subTags.
	 */
	private void checkAutoComplete() {
		if (FCustomTags) {
			setAutocompleteTags(FCustomTagsList);
		} else {
			if (tagsView.isEmpty() && !FullTags) {
				setAutocompleteTags(rootTags);
			}
			else {
				setAutocompleteTags(rootTags + "," + subTags);
			}
		}
	}

	Pane parent;
	/**
	 * Adds this field to the parent and keeps its preferred width equal to the parent's width. The
	 * runLater sets the width again after the first layout, when the parent's width is known.
	 */
	public void setParent(Pane parentControl) {
		parent = parentControl;
		parent.getChildren().add(this);
		Region r = this;
		setMinWidth(20.0);
		parentControl.widthProperty().addListener((observable, oldValue, newValue) -> {r.setPrefWidth(parentControl.getWidth());});
		Platform.runLater(() -> setPrefWidth(parentControl.getWidth()));
	}
	AutoCompletionBinding binding;

	/**
	 * Exact, case-sensitive match against the trimmed entries: "rock" is true and "Rock" is false.
	 */
	public static Boolean isStandardTag(String strTag) {
		return containsTag(rootTags, strTag) || containsTag(subTags, strTag);

	}

	private static Boolean containsTag(String strList, String strTag) {
		for (String s : strList.split(",")) {
			if (s.trim().equals(strTag)) return true;
		}
		return false;
	}
	public String getTags() {
		return tagsView.getTags();
	}
	public List<String> getTagsList() { return tagsView.tags;}

	/**
	 * Each token is translated, lowercased outside filter mode, and deduplicated. The old binding
	 * is disposed first so only one completion handler stays attached.
	 */
	private void setAutocompleteTags(String strTags) {
		possibleTags.clear();
		StringParser sp = new StringParser(strTags);
		while (sp.hasnext(',')) {
			String strTag = Main.i18n.tr(sp.GetToken(',').trim());
			if (!Filter) strTag = strTag.toLowerCase();
			if (!possibleTags.contains(strTag)) possibleTags.add(strTag);
		}
		if (binding != null) binding.dispose();
		binding = TextFields.bindAutoCompletion(this, possibleTags);
		binding.setOnAutoCompleted(event -> {
			// The whole completed text becomes the tag without lowercasing, then the suggestions
			// are rebuilt.
			String strTag = getText();
			setText("");
			requestFocus();
			tagsView.addList(strTag);
			if (FChangedCallback != null) FChangedCallback.onChanged(tagsView.tags);
			tagsView.refresh();
			checkAutoComplete();
		});
	}

	/**
	 * Same as the string version except that custom tag names keep their case.
	 */
	private void setAutocompleteTags(TagList tlist) {
		possibleTags.clear();
		for (Tag tag : tlist) {
			String strTag = Main.i18n.tr(tag.tag);
			if (!possibleTags.contains(strTag)) possibleTags.add(strTag);
		}
		if (binding != null) binding.dispose();
		binding = TextFields.bindAutoCompletion(this, possibleTags);
		binding.setOnAutoCompleted(event -> {
			String strTag = getText();
			setText("");
			requestFocus();
			tagsView.addList(strTag);
			if (FChangedCallback != null) FChangedCallback.onChanged(tagsView.tags);
			tagsView.refresh();
			checkAutoComplete();
		});
	}
	public void setTags(String strTags) {
		tagsView.setTags(strTags);
		checkAutoComplete();
	}

	/**
	 * Unlike the string overload, this does not refresh the suggestions.
	 */
	public void setTags(List<String> tags) {
		tagsView.setTags(tags);
	}
}
