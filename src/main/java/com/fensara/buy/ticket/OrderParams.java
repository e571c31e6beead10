/*
 * Serializable holder for the inputs of placing an order: coach id, count, seat, type, real name,
 * mobile, address, area, city, a transaction id and a take-task flag. Each setter stores its
 * argument unchanged and each getter returns the field, with no validation. Unset fields keep
 * Java's defaults of zero, false or null.
 */
package com.fensara.buy.ticket;

import com.norsato.tern.UniteId;

import java.io.Serializable;

/**
 * Fields are package-private, so classes in com.fensara.buy.ticket can read them directly without the
 * accessors.
 */
public class OrderParams implements Serializable {

	/**
	 * Keeping this value fixed when compatible field changes are made lets older serialized forms
	 * still deserialize; fields absent from the stream are left at their defaults.
	 */
	private static final long serialVersionUID = 1L;
	/**
	 * Serializing this object also serializes the coach id, so UniteId must itself be
	 * Serializable, or writeObject throws NotSerializableException.
	 */
	UniteId m_CoachId;
	int m_Count, m_Seat, m_Type;
	String m_RealName, m_Mobile, m_Address, m_Area, m_City, m_TransId;
	boolean m_TakeTask;

	public void setArea(String area) {
		this.m_Area = area;
	}

	public String getArea() {
		return m_Area;
	}

	public UniteId getCoachId() {
		return m_CoachId;
	}

	public void setCoachId(UniteId coachId) {
		m_CoachId = coachId;
	}

	public String getRealName() {
		return m_RealName;
	}

	public void setRealName(String realName) {
		m_RealName = realName;
	}

	public String getMobile() {
		return m_Mobile;
	}

	public void setMobile(String mobile) {
		m_Mobile = mobile;
	}

	public int getSeat() {
		return m_Seat;
	}

	public void setSeat(int seat) {
		m_Seat = seat;
	}

	public boolean getTakeTask() {
		return m_TakeTask;
	}

	public void setTakeTask(boolean takeTask) {
		m_TakeTask = takeTask;
	}

	public String getAddress() {
		return m_Address;
	}

	public void setAddress(String address) {
		m_Address = address;
	}

	public int getCount() {
		return m_Count;
	}

	public void setCount(int count) {
		m_Count = count;
	}

	public int getType() {
		return m_Type;
	}

	public void setType(int m_Type) {
		this.m_Type = m_Type;
	}

	public void setCity(String city) {
		this.m_City = city;
	}

	public String getCity() {
		return m_City;
	}

	public void setTransId(String tId) {
		this.m_TransId = tId;
	}

	public String getTransId() {
		return m_TransId;
	}

}
