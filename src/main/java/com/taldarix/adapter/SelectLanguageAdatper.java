/*
 * Lists the available languages with a check mark on the selected row. The first selection is read
 * as a row position from the "blanguage" preferences key "num", defaulting to 0, the first row.
 * Tapping a row makes its position the selection and sends the row's item value to the Handler
 * with what 0. Saving the choice is left to the handler.
 */
package com.taldarix.adapter;

import android.content.Context;
import android.content.SharedPreferences;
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

import com.taldarix.R;
import com.taldarix.entity.LanguageMsg;
import com.taldarix.util.Const;

import java.util.ArrayList;
import java.util.List;

public class SelectLanguageAdatper extends BaseAdapter implements Const{
	private Context context;
	private LayoutInflater inflater;
	private List<LanguageMsg> list;
	private List<ImageView> listImageView;
	private Handler handler;
	/**
	 * Row position of the checked language. It is compared with positions, not with LanguageMsg
	 * item values.
	 */
	private int language;
	
	public SelectLanguageAdatper(Context context,Handler handler){
		this.context = context;
		this.inflater = LayoutInflater.from(context);
		list = new ArrayList<LanguageMsg>();
		listImageView = new ArrayList<ImageView>();
		this.handler = handler;
		SharedPreferences preferences = context.getSharedPreferences("blanguage", Context.MODE_PRIVATE);
		language = preferences.getInt("num", 0);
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
		if(convertView==null){
			convertView = inflater.inflate(R.layout.language_item, null);
			holder = new ViewHolder();
			holder.tv_name = (TextView)convertView.findViewById(R.id.tv_name);
			holder.r1= (RelativeLayout)convertView.findViewById(R.id.r1);
			holder.iv_select = (ImageView)convertView.findViewById(R.id.iv_select);
			convertView.setTag(holder);
		}else{
			holder = (ViewHolder)convertView.getTag();
		}
		final LanguageMsg msg = list.get(position);
		holder.tv_name.setText(msg.getLanguage());
		holder.r1.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// The selection is kept as a position, but the message carries msg.getItem(); the
				// two agree only if each item's value equals its row position. No refresh is
				// requested, so the check mark moves only on the next redraw.
				language = position;
				Message message = new Message();
		        Bundle bundleMap = new Bundle();
		        bundleMap.putInt("response_text_key", msg.getItem());
		        message.setData(bundleMap);
		        message.what = 0;
		        handler.sendMessage(message);
			}
		});
		
		// Both branches run on every bind because rows are recycled. INVISIBLE keeps the image's
		// space in the layout, so the text does not shift.
		if(position == language){
			holder.iv_select.setVisibility(View.VISIBLE);
		}else{
			holder.iv_select.setVisibility(View.INVISIBLE);
		}
		
		return convertView;
	}

	
	private void clearAllSelected(){
		// Hides every image collected in listImageView; this leaves the language field as it is.
		for(ImageView iv:listImageView){
			iv.setVisibility(View.INVISIBLE);
		}
	}
	
	public final class  ViewHolder{
		public TextView tv_name;
		public ImageView iv_select;
		public RelativeLayout r1;
	}

	public List<LanguageMsg> getList() {
		return list;
	}

	public void setList(List<LanguageMsg> list) {
		// Stores the given list itself, not a copy; call notifyDataSetChanged afterwards to
		// redraw.
		this.list = list;
	}

	public int getLanguage() {
		return language;
	}

	public void setLanguage(int language) {
		this.language = language;
	}

	
}
