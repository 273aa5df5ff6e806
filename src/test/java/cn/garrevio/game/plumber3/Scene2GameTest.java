package cn.garrevio.game.plumber3;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Rect;
import android.os.Looper;
import android.view.MotionEvent;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import java.time.Duration;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;

/**
 * 场景二（水下）：关卡转成解法即过关并存分，三通留有开口不算过关，第一关帮助层的点击规则。
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w800dp-h480dp-land-mdpi")
public class Scene2GameTest {

	/** GameActivity.HELP_ID */
	private static final int HELP_ID = 2000;
	/** GameActivity.PAOPAO, the message that moves one bubble */
	private static final int PAOPAO = 8;

	private ActivityController<GameActivity> controller;

	@Before
	public void holdFrames() {
		// The water layers repeat forever, so frames run only as the looper clock is advanced.
		ShadowChoreographer.setPaused(true);
	}

	/** Advances in 10 ms steps, so frames come between the code's own messages. */
	private void idle(long ms) {
		for (long t = 0; t < ms; t += 10)
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
	}

	private GameActivity start(int level) {
		PlumberApp app = (PlumberApp) RuntimeEnvironment.getApplication();
		app.setiCurScene(2);
		app.setiCurLevel(level);
		controller = Robolectric.buildActivity(GameActivity.class).setup();
		GameActivity a = controller.get();
		idle(50);
		return a;
	}

	private MyImageView cell(GameActivity a, int i) {
		return (MyImageView) ((GridView) a.findViewById(R.id.gridview)).getChildAt(i);
	}

	/** Presses the middle of cell i through the board's own touch listener. */
	private int tap(GameActivity a, int i) {
		Rect r = new Rect();
		cell(a, i).getHitRect(r);
		a.findViewById(R.id.gridview).dispatchTouchEvent(MotionEvent.obtain(0, 0,
				MotionEvent.ACTION_DOWN, r.exactCenterX(), r.exactCenterY(), 0));
		// A frame must pass: the relayout after a turn holds plain messages until it runs.
		idle(30);
		return cell(a, i).getiStat();
	}

	private void turnTo(GameActivity a, int i, int code) {
		for (int k = 0; k < 4 && cell(a, i).getiStat() != code; k++)
			tap(a, i);
		assertEquals(code, cell(a, i).getiStat());
	}

	private int saved(GameActivity a, String key) {
		return a.getSharedPreferences("score", 0).getInt(key, 0);
	}

	@Test
	public void levelTurnedIntoItsSolutionWinsOnlyOnceTheTeeBranchIsCapped() {
		// MyDialog sets looping on its star sound without a null check, so let players be made.
		ShadowMediaPlayer.setMediaInfoProvider(ds -> new ShadowMediaPlayer.MediaInfo());
		GameActivity a = start(2);
		GridView grid = a.findViewById(R.id.gridview);
		// Level 2 (levels_scene2.xml): the inlet tee in cell 0 sends a branch right into the end
		// cap of cell 1 and the main run down column 0 and along the bottom row to the outlet.
		int[] sol = new int[32];
		sol[0] = 33;
		sol[8] = 11;
		sol[16] = 11;
		sol[24] = 21;
		for (int i = 25; i < 31; i++)
			sol[i] = 12;
		sol[31] = 23;
		if (cell(a, 1).getiStat() == 51)
			tap(a, 1);
		for (int i = 0; i < 32; i++)
			if (sol[i] != 0)
				turnTo(a, i, sol[i]);
		// Inlet joined to outlet, but the tee's branch runs into the cap's closed side.
		assertTrue(grid.isEnabled());
		assertEquals(0, saved(a, "2-2"));

		turnTo(a, 1, 51);
		assertFalse(grid.isEnabled());
		int score = saved(a, "2-2");
		assertTrue(score > 3500);

		// Valve spin, water run, outlet: then the result dialog with its title image, score, stars.
		idle(10000);
		Dialog d = ShadowDialog.getLatestDialog();
		assertTrue(d.isShowing());
		assertNotNull(((ImageView) d.findViewById(R.id.title)).getDrawable());
		assertTrue(((TextView) d.findViewById(R.id.tvScore)).getText().toString().endsWith(" " + score));
		assertNotNull(((ImageView) d.findViewById(R.id.ivXing3)).getDrawable());
	}

	@Test
	public void helpOverlayOnLevelOneTurnsOnlyItsCellsEachOnce() {
		GameActivity a = start(1);
		assertNotNull(a.findViewById(HELP_ID));
		assertEquals(11, tap(a, 0));
		assertEquals(54, tap(a, 5));
		assertEquals(54, tap(a, 5));
		assertEquals(12, tap(a, 11));
		assertNotNull(a.findViewById(HELP_ID));
		// The last help cell removes the overlay, and these three turns solve the fixed board.
		assertEquals(52, tap(a, 21));
		assertNull(a.findViewById(HELP_ID));
		assertTrue(saved(a, "2-1") > 0);
	}

	@Test
	public void leavingTheGameStopsTheBubbles() {
		GameActivity a = start(2);
		idle(100);
		assertTrue(a.mHandler.hasMessages(PAOPAO));
		controller.pause().stop().destroy();
		assertFalse(a.mHandler.hasMessages(PAOPAO));
	}

	@Test
	@GraphicsMode(GraphicsMode.Mode.NATIVE)
	public void aTeeFilledFromBelowShowsItsFillArtUpsideDown() {
		GameActivity a = start(2);
		MyImageView tee = cell(a, 0);
		tee.setiStat(31);
		tee.flow(8);
		// Cached as "a" + (scene - 1) + iStat + iOri + frame.
		Bitmap shown = a.arrData.get("a13181");
		Bitmap art = BitmapFactory.decodeResource(a.getResources(), R.drawable.a13121);
		int h = art.getHeight();
		for (int y = 0; y < h; y++)
			for (int x = 0; x < art.getWidth(); x++)
				assertEquals(art.getPixel(x, h - 1 - y), shown.getPixel(x, y));
	}
}
