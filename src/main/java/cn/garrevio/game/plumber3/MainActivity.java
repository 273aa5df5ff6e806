/*
 * Runs the game's start menu: a play button that opens SceneActivity, a settings panel that slides
 * in and out with sound, about, help and exit buttons, and a gift offer that leads to a purchase.
 * Button clicks on the screen go through onClick. The settings, about and help buttons post
 * MSG_GAME_SHEZHI_SHOW to the handler, which rebuilds the slide animations and toggles the panel
 * using bBtnFlag. A finished purchase returns to the same handler as MSG_BUY_SOMETHING. It raises
 * the stored counts and clears the gift flag that onResume reads to decide whether the gift button
 * is shown.
 */
package cn.garrevio.game.plumber3;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Paint;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import cn.solrelin.checkversion.CheckVersion;
import cn.garrevio.game.plumber3.pay.PayDialog;

public class MainActivity extends Activity implements View.OnClickListener {

	private PlumberApp app;
	private Intent intent;
	private ImageButton giftBtn;
	/**
	 * queryData reads the "data" file, which holds refCount and gift. queryData2 reads the "data2"
	 * file, which holds pauseCount. The two editors write back to the matching file, so each key
	 * must go through its own editor.
	 */
	private SharedPreferences queryData;
	private SharedPreferences queryData2;
	private SharedPreferences.Editor saveData;
	private SharedPreferences.Editor saveData2;
	/**
	 * Copy of the stored "gift" flag. It is true until a purchase completes.
	 */
	private boolean gift;
	// 不续设置和界面布局动画，以及声音控制
	private Button shezhiButton;
	private Button btn_Music;
	private Button btn_About;
	private Button btn_Help;
	private Button exitButton;
	private boolean bPlaySound;

	/**
	 * Panel that holds the menu buttons. It is slid in and out by the handler and hidden with GONE
	 * after each slide-out.
	 */
	private RelativeLayout layoutSet;

	/**
	 * Both animations stay null until the first MSG_GAME_SHEZHI_SHOW. They are rebuilt on every
	 * toggle.
	 */
	private TranslateAnimation translate_on;
	private TranslateAnimation translate_off;

	/**
	 * Screen density, used to turn the 135-unit slide distance into pixels.
	 */
	private float density;

	private static final int MSG_GAME_SHEZHI_SHOW = 1004;
	/**
	 * One field is shared by the about, help and gift dialogs, and the close buttons and the
	 * purchase handler all act on whichever dialog it holds.
	 */
	private Dialog dialog;
	//首充购买成功后送道具
	private final int MSG_BUY_SOMETHING = 9999;
	/** True, 展开; False,缩起 */
	private boolean bBtnFlag = true;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// 去除标题影藏标题
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		// The title and fullscreen flags are set before setContentView, because window features
		// must be requested before content is added.
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);
		super.onCreate(savedInstanceState);

		setContentView(R.layout.main);
		DisplayMetrics dm = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(dm);
		density = dm.density;

		app = (PlumberApp) getApplication();

		SoundPlayer.init(this);

		// Sound state is read once here. After that, the music button flips it and pushes each
		// change back through SoundPlayer.setMusicSt.
		bPlaySound = SoundPlayer.isMusicSt();

		ImageButton ibtn = (ImageButton) findViewById(R.id.play);
		ibtn.setOnClickListener(this);

		layoutSet = (RelativeLayout) findViewById(R.id.layoutSet);
		giftBtn = (ImageButton) findViewById(R.id.btn_gift);
		queryData = getSharedPreferences("data", MODE_PRIVATE);
		saveData = queryData.edit();		
		
		queryData2 = getSharedPreferences("data2", MODE_PRIVATE);
		saveData2 = queryData2.edit();

		// 初始化菜单布局
		shezhiButton = (Button) findViewById(R.id.btn_Shezhi);
		btn_Music = (Button) findViewById(R.id.btn_Music);
		// 根据声音开闭状态设置菜单图标
		if (bPlaySound) {
			btn_Music.setBackgroundResource(R.drawable.btn_main_music_open_bg);
		} else {
			btn_Music.setBackgroundResource(R.drawable.btn_main_music_close_bg);
		}
		btn_About = (Button) findViewById(R.id.btn_About);
		btn_Help = (Button) findViewById(R.id.btn_Help);
		exitButton = (Button) findViewById(R.id.btn_Exit);
		layoutSet = (RelativeLayout) findViewById(R.id.layoutSet);
		// 设置菜单按钮监听
		shezhiButton.setOnClickListener(this);
		btn_Music.setOnClickListener(this);
		btn_About.setOnClickListener(this);
		btn_Help.setOnClickListener(this);
		exitButton.setOnClickListener(this);
		
		// The panel starts in the collapsed state, so the first settings tap slides it in.
		bBtnFlag = true;
		
		CheckVersion cv = new CheckVersion(this);
		cv.Check();

	}


	@Override
	protected void onResume() {
		// The "3" defaults make a fresh install show the gift button. It is hidden only when gift
		// is false or both counts are stored as empty strings; refCount "" with pauseCount "5"
		// keeps it shown.
		String refCount = queryData.getString("refCount", "3");
		String pauseCount = queryData2.getString("pauseCount", "3");
		gift = queryData.getBoolean("gift", true);
		if (!gift || (refCount.equals("") && pauseCount.equals(""))) {
			// INVISIBLE, so the button keeps its space in the layout.
			giftBtn.setVisibility(View.INVISIBLE);
		} else {
			// The click listener is attached only when the button stays visible.
			giftBtn.setOnClickListener(this);			
		}

		super.onResume();
	}

	@Override
	protected void onPause() {
		// If the panel is open when the screen pauses, it is slid out and marked collapsed.
		// translate_off exists here, because bBtnFlag is false only after the handler has run.
		if (!bBtnFlag) {
			layoutSet.startAnimation(translate_off);
			bBtnFlag = true;
		}
		super.onPause();
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.play:
			intent = new Intent(this, SceneActivity.class);
			startActivity(intent);
			// Finishing removes this menu after the scene starts, so it does not wait underneath.
			MainActivity.this.finish();
			break;
		case R.id.btn_Shezhi:
			handler.sendEmptyMessage(MSG_GAME_SHEZHI_SHOW);
			break;
		// 操作声音动画
		case R.id.btn_Music:
			// Flips the sound state and saves it, then swaps the icon to match.
			bPlaySound = !bPlaySound;
			SoundPlayer.setMusicSt(bPlaySound);
			// 根据声音状态改变背景图片
			if (bPlaySound) {
				btn_Music.setBackgroundResource(R.drawable.btn_main_music_open_bg);
			} else {
				btn_Music
						.setBackgroundResource(R.drawable.btn_main_music_close_bg);
			}
			break;
		// 显示关于动画
		case R.id.btn_About:
			dialog = new Dialog(MainActivity.this, R.style.MyDialog);
			dialog.setContentView(R.layout.dialog_about);
			TextView tv_dialog_title = (TextView) dialog
					.findViewById(R.id.tv_dialog_title);
			tv_dialog_title.setText("关于");
			TextView tv_dialog_title_1 = (TextView) dialog
					.findViewById(R.id.tv_dialog_title_1);
			tv_dialog_title_1.setText("关于");
			// Only the first title view gets a 5-pixel stroke style, so it draws as an outline
			// while the second keeps the normal fill.
			Paint paint_tv_dialog_title = tv_dialog_title.getPaint();
			paint_tv_dialog_title.setStyle(Paint.Style.STROKE);
			paint_tv_dialog_title.setStrokeWidth(5);
			TextView tv_dialog_content = (TextView) dialog
					.findViewById(R.id.tv_dialog_content);
			Resources res = getResources();
			// Joins entries 0 to 6 of aboutContent, each followed by a newline. The array needs at
			// least seven entries, or the index lookup throws.
			String strContent = res.getStringArray(R.array.aboutContent)[0]
					+ "\n" + res.getStringArray(R.array.aboutContent)[1]
					+ "\n" + res.getStringArray(R.array.aboutContent)[2]
					+ "\n" + res.getStringArray(R.array.aboutContent)[3]
					+ "\n" + res.getStringArray(R.array.aboutContent)[4]
					+ "\n" + res.getStringArray(R.array.aboutContent)[5]
					+ "\n" + res.getStringArray(R.array.aboutContent)[6]
					+ "\n";
			tv_dialog_content.setText(strContent);
			Button btn_close = (Button) dialog
					.findViewById(R.id.btn_dialog_close);
			btn_close.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View arg0) {
					// Closing cancels the dialog and clears the shared field, but only while it is
					// showing and the activity is alive.
					if (dialog != null && dialog.isShowing() && !isFinishing()) {
						dialog.cancel();
						dialog = null;
					}
				}
			});
			if (dialog != null && !dialog.isShowing() && !isFinishing()) {
				dialog.show();
			}
			// Posts the toggle, which slides the panel out when it is open.
			handler.sendEmptyMessage(MSG_GAME_SHEZHI_SHOW);
			break;
		// 显示帮助动画
		case R.id.btn_Help:
			dialog = new Dialog(MainActivity.this, R.style.MyDialog);
			dialog.setContentView(R.layout.dialog_about);
			TextView tv_dialog_title1 = (TextView) dialog
					.findViewById(R.id.tv_dialog_title);
			tv_dialog_title1.setText("帮助");
			TextView tv_dialog_title_1_1 = (TextView) dialog
			.findViewById(R.id.tv_dialog_title_1);
		    tv_dialog_title_1_1.setText("帮助");
			Paint paint_tv_dialog_title1 = tv_dialog_title1.getPaint();
			paint_tv_dialog_title1.setStyle(Paint.Style.STROKE);
			paint_tv_dialog_title1.setStrokeWidth(5);
			TextView tv_dialog_content1 = (TextView) dialog
					.findViewById(R.id.tv_dialog_content);
			tv_dialog_content1.setText(getString(R.string.helpContent));
			Button btn_close1 = (Button) dialog
					.findViewById(R.id.btn_dialog_close);
			btn_close1.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View arg0) {
					if (dialog != null && dialog.isShowing() && !isFinishing()) {
						dialog.cancel();
						dialog = null;
					}

				}
			});
			if (dialog != null && !dialog.isShowing() && !isFinishing()) {
				dialog.show();
			}
			handler.sendEmptyMessage(MSG_GAME_SHEZHI_SHOW);
			break;
		case R.id.btn_Exit:
			exitDialog();
			break;
		case R.id.btn_gift:
			// A gift dialog is built only while no dialog is showing. A close button clears the
			// field after cancelling; Back closes a dialog and leaves the field set.
			if (dialog == null || !dialog.isShowing()) {
				dialog = new Dialog(MainActivity.this, R.style.MyDialog);
				dialog.setContentView(R.layout.dialog_gift);
				TextView dialog_gift = (TextView) dialog
						.findViewById(R.id.tv_dialog_title);
				dialog_gift.setText("新手礼包");
				TextView dialog_gift2 = (TextView) dialog
						.findViewById(R.id.tv_dialog_title_1);
				dialog_gift2.setText("新手礼包");
				Paint paint_gift_dialog_title = dialog_gift.getPaint();
				paint_gift_dialog_title.setStyle(Paint.Style.STROKE);
				paint_gift_dialog_title.setStrokeWidth(5);
				TextView gift_dialog_content1 = (TextView) dialog
						.findViewById(R.id.tv_dialog_content);
				gift_dialog_content1.setText(getString(R.string.gift));
				Button btn_close2 = (Button) dialog
						.findViewById(R.id.btn_dialog_close);
				Button btnBuy = (Button) dialog.findViewById(R.id.btn_buy);
				btnBuy.setVisibility(View.VISIBLE);
				btnBuy.setOnClickListener(new View.OnClickListener(){

					@Override
					public void onClick(View v) {
						// The handler and MSG_BUY_SOMETHING are passed in so that a successful
						// payment arrives back as that message.
						new PayDialog(MainActivity.this, handler, MSG_BUY_SOMETHING,
								125001, 1, 0);
					}
					
				});
				btn_close2.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View arg0) {
						if (dialog != null && dialog.isShowing()
								&& !isFinishing()) {
							dialog.cancel();
							dialog = null;
						}
					}
				});
				if (dialog != null && !dialog.isShowing() && !isFinishing()) {
					dialog.show();
				}
			}
			break;

		}

	}

	/**
	 * 展开,缩回不须设置界面动画
	 */
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(android.os.Message msg) {

			switch (msg.what) {
			case MSG_GAME_SHEZHI_SHOW:

				// Slides in from density*135 pixels below to the resting spot. On a density-2
				// screen that is 270 px over 500 ms, and fill-after holds the end position.
				translate_on = new TranslateAnimation(0, 0, density * 135, 0); // 创建对象用于指定平移动画效果
				translate_on.setDuration(500); // 设置移动时间为0.5秒钟
				translate_on.setFillAfter(true);// 动画保持在播放完成后的状态。
				// 缩回
				translate_off = new TranslateAnimation(0, 0, 0, density * 135);
				translate_off.setDuration(500);
				translate_off.setFillAfter(true);

				translate_on.setAnimationListener(translate_mAnimListener);
				translate_off.setAnimationListener(translate_mAnimListener);

				// bBtnFlag true means collapsed, so the panel is shown and slid in. Otherwise it
				// is slid out.
				if (bBtnFlag) {
					// 展开
					layoutSet.startAnimation(translate_on);
					layoutSet.setVisibility(View.VISIBLE);
					bBtnFlag = false;
				} else {
					layoutSet.startAnimation(translate_off);
					// The panel is set GONE when the slide-out ends, in translate_mAnimListener.
					bBtnFlag = true;
				}

				break;
			case MSG_BUY_SOMETHING:
				// Cancels the gift dialog but leaves the field set. The next gift tap sees it is
				// not showing and builds a fresh one.
				if(dialog != null && dialog.isShowing() && !isFinishing()){
					dialog.cancel();
				}
				Toast.makeText(MainActivity.this,
						"支付成功", Toast.LENGTH_LONG)
						.show();

				// 这里添购买的道具给玩家
				giftBtn.setVisibility(View.INVISIBLE);
				// The gift is marked as used, so onResume hides the button from now on.
				gift = false;
				String refCount = queryData.getString("refCount",
						"3");
				String pauseCount = queryData2.getString(
						"pauseCount", "3");
				// Adds one only to a non-empty count. "3" becomes "4", while an empty string is
				// left as it is.
				if (!refCount.equals("")) {
					int count = Integer.parseInt(refCount);
					refCount = String.valueOf(count + 1);
					saveData.putString("refCount", refCount);
				}
				saveData.putBoolean("gift", gift);
				// The "data" editor is committed every time, which saves the gift flag even when
				// refCount was empty.
				saveData.commit();

				// pauseCount lives in "data2", so it needs its own commit, which happens only when
				// the count is non-empty.
				if (!pauseCount.equals("")) {
					int count = Integer
							.parseInt(pauseCount);
					pauseCount = String.valueOf(count + 1);
					saveData2.putString("pauseCount", pauseCount);
					saveData2.commit();
				}
				
				
				break;
			}

		}
	};

	/**
	 * Only the slide-out needs an end step, to hide the panel. The slide-in set VISIBLE before it
	 * started.
	 */
	private Animation.AnimationListener translate_mAnimListener = new Animation.AnimationListener() {

		@Override
		public void onAnimationEnd(Animation arg0) {
			if (arg0 == translate_off)
				layoutSet.setVisibility(View.GONE);
		}

		@Override
		public void onAnimationRepeat(Animation arg0) {

		}

		@Override
		public void onAnimationStart(Animation arg0) {
		}
	};

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back opens the exit confirmation instead of closing the screen. Other keys go on to the
		// system.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			exitDialog();
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	// 退出对话框
	private void exitDialog() {
		// The yes button finishes the activity and then ends the process with System.exit(1). The
		// no button only dismisses the dialog.
		Dialog dialog_exit = new AlertDialog.Builder(MainActivity.this)
				.setTitle(R.string.dialog_exit)
				.setMessage(R.string.dialog_exit_content)
				.setPositiveButton(R.string.dialog_exit_yes,
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								dialog.dismiss();
								MainActivity.this.finish();
								System.exit(1);

							}
						})
				.setNegativeButton(R.string.dialog_exit_no,
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								dialog.dismiss();
							}
						}).create();
		// Outside touches and Back cannot close the confirmation, so the player must choose one of
		// the two buttons.
		dialog_exit.setCanceledOnTouchOutside(false);
		dialog_exit.setCancelable(false);
		dialog_exit.show();
	}
}
