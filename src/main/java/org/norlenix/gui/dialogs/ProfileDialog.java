/*
 * Backs a JavaFX profile-settings dialog: it copies profile option checkboxes to and from the
 * Options singleton and hosts a contenteditable WebView page used to edit the "about me" HTML.
 * initialize stores the instance in the static me, restores the Profile, then loads the editor
 * page; when that load succeeds a JavaApplication bridge is exposed to the page as window.app, and
 * after a short delay the saved font defaults and the stored about-me HTML are pushed into the
 * page. Toolbar handlers run page JavaScript through JSEditRun and either change the default font
 * in Status when nothing is selected or mark the about-me text dirty. Save copies the checkboxes
 * back and, only when FDirtyAbout is set, reads the editor HTML, rewrites local emoticon paths to
 * {HOME} form and saves the profile.
 */
package org.norlenix.gui.dialogs;

import garnono.GarnoNo;
import garnono.Main;

import java.io.IOException;
import java.net.URL;
import java.util.ResourceBundle;

import javafx.concurrent.Worker;
import javafx.event.ActionEvent;
import javafx.fxml.FXML;
import javafx.fxml.FXMLLoader;
import javafx.fxml.Initializable;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.CheckBox;
import javafx.scene.control.CheckMenuItem;
import javafx.scene.control.ColorPicker;
import javafx.scene.control.Label;
import javafx.scene.control.MenuButton;
import javafx.scene.control.RadioMenuItem;
import javafx.scene.control.Tooltip;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.input.Clipboard;
import javafx.scene.input.ClipboardContent;
import javafx.scene.input.DataFormat;
import javafx.scene.layout.AnchorPane;
import javafx.scene.layout.HBox;
import javafx.scene.paint.Color;
import javafx.scene.web.WebView;

import netscape.javascript.JSObject;

import org.norlenix.core.model.Options;
import org.norlenix.core.model.Profile;
import org.norlenix.core.model.Status;
import org.norlenix.core.others.OSUtils;
import org.norlenix.core.util.Log;
import org.norlenix.core.util.StringParser;
import org.norlenix.core.util.Utils;
import org.norlenix.gui.Tools;
import org.norlenix.gui.WindowManager;
import org.norlenix.gui.popup.PopupIcons;

public class ProfileDialog implements Initializable
{
   /**
    * Editor page template. setupAboutMe replaces {HOME} with the home directory, and on
    * non-Windows first turns "file:/" into "file:". The JavaScript names passed to JSEditRun must
    * exist in the page this template loads.
    */
   final String initialEditview = "<html><head>"
            + "<link rel='stylesheet' type='text/css' href='file:/{HOME}/css/style.css'>"
            + "<link rel='stylesheet' type='text/css' href='file:/{HOME}/css/global.css'>"
            + "<script type='text/javascript' src='file:/{HOME}/js/jquery.js'></script>"
            + "<script type='text/javascript' src='file:/{HOME}/js/chateditor.js'></script></head>"
            + "<body contenteditable='true' id='editor'></body></html>";
    
    final Options o = Options.getInstance();
    final Status s = Status.getInstance();
    final Profile profile = Profile.getInstance();

    /**
     * Set in initialize. Save and setProfileAbout reach the dialog only through it, and
     * setProfileAbout returns early while it is null.
     */
    public static ProfileDialog me;
    private PopupIcons popup;
    /**
     * Set by edits to the about-me text. keepOptions reads and saves the editor HTML only while
     * this is true.
     */
    private Boolean FDirtyAbout = false;

    final Node imgFont = new ImageView(
            new Image(getClass().getResourceAsStream("/garnono/images/style.png")));
    final Node imgEmoticon = new ImageView(
            new Image(getClass().getResourceAsStream("/garnono/images/emoticon.png")));
    
    @FXML
    private CheckBox  chkEnable;
    @FXML
    private CheckBox  chkLocalTime;
    @FXML
    private CheckBox  chkGuestbook;
    @FXML
    private CheckBox  chkRating;
    @FXML
    private CheckBox  chkFilesServed;
    @FXML
    private WebView  aboutMe;
    @FXML
    private Label lblFiles;
    @FXML
    private Label lblKarma;
    @FXML
    private Label lblRating;
    @FXML
    private MenuButton fontMenu;
    @FXML
    private CheckMenuItem chkBold;
    @FXML
    private RadioMenuItem rmItalic;
    @FXML
    private RadioMenuItem rmNormal;
    @FXML
    private RadioMenuItem rmVeryLarge;
    @FXML
    private RadioMenuItem rmLarge;
    @FXML
    private RadioMenuItem rmMedium;
    @FXML
    private RadioMenuItem rmSmall;
    @FXML
    private HBox hbEdit;
    @FXML
    private Button btnEmoticons;
    
    /**
     * Created in code rather than FXML. setupColorPicker inserts it into hbEdit at index 1.
     */
    private final ColorPicker colorPicker = new ColorPicker();
    
            
   /**
    * Dereferences me, so it may only be called after initialize has run.
    */
   public static void Save()
   {
       me.keepOptions();
   }
    
    /**
     * The checkbox states are copied on every call. The about-me HTML is read, rewritten and saved
     * only when it is dirty.
     */
    private void keepOptions()
    {
       o.Profile.Enabled = chkEnable.isSelected();
       o.Profile.AllowFilesServed = chkFilesServed.isSelected();
       o.Profile.AllowGuestbook = chkGuestbook.isSelected();
       o.Profile.AllowLocaltime = chkLocalTime.isSelected();
       o.Profile.AllowRatings = chkRating.isSelected();
        
       if ( FDirtyAbout )
        {
          // getcurline returns the editor's HTML. JSEditRun yields null if the script fails.
          String strAbout = (String) me.JSEditRun("getcurline()");

          // remove invisible chars...
          strAbout = strAbout.replace("\u200B", "");

          // Heuristic: Make some assumptions with HOME img paths...
          String home = s.homedir + "home/img/emoticons/";
          // Backslashes become forward slashes so a Windows home matches the paths held in the
          // editor, e.g. "C:\app\" gives "C:/app/home/img/emoticons/".
          home = home.replace("\\", "/");
          // Every occurrence of the local emoticon folder is stored as {HOME}. loadAboutMe expands
          // it again.
          strAbout = strAbout.replace(home, "{HOME}");

          if ( !OSUtils.isWindows() )
            strAbout = strAbout.replace("file:", "file:///");

          profile.aboutme = strAbout;
          profile.save();
        }
    }
    
    @FXML
    private void handleViewProfile(ActionEvent event)
    {
        // Stores the current checkboxes and any about-me edits first, so getProfileData sees them.
        keepOptions();
        WindowManager.getInstance().openProfileTab(profile.getProfileData());
    }
    
    /**
     * Any exception from the script is swallowed and null is returned, so callers must allow for a
     * null result.
     */
    private Object JSEditRun( String strCode )
    {
        try
        {
         return aboutMe.getEngine().executeScript(strCode);
        }
        catch(Exception e)
        {
         return null;
        }
    }
    
    /**
     * Used when a size is clicked with text selected: the radio group is put back on the stored
     * default size, since only the selection was resized. Sizes other than 14, 16, 20 or 24 leave
     * the radio group as it was.
     */
    private void markFontSize()
    {
        switch (s.FontSize)
        {
            case 14: rmSmall.setSelected(true);
                     break;
            case 16: rmMedium.setSelected(true);
                     break;
            case 20: rmLarge.setSelected(true);
                     break;
            case 24: rmVeryLarge.setSelected(true);
                     break;
        }
        FDirtyAbout =true;
    }
        
    @FXML
    private void handleFontVeryLarge(ActionEvent event)
    {
        // With nothing selected, the choice becomes the default size in Status. With a selection,
        // only the selected text changes and the menu shows the default again. The script call
        // runs in both cases.
        if ( !isTextSelected() )
            s.FontSize = 24;
        else
            markFontSize();

        JSEditRun("SetFontSize('24')");
        aboutMe.requestFocus();
        FocusEditor();
    }

    @FXML
    private void handleFontLarge(ActionEvent event)
    {
        if ( !isTextSelected() )
            s.FontSize = 20;
        else
            markFontSize();
        
        JSEditRun("SetFontSize('20')");
        aboutMe.requestFocus();
        FocusEditor();
    }

    @FXML
    private void handleFontMedium(ActionEvent event)
    {
        if ( !isTextSelected() )
            s.FontSize = 16;
        else
            markFontSize();
        
        JSEditRun("SetFontSize('16')");
        FocusEditor();
    }

    @FXML
    private void handleFontSmall(ActionEvent event)
    {
        if ( !isTextSelected() )
            s.FontSize = 14;
        else
            markFontSize();
        
        JSEditRun("SetFontSize('14')");
        aboutMe.requestFocus();
        FocusEditor();
    }

    @FXML
    private void handleFontBold(ActionEvent event)
    {
        // bold is the check state after the click. With a selection, the item is flipped back so
        // the menu keeps showing the default, and only the selection is changed.
        Boolean bold =     ((CheckMenuItem)event.getSource()).isSelected();
        if (isTextSelected() )
        {
            ((CheckMenuItem)event.getSource()).setSelected(!bold);
            FDirtyAbout = true;
        }
        else
          s.FontBold = bold;
        
        // 800 and 200 are the bold and normal weights, the same values setupFont sends.
        JSEditRun("SetFontBold('"+ (bold ? 800 : 200)+"')");
        FocusEditor();
    }

    @FXML
    private void handleFontItalic(ActionEvent event)
    {
        // With a selection, rmNormal is re-selected when the stored default is not italic, so the
        // radio group keeps showing the default style.
        Boolean italic = s.FontStyle.equals("italic");
        if (isTextSelected() )
        {
            if ( !italic)
               rmNormal.setSelected(true);
          
            FDirtyAbout = true;
        }
        else
            s.FontStyle = "italic"; 
        
        JSEditRun("SetFontStyle('italic')");
        FocusEditor();
    
    }

    @FXML
    private void handleFontNormal(ActionEvent event)
    {
        // With a selection, the radio group is reset to match the stored default, and only the
        // selected text becomes normal.
        Boolean normal = s.FontStyle.equals("normal");             
        if (isTextSelected() )
        {
            if ( !normal)
               rmItalic.setSelected(true);
            else
               rmNormal.setSelected(true);
            
            FDirtyAbout = true;
        }
        else
            s.FontStyle = "normal"; 
        
        JSEditRun("SetFontStyle('normal')");
        FocusEditor();
    }

    @FXML
    private void handleFontRainbow(ActionEvent event)
    {
        // The rainbow effect has no default form, so without a selection only a notification is
        // shown.
        if ( !isTextSelected() )
          Main.MessageNotify( Main.i18n.tr("Rainbow effect: You must select some text first"),4.0);
        else
        {
          JSEditRun("SetRainbow()");
          FocusEditor();
          FDirtyAbout = true;
        }
    }

    @FXML
    private void handleEmoticonsAction(ActionEvent event)
    {
       // popup is built in setupIcons, where the callback that inserts the chosen icon is
       // registered.
       popup.Show(btnEmoticons);
    }

    @FXML
    private void handleEditWelcomeHTML(ActionEvent event)
    {
      try
       {
         // The FXML is found next to the EditHTMLDialog class and loaded with the i18n resources.
         // A load failure or a missing class is logged, and no dialog is shown.
         AnchorPane root = FXMLLoader.load(Class.forName(
                 "org.norlenix.gui.dialogs.EditHTMLDialog").getResource("EditHTMLDialog.fxml"),
                 Main.i18n.getResources());
         // Receives the "<profile>" tag and the editor's current HTML before the modal is shown.
         EditHTMLDialog.setup("<profile>",(String)me.JSEditRun("getcurline()"));
         GarnoNo.showModalMessage(root);
       }
       catch (IOException | ClassNotFoundException ex)
       {
          Log.error("EditHTML (profile) error: "+ex.getMessage()); 
       }
    }
    
    
    @FXML
    private void handleDeleteGBEntry(ActionEvent event)
    {
    }

    /**
     * An instance is set as window.app once the page has loaded, so its public methods can be
     * called from page scripts. As an inner class it reads and sets the dialog's state, such as
     * FDirtyAbout.
     */
    public class JavaApplication
    {
      /**
       * Returns true on each path where the paste is blocked (too large, sanitizing failed, no
       * HTML or plain text). Otherwise it returns what checktext decides for the current text plus
       * the clipboard content.
       */
      public boolean checkclipboard( String text )
      {
        Clipboard clipboard = Clipboard.getSystemClipboard() ;
        if (clipboard.getContentTypes().contains(DataFormat.HTML) ||
                 clipboard.getContentTypes().contains(DataFormat.PLAIN_TEXT) )
        {
          String clb;
          if( !clipboard.hasHtml() )
           {
            // Plain text: lines holding only spaces or tabs are dropped, e.g. "a\n  \nb" becomes
            // "a\nb", and the clipboard is rewritten with the result.
            clb = (String)  clipboard.getContent(DataFormat.PLAIN_TEXT);
            
            // Remove empty lines....
            clb = clb.replaceAll( "(?m)^[ \t]*\r?\n", "");
            
            ClipboardContent content = new ClipboardContent();
            content.putString(clb);
            clipboard.setContent(content);
           }
          else
           {
            clb = (String)  clipboard.getContent(DataFormat.HTML);

            // Counts the current text plus the clipboard HTML in characters against 32*1024 =
            // 32768. For example, 30000 + 3000 = 33000 is rejected.
            int nSize = text.length() + clb.length();
            if (nSize > 32*1024 )
            {
             Main.ErrorNotify( Main.i18n.tr("Welcome Message size too large: {0} bytes  (Max: 32kb)",nSize),null );
             return true;
            }
            
            // Data that Main.isFTClipboardData accepts is kept as is. Other HTML is sanitized and
            // put back on the clipboard as HTML.
            if ( !Main.isFTClipboardData(clb) )
            {
              try 
               {
                clb = Utils.toSafeHtml(clb);
               } 
              catch (Exception ex) 
              {
                  Main.ErrorNotify( ex.getMessage());
                  return true; // stop paste...
              }

              ClipboardContent content = new ClipboardContent();
              content.putHtml(clb);
              clipboard.setContent(content);
            }
            }
            return checktext( text + clb,"");
        }

        return true;
      }
      
      // Check sizes and emoticon count, and replace a magic word with its icon
      public boolean checktext( String html,String lastl)
      {
        // Set on every check, so any typed or pasted change counts as an edit to be saved.
        FDirtyAbout = true;
        String stripped = Utils.stripHTML(html);
        // lastl is appended to the last word of the plain text, so a character not yet in the HTML
        // still counts toward a magic word.
        String lastWord = Utils.getLastWord(stripped)+lastl;
        
        int nTextSize = stripped.length();
        int nHTMLSize = html.length();
        
        // The emoticon limit is checked first, and it sets closepaste itself.
        if (checkemoticons(html) )
            return true;
        
        // The limits are 10000 plain-text characters and 32768 HTML characters. closepaste tells
        // the page whether to stop the paste.
        if ( nTextSize > 10000 || nHTMLSize > 32*1024 )
        {
            Main.MessageNotify( Main.i18n.tr("Text size too large: {0} characters, {1} bytes  (Max: 10000 characters, 32kb)", nTextSize, nHTMLSize));
            JSEditRun("closepaste=true;");
            return true;
        }
        
        JSEditRun("closepaste=false;");
        // Two magic-word forms exist. "_smile" gives "smile" (at least three characters after the
        // underscore), and ":ok:" gives "ok". A bare "::" is too short.
        String checkWord = "";
        if ( lastWord.startsWith("_") && lastWord.length()>3 )
            checkWord = lastWord.substring(1);
        else if ( lastWord.startsWith(":") && lastWord.endsWith(":") &&  lastWord.length()>2 )
            checkWord = lastWord.substring(1,lastWord.length()-1);

        if ( !checkWord.isEmpty() )
        {
          // A null result means no icon has that name, and the method falls through to return
          // false.
          String strURL = PopupIcons.findIcon( checkWord );
          if ( strURL != null )
          {
             String imgNode;
             
             // Only icons from basic/, bonus/ or emoji paths are forced to 20 or 24 pixels when
             // the small or medium size is selected.
             Boolean sizeable = strURL.contains("basic/") ||
                  strURL.contains("bonus/") ||
                  strURL.contains("emoji");

             // Reverse FTImage tweaking
             String home = s.homedir+"home/img/emoticons/";
             home = home.replace("\\", "/");
             // Expands {HOME} to the local folder, reversing what keepOptions stores.
             strURL = strURL.replace("{HOME}",home);

             if ( strURL.toLowerCase().startsWith("http") )
             {
              // For http icons, the string holds two tokens: the image URL and an origin, which is
              // kept in data-origin.
              StringParser sp = new StringParser(strURL);
              String sURL = sp.GetToken();
              String sOrigin = sp.GetToken();
              imgNode =    "<img src=\"" + sURL +
               "\" class=\"freezeframe\" title=\""+checkWord+"\" data-origin=\"" + sOrigin + 
               "\" style=\"max-height:600\" />";
             }
             else if ( rmSmall.isSelected() && sizeable )
               imgNode = "<img src=\"" + strURL + "\" title=\""+checkWord+"\" height=20 width=20/>";
             else if ( rmMedium.isSelected() && sizeable )
               imgNode = "<img src=\"" + strURL + "\" title=\""+checkWord+"\" height=24 width=24/>";
             else
               imgNode = "<img src=\"" + strURL + "\" title=\""+checkWord+"\"/>";
            
            // Both arguments are escaped so quotes inside the word or the img tag cannot end the
            // JavaScript string literal.
            String script = "chatImageReplace('"+jsString(lastWord)+"','"+jsString(imgNode)+"')";
            JSEditRun(script);
            
            // Returns true after a replacement. It returns false when there is no magic word or no
            // icon matches.
            popup.add2Recent(strURL, checkWord);
            return true;
           }
          }

         return false;
         }

      // allow JS logging through Log 
      public void log(String text)
      {
          // Gives page scripts a way to write to the application's debug log.
          Log.debug("Javascript: "+text);
      }
    }
    
    // Block pasting when the text holds more than 100 emoticons
    public Boolean checkemoticons( String html )
    {
        // A null argument means the current editor HTML is checked.
        if ( html == null )
           html =  (String) JSEditRun("getcurline()");
        
        // Each "/emoticons/" path counts as one emoticon. Exactly 100 is still allowed, and 101 is
        // blocked.
        int nEmoticons = Utils.countTimes("/emoticons/", html);
        
        if (nEmoticons>100)
        {
         // closepaste is set on both outcomes, so the page flag always reflects the latest check.
         JSEditRun("closepaste=true;");
         return true;
        }
        else
         {
          JSEditRun("closepaste=false;");
          return false;
         }
    }
    
    /**
     * The dirty flag is set before sanitizing, so it stays set even when sanitizing fails. In that
     * case the editor content is left unchanged.
     */
    public static void setProfileAbout( String strHTML )
    {
     Log.debug("Profile::setProfileAbout  HTML");
     
     if (me==null)
         return;
     
     me.FDirtyAbout = true;
     try 
      {
       strHTML = Utils.toSafeHtml(strHTML);
      } 
     catch (Exception ex) 
      {
        Main.ErrorNotify( ex.getMessage());
        return;
      }
     me.JSEditRun("sethtml('"+jsString(strHTML)+"')");
    }

    // Escape text for use inside a single-quoted JavaScript string literal
    private static String jsString( String text )
    {
        // Backslashes are escaped first, so the backslashes added by later steps are not doubled.
        // For example, it's becomes it\'s, and null becomes "null".
        return String.valueOf(text)
                .replace("\\", "\\\\")
                .replace("'", "\\'")
                .replace("\r", "\\r")
                .replace("\n", "\\n")
                .replace("\u2028", "\\u2028")
                .replace("\u2029", "\\u2029");
    }
    
    /**
     * Returns false when the script fails or gives a non-string result, and true only for
     * non-empty selected HTML.
     */
    private Boolean isTextSelected()
    {
        String selected;
        try
        {
            selected = (String)JSEditRun("getSelectedhtml()");
        }
        catch(Exception e)
        {
         return false;
        }
        if (selected==null)
            return false;
        return( !selected.isEmpty());
    }
   
    public void FocusEditor()
    {
        // Focus is moved after a 0.2 delay: first the WebView, then the page element with id
        // 'content'.
        Tools.delayRun(0.2, () -> 
        {
          aboutMe.requestFocus();
          JSEditRun("document.getElementById('content').focus()");
        });
    }
    
     private void loadAboutMe()
    {
        String strAbout = Tools.PrepareText(profile.aboutme);
        String home = s.homedir+"home/img/emoticons/";
        home = home.replace("\\", "/");
        
        if ( !OSUtils.isWindows() )
           strAbout = strAbout.replace("file:///", "file:");

        strAbout = strAbout.replace("{HOME}", home);
        JSEditRun("sethtml('"+strAbout+"')");
        aboutMe.requestFocus();
        
        JSEditRun("document.getElementById('content').focus()");
    }

    private void setupIcons()
    {
        popup = new PopupIcons();
        // Runs when an icon is picked in the popup. Nothing is inserted once the editor already
        // holds more than 100 emoticons. Sizing follows the same rules as checktext, and http
        // images get no title.
        popup.Register(( strURL, strName ) ->
        {
          if ( checkemoticons(null) )
              return;
          
          FDirtyAbout = true;
                    
          Boolean sizeable = strURL.contains("basic/") ||
                  strURL.contains("bonus/") ||
                  strURL.contains("emoji");

          // Reverse FTImage tweaking
          String home1 = s.homedir+"home/img/emoticons/";
          home1 = home1.replace("\\", "/");
          strURL = strURL.replace("{HOME}",home1);

          if ( strURL.toLowerCase().startsWith("http") )
          {
           StringParser sp = new StringParser(strURL);
           String sURL = sp.GetToken();
           String sOrigin = sp.GetToken();
           String strImg =    "<img src=\"" + sURL +
               "\" class=\"freezeframe\" data-origin=\"" + sOrigin + 
               "\" style=\"max-height:600\" />";

           String script = "addImage ('"+jsString(strImg)+"')";
           JSEditRun(script);
          }
          else if ( rmSmall.isSelected() && sizeable )
             JSEditRun("addImage('" + jsString("<img src=\"" + strURL + "\" title=\""+strName+"\" height=20 width=20>") + "');");
          
          else if ( rmMedium.isSelected() && sizeable )
              JSEditRun("addImage('" + jsString("<img src=\"" + strURL + "\" title=\""+strName+"\" height=24 width=24>") + "');");
          
          else
             JSEditRun("addImage('" + jsString("<img src=\"" + strURL + "\" title=\""+strName+"\">") + "');");

           aboutMe.requestFocus();
        });
    }
    
    private void setupColorPicker()
    {
       colorPicker.setPrefHeight(35);
       // Index 1 places the picker right after the first child of the edit toolbar.
       hbEdit.getChildren().add(1,colorPicker);
       colorPicker.setTooltip(new Tooltip( Main.i18n.tr("Color chooser")) );
       colorPicker.setStyle("-fx-color-label-visible: false ;");
       colorPicker.getStyleClass().add("button");
       // The initial value is the stored default color. If it is empty or cannot be parsed as a
       // web color, black is used.
       try
       {
           if (!s.FontColor.isEmpty())
                colorPicker.setValue(Color.web(s.FontColor));
           else
                colorPicker.setValue(Color.BLACK);
       }
       catch( Exception e)
       {
              colorPicker.setValue(Color.BLACK);
       }
           
       colorPicker.setOnAction(
               (ActionEvent event) ->
               {
                   Color c = colorPicker.getValue();
                   String sWebColor = Tools.getWebColor(c);
                   
                   // With nothing selected, the chosen color becomes the default. With a
                   // selection, the picker goes back to the default color and only the selection
                   // is recolored.
                   if ( !isTextSelected() )
                    {
                        System.out.println("New Color's RGB = " 
                                +c.getRed()+ " "
                                        +c.getGreen()+" "
                                        +c.getBlue());
                        s.FontColor = sWebColor;
                    }
                   else
                   {
                       if (!s.FontColor.isEmpty())
                            colorPicker.setValue(Color.web(s.FontColor));
                       else
                            colorPicker.setValue(Color.BLACK);
                       FDirtyAbout =true;
                   }
                   
                   try
                    {
                     JSEditRun("SetFontColor('"+ sWebColor +"')");
                    }
                   catch( Exception e)
                    {
                     colorPicker.hide();
                     Log.error("setupColorPicker::onAction javascript error:"+ e.getMessage());
                    }

                   FocusEditor();
               });
    }
    
    private void setupFont()
    {
      // The page variables get the stored defaults before SetInitialFont is called. Weight uses
      // the same 800 and 200 values as handleFontBold.
      JSEditRun("savedSize="+s.FontSize);
      JSEditRun("savedBold="+(s.FontBold ? 800 : 200));
      JSEditRun("savedStyle='"+s.FontStyle+"'");
      JSEditRun("savedcolor='"+s.FontColor+"'");
      JSEditRun("SetInitialFont()");
    
      // Menu syncing failures are ignored, so a bad stored font value leaves the menu unmarked.
      try
      {
       chkBold.setSelected(s.FontBold);
       rmItalic.setSelected(s.FontStyle.equals("italic"));
      
       switch (s.FontSize)
       {
            case 14: rmSmall.setSelected(true);
                     break;
            case 16: rmMedium.setSelected(true);
                     break;
            case 20: rmLarge.setSelected(true);
                     break;
            case 24: rmVeryLarge.setSelected(true);
                     break;
      }
      }
      catch( Exception e) {}
      
    }
    
    private void setupAboutMe()
    {
       // Example on non-Windows: with homedir "/opt/app/", the stylesheet href becomes
       // "file:/opt/app/home/css/style.css".
       String home = s.homedir+"home";
       String sInit = initialEditview;
       
       if ( !OSUtils.isWindows() )
           sInit = sInit.replace("file:/", "file:");

       sInit = sInit.replace("{HOME}", home);
       
       aboutMe.getEngine().loadContent(sInit);
       // loadContent is asynchronous, so the bridge, font setup and content are applied only when
       // the load worker reports SUCCEEDED.
       aboutMe.getEngine().getLoadWorker().stateProperty().addListener(
            (ov, oldState, newState) -> 
            {
                if (newState == Worker.State.SUCCEEDED)
                {
                 JSObject window = (JSObject) JSEditRun("window");
                 // The bridge is held in the field app as well as being set on the page window.
                 app = new JavaApplication();
                 window.setMember("app", app);
                 // setupFont runs before loadAboutMe, so the default font is in place before the
                 // stored HTML is shown.
                 Tools.delayRun(0.2,()  ->{
                   setupFont();
                   loadAboutMe();
                 });
                }
            });
             
           // These run right away, without waiting for the page to finish loading.
           setupColorPicker();
           setupIcons();
           fontMenu.setGraphic(imgFont);
           btnEmoticons.setGraphic(imgEmoticon);
          
    }
    
    private void setupOptions()
    {
         chkFilesServed.setSelected(o.Profile.AllowFilesServed);
         chkEnable.setSelected(o.Profile.Enabled);
         chkGuestbook.setSelected(o.Profile.AllowGuestbook);
         chkLocalTime.setSelected(o.Profile.AllowLocaltime);
         chkRating.setSelected(o.Profile.AllowRatings); 
         
         lblFiles.setText(profile.getServedFiles());
         // Karma and rating are shown with two decimals, e.g. 3.14159 gives "3.14", using the
         // default locale's separator.
         lblKarma.setText(String.format("%.2f",profile.getKarma()));
         lblRating.setText(String.format("%.2f",profile.getRating()));
    }
    
    /**
     * Bridge object given to the page as window.app.
     */
    JavaApplication app;
    
    @Override
    public void initialize(URL url, ResourceBundle rb)
    {
      // me is set first so Save and setProfileAbout can reach this dialog. The profile is restored
      // before the about-me content is loaded.
      me = this;
     Profile.restore();
     
     setupAboutMe();
     setupOptions();
    }    
    
}
