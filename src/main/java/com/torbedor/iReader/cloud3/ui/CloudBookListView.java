/*
 * A ListView that holds a label view inflated without a parent and reports taps on it to a
 * LabelCallListener. setListenerLabelCall stores the listener and, on its first call, attaches a
 * gesture detector to the label view. Each touch on the label then goes through
 * LabelGestureDetector to LabelTapListener, which fires the callback when the tap lies above
 * labelTop and the adapter has items.
 */
package com.torbedor.iReader.cloud3.ui;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Adapter;
import android.widget.ListView;
import android.widget.TextView;

import com.vellelor.xincao.midu.R;

import app.book.LabelCallListener;

/**
 * 云书籍ListView列表，点击列表头时回调 mListenerLabelCall。
 *
 */
public class CloudBookListView extends ListView {
	
	private LayoutInflater inflater = null;
	private View labelView; // 列表头布局
	private TextView labelText; // 列表头文字
	private Rect boundsRect;
	private com.torbedor.iReader.cloud3.vo.CloudItem album;
	private int labelHeight;
	private LabelGestureDetector gestureDetector;// 手势识别对象
	/**
	 * Y bound for label taps: only taps whose y is less than this value fire the callback.
	 */
	private int labelTop = -1;
	private int listLeft;
	private int listTop;
	private int listRight;
	private int listBottom;
	private int stickyTop;
	public LabelCallListener mListenerLabelCall;

	public CloudBookListView(Context context) {
		super(context);
		boundsRect = new Rect();
		initLabelView(context);

	}

	public CloudBookListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		boundsRect = new Rect();
		initLabelView(context);
	}

	public CloudBookListView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		boundsRect = new Rect();
		initLabelView(context);
	}

	/**
	 * 初始化列表头
	 */
	@SuppressLint("InflateParams")
	private void initLabelView(Context context) {
		inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// Inflated with a null parent, so the label view is not part of this list's hierarchy and
		// the layout params of the XML root are not applied.
		labelView = inflater.inflate(R.layout.file_browser_label_listview_layout, null);
		labelText = (TextView) labelView.findViewById(R.id.file_list_label_text);

	}

	@Override
	protected void dispatchDraw(Canvas canvas) {
		 super.dispatchDraw(canvas);
	}

	public void setListenerLabelCall(LabelCallListener listLabelCall) {
		mListenerLabelCall = listLabelCall;
		//创建手势识别的对象
		if (gestureDetector == null) {
			gestureDetector = new LabelGestureDetector(new LabelTapListener());
			this.labelView.setClickable(true);
			this.labelView.setOnTouchListener(new OnTouchListener() {
				@Override
				public boolean onTouch(View v, MotionEvent event) {
					gestureDetector.onTouchEvent(event);
					// Returning true consumes every touch on the label, so the detector sees the
					// full down-to-up sequence it needs to recognise a single tap.
					return true;
				}
			});
		}

	}

	/***
	 * 手势识别的监听器
	 *
	 *
	 */
	class LabelTapListener extends GestureDetector.SimpleOnGestureListener {

		@Override
		public boolean onSingleTapUp(MotionEvent e) {
			boolean ret = false;
			Adapter mAdapter = CloudBookListView.this.getAdapter();
			// Fires only when the tap's y is above labelTop, a listener is set, and the adapter
			// exists with at least one item; otherwise the default handler's result, false, is
			// returned.
			if ((e.getY() < labelTop) && mListenerLabelCall != null
					&& mAdapter != null && mAdapter.getCount() > 0) {
				mListenerLabelCall.onLabelCallBack();
				ret = true;
			} else {
				ret = super.onSingleTapUp(e);
			}
			return ret;
		}

		@Override
		public boolean onSingleTapConfirmed(MotionEvent e) {
			return super.onSingleTapConfirmed(e);
		}

		@Override
		public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
			return super.onScroll(e1, e2, distanceX, distanceY);
		}

	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		return super.dispatchTouchEvent(ev);
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		return super.onInterceptTouchEvent(ev);
	}

	/**
	 * 手势识别器
	 */
	class LabelGestureDetector extends GestureDetector {
		public LabelGestureDetector(OnGestureListener listener) {
			super(listener);

		}

		@Override
		public boolean onTouchEvent(MotionEvent ev) {
			return super.onTouchEvent(ev);
		}

	}

}
