package cn.garrevio.game.plumber3;

import android.content.Context;
import android.util.AttributeSet;

// SKELETON
public class MenuScrollLayout extends SceneScrollLayout {
	public MenuScrollLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
}
