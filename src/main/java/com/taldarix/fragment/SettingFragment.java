/*
 * Shows the saved lock list, the connected lock's name and a language toggle, and turns list
 * actions into dialogs and device commands. The list adapter is given the handler, so its messages
 * arrive in handleMessage with a position and a database id in the bundle. Dialogs for switching,
 * renaming, deleting and changing the password post back to the same handler or write through the
 * application object. Records and the current lock live in MyApplication, and the current lock is
 * also mirrored in the "bAddress" preferences; each path that changes a lock must update both. A
 * local broadcast receiver is registered in onCreateView and removed in onDestroyView, and it
 * keeps the name label in step with connect and disconnect events.
 */
package com.taldarix.fragment;

import android.app.Activity;
import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.NumberPicker;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.taldarix.DeviceListActivity;
import com.taldarix.MoreSettingActivity;
import com.taldarix.MyApplication;
import com.taldarix.QuestionActivity;
import com.taldarix.R;
import com.taldarix.adapter.LuggageListAdapter;
import com.taldarix.entity.BluetoothDeviceMsg;
import com.taldarix.util.Const;

import java.util.List;

/**
 *
 * 设备设置
 */
public class SettingFragment extends Fragment implements View.OnClickListener, Const, NumberPicker.OnValueChangeListener, NumberPicker.OnScrollListener, NumberPicker.Formatter {

    private View view;
    private ListView lv_luggage;
    private LuggageListAdapter adapter;
    private MyApplication myApp;
    /**
     * Taken from the inflated view in onCreateView and used by every preference, toast and dialog,
     * so the handler and the dialogs depend on onCreateView having run first.
     */
    private Context context;

    private RelativeLayout r3;
    /**
     * Value read from "blanguage"; it picks the r3 background and the language the toggle switches
     * to.
     */
    private int language;
    /**
     * Saved under "bScroolTime" and sent as command 4 from showDialog; onValueChange overwrites it
     * on each picker step.
     */
    private int scrollTime = 17;

    private TextView name;
    private TextView more;
    private TextView title2;

    private static final int REQUEST_SELECT_DEVICE = 1;
    private static final int REQUEST_ENABLE_BT = 2;

    /**
     * Holds what getLuggageList returned in onCreateView; the adapter is given it through setList,
     * and every add or remove here is followed by notifyDataSetChanged.
     */
    private List<BluetoothDeviceMsg> list;

    private BluetoothAdapter mBtAdapter = null;

    /**
     * These six fields hold a pending switch between a code-0 message and the user's answer in
     * showBondedDialog. Case 1 reads them, and lastPosition and lastDeviceId let a refusal restore
     * the old selection; the rename and password dialogs also reuse deviceName and devicePwd.
     */
    private String deviceAddress = "";
    private String deviceName = "";
    private String devicePwd = "";
    private int deviceId;
    private int lastPosition;
    private int lastDeviceId;


    /**
     * Dispatches on msg.what. Codes 1 and 8 are posted by this fragment's dialogs; the other codes
     * read their arguments from the bundle under the response_text_key names.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {

            super.handleMessage(msg);
            switch (msg.what) {
                case 0:
                    // Code 0 only stores the switch target. Nothing changes until the user
                    // confirms in showBondedDialog, which posts code 1.
                    deviceName = msg.getData().getString("response_text_key");
                    deviceAddress = msg.getData().getString("response_text_key2");
                    devicePwd = msg.getData().getString("response_text_key3");
                    deviceId = msg.getData().getInt("response_text_key4");
                    lastPosition = msg.getData().getInt("response_text_key5");
                    lastDeviceId = msg.getData().getInt("response_text_key6");
                    showBondedDialog();
                    break;
                case 1:
                    // The current connection is always dropped first, whatever the new lock's auto
                    // flag is, and the success-tip flag is cleared.
                    myApp.disconnectToDevice();
                    adapter.setList(list);
                    adapter.notifyDataSetChanged();
                    myApp.setHasShowingSuccessTip(false);

                    BluetoothDeviceMsg bdm = myApp.getDeviceByAddress(deviceAddress);
                    // With auto 1 the app connects at once and stores the selection. With any
                    // other value it only records the lock as current, broadcasts the ask-password
                    // action and marks itself not connected, leaving the connection to whoever
                    // receives that broadcast.
                    if (bdm.getAuto() == 1) {
                        myApp.setDeviceName(deviceName);
                        Log.w("abc", "set:" + deviceName);
                        myApp.setId(deviceId);
                        myApp.setDevicePwd(devicePwd);
                        myApp.setDeviceAddress(deviceAddress);
                        myApp.connectToDevice(bdm);
                        // "bAddress" holds the saved selection under address, name, pwd and id.
                        // Case 8 and the rename and password dialogs write some of the same keys.
                        SharedPreferences pref = context.getSharedPreferences("bAddress", Context.MODE_PRIVATE);
                        SharedPreferences.Editor sharedata = pref.edit();
                        sharedata.putString("address", deviceAddress);
                        sharedata.putString("name", deviceName);
                        sharedata.putString("pwd", devicePwd);
                        sharedata.putInt("id", deviceId);
                        sharedata.commit();
                    } else {

                        myApp.setDeviceName(deviceName);
                        myApp.setId(deviceId);
                        myApp.setDevicePwd(devicePwd);
                        myApp.setDeviceAddress(deviceAddress);

                        Intent intent = new Intent("com.taldarix.bluetooth.ask_pwd_response");
                        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
                        myApp.setConnect(false);
                    }

                    break;
                case 3:
                    // Codes 3, 4 and 5 read the list position under the first key and the database
                    // id under the second, then open the rename, delete or password dialog.
                    int positon = msg.getData().getInt("response_text_key");
                    int id = msg.getData().getInt("response_text_key2");
                    showModifyDialog(positon, id);
                    break;
                case 4:
                    int positon1 = msg.getData().getInt("response_text_key");
                    int id1 = msg.getData().getInt("response_text_key2");
                    showDeleteDialog(positon1, id1);
                    break;
                case 5:
                    int positon2 = msg.getData().getInt("response_text_key");
                    int id2 = msg.getData().getInt("response_text_key2");
                    showPasswordDialog(positon2, id2);
                    break;
                case 6:
                    // Code 6 opens the security question screen.
                    Intent intent = new Intent(context, QuestionActivity.class);
                    startActivity(intent);
                    break;
                case 7:
                    // Code 7 flips the low bit of sleep on each record with this id, so 1 becomes
                    // 0 and 0 becomes 1. It then saves the record and sends command 5 with the new
                    // value, for example "0".
                    int id7 = msg.getData().getInt("response_text_key2");
                    // This local list shadows the field and holds the application's current list.
                    List<BluetoothDeviceMsg> list = myApp.getLuggageList();
                    for (BluetoothDeviceMsg m : list) {
                        if (m.getId() == id7) {

                            m.setSleep(m.getSleep() ^ 1);
                            myApp.modifyDevice(m);
                            myApp.chooseSendMsg(5, String.valueOf(m.getSleep()));
                        }
                    }
                    break;
                case 8:
                    // Code 8 is posted by showDeleteDialog when the lock being deleted is the
                    // current one. It disconnects, clears the label and blanks address and name in
                    // "bAddress", leaving pwd and id, then resets the app to an empty address and
                    // name, password "0" and id 0.
                    myApp.disconnectToDevice();
                    myApp.setConnect(false);
                    Log.w("abc", "disconnect:settting8");
                    myApp.setHasShowingSuccessTip(false);
                    Toast.makeText(context.getApplicationContext(), context.getResources().getString(R.string.disconnect), Toast.LENGTH_SHORT).show();

                    name.setText("");
                    Log.w("abc", "match");
                    SharedPreferences pref = context.getSharedPreferences("bAddress", Context.MODE_PRIVATE);
                    SharedPreferences.Editor sharedata = pref.edit();
                    sharedata.putString("address", "");
                    sharedata.putString("name", "");
                    sharedata.commit();

                    myApp.setDeviceAddress("");
                    myApp.setDeviceName("");
                    myApp.setDevicePwd("0");
                    myApp.setId(0);
                    break;
                case 9:
                    // Code 9 flips auto the same way case 7 flips sleep, but it only saves the
                    // record and sends nothing to the device. The stored flag later decides, in
                    // case 1, whether a switch connects at once.
                    int id9 = msg.getData().getInt("response_text_key2");
                    List<BluetoothDeviceMsg> list9 = myApp.getLuggageList();
                    for (BluetoothDeviceMsg m : list9) {
                        if (m.getId() == id9)
                        {
                            m.setAuto(m.getAuto() ^ 1);

                            myApp.modifyDevice(m);
                        }
                    }
                    break;
                default:
                    break;
            }

        }
    };

    @Override
    @Nullable
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // With a null parent the container's layout params are not applied, and the view is
        // returned for the framework to attach.
        view = inflater.inflate(R.layout.new_setting_fragment, null, false);
        context = view.getContext();

        title2 = (TextView) view.findViewById(R.id.title2);
        title2.setOnClickListener(this);

        lv_luggage = (ListView) view.findViewById(R.id.lv_luggage);
        // The adapter gets the handler so that row actions reach handleMessage.
        adapter = new LuggageListAdapter(context, handler);
        lv_luggage.setAdapter(adapter);
        myApp = (MyApplication) context.getApplicationContext();
        list = myApp.getLuggageList();
        // Highlights the row whose address equals the app's current address. If several match, the
        // last call to setCurrentPosition is the one that stays.
        for (int i = 0; i < list.size(); i++) {
            if (myApp.getDeviceAddress().equals(list.get(i).getAddress())) {
                adapter.setCurrentPosition(i);
            }
        }
        adapter.setList(list);
        final BluetoothManager bluetoothManager =
                (BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE);
        mBtAdapter = bluetoothManager.getAdapter();

        r3 = (RelativeLayout) view.findViewById(R.id.r3);
        r3.setOnClickListener(this);

        SharedPreferences pref = context.getSharedPreferences("blanguage", Context.MODE_PRIVATE);
        // 0 uses the cn drawable and 1 the en drawable; any other value keeps the layout's own
        // background.
        language = pref.getInt("num", 0);
        switch (language) {
            case 0:
                r3.setBackground(context.getResources().getDrawable(R.drawable.cn));
                break;
            case 1:
                r3.setBackground(context.getResources().getDrawable(R.drawable.en));
                break;
            default:
                break;
        }

        pref = context.getSharedPreferences("bScroolTime", Context.MODE_PRIVATE);
        // Falls back to 17 when nothing has been saved yet.
        scrollTime = pref.getInt("num", 17);

        name = (TextView) view.findViewById(R.id.name);
        // The label is filled only when a connection already exists; after that the receiver keeps
        // it up to date.
        if (myApp.isConnect()) {
            name.setText(myApp.getDeviceName());
        }

        more = (TextView) view.findViewById(R.id.more);
        more.setOnClickListener(this);

        // Registered once per view creation and removed in onDestroyView, so the two calls must
        // stay paired to avoid double delivery.
        LocalBroadcastManager.getInstance(context).registerReceiver(UARTStatusChangeReceiver, makeGattUpdateIntentFilter());
        return view;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Uses the stored context, the same one the receiver was registered with.
        LocalBroadcastManager.getInstance(context).unregisterReceiver(UARTStatusChangeReceiver);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.more:
                Intent intent = new Intent(context, MoreSettingActivity.class);
                startActivity(intent);
                break;
            case R.id.r3:
                // The stored value is switched between 0 and 1 and applied through changeLanguage.
                // Any other stored value makes the tap do nothing.
                switch (language) {
                    case 0:
                        myApp.changeLanguage(1);
                        SharedPreferences pref = context.getSharedPreferences("blanguage", Context.MODE_PRIVATE);
                        SharedPreferences.Editor sharedata = pref.edit();
                        sharedata.putInt("num", 1);
                        sharedata.commit();
                        break;
                    case 1:
                        myApp.changeLanguage(0);
                        pref = context.getSharedPreferences("blanguage", Context.MODE_PRIVATE);
                        sharedata = pref.edit();
                        sharedata.putInt("num", 0);
                        sharedata.commit();
                        break;
                    default:
                        break;
                }
                break;

            case R.id.title2:
                // Bluetooth must be on before the device list opens. When it is off, only the
                // enable request is started, and onActivityResult has no branch for
                // REQUEST_ENABLE_BT, so the user has to tap again after enabling.
                if (!mBtAdapter.isEnabled()) {
                    Intent enableIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
                    startActivityForResult(enableIntent, REQUEST_ENABLE_BT);
                } else {
                    Intent newIntent = new Intent(context, DeviceListActivity.class);
                    startActivityForResult(newIntent, REQUEST_SELECT_DEVICE);
                }

                break;
            default:
                break;
        }

    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case REQUEST_SELECT_DEVICE:
                //When the DeviceListActivity return, with the selected device address
                if (resultCode == Activity.RESULT_OK && data != null) {
                    Log.w("abc", "insert and change value");
                    // These locals shadow the pending-switch fields. The values come from the
                    // device list's result extras, with the password under "response_text_key".
                    String deviceAddress = data.getStringExtra(BluetoothDevice.EXTRA_DEVICE);
                    String deviceName = data.getStringExtra(BluetoothDevice.EXTRA_NAME);
                    String devicePwd = data.getStringExtra("response_text_key");

                    BluetoothDeviceMsg msg = new BluetoothDeviceMsg();
                    msg.setAddress(deviceAddress);
                    msg.setName(deviceName);
                    msg.setPwd(devicePwd);
                    // A new lock starts with sleep 1 and auto 1, so a later switch to it connects
                    // at once.
                    msg.setSleep(1);
                    msg.setAuto(1);
                    boolean added = false;
                    int id = 0;
                    // A lock that is already saved is not saved again.
                    if (!myApp.getDeviceExist(msg.getAddress())) {
                        id = myApp.saveLuggageMsg(msg);
                    }

                    // id stays 0 when the address is already saved, and any non-positive result
                    // from saveLuggageMsg also counts as not added; both cases show the
                    // already-exists toast.
                    if (id > 0) {
                        added = true;
                        msg.setId(id);
                    }
                    if (added) {
                        // The record is appended to the field list the adapter shows, and the
                        // result of the following getLuggageList call is discarded.
                        list.add(msg);
                        myApp.getLuggageList();
                        adapter.notifyDataSetChanged();
                        Toast.makeText(context.getApplicationContext(), context.getResources().getString(R.string.add_equipment), Toast.LENGTH_SHORT).show();
                    } else {
                        Toast.makeText(context.getApplicationContext(), context.getResources().getString(R.string.exist_equipment), Toast.LENGTH_SHORT).show();
                    }
                }
                break;

            default:
                break;
        }

    }

    /**
     * Asks the user to confirm a switch stored by code 0. Yes posts code 1 so the switch runs
     * through the handler.
     */
    private void showBondedDialog() {

        new AlertDialog.Builder(context).setIcon(android.R.drawable.ic_dialog_alert).setTitle(R.string.popup_title).setMessage(R.string.change_message).setPositiveButton(R.string.popup_yes, new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                handler.sendEmptyMessage(1);
            }
        }).setNegativeButton(R.string.popup_no, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // The tap already moved the selection; refusing the switch puts it back.
                adapter.setCurrentPosition(lastPosition);
                adapter.notifyDataSetChanged();
                myApp.setCurrentDeviceId(lastDeviceId);
            }
        }).show();

    }

    /**
     * position indexes the field list. Because AlertDialog buttons dismiss the dialog, a failed
     * check still closes it, and the user has to reopen it to try again.
     */
    private void showPasswordDialog(final int position, final int id) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        LayoutInflater factory = LayoutInflater.from(context);

        // A missing security question only shows a warning; the dialog still opens.
        if (!myApp.isHasQuestion()) {
            Toast.makeText(context, context.getResources().getString(R.string.without_quesion), Toast.LENGTH_SHORT).show();
        }

        final View textEntryView = factory.inflate(R.layout.modify_password_dialog, null);
        builder.setTitle(getResources().getString(R.string.modify_equipment_pwd));
        builder.setView(textEntryView);
        builder.setPositiveButton(getResources().getString(R.string.save), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                InputMethodManager imm = (InputMethodManager) context.getSystemService(
                        Context.INPUT_METHOD_SERVICE);
                // The keyboard is shown and then hidden through the dialog view's window token, so
                // it is closed before the fields are read.
                imm.showSoftInput(textEntryView, InputMethodManager.SHOW_FORCED);
                imm.hideSoftInputFromWindow(textEntryView.getWindowToken(), 0);
                EditText et_old = (EditText) textEntryView.findViewById(R.id.et_old);
                EditText et_new = (EditText) textEntryView.findViewById(R.id.et_new);
                EditText et_again = (EditText) textEntryView.findViewById(R.id.et_again);
                // A field shorter than 6 characters fails first. After that the checks run in
                // order and the first failure shows its toast; for example old "123456", new
                // "abcdef" and again "abcdeg" pass the length check and stop at the mismatch
                // toast.
                boolean isError = false;
                isError |= et_new.getText().toString().length() < 6;
                isError |= et_old.getText().toString().length() < 6;
                isError |= et_again.getText().toString().length() < 6;


                if (isError) {
                    Toast.makeText(context, getResources().getString(R.string.password_short), Toast.LENGTH_SHORT).show();
                }
                else if (et_old.getText().toString().trim().equals("")) {
                    Toast.makeText(context, context.getResources().getString(R.string.null_old_pwd), Toast.LENGTH_SHORT).show();
                } else if (et_new.getText().toString().trim().equals("")) {
                    Toast.makeText(context, context.getResources().getString(R.string.null_new_pwd), Toast.LENGTH_SHORT).show();
                } else if (et_again.getText().toString().trim().equals("")) {
                    Toast.makeText(context, context.getResources().getString(R.string.null_new_pwd2), Toast.LENGTH_SHORT).show();
                } else if (!et_new.getText().toString().trim().equals(et_again.getText().toString().trim())) {
                    Toast.makeText(context, context.getResources().getString(R.string.null_compare_pwd), Toast.LENGTH_SHORT).show();
                } else if (!et_old.getText().toString().trim().equals(list.get(position).getPwd())) {
                    Toast.makeText(context, context.getResources().getString(R.string.change_pwd_false), Toast.LENGTH_SHORT).show();
                } else {
                    // Command type 1 sends the new password to the device before the local record
                    // and, for the current lock, the current password are updated.
                    myApp.chooseSendMsg(1, et_new.getText().toString().trim());
                    // The list is fetched again and the same position is used on it, so the row
                    // order is assumed unchanged since the dialog opened.
                    list = myApp.getLuggageList();
                    BluetoothDeviceMsg msg = list.get(position);
                    msg.setPwd(et_new.getText().toString().trim());
                    myApp.modifyDevice(msg);
                    adapter.setList(list);
                    adapter.notifyDataSetChanged();
                    if (myApp.getDeviceAddress().equals(msg.getAddress())) {
                        myApp.setDevicePwd(et_new.getText().toString().trim());
                    }

                    SharedPreferences pref = context.getSharedPreferences("bAddress", Context.MODE_PRIVATE);
                    String address = pref.getString("address", "");
                    // The saved selection's password is rewritten only when its address matches
                    // the edited device.
                    if (address.equals(msg.getAddress())) {
                        pref = context.getSharedPreferences("bAddress", Context.MODE_PRIVATE);
                        SharedPreferences.Editor sharedata = pref.edit();
                        devicePwd = et_new.getText().toString().trim();
                        sharedata.putString("pwd", devicePwd);
                        sharedata.commit();
                    }
                    dialog.dismiss();
                }
            }
        });
        builder.setNegativeButton(getResources().getString(R.string.cancel),
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                    }
                });
        builder.show();

    }

    /**
     * Saves the trimmed name to the row, to the database by id, to the saved selection and to the
     * label when they refer to this lock, then sends command 0 with the name. An empty name is
     * accepted.
     */
    private void showModifyDialog(final int position, final int id) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        LayoutInflater factory = LayoutInflater.from(context);
        final View textEntryView = factory.inflate(R.layout.modify_dialog, null);

        builder.setTitle(context.getResources().getString(R.string.modify_equipment_name));
        builder.setView(textEntryView);
        builder.setPositiveButton(context.getResources().getString(R.string.save), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {

                InputMethodManager imm = (InputMethodManager) context
                        .getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.showSoftInput(textEntryView, InputMethodManager.SHOW_FORCED);

                // 强制隐藏键盘
                imm.hideSoftInputFromWindow(textEntryView.getWindowToken(), 0);
                EditText userName = (EditText) textEntryView.findViewById(R.id.et_name);

                // The row object is edited in place, so the list redraws with the new name before
                // the database is updated.
                BluetoothDeviceMsg msg = list.get(position);
                msg.setName(userName.getText().toString().trim());
                adapter.notifyDataSetChanged();
                myApp.modifyDeviceName(id, userName.getText().toString().trim());

                SharedPreferences pref = context.getSharedPreferences("bAddress", Context.MODE_PRIVATE);
                String address = pref.getString("address", "");

                // This also overwrites the pending-switch field deviceName, whichever lock was
                // renamed.
                deviceName = userName.getText().toString().trim();
                // The saved selection and the current name take the new name only when they are
                // this lock.
                if (address.equals(msg.getAddress())) {
                    pref = context.getSharedPreferences("bAddress", Context.MODE_PRIVATE);
                    SharedPreferences.Editor sharedata = pref.edit();
                    sharedata.putString("name", deviceName);
                    sharedata.commit();
                }

                if (myApp.getDeviceAddress().equals(msg.getAddress())) {
                    myApp.setDeviceName(deviceName);
                    name.setText(deviceName);
                }
                // The device is told of the new name only after the local updates are done.
                myApp.chooseSendMsg(0, userName.getText().toString().trim());

            }
        });
        builder.setNegativeButton(context.getResources().getString(R.string.cancel),
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                    }
                });
        builder.show();

    }

    /**
     * On confirmation, removes the record at position with database id id from the database and
     * from the field list.
     */
    private void showDeleteDialog(final int position, final int id) {
        new AlertDialog.Builder(context).setIcon(android.R.drawable.ic_dialog_alert).setTitle(R.string.popup_title).setMessage(R.string.delete_message).setPositiveButton(R.string.popup_yes, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // The address is read before the row is removed, because the removal shifts the
                // indices.
                String address = list.get(position).getAddress();
                if (myApp.getDeviceAddress().equals(address)) {
                    // Code 8 goes through the handler queue, so its disconnect runs after this
                    // click handler returns and after the delete.
                    handler.sendEmptyMessage(8);
                }

                myApp.deleteDevice(id);
                list.remove(position);
                // Keeps the highlight on the same record. Deleting position 1 while 3 is current
                // moves the highlight to 2; deleting the current row leaves the index unchanged,
                // so it now points at the next record.
                if (position < adapter.getCurrentPosition()) {
                    adapter.setCurrentPosition(adapter.getCurrentPosition() - 1);
                }
                adapter.notifyDataSetChanged();
            }
        }).setNegativeButton(R.string.popup_no, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
            }
        }).show();
    }


    /**
     * Updates only the label. On connect it shows the app's current device name; on disconnect it
     * clears the label.
     */
    private final BroadcastReceiver UARTStatusChangeReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if (action.equals("com.nordicsemi.nrfUART.ACTION_GATT_CONNECTED")) {
                name.setText(myApp.getDeviceName());
            }

            if (action.equals("com.nordicsemi.nrfUART.ACTION_GATT_DISCONNECTED")) {
                name.setText("");
            }

        }
    };

    /**
     * Matches only the two GATT connected and disconnected actions that the receiver handles.
     */
    private static IntentFilter makeGattUpdateIntentFilter() {
        final IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("com.nordicsemi.nrfUART.ACTION_GATT_CONNECTED");
        intentFilter.addAction("com.nordicsemi.nrfUART.ACTION_GATT_DISCONNECTED");
        return intentFilter;
    }


    /**
     * Opens a picker from 1 to 30 with the value position selected, padded by format. Each step
     * updates scrollTime.
     */
    private void showDialog(int position) {
        LayoutInflater factory = LayoutInflater.from(context);
        View textEntryView = factory.inflate(R.layout.distance_dialog, null);
        NumberPicker np = (NumberPicker) textEntryView.findViewById(R.id.wv);
        np.setFormatter(this);
        np.setOnValueChangedListener(this);
        np.setOnScrollListener(this);
        np.setMaxValue(30);
        np.setMinValue(1);
        np.setValue(position);

        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle(context.getResources().getString(R.string.alert_distance_text));
        builder.setView(textEntryView);
        builder.setPositiveButton(context.getResources().getString(R.string.save), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                SharedPreferences pref = context.getSharedPreferences("bScroolTime", Context.MODE_PRIVATE);
                SharedPreferences.Editor sharedata = pref.edit();
                // Saves scrollTime, which changes only through onValueChange. If the picker is
                // never moved, the value saved is the one loaded in onCreateView, not the position
                // shown. Command 4 then sends it as text, for example "17".
                sharedata.putInt("num", scrollTime);
                sharedata.commit();
                myApp.chooseSendMsg(4, String.valueOf(scrollTime));


            }
        });
        builder.setNegativeButton(
                context.getResources().getString(R.string.cancel),
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                    }
                });
        builder.show();
    }

    /**
     * Pads values below 10 with a leading zero for the number picker.
     */
    @Override
    public String format(int value) {
        // 7 gives "07", while 10 and above are returned unchanged.
        String tmpStr = String.valueOf(value);
        if (value < 10) {
            tmpStr = "0" + tmpStr;
        }
        return tmpStr;
    }

    /**
     * Scroll states are ignored; only value changes matter.
     */
    @Override
    public void onScrollStateChange(NumberPicker view, int scrollState) {

    }

    @Override
    public void onValueChange(NumberPicker picker, int oldVal, int newVal) {
        // Runs on every picker step, so scrollTime follows the last value shown even if the dialog
        // is later cancelled.
        scrollTime = newVal;

    }
}
