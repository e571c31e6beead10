/*
 * Shows the full introduction of the station the user belongs to: its title image and complete
 * description, both read from m_SystemService.getPStationBelong. Unlike the header in
 * StationActivity, the description is not shortened. If there is no station or its description is
 * empty, the layout's own contents stay.
 */
package com.fensara.buy.ui;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.widget.ImageView;
import android.widget.TextView;

import com.norsato.tern.util.Misc;
import com.fensara.buy.R;
import com.fensara.buy.system.PassengerStation;

public class StationIntroduceActivity extends BaseActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.station_introduce);
		initHeader(R.string.station_nxcoach, true, false);
		flushStationMsg();
	}

	private void flushStationMsg() {
		PassengerStation ps = m_SystemService.getPStationBelong();
		if (ps != null) {
			ImageView icon = (ImageView) findViewById(R.id.station_title_img);
			// The title image replaces the default only when the station has one.
			Bitmap bmp = ps.getTitleImage();
			if (bmp != null) {
				icon.setImageBitmap(bmp);
			}
		}
		if (ps != null && !Misc.isEmpty(ps.getDescri())) {
			TextView descri = (TextView) findViewById(R.id.station_description);
			descri.setText(ps.getDescri());
		}
	}

}
