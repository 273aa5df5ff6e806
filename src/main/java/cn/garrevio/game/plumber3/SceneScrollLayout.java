/*
 * Lays out its children side by side, each measured to this view's full size, and scrolls between
 * them. onInterceptTouchEvent takes a gesture only once a horizontal drag passes touch slop.
 * onTouchEvent then follows the finger and, on release, picks a page by velocity or by nearest
 * position. snapToScreen starts the Scroller, and mSettle steps the scroll once per frame.
 * mCurScreen is shared by all these paths, and the listener hears only actual page changes.
 */
package cn.garrevio.game.plumber3;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.Scroller;

/**
 * 横向分页布局：子视图并排摆放，每个占一页（本布局的宽度）。横向拖动翻页，松手后停在最近的一页，
 * 快速滑动则翻到上一页或下一页。没有拖动的点击仍交给子视图（场景按钮、关卡格子）。
 */
public class SceneScrollLayout extends ViewGroup {

	private static final int TOUCH_STATE_REST = 0;
	private static final int TOUCH_STATE_SCROLLING = 1;
	/** 快速滑动的最小速度（像素/秒） */
	private static final int SNAP_VELOCITY = 600;

	private Scroller mScroller;
	private VelocityTracker mVelocityTracker;
	private OnItemSelectedListener mListener;
	private int mCurScreen;// 当前页码
	private int mTouchState = TOUCH_STATE_REST;
	private int mTouchSlop;
	private float mLastMotionX;
	private float mLastMotionY;

	public SceneScrollLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
		mScroller = new Scroller(context);
		mTouchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		// 每页与本布局同宽同高
		int w = MeasureSpec.makeMeasureSpec(getMeasuredWidth(), MeasureSpec.EXACTLY);
		int h = MeasureSpec.makeMeasureSpec(getMeasuredHeight(), MeasureSpec.EXACTLY);
		for (int i = 0; i < getChildCount(); i++) {
			getChildAt(i).measure(w, h);
		}
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		int childLeft = 0;
		for (int i = 0; i < getChildCount(); i++) {
			View child = getChildAt(i);
			if (child.getVisibility() != View.GONE) {
				// Pages start at x = 0, width, 2 * width and so on. GONE children get no slot.
				child.layout(childLeft, 0, childLeft + child.getMeasuredWidth(), child.getMeasuredHeight());
				childLeft += child.getMeasuredWidth();
			}
		}
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		// setCurScreen 可能在布局之前调用，宽度确定后再对准当前页
		mScroller.forceFinished(true);
		scrollTo(mCurScreen * w, 0);
	}

	/**
	 * 立即显示第 i 页，不做动画。
	 */
	public void setCurScreen(int i) {
		mScroller.forceFinished(true);
		// The clamp keeps the page in range: with 3 children, 5 shows page 2 and -1 shows page 0.
		// No listener is called. Before layout, getWidth() is 0, so onSizeChanged redoes the
		// scroll.
		mCurScreen = Math.max(0, Math.min(i, getChildCount() - 1));
		scrollTo(mCurScreen * getWidth(), 0);
	}

	public void setOnItemSelectedListener(OnItemSelectedListener l) {
		mListener = l;
	}

	/**
	 * 停在离当前位置最近的一页。
	 */
	private void snapToDestination() {
		int width = getWidth();
		// Adding half a width rounds to the nearest page: with width 800 and scrollX 1250, (1250 +
		// 400) / 800 = 2. Without the zero check, a view that has not been laid out would divide
		// by zero.
		snapToScreen(width == 0 ? mCurScreen : (getScrollX() + width / 2) / width);
	}

	/**
	 * 滚动到第 whichScreen 页；页码变了就通知监听者。
	 */
	private void snapToScreen(int whichScreen) {
		whichScreen = Math.max(0, Math.min(whichScreen, getChildCount() - 1));
		int delta = whichScreen * getWidth() - getScrollX();
		// The duration is twice the distance in milliseconds, so a 400 px move takes 800 ms.
		mScroller.startScroll(getScrollX(), 0, delta, 0, Math.abs(delta) * 2);
		// Removing any pending mSettle before posting keeps a single settle loop running when
		// snaps come one after another.
		removeCallbacks(mSettle);
		post(mSettle);
		if (whichScreen != mCurScreen) {
			mCurScreen = whichScreen;
			if (mListener != null) {
				mListener.onItemSelected(mCurScreen);
			}
		}
	}

	/**
	 * 每 16 毫秒一帧，滚到 Scroller 算出的位置，直到停下。
	 */
	private final Runnable mSettle = new Runnable() {
		@Override
		public void run() {
			// computeScrollOffset returns false once the scroll ends or is force-finished, which
			// stops the loop. forceFinished in setCurScreen, onSizeChanged and ACTION_DOWN ends it
			// this way.
			if (mScroller.computeScrollOffset()) {
				scrollTo(mScroller.getCurrX(), 0);
				postDelayed(this, 16);
			}
		}
	};

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		int action = ev.getActionMasked();
		// Once scrolling has started, every move is taken at once without checking the slop again.
		if (action == MotionEvent.ACTION_MOVE && mTouchState != TOUCH_STATE_REST) {
			return true;
		}
		float x = ev.getX();
		float y = ev.getY();
		switch (action) {
		case MotionEvent.ACTION_DOWN:
			mLastMotionX = x;
			mLastMotionY = y;
			// 还在滚动时按下，由本布局接手
			mTouchState = mScroller.isFinished() ? TOUCH_STATE_REST : TOUCH_STATE_SCROLLING;
			break;
		case MotionEvent.ACTION_MOVE:
			// 只有横向拖动超过 touch slop 才截获，点击仍交给子视图
			float dx = Math.abs(x - mLastMotionX);
			// Example with a slop of 16: a move 20 px across and 5 down is taken, while 20 across
			// and 30 down stays with the child.
			if (dx > mTouchSlop && dx > Math.abs(y - mLastMotionY)) {
				mTouchState = TOUCH_STATE_SCROLLING;
				// Resetting the start point here means the first scroll step counts only movement
				// made after the drag was taken, so the page does not jump by the slop.
				mLastMotionX = x;
			}
			break;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			mTouchState = TOUCH_STATE_REST;
			break;
		}
		return mTouchState != TOUCH_STATE_REST;
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (mVelocityTracker == null) {
			mVelocityTracker = VelocityTracker.obtain();
		}
		mVelocityTracker.addMovement(event);
		float x = event.getX();
		switch (event.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
			// 按下时停住正在进行的滚动，从当前位置接着拖
			mScroller.forceFinished(true);
			mLastMotionX = x;
			break;
		case MotionEvent.ACTION_MOVE:
			// The cast truncates toward zero. Moving from 100.0 to 97.4 gives 2, and mLastMotionX
			// becomes 98.0, keeping 0.6 px for the next move.
			int deltaX = (int) (mLastMotionX - x);
			mLastMotionX -= deltaX;// 留下不足一像素的零头
			scrollBy(deltaX, 0);
			break;
		case MotionEvent.ACTION_UP:
			// 1000 gives velocity in pixels per second, the unit of SNAP_VELOCITY.
			mVelocityTracker.computeCurrentVelocity(1000);
			int velocityX = (int) mVelocityTracker.getXVelocity();
			// A positive velocity means the finger moved right. A fast swipe past the first or
			// last page fails these bounds checks and falls back to nearest-page snapping.
			if (velocityX > SNAP_VELOCITY && mCurScreen > 0) {
				snapToScreen(mCurScreen - 1);// 快速右滑：上一页
			} else if (velocityX < -SNAP_VELOCITY && mCurScreen < getChildCount() - 1) {
				snapToScreen(mCurScreen + 1);// 快速左滑：下一页
			} else {
				snapToDestination();
			}
			// The tracker is recycled and nulled after each UP or CANCEL, so the next gesture
			// obtains a fresh one.
			endDrag();
			break;
		case MotionEvent.ACTION_CANCEL:
			snapToDestination();
			endDrag();
			break;
		}
		// Returning true keeps this layout receiving the rest of the gesture, including touches
		// that land on no child.
		return true;
	}

	private void endDrag() {
		mVelocityTracker.recycle();
		mVelocityTracker = null;
		mTouchState = TOUCH_STATE_REST;
	}
}
