/*
 * Lets the user pay for one ticket order through UnionPay or Alipay before a countdown runs out.
 * onCreate reads the order id, and LoadOrderTask fetches the order; initpage then fills the views
 * and starts a once-per-second countdown. A button tap stores the chosen channel in m_PayType, and
 * PayTask asks the ticket service for a PayForm. gotoPay passes that form to the matching payment
 * SDK. A reported success runs NotifyPay, which confirms the order, registers a departure reminder
 * and opens PaySuccActivity; a failure or cancel shows the pay buttons again.
 */
package com.fensara.buy.ui;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.alipay.android.app.sdk.AliPay;
import com.norsato.tern.NameItem;
import com.norsato.tern.util.Misc;
import com.norsato.ui.app.MyTabActivity;
import com.norsato.ui.app.PageHelp;
import com.norsato.ui.myview.MyProgressDialog;
import com.norsato.ui.myview.YMDialog;
import com.fensara.buy.R;
import com.fensara.buy.system.Awoker;
import com.fensara.buy.ticket.Order;
import com.fensara.buy.ticket.PayForm;
import com.unionpay.UPPayAssistEx;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

public class OrderChosePayActivity extends BaseActivity implements View.OnClickListener{

	/**
	 * The ids 42 and 5 are the pay-type codes sent to the ticket service, and gotoPay compares
	 * them with PayForm.type.
	 */
	public final static NameItem ALIPAY_APP_ZUOCHE = new NameItem("APP支付宝-坐车网", 42);
	public final static NameItem UPMP_ZUOCHE = new NameItem("手机银联-坐车网",5);
	private static final int RQF_PAY = 1;
	private static final String APK_FILE_NAME = "UPPayPluginEx.apk";
	private String m_Oid;
	private TextView m_TvPayTime;
	private Button m_BtnUnionPay;
	private Button m_BtnAliPay;
	/**
	 * Whole seconds left to pay, set in initpage and lowered by one on each tick of runnable.
	 */
	private int m_Time;
	private Order m_Order;
	private View m_VButtons;
	private View m_VPayTime;
	/**
	 * Set in onClick before PayTask starts, then read on PayTask's background thread.
	 */
	private int m_PayType;
	/**
	 * True when opened from the order detail screen; it decides what back does and is passed on to
	 * the result page.
	 */
	private boolean m_fromDetail;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		initTicketService();
		setContentView(R.layout.order_chose_pay);
		m_VContent = findViewById(R.id.v_content);
		initHeader(R.string.chosepay, true, true);
		Intent intent = getIntent();
		// The "object" extra is the order id; NotifyPay may later replace it with the id of the
		// confirmed order.
		m_Oid = intent.getStringExtra("object");
		m_fromDetail = intent.getBooleanExtra("fromdetail",false);
		reloadData();
	}

	private void initpage() {
		// Integer division drops the remainder: 90500 ms gives 90, and anything under 1000 ms
		// gives 0, which keeps the buttons hidden.
		m_Time = m_Order.getRemainTime()/1000;
		
		//按钮是否显示
		m_VButtons = findViewById(R.id.v_chose_buttons);
		//支付时间显示
		int viewstate = View.GONE;
		// The buttons and the time row share one visibility, shown only for an unpaid order with
		// at least one second left.
		if (m_Order.hasPay()){
			viewstate = View.GONE;
		}else{
			viewstate = m_Time > 0 ? View.VISIBLE:View.GONE;	
		}
		m_VButtons.setVisibility(viewstate);
		m_VPayTime = findViewById(R.id.v_chose_paytime);
		m_VPayTime.setVisibility(viewstate);

		m_TvPayTime = (TextView) findViewById(R.id.tv_chose_time);
		//班车时间
		((TextView) findViewById(R.id.tv_chose_depttime)).setText(PageHelp.formatLongTime(m_Order.getDepartTime()));
		//路线
		((TextView) findViewById(R.id.tv_chose_start)).setText(m_Order.getStartStation());
		((TextView) findViewById(R.id.tv_chose_dest)).setText(m_Order.getDestStation());
		//张数
		((TextView) findViewById(R.id.tv_chose_count)).setText(Misc.toString(m_Order.getCount()+"张"));
		//费用
		((TextView) findViewById(R.id.tv_chose_amount)).setText(Misc.toString("￥"+m_Order.getAmount()));
		//乘车人信息
		((TextView) findViewById(R.id.tv_chose_name)).setText(Misc.toString(m_Order.getPassegerName()));
		((TextView) findViewById(R.id.tv_chose_phone)).setText(m_Order.getpassegerMobile());
		//是否有接送信息
		boolean isTake = m_Order.hasTakeTask();
		((TextView) findViewById(R.id.tv_chose_take)).setText(isTake ? R.string.yes:R.string.no);
		View v_address = findViewById(R.id.v_chose_address);
		if(isTake){
			((TextView) findViewById(R.id.tv_chose_address)).setText(m_Order.getTakeAddress());
			v_address.setVisibility(View.VISIBLE);
		}else{
			v_address.setVisibility(View.GONE);	
		}

		// Listeners are attached only while time remains, so with no time left the buttons cannot
		// start a payment.
		if (m_Time > 0){
    		m_BtnUnionPay = (Button) findViewById(R.id.btn_chose_union);
    		m_BtnUnionPay.setOnClickListener(this);
    		m_BtnAliPay = (Button) findViewById(R.id.btn_chose_alipay);
    		m_BtnAliPay.setOnClickListener(this);
		}
		if (m_Order.hasPay() == false && m_Time > 0){
			// A zero delay runs the first tick at once, and that tick subtracts before it
			// displays: with m_Time 90 the screen first shows 89.
			handler.postDelayed(runnable, 0);        	
		}
	}

	@Override
	protected void reloadData() {
		super.reloadData();
		new LoadOrderTask(this, null).execute();
	}



	@Override
	public void onClick(View v) {
		// Hides the buttons at once so a second tap cannot start another request; showPayBtns
		// brings them back after a failure or cancel.
		m_VButtons.setVisibility(View.GONE);
		if (m_BtnUnionPay == v){

			m_PayType = UPMP_ZUOCHE.id;
			new PayTask<PayForm, Void>(this).execute();

		} else if (m_BtnAliPay == v){
			m_PayType = ALIPAY_APP_ZUOCHE.id;
			new PayTask<PayForm, Void>(this).execute();		
		}
	}

	private void gotoPay(PayForm form){
		if (form.type == UPMP_ZUOCHE.id){
			unionPay(form);			
		} else if (form.type == ALIPAY_APP_ZUOCHE.id){
			aliPay(form);
		}
	}

	private void aliPay(PayForm form){
		final String orderInfo = form.data;   // 订单信息  

		// Created on the UI thread, so handleMessage runs there and may touch views and dialogs.
		Handler aliHandle = new Handler() {
			public void handleMessage(Message msg) {

				com.norsato.alipay.Result result = new com.norsato.alipay.Result((String) msg.obj);
				switch (msg.what) {
				// 1 is the what value set by the worker thread below.
				case 1:
					if (result.isPaySuccess()){
						notifyPay();

					} else {
						if(result.isCanceled()){
							showmsg("你已取消了本次订单的支付！");
						} else if(result.isErrrorDataType()){
							Log.i("com.fensara.buy","数据格式错误");
							showmsg("支付异常，无法完成操作");
						} else if(result.isNotAllowedPay()){
							showmsg("该用户绑定的支付宝账户被冻结或不允许支付");
						} else {
							showmsg("支付宝支付系统异常");
						}
						// Any result other than success brings the buttons back so the user can
						// try again.
						showPayBtns();
					}
					break;
				default:
					break;
				}
			};
		};
		//在独立线程中调用支付接口，结果通过aliHandle返回
		new Thread(){			
			@Override
			public void run() {
				// alipay.pay blocks until the payment ends, which is why it runs on its own
				// thread; its result string comes back to aliHandle as msg.obj.
				AliPay alipay = new AliPay(OrderChosePayActivity.this, aliHandle);
				String result = alipay.pay(orderInfo);    // 调用支付接口，获取支付结果					
				Log.i("MYTAG", "result = " + result);
				Message msg = new Message();
				msg.what = 1;
				msg.obj = result;
				aliHandle.sendMessage(msg);	
			}
		}.start();
	}

	private void notifyPay() {
		new NotifyPay(this, null, false).execute(m_Oid);			
	}

	private void unionPay(PayForm form) {
		// A test form uses mode "01", any other form uses "00".
		final String mode = form.isTest() ? "01":"00";
		// A return of -1 means the plugin is missing; otherwise the outcome arrives later in
		// onActivityResult.
		int ret = UPPayAssistEx.startPay(this, null, null, form.data, mode);
		//未安装银联支付控件
		if (ret == -1){
			YMDialog ymDialog = new YMDialog(this);
			final Dialog dialog = ymDialog.createContentDialog(getResources().getString(R.string.notice), true, true, "是否安装银联安全支付控件？");
			ymDialog.getEnterButton().setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					dialog.dismiss();
					showPayBtns();
					if(!install(OrderChosePayActivity.this)){
						showmsg("安装失败");
					}
				}
			});
			ymDialog.getCancelButton().setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					dialog.dismiss();
					showPayBtns();
				}
			});
			// The dialog cannot be dismissed by back or an outside touch, so the user must press
			// one of the two buttons, and both restore the pay buttons.
			dialog.setCancelable(false);
			dialog.setCanceledOnTouchOutside(false);
			dialog.show();
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if(data == null){
			return;
		}
		// "pay_result" is compared without case to success, fail and cancel; any other value does
		// nothing.
		String str = data.getExtras().getString("pay_result");
		if(str.equalsIgnoreCase("success")) {
			//支付成功，停止倒计时
			handler.removeCallbacks(runnable);
			notifyPay();
		} else if (str.equalsIgnoreCase("fail")){
			showmsg("支付失败！");
			showPayBtns();
		} else if(str.equalsIgnoreCase("cancel")){
			showmsg("你已取消了本次订单的支付！ ");
			showPayBtns();
		}
	}

	/**
	 * Replaces this screen with the result page, passing the order id, the fromdetail flag and the
	 * outcome.
	 */
	private void gotoPayResult(boolean issucc) {
		Intent intent = new Intent(this, PaySuccActivity.class);
		intent.putExtra("object", m_Oid);
		intent.putExtra("fromdetail", m_fromDetail);
		intent.putExtra("issucc", issucc);
		startActivity(intent);
		finish();
		showAnimation();
	}

	@Override
	public void onBackPressed() {
		if(m_fromDetail){//从订单详情进入时直接返回
			super.onBackPressed();
		} else {
			// When not opened from the detail screen, back returns to MainActivity on the coach
			// search tab and clears the activities above it.
			Intent intent = new Intent(this, MainActivity.class);
			intent.putExtra(MyTabActivity.EXTRA_TAB_NAME,CoachSearchActivity.class.getSimpleName());
			intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
			startActivity(intent);
			finish();
			showAnimation();				
		}
	}

	/**
	 * Copies the bundled plugin APK from assets into the app's files directory only if it is not
	 * already there, then opens the package installer on it with a file: URI. It returns false
	 * only when that copy fails.
	 */
	private boolean install(Context context) {
		String fileName = context.getFilesDir().getAbsolutePath() + File.separator
				+ APK_FILE_NAME;
		boolean ret = false;
		File file = new File(fileName);
		if (!file.exists()) {
			ret = copyApk(context);
			if (!ret) {
				return false;
			}
		}

		Intent intent = new Intent(Intent.ACTION_VIEW);
		intent.setDataAndType(Uri.parse("file:" + fileName),
				"application/vnd.android.package-archive");
		context.startActivity(intent);

		return true;
	}

	private boolean copyApk(Context context) {
		try {
			InputStream is = context.getAssets().open(APK_FILE_NAME);
			// MODE_WORLD_READABLE lets other apps read the file, such as the installer that
			// install opens by its path.
			FileOutputStream fos = context.openFileOutput(APK_FILE_NAME,
					Context.MODE_WORLD_READABLE);
			byte[] temp = new byte[1024];
			int i = 0;
			// Copies in 1 KB chunks until read returns no more bytes; any IOException makes the
			// method return false.
			while ((i = is.read(temp)) > 0) {
				fos.write(temp, 0, i);
			}
			fos.close();
			is.close();

		} catch (IOException e) {
			return false;
		}

		return true;
	}
	//支付剩余时间倒计时
	Handler handler = new Handler();
	/**
	 * Each tick either stops or counts down: at 1 or less it hides the time row and buttons and
	 * does not post again; otherwise it lowers m_Time, shows it and posts itself one second later.
	 * From 2 it shows 1, and the next tick hides everything.
	 */
	Runnable runnable=new Runnable() {
		@Override
		public void run(){
			if (m_Time <= 1){
				m_VPayTime.setVisibility(View.GONE);
				m_VButtons.setVisibility(View.GONE);
			} else {
				m_Time -= 1;
				m_TvPayTime.setText(PageHelp.FormatSeconds(m_Time));
				handler.postDelayed(this,1000);
			}
		}		
	};
	@Override
	protected void onDestroy() {
		// The countdown holds this screen: it stops with it.
		handler.removeCallbacks(runnable);
		super.onDestroy();
	}

	private void showPayBtns(){
		m_VButtons.setVisibility(View.VISIBLE );
	}

	/**
	 * Fetches the order by m_Oid off the UI thread; the result is true only when an order came
	 * back, and onSuccess stores it and builds the page.
	 */
	private class LoadOrderTask extends AbstractAsyncTask<String, Boolean> {

		private Order order;

		public LoadOrderTask(Activity activity, String msg) {
			super(activity, msg);
		}

		@Override
		protected Boolean doInBackground(String... params) {
			order = m_TicketService.getOrder(m_Oid);
			return order != null;
		}

		@Override
		protected void onSuccess(boolean success,int count) {
			super.onSuccess(success,count);
			m_Order = order;
			initpage();
		}

	}

	/**
	 * The type parameters go unused; the constructor creates and shows the progress dialog, so the
	 * task is built on the UI thread.
	 */
	private class PayTask<Params, Progress> extends AsyncTask<Params, Progress, Boolean> {

		private PayForm payForm;
		private Dialog m_processDiao;
		public PayTask(Activity activity) {
			m_processDiao = MyProgressDialog.create(activity, "订单刷新中", false, false);
			m_processDiao.setOwnerActivity(activity);
			m_processDiao.show();
		}

		@Override
		protected Boolean doInBackground(Params... params) {
			payForm = m_TicketService.pay(m_Oid,m_PayType);
			return payForm != null;
		}

		@Override
		protected void onPostExecute(Boolean result) {
			m_processDiao.dismiss();
			if (!isCancelled() && !isFinishing() && !isDestroyed()) {
				m_processDiao = null;
			}
			// A null PayForm shows an error and restores the buttons; otherwise the form goes to
			// the matching SDK.
			if (!result) {
				showmsg("刷新订单失败！");
				showPayBtns();
			} else {
				gotoPay(payForm);
			}
		}

	}

	private class NotifyPay extends AbstractAsyncTask<String, Boolean> {

		Order od = null;
		public NotifyPay(Activity activity, String msg, boolean b) {
			super(activity, "订单刷新中", b);
		}

		@Override
		protected Boolean doInBackground(String... params) {
			// Succeeds only if the service returns an order already marked as paid.
			od = m_TicketService.notifyPay(params[0]);
			return od != null && od.hasPay();
		}

		@Override
		protected void onSuccess(boolean success,int count) {
			super.onSuccess(success,count);
			m_Order = od;
			// Takes the id from the confirmed order so the result page gets that id.
			m_Oid = m_Order.getPersistenceId().getId();
			//注册发车提醒
			boolean toggle = m_SystemService.getNoticeState();
			Awoker ak = m_SystemService.registerAwoker(m_Order, toggle);
			if(toggle){
				PageHelp.setAlarm(ak, OrderChosePayActivity.this, 
						m_SystemService.getNoticeTime());
			}
			gotoPayResult(true);
		}

		@Override
		protected void onFailure(int rtn) {
			super.onFailure(rtn);
			// A failed confirmation still opens the result page, with issucc set to false.
			gotoPayResult(false);
		}

	}


}
