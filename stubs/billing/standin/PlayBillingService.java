/*
 * Stand-in for Google Play's in-app billing service (stubs/), the host service IabHelper binds
 * to. It answers unpaid: it owns no item, and its purchase screen ends as cancelled by the user.
 * Only a test's own call (buy, payAtScreen) makes an item bought; a bought item shows as owned
 * until it is consumed. Purchases are signed with a key pair made at start.
 */
package standin;

import android.app.PendingIntent;
import android.content.Intent;
import android.os.Bundle;
import android.util.Base64;
import android.util.Pair;

import com.android.vending.billing.IInAppBillingService;

import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.Signature;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

import org.json.JSONObject;
import org.robolectric.RuntimeEnvironment;

public class PlayBillingService extends IInAppBillingService.Stub {
    private static final int OK = 0, USER_CANCELED = 1, BILLING_UNAVAILABLE = 3, ITEM_ALREADY_OWNED = 7, ITEM_NOT_OWNED = 8;

    private final KeyPair mKeys;
    /** sku -> {purchase JSON, signature, purchase token} of the items owned and not consumed */
    private final Map<String, String[]> mOwned = new LinkedHashMap<String, String[]>();
    /** sku -> details JSON */
    private final Map<String, String> mDetails = new LinkedHashMap<String, String>();
    private String mScreenSku;
    private long mScreenPriceMicros = -1;
    private String mScreenCurrency;

    public PlayBillingService() {
        try {
            KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
            generator.initialize(2048);
            mKeys = generator.generateKeyPair();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /** A test's own call: the item is bought at this price and owned until consumed. */
    public synchronized void buy(String sku, long priceMicros, String currency) {
        try {
            sign(sku, priceMicros, currency);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private void sign(String sku, long priceMicros, String currency) throws Exception {
        JSONObject purchase = new JSONObject()
                .put("orderId", "GPA." + UUID.randomUUID())
                .put("packageName", RuntimeEnvironment.getApplication().getPackageName())
                .put("productId", sku)
                .put("purchaseTime", System.currentTimeMillis())
                .put("purchaseState", 0)
                .put("purchaseToken", UUID.randomUUID().toString());
        Signature signer = Signature.getInstance("SHA1withRSA");
        signer.initSign(mKeys.getPrivate());
        signer.update(purchase.toString().getBytes(StandardCharsets.UTF_8));
        String signature = Base64.encodeToString(signer.sign(), Base64.NO_WRAP);
        mOwned.put(sku, new String[] {purchase.toString(), signature, purchase.getString("purchaseToken")});
        mDetails.put(sku, new JSONObject().put("productId", sku).put("type", "inapp")
                .put("price_amount_micros", priceMicros).put("price_currency_code", currency).toString());
    }

    /** A test's own call: the purchase screen ends paid, at this price, instead of cancelled. */
    public synchronized void payAtScreen(long priceMicros, String currency) {
        mScreenPriceMicros = priceMicros;
        mScreenCurrency = currency;
    }

    /** What the purchase screen last opened hands back to the activity: result code and data. */
    public synchronized Pair<Integer, Intent> purchaseScreenResult() {
        if (mScreenSku == null || mScreenPriceMicros < 0) {
            return Pair.create(android.app.Activity.RESULT_CANCELED, new Intent().putExtra("RESPONSE_CODE", USER_CANCELED));
        }
        buy(mScreenSku, mScreenPriceMicros, mScreenCurrency);
        String[] purchase = mOwned.get(mScreenSku);
        return Pair.create(android.app.Activity.RESULT_OK, new Intent()
                .putExtra("RESPONSE_CODE", OK)
                .putExtra("INAPP_PURCHASE_DATA", purchase[0])
                .putExtra("INAPP_DATA_SIGNATURE", purchase[1]));
    }

    @Override
    public int isBillingSupported(int apiVersion, String packageName, String type) {
        return apiVersion >= 3 && "inapp".equals(type) ? OK : BILLING_UNAVAILABLE;
    }

    @Override
    public synchronized Bundle getSkuDetails(int apiVersion, String packageName, String type, Bundle skusBundle) {
        ArrayList<String> details = new ArrayList<String>();
        for (String sku : skusBundle.getStringArrayList("ITEM_ID_LIST")) {
            if (mDetails.containsKey(sku)) details.add(mDetails.get(sku));
        }
        Bundle reply = new Bundle();
        reply.putInt("RESPONSE_CODE", OK);
        reply.putStringArrayList("DETAILS_LIST", details);
        return reply;
    }

    @Override
    public synchronized Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String developerPayload) {
        Bundle reply = new Bundle();
        if (mOwned.containsKey(sku)) {
            reply.putInt("RESPONSE_CODE", ITEM_ALREADY_OWNED);
            return reply;
        }
        mScreenSku = sku;
        Intent screen = new Intent("standin.PURCHASE_SCREEN").putExtra("sku", sku);
        reply.putInt("RESPONSE_CODE", OK);
        reply.putParcelable("BUY_INTENT", PendingIntent.getActivity(RuntimeEnvironment.getApplication(), 0, screen,
                PendingIntent.FLAG_IMMUTABLE));
        return reply;
    }

    @Override
    public synchronized Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken) {
        ArrayList<String> skus = new ArrayList<String>(), data = new ArrayList<String>(), signatures = new ArrayList<String>();
        for (Map.Entry<String, String[]> owned : mOwned.entrySet()) {
            skus.add(owned.getKey());
            data.add(owned.getValue()[0]);
            signatures.add(owned.getValue()[1]);
        }
        Bundle reply = new Bundle();
        reply.putInt("RESPONSE_CODE", OK);
        reply.putStringArrayList("INAPP_PURCHASE_ITEM_LIST", skus);
        reply.putStringArrayList("INAPP_PURCHASE_DATA_LIST", data);
        reply.putStringArrayList("INAPP_DATA_SIGNATURE_LIST", signatures);
        return reply;
    }

    @Override
    public synchronized int consumePurchase(int apiVersion, String packageName, String purchaseToken) {
        for (Map.Entry<String, String[]> owned : mOwned.entrySet()) {
            if (owned.getValue()[2].equals(purchaseToken)) {
                mOwned.remove(owned.getKey());
                return OK;
            }
        }
        return ITEM_NOT_OWNED;
    }
}
