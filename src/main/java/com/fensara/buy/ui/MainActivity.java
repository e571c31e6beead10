package com.fensara.buy.ui;

import android.app.Activity;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.norsato.tern.util.Misc;
import com.norsato.ui.app.MyTabActivity;
import com.norsato.ui.app.PageHelp;
import com.norsato.ui.myview.YMDialog;
import com.fensara.buy.BuyApplication;
import com.fensara.buy.R;
import com.fensara.buy.background.PushService;
import com.fensara.buy.system.SystemMessage;

import java.util.List;

public class MainActivity extends com.norsato.ui.app.MyTabActivity {
	public static final String BROADCAST_SPREAD_COUNT = "nx.update_spread_count";
	private String m_NewVersionUrl;
	private final int DIALOG_CHECK = 2;
	private TextView m_TvSpreadCount;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		BuyApplication._AppLifeLogger.debug(getClass().getName() + ":onCreate>"
				 + savedInstanceState);
		super.onCreate(savedInstanceState);
		final BuyApplication app = (BuyApplication) getApplication();
		m_DataSource = app.getDataSource();
		// 促销角标Ui
		m_TvSpreadCount = (TextView) findViewById(R.id.tv_main_count);
		setContentView(R.layout.main);
		initView();
		addTab(R.id.tab_order, OrderActivity.class.getSimpleName(),
				OrderActivity.class);
		addTab(R.id.tab_goton, GotonActivity.class.getSimpleName(),
				GotonActivity.class);
		addTab(R.id.tab_purchase, CoachSearchActivity.class.getSimpleName(),
				CoachSearchActivity.class);
		addTab(R.id.tab_station, StationActivity.class.getSimpleName(),
				StationActivity.class);
		addTab(R.id.tab_more, MoreActivity.class.getSimpleName(),
				MoreActivity.class);
		// Index 2 is the third tab registered above; a restored instance reuses its saved index
		// and skips the version check.
		int initTab = 2;
		if (savedInstanceState != null) {
			initTab = savedInstanceState.getInt(MyTabActivity.EXTRA_TAB_INDEX,
					2);
		} else {
			new CheckTask(this, getResources()
					.getString(R.string.more_checking)).execute();
		}
		showTabContent(initTab);
		// 开启推送服务
		startService(new Intent(this, PushService.class));
		// 注册广播
		registerReceiver(m_Receiver, new IntentFilter(BROADCAST_SPREAD_COUNT));
	}

	/**
	 * Counts locally stored push messages not yet marked read; an empty list yields 0.
	 */
	private int getUnread() {
		int count = 0;
		List<SystemMessage> splist = m_SystemService.getLocalPushes();
		if (splist.size() != 0) {
			for (SystemMessage sp : splist) {
				if (!sp.hasRead()) {
					count++;
				}
			}
			return count;
		}
		return count;
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog;
		if (DIALOG_CHECK == id) {
			// The version URL carries its display text as query parameters. For example,
			// `?version=2.1&content=fixes` builds "v2.1\t更新日志：\nfixes". Missing or empty
			// parameters are simply left out.
			final Uri uri = Uri.parse(m_NewVersionUrl);
			final String version = PageHelp.getQueryParameter(uri, "version");
			final String content = PageHelp.getQueryParameter(uri, "content");
			final StringBuilder sb = new StringBuilder();
			if (version != null && version.length() > 0) {
				sb.append("v").append(version);
			}
			if (content != null && content.length() > 0) {
				sb.append("\t").append("更新日志：\n").append(content);
			}
			final YMDialog ymdialog = new YMDialog(this);
			dialog = ymdialog.createContentDialog(
					getResources().getString(R.string.more_newversion), true,
					true, sb.toString());
			ymdialog.getEnterButton().setOnClickListener(
					new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							Intent intent = new Intent(Intent.ACTION_VIEW, uri);
							startActivity(intent);
							showAnimation();
						}
					});
			ymdialog.getCancelButton().setOnClickListener(
					new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							dismissDialog(DIALOG_CHECK);
						}
					});
			// Touching outside leaves the dialog open, but the back key still cancels it.
			dialog.setCanceledOnTouchOutside(false);
			dialog.setCancelable(true);
		} else {
			dialog = super.onCreateDialog(id);
		}
		return dialog;
	}

	/**
	 * Shows the unread count on the badge, or hides the badge when the count is zero or less. The
	 * badge view is looked up again if the field is still null.
	 */
	public void updateSpreadCount() {
		if (null == m_TvSpreadCount) {
			m_TvSpreadCount = (TextView) findViewById(R.id.tv_main_count);
		}
		TextView tv = m_TvSpreadCount;
		int i = getUnread();
		if (i <= 0) {
			tv.setVisibility(View.GONE);
		} else {
			tv.setText(String.valueOf(i));
			tv.setVisibility(View.VISIBLE);
		}
	}

	@Override
	protected void onDestroy() {
		unregisterReceiver(m_Receiver);
		BACKPWDCHECK = "";
		BuyApplication._AppLifeLogger.debug(getClass().getName() + ":onDestroy");
		final BuyApplication app = (BuyApplication) getApplication();
		app.quit();
		super.onDestroy();
	}

	class CheckTask extends AbstractAsyncTask<Object, Integer> {

		public CheckTask(Activity host, String msg) {
			super(host, msg);
		}

		@Override
		protected Boolean doInBackground(Object... params) {
			// A null result counts as failure; a non-null but non-http URL still reaches
			// `onSuccess`.
			m_NewVersionUrl = m_SystemService.checkNewVersion();
			return m_NewVersionUrl != null;
		}

		@Override
		protected void onSuccess(boolean flag, int e) {
			super.onSuccess(flag, e);
			if (!Misc.isEmpty(m_NewVersionUrl)
					&& m_NewVersionUrl.indexOf("http://") == 0) {
				showDialog(DIALOG_CHECK);
			} else {
				showmsg(R.string.more_isnew);
			}
		}
	}

	private BroadcastReceiver m_Receiver = new BroadcastReceiver() {
		@Override
		public void onReceive(final Context context, final Intent intent) {
			// A missing extra reads as 0, and such broadcasts do not refresh the badge.
			int type = intent.getIntExtra("object", 0);
			if (0 != type) {
				updateSpreadCount();
			}
		}
	};

	@Override
	protected void onResume() {
		super.onResume();
		updateSpreadCount();
	}
}
