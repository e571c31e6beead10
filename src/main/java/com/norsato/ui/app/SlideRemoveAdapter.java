/*
 * Adapter base whose rows slide left to reveal a delete button and collapse once it is pressed.
 * Subclasses call enableSlide on each row's sliding view and enableDelete on its button, and may
 * call enableCancelOnTouchOutSide so that touches elsewhere close an open row. Swipes change the
 * row's leftMargin, and on release SlideHoriTask snaps it open or shut. A delete first shuts the
 * row, then SlideVerticalTask shrinks its parent to zero height and calls onRemove. m_IsAnimation
 * locks out touches and clicks while an animation runs, and m_LastView is the row being acted on.
 */
package com.norsato.ui.app;

import android.app.Activity;
import android.os.AsyncTask;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;

/**
 * 点击或滑动出现删除按钮，点击删除后渐渐关闭项的adapater
 * 
 *
 */
public abstract class SlideRemoveAdapter extends BaseAdapter {
	/** 每步动画之间线程睡眠时间 */
	private int m_SleepTime = 10;
	/** 每隔线程睡眠的时间移动像素宽度 */
	private int m_MovePx = 5;

	/** 删除按钮的宽度 */
	private int m_BtnWidth = -1;
	/** 当前位置 */
	private int m_CurPosition;
	/** 按钮宽度的一半 */
	private int m_halfBtnWidth;

	/**
	 * These negative codes share SlideHoriTask's position argument with real item positions, which
	 * are 0 or more.
	 */
	private final int POSITION_RIGHT = -2;

	private final int POSITION_LEFT = -3;

	private final int POSITION_DELETE = -4;

	/** 项的高度 */
	private int m_SlideViewHeight;

	/**
	 * The finger's X position at ACTION_DOWN; each move is measured from it.
	 */
	private float x;
	/** 是否正在执行动画 */
	private boolean m_IsAnimation;
	/**
	 * The row touched last. The tasks animate this view, and it is cleared after a close or a
	 * removal.
	 */
	private View m_LastView;
	/**
	 * Only the first button passed to enableDelete is kept, and its width sets how far rows can
	 * open.
	 */
	private View m_BtnDeletel;
	private Activity m_Context;
	/** 屏幕宽度 */
	private int m_Width;
	/** 最外层布局 */
	private ViewGroup m_Parent;
	/** 最顶层布局 */
	private View root;
	private DisplayMetrics m_Metrics;

	public SlideRemoveAdapter(Activity context) {
		m_Context = context;
		m_Metrics = m_Context.getResources().getDisplayMetrics();
		// enableSlide stretches every sliding view to this width.
		m_Width = m_Metrics.widthPixels;
	}

	private void sleep() {
		try {
			Thread.sleep(m_SleepTime);
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
	}

	/**
	 * The full space a row takes: its height plus padding plus vertical margins. It is the
	 * collapse's starting height and requires MarginLayoutParams.
	 */
	private int getRealHeight(View v) {
		ViewGroup.MarginLayoutParams temmlp = (ViewGroup.MarginLayoutParams) v
				.getLayoutParams();
		return v.getHeight() + v.getPaddingTop() + v.getPaddingBottom()
				+ temmlp.topMargin + temmlp.bottomMargin;
	}

	/**
	 * During onRemove this holds the item position of the deleted row, saved when its
	 * SlideHoriTask was created.
	 */
	protected int getCurPosition() {
		return m_CurPosition;
	}

	private void saveCurPosition(int position) {
		this.m_CurPosition = position;
	}

	/**
	 * 删除完数据后操作
	 */
	protected void onRemove() {
	}

	/**
	 * A down event on any view other than the open row closes that row. The callers return false,
	 * so the touch still reaches its target.
	 */
	private void commonTouch(View v, MotionEvent event) {
		if (event.getAction() == MotionEvent.ACTION_DOWN
				&& null != m_LastView && v != m_LastView) {
			this.setAniState(true);
			new SlideHoriTask(
					(ViewGroup.MarginLayoutParams) m_LastView.getLayoutParams(),
					POSITION_DELETE).execute();
		}
	}

	/**
	 * 点击空白区域隐藏删除按钮
	 * 
	 */
	protected void enableCancelOnTouchOutSide(ViewGroup parent) {
		// Set up only once: root is the first child of the activity's content view, and later
		// calls keep the first parent they were given.
		if (null == root) {
			// 获得activity显示的view
			root = ((ViewGroup) m_Context.findViewById(android.R.id.content))
					.getChildAt(0);
			if (null != root) {
				root.setOnTouchListener(new View.OnTouchListener() {

					@Override
					public boolean onTouch(View v, MotionEvent event) {
						if (!m_IsAnimation) {
							commonTouch(v, event);
						}
						return false;
					}
				});
			}
		}
		if (null == m_Parent) {
			m_Parent = parent;
			if (null != m_Parent) {
				// 将点击事件传递下去
				parent.setOnTouchListener(new View.OnTouchListener() {

					@Override
					public boolean onTouch(View v, MotionEvent event) {
						if (!m_IsAnimation) {
							commonTouch(v, event);
						}
						return false;
					}
				});
			}
		}
	}

	/**
	 * The click acts on m_LastView, the row last touched, and passes position so that the slide
	 * ends in a collapse.
	 */
	protected void enableDelete(View btnDelete, final int position) {
		if (null == m_BtnDeletel) {
			m_BtnDeletel = btnDelete;
		}
		btnDelete.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if (!m_IsAnimation) {
					setAniState(true);
					new SlideHoriTask(
							(ViewGroup.MarginLayoutParams) m_LastView
									.getLayoutParams(), position).execute();
				}
			}
		});
	}

	private synchronized void setAniState(boolean isAnimation) {
		this.m_IsAnimation = isAnimation;
	}

	/**
	 * Sets the view to screen width, and to m_SlideViewHeight when that is positive, then installs
	 * the swipe handler.
	 */
	protected void enableSlide(View slideView) {
		LinearLayout.LayoutParams temlp = (LinearLayout.LayoutParams) slideView
				.getLayoutParams();
		temlp.width = m_Width;
		if (this.m_SlideViewHeight > 0) {
			temlp.height = this.m_SlideViewHeight;
		}
		slideView.setLayoutParams(temlp);
		slideView.setOnTouchListener(new View.OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				if (!m_IsAnimation) {
					ViewGroup.MarginLayoutParams headerLayoutParams = (ViewGroup.MarginLayoutParams) v
							.getLayoutParams();
					if (event.getAction() == MotionEvent.ACTION_DOWN) {
						if (null != m_LastView && v != m_LastView) {
							setAniState(true);
							headerLayoutParams = (ViewGroup.MarginLayoutParams) m_LastView
									.getLayoutParams();
							new SlideHoriTask(headerLayoutParams,
									POSITION_DELETE).execute();
							return false;
						}
						// The button width is read on the first down event, after layout has sized
						// the button, so enableDelete must have been called before.
						if (-1 == m_BtnWidth) {
							m_BtnWidth = m_BtnDeletel.getWidth();
							m_halfBtnWidth = m_BtnWidth / 2;
						}
						m_LastView = v;
						x = event.getX();
					} else if (event.getAction() == MotionEvent.ACTION_UP
							|| event.getAction() == MotionEvent.ACTION_CANCEL) {
						setAniState(true);
						// Example: with a 200 px button the half is 100, so a release at margin
						// -120 opens the row to -200, while a release at -80 shuts it to 0.
						if (Math.abs(headerLayoutParams.leftMargin) >= m_halfBtnWidth) {
							// 滑动到最左
							new SlideHoriTask(headerLayoutParams, POSITION_LEFT)
									.execute();
						} else {
							// 滑动到最右
							new SlideHoriTask(headerLayoutParams,
									POSITION_RIGHT).execute();
						}
						return false;
					} else if (event.getAction() == MotionEvent.ACTION_MOVE) {
						// 横向移动距离
						int diff = (int) (event.getX() - x);
						
						// Left moves stop short of the full button width and right moves stop at
						// 0, which keeps leftMargin between -m_BtnWidth and 0.
						if (diff < 0) {
							// 左滑
							int mar_left = headerLayoutParams.leftMargin
									- Math.abs(diff);
							if (mar_left > -m_BtnWidth) {
								headerLayoutParams.leftMargin = mar_left;
								v.setLayoutParams(headerLayoutParams);
							}
						} else if (diff > 0) {
							// 右滑
							int mar_right = headerLayoutParams.leftMargin
									+ Math.abs(diff);
							if (mar_right <= 0) {
								headerLayoutParams.leftMargin = mar_right;
								v.setLayoutParams(headerLayoutParams);
							}
						}
					}
					// Consuming the event keeps the move and up events coming to this view.
					return true;
				} else {
					return false;
				}
			}
		});
	}

	/**
	 * Moves leftMargin by 5 px every 10 ms: toward 0 to close a row or before a delete, and toward
	 * -m_BtnWidth to open it.
	 */
	private class SlideHoriTask extends AsyncTask<Void, Integer, Integer> {
		private ViewGroup.MarginLayoutParams mp;
		private int position;

		public SlideHoriTask(ViewGroup.MarginLayoutParams mp, int position) {
			this.mp = mp;
			this.position = position;
			// Saved when the task is created, so getCurPosition reports it before the task
			// finishes.
			saveCurPosition(position);
		}

		@Override
		protected Integer doInBackground(Void... params) {
			int leftMargin = mp.leftMargin;

			while (true) {
				if (POSITION_RIGHT == position || position > -1
						|| position == POSITION_DELETE) {
					// 动画从左到右
					leftMargin += m_MovePx;
					if (leftMargin >= 0) {
						leftMargin = 0;
						publishProgress(leftMargin);
						sleep();
						break;
					}
				} else {
					// 动画从右到左
					leftMargin -= m_MovePx;
					if (leftMargin <= -m_BtnWidth) {
						leftMargin = -m_BtnWidth;
						publishProgress(leftMargin);
						sleep();
						break;
					}
				}
				publishProgress(leftMargin);
				sleep();
			}
			return leftMargin;
		}

		@Override
		protected void onProgressUpdate(Integer... leftMargin) {
			try {
				mp.leftMargin = leftMargin[0];
				// Each step is applied to m_LastView rather than to the view mp came from; an
				// error is logged and that step skipped.
				m_LastView.setLayoutParams(mp);
			} catch (Exception e) {
				Log.e("com.fensara.buy", e.getMessage());
			}
		}

		@Override
		protected void onPostExecute(Integer result) {
			// A real position goes on to the collapse and keeps the lock. A close clears
			// m_LastView, while an open keeps it so the delete button can act on it.
			if (position > -1) {
				new SlideVerticalTask().execute();
			} else if (position == POSITION_DELETE) {
				m_LastView = null;
				setAniState(false);
			} else {
				setAniState(false);
			}
		}

	}

	private class SlideVerticalTask extends AsyncTask<Void, Integer, Integer> {
		private ViewGroup vgp;
		private ViewGroup.LayoutParams gllp;

		@Override
		protected Integer doInBackground(Void... params) {
			// The parent's height is animated, not the row's, going from the row's full height
			// down to 0 in 5 px steps.
			vgp = (ViewGroup) m_LastView.getParent();
			gllp = vgp.getLayoutParams();
			gllp.height = getRealHeight(m_LastView);
			int height = gllp.height;
			while (true) {
				height -= m_MovePx;
				if (height <= 0) {
					height = 0;
					break;
				}
				publishProgress(height);
				sleep();
			}
			publishProgress(height);
			sleep();
			return height;
		}

		@Override
		protected void onProgressUpdate(Integer... values) {
			gllp.height = values[0];
			vgp.setLayoutParams(gllp);
		}

		@Override
		protected void onPostExecute(Integer result) {
			// Called on the UI thread once the collapse has finished, before m_LastView is cleared
			// and the lock released.
			onRemove();
			m_LastView = null;
			setAniState(false);
		}

	}
}
