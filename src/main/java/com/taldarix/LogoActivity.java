/*
 * Shows a logo for two seconds and then routes the user on. A Timer thread fires once after 2000
 * ms, sends a message to the main-thread handler and cancels itself. The handler opens
 * NewMainActivity if the saved "login" flag is true and LoginActivity otherwise, and finishes the
 * splash either way. Back is held while the splash shows.
 */
package com.taldarix;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.Window;

import java.util.Timer;
import java.util.TimerTask;

public class LogoActivity extends Activity {

	private boolean hasLogin = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.logo_activity);
		final Timer timer = new Timer();
		timer.schedule(new TimerTask() {

			@Override
			public void run() {

				handler.sendEmptyMessage(0);
				timer.cancel();

			}
		}, 2000);
		// The flag is read right after scheduling, well before the two-second delay runs out, so
		// the handler sees it.
		hasLogin = getSharedPreferences("bIfLogin", MODE_PRIVATE).getBoolean(
				"login", false);

	}

	/**
	 * The handler is created with the activity on the main thread, so the timer thread's message
	 * is handled where starting activities is allowed.
	 */
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			if (hasLogin) {
				Intent intent = new Intent(getApplicationContext(),
						NewMainActivity.class);
				startActivity(intent);
				LogoActivity.this.finish();

				LogoActivity.this.overridePendingTransition(
						R.anim.push_left_in, R.anim.push_left_out);
			} else {
				Intent intent = new Intent(getApplicationContext(),
						LoginActivity.class);
				startActivity(intent);
				LogoActivity.this.finish();
			}

		}
	};

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {  
    	if(KeyEvent.KEYCODE_BACK == keyCode){
    		// Returning false without calling super bypasses the base Back handling, so the splash
    		// stays until the redirect.
    		return false;
    	}else{
    		return super.onKeyDown(keyCode, event);
    	}
    	
    }
}
