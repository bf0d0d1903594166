/*
 * Shows eight help buttons, each opening an alert dialog whose title and body come from string
 * resources picked by button number, plus the connected device's name. A local broadcast receiver,
 * registered in onCreateView and removed in onDestroyView, sets the name on connect and clears it
 * on disconnect. On connect it also calls chooseSendMsg(11, device password) on the application.
 * onResume makes the same call, so it runs both when the fragment comes back to the foreground and
 * when a connection is made while the fragment is visible. Exceptions from that call are printed
 * and ignored.
 */
package com.taldarix.fragment;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.content.LocalBroadcastManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.taldarix.MyApplication;
import com.taldarix.R;
import com.taldarix.util.Const;

public class ManualFragment extends Fragment implements Const,View.OnClickListener{

    private MyApplication myApp;
    private Button btn1,btn2,btn3,btn4,btn5,btn6,btn7,btn8;
    private TextView name;
    private Context context;
    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // Inflated with a null parent and not attached; the framework attaches the returned view.
        View view = inflater.inflate(R.layout.new_manual_fragment,null,false);
        context = view.getContext();
        myApp = (MyApplication) context.getApplicationContext();
        // This registration is paired with the unregister in onDestroyView.
        LocalBroadcastManager.getInstance(context).registerReceiver(UARTStatusChangeReceiver, makeGattUpdateIntentFilter());
        // Every button shares this fragment as its listener, and onClick tells them apart by view
        // id.
        btn1 = (Button) view.findViewById(R.id.btn1);
        btn1.setOnClickListener(this);
        btn2 = (Button) view.findViewById(R.id.btn2);
        btn2.setOnClickListener(this);
        btn3 = (Button) view.findViewById(R.id.btn3);
        btn3.setOnClickListener(this);
        btn4 = (Button) view.findViewById(R.id.btn4);
        btn4.setOnClickListener(this);
        btn5 = (Button) view.findViewById(R.id.btn5);
        btn5.setOnClickListener(this);
        btn6 = (Button) view.findViewById(R.id.btn6);
        btn6.setOnClickListener(this);
        btn7 = (Button) view.findViewById(R.id.btn7);
        btn7.setOnClickListener(this);
        btn8 = (Button) view.findViewById(R.id.btn8);
        btn8.setOnClickListener(this);

        name = (TextView) view.findViewById(R.id.name);
        // When not yet connected, the label waits for the connected broadcast.
        if(myApp.isConnect()){
            name.setText(myApp.getDeviceName());
        }
        return view;
    }

    private final BroadcastReceiver UARTStatusChangeReceiver = new BroadcastReceiver() {
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (action.equals("com.nordicsemi.nrfUART.ACTION_GATT_CONNECTED")) {
                name.setText(myApp.getDeviceName());
                try {
                    // Passes message code 11 with the stored device password. Any exception is
                    // printed, so the receiver still returns normally.
                    myApp.chooseSendMsg(11,myApp.getDevicePwd());
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            if (action.equals("com.nordicsemi.nrfUART.ACTION_GATT_DISCONNECTED")) {
                name.setText("");
            }
        }
    };

    /**
     * Only connect and disconnect are registered, so status messages never reach this receiver.
     */
    private IntentFilter makeGattUpdateIntentFilter() {
        final IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("com.nordicsemi.nrfUART.ACTION_GATT_CONNECTED");
        intentFilter.addAction("com.nordicsemi.nrfUART.ACTION_GATT_DISCONNECTED");
        return intentFilter;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // An exception while unregistering is printed and swallowed so teardown continues.
        try {
            LocalBroadcastManager.getInstance(context).unregisterReceiver(UARTStatusChangeReceiver);
        } catch (Exception ignore) {
            ignore.printStackTrace();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        try {
            // This repeats the call made on connect, so each return to the foreground sends it
            // again.
            myApp.chooseSendMsg(11,myApp.getDevicePwd());

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onClick(View v) {
        // Maps each button id to a position from 1 to 8. For example, btn3 calls showDialog(3),
        // which uses R.string.btn3 as the title and btn3_content as the body.
        switch (v.getId()){
            case R.id.btn1:
                showDialog(1);
                break;

            case R.id.btn2:
                showDialog(2);
                break;

            case R.id.btn3:
                showDialog(3);
                break;

            case R.id.btn4:
                showDialog(4);
                break;
            case R.id.btn5:
                showDialog(5);
                break;
            case R.id.btn6:
                showDialog(6);
                break;
            case R.id.btn7:
                showDialog(7);
                break;
            case R.id.btn8:
                showDialog(8);
                break;
        }
    }

    private void showDialog(int position){
        LayoutInflater factory = LayoutInflater.from(context);
        // Inflated with no root, so the dialog owns the view once it is set below.
        final View textEntryView = factory.inflate(R.layout.manual_dialog, null);
        final TextView content = (TextView)textEntryView.findViewById(R.id.tv_content);
        AlertDialog.Builder builder = new AlertDialog.Builder(context);

        // Any position outside 1 to 8 falls through every case, leaving the body as inflated and
        // the dialog without a title.
        switch (position){
            case 1:
                content.setText(textEntryView.getResources().getString(R.string.btn1_content));
                builder.setTitle(context.getResources().getString(R.string.btn1));
                break;
            case 2:
                content.setText(textEntryView.getResources().getString(R.string.btn2_content));
                builder.setTitle(context.getResources().getString(R.string.btn2));
                break;
            case 3:
                content.setText(textEntryView.getResources().getString(R.string.btn3_content));
                builder.setTitle(context.getResources().getString(R.string.btn3));
                break;
            case 4:
                content.setText(textEntryView.getResources().getString(R.string.btn4_content));
                builder.setTitle(context.getResources().getString(R.string.btn4));
                break;
            case 5:
                content.setText(textEntryView.getResources().getString(R.string.btn5_content));
                builder.setTitle(context.getResources().getString(R.string.btn5));
                break;
            case 6:
                content.setText(textEntryView.getResources().getString(R.string.btn6_content));
                builder.setTitle(context.getResources().getString(R.string.btn6));
                break;
            case 7:
                content.setText(textEntryView.getResources().getString(R.string.btn7_content));
                builder.setTitle(context.getResources().getString(R.string.btn7));
                break;
            case 8:
                content.setText(textEntryView.getResources().getString(R.string.btn8_content));
                builder.setTitle(context.getResources().getString(R.string.btn8));
                break;

        }

        builder.setView(textEntryView);
        /* 确定按钮的监听 */
        builder.setPositiveButton(context.getResources().getString(R.string.enter),
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog,
                                        int whichButton) {
                        dialog.dismiss();
                    }
                });
        builder.show();
    }

    /**
     * handleMessage just calls the base class, so every message is handled by the default Handler
     * behaviour.
     */
    private Handler handler = new Handler(){
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
        }
    };
}
