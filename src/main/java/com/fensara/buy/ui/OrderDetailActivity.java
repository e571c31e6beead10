/*
 * Shows one order looked up by id. onCreate wires the header, the two tabs and the ticket list,
 * then reloadData runs UpdateOrderTask. That task asks the ticket service for the order, falls
 * back to the local persister when the result is null, and may register a departure reminder. Its
 * onSuccess stores the order and its formatted tickets, then calls initControls, which fills the
 * detail view and either starts a once-a-second countdown, shows the timeout state or hides the
 * pay area. The countdown and the task share m_ReminderTime and the handler, so reloadData and
 * onDestroy remove pending ticks first.
 */
package com.fensara.buy.ui;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.TranslateAnimation;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.norsato.tern.NameItem;
import com.norsato.tern.util.Misc;
import com.norsato.ui.app.Erweima;
import com.norsato.ui.app.MyTabActivity;
import com.norsato.ui.app.PageHelp;
import com.fensara.buy.R;
import com.fensara.buy.system.Awoker;
import com.fensara.buy.ticket.Order;

import java.util.Collections;
import java.util.Date;
import java.util.List;

public class OrderDetailActivity extends BaseActivity implements View.OnClickListener {
	private Order m_Order; // 订单
	private String m_Oid;

	private TextView m_TvEticket, m_TvDetial, m_TvPaytime, m_TvOrderState; // 界面控件
	private ImageButton m_BtnPay, m_BtnShare; // 去支付, 分享
	private int col_Main, col_first;
	private ListView m_LvTicket;
	private TicketAdapter m_TicketAdapter;
	/**
	 * Entries are read as [0] QR content, [1] ticket number and [2] seat number; the list stays
	 * null until the first onSuccess.
	 */
	private List<String[]> m_Tickets; // 二维码 , 票号 , 座位号
	private View m_VTranslateBar, m_VNavi;
	/**
	 * 0 means the details tab is selected and 1 the ticket tab; onClick only switches a tab when
	 * the other one is current.
	 */
	private int m_CurrIndex;
	/**
	 * When the launching intent sets it, back goes to the search tab of MainActivity instead of
	 * finishing normally.
	 */
	private boolean m_Needclosetop;

	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.order_detail);
		initTicketService();

		m_Needclosetop = getIntent().getBooleanExtra("needclosetop", false);
		m_VContent = findViewById(R.id.v_detail);
		m_VtitleRight = m_BtnShare = (ImageButton) findViewById(R.id.v_headRight);
		m_BtnShare.setImageDrawable(getResources().getDrawable(
				R.drawable.btn_share));
		m_BtnShare.setOnClickListener(this);

		initHeader(R.string.orderdetail, true, false);
		// Share stays hidden until initControls finds a paid order.
		m_BtnShare.setVisibility(View.INVISIBLE);

		m_LvTicket = (ListView) findViewById(R.id.lv_orderdetail_ticket);
		m_TvDetial = (TextView) findViewById(R.id.tv_orderdetail_detail);
		m_TvDetial.setOnClickListener(this);
		m_TvEticket = (TextView) findViewById(R.id.tv_orderdetail_eticket);

		m_BtnPay = (ImageButton) findViewById(R.id.btn_chose_pay);
		m_BtnPay.setOnClickListener(this);
		m_TvEticket.setOnClickListener(this);

		m_TicketAdapter = new TicketAdapter();
		m_LvTicket.setAdapter(m_TicketAdapter);
		m_Res = getResources();
		col_Main = m_Res.getColor(R.color.main_color);
		col_first = m_Res.getColor(R.color.col_first);

		m_VTranslateBar = findViewById(R.id.v_orderdetail_moveBar);
		DisplayMetrics metrics = getMetrics();
		// The bar is half the screen wide, one tab's width, matching the offsets getAnimation
		// slides it by.
		int width = metrics.widthPixels / 2;
		ViewGroup.LayoutParams lp = m_VTranslateBar.getLayoutParams();
		lp.width = width;
		m_VTranslateBar.setLayoutParams(lp);
		m_VTranslateBar.setTag(0); // 以调整
		m_Oid = getIntent().getStringExtra("object");
		// doInBackground reads m_Oid and ignores its argument, so the still-null m_Order passed by
		// reloadData is not used.
		reloadData();
	}

	/**
	 * Needs m_TvOrderState, which only initControls sets.
	 */
	private void onTimeout() {
		findViewById(R.id.v_pay).setVisibility(View.GONE);
		m_TvOrderState.setText("支付超时");
		m_TvOrderState.setTextColor(getResources().getColor(
				R.color.col_importment));
	}

	/**
	 * True shows the details and hides share; false hands the latest tickets to the adapter before
	 * showing the list, and the selected tab gets the main colour.
	 */
	private void toggleView(boolean isDetailT) {

		if (isDetailT) {
			m_BtnShare.setVisibility(View.INVISIBLE);
			m_LvTicket.setVisibility(View.GONE);
			m_VContent.setVisibility(View.VISIBLE);
			m_TvDetial.setTextColor(col_Main);
			m_TvEticket.setTextColor(col_first);

		} else {
			m_BtnShare.setVisibility(View.VISIBLE);
			m_VContent.setVisibility(View.GONE);

			m_TicketAdapter.setData(m_Tickets);
			m_LvTicket.setVisibility(View.VISIBLE);
			m_TvEticket.setTextColor(col_Main);
			m_TvDetial.setTextColor(col_first);

		}
	}

	// 滑动Bar
	private void moveBar(int moveIndex) {
		// A move to the current index does nothing, so clicking the selected tab never replays the
		// animation.
		int from = m_CurrIndex;
		if (from == moveIndex)
			return;

		m_CurrIndex = moveIndex;
		m_VTranslateBar.startAnimation(getAnimation(from, moveIndex));
	}

	private Animation getAnimation(int from, int to) {
		// The pair is packed as from*10+to, so 0→1 gives key 1 and 1→0 gives key 10; each
		// direction is built once and reused.
		int index = from * 10 + to;
		Animation anim = m_Anims.get(index);
		if (anim == null) {
			DisplayMetrics metrics = getMetrics();
			int width = metrics.widthPixels / 2;
			// On a 1080-pixel-wide screen, 1→0 slides from 540 to 0, and fill-after keeps the bar
			// where it stops.
			anim = new TranslateAnimation(from * width, to * width, 0, 0);
			anim.setFillAfter(true);
			anim.setDuration(300);
			anim.setInterpolator(AnimationUtils.loadInterpolator(this,
					android.R.anim.decelerate_interpolator));
			m_Anims.put(index, anim);
		}
		return anim;
	}

	protected void onResume() {
		super.onResume();
	}

	@Override
	protected void onDestroy() {
		// The countdown holds this screen: it stops with it.
		handler.removeCallbacks(runnable);
		super.onDestroy();
	}

	private SparseArray<Animation> m_Anims = new SparseArray<Animation>(); // 缓存动画

	private TextView textviews(int id) {
		return ((TextView) findViewById(id));
	}

	// 初始化控件
	private void initControls() {
		// Remaining time comes in milliseconds and is kept in seconds for the countdown.
		m_ReminderTime = m_Order.getRemainTime() / 1000;
		if (m_TvPaytime == null) { // 只初始化一次
			m_TvPaytime = (TextView) findViewById(R.id.tv_orderdetail_time);
			m_VNavi = findViewById(R.id.v_orderdetail_navi);
		}
		m_VNavi.setVisibility(m_Order.hasPay() ? View.VISIBLE : View.GONE);
		m_BtnShare.setVisibility(m_Order.hasPay() ? View.VISIBLE
				: View.INVISIBLE);

		String depttime = PageHelp.formatLongTime(m_Order.getDepartTime());
		textviews(R.id.tv_orderdetail_depttime).setText(depttime); // 发车时间

		// 起点站
		textviews(R.id.tv_orderdetail_start).setText(m_Order.getStartStation());
		// 终点站
		textviews(R.id.tv_orderdetail_dest).setText(m_Order.getDestStation());
		// 购票数
		textviews(R.id.tv_orderdetail_count).setText(m_Order.getCount() + "张");
		// 车票总价
		textviews(R.id.tv_orderdetail_amount).setText("￥" + m_Order.getAmount());
		// 订单状态
		m_TvOrderState = textviews(R.id.tv_orderdetail_state);
		// The label is the name whose id matches the order state in Order.ORDER_STATE_ALL.
		m_TvOrderState.setText(NameItem.findById(m_Order.getState(),
				Order.ORDER_STATE_ALL).name);

		// 订单编号
		textviews(R.id.tv_orderdetail_ordernumber).setText(
				m_Order.getOrderNumber());
		// 付款时间
		textviews(R.id.tv_orderdetail_paytime).setText(
				m_Order.hasPay() ? PageHelp.formatLongTime(m_Order.getPayTime())
						: "----");
		// 乘客
		textviews(R.id.tv_orderdetail_name).setText(m_Order.getPassegerName());
		// 乘客电话
		textviews(R.id.tv_orderdetail_phone).setText(
				m_Order.getpassegerMobile());
		// 是否选服务
		boolean istake = m_Order.hasTakeTask();
		textviews(R.id.tv_orderdetail_take).setText(
				istake ? R.string.yes : R.string.no);
		if (istake) {
			textviews(R.id.tv_orderdetail_address).setText(
					m_Order.getTakeAddress());
		} else {
			findViewById(R.id.v_chose_address).setVisibility(View.GONE);
		}
		// Each load shows the details view.
		toggleView(true);

		// Only one branch runs: an unpaid order with time left starts the countdown at once, an
		// unpaid waiting order with no time left times out, a paid order shows navigation and
		// hides payment, and anything else just hides payment.
		if (m_Order.hasPay() == false && m_ReminderTime > 0) { // 倒计时
			handler.postDelayed(runnable, 0);
		} else if (m_Order.isWaitingPay() && !m_Order.hasPay()
				&& m_ReminderTime <= 0) { // 支付超时
			onTimeout();
		} else if (m_Order.hasPay()) { // 已支付
			m_VNavi.setVisibility(View.VISIBLE);
			findViewById(R.id.v_pay).setVisibility(View.GONE);
		} else {
			findViewById(R.id.v_pay).setVisibility(View.GONE);
		}

	}

	/**
	 * Seconds left to pay; set by the task's local fallback and by initControls, and lowered by
	 * the runnable.
	 */
	int m_ReminderTime; // 剩余时间

	Handler handler = new Handler();
	/**
	 * Ticks run on the main thread and stop silently once the order no longer waits for payment.
	 * With 3 seconds left the label shows 2, then 1, and the next tick times out, because 1 or
	 * less counts as expired.
	 */
	Runnable runnable = new Runnable() {
		@Override
		public void run() {
			if (m_Order.isWaitingPay()) { // 是否未支付
				if (m_ReminderTime <= 1) { // 支付时间到
					onTimeout();
				} else {
					// 给剩余时间文本框赋值
					--m_ReminderTime;
					m_TvPaytime.setText(PageHelp.FormatSeconds(m_ReminderTime));
					handler.postDelayed(this, 1000);// 每秒更新一次
				}
			}
		}
	};

	protected void reloadData() {
		// Drops any pending tick so a reload never leaves two countdowns on the handler.
		handler.removeCallbacks(runnable);
		super.reloadData();
		new UpdateOrderTask(this, null, true).execute(m_Order);
	}

	private class UpdateOrderTask extends
			AbstractAsyncTask<Order, Integer> {

		public UpdateOrderTask(Activity activity, String message,
				boolean isCancel) {
			super(activity, message, isCancel);
		}

		private Order order;

		@Override
		protected Boolean doInBackground(Order... orders) { // 更新订单信息

			// The server comes first; a null result means it could not be reached, and the locally
			// stored copy is used.
			order = m_TicketService.getOrder(m_Oid);
			Date now = new Date();
			if (order == null) {// 连接不上服务器，只加载本地数据
				order = m_DataSource.getPersister(Order.class).get(m_Oid);
				try {
					// Without the server, the remaining time is 600 seconds minus the seconds
					// since creation, clamped to 0..600. An order created 150 s ago gives 450; any
					// exception in this estimate gives 0.
					long old = (now.getTime() - order.getCreatTime()
							.getTime()) / 1000;
					int i = 600 - Integer.valueOf(Misc.toString(Long.valueOf(old)));
					m_ReminderTime = i;
					if (m_ReminderTime <= 0) {
						m_ReminderTime = 0;
					} else if (m_ReminderTime > 600) {
						m_ReminderTime = 600;
					}
				} catch (Exception e) {
					m_ReminderTime = 0;
				}
				// Stored back in milliseconds so initControls reads it the same way as a server
				// value.
				order.setRemainTime(m_ReminderTime * 1000);
			} else if (order.getDepartTime().after(now)) { // 判断乘车时间是否在当前时间之后
															// ,发车后不再提醒
				boolean toggle = m_SystemService.getNoticeState();
				Awoker awoker = (Awoker) m_DataSource.getPersister(Awoker.class).get(
						order.getPersistenceId().getId());
				// Only an existing reminder that has not yet fired is registered again with the
				// current notice setting, and a system alarm is set only when notices are on.
				if (awoker == null || awoker.hasTriggered()) { // 若当前订单不存在Awoker或已触发
				} else { // 存在Awoker
					awoker = m_SystemService.registerAwoker(order, toggle); // 注册Awoker
					if (toggle) { // 设置系统闹钟
						PageHelp.setAlarm(awoker, OrderDetailActivity.this,
								m_SystemService.getNoticeTime()); // 注册系统闹钟
					}
				}
			}

			// Tells the base task whether an order was found.
			return order != null;
		}

		@Override
		protected void onSuccess(boolean res, int message) {
			super.onSuccess(order == null, message);
			// The order is stamped and flushed before its tickets are formatted and the views are
			// filled.
			m_Order = order;
			m_Order.markTimestamp();
			m_Order.flush();
			m_Tickets = m_Order.getFormatTickets();
			initControls();
		}
	}

	@Override
	public void onClick(View v) {
		if (v == m_TvDetial && m_CurrIndex == 1) { // 显示订单详情
			moveBar(0);
			toggleView(true);
		} else if (v == m_TvEticket && m_CurrIndex == 0) { // 显示电子票
			moveBar(1);
			toggleView(false);
		} else if (m_BtnShare == v) { // 分享
			String content = "车票号信息：\n" + getTicketsNos();
			sendmsg(content);
		} else if (m_BtnPay == v) { // 去支付
			// The payment screen gets the order's ordinal id and a flag saying it was opened from
			// the details screen; the order is stamped and flushed before that screen starts.
			Intent intent = new Intent(this, OrderChosePayActivity.class);
			intent.putExtra("object", m_Order.getPersistenceId().getOrdinal());
			intent.putExtra("fromdetail", true);
			m_Order.markTimestamp();
			m_Order.flush();
			startActivityForResult(intent, 1);
			showAnimation();
		}
	}

	/**
	 * Joins ticket numbers with ",\n" and cuts the last separator, so numbers A and B give
	 * "A,\nB"; an empty list gives an empty string.
	 */
	private String getTicketsNos() {
		StringBuilder sb = new StringBuilder();
		for (String[] string : m_Tickets) {
			sb.append(string[1] + ",\n");
		}
		return sb.length() > 2 ? new StringBuffer(sb.substring(0,
				sb.length() - 2)).toString() : "";
	}

	private void sendmsg(String content) {
		// An smsto: URI with no recipient opens a message composer with the body filled in and
		// leaves the recipient to the user.
		Uri smsToUri = Uri.parse("smsto:");
		Intent mIntent = new Intent(Intent.ACTION_SENDTO, smsToUri);
		mIntent.putExtra("sms_body", content);
		startActivity(mIntent);
		showAnimation();
	}

	@Override
	protected void onNewIntent(Intent intent) {
		// Only intents with needRefresh act. For the same order a success message is shown;
		// otherwise the screen takes the new order id. Both cases reload.
		if (intent != null && intent.getBooleanExtra("needRefresh", false) ) { //如果是支付回调
			String oid = Misc.toString(intent .getStringExtra("object"));
			if (oid.equals(m_Oid)) {
				showmsg("支付成功");
			} else {//不是同一个订单，需重新调整订单ID
				m_Oid = oid;
			}
			reloadData();
		}
	}	
	
 
	@Override
	public void onBackPressed() {
		if (m_Needclosetop) {
			Intent intent = new Intent(this, MainActivity.class);
			intent.putExtra(MyTabActivity.EXTRA_TAB_NAME,
					CoachSearchActivity.class.getSimpleName());
			// CLEAR_TOP with SINGLE_TOP returns to an existing MainActivity, finishing the screens
			// above it, and asks it for the coach search tab.
			intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP
					| Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivity(intent);
			showAnimation();
		} else {
			super.onBackPressed();
		}
	}

	/** 票List适配器 */
	private class TicketAdapter extends BaseAdapter {
		private List<String[]> tickets;
		LayoutInflater inflater;

		private TicketAdapter() {
			// Starts empty so the list can be attached before any order loads; setData ignores
			// null, so the last list stays shown.
			this.tickets = Collections.emptyList();
			inflater = getLayoutInflater();
		}

		public void setData(List<String[]> tickets) {
			if (tickets != null) {
				this.tickets = tickets;
				notifyDataSetChanged();
			}
		}

		public int getCount() {
			return this.tickets.size();
		}

		public String[] getItem(int index) {
			return (String[]) this.tickets.get(index);
		}

		public long getItemId(int index) {
			return index;
		}

		public View getView(int index, View contrastView, ViewGroup parent) {
			View view = null;
			Holder holder;
			// Rows read the adapter's own list.
			final String ticketno = tickets.get(index)[1];
			// Each row's share button sends only that row's ticket number.
			View.OnClickListener l_Replay = new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					String content = "车票号信息：\n" + ticketno;
					sendmsg(content);
				}
			};

			// A new row is inflated once and its views cached in a Holder tag; recycled rows reuse
			// that holder.
			if (contrastView == null) {
				view = inflater.inflate(R.layout.order_detail_item, null);

				holder = new Holder();
				holder.ticketno = (TextView) view
						.findViewById(R.id.tv_orderdetail_item_ticketno);
				holder.seatno = (TextView) view
						.findViewById(R.id.tv_orderdetail_item_seatno);
				holder.share = (com.norsato.ui.myview.ImageButton) view
						.findViewById(R.id.btn_orderdetail_item_share);

				holder.img = (ImageView) view
						.findViewById(R.id.imv_orderdetail_item_img);
				view.setTag(holder);
			} else {
				view = (View) contrastView;
				holder = (Holder) view.getTag();
			}
			// 复用的行也要绑定当前车票
			holder.share.setOnClickListener(l_Replay);
			// The QR bitmap is built from the ticket's first field at 500 by 500 on every bind,
			// recycled rows included.
			holder.img.setImageBitmap(Erweima.createQRImage(
					tickets.get(index)[0], 500, 500));
			holder.ticketno.setText("车票号：" + ticketno);
			holder.seatno.setText("座位号：" + tickets.get(index)[2]);
			return view;
		}
	}

	/**
	 * share is typed as View although it holds the library ImageButton; only a click listener is
	 * set on it.
	 */
	private class Holder { // viewHolder
		TextView ticketno; // 车票号
		TextView seatno; // 座位号
		View share; // 分享
		ImageView img; // 二维码
	}

}
