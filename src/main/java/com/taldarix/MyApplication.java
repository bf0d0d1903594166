/*
 * Holds app-wide state shared by the screens, such as the current lock, settings and flags, and
 * gives them lazy access to the database. It also drives the lock link through a bound
 * UartService. Service events arrive as local broadcasts in uartReceiver. A connection starts a
 * once-a-second RSSI read, service discovery enables notifications and asks for the key, and each
 * reply frame is parsed by handleReply and re-broadcast to the screens. Commands go out through
 * chooseSendMsg, which blocks all but the key request until a key for the current address has
 * arrived; receiving that key triggers a login with the stored password.
 */
package com.taldarix;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import com.google.gson.Gson;
import com.nordicsemi.nrfUARTv2.UartService;
import com.taldarix.db.DataHelper;
import com.taldarix.entity.BluetoothDeviceMsg;
import com.taldarix.entity.SendPack;
import com.taldarix.entity.StatusMsg;
import com.taldarix.entity.UserMsg;
import com.taldarix.util.BleInteractionUtils;
import com.taldarix.util.Const;

import java.nio.charset.Charset;
import java.util.List;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;

/**
 * App-wide state that the screens set and read, the database behind them, and the link to the
 * lock through UartService (see PROTOCOL.md).
 */
public class MyApplication extends Application implements Const {
	private static final Charset UTF8 = Charset.forName("UTF-8");

	private String deviceName = "";
	private String deviceAddress = "";
	private String devicePwd = "";
	private int id;
	/**
	 * Never changed in this class; it matches the single user row b_u is created with.
	 */
	private int uid = 1;
	private int currentDeviceId;
	/**
	 * Volatile because the RSSI timer thread reads it while the receiver writes it on the main
	 * thread.
	 */
	private volatile boolean connect;
	private boolean hasShowingSuccessTip;
	private boolean autoOpen;
	private boolean shakeOpen;
	private boolean shakeTip = true;
	private boolean openLock;
	private boolean battery_alarm;
	/**
	 * Replaced in onCreate by the saved setting.
	 */
	private int batteryLevel = 5;
	private int distance_alert = 20;
	private int sensitiveLevel;
	private boolean hasQuestion;

	private DataHelper dataHelper;
	private UartService mService;
	private BleInteractionUtils utils = new BleInteractionUtils();
	private Gson gson = new Gson();
	/** 锁的密钥，每个字节一个字符 */
	private char[] macKey = {};
	/** 密钥所属锁的地址 */
	private String keyAddress;
	private Timer rssiTimer;
	/**
	 * Ring buffer of the last five RSSI readings; rssiCount counts readings since the current
	 * connection started and picks the next slot.
	 */
	private int[] rssiBuf = new int[5];
	private int rssiCount;

	@Override
	public void onCreate() {
		super.onCreate();
		shakeTip = getSharedPreferences("bVibrator", MODE_PRIVATE).getBoolean("content", true);
		// Stored index plus one, times five: a missing or 0 value gives 5, and a stored 3 gives
		// 20.
		batteryLevel = (getSharedPreferences("bbattery", MODE_PRIVATE).getInt("content", 0) + 1) * 5;
		applyLocale(getSharedPreferences("blanguage", MODE_PRIVATE).getInt("num", 0));
		IntentFilter filter = new IntentFilter();
		filter.addAction(UartService.ACTION_GATT_CONNECTED);
		filter.addAction(UartService.ACTION_GATT_DISCONNECTED);
		filter.addAction(UartService.ACTION_GATT_SERVICES_DISCOVERED);
		filter.addAction(UartService.ACTION_DATA_AVAILABLE);
		filter.addAction(ACTION_DATA_RSSI);
		// Only these five actions reach uartReceiver, and the service's events are local
		// broadcasts within this process.
		LocalBroadcastManager.getInstance(this).registerReceiver(uartReceiver, filter);
		bindService(new Intent(this, UartService.class), serviceConnection, Context.BIND_AUTO_CREATE);
	}

	private final ServiceConnection serviceConnection = new ServiceConnection() {
		public void onServiceConnected(ComponentName className, IBinder rawBinder) {
			mService = ((UartService.LocalBinder) rawBinder).getService();
			// A failed initialize is only logged; mService stays set, so later connect calls still
			// reach the service.
			if (!mService.initialize()) {
				Log.e("MyApplication", "Unable to initialize Bluetooth");
			}
		}

		public void onServiceDisconnected(ComponentName classname) {
			// Callers that check for null skip their call while the service is unbound.
			mService = null;
		}
	};

	private final BroadcastReceiver uartReceiver = new BroadcastReceiver() {
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (UartService.ACTION_GATT_CONNECTED.equals(action)) {
				connect = true;
				startRssiTimer();
			} else if (UartService.ACTION_GATT_DISCONNECTED.equals(action)) {
				connect = false;
				hasShowingSuccessTip = false;
				if (rssiTimer != null) {
					rssiTimer.cancel();
					rssiTimer = null;
				}
			} else if (UartService.ACTION_GATT_SERVICES_DISCOVERED.equals(action)) {
				// Notifications are enabled before the key request because the lock's replies come
				// back through them; readCode is the first command of each connection.
				mService.enableTXNotification();
				readCode();
			} else if (UartService.ACTION_DATA_AVAILABLE.equals(action)) {
				handleReply(intent.getByteArrayExtra(UartService.EXTRA_DATA));
			} else if (ACTION_DATA_RSSI.equals(action)) {
				// A missing extra reads as 0.
				handleRssi(intent.getIntExtra(RSSI_DATA, 0));
			}
		}
	};

	private void startRssiTimer() {
		if (rssiTimer != null) {
			// Cancels a timer left from an earlier connection so reads are not doubled.
			rssiTimer.cancel();
		}
		// Restarting the count makes the average use only this connection's readings, because
		// slots are filled from 0 again and only the first n are summed.
		rssiCount = 0;
		// 连接期间每秒读一次信号强度
		rssiTimer = new Timer();
		rssiTimer.schedule(new TimerTask() {
			public void run() {
				// Copied to a local so that a disconnect on the main thread cannot null it between
				// the check and the call.
				UartService service = mService;
				if (connect && service != null) {
					service.readRssi();
				}
			}
		}, 1000, 1000);
	}

	/**
	 * 信号强度换算距离：最近五次的平均值，meters = 10^((-59 - rssi) / 20)，0..20米对应0..270度
	 */
	private void handleRssi(int rssi) {
		// The slot is the count modulo 5, so the sixth reading overwrites slot 0.
		rssiBuf[rssiCount % rssiBuf.length] = rssi;
		rssiCount++;
		// Until five readings have arrived, only the filled slots are averaged.
		int n = Math.min(rssiCount, rssiBuf.length);
		double sum = 0;
		for (int i = 0; i < n; i++) {
			sum += rssiBuf[i];
		}
		// Example: an average of -79 gives 10^((-59 + 79) / 20) = 10 m, and 10 * 270 / 20 = 135
		// degrees; an average of -59 gives 1 m and 13.5 degrees.
		double meters = Math.pow(10, (-59 - sum / n) / 20);
		Intent intent = new Intent(ACTION_RSSI);
		// This extra carries the latest raw reading, not the average.
		intent.putExtra("returnKey", rssi);
		intent.putExtra(ACTION_DATA_ANDLE, (float) (meters * 270 / 20));
		LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
	}

	/**
	 * 处理锁返回的数据：0xDA, 命令, 长度(2字节), 数据
	 */
	private void handleReply(byte[] frame) {
		// Frames shorter than the four-byte header, or not starting with DEVICE_TO_APP, are
		// dropped.
		if (frame == null || frame.length < 4 || frame[0] != DEVICE_TO_APP) {
			return;
		}
		// The payload is every byte after the header; the two length bytes are not consulted.
		byte[] data = new byte[frame.length - 4];
		System.arraycopy(frame, 4, data, 0, data.length);
		Intent intent = null;
		// A command not listed here leaves intent null, so nothing is broadcast.
		switch (frame[1]) {
		case ASK_PRIVATE:
			macKey = new char[data.length];
			for (int i = 0; i < data.length; i++) {
				// Masking keeps each char in 0..255, so byte -1 becomes 255 rather than a
				// sign-extended value.
				macKey[i] = (char) (data[i] & 0xFF);
			}
			// Must be set before the login below, or the key check in chooseSendMsg would drop
			// type 12.
			keyAddress = deviceAddress;
			chooseSendMsg(12, devicePwd);
			break;
		case LOGIN_PWD:
		case ANSWER_IDENTIFY:
			// A first payload byte of 0 means success; an empty payload counts as an error.
			intent = new Intent(data.length > 0 && data[0] == 0 ? PWD_SUCCESS : PWD_ERROR);
			break;
		case BASE_MSG:
		case UNLOCK_PWD:
		case LOCK:
			// Five status bytes are required; a shorter reply is broadcast as PWD_ERROR.
			if (data.length < 5) {
				intent = new Intent(PWD_ERROR);
				break;
			}
			StatusMsg status = new StatusMsg();
			status.setStatus(data[0]);
			status.setBattery(data[1]);
			status.setUsb(data[2]);
			status.setCharging(data[3]);
			status.setSleep(data[4]);
			// The reply's status replaces the value openLock(boolean) set before sending.
			openLock = data[0] == 0 || data[0] == 3;
			intent = new Intent(RECEIVE_BASE_MSG);
			intent.putExtra(RESPONSE_TEXT_KEY, gson.toJson(status));
			break;
		case PWD_QUESTSION:
		case ANSWER_QUESTION:
			intent = new Intent(SET_QUESTION_RESULT);
			// An empty payload reports 1.
			intent.putExtra(RESPONSE_TEXT_KEY, data.length > 0 ? data[0] : (byte) 1);
			break;
		case EXIST_QUESTION:
			// With fewer than three bytes nothing is broadcast and hasQuestion keeps its old
			// value.
			if (data.length < 3) {
				break;
			}
			hasQuestion = data[0] != 0 || data[1] != 0 || data[2] != 0;
			intent = new Intent(GET_QUESTION_NUM);
			intent.putExtra(RESPONSE_TEXT_KEY, data[0]);
			intent.putExtra(RESPONSE_TEXT_KEY2, data[1]);
			intent.putExtra(RESPONSE_TEXT_KEY3, data[2]);
			break;
		case TEST_ORDER:
			SendPack spk = new SendPack();
			// The raw payload reaches the test screen wrapped in SendPack JSON.
			spk.setContent(data);
			intent = new Intent(TEST_RESPONSE);
			intent.putExtra(RESPONSE_TEXT_KEY, gson.toJson(spk));
			break;
		default:
			break;
		}
		if (intent != null) {
			LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
		}
	}

	public void connectToDevice(BluetoothDeviceMsg device) {
		// The fields are stored even when the service is unbound; reConnectToDevice reads the
		// address, and the login after the key exchange reads devicePwd.
		deviceName = device.getName();
		deviceAddress = device.getAddress();
		devicePwd = device.getPwd();
		currentDeviceId = device.getId();
		if (mService != null) {
			mService.connect(deviceAddress);
		}
	}

	public void disconnectToDevice() {
		if (mService != null) {
			mService.disconnect();
		}
	}

	public void reConnectToDevice() {
		disconnectToDevice();
		// Reloads the saved record for the current address, which picks up a changed password or
		// name.
		connectToDevice(getDeviceByAddress(deviceAddress));
	}

	/**
	 * true 开锁，false 关锁
	 */
	public void openLock(boolean open) {
		// Set at once; the lock's status reply overwrites it later.
		openLock = open;
		chooseSendMsg(open ? 2 : 3);
	}

	public void readCode() {
		chooseSendMsg(15);
	}

	/**
	 * type 依次对应 BleInteractionUtils 的方法（0 modifyDeviceName … 15 sendAskPrivateKey），
	 * 分包后逐个写给锁；未连接时不发送，收到这把锁的密钥之前只发取密钥指令
	 */
	public void chooseSendMsg(int type, String... params) {
		UartService service = mService;
		// && binds tighter than ||, so a message is sent only when connected and bound, and any
		// type other than 15 also needs keyAddress to equal deviceAddress. Before any key arrives,
		// keyAddress is null, so only type 15 passes.
		if (!connect || service == null || type != 15 && !deviceAddress.equals(keyAddress)) {
			return;
		}
		SendPack spk = null;
		switch (type) {
		case 0:
			spk = utils.modifyDeviceName(params[0]);
			break;
		case 1:
			spk = utils.modifyUnlockPassword(params[0], macKey);
			break;
		case 2:
			spk = utils.inputPasswordUnlock();
			break;
		case 3:
			spk = utils.lock();
			break;
		case 4:
			// parseInt throws NumberFormatException on text that is not a number.
			spk = utils.setLockTime(Integer.parseInt(params[0]));
			break;
		case 5:
			spk = utils.setDeepSleep(Integer.parseInt(params[0]));
			break;
		case 6:
			spk = utils.answerUserIdentify(params[0], params[1], macKey);
			break;
		case 7:
			// Type 7 takes six params: three answers at 0..2 and three question numbers at 3..5,
			// each of which must fit in a byte.
			byte[] questions = { Byte.parseByte(params[3]), Byte.parseByte(params[4]), Byte.parseByte(params[5]) };
			spk = utils.setPasswordAnswer(questions, utils.toFormatBaseData(params[0].getBytes(UTF8),
					params[1].getBytes(UTF8), params[2].getBytes(UTF8)));
			break;
		case 8:
			spk = utils.answerPasswordQuestion(utils.toFormatBaseData(params[0].getBytes(UTF8),
					params[1].getBytes(UTF8), params[2].getBytes(UTF8)));
			break;
		case 9:
			spk = utils.askPasswordQuestion();
			break;
		case 10:
			spk = utils.askLockTime();
			break;
		case 11:
			spk = utils.checkBaseMsg(params[0], macKey);
			break;
		case 12:
			spk = utils.loginPassword(params[0], macKey);
			break;
		case 13:
			spk = utils.changeVoltage();
			break;
		case 14:
			spk = utils.sendResetOrder();
			break;
		case 15:
			spk = utils.sendAskPrivateKey();
			break;
		default:
			// An unknown type sends nothing.
			return;
		}
		// Chunks are written in list order, so the lock receives the frame piece by piece.
		for (byte[] chunk : spk.getList()) {
			service.writeRXCharacteristic(chunk);
		}
	}

	private DataHelper getDataHelper() {
		// Opened on first use and again after closeDB.
		if (dataHelper == null) {
			dataHelper = new DataHelper(this);
		}
		return dataHelper;
	}

	public UserMsg getUserMsg() {
		return getDataHelper().getUser();
	}

	public List<BluetoothDeviceMsg> getLuggageList() {
		return getDataHelper().getLuggageList();
	}

	public BluetoothDeviceMsg getDeviceByAddress(String address) {
		return getDataHelper().getDevice(address);
	}

	public boolean getDeviceExist(String address) {
		return getDataHelper().getDeviceExist(address);
	}

	public int saveLuggageMsg(BluetoothDeviceMsg device) {
		return getDataHelper().saveLuggageInfo(device);
	}

	public boolean modifyDevice(BluetoothDeviceMsg device) {
		return getDataHelper().modifyDevice(device);
	}

	public boolean modifyDeviceName(int id, String name) {
		return getDataHelper().modifyDeviceName(id, name);
	}

	public boolean deleteDevice(int id) {
		return getDataHelper().deleteDevice(id);
	}

	public void closeDB() {
		if (dataHelper != null) {
			dataHelper.Close();
			dataHelper = null;
		}
	}

	/**
	 * 旧密码与登录密码相同时才修改
	 */
	public boolean updateUserPwd(String oldPwd, String newPwd) {
		// Compared with the stored user's password; a mismatch changes nothing.
		if (!oldPwd.equals(getDataHelper().getUser().getPwd())) {
			return false;
		}
		getDataHelper().UpdateUserPwd(newPwd);
		return true;
	}

	/**
	 * 旧密码与该锁保存的密码相同时，保存新密码、发给锁并作为当前密码
	 */
	public boolean updateDevicePwd(String oldPwd, String newPwd, String address) {
		if (!oldPwd.equals(getDataHelper().getDevicePwd(address))) {
			return false;
		}
		getDataHelper().UpdateDevicePwd(newPwd);
		// The lock is told only when the checks in chooseSendMsg pass, but the saved and current
		// passwords change either way.
		chooseSendMsg(1, newPwd);
		devicePwd = newPwd;
		return true;
	}

	private void applyLocale(int language) {
		Resources resources = getResources();
		Configuration config = resources.getConfiguration();
		// 1 and 2 select the Chinese locales; 0 or any other value falls back to US.
		switch (language) {
		case 1:
			config.locale = Locale.SIMPLIFIED_CHINESE;
			break;
		case 2:
			config.locale = Locale.TAIWAN;
			break;
		default:
			config.locale = Locale.US;
			break;
		}
		resources.updateConfiguration(config, resources.getDisplayMetrics());
	}

	/**
	 * 关闭主页面（切换语言、finishMain）时断开锁，下一个主页面重新扫描、连接并登录
	 */
	public void changeLanguage(int language) {
		applyLocale(language);
		disconnectToDevice();
		LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent(CHANGE_LANGUAGE));
	}

	public void finishMain() {
		disconnectToDevice();
		LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent(FINISH_MAIN));
	}

	public String getDeviceName() {
		return deviceName;
	}

	public void setDeviceName(String deviceName) {
		this.deviceName = deviceName;
	}

	public String getDeviceAddress() {
		return deviceAddress;
	}

	public void setDeviceAddress(String deviceAddress) {
		this.deviceAddress = deviceAddress;
	}

	public String getDevicePwd() {
		return devicePwd;
	}

	public void setDevicePwd(String devicePwd) {
		this.devicePwd = devicePwd;
	}

	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}

	public int getUid() {
		return uid;
	}

	public int getCurrentDeviceId() {
		return currentDeviceId;
	}

	public void setCurrentDeviceId(int currentDeviceId) {
		this.currentDeviceId = currentDeviceId;
	}

	public boolean isConnect() {
		return connect;
	}

	public void setConnect(boolean connect) {
		this.connect = connect;
	}

	public boolean isHasShowingSuccessTip() {
		return hasShowingSuccessTip;
	}

	public void setHasShowingSuccessTip(boolean hasShowingSuccessTip) {
		this.hasShowingSuccessTip = hasShowingSuccessTip;
	}

	public boolean isAutoOpen() {
		return autoOpen;
	}

	public void setAutoOpen(boolean autoOpen) {
		this.autoOpen = autoOpen;
	}

	public boolean isShakeOpen() {
		return shakeOpen;
	}

	public void setShakeOpen(boolean shakeOpen) {
		this.shakeOpen = shakeOpen;
	}

	public boolean isShakeTip() {
		return shakeTip;
	}

	public void setShakeTip(boolean shakeTip) {
		this.shakeTip = shakeTip;
	}

	/**
	 * Has no setter; openLock(boolean) and status replies keep it current.
	 */
	public boolean isOpenLock() {
		return openLock;
	}

	public boolean isBattery_alarm() {
		return battery_alarm;
	}

	public void setBattery_alarm(boolean battery_alarm) {
		this.battery_alarm = battery_alarm;
	}

	public int getBatteryLevel() {
		return batteryLevel;
	}

	public void setBatteryLevel(int batteryLevel) {
		this.batteryLevel = batteryLevel;
	}

	public int getDistance_alert() {
		return distance_alert;
	}

	public void setDistance_alert(int distance_alert) {
		this.distance_alert = distance_alert;
	}

	public void setSensitiveLevel(int sensitiveLevel) {
		this.sensitiveLevel = sensitiveLevel;
	}

	public boolean isHasQuestion() {
		return hasQuestion;
	}
}
