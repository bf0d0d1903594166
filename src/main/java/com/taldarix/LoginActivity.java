/*
 * Runs the password gate and the in-app language switch. At creation it reads the stored password
 * from the application's user record and applies the locale number kept in the "blanguage"
 * preferences. A correct login sets the "login" flag in "bIfLogin", opens NewMainActivity and
 * closes this screen. Tapping r3 swaps between US English and Simplified Chinese through
 * changeLanguage. That method reuses the resources, config and dm captured in onCreate, so it
 * depends on onCreate having run first.
 */
package com.taldarix;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.taldarix.entity.UserMsg;
import com.taldarix.util.Const;

import java.util.Locale;

public class LoginActivity extends Activity implements OnClickListener, Const {

	private Button btn_login;
	private EditText et_pwd;
	private String pwd;
	private MyApplication myApp;
	private int language;
	private Resources resources;
	private Configuration config;
	private DisplayMetrics dm;
	private TextView tv_LNG;
	private RelativeLayout r3;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.login_activity);
		myApp = (MyApplication) getApplicationContext();
		et_pwd = (EditText) findViewById(R.id.et_pwd);

		btn_login = (Button) findViewById(R.id.btn_login);
		btn_login.setOnClickListener(this);
		resources = getResources();
		config = resources.getConfiguration();
		dm = resources.getDisplayMetrics();
		UserMsg user = myApp.getUserMsg();
		// The password is read only here, so every later comparison in onClick uses this value for
		// the life of the activity.
		pwd = user.getPwd();

		r3 = (RelativeLayout) findViewById(R.id.r3);
		r3.setOnClickListener(this);
		// A missing entry falls back to 0, so a first launch shows US English.
		language = getSharedPreferences("blanguage", MODE_PRIVATE).getInt("num", 0);
		//初始化系统语言
		switch (language) {
		case 0:
			//系统语言变更为美国语言
			config.locale = Locale.US;
			resources.updateConfiguration(config, dm);
			break;
		case 1:
			//系统语言变更为简体中文
			config.locale = Locale.SIMPLIFIED_CHINESE;
			resources.updateConfiguration(config,dm);
			break;
		case 2:
			//系统语言变更为繁体中文
			config.locale = Locale.TAIWAN;
			resources.updateConfiguration(config, dm);
			break;
		default:
			break;
		}

	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn_login:
			// Only the typed text is trimmed, so leading or trailing spaces the user types are
			// ignored.
			if (pwd.equals(et_pwd.getText().toString().trim())) {
				SharedPreferences.Editor sharedata = getSharedPreferences("bIfLogin", MODE_PRIVATE).edit();
    			sharedata.putBoolean("login", true);
    			sharedata.commit();
    			Intent intent = new Intent(this, NewMainActivity.class);
    			startActivity(intent);
    			// Finishing removes the login screen from the back stack, so Back from the main
    			// screen does not return here.
    			finish();
			} else {
				Toast.makeText(LoginActivity.this, getResources().getString(R.string.password_wrong),
						Toast.LENGTH_SHORT).show();
			}
			break;
		case R.id.r3:
			// Any stored value above 0, including 2 for Traditional Chinese, switches to English,
			// and 0 switches to Simplified Chinese. The two labels are re-read afterwards because
			// views that are already shown keep their old text.
			if (language > 0) {

				changeLanguage(0);
				language = 0;
				btn_login.setText(getResources().getString(R.string.login));
				et_pwd.setHint(getResources().getString(R.string.login_pwd));
				
			}else {
				
				changeLanguage(1);
				language = 1;
				btn_login.setText(getResources().getString(R.string.login));
				et_pwd.setHint(getResources().getString(R.string.login_pwd));

			}

			break;
		default:
			break;
		}
	}

	/**
	 * 根据语言标识语言变更
	 * 
	 * @param language
	 */
	public void changeLanguage(int language) {

		switch (language) {
		case 0:
			// 系统语言变更为美国语言
			config.locale = Locale.US;
			break;
		case 1:
			// 系统语言变更为简体中文
			config.locale = Locale.SIMPLIFIED_CHINESE;
			break;
		case 2:
			// 系统语言变更为繁体中文
			config.locale = Locale.TAIWAN;
			break;
		default:
			break;
		}
		// This runs for every input. With an unknown number, config.locale keeps its current
		// value, yet that number is still saved.
		resources.updateConfiguration(config, dm);

		SharedPreferences.Editor sharedata = getSharedPreferences("blanguage",
				MODE_PRIVATE).edit();
		// commit writes synchronously, so the next onCreate reads this number.
		sharedata.putInt("num", language);
		sharedata.commit();

	}
}
