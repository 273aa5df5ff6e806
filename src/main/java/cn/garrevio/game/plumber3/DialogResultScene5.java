/*
 * Runs the scene 5 result screen as its own Activity, not a Dialog, and reads the outcome and
 * score from the launching Intent's "bWin" and "iScore" extras. A win schedules one delayed
 * message for each star earned. The Handler shows each star with a sound, but only while the
 * window has focus. The button pressed is reported by writing a code into the static
 * GameActivityScene5.iIntoState before the activity finishes.
 */
package cn.garrevio.game.plumber3;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

public class DialogResultScene5 extends Activity {
	public static final int MSG_SET_XING1 = 1;
	public static final int MSG_SET_XING2 = 2;
	public static final int MSG_SET_XING3 = 3;
	
	private ImageView ivXing1;
	private ImageView ivXing2;
	private ImageView ivXing3;
	private TextView tvScore;
	
	private boolean bWin;
	private int iScore;
	
	private boolean bisShow;
	
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Prepares SoundPlayer before the Handler can call playSound.
		SoundPlayer.init(this);
		bisShow = true;
		bWin = getIntent().getBooleanExtra("bWin", false);
		// A missing score defaults to -1, which earns no stars in setXing.
		iScore = getIntent().getIntExtra("iScore", -1);
		if(bWin){
			setContentView(R.layout.dialog_success_5);
			findViewById(R.id.btn_dialog_next).setOnClickListener(mClick);
			ivXing1 = (ImageView)findViewById(R.id.ivXing1);
			ivXing2 = (ImageView)findViewById(R.id.ivXing2);
			ivXing3 = (ImageView)findViewById(R.id.ivXing3);
			tvScore = (TextView)findViewById(R.id.tvScore);
			
			String sScore = getString(R.string.score) + ": " + iScore;
			tvScore.setText(sScore);
			
			setXing();
		}else{
			setContentView(R.layout.dialog_over_5);
		}		
		findViewById(R.id.btn_dialog_home).setOnClickListener(mClick);
		findViewById(R.id.btn_dialog_again).setOnClickListener(mClick);
	}
	
	private void setXing(){
		if (iScore >= 3500) {
			for (int i=1;i<=3;i++) {
				// Each message's what equals its star number, so stars 1, 2 and 3 arrive at 600,
				// 1100 and 1600 ms.
				handler.sendEmptyMessageDelayed(i, i*500+100);
			}
		} else if (iScore >= 1750 && iScore < 3500) {
			for (int i=1;i<=2;i++) {
				handler.sendEmptyMessageDelayed(i, i*500+100);
			}
		} else if (iScore > 0 && iScore < 1750) {
			handler.sendEmptyMessageDelayed(MSG_SET_XING1, 600);
		}
	}
	
	View.OnClickListener mClick = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			if(v.getId() == R.id.btn_dialog_next){
				// Codes 1, 2 and 3 stand for the next, home and again buttons.
				GameActivityScene5.iIntoState = 1;
			}else if(v.getId() == R.id.btn_dialog_home){
				GameActivityScene5.iIntoState = 2;
			}else if(v.getId() == R.id.btn_dialog_again){
				GameActivityScene5.iIntoState = 3;
			}
			bisShow = false;
			finish();
		}
	};
	
	public void onWindowFocusChanged(boolean hasFocus) {
		super.onWindowFocusChanged(hasFocus);
		if(hasFocus){
			bisShow = true;
		}else{
			bisShow = false;
		}
	}
	
	public Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			// bisShow follows window focus. A star whose message arrives while focus is lost is
			// dropped, not retried, so that star stays hidden.
			if(bisShow){		
				if (msg.what == MSG_SET_XING1) {
					SoundPlayer.playSound(R.raw.xing);
					ivXing1.setVisibility(View.VISIBLE);
				}
				if (msg.what == MSG_SET_XING2) {
					SoundPlayer.playSound(R.raw.xing);
					ivXing2.setVisibility(View.VISIBLE);
				}
				if (msg.what == MSG_SET_XING3) {
					SoundPlayer.playSound(R.raw.xing);
					ivXing3.setVisibility(View.VISIBLE);
				}
			}
		}
	};
	
}
