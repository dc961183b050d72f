/*
 * Donation picker view: it inflates donate_layout, then asks the hosting activity which donation
 * products are already owned and hides the matching radio options, so only amounts not yet bought
 * can be chosen.
 */
package com.galverix.glance;

import android.content.Context;
import android.view.View;
import android.widget.RadioButton;
import android.widget.RelativeLayout;

import com.galverix.glance.activity.SettingsBaseActivity;
import com.galverix.glance.util.Logger;

public class DonateView extends RelativeLayout {
	/**
	 * Must be built with a SettingsBaseActivity as the context, because initDonateOptions casts it
	 * to query purchases.
	 */
	public DonateView(Context context) {
		super(context);
		initDonateOptions(context);
	}

	// hides the donate options that have already been purchased
	private void initDonateOptions(Context context) {
		inflate(context, R.layout.donate_layout, this);

		try {

			RadioButton dropdollar_donate_options1 = (RadioButton) findViewById(R.id.dropdollar_donate_options1);

			// Each option is checked on its own; a false result leaves it visible, and GONE
			// removes it from the layout so the remaining options close the gap.
			if (((SettingsBaseActivity) context)
					.isPurchased("com.galverix.glance.donate.five_dolar_1")) {
				dropdollar_donate_options1.setVisibility(View.GONE);
			}

			RadioButton dropdollar_donate_options2 = (RadioButton) findViewById(R.id.dropdollar_donate_options2);
			if (((SettingsBaseActivity) context)
					.isPurchased("com.galverix.glance.donate.two_dolar")) {
				dropdollar_donate_options2.setVisibility(View.GONE);
			}
			RadioButton dropdollar_donate_options3 = (RadioButton) findViewById(R.id.dropdollar_donate_options3);
			if (((SettingsBaseActivity) context)
					.isPurchased("com.galverix.glance.donate.five_dolar")) {
				dropdollar_donate_options3.setVisibility(View.GONE);
			}
			RadioButton dropdollar_donate_options4 = (RadioButton) findViewById(R.id.dropdollar_donate_options4);
			if (((SettingsBaseActivity) context)
					.isPurchased("com.galverix.glance.donate.ten_dolar")) {
				dropdollar_donate_options4.setVisibility(View.GONE);
			}
			RadioButton dropdollar_donate_options5 = (RadioButton) findViewById(R.id.dropdollar_donate_options5);
			if (((SettingsBaseActivity) context)
					.isPurchased("com.galverix.glance.donate.twenty_dolar")) {
				dropdollar_donate_options5.setVisibility(View.GONE);
			}
			RadioButton dropdollar_donate_options6 = (RadioButton) findViewById(R.id.dropdollar_donate_options6);
			if (((SettingsBaseActivity) context)
					.isPurchased("com.galverix.glance.donate.two_dolar")) {
				dropdollar_donate_options6.setVisibility(View.GONE);
			}

		} catch (Exception e) {
			// Any failure, such as a context that is not a SettingsBaseActivity or a missing radio
			// id, is only logged, and options not yet reached stay visible.
			Logger.error(e.getMessage());
		}

	}
}
