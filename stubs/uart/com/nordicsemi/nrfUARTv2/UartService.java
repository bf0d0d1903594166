/*
 * Stand-in for the outside UART-over-BLE service that the app binds: a small working replacement
 * written from its callers (MyApplication, NewMainActivity). It talks to the lock through Android's
 * BluetoothGatt (RX characteristic written, TX characteristic notified) and reports through
 * LocalBroadcastManager. It is not the original library.
 */
package com.nordicsemi.nrfUARTv2;

import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;

import java.util.UUID;

public class UartService extends Service {
	public static final String ACTION_GATT_CONNECTED = "com.nordicsemi.nrfUART.ACTION_GATT_CONNECTED";
	public static final String ACTION_GATT_DISCONNECTED = "com.nordicsemi.nrfUART.ACTION_GATT_DISCONNECTED";
	public static final String ACTION_GATT_SERVICES_DISCOVERED = "com.nordicsemi.nrfUART.ACTION_GATT_SERVICES_DISCOVERED";
	public static final String ACTION_DATA_AVAILABLE = "com.nordicsemi.nrfUART.ACTION_DATA_AVAILABLE";
	public static final String EXTRA_DATA = "com.nordicsemi.nrfUART.EXTRA_DATA";
	public static final String ACTION_DATA_RSSI = "com.taldarix.bluetooth.ACTION_DATA_RSSI";
	public static final String RSSI_DATA = "com.taldarix.bluetooth.RSSI_DATA";

	public static final UUID RX_SERVICE_UUID = UUID.fromString("6e400001-b5a3-f393-e0a9-e50e24dcca9e");
	public static final UUID RX_CHAR_UUID = UUID.fromString("6e400002-b5a3-f393-e0a9-e50e24dcca9e");
	public static final UUID TX_CHAR_UUID = UUID.fromString("6e400003-b5a3-f393-e0a9-e50e24dcca9e");
	public static final UUID CCCD = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

	private final IBinder binder = new LocalBinder();
	private BluetoothAdapter adapter;
	private BluetoothGatt gatt;

	public class LocalBinder extends Binder {
		public UartService getService() {
			return UartService.this;
		}
	}

	private final BluetoothGattCallback callback = new BluetoothGattCallback() {
		@Override
		public void onConnectionStateChange(BluetoothGatt g, int status, int newState) {
			if (newState == BluetoothProfile.STATE_CONNECTED) {
				broadcast(new Intent(ACTION_GATT_CONNECTED));
				g.discoverServices();
			} else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
				broadcast(new Intent(ACTION_GATT_DISCONNECTED));
			}
		}

		@Override
		public void onServicesDiscovered(BluetoothGatt g, int status) {
			if (status == BluetoothGatt.GATT_SUCCESS) {
				broadcast(new Intent(ACTION_GATT_SERVICES_DISCOVERED));
			}
		}

		@Override
		public void onCharacteristicChanged(BluetoothGatt g, BluetoothGattCharacteristic characteristic) {
			if (TX_CHAR_UUID.equals(characteristic.getUuid())) {
				broadcast(new Intent(ACTION_DATA_AVAILABLE).putExtra(EXTRA_DATA, characteristic.getValue().clone()));
			}
		}

		@Override
		public void onReadRemoteRssi(BluetoothGatt g, int rssi, int status) {
			if (status == BluetoothGatt.GATT_SUCCESS) {
				broadcast(new Intent(ACTION_DATA_RSSI).putExtra(RSSI_DATA, rssi));
			}
		}
	};

	private void broadcast(Intent intent) {
		LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
	}

	@Override
	public IBinder onBind(Intent intent) {
		return binder;
	}

	@Override
	public boolean onUnbind(Intent intent) {
		close();
		return super.onUnbind(intent);
	}

	public boolean initialize() {
		BluetoothManager manager = (BluetoothManager) getSystemService(BLUETOOTH_SERVICE);
		adapter = manager == null ? null : manager.getAdapter();
		return adapter != null;
	}

	public synchronized boolean connect(String address) {
		if (adapter == null || address == null) {
			return false;
		}
		// Each call closes any existing connection and opens a new BluetoothGatt. The Nordic nRF
		// UART sample instead reuses its existing BluetoothGatt through connect() when asked for
		// the same address again.
		close();
		gatt = adapter.getRemoteDevice(address).connectGatt(this, false, callback);
		return gatt != null;
	}

	public synchronized void disconnect() {
		if (gatt != null) {
			gatt.disconnect();
		}
	}

	public synchronized void close() {
		if (gatt != null) {
			gatt.close();
			gatt = null;
		}
	}

	private BluetoothGattCharacteristic characteristic(UUID uuid) {
		BluetoothGattService service = gatt == null ? null : gatt.getService(RX_SERVICE_UUID);
		return service == null ? null : service.getCharacteristic(uuid);
	}

	public synchronized void enableTXNotification() {
		BluetoothGattCharacteristic tx = characteristic(TX_CHAR_UUID);
		// If the UART service or its TX characteristic is missing, this stub returns without a
		// broadcast. The Nordic sample broadcasts its "device does not support UART" action in
		// that case.
		if (tx == null) {
			return;
		}
		gatt.setCharacteristicNotification(tx, true);
		BluetoothGattDescriptor descriptor = tx.getDescriptor(CCCD);
		descriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
		gatt.writeDescriptor(descriptor);
	}

	public synchronized boolean writeRXCharacteristic(byte[] value) {
		BluetoothGattCharacteristic rx = characteristic(RX_CHAR_UUID);
		// A missing service or RX characteristic, or no connection at all, gives false here with
		// no broadcast. The Nordic sample broadcasts the "device does not support UART" action
		// when the service or characteristic is missing.
		if (rx == null) {
			return false;
		}
		rx.setValue(value);
		return gatt.writeCharacteristic(rx);
	}

	public synchronized void readRssi() {
		if (gatt != null) {
			gatt.readRemoteRssi();
		}
	}
}
