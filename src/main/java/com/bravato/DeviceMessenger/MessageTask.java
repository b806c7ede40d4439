package com.bravato.DeviceMessenger;

/**
 * A message task that a DeviceMessageListener is told about.
 */
public class MessageTask {
}
