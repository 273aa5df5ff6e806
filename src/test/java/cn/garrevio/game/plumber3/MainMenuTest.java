/*
 * Robolectric tests cover startup and the main menu. PlumberApp makes a phone id and game name on
 * first start, stores them in "plumber.scr", and reads them back on later starts. SplashActivity
 * opens MainActivity once, either after its delay or on the first touch. MainActivity's buttons
 * open the scene picker, toggle the settings panel, flip the sound preference, and show the About,
 * Help, exit and gift dialogs. PaidBilling.paid sets whether a purchase succeeds, and the After
 * method resets it to unpaid so one test's payment state does not reach the next. Main-looper time
 * is moved forward explicitly with idle.
 */
package cn.garrevio.game.plumber3;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.security.Permission;
import java.time.Duration;

import cn.solrelin.android.pay.mminenet.PaidBilling;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w800dp-h480dp-land-mdpi")
public class MainMenuTest {

	@After
	public void unpaid() {
		PaidBilling.paid(false);
	}

	/**
	 * Moves the paused main looper forward by the given milliseconds and runs whatever falls due
	 * in that window. idle(0) only runs work that is already due.
	 */
	private static void idle(long ms) {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
	}

	@Test
	public void firstStartMakesIdAndNameAndLaterStartsReadThemBack() {
		PlumberApp app = (PlumberApp) RuntimeEnvironment.getApplication();
		SharedPreferences pref = app.getSharedPreferences("plumber.scr", 0);
		// The generated name must begin with the gamename string; whatever follows it is not
		// checked.
		assertTrue(app.gGameName.startsWith(app.getString(R.string.gamename)));
		// The id must not be the literal "phoneid", and the same value must be stored under
		// "phoneid".
		assertFalse("phoneid".equals(app.gPhoneID));
		assertEquals(app.gPhoneID, pref.getString("phoneid", null));
		assertEquals(app.gGameName, pref.getString("name", null));

		String id = app.gPhoneID;
		// commit writes synchronously, so the following onCreate reads the new name.
		pref.edit().putString("name", "小明").commit();
		// Calling onCreate again acts as a later start: the stored id is kept as it was, and the
		// stored name replaces the one in memory.
		app.onCreate();
		assertEquals(id, app.gPhoneID);
		assertEquals("小明", app.gGameName);
	}

	@Test
	public void splashOpensTheMenuOnceAfterItsDelay() {
		SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
		// After 1400 ms the menu has not opened yet, but by 1600 ms it has, so the splash delay
		// falls between the two.
		idle(1400);
		assertNull(shadowOf(splash).getNextStartedActivity());
		idle(200);
		assertEquals(MainActivity.class.getName(),
				shadowOf(splash).getNextStartedActivity().getComponent().getClassName());
		assertTrue(splash.isFinishing());
	}

	@Test
	public void touchSkipsTheSplashAndTheTimerOpensNothingMore() {
		SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
		long t = SystemClock.uptimeMillis();
		// A down event alone opens the menu at once, without waiting for the delay.
		splash.onTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 10, 10, 0));
		assertEquals(MainActivity.class.getName(),
				shadowOf(splash).getNextStartedActivity().getComponent().getClassName());
		// The rest of the same tap opens no second menu.
		splash.onTouchEvent(MotionEvent.obtain(t, t + 80, MotionEvent.ACTION_UP, 10, 10, 0));
		// Idling 2000 ms passes the splash delay. getNextStartedActivity removes the intent it
		// returns, so null here means neither the up event nor the timer started a second menu.
		idle(2000);
		assertNull(shadowOf(splash).getNextStartedActivity());
	}

	@Test
	public void playOpensTheScenePickerAndClosesTheMenu() {
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		main.findViewById(R.id.play).performClick();
		Intent next = shadowOf(main).getNextStartedActivity();
		assertEquals(SceneActivity.class.getName(), next.getComponent().getClassName());
		assertTrue(main.isFinishing());
	}

	@Test
	public void settingsAboutAndHelpToggleThePanel() {
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		View panel = main.findViewById(R.id.layoutSet);
		// The settings panel starts hidden.
		assertEquals(View.GONE, panel.getVisibility());
		main.findViewById(R.id.btn_Shezhi).performClick();
		// The visibility change is only checked after the looper has run posted work.
		idle(0);
		assertEquals(View.VISIBLE, panel.getVisibility());
		// About and Help flip the same panel as the settings button, so three clicks in a row go
		// visible, hidden, visible.
		main.findViewById(R.id.btn_About).performClick();
		idle(0);
		assertEquals(View.GONE, panel.getVisibility());
		main.findViewById(R.id.btn_Help).performClick();
		idle(0);
		assertEquals(View.VISIBLE, panel.getVisibility());
	}

	@Test
	public void musicTurnsSoundOffAndOnAndShowsIt() {
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		View music = main.findViewById(R.id.btn_Music);
		SharedPreferences sound = main.getSharedPreferences("sound", 0);
		// getCreatedFromResId tells which drawable resource the background was loaded from, so
		// open and closed can be told apart.
		assertEquals(R.drawable.btn_main_music_open_bg, shadowOf(music.getBackground()).getCreatedFromResId());
		music.performClick();
		// The read defaults to true, so false proves the off value was written.
		assertFalse(sound.getBoolean("sound", true));
		assertEquals(R.drawable.btn_main_music_close_bg, shadowOf(music.getBackground()).getCreatedFromResId());
		music.performClick();
		// Here the default is false, so true proves the on value was written back.
		assertTrue(sound.getBoolean("sound", false));
		assertEquals(R.drawable.btn_main_music_open_bg, shadowOf(music.getBackground()).getCreatedFromResId());
	}

	@Test
	public void aboutAndHelpShowTheirTextsAndClose() {
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		main.findViewById(R.id.btn_About).performClick();
		Dialog about = ShadowDialog.getLatestDialog();
		assertEquals("关于", ((TextView) about.findViewById(R.id.tv_dialog_title)).getText().toString());
		String[] lines = main.getResources().getStringArray(R.array.aboutContent);
		assertEquals(7, lines.length);
		// Each of the seven About lines is followed by a newline, including the last one, so the
		// text ends with a trailing newline.
		assertEquals(String.join("\n", lines) + "\n",
				((TextView) about.findViewById(R.id.tv_dialog_content)).getText().toString());
		about.findViewById(R.id.btn_dialog_close).performClick();
		assertFalse(about.isShowing());

		main.findViewById(R.id.btn_Help).performClick();
		Dialog help = ShadowDialog.getLatestDialog();
		assertEquals("帮助", ((TextView) help.findViewById(R.id.tv_dialog_title)).getText().toString());
		assertEquals(main.getString(R.string.helpContent),
				((TextView) help.findViewById(R.id.tv_dialog_content)).getText().toString());
		help.findViewById(R.id.btn_dialog_close).performClick();
		assertFalse(help.isShowing());

		// Closed with Back instead, About still lets the gift open.
		main.findViewById(R.id.btn_About).performClick();
		ShadowDialog.getLatestDialog().onBackPressed();
		// The gift dialog must still open after About was closed with Back rather than with its
		// close button.
		main.findViewById(R.id.btn_gift).performClick();
		Dialog gift = ShadowDialog.getLatestDialog();
		assertTrue(gift.isShowing());
		assertEquals(main.getString(R.string.gift),
				((TextView) gift.findViewById(R.id.tv_dialog_content)).getText().toString());
	}

	@Test
	@SuppressWarnings("removal")
	public void exitAndBackAskAndOnlyTheButtonsLeave() {
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		main.findViewById(R.id.btn_Exit).performClick();
		AlertDialog ask = (AlertDialog) ShadowDialog.getLatestDialog();
		assertEquals(main.getString(R.string.dialog_exit_content),
				shadowOf(ask).getMessage().toString());
		// The exit dialog is not cancelable, so Back leaves it showing.
		assertFalse(shadowOf(ask).isCancelable());
		ask.onBackPressed();
		assertTrue(ask.isShowing());
		// No only dismisses the dialog, and the menu stays open.
		ask.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		idle(0);
		assertFalse(ask.isShowing());
		assertFalse(main.isFinishing());

		// The Back key opens a new exit dialog instance rather than showing the old one again.
		main.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		AlertDialog again = (AlertDialog) ShadowDialog.getLatestDialog();
		assertTrue(again != ask && again.isShowing());
		// Yes ends the whole process: the exit is caught here so that the test run goes on.
		SecurityManager old = System.getSecurityManager();
		// This replacement security manager allows every permission check, so only exit attempts
		// are affected, and it turns any exit into a SecurityException.
		System.setSecurityManager(new SecurityManager() {
			@Override
			public void checkPermission(Permission perm) {
			}

			@Override
			public void checkExit(int status) {
				throw new SecurityException("exit");
			}
		});
		try {
			again.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
			idle(0);
			// Reaching fail means the Yes button never tried to end the process.
			fail("yes did not end the app");
		} catch (SecurityException exited) {
			// The activity was already finishing when the exit was attempted.
			assertTrue(main.isFinishing());
		} finally {
			// The previous manager is put back whether or not the exit happened.
			System.setSecurityManager(old);
		}
	}

	@Test
	public void unpaidGiftShowsTheFailureAndStays() {
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		main.findViewById(R.id.btn_gift).performClick();
		Dialog gift = ShadowDialog.getLatestDialog();
		assertEquals(main.getString(R.string.gift),
				((TextView) gift.findViewById(R.id.tv_dialog_content)).getText().toString());
		gift.findViewById(R.id.btn_buy).performClick();
		// 600 ms lets the billing result arrive and its toast appear.
		idle(600);
		assertTrue(ShadowToast.getTextOfLatestToast().startsWith("支付失败"));
		assertEquals(View.VISIBLE, main.findViewById(R.id.btn_gift).getVisibility());
		// Both values are read with the expected value as the default, so the check passes whether
		// the keys are unset or unchanged.
		assertTrue(main.getSharedPreferences("data", 0).getBoolean("gift", true));
		assertEquals("3", main.getSharedPreferences("data", 0).getString("refCount", "3"));
	}

	@Test
	public void paidGiftRaisesBothCountsAndHidesTheButtonForGood() {
		PaidBilling.paid(true);
		// pauseCount is set to "0" before the menu starts, so the gift's increment can be seen as
		// going from "0" to "1".
		app().getSharedPreferences("data2", 0).edit().putString("pauseCount", "0").commit();
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		main.findViewById(R.id.btn_gift).performClick();
		Dialog gift = ShadowDialog.getLatestDialog();
		gift.findViewById(R.id.btn_buy).performClick();
		idle(600);
		assertFalse(gift.isShowing());
		// refCount, which stays at "3" in the unpaid test, ends at "4" here.
		assertEquals("4", main.getSharedPreferences("data", 0).getString("refCount", null));
		assertEquals("1", main.getSharedPreferences("data2", 0).getString("pauseCount", null));
		assertFalse(main.getSharedPreferences("data", 0).getBoolean("gift", true));
		assertEquals(View.INVISIBLE, main.findViewById(R.id.btn_gift).getVisibility());

		// A second MainActivity reads the stored gift flag, so the button stays hidden on every
		// later start.
		ActivityController<MainActivity> later = Robolectric.buildActivity(MainActivity.class).setup();
		assertEquals(View.INVISIBLE, later.get().findViewById(R.id.btn_gift).getVisibility());
	}

	private static PlumberApp app() {
		return (PlumberApp) RuntimeEnvironment.getApplication();
	}
}
