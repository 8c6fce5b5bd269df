/*
 * Stand-in for the Tapjoy SDK (stubs/): the connect options the app passes.
 */
package com.tapjoy;

public enum TapjoyConnectFlag {
    CONNECT_FLAG_DEFAULTS
}
