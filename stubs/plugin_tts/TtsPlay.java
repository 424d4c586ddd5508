// Stand-in for the read-aloud plugin (plugin_tts), another program's code that can't be had: it speaks the reader's text through Android's TextToSpeech.
package plugin_tts;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.speech.tts.TextToSpeech;
import android.speech.tts.UtteranceProgressListener;

import com.torbedor.iReader.Plug.IPlatform;
import com.torbedor.iReader.Plug.IPlug;
import com.torbedor.iReader.Plug.Tts.ErrorCode;
import com.torbedor.iReader.Plug.Tts.ITtsPlay;
import com.torbedor.iReader.Plug.Tts.ITtsPlayListener;
import com.torbedor.iReader.Plug.Tts.ITtsPlayProgressListener;
import com.torbedor.iReader.Plug.Tts.LoadDirction;
import com.torbedor.iReader.Plug.Tts.TTSContent;
import com.torbedor.iReader.Plug.Tts.TTSStatus;

import java.util.LinkedList;
import java.util.List;

/**
 * The plugin's speech engine: the pieces of text that the reader pushes are spoken one after the
 * other by the device's TextToSpeech; each piece that starts is told to the reader (it marks it
 * on the page), its end as progress 1, and when none is left the reader is asked for more. The
 * device's local voice is the one voice; speed and volume go to each utterance.
 */
public class TtsPlay implements ITtsPlay, IPlug {

    /** Capabilities told at init: volume, voice and speed can be set. */
    private static final int CAPS = 1 | 2 | 4;
    private static final String VOICE = "local";

    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private IPlatform mPlatform;
    private TextToSpeech mSpeech;
    private ITtsPlayListener mListener;
    private ITtsPlayProgressListener mProgress;
    private final LinkedList<TTSContent> mQueue = new LinkedList<TTSContent>();
    /** The pieces spoken, the last one last, for the sentence before. */
    private final LinkedList<TTSContent> mSpoken = new LinkedList<TTSContent>();
    private TTSContent mCurrent;
    private TTSStatus mStatus = TTSStatus.Uninit;
    private float mRate = 1f;
    private float mVolume = 1f;
    /** Each utterance's number; a finished one that isn't the last started is old news. */
    private int mUtterance;

    @Override
    public int getVer() {
        return 200;
    }

    @Override
    public String getPlugInfo() {
        return "plugin_tts";
    }

    @Override
    public boolean setPlatform(IPlatform plat) {
        mPlatform = plat;
        return plat != null && plat.getAPPContext() != null;
    }

    @Override
    public void init(ITtsPlayListener listener) {
        mListener = listener;
        mSpeech = new TextToSpeech(mPlatform.getAPPContext(), new TextToSpeech.OnInitListener() {
            @Override
            public void onInit(int status) {
                boolean ok = status == TextToSpeech.SUCCESS;
                mStatus = ok ? TTSStatus.Stop : TTSStatus.Uninit;
                mListener.onInitComplete(ok, CAPS, new String[]{VOICE}, new String[]{VOICE}, new String[0], new String[0]);
            }
        });
        mSpeech.setOnUtteranceProgressListener(new UtteranceProgressListener() {
            @Override
            public void onStart(String utteranceId) {
            }

            @Override
            public void onDone(final String utteranceId) {
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        finished(utteranceId);
                    }
                });
            }

            @Override
            public void onError(String utteranceId) {
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        mListener.onError(ErrorCode.SpeakFail);
                    }
                });
            }
        });
    }

    @Override
    public void setPlayProgressListener(ITtsPlayProgressListener listener) {
        mProgress = listener;
    }

    @Override
    public void pushContent(List<TTSContent> contents) {
        mQueue.addAll(contents);
        if (mStatus == TTSStatus.Play && mCurrent == null) {
            speakNext();
        }
    }

    @Override
    public void play() {
        setStatus(TTSStatus.Play);
        if (mCurrent == null) {
            speakNext();
        } else {
            speak();
        }
    }

    @Override
    public void pause() {
        if (mStatus == TTSStatus.Play) {
            mUtterance++;
            mSpeech.stop();
            setStatus(TTSStatus.Pause);
        }
    }

    /** The piece that was being spoken is spoken again from its start. */
    @Override
    public void resume() {
        if (mStatus == TTSStatus.Pause) {
            play();
        }
    }

    @Override
    public void stop() {
        cancel(false);
        mSpeech.shutdown();
        setStatus(TTSStatus.Stop);
    }

    @Override
    public void cancel(boolean notify) {
        mUtterance++;
        mQueue.clear();
        mCurrent = null;
        mSpeech.stop();
        if (notify) {
            setStatus(TTSStatus.Stop);
        }
    }

    @Override
    public void nextSentence() {
        mUtterance++;
        mSpeech.stop();
        if (mCurrent != null) {
            mSpoken.add(mCurrent);
        }
        speakNext();
    }

    @Override
    public void preSentence() {
        if (mSpoken.isEmpty()) {
            mListener.onNeedMoreContent(LoadDirction.pre, mCurrent);
            return;
        }
        mUtterance++;
        if (mCurrent != null) {
            mQueue.addFirst(mCurrent);
        }
        mCurrent = mSpoken.removeLast();
        speak();
    }

    @Override
    public TTSStatus getStatus() {
        return mStatus;
    }

    @Override
    public void setTTSMode(boolean online) {
    }

    @Override
    public void setVolume(int volume) {
        mVolume = volume / 100f;
    }

    /** 50 is the device's own rate; 100 twice it. */
    @Override
    public void setSpeed(int speed) {
        mRate = Math.max(1, speed) / 50f;
        mSpeech.setSpeechRate(mRate);
    }

    @Override
    public void setVoice(String voiceId) {
    }

    @Override
    public int getSupplier() {
        return 0;
    }

    private void setStatus(TTSStatus status) {
        mStatus = status;
        mListener.onStatusChange(status);
    }

    /** The next piece pushed, else the reader is asked for what follows the last one. */
    private void speakNext() {
        TTSContent last = mCurrent != null ? mCurrent : mSpoken.peekLast();
        mCurrent = mQueue.poll();
        if (mCurrent == null) {
            mListener.onNeedMoreContent(last == null ? LoadDirction.next_here : LoadDirction.next, last);
            return;
        }
        speak();
    }

    private void speak() {
        mListener.onContentChange(mCurrent);
        if (mProgress != null) {
            mProgress.onSpeakProgress(mCurrent, 0f);
        }
        Bundle params = new Bundle();
        params.putFloat(TextToSpeech.Engine.KEY_PARAM_VOLUME, mVolume);
        mSpeech.speak(mCurrent.mContent, TextToSpeech.QUEUE_FLUSH, params, String.valueOf(++mUtterance));
    }

    private void finished(String utteranceId) {
        if (mCurrent == null || mStatus != TTSStatus.Play || !String.valueOf(mUtterance).equals(utteranceId)) {
            return;
        }
        if (mProgress != null) {
            mProgress.onSpeakProgress(mCurrent, 1f);
        }
        mListener.onContentComplete(mCurrent);
        mSpoken.add(mCurrent);
        mCurrent = null;
        speakNext();
    }
}
