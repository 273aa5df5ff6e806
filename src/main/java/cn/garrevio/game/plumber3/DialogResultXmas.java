/*
 * Shows the result dialog for GameActivityXmas. onCreate loads a success or game-over layout named
 * after the current scene and hands all button clicks to the activity. A win rates the activity's
 * iTime, not a separate score, as one to three stars. A Runnable posted to dialogHandler and the
 * handler itself take turns revealing the stars one at a time, each with a sound, until the count
 * is reached or the dialog is dismissed.
 */
package cn.garrevio.game.plumber3;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

public class DialogResultXmas extends Dialog implements DialogInterface.OnDismissListener{
	
	private ImageView ivXing1;
	private ImageView ivXing2;
	private ImageView ivXing3;
	private TextView tvScore;
	/**
	 * Stars earned. It stays 1 when iTime is zero or below.
	 */
	private int iXing = 1;
	
	private GameActivityXmas gameActivity;
	private boolean isShow = true;
	private PlumberApp app;
	
	public DialogResultXmas(Context context, int theme) {
		super(context, theme);
		gameActivity = (GameActivityXmas)context;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setOnDismissListener(this);
		app = (PlumberApp)gameActivity.getApplication();
		if(gameActivity.iState == 1){
			setContentView(gameActivity.getResources().getIdentifier("dialog_success_"+app.iCurScene, "layout", gameActivity.getPackageName()));
			findViewById(R.id.btn_dialog_next).setOnClickListener(gameActivity);
			ivXing1 = (ImageView)findViewById(R.id.ivXing1);
			ivXing2 = (ImageView)findViewById(R.id.ivXing2);
			ivXing3 = (ImageView)findViewById(R.id.ivXing3);
			tvScore = (TextView)findViewById(R.id.tvScore);
			
			// The label shows iTime as the score value.
			String sScore = gameActivity.getString(R.string.score) + ": " + gameActivity.iTime;
			tvScore.setText(sScore);
			
			
			// An iTime of 3000 lands in the middle range and earns two stars; 5400 and above earn
			// three.
			if(gameActivity.iTime > 0 && gameActivity.iTime < 2700){
				iXing = 1;
			}else if(gameActivity.iTime >= 2700 && gameActivity.iTime < 5400){
				iXing = 2;
			}else if(gameActivity.iTime >= 5400){
				iXing = 3;
			}
			
			dialogHandler.postDelayed(dialogThread, 300);
		}else{
			setContentView(gameActivity.getResources().getIdentifier("dialog_over_"+app.iCurScene, "layout", gameActivity.getPackageName()));
		}		
		findViewById(R.id.btn_dialog_home).setOnClickListener(gameActivity);
		findViewById(R.id.btn_dialog_again).setOnClickListener(gameActivity);
	}

	Handler dialogHandler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 1:
				switch (msg.arg1) {
				case 1:
					ivXing1.setVisibility(View.VISIBLE);
					break;
				case 2:
					ivXing2.setVisibility(View.VISIBLE);
					break;
				case 3:
					ivXing3.setVisibility(View.VISIBLE);
					break;
				default:
					break;
				}
				// Visibility is set before this check, so a message already queued when the dialog
				// closes still reveals its star but schedules nothing more.
				if (isShow) {
					SoundPlayer.playSound(R.raw.xing);
					dialogHandler.postDelayed(dialogThread, 700);
				}
				break;
			default:
				break;
			}
		}
	};
	
	int iNextXing = 1;
	Runnable dialogThread = new Runnable() {
		@Override
		public void run() {
			Message msg = dialogHandler.obtainMessage();
			msg.arg1 = iNextXing;
			msg.what = 1;
			// With iXing 3, the runs at 300, 1000 and 1700 ms send stars 1 to 3, and the run at
			// 2400 ms ends the chain.
			if (iNextXing > iXing) {
				dialogHandler.removeCallbacks(dialogThread);
			} else {
				if (isShow) {
					msg.sendToTarget();
					iNextXing++;
				}
			}
		}

	};	
	/**
	 * Clearing isShow is what ends the reveal loop after dismissal.
	 */
	public void onDismiss(DialogInterface dialog) {
		isShow = false;
	}
	
}
