/*
 * Lets the user toggle a thermocouple voltage readout and choose Fahrenheit or Celsius, keeping
 * both choices in PreferenceHelper across visits. onResume loads the "Is_Thermocouple_On" and
 * "Is_Fahrenheit_Mode" flags (both default true) into the widgets, onPause writes them back, and
 * the switch listener shows or hides the voltage text. Back and the OK button both reopen
 * ZoneContentsActivity with the zone this screen was started with.
 */
package com.bravato.Device.Blind;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.Switch;
import android.widget.TextView;

import com.PreferenceHelper;
import com.bravato.R;
import com.bravato.Zone;
import com.bravato.ZoneContentsActivity;

public class SettingsActivity extends Activity {
    private Switch switchThermocouple;
    private RadioButton rdbFah, rdbCel;
    private TextView tvThermocouple;
    /**
     * Voltage shown in the thermocouple text; it is read once in onCreate, so a later change
     * appears only when the activity is created again.
     */
    public static float fireValue = 0f;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_settings);

        switchThermocouple = findViewById(R.id.switch_thermocouple);
        // The listener uses tvThermocouple, which is assigned just below; this works because the
        // listener fires only on a later check change, after onCreate has finished.
        switchThermocouple.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                tvThermocouple.setVisibility(switchThermocouple.isChecked()? View.VISIBLE:View.GONE);
            }
        });

        tvThermocouple = findViewById(R.id.tv_thermocouple);
        // With the default 0f this shows "0.0v".
        tvThermocouple.setText(String.format("%sv",String.valueOf(fireValue)));

        rdbFah = findViewById(R.id.rdb_fahrenheit);
        rdbCel = findViewById(R.id.rdb_celsius);

        ImageView btnOk = findViewById(R.id.btn_ok);
        btnOk.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onBackPressed();
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        switchThermocouple.setChecked(PreferenceHelper.read("Is_Thermocouple_On", true));
        // setChecked fires the listener only when the state actually changes, so visibility is set
        // here too for the case where the switch already matched.
        tvThermocouple.setVisibility(switchThermocouple.isChecked()? View.VISIBLE:View.GONE);

        if(PreferenceHelper.read("Is_Fahrenheit_Mode", true)) {
            rdbFah.setChecked(true);
        } else {
            rdbCel.setChecked(true);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        PreferenceHelper.write("Is_Thermocouple_On", switchThermocouple.isChecked());
        // Only the Fahrenheit button's state is stored; false is read back as Celsius in onResume.
        PreferenceHelper.write("Is_Fahrenheit_Mode", rdbFah.isChecked());
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onBackPressed() {
        // Replaces the default back behaviour: the zone extra, null if absent, is forwarded to a
        // new ZoneContentsActivity and this screen is finished.
        Zone selected_zone = (Zone)getIntent().getSerializableExtra("Zone");

        Intent intent = new Intent(SettingsActivity.this, ZoneContentsActivity.class);
        intent.putExtra("Zone", selected_zone);
        startActivity(intent);
        finish();
    }
}
