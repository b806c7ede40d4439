/*
 * Robolectric tests that start the launcher and the screens it opens, and check both what the
 * views show and what the rows read back through DeviceDB. The database is reloaded from the seed
 * before every test, so each test starts from the same zone 1 rows. The static helpers tapDevice,
 * waitFor, clickText, storedDevice and openBlind are imported by the other test classes. waitFor
 * alternates between draining the main looper and sleeping, so results posted from background
 * threads reach the views. Preference and database changes are checked after the step that writes
 * them, such as a pause or an OK click.
 */
package com.bravato;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.Switch;
import android.widget.TextView;

import com.PreferenceHelper;
import com.bravato.Device.Blind.BlindActivity;
import com.bravato.Device.Blind.BlindMultiChannel;
import com.bravato.Device.Blind.BlindSettingsActivity;
import com.bravato.Device.Blind.SettingsActivity;
import com.bravato.Device.Blind.TimerActivity;
import com.bravato.Device.Device;
import com.bravato.stubs.AppHost;
import com.igloo.db.DeviceDB;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

/** The launcher and the screens it opens: blind screen, rename, overlays, unit, channels, settings, timer. */
@RunWith(RobolectricTestRunner.class)
public class AppScreensTest {

    @Before
    public void seed() throws Exception {
        // Runs before each test, so no change a test makes carries into the next.
        AppHost.loadSeed(RuntimeEnvironment.getApplication(), "stubs/seed.sql");
    }

    /** Starts the launcher with no extra, taps the device at the position and returns the screen's intent. */
    static Intent tapDevice(int position) {
        // setup() takes the activity through create, start and resume, so the list has been filled
        // before the click.
        ZoneContentsActivity launcher = Robolectric.buildActivity(ZoneContentsActivity.class).setup().get();
        ListView list = launcher.findViewById(R.id.device_list);
        // Passes the position as the item id as well; no row view is needed for the click.
        list.performItemClick(null, position, position);
        // The shadow records the intent instead of starting the activity, and returns null when
        // nothing was started.
        return shadowOf(launcher).getNextStartedActivity();
    }

    /** Runs the main looper until the condition holds, while background work goes on. */
    static void waitFor(BooleanSupplier condition) throws InterruptedException {
        // Gives the condition 10 seconds.
        long deadline = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean()) {
            // Fails the test once the deadline passes while the condition is still false.
            assertTrue("timed out", System.currentTimeMillis() < deadline);
            // Runs the tasks queued on the main looper, including results posted there by
            // background threads.
            shadowOf(Looper.getMainLooper()).idle();
            // Lets background threads make progress between checks.
            Thread.sleep(10);
        }
    }

    static void clickText(Activity activity, String text) {
        ArrayList<View> found = new ArrayList<>();
        // For TextViews, FIND_VIEWS_WITH_TEXT matches any text that contains the string, ignoring
        // case, so more than one view can match.
        activity.getWindow().getDecorView().findViewsWithText(found, text, View.FIND_VIEWS_WITH_TEXT);
        // Clicks the last match in traversal order, and throws IndexOutOfBoundsException when no
        // view holds the text.
        found.get(found.size() - 1).performClick();
    }

    static Device storedDevice(int deviceID) {
        // A fresh helper opened and closed on each call, so it reads what the screens have written
        // up to this point.
        DeviceDB deviceDB = new DeviceDB(RuntimeEnvironment.getApplication());
        deviceDB.open();
        // Searches zone 1 only, so devices of other zones or unknown ids give null.
        List<Device> devices = deviceDB.getAllDevicesByZone(1);
        deviceDB.close();
        return devices.stream().filter(device -> device.getDeviceID() == deviceID).findFirst().orElse(null);
    }

    /** Opens the screen of the launcher's first blind. */
    static ActivityController<BlindActivity> openBlind() {
        // Item 0 is the seeded "Window Blind", the device with id 1.
        return Robolectric.buildActivity(BlindActivity.class, tapDevice(0)).setup();
    }

    @Test
    public void launcherListsTheFirstZoneAndOpensTheTappedBlind() {
        ZoneContentsActivity launcher = Robolectric.buildActivity(ZoneContentsActivity.class).setup().get();
        assertEquals("Living Room", ((TextView) launcher.findViewById(R.id.zone_title)).getText().toString());
        // Zone 1 is the first zone, and the list holds all four of its seeded devices.
        assertEquals(4, ((ListView) launcher.findViewById(R.id.device_list)).getCount());

        Intent intent = tapDevice(0);
        assertEquals(BlindActivity.class.getName(), intent.getComponent().getClassName());
        // The screen receives the Device and the Zone as Serializable extras.
        assertEquals("Window Blind", ((Device) intent.getSerializableExtra("Device")).getDescription());
        assertEquals(1, ((Zone) intent.getSerializableExtra("Zone")).getZoneID());
    }

    @Test
    public void blindScreenShowsTheTitleAndWaitsForTheLink() {
        // Bluetooth is enabled before the screen opens, so the screen shows its waiting layout.
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        BlindActivity blind = openBlind().get();
        assertEquals("Window Blind", ((TextView) blind.findViewById(R.id.blind_title)).getText().toString());
        assertEquals(View.VISIBLE, blind.findViewById(R.id.waitingscreenLayout).getVisibility());
    }

    @Test
    public void renameWritesTheNewTitleAndShowsIt() {
        BlindActivity blind = openBlind().get();
        // Opens the setting page that holds the ed1 field.
        clickText(blind, "Settings");
        ((EditText) blind.findViewById(R.id.ed1)).setText("Kitchen Blind");
        clickText(blind, "OK");

        assertEquals("Kitchen Blind", ((TextView) blind.findViewById(R.id.blind_title)).getText().toString());
        // Confirms the title was written to device 1's row, not only to the view.
        assertEquals("Kitchen Blind", storedDevice(1).getDescription());
        assertEquals(View.GONE, blind.findViewById(R.id.settingPage).getVisibility());
    }

    @Test
    public void renameWithAnEmptyOrUnchangedTitleWritesNothing() {
        BlindActivity blind = openBlind().get();
        // Tries both an empty title and the current title; after each, the stored and shown titles
        // stay unchanged.
        for (String title : new String[]{"", "Window Blind"}) {
            ((EditText) blind.findViewById(R.id.ed1)).setText(title);
            // Called directly with a null view, so the handler must not need the clicked view.
            blind.settingPageOkOnClick(null);
            assertEquals("Window Blind", storedDevice(1).getDescription());
            assertEquals("Window Blind", ((TextView) blind.findViewById(R.id.blind_title)).getText().toString());
        }
    }

    @Test
    public void backClosesTheBatteryPageThenTheSettingPageThenLeaves() {
        BlindActivity blind = openBlind().get();
        clickText(blind, "Settings");
        blind.findViewById(R.id.batteryButton).performClick();
        View battery = blind.findViewById(R.id.batteryInfoPageLayout);
        View setting = blind.findViewById(R.id.settingPage);
        assertEquals(View.VISIBLE, battery.getVisibility());

        // Each back press closes only the topmost overlay; the activity finishes only after both
        // are gone.
        blind.onBackPressed();
        assertEquals(View.GONE, battery.getVisibility());
        assertEquals(View.VISIBLE, setting.getVisibility());
        assertFalse(blind.isFinishing());

        blind.onBackPressed();
        assertEquals(View.GONE, setting.getVisibility());
        assertFalse(blind.isFinishing());

        blind.onBackPressed();
        assertTrue(blind.isFinishing());
    }

    @Test
    public void blindScreenSavesTheUnitOnPauseAndRestoresItOnResume() {
        ActivityController<BlindActivity> controller = openBlind();
        ((RadioButton) controller.get().findViewById(R.id.rdb_celsius)).setChecked(true);
        // The unit is written on pause, so the preference is read after it.
        controller.pause();
        // The default passed is true, so reading false proves a write took place.
        assertFalse(PreferenceHelper.read("Is_Fahrenheit_Mode", true));

        // A second launch builds a new activity, which has to restore the unit from the
        // preference.
        BlindActivity reopened = openBlind().get();
        assertTrue(((RadioButton) reopened.findViewById(R.id.rdb_celsius)).isChecked());
    }

    @Test
    public void multiChannelSettingsShowTheChannelsAndEachToggleWritesItsChannelOnly() {
        // Item 1 is device 2, which opens the multi-channel settings screen rather than
        // BlindActivity.
        Intent intent = tapDevice(1);
        assertEquals(BlindSettingsActivity.class.getName(), intent.getComponent().getClassName());
        BlindSettingsActivity settings = Robolectric.buildActivity(BlindSettingsActivity.class, intent).setup().get();
        assertEquals("Left", ((EditText) settings.findViewById(R.id.inputChannel1)).getText().toString());
        assertTrue(((Switch) settings.findViewById(R.id.switchBtnChannel1)).isChecked());
        assertFalse(((Switch) settings.findViewById(R.id.switchBtnChannel2)).isChecked());

        ((EditText) settings.findViewById(R.id.inputChannel3)).setText("Door");
        ((Switch) settings.findViewById(R.id.switchBtnChannel3)).setChecked(true);
        ((Switch) settings.findViewById(R.id.switchBtnChannel1)).setChecked(false);

        // No save button is pressed, so each switch change must already have written its channel's
        // row columns.
        BlindMultiChannel stored = (BlindMultiChannel) storedDevice(2);
        assertEquals("Door", stored.getChannel3_name());
        assertEquals(1, stored.getIsChannel3());
        assertEquals(0, stored.getIsChannel1());
        // The names of the channels that were not changed keep their seeded values.
        assertEquals("Left", stored.getChannel1_name());
        assertEquals("Right", stored.getChannel2_name());
    }

    @Test
    public void settingsSaveTheThermocoupleAndUnitAndOkReturnsToTheZone() {
        ZoneContentsActivity launcher = Robolectric.buildActivity(ZoneContentsActivity.class).setup().get();
        // The zone settings button starts SettingsActivity; its intent is reused below.
        launcher.findViewById(R.id.zone_settings).performClick();
        Intent intent = shadowOf(launcher).getNextStartedActivity();
        ActivityController<SettingsActivity> controller = Robolectric.buildActivity(SettingsActivity.class, intent).setup();
        SettingsActivity settings = controller.get();
        ((Switch) settings.findViewById(R.id.switch_thermocouple)).setChecked(false);
        assertEquals(View.GONE, settings.findViewById(R.id.tv_thermocouple).getVisibility());
        ((RadioButton) settings.findViewById(R.id.rdb_celsius)).setChecked(true);
        settings.findViewById(R.id.btn_ok).performClick();
        // The preferences are read only after this pause.
        controller.pause();

        assertFalse(PreferenceHelper.read("Is_Thermocouple_On", true));
        assertFalse(PreferenceHelper.read("Is_Fahrenheit_Mode", true));
        // OK starts the launcher with the zone and finishes this screen.
        Intent back = shadowOf(settings).getNextStartedActivity();
        assertEquals(ZoneContentsActivity.class.getName(), back.getComponent().getClassName());
        assertEquals("Living Room", ((Zone) back.getSerializableExtra("Zone")).getName());
        assertTrue(settings.isFinishing());

        // A new instance built from the same intent must show the saved unit and switch state.
        SettingsActivity reopened = Robolectric.buildActivity(SettingsActivity.class, intent).setup().get();
        assertTrue(((RadioButton) reopened.findViewById(R.id.rdb_celsius)).isChecked());
        assertFalse(((Switch) reopened.findViewById(R.id.switch_thermocouple)).isChecked());
    }

    @Test
    public void launcherShowsTheZoneItIsGiven() {
        // A Zone passed as an extra replaces the first zone; id 7 is expected to have no device
        // rows.
        Zone other = new Zone(7, "Garage", "Home", 0, 0);
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ZoneContentsActivity.class).putExtra("Zone", other);
        ZoneContentsActivity launcher = Robolectric.buildActivity(ZoneContentsActivity.class, intent).setup().get();
        assertEquals("Garage", ((TextView) launcher.findViewById(R.id.zone_title)).getText().toString());
        assertEquals(0, ((ListView) launcher.findViewById(R.id.device_list)).getCount());
    }

    @Test
    public void timerScreenOpensWithItsLayout() {
        // Started with no intent extras.
        TimerActivity timer = Robolectric.buildActivity(TimerActivity.class).setup().get();
        ArrayList<View> found = new ArrayList<>();
        timer.getWindow().getDecorView().findViewsWithText(found, "Timer", View.FIND_VIEWS_WITH_TEXT);
        // Exactly one view holds text containing "Timer".
        assertEquals(1, found.size());
    }
}
