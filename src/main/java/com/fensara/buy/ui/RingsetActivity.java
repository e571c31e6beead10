/*
 * Lists the device's ringtones and stores the one the user taps as the ring. LoadRingTask calls
 * PageHelp.getAllRing with a limit of 50 off the UI thread and collects the titles in the same
 * order. onPostExecute then publishes both lists and sets the adapter. A tap saves that entry's
 * data and title in m_SystemService and closes the screen.
 */
package com.fensara.buy.ui;

import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.norsato.ui.app.MediaEntry;
import com.norsato.ui.app.PageHelp;
import com.fensara.buy.R;

import java.util.ArrayList;
import java.util.List;

public class RingsetActivity extends BaseActivity implements
		AdapterView.OnItemClickListener {
	private ListView m_LvRings;
	private List<String> m_MediaTitiles;
	private List<MediaEntry> m_Rings;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.ringset);
		initHeader(R.string.rine, true, false);
		m_LvRings = (ListView) findViewById(R.id.lv_ring);
		m_LvRings.setOnItemClickListener(this);
		new LoadRingTask<String, Integer>().execute();
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		// A list position indexes m_Rings directly, because the adapter's titles were built from
		// m_Rings in the same order.
		m_SystemService.setRingUri(m_Rings.get(position).data);
		m_SystemService.setRingname(m_Rings.get(position).title);
		finish();
		showAnimation();
	}

	/**
	 * The type parameters are only placeholders; execute() is called with no arguments and
	 * doInBackground ignores them.
	 */
	private class LoadRingTask<Params, Progress> extends
			AsyncTask<Params, Progress, Boolean> {
		List<MediaEntry> rings;
		List<String> mediaTitiles = new ArrayList<String>();

		@Override
		protected Boolean doInBackground(Params... params) {
			rings = PageHelp.getAllRing(RingsetActivity.this, 50);
			// On a null result the titles list stays empty, and onPostExecute ignores the Boolean,
			// so the list shows no rows.
			if (null != rings) {
				for (MediaEntry me : rings) {
					mediaTitiles.add(me.title);
				}
				return true;
			} else
				return false;
		}

		@Override
		protected void onPostExecute(Boolean result) {
			// The fields are assigned here on the UI thread, and only once the adapter exists can
			// onItemClick run.
			m_Rings = rings;
			m_MediaTitiles = mediaTitiles;
			m_LvRings.setAdapter(new ArrayAdapter<String>(RingsetActivity.this,
					R.layout.poi_selecte_item, m_MediaTitiles));
		}

	}
}
