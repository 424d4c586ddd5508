/*
 * A page view for a cartoon reader that draws its bitmap itself and supports pinch zoom, drag,
 * fling and double-tap zoom, with a danmu layer drawn on top. Touch input updates a ScaleScroller,
 * which holds the scale and the pan (the image centre's offset from the view centre), either at
 * once or as a timed animation. computeScroll steps any running animation, and onDraw rebuilds
 * displayRect from the scroller and copies only the visible part of the bitmap. A scroller scale
 * of 0 means the image is not fitted yet, so the next draw sets it to view width divided by image
 * width. While the image overflows the view, parent interception is blocked, so the surrounding
 * list only scrolls when the image cannot move further.
 */
package com.torbedor.iReader.cartoon.view;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.os.Build;
import android.support.annotation.Px;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.animation.AnimationUtils;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.Interpolator;
import android.view.animation.OvershootInterpolator;
import android.widget.ImageView;

import com.vellelor.xincao.midu.R;
import com.torbedor.iReader.cartoon.CartoonHelper;
import com.torbedor.iReader.cartoon.ui.CartoonClickDetector;
import com.torbedor.iReader.read.Config.ConfigMgr;

import app.danmu.manager.DanmuPathManager;
import app.danmu.ui.DanmuUtils;

public class ZoomImageView extends ImageView implements OnDoubleClickListener {
	/**
	 * Touch states: STATE_PRESSED is one finger down inside the slop, STATE_DRAG is after the slop
	 * is crossed or after the second finger lifts, and STATE_POINTER is a two-finger pinch; the
	 * move handler does nothing in STATE_RESERVED.
	 */
	private static final int STATE_NONE = 0;
	private static final int STATE_PRESSED = 1;
	private static final int STATE_RESERVED = 2;
	private static final int STATE_DRAG = 3;
	private static final int STATE_POINTER = 4;
	/**
	 * Double-tap zoom target, as a multiple of the fit-to-width scale (not an absolute scale).
	 */
	private static final float DOUBLE_TAP_ZOOM_SCALE = 1.5f;
	private int touchSlop;
	private VelocityTracker velocityTracker;
	/**
	 * 图片在屏幕显示区域大于View宽高时是否手指可以任意方向拖动
	 */
	private boolean freeDrag;
	/**
	 * Bitmap size in pixels; it keeps the previous values when a null bitmap is set.
	 */
	private int imageWidth;
	private int imageHeight;
	private Bitmap bitmap;
	/**
	 * Width of the grandparent view, set in onLayout; parentHeight is this view's height scaled to
	 * that width, and the danmu layer is laid out in this space.
	 */
	private int parentWidth;

	private int parentHeight;

	private int viewWidth;
	private int viewHeight;
	/**
	 * Upper zoom limit as a multiple of the fit scale; fling enforces it when a gesture ends, so a
	 * pinch can exceed it until then.
	 */
	private float maxScale = 3.0f;
	/**
	 * Height of the danmu band: the top offset plus six rows of path height and interval.
	 */
	private int danmuBottomOffset = DanmuUtils.TOP_OFFSET + (DanmuUtils.PATH_HEIGHT + DanmuUtils.PATH_INTERVAL) * 6;
	public ZoomImageView(Context context ) {
		super(context);
		init();

	}

	public ZoomImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	public ZoomImageView(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
		init();
	}
	
	/**
	 * The click detector gets the system touch slop, double-tap timeout and double-tap slop, and
	 * reports double taps back to onDoubleClick.
	 */
	private void init() {
		touchSlop = ViewConfiguration.get(getContext()).getScaledTouchSlop();
		gestureHelper = new CartoonClickDetector(touchSlop, ViewConfiguration.getDoubleTapTimeout(), ViewConfiguration.get(getContext()).getScaledDoubleTapSlop());
		gestureHelper.setDoubleClickListener(this);

	}
	@Override
	protected void onConfigurationChanged(Configuration newConfig) {
		// Zeroing the scale makes the next onDraw refit the image to the new width.
		scroller.reset();
		super.onConfigurationChanged(newConfig);
	}
	private int touchState = STATE_NONE;
	private boolean gestureEnabled = true;
	private Paint paint = new Paint(Paint.FILTER_BITMAP_FLAG);
	private Rect dstRect = new Rect();
	private Rect srcRect = new Rect();
	private int lastTouchX;
	private int lastTouchY;
	protected RectF displayRectF = new RectF();
	/**
	 * On-screen rectangle of the scaled and panned image, rebuilt by updateDisplayRect; touch
	 * handling reads whatever the last draw left here.
	 */
	private Rect displayRect = new Rect();
	/**
	 * A fling travels velocity × 0.2 × 0.8 pixels; for example, 2000 px/s moves 320 px.
	 */
	private float flingVelocityScale = 0.2f;
	private float flingDamping = 0.8f;
	private Interpolator decelerateInterpolator = new DecelerateInterpolator();
	private Interpolator overshootInterpolator = new OvershootInterpolator();
	private ScaleScroller scroller = new ScaleScroller(decelerateInterpolator);
	/**
	 * Captured on the second finger's down event; the pinch scale is pinchStartScale × current
	 * finger distance ÷ pinchStartDistance.
	 */
	private float pinchStartDistance;
	private float pinchStartScale;
	private int pinchCenterX;
	private int pinchCenterY;
	private CartoonClickDetector gestureHelper;

	/**
	 * Holds the current scale and pan and animates them from a start value by a delta over a
	 * duration, using a swappable interpolator. The owner must call computeOffset each frame to
	 * advance the values.
	 */
	private class ScaleScroller {
		private float scale;
		private float startScale;
		private int panX;
		private int panY;
		private int startPanX;
		private int startPanY;
		private float invDuration;
		private int duration;
		private long startTime;
		private float deltaScale;
		private float deltaPanX;
		private float deltaPanY;
		private Interpolator interpolator;

		private boolean finished = true;

		public ScaleScroller(Interpolator interpolator) {
			this.interpolator = interpolator;
		}

		/**
		 * Clears pan and sets scale to 0, which onDraw reads as "fit to width on next draw"; it
		 * does not touch the finished flag.
		 */
		public void reset() {
			panX = 0;
			panY = 0;
			scale = 0;
		}

		/**
		 * With duration 0 the deltas are added at once and any animation is ended. Otherwise the
		 * current values become the start, the deltas are stored, and the values move only as
		 * computeOffset runs.
		 */
		public void update(int dx, int dy, float ds, int duration) {
			if (duration == 0) {
				finished = true;
				panX += dx;
				panY += dy;
				scale += ds;
			} else {
				finished = false;
				this.duration = duration;
				startTime = AnimationUtils.currentAnimationTimeMillis();
				startPanX = panX;
				startPanY = panY;
				startScale = scale;
				deltaPanX = (float) dx;
				deltaPanY = (float) dy;
				deltaScale = ds;
				invDuration = 1.0f / this.duration;
			}
		}

		/**
		 * Returns false when idle; otherwise it moves pan and scale to the interpolated fraction
		 * of elapsed time, snaps to the exact end once the time is up, and returns true for that
		 * final frame too, so the caller redraws it.
		 */
		public boolean computeOffset() {
			if (finished)
				return false;

			int timePassed = (int) (AnimationUtils.currentAnimationTimeMillis() - startTime);

			if (timePassed < duration) {
				float interpolated = this.interpolator.getInterpolation(timePassed * invDuration);

				panX = startPanX + Math.round(deltaPanX * interpolated);
				panY = startPanY + Math.round(deltaPanY * interpolated);
				scale = startScale + deltaScale * interpolated;
			} else {
				// Casting instead of rounding, so the end value may differ by one pixel from the
				// last interpolated frame.
				panX = (int) (startPanX + deltaPanX);
				panY = (int) (startPanY + deltaPanY);
				scale = startScale + deltaScale;
				finished = true;
			}

			return true;
		}

		public final boolean isFinished() {
			return finished;
		}

		/**
		 * Stops where the values currently are; abort instead jumps to the animation's end values.
		 */
		public final void forceFinish() {
			finished = true;
		}

		public void abort() {
			panX = (int) (startPanX + deltaPanX);
			panY = (int) (startPanY + deltaPanY);
			scale = startScale + deltaScale;
			finished = true;
		}

		public void setPanX(int currPanX) {
			panX = currPanX;
		}

		public void setPanY(int currPanY) {
			panY = currPanY;
		}

		public void setScale(float currScale) {
			scale = currScale;
		}

		public int getPanX() {
			return panX;
		}

		public int getPanY() {
			return panY;
		}

		public float getScale() {
			return scale;
		}

		public void setInterpolator(Interpolator interpolating) {
			interpolator = interpolating;
		}
	}

	@Override
	public void setImageBitmap(Bitmap bitmap) {
		this.bitmap = bitmap;
		if (this.bitmap != null) {
			imageWidth = bitmap.getWidth();
			imageHeight = bitmap.getHeight();
		}
		if (!gestureEnabled) {
			super.setImageBitmap(bitmap);
		} else {
			setBackgroundResource(R.color.cartoon_page_bg);
			scroller.reset();
			invalidate();
		}
	}

	/**
	 * Empty override: layout requests made through this view do nothing, including the one in
	 * onConfigChanged.
	 */
	@SuppressLint("MissingSuperCall")
	@Override
	public void requestLayout() {
	}

	@Override
	protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
		super.onLayout(changed, left, top, right, bottom);
		// Skips the update before the view has a width, so viewWidth stays non-zero for the
		// divisions below.
		if (getWidth() == 0) return;
		viewWidth = getWidth();
		viewHeight = getHeight();
		if (getParent() != null && getParent().getParent() != null) {
			if (viewWidth != 0) {
				parentWidth = ((View) getParent().getParent()).getWidth();
				// Keeps the view's aspect ratio: a 400×600 view in an 800-wide grandparent gives
				// parentHeight 600 × 800 / 400 = 1200.
				parentHeight = viewHeight * parentWidth / viewWidth;
			}
		}
		// Inside CartoonListView the danmu layer covers the full parent area from the top, so its
		// image-based position is marked unset.
		if (getParent() != null && getParent().getParent() instanceof CartoonListView) {
			if (danmuController != null) {
				if (danmuController.getWidth() != parentWidth || danmuController.getTop() != 0) {
					danmuController.onLayout(0, 0, parentWidth, parentHeight);
				}
			}
			danmuPositionSet = false;
		}
	}

	@Override
	public void scrollBy(@Px int x, @Px int y) {
		super.scrollBy(x, y);
	}

	@Override
	protected void onScrollChanged(int l, int t, int oldl, int oldt) {
		super.onScrollChanged(l, t, oldl, oldt);

	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		// The detector needs the view size to decide where taps land.
		gestureHelper.initReadMode(w, h);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (!gestureEnabled) {

			return false;
		}
		// The detector sees every event, even before a bitmap exists; its result decides whether
		// ACTION_DOWN stops a running animation.
		boolean changeScrollY = gestureHelper.onTouchEvent(event);
		if (bitmap == null) return true;
		switch (event.getAction() & MotionEvent.ACTION_MASK) {
		case MotionEvent.ACTION_DOWN: {
			touchState = STATE_PRESSED;
			lastTouchX = (int) event.getX();
			lastTouchY = (int) event.getY();
			if (!changeScrollY) {
				scroller.forceFinish();

			}
			// A new tracker is started on each down and recycled on up or cancel.
			velocityTracker = VelocityTracker.obtain();
			velocityTracker.addMovement(event);
			// An image that overflows the view keeps the parent from intercepting, so the drag
			// moves the image first.
			if (!(displayRect.left >= 0 && displayRect.right <= getWidth() && displayRect.top >= 0 && displayRect.bottom <= getHeight())) {
				// 图像大小不能完成显示在View的大小内，父view不能拦截事件
				getParent().requestDisallowInterceptTouchEvent(true);
			}
			break;
		}
		case MotionEvent.ACTION_CANCEL:
		case MotionEvent.ACTION_UP: {
			touchState = STATE_NONE;
			//当手指抬起时，全面考虑，让父view可以继续拦截事件
			getParent().requestDisallowInterceptTouchEvent(false);
			// Release fling: the velocity is measured in px/s, then fling settles scale and edges
			// or throws the image.
			if (velocityTracker != null) {
				velocityTracker.addMovement(event);
				velocityTracker.computeCurrentVelocity(1000 /* px / sec */);
				float velocityX = velocityTracker.getXVelocity();
				float velocityY = velocityTracker.getYVelocity();
				fling(velocityX, velocityY);
				velocityTracker.recycle();
				velocityTracker = null;

			}
			break;
		}
		case MotionEvent.ACTION_MOVE: {
			int x = (int) event.getX();
			int y = (int) event.getY();
			switch (touchState) {
			case STATE_PRESSED:
				// dx and dy are reused here as the slop band around the down point: x must leave
				// [lastTouchX − slop, lastTouchX + slop], and likewise for y.
				int dx = lastTouchX - touchSlop;
				int dy = lastTouchX + touchSlop;
				if (x < dx || x > dy) {
					// 手指在屏幕水平移动的距离大于touchSlop
					touchState = STATE_DRAG;
				}
				dx = lastTouchY - touchSlop;
				dy = lastTouchY + touchSlop;
				if (y < dx || y > dy) {
					// 手指在屏幕垂直移动的距离大于touchSlop
					touchState = STATE_DRAG;
				}
				break;
			case STATE_POINTER:
				int ptrCount = event.getPointerCount();
				if (ptrCount > 1) {
					int ptrx = (int) event.getX(1);
					int ptry = (int) event.getY(1);
					// Distance between the first two pointers sets the new scale; for example,
					// fingers that move from 100 px apart to 200 px apart double pinchStartScale.
					int distX = ptrx - x;
					int distY = ptry - y;
					float dst = (float) Math.sqrt(distX * distX + distY * distY);
					float currScale = scroller.getScale();
					float newScale = pinchStartScale * dst / pinchStartDistance;
					// Shifts the image so the pinch centre stays fixed. At scale 1→2, with the
					// image centre at 200 and the pinch at 100, dpx = 100; the centre moves to
					// 300, and the point 100 px left of it ends up 200 px left of it, which is
					// still 100.
					float dpx = (newScale / currScale - 1.0f) * (displayRect.centerX() - pinchCenterX);
					float dpy = (newScale / currScale - 1.0f) * (displayRect.centerY() - pinchCenterY);

					scroller.update((int) dpx, (int) dpy, newScale - currScale, 0);
					invalidate();
				}
				break;
			case STATE_RESERVED:
				break;
			case STATE_DRAG:
				// Moves that arrive while an animation runs are ignored, and lastTouch is left
				// unchanged for them.
				int dragDx = x - lastTouchX;
				int dragDy = y - lastTouchY;
				if (scroller.isFinished()) {
					// When the image cannot move this way, the parent may intercept and returning
					// false ends handling of this event, letting the list take over the scroll.
					if (!isDragAllowed(dragDx, dragDy)) {// 图片大小在拖动范围内
						getParent().requestDisallowInterceptTouchEvent(false);
						return false;
					}
					// With freeDrag false the drag is clamped. A short image is re-centred, and a
					// tall one cannot expose a gap. For example, with top = −30 and dragDy = 50,
					// dragDy becomes 30, so top lands at 0.
					if (!freeDrag) {
						if (displayRect.height() < viewHeight) {
							// 图片高度小于View高度时垂直居中
							dragDy = viewHeight / 2 - displayRect.centerY();
						} else {
							if (displayRect.top + dragDy > 0) {
								// 顶部将空白
								dragDy = -displayRect.top;
							}
							if (displayRect.bottom + dragDy < viewHeight) {
								// 底部将空白
								dragDy = viewHeight - displayRect.bottom;
							}
						}
						if (displayRect.width() < viewWidth) {
							// 图片宽度小于View宽度时水平居中
							dragDx = viewWidth / 2 - displayRect.centerX();
						} else {
							if (displayRect.left + dragDx > 0) {
								// 左边将空白
								dragDx = -displayRect.left;
							}
							if (displayRect.right + dragDx < viewWidth) {
								// 右边将空白
								dragDx = viewWidth - displayRect.right;
							}
						}
					}
					// The clamped drag is applied at once, with no animation.
					scroller.update(dragDx, dragDy, 0, 0);
					lastTouchX = x;
					lastTouchY = y;
					if (velocityTracker != null) {

						velocityTracker.addMovement(event);
					}
					invalidate();
				}

			}
			break;
		}
		case MotionEvent.ACTION_POINTER_DOWN: {
			// The pinch start distance, centre and scale are taken from pointers 0 and 1 only.
			touchState = STATE_POINTER;
			getParent().requestDisallowInterceptTouchEvent(true);

			lastTouchX = (int) event.getX();
			lastTouchY = (int) event.getY();
			int ptrx = (int) event.getX(1);
			int ptry = (int) event.getY(1);
			pinchCenterX = (lastTouchX + ptrx) / 2;
			pinchCenterY = (lastTouchY + ptry) / 2;
			int dpx = ptrx - lastTouchX;
			int dpy = ptry - lastTouchY;
			pinchStartDistance = (float) Math.sqrt(dpx * dpx + dpy * dpy);
			pinchStartScale = scroller.getScale();
			break;
		}
		case MotionEvent.ACTION_POINTER_UP:
			// If pointer 0 lifts, the drag continues from pointer 1's position, so the image does
			// not jump to the lifted finger.
			switch ((event.getAction() & MotionEvent.ACTION_POINTER_INDEX_MASK) >> MotionEvent.ACTION_POINTER_INDEX_SHIFT) {
			case 0:
				lastTouchX = (int) event.getX(1);
				lastTouchY = (int) event.getY(1);
				break;
			case 1:
				lastTouchX = (int) event.getX();
				lastTouchY = (int) event.getY();
				break;
			}
			// Zero velocity: this only pulls the scale back into [fit, maxScale × fit] or pulls
			// edges back inside the view.
			this.fling(0, 0);
			touchState = STATE_DRAG;
			break;

		}

		return true;
	}

	private boolean paused;

	public void updatePauseState(boolean isFling, boolean isPaused) {
		// A danmu redraw happens only when the combined fling-or-paused flag changes.
		boolean newPauseState = (isFling || isPaused);
		if (paused != newPauseState) {
			paused = newPauseState;
			invalidateDanmu();
		}

	}

	private boolean visibleOnScreen = true;

	public void setDanmuVisibility(int visibility) {
		if (danmuController != null && danmuVisibility != visibility) {
			danmuVisibility = visibility;
			danmuController.setVisibility(visibility);
			invalidateDanmu();
		}
	}

	public void updateVisibleOnScreen(boolean isVisble) {
		// Unlike updatePauseState, this redraws danmu on every call while not paused, even when
		// visibility is unchanged.
		if (visibleOnScreen != isVisble) {
			visibleOnScreen = isVisble;
		}
		if (!paused) {
			invalidateDanmu();
		}
	}


	public Bitmap getBitmap() {
		return bitmap;
	}

	/**
	 * Animates over 400 ms either back to fit scale, centred, or to 1.5 × fit around pinchCenter.
	 * It does nothing while another animation runs, or when the target matches neither case.
	 */
	private void animateScale(float pScale) {
		if (!scroller.isFinished() || bitmap == null) return;
		updateDisplayRect();
		scroller.setInterpolator(decelerateInterpolator);
		int dx = 0;
		int dy = 0;
		float ds = 0;
		int st = 400;
		float fitScale = (float) viewWidth / imageWidth;
		float maxScale = DOUBLE_TAP_ZOOM_SCALE * fitScale;
		float currScale = scroller.getScale();
		if (pScale == fitScale && currScale != fitScale) {
			ds = fitScale - currScale;
			dx = viewWidth / 2 - displayRect.centerX();
			dy = viewHeight / 2 - displayRect.centerY();
		} else if (pScale == DOUBLE_TAP_ZOOM_SCALE) {
			ds = maxScale - currScale;
			// Same pivot rule as pinching. With fit 0.5, current 0.5 and target 0.75, a pivot at
			// 100 and the centre at 200 gives dx = (1 − 1.5) × (100 − 200) = 50.
			dx = (int) ((1.0f - maxScale / currScale) * (pinchCenterX - displayRect.centerX()));
			dy = (int) ((1.0f - maxScale / currScale) * (pinchCenterY - displayRect.centerY()));
		}
		if (dx != 0 || dy != 0 || ds != 0) {
			scroller.update(dx, dy, ds, st);
			invalidate();
		}
	}

	/**
	 * 拖动是否可以被允许：图片未完全显示在View内，且沿拖动方向还有未显示的部分
	 */
	private boolean isDragAllowed(int dx, int dy) {
		// An image fully inside the view never drags, which leaves the gesture to the parent.
		if ((displayRect.left >= 0 && displayRect.right <= getWidth() && displayRect.top >= 0 && displayRect.bottom <= getHeight()))  return false;

		boolean horizontalBlocked = (dx > 0 && displayRect.left >= 0) || (dx < 0 && displayRect.right <= viewWidth);
		// The horizontal component wins unless dy exceeds twice dx; for example, dx = 10 and dy =
		// 15 counts as horizontal because 20 ≥ 15. A vertical move is allowed if the image is
		// hidden in that direction or is not blocked horizontally.
		if (Math.abs(dx) * 2 >= Math.abs(dy)) {
			return !horizontalBlocked;
		} else if (dy > 0) {
			return displayRect.top < 0 || !horizontalBlocked;
		} else {
			return displayRect.bottom > getHeight() || !horizontalBlocked;
		}
	}

	/**
	 * Called on finger release. It snaps the scale back inside [fit, maxScale × fit] or throws the
	 * image by velocity, stopping at the edges.
	 */
	private void fling(float vx, float vy) {
		if (!scroller.isFinished() || bitmap == null) {
			return;
		}
		updateDisplayRect();
		scroller.setInterpolator(decelerateInterpolator);
		int dx = 0;
		int dy = 0;
		float ds = 0;
		int st = 400;
		float minScale = (float) viewWidth / imageWidth;
		float maxScale = this.maxScale * minScale;

		float currScale = scroller.getScale();
		if (currScale < minScale) {
			ds = minScale - currScale;
			dx = viewWidth / 2 - displayRect.centerX();
			dy = viewHeight / 2 - displayRect.centerY();
		} else if (currScale > maxScale) {
			ds = maxScale - currScale;
			dx = (int) ((1.0f - maxScale / currScale) * (pinchCenterX - displayRect.centerX()));
			dy = (int) ((1.0f - maxScale / currScale) * (pinchCenterY - displayRect.centerY()));
		} else {
			st = 400;
			int vtx = (int) vx;
			int vty = (int) vy;
			// Duration comes from dx alone: 1400 × atan(|dx| / 1000) / π, with a floor of 200 ms.
			// For example, dx = 320 gives about 138 ms, which is raised to 200 ms.
			dx = (int) (vtx * flingVelocityScale * flingDamping);
			dy = (int) (vty * flingVelocityScale * flingDamping);
			st = (int) (1400.0f * (float) Math.atan(Math.abs(dx * 0.001)) / 3.1415925f);
			if (st < 200) {
				st = 200;
			}
			int overshootTime = 400;
			// An existing gap slides back with the decelerate interpolator. A throw that would
			// cross an edge stops at the edge with the overshoot interpolator, which runs past the
			// edge and settles back. Both take 400 ms.
			if (displayRect.left > 0) {
				dx = -displayRect.left;
				st = overshootTime;
			} else if (displayRect.left <= 0 && (displayRect.left + dx) > 0) {
				dx = -displayRect.left;
				scroller.setInterpolator(overshootInterpolator);
				st = overshootTime;
			} else if (displayRect.right >= viewWidth && (displayRect.right + dx) < viewWidth) {
				dx = viewWidth - displayRect.right;
				scroller.setInterpolator(overshootInterpolator);
				st = overshootTime;
			} else if (displayRect.right < viewWidth) {
				dx = viewWidth - displayRect.right;
				st = overshootTime;
			}
			// An image shorter than the view is centred vertically, whatever the velocity.
			if (displayRect.height() < viewHeight) {//图片高度在屏幕内
				dy = viewHeight / 2 - (displayRect.height() / 2) - displayRect.top;
				st = overshootTime;
			} else if (displayRect.top > 0) {
				dy = -displayRect.top;
				st = overshootTime;
			} else if (displayRect.top <= 0 && (displayRect.top + dy) > 0) {
				dy = -displayRect.top;
				scroller.setInterpolator(overshootInterpolator);
				st = overshootTime;
			} else if (displayRect.bottom >= viewHeight && (displayRect.bottom + dy) < viewHeight) {
				dy = viewHeight - displayRect.bottom;
				scroller.setInterpolator(overshootInterpolator);
				st = overshootTime;
			} else if (displayRect.bottom < viewHeight) {
				dy = viewHeight - displayRect.bottom;
				st = overshootTime;
			}
		}
		if (dx != 0 || dy != 0 || ds != 0) {
			scroller.update(dx, dy, ds, st);
			invalidate();
		}
	}

	private void updateDisplayRect() {
		// Scale the full image, centre it in the view, then add the pan. For example, an 800×1200
		// image at 0.5 in a 400×600 view sits at (0,0)–(400,600); pan (−50,0) moves left to −50.
		displayRect.set(0, 0, imageWidth, imageHeight);
		scale(displayRect, scroller.getScale());
		displayRect.offset(viewWidth / 2 - displayRect.centerX(), viewHeight / 2 - displayRect.centerY());
		displayRect.offset(scroller.getPanX(), scroller.getPanY());
		displayRectF.set(0, 0, imageWidth, imageHeight);
		scale(displayRectF, scroller.getScale());
		displayRectF.offset(viewWidth / 2 - displayRectF.centerX(), viewHeight / 2 - displayRectF.centerY());
		displayRectF.offset(scroller.getPanX(), scroller.getPanY());

	}

	@Override
	public void computeScroll() {
		// Called during drawing; keeps requesting frames until the scroller reports its last
		// frame.
		if (scroller.computeOffset()) {
			invalidate();
		}
	}

	@Override
	protected void onDraw(Canvas canvas) {
		// Fallback: ImageView draws the bitmap normally, with the danmu layer still on top.
		if (!gestureEnabled || bitmap == null) {

			super.onDraw(canvas);
			drawDanmu(canvas);

			return;
		}

		if (bitmap != null) {

			if (viewWidth == 0 || viewHeight == 0) {
				return;
			}

			// First draw after a reset or a new bitmap: fit the image to the view width.
			if (scroller.getScale() == 0) {
				scroller.setScale((float) viewWidth / imageWidth);
			}
			updateDisplayRect();

			// dst is the visible screen span, and src is the same span in scaled image
			// coordinates, divided by the scale afterwards. At scale 2 with an 800-wide image
			// (1600 shown) and left = −600 in a 400 view, src is 600..1000, which becomes 300..500
			// bitmap pixels, and dst is 0..400.
			if (displayRect.left > 0) {//左边出现空白
				srcRect.right = Math.min(viewWidth - displayRect.left, displayRect.width());
				srcRect.left = 0;
				dstRect.left = displayRect.left;
				dstRect.right = Math.min(viewWidth, displayRect.right);

			} else {
				srcRect.right = -displayRect.left + Math.min(viewWidth, displayRect.right);
				srcRect.left = -displayRect.left;
				dstRect.left = 0;
				dstRect.right = Math.min(viewWidth, displayRect.right);
			}

			if (displayRect.top > 0) {//顶部出现空白
				srcRect.top = 0;
				srcRect.bottom = Math.min(viewHeight - displayRect.top, displayRect.height());
				dstRect.top = displayRect.top;
				dstRect.bottom = Math.min(viewHeight, displayRect.bottom);

			} else {
				srcRect.top = -displayRect.top;
				srcRect.bottom = -displayRect.top + Math.min(viewHeight, displayRect.bottom);
				dstRect.top = 0;
				dstRect.bottom = Math.min(viewHeight, displayRect.bottom);
			}

			// Converts src from displayed pixels to bitmap pixels; scale() rounds each edge.
			scale(srcRect, 1.0f / scroller.getScale());

			canvas.drawBitmap(bitmap, srcRect, dstRect, paint);
		}
		drawDanmu(canvas);

	}

	private void drawDanmu(Canvas canvas) {
		// The controller is rebound on every draw. Inside CartoonListView it covers the whole
		// parent area. Elsewhere it is placed over the drawn image rows once per attach, or over
		// the full view height while dstRect is still empty.
		if (danmuController != null && bitmap != null) {
			danmuController.bindView(this);
			if (danmuController != null && parentWidth != 0 && parentHeight != 0) {
				//弹幕在Listview里面
				if (getParent() != null && getParent().getParent() instanceof CartoonListView) {
					if (danmuController.getWidth() != parentWidth || danmuController.getTop() != 0) {
						danmuController.onLayout(0, 0, parentWidth, parentHeight);
					}
					danmuPositionSet = false;

				} else {
					//第一次进入，设置尺寸
					if (danmuController.getWidth() != parentWidth
							|| (danmuController.getTop() != dstRect.top && !danmuPositionSet)) {
						if (dstRect.height() != 0) {//第一次dstRect.height()为0
							danmuController.onLayout(0, dstRect.top, parentWidth, dstRect.bottom);
							danmuPositionSet = true;
						} else {
							danmuController.onLayout(0, 0, parentWidth, viewHeight);
						}
					}
				}
			}

			// When danmu is turned off in the read config, resources are released instead of
			// drawn. Otherwise the layer runs only while not paused and visible.
			if(ConfigMgr.getInstance().getReadConfig().isCartoonDanmuOpened()){
				if(!paused && visibleOnScreen){
					danmuController.resume();
				}else{
					danmuController.pause();
				}
				canvas.save();
				// In ImageView mode the danmu, laid out in parent-sized coordinates, is scaled
				// down by view size ÷ parent size so it fits this view.
				if(imageWidth > 0&& !gestureEnabled && parentWidth !=0 && parentHeight != 0){
					float tempZoomFactorW = (1.0f* viewWidth) / parentWidth;
					float tempZoomFactorH = (1.0f* viewHeight) / parentHeight;
					canvas.scale(tempZoomFactorW, tempZoomFactorH, 0, 0);
				}
				danmuController.onDraw(canvas);
				canvas.restore();
			}else{
				danmuController.releaseResource();
			}
		}

	}
	private DanmuPathManager danmuController;
	private boolean danmuPositionSet;
	public void bindDanmuController(DanmuPathManager danmuController) {
		// Only a different controller is bound, which triggers a redraw.
		if (this.danmuController != danmuController) {
			this.danmuController = danmuController;
			this.danmuController.bindView(this);
			invalidate();
		}
	}

	/**
	 * 弹幕的可见行，隐藏或者取消隐藏对应的
	 */
	private int danmuVisibility = 0;

	/**
	 * Rounds each edge to the nearest integer by adding 0.5 and truncating, so negative edges
	 * round toward zero instead; a scale of 1 leaves the rectangle untouched.
	 */
	public void scale(Rect rect, float scale) {
		if (scale != 1) {
			rect.left = (int) (rect.left * scale + 0.5f);
			rect.top = (int) (rect.top * scale + 0.5f);
			rect.right = (int) (rect.right * scale + 0.5f);
			rect.bottom = (int) (rect.bottom * scale + 0.5f);
		}
	}

	public void scale(RectF rect, float scale) {
		if (scale != 1) {
			rect.left *= scale;
			rect.top *= scale;
			rect.right *= scale;
			rect.bottom *= scale;
		}
	}

	public void setGestureEnable(boolean gustureEnable) {
		this.gestureEnabled = gustureEnable;
	}

	public boolean isGestureEnable() {
		return this.gestureEnabled;
	}

	/**
	 * The first double tap away from fit scale returns to fit; a double tap at fit scale zooms to
	 * 1.5 × fit around the tap point. Nothing happens unless gestures are on, a bitmap is set, and
	 * CartoonHelper.isDoubleClickZoomable() returns true.
	 */
	@Override
	public void onDoubleClick(int piovtX, int piovtY) {
		if (gestureEnabled && bitmap != null && CartoonHelper.isDoubleClickZoomable()) {
			pinchCenterX = piovtX;
			pinchCenterY = piovtY;
			float orgainScale = (float) viewWidth / imageWidth;
			if (scroller.getScale() != orgainScale) {
				animateScale(orgainScale);
			} else {
				animateScale(DOUBLE_TAP_ZOOM_SCALE);
			}
		}
	}

	/**
	 * Both of these apply at once with no animation and no limits; the limits are enforced only by
	 * the next fling.
	 */
	public void setScale(float scale) {
		scroller.setScale(scale);
		invalidate();
	}

	public void scroll(int dx, int dy) {
		scroller.update(dx, dy, 0, 0);
		invalidate();
	}

	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();
		danmuPositionSet = false;
	}

	@Override
	protected void onDetachedFromWindow() {
		super.onDetachedFromWindow();
		danmuPositionSet = false;
	}

	/**
	 * Used as a multiple of the fit scale in fling, not as an absolute scale.
	 */
	public void setMaxScale(float maxScale) {
		this.maxScale = maxScale;
	}

	public boolean isVisible() {
		return this.visibleOnScreen;
	}


	/**
	 * When the view is as wide as the parent, only the danmu band height is returned; otherwise
	 * the whole measured height is.
	 */
	public int getDanmuRectBottom() {
		return getMeasuredWidth() == parentWidth ? danmuBottomOffset : getMeasuredHeight();
	}

	/**
	 * Redraws only the danmu band, starting at the image's top row; on API 16 and above the redraw
	 * waits for the next animation frame.
	 */
	public void invalidateDanmu() {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
			postInvalidateOnAnimation(0, dstRect.top, getWidth(), dstRect.top + getDanmuRectBottom());
		} else {
			invalidate(0, dstRect.top, getWidth(), dstRect.top + getDanmuRectBottom());
		}

	}

	/**
	 * Releases the danmu resources and forces the layer to be repositioned on the next draw.
	 */
	public void detach() {
		if (danmuController != null) {
			danmuController.releaseResource();
		}
		danmuPositionSet = false;
	}

	public void onConfigChanged() {
		// Clearing these makes the next draw reposition the danmu layer and resume it if it is
		// visible.
		danmuPositionSet = false;
		paused = false;
		requestLayout();


	}
}
