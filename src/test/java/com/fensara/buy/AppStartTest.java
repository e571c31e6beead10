/*
 * Launches the app through its welcome screen with Host and checks its opening state: the search
 * activity sits in the tab host, the screen text holds the search title, and a station ID comes
 * back from the settings.
 */
package com.fensara.buy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.fensara.buy.ui.CoachSearchActivity;
import com.fensara.buy.ui.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Starts the app as the launcher does and prints what the screen shows (the README's start). */
@RunWith(RobolectricTestRunner.class)
public class AppStartTest extends ServerTest {
	@Test
	public void startsAtTheBuyTab() throws Exception {
		MainActivity main = Host.launch();
		assertTrue(main.getLocalActivityManager().getActivity("CoachSearchActivity") instanceof CoachSearchActivity);
		String screen = Host.screen(main);
		System.out.println(screen);
		assertTrue(screen.contains("汽车票查询"));
		// The value is UniteId text: type PassengerStation, ordinal 0001-0001.
		assertEquals("PassengerStation@0001-0001", main.getDataSource().getSystemConfig("station_belong").value);
	}
}
