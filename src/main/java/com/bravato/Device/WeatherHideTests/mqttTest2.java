package com.bravato.Device.WeatherHideTests;

/**
 * Names the MQTT log tag of BlindActivity.
 */
public class mqttTest2 {
}
