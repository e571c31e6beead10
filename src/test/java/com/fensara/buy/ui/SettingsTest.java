/*
 * Robolectric tests that drive the settings screens through their views and check the results on
 * the shared SystemService. They cover the PIN lock (turning it on, changing it, unlocking the
 * Orders tab, turning it off), departure reminders with their notice time, per-row switches and
 * ring, the alarm screen that rings until confirmed, and a list row that slides open to show a
 * delete button. Robolectric does not deliver activity results between screens, so the helpers
 * type on the PIN pad and then replay the finished PIN screen's result into the screen that asked
 * for it.
 */
package com.fensara.buy.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.SystemClock;
import android.os.Vibrator;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.fensara.buy.BuyApplication;
import com.fensara.buy.Host;
import com.fensara.buy.ServerTest;
import com.fensara.buy.R;
import com.fensara.buy.system.Awoker;
import com.fensara.buy.system.SystemService;
import com.fensara.buy.ticket.Order;

import java.util.Date;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest extends ServerTest {
	/**
	 * Goes through the application's data source on every call, so assertions read the stored
	 * settings rather than what the views happen to show.
	 */
	static SystemService system() {
		return ((BuyApplication) RuntimeEnvironment.getApplication()).getDataSource().getService(SystemService.class);
	}

	static String message(PwdActivity pwd) {
		return ((TextView) pwd.findViewById(R.id.tv_pwd_msg)).getText().toString();
	}

	/**
	 * Each character picks its pad button by indexing the id array with c - '0', so "12" clicks
	 * btn_pwd_b1 and then btn_pwd_b2. A non-digit character gives an index outside 0..9 and
	 * throws.
	 */
	static void type(PwdActivity pwd, String digits) {
		for (char c : digits.toCharArray()) {
			pwd.findViewById(new int[] { R.id.btn_pwd_b0, R.id.btn_pwd_b1, R.id.btn_pwd_b2, R.id.btn_pwd_b3,
					R.id.btn_pwd_b4, R.id.btn_pwd_b5, R.id.btn_pwd_b6, R.id.btn_pwd_b7, R.id.btn_pwd_b8,
					R.id.btn_pwd_b9 }[c - '0']).performClick();
		}
		// OK is pressed once after all the digits, so one call submits exactly one entry.
		pwd.findViewById(R.id.btn_pwd_bok).performClick();
	}

	/** Opens the PIN screen the settings screen asked for, and hands its result back. */
	static PwdActivity pin(Activity from) throws InterruptedException {
		return Host.follow(from, PwdActivity.class);
	}

	/**
	 * Requires the PIN screen to have finished, then replays its result code and data into `to`
	 * under a request intent whose "object" extra is `request`. The tests pass 1 for turning the
	 * lock on, 3 for changing it and 2 for turning it off.
	 */
	static void back(Activity to, PwdActivity pwd, int request) {
		assertTrue(pwd.isFinishing());
		shadowOf(to).receiveResult(new Intent(to, PwdActivity.class).putExtra("object", request),
				shadowOf(pwd).getResultCode(), shadowOf(pwd).getResultIntent());
	}

	/**
	 * One PIN through its whole life: it is set as 1234, changed to 5678, used to unlock the
	 * Orders tab, and finally used to turn the lock off.
	 */
	@Test
	public void pinLockTurnsOnChangesUnlocksAndTurnsOff() throws Exception {
		MainActivity main = Host.launch();
		MoreActivity more = Host.tab(main, MoreActivity.class);
		more.findViewById(R.id.tv_more_pwd).performClick();
		PwdSettingActivity settings = Host.follow(more, PwdSettingActivity.class);
		View toggle = settings.findViewById(R.id.toggle_pwdsetting_toggle);
		Host.draw(settings, "pwd_setting");

		toggle.performClick();
		PwdActivity on = pin(settings);
		type(on, "12");
		// Two digits are fewer than the four required, so the entry is refused with a toast and
		// not with the on-screen message.
		assertEquals("请输入4位数字", toast());
		// Both clears run before 1234 is typed, so the refused short entry does not carry into the
		// next one.
		on.findViewById(R.id.btn_pwd_bclear).performClick();
		on.findViewById(R.id.btn_pwd_bclear).performClick();
		type(on, "1234");
		assertEquals("请再次输入密码", message(on));
		Host.draw(on, "pwd");
		type(on, "4321");
		assertEquals("两次输入的密码不一致，请重新输入", message(on));
		// After the mismatch the screen asks for the first entry again, so 1234 has to be typed
		// twice more before the screen finishes.
		type(on, "1234");
		type(on, "1234");
		back(settings, on, 1);
		assertTrue(system().getPwdToggleState());
		assertEquals(View.VISIBLE, settings.findViewById(R.id.tv_pwdsetting_change).getVisibility());

		settings.findViewById(R.id.tv_pwdsetting_change).performClick();
		PwdActivity change = pin(settings);
		// Changing the PIN checks the current one first: 0000 is refused, 1234 passes, and then
		// the new PIN 5678 is entered twice.
		type(change, "0000");
		assertEquals("密码错误，请重新输入", message(change));
		type(change, "1234");
		type(change, "5678");
		type(change, "5678");
		back(settings, change, 3);

		// the Orders tab now asks for the PIN
		Host.tab(main, OrderActivity.class);
		// With the lock on, selecting the Orders tab makes main start the PIN screen for a result,
		// with "object" 0 as its mode.
		Intent ask = shadowOf(main).getNextStartedActivityForResult().intent;
		assertEquals(0, ask.getIntExtra("object", -1));
		PwdActivity unlock = Robolectric.buildActivity(PwdActivity.class, ask).setup().get();
		type(unlock, "1234");
		// The old PIN 1234 no longer unlocks, so the screen stays open. The new PIN 5678 does
		// unlock, and its result lets main host OrderActivity under the id "OrderActivity".
		assertFalse(unlock.isFinishing());
		type(unlock, "5678");
		shadowOf(main).receiveResult(ask, shadowOf(unlock).getResultCode(), shadowOf(unlock).getResultIntent());
		assertTrue(main.getLocalActivityManager().getActivity("OrderActivity") instanceof OrderActivity);

		// Turning the lock off asks for the current PIN once and answers with request 2.
		toggle.performClick();
		PwdActivity off = pin(settings);
		type(off, "5678");
		back(settings, off, 2);
		assertFalse(system().getPwdToggleState());
	}

	@Test
	public void remindersFollowTheSwitchesAndTheRing() throws Exception {
		SystemService system = system();
		// Registers an order that departs five hours from now, so its reminder time stays in the
		// future for every notice time tested below.
		Order order = new Order(null, "PayOrder@00000002-0001", "N1", 1, 10.0, new Date());
		order.setDepartTime(new Date(System.currentTimeMillis() + 5 * 3600000L));
		order.setStartStation("汕头汽车总站");
		order.setDestStation("深圳罗湖汽车站");
		system.registerAwoker(order, false);

		NoticeSettingActivity settings = Robolectric.buildActivity(NoticeSettingActivity.class).setup().get();
		settings.findViewById(R.id.toggle_noticesetting_toggle).performClick();
		// Both alarm checks compare whole minutes, dividing by 60000, so the milliseconds that
		// pass while the test runs do not break the equality.
		AlarmManager alarms = (AlarmManager) settings.getSystemService(Context.ALARM_SERVICE);
		Awoker awoker = system.getAwokers().get(0);
		assertTrue(awoker.getToggleState());
		Host.draw(settings, "notice_setting");
		// notice time 3 (two hours early): 30*(3+1) minutes before departure
		assertEquals((order.getDepartTime().getTime() - 120 * 60000L) / 60000,
				shadowOf(alarms).getNextScheduledAlarm().getTriggerAtMs() / 60000);

		// Picking the first entry in the notice-time dialog sets the notice time to 0. That moves
		// the alarm to 30*(0+1) = 30 minutes before departure.
		settings.findViewById(R.id.tv_noticesetting_change).performClick();
		((ListView) ShadowDialog.getLatestDialog().findViewById(R.id.lv_list)).performItemClick(null, 0, 0);
		assertEquals(0, system.getNoticeTime());
		// the last push time is kept apart from the notice time
		system.setLastPushTime(System.currentTimeMillis());
		assertEquals(0, system.getNoticeTime());
		assertEquals((order.getDepartTime().getTime() - 30 * 60000L) / 60000,
				shadowOf(alarms).peekNextScheduledAlarm().getTriggerAtMs() / 60000);

		final ListView list = (ListView) settings.findViewById(R.id.lv_awoke);
		// The reminder list is filled after the screen is set up, so the test waits for its single
		// row before switching that row's reminder off.
		Host.idleUntil(() -> list.getAdapter().getCount() == 1);
		list.getAdapter().getView(0, null, list).findViewById(R.id.awoker_toggle).performClick();
		assertFalse(system.getAwokers().get(0).getToggleState());

		// a recycled row switches its own reminder (newest departure first)
		Order later = new Order(null, "PayOrder@00000002-0002", "N2", 1, 10.0, new Date());
		later.setDepartTime(new Date(System.currentTimeMillis() + 8 * 3600000L));
		system.registerAwoker(later, false);
		NoticeSettingActivity again = Robolectric.buildActivity(NoticeSettingActivity.class).setup().get();
		final ListView rows = (ListView) again.findViewById(R.id.lv_awoke);
		Host.idleUntil(() -> rows.getAdapter().getCount() == 2);
		// Row 0 is bound first and its view is then passed back as the convertView for row 1. The
		// click must therefore act on the reminder of the row the view was rebound to.
		View row = rows.getAdapter().getView(0, null, rows);
		rows.getAdapter().getView(1, row, rows).findViewById(R.id.awoker_toggle).performClick();
		assertFalse(system.getAwokers().get(0).getToggleState());
		assertTrue(system.getAwokers().get(1).getToggleState());

		settings.findViewById(R.id.tv_notice_ring).performClick();
		final RingsetActivity rings = Host.follow(settings, RingsetActivity.class);
		final ListView ringList = (ListView) rings.findViewById(R.id.lv_ring);
		Host.idleUntil(() -> ringList.getAdapter() != null);
		// The first entry of the ring list is the silent choice. After choosing it, a newly built
		// settings screen names it as the current ring.
		assertEquals("静音", ringList.getAdapter().getItem(0));
		Host.draw(rings, "rings");
		ringList.performItemClick(null, 0, 0);
		assertEquals("", system.getRingUri());
		Robolectric.buildActivity(NoticeSettingActivity.class).setup();
		assertTrue(Host.screen(Robolectric.buildActivity(NoticeSettingActivity.class).setup().get()).contains("提醒铃声（当前:静音）"));
	}

	@Test
	public void alarmScreenRingsUntilConfirmed() throws Exception {
		SystemService system = system();
		Order order = new Order(null, "PayOrder@00000003-0001", "N1", 1, 10.0, new Date());
		order.setDepartTime(new Date(System.currentTimeMillis() + 3600000L));
		Awoker awoker = system.registerAwoker(order, true);
		Uri ring = Uri.parse("file:///ring.ogg");
		// ShadowMediaPlayer needs media info for a data source before a player can prepare it.
		// Here the info is a 60000 ms duration with no preparation delay.
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(RuntimeEnvironment.getApplication(), ring),
				new ShadowMediaPlayer.MediaInfo(60000, 0));
		system.setRingUri(ring.toString());

		// "aid" carries the reminder's persistence id, which ties the confirmation to the reminder
		// that hasTriggered is checked on.
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), AwokeActivity.class)
				.putExtra("msg", "汕头汽车总站-广州天河客运站").putExtra("aid", awoker.getPersistenceId().getId());
		final AwokeActivity alarm = Robolectric.buildActivity(AwokeActivity.class, intent).setup().get();
		Vibrator vibrator = (Vibrator) alarm.getSystemService(Context.VIBRATOR_SERVICE);
		assertTrue(shadowOf(vibrator).isVibrating());
		// The player is a private field of the alarm screen, so it is read by reflection.
		MediaPlayer player = ReflectionHelpers.getField(alarm, "alarmMusic");
		assertTrue(player.isPlaying());

		AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		Host.draw(dialog, "alarm");
		// Confirming finishes the screen, stops the vibration and releases the player, and the
		// release is what leaves the shadow in the END state.
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		Host.idleUntil(() -> alarm.isFinishing());
		assertFalse(shadowOf(vibrator).isVibrating());
		assertEquals(ShadowMediaPlayer.State.END, ((ShadowMediaPlayer) Shadow.extract(player)).getState());
		assertTrue(system.getAwokers().get(0).hasTriggered());
	}

	/** Slides the row showing the given position to the left, past half of its delete button. */
	static View slide(ListView list, int position) throws InterruptedException {
		// ListView children are only the visible rows, so the child index is the position minus
		// the first visible one. For example, position 18 with row 15 first visible is child 3.
		View row = list.getChildAt(position - list.getFirstVisiblePosition());
		View title = row.findViewById(R.id.title);
		int width = row.findViewById(R.id.del).getWidth();
		long t = SystemClock.uptimeMillis();
		title.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 300, 10, 0));
		// The finger moves left from x=300 by three quarters of the delete button's width, so a
		// 200 px button ends the move at x=150. That is past half the width.
		title.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_MOVE, 300 - width * 3 / 4, 10, 0));
		title.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, 300 - width * 3 / 4, 10, 0));
		final android.view.ViewGroup.MarginLayoutParams margins = (android.view.ViewGroup.MarginLayoutParams) title.getLayoutParams();
		// The wait ends only when the title's left margin equals minus the button's width, which
		// means the row has fully opened.
		Host.idleUntil(() -> margins.leftMargin == -width);
		return row;
	}

	@Test
	public void slideRevealsDeleteThatRemovesTheRow() throws Exception {
		// visible() gives the activity a layout pass, so the row and button sizes read below are
		// not zero.
		TestActivity test = Robolectric.buildActivity(TestActivity.class).setup().visible().get();
		final ListView list = (ListView) test.findViewById(R.id.list);
		Host.idleUntil(() -> list.getChildCount() > 0);
		Host.draw(test, "slide_rest");
		// at rest 删除 is off screen, past the row's text
		View del = list.getChildAt(0).findViewById(R.id.del);
		assertTrue(del.getLeft() >= list.getWidth());

		// after scrolling, a recycled row deletes its own item
		while (list.getLastVisiblePosition() < 21) {
			list.scrollListBy(list.getChildAt(0).getHeight());
		}
		final View open = slide(list, 18).findViewById(R.id.del);
		// taps 删除 once the slide has settled (a tap while it moves is ignored)
		Host.idleUntil(() -> list.getAdapter().getCount() == 21 || !open.performClick());
		// Removing position 18 moves 数据19 up to index 18 while 数据17 stays at 17. This shows the
		// slid row deleted its own item, 数据18, and the count fell from 22 to 21.
		assertEquals("这是一条测试数据17", list.getAdapter().getItem(17));
		assertEquals("这是一条测试数据19", list.getAdapter().getItem(18));
		Host.draw(test, "slide_deleted");
	}
}
