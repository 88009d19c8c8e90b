/*
 * Sets the app going at startup and holds static Bluetooth helpers. onCreate makes the log folder
 * and registers a broadcast PendingIntent aimed at ActivityRecognitionReceiver, asking for updates
 * about every ten seconds; the receiver passes each result on to the job service. From onResume to
 * onPause an inner receiver listens for BROADCAST_ACTION and writes the activity and probability
 * into the text view. The static helpers fetch BluetoothAdapter.getDefaultAdapter() afresh on each
 * call and keep no state.
 */
package com.tools.netgel.blueway;

import android.app.Activity;
import android.app.PendingIntent;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothProfile;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Environment;
import android.widget.TextView;

import com.google.android.gms.location.ActivityRecognition;

import java.io.File;

/**
 * The launcher screen. It asks Play services for activity updates, which reach the service through
 * ActivityRecognitionReceiver, and shows the activity the service last broadcast.
 */
public class MainActivity extends Activity
{
    /**
     * A broadcast must carry this action to reach activityReceiver; the filter built in onResume
     * is the only place it is matched.
     */
    public static final String BROADCAST_ACTION = "com.tools.netgel.blueway.ACTIVITY_RECOGNIZED";

    /**
     * In milliseconds, so 10000 asks for an update about every ten seconds.
     */
    private static final long DETECTION_INTERVAL = 10000;

    private TextView activityText;

    /**
     * Shows the activity and probability that ActivityRecognizedService broadcasts.
     */
    private final BroadcastReceiver activityReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // A broadcast with act Vehicle and prob 80 reads Vehicle 80%; a missing extra prints
            // as null.
            activityText.setText(intent.getStringExtra("act") + " " + intent.getStringExtra("prob") + "%");
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        activityText = findViewById(R.id.activity_text);

        // ServiceLogger only creates the file, so its folder must exist.
        new File(Environment.getExternalStorageDirectory().getPath() + "/BlueWay/Log").mkdirs();

        // Request code 0 and this explicit intent identify the PendingIntent. FLAG_UPDATE_CURRENT
        // reuses it on every onCreate, and the tests look it up again with FLAG_NO_CREATE.
        PendingIntent pendingIntent = PendingIntent.getBroadcast(this, 0, new Intent(this, ActivityRecognitionReceiver.class), PendingIntent.FLAG_UPDATE_CURRENT);
        ActivityRecognition.getClient(this).requestActivityUpdates(DETECTION_INTERVAL, pendingIntent);
    }

    @Override
    protected void onResume()
    {
        super.onResume();
        // Paired with the unregister in onPause, so text arrives only while the screen is in front
        // and the receiver never outlives the activity.
        registerReceiver(activityReceiver, new IntentFilter(BROADCAST_ACTION));
    }

    @Override
    protected void onPause()
    {
        unregisterReceiver(activityReceiver);
        super.onPause();
    }

    /**
     * True when there is an adapter and it is on.
     */
    public static boolean isBluetoothEnabled()
    {
        BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        // A device without Bluetooth has no default adapter and reads false here instead of
        // failing.
        return (bluetoothAdapter != null) && bluetoothAdapter.isEnabled();
    }

    /**
     * Switches the adapter on or off and logs who asked for it.
     */
    public static void setBluetoothEnabled(boolean on, String who)
    {
        BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        if (bluetoothAdapter != null)
        {
            if (on)
                bluetoothAdapter.enable();
            else
                bluetoothAdapter.disable();
            ActivityRecognizedService.ServiceLogger.log(who, "Bluetooth " + (on ? "on" : "off"));
        }
    }

    /**
     * True when the adapter is on and an A2DP, headset or health device is connected.
     */
    public static boolean isDeviceConnected()
    {
        if (!isBluetoothEnabled())
            return false;

        BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        // The adapter's state for each of the three profiles is read, not that of a single device,
        // so any device connected on one of them makes this true.
        return bluetoothAdapter.getProfileConnectionState(BluetoothProfile.A2DP) == BluetoothProfile.STATE_CONNECTED
                || bluetoothAdapter.getProfileConnectionState(BluetoothProfile.HEADSET) == BluetoothProfile.STATE_CONNECTED
                || bluetoothAdapter.getProfileConnectionState(BluetoothProfile.HEALTH) == BluetoothProfile.STATE_CONNECTED;
    }
}
