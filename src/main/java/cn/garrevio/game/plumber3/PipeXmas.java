/*
 * A single grid cell of the puzzle: a RelativeLayout that shows one pipe image and, for some
 * types, an overlay image on top. The constructor turns a pipe type into a random orientation code
 * through getOri, and refreshPipe builds the child views from that code. Each code has two digits:
 * the tens digit is the piece shape and the ones digit is the rotation step. rotate advances the
 * code, and getBitmap maps it to a base drawable plus a rotation angle. Bitmaps are cached in the
 * activity's arrData map by scene and code, so cells that look the same share one decoded image.
 */
package cn.garrevio.game.plumber3;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.drawable.AnimationDrawable;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import java.util.Random;

public class PipeXmas extends RelativeLayout {
	/**
	 * Orientation code; 0 means an empty cell with no image views.
	 */
	public int iOri = 0;
	public int iType = 0;
	public ImageView ivRoot = null;// 水管图片
	public ImageView ivProp = null;// 道具图片
	private GameActivityXmas gameActivity;
	private PlumberApp app;

	public PipeXmas(Context context, int type) {
		super(context);
		gameActivity = (GameActivityXmas) context;
		app = (PlumberApp) gameActivity.getApplication();
		// Minimum size is the activity's item size scaled by screen density, e.g. an item size of
		// 40 at density 1.5 gives 60 px.
		this.setMinimumWidth((int) (GameActivityXmas.ITEM_W * gameActivity.dm.density));
		this.setMinimumHeight((int) (GameActivityXmas.ITEM_H * gameActivity.dm.density));
		iType = type;
		iOri = getOri(iType);
		refreshPipe();

	}

	public void refreshPipe() {
		// Rebuilds from scratch so it can run again after iOri or iType changes; both view
		// references are cleared first and stay null for an empty cell.
		this.removeAllViews();
		ivRoot = null;
		ivProp = null;
		if (iOri > 0) {
			ivRoot = new ImageView(gameActivity);
			ivRoot.setImageBitmap(this.getBitmap());
			ivRoot.setMinimumWidth((int) (GameActivityXmas.ITEM_W * gameActivity.dm.density));
			ivRoot.setMinimumHeight((int) (GameActivityXmas.ITEM_H * gameActivity.dm.density));
			this.addView(ivRoot);
			if (iType == 5) {
				ivProp = new ImageView(gameActivity);
				// Picks one of the four drawables deng1 to deng4 at random, since nextInt(4)+1
				// yields 1 to 4.
				ivProp.setImageResource(gameActivity
						.getResources()
						.getIdentifier(
								"deng" + (new Random().nextInt(4) + 1),
								"drawable",
								gameActivity.getPackageName()));
				this.addView(ivProp);
			} else if (iType == 6) {// 用来确定起点
				ivProp = new ImageView(gameActivity);
				ivProp.setImageResource(gameActivity
						.getResources()
						.getIdentifier("source", "drawable",
								gameActivity.getPackageName()));
				this.addView(ivProp);
			}
		}

	}

	/**
	 * Advances to the next rotation of the same shape. Shape 1 toggles between two codes, shapes
	 * 2, 3 and 5 cycle through four, and 41 stays put, e.g. 24 wraps to 21. Code 0 matches no
	 * case, so getBitmap returns null and the null ivRoot of an empty cell is not touched.
	 */
	public void rotate() {
		// 邻接关系 11-12 21-22 22-23 23-24 24-21 31-32 32-33 33-34 34-31
		// 51-52 52-53 53-54 54-51
		switch (iOri) {
		case 11:
			iOri = 12;
			break;
		case 12:
			iOri = 11;
			break;
		case 21:
			iOri = 22;
			break;
		case 22:
			iOri = 23;
			break;
		case 23:
			iOri = 24;
			break;
		case 24:
			iOri = 21;
			break;
		case 31:
			iOri = 32;
			break;
		case 32:
			iOri = 33;
			break;
		case 33:
			iOri = 34;
			break;
		case 34:
			iOri = 31;
			break;
		case 41:
			break;
		case 51:
			iOri = 52;
			break;
		case 52:
			iOri = 53;
			break;
		case 53:
			iOri = 54;
			break;
		case 54:
			iOri = 51;
			break;

		}
		Bitmap b = getBitmap();
		if (b != null) {
			this.ivRoot.setImageBitmap(b);
		}
	}

	public void startAnim() {
		// Requires ivProp to exist and hold an AnimationDrawable; start is skipped while already
		// running so the sequence does not restart.
		AnimationDrawable ad = (AnimationDrawable) ivProp.getDrawable();
		if (!ad.isRunning()) {
			ad.start();
		}
	}

	public void stopAnim() {
		AnimationDrawable ad = (AnimationDrawable) ivProp.getDrawable();
		if (ad.isRunning()) {
			// Resets to the first frame before stopping so an idle cell shows frame 0 rather than
			// wherever playback halted.
			ad.selectDrawable(0);
			ad.stop();
		}
	}

	/**
	 * Maps the code to a base drawable suffix and an angle, e.g. in scene 1 code 23 loads drawable
	 * a021 and rotates it 180 degrees. The cache key uses the full code (a023), so each rotation
	 * is decoded and rotated only once per map.
	 */
	private Bitmap getBitmap() {
		String sID = null;
		Bitmap mBitmap = null;
		int iFlipX = 1;
		int iFlipY = 1;
		int iDegrees = 0;
		// 邻接关系 11-12 21-22 22-23 23-24 24-21 31-32 32-33 33-34 34-31
		// 51-52 52-53 53-54 54-51
		switch (iOri) {
		case 11:
			sID = "11";
			break;
		case 12:
			sID = "11";
			iDegrees = 90;
			break;
		case 21:
			sID = "21";
			break;
		case 22:
			sID = "21";
			iDegrees = 90;
			break;
		case 23:
			sID = "21";
			iDegrees = 180;
			break;
		case 24:
			sID = "21";
			iDegrees = 270;
			break;
		case 31:
			sID = "31";
			break;
		case 32:
			sID = "31";
			iDegrees = 90;
			break;
		case 33:
			sID = "31";
			iDegrees = 180;
			break;
		case 34:
			sID = "31";
			iDegrees = 270;
			break;
		case 41:
			sID = "41";
			break;
		case 51:
			sID = "51";
			break;
		case 52:
			sID = "51";
			iDegrees = 90;
			break;
		case 53:
			sID = "51";
			iDegrees = 180;
			break;
		case 54:
			sID = "51";
			iDegrees = 270;
			break;

		}
		if (sID != null) {
			String str = "a" + (app.getiCurScene() - 1) + iOri;
			if (gameActivity.arrData.containsKey(str)) {
				mBitmap = gameActivity.arrData.get(str);
			} else {
				int id = getResources().getIdentifier(
						"a" + (app.getiCurScene() - 1) + sID, "drawable",
						gameActivity.getPackageName());
				mBitmap = BitmapFactory.decodeResource(getResources(), id);
				// The flip factors stay 1 here, so only a nonzero angle produces a rotated copy.
				if (iFlipX != 1 || iFlipY != 1 || iDegrees != 0) {
					mBitmap = newBitmap(mBitmap, iDegrees, iFlipX, iFlipY);
				}
				gameActivity.arrData.put(str, mBitmap);
			}

		}
		return mBitmap;
	}

	public static Bitmap newBitmap(Bitmap b, int degrees, int iFlipX, int iFlipY) {
		if (b != null) {
			Matrix m = new Matrix();
			// Rotates and then mirrors around the bitmap centre, where a factor of -1 flips that
			// axis. createBitmap sizes the result to the transformed bounds, so 90 or 270 degrees
			// swaps width and height, and filtering smooths the edges.
			m.postRotate(degrees, b.getWidth() / 2.0f, b.getHeight() / 2.0f);
			m.postScale(iFlipX, iFlipY,// 画面翻转
					b.getWidth() / 2f,
					b.getHeight() / 2f);
			b = Bitmap.createBitmap(b, 0, 0, b.getWidth(), b.getHeight(), m,
					true);
		}
		return b;

	}

	/**
	 * Draws one random number and picks evenly among the rotations of the shape, e.g. type 2 with
	 * d = 0.6 gives 23. Type 4 has a single code, and type 0 or any unlisted type yields 0.
	 */
	public static int getOri(int type) {
		int ori = 0;
		double d = Math.random();
		switch (type) {
		case 0:
			break;
		case 1:
			if (d < 0.5) {
				ori = 11;
			} else {
				ori = 12;
			}
			break;
		case 2:
			if (d < 0.25) {
				ori = 21;
			} else if (d < 0.5) {
				ori = 22;
			} else if (d < 0.75) {
				ori = 23;
			} else {
				ori = 24;
			}
			break;
		case 3:
			if (d < 0.25) {
				ori = 31;
			} else if (d < 0.5) {
				ori = 32;
			} else if (d < 0.75) {
				ori = 33;
			} else {
				ori = 34;
			}
			break;
		case 4:
			ori = 41;
			break;
		case 5:
			if (d < 0.25) {
				ori = 51;
			} else if (d < 0.5) {
				ori = 52;
			} else if (d < 0.75) {
				ori = 53;
			} else {
				ori = 54;
			}
			break;
		}
		return ori;
	}
}
