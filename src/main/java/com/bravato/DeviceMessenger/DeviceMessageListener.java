package com.bravato.DeviceMessenger;

/**
 * Told when a messenger's link is set up and when its message tasks finish.
 */
public interface DeviceMessageListener {
    void onEstablishFinish(int result);

    void onMessageTaskFinishBLE(int msgID, MessageTask task);

    void onMessageTaskFinishHTTP(int msgID, MessageTask task);
}
