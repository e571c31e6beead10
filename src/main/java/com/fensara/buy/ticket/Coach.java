/*
 * Persistent coach run holding name, route, start, end and destination, departure time, fee, seat
 * count, remaining seats, a purchase flag and a state code. The state code is looked up in
 * COACH_STATE_ALL to get a labelled NameItem, with an unknown item of id -1 as the fallback.
 * isCanBuy treats only 1 as buyable. The setters only assign. markTimestamp stamps the current
 * time and calls markPersistent, then markUpdate.
 */
package com.fensara.buy.ticket;

import com.norsato.tern.NameItem;
import com.norsato.tern.ext.AbstractPersistent;
import com.norsato.tern.util.Misc;

import java.util.Date;

public class Coach extends AbstractPersistent<TicketDi> {

	public static final int OPTION_CANCEL_SENDOFF = 1;
	public static final int OPTION_SEND_OFF = 2;
	private String m_Name, m_Dest;
	private double m_Fee;
	private Date m_DepTime;
	private int m_SeatNum, m_State, m_Remainder, m_CanBuy;
	private Date m_Timestamp;
	private String m_Start, m_End, m_Number;
	private String m_Route;
	public static final NameItem COACH_STATE_SALE = new NameItem("可售", 1);
	public static final NameItem COACH_STATE_STOP = new NameItem("停班", 2);
	public static final NameItem COACH_STATE_CHECK = new NameItem("正在检票", 3);
	public static final NameItem COACH_STATE_DEPART = new NameItem("已发车", 4);
	/**
	 * Both state lookups search only this array, so a state id left out of it is reported as the
	 * unknown item. Ids 1 to 4 each appear once, listed in the order 2, 3, 1, 4.
	 */
	public static final NameItem[] COACH_STATE_ALL = { COACH_STATE_STOP,COACH_STATE_CHECK, COACH_STATE_SALE, COACH_STATE_DEPART };

	public Coach(String id, TicketDi di) {
		super(di, id, false);
	}

	public String getName() {
		return m_Name;
	}

	public void setName(String name) {
		m_Name = name;
	}

	public String getDest() {
		return m_Dest;
	}

	public void setDest(String dest) {
		m_Dest = dest;
	}

	public Date getDepTime() {
		return m_DepTime;
	}

	public void setDepTime(Date depTime) {
		m_DepTime = depTime;
	}

	public double getFee() {
		return m_Fee;
	}

	public void setFee(double fee) {
		m_Fee = fee;
	}

	public int getSeatNum() {
		return m_SeatNum;
	}

	public void setSeatNum(int seatNum) {
		m_SeatNum = seatNum;
	}

	public void markTimestamp() {
		m_Timestamp = new Date();
		markPersistent();
		markUpdate();
	}

	public Date getTimestamp() {
		return m_Timestamp;
	}

	public void setTimestamp(Date timestamp) {
		this.m_Timestamp = timestamp;
	}

	public String getStart() {
		return m_Start;
	}

	public void setStart(String start) {
		this.m_Start = start;
	}

	public String getEnd() {
		return m_End;
	}

	public void setEnd(String end) {
		this.m_End = end;
	}

	public int getState() {
		return m_State;
	}

	public void setState(int state) {
		this.m_State = state;
	}

	public String getNumber() {
		return m_Number;
	}

	public void setNumber(String number) {
		this.m_Number = number;
	}

	public void setRemainder(int remainder) {
		this.m_Remainder = remainder;
	}

	public int getRemainder() {
		return m_Remainder;
	}

	public String getRoute() {
		return m_Route;
	}

	public void setRoute(String route) {
		this.m_Route = route;
	}

	/**
	 * Joins m_Start and m_Dest (not m_End) with " 到 "; for example, start A and dest B give "A 到
	 * B". If either field is empty by Misc.isEmpty, it returns "".
	 */
	public String getCoachSubject() {
		return !Misc.isEmpty(m_Start) && !Misc.isEmpty(m_Dest) ? (m_Start + " 到 " + m_Dest) : "";
	}

	/**
	 * For example, state 3 gives the 正在检票 item, while the default state 0 gives a freshly created
	 * unknown item with id -1. Because each unknown result is a new object, compare results by id,
	 * not by reference.
	 */
	public NameItem getCoachState() {
		NameItem item = NameItem.findById(m_State, COACH_STATE_ALL);
		if (item == null)
			item = new NameItem("未知", -1);
		return item;
	}
	
	/**
	 * Static version of getCoachState for a raw state code, with the same unknown fallback of id
	 * -1.
	 */
	public static NameItem getCocahState(int state) {
		NameItem item = NameItem.findById(state, COACH_STATE_ALL);
		if (item == null)
			item = new NameItem("未知", -1);
		return item;
	}
	
	/**
	 * Compares ids only; a null argument returns false instead of throwing.
	 */
	public boolean isState(NameItem state) {
		return state != null && state.id == m_State;
	}

	public void setCanBuy(int m_CanBuy) {
		this.m_CanBuy = m_CanBuy;
	}

	public int getCanBuy() {
		return m_CanBuy;
	}

	public boolean isCanBuy() {
		return m_CanBuy == 1;
	}

}
