/*
 * Drives the scene picker and the level menu under Robolectric with real touch sequences, clicks
 * and key events, then checks scroll offsets, page-dot drawables, tile backgrounds and labels, the
 * next started activity, and values saved in the application and SharedPreferences. Scores are
 * seeded into the "score" preferences before a menu is built, and openMenu reaches the level menu
 * as a user does, by tapping the saved scene page's button and building the menu from the intent
 * the picker started. Payment answers come from PaidBilling, reset to unpaid after each test.
 */
package cn.garrevio.game.plumber3;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import cn.solrelin.android.pay.mminenet.PaidBilling;

/**
 * 场景选择与关卡菜单：翻页、圆点与保存的页码，关卡的开放/锁定/星星，第 6 关的付费门槛。
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w800dp-h480dp-land-mdpi")
public class SceneMenuTest {

	/**
	 * Only a down event is sent; the tests check that dispatching it alone makes each screen start
	 * its parent.
	 */
	private static final KeyEvent BACK = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK);
	private final PlumberApp app = (PlumberApp) RuntimeEnvironment.getApplication();

	@After
	public void tearDown() {
		// level6GateShutUnpaidOpenPaidAndRemembered switches billing to paid, and a failure before
		// it switches back would otherwise leave later tests paid.
		PaidBilling.paid(false);
	}

	/**
	 * 在 v 上从宽度的 fx 处横拖到 tx 处（10 步共 100 毫秒），经活动自己的触摸分发；fling 为假时先停住
	 * 250 毫秒再松手。fx == tx 即单击。
	 */
	private static void drag(Activity a, View v, float fx, float tx, boolean fling) {
		// Window coordinates, because the events enter through Activity.dispatchTouchEvent at the
		// decor view. Example: v at window x 0, width 800, fx 0.9 and tx 0.1 give x0 720 and x1
		// 80.
		int[] p = new int[2];
		v.getLocationInWindow(p);
		float y = p[1] + v.getHeight() / 2f;
		float x0 = p[0] + v.getWidth() * fx;
		float x1 = p[0] + v.getWidth() * tx;
		long down = SystemClock.uptimeMillis();
		long t = down;
		a.dispatchTouchEvent(MotionEvent.obtain(down, t, MotionEvent.ACTION_DOWN, x0, y, 0));
		// Ten moves 10 ms apart spread the distance evenly over 100 ms, fast enough to count as a
		// flick.
		for (int i = 1; i <= 10; i++) {
			a.dispatchTouchEvent(MotionEvent.obtain(down, t += 10, MotionEvent.ACTION_MOVE, x0 + (x1 - x0) * i / 10, y, 0));
		}
		// A slow drag holds still for 250 ms and repeats the last x at that later time, so the
		// speed seen at release is near zero.
		if (!fling) {
			ShadowLooper.idleMainLooper(250, TimeUnit.MILLISECONDS);
			a.dispatchTouchEvent(MotionEvent.obtain(down, t += 250, MotionEvent.ACTION_MOVE, x1, y, 0));
		}
		a.dispatchTouchEvent(MotionEvent.obtain(down, t + 10, MotionEvent.ACTION_UP, x1, y, 0));
		// Three seconds lets the page settle before scroll positions are read.
		ShadowLooper.idleMainLooper(3, TimeUnit.SECONDS);
	}

	private static int dot(Activity a, int page) {
		// The dot views are found by an id equal to their page number.
		return shadowOf(((ImageView) a.findViewById(page)).getDrawable()).getCreatedFromResId();
	}

	private static String started(Activity a) {
		// Each call takes one entry from the started-activity queue, so null means nothing new was
		// started since the last call.
		Intent i = shadowOf(a).getNextStartedActivity();
		return i == null ? null : i.getComponent().getClassName();
	}

	/** 关卡 level 的格子：第 (level-1)/16 页网格里的 RelativeLayout。 */
	private static ViewGroup tile(Activity m, int level) {
		// Sixteen tiles per page: level 17 gives page (17 - 1) / 16 = 1, tile 0.
		ViewGroup page = (ViewGroup) ((ViewGroup) m.findViewById(R.id.menuScrollLayout)).getChildAt((level - 1) / 16);
		return (ViewGroup) page.getChildAt((level - 1) % 16);
	}

	private static void assertTile(Activity m, int level, int drawable, String text) {
		ViewGroup t = tile(m, level);
		// Child 0's background shows the tile state (stars, open or locked), child 1 the number,
		// empty when locked.
		assertEquals("level " + level, drawable, shadowOf(t.getChildAt(0).getBackground()).getCreatedFromResId());
		assertEquals("level " + level, text, ((TextView) t.getChildAt(1)).getText().toString());
	}

	/** 像用户一样：进场景选择，停在保存的 scenePage 页，按下该页的场景按钮，打开关卡菜单。 */
	private MenuActivity openMenu(int scenePage) {
		// Set before the picker is created so it opens on that page; the tap at 0.5 then lands on
		// that page's button.
		app.setPageScene(scenePage);
		SceneActivity a = Robolectric.buildActivity(SceneActivity.class).setup().get();
		drag(a, a.findViewById(R.id.sceneScrollLayout), 0.5f, 0.5f, false);
		Intent i = shadowOf(a).getNextStartedActivity();
		assertEquals(MenuActivity.class.getName(), i.getComponent().getClassName());
		return Robolectric.buildActivity(MenuActivity.class, i).setup().get();
	}

	@Test
	public void scenePickerPagesWithDotAndSavedPage() {
		app.setPageScene(1);
		SceneActivity a = Robolectric.buildActivity(SceneActivity.class).setup().get();
		SceneScrollLayout s = a.findViewById(R.id.sceneScrollLayout);
		int w = s.getWidth();
		assertTrue(w > 0);
		// Saved page 1 opens scrolled by exactly one page width.
		assertEquals(w, s.getScrollX());
		assertEquals(R.drawable.scene_dian_2, dot(a, 1));

		// 慢拖过半页：停在下一页（敬请期待），点亮它的点并保存
		drag(a, s, 0.9f, 0.1f, false);
		// A slow drag over half a page moves on one page, to scroll 2 * w.
		assertEquals(2 * w, s.getScrollX());
		assertEquals(R.drawable.scene_dian_1, dot(a, 1));
		assertEquals(R.drawable.scene_dian_2, dot(a, 2));
		assertEquals(2, app.getPageScene());
		// 最后一页再往左拖也停在最后一页；按"敬请期待"什么也不做
		drag(a, s, 0.9f, 0.1f, false);
		assertEquals(2 * w, s.getScrollX());
		drag(a, s, 0.5f, 0.5f, false);
		assertNull(started(a));

		// 慢拖不过半页：回到原页；快速右滑不过半页：翻到上一页
		drag(a, s, 0.3f, 0.75f, false);
		assertEquals(2 * w, s.getScrollX());
		// The same short distance as a flick turns back a page, where the slow version snapped
		// back.
		drag(a, s, 0.3f, 0.75f, true);
		assertEquals(w, s.getScrollX());
		assertEquals(1, app.getPageScene());
		assertEquals(R.drawable.scene_dian_2, dot(a, 1));
		assertEquals(R.drawable.scene_dian_1, dot(a, 2));

		// 没有拖动的按下到达场景一的按钮
		drag(a, s, 0.5f, 0.5f, false);
		// A tap without movement starts the level menu, records scene 1 and finishes the picker.
		assertEquals(MenuActivity.class.getName(), started(a));
		assertEquals(1, app.getiCurScene());
		assertTrue(a.isFinishing());
		a.dispatchKeyEvent(BACK);
		assertEquals(MainActivity.class.getName(), started(a));
	}

	@Test
	public void levelMenuScene1StarsLocksAndSavedPage() {
		// 场景一的键是 "N"；别的场景的 "S-N" 键不算
		app.getSharedPreferences("score", 0).edit().putInt("1", 3500).putInt("2", 1750)
				.putInt("3", 1).putInt("2-9", 5000).commit();
		MenuActivity m = openMenu(1);
		assertTile(m, 1, R.drawable.menu3, "1");
		assertTile(m, 2, R.drawable.menu2, "2");
		assertTile(m, 3, R.drawable.menu1, "3");
		assertTile(m, 4, R.drawable.menu0, "4");
		assertTile(m, 5, R.drawable.menu4, "");
		assertTile(m, 17, R.drawable.menu4, "");
		ViewGroup s = m.findViewById(R.id.menuScrollLayout);
		ViewGroup dian = m.findViewById(R.id.menuDianLayout);
		assertTrue(s.getChildCount() >= 2);
		// One dot per page.
		assertEquals(s.getChildCount(), dian.getChildCount());

		// 锁定的关卡按下无反应
		tile(m, 5).getChildAt(0).performClick();
		assertNull(started(m));

		// 翻到第 2 页：点跟着走，页码按场景保存，下次进入仍显示该页
		drag(m, s, 0.9f, 0.1f, false);
		assertEquals(s.getWidth(), s.getScrollX());
		assertEquals(R.drawable.scene_dian_1, dot(m, 0));
		assertEquals(R.drawable.scene_dian_2, dot(m, 1));
		m.dispatchKeyEvent(BACK);
		assertEquals(SceneActivity.class.getName(), started(m));
		// Reopening through the picker shows the page saved for this scene.
		m = openMenu(1);
		s = m.findViewById(R.id.menuScrollLayout);
		assertEquals(s.getWidth(), s.getScrollX());
		assertEquals(R.drawable.scene_dian_2, dot(m, 1));

		tile(m, 4).getChildAt(0).performClick();
		assertEquals(GameActivity.class.getName(), started(m));
		assertEquals(4, app.getiCurLevel());
	}

	@Test
	public void levelMenuScene5OpensFromScene5Level() {
		// Another scene and page are saved first, yet the scene 5 menu still opens on page 0.
		app.setiCurScene(1);
		app.setPageLevel(1);
		app.setScene5Level(3);
		// 场景五的分数键是 "5-N"；开放到哪一关只看 setScene5Level
		app.getSharedPreferences("score", 0).edit().putInt("5-2", 1750).putInt("5-9", 100)
				.putInt("2", 3500).commit();
		// Scene page 0 holds the scene 5 button.
		MenuActivity m = openMenu(0);
		assertEquals(0, m.findViewById(R.id.menuScrollLayout).getScrollX());
		assertEquals(R.drawable.scene_dian_2, dot(m, 0));
		assertTile(m, 1, R.drawable.menu5_0, "1");
		assertTile(m, 2, R.drawable.menu5_2, "2");
		assertTile(m, 3, R.drawable.menu5_0, "3");
		assertTile(m, 4, R.drawable.menu4_5_1, "");
		assertTile(m, 9, R.drawable.menu4_5_1, "");

		tile(m, 3).getChildAt(0).performClick();
		assertEquals(GameActivityScene5.class.getName(), started(m));
		assertEquals(3, app.getiCurLevel());
	}

	@Test
	public void level6GateShutUnpaidOpenPaidAndRemembered() {
		for (int i = 1; i <= 5; i++) {
			// Scores on levels 1 to 5 open level 6, whose tap goes to the payment gate.
			app.getSharedPreferences("score", 0).edit().putInt(String.valueOf(i), 100).commit();
		}
		MenuActivity m = openMenu(1);
		tile(m, 6).getChildAt(0).performClick();
		// The unpaid answer and its toast come only after the looper runs.
		ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
		assertTrue(ShadowToast.getTextOfLatestToast().startsWith("支付失败"));
		assertNull(started(m));
		assertFalse(m.isFinishing());

		PaidBilling.paid(true);
		tile(m, 6).getChildAt(0).performClick();
		ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
		assertEquals(GameActivity.class.getName(), started(m));
		assertEquals(6, app.getiCurLevel());
		// A paid unlock is stored as "jihuo" in the "data2" preferences.
		assertTrue(app.getSharedPreferences("data2", 0).getBoolean("jihuo", false));

		// 解锁已保存：不再付费也能进场景一第 6 关；场景五有自己的解锁，仍要付费
		PaidBilling.paid(false);
		m = openMenu(1);
		// No idle is needed: the stored unlock opens scene 1 level 6 without asking billing.
		tile(m, 6).getChildAt(0).performClick();
		assertEquals(GameActivity.class.getName(), started(m));
		app.setScene5Level(6);
		m = openMenu(0);
		// Scene 5 level 6 still asks billing, and its own "jihuo" flag in "data" stays false.
		tile(m, 6).getChildAt(0).performClick();
		ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
		assertNull(started(m));
		assertFalse(app.getSharedPreferences("data", 0).getBoolean("jihuo", false));
	}
}
