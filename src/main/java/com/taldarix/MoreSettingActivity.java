/*
 * Lets the user manage settings and account actions. Three slip switches write booleans to their
 * own preference files: logout, shake and ring. The shake switch also copies its value into the
 * application object. Clickable rows open the ringtone picker, language selection, a web page, a
 * password-change dialog, or log out. Logging out clears the login flag, disconnects the device,
 * closes the main screen and returns to login. Back always starts NewMainActivity and finishes
 * this screen.
 */
package com.taldarix;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.AlertDialog.Builder;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.PackageManager.NameNotFoundException;
import android.net.Uri;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.SeekBar.OnSeekBarChangeListener;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.Gson;
import com.taldarix.entity.MusicInfo;
import com.taldarix.ui.MySlipSwitch;
import com.taldarix.ui.MySlipSwitch.OnSwitchListener;
import com.taldarix.util.Const;
import com.taldarix.util.MusicLoader;

import java.util.List;

public class MoreSettingActivity extends Activity implements OnClickListener,
		Const {

	private SeekBar seekbar;
	private RelativeLayout r231, r24, r26, r27, r29, r232;

	private MyApplication myApp;

	private TextView tv_version;
	private MySlipSwitch switch_logout, switch_flashLight, switch_ring,
			switch_shake;
	private Gson gson;

	/**
	 * Both start from the saved preferences, with true as the default when nothing has been saved
	 * yet.
	 */
	private boolean ring, shake;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.more_setting_activity);
		myApp = (MyApplication) getApplicationContext();
		gson = new Gson();
		tv_version = (TextView) findViewById(R.id.tv_version);
		tv_version.setText(getVersionName());

		switch_logout = (MySlipSwitch) findViewById(R.id.switch_logout);
		switch_logout.setImageResource(R.drawable.switch_on,
				R.drawable.switch_off, R.drawable.switch_item);
		switch_logout.setOnSwitchListener(new OnSwitchListener() {

			@Override
			public void onSwitched(boolean isSwitchOn) {
				if (isSwitchOn) {
					SharedPreferences.Editor sharedata = getSharedPreferences(
							"bIfLogin", MODE_PRIVATE).edit();
					sharedata.putBoolean("login", false);
					sharedata.commit();

				} else {
					SharedPreferences.Editor sharedata = getSharedPreferences(
							"bIfLogin", MODE_PRIVATE).edit();
					sharedata.putBoolean("login", true);
					sharedata.commit();

				}

			}
		});
		boolean hasLogin = getSharedPreferences("bIfLogin", MODE_PRIVATE)
				.getBoolean("login", false);
		// The switch shows the inverse of the login flag, so "on" means logged out. This matches
		// its listener, which writes false when switched on.
		switch_logout.setSwitchState(!hasLogin);

		switch_shake = (MySlipSwitch) findViewById(R.id.switch_shake);
		switch_shake.setImageResource(R.drawable.switch_on,
				R.drawable.switch_off, R.drawable.switch_item);
		switch_shake.setOnSwitchListener(new OnSwitchListener() {

			@Override
			public void onSwitched(boolean isSwitchOn) {
				if (isSwitchOn) {
					SharedPreferences.Editor sharedata = getSharedPreferences(
							"bVibrator", MODE_PRIVATE).edit();
					sharedata.putBoolean("content", true);
					sharedata.commit();

					// The application object gets the same value, so it holds the current setting
					// as well as the preference file.
					myApp.setShakeTip(true);

				} else {
					SharedPreferences.Editor sharedata = getSharedPreferences(
							"bVibrator", MODE_PRIVATE).edit();
					sharedata.putBoolean("content", false);
					sharedata.commit();

					myApp.setShakeTip(false);

				}

			}
		});

		switch_ring = (MySlipSwitch) findViewById(R.id.switch_ring);
		switch_ring.setImageResource(R.drawable.switch_on,
				R.drawable.switch_off, R.drawable.switch_item);
		switch_ring.setOnSwitchListener(new OnSwitchListener() {

			@Override
			public void onSwitched(boolean isSwitchOn) {
				if (isSwitchOn) {
					SharedPreferences.Editor sharedata1 = getSharedPreferences(
							"bRingAlarm", MODE_PRIVATE).edit();
					sharedata1.putBoolean("content", true);
					sharedata1.commit();

				} else {
					SharedPreferences.Editor sharedata1 = getSharedPreferences(
							"bRingAlarm", MODE_PRIVATE).edit();
					sharedata1.putBoolean("content", false);
					sharedata1.commit();

				}

			}
		});

		r24 = (RelativeLayout) findViewById(R.id.r24);
		r24.setOnClickListener(this);

		r26 = (RelativeLayout) findViewById(R.id.r26);
		r26.setOnClickListener(this);

		r27 = (RelativeLayout) findViewById(R.id.r27);
		r27.setOnClickListener(this);

		r29 = (RelativeLayout) findViewById(R.id.r29);
		r29.setOnClickListener(this);
		
		r231 = (RelativeLayout) findViewById(R.id.r231);
		r231.setOnClickListener(this);

		r232 = (RelativeLayout) findViewById(R.id.r232);
		r232.setOnClickListener(this);

		// With no saved value, both ringing and shaking start enabled.
		ring = getSharedPreferences("bRingAlarm", MODE_PRIVATE).getBoolean(
				"content", true);
		switch_ring.setSwitchState(ring);

		shake = getSharedPreferences("bVibrator", MODE_PRIVATE).getBoolean(
				"content", true);
		switch_shake.setSwitchState(shake);

	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.r231:
			// The music list is serialized to a JSON string and passed in the bundle. The title
			// string id and an int 0 go under the second and third keys.
			MusicLoader ml = MusicLoader.instance(getApplicationContext()
					.getContentResolver());
			List<MusicInfo> list = ml.getMusicList();
			String response = gson.toJson(list);
			Intent intent = new Intent(MoreSettingActivity.this,
					RingtoneActivity.class);
			Bundle bundle = new Bundle();
			bundle.putString("response_text_key", response);
			bundle.putInt("response_text_key2", R.string.alarm_setting);
			bundle.putInt("response_text_key3", 0);
			intent.putExtras(bundle);
			startActivity(intent);

			break;
		case R.id.r24:
			Intent intent2 = new Intent(this, SelectLanguageActivity.class);
			startActivity(intent2);
			// This screen finishes instead of staying under the language screen.
			finish();
			break;

		case R.id.r26:
			Intent intent1 = new Intent();
			// Any app that handles the VIEW action opens the address.
			intent1.setAction("android.intent.action.VIEW");
			Uri content_url = Uri.parse("http://www.ard9.com/yzyx/2664903.html");
			intent1.setData(content_url);
			startActivity(intent1);
			break;
		case R.id.r27:
			showPasswordDialog();
			break;
		case R.id.r29:
			// The login flag is cleared first, so a later start from the splash screen routes to
			// LoginActivity. The device is disconnected and the main screen closed before login
			// opens.
			SharedPreferences.Editor sharedata = getSharedPreferences(
					"bIfLogin", MODE_PRIVATE).edit();
			sharedata.putBoolean("login", false);
			sharedata.commit();
			myApp.disconnectToDevice();
			myApp.finishMain();
			Intent loginIntent = new Intent(MoreSettingActivity.this,
					LoginActivity.class);
			startActivity(loginIntent);
			finish();
			break;
		default:
			break;
		}
	}

	/**
	 * 返回当前程序版本名
	 */
	private String getVersionName() {
		PackageManager packageManager = getPackageManager();
		PackageInfo packInfo = null;
		try {
			packInfo = packageManager.getPackageInfo(getPackageName(), 0);
		} catch (NameNotFoundException e) {
			e.printStackTrace();
		}
		// The version name gets a "V " prefix; for example, versionName "1.2" yields "V 1.2".
		String version = packInfo.versionName;
		return "V " + version;
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {

		if (KeyEvent.KEYCODE_BACK == keyCode) {
			// Back starts NewMainActivity explicitly rather than popping the stack, and returns
			// true to consume the key.
			Intent intent = new Intent(this, NewMainActivity.class);
			startActivity(intent);
			finish();
			return true;
		} else {

			return super.onKeyDown(keyCode, event);
		}

	}

	private void showPasswordDialog() {
		Builder builder = new AlertDialog.Builder(this);
		LayoutInflater factory = LayoutInflater.from(this);

		final View view = factory
				.inflate(R.layout.modify_password_dialog1, null);
		builder.setTitle(getResources()
				.getString(R.string.modify_login_password));

		builder.setView(view);

		builder.setPositiveButton(getResources().getString(R.string.save),

		new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int whichButton) {

				EditText et_new = (EditText) view.findViewById(R.id.et_new);
				EditText et_old = (EditText) view.findViewById(R.id.et_old);
				EditText et_again = (EditText) view.findViewById(R.id.et_again);

				// All three fields must be at least 8 characters long, counted before trimming.
				// For example, an old password "abcdefg" of 7 characters shows the short-password
				// toast even if the new ones match.
				if (et_new.getText().toString().length() < 8
						| et_old.getText().toString().length() < 8
						| et_again.getText().toString().length() < 8) {

					Toast.makeText(
							getApplicationContext(),
							getResources()
									.getString(R.string.password_short8),
							Toast.LENGTH_SHORT).show();
				} else {
					// The new password and its repeat are compared after trimming. The old
					// password is not compared here; it is passed along with the new one.
					if (!et_new.getText().toString().trim()
							.equals(et_again.getText().toString().trim())) {

						Toast.makeText(getApplicationContext(),
								getResources().getString(R.string.password_wrong),
								Toast.LENGTH_SHORT).show();
					} else {
						// Both values are passed untrimmed to the application object.
						myApp.updateUserPwd(et_old.getText().toString(), et_new.getText().toString());
						dialog.dismiss();
						
					}

				}

			}
				
		});

		builder.setNegativeButton(getResources().getString(R.string.cancel),
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int whichButton) {
					}

				});
		builder.show();

	}

	/**
	 * Builds a dark-themed dialog with a seek bar that starts at the saved sensitivity, or 50 if
	 * none is saved. The dialog has no buttons, so each change takes effect immediately.
	 */
	private void showSensitiveDialog() {
		LayoutInflater factory = LayoutInflater.from(this);
		View textEntryView = factory.inflate(R.layout.seekbar_dialog1, null);
		int sensitivity = getSharedPreferences("bSensitivity",
				MODE_PRIVATE).getInt("content", 50);;

		seekbar = (SeekBar) textEntryView.findViewById(R.id.seekbar);

		seekbar.setProgress(sensitivity);
		seekbar.setOnSeekBarChangeListener(new OnSeekBarChangeListener() {

			@Override
			public void onProgressChanged(SeekBar seekBar, int progress,
					boolean fromUser) {
				// Every progress step updates the application and commits the preference at once,
				// so dragging writes once per step.
				myApp.setSensitiveLevel(progress);

				SharedPreferences.Editor sharedata = getSharedPreferences(
						"bSensitivity", MODE_PRIVATE).edit();
				sharedata.putInt("content", progress);
				sharedata.commit();

			}

			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {

			}

			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {

			}
		});

		AlertDialog.Builder ad1 = new AlertDialog.Builder(this,
				AlertDialog.THEME_HOLO_DARK);
		ad1.setView(textEntryView);
		ad1.show();
	}
}
