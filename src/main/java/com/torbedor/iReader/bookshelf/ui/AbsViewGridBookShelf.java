/*
 * An abstract GridView for a bookshelf that lets the user swipe across book covers to select
 * several at once, and that animates covers sliding when one is moved to a new slot. Each touch
 * reaches dispatchTouchEvent first. While drag selection is active and a horizontal drag happens
 * in edit mode, it finds the cover under the finger with getDragPosition and sets that cover's
 * selection through the IndexSelectable adapter, consuming the event. Other events go on to
 * onTouchEvent, which forwards them to a visible dragView, or records the pressed position and
 * defers to GridView. setAdapter must be given an IndexSelectable before drag selection can run,
 * and subclasses supply the item top offset and the counted child total.
 */
package com.torbedor.iReader.bookshelf.ui;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.Animation;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.PopupWindow;

import com.vellelor.xincao.midu.R;
import com.torbedor.iReader.Platform.Collection.behavior.BehaviorLogger;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.app.IreaderApplication;
import com.torbedor.iReader.app.ui.ActivityBase;
import com.torbedor.iReader.app.ui.IMenu;
import com.torbedor.iReader.bookshelf.item.BookHolder;
import com.torbedor.iReader.tools.LOG;
import com.torbedor.iReader.tools.Util;
import app.bookshelf.BookLongClickListener;
import app.bookshelf.VisibilityHolder;
import app.animation.AnimUtil;

import java.util.LinkedList;

public abstract class AbsViewGridBookShelf extends GridView
{
	/**
	 * Each constructor runs initView after super, so the touch slop, the overlay layout and the
	 * edit bar height are ready before the first touch arrives.
	 */
	public AbsViewGridBookShelf(Context context)
	{
		super(context);
		initView(context);
	}

	public AbsViewGridBookShelf(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		initView(context);
	}

	public AbsViewGridBookShelf(Context context, AttributeSet attrs, int defStyle)
	{
		super(context, attrs, defStyle);
		initView(context);
	}

	/**动画执行时间**/
	protected static final int ANIMATION_DURATION = 300;
	/**快速动画执行时间**/
	protected static final int FAST_ANIMATION_DURATION = 200;
	/**
	 * The 250 ms duration used by animateReverseShift; animateItemMove uses ANIMATION_DURATION
	 * instead.
	 */
	private static final int TRANSLATE_DURATION = 250;
	/**
	 * Shared by dispatchTouchEvent and onTouchEvent: mEnterSelectMode becomes true once a swipe
	 * has changed an item's selection, and onTouchEvent then keeps later move and up events away
	 * from GridView.
	 */
	public boolean mIsDragging, mEnterSelectMode, mToBeSelected;
	/**选中item放大比例*/
	protected static final float SCALE_UP_FACTOR = 1.1f;
	/**选中后item正常比例*/
	protected static final float SCALE_NORMAL_FACTOR = 1.f;
	/**选中item缩小比例*/
	protected static final float SCALE_DOWN_FACTOR = 0.95f;
	protected static final int INVALID_POSITION = -1;
	public boolean  isEditMode;
	protected PopupWindow dragPopupWindow;
	protected BookDragView dragView;

	 /** Item拖动时手指按下后移动的方向：纵向、横向*/
	protected static final int DRAG_VERTICAL = 1;
	protected static final int DRAG_HORIZONTAL = 2;
	/**默认书封的宽和高*/
	protected static int DEFAULT_ITEM_WIDTH = 150;
	protected static int DEFAULT_ITEM_HEIGHT = 150;
	/**
	 * Both paddings are computed when the class loads, so the application context must already
	 * exist before the first shelf is created.
	 */
	protected static final int ITEM_PADDING_X = Util.dipToPixel2(APP.getAppContext(),15); 
	protected static final int ITEM_PADDING_Y = Util.dipToPixel(IreaderApplication.getInstance(),25); 

	/**拖动item移动到的位置*/
	protected int pendingPosition = INVALID_POSITION;
	/**列数*/
	private int numColumns = -1;

	protected long lastDragTime = 0;
	protected int lastDownPosition = -1;
	protected float previousTouchY = 0;
	protected long previousEventTime = 0;
	protected int dragOffsetX, dragOffsetY;
	protected int scrollOffsetX;
	protected float downX, downY, downRawY;
	protected int touchSlop;

	/**手指按下时item在第几个**/
	protected int touchedPosition;

	/**
	 * A reused buffer for getLocationOnScreen in toWindowY, so no array is allocated per touch
	 * event.
	 */
	protected int screenLocation[] = new int[2];
	/**动画运行后是否停止、滑动到边缘时是否可滑动、滑动位置是否变更*/
	protected boolean animating, animationIdle = true, touchEnabled = true;
	/**滑动中手指的位置*/
	protected float lastTouchX, lastTouchY, lastRawTouchY;

	protected BookHolder bookShelfItem;
	protected VisibilityHolder shelfDataListener;
	protected BookLongClickListener shelfDataManager;
	protected BookClickListener shelfRenderer;

	protected BookShelfFragment shelfFragment;

	/**view：选中item的view，让该view按手指的位移移动**/
	protected FrameLayout contentLayout;	

	public void setBookShelfFragment(BookShelfFragment fragment) {
		shelfFragment = fragment;
	}

	public BookShelfFragment getBookShelfFragment() {
		return shelfFragment;
	}

	/**
	 * Builds a transparent full-size FrameLayout holding one BookDragView (id
	 * bookshelf_book_image, center-crop). Descendant focus is blocked so the overlay cannot take
	 * focus away from the grid.
	 */
	@SuppressLint("InflateParams") 
	private void initView(Context context) {
		touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();

		contentLayout = new FrameLayout(context);
		FrameLayout.LayoutParams flp = new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
		contentLayout.setBackgroundColor(getResources().getColor(android.R.color.transparent));
		contentLayout.setLayoutParams(flp);
		contentLayout.setDescendantFocusability(ViewGroup.FOCUS_BLOCK_DESCENDANTS);

		BookDragView drawView = new BookDragView(context);
		drawView.setId(R.id.bookshelf_book_image);			
		drawView.setScaleType(ImageView.ScaleType.CENTER_CROP);
		FrameLayout.LayoutParams flp2 = new FrameLayout.LayoutParams(
				LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
		contentLayout.addView(drawView, flp2);
		// editBarHeight marks the top band, in raw screen pixels, where getDragPosition ignores
		// touches during select mode.
		editBarHeight = getResources().getDimensionPixelSize(R.dimen.bookshelf_editbar_height);
		// When the current activity draws under a transparent status bar, the status bar height is
		// added because raw Y then also counts that bar.
		if(APP.getCurrActivity() != null && APP.getCurrActivity() instanceof ActivityBase)
		{
			if(((ActivityBase)APP.getCurrActivity()).isTransparentStatusBarAble())
				editBarHeight += Util.getStatusBarHeight();
		}

	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
	{
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
	}

	/**
	 * True only while onFocusChanged runs, so requestLayout can ignore layout requests triggered
	 * by a focus change.
	 */
	boolean isFocusChanging = false;

	@Override
	protected void onFocusChanged(boolean gainFocus, int direction, Rect previouslyFocusedRect) {
		isFocusChanging = true;
		super.onFocusChanged(gainFocus, direction, previouslyFocusedRect);
		isFocusChanging = false;

	};

	/**
	 * A layout request made during a focus change is dropped. The flag is cleared after any call,
	 * so at most one request is skipped per focus change.
	 */
	@Override
	public void requestLayout() {
		if (!isFocusChanging) {
			super.requestLayout();
		}
		isFocusChanging = false;
	}

	@Override
	public int getNumColumns() {
		return super.getNumColumns();
	}

	/**
	 * When the drag view is showing, every event is consumed here and moves or ends the drag.
	 * Otherwise the touched cover is recorded on down, and GridView handles the event unless a
	 * select swipe is in progress.
	 */
	@Override
	public boolean onTouchEvent(MotionEvent ev)
	{
		boolean result = true;
		if (dragView != null && dragView.isShown()) {
			lastTouchX = ev.getX();
			lastTouchY = ev.getY();
			lastRawTouchY = ev.getRawY();
			// In the bottom pane of a split screen, the screen Y is converted to window Y so it
			// matches window-relative positions.
			if(APP.isInMultiWindowBottom){
				lastRawTouchY = toWindowY(lastRawTouchY);
			}
			switch (ev.getAction())
			{
			case MotionEvent.ACTION_MOVE:
				// The event is rewritten to carry local X but adjusted raw Y, so the drag view
				// tracks the finger in window space even if the grid has scrolled.
				ev.setLocation(lastTouchX,getAdjustedRawY());
				dragView.onDragTouchEvent(ev);
				break;
			case MotionEvent.ACTION_DOWN:
				break;
			case MotionEvent.ACTION_UP:
			// 3 and 4 are ACTION_CANCEL and ACTION_OUTSIDE, which end the drag the same way as
			// ACTION_UP.
			case 3:	
			case 4:
				ev.setLocation(lastTouchX,getAdjustedRawY());
				dragView.onDragTouchEvent(ev);
				break;
			}

			previousTouchY = lastTouchY;
			previousEventTime = ev.getEventTime();

		} else {
			switch (ev.getAction())
			{
			case MotionEvent.ACTION_DOWN:				
				// downX and downRawY are kept for later drag handling. downRawY is converted like
				// lastRawTouchY so both use the same origin.
				downX = (int)ev.getX();
				downRawY = (int)ev.getRawY();
				if(APP.isInMultiWindowBottom){
					downRawY = toWindowY(downRawY);
				}
				touchedPosition = getDragPosition((int)ev.getX(), (int)ev.getY(),(int)ev.getRawY());	
				break;
			}
			
			// After a swipe has selected items, moves are swallowed and up, cancel and outside
			// return false without reaching GridView, so the lift does not also count as a click
			// on a cover.
			if(mEnterSelectMode)
			{
				switch (ev.getAction())
				{
				case MotionEvent.ACTION_MOVE:
					return true;
				case MotionEvent.ACTION_UP:
				case 3:
				case 4:
					return false;
				default:
					break;
				}
			}
				
			result = super.onTouchEvent(ev);
		}
		return result;
	}
	/**
	 * Subtracts the decor view's top on screen from y. The cast needs this view's context to be an
	 * Activity.
	 */
	protected  float toWindowY(float y){
		View d = ((Activity)getContext()).getWindow().getDecorView();
		d.getLocationOnScreen(screenLocation);
		return y - screenLocation[1];
	}
	/**
	 * Removes the status bar correction reported by IMenu from the window-relative raw Y stored by
	 * onTouchEvent.
	 */
	protected float getAdjustedRawY() {
		return lastRawTouchY - IMenu.getDetaStatusBar();
	}
	
	/**
	 * 划动是让View中的某个位置及之后位置的View位移一定的量。当划动重新排列位置的时候，以前选中的View要整体移动一个子View的位移量
	 * **/
	private Rect firstChildRect = new Rect();
	
	/**
	 * 划动时，被移位view的View
	 * **/
	private View firstChildView;
	
	/**
	 * 以animation动画形式来进行移动View的位置
	 * @param from 需要移动的View的索引位置
	 * @param to 需要移动到的位置的索引
	 * **/ 
	@TargetApi(11)
	protected void animateItemMove(int from, int to)
	{	
		// Builds one translate animator per item between from and to, then runs them all together
		// for 300 ms with an accelerate-decelerate curve. When the whole set ends, animationIdle
		// is set back to true.
		numColumns = getNumColumns();
		
		/**
		 * 位移是否向前移动，否则向后移动
		 * **/
		boolean moveForward = ( to > from );
		
		/**
		 * 用来存储View的位移量
		 * **/
		Rect rect = new Rect();
		
		// 每个animation移动结束后，最后结束的一个需要执行的内容 
		AnimatorListenerAdapter listener = new AnimatorListenerAdapter() {
			@Override
			public void onAnimationEnd(Animator animation) {
				animationIdle = true;
				super.onAnimationEnd(animation);
			}
		};	
		AnimatorSet anSet = new AnimatorSet();
		anSet.setInterpolator(new AccelerateDecelerateInterpolator());	
		anSet.addListener(listener);
		LinkedList<Animator> localLinkedList = new LinkedList<Animator>();
		
		// Items in [from, to) each get one slot's offset. A Rect only carries four numbers, passed
		// as left, right, top, bottom.
		if(moveForward) // 向前移动，由于选中的View向前移动，因此两个item之间有空位，需要进行前移
		{
			for(int i = from; i < to; i++)
			{
				// 根据实际view的索引找到开头第一个view的索引
				int index = i - getFirstVisiblePosition();
				
				// 找到需要移动的view
				View view = getChildAt(index);
				// An item scrolled off screen reuses firstChildRect and firstChildView instead of
				// its own view.
				if( view == null ) // 本view不在展示内容的范围内，直接以需要移位的index0位置
				{
					rect.set(firstChildRect);
				}
				else if((i+1)%numColumns == 0){ //换行曾执行
					rect.set(
							-view.getWidth() * (numColumns-1) ,
							view.getHeight(), 
							0, 
							0);
				} else {
					rect.set(view.getWidth() , 0 , 0 , 0);
				}
				View animView = view;
				if(animView == null){
					animView = firstChildView;
				}
				localLinkedList.add(AnimUtil.translateView(
						animView, 
						rect.left, 
						rect.right, 
						rect.top, 
						rect.bottom, 
						false)); 
			}	
		}
		else // 向后移动，由于选中的View向后移动，因此两个item之间有空位，需要进行后移
		{
			// Items from `from` down to to+1 shift the other way, and off-screen items are simply
			// skipped.
			for(int i = from ; i > to; i--)
			{
				// 根据实际view的索引找到开头第一个view的索引
				int index = i - getFirstVisiblePosition();
				
				// 找到需要移动的view
				View view = getChildAt(index);
				if( view == null ) // 本view不在展示内容的范围内，跳过
				{
					continue;
				}	
				// (i+numColumns)%numColumns equals i%numColumns, so this matches column 0. That
				// item moves right by numColumns-1 widths and up one row; for 4 columns the offset
				// is +3 widths and -1 height.
				if((i+numColumns)%numColumns == 0){ //换行曾执行
					rect.set(
							view.getWidth() * (numColumns-1),
							-view.getHeight(), 
							0, 
							0);
				} else {
					rect.set(-view.getWidth() , 0 , 0 , 0);
				}
				localLinkedList.add(AnimUtil.translateView(
						view, 
						rect.left, 
						rect.right, 
						rect.top, 
						rect.bottom, 
						false)); 
			}	
		}		
		
		// 添加运动事件设置，并执行
		anSet.playTogether(localLinkedList);
		anSet.setDuration(ANIMATION_DURATION);
		anSet.start();
	}

	/**
	 * Finds the row whose cover band contains y by checking the first child of each row. It then
	 * splits that row into columns at each cover's right edge minus padding, so every x in the row
	 * maps to some column. Returns firstVisible + row*columns + column, or -1.
	 */
	public int pointToPosition(int x, int y)
	{
		int childIndex = -1;
		int columnIndex = -1;
		int rowIndex = -1;
		int count = getFingureCount();
		// Steps by the column count through getFingureCount() children. The band starts below the
		// item top by getItemTopOffset and the cover's top padding.
		for(int i = 0, rowIndexTemp = 0; i < count; i+=getNumColumns(), rowIndexTemp++){
			View item = getChildAt(i);
			if (item != null && y <= item.getBottom() && y >= (item.getTop()+ getItemTopOffset()+ BookImageView.mBookPaddingBGTop)) {
				rowIndex = rowIndexTemp;
				break;
			}
		}
		if (rowIndex != -1) {
			int columnCount = getNumColumns();
			// A partial last row has fewer columns: with 10 children, 4 columns and row 2, 10-8 =
			// 2 < 4, so columnCount becomes 10%4 = 2.
			if (count-columnCount*rowIndex<columnCount) {
				columnCount = count%getNumColumns();
			}
			// A single-column row is answered directly, because the last-column test below reads
			// the child at columnCount-2.
			if (columnCount == 1) {
				columnIndex = 0;
			}else {
				for (int i = 0; i < columnCount; i++) {
					View item = getChildAt(getNumColumns()*rowIndex+i);
					if (item != null) {
						if (i == columnCount-1) {
							// The last column accepts any x past the previous cover's boundary, so
							// the area right of the last cover still resolves to it.
							if (x >= (getChildAt(getNumColumns()*rowIndex+columnCount - 2).getRight()-BookImageView.mBookPaddingBGRight-ITEM_PADDING_Y)) {
								columnIndex = i;
								break;
							}
						}else if(i == 0){
							if(x<=(item.getRight()-BookImageView.mBookPaddingBGRight-ITEM_PADDING_Y)){
								columnIndex = i;
								break;
							}
						}else {
							if((x<=(item.getRight()-BookImageView.mBookPaddingBGRight-ITEM_PADDING_Y)
									)&&(x> (getChildAt(getNumColumns()*rowIndex+i-1)
											.getRight()-BookImageView.mBookPaddingBGRight-ITEM_PADDING_Y))){
								columnIndex = i;
								break;
							}
						}
					}

				}
			}
			if (rowIndex != -1 && columnIndex != -1) {
				childIndex = getFirstVisiblePosition()+ getNumColumns()*rowIndex+ columnIndex;
			}
		}
		return childIndex;
	}

	/**
	 * Returns INVALID_POSITION below the bottom of the last counted child; otherwise it behaves
	 * like pointToPosition.
	 */
	protected int pointToPositionOrNone(int x, int y)
	{
		int count = getFingureCount();
		if (count > 0 && y > getChildAt(count - 1).getBottom())
			return INVALID_POSITION;

		return pointToPosition(x, y);
	}

	/**
	 * Below the last counted child, returns that child's adapter position instead of -1, so a drop
	 * under the grid lands at the end.
	 */
	protected int pointToPositionOrLast(int x, int y)
	{
		int count = getFingureCount();
		if (count > 0)
		{
			if (y > getChildAt(count - 1).getBottom())
				return getFirstVisiblePosition() + count - 1;
		}

		return pointToPosition(x, y);
	}

	/** 
	 * 查找需要move的item，并返回索引值 
	 * @param x touch的x
	 * @param y touch的y
	 * @return 图书item的索引值，如果没有找到返回-1
	 */
	protected int getDragPosition(int x, int y,int rawY) {
		// Unlike pointToPosition, this checks all children and trims the cover padding on every
		// side. A touch in the gap between covers, or outside the vertical padding, returns -1.
		int childIndex = -1;
		int columnIndex = -1;
		int rowIndex = -1;
		
		// Only in a ViewGridBookShelf in select mode: a touch whose raw Y lies inside the edit bar
		// band hits no book.
		if((this instanceof ViewGridBookShelf)&& mEnterSelectMode&&rawY<=editBarHeight){
			return childIndex;
		}

		if (y < getPaddingTop() || y > getBottom() - getPaddingBottom()) {
			return childIndex;
		}
		int count = getChildCount();
		for(int i = 0, rowIndexTemp = 0; i < count; i+=getNumColumns(), rowIndexTemp++){
			View item = getChildAt(i);
			if (y <= (item.getBottom()-BookImageView.mBookPaddingBGBottom) && y >= (item.getTop()+ getItemTopOffset()+ BookImageView.mBookPaddingBGTop)) {
				rowIndex = rowIndexTemp;
				break;
			}
		}
		if (rowIndex != -1) {
			int columnCount = getNumColumns();
			if (count-columnCount*rowIndex<columnCount) {
				columnCount = count%getNumColumns();
			}
			for (int i = 0; i < columnCount; i++) {
				View item = getChildAt(getNumColumns()*rowIndex+i);
				// x must lie strictly after the cover's padded left edge and at or before its
				// padded right edge.
				if ((x<=(item.getRight()-BookImageView.mBookPaddingBGRight)
						)&&(x>(item.getLeft()+BookImageView.mBookPaddingBGLeft))) {
					columnIndex = i;
					break;
				}
			}
			if (rowIndex != -1 && columnIndex != -1) {
				childIndex = getFirstVisiblePosition()+ getNumColumns()*rowIndex+ columnIndex;
			}
		}
		return childIndex;
	}




	/**
	 * The extra vertical offset added per row in animateReverseShift. It is zero here and can be
	 * overridden.
	 */
	protected int getTopOffset(){
		return 0;
	}

	/**
	 * 反向执行移位动画，恢复到初始状态
	 * @param from 需要恢复的初始位置
	 * @param to 需要恢复到正常状态的位置
	 * **/
	protected void animateReverseShift(int from, int to)
	{

		// Walks from `from` down to `to` inclusive and starts a separate 250 ms translate on each
		// visible item. The offset includes the Util.distance gap, and row wraps add
		// getTopOffset().
		numColumns = getNumColumns();
		Rect rect = new Rect();

		Animation.AnimationListener listener = new Animation.AnimationListener(){
			@Override
			public void onAnimationStart(Animation animation) {
			}

			@Override
			public void onAnimationRepeat(Animation animation) {
			}


			@Override
			public void onAnimationEnd(Animation animation) {
				animationIdle = true;
			}
		};

		int extraH = getTopOffset();

		// Only the items at to+1 and to get the listener, so animationIdle is set back to true
		// when either of those two animations ends.
		for(int i = from; i >= to; i--)
		{
			// 根据实际view的索引找到开头第一个view的索引
			int index = i - getFirstVisiblePosition();
			// 找到需要移动的view
			View view = getChildAt(index);
			if( view != null )
			{
				// (i+1+numColumns)%numColumns is 0 for the last column of a row. That item moves
				// back across numColumns-1 slots (width plus gap) and down one row plus extraH.
				if((i+1+numColumns)%numColumns == 0){ //换行曾执行
					rect.set( 
							0,
							0,
							(-view.getWidth() - Util.distance) * (numColumns-1),
							view.getHeight() + extraH);
				} else {
					rect.set(0, 0, view.getWidth() + Util.distance, 0);
				}
				// 添加运动事件，
				// 最后结束的一个动画，单独考虑listener设置，完成后执行收尾工作
				AnimUtil.translateView(
						view, 
						rect.left, 
						rect.right, 
						rect.top, 
						rect.bottom, 
						TRANSLATE_DURATION,
						Boolean.TRUE,
						i > to+1 ? null : listener); 
			} 
		}
	}

	/**
	 * 记录view中index 0处的View位置，为了实现动画结束后view中第0个位置不空缺，所需要的数据
	 * **/
	private void recordFirstChild()
	{
		/**
		 * view中0的位置,用getChildAt(index),而不是用from需要减offset得到index
		 * **/
		View view = getChildAt(0);
		
		// 计算view的偏移量
		firstChildRect = new Rect(
				-view.getWidth() * (numColumns-1) ,
				view.getHeight(), 
				0, 
				0);
		firstChildView = view;
	}

	@Override
	public void setAdapter(ListAdapter adapter) {
		// The adapter is stored as dragSelectAdapter before GridView sees it. Any adapter that is
		// not IndexSelectable throws IllegalArgumentException.
		if (!(adapter instanceof IndexSelectable)) {
			throw new IllegalArgumentException("Adapter must be implement IDragSelectAdapter.");
		}
		dragSelectAdapter = ((IndexSelectable) adapter);
		super.setAdapter(adapter);
	}
	
	/**
	 * The vertical offset, inside each item, at which the cover band starts for hit testing.
	 */
	protected abstract int getItemTopOffset();
	
	/**
	 * Set once in initView and read by getDragPosition.
	 */
	private int editBarHeight;

	/**
	 * The number of children that pointToPosition and its variants scan. This can differ from
	 * getChildCount().
	 */
	protected abstract int getFingureCount();
	/**
	 * 拖动选中时，最后一次拖动到的目标item
	 */
	private int lastDraggedIndex = -1;
	/**
	 * 最小拖动到的位置
	 */
	private int minReachedIndex;
	/**
	 * 最大拖动到的位置
	 */
	private int maxReachedIndex;

	/** 拖动方向：0 未确定，DRAG_VERTICAL 或 DRAG_HORIZONTAL */
	private int dragDirection;

	/**
	 * 拖动选中时，手指最先pointdown时的index
	 */
	private int dragStartIndex;

	private void selectRange(int from, int to, int min, int max) {
		LOG.I("", "selectRange from:" + from + " to:" + to + " min:" + min + " max:" + max);
		if (from == to)
		{
			for (int index = min; index <= max; index++) {
				if (index != from) {
					dragSelectAdapter.setSelected(index, false);
				}
			}
		} else if (to < from)
		{
			for (int i = to; i <= from; i++)
				dragSelectAdapter.setSelected(i, true);
			if (min > -1 && min < to) {
				for (int i = min; i < to; i++) {
					if (i != from) {
						dragSelectAdapter.setSelected(i, false);
					}
				}
			}
			if (max > -1) {
				for (int i = from + 1; i <= max; i++) {
					dragSelectAdapter.setSelected(i, false);
				}
			}
		} else {
			for (int i = from; i <= to; i++) {
				dragSelectAdapter.setSelected(i, true);
			}
			if (max > -1 && max > to) {
				for (int i = to + 1; i <= max; i++) {
					if (i != from) {
						dragSelectAdapter.setSelected(i, false);
					}
				}
			}
			if (min > -1) {
				for (int i = min; i < from; i++) {
					dragSelectAdapter.setSelected(i,false);
				}
			}
		}
	}

	private void logDrag(String message, Object... args) 
	{
		LOG.I( "AbsViewGridBookShelf", message);
	}

	protected static final int INVALID_ID = -1;

	/**
	 * 拖动多选时，当前区间是否可以选中
	 */
	private boolean dragSelectActive;
	/**
	 * 拖动多选时，查找是拖动到的区间范围
	 */
	private IndexSelectable dragSelectAdapter;

	/**
	 * With no adapter, or an adapter reporting zero items, events pass straight to GridView.
	 * Otherwise drag selection state is updated before the normal dispatch.
	 */
	@Override public boolean dispatchTouchEvent(MotionEvent event) {
		if (dragSelectAdapter == null) {
			logDrag("No IDragSelectAdapter has been set.");
			return super.dispatchTouchEvent(event);
		}
		if (dragSelectAdapter.getItemCount() == 0) {
			logDrag("Adapter reported 0 item count.");
			return super.dispatchTouchEvent(event);
		}
		boolean result = true;
		//如果拖拽选中已开启
		if (dragSelectActive) {
			int x = (int) event.getX();
			int y = (int) event.getY();
			int rawY = (int) event.getRawY();
			switch (event.getAction()) {
			//手指按下时记录一些初始状态
			case MotionEvent.ACTION_DOWN:
				// Each new gesture clears the drag flags, the start and last indices, and the
				// locked direction.
				mIsDragging = false;
				mEnterSelectMode = false;
				downX = (int) event.getX();
				downY = (int)event.getY();				
				minReachedIndex = -1;
				maxReachedIndex = -1;
				lastDraggedIndex = -1;
				dragStartIndex = -1;
				dragDirection = 0;
				break;
			case MotionEvent.ACTION_CANCEL:
			case MotionEvent.ACTION_UP:
			case 4:
				// If this gesture has already selected items in Edit_Normal mode, the up event is
				// logged and consumed here. No child then sees the release, so no cover click
				// fires.
				dragDirection = 0;
				// 本次滑动过程是否曾处理过选中，如果处理过，不执行item点击事件
				if (mIsDragging && BookShelfSelection.getInstance().getShelfMode() == BookShelfFragment.ShelfMode.Edit_Normal&&mEnterSelectMode)
				{
					BehaviorLogger.clickBookshelfEvent("fast_book", "", "", "", "", "edit");
					return result;
				}
				break;
			case MotionEvent.ACTION_MOVE:		
				// Squared distance is compared with squared slop, which avoids a square root. For
				// slop 8 and a move of (6, 6), 72 >= 64, so the move counts as past the slop.
				boolean pastTouchSlop = ((x - downX) * (x - downX)	+ (y - downY) * (y - downY))>=touchSlop*touchSlop;
				// The direction is fixed once, at the first move past the slop, from whichever
				// axis moved more.
				if(dragDirection==0&&pastTouchSlop){
					dragDirection = Math.abs(x - downX)>Math.abs(y - downY)?DRAG_HORIZONTAL:DRAG_VERTICAL;	
				}
				if(pastTouchSlop){
					mIsDragging = true;
				}
				logDrag("before lastDraggedIndex:" + lastDraggedIndex + " mEnterSelectMode:" + mEnterSelectMode
						+ " mToBeSelected:" + mToBeSelected
						+ " mBookDragView:" + dragView
						+ " minReached:" + minReachedIndex + " maxReached:" + maxReachedIndex + " getShelfMode:" + BookShelfSelection.getInstance().getShelfMode());
				// Swipe selection runs only for a horizontal drag, with no drag view, in edit mode
				// or the Edit_Normal shelf mode.
				if ((dragDirection==DRAG_HORIZONTAL)&&mIsDragging&&dragView == null&&(isEditMode||BookShelfSelection.getInstance().getShelfMode() == BookShelfFragment.ShelfMode.Edit_Normal))
				{
						//获取当前手指移动到的item位置
						int itemPosition = getDragPosition(x,y,rawY);
						//如果尚未记录拖拽起始点，则记录该index为起始点
						if(dragStartIndex == INVALID_ID){
							if(itemPosition !=INVALID_ID && dragSelectAdapter.isIndexSelectable(itemPosition)){
								dragStartIndex = itemPosition;
								// The first selectable item touched decides the whole gesture: if
								// it was unselected the swipe selects, otherwise it deselects.
								// Every item it crosses ends up in the same state.
								mToBeSelected = !dragSelectAdapter.isIndexSelected(itemPosition);
							}
						}
						//判断本次是要选中还是取消选中
						if((itemPosition != INVALID_ID && lastDraggedIndex != itemPosition)
								&&(mEnterSelectMode||Math.abs(x - downX)>Math.abs(y - downY))){
							// Each newly entered item is set once, because lastDraggedIndex blocks
							// repeats while the finger stays on it. The event is consumed so
							// GridView does not scroll.
							lastDraggedIndex = itemPosition;
							dragSelectAdapter.setSelected(itemPosition, mToBeSelected);
							mEnterSelectMode = true;
							return result;
						}else {
							logDrag("after lastDraggedIndex:" + lastDraggedIndex + " itemPosition:" + itemPosition
									+ " minReached:" + minReachedIndex + " maxReached:" + maxReachedIndex);
						}
						logDrag("Drag selection is active");
				}
				break;
			}
		} else {
			// While drag selection is off, both flags are cleared on every event, so onTouchEvent
			// never withholds events.
			mEnterSelectMode = false;
			mIsDragging = false;
			logDrag("Drag selection is not active.");
		}
		result = super.dispatchTouchEvent(event);
		return result;
	}

	/**
	 * @param activated True to put the layout into drag selection mode.
	 * @return Always true.
	 */
	public boolean setDragSelectActive(boolean activated) {
		// Only flips the flag. The drag indices are left as they are until the next ACTION_DOWN
		// resets them.
		dragSelectActive = activated;
		logDrag("Drag selection initialized, starting at index %d.", dragStartIndex);
		return true;
	}

	/**
	 * @param activated True to put the layout into drag selection mode.
	 * @return False if an invalid index was gotten for layout activation, true otherwise.
	 */
	public boolean setDragSelectActive(boolean activated, int startIndex) {
		// Activating twice is refused and returns false, leaving the current drag untouched.
		if (activated && dragSelectActive){
			logDrag("Drag selection is already active.");
			return false;
		}
		lastDraggedIndex = -1;
		minReachedIndex = -1;
		maxReachedIndex = -1;
		// An unselectable start index turns drag selection off and returns false. The adapter must
		// have been set through setAdapter first.
		if (!dragSelectAdapter.isIndexSelectable(startIndex)) {
			dragSelectActive = false;
			dragStartIndex = -1;
			lastDraggedIndex = -1;
			logDrag("Index %d is not selectable.", startIndex);
			return false;
		}
		// The start item is selected right away and becomes both the start and the last dragged
		// index.
		dragSelectAdapter.setSelected(startIndex, true);
		dragSelectActive = activated;
		dragStartIndex = startIndex;
		lastDraggedIndex = startIndex;
		logDrag("Drag selection initialized, starting at index %d.", startIndex);
		return true;
	}
	
};
