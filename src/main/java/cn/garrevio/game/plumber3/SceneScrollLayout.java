package cn.garrevio.game.plumber3;

import android.content.Context;
import android.util.AttributeSet;
import android.view.ViewGroup;

// SKELETON
public class SceneScrollLayout extends ViewGroup {
	public SceneScrollLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {}
	public void setCurScreen(int i) {}
	public void setOnItemSelectedListener(OnItemSelectedListener l) {}
}
