/*
 * Turns raw touch events on the cartoon reader into single clicks, routed by screen region, and
 * double clicks reported to a listener. onTouchEvent counts taps whose downs fall within
 * doubleClickTimeout of each other with little movement. The up of a first tap that stayed within
 * touchSlop and ended before the long-press timeout posts a delayed region message through APP.
 * The next down removes that pending message. initReadMode must be given the view size before
 * clicks are routed, since the central read area is built from it.
 */
package com.torbedor.iReader.cartoon.ui;

import android.graphics.Rect;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.ViewConfiguration;

import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.cartoon.view.OnDoubleClickListener;

public class CartoonClickDetector {
	/**
	 * Single clicks wait this long so that a following down, which calls removeClick, can still
	 * cancel them when the tap turns into a double click.
	 */
	private static final long SINGLE_CLICK_DELAY = 150;
	private int viewWidth;
	private int viewHeight;
	/**
	 * Central rectangle set by initReadMode; taps inside it map to a different message value than
	 * taps outside.
	 */
	private Rect readArea;

	private int touchSlop;
	private long longPressTimeout;
	private long doubleClickTimeout;
	private int doubleClickRange;

	private int downX; // 按下时的位置X
	private int downY; // 按下时的位置Y
	private boolean tracking = false; // 是否执行单击
	private long lastDownTime; // 上次按下的时间
	private long lastUpTime; // 双击中第一次按下的时间

	private int firstX;// 第一次点击的x坐标
	private int firstY;// 第一次点击的Y坐标

	private int moveDistance;
	private int clickCount;
	private OnDoubleClickListener doubleClickListener;

	public CartoonClickDetector(int touchSlop, long doubleClickTimeOut, int doublerange) {
		this.touchSlop = touchSlop;
		this.longPressTimeout = ViewConfiguration.getLongPressTimeout();
		readArea = new Rect();
		this.doubleClickTimeout = doubleClickTimeOut;
		this.doubleClickRange = doublerange;
	}

	public void setDoubleClickListener(OnDoubleClickListener doubleClickListener) {
		this.doubleClickListener = doubleClickListener;
	}

	/**
	 * In portrait the area is the middle third across and the middle half down, e.g. 1080x1920
	 * gives left 360, right 720, top 480, bottom 1440. In landscape it is the middle half across,
	 * from a third of the height down to the bottom edge.
	 */
	public void initReadMode(int width, int height) {
		viewWidth = width;
		viewHeight = height;
		if (viewWidth < viewHeight) {
			readArea.left = viewWidth / 3;
			readArea.right = viewWidth - viewWidth / 3;
			readArea.top = viewHeight / 4;
			readArea.bottom = viewHeight - viewHeight / 4;
		} else {
			readArea.left = viewWidth / 4;
			readArea.right = viewWidth - viewWidth / 4;
			readArea.top = viewHeight / 3;
			readArea.bottom = viewHeight;
		}
	}

	public boolean onTouchEvent(MotionEvent ev) {

		int eventaction = ev.getAction();
		boolean result = false;

		switch (eventaction & MotionEvent.ACTION_MASK) {
		case MotionEvent.ACTION_DOWN:
			removeClick();
			downX = (int) ev.getX();
			downY = (int) ev.getY();
			tracking = true;
			long curTime = SystemClock.uptimeMillis();
			// A down counts as a follow-up tap only if it comes within doubleClickTimeout of the
			// previous down and the previous gesture moved no more than touchSlop; otherwise the
			// count restarts at 1.
			if (curTime - lastDownTime <= doubleClickTimeout && moveDistance <= touchSlop) {
				// When the count so far is even, this down opens a new pair, e.g. the third tap,
				// so its time and point become the first tap of the next double click.
				if (clickCount % 2 == 0) {
					lastUpTime = curTime;
					firstX = downX;
					firstY = downY;
				}
				clickCount++;
				// Only these follow-up downs make onTouchEvent return true.
				result = true;
			} else {
				lastUpTime = curTime;
				clickCount = 1;
				firstX = downX;
				firstY = downY;
			}
			lastDownTime = curTime;
			moveDistance = 0;
			break;
		case MotionEvent.ACTION_MOVE:
			// Keeps the largest distance from the down point seen during this gesture.
			moveDistance = Math.max(moveDistance, (int) Math.hypot(ev.getX() - downX, ev.getY() - downY));
			break;
		case MotionEvent.ACTION_CANCEL:
		case MotionEvent.ACTION_POINTER_DOWN:
			tracking = false;
			break;
		case MotionEvent.ACTION_UP:
			if (tracking) {

				int x = (int) ev.getX();
				int y = (int) ev.getY();
				// Movement past touchSlop drops this gesture from single-click handling.
				if (moveDistance > touchSlop) {
					tracking = false;
				}

				// Only the first tap of a sequence, released before the long-press timeout,
				// becomes a single click.
				if (tracking && (SystemClock.uptimeMillis() - lastDownTime) < longPressTimeout) {
					if (clickCount == 1)
						dispachClickAction(x, y);
				}

			}
			// The double-click check runs even when tracking was cleared; lastUpTime holds the
			// down time of the pair's first tap, and the count must be even.
			curTime = SystemClock.uptimeMillis();
			// 认为是双击，从down到up时间不大于双击事件的时间，并且up 和down的位置不应距离太大。
			if (curTime - lastUpTime < doubleClickTimeout && clickCount % 2 == 0) {
				int secondX = (int) ev.getX();
				int secondY = (int) ev.getY();
				// Both axes must differ by less than doubleClickRange from the first tap's down
				// point.
				if (Math.abs(firstX - secondX) < doubleClickRange && Math.abs(firstY - secondY) < doubleClickRange) {
					if (doubleClickListener != null) {
						doubleClickListener.onDoubleClick(secondX, secondY);
					}
				}
			}
			break;
		}
		return result;

	}

	/**
	 * Stops the current gesture's up from posting a single click; the double-click check still
	 * runs.
	 */
	public void cancleClick() {
		tracking = false;
	}

	public void removeClick() {
		APP.removeMessage(910021);
	}

	private void dispachClickAction(int x, int y) {

		int action;
		// In portrait, taps left of the area, or above it in the middle column, give one value,
		// taps inside give another, and taps to the right or below give the third.
		if (viewWidth < viewHeight) { // 竖屏
			if (readArea.contains(x, y))
				action = 910023;
			else if (x < readArea.left || (x < readArea.right && y < readArea.top))
				action = 910022;
			else
				action = 910024;

		} else { // 横屏
			// In landscape, outside the area only the vertical position decides: above its top
			// gives one value and anything else gives the other.
			if (readArea.contains(x, y))
				action = 910023;
			else if (y < readArea.top)
				action = 910022;
			else
				action = 910024;
		}
		APP.sendMessageDelay(910021, Integer.valueOf(action), SINGLE_CLICK_DELAY);
	}

}
