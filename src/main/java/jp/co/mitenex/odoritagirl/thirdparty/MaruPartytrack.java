/*
 * Forwards app analytics to the Partytrack SDK through static helpers that keep no state of their
 * own. init starts tracking with the fixed site id and key. The other methods pass purchases,
 * custom event ids, install referrer intents and a client id straight to the SDK.
 */
package jp.co.mitenex.odoritagirl.thirdparty;

import android.content.Context;
import android.content.Intent;

import it.partytrack.sdk.ReferrerReceiver;
import it.partytrack.sdk.Track;

import jp.co.mitenex.odoritagirl.billing.Inventory;
import jp.co.mitenex.odoritagirl.billing.SkuDetails;

/**
 * パーティトラック連携 サンプルクラス
 **/
public class MaruPartytrack {
    /**
     * Site id and access key are passed unchanged to Track.start.
     */
    static private final int idSite = 9199;
    static private final String accessKey = "YOUR_PARTYTRACK_ACCESS_KEY";

    /**
     * 初期化処理
     * ※アプリ起動時1回だけ呼べばよい
     **/
    public static void init(Context context) {
        it.partytrack.sdk.Track.setDebugMode(false);
        it.partytrack.sdk.Track.start(context, idSite, accessKey);
    }

    /**
     * 決済情報を送信するメソッド
     *
     * @param inventory billing情報
     * @param itemCode 送信したい商品のID
     * @param num 未使用（送信する個数は常に1）
     **/
    public static void payment(Inventory inventory, String itemCode, int num) {
        // No payment is sent when the inventory is null or holds no details for itemCode.
        if (inventory != null) {
            SkuDetails skuDetails = inventory.getSkuDetails(itemCode);
            if (skuDetails != null) {
                // SkuDetailsから商品単価と通貨を取得
                // priceAmountMicros：商品単価(未満切り上げにする)
                // priceCurrencyCode：通貨
                float priceAmountMicros = skuDetails.getPriceAmountMicros() != null ? Float.valueOf(skuDetails.getPriceAmountMicros()) : 0;
                // Micros are millionths of the currency unit, and ceil rounds any fraction up:
                // 120000000 becomes 120 and 990000 becomes 1, while a missing price gives 0.
                float integerValue = (float) Math.ceil(priceAmountMicros / 1000000);
                // A missing currency code is sent as an empty string rather than null.
                String priceCurrencyCode = skuDetails.getPriceCurrencyCode() != null ? skuDetails.getPriceCurrencyCode() : "";
                // itemCode,integerValue,priceCurrencyCodeはnullにならないようにする
                it.partytrack.sdk.Track.payment(itemCode, integerValue, priceCurrencyCode, 1);
            }
        }
    }

    /**
     * 任意のイベントIDを送信するメソッド
     *
     * @param id 送信したい任意のイベントID
     **/
    public static void event(int id) {
        it.partytrack.sdk.Track.event(id);
    }

    /**
     * 流入元測定を行うメソッド
     *
     * @param context アプリケーションContext
     * @param intent BroadcastReceiverから受け取ったintent
     **/
    public static void receive(Context context, Intent intent) {
        if (context != null && intent != null) {
            // A new receiver instance handles each intent, and nothing happens when either
            // argument is null.
            new ReferrerReceiver().onReceive(context, intent);
        }
    }

    /**
     * 任意項目(client_id)を設定するメソッド
     *
     * @param paramValue 任意項目のユーザーの識別子
     **/
    public static void setOptionalParam(String paramValue) {
        if (paramValue != null) {
            // The value is always stored under the key client_id, and a null value is ignored
            // rather than sent.
            it.partytrack.sdk.Track.setOptionalParam("client_id", paramValue);
        }
    }

    /**
     * 広告最適化を無効にするメソッド
     **/
    public static void disableAdvertisementOptimize() {
        Track.disableAdvertisementOptimize();
    }

}
