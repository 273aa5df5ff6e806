/*
 * Tests the rename dialog from PlumberApp.alertDialog, shown over a bare Activity, and the
 * RankingActivity it can lead to. open shows the dialog and checks that it starts with the current
 * game name. The flag passed in decides what an unchanged name does, and the positive button saves
 * a changed name to "plumber.scr" and starts RankingActivity with INTENT_CHANGE_NAME set. collect
 * flattens the ranking screen's text views in layout order so the whole screen can be compared as
 * one list.
 */
package cn.garrevio.game.plumber3;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * 改名对话框和排行榜
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w800dp-h480dp-land-mdpi")
public class RankingTest {
	private PlumberApp app;
	private Activity activity;
	/**
	 * The name as it was before the test, used to check that cancelling and unchanged confirms
	 * leave it as it was.
	 */
	private String sOldName;

	@Before
	public void setUp() {
		app = (PlumberApp) RuntimeEnvironment.getApplication();
		sOldName = app.gGameName;
		// A plain Activity is enough as the dialog's host; the activities it starts are read back
		// from its shadow.
		activity = Robolectric.buildActivity(Activity.class).setup().get();
	}

	private Dialog open(int iFlag) {
		app.alertDialog(activity, iFlag, null);
		Dialog dialog = ShadowDialog.getLatestDialog();
		assertTrue(dialog.isShowing());
		assertEquals(sOldName, ((EditText) dialog.findViewById(R.id.dlg_et_name)).getText().toString());
		return dialog;
	}

	private String savedName() {
		return app.getSharedPreferences("plumber.scr", Context.MODE_PRIVATE).getString("name", null);
	}

	/**
	 * Walks the views depth-first, children in index order. TextView is tested before ViewGroup,
	 * and views that are neither add nothing.
	 */
	private static void collect(View v, List<String> texts) {
		if (v instanceof TextView) {
			texts.add(((TextView) v).getText().toString());
		} else if (v instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				collect(((ViewGroup) v).getChildAt(i), texts);
			}
		}
	}

	@Test
	public void newNameIsSavedAndRankingShowsItWithTheScoresBestFirst() {
		// Scores stored under three different key forms all appear on the ranking under the
		// current name, sorted highest first: 3000, 1200, 50.
		app.getSharedPreferences("score", Context.MODE_PRIVATE).edit()
				.putInt("3", 1200).putInt("2-5", 3000).putInt("4-1", 50).commit();
		Dialog dialog = open(PlumberApp.CK_FLAG_NOTIP);
		((EditText) dialog.findViewById(R.id.dlg_et_name)).setText("小明");
		dialog.findViewById(R.id.btnPositive).performClick();

		assertFalse(dialog.isShowing());
		assertEquals("小明", savedName());
		Intent intent = shadowOf(activity).getNextStartedActivity();
		assertEquals(RankingActivity.class.getName(), intent.getComponent().getClassName());
		assertTrue(intent.getBooleanExtra(PlumberApp.INTENT_CHANGE_NAME, false));

		// The recorded intent is handed to RankingActivity, so it starts with the change-name
		// extra.
		Activity ranking = Robolectric.buildActivity(RankingActivity.class, intent).setup().get();
		List<String> texts = new ArrayList<String>();
		collect(ranking.findViewById(android.R.id.content), texts);
		// First come the title and the two column headings, then each name with its score.
		assertEquals(Arrays.asList("排行榜", "昵称", "分数", "小明", "3000", "小明", "1200", "小明", "50"), texts);
	}

	@Test
	public void unchangedNameOnlyClosesWithShowTipAndIsFlaggedUnchangedWithNoTip() {
		Dialog dialog = open(PlumberApp.CK_FLAG_SHOWTIP);
		// With SHOWTIP, an unchanged name just closes the dialog and starts nothing.
		dialog.findViewById(R.id.btnPositive).performClick();
		assertFalse(dialog.isShowing());
		assertNull(shadowOf(activity).getNextStartedActivity());

		dialog = open(PlumberApp.CK_FLAG_NOTIP);
		dialog.findViewById(R.id.btnPositive).performClick();
		// With NOTIP, the ranking still opens but with the extra set to false. The read defaults
		// to true, so false proves the value was written.
		assertFalse(shadowOf(activity).getNextStartedActivity()
				.getBooleanExtra(PlumberApp.INTENT_CHANGE_NAME, true));
		assertEquals(sOldName, savedName());
	}

	@Test
	public void cancelOnlyClosesAndTheTipStaysOff() {
		Dialog dialog = open(PlumberApp.CK_FLAG_NOTIP);
		((EditText) dialog.findViewById(R.id.dlg_et_name)).setText("小红");
		// The negative button throws away the typed name.
		dialog.findViewById(R.id.btnNegative).performClick();

		assertFalse(dialog.isShowing());
		assertNull(shadowOf(activity).getNextStartedActivity());
		assertEquals(sOldName, app.gGameName);
		assertEquals(sOldName, savedName());
		// The read defaults to true, so false shows cancel stored the tip flag as off.
		assertFalse(app.getSharedPreferences("plumber.scr", Context.MODE_PRIVATE).getBoolean("tip", true));
	}
}
