/*
 * Declares a chat connection that sends requests, chat and private messages and voice data, joins
 * and leaves channels, sets variables and hands server data to listeners registered per room
 * string. Events reach listeners as ChatNotify values with a string payload, and voice audio
 * arrives as separate blocks.
 */
package org.norlenix.core.network.client;

import java.nio.ByteBuffer;
import java.util.List;

import org.norlenix.core.util.StringParser;

public interface ChatClient {

	/**
	 * Gets two kinds of callbacks: events with their text payload, and voice blocks with a channel
	 * number, a byte buffer and a stereo flag.
	 */
	interface ChatListener {
		void onNotify(ChatClient.ChatNotify event, String strData);
		void onVoiceBlock(int nChannel, ByteBuffer Buf, boolean blnStereo);
	}

	/**
	 * Several names match BaseClient.ClientNotify values, such as disconnect, reconnect, keys and
	 * logged, but the two enums are separate types, and values from one cannot be passed where the
	 * other is expected.
	 */
	enum ChatNotify {
		cnDisconnect, cnReconnect, cnReconnecting, cnVoiceData, cnSetData, cnWelcomeInfo, cnVarsData, cnChatMessage, cnJoin, cnRedirect, cnClose, cnSystemMsg,
		cnPrivateChatStarted, cnFirewallPassed, cnStatusChange, cnKeys, cnLogged
	}
	
	public boolean IsConnected();
	public void ReturnChatClient(String strRoom);
	public void SendRequest(int nRequest, String strText);
	public String getHostCode();
	public String getIP() ;
	public String getLocalIP() ;
	public Boolean isUsed();
	public void addListener(String strRoom, ChatClient.ChatListener Listener) ;
	public void removeListener(String strRoom) ;
	public void SendChatMsg(String strRoom, String strMsg);
	public void SendUserMsg(String strRoom, String strDstUser, String strMsg);
	public void AskUser(String strData);
	public void AskForServer(String strRoom, String strHostCode);
	public Boolean notifyRoom(String strRoom, ChatClient.ChatNotify event, String strData);
	public void notifyAllRooms(ChatClient.ChatNotify event, String strData);
	public void UsersInfoArrived(String strData);
	public void UserBannedFromChat(String strData);
	public void DispatchMsgs(String strData);
	public void WelcomeInfoArrived(String strData);
	public void SendVoice(List<ByteBuffer> Buffer, int nVoiceLen, String strData);
	public void JoinChannel(String strRoom, String strUser, Boolean blnReconnect);
	public void JoinChatDataArrived(String strData);
	public void VarsDataArrived(String strData);
	public void Leave(String strData);
	public void Operator(String strData);
	public void setPersistentVar(String strData, String strName, String strValue);
	public void setVar(String strData, String strName, String strValue);
	public void RefreshList(String strData, String FType);
	public void ReJoin(String strData);
	
	public int getPort();
	
	boolean hasListener(String strCode);

	public void InviteToChannel(String strCode, String strChannel, String strSrcCode, String strSrcUser, String strRemCode, int SockType, String strRemoteIP, Boolean blnCreator, Boolean blnHost, String strData);
	public void offerFiles(String strCode, StringParser sp) ;
	public P2PFileClient AskForList(String strCode, String strSrcUser, String strDstHostCode, String strDstUser, String strDstIP, int SockType, Boolean blnReverse);
	public void GetOffMyServer(String strUser);
}
