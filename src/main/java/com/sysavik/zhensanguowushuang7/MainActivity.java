/*
 * Runs the home screen of a game launcher that starts a bundled GBA ROM in EmulatorActivity, gated
 * by a remote config switch and a points balance. onCreate wires four buttons and starts a
 * background HandlerThread whose MyHandler first runs initAdvert, which reads the remote switch
 * and game URL and loads stored points. On a start press, checkPlayGame decides whether play is
 * allowed. If the ROM is missing, MyHandler unpacks it off the UI thread and then launches the
 * emulator through runOnUiThread. Points and unlock flags share one preferences file named from
 * the package plus "_temp".
 */
package com.sysavik.zhensanguowushuang7;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.AssetManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.Toast;

import com.sysavik.wp.AppConnect;
import com.sysavik.wp.UpdatePointsNotifier;
import com.umeng.analytics.MobclickAgent;
import com.umeng.analytics.onlineconfig.UmengOnlineConfigureListener;

import eu.codlab.game.gameba.activities.EmulatorActivity;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.json.JSONException;
import org.json.JSONObject;

public class MainActivity extends Activity implements View.OnClickListener,
		UpdatePointsNotifier {
	/**
	 * Remote config key whose value "on" turns on the points gate and the two hidden buttons; it
	 * is checked both from the cached config and in the listener.
	 */
	private final static String UMENG_KEY = "zhensanguowushuang_remoteKey_tencent_1.0";
	private final static String ROM_NAME = "sgwsa.gba";
	/**
	 * Stays null until the remote value is "on" and is never set to anything else, so once on it
	 * stays on for this activity; written on background threads and read on the UI thread.
	 */
	private String switchString;

	private static final int EVENT_INIT_ADVERT = 1;
	private static final int EVENT_COPY_FILE = 2;

	/**
	 * Unlock threshold, compared with >=, so a balance of exactly 60 unlocks.
	 */
	private static int REMOVE_ADVERT_POINT = 60;

	private static final String UMENG_GAME_URL_KEY = "gameurl";
	/**
	 * Opened by the game list button; replaced by the remote "gameurl" value whenever that is
	 * non-empty.
	 */
	private String defaultGameUrl = "http://pan.baidu.com/share/link?shareid=000000&uk=0000000000";

	/**
	 * Points balance: loaded from preferences in initAdvert, overwritten by getUpdatePoints, and
	 * saved by savePoint and saveRemoveAdvert.
	 */
	private int currentPoint;

	private Button mGameListButton;
	private Button mRecommendButton;

	private MyHandler mHandler;

	private ProgressDialog mProgressDialog;
	/**
	 * Set the first time dialog 3 is built; onClick then reuses this builder, refreshing its
	 * message instead of calling showDialog(3) again.
	 */
	private AlertDialog.Builder mEnableDialog;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.home);

		initViews();

		// Must follow initViews, because initAdvert's UI runnable touches mGameListButton and
		// mRecommendButton.
		initHandler();

	}

	private void initViews() {
		Button mStartButton = (Button) findViewById(R.id.startButton);
		mStartButton.setOnClickListener(this);

		mRecommendButton = (Button) findViewById(R.id.recommendButton);
		mRecommendButton.setOnClickListener(this);

		mGameListButton = (Button) findViewById(R.id.gamelistButton);
		mGameListButton.setOnClickListener(this);

		Button mAboutButton = (Button) findViewById(R.id.aboutButton);
		mAboutButton.setOnClickListener(this);
	}

	@Override
	protected void onResume() {
		super.onResume();
		MobclickAgent.onResume(this);

		// Does nothing until initAdvert has set switchString, so the first resume may pass before
		// the switch is known.
		showWapsInsertAdvert();
	}

	@Override
	protected void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Saves the balance before the points connection closes; quitting the looper ends the
		// HandlerThread and drops any queued message.
		savePoint();
		AppConnect.getInstance(this).close();
		mHandler.getLooper().quit();
	}

	private void initHandler() {
		HandlerThread mHandlerThread = new HandlerThread("HandlerThread");
		mHandlerThread.start();
		// Messages to mHandler run on this background thread, so initAdvert and copyRomToData stay
		// off the UI thread and must post UI work with runOnUiThread.
		mHandler = new MyHandler(mHandlerThread.getLooper());

		mHandler.sendEmptyMessage(EVENT_INIT_ADVERT);
	}

	private void showWapsInsertAdvert() {
		if (switchString != null && "on".equals(switchString)) {
			// Refreshes the balance, delivered later to getUpdatePoints, so a start press sees a
			// current count.
			AppConnect.getInstance(this).getPoints(this);

			AppConnect.getInstance(this).showPopAd(this,
					android.R.style.Theme_Translucent_NoTitleBar);
		}
	}

	private void savePoint() {
		SharedPreferences mSharedPreferences = getSharedPreferences(
				getPackageName() + "_temp", Context.MODE_PRIVATE);
		SharedPreferences.Editor mEditor = mSharedPreferences.edit();
		mEditor.putInt("currentPoint", currentPoint);
		mEditor.commit();
	}

	private void saveRemoveAdvert() {
		SharedPreferences mSharedPreferences = getSharedPreferences(
				getPackageName() + "_temp", Context.MODE_PRIVATE);
		SharedPreferences.Editor mEditor = mSharedPreferences.edit();
		// Once stored, checkPlayGame reads this flag and allows play without checking points
		// again.
		mEditor.putBoolean("isPlayGame", true);
		mEditor.putInt("currentPoint", currentPoint);
		mEditor.commit();
	}

	private void initAdvert() {
		MobclickAgent.updateOnlineConfig(this);
		MobclickAgent.onError(this);

		// Reads the locally cached value; the fresh result of updateOnlineConfig arrives later
		// through the listener below, which repeats the same checks.
		String configValue = MobclickAgent.getConfigParams(this, UMENG_KEY);

		if (configValue != null && configValue.equals("on")) {
			switchString = "on";
			// Views may only change on the UI thread, and this method runs on the handler thread.
			runOnUiThread(new Runnable() {

				@Override
				public void run() {
					mGameListButton.setVisibility(View.VISIBLE);
					AppConnect.getInstance(MainActivity.this);

					AppConnect.getInstance(MainActivity.this).getPoints(
							MainActivity.this);

					AppConnect.getInstance(MainActivity.this).showPopAd(
							MainActivity.this,
							android.R.style.Theme_Translucent_NoTitleBar);

					mRecommendButton.setVisibility(View.VISIBLE);
				}
			});
		}

		String gameUrl = MobclickAgent.getConfigParams(this,
				UMENG_GAME_URL_KEY);
		if (!TextUtils.isEmpty(gameUrl)) {
			defaultGameUrl = gameUrl;
		}

		MobclickAgent.setOnlineConfigureListener(new UmengOnlineConfigureListener() {

			@Override
			public void onDataReceived(JSONObject obj) {
				if (obj != null) {
					try {
						// getString throws when the key is absent, which also skips the URL check
						// below because both sit in one try.
						String temp = obj.getString(UMENG_KEY);
						if (temp != null && temp.equals("on")) {
							switchString = "on";
							runOnUiThread(new Runnable() {

								@Override
								public void run() {
									mGameListButton.setVisibility(View.VISIBLE);
									AppConnect
											.getInstance(MainActivity.this);

									AppConnect.getInstance(MainActivity.this)
											.getPoints(MainActivity.this);

									AppConnect.getInstance(MainActivity.this)
											.showPopAd(
													MainActivity.this,
													android.R.style.Theme_Translucent_NoTitleBar);

									mRecommendButton
											.setVisibility(View.VISIBLE);
								}
							});
						}

						String gameUrl = obj.getString(UMENG_GAME_URL_KEY);
						if (!TextUtils.isEmpty(gameUrl)) {
							defaultGameUrl = gameUrl;
						}
					} catch (JSONException e) {
						// ignore
					}
				}
			}
		});

		SharedPreferences mSharedPreferences = getSharedPreferences(
				getPackageName() + "_temp", Context.MODE_PRIVATE);
		// Defaults to 0 when no balance was ever saved.
		currentPoint = mSharedPreferences.getInt("currentPoint", 0);
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		switch (id) {
		case 1:// about
			AlertDialog.Builder mAboutDialog = new AlertDialog.Builder(this);
			mAboutDialog.setTitle("关于");
			mAboutDialog.setMessage("对于本游戏的一切探讨可以加群：123456789");
			mAboutDialog.setNeutralButton("确定", null);
			return mAboutDialog.show();

		case 3:// remove advert
			mEnableDialog = new AlertDialog.Builder(this);
			mEnableDialog.setTitle("激活游戏");
			// The message is fixed when the dialog is built, so onClick rewrites it before each
			// later show.
			mEnableDialog.setMessage("激活游戏需要" + REMOVE_ADVERT_POINT
					+ "积分，您当前还有" + currentPoint + "积分！");
			mEnableDialog.setNeutralButton("免费获取积分",
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							// Drops managed dialog 3 so it is rebuilt rather than reused if
							// showDialog(3) runs again.
							removeDialog(3);
							AppConnect.getInstance(MainActivity.this)
									.showOffers(MainActivity.this);
						}
					});
			mEnableDialog.setNegativeButton("取消", null);

			return mEnableDialog.show();

		}
		return super.onCreateDialog(id);
	}

	/**
	 * Example with the switch on: the first press stores startGameNum 1 and returns true; a later
	 * press with no stored unlock and 45 points returns false; with 60 points it stores the unlock
	 * and returns true. With the switch off it always returns true.
	 */
	private boolean checkPlayGame() {
		boolean isPlayGame;
		if (switchString != null && "on".equals(switchString)) {
			SharedPreferences mSharedPreferences = getSharedPreferences(
					getPackageName() + "_temp", Context.MODE_PRIVATE);
			int startGameNum = mSharedPreferences.getInt("startGameNum", 0);
			if (startGameNum < 1) {
				SharedPreferences.Editor mEditor = mSharedPreferences.edit();
				mEditor.putInt("startGameNum", 1);
				mEditor.commit();
				isPlayGame = true;
			} else {
				isPlayGame = mSharedPreferences.getBoolean("isPlayGame", false);
				if (!isPlayGame && currentPoint >= REMOVE_ADVERT_POINT) {
					saveRemoveAdvert();
					isPlayGame = true;
				}
			}
		} else {
			isPlayGame = true;
		}

		return isPlayGame;
	}

	private boolean checkGameFile() {
		// This path must match romPath + ROM_NAME in copyRomToData, e.g. <external
		// storage>/sysavik/com.sysavik.zhensanguowushuang7/sgwsa.gba.
		String path = Environment.getExternalStorageDirectory().getPath()
				+ "/sysavik/" + getPackageName() + "/" + ROM_NAME;
		File gameFile = new File(path);
		return gameFile.exists();
	}

	private void startGame() {
		String path = Environment.getExternalStorageDirectory().getPath()
				+ "/sysavik/" + getPackageName() + "/" + ROM_NAME;
		File file = new File(path);

		// The explicit component receives the ROM file URI as its intent data.
		Intent intent = new Intent(Intent.ACTION_VIEW, Uri.fromFile(file), this,
										EmulatorActivity.class);
		startActivity(intent);
	}

	private void showProgressDialog() {
		// Not cancelable, so it stays until the EVENT_COPY_FILE runnable dismisses it.
		mProgressDialog = ProgressDialog.show(this, "提示", "正在为游戏运行加载数据...",
				false, false);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.startButton:
			if (checkPlayGame()) {
				if (checkGameFile()) {
					startGame();
				} else {
					showProgressDialog();
					// The copy runs on the handler thread; the result comes back through
					// runOnUiThread in MyHandler.
					mHandler.sendEmptyMessage(EVENT_COPY_FILE);
				}
			} else {
				if (currentPoint < REMOVE_ADVERT_POINT) {
					if (mEnableDialog != null) {
						mEnableDialog.setMessage("激活游戏需要" + REMOVE_ADVERT_POINT
								+ "积分，您当前还有" + currentPoint + "积分！");
						// Showing a window for an activity that is finishing would fail, so the
						// prompt is skipped then.
						if (!isFinishing()) {
							mEnableDialog.show();
						}
					} else {
						showDialog(3);
					}
				} else {
					// This stores the unlock and shows a toast without starting; a further press
					// then passes checkPlayGame.
					saveRemoveAdvert();
					Toast.makeText(this,
							"游戏激活成功，可永久免费使用！", Toast.LENGTH_SHORT).show();
				}
			}

			break;
		case R.id.recommendButton:
			AppConnect.getInstance(this).showOffers(this);
			break;
		case R.id.gamelistButton:
			Intent jumpIntent = new Intent(Intent.ACTION_VIEW);
			// May be the remote URL set in initAdvert.
			jumpIntent.setData(Uri.parse(defaultGameUrl));
			startActivity(jumpIntent);
			break;
		case R.id.aboutButton:
			showDialog(1);
			break;
		}
	}

	// The ROM is bundled as a zip archive in assets/text.txt and unpacked to external storage.
	private boolean copyRomToData() {
		// Returns true only after a full extraction; if the ROM file already exists nothing is
		// extracted and false is returned.
		String romPath = Environment.getExternalStorageDirectory().getPath()
				+ "/sysavik/" + getPackageName() + "/";
		File file = new File(romPath);
		File romFile = new File(romPath + ROM_NAME);

		InputStream is = null;
		if (!romFile.exists()) {
			if (!file.exists()) {
				file.mkdirs();
			}

			try {
				is = getAssets().open("text.txt", AssetManager.ACCESS_UNKNOWN);

				ZipInputStream zis = new ZipInputStream(
						new BufferedInputStream(is));
				ZipEntry ze;
				final int BUFFER = 8192;
				byte data[] = new byte[BUFFER];

				// Every entry is written under romPath by its entry name, not only the ROM;
				// directory entries are created as folders.
				while ((ze = zis.getNextEntry()) != null) {
					if (!ze.isDirectory()) {
						String destFN = romPath + File.separator
								+ ze.getName();
						FileOutputStream fos = new FileOutputStream(destFN);
						BufferedOutputStream dest = new BufferedOutputStream(
								fos, BUFFER);
						try {
							int count;
							// read returns -1 at the end of the current entry, not of the archive,
							// so each file gets only its own bytes.
							while ((count = zis.read(data, 0, BUFFER)) != -1) {
								dest.write(data, 0, count);
							}
							dest.flush();
						} finally {
							dest.close();
						}
					} else {
						new File(romPath + File.separator + ze.getName())
								.mkdirs();
					}
				}
				zis.close();
				return true;
			} catch (IOException e) {
				if (romFile.exists()) {
					// Removes a partly written ROM so checkGameFile does not treat it as present
					// next time.
					romFile.delete();
				}
				Toast.makeText(this, "载入游戏发生异常，请重新进入游戏！", Toast.LENGTH_SHORT).show();
			} finally {
				// Closes the asset stream even when an exception skipped zis.close.
				if (is != null) {
					try {
						is.close();
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
			}
		}
		System.out.println("copy file over!");

		return false;
	}

	@Override
	public void getUpdatePoints(String name, int pointTotal) {
		// Callback for the getPoints queries; the total replaces the balance rather than adding to
		// it.
		currentPoint = pointTotal;
	}

	@Override
	public void getUpdatePointsFailed(String name) {

	}

	private class MyHandler extends Handler {
		MyHandler(Looper looper) {
			super(looper);
		}

		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
			case EVENT_INIT_ADVERT:
				initAdvert();
				break;
			case EVENT_COPY_FILE:
				// Runs on the handler thread; the result is held in a final local so the UI
				// runnable can read it.
				final boolean flag = copyRomToData();
				runOnUiThread(new Runnable() {

					@Override
					public void run() {
						// The dialog exists only if showProgressDialog ran, hence the null check.
						if (mProgressDialog != null) {
							mProgressDialog.dismiss();
						}
						if (flag) {
							Toast.makeText(MainActivity.this, "游戏数据加载完毕，马上进入游戏！",
									Toast.LENGTH_SHORT).show();
							startGame();
						} else {
							Toast.makeText(MainActivity.this, "游戏数据加载失败，请检查SD卡是否可用！",
									Toast.LENGTH_LONG).show();
						}
					}
				});
				break;

			}
		}
	}
}
