/*
 * Base screen for the app. onCreate loads the default loading text, the DataSource from the
 * application and the SystemService; the ticket service is only fetched when initTicketService is
 * called. Subclasses call setContentView and then initHeader, which wires the back button and the
 * no-data view; tapping the no-data view calls reloadData. AbstractAsyncTask runs background work
 * behind a progress dialog and, on completion, switches between the content view and the no-data
 * view. Two activity fields steer it: m_Flag_ShowWaiting and m_Flag_Nohideonfail.
 */
package com.fensara.buy.ui;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;

import com.norsato.ui.app.PageHelp;
import com.norsato.ui.myview.MyProgressDialog;
import com.fensara.buy.BuyApplication;
import com.fensara.buy.DataSource;
import com.fensara.buy.R;
import com.fensara.buy.system.SystemService;
import com.fensara.buy.ticket.TicketService;

public class BaseActivity extends Activity {
	/** 标签 **/
	public final String TAG = "MYTAG";
	/** 是否被释放 */
	private boolean m_Destroyed = false;
	/** 是否启动等待 */
	protected boolean m_Flag_ShowWaiting = true;
	/** 为true时跳过一次内容/无数据视图的切换 */
	protected boolean m_Flag_Nohideonfail;
	protected SystemService m_SystemService;
	/**
	 * Stays null until initTicketService is called.
	 */
	protected TicketService m_TicketService;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Used as the dialog text when an async task is given a null message.
		m_Loading = getResources().getString(R.string.loading);
		m_DataSource = getBuyApplication().getDataSource();
		m_SystemService = m_DataSource.getService(SystemService.class);

	}

	protected BuyApplication getBuyApplication() {
		return (BuyApplication) getApplication();
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {

		BuyApplication._AppLifeLogger.debug(getClass().getName()
				+ ":onRestoreInstanceState");
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Set after super.onDestroy.
		m_Destroyed = true;
	}

	@Override
	public boolean isDestroyed() {
		// Also reports true while the screen is finishing, before onDestroy has run.
		return isFinishing() || m_Destroyed;
	}

	public static final String EXTRA_MESSAGE = "msg",
			EXTRA_REFRESH = "refresh", EXTRA_OPTION = "option",
			EXTRA_OBJECT = "object", EXTRA_UNITE_ID = "unite_id";
	protected TextView m_TvHeaderTitle, m_TvNoData;
	protected ImageButton m_IB_BackBtn;
	protected View m_VtitleRight, m_VContent;
	protected DataSource m_DataSource;
	protected Resources m_Res;
	protected String m_Loading;

	/** 初始化Header **/
	protected void initHeader(String title, boolean backButton,
			boolean setTv_NoData) {
		if (title != null) {
			m_TvHeaderTitle = (TextView) findViewById(R.id.tvHeaderTitle);
			m_TvHeaderTitle.setText(title);
		}
		setBackButton(backButton);
		if (setTv_NoData) {
			initTvNoData();
		}
	}

	/**
	 * -1 means no title. Unlike the String overload, this one hides m_VContent if a subclass
	 * assigned it before the call, so the content stays hidden until onSuccess shows it.
	 */
	protected void initHeader(int titleRes, boolean backButton,
			boolean setTv_NoData) {
		if (-1 != titleRes) {
			m_TvHeaderTitle = (TextView) findViewById(R.id.tvHeaderTitle);
			m_TvHeaderTitle.setText(titleRes);
		}
		setBackButton(backButton);
		if (setTv_NoData) {
			initTvNoData();
		}
		if (m_VContent != null) {
			m_VContent.setVisibility(View.GONE);
		}
	}

	private void setBackButton(boolean backButton) {
		m_IB_BackBtn = (ImageButton) findViewById(R.id.btnBackOff);
		if (m_IB_BackBtn != null) {
			if (backButton) {
				m_IB_BackBtn.setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
						onBackPressed();
					}
				});
			} else {
				m_IB_BackBtn.setVisibility(View.GONE);
			}
			// With a back button the title gets 70 px of right padding; without one it gets none.
			m_TvHeaderTitle.setPadding(0, 0, backButton ? 70 : 0, 0);
			if (m_VtitleRight != null) {
				m_VtitleRight.setVisibility(View.VISIBLE);
				// setPadding replaces all four sides, so this drops the right padding set above.
				// The result is 70 px on the left when there is no back button and 0 on every side
				// when there is one.
				m_TvHeaderTitle.setPadding(backButton ? 0 : 70, 0, 0, 0);
			}
		}
	}

	private void initTvNoData() {
		m_TvNoData = (TextView) findViewById(R.id.tv_nodata);
		m_TvNoData.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// reloadData is the hook that subclasses override.
				reloadData();
			}
		});
	}

	protected void setTvNoDataText(String noDataNotice) {
		if (m_TvNoData != null) {
			m_TvNoData.setText(noDataNotice);
		}
	}

	protected void setTvNoDataText(int noDataNotice) {
		if (m_TvNoData != null) {
			m_TvNoData.setText(noDataNotice);
		}
	}

	public void showmsg(String message) {
		PageHelp.showMsg(BaseActivity.this, message);
	}

	public void showmsg(int sourceid) {
		PageHelp.showMsg(BaseActivity.this, sourceid);
	}

	/**
	 * The base version only shows the loading text; it starts no loading itself.
	 */
	protected void reloadData() {
		if (m_TvNoData != null) {
			setTvNoDataText(R.string.loading);
		}
	}

	public DisplayMetrics getMetrics() {
		return getResources().getDisplayMetrics();
	}

	public DataSource getDataSource() {
		return m_DataSource;
	}

	/**
	 * Fetches the ticket service once and reuses it; it must run before m_TicketService is used.
	 */
	protected void initTicketService() {
		if (m_TicketService == null) {
			m_TicketService = getDataSource().getService(TicketService.class);
		}
	}

	/** 标记页面退出动画 **/
	public void showAnimation() {
		// Applies to the exit because onBackPressed calls this right after finish().
		this.overridePendingTransition(R.anim.slide_up_in,
				R.anim.slide_down_out);

	}

	@Override
	public void onBackPressed() {
		finish();
		this.showAnimation();
	}

	/**
	 * Subclasses return true from doInBackground for success and false for failure. The progress
	 * dialog is built in the constructor and shown in onPreExecute.
	 */
	protected abstract class AbstractAsyncTask<Params, Progress> extends
			AsyncTask<Params, Progress, Boolean> {
		private Dialog m_processDiao;

		public AbstractAsyncTask(Activity activity, String msgString) {
			this(activity, msgString, true);
		}

		public AbstractAsyncTask(Activity activity, String msgString,
				boolean cancelable) {
			// A null message falls back to the loading text read in onCreate.
			m_processDiao = MyProgressDialog.create(activity, msgString == null ? m_Loading
					: msgString, cancelable, false);
			if (cancelable) {
				m_processDiao
						.setOnCancelListener(new DialogInterface.OnCancelListener() {
							@Override
							public void onCancel(DialogInterface dialog) {
								// cancel(true) asks the worker thread to stop with an interrupt.
								cancel(true);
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

		@Override
		protected void onPostExecute(Boolean result) {
			// If cancelled or closing, all view updates are skipped, but a closing screen still
			// takes its dialog down, the dialog reference is still cleared and afterResult still
			// runs.
			if (!isCancelled() && !isFinishing() && !isDestroyed()) {
				if (m_Flag_ShowWaiting) {
					m_processDiao.dismiss();
				} else {
					m_Flag_ShowWaiting = true;
				}
				// Success passes forceEmpty false, which shows the content view and does not use
				// the hint id.
				if (result) {
					onSuccess(false, R.string.loading_nodata);
				} else {
					onFailure(R.string.loading_fail_reloadable);
				}
			} else if (m_Flag_ShowWaiting && !m_Destroyed) {
				m_processDiao.dismiss();
			}
			// Dropped here so a finished task no longer refers to its dialog.
			m_processDiao = null;
			afterResult();
		}

		/**
		 * Hook that runs after the view updates whenever onPostExecute runs.
		 */
		protected void afterResult() {

		}

		/**
		 * forceEmpty - true 数据强制为空
		 */
		protected void onSuccess(boolean forceEmpty, int hintId) {
			if (m_VContent != null && m_TvNoData != null
					&& !m_Flag_Nohideonfail) {
				if (forceEmpty) {
					m_VContent.setVisibility(View.GONE);
					m_TvNoData.setVisibility(View.VISIBLE);
					m_TvNoData.setText(hintId);
				} else {
					m_TvNoData.setVisibility(View.GONE);
					m_VContent.setVisibility(View.VISIBLE);
				}
			} else {
				m_Flag_Nohideonfail = false;
			}
		}

		protected void onFailure(int hintId) {
			if (m_VContent != null && m_TvNoData != null
					&& !m_Flag_Nohideonfail) {
				m_VContent.setVisibility(View.GONE);
				m_TvNoData.setVisibility(View.VISIBLE);
				m_TvNoData.setText(hintId);
			} else {
				m_Flag_Nohideonfail = false;
			}
		}

		/**
		 * The default hint after a cancel invites the user to tap and reload.
		 */
		protected void afterCancel() {
			if (m_TvNoData != null) {
				m_TvNoData.setText(R.string.loading_fail_reloadable);
			}
		}

		@Override
		protected void onPreExecute() {
			// Runs before the dialog check, so a subclass can set m_Flag_ShowWaiting to false here
			// and skip the dialog for this run.
			beforeExecute();
			if (m_Flag_ShowWaiting) {
				m_processDiao.show();
			}
		}

		protected void beforeExecute() {
		}
	}

	/**
	 * Aliases for shared loading and empty-state string resources, plus one fixed key string.
	 */
	protected final int LOADING = R.string.loading;
	protected final String PWDCHECK = "PWDCHECK";
	protected final int LOADING_FAIL = R.string.loading_fail;
	protected final int LOADING_FAIL_RELAODABLE = R.string.loading_fail_reloadable;
	protected final int LOADING_NODATA = R.string.loading_nodata;
	protected final int LOADING_NODATA_RELAODABLE = R.string.loading_nodata_reloadable;
}
