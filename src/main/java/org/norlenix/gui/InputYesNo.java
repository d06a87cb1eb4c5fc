/*
 * Asks yes/no questions, but first looks for a stored answer in WindowManager's windows store,
 * under the key "?" + query and the property "answer". When a stored answer is found, the callback
 * gets it at once and no dialog opens. When GarnoNo.ShiftDown is true, the stored answer is
 * deleted first, so the dialog is shown again. Otherwise the pane is loaded from FXML and
 * InputYesNoDialog.setup is scheduled through Tools.delayRun.
 */
package org.norlenix.gui;

import garnono.FTStage;
import garnono.GarnoNo;
import garnono.Main;

import java.io.IOException;

import javafx.fxml.FXMLLoader;
import javafx.scene.layout.AnchorPane;

import org.norlenix.core.util.Log;
import org.norlenix.gui.dialogs.InputYesNoDialog;

public class InputYesNo {
	private static FTStage stage = null;
	public static void create(String strQuery, FTStage stg, InputYesNoCallback func) {
		stage = stg;
		create(strQuery, func);
	}
	/**
	 * Returns true only after invoking the callback with the stored answer; a query "Delete?" is
	 * looked up under "?Delete?".
	 */
	private static Boolean checkAnswer(final String strQuery, final InputYesNoCallback func) {
		if (GarnoNo.ShiftDown)
			WindowManager.getInstance().windows.delete("?" + strQuery, "answer");
		
		if (WindowManager.getInstance().windows.isProperty("?" + strQuery, "answer")) {
			Boolean value = WindowManager.getInstance().windows.getBoolean("?"+ strQuery, "answer");
			
			Log.debug("InputYestNo: AUTOMATED value returned (%s) for query: %s", value, strQuery);
			
			func.onResult(value);
			return true;
		}
		return false;
	}
	public static void create(final String strQuery, final InputYesNoCallback func) {
		// The stage is copied and then cleared, so a stage set by the stage overload applies to
		// this one call only; the delayed setup uses the copy.
		final FTStage stg = stage;
		stage = null;
		if (checkAnswer(strQuery, func))
			return;
		
		try {
			AnchorPane root = FXMLLoader.load(Class.forName("org.norlenix.gui.dialogs.InputYesNoDialog").getResource("InputYesNoDialog.fxml"), Main.i18n.getResources());

			Tools.delayRun(0.2, () -> InputYesNoDialog.setup(strQuery, stg, func));
			if (stg == null)
				GarnoNo.showModalMessage(root);
			else
				stg.showModalMessage(root);
			
			Log.debug("... showing modal msg, stage = " + (stg != null));
		} catch (ClassNotFoundException | IOException ex) {
			Log.error(ex);
		}
	}
	/**
	 * This variant with custom yes/no labels does not clear stage. It always shows the pane on the
	 * main window, and it does so inside the delayed action, with a delay of 2 instead of 0.2.
	 */
	public static void create(String strQuery, String strYes, String strNo, InputYesNoCallback func) {
		if (checkAnswer(strQuery, func))
			return;
		try {
			AnchorPane root = FXMLLoader.load(Class.forName("org.norlenix.gui.dialogs.InputYesNoDialog").getResource("InputYesNoDialog.fxml"), Main.i18n.getResources());

			Tools.delayRun(2, () -> {
				InputYesNoDialog.setup(strQuery, strYes, strNo, stage, func);
				GarnoNo.showModalMessage(root);
			});
		} catch (ClassNotFoundException | IOException ex) {
			Log.error(ex);
		}
	}
	public interface InputYesNoCallback {
		void onResult(Boolean accepted);
	}
}
