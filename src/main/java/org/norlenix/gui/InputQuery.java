/*
 * Shows the text-input dialog and passes its result to a callback. Each create loads the dialog
 * pane from FXML with the i18n bundle, shows it as a modal message, and schedules
 * InputQueryDialog.setup through Tools.delayRun with a delay of 0.2. The pane is shown on the
 * shared static stage, or on the main window when that stage is null. Overloads that take a stage
 * store it before delegating. The three-argument create reads whatever stage was stored last. The
 * second family of overloads takes a callback that also has onValidate.
 */
package org.norlenix.gui;

import garnono.FTStage;
import garnono.GarnoNo;
import garnono.Main;

import java.io.IOException;

import javafx.fxml.FXMLLoader;
import javafx.scene.layout.AnchorPane;

import org.norlenix.core.util.Log;
import org.norlenix.gui.dialogs.InputQueryDialog;

public class InputQuery {
	private static FTStage stage = null;
	public static void create(String strQuery, InputQueryCallback func) {
		// Clearing the shared stage makes the dialog open on the main window.
		stage = null;
		create(strQuery, "", func);
	}
	public static void create(String strQuery, FTStage stg, InputQueryCallback func) {
		stage = stg;
		create(strQuery, "", func);
	}
	public static void create(final String strQuery, final String strDef, FTStage stg, InputQueryCallback func) {
		stage = stg;
		create(strQuery, strDef, func);
	}
	/**
	 * Set by acceptEmpty and cleared inside the delayed setup, so acceptEmpty must be called
	 * before create and affects only the next setup that runs.
	 */
	private static Boolean FAcceptEmpty = false;
	public static void acceptEmpty() {
		FAcceptEmpty = true;
	}
	public static void create(String strQuery, String strDef, InputQueryCallback func) {
		try {
			AnchorPane root = FXMLLoader.load(Class.forName("org.norlenix.gui.dialogs.InputQueryDialog").getResource("InputQueryDialog.fxml"), Main.i18n.getResources());
			// The lambda reads stage and FAcceptEmpty when it runs, not when it is scheduled, so a
			// create call made in between changes what setup receives.
			Tools.delayRun(0.2, () -> {
				InputQueryDialog.setup(strQuery, strDef, stage, FAcceptEmpty, func); 
				FAcceptEmpty = false;
			});
			if (stage == null)
				GarnoNo.showModalMessage(root);
			else
				stage.showModalMessage(root);
		} catch (ClassNotFoundException | IOException ex) {
			Log.error(ex);
		}
	}
	public interface InputQueryCallback {
		void onResult(Boolean accepted, String answer);
	}
	// Funciones de 'onValidate' añadidas para poder validar criterios en el InputQueryDialog.
	public static void create(String strQuery, InputQueryValidateCallback func) {
		stage = null;
		create(strQuery, "", func);
	}
	public static void create(String strQuery, FTStage stg, InputQueryValidateCallback func) {
		stage = stg;
		create(strQuery, "", func);
	}
	public static void create(final String strQuery, final String strDef, FTStage stg, InputQueryValidateCallback func) {
		stage = stg;
		create(strQuery, strDef, func);
	}
	/**
	 * Same flow as the plain-callback version; only the callback type differs.
	 */
	public static void create(String strQuery, String strDef, InputQueryValidateCallback func) {
		try {
			AnchorPane root = FXMLLoader.load(Class.forName("org.norlenix.gui.dialogs.InputQueryDialog").getResource("InputQueryDialog.fxml"), Main.i18n.getResources());
			Tools.delayRun(0.2, () -> {
				InputQueryDialog.setup(strQuery, strDef, stage, FAcceptEmpty, func); 
				FAcceptEmpty = false;
			});
			if (stage == null)
				GarnoNo.showModalMessage(root);
			else
				stage.showModalMessage(root);
		} catch (ClassNotFoundException | IOException ex) {
			Log.error(ex);
		}
	}
	public interface InputQueryValidateCallback {
		void onResult(Boolean accepted, String answer);
		String onValidate(String answer);
	}
}
