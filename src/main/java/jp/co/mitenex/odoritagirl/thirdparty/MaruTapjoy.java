/*
 * Wraps the Tapjoy SDK in static calls: init connects with a context and sets the debug flag and
 * push sender, while startSession and endSession pass session bounds straight to the SDK.
 */
package jp.co.mitenex.odoritagirl.thirdparty;

import android.content.Context;

import com.tapjoy.TJConnectListener;
import com.tapjoy.Tapjoy;
import com.tapjoy.TapjoyConnectFlag;

/**
 * Tapjoy連携 サンプルクラス
 **/
public class MaruTapjoy {

  public static void init(final Context context) {
    if (context != null) {
      // Both callbacks are empty, so whether the connection succeeds has no effect here.
      Tapjoy.connect(context, "YOUR_TAPJOY_SDK_KEY", TapjoyConnectFlag.CONNECT_FLAG_DEFAULTS, new TJConnectListener() {
        @Override
        public void onConnectSuccess() {
        }

        @Override
        public void onConnectFailure() {
        }
      });
      Tapjoy.setDebugEnabled(false);
      Tapjoy.setGcmSender("YOUR_GCM_SENDER_ID");
    }
  }

  public static void startSession() {
    Tapjoy.startSession();
  }

  public static void endSession() {
    Tapjoy.endSession();
  }

}
