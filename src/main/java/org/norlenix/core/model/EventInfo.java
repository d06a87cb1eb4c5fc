/*
 * Mutable record of one event for a user: its kind and outcome, text fields, time, status and a
 * silent flag. Strings start empty and Time starts at the epoch, while type and result start null.
 */
package org.norlenix.core.model;

import java.sql.Timestamp;

public class EventInfo {
    public enum EventType {
        etMessage,
        etNotif,
        etInvite,
        etFile,
        etProfile,
        etFriend,
        etWall,
        etError,
        etRating,
        etGuestbook
    }
    public enum EventResult {
        erYes,
        erNo,
        erAccept,
        erOk
    }
    public String User = "";
    public EventType type;
    public EventResult result;
    public String Header = "";
    public String Data = "";
    public String ExtraInfo = "";
    public Timestamp Time = new Timestamp(0);
    public String Status = "";
    public Boolean silent = false;
}
