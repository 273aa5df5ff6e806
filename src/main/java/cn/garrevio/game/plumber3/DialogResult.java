/*
 * Shows the end-of-level dialog for GameActivityScene3. onCreate loads a success or game-over
 * layout named after the current scene and hands the button clicks to the activity. On a win, the
 * score becomes one to three stars, which a Runnable and a Handler reveal one at a time, each with
 * a sound. Dismissing the dialog clears isShow, and that ends the chain.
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

public class DialogResult extends Dialog implements DialogInterface.OnDismissListener{
	
	private ImageView ivXing1;
	private ImageView ivXing2;
	private ImageView ivXing3;
	private TextView tvScore;
	/**
	 * Stars earned. It stays 1 when the score is zero or below, since none of the ranges in
	 * onCreate match.
	 */
	private int iXing = 1;
	
	private GameActivityScene3 gameActivity;
	private boolean isShow = true;
	private PlumberApp app;
	
	public DialogResult(Context context, int theme) {
		super(context, theme);
		gameActivity = (GameActivityScene3)context;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setOnDismissListener(this);
		app = (PlumberApp)gameActivity.getApplication();
		if(gameActivity.iState == 1){
			// The layout is looked up by name, so scene 3 loads dialog_success_3. A scene with no
			// such layout gets id 0, which inflation rejects.
			setContentView(gameActivity.getResources().getIdentifier("dialog_success_"+app.iCurScene, "layout", gameActivity.getPackageName()));
			findViewById(R.id.btn_dialog_next).setOnClickListener(gameActivity);
			ivXing1 = (ImageView)findViewById(R.id.ivXing1);
			ivXing2 = (ImageView)findViewById(R.id.ivXing2);
			ivXing3 = (ImageView)findViewById(R.id.ivXing3);
			tvScore = (TextView)findViewById(R.id.tvScore);
			
			String sScore = gameActivity.getString(R.string.score) + ": " + gameActivity.iScore;
			tvScore.setText(sScore);
			
			
			// For example, a score of 2000 falls in the middle range and earns two stars.
			if(gameActivity.iScore > 0 && gameActivity.iScore < 1750){
				iXing = 1;
			}else if(gameActivity.iScore >= 1750 && gameActivity.iScore < 3500){
				iXing = 2;
			}else if(gameActivity.iScore >= 3500){
				iXing = 3;
			}
			
			// The first star appears after 300 ms, and each shown star queues the next after 700
			// ms. With two stars they appear at about 300 and 1000 ms, and the run at 1700 ms
			// finds iNextXing 3 above iXing and stops.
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
	
	/**
	 * One-based index of the next star to reveal. It advances only after its message is sent.
	 */
	int iNextXing = 1;
	Runnable dialogThread = new Runnable() {
		@Override
		public void run() {
			Message msg = dialogHandler.obtainMessage();
			msg.arg1 = iNextXing;
			msg.what = 1;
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
	 * Once the dialog is dismissed, no more stars are sent or scheduled, though a message already
	 * queued still makes its star visible.
	 */
	public void onDismiss(DialogInterface dialog) {
		isShow = false;
	}
	
}
