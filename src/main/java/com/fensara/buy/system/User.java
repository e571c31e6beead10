/*
 * Persistent user account holding name, number, phone, passcode, role and a date. The (id, di)
 * constructor passes false to the base. The (di, id, loginName) constructor passes true, converts
 * the given id to the User type with changeType, stores the login name and flags an update. Only
 * setName and setDate call markUpdate; the other setters just assign.
 */
package com.fensara.buy.system;

import com.norsato.tern.UniteId;
import com.norsato.tern.ext.AbstractPersistent;

import java.util.Date;

public class User extends AbstractPersistent<SystemDi> {
	public static final String NEED_TRANS_PASS = "1";
	public static final String NOT_TRANS_PASS = "0";

	private Date m_Date;
	private String m_Name;
	private String m_Number;
	private String m_Phone;
	private String m_Passcode;
	private int m_Role;

	public User(String id, SystemDi di) {
		super(di, id, false);
	}

	/**
	 * The result of UniteId.valueOf(id) is used without a null check, so an id that valueOf maps
	 * to null makes this constructor throw NullPointerException.
	 */
	public User(SystemDi di, String id, String loginName) {
		super(di, true);
		m_Id = UniteId.valueOf(id).changeType(User.class);
		m_Name = loginName;
		markUpdate();
	}

	public String getName() {
		return m_Name;
	}

	public void setName(String mName) {
		this.m_Name = mName;
		markUpdate();
	}

	public void setDate(Date date) {
		m_Date = date;
		markUpdate();
	}

	public Date getDate() {
		return m_Date;
	}

	public String getNumber() {
		return m_Number;
	}

	public void setNumber(String mNumber) {
		this.m_Number = mNumber;
	}

	public String getPhone() {
		return m_Phone;
	}

	public void setPhone(String mPhone) {
		this.m_Phone = mPhone;
	}

	public String getPasscode() {
		return m_Passcode;
	}

	public void setPasscode(String passcode) {
		this.m_Passcode = passcode;
	}

	public int getRole() {
		return m_Role;
	}

	public void setRole(int role) {
		this.m_Role = role;
	}

	/**
	 * Returns the text of the persistence id, not the user's name.
	 */
	@Override
	public String toString() {
		return getPersistenceId().toString();
	}

}
