/*
 * Lets the user swipe a screen to the right to close its Activity. onInterceptTouchEvent claims
 * horizontal drags beyond the touch slop, and onTouchEvent then scrolls the parent by each finger
 * step. On release, a Scroller animates the parent either off-screen or back to zero, frame by
 * frame through computeScroll. When the off-screen scroll ends, the finish listener runs, which by
 * default finishes the Activity. onLayout must run before touches are handled, because it sets the
 * parent and width.
 */
package com.norsato.ui.myview;

import android.app.Activity;
import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.Scroller;

public class SlidingLayout extends RelativeLayout {

	public interface OnSildingFinishListener {
		public void onSildingFinish();
	}

	/**
	 * Length in milliseconds of both fade animations and every Scroller run.
	 */
	private int m_Duration = 400;
	/**
	 * Compared with the raw down X in isForbidden; setCriticalSlide stores the absolute value of
	 * its argument.
	 */
	private int m_Critical = -30;
	/**
	 * Vertical drag distance in pixels beyond which the keyboard is hidden; setDuration overwrites
	 * it.
	 */
	private int m_UserinputCritical = m_Critical;
	private ViewGroup m_ParentView;
	private int m_ViewWidth;
	private int m_TouchSlop;
	private int m_DownX;
	private int m_DownY;
	/**
	 * Raw X of the previous event, so that each move scrolls only by the step since the last one.
	 */
	private int m_TempX;
	private boolean m_IsSilding;
	/**
	 * Set on release so that computeScroll knows whether the finished scroll should call the
	 * listener.
	 */
	private boolean m_IsFinish;
	private Scroller m_Scroller;
	private boolean m_HideIMM;
	private AlphaAnimation m_Anin;
	private AlphaAnimation m_Anout;

	private Context m_Context;
	private Activity m_Activity;
	private OnSildingFinishListener m_OnSildingFinishListener;
	/**
	 * Used until setOnSildingFinishListener replaces it.
	 */
	private OnSildingFinishListener m_DefalutFinishListener = new OnSildingFinishListener() {
		public void onSildingFinish() {
			m_Activity.finish();
		}
	};

	InputMethodManager m_Imm;

	public SlidingLayout(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public SlidingLayout(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		m_Context = context;
		// The cast requires an Activity context; any other context throws ClassCastException here.
		m_Activity = (Activity) m_Context;
		m_TouchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
		m_Scroller = new Scroller(context);

		m_OnSildingFinishListener = m_DefalutFinishListener;
		m_Imm = (InputMethodManager) m_Activity
				.getSystemService(Context.INPUT_METHOD_SERVICE);
	}

	public void setForbidden(boolean flag) {
	}

	public void hideIMMOnSlide(boolean hideIMM) {
		m_HideIMM = hideIMM;
	}

	public void setOnSildingFinishListener(
			OnSildingFinishListener onSildingFinishListener) {
		m_OnSildingFinishListener = onSildingFinishListener;
	}

	public void setDuration(int duration) {
		m_Duration = Math.abs(duration);
		m_UserinputCritical = m_Duration;
	}

	public void setCriticalSlide(int critical) {
		m_Critical = Math.abs(critical);
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {

		switch (ev.getAction()) {
		case MotionEvent.ACTION_DOWN:
			// Raw coordinates are screen-based, so they stay stable while the parent scrolls the
			// content under the finger.
			m_DownX = m_TempX = (int) ev.getRawX();
			m_DownY = (int) ev.getRawY();
			break;
		case MotionEvent.ACTION_MOVE:
			int moveX = (int) ev.getRawX();
			int moveY = (int) ev.getRawY();
			/** 用户输入 */
			if (m_HideIMM && m_Activity.getCurrentFocus() instanceof EditText) {
				// Hides the keyboard once the finger has moved far enough vertically while an
				// EditText has focus.
				if (Math.abs(m_DownY - moveY) > m_UserinputCritical) {
					hideIMM();
				}
			}
			/** 滑动菜单 */
			if (isForbidden()) {
				break;
			}
			// A drag counts as horizontal when X moves beyond the slop while Y stays within it;
			// returning true takes the rest of the gesture from the children, so it arrives in
			// onTouchEvent.
			if (Math.abs(moveX - m_DownX) > m_TouchSlop
					&& Math.abs((int) ev.getRawY() - m_DownY) < m_TouchSlop) {
				fadeOut();
				return true;
			}
			break;
		}
		return super.onInterceptTouchEvent(ev);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {

		switch (event.getAction()) {
		case MotionEvent.ACTION_MOVE:
			if (isForbidden()) {
				break;
			}
			int moveX = (int) event.getRawX();
			// This is positive when the finger moves left; for example, a move from 100 to 130
			// gives -30, and scrollBy(-30) shifts the content 30 px right.
			int deltaX = m_TempX - moveX;
			m_TempX = moveX;

			if (Math.abs(moveX - m_DownX) > m_TouchSlop
					&& Math.abs((int) event.getRawY() - m_DownY) < m_TouchSlop) {
				m_IsSilding = true;
			}
			// The content follows the finger only while it is at or right of the point where it
			// went down.
			if (moveX - m_DownX >= 0 && m_IsSilding) {
				m_ParentView.scrollBy(deltaX, 0);
			}
			break;
		case MotionEvent.ACTION_UP:
			if (isForbidden()) {
				break;
			}
			m_IsSilding = false;
			// A negative scroll X means the content has moved right; for example, with width 1000,
			// a release at -300 or less finishes, while -299 springs back.
			if (m_ParentView.getScrollX() <= -m_ViewWidth * 0.3) {
				m_IsFinish = true;
				scrollRight();
			} else {
				scrollOrigin();
				fadeIn();
				m_IsFinish = false;
			}
			break;
		}
		// Consuming every event keeps later moves and the up event coming to this method.
		return true;
	}

	/** 按下位置超过临界值时禁止滑动 */
	private boolean isForbidden() {
		// Touches whose down X is greater than m_Critical do not slide.
		return m_DownX > m_Critical;
	}

	/**
	 * The animation is built once, with the duration in effect at first use, and then reused;
	 * fill-after keeps the final alpha.
	 */
	private synchronized void fadeIn() {
		if (m_Anin == null) {
			m_Anin = new AlphaAnimation(0.85f, 1f);
			m_Anin.setDuration(m_Duration);
			m_Anin.setFillAfter(true);
		}
		startAnimation(m_Anin);
	}

	private synchronized void fadeOut() {
		if (m_Anout == null) {
			m_Anout = new AlphaAnimation(1f, 0.85f);
			m_Anout.setDuration(m_Duration);
			m_Anout.setFillAfter(true);
		}
		startAnimation(m_Anout);
	}

	/** 布局变化时记录父视图和宽度 */
	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		super.onLayout(changed, l, t, r, b);
		if (changed) {
			// The parent is the view that actually scrolls; both it and the width are refreshed
			// only when the bounds change.
			m_ParentView = (ViewGroup) getParent();
			m_ViewWidth = getWidth();
		}
	}

	private void scrollRight() {
		// delta is the distance left to the full width; for example, width 1000 at scroll X -400
		// gives 600, and the scroll ends at -999, one pixel short.
		int delta = m_ViewWidth + m_ParentView.getScrollX();
		m_Scroller.startScroll(m_ParentView.getScrollX(), 0, -delta + 1, 0,
				m_Duration);
		postInvalidate();
	}

	private void scrollOrigin() {
		fadeIn();
		// Scrolling by the negated offset brings the parent back to scroll X 0.
		int delta = m_ParentView.getScrollX();
		m_Scroller.startScroll(m_ParentView.getScrollX(), 0, -delta, 0,
				m_Duration);
		postInvalidate();

	}

	@Override
	public void computeScroll() {
		// This is true while a scroll runs; each frame applies the position and asks for another
		// redraw until the scroll ends.
		if (m_Scroller.computeScrollOffset()) {
			m_ParentView.scrollTo(m_Scroller.getCurrX(), m_Scroller.getCurrY());
			postInvalidate();
			if (m_Scroller.isFinished()) {
				// Only a completed off-screen scroll calls the listener; with a null listener, the
				// content slides back instead.
				if (m_IsFinish) {
					if (m_OnSildingFinishListener != null) {
						m_OnSildingFinishListener.onSildingFinish();
					} else {
						scrollOrigin();
						m_IsFinish = false;
					}
				}
			}
		}
	}

	/**
	 * Assumes some view has focus; the caller first checks that the focus is an EditText.
	 */
	private void hideIMM() {
		m_Imm.hideSoftInputFromWindow(m_Activity.getCurrentFocus()
				.getWindowToken(), 0);
	}

}
