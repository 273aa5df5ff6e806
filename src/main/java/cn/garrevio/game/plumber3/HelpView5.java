/*
 * Darkens the whole screen except the rectangles picked for levels 1, 2 and 6 of the fifth scene,
 * and writes that level's help lines above the grid. The constructor fills arrRect and arrText
 * once from the level, and onDraw only reads them. Any other level gets a plain dimmed screen with
 * no text.
 */
package cn.garrevio.game.plumber3;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Region;
import android.util.DisplayMetrics;
import android.view.View;

import java.util.ArrayList;

/**
 * 第五场景的帮助遮罩（第 1、2、6 关）。屏幕变暗，只留出该关教学要用的地方，并在格子区上方写出说明。
 * 位置按居中的 400 x 200 dp 格子区计算，与 GameActivityScene5 相同。
 */
public class HelpView5 extends View 
{
	Paint mPaint;
	DisplayMetrics dm;
	ArrayList<Rect> arrRect;	// 不遮蔽的地方
	ArrayList<String> arrText;	// 说明文字
	int posX, posY;				// 格子区左上角

	public HelpView5(Context context, DisplayMetrics dm, int level) 
	{
		super(context);
		this.dm = dm;
		mPaint = new Paint();
		mPaint.setColor(Color.WHITE);
		mPaint.setTextSize(18 * dm.density);
		mPaint.setTextAlign(Paint.Align.CENTER);
		mPaint.setAntiAlias(true);
		// Centring example: at 800 px wide and density 1, posX = (800 - 400) / 2 = 200. The grid
		// is eight 50 dp columns, so it is 400 dp wide.
		posX = (int) ((dm.widthPixels - 400 * dm.density) / 2);
		posY = (int) ((dm.heightPixels - 200 * dm.density) / 2);
		arrRect = new ArrayList<Rect>();
		arrText = new ArrayList<String>();
		if (level == 1) 
		{
			// 509 放进 11 格，512 放进 19 格；传送带上的水管停在屏幕中线左边
			addCell(11);
			addCell(19);
			arrRect.add(new Rect((int) (dm.widthPixels / 2 - 50 * dm.density), posY + dp(210), dm.widthPixels / 2, posY + dp(260)));
			addText(R.string.help5_1, R.string.help5_2, R.string.help5_3);
		} 
		else if (level == 2) 
		{
			// 传送带和右边的机器（连同血条）
			arrRect.add(new Rect(0, posY + dp(210), dm.widthPixels, posY + dp(260)));
			arrRect.add(new Rect(posX + dp(407), posY + dp(90), dm.widthPixels, posY + dp(170)));
			addText(R.string.help5_4, R.string.help5_5);
		} 
		else if (level == 6) 
		{
			// 第 6 关的两个障碍格
			addCell(18);
			addCell(24);
			addText(R.string.help5_6, R.string.help5_7);
		}
	}

	private int dp(int v) 
	{
		return (int) (v * dm.density);
	}

	private void addCell(int index) 
	{
		// Cells are numbered row by row, eight to a row. Cell 19 is column 3, row 2, so its box
		// starts 150 dp right of and 100 dp below the grid corner.
		int x = posX + dp(index % 8 * 50);
		int y = posY + dp(index / 8 * 50);
		arrRect.add(new Rect(x, y, x + dp(50), y + dp(50)));
	}

	private void addText(int... ids) 
	{
		for (int id : ids) {
			arrText.add(getResources().getString(id));
		}
	}

	@Override
	protected void onDraw(Canvas canvas) 
	{
		super.onDraw(canvas);
		canvas.save();
		for (Rect r : arrRect) {
			// Each DIFFERENCE clip cuts one rectangle out of the drawable area, so drawColor
			// leaves those holes undimmed. save/restore keeps the clip from affecting the text
			// drawn after it.
			canvas.clipRect(r, Region.Op.DIFFERENCE);
		}
		canvas.drawColor(Color.argb(127, 0, 0, 0));
		canvas.restore();
		// 文字一行 24 dp，最后一行在格子区上方 10 dp
		for (int i = 0; i < arrText.size(); i++) {
			// The y value is the baseline. With three lines at density 1 they sit at posY - 58,
			// posY - 34 and posY - 10, each centred on the screen by Align.CENTER.
			canvas.drawText(arrText.get(i), dm.widthPixels / 2, posY - dp(10) - (arrText.size() - 1 - i) * dp(24), mPaint);
		}
	}
}
