/*
 * Shows one stored push message, looked up by the id in the "object" extra, with its title, send
 * time and body. If no message has that id, a toast is shown and the screen closes. The header's
 * back control is shown unless the screen was opened with "frombroadcast".
 */
package com.fensara.buy.ui;

import android.content.Intent;
import android.os.Bundle;
import android.widget.TextView;

import com.norsato.ui.app.PageHelp;
import com.fensara.buy.R;
import com.fensara.buy.system.SystemMessage;

/**
 * 推送消息详情
 */
public class PushDetailActivity extends BaseActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.pushdetail);
		Intent intent = getIntent();
		String pid = intent.getStringExtra("object");
		initHeader(R.string.push_notice, !intent.getBooleanExtra("frombroadcast", false), false);
		SystemMessage push = (SystemMessage) m_DataSource.getPersister(SystemMessage.class).get(pid);
		if (push != null) {
			// The read flag and timestamp are set and flushed only on the first view, so reopening
			// a read message writes nothing.
			if (!push.hasRead()) {
				push.beReadded();
				push.markTimestamp();
				push.flush();
			}
			((TextView) findViewById(R.id.tv_push_subject)).setText(push.getTitle());
			((TextView) findViewById(R.id.tv_push_time_coach)).setText(PageHelp.formatDate(push.getSendTime()));
			((TextView) findViewById(R.id.tv_push_content)).setText(push.getSubject());
		} else {
			showmsg("数据丢失");
			finish();
			showAnimation();
		}
	}
}
