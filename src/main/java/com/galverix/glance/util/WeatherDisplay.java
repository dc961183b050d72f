/*
 * Shows a Weather result in a TextView as a temperature in the preferred units, followed by the
 * description and a condition icon drawn to its left.
 */
package com.galverix.glance.util;

import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.TextView;

import com.galverix.glance.GlanceApp;
import com.galverix.glance.weather.model.Weather;

public class WeatherDisplay {
	
	public static double toFahrenheit(double celsius) {
		// For example, 20 °C gives 9 * 20 / 5 + 32 = 68.
		return (((9 * celsius) / 5) + 32);
	}

	public static void showWeather(TextView view, Weather weatherInfo, String units) {
		try {
			if (weatherInfo != null) {
				Logger.debug("showing weather");
				
				PrefsManager sharedPref = GlanceApp.getSharedPrefWrapper(view.getContext());
				// The weather_style preference, not the units argument, decides the conversion;
				// any value other than metric converts to Fahrenheit.
				String temperatureStyle  = sharedPref.getString("weather_style", "metric");
				double temp = weatherInfo.main.temp;
				if (!temperatureStyle.equals("metric")) {
					temp = toFahrenheit(temp);
				}
				view.setText(GlanceUtils.formatTemperature(temp, temperatureStyle) + " " + weatherInfo.weather.description);

				try {
					Resources r = view.getResources();
					// The icon code prefixed with d names the drawable. An unknown name throws,
					// which is logged while the text still shows.
					Drawable drawable = r.getDrawable(r.getIdentifier("d"+weatherInfo.weather.icon, "drawable", view.getContext().getPackageName()));
					drawable.setBounds(0, 0, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight());
					view.setCompoundDrawables(drawable, null, null, null);
				}
				catch(Exception e) {
					Logger.error(e.getMessage());
				}
				view.setVisibility(View.VISIBLE);
			}
		}
		catch (Exception e) {
			Logger.error(e.getMessage());
		}
	}
}
