/*
 * Lets the user choose three security questions and answers and sends them to the connected
 * hardware through the application object. On creation it registers a local broadcast receiver and
 * then starts a timer that passes request code 9 to the application, repeating until a
 * get_question_num broadcast arrives with the three stored question codes. The receiver then stops
 * the timer, keeps the codes in num and shows the matching texts. Tapping a question row opens a
 * QuestionDialog whose pick comes back through handler, which updates the label and num. Save
 * sends code 7 with answers and codes. Reset sends code 8 with answers after confirmation. A
 * set_question_result of 0 closes the screen.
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
import android.os.Handler;
import android.os.Message;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.taldarix.dialog.QuestionDialog;
import com.taldarix.entity.BluetoothDeviceMsg;
import com.taldarix.util.Const;

import java.util.Timer;
import java.util.TimerTask;

/**
 * 找回方式
 *
 */
public class QuestionActivity extends Activity implements View.OnClickListener, Const{

    private EditText et_answer1, et_answer2, et_answer3;
    private RelativeLayout r2, r3, r4;
    private TextView tv_question1, tv_question2, tv_question3;
    private Button btn_save, btn_reset;
    private MyApplication myApp;
    /**
     * Index into the application's luggage list read on save; it is not assigned in this class, so
     * it keeps its default 0.
     */
    private int position;
    /**
     * Question code per slot, indexed 0 to 2; filled by the hardware broadcast, overwritten by
     * dialog picks and sent on save.
     */
    private byte[] num = new byte[3];
    /**
     * Polling timer; set to null once the question codes arrive, so onDestroy skips it.
     */
    private Timer timer;

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.question_activity);
        myApp = (MyApplication) getApplication();
        r2 = (RelativeLayout) findViewById(R.id.r2);
        r2.setOnClickListener(this);
        r3 = (RelativeLayout) findViewById(R.id.r3);
        r3.setOnClickListener(this);
        r4 = (RelativeLayout) findViewById(R.id.r4);
        r4.setOnClickListener(this);

        tv_question1 = (TextView) findViewById(R.id.tv_question1);
        tv_question2 = (TextView) findViewById(R.id.tv_question2);
        tv_question3 = (TextView) findViewById(R.id.tv_question3);
        et_answer1 = (EditText) findViewById(R.id.et_answer1);
        et_answer2 = (EditText) findViewById(R.id.et_answer2);
        et_answer3 = (EditText) findViewById(R.id.et_answer3);

        // Registered before polling starts so the reply to the first request reaches the receiver;
        // unregistered in onDestroy.
        LocalBroadcastManager.getInstance(this).registerReceiver(
                UARTStatusChangeReceiver, makeGattUpdateIntentFilter());
        startGetQuestionTimer();

        btn_save = (Button) findViewById(R.id.btn_save);
        btn_save.setOnClickListener(this);
        btn_reset = (Button) findViewById(R.id.btn_reset);
        btn_reset.setOnClickListener(this);

    }

    /**
     * 从硬件获取密保问题
     */
    private void startGetQuestionTimer(){
        timer = new Timer();
        // First request after 1000 ms, then one every 2000 ms on the timer's own thread, until the
        // receiver or onDestroy cancels it.
        timer.schedule(new TimerTask() {
            public void run() {
                myApp.chooseSendMsg(9);
            }
        }, 1000, 2000);
    }

    /**
     * 单击问题，选择相对应的问题选项
     */
    public void onClick(View v) {
        QuestionDialog dialog;
        switch (v.getId()) {
            case R.id.r2:
                // Each row opens the dialog with its slot index, r2 → 0, r3 → 1, r4 → 2, which
                // handler reads back as response_text_key2.
                dialog = new QuestionDialog(QuestionActivity.this,
                        R.style.dialog, 0, handler);
                dialog.show();
                break;
            case R.id.r3:
                dialog = new QuestionDialog(QuestionActivity.this,
                        R.style.dialog, 1, handler);
                dialog.show();
                break;
            case R.id.r4:
                dialog = new QuestionDialog(QuestionActivity.this,
                        R.style.dialog, 2, handler);
                dialog.show();
                break;

            case R.id.btn_save:
                BluetoothDeviceMsg device = myApp.getLuggageList().get(position);
                device.getPwd();

                // Code 7 carries the three answers followed by the three codes as decimal strings,
                // e.g. num {2, 4, 1} becomes "2", "4", "1"; it is sent only when the application
                // reports no existing question.
                if(!myApp.isHasQuestion()){
                myApp.chooseSendMsg(7, et_answer1.getText().toString(), et_answer2.getText()
                .toString(), et_answer3.getText().toString(),
                String.valueOf(num[0]), String.valueOf(num[1]), String.valueOf(num[2]));
                }
                else{
					Toast.makeText(this, getResources().getString(R.string.question_exists), Toast.LENGTH_SHORT).show();
	            }

            	break;

            case R.id.btn_reset:
            	// Nothing is sent until the user confirms in showResetDialog.
            	showResetDialog();
            default:
                break;
        }
    }

    /**
     * Receives a dialog pick: response_text_key holds the question code and response_text_key2 the
     * slot 0 to 2 that selects the label.
     */
    private Handler handler = new Handler() {

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            int which = msg.getData().getInt("response_text_key");
            int p = msg.getData().getInt("response_text_key2");
            TextView tv = null;
            switch (p){
                case 0:
                    tv = tv_question1;
                    break;
                case 1:
                    tv = tv_question2;
                    break;
                case 2:
                    tv = tv_question3;
                    break;
            }
            // Codes 1 to 5 map to q1 to q5; any other code leaves the label as it was.
            switch (which) {
                case 1:
                    tv.setText(getResources().getString(R.string.q1));
                    break;
                case 2:
                    tv.setText(getResources().getString(R.string.q2));
                    break;
                case 3:
                    tv.setText(getResources().getString(R.string.q3));
                    break;
                case 4:
                    tv.setText(getResources().getString(R.string.q4));
                    break;
                case 5:
                    tv.setText(getResources().getString(R.string.q5));
                    break;
            }
            // The code is stored even when no label text matched, so a later save sends exactly
            // what was picked, e.g. code 3 for slot 1 sets num[1] = 3.
            num[p] = (byte) which;
        }

    };

    /**
     * 通过 数值获取相对应的问题
     */
    private int getStringResource(byte q , int question){
        // Code 0 means the slot has no question yet, so the slot's placeholder question1,
        // question2 or question3 is chosen; codes 1 to 5 map to q1 to q5, code 6 also to q5, and
        // any other value returns 0.
        int r = 0;
        switch (q){
            case 0:
                if(question == 0){
                    r=R.string.question1;
                }else if(question == 1){
                    r=R.string.question2;
                }else if(question == 2){
                    r=R.string.question3;
                }
                break;
            case 1:
                r = R.string.q1;
                break;
            case 2:
                r = R.string.q2;
                break;
            case 3:
                r = R.string.q3;
                break;
            case 4:
                r = R.string.q4;
                break;
            case 5:
                r = R.string.q5;
                break;
            case 6:
                r = R.string.q5;
                break;
        }
        return r;
    }

    /**
     * Delivered on the main thread by LocalBroadcastManager, so it can touch the views directly;
     * only the two actions in makeGattUpdateIntentFilter arrive here.
     */
    private final BroadcastReceiver UARTStatusChangeReceiver = new BroadcastReceiver() {
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (action.equals("com.taldarix.bluetooth.get_question_num")) {
                //获取到密保问题
                if(timer != null){
                    // The codes have arrived, so polling stops; the null check covers a second
                    // get_question_num broadcast.
                    timer.cancel();
                    timer = null;
                }
                // One code per slot, e.g. 0, 3, 5 shows the first slot's placeholder, then q3 and
                // q5.
                byte question1 = intent.getExtras().getByte("response_text_key");
                byte question2 = intent.getExtras().getByte("response_text_key2");
                byte question3 = intent.getExtras().getByte("response_text_key3");
                num[0] = question1;
                num[1] = question2;
                num[2] = question3;
                tv_question1.setText(getResources().getString(getStringResource(question1, 0)));
                tv_question2.setText(getResources().getString(getStringResource(question2, 1)));
                tv_question3.setText(getResources().getString(getStringResource(question3, 2)));
            }
            if (action.equals("com.taldarix.bluetooth.set_question_result")) {
                byte result = intent.getExtras().getByte("response_text_key");
                // Result 0 means the hardware accepted the change and the screen closes; any other
                // value keeps it open so the user can try again.
                if (result == 0) {
                    Toast.makeText(
                            getApplicationContext(),
                            getResources().getString(R.string.modify_success),
                            Toast.LENGTH_SHORT).show();

                    finish();
                } else {
                    Toast.makeText(getApplicationContext(),
                            getResources().getString(R.string.modify_false),
                            Toast.LENGTH_SHORT).show();

                }
            }
        }
    };

    /**
     * 密码找回动态滤镜
     */
    private static IntentFilter makeGattUpdateIntentFilter() {
        final IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("com.taldarix.bluetooth.get_question_num");
        intentFilter.addAction("com.taldarix.bluetooth.set_question_result");
        return intentFilter;
    }

    public void checkQuestionAndAnswer(){
        byte current_question1 = num[0];
        byte current_question2 = num[1];
        byte current_question3 = num[2];
        "".equals(et_answer1.getText().toString());
        "".equals(et_answer2.getText().toString());
        "".equals(et_answer3.getText().toString());
    }

    protected void onDestroy() {
        super.onDestroy();
        LocalBroadcastManager.getInstance(this).unregisterReceiver(
                UARTStatusChangeReceiver);
        // timer is already null here if the question codes arrived before the screen closed.
        if(timer != null){
            timer.cancel();
        }
    }

    private void showResetDialog(){
        new AlertDialog.Builder(this)
                .setIcon(android.R.drawable.ic_dialog_alert)
                .setTitle(R.string.question_reset_title)
                .setMessage(R.string.question_reset_content)
                .setPositiveButton(R.string.popup_yes, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        // Code 8 carries only the three answers, no question codes; the negative
                        // button just dismisses the dialog.
                        myApp.chooseSendMsg(8, et_answer1.getText().toString(), et_answer2.getText()
                                .toString(), et_answer3.getText().toString());
                    }
                })
                .setNegativeButton(R.string.popup_no, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                    }
                })
                .show();
    }
}
