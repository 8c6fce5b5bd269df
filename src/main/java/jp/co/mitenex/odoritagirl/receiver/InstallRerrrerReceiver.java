/*
 * Broadcast receiver that passes each received context and intent straight to
 * MaruPartytrack.receive and keeps no state of its own.
 */
package jp.co.mitenex.odoritagirl.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import jp.co.mitenex.odoritagirl.thirdparty.MaruPartytrack;

public class InstallRerrrerReceiver extends BroadcastReceiver {
	
	@Override
	public void onReceive(Context context, Intent intent) {
		MaruPartytrack.receive(context, intent);
	}
	
}
