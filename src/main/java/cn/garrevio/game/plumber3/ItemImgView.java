package cn.garrevio.game.plumber3;

import android.content.Context;
import android.graphics.Bitmap;
import android.widget.ImageView;

// SKELETON: to be written (issue "Scene 5 game").
public class ItemImgView extends ImageView {
	public ItemImgView(Context context) {
		super(context);
	}
	public void setType(int t) {}
	public int getType() { return 0; }
	public Bitmap getBitmap() { return null; }
	public void setiBackgroundId(Bitmap b) {}
	public Bitmap getiBackgroundId() { return null; }
	public void setid(int id) {}
	public int getid() { return 0; }
	public void setbCheck(boolean b) {}
	public boolean getbCheck() { return false; }
	public void setiFlow(int f) {}
	public int getiFlow() { return 0; }
	public void setiBeforeid(int b) {}
	public int getiBeforeid() { return 0; }
	public void setbFlow(boolean b) {}
	public boolean getbFlow() { return false; }
	public void rotate() {}
	public void Flow(int type, int id, int before) {}
}
