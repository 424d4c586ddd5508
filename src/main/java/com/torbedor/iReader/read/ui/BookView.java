/*
 * GL surface view for book pages that renders on demand. It hands its surface either to a plain
 * SurfaceHolder.Callback or to the GLSurfaceView pipeline, and addCallBack switches between the
 * two. In GL mode, surfaceChanged first notifies the optional SurfaceCallback. After a fresh
 * surface creation it then blocks up to 2 seconds on surfaceLock until notifyMainThreadGo is
 * called.
 */
package com.torbedor.iReader.read.ui;

import android.content.Context;
import android.graphics.PixelFormat;
import android.graphics.RectF;
import android.graphics.Region;
import android.opengl.GLSurfaceView;
import android.util.AttributeSet;
import android.view.SurfaceHolder;

import com.torbedor.iReader.JNI.ui.JNIGLRender;

public class BookView extends GLSurfaceView implements JNIGLRender {

	private SurfaceHolder surfaceHolder;
	private SurfaceCallback glSurfaceCallback;
	private SurfaceHolder.Callback surfaceCallback;
	private Object surfaceLock = new Object();
	private boolean surfaceCreated;
	private boolean waitForSurface;
	private boolean mainThreadGo;
	private boolean hasSetRender;

	public BookView(Context context, AttributeSet attrs) {
		super(context, attrs);
		initSurface();
	}

	public BookView(Context context) {
		super(context);
		initSurface();
	}

	public SurfaceHolder getSurfaceHolder() {
		return surfaceHolder;
	}

	@Override
	public void addRectF(RectF pDesRect) {
	}

	@Override
	public void delRectF(RectF pRect) {
	}

	@Override
	public void clrShap() {
	}

	public interface SurfaceCallback {
		public void onSurfaceCreate();

		public void onSurfaceChange(SurfaceHolder holder, int format, int w, int h);

		public void onSurfaceDestry();
	}

	public void addCallBack(SurfaceHolder.Callback callback) {
		if (callback != null) {
			waitForSurface = false;
			surfaceCallback = callback;
			// Only one callback set stays registered: an external callback replaces this view's
			// own GL callbacks, and passing null restores them.
			getHolder().removeCallback(this);
			getHolder().addCallback(callback);
		} else {
			waitForSurface = true;
			if (surfaceCallback != null)
				getHolder().removeCallback(surfaceCallback);
			getHolder().addCallback(this);
		}
	}

	public void addGLSurfaceHolderCallback(SurfaceCallback callback) {
		this.glSurfaceCallback = callback;
	}

	public void addRender(Renderer renderer) {
		// GLSurfaceView accepts setRenderer only once, hence the flag. The render mode means
		// frames are drawn only on request.
		if (!hasSetRender) {
			setRenderer(renderer);
			setRenderMode(GLSurfaceView.RENDERMODE_WHEN_DIRTY);
			hasSetRender = true;
		}
	}

	public boolean getHasSetRender() {
		return hasSetRender;
	}

	private void initSurface() {
		surfaceHolder = getHolder();

		// RGBA 8888 with a 16-bit depth buffer and no stencil, plus a translucent holder format,
		// so content behind the view can show through.
		setEGLConfigChooser(8, 8, 8, 8, 16, 0);
		if (surfaceHolder != null) {
			surfaceHolder.setFormat(PixelFormat.TRANSLUCENT);
		}
	}

	@Override
	public void surfaceCreated(SurfaceHolder holder) {
		synchronized (surfaceLock) {
			// Cleared before each creation, so a notify from an earlier surface cannot release the
			// next wait early.
			mainThreadGo = false;
		}
		try {
			super.surfaceCreated(holder);
		} catch (Throwable e) {
			e.printStackTrace();
		}
		surfaceCreated = true;
	}

	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int w, int h) {
		if (glSurfaceCallback != null) {
			glSurfaceCallback.onSurfaceChange(holder, format, w, h);
		}
		super.surfaceChanged(holder, format, w, h);
		// The wait happens once per creation: surfaceCreated is reset here, so later size changes
		// of the same surface do not block.
		if (waitForSurface && surfaceCreated) {
			surfaceCreated = false;
			synchronized (surfaceLock) {
				try {
					if (!mainThreadGo)
						surfaceLock.wait(2000);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
				mainThreadGo = false;
			}
		}
	}

	public void notifyMainThreadGo() {
		synchronized (surfaceLock) {
			mainThreadGo = true;
			surfaceLock.notifyAll();
		}
	}

	@Override
	public boolean gatherTransparentRegion(Region region) {
		return true;
	}
}
