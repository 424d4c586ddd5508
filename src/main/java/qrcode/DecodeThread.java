package qrcode;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.ReaderException;
import com.google.zxing.Result;
import com.google.zxing.common.HybridBinarizer;
import com.torbedor.iReader.app.APP;

import java.util.EnumMap;
import java.util.Map;
import java.util.Vector;
import java.util.concurrent.CountDownLatch;

/**
 * Decodes preview frames with zxing on a thread of its own. A frame comes as message MSG_DECODE
 * (obj the NV21 bytes, arg1 width, arg2 height); a code found goes to the screen's handler as
 * MSG_SUCCEEDED with the Result, else MSG_FAILED asks for the next frame. MSG_QUIT ends the
 * thread.
 */
public class DecodeThread extends Thread {

    public static final int MSG_DECODE = 7005;
    public static final int MSG_QUIT = 7006;
    public static final int MSG_SUCCEEDED = 7003;
    public static final int MSG_FAILED = 7004;

    private final MultiFormatReader mReader = new MultiFormatReader();
    private final CountDownLatch mReady = new CountDownLatch(1);
    private Handler mHandler;

    /** formats null reads every kind; characterSet null leaves it to zxing. */
    public DecodeThread(Vector<BarcodeFormat> formats, String characterSet) {
        Map<DecodeHintType, Object> hints = new EnumMap<>(DecodeHintType.class);
        if (formats != null && !formats.isEmpty()) {
            hints.put(DecodeHintType.POSSIBLE_FORMATS, formats);
        }
        if (characterSet != null) {
            hints.put(DecodeHintType.CHARACTER_SET, characterSet);
        }
        hints.put(DecodeHintType.TRY_HARDER, Boolean.TRUE);
        mReader.setHints(hints);
    }

    public Handler getHandlerDecodeThread() {
        try {
            mReady.await();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        return mHandler;
    }

    @Override
    public void run() {
        Looper.prepare();
        mHandler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                if (msg.what == MSG_DECODE) {
                    decode((byte[]) msg.obj, msg.arg1, msg.arg2);
                } else if (msg.what == MSG_QUIT) {
                    Looper.myLooper().quit();
                }
            }
        };
        mReady.countDown();
        Looper.loop();
    }

    private void decode(byte[] data, int width, int height) {
        Result result = decode(data, width, height, false);
        if (result == null) {
            // the phone is held upright, so a 1D code lies across the camera's frame
            result = decode(data, width, height, true);
        }
        Handler screen = APP.getCurrHandler();
        if (screen == null) {
            return;
        }
        if (result != null) {
            screen.obtainMessage(MSG_SUCCEEDED, result).sendToTarget();
        } else {
            screen.sendEmptyMessage(MSG_FAILED);
        }
    }

    private Result decode(byte[] data, int width, int height, boolean rotate) {
        if (data == null || data.length < width * height) {
            return null;
        }
        if (rotate) {
            byte[] rotated = new byte[width * height];
            for (int y = 0; y < height; y++) {
                for (int x = 0; x < width; x++) {
                    rotated[x * height + height - y - 1] = data[x + y * width];
                }
            }
            data = rotated;
            int swap = width;
            width = height;
            height = swap;
        }
        PlanarYUVLuminanceSource source = new PlanarYUVLuminanceSource(data, width, height, 0, 0, width, height, false);
        try {
            return mReader.decodeWithState(new BinaryBitmap(new HybridBinarizer(source)));
        } catch (ReaderException e) {
            return null;
        } finally {
            mReader.reset();
        }
    }
}
