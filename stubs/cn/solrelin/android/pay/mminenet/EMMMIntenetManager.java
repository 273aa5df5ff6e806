package cn.solrelin.android.pay.mminenet;

import android.app.Activity;
import android.content.Context;

import cn.solrelin.android.pay.common.OnLoginFinishListener;
import cn.solrelin.android.pay.common.OnPayFinishListener;
import cn.solrelin.android.pay.util.PayConstant;

/**
 * Stand-in for the maker's billing and sign-in SDK, which can't be had. No sign-in takes place
 * and every payment answers unpaid, with the result codes of the project's own PayConstant.
 */
public class EMMMIntenetManager {

	protected static EMMMIntenetManager instance;

	public static EMMMIntenetManager getInstance(Context context) {
		if (instance == null) {
			instance = new EMMMIntenetManager();
		}
		return instance;
	}

	public void init(Context context, OnLoginFinishListener loginListener) {
		loginListener.onLoginFinish(PayConstant.LOGIN_STATE_FAILED);
	}

	public void pay(Activity activity, int productId, int price, String payCode, int count,
			OnPayFinishListener payListener, OnLoginFinishListener loginListener) {
		payListener.onPayFinish(PayConstant.PAY_STATE_FAILED);
	}
}
