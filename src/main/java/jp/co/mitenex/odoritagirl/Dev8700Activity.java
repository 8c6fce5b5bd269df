/*
 * Runs the base activity against a plain-HTTP server on port 8700, titling the screen with the
 * port and toasting it on create and on each restart.
 */
package jp.co.mitenex.odoritagirl;

import android.os.Bundle;
import android.widget.Toast;

/**
 * デバッグ用アクティビティ
 * 
 */
public class Dev8700Activity extends VoiceActivity {
	
    /**
     * 画面生成時のイベント処理
     */
    @Override
    public void onCreate(final Bundle savedInstanceState) {
        // These are assigned before super.onCreate, so the base setup already sees this server.
        _scheme = "http://";
        _host = "192.168.60.238";
        _port = "8700";
        
        super.onCreate(savedInstanceState);
        
        this.setTitle("8700");
        Toast.makeText(this, "8700です。", Toast.LENGTH_SHORT).show();
    }
    
    /**
     * リターン時のイベント処理
     */
    @Override
    protected void onRestart() {
    	super.onRestart();
                
        Toast.makeText(this, "8700です。", Toast.LENGTH_SHORT).show();
    }
    
}
