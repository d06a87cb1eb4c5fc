/*
 * Plain data holder for one guestbook post: its text, the posting user and its timestamp.
 */
package org.norlenix.core.model;

import java.sql.Timestamp;

public class GuestbookEntry {
    public String text;
    public String user;
    public Timestamp date;
}
