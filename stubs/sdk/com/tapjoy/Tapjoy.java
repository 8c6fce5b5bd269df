/*
 * Stand-in for the Tapjoy SDK (stubs/): only the members the app calls. It sends nothing
 * anywhere; each call logs what it is given under the tag "Tapjoy".
 */
package com.tapjoy;

import android.content.Context;
import android.util.Log;

public class Tapjoy {
    private static final String TAG = "Tapjoy";

    /** Connects at once and tells the listener so. */
    public static void connect(Context context, String sdkKey, TapjoyConnectFlag flag, TJConnectListener listener) {
        Log.i(TAG, "connect " + sdkKey + " " + flag);
        if (listener != null) listener.onConnectSuccess();
    }

    public static void setDebugEnabled(boolean enable) {
        Log.i(TAG, "setDebugEnabled " + enable);
    }

    public static void setGcmSender(String senderId) {
        Log.i(TAG, "setGcmSender " + senderId);
    }

    public static void startSession() {
        Log.i(TAG, "startSession");
    }

    public static void endSession() {
        Log.i(TAG, "endSession");
    }
}
