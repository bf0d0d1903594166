/*
 * Tests screen rules mostly driven by hand-made broadcasts rather than a lock: the lock button's
 * art and next command for each status, battery icon bands, a single low-battery notification, and
 * the order in which password and account forms report their checks. Fragments are hosted in a
 * bare FragmentActivity, and the alerts() helper works through a form one field at a time to prove
 * each check's order.
 */
package com.taldarix;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import com.taldarix.fragment.BatteryFragment;
import com.taldarix.fragment.LockFragment;
import com.taldarix.fragment.SettingFragment;
import com.taldarix.util.Const;

import java.util.function.IntFunction;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class ScreenRulesTest {

	@Before
	public void setUp() {
		AppHost.clean();
	}

	/**
	 * The idle lets the committed transaction run, so getView returns the created view.
	 */
	private static View host(Fragment fragment) {
		FragmentActivity a = Robolectric.buildActivity(FragmentActivity.class).setup().get();
		a.getSupportFragmentManager().beginTransaction().add(android.R.id.content, fragment).commit();
		AppHost.idle();
		return fragment.getView();
	}

	/**
	 * Builds the status text the fragments read from RECEIVE_BASE_MSG, e.g. status(1, 80, 0) sends
	 * {status:1,battery:80,charging:0}.
	 */
	private static void status(int status, int battery, int charging) {
		LocalBroadcastManager.getInstance(AppHost.app()).sendBroadcast(new Intent(Const.RECEIVE_BASE_MSG).putExtra(
				Const.RESPONSE_TEXT_KEY, "{status:" + status + ",battery:" + battery + ",charging:" + charging + "}"));
		AppHost.idle();
	}

	/**
	 * Returns the drawable resource the view's background was created from.
	 */
	private static int art(View v) {
		return shadowOf(v.getBackground()).getCreatedFromResId();
	}

	/** Opens an old / new / again password dialog, fills it, saves it and returns the toast. */
	private static String toastAfter(Runnable open, String old, String nu, String again) {
		open.run();
		AppHost.idle();
		AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
		((EditText) d.findViewById(R.id.et_old)).setText(old);
		((EditText) d.findViewById(R.id.et_new)).setText(nu);
		((EditText) d.findViewById(R.id.et_again)).setText(again);
		d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		AppHost.idle();
		return ShadowToast.getTextOfLatestToast();
	}

	/** Presses the button, expects each alert in turn, typing the next field's value after each. */
	private static void alerts(IntFunction<View> find, int button, int[] fields, String[] values, int... messages) {
		for (int i = 0; i < messages.length; i++) {
			// The first press runs with every field as left by the screen; each later press first
			// types values[i - 1] into fields[i - 1], so n messages use n - 1 fields.
			if (i > 0) {
				((EditText) find.apply(fields[i - 1])).setText(values[i - 1]);
			}
			find.apply(button).performClick();
			AppHost.idle();
			AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
			assertEquals(AppHost.app().getString(messages[i]), shadowOf(alert).getMessage().toString());
			// Dismissing the alert before the next press keeps the latest alert the one that press
			// produced.
			alert.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		}
	}

	@Test
	public void lockButtonShowsEachStatusAndTheNextTapSendsTheOpposite() {
		View lock = host(new LockFragment()).findViewById(R.id.iv_lock);
		int[] art = { R.drawable.btn_unlock_selector, R.drawable.btn_lock_selector, R.drawable.btn_lock_selector,
				R.drawable.btn_unlock_selector };
		// Expected art by status 0 to 3 is unlock, lock, lock, unlock; a tap on statuses 1 and 2
		// sends an open, on 0 and 3 a close.
		for (int s = 0; s < 4; s++) {
			status(s, 80, 0);
			assertEquals(art[s], art(lock));
			lock.performClick();
			assertEquals(s == 1 || s == 2, AppHost.app().isOpenLock());
		}
	}

	@Test
	public void batteryIconFollowsPercentBandsAndCharging() {
		AppHost.start("Lock", "123456");
		View icon = host(new BatteryFragment()).findViewById(R.id.battery);
		// A stored level is set before any status arrives.
		AppHost.app().setBatteryLevel(15);
		int[][] cases = { { 14, 0, R.drawable.battery_low }, { 29, 0, R.drawable.battery_normal },
				{ 30, 0, R.drawable.battery_normal }, { 59, 0, R.drawable.battery_normal }, { 60, 0, R.drawable.battery_full },
				{ 89, 0, R.drawable.battery_full }, { 90, 0, R.drawable.battery_100 }, { 100, 0, R.drawable.battery_100 },
				{ 50, 1, R.drawable.battery_charging } };
		// The percent in each failure message names the case; 14 shows low, 29 to 59 normal, 60 to
		// 89 full, 90 and 100 the full-charge icon, and charging overrides percent at 50.
		for (int[] c : cases) {
			status(1, c[0], c[1]);
			assertEquals(c[0] + "%", c[2], art(icon));
		}
	}

	@Test
	public void lowBatteryAlertsOnlyOnce() {
		AppHost.start("Lock", "123456");
		host(new BatteryFragment());
		NotificationManager nm = (NotificationManager) AppHost.app().getSystemService(Context.NOTIFICATION_SERVICE);
		// At 4 percent one notification is posted; after clearing, a drop to 3 percent posts none.
		status(1, 4, 0);
		assertEquals(1, shadowOf(nm).size());
		nm.cancelAll();
		status(1, 3, 0);
		assertEquals(0, shadowOf(nm).size());
	}

	@Test
	public void lockPasswordDialogChecksLengthBeforeMatch() {
		// The saved lock is made current so that row 0's modify icon opens the full menu.
		AppHost.app().setCurrentDeviceId(AppHost.saveCurrent("Lock", "123456"));
		ListView list = host(new SettingFragment()).findViewById(R.id.lv_luggage);
		Runnable open = () -> {
			list.getChildAt(0).findViewById(R.id.iv_modify).performClick();
			ShadowDialog.getLatestDialog().findViewById(R.id.r1).performClick();
		};
		// A short old password is reported even though new and again also differ, so length is
		// checked first.
		assertEquals(AppHost.app().getString(R.string.password_short), toastAfter(open, "12345", "abcdef", "abcdeg"));
		assertEquals(AppHost.app().getString(R.string.null_compare_pwd), toastAfter(open, "123456", "abcdef", "abcdeg"));
	}

	@Test
	public void loginPasswordDialogChecksLengthBeforeMatch() {
		Activity more = Robolectric.buildActivity(MoreSettingActivity.class).setup().get();
		Runnable open = () -> more.findViewById(R.id.r27).performClick();
		// The login password needs eight characters: seven gives password_short8, and eight with a
		// mismatched confirm gives password_wrong.
		assertEquals(AppHost.app().getString(R.string.password_short8), toastAfter(open, "1234567", "abcdefgh", "abcdefgi"));
		assertEquals(AppHost.app().getString(R.string.password_wrong), toastAfter(open, "12345678", "abcdefgh", "abcdefgi"));
	}

	@Test
	public void appPasswordDialogAlertsEachCheckInOrder() {
		Activity settings = Robolectric.buildActivity(SettingActivity.class).setup().get();
		settings.findViewById(R.id.r21).performClick();
		// Trace: empty form gives null_old_pwd, then with old filled null_new_pwd, with new filled
		// null_new_pwd2, and with abc and abd null_compare_pwd.
		alerts(ShadowDialog.getLatestDialog()::findViewById, R.id.btn_yes,
				new int[] { R.id.et_old_pwd, R.id.et_new_pwd, R.id.et_new_pwd2 }, new String[] { "12345678", "abc", "abd" },
				R.string.null_old_pwd, R.string.null_new_pwd, R.string.null_new_pwd2, R.string.null_compare_pwd);
	}

	@Test
	public void newAccountAlertsEachCheckInOrder() {
		Activity account = Robolectric.buildActivity(NewAccountActivity.class).setup().get();
		// et_pwd2 is filled twice: "abd" gives null_compare_pwd, then "abc" passes, so
		// null_question follows and, with the question set, null_answer.
		alerts(account::findViewById, R.id.btn_login,
				new int[] { R.id.et_account, R.id.et_pwd, R.id.et_pwd2, R.id.et_pwd2, R.id.et_question },
				new String[] { "me", "abc", "abd", "abc", "color?" }, R.string.null_account, R.string.null_pwd,
				R.string.null_new_pwd2, R.string.null_compare_pwd, R.string.null_question, R.string.null_answer);
	}
}
