/*
 * Starts an in-app purchase as soon as it is constructed and reports the outcome to the game
 * through a Handler. The constructor stores the product id, price, level index and success message
 * code, then calls showTipDialog, which maps the product id to a pay code and passes both to the
 * payment manager. The manager's callback turns the result code into Handler messages or toasts,
 * and every result ends with a delayed BTN_ENABLE message.
 */
package cn.garrevio.game.plumber3.pay;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.widget.Toast;

import cn.solrelin.android.pay.common.OnLoginFinishListener;
import cn.solrelin.android.pay.common.OnPayFinishListener;
import cn.solrelin.android.pay.mminenet.EMMMIntenetManager;

public class PayDialog{
	
	/**
	 * 最大关卡
	 */
	public static final int MAX_LEVEL = 6;
	
	/**
	 * Message code sent to the handler 500 ms after any payment result, whatever that result was.
	 */
	public static final int BTN_ENABLE = 6666666;
	
	/**
	 * 点击取消或者关闭返回游戏的msg.what值 
	 */
	private static final int PAYCANCLE = 20000;
	
	private Activity mContext;
	
	private Handler mHandler;
	
	/**
	 * Message code the handler receives when the purchase succeeds.
	 */
	private int iWhat;
	/**
	 * 要购买的商品编号
	 */
	private int iArrId;
	/**
	 * 要购买的商品所对应的价格
	 */
	private int iArrPrice;
	/**
	 * 当前关卡索引（标识是闯关还是返回）
	 */
	private int iIndex;

	/**
	 * The context must be an Activity, since the cast throws ClassCastException otherwise; the
	 * purchase starts immediately, so no extra call is needed.
	 */
	public PayDialog(Context c, Handler mHandler, int iWhat, int iArrId, int iArrPrice, int iIndex) {
		mContext = (Activity) c;
		this.mHandler = mHandler;
		this.iWhat = iWhat;
		this.iArrId = iArrId;
		this.iArrPrice = iArrPrice;
		this.iIndex = iIndex;
		showTipDialog();
	}

	public void showTipDialog(){
		// Ids outside 125001 to 125018 keep this default and are still sent to pay.
		String payCode_M = "";
		if(iArrId == 125001){
			payCode_M = "YOUR_PAYCODE_01";
		}else if(iArrId == 125002){
			payCode_M = "YOUR_PAYCODE_02";
		}else if(iArrId == 125003){
			payCode_M = "YOUR_PAYCODE_03";
		}else if(iArrId == 125004){
			payCode_M = "YOUR_PAYCODE_04";
		}else if(iArrId == 125005){
			payCode_M = "YOUR_PAYCODE_05";
		}else if(iArrId == 125006){
			payCode_M = "YOUR_PAYCODE_06";
		}else if(iArrId == 125007){
			payCode_M = "YOUR_PAYCODE_07";
		}else if(iArrId == 125008){
			payCode_M = "YOUR_PAYCODE_08";
		}else if(iArrId == 125009){
			payCode_M = "YOUR_PAYCODE_09";
		}else if(iArrId == 125010){
			payCode_M = "YOUR_PAYCODE_10";
		}else if(iArrId == 125011){
			payCode_M = "YOUR_PAYCODE_11";
		}else if(iArrId == 125012){
			payCode_M = "YOUR_PAYCODE_12";
		}else if(iArrId == 125013){
			payCode_M = "YOUR_PAYCODE_13";
		}else if(iArrId == 125014){
			payCode_M = "YOUR_PAYCODE_14";
		}else if(iArrId == 125015){
			payCode_M = "YOUR_PAYCODE_15";
		}else if(iArrId == 125016){
			payCode_M = "YOUR_PAYCODE_16";
		}else if(iArrId == 125017){
			payCode_M = "YOUR_PAYCODE_17";
		}else if(iArrId == 125018){
			payCode_M = "YOUR_PAYCODE_18";
		}
		// Quantity is fixed at 1, and the login listener is empty, so login results are ignored.
		EMMMIntenetManager.getInstance(mContext).pay(
				mContext,
				iArrId,
				iArrPrice,
				payCode_M,
				1,
				new OnPayFinishListener(){
					@Override
					public void onPayFinish(int iResult) {
						// Products 125001 and 125002 get a bare success message; any other product
						// also carries its id and level index, e.g. id 125005 at index 1 gives
						// arg1=125005, arg2=1.
						if(iResult == 1){
							//支付成功
							if(iArrId == 125001 || iArrId == 125002)
							{
								//调用计费成功函数
								mHandler.sendEmptyMessage(iWhat);
							}
							else{
								//调用计费成功函数
								Message msg=mHandler.obtainMessage();
								msg.arg1=iArrId;
								msg.arg2 = iIndex;
								msg.what = iWhat;
								mHandler.sendMessage(msg);
							}
						}else if(iResult == 13){
							//	支付超时
							Toast.makeText(mContext, "短信发送超时，请重新购买\n请确认手机信号及是否有短信拦截行为", Toast.LENGTH_LONG).show();
						}
						else if(iResult == 2){
							//取消
							if(iIndex == 1)
							{
								//返回游戏
								Message msg = mHandler.obtainMessage();
								// Only index 1 tells the game to resume; for other indexes a
								// cancel sends no message besides BTN_ENABLE.
								msg.what = PAYCANCLE;
								mHandler.sendMessage(msg);
							}
						}
						else if(iResult == 3){
							//支付错误
							Toast.makeText(mContext, "支付错误，请重新购买\n请确认手机信号及是否有短信拦截行为", Toast.LENGTH_LONG).show();
							if(iIndex == 1)
							{
								//返回游戏
								Message msg = mHandler.obtainMessage();
								msg.what = PAYCANCLE;
								mHandler.sendMessage(msg);
							}
						}
						else if(iResult == 0){
							//支付失败
							Toast.makeText(mContext, "支付失败，请重新购买\n请确认手机信号及是否有短信拦截行为", Toast.LENGTH_LONG).show();
							if(iIndex == 1)
							{
								//返回游戏
								Message msg = mHandler.obtainMessage();
								msg.what = PAYCANCLE;
								mHandler.sendMessage(msg);
							}
						}
						// Runs after every branch, including timeout and unknown codes, which send
						// nothing else.
						mHandler.sendEmptyMessageDelayed(BTN_ENABLE, 500);
					}
				},
				new OnLoginFinishListener() {
					public void onLoginFinish(int resultCode) {
						
					}
				});
	}
	
}
