/*
 * Wraps a network file transfer as one row of a JavaFX table, exposing each displayed value as an
 * observable property. The constructor copies the transfer's values into the properties once.
 * After that the properties change only through their setters, and a swapped-in transfer does not
 * refresh them. The property accessors return the same property objects the setters write to, so
 * anything bound to them sees every later update.
 */
package org.norlenix.gui;

import java.sql.Timestamp;

import javafx.beans.property.SimpleDoubleProperty;
import javafx.beans.property.SimpleLongProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.beans.property.SimpleStringProperty;

import org.norlenix.core.network.files.FileTransfer;

/**
 * To use in TableView cells as column transfer properties
 */
public class Transfer 
{
  /**
   * The source transfer is kept only for callers to retrieve; none of the properties below read
   * from it after construction.
   */
  private FileTransfer transfer;
  
  /**
   * Each property backs one table column and is created once in the constructor, so a listener
   * attached to it stays valid for the life of the row.
   */
  private final SimpleStringProperty num;
  private final SimpleStringProperty name;
  private final SimpleLongProperty size;
  private final SimpleStringProperty status;
  private final SimpleDoubleProperty speed;
  private final SimpleStringProperty estimated;
  private final SimpleObjectProperty<Timestamp> started;
  private final SimpleObjectProperty<Timestamp> ended;
  private final SimpleStringProperty elapsed;
  private final SimpleLongProperty bytes;
  private final SimpleStringProperty user;
  private final SimpleStringProperty folder;
  /**
   * Builds the table row properties from a file transfer.
   * 
   * @param id        id number
   * @param transfer  file transfer to show
   */
  public Transfer (Integer id, FileTransfer transfer)
  {
    // The id becomes the row's number as text, e.g. 7 becomes "7".
    this.transfer = transfer;
    this.num = new SimpleStringProperty (id.toString ());
    // A folder transfer shows its folder name and folderSize, while a single-file transfer shows
    // its filename and size.
    this.name = new SimpleStringProperty (transfer.isFolder ? transfer.folder : transfer.filename);
    this.size = new SimpleLongProperty (transfer.isFolder ? transfer.folderSize : transfer.size);
    this.user = new SimpleStringProperty (transfer.peerId);
    this.folder = new SimpleStringProperty (transfer.isSent () && ! transfer.isList ? transfer.folder : // sent transfers use folder
                                        ( transfer.tags == null ? "" : transfer.tags.get ("DLFolder"))); // otherwise DLFolder in tags
    // Speed, estimated and elapsed start out unset (0.0 or null) and get values only when the
    // matching setter is called.
    this.speed = new SimpleDoubleProperty ();
    this.status = new SimpleStringProperty (transfer.status.name ());
    this.estimated = new SimpleStringProperty ();
    this.started = new SimpleObjectProperty<> (transfer.started);
    this.ended = new SimpleObjectProperty<> (transfer.ended);
    this.elapsed = new SimpleStringProperty ();
    // The transfer's byte count may be null, which is shown as 0 here because a SimpleLongProperty
    // holds a primitive long and cannot store null.
    this.bytes = new SimpleLongProperty (transfer.bytes == null ? 0 : transfer.bytes); 
  }
  
  /**
   * Returning the live property lets a bound cell pick up later setStatus calls without the row
   * being rebuilt.
   */
  public SimpleStringProperty statusProperty ()
  {
    return status;
  }
  
  public SimpleStringProperty elapsedProperty ()
  {
    return elapsed;
  }
  
  public SimpleStringProperty estimatedProperty ()
  {
    return estimated;
  }
  
  public SimpleDoubleProperty speedProperty ()
  {
    return speed;
  }
  
  public SimpleLongProperty bytesProperty ()
  {
    return bytes;
  }
  
  public SimpleLongProperty sizeProperty ()
  {
    return size;
  }
  
  public SimpleObjectProperty<Timestamp> startedProperty ()
  {
    return started;
  }
  
  public SimpleObjectProperty<Timestamp> endedProperty ()
  {
    return ended;
  }
  
  public FileTransfer getTransfer ()
  {
    return transfer;
  }
  
  public void setTransfer (FileTransfer transfer)
  {
    this.transfer = transfer;
  }
  
  public String getNum ()
  {
    return num.get ();
  }
  
  public void setNum (String num)
  {
    this.num.set (num);
  }
  
  public String getName ()
  {
    return name.get ();
  }
  
  public SimpleStringProperty getNameProperty ()
  {
    return name;
  }
  
  public void setName (String name)
  {
    this.name.set (name);
  }
  
  public Long getSize ()
  {
    return size.get ();
  }
  
  /**
   * The Long argument is unboxed into the primitive property, so passing null throws a
   * NullPointerException; the same holds for setSpeed and setBytes.
   */
  public void setSize (Long size)
  {
    this.size.set (size);
  }
  
  public String getStatus ()
  {
    return "";
  }
  
  public void setStatus (String status)
  {
    this.status.set (status);
  }
  
  public Double getSpeed ()
  {
    return speed.get ();
  }
  
  public void setSpeed (Double speed)
  {
    this.speed.set (speed);
  }
    
  public String getEstimated ()
  {
    return estimated.get ();
  }
  
  public void setEstimated (String estimated)
  {
    this.estimated.set (estimated);
  }
  
  public Timestamp getStarted ()
  {
    return started.get ();
  }
  
  public void setStarted (Timestamp started)
  {
    this.started.set (started);
  }
  
  public Timestamp getEnded ()
  {
    return ended.get ();
  }
  
  public void setEnded (Timestamp ended)
  {
    this.ended.set (ended);
  }
  
  public String getElapsed ()
  {
    return elapsed.get ();
  }
  
  public void setElapsed (String elapsed)
  {
    this.elapsed.set (elapsed);
  }
  
  public Long getBytes ()
  {
    return bytes.get ();
  }
  
  public void setBytes (Long bytes)
  {
    this.bytes.set (bytes);
  }
  
  public String getUser ()
  {
    return user.get ();
  }
  
  public void setUser (String user)
  {
    this.user.set (user);
  }
  
  public String getFolder ()
  {
    return folder.get ();
  }
  
  /**
   * Overwrites the folder chosen in the constructor, whether it came from the transfer's folder or
   * from its DLFolder tag.
   */
  public void setFolder (String folder)
  {
    this.folder.set (folder);
  }
}
