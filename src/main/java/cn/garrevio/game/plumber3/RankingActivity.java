package cn.garrevio.game.plumber3;

import android.app.Activity;

// SKELETON
public class RankingActivity extends Activity {
}
