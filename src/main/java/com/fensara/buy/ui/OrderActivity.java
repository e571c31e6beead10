/*
 * Shows the orders tab: locally stored orders in a list, a header button that opens
 * OrderUpdateActivity and a banner inviting the user to set a password. Each resume first hides
 * the banner if a password now exists, then reloadData starts LoadOrderTask, which reads the local
 * orders in the background and on success stores them in m_Orders and the adapter. Rows and item
 * clicks both read m_Orders, which is the adapter's list once a load has succeeded. Tapping a row
 * opens OrderDetailActivity with that order's persistence id.
 */
package com.fensara.buy.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.AbsoluteSizeSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;

import com.norsato.ui.app.MyTabActivity;
import com.norsato.ui.app.PageHelp;
import com.fensara.buy.R;
import com.fensara.buy.ticket.Order;

import java.util.Collections;
import java.util.List;

public class OrderActivity extends MyTabActivity implements MyTabActivity.SubActivity, View.OnClickListener,
		AdapterView.OnItemClickListener {
	private ListView m_LvOrder;
	private ImageButton m_BtnClose, m_BtnAsyn;
	private View m_VPwd;
	private List<Order> m_Orders;
	private String m_Mobile;
	private OrderAdapter orderAdapter;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.order);
		initTicketService();
		// Base-class fields m_VContent and m_VtitleRight are assigned here, before initHeader
		// runs.
		m_VContent = m_LvOrder = (ListView) findViewById(R.id.lv_order);
		m_VtitleRight = m_BtnAsyn = (ImageButton) findViewById(R.id.v_headRight);
		initHeader(R.string.order, false, true);
		orderAdapter = new OrderAdapter();
		m_LvOrder.setAdapter(orderAdapter);
		m_LvOrder.setOnItemClickListener(this);
		m_Res = getResources();
		m_BtnAsyn.setImageResource(R.drawable.btn_asyn);
		m_BtnAsyn.setOnClickListener(this);
		m_BtnClose = (ImageButton) findViewById(R.id.btn_order_close);
		m_BtnClose.setOnClickListener(this);
		m_VPwd = findViewById(R.id.v_order_setpwd);
		// The banner is shown and clickable only while the stored password switch is off.
		if(m_SystemService.getPwdToggleState()){
			m_VPwd.setVisibility(View.GONE);
		}else{
			m_VPwd.setOnClickListener(this);
			m_VPwd.setVisibility(View.VISIBLE);
		}
	}

	@Override
	protected void reloadData() {
		super.reloadData();
		new LoadOrderTask(this, null).execute(m_Mobile);
	}

	public void onClick(View v) {
		if (m_BtnAsyn == v) {
			aysnOrder();
		} else if (m_BtnClose == v) {
			m_VPwd.setVisibility(View.GONE);
		} else if (m_VPwd == v) {
			Intent intent = new Intent(this, PwdActivity.class);
			// The "object" extra carries 1 to PwdActivity.
			intent.putExtra("object", 1);
			showAnimation();
			startActivity(intent);
		}
	}

	private void aysnOrder() {
		Intent intent = new Intent(this, OrderUpdateActivity.class);
		startActivity(intent);
		showAnimation();
	}

	public void dispatchNewIntent(Intent intent) {

	}

	public void dispatchActivityResult(int requestCode, int resultCode, Intent data) {

	}

	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// The position indexes m_Orders, the same list the adapter received.
		Order od = m_Orders.get(position);
		Intent intent = new Intent(this, OrderDetailActivity.class);
		intent.putExtra("object", od.getPersistenceId().getId());
		showAnimation();
		startActivity(intent);
	}

	/**
	 * Caches a row's text views so recycled rows skip findViewById.
	 */
	private class Holder {
		TextView depttime, deptdate, start, dest, count, amount;
	}

	private class OrderAdapter extends BaseAdapter {
		List<Order> orderlist = Collections.emptyList();
		LayoutInflater inflater = getLayoutInflater();

		public int getCount() {
			return orderlist.size();
		}

		public void setData(List<Order> orders) {
			if (null != orders) {
				orderlist = orders;
				notifyDataSetChanged();
			}

		}

		public Order getItem(int i) {
			return orderlist.get(i);
		}

		public long getItemId(int position) {
			return position;
		}

		public View getView(int position, View cv, ViewGroup parent) {
			Holder holder;

			// A recycled row is reused only when it carries a Holder tag; otherwise a new row is
			// inflated.
			if (cv != null && cv.getTag() != null)
				holder = (Holder) cv.getTag();
			else {
				holder = new Holder();
				cv = inflater.inflate(R.layout.order_item, null);
				holder.depttime = (TextView) cv.findViewById(R.id.tv_orderitem_depttime);
				holder.depttime.getPaint().setFakeBoldText(true);
				holder.deptdate = (TextView) cv.findViewById(R.id.tv_orderitem_deptdate);
				holder.start = (TextView) cv.findViewById(R.id.tv_orderitem_start);
				holder.dest = (TextView) cv.findViewById(R.id.tv_orderitem_dest);
				holder.count = (TextView) cv.findViewById(R.id.tv_orderitem_count);
				holder.amount = (TextView) cv.findViewById(R.id.tv_orderitem_amount);
				holder.amount.getPaint().setFakeBoldText(true);
				cv.setTag(holder);
			}
			// Reads m_Orders rather than orderlist; both hold the same list after onSuccess.
			Order od = m_Orders.get(position);
			holder.depttime.setText(PageHelp.formatShortTime(od.getDepartTime()));
			holder.deptdate.setText(PageHelp.formatDate(od.getDepartTime()));
			holder.start.setText("出发：" + od.getStartStation());
			holder.dest.setText("到达：" + od.getDestStation());
			holder.count.setText(od.getCount() + "张");
			// smaller currency sign in front of the amount
			SpannableStringBuilder ssb = new SpannableStringBuilder("￥" + od.getAmount());
			// Sizes only the first character, the currency sign, to 10 dip; for an amount of 45.5
			// the text is "￥45.5" and the span covers index 0 to 1.
			ssb.setSpan(new AbsoluteSizeSpan(10, true), 0, 1, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
			holder.amount.setText(ssb);

			return cv;
		}
	}

	private class LoadOrderTask extends AbstractAsyncTask<String, Boolean> {
		private List<Order> orders;

		public LoadOrderTask(Activity activity, String msg) {
			super(activity, msg);
		}

		@Override
		protected Boolean doInBackground(String... params) {
			// Reports failure when the service returns null for the local orders.
			orders = m_TicketService.getLocalOrders(-1);
			return orders != null;
		}

		@Override
		protected void onSuccess(boolean flag, int resId) {
			m_Orders = orders;
			// Passes whether the list is empty, with the reloadable no-data string, to the base
			// task before filling the adapter.
			super.onSuccess(m_Orders.isEmpty(), R.string.loading_nodata_reloadable);
			orderAdapter.setData(m_Orders);

		}

		protected void onFailure(int resId) {
			super.onFailure(resId);
		};
	}

	@Override
	protected void onResume() {
		super.onResume();
		// hide the password hint once a password has been set
		if(m_VPwd.getVisibility()==View.VISIBLE&&m_SystemService.getPwd()!=null){
			m_VPwd.setVisibility(View.GONE);
			m_SystemService.setPwdToggle(true);
		}	
		reloadData();
	}
}
