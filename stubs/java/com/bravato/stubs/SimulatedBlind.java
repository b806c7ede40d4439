package com.bravato.stubs;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.os.Handler;
import android.os.Looper;

import com.bravato.Device.Blind.Blind;
import com.bravato.Device.DeviceBaseBleActivity;

import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowBluetoothGatt;

import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Stand-in for the motorised blind, a BLE device: a simulated blind plugged into Robolectric's
 * Bluetooth shadows. It offers the serial service, keeps its own state (battery level, temperature,
 * motion) and answers each command written to its characteristic with a notification:
 * "BATT?" gives "BATT=<level>", "TEMP?" gives "TEMP=<°C>", an action code N0 (20 Up, 30 Stop, 40 Down)
 * arms the action and N1 runs it, each answered "ACK<code>"; anything else gives "ERR<code>".
 */
public class SimulatedBlind extends BluetoothGattCallback
        implements ShadowBluetoothDevice.BluetoothGattConnectionInterceptor {
    public volatile int batteryLevel = 87;
    public volatile float temperatureCelsius = 21.3f;
    /** "OPENING", "CLOSING" or "STOPPED". */
    public volatile String motion = "STOPPED";
    /** When set, the blind answers nothing, as when it is out of range. */
    public volatile boolean silent = false;
    public final List<String> received = new CopyOnWriteArrayList<>();
    private String armed;
    private BluetoothGattCallback app;

    /** Turns Bluetooth on and answers connections to the address. */
    public static SimulatedBlind attach(String address) {
        SimulatedBlind blind = new SimulatedBlind();
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        shadowOf(adapter).setEnabled(true);
        shadowOf(adapter.getRemoteDevice(address)).setGattConnectionInterceptor(blind);
        return blind;
    }

    @Override
    public void onNewGattConnection(final BluetoothGatt gatt) {
        BluetoothGattService service = new BluetoothGattService(DeviceBaseBleActivity.SERIAL_SERVICE_UUID,
                BluetoothGattService.SERVICE_TYPE_PRIMARY);
        BluetoothGattCharacteristic serial = new BluetoothGattCharacteristic(DeviceBaseBleActivity.SERIAL_CHARACTERISTIC_UUID,
                BluetoothGattCharacteristic.PROPERTY_WRITE | BluetoothGattCharacteristic.PROPERTY_NOTIFY,
                BluetoothGattCharacteristic.PERMISSION_WRITE);
        service.addCharacteristic(serial);
        ShadowBluetoothGatt shadow = shadowOf(gatt);
        shadow.addDiscoverableService(service);
        shadow.allowCharacteristicNotification(serial);
        app = shadow.getGattCallback();
        shadow.setGattCallback(this);
        // The link comes up after connectGatt() has returned, as on a device.
        new Handler(Looper.getMainLooper()).post(gatt::connect);
    }

    @Override
    public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
        app.onConnectionStateChange(gatt, status, newState);
    }

    @Override
    public void onServicesDiscovered(BluetoothGatt gatt, int status) {
        app.onServicesDiscovered(gatt, status);
    }

    @Override
    public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
        String reply = answer(new String(characteristic.getValue(), StandardCharsets.UTF_8));
        if (reply != null) {
            byte[] value = reply.getBytes(StandardCharsets.UTF_8);
            characteristic.setValue(value);
            app.onCharacteristicChanged(gatt, characteristic, value);
        }
    }

    private synchronized String answer(String command) {
        received.add(command);
        if (silent) {
            return null;
        }
        switch (command) {
            case Blind.BATTERY_QUERY:
                return Blind.BATTERY_REPLY + batteryLevel;
            case Blind.TEMPERATURE_QUERY:
                return Blind.TEMPERATURE_REPLY + temperatureCelsius;
            case "20":
            case "30":
            case "40":
                armed = command;
                return "ACK" + command;
            case "21":
            case "31":
            case "41":
                if (armed == null || armed.charAt(0) != command.charAt(0)) {
                    return "ERR" + command;
                }
                armed = null;
                motion = command.equals("21") ? "OPENING" : command.equals("41") ? "CLOSING" : "STOPPED";
                return "ACK" + command;
            default:
                return "ERR" + command;
        }
    }
}
