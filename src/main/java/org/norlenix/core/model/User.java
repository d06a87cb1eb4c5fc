/*
 * Describes one user: connection details, counters and a Mode string built from the CC_UMODE_ mode
 * letters. Instance methods test and change letters in Mode through Base.isMode, setMode and
 * resetMode. Static methods answer per-nick questions (permissions, ignore, ban, alert, friend) by
 * asking the shared Contacts instance or FriendsList. Address holds only the encrypted form, and
 * GetAddress and SetAddress convert it at the boundary.
 */
package org.norlenix.core.model;

import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.List;

import org.norlenix.core.network.Base;
import org.norlenix.core.util.FastCrypt;

public class User {
	public String Pwd = "";
	public String cipherID = "";
	public Integer Level = 0;
	public Timestamp ConnTime = new Timestamp(0);
	public Timestamp IdleTime = new Timestamp(0);

	public Boolean needSave = false;
	public Boolean Offline = false;
	public String Magic = "";
	public String HWID = "";
	public String Mode = "";
	public Integer Slots = 0;
	public Integer SlotsFree = 0;
	public String Address = "";
	public String LocalAddress = "";
	public Integer ServerPort = 0;
	public String Version = "";
	public String ConnType = "";
	public String ServerID = "";
	public String Theme = "";
	public Boolean Temporal = false;

	public Integer nFriendsSN = 0;
	public String FL = "";
	public String FR = "";
	public String Notif = "";
	public Object Data;

	public Timestamp Created = new Timestamp(0);
	public Timestamp LastConn = new Timestamp(0);
	public Timestamp LastConnTime = new Timestamp(0);
	public Integer TotalConns = 0;

	public Integer NumMonth = 0;
	public Integer TimeOnline = 0;
	public Integer ListsAsked = 0;

	public Integer ServersAsked = 0;
	public Integer ServersServed = 0;

	public Integer MessagesSent = 0;
	public Integer MessagesReceived = 0;

	public Integer FilesShared = 0;
	public Integer MbShared = 0;

	public String strLastCod = "";
	public String PubKey = "";
	public Integer LastLine = 0;

	public List<String> CList = new ArrayList<String>();
	public Integer CustomStyle = 0;
	public String SearchListId = "";

	public List<String> Requests = new ArrayList<String>();
	public Integer SearchID = 0;

	public Boolean Online = false;
	public Object UserData;

	public Boolean blnQuit = false;
	public Boolean isBusy = false;
	public Integer intRetries = 0;
	public Integer intJoins = 0;
	public Boolean blnValidated = false;

	/**
	 * The shared Contacts instance is captured when the class is initialized, and every static
	 * query below reads from it.
	 */
	static Contacts contacts = Contacts.getInstance();

	// Constant strings for User Modes
	public static final String CC_UMODE_INVISIBLE = "i";
	public static final String CC_UMODE_AWAY = "a";
	public static final String CC_UMODE_BUSY = "b";
	public static final String CC_UMODE_UNATEND = "u";
	public static final String CC_UMODE_OPERATOR = "o";
	public static final String CC_UMODE_OWNER = "ow";
	public static final String CC_UMODE_FIREWALL = "F";
	public static final String CC_UMODE_SUPER = "ST";
	public static final String CC_UMODE_DIRECT = "d";
	public static final String CC_UMODE_GAGGED = "g";
	public static final String CC_UMODE_VOICE = "v";
	public static final String CC_UMODE_VIDEO = "V";
	public static final String CC_UMODE_PICTURE = "P";
	public static final String CC_UMODE_HOST = "h";
	public static final String CC_UMODE_HELPER = "H";

	public static final String CC_UMODE_SHOWUSER = "s";

	public static Boolean isAllowed(String strUser, Integer intPermission) {

		// Passes false as the default, so a permission code that the switch does not handle is
		// refused.
		return isAllowed(strUser, intPermission, false);

	}

	public static Boolean isAllowed(String strUser, Integer intPermission, Boolean DefVal) {
		// Each handled code reads one contact property, and DefVal is returned only for other
		// codes. AF_SHARED and AF_CONNECTIONS both invert DisallowMyFiles, so a contact with that
		// property false is allowed both.
		Boolean result = DefVal;
		switch (intPermission) {

		case Friend.AF_DCC:
			result = contacts.getBooleanProperty(strUser, "PrivateChats");
			break;
		case Friend.AF_SENDFILE:
			result = contacts.getBooleanProperty(strUser, "SendFiles");
			break;
		case Friend.AF_SHARED:
			result = !contacts.getBooleanProperty(strUser, "DisallowMyFiles");
			break;
		case Friend.AF_INVITES:
			result = contacts.getBooleanProperty(strUser, "AllowInvites");
			break;
		case Friend.AF_SLOTS: {
			result = contacts.getBooleanProperty(strUser, "GrantSlot");
			break;
		}
		case Friend.AF_CONNECTIONS: {
			result = !contacts.getBooleanProperty(strUser, "DisallowMyFiles");
			break;
		}
		default:
			break;
		}
		return result;
	}

	public static Boolean isIgnored(String nick) {
		return contacts.isIgnored(nick);
	}

	public static Boolean isBanned(String nick) {
		return contacts.isBanned(nick);
	}

	public static Boolean isAlert(String nick) {
		return contacts.isAlert(nick);
	}

	public static Boolean isFriend(String nick) {
		return FriendsList.getInstance().isFriend(nick);
	}

	public static void Ban(String nick) {
		contacts.ban(nick);
	}

	public static void Ignore(String nick) {
		contacts.ignore(nick);
	}

	public static Boolean isContact(String nick) {
		// A nick counts as a contact only when it exists in Contacts and is not ignored.
		return !contacts.isIgnored(nick) && contacts.exist(nick);
	}

	public boolean isAdmin() {
		// Tests only the operator letter; the owner letter is checked separately by isOwner.
		return Base.isMode(Mode, CC_UMODE_OPERATOR);
	}

	public boolean isHelper() {
		return Base.isMode(Mode, CC_UMODE_HELPER);
	}

	public boolean isOwner() {
		return Base.isMode(Mode, CC_UMODE_OWNER);
	}

	public boolean isAway() {
		return Base.isMode(Mode, CC_UMODE_AWAY);
	}

	public boolean isBusy() {
		return Base.isMode(Mode, CC_UMODE_BUSY);
	}

	public boolean isFirewalled() {
		return Base.isMode(Mode, CC_UMODE_FIREWALL);
	}

	public boolean isGagged() {
		return Base.isMode(Mode, CC_UMODE_GAGGED);
	}

	public void setHelper(Boolean value) {
		// Each setter adds or removes one mode letter and assigns the string returned by Base back
		// to Mode; the other setters below work the same way.
		if (value)
			Mode = Base.setMode(Mode, CC_UMODE_HELPER);
		else
			Mode = Base.resetMode(Mode, CC_UMODE_HELPER);
	}

	public void setOperator(Boolean value) {
		if (value)
			Mode = Base.setMode(Mode, CC_UMODE_OPERATOR);
		else
			Mode = Base.resetMode(Mode, CC_UMODE_OPERATOR);
	}

	public void setGagged(Boolean value) {
		if (value)
			Mode = Base.setMode(Mode, CC_UMODE_GAGGED);
		else
			Mode = Base.resetMode(Mode, CC_UMODE_GAGGED);
	}

	public void setBusy(Boolean value) {
		if (value)
			Mode = Base.setMode(Mode, CC_UMODE_BUSY);
		else
			Mode = Base.resetMode(Mode, CC_UMODE_BUSY);
	}

	public void setAway(Boolean value) {
		if (value)
			Mode = Base.setMode(Mode, CC_UMODE_AWAY);
		else
			Mode = Base.resetMode(Mode, CC_UMODE_AWAY);
	}

	public void setFirewalled(Boolean value) {
		if (value)
			Mode = Base.setMode(Mode, CC_UMODE_FIREWALL);
		else
			Mode = Base.resetMode(Mode, CC_UMODE_FIREWALL);
	}

    public String GetAddress() {
        // An empty Address means none was set, so an empty string is returned without decrypting.
        if (!this.Address.isEmpty())
            return FastCrypt.Decrypt(this.Address, "faddr");
        else
            return "";
    }

    public void SetAddress(String Value) {
        // Stores only the encrypted form, so reading Address directly gives the encrypted text,
        // not the plain address.
        this.Address = FastCrypt.Encrypt(Value, "faddr");
    }
}
