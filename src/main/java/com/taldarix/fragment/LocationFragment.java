/*
 * Drives a gauge screen whose needle turns with an angle value carried by locally broadcast
 * readings, and raises a looping alarm sound when that angle passes a limit set by the chosen
 * alert distance. onCreateView restores the saved distance step, alarm flag and language
 * background, then registers UARTStatusChangeReceiver. The receiver updates the device name on
 * connect and disconnect broadcasts; on reading broadcasts it rotates the needle and, while the
 * alarm is on, checks the threshold every 80 readings. The click handler, the receiver, soundRing
 * and onDestroyView all share ring, hasRing and mPlayer, so a player started in one is stopped and
 * released in another. onDestroyView unregisters the receiver and releases the player.
 */
package com.taldarix.fragment;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.NumberPicker;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.taldarix.MyApplication;
import com.taldarix.R;
import com.taldarix.util.Const;
import com.nineoldandroids.animation.ObjectAnimator;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

@SuppressLint("InflateParams")
public class LocationFragment extends Fragment implements View.OnClickListener,
		Const, NumberPicker.OnValueChangeListener, NumberPicker.OnScrollListener,
		NumberPicker.Formatter {

	private ImageView iv_distance, iv_position, iv_alert, iv_signal;
	/**
	 * Holds a picker index from 0 to 3, not meters; the distance in meters is always (index + 1) *
	 * 5, so index 0 is 5 m and index 2 is 15 m.
	 */
	private int position_distance;// 如果没有获得过的话，默认就是20米
	private RelativeLayout r2;
	private TextView tv_meter, tv_distance;
	private Context context;
	private MyApplication myApp;

	private boolean ring;
	private TextView name;
	private SeekBar seekbar;
	private AudioManager mAudioManager;
	private boolean hasRing = false;

	private LinearLayout container;

	private static List<Integer> listInteger = new ArrayList<Integer>();
	private static List<Double> listDouble = new ArrayList<Double>();
	private int flag = 1;
	private int point = 20;
	private int count = 0;
	private double sum = 0;
	private double[] tmpBuf = new double[5];
	private double lastDistance;
	private int lastRssi;

	private BitmapDrawable bmd;

	@Override
	@Nullable
	public View onCreateView(LayoutInflater inflater,
			@Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.new_location_fragment, null,
				false);
		context = view.getContext();
		myApp = (MyApplication) context.getApplicationContext();
		mAudioManager = (AudioManager) context
				.getSystemService(Context.AUDIO_SERVICE);
		iv_distance = (ImageView) view.findViewById(R.id.iv_distance);
		iv_position = (ImageView) view.findViewById(R.id.iv_position);
		iv_alert = (ImageView) view.findViewById(R.id.iv_alert);
		iv_signal = (ImageView) view.findViewById(R.id.iv_signal);

		iv_alert.setOnClickListener(this);
		iv_position.setOnClickListener(this);
		iv_signal.setOnClickListener(this);

		r2 = (RelativeLayout) view.findViewById(R.id.r2);

		tv_meter = (TextView) view.findViewById(R.id.tv_meter);
		tv_distance = (TextView) view.findViewById(R.id.tv_distance);
		SharedPreferences sharedata1 = context.getSharedPreferences(
				"bdistance", Context.MODE_PRIVATE);
		// The index is written under the same key by the save button in showDialog; a saved 1
		// shows as (1 + 1) * 5 = 10 meters.
		position_distance = sharedata1.getInt("content", 3);// default 3 stands
															// for 20
		tv_meter.setText("" + (position_distance + 1)
				* 5
				+ context.getResources().getString(
						R.string.meter));
		// Published on the application object so that readers of getDistance_alert, including the
		// receiver's distance estimate, see the same meters as the label.
		myApp.setDistance_alert((position_distance + 1)
				* 5);

		/* 铃声设置 **/

		SharedPreferences sharedata3 = context.getSharedPreferences(
				"bRingAlarm", Context.MODE_PRIVATE);
		// Decides whether the receiver counts readings toward alarm checks; the click handler
		// flips it and saves it under the same key.
		ring = sharedata3.getBoolean("content", true);// default true
		if (ring) {
			iv_alert.setBackground(context.getResources().getDrawable(R.drawable.icon_alert));
		} else {
			iv_alert.setBackground(context.getResources().getDrawable(R.drawable.icon_alert_ban));
		}

		/* 根据语言切换背景 **/
		SharedPreferences sharedata = context.getSharedPreferences("blanguage",
				Context.MODE_PRIVATE);
		// Only indexes 0 to 2 change the background; any other stored value leaves r2 with its
		// layout background.
		int language = sharedata.getInt("num", 0);
		switch (language) {
		case 0:
			r2.setBackground(context.getResources().getDrawable(R.drawable.location_bg_en));
			break;
		case 1:
			r2.setBackground(context.getResources().getDrawable(R.drawable.location_bg));
			break;
		case 2:
			r2.setBackground(context.getResources().getDrawable(R.drawable.location_bg));
			break;
		}
		
		// Paired with the unregister in onDestroyView, so each created view holds exactly one
		// registration.
		LocalBroadcastManager.getInstance(context).registerReceiver(UARTStatusChangeReceiver, makeGattUpdateIntentFilter());
		bitmapOrg = BitmapFactory.decodeResource(context.getResources(), R.drawable.distance);
		name = (TextView)view.findViewById(R.id.name);
		// When no device is connected yet, the name stays empty until the connected broadcast
		// arrives.
		if(myApp.isConnect()){
			name.setText(myApp.getDeviceName());
		}
		return view;
	}

	/**
	 * Builds the filter for the three actions that the receiver's onReceive compares against.
	 */
	private IntentFilter makeGattUpdateIntentFilter() {
		final IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction("com.taldarix.bluetooth.ACTION_RSSI");
		intentFilter.addAction("com.nordicsemi.nrfUART.ACTION_GATT_CONNECTED");
		intentFilter.addAction("com.nordicsemi.nrfUART.ACTION_GATT_DISCONNECTED");
		return intentFilter;
	}
	

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.iv_signal:
			showSoundDialog();
			break;
		case R.id.iv_position:
			// The picker opens at the current index, so it starts on the saved step.
			showDialog(position_distance);
			break;
		case R.id.iv_alert:

			// Turning the alarm off also stops and releases any playing player and clears hasRing,
			// so the next enabled check starts a fresh one.
			if (ring) {
				ring = false;
				iv_alert.setBackground(context.getResources().getDrawable(R.drawable.icon_alert_ban));
				hasRing = false;
				if (mPlayer != null) {
					mPlayer.stop();
					mPlayer.release();
					mPlayer = null;
				}
			} else {
				ring = true;
				iv_alert.setBackground(context.getResources().getDrawable(R.drawable.icon_alert));
			}

			// 将其保存到本地
			SharedPreferences sharedata1 = context.getSharedPreferences(
					"bRingAlarm", Context.MODE_PRIVATE);
			// commit writes synchronously, so the next onCreateView reads the flag just set.
			SharedPreferences.Editor editor1 = sharedata1.edit();
			editor1.putBoolean("content", ring);
			editor1.commit();

			break;
		}
	}

	/**
	 * Counts readings received while the alarm is on; the receiver resets it to 0 after each
	 * check.
	 */
	private int times = 0;

		/**
		 * Null means no alarm is playing; every path that stops the player also releases it and
		 * sets it back to null, so a released player is never reused.
		 */
		MediaPlayer mPlayer = null;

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
			/* rssi */
			if (action.equals("com.taldarix.bluetooth.ACTION_RSSI")) {
				int signal = intent.getExtras().getInt("returnKey");
				float angle = intent.getExtras().getFloat("com.taldarix.bluetooth.ACTION_DATA_ANDLE");

				if (ring) {// 如果打开了声音
					times++;
					// 每收到80次数据才检查一次是否需要报警
					if (times >= 80) {
						// The limit is 270 scaled by meters / 20: for index 3 (20 m) it is 270,
						// for index 1 (10 m) it is 135, for index 0 (5 m) it is 67.5. It is
						// compared with the raw angle, before the 0.65 scaling below.
						if (angle > (270 * ((position_distance + 1) * 5 / 20f))) {// 报警
							soundRing();
							// Set after soundRing so that later checks above the limit pass its
							// guard without creating a second player while the first keeps
							// looping.
							hasRing = true;
						} else {// 取消报警
							hasRing = false;
							if (mPlayer != null) {
								mPlayer.stop();
								mPlayer.release();
								mPlayer = null;
							}
						}
						times = 0;
					}
				}
				/* == 给出具体的距离 == */
				count++;
				if (count >= 30) {
					count = 0;
					// Proportional estimate: an angle of 135 with a 20 m alert distance gives 135
					// / 270 * 20 = 10 m.
					float fdistance = (angle / 270f)
							* (float) myApp.getDistance_alert();
				}

				// Scales the raw value for the needle and clamps it to 0..270; a raw 130 becomes
				// 200, and any raw value from 175.5 up reaches 270.
				angle = (float) (angle / 0.65);
				if (angle > 270) {
					angle = 270;
				} else if (angle <= 0) {
					angle = 0;
				}
				// setAngle clamps again to -45..225, so a raw 160 (246.2 after scaling) is drawn
				// at 225.
				setAngle(angle);
			}
		}
	};

	// 启动报警
	private void soundRing() {
		if (!hasRing) {// 表示一开始是没有的，需要进行播放
/* 如果一开始是 播放的就只需要考虑结束的时候关闭了 **/
			SharedPreferences sharedata = context.getSharedPreferences(
					"bAlarm", Context.MODE_PRIVATE);
			// A missing id reads as -1 and selects the bundled alarm; otherwise the URI saved
			// under "address" is played.
			long id = sharedata.getLong("id", -1);
			if (id < 0) {
				// MediaPlayer.create returns an already prepared player, so start can follow
				// directly, while the custom branch must call setDataSource and prepare first.
				mPlayer = MediaPlayer.create(context, R.raw.alarm);
				mPlayer.setLooping(true);
				mPlayer.start();
			} else {// 使用用户自定义的音乐
				mPlayer = new MediaPlayer();
				String address = sharedata.getString("address", "");
				Uri ring_url = Uri.parse(address);
				try {
					mPlayer.setDataSource(context.getApplicationContext(), ring_url);
					mPlayer.setLooping(true);
					mPlayer.prepare();
					mPlayer.start();
				} catch (IllegalArgumentException e) {
					e.printStackTrace();
				} catch (SecurityException e) {
					e.printStackTrace();
				} catch (IllegalStateException e) {
					e.printStackTrace();
				} catch (IOException e) {
					e.printStackTrace();
				}

			}
		}
	}

	/**
	 * Starts a new 500 ms rotation animation from the needle's current rotation to the target,
	 * kept within -45..225 degrees.
	 */
	private void setAngle(float angle) {
		if (angle > 225) {
			ObjectAnimator.ofFloat(iv_distance, "rotation", 225f)
					.setDuration(500).start();
		} else if (angle < -45) {
			ObjectAnimator.ofFloat(iv_distance, "rotation", -45).setDuration(500)
					.start();
		} else {
			ObjectAnimator.ofFloat(iv_distance, "rotation", angle)
					.setDuration(500).start();
		}
	}


	@Override
	public void onDestroyView() {
		super.onDestroyView();
		LocalBroadcastManager.getInstance(context).unregisterReceiver(UARTStatusChangeReceiver);
		// Nothing can turn a ringing alarm off once the view is gone, so it stops here.
		hasRing = false;
		if (mPlayer != null) {
			mPlayer.stop();
			mPlayer.release();
			mPlayer = null;
		}
		// The isRecycled check means a bitmap that was already recycled is skipped rather than
		// recycled twice.
		if (resizedBitmap != null && !resizedBitmap.isRecycled()) {
			resizedBitmap.recycle();
			resizedBitmap = null;
			System.gc();
		}
	}

	/** 加载Number的选择 **/
	private void showDialog(int position) {
		View textEntryView = LayoutInflater.from(context).inflate(
				R.layout.distance_dialog, null);
		final NumberPicker np = (NumberPicker) textEntryView.findViewById(R.id.wv);
		np.setFormatter(this);
		np.setOnValueChangedListener(this);
		np.setOnScrollListener(this);
		// The displayed labels map index 0..3 to 5, 10, 15 and 20, matching the (index + 1) * 5
		// used when saving.
		String[] level = { "5", "10", "15", "20" };
		np.setDisplayedValues(level);
		np.setMinValue(0);
		np.setMaxValue(level.length - 1);
		np.setValue(position);
		np.setDescendantFocusability(NumberPicker.FOCUS_BLOCK_DESCENDANTS);
		AlertDialog.Builder builder;
		builder = new AlertDialog.Builder(context);
		builder.setTitle(context.getResources()
				.getString(R.string.alert_distance_text));
		builder.setView(textEntryView);
		builder.setPositiveButton(
				context.getResources().getString(R.string.save),
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int whichButton) {
						// The index is read only on save; cancel leaves the label, the application
						// distance and the stored value unchanged.
						position_distance = np.getValue();
						tv_meter.setText(""
								+ (position_distance + 1)
								* 5
								+ context.getResources().getString(
										R.string.meter));
						myApp.setDistance_alert((position_distance + 1) * 5);
						// 将其存到本地
						SharedPreferences sharedata = context
								.getSharedPreferences("bdistance",
										Context.MODE_PRIVATE);
						SharedPreferences.Editor editor = sharedata.edit();
						editor.putInt("content", position_distance);
						editor.commit();
					}
				});
		builder.setNegativeButton(
				context.getResources().getString(R.string.cancel),
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int whichButton) {

					}
				});

		builder.show();
	}

	/**
	 * Pads one-digit values with a leading zero, so 7 becomes "07" and 12 stays "12".
	 */
	@Override
	public String format(int value) {
		String tmpStr = String.valueOf(value);
		if (value < 10) {
			tmpStr = "0" + tmpStr;
		}
		return tmpStr;
	}

	@Override
	public void onValueChange(NumberPicker picker, int oldVal, int newVal) {
	}

	/**
	 * Returns the index of the first entry equal to s, or 0 when nothing matches or the array is
	 * empty, so a miss looks like the first entry; "15" in the level labels gives 2.
	 */
	private int getNumData(String s, String[] Array) {
		int num = 0;
		for (int i = 0; i < Array.length; i++) {
			if (s.equals(Array[i])) {
				num = i;
				break;
			}
		}
		return num;
	}

	@Override
	public void onScrollStateChange(NumberPicker view, int scrollState) {
	}

/** 设置音量 **/
	private void showSoundDialog() {
		View textEntryView = LayoutInflater.from(context).inflate(
				R.layout.seekbar_dialog, null);
		// The bar starts at the current music-stream volume, so the dialog shows the live level.
		int currentVolume = mAudioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
		seekbar = (SeekBar) textEntryView.findViewById(R.id.seekbar);
		seekbar.setProgress(currentVolume);
		/* 触摸事件 **/
		seekbar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {

			}

			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {

			}

			@Override
			public void onProgressChanged(SeekBar seekBar, int progress,
					boolean fromUser) {
				// Runs for programmatic changes too, since fromUser is not checked; setProgress
				// from the key handler therefore writes the same volume back.
				mAudioManager.setStreamVolume(AudioManager.STREAM_MUSIC, progress, 0);
			}
		});
		AlertDialog.Builder builder = new AlertDialog.Builder(context,
				AlertDialog.THEME_HOLO_DARK);
		builder.setView(textEntryView);
		// Volume keys move the music stream one step and then resync the bar; returning true
		// consumes those keys, while other keys fall through to the dialog.
		builder.setOnKeyListener(new DialogInterface.OnKeyListener() {
			@Override
			public boolean onKey(DialogInterface dialog, int keyCode,
					KeyEvent event) {
				boolean toReturn = false;
				int currentVolume;
				switch (keyCode) {
				/* 加音量 **/
				case KeyEvent.KEYCODE_VOLUME_UP:
					mAudioManager.adjustStreamVolume(
							AudioManager.STREAM_MUSIC,
							AudioManager.ADJUST_RAISE, 0);
					currentVolume = mAudioManager
							.getStreamVolume(AudioManager.STREAM_MUSIC);
					seekbar.setProgress(currentVolume);
					toReturn = true;
					break;
				case KeyEvent.KEYCODE_VOLUME_DOWN:
					mAudioManager.adjustStreamVolume(
							AudioManager.STREAM_MUSIC,
							AudioManager.ADJUST_LOWER, 0);
					currentVolume = mAudioManager
							.getStreamVolume(AudioManager.STREAM_MUSIC);
					seekbar.setProgress(currentVolume);
					toReturn = true;
					break;
				default:
					break;
				}
				return toReturn;
			}

		});
		builder.show();
	}

	private Bitmap resizedBitmap = null;
	private Bitmap bitmapOrg = null;
	/**
	 * Catches any exception thrown while drawing and logs a warning, so a failed draw, such as one
	 * using a recycled bitmap, leaves the view unpainted instead of ending the app.
	 */
	class MyImageView extends ImageView {

		public MyImageView(Context context) {
			super(context);
		}

		@Override
		protected void onDraw(Canvas canvas) {
			try {
				super.onDraw(canvas);
			} catch (Exception e) {
				Log.w("MyImageView",
						"-> onDraw() Canvas: trying to use a recycled bitmap");
			}
		}

	}

}
