/*
 * Runs one level of a tile-connection puzzle on a 32-cell grid with eight cells per row, where
 * levelImages holds a two-digit tile code for each cell. initLevelImages fills the board, a press
 * turns one tile, and every turn calls check(), whose recursive search (findPath, canMoveTo,
 * canMoveTo2) records each reached cell in stack with its distance from cell 0 and sets isConnEnd
 * or isLeak. A Timer ticks every 100 ms on its own thread, spending bonus pause time in iTime
 * first and then 10 points of iScore, and reports each tick to mHandler, which does all view work
 * on the main thread. A connected path plays the flow animation distance by distance and then
 * shows MyDialog with a star rating; a score below zero shows the same dialog as a failure.
 * Remaining pauses, best scores and the sound switch are kept in SharedPreferences.
 */
package cn.garrevio.game.plumber3;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.ColorDrawable;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.view.animation.TranslateAnimation;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.garrevio.game.plumber3.dialog.PauseDialog2;
import cn.garrevio.game.plumber3.dialog.StoreDialog2;
import cn.garrevio.game.plumber3.pay.PayDialog;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Random;
import java.util.Stack;
import java.util.Timer;
import java.util.TimerTask;

public class GameActivity extends Activity
{

    /**
     * Two separate code sets share these constants. One holds button classes for
     * OnButtonClickListener (MENU, PAUSE, PAUSEHELP, DIALOG_*). The other holds what values for
     * mHandler (EAT, FLOW, OVER, SUCCESS, DIALOG, PAOPAO). Equal values across the two sets do not
     * clash.
     */
    private static final int PAUSE = 9;
    private static final int PAUSEHELP = 11;
    private static final int MENU = 8;
    protected static final int ADEAT_STOP = 5;
    private static final int PAOPAO_START = 7;
    private static final int PAOPAO = 8;
    private static final int HELP_ID = 2000;
    protected static final int PLAYMORE = 120001;
    private static final int EAT = 4;
    private static final int FLOW = 3;
    private static final int DIALOG_NEXT = 3;
    private static final int DIALOG_AGAIN = 4;
    private static final int DIALOG_HOME = 2;
    private static final int REFRESH = 7;
    private static final int DIALOG = 6;
    private static final int SUCCESS = 2;
    private static final int HID = 4;
    private static final int OVER = 1;
    private static final int PAOPAO_COUNT = 10;
    private static final int WID = 8;
    private static final int PAYCANCLE = 20000;
    /**
     * Ten bubble views get ids 1000 to 1009 in onCreate, and each PAOPAO message carries one of
     * these ids in arg1 to pick the bubble it moves.
     */
    private static final int PAOPAO_START_ID = 1000;
    /**
     * Score reported by the first tick of a level; at 10 points per 100 ms tick it takes 500
     * ticks, 50 s, to fall to 0.
     */
    static final int MAX_SCORE = 5000;
    private GridView gridview;
    private MediaPlayer itemPlayer, checkPlayer, eatPlayer;
    private MediaPlayer flowPlayer;
    private AnimationDrawable adEat;
    private ImageView ivEat;
    /**
     * At 0.053 dp per point, the full 5000 points move the eat image 265 dp to the left.
     */
    private float fPgStep;// 表示进度条上一个格子的宽度
    private ImageView ivCheck, ivPgx1, ivPgx2, ivPgx3;
    private Button btnLevel, btnStore;
    private DisplayMetrics dm;
    private RelativeLayout rlGame, rlWater;
    /**
     * Nothing in this class puts into this map; onDestroy recycles every bitmap it holds, so none
     * may be drawn after that.
     */
    public HashMap<String, Bitmap> arrData;
    private boolean bPlaySound = true;
    /**
     * Home-button padding for the failure dialog, set from 40 dp and 27 dp in onCreate; at density
     * 2 that is 80 px and 54 px.
     */
    private int iDialogPaddingRight;
    private int iDialogPaddingLeft;
    /**
     * One code per cell, index row * 8 + column. The tens digit is the family (1 straight, 2
     * corner, 3 three-way, 4 four-way, 5 a family findPath gives no openings) and the units digit
     * the orientation.
     */
    private int[] levelImages = new int[32];
    /**
     * One-based; a level of 0 from the application is read as 1.
     */
    private int iNowLevel = 1;
    /**
     * Scene 2 picks its own layout, drawables, dialog styles and score keys; every other value
     * takes the layout built in the else branch of onCreate.
     */
    private int iScene = 0;
    /**
     * Replaced by startUpdateEat on each start, because a cancelled Timer cannot schedule again;
     * its overridden cancel also stops the eat animation.
     */
    private Timer tUpdateEat;
    private MyTimerTask ttUpdateEatTask;
    /**
     * Starts 10 above MAX_SCORE because each tick subtracts before it reports, so the first EAT
     * message carries exactly 5000.
     */
    private int iScore = MAX_SCORE + 10;// 初始分数，计时中每次减10
    /**
     * Set only when the search tries the downward opening of cell 31, the outlet.
     */
    private boolean isConnEnd;// 判断管道是否连接完成
    private boolean bIsSuccess;// 是否是已经胜利完成了
    private boolean isLeak;// 判断是否漏水
    private TranslateAnimation taEat;// 缩短水管的动画
    private SharedPreferences spf;// 关卡数据
    private SharedPreferences.Editor editor;
    /**
     * An empty string also stops startUpdateEat from starting a timer, so the score never counts
     * down once it is empty.
     */
    private String pauseCount;// 剩余暂停次数，为空时不显示
    private final int TAG_BTN_PAUSE = 200001;
    private final int TAG_BTN_CONTINUE = 200002;
    private final int TAG_BTN_RESTART = 200003;
    private final int TAG_BTN_MUSIC = 10004;
    /**
     * True while the pause or store dialog is up, so onResume does not restart the countdown
     * behind it; TAG_BTN_CONTINUE and MSG_BUY_SOMETHING clear it.
     */
    private boolean isDialog = false;
    private MyDialog myDialog;// 对话框
    /**
     * Each entry is {offset, cell, distance}: the grid offset of the move into the cell, the cell
     * index, and the number of steps from cell 0. Entries are never popped during a search, so
     * afterwards it lists every reached cell.
     */
    private Stack<int[]> stack = new Stack<int[]>();
    /**
     * Persisted unlock flag; while it is false, going on from level 5 opens the pay dialog instead
     * of the next level.
     */
    private boolean jihuo;
    private static final int MSG_PAUSE_START = 10005;
    private final int MSG_BUY_SOMETHING = 100001;
    /**
     * Ticks during which the score does not fall; each pause adds 200, which is 20 s at 100 ms per
     * tick, and the timer spends these before any points.
     */
    private int iTime = 0;
    private MyGridViewAdapter myGridViewAdapter;
    private TextView btnPauseTimes;
    private PayDialog payDialog;
    /**
     * Best score per level lives in the "score" file; saveScore reads through queryData and writes
     * through saveData.
     */
    private SharedPreferences.Editor saveData;// 数据储存格式
    private SharedPreferences queryData;// 查询数据
    private Dialog dialog_pause;
    private ImageButton ib_pause;
    private StoreDialog2 storeDialog;

    /**
     * Builds the views for the current scene and loads the level but starts no countdown; onResume
     * starts it once the activity is in front.
     */
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // The "data2" file holds the remaining pauses and the jihuo flag, and editor is reused to
        // save both.
        spf = this.getSharedPreferences("data2", Context.MODE_PRIVATE);
        editor = spf.edit();

        pauseCount = spf.getString("pauseCount", "3");// 默认可以暂停三次
        jihuo = spf.getBoolean("jihuo", false);
        // Any exception during setup, such as a missing level string or a drawable that is not an
        // AnimationDrawable, sends the player back to MainActivity instead.
        try
        {

            // requestWindowFeature must come before setContentView, which the scene branches below
            // call.
            requestWindowFeature(Window.FEATURE_NO_TITLE);
            getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                    WindowManager.LayoutParams.FLAG_FULLSCREEN);
            iScene = ((PlumberApp) getApplicationContext()).getiCurScene();
            dm = new DisplayMetrics();
            getWindowManager().getDefaultDisplay().getMetrics(dm);
            arrData = new HashMap<String, Bitmap>();
            if (iScene == 2)
            {
                setContentView(R.layout.game_2);
                rlGame = (RelativeLayout) findViewById(R.id.rlGame);
                rlWater = (RelativeLayout) findViewById(R.id.rlWater);

                rlGame.setBackgroundResource(R.drawable.bg_game_2);

                ImageView ivWaterBg1 = (ImageView) findViewById(R.id.waterBg1);
                ImageView ivWaterBg2 = (ImageView) findViewById(R.id.waterBg2);
                ImageView ivWaterFr1 = (ImageView) findViewById(R.id.waterFr1);
                ImageView ivWaterFr2 = (ImageView) findViewById(R.id.waterFr2);

                // Each pair slides one screen width in 8 s, one copy starting on screen and the
                // other one width beside it, so together they keep the screen covered as they
                // loop; the front pair moves the opposite way.
                TranslateAnimation taBg1 = new TranslateAnimation(0,
                        dm.widthPixels, 0, 0);
                taBg1.setInterpolator(new LinearInterpolator());
                taBg1.setDuration(8000);
                taBg1.setRepeatCount(Animation.INFINITE);

                TranslateAnimation taBg2 = new TranslateAnimation(
                        -dm.widthPixels, 0, 0, 0);
                taBg2.setInterpolator(new LinearInterpolator());
                taBg2.setDuration(8000);
                taBg2.setRepeatCount(Animation.INFINITE);

                ivWaterBg1.startAnimation(taBg1);
                ivWaterBg2.startAnimation(taBg2);

                TranslateAnimation taFr1 = new TranslateAnimation(0,
                        -dm.widthPixels, 0, 0);
                taFr1.setInterpolator(new LinearInterpolator());
                taFr1.setDuration(8000);
                taFr1.setRepeatCount(Animation.INFINITE);

                TranslateAnimation taFr2 = new TranslateAnimation(
                        dm.widthPixels, 0, 0, 0);
                taFr2.setInterpolator(new LinearInterpolator());
                taFr2.setDuration(8000);
                taFr2.setRepeatCount(Animation.INFINITE);

                ivWaterFr1.startAnimation(taFr1);
                ivWaterFr2.startAnimation(taFr2);

                // The bubbles are added with known ids so PAOPAO_START and PAOPAO can find them
                // again with findViewById.
                for (int i = 0; i < PAOPAO_COUNT; i++)
                {
                    ImageView iv = new ImageView(GameActivity.this);
                    iv.setImageResource(R.drawable.paopao);
                    iv.setId(i + PAOPAO_START_ID);
                    rlWater.addView(iv);
                }

                // Bubble motion starts 100 ms later through PAOPAO_START, handled on the main
                // thread by mHandler.
                mHandler.sendEmptyMessageDelayed(PAOPAO_START, 100);
            } else
            {
                setContentView(R.layout.game);

                ImageView ivFengshan = (ImageView) findViewById(R.id.fengshan);

                // One full turn about its own center every 2 s, repeating without end.
                RotateAnimation raFengshan = new RotateAnimation(0, 360,
                        RotateAnimation.RELATIVE_TO_SELF, 0.5f,
                        RotateAnimation.RELATIVE_TO_SELF, 0.5f);
                raFengshan.setDuration(2000);
                raFengshan.setRepeatCount(Animation.INFINITE);
                raFengshan.setInterpolator(new LinearInterpolator());
                raFengshan.setFillAfter(true);
                ivFengshan.startAnimation(raFengshan);
            }

            this.setVolumeControlStream(AudioManager.STREAM_MUSIC);
            iDialogPaddingLeft = (int) (40f * dm.density);
            iDialogPaddingRight = (int) (27f * dm.density);
            fPgStep = (float) (0.053 * dm.density);

            bPlaySound = this.getSharedPreferences("sound", MODE_PRIVATE).getBoolean(
                    "sound", true);

            gridview = (GridView) findViewById(R.id.gridview);
            iNowLevel = ((PlumberApp) getApplicationContext()).getiCurLevel() == 0 ? 1
                    : ((PlumberApp) getApplicationContext()).getiCurLevel();

            btnLevel = (Button) findViewById(R.id.level);
            btnLevel.setText(Integer.toString(iNowLevel));
            // The level button leaves for the menu through OnButtonClickListener's MENU case,
            // after cancelling the timer.
            btnLevel.setOnClickListener(new OnButtonClickListener(MENU));

            ivCheck = (ImageView) findViewById(R.id.check);

            ib_pause = (ImageButton) findViewById(R.id.ib_pause);
            ib_pause.setOnClickListener(new OnButtonClickListener(PAUSE));

            btnStore = (Button) findViewById(R.id.btn_Store);
            // A click spends one pause when any remain, or opens the store when the count is zero.
            btnStore.setOnClickListener(new OnButtonClickListener(PAUSEHELP));

            ivPgx1 = (ImageView) findViewById(R.id.pgx1);
            ivPgx2 = (ImageView) findViewById(R.id.pgx2);
            ivPgx3 = (ImageView) findViewById(R.id.pgx3);

            initLevelImages();

            myGridViewAdapter = new MyGridViewAdapter(this, levelImages);

            gridview.setAdapter(myGridViewAdapter);

            // Transparent, so the selector is invisible.
            gridview.setSelector(new ColorDrawable(Color.TRANSPARENT));

            saveData = getSharedPreferences("score", MODE_PRIVATE).edit();
            queryData = getSharedPreferences("score", MODE_PRIVATE);
            btnPauseTimes = (TextView) findViewById(R.id.btnPauseTimes);

            if (pauseCount.equals(""))
            {
                btnPauseTimes.setVisibility(View.INVISIBLE);
                // setOnClickListener makes a view clickable, so this setClickable(false) has to
                // come after the listener set above to hold.
                btnStore.setClickable(false);
            } else
            {
                btnPauseTimes.setText(pauseCount);
                btnStore.setOnClickListener(new OnButtonClickListener(PAUSEHELP));
            }

            // Presses go through ItemTouchListener, which consumes every event, so the GridView's
            // own item clicks and scrolling are never used.
            gridview.setOnTouchListener(new ItemTouchListener());

            // MediaPlayer.create returns null when a sound cannot be loaded, so each player is
            // checked here and again before every start.
            itemPlayer = MediaPlayer.create(GameActivity.this, R.raw.item);
            if (itemPlayer != null)
                itemPlayer.setLooping(false);
            checkPlayer = MediaPlayer.create(GameActivity.this, R.raw.check);
            if (checkPlayer != null)
                checkPlayer.setLooping(false);
            flowPlayer = MediaPlayer.create(GameActivity.this, R.raw.flow);
            if (flowPlayer != null)
                flowPlayer.setLooping(false);
            eatPlayer = MediaPlayer.create(GameActivity.this, R.raw.eat);
            if (eatPlayer != null)
                eatPlayer.setLooping(false);

            ivEat = (ImageView) findViewById(R.id.eat);
            // The image's drawable must be an AnimationDrawable; EAT starts it and ADEAT_STOP
            // stops it.
            ivEat.setImageResource(iScene == 1 ? R.drawable.go : R.drawable.go_2);
            adEat = (AnimationDrawable) ivEat.getDrawable();
        } catch (Exception e)
        {
            Intent intent = new Intent(GameActivity.this, MainActivity.class);
            startActivity(intent);
            finish();
        }
    }

    /**
     * Turns one press on a cell into one turn of that tile and then runs check() on the changed
     * board.
     */
    class ItemTouchListener implements View.OnTouchListener
    {

        public boolean onTouch(View v, MotionEvent event)
        {

            int position = -1;
            if (event.getAction() == MotionEvent.ACTION_DOWN)
            {
                // The coordinates are relative to the GridView, the same frame getHitRect uses for
                // its children.
                int x = (int) event.getX();
                int y = (int) event.getY();

                int childCount = gridview.getChildCount();

                // The child index is used as the cell index, which holds while the grid shows
                // every cell from cell 0.
                for (int i = 0; i < childCount; i++)
                {
                    Rect cellRect = new Rect();
                    gridview.getChildAt(i).getHitRect(cellRect);
                    if (cellRect.contains(x, y))
                    {
                        position = i;
                        break;
                    }
                }
                if (position >= 0 && childCount != position)
                {
                    // initLevelImages adds a view with this id only for the fixed layout of scene
                    // 2 level 1.
                    HelpView helpView = (HelpView) GameActivity.this
                            .findViewById(HELP_ID);
                    if (helpView != null)
                    {
                        // With the help view present, only the cells it lists can be turned; each
                        // allowed press removes that cell from its list, the last one removes the
                        // view itself, and a press on any other cell is consumed without turning
                        // anything.
                        if (helpView.arrData.contains(position))
                        {
                            if (helpView.arrData.size() > 1)
                            {// 当次数大于一时继续当前操作，remove掉当前操作点，否则则进行正常操作
                                // The Integer cast removes the value itself; on a List an int
                                // argument would pick the element at that index instead.
                                helpView.arrData.remove((Integer) position);
                            } else
                            {
                                rlGame.removeView(helpView);
                            }

                        } else
                        {
                            return true;
                        }
                    }
                    MyImageView imageView = (MyImageView) gridview
                            .getChildAt(position);
                    if (bPlaySound && itemPlayer != null)// 音乐操作
                        itemPlayer.start();
                    // Each family cycles through its own codes, 41 maps to itself because it is
                    // open on all four sides, and a code with no case here, such as 0, is left
                    // unchanged.
                    switch (levelImages[position])
                    {// 顺时针旋转90度
                        case 11:
                            levelImages[position] = 12;
                            break;
                        case 12:
                            levelImages[position] = 11;
                            break;
                        case 21:
                            levelImages[position] = 22;
                            break;
                        case 22:
                            levelImages[position] = 23;
                            break;
                        case 23:
                            levelImages[position] = 24;
                            break;
                        case 24:
                            levelImages[position] = 21;
                            break;
                        case 31:
                            levelImages[position] = 32;
                            break;
                        case 32:
                            levelImages[position] = 33;
                            break;
                        case 33:
                            levelImages[position] = 34;
                            break;
                        case 34:
                            levelImages[position] = 31;
                            break;
                        case 41:
                            levelImages[position] = 41;
                            break;
                        case 51:
                            levelImages[position] = 52;
                            break;
                        case 52:
                            levelImages[position] = 53;
                            break;
                        case 53:
                            levelImages[position] = 54;
                            break;
                        case 54:
                            levelImages[position] = 51;
                            break;
                    }
                    // The view shows the new code before check() reads the same array.
                    imageView.setiStat(levelImages[position]);
                    check();
                }
                return true;
            }
            // Every event is consumed, moves and releases included, so the grid never scrolls or
            // fires clicks of its own.
            return true;
        }

    }

    /**
     * One listener class serves every button; the constant given to the constructor picks the
     * branch in onClick.
     */
    class OnButtonClickListener implements View.OnClickListener
    {
        int iButtonClass;

        public OnButtonClickListener(int iButtonClass)
        {
            this.iButtonClass = iButtonClass;
        }

        public void onClick(View v)
        {
            switch (iButtonClass)
            {
                // Cancel first, because startUpdateEat keeps only the newest Timer; the score goes
                // back to 5010 so the new countdown's first tick reports 5000.
                case DIALOG_AGAIN:
                    if (tUpdateEat != null)
                        tUpdateEat.cancel();
                    iScore = MAX_SCORE + 10;
                    initLevelImages();

                    myGridViewAdapter = new MyGridViewAdapter(GameActivity.this,
                            levelImages);
                    gridview.setAdapter(myGridViewAdapter);
                    startUpdateEat();
                    myDialog.dismiss();
                    break;
                case DIALOG_HOME:
                    Intent intent = new Intent(GameActivity.this, MenuActivity.class);
                    startActivity(intent);
                    finish();
                    break;
                case DIALOG_NEXT:
                    // Looks up the next level's string, e.g. scene1_level4 when on scene 1 level
                    // 3; getIdentifier returns 0 when there is no such resource, so the scene is
                    // over and SceneActivity opens.
                    int num = getResources()
                            .getIdentifier(
                                    "scene" + iScene + "_level" + (iNowLevel + 1),
                                    "string", getPackageName());
                    if (num == 0)
                    {
                        Intent intent1 = new Intent(GameActivity.this,
                                SceneActivity.class);
                        startActivity(intent1);
                        finish();
                    } else
                    {
                        // Going on from level 5 needs jihuo; without it guanQia opens the pay
                        // dialog and the level stays as it is until PLAYMORE arrives.
                        if (iNowLevel == 5)
                        {
                            if (!jihuo)
                            {
                                guanQia();
                                return;
                            }
                        }
                        if (tUpdateEat != null)
                            tUpdateEat.cancel();
                        iScore = MAX_SCORE + 10;
                        iNowLevel++;
                        btnLevel.setText(Integer.toString(iNowLevel));
                        initLevelImages();
                        myGridViewAdapter = new MyGridViewAdapter(GameActivity.this,
                                levelImages);
                        gridview.setAdapter(myGridViewAdapter);

                        // Pause time left from the previous level does not carry into the next
                        // one.
                        iTime = 0;
                        startUpdateEat();
                        myDialog.dismiss();
                    }
                    break;
                case MENU:
                    if (tUpdateEat != null)
                        tUpdateEat.cancel();
                    Intent intent1 = new Intent(GameActivity.this, MenuActivity.class);
                    startActivity(intent1);
                    finish();
                    break;
                case PAUSEHELP:
                    // parseInt throws on an empty string, so this relies on the button being
                    // unclickable whenever pauseCount is empty, as onCreate and the handler set
                    // it.
                    int pauseInt = Integer.parseInt(pauseCount);
                    if (pauseInt > 0)
                    {
                        // 200 ticks are 20 s; the button shows iTime / 10, the whole seconds left,
                        // so it reads 20 right after a pause from zero.
                        iTime = iTime + 200;
                        pauseInt--;
                        pauseCount = String.valueOf(pauseInt);
                        btnStore.setText(String.valueOf(iTime / 10));
                        btnPauseTimes.setText(pauseCount);
                        // Saved at once, so leaving the level does not give the spent pause back.
                        editor.putString("pauseCount", pauseCount);
                        editor.commit();
                    } else
                    {
                        // The countdown stops while the store is open; the MSG_BUY_SOMETHING case
                        // of mHandler restarts it.
                        if (tUpdateEat != null)
                        {
                            tUpdateEat.cancel();
                        }
                        isDialog = true;
                        if (storeDialog == null)
                            storeDialog = new StoreDialog2(GameActivity.this, R.style.MyDialog,
                                    mHandler);

                        storeDialog.show();
                    }

                    break;
                case PAUSE:
                    // The flag keeps onResume from restarting the timer under the pause dialog;
                    // TAG_BTN_PAUSE then cancels the timer and shows the dialog.
                    isDialog = true;
                    mHandler.sendEmptyMessage(TAG_BTN_PAUSE);
                    break;
                case PAOPAO_START:
                    if (tUpdateEat != null)
                        tUpdateEat.cancel();
                    iScore = MAX_SCORE + 10;
                    initLevelImages();
                    myGridViewAdapter = new MyGridViewAdapter(GameActivity.this,
                            levelImages);
                    gridview.setAdapter(myGridViewAdapter);
                    startUpdateEat();
                    break;
            }
        }
    }

    /**
     * Result dialog, built fresh for each success or failure; on first show it reads bIsSuccess
     * and iScore and, on success, lights the stars one by one.
     */
    class MyDialog extends Dialog implements DialogInterface.OnDismissListener
    {
        TextView tvTitle;
        TextView tvScore;
        ImageView ivTitle;
        ImageView ivXing;
        ImageView ivXing1, ivXing2, ivXing3;
        ImageButton btnHome, btnNext, btnAgain;
        MediaPlayer xingPlayer;

        public MyDialog(Context context, int theme)
        {
            super(context, theme);
        }

        /**
         * Cleared on dismiss so dialogThread stops sending stars to a closed dialog.
         */
        Boolean isShow = true;
        /**
         * Number of stars earned, 0 to 3, set in onCreate from iScore.
         */
        int iXing = 0;

        @Override
        protected void onCreate(Bundle savedInstanceState)
        {
            super.onCreate(savedInstanceState);
            // Scene 1 uses a text title and other scenes an image title, so only one of tvTitle
            // and ivTitle is set and the other stays null.
            if (iScene == 1)
            {
                setContentView(R.layout.mydialog);
                tvTitle = (TextView) findViewById(R.id.title);
            } else
            {
                setContentView(R.layout.mydialog_2);
                ivTitle = (ImageView) findViewById(R.id.title);
            }
            // 设置监听，监听被消除时的动作
            this.setOnDismissListener(this);
            xingPlayer = MediaPlayer.create(GameActivity.this, R.raw.xing);
            xingPlayer.setLooping(false);
            btnHome = (ImageButton) findViewById(R.id.home);
            btnNext = (ImageButton) findViewById(R.id.next);
            btnAgain = (ImageButton) findViewById(R.id.again);

            tvScore = (TextView) findViewById(R.id.tvScore);
            ivXing = (ImageView) findViewById(R.id.ivXing);
            ivXing1 = (ImageView) findViewById(R.id.ivXing1);
            ivXing2 = (ImageView) findViewById(R.id.ivXing2);
            ivXing3 = (ImageView) findViewById(R.id.ivXing3);

            btnHome.setOnClickListener(new OnButtonClickListener(DIALOG_HOME));
            btnAgain.setOnClickListener(new OnButtonClickListener(DIALOG_AGAIN));
            btnNext.setOnClickListener(new OnButtonClickListener(DIALOG_NEXT));

            if (bIsSuccess)
            {
                if (iScene == 1)
                {
                    ivXing.setImageResource(R.drawable.xingbg);
                    tvTitle.setText(R.string.success);
                } else
                {
                    ivXing.setImageResource(R.drawable.xingbg_2);
                    ivTitle.setImageResource(R.drawable.title_success);
                }
                // For example 3490 gives 2 stars, 1750 gives 2, and 1749 gives 1; a success at
                // exactly 0 leaves iXing at 0, so no star lights.
                if (iScore > 0 && iScore < 1750)
                {
                    iXing = 1;
                } else if (iScore >= 1750 && iScore < 3500)
                {
                    iXing = 2;
                } else if (iScore >= 3500)
                {
                    iXing = 3;
                }

                // The first star appears 300 ms after creation and each further one 700 ms after
                // the last, i.e. at 300, 1000 and 1700 ms for three stars.
                dialogHandler.postDelayed(dialogThread, 300);
                String sScore = getResources().getString(R.string.score)
                        + ":  " + iScore;
                tvScore.setText(sScore);
            } else
            {
                if (iScene == 1)
                {
                    tvTitle.setText(R.string.over);
                } else
                {
                    ivTitle.setImageResource(R.drawable.title_over);
                }
                // A failure shows only the title and the home and again buttons, with the home
                // button padded to fill the space.
                btnHome.setPadding(iDialogPaddingLeft, 0, iDialogPaddingRight, 0);
                tvScore.setVisibility(View.GONE);
                ivXing.setVisibility(View.GONE);
                ivXing1.setVisibility(View.GONE);
                ivXing2.setVisibility(View.GONE);
                ivXing3.setVisibility(View.GONE);
                btnNext.setVisibility(View.GONE);
            }
        }

        /**
         * The star player is released here, which is why dialogHandler checks it for null before
         * playing.
         */
        public void onDismiss(DialogInterface dialog)
        {// 进行监听，用来观察对话框是否显示
            isShow = false;
            if (xingPlayer != null)
            {
                xingPlayer.release();
                xingPlayer = null;
            }
        }

        @Override
        public boolean onKeyDown(int keyCode, KeyEvent event)
        {
            // Back from the result dialog also leaves for the menu, under the same store-button
            // rule as the activity's own onKeyDown.
            if (keyCode == KeyEvent.KEYCODE_BACK)
            {
                if (!btnStore.isEnabled())
                {
                    return false;
                } else
                {
                    Intent intent = new Intent(GameActivity.this, MenuActivity.class);
                    GameActivity.this.startActivity(intent);
                    GameActivity.this.finish();
                    return true;
                }
            }
            return super.onKeyDown(keyCode, event);
        }

        /**
         * Lights the star numbered arg1 in the scene's drawable, plays the star sound, and queues
         * dialogThread again 700 ms later; dialogThread decides when to stop.
         */
        Handler dialogHandler = new Handler()
        {

            @Override
            public void handleMessage(Message msg)
            {
                int id;
                if (iScene == 1)
                {
                    id = R.drawable.xing;
                } else
                {
                    id = R.drawable.xing_2;
                }

                switch (msg.arg1)
                {
                    case 1:
                        ivXing1.setImageResource(id);
                        break;
                    case 2:
                        ivXing2.setImageResource(id);
                        break;
                    case 3:
                        ivXing3.setImageResource(id);
                        break;
                }
                if (bPlaySound && xingPlayer != null)
                    xingPlayer.start();
                dialogHandler.postDelayed(dialogThread, 700);

            }
        };

        /**
         * Next star to light, counting from 1 up to iXing.
         */
        int iNextXing = 1;
        /**
         * Stops once iNextXing passes iXing. While the dialog is dismissed it sends nothing, and
         * since only handleMessage reposts this runnable, the chain then ends.
         */
        Runnable dialogThread = new Runnable()
        {
            public void run()
            {
                Message msg = dialogHandler.obtainMessage();
                msg.arg1 = iNextXing;
                if (iNextXing > iXing)
                {
                    dialogHandler.removeCallbacks(dialogThread);
                    return;
                }
                if (isShow)
                {
                    msg.sendToTarget();
                    iNextXing++;
                }

            }
        };

    }

    /**
     * Runs on the Timer's own thread every 100 ms, so it only changes iTime and iScore and hands
     * all view work to mHandler.
     */
    class MyTimerTask extends TimerTask
    {

        @Override
        public void run()
        {
            // 暂停时间未用完时只减暂停时间，否则每次扣10分，分数小于零则失败
            if (iTime > 0)
            {
                iTime--;
                mHandler.sendEmptyMessage(MSG_PAUSE_START);
            } else
            {
                Message msg = new Message();
                msg.what = EAT;
                // The score is lowered before the test: from 5010 the first tick sends 5000, and
                // the tick after 0 finds -10 and sends OVER.
                iScore = iScore - 10;
                msg.arg1 = iScore;
                if (iScore >= 0)
                {
                    mHandler.sendMessage(msg);
                } else
                {
                    msg.what = OVER;
                    // This stops further ticks; the overridden cancel also queues ADEAT_STOP,
                    // which therefore reaches the handler before OVER.
                    tUpdateEat.cancel();
                    mHandler.sendMessage(msg);
                }
            }
        }
    };

    /**
     * Starts a fresh countdown unless pauseCount is empty, in which case the score never falls. A
     * new Timer is made each time because a cancelled one cannot schedule again, and any previous
     * one must be cancelled first since tUpdateEat keeps only the newest.
     */
    public void startUpdateEat()
    {
        if (!pauseCount.equals(""))
        {
            tUpdateEat = new Timer()
            {
                @Override
                public void cancel()
                {
                    mHandler.sendEmptyMessage(ADEAT_STOP);
                    super.cancel();
                }

            };
            ttUpdateEatTask = new MyTimerTask();
            // The first tick comes after 10 ms, then one every 100 ms.
            tUpdateEat.schedule(ttUpdateEatTask, 10, 100);
        }
    }

    /**
     * Created with the activity on the main thread, so work queued from the timer thread, the
     * dialogs and the search runs on the main thread here.
     */
    Handler mHandler = new Handler()
    {
        @Override
        public void handleMessage(Message msg)
        {
            int waitTime = 0;
            switch (msg.what)
            {
                // 暂停倒计时显示
                case MSG_PAUSE_START:
                    // Shown in whole seconds: iTime 137 reads 13, and the text clears when it
                    // reaches 0.
                    if (iTime > 0)
                    {
                        btnStore.setText(String.valueOf(iTime / 10));
                    } else
                    {
                        btnStore.setText("");
                    }
                    break;

                // 按顺序逐格显示水流
                case FLOW:
                    // Fills every cell at distance arg1 at once, so branches of the path flow side
                    // by side; flow gets the negated offset, the side the water entered from, e.g.
                    // -1 for a cell entered by a move to the right.
                    for (int[] f : getStackByIndex(msg.arg1))
                    {
                        MyImageView imageView = (MyImageView) gridview
                                .getChildAt(f[1]);
                        imageView.flow(-f[0]);
                    }
                    // The next distance follows 140 ms later, until flowRunnable reaches the end
                    // and sends DIALOG.
                    mHandler.postDelayed(flowRunnable, 140);
                    break;
                // A bubble rises from 20 dp below the screen to 90 dp from the top, starting at a
                // random x and drifting up to about 50 dp either way, for 4 to 7 s. The next PAOPAO
                // for the same bubble is posted after that same time, so the loop runs until
                // onDestroy removes the pending ones.
                case PAOPAO:// 小气泡移动
                    ImageView iv = (ImageView) rlWater.findViewById(msg.arg1);

                    int startX = new Random().nextInt(dm.widthPixels);
                    // The drift is 50 - nextInt(100), from 50 down to -49 dp; at density 2 that is
                    // 100 to -98 px.
                    float endX = startX
                            + ((50 - new Random().nextInt(100)) * dm.density);

                    TranslateAnimation tw = new TranslateAnimation(startX, endX,
                            dm.heightPixels + (20f * dm.density), 90f
                            * dm.density);

                    waitTime = new Random().nextInt(3000) + 4000;
                    tw.setDuration(waitTime);

                    Message msgPAOPAO = mHandler.obtainMessage();
                    msgPAOPAO.what = PAOPAO;
                    msgPAOPAO.arg1 = msg.arg1;

                    iv.startAnimation(tw);
                    mHandler.sendMessageDelayed(msgPAOPAO, waitTime);
                    break;
                case PAOPAO_START:// 气泡开始
                    // Starts each bubble's frame animation and schedules its first rise after a
                    // random 2000 to 5999 ms, so the bubbles do not rise together.
                    for (int i = 0; i < PAOPAO_COUNT; i++)
                    {
                        ImageView iv2 = (ImageView) rlWater.findViewById(i
                                + PAOPAO_START_ID);

                        AnimationDrawable adPao = (AnimationDrawable) iv2
                                .getDrawable();
                        adPao.start();

                        Message msgPao = mHandler.obtainMessage();
                        msgPao.what = PAOPAO;
                        msgPao.arg1 = i + PAOPAO_START_ID;

                        waitTime = new Random().nextInt(4000) + 2000;
                        mHandler.sendMessageDelayed(msgPao, waitTime);
                    }
                    break;
                case DIALOG:// 弹出提示框
                    // Scene 1 has one dialog style; scene 2 picks by bIsSuccess, which SUCCESS set
                    // before the flow began.
                    myDialog = new MyDialog(GameActivity.this,
                            iScene == 1 ? R.style.dialog : (bIsSuccess ? R.style.dialog_success
                            : R.style.dialog_over));
                    myDialog.show();
                    break;
                case SUCCESS:// 有水到达点亮后触发成功
                    // check() has already cancelled the timer and disabled the store and level
                    // buttons before queuing this message.
                    btnStore.setText("");
                    // 画油管动画
                    gridview.setEnabled(false);
                    // The best score is saved now, before the animation, with iScore as the last
                    // tick left it.
                    saveScore();
                    bIsSuccess = true;
                    // Four full turns in 1 s about the check image's center, given in pixels from
                    // its current size.
                    RotateAnimation anim = new RotateAnimation(0, 360 * 4,
                            ivCheck.getWidth() / 2f, ivCheck.getHeight() / 2f);
                    anim.setDuration(1000);
                    anim.setFillAfter(true);
                    anim.setInterpolator(new AccelerateDecelerateInterpolator());
                    anim.setAnimationListener(new Animation.AnimationListener()
                    {
                        public void onAnimationStart(Animation arg0)
                        {
                            if (iScene == 2)
                            {
                                AnimationDrawable ad = (AnimationDrawable) ((ImageView) findViewById(R.id.ivStart))
                                        .getDrawable();
                                ad.start();
                            }
                        }

                        public void onAnimationRepeat(Animation arg0)
                        {
                        }

                        public void onAnimationEnd(Animation arg0)
                        {
                            // The flow animation starts only once the spin has ended.
                            mHandler.post(flowRunnable);
                            if (iScene == 2)
                            {
                                TranslateAnimation ta = new TranslateAnimation(
                                        0, 0, 0, dm.heightPixels);
                                // A path whose farthest cell is at distance 10 slides the water
                                // layer down over 6000 ms.
                                ta.setDuration(iRunnableMaxIndex * 600);
                                ta.setFillAfter(true);
                                findViewById(R.id.rlWater).startAnimation(ta);
                            }

                        }
                    });
                    ivCheck.startAnimation(anim);

                    if (bPlaySound && checkPlayer != null && flowPlayer != null)
                    {
                        checkPlayer.start();
                        flowPlayer.start();
                    }
                    // Clickability comes back here, but the button stays disabled until
                    // flowRunnable re-enables it at the end of the flow.
                    btnStore.setClickable(!pauseCount.equals(""));
                    break;
                case OVER:// 水没到达时触发失败
                    // The timer has already cancelled itself in MyTimerTask before sending this
                    // message.
                    iTime = 0;
                    btnStore.setText("");
                    btnStore.setClickable(false);
                    gridview.setEnabled(false);
                    bIsSuccess = false;
                    // bIsSuccess was set false just above, so scene 2 takes dialog_over.
                    myDialog = new MyDialog(
                            GameActivity.this,
                            iScene == 1 ? R.style.dialog
                                    : (bIsSuccess ? R.style.dialog_success
                                    : R.style.dialog_over));
                    if (bPlaySound)
                    {
                        // A one-off player that releases itself when playback completes.
                        MediaPlayer overPlayer = MediaPlayer.create(GameActivity.this, R.raw.over);
                        overPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener()
                        {
                            public void onCompletion(MediaPlayer mp)
                            {
                                mp.release();
                            }
                        });
                        overPlayer.start();
                    }
                    myDialog.show();
                    btnStore.setClickable(!pauseCount.equals(""));
                    break;
                case ADEAT_STOP:
                    adEat.stop();
                    break;
                case EAT:
                    // MAX_SCORE is the first tick of a fresh countdown. The isRunning check
                    // restarts the animation after ADEAT_STOP, for example when the timer resumes
                    // after a pause.
                    if (msg.arg1 == MAX_SCORE)
                    {
                        adEat.start();
                    }
                    if (!adEat.isRunning()){
                        adEat.start();
                    }

                    // 3490 and 1740 are the first reported scores below the 3500 and 1750 star
                    // limits, so each hidden piece marks one star lost.
                    if (msg.arg1 == 3490)
                    {
                        if (bPlaySound && eatPlayer != null)
                            eatPlayer.start();
                        ivPgx3.setVisibility(View.INVISIBLE);
                    }
                    if (msg.arg1 == 1740)
                    {
                        if (bPlaySound && eatPlayer != null)
                            eatPlayer.start();
                        ivPgx2.setVisibility(View.INVISIBLE);
                    }
                    if (msg.arg1 == 0)
                    {
                        ivPgx1.setVisibility(View.INVISIBLE);
                    }
                    // Shifts left by fPgStep per point lost plus one step; duration 0 with
                    // fillAfter makes it jump there. At density 1 and a score of 3490 that is 1511
                    // × 0.053 ≈ 80 px.
                    taEat = new TranslateAnimation(-(MAX_SCORE - msg.arg1) * fPgStep,
                            -(MAX_SCORE - msg.arg1) * fPgStep - fPgStep, 0, 0);
                    taEat.setDuration(0);
                    taEat.setFillAfter(true);
                    ivEat.startAnimation(taEat);
                    break;
                case PAYCANCLE:
                    Intent intentCancle = new Intent(GameActivity.this,
                            MenuActivity.class);
                    startActivity(intentCancle);
                    finish();
                    break;
                case MSG_BUY_SOMETHING:
                    // Each code replaces the count rather than adding to it. Code 18 empties it,
                    // which ends the countdown for good: the timer is cancelled, the counter
                    // hidden, and startUpdateEat below starts nothing.
                    if (msg.arg2 == 11)
                    {
                        pauseCount = "2";
                        btnPauseTimes.setText(pauseCount);
                    } else if (msg.arg2 == 12)
                    {
                        pauseCount = "5";
                        btnPauseTimes.setText(pauseCount);
                    } else if (msg.arg2 == 13)
                    {
                        pauseCount = "12";
                        btnPauseTimes.setText(pauseCount);
                    } else if (msg.arg2 == 14)
                    {
                        pauseCount = "25";
                        btnPauseTimes.setText(pauseCount);
                    } else if (msg.arg2 == 15)
                    {
                        pauseCount = "40";
                        btnPauseTimes.setText(pauseCount);
                    } else if (msg.arg2 == 16)
                    {
                        pauseCount = "55";
                        btnPauseTimes.setText(pauseCount);
                    } else if (msg.arg2 == 17)
                    {
                        pauseCount = "70";
                        btnPauseTimes.setText(pauseCount);
                    } else if (msg.arg2 == 18)
                    {
                        pauseCount = "";

                        if (tUpdateEat != null)
                            tUpdateEat.cancel();
                        btnStore.setClickable(false);
                        btnStore.setText("");
                        btnPauseTimes.setVisibility(View.INVISIBLE);
                    }
                    editor.putString("pauseCount", pauseCount);
                    editor.commit();
                    if (storeDialog != null)
                        storeDialog.cancel();
                    isDialog = false;
                    startUpdateEat();
                    break;
                case TAG_BTN_PAUSE:
                    // 对话框暂停开始了
                    if (tUpdateEat != null)
                        tUpdateEat.cancel();
                    // Built once on the first pause and reused.
                    if (dialog_pause == null)
                    {
                        dialog_pause = new PauseDialog2(GameActivity.this,
                                R.style.MyDialog, mHandler);
                    }

                    // Not shown again while already showing, nor while the activity is finishing.
                    if (dialog_pause != null && !dialog_pause.isShowing()
                            && !GameActivity.this.isFinishing())
                    {
                        dialog_pause.show();
                    }
                    break;
                case TAG_BTN_CONTINUE:
                    // Resumes the countdown from the score and iTime it stopped at.
                    isDialog = false;
                    startUpdateEat();
                    break;
                // Same reset as the result dialog's again button, but with no result dialog to
                // dismiss.
                case TAG_BTN_RESTART:
                    if (tUpdateEat != null)
                        tUpdateEat.cancel();
                    iScore = MAX_SCORE + 10;
                    initLevelImages();
                    myGridViewAdapter = new MyGridViewAdapter(GameActivity.this,
                            levelImages);
                    gridview.setAdapter(myGridViewAdapter);
                    startUpdateEat();
                    break;
                // Stores the unlock for good and then advances exactly as DIALOG_NEXT does past
                // its level 5 check.
                case PLAYMORE:
                    jihuo = true;
                    editor.putBoolean("jihuo", jihuo);
                    editor.commit();
                    if (tUpdateEat != null)
                        tUpdateEat.cancel();
                    iScore = MAX_SCORE + 10;
                    iNowLevel++;
                    btnLevel.setText(Integer.toString(iNowLevel));
                    initLevelImages();
                    myGridViewAdapter = new MyGridViewAdapter(GameActivity.this,
                            levelImages);
                    gridview.setAdapter(myGridViewAdapter);

                    iTime = 0;
                    startUpdateEat();
                    myDialog.dismiss();
                    break;

                // Rereads the sound switch and frees or rebuilds the four effect players to match.
                case TAG_BTN_MUSIC:// 音效开关的设置
                    bPlaySound = getSharedPreferences("sound", MODE_PRIVATE).getBoolean(
                            "sound", true);

                    if (!bPlaySound)
                    {
                        // The released players stay in their fields, so each start site tests
                        // bPlaySound before the player.
                        if (itemPlayer != null)
                            itemPlayer.release();
                        if (checkPlayer != null)
                            checkPlayer.release();
                        if (flowPlayer != null)
                            flowPlayer.release();
                        if (eatPlayer != null)
                            eatPlayer.release();
                    } else
                    {
                        itemPlayer = MediaPlayer.create(GameActivity.this,
                                R.raw.item);
                        if (itemPlayer != null)
                            itemPlayer.setLooping(false);
                        checkPlayer = MediaPlayer.create(GameActivity.this,
                                R.raw.check);
                        if (checkPlayer != null)
                            checkPlayer.setLooping(false);
                        flowPlayer = MediaPlayer.create(GameActivity.this,
                                R.raw.flow);
                        if (flowPlayer != null)
                            flowPlayer.setLooping(false);
                        eatPlayer = MediaPlayer.create(GameActivity.this,
                                R.raw.eat);
                        if (eatPlayer != null)
                            eatPlayer.setLooping(false);

                    }
                    break;

            }
        }
    };

    /**
     * Pauses the countdown and opens PayDialog with mHandler and the PLAYMORE code; the level does
     * not change here.
     */
    private void guanQia()
    {
        payDialog = new PayDialog(GameActivity.this, mHandler, PLAYMORE,
                125002, 400, 1);
        if (tUpdateEat != null)
            tUpdateEat.cancel();
    }

    /**
     * Stops the countdown whenever the activity leaves the foreground; the score keeps its value,
     * and onResume continues from it.
     */
    @Override
    protected void onPause()
    {
        if (tUpdateEat != null)
            tUpdateEat.cancel();
        super.onPause();
    }

    /**
     * Saves the pause count, frees the sound players, stops the bubble loop and recycles the
     * cached bitmaps.
     */
    protected void onDestroy()
    {
        super.onDestroy();
        editor.putString("pauseCount", pauseCount);
        editor.commit();

        if (itemPlayer != null)
            itemPlayer.release();
        if (checkPlayer != null)
            checkPlayer.release();
        if (flowPlayer != null)
            flowPlayer.release();
        if (eatPlayer != null)
            eatPlayer.release();
        // Without these removals the PAOPAO messages would keep reposting themselves after the
        // activity is gone.
        mHandler.removeMessages(PAOPAO_START);
        mHandler.removeMessages(PAOPAO);
        for (String s : arrData.keySet())
            arrData.get(s).recycle();
    }

    /**
     * Restarts the countdown only during play: not under the pause or store dialog, not after a
     * success or failure (the grid is disabled), and not while the result dialog is up.
     */
    @Override
    protected void onResume()
    {
        if (!isDialog && gridview.isEnabled()
                && ((myDialog == null || !myDialog.isShowing())))
            startUpdateEat();
        super.onResume();
    }

    /**
     * Back goes to the menu, except while the store button is disabled, from a completed path
     * until the flow ends, when the key is reported as not handled.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event)
    {
        if (keyCode == KeyEvent.KEYCODE_BACK)
        {
            if (!btnStore.isEnabled())
            {
                return false;
            } else
            {
                Intent intent = new Intent(GameActivity.this, MenuActivity.class);
                startActivity(intent);
                finish();
                return true;
            }
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * Resets the board and its views for iNowLevel; callers build a new MyGridViewAdapter
     * afterwards so the grid shows the new codes.
     */
    protected void initLevelImages()
    {
        // Undoes the grid lock left by SUCCESS or OVER and shows all three progress pieces again.
        gridview.setEnabled(true);
        ivPgx1.setVisibility(View.VISIBLE);
        ivPgx2.setVisibility(View.VISIBLE);
        ivPgx3.setVisibility(View.VISIBLE);
        // Scene 2 rewinds its start and end frame animations to their first frame and returns the
        // water layer that SUCCESS slid down.
        if (iScene == 2)
        {
            ((AnimationDrawable) ((ImageView) findViewById(R.id.endImageView))
                    .getDrawable()).selectDrawable(0);
            ((AnimationDrawable) ((ImageView) findViewById(R.id.endImageView))
                    .getDrawable()).stop();
            ((AnimationDrawable) ((ImageView) findViewById(R.id.ivStart))
                    .getDrawable()).selectDrawable(0);
            ((AnimationDrawable) ((ImageView) findViewById(R.id.ivStart))
                    .getDrawable()).stop();

            findViewById(R.id.rlWater).clearAnimation();

        }
        // 场景二第一关为固定布局，并显示操作提示
        if (iScene == 2 && iNowLevel == 1)
        {
            // 32 fixed codes, one per cell, matching the cells the help view lets the player turn.
            levelImages = new int[] { 11, 12, 12, 12, 12, 53, 11, 11, 21, 12,
                    12, 11, 12, 41, 12, 23, 12, 12, 12, 12, 11, 51, 11, 11, 11,
                    11, 11, 11, 11, 11, 11, 11 };
            // Any earlier help view is removed first, so only one view holds HELP_ID.
            if (findViewById(HELP_ID) != null)
                rlGame.removeView(findViewById(HELP_ID));
            HelpView helpView = new HelpView(GameActivity.this, dm);
            helpView.setId(HELP_ID);
            rlGame.addView(helpView);
        } else
        {
            // The level is a string resource with one digit per cell, 32 in order. Empty
            // elements, such as the one older runtimes' split("") puts before the first
            // character, are skipped, so the k-th digit goes to cell k-1. Cells the string does
            // not cover keep their previous values.
            String name = "scene" + iScene + "_level" + iNowLevel;
            String[] arrDigits = getString(
                    getResources().getIdentifier(name, "string", getPackageName()))
                    .split("");
            int iCell = 0;
            for (int i = 0; i < arrDigits.length; i++)
            {
                if (arrDigits[i] == null || arrDigits[i].equals(""))
                {
                    continue;
                }
                // parseInt throws on a non-digit; a 0 becomes a random family from 1 to 5.
                int iStat = Integer.parseInt(arrDigits[i]);
                if (iStat == 0)
                    iStat = new Random().nextInt(5) + 1; // 设置默认随机
                // getStat gives the family a random orientation, so the same level string can
                // start with tiles turned differently.
                levelImages[iCell++] = getStat(iStat);
            }
        }
    }

    /**
     * Keeps the best score per level under the level number in scene 1 and "scene-level", e.g.
     * "2-3", otherwise. A stored 0 counts as no record, so any score replaces it; otherwise only a
     * higher score does, e.g. 2900 never replaces 3200. Any write also sets PlumberApp's submit
     * flag and saves it.
     */
    public void saveScore()
    {
        int iOldScore = queryData.getInt(
                iScene == 1 ? String.valueOf(iNowLevel)
                        : iScene + "-" + iNowLevel, 0);
        if ((iScore > iOldScore) || iOldScore == 0)
        {
            saveData.putInt(
                    iScene == 1 ? String.valueOf(iNowLevel)
                            : iScene + "-" + iNowLevel, iScore);
            saveData.commit();
            PlumberApp app = ((PlumberApp) getApplicationContext());
            app.gNeedSubmit = true;
            app.saveNeedSubmit();
        }
    }

    /*
     * 按照规则更改相应的样式
     */
    private int getStat(int iFamily)
    {
        // Family 1 picks 11 or 12 with equal chance, families 2, 3 and 5 pick one of four codes
        // with chance 1/4 each, and 4 gives 41; any other digit returns 0.
        int iCode = 0;
        double d = Math.random();
        switch (iFamily)
        {
            case 1:
                iCode = d < 0.5 ? 11 : 12;
                break;
            case 2:
                if (d < 0.25)
                    iCode = 21;
                else if (d < 0.5)
                    iCode = 22;
                else if (d < 0.75)
                    iCode = 23;
                else
                    iCode = 24;
                break;
            case 3:
                if (d < 0.25)
                    iCode = 31;
                else if (d < 0.5)
                    iCode = 32;
                else if (d < 0.75)
                    iCode = 33;
                else
                    iCode = 34;
                break;
            case 4:
                iCode = 41;
                break;
            case 5:
                if (d < 0.25)
                    iCode = 51;
                else if (d < 0.5)
                    iCode = 52;
                else if (d < 0.75)
                    iCode = 53;
                else
                    iCode = 54;
            default:
                break;

        }
        return iCode;
    }

    /**
     * 检测管道是否从起点连通到终点且没有漏水
     */

    public void check()
    {
        // Only tiles with an upward opening (those whose arrOpenings in findPath holds -8) can take
        // water from the inlet above cell 0. For any other tile no search runs, and the previous
        // stack and flags are left as they were.
        if (levelImages[0] == 11 || levelImages[0] == 21 || levelImages[0] == 24
                || levelImages[0] == 31 || levelImages[0] == 32
                || levelImages[0] == 33 || levelImages[0] == 41)
        {
            // Each search starts afresh, so the stack, both flags and the flow counters from the
            // last check are reset.
            stack.clear();

            isConnEnd = false;
            isLeak = false;

            iFlowStep = 0;
            iRunnableMaxIndex = 0;

            // The inlet entry: cell 0, entered by a downward move (offset 8), at distance 0.
            int[] step = new int[] { 8, 0, 0 };
            stack.addElement(step);

            findPath(0);

            // iRunnableMaxIndex becomes the greatest distance, the last flow step; a straight path
            // down cells 0, 8, 16 and 24 gives 3.
            for (int i = stack.size() - 1; i >= 0; i--)
            {
                int value = stack.elementAt(i)[2];
                if (value > iRunnableMaxIndex)
                    iRunnableMaxIndex = value;
            }

            // A score below zero means the timer has already sent OVER.
            if (isConnEnd && !isLeak && iScore >= 0)
            {
                // With these disabled, back is ignored and no pause can be spent until
                // flowRunnable re-enables them.
                btnStore.setEnabled(false);
                btnLevel.setEnabled(false);
                if (tUpdateEat != null)
                    tUpdateEat.cancel();

                mHandler.sendEmptyMessage(SUCCESS);

                btnStore.setClickable(false);
            }
        }

    }

    int iFlowStep = 0;
    int iRunnableMaxIndex = 0;
    /**
     * Steps iFlowStep from 0 to iRunnableMaxIndex with one FLOW per distance, and the FLOW case
     * posts this runnable again 140 ms later. With a greatest distance of 3 it sends FLOW 0 to 3,
     * and on the fifth run resets, re-enables the buttons and sends DIALOG.
     */
    Runnable flowRunnable = new Runnable()
    {
        public void run()
        {
            Message msg = mHandler.obtainMessage();
            msg.what = FLOW;
            msg.arg1 = iFlowStep;
            if (iFlowStep == iRunnableMaxIndex + 1)
            {
                iFlowStep = 0;
                btnStore.setEnabled(true);
                btnLevel.setEnabled(true);
                mHandler.removeCallbacks(flowRunnable);
                msg.what = DIALOG;
                // Scene 2 starts the end animation and waits 140 ms before the dialog; other
                // scenes wait 10 ms.
                if (iScene == 2)
                {
                    mHandler.sendMessageDelayed(msg, 140);
                    AnimationDrawable ad = (AnimationDrawable) ((ImageView) findViewById(R.id.endImageView))
                            .getDrawable();
                    ad.start();
                } else
                {
                    mHandler.sendMessageDelayed(msg, 10);
                }
            } else
            {
                mHandler.sendMessage(msg);
                iFlowStep++;
            }
        }
    };

    /**
     * 判断从x方向吐水的情况
     * 
     * @param x
     *            要判断的位置
     * @return 是否连接完成，如果完成会通一增加stack的条数
     */
    public boolean findPath(int x)
    {
        // arrOpenings lists the offsets of every opening of the tile at x, and each is tried in
        // turn. The loop stops once isLeak is set. check() reads the outcome from isConnEnd and
        // isLeak, not from the value returned here.
        boolean b = false;
        // Offsets: -8 up, 8 down, -1 left, 1 right. 11 is up-down and 12 left-right; 21 to 24 are
        // up-right, right-down, down-left and left-up; 31 to 34 lack right, down, left and up in
        // turn; 41 opens all four. Codes 51 to 54 and 0 leave arrOpenings null.
        int[] arrOpenings = null;
        switch (levelImages[x])
        {
            case 11:
                arrOpenings = new int[] { -8, 8 };
                break;
            case 12:
                arrOpenings = new int[] { -1, 1 };
                break;
            case 21:
                arrOpenings = new int[] { -8, 1 };
                break;
            case 22:
                arrOpenings = new int[] { 8, 1 };
                break;
            case 23:
                arrOpenings = new int[] { -1, 8 };
                break;
            case 24:
                arrOpenings = new int[] { -1, -8 };
                break;
            case 31:
                arrOpenings = new int[] { -1, -8, 8 };
                break;
            case 32:
                arrOpenings = new int[] { -1, -8, 1 };
                break;
            case 33:
                arrOpenings = new int[] { 1, -8, 8 };
                break;
            case 34:
                arrOpenings = new int[] { -1, 1, 8 };
                break;
            case 41:
                arrOpenings = new int[] { -1, -8, 8, 1 };
                break;
        }
        if (arrOpenings != null)
        {
            // Each opening is tried in order, and the branch behind a matching neighbour is
            // searched to its end before the next opening is tried.
            for (int c : arrOpenings)
            {
                // Cell 0's upward opening is the inlet the water enters by, so it is not tested.
                if (x == 0 && c == -8)
                    continue;
                if (isLeak)
                    break;
                if (canMoveTo(x, c))
                {
                    b = true;
                    break;
                }
            }
        }
        return b;
    }

    /**
     * 判断两个图状形状是否相吻合
     * 
     * @param n
     *            第一个纵坐标
     * @param o
     *            第二个纵坐标， 两个值之间的差决定两者的相对方向
     * @return 是否连接完成，如果完成会通一增加stack的条数
     */
    private boolean canMoveTo(int n, int o)
    {
        // A matching neighbour not yet on the stack is recorded one step further than n and
        // searched from; a neighbour already on the stack is accepted without a leak, so loops in
        // the path end here.
        if (canMoveTo2(n, o))
        {
            if (!isLeak && !inStack(n + o))
            {
                // For example, moving right from cell 8 at distance 1 pushes {1, 9, 2}.
                int[] step = new int[] { o, n + o,
                        getIndex(n) + 1 };
                stack.addElement(step);
                if (findPath(n + o))
                {
                    return true;
                }
            }
        } else
        {
            // A mismatch is a leak, except the downward opening of cell 31, the bottom-right cell:
            // 31 + 8 = 39 is off the grid and marks the path complete.
            if (n == 31 && o == 8)
            {
                isConnEnd = true;
            } else
            {
                isLeak = true;
            }
        }
        return false;
    }

    /**
     * 判断两个图状形状是否相吻合
     * 
     * @param n
     *            第一个纵坐标
     * @param o
     *            第二个纵坐标， 两个值之间的差决定两者的相对方向
     * @return 是否相吻合
     */
    private boolean canMoveTo2(int n, int o)
    {
        // Moves off the top or bottom of the four rows fail here, e.g. 3 - 8 or 28 + 8.
        if (n + o < 0 || n + o >= 32)
        {
            return false;
        }
        // For each direction, arrAccepting lists the tile codes with an opening facing back toward
        // n, so water leaving n that way is received. Codes 51 to 54 appear here but have no case
        // in findPath, so a branch that reaches one ends there without a leak. A code of 0 is in no
        // list and counts as a mismatch. o must be one of the four offsets; any other value leaves
        // arrAccepting null.
        int[] arrAccepting = null;
        switch (o)
        {
            case -1:
                // Column 0 has no left neighbour; without this test, 8 - 1 would reach the end of
                // the row above.
                if (n % 8 == 0)
                    return false;
                arrAccepting = new int[] { 12, 21, 22, 32, 33, 34, 53, 41 };
                break;
            case 1:
                // Column 7 has no right neighbour; without this test, 15 + 1 would reach the start
                // of the row below.
                if (n % 8 == 7)
                    return false;
                arrAccepting = new int[] { 12, 24, 23, 32, 31, 34, 51, 41 };
                break;
            case -8:
                arrAccepting = new int[] { 11, 23, 22, 31, 33, 34, 54, 41 };
                break;
            case 8:
                arrAccepting = new int[] { 11, 21, 24, 32, 33, 31, 52, 41 };
                break;
        }
        // binarySearch needs a sorted array, and the lists above are not written in order.
        Arrays.sort(arrAccepting);
        return Arrays.binarySearch(arrAccepting, levelImages[n + o]) >= 0;
    }

    /**
     * 判断此位置有没有在stack中出现过
     * 
     * @param posi
     *            位置
     * @return 是否在stack中出现过
     */
    private boolean inStack(int posi)
    {
        // Scans from the newest entry and matches on the cell index, the second field of an entry.
        for (int i = stack.size() - 1; i >= 0; i--)
        {
            int[] temp = stack.elementAt(i);
            if (posi == temp[1])
            {
                return true;
            }
        }
        return false;
    }

    /**
     * 取以posi为基点本身所在stack中的索引值
     * 
     * @param posi
     *            位置
     * @return 取以posi为基点本身所在stack中的索引值
     */
    private int getIndex(int posi)
    {
        // Returns the distance of cell posi, or 0 when it is not on the stack; canMoveTo calls it
        // only for the cell it is searching from, which is already on the stack.
        for (int i = stack.size() - 1; i >= 0; i--)
        {
            int[] temp = stack.elementAt(i);
            if (posi == temp[1])
            {
                return temp[2];
            }
        }
        return 0;
    }

    /**
     * 将根据索引值取出在stack中所有符合的操作数
     * 
     * @param index
     *            索引值
     * @return 在stack中所有符合的操作数
     */
    private Stack<int[]> getStackByIndex(int index)
    {
        // Collects, in push order, the entries at one distance; distance 0 holds only the inlet
        // entry {8, 0, 0}, since every later entry is at least one step from it.
        Stack<int[]> s = new Stack<int[]>();
        for (int[] entry : stack)
        {
            if (entry[2] == index)
                s.add(entry);
        }
        return s;
    }

}
