/*
 * The launcher screen. It finds a zone from the "Zone" extra, or from DeviceDB's first zone when
 * there is no extra, and lists that zone's devices. A tap on a device opens its screen, and the
 * settings button opens SettingsActivity for the zone. Both routes pass the zone along as the
 * "Zone" extra.
 */
package com.bravato;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.bravato.Device.Blind.Blind;
import com.bravato.Device.Blind.BlindActivity;
import com.bravato.Device.Blind.BlindMultiChannel;
import com.bravato.Device.Blind.BlindSettingsActivity;
import com.bravato.Device.Blind.SettingsActivity;
import com.bravato.Device.Device;
import com.igloo.db.DeviceDB;

import java.util.ArrayList;
import java.util.List;

/**
 * The launcher: lists the devices of the "Zone" extra's zone, or of the first zone when started
 * without one, and opens the screen of the device tapped.
 */
public class ZoneContentsActivity extends Activity {
    private Zone zone;
    /**
     * Starts empty, so when no zone exists the list shows nothing and every tap is impossible.
     */
    private List<Device> devices = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_zone_contents);

        DeviceDB deviceDB = new DeviceDB(this);
        deviceDB.open();
        zone = (Zone) getIntent().getSerializableExtra("Zone");
        if (zone == null) {
            zone = deviceDB.getFirstZone();
        }
        if (zone != null) {
            devices = deviceDB.getAllDevicesByZone(zone.getZoneID());
            ((TextView) findViewById(R.id.zone_title)).setText(zone.getName());
        }
        // The database is closed right after the two queries. The list works only from the devices
        // already loaded.
        deviceDB.close();

        ListView deviceList = findViewById(R.id.device_list);
        // ArrayAdapter labels each row with Device.toString(), which is the description followed
        // by the name in parentheses.
        deviceList.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, devices));
        deviceList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // position indexes the same list the adapter shows, so it always picks the device
                // that was tapped.
                openDevice(devices.get(position));
            }
        });

        Button settings = findViewById(R.id.zone_settings);
        settings.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                startActivity(new Intent(ZoneContentsActivity.this, SettingsActivity.class).putExtra("Zone", zone));
            }
        });
    }

    private void openDevice(Device device) {
        Intent intent;
        // A multi-channel blind goes to its settings screen and also gets the "selected_blindMC"
        // extra. A Blind goes to BlindActivity. Any other device opens nothing.
        if (device instanceof BlindMultiChannel) {
            intent = new Intent(this, BlindSettingsActivity.class).putExtra("selected_blindMC", device);
        } else if (device instanceof Blind) {
            intent = new Intent(this, BlindActivity.class);
        } else {
            return;
        }
        // Every opened screen gets both the "Zone" and the "Device" extras.
        startActivity(intent.putExtra("Zone", zone).putExtra("Device", device));
    }
}
