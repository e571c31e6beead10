/*
 * Shows the result of a payment from the "issucc" extra and offers a button that opens the order's
 * detail page. On success the tip text from resources has its "30分钟" phrase colored red; on
 * failure the title and tips switch to failure strings. The button passes the order id from the
 * "object" extra and picks its intent setup from the "fromdetail" extra. The back key is
 * swallowed, so leaving goes through the button.
 */
package com.fensara.buy.ui;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.widget.TextView;

import com.fensara.buy.R;

/**
 * 支付结果
 */
public class PaySuccActivity extends BaseActivity {
	private TextView m_TvResultTitle;
	private TextView m_TvTips;
	private boolean m_fromDetail;
	private String m_Oid;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.pay_result);
		initHeader(R.string.pay_resut_title, false, false);
		boolean issucc = getIntent().getBooleanExtra("issucc", false);
		m_TvResultTitle = (TextView) findViewById(R.id.tv_payresult_title);
		m_TvTips = (TextView) findViewById(R.id.tv_payresult_tips);
		if (issucc) {
			String cont = getResources().getString(R.string.pay_resut_tips);
			SpannableStringBuilder ssb = new SpannableStringBuilder(cont);
			String ten = "30分钟";
			int start = cont.indexOf(ten);
			// The end index is exclusive, so the span covers exactly the characters of the matched
			// phrase.
			int end = start + ten.length();
			ssb.setSpan(new ForegroundColorSpan(Color.RED), start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
			m_TvTips.setText(ssb);
		} else {
			m_TvResultTitle.setText(R.string.pay_resut_fail);
			m_TvTips.setText(R.string.pay_resut_fail_q);

		}
		// Both extras are read once here and captured by the click listener below.
		m_fromDetail = getIntent().getBooleanExtra("fromdetail", false);
		m_Oid = getIntent().getStringExtra("object");
		findViewById(R.id.btn_payresult_showdetail).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent intent = new Intent(PaySuccActivity.this, OrderDetailActivity.class);
				if (m_fromDetail) {
					// With CLEAR_TOP and SINGLE_TOP, an OrderDetailActivity already in the task is
					// brought to the front, the activities above it are removed, and it gets this
					// intent in onNewIntent instead of being recreated.
					intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
					intent.putExtra("needRefresh", true);
				} else {
					intent.putExtra("needclosetop", true);
					intent.putExtra("needRefresh", true);
				}
				intent.putExtra("object", m_Oid);
				startActivity(intent);
				showAnimation();
			}
		});
	}

	@Override
	public void onBackPressed() {
		// 结果页屏蔽返回键
	}

}
