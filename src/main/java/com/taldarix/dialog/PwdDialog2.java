/*
 * A dialog for changing the password of the current Bluetooth device, laid out from a view the
 * caller supplies. Confirm runs checkNull, which alerts on the first empty field or on a mismatch
 * between the two new entries. If every check passes, the old and repeat-new values are sent,
 * together with myApp.getDeviceAddress(), to MyApplication.updateDevicePwd. Success closes the
 * dialog and shows a toast. Failure raises a modal alert and leaves the fields in place so the
 * user can retry.
 */
package com.taldarix.dialog;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.taldarix.MyApplication;
import com.taldarix.R;
import com.taldarix.util.BitmapCorner;

/**
 * @description 改变蓝牙设备密码的dialog
 */
public class PwdDialog2 extends Dialog implements android.view.View.OnClickListener {

	private RelativeLayout r1;
	private MyApplication myApp;
	private EditText et_old_pwd, et_new_pwd, et_new_pwd2;
	private Button btn_yes, btn_no;
	private Context context;
	
	/**
	 * w and h are unused; positioning comes only from centering the window.
	 */
	public PwdDialog2(Context context, int w, int h, View layout, int style) {
		
		super(context, style);
		//去除窗口的标题栏。
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		// The given layout must contain r1, btn_no, btn_yes and the three password fields, or the
		// lookups below return null and setting listeners throws.
		setContentView(layout);
		//解决EditText的软键盘上移的问题
		this.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN|WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);
		r1 = (RelativeLayout) findViewById(R.id.r1);
		btn_no = (Button) findViewById(R.id.btn_no);
		btn_no.setOnClickListener(this);
		btn_yes = (Button) findViewById(R.id.btn_yes);
		btn_yes.setOnClickListener(this);
		et_old_pwd = (EditText) findViewById(R.id.et_old_pwd);
		et_new_pwd = (EditText) findViewById(R.id.et_new_pwd);
		et_new_pwd2 = (EditText) findViewById(R.id.et_new_pwd2);
		myApp = (MyApplication) context.getApplicationContext();
		this.context = context;
		
		Resources res = context.getResources();
		Bitmap bitmap = BitmapFactory.decodeResource(res, R.drawable.title);
		
		// The rounded bitmap replaces the original before it becomes r1's background drawable.
		bitmap = BitmapCorner.fillet(1, bitmap, 5);   //圆角半径
        BitmapDrawable drawable  = new BitmapDrawable(res,bitmap);
        r1.setBackground(drawable);
		
		Window window = getWindow();
		WindowManager.LayoutParams params = window.getAttributes();
		params.gravity = Gravity.CENTER;
		window.setAttributes(params);    
       
	}


	@Override
	public void onClick(View v) {
		switch (v.getId()) {
			case R.id.btn_no:
				dismiss();
				break;
			case R.id.btn_yes:
				boolean result = checkNull();
				if(!result) {	
					
					// The device address is read from the application at click time, so the
					// password change targets whichever device the application currently holds.
					// Both passwords are trimmed, and the repeat field equals the new one by this
					// point.
					boolean b = myApp.updateDevicePwd(et_old_pwd.getText().toString().trim(), et_new_pwd2.getText().toString().trim(), myApp.getDeviceAddress());
				
					if(b) {
						
						// Dismiss comes first; the toast uses the application context and does not
						// depend on this window.
						dismiss();
						showToast(context.getResources().getString(R.string.change_pwd_success));
					}else{
						
						showAlertDialog(5);
					}		
				}	
				break;
		}
	}
	
	/**
	 * @description 自定义弹出对话框
	 */
	private void showAlertDialog(int flag) {
		
		AlertDialog.Builder builder;
		
		AlertDialog alert;
				
		// msg stays empty for any flag outside 0–5, which leaves the alert with only a title.
		// checkNull passes 0–3 and a failed update passes 5; nothing here passes 4.
		String msg = "";
		
		switch (flag) {
			case 0: msg = context.getResources().getString(R.string.null_old_pwd);
					break;
				
			case 1: msg = context.getResources().getString(R.string.null_new_pwd);
					break;
				
			case 2: msg = context.getResources().getString(R.string.null_new_pwd2);
					break;
				
			case 3: msg = context.getResources().getString(R.string.null_compare_pwd);
					break;
					
			case 4: msg = context.getResources().getString(R.string.null_answer_pwd);
					break;
				
			case 5: msg = context.getResources().getString(R.string.change_pwd_false);
					break;
					
		}
		
		builder = new AlertDialog.Builder(context);
		builder.setIcon(android.R.drawable.ic_dialog_alert)
				
				.setTitle(R.string.popup_title)
				
				.setMessage(msg)
				
				.setCancelable(false)
				
				.setPositiveButton(context.getResources().getString(R.string.enter), new DialogInterface.OnClickListener() {
					
					@Override
					public void onClick(DialogInterface dialog, int id) {
						
						dialog.cancel();
					}
				});
		
		alert = builder.create();
		alert.show();
	}

	
	
	
	/**
	 * @description 输入框非空判断方法
	 */
	private boolean checkNull() {
		
		// true is returned when a check fails (an alert is already showing); false means all
		// inputs passed.
		boolean flag = true;
		
		// Only the first failing check raises an alert. For example, a filled old field with an
		// empty new field shows flag 1 even if the repeat field is also empty.
		if("".equals(et_old_pwd.getText().toString().trim())) {
			
			showAlertDialog(0);
		}else if("".equals(et_new_pwd.getText().toString().trim())) {
			
			showAlertDialog(1);
		}else if("".equals(et_new_pwd2.getText().toString().trim())) {
			
			showAlertDialog(2);
		}else if(!et_new_pwd.getText().toString().trim().equals(et_new_pwd2.getText().toString().trim())) {
			
			showAlertDialog(3);
		}else {
			
			flag = false;
		}
		
		return flag;
		
	}
	
	private void showToast(String tips) {
		
		Toast.makeText(context.getApplicationContext(), tips, Toast.LENGTH_SHORT).show();
	}

}
