package org.norlenix.gui.controls;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BiConsumer;

import javafx.scene.Node;
import javafx.scene.control.Accordion;
import javafx.scene.control.CheckBox;
import javafx.scene.control.Label;
import javafx.scene.control.TextField;
import javafx.scene.control.TextFormatter;
import javafx.scene.control.TitledPane;
import javafx.scene.layout.GridPane;

/**
 * Editor of named option values, shown as expandable groups: a check box for each
 * boolean value and a number field for each integer value.
 */
public class PropertySheet extends Accordion {

	/**
	 * One option: its label, its key and the editor of its value
	 */
	public static class Property {
		final String key;
		final Label label;
		final Node editor;
		PropertySheet sheet = null;

		Property(String strLabel, String strKey, Object value) {
			key = strKey;
			label = new Label(strLabel);
			if (value instanceof Number) {
				TextField field = new TextField(value.toString());
				field.setTextFormatter(new TextFormatter<String>(change ->
						change.getControlNewText().matches("\\d{0,9}") ? change : null));
				field.textProperty().addListener((obs, oldText, newText) -> {
					if (!newText.isEmpty()) {
						changed(Integer.valueOf(newText));
					}
				});
				editor = field;
			} else {
				CheckBox check = new CheckBox();
				check.setSelected(Boolean.TRUE.equals(value));
				check.setOnAction(event -> changed(check.isSelected()));
				editor = check;
			}
		}

		private void changed(Object value) {
			if (sheet != null) {
				sheet.notifyListeners(key, value);
			}
		}
	}

	/**
	 * A titled group of options
	 */
	public static class PropertyGroup {
		final Property[] items;
		final TitledPane pane;

		public PropertyGroup(String title, Property... props) {
			items = props;
			GridPane grid = new GridPane();
			grid.setHgap(10);
			grid.setVgap(6);
			for (int row = 0; row < props.length; row++) {
				grid.addRow(row, props[row].label, props[row].editor);
			}
			pane = new TitledPane(title, grid);
		}

		public TitledPane getPane() {
			return pane;
		}
	}

	private final List<BiConsumer<String, Object>> listeners = new ArrayList<>();

	public PropertySheet(PropertyGroup... groups) {
		for (PropertyGroup group : groups) {
			for (Property prop : group.items) {
				prop.sheet = this;
			}
			getPanes().add(group.getPane());
		}
		if (groups.length > 0) {
			setExpandedPane(groups[0].getPane());
		}
	}

	public static Property createProperty(String label, String key, Object value) {
		return new Property(label, key, value);
	}

	/**
	 * @param listener called with the key and the new value of every option the user changes
	 */
	public void addListener(BiConsumer<String, Object> listener) {
		listeners.add(listener);
	}

	private void notifyListeners(String key, Object value) {
		for (BiConsumer<String, Object> listener : listeners) {
			listener.accept(key, value);
		}
	}
}
