/*
 * Scene picker screen: three image buttons sit as pages in a SceneScrollLayout, and a row of dot
 * images marks the current page. The last viewed page is read from PlumberApp at start and saved
 * again whenever the scroll layout reports a selection. Tapping a scene button stores its scene
 * number in PlumberApp and moves on to MenuActivity, while Back returns to MainActivity.
 */
package cn.garrevio.game.plumber3;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;

public class SceneActivity extends Activity implements View.OnClickListener {

	public static float fDensity;
	private SceneScrollLayout mScrollLayout;
	private LinearLayout llDian;
	private int iCurPosition;// 当前页码
	ImageButton btnScene0;
	ImageButton btnScene4;
	ImageButton btnSceneCome;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		try {
			requestWindowFeature(Window.FEATURE_NO_TITLE);
			getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
					WindowManager.LayoutParams.FLAG_FULLSCREEN);

			setContentView(R.layout.scene);

			// Stored statically so other code can read the density without a context.
			fDensity = getApplicationContext().getResources().getDisplayMetrics().density;

			llDian = (LinearLayout) findViewById(R.id.sceneDianLayout);

			mScrollLayout = (SceneScrollLayout)  findViewById(R.id.sceneScrollLayout);
			mScrollLayout.setOnItemSelectedListener(mItemSelected);

			// 直接增加图片
			btnScene4 = new ImageButton(this);
			// Page order follows the add order: btnScene4 is page 0, btnScene0 is page 1 and
			// btnSceneCome is page 2.
			btnScene4.setBackgroundResource(R.drawable.btn_scene_4);
			mScrollLayout.addView(btnScene4);
			btnScene4.setOnClickListener(this);

			btnScene0 = new ImageButton(this);
			btnScene0.setBackgroundResource(R.drawable.btn_scene_0);
			mScrollLayout.addView(btnScene0);
			btnScene0.setOnClickListener(this);

			btnSceneCome = new ImageButton(this);
			btnSceneCome.setBackgroundResource(R.drawable.btn_scene_come);
			mScrollLayout.addView(btnSceneCome);
			btnSceneCome.setOnClickListener(this);

			for (int i = 0; i < 3; i++) {
				ImageView iv = new ImageView(this);
				iv.setImageResource(R.drawable.scene_dian_1);
				// Dot IDs 0 to 2 equal the page indexes, which lets findViewById(position) fetch a
				// page's dot directly.
				iv.setId(i);
				// Padding is in raw pixels and is not scaled by density.
				iv.setPadding(12, 3, 10, 0);
				llDian.addView(iv);
			}

			// Restores the saved page; the dot lookup below only finds a view for values 0 to 2.
			iCurPosition = ((PlumberApp) getApplication()).getPageScene();
			mScrollLayout.setCurScreen(iCurPosition);
			((ImageView) findViewById(iCurPosition))
					.setImageResource(R.drawable.scene_dian_2);

		} catch (Exception e) {
			// Any failure while building the screen falls back to MainActivity.
			Intent intent = new Intent(this, MainActivity.class);
			startActivity(intent);
			this.finish();
		}

	}

	@Override
	public void onClick(View v) {
		if (v == btnScene0) {
			((PlumberApp) getApplicationContext()).setiCurScene(1);
			Intent intent = new Intent(this, MenuActivity.class);
			startActivity(intent);
			SceneActivity.this.finish();
		}
		if (v == btnScene4) {
			((PlumberApp) getApplicationContext()).setiCurScene(5);
			Intent intent = new Intent(this, MenuActivity.class);
			startActivity(intent);
			SceneActivity.this.finish();
		}

	}

	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back is consumed and always leads to MainActivity, closing this screen.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			Intent intent = new Intent(SceneActivity.this, MainActivity.class);
			SceneActivity.this.startActivity(intent);
			SceneActivity.this.finish();
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	private OnItemSelectedListener mItemSelected = new OnItemSelectedListener() {

		@Override
		public void onItemSelected(int position) {
			((PlumberApp) getApplication()).setPageScene(position);

			if (iCurPosition != position) {
				((ImageView) findViewById(iCurPosition))
						.setImageResource(R.drawable.scene_dian_1);
				iCurPosition = position;
				((ImageView) findViewById(iCurPosition))
						.setImageResource(R.drawable.scene_dian_2);
			}
		}
	};

}
