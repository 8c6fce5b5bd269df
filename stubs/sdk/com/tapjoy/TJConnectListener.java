/*
 * Stand-in for the Tapjoy SDK (stubs/): the listener Tapjoy.connect reports to.
 */
package com.tapjoy;

public interface TJConnectListener {
    void onConnectSuccess();

    void onConnectFailure();
}
