/*
 * A test screen that polls a device through MyApplication and shows what comes back. While the
 * activity is alive, a Timer sends commands 13 and 11 (with the device password) every 2 seconds.
 * A local broadcast receiver decodes the replies. A "test_response" carries a JSON SendPack whose
 * byte content gives lock state, voltage, charging flag and run count. A "receive_base_msg"
 * carries a JSON StatusMsg with the battery level. A number-picker dialog sends command 4 with a
 * value from 1 to 40, and a confirm dialog sends command 14. onCreate registers the receiver and
 * starts the timer; onDestroy undoes both.
 */
package com.taldarix;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.NumberPicker;
import android.widget.NumberPicker.Formatter;
import android.widget.NumberPicker.OnValueChangeListener;
import android.widget.TextView;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.taldarix.entity.SendPack;
import com.taldarix.entity.StatusMsg;
import com.taldarix.util.Const;

import java.util.Timer;
import java.util.TimerTask;

public class TestActivity extends Activity implements OnClickListener, OnValueChangeListener, Formatter ,Const{
    private MyApplication myApp;
    private Button btn_time1;
    private Button btn_reset;
    /**
     * Last value chosen on the picker, from 1 to 40, in tenths of a second. It starts at 1, which
     * is also where the picker opens the first time.
     */
    private int scroll_time1 = 1;
    private Timer timer;
    private TextView tv_time, tv_battery, tv_times, tv_voltage, tv_lock, tv_usb;
    private Gson gson;
    //test单独处理
    private final BroadcastReceiver UARTStatusChangeReceiver = new BroadcastReceiver() {
        // Called on the main thread by LocalBroadcastManager, so the TextViews can be updated
        // directly. Only the two actions in makeGattUpdateIntentFilter arrive here.
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (action.equals("com.taldarix.bluetooth.test_response")) {
                String response = intent.getExtras().getString("response_text_key");
                Gson gson = new Gson();
                SendPack spk = gson.fromJson(response, new TypeToken<SendPack>() {
                }.getType());
                byte[] buf = spk.getContent();
                // Byte offsets in the content: [2] lock state, [3..4] voltage, [5] skipped, [6]
                // charging flag, [7] skipped, [8..11] run count. The content must hold at least 12
                // bytes.
                int index = 2;
                // Values 1, 2 and 3 select the three lock-state labels. Any other value leaves the
                // previous text in place.
                if (buf[index] == 1) {
                    tv_lock.setText("锁状态：开");
                } else if (buf[index] == 2) {
                    tv_lock.setText("锁状态：停顿");
                } else if (buf[index] == 3) {
                    tv_lock.setText("锁状态：关");
                }
                index = index + 1;
                byte[] tmpBuf = new byte[2];
                // Two big-endian bytes at offsets 3 and 4. For example, 0x01 0x2C gives 300.
                System.arraycopy(buf, index, tmpBuf, 0, 2);
                long value = bytes2LongH(tmpBuf);
                tv_voltage.setText("电压：" + value + "V");
                index = index + 2;
                // index moves past the two voltage bytes to 5, then past offset 5 to 6.
                index = index + 1;
                // The charging label is chosen when the byte at offset 6 is 0; any other value
                // selects the other label.
                tv_usb.setText("是否充电：" + ((buf[index] == 0) ? "是" : "否"));
                // Skips offsets 6 and 7 so the run count is read from offset 8.
                index = index + 2;
                tmpBuf = new byte[4];
                // Four big-endian bytes at offsets 8 to 11, unsigned, so any value up to
                // 4294967295 is shown without sign.
                System.arraycopy(buf, index, tmpBuf, 0, 4);
                value = bytes2LongH(tmpBuf);
                tv_times.setText("运转次数：" + value);
            }
            // Uses the gson field, which is set in onCreate before the receiver is registered.
            if (action.equals("com.taldarix.bluetooth.receive_base_msg")) {
                String response = intent.getExtras().getString("response_text_key");
                StatusMsg msg = gson.fromJson(response, new TypeToken<StatusMsg>() {
                }.getType());
                int percent = msg.getBattery();
                tv_battery.setText("电量：" + percent);
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.test);
        myApp = (MyApplication) getApplicationContext();
        btn_time1 = (Button) findViewById(R.id.btn_time1);
        btn_time1.setOnClickListener(this);
        btn_reset = (Button) findViewById(R.id.btn_reset);
        btn_reset.setOnClickListener(this);
        gson = new Gson();
        tv_time = (TextView) findViewById(R.id.tv_time);
        tv_battery = (TextView) findViewById(R.id.tv_battery);
        tv_times = (TextView) findViewById(R.id.tv_times);
        tv_voltage = (TextView) findViewById(R.id.tv_voltage);
        tv_lock = (TextView) findViewById(R.id.tv_lock);
        tv_usb = (TextView) findViewById(R.id.tv_usb);
        // Registered through LocalBroadcastManager, so only broadcasts sent inside this app's
        // process reach the receiver.
        LocalBroadcastManager.getInstance(this).registerReceiver(UARTStatusChangeReceiver, makeGattUpdateIntentFilter());
        startTimer();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        LocalBroadcastManager.getInstance(this).unregisterReceiver(UARTStatusChangeReceiver);
        // Stops the polling. Without it, the timer thread would keep sending commands after the
        // screen is gone.
        timer.cancel();
    }

    /**
     * Runs on the Timer's own background thread, not the UI thread: first run immediately, then
     * every 2000 ms. Each run sends command 13 and then command 11 with the device password.
     */
    private void startTimer() {
        timer = new Timer();
        timer.schedule(new TimerTask() {
            @Override
            public void run() {
                myApp.chooseSendMsg(13);
                myApp.chooseSendMsg(11,myApp.getDevicePwd());
            }
        }, 0, 2000);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_reset:
                showResetDialog();
                break;
            case R.id.btn_time1:
                showChangeValueDialog(scroll_time1);
                break;
        }
    }

    private void showChangeValueDialog(int position) {
        View textEntryView = LayoutInflater.from(TestActivity.this)
                .inflate(R.layout.distance_dialog, null);
        NumberPicker np = (NumberPicker) textEntryView.findViewById(R.id.wv);
        np.setFormatter(this);
        np.setOnValueChangedListener(this);
        // Range 1 to 40. With the tenths display in onValueChange, that covers 0.1 to 4.0 seconds.
        np.setMaxValue(40);
        np.setMinValue(1);

        // The picker opens at the last chosen value, so reopening the dialog shows the previous
        // choice.
        np.setValue(position);

        AlertDialog.Builder builder = new AlertDialog.Builder(
                TestActivity.this);
        builder.setTitle(getResources().getString(R.string.alert_distance_text));
        builder.setView(textEntryView);
        builder.setPositiveButton(getResources().getString(R.string.save),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int whichButton) {
                        // Sends whatever scroll_time1 last held. If the wheel was not moved, that
                        // is the previous value, or 1 at first, as the picker shows.
                        myApp.chooseSendMsg(4, String.valueOf(scroll_time1));
                    }
                });
        // Cancel sends nothing. But scroll_time1 and tv_time were already updated while the wheel
        // turned, so the next opening starts from that value.
        builder.setNegativeButton(getResources().getString(R.string.cancel),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog,
                                        int whichButton) {
                    }
                });
        builder.show();
    }

    @Override
    public void onValueChange(NumberPicker picker, int oldVal, int newVal) {
        // Stores the value as the wheel moves, before the dialog is confirmed.
        this.scroll_time1 = newVal;
        // Divides by 10.0 to show seconds. For example, 15 is shown as 1.5.
        tv_time.setText("正反转时间：" + scroll_time1 / 10.0 + "秒");
    }

    /**
     * Pads single digits to two characters for the picker: 5 is shown as "05" and 12 stays "12".
     */
    @Override
    public String format(int value) {
        String tmpStr = String.valueOf(value);
        if (value < 10) {
            tmpStr = "0" + tmpStr;
        }
        return tmpStr;
    }

    private IntentFilter makeGattUpdateIntentFilter() {
        final IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("com.taldarix.bluetooth.test_response");
        intentFilter.addAction("com.taldarix.bluetooth.receive_base_msg");
        return intentFilter;
    }

    /**
     * Reads the array as an unsigned big-endian number. For example, {0x01, 0xF4} gives (1 << 8) |
     * 244 = 500. Up to 8 bytes fit in a long, and an empty array gives 0.
     */
    public long bytes2LongH(byte[] byteNum) {
        long num = 0;
        for (int ix = 0; ix < byteNum.length; ++ix) {
            // Shifts the earlier bytes up one byte to make room for the next one.
            num <<= 8;
            // The 0xff mask stops sign extension. Without it, 0xF4 would become -12 and set every
            // high bit when ORed in.
            long tl = byteNum[ix] & 0xff;
            num |= tl;
        }
        return num;
    }

    private void showResetDialog() {
        // Asks for confirmation before sending command 14. Choosing no only closes the dialog.
        new AlertDialog.Builder(TestActivity.this)
                .setIcon(android.R.drawable.ic_dialog_alert)
                .setTitle(R.string.popup_title)
                .setMessage(R.string.popup_message_conn)
                .setPositiveButton(R.string.popup_yes,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog,
                                                int which) {
                                myApp.chooseSendMsg(14);
                            }
                        })
                .setNegativeButton(R.string.popup_no,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog,
                                                int which) {

                            }
                        }).show();
    }
}
