/*
 * Stand-in of the luggage lock for Robolectric runs and tests, not the lock's firmware. It becomes
 * the GATT peer of its address, keeps its own state (locked, password, name, key, battery,
 * charging, questions, lock time, run count) and answers every frame from that state as
 * ../shared/PROTOCOL.md says.
 */
package com.taldarix;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;

import com.nordicsemi.nrfUARTv2.UartService;
import com.taldarix.util.DeEnCode;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Random;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBluetoothGatt;

public class LockStandIn {
	private final String address;
	private final String firstPassword;
	private String name;
	private String password;
	private final byte[] key = new byte[6];
	private boolean locked = true;
	private int battery = 80;
	private boolean charging;
	private byte[] questions = new byte[3];
	private byte[] answers;
	private int lockTime;
	private int sleep;
	private long runCount;
	private int rssi = -60;

	private BluetoothAdapter adapter;
	private BluetoothGatt gatt;
	private BluetoothGattCallback app;
	private BluetoothGattCharacteristic tx;
	private final ByteArrayOutputStream pending = new ByteArrayOutputStream();

	public LockStandIn(String address, String name, String password) {
		this.address = address;
		this.name = name;
		this.password = password;
		this.firstPassword = password;
		new Random().nextBytes(key);
	}

	/** Powers the lock: it answers GATT connections to its address. */
	public void switchOn() {
		adapter = ((BluetoothManager) RuntimeEnvironment.getApplication()
				.getSystemService(android.content.Context.BLUETOOTH_SERVICE)).getAdapter();
		BluetoothDevice device = adapter.getRemoteDevice(address);
		shadowOf(device).setName(name);
		shadowOf(device).setGattConnectionInterceptor(this::accept);
	}

	private synchronized void accept(BluetoothGatt g) {
		ShadowBluetoothGatt shadow = Shadow.extract(g);
		gatt = g;
		app = shadow.getGattCallback();
		pending.reset();
		BluetoothGattService service = new BluetoothGattService(UartService.RX_SERVICE_UUID,
				BluetoothGattService.SERVICE_TYPE_PRIMARY);
		BluetoothGattCharacteristic rx = new BluetoothGattCharacteristic(UartService.RX_CHAR_UUID,
				BluetoothGattCharacteristic.PROPERTY_WRITE, BluetoothGattCharacteristic.PERMISSION_WRITE);
		tx = new BluetoothGattCharacteristic(UartService.TX_CHAR_UUID,
				BluetoothGattCharacteristic.PROPERTY_NOTIFY, BluetoothGattCharacteristic.PERMISSION_READ);
		tx.addDescriptor(new BluetoothGattDescriptor(UartService.CCCD, BluetoothGattDescriptor.PERMISSION_WRITE));
		service.addCharacteristic(rx);
		service.addCharacteristic(tx);
		shadow.addDiscoverableService(service);
		shadow.allowCharacteristicNotification(tx);
		shadow.setRssi(rssi);
		final BluetoothGattCallback appCallback = app;
		shadow.setGattCallback(new BluetoothGattCallback() {
			public void onConnectionStateChange(BluetoothGatt g, int status, int newState) {
				appCallback.onConnectionStateChange(g, status, newState);
			}

			public void onServicesDiscovered(BluetoothGatt g, int status) {
				appCallback.onServicesDiscovered(g, status);
			}

			public void onCharacteristicWrite(BluetoothGatt g, BluetoothGattCharacteristic c, int status) {
				receive(c.getValue());
				appCallback.onCharacteristicWrite(g, c, status);
			}

			public void onReadRemoteRssi(BluetoothGatt g, int value, int status) {
				appCallback.onReadRemoteRssi(g, value, status);
			}
		});
		shadow.notifyConnection(address);
	}

	/** Joins chunks until the frame's length is reached; a leading 0xEB of a later chunk is an escape. */
	private synchronized void receive(byte[] chunk) {
		if (pending.size() == 0) {
			pending.write(chunk, 0, chunk.length);
		} else {
			int skip = chunk.length > 0 && chunk[0] == (byte) 0xEB ? 1 : 0;
			pending.write(chunk, skip, chunk.length - skip);
		}
		byte[] frame = pending.toByteArray();
		if (frame.length < 4 || frame.length < ((frame[2] & 0xFF) << 8 | (frame[3] & 0xFF))) {
			return;
		}
		pending.reset();
		if (frame[0] == (byte) 0xAC) {
			handle(frame[1], Arrays.copyOfRange(frame, 4, frame.length));
		}
	}

	private void handle(byte cmd, byte[] data) {
		switch (cmd) {
		case 0x01:
			name = new String(segments(data).get(0), StandardCharsets.UTF_8);
			shadowOf(adapter.getRemoteDevice(address)).setName(name);
			reply(cmd, 0);
			break;
		case 0x02:
			password = decode(segments(data).get(0));
			reply(cmd, 0);
			break;
		case 0x03:
		case 0x04:
			locked = cmd == 0x04;
			runCount++;
			reply(cmd, status(locked ? 2 : 3));
			break;
		case 0x05:
			lockTime = data[0];
			reply(cmd, 0);
			break;
		case 0x06:
			sleep = data[0];
			reply(cmd, 0);
			break;
		case 0x07:
			reply(cmd, password.equals(decode(segments(data).get(1))) ? 0 : 1);
			break;
		case 0x08:
			questions = Arrays.copyOf(data, 3);
			answers = Arrays.copyOfRange(data, 3, data.length);
			reply(cmd, 0);
			break;
		case 0x09:
			boolean match = answers != null && Arrays.equals(answers, data);
			if (match) {
				questions = new byte[3];
				answers = null;
			}
			reply(cmd, match ? 0 : 1);
			break;
		case 0x0A:
			reply(cmd, questions.clone());
			break;
		case 0x0B:
			reply(cmd, lockTime);
			break;
		case 0x0C:
			if (password.equals(decode(segments(data).get(0)))) {
				reply(cmd, status(locked ? 1 : 0));
			} else {
				reply(cmd, 1);
			}
			break;
		case 0x0D:
			reply(cmd, key.clone());
			break;
		case 0x0E:
			if (data.length == 0) {
				int voltage = 3300 + battery * 9;
				reply((byte) 0x20, new byte[] { 0, 0, (byte) (locked ? 3 : 1), (byte) (voltage >> 8), (byte) voltage, 0,
						(byte) (charging ? 0 : 1), 0, (byte) (runCount >> 24), (byte) (runCount >> 16),
						(byte) (runCount >> 8), (byte) runCount });
			} else {
				reply(cmd, password.equals(decode(segments(data).get(0))) ? 0 : 1);
			}
			break;
		case 0x0F:
			password = firstPassword;
			questions = new byte[3];
			answers = null;
			reply(cmd, 0);
			break;
		default:
			break;
		}
	}

	/** Length-prefixed segments of a frame's data. */
	private static ArrayList<byte[]> segments(byte[] data) {
		ArrayList<byte[]> list = new ArrayList<>();
		for (int i = 0; i < data.length; i += 1 + (data[i] & 0xFF)) {
			list.add(Arrays.copyOfRange(data, i + 1, i + 1 + (data[i] & 0xFF)));
		}
		return list;
	}

	private String decode(byte[] encoded) {
		char[] mac = new char[key.length];
		for (int i = 0; i < key.length; i++) {
			mac[i] = (char) (key[i] & 0xFF);
		}
		DeEnCode deEn = new DeEnCode();
		deEn.setMacKey(mac);
		return encoded.length == 0 ? "" : deEn.decode(encoded);
	}

	private byte[] status(int status) {
		return new byte[] { (byte) status, (byte) battery, (byte) (charging && battery >= 100 ? 1 : 0),
				(byte) (charging ? 1 : 0), (byte) sleep };
	}

	private void reply(byte cmd, int result) {
		reply(cmd, new byte[] { (byte) result });
	}

	private void reply(byte cmd, byte[] payload) {
		byte[] frame = new byte[payload.length + 4];
		frame[0] = (byte) 0xDA;
		frame[1] = cmd;
		frame[2] = (byte) (frame.length >> 8);
		frame[3] = (byte) frame.length;
		System.arraycopy(payload, 0, frame, 4, payload.length);
		tx.setValue(frame);
		app.onCharacteristicChanged(gatt, tx);
	}

	/** Every LE scan of the phone sees the lock at this signal. */
	public void advertise(int rssi) {
		BluetoothDevice device;
		synchronized (this) {
			this.rssi = rssi;
			device = adapter.getRemoteDevice(address);
		}
		for (BluetoothAdapter.LeScanCallback callback : new ArrayList<>(shadowOf(adapter).getLeScanCallbacks())) {
			callback.onLeScan(device, rssi, new byte[0]);
		}
	}

	/** An RSSI reading to the connected app; later reads of the app get it too. */
	public synchronized void signal(int rssi) {
		this.rssi = rssi;
		if (gatt != null) {
			((ShadowBluetoothGatt) Shadow.extract(gatt)).setRssi(rssi);
			app.onReadRemoteRssi(gatt, rssi, BluetoothGatt.GATT_SUCCESS);
		}
	}

	public synchronized void setBattery(int percent, boolean charging) {
		this.battery = percent;
		this.charging = charging;
	}

	public synchronized boolean isLocked() {
		return locked;
	}

	public synchronized String getPassword() {
		return password;
	}

	public synchronized String getName() {
		return name;
	}

	public synchronized byte[] getQuestions() {
		return questions.clone();
	}

	public synchronized int getLockTime() {
		return lockTime;
	}
}
