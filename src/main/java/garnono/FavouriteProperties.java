/*
 * FXML controller for a panel that edits one favourite room's settings and is shown inside a modal
 * overlay. initialize stores the controller in the static field me, and the static setup and save
 * methods then work through that instance. setup(room) fills the checkboxes, text fields and combo
 * boxes from Rooms, WindowManager.windows, the file lists and the preset directory. save(room)
 * writes the values back, but only when FNeedSave is true. The blnSetting flag marks the time
 * setup is filling controls, so the preset combo's handler ignores those selection changes.
 */
package garnono;

import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.ResourceBundle;

import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.event.ActionEvent;
import javafx.fxml.FXML;
import javafx.fxml.FXMLLoader;
import javafx.fxml.Initializable;
import javafx.scene.control.Button;
import javafx.scene.control.CheckBox;
import javafx.scene.control.ComboBox;
import javafx.scene.control.TextField;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.layout.AnchorPane;

import org.norlenix.core.model.FTList;
import org.norlenix.core.model.FileLists;
import org.norlenix.core.model.Rooms;
import org.norlenix.core.model.Status;
import org.norlenix.core.others.OSUtils;
import org.norlenix.core.util.Log;
import org.norlenix.core.util.Utils;
import org.norlenix.gui.WindowManager;

/**
 * FXML Controller class for showing favorite options 
 * in a modal message
 * 
 * 
 */
public class FavouriteProperties  implements Initializable 
{
    /**
     * Set by initialize. setup dereferences it without a check, so it needs initialize to have run
     * first; save returns early if it is null.
     */
    public static FavouriteProperties me;
    static Rooms rooms = Rooms.getInstance();
    
    /**
     * Static item lists shared as combo contents; each setup call clears and refills them.
     */
    final static ObservableList<String> fLists = FXCollections.observableArrayList();
    final static ObservableList<String> fGroups = FXCollections.observableArrayList();
    static FileLists fileLists=FileLists.getInstance();
    static Status s=Status.getInstance();
    final static WindowManager WM =WindowManager.getInstance();
    /**
     * Room currently shown. setup assigns it, and the save, join, delete and reset handlers use
     * it.
     */
    private String FRoom;
    /**
     * save writes nothing while this is false. setup resets it to false, and its public visibility
     * lets other code set it.
     */
    public Boolean FNeedSave=false;
    
    
    private final static Image imgPrivSecure = new Image(Main.class.getResourceAsStream("images/privatesecure.png"));
    private final static Image imgPrivate = new Image(Main.class.getResourceAsStream("images/private.png"));
    private final static Image imgPublic = new Image(Main.class.getResourceAsStream("images/room.png"));
   
    
    
    
    @FXML
    private CheckBox chkJoin;
    @FXML
    private CheckBox chkLog;
    @FXML
    private CheckBox chkBeep;
    @FXML
    private CheckBox chkBlinkBlueOnly;
     @FXML
    private CheckBox chkOverrideTheme;
    @FXML
    private TextField edtPassword;
    @FXML
    private TextField edtAlias;
    @FXML
    private ComboBox<String> cbList;
    @FXML
    private ComboBox cbGroup;
    @FXML
    private ComboBox cbPresets;
    @FXML
    private ComboBox cbIcons;
    @FXML
    private Button btnEnterKey;
    @FXML
    private Button btnSave;
    
    
     /**
      * Listed once on the first setup, and every later call reuses the same array, so preset files
      * added afterwards are not offered.
      */
     static File[] presetFiles;
     /**
      * True only while setup is running, so the programmatic cbPresets selection does not tick
      * chkOverrideTheme.
      */
     Boolean blnSetting;
    
   /**
     * Initializes the controller class.
     * @param url
     * @param rb
     */

    @Override
    public void initialize(URL url, ResourceBundle rb) 
    {
        me=this;
        // Saves the current room and then shows a short notification with delay 1.
        btnSave.setOnAction(event -> {
                save(FRoom);
                Main.MessageNotify(Main.i18n.tr("{0} was Saved",FRoom),1);
            });
        
      // The Join flag is written to Rooms as soon as it is toggled, independent of the Save
      // button, and then the room list and windows are refreshed.
      chkJoin.setOnAction(event -> {
        Log.debug("Join check cliked for %s, selected =%s", FRoom,chkJoin.isSelected());  
        rooms.put(FRoom,"Join",chkJoin.isSelected());
        MyRooms.refresh();
        Windows.refresh(true);
      });
                     
      
        cbList.setVisibleRowCount(7);
        // Pressing on any of these combos moves focus to it explicitly.
        cbList.setOnMousePressed(event -> {
                cbList.requestFocus();
        });
        cbGroup.setOnMousePressed(event -> {
                cbGroup.requestFocus();
        });
        cbPresets.setOnMousePressed(event -> {
                cbPresets.requestFocus();
        });
        cbIcons.setOnMousePressed(event -> {
                cbIcons.requestFocus();
        });
    }
    
 
    /**
     * Case-insensitive ordering; for example, "beta" sorts before "Gamma".
     */
    static public class NameCompare implements Comparator <String> 
    {
    @Override
    public int compare(String f1,String f2) 
    {
        return (f1).compareToIgnoreCase(f2);
    }
    }
    
     /**
     * handle delete the favourite
     * @param event
     */
    @FXML
    private void handleDeleteFav(ActionEvent event) 
    {
          // Clears the room's Favourite flag first, then asks MyRooms to remove it.
          rooms.put(FRoom,"Favourite",false);
          MyRooms.deleteRoom();
    }  
    
     /**
     * handle reset the room gui 
     * @param event
     */
    @FXML
    private void handleResetGui(ActionEvent event) 
    {
        // GUI values are kept under both the "#" and the "^" prefixed keys, so both are reset.
        WM.resetGUIValues("#"+FRoom);
        WM.resetGUIValues("^"+FRoom);
    }  
    
     /**
     * handle click enter the key  
     * @param event
     */
    @FXML
    private void handleEnterKey(ActionEvent event) 
    {
      try
      {    
            // The dialog class is found by name and used only to locate its FXML beside it, which
            // is loaded with the i18n resources. A missing class or resource is logged and no
            // dialog is shown.
            Class cl = Class.forName("org.norlenix.gui.dialogs.EnterRoomKeyDialog");
            AnchorPane  root = (AnchorPane)FXMLLoader.load(cl.getResource("EnterRoomKeyDialog.fxml"),Main.i18n.getResources());
            GarnoNo.showModalMessage(root);
       }
       catch(ClassNotFoundException | IOException ex)
       {
            Log.error("EnterRoomKeyDialog error: "+ex.getMessage());
       }
    } 
    
   /**
     * Save the changes in this panel 
     * @param strRoom the favourite room name
     */
    public static void save(String strRoom) 
    {
    try
    {   
        // All fields are written in one batch with AutoSave off, then persisted by the single
        // rooms.save call; if any exception occurs, the catch turns AutoSave back on and logs the
        // error.
        Log.debug("FavouriteProperties::save   "+strRoom);
        if(null==me||!me.FNeedSave) return;

        // save the label fields 
        rooms.AutoSave=false;
        rooms.put(strRoom,"Join" , me.chkJoin.isSelected());
        rooms.put(strRoom,"Log" , me.chkLog.isSelected());
        rooms.put(strRoom,"Beep" , me.chkBeep.isSelected());
        rooms.put(strRoom,"BlinkBlue" , me.chkBlinkBlueOnly.isSelected());
        rooms.put(strRoom,"override" ,  me.chkOverrideTheme.isSelected());
        WM.windows.put(strRoom, "Alias" ,me.edtAlias.getText());
        rooms.put(strRoom,"password" ,me.edtPassword.getText());
        Object selection = me.cbList.getSelectionModel().getSelectedItem();
        String strList= (selection==null)? "":selection.toString();
        // The translated "<default>" entry is stored as the literal "<default>", so the stored
        // value does not depend on the UI language.
        if(strList.equals(Main.i18n.tr("<default>"))) strList="<default>";
        rooms.put(strRoom ,"List" , strList);
        
        Object selectGroup = me.cbGroup.getSelectionModel().getSelectedItem();
        String strGroup = (selectGroup==null)? "":selectGroup.toString();
        // The group is stored under the "#" prefixed window key, while the alias above uses the
        // plain room name.
        WM.windows.put("#"+strRoom, "Group", strGroup);
 
        Object selectPreset = me.cbPresets.getSelectionModel().getSelectedItem();
        String strPreset = (selectPreset==null)? "":selectPreset.toString();
        // An empty or default preset removes the property. Otherwise the preset is stored, and if
        // the room has an open Chat, the sheet is copied into the data folder and loaded there.
        // For example, preset "night" copies presets/night.css and loads s.home+"data/night.css".
        if(strPreset.isEmpty()||strPreset.equals(Main.i18n.tr("<default>")))
            rooms.delete(strRoom, "preset");
        else{    
            rooms.put(strRoom, "preset", strPreset);
                  Chat chat=Chat.allRooms.get(strRoom);
                  if(chat!=null)
                  {
                       Utils.CopyFile(s.homedir+"/home/css/presets/"+rooms.get(strRoom,"preset")+".css",s.home+"data");
                       chat.loadCSS(s.home+"data/"+rooms.get(strRoom, "preset")+".css");
                  }
        }
        // Index 0 is the room-type icon and -1 means no selection, so anything below 1 removes
        // favicon. Index n corresponds to WM.tabIcons[n-1].
        Integer nIcon=me.cbIcons.getSelectionModel().getSelectedIndex();
        if(nIcon<1)
            rooms.delete(strRoom, "favicon");
        else
          rooms.put(strRoom,"favicon", nIcon);

        WindowManager.Window win =  WM.get("#"+strRoom);
        if(win!=null)
         {
             // The live window's group is updated, and the windows are refreshed only when the
             // group actually changed.
             if(!win.group.equals(strGroup))
             {
                 win.group=strGroup;
                 Windows.refresh(true); // refresh the windows if group changed
             }
         }
        rooms.save();
    }
    catch(Exception e){rooms.AutoSave=true; Log.error(e);}
    }

    public static void setup(String strRoom)
    {
      // A null or empty room name leaves the panel unchanged.
      if(strRoom==null||strRoom.isEmpty()) return;
       me.blnSetting=true;
      me.FNeedSave=false;
      me.FRoom=strRoom;
    
        me.chkJoin.setSelected(rooms.getBoolean(strRoom, "Join"));
        me.chkLog.setSelected(rooms.getBoolean(strRoom, "Log"));
        me.chkBeep.setSelected(rooms.getBoolean(strRoom,  "Beep"));
        me.chkBlinkBlueOnly.setSelected(rooms.getBoolean(strRoom,  "BlinkBlue"));
        me.chkOverrideTheme.setSelected(rooms.getBoolean(strRoom,  "override"));
        me.edtPassword.setText(rooms.get(strRoom,  "password"));
        me.edtAlias.setText(WM.windows.get(strRoom,"Alias"));
        // The key button is shown only for rooms marked SecureDirect or Private.
        me.btnEnterKey.setVisible(rooms.getBoolean(strRoom,"SecureDirect") || rooms.getBoolean(strRoom,"Private"));

        String strList = rooms.get(strRoom,  "List");
        
        // setup cbList
        fLists.clear();
        // The translated default entry is sorted together with the list names case-insensitively.
        // The stored list is selected if it is present; otherwise the default entry is selected.
        fLists.add(Main.i18n.tr("<default>"));
       for(FTList list: fileLists)
         fLists.add(list.getName());
       Collections.sort(fLists,new NameCompare());
       me.cbList.setItems(fLists);
       if (!strList.isEmpty() && me.cbList.getItems().contains(strList))
           me.cbList.getSelectionModel().select(strList);
        else me.cbList.getSelectionModel().select(Main.i18n.tr("<default>"));
        
        String strGroup = WM.windows.get("#"+strRoom,"Group");  
        fGroups.clear();
        fGroups.add(Main.i18n.tr("<none>"));
       for(String group: s.WindowGroups)
         fGroups.add(group);
       me.cbGroup.setItems(fGroups);
       if (!strGroup.isEmpty() && me.cbGroup.getItems().contains(strGroup))
           me.cbGroup.getSelectionModel().select(strGroup);
        else me.cbGroup.getSelectionModel().select(Main.i18n.tr("<none>"));
       
      // If listFiles returns null, the combo holds only "<default>" and no selection is made.
      if(null == presetFiles)
       {
           String presetsHome=s.homedir+"home/css/presets/";
           final File file = new File(presetsHome);
           presetFiles = file.listFiles();
       }
       me.cbPresets.getItems().clear();
       me.cbPresets.getItems().add(Main.i18n.tr("<default>"));
       if(presetFiles!=null)
        {
           Arrays.sort(presetFiles);
           for(final File child : presetFiles ) 
           {
                // Only plain .css files are offered, each by the name that Utils.getFilenameOnly
                // returns.
                if(child.isDirectory() )continue;
                else if(child.getName().endsWith(".css"))
                {
                 String sPreset=Utils.getFilenameOnly(child);
                 me.cbPresets.getItems().add(sPreset);
                }
           }
          if(rooms.isProperty(strRoom,  "preset")) 
            me.cbPresets.getSelectionModel().select(rooms.get(strRoom,  "preset"));
          else  me.cbPresets.getSelectionModel().select(Main.i18n.tr("<default>"));
        } 
      // Once setup has finished, a user's preset choice also ticks chkOverrideTheme. Each setup
      // installs a new handler in place of the previous one.
      me.cbPresets.setOnAction(e -> {
            if(me.blnSetting) return;
            me.chkOverrideTheme.setSelected(true);
      });
 
      String iconsHome = "file:/"+s.homedir+"home";
        if (!OSUtils.isWindows())
            iconsHome = iconsHome.replace("file:/","file:");
       final String ih=iconsHome;
            // The icons are built only when the combo has fewer than 10 items, so later setups
            // reuse them. Slot 0 holds a room-type placeholder, followed by one ImageView for each
            // tabIcons entry.
            if(me.cbIcons.getItems().size()<10)
            {     
              me.cbIcons.getItems().clear();
              me.cbIcons.getItems().add(new ImageView(imgPublic));
                for(String sIcon:WM.tabIcons)
                {
                 me.cbIcons.getItems().add(new ImageView(new Image(iconsHome+sIcon)));
                }
           }
           
           // set favicon to current index 
            if(rooms.getBoolean(strRoom,"SecureDirect"))
                  me.cbIcons.getItems().set(0, new ImageView(imgPrivSecure));
            else   if(rooms.getBoolean( strRoom,"Private"))
                  me.cbIcons.getItems().set(0, new ImageView(imgPrivate));
            else  me.cbIcons.getItems().set(0, new ImageView(imgPublic));
             
            // Selects the stored favicon index, or the room-type icon when none is stored.
            if(rooms.isProperty( strRoom,"favicon"))
            {
                int nIcon=  rooms.getInt( strRoom,"favicon");
                me.cbIcons.getSelectionModel().select(nIcon);
            }
            else me.cbIcons.getSelectionModel().select(0);

           // A JavaFX Node can have only one parent, and the selected ImageView is also shown in
           // the button cell. So before the list opens, the selection is cleared, a fresh
           // ImageView replaces that list slot, and another copy becomes the displayed value. Slot
           // 0 is rebuilt from the room type.
           me.cbIcons.setOnShowing(e -> {
                int nIndex=me.cbIcons.getSelectionModel().getSelectedIndex();
                me.cbIcons.getSelectionModel().select(-1);
                if(nIndex<0) return;
                if(nIndex==0)
                {
                    if(rooms.getBoolean(strRoom,"SecureDirect"))
                        me.cbIcons.getItems().set(0, new ImageView(imgPrivSecure));
                    else   if(rooms.getBoolean( strRoom,"Private"))
                        me.cbIcons.getItems().set(0, new ImageView(imgPrivate));
                    else   me.cbIcons.getItems().set(0, new ImageView(imgPublic));
                }    
                else me.cbIcons.getItems().set(nIndex, new ImageView(new Image(ih+WM.tabIcons[nIndex-1])));
                me.cbIcons.setValue(new ImageView(((ImageView)me.cbIcons.getItems().get(nIndex)).getImage()));
            });
        // Cleared at the end so that later user preset choices tick the override box.
        me.blnSetting=false;
    }
}
