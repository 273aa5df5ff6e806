/*
 * Static sound helper. init must run first: it stores the context and creates one looping
 * background track plus a SoundPool with four effects keyed by raw resource ID. A single on/off
 * flag, kept under "sound" in the sound preferences, gates both playSound and startMusicGo.
 */
package cn.garrevio.game.plumber3;

import android.content.Context;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.SoundPool;

import java.util.HashMap;
import java.util.Map;

public class SoundPlayer {


	// 创建一个声音池
	private static SoundPool soundPool;
	// 创建一个HaspMap用于存放音频流的ID
	private static Map<Integer, Integer> soundMap;
	private static Context context;

	private static boolean musicSt = true;

	private static MediaPlayer musicGo;

	public static void init(Context c) {
		SoundPlayer.context = c;
		initMusic();
		initSound();

		 musicSt = context.getSharedPreferences("sound",
		 Context.MODE_PRIVATE).getBoolean("sound", true);
	}

	private static void initSound() {
		// Releasing any old pool first lets init be called again; the new pool plays up to 12
		// streams at once.
		if (soundPool != null)
			soundPool.release();
		// 初始化声音，最多12个声音流
		soundPool = new SoundPool(12, AudioManager.STREAM_MUSIC, 100);
		soundMap = new HashMap<Integer, Integer>();

		// 把资源中的声音加载到SoundPool当中，Map进行保存
		soundMap.put(R.raw.eat, soundPool.load(SoundPlayer.context,
				R.raw.eat, 1));
		soundMap.put(R.raw.over, soundPool.load(SoundPlayer.context,
				R.raw.over, 1));
		soundMap.put(R.raw.xing, soundPool.load(SoundPlayer.context,
				R.raw.xing, 1));
		soundMap.put(R.raw.item, soundPool.load(SoundPlayer.context,
				R.raw.item, 1));
	}

	private static void initMusic() {
		if (null != musicGo)
			musicGo.release();
		// create can return null, so every later use of musicGo checks for it.
		musicGo = MediaPlayer.create(SoundPlayer.context, R.raw.flow);
		if (null != musicGo) {
			musicGo.setLooping(true);
		}
	}

	// 播放声音
	public static void playSound(final int resId) {
		if (musicSt) {
			// IDs not loaded in initSound are ignored; a sound plays at full volume on both sides,
			// with no loop and at normal rate.
			Integer soundId = soundMap.get(resId);
			if (soundId != null)
				soundPool.play(soundId, 1, 1, 1, 0, 1);
		}
	}

	public static void pauseMusicGo() {
		if (null != musicGo && musicGo.isPlaying()) {
			musicGo.pause();
			// Rewinding after the pause makes the next start begin from the top.
			musicGo.seekTo(0);
		}
	}

	public static void startMusicGo() {
		if (musicSt) {
			if (null != musicGo) {
				musicGo.start();
			}
		}
	}

	public static boolean isMusicSt() {
		// Re-reads the stored flag so that a change saved elsewhere is picked up.
		musicSt = context.getSharedPreferences("sound",
				Context.MODE_PRIVATE).getBoolean("sound", true);
		return musicSt;
	}

	public static void setMusicSt(boolean musicSt) {
		// Updates the in-memory flag and the stored preference together; music that is already
		// playing is not stopped here.
		SoundPlayer.musicSt = musicSt;
		SharedPreferences.Editor edit = context.getSharedPreferences("sound",
		 Context.MODE_PRIVATE).edit();
		 edit.putBoolean("sound", musicSt);
		 edit.commit();
	}

}
