/*
 * Scans for Bluetooth LE devices for SCAN_PERIOD milliseconds and lists each device once. A tap
 * stops the scan and asks for that lock's password in a dialog. A non-empty password ends the
 * screen with RESULT_OK and the address, name and password as extras. When no activity waits for
 * the result, the lock is also saved through MyApplication first. Scan callbacks hand each device
 * to the UI thread, so deviceList is changed only on the thread the adapter reads it from.
 */
package com.taldarix;

import android.app.Activity;
import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.taldarix.entity.BluetoothDeviceMsg;
import com.taldarix.util.Const;

import java.util.ArrayList;
import java.util.List;

/**
 * 扫描附近的锁，选中后输入锁的密码，把地址、名称和密码返回给设置页面；没有页面等结果时自己保存
 */
public class DeviceListActivity extends Activity implements Const {
	private BluetoothAdapter mBluetoothAdapter;
	/**
	 * Backs the list view in discovery order and is read by position, so a tapped row's position
	 * is its index here.
	 */
	private List<BluetoothDevice> deviceList = new ArrayList<BluetoothDevice>();
	private DeviceAdapter deviceAdapter;
	private Handler mHandler = new Handler();
	/**
	 * True from starting a scan until stopping it, so a second scanLeDevice(false) from onDestroy
	 * or the timed stop does nothing.
	 */
	private boolean mScanning;

	private BluetoothAdapter.LeScanCallback mLeScanCallback = new BluetoothAdapter.LeScanCallback() {
		public void onLeScan(final BluetoothDevice device, int rssi, byte[] scanRecord) {
			// The scan callback may run off the main thread; posting keeps every change to
			// deviceList and the notify on the UI thread. contains relies on BluetoothDevice
			// equality, which compares addresses, so repeated advertisements from one device add a
			// single row.
			runOnUiThread(new Runnable() {
				public void run() {
					if (!deviceList.contains(device)) {
						deviceList.add(device);
						deviceAdapter.notifyDataSetChanged();
					}
				}
			});
		}
	};

	private Runnable stopScan = new Runnable() {
		public void run() {
			scanLeDevice(false);
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.device_list);
		mBluetoothAdapter = ((BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
		deviceAdapter = new DeviceAdapter();
		ListView newDevicesListView = (ListView) findViewById(R.id.new_devices);
		newDevicesListView.setAdapter(deviceAdapter);
		newDevicesListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// Stopping first keeps new rows from arriving while the dialog is open.
				scanLeDevice(false);
				showPwdDialog(deviceList.get(position));
			}
		});
		scanLeDevice(true);
	}

	private void scanLeDevice(boolean enable) {
		if (enable) {
			// 扫描 SCAN_PERIOD 毫秒后停止
			mHandler.postDelayed(stopScan, SCAN_PERIOD);
			mScanning = true;
			mBluetoothAdapter.startLeScan(mLeScanCallback);
		} else if (mScanning) {
			// Removes the pending timed stop so it cannot fire after a manual stop.
			mHandler.removeCallbacks(stopScan);
			mScanning = false;
			mBluetoothAdapter.stopLeScan(mLeScanCallback);
		}
	}

	/**
	 * 输入锁的密码，不能为空
	 */
	private void showPwdDialog(final BluetoothDevice device) {
		final View textEntryView = LayoutInflater.from(this).inflate(R.layout.insert_pwd_activity, null);
		new AlertDialog.Builder(this).setTitle(getResources().getString(R.string.equipment_pwd))
				.setView(textEntryView)
				.setPositiveButton(getResources().getString(R.string.save), new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
						String pwd = ((EditText) textEntryView.findViewById(R.id.et_name)).getText().toString().trim();
						// The positive button still closes the dialog on an empty entry, so the
						// user taps the device again to retry.
						if ("".equals(pwd)) {
							Toast.makeText(getApplicationContext(), getResources().getString(R.string.null_pwd),
									Toast.LENGTH_SHORT).show();
							return;
						}
						// getCallingActivity is null when the screen was opened with startActivity
						// rather than startActivityForResult; the result below is set in both
						// cases.
						if (getCallingActivity() == null) {
							// 没有页面等结果时（称重页面打开），自己保存这把锁
							BluetoothDeviceMsg msg = new BluetoothDeviceMsg();
							msg.setAddress(device.getAddress());
							msg.setName(device.getName());
							msg.setPwd(pwd);
							msg.setSleep(1);
							msg.setAuto(1);
							// b_u_a keeps one row per address. A positive return shows the added
							// message and any other value shows the exists message.
							int added = ((MyApplication) getApplication()).saveLuggageMsg(msg);
							Toast.makeText(getApplicationContext(), getResources().getString(added > 0
									? R.string.add_equipment : R.string.exist_equipment), Toast.LENGTH_SHORT).show();
						}
						Intent result = new Intent();
						result.putExtra(BluetoothDevice.EXTRA_DEVICE, device.getAddress());
						result.putExtra(BluetoothDevice.EXTRA_NAME, device.getName());
						result.putExtra(RESPONSE_TEXT_KEY, pwd);
						setResult(Activity.RESULT_OK, result);
						finish();
					}
				}).setNegativeButton(getResources().getString(R.string.cancel), null).show();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Stops a running scan so its callback no longer posts to a destroyed activity.
		scanLeDevice(false);
	}

	class DeviceAdapter extends BaseAdapter {

		public int getCount() {
			return deviceList.size();
		}

		public Object getItem(int position) {
			return deviceList.get(position);
		}

		public long getItemId(int position) {
			return position;
		}

		public View getView(int position, View convertView, ViewGroup parent) {
			if (convertView == null) {
				// Inflates only when no recycled row is given; each bind changes just the two text
				// fields.
				convertView = getLayoutInflater().inflate(R.layout.device_element, null);
			}
			BluetoothDevice device = deviceList.get(position);
			((TextView) convertView.findViewById(R.id.deviceName)).setText(device.getName());
			((TextView) convertView.findViewById(R.id.deviceLabel)).setText(device.getAddress());
			return convertView;
		}
	}
}
