/*
 * Pages through level-menu grids with SceneScrollLayout's behaviour unchanged, keeping the
 * constructor that layout inflation calls.
 */
package cn.garrevio.game.plumber3;

import android.content.Context;
import android.util.AttributeSet;

/**
 * 关卡菜单的分页布局，每页一个关卡网格；翻页的做法全部来自 SceneScrollLayout。
 */
public class MenuScrollLayout extends SceneScrollLayout {
	public MenuScrollLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
}
