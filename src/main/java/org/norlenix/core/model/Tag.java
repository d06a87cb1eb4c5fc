package org.norlenix.core.model;

/**
 * A tag of a list, a message or a file: its text, display colour and how many items carry it
 */
public class Tag {
    public String tag;
    public String color;
    public Integer count = 0;
    public boolean special = false;
    public boolean visible = true;
}
