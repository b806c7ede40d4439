/*
 * An immutable holder for the topic, text and QoS of one MQTT message to publish.
 */
package com.bravato.DeviceMessenger.amazonMessenger;

import com.amazonaws.mobileconnectors.iot.AWSIotMqttQos;

/**
 * One MQTT message: its topic, text and QoS.
 */
public class MQTTMessage {
    private final String topic;
    private final String message;
    private final AWSIotMqttQos qos;

    public MQTTMessage(String topic, String message, String sender, String receiver, AWSIotMqttQos qos) {
        this.topic = topic;
        this.message = message;
        this.qos = qos;
    }

    public String getTopic() {
        return topic;
    }

    public String getMessage() {
        return message;
    }

    public AWSIotMqttQos getQos() {
        return qos;
    }
}
