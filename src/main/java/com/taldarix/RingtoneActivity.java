/*
 * Lists ringtones passed in as JSON and saves the chosen one for one of three alert types. The
 * intent extras give the JSON list, a title string resource and a type 0, 1 or 2 that selects the
 * preference file bAlarm, bBattery or bWeight; the id saved there marks the current entry in the
 * adapter. The adapter reports taps through handler, which records the position and redraws; save
 * writes the picked entry's id and url and closes.
 */
package com.taldarix;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.google.gson.reflect.TypeToken;
import com.taldarix.adapter.RingtoneListAdapter;
import com.taldarix.entity.MusicInfo;
import com.taldarix.util.Const;

import java.util.ArrayList;
import java.util.List;

public class RingtoneActivity extends Activity implements Const,
		View.OnClickListener {

	private ListView lv_ringtone;
	private RingtoneListAdapter adapter;
	private Gson gson;
	private List<MusicInfo> list;
	private Button btn_save;
	private TextView tv_title;
	private int title;
	/**
	 * Id saved for this type, or -1 when none was saved.
	 */
	private long currentMusic = -1;
	private int position = -1;
	private int currentMusicPosition = -1;
	private int type;

	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.ringtone_list);
		gson = new Gson();
		lv_ringtone = (ListView) findViewById(R.id.lv_ringtone);
		tv_title = (TextView) findViewById(R.id.tv_title);
		btn_save = (Button) findViewById(R.id.btn_save);
		btn_save.setOnClickListener(this);

		// 获取列表
		Intent intent = getIntent();
		Bundle bundle = intent.getExtras();
		String response = bundle.getString("response_text_key");
		title = bundle.getInt("response_text_key2");
		type = bundle.getInt("response_text_key3");
		try {
			// A malformed string falls back to an empty list so the screen still opens.
			list = gson.fromJson(response, new TypeToken<List<MusicInfo>>() {
			}.getType());
		} catch (JsonSyntaxException e) {
			e.printStackTrace();
			list = new ArrayList<MusicInfo>();
		}

		// 判断当前显示哪一首
		switch (type) {
		case 0:
			currentMusic = getSharedPreferences("bAlarm", Context.MODE_PRIVATE)
					.getLong("id", -1);
			break;
		case 1:
			currentMusic = getSharedPreferences("bBattery",
					Context.MODE_PRIVATE).getLong("id", -1);
			break;
		case 2:
			currentMusic = getSharedPreferences("bWeight",
					Context.MODE_PRIVATE).getLong("id", -1);
			break;
		}

		// Stays -1 if no entry has the saved id; with duplicate ids the last match wins.
		for (int i = 0; i < list.size(); i++) {
			MusicInfo mi = list.get(i);
			if (mi.getId() == currentMusic) {
				currentMusicPosition = i;
			}
		}

		adapter = new RingtoneListAdapter(this, handler, currentMusicPosition);
		adapter.setList(list);
		lv_ringtone.setAdapter(adapter);
		tv_title.setText(getResources().getString(title));
	}

	private Handler handler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			// All three message kinds from the adapter run the same steps: keep the tapped index
			// for save and redraw the list.
			switch (msg.what) {
			case 0:
				Bundle bundle = msg.getData();
				position = bundle.getInt("response_text_key");
				adapter.notifyDataSetChanged();
				break;
			case 1:
				Bundle bundle1 = msg.getData();
				position = bundle1.getInt("response_text_key");
				adapter.notifyDataSetChanged();
				break;
			case 2:
				Bundle bundle2 = msg.getData();
				position = bundle2.getInt("response_text_key");
				adapter.notifyDataSetChanged();
				break;
			}
		}

	};

	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn_save:
			// position starts at -1, so save does nothing until an entry is tapped.
			if (position >= 0) {
				saveMsg(type, position);
				finish();
			}
			break;
		}
	}

	/**
	 * 根据 铃声类型 和 选中位置，记录选择的是哪一个铃声
	 */
	private void saveMsg(int type, int position) {
		// Each type writes to the same file it was read from in onCreate, under keys id and
		// address, so reopening the screen marks the saved entry.
		SharedPreferences.Editor sharedata;
		MusicInfo mi;
		switch (type) {
		case 0:
			mi = list.get(position);
			currentMusic = mi.getId();
			sharedata = getSharedPreferences("bAlarm", Context.MODE_PRIVATE)
					.edit();
			sharedata.putLong("id", currentMusic);
			sharedata.putString("address", mi.getUrl());
			// commit writes synchronously, so the choice is stored before finish runs.
			sharedata.commit();
			break;
		case 1:
			mi = list.get(position);
			currentMusic = mi.getId();
			sharedata = getSharedPreferences("bBattery", Context.MODE_PRIVATE)
					.edit();
			sharedata.putLong("id", currentMusic);
			sharedata.putString("address", mi.getUrl());
			sharedata.commit();
			break;
		case 2:
			mi = list.get(position);
			currentMusic = mi.getId();
			sharedata = getSharedPreferences("bWeight", Context.MODE_PRIVATE)
					.edit();
			sharedata.putLong("id", currentMusic);
			sharedata.putString("address", mi.getUrl());
			sharedata.commit();
			break;
		}
	}
}
