/*
 * Runs the splash screen. After setting the layout it starts three background jobs. WaitTask
 * removes expired Awokers, sets alarms for the enabled ones that have not triggered, waits one
 * second and then opens MainActivity. One thread loads passenger stations, and another reports
 * activation unless that was already done. Only WaitTask's completion leads to the next screen.
 */
package com.fensara.buy.ui;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.SystemClock;

import com.norsato.tern.Persister;
import com.norsato.ui.app.PageHelp;
import com.fensara.buy.BuyApplication;
import com.fensara.buy.DataSource;
import com.fensara.buy.R;
import com.fensara.buy.system.Awoker;
import com.fensara.buy.system.SystemService;

import java.util.Date;
import java.util.List;

public class WelcomeActivity extends BaseActivity {
	private DataSource m_DataSource;
	private SystemService m_SystemService;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.welcome);
		m_DataSource = ((BuyApplication) getApplication()).getDataSource();
		m_SystemService = m_DataSource.getService(SystemService.class);
		new WaitTask().execute();
		new Thread() {
			@Override
			public void run() {
				m_SystemService.loadPassengerStation();
			}

		}.start();
		statActvation();
	}

	private void gotoMain() {
		Intent intent = new Intent(this, MainActivity.class);
		startActivity(intent);
		finish();
	}

	private void statActvation() {
		new Thread(new Runnable() {
			@Override
			public void run() {
				// The check and the report both run on this worker thread, so the UI thread never
				// waits on them.
				if (m_SystemService.hasStatActivation()) {
					return;
				}
				m_SystemService.statActvation(null);
			}
		}).start();
	}

	class WaitTask extends AsyncTask<Void, Void, Void> {
		@Override
		protected Void doInBackground(Void... params) {
			Persister<Awoker> psAwoker = m_DataSource.getPersister(Awoker.class);
			Date d = new Date();
			List<Awoker> list = m_SystemService.getAwokers();
			if (list != null) {
				for (Awoker ak : list) {
					// Awokers whose departure time is already past are deleted from storage and
					// get no alarm.
					if (ak.getDepetTime().before(d)) {
						psAwoker.remove(ak.getPersistenceId().getId());
						continue;
					}
					if (ak.getToggleState() && !ak.hasTriggered()) {
						PageHelp.setAlarm(ak, WelcomeActivity.this, m_SystemService.getNoticeTime());
					}
				}
			}
			// This pause keeps the splash screen visible for at least one second after the alarm
			// work.
			SystemClock.sleep(1000L);
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			// This skips navigation if the activity was destroyed during the wait, for example
			// when the user left the screen.
			if (!isDestroyed()) {
				gotoMain();
			}
		}
	}
}
