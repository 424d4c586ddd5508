/*
 * Draws a horizontal row of three dot images in which one highlighted dot moves one step to the
 * right every 200 ms, wrapping back to the first. startAnimation clears stopped and sends message
 * 0 to IndicatorHandler. IndicatorHandler resets the previously highlighted dot, highlights the
 * child at index msg.what and schedules the next index. stopAnimation only sets the flag, so the
 * loop ends when the next message arrives and is not rescheduled. The dot size comes from the
 * unselected bitmap's pixel dimensions.
 */
package cm.pass.sdk.auth;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.ImageView;
import android.widget.LinearLayout;

import cm.pass.sdk.utils.ResourceUtils;

public class WaitingBar extends LinearLayout {
  private static final int INDICATOR_COUNT = 3;
  private ImageView activeIndicator;
  private boolean stopped = true;
  /**
   * Created during construction, so messages are handled on the thread that built the view.
   */
  private Handler handler = new IndicatorHandler();

  private Context context;

  public WaitingBar(Context context) {
    super(context);
    this.context = context;
    this.initIndicators();
  }

  public WaitingBar(Context context, AttributeSet attrs) {
    super(context, attrs);
    this.context = context;
    this.initIndicators();
  }

  private void initIndicators() {
    this.setOrientation(HORIZONTAL);
    this.setGravity(Gravity.CENTER);
    Bitmap img = BitmapFactory.decodeResource(this.getResources(), ResourceUtils.getDrawable(context,
        "umc_waitingbar_indicator"));
    // One LayoutParams object is shared by all three dots, sized to the bitmap with 10 px margins
    // on each side.
    LayoutParams params = new LayoutParams(img.getWidth(), img.getHeight());
    params.leftMargin = 10;
    params.rightMargin = 10;
    for (int i = 0; i < WaitingBar.INDICATOR_COUNT; i++) {
      ImageView indicator = new ImageView(context);
      indicator.setLayoutParams(params);
      if (i == 0) {
        indicator.setBackgroundResource(ResourceUtils.getDrawable(context, "umc_waitingbar_indicator_sel"));
      } else {
        indicator.setBackgroundResource(ResourceUtils.getDrawable(context, "umc_waitingbar_indicator"));
      }
      this.addView(indicator);
    }
    // Matches the i == 0 case above, so the handler knows which dot to reset first.
    this.activeIndicator = (ImageView) getChildAt(0);
  }

  public void startAnimation() {
    this.stopped = false;
    handler.sendEmptyMessage(0);// 开始动画
  }

  public void stopAnimation() {
    this.stopped = true;
  }

  class IndicatorHandler extends Handler {

    @Override
    public void handleMessage(Message msg) {
      super.handleMessage(msg);
      // When stopped, the message is dropped and no new one is sent, and the last highlighted dot
      // stays selected.
      if (!stopped) {
        // msg.what carries the index to highlight. For example, 2 highlights the third dot, then
        // wraps to 0 and sends that 200 ms later.
        int p = msg.what;
        if (activeIndicator != null) {
          activeIndicator.setBackgroundResource(ResourceUtils.getDrawable(context,
              "umc_waitingbar_indicator"));
        }
        ImageView currentIndicator = (ImageView) getChildAt(p);
        currentIndicator.setBackgroundResource(ResourceUtils.getDrawable(context,
            "umc_waitingbar_indicator_sel"));
        activeIndicator = currentIndicator;
        p++;
        if (p == WaitingBar.INDICATOR_COUNT) {
          p = 0;
        }
        this.sendEmptyMessageDelayed(p, 200);
      }
    }

  }
}
