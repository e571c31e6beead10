/*
 * Verifies a mobile number with an SMS code to update orders. Every click first checks the mobile
 * field. The send-code view runs LoadCodeTask, which asks the system service for a code and on
 * success starts a 60-second countdown; while m_Time is above zero, further send clicks are
 * ignored. The enter button runs CheckCodeTask with the code and the mobile, and the screen
 * finishes when it succeeds.
 */
package com.fensara.buy.ui;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.norsato.tern.util.Misc;
import com.norsato.ui.app.PageHelp;
import com.fensara.buy.R;

public class OrderUpdateActivity extends BaseActivity implements View.OnClickListener {

	private EditText m_EdMoblie, m_EdCode;
	private View m_VSendCode;
	private Button m_BtnEnter;
	private TextView m_TvTmer, m_TvSendCodeText;
	/**
	 * Seconds left in the countdown; 0 means sending is allowed.
	 */
	private int m_Time = 0;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		initTicketService();
		setContentView(R.layout.order_update);
		initHeader(R.string.order_update, true, false);

		m_EdMoblie = (EditText) findViewById(R.id.ed_orderupdate_mobile);
		m_EdCode = (EditText) findViewById(R.id.ed_orderupdate_code);

		m_VSendCode = findViewById(R.id.v_orderupdate_sendcode);
		m_VSendCode.setOnClickListener(this);

		m_BtnEnter = (Button) findViewById(R.id.btn_orderupdate_enter);
		m_BtnEnter.setOnClickListener(this);

		m_TvTmer = (TextView) findViewById(R.id.tv_orderupdate_timer);
		m_TvSendCodeText = (TextView) findViewById(R.id.tv_orderupdate_sendcodetext);
	}

	@Override
	public void onClick(View v) {
		String mobile = Misc.toString(m_EdMoblie.getText());
		if (Misc.isEmpty(mobile)) {
			showmsg(R.string.order_update_mobile_hint);
		} else if (!PageHelp.isMobilePhone(mobile)) {
			showmsg(R.string.order_update_mobile_checke);
		} else if (m_VSendCode == v && m_Time == 0) {
			m_TvSendCodeText.setText(R.string.order_update_resendcode);
			new LoadCodeTask(this, getResources().getString(
					R.string.order_update_loading)).execute(mobile);
		} else if (m_BtnEnter == v) {
			String smsnum = Misc.toString(m_EdCode.getText());
			if (Misc.isEmpty(smsnum)) {
				showmsg(R.string.order_update_code_hint);
			} else {
				// Arguments go in as code, then mobile, matching params[0] and params[1] in
				// doInBackground.
				new CheckCodeTask(this, getResources().getString(
						R.string.order_update_checkiing)).execute(smsnum,
						mobile);
			}
		}
	}

	private class CheckCodeTask extends
			AbstractAsyncTask<String, Boolean> {
		public CheckCodeTask(Activity activity, String msg) {
			super(activity, msg);
		}

		@Override
		protected Boolean doInBackground(String... params) {
			return m_TicketService.updateOrders(params[0],
					params[1], OrderUpdateActivity.this);
		}

		@Override
		protected void onSuccess(boolean flag, int resId) {
			super.onSuccess(flag, resId);
			finish();
		}
	}

	private class LoadCodeTask extends AbstractAsyncTask<String, Boolean> {
		String msg;

		public LoadCodeTask(Activity activity, String msg) {
			super(activity, msg);
		}

		@Override
		protected Boolean doInBackground(String... params) {
			// The returned text is shown in onSuccess; null counts as failure.
			this.msg = m_SystemService.ramdonCode(params[0]);
			return this.msg != null;
		}

		@Override
		protected void onSuccess(boolean flag, int resId) {
			super.onSuccess(flag, resId);
			m_Time = 60;
			// Pending ticks are removed before reposting so only one countdown chain runs, and a
			// delay of 0 runs the first tick at once.
			handler.removeCallbacks(runnable);
			handler.postDelayed(runnable, 0);
			showmsg(msg);
		}
	}

	Handler handler = new Handler();

	Runnable runnable = new Runnable() {

		@Override
		public void run() {
			// Starting from 60, each tick shows 59 down to 0 and reposts after 1000 ms; the tick
			// after 0 finds m_Time below 1 and stops.
			if (m_Time < 1) {
				onTimeout();
			} else {
				m_Time--;
				m_TvTmer.setText(Misc.toString(m_Time));
				handler.postDelayed(this, 1000);
			}
		}
	};

	@Override
	protected void onDestroy() {
		// The countdown holds this screen: it stops with it.
		handler.removeCallbacks(runnable);
		super.onDestroy();
	}

	private void onTimeout() {
		// Clears the timer text; m_Time at 0 lets send-code work again.
		m_TvTmer.setText("");
		m_Time = 0;
	}

}
