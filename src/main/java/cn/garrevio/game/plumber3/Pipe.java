package cn.garrevio.game.plumber3;

import android.widget.ImageView;
import android.widget.RelativeLayout;

// SKELETON: to be written (issue "Scene 3 game").
public class Pipe extends RelativeLayout {
	public int iType;
	public int iPipeType;
	public int iPropType;
	public ImageView ivProp;
	public boolean isFlowed;
	public int iPoint;

	public Pipe(GameActivityScene3 context, int index) {
		super(context);
		iPoint = index;
	}

	public void rotate() {
	}

	public void flow(int direction) {
	}

	public void updateFruit(int depth) {
	}
}
