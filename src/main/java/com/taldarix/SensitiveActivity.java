/*
 * Lets the user pick one value from a list and save it. The caller's extras choose which setting
 * this is (type) and the title to show. Types 0 and 1 start from an index stored in their own
 * preferences file; type 2 does not read one. Taps reach the Handler given to the adapter as what
 * 0 with the row index, which becomes level. On save, level is stored as an index, the value at
 * that index is passed to MyApplication and shown in a Toast, and the screen closes.
 */
package com.taldarix;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.taldarix.adapter.SentitiveAdapter;
import com.taldarix.util.Const;

import java.util.ArrayList;
import java.util.List;

public class SensitiveActivity extends Activity implements OnClickListener,
        Const {
    private TextView tv_title;
    private Button btn_save;
    private ListView lv_num;
    private SentitiveAdapter adapter;
    private List<Integer> list;
    /**
     * Starts at the row that the list ticks (the stored row, with the adapter's default), so saving
     * without a tap keeps it.
     */
    private int level;
    /**
     * Choices for type 0. level indexes into this array, so a stored 11 means the value 12.
     */
    private int[] content = {1, 2, 3, 4, 5, 6, 7, 8, 9, 10,11,12,13,14,15,16,17,18,19,20};
    /**
     * Choices for types 1 and 2: nine steps of 10, so a valid level here is 0 to 8.
     */
    private int[] content1 = {10, 20, 30, 40, 50, 60, 70, 80,90};
    /**
     * Selector from the caller's extras: 0, 1 or 2 picks the list, the preferences file and the
     * MyApplication setter.
     */
    private int type;
    private MyApplication myApp;
    /**
     * Created on the main thread with the activity, so level and the list refresh are updated on
     * the UI thread.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case 0:
                    Bundle bundle = msg.getData();
                    // level is a row index, not the displayed value. It is converted to a value
                    // only on save.
                    level = bundle.getInt("response_text_key");
                    adapter.notifyDataSetChanged();
                    break;
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.sentitive_activity);
        myApp = (MyApplication) getApplicationContext();
        btn_save = (Button) findViewById(R.id.btn_save);
        btn_save.setOnClickListener(this);
        tv_title = (TextView) findViewById(R.id.tv_title);
        lv_num = (ListView) findViewById(R.id.lv_num);
        // 初始化变量
        list = new ArrayList<Integer>();
        // 获取参数变量
        Intent intent = getIntent();
        // The caller must supply extras with "response_text_key" (the title) and
        // "response_text_key2" (the type), or getExtras is null here.
        Bundle bundle = intent.getExtras();
        String title = bundle.getString("response_text_key");
        type = bundle.getInt("response_text_key2");
        tv_title.setText(title);
        // 获取相应的灵敏度值
        switch (type) {
            // Type 0 lists 1 to 20. With nothing stored, the start index 11 selects the value 12.
            case 0:
                for (int i = 0; i < content.length; i++) {
                    list.add(content[i]);
                }
                // Read before the adapter is built, so the stored index is ready when the list
                // first draws.
                level = getSharedPreferences("bSensitivity", Context.MODE_PRIVATE).getInt("num", 11);
                adapter = new SentitiveAdapter(SensitiveActivity.this, list, handler, type);
                break;
            case 1:
                for (int i = 0; i < content1.length; i++) {
                    list.add(content1[i]);
                }
                // Type 1 starts from its stored index. The default 0 means the value 10.
                level = getSharedPreferences("bBatterySensitivity", Context.MODE_PRIVATE).getInt("num", 0);
                adapter = new SentitiveAdapter(SensitiveActivity.this, list, handler, type);
                break;
            // Type 2 uses the same 10-to-90 list as type 1.
            case 2:
                for (int i = 0; i < content1.length; i++) {
                    list.add(content1[i]);
                }
                adapter = new SentitiveAdapter(SensitiveActivity.this, list, handler, type);
                break;
        }
        // For a type other than 0, 1 or 2, no adapter is created and the list is set to null.
        lv_num.setAdapter(adapter);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_save:
                // Each branch writes the index to that type's own preferences file under "num",
                // then converts it to a value through that type's array.
                switch (type) {
                    case 0:
                        SharedPreferences share = SensitiveActivity.this.getSharedPreferences("bSensitivity", Context.MODE_PRIVATE);
                        Editor sharedata = share.edit();
                        sharedata.putInt("num", level);
                        sharedata.commit();
                        // Example: level 11 gives content[11] = 12. level must be 0 to 19 here, or
                        // the array lookup throws.
                        myApp.setSensitiveLevel(content[level]);
                        // Concatenating with "" turns the int into text, so the CharSequence
                        // overload of makeText is used rather than the one that takes a string
                        // resource id.
                        Toast.makeText(getApplicationContext(), "" + content[level], Toast.LENGTH_SHORT).show();
                        break;
                    case 1:
                        share = SensitiveActivity.this.getSharedPreferences("bBatterySensitivity", Context.MODE_PRIVATE);
                        sharedata = share.edit();
                        sharedata.putInt("num", level);
                        sharedata.commit();
                        myApp.setBatteryLevel(content1[level]);
                        Toast.makeText(getApplicationContext(), "" + content1[level], Toast.LENGTH_SHORT).show();
                        break;
                    case 2:
                        share = SensitiveActivity.this.getSharedPreferences("bWeightSensitivity", Context.MODE_PRIVATE);
                        sharedata = share.edit();
                        sharedata.putInt("num", level);
                        sharedata.commit();
                        myApp.setBatteryLevel(content1[level]);
                        Toast.makeText(getApplicationContext(), "" + content1[level], Toast.LENGTH_SHORT).show();
                        break;
                }
                // Closes the screen for every type after saving, returning to the caller.
                finish();
                break;
        }
    }
}
