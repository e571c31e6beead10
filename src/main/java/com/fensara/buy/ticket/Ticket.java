/*
 * Persistent ticket record. It holds a text state, a sales channel, the taker's name, ID card and
 * mobile, a seat number, who checked it and its int check state, and the coach it belongs to.
 * Everything is read and written through plain accessors.
 */
package com.fensara.buy.ticket;

import com.norsato.tern.ext.AbstractPersistent;

public class Ticket extends AbstractPersistent<TicketDi> {

	/**
	 * Builds a ticket without an id; the next constructor attaches an existing id.
	 */
	public Ticket(TicketDi di) {
		super(di, false);
	}

	public Ticket(TicketDi di, String id) {
		super(di, id, false);
	}

	/**
	 * Int result codes 1 to 3. The state field below is a String, so these values are never stored
	 * in it directly.
	 */
	public final static int TICKET_FALE = 1;
	public final static int TICKET_SUCC = 2;
	public final static int TICKET_INVALID = 3;

	public String getState() {
		return m_State;
	}

	public void setState(String mState) {
		this.m_State = mState;
	}

	public String getChannel() {
		return m_Channel;
	}

	public void setChannel(String channel) {
		m_Channel = channel;
	}

	public String getTakerName() {
		return m_TakerName;
	}

	public void setTakerName(String mTakerName) {
		this.m_TakerName = mTakerName;
	}

	public String getTakerIDCard() {
		return m_TakerIDCard;
	}

	public void setTakerIDCard(String mTakerIDCard) {
		this.m_TakerIDCard = mTakerIDCard;
	}

	public String getTakerMobile() {
		return m_TakerMobile;
	}

	public void setTakerMobile(String mTakerMobile) {
		this.m_TakerMobile = mTakerMobile;
	}

	public int getSeatNum() {
		return m_SeatNum;
	}

	public void setSeatNum(int mSeatNum) {
		this.m_SeatNum = mSeatNum;
	}

	public String getCheckUser() {
		return m_CheckUser;
	}

	public void setCheckUser(String checkUser) {
		m_CheckUser = checkUser;
	}

	public void setCheckState(int checkState) {
		m_CheckState = checkState;
	}

	public int getCheckState() {
		return m_CheckState;
	}

	public Coach getCoach() {
		return m_Coach;
	}

	public void setCoach(Coach coach) {
		this.m_Coach = coach;
	}

	private String m_State;
	private String m_Channel;
	private String m_TakerName;
	private String m_TakerIDCard;
	private String m_TakerMobile;
	private int m_SeatNum;
	private String m_CheckUser;
	/**
	 * An int check flag kept alongside the name of the user who checked the ticket.
	 */
	private int m_CheckState;
	/**
	 * Held as an object reference, set and read as a whole.
	 */
	private Coach m_Coach;
}
