/*
 * Drives the ticket-buying app end to end in Robolectric against the TicketServer that ServerTest
 * starts for the class: choosing stations, searching and sorting runs, browsing other days,
 * filling and confirming orders, paying by Alipay and UnionPay, recovering orders by phone, and
 * the order and address forms. The static helpers chain into one path: choose feeds
 * searchTomorrow, whose list feeds pick and order. Every test except the address one starts from a
 * fresh Host.launch, waits with Host.idleUntil where the app works in the background, and draws
 * screens to target/screens.
 */
package com.fensara.buy.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.ListView;
import android.widget.TextView;

import com.fensara.buy.Host;
import com.fensara.buy.ServerTest;
import com.fensara.buy.R;
import com.alipay.android.app.sdk.AliPay;
import com.fensara.buy.system.Awoker;
import com.fensara.buy.ticket.Coach;
import com.fensara.buy.ticket.Order;
import com.norsato.tern.util.Misc;

import java.util.Calendar;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class BuyTicketTest extends ServerTest {
	/** Picks a station in PoiActivity, opened from the search tab, and hands the result back. */
	static void choose(MainActivity main, CoachSearchActivity search, int field, String name) throws Exception {
		// Host.adopt made main the tab's parent, so the request for a result is recorded on main's
		// shadow, not on search's.
		search.findViewById(field).performClick();
		Intent poiIntent = shadowOf(main).getNextStartedActivityForResult().intent;
		// Robolectric does not start activities itself; building one from the recorded intent
		// plays Android's part.
		final PoiActivity poi = org.robolectric.Robolectric.buildActivity(PoiActivity.class, poiIntent).setup().get();
		final ListView list = (ListView) poi.findViewById(R.id.lv_poi);
		// More than one item means the stations have arrived from the background load.
		Host.idleUntil(() -> list.getAdapter().getCount() > 1);
		// "不限" first, then each area (descending) before its stations
		assertEquals("不限", ((com.fensara.buy.ticket.Station) list.getAdapter().getItem(0)).getStationName());
		// A Station before any area header would be compared with a null area and fail.
		String previous = null;
		for (int i = 1; i < list.getAdapter().getCount(); i++) {
			Object item = list.getAdapter().getItem(i);
			if (item instanceof String) {
				assertTrue(previous == null || previous.compareTo((String) item) > 0);
				previous = (String) item;
			} else {
				assertEquals(previous, ((com.fensara.buy.ticket.Station) item).getArea());
			}
		}
		// Keeps the last match; position stays -1 when no station has that name.
		int position = -1;
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			Object item = list.getAdapter().getItem(i);
			if (item instanceof com.fensara.buy.ticket.Station && name.equals(((com.fensara.buy.ticket.Station) item).getStationName())) {
				position = i;
			}
		}
		Host.draw(poi, "poi");
		// A null view goes straight to the list's click listener, and choosing a station finishes
		// PoiActivity.
		list.performItemClick(null, position, position);
		assertTrue(poi.isFinishing());
		// Robolectric does not route results between activities, so the result is delivered to
		// main by hand; the callers' assertions then check that the search field shows the
		// station.
		shadowOf(main).receiveResult(poiIntent, shadowOf(poi).getResultCode(), shadowOf(poi).getResultIntent());
	}

	@Test
	public void choosesStationsAndSearchesCoaches() throws Exception {
		MainActivity main = Host.launch();
		CoachSearchActivity search = (CoachSearchActivity) main.getLocalActivityManager().getActivity("CoachSearchActivity");
		TextView start = (TextView) search.findViewById(R.id.tv_coachsearch_startstastion);
		TextView dest = (TextView) search.findViewById(R.id.tv_coachsearch_deststastion);

		// With no station chosen, searching only shows a prompt, read from the latest toast.
		search.findViewById(R.id.btn_coachsearch_search).performClick();
		assertEquals("请选择出发站", toast());

		choose(main, search, R.id.tv_coachsearch_startstastion, "广州天河客运站");
		assertEquals("广州天河客运站", start.getText().toString());
		search.findViewById(R.id.btn_coachsearch_search).performClick();
		assertEquals("请选择到达站", toast());
		choose(main, search, R.id.tv_coachsearch_deststastion, "汕头汽车总站");
		// Swapping the fields means the search below runs from 汕头汽车总站 to 广州天河客运站.
		search.findViewById(R.id.btn_search_exchange).performClick();
		assertEquals("汕头汽车总站", start.getText().toString());
		assertEquals("广州天河客运站", dest.getText().toString());

		search.findViewById(R.id.btn_coachsearch_search).performClick();
		// CoachActivity is started from the search activity itself, so Host.follow looks for the
		// intent on search.
		CoachActivity coaches = Host.follow(search, CoachActivity.class);
		final ListView list = (ListView) coaches.findViewById(R.id.lv_coach);
		// Two runs are expected for this route in the server's data.
		Host.idleUntil(() -> list.getAdapter().getCount() == 2);
		Host.draw(coaches, "coaches");
		assertEquals("K1001", ((Coach) list.getAdapter().getItem(0)).getNumber());
		// The price filter reorders the loaded list at once: the first item is checked right after
		// the tap with no wait.
		coaches.findViewById(R.id.tv_coach_list_pricefilter).performClick();
		assertEquals("K1003", ((Coach) list.getAdapter().getItem(0)).getNumber());
	}

	/** Opens the coach list for tomorrow from the search tab, as a user does. */
	static CoachActivity searchTomorrow(MainActivity main, String start, String dest) throws Exception {
		CoachSearchActivity search = (CoachSearchActivity) main.getLocalActivityManager().getActivity("CoachSearchActivity");
		choose(main, search, R.id.tv_coachsearch_startstastion, start);
		choose(main, search, R.id.tv_coachsearch_deststastion, dest);
		// No date is picked here; the list shows the day the search screen already has selected.
		search.findViewById(R.id.btn_coachsearch_search).performClick();
		final CoachActivity coaches = Host.follow(search, CoachActivity.class);
		final ListView list = (ListView) coaches.findViewById(R.id.lv_coach);
		// Waits only for a non-empty list, so callers see the first load.
		Host.idleUntil(() -> list.getAdapter().getCount() > 0);
		return coaches;
	}

	static void pick(CoachActivity coaches, String number) {
		ListView list = (ListView) coaches.findViewById(R.id.lv_coach);
		// Clicks each row with that number; with no match nothing is clicked and the caller's
		// Host.follow times out.
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			if (number.equals(((Coach) list.getAdapter().getItem(i)).getNumber())) {
				list.performItemClick(null, i, i);
			}
		}
	}

	/** Fills the order form, confirms it and returns the pay screen. */
	static OrderChosePayActivity order(CoachActivity coaches, String number, String name, String phone) throws Exception {
		pick(coaches, number);
		OrderFillActivity fill = Host.follow(coaches, OrderFillActivity.class);
		((TextView) fill.findViewById(R.id.ed_orderfill_name)).setText(name);
		((TextView) fill.findViewById(R.id.ed_orderfill_phone)).setText(phone);
		// One increase; the pay screen later shows "2张", so the form starts at one ticket.
		fill.findViewById(R.id.tv_orderfill_increase).performClick();
		Host.draw(fill, "order_fill");
		// Submitting opens a confirmation dialog, not the order itself; its text must mention the
		// 10-minute limit, and its enter button goes on.
		fill.findViewById(R.id.btn_orderfill_submit).performClick();
		android.app.Dialog confirm = org.robolectric.shadows.ShadowDialog.getLatestDialog();
		Host.draw(confirm, "order_confirm");
		assertTrue(((TextView) confirm.findViewById(R.id.tv_content)).getText().toString().contains("10分钟"));
		confirm.findViewById(R.id.btn_enter).performClick();
		// The pay screen is started from the fill screen, and its buttons show only once loading
		// ends, hence the wait.
		final OrderChosePayActivity pay = Host.follow(fill, OrderChosePayActivity.class);
		Host.idleUntil(() -> pay.findViewById(R.id.v_chose_buttons).getVisibility() == android.view.View.VISIBLE);
		Host.draw(pay, "pay");
		return pay;
	}

	@Test
	public void browsesRunsOfAnotherDay() throws Exception {
		MainActivity main = Host.launch();
		final CoachActivity coaches = searchTomorrow(main, "汕头汽车总站", "深圳罗湖汽车站");
		final ListView list = (ListView) coaches.findViewById(R.id.lv_coach);
		Coach coach = (Coach) list.getAdapter().getItem(0);
		// The next-day list must start with a run leaving exactly 24 hours (86,400,000 ms) later,
		// which holds when the same run heads both days and no clock shift falls between.
		final long day = coach.getDepTime().getTime();
		coaches.findViewById(R.id.tv_coach_list_next).performClick();
		Host.idleUntil(() -> ((Coach) list.getAdapter().getItem(0)).getDepTime().getTime() == day + 24 * 3600 * 1000L);
		// A null convertView builds a fresh row, so its remaining-seat text can be read without
		// laying the list out.
		assertEquals("剩2", ((TextView) list.getAdapter().getView(0, null, list).findViewById(R.id.tv_remainder_of_coach)).getText().toString());
		// no more tickets than seats left
		pick(coaches, "K2001");
		OrderFillActivity fill = Host.follow(coaches, OrderFillActivity.class);
		// Three increases from one would reach four, but the count stops at two.
		for (int i = 0; i < 3; i++) {
			fill.findViewById(R.id.tv_orderfill_increase).performClick();
		}
		assertEquals("2", ((TextView) fill.findViewById(R.id.tv_orderfill_ticketcount)).getText().toString());
	}

	@Test
	public void fillsAnOrderAndPays() throws Exception {
		MainActivity main = Host.launch();
		final CoachActivity coaches = searchTomorrow(main, "汕头汽车总站", "广州天河客运站");
		// Reads the device clock, so which day's run is ordered depends on when the test runs.
		if (Calendar.getInstance().get(Calendar.HOUR_OF_DAY) < 13) {
			// K1003 leaves at 13:00: today's run, so that it departs within a day (boarding tab)
			final ListView list = (ListView) coaches.findViewById(R.id.lv_coach);
			// The old first item is kept by reference; the wait ends when the adapter holds a
			// different object after the previous-day load.
			final Coach tomorrows = (Coach) list.getAdapter().getItem(0);
			coaches.findViewById(R.id.tv_coach_list_previous).performClick();
			Host.idleUntil(() -> list.getAdapter().getCount() > 0 && list.getAdapter().getItem(0) != tomorrows);
		}
		pick(coaches, "K1003");
		OrderFillActivity fill = Host.follow(coaches, OrderFillActivity.class);
		// Each submit with a missing or malformed field stops at a toast before any dialog, in the
		// order name, phone, phone format.
		fill.findViewById(R.id.btn_orderfill_submit).performClick();
		assertEquals("请填写乘车人姓名", toast());
		((TextView) fill.findViewById(R.id.ed_orderfill_name)).setText("张三");
		fill.findViewById(R.id.btn_orderfill_submit).performClick();
		assertEquals("请填写手机号码", toast());
		((TextView) fill.findViewById(R.id.ed_orderfill_phone)).setText("12345");
		fill.findViewById(R.id.btn_orderfill_submit).performClick();
		assertEquals("手机号码格式不正确", toast());

		// order() picks K1003 again, so this is a fresh fill screen with valid data.
		OrderChosePayActivity pay = order(coaches, "K1003", "张三", "13800138000");
		assertEquals("2张", ((TextView) pay.findViewById(R.id.tv_chose_count)).getText().toString());
		// ￥240.0 for two tickets, 120.0 each on this run.
		assertEquals("￥240.0", ((TextView) pay.findViewById(R.id.tv_chose_amount)).getText().toString());

		// the stand-ins answer unpaid: Alipay reports a cancel, UnionPay has no plugin
		pay.findViewById(R.id.btn_chose_alipay).performClick();
		// The Alipay answer is "6001" outside the success block below, which the app shows as a
		// cancel.
		Host.idleUntil(() -> "你已取消了本次订单的支付！".equals(toast()));
		pay.findViewById(R.id.btn_chose_union).performClick();
		// The null check covers the moment when the latest dialog is another one without a
		// tv_content view.
		Host.idleUntil(() -> org.robolectric.shadows.ShadowDialog.getLatestDialog().findViewById(R.id.tv_content) != null
				&& ((TextView) org.robolectric.shadows.ShadowDialog.getLatestDialog().findViewById(R.id.tv_content)).getText().toString().contains("银联"));

		// 确定 copies the plugin package out of the assets and hands it to the package installer
		Host.draw(org.robolectric.shadows.ShadowDialog.getLatestDialog(), "pay_install");
		org.robolectric.shadows.ShadowDialog.getLatestDialog().findViewById(R.id.btn_enter).performClick();
		Intent installer = shadowOf(pay).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, installer.getAction());
		assertEquals("application/vnd.android.package-archive", installer.getType());
		// The package copied out of the assets must exist and be non-empty at the path the intent
		// gives.
		assertTrue(new java.io.File(installer.getData().getPath()).length() > 0);
		// Offering the install leaves the pay buttons up for another try.
		assertEquals(android.view.View.VISIBLE, pay.findViewById(R.id.v_chose_buttons).getVisibility());
		// Marks the plugin installed for this block only; the finally resets it so other tests see
		// no plugin.
		com.unionpay.UPPayAssistEx.setInstalled(true);
		try {
			pay.findViewById(R.id.btn_chose_union).performClick();
			final OrderChosePayActivity paying = pay;
			final org.robolectric.shadows.ShadowActivity.IntentForResult[] plugin = new org.robolectric.shadows.ShadowActivity.IntentForResult[1];
			// The plugin is started for a result from the pay screen, and its answer is handed
			// back by hand with pay_result set to fail.
			Host.idleUntil(() -> (plugin[0] = shadowOf(paying).getNextStartedActivityForResult()) != null);
			shadowOf(pay).receiveResult(plugin[0].intent, Activity.RESULT_OK, new Intent().putExtra("pay_result", "fail"));
			assertEquals("支付失败！", toast());
			assertEquals(android.view.View.VISIBLE, pay.findViewById(R.id.v_chose_buttons).getVisibility());
		} finally {
			com.unionpay.UPPayAssistEx.setInstalled(false);
		}

		// with the server out of reach the pay request fails, and the buttons come back for a retry
		tapOffline(pay.findViewById(R.id.btn_chose_alipay), "刷新订单失败！");
		assertEquals(android.view.View.VISIBLE, pay.findViewById(R.id.v_chose_buttons).getVisibility());

		// a test's own calls pay it
		Order order = main.getDataSource().getObject(main.getDataSource().getPersister(Order.class).get(pay.getIntent().getStringExtra("object")).getPersistenceId());
		_Server.recordPayment(order.getPersistenceId().getOrdinal());
		// Success status for one tap only; the finally restores "6001" so later taps and tests get
		// the cancel answer again.
		AliPay.answer("9000");
		PaySuccActivity result;
		try {
			pay.findViewById(R.id.btn_chose_alipay).performClick();
			result = Host.follow(pay, PaySuccActivity.class);
		} finally {
			AliPay.answer("6001");
		}
		assertEquals("支付成功", ((TextView) result.findViewById(R.id.tv_payresult_title)).getText().toString());
		Host.draw(result, "pay_result");
		// A paid order gets an Awoker looked up by the order's ID text, with the same departure
		// time.
		Awoker awoker = main.getDataSource().getPersister(Awoker.class).get(order.getPersistenceId().getId());
		assertEquals(order.getDepartTime(), awoker.getDepetTime());

		result.findViewById(R.id.btn_payresult_showdetail).performClick();
		final OrderDetailActivity detail = Host.follow(result, OrderDetailActivity.class);
		// The detail screen loads its state in the background, so the wait ends on the paid text.
		Host.idleUntil(() -> "支付成功".equals(((TextView) detail.findViewById(R.id.tv_orderdetail_state)).getText().toString()));
		Host.draw(detail, "order_detail_paid");
		// The e-ticket tab lists one row per ticket, two for this order.
		detail.findViewById(R.id.tv_orderdetail_eticket).performClick();
		ListView tickets = (ListView) detail.findViewById(R.id.lv_orderdetail_ticket);
		assertEquals(2, tickets.getAdapter().getCount());
		Host.draw(detail, "order_detail_tickets");

		// boarding: the paid order departs within a day, so its two QR codes are on the Goton tab
		final ListView boarding = (ListView) Host.tab(main, GotonActivity.class).findViewById(R.id.lv_gotonticket);
		// One row for the order, holding one code view per ticket.
		Host.idleUntil(() -> boarding.getAdapter().getCount() == 1);
		android.view.ViewGroup row = (android.view.ViewGroup) boarding.getAdapter().getView(0, null, boarding);
		android.view.ViewGroup codes = (android.view.ViewGroup) row.findViewById(R.id.ll_goton_ticket);
		assertEquals(2, codes.getChildCount());
		Host.draw(main, "goton");
		// A drawable on the first code's image shows an image was produced for that ticket.
		assertTrue(((android.widget.ImageView) codes.getChildAt(0).findViewById(R.id.img_goton_codeimg)).getDrawable() != null);
	}

	@Test
	public void retrievesOrdersByPhone() throws Exception {
		MainActivity main = Host.launch();
		// The order is placed through the service, not the screens, so the orders tab starts empty
		// and must recover it by phone.
		com.fensara.buy.ticket.TicketService tickets = main.getDataSource().getService(com.fensara.buy.ticket.TicketService.class);
		Calendar tomorrow = Calendar.getInstance();
		tomorrow.add(Calendar.DAY_OF_MONTH, 1);
		// Searches with tomorrow's date and 潮阳汽车站, then orders one ticket on the first run found.
		List<Coach> coaches = tickets.searchCoaches(new com.fensara.buy.ticket.CoachSearchParams(null, tomorrow.getTime(), "潮阳汽车站", "", 0));
		com.fensara.buy.ticket.OrderParams params = new com.fensara.buy.ticket.OrderParams();
		params.setCoachId(coaches.get(0).getPersistenceId());
		params.setCount(1);
		params.setRealName("李四");
		params.setMobile("13900139000");
		Order placed = tickets.addPayOrder(params);

		final OrderActivity orders = Host.tab(main, OrderActivity.class);
		final ListView list = (ListView) orders.findViewById(R.id.lv_order);
		// The empty-list view is the sign that the tab's first load has finished.
		Host.idleUntil(() -> orders.findViewById(R.id.tv_nodata).getVisibility() == android.view.View.VISIBLE);
		assertEquals(0, list.getAdapter().getCount());
		Host.draw(main, "orders");
		orders.findViewById(R.id.v_headRight).performClick();
		final OrderUpdateActivity update = Host.follow(orders, OrderUpdateActivity.class);
		// The send-code button checks the number before any request: first missing, then
		// malformed.
		update.findViewById(R.id.v_orderupdate_sendcode).performClick();
		assertEquals("请填写手机号码", toast());
		((TextView) update.findViewById(R.id.ed_orderupdate_mobile)).setText("1390013");
		update.findViewById(R.id.v_orderupdate_sendcode).performClick();
		assertEquals("手机号码格式不正确", toast());
		((TextView) update.findViewById(R.id.ed_orderupdate_mobile)).setText("13900139000");
		update.findViewById(R.id.v_orderupdate_sendcode).performClick();
		// The toast naming the number confirms the code was sent; the resend countdown already
		// reads 59 at that point.
		Host.idleUntil(() -> toast().contains("13900139000"));
		assertEquals("59", ((TextView) update.findViewById(R.id.tv_orderupdate_timer)).getText().toString());
		Host.draw(update, "order_update");
		update.findViewById(R.id.btn_orderupdate_enter).performClick();
		assertEquals("请填写验证码", toast());
		((TextView) update.findViewById(R.id.ed_orderupdate_code)).setText(_Server.getCode("13900139000"));
		update.findViewById(R.id.btn_orderupdate_enter).performClick();
		// The update screen finishes once the code is accepted.
		Host.idleUntil(() -> update.isFinishing());

		// Pausing and resuming the main screen is what the list is expected to refill after; the
		// wait below ends when the recovered order is in.
		Host.comeBack();
		Host.idleUntil(() -> list.getAdapter().getCount() == 1);
		list.performItemClick(null, 0, 0);
		final OrderDetailActivity detail = Host.follow(orders, OrderDetailActivity.class);
		Host.idleUntil(() -> "等待付款".equals(((TextView) detail.findViewById(R.id.tv_orderdetail_state)).getText().toString()));
		assertEquals(placed.getOrderNumber(), ((TextView) detail.findViewById(R.id.tv_orderdetail_ordernumber)).getText().toString());
		// An order placed moments ago shows nine-odd minutes left of its 10-minute payment window.
		assertTrue(((TextView) detail.findViewById(R.id.tv_orderdetail_time)).getText().toString().startsWith("9分"));
		Host.draw(detail, "order_detail_unpaid");
	}

	@Test
	public void orderFormKeepsCountBoundsAndSavedPassengers() throws Exception {
		MainActivity main = Host.launch();
		CoachActivity coaches = searchTomorrow(main, "广州天河客运站", "汕头汽车总站");
		pick(coaches, "K1002");
		OrderFillActivity fill = Host.follow(coaches, OrderFillActivity.class);
		TextView count = (TextView) fill.findViewById(R.id.tv_orderfill_ticketcount);
		// the delivery toggle is hidden, and with it its label and the address panel's 重置
		assertFalse(Host.screen(fill).contains("送票上门"));
		assertFalse(Host.screen(fill).contains("重置"));
		// Reducing at one stays at one, and six increases stop at five, so the count stays within
		// one to five.
		fill.findViewById(R.id.tv_orderfill_reduce).performClick();
		assertEquals("1", count.getText().toString());
		for (int i = 0; i < 6; i++) {
			fill.findViewById(R.id.tv_orderfill_increase).performClick();
		}
		assertEquals("5", count.getText().toString());
		// A fresh device has no saved passengers, so this only shows a toast.
		fill.findViewById(R.id.btn_orderfill_usedpasseger).performClick();
		assertEquals("没有常用乘车人", toast());

		((TextView) fill.findViewById(R.id.ed_orderfill_name)).setText("王五");
		((TextView) fill.findViewById(R.id.ed_orderfill_phone)).setText("13700137000");
		// With the save toggle on, submitting stores the passenger even though the confirmation is
		// cancelled next; the second form is prefilled from it.
		fill.findViewById(R.id.tgb_orderfill_savepasseger).performClick();
		fill.findViewById(R.id.btn_orderfill_submit).performClick();
		org.robolectric.shadows.ShadowDialog.getLatestDialog().findViewById(R.id.btn_cancel).performClick();

		pick(coaches, "K1002");
		OrderFillActivity again = Host.follow(coaches, OrderFillActivity.class);
		assertEquals("王五", ((TextView) again.findViewById(R.id.ed_orderfill_name)).getText().toString());
		((TextView) again.findViewById(R.id.ed_orderfill_name)).setText("");
		again.findViewById(R.id.btn_orderfill_usedpasseger).performClick();
		ListView passengers = (ListView) org.robolectric.shadows.ShadowDialog.getLatestDialog().findViewById(R.id.lv_list);
		Host.draw(org.robolectric.shadows.ShadowDialog.getLatestDialog(), "passengers");
		passengers.performItemClick(null, 0, 0);
		assertEquals("13700137000", ((TextView) again.findViewById(R.id.ed_orderfill_phone)).getText().toString());
		assertEquals("王五", ((TextView) again.findViewById(R.id.ed_orderfill_name)).getText().toString());
	}

	@Test
	public void addressScreenReturnsTheAddress() throws Exception {
		// Started directly, outside the tab host, from an intent with no extras.
		PassegerAddressActivity address = Robolectric.buildActivity(PassegerAddressActivity.class).setup().get();
		address.findViewById(R.id.v_headRight).performClick();
		assertEquals("请填写完整的配送地址", toast());
		Host.draw(address, "address");
		address.findViewById(R.id.tv_orderfill_area).performClick();
		ListView areas = (ListView) org.robolectric.shadows.ShadowDialog.getLatestDialog().findViewById(R.id.lv_list);
		// Item 1 of the area dialog is chosen; with the detail text, city and area together read
		// 汕头市龙湖区.
		areas.performItemClick(null, 1, 1);
		((TextView) address.findViewById(R.id.ed_orderfill_detail)).setText("长平路1号");
		address.findViewById(R.id.v_headRight).performClick();
		// The address comes back as a Serializable extra named object in the result intent.
		com.fensara.buy.ui.model.Address result = (com.fensara.buy.ui.model.Address) shadowOf(address).getResultIntent().getSerializableExtra("object");
		assertEquals("汕头市龙湖区长平路1号", result.m_City + result.m_Area + result.m_Detail);
	}
}
