/*
 * Collects a new account's details: account, password twice, security question and answer.
 * Pressing btn_login runs checkNull, which checks the fields in a fixed order and shows an alert
 * for the first problem found. When all checks pass, a UserMsg is filled with the trimmed values
 * and an MD5 hash of the password. The no-argument success dialog saves the account name to the
 * "bAccount" preferences and opens NewMainActivity. The r11 row, iv_back and the Back key all
 * return to NewMainActivity and finish this screen.
 */
package com.taldarix;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RelativeLayout;

import com.taldarix.entity.UserMsg;
import com.taldarix.util.MD5Util;

public class NewAccountActivity extends Activity implements OnClickListener {

	private Button btn_login;
	private EditText et_account, et_pwd, et_pwd2, et_question, et_answer;

	private MyApplication myApp;

	private RelativeLayout r11;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.new_account_activity);
		myApp = (MyApplication) getApplicationContext();
		r11 = (RelativeLayout) findViewById(R.id.r11);
		r11.setOnClickListener(this);
		// The keyboard stays hidden when the screen opens, and the window pans instead of resizing
		// when it appears.
		getWindow().setSoftInputMode(
				WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN
						| WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);
		btn_login = (Button) findViewById(R.id.btn_login);
		btn_login.setOnClickListener(this);
		et_account = (EditText) findViewById(R.id.et_account);
		et_pwd = (EditText) findViewById(R.id.et_pwd);
		et_pwd2 = (EditText) findViewById(R.id.et_pwd2);
		et_question = (EditText) findViewById(R.id.et_question);
		et_answer = (EditText) findViewById(R.id.et_answer);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {

		case R.id.btn_login:
			// checkNull returns true when a field failed, so the record is built only on false.
			boolean result = checkNull();
			if (!result) {
				UserMsg msg = new UserMsg();

				msg.setAccount(et_account.getText().toString().trim());
				// Only the password is hashed. The account, question and answer are stored as
				// trimmed text.
				msg.setPwd(MD5Util.MD5(et_pwd.getText().toString().trim()));
				msg.setQuestion(et_question.getText().toString().trim());
				msg.setAnswer(et_answer.getText().toString().trim());

			}
			break;
		case R.id.r11:
			backToIndex();
			break;
		case R.id.iv_back:
			backToIndex();
			break;
		default:
			break;
		}
	}

	/**
	 * Maps an index from 0 to 7 to an alert message. Any other index shows the dialog with an
	 * empty message.
	 */
	private void showAlertDialog(int index) {
		String msg = "";
		switch (index) {
		case 0:
			msg = getResources().getString(R.string.null_account);
			break;
		case 1:
			msg = getResources().getString(R.string.null_pwd);
			break;
		case 2:
			msg = getResources().getString(R.string.null_new_pwd2);
			break;
		case 3:
			msg = getResources().getString(R.string.null_compare_pwd);
			break;
		case 4:
			msg = getResources().getString(R.string.null_question);
			break;
		case 5:
			msg = getResources().getString(R.string.null_answer);
			break;
		case 6:
			msg = getResources().getString(R.string.existAccount);
			break;
		case 7:
			msg = getResources().getString(R.string.registeFalse);
			break;

		default:
			break;
		}
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setIcon(android.R.drawable.ic_dialog_alert)
				.setTitle(R.string.popup_title).setMessage(msg)
				.setCancelable(false)
				.setPositiveButton(getResources().getString(R.string.enter),

				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int id) {
						dialog.cancel();
					}
				});
		AlertDialog alert = builder.create();
		alert.show();

	}

	/**
	 * Confirming stores the trimmed account name under "content" in "bAccount" and starts
	 * NewMainActivity, but it does not finish this activity.
	 */
	private void showAlertDialog() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setIcon(android.R.drawable.ic_dialog_alert)
				.setTitle(R.string.popup_title)
				.setMessage(
						getResources().getString(R.string.registeSuccess))
				.setCancelable(false)
				.setPositiveButton(getResources().getString(R.string.enter),

				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int id) {
						dialog.cancel();
						SharedPreferences.Editor sharedata1 = getSharedPreferences(
								"bAccount", MODE_PRIVATE).edit();
						sharedata1.putString("content", et_account.getText()
								.toString().trim());
						sharedata1.commit();
						Intent intent = new Intent(getApplicationContext(),
								NewMainActivity.class);
						startActivity(intent);
					}
				});
		AlertDialog alert = builder.create();
		alert.show();

	}

	/**
	 * The checks stop at the first failure. For example, a filled account with passwords "abc" and
	 * "abd" gives index 3, while two blank password fields give index 1, because the password
	 * check comes first.
	 */
	private boolean checkNull() {
		boolean result = false;
		if ("".equals(et_account.getText().toString().trim())) {
			showAlertDialog(0);
			result = true;
		} else if ("".equals(et_pwd.getText().toString().trim())) {
			showAlertDialog(1);
			result = true;
		} else if ("".equals(et_pwd2.getText().toString().trim())) {
			showAlertDialog(2);
			result = true;
		} else if (!(et_pwd.getText().toString().trim()).equals(et_pwd2
				.getText().toString().trim())) {
			showAlertDialog(3);
			result = true;
		} else if ("".equals(et_question.getText().toString().trim())) {
			showAlertDialog(4);
			result = true;
		} else if ("".equals(et_answer.getText().toString().trim())) {
			showAlertDialog(5);
			result = true;
		}
		return result;
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back is consumed and routed like the r11 row rather than popping the stack.
		if (KeyEvent.KEYCODE_BACK == keyCode) {
			backToIndex();
			return true;
		} else {
			return super.onKeyDown(keyCode, event);
		}
	}

	/**
	 * Starts the main screen and finishes the form, so the entered data is discarded.
	 */
	private void backToIndex() {
		Intent intent = new Intent(this, NewMainActivity.class);
		startActivity(intent);
		finish();
	}
}
