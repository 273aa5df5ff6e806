package cn.solrelin.checkversion;

import android.app.Activity;

/**
 * Stand-in for the maker's update check, whose update service can't be had: it finds no newer
 * version and shows nothing.
 */
public class CheckVersion {

	public CheckVersion(Activity activity) {
	}

	public void Check() {
	}
}
