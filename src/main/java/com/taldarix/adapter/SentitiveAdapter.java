/*
 * Shows a list of integers as selectable rows, reusing the language row layout, with a check mark
 * on the selected position. The index argument picks the preferences file that seeds the
 * selection: 0 reads "bSensitivity" (default 11), 1 reads "bBatterySensitivity" (default 0).
 * Tapping a row makes its position the selection and sends that position to the Handler with what
 * 0.
 */
package com.taldarix.adapter;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.taldarix.R;
import com.taldarix.util.Const;

import java.util.List;

public class SentitiveAdapter extends BaseAdapter implements Const {
	private LayoutInflater inflater;
	private List<Integer> list;
	private Context context;
	private Handler handler;
	/**
	 * Holds a row position, not a list value. For example, a saved 11 checks the twelfth row,
	 * whatever number it shows; with fewer than 12 entries, no row is checked.
	 */
	private int sentitivity;

	public SentitiveAdapter(Context context, List<Integer> list,
			Handler handler, int index) {
		this.context = context;
		this.list = list;
		inflater = LayoutInflater.from(context);
		SharedPreferences preferences = null;
		switch (index) {
		case 0:// sensitive
			preferences = context.getSharedPreferences("bSensitivity",
					Context.MODE_PRIVATE);
			sentitivity = preferences.getInt("num", 11);
			break;
		case 1:// battery
			preferences = context.getSharedPreferences("bBatterySensitivity",
					Context.MODE_PRIVATE);
			sentitivity = preferences.getInt("num", 0);
			break;
		// Any other index leaves sentitivity at the int default 0, so the first row is checked.
		default:
			break;
		}
		this.handler = handler;
	}

	@Override
	public int getCount() {
		return list.size();
	}

	@Override
	public Object getItem(int position) {
		return list.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		if (convertView == null) {
			convertView = inflater.inflate(R.layout.language_item, null);
			holder = new ViewHolder();
			holder.tv_name = (TextView) convertView.findViewById(R.id.tv_name);
			holder.r1 = (RelativeLayout) convertView.findViewById(R.id.r1);
			holder.iv_select = (ImageView) convertView
					.findViewById(R.id.iv_select);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		final Integer msg = list.get(position);
		// Each entry is shown through toString, so a null entry throws NullPointerException here.
		holder.tv_name.setText(msg.toString());
		holder.r1.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// The position, not the number shown, becomes the selection and is sent to the
				// handler. Other rows are not redrawn, so the check mark moves only on the next
				// getView pass.
				sentitivity = position;
				Log.w("abc", position + "");
				Message message = new Message();
				Bundle bundleMap = new Bundle();
				bundleMap.putInt("response_text_key", position);
				message.setData(bundleMap);
				message.what = 0;
				handler.sendMessage(message);

			}
		});

		// Both branches are needed because a recycled row may still show the previous row's check
		// mark.
		if (position == sentitivity) {
			holder.iv_select.setVisibility(View.VISIBLE);
		} else {
			holder.iv_select.setVisibility(View.INVISIBLE);
		}

		return convertView;
	}

	public final class ViewHolder {
		public TextView tv_name;
		public ImageView iv_select;
		public RelativeLayout r1;
	}
}
