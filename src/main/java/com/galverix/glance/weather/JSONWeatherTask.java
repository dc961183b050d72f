/*
 * Builds an OpenWeatherMap current-weather request URL from coordinates, a city name or the
 * device's last GPS fix, fetches it on a background thread and parses the JSON into a Weather.
 * Each constructor fixes the URL with a randomly chosen key and the units. doInBackground appends
 * the lang parameter, fills the $LA/$LO placeholders for the LocationManager form, then calls
 * readFromJson. onPostExecute runs on the UI thread: it shows the result in vWeather when that is
 * set and stores it in the static lastWeather and lastTimeUpdateWeather, which every task instance
 * shares. getImage is a separate blocking download of an icon PNG.
 */
package com.galverix.glance.weather;

import android.content.Context;
import android.content.res.Resources;
import android.location.Location;
import android.location.LocationManager;
import android.os.AsyncTask;
import android.widget.TextView;

import com.galverix.glance.utils.LogUtils;
import com.galverix.glance.utils.WeatherUtils;
import com.galverix.glance.weather.models.Weather;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Locale;
import java.util.Observer;
import java.util.Random;

public class JSONWeatherTask extends AsyncTask<Object, Integer, Weather> {

    /**
     * The key is appended right after "appid=", so every other parameter follows with "&".
     */
    private static String BASE_URL = "http://api.openweathermap.org/data/2.5/weather?appid=";
    private static String IMG_URL = "http://openweathermap.org/img/w/";

    /**
     * Pool of API keys; getKey draws one per task when it is constructed.
     */
    private static String[] KEYS = new String[]{"YOUR_OPENWEATHERMAP_KEY_1", "YOUR_OPENWEATHERMAP_KEY_2",
            "YOUR_OPENWEATHERMAP_KEY_3", "YOUR_OPENWEATHERMAP_KEY_4", "YOUR_OPENWEATHERMAP_KEY_5",
            "YOUR_OPENWEATHERMAP_KEY_6", "YOUR_OPENWEATHERMAP_KEY_7", "YOUR_OPENWEATHERMAP_KEY_8",
            "YOUR_OPENWEATHERMAP_KEY_9", "YOUR_OPENWEATHERMAP_KEY_10", "YOUR_OPENWEATHERMAP_KEY_11",
            "YOUR_OPENWEATHERMAP_KEY_12", "YOUR_OPENWEATHERMAP_KEY_13", "YOUR_OPENWEATHERMAP_KEY_14",};

    /**
     * Optional target view; readFromJson also uses it as the fallback source of mAppContext.
     */
    public TextView vWeather;
    public Context mAppContext;
    private String jsonurl;
    private String units;    // Units celsius fahrenheit or other
    private LocationManager lm;
    /**
     * Set only by the LocationManager constructor; it tells doInBackground to fill the $LA/$LO
     * placeholders.
     */
    private boolean automaticPositionSetup = false;
    /**
     * Written by getCurrentLang at the start of doInBackground and read later in readFromJson, on
     * the same background thread, to decide whether to substitute local description strings.
     */
    private boolean langSupported = false;

    /**
     * Static, so shared by all tasks; epoch millis of the last successful result, 0 until one
     * arrives.
     */
    public static long lastTimeUpdateWeather = 0;
    public static Weather lastWeather = null;

    /**
     * System languages not in this list are sent as "en".
     */
    public static String[] langSupport = new String[]{"en", "it", "ru", "es", "uk", "de", "pt",
            "ro", "pl", "fi", "nl", "fr", "bg", "sv", "zh_tw", "zh", "tr", "hr", "ca"};

    // lat: lat of GPS position. Ex: 51.25
    // lon: lon of GPS position Ex:  -0.53
    // units: temperature format
    public JSONWeatherTask(double lat, double lon, String _units) {
        this.units = _units;
        // Example: lat 51.25, lon -0.53, units U gives "...appid=KEY&lat=51.25&lon=-0.53&units=U".
        jsonurl = BASE_URL + getKey() + "&lat=" + lat + "&lon=" + lon + "&units=" + this.units;
    }

    // Looks up the weather by city name; spaces in the name are URL-encoded
    public JSONWeatherTask(String city, String _units) {
        this.units = _units;
        // Only spaces are encoded, so " New York " becomes "New%20York"; other characters go into
        // the URL unchanged.
        city = city.trim().replaceAll(" ", "%20");
        jsonurl = BASE_URL + getKey() + "&units=" + this.units + "&q=" + city;
    }

    // The lat and lon are taken from the last known GPS position when the task runs
    public JSONWeatherTask(LocationManager lm, String units) {
        automaticPositionSetup = true;
        this.lm = lm;
        this.units = units;
        // $LA and $LO are literal markers, replaced in doInBackground once the last known location
        // has been read.
        jsonurl = BASE_URL + getKey() + "&units=" + units + "&lat=$LA&lon=$LO";
    }

    // Picks one of the openweathermap keys at random
    private String getKey() {
        // Creates a new Random on each call; the index is uniform in [0, KEYS.length).
        return KEYS[new Random().nextInt(KEYS.length)];
    }

    /**
     * Same check as getCurrentLang but leaves langSupported untouched; it is static, so it can be
     * called without a task.
     */
    public static boolean isSupportLang() {
        String l = Locale.getDefault().getLanguage();
        for (int i = 0; i < langSupport.length; i++) {
            if (l.equals(langSupport[i])) {
                return true;
            }
        }
        return false;
    }

    /**
     * Returns the system language if it is listed, otherwise "en", and records which case applied
     * in langSupported.
     */
    private String getCurrentLang() {
        String l = Locale.getDefault().getLanguage();
        for (int i = 0; i < langSupport.length; i++) {
            if (l.equals(langSupport[i])) {
                langSupported = true;
                return l;
            }
        }
        langSupported = false;
        return "en";
    }

    /**
     * Each call appends another lang parameter; doInBackground calls it once per run, so any extra
     * outside call adds a second one.
     */
    public void setLang(String lang) {
        // Appends the language parameter to the request URL
        jsonurl = jsonurl + "&lang=" + lang;
    }

    @Override
    protected Weather doInBackground(Object... params) {
        // Before sending the request, add the lang field (system language)
        setLang(getCurrentLang());

        if (automaticPositionSetup) {
            try {
                // A null location makes the next line throw; the catch below then returns null, so
                // onPostExecute does nothing.
                Location location = lm.getLastKnownLocation("gps");
                double longitude = location.getLongitude();
                double latitude = location.getLatitude();
                // Example: latitude 51.25 turns "&lat=$LA" into "&lat=51.25".
                jsonurl = jsonurl.replace("$LA", "" + latitude);
                jsonurl = jsonurl.replace("$LO", "" + longitude);
            } catch (Exception e) {
                LogUtils.e("Eccezione: " + e.getMessage());
                return null;
            }
        }

        // 3000 ms is the read timeout; the connect timeout is fixed at 30000 ms inside
        // readFromJson.
        return readFromJson(jsonurl, 3000);
    }

    @Override
    protected void onPostExecute(Weather result) {
        // A null result stands for any failure, so the previous lastWeather and its timestamp stay
        // as they were.
        if (result != null) {
            try {
                if (vWeather != null) {
                    WeatherUtils.displayWeather(vWeather, result, units);
                }

                if (result.weather.image == null && lastWeather != null) {
                    // Maybe server returned empty image. In this case the code below will put the image from
                    // last read
                    result.weather.image = lastWeather.weather.image;
                }
                // Remember the last result and when it was read
                lastWeather = result;
                // Updated only when a result was parsed successfully.
                lastTimeUpdateWeather = System.currentTimeMillis();
            } catch (Exception e) {
                // Only to avoid crashes
                LogUtils.e(e.getMessage());
            }
        }
    }

    // unused at the moment
    public void register(Observer obs) {
    }

    /**
     * Downloads and parses the response and returns null on any Throwable, whether from the
     * network, an HTTP error or JSON. The initial new Weather() is always replaced by the result
     * of parseJSON.
     */
    private Weather readFromJson(String url, int timeoutMillis) {
        Weather weather = new Weather();
        HttpURLConnection con = null;
        InputStream is = null;
        try {
            LogUtils.d("readFromJson");
            con = (HttpURLConnection) new URL(url).openConnection();
            con.setConnectTimeout(30000);
            con.setReadTimeout(timeoutMillis);
            con.setRequestMethod("GET");
            con.setDoInput(true);
            con.setDoOutput(true);
            con.connect();

            StringBuffer buffer = new StringBuffer();
            is = con.getInputStream();
            BufferedReader br = new BufferedReader(new InputStreamReader(is));
            String line = null;
            // Lines are joined again with CRLF, which the JSON parser treats as whitespace.
            while ((line = br.readLine()) != null)
                buffer.append(line + "\r\n");

            is.close();
            con.disconnect();
            weather = Weather.parseJSON(buffer.toString());

            // Borrows the view's context when none was set, so local string resources can be
            // looked up.
            if (mAppContext == null && vWeather != null) {
                mAppContext = vWeather.getContext();
            }

            // If current language is not supported, loads current string by hand
            if (langSupported == false && mAppContext != null) {
                try {
                    Resources res = mAppContext.getResources();
                    // Example: condition id 500 looks up string resource "icon_500"; if there is
                    // none, getIdentifier returns 0, getString throws, and the catch keeps the
                    // server's description.
                    String resourceName = "icon_" + weather.weather.id;
                    int resID = res.getIdentifier(resourceName, "string", mAppContext.getPackageName());
                    String desc = mAppContext.getString(resID);
                    if (desc != null && !desc.equals("")) {
                        weather.weather.description = desc;
                    }
                } catch (Exception e) {
                    LogUtils.e(e.getMessage());
                }
            }
            return weather;
        } catch (Throwable t) {
            LogUtils.e(t.getMessage());
        } finally {
            if (con != null) {
                con.disconnect();
            }
        }
        return null;
    }

    /**
     * Blocking download of IMG_URL + code + ".png" into memory; returns the bytes, or null on
     * failure. On Android it must be called off the UI thread.
     */
    public byte[] getImage(String code) {

        HttpURLConnection con = null;
        InputStream is = null;
        try {
            con = (HttpURLConnection) new URL(IMG_URL + code + ".png").openConnection();
            con.setRequestMethod("GET");
            con.setDoInput(true);
            con.setConnectTimeout(30000);
            con.connect();

            // let's read the image
            is = con.getInputStream();

            byte[] buffer = new byte[1024];
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            int read;
            // Copies 1024-byte chunks until read returns -1 at end of stream.
            while ((read = is.read(buffer)) != -1)
                baos.write(buffer, 0, read);
            return baos.toByteArray();
        } catch (Throwable t) {
            t.printStackTrace();
        } finally {
            // Errors while closing are ignored, so the bytes or null are still returned.
            try {
                is.close();
            } catch (Throwable t) {
            }
            try {
                con.disconnect();
            } catch (Throwable t) {
            }
        }

        return null;
    }

}
