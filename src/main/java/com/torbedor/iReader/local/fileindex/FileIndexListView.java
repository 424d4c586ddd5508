/*
 * A list view that draws a pinned section label over its top edge, showing the title of the first
 * visible row, and reports taps on that label to a LabelCallListener. dispatchDraw lays the label
 * out each frame, shifts it up as the next title row arrives and stores the label height that the
 * tap check uses. setListenerLabelCall must be called to install the gesture detector; until then
 * no touch coordinates are recorded and label taps go unhandled. Sort type 3 turns the label off,
 * and only sort type 2 fires the callback.
 */
package com.torbedor.iReader.local.fileindex;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Adapter;
import android.widget.ListAdapter;
import android.widget.TextView;

import app.book.LabelCallListener;

import com.vellelor.xincao.midu.R;
import com.torbedor.iReader.local.filelocal.FileTitleHelper;
import com.torbedor.iReader.tools.LOG;
import com.torbedor.iReader.ui.view.OverScrollListView;

public class FileIndexListView extends OverScrollListView {
   private TextView labelText;
   private FileIndexAdapter adapter;
   private View labelView;
   private View labelLine;
   private int left;
   private int top;
   private int right;
   private int bottom;
   private FileIndexItem currentItem;
   private LayoutInflater inflater = null;
   /**
    * Stays -1 until a title row has been seen in dispatchDraw, so before that no tap falls inside
    * the label area.
    */
   private int labelHeight = -1;
   public LabelCallListener mListenerLabelCall;
   private int labelOffsetY;
   private int sortType;
   private int tempViewTop;
   private int downX;
   private int downY;
   private int rawY;
   private TouchDetector touchDetector;
   private ListAdapter listAdapter;

   public FileIndexListView(Context context) {
      super(context);
      this.initLabelView(context);
   }

   public FileIndexListView(Context context, AttributeSet attrs) {
      super(context, attrs);
      this.initLabelView(context);
   }

   public FileIndexListView(Context context, AttributeSet attrs, int defStyle) {
      super(context, attrs, defStyle);
      this.initLabelView(context);
   }

   @SuppressLint({"InflateParams"})
   private void initLabelView(Context context) {
      this.inflater = (LayoutInflater)context.getSystemService("layout_inflater");
      this.labelView = this.inflater.inflate(R.layout.file_browser_label_layout_index, null);
      this.labelText = (TextView)this.labelView.findViewById(R.id.file_list_label_text);
      this.labelLine = this.labelView.findViewById(R.id.file_list_label_line);
      // Value 4 is View.INVISIBLE, so the line keeps its space in the label layout but is not
      // drawn.
      this.labelLine.setVisibility(4);
   }

   @Override
   protected void dispatchDraw(Canvas canvas) {
      super.dispatchDraw(canvas);
      if(this.sortType != 3 && this.getChildCount() > 0) {
         try {
            View tempView = null;
            // If getAdapter does not return a FileIndexAdapter, as when ListView wraps it for
            // header or footer views, the catch below skips the label for this frame.
            this.adapter = (FileIndexAdapter)this.getAdapter();
            int postion = this.getFirstVisiblePosition();
            this.currentItem = this.adapter.getItem(postion);
            int count = this.getChildCount();

            // Uses the first visible title row; if none is on screen, labelHeight keeps the value
            // from an earlier frame.
            for(int i = 0; i < count; ++i) {
               View child = this.getChildAt(i);
               if(child.getTag() instanceof FileIndexAdapter.ViewHolderTitle) {
                  tempView = child;
                  this.labelHeight = child.getMeasuredHeight();
                  break;
               }
            }

            this.left = this.getLeft() + this.getLeftPaddingOffset();
            this.top = this.getTop() + this.getTopPaddingOffset();
            this.right = this.getRight() - this.getRightPaddingOffset();
            this.bottom = this.top + this.labelHeight;
            this.labelOffsetY = 0;
            this.tempViewTop = 0;
            if(tempView != null) {
               this.tempViewTop = tempView.getTop();
            }

            // Push the pinned label up while the next title row scrolls into its place
            if(this.tempViewTop > 0 && this.tempViewTop < this.labelHeight) {
               // Example: with a 60 px label and the next title row at top 20, the offset is -40,
               // so the label is drawn 40 px higher and only its bottom 20 px show.
               this.labelOffsetY = this.tempViewTop - this.labelHeight;
            }

            if(this.currentItem != null) {
               String title = null;
               // Title codes 1 to 4 are turned into text by FileTitleHelper; any other char, such
               // as a letter, is shown as it is.
               if(this.currentItem.mTitle <= 4 && this.currentItem.mTitle >= 1) {
                  title = FileTitleHelper.changeTitle(this.currentItem.mTitle);
               } else {
                  title = String.valueOf(this.currentItem.mTitle);
               }

               this.labelText.setText(title);
            }

            // When the first row is visible and a title row starts below the top edge, no pinned
            // label is drawn.
            if(postion == 0 && this.tempViewTop > 0) {
               return;
            }

            // Lays the label out at the list's left and top plus padding offsets, one labelHeight
            // tall.
            this.labelView.measure(this.right - this.left, this.labelHeight);
            this.labelView.layout(this.left, this.top, this.right, this.bottom);
            canvas.save();
            canvas.translate(0.0F, (float)this.labelOffsetY);
            this.labelView.draw(canvas);
            canvas.restore();
         } catch (Exception e) {
            e.printStackTrace();
            return;
         }
      }

   }

   public int getDownX() {
      return this.downX;
   }

   public int getRawY() {
      return this.rawY;
   }

   public void setListenerLabelCall(LabelCallListener listLabelCall) {
      this.mListenerLabelCall = listLabelCall;
      // A new detector and touch listener are installed on each call; the detector's return value
      // decides whether the touch counts as consumed.
      this.touchDetector = new TouchDetector(new TapGestureListener());
      this.setOnTouchListener(new View.OnTouchListener() {
         @Override
         public boolean onTouch(View v, MotionEvent event) {
            return FileIndexListView.this.touchDetector.onTouchEvent(event);
         }
      });
   }

   @Override
   public boolean dispatchTouchEvent(MotionEvent ev) {
      return super.dispatchTouchEvent(ev);
   }

   @Override
   public boolean onInterceptTouchEvent(MotionEvent ev) {
      return super.onInterceptTouchEvent(ev);
   }

   public void setSortType(int sortType) {
      this.sortType = sortType;
   }

   /**
    * Sort type 1 gives the time label; 2 and every other value give the name label.
    */
   public String getSortName() {
      String name = "按名称";
      switch(this.sortType) {
      case 1:
         name = "按时间";
         break;
      case 2:
         name = "按名称";
      }

      return name;
   }

   public int getSortType() {
      return this.sortType;
   }

   @Override
   public void setAdapter(ListAdapter adapter) {
      // Keeps the adapter as passed, since getAdapter may return a wrapper.
      this.listAdapter = adapter;
      super.setAdapter(adapter);
   }

   public ListAdapter getListAdapter() {
      return this.listAdapter;
   }

   class TouchDetector extends GestureDetector {
      public TouchDetector(GestureDetector.OnGestureListener listener) {
         super(listener);
      }

      @Override
      public boolean onTouchEvent(MotionEvent ev) {
         // Records coordinates for every event, not only the down event, so getDownX and getRawY
         // report the latest one.
         FileIndexListView.this.downX = (int)ev.getX();
         FileIndexListView.this.downY = (int)ev.getY();
         FileIndexListView.this.rawY = (int)ev.getRawY();
         LOG.I("onTouchEvent", "onTouchEvent mDownY:" + FileIndexListView.this.downY + " mRawY:" + FileIndexListView.this.rawY);
         return super.onTouchEvent(ev);
      }
   }

   class TapGestureListener extends GestureDetector.SimpleOnGestureListener {
      TapGestureListener() {
      }

      @Override
      public boolean onSingleTapUp(MotionEvent e) {
         Adapter adapter = FileIndexListView.this.getAdapter();
         // A tap counts as on the label when its y lies within labelHeight of the list's top and
         // the adapter has rows.
         if(e.getY() < (float)FileIndexListView.this.labelHeight && FileIndexListView.this.mListenerLabelCall != null && adapter != null && adapter.getCount() > 0) {
            if(FileIndexListView.this.sortType == 2) {
               FileIndexListView.this.mListenerLabelCall.onLabelCallBack();
               return true;
            }

            // Value 3 is MotionEvent.ACTION_CANCEL; for sort types other than 2 the tap is marked
            // cancelled before being passed on.
            e.setAction(3);
         }

         return super.onSingleTapUp(e);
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
}
