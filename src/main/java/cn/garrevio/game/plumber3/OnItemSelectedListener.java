/*
 * Callback that receives the index of the newly selected page.
 */
package cn.garrevio.game.plumber3;

public interface OnItemSelectedListener {
	void onItemSelected(int position);
}
