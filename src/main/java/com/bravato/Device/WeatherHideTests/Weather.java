/*
 * Fetches a zone's current weather from the weather server and reads the temperature back from the
 * last saved reply. updateWeather() queues a GET on the shared Volley queue and hands the JSON to
 * the caller's listener. saveWeather() writes that text into a file named after the device ID.
 * getWeatherDegree() and getWeatherFahrenheit() parse the file each time they are called, so they
 * show whatever was saved last.
 */
package com.bravato.Device.WeatherHideTests;

import android.content.Context;
import android.net.Uri;
import android.util.Log;

import com.Network.MyVolley;
import com.PreferenceHelper;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.toolbox.JsonObjectRequest;
import com.bravato.BravatoApplication;
import com.bravato.Device.Device;
import com.bravato.Zone;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/**
 * A weather device: fetches the outside temperature of its zone from the weather server and keeps
 * the last reply in a local file, which the display reads.
 */
public class Weather extends Device {
    /** Setting that holds the weather server's address. */
    public static final String WEATHER_URI_KEY = "Weather_Server_Uri";
    /** The reply's temperature in °C. */
    public static final String CELSIUS_FIELD = "temp_c";
    /**
     * Shown in place of a temperature when the file is missing, unreadable or has no temp_c field.
     */
    private static final String UNAVAILABLE = "-";
    private static final String TAG = "Weather";

    public Weather(Device device) {
        super(device);
    }

    /** Asks the weather server for the zone's latitude and longitude. */
    public void updateWeather(Context context, Zone zone, Response.Listener<JSONObject> listener,
                              Response.ErrorListener errorListener) {
        // The server address comes from preferences, with a built-in default. The zone's
        // coordinates are added as the lat and lon query parameters.
        String url = Uri.parse(PreferenceHelper.read(WEATHER_URI_KEY, "http://weather-server.example/weather"))
                .buildUpon()
                .appendQueryParameter("lat", String.valueOf(zone.getLatitude()))
                .appendQueryParameter("lon", String.valueOf(zone.getLongitude()))
                .build().toString();
        MyVolley.getInstance(context).addToRequestQueue(
                new JsonObjectRequest(Request.Method.GET, url, (JSONObject) null, listener, errorListener));
    }

    public void saveWeather(Context context, String weatherJson) {
        try {
            // The file is overwritten whole each time, so only the last reply is kept. A write
            // error is only logged.
            Files.write(weatherFile(context).toPath(), weatherJson.getBytes(StandardCharsets.UTF_8));
        } catch (IOException e) {
            Log.e(TAG, "saveWeather: " + e);
        }
    }

    /** Saves that no reading is available. */
    public void saveUnavailableInfo(Context context) {
        // "{}" has no temp_c field, so both getters then return "-".
        saveWeather(context, "{}");
    }

    public String getWeatherDegree() {
        Double celsius = savedCelsius();
        // For example, 21.5 is rounded by Math.round to 22 and shown as "22°C".
        return celsius == null ? UNAVAILABLE : Math.round(celsius) + "°C";
    }

    public String getWeatherFahrenheit() {
        Double celsius = savedCelsius();
        // For example, 20 °C gives 1.8 × 20 + 32 = 68, shown as "68°F".
        return celsius == null ? UNAVAILABLE : Math.round(1.8 * celsius + 32) + "°F";
    }

    private File weatherFile(Context context) {
        return new File(context.getFilesDir(), "weather_" + getDeviceID() + ".json");
    }

    private Double savedCelsius() {
        // Reads through the application context, whose files directory is the same one
        // saveWeather() writes to.
        File weatherFile = weatherFile(BravatoApplication.getAppContext());
        if (!weatherFile.exists()) {
            return null;
        }
        try {
            JSONObject saved = new JSONObject(new String(Files.readAllBytes(weatherFile.toPath()), StandardCharsets.UTF_8));
            return saved.has(CELSIUS_FIELD) ? saved.getDouble(CELSIUS_FIELD) : null;
        } catch (IOException | JSONException e) {
            return null;
        }
    }
}
