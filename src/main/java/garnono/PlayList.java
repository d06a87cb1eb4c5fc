/*
 * Drives a JavaFX playlist tab. open() builds the tab from PlayList.fxml once, and FXML loading
 * runs initialize(), which stores the controller in the static me, wires the list-name combo and
 * the table cell factories, then loads the default playlist. refresh() copies the entries of the
 * current MediaPlaylist into GuiMediaItem rows in mediaList, and the mark flag on each row drives
 * play, delete and the tri-state select checkbox. The static setup, open and Add reach the live
 * tab through me. Changing the combo value saves the current list before the chosen one is loaded.
 */
package garnono;

import java.io.IOException;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.ResourceBundle;

import javafx.application.Platform;
import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.event.ActionEvent;
import javafx.fxml.FXML;
import javafx.fxml.FXMLLoader;
import javafx.fxml.Initializable;
import javafx.scene.Parent;
import javafx.scene.control.Button;
import javafx.scene.control.CheckBox;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Label;
import javafx.scene.control.MenuButton;
import javafx.scene.control.Tab;
import javafx.scene.control.TableCell;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.control.cell.PropertyValueFactory;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.layout.AnchorPane;

import org.norlenix.core.model.MediaInfo;
import org.norlenix.core.model.MediaPlaylist;
import org.norlenix.core.model.Status;
import org.norlenix.core.util.Log;
import org.norlenix.gui.GuiMediaItem;
import org.norlenix.gui.WindowManager;
import org.norlenix.gui.dialogs.EnterNewMediaInfoDialog;

public class PlayList implements Initializable
{

	/**
	 * Backing list for the table, rebuilt from list by refresh() rather than kept in step item by
	 * item.
	 */
	private final ObservableList<GuiMediaItem> mediaList = FXCollections.observableArrayList();
	private final ObservableList<String> playlists = FXCollections.observableArrayList();
	MediaPlaylist list;
	/**
	 * Controller of the most recently initialized tab; every static entry point goes through it.
	 */
	private static PlayList me;
	private FTStage stg;
	/**
	 * Room shown in the "Playing to" label; an empty string leaves the label blank.
	 */
	public String FRoom = "";

	Status s = Status.getInstance();

	final Image imgAdd = new Image(getClass().getResourceAsStream("images/24emot_add.png"));
	final Image imgPlay = new Image(getClass().getResourceAsStream("images/join-black.png"));
	final Image imgDelete = new Image(getClass().getResourceAsStream("images/list_delete.png"));
	final Image imgPlayBig = new Image(getClass().getResourceAsStream("images/64play.png"));

	/**
	 * Needs initialize() to have run, because it dereferences me without a check; open() meets
	 * this by loading the FXML first.
	 */
	public static void setup(String strRoom)
	{
		me.FRoom = strRoom;
		me.refresh();
	}

	/**
	 * Launches or focuses the Playlist tab, playing to that room, on the list of that name ("" for the one it shows)
	 */
	public static void open(String strRoom, String strList)
	{
		WindowManager WM = WindowManager.getInstance();
		// Stored before any load, so a newly created controller's initialize() loads this list as
		// its default.
		if (!strList.isEmpty())
		{
			Status.getInstance().DefaultPlayList = strList;
		}

		// When no tab with this id can be activated, a new one is built; otherwise only the room
		// and list are updated below.
		if (!WM.activate("|PlayList"))
		{
			// If the memory check fails, nothing is opened and setup() is not reached.
			if (! Main.checkWindowMemory())
				return;

			try {
				// Loading the FXML creates the controller and runs initialize(), so me is set
				// before setup() runs further down.
				Parent window = (Parent) FXMLLoader.load(PlayList.class.getResource("PlayList.fxml"), Main.i18n.getResources());
				Tab tab = new Tab();
				tab.setText(Main.i18n.tr("Playlist"));
				tab.setGraphic(new ImageView(new Image(PlayList.class.getResourceAsStream("images/16media.png"))));
				tab.setId("|PlayList");
				tab.setClosable(true);
				tab.setContent(window);
				tab.setOnSelectionChanged((e) -> WM.selectLastTab(tab) );
				tab.setOnClosed((e) -> WM.restoreLastSelectedTab() );

				WM.addSpecialTab(tab);
				WM.selectTab(tab);
				WM.checkTabIconify(tab);
			} catch (IOException ex) {
				Log.error("PlayList::open error: " + ex.getMessage());
				return;
			}
		}
		// Runs for both a new and a reactivated tab, so the room label always reflects strRoom.
		setup(strRoom);
		if (!strList.isEmpty())
		{
			// On an existing tab this changes the combo value, which fires its listener to save
			// the old list and load this one. On a new tab loadPlayList already set this same
			// value, so no change event fires and nothing reloads.
			me.listName.setValue(strList);
		}
	}

	@FXML
	private Label lblPlayListName;
	@FXML
	private TableView tbPlayList;
	@FXML
	private TableColumn tcMark;
	@FXML
	private TableColumn tcTitle;
	@FXML
	private TableColumn tcURL;
	@FXML
	private TableColumn tcType;
	@FXML
	private TableColumn tcDescription;
	@FXML
	private TableColumn tcThumbnail;
	@FXML
	private Label lblPlayTo;
	@FXML
	private Button btnPlay;
	@FXML
	private Button btnAdd;
	@FXML
	private Button btnDelete;
	@FXML
	private Button btnSave;
	@FXML
	private ComboBox listName;
	@FXML
	private MenuButton mbSelect;

	/**
	 * Graphic of the mbSelect menu button; it summarizes the row marks and toggles all of them at
	 * once.
	 */
	CheckBox chkSelect = new CheckBox();

	//-----------------------------------------------------------
	private void setSelectState()
	{
		// Three rows with two marked gives indeterminate, all marked gives checked, and none
		// marked or an empty list gives unchecked.
		Boolean checked = false;
		Boolean unchecked = false;

		for (GuiMediaItem gi : mediaList)
		{
			if (gi.getMark())
			{
				checked = true;
			}
			else
			{
				unchecked = true;
			}
		}

		if (checked && unchecked)
		{
			chkSelect.setIndeterminate(true);
		}
		else
		{
			if (checked)
			{
				chkSelect.setSelected(true);
			}
			else
			{
				chkSelect.setSelected(false);
			}

			chkSelect.setIndeterminate(false); // toggle of 3rd state
		}

	}

	//-----------------------------------------------------------
	@FXML
	private void handleDeleteItem(ActionEvent event)
	{
		// Removes each marked entry from the in-memory list by URL; nothing is written until Save.
		for (GuiMediaItem gi : mediaList)
		{
			if (gi.getMark())
			{
				list.delete(gi.getURL());
			}
		}

		refresh();
	}

	//-----------------------------------------------------------
	@FXML
	private void handleAddItem(ActionEvent event)
	{
		try
		{
			// The dialog FXML is resolved relative to the dialog class; without a stage set
			// through setStage the modal is shown by GarnoNo instead.
			AnchorPane root = (AnchorPane) FXMLLoader.load(Class.forName("org.norlenix.gui.dialogs.EnterNewMediaInfoDialog").getResource("EnterNewMediaInfoDialog.fxml"), Main.i18n.getResources());
			EnterNewMediaInfoDialog.setStage(stg);
			if (stg == null)
			{
				GarnoNo.showModalMessage(root);
			}
			else
			{
				stg.showModalMessage(root);
			}
		}
		catch (IOException | ClassNotFoundException ex)
		{
			Log.error("Enter New Media error: " + ex.getMessage());
		}
	}

	public void setStage(FTStage s)
	{
		stg = s;
	}

	//-----------------------------------------------------------
	@FXML
	private void handlePlayAction(ActionEvent event)
	{
		// Only the first marked row in table order is played; with nothing marked the click does
		// nothing.
		List<MediaInfo> selected = getSelectedItems();

		if (selected.isEmpty())
		{
			return;
		}

		MediaPlayer.PlayMedia(selected.get(0));
	}

	//-----------------------------------------------------------
	private List<MediaInfo> getSelectedItems()
	{
		List<MediaInfo> result = new ArrayList<>();

		for (GuiMediaItem gi : mediaList)
		{
			if (gi.getMark())
			{
				result.add(gi.getInfo());
			}
		}

		return result;
	}

	//-----------------------------------------------------------
	@FXML
	private void handleSaveAction(ActionEvent event)
	{
		// The combo is editable, so this can be newly typed text. Saving renames the current list
		// to it, which stores the shown items under a new name, and then makes that name the
		// default.
		String strName = (String) listName.getValue();
		if (strName == null || strName.isEmpty())
		{
			Main.ErrorNotify(Main.i18n.tr("Playlist name cannot be empty"), stg);
			return;
		}
		list.setName(strName);
		list.save();
		s.DefaultPlayList = strName;
		MediaPlayer.refresh();
	}

	//-----------------------------------------------------------
	@FXML
	private void handleCloseAction(ActionEvent event)
	{
		WindowManager.getInstance().close("|PlayList");
	}

	//-----------------------------------------------------------
	@FXML
	private void handleDeletePlayListAction(ActionEvent event)
	{
	}

	//-----------------------------------------------------------
	@FXML
	private void handleSelectAll(ActionEvent event)
	{
		for (GuiMediaItem gi : mediaList)
		{
			gi.setMark(true);
		}

		chkSelect.setSelected(true);
		chkSelect.setIndeterminate(false);
	}

	//-----------------------------------------------------------
	@FXML
	private void handleSelectNone(ActionEvent event)
	{
		for (GuiMediaItem gi : mediaList)
		{
			gi.setMark(false);
		}

		chkSelect.setSelected(false);
		chkSelect.setIndeterminate(false);
	}

	//-----------------------------------------------------------
	@FXML
	private void handleSelectAudio(ActionEvent event)
	{
		for (GuiMediaItem gi : mediaList)
		{
			// Marks exactly the audio rows and unmarks all others, so earlier manual marks are
			// replaced.
			gi.setMark(gi.getInfo().type.equals(MediaInfo.MediaType.mtAudio));
		}

		setSelectState();
	}

	//-----------------------------------------------------------
	@FXML
	private void handleSelectVideo(ActionEvent event)
	{
		for (GuiMediaItem gi : mediaList)
		{
			gi.setMark(gi.getInfo().type.equals(MediaInfo.MediaType.mtVideo));
		}

		setSelectState();
	}

	//-----------------------------------------------------------
	public class ThumbFormatCell extends TableCell<MediaInfo, String>
	{

		@Override
		protected void updateItem(String item, boolean empty)
		{
			super.updateItem(item, empty);

			// Cells are reused across rows, so the previous graphic is cleared before the new item
			// is examined.
			setGraphic(null);

			if (item != null)
			{
				// The table rows hold GuiMediaItem objects, so the row item is cast to that type
				// despite the cell's declared generic type.
				GuiMediaItem gItem = (GuiMediaItem) getTableRow().getItem();
				MediaInfo mediaItem = gItem.getInfo();

				if (mediaItem == null || mediaItem.type == null)
				{
					setGraphic(null);
					return;
				}

				switch (mediaItem.type)
				{
					case mtAudio:
						setGraphic(new ImageView(imgPlayBig));
						break;
					case mtVideo:
						break;
					default:
						setGraphic(null);
						break;
				}
			}
		}
	}

	//-----------------------------------------------------------
	public class MarkFormatCell extends TableCell<MediaInfo, Boolean>
	{

		CheckBox mark = new CheckBox();

		public MarkFormatCell()
		{
			mark.setOnAction((e) ->
			{
				GuiMediaItem gItem = (GuiMediaItem) getTableRow().getItem();
				gItem.setMark(mark.isSelected());

				Log.debug("MarkFormatCell: %s  selected=%s", gItem.getName(), gItem.getMark());

				setSelectState();
			});
		}

		@Override
		protected void updateItem(Boolean item, boolean empty)
		{
			super.updateItem(item, empty);

			setGraphic(null);

			if (item != null)
			{
				GuiMediaItem gItem = (GuiMediaItem) getTableRow().getItem();
				MediaInfo mediaItem = gItem.getInfo();

				// A reused cell copies its new row's mark into the checkbox so that no stale state
				// is shown.
				mark.setSelected(gItem.getMark());

				setGraphic(mark);
			}
		}
	}

	//-----------------------------------------------------------
	public static void Add(MediaInfo elem)
	{
		if (me == null || me.list == null)
		{
			return;
		}

		me.list.add(elem);
		me.refresh();
	}

	//-----------------------------------------------------------
	public void refresh()
	{
		// Builds a fresh wrapper for each entry of list, so the rows always match list after add,
		// delete or load.
		mediaList.clear();
		for (MediaInfo item : list)
		{
			GuiMediaItem gi = new GuiMediaItem(item);
			mediaList.add(gi);
		}

		if (FRoom.isEmpty())
		{
			lblPlayTo.setText("");
		}
		else
		{
			lblPlayTo.setText(Main.i18n.tr("Playing to: {0}", FRoom));
		}

		tbPlayList.setItems(mediaList);
	}

	//-----------------------------------------------------------
	private void loadPlayList(String strListName)
	{
		// An empty name falls back to the translated "Default". The combo value is set before
		// loading. If the load fails, the method returns without refresh() and without changing
		// DefaultPlayList.
		if (strListName.isEmpty())
		{
			strListName = Main.i18n.tr("Default");
		}

		listName.setValue(strListName);

		list = new MediaPlaylist(strListName);

		if (!list.load())
		{
			Log.warn("PlayList::loadPlayList  error loading %s: %s", strListName, list.ListError);
			return;
		}

		Log.debug("Playlist loaded, elems found: %d", list.items.size());

		refresh();

		s.DefaultPlayList = strListName;
	}

	/**
	 * Stays true until initialize() ends. loadPlayList sets the combo value while list is still
	 * null, and this flag keeps the listener from calling list.save() or loading a second time.
	 */
	Boolean isSettingUp = true;

	//-----------------------------------------------------------
	private void fillPlayListCombo()
	{
		try
		{
			playlists.clear();
			for (String lst : MediaPlaylist.getLists())
			{
				playlists.add(lst);
			}

			listName.setItems(playlists);
			listName.setEditable(true);
			// Prompt shows the current default name while the editable field is empty.
			listName.setPromptText(s.DefaultPlayList);
			listName.valueProperty().addListener(new ChangeListener<String>()
			{
				@Override
				public void changed(ObservableValue ov, String t, String t1)
				{
					if (isSettingUp)
					{
						return;
					}

					// Saves the outgoing list before it is replaced, so unsaved additions and
					// deletions carry over.
					list.save();
					loadPlayList(t1);
					chkSelect.setSelected(false);
					chkSelect.setIndeterminate(false);
				}
			});
		}
		catch (Exception e)
		{
			Log.error("PlayList::fillPlayListCombo  error " + e);
		}

	}

	//-----------------------------------------------------------
	@Override
	public void initialize(URL url, ResourceBundle rb)
	{
		// Set first so that static calls made during or after loading reach this instance.
		me = this;

		btnAdd.setGraphic(new ImageView(imgAdd));
		btnDelete.setGraphic(new ImageView(imgDelete));
		btnPlay.setGraphic(new ImageView(imgPlay));
		mbSelect.setGraphic(chkSelect);

		// Checking or unchecking applies to every row. Hiding the menu is deferred with runLater
		// until the current click has been handled.
		chkSelect.setOnAction((e) ->
				{
					Platform.runLater(() ->
					{
						mbSelect.hide();
					});

					Boolean isSel = chkSelect.isSelected();

					for (GuiMediaItem gi : mediaList)
					{
						gi.setMark(isSel);
					}
				});

		fillPlayListCombo();

		tcThumbnail.setCellFactory((column) ->
		{
			return new ThumbFormatCell();
		});

		// PropertyValueFactory reads each column by property name from the row objects.
		tcThumbnail.setCellValueFactory(new PropertyValueFactory<>("thumbnail"));
		tcTitle.setCellValueFactory(new PropertyValueFactory<MediaInfo, String>("name"));
		tcMark.setCellFactory((column) ->
		{
			return new MarkFormatCell();
		});

		tcMark.setCellValueFactory(new PropertyValueFactory<GuiMediaItem, Boolean>("mark"));
		tcURL.setCellValueFactory(new PropertyValueFactory<MediaInfo, String>("URL"));
		tcDescription.setCellValueFactory(new PropertyValueFactory<MediaInfo, String>("description"));
		tcType.setCellValueFactory(new PropertyValueFactory<MediaInfo, MediaInfo.MediaType>("type"));

		// Loads the list named by the shared Status, which open() may have set just before.
		loadPlayList(s.DefaultPlayList);

		// From here on, combo changes trigger save-and-reload.
		isSettingUp = false;
	}

}
