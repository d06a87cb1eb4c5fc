/*
 * A tag chip whose label shows the translated text while every callback receives the original
 * untranslated string. A plain click fires both the selected callback (button action) and the
 * clicked callback; a second click within the double-click span fires onDoubleClicked. Closable
 * tags overlay a small close button on the right that shows only while the pointer is over the tag
 * or the button. Styling set by setCompact and setColor is inline, so their call order changes the
 * final look.
 */
package org.norlenix.gui.controls;

import garnono.Main;

import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.OverrunStyle;
import javafx.scene.layout.StackPane;
import javafx.scene.paint.Color;

public class TagButton extends StackPane {

	public interface TagButtonClicked {
		public void onClicked(String text);
		public void onDoubleClicked(String text);
	}

	public interface TagButtonSelected {
		public void onSelected(String text);
	}

	public interface  TagButtonClosed {
		public void onClosed(String text);
	}

	final boolean closable;
	boolean nostandard = false;
	final Button closeButton = new Button();

	/**
	 * Read by setColor to add its own compact font size and padding.
	 */
	private Boolean FCompact = false;
	final Button 		   tagButton =  new Button(); ;
	private TagButtonSelected FSelectedCallback = null;
	private TagButtonClosed   FClosedCallback  = null;
	private TagButtonClicked  FButtonClicked = null;

	public TagButton(String strText) {
		// Tags are closable unless the two-argument constructor says otherwise.
		this(strText, true);
	}

	public TagButton(String strText,  boolean close) {
		closable = close;

		tagButton.getStyleClass().add("TagButton");
		String strLocal = Main.i18n.tr(strText);

		tagButton.setFocusTraversable(false);
		tagButton.setGraphic(new Label(strLocal));
		tagButton.setOnAction(event -> {
			if (FSelectedCallback != null) {
				FSelectedCallback.onSelected(strText);
			}
		});

        tagButton.setOnMouseClicked(event -> {
            if (FButtonClicked != null) {
                if (event.getClickCount() == 2) {
                    FButtonClicked.onDoubleClicked(strText);
                } else {
                    FButtonClicked.onClicked(strText);
                }
            }
        });
        tagButton.setTextOverrun(OverrunStyle.CLIP);
        super.getChildren().addAll(tagButton);

		
		if (closable) {

			// Hover handlers on both buttons keep the close button visible while the pointer moves
			// from the tag onto it.
			tagButton.setOnMouseEntered(event -> closeButton.setVisible(true));
			
			tagButton.setOnMouseExited(event -> closeButton.setVisible(false));
			
			closeButton.setOnMouseEntered(event -> closeButton.setVisible(true));
				
			closeButton.setOnMouseExited(event -> closeButton.setVisible(false));
			
			closeButton.getStyleClass().add("TagCloseButton");
			closeButton.setOnAction(event -> {
				if (FClosedCallback != null) {
					FClosedCallback.onClosed(strText);
				}
			});
			closeButton.setVisible(false);
			closeButton.setPrefSize(12,12);
			closeButton.setFocusTraversable(false);
			closeButton.setStyle("-fx-cursor: hand");
			tagButton.setStyle("-fx-cursor: default");
			StackPane.setAlignment(closeButton, Pos.CENTER_RIGHT);
			StackPane.setMargin(closeButton, new Insets(0, 0, 0, 4));
	        super.getChildren().addAll(closeButton);
		}
	}

	public void setNotStandard() {
		nostandard = true;
		tagButton.setOpacity(0.7);
	}

	public void setCompact() {
		// Replaces any inline tag style, including the cursor set for closable tags; calling it
		// after setColor removes the colour.
		tagButton.setStyle("-fx-font-size: 11; -fx-padding: 2 8 2 8;");
		FCompact = true;
	}
	
	public void setColor(String  strColor) {
		if (strColor ==  null || strColor.isEmpty()) return;
		
		// throws if the colour string is not valid
		Color.web(strColor);
		tagButton.getGraphic().setStyle( String.format("-fx-text-fill: %s; -fx-font-weight: bold;",strColor));
		// The doubled %% gives a literal percent after formatting, for example "derive(red, 50%)".
		// Compact tags get font 12 with padding 3 8 here instead of setCompact's values.
		tagButton.setStyle( String.format("-fx-outer-border: derive(%s, 50%%);"+
				"-fx-color: derive(%s, 95%%);"+
				"-fx-background-color: -fx-outer-border, -fx-color, -fx-color!important;" + 
				(FCompact ? "-fx-font-size: 12; -fx-padding: 3 8 3 8;" : ""),
				strColor, strColor));

	}
	
	/**
	 * A lambda passed to Register would be ambiguous between this and the closed overload, since
	 * both take one String, so pass a typed value.
	 */
	public void Register( TagButtonSelected callback) {
		FSelectedCallback = callback;
	}

	public void Register( TagButtonClosed callback) {
		// Checked only when assertions are enabled; otherwise a callback on a non-closable tag is
		// stored but never fired.
		assert (closable == true);
		FClosedCallback = callback;
	}

	public void Register( TagButtonClicked callback) {
		FButtonClicked = callback;
	}

}
