/*
 * Runs the overlay's weather path against a local WeatherServer. Before each test the server
 * starts on a free port, the glance.weather.url system property points the app at it, and
 * glance_when_off_screen and show_weather are switched on. After each test the property is cleared
 * and the server stopped. Tests drive OverlayService through the inherited helpers
 * startOverlayService, screenOff, shownOverlay and waitUntil. They read the outcome from the
 * overlay's textView1 and from the static ContentController.weatherInfo.
 */
package com.galverix.glance.weather;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.widget.TextView;

import com.galverix.glance.ActivityOverLockscreen;
import com.galverix.glance.R;
import com.galverix.glance.service.OverlayBaseTest;
import com.galverix.glance.util.ContentController;
import com.galverix.weatherstub.WeatherServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import java.util.concurrent.TimeUnit;

/** The overlay's weather, fetched by OverlayService from the weather service's replacement. */
@RunWith(RobolectricTestRunner.class)
public class WeatherJobsTest extends OverlayBaseTest {

    private WeatherServer server;

    @Before
    public void startWeatherService() throws Exception {
        // Port 0 lets the system pick a free port, so each test gets its own server without
        // clashing with one still closing.
        server = new WeatherServer(0);
        System.setProperty("glance.weather.url", server.url());
        prefs.putBoolean("glance_when_off_screen", true);
        prefs.putBoolean("show_weather", true);
    }

    @After
    public void stopWeatherService() {
        // Cleared so that nothing run later reads the address of a server that is about to stop.
        System.clearProperty("glance.weather.url");
        server.stop();
    }

    @Test
    public void aLocationFixMakesTheServiceFetchTheWeatherThereByCoordinates() throws Exception {
        // Robolectric answers a permission check with denied unless the permission was granted, so
        // the location lookup needs this grant.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION);
        Location fix = new Location(LocationManager.NETWORK_PROVIDER);
        // The server answers a lat/lon query with the nearest row of its places file; the
        // assertions below expect that row to be Sydney.
        fix.setLatitude(-33.87);
        fix.setLongitude(151.21);
        fix.setTime(System.currentTimeMillis());
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE))
                .setLastKnownLocation(LocationManager.NETWORK_PROVIDER, fix);
        // The last known location is set before the service starts, so it is already there when
        // the service asks for one.
        startOverlayService();

        screenOff();
        ActivityOverLockscreen overlay = shownOverlay();
        assertNotNull(overlay);
        // no position yet: the overlay asks the service, which gets the fix and fetches by it
        waitUntil(() -> ContentController.weatherInfo != null);
        // the overlay refreshes on the minute after next
        ShadowLooper.idleMainLooper(2, TimeUnit.MINUTES);

        // The text comes from the Sydney row at metric units, formatted by the overlay as
        // temperature, unit and description.
        assertEquals("18°C clear sky", weatherLine(overlay));
        assertEquals("Sydney", ContentController.weatherInfo.cityName);
    }

    @Test
    public void anUnknownCityLeavesTheWeatherLineAsItWas() throws Exception {
        ActivityOverLockscreen overlay = overlayShowingWeatherOfStaticCity("Paris");

        // The server answers 404 for a city missing from its places file, which is the failing
        // fetch this test needs.
        prefs.putString("txt_static_location", "Atlantis");
        updateWeather("Atlantis");
        // Waiting for the async tasks to finish ensures the 404 answer was handled before the line
        // is checked.
        waitUntil(WeatherJobsTest::asyncTasksDone);

        assertEquals("15°C scattered clouds", weatherLine(overlay));
        screenOff();
        // A fresh overlay after another screen-off must still show the Paris weather, so the
        // failed fetch left the stored weather alone too.
        assertEquals("15°C scattered clouds", weatherLine(shownOverlay()));
    }

    @Test
    public void aFetchWithNeitherViewNorContextKeepsTheWeatherItGot() throws Exception {
        // Built with only a city and units, so the fetch has no view to update and no context to
        // use.
        new WeatherFetcher("Paris", "metric").execute();
        // Both conditions are needed: the tasks may finish before the result is stored, and a
        // stale weatherInfo from another test would not wait for this task.
        waitUntil(() -> asyncTasksDone() && ContentController.weatherInfo != null);

        assertNotNull(ContentController.weatherInfo);
        assertEquals("Paris", ContentController.weatherInfo.cityName);
    }

    /** A city set in the weather settings; the overlay fetches and shows its weather. */
    private ActivityOverLockscreen overlayShowingWeatherOfStaticCity(String city) throws InterruptedException {
        // With ck_static_location on, the overlay fetches by the city in txt_static_location and
        // asks for no location.
        prefs.putBoolean("ck_static_location", true);
        prefs.putString("txt_static_location", city);
        startOverlayService();
        screenOff();
        ActivityOverLockscreen overlay = shownOverlay();
        assertNotNull(overlay);
        // Returns only after the first fetch has put text into the weather line.
        waitUntil(() -> weatherLine(overlay).length() > 0);
        return overlay;
    }

    /** The broadcast WeatherSettingActivity sends when the city changes. */
    private void updateWeather(String city) {
        // Same action string and extras as the settings screen's broadcast: action=update_weather
        // and city_name.
        send(new Intent("com.galverix.glance").putExtra("action", "update_weather").putExtra("city_name", city));
    }

    private static String weatherLine(ActivityOverLockscreen overlay) {
        // textView1 is the overlay's weather line; the result is empty until a fetch has filled
        // it.
        return ((TextView) overlay.findViewById(R.id.textView1)).getText().toString();
    }
}
