package org.norlenix.gui;

import java.text.SimpleDateFormat;

import javafx.beans.property.SimpleObjectProperty;
import javafx.beans.property.SimpleStringProperty;

import org.norlenix.core.model.FTFile;

/**
 * To use in the file TableView cells (list explorer, room index, search results) as column file properties
 */
public class GuiFile
{
  public FTFile file;

  private final String folder;
  private final SimpleStringProperty icon;
  private final SimpleObjectProperty<Integer> num;

  /**
   * Builds the table row properties from a list file.
   *
   * @param file    list file to show
   * @param folder  folder name shown to the user
   */
  public GuiFile (FTFile file, String folder)
  {
    this.file = file;
    this.folder = folder == null ? "" : folder;
    this.icon = new SimpleStringProperty (getStatusName ());
    this.num = new SimpleObjectProperty<> (0);
  }

  private String getStatusName ()
  {
    return file.status == null ? "" : file.status.name ();
  }

  /**
   * Makes the row cells draw again: status icon and queue number.
   */
  public void refresh ()
  {
    icon.set (null);
    icon.set (getStatusName ());
    Integer n = num.get ();
    num.set (null);
    num.set (n);
  }

  public FTFile getFile ()
  {
    return file;
  }

  public SimpleStringProperty iconProperty ()
  {
    return icon;
  }

  public String getIcon ()
  {
    return icon.get ();
  }

  public SimpleObjectProperty<Integer> numProperty ()
  {
    return num;
  }

  public Integer getNum ()
  {
    return num.get ();
  }

  public void setNum (Integer n)
  {
    num.set (n);
  }

  public String getName ()
  {
    return file.name;
  }

  public Long getSize ()
  {
    return file.size;
  }

  public String getDate ()
  {
    return file.date == null ? "" : new SimpleDateFormat ("yyyy-MM-dd HH:mm").format (file.date);
  }

  public String getPath ()
  {
    return file.strPath != null ? file.strPath : folder;
  }

  public String getFolder ()
  {
    return file.strPath;
  }

  public String getCategory ()
  {
    return file.category;
  }

  public String getDescription ()
  {
    return file.description;
  }

  public String getSlots ()
  {
    return file.slots;
  }

  public String getList ()
  {
    return file.list;
  }

  public String getRoom ()
  {
    return file.room;
  }

  public String getUser ()
  {
    return file.peer;
  }
}
