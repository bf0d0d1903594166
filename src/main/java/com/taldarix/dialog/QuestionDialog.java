/*
 * A five-row picker dialog that reports the tapped row as a number from 1 to 5 to the caller's
 * Handler, then closes. Each Message has what 0 and carries the row under "response_text_key". The
 * type given to the constructor travels under "response_text_key2", so the receiver can tell which
 * request the choice answers.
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

import com.taldarix.R;
import com.taldarix.util.Const;

public class QuestionDialog extends Dialog implements OnClickListener,Const{
	
	private Context context;
	private RelativeLayout r1, r2, r3, r4, r5;
	private Handler mHandler;
	/**
	 * This value comes from the constructor's type argument and is echoed unchanged in every
	 * message.
	 */
	private int target;

	public QuestionDialog(Context context, int themeResID,int type,Handler handler) {
		super(context, themeResID);
		this.context = context;
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.question_dialog);

		r1 = (RelativeLayout) this.findViewById(R.id.r1);
		r1.setOnClickListener(this);
		r2 = (RelativeLayout) this.findViewById(R.id.r2);
		r2.setOnClickListener(this);
		r3 = (RelativeLayout) this.findViewById(R.id.r3);
		r3.setOnClickListener(this);
		r4 = (RelativeLayout) this.findViewById(R.id.r4);
		r4.setOnClickListener(this);
		r5 = (RelativeLayout) this.findViewById(R.id.r5);
		r5.setOnClickListener(this);
		mHandler = handler;
		target = type;
	}
	 @Override
	    public void onClick(View v) {
		 // Starting at 1 means a click from any view other than the five rows also reports row 1.
		 int position = 1;
	        Message message = new Message(); 	      
	        Bundle data = new Bundle();
	    	switch (v.getId()){


	    	case R.id.r1 :
	            
	    		position = 1;
	            
	            break;
	            
	    	case R.id.r2:
	    		
	    		position = 2;
	            
	            break;
	            
	    	case R.id.r3:
	    		
	    		position = 3;
	            
	            break;
	            
	    	case R.id.r4:
	    		
	    		position = 4;
	            
	            break;
	            
	    	case R.id.r5:
	    		
	    		position = 5;
	            
	            break;

	    	default : 
	    		break;
	    	}
	    	
    		// The message is sent after the switch, so every click, including the default case,
    		// posts exactly one message and then dismisses.
    		data.putInt("response_text_key", position); 
    		data.putInt("response_text_key2", target); 
			message.what = 0;
            message.setData(data);
            mHandler.sendMessage(message);
            
    		dismiss();
	 }
}
