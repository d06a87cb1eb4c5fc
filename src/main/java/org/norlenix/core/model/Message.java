/*
 * Holds one message with author, text, tags, reply and threading codes, timestamps and state flags
 * for JSON storage. Fields marked @JsonIgnore carry transient request, typing and last-reply state
 * and are not serialized, so they hold their initial values after deserialization.
 */
package org.norlenix.core.model;

import com.fasterxml.jackson.annotation.JsonIgnore;

import java.sql.Timestamp;

public class Message {
    public String Reply = "";
    public String Author = "";
    public String Text = "";
    public String Tags = "";
    public Timestamp timestamp = new Timestamp(0);
    public Timestamp timearrived = new Timestamp(0);
    public Boolean blnNew = false;
    public Boolean blnArchived = false;
    public Boolean blnFetched = false;
    @JsonIgnore
    public Boolean blnRequested = false;
    @JsonIgnore
    public Boolean blnTyping = false;
    public String strCod = "";
    public String strParent = "";
    public String strTo = "";
    @JsonIgnore
    public String strLastReply = "";
    @JsonIgnore
    public Timestamp lastReply = new Timestamp(0);
}
