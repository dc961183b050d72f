/*
 * Writes a Weather result into a TextView: the temperature and description as text, a condition
 * icon to the left, and then makes the view visible. The unit comes from the weather_style
 * preference, and any value other than "metric" converts the temperature to Fahrenheit. A null
 * result leaves the view untouched, and any failure is logged.
 */
package com.galverix.glance.utils;

import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.TextView;

import com.galverix.glance.util.GlanceUtils;
import com.galverix.glance.util.PrefsManager;
import com.galverix.glance.weather.models.Weather;

public class WeatherUtils {
    public static void displayWeather(TextView mWeather, Weather result, String units){
        try {
            if (result != null) {
                LogUtils.d("showing weather");
                String style = new PrefsManager(mWeather.getContext(), Constants.SHARED_PREFERENCE_NAME).getString("weather_style", "metric");
                double temp = result.main.temp;
                if(!style.equals("metric")) {
                    // Treats result.main.temp as Celsius.
                    temp = CtoF(temp);
                }
                mWeather.setText(GlanceUtils.formatTemperature(temp, style) + " " + result.weather.description);

                try {
                    Resources res = mWeather.getResources();
                    // Looks up the icon by a resource name made of "d" and the weather's icon
                    // code. A missing name yields id 0, so getDrawable throws; the inner catch
                    // logs it, and the text still shows without an icon.
                    String mDrawableName = "d" +  result.weather.icon;
                    int resID = res.getIdentifier(mDrawableName, "drawable", mWeather.getContext().getPackageName());
                    Drawable image = res.getDrawable(resID);
                    // setCompoundDrawables does not size drawables, so bounds must be set first or
                    // the icon will not appear.
                    image.setBounds(0, 0, image.getIntrinsicWidth(), image.getIntrinsicHeight());
                    mWeather.setCompoundDrawables(image, null, null, null);
                } catch (Exception ed){
                    LogUtils.e(ed.getMessage());
                }

                mWeather.setVisibility(View.VISIBLE);
            }
        } catch (Exception ex) {
            LogUtils.e(ex.getMessage());
        }
    }

    public static double CtoF(double c){
        // For example, 20 gives 180 / 5 + 32 = 68, and 0 gives 32.
        return (c*9)/5 + 32;
    }
}
