/*
 * Drives one blind from a screen with up, stop and down buttons. Each command goes by one of three
 * routes: a BLE task on the selected blind when TELE_MOD_CURNT is 1, an HTTP POST when it is 2,
 * and otherwise an MQTT shadow update through MQTTMessenger, but only if the blind reports cloud
 * connectivity. Busy state is shared through mIsProcessing and the three spinners: onConnecting
 * sets it, onConnected clears it, and BLE clicks are dropped while it is set. In WiFi mode
 * onCreateInit creates the messenger and connects, and each Connected status subscribes to the
 * hub's shadow topic, which publish then reuses. The screen also shows inside and outside
 * temperatures in the unit saved from the settings page, a battery page filled by BLE checks,
 * device renaming, and a JSON device-list upload to S3 once the ENABLE_ALEXA dialog is confirmed.
 */
package com.bravato.Device.Blind;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.Typeface;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.util.Log;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RadioButton;
import android.widget.RelativeLayout;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import com.Login.AppHelper;
import com.Network.MyVolley;
import com.PreferenceHelper;
import com.amazonaws.auth.CognitoCachingCredentialsProvider;
import com.amazonaws.mobileconnectors.iot.AWSIotMqttClientStatusCallback;
import com.amazonaws.mobileconnectors.iot.AWSIotMqttManager;
import com.amazonaws.mobileconnectors.iot.AWSIotMqttNewMessageCallback;
import com.amazonaws.mobileconnectors.iot.AWSIotMqttQos;
import com.amazonaws.mobileconnectors.s3.transferutility.TransferListener;
import com.amazonaws.mobileconnectors.s3.transferutility.TransferObserver;
import com.amazonaws.mobileconnectors.s3.transferutility.TransferState;
import com.amazonaws.mobileconnectors.s3.transferutility.TransferUtility;
import com.amazonaws.regions.Regions;
import com.amazonaws.services.s3.AmazonS3Client;
import com.android.volley.AuthFailureError;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.bravato.Device.Device;
import com.bravato.Device.DeviceBaseBleActivity;
import com.bravato.Device.WeatherHideTests.Weather;
import com.bravato.Device.WeatherHideTests.mqttTest2;
import com.bravato.DeviceMessenger.DeviceMessageListener;
import com.bravato.DeviceMessenger.MessageTask;
import com.bravato.DeviceMessenger.amazonMessenger.MQTTMessage;
import com.bravato.DeviceMessenger.amazonMessenger.MQTTMessenger;
import com.bravato.R;
import com.bravato.Zone;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BlindActivity extends DeviceBaseBleActivity {
    private static final String CUSTOMER_SPECIFIC_ENDPOINT = "iot-endpoint.example";
    /**
     * Identity pool passed to the CognitoCachingCredentialsProvider that uploadToS3 builds for
     * each upload.
     */
    private static final String COGNITO_POOL_ID = "YOUR_COGNITO_IDENTITY_POOL_ID";

    /*
     * Region of your Cognito identity pool ID.
     */
    private static final Regions MY_REGION = Regions.US_EAST_1;
    /**
     * Command keys shared by all three routes: publish writes them as both state and CMD_Name,
     * connectingOperationInternet hands them to commandToPostParas, and connectingOperationBle
     * passes them as the BLE task name.
     */
    private static final String UP = "UP";
    private static final String STOP = "STOP";
    private static final String DOWN = "DOWN";
    /**
     * Task key that alexaButtonOnClick passes through displayDialog; applyUserChoice acts only
     * when the confirmed key equals it.
     */
    public final static String ENABLE_ALEXA = "Enable Alexa";
    /**
     * The tag is built from the runtime class name plus SSS, so a subclass logs under its own
     * name.
     */
    private final String TAG = this.getClass().getSimpleName() + "SSS";

    /**
     * Field initialisers run when the activity is constructed, so this holds the activity itself;
     * it is the Context for toasts, weather requests and BLE tasks.
     */
    private Context mContext = this;
    String clientId;

    TextView tvTitle;
    ImageButton upButton;
    ImageButton stopButton;
    ImageButton downButton;
    ProgressBar pbUpButton, pbDownButton, pbStopButton;
    static final String LOG_TAG = mqttTest2.class.getCanonicalName();
    AWSIotMqttManager mqttManager;
    CognitoCachingCredentialsProvider credentialsProvider;
    Device device;
    /**
     * Shadow topic that publish sends to; it starts at a fixed hub and is replaced in
     * subscribeCloud once a hub record is found and its name can be split.
     */
    String topic = "$aws/things/WiFi_HUB-G_90153C/shadow/update";
    String msg = null;
    /**
     * Created only by initMQTTConnection, and only when the blind reports cloud connectivity;
     * connectCloud, subscribeCloud and publish all dereference it.
     */
    MQTTMessenger messenger;

    /**
     * Wrapper around selected_dev built in onCreate; BLE tasks, POST parameters and the battery
     * level are all taken from it.
     */
    Blind selected_blind;
    Zone zone;
    /**
     * Number of step pairs that publish prepends for each message; at its initial value of 0 the
     * loop adds none.
     */
    int channelCountWifi = 0;

    //TX Messages
    int count = 1000;
    private List<Device> devices = new ArrayList<>();
    /**
     * True only when selected_dev reports cloud connectivity as 1; it sends onCreateInit down the
     * MQTT branch and makes connectingOperationBle refuse every BLE task.
     */
    private boolean isOnWifiMode = false;

    private LinearLayout waitingscreenLayout;
    private RelativeLayout settingPage;
    private EditText title;
    private RadioButton rdbFah, rdbCel;

    /**
     * Static so the static setInsideTemp can reach it; it points at the view of the most recently
     * created BlindActivity and stays null until one has run onCreate.
     */
    static TextView insideTemp;
    private TextView outsideTemp;
    private ImageButton batteryButton;
    private ImageView battery_image;
    private TextView battery_message;
    private LinearLayout batteryInfoLayout;
    /**
     * Text placed on the battery page when onBleGattServiceDiscovered finds the level below 60.
     */
    private String battery_replacement_message = "Battery health is critical.\n A CR2450 coin cell battery is required.";

    private Switch aSwitch;


    /**
     * Wires the views, builds selected_blind from selected_dev, reads the Zone extra and caches
     * that zone's devices. setOutsideTemperature later scans this cached list on each resume.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        setContentView(R.layout.activity_blind);

        waitingscreenLayout = findViewById(R.id.waitingscreenLayout);
        settingPage = findViewById(R.id.settingPage);

        ImageView screenLogo = findViewById(R.id.screenLogoId);

        tvTitle = findViewById(R.id.blind_title);

        //outside temperature
        outsideTemp = findViewById(R.id.outsideTemp);
        TextView outsideTempLabel = findViewById(R.id.outsideTempLabel);
        TextView settingLabel = findViewById(R.id.settingLabel);

        insideTemp = findViewById(R.id.insideTemp);

        screenLogo.setAlpha(100);

        //fonts
        Typeface Rfont = Typeface.createFromAsset(mContext.getAssets(), "fonts/Roboto-Regular.ttf");

        tvTitle.setTypeface(Rfont);
        settingLabel.setTypeface(Rfont);
        outsideTemp.setTypeface(Rfont);
        settingLabel.setTypeface(Rfont);
        outsideTempLabel.setTypeface(Rfont);

        //set blinds UI name
        tvTitle.setText(selected_dev.getDescription());

        //set buttons
        upButton = findViewById(R.id.bBlindUpButton);
        stopButton = findViewById(R.id.bBlindStopButton);
        downButton = findViewById(R.id.bBlindDownButton);
        //set progress bars
        pbUpButton = findViewById(R.id.pbUpButton);
        pbDownButton = findViewById(R.id.pbDownButton);
        pbStopButton = findViewById(R.id.pbStopButton);

        // Opaque sky blue, applied with SRC_IN so each spinner keeps its shape but is drawn in
        // this single colour.
        int color = Color.argb(255, 28, 168, 255); // alpha, red, green, blue
        pbUpButton.getIndeterminateDrawable().setColorFilter(color, PorterDuff.Mode.SRC_IN);
        pbDownButton.getIndeterminateDrawable().setColorFilter(color, PorterDuff.Mode.SRC_IN);
        pbStopButton.getIndeterminateDrawable().setColorFilter(color, PorterDuff.Mode.SRC_IN);

        //Selected Blind
        selected_blind = new Blind(selected_dev.getDeviceID(), selected_dev);
        // Read later by onCreateInit and connectingOperationBle; a value of 1 is the only one that
        // selects WiFi mode.
        isOnWifiMode = (selected_dev.isCloudInternetConnected() == 1);

        //Zone
        Intent intent = getIntent();
        // The Zone extra is required: if it is absent, zone is null and the toString call below
        // throws.
        zone = (Zone) intent.getSerializableExtra("Zone");
        System.out.println("SSS ZONE = " + zone.toString());
        // get list of all Devices
        deviceDB.open();
        Log.d("test",String.valueOf(zone.getZoneID()));
        devices =
                deviceDB.getAllDevicesByZone(zone.getZoneID());
        deviceDB.close();

        // Mode 1 shows the up spinner and sets mIsProcessing, so BLE clicks are ignored until
        // onBleGattServiceDiscovered calls onConnected. Mode 2 starts idle with the stop button
        // hidden.
        if (TELE_MOD_CURNT == 2) {
            cloudUIModeInit();
        } else if (TELE_MOD_CURNT == 1) {
            onConnecting(pbUpButton);
        }

        batteryInfoLayout = findViewById(R.id.batteryInfoPageLayout);
        battery_image = findViewById(R.id.battery_image);
        battery_message = findViewById(R.id.batteryMessage);
        batteryButton = findViewById(R.id.batteryButton);

        aSwitch = findViewById(R.id.switch_enable_alexa);
        // The switch state is only logged; enabling goes through alexaButtonOnClick and its
        // confirmation dialog.
        aSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                Log.v("FFF", "The switch is now " + isChecked);
            }
        });

        // The current description is only a hint, so settingPageOkOnClick reads an empty field
        // unless the user types a new name.
        title = findViewById(R.id.ed1);
        String device_detail = selected_dev.getDescription();
        title.setHint(device_detail);
        rdbFah = findViewById(R.id.rdb_fahrenheit);
        rdbCel = findViewById(R.id.rdb_celsius);
    }

    /**
     * WiFi mode creates the messenger before connecting because connectCloud dereferences
     * messenger; every other case defers to the base class setup.
     */
    @Override
    public void onCreateInit() {
        if (isOnWifiMode) {
            initMQTTConnection();
            connectCloud();
            stopButton.setColorFilter(Color.GRAY); // grey out the stop button instead of hiding it
        } else {
            super.onCreateInit();
        }
    }

    /**
     * Each resume turns Wi-Fi on, schedules an outside-temperature refresh, and restores the unit
     * radio buttons from the preference that onPause saves, defaulting to Fahrenheit.
     */
    @Override
    public void onResume() {
        super.onResume();

        WifiManager wifiMan = (WifiManager) mContext.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        wifiMan.setWifiEnabled(true);
        setOutsideTemperature();
        // Every resume hides the battery page and shows the waiting screen. Only MQTT Connected or
        // BLE service discovery hides that screen again; internet mode has no link to wait for.
        batteryInfoLayout.setVisibility(View.GONE);
        waitingscreenLayout.setVisibility(TELE_MOD_CURNT == 2 ? View.GONE : View.VISIBLE);

        if (PreferenceHelper.read("Is_Fahrenheit_Mode", true)) {
            rdbFah.setChecked(true);
        } else {
            rdbCel.setChecked(true);
        }
    }

    /**
     * Saves the unit choice under the key that setInsideTemp and setOutsideTemperature read, so a
     * change on the settings page reaches them after this pause.
     */
    @Override
    protected void onPause() {
        super.onPause();
        PreferenceHelper.write("Is_Fahrenheit_Mode", rdbFah.isChecked());
    }

    /**
     * Back closes overlays one at a time: the battery page first, then the settings page, and it
     * leaves the activity only when neither is visible.
     */
    @Override
    public void onBackPressed() {
        Log.d(TAG, "onBackPressed: ");
        if (batteryInfoLayout.getVisibility() == View.VISIBLE) {
            batteryInfoLayout.setVisibility(View.GONE);
            return;
        }
        if (settingPage.getVisibility() == View.VISIBLE) {
            settingPage.setVisibility(View.GONE);
            return;
        }
        super.onBackPressed();
    }

    /**
     * Clears the busy state and creates the messenger, keyed by the device's ANDROID_ID, but only
     * when selected_blind reports cloud connectivity; otherwise messenger stays null. Its listener
     * methods are empty, so results arrive only through the status and message callbacks set
     * later.
     */
    public void initMQTTConnection() {
        Log.d(TAG, "SSS initMQTTConnection: ");
        if (selected_blind.isCloudInternetConnected() == 1) {
            onConnected();
            messenger = new MQTTMessenger(Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID), new DeviceMessageListener() {
                @Override
                public void onEstablishFinish(int result) {

                }

                @Override
                public void onMessageTaskFinishBLE(int msgID, MessageTask task) {

                }

                @Override
                public void onMessageTaskFinishHTTP(int msgID, MessageTask task) {

                }
            });
            messenger.init(getApplicationContext());

            new Thread(new Runnable() {

                @Override
                public void run() {
                    {
                        runOnUiThread(new Runnable() {

                            @Override
                            public void run() {
                            }

                        });

                    }

                }

            }).start();
        }
    }

    /**
     * Registers the status callback before calling Connect, so the first status change already has
     * a handler. Each status is handled on the UI thread because the Connected case changes views.
     * A failing Connect is only logged, which leaves the waiting screen visible.
     */
    public void connectCloud() {
        Log.d(LOG_TAG, "clientId = " + clientId);
        messenger.setAWSIotMqttClientStatusCallback(new AWSIotMqttClientStatusCallback() {
            @Override
            public void onStatusChanged(final AWSIotMqttClientStatus status, final Throwable throwable) {
                BlindActivity.this.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {

                        if (status == AWSIotMqttClientStatus.Connecting) {

                        } else if (status == AWSIotMqttClientStatus.Connected) {
                            System.out.println("SSS Connected");
                            // Subscription runs on every Connected status, so after a reconnect
                            // the subscription and the topic are set again.
                            subscribeCloud();
                            waitingscreenLayout.setVisibility(View.GONE);


                        } else if (status == AWSIotMqttClientStatus.Reconnecting) {
                            if (throwable != null) {
                                Log.e(LOG_TAG, "SSS Connection error.", throwable);
                            }

                        } else if (status == AWSIotMqttClientStatus.ConnectionLost) {
                            if (throwable != null) {
                                Log.e(LOG_TAG, "SSS Connection error.", throwable);
                                throwable.printStackTrace();
                            }
                        } else {
                            Log.d("SSS", "Status = " + String.valueOf(status));

                        }
                    }
                });
            }
        });

        try {
            messenger.Connect();
        } catch (Exception e) {
            Log.e(LOG_TAG, "Connection error.", e);
        }
    }

    /**
     * Looks up the HUB-prefixed hub and inserts an underscore after the fifth character of its
     * name. For example, HUBAB12 gives $aws/things/WiFi_HUBAB_12/shadow/update. A missing hub or a
     * name under five characters throws; the error is caught and logged, topic keeps its old
     * value, and startSubscribe still runs.
     */
    public void subscribeCloud() {
        deviceDB.open();
        device = deviceDB.getHubByPrefix("HUB");
        deviceDB.close();
        try {
            String DevName = device.getName().substring(0, 5) + "_" + device.getName().substring(5, device.getName().length());
            // Subscription and publish topic use the same string, so publish sends to the topic
            // this activity listens on.
            messenger.setSubscription("$aws/things/WiFi_" + DevName + "/shadow/update");
            topic = "$aws/things/WiFi_" + DevName + "/shadow/update";
            // Incoming shadow messages are decoded as UTF-8 on the UI thread and only logged; they
            // change no screen state.
            messenger.setAWSIotMqttNewMessageCallback(new AWSIotMqttNewMessageCallback() {
                @Override
                public void onMessageArrived(final String topic, final byte[] data) {
                    BlindActivity.this.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                String message = new String(data, "UTF-8");
                                Log.d(LOG_TAG, "SSS Message arrived:");
                                Log.d(LOG_TAG, "SSS Topic: " + topic);
                                Log.d(LOG_TAG, "SSS Message: " + message);
                            } catch (UnsupportedEncodingException e) {
                                Log.e(LOG_TAG, "Message encoding error.", e);
                            }
                        }
                    });

                }
            });
            Log.d(LOG_TAG, "topic = " + topic);
        } catch (Exception e) {
            e.printStackTrace();
            Log.e(TAG, "subscribeCloud: No HUB FOUND!");
        }
        try {
            messenger.startSubscribe();
        } catch (Exception e) {
            Log.e(LOG_TAG, "Subscription error.", e);
        }

    }

    /**
     * Builds a shadow "desired" document by string concatenation and publishes it with QoS 1.
     * Sends nothing while device is null, i.e. until subscribeCloud() or enableAlexa() finds a hub.
     * Names and the address are inserted unescaped, so a quote in them would produce invalid JSON.
     */
    public void publish(String BtnType) {
        if (device == null) {
            Log.e(TAG, "publish: No HUB FOUND!");
            return;
        }
        System.out.println(device.getName() + " PUBLISHING... ");
        // The hub name must contain a '-'. hubIdent is the segment after the first '-' without its
        // first character, so HUB-X12AB gives 12AB. A name without '-' throws here, outside any
        // try block.
        String[] arr = device.getName().split("-");
        System.out.println("SSS Device name arr:" + Arrays.toString(arr));
        String hubIdent = arr[1];
        hubIdent = hubIdent.substring(1, hubIdent.length());
        String actionSteps = "";
        // Each pass adds two steps, so a channelCountWifi of 2 adds four step lines before the
        // button's own pair.
        for (int i = 1; i <= channelCountWifi; i++) {
            actionSteps = actionSteps + "{\"D\" : 0.4, \"C\"  : \"50\"},\n" + "{\"D\" : 0.4, \"C\"  : \"51\"},\n";
        }

        // Each button adds its own pair of command codes; any other BtnType adds none, which
        // leaves only the connect, name and reset steps.
        if (BtnType.equals(UP)) {
            actionSteps = actionSteps + "{\"D\" : 6.0, \"C\"  : \"20\"},\n" + "{\"D\" : 0.5, \"C\"  : \"21\"},\n";
        } else if (BtnType.equals(STOP)) {
            actionSteps = actionSteps + "{\"D\" : 6.0, \"C\"  : \"30\"},\n" + "{\"D\" : 0.5, \"C\"  : \"31\"},\n";
        } else if (BtnType.equals(DOWN)) {
            actionSteps = actionSteps + "{\"D\" : 6.0, \"C\"  : \"40\"},\n" + "{\"D\" : 0.5, \"C\"  : \"41\"},\n";
        }

        // The first step is CON followed by the blind's address without colons, so AA:BB:CC gives
        // CONAABBCC. Every inserted step ends with a comma because the NAME? and RESET steps
        // always follow.
        msg =
                "{\n" +
                        "    \"state\":\n" +
                        "    {\n" +
                        "        \"desired\":\n" +
                        "        {\n" +
                        "            \"CID\"  : \"" + String.valueOf(count) + "\",\n" +
                        "            \"state\"  : \"" + BtnType + "\",\n" +

                        "           \"CMD_LST\" :\n" +
                        "            {\n" +
                        "                \"CMD_Name\"  : \"" + BtnType + "\",\n" +
                        "                   \"hubID\"  : \"" + hubIdent + "\",\n" +
                        "                  \"BT_ID\"   : \"" + selected_dev.getName() + "\",\n" +
                        "                \"channel\"   :  1,\n" +
                        "                \"CMD_steps\" :\n" +
                        "                [\n" +
                        "                    {\"D\" : 0, \"C\"  : \"CON" + selected_dev.getDeviceAddress().replace(":", "") + "\"},\n" +
                        actionSteps +
                        "                    {\"D\" : 0.5, \"C\"  : \"NAME?\"},\n" +
                        "                    {\"D\" : 0.2, \"C\"  : \"RESET\"}\n" +
                        "                ]\n" +
                        "             }\n" +
                        "        }\n" +
                        "    }\n" +
                        "}";
        // Incremented after the message is built, whether or not publishing succeeds, so the first
        // message carries CID 1000 and the next 1001.
        count++;
        System.out.println(msg + " is ready to be sent. SSS");
        try {
            // QoS 1 gives at-least-once delivery; exceptions are only logged, and this route never
            // touches the busy state.
            messenger.publishMessage(new MQTTMessage(topic, msg, "", "", AWSIotMqttQos.QOS1));
        } catch (Exception e) {
            Log.e(LOG_TAG, "Publish error.", e);
        }


    }

    /**
     * Picks the route in order: BLE when TELE_MOD_CURNT is 1, HTTP when it is 2, and MQTT only
     * otherwise and only if selected_blind reports cloud connectivity. In BLE mode, a click while
     * not connected or still busy is dropped without feedback.
     */
    public void bBlindUpButtonOnClick(View v) {
        Log.d(TAG, "bBlindUpButtonOnClick : start fading effect");
        if (TELE_MOD_CURNT == 1) {
            Log.d(TAG, "bBlindUpButtonOnClick : mIsConnected: " + getmIsConnected() + "; mIsProcessing: " + mIsProcessing);
            // the click to ble device can be processed correctly if
            // the we detect the Service Discovered successfully and do not other UI processing operations at the same time.
            if (getmIsConnected() && !mIsProcessing) {
                onConnecting(pbUpButton);
                connectingOperationBle(UP);
            }
        } else if (TELE_MOD_CURNT == 2) {
            connectingOperationInternet(UP);
        } else if (selected_blind.isCloudInternetConnected() == 1) {
            //publish BLIND UP using wifi
            publish(UP);
        }
    }

    /**
     * Same routing as the up button, using the down spinner and the DOWN command.
     */
    public void bBlindDownButtonOnClick(View v) {
        if (TELE_MOD_CURNT == 1) {
            if (getmIsConnected() && !mIsProcessing) {
                onConnecting(pbDownButton);
                connectingOperationBle(DOWN);
            }
        } else if (TELE_MOD_CURNT == 2) {
            connectingOperationInternet(DOWN);
        } else if (selected_blind.isCloudInternetConnected() == 1) {
            //publish BLIND DOWN using wifi
            publish(DOWN);
        }
    }

    /**
     * Stop is sent only over BLE; in mode 2 and in WiFi mode a click does nothing, which matches
     * the hidden or greyed-out button.
     */
    public void bBlindStopButtonOnClick(View v) {
        if (TELE_MOD_CURNT == 1) {
            if (getmIsConnected() && !mIsProcessing) {
                onConnecting(pbStopButton);
                connectingOperationBle(STOP);
            }
        }

    }

    /**
     * Called when the BLE GATT services of the device are discovered.
     * Requests the inside temperature and battery level and updates the battery UI.
     */
    @Override
    public void onBleGattServiceDiscovered() {
        super.onBleGattServiceDiscovered();
        // Without bleInstrDoer no BLE task can run, so the waiting screen stays up and any busy
        // state set in onCreate is kept.
        if (bleInstrDoer != null) {
            onConnected();
            waitingscreenLayout.setVisibility(View.GONE);
            // The inside temperature is requested at once and the battery check 500 ms later, so
            // the two BLE tasks start at different times.
            connectingOperationBle(Blind.TASK_INSIDE_TEMP_CHECK);

            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    connectingOperationBle(Blind.TASK_BATT_CHECK);
                    Log.v("BBB", "Battery Checking request sent.");
                }

            }, 500);

            // After 2 s the battery UI shows whatever level selected_blind holds at that moment;
            // if the check has not finished yet, the level it held before is used.
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    Log.v("BBB", "The battery level is " + selected_blind.getBattery_level());
                    // The threshold is strict: 59 shows the low icon and the replacement text,
                    // while 60 and above show good.
                    if (selected_blind.getBattery_level() < 60) {
                        batteryButton.setBackgroundResource(R.drawable.battery_low);
                        battery_image.setImageResource(R.drawable.battery_low);
                        battery_message.setText(battery_replacement_message);
                    } else {
                        batteryButton.setBackgroundResource(R.drawable.battery_good);
                        battery_image.setImageResource(R.drawable.battery_good);
                        battery_message.setText("Battery health is good.");
                    }
                }
            }, 2000);


        } else {
            Log.e(TAG, "onBleGattServiceDiscovered : bleInstrDoer is null in activity of" + selected_blind.getName());
        }
    }

    /**
     * selected_blind is saved only for a result from 0 to 100, so -1 is not stored, but the busy
     * state is cleared either way.
     */
    @Override
    public void onBattTaskComplete(int rtn) {
        if (rtn >= 0 && rtn <= 100) {
            deviceDB.open();
            deviceDB.updateDevice(selected_blind);
            deviceDB.close();
        }
        onConnected();
    }

    @Override
    public void onInsideTempTaskComplete(int rtn) {
        onConnected();
    }

    /**
     * Both outcomes end the busy state; a failed command also shows the BLE failure warning.
     */
    @Override
    public void onActionCommandsTaskComplete(boolean rtn, String PDUs) {
        if (rtn == true) {
            onConnected();
        } else {
            onConnected();
            bleFailureWarning();
        }
    }

    /**
     * Shows the up spinner for any command and posts the form built by commandToPostParas to the
     * server URI through the shared Volley queue. On success it clears the busy state and shows
     * the sent alert.
     */
    public void connectingOperationInternet(final String command) {
        onConnecting(pbUpButton);
        final HashMap<String, String> postParams = selected_blind.commandToPostParas(command);
        Log.d(TAG, "getParams: " + postParams.toString());
        StringRequest sr = new StringRequest(com.android.volley.Request.Method.POST, Device.getServerDBUri().toString(), new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                onConnected();
                internetCommandAlert(command);
            }
        }, new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError error) {
                if (error != null) {
                    Toast.makeText(mContext, "Network Operation failed. Please check Internet connection", Toast.LENGTH_SHORT).show();
                    Log.e(TAG, "onErrorResponse: " + error.getMessage());
                }
                Log.e(TAG, "onErrorResponse: volley: " + error.getMessage());
                // Errors clear the busy state but show no "sent" alert: the command did not go out.
                onConnected();
            }
        }) {
            @Override
            protected Map<String, String> getParams() throws AuthFailureError {
                return postParams;
            }
        };
        MyVolley.getInstance(this).addToRequestQueue(sr);
    }

    /**
     * Confirming the dialog calls onBackPressed, which closes any open overlay or otherwise leaves
     * the activity.
     */
    private void internetCommandAlert(final String command) {
        String info = "\"" + command + "\" command sent to remote Via Wifi.";
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("Wifi command sent");
        builder.setMessage(info);
        builder.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                onBackPressed();
            }
        });
        builder.show();
    }

    /**
     * Runs the given task on the selected blind over BLE; not allowed in WiFi mode.
     *
     * @param taskName a key used to distinguish between different tasks.
     */
    private void connectingOperationBle(String taskName) {
        // isOnWifiMode blocks every BLE task, including the inside-temperature and battery checks
        // requested after service discovery.
        if (!isOnWifiMode) {
            Log.d(TAG, "connectingOperationBle , start do work");
            selected_blind.deviceViewAsyncTask(mContext, bleInstrDoer, bleAsyncTaskCompleteListener, taskName);
        } else {
            Log.e(TAG, "connectingOperationBle: This task can only be done in BLE mode, task =" + taskName);
        }
    }

    /**
     * The base-class processing hooks map onto this screen's busy state: start shows the stop
     * spinner, and end hides all spinners.
     */
    @Override
    public void startProcessingUI() {
        super.startProcessingUI();
        onConnecting(pbStopButton);
    }

    @Override
    public void endProcessingUI() {
        super.endProcessingUI();
        onConnected();
    }

    /**
     * Used by onCreate in mode 2: there is no link to wait for, so the screen starts idle and
     * hides stop, which has no HTTP route.
     */
    @Override
    public void cloudUIModeInit() {
        onConnected();
        stopButton.setVisibility(View.INVISIBLE);
    }

    /**
     * Sets the flag that the BLE click handlers check, so later clicks are ignored until
     * onConnected. Only the given spinner is shown, and all three buttons switch to their blue
     * icons.
     */
    private void onConnecting(ProgressBar pb) {
        mIsProcessing = true;

        pb.setVisibility(View.VISIBLE);

        upButton.setImageResource(R.drawable.ic_blind_up_blue);

        stopButton.setImageResource(R.drawable.ic_blind_stop_blue);

        downButton.setImageResource(R.drawable.ic_blind_down_blue);
    }

    /**
     * Called from the BLE completions, the HTTP callbacks and endProcessingUI. It clears
     * mIsProcessing, hides all three spinners whichever one was shown, and turns Wi-Fi on again.
     */
    private void onConnected() {
        mIsProcessing = false;

        pbDownButton.setVisibility(View.INVISIBLE);

        pbUpButton.setVisibility(View.INVISIBLE);

        pbStopButton.setVisibility(View.INVISIBLE);
        WifiManager wifiMan = (WifiManager) mContext.getSystemService(Context.WIFI_SERVICE);
        wifiMan.setWifiEnabled(true);

    }

    /**
     * Static so it can be called without an activity reference. The reading is treated as Celsius
     * and written to the static insideTemp view.
     */
    public static void setInsideTemp(float temp) {
        double setTemp;
        if (PreferenceHelper.read("Is_Fahrenheit_Mode", true)) {
            // E.g. 21.3 °C gives 70.34, shown as 70. In Celsius mode it is shown as 21, because
            // the value is rounded to the nearest degree.
            setTemp = 1.8 * temp + 32;
        } else {
            setTemp = temp;
        }
        insideTemp.setText(String.valueOf(Math.round(setTemp)));
    }

    /**
     * Runs 200 ms after the call. For each weather device in the cached zone list it starts a
     * refresh, whose response or failure the Weather object saves. It then sets the text from that
     * object at once, without waiting for the response. With several weather devices the last one
     * wins; with none the text is left unchanged.
     */
    public void setOutsideTemperature() {

        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {

                for (int i = 0; i < devices.size(); i++) {
                    if (devices.get(i).getType().equals(Device.TYPE_WEATHER)) {
                        final Weather tempWeather = (Weather) devices.get(i);
                        tempWeather.updateWeather(mContext, zone, new Response.Listener<JSONObject>() {
                            @Override
                            public void onResponse(JSONObject response) {
                                // Save to Local file whenever there is an Update
                                tempWeather.saveWeather(mContext, response.toString());
                            }
                        }, new Response.ErrorListener() {
                            @Override
                            public void onErrorResponse(VolleyError error) {
                                tempWeather.saveUnavailableInfo(mContext);
                            }
                        });

                        if (PreferenceHelper.read("Is_Fahrenheit_Mode", true)) {
                            outsideTemp.setText(tempWeather.getWeatherFahrenheit());
                        } else {
                            outsideTemp.setText(tempWeather.getWeatherDegree());
                        }
                    }

                }
            }
        }, 200);
    }

    /**
     * Opens the settings overlay; onBackPressed or settingPageOkOnClick hides it again.
     */
    public void settingButtonOnClick(View view) {

        settingPage.setVisibility(View.VISIBLE);
    }

    /**
     * Shows the battery page filled in by onBleGattServiceDiscovered; back or the cancel button
     * hides it.
     */
    public void batteryButtonOnClick(View view) {
        batteryInfoLayout.setVisibility(View.VISIBLE);
    }

    public void cancelInBatteryInfoButtonOnClick(View view) {
        batteryInfoLayout.setVisibility(View.GONE);
    }

    /**
     * Generic confirm dialog: the positive button passes taskName to applyUserChoice, and Not Now
     * dismisses it with no action.
     */
    public void displayDialog(String alert_title, String message, String buttonText, final String taskName) {
        new AlertDialog.Builder(this)
                .setTitle(alert_title)
                .setMessage(message)
                .setPositiveButton(buttonText, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        System.out.println("SSS Yes button clicked.");
                        applyUserChoice(taskName);
                    }
                })
                .setNegativeButton("Not Now", null)
                .show();
    }

    /**
     * Only ENABLE_ALEXA is acted on; any other choice is ignored.
     */
    public void applyUserChoice(String choice) {
        if (choice.equals(ENABLE_ALEXA)) {
            enableAlexa();
        }

    }

    /**
     * Builds a JSON object holding one zone, which holds one device (this blind, tied to the
     * HUB-prefixed hub). It writes the object to a temp file and hands the file to uploadToS3.
     * Errors are only logged: with no hub, device is null and device.getName() throws before any
     * file is written.
     */
    public void enableAlexa() {
        deviceDB.open();
        // This lookup also replaces the hub that publish uses.
        device = deviceDB.getHubByPrefix("HUB");
        deviceDB.close();
        String tabletName = Build.MODEL;
        String app_name = getResources().getString(R.string.app_name);
        String mac = selected_dev.getDeviceAddress().replace(":", "");

        JSONObject sgwObj = new JSONObject();
        JSONArray zoneList = new JSONArray();
        JSONArray deviceList = new JSONArray();
        JSONObject zoneObj = new JSONObject();
        JSONObject deviceObj = new JSONObject();

        try {

            /* deviceField */
            deviceObj.put("nam", selected_dev.getDescription()); // Description by user
            deviceObj.put("dsc", "Blinds");
            deviceObj.put("chn", 0);
            deviceObj.put("bMAC", mac);
            deviceObj.put("hbID", device.getName());
            deviceObj.put("man", "Example Manufacturer");
            deviceObj.put("btN", selected_dev.getName());
            deviceObj.put("sDy", 0);
            deviceObj.put("swM", 0);
            deviceObj.put("AAC", 0);
            deviceObj.put("Swp", 0);

            deviceList.put(deviceObj);


            /* zoneField */
            zoneObj.put("apNm", app_name);
            zoneObj.put("zNm", this.zone.getName());
            zoneObj.put("zLoc", this.zone.getLocation());
            // Coordinates are stored as strings, so 40.5 becomes the string 40.5 rather than a
            // number.
            zoneObj.put("zLat", Double.toString(this.zone.getLatitude()));
            zoneObj.put("zLon", Double.toString(this.zone.getLongitude()));
            zoneObj.put("devices", deviceList);
            zoneList.put(zoneObj);


            sgwObj.put("dbV", "1.0"); /* database version */
            sgwObj.put("nam", tabletName);
            sgwObj.put("mod", tabletName);
            sgwObj.put("ver", Build.VERSION.RELEASE);
            sgwObj.put("ID", "YOUR_DEVICE_LIST_ID");
            sgwObj.put("zones", zoneList);

            System.out.println("SSS alexa =" + sgwObj.toString());

            // The temp file prefix is the Cognito sub; File.createTempFile throws for a prefix
            // under three characters, and the catch below logs it.
            File file = File.createTempFile(AppHelper.getCognitoSub(), ".json");

            BufferedWriter output = new BufferedWriter(new OutputStreamWriter(
                    new FileOutputStream(file), StandardCharsets.UTF_8));
            output.write(sgwObj.toString());
            // Closed before the upload starts, so every byte is flushed to the file the transfer
            // reads.
            output.close();

            System.out.println("SSSS Creating file Done.");
            uploadToS3(getApplicationContext(), file);

        } catch (JSONException je) {
            je.printStackTrace();
            Log.e(TAG, "enableAlexa: Json exception");
        } catch (Exception e) {
            Log.e(TAG, "enableAlexa: ");
            e.printStackTrace();
        }
    }

    /**
     * A null file is skipped. Each call builds its own credentials provider and S3 client. The
     * object key depends only on the Cognito sub, so a later upload for the same user replaces the
     * earlier list.
     */
    public void uploadToS3(final Context context, final File deviceListFile) {
        if (deviceListFile != null) {

            // Initialize the Amazon Cognito credentials provider
            CognitoCachingCredentialsProvider credentialsProvider = new CognitoCachingCredentialsProvider(
                    context,
                    COGNITO_POOL_ID, // Identity Pool ID
                    MY_REGION // Region
            );

            AmazonS3Client s3Client = new AmazonS3Client(credentialsProvider);
            TransferUtility transferUtility = new TransferUtility(s3Client,
                    context);
            TransferObserver observer = transferUtility.upload(
                    "YOUR_S3_BUCKET",     /* The bucket to upload to */
                    "device_lists/devices_" + AppHelper.getCognitoSub() + ".json",    /* The key for the uploaded object */
                    deviceListFile  /* The file where the data to upload exists */
            );
            Log.d("SSSS", "uploadToS3: sub = " + AppHelper.getCognitoSub());
            observer.setTransferListener(new TransferListener() {
                @Override
                public void onStateChanged(int id, TransferState newState) {
                    // The temp file is deleted after success or failure; other states and onError
                    // only log, which leaves it in place.
                    if (newState.equals(TransferState.COMPLETED)) {
                        // Handle a completed upload.
                        System.out.println("SSSS Upload succeed.");
                        deviceListFile.delete();
                    } else if (newState.equals(TransferState.FAILED)) {
                        // Handle a failed upload.
                        Toast.makeText(context, "Failed to upload",
                                Toast.LENGTH_LONG).show();
                        Log.d(TAG, "SSSS onStateChanged: failed to upload");
                        deviceListFile.delete();
                    } else {
                        Log.d(TAG, "SSSS onStateChanged: " + newState.toString());
                    }
                }

                @Override
                public void onProgressChanged(int id, long current, long total) {
                    Log.d(TAG, "onProgressChanged: ");
                }

                @Override
                public void onError(int id, Exception ex) {
                    Log.e(TAG, "onError: " + ex.toString());
                }
            });
        }
    }


    /**
     * Asks for confirmation first; only Yes reaches enableAlexa through applyUserChoice.
     */
    public void alexaButtonOnClick(View view) {
        Log.d(TAG, "alexaButtonOnClick: ");
        displayDialog("Alexa Voice Control", "Are you sure you want to enable Alexa?", "Yes", ENABLE_ALEXA);
    }

    /**
     * Renames only when the entered text is non-empty and differs from selected_dev's description,
     * so an empty field or the unchanged name just closes the page. The title view changes only
     * when the database reports at least one updated row.
     */
    public void settingPageOkOnClick(View view) {
        String titleStr = title.getText().toString();
        String DeviceIDStr = Integer.toString(selected_blind.getDeviceID());
        deviceDB.open();
        Log.v("SSS", " b4 The new title is " + titleStr + " with device id =" + DeviceIDStr);
        if (DeviceIDStr != null && !titleStr.equals(selected_dev.getDescription())) {

            int len = titleStr.length();
            if (len > 0) {
                Log.v("SSS", " The new title is " + titleStr + " with device id =" + DeviceIDStr + "len =" + len);
                int dID = Integer.parseInt(DeviceIDStr);
                int nbrRows = deviceDB.updateDeviceName(dID, titleStr);
                if (nbrRows > 0) {
                    Log.d(TAG, "settingPageOkOnClick: Change name successful!");
                    tvTitle.setText(titleStr);
                }
            } else {
                Log.v("SSS", "nothing entered to rename device.");
            }
        }
        deviceDB.close();
        settingPage.setVisibility(View.GONE);
    }

}
