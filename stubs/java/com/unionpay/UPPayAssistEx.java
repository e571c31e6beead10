/*
 * Stand-in for the UnionPay SDK's UPPayAssistEx (billing: the real SDK starts the UnionPay plugin).
 * It answers unpaid: the plugin is not installed (-1). Only a test's own call to
 * setInstalled(true) makes it start the plugin's screen for a result, which the test then gives.
 */
package com.unionpay;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

public class UPPayAssistEx {

	public static final String ACTION_PAY = "com.unionpay.uppay.PAY";
	static volatile boolean _Installed = false;

	/** For tests only. */
	public static void setInstalled(boolean installed) {
		_Installed = installed;
	}

	public static int startPay(Context context, String spId, String sysProvider, String tn, String mode) {
		if (!_Installed) {
			return -1;
		}
		Intent intent = new Intent(ACTION_PAY).putExtra("tn", tn).putExtra("mode", mode);
		((Activity) context).startActivityForResult(intent, 10);
		return 0;
	}
}
