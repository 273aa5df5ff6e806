/*
 * Shows the game's pause menu with continue, restart, music toggle and help buttons. One shared
 * listener routes every click by the Integer tag each button gets in initView. Restart and music
 * clicks are sent to the Handler from the three-argument constructor as empty messages whose what
 * equals the button's tag. The music setting is read from SoundPlayer when the view is built and
 * written back on each toggle.
 */
package cn.garrevio.game.plumber3;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Paint;
import android.os.Bundle;
import android.os.Handler;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

public class PauseDialog extends Dialog {
	private Context context;
	private Button btnMuButton;
	private boolean bPlaySound;// 是否开启了音效
	private Handler mHandler;
	/**
	 * These tag values double as message codes sent to mHandler, so whoever handles them must use
	 * the same numbers.
	 */
	private final int TAG_BTN_MUSIC = 10004;
	private final int TAG_BTN_CONTINUE = 200002;
	private final int TAG_BTN_RESTART = 200003;
	private final int TAG_BTN_HELP = 200004;
	public final static int STATE_MOUSE_RUNNING = 3;
	public final static int STATE_RUNNING = 5;

	/**
	 * The theme goes to the Dialog superclass; mHandler receives the restart and music messages.
	 */
	public PauseDialog(Context context, int theme, Handler mHandler) {
		super(context, theme);
		this.context = context;
		this.mHandler = mHandler;
	}

	public PauseDialog(Context context) {
		super(context);
		this.context = context;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.dialog_pause);
		initView();
	}

	private void initView() {
		// Read from SoundPlayer each time the view is built, so the button icon matches the
		// current setting.
		bPlaySound = SoundPlayer.isMusicSt();
		Button btnContinue = (Button) findViewById(R.id.btn_continue);
		btnContinue.setOnClickListener(mClick);
		btnContinue.setTag(TAG_BTN_CONTINUE);

		Button btnRestart = (Button) findViewById(R.id.btn_gamerestart);
		btnRestart.setOnClickListener(mClick);
		btnRestart.setTag(TAG_BTN_RESTART);

		btnMuButton = ((Button) findViewById(R.id.btn_gamemusic));
		btnMuButton.setOnClickListener(mClick);
		btnMuButton.setTag(TAG_BTN_MUSIC);
		if (bPlaySound) {
			btnMuButton.setBackgroundResource(R.drawable.btn_music_open_bg);
		} else {
			btnMuButton.setBackgroundResource(R.drawable.btn_music_close_bg);
		}

		Button btnHelp = (Button) findViewById(R.id.btn_gamehelp);
		btnHelp.setOnClickListener(mClick);
		btnHelp.setTag(TAG_BTN_HELP);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back cancels the dialog, then the event still goes to the default handling.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			cancel();
		}
		return super.onKeyDown(keyCode, event);
	}

	private View.OnClickListener mClick = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			// Relies on each clicked view carrying the Integer tag set in initView.
			int which = (Integer) v.getTag();
			switch (which) {
			case TAG_BTN_CONTINUE:
				cancel();
				break;
			case TAG_BTN_MUSIC:
				// Flip the flag, store it in SoundPlayer, swap the icon, then tell the handler
				// with TAG_BTN_MUSIC.
				bPlaySound = !bPlaySound;
				SoundPlayer.setMusicSt(bPlaySound);
				if (bPlaySound) {
					btnMuButton
							.setBackgroundResource(R.drawable.btn_music_open_bg);
				} else {
					btnMuButton
							.setBackgroundResource(R.drawable.btn_music_close_bg);
				}
				mHandler.sendEmptyMessage(TAG_BTN_MUSIC);
				break;
			case TAG_BTN_RESTART:
				// Posted first, then the dialog closes; the handler processes the message later on
				// its own looper.
				mHandler.sendEmptyMessage(TAG_BTN_RESTART);
				cancel();
				break;
			case TAG_BTN_HELP:
				// Each help click builds a new dialog from the about layout and sets both title
				// views to the same text.
				final Dialog dialog = new Dialog(context, R.style.MyDialog);
				dialog.setContentView(R.layout.dialog_about);
				
				TextView tvDialogTitle = (TextView) dialog
						.findViewById(R.id.tv_dialog_title);
				tvDialogTitle.setText("帮助");
				
				TextView tvDialogTitle1=(TextView) dialog.findViewById(R.id.tv_dialog_title_1);
				tvDialogTitle1.setText("帮助");
				
				
				// The first title's paint is switched to stroke, so its glyphs are drawn as
				// 5-pixel outlines.
				Paint tp = tvDialogTitle.getPaint();
				tp.setStyle(Paint.Style.STROKE);
				tp.setStrokeWidth(5);

				TextView tvDialogContent = (TextView) dialog
						.findViewById(R.id.tv_dialog_content);
				String content=context.getString(R.string.helpContent);
				
				tvDialogContent.setText(content);
				Button btnDialogClose = (Button) dialog
						.findViewById(R.id.btn_dialog_close);
				btnDialogClose.setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
						if (dialog != null && dialog.isShowing()) {
							dialog.cancel();
						}
					}
				});
				if (dialog != null && !dialog.isShowing()) {
					dialog.show();
				}
				break;
			}
		}
	};
}
