/*
 * Lets the user manage departure reminders: a master switch, a lead time chosen from four
 * half-hour steps, a ringtone entry and a list of stored reminders, each with its own switch. Each
 * resume calls reloadData, which shows the ring name and starts LoadAwokerTast; that task deletes
 * past departures from storage and hands the rest, minus triggered ones, to m_Awokers and the
 * adapter. Arming and cancelling both build a PendingIntent for AwokeActivity keyed by the
 * reminder's request code, so a cancel finds the alarm that was armed. Every switch change is
 * saved through changeAwokerState.
 */
package com.fensara.buy.ui;

import android.app.AlarmManager;
import android.app.Dialog;
import android.app.PendingIntent;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.CompoundButton;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.norsato.tern.Persister;
import com.norsato.tern.util.Misc;
import com.norsato.ui.app.PageHelp;
import com.norsato.ui.myview.YMDialog;
import com.fensara.buy.R;
import com.fensara.buy.system.Awoker;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.List;

public class NoticeSettingActivity extends BaseActivity implements View.OnClickListener,
		AdapterView.OnItemClickListener {
	private TextView m_BtnRingSet;
	private TextView m_TvChange;
	private ToggleButton m_Tgb;
	private ListView m_Lvawoke;
	/**
	 * Null until the first load finishes or the master switch is clicked; after a load it is the
	 * same list the adapter shows, so adapter positions index it.
	 */
	private List<Awoker> m_Awokers;
	private AwokerAdaper m_AwokerAdaper;
	private List<String> m_Hours;
	private final int DIALOG_HOUR = 1;
	/**
	 * Fetched lazily by the arming methods; cancelAlarm fetches it every time.
	 */
	AlarmManager aManager;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.noticesetting);
		initHeader(R.string.notice_setting, true, false);

		// The stored notice time is an index 0..3 into these labels; index i means (i+1)*30
		// minutes before departure, as applied in SetAwokerCommon.
		m_Hours = Arrays.asList("提前半个小时", "提前1个小时", "提前1个半小时", "提前2个小时");
		m_TvChange = (TextView) findViewById(R.id.tv_noticesetting_change);
		m_TvChange.setOnClickListener(this);
		m_Tgb = (ToggleButton) findViewById(R.id.toggle_noticesetting_toggle);
		m_Lvawoke = (ListView) findViewById(R.id.lv_awoke);
		m_AwokerAdaper = new AwokerAdaper();
		m_Lvawoke.setAdapter(m_AwokerAdaper);
		m_BtnRingSet = (TextView) findViewById(R.id.tv_notice_ring);
		m_BtnRingSet.setOnClickListener(this);
		boolean ischecked = m_SystemService.getNoticeState();
		m_Tgb.setChecked(ischecked);
		m_Tgb.setOnClickListener(this);
		// Set before any dialog can be created, since onCreateDialog reads it.
		m_Res = getResources();
		initText(ischecked);
	}

	@Override
	protected void reloadData() {
		super.reloadData();
		String ringname = m_SystemService.getRingname();
		if (!Misc.isEmpty(ringname)) {
			m_BtnRingSet.setText(getResources().getString(R.string.notice_ring_extra) + "（当前:"
					+ ringname + "）");
		}
		// Runs on every resume, so returning from the ring screen refreshes both the name and the
		// list.
		new LoadAwokerTast().execute();

	}

	@Override
	protected void onResume() {
		super.onResume();
		reloadData();
	}

	private void initText(boolean ischecked) {
		m_TvChange.setVisibility(ischecked ? View.VISIBLE : View.GONE);
		// Throws if the stored notice time is outside 0..3.
		if (ischecked)
			m_TvChange.setText(m_Hours.get(m_SystemService.getNoticeTime()));
	}

	@Override
	public void onClick(View v) {
		if (v == m_TvChange) {
			showDialog(DIALOG_HOUR);
		} else if (v == m_Tgb) {
			// The ToggleButton has already flipped when the click arrives, so this is the new
			// state.
			boolean ischecked = m_Tgb.isChecked();
			initText(ischecked);
			m_SystemService.setNoticeToggle(ischecked);
			// This fallback list comes straight from the service, unfiltered, until the reload
			// below replaces it.
			if (m_Awokers == null) {
				m_Awokers = m_SystemService.getAwokers();
			}
			if (ischecked) {
				// Enabling arms every reminder in the list and saves each one as on.
				modifyOrSetAwoker(m_Awokers, false);
			} else {
				// -1 means all reminders; only those currently on are cancelled, and each is saved
				// as off.
				cancelAlarm(m_Awokers, -1);
			}
			reloadData();
		} else if (m_BtnRingSet == v) {
			Intent intent = new Intent(this, RingsetActivity.class);
			startActivity(intent);
			showAnimation();
		}
	}

	private ListView lv_DiaList;

	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog = null;
		if (DIALOG_HOUR == id) {
			YMDialog ymdialog = new YMDialog(this);
			// showDialog builds this once and reuses the same dialog afterwards.
			dialog = ymdialog.createListDialog(m_Res.getString(R.string.notice_early), false, false);
			lv_DiaList = ymdialog.getListView();
			lv_DiaList.setAdapter(new ArrayAdapter<String>(this, R.layout.spinner_item, m_Hours));
			lv_DiaList.setOnItemClickListener(this);
		} else {
			dialog = super.onCreateDialog(id);
		}

		return dialog;
	}

	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		dismissDialog(DIALOG_HOUR);
		m_TvChange.setText(m_Hours.get(position));
		m_SystemService.setNoticeTime(position);
		// Reschedules only reminders switched on, using the new lead time; does nothing if the
		// list has not loaded yet.
		modifyOrSetAwoker(m_Awokers, true);
	}

	private void setAlarm(Awoker ak) {
		// Saved as on before the alarm is scheduled.
		changeAwokerState(ak, true);
		if (aManager == null)
			aManager = (AlarmManager) getSystemService(ALARM_SERVICE);
		Intent intent = new Intent(this, AwokeActivity.class);
		SetAwokerCommon(intent, ak);
	}

	/**
	 * With ismodify true, reminders switched off are skipped; otherwise all are switched on.
	 * Example: three reminders, one off, ismodify true gives count 2. No message is shown for an
	 * empty list.
	 */
	private void modifyOrSetAwoker(List<Awoker> list, boolean ismodify) {
		// Nothing to arm before the reminders have loaded.
		if (list == null)
			return;
		if (aManager == null)
			aManager = (AlarmManager) getSystemService(ALARM_SERVICE);
		// One Intent serves the whole loop; SetAwokerCommon overwrites its extras for each
		// reminder.
		Intent intent = new Intent(this, AwokeActivity.class);
		int count = 0;
		for (Awoker ak : list) {
			if (ismodify && !ak.getToggleState()) {
				continue;
			}
			count++;
			if (!ismodify)
				changeAwokerState(ak, true);
			SetAwokerCommon(intent, ak);
		}
		if (list.size() > 0)
			showmsg((ismodify?"更新了":"设置了")+count + "个闹铃");

	}

	/**
	 * Adds the message and id extras, computes the trigger time and schedules a wake-up alarm.
	 */
	private void SetAwokerCommon(Intent intent, Awoker ak) {

		intent.putExtra("msg", ak.getStationInfo() + "\n"
				+ PageHelp.formatLongTime(ak.getDepetTime()) + "发车");
		intent.putExtra("aid", ak.getPersistenceId().getId());
		Calendar c = Calendar.getInstance();
		// departures less than two hours away ring almost immediately
		if (ak.getDepetTime().getTime() - c.getTimeInMillis() < 2*60 * 60 * 1000) {
			c.add(Calendar.SECOND, 3);
		} else {
			c.setTime(ak.getDepetTime());
			// Example: notice time 1 gives (1+1)*-30 = -60, so a 18:00 departure rings at 17:00.
			c.add(Calendar.MINUTE, (m_SystemService.getNoticeTime() + 1) * -30);
		}
		// The request code keeps each reminder's PendingIntent separate; FLAG_CANCEL_CURRENT
		// replaces an earlier one for the same reminder, so re-arming reschedules instead of
		// adding a second alarm.
		PendingIntent pi = PendingIntent.getActivity(this, ak.getReqCode(), intent,
				PendingIntent.FLAG_CANCEL_CURRENT);
		aManager.set(AlarmManager.RTC_WAKEUP, c.getTimeInMillis(), pi);
	}

	/**
	 * A position from 0 turns off that one reminder if it is on; an out-of-range position is
	 * ignored. Empty or null lists do nothing.
	 */
	private void cancelAlarm(List<Awoker> list, int position) {
		if (list == null || list.isEmpty())
			return;
		aManager = (AlarmManager) getSystemService(ALARM_SERVICE);
		Intent intent = new Intent(this, AwokeActivity.class);
		if (position != -1) {
			if (position < list.size()) {
				Awoker ak = list.get(position);
				if (ak.getToggleState()) {
					changeAwokerState(ak, false);
					cancelAlarmSingel(ak, intent);
				}
			}
		} else {
			for (Awoker ak : list) {
				if (ak.getToggleState()) {
					cancelAlarmSingel(ak, intent);
				}
			}
		}
	}

	/**
	 * Intent extras do not count when PendingIntents are matched, so the same request code and
	 * target find the armed alarm.
	 */
	private void cancelAlarmSingel(Awoker ak, Intent intent) {
		changeAwokerState(ak, false);
		PendingIntent pi = PendingIntent.getActivity(this, ak.getReqCode(), intent,
				PendingIntent.FLAG_CANCEL_CURRENT);
		aManager.cancel(pi);
	}

	/**
	 * Saves the switch with a fresh timestamp through flush.
	 */
	private void changeAwokerState(Awoker ak, boolean toggle) {
		ak.setToggle(toggle);
		ak.markTimestamp();
		ak.flush();
	}

	private class AwokerAdaper extends BaseAdapter {
		/**
		 * Starts empty so getCount works before the first load; setData ignores null.
		 */
		List<Awoker> awokers = Collections.emptyList();
		LayoutInflater inflater = getLayoutInflater();

		public void setData(List<Awoker> awokers) {
			if (null != awokers) {
				this.awokers = awokers;
				notifyDataSetChanged();
			}

		}

		public int getCount() {
			return awokers.size();
		}

		public Awoker getItem(int i) {
			return awokers.get(i);
		}

		public long getItemId(int position) {
			return position;
		}

		public View getView(int position, View cv, ViewGroup parent) {
			Holder holder;
			// Reads the adapter's own list, the one LoadAwokerTast passed to setData.
			final Awoker ak = awokers.get(position);
			if (cv == null) {
				holder = new Holder();
				cv = inflater.inflate(R.layout.awoker_item, null);
				holder.tgBtn = (ToggleButton) cv.findViewById(R.id.awoker_toggle);
				holder.tvDeptTime = (TextView) cv.findViewById(R.id.awoker_depttime);
				holder.tvStationinfo = (TextView) cv.findViewById(R.id.awoker_stationinfo);
				cv.setTag(holder);
			} else {
				holder = (Holder) cv.getTag();
			}
			// A recycled row's listener belongs to the item it showed before: drop it while the
			// toggle takes this item's state, then listen for this item.
			holder.tgBtn.setOnCheckedChangeListener(null);
			holder.tgBtn.setChecked(ak.getToggleState());
			// Captured so the off path can cancel by index in m_Awokers, while the on path arms
			// the captured reminder directly.
			final int p = position;
			holder.tgBtn.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
				@Override
				public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
					if (isChecked) {
						setAlarm(ak);
					} else {
						cancelAlarm(m_Awokers, p);
					}
				}
			});
			holder.tvDeptTime.setText(PageHelp.formatLongTime(ak.getDepetTime()));
			holder.tvStationinfo.setText(ak.getStationInfo());
			return cv;
		}

		private class Holder {
			ToggleButton tgBtn;
			TextView tvDeptTime, tvStationinfo;
		}
	}

	/**
	 * Filters and prunes stored reminders off the UI thread.
	 */
	private class LoadAwokerTast extends AsyncTask<String, Process, List<Awoker>> {
		List<Awoker> list;

		@Override
		protected List<Awoker> doInBackground(String... arg0) {
			Persister<Awoker> psAwoker = m_DataSource.getPersister(Awoker.class);
			Date date = new Date();
			list = m_SystemService.getAwokers();
			// Built apart from m_Awokers, which the UI thread reads; onPostExecute hands it over.
			List<Awoker> awokers = null;
			if (null != list) {
				awokers = new ArrayList<Awoker>();
				for (Awoker ak : list) {
					// past departures are deleted from storage
					if (ak.getDepetTime().before(date)) {
						psAwoker.remove(ak.getPersistenceId().getId());
						continue;
					}
					// Reminders that have already triggered stay stored but are not listed.
					if (!ak.hasTriggered()) {
						awokers.add(ak);
					}
				}
			}
			return awokers;
		}

		@Override
		protected void onPostExecute(List<Awoker> result) {
			// A null result leaves the previous list in place.
			if (result != null) {
				m_Awokers = result;
			}
			// setData also ignores null, so the list on screen stays as it was.
			m_AwokerAdaper.setData(result);
		}
	}
}
