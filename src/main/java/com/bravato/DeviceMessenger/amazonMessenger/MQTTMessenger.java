/*
 * Wraps an AWS IoT MQTT manager that signs in with Cognito identity-pool credentials. The calls
 * must come in order: construct, then init(), set the callbacks and the topic, then Connect(), and
 * then startSubscribe() or publishMessage(). Before init(), mqttManager is null and the later
 * calls fail.
 */
package com.bravato.DeviceMessenger.amazonMessenger;

import android.content.Context;

import com.amazonaws.auth.CognitoCachingCredentialsProvider;
import com.amazonaws.mobileconnectors.iot.AWSIotMqttClientStatusCallback;
import com.amazonaws.mobileconnectors.iot.AWSIotMqttManager;
import com.amazonaws.mobileconnectors.iot.AWSIotMqttNewMessageCallback;
import com.amazonaws.mobileconnectors.iot.AWSIotMqttQos;
import com.amazonaws.regions.Regions;
import com.bravato.DeviceMessenger.DeviceMessageListener;

/**
 * Talks to the WiFi hub through AWS IoT over MQTT (websocket), signed in with Cognito credentials.
 */
public class MQTTMessenger {
    private static final String CUSTOMER_SPECIFIC_ENDPOINT = "a1example.iot.us-east-1.amazonaws.com";
    private static final String COGNITO_POOL_ID = "YOUR_COGNITO_IDENTITY_POOL_ID";
    private static final Regions MY_REGION = Regions.US_EAST_1;

    private final String clientId;
    private final DeviceMessageListener listener;
    private CognitoCachingCredentialsProvider credentialsProvider;
    private AWSIotMqttManager mqttManager;
    private AWSIotMqttClientStatusCallback statusCallback;
    private AWSIotMqttNewMessageCallback newMessageCallback;
    private String subscription;

    public MQTTMessenger(String clientId, DeviceMessageListener listener) {
        this.clientId = clientId;
        this.listener = listener;
    }

    /**
     * Builds the credentials provider and the manager. No network traffic starts until Connect().
     */
    public void init(Context context) {
        credentialsProvider = new CognitoCachingCredentialsProvider(context, COGNITO_POOL_ID, MY_REGION);
        mqttManager = new AWSIotMqttManager(clientId, CUSTOMER_SPECIFIC_ENDPOINT);
    }

    public void setAWSIotMqttClientStatusCallback(AWSIotMqttClientStatusCallback statusCallback) {
        this.statusCallback = statusCallback;
    }

    public void setAWSIotMqttNewMessageCallback(AWSIotMqttNewMessageCallback newMessageCallback) {
        this.newMessageCallback = newMessageCallback;
    }

    public void setSubscription(String topic) {
        this.subscription = topic;
    }

    /** Starts connecting; the status callback follows the connection. */
    public void Connect() {
        // result becomes 1 only when connect() returns without throwing. The finally block reports
        // 0 to the listener even when an exception then propagates.
        int result = 0;
        try {
            // connect() only starts the link. statusCallback then reports the connection's real
            // state, so a result of 1 does not mean the link is up.
            mqttManager.connect(credentialsProvider, statusCallback);
            result = 1;
        } finally {
            listener.onEstablishFinish(result);
        }
    }

    public void startSubscribe() {
        // Subscribes to the topic given to setSubscription(), at QoS 0, so messages are delivered
        // at most once.
        mqttManager.subscribeToTopic(subscription, AWSIotMqttQos.QOS0, newMessageCallback);
    }

    public void publishMessage(MQTTMessage message) {
        mqttManager.publishString(message.getMessage(), message.getTopic(), message.getQos());
    }
}
