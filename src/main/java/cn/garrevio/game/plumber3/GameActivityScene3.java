/*
 * Runs one level of a pipe-rotating board on a 10-by-4 grid. Each tap rotates a cell, and check()
 * then searches depth-first from the left column for a chain that reaches the right column. A
 * chain that connects is stored in arrConnPipes as {cell, direction, depth} entries. The handler
 * and flowRunnable then animate it one depth at a time, and the level succeeds if enough fruit has
 * been counted. Meanwhile a Timer ticks every 100 ms on its own thread and posts the remaining
 * time to the handler, which moves the eater across the bar and ends the level at zero; iState
 * decides when touches, checks and refreshes are accepted.
 */
package cn.garrevio.game.plumber3;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.graphics.drawable.AnimationDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.view.animation.TranslateAnimation;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Stack;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Serves as the click listener for its own buttons and for the result dialog's buttons, and as the
 * touch listener of the pipe layout.
 */
public class GameActivityScene3 extends Activity implements
		View.OnClickListener, View.OnTouchListener {

	/**
	 * Cell size in dp; every pixel position multiplies it by dm.density.
	 */
	public static final int ITEM_W = 50;
	public static final int ITEM_H = 50;
	/**
	 * Cells are stored row-major, so index = row * ITEM_COL + col. Column 0 holds the start cells
	 * and column ITEM_COL - 1 the end cells, and neither column is replaced by refreshPipe or
	 * refilled by dropPipe.
	 */
	public static final int ITEM_COL = 10;
	public static final int ITEM_ROW = 4;
	public static final int MSG_OVER = 1;
	public static final int MSG_SUCCESS = 2;
	public static final int MSG_FLOW = 3;
	public static final int MSG_EAT = 4;
	public static final int	MSG_EAT_AD_START	= 6;
    public static final int MSG_REMOVEVIEW = 7;
	/**
	 * Values for iState; touches, refreshes and check() act only in STATE_RUNNING.
	 */
	public static final int STATE_SUCCESS = 1;
	public static final int STATE_OVER = 2;
	public static final int STATE_RUNNING_FLOW = 3;
	public static final int STATE_PAUSE = 4;
	public static final int STATE_RUNNING = 5;
	public static final int STATE_RUNNING_DROP = 6;

	public DisplayMetrics dm;
	/**
	 * Bitmap cache keyed by name; onDestroy recycles every bitmap in it.
	 */
	public HashMap<String, Bitmap> arrData;
	/**
	 * Chain from the last check(): each entry is {cell index, direction taken to enter it, depth},
	 * and depth 0 marks the cells entered straight from the start pipe.
	 */
	public Stack<int[]> arrConnPipes;
	public boolean isPropHuafei = false;
	public boolean isPropSun = false;
	/**
	 * Deepest depth at which the chain enters the last column; it is passed to the end pipes when
	 * the sun prop lies on the chain.
	 */
	public int iEndMaxIndex = 0;
	public int iState;
	public int iScore;
	/**
	 * Remaining time in the same units as iMaxTime; the timer lowers it by 10 every 100 ms, so
	 * 1000 units last 10 s.
	 */
	public int iTime;
	public int iMaxFruitCount;
	public int iCurFruitCount;
	public TextView tvFruitCount;
	public RelativeLayout rlPipe;
	public RelativeLayout rlGame;

	/**
	 * Depth that the next MSG_FLOW will draw.
	 */
	private int iFlowStep = 0;
	/**
	 * Deepest depth found in arrConnPipes.
	 */
	private int iRunnableMaxIndex = 0;
	/**
	 * Pixel origin of cell 0, with the grid centred in the display.
	 */
	private int posItemY;
	private int posItemX;
	private int iMaxTime;
	private boolean isConnEnd;
	private ImageView ivPgx1;
	private ImageView ivPgx2;
	private ImageView ivPgx3;
	private ImageView ivEat;
	/**
	 * Pixels the eater moves per time unit, so that the whole 270 dp track spans iMaxTime.
	 */
	private float fPgStep;
	private DialogResult dialogResult;
	private PlumberApp app;
	private Timer tUpdateEat;
	private SharedPreferences queryData;
	private SharedPreferences.Editor saveData;

	public Pipe[] arrPipes = new Pipe[ITEM_COL * ITEM_ROW];

	/**
	 * The handler is created on the main thread, so messages posted from the timer thread update
	 * views there.
	 */
	Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case MSG_FLOW:
				/**
				 * 流程： 1、获取PIPE在arrConnPipes中，与index相同的数据； 2、更新他们的流水状态；
				 * 3、设置index加1，重复1至2的处理；
				 * 4、如果循环index超过arrConnPipes中的最大index，结束MSG_FLOW消息重复发送；果实数量足够时发送MSG_SUCCESS。
				 */
				for (int[] step : getStackByIndex(iFlowStep)) {
					// Kind-1 pipes show water entering from step[1]. Kind-3 pipes get updateFruit
					// with this depth, unless the sun prop moves that call to flowRunnable.
					if (arrPipes[step[0]].iPipeType == 1) {
						arrPipes[step[0]].flow(step[1]);
					} else if (!isPropSun
							&& arrPipes[step[0]].iPipeType == 3) {
						arrPipes[step[0]].updateFruit(iFlowStep);
					}
				}
				// The last depth waits 50 ms instead of 140 before the runnable ends the run.
				if (iFlowStep == iRunnableMaxIndex) {
					mHandler.postDelayed(flowRunnable, 50);
				} else {
					mHandler.postDelayed(flowRunnable, 140);
				}
				break;
			case MSG_OVER:
				SoundPlayer.pauseMusicGo();
				SoundPlayer.playSound(R.raw.over);
				iState = STATE_OVER;
				dialogResult = new DialogResult(GameActivityScene3.this,
						R.style.dialog_over_3);
				dialogResult.show();
				break;
			case MSG_SUCCESS:
				saveScore();
				SoundPlayer.pauseMusicGo();
				iState = STATE_SUCCESS;
				dialogResult = new DialogResult(GameActivityScene3.this,
						R.style.dialog_success_3);
				dialogResult.show();
				break;
			case MSG_EAT:
				// arg1 is the remaining time. With iMaxTime 6000, pgx3 hides once arg1 ≤ 4188 and
				// pgx2 once arg1 ≤ 2088; the visibility check makes each sound play once.
				if (ivPgx3.getVisibility() == View.VISIBLE
						&& msg.arg1 <= iMaxTime * 3490 / 5000) {
					SoundPlayer.playSound(R.raw.eat);
					ivPgx3.setVisibility(View.INVISIBLE);
				}
				if (ivPgx2.getVisibility() == View.VISIBLE
						&& msg.arg1 <= iMaxTime * 1740 / 5000) {
					SoundPlayer.playSound(R.raw.eat);
					ivPgx2.setVisibility(View.INVISIBLE);
				}
				if (msg.arg1 <= 0) {
					SoundPlayer.playSound(R.raw.eat);
					ivPgx1.setVisibility(View.INVISIBLE);
				}
				
				// A zero-length, fill-after translation jumps the eater left by (iMaxTime - arg1 +
				// 1) steps. With density 2 and iMaxTime 6000, fPgStep is 0.09, so at arg1 3000 the
				// eater sits about 270 px left of its start.
				TranslateAnimation taEat = new TranslateAnimation(
						-((iMaxTime - msg.arg1) * fPgStep),
						-((iMaxTime - msg.arg1) * fPgStep) - fPgStep, 0, 0);
				taEat.setDuration(0);
				taEat.setFillAfter(true);
				ivEat.startAnimation(taEat);
				break;
			// Starts the eater's frames; setInitState sends this 500 ms after each reset.
			case MSG_EAT_AD_START :
			    ((AnimationDrawable) ivEat.getDrawable()).start();
			    break;
			case MSG_REMOVEVIEW:
			    // Removes the view carried in msg.obj from its parent, then drops the reference.
			    View v=(View)msg.obj;
			    ((ViewGroup)v.getParent()).removeView(v);
			    msg.obj=null;
			    break;
			}
		}
	};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		SoundPlayer.init(this);
		try {
			// The window feature must be requested before any content is set.
			requestWindowFeature(Window.FEATURE_NO_TITLE);
			getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
					WindowManager.LayoutParams.FLAG_FULLSCREEN);
			super.onCreate(savedInstanceState);
			app = (PlumberApp) getApplicationContext();
			queryData = getSharedPreferences("score", Context.MODE_PRIVATE);
			saveData = queryData.edit();
			// The layout is looked up by name, so scene n loads layout game_n.
			int resourceID = getResources().getIdentifier(
					"game_" + app.iCurScene, "layout", getPackageName());
			setContentView(resourceID);
			dm = getApplicationContext().getResources().getDisplayMetrics();
			tvFruitCount = ((TextView) findViewById(R.id.tvFruitCount));
			// With width 1280 px and density 2 the grid is 1000 px wide, so posItemX = 140 + 12 =
			// 152; at height 720, posItemY = (720 - 400) / 2 = 160.
			posItemX = (int) ((dm.widthPixels - ITEM_W * ITEM_COL * dm.density) / 2 + 6 * dm.density);
			posItemY = (int) ((dm.heightPixels - ITEM_H * ITEM_ROW * dm.density) / 2);
			rlGame = (RelativeLayout) findViewById(R.id.rlGame);
			rlPipe = (RelativeLayout) findViewById(R.id.rlPipe);
			rlPipe.setOnTouchListener(this);
			arrConnPipes = new Stack<int[]>();
			arrData = new HashMap<String, Bitmap>();
			ImageButton btnPlaySound = ((ImageButton) findViewById(R.id.butPlaySound));
			if (SoundPlayer.isMusicSt()) {
				btnPlaySound.setBackgroundResource(getResources()
						.getIdentifier("soundon_2", "drawable",
								getPackageName()));
			} else {
				btnPlaySound.setBackgroundResource(getResources()
						.getIdentifier("soundoff_2", "drawable",
								getPackageName()));
			}
			btnPlaySound.setOnClickListener(this);
			((Button) findViewById(R.id.level)).setOnClickListener(this);

			(findViewById(R.id.butRefresh)).setOnClickListener(this);
			ivPgx1 = ((ImageView) findViewById(R.id.pgx1));
			ivPgx2 = ((ImageView) findViewById(R.id.pgx2));
			ivPgx3 = ((ImageView) findViewById(R.id.pgx3));
			ivEat = ((ImageView) findViewById(R.id.eat));
			setInitState();
		} catch (Exception e1) {
			// Any failure during setup, such as a layout name with no match, returns to
			// MainActivity.
			Intent intent = new Intent(this, MainActivity.class);
			startActivity(intent);
			finish();
		}
	}

	protected void onResume() {
		// onCreate has already started the timer, so the null check keeps a second Timer from
		// being made.
		if (iState == STATE_RUNNING && tUpdateEat == null) {
			startUpdateEat();
		} else if (iState == STATE_RUNNING_FLOW && !mHandler.hasMessages(MSG_FLOW)) {
			// A board dealt joined has sent its MSG_FLOW already; a flow stopped by onPause goes
			// on.
			mHandler.post(flowRunnable);
			SoundPlayer.startMusicGo();
		}
		super.onResume();
	}

	protected void onPause() {
		// Only a running board's countdown is stopped here, and onResume restarts it for that
		// state.
		if (iState == STATE_RUNNING) {
			stopUpdateEat();
		}
		// On resume, a flow in progress goes on after the last depth drawn.
		if (mHandler.hasMessages(MSG_FLOW)) {
			mHandler.removeMessages(MSG_FLOW);
			// The runnable already counted the queued message, so stepping back lets the resumed
			// runnable send the same depth again. For example, with depth 3 pending, iFlowStep
			// drops to 2 and the next run sends 3.
			iFlowStep--;
		}
		mHandler.removeCallbacks(flowRunnable);
		SoundPlayer.pauseMusicGo();
		super.onPause();
	}

	protected void onDestroy() {
		// arrData is null when onCreate failed before making it.
		if (arrData != null) {
			Iterator<String> iterator = arrData.keySet().iterator();
			while (iterator.hasNext()) {
				String name = iterator.next();
				arrData.get(name).recycle();
			}
		}
		super.onDestroy();
	}

	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean isBack = false;
		switch (keyCode) {
		case KeyEvent.KEYCODE_BACK:
			Intent intent = new Intent(this, MenuActivity.class);
			startActivity(intent);
			finish();
			isBack = true;
			break;
		}
		// Back is consumed here, so the system does not handle it a second time.
		return isBack ? isBack : super.onKeyDown(keyCode, event);
	}

	private void setInitState() {
		ivPgx1.setVisibility(View.VISIBLE);
		ivPgx2.setVisibility(View.VISIBLE);
		ivPgx3.setVisibility(View.VISIBLE);
		findViewById(R.id.butRefresh).setEnabled(true);
		findViewById(R.id.butRefresh).setBackgroundResource(R.drawable.refresh_3);
		// The old countdown is stopped before a new one starts.
		stopUpdateEat();
		if (iState == STATE_RUNNING_FLOW) {
			SoundPlayer.pauseMusicGo();
			mHandler.removeMessages(MSG_FLOW);
		}
		mHandler.sendEmptyMessageDelayed(MSG_EAT_AD_START, 500);
		((Button) findViewById(R.id.level)).setText(app.iCurLevel + "");
		// Level 3 gives iMaxTime 8000 (80 s) and 7 fruit to collect. iTime starts 10 higher
		// because the first tick runs at once and subtracts 10, which places the eater at offset
		// 0.
		iMaxTime = app.iCurLevel * 1000 + 5000;
		iTime = iMaxTime + 10;
		fPgStep = 270 * dm.density / iMaxTime;
		iState = STATE_PAUSE;
		iMaxFruitCount = app.iCurLevel + 4;
		iCurFruitCount = 0;
		tvFruitCount.setText(iCurFruitCount + "/" + iMaxFruitCount);
		initMap();
		startUpdateEat();
		iState = STATE_RUNNING;
		// A freshly dealt board may already connect, and in that case check() starts the flow at
		// once.
		check();
	}

	private void initMap() {
		// Each Pipe is positioned by its top-left padding inside rlPipe.
		rlPipe.removeAllViews();
		for (int i = 0; i < ITEM_COL * ITEM_ROW; i++) {
			Pipe item = new Pipe(GameActivityScene3.this, i);
			rlPipe.addView(item);
			Point p = getPointWithIndex(i);
			item.setPadding(p.x, p.y, 0, 0);
			arrPipes[i] = item;
		}
	}

	/**
	 * Replaces every pipe in columns 1 to ITEM_COL - 2 with a new Pipe, keeping the start and end
	 * columns.
	 */
	private void refreshPipe(){
	    for (int i = 0; i < ITEM_COL * ITEM_ROW; i++) {
	        if (i % ITEM_COL == 0 || i % ITEM_COL == ITEM_COL - 1) continue;
            rlPipe.removeView(arrPipes[i]);
            Pipe item = new Pipe(GameActivityScene3.this, i);
            rlPipe.addView(item);
            Point p = getPointWithIndex(i);
            item.setPadding(p.x, p.y, 0, 0);
            arrPipes[i] = item;
        }
	}
	
	public void dropPipe() {
		SoundPlayer.pauseMusicGo();
		// Removes every flowed pipe, which leaves nulls for the refill below.
		for (int i = 0; i < arrPipes.length; i++) {
			Pipe pipe = arrPipes[i];
			if (pipe != null) {
				if (pipe.isFlowed) {
					rlPipe.removeView(pipe);
					arrPipes[i] = null;
				}
			}
		}
		// Walking backwards fills the lower rows first, so a pipe pulled down leaves a null that
		// is filled when the loop reaches its old cell. For example, if rows 2 and 3 of column 3
		// flowed, cell 33 takes pipe 13, cell 23 takes pipe 3, and cells 13 and 3 get new pipes.
		for (int i = ITEM_ROW * ITEM_COL - 1; i >= 0; i--) {
			int x = i % ITEM_COL;
			int y = i / ITEM_COL;
			if (x == 0 || x == ITEM_COL - 1) {
				continue;
			}
			if (arrPipes[i] == null) {
				Pipe pipe = null;
				Point newPoint = getPointWithIndex(i);
				int iAlpha=0;
				float oldPointY=0f;
				while (--y >= 0) {
					if (arrPipes[y * ITEM_COL + x] != null) {
						pipe = arrPipes[y * ITEM_COL + x];
						arrPipes[i] = pipe;
						arrPipes[y * ITEM_COL + x] = null;
						iAlpha = 1;
						oldPointY = getPointWithIndex(y * ITEM_COL + x).y;
						break;
					}
				}
				// A new pipe starts one row above the grid and stays hidden by a fill-after zero
				// alpha until its delay ends.
				if (pipe == null) {
					pipe = new Pipe(GameActivityScene3.this, i);
					rlPipe.addView(pipe);
					pipe.setPadding(newPoint.x, (int)(posItemY - ITEM_H * dm.density), 0,0);
					arrPipes[i] = pipe;
					iAlpha = 0;
					AlphaAnimation aa = new AlphaAnimation(0, 0);
					aa.setFillAfter(true);
					pipe.startAnimation(aa);
					oldPointY = posItemY - ITEM_H * dm.density;
				}
				// The pipe learns its new cell index.
				pipe.iPoint = i;
				AlphaAnimation aa = new AlphaAnimation(iAlpha, 1);
				aa.setDuration(100);
				aa.setFillAfter(true);
				
				// Padding is cleared below, so these absolute deltas alone place the pipe, moving
				// it from the old row's y to the new row's y.
				TranslateAnimation ta = new TranslateAnimation(newPoint.x, newPoint.x, oldPointY, newPoint.y);
				final int iFinalI = i;
				final Pipe finalPipe = pipe;
				ta.setFillAfter(true);
				// Fall time grows with the target row, from 150 ms for row 0 to 600 ms for row 3.
				ta.setDuration((i / ITEM_COL + 1) * 150);
				ta.setInterpolator(new LinearInterpolator());
				ta.setAnimationListener(new Animation.AnimationListener() {
					@Override
					public void onAnimationStart(Animation animation) {
					}

					@Override
					public void onAnimationRepeat(Animation animation) {
					}

					@Override
					public void onAnimationEnd(Animation animation) {
						// Cell 1 is in the top row: it waits 720 ms and falls for 150, ending at
						// 870 ms, and no cell finishes later (rows 1 to 3 end at 840, 810 and
						// 780). Play resumes here only when cell 1 was refilled and the state is
						// STATE_RUNNING_DROP.
						if(iFinalI==1 && iState==GameActivityScene3.STATE_RUNNING_DROP){
						    startUpdateEat();
							iState = STATE_RUNNING;
							check();
						}
					}
				});
		        final AnimationSet as = new AnimationSet(true);
				as.addAnimation(aa);
				as.addAnimation(ta);
				as.setFillAfter(true);
				
				TranslateAnimation taDelay = new TranslateAnimation(newPoint.x, newPoint.x, oldPointY, oldPointY );
				taDelay.setFillAfter(true);
				AlphaAnimation animDelay = new AlphaAnimation(iAlpha, iAlpha);
                // Holds the pipe at its old place, from 180 ms for the bottom row up to 720 ms for
                // the top row, then starts the fade-and-fall set.
                animDelay.setDuration((ITEM_ROW - i / ITEM_COL) * 180);
                animDelay.setFillAfter(true);
                animDelay.setAnimationListener(new Animation.AnimationListener() {
                    @Override
                    public void onAnimationStart(Animation animation) {
                    }

                    @Override
                    public void onAnimationRepeat(Animation animation) {
                    }

                    @Override
                    public void onAnimationEnd(Animation animation) {
                        finalPipe.startAnimation(as);
                    }
                });
				AnimationSet asDelay = new AnimationSet(true);
				asDelay.setFillAfter(true);
				asDelay.addAnimation(animDelay);
				asDelay.addAnimation(taDelay);
				// Padding is cleared because the translations carry the absolute position.
				pipe.setPadding(0,0,0,0);
				pipe.startAnimation(asDelay);
			}
		}
	}

	public void startUpdateEat() {
		// The cancel override stops the eater frames as well, so stopUpdateEat also freezes the
		// eater.
		tUpdateEat = new Timer() {
			public void cancel() {
				((AnimationDrawable) ivEat.getDrawable()).stop();
				super.cancel();
			}
		};
		TimerTask ttUpdateEatTask = new TimerTask() {
			@Override
			public void run() {
				// Runs on the timer thread and reaches the views only through mHandler.
				iTime -= 10;
				if (iTime >= 0) {
					Message m = new Message();
					m.arg1 = iTime;
					m.what = MSG_EAT;
					mHandler.sendMessage(m);
				} else {
					// Below zero the countdown ends: MSG_OVER is sent and the timer cancels
					// itself.
					mHandler.sendEmptyMessage(MSG_OVER);
					stopUpdateEat();
				}
			}
		};
		// The first tick runs immediately, then every 100 ms.
		tUpdateEat.schedule(ttUpdateEatTask, 0, 100);
		final AnimationDrawable adEat = (AnimationDrawable) ivEat.getDrawable();
		if (!adEat.isRunning()) {
			adEat.start();
		}
	}

	private void stopUpdateEat() {
		if (tUpdateEat != null) {
			tUpdateEat.cancel();
			tUpdateEat = null;
		}
	}

	Runnable flowRunnable = new Runnable() {
		public void run() {
			Message msg = mHandler.obtainMessage();
			msg.what = MSG_FLOW;
			// The handler and this runnable take turns. The handler draws depth iFlowStep,
			// this posts the next MSG_FLOW, and the increment runs before that message is handled.
			// With max depth 3, depths 0 to 3 are drawn, an empty depth 4 follows, and then this
			// branch ends the run. iFlowStep stays at 4 until check(), so a resume ends it again.
			if (iFlowStep == (iRunnableMaxIndex + 1)) {
				mHandler.removeCallbacks(flowRunnable);
				// A run that ends short of iMaxFruitCount sends no message.
				if (iCurFruitCount >= iMaxFruitCount) {
					mHandler.sendEmptyMessage(MSG_SUCCESS);
				} 
			} else {
				mHandler.sendMessage(msg);
				iFlowStep++;
				// With the sun prop, the end-column pipes 9, 19, 29 and 39 get their fruit once
				// the last depth has been sent, since the handler skips kind-3 pipes in that case.
				if (iFlowStep == (iRunnableMaxIndex + 1) && isPropSun) {
					for (int i = ITEM_COL - 1; i < ITEM_COL * ITEM_ROW; i += ITEM_COL) {
						arrPipes[i].updateFruit(iEndMaxIndex);
					}
				}
			}

		}
	};

	public void check() {
		// Once iTime is below zero the timer has already sent MSG_OVER.
		if (iState == STATE_RUNNING && iTime >= 0) {
			// Clears all chain results before searching again.
			isConnEnd = false;
			isPropHuafei = false;
			isPropSun = false;
			iEndMaxIndex = 0;
			iRunnableMaxIndex = 0;
			iFlowStep = 0;
			// Tries start cells 0, 10, 20 and 30, clearing the chain for each one, and stops after
			// the first search that reaches the last column; the chain then holds that search's
			// cells.
			for (int i = 0; i < ITEM_COL * ITEM_ROW; i += ITEM_COL) {
				if (isConnEnd) {
					break;
				}
				arrConnPipes.clear();
				findPath(i);
			}
			if (isConnEnd) {
				// Finds the deepest depth and notes which props lie on the chain.
				for (int[] step : arrConnPipes) {
					if (step[2] > iRunnableMaxIndex) {
						iRunnableMaxIndex = step[2];
					}
					if (arrPipes[step[0]].iPropType == 5) {
						isPropSun = true;
					} else if (arrPipes[step[0]].iPropType == 4) {
						isPropHuafei = true;
					}
				}
				// The countdown stops while the water flows.
				stopUpdateEat();
				SoundPlayer.startMusicGo();
				RotateAnimation ra = new RotateAnimation(0, 360 * 10,
						Animation.RELATIVE_TO_SELF, 0.5f,
						Animation.RELATIVE_TO_SELF, 0.5f);
				ra.setDuration(2000);
				// Spins the prop of the cell one to the left of the first chain entry; a chain
				// from start 20 that first enters 21 spins cell 20.
				arrPipes[arrConnPipes.get(0)[0] - 1].ivProp.startAnimation(ra);
				iState = STATE_RUNNING_FLOW;
				mHandler.sendEmptyMessage(MSG_FLOW);
			}
		}
	}

	/**
	 * Depth-first search: the pipe's type gives its open sides, and each side is tried through
	 * canMoveTo until one returns true. A false result lets the next side be tried, so the
	 * reachable network is recorded while isConnEnd tracks whether the last column was reached;
	 * types 51 to 54 have no case and end a branch.
	 */
	public boolean findPath(int iCheckPipeIndex) {
		int[] iCanConnTo = null;
		boolean isConned = false;
		switch (arrPipes[iCheckPipeIndex].iType) {
		case 11:
			iCanConnTo = new int[] { -ITEM_COL, ITEM_COL };
			break;
		case 12:
			iCanConnTo = new int[] { -1, 1 };
			break;
		case 21:
			iCanConnTo = new int[] { -ITEM_COL, 1 };
			break;
		case 22:
			iCanConnTo = new int[] { 1, ITEM_COL };
			break;
		case 23:
			iCanConnTo = new int[] { -1, ITEM_COL };
			break;
		case 24:
			iCanConnTo = new int[] { -ITEM_COL, -1 };
			break;
		case 31:
			iCanConnTo = new int[] { -ITEM_COL, -1, ITEM_COL };
			break;
		case 32:
			iCanConnTo = new int[] { -ITEM_COL, -1, 1 };
			break;
		case 33:
			iCanConnTo = new int[] { -ITEM_COL, 1, ITEM_COL };
			break;
		case 34:
			iCanConnTo = new int[] { -1, 1, ITEM_COL };
			break;
		case 41:
			iCanConnTo = new int[] { -ITEM_COL, -1, 1, ITEM_COL };
			break;
		}
		if (iCanConnTo != null) {
			for (int direction : iCanConnTo) {
				// There is no cell to the left of column 0.
				if (iCheckPipeIndex % ITEM_COL == 0 && direction == -1) {
					continue;
				}
				if (canMoveTo(iCheckPipeIndex, direction)) {
					isConned = true;
					break;
				}
			}
		}
		return isConned;
	}

	/**
	 * A neighbour in the last column marks the chain complete even if it was recorded before. Each
	 * cell is added once, with a depth one more than the current cell's, or 0 when the current
	 * cell is the start, which is never in the stack.
	 */
	private boolean canMoveTo(int iCurrentPipeIndex, int iDirection) {
		boolean canMove = false;
		if (canMoveTo2(iCurrentPipeIndex, iDirection)) {
			if ((iCurrentPipeIndex + iDirection) % ITEM_COL == ITEM_COL - 1) {
				isConnEnd = true;
			}
			boolean isInConn = false;
			for (int[] item : arrConnPipes) {
				if (item[0] == (iCurrentPipeIndex + iDirection)) {
					isInConn = true;
					break;
				}
			}
			if (!isInConn) {
				int iDepth = 0;
				for (int[] item : arrConnPipes) {
					if (item[0] == iCurrentPipeIndex) {
						iDepth = item[2] + 1;
						break;
					}
				}
				if ((iCurrentPipeIndex + iDirection) % ITEM_COL == ITEM_COL - 1
						&& iEndMaxIndex < iDepth) {
					iEndMaxIndex = iDepth;
				}
				// 记录 管道号，方向，关系级数；级数从0开始依次递增。
				arrConnPipes.add(new int[] { (iCurrentPipeIndex + iDirection),
						iDirection, iDepth });
				canMove = findPath(iCurrentPipeIndex + iDirection);
			}
		}

		return canMove;
	}

	/**
	 * Each list holds the types open toward the cell being left. For example, moving up
	 * (-ITEM_COL) needs a neighbour open downward, such as 11, whose sides are up and down; the 5x
	 * types each accept a single side.
	 */
	private boolean canMoveTo2(int iCurrentPipeIndex, int iDirection) {
		boolean canMove = false;
		if (iCurrentPipeIndex + iDirection >= 0
				&& iCurrentPipeIndex + iDirection < ITEM_COL * ITEM_ROW) {
			int[] iCanConnTo = null;
			switch (iDirection) {
			case -ITEM_COL:
				iCanConnTo = new int[] { 11, 23, 22, 31, 33, 34, 41, 54 };
				break;
			case 1:
				// Moving right from the last column would wrap to the first cell of the next row.
				if (iCurrentPipeIndex % ITEM_COL != ITEM_COL - 1) {
					iCanConnTo = new int[] { 12, 24, 23, 32, 31, 34, 41, 51 };
				} else {
					return false;
				}
				break;
			case -1:
				// Moving left from column 1 or 0 would re-enter the start column or wrap, so both
				// are refused.
				if (iCurrentPipeIndex % ITEM_COL == 1
						|| iCurrentPipeIndex % ITEM_COL == 0) {
					return false;
				}
				iCanConnTo = new int[] { 12, 21, 22, 32, 33, 34, 41, 53 };
				break;
			case ITEM_COL:
				iCanConnTo = new int[] { 11, 21, 24, 32, 33, 31, 41, 52 };
				break;
			}
			// binarySearch needs sorted input, and the lists are written unsorted.
			Arrays.sort(iCanConnTo);
			if (Arrays.binarySearch(iCanConnTo,
					arrPipes[iCurrentPipeIndex + iDirection].iType) >= 0) {
				canMove = true;
			}
		}
		return canMove;
	}

	/**
	 * Collects the entries with the given depth in search order; the result is empty for any depth
	 * beyond the deepest.
	 */
	private Stack<int[]> getStackByIndex(int index) {
		Stack<int[]> steps = new Stack<int[]>();
		for (int[] item : arrConnPipes) {
			if (item[2] == index) {
				steps.add(item);
			}
		}
		return steps;
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		// The result dialog's home, again and next buttons are handled here.
		case R.id.btn_dialog_home:
			dialogResult.dismiss();
			dialogResult = null;
			Intent intent = new Intent(this, MenuActivity.class);
			startActivity(intent);
			finish();
			break;
		case R.id.btn_dialog_again:
			dialogResult.dismiss();
			dialogResult = null;
			setInitState();
			break;
		case R.id.btn_dialog_next:
			dialogResult.dismiss();
			dialogResult = null;
			// Next raises the level before the board is reset.
			app.iCurLevel++;
			setInitState();
			break;
		case R.id.level:
			intent = new Intent(this, MenuActivity.class);
			startActivity(intent);
			finish();
			break;
		case R.id.butPlaySound:
			// Music restarts only if water is flowing, matching when check() starts it.
			SoundPlayer.setMusicSt(!SoundPlayer.isMusicSt());
			if (SoundPlayer.isMusicSt()) {
				if (iState == STATE_RUNNING_FLOW) {
					SoundPlayer.startMusicGo();
				}
				((ImageButton) findViewById(R.id.butPlaySound))
						.setBackgroundResource(R.drawable.soundon_2);
			} else {
				((ImageButton) findViewById(R.id.butPlaySound))
						.setBackgroundResource(R.drawable.soundoff_2);
				SoundPlayer.pauseMusicGo();
			}
			break;
		case R.id.butRefresh:
		    // Refresh works only while the board is running, then locks the button for 8 s; the
		    // no-op TranslateAnimation serves only as the timer whose end re-enables it.
		    if (iState==STATE_RUNNING) {
                refreshPipe();
                v.setEnabled(false);
                v.setBackgroundResource(R.drawable.refresh_3_2);
                TranslateAnimation ta=new TranslateAnimation(0,0,0,0);
                ta.setDuration(8000);
                ta.setAnimationListener(new Animation.AnimationListener() {
                    @Override
                    public void onAnimationStart(Animation animation) {
                        
                    }
                    @Override
                    public void onAnimationRepeat(Animation animation) {
                    }
                    @Override
                    public void onAnimationEnd(Animation animation) {
                        v.setEnabled(true);
                        v.setBackgroundResource(R.drawable.refresh_3);
                    }
                });
                v.startAnimation(ta);
            }
			break;
		}
	}

	public void saveScore() {
		int iOldScore = queryData.getInt(app.iCurScene + "-" + app.iCurLevel,
				0);
		// The score scales the time left to 5000, so iTime 3000 of 6000 gives 2500. It is stored
		// under "scene-level" when higher, or when the stored value is 0, which is also the
		// default for a level never saved.
		iScore = iTime * 5000 / iMaxTime;
		if (iScore > iOldScore || iOldScore == 0) {
			saveData.putInt(app.iCurScene + "-" + app.iCurLevel, iScore);
			saveData.commit();
			app.gNeedSubmit = true;
			app.saveNeedSubmit();
		}
	}

	/**
	 * Returns the cell's top-left corner in pixels, with the last column shifted 10 dp further
	 * right. With the metrics above, cell 23 gives (152 + 3*100, 160 + 2*100) = (452, 360); a
	 * negative index gives (0, 0).
	 */
	public Point getPointWithIndex(int index) {
		if (index >= 0) {
			int x = (int) (posItemX + ((index % ITEM_COL) * ITEM_W)
					* dm.density);
			int y = (int) (posItemY + ((index / ITEM_COL) * ITEM_H)
					* dm.density);
			if (index % ITEM_COL == ITEM_COL - 1) {
			    x+=10*dm.density;
			}
			return new Point(x, y);
		} else {
			return new Point(0, 0);
		}
	}

	/**
	 * Inverse of getPointWithIndex on a plain 50 dp grid with strict bounds: (452, 360) maps to 3
	 * + 2*10 = 23, and points on or outside the edges give -1.
	 */
	public int getIndexWithPoint(Point p) {
		if (p.x > posItemX && p.x < posItemX + ITEM_W * ITEM_COL * dm.density
				&& p.y > posItemY && p.y < posItemY + ITEM_H * ITEM_ROW
				* dm.density) {
			return (int) ((p.x - posItemX) / (ITEM_W * dm.density))
					+ (int) ((p.y - posItemY) / (ITEM_H * dm.density))
					* ITEM_COL;
		} else {
			return -1;
		}
	}

	@Override
	public boolean onTouch(View v, MotionEvent event) {
		// Only a press while running rotates a cell and re-checks the board; the event is not
		// consumed.
		if (iState == STATE_RUNNING && event.getAction() == MotionEvent.ACTION_DOWN) {
			float fTouchX = event.getX();
			float fTouchY = event.getY();
			int iSelectIndex = getIndexWithPoint(new Point((int) fTouchX,
					(int) fTouchY));
			if (iSelectIndex > -1) {
				arrPipes[iSelectIndex].rotate();
				SoundPlayer.playSound(R.raw.item);
				check();
			}
		}
		return false;
	}
}
