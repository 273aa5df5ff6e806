package cn.solrelin.android.pay.common;

/**
 * Stand-in for the maker's pay SDK callback, which can't be had: told the result of a payment.
 */
public interface OnPayFinishListener {
	void onPayFinish(int result);
}
