/*
 * Lists the stations available as a departure or a destination, grouped under area headings, and
 * returns the chosen station's name. onCreate reads the direction ("isStart"), a reference
 * ("ChooseRef") and a date, then reloadData starts loadPoiTask. That task loads stations in the
 * background, drops repeated names, groups them by area, and builds one flat list shared through
 * m_Stations: the no-limit station first, then each area name as a String header followed by its
 * Station objects. The adapter draws strings as headers and stations as rows, and only a Station
 * tap finishes with RESULT_OK.
 */
package com.fensara.buy.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.fensara.buy.R;
import com.fensara.buy.ticket.Station;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

/**
 * 出发地或目的地
 */
public class PoiActivity extends BaseActivity implements AdapterView.OnItemClickListener {
	private ListView m_LvPoi;
	private PoiAdapter m_PoiAdapter;
	/**
	 * Mixed list whose positions match the ListView: String entries are area headers, Station
	 * entries are selectable rows.
	 */
	private List<Object> m_Stations;
	private Station m_Nolimited;
	private boolean isStart;
	private Date date;
	private String m_ChoosedRef;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.poi_selecte);
		initTicketService();
		Intent intent = getIntent();
		isStart = intent.getBooleanExtra("isStart", true);
		m_ChoosedRef = intent.getStringExtra("ChooseRef");
		date = (Date) intent.getSerializableExtra("date");
		if (date == null) {
			date = new Date();
		}
		initHeader(isStart ? R.string.poi_chosestart : R.string.poi_chosesdest, true, true);
		m_VContent = m_LvPoi = (ListView) findViewById(R.id.lv_poi);
		m_LvPoi.setOnItemClickListener(this);
		m_PoiAdapter = new PoiAdapter();
		m_LvPoi.setAdapter(m_PoiAdapter);
		// Fetched once here and added at position 0 of every list the task builds.
		m_Nolimited = m_TicketService.getNolimitedStation();
		reloadData();
	}

	@Override
	protected void reloadData() {
		super.reloadData();
		// Each reload starts a new task with no progress text; m_Stations is replaced only when
		// onSuccess runs.
		new loadPoiTask(this, null).execute();
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		Object o = m_Stations.get(position);
		// Area headers are Strings and are ignored here, so tapping one leaves the screen open.
		if (o instanceof Station) {
			Intent data = new Intent(this, CoachSearchActivity.class);
			data.putExtra("object", ((Station) o).getStationName());
			setResult(Activity.RESULT_OK, data);
			finish();
			showAnimation();
		}
	}

	/**
	 * poi 数据
	 */
	class loadPoiTask extends AbstractAsyncTask<String, Boolean> {
		private List<Object> objs;

		public loadPoiTask(Activity activity, String pd) {
			super(activity, pd);
		}

		@Override
		protected Boolean doInBackground(String... params) {
			// Repeated station names are removed before grouping, so each name appears once, under
			// the area of its first occurrence.
			List<Station> list = useableStations(m_TicketService.loadStations(m_ChoosedRef, isStart));
			if (list != null) {
				HashMap<String, List<Station>> map = new HashMap<String, List<Station>>();
				for (Station st : list) {
					List<Station> poilist = map.get(st.getArea());
					if (poilist == null) {
						poilist = new ArrayList<Station>();
						map.put(st.getArea(), poilist);
					}
					poilist.add(st);
				}
				// Area keys are sorted ascending and then walked from the end, so areas appear in
				// descending order; for example keys A, C, B sort to A, B, C and are listed C, B,
				// A, each followed by its stations in load order.
				ArrayList<String> ds = new ArrayList<String>(map.keySet());
				Collections.sort(ds);
				objs = new ArrayList<Object>();
				objs.add(m_Nolimited);
				for (int i = ds.size() - 1; i >= 0; i--) {
					String key = ds.get(i);
					objs.add(key);
					objs.addAll(map.get(key));
				}
			}
			// objs stays null when the load returned null, so the task reports failure.
			return objs != null;
		}

		@Override
		protected void onSuccess(boolean flag, int resId) {
			m_Stations = objs;
			m_PoiAdapter.setData(m_Stations);
			// The base handler is given whether the list is empty, not the incoming flag.
			super.onSuccess(m_Stations.isEmpty(), resId);
		}

	}

	/**
	 * 过滤出可用的车站，同一个信息算作一个ponint
	 * 
	 */
	private List<Station> useableStations(List<Station> stations) {
		// A null load passes through unchanged so doInBackground can detect it.
		if (stations == null) {
			return stations;
		}
		List<Station> stationList = new ArrayList<Station>();
		// Names seen so far; the first station with each name is kept and later ones are skipped.
		List<String> names = new ArrayList<String>();
		for (Station s : stations) {
			String name = s.getStationName();
			if (!names.contains(name)) {
				stationList.add(s);
				names.add(name);
			}
		}
		return stationList;
	}

	/**
	 * 车站列表
	 */
	private class PoiAdapter extends BaseAdapter {
		private List<Object> stations = Collections.emptyList();
		LayoutInflater inflater = getLayoutInflater();

		public void setData(List<Object> stations) {
			// Null is ignored, so the adapter keeps its previous list.
			if (stations != null) {
				this.stations = stations;
				notifyDataSetChanged();
			}
		}

		@Override
		public int getCount() {
			return stations.size();
		}

		@Override
		public Object getItem(int position) {
			return stations.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View cv, ViewGroup parent) {
			// Each row is inflated fresh instead of reusing cv, because header and station rows
			// use different layouts; the casts below require each layout's root to be a TextView.
			Object station = m_Stations.get(position);
			if (station instanceof String) {
				cv = inflater.inflate(R.layout.poi_selecte_group, null);
				((TextView) cv).setText(String.valueOf(station));
			} else if (station instanceof Station) {
				cv = inflater.inflate(R.layout.poi_selecte_item, null);
				((TextView) cv).setText(((Station) station).getStationName());
			}
			return cv;
		}
	}

}
