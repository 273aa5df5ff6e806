/*
 * Feeds a grid with one MyImageView per entry in levelImages, passing each int as the view's
 * iStat. getView builds a new view on every call and does not reuse convertView. getItem returns
 * the position itself.
 */
package cn.garrevio.game.plumber3;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ImageView;

public class MyGridViewAdapter extends BaseAdapter {
	private Context context;
	private int[] levelImages;
	public MyGridViewAdapter(Context context, int[] levelImages) {
		this.context = context;
		this.levelImages = levelImages;
	}

	@Override
	public int getCount() {
		return levelImages.length;
	}

	@Override
	public Object getItem(int position) {
		return position;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		MyImageView iv = new MyImageView(context, levelImages[position]);
		iv.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.WRAP_CONTENT, AbsListView.LayoutParams.WRAP_CONTENT));	
		iv.setScaleType(ImageView.ScaleType.FIT_XY);
		return iv;
	}

}
