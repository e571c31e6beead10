/*
 * Stand-in for the Alipay SDK's AliPay (billing: the real SDK hands the order to the Alipay app).
 * It answers unpaid: the result reads as cancelled by the user. Only a test's own call to
 * answer(...) changes the resultStatus it gives.
 */
package com.alipay.android.app.sdk;

import android.app.Activity;
import android.os.Handler;

public class AliPay {

	static final String CANCELED = "6001";
	static volatile String _ResultStatus = CANCELED;

	public AliPay(Activity activity, Handler handler) {
	}

	/** For tests only: the resultStatus the next payments give. */
	public static void answer(String resultStatus) {
		_ResultStatus = resultStatus;
	}

	public String pay(String orderInfo) {
		return "resultStatus={" + _ResultStatus + "};memo={};result={" + orderInfo + "}";
	}
}
