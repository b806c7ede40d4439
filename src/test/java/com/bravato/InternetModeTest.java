/*
 * Robolectric tests of the blind with Bluetooth off, with commands going to a local command
 * server. Each test gets its own CommandServer, whose URI is stored in the preferences before the
 * screen opens, and the server is stopped after the test. The Down test reads the posted command
 * back with a GET filtered by name. The weather helper points the app at a WeatherServer, waits
 * for the weather cache file, stops the server and then pauses and resumes the screen. The value
 * shown after that must come from the cached file.
 */
package com.bravato;

import static com.bravato.AppScreensTest.openBlind;
import static com.bravato.AppScreensTest.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.PreferenceHelper;
import com.bravato.Device.Blind.BlindActivity;
import com.bravato.Device.Device;
import com.bravato.Device.WeatherHideTests.Weather;
import com.bravato.stubs.AppHost;
import com.bravato.stubs.CommandServer;
import com.bravato.stubs.WeatherServer;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.time.Duration;

/** Commands POSTed to the command server, outside temperature from the weather server. */
@RunWith(RobolectricTestRunner.class)
public class InternetModeTest {
    /**
     * JUnit makes a new instance of this class for each test, so each test gets a new server.
     */
    private final CommandServer commandServer = new CommandServer();

    /**
     * Declared to throw because the field initializer above can throw a checked exception.
     */
    public InternetModeTest() throws Exception {
    }

    @Before
    public void seed() throws Exception {
        AppHost.loadSeed(RuntimeEnvironment.getApplication(), "stubs/seed.sql");
        // Bluetooth off before every test, so the screen uses the server instead of a link.
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(false);
        PreferenceHelper.write(Device.SERVER_DB_URI_KEY, commandServer.uri());
    }

    @After
    public void stop() {
        commandServer.stop();
    }

    @Test
    public void downReachesTheCommandServerAndShowsTheSentAlert() throws Exception {
        BlindActivity blind = openBlind().get();
        // No waiting screen when Bluetooth is off.
        assertEquals(View.GONE, blind.findViewById(R.id.waitingscreenLayout).getVisibility());
        blind.findViewById(R.id.bBlindDownButton).performClick();
        // The sent alert appears once the server has answered.
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);

        // Asks the server for the commands it stored for device name BLIND-01.
        try (InputStream in = new URL(commandServer.uri() + "?name=BLIND-01").openStream()) {
            JSONArray received = new JSONArray(new String(in.readAllBytes(), StandardCharsets.UTF_8));
            JSONObject command = received.getJSONObject(0);
            // Exactly one command was received.
            assertEquals(1, received.length());
            assertEquals("DOWN", command.getString("command"));
            assertEquals("1", command.getString("id"));
            assertEquals("AA:BB:CC:DD:EE:01", command.getString("address"));
            assertEquals("HUB-G90153C", command.getString("hub"));
        }
    }

    @Test
    public void serverThatDoesNotAnswerGivesTheToastAndNoSentAlert() throws Exception {
        // Stopped before the tap, so the request fails.
        commandServer.stop();
        openBlind().get().findViewById(R.id.bBlindUpButton).performClick();
        waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
        shadowOf(Looper.getMainLooper()).idle();
        // After the toast, no sent alert is shown.
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
    }

    private static String outsideTemperatureAfterUpdate(String readings) throws Exception {
        WeatherServer weatherServer = new WeatherServer(readings);
        PreferenceHelper.write(Weather.WEATHER_URI_KEY, weatherServer.uri());
        // Celsius is chosen before the screen opens.
        PreferenceHelper.write("Is_Fahrenheit_Mode", false);
        ActivityController<BlindActivity> controller = openBlind();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        // Waits until the weather data has been saved to this file.
        waitFor(() -> RuntimeEnvironment.getApplication().getFileStreamPath("weather_4.json").exists());
        // With the server stopped, the value shown after resume has to come from the file.
        weatherServer.stop();
        // Pausing and resuming makes the screen redraw the outside temperature.
        controller.pause().resume();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        return ((TextView) controller.get().findViewById(R.id.outsideTemp)).getText().toString();
    }

    @Test
    public void outsideTemperatureShowsInTheChosenUnit() throws Exception {
        assertEquals("12°C", outsideTemperatureAfterUpdate("stubs/weather-readings.csv"));
    }

    @Test
    public void unavailableReadingShowsADash() throws Exception {
        // An empty readings file makes the screen show a dash.
        assertEquals("-", outsideTemperatureAfterUpdate("/dev/null"));
    }
}
