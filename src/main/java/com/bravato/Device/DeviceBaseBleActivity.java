/*
 * Base Activity for a device screen. It turns the "Device" extra into its subclass and picks a
 * link mode in onCreate; after the subclass's onCreate, onCreateInit opens a GATT link in BLE mode
 * only. The GATT callback runs on a binder thread: it discovers services, builds a BleInstrDoer on
 * the serial characteristic, and routes each notification into that BleInstrDoer's reply queue.
 * Blind runs its tasks on a worker thread through BleInstrDoer.send() and reports through
 * bleAsyncTaskCompleteListener, which moves the calls to the UI thread and onto the overridable
 * hooks.
 */
package com.bravato.Device;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.BluetoothStatusCodes;
import android.os.Bundle;
import android.util.Log;
import android.widget.Toast;

import com.bravato.Device.Blind.Blind;
import com.igloo.db.DeviceDB;

import java.nio.charset.StandardCharsets;
import java.util.UUID;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * Base of a device's screen. Reads the "Device" extra, picks the link mode (1 BLE, 2 internet,
 * neither for a cloud-connected device) and, in BLE mode, links to the device over GATT.
 */
public abstract class DeviceBaseBleActivity extends Activity {
    /** The blind's serial service and the characteristic that carries commands and replies. */
    public static final UUID SERIAL_SERVICE_UUID = UUID.fromString("0000ffe0-0000-1000-8000-00805f9b34fb");
    public static final UUID SERIAL_CHARACTERISTIC_UUID = UUID.fromString("0000ffe1-0000-1000-8000-00805f9b34fb");
    private static final String TAG = "DeviceBaseBleActivity";

    protected Device selected_dev;
    protected DeviceDB deviceDB;
    /**
     * 0 for a cloud-connected device, 1 for BLE, 2 for internet when Bluetooth is missing or off.
     */
    protected int TELE_MOD_CURNT;
    protected boolean mIsProcessing = false;
    protected BleInstrDoer bleInstrDoer;
    private BluetoothGatt mGatt;
    /**
     * Volatile because the GATT callback thread writes it and other threads read it through
     * getmIsConnected().
     */
    private volatile boolean mIsConnected = false;

    /**
     * Blind calls this on its task thread. Each call is posted to the UI thread so that the hooks
     * can touch views.
     */
    protected final BleAsyncTaskCompleteListener bleAsyncTaskCompleteListener = new BleAsyncTaskCompleteListener() {
        @Override
        public void onTaskStart(String taskName) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    startProcessingUI();
                }
            });
        }

        @Override
        public void onTaskComplete(final String taskName, final int result, final String PDUs) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    endProcessingUI();
                    // The meaning of result depends on the task. For a battery check it is the
                    // level, or -1 when the reply could not be read. For a temperature check it is
                    // 1 or 0. For Up, Stop and Down, 1 means every action code got a reply.
                    if (Blind.TASK_BATT_CHECK.equals(taskName)) {
                        onBattTaskComplete(result);
                    } else if (Blind.TASK_INSIDE_TEMP_CHECK.equals(taskName)) {
                        onInsideTempTaskComplete(result);
                    } else {
                        onActionCommandsTaskComplete(result == 1, PDUs);
                    }
                }
            });
        }
    };

    private final BluetoothGattCallback gattCallback = new BluetoothGattCallback() {
        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
            if (newState == BluetoothProfile.STATE_CONNECTED) {
                mIsConnected = true;
                // Services must be discovered before getService() can find the serial service, so
                // discovery starts as soon as the link is up.
                gatt.discoverServices();
            } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                mIsConnected = false;
            }
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            BluetoothGattService service = gatt.getService(SERIAL_SERVICE_UUID);
            if (status != BluetoothGatt.GATT_SUCCESS || service == null) {
                Log.e(TAG, "onServicesDiscovered: no serial service, status " + status);
                return;
            }
            BluetoothGattCharacteristic characteristic = service.getCharacteristic(SERIAL_CHARACTERISTIC_UUID);
            // Turns on local delivery of this characteristic's notifications, so the device's
            // replies reach onCharacteristicChanged().
            gatt.setCharacteristicNotification(characteristic, true);
            // bleInstrDoer stays null until discovery succeeds, so a send before then is
            // impossible, and a notification that arrives earlier is dropped.
            bleInstrDoer = new BleInstrDoer(gatt, characteristic);
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    onBleGattServiceDiscovered();
                }
            });
        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
            if (bleInstrDoer != null) {
                // Every notification is taken as the reply to the command in flight and queued for
                // the send() that is waiting.
                bleInstrDoer.onReply(characteristic.getValue());
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        selected_dev = Device.toChildrenType((Device) getIntent().getSerializableExtra("Device"));
        deviceDB = new DeviceDB(this);
        // With a cloud connection, mode 0 skips BLE entirely. Otherwise BLE is chosen only when an
        // adapter exists and is on; for example, with Bluetooth off the mode is 2.
        if (selected_dev.isCloudInternetConnected() == 1) {
            TELE_MOD_CURNT = 0;
        } else {
            BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
            TELE_MOD_CURNT = (adapter != null && adapter.isEnabled()) ? 1 : 2;
        }
    }

    /** Runs once the subclass's onCreate is done. */
    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // Running this here, after every subclass onCreate has set its views, means a subclass's
        // override sees a fully built screen.
        onCreateInit();
    }

    /** In BLE mode, connects GATT to the device; discovery then calls onBleGattServiceDiscovered(). */
    public void onCreateInit() {
        if (TELE_MOD_CURNT == 1) {
            // autoConnect false makes a direct connection attempt to the stored address instead of
            // waiting in the background for the device to appear.
            mGatt = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(selected_dev.getDeviceAddress())
                    .connectGatt(this, false, gattCallback);
        }
    }

    @Override
    protected void onDestroy() {
        if (mGatt != null) {
            // Closing releases the GATT client. Without this the link would outlive the screen and
            // keep delivering callbacks.
            mGatt.close();
            mGatt = null;
        }
        mIsConnected = false;
        super.onDestroy();
    }

    public boolean getmIsConnected() {
        return mIsConnected;
    }

    /**
     * Default hooks that do nothing. Subclasses override the ones they need; all of them run on
     * the UI thread.
     */
    public void onBleGattServiceDiscovered() {
    }

    public void onBattTaskComplete(int rtn) {
    }

    public void onInsideTempTaskComplete(int rtn) {
    }

    public void onActionCommandsTaskComplete(boolean rtn, String PDUs) {
    }

    public void startProcessingUI() {
        mIsProcessing = true;
    }

    public void endProcessingUI() {
        mIsProcessing = false;
    }

    /** Sets the screen up for internet mode. */
    public void cloudUIModeInit() {
    }

    public void bleFailureWarning() {
        Toast.makeText(this, "BLE command failed. Move closer to the blind and try again.", Toast.LENGTH_LONG).show();
    }

    /** Told when a BLE task starts and when it has finished. */
    public interface BleAsyncTaskCompleteListener {
        void onTaskStart(String taskName);

        void onTaskComplete(String taskName, int result, String PDUs);
    }

    /** Sends one command to the device's serial characteristic and waits for its reply. */
    public static class BleInstrDoer {
        /**
         * How long send() waits for a notification after a successful write before it gives up and
         * returns null.
         */
        private static final long REPLY_TIMEOUT_MS = 2000;
        private final BluetoothGatt gatt;
        private final BluetoothGattCharacteristic characteristic;
        private final BlockingQueue<String> replies = new LinkedBlockingQueue<>();

        BleInstrDoer(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
            this.gatt = gatt;
            this.characteristic = characteristic;
        }

        /** The device's reply, or null when the write fails or no reply comes in time. */
        public synchronized String send(String command) {
            // A reply that came after an earlier send() timed out would still sit in the queue;
            // clearing first stops it from being taken as this command's answer. Being
            // synchronized keeps one command in flight per link.
            replies.clear();
            int status = gatt.writeCharacteristic(characteristic, command.getBytes(StandardCharsets.UTF_8),
                    BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT);
            // A failed write returns null at once, without waiting out the timeout.
            if (status != BluetoothStatusCodes.SUCCESS) {
                return null;
            }
            try {
                return replies.poll(REPLY_TIMEOUT_MS, TimeUnit.MILLISECONDS);
            } catch (InterruptedException e) {
                // Restores the interrupt flag so that the executor running the task can still see
                // it.
                Thread.currentThread().interrupt();
                return null;
            }
        }

        void onReply(byte[] value) {
            // The queue is unbounded, so offer() never refuses a reply.
            replies.offer(new String(value, StandardCharsets.UTF_8));
        }
    }
}
