package com.torbedor.iReader.online.ui;

import android.content.Intent;
import android.os.Bundle;

import com.torbedor.iReader.bookshelf.ui.ActivityBookShelf;

import java.lang.ref.WeakReference;

/**
 * An online page in its own window, made from the intent's extras ("url" and the page options).
 * With "needStartBookShelf" the shelf opens when the page closes and no shelf is running yet. The
 * newest page is kept so the shelf can close it when it comes up.
 */
public class ActivityWeb extends ActivityOnlineBase {

    private static WeakReference<ActivityWeb> sLastRef;

    /**
     * Closes the web page window that is still open, if any.
     */
    public static void finishRef() {
        ActivityWeb last = sLastRef == null ? null : sLastRef.get();
        if (last != null && !last.isFinishing()) {
            last.finish();
        }
        sLastRef = null;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        sLastRef = new WeakReference<>(this);
    }

    @Override
    public void finish() {
        if (getIntent().getBooleanExtra("needStartBookShelf", false) && !ActivityBookShelf.sIsCreated) {
            Intent intent = new Intent(this, ActivityBookShelf.class);
            intent.putExtra("fromActivityWeb", true);
            startActivity(intent);
        }
        super.finish();
    }

    @Override
    protected void onDestroy() {
        if (sLastRef != null && sLastRef.get() == this) {
            sLastRef = null;
        }
        super.onDestroy();
    }
}
