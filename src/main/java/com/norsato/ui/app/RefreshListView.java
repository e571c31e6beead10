/*
 * Pull-to-refresh container: the constructor puts a header above the hosted ListView and hides it
 * with a negative top margin, and init() must then be called to find the list and route its
 * touches through onTouch. While the list sits at its top, onTouch drags the header down by half
 * the finger distance and switches the status between pull and release. Lifting the finger either
 * slides the header back or runs RefreshingTask, which calls the registered listener. The caller
 * ends a refresh with finishRefreshing(), which stores the time under a per-dateId preference key
 * and hides the header. Every header animation is an AsyncTask that steps the margin every 10 ms.
 */
package com.norsato.ui.app;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.preference.PreferenceManager;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.fensara.buy.R;

import java.util.Date;

/**
 * 下拉刷新列表
 * 
 */
public class RefreshListView extends LinearLayout implements View.OnTouchListener {
    /**
     * 下拉头部回滚的速度
     */
    public static final int SCROLL_SPEED = -3;
    /**
     * 下拉刷新
     */
    public static final int STATUS_PULL_TO_REFRESH = 0;
    /**
     * 释放立即刷新
     */
    public static final int STATUS_RELEASE_TO_REFRESH = 1;
    /**
     * 正在刷新
     */
    public static final int STATUS_REFRESHING = 2;
    /**
     * 刷新完成或未刷新
     */
    public static final int STATUS_REFRESH_FINISHED = 3;
    /**
     * 记住项目中日期id
     */
    private int m_DateId = -1;
    /**
     * 下拉刷新的布局
     */
    private View m_Header;
    /**
     * 提示内容
     */
    private TextView m_Msg;
    /**
     * 提示布局
     */
    private View m_MsgView;
    /**
     * 需要去刷新的ListView
     */
    private ListView m_ListView;

    /**
     * 刷新时显示进度条
     */
    private ImageView m_Loading;
    /**
     * 刷新时的箭头
     */
    private ImageView m_Arrow;
    /**
     * 显示下拉刷新、释放立即刷新等提示
     */
    private TextView m_Description;
    /**
     * 显示上次刷新时间
     */
    private TextView m_UpdateAt;
    /**
     * 进度条动画
     */
    private RotateAnimation m_Ani;
    /**
     * 刷新listview监听
     */
    private PullToRefreshListener m_Listener;
    /**
     * 上次更新时间的字符串常量，用于作为SharedPreferences的键值
     */
    private static final String UPDATED_AT = "updated_at";
    /**
     * 上次刷新时间
     */
    private String m_LastUpdateTime;
    /**
     * 下拉头部的布局参数
     */
    private android.view.ViewGroup.MarginLayoutParams m_HeaderLayoutParams;
    /**
     * 手指按下时的屏幕纵坐标
     */
    private float m_YDown;
    /**
     * 在被判定为滚动之前用户手指可以移动的最大值。
     */
    private int m_TouchSlop;
    /**
     * 上次下拉刷新的状态
     */
    private int m_LlastStatus;

    /**
     * 下拉头部的高度
     */
    private int m_HeaderHeight;
    /**
     * 当前处理什么状态，可选值有STATUS_PULL_TO_REFRESH, STATUS_RELEASE_TO_REFRESH,
     * STATUS_REFRESHING 和 STATUS_REFRESH_FINISHED
     */
    private int m_CurrentStatus;
    /**
     * Default shared preferences; they hold the last refresh time under "updated_at" plus
     * m_DateId.
     */
    private SharedPreferences m_Preferences;
    /**
     * Recomputed by setIsAbleToPull on every touch; it is true only while the list is at its top
     * or empty, and only then does onTouch move the header.
     */
    private boolean m_AbleToPull;// 用于判读是否允许显示刷新
    /**
     * Passed to PageHelp.dip2px to turn the 60 header size and the message height into pixel
     * sizes.
     */
    private DisplayMetrics m_Metrics;

    /**
     * 下拉刷新列表的构造函数，会在运行时动态添加一个下拉头的布局。
     * 
     * @param context
     * @param attrs
     */
    public RefreshListView(Context context, AttributeSet attrs) {
	super(context, attrs);
	// init() later adds this view to the list as a non-selectable header, so it scrolls with the
	// rows.
	m_MsgView = ((LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.pull_to_refresh_msg, null);
	m_Msg = (TextView) m_MsgView.findViewById(R.id.tv_msg);
	m_Preferences = PreferenceManager.getDefaultSharedPreferences(context);
	// 加载下拉刷新布局
	m_Header = LayoutInflater.from(context).inflate(R.layout.pull_to_refresh, null, true);
	m_Loading = (ImageView) m_Header.findViewById(R.id.iv_loading);
	m_Arrow = (ImageView) m_Header.findViewById(R.id.arrow);
	// The spinner makes a full turn around its own centre every 500 ms and repeats until
	// stopLoading clears it.
	m_Ani = new RotateAnimation(0, 360, RotateAnimation.RELATIVE_TO_SELF, 0.5f, RotateAnimation.RELATIVE_TO_SELF, 0.5f);
	m_Ani.setInterpolator(new LinearInterpolator());
	m_Ani.setDuration(500);
	m_Ani.setRepeatCount(RotateAnimation.INFINITE);
	m_Description = (TextView) m_Header.findViewById(R.id.description);
	m_UpdateAt = (TextView) m_Header.findViewById(R.id.updated_at);
	// Because the status starts as finished and the last status matches it, updateHeaderView
	// changes nothing until a drag begins.
	m_CurrentStatus = STATUS_REFRESH_FINISHED;
	m_LlastStatus = m_CurrentStatus;
	m_TouchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
	setOrientation(LinearLayout.VERTICAL);
	// Index 0 puts the header before the children inflated from XML, which is why init() finds the
	// list at index 1.
	addView(m_Header, 0);
	m_Metrics = context.getResources().getDisplayMetrics();
	// Stored as a negative value: this is the topMargin that hides the header fully, and every
	// hide animation stops at it.
	m_HeaderHeight = -PageHelp.dip2px(m_Metrics, 60);
	m_HeaderLayoutParams = (ViewGroup.MarginLayoutParams) m_Header.getLayoutParams();
	m_HeaderLayoutParams.topMargin = m_HeaderHeight;
	m_Header.setLayoutParams(m_HeaderLayoutParams);
    }

    /**
     * Call this after the layout's XML children exist. A negative MsgHeight falls back to 150
     * before it is converted to pixels.
     */
    public void init(int MsgHeight) {
	if (MsgHeight < 0)
	    MsgHeight = 150;
	m_Msg.setHeight(PageHelp.dip2px(m_Metrics, MsgHeight));
	// 获取ListView对象
	m_ListView = (ListView) getChildAt(1);
	m_ListView.addHeaderView(m_MsgView, null, false);
	// From here on every list touch passes through onTouch first, and its return value decides
	// whether the list also scrolls.
	m_ListView.setOnTouchListener(this);
    }

    public TextView getMsgView() {
	return m_Msg;
    }

    /**
     * The message is made visible only if it was GONE. hideMsg reverses only the VISIBLE case, so
     * an INVISIBLE message stays as it is.
     */
    public void showMsg(String msg) {
	if (m_Msg.getVisibility() == View.GONE)
	    m_Msg.setVisibility(View.VISIBLE);
	m_Msg.setText(msg);
    }

    public void hideMsg() {
	if (m_Msg.getVisibility() == View.VISIBLE)
	    m_Msg.setVisibility(View.GONE);
    }

    /**
     * 先调用setIsAbleToPull()对ListView的滚动状态进行判断，只有
     * listview完全滚动到顶部的时候才允许下拉，这样保证了m_Header布局不会遮挡
     * listview的内容。
     * ACTION_MOVE这个动作，当手指在屏幕上滑动的时候，如果当前允许下拉刷新，那么
     * 就根据当前手指滑动的距离更新m_Header的位置，并且将当前下拉状态更新为STATUS_PULL_TO_REFRESH或者
     * STATUS_RELEASE_TO_REFRESH，以及借此机会取消掉ListView的焦点，这样在ListView
     * 滚动到顶部的时候还可以继续下拉。其他动作（如ACTION_UP）的时候，需要对不同的下滑状态做出不同的处理， 如果当前是STATUS_PULL_TO_REFRESH
     * 状态，此时就只调用hideHeader()方法对m_Header布局进行隐藏就可以了。
     * 如果当前是STATUS_RELEASE_TO_REFRESH状态， 说明松开了手指就要对布局进行刷新，此时就执行RefreshingTask
     * 来刷新ListView中的数据。
     */
    @Override
    public boolean onTouch(View v, MotionEvent event) {
	boolean __Ret = false;
	// This must run before the switch: it can reset the header and re-anchor m_YDown when the list
	// reaches its top in the middle of a gesture.
	setIsAbleToPull(event);
	if (m_AbleToPull) {
	    switch (event.getAction()) {
	    case MotionEvent.ACTION_DOWN:
		m_YDown = event.getRawY();
		break;
	    case MotionEvent.ACTION_MOVE:
		float yMove = event.getRawY();
		// Raw screen coordinates stay stable while the changing header margin pushes the list
		// down.
		int distance = (int) (yMove - m_YDown);

		// 如果手指是上滑状态并且下拉头已完全隐藏，或者滑动距离小于m_TouchSlop，不做处理
		// 否则就是正在下滑状态，要让m_Header的topMargin
		// 的值跟随手指的滑动而变化
		if ((distance <= 0 && m_HeaderLayoutParams.topMargin <= m_HeaderHeight) || distance < m_TouchSlop)
		    return __Ret;

		// During a refresh the drag is ignored, and because the status is neither pull nor release
		// the list keeps the event.
		if (m_CurrentStatus != STATUS_REFRESHING) {
		    // The status is chosen from the margin before this move is applied, so it lags by one
		    // event. Example: with m_HeaderHeight -120, a 300 px drag sets topMargin to 150 - 120
		    // = 30, and the next move switches to release.
		    if (m_HeaderLayoutParams.topMargin > 0)
			m_CurrentStatus = STATUS_RELEASE_TO_REFRESH;
		    else
			m_CurrentStatus = STATUS_PULL_TO_REFRESH;

		    // Half the finger distance makes the header trail the finger; as distance approaches
		    // zero the margin approaches the hidden position.
		    m_HeaderLayoutParams.topMargin = distance / 2 + m_HeaderHeight;
		    m_Header.setLayoutParams(m_HeaderLayoutParams);
		}
		break;
	    default:
		// Any other action, such as up or cancel, ends the drag. From release the refresh starts,
		// from pull the header slides back, and other statuses need nothing.
		if (m_CurrentStatus == STATUS_RELEASE_TO_REFRESH)
		    // 借助异步现实刷新动作
		    new RefreshingTask().execute();
		else if (m_CurrentStatus == STATUS_PULL_TO_REFRESH)
		    hideHeader();
		break;
	    }

	    // 时刻记得更新下拉头中的信息
	    if (m_CurrentStatus == STATUS_PULL_TO_REFRESH || m_CurrentStatus == STATUS_RELEASE_TO_REFRESH) {
		// This acts only when the status differs from m_LlastStatus, which is set just below.
		updateHeaderView();
		// 当前正处于下拉或释放状态，要让ListView失去焦点
		m_ListView.setPressed(false);
		// Clearing press and focus stops the list from showing a pressed row while the header is
		// being dragged.
		m_ListView.setFocusable(false);
		m_ListView.setFocusableInTouchMode(false);
		m_LlastStatus = m_CurrentStatus;
		// 当前正处于下拉或释放状态，通过返回true屏蔽掉ListView的滚动事件
		__Ret = true;
	    }
	}
	// The result is true only in the pull or release status, so the list does not scroll while the
	// header is being dragged.
	return __Ret;
    }

    /**
     * 注册下拉刷新事件侦听器
     * 
     * @param __Listener
     */
    public void setOnRefreshListener(PullToRefreshListener __Listener, int dateId) {
	// dateId selects the preference key, so several lists can keep separate refresh times. The
	// shown time is reloaded at once.
	m_Listener = __Listener;
	this.m_DateId = dateId;
	refreshUpdatedAtValue();
    }

    /**
     * 完成下拉刷新的方法，当下拉刷新事件执行完后，需要调用此方法隐藏掉下拉刷新控件
     */
    public void finishRefreshing() {
	try {
	    // Blocks the calling thread for 400 ms before the status is reset, the time is saved and
	    // the header starts hiding.
	    Thread.sleep(400);
	} catch (InterruptedException e) {
	    e.printStackTrace();
	}
	m_CurrentStatus = STATUS_REFRESH_FINISHED;
	updateRefreshTime();
	hideHeader();
    }

    /**
     * 手动更新刷新时间
     */
    public void updateRefreshTime() {
	// 刷新成功后，记住刷新的时间
	m_Preferences.edit().putString(UPDATED_AT + m_DateId, PageHelp.getTimestr(new Date())).commit();
    }

    /**
     * 根据当前ListView的滚动状态来设定m_AbleToPull的值，每次都需要在onTouch中第一个执行，这样可以判断出当前应该是滚动ListView，还是应该进行下拉。
     * 
     * @param event
     */
    private void setIsAbleToPull(MotionEvent event) {
	// Because init() added the message view as a header, the row at position 0 is that view.
	// Pulling is allowed only when it is shown flush with the top.
	View firstChild = m_ListView.getChildAt(0);
	if (firstChild != null) {
	    int firstVisiblePos = m_ListView.getFirstVisiblePosition();
	    if (firstVisiblePos == 0 && firstChild.getTop() == 0) {
		// On entering the pullable state the down point is reset here, so a drag that began
		// mid-list is measured from where the list reached its top.
		if (!m_AbleToPull)
		    m_YDown = event.getRawY();

		m_AbleToPull = true;
	    } else {
		// Leaving the top snaps the header back to hidden at once, without animation.
		if (m_HeaderLayoutParams.topMargin != m_HeaderHeight) {
		    m_HeaderLayoutParams.topMargin = m_HeaderHeight;
		    m_Header.setLayoutParams(m_HeaderLayoutParams);
		}
		m_AbleToPull = false;
	    }
	} else
	    // 如果ListView中没有元素，也应该允许下拉刷新
	    m_AbleToPull = true;
    }

    /**
     * 更新下拉头中的信息。
     */
    private void updateHeaderView() {
	// Runs only when the status changes. STATUS_REFRESH_FINISHED has no branch, so for it only the
	// update time is reloaded.
	if (m_LlastStatus != m_CurrentStatus) {
	    if (m_CurrentStatus == STATUS_PULL_TO_REFRESH) {
		m_Description.setText(getResources().getString(R.string.pull_to_refresh));
		stopLoading();
	    } else if (m_CurrentStatus == STATUS_RELEASE_TO_REFRESH) {
		m_Description.setText(getResources().getString(R.string.release_to_refresh));
		stopLoading();
	    } else if (m_CurrentStatus == STATUS_REFRESHING) {
		m_Description.setText(getResources().getString(R.string.refreshing));
		startLoading();
	    }
	    refreshUpdatedAtValue();
	}
    }

    /**
     * 停止进度动画
     */
    private void stopLoading() {
	// Swaps the spinner for the arrow, and rotateArrow then turns the arrow to match the new
	// status.
	m_Loading.clearAnimation();
	if (m_Arrow.getVisibility() == View.GONE)
	    m_Arrow.setVisibility(View.VISIBLE);

	if (m_Loading.getVisibility() == View.VISIBLE)
	    m_Loading.setVisibility(View.GONE);
	rotateArrow();
    }

    /**
     * 开进度动画。
     */
    private void startLoading() {
	// Clearing the arrow's animation drops the rotation that fillAfter kept from rotateArrow.
	if (m_Arrow.getVisibility() == View.VISIBLE) {
	    m_Arrow.clearAnimation();
	    m_Arrow.setVisibility(View.GONE);
	}

	if (m_Loading.getVisibility() == View.GONE)
	    m_Loading.setVisibility(View.VISIBLE);
	m_Loading.startAnimation(m_Ani);
    }

    /**
     * 让下拉的箭头反向
     */
    private void rotateArrow() {
	// The pivot is the arrow's centre in pixels. Pull turns the arrow from 180 to 360 degrees and
	// release from 0 to 180, while any other status gives 0 to 0.
	float pivotX = m_Arrow.getWidth() / 2f;
	float pivotY = m_Arrow.getHeight() / 2f;
	float fromDegrees = 0f;
	float toDegrees = 0f;
	if (m_CurrentStatus == STATUS_PULL_TO_REFRESH) {
	    fromDegrees = 180f;
	    toDegrees = 360f;
	} else if (m_CurrentStatus == STATUS_RELEASE_TO_REFRESH) {
	    fromDegrees = 0f;
	    toDegrees = 180f;
	}
	RotateAnimation ani = new RotateAnimation(fromDegrees, toDegrees, pivotX, pivotY);
	ani.setDuration(100);
	// fillAfter keeps the arrow at its end angle once the 100 ms turn is over.
	ani.setFillAfter(true);
	m_Arrow.startAnimation(ani);
    }

    /**
     * 刷新下拉头中上次更新时间的文字描述。
     */
    private void refreshUpdatedAtValue() {
	// Example: dateId 5 reads "updated_at5", and the default -1 reads "updated_at-1". A missing
	// key shows the fallback text.
	m_LastUpdateTime = m_Preferences.getString(UPDATED_AT + m_DateId, "从未更新过");
	m_UpdateAt.setText("最后更新:" + m_LastUpdateTime);
    }

    /**
     * 借助异步任务隐藏下拉头
     */
    private void hideHeader() {
	// Each call starts a new task; earlier ones are not cancelled.
	new HideHeaderTask().execute();
    }

    /**
     * 正在刷新的任务，在此任务中会去回调注册进来的下拉刷新监听器。
     * 
     */
    class RefreshingTask extends AsyncTask<Void, Integer, Void> {

	/**
	 * Moves the header toward margin 0 by 6 px every 10 ms, then sets the refreshing status and
	 * calls the listener on this background thread. Example: from margin 30 it publishes 24, 18,
	 * 12 and 6, then 0.
	 */
	@Override
	protected Void doInBackground(Void... params) {
	    int topMargin = m_HeaderLayoutParams.topMargin;
	    while (true) {
		topMargin = topMargin + SCROLL_SPEED * 2;
		if (topMargin <= 0) {
		    topMargin = 0;
		    break;
		}
		publishProgress(topMargin);
		sleep(10);
	    }
	    // Set before publishing 0 so that updateHeaderView in onProgressUpdate shows the
	    // refreshing text and starts the spinner.
	    m_CurrentStatus = STATUS_REFRESHING;
	    publishProgress(0);
	    // onRefresh runs here, off the UI thread. The status leaves refreshing only through
	    // finishRefreshing or a finished hide.
	    if (m_Listener != null)
		m_Listener.onRefresh(m_ListView);
	    return null;
	}

	@Override
	protected void onProgressUpdate(Integer... topMargin) {
	    // Updates the texts before the margin is applied; it acts only when the status differs
	    // from the last one recorded by onTouch.
	    updateHeaderView();
	    m_HeaderLayoutParams.topMargin = topMargin[0];
	    m_Header.setLayoutParams(m_HeaderLayoutParams);
	}

    }

    /**
     * 隐藏下拉头的任务，当未进行下拉刷新或下拉刷新完成后，此任务将会使下拉头重新隐藏。
     * 
     */
    private class HideHeaderTask extends AsyncTask<Void, Integer, Integer> {

	/**
	 * Steps the margin down by 3 px every 10 ms until it reaches m_HeaderHeight, which is returned
	 * and applied in onPostExecute.
	 */
	@Override
	protected Integer doInBackground(Void... params) {
	    int topMargin = m_HeaderLayoutParams.topMargin;
	    while (true) {
		topMargin = topMargin + SCROLL_SPEED;
		if (topMargin <= m_HeaderHeight) {
		    topMargin = m_HeaderHeight;
		    break;
		}
		publishProgress(topMargin);
		sleep(10);
	    }
	    return topMargin;
	}

	@Override
	protected void onProgressUpdate(Integer... topMargin) {
	    m_HeaderLayoutParams.topMargin = topMargin[0];
	    m_Header.setLayoutParams(m_HeaderLayoutParams);
	}

	@Override
	protected void onPostExecute(Integer topMargin) {
	    m_HeaderLayoutParams.topMargin = topMargin;
	    m_Header.setLayoutParams(m_HeaderLayoutParams);
	    // The status becomes finished when the hide completes, including after a pull that never
	    // reached release.
	    m_CurrentStatus = STATUS_REFRESH_FINISHED;
	}
    }

    /**
     * 使当前线程睡眠指定的毫秒数。
     * 
     * @param time
     *            指定当前线程睡眠多少毫秒
     */
    private void sleep(int time) {
	// An interruption is printed and ignored, so the animation simply continues with its next
	// step.
	try {
	    Thread.sleep(time);
	} catch (InterruptedException e) {
	    e.printStackTrace();
	}
    }

    /**
     * 下拉刷新的回调接口
     * 
     */
    public interface PullToRefreshListener {
	/**
	 * 刷新时会去回调此方法，在方法内编写具体的刷新逻辑。
	 */
	void onRefresh(ListView listView);
    }

    /**
     * 是正正处于刷新中
     * 
     * @return
     */
    public boolean isPulling() {
	// True only in STATUS_REFRESHING, which RefreshingTask or ShowHeaderTask sets.
	return m_CurrentStatus == STATUS_REFRESHING;
    }

    /**
     * 隐藏头部的view
     */
    public void hideHeaderView() {
	// Hides the header at once, with no animation and no change of status.
	m_HeaderLayoutParams.topMargin = m_HeaderHeight;
	m_Header.setLayoutParams(m_HeaderLayoutParams);
    }

    /**
     * 执行刷新
     */
    public void performRefreshing() {
	// Resetting to hidden first makes ShowHeaderTask always slide in from the same starting point.
	m_HeaderLayoutParams.topMargin = m_HeaderHeight;
	m_Header.setLayoutParams(m_HeaderLayoutParams);
	new ShowHeaderTask().execute();
    }

    /**
     * 执行刷新时用了ShowHeaderTask显示头部的view,调用时会重置头部view位置，背后执行任务显示头
     * 
     */
    private class ShowHeaderTask extends AsyncTask<Void, Integer, Integer> {

	@Override
	protected Integer doInBackground(Void... params) {
	    // Steps up by 3 px every 10 ms from the hidden margin until reaching 0. onPostExecute then
	    // starts the refresh on the UI thread.
	    int topMargin = m_HeaderLayoutParams.topMargin;
	    while (true) {
		topMargin = topMargin - SCROLL_SPEED;
		if (topMargin >= 0) {
		    topMargin = 0;
		    break;
		}
		publishProgress(topMargin);
		sleep(10);
	    }
	    return topMargin;
	}

	@Override
	protected void onProgressUpdate(Integer... topMargin) {
	    m_HeaderLayoutParams.topMargin = topMargin[0];
	    m_Header.setLayoutParams(m_HeaderLayoutParams);
	}

	@Override
	protected void onPostExecute(Integer topMargin) {
	    m_HeaderLayoutParams.topMargin = topMargin;
	    m_Header.setLayoutParams(m_HeaderLayoutParams);
	    m_CurrentStatus = STATUS_REFRESHING;
	    // Unlike a pulled refresh, the header texts here are updated only when a listener is set.
	    if (m_Listener != null) {
		updateHeaderView();
		m_Listener.onRefresh(m_ListView);
	    }
	}
    }
}
