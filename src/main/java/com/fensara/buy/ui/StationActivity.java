/*
 * Tab page for the passenger station: a header with the station icon and a short description, a
 * pull-to-refresh list of locally stored push messages, a hotline dialog and a button that opens
 * MessageActivity. onRefresh and onResume go through reloadData, which starts LoadPushTask. That
 * task reads m_SystemService.getLocalPushes in the background and hands the list to PushAdapter.
 * The task also sets m_Curtime, which getTimestr uses to label each row with a relative time. One
 * onItemClick serves both the push list and the hotline dialog list, told apart by the parent's
 * view id.
 */
package com.fensara.buy.ui;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.norsato.tern.util.Misc;
import com.norsato.ui.app.MyTabActivity;
import com.norsato.ui.app.PageHelp;
import com.norsato.ui.app.RefreshListView;
import com.norsato.ui.myview.YMDialog;
import com.fensara.buy.R;
import com.fensara.buy.system.PassengerStation;
import com.fensara.buy.system.SystemMessage;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;

public class StationActivity extends MyTabActivity implements MyTabActivity.SubActivity,
		View.OnClickListener, AdapterView.OnItemClickListener, RefreshListView.PullToRefreshListener {
	public static final String RECEIVE_SYSTEMMSG = "receive_systemmsg";
	private ListView m_LvPush;
	private RefreshListView m_RefreshView;
	private PushAdapter m_PushAdapter;
	private List<SystemMessage> m_Pushes;
	private List<String> m_Hots;
	private List<Line> m_Lines;
	private ListView lv_DiaList;
	/**
	 * Reference "now" taken once per load, so every row of one load is aged against the same
	 * instant.
	 */
	private Date m_Curtime;
	private View m_Vall;
	private Button m_BtnHotline;
	private Button m_BtnOpinion;
	/**
	 * Resolved once in onCreate: COLOR_FIRST marks unread messages and COLOR_LIGTHGRAY marks read
	 * ones.
	 */
	private int COLOR_LIGTHGRAY;
	private int COLOR_FIRST;
	/**
	 * Set from the "not_as_subview" intent extra; when true, Back finishes this activity instead
	 * of deferring to the tab host.
	 */
	private boolean m_NotAsSubView;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.station);
		m_LvPush = (ListView) findViewById(R.id.lv_push);
		initHeader(R.string.station_nxcoach, false, false);
		m_LvPush.setOnItemClickListener(this);
		m_RefreshView = (RefreshListView) findViewById(R.id.refreshable_view);
		m_RefreshView.init(-1);
		m_RefreshView.setOnRefreshListener(this, R.layout.station);
		m_Vall = findViewById(R.id.v_station_all);
		m_PushAdapter = new PushAdapter();
		m_LvPush.setAdapter(m_PushAdapter);
		m_Vall.setOnClickListener(this);
		m_BtnHotline = (Button) findViewById(R.id.btn_station_hotline);
		m_BtnHotline.setOnClickListener(this);
		m_BtnOpinion = (Button) findViewById(R.id.btn_station_opinion);
		m_BtnOpinion.setOnClickListener(this);
		m_Res = getResources();
		COLOR_FIRST = m_Res.getColor(R.color.col_first);
		COLOR_LIGTHGRAY = m_Res.getColor(R.color.col_lightgray);
		// m_Hots holds the dialog's display labels, and m_Lines repeats them in the same order
		// with the number to dial, so a dialog position indexes both.
		m_Hots = Arrays.asList("0754-00000001（汕头）", "0754-00000002（汕头）",
				"0754-00000003（汕头）", "13000000001（珠海）", "13000000002（中山）");
		m_Lines = new ArrayList<Line>();
		m_Lines.add(new Line("0754-00000001（汕头）", "0754-00000001"));
		m_Lines.add(new Line("0754-00000002（汕头）", "0754-00000002"));
		m_Lines.add(new Line("0754-00000003（汕头）", "0754-00000003"));
		m_Lines.add(new Line("13000000001（珠海）", "13000000001"));
		m_Lines.add(new Line("13000000002（中山）", "13000000002"));
		flushStationMsg();
		m_RefreshView.performRefreshing();
		m_NotAsSubView = getIntent().getBooleanExtra("not_as_subview", false);
	}

	private void flushStationMsg() {
		PassengerStation ps = m_SystemService.getPStationBelong();
		if (ps != null) {
			ImageView icon = (ImageView) findViewById(R.id.v_station_icon);
			Bitmap bmp = ps.getIconImage();
			if (bmp != null)
				icon.setImageBitmap(bmp);
		}
		if (ps != null && !Misc.isEmpty(ps.getDescri())) {
			TextView descri = (TextView) findViewById(R.id.v_station_descri);
			// Descriptions longer than 40 characters are cut in the header, e.g. 55 characters
			// show as the first 40 plus "..."; exactly 40 are shown whole.
			if (ps.getDescri().length() > 40) {
				descri.setText(ps.getDescri().substring(0, 40) + "...");
			} else
				descri.setText(ps.getDescri());
		}
	}

	@Override
	protected void reloadData() {
		super.reloadData();
		// Each call starts a fresh LoadPushTask; nothing here stops or waits for one that is
		// already running.
		new LoadPushTask().execute();
	}

	@Override
	public void onClick(View v) {
		if (v == m_Vall) {
			showAnimation();
			startActivity(new Intent(this, StationIntroduceActivity.class));
		} else if (v == m_BtnHotline) {
			// The dialog is built by onCreateDialog under DIALOG_HOTLINE, and its taps come back
			// through onItemClick under R.id.lv_list.
			showDialog(DIALOG_HOTLINE);
		} else if (v == m_BtnOpinion) {
			showAnimation();
			startActivity(new Intent(this, MessageActivity.class));
		}
	}

	private final int DIALOG_HOTLINE = 1;

	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog;
		if (DIALOG_HOTLINE == id) {
			YMDialog ymdialog = new YMDialog(this);
			dialog = ymdialog.createListDialog("请选择要拨打的热线", false, false);
			lv_DiaList = ymdialog.getListView();
			lv_DiaList.setAdapter(new ArrayAdapter<String>(this,
					R.layout.spinner_item, m_Hots));
			lv_DiaList.setOnItemClickListener(this);
		} else
			dialog = super.onCreateDialog(id);
		return dialog;
	}

	public String getTimestr(Date date) {
		String s;
		// Age in milliseconds against m_Curtime, which LoadPushTask must have set first. Over 5
		// days (432000000) shows the formatted date. Over 1 day shows whole days, e.g. 90000000
		// gives 1. Over 1 hour shows hours, e.g. 7200000 gives 2.
		long diff = m_Curtime.getTime() - date.getTime();

		if (diff > 432000000L) {
			s = PageHelp.formatDate(date);
		} else if (diff > 86400000L) {
			s = ((int) diff / 86400000) + "天前";
		} else if (diff > 3600000L) {
			s = ((int) diff / 3600000) + "小时前";
		} else {
			// Under an hour shows whole minutes. Anything below one minute, including a negative
			// age, gives 0 and falls to the "just now" text.
			int dif = (int) diff / 60000;
			if (dif > 0) {
				s = dif + "分钟前";
			} else
				s = "刚刚";
		}
		return s;
	}

	@Override
	public void dispatchNewIntent(Intent intent) {
	}

	@Override
	public void dispatchActivityResult(int requestCode, int resultCode,
			Intent data) {
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		switch (parent.getId()) {
		case R.id.lv_push:
			SystemMessage push = ((SystemMessage) parent
					.getAdapter().getItem(
					position));
			// For link messages the subject itself is the URL opened in WebViewActivity. Other
			// messages open PushDetailActivity by persistence id.
			if (push.isHttpLink()) {
				Intent intent = new Intent(this, WebViewActivity.class);
				intent.putExtra("url", push.getSubject());
				intent.putExtra("object", push.getPersistenceId().getId());
				startActivity(intent);
			} else {
				Intent intent = new Intent(this, PushDetailActivity.class);
				intent.putExtra("object", push.getPersistenceId().getId());
				showAnimation();
				startActivity(intent);
			}
			// Only on the first open is the message marked read, timestamped and flushed, and the
			// parent MainActivity's unread count refreshed. The tapped row is greyed directly
			// rather than rebuilding the adapter.
			if (!push.hasRead()) {
				push.beReadded();
				push.markTimestamp();
				push.flush();
				if (getParent() instanceof MainActivity)
					((MainActivity) getParent()).updateSpreadCount();
				((TextView) view.findViewById(R.id.tv_pushitem_subject))
						.setTextColor(COLOR_LIGTHGRAY);
				((TextView) view.findViewById(R.id.tv_pushitem_content))
						.setTextColor(COLOR_LIGTHGRAY);
			}
			break;
		case R.id.lv_list:
			dismissDialog(DIALOG_HOTLINE);
			// Dashes are stripped before dialing, e.g. "0754-00000001" becomes "075400000001".
			toDial(m_Lines.get(position).number.replace("-", ""));
			break;
		}
	}

	private class PushAdapter extends BaseAdapter {
		/**
		 * Starts as an empty list, so getCount is 0 before the first load. setData ignores null
		 * and keeps the current list.
		 */
		private List<SystemMessage> pushes = Collections.emptyList();
		LayoutInflater inflater = getLayoutInflater();

		public void setData(List<SystemMessage> pushes) {
			if (pushes != null) {
				this.pushes = pushes;
				notifyDataSetChanged();
			}
		}

		@Override
		public int getCount() {
			return pushes.size();
		}

		@Override
		public SystemMessage getItem(int position) {
			return pushes.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View cv, ViewGroup parent) {
			SystemMessage sp = pushes.get(position);
			Holder holder;
			// Views are recycled through the Holder tag, so the child lookups run only when a row
			// is first inflated.
			if (cv == null) {
				cv = inflater.inflate(R.layout.push_item, null);
				holder = new Holder();
				holder.m_Subjects = (TextView) cv
						.findViewById(R.id.tv_pushitem_subject);
				holder.m_RepleasedTime = (TextView) cv
						.findViewById(R.id.tv_pushitem_time);
				holder.m_Content = (TextView) cv
						.findViewById(R.id.tv_pushitem_content);
				cv.setTag(holder);
			} else {
				holder = (Holder) cv.getTag();
			}
			// Both colours are set on every bind, because a recycled row keeps the colour of the
			// message it showed before.
			if (sp.hasRead()) {
				holder.m_Subjects.setTextColor(COLOR_LIGTHGRAY);
				holder.m_Content.setTextColor(COLOR_LIGTHGRAY);
			} else {
				holder.m_Subjects.setTextColor(COLOR_FIRST);
				holder.m_Content.setTextColor(COLOR_FIRST);
			}
			holder.m_Subjects.setText(sp.getTitle());
			holder.m_Content.setText(sp.getSubject());
			holder.m_RepleasedTime.setText(getTimestr(sp.getSendTime()));
			return cv;
		}
	}

	private void toDial(String mobile) {
		Intent intent = new Intent();
		// ACTION_DIAL opens the dialer with the number filled in and leaves placing the call to
		// the user.
		intent.setAction("android.intent.action.DIAL");
		intent.setData(Uri.parse("tel:" + mobile));
		showAnimation();
		startActivity(intent);
	}

	private class Holder {
		public TextView m_Subjects;
		public TextView m_RepleasedTime;
		public TextView m_Content;
	}

	private class LoadPushTask extends
			AsyncTask<Void, Void, List<SystemMessage>> {
		@Override
		protected List<SystemMessage> doInBackground(Void... params) {
			// Written on the background thread before the list is returned, and read by getView
			// only after onPostExecute hands the data to the adapter.
			m_Curtime = new Date();
			return m_SystemService.getLocalPushes();
		}

		@Override
		protected void onPostExecute(List<SystemMessage> result) {
			// A cancelled task or a finishing or destroyed activity must not touch the views, so
			// the result is dropped.
			if (isCancelled() || isDestroyed() || isFinishing()) {
				return;
			}
			m_RefreshView.finishRefreshing();
			m_RefreshView.hideMsg();
			if (result != null) {
				m_Pushes = result;
				// An empty result only shows the "no messages" text. The adapter keeps whatever it
				// showed before.
				if (result.size() > 0) {
					m_PushAdapter.setData(m_Pushes);
				} else {
					m_RefreshView.showMsg("还没有消息哦！");
				}
			} else {
				m_RefreshView.showMsg("消息加载失败啦~\n可以尝试下拉刷新！");
			}
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		// m_Pushes stays null until a load returns a non-null list, so until then a resume clicks
		// the refresh view instead of calling reloadData directly.
		if (m_Pushes == null) {
			m_RefreshView.performClick();
		} else {
			reloadData();
		}
	}

	@Override
	public void onRefresh(ListView listview) {
		reloadData();
	}

	public static class Line {
		/**
		 * Display label, matching the entry at the same index in m_Hots.
		 */
		String name;
		/**
		 * Number as written with a dash; toDial removes the dashes.
		 */
		String number;

		public Line(String name, String number) {
			this.name = name;
			this.number = number;
		}
	}

	@Override
	public void onBackPressed() {
		if (m_NotAsSubView) {
			finish();
		} else {
			super.onBackPressed();
		}
	}
}
