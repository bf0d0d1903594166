/*
 * A title-less menu dialog whose rows each send the entry's list position and id to the caller's
 * Handler, then close the dialog. The Message's what code names the chosen row: 5 for r1, 3 for
 * r2, 6 for r3 and 9 for r5. The Bundle holds position under "response_text_key" and id under
 * "response_text_key2". Before any click, the constructor looks up the entry with that id in the
 * application's luggage list and labels tv_auto from its auto flag.
 */
package com.taldarix.dialog;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.List;

import com.taldarix.MyApplication;
import com.taldarix.R;
import com.taldarix.entity.BluetoothDeviceMsg;
import com.taldarix.util.Const;

public class ModifyDialog extends Dialog implements OnClickListener,Const{
	
	private Context context;
	private Handler handler;
	private RelativeLayout r1, r2, r3, r5;
	private TextView tv_auto;
	private MyApplication myApp;
	/**
	 * Both values are echoed back unchanged in every message. id is also the key matched against
	 * BluetoothDeviceMsg.getId() when the label is chosen.
	 */
	private int position, id;

	public ModifyDialog(Context context, int themeResID,int position,int id,Handler handler) {
		super(context, themeResID);
		this.context = context;
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.modify_msg_dialog);
		myApp = (MyApplication) context.getApplicationContext();
		r1 = (RelativeLayout) this.findViewById(R.id.r1);
		r1.setOnClickListener(this);
		r2 = (RelativeLayout) this.findViewById(R.id.r2);
		r2.setOnClickListener(this);
		r3 = (RelativeLayout) this.findViewById(R.id.r3);
		r3.setOnClickListener(this);
		// Only r1, r2, r3 and r5 get this class as their click listener; no r4 view is looked up
		// here.
		r5 = (RelativeLayout) this.findViewById(R.id.r5);
		r5.setOnClickListener(this);
		this.handler = handler;
		this.position = position;
		this.id =id;
		tv_auto = (TextView) findViewById(R.id.tv_auto);
		// The loop never breaks, so if several entries share the id, the last one decides the
		// label. If none matches, tv_auto keeps whatever text the layout gives it.
		List<BluetoothDeviceMsg> list = myApp.getLuggageList();
		for(BluetoothDeviceMsg m : list) {
			if(m.getId() == id) {
				
				// An auto value of 0 selects the auto string; any other value, such as 1, selects
				// auto_close.
				if(m.getAuto() == 0) {
					
					tv_auto.setText(context.getResources().getString(R.string.auto));
				}else{
					
					tv_auto.setText(context.getResources().getString(R.string.auto_close));
				}
			}
		}
	}
	 @Override
	    public void onClick(View v) {
	        // A new Message and Bundle are built on every click, so no data carries over from an
	        // earlier tap.
	        Message message = new Message(); 	      
	        Bundle data = new Bundle();
	    	switch (v.getId()){


	    	case R.id.r1 :
	    		
	    	    data.putInt("response_text_key", position); 
	    	    data.putInt("response_text_key2", id); 
				message.what = 5;
	            message.setData(data);
	            handler.sendMessage(message);
	            break;
	            
	    	case R.id.r2:
	    		
	    	    data.putInt("response_text_key", position); 
	    	    data.putInt("response_text_key2", id); 
				message.what = 3;
	            message.setData(data);
	            handler.sendMessage(message);
	            
	            break;
	            
	    	case R.id.r3:
	    		
	    		
	    	    data.putInt("response_text_key", position); 
	    	    data.putInt("response_text_key2", id); 
				message.what = 6;
	            message.setData(data);
	            handler.sendMessage(message);
	            
	            break;
	            
	    	// This branch sends what 7 only when a view with id r4 delivers its click to this
	    	// listener.
	    	case R.id.r4:
	    		

	    	    data.putInt("response_text_key", position); 
	    	    data.putInt("response_text_key2", id); 
				message.what = 7;
	            message.setData(data);
	            handler.sendMessage(message);
	            
	            break;
	            
	    	case R.id.r5:
	    		
	    		
	    	    data.putInt("response_text_key", position); 
	    	    data.putInt("response_text_key2", id); 
				message.what = 9;
	            message.setData(data);
	            handler.sendMessage(message);
	            
	            break;

	    	// Clicks from any other view send nothing, but the dialog still closes below.
	    	default : 
	    		break;
	    	}
    		
    		// dismiss runs after the switch, so the dialog closes on every click, after any
    		// message has already been queued on the handler.
    		dismiss();
	 }
}
