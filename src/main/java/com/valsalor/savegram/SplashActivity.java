/*
 * Closes itself 2000 ms after onCreate: a TimerTask runs on the Timer's own thread and posts
 * finish back to the UI thread.
 */
package com.valsalor.savegram;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import java.util.Timer;
import java.util.TimerTask;

/**
 * Shows the logo and the app's name over the main screen, then closes itself.
 */
public class SplashActivity extends AppCompatActivity {
	
	private Timer _timer = new Timer();
	
	private TimerTask timer;
	
	@Override
	protected void onCreate(Bundle _savedInstanceState) {
		super.onCreate(_savedInstanceState);
		setContentView(R.layout.splash);
		initializeLogic();
	}
	
	private void initializeLogic() {
		timer = new TimerTask() {
			@Override
			public void run() {
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						finish();
					}
				});
			}
		};
		_timer.schedule(timer, 2000);
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		// Cancelling the Timer in onDestroy drops a task that has not run yet, so a splash closed
		// early never calls finish later.
		_timer.cancel();
	}
}
