/*
 * Holds a category name and its extension text as two JavaFX string properties, so a table cell
 * bound to nameProperty or extensionsProperty redraws on each setName or setExtensions call.
 */
package org.norlenix.gui;

import javafx.beans.property.SimpleStringProperty;

/**
 * To use in the categories TableView cells: a file category and its extensions
 */
public class Category
{
  private final SimpleStringProperty name;
  /**
   * Final fields: the setters change the value inside, never the property object a cell is bound
   * to.
   */
  private final SimpleStringProperty extensions;

  public Category (String name, String extensions)
  {
    this.name = new SimpleStringProperty (name);
    this.extensions = new SimpleStringProperty (extensions);
  }

  public SimpleStringProperty nameProperty ()
  {
    return name;
  }

  public String getName ()
  {
    return name.get ();
  }

  public void setName (String name)
  {
    this.name.set (name);
  }

  public SimpleStringProperty extensionsProperty ()
  {
    return extensions;
  }

  public String getExtensions ()
  {
    return extensions.get ();
  }

  public void setExtensions (String extensions)
  {
    this.extensions.set (extensions);
  }
}
