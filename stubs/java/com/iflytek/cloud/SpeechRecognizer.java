// Stand-in for the iFlytek MSC speech SDK (vendor jar + native libs, not served): the cloud speech service cannot be
// reached from here, so every recognition ends on the main thread with RecognizerListener.onError (ERROR_NO_SERVICE).
package com.iflytek.cloud;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.HashMap;
import java.util.Map;

public class SpeechRecognizer {

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Map<String, String> parameters = new HashMap<>();
    private Runnable pending;

    private SpeechRecognizer() {
    }

    public static SpeechRecognizer createRecognizer(Context context, final InitListener listener) {
        SpeechRecognizer recognizer = new SpeechRecognizer();
        if (listener != null) {
            recognizer.handler.post(new Runnable() {
                @Override
                public void run() {
                    listener.onInit(0);
                }
            });
        }
        return recognizer;
    }

    /** A null value removes the parameter. */
    public boolean setParameter(String key, String value) {
        if (value == null) {
            parameters.remove(key);
        } else {
            parameters.put(key, value);
        }
        return true;
    }

    public String getParameter(String key) {
        return parameters.get(key);
    }

    /** Starts a session that reports the unreachable service; 0 = started. */
    public int startListening(final RecognizerListener listener) {
        stopListening();
        pending = new Runnable() {
            @Override
            public void run() {
                pending = null;
                listener.onError(new SpeechError(SpeechError.ERROR_NO_SERVICE, "speech service not reachable"));
            }
        };
        handler.post(pending);
        return 0;
    }

    public void stopListening() {
        if (pending != null) {
            handler.removeCallbacks(pending);
            pending = null;
        }
    }

    public void cancel() {
        stopListening();
    }

    /** Releases the recognizer; true = released. */
    public boolean destroy() {
        stopListening();
        return true;
    }
}
