/*
 * Fetches current weather on a background thread and publishes it on the UI thread. A constructor
 * builds the request URL from coordinates or a city name. doInBackground appends a language,
 * performs an HTTP GET and parses the JSON into a Weather. onPostExecute shows the result in view
 * when set, and stores it in ContentController's static weatherInfo and lastWeatherUpdate fields.
 * Set view or context before execute for localized descriptions to be used.
 */
package com.galverix.glance.weather;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.AsyncTask;
import android.widget.TextView;

import com.galverix.glance.util.ContentController;
import com.galverix.glance.util.Logger;
import com.galverix.glance.util.WeatherDisplay;
import com.galverix.glance.weather.model.Weather;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Locale;
import java.util.Random;

public class WeatherFetcher extends AsyncTask {

	private LocationManager locationManager;
	private String url;
	private boolean useGps = false;
	private boolean localeSupported = false;
	private String units;
	public TextView view;
	public Context context;
	
	/**
	 * Both constructors let the glance.weather.url system property replace this base URL.
	 */
	private static String weatherUrl = "http://api.openweathermap.org/data/2.5/weather?appid=";
	private static String iconUrl = "http://openweathermap.org/img/w/";
	
	// api keys of the weather service, one is picked at random for each request
	private static String [] apiKeys = { "YOUR_API_KEY_1", "YOUR_API_KEY_2", "YOUR_API_KEY_3", "YOUR_API_KEY_4", "YOUR_API_KEY_5", 
											"YOUR_API_KEY_6", "YOUR_API_KEY_7", "YOUR_API_KEY_8", "YOUR_API_KEY_9", "YOUR_API_KEY_10",
											"YOUR_API_KEY_11", "YOUR_API_KEY_12", "YOUR_API_KEY_13", "YOUR_API_KEY_14" };
	
	// languages requested from the service for the description
	public static String[] languages = {
        "en", "it", "ru", "es", "uk", "de", "pt", "ro", "pl", "fi",
        "nl", "fr", "bg", "sv", "zh_tw", "zh", "tr", "hr", "ca" };
	
	public WeatherFetcher(double latitude, double longitude, String units)
    {
        this.units = units;
		url = System.getProperty("glance.weather.url", weatherUrl) + randomApiKey() + "&lat=" + latitude + "&lon=" + longitude + "&units=" + this.units;
    }
	
	public WeatherFetcher(String cityName, String units)
    {
        this.units = units;
		// spaces in city name must be replaced by "%20"
        cityName = cityName.trim();
        // Only spaces are encoded, so "New York" becomes "New%20York" and other reserved
        // characters pass through unchanged.
        cityName = cityName.replaceAll(" ", "%20");
		url = System.getProperty("glance.weather.url", weatherUrl) + randomApiKey() +  "&units=" + this.units + "&q=" + cityName;
    }
	
	/**
	 * Returns null on any failure, including network errors and a response missing a required JSON
	 * key; showResult then keeps the previous weather.
	 */
	private Weather fetchWeather(String urlString, int timeout) {
		Weather weatherObj = new Weather(); 
		HttpURLConnection conn = null;
		try {
			Logger.debug("readFromJson");
			URL url = new URL(urlString);
			// read from the URL
			conn = (HttpURLConnection) url.openConnection();
		    // The connect timeout is fixed at 30 s; only the read timeout, 3000 ms from
		    // fetchInBackground, comes from the argument.
		    conn.setConnectTimeout(30000);
		    conn.setReadTimeout(timeout);
			conn.setRequestMethod("GET");
			conn.setDoInput(true);
			conn.setDoOutput(true);
			conn.connect();
			StringBuffer json = new StringBuffer();
			InputStream is = conn.getInputStream();
			BufferedReader rd = new BufferedReader(new InputStreamReader(is));
			String line;
			while ((line = rd.readLine()) != null) {
				json.append(line + "\r\n");
			}
			is.close();
			conn.disconnect();
			// fill a weather object 
			weatherObj = Weather.fromJson(json.toString());
			
			
			// language not supported by the service: use the description from the app resources
			if(context == null && view != null) context = view.getContext();
			// When the locale was not matched, the description is swapped for a string resource
			// named icon_ plus the condition id, e.g. icon_800 for id 800. A missing resource
			// throws, and the service's text stays.
			if(!localeSupported && context != null) {
				try {
					int descriptionResId = context.getResources().getIdentifier("icon_"+weatherObj.weather.id, "string", context.getPackageName());
					String localDescription = context.getString(descriptionResId);
					if(localDescription != null && !localDescription.equals("")) {
						weatherObj.weather.description = localDescription;
					}
				}
				catch(Exception e) {
					Logger.error(e.getMessage());
				}
			}// if
		} catch (Throwable t) {
		    Logger.error(t.getMessage());
		    weatherObj = null;
		} finally {
			if(conn != null) conn.disconnect();
		}
		return weatherObj;
	}
	
	/**
	 * Return a random api key used for the weather service.
	 * @return The api key
	 */
	private String randomApiKey() {
		// Each key has an equal chance, and the choice is made once per instance when a
		// constructor builds the URL.
		Random r = new Random();
		return apiKeys[r.nextInt(apiKeys.length)];
	}
	
	/**
	 * Also sets localeSupported, which fetchWeather reads, so this must run before the fetch; an
	 * unmatched language falls back to en.
	 */
	private String detectLanguage() {
		String language = Locale.getDefault().getLanguage();
		for(int i = 0; i < languages.length; i++) {
			if(language.equals(languages[i])) {
				localeSupported = true;
				return language;
			}
		}
		localeSupported = false;
		return "en";
	}
	
	protected Weather fetchInBackground(Object...  args) {
		// Adds the lang parameter once per run; setLanguage appends, so a second call would add a
		// duplicate.
		setLanguage(detectLanguage());
		if(useGps) {
	        try {
	        	Location l = locationManager.getLastKnownLocation("gps");
	        	double lon = l.getLongitude();
	        	double lat = l.getLatitude();
	        	url = url.replace("$LA",""+lat);
	        	url = url.replace("$LO",""+lon);
	        }
	        catch(Exception e) {
	        	Logger.error("Eccezione: " + e.getMessage());
	        }
		}
		return fetchWeather(url, 3000);
	}
	
	protected void showResult(Weather weather) {
		try {
						
			if(weather != null) {
				
				if(view != null) {
					WeatherDisplay.showWeather(view, weather, units);
				}
				
				// do not overwrite the good icon with a wrong one
				if(weather.weather.drawable == null && ContentController.weatherInfo != null) {
					// Reached when the new result has no drawable: the previously cached one is
					// carried over so the icon is not lost on refresh.
					weather.weather.drawable = ContentController.weatherInfo.weather.drawable;
				}
				
				ContentController.weatherInfo = weather;
				ContentController.lastWeatherUpdate = System.currentTimeMillis();
			}
		}
		catch(Exception e) {
			Logger.error(e.getMessage());
		}
	}
	
	public void setLanguage(String language) {
		url = url + "&lang=" + language;
	}

	@Override
	protected Object doInBackground(Object[] params) {
		return fetchInBackground(params);
	}

	@Override
	protected void onPostExecute(Object result) {
		showResult((Weather) result);
	}

}
