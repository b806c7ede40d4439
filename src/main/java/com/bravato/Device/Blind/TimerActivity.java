/*
 * Shows the timer layout in fixed portrait orientation; it uses nothing from its intent and
 * attaches no behaviour to the views.
 */
package com.bravato.Device.Blind;

import android.app.Activity;
import android.content.pm.ActivityInfo;
import android.os.Bundle;

import com.bravato.R;

public class TimerActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        setContentView(R.layout.activity_timer);

        getIntent().getExtras();

    }
}
