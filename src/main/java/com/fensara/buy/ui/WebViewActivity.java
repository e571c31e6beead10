/*
 * Shows one push notice. It marks the stored SystemMessage as read and fills in its subject and
 * send time, then loads the intent's URL into a WebView with JavaScript enabled. The page stays
 * hidden behind a spinning loading overlay until MyWebViewClient reports that the page has
 * finished. Tapping the no-data text loads the same URL again, unless m_IsLoading is set.
 */
package com.fensara.buy.ui;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.TextView;

import com.norsato.ui.app.PageHelp;
import com.fensara.buy.R;
import com.fensara.buy.system.SystemMessage;

public class WebViewActivity extends BaseActivity implements View.OnClickListener {
	private TextView m_TvNoData;
	private WebView m_WebView;
	private String m_Url;
	private MyWebViewClient m_Client;
	private ImageView m_IvLoading;
	private View m_VLoaidng;
	private boolean m_IsLoading;

	/**
	 * Its only override ends the loading state: it stops the spinner, shows the WebView and hides
	 * the overlay. It runs after every finished load, including reloads started from onClick.
	 */
	public class MyWebViewClient extends WebViewClient {
		@Override
		public void onPageFinished(WebView view, String url) {
			super.onPageFinished(view, url);
			m_IvLoading.clearAnimation();
			m_WebView.setVisibility(View.VISIBLE);
			m_VLoaidng.setVisibility(View.GONE);
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.webview_page);

		Intent intent = getIntent();
		String pid = intent.getStringExtra("object");
		boolean isFromBroadcast = intent.getBooleanExtra("frombroadcast", false);
		initHeader(R.string.push_notice, !isFromBroadcast, false);
		SystemMessage push = m_DataSource.getPersister(SystemMessage.class).get(pid);
		// If nothing is stored under pid, the subject and time views keep their layout contents.
		if (push != null) {
			// Only an unread message is changed, so the read timestamp records the first viewing,
			// and flush writes it back.
			if (!push.hasRead()) {
				push.beReadded();
				push.markTimestamp();
				push.flush();
			}
			((TextView) findViewById(R.id.tv_push_subject)).setText(push.getTitle());
			((TextView) findViewById(R.id.tv_push_time_coach)).setText(
					PageHelp.formatDate(push.getSendTime()));
		}

		m_Url = getIntent().getStringExtra("url");

		initHeader("公告", !isFromBroadcast, true);
		m_TvNoData = (TextView) findViewById(R.id.tv_nodata);

		m_WebView = (WebView) findViewById(R.id.web_view);
		m_VLoaidng = findViewById(R.id.v_Loading);
		m_IvLoading = (ImageView) findViewById(R.id.iv_Loading);
		m_TvNoData.setText("加载中");
		m_TvNoData.setOnClickListener(this);
		m_WebView.getSettings().setJavaScriptEnabled(true);
		m_WebView.requestFocus();
		m_Client = new MyWebViewClient();
		m_WebView.setWebViewClient(m_Client);
		final Animation ani = AnimationUtils.loadAnimation(this, R.anim.loading_animation);
		m_IvLoading.startAnimation(ani);
		// The loading overlay shows until onPageFinished.
		m_WebView.setVisibility(View.INVISIBLE);
		m_VLoaidng.setVisibility(View.VISIBLE);
		m_WebView.loadUrl(m_Url);
	}

	@Override
	public void onClick(View v) {
		if (m_TvNoData == v) {
			// A tap while m_IsLoading is true is ignored and does not restart the load.
			if (m_IsLoading) return;
			m_WebView.loadUrl(m_Url);
		}

	}

}
