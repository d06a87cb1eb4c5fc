/*
 * Registration client of type CT_USER_REG that builds its authentication token from Status and
 * Options and hands replies either to a registered callback or to BaseClient. Authenticate
 * normally puts a hash of the password in the password slot. It puts a marker there instead after
 * refreshNodes, which takes precedence, or after resetPassword. Register must be called before
 * replies arrive, or the listed codes are dropped. setTags supplies the extra tag set embedded in
 * the token.
 */
package org.norlenix.core.network.client;

import org.norlenix.core.model.Options;
import org.norlenix.core.model.Status;
import org.norlenix.core.network.Base;
import org.norlenix.core.util.FastCrypt;
import org.norlenix.core.util.HardwareSignature;
import org.norlenix.core.util.Log;
import org.norlenix.core.util.StringParser;
import org.norlenix.core.util.TagValues;

public class RegUserClient extends BaseClient {

	private TagValues tags = new TagValues();
	private Boolean blnNodeList;
	private Boolean blnResetPass;

	public RegUserClient() {
		super();
		FClientType = Base.CT_USER_REG;
		blnNodeList = false;
		blnResetPass = false;

	}
	public interface CallbackReg {
        void onCallback(Integer intRequest, String str) ;
	}
	
	
	public void setTags(TagValues tags) {
		this.tags = tags;
	}
	
	/**
	 * Both flags stay set once switched on, so every later Authenticate call on this instance
	 * sends the marker instead of the password hash.
	 */
	synchronized void Authenticate(String strRequest) {
		Options o = Options.getInstance();
		Status s = Status.getInstance();
		String strPass;
		if (blnNodeList) {
			strPass = "<refresh_nodes>";
		} else {
			if (blnResetPass) {
				strPass="<reset_password>";
			} else
			strPass = FastCrypt.HashStr(s.Password);
		}
		AuthData = StringParser.Tokens(s.OwnNick, strPass, s.MagicNumber, HardwareSignature.hwid1(),
				"--", "--", o.User.Theme, o.User.Email, s.ResendEmail, FastCrypt.HashStrOld(s.Password), tags.toString(), "FX 0.7",
				"PK" );
		super.Authenticate(strRequest);
		// Cleared after the token is built and sent, so the resend-email request goes out with one
		// authentication only.
		s.ResendEmail = false;
	}

	private CallbackReg FCallBack = null;

	public void refreshNodes() {
		blnNodeList = true;
	}

	public void resetPassword() {
		blnResetPass = true;
	}
	
	public void Register(CallbackReg consumer) {
		FCallBack = consumer;
	}

	/**
	 * The listed codes go only to the registered callback and never reach BaseClient. With no
	 * callback registered they are silently ignored.
	 */
	@Override
	 public synchronized void ProccessMessage(Integer intCode, String strRequest) {

		switch (intCode) {
		case 205:
		case 209:
		case 241:
		case 243:
		case 246:
		case 155:
		case 212:
			if (FCallBack != null) FCallBack.onCallback(intCode, strRequest);
			break;
		default:
			super.ProccessMessage(intCode, strRequest);
			break;
		}
	}

	/**
	 * Errors are only logged here; nothing is retried or reported to the callback.
	 */
	synchronized void OnError(int ErrorCode, String ErrorMsg) {
		Log.error("RegUserClient: error %d - %s",ErrorCode, ErrorMsg);
	}
	
	public synchronized void onCallback(ClientNotify event, Integer nData) {
		Log.debug("RegUserClient: intercepting onCallback - event:" + event);
		super.onCallback(event, nData);
	}

}
