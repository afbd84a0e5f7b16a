/*
 * Application subclass that starts GameAd with this game's id when the process starts and opens
 * the app's private shared preferences. It keeps the ad pid stored there in step with the pid
 * GameAd downloads. It also holds static game-session mode and status values for other classes,
 * which onTerminate clears.
 */
package com.syvirex.minigolf;

import android.app.Application;
import android.content.SharedPreferences;
import android.util.Log;

public class SLDemoApplication extends Application {

	public static SharedPreferences mBaseSettings;
	static final String EXTRA_MODE = "extraMode";

	private static Integer _gamePlaySessionMode;

	private static GamePlaySessionStatus _gamePlaySessionStatus;

	private static String mAdPid = "";

	static Integer getGamePlaySessionMode() {
		return _gamePlaySessionMode;
	}

	static GamePlaySessionStatus getGamePlaySessionStatus() {
		return _gamePlaySessionStatus;
	}

	static void setGamePlaySessionMode(Integer value) {
		_gamePlaySessionMode = value;
	}

	static void setGamePlaySessionStatus(GamePlaySessionStatus value) {
		_gamePlaySessionStatus = value;
	}

	/*
	 * True unless the current game play session is a normal one.
	 */
	private boolean isNotNormalGamePlaySession() {
		return _gamePlaySessionStatus != GamePlaySessionStatus.NORMAL;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// Records this game as installed in GameAd's state and starts the background list
		// download.
		GameAd.init(3009);
		
		initSetting();
		loadAdPid();
	}

	/**
	 * Called from GameAd's download thread once the pid has been parsed.
	 */
	public static void exit() {
		saveAdPid();
	}
	
	public void onTerminate() {
		super.onTerminate();

		_gamePlaySessionMode = null;
		_gamePlaySessionStatus = null;
	}

	static enum GamePlaySessionStatus {
		CHALLENGE, NONE, NORMAL
	}

	public static String getCurrentAdPid() {
		return mAdPid;
	}
	
	private void initSetting()
	{
		mBaseSettings = getBaseContext().getSharedPreferences("com.syvirex.minigolf.key", MODE_PRIVATE);
	}
	
	private static void loadAdPid() {
		// Falls back to the placeholder when no pid has been saved yet.
		mAdPid = mBaseSettings.getString("pId", "YOUR_AD_PUBLISHER_ID");
		
		Log.v("GameAd", "loadAdPid()---mAdPid=" + mAdPid);
	}
	
	private static void saveAdPid() {
		String newPid = GameAd.getAdPid();
		// Writes only a non-empty pid that differs from the one loaded at start; commit writes
		// synchronously.
		if (!newPid.equals(GameAd.AD_PID_NONE) && !newPid.equals(mAdPid)) {
			
			mBaseSettings.edit().putString("pId", newPid).commit();
			
			Log.v("GameAd", "saveAdPid()---newPid=" + newPid);
		}
	}
}
