/*
 * Lets the user pick a city and district from a fixed in-memory table, type a street detail, and
 * hand the result back to the caller as an Address. onCreate reads any earlier Address from the
 * "object" extra, builds the city-to-district map, then fills the views, preferring the passed
 * address over the first city and district. Tapping the city or district label opens a list
 * dialog, and picking an item updates the labels. Commit needs a non-empty detail and sets
 * RESULT_OK with the new Address before finishing.
 */
package com.fensara.buy.ui;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.norsato.tern.util.Misc;
import com.norsato.ui.myview.YMDialog;
import com.fensara.buy.R;
import com.fensara.buy.ui.model.Address;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

/**
 * 配送地址
 *
 */
public class PassegerAddressActivity extends BaseActivity implements View.OnClickListener,
		AdapterView.OnItemClickListener {
	private TextView m_TvCity;
	private TextView m_TvArea;
	private EditText m_EdDetail;
	private Button m_TvCommit;

	private List<String> m_Citys;
	private List<String> m_Areas;

	private Address m_Address;

	/**
	 * Maps each city name to its ordered district list; m_Citys keys into it, and m_Areas holds
	 * the list for the city currently shown.
	 */
	private HashMap<String, List<String>> m_Map;
	private final int DIALOG_CITY = 1;
	private final int DIALOG_AREA = 2;
	private final String FLAG_CITY = "city";
	private final String FLAG_AREA = "area";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.passegeraddress);
		// May be null when the caller passed no address, in which case initiPage keeps its
		// defaults.
		m_Address = (Address) getIntent().getSerializableExtra("object");
		// The commit button is also stored as the header's right view, so the base class header
		// setup acts on it.
		m_VtitleRight = m_TvCommit = (Button) findViewById(R.id.v_headRight);
		m_TvCommit.setText(R.string.commit);
		m_TvCommit.setOnClickListener(this);
		initHeader(R.string.address_address, true, false);
		// initiCitys must run before initiPage, which reads m_Map and m_Citys and otherwise shows
		// an error and leaves the views unbound.
		initiCitys();
		initiPage();
	}

	@Override
	public void onClick(View v) {
		if (m_TvCity == v) {
			showDialog(DIALOG_CITY);
		} else if (m_TvArea == v) {
			showDialog(DIALOG_AREA);
		} else if (m_TvCommit == v) {
			commit();
		}
	}

	private void commit() {
		// City and district are read back from the labels, so whatever changeArea or the area
		// dialog last displayed is what gets saved.
		String city = Misc.toString(m_TvCity.getText()).trim();
		String area = Misc.toString(m_TvArea.getText()).trim();
		String detail = Misc.toString(m_EdDetail.getEditableText()).trim();
		// Only the detail is checked; city and district labels are always filled from the table.
		if (Misc.isEmpty(detail)) {
			showmsg(R.string.address_hint);
		} else {
			m_Address = new Address(city, area, detail);
			Intent intent = new Intent(this, OrderFillActivity.class);
			intent.putExtra("object", m_Address);
			// setResult delivers this intent to whichever activity started this one, regardless of
			// the component named in it.
			setResult(Activity.RESULT_OK, intent);
			finish();
			showAnimation();
		}
	}

	private void initiCitys() {
		String area1 = "金平区";
		String area2 = "龙湖区";
		String area3 = "澄海区";
		String area4 = "濠江区";
		String area5 = "潮阳区";
		String area6 = "潮南区";
		String area7 = "南澳县";

		// A single city; index 0 is the default used by initiPage.
		m_Citys = Arrays.asList("汕头市");

		m_Map = new HashMap<String, List<String>>();
		// The order here is the order shown in the area dialog, and the first entry is the default
		// district.
		m_Map.put(m_Citys.get(0), Arrays.asList(area1, area2, area3, area4, area5, area6, area7));
	}

	// 把界面初始化
	private void initiPage() {
		if (m_Map == null) {
			showmsg("未获取到城市和区域信息");
			return;
		}
		m_TvCity = (TextView) findViewById(R.id.tv_orderfill_city);
		m_TvArea = (TextView) findViewById(R.id.tv_orderfill_area);
		m_EdDetail = (EditText) findViewById(R.id.ed_orderfill_detail);
		m_TvCity.setOnClickListener(this);
		m_TvArea.setOnClickListener(this);
		// 给一个默认的城市和区域
		String city = m_Citys.get(0);
		m_Areas = m_Map.get(city);
		String area = m_Areas.get(0);
		// 获取地址
		if (m_Address != null) {
			city = m_Address.m_City;
			area = m_Address.m_Area;
			// changeArea below reloads m_Areas from the same map, so the city from the passed
			// address decides the district list.
			m_Areas = m_Map.get(city);
			m_EdDetail.setText(m_Address.m_Detail);
		}
		// With no passed address this shows city index 0 with its district index 0.
		changeArea(city, area);
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog = null;
		// The framework caches each dialog after its first creation, so the area adapter keeps the
		// m_Areas list it was built with; changeArea removes that cached dialog so the next
		// showDialog rebuilds it for the new city.
		if (DIALOG_CITY == id) {
			YMDialog dlcity = new YMDialog(this);
			dialog = dlcity.createListDialog("请选择城市", false, false);
			ListView m_LvCity = dlcity.getListView();
			m_LvCity.setOnItemClickListener(this);
			m_LvCity.setAdapter(new ArrayAdapter<String>(this, R.layout.spinner_item, m_Citys));
			// The tag lets the shared onItemClick tell which list was tapped.
			m_LvCity.setTag(FLAG_CITY);
		} else if (DIALOG_AREA == id) {
			YMDialog dlarea = new YMDialog(this);
			dialog = dlarea.createListDialog("请选择区域", false, false);
			ListView m_LvArea = dlarea.getListView();
			m_LvArea.setOnItemClickListener(this);
			m_LvArea.setAdapter(new ArrayAdapter<String>(this, R.layout.spinner_item, m_Areas));
			m_LvArea.setTag(FLAG_AREA);
		} else {
			dialog = super.onCreateDialog(id);
		}
		return dialog;
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		String flag = Misc.toString(parent.getTag());
		if (FLAG_CITY.equals(flag)) {
			dismissDialog(DIALOG_CITY);
			String value = m_Citys.get(position);
			// Choosing the city already shown changes nothing and keeps the district; a different
			// city resets the district to that city's first entry through changeArea(value, null).
			if (!value.equals(m_TvCity.getText().toString())) {
				changeArea(value, null);
			}
		} else if (FLAG_AREA.equals(flag)) {
			String value = m_Areas.get(position);
			dismissDialog(DIALOG_AREA);
			if (!value.equals(m_TvArea.getText().toString())) {
				m_TvArea.setText(m_Areas.get(position));
			}

		}
	}

	private void changeArea(String city, String area) {
		// The cached area dialog must be dropped here, since its adapter still holds the previous
		// city's district list.
		removeDialog(DIALOG_AREA);
		m_TvCity.setText(city);
		m_Areas = m_Map.get(city);
		// A null or empty area selects the first district; for example changeArea(city, null)
		// shows index 0 of the city's list.
		m_TvArea.setText(Misc.isEmpty(area) ? m_Areas.get(0) : area);
	}

}
