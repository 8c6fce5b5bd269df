/*
 * Runs the base activity against the HTTPS work host on port 20443, titling the screen and
 * toasting the server name on create and on each restart.
 */
package jp.co.mitenex.odoritagirl;

import android.os.Bundle;
import android.widget.Toast;

/**
 * 作業サーバー用アクティビティ
 * 
 */
public class WorkActivity extends VoiceActivity {
	
    /**
     * 画面生成時のイベント処理
     */
    @Override
    public void onCreate(final Bundle savedInstanceState) {
        // These are assigned before super.onCreate, so the base setup already sees this server.
        _scheme = "https://";
        _host = "work.service.example";
        _port = "20443";
        
        super.onCreate(savedInstanceState);
        
        this.setTitle("作業");
        Toast.makeText(this, "作業サーバーです。", Toast.LENGTH_SHORT).show();
    }
    
    /**
     * リターン時のイベント処理
     */
    @Override
    protected void onRestart() {
    	super.onRestart();
                
        Toast.makeText(this, "作業サーバーです。", Toast.LENGTH_SHORT).show();
    }
    
}
