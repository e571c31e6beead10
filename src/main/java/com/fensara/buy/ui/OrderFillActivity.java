/*
 * Lets the user fill in and submit a ticket order for one coach. onCreate reads a coach id from
 * the launching intent, and reloadData looks the coach up and has initControls bind its departure,
 * route and fare, set the ticket count to 1 and prefill the first saved passenger. Submitting
 * checks the name, the phone and, when the address panel is visible, an address, then builds an
 * OrderParams into the shared op field and shows a confirm dialog. That dialog's enter button runs
 * CreatOrderTask with op, and on success the created order is flushed and its id handed to the
 * payment screen.
 */
package com.fensara.buy.ui;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.norsato.tern.util.Misc;
import com.norsato.ui.app.MyTabActivity;
import com.norsato.ui.app.PageHelp;
import com.norsato.ui.myview.YMDialog;
import com.fensara.buy.R;
import com.fensara.buy.system.Passeger;
import com.fensara.buy.ticket.Coach;
import com.fensara.buy.ticket.Order;
import com.fensara.buy.ticket.OrderParams;
import com.fensara.buy.ui.model.Address;

import java.util.Collections;
import java.util.List;

public class OrderFillActivity extends BaseActivity implements View.OnClickListener,
		AdapterView.OnItemClickListener {

	private String m_CoachId;

	/**
	 * Dialog ids go to showDialog and onCreateDialog, while REQUEST_ADDRESS goes to
	 * startActivityForResult, so sharing the value 1 with DIALOG_COMFIRM causes no clash.
	 */
	private final int DIALOG_COMFIRM = 1;
	private final int DIALOG_PASSEGER = 2;
	private final int REQUEST_ADDRESS = 1;

	private Coach m_Coach;
	/**
	 * Stays -1 until initControls copies the coach fee into it.
	 */
	private double m_Price = -1;

	private TextView m_TvDeptTime, m_TvStart, m_TvDest, m_TvFee, m_TvReduce,
			m_TvTicketCount, m_TvIncrease, m_TvAddress;
	private EditText m_EdName, m_EdPhone;
	private ToggleButton m_TgbTakeTask, m_TgbSavePasseger;
	private View m_VAddress, m_VReset;
	private Button m_BtnSubmit;
	private ImageButton m_BtnUsedPasseger, m_BtnHome;
	/**
	 * With the -1 default, stepping up is refused, because count < -1 never holds.
	 */
	private int m_counts = -1;
	private ListView m_LvPasseger;
	private PassegerAdapter m_PsgAdapter;
	private List<Passeger> m_Passegers;
	/**
	 * Default of 5, replaced in onCreate by the system lock limit; it caps only the one-step
	 * increase in setTicketCount.
	 */
	private int m_LockLimit = 5;
	/**
	 * Built by commitOrder and read when the confirm dialog's enter button is clicked, so it must
	 * be set before DIALOG_COMFIRM is shown.
	 */
	private OrderParams op;
	private Order m_Order;
	/**
	 * Null until the address screen returns one; commitOrder copies its fields only when it is
	 * non-null.
	 */
	private Address m_Address;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.order_fill);
		initTicketService();

		// Read before reloadData, so the increase bound is already in place when the controls are
		// built.
		m_LockLimit = m_SystemService.getSysLockLimit();
		m_VtitleRight = m_BtnHome = (ImageButton) findViewById(R.id.v_headRight);
		m_VContent = findViewById(R.id.v_orderfill_content);
		initHeader(R.string.order_fill, true, true);

		// The coach id arrives as the "object" extra and is turned into a string key for the
		// data-source lookup.
		m_CoachId = Misc.toString(getIntent()
				.getSerializableExtra("object"));
		m_Res = getResources();
		m_BtnHome.setImageResource(R.drawable.btn_home);
		m_BtnHome.setOnClickListener(this);
		reloadData();
		// When the coach is missing, reloadData calls finish and no controls are bound, so
		// returning here keeps the null m_TgbTakeTask from being touched.
		if (isFinishing()) {
			return;
		}

		// Hidden after binding, so the user cannot click the take-task toggle; the address panel
		// keeps whatever visibility the layout gives it.
		m_TgbTakeTask.setVisibility(View.GONE);
	}

	/**
	 * The adapter is created empty here and only gets the list when the passenger dialog is first
	 * built.
	 */
	private void initiPassegers() {
		m_Passegers = m_SystemService.getPassegers();

		if (m_Passegers.size() > 0) {
			autoFillPasseger(m_Passegers.get(0));
		}
		m_PsgAdapter = new PassegerAdapter();
	}

	private void autoFillPasseger(Passeger psg) {
		m_EdName.setText(psg.getName());
		m_EdPhone.setText(psg.getMobile());
	}

	@Override
	protected void reloadData() {
		super.reloadData();
		// The coach is fetched from the shared data source by the id from the intent.
		m_Coach = (Coach) m_DataSource.getObject(m_CoachId);

		if (m_Coach == null) {
			showmsg("数据丢失");
			finish();
		} else {
			initControls();
		}
	}

	private void initControls() {
		m_VContent.setVisibility(View.VISIBLE);
		m_TvNoData.setVisibility(View.GONE);
		
		// Seats remaining. This bounds an explicit count passed to setTicketCount, and stepping up
		// together with m_LockLimit.
		m_counts = m_Coach.getRemainder();

		m_TvDeptTime = (TextView) findViewById(R.id.tv_orderfill_depttime);
		m_TvDeptTime
				.setText(PageHelp.formatShortTime(m_Coach.getDepTime()));

		m_TvStart = (TextView) findViewById(R.id.tv_orderfill_start);
		m_TvStart.setText("出发地：" + m_Coach.getStart());

		m_TvDest = (TextView) findViewById(R.id.tv_orderfill_dest);
		m_TvDest.setText("目的地：" + m_Coach.getDest());

		m_Price = m_Coach.getFee();
		m_TvFee = (TextView) findViewById(R.id.tv_orderfill_fee);
		m_TvFee.setText("￥" + m_Price);

		m_VReset = findViewById(R.id.v_orderfill_reset);
		m_VReset.setOnClickListener(this);

		((TextView) findViewById(R.id.tv_orderfill_deptdate))
				.setText(PageHelp.formatDate(m_Coach.getDepTime()));

		m_TvReduce = (TextView) findViewById(R.id.tv_orderfill_reduce);
		m_TvReduce.setOnClickListener(this);

		m_TvTicketCount = (TextView) findViewById(R.id.tv_orderfill_ticketcount);
		// A num other than -1 takes the explicit path, so 1 is shown only if m_counts is at least
		// 1; with 0 seats left the view keeps its layout text.
		setTicketCount(true, 1);

		m_TvIncrease = (TextView) findViewById(R.id.tv_orderfill_increase);
		m_TvIncrease.setOnClickListener(this);

		m_EdName = (EditText) findViewById(R.id.ed_orderfill_name);
		m_BtnUsedPasseger = (ImageButton) findViewById(R.id.btn_orderfill_usedpasseger);
		m_BtnUsedPasseger.setOnClickListener(this);
		m_EdPhone = (EditText) findViewById(R.id.ed_orderfill_phone);
		m_TgbTakeTask = (ToggleButton) findViewById(R.id.tgb_orderfill_taketask);
		m_TgbTakeTask.setOnClickListener(this);

		m_TvAddress = (TextView) findViewById(R.id.ed_orderfill_address);
		m_TvAddress.setOnClickListener(this);
		m_VAddress = findViewById(R.id.v_orderfill_address);

		m_TgbSavePasseger = (ToggleButton) findViewById(R.id.tgb_orderfill_savepasseger);
		m_TgbSavePasseger.setOnClickListener(this);

		m_BtnSubmit = (Button) findViewById(R.id.btn_orderfill_submit);
		m_BtnSubmit.setOnClickListener(this);
		// Runs last because autoFillPasseger writes into m_EdName and m_EdPhone, which must
		// already be bound.
		initiPassegers();
	}

	@Override
	public void onClick(View v) {
		// Clicks are dispatched by identity against the bound views; reduce and increase pass -1
		// to step by one.
		if(m_TvReduce == v){
			setTicketCount(true, -1);
		}else if(m_TvIncrease == v){
			setTicketCount(false, -1);
		}else if(m_TgbTakeTask == v){
			toggleAddressView();
		}else if(m_TgbSavePasseger == v){
			toggleSavePasseger();
		}else if(m_BtnSubmit == v){
			commitOrder();
		}else if(m_TvAddress == v || m_VReset == v){
			fillAddress();
		}else if(m_BtnUsedPasseger == v){
			if(m_Passegers.size()>0){
				showDialog(DIALOG_PASSEGER);
			}else{
				showmsg(R.string.order_fill_nopasseger);
			}
		}else if(m_BtnHome == v){
			// CLEAR_TOP with SINGLE_TOP pops the screens above an existing MainActivity and reuses
			// it, and the extra selects the coach search tab; this screen then finishes.
			Intent intent = new Intent(this,MainActivity.class);
			intent.putExtra(MyTabActivity.EXTRA_TAB_NAME, CoachSearchActivity.class.getSimpleName());
			intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
			startActivity(intent);
			finish();
			showAnimation();
		}
	}

	/**
	 * The checks run in order, and the first one that fails shows its hint and stops the submit.
	 */
	private void commitOrder() {
		String name = Misc.toString(m_EdName.getEditableText()).trim();
		String phone = Misc.toString(m_EdPhone.getEditableText()).trim();
		String address = Misc.toString(m_TvAddress.getText()).trim();
		boolean isTakeTask = false;
		// Take-task is derived from the address panel's visibility, not from the toggle's checked
		// state.
		if(m_VAddress.getVisibility() == View.VISIBLE){
			isTakeTask = true ;
		}
		
		if(Misc.isEmpty(name)){
			showmsg(R.string.order_fill_name_hint);
		}else if(Misc.isEmpty(phone)){
			showmsg(R.string.order_fill_phone_hint);
		}else if(!PageHelp.isMobilePhone(phone)){
			showmsg(R.string.order_fill_phone_check);
		}else if(isTakeTask && Misc.isEmpty(address)){
			showmsg(R.string.order_fill_address_hint);
		}else {
			op = new OrderParams();
			// Address fields are sent only when the address text is visible and an address has
			// been chosen; otherwise area, address and city stay unset.
			if(m_TvAddress.getVisibility() == View.VISIBLE && m_Address != null){
				op.setArea(m_Address.m_Area);
				op.setAddress(m_Address.m_Detail);
				op.setCity(m_Address.m_City);
			}
			
			op.setCoachId(m_Coach.getPersistenceId());
			// The count is read back from the text view and falls back to 1 if it does not parse.
			op.setCount( Misc.toInt(Misc.toString(m_TvTicketCount.getText()),1));
			op.setMobile(phone);
			op.setRealName(name);
			op.setTakeTask(isTakeTask);
			
			// The passenger is saved before the confirm dialog, so it stays saved even if the user
			// cancels.
			if(m_TgbSavePasseger.isChecked()){
				m_SystemService.savePasseger(name, phone);
			}
			showDialog(DIALOG_COMFIRM);
		}
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dia = null;
		if(DIALOG_COMFIRM == id){
			final YMDialog ymdialog = new YMDialog(this);
			String cont = m_Res.getString(R.string.order_fill_tips);
			SpannableStringBuilder ssb = new SpannableStringBuilder(cont);
			String ten = "10分钟";
			// Colours the first occurrence of that text red, with end set past its four
			// characters.
			int start = cont.indexOf(ten);
			int end = start+ten.length();
			ssb.setSpan(new ForegroundColorSpan(Color.RED), start, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
			dia = ymdialog.createContentDialog(m_Res.getString(R.string.order_fill_tips_title), true, true,ssb);
			ymdialog.getEnterButton().setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					dismissDialog(DIALOG_COMFIRM);
					// A new task is created for each confirm, since an AsyncTask instance can
					// execute only once.
					new CreatOrderTask(OrderFillActivity.this, null, false).execute(op);
				}
			});
			ymdialog.getCancelButton().setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					dismissDialog(DIALOG_COMFIRM);
				}
			});
			// Taps outside are ignored, so only the two buttons close the dialog.
			dia.setCanceledOnTouchOutside(false);
		}else if(DIALOG_PASSEGER == id){
			final YMDialog ymdialog = new YMDialog(this);
			dia = ymdialog.createListDialog(m_Res.getString(R.string.order_fill_passegers), false, false);
			m_LvPasseger = ymdialog.getListView();
			m_LvPasseger.setAdapter(m_PsgAdapter);
			// setData swaps in the saved passengers and notifies the list to redraw.
			m_PsgAdapter.setData(m_Passegers);
			m_LvPasseger.setOnItemClickListener(this);
		}else{
			dia = super.onCreateDialog(id);
		}
		return dia;
	}
	
	/**
	 * doInBackground succeeds only when addPayOrder returns a non-null order, which is kept in the
	 * field for onSuccess.
	 */
	private class CreatOrderTask extends AbstractAsyncTask<OrderParams, Integer>{
		Order order;
		public CreatOrderTask(Activity activity, String msg, boolean cancelable) {
			super(activity,  m_Res.getString(R.string.order_fill_commintint), cancelable);
		}

		@Override
		protected Boolean doInBackground(OrderParams... params) {
			OrderParams  ops = params[0];
			order = m_TicketService.addPayOrder(ops);
			return order != null;
		}
		
		@Override
		protected void onSuccess(boolean flag, int resId) {
			super.onSuccess(flag, resId);
			// The order is stored and its id ordinal passed as the "object" extra, and it is
			// timestamped and flushed before the payment screen starts.
			m_Order = order ;
			Intent intent = new Intent(OrderFillActivity.this, OrderChosePayActivity.class);
			intent.putExtra("object", m_Order.getPersistenceId().getOrdinal());
			m_Order.markTimestamp();
			m_Order.flush();
			startActivity(intent);
			showAnimation();
		}
		
	}
	
	private void toggleSavePasseger(){
		// Only mirrors the checked state into the tag; commitOrder reads isChecked directly.
		m_TgbSavePasseger.setTag(m_TgbSavePasseger.isChecked());
	}
	
	private void fillAddress() {
		Intent intent = new Intent(this,PassegerAddressActivity.class);
		// The current address, possibly null, is passed so the picker can start from it; the
		// result comes back in onActivityResult.
		intent.putExtra("object", m_Address);
		startActivityForResult(intent, REQUEST_ADDRESS);
		showAnimation();
	}
	
	private void toggleAddressView(){
		// Flips the panel and the reset view together: GONE becomes VISIBLE, and any other state
		// becomes GONE.
		int viewtype = View.GONE;
		if(m_VAddress.getVisibility() == View.GONE){
			
			viewtype = View.VISIBLE ;
		}
		m_VAddress.setVisibility(viewtype);
		m_VReset.setVisibility(viewtype);
		// Checking the toggle with no address text yet opens the picker straight away.
		if(m_TgbTakeTask.isChecked()){
			if(Misc.isEmpty((Misc.toString(m_TvAddress.getText())).trim())){
				fillAddress();
			}
		}
		
	}
	
	private class PassegerAdapter extends BaseAdapter{
		/**
		 * Starts as an empty list, so getCount is 0 until setData runs.
		 */
		List<Passeger> list = Collections.emptyList() ;
		LayoutInflater inflater = getLayoutInflater();
		
		public void setData(List<Passeger> list){
			// A null list is ignored and the previous list is kept.
			if (list != null) {
				this.list = list;
				notifyDataSetChanged();
			}
		}
		
		@Override
		public int getCount() {
			return list.size();
		}

		@Override
		public Passeger getItem(int position) {
			return this.list.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View cv, ViewGroup parent) {
		
			// Rows are read from m_Passegers, the same list handed to setData.
			Passeger pg = m_Passegers.get(position);
			Holder holder ;
			// Inflated rows keep a Holder in their tag, so recycled rows skip findViewById.
			if(cv == null){
				cv = inflater.inflate(R.layout.passeger_select_item, null);
				holder = new Holder();
				holder.name = (TextView) cv.findViewById(R.id.tv_psg_name);
				holder.mobile = (TextView) cv.findViewById(R.id.tv_psg_mobile);
				cv.setTag(holder);
			}else{
				holder = (Holder) cv.getTag();
			}
			holder.name.setText(pg.getName());
			holder.mobile.setText(pg.getMobile());
			
			return cv;
		}
		
	}
	
	private class Holder{
		TextView name,mobile;
	}
	
	/**
	 * With num == -1 the count steps by one within 1..m_LockLimit and the seats left. For example,
	 * with the limit at 5, a count of 5 ignores increase and a count of 1 ignores reduce. Any other num is applied
	 * only if it lies within 1..m_counts.
	 */
	private void setTicketCount(boolean isReduce,int num){
		// The current count is parsed from the view, defaulting to 1.
		int count = Misc.toInt(Misc.toString(m_TvTicketCount.getText()),1);
		
		if(-1 == num){
			if(isReduce && count > 1){
				m_TvTicketCount.setText(Misc.toString(count-1));
			}else if(!isReduce && count < m_LockLimit && count < m_counts){
				m_TvTicketCount.setText(Misc.toString(count+1));
			}
		}else{
			if(num > 0 && num <= m_counts){
				m_TvTicketCount.setText(Misc.toString(num));
			}
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// The chosen address is shown as city, area and detail joined with no separator.
		if(REQUEST_ADDRESS == requestCode && data != null){
			m_Address = (Address) data.getSerializableExtra("object");
			StringBuilder sb = new StringBuilder();
			sb.append(m_Address.m_City).append(m_Address.m_Area).append(m_Address.m_Detail);
			m_TvAddress.setText(sb.toString());
		}
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,long id) {
		// The dialog is closed first, then the fields are filled; position indexes m_Passegers,
		// which is the adapter's list.
		dismissDialog(DIALOG_PASSEGER);
		autoFillPasseger(m_Passegers.get(position));
	}
	
}
