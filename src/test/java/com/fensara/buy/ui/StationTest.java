/*
 * Robolectric tests of start-up and the station-facing screens, run against the test server that
 * ServerTest provides as `_Server`. They cover loading the station configuration and re-arming
 * reminders, tab switching and exiting on a second back press, version checks and hotline dialing,
 * and pushes reaching the station tab with its badge, notification and polling back-off. They also
 * cover the station introduction, passenger messages with staff replies, feedback and the about
 * screen. The `order` helper builds orders relative to the current time, and `dial` reads back the
 * number a hotline choice opens.
 */
package com.fensara.buy.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Dialog;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.fensara.buy.BuyApplication;
import com.fensara.buy.DataSource;
import com.fensara.buy.Host;
import com.fensara.buy.ServerTest;
import com.fensara.buy.R;
import com.fensara.buy.background.PushService;
import com.fensara.buy.system.Awoker;
import com.fensara.buy.system.SystemMessage;
import com.fensara.buy.system.SystemService;
import com.fensara.buy.ticket.Order;

import java.util.Date;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPowerManager;

@RunWith(RobolectricTestRunner.class)
public class StationTest extends ServerTest {
	/**
	 * The ordinal serves as both the id suffix and the train name, and departIn may be negative to
	 * make the departure lie in the past.
	 */
	static Order order(String ordinal, long departIn) {
		Order order = new Order(null, "PayOrder@" + ordinal, "N" + ordinal, 1, 10.0, new Date());
		order.setDepartTime(new Date(System.currentTimeMillis() + departIn));
		order.setStartStation("汕头汽车总站");
		order.setDestStation("广州天河客运站");
		return order;
	}

	/** Picks a line in the open hotline dialog and returns the number the dialer was opened with. */
	static String dial(android.app.Activity from, int line) {
		((ListView) ShadowDialog.getLatestDialog().findViewById(R.id.lv_list)).performItemClick(null, line, line);
		// The click may start other screens before the dialer, so started intents are drained
		// until the ACTION_DIAL one. If none was started, the null intent ends the test with an
		// exception rather than returning a wrong number.
		Intent dial = shadowOf(from).getNextStartedActivity();
		while (!Intent.ACTION_DIAL.equals(dial.getAction())) {
			dial = shadowOf(from).getNextStartedActivity();
		}
		return dial.getData().toString();
	}

	@Test
	public void startUpLoadsTheStationActivatesAndRearmsReminders() throws Exception {
		DataSource ds = ((BuyApplication) RuntimeEnvironment.getApplication()).getDataSource();
		SystemService system = ds.getService(SystemService.class);
		// One reminder departed an hour ago and one departs in ten hours. After start-up only one
		// awoker is left.
		system.registerAwoker(order("00000001-0001", -3600000L), true);
		system.registerAwoker(order("00000001-0002", 10 * 3600000L), true);

		MainActivity main = Host.launch();
		// Start-up work is waited out by polling until the title image file has content.
		Host.idleUntil(() -> ds.getImageFactory().getFile("title_image").length() > 0);
		assertEquals("PassengerStation@0001-0001", ds.getSystemConfig("station_belong").value);
		assertEquals("1.0.0", ds.getSystemConfig("act_version").value);
		List<Awoker> awokers = system.getAwokers();
		assertEquals(1, awokers.size());
		// ten hours away with the default notice time 3: 30*(3+1) minutes before departure
		AlarmManager alarms = (AlarmManager) main.getSystemService(Context.ALARM_SERVICE);
		long at = shadowOf(alarms).getNextScheduledAlarm().getTriggerAtMs();
		assertEquals((awokers.get(0).getDepetTime().getTime() - 120 * 60000L) / 60000, at / 60000);

		// the version check at start: the server's data has 1.0.1
		Dialog check = ShadowDialog.getLatestDialog();
		Host.draw(check, "version_check");
		Host.draw(main, "main");
		assertTrue(((TextView) check.findViewById(R.id.tv_content)).getText().toString().startsWith("v1.0.1\t更新日志："));
		// Accepting the update starts a VIEW intent whose URI carries version=1.0.1 as a query
		// parameter.
		check.findViewById(R.id.btn_enter).performClick();
		Intent download = shadowOf(main).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, download.getAction());
		assertEquals("1.0.1", download.getData().getQueryParameter("version"));
	}

	@Test
	public void tabsSwitchAndBackTwiceExits() throws Exception {
		MainActivity main = Host.launch();
		assertTrue(Host.tab(main, MoreActivity.class) instanceof MoreActivity);
		assertTrue(main.findViewById(R.id.tab_more).isSelected());
		assertFalse(main.findViewById(R.id.tab_purchase).isSelected());
		// After a pause of over two seconds, the first back press only shows a toast and keeps the
		// screen. The second press, made at once, finishes the main screen.
		Thread.sleep(2100);
		main.onBackPressed();
		assertEquals("再按一次退出程序", toast());
		assertFalse(main.isFinishing());
		main.onBackPressed();
		assertTrue(main.isFinishing());
	}

	@Test
	public void moreChecksForANewVersionAndDialsAHotline() throws Exception {
		MainActivity main = Host.launch();
		MoreActivity more = Host.tab(main, MoreActivity.class);
		more.findViewById(R.id.tv_more_update).performClick();
		// The check runs in the background. The wait requires a dialog with content that main does
		// not own, so the start-up version dialog is not taken for this one.
		Host.idleUntil(() -> ShadowDialog.getLatestDialog().findViewById(R.id.tv_content) != null
				&& ShadowDialog.getLatestDialog().getOwnerActivity() != main);
		Host.draw(ShadowDialog.getLatestDialog(), "version_check_more");
		Host.draw(main, "more");
		more.findViewById(R.id.tv_more_hotline).performClick();
		Host.draw(ShadowDialog.getLatestDialog(), "hotlines");
		// The hotline dialog's fourth line, index 3, dials this number.
		assertEquals("tel:13800000001", dial(more, 3));
	}

	@Test
	public void pushesReachTheStationTab() throws Exception {
		// The shared server is replaced by a fresh one from Host.startServer. The finally block at
		// the end stops it and starts it again on DEFAULT_PORT.
		_Server.stop();
		_Server = Host.startServer();
		MainActivity main = Host.launch();
		final StationActivity station = Host.tab(main, StationActivity.class);
		assertTrue(((TextView) station.findViewById(R.id.v_station_descri)).getText().toString().endsWith("..."));
		final TextView badge = (TextView) main.findViewById(R.id.tv_main_count);
		// No push has arrived yet, so the unread badge is hidden.
		assertEquals(View.GONE, badge.getVisibility());

		// startCommand(0, 1) passes no flags and start id 1. The finally block destroys the
		// service even when the wait for two unread pushes fails.
		PushService service = Robolectric.buildService(PushService.class).create().startCommand(0, 1).get();
		try {
			Host.idleUntil(() -> badge.getVisibility() == View.VISIBLE && "2".equals(badge.getText().toString()));
		} finally {
			service.onDestroy();
		}
		NotificationManager nm = (NotificationManager) main.getSystemService(Context.NOTIFICATION_SERVICE);
		// The notification posted under NOTIFY_DEFAULT_ID opens the station screen when tapped.
		Intent opens = shadowOf(shadowOf(nm).getNotification(PushService.NOTIFY_DEFAULT_ID).contentIntent).getSavedIntent();
		assertEquals(StationActivity.class.getName(), opens.getComponent().getClassName());

		Host.comeBack();
		final ListView pushes = (ListView) station.findViewById(R.id.lv_push);
		// Three pushes are listed, although the badge counted only two as unread.
		Host.idleUntil(() -> pushes.getAdapter().getCount() == 3);
		Host.draw(main, "station");
		long now = System.currentTimeMillis();
		// getTimestr buckets an age into just now, minutes, hours or days. Each case lies one
		// second past its boundary, so the counts come out as 5, 2 and 3.
		assertEquals("刚刚", station.getTimestr(new Date(now - 30000L)));
		assertEquals("5分钟前", station.getTimestr(new Date(now - 5 * 60000L - 1000L)));
		assertEquals("2小时前", station.getTimestr(new Date(now - 2 * 3600000L - 1000L)));
		assertEquals("3天前", station.getTimestr(new Date(now - 3 * 86400000L - 1000L)));
		// newest first: the link opens in the web page screen, the other in the detail screen
		SystemMessage link = (SystemMessage) pushes.getAdapter().getItem(1);
		assertEquals("候车室调整", link.getTitle());
		// Opening the link row lowers the badge from 2 to 1, and opening the detail row below
		// lowers it to zero and hides it.
		pushes.performItemClick(pushes.getAdapter().getView(1, null, pushes), 1, 1);
		WebViewActivity web = Host.follow(station, WebViewActivity.class);
		assertEquals(link.getSubject(), shadowOf((android.webkit.WebView) web.findViewById(R.id.web_view)).getLastLoadedUrl());
		assertTrue(Host.screen(web).contains("候车室调整"));
		// the host finishes loading the page
		android.webkit.WebView page = (android.webkit.WebView) web.findViewById(R.id.web_view);
		// The shadowed WebView loads nothing, so the test calls the client's onPageFinished
		// itself, and that call hides the loading view.
		shadowOf(page).getWebViewClient().onPageFinished(page, link.getSubject());
		assertEquals(View.GONE, web.findViewById(R.id.v_Loading).getVisibility());
		Host.draw(web, "web");
		assertEquals("1", badge.getText().toString());

		pushes.performItemClick(pushes.getAdapter().getView(2, null, pushes), 2, 2);
		PushDetailActivity detail = Host.follow(station, PushDetailActivity.class);
		assertTrue(Host.screen(detail).contains("春运期间请提前30分钟到站检票"));
		Host.draw(detail, "push_detail");
		assertEquals(View.GONE, badge.getVisibility());
		// once the stored messages are gone, a reload leaves the rows shown and they still draw
		DataSource ds = ((BuyApplication) main.getApplication()).getDataSource();
		for (SystemMessage m : ds.getService(SystemService.class).getLocalPushes()) {
			ds.getPersister(SystemMessage.class).remove(m.getPersistenceId().getId());
		}
		Host.comeBack();
		// m_Pushes is the screen's private list, read by reflection to see that the reload emptied
		// it.
		Host.idleUntil(() -> ((List<?>) org.robolectric.util.ReflectionHelpers.getField(station, "m_Pushes")).isEmpty());
		Host.draw(main, "station_emptied");
		// a sender that was never set reads as null
		assertEquals(null, new SystemMessage(null, "SystemMessage@1").getFrom());

		// with the server down the poll backs off: the wake lock is let go and an alarm restarts
		// the service, which takes it again
		_Server.stop();
		PushService idle = Robolectric.buildService(PushService.class).create().startCommand(0, 1).get();
		try {
			final android.os.PowerManager.WakeLock lock = ShadowPowerManager.getLatestWakeLock();
			Host.idleUntil(() -> !lock.isHeld());
			AlarmManager alarms = (AlarmManager) main.getSystemService(Context.ALARM_SERVICE);
			assertEquals(PushService.class.getName(), shadowOf(shadowOf(alarms).getNextScheduledAlarm().operation)
					.getSavedIntent().getComponent().getClassName());
			// A start with a null intent and start id 2 stands for the alarm's restart, and it
			// must take the wake lock again.
			idle.onStartCommand(null, 0, 2);
			assertTrue(lock.isHeld());
		} finally {
			idle.onDestroy();
			// The server is started again on its default port, so it is running once this test
			// ends.
			_Server.start(stub.server.TicketServer.DEFAULT_PORT);
		}
	}

	@Test
	public void stationIntroductionAndHotline() throws Exception {
		MainActivity main = Host.launch();
		Host.idleUntil(() -> ((BuyApplication) main.getApplication()).getDataSource().getImageFactory().getFile("title_image").length() > 0);
		StationActivity station = Host.tab(main, StationActivity.class);
		// Tapping the summary opens the full introduction screen.
		station.findViewById(R.id.v_station_all).performClick();
		StationIntroduceActivity intro = Host.follow(station, StationIntroduceActivity.class);
		assertTrue(Host.screen(intro).contains("开通至广州、深圳、珠海等地的班线"));
		Host.draw(intro, "station_intro");
		station.findViewById(R.id.btn_station_hotline).performClick();
		// The station tab's hotline button opens the same picker dialog, and its first line dials
		// the station number.
		assertEquals("tel:075400000001", dial(station, 0));
	}

	@Test
	public void postsMessagesAndGetsReplies() throws Exception {
		MessageActivity messages = Robolectric.buildActivity(MessageActivity.class).setup().get();
		final ListView list = (ListView) messages.findViewById(R.id.lv_message);
		// Input is checked in a fixed order: content, then whether a mobile number is given, then
		// its format. "0754123" fails the format check and 13800138000 passes.
		messages.findViewById(R.id.btn_message_commit).performClick();
		assertEquals("请填写留言内容", toast());
		((TextView) messages.findViewById(R.id.ed_message)).setText("周末有加班车吗？");
		messages.findViewById(R.id.btn_message_commit).performClick();
		assertEquals("请填写手机号码", toast());
		((TextView) messages.findViewById(R.id.ed_message_mobile)).setText("0754123");
		messages.findViewById(R.id.btn_message_commit).performClick();
		assertEquals("手机号码格式不正确", toast());
		((TextView) messages.findViewById(R.id.ed_message_mobile)).setText("13800138000");
		messages.findViewById(R.id.btn_message_commit).performClick();
		Host.idleUntil(() -> list.getAdapter().getCount() == 1);
		assertEquals("留言成功", toast());
		assertTrue(Host.screen(messages).contains("周末有加班车吗？"));
		// The server assigns the id of this device's message, and the staff reply below is
		// addressed to that id.
		String mine = ((com.fensara.buy.system.StationMessage) list.getAdapter().getItem(0)).getPersistenceId().getId();

		// another device posts, and the staff answer this one's message: 公共留言 shows both, and
		// 我的留言 (where posting left the screen) only its own, with the reply
		Thread.sleep(5);
		_Server.createMessage("有到珠海的夜班车吗？", "13900139000", "0000000000000001");
		_Server.reply(mine, "周六加开两班");
		messages.findViewById(R.id.tv_message_all).performClick();
		Host.idleUntil(() -> list.getAdapter().getCount() == 2);
		assertTrue(Host.screen(messages).contains("有到珠海的夜班车吗？"));
		messages.findViewById(R.id.tv_message_my).performClick();
		Host.idleUntil(() -> list.getAdapter().getCount() == 1 && Host.screen(messages).contains("回复：周六加开两班"));

		// a reply to a message this device has not stored comes as a push, and is stored with it
		DataSource ds = ((BuyApplication) messages.getApplication()).getDataSource();
		// The message is created on the server under this device's id but is never stored locally,
		// so its reply can only arrive through the push poll.
		String earlier = (String) _Server.createMessage("换乘地铁怎么走？", "13800138000", ds.getDeviceId()).get("id");
		_Server.reply(earlier, "出站右转200米");
		PushService service = Robolectric.buildService(PushService.class).create().startCommand(0, 1).get();
		try {
			final com.norsato.tern.Persister<com.fensara.buy.system.StationMessage> stored = ds.getPersister(com.fensara.buy.system.StationMessage.class);
			Host.idleUntil(() -> stored.get(earlier) != null && "出站右转200米".equals(stored.get(earlier).getReply()));
		} finally {
			service.onDestroy();
		}
		// Switching to 公共留言 and back to 我的留言 reloads the list, so the newly stored message and its
		// reply appear.
		messages.findViewById(R.id.tv_message_all).performClick();
		messages.findViewById(R.id.tv_message_my).performClick();
		Host.idleUntil(() -> list.getAdapter().getCount() == 2 && Host.screen(messages).contains("回复：出站右转200米"));
		Host.draw(messages, "messages");

		// a post that fails keeps what was typed
		((TextView) messages.findViewById(R.id.ed_message)).setText("末班车几点？");
		((TextView) messages.findViewById(R.id.ed_message_mobile)).setText("13800138000");
		// tapOffline, inherited from ServerTest, taps while the server is unreachable and expects
		// this failure toast.
		tapOffline(messages.findViewById(R.id.btn_message_commit), "留言失败，请稍后再试");
		assertEquals("末班车几点？", ((TextView) messages.findViewById(R.id.ed_message)).getText().toString());
	}

	@Test
	public void feedbackChecksItsFieldsAndCloses() throws Exception {
		FeedbackActivity feedback = Robolectric.buildActivity(FeedbackActivity.class).setup().get();
		// The header's right-hand view acts as the submit button.
		View commit = feedback.findViewById(R.id.v_headRight);
		commit.performClick();
		assertEquals("请填写反馈内容", toast());
		((TextView) feedback.findViewById(R.id.ed_fdb_content)).setText("希望增加夜班车");
		commit.performClick();
		assertEquals("请填写您的邮箱", toast());
		((TextView) feedback.findViewById(R.id.ed_fdb_mail)).setText("user.example");
		commit.performClick();
		assertEquals("邮箱格式不正确", toast());
		((TextView) feedback.findViewById(R.id.ed_fdb_mail)).setText("user＠mail.example");
		Host.draw(feedback, "feedback");
		commit.performClick();
		Host.idleUntil(() -> feedback.isFinishing());
		assertEquals("感谢您的反馈！", toast());
	}

	@Test
	public void aboutShowsTheVersionAndOpensTheSite() throws Exception {
		AboutActivity about = Robolectric.buildActivity(AboutActivity.class).setup().get();
		Host.draw(about, "about");
		// The power text begins with the app version, 1.0.0, which start-up also stores as
		// act_version.
		assertTrue(((TextView) about.findViewById(R.id.tv_about_power)).getText().toString().startsWith("1.0.0"));
		about.findViewById(R.id.tv_about_link).performClick();
		assertEquals(Intent.ACTION_VIEW, shadowOf(about).getNextStartedActivity().getAction());
	}
}
