/*
 * Drives MainActivity under Robolectric. The tests check what the home screen shows, which dialogs
 * and activities its buttons open, how points gate the game, and how the ROM is unpacked. A test
 * that needs the remote switch first writes files/online_config.json, because the MobclickAgent
 * stub reads its online parameters from there; it then builds the activity with start(), which
 * also drains the loopers. The helpers read results back through Robolectric's shadows: the latest
 * dialog, shown toasts, the next started intent and the activity's _temp preferences. Robolectric
 * gives each test fresh files and preferences, so any state carried between two activities lies
 * within one test.
 */
package com.sysavik.zhensanguowushuang7;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.TextView;

import eu.codlab.game.gameba.activities.EmulatorActivity;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
	/**
	 * Left without its closing brace so that a test can append further members, such as gameurl,
	 * before closing the object with "}".
	 */
	private static final String SWITCH_ON = "{\"zhensanguowushuang_remoteKey_tencent_1.0\":\"on\"";
	/**
	 * The list address the game-list button is expected to open when the remote gameurl is empty.
	 */
	private static final String DEFAULT_URL = "http://pan.baidu.com/share/link?shareid=000000&uk=0000000000";

	/**
	 * Idles every looper Robolectric knows, then the main looper once more. Work that other
	 * loopers posted back to the main thread during the first pass therefore still runs before the
	 * test asserts.
	 */
	static void idle() {
		for (Looper looper : ShadowLooper.getAllLoopers()) {
			shadowOf(looper).idle();
		}
		shadowOf(Looper.getMainLooper()).idle();
	}

	/**
	 * setup() takes the activity through create, start and resume to visible. The idle() that
	 * follows lets work posted meanwhile to any looper run before the test looks at the screen.
	 */
	static ActivityController<MainActivity> start() {
		ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
		idle();
		return controller;
	}

	/**
	 * Must run before start(), because the MobclickAgent stub reads this file only when its posted
	 * fetch runs. Any earlier content is overwritten.
	 */
	private static void writeConfig(String json) throws IOException {
		Context context = RuntimeEnvironment.getApplication();
		try (FileWriter writer = new FileWriter(new File(context.getFilesDir(), "online_config.json"))) {
			writer.write(json);
		}
	}

	/**
	 * Where the tests expect the unpacked ROM to land on external storage.
	 */
	private static File rom() {
		return new File(Environment.getExternalStorageDirectory(),
				"sysavik/com.sysavik.zhensanguowushuang7/sgwsa.gba");
	}

	/**
	 * The preferences in which the tests find startGameNum and currentPoint.
	 */
	private static SharedPreferences prefs(MainActivity activity) {
		return activity.getSharedPreferences(activity.getPackageName() + "_temp", Context.MODE_PRIVATE);
	}

	private static int visibility(MainActivity activity, int id) {
		return activity.findViewById(id).getVisibility();
	}

	/**
	 * Idles only the main looper, so dialogs and intents from the click handler are ready but work
	 * on other loopers has not run. Tests that need that work call idle() afterwards.
	 */
	private static void click(MainActivity activity, int id) {
		activity.findViewById(id).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	/**
	 * Assumes the window's content view holds a single TextView, as the pop ad of the AppConnect
	 * stub and the EmulatorActivity stub set it.
	 */
	private static String shownIn(Window window) {
		return ((TextView) ((ViewGroup) window.findViewById(android.R.id.content)).getChildAt(0)).getText().toString();
	}

	/**
	 * Throws ClassCastException if the latest dialog is a plain Dialog, such as the pop ad.
	 */
	private static AlertDialog latestAlert() {
		return (AlertDialog) ShadowDialog.getLatestDialog();
	}

	private static String message(AlertDialog dialog) {
		return shadowOf(dialog).getMessage().toString();
	}

	/**
	 * Takes the oldest unread started intent, so each call sees a new one, and gives null when
	 * nothing was started.
	 */
	private static Intent nextStarted(MainActivity activity) {
		return shadowOf(activity).getNextStartedActivity();
	}

	@Test
	public void homeScreenShowsStartAndAboutAndAboutOpensItsDialog() {
		MainActivity activity = start().get();
		assertEquals(View.VISIBLE, visibility(activity, R.id.startButton));
		assertEquals(View.VISIBLE, visibility(activity, R.id.aboutButton));
		// Without online_config.json the remote switch is off, so both remote-only buttons stay
		// hidden.
		assertEquals(View.GONE, visibility(activity, R.id.recommendButton));
		assertEquals(View.GONE, visibility(activity, R.id.gamelistButton));

		click(activity, R.id.aboutButton);
		AlertDialog about = latestAlert();
		assertEquals("关于", shadowOf(about).getTitle().toString());
		assertEquals("对于本游戏的一切探讨可以加群：123456789", message(about));
		assertEquals("确定", about.getButton(AlertDialog.BUTTON_NEUTRAL).getText().toString());
	}

	@Test
	public void remoteSwitchShowsButtonsAndPopAdAtEveryStartAndResume() throws IOException {
		writeConfig(SWITCH_ON + "}");
		ActivityController<MainActivity> first = start();
		assertEquals(View.VISIBLE, visibility(first.get(), R.id.recommendButton));
		assertEquals(View.VISIBLE, visibility(first.get(), R.id.gamelistButton));
		assertTrue(ShadowDialog.getLatestDialog().isShowing());
		first.pause().stop().destroy();

		// The buttons still show after the file is deleted. The MobclickAgent stub stored the
		// first fetch in its own preferences and getConfigParams reads from there, and a failed
		// read leaves that copy alone.
		new File(first.get().getFilesDir(), "online_config.json").delete();
		ShadowDialog.reset();
		ActivityController<MainActivity> second = start();
		assertEquals(View.VISIBLE, visibility(second.get(), R.id.recommendButton));
		assertEquals(View.VISIBLE, visibility(second.get(), R.id.gamelistButton));
		Dialog popAd = ShadowDialog.getLatestDialog();
		assertEquals("广告", shownIn(popAd.getWindow()));

		popAd.dismiss();
		second.get().getUpdatePoints("积分", 50);
		second.pause().resume();
		// Pausing and resuming shows a new pop ad, distinct from the dismissed one.
		assertTrue(ShadowDialog.getLatestDialog() != popAd && ShadowDialog.getLatestDialog().isShowing());
		second.pause().stop().destroy();
		// The balance saved at destroy is 0, not the 50 reported before the resume, so the resume
		// replaced it; the AppConnect stub's getPoints always reports 0.
		assertEquals(0, prefs(second.get()).getInt("currentPoint", -1));
	}

	@Test
	public void gameListOpensTheRemoteUrlOrKeepsTheOneThereWasWhenItIsEmpty() throws IOException {
		writeConfig(SWITCH_ON + ",\"gameurl\":\"\"}");
		ActivityController<MainActivity> first = start();
		click(first.get(), R.id.gamelistButton);
		Intent intent = nextStarted(first.get());
		assertEquals(Intent.ACTION_VIEW, intent.getAction());
		// An empty gameurl keeps the built-in address.
		assertEquals(DEFAULT_URL, intent.getDataString());
		first.pause().stop().destroy();

		writeConfig(SWITCH_ON + ",\"gameurl\":\"http://localhost/list\"}");
		MainActivity second = start().get();
		click(second, R.id.gamelistButton);
		assertEquals("http://localhost/list", nextStarted(second).getDataString());
	}

	@Test
	public void recommendOpensTheOfferWall() throws IOException {
		writeConfig(SWITCH_ON + "}");
		MainActivity activity = start().get();
		click(activity, R.id.recommendButton);
		// The title checked is the one the AppConnect stub's showOffers dialog sets.
		assertEquals("积分墙", shadowOf(latestAlert()).getTitle().toString());
	}

	@Test
	public void playGateNeedsSixtyPointsAfterTheFreeFirstStart() throws IOException {
		writeConfig(SWITCH_ON + "}");
		MainActivity activity = start().get();
		click(activity, R.id.startButton);
		// The free first start finishes unpacking only once the loopers are drained, so idle()
		// comes before the checks.
		idle();
		assertEquals(1, prefs(activity).getInt("startGameNum", 0));
		assertEquals(EmulatorActivity.class.getName(), nextStarted(activity).getComponent().getClassName());

		click(activity, R.id.startButton);
		AlertDialog gate = latestAlert();
		assertEquals("激活游戏", shadowOf(gate).getTitle().toString());
		// With the switch on, every start after the first is gated. Here 60 points are needed and
		// 0 are held, so no activity starts.
		assertEquals("激活游戏需要60积分，您当前还有0积分！", message(gate));
		assertNull(nextStarted(activity));
		// The gate's neutral button leads on to the offer wall.
		gate.getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("积分墙", shadowOf(latestAlert()).getTitle().toString());

		// 30 points still fall short, and the gate's message shows the new balance.
		activity.getUpdatePoints("积分", 30);
		click(activity, R.id.startButton);
		assertEquals("激活游戏需要60积分，您当前还有30积分！", message(latestAlert()));
		assertNull(nextStarted(activity));

		activity.getUpdatePoints("积分", 60);
		click(activity, R.id.startButton);
		assertEquals(EmulatorActivity.class.getName(), nextStarted(activity).getComponent().getClassName());
		// Once passed at 60, the gate stays open even after the balance drops to 0.
		activity.getUpdatePoints("积分", 0);
		click(activity, R.id.startButton);
		assertEquals(EmulatorActivity.class.getName(), nextStarted(activity).getComponent().getClassName());
	}

	@Test
	public void pointsAreSavedOnDestroyAndReadBackAtTheNextStart() {
		ActivityController<MainActivity> first = start();
		first.get().getUpdatePoints("积分", 42);
		first.pause().stop().destroy();
		ActivityController<MainActivity> second = start();
		second.pause().stop().destroy();
		// The second instance reads 42 back at start and saves it again at its own destroy, so the
		// value survived a whole create-destroy cycle.
		assertEquals(42, prefs(second.get()).getInt("currentPoint", 0));
	}

	@Test
	public void firstStartUnpacksTheRomThenStartsTheEmulatorWhichShowsIt() {
		MainActivity activity = start().get();
		// Clicked without idling, so that the non-cancelable progress dialog can be seen while the
		// unpacking is still pending.
		activity.findViewById(R.id.startButton).performClick();
		Dialog progress = ShadowDialog.getLatestDialog();
		assertTrue(progress.isShowing());
		assertFalse(shadowOf(progress).isCancelable());

		idle();
		assertFalse(progress.isShowing());
		assertTrue(ShadowToast.showedToast("游戏数据加载完毕，马上进入游戏！"));
		Intent intent = nextStarted(activity);
		assertEquals(Intent.ACTION_VIEW, intent.getAction());
		// The emulator is started by ACTION_VIEW on the ROM's file Uri, and the unpacked file
		// holds 512 bytes.
		assertEquals(Uri.fromFile(rom()), intent.getData());
		assertEquals(512, rom().length());

		// Feeding the intent to the EmulatorActivity stub proves the Uri names a readable file.
		// The stub shows the file's last path segment and its byte count.
		EmulatorActivity emulator = Robolectric.buildActivity(EmulatorActivity.class, intent).setup().get();
		assertEquals("sgwsa.gba\n512 字节", shownIn(emulator.getWindow()));

		// Without the online switch, a later start is not gated. It goes straight to the ROM
		// already on disk, and its intent is ready after the main-looper idle alone.
		click(activity, R.id.startButton);
		assertEquals(Uri.fromFile(rom()), nextStarted(activity).getData());
	}

	@Test
	public void romThatCannotBeUnpackedShowsBothToastsAndStartsNothing() throws IOException {
		// A plain file named sysavik sits where the ROM's folder must go, so unpacking fails. The
		// true result also confirms that no such entry existed yet.
		assertTrue(new File(Environment.getExternalStorageDirectory(), "sysavik").createNewFile());
		MainActivity activity = start().get();
		click(activity, R.id.startButton);
		idle();
		// Both failure toasts are expected, and neither a ROM file nor an activity start follows.
		assertTrue(ShadowToast.showedToast("载入游戏发生异常，请重新进入游戏！"));
		assertTrue(ShadowToast.showedToast("游戏数据加载失败，请检查SD卡是否可用！"));
		assertFalse(rom().exists());
		assertNull(nextStarted(activity));
	}
}
