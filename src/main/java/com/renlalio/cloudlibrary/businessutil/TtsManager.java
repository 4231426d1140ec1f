/*
 * Keeps one shared text-to-speech engine for the app, set to Chinese. init must run before
 * getInstance returns anything. The engine reports readiness later through onInit, which sets
 * ready. release shuts the engine down and clears the instance so the next init builds a new one.
 */
package com.renlalio.cloudlibrary.businessutil;

import android.content.Context;
import android.speech.tts.TextToSpeech;

import com.renlalio.cloudlibrary.YfApplication;

import java.util.Locale;

public class TtsManager implements TextToSpeech.OnInitListener {

    private static TtsManager instance;
    private Context context;
    /**
     * Static alongside instance, so release clears both together.
     */
    private static TextToSpeech tts;
    private boolean ready = false;

    private TtsManager(Context context) {
        this.context = context;
        initTts();
    }

    /**
     * Returns null before init and after release.
     */
    public static TtsManager getInstance() {
        return instance;
    }

    public static void init() {
        if (instance == null) {
            synchronized (TtsManager.class) {
                if (instance == null) {
                    // Built on the application object, so the engine does not hold an Activity.
                    instance = new TtsManager(YfApplication.getInstance());
                }
            }
        }
    }

    private void initTts() {
        tts = new TextToSpeech(context, this);
        tts.setPitch(1.0f);//设置语调
        tts.setSpeechRate(1.0f);//设置语速
    }

    public boolean isReady() {
        return ready;
    }

    public void release() {
        if (tts != null) {
            tts.stop();
            tts.shutdown();
            tts = null;
            instance = null;
        }
    }

    @Override
    public void onInit(int status) {
        // 如果装载TTS引擎成功
        if (status == TextToSpeech.SUCCESS) {
            // 设置使用中国语言
            int result = tts.setLanguage(Locale.CHINA);
            if (result == TextToSpeech.LANG_MISSING_DATA || result == TextToSpeech.LANG_NOT_SUPPORTED) {
                ready = false;
            } else {
                ready = true;
            }
        } else {
            ready = false;
        }
    }

    public void speak(String text) {
        if (tts != null) {
            // QUEUE_FLUSH drops whatever is speaking or queued and starts this text at once.
            tts.speak(text, TextToSpeech.QUEUE_FLUSH, null);
        }
    }

    public void stop() {
        if (tts != null) {
            tts.stop();
        }
    }
}
