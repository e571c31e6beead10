/*
 * Persistent system message with subject, title, sender, reference, send time, type, expiry, and
 * read and opened flags stored as ints where 1 means set. beReadded and beOpened set their flag to
 * 1 and then call markTimestamp. markTimestamp stamps the current time, then calls markPersistent
 * and markUpdate; the plain setters do neither. getFrom decodes the stored sender through UniteId,
 * and isHttpLink checks whether the reference starts with the http scheme.
 */
package com.fensara.buy.system;

import com.norsato.tern.UniteId;
import com.norsato.tern.ext.AbstractPersistent;
import com.norsato.tern.util.Misc;

import java.util.Date;

public class SystemMessage extends AbstractPersistent<SystemDi> {

	private String m_Subject, m_From, m_Reference, m_Title;
	private Date m_SendTime, m_Timestamp;
	private int m_Readed, m_Type, m_Expiry, m_Opened;
	private long m_TypeStamp;

	public SystemMessage(SystemDi di, String id) {
		super(di, id);
	}

	public String getSubject() {
		return m_Subject;
	}

	public void setSubject(String subject) {
		m_Subject = subject;
	}

	public String getTitle() {
		return m_Title;
	}

	public void setTitle(String m_Title) {
		this.m_Title = m_Title;
	}

	public Date getSendTime() {
		return m_SendTime;
	}

	public void setSendTime(Date sendTime) {
		m_SendTime = sendTime;
	}

	public int getReaded() {
		return m_Readed;
	}

	public void setReaded(int readed) {
		m_Readed = readed;
	}

	/**
	 * If the stored sender parses to a UniteId and isDeclareType holds, this returns the id's
	 * ordinal. Otherwise, including when valueOf returns null, it returns the raw stored string.
	 */
	public String getFrom() {
		final UniteId uid = UniteId.valueOf(m_From);
		return uid != null && uid.isDeclareType() ? uid.getOrdinal() : m_From;
	}

	public void setFrom(String from) {
		m_From = from;
	}

	public int getType() {
		return m_Type;
	}

	public void setType(int type) {
		m_Type = type;
	}

	public String getReference() {
		return m_Reference;
	}

	public void setReference(String reference) {
		this.m_Reference = reference;
	}

	public long getTypeStamp() {
		return m_TypeStamp;
	}

	public void setTypeStamp(long typeStamp) {
		m_TypeStamp = typeStamp;
	}

	public int getExpiry() {
		return m_Expiry;
	}

	public void setExpiry(int expiry) {
		m_Expiry = expiry;
	}

	public boolean isType(int type) {
		return type == m_Type;
	}

	public void markTimestamp() {
		m_Timestamp = new Date();

		markPersistent();
		markUpdate();
	}

	public boolean hasRead() {
		return 1 == m_Readed;
	}

	public void beReadded() {
		m_Readed = 1;
		markTimestamp();
	}

	public boolean isHttpLink() {
		return !Misc.isEmpty(m_Reference) && m_Reference.indexOf("http://") == 0;
	}
	
	public void setOpened(int opened) {
		m_Opened = opened;
	}

	public int getOpened() {
		return m_Opened;
	}
	
	public boolean isOpened() {
		return 1 == m_Opened;
	}
	
	public void beOpened() {
		m_Opened = 1;
		markTimestamp();
	}

}
