/*
 * Draws a help overlay: the whole view is dimmed with half-transparent black except for one
 * rectangle per recognised entry in arrData (5, 11 or 21). The help bitmap is then drawn over each
 * uncut rectangle, with the help string centred below the middle. The rectangle positions are
 * fixed in the constructor from the display metrics, offsets inside a 400 by 200 dp box centred on
 * the screen. Changing arrData changes which highlights appear on the next draw.
 */
package cn.garrevio.game.plumber3;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Region;
import android.graphics.Typeface;
import android.util.DisplayMetrics;
import android.view.View;

import java.util.ArrayList;

public class HelpView extends View 
{
	Paint mPaint;
	Context mContext;
	DisplayMetrics dm;
	Bitmap bmHelp;
	int help1X, help1Y, help2X, help2Y, help3X, help3Y; 
	
	public ArrayList<Integer> arrData;//帮助模块的管道类型
	
	public HelpView(Context context, DisplayMetrics dm) 
	{
		super(context);
		mContext = context;
		mPaint = new Paint();
		mPaint.setColor(Color.WHITE);
		mPaint.setTextSize(30);
		mPaint.setTextAlign(Paint.Align.CENTER);
		mPaint.setTypeface(Typeface.SERIF);
		this.dm = dm;
		bmHelp = BitmapFactory.decodeResource(getResources(), R.drawable.help);
		// Example at 800 px wide and density 1.5: (800 - 600) / 2 = 100 plus 245 * 1.5 = 367.5
		// gives help1X = 467.
		help1X = (int) ((dm.widthPixels - 400 * dm.density) / 2 + 245 * dm.density);
		help1Y = (int) ((dm.heightPixels - 200 * dm.density) / 2 - 5 * dm.density);
		help2X = (int) ((dm.widthPixels - 400 * dm.density) / 2 + 145 * dm.density);
		help2Y = (int) ((dm.heightPixels - 200 * dm.density) / 2 + 45 * dm.density);
		help3X = (int) ((dm.widthPixels - 400 * dm.density) / 2 + 245 * dm.density);
		help3Y = (int) ((dm.heightPixels - 200 * dm.density) / 2 + 95 * dm.density);
		arrData = new ArrayList<Integer>();
		arrData.add(5);
		arrData.add(11);
		arrData.add(21);
	}

	@Override
	protected void onDraw(Canvas canvas) 
	{
		super.onDraw(canvas);
		// The DIFFERENCE clips cut holes only for the dim fill; restore removes them before the
		// bitmaps and text are drawn.
		canvas.save();
		for (int i : arrData)
		{
			if (i == 5)
				canvas.clipRect(new Rect(help1X, help1Y, help1X + bmHelp.getWidth(), help1Y + bmHelp.getHeight()), Region.Op.DIFFERENCE);
			else if (i == 11)
				canvas.clipRect(new Rect(help2X, help2Y, help2X + bmHelp.getWidth(), help2Y + bmHelp.getHeight()), Region.Op.DIFFERENCE);
			else if (i == 21)
				canvas.clipRect(new Rect(help3X, help3Y, help3X + bmHelp.getWidth(), help3Y + bmHelp.getHeight()), Region.Op.DIFFERENCE);
		}
		canvas.drawColor(Color.argb(127, 0, 0, 0));
		canvas.restore();
		for (int i : arrData)
		{
			if (i == 5)
				canvas.drawBitmap(bmHelp, help1X, help1Y, null);
			else if (i == 11)
				canvas.drawBitmap(bmHelp, help2X, help2Y, null);
			else if (i == 21)
				canvas.drawBitmap(bmHelp, help3X, help3Y, null);
		}
		// With Align.CENTER, x is the text's centre; y is the baseline, 100 dp below screen
		// centre.
		canvas.drawText(mContext.getResources().getString(R.string.help), dm.widthPixels / 2, dm.heightPixels / 2 + 100 * dm.density, mPaint);
	}
}
