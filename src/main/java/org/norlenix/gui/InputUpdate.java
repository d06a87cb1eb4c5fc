/*
 * Shows the update dialog, with a header, a change log and an optional skip. The pane is loaded
 * from FXML with the i18n bundle, and InputUpdateDialog.setup is scheduled with a delay of 0.2.
 */
package org.norlenix.gui;

import garnono.GarnoNo;
import garnono.Main;

import java.io.IOException;

import javafx.fxml.FXMLLoader;
import javafx.scene.layout.AnchorPane;

import org.norlenix.core.util.Log;
import org.norlenix.gui.dialogs.InputUpdateDialog;

public class InputUpdate {
	public static void create(final String strHeader, final String strChangeLog, final Boolean blnAllowSkip, InputUpdateCallback func) {
		try {
			AnchorPane root = FXMLLoader.load(Class.forName("org.norlenix.gui.dialogs.InputUpdateDialog").getResource("InputUpdateDialog.fxml"), Main.i18n.getResources());

			Tools.delayRun(0.2, () -> InputUpdateDialog.setup(strHeader, strChangeLog, blnAllowSkip, func));
			// When skipping is allowed the pane is shown as a normal modal message, otherwise
			// through showImportantMessage; a null blnAllowSkip throws NullPointerException on
			// unboxing.
			if (blnAllowSkip)
				GarnoNo.showModalMessage(root);
			else
				GarnoNo.showImportantMessage(root);
		} catch (ClassNotFoundException | IOException ex) {
			Log.error(ex);
		}
	}
	public interface InputUpdateCallback {
		void onResult(Boolean accepted);
	}
}
