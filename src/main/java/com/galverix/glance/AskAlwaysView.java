/*
 * Custom RelativeLayout that only inflates ask_always_layout into itself when constructed; it
 * holds no state or logic.
 */
package com.galverix.glance;

import android.content.Context;
import android.widget.RelativeLayout;

public class AskAlwaysView extends RelativeLayout{
	public AskAlwaysView(Context context) {
		super(context);
		initView(context);
	}

	private void initView(Context context) {
		inflate(context, R.layout.ask_always_layout, this);
	}

}
