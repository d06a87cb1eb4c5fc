/*
 * Runs the chat appearance dialog: it loads the saved chat font and colours from Options into the
 * pickers and shows a live preview in the sample labels. The user chooses either a preset
 * stylesheet or custom colours. On save it writes the choices back to Options and rebuilds
 * data/custom.css, either by copying the preset file or by filling a template's placeholders. It
 * then reloads that stylesheet in open chat and log windows. The static `me` is set in initialize,
 * so Save, hideSave and setStage only work after the FXML has been loaded, and the preset file
 * listings stay cached statically until clearPresets runs.
 */
package org.norlenix.gui.dialogs;

import garnono.Chat;
import garnono.FTStage;
import garnono.GarnoNo;
import garnono.LogViewer;
import garnono.Main;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.URL;
import java.util.Arrays;
import java.util.ResourceBundle;

import javafx.event.ActionEvent;
import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.geometry.Insets;
import javafx.scene.control.Button;
import javafx.scene.control.ColorPicker;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Label;
import javafx.scene.control.RadioButton;
import javafx.scene.control.ScrollPane;
import javafx.scene.control.ToggleGroup;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.layout.AnchorPane;
import javafx.scene.layout.VBox;
import javafx.scene.paint.Color;
import javafx.scene.shape.Rectangle;
import javafx.scene.text.Font;
import javafx.scene.text.FontPosture;
import javafx.scene.text.FontWeight;

import org.controlsfx.dialog.FontSelectorDialog;
import org.norlenix.core.model.Options;
import org.norlenix.core.model.Status;
import org.norlenix.core.util.Log;
import org.norlenix.core.util.Utils;
import org.norlenix.gui.InputQuery;
import org.norlenix.gui.Tools;
import org.norlenix.gui.WindowManager;

/// FXML Controller class
public class ChatCustomColorsDialog implements Initializable
{
   final Options o = Options.getInstance();
   final Status  s = Status.getInstance();
   /**
    * Points to the most recently initialized controller; the static methods below dereference it,
    * so it must be set before they are called.
    */
   static ChatCustomColorsDialog me;
   
   @FXML ColorPicker cpDefault, cpBackground, cpMine, cpOthers, cpSystem, cpNotifications;
   @FXML AnchorPane pnlCustom;
   @FXML ScrollPane pnlScroll;
   @FXML Label lblSampleDefault, lblSampleMine, lblSampleOthers, lblSampleSystem, lblSampleNotifications;
   @FXML Button btnFont, btnSaveAs; 
   @FXML RadioButton rbPreset, rbCustom ;
   /**
    * Makes the preset and custom radio buttons mutually exclusive once setupWindow assigns both to
    * it.
    */
   ToggleGroup group = new ToggleGroup();
   @FXML ComboBox cbPresets;
   @FXML Rectangle SampleBackground;
   @FXML Button bntSave;
   @FXML ImageView imgPreset;
   /**
    * Current font choice: built from Options in setupWindow, replaced by the font dialog, and read
    * by the preview and by keepOptions.
    */
   Font font; 



   /**
    * Stores the dialog state into Options first, then persists Options and closes the modal stage
    * given through setStage.
    */
   @FXML
   private void handSaveAction(ActionEvent event) 
   {
      keepOptions();
      Options.save();
      GarnoNo.hideModalMessage(stage);
   }


   @FXML
   private void handChangeAction(ActionEvent event) 
   {
      setupSampleWindow();
   }
   
   /**
    * Picking a preset switches the dialog into preset mode before the preview is refreshed.
    */
   @FXML
   private void handChangePresetAction(ActionEvent event) 
   {
      rbPreset.setSelected(true);
      setupSampleWindow();
   }
   

   @FXML
   private void handSaveAsAction(ActionEvent event) 
   {
      // On confirm, keepOptions regenerates data/custom.css from the current state, and that file
      // is then copied into data/presets under the entered name. The combo entry gets the '~'
      // prefix that marks user presets.
      InputQuery.create(Main.i18n.tr("Enter your PRESET name"), (bOk, strTheme) -> 
      {
         if (bOk) 
         {
            keepOptions();
            Utils.ForceDirectories(s.home + "data/presets/");
            Utils.CopyFileAs(s.home + "data/custom.css", s.home + "data/presets/" + strTheme + ".css");
            Main.MessageNotify(Main.i18n.tr("Custom Preset saved: {0}", strTheme));
            cbPresets.getItems().add("~" + strTheme);
         }
      });
   }
   
   public static void Save()
   {
      me.keepOptions();
   }
   
   public static void hideSave()
   {
      me.bntSave.setVisible(false);
   }
   


   /**
    * Copies the font and picker colours into o.Chat as web colour strings, then regenerates the
    * CSS and reloads open windows. It does not write Options to disk; handSaveAction calls
    * Options.save afterwards.
    */
   private void keepOptions()
   {
      o.Chat.FontName = font.getFamily();            // keeping the font
      o.Chat.Style = font.getStyle();
      o.Chat.Size  = font.getSize();
      Log.debug("CustomChatStyle:  font: %s,  size: %f, style: %s", o.Chat.FontName, o.Chat.Size, o.Chat.Style);
      o.Chat.DefaultColor = Tools.getWebColor(cpDefault.getValue());
      o.Chat.BackColor    = Tools.getWebColor(cpBackground.getValue());
      o.Chat.OwnColor     = Tools.getWebColor(cpMine.getValue());
      o.Chat.OthersColor  = Tools.getWebColor(cpOthers.getValue());
      o.Chat.SystemColor  = Tools.getWebColor(cpSystem.getValue());
      o.Chat.NotifyColor  = Tools.getWebColor(cpNotifications.getValue());
      o.Chat.UsePreset    = rbPreset.isSelected();
      Log.debug("... use presets = %s", o.Chat.UsePreset);
      o.Chat.Preset       = (String) cbPresets.getValue();
      generateCSSFile();    

      // now reload any open windows
      for (WindowManager.Window win : WindowManager.getInstance().getType(WindowManager.WindowType.wtChat))
      {
         // Drops the first character of the window id to get the key into Chat.allRooms; only
         // chats that override the default styling reload the custom stylesheet.
         Chat chat = Chat.allRooms.get(win.id.substring(1));
         if (chat != null && chat.isOverriding())
         {
            chat.loadCSS("custom");
         }
      }
      for (WindowManager.Window win : WindowManager.getInstance().getType(WindowManager.WindowType.wtLog))
      {
         // Log window ids carry a four-character prefix before the LogViewer.allLogs key.
         LogViewer log = LogViewer.allLogs.get(win.id.substring(4));
         Log.debug("... overriding log: " + win.id.substring(4));
         // Logs are reloaded only when the global override flag is set, unlike chats, which use a
         // per-chat check.
         if (log != null && s.LogsColorsOverride)
         {
            log.loadCSS("custom");
         }
      }
      
   }

   

   @FXML
   private void handFontAction(ActionEvent event) 
   {
      FontSelectorDialog dialog = new FontSelectorDialog(font);
      dialog.setTitle(Main.i18n.tr("Select Font"));
      // Show the dialog and capture the selected font.
      dialog.showAndWait().ifPresent(response -> 
      {
         font = response;
         setupSampleWindow();
      });
   }
   
// -----------------------------------------------------------------------------
   
   FTStage stage = null;
   
   /**
    * Binds the modal stage that handSaveAction later hides.
    */
   public static void setStage(FTStage stg)
   {
      me.stage = stg;
   }
   
   /**
    * Cached directory listings of the built-in and user preset stylesheets; null means not read
    * yet, and clearPresets resets them to force a re-read.
    */
   static File[] presets;
   static File[] customPresets;
   
   
   private void generateCSSFile()
   {
      // Preset mode copies the chosen preset file verbatim into custom.css; no template
      // substitution happens.
      if (o.Chat.UsePreset)    // use presets
      {
         String css;
         // A leading '~' marks a user preset stored under data/presets; other names are read from
         // the built-in css/presets folder.
         if (o.Chat.Preset.startsWith("~"))  // if a custom preset
            css = Utils.ReadFileToString(s.home + "data/presets/" + o.Chat.Preset.substring(1) + ".css");
         else
            css = Utils.ReadFileToString(s.homedir + "home/css/presets/" + o.Chat.Preset + ".css");
         Utils.WriteStringToFile(css, s.home + "data/custom.css" );
      }
      else   // now doing the regenartion of custom.css based on template + options.
      {
         // A light background gets a translucent black overlay and a dark one a translucent white
         // overlay, at 20% and 10% opacity.
         String backTint      = !Tools.isDark(cpBackground.getValue()) ? "rgba(0, 0, 0, 0.20)" : "rgba(255, 255, 255, 0.20)";
         String backTintLight = !Tools.isDark(cpBackground.getValue()) ? "rgba(0, 0, 0, 0.10)" : "rgba(255, 255, 255, 0.10)";
         String css =   Utils.ReadResourceToString("/garnono/css/custom-template.tpl");
         css = css.replace("{BACKGROUNDCOLOR}", o.Chat.BackColor);
         css = css.replace("{DEFAULTCOLOR}",    o.Chat.DefaultColor);
         css = css.replace("{OWNCOLOR}",        o.Chat.OwnColor);
         css = css.replace("{OTHERSCOLOR}",     o.Chat.OthersColor);
         css = css.replace("{SYSTEMCOLOR}",     o.Chat.SystemColor);
         css = css.replace("{NOTIFYCOLOR}",     o.Chat.NotifyColor);
         css = css.replace("{FONTFAMILY}",      o.Chat.FontName);
         css = css.replace("{BACKGROUNDTINT}",  backTint);
         css = css.replace("{BACKGROUNDTINTLIGHT}", backTintLight);
         // The style name is matched by substring, so "Bold Italic" emits both the bold and italic
         // rules. "Regular" matches neither and emits only the explicit normal rule.
         boolean oblique = o.Chat.Style.contains("Oblique") || o.Chat.Style.contains("Italic");
         boolean bold = o.Chat.Style.contains("Bold");
         String style = "";
         if (bold) style  = style + "font-weight: bold !important;\n";
         if (oblique) style = style + "font-style: italic !important;\n";
         if (!oblique && !bold) style = style + "font-style: normal !important;\n";
         String size  = "";
         // A size of zero or less leaves the FONTSIZE placeholder empty. Otherwise it is rounded
         // to whole pixels, so 13.5 becomes "font-size: 14px !important;".
         if (o.Chat.Size > 0) size = String.format("font-size: %.0fpx !important;", o.Chat.Size);  
         css = css.replace("{FONTSTYLE}", style);
         css = css.replace("{FONTSIZE}", size);
         Utils.WriteStringToFile(css , s.home + "data/custom.css" );
      }      
   }
   
   
  
   
   /**
    * Switches the layout between the preset thumbnail and the custom options pane, then applies
    * the current font and picker colours to the sample labels and background.
    */
   public void setupSampleWindow()
   {
      Boolean usePresets = rbPreset.isSelected();
      imgPreset.setVisible(usePresets);
      btnSaveAs.setVisible(!usePresets);
      
      if (usePresets)  // if preset, load thumbnail 
      {
          // The thumbnail path is built from the combo value exactly as shown, under the built-in
          // presets folder.
          String sThumb = s.homedir + "home/css/presets/" + cbPresets.getValue() + ".png";
          if (Utils.FileExists(sThumb))
          {
             try (FileInputStream in = new FileInputStream(sThumb))
             {
                imgPreset.setImage(new Image(in));
                imgPreset.setVisible(true);
                pnlScroll.setVisible(true);
             }
             catch (IOException ex)
             {
                Log.error(ex);
                imgPreset.setVisible(false);
             }
          }   
          else   // if no thumb, hide it
          {
             imgPreset.setVisible(false);
             pnlScroll.setVisible(false);
          
          }
          pnlCustom.setVisible(false);
          // A negative top margin pulls the hidden custom pane upward so the preset view does not
          // keep its empty space.
          VBox.setMargin(pnlCustom, new Insets(-293, 0 ,0 ,0));
          pnlScroll.setVbarPolicy(ScrollPane.ScrollBarPolicy.NEVER);
      }   
      else     // if custom... show options
      {
         // Restores the zero margin that preset mode replaced.
         VBox.setMargin(pnlCustom, javafx.geometry.Insets.EMPTY);
         pnlScroll.setVisible(true);
         pnlCustom.setVisible(true);
         pnlScroll.setVbarPolicy(ScrollPane.ScrollBarPolicy.ALWAYS);
      }   
      pnlScroll.setVvalue(0);  // scroll to top for sure

      
      lblSampleDefault.setFont(font);
      lblSampleDefault.setTextFill(cpDefault.getValue());
      lblSampleMine.setFont(font);
      lblSampleMine.setTextFill(cpMine.getValue());
      lblSampleOthers.setFont(font);
      lblSampleOthers.setTextFill(cpOthers.getValue());
      lblSampleSystem.setFont(font);
      lblSampleSystem.setTextFill(cpSystem.getValue());
      lblSampleNotifications.setFont(font);
      lblSampleNotifications.setTextFill(cpNotifications.getValue());
      
      SampleBackground.setFill(cpBackground.getValue());
      btnFont.setFont(font);
      // The size comes from a double, so a 12-pixel font is shown as "12.0px".
      btnFont.setText(font.getName() + "  " + font.getSize() + "px");
   }
   
   
   public static void clearPresets()
   {
      presets = null;
      customPresets = null;
   }
   

   
   /**
    * Color.web parses the stored colour strings, so each must be a valid CSS colour. The font's
    * weight and posture are derived from the stored style name with the same substring tests that
    * generateCSSFile uses.
    */
   public void setupWindow() 
   {  
      cpDefault.setValue(Color.web(o.Chat.DefaultColor));
      cpBackground.setValue(Color.web(o.Chat.BackColor));
      cpMine.setValue(Color.web(o.Chat.OwnColor));
      cpOthers.setValue(Color.web(o.Chat.OthersColor));
      cpSystem.setValue(Color.web(o.Chat.SystemColor));
      cpNotifications.setValue(Color.web(o.Chat.NotifyColor));
      boolean oblique = o.Chat.Style.contains("Oblique") || o.Chat.Style.contains("Italic");
      font = Font.font(o.Chat.FontName, o.Chat.Style.contains("Bold") ? FontWeight.BOLD : FontWeight.NORMAL, oblique ? FontPosture.ITALIC : FontPosture.REGULAR, o.Chat.Size);
      if (!o.Chat.Preset.isEmpty())
         cbPresets.setValue(o.Chat.Preset);

// setup options for presets/custom
      rbPreset.setToggleGroup(group);
      rbCustom.setToggleGroup(group);      
      // Selecting one button deselects the other through the shared group, so the pair always
      // reflects UsePreset.
      rbPreset.setSelected(o.Chat.UsePreset);
      rbCustom.setSelected(!o.Chat.UsePreset);
      
      // rebuilding css list if it hasn't been done yet
      if (presets == null)
      {
         // The directories are read only when the cache is empty. A folder that is missing or
         // cannot be read gives null, which the checks below skip.
         String presetsHome = s.homedir + "home/css/presets/";
         File f = new File(presetsHome);
         presets = f.listFiles();

         File fc = new File(s.home + "data/presets/");
         customPresets = fc.listFiles();
      }
      // The combo is rebuilt on each call: built-in presets first, then user presets with the '~'
      // prefix. Only plain files ending in .css are listed.
      cbPresets.getItems().clear();

      if (presets != null)
      {
         // Sorting File objects orders them by path name, so the entries appear alphabetically
         // within each group.
         Arrays.sort(presets);
         for (File child : presets)  // regular presets
            if (!child.isDirectory() &&  child.getName().endsWith(".css")) 
            {
               String sPreset = Utils.getFilenameOnly(child);
               cbPresets.getItems().add(sPreset);
            }
      }
      if (customPresets != null) 
      {
         Arrays.sort(customPresets);
         for (File child : customPresets)  // now custom ones (if any)
            if (!child.isDirectory() && child.getName().endsWith(".css")) 
            {
               String sPreset = Utils.getFilenameOnly(child);
               cbPresets.getItems().add("~" + sPreset);  // custom presets start with '~' char
            }
      }
      // Re-selects the saved preset now that the list is filled, or falls back to the first entry
      // when none was saved.
      if (!o.Chat.Preset.isEmpty())
         cbPresets.setValue(o.Chat.Preset);
      else
         cbPresets.getSelectionModel().selectFirst();
      
      // Brings the preview and the panel visibility in line with the values just loaded.
      setupSampleWindow();
   }
   
   
   @Override
   public void initialize(URL url, ResourceBundle rb) 
   {
      // Set before setupWindow so the static helpers can reach this instance as soon as loading
      // ends.
      me = this;
      setupWindow();
      // Clicking the combo gives it focus before the list opens.
      cbPresets.setOnMousePressed((event) -> cbPresets.requestFocus() );
   }      
}
