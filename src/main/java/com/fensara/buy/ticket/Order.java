/*
 * Persistent ticket order holding passenger name and mobile, coach number, start, destination and
 * end stations, departure and pay times, price, state code, remaining time and ticket strings. The
 * order number, count, amount and creation time are set only by the public constructor and have no
 * setters. isWaitingPay and hasPay test the state code against the ids of the ORDER_STATE_ items.
 * getFormatTickets parses the e-ticket string into three-part entries. markTimestamp stamps the
 * current time and calls markPersistent, then markUpdate.
 */
package com.fensara.buy.ticket;

import com.norsato.tern.NameItem;
import com.norsato.tern.ext.AbstractPersistent;
import com.norsato.tern.util.Misc;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class Order extends AbstractPersistent<TicketDi> {

	/**
	 * State ids run from 1 to 14 with no gaps, each used once, and ORDER_STATE_ALL lists them in
	 * id order.
	 */
	public static final NameItem ORDER_STATE_NEW = new NameItem("新订单", 1);
	public static final NameItem ORDER_STATE_RESERVERSUCC = new NameItem("预定成功", 2);
	public static final NameItem ORDER_STATE_SUCC = new NameItem("交易完成", 3);
	public static final NameItem ORDER_STATE_CLOSE = new NameItem("已关闭", 4);
	public static final NameItem ORDER_STATE_CANNEL = new NameItem("已取消", 5);
	public static final NameItem ORDER_STATE_WAITTING = new NameItem("等待付款", 6);
	public static final NameItem ORDER_STATE_SHUANGYUE = new NameItem("爽约", 7);
	public static final NameItem ORDER_STATE_PARTSUCC = new NameItem("部分完成", 8);
	public static final NameItem ORDER_STATE_PAYSUCC = new NameItem("支付成功", 9);
	public static final NameItem ORDER_STATE_PAYCONFIRM = new NameItem("支付确认中", 10);
	public static final NameItem ORDER_STATE_PARTREFUND = new NameItem("部分退票", 11);
	public static final NameItem ORDER_STATE_PARTALTER = new NameItem("部分改签", 12);
	public static final NameItem ORDER_STATE_ALTER = new NameItem("已改签", 13);
	public static final NameItem ORDER_STATE_REFUND = new NameItem("已退票", 14);
	public static final NameItem[] ORDER_STATE_ALL = { ORDER_STATE_NEW, ORDER_STATE_RESERVERSUCC, ORDER_STATE_SUCC,
			ORDER_STATE_CLOSE, ORDER_STATE_CANNEL, ORDER_STATE_WAITTING, ORDER_STATE_SHUANGYUE,
			ORDER_STATE_PARTSUCC, ORDER_STATE_PAYSUCC, ORDER_STATE_PAYCONFIRM, ORDER_STATE_PARTREFUND,
			ORDER_STATE_PARTALTER, ORDER_STATE_ALTER, ORDER_STATE_REFUND };

	private String m_PassegerName, m_PassegerMobile, m_CoachNumber, m_StartStation, m_DestStation, m_EndStation,
			m_ETicket, m_TakeAddress, m_Ticket;
	private Date m_DepartTime, m_PayTime;
	private int m_State, m_RemainTime;
	private double m_Price;

	private Date m_Timestamp;

	private Date m_CreateTime;
	private String m_OrderNumber;
	private int m_Count;
	private double m_Amount;

	/**
	 * This constructor takes only the di, so the order number, creation time, count and amount
	 * stay null or zero; no setter exists to fill them afterwards.
	 */
	protected Order(TicketDi di) {
		super(di);
	}

	/**
	 * The four trailing arguments are stored once here and cannot be changed through any method of
	 * this class.
	 */
	public Order(TicketDi di, String id, String orderNumber, int count, double amount, Date createTime) {
		super(di, id);
		m_OrderNumber = orderNumber;
		m_Count = count;
		m_Amount = amount;
		m_CreateTime = createTime;
	}

	public String getOrderNumber() {
		return m_OrderNumber;
	}

	public String getCoachNumber() {
		return m_CoachNumber;
	}

	public void setCoachNumber(String coachNumber) {
		m_CoachNumber = coachNumber;
	}

	public String getStartStation() {
		return m_StartStation;
	}

	public void setStartStation(String startStation) {
		m_StartStation = startStation;
	}

	public String getDestStation() {
		return m_DestStation;
	}

	public void setDestStation(String destStation) {
		m_DestStation = destStation;
	}

	public String getEndStation() {
		return m_EndStation;
	}

	public void setEndStation(String endStation) {
		m_EndStation = endStation;
	}

	public String getPassegerName() {
		return m_PassegerName;
	}

	public void setPassegerName(String passegerName) {
		m_PassegerName = passegerName;
	}

	public String getpassegerMobile() {
		return m_PassegerMobile;
	}

	public void setpassegerMobile(String passegerMobile) {
		m_PassegerMobile = passegerMobile;
	}

	public double getPrice() {
		return m_Price;
	}

	public void setPrice(double price) {
		m_Price = price;
	}

	public double getAmount() {
		return m_Amount;
	}

	public Date getDepartTime() {
		return m_DepartTime;
	}

	public void setDepartTime(Date departTime) {
		m_DepartTime = departTime;
	}

	public String getTakeAddress() {
		return m_TakeAddress;
	}

	public void setTakeAddress(String takeAddress) {
		m_TakeAddress = takeAddress;
	}

	public Date getPayTime() {
		return m_PayTime;
	}

	public void setPayTime(Date payTime) {
		this.m_PayTime = payTime;
	}

	public String getTickets() {
		return m_ETicket;
	}

	public void setETicket(String ticket) {
		this.m_ETicket = ticket;
	}

	public String getETickets() {
		return m_ETicket;
	}

	public void setTicket(String ticket) {
		this.m_Ticket = ticket;
	}

	public int getRemainTime() {
		return m_RemainTime;
	}

	public void setRemainTime(int remainTime) {
		this.m_RemainTime = remainTime;
	}

	public int getCount() {
		return m_Count;
	}

	public int getState() {
		return m_State;
	}

	public void setState(int state) {
		this.m_State = state;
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
		m_Timestamp = timestamp;
	}

	public boolean isWaitingPay() {
		return m_State == ORDER_STATE_WAITTING.id;
	}

	/**
	 * Counts states 3, 9, 11, 12, 13 and 14 as paid: complete, pay success, partial refund,
	 * partial change, changed and refunded. New, reserved, closed, cancelled, waiting for payment,
	 * no-show, partly complete and payment-confirming all return false.
	 */
	public boolean hasPay() {
		return m_State == ORDER_STATE_SUCC.id || m_State == ORDER_STATE_PAYSUCC.id
				|| m_State == ORDER_STATE_PARTREFUND.id || m_State == ORDER_STATE_ALTER.id || m_State == ORDER_STATE_REFUND.id || m_State == ORDER_STATE_PARTALTER.id;
	}

	/**
	 * The address is passed through Misc.toString and trimmed before the emptiness test, so an
	 * address of only spaces gives false.
	 */
	public boolean hasTakeTask() {
		return !Misc.isEmpty(Misc.toString(m_TakeAddress).trim());
	}

	public Date getCreatTime() {
		return m_CreateTime;
	}

	/**
	 * Entries are separated by ";" and each must have exactly three "|"-separated parts. For
	 * example, "a|b|c;d|e" yields one entry {a,b,c}, because "d|e" has two parts and is dropped.
	 * "a|b|" is also dropped, since split discards the trailing empty part and leaves two parts.
	 * If m_ETicket is empty by Misc.isEmpty, the method returns an empty list, never null.
	 */
	public List<String[]> getFormatTickets() {
		List<String[]> tickets = new ArrayList<String[]>();
		if (!Misc.isEmpty(m_ETicket)) {
			String[] arrays = m_ETicket.split(";");
			for (String tic : arrays) {
				if (!Misc.isEmpty(tic)) {
					// The pipe is escaped because split takes a regular expression, where an
					// unescaped | means alternation.
					String[] ticArray = tic.split("\\|");
					if (3 == ticArray.length) {
						tickets.add(new String[] { ticArray[0], ticArray[1], ticArray[2] });
					}
				}
			}
		}
		return tickets;
	}

}
