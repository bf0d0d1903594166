/*
 * Drives the app's screens under Robolectric (splash, login, the main screen's tabs, adding and
 * deleting locks, settings, language and ringtone screens, level picks and the weight page) by
 * building activities, clicking views and then reading toasts, dialogs, recorded intents and
 * shared preferences. Robolectric does not launch a screen the app starts; a test either reads the
 * recorded intent with assertStarted, or builds the screen itself through AppHost.follow or from
 * the recorded request. Tests that need a lock call AppHost.start, directly or through newMain,
 * and keep the result in the lock field, which the scanner helpers then advertise through.
 */
package com.taldarix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.support.v4.app.FragmentActivity;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.ViewPager;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.nordicsemi.nrfUARTv2.UartService;
import com.taldarix.fragment.KGFragment;

import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class AppScreensTest {
	/**
	 * The lock's own password in every scenario here; the login screen instead checks
	 * eight-character passwords such as "12345678".
	 */
	private static final String PWD = "123456";
	/**
	 * Null until newMain or a test calls AppHost.start; pickInScanner and so addLock dereference
	 * it, so one of those must run first.
	 */
	private LockStandIn lock;

	@Before
	public void setUp() {
		// Must run before any activity is built, because clean keeps only the current app's own
		// receiver registered with the shared LocalBroadcastManager.
		AppHost.clean();
	}

	@Test
	public void splashWithoutRememberedLoginOpensLogin() throws Exception {
		// splash() first checks that nothing started at once, then sleeps 2200 ms of real time and
		// idles; a finishing LogoActivity shows it handed over to the next screen.
		assertTrue(splash().isFinishing());
		assertStarted(LoginActivity.class);
	}

	@Test
	public void splashWithRememberedLoginOpensMain() throws Exception {
		// With "login" true in bIfLogin the splash goes to the main screen; a missing key behaves
		// as false, as in the previous test.
		prefs("bIfLogin").edit().putBoolean("login", true).commit();
		splash();
		assertStarted(NewMainActivity.class);
	}

	@Test
	public void loginWithRightPasswordOpensMainAndRemembersIt() {
		// "12345678" is the default login password held in user row one (see DataHelperTest); a
		// good login also stores login=true.
		assertTrue(login("12345678").isFinishing());
		assertStarted(NewMainActivity.class);
		assertTrue(prefs("bIfLogin").getBoolean("login", false));
	}

	@Test
	public void loginWithWrongPasswordToastsAndStays() {
		// One character off the default: the screen stays open, no intent is recorded and the flag
		// is not written.
		assertFalse(login("12345679").isFinishing());
		assertEquals(s(R.string.password_wrong), toast());
		assertNull(shadowOf(AppHost.app()).getNextStartedActivity());
		assertFalse(prefs("bIfLogin").getBoolean("login", false));
	}

	@Test
	public void loginLanguageButtonSwitchesChineseAndBack() {
		LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
		// The first r3 click switches to Chinese (num 1) and the second back to English (num 0);
		// each getInt default differs from the value expected, so a key that was never written
		// fails the check.
		login.findViewById(R.id.r3).performClick();
		assertEquals("登录", text(login, R.id.btn_login));
		assertEquals(1, prefs("blanguage").getInt("num", 0));
		login.findViewById(R.id.r3).performClick();
		assertEquals("Log in", text(login, R.id.btn_login));
		assertEquals(0, prefs("blanguage").getInt("num", 1));
	}

	@Test
	public void mainWithoutLockOpensSettingsTabsSwitchAndBackAsks() {
		// newMain starts the host with an advertising lock but saves nothing, so the main screen
		// has no lock: it opens on page 3 (settings) and toasts no_equipment.
		NewMainActivity main = newMain();
		ViewPager pager = main.findViewById(R.id.viewpager);
		assertEquals(3, pager.getCurrentItem());
		assertEquals(s(R.string.no_equipment), toast());
		// Tab i must select pager page i; the idle after each click lets the pager's switch run
		// before the check.
		int[] tabs = { R.id.iv_lock, R.id.iv_location, R.id.iv_battery, R.id.iv_setting };
		for (int i = 0; i < tabs.length; i++) {
			View tab = main.findViewById(tabs[i]);
			tab.performClick();
			AppHost.idle();
			assertEquals(i, pager.getCurrentItem());
			assertTrue(tab.isSelected());
		}
		// Back does not finish the screen; it shows a confirm dialog with popup_message and the
		// activity stays open.
		main.onBackPressed();
		assertEquals(s(R.string.popup_message), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
		assertFalse(main.isFinishing());
	}

	@Test
	public void addScannedLockSavesAndListsIt() {
		NewMainActivity main = newMain();
		// addLock takes the scanner's result back to the main screen; on success the toast is
		// add_equipment and the stored row keeps the typed password.
		addLock(main, PWD);
		assertEquals(s(R.string.add_equipment), toast());
		// rows counts texts equal to "Lock" exactly, so the address line of the same row is not
		// counted.
		assertEquals(1, rows(main.findViewById(R.id.lv_luggage), "Lock"));
		assertEquals(PWD, AppHost.app().getDeviceByAddress(AppHost.LOCK_ADDRESS).getPwd());
	}

	@Test
	public void addSameLockAgainSaysItExists() {
		NewMainActivity main = newMain();
		addLock(main, PWD);
		// A second add of the same address toasts exist_equipment, and both the list view and the
		// stored list keep a single entry.
		addLock(main, PWD);
		assertEquals(s(R.string.exist_equipment), toast());
		assertEquals(1, rows(main.findViewById(R.id.lv_luggage), "Lock"));
		assertEquals(1, AppHost.app().getLuggageList().size());
	}

	@Test
	public void addLockWithEmptyPasswordAsksForIt() {
		// With an empty password the scanner stays open, so addLock passes no result back; the
		// toast is null_pwd and nothing is saved.
		assertFalse(addLock(newMain(), "").isFinishing());
		assertEquals(s(R.string.null_pwd), toast());
		assertTrue(AppHost.app().getLuggageList().isEmpty());
	}

	@Test
	public void deletingCurrentLockRemovesDisconnectsAndForgetsIt() {
		lock = AppHost.start("Lock", PWD);
		AppHost.saveCurrent("Lock", PWD);
		// The lock is saved as current first so the main screen connects to it and logs in before
		// the delete.
		NewMainActivity main = AppHost.connectMain(lock);
		main.findViewById(R.id.iv_setting).performClick();
		AppHost.idle();
		ListView list = main.findViewById(R.id.lv_luggage);
		// Deleting goes through the row's iv_delete and then the confirm dialog; await waits until
		// the app reports the link closed.
		row(list, "Lock").findViewById(R.id.iv_delete).performClick();
		AppHost.idle();
		confirm();
		AppHost.await(() -> !AppHost.app().isConnect());
		assertEquals(0, rows(list, "Lock"));
		assertTrue(AppHost.app().getLuggageList().isEmpty());
		// The remembered address is kept as an empty string rather than removed: with a null
		// default, only a written "" passes.
		assertEquals("", prefs("bAddress").getString("address", null));
	}

	@Test
	public void settingsLanguageButtonRestartsMainInChinese() {
		NewMainActivity main = newMain();
		// AppHost.page looks inside the view pager because the bottom tabs reuse some ids; this r3
		// sits on the settings page.
		AppHost.page(main, R.id.r3).performClick();
		AppHost.idle();
		assertTrue(main.isFinishing());
		assertEquals(1, prefs("blanguage").getInt("num", 0));
		// The app finishes the main screen and restarts at LogoActivity, whose resources now
		// resolve in Chinese.
		Activity logo = AppHost.follow();
		assertTrue(logo instanceof LogoActivity);
		assertEquals("还没有锁，请先添加", logo.getString(R.string.no_equipment));
	}

	@Test
	public void moreSettingsVersionSwitchesPasswordLinkBackAndLogout() {
		NewMainActivity main = newMain();
		// Built while the main screen still exists, so the logout at the end can be seen to finish
		// it.
		MoreSettingActivity more = Robolectric.buildActivity(MoreSettingActivity.class).setup().get();
		assertEquals("V 1.0", text(more, R.id.tv_version));
		// Each switch is clicked once: switch_logout stores login=true, while switch_shake and
		// switch_ring store false, and shake also clears the app's shake flag.
		more.findViewById(R.id.switch_logout).performClick();
		more.findViewById(R.id.switch_shake).performClick();
		more.findViewById(R.id.switch_ring).performClick();
		assertTrue(prefs("bIfLogin").getBoolean("login", false));
		assertFalse(prefs("bVibrator").getBoolean("content", true));
		assertFalse(AppHost.app().isShakeTip());
		assertFalse(prefs("bRingAlarm").getBoolean("content", true));
		// r27 opens the password dialog; the old value matches the default and new and again both
		// hold "abcdefgh", so logging in with it afterwards proves it was stored.
		more.findViewById(R.id.r27).performClick();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		for (int id : new int[] { R.id.et_old, R.id.et_new, R.id.et_again }) {
			((EditText) dialog.findViewById(id)).setText(id == R.id.et_old ? "12345678" : "abcdefgh");
		}
		confirm();
		// getNextStartedActivity removes what it returns, so each assertStarted reads the start
		// that followed the previous one.
		assertTrue(login("abcdefgh").isFinishing());
		assertStarted(NewMainActivity.class);
		more.findViewById(R.id.r26).performClick();
		// Only the action and the http scheme of the link are checked, not the address.
		Intent web = shadowOf(AppHost.app()).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, web.getAction());
		assertEquals("http", web.getData().getScheme());
		// Back on this screen starts the main screen.
		more.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertStarted(NewMainActivity.class);
		// r29 logs out: the login screen starts, the flag becomes false and the earlier main
		// screen finishes.
		more.findViewById(R.id.r29).performClick();
		AppHost.idle();
		assertStarted(LoginActivity.class);
		assertFalse(prefs("bIfLogin").getBoolean("login", true));
		assertTrue(main.isFinishing());
	}

	@Test
	public void ringtoneListsPhoneMusicAndSavesPick() {
		Robolectric.setupContentProvider(Music.class, "media");
		Robolectric.buildActivity(MoreSettingActivity.class).setup().get().findViewById(R.id.r231).performClick();
		Activity ringtones = AppHost.follow();
		ListView list = ringtones.findViewById(R.id.lv_ringtone);
		assertEquals(Arrays.asList("Bell", "Chime"), listed(list));
		row(list, "Chime").performClick();
		AppHost.idle();
		ringtones.findViewById(R.id.btn_save).performClick();
		assertTrue(ringtones.isFinishing());
		assertEquals(9, prefs("bAlarm").getLong("id", -1));
		assertEquals("content://media/external/audio/media/9", prefs("bAlarm").getString("address", null));
	}

	@Test
	public void languageScreenSavesChineseClosesMainAndOpensMoreSettings() {
		NewMainActivity main = newMain();
		// SelectLanguageActivity stores 1 for this row, closes the main screen and opens more
		// settings, whose visible texts are now in Chinese.
		pickLanguage(SelectLanguageActivity.class, "简体中文");
		assertTrue(main.isFinishing());
		assertEquals(1, prefs("blanguage").getInt("num", 0));
		Activity more = AppHost.follow();
		assertTrue(more instanceof MoreSettingActivity);
		assertTrue(AppHost.texts(more.getWindow().getDecorView()).contains("退出登录"));
	}

	@Test
	public void firstLanguageScreenSavesTraditionalChineseAndOpensLogin() {
		// SelectLanguageActivity1 stores 2 for this row and opens the login screen in that
		// language.
		pickLanguage(SelectLanguageActivity1.class, "繁體中文");
		assertEquals(2, prefs("blanguage").getInt("num", 0));
		Activity login = AppHost.follow();
		assertTrue(login instanceof LoginActivity);
		assertEquals("登入", text(login, R.id.btn_login));
	}

	@Test
	public void batteryLevelPickIsSavedAndSetOnApp() {
		// response_text_key sets the title and response_text_key2 = 1 selects the battery list;
		// picking "50" stores 4 in bBatterySensitivity and sets the app's battery level to 50.
		Intent intent = new Intent(AppHost.app(), SensitiveActivity.class).putExtra("response_text_key", "Battery")
				.putExtra("response_text_key2", 1);
		Activity screen = Robolectric.buildActivity(SensitiveActivity.class, intent).setup().get();
		assertEquals("Battery", text(screen, R.id.tv_title));
		row(screen.findViewById(R.id.lv_num), "50").performClick();
		AppHost.idle();
		screen.findViewById(R.id.btn_save).performClick();
		assertTrue(screen.isFinishing());
		assertEquals(4, prefs("bBatterySensitivity").getInt("num", 0));
		assertEquals(50, AppHost.app().getBatteryLevel());
	}

	@Test
	public void newAccountAlertsEmptyAccountAndBackOpensMain() {
		Activity screen = Robolectric.buildActivity(NewAccountActivity.class).setup().get();
		// btn_login with an empty account shows an alert with null_account; r11 then finishes the
		// screen and starts the main screen.
		screen.findViewById(R.id.btn_login).performClick();
		assertEquals(s(R.string.null_account), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
		screen.findViewById(R.id.r11).performClick();
		assertTrue(screen.isFinishing());
		assertStarted(NewMainActivity.class);
	}

	@Test
	public void weightUnitTogglesAndAddOpensScanner() {
		FragmentActivity host = Robolectric.buildActivity(FragmentActivity.class).setup().get();
		// KGFragment runs in a bare FragmentActivity under android.R.id.content; the idle lets the
		// commit attach it before its views are read.
		host.getSupportFragmentManager().beginTransaction().add(android.R.id.content, new KGFragment()).commit();
		AppHost.idle();
		assertEquals("kg", text(host, R.id.tv_unit));
		// Here r3 toggles the unit kg and lb, storing true in bweight for lb and false for kg;
		// iv_add starts the scanner.
		host.findViewById(R.id.r3).performClick();
		assertEquals("lb", text(host, R.id.tv_unit));
		assertTrue(prefs("bweight").getBoolean("content", false));
		host.findViewById(R.id.r3).performClick();
		assertEquals("kg", text(host, R.id.tv_unit));
		assertFalse(prefs("bweight").getBoolean("content", true));
		host.findViewById(R.id.iv_add).performClick();
		assertStarted(DeviceListActivity.class);
	}

	@Test
	public void closedWeightPageNoLongerFollowsTheLink() {
		// The app is marked connected to "Lock" before the fragment is made, so R.id.name shows
		// "Lock"; the test passes only if the destroyed page ignores the later disconnect
		// broadcast.
		AppHost.app().setConnect(true);
		AppHost.app().setDeviceName("Lock");
		ActivityController<FragmentActivity> host = Robolectric.buildActivity(FragmentActivity.class).setup();
		host.get().getSupportFragmentManager().beginTransaction().add(android.R.id.content, new KGFragment()).commit();
		AppHost.idle();
		TextView name = host.get().findViewById(R.id.name);
		host.pause().stop().destroy();
		LocalBroadcastManager.getInstance(AppHost.app()).sendBroadcast(new Intent(UartService.ACTION_GATT_DISCONNECTED));
		AppHost.idle();
		assertEquals("Lock", name.getText().toString());
	}

	@Test
	public void weightPageScannerSavesThePickedLockOnceThenSaysItExists() {
		lock = AppHost.start("Lock", PWD);
		FragmentActivity host = Robolectric.buildActivity(FragmentActivity.class).setup().get();
		host.getSupportFragmentManager().beginTransaction().add(android.R.id.content, new KGFragment()).commit();
		AppHost.idle();
		// The same pick runs twice: the first saves the lock and the second finds the address
		// already stored, leaving one row with auto 1.
		for (int said : new int[] { R.string.add_equipment, R.string.exist_equipment }) {
			host.findViewById(R.id.iv_add).performClick();
			pickInScanner(AppHost.follow(), PWD);
			assertEquals(s(said), toast());
		}
		assertEquals(1, AppHost.app().getLuggageList().size());
		assertEquals(1, AppHost.app().getDeviceByAddress(AppHost.LOCK_ADDRESS).getAuto());
	}

	@Test
	public void pickScreensSaveTheTickedRowWhenNothingIsTapped() {
		// Stored picks set before the screens are built: language 1, sensitivity index 6, battery
		// index 3.
		prefs("blanguage").edit().putInt("num", 1).commit();
		prefs("bSensitivity").edit().putInt("num", 6).commit();
		prefs("bBatterySensitivity").edit().putInt("num", 3).commit();
		for (Class<? extends Activity> type : Arrays.asList(SelectLanguageActivity.class, SelectLanguageActivity1.class)) {
			// Saving without tapping a row keeps the ticked language, 1, on both language screens.
			Robolectric.buildActivity(type).setup().get().findViewById(R.id.btn_save).performClick();
			assertEquals(1, prefs("blanguage").getInt("num", 0));
		}
		for (int type = 0; type < 2; type++) {
			Intent intent = new Intent(AppHost.app(), SensitiveActivity.class).putExtra("response_text_key2", type);
			Robolectric.buildActivity(SensitiveActivity.class, intent).setup().get().findViewById(R.id.btn_save).performClick();
			// With no tap, type 0 saves stored index 6 and toasts "7", type 1 saves index 3 and
			// toasts "40", and the app's battery level then reads 40.
			assertEquals(type == 0 ? "7" : "40", toast());
		}
		assertEquals(40, AppHost.app().getBatteryLevel());
	}

	/**
	 * query ignores the URI, columns, filter and order and returns the same two rows, 7 "Bell" and
	 * 9 "Chime"; the other operations change nothing.
	 */
	public static class Music extends ContentProvider {
		public boolean onCreate() {
			return true;
		}

		public Cursor query(Uri uri, String[] columns, String where, String[] args, String order) {
			MatrixCursor cursor = new MatrixCursor(new String[] { "_id", "title" });
			cursor.addRow(new Object[] { 7, "Bell" });
			cursor.addRow(new Object[] { 9, "Chime" });
			return cursor;
		}

		public String getType(Uri uri) {
			return null;
		}

		public Uri insert(Uri uri, ContentValues values) {
			return null;
		}

		public int delete(Uri uri, String where, String[] args) {
			return 0;
		}

		public int update(Uri uri, ContentValues values, String where, String[] args) {
			return 0;
		}
	}

	private NewMainActivity newMain() {
		lock = AppHost.start("Lock", PWD);
		return Robolectric.buildActivity(NewMainActivity.class).setup().get();
	}

	/** Settings tab title2 → scanner → tap the lock, type its password, save → result back to the main screen. */
	private DeviceListActivity addLock(NewMainActivity main, String pwd) {
		// title2 on the settings page starts the scanner for a result; the scanner is built from
		// that recorded request with main set as its caller.
		AppHost.page(main, R.id.title2).performClick();
		Intent request = shadowOf(main).getNextStartedActivityForResult().intent;
		DeviceListActivity scanner = Robolectric.buildActivity(DeviceListActivity.class, request).setup().get();
		shadowOf(scanner).setCallingActivity(main.getComponentName());
		pickInScanner(scanner, pwd);
		// Only a finished scanner hands its result code and intent back, as Android would; one
		// still open returns nothing.
		if (scanner.isFinishing()) {
			shadowOf(main).receiveResult(request, shadowOf(scanner).getResultCode(), shadowOf(scanner).getResultIntent());
			AppHost.idle();
		}
		return scanner;
	}

	/** The scanner lists the advertising lock; tap it, type its password, save. */
	private void pickInScanner(Activity scanner, String pwd) {
		// Advertising again lets the running scan see the lock; each row shows name and address,
		// so these two texts mean one device was listed.
		lock.advertise(-60);
		ListView list = scanner.findViewById(R.id.new_devices);
		assertEquals(Arrays.asList("Lock", AppHost.LOCK_ADDRESS), listed(list));
		// The item click opens a dialog whose et_name field takes the password, and confirm
		// presses its positive button.
		shadowOf(list).performItemClick(0);
		((EditText) ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.et_name)).setText(pwd);
		confirm();
	}

	private static void pickLanguage(Class<? extends Activity> type, String language) {
		Activity screen = Robolectric.buildActivity(type).setup().get();
		row(screen.findViewById(R.id.lv_language), language).performClick();
		AppHost.idle();
		screen.findViewById(R.id.btn_save).performClick();
		AppHost.idle();
		assertTrue(screen.isFinishing());
	}

	private static Activity splash() throws InterruptedException {
		Activity logo = Robolectric.buildActivity(LogoActivity.class).setup().get();
		AppHost.idle();
		assertNull(shadowOf(AppHost.app()).getNextStartedActivity());
		Thread.sleep(2200);
		AppHost.idle();
		return logo;
	}

	private static LoginActivity login(String pwd) {
		LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
		((EditText) login.findViewById(R.id.et_pwd)).setText(pwd);
		login.findViewById(R.id.btn_login).performClick();
		return login;
	}

	private static void confirm() {
		// The idle lets the work posted by the click run before the test reads its effects.
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		AppHost.idle();
	}

	private static View row(View list, String text) {
		// populateItems creates the adapter's rows as children before the search; with no matching
		// row null comes back and the following click throws.
		shadowOf((ListView) list).populateItems();
		return shadowOf((ListView) list).findItemContainingText(text);
	}

	private static List<String> listed(View list) {
		shadowOf((ListView) list).populateItems();
		return AppHost.texts(list);
	}

	private static long rows(View list, String text) {
		return listed(list).stream().filter(text::equals).count();
	}

	private static void assertStarted(Class<? extends Activity> type) {
		// A missing start makes getNextStartedActivity return null, so the test fails with a
		// NullPointerException.
		assertEquals(type.getName(), shadowOf(AppHost.app()).getNextStartedActivity().getComponent().getClassName());
	}

	private static String toast() {
		return ShadowToast.getTextOfLatestToast();
	}

	private static String text(Activity screen, int id) {
		// Adding "" turns the CharSequence into a String for assertEquals.
		return ((TextView) screen.findViewById(id)).getText() + "";
	}

	private static SharedPreferences prefs(String name) {
		// Mode 0 is Context.MODE_PRIVATE.
		return AppHost.app().getSharedPreferences(name, 0);
	}

	private static String s(int id) {
		return AppHost.app().getString(id);
	}
}
