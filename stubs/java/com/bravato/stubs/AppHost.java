package com.bravato.stubs;

import android.content.Context;
import android.provider.Settings;
import android.widget.ListView;
import android.widget.TextView;

import com.PreferenceHelper;
import com.bravato.Device.Blind.Blind;
import com.bravato.Device.Device;
import com.bravato.Device.WeatherHideTests.Weather;
import com.bravato.R;
import com.bravato.ZoneContentsActivity;
import com.igloo.db.DeviceDB;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;

/**
 * Stand-in for the Android device that runs the app: boots the app in Robolectric the way Android
 * launches it. It starts the command and weather servers on loopback and points the settings at
 * them, signs a user in, fills DeviceDB from the seed SQL file named by -Dseed, starts the launcher
 * (ZoneContentsActivity) with no extra and prints what it shows; each blind it lists is answered by a
 * SimulatedBlind.
 * Run: mvn -q test -Dtest=AppHost -Dseed=stubs/seed.sql
 */
@RunWith(RobolectricTestRunner.class)
public class AppHost {

    /** Runs each statement of a seed SQL file (statements end with ';', lines starting "--" are comments). */
    public static void loadSeed(Context context, String seedFile) throws IOException {
        StringBuilder sql = new StringBuilder();
        for (String line : Files.readAllLines(Paths.get(seedFile), StandardCharsets.UTF_8)) {
            if (!line.trim().startsWith("--")) {
                sql.append(line).append('\n');
            }
        }
        DeviceDB deviceDB = new DeviceDB(context);
        for (String statement : sql.toString().split(";\\s*\n")) {
            if (!statement.trim().isEmpty()) {
                deviceDB.getWritableDatabase().execSQL(statement);
            }
        }
        deviceDB.close();
    }

    @Test
    public void start() throws IOException {
        loadSeed(RuntimeEnvironment.getApplication(), System.getProperty("seed", "stubs/seed.sql"));
        Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(), Settings.Secure.ANDROID_ID, "tablet-1");
        SignIn.signIn("example-user-sub");
        PreferenceHelper.write(Device.SERVER_DB_URI_KEY, new CommandServer().uri());
        PreferenceHelper.write(Weather.WEATHER_URI_KEY, new WeatherServer("stubs/weather-readings.csv").uri());
        ZoneContentsActivity launcher = Robolectric.buildActivity(ZoneContentsActivity.class).setup().get();
        System.out.println("Zone: " + ((TextView) launcher.findViewById(R.id.zone_title)).getText());
        ListView devices = launcher.findViewById(R.id.device_list);
        for (int i = 0; i < devices.getCount(); i++) {
            Object device = devices.getItemAtPosition(i);
            System.out.println("  " + device);
            if (device instanceof Blind) {
                SimulatedBlind.attach(((Blind) device).getDeviceAddress());
            }
        }
    }
}
