/*
 * Four-digit PIN pad that runs in one of four modes chosen by the "object" extra: check the PIN,
 * set a new one, turn it off, or change it. Digit buttons append to sb up to four characters, and
 * the four circles mirror its length. The OK button runs setpwd, which dispatches on m_Type and
 * then clears the entry and shows m_Msg. The handlers keep progress between entries in m_PwdOnce
 * and m_EditOnce and report either by changing m_Msg or by storing through m_SystemService and
 * finishing with RESULT_OK. Entries are checked by comparing their MD5 hash with the stored value.
 */
package com.fensara.buy.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.norsato.tern.util.Misc;
import com.norsato.ui.app.MyTabActivity;
import com.fensara.buy.R;

public class PwdActivity extends BaseActivity implements View.OnClickListener {
	/**
	 * Four indicator circles; circle i is filled once at least i+1 digits are entered.
	 */
	private TextView[] m_TvCirAll = new TextView[4];
	private int[] m_CirIds = new int[] { R.id.tv_cir1, R.id.tv_cir2, R.id.tv_cir3, R.id.tv_cir4 };
	private StringBuilder sb = new StringBuilder();
	private TextView m_TvMsg;
	/**
	 * Indices 0 to 9 are digit buttons tagged with their digit, 10 is delete and 11 is OK, so
	 * m_IbIds must keep this order.
	 */
	private Button[] m_IbAll = new Button[12];
	private int[] m_IbIds = new int[] { R.id.btn_pwd_b0, R.id.btn_pwd_b1, R.id.btn_pwd_b2, R.id.btn_pwd_b3,
			R.id.btn_pwd_b4, R.id.btn_pwd_b5, R.id.btn_pwd_b6, R.id.btn_pwd_b7, R.id.btn_pwd_b8, R.id.btn_pwd_b9,
			R.id.btn_pwd_bclear, R.id.btn_pwd_bok };

	/**
	 * Stored PIN read at start; in modes 0, 2 and 3, pressing OK does nothing while it is null.
	 */
	private String m_EverPwd;
	/**
	 * 设置密码时有两次输入，第一次输入是给这个变量赋值的，方便比较
	 */
	private String m_PwdOnce;
	/**
	 * 修改密码时有两次输入，第一次输入是给这个变量赋值的，方便比较
	 */
	private String m_EditOnce;
	/**
	 * String resource id for the prompt; the handlers change it and setpwd shows it after each
	 * attempt.
	 */
	private int m_Msg;

	private int m_Type = -1;// 0 开始检查密码 1 设置密码（设置第一次） 2 关闭密码 3修改密码（有密码）

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		m_Type = getIntent().getIntExtra("object", m_Type);
		// A missing mode extra leaves -1, and the screen closes before any layout is set.
		if (m_Type == -1) {
			finish();
			return;
		}
		int titleId = -1;
		if (m_Type == 0) {
			titleId = R.string.pwd_check;
			m_Msg = R.string.pwd_inputpwd;
		} else if (1 == m_Type) {
			titleId = R.string.pwdsetting;
			m_Msg = R.string.pwd_inputpwdnew;
		} else if (2 == m_Type) {
			m_Msg = R.string.pwd_inputpwd;
			titleId = R.string.pwd_close;
		} else if (3 == m_Type) {
			m_Msg = R.string.pwd_inputpwd;
			titleId = R.string.pwd_edit;
		}
		m_EverPwd = m_SystemService.getPwd();
		setContentView(R.layout.pwd);
		initHeader(titleId, true, false);
		ininitPage();

	}

	// 把界面初始化
	private void ininitPage() {
		m_TvMsg = (TextView) findViewById(R.id.tv_pwd_msg);
		m_TvMsg.setText(m_Msg);

		for (int i = 0; i < m_TvCirAll.length; i++) {
			m_TvCirAll[i] = (TextView) findViewById(m_CirIds[i]);
		}
		for (int i = 0; i < m_IbAll.length; i++) {
			m_IbAll[i] = (Button) findViewById(m_IbIds[i]);
			Button imgbtn = m_IbAll[i];
			// Only digit buttons get a tag, because onClick appends the tag's text; delete and OK
			// are matched by identity before that branch.
			if (i < 10) {
				imgbtn.setTag(i);
			}
			imgbtn.setOnClickListener(this);
		}

	}

	private void setCirState(int len) {
		for (int i = 0; i < m_TvCirAll.length; i++) {
			m_TvCirAll[i].setBackgroundResource(i < len ? R.drawable.circle_pwd_solid : R.drawable.circle_pwd);
		}
	}

	@Override
	public void onClick(View v) {
		if (v == m_IbAll[10]) {// 删除一位
			if (sb.length() > 0) {
				// Rebuilds the builder without its last digit, so "123" becomes "12" and two
				// circles stay filled.
				sb = new StringBuilder(sb.substring(0, sb.length() - 1));
			}
			setCirState(sb.length());
		} else if (v == m_IbAll[11]) {// 确定
			setpwd();
		} else if (v instanceof Button) {
			// Digits beyond the fourth are ignored.
			if (sb.length() < 4) {
				sb.append(Misc.toString(v.getTag()));
				setCirState(sb.length());
			}
		}
	}

	private void setpwd() {
		if (sb.length() < 4) {
			showmsg(R.string.pwd_notfour);
		} else {
			if (m_Type == 0 && m_EverPwd != null) {// 开始检查密码
				checkPwd();
			} else if (m_Type == 1) {// 设置第一次密码
				setNewPwd();
			} else if (m_Type == 2 && m_EverPwd != null) { // 关闭密码
				closePwd();
			} else if (m_Type == 3 && m_EverPwd != null) {// 修改密码（有密码）
				editPwd();
			}
			// Runs after every handler, including ones that already called finish, so the next
			// attempt starts empty with the updated prompt.
			sb.setLength(0);
			m_TvMsg.setText(m_Msg);
			setCirState(0);
		}

	}

	private void checkPwd() {
		if (verifyPwd(sb.toString())) {
			Intent intent = new Intent(this, MyTabActivity.class);
			intent.putExtra("PWDCHECK", "PWDCHECK");
			setResult(Activity.RESULT_OK, intent);
			finish();
			showAnimation();
		} else {
			m_Msg = R.string.pwd_inputpwderror;
		}
	}

	private void setNewPwd() {
		// The first entry is remembered; a matching second entry saves it, and a mismatch discards
		// it so the user starts over.
		if (m_PwdOnce == null) {
			m_PwdOnce = sb.toString();
			m_Msg = R.string.pwd_inputpwdmore;
		} else {
			if (!sb.toString().equals(m_PwdOnce)) {
				m_Msg = R.string.pwd_inputpwderror_notsame;
				m_PwdOnce = null;
			} else {
				m_SystemService.setPwd(sb.toString());
				setResult(Activity.RESULT_OK, new Intent(this, PwdSettingActivity.class));
				finish();
				showAnimation();
			}
		}
	}

	private void editPwd() {
		// Three steps: m_PwdOnce is set only after the old PIN verifies, then m_EditOnce takes the
		// new PIN, and a matching repeat saves it; a mismatch clears only m_EditOnce, so the old
		// PIN is not asked for again.
		if (m_PwdOnce == null) {
			if (!verifyPwd(sb.toString())) {
				m_Msg = R.string.pwd_inputpwderror;
			} else {
				m_Msg = R.string.pwd_inputpwdnew;
				m_PwdOnce = sb.toString();
			}
		} else if (m_EditOnce == null) {
			m_EditOnce = sb.toString();
			m_Msg = R.string.pwd_inputpwdmore;
		} else {
			if (m_EditOnce.equals(sb.toString())) {
				m_SystemService.setPwd(sb.toString());
				MyTabActivity.BACKPWDCHECK = "";
				setResult(Activity.RESULT_OK, new Intent(this, PwdSettingActivity.class));
				finish();
				showAnimation();
			} else {
				m_EditOnce = null;
				m_Msg = R.string.pwd_inputpwderror_notsame;
			}
		}
	}

	private void closePwd() {
		if (!verifyPwd(sb.toString())) {
			m_Msg = R.string.pwd_inputpwderror;
		} else {
			m_SystemService.closePwd();
			setResult(Activity.RESULT_OK, new Intent(this, PwdSettingActivity.class));
			finish();
			showAnimation();
		}
	}

	@Override
	public void onBackPressed() {
		// In modes 2 and 3, back returns RESULT_CANCELED; in modes 0 and 1 it uses the default
		// back behaviour.
		if (m_Type > 1) {
			setResult(Activity.RESULT_CANCELED, new Intent(this, PwdSettingActivity.class));
			finish();
			showAnimation();
		} else {
			super.onBackPressed();
		}
	}

	private boolean verifyPwd(String pwd) {
		// Hashes the entry and compares it with a fresh getPwd result on each call, not with the
		// cached m_EverPwd.
		return Misc.md5Hash(pwd).equals(m_SystemService.getPwd());
	}
}
