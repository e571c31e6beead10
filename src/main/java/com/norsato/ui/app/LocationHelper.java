/*
 * Static rules for comparing and vetting location fixes. isBetterLocation decides whether a new
 * fix should replace the current best. getLastKnownLocation reads cached fixes, GPS before
 * network, within an age limit. isTrustiness checks accuracy and, optionally, age. A GPS fix
 * passes isTrustiness's accuracy test whatever its radius.
 */
package com.norsato.ui.app;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;

public class LocationHelper {

	public static boolean isBetterLocation(Location location, Location currbetter) {
		// No staleness check, and a same-provider fix may be up to 200 m less accurate.
		return isBetterLocation(location, currbetter, -1, 200);
	}

	/**
	 * better location requires：<br>
	 * 1.location in cache time（overtime）；<br>
	 * 2.location accuracy（allowAccuracy OR provider gps）
	 */
	public static boolean isBetterLocation(Location location, Location currbetter, long overtime, int allowMaxAccuracyM) {
		boolean result = false;
		do {
			if (location == null) {
				break;
			}

			if (currbetter == null) {
				// A new location is always better than no location
				result = true;
				break;
			}

			// Check how old the current best location is
			long timeDelta = System.currentTimeMillis() - currbetter.getTime();
			// With overtime -1 age is ignored; with 60000, a current fix 90 s old is replaced.
			if (overtime != -1 && overtime < timeDelta) {
				// the current best location is too old
				result = true;
				break;
			}

			// A GPS fix replaces a non-GPS fix regardless of accuracy.
			if (isGpsLocation(location) && !isGpsLocation(currbetter)) {
				result = true;
				break;
			}

			// Check whether the new location fix is more or less accurate
			int accuracyDelta = (int) (location.getAccuracy() - currbetter.getAccuracy());
			if (accuracyDelta <= 0) {
				result = true;
				break;
			}
			if (accuracyDelta <= allowMaxAccuracyM && isSameProvider(location, currbetter)) {
				result = true;
				break;
			}
		} while (false);
		return result;
	}

	public static boolean isSameProvider(Location l1, Location l2) {
		return isSameProvider(l1.getProvider(), l2.getProvider());
	}

	/**
	 * Two null providers count as the same.
	 */
	public static boolean isSameProvider(String provider1, String provider2) {
		if (provider1 == null) {
			return provider2 == null;
		}
		return provider1.equals(provider2);
	}

	public static boolean isGpsLocation(Location location) {
		return isGpsLocation(location.getProvider());
	}

	public static boolean isGpsLocation(String providerName) {
		return LocationManager.GPS_PROVIDER.equals(providerName);
	}

	public static Location getLastKnownLocation(Context context, long limit) {
		LocationManager lm = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
		return getLastKnownLocation(lm, limit);
	}

	/**
	 * A fix passes when its time plus limit is after now, so a limit of 30000 accepts a fix taken
	 * 20 s ago. Returns null if neither provider exists or both fixes are too old.
	 */
	public static Location getLastKnownLocation(LocationManager lm, long limit) {
		Location location;
		long now = System.currentTimeMillis();
		if (lm.getProvider(LocationManager.GPS_PROVIDER) != null) {
			location = lm.getLastKnownLocation(LocationManager.GPS_PROVIDER);
			if (location != null && location.getTime() + limit > now) {
				return location;
			}
		}
		if (lm.getProvider(LocationManager.NETWORK_PROVIDER) != null) {
			location = lm.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
			if (location != null && location.getTime() + limit > now) {
				return location;
			}
		}
		return null;
	}

	public static boolean isTrustiness(Location location) {
		// 50 m accuracy with no age check.
		return isTrustiness(location, 50, -1);
	}

	/**
	 * A non-GPS fix fails when its radius exceeds accuracy. Unless overtime is -1, age must be
	 * strictly between 0 and overtime, so with 60000 a 45 s old fix passes but one stamped now or
	 * later fails.
	 */
	public static boolean isTrustiness(Location location, int accuracy, int overtime) {
		boolean result = true;
		do {
			if (location == null
					|| (!LocationHelper.isGpsLocation(location) && location
					.getAccuracy() > accuracy)) {
				result = false;
				break;
			}
			if (-1 != overtime) {
				long timeout = System.currentTimeMillis() - location.getTime();
				if (timeout <= 0 || timeout >= overtime) {
					result = false;
				}
			}
		} while (false);
		return result;
	}
}
