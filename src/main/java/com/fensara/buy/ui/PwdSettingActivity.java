/*
 * Shows whether the screen lock password is on and opens PwdActivity to set, remove or change it.
 * The toggle and the "change" link both start PwdActivity with an "object" code that is also the
 * request code: 1 when the toggle is switched on, 2 when it is switched off, 3 for the link.
 * onActivityResult then writes the outcome to m_SystemService and re-reads the stored state into
 * the toggle.
 */
package com.fensara.buy.ui;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.fensara.buy.R;

public class PwdSettingActivity extends BaseActivity implements View.OnClickListener {

	private TextView m_TvChange;
	private ToggleButton m_Tgb;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.pwdsetting);
		initHeader(R.string.pwdsetting, true, false);
		m_TvChange = (TextView) findViewById(R.id.tv_pwdsetting_change);
		m_TvChange.setOnClickListener(this);
		m_Tgb = (ToggleButton) findViewById(R.id.toggle_pwdsetting_toggle);
		m_Tgb.setOnClickListener(this);
		m_Tgb.setChecked(m_SystemService.getPwdToggleState());
		// The change link only makes sense while a password is set, so it is hidden whenever the
		// stored toggle state is off.
		m_TvChange.setVisibility(m_Tgb.isChecked() ? View.VISIBLE : View.GONE);
	}

	@Override
	public void onClick(View v) {
		if (v == m_TvChange) {
			Intent intent = new Intent(this, PwdActivity.class);
			intent.putExtra("object", 3);
			startActivityForResult(intent, 3);
			showAnimation();
		} else if (v == m_Tgb) {
			// ToggleButton flips its checked state before calling the click listener, so unchecked
			// here means the user is switching the lock off.
			boolean ischecked = m_Tgb.isChecked();
			if (!ischecked) {
				Intent intent = new Intent(this, PwdActivity.class);
				intent.putExtra("object", 2);
				startActivityForResult(intent, 2);
				showAnimation();
			} else if (ischecked) {
				Intent intent = new Intent(this, PwdActivity.class);
				intent.putExtra("object", 1);
				startActivityForResult(intent, 1);
				showAnimation();
			}
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		boolean issucc;
		if (requestCode == 1) {
			// A cancelled set leaves the lock off.
			issucc = resultCode == RESULT_OK;
			if (issucc) {
				showmsg("设置密码成功，请牢记您的密码");
			}
			m_SystemService.setPwdToggle(issucc);
			// Reading the state back instead of trusting the click undoes the button's own flip
			// when the PwdActivity attempt fails.
			m_Tgb.setChecked(m_SystemService.getPwdToggleState());
			m_TvChange.setVisibility(m_Tgb.isChecked() ? View.VISIBLE
					: View.GONE);
		} else if (requestCode == 2) {
			issucc = resultCode == RESULT_OK;
			// Inverted for removal: success stores off, while a cancel stores on and re-checks the
			// button.
			m_SystemService.setPwdToggle(!issucc);
			m_Tgb.setChecked(m_SystemService.getPwdToggleState());
			m_TvChange.setVisibility(m_Tgb.isChecked() ? View.VISIBLE
					: View.GONE);
		} else if (requestCode == 3) {
			// A change never alters the on/off state, so only a message is shown.
			issucc = resultCode == RESULT_OK;
			if (issucc) {
				showmsg("成功更改密码，请牢记您的密码");
			}
		}
	}

}
