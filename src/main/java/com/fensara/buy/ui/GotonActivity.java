/*
 * Shows the user's purchased orders as a list inside a tab host, one row per order. Each row holds
 * a horizontal pager with one page per ticket, each showing a QR image and a toggle, plus a row of
 * dot indicators. Loading runs on every resume: `LoadTickesTask` reads local orders off the UI
 * thread, stores them in `m_Tickets` and hands them to the adapter, whose `getView` builds each
 * row from `m_Tickets`. Touch handling on every row reads and writes the activity-level `m_Index`
 * and `startpoint_x`, so all rows share one current-page index and one swipe origin. QR bitmaps
 * are cached by content in `m_Bitmpas`.
 */
package com.fensara.buy.ui;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CompoundButton;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.norsato.tern.util.Misc;
import com.norsato.ui.app.Erweima;
import com.norsato.ui.app.MyTabActivity;
import com.norsato.ui.app.PageHelp;
import com.fensara.buy.R;
import com.fensara.buy.ticket.Order;

import java.lang.ref.SoftReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

/**
 * 已购票<br>
 * */
public class GotonActivity extends MyTabActivity implements MyTabActivity.SubActivity,
		View.OnClickListener {

	private ListView m_LvTicket;
	private List<Order> m_Tickets;
	private int m_Width;
	private TicketAdapter m_TicketAdapter;
	/**
	 * Holds the finger-down x on ACTION_DOWN, then is overwritten with the signed swipe distance
	 * on ACTION_UP; it is reset to 0 only after a swipe long enough to change page.
	 */
	private float startpoint_x = 0.0f;
	/**
	 * Current page index for the pagers; per-page touch listeners set it on touch-down, and the
	 * swipe handler steps it by one and clamps it to the row's ticket count.
	 */
	private int m_Index = 0;
	private int m_CircleSize = 0;
	private int m_CircleMargin = 0;
	/**
	 * Soft references let the system reclaim QR bitmaps under memory pressure; `getErweima`
	 * rebuilds any entry whose referent has been cleared.
	 */
	private HashMap<String, SoftReference<Bitmap>> m_Bitmpas = new HashMap<String, SoftReference<Bitmap>>();
	private DisplayMetrics metrics;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.goton);
		initTicketService();
		m_VContent = m_LvTicket = (ListView) findViewById(R.id.lv_gotonticket);
		initHeader(R.string.goton, false, true);

		m_TicketAdapter = new TicketAdapter();
		m_LvTicket.setAdapter(m_TicketAdapter);
		metrics = getMetrics();
		m_Width = metrics.widthPixels;
		m_CircleSize = PageHelp.dip2px(metrics, 10);
		m_CircleMargin = PageHelp.dip2px(metrics, 10);
	}

	@Override
	protected void reloadData() {
		super.reloadData();
		// Runs on every `onResume`, so the list is re-read from local storage each time this tab
		// comes back into view.
		new LoadTickesTask(this, null, false).execute();
	}

	@Override
	protected void onResume() {
		super.onResume();
		reloadData();
	}

	class LoadTickesTask extends AbstractAsyncTask<String, Boolean> {
		private List<Order> tickets;

		public LoadTickesTask(Activity activity, String msg, boolean cancelable) {
			super(activity, msg, cancelable);
		}

		@Override
		protected Boolean doInBackground(String... params) {
			tickets = m_TicketService.getLocalOrders(1);
			// A null result reports failure; an empty list still counts as success.
			return tickets != null;
		}

		@Override
		protected void onSuccess(boolean flag, int resid) {
			// The base class receives whether the list is empty rather than the background result
			// flag; `tickets` is non-null here only if `onSuccess` runs just for a true background
			// result.
			super.onSuccess(tickets.isEmpty(), resid);
			// Must be assigned before `setData`, because `getView` reads rows from `m_Tickets`,
			// not from the adapter's own list.
			m_Tickets = tickets;
			m_TicketAdapter.setData(m_Tickets);
		}
	}

	@Override
	public void dispatchNewIntent(Intent intent) {
	}

	@Override
	public void dispatchActivityResult(int requestCode, int resultCode,
			Intent data) {
	}

	private class TicketAdapter extends BaseAdapter {

		/**
		 * Starts as an empty list so `getCount` returns 0 before the first load finishes.
		 */
		private List<Order> tickets = Collections.emptyList();

		public void setData(List<Order> gtickets) {
			tickets = gtickets;
			notifyDataSetChanged();
		}

		@Override
		public int getCount() {
			return tickets.size();
		}

		@Override
		public Order getItem(int position) {
			return tickets.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			Order order = m_Tickets.get(position);
			List<String[]> tickets = order.getFormatTickets();
			final int ticketnum = tickets.size();
			final Holder holder = new Holder();
			LayoutInflater inflater = getLayoutInflater();
			// A new row is inflated and a new `Holder` built on every call; `convertView` is never
			// reused, so each row's listeners capture only its own holder.
			convertView = inflater.inflate(
					com.fensara.buy.R.layout.goton_list_item, null);
			holder.m_Circles = (LinearLayout) convertView
					.findViewById(R.id.ll_circles);
			holder.m_Hs = (HorizontalScrollView) convertView
					.findViewById(R.id.sc_ticket);
			holder.m_Vticket = (LinearLayout) convertView
					.findViewById(R.id.ll_goton_ticket);
			((TextView) convertView.findViewById(R.id.tv_goton_depttime))
					.setText(PageHelp.formatLongTime(order.getDepartTime()));
			// 张数
			((TextView) convertView.findViewById(R.id.v_goton_count))
					.setText(Misc.toString(order.getCount()));
			// 站点
			holder.m_TvStations = (TextView) convertView
					.findViewById(R.id.tv_goton_stations);
			holder.m_TvStations.setText(order.getStartStation() + "-"
					+ order.getDestStation());
			// 勾选
			holder.m_TvCheckNo = (TextView) convertView
					.findViewById(R.id.tv_goton_checkno);
			// The displayed count restarts at zero for each newly built row; the running count
			// lives in this view's tag, which is unset here.
			holder.m_TvCheckNo.setText("0张");
			// Snaps the pager to whole pages. On release, if the drag is shorter than a third of
			// the screen width it scrolls back to the current page; otherwise it moves one page
			// opposite to the drag direction. Returning true on ACTION_UP keeps the scroll view
			// from applying its own fling.
			holder.m_Hs.setOnTouchListener(new View.OnTouchListener() {

				@Override
				public boolean onTouch(View v, MotionEvent event) {
					boolean result = false;
					int actionType = event.getAction();
					if (MotionEvent.ACTION_DOWN == actionType) {
						startpoint_x = event.getX();
					}
					if (MotionEvent.ACTION_UP == actionType) {
						startpoint_x = event.getX() - startpoint_x;
					}
					if (MotionEvent.ACTION_UP == actionType) {
						int[] location = new int[2];
						holder.m_Hs.getLocationInWindow(location);
						result = true;
						// Example: with a width of 1080 px the threshold is 360. A drag of -500 px
						// moves from page 0 to page 1 and scrolls to x = 1080. A drag of 200 px
						// snaps back to x = `m_Index` * 1080.
						if (Math.abs(startpoint_x) < m_Width / 3) {
							holder.m_Hs.smoothScrollTo(m_Index * m_Width,
									location[1]);
						} else {
							if (startpoint_x > 0) {
								m_Index = m_Index - 1;
							} else {
								m_Index = m_Index + 1;
							}
							// Clamping keeps the index within [0, ticketnum - 1], so scrolling
							// never runs past the first or last page and the indicator lookup
							// below stays in range.
							if (m_Index < 0) {
								m_Index = 0;
							} else if (m_Index >= ticketnum) {
								m_Index = ticketnum - 1;
							}
							holder.m_Hs.smoothScrollTo(m_Index * m_Width,
									location[1]);
							startpoint_x = 0.0f;
							// 显示
							if (ticketnum != 1 && m_Index < ticketnum) {
								for (View view : holder.m_Tvlist) {
									view.setBackgroundResource(R.drawable.circle_ticke);
								}
								holder.m_Tvlist.get(m_Index)
										.setBackgroundResource(R.drawable.circle_ticket_solid);
							}
						}
					}
					return result;
				}
			});
			holder.m_Tvlist = new ArrayList<View>();
			for (int i = 0; i < ticketnum; i++) {

				LayoutInflater inflater2 = getLayoutInflater();
				LinearLayout llayout = (LinearLayout) inflater2.inflate(
						R.layout.goton_list_item_child, null);
				llayout.setOrientation(LinearLayout.HORIZONTAL);
				llayout.setGravity(Gravity.CENTER);
				// Every page is exactly one screen width wide and 240 dp tall, so page i starts at
				// x = i * `m_Width`, which is the offset the swipe handler scrolls to.
				LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
						m_Width, PageHelp.dip2px(metrics, 240));
				llayout.setLayoutParams(lp);
				// The position tag is read back on touch-down to set `m_Index` to the page under
				// the finger.
				llayout.setTag(i);
				ImageView iv = (ImageView) llayout
						.findViewById(R.id.img_goton_codeimg);
				// Element 0 of each formatted ticket is encoded into the QR image; elements 1 and
				// 2 fill the two text fields below.
				String key = tickets.get(i)[0];
				Bitmap erweima = getErweima(key);
				iv.setImageBitmap(erweima);
				iv.setScaleType(ImageView.ScaleType.CENTER_CROP);
				((TextView) llayout.findViewById(R.id.tv_goton_tradeno))
						.setText(tickets.get(i)[1]);
				((TextView) llayout.findViewById(R.id.v_goton_ticketno))
						.setText(tickets.get(i)[2]);
				((ToggleButton) llayout.findViewById(R.id.btn_goton_flag))
						.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

							@Override
							public void onCheckedChanged(
									CompoundButton buttonView, boolean isChecked) {
								// The running count is kept in the counter view's tag and parsed
								// back on each toggle, with 0 passed for the still-unset first
								// read. Each check adds one and each uncheck subtracts one.
								int count = Misc.toInt(Misc
										.toString(holder.m_TvCheckNo.getTag()), 0);
								if (isChecked) {
									count++;
								} else {
									count--;
								}
								holder.m_TvCheckNo.setTag(count);
								holder.m_TvCheckNo.setText(new StringBuilder()
										.append(count).append("张").toString());
							}
						});
				llayout.setOnTouchListener(new View.OnTouchListener() {

					@Override
					public boolean onTouch(View v, MotionEvent event) {
						int actionType = event.getAction();
						if (MotionEvent.ACTION_DOWN == actionType) {
							// Returning false leaves the event to the scroll view, so this
							// listener only records which page the gesture began on.
							m_Index = Misc.toInt(Misc.toString(v.getTag()));
						}
						return false;
					}
				});
				holder.m_Vticket.addView(llayout);
				// 圆圈指示
				getLayoutInflater();
				TextView tView = new TextView(GotonActivity.this);
				tView.setId(i);
				LinearLayout.LayoutParams lptv = new LinearLayout.LayoutParams(
						m_CircleSize, m_CircleSize);
				lptv.setMargins(m_CircleMargin, m_CircleMargin, m_CircleMargin,
						m_CircleMargin);
				int drawableid = R.drawable.circle_ticke;
				// A fresh row starts at scroll position 0, so the first dot is drawn solid.
				if (i == 0) {
					drawableid = R.drawable.circle_ticket_solid;
				}
				tView.setBackgroundResource(drawableid);
				tView.setLayoutParams(lptv);
				holder.m_Circles.addView(tView);
				holder.m_Tvlist.add(tView);
			}
			return convertView;
		}
	}

	private class Holder {
		LinearLayout m_Circles;
		HorizontalScrollView m_Hs;
		public LinearLayout m_Vticket;
		public List<View> m_Tvlist;
		public TextView m_TvStations;
		public TextView m_TvCheckNo;// 勾选数
	}

	@Override
	public void onClick(View v) {
	}

	/**
	 * Returns the cached bitmap for `key`, or generates a 300×300 QR image when there is no entry
	 * or the soft reference has been cleared, then stores it under the same key.
	 */
	private Bitmap getErweima(String key) {
		Bitmap ret;
		SoftReference<Bitmap> sr = m_Bitmpas.get(key);
		if (sr == null || sr.get() == null) {
			Bitmap bmp = Erweima.createQRImage(key, 300, 300);
			ret = bmp;
			m_Bitmpas.put(key, new SoftReference<Bitmap>(bmp));
		} else {
			ret = sr.get();
		}
		return ret;
	}
}
