/*
 * Holds one coach seat as a persistent record tied to TicketDi: its seat number, an int state, the
 * passenger's name and mobile, a take-task flag and a timestamp. Callers read and write these
 * through plain accessors. markTimestamp is the one method that also touches the persistence base:
 * it stamps the time and then flags the record through two base-class calls.
 */
package com.fensara.buy.ticket;

import com.norsato.tern.NameItem;
import com.norsato.tern.ext.AbstractPersistent;

import java.util.Date;

public class Seat extends AbstractPersistent<TicketDi> {

	/**
	 * Takes the id before the di, unlike the id constructors of the other ticket entities, and
	 * forwards both to the same base constructor.
	 */
	public Seat(String id, TicketDi di) {
		super(di, id, false);
	}

	/**
	 * Builds a seat without an id.
	 */
	public Seat(TicketDi di) {
		super(di, false);
	}

	/**
	 * Sets the timestamp to the current time first, and only then calls the base class's
	 * markPersistent and markUpdate.
	 */
	public void markTimestamp() {
		m_Timestamp = new Date();
		markPersistent();
		markUpdate();
	}

	public Date getTimestamp() {
		return m_Timestamp;
	}

	public void setTimestamp(Date mTimestamp) {
		this.m_Timestamp = mTimestamp;
	}

	private Date m_Timestamp;

	/**
	 * Int state codes. SEAT_ALL is an alias of SEAT_UNCHECKED, so both equal -1.
	 */
	public final static int SEAT_DEFAULT = 0;
	public final static int SEAT_HAS_SALED = 1;
	public final static int SEAT_UNCHECKED = -1;
	public final static int SEAT_ALL = SEAT_UNCHECKED;
	/**
	 * Each named state pairs a display label with a code; the codes 17 to 21 are separate from the
	 * int constants above.
	 */
	public final static NameItem SEAT_STATE_EMPTY = new NameItem("可售", 17);
	public final static NameItem SEAT_STATE_LOCK = new NameItem("锁位中", 18);
	public final static NameItem SEAT_STATE_SALE = new NameItem("已售出", 19);
	public final static NameItem SEAT_STATE_CHECK = new NameItem("已检票", 20);
	public final static NameItem SEAT_STATE_TIMEOUT = new NameItem("过期", 21);
	/**
	 * Puts TIMEOUT before CHECK, which is not the declaration order, so any loop over this array
	 * sees that order.
	 */
	public final static NameItem[] SEAT_STATE_ALL = { SEAT_STATE_EMPTY,
			SEAT_STATE_LOCK, SEAT_STATE_SALE, SEAT_STATE_TIMEOUT,
			SEAT_STATE_CHECK };

	public int getState() {
		return m_State;
	}

	public void setState(int state) {
		this.m_State = state;
	}

	/**
	 * 获取座位状态名
	 */
	public String getStateName() {
		return null;
	}

	public int getNumber() {
		return m_Number;
	}

	public void setNumber(int number) {
		this.m_Number = number;
	}

	public String getPassenger() {
		return m_Passenger;
	}

	public void setPassenger(String passenger) {
		this.m_Passenger = passenger;
	}

	public String getMobile() {
		return m_Mobile;
	}

	public void setMobile(String mobile) {
		this.m_Mobile = mobile;
	}

	/**
	 * 座位对应的取票任务
	 */
	public int getTakeTask() {
		return m_TakeTask;
	}

	/**
	 * 座位对应的取票任务
	 */
	public void setTakeTask(int taketask) {
		this.m_TakeTask = taketask;
	}

	/**
	 * True only when the flag is exactly 1; 0, -1 or any other value counts as no take task.
	 */
	public boolean hasTakeTask() {
		return 1 == m_TakeTask;
	}

	/**
	 * 状态
	 */
	private int m_State;

	/**
	 * 座位号
	 */
	private int m_Number;

	/**
	 * 乘客
	 */
	private String m_Passenger;

	/**
	 * 乘客电话
	 **/
	private String m_Mobile;

	/** 取票任务标记 **/
	private int m_TakeTask;
}
