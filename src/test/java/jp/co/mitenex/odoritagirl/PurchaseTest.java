package jp.co.mitenex.odoritagirl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;


/** In-app purchase, against the Play billing stand-in and the stand-in server's shop paths. */
public class PurchaseTest extends AppTest {

    /**
     * Waits up to 5 s for the closing event, then pumps 50 ms so any steps queued after that event
     * also run before the test asserts.
     */
    private void purchase(String code, String end) {
        host.open("odori-purchase://?code=" + code);
        assertTrue(host.events.toString(), host.waitForEvent(end, 5000));
        host.pump(50);
    }

    /**
     * With no payment arranged, the billing screen returns result 0 with RESPONSE_CODE 1, which
     * leads to the failure callback and dialog. An unknown code leads to the invalid callback.
     * After a restart with the server stopped, a purchase ends in the network-error dialog.
     */
    @Test
    public void unpaidPurchaseUnknownCodeAndServerDownFail() throws Exception {
        signedIn(Dev8400Activity.class, 8400);
        purchase("item001", "jsCall: inAppPurchaseFailed('item001');");
        assertTrue(host.events.contains("purchase screen: result 0 Bundle[{RESPONSE_CODE=1}]"));
        assertTrue(host.events.contains("dialog: 購入に失敗しました。 [閉じる]"));
        host.press("閉じる");
        purchase("NOPE", "jsCall: inAppPurchaseInvalid('NOPE');");
        host.press("閉じる");
        host.restart();
        host.waitForEvent("load: ", 5000);
        server.stop();
        purchase("item001", "dialog: 通信エラー [閉じる]");
    }

    @Test
    public void paidPurchaseIsVerifiedConsumedTrackedAndReported() throws Exception {
        signedIn(Dev8400Activity.class, 8400);
        // The paid amounts 1990000 here and 120000000 below are reported to tracking as 2.0 and
        // 120.0.
        host.billing.payAtScreen(1990000, "JPY");
        server.setAcceptPurchases(true);
        purchase("item001", "jsCall: inAppPurchaseSucceeded('item001');");
        assertEquals(1, server.verifiedPurchases.size());
        assertTrue(server.verifiedPurchases.get(0).contains("\"productId\":\"item001\""));
        assertTrue(host.events.contains("Partytrack: payment item001 2.0 JPY 1"));
        // A verified purchase is consumed, so the billing inventory afterwards lists no in-app
        // items.
        assertEquals(0, host.billing.getPurchases(3, "", "inapp", null).getStringArrayList("INAPP_PURCHASE_ITEM_LIST").size());
    }

    @Test
    public void pendingPurchaseFoundAtSetupIsResumedOnYes() throws Exception {
        signedIn(Dev8400Activity.class, 8400);
        // item002 is bought before any purchase flow starts, so it is still unconsumed when setup
        // runs. The app offers to resume it, and on yes it completes item002 instead of the
        // requested item001.
        host.billing.buy("item002", 120000000, "JPY");
        server.setAcceptPurchases(true);
        purchase("item001", "dialog: 中断していた購入処理を再開します。 [はい]");
        host.press("はい");
        assertTrue(host.waitForEvent("jsCall: inAppPurchaseSucceeded('item002');", 5000));
        assertTrue(host.events.contains("Partytrack: payment item002 120.0 JPY 1"));
    }

    /**
     * The billing screen succeeds, but the server was never told to accept purchases. The purchase
     * therefore fails and no verified purchase is recorded.
     */
    @Test
    public void purchaseRefusedByServerFails() throws Exception {
        signedIn(Dev8400Activity.class, 8400);
        host.billing.payAtScreen(1990000, "JPY");
        purchase("item001", "jsCall: inAppPurchaseFailed('item001');");
        assertTrue(host.events.contains("dialog: 購入に失敗しました。 [閉じる]"));
        assertEquals(0, server.verifiedPurchases.size());
    }
}
