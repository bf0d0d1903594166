/*
 * Adapter for a single-choice list of MusicInfo titles, where the row equal to currentPosition
 * shows a check mark. Tapping a row records its position and posts a message to the owner's
 * Handler, and setList replaces the data.
 */
package com.taldarix.adapter;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.taldarix.entity.MusicInfo;
import com.taldarix.R;
import com.taldarix.util.Const;

import java.util.ArrayList;
import java.util.List;

/**
 * Single-choice list of music titles. A tap moves the checkmark and sends the Handler what 0 with
 * the row position under "response_text_key".
 */
public class RingtoneListAdapter extends BaseAdapter implements Const {
	private LayoutInflater inflater;
	private List<MusicInfo> list;
	private Handler handler;
	private int currentPosition;

	public RingtoneListAdapter(Context context, Handler handler, int currentPosition) {
		this.inflater = LayoutInflater.from(context);
		this.handler = handler;
		this.currentPosition = currentPosition;
		// Starts empty, so no rows show until setList is called.
		list = new ArrayList<MusicInfo>();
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
			convertView = inflater.inflate(R.layout.ringtone_item, null);
			holder = new ViewHolder();
			holder.tv_name = (TextView) convertView.findViewById(R.id.tv_name);
			holder.r1 = (RelativeLayout) convertView.findViewById(R.id.r1);
			holder.iv_select = (ImageView) convertView.findViewById(R.id.iv_select);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		holder.tv_name.setText(list.get(position).getTitle());
		// Set again on every bind because a recycled row may now stand for another position.
		holder.r1.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// The stored position changes at once, but the marks on screen change only when
				// getView runs again, for example after notifyDataSetChanged.
				currentPosition = position;
				Message message = new Message();
				Bundle bundle = new Bundle();
				bundle.putInt("response_text_key", position);
				message.setData(bundle);
				message.what = 0;
				handler.sendMessage(message);
			}
		});
		// Both branches are needed because a recycled row may still show the mark from its old
		// position; INVISIBLE keeps every row's layout the same.
		if (position == currentPosition) {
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

	public void setList(List<MusicInfo> list) {
		// Keeps the given list itself rather than a copy.
		this.list = list;
	}
}
