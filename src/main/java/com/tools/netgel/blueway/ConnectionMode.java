/*
 * Maps the mode ints stored in ActivityConfig to named modes. Each constant keeps its own int, and
 * fromValue scans all constants in order.
 */
package com.tools.netgel.blueway;

/**
 * What the service does with Bluetooth when an activity is recognized. The int value is the one
 * stored in the activity's settings.
 */
public enum ConnectionMode
{
    Unknown(0),
    Enabled(1),
    DisabledNoForce(2),
    DisabledForce(3),
    ConnectedNoForce(4),
    ConnectedForce(5);

    private final int value;

    ConnectionMode(int value)
    {
        this.value = value;
    }

    /**
     * Returns the mode stored under this value, or Unknown when no mode has it.
     */
    public static ConnectionMode fromValue(int value)
    {
        for (ConnectionMode mode : values())
        {
            if (mode.value == value)
                return mode;
        }
        // A stored value outside 0 to 5, such as 9, lands here rather than throwing.
        return Unknown;
    }
}
