/*
 * Contract for the app's system features. It fetches private and public station messages remotely
 * or from local storage, polls push messages, and turns them into system messages or feedback. It
 * also keeps settings: ringtone name and URI, notification toggle and time, a password with its
 * toggle, and activation state. It records a last-seen time for each message kind, stores
 * passengers, and registers or cancels Awoker objects built from an Order.
 */
package com.fensara.buy.system;

import com.fensara.buy.ticket.Order;

import java.util.Date;
import java.util.List;

public interface SystemService {
	public String checkNewVersion();

	public List<StationMessage> searchPriMessage();

	public List<StationMessage> searchPubMessage();

	public List<StationMessage> searchMessageLocal(int type);

	public List<PushMessage> poll();

	public void setRingname(String ringname);

	public void setRingUri(String uri);

	public String getRingname();

	public String getRingUri();

	public void setNoticeToggle(boolean onOff);

	public boolean getNoticeState();

	public void setPwdToggle(boolean onOff);

	public boolean getPwdToggleState();

	public List<SystemMessage> getLocalPushes();

	public StationMessage loadStationMsg(String mgsId);

	public PassengerStation getPStationBelong();

	/**
	 * No public modifier is written here or on the awoker methods, but interface methods are
	 * implicitly public, so access is the same as for the others.
	 */
	void loadPassengerStation();

	public void setNoticeTime(int noticeTime);

	public int getNoticeTime();

	public String getPwd();

	public void setPwd(String pwd);

	public void closePwd();

	public StationMessage createMessage(String subject, String from);

	public boolean pushMsgToSystemMsg(PushMessage pm);

	public boolean pushMsgToFeedback(PushMessage pm);

	public Date getLastPriMsgDate();

	public void setLastPriMsgDate(Date date);

	public Date getLastPuvMsgDate();

	public void setLastPuvMsgDate(Date date);

	public int getSysLockLimit();

	Awoker registerAwoker(Order order, boolean pushNoticeOn);

	boolean cancelAwoker(String coachId, boolean force);

	public boolean feedback(String from, String fb);

	public List<Passeger> getPassegers();

	public void savePasseger(String name, String telephone);

	public boolean statActvation(String code);

	public boolean hasStatActivation();

	public boolean getRamdonCode(String mobile, String type);

	public String ramdonCode(String mobile);

	public void setLastPushTime(long times);

	/**
	 * The last-time getters return a boxed Long while the setters take a primitive long; unboxing
	 * a null result throws NullPointerException.
	 */
	public Long getLastPushTime();

	public void setLastReplyTime(long times);

	public Long getLastReplyTime();

	public void setLastPeerTime(long times);

	public Long getLastPeerTime();

	public void setLastBroadcastTime(long times);

	public Long getLastBroadcastTime();
	
	public void setLastGroupTime(long times);

	public Long getLastGroupTime();
	
	public List<Awoker> getAwokers();

}
