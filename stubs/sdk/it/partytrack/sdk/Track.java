/*
 * Stand-in for the Partytrack SDK (stubs/): only the members the app calls. It sends nothing
 * anywhere; each call logs what it is given under the tag "Partytrack".
 */
package it.partytrack.sdk;

import android.content.Context;
import android.util.Log;

public class Track {
    static final String TAG = "Partytrack";

    public static void setDebugMode(boolean debug) {
        Log.i(TAG, "setDebugMode " + debug);
    }

    public static void start(Context context, int appId, String appKey) {
        Log.i(TAG, "start " + appId + " " + appKey);
    }

    public static void event(int eventId) {
        Log.i(TAG, "event " + eventId);
    }

    public static void payment(String itemName, float itemPrice, String itemPriceCurrency, int itemNum) {
        Log.i(TAG, "payment " + itemName + " " + itemPrice + " " + itemPriceCurrency + " " + itemNum);
    }

    public static void setOptionalParam(String key, String value) {
        Log.i(TAG, "setOptionalParam " + key + "=" + value);
    }

    public static void disableAdvertisementOptimize() {
        Log.i(TAG, "disableAdvertisementOptimize");
    }
}
