/*
 * Empty class, with no fields or methods.
 */
package org.norlenix.gui.lab;

public class TabPanes {
    
}
