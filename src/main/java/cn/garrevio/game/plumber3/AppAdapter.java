/*
 * Supplies one page of menu entries to a list or grid view: the constructor copies up to
 * APP_PAGE_SIZE maps out of the full list, and getView turns each map into an icon button and a
 * label. The layout and the label colour depend on the application's current scene. A click on an
 * icon is passed to the hosting MenuActivity.
 */
package cn.garrevio.game.plumber3;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class AppAdapter extends BaseAdapter {
	
	/**
	 * Entries per page, so page n covers indexes n*16 to n*16+15 of the full list.
	 */
	public static final int APP_PAGE_SIZE = 16;
	private Context mContext;
	private List<HashMap<String, Object>> mList;
	private PlumberApp app;
	
	public AppAdapter(Context context, List<HashMap<String, Object>> appList, int page){
		mContext = context;
		app = (PlumberApp) context.getApplicationContext();
		mList = new ArrayList<HashMap<String, Object>>();
		
		// page counts from zero. For page 2 of a 40-entry list, size is 32 and rest is 48, so the
		// loop copies indexes 32 to 39 and the page holds 8 entries.
		int size = page * APP_PAGE_SIZE;
		int rest = size + APP_PAGE_SIZE;
		for (int i = size; i < appList.size() && i < rest; i++) {
			mList.add(appList.get(i));
		}
	}
	
	@Override
	public int getCount() {
		return mList.size();
	}

	@Override
	public Object getItem(int position) {
		return mList.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		AppItem appItem;
		HashMap<String, Object> appInfo = mList.get(position);
		// A fresh view takes its layout from the current scene and keeps its two widgets in an
		// AppItem tag, so recycled views skip the findViewById lookups.
		if (convertView == null) {
			int resId = R.layout.menuitem;
			if(app.iCurScene == 3){
				resId = R.layout.menuitem_3;
			}
			convertView = LayoutInflater.from(mContext).inflate(resId, null);
			// Scene 5 replaces the view just inflated with the menuitem_5 layout.
			if(app.iCurScene == 5){
				convertView = LayoutInflater.from(mContext).inflate(R.layout.menuitem_5, null);
			}
			appItem = new AppItem();
			appItem.mAppIcon = (ImageButton)convertView.findViewById(R.id.ivMenuItem);
			appItem.mAppName = (TextView)convertView.findViewById(R.id.tvMenuItem);
			convertView.setTag(appItem);
		} else {
			appItem = (AppItem)convertView.getTag();
		}
		
		// The "ivMenuItem" value must print as a decimal resource id, or parseInt throws
		// NumberFormatException.
		appItem.mAppIcon.setBackgroundResource(Integer.parseInt(appInfo.get("ivMenuItem").toString()));
		// The click passes the icon's parent row, not the icon itself, and casts the context, so
		// the adapter only works inside a MenuActivity.
		appItem.mAppIcon.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				((MenuActivity)mContext).clickItem(v.getParent());
			}
		});
		appItem.mAppName.setText(String.valueOf(appInfo.get("tvMenuItem")));
		// Only scene 2 dims the label to translucent black; the other scenes keep the layout's
		// colour.
		if(app.getiCurScene() == 2){
			appItem.mAppName.setTextColor(Color.argb(150, 0, 0, 0));
		}
		return convertView;
	}
	
	class AppItem {
		ImageButton mAppIcon;
		TextView mAppName;
	}

}
