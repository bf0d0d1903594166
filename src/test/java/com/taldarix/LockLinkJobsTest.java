/*
 * Tests the main screen's work with a connected lock: choosing a saved lock, password prompts,
 * status polling, the lock button, approach and shake modes, the signal gauge, the distance alarm
 * and battery alerts. The lock is a LockStandIn that tests switch on, advertise and feed signal or
 * battery values; the app answers on its own threads, so checks wait through await, which idles
 * the main looper between polls. connect() is the usual setup: start the host, save the lock as
 * current, open the main screen and wait for the login toast, then record each media player
 * created afterwards. Results are read from shared preferences, toasts, dialogs, the lock's state
 * and the drawable resources behind view backgrounds.
 */
package com.taldarix;

import static com.taldarix.AppHost.app;
import static com.taldarix.AppHost.await;
import static com.taldarix.AppHost.idle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.NotificationManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.drawable.Drawable;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.media.AudioManager;
import android.os.Looper;
import android.os.Vibrator;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.NumberPicker;
import android.widget.SeekBar;
import android.widget.TextView;

import com.taldarix.entity.BluetoothDeviceMsg;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

@RunWith(RobolectricTestRunner.class)
public class LockLinkJobsTest {
	private static final String PWD = "123456";
	/**
	 * A second lock address differing from LOCK_ADDRESS in the last digit.
	 */
	private static final String OTHER_ADDRESS = "C4:7A:2D:11:5E:91";
	private LockStandIn lock;
	private NewMainActivity main;
	private ActivityController<NewMainActivity> screen;
	/**
	 * Filled only by the create listener that connect installs; stays empty in tests that don't
	 * call connect.
	 */
	private final List<ShadowMediaPlayer> players = new ArrayList<>();

	private void connect() {
		lock = AppHost.start("Lock", PWD);
		AppHost.saveCurrent("Lock", PWD);
		screen = mainLoggedIn();
		// Installed after login has succeeded, so only players created from then on are recorded.
		ShadowMediaPlayer.setCreateListener((p, s) -> players.add(s));
	}

	/** The main screen, once the saved lock in range has connected and logged in, that a test can close. */
	private ActivityController<NewMainActivity> mainLoggedIn() {
		ActivityController<NewMainActivity> controller = Robolectric.buildActivity(NewMainActivity.class).setup();
		main = controller.get();
		lock.advertise(-60);
		await(() -> app().isHasShowingSuccessTip());
		return controller;
	}

	private void openMain() {
		// Unlike mainLoggedIn, this does not wait for a connection; it just idles once.
		main = Robolectric.buildActivity(NewMainActivity.class).setup().get();
		idle();
	}

	@Before
	public void clean() {
		AppHost.clean();
	}

	private static void save(String address, String name, int auto) {
		BluetoothDeviceMsg msg = new BluetoothDeviceMsg();
		msg.setName(name);
		msg.setAddress(address);
		msg.setPwd(PWD);
		msg.setAuto(auto);
		app().saveLuggageMsg(msg);
	}

	private void choose(int row) {
		// Clicks the title in the row at that index of the settings list, then confirms the dialog
		// it opens.
		click(((ListView) page(R.id.lv_luggage)).getChildAt(row).findViewById(R.id.title));
		yes();
	}

	private void chooseSaved(int auto) {
		// Saves the lock with the given auto flag without making it the remembered current lock.
		lock = AppHost.start("Lock", PWD);
		save(AppHost.LOCK_ADDRESS, "Lock", auto);
		openMain();
		choose(0);
	}

	private View page(int id) {
		return AppHost.page(main, id);
	}

	private void tab(int id) {
		click(main.findViewById(id));
	}

	private void signal(int rssi, int times) {
		for (int i = 0; i < times; i++) {
			lock.signal(rssi);
			idle();
		}
	}

	private static void click(View view) {
		view.performClick();
		idle();
	}

	private static AlertDialog dialog() {
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	private static void yes() {
		dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		idle();
	}

	/** Scrolls the open dialog's picker to the value, as a finger does. */
	private static void scroll(int value) {
		// NumberPicker.setValue does not notify its listener, while setValueInternal with true
		// does, so the dialog sees the change as a finger scroll would make it.
		ReflectionHelpers.callInstanceMethod((NumberPicker) dialog().findViewById(R.id.wv), "setValueInternal",
				ClassParameter.from(int.class, value), ClassParameter.from(boolean.class, true));
	}

	private static void pick(int value) {
		scroll(value);
		yes();
	}

	private static int art(View view) {
		Drawable d = view.getBackground();
		// Zero when there is no background; otherwise the resource the drawable came from, to
		// compare with R.drawable ids.
		return d == null ? 0 : shadowOf(d).getCreatedFromResId();
	}

	private static SharedPreferences pref(String name) {
		return app().getSharedPreferences(name, Context.MODE_PRIVATE);
	}

	private static void toast(int id) {
		String toast = ShadowToast.getTextOfLatestToast();
		// endsWith allows a prefix before the message, such as "Other " before connect_success.
		assertTrue(toast, toast.endsWith(app().getString(id)));
	}

	private static void pass(long millis) {
		// Advances the main looper's clock, running posts that fall due within that time.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
	}

	@Test
	public void choosingSavedLockWithAutoOnConnectsAndRemembersIt() {
		// Auto 1 connects with no prompt and stores the address as the remembered lock.
		chooseSaved(1);
		await(() -> app().isHasShowingSuccessTip());
		toast(R.string.connect_success);
		assertEquals(AppHost.LOCK_ADDRESS, pref("bAddress").getString("address", ""));
	}

	@Test
	public void choosingSavedLockWithAutoOffAsksItsPasswordFirst() {
		// Auto 0 shows the password prompt first, and nothing connects meanwhile.
		chooseSaved(0);
		assertNotNull(dialog().findViewById(R.id.et_name));
		assertFalse(app().isConnect());
	}

	@Test
	public void choosingAnotherLockWhileConnectedLogsInWithoutWrongPasswordPrompt() {
		connect();
		// A second switched-on lock; choose(1) picks its row, the second one saved.
		new LockStandIn(OTHER_ADDRESS, "Other", PWD).switchOn();
		save(OTHER_ADDRESS, "Other", 1);
		tab(R.id.iv_setting);
		choose(1);
		await(() -> app().isHasShowingSuccessTip());
		assertEquals("Other " + app().getString(R.string.connect_success), ShadowToast.getTextOfLatestToast());
		// showedToast searches every toast shown in this test, so a wrong-password toast at any
		// point fails it.
		assertFalse(ShadowToast.showedToast(app().getString(R.string.wrongPWD)));
		assertEquals(OTHER_ADDRESS, pref("bAddress").getString("address", ""));
	}

	@Test
	public void savedLockConnectsWithToastAndStatusIsPolled() {
		connect();
		toast(R.string.connect_success);
		tab(R.id.iv_battery);
		// Each battery value must change the icon on a later poll: 95 gives battery_100 and 65
		// gives battery_full.
		for (int[] step : new int[][] { { 95, R.drawable.battery_100 }, { 65, R.drawable.battery_full } }) {
			lock.setBattery(step[0], false);
			await(() -> art(page(R.id.battery)) == step[1]);
		}
	}

	@Test
	public void wrongSavedPasswordPromptsAndTypedOneIsSavedAndReconnects() {
		lock = AppHost.start("Lock", PWD);
		// The saved password is wrong, so advertising leads to a wrongPWD toast and the password
		// prompt.
		AppHost.saveCurrent("Lock", "999999");
		openMain();
		lock.advertise(-60);
		await(() -> dialog() != null && dialog().findViewById(R.id.et_name) != null);
		toast(R.string.wrongPWD);
		((EditText) dialog().findViewById(R.id.et_name)).setText(PWD);
		yes();
		// Advances the clock 2 s so work the app posts with a delay after the typed password can
		// run.
		pass(2000);
		await(() -> app().isHasShowingSuccessTip());
		toast(R.string.connect_success);
		assertEquals(PWD, app().getDeviceByAddress(AppHost.LOCK_ADDRESS).getPwd());
	}

	@Test
	public void emptyPasswordInThePromptLetsItAskAgain() {
		chooseSaved(0);
		AlertDialog first = dialog();
		yes();
		toast(R.string.null_pwd);
		choose(0);
		// After an empty submit the toast is null_pwd, and choosing again opens a new prompt
		// rather than reusing the old one.
		assertTrue(dialog() != first && dialog().findViewById(R.id.et_name) != null);
	}

	@Test
	public void mainAfterLanguageChangeLogsInAgainAndFollowsTheLock() {
		lock = AppHost.start("Lock", PWD);
		AppHost.saveCurrent("Lock", PWD);
		ActivityController<NewMainActivity> first = mainLoggedIn();
		tab(R.id.iv_setting);
		// r3 on the settings page changes the language; the old screen is destroyed and a new main
		// screen must log in again and show the lock's battery.
		click(page(R.id.r3));
		first.pause().stop().destroy();
		main = AppHost.connectMain(lock);
		tab(R.id.iv_battery);
		lock.setBattery(95, false);
		await(() -> art(page(R.id.battery)) == R.drawable.battery_100);
	}

	@Test
	public void lockButtonUnlocksThenLocksWithTipAndLockArt() {
		connect();
		View button = page(R.id.iv_lock);
		// First click unlocks and second locks; each shows its tip dialog and gives the button the
		// matching art.
		for (boolean unlock : new boolean[] { true, false }) {
			click(button);
			assertTrue(AppHost.texts(ShadowDialog.getLatestDialog().getWindow().getDecorView())
					.contains(app().getString(unlock ? R.string.unlocking_tip : R.string.locking_tip)));
			assertEquals(unlock, !lock.isLocked());
			assertEquals(unlock ? R.drawable.btn_unlock_selector : R.drawable.btn_lock_selector, art(button));
		}
	}

	@Test
	public void approachSwitchTurnsShakeOffNearUnlocksFarLocks() {
		connect();
		// Shake is on first; turning approach on stores shake as off. Five strong samples at -45
		// unlock, five weak at -80 lock.
		click(page(R.id.switch_shake));
		click(page(R.id.switch_approach));
		assertFalse(pref("bShake").getBoolean("content", true));
		signal(-45, 5);
		assertFalse(lock.isLocked());
		signal(-80, 5);
		assertTrue(lock.isLocked());
	}

	@Test
	public void shakeSwitchTurnsApproachOffAndThreeShakesToggleLockWithVibration() {
		connect();
		click(page(R.id.switch_approach));
		click(page(R.id.switch_shake));
		assertFalse(pref("bApproachOpen").getBoolean("content", true));
		SensorManager sensors = (SensorManager) app().getSystemService(Context.SENSOR_SERVICE);
		for (boolean locked : new boolean[] { false, true }) {
			for (int i = 0; i < 3; i++) {
				// Three accelerometer events of 20 on x, timestamps 0 to 2, toggle the lock: the
				// first round unlocks and the second locks, and the vibration pattern's second
				// entry is 400.
				shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder()
						.setSensor(sensors.getDefaultSensor(Sensor.TYPE_ACCELEROMETER))
						.setValues(new float[] { 20, 0, 0 }).setTimestamp(i).build());
			}
			await(() -> lock.isLocked() == locked);
		}
		assertEquals(400, shadowOf((Vibrator) app().getSystemService(Context.VIBRATOR_SERVICE)).getPattern()[1]);
	}

	@Test
	public void gaugeFollowsSignalAndVolumeDialogSetsMusicVolume() {
		connect();
		tab(R.id.iv_location);
		// Five samples at -65, then 1 s of looper time for the gauge animation; the needle ends
		// near 41.4 degrees, within 0.5.
		signal(-65, 5);
		pass(1000);
		assertEquals(41.4f, page(R.id.iv_distance).getRotation(), 0.5f);
		click(page(R.id.iv_signal));
		((SeekBar) dialog().findViewById(R.id.seekbar)).setProgress(7);
		AudioManager audio = (AudioManager) app().getSystemService(Context.AUDIO_SERVICE);
		assertEquals(7, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
	}

	@Test
	public void alarmSoundsPastPickedDistanceOnlyWhileOn() {
		connect();
		tab(R.id.iv_location);
		click(page(R.id.iv_position));
		// Picker value 0 shows 5 meters and is stored as 0 in bdistance.
		pick(0);
		assertEquals("5" + app().getString(R.string.meter), ((TextView) page(R.id.tv_meter)).getText().toString());
		assertEquals(0, pref("bdistance").getInt("content", 3));
		// With the alarm off (bRingAlarm false, icon_alert_ban), 80 weak samples create no player;
		// switched back on, the same signal plays R.raw.alarm.
		click(page(R.id.iv_alert));
		assertFalse(pref("bRingAlarm").getBoolean("content", true));
		assertEquals(R.drawable.icon_alert_ban, art(page(R.id.iv_alert)));
		signal(-80, 80);
		assertTrue(players.isEmpty());
		click(page(R.id.iv_alert));
		signal(-80, 80);
		assertEquals(R.raw.alarm, players.get(0).getSourceResId());
		// Off then on again lets a second alarm start; destroying the screen ends that second
		// player.
		click(page(R.id.iv_alert));
		click(page(R.id.iv_alert));
		signal(-80, 80);
		assertEquals(2, players.size());
		screen.pause().stop().destroy();
		assertEquals(ShadowMediaPlayer.State.END, players.get(1).getState());
	}

	@Test
	public void cancelledDistancePickKeepsTheAlarmDistance() {
		connect();
		tab(R.id.iv_location);
		click(page(R.id.iv_position));
		scroll(0);
		// Cancelling after scrolling keeps the earlier distance, so 80 samples at -80 raise no
		// alarm.
		dialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		signal(-80, 80);
		assertTrue(players.isEmpty());
	}

	@Test
	public void batteryIconFollowsLockAndAlertsOnceAtPickedLevel() {
		connect();
		// Charging at 50 shows battery_charging; picker value 2 is stored as 2 and sets the alert
		// level to 15.
		lock.setBattery(50, true);
		tab(R.id.iv_battery);
		View icon = page(R.id.battery);
		await(() -> art(icon) == R.drawable.battery_charging);
		click(page(R.id.iv_level));
		pick(2);
		assertEquals(2, pref("bbattery").getInt("content", 0));
		assertEquals(15, app().getBatteryLevel());
		// Dropping to 12 uncharged shows battery_low and raises the alert; after charging at 10
		// the test finds one bibi player and one notification.
		lock.setBattery(12, false);
		await(() -> art(icon) == R.drawable.battery_low);
		lock.setBattery(10, true);
		await(() -> art(icon) == R.drawable.battery_charging);
		assertEquals(1, players.size());
		assertEquals(R.raw.bibi, players.get(0).getSourceResId());
		assertEquals(1, shadowOf((NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE)).size());
	}
}
