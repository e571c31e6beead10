/*
 * Shows the about screen. It sets a titled header with a back button, underlines one link label
 * and prints the app version followed by a fixed power string. Tapping the link view hands a fixed
 * web address to the system to open.
 */
package com.fensara.buy.ui;

import android.content.Intent;
import android.graphics.Paint;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.fensara.buy.R;

public class AboutActivity extends BaseActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.about);
		initHeader(R.string.about, true, false);
		TextView tv_zuochelink = (TextView) findViewById(R.id.tv_about_zuochelink);
		// setFlags replaces the paint's whole flag set, leaving only the underline flag.
		tv_zuochelink.getPaint().setFlags(Paint.UNDERLINE_TEXT_FLAG);
		TextView tv_power = (TextView) findViewById(R.id.tv_about_power);
		// The version and the resource string are joined with no separator between them.
		tv_power.setText(getBuyApplication().getVersion()+ getResources().getString(R.string.about_power));
		findViewById(R.id.tv_about_link).setOnClickListener(
				new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						Uri uri = Uri.parse("http://www.transit-portal.example");
						// ACTION_VIEW with a web Uri lets the system pick an app to handle the
						// address.
						Intent it = new Intent(Intent.ACTION_VIEW, uri);
						AboutActivity.this.startActivity(it);
					}
				});
	}
}
