/*
 * Holds the names and on/off flags of a blind's five channels next to the fields copied from its
 * Device. setChannel() fills one slot at a time, and the numbered getters read the slots back.
 */
package com.bravato.Device.Blind;

import com.bravato.Device.Device;

/**
 * A blind with five channels, each with a name and an on/off flag (1 on, 0 off).
 */
public class BlindMultiChannel extends Device {
    public static final int CHANNEL_COUNT = 5;

    /**
     * Until setChannel() fills a slot, its name is null and its flag is 0 (off).
     */
    private final String[] channelNames = new String[CHANNEL_COUNT];
    private final int[] channelFlags = new int[CHANNEL_COUNT];

    public BlindMultiChannel(Device device) {
        super(device);
    }

    /** Sets channel 1 to 5. */
    public void setChannel(int channel, String name, int isOn) {
        // Channels are numbered from 1, so channel 1 goes to index 0 and channel 5 to index 4. A
        // channel of 0 or 6 throws ArrayIndexOutOfBoundsException.
        channelNames[channel - 1] = name;
        channelFlags[channel - 1] = isOn;
    }

    public String getChannel1_name() {
        return channelNames[0];
    }

    public String getChannel2_name() {
        return channelNames[1];
    }

    public String getChannel3_name() {
        return channelNames[2];
    }

    public String getChannel4_name() {
        return channelNames[3];
    }

    public String getChannel5_name() {
        return channelNames[4];
    }

    public int getIsChannel1() {
        return channelFlags[0];
    }

    public int getIsChannel2() {
        return channelFlags[1];
    }

    public int getIsChannel3() {
        return channelFlags[2];
    }

    public int getIsChannel4() {
        return channelFlags[3];
    }

    public int getIsChannel5() {
        return channelFlags[4];
    }
}
