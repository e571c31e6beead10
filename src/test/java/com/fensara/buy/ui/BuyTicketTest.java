package com.fensara.buy.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.ListView;
import android.widget.TextView;

import com.fensara.buy.Host;
import com.fensara.buy.R;
import com.fensara.buy.ticket.Coach;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import stub.server.TicketServer;

@RunWith(RobolectricTestRunner.class)
public class BuyTicketTest {
	static TicketServer _Server;

	@BeforeClass
	public static void startServer() throws Exception {
		_Server = Host.startServer();
	}

	@AfterClass
	public static void stopServer() {
		_Server.stop();
	}

	static String toast() {
		TextView tv = (TextView) ShadowToast.getLatestToast().getView().findViewById(R.id.message);
		return tv.getText().toString();
	}

	/** Picks a station in PoiActivity, opened from the search tab, and hands the result back. */
	static void choose(MainActivity main, CoachSearchActivity search, int field, String name) throws Exception {
		search.findViewById(field).performClick();
		Intent poiIntent = shadowOf(main).getNextStartedActivityForResult().intent;
		final PoiActivity poi = org.robolectric.Robolectric.buildActivity(PoiActivity.class, poiIntent).setup().get();
		final ListView list = (ListView) poi.findViewById(R.id.lv_poi);
		Host.idleUntil(() -> list.getAdapter().getCount() > 1);
		int position = -1;
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			Object item = list.getAdapter().getItem(i);
			if (item instanceof com.fensara.buy.ticket.Station && name.equals(((com.fensara.buy.ticket.Station) item).getStationName())) {
				position = i;
			}
		}
		list.performItemClick(null, position, position);
		assertTrue(poi.isFinishing());
		shadowOf(main).receiveResult(poiIntent, shadowOf(poi).getResultCode(), shadowOf(poi).getResultIntent());
	}

	@Test
	public void choosesStationsAndSearchesCoaches() throws Exception {
		MainActivity main = Host.launch();
		CoachSearchActivity search = (CoachSearchActivity) main.getLocalActivityManager().getActivity("CoachSearchActivity");
		TextView start = (TextView) search.findViewById(R.id.tv_coachsearch_startstastion);
		TextView dest = (TextView) search.findViewById(R.id.tv_coachsearch_deststastion);

		search.findViewById(R.id.btn_coachsearch_search).performClick();
		assertEquals("请选择出发站", toast());

		choose(main, search, R.id.tv_coachsearch_startstastion, "广州天河客运站");
		assertEquals("广州天河客运站", start.getText().toString());
		search.findViewById(R.id.btn_coachsearch_search).performClick();
		assertEquals("请选择到达站", toast());
		choose(main, search, R.id.tv_coachsearch_deststastion, "汕头汽车总站");
		search.findViewById(R.id.btn_search_exchange).performClick();
		assertEquals("汕头汽车总站", start.getText().toString());
		assertEquals("广州天河客运站", dest.getText().toString());

		search.findViewById(R.id.btn_coachsearch_search).performClick();
		CoachActivity coaches = Host.follow(search, CoachActivity.class);
		final ListView list = (ListView) coaches.findViewById(R.id.lv_coach);
		Host.idleUntil(() -> list.getAdapter().getCount() == 2);
		assertEquals("K1001", ((Coach) list.getAdapter().getItem(0)).getNumber());
		coaches.findViewById(R.id.tv_coach_list_pricefilter).performClick();
		assertEquals("K1003", ((Coach) list.getAdapter().getItem(0)).getNumber());
	}
}
