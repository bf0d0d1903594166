/*
 * Binds two switches and two tappable rows to app settings. Each switch mirrors a boolean stored
 * under "result" in its own preferences file: "shakeCheck" or "notificationCheck". A missing value
 * counts as true. onCreate restores both switches from storage, and every later toggle writes the
 * new state straight back. The two rows open two different password dialogs, each built from its
 * own layout.
 */
package com.taldarix;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.CompoundButton;
import android.widget.CompoundButton.OnCheckedChangeListener;
import android.widget.RelativeLayout;
import android.widget.Switch;

import com.taldarix.dialog.PwdDialog;
import com.taldarix.dialog.PwdDialog2;

public class SettingActivity extends Activity implements OnCheckedChangeListener, OnClickListener {
    private Switch switch_notification;
    private Switch switch_shake;
    /**
     * Tappable rows: r21 opens PwdDialog and r22 opens PwdDialog2.
     */
    private RelativeLayout r21, r22;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.setting_activity);
        switch_notification = (Switch) findViewById(R.id.switch_notification);
        switch_notification.setOnCheckedChangeListener(this);
        switch_shake = (Switch) findViewById(R.id.switch_shake);
        switch_shake.setOnCheckedChangeListener(this);
        r21 = (RelativeLayout) findViewById(R.id.r21);
        r21.setOnClickListener(this);
        r22 = (RelativeLayout) findViewById(R.id.r22);
        r22.setOnClickListener(this);
        //初始化震动的开关状态
        SharedPreferences share = SettingActivity.this.getSharedPreferences("shakeCheck", Context.MODE_PRIVATE);
        // A missing value reads as true, so shaking starts enabled until the user turns it off.
        boolean shakeResult = share.getBoolean("result", true);
        // Listeners are attached before this call, so restoring the state can fire
        // onCheckedChanged. That handler just writes back the value just read.
        switch_shake.setChecked(shakeResult);
        //初始化通知栏显示的开关状态
        share = SettingActivity.this.getSharedPreferences("notificationCheck", Context.MODE_PRIVATE);
        boolean notificationResult = share.getBoolean("result", true);
        // Notification display also defaults to on when nothing has been stored.
        switch_notification.setChecked(notificationResult);
    }

    /**
     * Persists the new state of whichever switch changed. Each branch writes isChecked under
     * "result" in that switch's file, with commit writing synchronously. Buttons with other ids
     * are ignored.
     */
    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        SharedPreferences share;
        switch (buttonView.getId()) {
            case R.id.switch_shake:
                // Both branches write the same key. They differ only in storing true or false,
                // which always matches isChecked.
                if (isChecked) {
                    share = SettingActivity.this.getSharedPreferences("shakeCheck", Context.MODE_PRIVATE);
                    Editor sharedata = share.edit();
                    sharedata.putBoolean("result", true);
                    sharedata.commit();
                } else {
                    share = SettingActivity.this.getSharedPreferences("shakeCheck", Context.MODE_PRIVATE);
                    Editor sharedata = share.edit();
                    sharedata.putBoolean("result", false);
                    sharedata.commit();
                }
                break;
            case R.id.switch_notification:
                if (isChecked) {
                    share = SettingActivity.this.getSharedPreferences("notificationCheck", Context.MODE_PRIVATE);
                    Editor sharedata = share.edit();
                    sharedata.putBoolean("result", true);
                    sharedata.commit();
                } else {
                    share = SettingActivity.this.getSharedPreferences("notificationCheck", Context.MODE_PRIVATE);
                    Editor sharedata = share.edit();
                    sharedata.putBoolean("result", false);
                    sharedata.commit();
                }
                break;
        }
    }

    /**
     * Index 0 opens PwdDialog with dialog_pwd_layout, and 1 opens PwdDialog2 with
     * dialog_pwd_layout2. Both use the R.style.dialog theme. Any other index shows nothing.
     */
    public void showPinDialog(int index) {

        switch (index) {
            case 0:
                // The layout is inflated without a parent, and the view is then handed to the
                // dialog's constructor.
                View layout = ((LayoutInflater) SettingActivity.this.getApplicationContext()
                        .getSystemService(Context.LAYOUT_INFLATER_SERVICE))
                        .inflate(R.layout.dialog_pwd_layout, null);
                // The dialog is created and shown on every tap. Nothing here keeps a reference to
                // it afterwards.
                PwdDialog dialog = new PwdDialog(this, 0, 0, layout,
                        R.style.dialog);
                dialog.show();
                break;
            case 1:
                View layout2 = ((LayoutInflater) SettingActivity.this.getApplicationContext()
                        .getSystemService(Context.LAYOUT_INFLATER_SERVICE))
                        .inflate(R.layout.dialog_pwd_layout2, null);
                PwdDialog2 dialog2 = new PwdDialog2(this, 0, 0, layout2,
                        R.style.dialog);
                dialog2.show();
                break;
        }

    }

    /**
     * Routes row taps by view id to showPinDialog: r21 gives 0 and r22 gives 1.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.r21:
                showPinDialog(0);
                break;
            case R.id.r22:
                showPinDialog(1);
                break;
        }
    }
}
