/*
 * Holds one friend's presence state and per-friend permissions, and packs the persistent settings
 * into a flag string that DecodeFlags reads back. The string starts with a token of nine
 * one-character booleans in a fixed order, followed by bandwidth, list name and icon tokens, so
 * both methods must keep the same order.
 */
package org.norlenix.core.model;

import com.fasterxml.jackson.annotation.JsonIgnore;

import java.sql.Timestamp;

import org.norlenix.core.util.Log;
import org.norlenix.core.util.StringParser;
import org.norlenix.core.util.Utils;

public class Friend {
    public static final int AF_DCC=1;
    public static final int AF_SENDFILE=2;
    public static final int AF_SHARED=3;
    public static final int AF_INVITES=4;
    public static final int AF_SLOTS=5;
    public static final int AF_CONNECTIONS=6;
    public static final int AF_BANDWIDTH=7;
    public static final int AF_LIST=8;
    public static final int AF_ICON=9;
    public static final int FF_NEVER_SHOW=1;
    public static final int FF_ALWAYS_SHOW=2;
    public String name = "";
    public String statusLine = "";
    /**
     * Excluded from JSON, so it starts empty after every load.
     */
    @JsonIgnore
    public String currentRoom = "";
    public Boolean Online = false;
    public Boolean Away = false;
    public Boolean Busy = false;
    public Boolean Alert = false;
    public Boolean Changed = false;
    public Boolean bDCC = false;
    public Boolean bSendFiles = true;
    public Boolean bShared = false;
    public Boolean bInvites = false;
    public Boolean bSlot = false;
    public Boolean bConnections = false;
    public Boolean bAlwaysShow = false;
    public Boolean bNeverShow = false;
    public Integer nIcon = 0;
    public Timestamp LastAlert = new Timestamp(0);
    public Timestamp LastSeen = new Timestamp(0);
    public Integer nBandwidth = 0;
    public String sList = "";
    public User User;

    /**
     * Builds the first token from the nine booleans in the order DecodeFlags reads them, then
     * appends bandwidth, list and icon as further tokens.
     */
    public String EncodeFlags() {
        return StringParser.Tokens( Utils.BoolToStr(bNeverShow) + Utils.BoolToStr(bAlwaysShow) + Utils.BoolToStr(Alert)
                + Utils.BoolToStr(bDCC) + Utils.BoolToStr(bSendFiles) + Utils.BoolToStr(bShared)
                + Utils.BoolToStr(bInvites) + Utils.BoolToStr(bSlot) + Utils.BoolToStr(bConnections), nBandwidth, sList, nIcon);
    }
    /**
     * Strings of eight characters or fewer are rejected before anything changes; otherwise
     * characters 0 to 8 set the booleans, '1' meaning true, so "100000000" sets only bNeverShow.
     */
    public void DecodeFlags(String strFlags) {
        Integer index = 0;
        try {
            if (strFlags.length() <= 8) {
                Log.error("ERROR! Friends: DecodeFlags: Invalid flags data (%s)", strFlags);
                return;
            }
            bNeverShow = strFlags.charAt(index++) == '1';
            bAlwaysShow = strFlags.charAt(index++) == '1';
            Alert = strFlags.charAt(index++) == '1';
            bDCC = strFlags.charAt(index++) == '1';
            bSendFiles = strFlags.charAt(index++) == '1';
            bShared = strFlags.charAt(index++) == '1';
            bInvites = strFlags.charAt(index++) == '1';
            bSlot = strFlags.charAt(index++) == '1';
            bConnections = strFlags.charAt(index++) == '1';
        } catch (Exception e) { Log.error(e); }

        // Parsing restarts at the beginning: the flag token is skipped so the next three give
        // bandwidth, list and icon, even if the flag block logged an exception.
        StringParser sp =  new StringParser(strFlags);
        sp.GetToken();
        nBandwidth = sp.GetTokenInt();
        sList = sp.GetToken();
        nIcon = sp.GetTokenInt();
        // Marks the friend changed and drops the linked User.
        Changed = true;
        User = null;
    }
}
