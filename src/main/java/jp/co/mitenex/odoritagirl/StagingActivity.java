/*
 * Runs the base activity against the HTTPS staging host on port 30443, titling the screen and
 * toasting the environment name on create and on each restart.
 */
package jp.co.mitenex.odoritagirl;

import android.os.Bundle;
import android.widget.Toast;

/**
 * ステージング環境用アクティビティ
 * 
 */
public class StagingActivity extends VoiceActivity {
	
    /**
     * 画面生成時のイベント処理
     */
    @Override
    public void onCreate(final Bundle savedInstanceState) {
        // These are assigned before super.onCreate, so the base setup already sees this server.
        _scheme = "https://";
        _host = "stg.service.example";
        _port = "30443";
        
        super.onCreate(savedInstanceState);
        
        this.setTitle("ステージング");
        Toast.makeText(this, "ステージングです。", Toast.LENGTH_SHORT).show();
    }
    
    /**
     * リターン時のイベント処理
     */
    @Override
    protected void onRestart() {
    	super.onRestart();
                
        Toast.makeText(this, "ステージングです。", Toast.LENGTH_SHORT).show();
    }
    
}
