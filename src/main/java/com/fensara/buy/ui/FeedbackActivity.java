/*
 * Sends user feedback text and a reply mail address to the system service and closes on success.
 * The header button and the Enter key in the mail field both go through commit, which checks the
 * input and disables the button while FdbTask runs. The button is enabled again only if the send
 * fails.
 */
package com.fensara.buy.ui;

import android.app.Activity;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;

import com.norsato.tern.util.Misc;
import com.norsato.ui.app.PageHelp;
import com.fensara.buy.R;

/**
 * 反馈
 * 
 */
public class FeedbackActivity extends BaseActivity implements View.OnClickListener{

	private EditText m_EdContent;
	private EditText m_BtnMail;
	private Button m_BtnCommit;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.feedkback);
		m_VtitleRight=m_BtnCommit = (Button) findViewById(R.id.v_headRight);
		m_BtnCommit.setText(R.string.commit);
		m_BtnCommit.setOnClickListener(this);
		initHeader(R.string.fdb, true, false);
		
		m_EdContent = (EditText) findViewById(R.id.ed_fdb_content);
		m_BtnMail = (EditText) findViewById(R.id.ed_fdb_mail);
		m_BtnMail.setOnKeyListener(onkey);
	}

	@Override
	public void onClick(View v) {
		if(v==m_BtnCommit){
			commit();
		}
	}
	
	private synchronized void commit() {
		// A disabled button means a send is under way; Enter can reach onKey as both a key-down
		// and a key-up event, and this stops the second call from sending again.
		if(!m_BtnCommit.isEnabled()) return;
		String content = Misc.toString(m_EdContent.getEditableText()).trim();
		// A full-width ＠ is turned into @ before the address check.
		String mail = Misc.toString(m_BtnMail.getEditableText()).trim().replace('＠', '@');

		if (Misc.isEmpty(content)) showmsg(R.string.fdb_content);
		else if(Misc.isEmpty(mail))showmsg(R.string.fdb_mail);
		else if(!PageHelp.isEmailAddress(mail))showmsg(R.string.fdb_mail_checker);
		else {
			m_BtnCommit.setEnabled(false);
			// Content and mail reach the task as params[0] and params[1], in that order.
			new FdbTask(this,getResources().getString(R.string.committing),false).execute(content,mail);
		}
	}
	
	
	private class FdbTask extends AbstractAsyncTask<String, Boolean>{

		public FdbTask(Activity activity, String message, boolean cancelable) {
            super(activity, message, cancelable);
        }

		@Override
        protected Boolean doInBackground(String... params) {
	        return m_SystemService.feedback(params[0], params[1]);
        }

		@Override
        protected void onSuccess(boolean flag, int resId) {
	         super.onSuccess(flag, resId);
	         showmsg(R.string.fdb_succ);
	         showAnimation();
	         finish();
        }
		
		@Override
		protected void onFailure(int resId) {
	         super.onFailure(resId);
	         // Enabling the button again lets the user retry after a failed send.
	         m_BtnCommit.setEnabled(true);
	         showmsg(R.string.fdb_fail);
        }
	}
	
	View.OnKeyListener onkey=new View.OnKeyListener() {
		@Override
		public boolean onKey(View v, int keyCode, KeyEvent event) {
			boolean flag=false;
			// Enter in the mail field hides the soft keyboard and submits; returning true consumes
			// the key.
			if(KeyEvent.KEYCODE_ENTER==keyCode){
				InputMethodManager im = (InputMethodManager) v.getContext().getSystemService(INPUT_METHOD_SERVICE);
				if(im.isActive()){
					 im.hideSoftInputFromWindow(v.getApplicationWindowToken(), 0);
				}
				commit();
				flag=true;
			}
			return flag;
		}
	};
}
