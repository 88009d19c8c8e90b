/*
 * Filled by Gson from one value of an activity's devices map, and only read afterwards through the
 * getters.
 */
package com.tools.netgel.blueway;

/**
 * A paired device stored in an activity's settings, with the profiles it is connected on. The
 * address is in the form that BluetoothDevice.getAddress() returns.
 */
public class DeviceEntry
{
    private String name;
    private String address;
    /**
     * Boolean flags the JSON leaves out read false; the tests' phones entry, for one, gives no
     * a2dp or health.
     */
    private boolean enabled;
    private boolean a2dp;
    private boolean headset;
    private boolean health;

    public String getName() {
        return name;
    }

    public String getAddress() {
        return address;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public boolean isA2dp() {
        return a2dp;
    }

    public boolean isHeadset() {
        return headset;
    }

    public boolean isHealth() {
        return health;
    }
}
