/*
 * Tests, under Robolectric, the lock menu, security questions, settings, test, reset and manual
 * screens against the simulated lock that AppHost starts. connect() fills the lock and main fields
 * that most tests share. listen() adds local broadcast actions to the heard list, which tests poll
 * with AppHost.await and clear between phases. Each UI helper clicks and then calls AppHost.idle
 * so that queued work and dialogs exist before the next lookup. setUp calls AppHost.clean before
 * every test, so no lock, preference or receiver state is meant to carry over.
 */
package com.taldarix;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.support.v4.app.FragmentActivity;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.taldarix.entity.BluetoothDeviceMsg;
import com.taldarix.fragment.ManualFragment;
import com.taldarix.util.Const;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

/** Jobs 12, 18, 21, 22, 23 and 25: the lock menu, security questions, settings, test, reset and manual screens. */
@RunWith(RobolectricTestRunner.class)
public class LockMenuJobsTest {
	private final MyApplication app = AppHost.app();
	/**
	 * Actions of matching local broadcasts, in arrival order; tests clear it to watch only what
	 * follows.
	 */
	private final List<String> heard = new ArrayList<>();
	private LockStandIn lock;
	private NewMainActivity main;

	@Before
	public void setUp() {
		AppHost.clean();
	}

	/**
	 * The order is needed: the simulated lock must exist and be saved as the current device before
	 * the main screen connects to it.
	 */
	private void connect() {
		lock = AppHost.start("Lock", "123456");
		AppHost.saveCurrent("Lock", "123456");
		main = AppHost.connectMain(lock);
	}

	/**
	 * Receivers are never unregistered here, so a test that calls this twice hears each matching
	 * action once per call.
	 */
	private void listen(String... actions) {
		IntentFilter filter = new IntentFilter();
		for (String action : actions) {
			filter.addAction(action);
		}
		LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
			public void onReceive(Context c, Intent intent) {
				heard.add(intent.getAction());
			}
		}, filter);
	}

	private static <T extends Activity> T open(Class<T> type) {
		return Robolectric.buildActivity(type).setup().get();
	}

	private String str(int id) {
		return app.getString(id);
	}

	private static String toast() {
		return ShadowToast.getTextOfLatestToast();
	}

	private static AlertDialog alert() {
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	/**
	 * The screen must be an Activity or a Dialog; any other object fails with a
	 * ClassCastException.
	 */
	private static View find(Object screen, int id) {
		return screen instanceof Activity ? ((Activity) screen).findViewById(id) : ((Dialog) screen).findViewById(id);
	}

	private static String text(Object screen, int id) {
		return ((TextView) find(screen, id)).getText().toString();
	}

	private static void click(Object screen, int id) {
		find(screen, id).performClick();
		AppHost.idle();
	}

	/** Types the texts into the fields of a screen, in order. */
	private static void fill(Object screen, int[] ids, String... texts) {
		// Ids and texts pair by index, so passing fewer texts than ids throws
		// ArrayIndexOutOfBoundsException.
		for (int i = 0; i < ids.length; i++) {
			((EditText) find(screen, ids[i])).setText(texts[i]);
		}
	}

	private static void yes(AlertDialog dialog) {
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		AppHost.idle();
	}

	private SharedPreferences prefs(String name) {
		return app.getSharedPreferences(name, Context.MODE_PRIVATE);
	}

	/** The settings tab's lock row: taps its modify icon and returns the menu that opens. */
	private Dialog menu(int row) {
		main.findViewById(R.id.iv_setting).performClick();
		AppHost.idle();
		((ListView) AppHost.page(main, R.id.lv_luggage)).getChildAt(row).findViewById(R.id.iv_modify).performClick();
		AppHost.idle();
		return ShadowDialog.getLatestDialog();
	}

	/**
	 * The fields are old, new and again, in that order; the returned toast is the latest one, so
	 * callers read it right after saving.
	 */
	private String savePassword(AlertDialog dialog, String... texts) {
		fill(dialog, new int[] { R.id.et_old, R.id.et_new, R.id.et_again }, texts);
		yes(dialog);
		return toast();
	}

	@Test
	public void lockMenuChangesTheLockPasswordAfterItsChecks() {
		connect();
		click(menu(0), R.id.r1);
		AlertDialog dialog = alert();
		// The checks run in this order: a five-digit old password gives password_short, new and
		// again that differ give null_compare_pwd, and a wrong old password gives
		// change_pwd_false.
		assertEquals(str(R.string.password_short), savePassword(dialog, "12345", "654321", "654321"));
		assertEquals(str(R.string.null_compare_pwd), savePassword(dialog, "123456", "654321", "654320"));
		assertEquals(str(R.string.change_pwd_false), savePassword(dialog, "111111", "654321", "654321"));
		savePassword(dialog, "123456", "654321", "654321");
		AppHost.await(() -> "654321".equals(lock.getPassword()));
		assertEquals("654321", app.getLuggageList().get(0).getPwd());
		SharedPreferences saved = prefs("bAddress");
		// The bAddress preferences hold the address and the new password of the saved selection.
		assertEquals(AppHost.LOCK_ADDRESS + " 654321", saved.getString("address", "") + " " + saved.getString("pwd", ""));
	}

	@Test
	public void lockMenuRenamesTheLock() {
		connect();
		click(menu(0), R.id.r2);
		fill(alert(), new int[] { R.id.et_name }, "Trunk");
		yes(alert());
		AppHost.await(() -> "Trunk".equals(lock.getName()));
		assertEquals("Trunk", app.getLuggageList().get(0).getName());
		assertTrue(AppHost.texts(AppHost.page(main, R.id.lv_luggage)).contains("Trunk"));
		SharedPreferences saved = prefs("bAddress");
		assertEquals(AppHost.LOCK_ADDRESS + " Trunk", saved.getString("address", "") + " " + saved.getString("name", ""));
	}

	@Test
	public void lockMenuOpensQuestionsTogglesAutoConnectAndServesOnlyTheCurrentLock() {
		connect();
		// A second, non-current lock occupies row 1 for the last check.
		saveOther();
		click(menu(0), R.id.r3);
		assertEquals(QuestionActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
		// Toggling auto-connect from the menu leaves the first lock's auto flag at 0.
		click(menu(0), R.id.r5);
		assertEquals(0, app.getLuggageList().get(0).getAuto());
		// Tapping modify on the non-current row shows a not_current_device toast and no menu.
		menu(1);
		assertEquals(str(R.string.not_current_device), toast());
	}

	private void saveOther() {
		BluetoothDeviceMsg other = new BluetoothDeviceMsg();
		other.setName("Other");
		other.setAddress("C4:7A:2D:11:5E:91");
		other.setPwd("111111");
		app.saveLuggageMsg(other);
	}

	private View row(int row) {
		return ((ListView) AppHost.page(main, R.id.lv_luggage)).getChildAt(row);
	}

	@Test
	public void renameAfterAPasswordChangeShowsInTheList() {
		connect();
		click(menu(0), R.id.r1);
		savePassword(alert(), "123456", "654321", "654321");
		click(menu(0), R.id.r2);
		fill(alert(), new int[] { R.id.et_name }, "Koffer");
		yes(alert());
		assertTrue(AppHost.texts(AppHost.page(main, R.id.lv_luggage)).contains("Koffer"));
	}

	@Test
	public void renamingALockChosenWithAutoOffKeepsTheSavedSelectionsName() {
		connect();
		saveOther();
		menu(0).dismiss();
		row(1).findViewById(R.id.title).performClick();
		AppHost.idle();
		yes(alert());
		click(menu(1), R.id.r2);
		fill(alert(), new int[] { R.id.et_name }, "Bag");
		yes(alert());
		assertEquals("Bag", app.getDeviceName());
		// The app's device name follows the rename while the bAddress preference keeps "Lock", so
		// that saved name is not rewritten.
		assertEquals("Lock", prefs("bAddress").getString("name", ""));
	}

	@Test
	public void refusedSwitchLeavesTheCurrentLockAsItWas() {
		connect();
		saveOther();
		menu(0).dismiss();
		row(1).findViewById(R.id.title).performClick();
		AppHost.idle();
		// The switch prompt is refused with its negative button.
		alert().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		AppHost.idle();
		// Row 0 still opens the full menu with its r1 entry, so it remains the current lock.
		assertTrue(menu(0).findViewById(R.id.r1) != null);
	}

	@Test
	public void deletingALockAboveTheCurrentOneKeepsItHighlighted() {
		lock = AppHost.start("Lock", "123456");
		// "Other" is saved before the current lock is saved and connected, so here it sits in row
		// 0 and the current lock in row 1.
		saveOther();
		AppHost.saveCurrent("Lock", "123456");
		main = AppHost.connectMain(lock);
		main.findViewById(R.id.iv_setting).performClick();
		AppHost.idle();
		row(0).findViewById(R.id.iv_delete).performClick();
		AppHost.idle();
		yes(alert());
		// After row 0 is deleted the current lock moves up to row 0, and its title must still be
		// green.
		assertEquals(app.getResources().getColor(R.color.green), ((TextView) row(0).findViewById(R.id.title)).getCurrentTextColor());
	}

	/**
	 * Taps a question row, then a choice inside the dialog that row opens.
	 */
	private void pickQuestion(Activity screen, int row, int choice) {
		click(screen, row);
		click(ShadowDialog.getLatestDialog(), choice);
	}

	@Test
	public void questionsAreChosenAnsweredAndSavedOnTheLock() {
		connect();
		// The screen announces itself by asking the lock for its questions; hearing
		// GET_QUESTION_NUM means that request has been answered.
		listen(Const.GET_QUESTION_NUM);
		QuestionActivity screen = open(QuestionActivity.class);
		AppHost.await(() -> !heard.isEmpty());
		// With no questions set, the first row shows the question1 placeholder.
		assertEquals(str(R.string.question1), text(screen, R.id.tv_question1));
		// Choices r1, r3 and r5 show q1, q3 and q5, and saving stores 1, 3 and 5 on the lock, so
		// each choice's number is what is sent.
		pickQuestion(screen, R.id.r2, R.id.r1);
		pickQuestion(screen, R.id.r3, R.id.r3);
		pickQuestion(screen, R.id.r4, R.id.r5);
		assertEquals(Arrays.asList(str(R.string.q1), str(R.string.q3), str(R.string.q5)), Arrays.asList(
				text(screen, R.id.tv_question1), text(screen, R.id.tv_question2), text(screen, R.id.tv_question3)));
		fill(screen, new int[] { R.id.et_answer1, R.id.et_answer2, R.id.et_answer3 }, "red", "cat", "rome");
		click(screen, R.id.btn_save);
		AppHost.await(screen::isFinishing);
		assertArrayEquals(new byte[] { 1, 3, 5 }, lock.getQuestions());
		assertEquals(str(R.string.modify_success), toast());
	}

	/**
	 * Connects and puts questions 2, 4 and 1 with answers red, cat and rome on the lock, polling
	 * until its first question is 2.
	 */
	private void setQuestionsOnLock() {
		connect();
		app.chooseSendMsg(7, "red", "cat", "rome", "2", "4", "1");
		AppHost.await(() -> lock.getQuestions()[0] == 2);
	}

	/**
	 * The first two answers are always right; only the third varies, so the test shows one wrong
	 * answer is enough to refuse a reset.
	 */
	private void resetWith(Activity screen, String thirdAnswer) {
		fill(screen, new int[] { R.id.et_answer1, R.id.et_answer2, R.id.et_answer3 }, "red", "cat", thirdAnswer);
		click(screen, R.id.btn_reset);
		yes(alert());
	}

	@Test
	public void setQuestionsAreShownKeptAndClearedOnlyByMatchingAnswers() {
		setQuestionsOnLock();
		QuestionActivity screen = open(QuestionActivity.class);
		AppHost.await(() -> str(R.string.q2).equals(text(screen, R.id.tv_question1)));
		assertEquals(str(R.string.q4) + str(R.string.q1), text(screen, R.id.tv_question2) + text(screen, R.id.tv_question3));
		click(screen, R.id.btn_save);
		assertEquals(str(R.string.question_exists), toast());
		resetWith(screen, "paris");
		// A wrong third answer gives modify_false and the screen stays open.
		AppHost.await(() -> str(R.string.modify_false).equals(toast()));
		assertFalse(screen.isFinishing());
		resetWith(screen, "rome");
		// Matching answers close the screen and clear the lock: three zero bytes.
		AppHost.await(screen::isFinishing);
		assertEquals(str(R.string.modify_success), toast());
		assertArrayEquals(new byte[3], lock.getQuestions());
	}

	/**
	 * Fields are old, new and confirm, then the dialog's yes button.
	 */
	private void pwdDialog(Dialog dialog, String... texts) {
		fill(dialog, new int[] { R.id.et_old_pwd, R.id.et_new_pwd, R.id.et_new_pwd2 }, texts);
		click(dialog, R.id.btn_yes);
	}

	@Test
	public void settingsSaveSwitchesAndChangeTheAppPassword() {
		SettingActivity screen = open(SettingActivity.class);
		click(screen, R.id.switch_shake);
		click(screen, R.id.switch_notification);
		// Both prefs are read with a default of true, so false proves each switch wrote its value
		// under "result".
		assertFalse(prefs("shakeCheck").getBoolean("result", true) || prefs("notificationCheck").getBoolean("result", true));
		click(screen, R.id.r21);
		Dialog dialog = ShadowDialog.getLatestDialog();
		// With the wrong old password the refusal arrives as an alert message, not a toast.
		pwdDialog(dialog, "wrongpass", "abcdefgh", "abcdefgh");
		assertEquals(str(R.string.change_pwd_false), shadowOf(alert()).getMessage().toString());
		// "12345678" is accepted as the old app password in a freshly cleaned state.
		pwdDialog(dialog, "12345678", "abcdefgh", "abcdefgh");
		assertEquals(str(R.string.change_pwd_success), toast());
		LoginActivity login = open(LoginActivity.class);
		fill(login, new int[] { R.id.et_pwd }, "abcdefgh");
		click(login, R.id.btn_login);
		// Logging in with the new password starts NewMainActivity, so the change is what login
		// checks.
		assertEquals(NewMainActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void settingsChangeTheCurrentLocksPassword() {
		connect();
		SettingActivity screen = open(SettingActivity.class);
		click(screen, R.id.r22);
		pwdDialog(ShadowDialog.getLatestDialog(), "123456", "654321", "654321");
		AppHost.await(() -> "654321".equals(lock.getPassword()));
		assertEquals(str(R.string.change_pwd_success), toast());
	}

	@Test
	public void testScreenShowsTheLockAndSendsTimeAndReset() {
		connect();
		lock.setBattery(55, true);
		TestActivity screen = open(TestActivity.class);
		// Both labels are polled because the status reply arrives asynchronously and the run count
		// text fills separately.
		AppHost.await(() -> "电量：55".equals(text(screen, R.id.tv_battery)) && text(screen, R.id.tv_times).length() > 0);
		assertEquals(Arrays.asList("锁状态：关", "电压：3795V", "是否充电：是", "运转次数：1"), Arrays.asList(text(screen, R.id.tv_lock),
				text(screen, R.id.tv_voltage), text(screen, R.id.tv_usb), text(screen, R.id.tv_times)));
		// Confirming the time picker unchanged sets the lock's time to 1.
		click(screen, R.id.btn_time1);
		yes(alert());
		AppHost.await(() -> lock.getLockTime() == 1);
		click(screen, R.id.btn_time1);
		// The wheel view's value is set through its private setter with 15, and the label then
		// reads 1.5 seconds.
		ReflectionHelpers.callInstanceMethod(alert().findViewById(R.id.wv), "setValueInternal", ClassParameter.from(int.class, 15),
				ClassParameter.from(boolean.class, true));
		yes(alert());
		assertEquals("正反转时间：1.5秒", text(screen, R.id.tv_time));
		// The lock's password is changed first so that the reset is visible: reset brings it back
		// to 123456.
		app.updateDevicePwd("123456", "654321", AppHost.LOCK_ADDRESS);
		AppHost.await(() -> "654321".equals(lock.getPassword()));
		click(screen, R.id.btn_reset);
		yes(alert());
		AppHost.await(() -> "123456".equals(lock.getPassword()));
	}

	@Test
	public void closedQuestionResetAndTestScreensStopAskingTheLockAndListening() throws Exception {
		setQuestionsOnLock();
		listen(Const.GET_QUESTION_NUM, Const.TEST_RESPONSE);
		Robolectric.buildActivity(QuestionActivity.class).setup().pause().stop().destroy();
		ResetActivity reset = Robolectric.buildActivity(ResetActivity.class).setup().pause().stop().destroy().get();
		TestActivity test = Robolectric.buildActivity(TestActivity.class).setup().pause().stop().destroy().get();
		String question = text(reset, R.id.tv_question1);
		// The pause and idle drain any request or reply still pending from the screens' creation,
		// so heard then starts empty.
		Thread.sleep(500);
		AppHost.idle();
		heard.clear();
		lock.setBattery(77, false);
		// This wait gives any polling left over from the screens time to ask the lock and
		// broadcast.
		Thread.sleep(2500);
		AppHost.idle();
		// No broadcast was heard and the destroyed test screen did not show the new battery value.
		assertEquals(new ArrayList<String>(), heard);
		assertFalse(text(test, R.id.tv_battery).endsWith("77"));
		// A request sent through the app still broadcasts, so the receiver is working, yet the
		// destroyed reset screen keeps the text it had.
		app.chooseSendMsg(9);
		AppHost.await(() -> !heard.isEmpty());
		assertEquals(question, text(reset, R.id.tv_question1));
	}

	@Test
	public void resetScreenShowsTheLocksQuestions() {
		// The reset screen reads the same q2, q4, q1 set that the question screen showed.
		setQuestionsOnLock();
		ResetActivity screen = open(ResetActivity.class);
		AppHost.await(() -> str(R.string.q2).equals(text(screen, R.id.tv_question1)));
		assertEquals(str(R.string.q4) + str(R.string.q1), text(screen, R.id.tv_question2) + text(screen, R.id.tv_question3));
	}

	/**
	 * Looks a resource up by name; getIdentifier returns 0 when no such resource exists.
	 */
	private int res(String name, String type) {
		return app.getResources().getIdentifier(name, type, app.getPackageName());
	}

	/**
	 * Hosts ManualFragment in a bare FragmentActivity; the idle lets the committed transaction run
	 * so the fragment's views exist.
	 */
	private static ActivityController<FragmentActivity> hostManual() {
		ActivityController<FragmentActivity> host = Robolectric.buildActivity(FragmentActivity.class).setup();
		host.get().getSupportFragmentManager().beginTransaction().add(android.R.id.content, new ManualFragment()).commit();
		AppHost.idle();
		return host;
	}

	@Test
	public void manualButtonsEachOpenTheirHelpDialog() {
		FragmentActivity host = hostManual().get();
		// Buttons btn1 to btn8 map by name to the title string btnN and the body string
		// btnN_content.
		for (int i = 1; i <= 8; i++) {
			click(host, res("btn" + i, "id"));
			assertEquals(str(res("btn" + i, "string")), shadowOf(alert()).getTitle().toString());
			assertEquals(str(res("btn" + i + "_content", "string")), ((TextView) alert().findViewById(R.id.tv_content)).getText().toString());
		}
	}

	@Test
	public void manualShowsTheConnectedLockAndAsksItsStatusOnConnectAndResume() {
		// The lock is started and saved before the fragment is hosted, but the fragment is still
		// expected to react to a later connection.
		AppHost.start("Lock", "123456");
		AppHost.saveCurrent("Lock", "123456");
		ActivityController<FragmentActivity> host = hostManual();
		listen(Const.PWD_SUCCESS, Const.RECEIVE_BASE_MSG);
		app.connectToDevice(app.getDeviceByAddress(AppHost.LOCK_ADDRESS));
		AppHost.await(() -> heard.contains(Const.PWD_SUCCESS));
		// Once the password is accepted the fragment shows the connected lock's name.
		assertEquals("Lock", text(host.get(), R.id.name));
		app.disconnectToDevice();
		AppHost.idle();
		heard.clear();
		// A reconnect triggers a status request, whose reply arrives as RECEIVE_BASE_MSG.
		app.connectToDevice(app.getDeviceByAddress(AppHost.LOCK_ADDRESS));
		AppHost.await(() -> heard.contains(Const.RECEIVE_BASE_MSG));
		heard.clear();
		// Pausing and resuming asks for the status again.
		host.pause().resume();
		AppHost.await(() -> heard.contains(Const.RECEIVE_BASE_MSG));
	}
}
