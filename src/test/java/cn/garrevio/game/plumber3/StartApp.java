/*
 * Starts the app from the launcher activity the manifest names, lets the splash hand over to its
 * next screen, builds that screen from the splash's own intent, then prints its visible views and
 * saves a rendering of it as a PNG. Native graphics mode makes drawing produce real pixels.
 */
package cn.garrevio.game.plumber3;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;

/**
 * The start command (not part of the default test run): runs the app in Robolectric from the
 * launcher that the manifest names, waits out the splash, lands on the main menu, prints what the
 * screen shows and writes a PNG of it to target/main-menu.png.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w800dp-h480dp-land-mdpi")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

	@Test
	public void start() throws Exception {
		// The host's part: a device would have the sound sources.
		ShadowMediaPlayer.setMediaInfoProvider(ds -> new ShadowMediaPlayer.MediaInfo(100, 0));
		PlumberApp app = (PlumberApp) RuntimeEnvironment.getApplication();
		// Taken from the package manager, so the launcher activity is not named here.
		Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
		Activity splash = Robolectric.buildActivity(
				Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class), launch)
				.setup().get();
		System.out.println("Started " + splash.getClass().getSimpleName() + " as player "
				+ app.gGameName);
		// If the splash has started nothing after 1.5 s, next is null and the next statement
		// fails.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1500));
		Intent next = shadowOf(splash).getNextStartedActivity();
		Activity screen = Robolectric.buildActivity(
				Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class), next)
				.setup().get();
		System.out.println("Now showing " + screen.getClass().getSimpleName() + ":");
		View root = screen.getWindow().getDecorView();
		print(root, "  ");
		// The qualifiers lay the decor view out at 800 by 480, so the bitmap is that size.
		Bitmap shot = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(shot));
		// Resolved against the working directory; target must already exist or the stream cannot
		// be opened.
		File png = new File("target/main-menu.png");
		try (FileOutputStream out = new FileOutputStream(png)) {
			shot.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("Screenshot: " + png.getAbsolutePath());
	}

	private static void print(View v, String indent) {
		// A view that is INVISIBLE or GONE is skipped with all its children.
		if (v.getVisibility() != View.VISIBLE) {
			return;
		}
		String name = v.getId() > 0 ? v.getResources().getResourceEntryName(v.getId()) : null;
		// Only views with a resource id or text are printed; the indent is passed on unchanged, so
		// the list stays flat.
		if (name != null || v instanceof TextView) {
			System.out.println(indent + v.getClass().getSimpleName() + (name == null ? "" : " " + name)
					+ (v instanceof TextView ? " \"" + ((TextView) v).getText() + "\"" : ""));
		}
		if (v instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				print(((ViewGroup) v).getChildAt(i), indent);
			}
		}
	}
}
