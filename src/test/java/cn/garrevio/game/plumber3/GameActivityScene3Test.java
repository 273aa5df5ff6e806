package cn.garrevio.game.plumber3;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Point;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w800dp-h480dp-land-mdpi")
public class GameActivityScene3Test {

	private ActivityController<GameActivityScene3> controller;

	@After
	public void tearDown() {
		controller.pause().stop().destroy();
	}

	/**
	 * Starts the level as the menu does; a random board that is already joined is dealt again, also
	 * when its flow has already run (its fruit counted) while the activity was set up.
	 */
	private GameActivityScene3 start(int level) {
		while (true) {
			PlumberApp app = (PlumberApp) RuntimeEnvironment.getApplication();
			app.setiCurScene(3);
			app.setiCurLevel(level);
			controller = Robolectric.buildActivity(GameActivityScene3.class).setup();
			if (controller.get().iState == GameActivityScene3.STATE_RUNNING
					&& controller.get().iCurFruitCount == 0) {
				return controller.get();
			}
			controller.get().mHandler.removeCallbacksAndMessages(null);
			controller.pause().stop().destroy();
		}
	}

	/**
	 * Row 0 runs straight from source 0 to column 8, but cell 1 stands upright until tapped; the
	 * other inner pipes stand upright. With toAll, column 8 passes the water on to all four plants,
	 * and from cell 38 a dead end runs left along row 3 to cell 32, deeper than the last plant.
	 */
	private void lay(GameActivityScene3 a, boolean toAll, int huafeiAt, int sunAt) {
		for (int i = 0; i < 40; i++) {
			Pipe p = a.arrPipes[i];
			if (p.iPipeType == 1) {
				p.iType = i < 10 || (toAll && i > 31) ? 12 : 11;
				p.iPropType = i == huafeiAt ? 4 : (i == sunAt ? 5 : 0);
			}
		}
		a.arrPipes[1].iType = 11;
		if (toAll) {
			a.arrPipes[8].iType = 34;
			a.arrPipes[18].iType = 33;
			a.arrPipes[28].iType = 33;
			a.arrPipes[38].iType = 32;
		}
	}

	private void tap(GameActivityScene3 a, int index) {
		Point p = a.getPointWithIndex(index);
		a.onTouch(a.rlPipe, MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, p.x + 25, p.y + 25, 0));
	}

	/** Runs the main looper task by task while the game stays in the given state. */
	private void runWhile(GameActivityScene3 a, int state) {
		for (int k = 0; k < 5000 && a.iState == state; k++) {
			shadowOf(Looper.getMainLooper()).runOneTask();
		}
	}

	@Test
	public void enoughFruitWinsAndSavesScore() {
		GameActivityScene3 a = start(1);
		int views = a.rlGame.getChildCount();
		lay(a, true, 3, -1);
		tap(a, 1);
		assertEquals(GameActivityScene3.STATE_RUNNING_FLOW, a.iState);
		runWhile(a, GameActivityScene3.STATE_RUNNING_FLOW);
		// Four plants, two fruit each with fertilizer on the path; level 1 needs 5.
		assertEquals("8/5", a.tvFruitCount.getText().toString());
		assertEquals(GameActivityScene3.STATE_SUCCESS, a.iState);
		Dialog d = ShadowDialog.getLatestDialog();
		assertTrue(d.isShowing());
		assertNotNull(d.findViewById(R.id.btn_dialog_next));
		assertTrue(a.getSharedPreferences("score", Context.MODE_PRIVATE).getInt("3-1", 0) > 0);
		// The flying fruit are taken away again.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		assertEquals(views, a.rlGame.getChildCount());
	}

	@Test
	public void shortOfFruitDropsWetPipesAndResumes() {
		GameActivityScene3 a = start(1);
		lay(a, true, -1, -1);
		Pipe[] before = a.arrPipes.clone();
		tap(a, 1);
		runWhile(a, GameActivityScene3.STATE_RUNNING_FLOW);
		// The drop waits for the last plant: four fruit, one short of five.
		assertEquals(GameActivityScene3.STATE_RUNNING_DROP, a.iState);
		assertEquals(4, a.iCurFruitCount);
		runWhile(a, GameActivityScene3.STATE_RUNNING_DROP);
		// Play goes on, and the refilled board is checked at once (it may happen to join again).
		assertTrue(a.iState == GameActivityScene3.STATE_RUNNING
				|| a.iState == GameActivityScene3.STATE_RUNNING_FLOW);
		assertEquals(40, a.rlPipe.getChildCount());
		List<Pipe> old = Arrays.asList(before);
		for (int i = 0; i < 40; i++) {
			int x = i % 10;
			int y = i / 10;
			assertEquals(i, a.arrPipes[i].iPoint);
			if ((x > 0 && x < 9 && y == 0) || x == 8 || (x > 1 && x < 8 && y == 3)) {
				assertNull(before[i].getParent());
			}
			if (x == 0 || x == 9 || (x == 1 && y > 0)) {
				assertSame(before[i], a.arrPipes[i]);
			} else if (x > 1 && x < 8 && y > 1) {
				// Two wet in the column: the dry ones fall one row.
				assertSame(before[i - 10], a.arrPipes[i]);
			} else {
				assertFalse(old.contains(a.arrPipes[i]));
			}
		}
	}

	/**
	 * Every pipe of the joined path gets water, each plant reached gives its fruit once, and the
	 * depths from the given one on come one at a time, 140 ms apart.
	 */
	private void assertFlowsOnce(GameActivityScene3 a, int fromDepth) {
		List<Pipe> pipes = new ArrayList<Pipe>();
		int plants = 0;
		int depth = 0;
		for (int[] item : a.arrConnPipes) {
			depth = Math.max(depth, item[2]);
			Pipe p = a.arrPipes[item[0]];
			if (p.iPipeType == 1) {
				pipes.add(p);
			} else {
				plants++;
			}
		}
		int fruit = a.iCurFruitCount + (a.isPropSun ? 4 : plants) * (a.isPropHuafei ? 2 : 1);
		long start = SystemClock.uptimeMillis();
		for (int k = 0; k < 3000 && a.iState == GameActivityScene3.STATE_RUNNING_FLOW; k++) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
		}
		for (Pipe p : pipes) {
			assertTrue(p.isFlowed);
		}
		assertEquals(fruit, a.iCurFruitCount);
		assertTrue(SystemClock.uptimeMillis() - start >= (depth - fromDepth) * 140);
	}

	@Test
	public void aFlowRunsOnceWhenTheBoardIsDealtJoinedOrPausedMidway() {
		// Frames keep to the looper's clock, so the flow waits for the test.
		ShadowChoreographer.setPaused(true);
		// Level 3 is entered until a board comes joined: it flows by itself.
		PlumberApp app = (PlumberApp) RuntimeEnvironment.getApplication();
		GameActivityScene3 a = null;
		for (int k = 0; k < 500 && (a == null || a.iState != GameActivityScene3.STATE_RUNNING_FLOW); k++) {
			if (a != null) {
				controller.pause().stop().destroy();
			}
			app.setiCurScene(3);
			app.setiCurLevel(3);
			controller = Robolectric.buildActivity(GameActivityScene3.class).setup();
			a = controller.get();
		}
		assertFlowsOnce(a, 0);
		controller.pause().stop().destroy();

		// A flow paused after depth 3 goes on from depth 4 when the game comes back.
		a = start(1);
		lay(a, true, -1, -1);
		tap(a, 1);
		for (int k = 0; k < 100 && !a.arrPipes[4].isFlowed; k++) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
		}
		controller.pause().resume();
		assertFlowsOnce(a, 4);
	}

	@Test
	public void sunGrowsEveryPlantOnce() {
		// Only plant 9 is joined, yet with the sun on the path all four plants grow.
		GameActivityScene3 a = start(10);
		lay(a, false, -1, 5);
		tap(a, 1);
		runWhile(a, GameActivityScene3.STATE_RUNNING_FLOW);
		assertEquals(4, a.iCurFruitCount);
		assertEquals("4/14", a.tvFruitCount.getText().toString());
	}

	@Test
	public void timeOutShowsOverDialogAndAgainRestarts() throws InterruptedException {
		GameActivityScene3 a = start(1);
		a.iTime = 20;
		for (int i = 0; i < 40 && a.iState != GameActivityScene3.STATE_OVER; i++) {
			Thread.sleep(50);
			shadowOf(Looper.getMainLooper()).idle();
		}
		assertEquals(GameActivityScene3.STATE_OVER, a.iState);
		assertEquals(View.INVISIBLE, a.findViewById(R.id.pgx1).getVisibility());
		Dialog d = ShadowDialog.getLatestDialog();
		assertTrue(d.isShowing());
		assertNull(d.findViewById(R.id.btn_dialog_next));
		d.findViewById(R.id.btn_dialog_again).performClick();
		assertTrue(a.iTime > 5000);
		assertEquals(View.VISIBLE, a.findViewById(R.id.pgx1).getVisibility());
		assertFalse(d.isShowing());
	}

	@Test
	public void aGameBroughtBackWithNoSceneGoesToTheMainMenuAndCloses() {
		// A new process starts with scene 0, which has no game_0 layout.
		((PlumberApp) RuntimeEnvironment.getApplication()).setiCurScene(0);
		controller = Robolectric.buildActivity(GameActivityScene3.class).setup();
		assertEquals(MainActivity.class.getName(),
				shadowOf(controller.get()).getNextStartedActivity().getComponent().getClassName());
		assertTrue(controller.get().isFinishing());
	}
}
