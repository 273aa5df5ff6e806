package cn.garrevio.game.plumber3;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Point;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.BitmapDrawable;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import java.util.Random;

/**
 * One cell of the scene-3 board. Column 0 holds a water source, column 9 a fruit plant, the
 * other columns a random pipe that may carry a prop. iType is the turned shape as
 * GameActivityScene3.findPath reads it: shape times ten plus a quarter-turn index.
 */
public class Pipe extends RelativeLayout {
	public int iType = 0;
	public int iPipeType = 0;// 1 水管，2 水源，3 果树
	public int iPropType = 0;// 0 无，4 化肥，5 阳光
	public ImageView ivProp = null;// 水源或道具图片
	public boolean isFlowed = false;
	public int iPoint;
	private ImageView ivRoot = null;// 水管或果树图片
	private GameActivityScene3 gameActivity;
	private PlumberApp app;

	public Pipe(GameActivityScene3 context, int index) {
		super(context);
		gameActivity = context;
		app = (PlumberApp) gameActivity.getApplication();
		iPoint = index;
		this.setMinimumWidth((int) (GameActivityScene3.ITEM_W * gameActivity.dm.density));
		this.setMinimumHeight((int) (GameActivityScene3.ITEM_H * gameActivity.dm.density));
		if (index % GameActivityScene3.ITEM_COL == 0) {
			// 水源只向右出水
			iPipeType = 2;
			iType = 12;
			ivProp = new ImageView(gameActivity);
			ivProp.setImageResource(R.drawable.start_3);
			this.addView(ivProp);
		} else if (index % GameActivityScene3.ITEM_COL == GameActivityScene3.ITEM_COL - 1) {
			// 果树只从左边进水
			iPipeType = 3;
			iType = 51;
			ivRoot = new ImageView(gameActivity);
			ivRoot.setImageResource(R.drawable.guo_shu_1);
			this.addView(ivRoot);
		} else {
			iPipeType = 1;
			Random random = new Random();
			iType = PipeXmas.getOri(random.nextInt(4) + 1);
			ivRoot = new ImageView(gameActivity);
			ivRoot.setImageBitmap(getBitmap());
			this.addView(ivRoot);
			// A few pipes carry a prop: fertilizer or sun.
			int iRandom = random.nextInt(100);
			if (iRandom < 4) {
				iPropType = 4;
			} else if (iRandom < 8) {
				iPropType = 5;
			}
			if (iPropType > 0) {
				ivProp = new ImageView(gameActivity);
				ivProp.setImageResource(iPropType == 4 ? R.drawable.prop_feiliao
						: R.drawable.prop_sun);
				this.addView(ivProp);
			}
		}
	}

	/**
	 * Turns an inner pipe a quarter clockwise, as PipeXmas does. Sources and plants do not turn.
	 */
	public void rotate() {
		if (iPipeType != 1) {
			return;
		}
		switch (iType) {
		case 11:
			iType = 12;
			break;
		case 12:
			iType = 11;
			break;
		case 21:
		case 22:
		case 23:
		case 31:
		case 32:
		case 33:
			iType++;
			break;
		case 24:
			iType = 21;
			break;
		case 34:
			iType = 31;
			break;
		}
		ivRoot.setImageBitmap(getBitmap());
	}

	/**
	 * Shows the water running through the pipe. direction is the step the water took into this
	 * cell (-10 up, 10 down, -1 left, 1 right). The frames a2{shape}1 to 4 are drawn with the
	 * water coming in at the top (the tee's a2311x by its stem instead), and are turned, and
	 * mirrored where needed, to this pipe's turn and inlet.
	 */
	public void flow(int direction) {
		isFlowed = true;
		// 进水的一边：0 上，1 右，2 下，3 左
		int iSide = direction == GameActivityScene3.ITEM_COL ? 0
				: (direction == -1 ? 1 : (direction == -GameActivityScene3.ITEM_COL ? 2 : 3));
		int iTurn = iType % 10 - 1;
		int iDegrees = 0;
		int iFlipX = 1;
		int iFlipY = 1;
		String sID = null;
		switch (iType / 10) {
		case 1:
			sID = "11";
			iDegrees = iSide * 90;
			break;
		case 2:
			sID = "21";
			iDegrees = iSide * 90;
			// Water in by the second opening: turned one more, then mirrored back.
			if (iSide != iTurn) {
				if (iSide % 2 == 1) {
					iFlipY = -1;
				} else {
					iFlipX = -1;
				}
			}
			break;
		case 3:
			iDegrees = iTurn * 90;
			if (iSide == (iTurn + 3) % 4) {
				sID = "311";
			} else {
				sID = "312";
				if (iSide != iTurn) {
					if (iTurn % 2 == 0) {
						iFlipY = -1;
					} else {
						iFlipX = -1;
					}
				}
			}
			break;
		case 4:
			sID = "41";
			iDegrees = iSide * 90;
			break;
		}
		if (sID == null) {
			return;
		}
		AnimationDrawable ad = new AnimationDrawable();
		ad.setOneShot(true);
		for (int i = 1; i < 5; i++) {
			String str = "a" + (app.getiCurScene() - 1) + iType + direction + i;
			Bitmap bmp;
			if (gameActivity.arrData.containsKey(str)) {
				bmp = gameActivity.arrData.get(str);
			} else {
				int id = getResources().getIdentifier(
						"a" + (app.getiCurScene() - 1) + sID + i, "drawable",
						gameActivity.getPackageName());
				bmp = BitmapFactory.decodeResource(getResources(), id);
				if (iFlipX != 1 || iFlipY != 1 || iDegrees != 0) {
					bmp = PipeXmas.newBitmap(bmp, iDegrees, iFlipX, iFlipY);
				}
				gameActivity.arrData.put(str, bmp);
			}
			ad.addFrame(new BitmapDrawable(getResources(), bmp), 30);
		}
		ivRoot.setImageDrawable(ad);
		ad.start();
	}

	/**
	 * A plant reached by the water grows fruit: one, or two with fertilizer on the path. The fruit
	 * flies to the counter. depth is the step at which it grows; the plants of the last step (all
	 * plants with the sun) then see whether the flow brought enough fruit, and if not, drop the wet
	 * pipes.
	 */
	public void updateFruit(int depth) {
		gameActivity.iCurFruitCount += gameActivity.isPropHuafei ? 2 : 1;
		gameActivity.tvFruitCount.setText(gameActivity.iCurFruitCount + "/"
				+ gameActivity.iMaxFruitCount);

		final ImageView ivFruit = new ImageView(gameActivity);
		ivFruit.setImageResource(R.drawable.guo_1);
		Point p = gameActivity.getPointWithIndex(iPoint);
		RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(
				LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		lp.leftMargin = p.x;
		lp.topMargin = p.y;
		gameActivity.rlGame.addView(ivFruit, lp);
		TranslateAnimation ta = new TranslateAnimation(0,
				gameActivity.tvFruitCount.getLeft() - p.x, 0,
				gameActivity.tvFruitCount.getTop() - p.y);
		ta.setDuration(500);
		ta.setFillAfter(true);
		ta.setAnimationListener(new Animation.AnimationListener() {
			@Override
			public void onAnimationStart(Animation animation) {
			}

			@Override
			public void onAnimationRepeat(Animation animation) {
			}

			@Override
			public void onAnimationEnd(Animation animation) {
				// A view can't be removed inside its own animation callback.
				gameActivity.mHandler.sendMessage(gameActivity.mHandler.obtainMessage(
						GameActivityScene3.MSG_REMOVEVIEW, ivFruit));
			}
		});
		ivFruit.startAnimation(ta);

		if (depth == gameActivity.iEndMaxIndex) {
			gameActivity.mHandler.postDelayed(dropRunnable, 500);
		}
	}

	/**
	 * Once the flow has ended short of fruit, drops the wet pipes; dropPipe's animation resumes
	 * play. While MSG_FLOW still runs or a pipe of the path has not yet flowed, it looks again
	 * later.
	 */
	private Runnable dropRunnable = new Runnable() {
		@Override
		public void run() {
			if (gameActivity.iState != GameActivityScene3.STATE_RUNNING_FLOW
					|| gameActivity.iCurFruitCount >= gameActivity.iMaxFruitCount) {
				return;
			}
			boolean isRunning = gameActivity.mHandler
					.hasMessages(GameActivityScene3.MSG_FLOW);
			for (int[] item : gameActivity.arrConnPipes) {
				Pipe temp = gameActivity.arrPipes[item[0]];
				if (temp.iPipeType == 1 && !temp.isFlowed) {
					isRunning = true;
				}
			}
			if (isRunning) {
				gameActivity.mHandler.postDelayed(this, 100);
			} else {
				gameActivity.iState = GameActivityScene3.STATE_RUNNING_DROP;
				gameActivity.dropPipe();
			}
		}
	};

	/**
	 * The image of the turned shape, from a2{shape}1 turned a quarter per step; cached in the
	 * activity's arrData, as PipeXmas does.
	 */
	private Bitmap getBitmap() {
		String str = "a" + (app.getiCurScene() - 1) + iType;
		Bitmap mBitmap;
		if (gameActivity.arrData.containsKey(str)) {
			mBitmap = gameActivity.arrData.get(str);
		} else {
			int id = getResources().getIdentifier(
					"a" + (app.getiCurScene() - 1) + (iType / 10) + "1",
					"drawable", gameActivity.getPackageName());
			mBitmap = BitmapFactory.decodeResource(getResources(), id);
			int iDegrees = (iType % 10 - 1) * 90;
			if (iDegrees != 0) {
				mBitmap = PipeXmas.newBitmap(mBitmap, iDegrees, 1, 1);
			}
			gameActivity.arrData.put(str, mBitmap);
		}
		return mBitmap;
	}
}
