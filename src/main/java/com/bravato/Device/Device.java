package com.bravato.Device;

import android.net.Uri;

import com.PreferenceHelper;
import com.bravato.Device.Blind.Blind;
import com.bravato.Device.Blind.BlindMultiChannel;
import com.bravato.Device.WeatherHideTests.Weather;

import java.io.Serializable;

/**
 * One device of a zone as DeviceDB stores it. The name is the device's BLE name (a hub's starts with
 * "HUB"), the description is the title that the user gives it, and the type selects its class.
 */
public class Device implements Serializable {
    public static final String TYPE_BLIND = "Blind";
    public static final String TYPE_BLIND_MULTI_CHANNEL = "BlindMultiChannel";
    public static final String TYPE_WEATHER = "Weather";
    /** Setting that holds the address of the server that takes internet-mode commands. */
    public static final String SERVER_DB_URI_KEY = "Server_DB_Uri";

    private int deviceID;
    private String name;
    private String description;
    private String deviceAddress;
    private String type;
    private int zoneID;
    private int isCloudInternetConnected;
    private int battery_level;

    public Device(int deviceID, String name, String description, String deviceAddress, String type,
                  int zoneID, int isCloudInternetConnected, int battery_level) {
        this.deviceID = deviceID;
        this.name = name;
        this.description = description;
        this.deviceAddress = deviceAddress;
        this.type = type;
        this.zoneID = zoneID;
        this.isCloudInternetConnected = isCloudInternetConnected;
        this.battery_level = battery_level;
    }

    protected Device(Device other) {
        this(other.deviceID, other.name, other.description, other.deviceAddress, other.type,
                other.zoneID, other.isCloudInternetConnected, other.battery_level);
    }

    /** Returns the Blind, BlindMultiChannel or Weather of the device's type; other types unchanged. */
    public static Device toChildrenType(Device device) {
        if (device == null || device.getClass() != Device.class) {
            return device;
        }
        switch (device.getType()) {
            case TYPE_BLIND:
                return new Blind(device.getDeviceID(), device);
            case TYPE_BLIND_MULTI_CHANNEL:
                return new BlindMultiChannel(device);
            case TYPE_WEATHER:
                return new Weather(device);
            default:
                return device;
        }
    }

    public static Uri getServerDBUri() {
        return Uri.parse(PreferenceHelper.read(SERVER_DB_URI_KEY, "http://command-server.example/command"));
    }

    public int getDeviceID() {
        return deviceID;
    }

    public String getName() {
        return name;
    }

    public String getDescription() {
        return description;
    }

    public String getDeviceAddress() {
        return deviceAddress;
    }

    public String getType() {
        return type;
    }

    public int getZoneID() {
        return zoneID;
    }

    public int isCloudInternetConnected() {
        return isCloudInternetConnected;
    }

    public int getBattery_level() {
        return battery_level;
    }

    public void setBattery_level(int battery_level) {
        this.battery_level = battery_level;
    }

    @Override
    public String toString() {
        return description + " (" + name + ")";
    }
}
