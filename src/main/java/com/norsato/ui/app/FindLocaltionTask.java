/*
 * Finds the device location in the background and hands it to a listener on the main thread.
 * doInBackground first accepts a cached fix that is accurate enough and under a minute old.
 * Otherwise it subscribes to network and GPS updates, polls once a second for up to m_Duration,
 * and returns the first fix meeting m_Accuracy or the best fix seen. onPostExecute stops the
 * updates and then calls the listener once.
 */
package com.norsato.ui.app;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Looper;
import android.os.SystemClock;

public class FindLocaltionTask extends AsyncTask<Object, Object, Location> {

	private int m_Duration = 60000;				// 毫秒
	/**
	 * Maximum age of a cached fix read from the providers.
	 */
	private int m_Overdue = 30000;				// 毫秒
	private int m_Accuracy;						// 米
	private volatile Location m_Location;	// written on the main thread, polled by the worker
	private FindLocationListener m_Listener;	
	private LocationManager m_Lm;
	private LocationListener m_LocationListener;

	public FindLocaltionTask(Context context, FindLocationListener listener, int accuracy, int duration) {
		m_Duration = duration;
		m_Accuracy = accuracy;
		m_Listener = listener;
		m_Lm = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
		m_LocationListener = new MyLocationListener();
	}

	protected Location doInBackground(Object... arg0) {
		// Get cache location
		Location location = LocationHelper.getLastKnownLocation(m_Lm, m_Overdue);
		// Cached fixes must be under 60000 ms old here; the polling loop below passes -1 and skips
		// the age check.
		if (LocationHelper.isTrustiness(location, m_Accuracy, 60000))
			return location;

		// Updates are delivered on the main looper because this worker thread has none. The
		// listener writes m_Location from that thread. A provider the device lacks is not asked.
		if (m_Lm.getAllProviders().contains(LocationManager.NETWORK_PROVIDER))
			m_Lm.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 0, 0, m_LocationListener, Looper.getMainLooper());
		if (m_Lm.getAllProviders().contains(LocationManager.GPS_PROVIDER))
			m_Lm.requestLocationUpdates(LocationManager.GPS_PROVIDER, 0, 0, m_LocationListener, Looper
					.getMainLooper());
		// Whole seconds of polling, so 60000 gives 60 checks; a duration under 1000 gives none.
		int seconds = m_Duration / 1000;
		for (int i = 0; i < seconds; i++) {
			SystemClock.sleep(1000);

			// check location accuracy
			location = m_Location;
			if(LocationHelper.isTrustiness(location, m_Accuracy, -1))
				return location;
		}
		// On timeout the best fix is returned even if too inaccurate, or null if none arrived.
		return (m_Location != null) ? m_Location : null;
	}

	@Override
	protected void onPostExecute(Location result) {
		// Updates are stopped before the callback so no further fix overwrites state.
		release();
		m_Listener.onFoundLocation(result);
		m_Listener = null;

	}

	private void release() {
		if (m_Lm != null) {
			m_Lm.removeUpdates(m_LocationListener);
			m_LocationListener = null;
			m_Location = null;
		}
	}

	class MyLocationListener implements LocationListener {

		@Override
		public void onLocationChanged(Location location) {
			// Replaces the held fix only when LocationHelper judges the new one better.
			if(LocationHelper.isBetterLocation(location, m_Location))
				m_Location = location;
		}

		@Override
		public void onProviderDisabled(String provider) {
		}

		@Override
		public void onProviderEnabled(String provider) {
		}

		@Override
		public void onStatusChanged(String provider, int status, Bundle extras) {
		}

	}

	public interface FindLocationListener {
		void onFoundLocation(Location location);
	}

}
