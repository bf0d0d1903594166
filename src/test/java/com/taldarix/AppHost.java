package com.taldarix;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.bluetooth.BluetoothManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.nineoldandroids.animation.ValueAnimator;
import com.taldarix.entity.BluetoothDeviceMsg;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.util.ReflectionHelpers;

/** The host's part of a run (what the phone and Android do around the app), for StartApp and the tests. */
public final class AppHost {
	public static final String LOCK_ADDRESS = "C4:7A:2D:11:5E:90";

	private static MyApplication last;

	private AppHost() {
	}

	/**
	 * Each test has a new app, but support-v4's LocalBroadcastManager is one static instance for the
	 * whole JVM: stop the earlier test's lock link and drop every receiver but this app's own. The
	 * gauge's animator keeps its running animations in static lists too.
	 */
	public static void clean() {
		ValueAnimator.clearAllAnimations();
		MyApplication app = app();
		if (last != null && last != app) {
			last.setConnect(false);
		}
		last = app;
		LocalBroadcastManager manager = LocalBroadcastManager.getInstance(app);
		((List<?>) ReflectionHelpers.getField(manager, "mPendingBroadcasts")).clear();
		Object own = ReflectionHelpers.getField(app, "uartReceiver");
		for (Object receiver : ((Map<?, ?>) ReflectionHelpers.getField(manager, "mReceivers")).keySet().toArray()) {
			if (receiver != own) {
				manager.unregisterReceiver((BroadcastReceiver) receiver);
			}
		}
	}

	public static MyApplication app() {
		return (MyApplication) RuntimeEnvironment.getApplication();
	}

	/**
	 * Bluetooth on, an accelerometer, media info for every sound, UartService bound; returns a lock
	 * switched on and advertising.
	 */
	public static LockStandIn start(String name, String password) {
		Application app = app();
		shadowOf(((BluetoothManager) app.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter()).setEnabled(true);
		shadowOf((SensorManager) app.getSystemService(Context.SENSOR_SERVICE))
				.addSensor(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER));
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(400, 0));
		idle();
		LockStandIn lock = new LockStandIn(LOCK_ADDRESS, name, password);
		lock.switchOn();
		lock.advertise(-60);
		return lock;
	}

	/** Saves the lock in the app's list (auto-connect on) and as the remembered current lock. */
	public static int saveCurrent(String name, String password) {
		BluetoothDeviceMsg msg = new BluetoothDeviceMsg();
		msg.setName(name);
		msg.setAddress(LOCK_ADDRESS);
		msg.setPwd(password);
		msg.setSleep(1);
		msg.setAuto(1);
		int id = app().saveLuggageMsg(msg);
		app().getSharedPreferences("bAddress", Context.MODE_PRIVATE).edit().putString("address", LOCK_ADDRESS)
				.putString("name", name).putString("pwd", password).putInt("id", id).commit();
		return id;
	}

	/** The main screen with the saved lock in range, once it has connected and logged in to the lock. */
	public static NewMainActivity connectMain(LockStandIn lock) {
		NewMainActivity main = Robolectric.buildActivity(NewMainActivity.class).setup().get();
		lock.advertise(-60);
		await(() -> app().isHasShowingSuccessTip());
		return main;
	}

	/** A view of the main screen's pages (the bottom tabs share some ids with them). */
	public static View page(Activity main, int id) {
		return main.findViewById(R.id.viewpager).findViewById(id);
	}

	public static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Runs the main looper until the condition holds; timers of the app run on their own threads. */
	public static void await(BooleanSupplier condition) {
		long end = System.currentTimeMillis() + 8000;
		idle();
		while (!condition.getAsBoolean()) {
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("timed out");
			}
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				throw new AssertionError(e);
			}
			idle();
		}
	}

	/** Starts the activity the app asked for last, as Android would, or returns null. */
	@SuppressWarnings("unchecked")
	public static Activity follow() {
		Intent next = shadowOf(app()).getNextStartedActivity();
		if (next == null || next.getComponent() == null) {
			return null;
		}
		try {
			Class<? extends Activity> type = (Class<? extends Activity>) Class.forName(next.getComponent().getClassName());
			return Robolectric.buildActivity(type, next).setup().get();
		} catch (ClassNotFoundException e) {
			throw new AssertionError(e);
		}
	}

	/** The texts a person sees on the screen, in layout order. */
	public static List<String> texts(View view) {
		List<String> list = new ArrayList<>();
		if (view.getVisibility() != View.VISIBLE) {
			return list;
		}
		if (view instanceof TextView) {
			TextView tv = (TextView) view;
			String s = tv.getText().length() > 0 ? tv.getText().toString() : tv.getHint() == null ? "" : "[" + tv.getHint() + "]";
			if (!s.isEmpty()) {
				list.add(s);
			}
		}
		if (view instanceof ViewGroup) {
			ViewGroup group = (ViewGroup) view;
			for (int i = 0; i < group.getChildCount(); i++) {
				list.addAll(texts(group.getChildAt(i)));
			}
		}
		return list;
	}
}
