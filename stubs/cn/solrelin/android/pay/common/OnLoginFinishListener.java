package cn.solrelin.android.pay.common;

/**
 * Stand-in for the maker's pay SDK callback, which can't be had: told the result of a sign-in.
 */
public interface OnLoginFinishListener {
	void onLoginFinish(int result);
}
