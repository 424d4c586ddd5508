/*
 * Maps two system broadcasts onto the app's own. Audio becoming noisy gives the unplug action. The
 * key-up of a media button gives next, previous or play, and four play/pause keys share the play
 * action. The new broadcast goes out through the given context with no extras.
 */
package com.torbedor.iReader.read.ui;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.view.KeyEvent;

/**
 * Turns the headset's media buttons, and a headset pulled out, into the read-aloud actions the
 * TTS controller listens for: next, previous, play/pause and unplugged.
 */
public class MediaButtonReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        // A null intent or action matches neither branch, so nothing is sent.
        String action = intent == null ? null : intent.getAction();
        String out = null;
        if (AudioManager.ACTION_AUDIO_BECOMING_NOISY.equals(action)) {
            out = "com.torbedor.iReader.mediabutton.unpluged";
        } else if (Intent.ACTION_MEDIA_BUTTON.equals(action)) {
            KeyEvent event = intent.getParcelableExtra(Intent.EXTRA_KEY_EVENT);
            // Only the key-up is used, so a press that arrives as a down and an up still gives one
            // broadcast.
            if (event == null || event.getAction() != KeyEvent.ACTION_UP) {
                return;
            }
            switch (event.getKeyCode()) {
                case KeyEvent.KEYCODE_MEDIA_NEXT:
                    out = "com.torbedor.iReader.mediabutton.nextmedia";
                    break;
                case KeyEvent.KEYCODE_MEDIA_PREVIOUS:
                    out = "com.torbedor.iReader.mediabutton.prevmedia";
                    break;
                case KeyEvent.KEYCODE_HEADSETHOOK:
                case KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE:
                case KeyEvent.KEYCODE_MEDIA_PLAY:
                case KeyEvent.KEYCODE_MEDIA_PAUSE:
                    out = "com.torbedor.iReader.mediabutton.playmedia";
                    break;
                default:
                    break;
            }
            // When the button comes as an ordered broadcast, a mapped key stops it there; unmapped
            // keys pass on to other receivers.
            if (out != null && isOrderedBroadcast()) {
                abortBroadcast();
            }
        }
        if (out != null) {
            context.sendBroadcast(new Intent(out));
        }
    }
}
