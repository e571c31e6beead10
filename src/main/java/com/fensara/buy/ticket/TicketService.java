package com.fensara.buy.ticket;

import android.content.Context;

import java.util.Date;
import java.util.List;

/**
 * 车票模块领域服务接口,控制车票模块 主要涉及购票/退票/改票过程
 * 
 */
public interface TicketService {
	/**
	 * 加载公司路线
	 */
	List<Route> loadCompanyRoutes();

	/**
	 * 加载车站数据
	 */
	List<Station> loadStations(Date date, boolean isStart);

	/**
	 * 按关键字加载车站
	 */
	public List<Station> loadStations(String word, boolean isStart);

	/**
	 * 加载车次信息
	 */
	List<Coach> searchCoaches(CoachSearchParams params);

	/**
	 * 加载车次座位数据
	 */
	List<Seat> loadCoachSeats(String coachId);

	/**
	 * 加载乘客 从座位到乘客
	 */
	public List<Seat> loadPassengers(String coachId, int stat);

	/**
	 * 按座位添加订单
	 */
	Order AddOrderWithSeats(OrderParams params);

	/**
	 * 锁定座位
	 */
	public String lockSeat(String takerName, String takerIDCard,
			String takerMobile);

	/**
	 * 释放没有被支付的座位
	 */
	public String unLockSeat(List<String> seatNos, String coach);

	/**
	 * 购票支付
	 */
	PayForm pay(String orderId, int type);

	/**
	 * 添加支付订单
	 */
	Order addPayOrder(OrderParams params);

	/**
	 * 通知客户端订单信息
	 */
	Order notifyPay(String orderId);

	/**
	 * 更新订单数据
	 */
	boolean updateOrders(String cpID, String mobaile, Context con);

	/**
	 * 查询订单
	 */
	Order getOrder(String orderId);

	/**
	 * 获取本地订单
	 */
	List<Order> getLocalOrders(int stat);

	/**
	 * 电话查询订单
	 */
	public List<Order> getOrders(String mobile);

	/**
	 * 扫码检票
	 */
	Ticket scantTicketCheck(String code);

	/**
	 * 发车
	 */
	boolean sendOff(Coach coach);

	/**
	 * 取消发车
	 */
	boolean cancelSendOff(Coach coach);

	/**
	 * 更新车次
	 */
	Coach updateCoach(String zcZId);

	/**
	 * 获取“不限”车站
	 */
	public Station getNolimitedStation();

	/**
	 * 热门售票站点
	 */
	public List<String> hotSiteForSell();

	/**
	 * 清空缓存
	 */
	void resetCache();

	/**
	 * 确认订单
	 */
	Order confirmOrder(String orderid);
}
