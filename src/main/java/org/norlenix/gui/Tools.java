package org.norlenix.gui;

import com.sun.prism.GraphicsPipeline;

import garnono.GarnoNo;
import garnono.Main;

import java.awt.Desktop;
import java.io.File;
import java.io.IOException;
import java.sql.Timestamp;
import java.util.Calendar;
import java.util.List;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

import javafx.animation.KeyFrame;
import javafx.animation.Timeline;
import javafx.application.HostServices;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.scene.Node;
import javafx.scene.Parent;
import javafx.scene.control.ListView;
import javafx.scene.control.Menu;
import javafx.scene.control.MenuItem;
import javafx.scene.control.SeparatorMenuItem;
import javafx.scene.control.TableView;
import javafx.scene.media.Media;
import javafx.scene.media.MediaPlayer;
import javafx.scene.paint.Color;
import javafx.scene.text.Text;
import javafx.stage.Modality;
import javafx.stage.Stage;
import javafx.stage.StageStyle;
import javafx.util.Duration;

import org.norlenix.core.model.Options;
import org.norlenix.core.model.Status;
import org.norlenix.core.others.OSUtils;
import org.norlenix.core.util.Log;
import org.norlenix.core.util.Utils;

/**
 * Static class used like a library of miscellaneous functions
 */
public class Tools
{
  // for shake animations
  static int x = 0, y= 0;
  // players kept alive while their sound is playing
  private static final Set<MediaPlayer> playing = Collections.synchronizedSet(new HashSet<>());
  /**
   * Walks a node and its children
   * 
   * @param n   node to walk
   */
  public static void translateNode (Node n) 
  {
    System.out.println ("----------- Translation of " + n.getId ());
    printNodeKidsRecursively (n, null);
  }
  
   /**
   * Walk node and its children printing info. Used to locate pieces of text.
   * 
   * @param n     Node to walk
   * @param tabs  String for TABs
   */
  public static void printNodeKidsRecursively (Node n, String tabs)
  {
    String toTab = tabs == null ? "" : tabs;
    String msg1 = toTab + n.getClass ().getName ();
    String msg2 = ":" + n.toString ();
    if (Text.class.isAssignableFrom (n.getClass ())) // only for Text objects
    {
      Text t = (Text) n;
      msg2 += " \"" + t.getText () + "\"";
      String sId = n.getId () != null ? n.getId () 
              : (n.getParent () != null && n.getParent ().getId () != null ? n.getParent ().getId () : "???" );
      System.out.println (sId +  ":   \"" + t.getText () + "\"");
      if (! sId.equals ("???"))
        t.setText (t.getText () + "!");
    }
    
    if (! Parent.class.isAssignableFrom (n.getClass ()))
      return;
    
    Parent p = (Parent) n;
    ObservableList<Node> kids = p.getChildrenUnmodifiable ();
    toTab += "  ";
    for (Node n2 : kids)
    {
      printNodeKidsRecursively (n2, toTab);
    }
  }
  
  /**
   * Copy all the menuitems in a menu to another
   * 
   * @param mnuMenu     menu to copy from
   * @param cmContext   receptor menu
   */
  public static void copyMenu (Menu mnuMenu, Menu cmContext)
  {
    for (MenuItem item : mnuMenu.getItems ())
    {
      MenuItem newItem;
      if (item != null && (! (item instanceof SeparatorMenuItem)) && item.getText () != null)
      {
        if (item instanceof Menu)
        {
          newItem = new Menu (item.getText ());
          copyMenu ((Menu) item, (Menu) newItem);
        }
        else
        {
          newItem = new MenuItem (item.getText ());
          newItem.setOnAction (item.getOnAction ()); // same action as original Item
          newItem.setAccelerator (item.getAccelerator ()); // same shortcut
        }
      }                                       
      else
        newItem = new SeparatorMenuItem ();
         
      cmContext.getItems ().add (newItem);
    }
  }
  
  /**
   * Copy a menuItem
   * @param mnuOrig  MenuItem to copy
   * @return the copy
   */
  public static MenuItem copyMenuItem (MenuItem mnuOrig)
  {
    MenuItem mnuDest = new MenuItem (mnuOrig.getText ());
    mnuDest.setOnAction (mnuOrig.getOnAction ()); // same action as original Item
    mnuDest.setAccelerator (mnuOrig.getAccelerator ()); // same shortcut
    return mnuDest;
  }

  /**
   * Updates a Table view control
   * @param table     table to process
   * @param tableList   new items list for the table
   */
  public static <T> void Refresh(TableView<T> table, List<T> tableList) 
  {
    table.setItems(FXCollections.observableArrayList());   // JavaFX 21 can't lay out a table with null items
    table.layout();
    table.setItems(FXCollections.observableList(tableList));
  }
  
  /**
   * Updates a List view control
   * @param list      list to update
   * @param listItems   new items for the list
   */
  public static <T> void Refresh(ListView<T> list, List<T> listItems) 
  {
    list.setItems(null);
    list.layout();
    list.setItems(FXCollections.observableList(listItems));
  }

  
  /**
   * Returns a string containing a date in Java format.
   *    % d		Day of month with a leading zero
   *    % A		Weekday with full name  
   *    % B		Month with full name 
   *    % Y		Year
   *    % H		Hour (24 hr format) with a leading zero
   *    % M		Minute with a leading zero
   *    % e		Day of month with no leading zeros
   * 
   * @return a date as "Sunday, August 22 2016 at 19:06"
   */
  public static String getTimestamp()
  {
    String at = Main.i18n.tr("at");
    Calendar rightNow = Calendar.getInstance(); 
    return new java.util.Formatter().format("%tA, %tB %te %tY %s %tH:%tM", rightNow, 
                                                                           rightNow, 
                                                                           rightNow,
                                                                           rightNow, at, 
                                                                           rightNow, rightNow).toString();
  }
  
  /**
   * Returns a string containing a date in Java format.
   * 
   * @param t timestamp
   * @return a date as "Sunday, August 22 2016 at 19:06"
   */
  public static String getTimestamp(Timestamp t)
  {
    String at = Main.i18n.tr("at");
    return new java.util.Formatter().format("%tA, %tB %te %tY %s %tH:%tM", t, 
                                                                           t, 
                                                                           t,
                                                                           t, at, 
                                                                           t, t).toString();
  }
  
  /**
   * Timestamp converted for a message, no year
   *     % B		Month with full name 
   *     % e		Day of month
   * @param t timestamp to convert
   * @return readable timestamp as "August 22"
   */
  public static String getYearsDate (Timestamp t)
  {
    return new java.util.Formatter().format("%tB %te", t, t).toString();
  }
  
  /**
   * Timestamp converted for a message. Not current month or year
   * @param t timestamp to convert
   * @return readable timestamp
   */
  public static String getDatestamp (Timestamp t)
  {
    return new java.util.Formatter().format("%tB %te %tY", t,t,t).toString();
  }
  
  /**
   * Convert difference between 2 timestamps in string of time elapsed. An example
   * is: "4d,  10h"
   * 
   * @param time  timestamp
   * @return human-readable string of time 
   */
  public static String readableDistanceOfTime (Timestamp time)
  {
    int seconds = Utils.SecondsElapsed (time);
    if (seconds < 25)
      return Main.i18n.tr("a few moments");
    if (seconds < 55)
      return seconds + " " + Main.i18n.tr("seconds");
    if (seconds < 65)
      return Main.i18n.tr("1 min");
    int distanceInMinutes = Math.round (seconds / 60);
    if (seconds < 1800) // 30m
      return distanceInMinutes + "m, " + (seconds % 60) + "s";
    if (distanceInMinutes < 60)
      return distanceInMinutes + " m";
    if (distanceInMinutes < 63) // 1 hour and 3 minutes = lapse to count as 1 hrs
      return Main.i18n.tr("1 hour");
    int hours = Math.round (distanceInMinutes / 60);
    if (hours < 10) // 10 hours
      return hours + "h, " + (distanceInMinutes % 60) + "m";
    if (hours < 24) // 24 hrs = 1 day
      return hours + " h";
    if (hours < 26) // 1 day an 2 hrs lapse to count as 1 day...
      return Main.i18n.tr("1 day");
    int days = Math.round (hours / 24);
    if (hours < 240) // 10 days =>  9d 12h
      return days + "d,  " + (hours % 24) + "h";
    if (days < 14) // less than 2 weeks = number of days
      return days + " d";

    // less than a year
    if (days < 365)
      return getYearsDate (time);
    // older than a year
    return  getDatestamp (time);
  }
  
   /**
   * Check if a date is older than MaxDaysLimit
   * 
   * @param time  timestamp
   * @return Boolean True if more than MaxDaysLimit seconds have elapsed since the date
   */
  public static Boolean isOlder (Timestamp time)
  {
    long MaxDaysLimit = 13 * 24 * 3600; // 13 days * hours by day * secs by hr
    int seconds = Utils.SecondsElapsed (time);
    return seconds > MaxDaysLimit;
  }
  
  /**
   * Convert a total number of elapsed seconds in human-readable string
   *  
   * @param seconds secs to convert to string
   * @return    human readable string of time 
   */
  public static String readableDistanceOfTime (int seconds)
  {
    if (seconds < 25)
      return Main.i18n.tr("a few moments");
    if (seconds < 55)
      return seconds + " " + Main.i18n.tr("seconds");
    if (seconds < 65)
      return Main.i18n.tr("1 min");
    int distanceInMinutes = Math.round (seconds / 60);
    if (seconds < 1800) // 30m
      return distanceInMinutes + "m, " + (seconds % 60) + "s";
    if (distanceInMinutes < 60)
      return distanceInMinutes + " m";
    if (distanceInMinutes < 63) // 1 hour and 3 minutes = lapse to count as 1 hrs
      return Main.i18n.tr("1 hour");
    int hours = Math.round (distanceInMinutes / 60);
    if (hours < 10)
      return hours + "h, " + (distanceInMinutes % 60) + "m";
    if (hours < 24)
      return hours + " h";
    if (hours < 26)
      return Main.i18n.tr("1 day");
    int days = Math.round (hours / 24);
    if (hours < 240)
      return days + "d,  " + (hours % 24) + "h";
    if (days < 14)
      return days + " d";
    
    return Main.i18n.tr("weeks");
  }
  
  /**
   * Opens a file using the native app
   * 
   * @param uri   file to show
   */
  public static void open(String uri) 
  {
    if(OSUtils.isWindows()) 
    {
      HostServices services = GarnoNo.getApplication().getHostServices();
      services.showDocument("file://" + uri);
    } 
    else if(OSUtils.isLinux()) 
    {
      try { 
        Runtime.getRuntime().exec(new String[] {"xdg-open", uri}); 
      } catch (Exception ex) { 
          Log.error ("Tools.open:  Exception: " + ex); 
      } 
    } 
    else 
    {
      try 
      {
        Desktop.getDesktop().open( new java.io.File( uri ) );
        return;
      } 
      catch ( IOException ex ) 
      {
        Log.error ("Tools.open:  Exception: " + ex); 
      }
    }
  }
  
  /**
   * Plays a sound file unless the app is busy or sounds are disabled.
   * 
   * @param mediafile  full path to mediafile to play
   */
  public static void play(String mediafile) 
  {
    if(Status.getInstance().Busy || Options.getInstance().Chat.DisableSounds)
      return;
    
    try
    {
      File file = new File(mediafile);
      if (! file.exists ())
      {
        Log.warn ("Tools::play  file  to play not FOUND: %s", mediafile);
        return;
      }
      Media hit = new Media(file.toURI().toURL().toExternalForm());
      MediaPlayer mediaPlayer = new MediaPlayer(hit);
      playing.add(mediaPlayer);
      mediaPlayer.setOnEndOfMedia(() -> { playing.remove(mediaPlayer); mediaPlayer.dispose(); });
      mediaPlayer.setOnError(() -> { playing.remove(mediaPlayer); mediaPlayer.dispose(); });
      mediaPlayer.play();
    }
    catch (Exception e)
    {
      Log.error ("Tools:play Error: %s   for  file: %s", e.getMessage(), mediafile);
    } 
  }
  
  /**
   * Get an Hex RGB valued color
   * 
   * @param color   RGB color
   * @return  html hex valued color string
   */
  public static String getWebColor(Color color)
  {
    int red = (int)(color.getRed() * 255);
    int green = (int)(color.getGreen() * 255);
    int blue = (int)(color.getBlue() * 255);
 
    // to hex values
    return "#" + String.format("%02X", red) + 
                 String.format("%02X", green) +
                 String.format("%02X", blue); 
  }
  
  /**
   * Is a color dark?
   * 
   * @param color   Color to test
   * @return  True if sum of color codes is < 382
   */
  public static Boolean isDark(Color color)
  {
    // sum of the RGB components
    int sum = (int)(color.getRed() * 255) +
              (int)(color.getGreen() * 255) +
              (int)(color.getBlue() * 255);
    return sum < 382;
  }
  
  /**
   * Is this color value close to black?
   * 
   * @param color   Color to test
   * @return True if sum of color codes is < 252
   */
  public static Boolean isVeryDark(Color color)
  {
    // sum of the RGB components
    int sum = (int)(color.getRed() * 255) +
              (int)(color.getGreen() * 255) +
              (int)(color.getBlue() * 255);
    return sum < 252;
  }
  
  /**
   * Get a random color
   * 
   * @return  color generated with 0 to 255 random value for RGB
   */
  public static String getRandomColor()
  {
    return String.format("rgb(%d,%d,%d)", Math.round(Math.random() * 255), Math.round(Math.random() * 255), Math.round(Math.random() * 255));
  }
  
  /**
   * Get a random dark color
   * 
   * @return  color generated with 0 to 128 random value for RGB
   */
  public static String getRandomDarkColor()
  {
    return String.format("rgb(%d,%d,%d)", Math.round(Math.random() * 128), Math.round(Math.random() * 128), Math.round(Math.random() * 128));
  }
  
  /**
   * Get a random light color
   * 
   * @return  color generated with 127 to 255 random value for RGB
   */
  public static String getRandomLightColor()
  {
    return  String.format("rgb(%d,%d,%d)", Math.round(127 + Math.random() * 128), Math.round(127 + Math.random() * 128), Math.round(127 + Math.random() * 128));
  }
  
  /**
   * Sets the style class names to a node
   * 
   * @param node  node to sets style classes
   * @param style name of style class to set
   */
  public static void setStyleClass (Node node, String style)
  {
    setStyleClass(node, style, 2);
  }

  /**
   * Sets the style class names to a node
   * 
   * @param node    node to sets style classes
   * @param style   name of style class
   * @param nMax    max numbers of style classes
   */
  public static void setStyleClass (Node node, String style, int nMax)
  {
    for (int n = node.getStyleClass ().size (); n >= nMax; n--)
      node.getStyleClass ().remove (n - 1);
    node.getStyleClass ().add (style);
  }
  
   /**
   * Uses a CSS .highlight class to highlight each
   * search term in a HTML body.
   * 
   * @param bodyText      HTML body text
   * @param searchTerm    term to highlight
   * @return the HTML body with the search term highlighted
   */
  public static String highLightHTML (String bodyText, String searchTerm)
  { 
    String highlightStartTag    = "<a id=\"search#\" /><span class=\"highlight\">";
    String highlightEndTag      = "</span>";
    String  newText = "";
    
    String lcSearchTerm = searchTerm.toLowerCase();
    String lcBodyText = bodyText.toLowerCase();
    Integer idx = -1;
    while (bodyText.length () > 0)
    {
      idx = lcBodyText.indexOf(lcSearchTerm, idx + 1);
      if (idx < 0) 
      {
        newText += bodyText;
        bodyText = "";
        continue;
      }
      // proceed only if is not inside a tag or inside a SCRIPT tag
      if (bodyText.lastIndexOf (">", idx) >= bodyText.lastIndexOf ("<", idx) &&
          lcBodyText.lastIndexOf ("/script>", idx) >= lcBodyText.lastIndexOf ("<script", idx))
      {
        newText += bodyText.substring(0, idx) + 
                "<a id=\"search#\" /><span class=\"highlight\">" +
                bodyText.substring (idx, idx + searchTerm.length ()) + "</span>";
        bodyText =  bodyText.substring (idx + searchTerm.length ());
        lcBodyText = bodyText.toLowerCase ();
        idx = -1;
      }
    } 
    return newText;
  }
  
  /**
   * Prepare a text to show as part of a code statement
   * 
   * @param html  string to convert
   * @return the string prepared to incrustate into a string delimited by single quotes
   */
  public static String PrepareText (String html)
  {
    String result = html.replace ("'", "&#39;");
    result = result.replace ("\\", "/");
    result = result.replaceAll("(\r\n|\n)", "<br />");
    return result;
  }
  
  /**
   * Runs a function once after a delay, logging any exception it throws
   * 
   * @param secs    delay in seconds
   * @param func    function to run
   * @return the started timeline
   */
  public static Timeline delayRun (double secs, DelayedRun func)
  {
    Timeline delayed = new Timeline(new KeyFrame(Duration.seconds(secs), event -> 
    {
      try 
      {
        func.run();
      } 
      catch (Exception ex) 
      {
        Log.error(ex);
      }
    }));
    delayed.play();
    return delayed;
  }
  
  /**
   * Shows and hides a tiny modal stage owned by the given stage, to make it blink.
   * 
   * @param stage   JavaFX owner stage
   */
  public static void blinkStage(Stage stage)
  {
    Stage blink = new Stage();
    blink.initStyle(StageStyle.UNDECORATED);
    blink.initOwner(stage);
    blink.setMaxWidth (1);
    blink.setMaxHeight (1);
    blink.initModality (Modality.WINDOW_MODAL);

    blink.show();
    blink.hide();
  }
  
  /**
   * Performs a shake of a Stage
   * 
   * @param stage   JavaFX gui Stage
   */
  public static void shakeStage(Stage stage)
  {
    Timeline timelineX = new Timeline(new KeyFrame(Duration.seconds(0.1), event -> 
    { 
      if (x == 0)
      {
        stage.setX(stage.getX() + 3);
        x = 1;
      }
      else
      {
        stage.setX(stage.getX() - 3);
        x = 0;
      }
    }));
    timelineX.setCycleCount(12);
    timelineX.setAutoReverse(false);
    timelineX.play(); 
    
    Timeline timelineY = new Timeline(new KeyFrame(Duration.seconds(0.2), event -> 
    { 
      if (y == 0)
      {
        stage.setY(stage.getY() + 3);
        y = 1;
      }
      else
      {
        stage.setY(stage.getY() - 3);
        y = 0;
      }
    }));
    timelineY.setCycleCount(6);
    timelineY.setAutoReverse(false);
    timelineY.play(); 
  }
  
  /**
   * Stores the class name of the current graphics pipeline in Status and returns it
   * 
   * @return class name of the graphics pipeline
   */
  public static String getCurrentGraphicsPipeline ()
  {
    Status.getInstance().GraphicsPipeline = GraphicsPipeline.getPipeline ().getClass ().getName ();
    return GraphicsPipeline.getPipeline ().getClass ().getName ();
  }
  
  /**
   * Return the specs of the current GPU in use by Norlenix
   * @return a formatted string containing details on device 
   */
  public static String getDeviceDetails ()
  {
    String result = "Device details: \n";
    // general pipeline info
    for (Object key: com.sun.glass.ui.Application.getDeviceDetails().keySet())
      result += String.format("---  %s = %s\n", key, 
              com.sun.glass.ui.Application.getDeviceDetails().get(key));
    // pipeline specific info
    if (com.sun.prism.GraphicsPipeline.getPipeline().getDeviceDetails() != null) 
      for (Object key: com.sun.prism.GraphicsPipeline.getPipeline().getDeviceDetails().keySet()) 
        result += String.format("---  %s = %s\n", key, 
                com.sun.prism.GraphicsPipeline.getPipeline().getDeviceDetails().get(key));

    return result;
  }
}
