/*
 * Shows the connected device's name and lets the user switch the weight unit between pounds and
 * kilograms. The unit is kept as the boolean "content" in the "bweight" preferences, restored in
 * onCreateView and rewritten on each toggle. The add icon opens DeviceListActivity. A local
 * receiver, registered in onCreateView and removed in onDestroyView, updates the name on connect
 * and disconnect broadcasts.
 */
package com.taldarix.fragment;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.content.LocalBroadcastManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.taldarix.DeviceListActivity;
import com.taldarix.MyApplication;
import com.taldarix.R;

public class KGFragment extends Fragment implements View.OnClickListener{
	private ImageView iv_add;
	private TextView name;
	private MyApplication myApp;
	private TextView tv_unit;
	private RelativeLayout r3;
	/**
	 * Mirrors the saved flag: true means pounds (ibs text, cn background), false means kilograms
	 * (kg text, en background).
	 */
	private boolean isPound;
	private Context context;
	@Override
	@Nullable
	public View onCreateView(LayoutInflater inflater,
			@Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.new_kg_fragment, null, false);
		// Taken from the inflated view; the click handler and onDestroyView rely on it, so they
		// assume onCreateView ran first.
		context = view.getContext();
		myApp = (MyApplication) context.getApplicationContext();
		name = (TextView)view.findViewById(R.id.name);
		if(myApp.isConnect()){
			name.setText(myApp.getDeviceName());	
		}
		tv_unit = (TextView)view.findViewById(R.id.tv_unit);
		iv_add = (ImageView)view.findViewById(R.id.iv_add);
		iv_add.setOnClickListener(this);
		r3 = (RelativeLayout)view.findViewById(R.id.r3);
		r3.setOnClickListener(this);
		
		// Restores the last chosen unit so the toggle's look matches it; a missing value defaults
		// to false, i.e. kilograms.
		SharedPreferences sheardata = context.getSharedPreferences("bweight",Context.MODE_PRIVATE);
		isPound = sheardata.getBoolean("content", false);
		if (isPound) {
			r3.setBackground(context.getResources().getDrawable(R.drawable.cn));
			tv_unit.setText(context.getResources().getString(R.string.ibs));
		} else {
			r3.setBackground(context.getResources().getDrawable(R.drawable.en));
			tv_unit.setText(context.getResources().getString(R.string.kg));
		}
		
		// Paired with the unregister in onDestroyView.
		LocalBroadcastManager.getInstance(context).registerReceiver(
				UARTStatusChangeReceiver, makeGattUpdateIntentFilter());
		return view;
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		// Without this, LocalBroadcastManager would keep the receiver, and through it this
		// fragment's views, after they are gone.
		LocalBroadcastManager.getInstance(context).unregisterReceiver(UARTStatusChangeReceiver);
	}

	@Override
	public void onClick(View v) {
		switch(v.getId()){
		case R.id.iv_add:
			Intent intent = new Intent(context,
					DeviceListActivity.class);
			startActivity(intent);
			// Applies slide animations to the launch; the call must come right after startActivity
			// to take effect.
			getActivity().overridePendingTransition(R.anim.push_left_in,	R.anim.push_left_out);
			break;
		case R.id.r3:
			// Each branch flips the flag, updates the text and background, and commits
			// synchronously, so the new unit is on disk before the click returns.
			if (isPound) {
				isPound = false;
				r3.setBackground(context.getResources().getDrawable(R.drawable.en));
				tv_unit.setText(context.getResources().getString(R.string.kg));
				SharedPreferences sharedata = context.getSharedPreferences("bweight",Context.MODE_PRIVATE);
				SharedPreferences.Editor editor = sharedata.edit();
				editor.putBoolean("content", false);
				editor.commit();
			} else {
				isPound = true;
				tv_unit.setText(context.getResources().getString(R.string.ibs));
				r3.setBackground(context.getResources().getDrawable(R.drawable.cn));
				SharedPreferences sharedata = context.getSharedPreferences("bweight",Context.MODE_PRIVATE);
				SharedPreferences.Editor editor = sharedata.edit();
				editor.putBoolean("content", true);
				editor.commit();
			}
			break;
		}
	}
	
	/**
	 * Only tracks the connection for the name label; unlike the battery screen it sends no request
	 * to the device.
	 */
	private final BroadcastReceiver UARTStatusChangeReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (action.equals("com.nordicsemi.nrfUART.ACTION_GATT_CONNECTED")) {
				name.setText(myApp.getDeviceName());
			}
			if (action.equals("com.nordicsemi.nrfUART.ACTION_GATT_DISCONNECTED")) {
				name.setText("");
			}
		}
	};
	
	private IntentFilter makeGattUpdateIntentFilter() {
		final IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction("com.nordicsemi.nrfUART.ACTION_GATT_CONNECTED");
		intentFilter.addAction("com.nordicsemi.nrfUART.ACTION_GATT_DISCONNECTED");
		return intentFilter;
	}

}
