/*
 * Hosts several sub-activities as tabs inside one ActivityGroup and swaps their decor views in and
 * out of m_TabContent. initView finds the two containers, addTab registers each clickable view
 * with a spec, and showTabContent starts the chosen sub-activity and marks its view selected. The
 * tab named after OrderActivity is gated: when the password toggle is on and BACKPWDCHECK does not
 * match PWDCHECK, PwdActivity is started with request 111, and onActivityResult resumes the
 * switch. Other activity results and sub-intents go to the current sub-activity through
 * SubActivity. AbstractAsyncTask shows a progress dialog and, on its result, toggles between
 * m_VContent and m_TvNoData.
 */
package com.norsato.ui.app;

import android.app.Activity;
import android.app.ActivityGroup;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ImageButton;
import android.widget.TextView;

import com.norsato.tern.util.Misc;
import com.norsato.ui.myview.MyProgressDialog;
import com.fensara.buy.BuyApplication;
import com.fensara.buy.DataSource;
import com.fensara.buy.R;
import com.fensara.buy.system.SystemService;
import com.fensara.buy.ticket.TicketService;
import com.fensara.buy.ui.OrderActivity;
import com.fensara.buy.ui.PwdActivity;

import java.util.ArrayList;
import java.util.Date;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 我的选项卡
 */
public class MyTabActivity extends ActivityGroup {
	/**
	 * Each lifecycle callback writes to this logger, prefixed with the concrete subclass name.
	 */
	public static final Logger _AppLifeLog = LoggerFactory
			.getLogger("app_life");
	/**
	 * Extra keys are prefixed with the class name; onSaveInstanceState writes the tab index only
	 * when a tab is shown.
	 */
	public static final String EXTRA_TAB_INDEX = MyTabActivity.class.getName()
			+ ".tab_index";
	public static final String EXTRA_TAB_NAME = MyTabActivity.class.getName()
			+ ".tab_name";
	public static final String EXTRA_OBJECT = "object";
	public static final String EXTRA_SUB_INTENT = MyTabActivity.class
			.getName() + ".sub_intent";
	public static final String EXTRA_UNITE_ID = "unite_id";

	protected DataSource m_DataSource;
	protected SystemService m_SystemService;
	protected TicketService m_TicketService;
	/**
	 * Starts at creation time, so a back press within 2000 ms of creation exits at once.
	 */
	protected Date m_ExitTime = new Date();

	/** 返回按钮 */
	protected ImageButton m_IB_BackBtn;
	/** 头中央文本 */
	protected TextView m_TvHeaderTitle;
	/** 页面主内容 */
	protected View m_VContent;
	/** 数据无加载提示文本 */
	protected TextView m_TvNoData;
	/** 加载中字串 */
	protected String m_Loading;
	protected Resources m_Res;
	protected final int LOADING = R.string.loading;
	protected final int LOADING_FAIL = R.string.loading_fail;
	/**
	 * Used both as the expected value of BACKPWDCHECK and as the extra key read from the password
	 * screen's result.
	 */
	protected final String PWDCHECK = "PWDCHECK";
	protected final int LOADING_FAIL_RELAODABLE = R.string.loading_fail_reloadable;
	protected final int LOADING_NODATA = R.string.loading_nodata;
	protected final int LOADING_NODATA_RELAODABLE = R.string.loading_nodata_reloadable;
	/**
	 * When a subclass sets this to false, the next task skips its dialog and onPostExecute sets it
	 * back to true, so it affects one task only.
	 */
	protected boolean m_Flag_ShowWaiting = true;
	/**
	 * When set, the next onSuccess or onFailure leaves the views untouched and clears the flag.
	 */
	protected boolean m_Flag_Nohideonfail;// 加载失败时是否显示
	/** Tab布局 */
	protected ViewGroup m_TabContent;
	/** Tab控件布局 */
	protected ViewGroup m_Tabs;
	/** Tab List */
	protected ArrayList<MyTabSpec> m_TabSpecs = new ArrayList<MyTabSpec>();
	/**
	 * -1 means no tab shown yet. The index is used for both m_TabSpecs and the children of m_Tabs,
	 * so tabs must be added in the same order as their views appear in m_Tabs.
	 */
	protected int m_CurrTabIndex = -1;

	/**
	 * Static and public, so every instance shares it; onActivityResult stores the password
	 * screen's reply here.
	 */
	public static String BACKPWDCHECK = "";
	private boolean m_Destroyed = false;

	/**
	 * Fills m_DataSource and m_SystemService, which showTabContent and initTicketService need. The
	 * application must be a BuyApplication or the cast throws.
	 */
	protected void onCreate(Bundle bundle) {
		_AppLifeLog.debug(getClass().getName() + ":onCreate>" + bundle);
		super.onCreate(bundle);
		m_Loading = getResources().getString(R.string.loading);
		this.m_DataSource = ((BuyApplication) getApplication())
				.getDataSource();
		m_SystemService = m_DataSource.getService(SystemService.class);
	}

	protected void onRestoreInstanceState(Bundle bundle) {
		BuyApplication._AppLifeLogger.debug(getClass().getName()
				+ ":onRestoreInstanceState");
		super.onRestoreInstanceState(bundle);
	}

	/**
	 * Must run after the layout is set and before addTab, which searches m_Tabs.
	 */
	protected void initView() {
		m_TabContent = (ViewGroup) findViewById(R.id.tabContent);
		m_Tabs = (ViewGroup) findViewById(R.id.tabs);
	}

	/**
	 * The name is both the view's click tag and the LocalActivityManager id of the sub-activity.
	 */
	protected void addTab(int vid, String name, Class<? extends SubActivity> cls) {
		View v = m_Tabs.findViewById(vid);
		v.setTag(name);
		v.setOnClickListener(m_TabsClickListener);
		MyTabSpec ts = new MyTabSpec(name, new Intent(this, cls));
		m_TabSpecs.add(ts);
	}

	private View.OnClickListener m_TabsClickListener = new View.OnClickListener() {
		public void onClick(View v) {
			showTabContent(Misc.toString(v.getTag()));
		}
	};

	/**
	 * 显示选项卡内容，必要时先进入密码确认页面
	 * 
	 * @param name
	 *            选项卡标签
	 */
	public void showTabContent(String name) {
		// Example: name "OrderActivity", toggle on, BACKPWDCHECK not matching gives PwdActivity
		// with EXTRA_OBJECT 0 and request 111, and no switch. Any other name goes straight
		// through; an unregistered name makes findTabSpecByTag throw.
		if (OrderActivity.class.getSimpleName().equals(name)) {
			if (m_SystemService.getPwdToggleState()) {
				if (!PWDCHECK.equals(BACKPWDCHECK)) {
					Intent intent = new Intent(this, PwdActivity.class);
					intent.putExtra(EXTRA_OBJECT, 0);
					// Queues the slide animation that onPause applies.
					showAnimation();
					startActivityForResult(intent, 111);
					return;
				}
			}
		}
		showTabContent(findTabSpecByTag(name));
	}

	protected void showTabContent(int tabIndex) {
		MyTabSpec ts = m_TabSpecs.get(tabIndex);
		if (ts != null) {
			// Hides every earlier tab view so only the requested one stays visible.
			int len = m_TabContent.getChildCount();
			for (int i = 0; i < len; i++) {
				m_TabContent.getChildAt(i).setVisibility(View.GONE);
			}

			// Sub-activities are keyed by ts.tag in the LocalActivityManager.
			Window window = getLocalActivityManager().startActivity(ts.tag,
					ts.intent);
			View v = window.getDecorView();
			// 如果v的父控件为空，则把其添加到TabContent中去。
			if (v.getParent() == null) {
				m_TabContent.addView(v);
				v.setFocusableInTouchMode(true);
				((ViewGroup) v)
						.setDescendantFocusability(ViewGroup.FOCUS_AFTER_DESCENDANTS);
			} else {
				v.setVisibility(View.VISIBLE);
			}

			// On the first show oldIndex passed to onTabChanged is -1.
			if (-1 != m_CurrTabIndex) {
				m_Tabs.getChildAt(m_CurrTabIndex).setSelected(false);
			}
			int oldIndex = m_CurrTabIndex;
			m_CurrTabIndex = tabIndex;
			m_Tabs.getChildAt(m_CurrTabIndex).setSelected(true);
			onTabChanged(oldIndex, m_CurrTabIndex);
		}
	}

	/**
	 * Hook for subclasses, called after the new tab is selected.
	 */
	protected void onTabChanged(int oldIndex, int newIndex) {

	}

	protected void onNewIntent(Intent intent) {
		String tabName = intent.getStringExtra(EXTRA_TAB_NAME);
		showTabContent(tabName);
		// The tab is switched first, so the sub-intent reaches the activity of the tab just shown;
		// while the PIN is asked the tab is not switched, and no other tab gets it. That activity
		// must implement SubActivity.
		Intent subIntent = intent.getParcelableExtra(EXTRA_SUB_INTENT);
		if (subIntent != null && tabName.equals(getLocalActivityManager().getCurrentId())) {
			SubActivity it = (SubActivity) getCurrentActivity();
			it.dispatchNewIntent(subIntent);
		}
		super.onNewIntent(intent);
	}

	protected void onSaveInstanceState(Bundle outState) {
		// When no tab was shown, the key is left out.
		if (m_CurrTabIndex >= 0) {
			outState.putInt(EXTRA_TAB_INDEX, m_CurrTabIndex);
		}
		super.onSaveInstanceState(outState);
	}

	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// An OK reply stores the returned value, then retries the switch: a matching value opens
		// the order tab, otherwise PwdActivity is asked again. Any other request, or a non-OK 111,
		// goes to the current sub-activity, which must implement SubActivity.
		if (111 == requestCode && resultCode == Activity.RESULT_OK) {
			BACKPWDCHECK = Misc.toString(data.getStringExtra(PWDCHECK));
			showTabContent(OrderActivity.class.getSimpleName());
		} else {
			SubActivity curr = (SubActivity) getLocalActivityManager()
					.getCurrentActivity();
			curr.dispatchActivityResult(requestCode, resultCode, data);
		}
	}

	protected void onStart() {
		_AppLifeLog.debug(getClass().getName() + ":onStart");
		super.onStart();
	}

	protected void onRestart() {
		_AppLifeLog.debug(getClass().getName() + ":onRestart");
		super.onRestart();
	}

	protected void onResume() {
		_AppLifeLog.debug(getClass().getName() + ":onResume");
		super.onResume();
	}

	protected void onPause() {
		_AppLifeLog.debug(getClass().getName() + ":onPause");
		// Applies the pending pair only when both are set, then clears them so they are used once.
		if (AnimationUtil.ANIM_IN != 0 && AnimationUtil.ANIM_OUT != 0) {
			super.overridePendingTransition(AnimationUtil.ANIM_IN,
					AnimationUtil.ANIM_OUT);
			AnimationUtil.clear();
		}
		super.onPause();
	}

	protected void onStop() {
		_AppLifeLog.debug(getClass().getName() + ":onStop");
		super.onStop();
	}

	protected void onDestroy() {
		_AppLifeLog.debug(getClass().getName() + ":onDestroy");
		// Read by isDestroyed so running tasks can skip UI updates.
		m_Destroyed = true;
		super.onDestroy();
	}

	/**
	 * Returns the first spec whose tag matches, and throws for an unknown tag.
	 */
	private int findTabSpecByTag(String tag) {
		for (int i = 0; i < m_TabSpecs.size(); i++) {
			MyTabSpec ts = m_TabSpecs.get(i);
			if (ts.tag.equals(tag)) {
				return i;
			}
		}
		throw new IllegalArgumentException("illegal tag:" + tag);
	}

	/**
	 * 初始化头
	 * 
	 * @param backBtn
	 *            是否显示返回按钮
	 * 
	 */
	protected void initHeader(String headTitle, boolean backBtn,
			boolean initTvNoData) {
		// A null title leaves the header text unchanged; the int overload uses -1 for the same
		// purpose.
		if (headTitle != null) {
			m_TvHeaderTitle = (TextView) findViewById(R.id.tvHeaderTitle);
			m_TvHeaderTitle.setText(headTitle);
		}
		setBackButton(backBtn);
		if (initTvNoData)
			initTvNoData();
	}

	protected void initHeader(int headid, boolean backBtn, boolean initTvNoData) {
		if (-1 != headid) {
			m_TvHeaderTitle = (TextView) findViewById(R.id.tvHeaderTitle);
			m_TvHeaderTitle.setText(headid);
		}
		setBackButton(backBtn);
		if (initTvNoData)
			initTvNoData();

		// Content stays hidden until a task reports success.
		if (null != m_VContent){
			m_VContent.setVisibility(View.GONE);
		}
	}

	protected View m_VtitleRight;

	/**
	 * 初始化返回btn
	 * 
	 * @param backBtn
	 *            是否显示返回按钮
	 */
	private void setBackButton(boolean backBtn) {
		m_IB_BackBtn = (ImageButton) findViewById(R.id.btnBackOff);
		if (m_IB_BackBtn != null) {
			if (backBtn) {
				m_IB_BackBtn.setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
						onBackPressed();
					}
				});
			} else {
				m_IB_BackBtn.setVisibility(View.GONE);
			}
			// setPadding is in pixels: 70 on the right when the back button shows. With
			// m_VtitleRight present, it becomes 70 on the left only when there is no back button.
			m_TvHeaderTitle.setPadding(0, 0, backBtn ? 70 : 0, 0);
			if (null != m_VtitleRight) {
				m_VtitleRight.setVisibility(View.VISIBLE);
				m_TvHeaderTitle.setPadding(backBtn ? 0 : 70, 0, 0, 0);
			}
		}
	}

	/**
	 * 初始化 加载提示 ,点击后调用reloadData
	 */
	private void initTvNoData() {
		// The layout must contain tv_nodata for this to work.
		m_TvNoData = (TextView) findViewById(R.id.tv_nodata);
		m_TvNoData.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				reloadData();
			}
		});
	}

	protected void setTvNoDataText(String noDataNotice) {
		if (m_TvNoData != null) {
			m_TvNoData.setText(noDataNotice);
		}
	}

	protected void setTvNoDataText(int noData) {
		if (m_TvNoData != null) {
			m_TvNoData.setText(noData);
		}
	}

	public void showmsg(String str) {
		PageHelp.showMsg(this, str);
	}
	public void showmsg(int resource_id) {
		PageHelp.showMsg(this, resource_id);
	}
	
	/**
	 * 重新加载
	 */
	protected void reloadData() {
		// Subclasses override this to start loading again; the base only shows the loading text.
		if (m_TvNoData != null) {
			setTvNoDataText(R.string.loading);
		}
	}

	public boolean isDestroyed() {
		return isFinishing() || m_Destroyed;
	}

	public DataSource getDataSource() {
		return m_DataSource;
	}

	/**
	 * The task's Boolean result chooses the view: true calls onSuccess(false, …), which shows the
	 * content, and false shows the reloadable failure text.
	 */
	protected abstract class AbstractAsyncTask<Params, Progress> extends
			AsyncTask<Params, Progress, Boolean> {
		private Dialog m_processDiao;

		public AbstractAsyncTask(Activity activity, String message) {
			this(activity, message, true);
		}

		public AbstractAsyncTask(Activity activity, String message,
				boolean cancelable) {
			// A null message falls back to m_Loading, which onCreate sets, so tasks must be built
			// after onCreate.
			m_processDiao = MyProgressDialog.create(activity, message == null ? m_Loading
					: message, cancelable, true);

			// Only cancelable dialogs get this listener. Cancelling interrupts the task, shows the
			// no-data view and lets afterCancel set its text.
			if (cancelable==true) {
				m_processDiao.setOnCancelListener(new DialogInterface.OnCancelListener() {
					public void onCancel(DialogInterface dialog) {
						AbstractAsyncTask.this.cancel(true);
						if (m_TvNoData != null && m_VContent != null) {
							m_TvNoData.setVisibility(View.VISIBLE);
							m_VContent.setVisibility(View.GONE);
						}
						afterCancel();
					}
				});
			}
			m_processDiao.setOwnerActivity(activity);
		}

		protected void afterResult() {

		}

		protected void onPostExecute(Boolean result) {
			// UI updates are skipped when the task was cancelled or the activity is going away. If
			// the flag was false no dialog was shown, so it is only reset.
			if (!isCancelled() && !isFinishing() && !isDestroyed()) {
				if (m_Flag_ShowWaiting) {
					m_processDiao.dismiss();
				} else {
					m_Flag_ShowWaiting = true;
				}
				if (result) {
					onSuccess(false, LOADING_NODATA);
				} else {
					onFailure(LOADING_FAIL_RELAODABLE);
				}
			}
			// afterResult runs in every case, including cancelled and finishing.
			m_processDiao = null;
			afterResult();
		}

		/**
		 * isnull true hides the content and shows noDataNotice instead.
		 */
		protected void onSuccess(boolean isnull, int noDataNotice) {
			if(m_VContent == null || m_TvNoData == null || m_Flag_Nohideonfail){
				m_Flag_Nohideonfail = false;
				return;
			}
			
			if (isnull) {
				m_VContent.setVisibility(View.GONE);
				m_TvNoData.setVisibility(View.VISIBLE);
				m_TvNoData.setText(noDataNotice);
			} else {
				m_TvNoData.setVisibility(View.GONE);
				m_VContent.setVisibility(View.VISIBLE);
			}
		}

		protected void onFailure(int failNotice) {
			if(m_VContent == null || m_TvNoData == null || m_Flag_Nohideonfail){
				m_Flag_Nohideonfail = false;
				return;
			}
			
			m_VContent.setVisibility(View.GONE);
			m_TvNoData.setVisibility(View.VISIBLE);
			m_TvNoData.setText(failNotice);
		}

		/**
		 * Lets the user tap the no-data text to call reloadData.
		 */
		protected void afterCancel() {
			if (m_TvNoData != null) {
				m_TvNoData.setText(LOADING_FAIL_RELAODABLE);
			}
		}

		/*
		 * (non-Javadoc)
		 * 
		 * @see android.os.AsyncTask#onPreExecute()
		 */
		protected void onPreExecute() {
			// beforeExecute runs before the dialog check, so it can clear m_Flag_ShowWaiting to
			// skip the dialog.
			beforeExecute();
			if (m_Flag_ShowWaiting) {
				m_processDiao.show();
			}
		}

		protected void beforeExecute() {

		}
	}

	/**
	 * Pairs a tab's tag with the intent used to start its sub-activity.
	 */
	final class MyTabSpec {
		final String tag;
		final Intent intent;

		public MyTabSpec(String tag, Intent intent) {
			this.tag = tag;
			this.intent = intent;
		}
	}

	/**
	 * Every sub-activity that can be current when a result or sub-intent arrives must implement
	 * this, since callers cast to it.
	 */
	public interface SubActivity {
		
		void dispatchActivityResult(int requestCode, int resultCode, Intent data);

		void dispatchNewIntent(Intent data);
	}

	public DisplayMetrics getMetrics() {
		return getResources().getDisplayMetrics();
	}

	/**
	 * 初始化票务服务
	 */
	protected void initTicketService() {
		// Fetched only once; later calls reuse the stored service.
		if (m_TicketService == null) {
			m_TicketService = getDataSource().getService(TicketService.class);
		}
		if (m_TicketService == null)
			Log.i("MyLogCat", "初始化m_TicketService");
	}

	@Override
	public void onBackPressed() {
		Date cur = new Date();
		// Example: a press at t shows the message; a press at t+1500 exits; a press at t+2500
		// shows it again and resets the timer.
		if (cur.getTime() - m_ExitTime.getTime() > 2000) {
			showmsg(R.string.exitmsg);
			m_ExitTime = cur;
		} else {
			super.onBackPressed();
		}
	}

	/**
	 * Sets the static animation pair that onPause applies and then clears.
	 */
	public void showAnimation() {
		AnimationUtil.setLayout(R.anim.slide_up_in, R.anim.slide_down_out);
	}
	private static final String TAG = "MyLogCat";
}
