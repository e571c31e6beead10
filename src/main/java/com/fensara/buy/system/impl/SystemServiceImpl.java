/*
 * Implements the client's system service on top of a DataSource. Local settings are kept as
 * SysConfig string entries, remote operations go through the data source's invoker, and reminders,
 * frequent contacts, feedback messages, system messages and the station record are stored through
 * persisters. Remote results arrive as mapped objects that the inner Mapper classes turn into
 * entities. The SystemDiImpl constructor creates the persisters and registers those mappers by
 * name, so later lookups by metadata name resolve. Entities built here receive m_Di and are then
 * stamped and flushed to save themselves, and many sync calls send a stored timestamp and write
 * back a newer one after a successful reply.
 */
package com.fensara.buy.system.impl;

import android.graphics.Bitmap;

import com.norsato.SysConfig;
import com.norsato.mobile.remote.Parameter;
import com.norsato.mobile.remote.Response;
import com.norsato.tern.Mapped;
import com.norsato.tern.Mapper;
import com.norsato.tern.MapperSet;
import com.norsato.tern.Metadata;
import com.norsato.tern.Metaitem;
import com.norsato.tern.Metatype;
import com.norsato.tern.Persistent;
import com.norsato.tern.Persister;
import com.norsato.tern.Variant;
import com.norsato.tern.ext.AbstractPersistent;
import com.norsato.tern.ext.AbstractResultPage;
import com.norsato.tern.serialize.SerializeMapped;
import com.norsato.tern.util.Misc;
import com.fensara.buy.DataSource;
import com.fensara.buy.system.Awoker;
import com.fensara.buy.system.Passeger;
import com.fensara.buy.system.PassengerStation;
import com.fensara.buy.system.PushMessage;
import com.fensara.buy.system.PushMessages;
import com.fensara.buy.system.StationMessage;
import com.fensara.buy.system.StationPush;
import com.fensara.buy.system.SystemDi;
import com.fensara.buy.system.SystemMessage;
import com.fensara.buy.system.SystemService;
import com.fensara.buy.ticket.Order;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.NoSuchElementException;

/**
 * 系统服务操作
 * 
 */
public class SystemServiceImpl implements SystemService {

	/**
	 * The data source must be assigned before SystemDiImpl is built, because that inner
	 * constructor reads m_DataSource to create persisters and register mappers; swapping these two
	 * lines would make it read a null field.
	 */
	public SystemServiceImpl(DataSource ds) {
		m_DataSource = ds;
		m_Di = new SystemDiImpl();
	}

	@Override
	public boolean getRamdonCode(String loginname, String mobile) {
		// Requests a code for the given login name and mobile; only the remote success flag is
		// reported, and nothing is stored locally.
		Response res = m_DataSource.getInvoker().invoke("smsCode", Parameter.valueOf("loginname", loginname), Parameter.valueOf("mobile", mobile));
		return res.isSuccess();
	}

	@Override
	public String checkNewVersion() {
		// Sends the installed version with fixed name and type values; a successful reply's result
		// is converted to a string, and a failed call yields null rather than an empty string.
		Response ret = m_DataSource.getInvoker().invoke("checkNewVersion", Parameter.valueOf("version", m_DataSource.getVersion()),
				Parameter.valueOf("name", "nxbuyer"), Parameter.valueOf("type", "nxbuyer"));
		if (ret.isSuccess())
			return Misc.toString(ret.getResult());
		return null;
	}

	@Override
	public boolean getPwdToggleState() {
		// The setting is true only when its stored text is exactly "true": a missing entry counts
		// as "false", and a stored "TRUE" also reads as false because the comparison is
		// case-sensitive.
		final SysConfig sysc = m_DataSource.getSystemConfig(SysConfig.CLIENT_PWDTOGGLE);
		return (sysc != null ? sysc.value.toString() : Boolean.FALSE.toString()).equals(Boolean.TRUE.toString());
	}

	@Override
	public void setPwdToggle(boolean flag) {
		m_DataSource.setSystemConfig(SysConfig.CLIENT_PWDTOGGLE, String.valueOf(flag));
	}

	@Override
	public String getPwd() {
		final SysConfig sysc = m_DataSource.getSystemConfig(SysConfig.CLIENT_PWD);
		return sysc != null && !Misc.isEmpty(sysc.value) ? sysc.value.toString() : null;
	}

	@Override
	public void setPwd(String newPwd) {
		// A non-empty password is stored as its Misc.md5Hash value, not as typed; an empty or null
		// password stores "", which getPwd then reports as null, so checks must compare hashes
		// rather than raw input.
		m_DataSource.setSystemConfig(SysConfig.CLIENT_PWD, String.valueOf(Misc.isEmpty(newPwd) ? "" : Misc.md5Hash(newPwd)));
	}

	@Override
	public void closePwd() {
		// Clearing reuses setPwd with "", so after this call getPwd returns null.
		setPwd("");
	}

	@Override
	public void setNoticeToggle(boolean flag) {
		m_DataSource.setSystemConfig(SysConfig.CLIENT_NOTICETOGGLE, String.valueOf(flag));
	}

	@Override
	public boolean getNoticeState() {
		final SysConfig sysc = m_DataSource.getSystemConfig(SysConfig.CLIENT_NOTICETOGGLE);
		// Same rule as the password toggle: a missing entry or any text other than exactly "true"
		// gives false.
		return (sysc != null ? sysc.value.toString() : Boolean.FALSE.toString()).equals(Boolean.TRUE.toString());
	}

	@Override
	public void setNoticeTime(int type) {
		m_DataSource.setSystemConfig(SysConfig.CLIENT_NOTICETIME, String.valueOf(type));
	}

	@Override
	public int getNoticeTime() {
		// Three is the result when no entry exists, and it is also passed to Misc.toInt as the
		// fallback for stored text.
		int last = 3;
		final SysConfig sysc = m_DataSource.getSystemConfig(SysConfig.CLIENT_NOTICETIME);
		if (sysc != null) {
			last = Misc.toInt(sysc.value.toString(), last);
		}
		return last;
	}

	@Override
	public String ramdonCode(String phone) {
		// Unlike getRamdonCode, this returns the server's result cast to String on success and
		// null on failure.
		Response res = m_DataSource.getInvoker().invoke("ramdonCode", Parameter.valueOf("mobile", phone));
		return res.isSuccess() ? (String) res.getResult() : null;
	}

	@Override
	public Awoker registerAwoker(Order order, boolean toggle) {
		// The reminder reuses the order's persistence id as its own id, so one order maps to one
		// stored reminder; the station text joins start and destination with a hyphen, e.g. "A"
		// and "B" give "A-B".
		final Awoker ak = new Awoker(m_Di, order.getPersistenceId().getId(), order.getDepartTime(), order.getStartStation() + "-"
				+ order.getDestStation());
		// The toggle is stored as an int, 1 for on and 0 for off, matching the INT32 "toggle"
		// column in MapperAwoker.
		ak.setToggle(toggle ? 1 : 0);
		// Stamping before flush makes the saved row carry the registration time.
		ak.markTimestamp();
		ak.flush();
		return ak;
	}

	@Override
	public boolean cancelAwoker(String orderId, boolean canceAll) {
		// With canceAll set, orderId is ignored, every stored reminder is removed and the result
		// is true whatever the store held.
		if (canceAll) {
			m_Di.psAwoker.cleanup();
			return true;
		}
		return m_Di.psAwoker.remove(orderId);
	}

	@Override
	public List<Awoker> getAwokers() {
		// The leading "1=1" lets the search string carry only an ordering clause; reminders come
		// back with the latest departure first.
		return AbstractResultPage.toList(m_Di.psAwoker.search("1=1 ORDER BY departtime DESC"), -1);
	}

	@Override
	public List<PushMessage> poll() {
		// The three stored timestamps for peer, group and broadcast messages are sent so the
		// server knows the client's position in each stream.
		Response res = m_DataSource.getInvoker().longPoll(Parameter.valueOf("pts", getLastPeerTime()), //
				Parameter.valueOf("gts", getLastGroupTime()),//
				Parameter.valueOf("bts", getLastBroadcastTime()),//
				Parameter.valueOf("ms", 100), //
				Parameter.UNNOTIFY);
		// A failed call gives null, while a successful call with no usable data gives an empty
		// list, so callers can tell the two cases apart.
		if (res.isSuccess()) {
			final Object data = res.getResult();
			if (data == null) {
				return Collections.emptyList();
			}
			List<PushMessage> list = null;
			// The result may be a single message or a PushMessages wrapper; any other type ends as
			// an empty list.
			if (data instanceof PushMessage) {
				list = Collections.singletonList((PushMessage) data);
			} else if (data instanceof PushMessages) {
				final PushMessages p = (PushMessages) data;
				list = p.list;
				if (list == null || list.isEmpty()) {
					return Collections.emptyList();
				}
			} else {
				return Collections.emptyList();
			}
			// Only the last message in the list moves a timestamp forward, and only the one for
			// that message's type; e.g. a list ending with a group message advances the group time
			// while the peer and broadcast times stay as they were.
			updateTime(list.get(list.size() - 1));
			return list;
		}
		return null;
	}

	/**
	 * Maps a message type to its stored timestamp; a type that is none of broadcast, group or peer
	 * changes nothing.
	 */
	private void updateTime(PushMessage p) {
		if (p == null) {
			return;
		}
		if (p.isType(PushMessage.TYPE_BROADCAST)) {
			setLastBroadcastTime(p.getTypeStamp());
		} else if (p.isType(PushMessage.TYPE_GROUP)) {
			setLastGroupTime(p.getTypeStamp());
		} else if (p.isType(PushMessage.TYPE_PEER)) {
			setLastPeerTime(p.getTypeStamp());
		}
	}

	@Override
	public Long getLastPeerTime() {
		long last = System.currentTimeMillis() & 0xff;
		// A stored non-empty value replaces the default; Long.valueOf throws NumberFormatException
		// if the stored text is not a number.
		final SysConfig sysc = m_DataSource.getSystemConfig(SysConfig.CLIENT_LAST_PEER);
		if (sysc != null && !Misc.isEmpty(sysc.value)) {
			last = Long.valueOf(sysc.value);
		}
		return last;
	}

	@Override
	public void setLastPeerTime(long timestamp) {
		m_DataSource.setSystemConfig(SysConfig.CLIENT_LAST_PEER, String.valueOf(timestamp));
	}

	@Override
	public Long getLastGroupTime() {
		// With nothing stored, the current time is used, so the first poll sends "now" as the
		// group position.
		long last = System.currentTimeMillis();
		final SysConfig sysc = m_DataSource.getSystemConfig(SysConfig.CLIENT_LAST_GROUP);
		if (sysc != null && !Misc.isEmpty(sysc.value)) {
			last = Long.valueOf(sysc.value);
		}
		return last;
	}

	@Override
	public void setLastGroupTime(long timestamp) {
		m_DataSource.setSystemConfig(SysConfig.CLIENT_LAST_GROUP, String.valueOf(timestamp));
	}

	@Override
	public Long getLastBroadcastTime() {
		// Same pattern as the group time: the current time when nothing is stored.
		long last = System.currentTimeMillis();
		final SysConfig sysc = m_DataSource.getSystemConfig(SysConfig.CLIENT_LAST_BROADCAST);
		if (sysc != null && !Misc.isEmpty(sysc.value)) {
			last = Long.valueOf(sysc.value);
		}
		return last;
	}

	@Override
	public void setLastBroadcastTime(long timestamp) {
		m_DataSource.setSystemConfig(SysConfig.CLIENT_LAST_BROADCAST, String.valueOf(timestamp));
	}

	@Override
	public boolean feedback(String content, String phone) {
		// The phone argument is sent under the "mail" parameter name; only the success flag is
		// returned.
		Response res = m_DataSource.getInvoker().invoke("feedback", Parameter.valueOf("content", content), Parameter.valueOf("mail", phone));
		return res.isSuccess();
	}

	@Override
	public List<SystemMessage> getLocalPushes() {
		// System messages are read straight from their persister, newest send_time first; nothing
		// is fetched from the server here.
		return AbstractResultPage.toList(m_DataSource.getPersister(SystemMessage.class).search(
				"1=1 ORDER BY send_time DESC"), -1);
	}

	@Override
	public Long getLastPushTime() {
		// Zero is the value when no push time is stored; getLastReplyTime below follows the same
		// rule.
		long last = 0;
		final SysConfig sysc = m_DataSource.getSystemConfig(SysConfig.CLIENT_LAST_PUSHTIME);
		if (sysc != null && !Misc.isEmpty(sysc.value)) {
			last = Long.valueOf(sysc.value);
		}
		return last;
	}

	@Override
	public void setLastPushTime(long timestamp) {
		m_DataSource.setSystemConfig(SysConfig.CLIENT_LAST_PUSHTIME, String.valueOf(timestamp));
	}

	@Override
	public Long getLastReplyTime() {
		long last = 0;
		final SysConfig sysc = m_DataSource.getSystemConfig(SysConfig.CLIENT_LAST_REPLYTIME);
		if (sysc != null && !Misc.isEmpty(sysc.value)) {
			last = Long.valueOf(sysc.value);
		}
		return last;
	}

	@Override
	public void setLastReplyTime(long timestamp) {
		m_DataSource.setSystemConfig(SysConfig.CLIENT_LAST_REPLYTIME, String.valueOf(timestamp));
	}

	@Override
	public void savePasseger(String name, String mobile) {
		// 每次下单后，该联系人需要放在首位，超出限制需要移除最后一个常用联系人
		final List<Passeger> list = getPassegers();
		boolean isExist = false;
		// The list comes from getPassegers, which may also delete a stored contact. Contacts are
		// matched by name only: a match gets the new mobile if it differs, then a fresh timestamp
		// and a save, which moves it to the front of the timestamp-ordered list, and the method
		// returns.
		for (Passeger p : list) {
			if (p.getName().equals(name)) {
				if (!p.getMobile().equals(mobile)) {
					p.setMobile(mobile);
				}
				p.markTimestamp();
				p.flush();
				return;
			}
		}
		if (isExist) {
			return;
		}
		// A new name gets an id from the persister's getNewId and is stamped and saved, so it
		// becomes the most recent contact.
		final Passeger pg = new Passeger(m_Di, m_Di.psPasseger.getNewId().getId(), name, mobile);
		pg.markTimestamp();
		pg.flush();
	}

	@Override
	public List<Passeger> getPassegers() {
		// Contacts come back with the newest timestamp first.
		final List<Passeger> list = AbstractResultPage.toList(m_Di.psPasseger.search("1=1 ORDER BY timestamp DESC"), -1);
		// Reading also trims storage: with five or more stored, the entry at index 4, the fifth
		// most recent, is removed from the persister, one entry per call; the returned list was
		// read before that removal.
		if (list.size() >= 5) {
			m_Di.psPasseger.remove(list.get(4).getPersistenceId());
		}
		return list;
	}

	@Override
	public Date getLastPriMsgDate() {
		// A stored value of 0 and a missing entry both yield null instead of an epoch date.
		long last = 0;
		final SysConfig sysc = m_DataSource.getSystemConfig(SysConfig.CLIENT_LAST_ADDMSGTIME);
		if (sysc != null && !Misc.isEmpty(sysc.value)) {
			last = Long.valueOf(sysc.value);
		}
		return last > 0 ? new Date(last) : null;
	}

	@Override
	public Date getLastPuvMsgDate() {
		long last = 0;
		final SysConfig sysc = m_DataSource.getSystemConfig(SysConfig.CLIENT_LAST_ALLMSGTIME);
		if (sysc != null && !Misc.isEmpty(sysc.value)) {
			last = Long.valueOf(sysc.value);
		}
		return last > 0 ? new Date(last) : null;
	}

	@Override
	public void setLastPriMsgDate(Date date) {
		// date must not be null, because its getTime is called directly; the time is stored in
		// milliseconds.
		m_DataSource.setSystemConfig(SysConfig.CLIENT_LAST_ADDMSGTIME, String.valueOf(date.getTime()));
	}

	@Override
	public void setLastPuvMsgDate(Date date) {
		m_DataSource.setSystemConfig(SysConfig.CLIENT_LAST_ALLMSGTIME, String.valueOf(date.getTime()));
	}

	/**
	 * 从数据库加载意见反馈记录
	 * 
	 * @param type 0 公共反馈;1 个人反馈
	 */
	@Override
	public List<StationMessage> searchMessageLocal(int type) {
		// All station messages are loaded newest create_time first, then filtered in memory when
		// type is 1.
		final List<StationMessage> list = AbstractResultPage.toList(m_Di.psStationMessage.search("1=1 ORDER BY create_time DESC"), -1);
		if (1 == type && list.size() > 0) {// 个人反馈就需要按设备权限进行过滤
			final List<StationMessage> filterList = new ArrayList<StationMessage>();
			for (StationMessage sm : list) {
				// Personal message ids contain the device id, since pushMsgToFeedback builds them
				// as reference plus "-" plus device id; e.g. reference "42" on device "D1" gives
				// "42-D1", which this contains test keeps.
				if (sm.getPersistenceId().getId().contains(m_DataSource.getDeviceId())) {
					filterList.add(sm);
				}
			}
			return filterList;
		}
		return list;
	}

	/**
	 * 获取个人反馈留言
	 */
	@Override
	public List<StationMessage> searchPriMessage() {
		// The stored personal-message date is sent as "last", or null if it was never set; this
		// method does not advance it, and createMessage does.
		Response res = m_DataSource.getInvoker().invoke("searchPriMessage", Parameter.valueOf("last", this.getLastPriMsgDate()));
		if (res.isSuccess()) {
			// Each returned message is stamped and saved locally, and the answer always comes from
			// the local store, so stored messages are still returned when the call fails.
			final List<StationMessage> list = (List<StationMessage>) res.getResult();
			if (list != null) {
				for (StationMessage sm : list) {
					sm.markTimestamp();
					sm.flush();
				}
			}
		}
		return searchMessageLocal(1);
	}

	/**
	 * 获取公共反馈留言
	 */
	@Override
	public List<StationMessage> searchPubMessage() {
		Response res = m_DataSource.getInvoker().invoke("searchPubMessage", Parameter.valueOf("last", this.getLastPuvMsgDate()));
		if (res.isSuccess()) {
			final List<StationMessage> list = (List<StationMessage>) res.getResult();
			if (list != null) {
				for (StationMessage sm : list) {
					sm.markTimestamp();
					sm.flush();
				}
				// The public date moves to now only after a non-empty batch has been saved; an
				// empty reply leaves it unchanged.
				if (list.size() > 0)
					setLastPuvMsgDate(new Date());
			}
		}
		return searchMessageLocal(0);
	}

	/**
	 * 创建一条个人留言反馈
	 * 
	 * @param content 留言内容
	 * @param phone 当前乘车用户的电话(手机)
	 */
	@Override
	public StationMessage createMessage(String content, String phone) {
		// The personal date is set before the remote call, so it changes even if creation then
		// fails.
		setLastPriMsgDate(new Date());// 创建俺更新留言获取时间,以便下次获取个人留言辅助时间,因为创建个人留言时必定更新了
		Response res = m_DataSource.getInvoker().invoke("createMessage", Parameter.valueOf("content", content), Parameter.valueOf("phone", phone));
		if (res.isSuccess()) {
			// A created message is saved locally and returned; a failed call or a null result
			// gives null.
			final StationMessage sm = (StationMessage) res.getResult();
			if (sm != null) {
				sm.markTimestamp();
				sm.flush();
				return sm;
			}
		}
		return null;
	}

	/**
	 * 实时获取某个反馈信息
	 * 
	 * @param fbId 留言id
	 */
	@Override
	public StationMessage loadStationMsg(String fbId) {
		// Fetches one message by id from the server and, if found, saves it locally before
		// returning it; otherwise null. pushMsgToFeedback relies on this when no local row exists.
		Response res = m_DataSource.getInvoker().invoke("getFeedBack", Parameter.valueOf("fid", fbId));
		if (res.isSuccess()) {
			final StationMessage sm = (StationMessage) res.getResult();
			if (sm != null) {
				sm.markTimestamp();
				sm.flush();
				return sm;
			}
		}
		return null;
	}

	/**
	 * 系统服务接口
	 * 
	 */
	class SystemDiImpl implements SystemDi {

		/**
		 * Reminder persister, used by cancelAwoker and getAwokers.
		 */
		Persister<Awoker> psAwoker;

		/**
		 * Frequent-contact persister, read and trimmed by getPassegers and used by savePasseger
		 * for new ids.
		 */
		Persister<Passeger> psPasseger;

		/**
		 * Feedback message persister, searched by searchMessageLocal.
		 */
		Persister<StationMessage> psStationMessage;

		/**
		 * Station record persister, read by getPStationBelong with the id kept in config.
		 */
		Persister<PassengerStation> psPsStation;

		Persister<PushMessage> psPushMessage;

		SystemDiImpl() {
			// Each createPersister call pairs an entity class with its mapper; the system message
			// persister is not kept in a field and is reached later through
			// m_DataSource.getPersister.
			psAwoker = m_DataSource.createPersister(Awoker.class, new MapperAwoker());
			psPasseger = m_DataSource.createPersister(Passeger.class, new MapperPasseger());
			psStationMessage = m_DataSource.createPersister(StationMessage.class, new MapperStationMessage());
			psPsStation = m_DataSource.createPersister(PassengerStation.class, new MapperPassengerStation());

			psPushMessage = m_DataSource.createPersister(PushMessage.class, new MapperPushMessage());
			m_DataSource.createPersister(SystemMessage.class, new MapperSystemMessage());

			// Registering by name lets fromMappedList find a mapper from the metadata name carried
			// in serialized data, e.g. "Message" resolves to the StationMessage mapper.
			MapperSet mapperset = m_DataSource.getMappers();
			mapperset.register(mapperset.getMapper(Awoker.class), "Awoker");
			mapperset.register(mapperset.getMapper(StationPush.class), "PushMessage");

			mapperset.register(mapperset.getMapper(PushMessage.class), "PushMessage");
			mapperset.register(mapperset.getMapper(PushMessage.class), "SimpleMessage");
			mapperset.register(new MapperPushMessages(), "PushMessages");
			mapperset.register(mapperset.getMapper(Passeger.class), "Passeger");
			mapperset.register(mapperset.getMapper(StationMessage.class), "Message");
			mapperset.register(mapperset.getMapper(PassengerStation.class), "PassengerStation");
		}

		@SuppressWarnings("unchecked")
		@Override
		public <E extends Persistent> Persister<E> getPersister(Class<E> clazz) {
			// Delegates to the data source; the cast is unchecked because the persister's type
			// parameter cannot be verified at run time.
			return (Persister<E>) m_DataSource.getPersister(clazz);
		}

		@Override
		public Bitmap loadImage(String id) {
			return m_DataSource.getImageFactory().load(id);
		}

	}

	class MapperAwoker implements Mapper<Awoker> {

		@Override
		public void toMapped(Awoker object, Mapped mapped) {
			// The keys written here are the same names that getMetadata declares and fromMapped
			// reads back.
			mapped.put("id", Variant.valueOf(object.getPersistenceId().getId()));
			mapped.put("departtime", Variant.valueOf(object.getDepetTime()));
			mapped.put("stationinfo", Variant.valueOf(object.getStationInfo()));
			mapped.put("timestamp", Variant.valueOf(object.getTimestamp()));
			mapped.put("toggle", Variant.valueOf(object.getToggle()));
			mapped.put("trigger", Variant.valueOf(object.getTriggerState()));
		}

		@Override
		public Awoker fromMapped(Mapped mapped) {
			// The constructor takes the id, departure and station text; timestamp, toggle and
			// trigger state are restored through setters afterwards.
			final Awoker ak = new Awoker(m_Di, mapped.get("id").getString(), mapped.get("departtime").getDate(), mapped.get("stationinfo")
					.getString());
			ak.setTimestamp(mapped.get("timestamp").getDate());
			ak.setToggle(mapped.get("toggle").getInt());
			ak.setTriggered(mapped.get("trigger").getInt());
			return ak;
		}

		@Override
		public Metadata getMetadata() {
			return Metadata.valueOf(Awoker.class.getSimpleName(), Metaitem.ID_STRING, //
					Metaitem.valueOf(Metatype.DATE, "departtime"),//
					Metaitem.valueOf(Metatype.STRING, "stationinfo"),//
					Metaitem.valueOf(Metatype.INT32, "toggle"),//
					Metaitem.valueOf(Metatype.INT32, "trigger"),//
					Metaitem.valueOf(Metatype.DATE, "timestamp"));
		}

	}

	class MapperPasseger implements Mapper<Passeger> {

		@Override
		public void toMapped(Passeger object, Mapped mapped) {
			mapped.put("id", Variant.valueOf(object.getPersistenceId().getId()));
			mapped.put("name", Variant.valueOf(object.getName()));
			mapped.put("mobile", Variant.valueOf(object.getMobile()));
			mapped.put("timestamp", Variant.valueOf(object.getTimestamp()));
		}

		@Override
		public Passeger fromMapped(Mapped mapped) {
			// Rebuilds the contact from id, name and mobile, then restores its timestamp, which
			// orders contacts in getPassegers.
			final Passeger sp = new Passeger(m_Di, mapped.get("id").getString(), mapped.get("name").getString(), mapped.get("mobile").getString());
			sp.setTimestamp(mapped.get("timestamp").getDate());
			return sp;
		}

		@Override
		public Metadata getMetadata() {
			return Metadata.valueOf(MapperPasseger.class.getSimpleName(), Metaitem.ID_STRING, Metaitem.valueOf(Metatype.STRING, "name"),
					Metaitem.valueOf(Metatype.STRING, "mobile"), Metaitem.valueOf(Metatype.DATE, "timestamp"));
		}

	}

	class MapperStationMessage implements Mapper<StationMessage> {

		@Override
		public void toMapped(StationMessage sm, Mapped mapped) {
			// The reply and reply_time values may be filled later by pushMsgToFeedback when a push
			// carries a reply.
			mapped.put("id", Variant.valueOf(sm.getPersistenceId().getId()));
			mapped.put("content", Variant.valueOf(sm.getContent()));
			mapped.put("reply", Variant.valueOf(sm.getReply()));
			mapped.put("create_time", Variant.valueOf(sm.getCreateTime()));
			mapped.put("reply_time", Variant.valueOf(sm.getReplyTime()));
			mapped.put("timestamp", Variant.valueOf(sm.getTimestamp()));
		}

		@Override
		public StationMessage fromMapped(Mapped mapped) {
			final StationMessage sm = new StationMessage(m_Di, mapped.get("id").getString(), mapped.get("content").getString());
			sm.setReply(mapped.get("reply").getString());
			sm.setCreateTime(mapped.get("create_time").getDate());
			sm.setReplyTime(mapped.get("reply_time").getDate());
			sm.setTimestamp(mapped.get("timestamp").getDate());
			return sm;
		}

		@Override
		public Metadata getMetadata() {
			return Metadata.valueOf(StationMessage.class.getSimpleName(), Metaitem.ID_STRING, //
					Metaitem.valueOf(Metatype.STRING, "reply"),//
					Metaitem.valueOf(Metatype.STRING, "content"),//
					Metaitem.valueOf(Metatype.DATE, "reply_time"),//
					Metaitem.valueOf(Metatype.DATE, "create_time"),//
					Metaitem.valueOf(Metatype.DATE, "timestamp"));
		}
	}

	class MapperPassengerStation implements Mapper<PassengerStation> {

		@Override
		public void toMapped(PassengerStation object, Mapped mapped) {
			// last_edit is the value loadPassengerStation sends to the server as "lasttime".
			mapped.put("id", Variant.valueOf(object.getPersistenceId().getId()));
			mapped.put("description", Variant.valueOf(object.getDescri()));
			mapped.put("last_edit", Variant.valueOf(object.getLastEdit()));
			mapped.put("timestamp", Variant.valueOf(object.getTimestamp()));
		}

		@Override
		public PassengerStation fromMapped(Mapped mapped) {
			final PassengerStation ps = new PassengerStation(m_Di, mapped.get("id").getString());
			ps.setDescri(mapped.get("description").getString());
			ps.setLastEdit(mapped.get("last_edit").getDate());
			ps.setTimestamp(mapped.get("timestamp").getDate());
			return ps;
		}

		@Override
		public Metadata getMetadata() {
			return Metadata.valueOf(PassengerStation.class.getSimpleName(), Metaitem.ID_STRING, //
					Metaitem.valueOf(Metatype.STRING, "description"),//
					Metaitem.valueOf(Metatype.DATE, "last_edit"),//
					Metaitem.valueOf(Metatype.DATE, "timestamp"));
		}

	}

	/**
	 * 客运站推送信息
	 * 
	 */
	class MapperStationPush implements Mapper<StationPush> {
		@Override
		public void toMapped(StationPush object, Mapped mapped) {
			// "type_stamp" holds the message's long stream position, separate from the "timestamp"
			// date.
			mapped.put("id", Variant.valueOf(object.getPersistenceId().getId()));
			mapped.put("subject", Variant.valueOf(object.getSubject()));
			mapped.put("content", Variant.valueOf(object.getContent()));
			mapped.put("type_stamp", Variant.valueOf(object.getTypeStamp()));
			mapped.put("send_time", Variant.valueOf(object.getReleaseTime()));
			mapped.put("from", Variant.valueOf(object.getSource()));
			mapped.put("type", Variant.valueOf(object.getType()));
			mapped.put("expiry", Variant.valueOf(object.getExpiry()));
			mapped.put("read_sate", Variant.valueOf(object.getReadState()));
			// 客户端备用
			mapped.put("timestamp", Variant.valueOf(object.getTimestamp()));
		}

		@Override
		public StationPush fromMapped(Mapped mapped) {
			final StationPush sp = new StationPush(m_Di, mapped.get("id").getString());
			sp.setSubject(mapped.get("subject").getString());
			sp.setContent(mapped.get("content").getString());
			sp.setTypeStamp(mapped.get("type_stamp").getLong());
			sp.setReleaseTime(mapped.get("send_time").getDate());
			sp.setSource(mapped.get("from").getString());
			sp.setType(mapped.get("type").getInt());
			sp.setExpiry(mapped.get("expiry").getInt());
			sp.setReadState(mapped.get("read_sate").getInt());
			sp.setTimestamp(mapped.get("timestamp").getDate());

			return sp;
		}

		@Override
		public Metadata getMetadata() {
			return Metadata.valueOf(Awoker.class.getSimpleName(), Metaitem.ID_STRING, //
					Metaitem.valueOf(Metatype.STRING, "subject"),//
					Metaitem.valueOf(Metatype.STRING, "content"),//
					Metaitem.valueOf(Metatype.STRING, "send_time"),//
					Metaitem.valueOf(Metatype.INT64, "type_stamp"),//
					Metaitem.valueOf(Metatype.STRING, "from"),//
					Metaitem.valueOf(Metatype.INT32, "type"),//
					Metaitem.valueOf(Metatype.INT32, "expiry"),//
					Metaitem.valueOf(Metatype.INT32, "read_sate"),//
					Metaitem.valueOf(Metatype.DATE, "timestamp"));
		}
	}

	class MapperSystemMessage implements Mapper<SystemMessage> {
		@Override
		public void toMapped(SystemMessage object, Mapped mapped) {
			// The "timestamp" column of a system message holds the type stamp as a long, not a
			// save time; fromMapped reads it back through setTypeStamp.
			mapped.put("id", Variant.valueOf(object.getPersistenceId().getId()));
			mapped.put("title", Variant.valueOf(object.getTitle()));
			mapped.put("expiry", Variant.valueOf(object.getExpiry()));
			mapped.put("from", Variant.valueOf(object.getFrom()));
			mapped.put("reference", Variant.valueOf(object.getReference()));
			mapped.put("send_time", Variant.valueOf(object.getSendTime()));
			mapped.put("subject", Variant.valueOf(object.getSubject()));
			mapped.put("timestamp", Variant.valueOf(object.getTypeStamp()));
			mapped.put("type", Variant.valueOf(object.getType()));
			mapped.put("readed", Variant.valueOf(object.getReaded()));
			mapped.put("opened", Variant.valueOf(object.getOpened()));
		}

		@Override
		public SystemMessage fromMapped(Mapped mapped) {
			final SystemMessage pm = new SystemMessage(m_Di, mapped.get("id").getString());
			pm.setTitle(mapped.get("title").getString());
			pm.setExpiry(mapped.get("expiry").getInt());
			pm.setFrom(mapped.get("from").getString());
			pm.setReference(mapped.get("reference").getString());
			pm.setSendTime(mapped.get("send_time").getDate());
			pm.setSubject(mapped.get("subject").getString());
			pm.setTypeStamp(mapped.get("timestamp").getLong());
			pm.setType(mapped.get("type").getInt());

			pm.setReaded(mapped.get("readed").getInt());
			pm.setOpened(mapped.get("opened").getInt());
			return pm;
		}

		@Override
		public Metadata getMetadata() {
			// Metadata here is built from the class itself rather than from a simple-name string.
			return Metadata.valueOf(SystemMessage.class, Metaitem.ID_STRING, //
					Metaitem.valueOf(Metatype.STRING, "title"),//
					Metaitem.valueOf(Metatype.INT32, "expiry"),//
					Metaitem.valueOf(Metatype.STRING, "from"),//
					Metaitem.valueOf(Metatype.STRING, "reference"),//
					Metaitem.valueOf(Metatype.DATE, "send_time"),//
					Metaitem.valueOf(Metatype.STRING, "subject"),//
					Metaitem.valueOf(Metatype.INT64, "timestamp"),//
					Metaitem.valueOf(Metatype.INT32, "type"),//
					Metaitem.valueOf(Metatype.INT32, "readed"),//
					Metaitem.valueOf(Metatype.INT32, "opened")//
			);
		}
	}

	class MapperPushMessage implements Mapper<PushMessage> {

		@Override
		public void toMapped(PushMessage object, Mapped mapped) {
		}

		@Override
		public PushMessage fromMapped(Mapped mapped) {
			// Push messages are built only from mapped data; the "timestamp" key carries the type
			// stamp that updateTime later stores as a poll position.
			final PushMessage info = new PushMessage(m_Di, mapped.get("id").getString());
			info.setContent(mapped.get("content").getString());
			info.setExpiry(mapped.get("expiry").getInt());
			info.setFrom(mapped.get("from").getString());
			info.setReference(mapped.get("reference").getString());
			info.setSendTime(mapped.get("sendTime").getDate());
			info.setSubject(mapped.get("subject").getString());
			info.setTypeStamp(mapped.get("timestamp").getLong());
			info.setType(mapped.get("type").getInt());
			return info;
		}

		@Override
		public Metadata getMetadata() {
			return Metadata.valueOf(PushMessage.class, Metaitem.ID_STRING, //
					Metaitem.valueOf(Metatype.STRING, "content"),//
					Metaitem.valueOf(Metatype.INT32, "expiry"),//
					Metaitem.valueOf(Metatype.STRING, "from"),//
					Metaitem.valueOf(Metatype.STRING, "reference"),//
					Metaitem.valueOf(Metatype.DATE, "sendTime"),//
					Metaitem.valueOf(Metatype.STRING, "subject"),//
					Metaitem.valueOf(Metatype.INT64, "timestamp"),//
					Metaitem.valueOf(Metatype.INT32, "type"));
		}

	}

	class MapperPushMessages implements Mapper<PushMessages> {

		@Override
		public void toMapped(PushMessages object, Mapped mapped) {
		}

		@Override
		public PushMessages fromMapped(Mapped mapped) {
			final PushMessages pms = new PushMessages();
			final Variant var = mapped.get("list");
			List<PushMessage> ls;
			// The "list" value is either ids, as an id array or string, resolved against the data
			// source's persisters, or an array of serialized objects decoded by fromMappedList.
			if (var.getType() == Metatype.ARRAY_ID || var.getType() == Metatype.STRING) {
				ls = AbstractPersistent.fromIdArray(var.getIdArray(), m_DataSource.getPersisters());
			} else {
				ls = fromMappedList(var.getObject());
			}
			pms.setList(ls);
			return pms;
		}

		@Override
		public Metadata getMetadata() {
			return null;
		}

	}

	/**
	 * 将序列化的映射对象数组转换为对象列表
	 */
	@SuppressWarnings("unchecked")
	<E> List<E> fromMappedList(Object array) {
		// Null or non-array input returns null; poll then treats the null list as empty.
		if (array == null || !array.getClass().isArray()) {
			return null;
		}
		// The cast requires an Object array, and each element must be a Variant wrapping a
		// SerializeMapped, otherwise a ClassCastException is thrown.
		Object[] arr = (Object[]) array;
		List<E> list;
		if (arr.length == 0) {
			// An empty array gives Collections.emptyList(), which callers cannot modify.
			list = Collections.emptyList();
		} else {
			list = new ArrayList<E>(arr.length);
			for (int i = 0; i < arr.length; i++) {
				SerializeMapped sm = (SerializeMapped) ((Variant) arr[i]).getObject();
				// The mapper is chosen by the serialized metadata name, so the names registered in
				// SystemDiImpl decide which entity each element becomes; an unknown name stops the
				// whole conversion with NoSuchElementException.
				Mapper<E> mapper = (Mapper<E>) m_DataSource.getMappers().getMapper(sm.getMetadata().getName());
				if (mapper == null) {
					throw new NoSuchElementException("没有合适的映射器：" + sm.getMetadata());
				}
				E e = mapper.fromMapped(sm);
				list.add(e);
			}
		}
		return list;
	}

	/**
	 * Supplies the invoker, config entries, persisters and mappers for every method and for the
	 * inner classes.
	 */
	DataSource m_DataSource;

	int m_Count = 0;

	/**
	 * Holds the persisters and is handed to every entity built here so that entity can save
	 * itself.
	 */
	SystemDiImpl m_Di;

	// System Configs:

	@Override
	public PassengerStation getPStationBelong() {
		// The config entry stores the station's id, and the record itself is read from the station
		// persister; no entry yields null.
		final SysConfig sys = m_DataSource.getSystemConfig(SysConfig.SYS_CONFIG_STATION);
		return sys != null ? m_Di.psPsStation.get(sys.value) : null;
	}

	/** 加载所属客运站信息 */
	@Override
	public void loadPassengerStation() {
		// The stored station's last edit is sent as "lasttime"; without a stored station it is
		// null.
		final PassengerStation ps = getPStationBelong();
		Date last = null;
		if (ps != null) {
			last = ps.getLastEdit();
		}
		Response res = m_DataSource.getInvoker().invoke("pStation", Parameter.valueOf("lasttime", last), Parameter.UNNOTIFY);
		if (res.isSuccess() && res.getResult() != null) {
			// On a non-null result the station is saved, its id becomes the config entry that
			// getPStationBelong reads, and its icon and title images are downloaded by that id.
			PassengerStation ps1 = (PassengerStation) res.getResult();
			ps1.markTimestamp();
			ps1.flush();
			m_DataSource.setSystemConfig(SysConfig.SYS_CONFIG_STATION, ps1.getPersistenceId().getId());
			//加载图片资料
			m_DataSource.getInvoker().downloadToFile(ps1.getPersistenceId().getId(), PassengerStation.ICON_IMAGE, true);
			m_DataSource.getInvoker().downloadToFile(ps1.getPersistenceId().getId(), PassengerStation.TITLE_IMAGE, true);
		}
	}

	/**
	 * 获取闹铃Uri
	 */
	@Override
	public String getRingUri() {
		final SysConfig sysc = m_DataSource.getSystemConfig(SysConfig.CLIENT_RINGURI);
		// A missing or empty entry gives "" rather than null; getRingname follows the same rule.
		return sysc != null && !Misc.isEmpty(sysc.value) ? String.valueOf(sysc.value) : "";
	}

	@Override
	public void setRingUri(String uri) {
		m_DataSource.setSystemConfig(SysConfig.CLIENT_RINGURI, Misc.toString(uri));
	}

	/**
	 * 获取闹铃名称
	 */
	@Override
	public String getRingname() {
		final SysConfig sysc = m_DataSource.getSystemConfig(SysConfig.CLIENT_RINGNAME);
		return sysc != null && !Misc.isEmpty(sysc.value) ? String.valueOf(sysc.value) : "";
	}

	@Override
	public void setRingname(String name) {
		m_DataSource.setSystemConfig(SysConfig.CLIENT_RINGNAME, String.valueOf(name));
	}

	/**
	 * 将push消息体build成系统消息实体，插入系统消息表中
	 * 
	 * @param pushMsg
	 */
	@Override
	public boolean pushMsgToSystemMsg(PushMessage pushMsg) {

		// Returns true only when a system message is already found by the push message's ordinal;
		// otherwise a new message is built and saved and the result stays false, and any exception
		// also gives false.
		boolean result = false;
		try {
			Persister<SystemMessage> ps = m_DataSource.getPersister(SystemMessage.class);
			SystemMessage sm = ps.get(pushMsg.getPersistenceId().getOrdinal());

			if (sm != null) {
				result = true;
			} else {
				sm = new SystemMessage(m_Di, pushMsg.getPersistenceId().getId());
				// The title takes the push content and the subject takes the reference; for a
				// feedback reply the title becomes a fixed text and the reference takes the
				// content instead.
				sm.setTitle(pushMsg.getContent());
				sm.setSubject(pushMsg.getReference());
				sm.setSendTime(pushMsg.getSendTime());
				sm.setReference(pushMsg.getReference());
				sm.setFrom(pushMsg.getFrom());
				sm.setReaded(0);
				sm.setType(pushMsg.getTypeItem().id);
				//意见反馈回复
				if (sm.isType(PushMessage.TYPE_FEEDBACK_RELPY.id)) {
					sm.setTitle("反馈回复~");
					sm.setReference(pushMsg.getContent());
				}
				sm.markTimestamp();
				sm.flush();
			}
		} catch (Exception e) {

		}
		return result;
	}

	/**
	 * 检查某条推送专业留言数据库，并更新
	 * 
	 * @param pushMsg
	 */
	@Override
	public boolean pushMsgToFeedback(PushMessage pushMsg) {
		boolean result;
		try {
			result = true;
			// Builds the local message id, e.g. reference "42" with device id "D1" gives "42-D1",
			// the same form searchMessageLocal filters on.
			String fid = pushMsg.getReference() + "-" + m_DataSource.getDeviceId();
			Persister<StationMessage> ps = m_DataSource.getPersister(StationMessage.class);
			StationMessage sm = ps.get(fid);//数据库是否存在该留言,如果不存在就实时获取一次。
			// An existing local row ends with true and no change. A missing one is fetched by
			// reference, and the push content and send time fill the reply and reply time only
			// where the fetched message lacks them, so a reply already held by the server is kept.
			if (sm == null) {
				sm = loadStationMsg(pushMsg.getReference());
				if (sm != null) {
					if (Misc.isEmpty(sm.getReply())) {
						sm.setReply(pushMsg.getContent());
					}
					if (sm.getReplyTime() == null) {
						sm.setReplyTime(pushMsg.getSendTime());
					}
					sm.markTimestamp();
					sm.flush();
				} else {
					result = false;// sm为空,就认为它一个特别的通知消息,实在不知道怎么补救
				}
			}
		} catch (Exception e) {
			// Any exception during lookup or save gives false.
			result = false;
		}
		return result;
	}

	@Override
	public boolean statActvation(String point) {
		// The "act_version" entry records the app version last reported; type 1 means no entry
		// exists, and type 2 means the entry differs from the current version.
		SysConfig actVersion = m_DataSource.getSystemConfig("act_version");
		String version = m_DataSource.getVersion();

		int type = 0;// 1 首次安装激活 2 首次更新激活
		if (actVersion == null) {
			type = 1;
		} else if (actVersion != null && !actVersion.value.equals(version)) {
			type = 2;
		}

		if (type > 0) {// 则进行激活操作
			Response ret = null;
			if (1 == type) {
				// Type 1 reports only the point; type 2 also sends the previously recorded
				// version.
				ret = m_DataSource.getInvoker().upgrade("pmpAppActvation", Parameter.valueOf("point", point), Parameter.UNNOTIFY);
			} else if (2 == type) {
				ret = m_DataSource.getInvoker().upgrade("pmpAppUpdate", Parameter.valueOf("version", actVersion.value),
						Parameter.valueOf("point", point), Parameter.UNNOTIFY);
			}
			// The version is recorded only after a successful call, so a failed report is
			// attempted again on the next call; the method returns true in every case.
			if (ret != null && ret.isSuccess()) {
				m_DataSource.setSystemConfig("act_version", Misc.toString(m_DataSource.getVersion()));
			}
		}
		return true;
	}

	@Override
	public boolean hasStatActivation() {

		boolean result = false;
		// True only when the recorded version equals the current one, ignoring case; a missing
		// entry gives false.
		SysConfig actVersion = m_DataSource.getSystemConfig("act_version");
		if (actVersion != null) {
			String version = m_DataSource.getVersion();
			if (version.equalsIgnoreCase(actVersion.value)) {
				result = true;
			}
		}
		return result;
	}

	@Override
	public int getSysLockLimit() {
		PassengerStation ps = getPStationBelong();
		// Five applies when there is no station or its limit is zero or negative; e.g. a limit of
		// 3 gives 3, and 0 gives 5.
		return ps != null && ps.getLockLimit() > 0 ? ps.getLockLimit() : 5;
	}

}
