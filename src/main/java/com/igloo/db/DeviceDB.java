/*
 * Keeps zones and their devices in one SQLite file and turns rows back into device objects. open()
 * stores the writable handle in the shared database field, and every query and update reads that
 * field, so open() has to run before any of them. Reads go through toDevice, which builds a Device
 * from the row, passes it to Device.toChildrenType, and fills the channel columns when the result
 * is a BlindMultiChannel. Writes go through updateRow, which changes one row matched by device_id
 * and returns the count of rows changed.
 */
package com.igloo.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.bravato.Device.Blind.BlindMultiChannel;
import com.bravato.Device.Device;
import com.bravato.Zone;

import java.util.ArrayList;
import java.util.List;

/**
 * The app's one database: the zones and their devices. open() before use, close() after.
 */
public class DeviceDB extends SQLiteOpenHelper {
    /**
     * Passed to SQLiteOpenHelper together with the version; onCreate builds the tables the first
     * time this file is opened.
     */
    private static final String DATABASE_NAME = "bravato.db";
    private static final int DATABASE_VERSION = 1;
    /**
     * updateDeviceChannelName strips this prefix and reads the rest as the channel number, so
     * "switchBtnChannel3" selects the channel3_name and channel3_on columns.
     */
    private static final String SWITCH_NAME_PREFIX = "switchBtnChannel";

    private static final String CREATE_ZONES = "CREATE TABLE zones ("
            + "zone_id INTEGER PRIMARY KEY, name TEXT, location TEXT, latitude REAL, longitude REAL)";
    /**
     * Each of the five channels has a name column and a 0/1 on flag. battery_level starts at -1,
     * so a row whose level was never written reads back as -1.
     */
    private static final String CREATE_DEVICES = "CREATE TABLE devices ("
            + "device_id INTEGER PRIMARY KEY, name TEXT, description TEXT, address TEXT, type TEXT,"
            + " zone_id INTEGER REFERENCES zones(zone_id), cloud_connected INTEGER DEFAULT 0,"
            + " battery_level INTEGER DEFAULT -1,"
            + " channel1_name TEXT, channel1_on INTEGER DEFAULT 0, channel2_name TEXT, channel2_on INTEGER DEFAULT 0,"
            + " channel3_name TEXT, channel3_on INTEGER DEFAULT 0, channel4_name TEXT, channel4_on INTEGER DEFAULT 0,"
            + " channel5_name TEXT, channel5_on INTEGER DEFAULT 0)";

    /**
     * Null until open() runs; all queries and updates go through it.
     */
    private SQLiteDatabase database;

    public DeviceDB(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // zones is created first because the zone_id column of devices references it.
        db.execSQL(CREATE_ZONES);
        db.execSQL(CREATE_DEVICES);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    public void open() {
        database = getWritableDatabase();
    }

    /** The zone with the lowest id, or null when there is none. */
    public Zone getFirstZone() {
        // The column order here matches the getInt(0) to getDouble(4) reads below; ORDER BY with
        // LIMIT 1 returns the lowest id.
        try (Cursor c = database.rawQuery("SELECT zone_id, name, location, latitude, longitude FROM zones ORDER BY zone_id LIMIT 1", null)) {
            return c.moveToFirst() ? new Zone(c.getInt(0), c.getString(1), c.getString(2), c.getDouble(3), c.getDouble(4)) : null;
        }
    }

    /** The zone's devices, each as the class of its type. */
    public List<Device> getAllDevicesByZone(int zoneID) {
        List<Device> devices = new ArrayList<>();
        // A zone with no device rows gives an empty list, not null.
        try (Cursor c = database.rawQuery("SELECT * FROM devices WHERE zone_id = ? ORDER BY device_id",
                new String[]{String.valueOf(zoneID)})) {
            while (c.moveToNext()) {
                devices.add(toDevice(c));
            }
        }
        return devices;
    }

    /** The first device whose name starts with the prefix, or null. */
    public Device getHubByPrefix(String prefix) {
        // substr(name, 1, n) takes the first n characters, so with prefix "HUB-" the row named
        // "HUB-G90153C" matches. A row whose name is NULL never matches, and a null prefix throws
        // at prefix.length().
        try (Cursor c = database.rawQuery("SELECT * FROM devices WHERE substr(name, 1, ?) = ? ORDER BY device_id LIMIT 1",
                new String[]{String.valueOf(prefix.length()), prefix})) {
            return c.moveToFirst() ? toDevice(c) : null;
        }
    }

    /** Writes the device's fields back to its row; returns the rows changed. */
    public int updateDevice(Device device) {
        // Channel columns are not written here, so their stored names and flags are kept.
        ContentValues values = new ContentValues();
        values.put("name", device.getName());
        values.put("description", device.getDescription());
        values.put("address", device.getDeviceAddress());
        values.put("type", device.getType());
        values.put("zone_id", device.getZoneID());
        values.put("cloud_connected", device.isCloudInternetConnected());
        values.put("battery_level", device.getBattery_level());
        // Returns 0 when no row has this device id.
        return updateRow(device.getDeviceID(), values);
    }

    /** Sets the device's description, the title the user sees; returns the rows changed. */
    public int updateDeviceName(int deviceID, String description) {
        ContentValues values = new ContentValues();
        values.put("description", description);
        return updateRow(deviceID, values);
    }

    /** Sets the name and on/off flag of the channel that switchName (switchBtnChannel1 to 5) selects. */
    public int updateDeviceChannelName(int deviceID, int isOn, String channelName, String switchName) {
        // Any name without the prefix changes nothing and returns 0.
        if (!switchName.startsWith(SWITCH_NAME_PREFIX)) {
            return 0;
        }
        int channel;
        // A suffix that is not an integer, such as "switchBtnChannelX", returns 0.
        try {
            channel = Integer.parseInt(switchName.substring(SWITCH_NAME_PREFIX.length()));
        } catch (NumberFormatException e) {
            return 0;
        }
        // Keeps the column name built below within channel1 to channel{CHANNEL_COUNT}.
        if (channel < 1 || channel > BlindMultiChannel.CHANNEL_COUNT) {
            return 0;
        }
        ContentValues values = new ContentValues();
        values.put("channel" + channel + "_name", channelName);
        values.put("channel" + channel + "_on", isOn);
        return updateRow(deviceID, values);
    }

    private int updateRow(int deviceID, ContentValues values) {
        // SQLiteDatabase.update returns the number of rows it changed.
        return database.update("devices", values, "device_id = ?", new String[]{String.valueOf(deviceID)});
    }

    private static Device toDevice(Cursor c) {
        // getColumnIndexOrThrow throws IllegalArgumentException when a column is missing, so the
        // cursor has to carry all of these columns, as SELECT * does.
        Device device = Device.toChildrenType(new Device(
                c.getInt(c.getColumnIndexOrThrow("device_id")),
                c.getString(c.getColumnIndexOrThrow("name")),
                c.getString(c.getColumnIndexOrThrow("description")),
                c.getString(c.getColumnIndexOrThrow("address")),
                c.getString(c.getColumnIndexOrThrow("type")),
                c.getInt(c.getColumnIndexOrThrow("zone_id")),
                c.getInt(c.getColumnIndexOrThrow("cloud_connected")),
                c.getInt(c.getColumnIndexOrThrow("battery_level"))));
        // Only multi-channel blinds read the channel columns; channel i comes from channel{i}_name
        // and channel{i}_on.
        if (device instanceof BlindMultiChannel) {
            for (int channel = 1; channel <= BlindMultiChannel.CHANNEL_COUNT; channel++) {
                ((BlindMultiChannel) device).setChannel(channel,
                        c.getString(c.getColumnIndexOrThrow("channel" + channel + "_name")),
                        c.getInt(c.getColumnIndexOrThrow("channel" + channel + "_on")));
            }
        }
        return device;
    }
}
