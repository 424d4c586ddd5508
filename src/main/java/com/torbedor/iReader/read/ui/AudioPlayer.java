package com.torbedor.iReader.read.ui;

import android.app.Activity;
import android.view.ViewGroup;
import com.torbedor.iReader.read.Book.AbstractBook;

public class AudioPlayer {

    public AudioPlayer(Activity activity, ViewGroup container, AbstractBook book) {
    }

    public interface AudioViewStateListener {
        void onAudioViewDismiss();

        void onAudioViewShow();
    }
}
