/*
 * Feedback form that inflates its layout into this view, hides the share-log checkbox when logging
 * is off and returns the typed text.
 */
package com.galverix.glance;

import android.content.Context;
import android.view.View;
import android.widget.CheckBox;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.galverix.glance.util.Logger;

public class FeedbackView extends RelativeLayout {

	public FeedbackView(Context context) {
		super(context);
		
		initView(context);
	}

	private void initView(Context context) {
		inflate(context, R.layout.layout_feedback, this);
		
		final CheckBox shareLogCheckbox = (CheckBox) findViewById(R.id.shareLogCheck);
		if (!Logger.LOGGING_ENABLED){
			shareLogCheckbox.setVisibility(View.GONE);
		}
	}
	
	public String getContent(){
		TextView txt = (TextView) findViewById(R.id.txtContentFeedback);
		// Null text becomes "", so callers never get null.
		return txt.getText() == null ? "" : txt.getText().toString();
	}
	

}
