package com.bravato;

import static com.bravato.AppScreensTest.clickText;
import static com.bravato.AppScreensTest.openBlind;
import static com.bravato.AppScreensTest.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;

import com.amazonaws.mobileconnectors.s3.transferutility.TransferService;
import com.bravato.Device.Blind.BlindActivity;
import com.bravato.Device.WeatherHideTests.mqttTest2;
import com.bravato.stubs.AppHost;
import com.bravato.stubs.SignIn;
import com.igloo.db.DeviceDB;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;

import java.io.File;
import java.nio.file.Files;

/** WiFi hub mode and Enable Alexa against the AWS stand-ins that stubs/aws-up.sh starts. */
@RunWith(RobolectricTestRunner.class)
public class AwsTest {

    @Before
    public void seed() throws Exception {
        AppHost.loadSeed(RuntimeEnvironment.getApplication(), "stubs/seed.sql");
        // Fixes the device id so it is the same on every run.
        Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(), Settings.Secure.ANDROID_ID, "tablet-1");
    }

    private static void execSQL(String sql) {
        DeviceDB deviceDB = new DeviceDB(RuntimeEnvironment.getApplication());
        // Runs raw SQL through the helper's own writable handle, so open() is not needed.
        deviceDB.getWritableDatabase().execSQL(sql);
        deviceDB.close();
    }

    private static void tapUpOnConnectedCloudBlind() throws Exception {
        // Set before the screen opens, so the screen reads the device as cloud-connected.
        execSQL("UPDATE devices SET cloud_connected = 1 WHERE device_id = 1");
        BlindActivity blind = openBlind().get();
        waitFor(() -> blind.findViewById(R.id.waitingscreenLayout).getVisibility() == View.GONE);
        blind.findViewById(R.id.bBlindUpButton).performClick();
    }

    @Test
    public void cloudBlindUpReachesTheHubTopicAndComesBack() throws Exception {
        tapUpOnConnectedCloudBlind();
        String tag = mqttTest2.class.getCanonicalName();
        // Matches the command JSON text exactly, including the two spaces before the colon.
        waitFor(() -> ShadowLog.getLogsForTag(tag).stream().anyMatch(log -> log.msg.contains("\"CMD_Name\"  : \"UP\"")));
        // Exactly one publish to the hub's shadow update topic is logged.
        assertEquals(1, ShadowLog.getLogsForTag(tag).stream()
                .filter(log -> log.msg.equals("SSS Topic: $aws/things/WiFi_HUB-G_90153C/shadow/update")).count());
    }

    private static Intent enableAlexa() {
        // The user sub becomes part of the S3 key checked below.
        SignIn.signIn("user-sub-1234");
        BlindActivity blind = openBlind().get();
        clickText(blind, "Settings");
        clickText(blind, "Enable Alexa");
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Runs the posted work so the service start is recorded before it is read.
        shadowOf(Looper.getMainLooper()).idle();
        // Null when no service was started.
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
    }

    @Test
    public void enableAlexaUploadsTheDeviceListToS3() throws Exception {
        File uploaded = new File("target/stubs/s3/YOUR_S3_BUCKET/device_lists/devices_user-sub-1234.json");
        // Removed first, so waitFor(exists) passes only on an upload made by this test.
        uploaded.delete();
        // Robolectric does not run started services itself, so the service is built from the
        // captured intent and started with start id 1.
        Robolectric.buildService(TransferService.class, enableAlexa()).create().startCommand(0, 1);
        waitFor(uploaded::exists);

        JSONObject zone = new JSONObject(new String(Files.readAllBytes(uploaded.toPath()))).getJSONArray("zones").getJSONObject(0);
        JSONObject device = zone.getJSONArray("devices").getJSONObject(0);
        assertEquals("Living Room", zone.getString("zNm"));
        assertEquals("Window Blind", device.getString("nam"));
        // The hub id and the MAC without colons are written into the uploaded device entry.
        assertEquals("HUB-G90153C", device.getString("hbID"));
        assertEquals("AABBCCDDEE01", device.getString("bMAC"));
    }

    @Test
    public void withNoHubEnableAlexaUploadsNothingAndCloudUpDoesNotCrash() throws Exception {
        // With the hub row gone, no device in the database carries the hub's name.
        execSQL("DELETE FROM devices WHERE name = 'HUB-G90153C'");
        // No transfer service is started.
        assertNull(enableAlexa());
        // Passes as long as tapping Up throws nothing.
        tapUpOnConnectedCloudBlind();
    }
}
