/*
 * Shows the user's station messages in a list with two tabs, all messages and the user's own, and
 * lets the user post a new message with a mobile number. A tab click goes through loadmsg, which
 * recolours the tab labels, slides the indicator bar through moveBar and then calls reloadData.
 * reloadData starts LoadMsgTask, which reads m_CurrIndex in the background to choose the public or
 * private search and hands the result to PushAdapter. Posting validates the inputs, runs
 * CommitMsgTask and, on success, shows the user's own tab.
 */
package com.fensara.buy.ui;

import android.app.Activity;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.TranslateAnimation;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.norsato.tern.util.Misc;
import com.norsato.ui.app.PageHelp;
import com.fensara.buy.R;
import com.fensara.buy.system.StationMessage;

import java.util.Collections;
import java.util.List;

/**
 * 消息
 */
public class MessageActivity extends BaseActivity implements View.OnClickListener {
	private ListView m_Lvmsg;
	private EditText m_EdContent;
	private EditText m_EdMobile;
	private PushAdapter m_Adpter;
	private TextView m_TvMsgAll;
	private TextView m_TvMsgMy;
	private Button m_BtnCommit;
	private int col_Main;
	private int col_first;
	private View m_VTranslateBar;
	private final int TYPE_ALL = 0;
	private final int TYPE_MY = 1;
	/**
	 * Starts as TYPE_MY so that the loadmsg(TYPE_ALL) call in onCreate differs from it and runs
	 * the first load.
	 */
	private int m_CurrIndex = TYPE_MY;
	private List<StationMessage> m_Meses;
	/**
	 * Cached slide animations keyed by from * 10 + to, so each direction is built once.
	 */
	private SparseArray<Animation> m_Anims = new SparseArray<Animation>();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		initTicketService();
		setContentView(R.layout.message);
		m_VContent = m_Lvmsg = (ListView) findViewById(R.id.lv_message);
		initHeader(R.string.message, true, true);
		m_Adpter = new PushAdapter();
		m_Lvmsg.setAdapter(m_Adpter);
		m_EdContent = (EditText) findViewById(R.id.ed_message);
		m_Res = getResources();
		m_EdMobile = (EditText) findViewById(R.id.ed_message_mobile);
		col_Main = m_Res.getColor(R.color.main_color);
		col_first = m_Res.getColor(R.color.col_first);

		m_BtnCommit = (Button) findViewById(R.id.btn_message_commit);
		m_BtnCommit.setOnClickListener(this);

		m_TvMsgAll = (TextView) findViewById(R.id.tv_message_all);
		m_TvMsgAll.setOnClickListener(this);

		m_TvMsgMy = (TextView) findViewById(R.id.tv_message_my);
		m_TvMsgMy.setOnClickListener(this);

		m_VTranslateBar = findViewById(R.id.v_message_moveBar);
		DisplayMetrics dis = getMetrics();
		// 分成两份

		int width = dis.widthPixels / 2;
		ViewGroup.LayoutParams lps = m_VTranslateBar.getLayoutParams();
		lps.width = width;
		m_VTranslateBar.setLayoutParams(lps);
		m_VTranslateBar.setTag(TYPE_ALL);
		// m_CurrIndex is TYPE_MY here, so this call highlights the all tab, slides the bar from
		// 360 to 0 on a 720-pixel screen, and loads the public messages.
		loadmsg(TYPE_ALL);
	}

	/**
	 * 加载留言
	 */
	private void loadmsg(int type) {
		// Clicking the tab that is already selected does nothing, including no reload.
		if (type != m_CurrIndex) {
			if (type == TYPE_ALL) {
				m_TvMsgMy.setTextColor(col_first);
				m_TvMsgAll.setTextColor(col_Main);
			} else {
				m_TvMsgMy.setTextColor(col_Main);
				m_TvMsgAll.setTextColor(col_first);
			}
			// moveBar updates m_CurrIndex, and it must run before reloadData because LoadMsgTask
			// reads that field to pick the message source.
			moveBar(type);
			reloadData();
		}
	}

	/**
	 * 移动bar
	 */
	private void moveBar(int to) {
		int lastindex = m_CurrIndex;
		// The bar moves only when the index changes, so m_CurrIndex and the bar position stay in
		// step.
		if (lastindex != to) {
			m_CurrIndex = to;
			m_VTranslateBar.startAnimation(getAnimation(lastindex, to));
		}
	}

	/**
	 * 获取动画
	 */
	private Animation getAnimation(int from, int to) {
		// Keys differ per direction: 0 to 1 gives 1, while 1 to 0 gives 10.
		int key = from * 10 + to;
		Animation ani = m_Anims.get(key);
		if (ani == null) {
			DisplayMetrics dis = getMetrics();
			// 分成两份
			int width = dis.widthPixels / 2;
			// Shifts the bar by whole tab widths. On a 720-pixel screen, 0 to 1 moves it from x 0
			// to x 360.
			ani = new TranslateAnimation(from * width, to * width, 0, 0);
			// Keeps the bar at its end position after the animation, since the view itself is
			// never moved.
			ani.setFillAfter(true);
			ani.setDuration(300);
			ani.setInterpolator(AnimationUtils.loadInterpolator(this, android.R.anim.decelerate_interpolator));
			m_Anims.put(key, ani);
		}
		return ani;
	}

	@Override
	protected void reloadData() {
		super.reloadData();
		LoadMsgTask loadMsgTask = new LoadMsgTask(this, null);
		loadMsgTask.execute(new String[] {});
	}

	@Override
	public void onClick(View v) {
		if (v == m_BtnCommit) {
			commitMsg();
		} else if (v == m_TvMsgAll) {
			loadmsg(TYPE_ALL);
		} else if (v == m_TvMsgMy) {
			loadmsg(TYPE_MY);
		}
	}

	private class LoadMsgTask extends AbstractAsyncTask<String, Boolean> {
		private List<StationMessage> meses = Collections.emptyList();

		public LoadMsgTask(Activity a, String waitString) {
			super(a, waitString);
		}

		@Override
		protected Boolean doInBackground(String... params) {
			// Runs off the UI thread and reads the index set by moveBar, so a tab switch made
			// after the task starts is not reflected in this result.
			meses = m_CurrIndex == TYPE_ALL ? m_SystemService.searchPubMessage() : m_SystemService
					.searchPriMessage();
			return meses == null ? Boolean.FALSE : Boolean.TRUE;
		}

		@Override
		protected void onSuccess(boolean result, int msgId) {
			super.onSuccess(meses.isEmpty(), msgId);
			// Stored in the activity field as well because getView reads rows from m_Meses, not
			// from the adapter's own list.
			m_Meses = meses;
			m_Adpter.setData(m_Meses);
		}
	}

	/**
	 * 提交留言
	 */
	private synchronized void commitMsg() {
		// Both fields are trimmed, so input made only of spaces counts as empty.
		String content = Misc.toString(m_EdContent.getEditableText()).trim();
		String mobile = Misc.toString(m_EdMobile.getEditableText()).trim();
		// Checks run in order (content, then mobile present, then mobile format), and only the
		// first failure is reported.
		if (Misc.isEmpty(content)) {
			showmsg(R.string.message_hint_show);
		} else if (Misc.isEmpty(mobile)) {
			showmsg(R.string.message_mobile_show);
		} else if (!PageHelp.isMobilePhone(mobile)) {
			showmsg(R.string.message_mobile_show_chceker);
		} else {
			// Inputs are cleared once the post has succeeded, so a failed post keeps the typed text.
			CommitMsgTask commitMsgtask = new CommitMsgTask(this, null);
			// The order must match doInBackground, which reads params[0] as the content and
			// params[1] as the mobile.
			commitMsgtask.execute(new String[] { content, mobile });
		}
	}

	private class CommitMsgTask extends AbstractAsyncTask<String, Boolean> {
		StationMessage result;

		public CommitMsgTask(Activity a, String waitString) {
			super(a, waitString);
			m_Flag_Nohideonfail = true;
		}

		@Override
		protected Boolean doInBackground(String... params) {
			result = m_SystemService.createMessage(params[0], params[1]);
			// A null result from createMessage is the only case that reports failure.
			return result != null ? Boolean.TRUE : Boolean.FALSE;
		}

		@Override
		protected void onSuccess(boolean result, int msgId) {
			super.onSuccess(false, msgId);
			m_EdContent.setText("");
			m_EdMobile.setText("");
			showmsg(R.string.message_succ);
			// After a post the user's own tab is shown. From the all tab, loadmsg switches tabs
			// and reloads, while the own tab reloads directly.
			if (m_CurrIndex == TYPE_ALL) {
				loadmsg(TYPE_MY);
			} else {
				reloadData();
			}
		}

		@Override
		protected void onFailure(int msgId) {
			super.onFailure(msgId);
			showmsg(R.string.message_fail);
		}

		@Override
		protected void beforeExecute() {
			// Clears the inherited waiting flag before the task runs.
			m_Flag_ShowWaiting = false;
		}
	}

	private class PushAdapter extends BaseAdapter {
		private List<StationMessage> msges = Collections.emptyList();
		LayoutInflater inflater = getLayoutInflater();

		/**
		 * A null list is ignored, so the previous rows stay visible.
		 */
		public void setData(List<StationMessage> msges) {
			if (msges != null) {
				this.msges = msges;
				notifyDataSetChanged();
			}
		}

		@Override
		public int getCount() {
			return msges.size();
		}

		@Override
		public StationMessage getItem(int position) {
			return msges.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			StationMessage sm = m_Meses.get(position);
			Holder holder;
			View mView = convertView;
			// New rows are inflated once and their child views kept in a Holder tag. Recycled rows
			// reuse the tag.
			if (mView == null) {
				mView = inflater.inflate(R.layout.message_item, null);
				holder = new Holder();
				holder.m_Message = (TextView) mView.findViewById(R.id.tv_msgitem_question);
				holder.m_AddTime = (TextView) mView.findViewById(R.id.tv_msgitem_repleasetime);
				holder.m_vReply = mView.findViewById(R.id.v_msgitem_reply);
				holder.m_Reply = (TextView) mView.findViewById(R.id.tv_msgitem_reply);
				holder.m_ReplyTime = (TextView) mView.findViewById(R.id.tv_msgitem_replytime);
				mView.setTag(holder);
			} else {
				holder = (Holder) mView.getTag();
			}

			holder.m_Message.setText("留言：" + sm.getContent());
			holder.m_AddTime.setText(PageHelp.formatLongTime(sm.getCreateTime()));

			// The reply block is set to GONE when there is no reply, so a recycled row does not
			// keep an earlier row's reply.
			if (sm.hasRely()) {
				holder.m_vReply.setVisibility(View.VISIBLE);
				holder.m_Reply.setText("回复：" + sm.getReply());
				holder.m_ReplyTime.setText(PageHelp.formatLongTime(sm.getReplyTime()));
			} else {
				holder.m_vReply.setVisibility(View.GONE);
			}
			return mView;
		}

	}

	private class Holder {
		public TextView m_Message;
		public TextView m_AddTime;
		public View m_vReply;
		public TextView m_Reply;
		public TextView m_ReplyTime;
	}
}
