package cn.garrevio.game.plumber3;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.Random;

import cn.garrevio.game.plumber3.dialog.StoreDialog;

/**
 * Scene 5 (conveyor). The board is 400 x 200 px at (200, 140) on the 800 x 480 mdpi screen, cell c
 * at (200 + 50 * (c % 8), 140 + 50 * (c / 8)); the belt row is at y 350; the machine is right of
 * the board around (700, 280).
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w800dp-h480dp-land-mdpi")
public class Scene5GameTest {
	private static final int NEW_IMG = 1;
	private final PlumberApp app = (PlumberApp) RuntimeEnvironment.getApplication();
	private ActivityController<GameActivityScene5> controller;
	private GameActivityScene5 act;
	private int nextType;

	private static void idle(long ms) {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
	}

	/**
	 * Starts level N as the level menu does. The spawner thread asks for pieces in real time, so its
	 * messages are held back and the tests send NEW_IMG themselves; everything else goes to the
	 * activity's own handler.
	 */
	private void start(int level) {
		if (controller != null) {
			controller.pause().stop().destroy();
		}
		app.setiCurScene(5);
		app.setiCurLevel(level);
		controller = Robolectric.buildActivity(GameActivityScene5.class);
		act = controller.get();
		final Handler own = act.handler;
		act.handler = new Handler(Looper.getMainLooper()) {
			@Override
			public boolean sendMessageAtTime(Message msg, long uptimeMillis) {
				return Looper.myLooper() == Looper.getMainLooper() && super.sendMessageAtTime(msg, uptimeMillis);
			}

			@Override
			public void dispatchMessage(Message msg) {
				own.dispatchMessage(msg);
			}
		};
		controller.setup();
		idle(100);
	}

	/** Makes every new belt piece of type nextType. */
	private void fixTypes() throws Exception {
		Field f = GameActivityScene5.class.getDeclaredField("random");
		f.setAccessible(true);
		f.set(act, new Random() {
			@Override
			public int nextInt(int bound) {
				return nextType - 501;
			}
		});
	}

	private void touch(int action, float x, float y) {
		act.onTouchEvent(MotionEvent.obtain(0, 0, action, x, y, 0));
		idle(20);
	}

	private void drag(View piece, float x, float y) {
		touch(MotionEvent.ACTION_DOWN, piece.getLeft() + 25, piece.getTop() + 25);
		touch(MotionEvent.ACTION_MOVE, x, y);
		touch(MotionEvent.ACTION_UP, x, y);
	}

	private void dragTo(View piece, int cell) {
		drag(piece, 225 + cell % 8 * 50, 165 + cell / 8 * 50);
	}

	/** The visible piece whose top-left is (x, y) and whose type lies in [lo, hi]; y 350 means the belt (leftmost). */
	private ItemImgView piece(int x, int y, int lo, int hi) {
		RelativeLayout rl = act.findViewById(R.id.rlGame5);
		ItemImgView found = null;
		for (int i = 0; i < rl.getChildCount(); i++) {
			if (rl.getChildAt(i) instanceof ItemImgView) {
				ItemImgView v = (ItemImgView) rl.getChildAt(i);
				if (v.getVisibility() == View.VISIBLE && v.getTop() == y && (x < 0 || v.getLeft() == x)
						&& v.getType() >= lo && v.getType() <= hi && (found == null || v.getLeft() < found.getLeft())) {
					found = v;
				}
			}
		}
		return found;
	}

	private ItemImgView onBoard(int cell) {
		return piece(200 + cell % 8 * 50, 140 + cell / 8 * 50, 501, 515);
	}

	private ItemImgView onBelt(int lo, int hi) {
		return piece(-1, 350, lo, hi);
	}

	/** The belt brings a piece of this type and it is dragged onto the cell. */
	private void place(int type, int cell) {
		nextType = type;
		act.handler.sendEmptyMessage(NEW_IMG);
		idle(1500);	// it slides in from the right, about one pixel a frame
		dragTo(onBelt(type, type), cell);
		assertEquals(type, onBoard(cell).getType());
	}

	private Intent result() {
		Intent intent = shadowOf(act).getNextStartedActivity();
		return intent != null && intent.getComponent().getClassName().equals(DialogResultScene5.class.getName()) ? intent : null;
	}

	@Test
	public void lessonPiecesDraggedAndTurnedIntoThePathWinAndUnlockTheNextLevel() {
		start(2);
		assertEquals(View.VISIBLE, act.findViewById(R.id.rel_help).getVisibility());
		// Level 2 needs a ┘ (504) on the entry cell 16 and a ┐ (506) on cell 6; the belt holds six elbows.
		int[][] holes = { { 16, 504 }, { 6, 506 } };
		for (int[] hole : holes) {
			dragTo(onBelt(503, 506), hole[0]);
			assertEquals(View.GONE, act.findViewById(R.id.rel_help).getVisibility());
			for (int turns = 0; onBoard(hole[0]).getType() != hole[1]; turns++) {
				assertNull(result());
				assertTrue(turns < 3);
				touch(MotionEvent.ACTION_DOWN, 225 + hole[0] % 8 * 50, 165 + hole[0] / 8 * 50);
			}
		}
		idle(3000);
		Intent intent = result();
		assertNotNull(intent);
		assertTrue(intent.getBooleanExtra("bWin", false));
		int score = intent.getIntExtra("iScore", 0);
		assertTrue(score > 0 && score % 50 == 0);
		assertEquals(score, act.getSharedPreferences("score", 0).getInt("5-2", 0));
		assertEquals(3, app.getScene5Level());
	}

	@Test
	public void aFullBeltDrainsTheBarToTheLossAndFeedingTheMachineRefillsIt() {
		start(7);
		ProgressBar bar = act.findViewById(R.id.pbar_blood);
		for (int i = 0; i < 7; i++) {
			act.handler.sendEmptyMessage(NEW_IMG);
		}
		idle(3050);
		assertEquals(6, bar.getProgress());
		drag(onBelt(501, 515), 700, 280);
		assertEquals(10, bar.getProgress());
		idle(5000);
		assertEquals(10, bar.getProgress());
		act.handler.sendEmptyMessage(NEW_IMG);
		idle(9500);
		assertEquals(0, bar.getProgress());
		assertNull(result());
		idle(1500);
		Intent intent = result();
		assertFalse(intent.getBooleanExtra("bWin", true));
		assertEquals(View.INVISIBLE, act.findViewById(R.id.img_jiqi).getVisibility());
		assertEquals(0, act.getSharedPreferences("score", 0).getInt("5-7", 0));

		// The result screen's "again" reloads the level with a full bar.
		DialogResultScene5 dialog = Robolectric.buildActivity(DialogResultScene5.class, intent).setup().get();
		dialog.findViewById(R.id.btn_dialog_again).performClick();
		assertTrue(dialog.isFinishing());
		controller.pause().resume();
		idle(100);
		assertEquals(10, bar.getProgress());
		assertEquals(View.VISIBLE, act.findViewById(R.id.img_jiqi).getVisibility());
		assertNull(onBelt(501, 515));
	}

	@Test
	public void refreshCountsDownAndAtZeroOpensTheStoreWhoseUnpaidBuyChangesNothing() {
		start(7);
		Button refresh = act.findViewById(R.id.img_btn_Refresh);
		assertEquals("3", refresh.getText().toString());
		RelativeLayout rl = act.findViewById(R.id.rlGame5);
		int views = rl.getChildCount();	// the board: entry, exit and fixed pieces
		act.handler.sendEmptyMessage(NEW_IMG);
		idle(400);
		assertNotNull(onBelt(501, 515));
		refresh.performClick();
		idle(50);
		assertNull(onBelt(501, 515));
		assertEquals(views, rl.getChildCount());	// the board's own pieces are not added again
		assertEquals("2", refresh.getText().toString());
		assertEquals("2", act.getSharedPreferences("data", 0).getString("refCount", null));
		refresh.performClick();
		refresh.performClick();
		assertEquals("0", refresh.getText().toString());
		assertNull(ShadowDialog.getLatestDialog());

		refresh.performClick();
		StoreDialog store = (StoreDialog) ShadowDialog.getLatestDialog();
		assertTrue(store.isShowing());
		store.findViewById(R.id.buy8).performClick();
		idle(600);
		assertTrue(ShadowToast.getTextOfLatestToast().startsWith("支付失败"));
		assertEquals("0", refresh.getText().toString());
		store.findViewById(R.id.btn_store_close).performClick();
		assertFalse(store.isShowing());
	}

	@Test
	public void nextAtTheLevel5GateUnpaidAndAfterTheLastLevelGoesToTheLevelMenu() {
		for (int level : new int[] { 5, 99 }) {
			start(level);
			app.setScene5Level(level + 1);	// as winning it does
			GameActivityScene5.iIntoState = GameActivityScene5.INTO_STATE_NEXTLEVEL;
			controller.pause().resume();
			idle(100);
			assertEquals(MenuActivity.class.getName(), shadowOf(act).getNextStartedActivity().getComponent().getClassName());
			assertTrue(act.isFinishing());
			assertEquals(level, app.getiCurLevel());
		}
		// The unpaid answer to level 5's purchase.
		assertTrue(ShadowToast.getTextOfLatestToast().startsWith("支付失败"));
	}

	@Test
	public void theClockCountsOneASecondOnAFreshLevelAndAfterARefresh() throws Exception {
		start(3);
		fixTypes();
		idle(10000);
		act.findViewById(R.id.img_btn_Refresh).performClick();
		idle(10000);
		place(502, 8);
		place(501, 17);
		idle(3000);
		// The score drops 50 a second: from the refresh to the win about 13 s of play.
		assertTrue(result().getIntExtra("iScore", 0) >= (120 - 15) * 50);
	}

	@Test
	public void theWinFlowGoesOnWhenFocusReturnsAndTheSpawnerEndsWithTheScreen() throws Exception {
		start(3);
		fixTypes();
		place(502, 8);
		place(501, 17);	// the water starts to flow
		controller.windowFocusChanged(false);
		idle(3000);
		assertNull(result());
		controller.windowFocusChanged(true);
		idle(3000);
		assertTrue(result().getBooleanExtra("bWin", false));
		controller.windowFocusChanged(false).windowFocusChanged(true);	// back from the result
		idle(3000);
		assertNull(result());

		Field f = GameActivityScene5.class.getDeclaredField("thread");
		f.setAccessible(true);
		Thread spawner = (Thread) f.get(act);
		controller.pause().stop().destroy();
		controller = null;
		spawner.join(5000);
		assertFalse(spawner.isAlive());
	}

	@Test
	public void thePathMustStartOnTheEntryRowCloseEveryTeeBranchAndTakeInEveryFixedPiece() throws Exception {
		// Level 3: entry row 1; fixed tee 510 on cell 9 (branches right and down), its right branch
		// fixed through to cell 7, and a fixed end cap 512 on cell 25. Its answer: 502 on 8, 501 on 17.
		start(3);
		fixTypes();
		place(502, 8);
		idle(2000);
		assertNull(result());	// the tee's branch down to cell 17 is open
		place(512, 17);
		idle(2000);
		assertNull(result());	// closed, but the fixed cap on cell 25 is off the path

		// Level 4: entry row 2; cells 9 to 7 are fixed along row 1. A straight on 8 joins row 1 to the exit.
		start(4);
		fixTypes();
		place(502, 8);
		idle(2000);
		assertNull(result());	// a whole path, but from row 1

		// Level 3 again, answered.
		start(3);
		fixTypes();
		place(502, 8);
		place(501, 17);
		idle(3000);
		assertTrue(result().getBooleanExtra("bWin", false));
	}
}
