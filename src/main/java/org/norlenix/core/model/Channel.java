/*
 * Plain data holder for one chat room: descriptive settings, host address and port, counters, user
 * lists and save flags, all public fields. Most string and number fields start with non-null
 * defaults. The nested UserChannel pairs a nick, a mode and a connection time with a live
 * P2PChatServer.ChatUser for each entry of uList, and uList is left out when the object is
 * serialized. The constants below name the mode letters and the channel type codes.
 */
package org.norlenix.core.model;

import java.sql.Timestamp;
import java.util.LinkedHashMap;
import java.util.List;

import com.fasterxml.jackson.annotation.JsonIgnore;

import org.norlenix.core.network.server.P2PChatServer;

public class Channel {
    public String desc  = "";
    public String owner = "";
    public String host = "";
    public String hostAddress = "";
    public Integer hostPort =  0;
    public Timestamp timestamp;
    /**
     * Defaults to 0, which is the CHN_CHAT type code below.
     */
    public Integer cType = 0;
    public String mode = "";
    public String pwd = "";
    public String welcome = "";
    public String theme = "";

    public Integer maxUsers = 0;
    public Integer maxAllowed = 0;
    public String category = "";
    public String home = "";

    public Integer numJoins = 0;
    public Integer users = 0;
    @JsonIgnore   // the users in a hosted room, with their live connections: not stored
    public LinkedHashMap<String, UserChannel> uList;
    /**
     * These three lists start null, unlike the string fields, so anything reading them must handle
     * an absent list.
     */
    public List<String> regUsers;
    public List<String> helpUsers;
    public List<String> banUsers;

    public Integer nMessages = 0;
    public Boolean official =  false;
    public Boolean delRequest =  false;
    public Boolean needSave =  false;
    public Boolean statsChanged =  false;
    public Boolean isDCC =  false;
    public Float lastSaved =  (float)0;

    public Integer nSerial =  0;

    public String sLastInfo =  "";

    public String strBlock =  "";
    public String strBridgeUsers =  "";
    public String strHostHistory =  "";
    public Float lastHostChange =  (float)0;

    public Float lastOwnerChange =  (float)0;

    // tags and variables
    public String tags =  "";
    public String roomVars =  "";

    /**
     * Value type stored in uList; Nick and ConnTime start null while Mode starts empty.
     */
    public static class UserChannel {
      public P2PChatServer.ChatUser user;
      public String Nick;
      public String Mode = "";
      public Timestamp ConnTime;
    }

    /**
     * Each mode is one case-sensitive letter, so lower and upper case name different modes, e.g.
     * "m" is MSGS but "M" is VMOD, and "p" is OPSAFE but "P" is PRIVATE.
     */
    public static final String CC_CMODE_SECRET = "s";
    public static final String CC_CMODE_MODERATED = "n";
    public static final String CC_CMODE_WELCOME = "w";
    public static final String CC_CMODE_KEYED = "k";
    public static final String CC_CMODE_MSGS = "m";
    public static final String CC_CMODE_LOG = "l";
    public static final String CC_CMODE_OWNERONLY = "o";
    public static final String CC_CMODE_TIMED = "t";
    public static final String CC_CMODE_CUSTOM = "c";
    public static final String CC_CMODE_OPSAFE = "p";
    public static final String CC_CMODE_INVITES = "i";
    public static final String CC_CMODE_OFFICIAL = "F";
    public static final String CC_CMODE_G_RATED = "G";
    public static final String CC_CMODE_A_RATED = "A";
    public static final String CC_CMODE_PRIVATE = "P";
    public static final String CC_CMODE_VOICE = "v";
    public static final String CC_CMODE_VMOD = "M";
    public static final String CC_CMODE_CLOSED = "C";

    // Channel types
    public static final int CHN_CHAT =          0;
    public static final int CHN_VIDEO =         1;
    public static final int CHN_DRAFTBOARD =    2;
    public static final int CHN_VOTING =        3;
    public static final int CHN_GRAPHIC =       4;
    public static final int CHN_RADIO =         5;

    public static final int CHN_AGENDA =       100;
    public static final int CHN_TIMELINE =     101;


}
