/*
 * Robolectric tests play scene 1 of GameActivity through its 32-cell GridView, tapping cells until
 * each path cell's MyImageView state matches SOLUTION_1 or SOLUTION_5. They check the result
 * dialog and saved score, the countdown running out, pause-time use and the store, the pause
 * dialog's sound toggle, and the payment gate after level five. start sets up sound and the app's
 * scene and level before building the activity, and tearDown resets billing and pauses the
 * activity. Main-looper time is moved forward by hand so the win animation, water flow and dialogs
 * happen when each test expects them.
 */
package cn.garrevio.game.plumber3;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.graphics.drawable.AnimationDrawable;
import android.media.MediaPlayer;
import android.view.MotionEvent;
import android.view.View;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import cn.garrevio.game.plumber3.dialog.PauseDialog2;
import cn.garrevio.game.plumber3.dialog.StoreDialog2;
import cn.solrelin.android.pay.mminenet.PaidBilling;

import java.lang.reflect.Field;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

/**
 * 场景一：从关卡菜单进入 GameActivity 后的玩法、倒计时、暂停、加时和第五关的付费关口。
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w800dp-h480dp-land-mdpi")
public class Scene1GameTest
{
    /** 第一关和第五关的一个解：路径上每格的目标状态，0 为不在路径上的格子 */
    private static final int[] SOLUTION_1 = { 21, 23, 0, 0, 0, 0, 0, 0, 22, 24, 0, 0, 0, 0, 0, 0,
            11, 0, 22, 12, 23, 0, 0, 0, 21, 12, 24, 0, 21, 12, 12, 23 };
    private static final int[] SOLUTION_5 = { 11, 22, 12, 12, 12, 12, 23, 0, 21, 24, 0, 0, 0, 0,
            21, 23, 0, 0, 0, 0, 0, 0, 22, 24, 0, 0, 0, 0, 0, 0, 21, 23 };

    private ActivityController<GameActivity> controller;
    private GameActivity activity;
    private GridView grid;

    @Before
    public void setUp()
    {
        // 真机上 MediaPlayer.create 能读到 raw 里的声音；这里给每个来源一个媒体信息，免得它返回 null
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo());
    }

    @After
    public void tearDown()
    {
        // Resets billing to unpaid so a paid test does not change the next test.
        PaidBilling.paid(false);
        // onPause 停掉倒计时的 Timer 线程
        if (controller != null)
            controller.pause();
    }

    /** 像 MainActivity 和 MenuActivity 那样设好声音和当前场景、关卡后启动 */
    private void start(int level)
    {
        PlumberApp app = (PlumberApp) RuntimeEnvironment.getApplication();
        // SoundPlayer is set up before the activity is built; the pause test later reads its
        // musicGo player.
        SoundPlayer.init(app);
        app.setiCurScene(1);
        app.setiCurLevel(level);
        controller = Robolectric.buildActivity(GameActivity.class).setup();
        activity = controller.get();
        grid = (GridView) activity.findViewById(R.id.gridview);
        // All 32 cells must be laid out, because tap uses each child's position.
        assertEquals(32, grid.getChildCount());
    }

    private void tap(int cell)
    {
        View v = grid.getChildAt(cell);
        // getLeft and getTop are relative to the grid, so the point 25 pixels in from the cell's
        // corner is given in the grid's own coordinates, which is what dispatchTouchEvent expects.
        MotionEvent e = MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, v.getLeft() + 25,
                v.getTop() + 25, 0);
        grid.dispatchTouchEvent(e);
        // The event is recycled after dispatch so it goes back to the pool.
        e.recycle();
    }

    private int stat(int cell)
    {
        // The cast expects every grid child to be a MyImageView.
        return ((MyImageView) grid.getChildAt(cell)).getiStat();
    }

    /** 一格最多四个方向，点到目标为止；0 表示不用管 */
    private void turnTo(int cell, int target)
    {
        // A target of 0 skips the cell, and four taps are enough to reach any state.
        for (int t = 0; t < 4 && target != 0 && stat(cell) != target; t++)
            tap(cell);
    }

    /** 第 31 格先留在错误方向（出口没接上），其余路径格逐格点到解 */
    private void solveAllBut31(int[] solution)
    {
        // If cell 31 already matches the solution, one tap moves it off. The loop below stops at
        // index 30, so it stays wrong.
        if (stat(31) == solution[31])
            tap(31);
        for (int i = 0; i < 31; i++)
            turnTo(i, solution[i]);
    }

    private void solve(int[] solution)
    {
        solveAllBut31(solution);
        turnTo(31, solution[31]);
        // 对勾转 1 秒，水逐步流过，再弹出结果框
        ShadowLooper.idleMainLooper(8, TimeUnit.SECONDS);
    }

    private Dialog latest()
    {
        return ShadowDialog.getLatestDialog();
    }

    @Test
    public void solvingByTapsSavesScoreShowsResultAndNextGoesOn()
    {
        start(1);
        solveAllBut31(SOLUTION_1);
        // Posted work runs before the check, so a round that wrongly ended would show up here.
        ShadowLooper.idleMainLooper();
        // 出口那格方向不对：还有开口，游戏继续
        assertTrue(grid.isEnabled());
        // Level 1's score key "1" is still absent because the round has not been won.
        assertFalse(activity.getSharedPreferences("score", Context.MODE_PRIVATE).contains("1"));

        solve(SOLUTION_1);
        assertFalse(grid.isEnabled());
        // Once solved, the first cell's drawable is an animation.
        assertTrue(((ImageView) grid.getChildAt(0)).getDrawable() instanceof AnimationDrawable);
        int saved = activity.getSharedPreferences("score", Context.MODE_PRIVATE).getInt("1", 0);
        assertTrue(saved > 0);
        Dialog d = latest();
        assertTrue(d.isShowing());
        assertEquals(activity.getString(R.string.success),
                ((TextView) d.findViewById(R.id.title)).getText().toString());
        // The result dialog puts two spaces after the colon.
        assertEquals(activity.getString(R.string.score) + ":  " + saved,
                ((TextView) d.findViewById(R.id.tvScore)).getText().toString());
        assertNotNull(((ImageView) d.findViewById(R.id.ivXing1)).getDrawable());

        // Next loads level 2 into the same activity and enables the grid again.
        d.findViewById(R.id.next).performClick();
        assertFalse(d.isShowing());
        assertEquals("2", ((TextView) activity.findViewById(R.id.level)).getText().toString());
        assertTrue(grid.isEnabled());
    }

    @Test
    public void countdownBelowZeroEndsTheRound()
    {
        start(1);
        // 停下真正的 Timer，由测试一步步执行它每 100 毫秒做的那一步
        controller.pause();
        GameActivity.MyTimerTask tick = activity.new MyTimerTask();
        // At most 600 ticks of 100 ms each, which is 60 seconds of game time. The loop stops as
        // soon as a dialog is showing.
        for (int i = 0; i < 600 && (latest() == null || !latest().isShowing()); i++)
        {
            tick.run();
            // Each tick can post UI work, and the over dialog appears only once the looper runs
            // it.
            ShadowLooper.idleMainLooper();
        }
        Dialog d = latest();
        assertTrue(d.isShowing());
        assertEquals(activity.getString(R.string.over),
                ((TextView) d.findViewById(R.id.title)).getText().toString());
        // A lost round hides the next button and the stars.
        assertEquals(View.GONE, d.findViewById(R.id.next).getVisibility());
        assertEquals(View.GONE, d.findViewById(R.id.ivXing1).getVisibility());
        // The three progress pieces are hidden when time runs out.
        for (int id : new int[] { R.id.pgx1, R.id.pgx2, R.id.pgx3 })
            assertEquals(View.INVISIBLE, activity.findViewById(id).getVisibility());
        assertFalse(grid.isEnabled());
        assertFalse(activity.getSharedPreferences("score", Context.MODE_PRIVATE).contains("1"));
    }

    @Test
    public void pauseTimeUsesPauseCountThenOpensStore()
    {
        start(1);
        TextView store = (TextView) activity.findViewById(R.id.btn_Store);
        TextView times = (TextView) activity.findViewById(R.id.btnPauseTimes);
        assertEquals("3", times.getText().toString());

        // The first click spends one pause: the count goes from 3 to 2 and the store button then
        // reads "20".
        store.performClick();
        assertEquals("2", times.getText().toString());
        assertEquals("20", store.getText().toString());
        // The count is saved as a string in "data2".
        assertEquals("2", activity.getSharedPreferences("data2", Context.MODE_PRIVATE)
                .getString("pauseCount", null));

        store.performClick();
        store.performClick();
        assertEquals("0", times.getText().toString());
        // A fourth click with a count of 0 opens StoreDialog2 instead of spending.
        store.performClick();
        Dialog d = latest();
        assertTrue(d instanceof StoreDialog2);
        assertTrue(d.isShowing());

        // 未付费：什么也没买到
        d.findViewById(R.id.buy11).performClick();
        // One second lets the failed billing result arrive and its toast appear.
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        assertEquals("0", times.getText().toString());
        assertTrue(ShadowToast.getTextOfLatestToast().contains("支付失败"));

        d.findViewById(R.id.btn_store_close).performClick();
        assertFalse(d.isShowing());
    }

    /** 手指在加时按钮上按下再抬起：不可点时什么也不做 */
    private void press(View v)
    {
        for (int action : new int[] { MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP })
        {
            MotionEvent e = MotionEvent.obtain(0, 0, action, 5, 5, 0);
            v.dispatchTouchEvent(e);
            e.recycle();
        }
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void unlimitedTimeKeepsAddTimeOffAfterAResult()
    {
        start(1);
        TextView store = (TextView) activity.findViewById(R.id.btn_Store);
        // Three clicks use up the count and the fourth opens the store dialog that latest returns.
        for (int i = 0; i < 4; i++)
            store.performClick();
        PaidBilling.paid(true);
        latest().findViewById(R.id.buy18).performClick();
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        // After this purchase pauseCount is stored as the empty string, which this test treats as
        // unlimited time.
        assertEquals("", activity.getSharedPreferences("data2", Context.MODE_PRIVATE)
                .getString("pauseCount", null));

        solve(SOLUTION_1);
        latest().findViewById(R.id.next).performClick();
        assertEquals("2", ((TextView) activity.findViewById(R.id.level)).getText().toString());
        // 不限时后加时按钮不可点：按下去游戏照常进行
        press(store);
        assertFalse(activity.isFinishing());
        assertTrue(grid.isEnabled());
    }

    @Test
    public void pauseDialogTogglesSoundAndContinues() throws Exception
    {
        start(1);
        // Reflection reads SoundPlayer's private static musicGo before the pause dialog opens, so
        // its state can be checked afterwards.
        Field music = SoundPlayer.class.getDeclaredField("musicGo");
        music.setAccessible(true);
        MediaPlayer menuMusic = (MediaPlayer) music.get(null);
        activity.findViewById(R.id.ib_pause).performClick();
        ShadowLooper.idleMainLooper();
        Dialog d = latest();
        assertTrue(d instanceof PauseDialog2);
        assertTrue(d.isShowing());
        // 暂停框重新初始化声音，先放掉之前的播放器
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(menuMusic).getState());

        d.findViewById(R.id.btn_gamemusic).performClick();
        // The read defaults to true, so false proves the sound toggle wrote the off value.
        assertFalse(activity.getSharedPreferences("sound", 0).getBoolean("sound", true));
        d.findViewById(R.id.btn_continue).performClick();
        assertFalse(d.isShowing());
    }

    @Test
    public void levelFiveNextNeedsPaymentAndUnpaidGoesToLevelMenu()
    {
        start(5);
        solve(SOLUTION_5);
        // After level five, next checks for payment. With billing unpaid, it sends the player to
        // the level menu.
        latest().findViewById(R.id.next).performClick();
        ShadowLooper.idleMainLooper();

        assertEquals(MenuActivity.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        assertTrue(activity.isFinishing());
        // The read defaults to false, so this passes whether "jihuo" is unset or stored as false.
        assertFalse(activity.getSharedPreferences("data2", Context.MODE_PRIVATE)
                .getBoolean("jihuo", false));
    }

    @Test
    public void levelButtonGoesToLevelMenu()
    {
        start(1);
        // The level label is clickable and leaves the game for MenuActivity.
        activity.findViewById(R.id.level).performClick();
        assertEquals(MenuActivity.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        assertTrue(activity.isFinishing());
    }
}
