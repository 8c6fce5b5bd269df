/*
 * Runs the base activity against the production HTTPS host on port 443. Unlike the other variants,
 * it sets no title and shows no toast.
 */
package jp.co.mitenex.odoritagirl;

import android.os.Bundle;

/**
 * 本番用アクティビティ
 * 
 */
public class ProductActivity extends VoiceActivity {
	
    /**
     * 画面生成時のイベント処理
     */
    @Override
    public void onCreate(final Bundle savedInstanceState) {
        // Activity特有の情報をセット、スーパークラスで使用される
        _scheme = "https://";
        _host = "app.service.example";
        _port = "443";
        
        super.onCreate(savedInstanceState);
    }
    
    /**
     * リターン時のイベント処理
     */
    @Override
    protected void onRestart() {
    	super.onRestart();
    }
    
}
