/*
 * Application object that holds state shared by all screens: the current level and scene, plus
 * player settings kept in the plumber.scr preferences file. onCreate reads the name, device ID and
 * tip/submit flags, and on the first run it generates a device ID and saves it. alertDialog shows
 * a rename dialog whose buttons are handled by mClick, which reads the context and flag that
 * alertDialog stored. Page positions are saved per scene, so the level-page key depends on
 * iCurScene being set first.
 */
package cn.garrevio.game.plumber3;

import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Handler;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import java.util.UUID;

public class PlumberApp extends Application {
	SharedPreferences pref;
	SharedPreferences.Editor edit;
	public String gGameName;
	public boolean gNeedSubmit;
	public String gPhoneID;
	public boolean gShowTip;

	private final String PREFER_FILE = "plumber.scr";// 配置文件
	private final String GAME_NAME = "name";// 玩家最后的昵称
	private final String GAME_SHOW_TIP = "tip";// 是否提醒提交成绩
	private final String GAME_NEED_SUBMIT = "submit";// 是否需要提交成绩
	private final String PHONE_ID = "phoneid";// 手机设备ID
	private final String PAGE_SCENE = "PAGE_SCENE";// 最新场景ID
	public boolean firstTime = true;

	public int iCurLevel;
	public int iCurScene;// 第一个场景值为1

	public static final String INTENT_CHANGE_NAME = "changename";// false不改名

	public static final int CK_FLAG_SHOWTIP = 0;
	public static final int CK_FLAG_NOTIP = 1;

	@Override
	public void onCreate() {
		super.onCreate();
		pref = getApplicationContext().getSharedPreferences(PREFER_FILE,
				MODE_PRIVATE);
		edit = pref.edit();
		// These defaults apply only until the first save: the name falls back to the gamename
		// string and both flags fall back to true.
		gGameName = pref.getString(GAME_NAME, getString(R.string.gamename));
		// The key string itself serves as the not-yet-generated marker that is checked below.
		gPhoneID = pref.getString(PHONE_ID, PHONE_ID);
		gShowTip = pref.getBoolean(GAME_SHOW_TIP, true);
		gNeedSubmit = pref.getBoolean(GAME_NEED_SUBMIT, true);
		if (gPhoneID.equals(PHONE_ID)) {

			final TelephonyManager tm = (TelephonyManager) getBaseContext()
					.getSystemService(Context.TELEPHONY_SERVICE);

			// Concatenating with "" turns a null result into the text "null", so the hashCode
			// calls below never see null.
			final String tmDevice = "" + tm.getDeviceId();
			final String tmSerial = "" + tm.getSimSerialNumber();
			final String androidId = ""
					+ Settings.Secure.getString(
							getContentResolver(),
							Settings.Secure.ANDROID_ID);

			// The high 64 bits come from the Android ID hash. The low 64 bits put the device hash
			// in the top half and the serial hash in the bottom half.
			UUID deviceUuid = new UUID(androidId.hashCode(), ((long) tmDevice
					.hashCode() << 32) | (tmSerial.hashCode() & 0xffffffffL));
			gPhoneID = deviceUuid.toString();
			// The default nickname gets the device ID string appended and is saved together with
			// the new ID, so this block runs only on the first launch.
			gGameName = getString(R.string.gamename) + tmDevice;

			edit.putString(PHONE_ID, gPhoneID);
			edit.putString(GAME_NAME, gGameName);
			edit.commit();
		}
	}

	public void saveName() {
		edit.putString(GAME_NAME, gGameName);
		edit.commit();
	}

	public void saveShowTip() {
		edit.putBoolean(GAME_SHOW_TIP, gShowTip);
		edit.commit();
	}

	public void saveNeedSubmit() {
		edit.putBoolean(GAME_NEED_SUBMIT, gNeedSubmit);
		edit.commit();
	}

	private EditText etName;
	private Dialog dialog;
	private Context context;
	private int iCkFlag;

	/**
	 * Context and flag are kept in fields because mClick reads them later, when a button is
	 * pressed. Opening the dialog also switches the show-tip flag off for good.
	 */
	public void alertDialog(Context context, int iCkFlag, Handler handler) {
		this.context = context;
		this.iCkFlag = iCkFlag;

		dialog = new Dialog(context, R.style.dialogRename);
		dialog.setContentView(R.layout.dialog);

		etName = (EditText) dialog.findViewById(R.id.dlg_et_name);
		etName.setText(gGameName);

		if (gShowTip) {
			gShowTip = false;
			saveShowTip();
		}
		Button btn = (Button) dialog.findViewById(R.id.btnPositive);
		// Tags 0 and 1 let the shared mClick tell the positive and negative buttons apart.
		btn.setTag(0);
		btn.setOnClickListener(mClick);
		Button btn1 = (Button) dialog.findViewById(R.id.btnNegative);
		btn1.setTag(1);
		btn1.setOnClickListener(mClick);

		dialog.show();
	}

	private View.OnClickListener mClick = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			int iTag = (Integer) v.getTag();
			if (iTag == 0) {
				String sNewName = etName.getText().toString();
				boolean bChangeName = false;
				// The name is saved only when it differs. With CK_FLAG_NOTIP, that result is
				// passed to RankingActivity under INTENT_CHANGE_NAME; CK_FLAG_SHOWTIP just closes
				// the dialog.
				if (!sNewName.equals(gGameName)) {
					bChangeName = true;
					gGameName = sNewName;
					saveName();
				}
				switch (iCkFlag) {
				case CK_FLAG_SHOWTIP:

					break;
				case CK_FLAG_NOTIP:
					Intent intent = new Intent(context, RankingActivity.class);
					intent.putExtra(INTENT_CHANGE_NAME, bChangeName);
					context.startActivity(intent);
					break;
				}
				if (dialog != null && dialog.isShowing()) {
					dialog.dismiss();
				}
			} else if (iTag == 1) {
				if (dialog != null && dialog.isShowing()) {
					dialog.dismiss();
				}

			}
		}
	};

	public int getiCurLevel() {
		return iCurLevel;
	}

	public void setiCurLevel(int iCurLevel) {
		this.iCurLevel = iCurLevel;
	}

	public int getiCurScene() {
		return iCurScene;
	}

	public void setiCurScene(int iCurScene) {
		this.iCurScene = iCurScene;
	}

	public int getPageScene() {// 当前场景页
		return pref.getInt(PAGE_SCENE, 0);
	}

	public int getPageLevel() {// 当前场景的关卡页
		// Each scene has its own key, e.g. iCurScene 5 reads scene_5, and the value defaults to
		// page 0.
		return pref.getInt("scene_" + iCurScene, 0);
	}

	public void setPageScene(int scene) {
		edit.putInt(PAGE_SCENE, scene);
		edit.commit();
	}

	public void setPageLevel(int level) {
		edit.putInt("scene_" + iCurScene, level);
		edit.commit();
	}

	public int getScene5Level() {
		// Defaults to level 1 when no value has been saved.
		return pref.getInt("scene5_level", 1);
	}

	public void setScene5Level(int iLevel) {
		edit.putInt("scene5_level", iLevel);
		edit.commit();
	}

}
