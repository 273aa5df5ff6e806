/*
 * Holds one fifth-scene pipe piece: its type code plus the per-cell marks that the path search
 * writes (visited flag, flow step, previous cell). A piece turns by stepping its type within its
 * shape group. getBitmap draws a type by rotating one base image and caching the result in the
 * activity's arrData, so the view's context must be GameActivityScene5. Flow picks a water-frame
 * set and mirrors and rotates it so that its openings and inlet match this piece, then plays it
 * once.
 */
package cn.garrevio.game.plumber3;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.BitmapDrawable;
import android.widget.ImageView;

import java.util.HashMap;

/**
 * 第五场景中传送带或格子上的一个水管。
 * 类型 501~515 是五种形状，每个编号是前一个顺时针转 90 度的样子：501~502 直管，503~506 弯管，
 * 507~510 三通，511 四通，512~515 堵头。类型加 1000 是同一形状的灰色图。
 * 管口与 GameActivityScene5.findPath 一致，例如 503 通左和下，507 通上、下、左，512 只通上。
 */
public class ItemImgView extends ImageView 
{
	// 四个方向，顺时针转一次即左移一位
	private static final int UP = 1;
	private static final int RIGHT = 2;
	private static final int DOWN = 4;
	private static final int LEFT = 8;

	private int iType;				// 水管类型
	private Bitmap iBackgroundId;	// 水管本来的图片，拖动时的复制品用它
	private int id;					// 格子编号或传送带上的位置
	private boolean bCheck;			// 查找通路时是否已经走过
	private int iFlow;				// 水流经过的先后步数
	private int iBeforeid;			// 水从哪个水管流进来
	private boolean bFlow;			// 是否已经排好水流步数

	public ItemImgView(Context context) 
	{
		super(context);
	}

	public void setType(int t) { iType = t; }
	public int getType() { return iType; }
	public void setiBackgroundId(Bitmap b) { iBackgroundId = b; }
	public Bitmap getiBackgroundId() { return iBackgroundId; }
	public void setid(int id) { this.id = id; }
	public int getid() { return id; }
	public void setbCheck(boolean b) { bCheck = b; }
	public boolean getbCheck() { return bCheck; }
	public void setiFlow(int f) { iFlow = f; }
	public int getiFlow() { return iFlow; }
	public void setiBeforeid(int b) { iBeforeid = b; }
	public int getiBeforeid() { return iBeforeid; }
	public void setbFlow(boolean b) { bFlow = b; }
	public boolean getbFlow() { return bFlow; }

	/** 形状的第一个类型：501、503、507、511 或 512 */
	private static int getBase(int type)
	{
		// Taking type % 1000 drops the grey offset, so 1507 and 507 share base 507.
		int t = type % 1000;
		if (t <= 502) return 501;
		if (t <= 506) return 503;
		if (t <= 510) return 507;
		if (t == 511) return 511;
		return 512;
	}

	/** 同一形状有几种转法 */
	private static int getCount(int base)
	{
		// The counts match the numbering: the straight pipe has two distinct turns, the cross has
		// one, and the other shapes have four.
		if (base == 501) return 2;
		if (base == 511) return 1;
		return 4;
	}

	/** 第一个类型的管口 */
	private static int getBaseOpen(int base)
	{
		switch (base) {
		case 501: return UP | DOWN;
		case 503: return LEFT | DOWN;
		case 507: return UP | DOWN | LEFT;
		case 511: return UP | RIGHT | DOWN | LEFT;
		default: return UP;
		}
	}

	/** 管口顺时针转 n 个 90 度 */
	private static int turn(int open, int n)
	{
		for (int i = 0; i < n % 4; i++) {
			// Shifting left one bit and wrapping bit 8 back to bit 1 is one clockwise quarter
			// turn. For example, LEFT|DOWN (12) becomes 25 & 15 = 9, which is UP|LEFT.
			open = ((open << 1) | (open >> 3)) & 15;
		}
		return open;
	}

	/** 左右翻转管口 */
	private static int mirror(int open)
	{
		// This swaps LEFT and RIGHT and keeps UP and DOWN as they are.
		return (open & (UP | DOWN)) | ((open & LEFT) != 0 ? RIGHT : 0) | ((open & RIGHT) != 0 ? LEFT : 0);
	}

	/** 先左右翻转（bMirror），再顺时针转 n 个 90 度 */
	private Bitmap turnBitmap(int resId, boolean bMirror, int n)
	{
		Bitmap src = BitmapFactory.decodeResource(getResources(), resId);
		Matrix matrix = new Matrix();
		if (bMirror) {
			// postScale followed by postRotate applies the flip first and the turn second, the
			// same order that Flow's search assumes with mirror then turn.
			matrix.postScale(-1, 1);
		}
		matrix.postRotate(90 * n);
		// createBitmap with a matrix sizes the result to the transformed bounds, so the flipped or
		// turned image needs no offset.
		return Bitmap.createBitmap(src, 0, 0, src.getWidth(), src.getHeight(), matrix, true);
	}

	/**
	 * 当前类型的图片：由 a501、a503、a507、a511、a512（灰色为 a501g 等）转成所需的方向，
	 * 并以类型的字符串存进 GameActivityScene5.arrData，以后直接取用。
	 */
	public Bitmap getBitmap()
	{
		HashMap<String, Bitmap> arrData = ((GameActivityScene5) getContext()).arrData;
		// The key is the full type, so grey and coloured versions of the same turn are cached
		// separately.
		String key = String.valueOf(iType);
		Bitmap bitmap = arrData.get(key);
		if (bitmap == null) {
			int base = getBase(iType);
			boolean bGrey = iType > 1000;
			int resId;
			switch (base) {
			case 501: resId = bGrey ? R.drawable.a501g : R.drawable.a501; break;
			case 503: resId = bGrey ? R.drawable.a503g : R.drawable.a503; break;
			case 507: resId = bGrey ? R.drawable.a507g : R.drawable.a507; break;
			case 511: resId = bGrey ? R.drawable.a511g : R.drawable.a511; break;
			default: resId = bGrey ? R.drawable.a512g : R.drawable.a512; break;
			}
			// Example: type 505 has base 503, so the a503 image is turned two quarters.
			bitmap = turnBitmap(resId, false, iType % 1000 - base);
			arrData.put(key, bitmap);
		}
		return bitmap;
	}

	/** 顺时针转 90 度，换成同一形状的下一个类型：501↔502，503→…→506→503，507→…→510→507，511 不变，512→…→515→512 */
	public void rotate()
	{
		int base = getBase(iType);
		// Examples: 506 has base 503 and count 4, so 503 + (3 + 1) % 4 wraps back to 503. 502
		// gives 501 + (1 + 1) % 2 = 501.
		setType(base + (iType - base + 1) % getCount(base));
		setImageBitmap(getBitmap());
	}

	/**
	 * 水流过这个水管：按水流进来的一边转好水流帧，依次播放。
	 * before 是水流进来的那个水管：上面 id-8，下面 id+8，右边 id+1，其余（左边的格子、入口水管 -1、
	 * 出口水管前的格子 7）都当作从左边流进来。
	 */
	public void Flow(int type, int id, int before)
	{
		int side = LEFT;
		if (before == id - 8) {
			side = UP;
		} else if (before == id + 8) {
			side = DOWN;
		} else if (before == id + 1) {
			side = RIGHT;
		}
		int base = getBase(type);
		// open holds the piece's real openings. For 508 that is UP|DOWN|LEFT turned once, which
		// gives UP|RIGHT|LEFT.
		int open = turn(getBaseOpen(base), type - base);
		// 每组水流帧画的是水从某一边流进第一个类型，三通另有一组是水从横管的一头流进来
		int[][] frames;
		int[] entry;
		switch (base) {
		case 501:
			frames = new int[][] { { R.drawable.a501_11, R.drawable.a501_12, R.drawable.a501_13, R.drawable.a501_14 } };
			entry = new int[] { UP };
			break;
		case 503:
			frames = new int[][] { { R.drawable.a503_11, R.drawable.a503_12, R.drawable.a503_13, R.drawable.a503_14 } };
			entry = new int[] { LEFT };
			break;
		case 507:
			frames = new int[][] { { R.drawable.a507_11, R.drawable.a507_12, R.drawable.a507_13, R.drawable.a507_14 },
					{ R.drawable.a507_21, R.drawable.a507_22, R.drawable.a507_23, R.drawable.a507_24 } };
			entry = new int[] { LEFT, UP };
			break;
		case 511:
			frames = new int[][] { { R.drawable.a511_11, R.drawable.a511_12, R.drawable.a511_13, R.drawable.a511_14 } };
			entry = new int[] { UP };
			break;
		default:
			frames = new int[][] { { R.drawable.a512_11, R.drawable.a512_12, R.drawable.a512_13, R.drawable.a512_14 } };
			entry = new int[] { UP };
			break;
		}
		// 找出翻转和转动，使帧的管口与水管相同，进水的一边与 side 相同；找不到时按类型转动
		int iSet = 0;
		boolean bMirror = false;
		// If no combination matches side, the defaults remain: set 0, no mirror, and the type's
		// own turn.
		int n = type - base;
		search:
		for (int s = 0; s < frames.length; s++) {
			for (int m = 0; m < 2; m++) {
				for (int k = 0; k < 4; k++) {
					// Each frame set is tried unmirrored and then mirrored, at four turns each.
					// For a 503 piece fed from DOWN, the unmirrored set fails. Mirrored,
					// RIGHT|DOWN turned once gives LEFT|DOWN and the RIGHT inlet becomes DOWN, so
					// the result is mirror with k = 1.
					int o = m == 1 ? mirror(getBaseOpen(base)) : getBaseOpen(base);
					int e = m == 1 ? mirror(entry[s]) : entry[s];
					if (turn(o, k) == open && turn(e, k) == side) {
						iSet = s;
						bMirror = m == 1;
						n = k;
						break search;
					}
				}
			}
		}
		AnimationDrawable anim = new AnimationDrawable();
		for (int resId : frames[iSet]) {
			// Each frame lasts 30 ms, so one pass takes about 120 ms. These frames are decoded and
			// transformed on every call, not cached as getBitmap's are.
			anim.addFrame(new BitmapDrawable(getResources(), turnBitmap(resId, bMirror, n)), 30);
		}
		// After a one-shot pass, the last frame stays on screen.
		anim.setOneShot(true);
		setImageDrawable(anim);
		anim.start();
	}
}
