/*
 * Shared constants and helpers for the comment lanes: lane count, scroll durations, launch
 * spacing, sizes converted from dp at class load through the app context, and the freshness
 * window. Helpers cover a shuffle for lane start order, a staleness check, and an avatar loader
 * that fills an AvatarDrawable from the bitmap cache or a download.
 */
package app.danmu.ui;

import android.graphics.Bitmap;
import android.text.TextUtils;

import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.cache.ImageContainer;
import com.torbedor.iReader.cache.ImageListener;
import com.torbedor.iReader.cache.VolleyLoader;
import com.torbedor.iReader.cache.base.ErrorVolley;
import com.torbedor.iReader.plugin.PluginRely;
import com.torbedor.iReader.tools.BitmapUtil;
import com.torbedor.iReader.tools.Util;
import com.torbedor.iReader.ui.view.widget.AvatarDrawable;

import java.util.Random;

public class DanmuUtils {

	// 弹幕的路线个数
	public final static int PATH_COUNT = 6;
	// 每个路线的持续时间
	public final static long DURATION_A = 4000;
	// 每个路线的持续时间
	public final static long DURATION_B = 6000;
	// 进场的弹幕每隔DURATION_DELTA发射一个
	public final static long DURATION_DELTA = 500;
	// 弹幕的路线播放高度
	public final static int PATH_HEIGHT = Util.dipToPixel(APP.getAppContext(), 30);
	// 弹幕的路线播放间距
	public final static int PATH_INTERVAL = Util.dipToPixel(APP.getAppContext(), 5);
	/**
	 * Gap above the first lane, which DanmuPathManager.onLayout drops when the view is too short.
	 */
	public final static int TOP_OFFSET = Util.dipToPixel(APP.getAppContext(), 14);
	public final static int DANMU_OFFSET = Util.dipToPixel(APP.getAppContext(), 40);
	
	// 路线总长度
	public static final float DANMU_PATH_DISTANCE = 360f;
	
	/**
	 * 5 * 60 * 1000 = 300000 ms, used with isOutTimeDelay to choose between cache-only and
	 * cache-then-network requests.
	 */
	public static final long DATA_INVALID_TIME = 5 * 60 * 1000;// 弹幕数据的时效性  5分钟
	
	/**
	 * Returns a permutation of 0..no-1 by filling the array in order and then swapping each slot
	 * with a random index. For no = 3, one result is {2,0,1}; for no = 0 it is an empty array.
	 */
	public static int[] getSequence(int no) {
		int[] sequence = new int[no];
		for (int i = 0; i < no; i++) {
			sequence[i] = i;
		}
		Random rand = new Random();
		for (int i = 0; i < no; i++) {
			int p = rand.nextInt(no);
			int t = sequence[i];
			sequence[i] = sequence[p];
			sequence[p] = t;
		}

		return sequence;
	}
	
	public static boolean isOutTimeDelay(long fetchTime, long delay) {
		long curTime = System.currentTimeMillis();
		// Strictly greater: exactly delay ms after fetchTime still counts as fresh, and a
		// fetchTime of 0 is always stale.
		return curTime > fetchTime + delay;
	}
	
	public static void setCover(final AvatarDrawable drawable,final String picUrl) {
		// Runs the lookup later on the current handler, and an empty URL does nothing.
		APP.getCurrHandler().post(new Runnable() {
		    @Override
		    public void run() {
		        if(!TextUtils.isEmpty(picUrl)){
		                Bitmap bitmap = null;
		                String filePath = PluginRely.getDownloadFullIconPathHashCode(picUrl);
		                bitmap = VolleyLoader.getInstance().getCachedBitmap(filePath);
		                // Uses a cached bitmap from the path derived from the URL when BitmapUtil
		                // reports it usable. Otherwise it downloads in RGB_565 and sets the result
		                // in the callback, and download errors are ignored.
		                if (BitmapUtil.isRecycle(bitmap)) {
		                    ImageListener imageListener = new ImageListener() {
		                        @Override
		                        public void onResponse(ImageContainer imageContainer, boolean isImmediate) {
		                            if (!BitmapUtil.isRecycle(imageContainer.mBitmap) && drawable != null) {
		                                drawable.setImageBitmap(imageContainer.mBitmap, true);
		                            }
		                        }

		                        @Override
		                        public void onErrorResponse(ErrorVolley errorVolley) {

		                        }
		                    };
		                    PluginRely.volleyGetWh(imageListener, picUrl, filePath, 0, 0, Bitmap.Config.RGB_565);
		                } else {
		                    if (drawable != null){
		                        drawable.setImageBitmap(bitmap);
		                    }
		                }
		    }
		}
	});
        
}
}
