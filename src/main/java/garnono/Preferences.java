/*
 * Hosts the preferences tab, with a list of eight screen names on the left and the matching
 * settings screen in the content pane. load(n) loads each screen's FXML the first time it is
 * shown, caches the root in a field and reuses it on later visits. save() calls the static Save of
 * each cached dialog and then Options.save(). Screen numbers are 1-based and equal the list index
 * plus one. The static Save works through me, which initialize() sets.
 */
package garnono;

import java.io.IOException;
import java.net.URL;
import java.util.ResourceBundle;

import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.event.ActionEvent;
import javafx.fxml.FXML;
import javafx.fxml.FXMLLoader;
import javafx.fxml.Initializable;
import javafx.scene.Parent;
import javafx.scene.control.ListView;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.AnchorPane;

import org.norlenix.core.model.Options;
import org.norlenix.core.model.Status;
import org.norlenix.core.util.Log;
import org.norlenix.gui.WindowManager;
import org.norlenix.gui.dialogs.CategoriesDialog;
import org.norlenix.gui.dialogs.ChatCustomColorsDialog;
import org.norlenix.gui.dialogs.ContactProperties;
import org.norlenix.gui.dialogs.EditCustomMessagesDialog;
import org.norlenix.gui.dialogs.PreferencesDialog;
import org.norlenix.gui.dialogs.ProfileDialog;
import org.norlenix.gui.dialogs.SoundsPreferencesDialog;

public class Preferences implements Initializable
{

	/**
	 * Cached screen roots, null until first shown; save() also uses them to tell which dialogs
	 * were opened.
	 */
	private Parent sBasic;
	private Parent sAdvanced;
	private Parent sDefaultContactProperties;
	private Parent sCustomMessages;
	private Parent sFileCategories;
	private Parent sCustomChatColors;
	private Parent sSounds;
	private Parent sProfile;

	private final ObservableList<String> screens = FXCollections.observableArrayList();

	public static Preferences me;
	/**
	 * Number of the screen now shown, 0 before the first load, so the first click always loads.
	 */
	private int FScreen = 0;
	/**
	 * Taken from ContactProperties.me right after its FXML loads, because that dialog is saved
	 * through an instance.
	 */
	private ContactProperties contactProperties;

	@FXML
	private ListView lvScreens;
	@FXML
	private AnchorPane content;

//-----------------------------------------------------------
	@FXML
	private void handleSaveAction(ActionEvent event)
	{
		save();
		Main.MessageNotify(Main.i18n.tr("Preferences have been saved"), 3.0);
	}

//-----------------------------------------------------------
	@FXML
	private void handleCloseAction(ActionEvent event)
	{
		WindowManager.getInstance().close("|Preferences");
	}

//-----------------------------------------------------------
	private void save()
	{
		// Each dialog's Save is called only when its screen was loaded at least once in this tab.
		if (sBasic != null)
		{
			PreferencesDialog.Save();
		}

		if (sCustomChatColors != null)
		{
			ChatCustomColorsDialog.Save();
		}

		if (sCustomMessages != null)
		{
			EditCustomMessagesDialog.Save();
		}

		if (sFileCategories != null)
		{
			CategoriesDialog.Save();
		}

		if (sDefaultContactProperties != null)
		{
			contactProperties.Save();
		}

		if (sSounds != null)
		{
			SoundsPreferencesDialog.Save();
		}

		if (sProfile != null)
		{
			ProfileDialog.Save();
		}

		Options.save();
	}

//-----------------------------------------------------------
	public static void Save()
	{
		me.save();
	}

//-----------------------------------------------------------
	public void load(int nScreen)
	{
		Log.debug("Preferences::load  setting screen to %d  from %d", nScreen, FScreen);

		// Clicks on the list are ignored while a screen loads; the finally block turns them back
		// on even after an error or the unknown-screen return.
		lvScreens.setMouseTransparent(true);

		try
		{
			AnchorPane newContent = null;

			switch (nScreen)
			{
				case 1:  // main/basic
					if (sBasic == null)
					{
						sBasic = (Parent) FXMLLoader.load(Class.forName("org.norlenix.gui.dialogs.PreferencesDialog").getResource("PreferencesDialog.fxml"), Main.i18n.getResources());
					}
					newContent = (AnchorPane) sBasic;
					break;

				case 2: // advance
					if (sAdvanced == null)
					{
						sAdvanced = (Parent) FXMLLoader.load(Class.forName("org.norlenix.gui.dialogs.PreferencesAdvancedDialog").getResource("PreferencesAdvancedDialog.fxml"), Main.i18n.getResources());

					}
					newContent = (AnchorPane) sAdvanced;
					break;

				case 3: // default CP
					if (sDefaultContactProperties == null)
					{
						// Set before the FXML load, because the ContactProperties controller is
						// created and initialized inside that load.
						Status.getInstance().CurrentContact = "#default";

						sDefaultContactProperties = (Parent) FXMLLoader.load(Class.forName("org.norlenix.gui.dialogs.ContactProperties").getResource("ContactProperties.fxml"), Main.i18n.getResources());
						contactProperties = ContactProperties.me;

						ContactProperties.hideSave();
					}

					newContent = (AnchorPane) sDefaultContactProperties;
					// Called on every visit, not only the first.
					ContactProperties.refreshList();
					break;

				case 4:  // custom chat colors
					if (sCustomChatColors == null)
					{
						sCustomChatColors = (Parent) FXMLLoader.load(Class.forName("org.norlenix.gui.dialogs.ChatCustomColorsDialog").getResource("ChatCustomColorsDialog.fxml"), Main.i18n.getResources());
						ChatCustomColorsDialog.hideSave();
					}

					newContent = (AnchorPane) sCustomChatColors;
					break;

				case 5:  // sounds 

					if (sSounds == null)
					{
						sSounds = (Parent) FXMLLoader.load(Class.forName("org.norlenix.gui.dialogs.SoundsPreferencesDialog").getResource("SoundsPreferencesDialog.fxml"), Main.i18n.getResources());
					}
					newContent = (AnchorPane) sSounds;
					break;

				case 6:  // custom messages 
					if (sCustomMessages == null)
					{
						sCustomMessages = (Parent) FXMLLoader.load(Class.forName("org.norlenix.gui.dialogs.EditCustomMessagesDialog").getResource("EditCustomMessagesDialog.fxml"), Main.i18n.getResources());

						EditCustomMessagesDialog.setup(Status.getInstance().CustomMessages);
						EditCustomMessagesDialog.hideOK();
					}
					newContent = (AnchorPane) sCustomMessages;
					break;

				case 7:  // FileCategories
					if (sFileCategories == null)
					{
						sFileCategories = (Parent) FXMLLoader.load(Class.forName("org.norlenix.gui.dialogs.CategoriesDialog").getResource("CategoriesDialog.fxml"), Main.i18n.getResources());

					}
					newContent = (AnchorPane) sFileCategories;
					break;

				case 8:  // sProfile
					if (sProfile == null)
					{
						sProfile = (Parent) FXMLLoader.load(Class.forName("org.norlenix.gui.dialogs.ProfileDialog").getResource("ProfileDialog.fxml"), Main.i18n.getResources());
					}
					newContent = (AnchorPane) sProfile;
					break;

				// An unknown code logs and returns before the content pane is touched, so the
				// current screen stays visible.
				default:
					Log.error("Preferences: Unknown screen, code = " + nScreen);
					return;
			}

			content.getChildren().clear();

			if (newContent != null)
			{
				// Clearing the style classes and pinning all four anchors at 0 makes the screen
				// fill the content pane.
				newContent.getStyleClass().clear();

				AnchorPane.setTopAnchor(newContent, 0.0);
				AnchorPane.setBottomAnchor(newContent, 0.0);
				AnchorPane.setLeftAnchor(newContent, 0.0);
				AnchorPane.setRightAnchor(newContent, 0.0);

				content.getChildren().add(newContent);
			}

			FScreen = nScreen;
			// Keeps the list highlight in step when load is called from code rather than by a
			// click.
			lvScreens.getSelectionModel().select(nScreen - 1);
		}
		catch (IOException | ClassNotFoundException ex)
		{
			Log.error(ex);
		}
		finally
		{
			lvScreens.setMouseTransparent(false);
		}
	}

//-----------------------------------------------------------
	@Override
	public void initialize(URL url, ResourceBundle rb)
	{
		me = this;

		screens.add(Main.i18n.tr("Basic"));
		screens.add(Main.i18n.tr("Advanced"));
		screens.add(Main.i18n.tr("Default Contact Properties"));
		screens.add(Main.i18n.tr("Custom Colors"));
		screens.add(Main.i18n.tr("Sounds"));
		screens.add(Main.i18n.tr("Custom Messages"));
		screens.add(Main.i18n.tr("File Categories"));
		screens.add(Main.i18n.tr("Profile"));

		lvScreens.setOnMouseClicked((MouseEvent event) ->
		{
			ObservableList<String> selection = lvScreens.getSelectionModel().getSelectedItems();
			if (selection.isEmpty())
			{
				return;
			}

			// Maps the clicked name back to its screen number, for example "Sounds" at index 4
			// gives screen 5; clicking the screen already shown does nothing.
			int nScreen = screens.indexOf(selection.get(0)) + 1;

			if (nScreen == FScreen)
			{
				return;
			}

			load(nScreen);
		});

		// The first screen loads before the list gets its items, and selecting index 0 afterwards
		// makes the highlight match screen 1.
		load(1);

		lvScreens.setItems(screens);
		lvScreens.getSelectionModel().select(0);
		lvScreens.setStyle("-fx-font-size: 16px; -fx-font-weight: bold;");
	}

}
