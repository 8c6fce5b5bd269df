package jp.co.mitenex.odoritagirl.billing;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * An item's details as the billing service reports them.
 */
public class SkuDetails {
    private final String mSku;
    private final String mPriceAmountMicros;
    private final String mPriceCurrencyCode;

    public SkuDetails(String json) throws JSONException {
        JSONObject o = new JSONObject(json);
        mSku = o.optString("productId");
        mPriceAmountMicros = o.has("price_amount_micros") ? o.getString("price_amount_micros") : null;
        mPriceCurrencyCode = o.has("price_currency_code") ? o.getString("price_currency_code") : null;
    }

    public String getSku() {
        return mSku;
    }

    /** The price in millionths of the currency unit, e.g. "1990000" for 1.99; null if not given. */
    public String getPriceAmountMicros() {
        return mPriceAmountMicros;
    }

    /** ISO 4217 code such as "JPY"; null if not given. */
    public String getPriceCurrencyCode() {
        return mPriceCurrencyCode;
    }
}
