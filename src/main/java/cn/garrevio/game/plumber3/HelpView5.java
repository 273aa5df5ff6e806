package cn.garrevio.game.plumber3;

import android.content.Context;
import android.util.DisplayMetrics;
import android.view.View;

// SKELETON: to be written (issue "Scene 5 game").
public class HelpView5 extends View {
	public HelpView5(Context context, DisplayMetrics dm, int level) {
		super(context);
	}
}
