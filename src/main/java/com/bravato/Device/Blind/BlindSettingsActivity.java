/*
 * Shows the five channel names and on/off switches of one multi-channel blind passed in the
 * launching intent, and writes each switch change to the device database. onCreate reads the
 * "Zone", "Device" and "selected_blindMC" extras, fills each EditText and Switch from the blind's
 * stored values, then attaches one listener per switch. Every listener opens the shared DeviceDB,
 * stores that channel's flag together with its current text and a tag naming the switch, and
 * closes the database again. Because the listeners are attached after the switches are set,
 * loading the screen writes nothing to the database.
 */
package com.bravato.Device.Blind;

import android.app.Activity;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.graphics.Typeface;
import android.os.Bundle;
import android.util.Log;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Switch;
import android.widget.TextView;

import com.igloo.db.DeviceDB;
import com.bravato.Device.Device;
import com.bravato.R;
import com.bravato.Zone;

import java.util.ArrayList;
import java.util.List;

public class BlindSettingsActivity extends Activity {

    private Context mContext = this;
    private List<Device> devices = new ArrayList<Device>();

    /**
     * The blind whose channels are edited; its device ID keys every database write in the
     * listeners, so it must be non-null for the screen to work.
     */
    BlindMultiChannel selected_blindMC;
    Device selected_device;

    /**
     * Name fields are read only when a switch changes, so a name reaches the database only when
     * its switch is flipped afterwards; editing the text alone stores nothing.
     */
    EditText inputChannel1;
    EditText inputChannel2;
    EditText inputChannel3;
    EditText inputChannel4;
    EditText inputChannel5;

    Zone zone;

    public static String inputChannel1Name = "Channel 1";
    public static String inputChannel2Name = "Channel 2";
    public static String inputChannel3Name = "Channel 3";
    public static String inputChannel4Name = "Channel 4";
    public static String inputChannel5Name = "Channel 5";

    /**
     * One DeviceDB instance shared by all five listeners; each write opens and closes it, so no
     * connection stays open between toggles.
     */
    public DeviceDB deviceDB = new DeviceDB(mContext);
    ImageView screenLogoId;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        setContentView(R.layout.activity_blind_settings);

        // getSerializableExtra returns null for an absent key, and these casts accept that null
        // without complaint.
        zone = (Zone) getIntent().getSerializableExtra("Zone");
        selected_device = (Device)getIntent().getSerializableExtra("Device");
        selected_blindMC = (BlindMultiChannel) getIntent().getSerializableExtra("selected_blindMC");
        selected_device = Device.toChildrenType(selected_device);
        getIntent().getExtras();
        // This is the first dereference of selected_blindMC, so the intent must carry
        // "selected_blindMC" or onCreate stops here with a NullPointerException.
        Log.d("device id", selected_blindMC.getName());

        final TextView status = findViewById(R.id.blind_title);
        // Roboto-Regular is loaded from the app's assets and applied to the title only; the other
        // views keep their layout fonts.
        final Typeface font = Typeface.createFromAsset(mContext.getAssets(), "fonts/Roboto-Regular.ttf");
        status.setTypeface(font);

        inputChannel1 = findViewById(R.id.inputChannel1);
        final Switch switchBtnChannel1 = findViewById(R.id.switchBtnChannel1);
        inputChannel2 = findViewById(R.id.inputChannel2);
        final Switch switchBtnChannel2 = findViewById(R.id.switchBtnChannel2);
        inputChannel3 = findViewById(R.id.inputChannel3);
        final Switch switchBtnChannel3 = findViewById(R.id.switchBtnChannel3);
        inputChannel4 = findViewById(R.id.inputChannel4);
        final Switch switchBtnChannel4 = findViewById(R.id.switchBtnChannel4);
        inputChannel5 = findViewById(R.id.inputChannel5);
        final Switch switchBtnChannel5 = findViewById(R.id.switchBtnChannel5);

        // The field is filled only when the stored name is non-null; a null name leaves the
        // layout's own text in place.
        if(selected_blindMC.getChannel1_name()!=null || selected_blindMC.getChannel1_name()=="Channel 1")
            inputChannel1.setText(selected_blindMC.getChannel1_name());

        // Channel flags are ints, and only exactly 1 turns the switch on; 0, 2 or -1 all leave it
        // off.
        if(selected_blindMC.getIsChannel1() == 1)
            switchBtnChannel1.setChecked(true);
        else
            switchBtnChannel1.setChecked(false);
        // Channels 2 to 5 repeat the same name-then-flag pattern with their own getters and views.
        if(selected_blindMC.getChannel2_name()!=null || selected_blindMC.getChannel2_name()=="Channel 2")
            inputChannel2.setText(selected_blindMC.getChannel2_name());

        if(selected_blindMC.getIsChannel2() == 1)
            switchBtnChannel2.setChecked(true);
        else
            switchBtnChannel2.setChecked(false);
        if(selected_blindMC.getChannel3_name()!=null || selected_blindMC.getChannel3_name()=="Channel 3")
            inputChannel3.setText(selected_blindMC.getChannel3_name());

        if(selected_blindMC.getIsChannel3() == 1)
            switchBtnChannel3.setChecked(true);
        else
            switchBtnChannel3.setChecked(false);
        if(selected_blindMC.getChannel4_name()!=null || selected_blindMC.getChannel4_name()=="Channel 4")
            inputChannel4.setText(selected_blindMC.getChannel4_name());

        if(selected_blindMC.getIsChannel4() == 1)
            switchBtnChannel4.setChecked(true);
        else
            switchBtnChannel4.setChecked(false);
        if(selected_blindMC.getChannel5_name()!=null || selected_blindMC.getChannel5_name()=="Channel 5")
            inputChannel5.setText(selected_blindMC.getChannel5_name());

        if(selected_blindMC.getIsChannel5() == 1)
            switchBtnChannel5.setChecked(true);
        else
            switchBtnChannel5.setChecked(false);


        // Listeners are attached only after all five switches have been set, so the setChecked
        // calls above trigger no database writes.
        switchBtnChannel1.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                if (isChecked) {
                    deviceDB.open();
                    // Example: turning switch 1 on while the field shows "Kitchen" calls
                    // updateDeviceChannelName(id, 1, "Kitchen", "switchBtnChannel1"); the last
                    // argument is the only one that differs between the five switches' calls.
                    deviceDB.updateDeviceChannelName(selected_blindMC.getDeviceID(), 1, inputChannel1.getText().toString(), "switchBtnChannel1");
                    deviceDB.close();
                }

                else {
                    deviceDB.open();
                    // Turning the switch off stores 0 but still writes the current text, so the
                    // name is saved in both directions.
                    deviceDB.updateDeviceChannelName(selected_blindMC.getDeviceID(), 0, inputChannel1.getText().toString(),"switchBtnChannel1");
                    deviceDB.close();
                }
            }
        });

        // Same as channel 1, reading inputChannel2 and tagging the write "switchBtnChannel2".
        switchBtnChannel2.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                if (isChecked) {
                    deviceDB.open();
                    deviceDB.updateDeviceChannelName(selected_blindMC.getDeviceID(), 1, inputChannel2.getText().toString(), "switchBtnChannel2");
                    deviceDB.close();
                }

                else {
                    deviceDB.open();
                    deviceDB.updateDeviceChannelName(selected_blindMC.getDeviceID(), 0, inputChannel2.getText().toString(),"switchBtnChannel2");
                    deviceDB.close();
                }
            }
        });

        // Same as channel 1, reading inputChannel3 and tagging the write "switchBtnChannel3".
        switchBtnChannel3.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                if (isChecked) {
                    deviceDB.open();
                    deviceDB.updateDeviceChannelName(selected_blindMC.getDeviceID(), 1, inputChannel3.getText().toString(), "switchBtnChannel3");
                    deviceDB.close();
                }

                else {
                    deviceDB.open();
                    deviceDB.updateDeviceChannelName(selected_blindMC.getDeviceID(), 0, inputChannel3.getText().toString(),"switchBtnChannel3");
                    deviceDB.close();
                }
            }
        });

        // Same as channel 1, reading inputChannel4 and tagging the write "switchBtnChannel4".
        switchBtnChannel4.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                if (isChecked) {
                    deviceDB.open();
                    deviceDB.updateDeviceChannelName(selected_blindMC.getDeviceID(), 1, inputChannel4.getText().toString(), "switchBtnChannel4");
                    deviceDB.close();
                }

                else {
                    deviceDB.open();
                    deviceDB.updateDeviceChannelName(selected_blindMC.getDeviceID(), 0, inputChannel4.getText().toString(),"switchBtnChannel4");
                    deviceDB.close();
                }
            }
        });

        // Same as channel 1, reading inputChannel5 and tagging the write "switchBtnChannel5".
        switchBtnChannel5.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                if (isChecked) {
                    deviceDB.open();
                    deviceDB.updateDeviceChannelName(selected_blindMC.getDeviceID(), 1, inputChannel5.getText().toString(), "switchBtnChannel5");
                    deviceDB.close();
                }

                else {
                    deviceDB.open();
                    deviceDB.updateDeviceChannelName(selected_blindMC.getDeviceID(), 0, inputChannel5.getText().toString(),"switchBtnChannel5");
                    deviceDB.close();
                }
            }
        });

    }

    /**
     * Keeps the default back behaviour, which finishes this activity and returns to whatever
     * screen started it.
     */
    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }
}
