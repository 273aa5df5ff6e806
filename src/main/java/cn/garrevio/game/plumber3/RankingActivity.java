/*
 * Builds a scrolling list in code from every value in the "score" preferences, highest first. Each
 * row pairs the nickname held by PlumberApp with one score, so rows carry no level label. The
 * whole view is built once in onCreate.
 */
package cn.garrevio.game.plumber3;

import android.app.Activity;
import android.os.Bundle;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * 排行榜：没有排行服务器，只显示本机保存的成绩。每关的最高分（"score" 配置，
 * 场景1的键为关卡号，其他场景为"场景-关卡"）从高到低各占一行，名字为玩家昵称。
 */
public class RankingActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		PlumberApp app = (PlumberApp) getApplication();

		List<Integer> scores = new ArrayList<Integer>();
		// Every stored value is cast to Integer, so any entry of another type in this preferences
		// file would throw ClassCastException here.
		for (Object value : getSharedPreferences("score", MODE_PRIVATE).getAll().values()) {
			scores.add((Integer) value);
		}
		// reverseOrder sorts highest first: 30, 120 and 75 become 120, 75 and 30. Equal scores
		// each keep their own row.
		Collections.sort(scores, Collections.reverseOrder());

		LinearLayout llList = new LinearLayout(this);
		llList.setOrientation(LinearLayout.VERTICAL);
		// Padding here is in raw pixels, not dp.
		llList.setPadding(20, 10, 20, 10);

		TextView tvTitle = new TextView(this);
		tvTitle.setText(R.string.title_ranking);
		tvTitle.setTextSize(26);
		tvTitle.setGravity(Gravity.CENTER);
		llList.addView(tvTitle);

		// The header row uses the same two-column layout as the score rows, so the titles line up
		// with them.
		llList.addView(newRow(getString(R.string.title_name), getString(R.string.title_score)));
		for (int iScore : scores) {
			llList.addView(newRow(app.gGameName, String.valueOf(iScore)));
		}

		ScrollView sv = new ScrollView(this);
		sv.addView(llList);
		setContentView(sv);
	}

	/**
	 * 一行：昵称和分数各占一半
	 */
	private LinearLayout newRow(String sName, String sScore) {
		LinearLayout llRow = new LinearLayout(this);
		TextView tvName = new TextView(this);
		tvName.setText(sName);
		tvName.setTextSize(18);
		// A width of 0 with weight 1 in both columns splits the row evenly, whatever the text
		// length.
		llRow.addView(tvName, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
		TextView tvScore = new TextView(this);
		tvScore.setText(sScore);
		tvScore.setTextSize(18);
		llRow.addView(tvScore, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
		return llRow;
	}
}
