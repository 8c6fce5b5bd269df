/*
 * Stand-in for the Partytrack SDK (stubs/): the install-referrer receiver the app hands its
 * broadcast to. It logs the referrer under the tag "Partytrack".
 */
package it.partytrack.sdk;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

public class ReferrerReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        Log.i(Track.TAG, "referrer " + intent.getStringExtra("referrer"));
    }
}
