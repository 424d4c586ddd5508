/*
 * Drives the barcode scanner opened from the store tab, which is tab 1. scan opens the scanner and
 * fires the preview surface's callbacks so the camera opens. It reads the camera from
 * CameraManager's private field and hands one NV21 frame, built by frame with a code drawn in it,
 * to the preview callback. It then waits for a new screen or the scanner's own dialog. The first
 * test scans four kinds of code and checks where each leads. The second withholds the camera
 * permission and answers the permission request with empty arrays.
 */
package com.torbedor.iReader.thirdplatform.barcode.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.Manifest;
import android.app.Activity;
import android.hardware.Camera;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.widget.TextView;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.MultiFormatWriter;
import com.google.zxing.common.BitMatrix;
import com.torbedor.iReader.View.box.NightAnimateMainTabFrameLayout;
import com.torbedor.iReader.online.StorePage;
import com.torbedor.iReader.setting.ui.SettingRun;
import com.vellelor.iReader.StartApp;
import com.vellelor.xincao.midu.R;

import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import qrcode.CameraManager;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class CaptureActivityTest {

    /**
     * From the store tab's scan button, the camera's frame holds a code made here: a book's code
     * opens that book's page from the stand-in, a link asks before opening, other text shows on
     * the result screen, another phone's Wi-Fi transfer address opens the local books to receive.
     */
    @Test
    public void eachKindOfCodeGoesWhereTheCodeSendsIt() throws Exception {
        // Granting the camera before launch lets the scanner open the camera without asking.
        Shadows.shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        Activity shelf = StartApp.launch();
        SettingRun.find(shelf.getWindow().getDecorView(), NightAnimateMainTabFrameLayout.class, null).getTabView(1).performClick();
        SettingRun.idle();

        scan(shelf, BarcodeFormat.EAN_13, "9787300000015");
        StorePage book = page(SettingRun.next());
        // The EAN-13 number is passed to the store as the isbn parameter of a barcode search.
        assertTrue(book.url, book.url.contains("ca=Search.Barcode&isbn=9787300000015"));
        assertTrue(book.html, book.html.contains("<h1>The Lighthouse at Gull Point</h1>"));

        Activity scanner = scan(shelf, BarcodeFormat.QR_CODE, "https://example.com/a-link");
        // The dialog's text is the link prompt, the URL and the open prompt joined with nothing in
        // between.
        TextView ask = SettingRun.find(ShadowDialog.getLatestDialog().getWindow().getDecorView(), TextView.class,
                scanner.getString(R.string.barcode_scan_link) + "https://example.com/a-link" + scanner.getString(R.string.barcode_open));
        assertNotNull("the link's question", ask);
        SettingRun.shot(scanner, "scan_link");

        scan(shelf, BarcodeFormat.QR_CODE, "Just some words");
        Activity result = SettingRun.next();
        assertTrue(result instanceof ResultActivity);
        assertNotNull(SettingRun.find(result.getWindow().getDecorView(), TextView.class, "Just some words"));

        // A local address on this port is read as a Wi-Fi transfer address.
        scan(shelf, BarcodeFormat.QR_CODE, "http://127.0.0.1:10123/");
        Activity local = SettingRun.next();
        // The address may be in a "bundle" extra or directly on the intent, and both places are
        // accepted.
        assertEquals("http://127.0.0.1:10123/", local.getIntent().getBundleExtra("bundle") == null
                ? local.getIntent().getStringExtra("WIFI_SERVER_URL") : local.getIntent().getBundleExtra("bundle").getString("WIFI_SERVER_URL"));
    }

    /**
     * Without the camera's permission, the scanner asks for it; when the system's dialog is
     * interrupted and no answer comes back, the camera stays shut and the app asks for the
     * permission in the settings.
     */
    @Test
    public void anInterruptedCameraRequestLeavesTheCameraShut() throws Exception {
        Activity shelf = StartApp.launch();
        SettingRun.find(shelf.getWindow().getDecorView(), NightAnimateMainTabFrameLayout.class, null).getTabView(1).performClick();
        SettingRun.idle();
        shelf.findViewById(R.id.iv_search_scan).performClick();
        Activity scanner = SettingRun.next();
        SurfaceView preview = scanner.findViewById(R.id.preview_view);
        SurfaceHolder holder = Shadows.shadowOf(preview).getFakeSurfaceHolder();
        // Only surfaceChanged is called here, with a 320 by 470 surface, so the scanner reaches
        // its camera start without the permission.
        for (SurfaceHolder.Callback callback : Shadows.shadowOf(preview).getFakeSurfaceHolder().getCallbacks()) {
            callback.surfaceChanged(holder, 0, 320, 470);
        }
        // The screen opened next is the one that asks the system for the permission.
        Activity ask = SettingRun.next();
        // Empty permission and result arrays are how Android reports a request that was cut off,
        // so neither a grant nor a denial is given.
        ask.onRequestPermissionsResult(Shadows.shadowOf(ask).getLastRequestedPermission().requestCode, new String[0], new int[0]);
        SettingRun.idle();
        // No decode thread means decoding of camera frames never started.
        assertNull("the camera's decoding", ReflectionHelpers.getField(scanner, "decodeThread"));
        assertNotNull("the settings question", SettingRun.find(ShadowDialog.getLatestDialog().getWindow().getDecorView(), TextView.class,
                scanner.getString(R.string.zz_tip_msg_permission_request_camera)));
    }

    /** Opens the scanner from the store tab; once its camera runs, the next frame shows this code. */
    private static Activity scan(Activity shelf, BarcodeFormat format, String text) throws Exception {
        shelf.findViewById(R.id.iv_search_scan).performClick();
        Activity scanner = SettingRun.next();
        SurfaceView preview = scanner.findViewById(R.id.preview_view);
        SurfaceHolder holder = Shadows.shadowOf(preview).getFakeSurfaceHolder();
        for (SurfaceHolder.Callback callback : Shadows.shadowOf(preview).getFakeSurfaceHolder().getCallbacks()) {
            // surfaceCreated comes before surfaceChanged, the order in which the system calls
            // them.
            callback.surfaceCreated(holder);
            callback.surfaceChanged(holder, 0, 320, 470);
        }
        // The camera is taken from the private mCamera field of the CameraManager singleton by
        // reflection.
        Field field = CameraManager.class.getDeclaredField("mCamera");
        field.setAccessible(true);
        Camera camera = (Camera) field.get(CameraManager.getInstance());
        // The frame matches the preview size the camera was set to, so the decoder reads it as a
        // full frame.
        Camera.Size size = camera.getParameters().getPreviewSize();
        ((ShadowCamera) Shadow.extract(camera)).invokePreviewCallback(frame(format, text, size.width, size.height));
        // The code's screen, or the scanner's own question; not a dialog that the shelf shows meanwhile.
        StartApp.waitUntil(() -> Shadows.shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity() != null
                || ((CaptureActivity) scanner).getAlertDialogController().isShowing());
        // Running the looper lets the started screen or dialog finish before the caller looks at
        // it.
        SettingRun.idle();
        return scanner;
    }

    /** A camera frame (NV21) of this size, white, with the code in its middle. */
    private static byte[] frame(BarcodeFormat format, String text, int width, int height) throws Exception {
        // The code is asked for at two thirds of each side, for example 213 by 313 for a 320 by
        // 470 frame. The writer's actual size is used below.
        BitMatrix code = new MultiFormatWriter().encode(text, format, width * 2 / 3, height * 2 / 3);
        // In NV21 the Y plane of width times height bytes comes first, then interleaved V and U at
        // half resolution, which adds half again. For 320 by 470 that is 150400 plus 75200, or
        // 225600 bytes.
        byte[] frame = new byte[width * height * 3 / 2];
        // A luma of 255 everywhere makes the frame white.
        Arrays.fill(frame, (byte) 255);
        // A value of 128 in the chroma bytes means no colour.
        Arrays.fill(frame, width * height, frame.length, (byte) 128);
        // The code is centred, and an odd remainder rounds down.
        int left = (width - code.getWidth()) / 2;
        int top = (height - code.getHeight()) / 2;
        for (int y = 0; y < code.getHeight(); y++) {
            for (int x = 0; x < code.getWidth(); x++) {
                if (code.get(x, y)) {
                    // Each dark module sets luma to 0 at row top + y and column left + x of the Y
                    // plane.
                    frame[(top + y) * width + left + x] = 0;
                }
            }
        }
        return frame;
    }

    /**
     * Waits until StorePage finds a store page in the screen's views and returns it.
     */
    private static StorePage page(Activity screen) throws Exception {
        // The AtomicReference lets the lambda hand back the page, since a lambda cannot assign a
        // local variable.
        AtomicReference<StorePage> page = new AtomicReference<>();
        StartApp.waitUntil(() -> {
            try {
                page.set(StorePage.shownIn(screen.getWindow().getDecorView()));
            } catch (Exception e) {
                // shownIn may throw a checked exception, so it is wrapped to fit the lambda.
                throw new AssertionError(e);
            }
            return page.get() != null;
        });
        assertNotNull(page.get());
        return page.get();
    }
}
