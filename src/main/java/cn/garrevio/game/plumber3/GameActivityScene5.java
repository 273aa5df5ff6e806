/*
 * Runs one level of a pipe-laying puzzle on a 4-row, 8-column grid whose cells are numbered col +
 * row * 8. Water enters from the left on row iPosition and leaves beside cell 7. A background
 * thread asks for new pieces and mRunnable moves them along a conveyor. The player drags pieces
 * onto empty cells or onto the machine zone to discard them, and taps placed pieces to rotate
 * them. After each placement or rotation, check() walks the pipes through findPath and canInto; on
 * success, success() gives each piece a flow step that the MAG_FLOW messages animate before saving
 * the score and opening the result screen. Touch handling, handler branches and mRunnable all
 * share the same fields, and onResume acts on the static iIntoState.
 */
package cn.garrevio.game.plumber3;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.graphics.drawable.AnimationDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.TranslateAnimation;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.garrevio.game.plumber3.dialog.StoreDialog;
import cn.garrevio.game.plumber3.pay.PayDialog;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Random;

public class GameActivityScene5 extends Activity 
{
	/**
	 * Handled in handleMessage as a completed purchase: arg2 selects the new refresh count, and
	 * any open store dialog is cancelled.
	 */
	private final int MSG_BUY_SOMETHING = 100001;	// 商店

	public static final int INTO_STATE_LEVEL = 0;  	//转到关卡
	public static final int INTO_STATE_REPLAY = 3;  	//重玩当前关卡
	public static final int INTO_STATE_NEXTLEVEL = 1;  //转到下一关
	public static final int INTO_STATE_BACKLEVLE = 2;  //返回主菜单
	/**
	 * Static, so it is shared across instances and can be set without a reference to this
	 * activity; onResume reads it and resets it to INTO_STATE_LEVEL after acting on it.
	 */
	public static int iIntoState;
	
	/**
	 * Cell size in dp. Every pixel position multiplies by dm.density, so a cell is 100 px wide at
	 * density 2.
	 */
	private static final int ITEM_W = 50;		// 自然包的宽度
	private static final int ITEM_H = 50;		// 自然包的高度
	/**
	 * With 8 columns, cell id = col + row * 8, giving ids 0 to 31. The left neighbour is id - 1
	 * and the cell above is id - 8; findPath and findiFlow rely on this arithmetic.
	 */
	private static final int ITEM_ROW = 4;	// 地图的行数
	private static final int ITEM_COL = 8;	// 地图的列数
	
	/**
	 * Handler message codes; each one selects a branch of handler.handleMessage.
	 */
	private static final int NEW_IMG = 1;		
	private static final int NEW_INTO_OUT_IMG = 2;	
	
	private static final int MAG_WAIT = 100;
	private static final int MAG_PROCESS = 101;
	private static final int MAG_FLOW = 102;
	private static final int MAG_BLOOD_SETMAX = 104;
	private static final int MAG_BLOOD = 103;
	private static final int MAG_TIME = 105;
	private static final int MAG_HELP2 = 106;
	
	/**
	 * Handled by restarting the current level through refresh(1).
	 */
	private static final int TAG_BTN_RESTART = 200003;
	/**
	 * Reply code handed to PayDialog in guanQia; the handler branch for it unlocks further levels
	 * and loads the next one.
	 */
	protected static final int PLAYMORE = 120001;
	 /**
	  * Handled by opening MenuActivity and closing this screen.
	  */
	 private static final  int PAYCANCLE= 20000;
	
	/**
	 * Pixel offset of the grid's top-left corner, which centres a 400 x 200 dp area. For example,
	 * a 1280 px wide screen at density 2 gives (1280 - 800) / 2 = 240.
	 */
	private	int posItemX;
	private	int posItemY;
	/**
	 * Counts pieces spawned on levels 1 and 2 since the last initMap, so NEW_IMG can script the
	 * first two pieces.
	 */
	private int iShu;

	/**
	 * When false, conveyor pieces cannot be picked up on level 1. The tutorial clears it while it
	 * waits for a tap on the grid.
	 */
	private boolean bkeyituodong = true;
	/**
	 * Set only by canInto when a walk reaches cell 7 with an opening toward the exit; check()
	 * clears it before each walk.
	 */
	private boolean bLianTongCheShuGou = false;		//水管依次连接时能否使过关	
	private int iLevel;							//当前关卡的等级
	/**
	 * Parallel arrays parsed from the level string. Position[i] is a fixed cell id and Type[i] its
	 * piece; value 11 builds an obstacle image instead of a pipe. Both are null when the level
	 * string has no fixed part.
	 */
	private int[] Position=null;				//位置
	private int[] Type=null;					//水管类型
	public HashMap<String, Bitmap> arrData;// 存放当前动画的背景图片
	/**
	 * Top-left pixel of each grid cell, indexed by cell id and filled in initMap from
	 * getPointWithIndex.
	 */
	public Point[] arrPipes = new Point[32];// 记录水管的位置
	public Point[] arrPipes1 = new Point[32];
	private int iScore;
	/**
	 * Grid row where the water enters from the left; its first cell is iPosition * 8.
	 */
	private int iPosition;
	/**
	 * Scratch value for the left margin mRunnable computes for each queue piece.
	 */
	int iLeft = 0;
	/**
	 * Next flow step for MAG_FLOW to animate. It is reset to 0 for every new level.
	 */
	private int iFlow = 0;
	/**
	 * Grid cell under the finger at ACTION_DOWN, 100 for the machine zone, or -1.
	 */
	private int iSelectIndex = -1;
	/**
	 * Conveyor slot under the finger at ACTION_DOWN, or -1; drags only happen when it is valid.
	 */
	private int iSelectIndex1 = -1;
	/**
	 * Id of the piece being dragged, which is also its index in newImg.
	 */
	private int iIndex = -1;
	private boolean bFirst; //第一关判断
	private boolean bDown = false;  //长按后是否能移动
	/**
	 * Seconds counted by MAG_TIME; saveScore turns it into the score.
	 */
	private int iTime;      //时间
	/**
	 * True while the window lacks focus. It stops spawning, the timer, the bar countdown and the
	 * flow.
	 */
	private boolean bHome;  //是否返回主菜单
	/**
	 * Set false in onDestroy so that pending MAG_FLOW and MAG_BLOOD messages do nothing.
	 */
	private boolean bBackLevel;//把Home键MODE和游戏结束及游戏暂停键分开
	/**
	 * True while the bar countdown is idle and may be started. A running MAG_BLOOD chain stops on
	 * its next tick once it sees true.
	 */
	private boolean bBlood;//判断机器是否需要爆炸
	public boolean bOver = false;//gameover
	/**
	 * True while a countdown runs, so mRunnable refills the bar once when the queue drops below
	 * seven.
	 */
	private boolean bSetBarMax;//机器血条回升
	/**
	 * True when a piece dropped on the machine zone can be discarded.
	 */
	private boolean bMachineReady; //是否开始流水
	/**
	 * True until mRunnable is first posted, so only one mRunnable loop ever exists.
	 */
	private boolean bmThread;//机器是否可以向前移动
	/**
	 * Gates both the conveyor motion in mRunnable and the spawning in NEW_IMG.
	 */
	private boolean bmThreadRun;//机器是否可以向前移动
	/**
	 * Set when the bar reaches zero, so the next MAG_BLOOD tick ends the game instead of replaying
	 * the explosion.
	 */
	private boolean bjiqibaozha;//机器是否爆炸
	/**
	 * Persisted as "jihuo" in the "data" preferences. While it is false, moving on from level 5
	 * goes through guanQia.
	 */
	private boolean jihuo;//关卡激活

	//传递类型
	private ArrayList<ItemImgView> newImg;         //图片队列
	/**
	 * Holds the floating drag copy, which is always read at index 0 and cleared on ACTION_UP.
	 */
	private ArrayList<ItemImgView> arrTuoDongImg;  //长按将要移动的图片
	/**
	 * Everything on or beside the grid, each piece keyed by its cell id: entry pipes -2 and -1,
	 * exit pipes 32 and 33, fixed pieces, obstacles and placed pieces.
	 */
	private ArrayList<ItemImgView> arrUseImg;      //用过的图片队列
	/**
	 * Pieces reached by the last check(), always starting with the two entry pipes; success()
	 * turns it into the animated path.
	 */
	private ArrayList<ItemImgView> arrFlowWater;   //第一次查找通路时图片队列
	/**
	 * Current frontier while setiFlowid gives out flow steps; arrFlowWater2 collects the next
	 * frontier.
	 */
	private ArrayList<ItemImgView> arrFlowWater1;  //第二次查找通路时图片队列
	private ArrayList<ItemImgView> arrFlowWater2;  //记录第一次通路时图片队列
	/**
	 * Overlay images (type + 1000) stacked on the entry, exit and fixed pieces.
	 */
	private ArrayList<ItemImgView> arrHuiImg;      //记录灰色路经时图片队列
	
	
	private Dialog dialog_pause;//暂停对话框
	private Thread thread;
	private ProgressBar pbar_blood;
	
	private RelativeLayout rel_help;//管道宫格遮罩层
	public RelativeLayout rl_Pipe;
	public RelativeLayout rl_chuansongdai;
	private ImageView img_chuansongdai1;//传送带1
	private ImageView img_chuansongdai2;//传送带2
	private AnimationDrawable animationDrawable;//机器动画
	private AnimationDrawable animationDrawable1;//机器动画
	private AnimationDrawable animationDrawableshou;//提示动画
	private RelativeLayout relLayout;
	private ImageView move_case;//移动时格子变灰
	/**
	 * Writes the "data" preferences (refCount, jihuo). saveData writes best scores to the "score"
	 * preferences.
	 */
	private SharedPreferences.Editor editor;
	private SharedPreferences.Editor saveData;
	
	private Random random;// 随机数
	public DisplayMetrics dm;
	
	private ImageView img_jiqi;
	private Button img_btn_Refresh;//刷新
	private TextView tv_Level;//关卡等级

	private PlumberApp app;
	private SharedPreferences queryData;
	private SharedPreferences spf;
	/**
	 * Remaining refreshes as text. "0" opens the store, "" means unlimited, and any other value is
	 * a count decremented on each use.
	 */
	private String refCount;
	private ImageButton ib_pause;//暂停
	private ImageView img_shou;//游戏的时候手
	private ImageView shou1;//游戏的时候手1
	private PayDialog payDialog;
	/**
	 * Display width in pixels. The belt animation uses it, and it is the right edge of the machine
	 * drop zone.
	 */
	private float fWindowWidth;
	/**
	 * Set by refresh(2) so the next initMap keeps the bar's level; initMap then clears it.
	 */
	private boolean refreshFlag;
	private StoreDialog storeDialog;
	@Override
	protected void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		refreshFlag = false;
		try{
			// Must be read before Change() builds the belt animations from it.
			fWindowWidth = getWindowManager().getDefaultDisplay().getWidth();//获取屏幕的宽度
			app = ((PlumberApp) getApplication());
			queryData = this.getSharedPreferences("score", Activity.MODE_PRIVATE);//分数
			saveData = queryData.edit(); // 获得存储空间的编辑器
			spf = this.getSharedPreferences("data", Activity.MODE_PRIVATE);//关卡
			editor = spf.edit(); // 获得存储空间的编辑器
			SoundPlayer.init(GameActivityScene5.this);
			arrData = new HashMap<String, Bitmap>();
			bBlood = true;
			bSetBarMax = false;
			bBackLevel=true;
			bHome=false;
			iTime=0;
			dm = getApplicationContext().getResources().getDisplayMetrics();
			// Offset that centres the 400 x 200 dp grid; see the field comment for a worked value.
			posItemX = (int) ((dm.widthPixels - 400 * dm.density) / 2.0f);	//包的坐标，方便以后定位，
			posItemY = (int) ((dm.heightPixels - 200* dm.density) / 2.0f);
			iLevel=((PlumberApp) getApplicationContext()).getiCurLevel();
			jihuo = spf.getBoolean("jihuo", false);// 查看是否激活，false是未激活
			rl_chuansongdai = (RelativeLayout) findViewById(R.id.rl_chuansongdai);	// 初始化即将显示的动画
			newImg = new ArrayList<ItemImgView>();
			arrTuoDongImg = new ArrayList<ItemImgView>();
			arrUseImg = new ArrayList<ItemImgView>();
			arrFlowWater=new ArrayList<ItemImgView>();
			arrFlowWater1=new ArrayList<ItemImgView>();
			arrFlowWater2=new ArrayList<ItemImgView>();
			arrHuiImg= new ArrayList<ItemImgView>();
			random=new Random();
			bmThread=true;
			bmThreadRun=true;
			setContentView(R.layout.game_5);
			relLayout = (RelativeLayout) findViewById(R.id.rlGame5);
			pbar_blood=(ProgressBar) findViewById(R.id.pbar_blood);
			img_chuansongdai1 = (ImageView) findViewById(R.id.img_chuansongdai1);//传送带静态初始化
			img_chuansongdai2 = (ImageView) findViewById(R.id.img_chuansongdai2);//传送带静态初始化
			img_jiqi = (ImageView) findViewById(R.id.img_jiqi);//机器初始化
			img_btn_Refresh = (Button) findViewById(R.id.img_btn_Refresh);
			// A first run with nothing stored starts with three refreshes.
			refCount = spf.getString("refCount", "3");	
			img_btn_Refresh.setText(refCount);
			ib_pause = (ImageButton) findViewById(R.id.ib_pause);		
			rel_help = (RelativeLayout) findViewById(R.id.rel_help);
			move_case = (ImageView) findViewById(R.id.move_case);
			img_shou = (ImageView) findViewById(R.id.img_shou);
			tv_Level = (TextView) findViewById(R.id.tv_Level);	
			img_btn_Refresh.setOnClickListener(mClick);
			ib_pause.setOnClickListener(mClick);
			// Change() starts the belt. initMap must come after the findViewById calls because it
			// touches img_jiqi, pbar_blood, rel_help and tv_Level.
			Change();
			initMap(); 	
			// Levels 1, 2 and 6 get a HelpView5 overlay. Level 1 also blocks dragging until the
			// conveyor reaches its tutorial stop.
			if(iLevel==1)//如果是第一关
			{
				bkeyituodong=false;
				rel_help.addView(new HelpView5(this, dm, iLevel));//遮蔽宫格
				bFirst=true;//第一关时第一个水管开始时不能移动	
			}
			else if(iLevel==6)
			{
				rel_help.addView(new HelpView5(this, dm, iLevel));
			}
			else if(iLevel==2)
			{
				rel_help.addView(new HelpView5(this, dm, iLevel));
			}
			
			// Spawner. Every 3 s, if fewer than seven pieces wait on the conveyor, it asks the
			// handler for a new one 200 ms later. The loop ends when onDestroy interrupts it,
			// printing a trace. On levels 1 and 2, NEW_IMG counts the pieces it makes in iShu to
			// select the scripted first pieces.
			thread = new Thread(){
				@Override
				public void run() {	
					while (true) 
					{
						try {					
							if(newImg.size()<7)//不超过七个流动水管
							{								
								handler.sendEmptyMessageDelayed(NEW_IMG, 200);
							}
							sleep(3000);
						} catch (InterruptedException e) {
							e.printStackTrace();
							return;
						}
					}

				}
			};
			thread.start();
			// The machine is marked ready at once; its idle animation starts with MAG_WAIT 100 ms
			// later.
			bMachineReady = true; // 是否可以挂管
			iIntoState = INTO_STATE_LEVEL;
			handler.sendEmptyMessageDelayed(MAG_WAIT, 100);// 100毫秒后机器进入等待状态
		}catch(Exception e){
			Intent intent = new Intent(GameActivityScene5.this, MainActivity.class);
			startActivity(intent);
			finish(); 
		}

	}
	private void guanQia() {
		// Builds the PayDialog with this handler and PLAYMORE as its reply code.
		payDialog = new 	PayDialog(this, handler, PLAYMORE, 125002, 400, 1);		
	}
	private void nextLevel() 
	{
		// Empties the conveyor, grid, overlay and flow lists and their views, so the following
		// initMap repopulates the level through NEW_INTO_OUT_IMG.
		clearFlowImg();
		clearUsedImage();
	}
	/** 清除流动的图片 */
	private void clearFlowImg() 
	{
		// Only conveyor pieces are removed here; the two frontier lists are emptied because they
		// hold nothing outside a success() call.
		for (int i = 0; i < newImg.size(); i++) 
		{
			relLayout.removeView(newImg.get(i));
		}
		newImg.clear();
		arrFlowWater1.clear();
		arrFlowWater2.clear();
	}

	/** 清楚用过的图片 */
	private void clearUsedImage() 
	{
		// Entry, exit, fixed and placed pieces all live in arrUseImg, so clearing it is what makes
		// initMap rebuild the entry and exit pipes.
		for (int i = 0; i < arrUseImg.size(); i++) 
		{
			relLayout.removeView(arrUseImg.get(i));
		}
		for (int i = 0; i < arrFlowWater.size(); i++) 
		{
			relLayout.removeView(arrFlowWater.get(i));
		}
		for (int i = 0; i < arrHuiImg.size(); i++) 
		{
			relLayout.removeView(arrHuiImg.get(i));
		}
		arrUseImg.clear();
		arrHuiImg.clear();
		arrFlowWater.clear();
	}
	

	/**
	 * 刷新地图,1是重新开始，2是使用刷新道具
	 * 
	 * @param flag
	 */
	private void refresh(int flag) 
	{
		// Flag 1 restarts the level and removes placed pieces. Flag 2, the refresh item, keeps
		// placed pieces and the bar level and clears only the conveyor queue and flow lists before
		// the map is rebuilt; the map's own pieces are kept, not added again.
		if (animationDrawableshou!=null) {
			// The level-1 tap hint exists only if shou1() has run, which is why the null check
			// comes first.
			animationDrawableshou.stop();
			relLayout.removeView(shou1);
		}
		SoundPlayer.pauseMusicGo();
		iSelectIndex = -1;//当前选择的管道格子位置
		iSelectIndex1 = -1;
		iIndex = -1;
		iTime = 0;
		iFlow = 0;
		bDown = false;
		bOver = false;
		bBlood = true;
		bSetBarMax = false;
		bMachineReady = true;
		bmThreadRun=true;
		bkeyituodong=true;
		// Only a restart removes placed pieces; both flags go on to clear the queue.
		if(flag==1)
		{
			clearUsedImage();
		}
		else {
			refreshFlag = true;
		}	
		
		clearFlowImg();
		initMap();
		bMachineReady = true;
		// Restarts the machine's idle animation after the reset.
		handler.sendEmptyMessage(MAG_WAIT);	
		iIntoState = INTO_STATE_LEVEL;
	}
	/** 保存分数 */
	private void saveScore() 
	{
		// The key joins scene and level with "-"; scene 5, level 3 gives "5-3".
		int iOldScore = queryData.getInt(String.valueOf(app.iCurScene) + "-"+ String.valueOf(app.iCurLevel), 0);
		// 根据时间的多少来判定分数的高低
		if (iTime >= 120) 
		{
			iScore = 50;
		} 
		else 
		{
			iScore = (120 - iTime) * 50;
		}

		// Stores the result when it beats the record or no record exists, then flags the
		// application to submit.
		if (iScore > iOldScore || iOldScore == 0) 
		{
			saveData.putInt(String.valueOf(app.iCurScene) + "-"+ String.valueOf(app.iCurLevel), iScore);
			saveData.commit();
			app.gNeedSubmit = true;
			app.saveNeedSubmit();	
		}
	}
	/** 返回arrUseImg中是否有id为flowid的图片，有则返回他的iType值，否则返回-1； */
	private int getarrUseImgType(int flowid) 
	{
		// Linear search by cell id; the first match wins. -1 means no piece, which check() and
		// canInto treat as a blocked path.
		int iType = -1;
		for (int i = 0; i < arrUseImg.size(); i++) 
		{
			if (arrUseImg.get(i).getid() == flowid) 
			{
				iType = arrUseImg.get(i).getType();
				break;
			}
		}
		return iType;
	}
	/** 返回arrUseImg中id是flowid的图片的对应位置 */
	private int getarrUseImgid(int flowid) 
	{
		// Returns the list index, not the id. Callers chain arrUseImg.get on it, so the id must be
		// present.
		int id = -1;
		for (int i = 0; i < arrUseImg.size(); i++) 
		{
			if (arrUseImg.get(i).getid() == flowid) 
			{
				id = i;
				break;
			}
		}
		return id;
	}
	
	
	
	private boolean check() {
		// The caller must first reset every piece's bCheck and set arrFlowWater to the two entry
		// pipes, as addView and ACTION_DOWN do. The start cell is iPosition * 8, entered from the
		// id just before it.
		boolean bTong=false;
		bLianTongCheShuGou=false;
		// Each entry row accepts its own list of start pieces: row 0 has three types, rows 1 and 2
		// have seven, and row 3 has three. Any other piece leaves bTong false.
		if(iPosition==0)
		{
			int iType=getarrUseImgType(0);
			if(iType==502||iType==503||iType==510){
				arrFlowWater.add(arrUseImg.get(getarrUseImgid(0)));			
				arrUseImg.get(getarrUseImgid(0)).setbCheck(true);
				// Example: on row 0 with straight pieces 502 on cells 0 to 7, the walk goes 0, 1,
				// … 6; canInto(7, 6) sees 502 and sets bLianTongCheShuGou, and every level returns
				// true.
				bTong= findPath(iType, 0, -1);			
			}
		}
		else if(iPosition==1)
		{
			int iType=getarrUseImgType(8);
			if(iType==502||iType==503||iType==504||iType==507||iType==508||iType==510||iType==511){
				arrFlowWater.add(arrUseImg.get(getarrUseImgid(8)));			
				arrUseImg.get(getarrUseImgid(8)).setbCheck(true);
				bTong= findPath(iType, 8,7);			
			}
		}
		else if(iPosition==2)
		{
			int iType=getarrUseImgType(16);
			if(iType==502||iType==503||iType==504||iType==507||iType==508||iType==510||iType==511){
				arrFlowWater.add(arrUseImg.get(getarrUseImgid(16)));			
				arrUseImg.get(getarrUseImgid(16)).setbCheck(true);
				bTong= findPath(iType, 16, 15);
			}
		}
		else if(iPosition==3)
		{
			int iType=getarrUseImgType(24);
			if(iType==502||iType==504||iType==508){
				arrFlowWater.add(arrUseImg.get(getarrUseImgid(24)));			
				arrUseImg.get(getarrUseImgid(24)).setbCheck(true);
				bTong= findPath(iType, 24, 23);
			}
		}
		// check1() only reads state, so calling it here as well as in the return changes nothing.
		System.out.println("bliantongchushiugou===////// check1()"+bLianTongCheShuGou+"/////"+check1());
		
		// A win needs the walk from the entry to close every branch, to reach the exit at cell 7,
		// and to pass through every fixed pipe.
		return (bLianTongCheShuGou&&check1())&&bTong;	
	}
	private boolean check1() {
		// Counts the non-obstacle fixed pieces and how many of their ids appear in arrFlowWater.
		// Example: Type {501, 11, 502} gives iCount 2 and checks Position[0] and Position[2]. No
		// fixed part, or only obstacles, counts as passed.
		int iCount1=0;
		int iCount=0;
		int k = 0;
		if (Position != null) {
			for (int i = 0; i < Type.length; i++) {
				if (Type[i] != 11) {
					iCount++;
				}
			}
			if(iCount!=0)
			{
				int[] ids = new int[iCount];
				for (int i = 0; i < Type.length; i++) {
					if (Type[i] != 11) {
						ids[k] = Position[i];
						k++;
					}
				}
				for (int i = 0; i < ids.length; i++) {
					for (int j = 0; j < arrFlowWater.size(); j++) {
						if (arrFlowWater.get(j).getid() == ids[i]) 
						{
							iCount1++;
							
						}
					}
				}	
				return iCount1==iCount;
			}
			else {
				return true;
			}
		
		} 
		else 
		{
			return true;
		}
	}
	private boolean canInto(int flowid, int beforeid) {
		// Decides whether water leaving cell beforeid can go on into cell flowid. Cell 7 is the
		// exit cell and is handled first.
		int iType = getarrUseImgType(flowid);
		if(flowid==7)
		{
			//检测管道与另一条管道是否连通，如果连通，则通路找到；否则找管道所在位置
			if(beforeid==6)
			{
				if (iType == 502) 
				{
					arrFlowWater.add(arrUseImg.get(getarrUseImgid(7)));
					bLianTongCheShuGou=true;
					return bLianTongCheShuGou;
				}
				else if(iType == 510)
				{
					arrFlowWater.add(arrUseImg.get(getarrUseImgid(7)));
					bLianTongCheShuGou= findPath(iType, flowid, beforeid);
					return bLianTongCheShuGou;
				}
			}
			else if(beforeid==15)
			{
				if (iType == 506) 
				{
					arrFlowWater.add(arrUseImg.get(getarrUseImgid(7)));
					bLianTongCheShuGou=true;
					return bLianTongCheShuGou;
				}
				else if(iType == 510)
				{
					arrFlowWater.add(arrUseImg.get(getarrUseImgid(7)));
					bLianTongCheShuGou= findPath(iType, flowid, beforeid);
					return bLianTongCheShuGou;
				}
			}
			
		}
		else if (getarrUseImgid(flowid) != -1) 
		{
			// First visit: the piece joins the path and is marked, then the walk continues through
			// it.
			if (arrUseImg.get(getarrUseImgid(flowid)).getbCheck() == false) 
			{
				arrFlowWater.add(arrUseImg.get(getarrUseImgid(flowid)));			
				arrUseImg.get(getarrUseImgid(flowid)).setbCheck(true);
				return findPath(iType, flowid, beforeid);
			}
			else
			{
				// A revisited piece (a loop) counts as connected only if it has an opening facing
				// the piece the water comes from. Here flowid lies left of beforeid, so the listed
				// types are the ones accepted with a right-hand opening.
				if ((beforeid - 1) == flowid) 
				{
					return iType == 513|| iType == 508|| iType == 509
							|| iType == 510|| iType == 511|| iType == 502
							|| iType == 505|| iType == 506;
				}
	            else if ((beforeid + 1) == flowid) 
	            {
					return iType == 515|| iType == 507|| iType == 508
							|| iType == 510|| iType == 511|| iType == 502
							|| iType == 503|| iType == 504;
				}
				else if((beforeid + 8) == flowid) 
				{
					return iType == 512|| iType == 507|| iType == 508
							|| iType == 509|| iType == 511|| iType == 501
							|| iType == 504|| iType == 505;
				}
				else if((beforeid - 8) == flowid)
				{
					return iType == 514|| iType == 507|| iType == 509
							|| iType == 510|| iType == 511|| iType == 501
							|| iType == 503|| iType == 506;
				}
			}
		}
		return false;
	}
	/**
	 * iType管道形状，flowid当前管道， beforeid上个管道
	 * 寻找水流最后所在位置
	 * 如果水流通路时，返回true，否则为false
	 *
	 */
	public boolean findPath(int iType, int flowid, int beforeid) 
	{
		/**
		 * 水流入口时，判断第一条水管入口方向，即前一条水管beforeid与当前水管flowid
		 * 之间的位置关系，flowid - 1 = beforeid表示水流从左边空格进入水管，flowid -
		 * 8 = beforeid表示水流从上面空格进入水管，其他同理
		 */
		int[] igoto = null;	
		// igoto lists the cells the water leaves into, chosen by entry side: flowid - 1 ==
		// beforeid means from the left, + 1 from the right, - 8 from above, + 8 from below. flowid
		// / 8 is the row and flowid % 8 the column, so an opening that points off the grid leaves
		// igoto null and the walk fails.
		int iStifled = -10;// 无法进入的通道
		// Set true for every pipe type; any failing outgoing branch clears it.
		boolean bDuzhu=false;
		switch (iType)
		{
			
		// 传递类
			case 501:// ║两头
				// Example: a 501 on cell 9 entered from 1 leads to 17. On the bottom row (cells 24
				// to 31), entered from above, igoto stays null.
				if ((flowid - 8) == beforeid && (flowid / 8) < ITEM_ROW-1) 
				{
					igoto = new int[] { flowid + 8 };
				} 
				else if ((flowid + 8) == beforeid && (flowid / 8) > 0) 
				{
					igoto = new int[] { flowid - 8 };
				}
				bDuzhu=true;
				break;
			case 502:// ══两头
				if ((flowid - 1) == beforeid&& (flowid % 8) != ITEM_COL-1) 
				{
					igoto = new int[] { flowid + 1 };
				} 
				else if ((flowid + 1) == beforeid && (flowid % 8) != 0) 
				{
					igoto = new int[] { flowid - 1 };
				}
				bDuzhu=true;
				break;
			case 503:// ┌两头
				if ((flowid - 1) == beforeid&& (flowid / 8) < ITEM_ROW-1) 
				{
					igoto = new int[] { flowid + 8 };
				} 
				else if ((flowid + 8) == beforeid&& (flowid % 8) != 0) 
				{
					igoto = new int[] { flowid - 1 };
				}
				bDuzhu=true;
				break;
			case 504:// ┘两头
				if ((flowid - 1) == beforeid && (flowid / 8) > 0) 
				{
					igoto = new int[] { flowid - 8 };
				} else if ((flowid - 8) == beforeid && (flowid % 8) != 0)
				{
					igoto = new int[] { flowid - 1 };
				}
				bDuzhu=true;
				break;
			case 505:// └两头
				if ((flowid - 8) == beforeid && (flowid % 8) != ITEM_COL-1) 
				{
					igoto = new int[] { flowid + 1 };
				} else if ((flowid + 1) == beforeid && (flowid / 8) > 0)
				{
					igoto = new int[] { flowid - 8 };
				}
				bDuzhu=true;
				break;
			case 506:// ┐两头
				if ((flowid + 1) == beforeid && (flowid / 8) < ITEM_ROW-1) 
				{
					igoto = new int[] { flowid + 8 };
				} else if ((flowid + 8) == beforeid && (flowid % 8) != ITEM_COL-1)
				{
					igoto = new int[] { flowid + 1 };
				}
				bDuzhu=true;
				break;
	
			// 三通
			case 507:// ┣两头
				if ((flowid - 8) == beforeid && (flowid / 8) < ITEM_ROW-1&& (flowid % 8) != 0) 
				{
					igoto = new int[] { flowid + 8, flowid - 1 };
				} 
				else if ((flowid + 8) == beforeid && (flowid / 8) > 0&& (flowid % 8) != 0) 
				{
					igoto = new int[] { flowid - 1, flowid - 8 };
				} 
				else if ((flowid - 1) == beforeid && (flowid / 8) < ITEM_ROW-1&& (flowid / 8) > 0)
				{
					igoto = new int[] { flowid - 8, flowid + 8 };
				}
				bDuzhu=true;
				break;
			case 508:// ┳两头
				if ((flowid - 8) == beforeid && (flowid % 8) != 0&& (flowid % 8) != ITEM_COL-1) 
				{
					igoto = new int[] { flowid + 1, flowid - 1 };
				}else if ((flowid + 1) == beforeid && (flowid / 8) > 0
						&& (flowid % 8) != 0) 
				{
					igoto = new int[] { flowid - 1, flowid - 8 };
				} 
				else if ((flowid - 1) == beforeid && (flowid / 8) > 0&& (flowid % 8) != ITEM_COL-1)
				{
					igoto = new int[] { flowid - 8, flowid + 1 };
				}
				bDuzhu=true;
				break;
			case 509:// ┫两头
				if ((flowid - 8) == beforeid && (flowid / 8) < ITEM_ROW-1&& (flowid % 8) != ITEM_COL-1) 
				{
					igoto = new int[] { flowid + 1, flowid + 8 };
				}
				else if ((flowid + 1) == beforeid && (flowid / 8) < ITEM_ROW-1&& (flowid / 8) > 0) 
				{
					igoto = new int[] { flowid + 8, flowid - 8 };
				}				
				else if ((flowid + 8) == beforeid && (flowid / 8) > 0&& (flowid % 8) != ITEM_COL-1) 
				{
					igoto = new int[] { flowid - 8, flowid + 1 };
				} 
				
				bDuzhu=true;
				break;
			case 510:// ┻两头
				if ((flowid + 1) == beforeid && (flowid / 8) < ITEM_ROW-1&& (flowid % 8) != 0) 
				{
					igoto = new int[] { flowid + 8, flowid - 1 };
				} 
				else if ((flowid + 8) == beforeid && (flowid % 8) != 0&& (flowid % 8) != ITEM_COL-1) 
				{
					igoto = new int[] { flowid - 1, flowid + 1 };
				}				
				else if ((flowid - 1) == beforeid && (flowid / 8) < ITEM_ROW-1&& (flowid % 8) != ITEM_COL-1) 
				{
					igoto = new int[] { flowid + 1, flowid + 8 };
				}
				else if(flowid==7&&beforeid==6)
				{
					igoto = new int[] { flowid + 8};
				}
				else if(flowid==7&&beforeid==15)
				{
					igoto = new int[] { flowid - 1};
				}
				bDuzhu=true;
				break;
			case 511:// ╋四通
				if ((flowid - 8) == beforeid && (flowid / 8) < ITEM_ROW-1&& (flowid % 8) != 0&& (flowid % 8) != ITEM_COL-1) 
				{
					igoto = new int[] { flowid + 1, flowid + 8, flowid - 1 };
				} 
				else if ((flowid + 1) == beforeid && (flowid / 8) < ITEM_ROW-1
						&& (flowid / 8) > 0 && (flowid % 8) != 0) 
				{
					igoto = new int[] { flowid + 8, flowid - 1, flowid - 8 };
				} 
				else if ((flowid + 8) == beforeid && (flowid / 8) > 0
						&& (flowid % 8) != 0 && (flowid % 8) != ITEM_COL-1) 
				{
					igoto = new int[] { flowid - 1, flowid - 8, flowid + 1 };
				} 
				else if ((flowid - 1) == beforeid && (flowid / 8) < ITEM_ROW-1
						&& (flowid / 8) > 0 && (flowid % 8) != ITEM_COL-1) 
				{
					igoto = new int[] { flowid - 8, flowid + 1, flowid + 8 };
				}
				bDuzhu=true;
				break;
	
			// 水流入口
			case 512:// Ⅱ
				if ((flowid - 8) == beforeid) 
				{
					igoto = new int[] { iStifled };
				}
				break;
			case 513: // =水流在左边
				if ((flowid + 1) == beforeid) 
				{
					igoto = new int[] { iStifled };
				}
				break;
			case 514: // 水流在上方
				if ((flowid + 8) == beforeid) 
				{
					igoto = new int[] { iStifled };
				}
	
				break;
			case 515: // 水流在右边
				if ((flowid - 1) == beforeid) 
				{
					igoto = new int[] { iStifled };
				}
				break;
			
		}
		// Every listed exit must continue for the result to stay true. Branches after a failure
		// are still walked, so their pieces still enter arrFlowWater.
		if (igoto != null) 
		{
			for (int c : igoto) 
			{
				if (c == iStifled)
                 {
					bDuzhu= true;
					break;
				}
				else if (canInto(c, flowid)== false) 
				{
					bDuzhu= false;
				}
			}
		}
		// A wrong entry side leaves igoto null, so the result is false.
		return (bDuzhu&&igoto != null);
	}

	
	
	/** 初始化 */
	private void initMap() 
	{
		
		// Loads the current level: resets level flags and the bar, rebuilds the cell positions and
		// parses the level string. The caller must empty the lists first, through nextLevel or
		// refresh, unless the refresh item keeps the placed pieces.
		bjiqibaozha=false;
		img_jiqi.setVisibility(View.VISIBLE);
		pbar_blood.setVisibility(View.VISIBLE);
		iShu=0;
		if (iLevel==1) {
			bkeyituodong=false;
			rel_help.setVisibility(View.VISIBLE);
			bFirst=true;//第一关时第一个水管开始时不能移动	
		}
		else if(iLevel==6)
		{
			rel_help.setVisibility(View.VISIBLE);
			bFirst=true;
		}
		else if(iLevel==2)
		{
			handler.sendEmptyMessage(MAG_HELP2);
			rel_help.setVisibility(View.VISIBLE);
		}
		// Only refresh(2) skips refilling the bar, and that happens once.
		if (!refreshFlag) {
			pbar_blood.setProgress(10);
		}else {
			refreshFlag =false;
		}
		
		Position = null;
		Type = null;
		int iPosLength = ITEM_ROW * ITEM_COL;
		for (int i = 0; i < iPosLength; i++) 
		{
			arrPipes[i] = getPointWithIndex(i);
		}
		tv_Level.setText(String.valueOf(iLevel));
		// For example, level 4 reads the string resource "scene5_level4".
		String sMapName = "scene5_level" + iLevel;// 每个关卡的配置
		String sMap = getString(getResources().getIdentifier(sMapName, "string", getPackageName()));		
		// Parts are separated by "-". Example: "2-3,12-501,11" gives iPosition 2, Position {3, 12}
		// and Type {501, 11}. Only the first number of the first part is used.
		String[] arrMapTemp = sMap.split("-");// 得到根据位置排列的图片
		iPosition = (Integer.parseInt(arrMapTemp[0].split(",")[0]));
		// The loop runs at most once, and only when there are at least two parts. A string with a
		// single part leaves Position and Type null.
		for (int i = 1; i < arrMapTemp.length; i++) 
		{
			String[] arrPosition = arrMapTemp[1].split(",");
			Position = new int[arrPosition.length];
			for (int j = 0; j < arrPosition.length; j++) 
			{
				Position[j] = Integer.parseInt(arrPosition[j]);
			}
			String[] arrType = arrMapTemp[2].split(",");
			Type = new int[arrPosition.length];
			for (int j = 0; j < arrType.length; j++) {		
				Type[j] = Integer.parseInt(arrType[j]);	
			}
			break;			
		}		
//		新增加时进入出队操作
		if(arrUseImg.isEmpty())// 刷新道具留下的入口、出口和固定水管不再重加
			handler.sendEmptyMessage(NEW_INTO_OUT_IMG);
		if(!handler.hasMessages(MAG_TIME))// 计时只留一条 MAG_TIME 链
			handler.sendEmptyMessage(MAG_TIME);
	}

	/**
	 * 根据地图中的索引得到格子的坐标
	 */
	public Point getPointWithIndex(int index) {
		Point point = null;
		// Example: index 9 is column 1, row 1, so at density 2 the point is (posItemX + 100,
		// posItemY + 100). Negative ids give (0, 0).
		if (index >= 0) {
			int x = (int) (posItemX + (index % ITEM_COL * ITEM_W* dm.density));
			int y = (int) (posItemY + (index / ITEM_COL * ITEM_H* dm.density));
			point = new Point(x, y);
		} else {
			point = new Point(0, 0);
		}
		return point;
	}

	// 当时触摸选择的点位置在矩阵坐标系中索引为多少
	public int getIndexWithPoint(Point p) 
	{
		int iIndex = -1;
		// The grid test is 390 dp wide, not 400. Example at density 2: a point 240 px right and
		// 120 px down of the corner gives column 2, row 1, so index 10.
		if (p.x >= posItemX && p.x <= (posItemX+(390)* dm.density) 
				&& p.y >=posItemY && p.y <= (posItemY+(200)* dm.density)) 
		{
			int iPipeX = (int) ((p.x-posItemX)/(ITEM_W* dm.density));
			int iPipeY = (int) ((p.y-posItemY)/(ITEM_H* dm.density));
			iIndex = iPipeX + iPipeY * ITEM_COL;
		}
		else if (p.x >= (posItemX+(407)* dm.density)&& p.x <= (fWindowWidth-(7)* dm.density)
				&& p.y < (posItemY+(165)* dm.density) 
				&& p.y > (posItemY+(115)* dm.density)) 
		{
			iIndex = 100;
		}
		return iIndex;
	}

	/*
	 * 出队
	 */
	public Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			// Adds one random or scripted piece at the conveyor's right end, under the grid.
			if (msg.what == NEW_IMG)// 入队
			{
				
				// Nothing spawns while focus is lost or the conveyor is paused.
				if (bHome ==false && bmThreadRun==true) {					
					if(iLevel==1||iLevel==2){
						iShu++;
					}
					ItemImgView img = new ItemImgView(GameActivityScene5.this);
					img.setMinimumHeight((int) (ITEM_H * dm.density));
					img.setMinimumWidth((int) (ITEM_W * dm.density));
					// The level-1 tutorial serves 509 then 512, and level 2 serves 511 then 502.
					// nextInt(15) yields 0 to 14, so random pieces are types 501 to 515.
					if (iLevel == 1 && bFirst==true) 
					{
						if (iShu==1) 
						{
							img.setType(509);
						}
						else if(iShu==2)
						{
							img.setType(512);
						}
						else {
							img.setType(1 + 500 + random.nextInt(15));
						}
						
					} 
					else if (iLevel==2) 
					{
						if (iShu==1) 
						{
							img.setType(511);
						}
						else if(iShu==2)
						{
							img.setType(502);
						}
						else {
							img.setType(1 + 500 + random.nextInt(15));
						}
					}
					else 
					{
						img.setType(1 + 500 + random.nextInt(15));
					} 
					Bitmap bitmap = img.getBitmap();
					img.setImageBitmap(bitmap);
					img.setiBackgroundId(bitmap);
					// A queue piece's id must equal its position in newImg. Touch handling uses
					// that id as a list index, and setnewImgId renumbers the rest after each
					// removal.
					img.setid(newImg.size()); // 超始位置
					RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams((int) (ITEM_W * dm.density), (int) (ITEM_H * dm.density));
					
					// New pieces start 410 dp right of the grid's left edge and 210 dp below its
					// top; mRunnable slides them left from there.
					params.setMargins((int) (posItemX + (410) * dm.density),
							(int) (posItemY + 210 * dm.density), -(int) (ITEM_W * dm.density),
							-(int) (ITEM_H * dm.density));
					
					//	四个参数按顺序分别是左上右下
					if(iLevel==1&&bFirst==true)
					{
						if(iShu<3)
						{
							relLayout.addView(img, params);
							newImg.add(img);
						}
					}
					else
					{
						relLayout.addView(img, params);
						newImg.add(img);
					}
					
					// The first spawned piece starts the single mRunnable loop.
					if (bmThread==true) 
					{
						handler.post(mRunnable);
						bmThread=false;			
					}
				}
			} 
			else if(msg.what == NEW_INTO_OUT_IMG) 
			{
//				进入两个流动水管
				for(int i=1;i<=2;i++)
				{
					// Two entry pipes are placed two columns and one column left of the grid on
					// row iPosition, with ids -2 and -1, steps 0 and 1, and beforeids -3 and -2.
					// They must be the first two entries of arrFlowWater, because check() and
					// success() rely on that. Each also gets an overlay of its type + 1000 in
					// arrHuiImg.
					ItemImgView img = new ItemImgView(GameActivityScene5.this);
					ItemImgView img1 = new ItemImgView(GameActivityScene5.this);
					img.setMinimumHeight((int) (ITEM_H * dm.density));
					img.setMinimumWidth((int) (ITEM_W * dm.density));
					img.setType(502);
					Bitmap bitmap = img.getBitmap();
					img.setImageBitmap(bitmap); 
					img.setiBackgroundId(bitmap);
					img1.setType(1502);
					Bitmap bitmap1 = img1.getBitmap();
					img1.setImageBitmap(bitmap1); 					
					img.setid(i-3); // 超始位置
					RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams((int) (ITEM_W * dm.density), (int) (ITEM_H * dm.density));
					params.setMargins((int) (posItemX + (-3+i) * ITEM_W * dm.density),(int) (posItemY + iPosition*ITEM_H* dm.density), -(int) (ITEM_W * dm.density), -(int) (ITEM_H * dm.density));
					relLayout.addView(img, params);
					relLayout.addView(img1, params);
					arrUseImg.add(img);
					arrHuiImg.add(img1);
					arrUseImg.get(getarrUseImgid(i-3)).setiFlow(-(1-i));//记录相对水流的位置
					arrUseImg.get(getarrUseImgid(i-3)).setiBeforeid(i-4);//水管的前一个图片的id
					arrUseImg.get(getarrUseImgid(i-3)).setbFlow(true);
					arrFlowWater.add(arrUseImg.get(getarrUseImgid(i-3)));
				}
				// The exit pipes, ids 32 and 33, sit just right of the grid on row 0, beside cell
				// 7. They are built only when arrData already holds bitmaps under "502" and
				// "1502", and success() expects them to exist.
				if (arrData.containsKey("1502")&&arrData.containsKey("502")) 
				{
					Bitmap bitmap = arrData.get("502");
					Bitmap bitmap1 = arrData.get("1502");
					for (int i = 0; i <2; i++) 
					{
						ItemImgView dropImage = new ItemImgView(GameActivityScene5.this);
						ItemImgView tmpImg = new ItemImgView(GameActivityScene5.this);
						dropImage.setMinimumHeight((int) (ITEM_H * dm.density));
						dropImage.setMinimumWidth((int) (ITEM_W * dm.density));
						dropImage.setImageBitmap(bitmap);
						dropImage.setType(502);
						tmpImg.setImageBitmap(bitmap1);
						dropImage.setiBackgroundId(bitmap);
						dropImage.setid(i+32);
						dropImage.setbFlow(true);
						
						RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams((int) (ITEM_W* dm.density), (int) (ITEM_H * dm.density));
						params.setMargins((int) (posItemX+400*dm.density + i*ITEM_W * dm.density), posItemY, -(int) (ITEM_W
								* dm.density), -(int) (ITEM_H * dm.density));
						relLayout.addView(dropImage, params);
						relLayout.addView(tmpImg, params);
						
						arrUseImg.add(dropImage);
						arrHuiImg.add(tmpImg);
					}
				}
				
				// Fixed pieces from the level string go straight onto their cells. Each pipe gets
				// an overlay; a type-11 entry becomes a bare obstacle image.
				if(Position != null)
				{
					for (int i = 0; i < Position.length; i++) 
					{					
						if(Type[i]!=11)
						{
							ItemImgView dropImage = new ItemImgView(GameActivityScene5.this);
							ItemImgView tmpImg = new ItemImgView(GameActivityScene5.this);
							dropImage.setMinimumHeight((int) (ITEM_H * dm.density));
							dropImage.setMinimumWidth((int) (ITEM_W * dm.density));
							
							dropImage.setType(Type[i]);	
							Bitmap bitmap = dropImage.getBitmap();
							dropImage.setImageBitmap(bitmap);
							
							tmpImg.setType(Type[i]+1000);
							Bitmap bitmap1 = tmpImg.getBitmap();
							tmpImg.setImageBitmap(bitmap1);
							
							dropImage.setid(Position[i]);				
							RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams((int) (ITEM_W* dm.density), (int) (ITEM_H * dm.density));
							params.setMargins(arrPipes[Position[i]].x, arrPipes[Position[i]].y, -(int) (ITEM_W
									* dm.density), -(int) (ITEM_H * dm.density));
							relLayout.addView(dropImage, params);
							relLayout.addView(tmpImg, params);
							
							arrUseImg.add(dropImage);
							arrHuiImg.add(tmpImg);
						}
						else
						{					
							// Obstacles have no pipe type or overlay. Because they sit in
							// arrUseImg, drops onto them are refused, and findPosition blocks
							// tapping them.
							ItemImgView imgzhangai = new ItemImgView(GameActivityScene5.this);						
							imgzhangai.setBackgroundResource(R.drawable.zhangai);
							imgzhangai.setid(Position[i]);				
							RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams((int) (ITEM_W* dm.density), (int) (ITEM_H * dm.density));
							params.setMargins(arrPipes[Position[i]].x, arrPipes[Position[i]].y, -(int) (ITEM_W
									* dm.density), -(int) (ITEM_H * dm.density));
							relLayout.addView(imgzhangai, params);			
							arrUseImg.add(imgzhangai);
						}				
					}	
				}	
					
			}
			else if(msg.what == MAG_WAIT)
			{
				// Idle state: the machine accepts discarded pieces again.
				bMachineReady=true;
				img_jiqi.setBackgroundResource(R.anim.jiqi_wait);
				animationDrawable = (AnimationDrawable) img_jiqi.getBackground();		
				animationDrawable.start();
			}
			else if(msg.what == MAG_PROCESS) 
			{
				// While the machine works (4 s), bMachineReady is false, and pieces dropped on it
				// go back to the conveyor.
				bMachineReady=false;
				img_jiqi.setBackgroundResource(R.anim.jiqi_process);
				animationDrawable1 = (AnimationDrawable) img_jiqi.getBackground();		
				animationDrawable1.start();		//游戏开始后机器开始移动
				handler.sendEmptyMessageDelayed(MAG_WAIT, 4000);
			}
			else if(msg.what == MAG_FLOW) 
			{
				// Pause and refresh stay disabled during the flow; onResume enables them again.
				ib_pause.setClickable(false);//暂停
				img_btn_Refresh.setClickable(false);//刷新键不能用
				// Needs more than the two entry pipes and the start cell. Each tick calls Flow on
				// every piece whose step equals iFlow, then schedules the next step 130 ms later.
				if (bHome ==false && bBackLevel==true && arrFlowWater.size()>3) {
					// Index 2 is the start cell, right after the two entry pipes; Flow receives -1
					// as its previous id.
					arrFlowWater.get(2).setiBeforeid(-1);//水流最开始的位置
					ArrayList<ItemImgView> flows = new ArrayList<ItemImgView>();
					int iMax = getMAXiFlow();
					// Example: a path whose last step is 11 takes 12 ticks, about 1.6 s, before
					// the win branch runs.
					if (iFlow <= iMax) 
					{
						flows = getFlow(iFlow);//获得水流路径上的图片集合
						for (int i = 0; i < flows.size(); i++) 
						{	
							int type = flows.get(i).getType();
							int id = flows.get(i).getid();
							int before = flows.get(i).getiBeforeid();
							flows.get(i).Flow(type, id, before);
						}					
						flows.removeAll(flows);
						iFlow++;
						handler.sendEmptyMessageDelayed(MAG_FLOW, 130);
					} 
					else //水流过后过关
					{		
						iFlow++;// 流完了，回到焦点时不再接着流
						if(bOver)
						{
							SoundPlayer.pauseMusicGo();
						}
						// Clearing both flags stops mRunnable from starting or refilling the bar
						// after the win.
						bBlood=false;
						bSetBarMax=false;			
						saveScore();
						// Unlocks the following level only when this is the highest level reached.
						if(iLevel>=app.getScene5Level())
						{
							app.setScene5Level(iLevel+1);
						}
						Intent intent = new Intent(GameActivityScene5.this,DialogResultScene5.class);
						intent.putExtra("bWin", bOver);
						intent.putExtra("iScore", iScore);
						startActivity(intent);	
					}
				}
			}
			else if(msg.what == MAG_BLOOD) 
			{
				// Countdown chain: one tick per second while bBlood is false and focus is held.
				if(bHome ==false && bBackLevel==true && bBlood==false) {
					int sub = pbar_blood.getProgress();//获得当前进度
					// A full bar of 10 therefore empties in about 10 s.
					if(sub > 0 && bOver==false && bjiqibaozha==false)
					{
//						xuetiao delecrease
						sub--;
						pbar_blood.setProgress(sub);//graduallydecrease
						if (sub==0) {
							ib_pause.setClickable(false);//暂停
							img_btn_Refresh.setClickable(false);//刷新键不能用
						}
						handler.sendEmptyMessageDelayed(MAG_BLOOD, 1000);
					}
					else if (sub==0&&bOver==false&&bjiqibaozha==false) 
					{
//						baozha
						SoundPlayer.playSound(R.raw.over);
						if (img_shou.getAnimation()!=null) 
						{
							img_shou.clearAnimation();
							img_shou.setVisibility(View.GONE);
						}
						bjiqibaozha=true;
						img_jiqi.setBackgroundResource(R.anim.jiqibaozha);
						animationDrawable = (AnimationDrawable) img_jiqi.getBackground();	
						animationDrawable.start();
						handler.sendEmptyMessageDelayed(MAG_BLOOD, 500);
					}
					else 
					{
						// Skipped after a win. Otherwise the machine and bar are hidden, and the
						// result screen opens with bWin false and score 0.
						if (bOver==false) 
						{
							animationDrawable.stop();
							img_jiqi.setVisibility(View.INVISIBLE);
							pbar_blood.setVisibility(View.INVISIBLE);
							bOver=false;
							Intent intent = new Intent(GameActivityScene5.this,DialogResultScene5.class);
							intent.putExtra("bWin", bOver);
							intent.putExtra("iScore", 0);
							startActivity(intent);
						}
					}	
				}
				
			}else if(msg.what == MAG_BLOOD_SETMAX) 
			{
				pbar_blood.setProgress(10);
			}
			else if(msg.what == MAG_TIME) 
			{
				if(bHome ==false)
				{
					if(bOver==false)
					{
						iTime++;
						handler.sendEmptyMessageDelayed(MAG_TIME, 1000);
					}
				}
			}
			else if(msg.what == MAG_HELP2)// 第二关提示用的水管
			{
				// Level-2 hint: six pieces of types 503 to 506 are placed at 20 + 70i dp, the same
				// stop points mRunnable uses for queue slot i, so they appear already settled.
				for (int i = 0; i < 6; i++) {
					ItemImgView img = new ItemImgView(GameActivityScene5.this);
					img.setMinimumHeight((int) (ITEM_H * dm.density));
					img.setMinimumWidth((int) (ITEM_W * dm.density));
					img.setType(503+random.nextInt(4));
					Bitmap bitmap = img.getBitmap();
					img.setImageBitmap(bitmap);
					img.setiBackgroundId(bitmap);
					img.setid(newImg.size()); // 超始位置
					RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams((int) (ITEM_W * dm.density), (int) (ITEM_H * dm.density));	
					params.setMargins((int) ((20+70*i) * dm.density),(int) (posItemY + 210 * dm.density), -(int) (ITEM_W * dm.density),-(int) (ITEM_H * dm.density));
					//	四个参数按顺序分别是左上右下
					
						relLayout.addView(img, params);
						newImg.add(img);
					
					if (bmThread==true) 
					{
						handler.post(mRunnable);
						bmThread=false;			
					}
				}
				img_shou.setVisibility(View.VISIBLE);
				shou2();
			}
			else if (msg.what == TAG_BTN_RESTART) {
				refresh(1);
			}
			else if (msg.what == MSG_BUY_SOMETHING) {// 购买成功		
				// Maps arg2 values 3 to 9 to fixed counts and 10 to "", which the refresh button
				// treats as unlimited; other values keep the text. The count is replaced, not
				// added, and is stored on the next refresh use or in onStop.
				if (msg.arg2 == 3) {
					refCount = "2";
				} else if (msg.arg2 == 4) {
					refCount = "5";
				} else if (msg.arg2 == 5) {
					refCount = "12";

				} else if (msg.arg2 == 6) {
					refCount = "25";

				} else if (msg.arg2 == 7) {
					refCount = "40";

				} else if (msg.arg2 == 8) {
					refCount = "55";

				} else if (msg.arg2 == 9) {
					refCount = "70";

				} else if (msg.arg2 == 10) {
					refCount = "";
					
				}
				img_btn_Refresh.setText(refCount);
				if(storeDialog != null)
				{
					storeDialog.cancel();
				}
			} 
			else if(msg.what == PLAYMORE) {
				// Stores the activation, then advances exactly as onResume does for the next
				// level.
				jihuo = true;
				editor.putBoolean("jihuo", jihuo);
				editor.commit();
				rel_help.removeAllViews();
				iSelectIndex = -1;
				iSelectIndex1 = -1;
				iIndex = -1;
				iTime = 0;
				iFlow = 0;
				bDown = false;
				bOver = false;
				bBlood = true;
				bSetBarMax = false;
				// Advances only into an unlocked level; otherwise the same level loads again.
				if(iLevel < app.getScene5Level()) 
				{
					iLevel += 1;
				}
				app.setiCurLevel(iLevel);
				if (iLevel==6||iLevel==2) {
					rel_help.addView(new HelpView5(GameActivityScene5.this, dm, iLevel));//遮蔽宫格	
				}
				nextLevel();
			
				initMap();
				bMachineReady = true;
				handler.sendEmptyMessage(MAG_WAIT);
				iIntoState = INTO_STATE_LEVEL;
			}
			else if(msg.what == PAYCANCLE) 
			{
				// Leaves to the menu and closes this screen.
				Intent intent = new Intent(GameActivityScene5.this,MenuActivity.class);
				startActivity(intent);
				finish();
			}
		};

		
	};
	private Runnable mRunnable = new Runnable() 
	{
		// Runs every 5 ms on the main thread. Each of the first eight queue pieces moves left 1 dp
		// per tick until its left edge falls below its stop point of 20 + 70k dp, where k is its
		// queue index, and then holds. A getLeft() of 0 means it has not been laid out yet, so it
		// keeps moving.
		public void run() 
		{
			if(bmThreadRun==true && newImg.size() > 0)
			{
					if (newImg.get(0) != null) {
						RelativeLayout.LayoutParams oldParams = (RelativeLayout.LayoutParams) newImg.get(0).getLayoutParams();
						RelativeLayout.LayoutParams newParams = new RelativeLayout.LayoutParams(oldParams.width, oldParams.height);
						// Example at density 2: slot 0 holds once its left edge is under 40 px,
						// and slot 1 under 180 px.
						if (newImg.get(0).getLeft() < 20 * dm.density && newImg.get(0).getLeft() != 0) {
							iLeft = newImg.get(0).getLeft();
						} else {
							iLeft = (int) (oldParams.leftMargin - dm.density);
						}

						newParams.setMargins(iLeft, oldParams.topMargin, -oldParams.width, -oldParams.height);
						newImg.get(0).setLayoutParams(newParams);
					}
					if (newImg.size() > 1 && newImg.get(1) != null) {
						RelativeLayout.LayoutParams oldParams = (RelativeLayout.LayoutParams) newImg.get(1).getLayoutParams();
						RelativeLayout.LayoutParams newParams = new RelativeLayout.LayoutParams(oldParams.width, oldParams.height);

						if (newImg.get(1).getLeft() < 90 * dm.density && newImg.get(1).getLeft() != 0) {
							iLeft = newImg.get(1).getLeft();
						} else {
							iLeft = (int) (oldParams.leftMargin - dm.density);
						}

						newParams.setMargins(iLeft, oldParams.topMargin, -oldParams.width, -oldParams.height);
						newImg.get(1).setLayoutParams(newParams);
					}
					if (newImg.size() > 2 && newImg.get(2) != null) {
						RelativeLayout.LayoutParams oldParams = (RelativeLayout.LayoutParams) newImg.get(2).getLayoutParams();
						RelativeLayout.LayoutParams newParams = new RelativeLayout.LayoutParams(oldParams.width, oldParams.height);

						if (newImg.get(2).getLeft() < 160 * dm.density && newImg.get(2).getLeft() != 0) {
							iLeft = newImg.get(2).getLeft();
						} else {
							iLeft = (int) (oldParams.leftMargin - dm.density);
						}

						newParams.setMargins(iLeft, oldParams.topMargin, -oldParams.width, -oldParams.height);
						newImg.get(2).setLayoutParams(newParams);
					}
					if (newImg.size() > 3 && newImg.get(3) != null) {
						RelativeLayout.LayoutParams oldParams = (RelativeLayout.LayoutParams) newImg.get(3).getLayoutParams();
						RelativeLayout.LayoutParams newParams = new RelativeLayout.LayoutParams(oldParams.width, oldParams.height);

						if (newImg.get(3).getLeft() < 230 * dm.density && newImg.get(3).getLeft() != 0) {
							iLeft = newImg.get(3).getLeft();
						} else {
							iLeft = (int) (oldParams.leftMargin - dm.density);
						}

						newParams.setMargins(iLeft, oldParams.topMargin, -oldParams.width, -oldParams.height);
						newImg.get(3).setLayoutParams(newParams);
					}
					if (newImg.size() > 4 && newImg.get(4) != null) {
						RelativeLayout.LayoutParams oldParams = (RelativeLayout.LayoutParams) newImg.get(4).getLayoutParams();
						RelativeLayout.LayoutParams newParams = new RelativeLayout.LayoutParams(oldParams.width, oldParams.height);

						if (newImg.get(4).getLeft() < 300 * dm.density && newImg.get(4).getLeft() != 0) {
							iLeft = newImg.get(4).getLeft();
						} else {
							iLeft = (int) (oldParams.leftMargin - dm.density);
						}

						newParams.setMargins(iLeft, oldParams.topMargin, -oldParams.width, -oldParams.height);
						newImg.get(4).setLayoutParams(newParams);
					}
					if (newImg.size() > 5 && newImg.get(5) != null) {
						RelativeLayout.LayoutParams oldParams = (RelativeLayout.LayoutParams) newImg.get(5).getLayoutParams();
						RelativeLayout.LayoutParams newParams = new RelativeLayout.LayoutParams(oldParams.width, oldParams.height);

						if (newImg.get(5).getLeft() < 370 * dm.density && newImg.get(5).getLeft() != 0) {
							iLeft = newImg.get(5).getLeft();
						} else {
							iLeft = (int) (oldParams.leftMargin - dm.density);
						}

						newParams.setMargins(iLeft, oldParams.topMargin, -oldParams.width, -oldParams.height);
						newImg.get(5).setLayoutParams(newParams);
					}
					if (newImg.size() > 6 && newImg.get(6) != null) {
						RelativeLayout.LayoutParams oldParams = (RelativeLayout.LayoutParams) newImg.get(6).getLayoutParams();
						RelativeLayout.LayoutParams newParams = new RelativeLayout.LayoutParams(oldParams.width, oldParams.height);

						if (newImg.get(6).getLeft() < 440 * dm.density && newImg.get(6).getLeft() != 0) {
							iLeft = newImg.get(6).getLeft();
						} else {
							iLeft = (int) (oldParams.leftMargin - dm.density);
						}

						newParams.setMargins(iLeft, oldParams.topMargin, -oldParams.width, -oldParams.height);
						newImg.get(6).setLayoutParams(newParams);
					}
					if (newImg.size() > 7 && newImg.get(7) != null) {
						RelativeLayout.LayoutParams oldParams = (RelativeLayout.LayoutParams) newImg.get(7).getLayoutParams();
						RelativeLayout.LayoutParams newParams = new RelativeLayout.LayoutParams(oldParams.width, oldParams.height);

						if (newImg.get(7).getLeft() < 510 * dm.density && newImg.get(7).getLeft() != 0) {
							iLeft = newImg.get(7).getLeft();
						} else {
							iLeft = (int) (oldParams.leftMargin - dm.density);
						}

						newParams.setMargins(iLeft, oldParams.topMargin, -oldParams.width, -oldParams.height);
						newImg.get(7).setLayoutParams(newParams);
					}
			}

			if(newImg.size()>0)
			{
				// widthPixels / 2 - 50 dp equals posItemX + 150 dp, the x of grid column 3. That
				// is where the level-1 pieces go (cells 11 and 19), so the conveyor pauses there
				// with the hand hint.
				if (iLevel==1&&newImg.get(0).getLeft()==dm.widthPixels/2-50*dm.density&&bFirst==true) 
				{
					if (newImg.get(0).getType()==509||newImg.get(0).getType()==512) 
					{
						bmThreadRun=false;//为了提示此水管移动
						bkeyituodong=true;
						img_shou.setVisibility(View.VISIBLE);
						shou();
					}
					// The tutorial ends once arrUseImg holds more than 14 entries.
					if(arrUseImg.size()>14)
					{
						bFirst=false;
					}			
				}		
			}	
			// Reschedules itself; onDestroy removes it.
			handler.postDelayed(mRunnable, 5);
			
			// Seven waiting pieces start the bar countdown (except on level 1). Placing or
			// discarding one refills the bar and rearms it.
			if(newImg.size()==7&&bBlood==true&&iLevel!=1)//开始时有7个水管进入，这时机器开始不停的爆炸（“血条”开始变短）
			{
				handler.sendEmptyMessage(MAG_BLOOD);
				bSetBarMax=true;
				bBlood=false;
				
			}
			if(newImg.size()<7&&bSetBarMax==true&&iLevel!=1)//如果当水管不满七个（有水管挂好），血条就会回升
			{
				handler.sendEmptyMessage(MAG_BLOOD_SETMAX);//门块减少，血条回升
				bBlood=true;
				bSetBarMax=false;					
			}		
		
		}
	};
	
	private void shou() {
		// Hand hint moving straight up 220.5 px each second, forever. TranslateAnimation deltas
		// are in pixels, not dp.
		TranslateAnimation am1 = new TranslateAnimation(-20, -20, 0f, -220.5f);
		am1.setRepeatCount(Animation.INFINITE);
		am1.setDuration(1000);
		am1.setInterpolator(new LinearInterpolator());
		img_shou.startAnimation(am1);
	}

	private void shou2() {
		// Level-2 hand hint: 340 px right and 120 px up each second, forever.
		TranslateAnimation am1 = new TranslateAnimation(-20, 320, -0.5f, -120.5f);
		am1.setRepeatCount(Animation.INFINITE);
		am1.setDuration(1000);	
		am1.setInterpolator(new LinearInterpolator());
		img_shou.startAnimation(am1);
	}
	private void shou1() {
			// Places the animated hand 15 dp right of and 5 dp below the top-left of cell 11
			// (column 3 at widthPixels / 2 - 50 dp, row 1 at posItemY + 50 dp), prompting a tap on
			// the piece just placed there.
			shou1 = new ItemImgView(GameActivityScene5.this);	
			shou1.setMinimumHeight((int) (ITEM_H * dm.density));
			shou1.setMinimumWidth((int) (ITEM_W * dm.density));
			RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams((int) (ITEM_W* dm.density), (int) (ITEM_H * dm.density));				
			//4个参数考别是摆放的位置
			params.setMargins((int)(dm.widthPixels/2-35*dm.density), (int) (posItemY+55*dm.density), -(int) (ITEM_W * dm.density), -(int) (ITEM_H * dm.density));
			relLayout.addView(shou1, params);
			shou1.setBackgroundResource(R.anim.shou);
			animationDrawableshou = (AnimationDrawable) shou1.getBackground();
			animationDrawableshou.start();
	}
	
	/**
	 * 传送带动画效果
	 */
	private void Change() {

		// The two belt images each scroll one full screen width in 7 s, one from 0 to the left and
		// one from the right edge to 0, so together they cover the screen without a gap, repeating
		// forever.
		TranslateAnimation am1 = new TranslateAnimation(0, -fWindowWidth, 0, 0);
		TranslateAnimation am2 = new TranslateAnimation(fWindowWidth, 0, 0, 0);
		am1.setRepeatCount(Animation.INFINITE);
		am2.setRepeatCount(Animation.INFINITE);
		am1.setDuration(7000);
		am2.setDuration(7000);
		am1.setInterpolator(new LinearInterpolator());
		am2.setInterpolator(new LinearInterpolator());
		img_chuansongdai1.startAnimation(am1);
		img_chuansongdai2.startAnimation(am2);
	}

	// 当时触摸选择的点位置在图片数组中的id为多少
	private int getIndexWithPoint1(Point p) {
		// Conveyor slots are 70 dp wide from x = 18 dp; the y test has only a lower bound. Example
		// at density 2: x = 316 px gives (316 - 36) / 140 = slot 2.
		int iIndex = -1;
		if (p.x >= dm.density * 18 && p.x <= 580 * dm.density
				&& p.y >= (int) (posItemY - 3 * dm.density + 200 * dm.density))// 获得id
		{
			iIndex = (int) ((p.x - dm.density * 18) / (70 * dm.density));
		}
		return iIndex;
	}
	/**
	 * 当包在传送带上消失，包之后的第一个包向前移动，还有，当包销毁是ImageView未真是移除，此时将包的ID排版
	 * @param iId 该包的ID
	 */
	private void setnewImgId(int iId)
	{
		// Example: with ids 0 to 4, removing id 1 turns 2, 3, 4 into 1, 2, 3. After
		// newImg.remove(1), ids again match list indices.
		for (int i = 0; i < newImg.size(); i++) {
			if(newImg.get(i).getid()>iId)
			{
				newImg.get(i).setid(newImg.get(i).getid()-1);
			}
		}	
	}
	/**
	 * 返回数组Position是否含有iSelectIndex
	 * @param iSelectIndex 将要移动的包的ID
	 * @return
	 */
	private boolean findPosition(int iSelectIndex )
	{
		// Position must not be null; the only caller checks that first.
		boolean bCun = false;
		for (int i = 0; i < Position.length; i++) 
		{
			if (Position[i]==iSelectIndex) 
			{
				bCun=true;
				break;
			}
		}
		return bCun;
	}
	View.OnClickListener mClick = new View.OnClickListener() 
	{	
		@Override
		public void onClick(View v) {
			// One pause dialog is created on first use and reused afterwards.
			if(v.getId() == R.id.ib_pause)
			{
				if(dialog_pause == null)
				{
					dialog_pause = new PauseDialog(GameActivityScene5.this, R.style.MyDialog, handler);
				}
				dialog_pause.show();//暂停
			}	
			else if (v.getId() == R.id.img_btn_Refresh) 
			{
				// "0" opens the store instead of refreshing.
				if(refCount.equals("0"))//如果刷新按钮是0，就是弹出刷新对话框
				{
					if(storeDialog == null) 
					{
						storeDialog = new StoreDialog(GameActivityScene5.this, R.style.MyDialog, handler);
					}
					storeDialog.show();
				}
				else if(refCount.equals("")) 
				{
					//此时有购买过无限刷新,不用再刷新按钮减一
					refresh(2);
				}
				else {
					// Example: "3" becomes "2"; it is stored right away, then the refresh runs.
					int refC = Integer.parseInt(refCount);
					refC--;
					refCount = String.valueOf(refC);
					img_btn_Refresh.setText(refCount);
					editor.putString("refCount", refCount);
					editor.commit();
					refresh(2);
				}
			}	
		}
	};
//	单点触摸
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		float fX = event.getX();// 触摸点的x坐标
		float fY = event.getY();// 触摸点的y坐标
		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
			// 当前触碰点下来的时候
			iSelectIndex = getIndexWithPoint(new Point((int) fX, (int) fY)); //管道点击矩阵
			iSelectIndex1 = getIndexWithPoint1(new Point((int) fX, (int) fY));//包点击矩阵
			// Tapping a grid cell calls rotate() on its piece, then re-runs the path check.
			if (iSelectIndex > -1 && bOver==false) //可以旋转点击改包
			{	
				// Cell i's top-left maps back to index i, so the body runs only for the tapped
				// cell.
				for (int i = 0; i < arrPipes.length; i++) 
				{
					int x = arrPipes[i].x;
					int y = arrPipes[i].y;
					int iNewSelectIndex = getIndexWithPoint(new Point(x, y));
					if (iSelectIndex == iNewSelectIndex) 
					{
						if(Position!=null)
						{
							// Fixed pieces and obstacles cannot be turned.
							if(!findPosition(iSelectIndex))
							{
								for (int j = 0; j < arrUseImg.size(); j++) 
								{
									if (arrUseImg.get(j).getid() == iSelectIndex) 
									{
										// In the level-1 tutorial, the tap resumes the conveyor,
										// allows dragging again and removes the hand hint.
										if (iLevel==1&&bFirst==true) {
											if (bkeyituodong==false) {
												bkeyituodong=true;
												bmThreadRun=true;
												animationDrawableshou.stop();
												relLayout.removeView(shou1);
											}							
										}
										SoundPlayer.playSound(R.raw.item);
										arrUseImg.get(j).rotate();		
										// check() needs fresh bCheck marks and a path list that
										// starts with entry pipes -2 and -1.
										for (int z = 0; z < arrUseImg.size(); z++) {
											arrUseImg.get(z).setbCheck(false);
										}
										arrFlowWater.removeAll(arrFlowWater);
										arrFlowWater.add(arrUseImg.get(getarrUseImgid(-2)));
										arrFlowWater.add(arrUseImg.get(getarrUseImgid(-1)));
										if (check()) 
										{
											success();
										}
									}
								}
							}
						}
						else {
							for (int j = 0; j < arrUseImg.size(); j++) 
							{
								if (arrUseImg.get(j).getid() == iSelectIndex) 
								{
									SoundPlayer.playSound(R.raw.item);
									arrUseImg.get(j).rotate();		
									for (int z = 0; z < arrUseImg.size(); z++) {
										arrUseImg.get(z).setbCheck(false);
									}
									arrFlowWater.removeAll(arrFlowWater);
									arrFlowWater.add(arrUseImg.get(getarrUseImgid(-2)));
									arrFlowWater.add(arrUseImg.get(getarrUseImgid(-1)));
									if (check()) 
									{
										success();
									}
								}
							}	
						}
							
					}
				}
			}
			else if (iSelectIndex1 > -1 && bOver==false) //可以移动的包
			{
				// Finds the queue piece whose centre lies in the touched slot.
				for (int i = 0; i < newImg.size(); i++)//待选水管进行矩阵比较
				{
					int x = (int) (newImg.get(i).getLeft() + 25 * dm.density);
					int y = (int) (newImg.get(i).getTop() + 25 * dm.density);
		
					int iNewSlelctIndex1 = getIndexWithPoint1(new Point(x, y));

					if (iSelectIndex1 == iNewSlelctIndex1)
					{
						// Touching the conveyor dismisses the help overlay and the hand hint.
						if (iLevel==1||iLevel==2) {
							rel_help.setVisibility(View.GONE);//取消遮蔽
							rel_help.removeAllViews();
							img_shou.clearAnimation();
							img_shou.setVisibility(View.GONE);
						}
						if(iLevel==6)	//隐藏第6关说明
						{
							rel_help.setVisibility(View.GONE);
						}					
						// On level 1 a piece can be picked up only while dragging is allowed.
						if(iLevel==1)
						{	
							if(bkeyituodong==true)
							{
								ItemImgView img = new ItemImgView(GameActivityScene5.this);
								img.setMinimumHeight((int) (ITEM_H * dm.density));
								img.setMinimumWidth((int) (ITEM_W * dm.density));
								img.setType(newImg.get(i).getType());
								// The source switches to the type + 1000 bitmap while it is picked
								// up. Each cancel path below subtracts the 1000 again.
								newImg.get(i).setType(newImg.get(i).getType()+1000);
								Bitmap bm = newImg.get(i).getBitmap();
								newImg.get(i).setImageBitmap(bm);
								iIndex = newImg.get(i).getid();	
								img.setImageBitmap(newImg.get(i).getiBackgroundId());
								
								RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams((int) (ITEM_W * dm.density),(int) (ITEM_H * dm.density));
								// The floating copy starts 25 dp above the source and shows the
								// source's stored bitmap.
								layoutParams.setMargins((newImg.get(i).getLeft()),(int) (newImg.get(i).getTop() - 25 * dm.density),
										-(int) (ITEM_W * dm.density), -(int) (ITEM_H * dm.density));
								relLayout.addView(img, layoutParams);// 盛放长按进行移动的包的容器，是个全局变量
								arrTuoDongImg.add(img);
								bDown = true;	
							}												
						}
						else {
							ItemImgView img = new ItemImgView(GameActivityScene5.this);
							img.setMinimumHeight((int) (ITEM_H * dm.density));
							img.setMinimumWidth((int) (ITEM_W * dm.density));
							
							img.setType(newImg.get(i).getType());						
							newImg.get(i).setType(newImg.get(i).getType()+1000);
							Bitmap bm = newImg.get(i).getBitmap();
							newImg.get(i).setImageBitmap(bm);
							
							iIndex = newImg.get(i).getid();		
							img.setImageBitmap(newImg.get(i).getiBackgroundId());
							RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams((int) (ITEM_W * dm.density),(int) (ITEM_H * dm.density));
							layoutParams.setMargins(newImg.get(i).getLeft(),(int) (newImg.get(i).getTop() - 25 * dm.density),
									-(int) (ITEM_W * dm.density), -(int) (ITEM_H * dm.density));
							relLayout.addView(img, layoutParams);// 盛放长按进行移动的包的容器，是个全局变量
							arrTuoDongImg.add(img);
							bDown = true;
						}
					}
				}
			}					
			break;
			
		case MotionEvent.ACTION_MOVE:
			// Keeps the copy's centre under the finger.
			if (iSelectIndex1 > -1 && bDown == true) 
			{
				RelativeLayout.LayoutParams dragParams;
				dragParams =(RelativeLayout.LayoutParams) arrTuoDongImg.get(0).getLayoutParams();
				float x2 = dragParams.leftMargin;
				// Because getLeft() tracks leftMargin after layout, left comes to about fX - width
				// / 2; for example, fX 300 and width 100 give 250.
				int left = (int) (fX- arrTuoDongImg.get(0).getLeft()- arrTuoDongImg.get(0).getWidth() / 2+ x2);
				
				float y2 = dragParams.topMargin;
				int top = (int) (fY - arrTuoDongImg.get(0).getTop()- arrTuoDongImg.get(0).getHeight() / 2 + y2);
				dragParams.setMargins(left, top, -dragParams.width, -dragParams.height);
				
				arrTuoDongImg.get(0).setLayoutParams(dragParams);
				int x = (int) (arrTuoDongImg.get(0).getLeft() + 25 * dm.density);
				int y = (int) (arrTuoDongImg.get(0).getTop() + 25 * dm.density);	
				int iMoveIndex = getIndexWithPoint(new Point(x, y));
				// The grey marker shows the target cell only inside the grid, never over the
				// machine zone.
				if (iMoveIndex != -1&&iMoveIndex<32) 
				{			
					move_case.setVisibility(View.VISIBLE);
					RelativeLayout.LayoutParams caseLayPms = (RelativeLayout.LayoutParams) move_case.getLayoutParams();
					caseLayPms.setMargins(arrPipes[iMoveIndex].x, arrPipes[iMoveIndex].y, -dragParams.width,-dragParams.height);
					move_case.setLayoutParams(caseLayPms);
				}
				else {
					move_case.setVisibility(View.INVISIBLE);
				}
			}
			break;
		case MotionEvent.ACTION_UP:
			// 当前触屏点抬起的时候
			if (iSelectIndex1 > -1 && bDown == true) 
			{
				

				int x = arrTuoDongImg.get(0).getLeft()+ arrTuoDongImg.get(0).getWidth() / 2;//将要移动的包的全局坐标
				int y = arrTuoDongImg.get(0).getTop() + arrTuoDongImg.get(0).getHeight() / 2;
				
				int iMoveIndex = getIndexWithPoint(new Point(x, y));//根据实际位置获得地图对就的位置
				// Any other value from getIndexWithPoint is a grid cell.
				if (iMoveIndex>-1&&iMoveIndex!=100) //可移动
				{
					// Level 1 is scripted: 509 is accepted only on cell 11 (row 1, col 3) and 512
					// only on cell 19 (row 2, col 3).
					if (iLevel==1) 
					{
						if(iMoveIndex==11&&arrTuoDongImg.get(0).getType()==509)
						{
							// After 509 is placed, dragging is blocked and the hand appears over
							// cell 11 until the tap handled in ACTION_DOWN.
							if (iLevel==1&&bFirst==true) {
								bkeyituodong=false;
								if(arrTuoDongImg.get(0).getType()!=512)
								{
									shou1();//提示向高亮的格子中移动
								}		
							}
							addView(iMoveIndex);
							if(check())
							{
								success();
							}
						}
						else if(iMoveIndex==19&&arrTuoDongImg.get(0).getType()==512)
						{							
							addView(iMoveIndex);
							if(check())
							{
								success();
							}
						}
						else {
							// Wrong cell: the source takes back its normal bitmap and the copy is
							// removed.
							newImg.get(iIndex).setType(newImg.get(iIndex).getType()-1000);
							Bitmap bm = newImg.get(iIndex).getBitmap();
							newImg.get(iIndex).setImageBitmap(bm);
							relLayout.removeView(arrTuoDongImg.get(0));
						}
					}
					else {
						for (int i = 0; i < arrPipes.length; i++){//遍历所以可能位置
							int cellX = arrPipes[i].x;
							int cellY = arrPipes[i].y;
							int iMoveSelectIndex = getIndexWithPoint(new Point(cellX, cellY));//找到对就确定的格子	
							if (iMoveIndex == iMoveSelectIndex) 
							{
								boolean cunzai=false;
								// Any piece with that id blocks the drop, including fixed pieces
								// and obstacles.
								if(arrUseImg.size()!=0)
								{
									for (int j = 0; j < arrUseImg.size(); j++) //看将要存放的位置有没有包									
									{
										if (arrUseImg.get(j).getid()==iMoveIndex) {
											cunzai = true;
										}
									}
									if(!cunzai)
									{
										//找到对应的格子并且没有被占用，就把新image传递到useImg的尾部
										addView(iMoveIndex);
										if(check())
										{
											success();
										}
									}
									else 
									{
										newImg.get(iIndex).setType(newImg.get(iIndex).getType()-1000);
										Bitmap bm = newImg.get(iIndex).getBitmap();
										newImg.get(iIndex).setImageBitmap(bm);
										relLayout.removeView(arrTuoDongImg.get(0));//没有移动到位子上时去掉初始化的img
									}
								}
								else {
									if(iLevel==1)
									{
										if (iLevel==1&&bFirst==true) {
											bkeyituodong=false;
											if (arrTuoDongImg.get(0).getType()!=512) 
											{
												shou1();//提示向高亮的格子中移动
											}							
										}
									}
									//还没有使用任何图片
									addView(iMoveIndex);
									if(check())
									{
										success();
									}
								}	
							}
						}	
					}
						
				} 
				else if(iMoveIndex==100)
				{
					// The machine accepts only while idle. The piece leaves the queue; ids are
					// renumbered before the removal.
					if (bMachineReady==true) 
					{
						arrTuoDongImg.get(0).setVisibility(View.GONE);
						newImg.get(iIndex).setVisibility(View.GONE);
						setnewImgId(iIndex);
						newImg.remove(iIndex);
						handler.sendEmptyMessage(MAG_PROCESS);//蓄能开始
					}
					else 
					{
						newImg.get(iIndex).setType(newImg.get(iIndex).getType()-1000);
						Bitmap bm = newImg.get(iIndex).getBitmap();
						newImg.get(iIndex).setImageBitmap(bm);
						relLayout.removeView(arrTuoDongImg.get(0));
					}
					
				}
				else 
				{
					//将画面返回原位置
					newImg.get(iIndex).setType(newImg.get(iIndex).getType()-1000);
					Bitmap bm = newImg.get(iIndex).getBitmap();
					newImg.get(iIndex).setImageBitmap(bm);
					relLayout.removeView(arrTuoDongImg.get(0));
					
				}

				// Every drag ends here, whatever the outcome.
				move_case.setVisibility(View.INVISIBLE);
				arrTuoDongImg.clear();
				iIndex = -1; 
				bDown = false; 
			}
		default:
			break;
		}
		return true;
	}
	private void success() {
		// Marks the win, then gives each path piece its step. The exit pipes come last so the
		// water runs out of cell 7.
		bOver=true;//过关,赢了
		// Index 2 is the start cell; it seeds the first frontier at step 2, after entry steps 0
		// and 1.
		arrFlowWater1.add(arrFlowWater.get(2));
		setiFlowid(2);
		arrFlowWater.add(arrUseImg.get(getarrUseImgid(32)));//出口处的水管
		arrFlowWater.add(arrUseImg.get(getarrUseImgid(33)));//出口处的水管
		// The exits continue the step count of cell 7; for example, step 9 there gives 10 and 11.
		arrFlowWater.get(getarrFlowid(32)).setiFlow(arrUseImg.get(getarrUseImgid(7)).getiFlow()+1);
		arrFlowWater.get(getarrFlowid(32)).setiBeforeid(7);
		arrFlowWater.get(getarrFlowid(33)).setiFlow(arrUseImg.get(getarrUseImgid(7)).getiFlow()+2);
		arrFlowWater.get(getarrFlowid(33)).setiBeforeid(32);
		SoundPlayer.startMusicGo();
		handler.sendEmptyMessage(MAG_FLOW);//水流开始,游戏结束
	}
	/**
	 * Puts the dragged copy on cell iMoveIndex, hands it to arrUseImg with the cell as its id, and
	 * takes the source off the queue. setnewImgId must run before newImg.remove. The path state
	 * is then reset as after a rotation, ready for check().
	 */
	private void addView(int iMoveIndex) 
	{	
		Point pNew = getPointWithIndex(iMoveIndex);
		RelativeLayout.LayoutParams dragParams;
		dragParams = (RelativeLayout.LayoutParams)  arrTuoDongImg.get(0).getLayoutParams();
		dragParams.setMargins(pNew.x, pNew.y, -dragParams.width,-dragParams.height);
		arrTuoDongImg.get(0).setLayoutParams(dragParams);
		// The copy's id becomes its cell id, which the occupancy check and canInto look up.
		arrTuoDongImg.get(0).setid(iMoveIndex);	
		arrUseImg.add(arrTuoDongImg.get(0));	
		setnewImgId(iIndex);
		newImg.get(iIndex).setVisibility(View.GONE);//去掉移动的水管
		newImg.remove(iIndex);
		
		for (int z = 0; z < arrUseImg.size(); z++) {
			arrUseImg.get(z).setbCheck(false);
		}
		arrFlowWater.removeAll(arrFlowWater);
		arrFlowWater.add(arrUseImg.get(getarrUseImgid(-2)));
		arrFlowWater.add(arrUseImg.get(getarrUseImgid(-1)));
	}
	private ArrayList<ItemImgView> getFlow(int iFlowid) 
	{
		// Collects the pieces due at a given step. Branches of a tee share a step and animate
		// together.
		ArrayList<ItemImgView> arrlist = new ArrayList<ItemImgView>();
		for (int i = 0; i < arrFlowWater.size(); i++) 
		{
			if(arrFlowWater.get(i).getiFlow()==iFlowid)
			{
				arrlist.add(arrFlowWater.get(i));
			}
		}
		return arrlist;
	}
	private int getMAXiFlow() {
		// Returns 0 for an empty list; the step values are never negative here.
		int iMax=0;
		for (int i = 0; i < arrFlowWater.size(); i++) 
		{
			if(arrFlowWater.get(i).getiFlow()>iMax)
			{
				iMax=arrFlowWater.get(i).getiFlow();
			}
		}
		return iMax;
	}
	private void setiFlowid(int iFlow) 
	{	
		// Breadth-first step numbering: each frontier piece gets step iFlow in findiFlow, which
		// queues its successors in arrFlowWater2. That list becomes the next frontier, and
		// recursion continues until every path piece has bFlow set.
		for (int l= 0; l < arrFlowWater1.size(); l++) 
		{
			int type=arrFlowWater1.get(l).getType();
			int id=arrFlowWater1.get(l).getid();
			int before=-10;
			// At step 2, findiFlow works out the previous id from the start cell, so this value is
			// replaced there.
			if(iFlow==2)
			{
				before=-10;
			}
			else {
				before=arrFlowWater1.get(l).getiBeforeid();
			}
			findiFlow(type, id, iFlow, before);
		}
		arrFlowWater1.clear();
		if (arrFlowWater2!=null) 
		{
			for (int i = 0; i < arrFlowWater2.size(); i++) 
			{
				arrFlowWater1.add(arrFlowWater2.get(i));
			}
			arrFlowWater2.clear();
			// Example: straight 502s on cells 0 to 7 get steps 2 to 9, one call per step.
			if (findbFlow()==false) 
			{
				setiFlowid(iFlow+1);	
			}
		}
		
	}
	private boolean findbFlow() {
		boolean bkeyi=true;
		for (int i = 0; i < arrFlowWater.size(); i++) {
			if (arrFlowWater.get(i).getbFlow()==false) {
				bkeyi=false;
				break;
			}
		}
		return bkeyi;
	}

	private void findiFlow(int iType, int id, int iFlow, int before)
	{
		int[] igoto = null;
		// Pieces that already have a step are skipped, so loops and rejoining branches keep their
		// earliest step.
		if (arrFlowWater.get(getarrFlowid(id)).getbFlow()==false) 
		{
			arrFlowWater.get(getarrFlowid(id)).setiFlow(iFlow);
			arrFlowWater.get(getarrFlowid(id)).setbFlow(true);
			
			// The start cell's previous id is the cell left of it, so the direction tables below
			// work for it too.
			if(iFlow==2)//点击图片后第二轮找水流
			{
				if (id == 0) {
					before=-1;
				}else if (id == 8)
				{
					before = 7;
				}else if (id == 16)
				{
					before = 15;
				}else if(id == 24)
				{
					before = 23;
				}
			}
			if(iType == 501) 
			{
				if (id==(before - 8)) 
		        {
					igoto = new int[] { id - 8 };
				}
				else if (id==(before + 8))
				{
					igoto = new int[] {  id + 8 };
				}
			}
			else if (iType == 502)
			{
				if (id==(before - 1)) 
				{
					igoto = new int[] {  id - 1 };
				}
				else if (id==(before + 1) && id != 7) 
				{
					igoto = new int[] { id + 1 };
				}
			}
			else if (iType == 503) 
			{
				if (id==(before + 1)) 
                {
					igoto = new int[] {  id + 8 };
				}
				else if (id==(before - 8)) 
				{
					igoto = new int[] { id - 1 };
				}
			}
			else if (iType == 504)
			{
				if (id==(before + 8)) 
				{
					igoto = new int[] { id - 1 };
				} else if (id==(before + 1)) 
				{
					igoto = new int[] { id - 8 };
				}
			}
			else if (iType == 505) 
			{
				if (id==(before + 8)) 
				{
					igoto = new int[] {id + 1 };
				} 
				else if (id==(before - 1))
				{
					igoto = new int[] {id - 8 };
				}
			}
			else if (iType == 506) 
			{
				if (id==(before - 1)) 
                {
					igoto = new int[] {id + 8};
				}
                else if (id==(before - 8) && id != 7 )
				{
					igoto = new int[] { id + 1 };
				}
			}
			else if (iType == 507)
			{
				if (id==(before + 1)) 
				{
					igoto = new int[] { id - 8, id + 8 };
				}
				else if (id==(before + 8))
				{
					igoto = new int[] { id - 1, id + 8 };
				} 
				else if (id==(before - 8)) 
				{
					igoto = new int[] { id - 1,id -8 };
				} 
			}
			else if (iType == 508) 
			{			
				if (id==(before - 1)) 
                {
					igoto = new int[] { id - 1, id - 8 };
				}
				else if (id==(before + 1))
				{
					igoto = new int[] { id + 1, id - 8 };
				}
				else if (id==(before + 8))
				{
					igoto = new int[] { id - 1, id + 1};
				}
			}
			else if (iType == 509) 
			{			
				if (id==(before - 1)) 
                {
					igoto = new int[] { id - 8, id + 8 };
				} 
                else if (id==(before + 8))
				{
					igoto = new int[] { id +1 ,id + 8 };
				} 
                else if (id==(before - 8))
				{
					igoto = new int[] { id +1 ,id - 8 };
				} 
			}
			else if (iType == 510) 
			{		
				if (id==(before -1)) 
                {
					igoto = new int[] { id - 1, id + 8 };
				}
                else if (id==(before + 1) && id != 7) 
				{
					igoto = new int[] { id + 1, id + 8 };
				}
				else if (id==(before - 8)&& id != 7)
				{
					igoto = new int[] { id - 1,id +1 };
				} 
				else if(id==7&&id==(before - 8))
				{
					igoto = new int[] { 6};
				}
				else if(id==(before + 1)&&id==7)
				{
					igoto = new int[] { 15};
				}
			}
			else if (iType == 511)
			{
				if(id==(before - 1))
				{
					igoto = new int[] { id - 1, id - 8 ,id + 8};
				}
				else if(id==(before + 1))
				{
					igoto = new int[] { id + 1, id - 8 ,id + 8};
				}
				else if(id==(before - 8))
				{
					igoto = new int[] { id - 1, id - 8 ,id + 1};
				}
				else if(id==(before + 8))
				{
					igoto = new int[] { id - 1, id + 8 ,id + 1};
				}
			}
		
	if (igoto != null) 
	{
		for (int i=0;i< igoto.length;i++) 
		{
			// Each successor records this piece as its previous id, so the next step knows its
			// entry side. The target must be in arrFlowWater, which check() ensured.
			arrFlowWater.get(getarrFlowid(igoto[i])).setiBeforeid(id);
			arrFlowWater2.add(arrFlowWater.get(getarrFlowid(igoto[i])));
		}
	}
	}
		
	}
	/**
	 * 返回arrFlowWater中id为id的对就数组值
	 * @param id
	 * @return
	 */
	private int getarrFlowid(int id) {
		// Returns -1 when the id is absent.
		int off=-1;
		for (int i = 0; i < arrFlowWater.size(); i++) {
			if(arrFlowWater.get(i).getid() == id)
			{
				off=i;
				break;
			}
		}

		return off;
	}
	
	@Override
	protected void onDestroy() 
	{	
		// Stops the conveyor loop and the spawner before the views are removed.
		handler.removeCallbacks(mRunnable);
		if(thread!=null)// onCreate 出错时还没有出件线程
			thread.interrupt();
		bmThreadRun = false;
		bBackLevel=false;
		SoundPlayer.pauseMusicGo();	
		if(arrData != null)
		{
			arrData.clear();
		}
		nextLevel();
		bBlood=true;
		super.onDestroy();
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back always leaves to the menu and closes this screen.
		if (keyCode == KeyEvent.KEYCODE_BACK)
		{
			// 点击后退
			Intent intent = new Intent(GameActivityScene5.this, MenuActivity.class);
			startActivity(intent);
			finish();
			return true;
		}

		return super.onKeyDown(keyCode, event);
	}
	@Override
	protected void onResume() 
	{
		super.onResume();
		// Pause and refresh are re-enabled, since MAG_FLOW and an empty bar disable them.
		ib_pause.setClickable(true);//暂停
		img_btn_Refresh.setClickable(true);//刷新键可用		
		if(iIntoState == INTO_STATE_LEVEL)
		{
			
		}
		 else if(iIntoState == INTO_STATE_REPLAY)
		 {
			 	// Replays the same level with fresh state; levels 1, 2 and 6 get their help
			 	// overlay again.
			 	rel_help.removeAllViews();
				iSelectIndex = -1;
				iSelectIndex1 = -1;
				iIndex = -1;
				iTime = 0;
				iFlow = 0;
				bDown = false;
				bOver = false;
				bBlood = true;
				bSetBarMax = false;
				app.setiCurLevel(iLevel);
				if (iLevel==6||iLevel==2||iLevel==1) 
				{
					rel_help.addView(new HelpView5(GameActivityScene5.this, dm, iLevel));//遮蔽宫格				
				}
				nextLevel();
				initMap();
				bMachineReady = true;
				handler.sendEmptyMessage(MAG_WAIT);
				iIntoState = INTO_STATE_LEVEL;
		 }
		 else if(iIntoState == INTO_STATE_NEXTLEVEL)
		 {
			 // After the last level (99) it leaves to the menu instead of loading another level.
			 if (iLevel==99) {
				Intent intent = new Intent(GameActivityScene5.this, MenuActivity.class);
				startActivity(intent);	
				iIntoState = INTO_STATE_LEVEL;
				finish();
			}
			else if(iLevel == 5 && !jihuo)
			{
				guanQia();
			}
			else 
			{
				rel_help.removeAllViews();
				iSelectIndex = -1;
				iSelectIndex1 = -1;
				iIndex = -1;
				iTime = 0;
				iFlow = 0;
				bDown = false;
				bOver = false;
				bBlood = true;
				bSetBarMax = false;
				// Example: after winning level 3 with scene5Level at 3, the win sets it to 4, so
				// this moves to level 4.
				if(iLevel < app.getScene5Level()) 
				{
					iLevel += 1;
				}
				app.setiCurLevel(iLevel);
				if (iLevel==6||iLevel==2) {
					rel_help.addView(new HelpView5(GameActivityScene5.this, dm, iLevel));//遮蔽宫格	
				}
				nextLevel();
			
				initMap();
				bMachineReady = true;
				handler.sendEmptyMessage(MAG_WAIT);
				iIntoState = INTO_STATE_LEVEL;
			}
		 }
		 else if (iIntoState == INTO_STATE_BACKLEVLE) 
		 {
			// Leaves for the menu and resets the state so a later resume does nothing.
			Intent intent = new Intent(GameActivityScene5.this, MenuActivity.class);
			startActivity(intent);
			iIntoState = INTO_STATE_LEVEL;
			finish();
		}	
		 
	}
	@Override
	public void onWindowFocusChanged(boolean hasFocus) 
	{
		// Losing focus sets bHome, which halts new pieces, the timer, the bar countdown and the
		// flow animation. On return, the timer and a partly drained bar (each unless a tick is
		// still pending) and a halted win flow are restarted. The
		// conveyor stays stopped after a win (bOver), and on level 1 while the first piece waits
		// at the tutorial stop point.
		super.onWindowFocusChanged(hasFocus);
		if(hasFocus)
		{
			if(bOver==false)
			{
				bmThreadRun = true;
			}
			else {
				bmThreadRun = false;
			}
			if(iLevel==1&&newImg.size()>0)
			{
				if (newImg.get(0).getLeft()<=dm.widthPixels/2-50*dm.density&&newImg.get(0).getLeft()>0) 
				{
					bmThreadRun = false;
				}
				else {
					bmThreadRun = true;//防止当水管进入传送带时出现抖动现象
				}
				
			}	
			bHome = false;
			if(pbar_blood.getProgress()<10&&pbar_blood.getProgress()>0&&!handler.hasMessages(MAG_BLOOD))
			{
				handler.sendEmptyMessage(MAG_BLOOD);
			}
			
			if(iTime<120&&!handler.hasMessages(MAG_TIME))
			{
				handler.sendEmptyMessage(MAG_TIME);
			}
			// After a finished flow, iFlow is getMAXiFlow() + 2, past this limit, so the result
			// screen does not open again.
			if(bOver&&iFlow<=getMAXiFlow()+1&&!handler.hasMessages(MAG_FLOW))
			{
				handler.sendEmptyMessage(MAG_FLOW);
			}
			
			
		}
		else {
			bHome = true;
			bmThreadRun = false;
		}
	}
	@Override
	protected void onStop() 
	{
		// Saves the refresh count, including counts set by a purchase, whenever the screen stops.
		editor.putString("refCount", refCount);	
		editor.commit();
		super.onStop();
	}
}
