/*
 * Splash screen that opens MainActivity after 1.5 seconds or on the first touch, whichever comes
 * first. Both paths go through closeSplashWindow, and isTouch keeps the delayed message from
 * starting MainActivity a second time after a touch. onCreate also initializes the
 * EMMMIntenetManager singleton with a completion listener that does nothing.
 */
package cn.garrevio.game.plumber3;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.MotionEvent;
import android.view.Window;
import android.view.WindowManager;

import cn.solrelin.android.pay.common.OnLoginFinishListener;
import cn.solrelin.android.pay.mminenet.EMMMIntenetManager;

public class SplashActivity extends Activity {

	/**
	 * Message id that closes the splash page
	 */
	private static final int MSG_ID_CLOSE_SPLASH = 1;

	private static final int DELAY_TIME_MILLI_SEC = 1500;

	/**
	 * Indicate whether has clicked the splash page.
	 */
	private boolean isTouch = false;

	Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			if (MSG_ID_CLOSE_SPLASH == msg.what) {
				// A touch before the delay ends sets isTouch, so this later message does nothing.
				if (!isTouch) {
					closeSplashWindow();
				}
			}
			super.handleMessage(msg);
		}
	};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		try {
			requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);

		// Show the splash page
			setContentView(R.layout.splash_page);

			EMMMIntenetManager.getInstance(this).init(this,
					new OnLoginFinishListener() {

						@Override
						public void onLoginFinish(final int result) {

						}
					});

		handler.sendEmptyMessageDelayed(MSG_ID_CLOSE_SPLASH,
				DELAY_TIME_MILLI_SEC);
		} catch (Exception e) {
			// Setup errors are only logged. If the failure came before the delayed message was
			// queued, the screen stays until it is touched.
			e.printStackTrace();
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// Skip splash page when clicked
		// Only the first event of a touch opens MainActivity.
		if (!isTouch)
			closeSplashWindow();
		isTouch = true;
		return true;
	}

	private void closeSplashWindow() {
		Intent intent = new Intent(this, MainActivity.class);
		this.startActivity(intent);
		this.finish();
	}
}
