package qrcode;

import android.graphics.Point;
import android.graphics.Rect;
import android.hardware.Camera;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.view.SurfaceHolder;

import com.torbedor.iReader.app.APP;

import java.io.IOException;

/**
 * The back camera for scanning: its preview, single preview frames for the decoder, autofocus
 * and the torch. Frames and focus results go to the handler that asked, as the message asked.
 */
public class CameraManager {

    private static CameraManager sInstance;

    private Camera mCamera;
    private boolean mPreviewing;
    private Rect mFrameRect;

    private CameraManager() {
    }

    public static synchronized CameraManager getInstance() {
        if (sInstance == null) {
            sInstance = new CameraManager();
        }
        return sInstance;
    }

    public synchronized void openDirver(SurfaceHolder holder) throws IOException {
        if (mCamera == null) {
            mCamera = Camera.open();
            if (mCamera == null) {
                throw new IOException("no camera");
            }
        }
        mCamera.setPreviewDisplay(holder);
        mCamera.setDisplayOrientation(90);
    }

    public synchronized void closeDirver() {
        if (mCamera != null) {
            mCamera.release();
            mCamera = null;
            mPreviewing = false;
        }
    }

    public synchronized void startPreview() {
        if (mCamera != null && !mPreviewing) {
            mCamera.startPreview();
            mPreviewing = true;
        }
    }

    public synchronized void stopPreview() {
        if (mCamera != null && mPreviewing) {
            mCamera.setOneShotPreviewCallback(null);
            mCamera.stopPreview();
            mPreviewing = false;
        }
    }

    /**
     * The next preview frame goes to the handler as message what: obj the NV21 bytes, arg1 and
     * arg2 the frame's width and height.
     */
    public synchronized void requestPreviewFrame(final Handler handler, final int what) {
        if (mCamera == null || !mPreviewing || handler == null) {
            return;
        }
        mCamera.setOneShotPreviewCallback(new Camera.PreviewCallback() {
            @Override
            public void onPreviewFrame(byte[] data, Camera camera) {
                Camera.Size size = camera.getParameters().getPreviewSize();
                handler.obtainMessage(what, size.width, size.height, data).sendToTarget();
            }
        });
    }

    /** When the lens has focused, message what goes to the handler a second and a half later. */
    public synchronized void requestAutoFocus(final Handler handler, final int what) {
        if (mCamera == null || !mPreviewing || handler == null) {
            return;
        }
        try {
            mCamera.autoFocus(new Camera.AutoFocusCallback() {
                @Override
                public void onAutoFocus(boolean success, Camera camera) {
                    handler.sendEmptyMessageDelayed(what, 1500L);
                }
            });
        } catch (RuntimeException e) {
            // a camera without autofocus
        }
    }

    public synchronized void turnLightOn() {
        setFlash(Camera.Parameters.FLASH_MODE_TORCH);
    }

    public synchronized void turnLightOff() {
        setFlash(Camera.Parameters.FLASH_MODE_OFF);
    }

    private void setFlash(String mode) {
        if (mCamera == null) {
            return;
        }
        Camera.Parameters parameters = mCamera.getParameters();
        if (parameters.getSupportedFlashModes() != null && parameters.getSupportedFlashModes().contains(mode)) {
            parameters.setFlashMode(mode);
            mCamera.setParameters(parameters);
        }
    }

    /** The square in the middle of the screen where a code is to be held, in screen pixels. */
    public synchronized Rect getFrameRect() {
        if (mFrameRect == null) {
            DisplayMetrics metrics = APP.getAppContext().getResources().getDisplayMetrics();
            Point screen = new Point(metrics.widthPixels, metrics.heightPixels);
            int side = Math.min(screen.x, screen.y) * 2 / 3;
            int left = (screen.x - side) / 2;
            int top = (screen.y - side) / 3;
            mFrameRect = new Rect(left, top, left + side, top + side);
        }
        return mFrameRect;
    }
}
