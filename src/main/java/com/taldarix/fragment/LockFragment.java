/*
 * Lets the user lock or unlock a connected device by tapping an icon, and switch between two
 * automatic modes, approach unlock and shake unlock, which exclude each other. Each mode is stored
 * as a boolean under "content" in its own SharedPreferences file ("bApproachOpen" or "bShake") and
 * copied into the application object. Turning one mode on turns the other off in storage, in the
 * application and on the other switch. A tap on the icon clears both modes, sends an open or close
 * request through the application and shows a short tip dialog. A local broadcast receiver, live
 * from onCreateView to onDestroyView, keeps the name label and icon in step with connection events
 * and status messages.
 */
package com.taldarix.fragment;

import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.drawable.Drawable;
import android.hardware.SensorManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Vibrator;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.content.LocalBroadcastManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.taldarix.MyApplication;
import com.taldarix.R;
import com.taldarix.entity.StatusMsg;
import com.taldarix.ui.MySlipSwitch;
import com.taldarix.util.Const;

/**
 * 手动开锁
 */
public class LockFragment extends Fragment implements View.OnClickListener,Const{

    private MyApplication myApp;
    private Drawable lock_drawable;
    private MySlipSwitch switch_approach,switch_shake;
    private ImageView iv_lock;
    private TextView name;
    private ProgressDialog dialog;
    private Context context;
    private boolean isConn = false;
    private SensorManager sensorManager;//加速度传感器
    /**手机震动*/
    private Vibrator vibrator;
    private boolean isShowDialog = false;
    private Gson gson;
    private boolean isLockShake = false;//是否开启震动开锁
    private boolean shake_tips = true;
    /**开锁状态，true为锁 false为开*/
    private static boolean lockUnlock = true;
    /**蓝牙接近自动开锁*/
    private static boolean autoOpen ;
    private static boolean autoOpenMark = false;
    private int sensitivityLevel;//感应灵敏度
    /**手机震动开锁,判断手机震动开关*/
    private static boolean shakeOpen;
    private static boolean shakeOpen1;
    static int[] rssiBuf_autoLock = new int[5];// RSSI缓存
    static int divCnt = 0;
    static int index = 0;
    static int autoLockCnt = 0;
    /**
     * A message with what 0 replays a tap on the lock icon, so a sender goes through the whole
     * onClick path, including clearing both automatic modes. A Handler built with no looper
     * argument binds to the looper of the thread that constructs the fragment.
     */
    private Handler handler = new Handler(){
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what){
                case 0:
                    iv_lock.performClick();
                    break;
            }
        }
    };

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // Inflated with a null parent and not attached; the framework attaches the returned view
        // to the container.
        View view = inflater.inflate(R.layout.new_lock_fragment,null,false);
        context = view.getContext();
        // The application object is the shared hub here: it reports connection state and device
        // name, receives both mode flags and carries out open and close requests.
        myApp = (MyApplication) context.getApplicationContext();
        gson = new Gson();
        // The receiver stays registered until onDestroyView. The name label and lock icon are
        // updated from broadcasts for that whole span.
        LocalBroadcastManager.getInstance(context).registerReceiver(UARTStatusChangeReceiver, makeGattUpdateIntentFilter());
        iv_lock = (ImageView) view.findViewById(R.id.iv_lock);
        iv_lock.setOnClickListener(this);
        dialog = new ProgressDialog(context);
        name = (TextView) view.findViewById(R.id.name);
        // When not yet connected the label stays as inflated until the connected broadcast fills
        // it.
        if(myApp.isConnect()){
            name.setText(myApp.getDeviceName());
        }
        //蓝牙接近开锁开关
        switch_approach = (MySlipSwitch) view.findViewById(R.id.switch_approach);
        switch_approach.setImageResource(R.drawable.switch_on, R.drawable.switch_off,
                R.drawable.switch_item);
        // Turning approach on also forces shake off in its preference file, the static flag, the
        // application and the visible shake switch. Turning it off clears only its own flag and
        // leaves shake as it was. switch_shake is assigned further down in this method, and this
        // listener depends on it being set before it fires.
        switch_approach.setOnSwitchListener(new MySlipSwitch.OnSwitchListener() {
            @Override
            public void onSwitched(boolean isSwitchOn) {
                if(isSwitchOn){
                    // Each preference file holds a single boolean under "content". commit() writes
                    // synchronously, and its result is ignored.
                    SharedPreferences.Editor sharedata = context.getSharedPreferences("bApproachOpen", Context.MODE_PRIVATE).edit();
                    sharedata.putBoolean("content", true);
                    sharedata.commit();
                    myApp.setAutoOpen(true);
                    //打开接近开锁时关闭震动开锁
                    sharedata = context.getSharedPreferences("bShake", Context.MODE_PRIVATE).edit();
                    sharedata.putBoolean("content", false);
                    sharedata.commit();
                    shakeOpen = false;
                    myApp.setShakeOpen(false);
                    switch_shake.setSwitchState(false);
                    // postInvalidate queues a redraw so the forced switch state shows on screen.
                    switch_shake.postInvalidate();
                }else{
                    SharedPreferences.Editor sharedata = context.getSharedPreferences("bApproachOpen", Context.MODE_PRIVATE).edit();
                    sharedata.putBoolean("content", false);
                    sharedata.commit();
                    myApp.setAutoOpen(false);
                }
            }
        });

        //手机震动开锁开关
        switch_shake = (MySlipSwitch) view.findViewById(R.id.switch_shake);
        switch_shake.setImageResource(R.drawable.switch_on, R.drawable.switch_off,
                R.drawable.switch_item);
        // This mirrors the approach listener: switching shake on forces approach off everywhere,
        // and switching it off clears only the shake flag.
        switch_shake.setOnSwitchListener(new MySlipSwitch.OnSwitchListener() {
            @Override
            public void onSwitched(boolean isSwitchOn) {
                if(isSwitchOn){
                    SharedPreferences.Editor sharedata = context.getSharedPreferences("bShake", Context.MODE_PRIVATE).edit();
                    sharedata.putBoolean("content", true);
                    sharedata.commit();
                    shakeOpen = true;
                    myApp.setShakeOpen(true);
                    //关闭蓝牙接近开锁
                    sharedata = context.getSharedPreferences("bApproachOpen", Context.MODE_PRIVATE).edit();
                    sharedata.putBoolean("content", false);
                    sharedata.commit();
                    myApp.setAutoOpen(false);
                    switch_approach.setSwitchState(false);
                    switch_approach.postInvalidate();
                }else{
                    SharedPreferences.Editor sharedata = context.getSharedPreferences("bShake", Context.MODE_PRIVATE).edit();
                    sharedata.putBoolean("content", false);
                    sharedata.commit();
                    shakeOpen = false;
                    myApp.setShakeOpen(false);
                }
            }
        });

        // Saved state is restored with a default of false, so on a first launch, with no file or
        // key, both modes start off. Both flags are pushed to the application each time the view
        // is created, so the application matches storage afterwards.
        autoOpen = context.getSharedPreferences("bApproachOpen", Context.MODE_PRIVATE).getBoolean("content", false);
        if(autoOpen){
            myApp.setAutoOpen(true);
            switch_approach.setSwitchState(true);
        }else{
            myApp.setAutoOpen(false);
            switch_approach.setSwitchState(false);
        }

        shakeOpen = context.getSharedPreferences("bShake", Context.MODE_PRIVATE).getBoolean("content", false);
        if(shakeOpen){
            switch_shake.setSwitchState(true);
            myApp.setShakeOpen(true);
        }else{
            switch_shake.setSwitchState(false);
            myApp.setShakeOpen(false);
        }
        //传感器服务
        sensorManager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
        vibrator = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
        return view;
    }


    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    /**
     * A manual tap first turns off both automatic modes in the switches, storage and application.
     * The static lockUnlock then picks the direction and is flipped at once, before the device
     * answers. For example, after a status 1 broadcast it is true, so a tap shows the unlocking
     * tip, sets it to false and calls openLock(true). A second tap before any new broadcast calls
     * openLock(false). Because the field is static, it outlives each view and is shared by all
     * instances.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()){
            case R.id.iv_lock:
                //点击锁时，关闭震动开锁和接近开锁开关
                switch_shake.setSwitchState(false);
                SharedPreferences.Editor sharedata = context.getSharedPreferences("bShake", Context.MODE_PRIVATE).edit();
                sharedata.putBoolean("content", false);
                sharedata.commit();
                switch_shake.postInvalidate();
                myApp.setShakeOpen(false);


                switch_approach.setSwitchState(false);
                sharedata = context.getSharedPreferences("bApproachOpen", Context.MODE_PRIVATE).edit();
                sharedata.putBoolean("content", false);
                sharedata.commit();
                switch_approach.postInvalidate();
                myApp.setAutoOpen(false);
                if(lockUnlock){
                    showLockTip(getResources().getString(R.string.unlocking_tip));
                    lockUnlock = false;
                    myApp.openLock(true);
                }else{
                    showLockTip(getResources().getString(R.string.locking_tip));
                    lockUnlock = true;
                    myApp.openLock(false);
                }
                break;
        }
    }
    /**
     * 显示开关锁提示，1.5秒后自动关闭
     * @param tips
     */
    private void showLockTip(String tips){
        // Under the Vibrator API the pattern waits 100 ms and then vibrates for 400 ms, and -1
        // means the pattern is not repeated.
        if(myApp.isShakeTip()){//震动提醒开启
            long[] pattern = { 100, 400};
            vibrator.vibrate(pattern, -1);
        }

        // Each call builds a new cancelable dialog, so the user can also close it before the timer
        // runs.
        dialog = new ProgressDialog(context);
        dialog.setCancelable(true);
        dialog.setIndeterminate(false);
        dialog.setMessage(tips);
        dialog.show();
        // The handler runs this on its own looper 1500 ms later. The runnable reads the dialog
        // field at that moment.
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if(dialog!=null){
                    dialog.dismiss();
                }
            }
        },1500);
    }

    /**
     * 监听连接状态及收到的数据
     */
    private final BroadcastReceiver UARTStatusChangeReceiver = new BroadcastReceiver() {
        // Actions are compared by calling equals on the received action, so it must be non-null.
        // For the status action, the JSON in the "response_text_key" extra is parsed into
        // StatusMsg. Statuses 0 and 3 mark the lock as open (lockUnlock false, unlock image), and
        // statuses 1 and 2 mark it as locked. Any other status leaves the state alone. The result
        // decides which direction the next tap takes.
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (action.equals("com.nordicsemi.nrfUART.ACTION_GATT_CONNECTED")) {
                isConn = true;
                name.setText(myApp.getDeviceName());
            }
            if (action.equals("com.nordicsemi.nrfUART.ACTION_GATT_DISCONNECTED")) {
                isConn = false;
                name.setText("");
            }
            if (action.equals("com.taldarix.bluetooth.receive_base_msg")) {
                // 基础消息接收
                Bundle bundle = intent.getExtras();
                String response = bundle.getString("response_text_key");
                // The TypeToken for a non-generic class gives the same type as StatusMsg.class.
                StatusMsg msg = gson.fromJson(response,new TypeToken<StatusMsg>(){}.getType());
                msg.getMsg();
                switch (msg.getStatus()){
                    case 0:
                        //开锁状态
                        lockUnlock = false;
                        iv_lock.setBackground(getResources().getDrawable(R.drawable.btn_unlock_selector));
                        iv_lock.postInvalidate();
                        break;

                    case 1:
                        //关锁状态
                        lockUnlock = true;
                        iv_lock.setBackground(getResources().getDrawable(R.drawable.btn_lock_selector));
                        break;

                    case 2:
                        //上锁成功
                        lockUnlock = true;
                        iv_lock.setBackground(getResources().getDrawable(R.drawable.btn_lock_selector));
                        iv_lock.postInvalidate();
                        break;
                    case 3:
                        //开锁成功
                        lockUnlock = false;
                        iv_lock.setBackground(getResources().getDrawable(R.drawable.btn_unlock_selector));
                        break;

                    default:
                        break;
                }
                iv_lock.postInvalidate();
            }
        }
    };

    /**
     * Exactly the three actions that onReceive tests for are registered.
     */
    private IntentFilter makeGattUpdateIntentFilter() {
        final IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("com.nordicsemi.nrfUART.ACTION_GATT_CONNECTED");
        intentFilter.addAction("com.nordicsemi.nrfUART.ACTION_GATT_DISCONNECTED");
        intentFilter.addAction("com.taldarix.bluetooth.receive_base_msg");
        return intentFilter;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Any exception while unregistering is printed and swallowed, so teardown of the view goes
        // on.
        try {
            LocalBroadcastManager.getInstance(context).unregisterReceiver(UARTStatusChangeReceiver);
        } catch (Exception ignore) {
            ignore.printStackTrace();
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        // The drawable is reloaded from resources on each start.
        lock_drawable = getResources().getDrawable(R.drawable.btn_lock_selector);
    }
}
