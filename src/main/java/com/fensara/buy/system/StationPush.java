/*
 * Persistent record of a pushed station notice, stored through the AbstractPersistent base with a
 * SystemDi. It holds subject, content, source, release time, read state, expiry, a type stamp, a
 * type code and a timestamp. isPush, isReply and isGroup compare the type code against the three
 * TYPE_ constants, and only a read state of 1 counts as read. The setters only assign fields.
 * markTimestamp is the one method here that calls markUpdate, so callers change fields first and
 * then call it to stamp and flag the record.
 */
package com.fensara.buy.system;

import com.norsato.tern.ext.AbstractPersistent;

import java.util.Date;

public class StationPush extends AbstractPersistent<SystemDi> {

	/**
	 * These three values are public static but not final, so an assignment anywhere else changes
	 * what isPush, isReply and isGroup match.
	 */
	public static int TYPE_PEER = 80;
	public static int TYPE_BROADCAST = 66;
	public static int TYPE_GROUP = 71;
	private String m_Content, m_Subject, m_Source;
	private Date m_ReleaseTime;
	private int m_ReadState;
	private int m_Expiry;
	private long m_TypeStamp;
	private int m_Type;
	private Date m_Timestamp;

	protected StationPush(SystemDi di) {
		super(di);
	}

	public StationPush(SystemDi di, String id) {
		super(di, id);
	}

	public void setSubject(String subject) {
		m_Subject = subject;
	}

	public String getSubject() {
		return m_Subject;
	}

	public void setContent(String content) {
		m_Content = content;
	}

	public String getContent() {
		return m_Content;
	}

	public void setReleaseTime(Date releaseTime) {
		m_ReleaseTime = releaseTime;
	}

	public Date getReleaseTime() {
		return m_ReleaseTime;
	}

	public void setReadState(int readState) {
		m_ReadState = readState;
	}

	/**
	 * Stores true as 1 and false as 0, which matches hasRead. Any other value set through the int
	 * overload reads as unread.
	 */
	public void setReadState(boolean state) {
		m_ReadState = state ? 1 : 0;
	}

	public int getReadState() {
		return m_ReadState;
	}

	public boolean hasRead() {
		return m_ReadState == 1;
	}

	public void setSource(String source) {
		m_Source = source;
	}

	public String getSource() {
		return m_Source;
	}

	public void setTypeStamp(long typeStamp) {
		m_TypeStamp = typeStamp;
	}

	public long getTypeStamp() {
		return m_TypeStamp;
	}

	public void setType(int type) {
		m_Type = type;
	}

	public int getType() {
		return m_Type;
	}

	public void setExpiry(int expiry) {
		m_Expiry = expiry;
	}

	public int getExpiry() {
		return m_Expiry;
	}

	/**
	 * isPush matches TYPE_BROADCAST (66) and isReply matches TYPE_PEER (80), so the method names
	 * do not mirror the constant names.
	 */
	public boolean isPush() {
		return m_Type == TYPE_BROADCAST;
	}

	public boolean isReply() {
		return m_Type == TYPE_PEER;
	}

	public boolean isGroup() {
		return m_Type == TYPE_GROUP;
	}

	public Date getTimestamp() {
		return m_Timestamp;
	}

	public void setTimestamp(Date timestamp) {
		this.m_Timestamp = timestamp;
	}

	/**
	 * Stamps the current time and then flags the record with markUpdate; unlike
	 * SystemMessage.markTimestamp, it does not call markPersistent.
	 */
	public void markTimestamp() {
		m_Timestamp = new Date();
		markUpdate();
	}

}
