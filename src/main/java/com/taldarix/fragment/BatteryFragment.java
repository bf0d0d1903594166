/*
 * Shows the connected device's battery state and raises a low-battery alert at a user-chosen
 * threshold. onCreateView inflates the layout and registers a local receiver, and onDestroyView
 * unregisters it. A status request (command 11 with the device password) goes out from onResume
 * and on every connect broadcast. Each base-message broadcast carries JSON that is parsed into
 * StatusMsg; the receiver stores the percent in a static field and posts message 0 or 1 to the
 * handler, which redraws the icon. If the percent is at or below MyApplication's battery level,
 * sendTips plays a sound and posts a notification. The threshold is picked in a NumberPicker
 * dialog and saved as an index.
 */
package com.taldarix.fragment;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.content.LocalBroadcastManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.NumberPicker;
import android.widget.TextView;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.taldarix.MyApplication;
import com.taldarix.NewMainActivity;
import com.taldarix.R;
import com.taldarix.entity.StatusMsg;
import com.taldarix.util.Const;

import java.io.IOException;

@SuppressLint("InflateParams")
public class BatteryFragment extends Fragment implements Const,
		View.OnClickListener, NumberPicker.OnValueChangeListener, NumberPicker.OnScrollListener {
	private ImageView battery;
	private TextView tv_battery;
	private TextView name;
	private ImageView iv_level;
	private MediaPlayer mPlayer;
	private MyApplication myApp;
	private Gson gson;
	private Context context;
	/**
	 * Cleared after the first alert so this instance alerts at most once; nothing here sets it
	 * back to true.
	 */
	private boolean pushTips = true;
	/**
	 * Picker index: 0 is 5%, 1 is 10%, 2 is 15%. onClick loads it, onValueChange updates it and
	 * the Save button reads it.
	 */
	private int position_battery = 0;

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		try {
			LocalBroadcastManager.getInstance(context).unregisterReceiver(
					UARTStatusChangeReceiver);
		} catch (Exception e) {
			e.printStackTrace();
		}
		// Releasing frees the player's native resources; nulling it keeps later code from touching
		// a released instance.
		if (mPlayer != null) {
			mPlayer.release();
			mPlayer = null;
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		try {
			// Asks the device for fresh status each time the fragment returns to the front; any
			// exception is only logged.
			myApp.chooseSendMsg(11, myApp.getDevicePwd());
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.iv_level:
			// Loads the saved picker index (default 0, i.e. 5%) so the dialog opens on the current
			// choice; this "bbattery" file differs from sendTips' "bBattery", because preference
			// names are case-sensitive.
			SharedPreferences sheardata = context.getSharedPreferences(
					"bbattery", Context.MODE_PRIVATE);
			position_battery = sheardata.getInt("content", 0);
			showDialog(position_battery);
			break;
		}
	}

	/**
	 * Does nothing while the app-wide battery_alarm flag is set; otherwise it plays a sound and
	 * then posts the notification.
	 */
	private void sendTips() {
		if (!myApp.isBattery_alarm()) {
			SharedPreferences sharedata = context.getSharedPreferences(
					"bBattery", Context.MODE_PRIVATE);
			// An id below 0, including the default -1 when none is saved, picks the bundled bibi
			// sound and sets the app-wide flag. Otherwise the saved address is played as a URI and
			// the flag stays unchanged.
			long id = sharedata.getLong("id", -1);
			if (id < 0) {
				myApp.setBattery_alarm(true);
				mPlayer = MediaPlayer.create(context, R.raw.bibi);
				mPlayer.setLooping(false);
				mPlayer.start();
			} else {
				mPlayer = new MediaPlayer();
				String address = sharedata.getString("address", "");
				Uri uri = Uri.parse(address);
				try {
					mPlayer.setDataSource(context.getApplicationContext(), uri);
					// prepare() loads the source synchronously before start(); if any step throws,
					// the error is logged and the notification below is still posted.
					mPlayer.prepare();
					mPlayer.start();
				} catch (IllegalArgumentException e) {
					e.printStackTrace();
				} catch (SecurityException e) {
					e.printStackTrace();
				} catch (IllegalStateException e) {
					e.printStackTrace();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
			String ns = Context.NOTIFICATION_SERVICE;
			NotificationManager mNotificationManager = (NotificationManager) context
					.getSystemService(ns);
			int icon = R.drawable.icon;
			CharSequence tickerText = context.getResources().getString(
					R.string.battery_low_title);
			long when = System.currentTimeMillis();
			Notification notification = new Notification(icon, tickerText, when);
			Context con = context.getApplicationContext();
			CharSequence contentTitle = context.getResources().getString(
					R.string.battery_low_title);
			CharSequence contentText = myApp.getDeviceName()
					+ context.getResources().getString(
							R.string.battery_low_content);
			// Tapping the notification opens NewMainActivity through a PendingIntent with request
			// code 0.
			Intent notificationIntent = new Intent(context, NewMainActivity.class);
			PendingIntent contentIntent = PendingIntent.getActivity(context, 0,
					notificationIntent, 0);
			notification.setLatestEventInfo(con, contentTitle, contentText,
					contentIntent);
			// Reusing id 1 makes a later alert replace this notification instead of adding a
			// second one.
			mNotificationManager.notify(1, notification);
		}
	}

	/**
	 * Builds the threshold dialog on the inflated distance_dialog layout, with the picker starting
	 * at the given index.
	 */
	private void showDialog(int position) {
		LayoutInflater factory = LayoutInflater.from(context);
		final View textEntryView = factory.inflate(R.layout.distance_dialog,
				null);
		NumberPicker np = (NumberPicker) textEntryView.findViewById(R.id.wv);
		np.setOnValueChangedListener(this);
		np.setOnScrollListener(this);
		String[] level = { "5%", "10%", "15%" };
		np.setDisplayedValues(level);
		np.setMinValue(0);
		// Max is the last index (2), so the picker's range matches the three displayed labels.
		np.setMaxValue(level.length - 1);
		np.setValue(position);
		// Blocks focus on the picker's inner text field, so values can only be scrolled, not
		// typed.
		np.setDescendantFocusability(NumberPicker.FOCUS_BLOCK_DESCENDANTS);
		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		builder.setTitle(context.getResources().getString(
				R.string.alert_battery_text));
		builder.setView(textEntryView);
		builder.setPositiveButton(context.getResources().getString(R.string.save),
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
						SharedPreferences sharedata = context
								.getSharedPreferences("bbattery",
										Context.MODE_PRIVATE);
						SharedPreferences.Editor editor = sharedata.edit();
						// If the picker was never moved, position_battery still holds the value
						// loaded in onClick, so Save keeps the current choice.
						editor.putInt("content", position_battery);
						editor.commit();
						// Index to percent: (index + 1) * 5, e.g. index 1 gives 10 and index 2
						// gives 15.
						myApp.setBatteryLevel((position_battery + 1) * 5);
					}
				});
		builder.setNegativeButton(context.getResources().getString(R.string.cancel),
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
						dialog.dismiss();
					}
				});
		builder.show();
	}

	@Override
	public void onValueChange(NumberPicker picker, int oldVal, int newVal) {
		// Tracks the scroll position so the Save handler can read it after the dialog closes.
		position_battery = newVal;
	}

	@Override
	public void onScrollStateChange(NumberPicker view, int scrollState) {

	}

	@Override
	@Nullable
	public View onCreateView(LayoutInflater inflater,
			@Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.new_battery_fragment, null,
				false);
		// context comes from the inflated view, and every other method uses it, so they depend on
		// this method having run first.
		context = view.getContext();
		myApp = (MyApplication) context.getApplicationContext();
		battery = (ImageView) view.findViewById(R.id.battery);
		iv_level = (ImageView) view.findViewById(R.id.iv_level);
		iv_level.setOnClickListener(this);
		tv_battery = (TextView) view.findViewById(R.id.tv_battery);
		// This registration is undone in onDestroyView.
		LocalBroadcastManager.getInstance(context).registerReceiver(
				UARTStatusChangeReceiver, makeGattUpdateIntentFilter());
		name = (TextView) view.findViewById(R.id.name);
		// The name shows at once only when already connected; otherwise the connect broadcast
		// fills it in.
		if (myApp.isConnect()) {
			name.setText(myApp.getDeviceName());
		}
		gson = new Gson();
		return view;
	}

	/**
	 * Static, so one value is shared by all instances and outlives view recreation; the receiver
	 * writes it just before posting to the handler, which reads it.
	 */
	private static int percent;
	/**
	 * Message 0 draws the level icon and message 1 the charging icon; both then refresh the device
	 * name.
	 */
	private Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
			case 0:
				// Buckets by tens: 0–29 compares against the threshold, 30–59 is normal, 60–89
				// full, 90–109 battery_100. For example, 12 with a threshold of 15 gives bucket 1
				// and the low icon, while 47 gives bucket 4 and the normal icon. Quotients outside
				// 0–10 match no case and leave the icon unchanged.
				switch (percent / 10) {
				case 0:
					if (percent < myApp.getBatteryLevel()) {
						battery.setBackground(context.getResources()
								.getDrawable(R.drawable.battery_low));
					} else {
						battery.setBackground(context.getResources()
								.getDrawable(R.drawable.battery_normal));
					}
					break;
				case 1:
					if (percent < myApp.getBatteryLevel()) {
						battery.setBackground(context.getResources()
								.getDrawable(R.drawable.battery_low));
					} else {
						battery.setBackground(context.getResources()
								.getDrawable(R.drawable.battery_normal));
					}
					break;
				case 2: {
					if (percent < myApp.getBatteryLevel()) {
						battery.setBackground(context.getResources()
								.getDrawable(R.drawable.battery_low));
					} else {
						battery.setBackground(context.getResources()
								.getDrawable(R.drawable.battery_normal));
					}
				}
					break;
				case 3:
					battery.setBackground(context.getResources().getDrawable(
							R.drawable.battery_normal));
					break;
				case 4:
					battery.setBackground(context.getResources().getDrawable(
							R.drawable.battery_normal));
					break;
				case 5:
					battery.setBackground(context.getResources().getDrawable(
							R.drawable.battery_normal));
					break;
				case 6:
					battery.setBackground(context.getResources().getDrawable(
							R.drawable.battery_full));
					break;
				case 7:
					battery.setBackground(context.getResources().getDrawable(
							R.drawable.battery_full));
					break;
				case 8:
					battery.setBackground(context.getResources().getDrawable(
							R.drawable.battery_full));
					break;
				case 9:
					battery.setBackground(context.getResources().getDrawable(
							R.drawable.battery_100));
					break;
				case 10:
					battery.setBackground(context.getResources().getDrawable(
							R.drawable.battery_100));
					break;
				}
				break;
			case 1:
				battery.setBackground(context.getResources().getDrawable(
						R.drawable.battery_charging));
				break;
			}
			name.setText(myApp.getDeviceName());
			name.postInvalidate();
		}
	};

	private int count = 0;
	/**
	 * Each action check is a separate if, but an intent carries only one action, so at most one
	 * branch runs.
	 */
	private final BroadcastReceiver UARTStatusChangeReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (action.equals("com.nordicsemi.nrfUART.ACTION_GATT_CONNECTED")) {
				name.setText(myApp.getDeviceName());
				try {
					// Requests status on connect, in the same way as onResume.
					myApp.chooseSendMsg(11, myApp.getDevicePwd());
				} catch (Exception e) {
					e.printStackTrace();
				}
			} 
			if (action.equals("com.nordicsemi.nrfUART.ACTION_GATT_DISCONNECTED")) {
				name.setText("");
			}
			if (action.equals("com.taldarix.bluetooth.receive_base_msg")) {
				// The JSON string under response_text_key is mapped onto StatusMsg field by field.
				final String response = intent.getExtras().getString(
						"response_text_key");
				StatusMsg sm = gson.fromJson(response,
						new TypeToken<StatusMsg>() {
						}.getType());
				percent = sm.getBattery();
				if (sm.getCharging() == 0) {
					handler.sendEmptyMessage(0);
				} else {
					handler.sendEmptyMessage(1);
				}
				// Fires when percent is at or below the threshold, e.g. 10 with a threshold of 10;
				// pushTips then stays false, so later low readings in this instance raise no
				// alert.
				if (percent <= myApp.getBatteryLevel() && pushTips) {
					sendTips();
					pushTips = false;
				}
			} 
		}
	};
	
	/**
	 * These three actions are the only ones onReceive handles.
	 */
	private IntentFilter makeGattUpdateIntentFilter() {
		final IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction("com.taldarix.bluetooth.receive_base_msg");
		intentFilter.addAction("com.nordicsemi.nrfUART.ACTION_GATT_CONNECTED");
		intentFilter.addAction("com.nordicsemi.nrfUART.ACTION_GATT_DISCONNECTED");
		return intentFilter;
	}

}
