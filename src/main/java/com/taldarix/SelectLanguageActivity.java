/*
 * Shows a list with two languages (English and Simplified Chinese) and keeps the tapped row as a
 * pending choice. On save, it switches the app's resource locale, stores the row index and returns
 * to MoreSettingActivity. The list adapter is given this activity's Handler. A message with what 0
 * carries a row index under "response_text_key", which replaces currentLanguage and redraws the
 * list. changeLanguage runs before the next screen is started, so that screen is created after the
 * locale switch.
 */
package com.taldarix;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.Button;
import android.widget.ListView;

import com.taldarix.adapter.SelectLanguageAdatper;
import com.taldarix.entity.LanguageMsg;
import com.taldarix.util.Const;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class SelectLanguageActivity extends Activity implements OnClickListener,
        Const {
    private ListView lv_language;
    private SelectLanguageAdatper adapter;
    private List<LanguageMsg> list;
    /**
     * Row labels. Each label's array position is also the language index that changeLanguage maps
     * to a Locale and stores.
     */
    private static final String[] language = {"English", "简体中文"};
    /**
     * Starts at the row that the list ticks (the stored language), so saving without a tap keeps it.
     */
    private int currentLanguage;
    private Button btn_save;
    private Resources resources;
    private Configuration config;
    private DisplayMetrics dm;
    private MyApplication myApp;
    /**
     * Created while the activity is constructed on the main thread, so messages are handled there,
     * where the adapter may be redrawn.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            // Message codes other than 0 are ignored.
            switch (msg.what) {
                case 0:
                    Bundle bundle = msg.getData();
                    // Only the pending choice changes here. Nothing is applied or stored until
                    // save is pressed.
                    currentLanguage = bundle.getInt("response_text_key");
                    adapter.notifyDataSetChanged();
                    break;
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.select_language_activity);
        myApp = (MyApplication) getApplicationContext();
        lv_language = (ListView) findViewById(R.id.lv_language);
        btn_save = (Button) findViewById(R.id.btn_save);

        resources = getResources();
        config = resources.getConfiguration();
        dm = resources.getDisplayMetrics();

        list = new ArrayList<LanguageMsg>();
        // Id and item both equal the array position. For example, "简体中文" gets 1, which
        // changeLanguage maps to Locale.SIMPLIFIED_CHINESE.
        for (int i = 0; i < language.length; i++) {
            LanguageMsg msg = new LanguageMsg();
            msg.setId(i);
            msg.setItem(i);
            msg.setLanguage(language[i]);
            list.add(msg);
        }
        adapter = new SelectLanguageAdatper(SelectLanguageActivity.this, handler);
        adapter.setList(list);
        currentLanguage = adapter.getLanguage();
        lv_language.setAdapter(adapter);
        btn_save.setOnClickListener(this);
    }

    /**
     * Maps an index to a locale, pushes it into the shared Resources configuration and persists
     * the index under "blanguage"/"num". An index outside 0 to 2 leaves the locale unchanged but
     * is still stored.
     */
    public void changeLanguage(int language) {
        switch (language) {
            case 0:
                config.locale = Locale.US;
                break;
            case 1:
                config.locale = Locale.SIMPLIFIED_CHINESE;
                break;
            case 2:
                config.locale = Locale.TAIWAN;
                break;
        }
        // Applying the edited configuration makes later resource lookups return text for the new
        // locale.
        resources.updateConfiguration(config, dm);

        SharedPreferences share = SelectLanguageActivity.this.getSharedPreferences("blanguage", Context.MODE_PRIVATE);
        Editor sharedata = share.edit();
        sharedata.putInt("num", language);
        // commit writes synchronously, so the value is saved before the next screen is started.
        sharedata.commit();
    }

    @Override
    public void onClick(View v) {
        Intent intent;
        switch (v.getId()) {
            case R.id.btn_save:
                // finishMain is called first. Then the language is applied, the settings screen is
                // started and this screen is finished.
                myApp.finishMain();
                changeLanguage(currentLanguage);
                intent = new Intent(this, MoreSettingActivity.class);
                startActivity(intent);
                finish();
                break;
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        Intent intent;
        if (KeyEvent.KEYCODE_BACK == keyCode) {// 返回键回到更多设置页面
            intent = new Intent(this, MoreSettingActivity.class);
            startActivity(intent);
            finish();
            // Returning true consumes the key, so the default back handling does not also run.
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }
}
