/*
 * Runs one level of a pipe-rotating puzzle on a 5 by 8 grid. initMap builds PipeXmas views from a
 * comma-separated level string. Each touch rotates the pipe under the finger and calls check,
 * which searches from every source cell through findPath, canMoveTo and canMoveTo2 toward the exit
 * cell iEnd. A Timer thread takes 10 from iTime every 100 ms and posts messages to mHandler on the
 * main thread, which fades gauge images and shows the result dialog. iState gates touches, checks
 * and the timer restart in onResume, and on success the remaining iTime is saved as the level
 * score.
 */
package cn.garrevio.game.plumber3;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.AlphaAnimation;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Stack;
import java.util.Timer;
import java.util.TimerTask;

public class GameActivityXmas extends Activity implements View.OnClickListener, View.OnTouchListener 
{
    /**
     * Codes read by mHandler; only MSG_EAT carries data, the remaining time in arg1.
     */
    public static final int MSG_OVER = 1;
    public static final int MSG_SUCCESS = 2;
    public static final int MSG_EAT = 4;

    /**
     * Cell size in density-independent units; every pixel position multiplies it by dm.density.
     */
    public static final int ITEM_W = 50;
    public static final int ITEM_H = 50;
    /**
     * A cell index is row * ITEM_COL + col, so 0 to 39; an offset of ±ITEM_COL moves one row and
     * ±1 moves one column.
     */
    public static final int ITEM_ROW = 5;
    public static final int ITEM_COL = 8;
    
    public static final int STATE_SUCCESS = 1;//当前状态是成功
    public static final int STATE_OVER = 2;   //当前状态是GG
    public static final int STATE_PAUSE = 4;   //暂停了
    public static final int STATE_RUNNING = 5;//正在游戏
    
    /**
     * check, onTouch, onResume and onPause act only while this is STATE_RUNNING.
     */
    public int iState;//游戏状态
    /**
     * Starts at MAX_SCORE + 10 = 8010; the first tick lowers it before sending, so the first
     * message carries 8000, and the round is lost on the tick after it reaches 0, about 80 seconds
     * in.
     */
    public int iTime;//分配的时间
    
    /*全局对象*/
    private PlumberApp app;
    /**
     * Holds best scores under keys of the form "scene-level", read and written by saveScore.
     */
    private SharedPreferences queryData; 
    private SharedPreferences.Editor saveData;
    public DisplayMetrics dm;
    
    private DialogResultXmas dialogResult;   //结果对话框

    /**
     * Set by initMap to the index of the type-6 cell; with several, the last one read wins.
     */
    private int iEnd;   //出口管子的位置
    private List<Integer> arrStart;       //源管的位置
    /**
     * Each entry is {offset taken, cell index}; the search pushes on entry and pops on a dead end,
     * so after a successful findPath it holds the path from source to exit.
     */
    public Stack<int[]> arrConnPipes;      //已经连接上的管子的位置
    
    /**
     * Pixel origin of the grid's top-left cell, computed once in onCreate from the centred grid.
     */
    private int posItemX;                                 //面板的X绝对位置
    private int posItemY;                                 //面板的Y绝对位置
    
    private Timer tUpdateEat = null;                         //出水计时器

    /**
     * Indexed by cell; null where the level leaves a cell blank.
     */
    public PipeXmas[] arrPipes = new PipeXmas[ITEM_ROW * ITEM_COL];  //数据组
    
    public RelativeLayout rlGame;
    public RelativeLayout rlPipe;
    
    private static final int MAX_SCORE = 8000;
    public HashMap<String, Bitmap> arrData;
    
    //主线程的消息句柄
    Handler mHandler = new Handler() 
    {
        @Override public void handleMessage(Message msg) 
        {
            switch (msg.what) 
            {
                case MSG_OVER:
                {
                    //失败声音
                    SoundPlayer.pauseMusicGo();
                    SoundPlayer.playSound(R.raw.over);
                    iState = STATE_OVER;
                    dialogResult = new DialogResultXmas(GameActivityXmas.this, R.style.dialog_over_4);
                    dialogResult.show();
                }
                break;
                
                case MSG_SUCCESS:
                {
                    // Runs while iTime still holds the time left, which becomes the score.
                    saveScore();
                    SoundPlayer.pauseMusicGo();
                    iState = STATE_SUCCESS;
                    dialogResult = new DialogResultXmas(GameActivityXmas.this, R.style.dialog_success_4);
                    dialogResult.show();
                }
                break;
                
                case MSG_EAT:
                { //出水
                    // True when arg1 is 7100, 6100, …, 100; then i = arg1 / 1000 + 1 gives pgf8 at
                    // 7100 down to pgf1 at 100, so one gauge image fades per second.
                    if ((msg.arg1 + 900) % 1000 == 0) 
                    {
                        AlphaAnimation aa = new AlphaAnimation(1.0f, 0.0f);
                        aa.setDuration(1000);
                        // Keeps the image faded until setInitState clears its animation.
                        aa.setFillAfter(true);
                        int i = msg.arg1 / 1000 + 1;
                        ImageView pgf = (ImageView) findViewById(getResources().getIdentifier("pgf" + i, "id", getPackageName()));
                        pgf.startAnimation(aa);
                    }
                    break;
                }
            }
        }
    };


    @Override
    public void onCreate(Bundle savedInstanceState) 
    {
        super.onCreate(savedInstanceState);
        try 
        {   
            // Sound must be ready before the layout and buttons read its music state.
            SoundPlayer.init(GameActivityXmas.this);
            
            // The title feature has to be requested before setContentView.
            requestWindowFeature(Window.FEATURE_NO_TITLE);
            getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
            app = (PlumberApp) getApplicationContext();
            queryData = getSharedPreferences("score", Context.MODE_PRIVATE);
            saveData = queryData.edit();
            
            // Layout is picked by scene; a missing resource makes setContentView throw, and the
            // catch below returns to MainActivity.
            setContentView(getResources().getIdentifier("game_" + app.iCurScene, "layout", getPackageName()));
            
            dm = getApplicationContext().getResources().getDisplayMetrics();
            // Example at 800 px wide and density 1.5: grid width 50 * 8 * 1.5 = 600, (800 - 600) /
            // 2 = 100, plus 6 * 1.5 = 9, so x = 109; height 480 gives (480 - 375) / 2 = 52.
            posItemX = (int) ((dm.widthPixels - ITEM_W * ITEM_COL * dm.density) / 2 + 6 * dm.density);
            posItemY = (int) ((dm.heightPixels - ITEM_H * ITEM_ROW * dm.density) / 2);
            
            rlGame = (RelativeLayout) findViewById(R.id.rlGame);
            rlPipe = (RelativeLayout) findViewById(R.id.rlPipe);
            // Pipe touches reach onTouch through this listener.
            rlPipe.setOnTouchListener(this);
            arrStart = new ArrayList<Integer>();
            arrConnPipes = new Stack<int[]>();
            arrData = new HashMap<String, Bitmap>();
    
            ImageButton btnPlaySound = (ImageButton) findViewById(R.id.butPlaySound);
            if (SoundPlayer.isMusicSt()) 
                btnPlaySound.setBackgroundResource(getResources().getIdentifier("soundon_4", "drawable", getPackageName()));
            else
                btnPlaySound.setBackgroundResource(getResources().getIdentifier("soundoff_4", "drawable", getPackageName()));
            btnPlaySound.setOnClickListener(this);
    
            Button level = (Button) findViewById(R.id.level);
            level.setOnClickListener(this);
    
            ImageButton btnRefresh = (ImageButton) findViewById(R.id.butRefresh);
            btnRefresh.setOnClickListener(this);
    
            setInitState();
        } 
        catch (Exception e) 
        {
            Intent i = new Intent(this, MainActivity.class);
            startActivity(i);
            finish();
        }
    }

    protected void onResume() 
    {
        // Restarts the countdown only for a round in progress; iTime is kept, so time resumes
        // where it stopped.
        if (iState == STATE_RUNNING) 
        {
            if (tUpdateEat == null) 
                startUpdateEat();
        }
        super.onResume();
    }

    protected void onPause() 
    {
        // Stops the countdown so time doesn't run out while the activity is in the background.
        if (iState == STATE_RUNNING) 
            stopUpdateEat();
        SoundPlayer.pauseMusicGo();
        super.onPause();
    }
    
    @Override
    protected void onDestroy() 
    {
        // Recycles every cached bitmap, so nothing may draw them after this. The map is null when
        // onCreate failed before making it.
        if (arrData != null)
            for (String key : arrData.keySet()) 
            {
                Bitmap bitmap = arrData.get(key);
                // Recycling leaves each bitmap unusable; calling this on one already recycled is
                // harmless.
                bitmap.recycle();
            }

        super.onDestroy();
    }
    
    public boolean onKeyDown(int keyCode, KeyEvent event) 
    {
        // Back leaves the round and opens the menu instead of returning to the previous screen.
        if (keyCode == KeyEvent.KEYCODE_BACK) 
        {
            Intent i = new Intent(this, MenuActivity.class);
            startActivity(i);
            finish();
            return true;
        } 
        else 
            return super.onKeyDown(keyCode, event);
    }

    /**
     * Resets the round: clears the faded gauge images pgf1 to pgf8, re-enables refresh, rebuilds
     * the map and restarts the timer.
     */
    private void setInitState() 
    {
        for (int i = 1; i < 9; i++) 
        {
            ImageView pgf = (ImageView) findViewById(getResources().getIdentifier("pgf" + i, "id", getPackageName()));
            pgf.clearAnimation();
        }
        findViewById(R.id.butRefresh).setEnabled(true);
        findViewById(R.id.butRefresh).setBackgroundResource(R.drawable.refresh_3);
        // Cancelling first keeps a single timer; two would each take 10 per tick.
        stopUpdateEat();
        Button level = (Button) findViewById(R.id.level);
        level.setText("" + app.iCurLevel);
        iTime = MAX_SCORE + 10;
        // Holds the round out of STATE_RUNNING while the grid is rebuilt.
        iState = STATE_PAUSE;
        initMap();
        startUpdateEat();
        iState = STATE_RUNNING;
        // A level that loads already connected is won at once.
        check();
    }

    private void initMap() 
    {
        rlPipe.removeAllViews();
        arrStart.clear();
        
        // The level string holds ITEM_ROW * ITEM_COL comma-separated entries, read row by row.
        // Blank entries leave that cell without a pipe.
        String sLevel = "scene" + app.iCurScene + "_level" + app.iCurLevel;
        // The -1 limit keeps trailing empty entries, so blank cells at the end still have array
        // slots.
        String[] sArrPipes = getString(getResources().getIdentifier(sLevel, "string", getPackageName())).split(",", -1);

        for (int i = 0; i < ITEM_ROW * ITEM_COL; i++) 
        {
            if (sArrPipes[i] != null && !"".equals(sArrPipes[i].trim())) 
            {
                // Type 6 is the exit and type 5 a source; other types just become pipes.
                int iType = Integer.parseInt(sArrPipes[i]);
                PipeXmas pipe = new PipeXmas(this, iType);
                rlPipe.addView(pipe);
                
                Point point = getPointWithIndex(i);
                pipe.setPadding(point.x, point.y, 0, 0);
                arrPipes[i] = pipe;

                if (iType == 6) 
                {
                    // 统计出口四周相邻的管子数
                    int num = 4;
                    // Each test drops a side with no cell or whose entry is "" or "0". Example:
                    // exit at 7, the top-right corner, with a pipe at 15 below and cell 6 blank
                    // loses up, right and left, giving num = 1, which becomes 5.
                    if (i + ITEM_COL >= ITEM_ROW * ITEM_COL || sArrPipes[i + ITEM_COL].trim().matches("0?"))
                        num--;
                    if (i - ITEM_COL < 0 || sArrPipes[i - ITEM_COL].trim().matches("0?"))
                        num--;
                    if (i % ITEM_COL == 0 || sArrPipes[i - 1].trim().matches("0?"))
                        num--;
                    if (i % ITEM_COL == ITEM_COL - 1 || sArrPipes[i + 1].trim().matches("0?"))
                        num--;
                    if (num == 1)
                        num = 5;
                    pipe.iOri = PipeXmas.getOri(num);
                    pipe.refreshPipe();
                    iEnd = i;
                } 
                else if (iType == 5) 
                    arrStart.add(i);
            }
            else
                arrPipes[i] = null;
        }
    }

    public void startUpdateEat() 
    {
        // The subclass only forwards cancel, so it behaves as a plain Timer.
        tUpdateEat = new Timer() {
            public void cancel() {
                super.cancel();
            }
        };
        
        TimerTask ttUpdateEatTask = new TimerTask() 
        {
            @Override public void run() 
            {
                // Runs on the timer's thread, so view work is handed to mHandler.
                iTime -= 10;
                if (iTime >= 0) 
                {
                    Message msg = new Message();
                    msg.arg1 = iTime;
                    msg.what = MSG_EAT;
                    mHandler.sendMessage(msg);
                } 
                else 
                {
                    // Sent once; the timer is cancelled right after, so no further ticks run.
                    mHandler.sendEmptyMessage(MSG_OVER);
                    stopUpdateEat();
                }
            }
        };
        // Delay 0 sends the first tick at once, then one every 100 ms.
        tUpdateEat.schedule(ttUpdateEatTask, 0, 100);
    }

    private void stopUpdateEat() 
    {
        // Does nothing when no timer is running.
        if (tUpdateEat != null) 
        {
            tUpdateEat.cancel();
            tUpdateEat = null;
        }
    }
    
    /**
     * Each source runs its own search from a fresh stack. Its first entry is {0, source}. The
     * round is won only when every source reaches the exit. With no sources, iStartCount is 0 and
     * the round counts as won at once.
     */
    public void check()
    {
        // Once the timer has taken iTime below zero, MSG_OVER is on its way and the round is lost.
        if (iState != STATE_RUNNING || iTime < 0)
            return;
        int iCount = 0;
        int iStartCount = arrStart.size();
        for (int i = 0; i < iStartCount; i++) 
        {
            int position = arrStart.get(i);
            PipeXmas pipe = arrPipes[position];
            // Reset for each source, so cells used by one source's search don't block the next.
            arrConnPipes.clear();
            int[] step = new int[2];
            step[1] = position;
            arrConnPipes.addElement(step);
            if (findPath(position))
            {
                iCount++;
                // The source's animation shows whether it currently reaches the exit.
                pipe.startAnim();
            }
            else
                pipe.stopAnim();
        }
        if (iCount == iStartCount)
        {
            // Set here at once so touches stop before the handler shows the dialog.
            iState = STATE_SUCCESS;
            mHandler.sendEmptyMessage(MSG_SUCCESS);
            stopUpdateEat();
        }
    }
    
    // 按管子朝向取出口方向（-8上，8下，-1左，1右），递归查找能否通到出口
    public boolean findPath(int origin)
    {
        // Offsets the pipe opens toward for its orientation; 0 or an unlisted value leaves null, a
        // dead end. Example: 21 opens up (-8) and right (+1).
        int arrDirection[] = null;
        switch (arrPipes[origin].iOri) 
        {
            case 0:
                break;
            case 11:
                arrDirection = new int[] { -ITEM_COL, ITEM_COL };
                break;
            case 12:
                arrDirection = new int[] { -1, 1 };
                break;
            case 21:
                arrDirection = new int[] { -ITEM_COL, 1 };
                break;
            case 22:
                arrDirection = new int[] { 1, ITEM_COL };
                break;
            case 23:
                arrDirection = new int[] { -1, ITEM_COL };
                break;
            case 24:
                arrDirection = new int[] { -ITEM_COL, -1 };
                break;
            case 31:
                arrDirection = new int[] { -ITEM_COL, -1, ITEM_COL };
                break;
            case 32:
                arrDirection = new int[] { -ITEM_COL, -1, 1 };
                break;
            case 33:
                arrDirection = new int[] { -ITEM_COL, 1, ITEM_COL };
                break;
            case 34:
                arrDirection = new int[] { -1, 1, ITEM_COL };
                break;
            case 41:
                arrDirection = new int[] { -ITEM_COL, -1, 1, ITEM_COL };
                break;
            case 51:
                arrDirection = new int[] { -1 };
                break;
            case 52:
                arrDirection = new int[] { -ITEM_COL };
                break;
            case 53:
                arrDirection = new int[] { 1 };
                break;
            case 54:
                arrDirection = new int[] { ITEM_COL };
                break;
        }
        if (arrDirection != null) 
        {
            // Depth-first: offsets are tried in order and the first that reaches the exit ends the
            // search.
            for (int d : arrDirection) 
            {
                if (canMoveTo(origin, d))
                    return true;
            }
        }
        
        // Removes the entry pushed for origin by check or canMoveTo, so the stack keeps only the
        // current path.
        arrConnPipes.pop();
        return false;
    }
    
    private boolean canMoveTo(int origin, int direct)
    {
        // Pushes {direct, next} and recurses when the neighbour accepts the link; if
        // findPath(next) fails it pops that entry itself, keeping pushes and pops balanced.
        int next = origin + direct;
        if (canMoveTo2(origin, direct))
        {
            // The exit is tested before the on-path check and is not searched onward.
            if (next == iEnd)
            {
                int[] step = { direct, next };
                arrConnPipes.addElement(step);
                return true;
            }
            boolean isInConn = false;
            // Only cells on the current path are skipped, which stops loops; a cell left by a dead
            // end may be tried again by another route.
            for (int[] item : arrConnPipes)
            {
                if (item[1] == next)
                {
                    isInConn = true;
                    break;
                }
            }
            if (!isInConn)
            {
                int[] step = { direct, next };
                arrConnPipes.addElement(step);
                if (findPath(next))
                    return true;
            }
        }
        return false;
    }

    // 相邻格子的管子朝向是否能从该方向接入
    private boolean canMoveTo2(int origin, int direct)
    {
        // Rejects offsets leaving the grid's index range; that covers ±ITEM_COL past the top or
        // bottom row.
        if (origin + direct < 0 || origin + direct >= ITEM_ROW * ITEM_COL)
            return false;
        int arrIns[] = null;
        switch (direct) 
        {
            case 1:
                // Stops +1 wrapping from the last column to the next row's first cell.
                if (origin % ITEM_COL == ITEM_COL - 1)
                    return false;
                // Orientations whose openings include left (-1), so they join a pipe to their
                // left; e.g. 23 opens {-1, 8} and 51 opens {-1}.
                arrIns = new int[] { 12, 24, 23, 32, 31, 34, 41, 51 };
                break;
                
            case ITEM_COL:
                // Orientations opening upward (-8), the side facing a pipe above.
                arrIns = new int[] { 11, 21, 24, 32, 33, 31, 41, 52 };
                break;
            default:
                break;
            case -1:
                if (origin % ITEM_COL == 0)
                    return false;
                // Orientations opening right (+1), the side facing a pipe to the left.
                arrIns = new int[] { 12, 21, 22, 32, 33, 34, 41, 53 };
                break;
            case -ITEM_COL:
                // Orientations opening downward (+8), the side facing a pipe below.
                arrIns = new int[] { 11, 23, 22, 31, 33, 34, 41, 54 };
                break;
        }
        // binarySearch needs a sorted array, and the lists are not written in order.
        Arrays.sort(arrIns);
        // A blank cell has no pipe and opens nowhere.
        if (arrPipes[origin + direct] != null && Arrays.binarySearch(arrIns, arrPipes[origin + direct].iOri) >= 0)
            return true;
        else
            return false;
    }
    
    @Override
	public void onClick(View v) 
	{
		switch (v.getId()) 
		{
		    //菜单
	        case R.id.btn_dialog_home:
            {
                // Dialog buttons close and drop the result dialog before acting.
                dialogResult.dismiss();
                dialogResult = null;
                Intent i = new Intent(GameActivityXmas.this, MenuActivity.class);
                startActivity(i);
                finish();
                break;
            }
            
            //重试
            case R.id.btn_dialog_again:
            {
                dialogResult.dismiss();
                dialogResult = null;
                setInitState();
                break;
            }
            
            //前进
            case R.id.btn_dialog_next:
            {
                dialogResult.dismiss();
                dialogResult = null;
                // getIdentifier returns 0 when no string exists for the next level, so the last
                // level leads to the scene chooser.
                if (getResources().getIdentifier("scene" + app.iCurScene + "_level" + (app.iCurLevel + 1), "string", getPackageName()) == 0)
                {
                    Intent i = new Intent(GameActivityXmas.this, SceneActivity.class);
                    startActivity(i);
                    finish();
                }
                else
                {
                    app.iCurLevel++;
                    setInitState();
                }
                break;
            }
            
            //当前关卡菜单
            case R.id.level:
            {
                Intent i = new Intent(GameActivityXmas.this, MenuActivity.class);
                startActivity(i);
                finish();
                break;
            }
            
            //声音开关
            case R.id.butPlaySound:
            {
                // Flips the music state, then shows the matching icon.
                SoundPlayer.setMusicSt(!SoundPlayer.isMusicSt());
                if (SoundPlayer.isMusicSt())
                    ((ImageButton)findViewById(R.id.butPlaySound)).setBackgroundResource(R.drawable.soundon_4);
                else
                    ((ImageButton)findViewById(R.id.butPlaySound)).setBackgroundResource(R.drawable.soundoff_4);
                break;
            }
            
            //重置游戏
            case R.id.butRefresh:
            {
                setInitState();
                break;
            }
		}
	}
	

    /**
     * Example: stored 3200, finished with 4500 left, so 4500 is saved and a submission is flagged;
     * finishing with 3000 keeps 3200. A stored 0, also the default for a level never won, is
     * always replaced.
     */
    public void saveScore()
	{
		int iOldScore = queryData.getInt(app.iCurScene + "-" + app.iCurLevel, 0);
		int iScore = iTime;
		if (iScore > iOldScore || iOldScore == 0)
		{
			saveData.putInt(app.iCurScene + "-" + app.iCurLevel, iScore);
			saveData.commit();
			
            app.gNeedSubmit = true;
            app.saveNeedSubmit();
		}
	}
    
    public Point getPointWithIndex(int index)
    {
        Point point = new Point(0, 0);
        // Negative indexes return (0, 0).
        if (index >= 0)
        {
            int x = (int) (posItemX + index % ITEM_COL * ITEM_W * dm.density);
            int y = (int) (posItemY + index / ITEM_COL * ITEM_H * dm.density);
            point = new Point(x, y);
        }
        return point;
    }
    
    public int getIndexWithPoint(Point point)
    {
        int index = -1;
        // Bounds are strict, so a touch exactly on the grid's outer edge gives -1.
        if (point.x > posItemX && point.x < posItemX + (ITEM_W * ITEM_COL) * dm.density
                && point.y > posItemY && point.y < posItemY + (ITEM_H * ITEM_ROW) * dm.density)
        {
            // Example at density 1.5 with origin (109, 52): touch (300, 140) gives row 88 / 75 =
            // 1, col 191 / 75 = 2, index 10.
            int row = (int) ((point.y - posItemY) / (ITEM_H * dm.density));
            int col = (int) ((point.x - posItemX) / (ITEM_W * dm.density));
            index = col + (row * ITEM_COL);
        }
        return index;
    }
    
	@Override 
	public boolean onTouch(View v, MotionEvent event) 
    {
	    // Touches do nothing once the round is won, lost or being rebuilt.
	    if (iState != STATE_RUNNING)
	        return false;

	    switch (event.getAction()) 
        {
            case MotionEvent.ACTION_DOWN: 
            {
                float fTouchX = event.getX();
                float fTouchY = event.getY();
                
                int iSelectIndex = getIndexWithPoint(new Point((int)fTouchX, (int)fTouchY));
                if (iSelectIndex > -1 && arrPipes[iSelectIndex] != null)
                {
                    arrPipes[iSelectIndex].rotate();
                    SoundPlayer.playSound(R.raw.item);
                    check();
                }
                break;
            }
            case MotionEvent.ACTION_UP:
            {
                break;
            }
            case MotionEvent.ACTION_MOVE: 
            {
                break;
            }
        }
        // Returns false even after a rotation, so only ACTION_DOWN does any work here.
        return false;
    }
}
