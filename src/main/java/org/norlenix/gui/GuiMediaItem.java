/*
 * Wraps a MediaInfo for the playlist table: its five fields are copied once into this object's
 * inherited fields, which the getters read, and a mark property, false at first, records the row's
 * selection.
 */
package org.norlenix.gui;

import javafx.beans.property.SimpleBooleanProperty;

import org.norlenix.core.model.MediaInfo;

/**
 * To use in the playlist TableView cells: a media item with its selection mark
 */
public class GuiMediaItem extends MediaInfo
{
  private final MediaInfo info;
  private final SimpleBooleanProperty mark = new SimpleBooleanProperty (false);

  public GuiMediaItem (MediaInfo item)
  {
    // The source item is also kept so getInfo returns it rather than this copy; reassigning its
    // fields later does not update the copied ones.
    this.info = item;
    this.name = item.name;
    this.URL = item.URL;
    this.type = item.type;
    this.thumbnail = item.thumbnail;
    this.description = item.description;
  }

  public MediaInfo getInfo ()
  {
    return info;
  }

  public SimpleBooleanProperty markProperty ()
  {
    return mark;
  }

  public Boolean getMark ()
  {
    return mark.get ();
  }

  public void setMark (Boolean mark)
  {
    this.mark.set (mark);
  }

  public String getName ()
  {
    return name;
  }

  public String getURL ()
  {
    return URL;
  }

  public MediaType getType ()
  {
    return type;
  }

  public String getThumbnail ()
  {
    return thumbnail;
  }

  public String getDescription ()
  {
    return description;
  }
}
