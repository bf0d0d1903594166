/*
 * Runs the app in Robolectric the way a phone launcher would, and prints each screen it reaches.
 * The run starts AppHost, resolves the app's launcher activity through the package manager and
 * builds it. It then lets AppHost idle and follow to the next screen, types a password and taps
 * login. Finally it prints the resulting screen and the latest toast text.
 */
package com.taldarix;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.widget.EditText;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** Starts the app as a phone would and prints each screen it reaches (kept out of the test run). */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

	@Test
	@SuppressWarnings("unchecked")
	public void start() throws Exception {
		AppHost.start("Lock", "123456");
		Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
				.setPackage(AppHost.app().getPackageName());
		// The launcher intent is restricted to the app's own package, so only this app's entry
		// activity can resolve. resolveActivity gives null if none is declared.
		ResolveInfo info = AppHost.app().getPackageManager().resolveActivity(launcher, 0);
		launcher.setClassName(info.activityInfo.packageName, info.activityInfo.name);
		// The class is loaded from a name string at run time, hence the unchecked cast. setup()
		// drives the activity through create, start and resume before get() returns it.
		Activity screen = Robolectric.buildActivity((Class<? extends Activity>) Class.forName(info.activityInfo.name), launcher)
				.setup().get();
		print(screen);
		Thread.sleep(2200);
		AppHost.idle();
		screen = AppHost.follow();
		print(screen);
		((EditText) screen.findViewById(R.id.et_pwd)).setText("12345678");
		screen.findViewById(R.id.btn_login).performClick();
		screen = AppHost.follow();
		AppHost.idle();
		print(screen);
		System.out.println("toast: " + org.robolectric.shadows.ShadowToast.getTextOfLatestToast());
	}

	/**
	 * Each line is "== ", the activity's simple class name, then the texts AppHost.texts collects
	 * from the window's decor view, joined by " | ".
	 */
	private static void print(Activity screen) {
		System.out.println("== " + screen.getClass().getSimpleName() + ": "
				+ String.join(" | ", AppHost.texts(screen.getWindow().getDecorView())));
	}
}
