package com.bravato.Device.Blind;

import android.content.Context;
import android.os.Handler;
import android.util.Log;

import com.bravato.BravatoApplication;
import com.bravato.Device.Device;
import com.bravato.Device.DeviceBaseBleActivity.BleAsyncTaskCompleteListener;
import com.bravato.Device.DeviceBaseBleActivity.BleInstrDoer;
import com.igloo.db.DeviceDB;

import java.util.HashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * A single-channel blind: moved by Up / Stop / Down, it reports its battery level and the
 * temperature inside.
 */
public class Blind extends Device {
    public static final String TASK_BATT_CHECK = "Task_BattCheck";
    public static final String TASK_INSIDE_TEMP_CHECK = "Task_InsideTempCheck";
    /** BLE questions and the prefixes of their answers, e.g. "BATT=87" and "TEMP=21.3" (°C). */
    public static final String BATTERY_QUERY = "BATT?";
    public static final String BATTERY_REPLY = "BATT=";
    public static final String TEMPERATURE_QUERY = "TEMP?";
    public static final String TEMPERATURE_REPLY = "TEMP=";
    private static final String TAG = "Blind";
    /** One link carries one command at a time, so the BLE tasks run one after another. */
    private static final ExecutorService BLE_TASKS = Executors.newSingleThreadExecutor();

    public Blind(int deviceID, Device device) {
        super(deviceID, device.getName(), device.getDescription(), device.getDeviceAddress(), device.getType(),
                device.getZoneID(), device.isCloudInternetConnected(), device.getBattery_level());
    }

    /** The two action codes of an Up, Stop or Down command, as BlindActivity.publish() sends them. */
    static String[] actionCodes(String command) {
        switch (command) {
            case "UP":
                return new String[]{"20", "21"};
            case "STOP":
                return new String[]{"30", "31"};
            case "DOWN":
                return new String[]{"40", "41"};
            default:
                return null;
        }
    }

    /** Runs the named task over BLE off the UI thread and hands its outcome to the listener. */
    public void deviceViewAsyncTask(final Context context, final BleInstrDoer bleInstrDoer,
                                    final BleAsyncTaskCompleteListener listener, final String taskName) {
        BLE_TASKS.execute(new Runnable() {
            @Override
            public void run() {
                listener.onTaskStart(taskName);
                if (TASK_BATT_CHECK.equals(taskName)) {
                    String reply = bleInstrDoer.send(BATTERY_QUERY);
                    Float level = valueOf(reply, BATTERY_REPLY);
                    if (level != null) {
                        setBattery_level(level.intValue());
                    }
                    listener.onTaskComplete(taskName, level != null ? level.intValue() : -1, reply);
                } else if (TASK_INSIDE_TEMP_CHECK.equals(taskName)) {
                    String reply = bleInstrDoer.send(TEMPERATURE_QUERY);
                    final Float celsius = valueOf(reply, TEMPERATURE_REPLY);
                    if (celsius != null) {
                        new Handler(context.getMainLooper()).post(new Runnable() {
                            @Override
                            public void run() {
                                BlindActivity.setInsideTemp(celsius);
                            }
                        });
                    }
                    listener.onTaskComplete(taskName, celsius != null ? 1 : 0, reply);
                } else {
                    String[] codes = actionCodes(taskName);
                    StringBuilder PDUs = new StringBuilder();
                    boolean success = codes != null;
                    for (int i = 0; success && i < codes.length; i++) {
                        String reply = bleInstrDoer.send(codes[i]);
                        success = reply != null;
                        PDUs.append(i > 0 ? "," : "").append(reply);
                    }
                    Log.d(TAG, taskName + " replies: " + PDUs);
                    listener.onTaskComplete(taskName, success ? 1 : 0, PDUs.toString());
                }
            }
        });
    }

    /** The number after the prefix in a reply, or null when there is none. */
    private static Float valueOf(String reply, String prefix) {
        if (reply == null || !reply.startsWith(prefix)) {
            return null;
        }
        try {
            return Float.parseFloat(reply.substring(prefix.length()));
        } catch (NumberFormatException e) {
            return null;
        }
    }

    /** The POST parameters of an internet-mode command: the blind, its hub when there is one, the command. */
    public HashMap<String, String> commandToPostParas(String command) {
        HashMap<String, String> params = new HashMap<>();
        params.put("id", String.valueOf(getDeviceID()));
        params.put("name", getName());
        params.put("address", getDeviceAddress());
        DeviceDB deviceDB = new DeviceDB(BravatoApplication.getAppContext());
        deviceDB.open();
        Device hub = deviceDB.getHubByPrefix("HUB");
        deviceDB.close();
        if (hub != null) {
            params.put("hub", hub.getName());
        }
        params.put("command", command);
        return params;
    }
}
