/*
 * Robolectric tests of the blind over Bluetooth. A simulated blind is attached at device 1's
 * address before each test and records every message it receives. openLinkedBlind returns once the
 * waiting screen hides, and the tests then advance the main looper clock to reach the delayed
 * temperature and battery queries. They check the temperature and battery shown, what is stored, a
 * missing reply, an out-of-range battery answer, and a run with Bluetooth off.
 */
package com.bravato;

import static com.bravato.AppScreensTest.openBlind;
import static com.bravato.AppScreensTest.storedDevice;
import static com.bravato.AppScreensTest.waitFor;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.PreferenceHelper;
import com.bravato.Device.Blind.BlindActivity;
import com.bravato.stubs.AppHost;
import com.bravato.stubs.SimulatedBlind;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.Arrays;

/** The blind over BLE, with the simulated blind. */
@RunWith(RobolectricTestRunner.class)
public class BleModeTest {
    private SimulatedBlind simulatedBlind;

    @Before
    public void seed() throws Exception {
        AppHost.loadSeed(RuntimeEnvironment.getApplication(), "stubs/seed.sql");
        // A fresh simulated blind for each test, at the address of the seeded device 1.
        simulatedBlind = SimulatedBlind.attach("AA:BB:CC:DD:EE:01");
    }

    private BlindActivity openLinkedBlind() throws InterruptedException {
        BlindActivity blind = openBlind().get();
        // The waiting screen hides once the link is up.
        waitFor(() -> blind.findViewById(R.id.waitingscreenLayout).getVisibility() == View.GONE);
        return blind;
    }

    private static String text(BlindActivity blind, int id) {
        return ((TextView) blind.findViewById(id)).getText().toString();
    }

    @Test
    public void linkShowsTemperatureAndBatteryAndUpReachesTheBlind() throws Exception {
        // Written before the screen opens, so the screen starts in Celsius.
        PreferenceHelper.write("Is_Fahrenheit_Mode", false);
        BlindActivity blind = openLinkedBlind();
        waitFor(() -> text(blind, R.id.insideTemp).equals("21"));

        // Advances the main looper clock 500 ms so that the delayed battery query runs.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        waitFor(() -> storedDevice(1).getBattery_level() == 87);
        // A further 1500 ms before the battery message is read.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1500));
        assertEquals("Battery health is good.", text(blind, R.id.batteryMessage));

        blind.findViewById(R.id.bBlindUpButton).performClick();
        waitFor(() -> simulatedBlind.motion.equals("OPENING"));
        // The exact order: the temperature query, the battery query, then the two messages sent
        // for Up.
        assertEquals(Arrays.asList("TEMP?", "BATT?", "20", "21"), simulatedBlind.received);
    }

    @Test
    public void missingReplyWarnsAndClearsTheBusyState() throws Exception {
        BlindActivity blind = openLinkedBlind();
        // From here the blind stops replying, so the Down command gets no answer.
        simulatedBlind.silent = true;
        blind.findViewById(R.id.bBlindDownButton).performClick();
        waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
        // After the warning toast, the Down progress indicator is hidden again.
        assertEquals(View.INVISIBLE, blind.findViewById(R.id.pbDownButton).getVisibility());
        simulatedBlind.silent = false;
        blind.findViewById(R.id.bBlindStopButton).performClick();
        // Once replies resume, a Stop command still goes out, so the screen is no longer stuck
        // busy.
        waitFor(() -> simulatedBlind.received.contains("31"));
    }

    @Test
    public void batteryAnswerOutsideTheRangeIsNotStored() throws Exception {
        // The blind answers 150 to the battery query.
        simulatedBlind.batteryLevel = 150;
        openLinkedBlind();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        waitFor(() -> simulatedBlind.received.contains("BATT?"));
        // Gives the reply time to arrive, then runs whatever it posted to the main looper.
        Thread.sleep(100);
        shadowOf(Looper.getMainLooper()).idle();
        // -1 is the column default, so the answer of 150 was never written.
        assertEquals(-1, storedDevice(1).getBattery_level());
    }

    @Test
    public void bluetoothOffGivesInternetMode() {
        // With Bluetooth off, the screen skips the link and the Stop button stays invisible.
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(false);
        BlindActivity blind = openBlind().get();
        assertEquals(View.INVISIBLE, blind.findViewById(R.id.bBlindStopButton).getVisibility());
        // Nothing is sent to the simulated blind.
        assertEquals("[]", simulatedBlind.received.toString());
    }
}
