/*
 * Robolectric tests drive GameActivityXmas on scene 4, level 64 by setting the app's scene and
 * level, building the activity, then sending synthetic touches to rlPipe until each listed cell
 * matches SOLUTION_64. The controller and activity fields are rebuilt before each test and torn
 * down after it. turnTo repeats tap only while the game is running. lit reads whether a cell's
 * prop animation is playing. The tests cover lighting, the saved score and result dialog, the time
 * bars, the time-out dialog with its restart, and a start with scene 0 that sends the player to
 * the main menu.
 */
package cn.garrevio.game.plumber3;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.Point;
import android.graphics.drawable.AnimationDrawable;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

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

/**
 * 场景4（彩灯）：最后一关 scene4_level64，由 MenuActivity 的方式启动 GameActivityXmas。
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w800dp-h480dp-land-mdpi")
public class GameActivityXmasTest {

	/** scene4_level64 的解：每格应有的朝向，0 表示不用管的格子。 */
	private static final int[] SOLUTION_64 = {
			0, 0, 53, 34, 23, 22, 51, 0,
			54, 0, 53, 31, 21, 24, 0, 0,
			11, 54, 54, 21, 34, 51, 0, 0,
			11, 41, 33, 12, 24, 0, 0, 0,
			21, 32, 32, 12, 51, 0, 0, 0 };

	/**
	 * Built fresh in start and taken down in end, so each test gets its own activity and its own
	 * countdown.
	 */
	private ActivityController<GameActivityXmas> controller;
	private GameActivityXmas game;

	@Before
	public void start() {
		// Scene and level go onto the application before setup because the activity acts on them
		// while it is created. The scene-0 test shows this: with scene 0 the activity leaves
		// during setup.
		PlumberApp app = (PlumberApp) RuntimeEnvironment.getApplication();
		app.setiCurScene(4);
		app.setiCurLevel(64);
		controller = Robolectric.buildActivity(GameActivityXmas.class).setup();
		game = controller.get();
	}

	@After
	public void end() {
		// Runs the remaining lifecycle steps so this test's activity is gone before the next test
		// builds its own.
		controller.pause().stop().destroy();
	}

	/** 按下格子中心，交给 rlPipe 的触摸处理。 */
	private void tap(int index) {
		Point p = game.getPointWithIndex(index);
		// The touch lands 25 pixels right of and below the point getPointWithIndex gives for the
		// cell. Only a down event is sent, and each one is expected to turn the cell once.
		game.rlPipe.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, p.x + 25, p.y + 25, 0));
	}

	/** 游戏进行时点到格子转成给定朝向为止。 */
	private void turnTo(int index, int ori) {
		// Four taps are enough to reach any orientation. The loop also stops as soon as the state
		// leaves STATE_RUNNING, so the tap that completes the board is the last one sent.
		for (int k = 0; k < 4 && game.arrPipes[index].iOri != ori && game.iState == GameActivityXmas.STATE_RUNNING; k++)
			tap(index);
	}

	private boolean lit(int index) {
		// The cast expects the prop's drawable to be an AnimationDrawable. A running animation is
		// what these tests count as lit.
		return ((AnimationDrawable) game.arrPipes[index].ivProp.getDrawable()).isRunning();
	}

	private int saved() {
		// The score is stored under scene and level joined by a dash, here "4-64". It reads 0 when
		// nothing has been saved.
		return game.getSharedPreferences("score", 0).getInt("4-64", 0);
	}

	/** 等计时器线程把 iTime 走到条件成立。 */
	private void waitFor(BooleanSupplier done) throws InterruptedException {
		// Polls up to 500 times at 10 ms, about five seconds of wall time, because the countdown
		// runs on its own thread and idling the main looper does not move it.
		for (int i = 0; i < 500 && !done.getAsBoolean(); i++)
			Thread.sleep(10);
		// Fails the test if the condition still does not hold when the polling window ends.
		assertTrue(done.getAsBoolean());
	}

	@Test
	public void solvedBoardLightsAllWinsSavesAndLastLevelLeadsToScenePicker() {
		// Only non-zero entries are turned; cells marked 0 keep their starting orientation.
		for (int i = 0; i < 40; i++)
			if (SOLUTION_64[i] != 0)
				turnTo(i, SOLUTION_64[i]);
		// The state must already be STATE_SUCCESS right after the last tap, before any looper time
		// passes.
		assertEquals(GameActivityXmas.STATE_SUCCESS, game.iState);
		for (int i = 0; i < 40; i++)
			if (game.arrPipes[i].iType == 5)
				assertTrue("lamp " + i, lit(i));

		shadowOf(getMainLooper()).idleFor(3, TimeUnit.SECONDS);
		// 分数是剩下的时间（计时器按真实时间走），星星按 2700 / 5400 分档
		int score = saved();
		assertTrue(score > 0 && score <= 8000);
		Dialog dialog = ShadowDialog.getLatestDialog();
		assertTrue(dialog instanceof DialogResultXmas && dialog.isShowing());
		assertEquals(game.getString(R.string.score) + ": " + score,
				((TextView) dialog.findViewById(R.id.tvScore)).getText().toString());
		// Star bands, traced: a score of 2699 gives 1 star, 2700 gives 2, 5399 gives 2, and 5400
		// gives 3.
		int stars = score < 2700 ? 1 : (score < 5400 ? 2 : 3);
		int[] xing = { R.id.ivXing1, R.id.ivXing2, R.id.ivXing3 };
		for (int i = 0; i < 3; i++)
			assertEquals(i < stars ? View.VISIBLE : View.INVISIBLE, dialog.findViewById(xing[i]).getVisibility());

		// 没有第65关：回到场景选择
		dialog.findViewById(R.id.btn_dialog_next).performClick();
		// Level 64 has no following level, so next starts SceneActivity instead of another level.
		Intent next = shadowOf(game).getNextStartedActivity();
		assertEquals(SceneActivity.class.getName(), next.getComponent().getClassName());
		assertTrue(game.isFinishing());
	}

	@Test
	public void lampCutOffFromSourceGoesDark() {
		// 灯6朝向别处，其余格子转到解：灯2亮，灯6不亮，游戏继续
		if (game.arrPipes[6].iOri == SOLUTION_64[6])
			tap(6);
		for (int i = 0; i < 40; i++)
			if (i != 6 && SOLUTION_64[i] != 0)
				turnTo(i, SOLUTION_64[i]);
		// With lamp 6 still dark the board is not complete, so the round keeps running.
		assertEquals(GameActivityXmas.STATE_RUNNING, game.iState);
		assertTrue(lit(2));
		assertFalse(lit(6));

		// Turning cell 2 off its solved orientation cuts it off as well, so it goes dark and the
		// game still runs.
		tap(2);
		assertFalse(lit(2));
		assertEquals(GameActivityXmas.STATE_RUNNING, game.iState);
	}

	@Test
	public void barsGoOutFromEightAndTimeOutShowsOverDialog() throws Exception {
		View pgf8 = game.findViewById(R.id.pgf8);
		View pgf7 = game.findViewById(R.id.pgf7);
		// Pausing before writing iTime keeps the timer from changing it mid-write. Resuming
		// restarts the countdown from 7110.
		controller.pause();
		game.iTime = 7110;
		controller.resume();
		// Counting down from 7110 to 7100 or below is expected to start an animation on the eighth
		// bar while the seventh bar has none yet.
		waitFor(() -> game.iTime <= 7100);
		controller.pause();
		// Runs the UI work the timer posted, so the bar animation is attached before it is
		// checked.
		shadowOf(getMainLooper()).idle();
		assertNotNull(pgf8.getAnimation());
		assertNull(pgf7.getAnimation());

		// Starting from 0, the next tick drives iTime negative, and that ends the round in
		// STATE_OVER.
		game.iTime = 0;
		controller.resume();
		waitFor(() -> game.iTime < 0);
		shadowOf(getMainLooper()).idle();
		assertEquals(GameActivityXmas.STATE_OVER, game.iState);
		Dialog dialog = ShadowDialog.getLatestDialog();
		assertTrue(dialog.isShowing());
		// The over dialog has no score view, and a lost round saves nothing, so the stored score
		// stays 0.
		assertNull(dialog.findViewById(R.id.tvScore));
		assertEquals(0, saved());

		// 再来一次：新的一局，时间条复原
		dialog.findViewById(R.id.btn_dialog_again).performClick();
		// Again closes the dialog, starts a new round and clears the eighth bar's animation.
		assertFalse(dialog.isShowing());
		assertEquals(GameActivityXmas.STATE_RUNNING, game.iState);
		assertNull(pgf8.getAnimation());
	}

	@Test
	public void aGameBroughtBackWithNoSceneGoesToTheMainMenuAndCloses() {
		// A new process starts with scene 0, which has no game_0 layout.
		((PlumberApp) RuntimeEnvironment.getApplication()).setiCurScene(0);
		// Uses its own controller. The activity starts MainActivity and finishes itself during
		// setup.
		ActivityController<GameActivityXmas> restored = Robolectric.buildActivity(GameActivityXmas.class).setup();
		assertEquals(MainActivity.class.getName(),
				shadowOf(restored.get()).getNextStartedActivity().getComponent().getClassName());
		assertTrue(restored.get().isFinishing());
		restored.pause().stop().destroy();
	}
}
