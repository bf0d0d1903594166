/*
 * Main screen that hosts a four-page ViewPager with a matching bottom tab bar, and drives a
 * Bluetooth LE link to one stored device through MyApplication. Local broadcasts handled by
 * UARTStatusChangeReceiver steer scanning, the password dialog, status polling and proximity
 * auto-open. LE scan results that match the stored address either connect at once or, when the
 * stored record's auto value is 0, first ask for a password through the main-thread handler. Two
 * Timers run side by side: timer1 rescans in 8 s bursts every 9 s after a disconnect until a
 * connect arrives, and timer polls the device every 2 s after the first password success. onResume
 * loads the shake and auto-open switches and starts scanning, and onPause clears both switches and
 * stops scanning, so those features act only while the screen is in front.
 */
package com.taldarix;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Vibrator;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Toast;

import com.taldarix.entity.BluetoothDeviceMsg;
import com.taldarix.fragment.BatteryFragment;
import com.taldarix.fragment.LocationFragment;
import com.taldarix.fragment.LockFragment;
import com.taldarix.fragment.ManualFragment;
import com.taldarix.fragment.SettingFragment;
import com.taldarix.util.Const;
import com.nordicsemi.nrfUARTv2.UartService;

import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Clicks on the four bottom tab icons arrive through onClick, which this activity implements
 * itself.
 */
public class NewMainActivity extends FragmentActivity implements View.OnClickListener, Const {
	public static final String TAG = "MainActivity";
	private static final int UART_PROFILE_CONNECTED = 20;
	private static final int UART_PROFILE_DISCONNECTED = 21;
	/**
	 * mState only moves to UART_PROFILE_CONNECTED, on the GATT connected broadcast.
	 */
	private int mState = UART_PROFILE_DISCONNECTED;
	private UartService mService = null;
	private BluetoothAdapter mBtAdapter = null;
	private ImageView iv_lock;
	private ImageView iv_location;
	private ImageView iv_battery;
	private ImageView iv_setting;
	private int currenttab = -1;// 当前的页面，切换过后再用来作为设置默认状态用
	private ViewPager viewpager;
	private MyFrageStatePagerAdapter adapter;
	private List<Fragment> viewList;// 把需要滑动的页卡添加到这个list中

	private Timer timer;
	private Timer timer1;
	/**
	 * Guards showModifyDialog so at most one password dialog is up; it is a separate thing from
	 * the showDialog() method.
	 */
	private boolean showDialog = false;
	/**
	 * When false, a shake still toggles the lock but without vibrating; it is set back to true 2 s
	 * after each vibration.
	 */
	private boolean shake_tips = true;
	/**
	 * True only between onResume and onPause; each rescan burst in checkDeviceOnline checks it
	 * before scanning.
	 */
	private boolean startScanDevice = false;
	/**
	 * Latches after a proximity open so the open is sent once, until the scaled reading rises
	 * above 2 again.
	 */
	private boolean autoOpenMark = false;
	private boolean startBroadcast = false;
	/**
	 * Set on every RSSI broadcast: true while the scaled reading is below 2.
	 */
	private boolean isNear = true;
	private String deviceAddress;
	private static final int REQUEST_ENABLE_BT = 2;
	private AlertDialog alertDialog;
	private SensorManager sensorManager;
	private Vibrator vibrator;

	private MyApplication myApp;
	private AudioManager mAudioManager;

	// UART service connected/disconnected ,处理连接状态改变
	private final BroadcastReceiver UARTStatusChangeReceiver = new BroadcastReceiver() {
		// Actions are tested with separate if checks, not else-if; every registered action string
		// is distinct, so one branch runs per intent.
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			// Scan start and stop can be requested by broadcast, and both use mLeScanCallback, so
			// their results take the same path as the activity's own scans.
			if (action.equals("com.taldarix.bluetooth.start_scan")) {
				mBtAdapter.startLeScan(mLeScanCallback);
			}
			if (action.equals("com.taldarix.bluetooth.stop_scan")) {
				mBtAdapter.stopLeScan(mLeScanCallback);
			}
			// 接收到连接上设备的广播
			if (action.equals("com.nordicsemi.nrfUART.ACTION_GATT_CONNECTED")) {
				// Cancelling and nulling timer1 ends the disconnect rescan loop and lets the next
				// disconnect start a fresh one.
				if (timer1 != null) {
					timer1.cancel();
					timer1 = null;
				}
				mBtAdapter.stopLeScan(mLeScanCallback);
				// The state change and the toast run on the UI thread.
				runOnUiThread(new Runnable() {
					public void run() {
						mState = UART_PROFILE_CONNECTED;
						Toast
								.makeText(
										getApplicationContext(),
										myApp.getDeviceName() + " "
												+ getResources().getString(R.string.connecting), Toast.LENGTH_SHORT).show();
					}
				});
			}
			// 接收设备断开连接的广播,接收到断开连接的广播时开始搜索
			if (action.equals("com.nordicsemi.nrfUART.ACTION_GATT_DISCONNECTED")) {
				// Only one rescan timer at a time: a disconnect that arrives while timer1 is still
				// set does not start another.
				if (timer1 == null) {
					checkDeviceOnline();
				}
			}
			if (action.equals("com.taldarix.bluetooth.pwd_error")) {
				// 密码错误，开启扫描并弹出重置密码窗口
				mBtAdapter.startLeScan(mLeScanCallback);
				Toast.makeText(getApplicationContext(), getResources().getString(R.string.wrongPWD), Toast.LENGTH_SHORT).show();
				showModifyDialog(myApp.getId());
				Log.w("abc", "Dialog_password_error");
			}
			if (action.equals("com.taldarix.bluetooth.pwd_success")) {
				// Closes any password dialog still on screen, since the password has been
				// accepted.
				if (alertDialog != null) {
					alertDialog.dismiss();
				}
				// 连接成功，开2秒钟定时器获取锁状态,弹出连接成功
				if (!myApp.isHasShowingSuccessTip()) {
					getStatusTimer();
					Toast
							.makeText(
									getApplicationContext(),
									myApp.getDeviceName() + " "
											+ getResources().getString(R.string.connect_success), Toast.LENGTH_SHORT).show();
					// While this flag stays set, later pwd_success broadcasts only dismiss the
					// dialog, so the polling timer and the commands below start once.
					myApp.setHasShowingSuccessTip(true);
					mBtAdapter.stopLeScan(mLeScanCallback);
					myApp.openLock(false);
					myApp.chooseSendMsg(9);
				}
			}
			if (action.equals("com.taldarix.bluetooth.ACTION_RSSI")) {
				Bundle bundle = intent.getExtras();
				// x is taken from the extra as it stands and scaled by the alert distance: with x
				// = 135 and getDistance_alert() = 2, result = 135 / 270 * 2 = 1.0.
				float x = bundle.getFloat("com.taldarix.bluetooth.ACTION_DATA_ANDLE");
				float result = (x / 270) * myApp.getDistance_alert();

				// Near means below 2, so the example result of 1.0 sets isNear to true.
				if (result < 2) {
					isNear = true;
				} else {
					isNear = false;
				}
				if (myApp.isAutoOpen()) {
					// Auto-open uses a gap. Below 0.5 it opens once (autoOpenMark latches), and
					// above 2 it sends a close and re-arms. Between them, e.g. 1.0, nothing
					// changes. With x = 27 and alert distance 2, result = 0.2 and the lock opens.
					if (result < 0.5 && !autoOpenMark) {
						myApp.openLock(true);
						autoOpenMark = true;
					} else if (result > 2) {
						autoOpenMark = false;
						myApp.openLock(false);
					}
				}
			}
			if (action.equals("com.taldarix.bluetooth.ask_pwd_response")) {
				// 询问密码后获得的反馈，弹出修改密码窗口
				showModifyDialog(myApp.getId());
				Log.w("abc", "Dialog_ask_pwd");
			}
			// A language change restarts the flow through LogoActivity and finishes this activity.
			if (action.equals("com.taldarix.bluetooth.change_language")) {
				Intent in = new Intent(getApplicationContext(), LogoActivity.class);
				startActivity(in);
				NewMainActivity.this.finish();

			}
			// 断开连接后的直接关闭
			if (action.equals("com.taldarix.bluetooth.finish_main")) {
				NewMainActivity.this.finish();
			}

		}
	};

	// 与UartService的绑定连接
	private ServiceConnection mServiceConnection = new ServiceConnection() {
		public void onServiceConnected(ComponentName className, IBinder rawBinder) {
			// The binder is cast to UartService.LocalBinder to reach the service object; if
			// initialize() reports failure the activity is finished.
			mService = ((UartService.LocalBinder) rawBinder).getService();
			Log.d(TAG, "onServiceConnected mService= " + mService);
			if (!mService.initialize()) {
				Log.e(TAG, "Unable to initialize Bluetooth");
				finish();
			}
			mService.connect(deviceAddress);

		}

		public void onServiceDisconnected(ComponentName classname) {
			mService = null;
		}
	};
	// 扫描蓝牙设备的回调
	private BluetoothAdapter.LeScanCallback mLeScanCallback = new BluetoothAdapter.LeScanCallback() {
		// Each scan result is handled on its own new thread.
		public void onLeScan(final BluetoothDevice device, int rssi, byte[] scanRecord) {
			new Thread() {
				public void run() {
					super.run();
					// 开始扫描后连接主设备，连接上后停止扫描，连接失败继续扫描
					if (!myApp.isConnect()) {
						Log.w("abc", myApp.getDeviceAddress() + "----" + device.getAddress());
						if (myApp.getDeviceAddress().equals(device.getAddress())) {
							// Drops any existing link before the stored record is used to
							// reconnect.
							myApp.disconnectToDevice();
							// 取出设备的信息
							BluetoothDeviceMsg device = myApp.getDeviceByAddress(myApp.getDeviceAddress());
							myApp.setDeviceName(device.getName());
							myApp.setDeviceAddress(device.getAddress());
							myApp.setDevicePwd(device.getPwd());
							myApp.setCurrentDeviceId(device.getId());
							// With auto 0 the password is asked first. The request goes through
							// handler message 1, so the dialog is built on the main thread, and it
							// carries myApp.getId() in the bundle.
							if (device.getAuto() == 0) {
								Message message = new Message();
								Bundle data = new Bundle();
								data.putInt("response_text_key", myApp.getId());
								message.setData(data);
								message.what = 1;
								handler.sendMessage(message);
							} else {
								// Later results of the same scan would drop this link again
								// before it is up, so the scan stops here.
								mBtAdapter.stopLeScan(mLeScanCallback);
								myApp.connectToDevice(device);
							}
						}
					}
				}
			}.start();

		}
	};

	// //摇一摇部分；
	private int shakeTimes = 0;// 记录摇晃的次数，超过两次则切换开关锁
	/**
	 * Counts accelerometer samples in which any axis exceeds 16 in absolute value; every third
	 * such sample toggles the lock. Only a trigger resets the count, so samples from separate
	 * shakes add up.
	 */
	private SensorEventListener sensorEventListener = new SensorEventListener() {
		public void onSensorChanged(SensorEvent event) {
			// 得到三方向上的加速度
			float values[] = event.values;
			float x = values[0];
			float y = values[1];
			float z = values[2];

			int medumValue = 16;
			if (myApp.isShakeOpen()) {
				if ((Math.abs(x) > medumValue || Math.abs(y) > medumValue || Math.abs(z) > medumValue)) {
					// 记录摇晃的次数

					shakeTimes++;
					// Greater than 2 fires on the third strong sample: counts 1, 2, 3 trigger and
					// reset to 0.
					if (shakeTimes > 2) {
						shakeTimes = 0;
						if (shake_tips) {
							// 触发震动
							long[] pattern = { 100, 400 };
							vibrator.vibrate(pattern, -1);
							shake_tips = false;
						}
						// The toggle is sent as handler message 0 on every trigger, even when the
						// vibration is suppressed.
						handler.sendEmptyMessage(0);
						// 利用handler延迟两秒钟恢复震动提示，防止因摇动次数过多而连续震动
						handler.postDelayed(new Runnable() {

							public void run() {
								shake_tips = true;
							}
						}, 2000);
					}
				}
			}
		}

		public void onAccuracyChanged(Sensor sensor, int accuracy) {

		}
	};
	// 处理摇一摇开关锁、密码弹窗和读取指令的handler
	@SuppressLint("HandlerLeak")
	private Handler handler = new Handler() {
		// Runs on the main thread. what 0 toggles the lock from MyApplication's current state, 1
		// shows the password dialog for the id in the bundle, and 2 asks the device for its code
		// through readCode.
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
			case 0:
				// 摇动手机切换开关锁
				if (myApp.isOpenLock()) {
					myApp.openLock(false);
				} else {
					myApp.openLock(true);
				}
				break;
			case 1:
				// 连接设备前，询问设备密码，连接前出现，在auto=0的时候才有此handler
				Bundle data = msg.getData();
				int id = data.getInt("response_text_key");
				showModifyDialog(id);
				Log.w("abc", "Dialog_scan");
				break;
			case 2:
				Log.w("abc", "send_ask_code");
				myApp.readCode();
				break;

			}

		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.new_main_activity);
		// myApp is assigned before the accelerometer listener is registered, because every sensor
		// sample reads it.
		myApp = (MyApplication) getApplicationContext();
		mAudioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
		// 对加速传感器的初始化
		sensorManager = (SensorManager) getApplicationContext().getSystemService(SENSOR_SERVICE);
		// 设定震动
		vibrator = (Vibrator) getApplicationContext().getSystemService(VIBRATOR_SERVICE);
		if (sensorManager != null) {// 注册监听器
			sensorManager.registerListener(sensorEventListener,
					sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER), SensorManager.SENSOR_DELAY_NORMAL);
		}
		iv_lock = (ImageView) findViewById(R.id.iv_lock);
		iv_location = (ImageView) findViewById(R.id.iv_location);
		iv_battery = (ImageView) findViewById(R.id.iv_battery);
		iv_setting = (ImageView) findViewById(R.id.iv_setting);
		iv_lock.setOnClickListener(this);
		iv_location.setOnClickListener(this);
		iv_battery.setOnClickListener(this);
		iv_setting.setOnClickListener(this);
		// Needs the four ImageViews found just above.
		setDefaultStatus();

		// //ViewPager部分
		viewpager = (ViewPager) findViewById(R.id.viewpager);
		LockFragment f1 = new LockFragment();
		LocationFragment f2 = new LocationFragment();
		BatteryFragment f3 = new BatteryFragment();
		ManualFragment f4 = new ManualFragment();
		SettingFragment f5 = new SettingFragment();
		// Page order is lock 0, location 1, battery 2, settings 3; onClick and finishUpdate rely
		// on these indexes.
		viewList = new ArrayList<Fragment>();// 将要分页显示的View装入数组中
		viewList.add(f1);
		viewList.add(f2);
		viewList.add(f3);
		viewList.add(f5);
		// viewList is filled before setAdapter because the adapter reads its size and items.
		adapter = new MyFrageStatePagerAdapter(getSupportFragmentManager());
		viewpager.setAdapter(adapter);

		LocalBroadcastManager.getInstance(this).registerReceiver(UARTStatusChangeReceiver, makeGattUpdateIntentFilter());

		final BluetoothManager bluetoothManager = (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
		mBtAdapter = bluetoothManager.getAdapter();
		// 获取设备的缓存信息
		SharedPreferences sharedata = getSharedPreferences("bAddress", MODE_PRIVATE);
		// Missing entries fall back to empty strings and id 0; the address check below uses the
		// empty string to mean that no device is stored.
		String address = sharedata.getString("address", "");
		myApp.setDeviceAddress(address);
		String name = sharedata.getString("name", "");
		myApp.setDeviceName(name);
		String pwd = sharedata.getString("pwd", "");
		myApp.setDevicePwd(pwd);
		int id = sharedata.getInt("id", 0);
		myApp.setId(id);
		// With no stored address, the settings icon is highlighted and the pager is asked for
		// index 4. ViewPager clamps an index past the end to the last page, 3, which is the
		// settings fragment.
		if ("".equals(address)) {
			iv_setting.setSelected(true);
			changeView(4);
			Toast.makeText(this, getResources().getString(R.string.no_equipment), Toast.LENGTH_SHORT).show();

		} else {
			iv_lock.setSelected(true);
		}
	}

	private void checkDeviceOnline() {
		// 九秒钟开启一次搜索，八秒后停止
		timer1 = new Timer();
		timer1.schedule(new TimerTask() {

			@Override
			public void run() {
				if (startScanDevice) {
					mBtAdapter.startLeScan(mLeScanCallback);
					handler.postDelayed(new Runnable() {
						public void run() {
							try {
								// Any exception from stopping the scan is printed and swallowed,
								// so the delayed task does not crash the main thread.
								mBtAdapter.stopLeScan(mLeScanCallback);
							} catch (Exception e) {
								e.printStackTrace();
							}
						}
					}, 8000);
				}

			}
		}, 1000, 9000);

	}

	/**
	 * 连接成功后的两秒定时发指令，读锁的状态等信息
	 */
	private void getStatusTimer() {
		Log.w("abc", "start timer");
		// Sends command 11 with the stored password, first after 1 s and then every 2 s; only
		// onDestroy cancels this timer.
		timer = new Timer();
		timer.schedule(new TimerTask() {
			@Override
			public void run() {
				myApp.chooseSendMsg(11, myApp.getDevicePwd());

			}
		}, 1000, 2000);
	}

	// ///蓝牙状态改变广播搜集
	private static IntentFilter makeGattUpdateIntentFilter() {
		// Each action handled in UARTStatusChangeReceiver has to be listed here, or its branch is
		// never reached.
		final IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction("com.nordicsemi.nrfUART.ACTION_GATT_CONNECTED"); // 连接设备成功广播
		intentFilter.addAction("com.nordicsemi.nrfUART.ACTION_GATT_DISCONNECTED"); // 连接设备断开广播
		intentFilter.addAction("com.taldarix.bluetooth.pwd_error"); // 设备密码错误广播
		intentFilter.addAction("com.taldarix.bluetooth.pwd_success"); // 设备密码通过广播
		intentFilter.addAction("com.taldarix.bluetooth.change_language"); // 切换语言后的广播
		intentFilter.addAction("com.taldarix.bluetooth.finish_main"); // 关闭主页面的广播
		intentFilter.addAction("com.taldarix.bluetooth.ACTION_RSSI"); // 信号强度广播
		intentFilter.addAction("com.taldarix.bluetooth.ask_pwd_response"); // 询问密码的回调
		intentFilter.addAction("com.taldarix.bluetooth.start_scan");
		intentFilter.addAction("com.taldarix.bluetooth.stop_scan");

		return intentFilter;
	}

	@Override
	public void onClick(View v) {
		// 底部四个TAB的点击事件,点击之前先恢复原始状态
		setDefaultStatus();
		// Indexes used are lock 0, location 1, battery 2 and settings 4; ViewPager clamps 4 to the
		// last page, 3.
		switch (v.getId()) {
		case R.id.iv_setting:
			changeView(4);
			iv_setting.setSelected(true);
			break;
		case R.id.iv_battery:
			changeView(2);
			iv_battery.setSelected(true);
			break;
		case R.id.iv_lock:
			changeView(0);
			iv_lock.setSelected(true);
			break;
		case R.id.iv_location:
			changeView(1);
			iv_location.setSelected(true);
			break;

		}
	}

	// 设置底部TAB默认状态
	private void setDefaultStatus() {
		iv_lock.setSelected(false);
		iv_location.setSelected(false);
		iv_battery.setSelected(false);
		iv_setting.setSelected(false);
	}

	// 根据不同的按钮切换不同的view视图
	private void changeView(int desTab) {
		// 切换viewpager
		viewpager.setCurrentItem(desTab, true);

	}

	@Override
	public void onBackPressed() {
		// Confirming disconnects the device and closes the database, then finishes and ends the
		// whole process; No only closes the dialog.
		new AlertDialog.Builder(this).setIcon(android.R.drawable.ic_dialog_alert).setTitle(R.string.popup_title)
				.setMessage(R.string.popup_message).setPositiveButton(R.string.popup_yes, new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {

						myApp.disconnectToDevice();
						myApp.closeDB();

						finish();
						android.os.Process.killProcess(android.os.Process.myPid());
						System.exit(0);
					}
				}).setNegativeButton(R.string.popup_no, null).show();

	}

	@Override
	public void onStop() {
		super.onStop();
	}

	/**
	 * 弹出提醒在页面
	 */
	private void showDialog() {
		// Vibrates once (100 ms pause, 400 ms buzz) when the shake tip setting is on, then offers
		// a reconnect; No only cancels the dialog.
		if (myApp.isShakeTip()) {
			// 触发震动
			vibrator = (Vibrator) getSystemService(VIBRATOR_SERVICE);
			long[] pattern = { 100, 400 };
			vibrator.vibrate(pattern, -1);
		}
		new AlertDialog.Builder(this).setIcon(android.R.drawable.ic_dialog_alert).setTitle(R.string.popup_title)
				.setMessage(R.string.popup_message_conn).setPositiveButton(R.string.popup_yes, new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {

						myApp.reConnectToDevice();
					}
				}).setNegativeButton(R.string.popup_no, new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {

						dialog.cancel();
					}
				}).show();

	}

	/**
	 * 弹出输入设备密码的对话框
	 */
	private void showModifyDialog(final int id) {
		// showDialog allows only one password dialog at a time. It is reset by cancel, by
		// onCancel, by a save with an empty password, or after a save has reconnected.
		if (!showDialog) {
			showDialog = true;
			AlertDialog.Builder builder = new AlertDialog.Builder(NewMainActivity.this);
			LayoutInflater factory = LayoutInflater.from(NewMainActivity.this);
			final View textEntryView = factory.inflate(R.layout.insert_pwd_activity, null);
			builder.setTitle(getResources().getString(R.string.equipment_pwd));
			builder.setView(textEntryView);
			builder.setCancelable(false);
			builder.setPositiveButton(getResources().getString(R.string.save), new DialogInterface.OnClickListener() {

				// The field is read once here to reject an empty password, and read again when the
				// delayed task runs. An empty value resets showDialog, so the dialog can be shown
				// again.
				public void onClick(DialogInterface dialog, int whichButton) {
					InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
					imm.showSoftInput(textEntryView, InputMethodManager.SHOW_FORCED);
					imm.hideSoftInputFromWindow(textEntryView.getWindowToken(), 0);
					final EditText userName = (EditText) textEntryView.findViewById(R.id.et_name);
					if ("".equals(userName.getText().toString())) {
						Toast.makeText(getApplicationContext(), getResources().getString(R.string.null_pwd), Toast.LENGTH_SHORT)
								.show();
						showDialog = false;
					} else {

						// Runs 1 s later on the main thread. It stores the new password in the
						// device record, disconnects, then connects with the updated record 1 s
						// later.
						handler.postDelayed(new Runnable() {

							@Override
							public void run() {
								final BluetoothDeviceMsg bdm = myApp.getDeviceByAddress(myApp.getDeviceAddress());
								bdm.setPwd(userName.getText().toString());
								myApp.modifyDevice(bdm);
								myApp.disconnectToDevice();
								Log.w("abc", "showModify:disconnect");
								handler.postDelayed(new Runnable() {
									public void run() {
										// From Save to connect takes about 2 s: 1 s before the
										// record update and 1 s after the disconnect.
										myApp.connectToDevice(bdm);
										showDialog = false;
									}
								}, 1000);
							}
						}, 1000);

					}
				}

			});
			builder
					.setNegativeButton(getResources().getString(R.string.cancel),
							new DialogInterface.OnClickListener() {
								// Cancel changes nothing in the stored record and clears
								// showDialog.
								public void onClick(DialogInterface dialog, int whichButton) {
									setDefaultStatus();
									changeView(4);
									iv_lock.setSelected(true);
									showDialog = false;
								}
							});
			// With setCancelable(false), back presses and outside touches do not cancel, so this
			// runs only when cancel() is called on the dialog.
			builder.setOnCancelListener(new DialogInterface.OnCancelListener() {

				@Override
				public void onCancel(DialogInterface dialog) {

					showDialog = false;

				}
			});

			// Kept so the pwd_success broadcast can dismiss the dialog.
			alertDialog = builder.show();
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Lets the periodic rescan bursts run while the activity stays resumed.
		startScanDevice = true;
		// 获取设备的属性信息
		SharedPreferences ppreferences = getSharedPreferences("bApproachOpen", MODE_PRIVATE);
		boolean autoOpen = ppreferences.getBoolean("content", false);
		if (autoOpen) {
			myApp.setAutoOpen(true);
		} else {
			myApp.setAutoOpen(false);
		}
		ppreferences = getSharedPreferences("bShake", MODE_PRIVATE);
		boolean shakeOpen = ppreferences.getBoolean("content", false);
		if (shakeOpen) {
			myApp.setShakeOpen(true);
		} else {
			myApp.setShakeOpen(false);
		}
		// If Bluetooth is off, the system enable prompt is shown with request code 2 and no scan
		// starts here; otherwise scanning begins at once.
		if (!mBtAdapter.isEnabled()) {
			Intent enableIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
			startActivityForResult(enableIntent, REQUEST_ENABLE_BT);
		} else {// 蓝牙已经开启了
			mBtAdapter.startLeScan(mLeScanCallback);
		}

	}

	@Override
	protected void onPause() {
		super.onPause();
		// Stops further rescan bursts, although timer1 keeps firing and checking this flag.
		startScanDevice = false;
		try {
			mBtAdapter.stopLeScan(mLeScanCallback);
		} catch (Exception e) {
			e.printStackTrace();
		}
		// Auto-open and shake stay off while the screen is hidden; onResume reloads them from
		// preferences.
		myApp.setAutoOpen(false);
		myApp.setShakeOpen(false);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		if (sensorManager != null) {// 注销监听器
			sensorManager.unregisterListener(sensorEventListener);
		}
		try {
			LocalBroadcastManager.getInstance(getApplicationContext()).unregisterReceiver(UARTStatusChangeReceiver);
		} catch (Exception e) {
			e.printStackTrace();
		}
		startBroadcast = false;
		// Each timer is cancelled only if it was created.
		if (timer != null) {
			timer.cancel();
		}
		if (timer1 != null) {
			timer1.cancel();
		}

		try {
			mBtAdapter.stopLeScan(mLeScanCallback);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/** 重写按键事件 **/
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Volume keys are consumed (true) and always adjust the music stream with the system
		// volume UI; other keys get the default handling.
		boolean retVal = true;
		switch (keyCode) {
		// 音量增大
		case KeyEvent.KEYCODE_VOLUME_UP:
			mAudioManager.adjustStreamVolume(AudioManager.STREAM_MUSIC, AudioManager.ADJUST_RAISE,
					AudioManager.FLAG_SHOW_UI);
			break;
		// 音量减小
		case KeyEvent.KEYCODE_VOLUME_DOWN:
			mAudioManager.adjustStreamVolume(AudioManager.STREAM_MUSIC, AudioManager.ADJUST_LOWER,
					AudioManager.FLAG_SHOW_UI);
			break;

		default:
			retVal = super.onKeyDown(keyCode, event);
			break;
		}
		return retVal;
	}

	/**
	 * ViewPager适配器
	 * 
	 */
	class MyFrageStatePagerAdapter extends FragmentStatePagerAdapter {

		public MyFrageStatePagerAdapter(FragmentManager fm) {
			super(fm);
		}

		@Override
		public Fragment getItem(int position) {
			// Pages come straight from viewList, so positions 0 to 3 map to lock, location,
			// battery and settings.
			return viewList.get(position);
		}

		@Override
		public int getCount() {
			return viewList.size();
		}

		@Override
		public void finishUpdate(ViewGroup container) {
			super.finishUpdate(container);

			// The highlight changes on the second finishUpdate that sees the same current page,
			// since the first only records it in currenttab. After a swipe from 0 to 1, one pass
			// stores currenttab = 1 and the next clears all tabs and selects iv_location.
			int nCurTabIndex = viewpager.getCurrentItem();
			// 设置底部栏的状态选中
			if (nCurTabIndex == currenttab) {
				setDefaultStatus();
				switch (nCurTabIndex) {
				case 0:
					iv_lock.setSelected(true);
					break;
				case 1:
					iv_location.setSelected(true);
					break;
				case 2:
					iv_battery.setSelected(true);
					break;
				case 3:
					iv_setting.setSelected(true);
					break;
				}
			} else {
				currenttab = viewpager.getCurrentItem();
			}

		}

	}
}
