/*
 * Shows the stored luggage devices as a list, one row per device with a name, an edit icon and a
 * delete icon. The adapter never changes data itself: each tap becomes a Message sent to the
 * owner's Handler. Rows are recycled through a ViewHolder kept as the view's tag. The highlighted
 * row comes from currentPosition, which is read on every redraw. Editing is allowed only for the
 * device whose id matches the current device id held on the MyApplication object, which a title
 * tap also updates.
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
import android.widget.Toast;

import com.taldarix.MyApplication;
import com.taldarix.R;
import com.taldarix.dialog.ModifyDialog;
import com.taldarix.entity.BluetoothDeviceMsg;
import com.taldarix.util.Const;

import java.util.ArrayList;
import java.util.List;

public class LuggageListAdapter extends BaseAdapter implements Const{
	private LayoutInflater inflater;
	private List<BluetoothDeviceMsg> list;
	private MyApplication myApp;
	private Context context;
	/**
	 * Index of the highlighted row. The value -1 matches no position, so every row draws plain
	 * until a title is tapped or setCurrentPosition is called.
	 */
	private int currentPosition = -1;
	private Handler handler;
	
	
	/**
	 * The application context is cast to MyApplication, so this throws ClassCastException under
	 * any other Application class. The list starts empty until setList is called.
	 */
	public LuggageListAdapter(Context context,Handler handler){
		this.handler = handler;
		this.context = context;
		list = new ArrayList<BluetoothDeviceMsg>();
		inflater = LayoutInflater.from(context);
		this.myApp = (MyApplication)context.getApplicationContext();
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
		 // Views are inflated and looked up only for a fresh row; a recycled row reuses the holder
		 // stored as its tag.
		 if(convertView==null){
			 convertView = inflater.inflate(R.layout.luggage_item, null);
			 holder = new ViewHolder();
			 holder.title = (TextView)convertView.findViewById(R.id.title);
			 holder.r1 = (RelativeLayout)convertView.findViewById(R.id.r1);
			 holder.iv_modify = (ImageView)convertView.findViewById(R.id.iv_modify);
			 holder.iv_delete = (ImageView)convertView.findViewById(R.id.iv_delete);
			 holder.tips = convertView.findViewById(R.id.tips);
			 convertView.setTag(holder);
		}else{
			holder = (ViewHolder)convertView.getTag();
		}
		
		final BluetoothDeviceMsg msg = list.get(position);
		
		holder.title.setText(msg.getName());
		// Both branches set all four looks, because a recycled row may still carry the green state
		// of the row it showed before.
		if(currentPosition == position){
			holder.title.setTextColor(context.getResources().getColor(R.color.green));
			holder.r1.setBackground(context.getResources().getDrawable(R.drawable.shape_corner_green));
			holder.iv_modify.setBackground(context.getResources().getDrawable(R.drawable.modify_icon_green));
			holder.iv_delete.setBackground(context.getResources().getDrawable(R.drawable.dustbin_icon_green));
		}else{
			holder.title.setTextColor(context.getResources().getColor(R.color.black));
			holder.r1.setBackground(context.getResources().getDrawable(R.drawable.shape_corner));
			holder.iv_modify.setBackground(context.getResources().getDrawable(R.drawable.modify_icon));
			holder.iv_delete.setBackground(context.getResources().getDrawable(R.drawable.dustbin_icon));
		}
			
		 // The listeners are set again on every bind, so the captured position and msg always
		 // belong to the row now on screen.
		 holder.iv_modify.setOnClickListener(new View.OnClickListener() {
				
				public void onClick(View v) {
					// For example, a row with id 3 opens the dialog only if the current device id
					// is 3; otherwise only the toast appears.
					if(msg.getId()==myApp.getCurrentDeviceId()){
						ModifyDialog dialog = new ModifyDialog(context,R.style.dialog,position,msg.getId(),handler);
						dialog.show();
					}else{
						Toast.makeText(context,context.getResources().getString(R.string.not_current_device), Toast.LENGTH_SHORT).show();
					}
				}
			});
		 holder.iv_delete.setOnClickListener(new View.OnClickListener() {
			
			public void onClick(View v) {
				// This only requests a delete, with what 4, the row position and the device id;
				// removing the row from the list or the database is left to the handler.
				Message message = new Message();
		        Bundle bundle = new Bundle();
		        bundle.putInt("response_text_key", position);
		        bundle.putInt("response_text_key2",msg.getId());
		        message.what = 4;
		        message.setData(bundle); 
		        handler.sendMessage(message);
			}
		});
		 holder.title.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					// The highlight moves only when the rows are drawn again, since no refresh is
					// requested here.
					// The previous selection goes along, so that a refused switch can restore it.
					int lastPosition = currentPosition;
					currentPosition = position;
					Message message = new Message();
			        Bundle bundle = new Bundle();
			        bundle.putString("response_text_key",msg.getName());
			        bundle.putString("response_text_key2",msg.getAddress());
			        bundle.putString("response_text_key3",msg.getPwd());
			        bundle.putInt("response_text_key4", msg.getId()); 
			        bundle.putInt("response_text_key5", lastPosition);
			        // The old current device id is read here, before setCurrentDeviceId below
			        // replaces it, so the handler receives both the new id and the previous one.
			        bundle.putInt("response_text_key6", myApp.getCurrentDeviceId());
			        message.what = 0;
			        // The id is set before sending, so by the time the handler runs,
			        // getCurrentDeviceId already returns the tapped device.
			        myApp.setCurrentDeviceId(msg.getId());
			        message.setData(bundle); 
			        handler.sendMessage(message);
				}
			});
		
		return convertView;
	}
	
	
	public final class  ViewHolder{
		public TextView title;
		public ImageView iv_modify,iv_delete;
		public View tips;
		public RelativeLayout r1;
	}

	/**
	 * Returns the list the adapter draws from, so the caller's edits show up after
	 * notifyDataSetChanged.
	 */
	public List<BluetoothDeviceMsg> getList() {
		return list;
	}

	/**
	 * Stores the given list itself, so later changes the caller makes to it affect what this
	 * adapter shows.
	 */
	public void setList(List<BluetoothDeviceMsg> list) {
		this.list = list;
	}


	public int getCurrentPosition() {
		return currentPosition;
	}

	/**
	 * Nothing is redrawn here; the new highlight appears only when getView runs again.
	 */
	public void setCurrentPosition(int currentPosition) {
		this.currentPosition = currentPosition;
	}

	
}
