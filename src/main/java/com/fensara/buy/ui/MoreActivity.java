package com.fensara.buy.ui;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.norsato.tern.util.Misc;
import com.norsato.ui.app.MyTabActivity;
import com.norsato.ui.app.PageHelp;
import com.norsato.ui.myview.YMDialog;
import com.fensara.buy.R;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * 更多功能类
 */
public class MoreActivity extends MyTabActivity implements MyTabActivity.SubActivity, View.OnClickListener,
		AdapterView.OnItemClickListener {
	/**
	 * Display labels for the hotline dialog. They must keep the same order and count as m_Lines,
	 * because a tapped position indexes both lists.
	 */
	private List<String> m_Hots;
	private List<StationActivity.Line> m_Lines;
	private final int DIALOG_HOTLINE = 1;// 电话快速呼叫的 dialog
	private final int DIALOG_CHECK = 2;// 新版本
	/**
	 * Set by CheckTask and read when DIALOG_CHECK is created, so the check must finish before that
	 * dialog is shown.
	 */
	private String m_NewVersionUrl;
	private ListView lv_DiaList;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.more);
		initHeader(R.string.more, false, false);
		this.findViewById(R.id.tv_more_notice).setOnClickListener(this);
		this.findViewById(R.id.tv_more_pwd).setOnClickListener(this);
		this.findViewById(R.id.tv_more_opionion).setOnClickListener(this);
		this.findViewById(R.id.tv_more_hotline).setOnClickListener(this);
		this.findViewById(R.id.tv_more_feedback).setOnClickListener(this);
		this.findViewById(R.id.tv_more_update).setOnClickListener(this);
		this.findViewById(R.id.tv_more_about).setOnClickListener(this);
		this.findViewById(R.id.tv_more_slide).setOnClickListener(this);
		m_Hots = Arrays.asList(new String[] { "0754-55501001（汕头）", "0754-55501002（汕头）", "0754-55501003（汕头）",
				"13800000001（珠海）", "13800000002（中山）" });
		m_Lines = new ArrayList<StationActivity.Line>();
		m_Lines.add(new StationActivity.Line(m_Hots.get(0), "0754-55501001"));
		m_Lines.add(new StationActivity.Line(m_Hots.get(1), "0754-55501002"));
		m_Lines.add(new StationActivity.Line(m_Hots.get(2), "0754-55501003"));
		m_Lines.add(new StationActivity.Line(m_Hots.get(3), "13800000001"));
		m_Lines.add(new StationActivity.Line(m_Hots.get(4), "13800000002"));
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog d = null;
		if (DIALOG_HOTLINE == id) {
			YMDialog ymd = new YMDialog(this);
			// The list dialog's adapter shows m_Hots, and this activity handles taps in
			// onItemClick.
			d = ymd.createListDialog("请选择要拨打的热线", false, false);
			lv_DiaList = ymd.getListView();
			ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, R.layout.spinner_item, m_Hots);
			lv_DiaList.setAdapter(adapter);
			lv_DiaList.setOnItemClickListener(this);
		} else if (DIALOG_CHECK == id) {
			final Uri uri = Uri.parse(m_NewVersionUrl);
			// Both parameters may be absent, and each is then left out of the text. For example,
			// version=2.1 with no content gives just "v2.1".
			String version = PageHelp.getQueryParameter(uri, "version");
			String logs = PageHelp.getQueryParameter(uri, "content");
			StringBuilder sb = new StringBuilder();
			if (version != null && version.length() > 0) {
				sb.append("v").append(version);
			}
			if (logs != null && logs.length() > 0) {
				sb.append("\t").append("更新日志：\n").append(logs);
			}
			YMDialog ymd = new YMDialog(this);
			d = ymd.createContentDialog(getResources().getString(R.string.more_newversion), true, true, sb.toString());
			ymd.getEnterButton().setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					// Opens the update URL with ACTION_VIEW, which hands it to whatever app
					// handles the link, such as a browser.
					Intent i = new Intent(Intent.ACTION_VIEW, uri);
					startActivity(i);
					showAnimation();
				}
			});
			ymd.getCancelButton().setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					dismissDialog(DIALOG_CHECK);
				}
			});
			// A touch outside the dialog does not close it, but the back key still does.
			d.setCanceledOnTouchOutside(false);
			d.setCancelable(true);
		} else {
			d = super.onCreateDialog(id);
		}
		return d;
	}

	@Override
	public void onClick(View v) {
		int id = v.getId();
		if (id == R.id.tv_more_notice) {// 消息设置
			showAnimation();
			startActivity(new Intent(this, NoticeSettingActivity.class));
		} else if (id == R.id.tv_more_pwd) {// 密码设置
			showAnimation();
			startActivity(new Intent(this, PwdSettingActivity.class));
		} else if (id == R.id.tv_more_opionion) {// 意见留言
			showAnimation();
			startActivity(new Intent(this, MessageActivity.class));
		} else if (id == R.id.tv_more_hotline) {// 热线

			showDialog(DIALOG_HOTLINE);
		} else if (id == R.id.tv_more_feedback) {// 意见反馈
			showAnimation();
			startActivity(new Intent(this, FeedbackActivity.class));
		} else if (id == R.id.tv_more_update) {// 检查新版本
			// The check runs with the "checking" waiting text, and its outcome is handled in
			// CheckTask.onSuccess.
			new CheckTask(this, getResources().getString(R.string.more_checking)).execute();

		} else if (id == R.id.tv_more_about) {// 关于
			showAnimation();
			startActivity(new Intent(this, AboutActivity.class));
		} else if (id == R.id.tv_more_slide) {
			showAnimation();
			startActivity(new Intent(this, TestActivity.class));
		}
	}

	/**
	 * Required by the SubActivity interface. This page does nothing with new intents or activity
	 * results.
	 */
	@Override
	public void dispatchNewIntent(Intent intent) {

	}

	@Override
	public void dispatchActivityResult(int requestCode, int resultCode, Intent data) {

	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		dismissDialog(DIALOG_HOTLINE);
		// Hyphens are removed before dialling, so a number stored as 12-34 is dialled as 1234.
		toDial(m_Lines.get(position).number.replace("-", ""));
	}

	/**
	 * 拨号
	 */
	private void toDial(String mobile) {
		Intent in = new Intent();
		// ACTION_DIAL opens the dialer with the number filled in but does not place the call.
		in.setAction(Intent.ACTION_DIAL);
		in.setData(Uri.parse("tel:" + mobile));
		startActivity(in);
		showAnimation();
	}

	class CheckTask extends AbstractAsyncTask<Object, Integer> {

		public CheckTask(Activity a, String waitString) {
			super(a, waitString);
		}

		@Override
		protected Boolean doInBackground(Object... params) {
			// Stores the URL in the activity field so that onSuccess and onCreateDialog can read
			// it afterwards.
			m_NewVersionUrl = m_SystemService.checkNewVersion();
			return m_NewVersionUrl == null ? Boolean.FALSE : Boolean.TRUE;
		}

		@Override
		protected void onSuccess(boolean result, int msgId) {
			super.onSuccess(result, msgId);
			if (Misc.isEmpty(m_NewVersionUrl) || m_NewVersionUrl.indexOf("http://") != 0) {
				showmsg(R.string.more_isnew);
			} else {
				showDialog(DIALOG_CHECK);
			}
		}
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}
}
