/*
 * Shows the level-select screen for the scene held in PlumberApp. It counts levels from string
 * resources named scene{n}_level{k} and finds the highest cleared level from the keys saved in the
 * "score" preferences. It then picks an icon for each level from its saved score and lays the
 * levels out as 4-column GridView pages of 16 inside MenuScrollLayout, adding one dot image per
 * page. mItemSelected moves the highlighted dot and stores the page in PlumberApp. clickItem
 * starts the scene's game activity, but for level 6 in scenes 1 and 5 it first opens PayDialog
 * while the stored flag is false, and mHandler starts the game when the dialog's message arrives.
 */
package cn.garrevio.game.plumber3;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.KeyEvent;
import android.view.ViewParent;
import android.view.Window;
import android.view.WindowManager;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.garrevio.game.plumber3.pay.PayDialog;

import java.util.ArrayList;
import java.util.HashMap;

public class MenuActivity extends Activity {

	private MenuScrollLayout mScrollLayout;
	private LinearLayout llMenuDian;
	private DisplayMetrics dm;	
	
	private int iMaxLevel = 0; //有效的关卡个数	
	/**
	 * Stays 0 when no matching score key exists, which leaves only level 1 playable.
	 */
	private int iOkLevel = 0;	//最大通关关卡 
	private int iScene;
	private static final float APP_PAGE_SIZE = 16.0f;
	private int iPaddingLeft;
	private int iPaddingRight;
	private int iPaddingTop;
	/**
	 * Score thresholds for the second and third icon, set per scene in onCreate.
	 */
	private int iXing2, iXing3;
	private static final String TAG = "MenuScrollLayout";
	private SharedPreferences spQueryData;
	
	private int iCurPosition;
	private Intent intent2;
	protected static final int PLAYMORE = 120001;
	protected static final int PLAYMORE2 = 120002;

    private SharedPreferences spf2 ;
    private SharedPreferences spf ;
    private SharedPreferences.Editor editor2;
    private SharedPreferences.Editor editor;	
    private boolean jihuo2 ;
    private boolean jihuo ;
	/**
	 * Both cases launch intent2, so a message must only arrive after clickItem has set it. Each
	 * case saves the flag to its own preferences file before leaving, so the gate stays open on
	 * later visits.
	 */
	private Handler mHandler = new Handler(){
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case PLAYMORE:
				jihuo = true;
				editor.putBoolean("jihuo", jihuo);
		        editor.commit();
				startActivity(intent2);
				finish();
				break;
			case PLAYMORE2:
				jihuo2 = true;
				editor2.putBoolean("jihuo", jihuo2);
		        editor2.commit();				
				startActivity(intent2);
				finish();
				break;				
			}
		}		
	};	
	
	private PayDialog payDialog;
	private PlumberApp app;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// The flag read from "data2" gates level 6 of scene 1 and the one from "data" gates level
		// 6 of scene 5.
		spf2 = getSharedPreferences("data2", MODE_PRIVATE);
		spf = getSharedPreferences("data", MODE_PRIVATE);
		editor2 = spf2.edit();
	    editor = spf.edit();
	    jihuo2 = spf2.getBoolean("jihuo", false);
	    jihuo = spf.getBoolean("jihuo", false);
		try {   
			
			requestWindowFeature(Window.FEATURE_NO_TITLE);//设置无标题  
			//设置全屏
			getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,WindowManager.LayoutParams.FLAG_FULLSCREEN);
			
			app = (PlumberApp)getApplication();
			setContentView(R.layout.menu);
			iScene = ((PlumberApp)getApplicationContext()).getiCurScene();
					
			llMenuDian = (LinearLayout) findViewById(R.id.menuDianLayout);
			spQueryData = getSharedPreferences("score", MODE_PRIVATE);
			
			//读取最大有效的关卡数字
			while (getResources().getIdentifier("scene" + iScene + "_level" + (iMaxLevel + 1), "string", getPackageName()) != 0) {
				iMaxLevel++;
			}
			
			dm = getApplicationContext().getResources().getDisplayMetrics();
			// Centres a 350dp-wide grid. The right padding below is 40dp smaller than the left.
			iPaddingLeft = (int)((dm.widthPixels - 350 * dm.density) / 2); //GridView   左padding
			iPaddingTop = (int)((dm.heightPixels- 220 * dm.density) / 2); 	//GridView   上padding
			iPaddingRight = (int)((dm.widthPixels - 350 * dm.density) / 2 - 40 * dm.density);  //GridView   右padding
			mScrollLayout = (MenuScrollLayout) findViewById(R.id.menuScrollLayout);
			mScrollLayout.setOnItemSelectedListener(mItemSelected);

			if (iScene == 4) {
				findViewById(R.id.rlMenu).setBackgroundResource(R.drawable.bg_game_4);
				findViewById(R.id.ivBgDian).setBackgroundResource(R.drawable.bg_dian_scene2);			
				iXing2 = 2700;
				iXing3 = 5400;
			} else {
				iXing2 = 1750;
				iXing3 = 3500;
				
				
				if (iScene == 3) {
					iPaddingTop = (int)(iPaddingTop - (6 * dm.density));
					findViewById(R.id.rlMenu).setBackgroundResource(R.drawable.bg_menu_3);
					findViewById(R.id.ivBgDian).setBackgroundResource(R.drawable.bg_dian_scene2);					
				} else if (iScene == 2) {
					findViewById(R.id.rlMenu).setBackgroundResource(R.drawable.bg_menu_2);
					findViewById(R.id.ivBgDian).setBackgroundResource(R.drawable.bg_dian_scene2);					
				} else if (iScene == 5) {
					findViewById(R.id.rlMenu).setBackgroundResource(R.drawable.bg_menu_5);
					findViewById(R.id.ivBgDian).setBackgroundResource(R.drawable.bg_dian_scene2);			
				}else {
					findViewById(R.id.ivBgDian).setBackgroundResource(R.drawable.bg_dian_scene1);
				}
			}
			// Restores the page last reported to mItemSelected, so coming back reopens the same
			// page.
			iCurPosition = ((PlumberApp)getApplication()).getPageLevel(); 
			// Must run before the next line, because the dot ImageViews it looks up by page index
			// are created in initViews.
			initViews();
			((ImageView) llMenuDian.findViewById(iCurPosition)).setImageResource(R.drawable.scene_dian_2);
			mScrollLayout.setCurScreen(iCurPosition);
			
		} catch (Exception e) {
			Intent intent = new Intent(this, MainActivity.class);
			startActivity(intent);
			finish();
		}
	}
	
	public void initViews() {
		//筛选最大的通关关卡
		for (String k : spQueryData.getAll().keySet()) {
			if (k != null) {
				// Scene 1 keys are bare level numbers, such as "7". Other scenes use
				// "scene-level", where the first character is the scene and the text from index 2
				// is the level, so "3-12" counts as level 12 of scene 3.
				if (((iScene >= 2 && k.indexOf("-") != -1 && iScene == Integer.parseInt(k.substring(0, 1))) || (iScene == 1 && k.indexOf("-") == -1)) 
						&& (iScene >= 2 ? Integer.parseInt(k.substring(2)) : Integer.parseInt(k)) > iOkLevel) {
					iOkLevel = iScene >= 2 ? Integer.parseInt(k.substring(2)) : Integer.parseInt(k);
				}
			}			
		}
		if (iScene == 3) {
			// Shows one full page beyond the page that holds the next playable level. For example,
			// iOkLevel 20 gives (20/16 + 2) * 16 = 48 levels, which is 3 pages.
			iMaxLevel = (iOkLevel / AppAdapter.APP_PAGE_SIZE + 2) * AppAdapter.APP_PAGE_SIZE;
		}
		if (iScene == 5) {
			// Scene 5 takes its unlock point from PlumberApp instead of the saved scores.
			// Subtracting 1 makes getScene5Level() the last playable level.
			iOkLevel = app.getScene5Level();
			iOkLevel--;
		}
				
		ArrayList<HashMap<String, Object>> arrlMenu = new ArrayList<HashMap<String, Object>>();
		for (int i = 1; i < iMaxLevel+1; i++) {
			HashMap<String, Object> map = new HashMap<String, Object>();
			// Cleared levels plus the next one are playable. With iOkLevel 5, levels 1 to 6 show
			// their number, and from level 7 on the tile is locked with empty text, which
			// clickItem treats as not clickable.
			if (i <= iOkLevel + 1) {
				/****根据历史分数加载到规定的X******/				
				int iScore = spQueryData.getInt((iScene == 1 ? String.valueOf(i) : (iScene + "-" + i)), 0);			

				// A score of 0 or no saved score falls through to the menu0 icon. In scene 1, a
				// score of 2000 is at least 1750 and below 3500, so it gets menu2.
				if (iScore > 0 && iScore < iXing2){
					map.put("ivMenuItem", (iScene == 1 ? R.drawable.menu1 : (iScene == 2 ? R.drawable.menu1_2 : (iScene == 3 ? R.drawable.menu1_3_1 : (iScene == 5 ? R.drawable.menu5_1 : R.drawable.menu1_4_1)))));
				} else if (iScore >= iXing2 && iScore < iXing3) {
					map.put("ivMenuItem", (iScene == 1 ? R.drawable.menu2 : (iScene == 2 ? R.drawable.menu2_2 : (iScene == 3 ? R.drawable.menu2_3_1 : (iScene == 5 ? R.drawable.menu5_2 : R.drawable.menu2_4_1)))));
				} else if (iScore >= iXing3) {
					map.put("ivMenuItem", (iScene == 1 ? R.drawable.menu3 : (iScene == 2 ? R.drawable.menu3_2 : (iScene == 3 ? R.drawable.menu3_3_1 : (iScene == 5 ? R.drawable.menu5_3 : R.drawable.menu3_4_1)))));
				}else {
					map.put("ivMenuItem", (iScene == 1 ? R.drawable.menu0 : (iScene == 2 ? R.drawable.menu0_2 : (iScene == 3 ? R.drawable.menu0_3_1 : (iScene == 5 ? R.drawable.menu5_0 : R.drawable.menu0_4_1)))));
				}
				map.put("tvMenuItem", String.valueOf(i));
			}else {
				map.put("ivMenuItem", iScene == 1 ? R.drawable.menu4 : (iScene == 2 ? R.drawable.menu4_2 : (iScene == 3 ? R.drawable.menu4_3_1 : (iScene == 5 ? R.drawable.menu4_5_1 : R.drawable.menu4_4_1))));
				map.put("tvMenuItem", "");
			}
			arrlMenu.add(map);
		}		
		
		// The float page size forces float division. For example, 40 levels give ceil(2.5) = 3
		// pages.
		int PageCount = (int)Math.ceil(arrlMenu.size() / APP_PAGE_SIZE);
		Log.e(TAG, "size:" + arrlMenu.size() + " page:" + PageCount);
		for (int i = 0; i < PageCount; i++) {
			GridView appPage = new GridView(this);			
			appPage.setSelector(new ColorDrawable(Color.TRANSPARENT));
			// Each adapter gets the whole list together with its page index.
			appPage.setAdapter(new AppAdapter(this, arrlMenu, i));
			appPage.setNumColumns(4);
			appPage.setColumnWidth(70);
			appPage.setPadding(iPaddingLeft, iPaddingTop, iPaddingRight, 0);
			appPage.setBackgroundResource(R.drawable.gvbg);
			mScrollLayout.addView(appPage);	
			
			
			ImageView ivDian = new ImageView(this);
			ivDian.setImageResource(R.drawable.scene_dian_1);
			// The dot's id is its page index, which lets onCreate and mItemSelected find the dot
			// with findViewById(position).
			ivDian.setId(i);
			ivDian.setPadding(6, 3, 6, 0);
			llMenuDian.addView(ivDian);
		}
	}
	private OnItemSelectedListener mItemSelected = new OnItemSelectedListener() {

		@Override
		public void onItemSelected(int position) {
			Log.v("onItemSelected", String.valueOf(position));
			
			((PlumberApp) getApplicationContext()).setPageLevel(position);
			if (iCurPosition != position) {
				//当前坐标
				((ImageView) findViewById(iCurPosition)).setImageResource(R.drawable.scene_dian_1);
				iCurPosition = position;
				((ImageView) findViewById(iCurPosition)).setImageResource(R.drawable.scene_dian_2);
			}
		}		
	};
		
	/**
	 * Expects the tile's RelativeLayout, whose second child is the level-number TextView.
	 */
	public void clickItem(ViewParent viewParent) {
		RelativeLayout rLayout = (RelativeLayout) viewParent;
		TextView rText = (TextView)rLayout.getChildAt(1);
		if (!"".equals(rText.getText())) {
			// Kept in a field so that mHandler can launch the same game after the pay dialog.
			intent2 = new Intent(this, (iScene == 3 ? GameActivityScene3.class : (iScene == 4 ? GameActivityXmas.class : (iScene == 5 ? GameActivityScene5.class : GameActivity.class))));
			int level = Integer.parseInt(String.valueOf(rText.getText()));
			
			((PlumberApp)getApplicationContext()).setiCurLevel(level);
			// Level 6 of scene 1 or scene 5 waits for PayDialog while its flag is false. All other
			// levels start at once.
			if(level == 6 && !jihuo2 && iScene == 1){
				payDialog=new PayDialog(this, mHandler, PLAYMORE2, 125002, 400, 1);
			}else if(level == 6 && !jihuo && iScene == 5){
				payDialog=new PayDialog(this, mHandler, PLAYMORE, 125002, 400, 1);
			}else{
				startActivity(intent2);
				finish();
			}
			
		}		
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back returns to the scene chooser rather than the previous activity.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			Intent intent = new Intent(this, SceneActivity.class);
			startActivity(intent);
			finish();
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}
}
