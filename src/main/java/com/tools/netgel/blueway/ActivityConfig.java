/*
 * Filled by Gson from one activity's entry in the stored settings JSON and only read afterwards,
 * through its getters.
 */
package com.tools.netgel.blueway;

import java.util.Map;

/**
 * One activity's settings: whether it is acted on, from which probability (percent), with which
 * ConnectionMode value, and which devices it connects.
 */
public class ActivityConfig
{
    private int enabled;
    /**
     * Null when the JSON leaves it out, whereas an omitted int field reads 0.
     */
    private Integer threshold;
    private int mode;
    private Map<String,DeviceEntry> devices;

    public int getEnabled() {
        return enabled;
    }

    public Integer getThreshold() {
        return threshold;
    }

    public int getMode() {
        return mode;
    }

    public Map<String,DeviceEntry> getDevices() {
        return devices;
    }
}
