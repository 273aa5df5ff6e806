package cn.solrelin.android.pay.mminenet;

import android.app.Activity;

import cn.solrelin.android.pay.common.OnLoginFinishListener;
import cn.solrelin.android.pay.common.OnPayFinishListener;
import cn.solrelin.android.pay.util.PayConstant;

/**
 * Test code alone: puts a billing stand-in that answers paid in place of the unpaid one.
 */
public class PaidBilling {

	public static void paid(boolean paid) {
		EMMMIntenetManager.instance = paid ? new EMMMIntenetManager() {
			@Override
			public void pay(Activity activity, int productId, int price, String payCode, int count,
					OnPayFinishListener payListener, OnLoginFinishListener loginListener) {
				payListener.onPayFinish(PayConstant.PAY_STATE_SUCCESS);
			}
		} : null;
	}
}
