/*
 * Turns activity-recognition results into Bluetooth actions. onHandleWork loads per-activity
 * settings from ActivityPreferences into fields, then handleActivities picks the most confident
 * detected activity, broadcasts it, updates the status notification and, for a matching enabled
 * activity above its threshold, switches Bluetooth on or off and connects configured paired
 * devices. connectDevices drives the A2DP, headset and health helpers, which get a profile proxy
 * asynchronously and call hidden connect or disconnect methods by reflection. Static fields carry
 * state between work items: per-activity modes, retry counters and done flags, the last activity
 * and connect group, and the device last requested on each profile.
 */
package com.tools.netgel.blueway;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.bluetooth.BluetoothA2dp;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothHeadset;
import android.bluetooth.BluetoothHealth;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.Vibrator;
import android.support.v4.app.JobIntentService;
import android.support.v4.app.NotificationCompat;

import com.google.android.gms.location.ActivityRecognitionResult;
import com.google.android.gms.location.DetectedActivity;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.lang.reflect.Method;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

public class ActivityRecognizedService extends JobIntentService
{
    /**
     * Global switches read by playAlert, ServiceLogger and showStatusNotification, overwritten
     * from preferences on each recognition result. Only soundMode 1 plays alerts, and only logMode
     * 0 and notificationMode 0 enable logging and notifications, so logging is on until the first
     * preferences load.
     */
    public static Integer soundMode = 1;
    public static Integer logMode = 0;
    public static Integer notificationMode = 0;

    /**
     * Per-activity retry state, static so it outlives a single work item. currentVehicleMode is
     * set from preferences in onHandleWork, and previousVehicleMode is copied from it each time
     * the vehicle branch runs. A mode change made between two vehicle readings therefore resets
     * the attempts counter and the done flag.
     */
    private static ConnectionMode previousVehicleMode = ConnectionMode.Unknown;
    private static ConnectionMode currentVehicleMode = ConnectionMode.Unknown;
    private static boolean vehicleConnectDone = false;
    private static Integer vehicleAttempts = 0;

    /**
     * Walking retry state, used exactly like the vehicle fields above.
     */
    private static ConnectionMode previousWalkingMode = ConnectionMode.Unknown;
    private static ConnectionMode currentWalkingMode = ConnectionMode.Unknown;
    private static boolean walkingConnectDone = false;
    private static Integer walkingAttempts = 0;

    /**
     * Running retry state, used exactly like the vehicle fields.
     */
    private static ConnectionMode previousRunningMode = ConnectionMode.Unknown;
    private static ConnectionMode currentRunningMode = ConnectionMode.Unknown;
    private static boolean runningConnectDone = false;
    private static Integer runningAttempts = 0;

    /**
     * Bicycle retry state, used exactly like the vehicle fields.
     */
    private static ConnectionMode previousBicycleMode = ConnectionMode.Unknown;
    private static ConnectionMode currentBicycleMode = ConnectionMode.Unknown;
    private static boolean bicycleConnectDone = false;
    private static Integer bicycleAttempts = 0;

    /**
     * Still retry state, used exactly like the vehicle fields.
     */
    private static ConnectionMode previousStillMode = ConnectionMode.Unknown;
    private static ConnectionMode currentStillMode = ConnectionMode.Unknown;
    private static boolean stillConnectDone = false;
    private static Integer stillAttempts = 0;

    /**
     * Last of the five handled activities seen. Tilting and Unknown readings leave it unchanged,
     * so they do not reset an activity's cycle when the same activity comes back. lastConnectGroup
     * names the activity whose targets connectDevices processed last, and stays null until the
     * first call.
     */
    private static String lastActivity = "Unknown";
    private static String lastConnectGroup = null;

    /**
     * Device and address last passed to connectA2dp. The address is compared with the next
     * target's to skip reconnecting the same device, and the device is what gets disconnected when
     * the connect group changes. Both are cleared when a target without A2DP finds that profile
     * connected.
     */
    private static String a2dpAddress=null;
    private static BluetoothDevice a2dpDevice=null;

    /**
     * Same bookkeeping as the A2DP pair, for the headset profile.
     */
    private static String headsetAddress=null;
    private static BluetoothDevice headsetDevice=null;

    /**
     * Same bookkeeping as the A2DP pair, for the health profile.
     */
    private static String healthAddress=null;
    private static BluetoothDevice healthDevice=null;

    /**
     * Vehicle settings loaded by onHandleWork: an enabled flag, a confidence threshold in percent,
     * the device map whose entries carry paired addresses, and four flags derived from the
     * connection mode. AutoConnect chooses between turning Bluetooth on and turning it off,
     * ConnectEnabled decides whether devices are connected, ForceOff turns Bluetooth off even with
     * a device connected, and KeepConnected false enables the three-attempt switch-off.
     */
    public boolean vehicleEnabled = false;
    public Integer vehicleThreshold = 75;
    public boolean vehicleAutoConnect = true;
    public boolean vehicleConnectEnabled = false;
    public boolean vehicleForceOff = false;
    public boolean vehicleKeepConnected = true;
    public Map<String,DeviceEntry> vehicleDevices = null;

    /**
     * Walking settings with the same meanings as the vehicle group.
     */
    public boolean walkingEnabled = false;
    public Integer walkingThreshold = 75;
    public boolean walkingAutoConnect = true;
    public boolean walkingConnectEnabled = false;
    public boolean walkingForceOff = false;
    public boolean walkingKeepConnected = true;
    public Map<String,DeviceEntry> walkingDevices = null;

    /**
     * Running settings with the same meanings as the vehicle group.
     */
    public boolean runningEnabled = false;
    public Integer runningThreshold = 75;
    public boolean runningAutoConnect = true;
    public boolean runningConnectEnabled = false;
    public boolean runningForceOff = false;
    public boolean runningKeepConnected = true;
    public Map<String,DeviceEntry> runningDevices=null;

    /**
     * Bicycle settings with the same meanings as the vehicle group.
     */
    public boolean bicycleEnabled = false;
    public Integer bicycleThreshold = 75;
    public boolean bicycleAutoConnect = true;
    public boolean bicycleConnectEnabled = false;
    public boolean bicycleForceOff = false;
    public boolean bicycleKeepConnected = true;
    public Map<String,DeviceEntry> bicycleDevices=null;

    /**
     * Still settings with the same meanings as the vehicle group.
     */
    public boolean stillEnabled = false;
    public Integer stillThreshold = 75;
    public boolean stillAutoConnect = true;
    public boolean stillConnectEnabled = false;
    public boolean stillForceOff = false;
    public boolean stillKeepConnected = true;
    public Map<String,DeviceEntry> stillDevices=null;

    /**
     * Pairs a bonded BluetoothDevice with the DeviceEntry whose address matched it, so
     * connectDevices has both the device handle for the profile calls and the entry's enabled and
     * per-profile flags.
     */
    private class ConnectTarget {
        private BluetoothDevice device;
        private DeviceEntry profile;

        ConnectTarget(BluetoothDevice device, DeviceEntry profile){
            this.device =  device;
            this.profile = profile;
        }

        BluetoothDevice getDevice(){
            return device;
        }

        DeviceEntry getProfile() {
            return profile;
        }
    }

    /**
     * Requests an A2DP connection to the device. getProfileProxy returns at once and the listener
     * runs later, so the connection is only requested, never confirmed here; the caller continues
     * before it happens.
     */
    private void connectA2dp(final BluetoothDevice mDevice) {
        BluetoothAdapter mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        mBluetoothAdapter.getProfileProxy(getApplicationContext(), new BluetoothProfile.ServiceListener() {

            @Override
            public void onServiceDisconnected(int profile) {

            }
            @Override
            public void onServiceConnected(int profile, BluetoothProfile proxy) {

                // The listener is registered for A2DP only, and this check guards the cast. If the
                // hidden method is missing or throws, only the method name is logged.
                if (profile == BluetoothProfile.A2DP) {
                    BluetoothA2dp a2dpProfile = (BluetoothA2dp) proxy;
                    try {
                        // connect() is hidden API, so it is called by reflection
                        Method connect = BluetoothA2dp.class.getDeclaredMethod("connect", BluetoothDevice.class);
                        connect.setAccessible(true);
                        connect.invoke(a2dpProfile, mDevice);
                    } catch (Exception e) {
                        ServiceLogger.log("","connectA2DPProfile");
                    }
                }
                // Closing the proxy inside the callback, after the call whether or not it
                // succeeded, releases it so each request binds and unbinds its own proxy.
                mBluetoothAdapter.closeProfileProxy(profile, proxy);
            }
        }, BluetoothProfile.A2DP);
    }

    /**
     * Static entry point that enqueues the intent for background work under job id 1;
     * JobIntentService then hands it to onHandleWork of the service class named here on a worker
     * thread.
     */
    public static void lancer(Context c, Intent i) {
        enqueueWork(c, BlueWayService.class, 1, i);
    }

    /**
     * Posts or replaces the ongoing status notification. Every call uses notification id 1, so a
     * later call in the same pass replaces the earlier one. Nothing is shown unless
     * notificationMode is 0.
     */
    private void showStatusNotification(String notificationTitle, String notificationText, int icon)
    {
        Notification not;

        if (notificationMode==0)
        {
            NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

            NotificationChannel mChannel;

            // Notification channels exist only from Android O; creating one whose id already
            // exists does not duplicate it, so this runs on every call. A failure is logged and
            // the notification is still built.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                // The user-visible name of the channel.
                CharSequence name = "BlueWay_Channel Name";

                int importance = NotificationManager.IMPORTANCE_HIGH;

                try {
                    mChannel = new NotificationChannel("BlueWay_Channel_Id", name, importance);

                    if (notificationManager != null) {
                        notificationManager.createNotificationChannel(mChannel);
                    }
                }
                catch (Exception ex)
                {
                    ServiceLogger.log("ActivityRecognizedService.applyStatusBar - NotificationChannel", ex.getMessage());
                }
            }

            // The builder names the same channel id as above; NotificationCompat ignores it on
            // releases before O.
            NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(this,"BlueWay_Channel_Id")
                            .setSmallIcon(icon)
                            .setContentTitle(notificationTitle)
                            .setContentText(notificationText);

            // Tapping the notification opens MainActivity; request code 0 with FLAG_UPDATE_CURRENT
            // reuses one PendingIntent across calls.
            PendingIntent contentIntent = PendingIntent.getActivity(this, 0, new Intent(this, MainActivity.class), PendingIntent.FLAG_UPDATE_CURRENT);

            mBuilder.setContentIntent(contentIntent);

            not = mBuilder.build();
            // The ongoing and no-clear flags keep the notification from being swiped away or
            // removed by clear-all.
            not.flags |= Notification.FLAG_ONGOING_EVENT | Notification.FLAG_NO_CLEAR;
            if (notificationManager!=null) {
                notificationManager.notify(1, not);
            }
        }
    }

    /**
     * Gives feedback when the service switches Bluetooth, following the ringer mode: silent does
     * nothing, vibrate buzzes for 500 ms, normal plays the raw resource named by soundName, such
     * as enabled or disabled. Nothing happens unless soundMode is 1 or when the audio service is
     * unavailable.
     */
    private void playAlert(String soundName)
    {
        if (soundMode==1)
        {
            AudioManager manager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
            if (manager!=null) {
                switch (manager.getRingerMode()) {
                    case AudioManager.RINGER_MODE_SILENT:
                        break;

                    case AudioManager.RINGER_MODE_VIBRATE:
                        Vibrator v = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
                        if (v!=null) {
                            v.vibrate(500);
                        }
                        break;

                    case AudioManager.RINGER_MODE_NORMAL:
                        // Builds an android.resource URI of the form package/raw/name, so
                        // soundName must match a raw resource name without its extension.
                        Uri soundUri = Uri.parse("android.resource://" + getPackageName() + "/raw/" + soundName);
                        Ringtone r = RingtoneManager.getRingtone(getApplicationContext(), soundUri);
                        r.play();
                        break;
                }
            }
        }
    }

    /**
     * Decides the current activity and acts on it. It scans the detected activities for the
     * highest confidence, broadcasts and logs the winner, resets the status notification, then
     * runs at most one of the five per-activity branches, since each needs its own activity
     * string. Any exception, including an interrupted sleep or a null device map, is caught and
     * printed, which skips the rest of the pass and the lastActivity update.
     */
    private void handleActivities(List<DetectedActivity> detectedActivities)
    {
        try
        {
            // Starts at 0 and Unknown; an empty list leaves both, so the broadcast reports Unknown
            // at 0 and no branch runs because none handles Unknown.
            Integer highestProbability = 0;
            String activityString = "Unknown";

            for (DetectedActivity activity : detectedActivities)
            {
                // Comparisons are strict, so on a tie the activity seen first keeps the lead.
                // WALKING, RUNNING and other types with no case here are ignored on their own and
                // only count through ON_FOOT.
                switch (activity.getType())
                {
                    case DetectedActivity.IN_VEHICLE: {
                        if (activity.getConfidence() > highestProbability) {
                            highestProbability = activity.getConfidence();
                            activityString = "Vehicle";
                        }
                        break;
                    }

                    case DetectedActivity.ON_BICYCLE: {
                        if (activity.getConfidence() > highestProbability) {
                            highestProbability = activity.getConfidence();
                            activityString = "Bicycle";
                        }
                        break;
                    }

                    // ON_FOOT's own confidence is never stored; it only gates a second scan for
                    // WALKING and RUNNING, whose better one can win. The result depends on list
                    // order. Example, in order vehicle 40, on foot 55, walking 50, running 5:
                    // Vehicle sets 40, on foot beats it, walking takes 50, so Walking at 50. With
                    // on foot at 30 after vehicle, the gate fails and Vehicle stays at 40; with on
                    // foot at 30 first, it beats 0 and Walking wins.
                    case DetectedActivity.ON_FOOT: {

                        if (activity.getConfidence() > highestProbability) {
                            for (DetectedActivity activity2 : detectedActivities) {

                                if ((activity2.getType() == DetectedActivity.WALKING) || (activity2.getType() == DetectedActivity.RUNNING)) {

                                    if (activity2.getConfidence() > highestProbability) {
                                        highestProbability = activity2.getConfidence();
                                        if (activity2.getType() == DetectedActivity.WALKING)
                                            activityString = "Walking";
                                        if (activity2.getType() == DetectedActivity.RUNNING)
                                            activityString = "Running";
                                    }
                                }
                            }
                        }
                        break;
                    }

                    case DetectedActivity.UNKNOWN: {
                        if (activity.getConfidence() > highestProbability) {
                            highestProbability = activity.getConfidence();
                            activityString = "Unknown";
                        }
                        break;
                    }

                    case DetectedActivity.STILL: {
                        if (activity.getConfidence() > highestProbability) {
                            highestProbability = activity.getConfidence();
                            activityString = "Still";
                        }
                        break;
                    }

                    case DetectedActivity.TILTING: {
                        if (activity.getConfidence() > highestProbability) {
                            highestProbability = activity.getConfidence();
                            activityString = "Tilting";
                        }
                        break;
                    }
                }
            }

            // Sends the winner to receivers of MainActivity.BROADCAST_ACTION; the probability
            // travels as a string extra.
            Intent bi = new Intent(MainActivity.BROADCAST_ACTION);
            bi.putExtra("act", activityString);
            bi.putExtra("prob", highestProbability.toString());
            sendBroadcast(bi);

            ServiceLogger.log("", activityString + ": " + highestProbability + "%");

            // Resets the notification to the generic description on every pass; a matching branch
            // below replaces it with its activity-specific text under the same id.
            showStatusNotification(getResources().getString(R.string.app_name),
                    getResources().getString(R.string.blueway_description),
                    R.drawable.blueway);

            // Vehicle branch: runs only when vehicle handling is enabled, Vehicle won and its
            // confidence reaches the threshold, so 75 passes at threshold 75 and 74 does not.
            if (vehicleEnabled && activityString.equals("Vehicle") && highestProbability >= vehicleThreshold)
            {
                showStatusNotification(getResources().getString(R.string.vehicle_notification),
                                       getResources().getString(R.string.probability)+" "+highestProbability+"%",
                                       R.drawable.vehicle);

                // A new run of vehicle readings, or a mode change since the last vehicle reading,
                // starts a fresh cycle with attempts at 0 and the done flag cleared.
                if (!activityString.equals(lastActivity) || currentVehicleMode!=previousVehicleMode)
                {
                    vehicleAttempts = 0;
                    vehicleConnectDone = false;
                }

                // Copied after the comparison so the next vehicle reading compares against this
                // mode.
                previousVehicleMode = currentVehicleMode;

                // Once a cycle is done, further vehicle readings do nothing until the activity or
                // the mode changes.
                if (!vehicleConnectDone)
                {
                    // AutoConnect modes turn Bluetooth on, with an alert, before any connection
                    // attempt.
                    if (vehicleAutoConnect) {
                        if (!(MainActivity.isBluetoothEnabled())) {
                            MainActivity.setBluetoothEnabled(true,"Service");
                            playAlert("enabled");
                        }
                        // Only the two connected modes go on to connect devices; Enabled mode
                        // stops after turning Bluetooth on.
                        if (vehicleConnectEnabled) {

                            // Every bonded device is checked against every configured vehicle
                            // entry by address, logging each entry checked; entries with no bonded
                            // match produce no target.
                            Set<BluetoothDevice> pairedDevices = BluetoothAdapter.getDefaultAdapter().getBondedDevices();

                            List<ConnectTarget> connectTargetsVehicle = new ArrayList<>();

                            if (pairedDevices != null) {
                                for (BluetoothDevice btd : pairedDevices)
                                    for (DeviceEntry de : vehicleDevices.values()) {
                                        ServiceLogger.log("", "Vehicle device to connect: " + de.getName());
                                        if (de.getAddress().equals(btd.getAddress())) {
                                            ServiceLogger.log("", "Vehicle device to connect: " + de.getName()+" "+de.getAddress());
                                            connectTargetsVehicle.add(new ConnectTarget(btd, de));
                                        }
                                    }

                                // In this branch the connect call, the wait and the retry check
                                // sit inside the null check, so a null bonded set skips all three.
                                connectDevices(connectTargetsVehicle, "Vehicle");

                                // Waits one second so the asynchronous profile connects requested
                                // above have time to take effect before
                                // MainActivity.isDeviceConnected is read.
                                Thread.sleep(1000);

                                // The retry cycle applies only when KeepConnected is false, that
                                // is in ConnectedForce mode. The check comes before the increment:
                                // failed readings at attempts 0, 1 and 2 only count, and the
                                // fourth failed reading in a row, at 3, turns Bluetooth off and
                                // marks the cycle done.
                                if (!(MainActivity.isDeviceConnected())&&!vehicleKeepConnected) {
                                    if (vehicleAttempts >= 3) {
                                        if ((MainActivity.isBluetoothEnabled())) {
                                            MainActivity.setBluetoothEnabled(false,"Service");
                                            playAlert("disabled");
                                        }
                                        vehicleConnectDone = true;
                                    }
                                    ++vehicleAttempts;
                                }
                            }
                        }
                    }
                    else
                    {
                        // Disabled modes: with Bluetooth on, turn it off when nothing is
                        // connected, and also when a device is connected if ForceOff is set by
                        // DisabledForce.
                        if ((MainActivity.isBluetoothEnabled()))
                        {
                            if (!(MainActivity.isDeviceConnected()))
                            {
                                MainActivity.setBluetoothEnabled(false,"Service");
                                playAlert("disabled");
                            }
                            else if (vehicleForceOff)
                            {
                                MainActivity.setBluetoothEnabled(false,"Service");
                                playAlert("disabled");
                            }
                        }
                    }
                }
            }

            // Walking branch, the same flow as the vehicle branch with walking settings and state.
            if (walkingEnabled && activityString.equals("Walking") && highestProbability >= walkingThreshold)
            {
                showStatusNotification(getResources().getString(R.string.walking_notification),
                        getResources().getString(R.string.probability)+" "+highestProbability+"%",
                        R.drawable.walking);

                // As for vehicle, a change of activity or of walking mode restarts the cycle.
                if (!activityString.equals(lastActivity) || currentWalkingMode!=previousWalkingMode)
                {
                    walkingAttempts = 0;
                    walkingConnectDone = false;
                }

                // Copied after the comparison so the next walking reading compares against this
                // mode.
                previousWalkingMode = currentWalkingMode;

                // A finished walking cycle stays finished until the activity or mode changes.
                if (!walkingConnectDone)
                {
                    if (walkingAutoConnect) {
                        if (!(MainActivity.isBluetoothEnabled())) {
                            MainActivity.setBluetoothEnabled(true,"Service");
                            playAlert("enabled");
                        }

                        // Targets are built only for a non-null bonded set, but connectDevices and
                        // the retry check run either way; with no targets connectDevices only
                        // records Walking as the last group.
                        if (walkingConnectEnabled) {

                            Set<BluetoothDevice> pairedDevices = BluetoothAdapter.getDefaultAdapter().getBondedDevices();

                            List<ConnectTarget> connectTargetsWalking = new ArrayList<>();

                            if (pairedDevices != null) {
                                for (BluetoothDevice btd : pairedDevices)
                                    for (DeviceEntry de : walkingDevices.values()) {
                                        ServiceLogger.log("", "Walking device to connect: " + de.getName());

                                        if (de.getAddress().equals(btd.getAddress())) {
                                            ServiceLogger.log("", "Walking device to connect: " + de.getName()+" "+de.getAddress());
                                            connectTargetsWalking.add(new ConnectTarget(btd, de));
                                        }
                                    }
                            }

                            connectDevices(connectTargetsWalking, "Walking");

                            // Same one-second wait before the connection state is read.
                            Thread.sleep(1000);

                            // Same counting as vehicle: Bluetooth goes off on the fourth failed
                            // reading in a row, once walkingAttempts has reached 3.
                            if (!(MainActivity.isDeviceConnected())&&!walkingKeepConnected) {
                                if (walkingAttempts >= 3) {
                                    if ((MainActivity.isBluetoothEnabled())) {
                                        MainActivity.setBluetoothEnabled(false,"Service");
                                        playAlert("disabled");
                                    }
                                    walkingConnectDone = true;
                                }
                                ++walkingAttempts;
                            }
                        }
                    }
                    else
                    {
                        // DisabledNoForce turns Bluetooth off only when nothing is connected;
                        // DisabledForce does so even with a device connected.
                        if ((MainActivity.isBluetoothEnabled())) {
                            if (!(MainActivity.isDeviceConnected())) {
                                MainActivity.setBluetoothEnabled(false,"Service");
                                playAlert("disabled");
                            }
                            else if (walkingForceOff)
                            {
                                MainActivity.setBluetoothEnabled(false,"Service");
                                playAlert("disabled");
                            }
                        }
                    }
                }
            }

            // Running branch, the same flow with running settings and state.
            if (runningEnabled && activityString.equals("Running") && highestProbability >= runningThreshold)
            {
                showStatusNotification(getResources().getString(R.string.running_notification),
                        getResources().getString(R.string.probability)+" "+highestProbability+"%",
                        R.drawable.running);

                // A change of activity or running mode restarts the running cycle.
                if (!activityString.equals(lastActivity) || currentRunningMode!=previousRunningMode)
                {
                    runningAttempts = 0;
                    runningConnectDone = false;
                }

                // Copied after the comparison for the next running reading.
                previousRunningMode = currentRunningMode;

                if (!runningConnectDone)
                {
                    if (runningAutoConnect) {
                        if (!(MainActivity.isBluetoothEnabled())) {
                            MainActivity.setBluetoothEnabled(true,"Service");
                            playAlert("enabled");
                        }

                        // Only the connected modes build running targets; Enabled mode just turns
                        // Bluetooth on.
                        if (runningConnectEnabled) {

                            Set<BluetoothDevice> pairedDevices = BluetoothAdapter.getDefaultAdapter().getBondedDevices();

                            List<ConnectTarget> connectTargetsRunning = new ArrayList<>();

                            if (pairedDevices != null) {
                                for (BluetoothDevice btd : pairedDevices)
                                    for (DeviceEntry de : runningDevices.values()) {
                                        ServiceLogger.log("", "Running device to connect: " + de.getName());

                                        if (de.getAddress().equals(btd.getAddress())) {
                                            ServiceLogger.log("", "Running device to connect: " + de.getName()+" "+de.getAddress());
                                            connectTargetsRunning.add(new ConnectTarget(btd, de));
                                        }
                                    }
                            }

                            // Runs even when the bonded set is null, with an empty target list.
                            connectDevices(connectTargetsRunning, "Running");

                            Thread.sleep(1000);

                            // Three failed readings only count; the fourth in a row turns
                            // Bluetooth off and ends the cycle.
                            if (!(MainActivity.isDeviceConnected())&&!runningKeepConnected) {
                                if (runningAttempts >= 3) {
                                    if ((MainActivity.isBluetoothEnabled())) {
                                        MainActivity.setBluetoothEnabled(false,"Service");
                                        playAlert("disabled");
                                    }
                                    runningConnectDone = true;
                                }
                                ++runningAttempts;
                            }
                        }
                    }
                    else
                    {
                        // Disabled modes turn Bluetooth off when nothing is connected, or always
                        // when runningForceOff is set.
                        if ((MainActivity.isBluetoothEnabled())) {
                            if (!(MainActivity.isDeviceConnected())) {
                                MainActivity.setBluetoothEnabled(false,"Service");
                                playAlert("disabled");
                            }
                            else if (runningForceOff)
                            {
                                MainActivity.setBluetoothEnabled(false,"Service");
                                playAlert("disabled");
                            }
                        }
                    }
                }
            }

            // Bicycle branch, the same flow with bicycle settings and state.
            if (bicycleEnabled && activityString.equals("Bicycle") && highestProbability >= bicycleThreshold)
            {
                showStatusNotification(getResources().getString(R.string.bicycle_notification),
                        getResources().getString(R.string.probability)+" "+highestProbability+"%",
                        R.drawable.bike);

                // A change of activity or bicycle mode restarts the bicycle cycle.
                if (!activityString.equals(lastActivity) || currentBicycleMode!=previousBicycleMode)
                {
                    bicycleAttempts = 0;
                    bicycleConnectDone = false;
                }

                // Copied after the comparison for the next bicycle reading.
                previousBicycleMode = currentBicycleMode;

                if (!bicycleConnectDone)
                {
                    if (bicycleAutoConnect) {
                        if (!(MainActivity.isBluetoothEnabled())) {
                            MainActivity.setBluetoothEnabled(true,"Service");
                            playAlert("enabled");
                        }
                        // Only the connected modes build bicycle targets.
                        if (bicycleConnectEnabled) {

                            Set<BluetoothDevice> pairedDevices = BluetoothAdapter.getDefaultAdapter().getBondedDevices();

                            List<ConnectTarget> connectTargetsBicycle = new ArrayList<>();

                            if (pairedDevices != null) {
                                for (BluetoothDevice btd : pairedDevices)
                                    for (DeviceEntry de : bicycleDevices.values()) {
                                        ServiceLogger.log("", "Bicycle device to connect: " + de.getName());

                                        if (de.getAddress().equals(btd.getAddress())) {
                                            ServiceLogger.log("", "Bicycle device to connect: " + de.getName()+" "+de.getAddress());
                                            connectTargetsBicycle.add(new ConnectTarget(btd, de));
                                        }
                                    }
                            }

                            // Runs even when the bonded set is null, with an empty target list.
                            connectDevices(connectTargetsBicycle, "Bicycle");

                            Thread.sleep(1000);

                            // The fourth failed bicycle reading in a row turns Bluetooth off and
                            // ends the cycle.
                            if (!(MainActivity.isDeviceConnected())&&!bicycleKeepConnected) {
                                if (bicycleAttempts >= 3) {
                                    if ((MainActivity.isBluetoothEnabled())) {
                                        MainActivity.setBluetoothEnabled(false,"Service");
                                        playAlert("disabled");
                                    }
                                    bicycleConnectDone = true;
                                }
                                ++bicycleAttempts;
                            }
                        }
                    }
                    else
                    {
                        // Disabled modes turn Bluetooth off when nothing is connected, or always
                        // when bicycleForceOff is set.
                        if ((MainActivity.isBluetoothEnabled())) {
                            if (!(MainActivity.isDeviceConnected())) {
                                MainActivity.setBluetoothEnabled(false,"Service");
                                playAlert("disabled");
                            }
                            else if (bicycleForceOff)
                            {
                                MainActivity.setBluetoothEnabled(false,"Service");
                                playAlert("disabled");
                            }
                        }
                    }
                }
            }

            // Still branch, the same flow with still settings and state.
            if (stillEnabled && activityString.equals("Still") && highestProbability >= stillThreshold)
            {
                showStatusNotification(getResources().getString(R.string.still_notification),
                        getResources().getString(R.string.probability)+" "+highestProbability+"%",
                        R.drawable.still);

                // A change of activity or still mode restarts the still cycle.
                if (!activityString.equals(lastActivity) || currentStillMode!=previousStillMode)
                {
                    stillAttempts = 0;
                    stillConnectDone = false;
                }

                // Copied after the comparison for the next still reading.
                previousStillMode = currentStillMode;

                if (!stillConnectDone)
                {
                    if (stillAutoConnect) {
                        if (!(MainActivity.isBluetoothEnabled())) {
                            MainActivity.setBluetoothEnabled(true,"Service");
                            playAlert("enabled");
                        }

                        // Only the connected modes build still targets.
                        if (stillConnectEnabled) {

                            Set<BluetoothDevice> pairedDevices = BluetoothAdapter.getDefaultAdapter().getBondedDevices();

                            List<ConnectTarget> connectTargetsStill = new ArrayList<>();

                            if (pairedDevices != null) {
                                for (BluetoothDevice btd : pairedDevices)
                                    for (DeviceEntry de : stillDevices.values()) {
                                        ServiceLogger.log("", "Still device to connect: " + de.getName());

                                        if (de.getAddress().equals(btd.getAddress())) {
                                            ServiceLogger.log("", "Still device to connect: " + de.getName()+" "+de.getAddress());
                                            connectTargetsStill.add(new ConnectTarget(btd, de));
                                        }
                                    }
                            }

                            // Runs even when the bonded set is null, with an empty target list.
                            connectDevices(connectTargetsStill, "Still");

                            Thread.sleep(1000);

                            // The fourth failed still reading in a row turns Bluetooth off and
                            // ends the cycle.
                            if (!(MainActivity.isDeviceConnected())&&!stillKeepConnected) {
                                if (stillAttempts >= 3) {
                                    if ((MainActivity.isBluetoothEnabled())) {
                                        MainActivity.setBluetoothEnabled(false,"Service");
                                        playAlert("disabled");
                                    }
                                    stillConnectDone = true;
                                }
                                ++stillAttempts;
                            }
                        }
                    }
                    else
                    {
                        // Disabled modes turn Bluetooth off when nothing is connected, or always
                        // when stillForceOff is set.
                        if ((MainActivity.isBluetoothEnabled())) {
                            if (!(MainActivity.isDeviceConnected())) {
                                MainActivity.setBluetoothEnabled(false,"Service");
                                playAlert("disabled");
                            }
                            else if (stillForceOff)
                            {
                                MainActivity.setBluetoothEnabled(false,"Service");
                                playAlert("disabled");
                            }
                        }
                    }
                }
            }

            // Only the five handled activities update lastActivity, and only after the branches,
            // so each branch compares against an earlier pass. Example: Vehicle, Tilting, Vehicle
            // keeps lastActivity at Vehicle, so the second vehicle reading continues the same
            // cycle instead of resetting it.
            if (activityString.equals("Vehicle") || activityString.equals("Still") || activityString.equals("Walking") ||
                activityString.equals("Running") || activityString.equals("Bicycle"))
                lastActivity = activityString;

        }
        catch (Exception ex)
        {
            ex.printStackTrace();
        }

    }

    /**
     * Applies one activity's targets profile by profile; disabled entries are skipped. For each
     * profile an entry wants, it connects unless that profile is already connected to the same
     * address, first disconnecting the tracked device when the group differs from the last call.
     * For each profile it does not want that is connected, it disconnects the target's device and
     * clears the tracking. The group is recorded at the end even for an empty list.
     */
    private void connectDevices(List<ConnectTarget> connectTargets, String connectGroup) {

        for (ConnectTarget connectTarget : connectTargets) {

            ServiceLogger.log("", "device to connect: " + connectTarget.getProfile().getName());

            if (connectTarget.getProfile().isEnabled())
            {
                if (connectTarget.getProfile().isA2dp())
                {
                    ServiceLogger.log("", "A2DP device to connect: "+connectTarget.getProfile().getName());

                    // Skips the request only when A2DP is connected and the tracked address is
                    // this entry's. isA2dpConnected reports any A2DP device, so a connection made
                    // outside the service still leads to a connect request when the addresses
                    // differ.
                    if (!isA2dpConnected() || !connectTarget.getProfile().getAddress().equals(a2dpAddress))
                    {
                        // The tracked device is dropped only when the group changed; within one
                        // group a second A2DP target connects without a disconnect first. Example:
                        // after Vehicle connected one speaker, a Walking target disconnects that
                        // speaker before connecting its own device.
                        if (a2dpDevice!=null && !connectGroup.equals(lastConnectGroup)) {
                            disconnectA2dp(a2dpDevice);

                            ServiceLogger.log("", "disconnectA2DPProfile: " + a2dpDevice.getName());
                        }

                        connectA2dp(connectTarget.getDevice());

                        ServiceLogger.log("", "connectA2DPProfile: " + connectTarget.getProfile().getName());

                        // Tracking is updated right after the request, before the asynchronous
                        // connect completes or is known to fail.
                        a2dpAddress = connectTarget.getProfile().getAddress();
                        a2dpDevice = connectTarget.getDevice();
                    }
                }
                else
                {
                    // The disconnect is aimed at this target's device rather than a2dpDevice, and
                    // the tracking is cleared either way.
                    if (isA2dpConnected()) {
                        disconnectA2dp(connectTarget.getDevice());

                        a2dpAddress=null;
                        a2dpDevice=null;
                    }
                }

                // Headset handling mirrors A2DP, with its own tracked address and device and its
                // own connection check.
                if (connectTarget.getProfile().isHeadset())
                {
                    ServiceLogger.log("", "HEADSET device to connect: "+connectTarget.getProfile().getName());

                    if (!isHeadsetConnected() || !connectTarget.getProfile().getAddress().equals(headsetAddress))
                    {
                        if (headsetDevice!=null && !connectGroup.equals(lastConnectGroup)) {
                            disconnectHeadset(headsetDevice);

                            ServiceLogger.log("", "disconnectHEADSETProfile: " + headsetDevice.getName());
                        }

                        connectHeadset(connectTarget.getDevice());

                        ServiceLogger.log("", "connectHEADSETProfile: " + connectTarget.getProfile().getName());

                        headsetAddress = connectTarget.getProfile().getAddress();
                        headsetDevice = connectTarget.getDevice();
                    }
                }
                else
                {
                    // A target without the headset flag disconnects its own device from the
                    // headset profile if any headset is connected.
                    if (isHeadsetConnected()) {
                        disconnectHeadset(connectTarget.getDevice());

                        headsetAddress=null;
                        headsetDevice=null;
                    }
                }

                // Health handling follows the same rules on the health profile.
                if (connectTarget.getProfile().isHealth()) {

                    ServiceLogger.log("", "HEALTH device to connect: " + connectTarget.getProfile().getName());

                    if (!isHealthConnected() || !connectTarget.getProfile().getAddress().equals(healthAddress)) {
                        if (healthDevice != null && !connectGroup.equals(lastConnectGroup)) {
                            disconnectHealth(healthDevice);

                            ServiceLogger.log("", "disconnectHEALTHProfile: " + healthDevice.getName());
                        }

                        connectHealth(connectTarget.getDevice());

                        ServiceLogger.log("", "connectHEALTHProfile: " + connectTarget.getProfile().getName());

                        healthAddress = connectTarget.getProfile().getAddress();
                        healthDevice = connectTarget.getDevice();
                   }
                }
                else
                {
                    // A target without the health flag disconnects its own device from the health
                    // profile if that profile is connected.
                    if (isHealthConnected()) {
                        disconnectHealth(connectTarget.getDevice());

                        healthAddress=null;
                        healthDevice=null;
                    }
                }
            }
        }
        // Recorded after the loop so every group comparison above sees the previous call's group.
        lastConnectGroup = connectGroup;
    }

    /**
     * Requests an A2DP disconnect through the hidden disconnect method; like connectA2dp, the call
     * happens later in the proxy callback, which closes the proxy afterwards.
     */
    private void disconnectA2dp(final BluetoothDevice mDevice) {
        BluetoothAdapter mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        mBluetoothAdapter.getProfileProxy(getApplicationContext(), new BluetoothProfile.ServiceListener() {

            @Override
            public void onServiceDisconnected(int profile) {

            }
            @Override
            public void onServiceConnected(int profile, BluetoothProfile proxy) {

                if (profile == BluetoothProfile.A2DP) {
                    BluetoothA2dp a2dpProfile = (BluetoothA2dp) proxy;
                    try {
                        Method disconnect = BluetoothA2dp.class.getDeclaredMethod("disconnect", BluetoothDevice.class);
                        disconnect.setAccessible(true);
                        disconnect.invoke(a2dpProfile, mDevice);
                    } catch (Exception e) {
                        ServiceLogger.log("","disconnectA2DPProfile");
                    }
                }
                mBluetoothAdapter.closeProfileProxy(profile, proxy);
            }
        }, BluetoothProfile.A2DP);
    }

    /**
     * Headset counterpart of connectA2dp: once the proxy arrives it calls the hidden connect by
     * reflection, logs the method name on failure and closes the proxy.
     */
    private void connectHeadset(final BluetoothDevice mDevice) {
        BluetoothAdapter mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        mBluetoothAdapter.getProfileProxy(getApplicationContext(), new BluetoothProfile.ServiceListener() {

            @Override
            public void onServiceDisconnected(int profile) {

            }
            @Override
            public void onServiceConnected(int profile, BluetoothProfile proxy) {

                if (profile == BluetoothProfile.HEADSET) {
                    BluetoothHeadset headsetProfile = (BluetoothHeadset) proxy;
                    try {
                        Method connect = BluetoothHeadset.class.getDeclaredMethod("connect", BluetoothDevice.class);
                        connect.setAccessible(true);
                        connect.invoke(headsetProfile, mDevice);
                    } catch (Exception e) {
                        ServiceLogger.log("","connectHeadsetProfile");
                    }
                }
                mBluetoothAdapter.closeProfileProxy(profile, proxy);
            }
        }, BluetoothProfile.HEADSET);
    }

    /**
     * Headset disconnect by reflection, with the same asynchronous callback and proxy close.
     */
    private void disconnectHeadset(final BluetoothDevice mDevice) {
        BluetoothAdapter mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        mBluetoothAdapter.getProfileProxy(getApplicationContext(), new BluetoothProfile.ServiceListener() {

            @Override
            public void onServiceDisconnected(int profile) {

            }
            @Override
            public void onServiceConnected(int profile, BluetoothProfile proxy) {

                if (profile == BluetoothProfile.HEADSET) {
                    BluetoothHeadset headsetProfile = (BluetoothHeadset) proxy;
                    try {
                        Method disconnect = BluetoothHeadset.class.getDeclaredMethod("disconnect", BluetoothDevice.class);
                        disconnect.setAccessible(true);
                        disconnect.invoke(headsetProfile, mDevice);
                    } catch (Exception e) {
                        ServiceLogger.log("","disconnectHeadsetProfile");
                    }
                }
                mBluetoothAdapter.closeProfileProxy(profile, proxy);
            }
        }, BluetoothProfile.HEADSET);
    }

    /**
     * Health connect by reflection, with the same callback pattern; a failed lookup or call only
     * produces a log line.
     */
    private void connectHealth(final BluetoothDevice mDevice) {

        BluetoothAdapter mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        mBluetoothAdapter.getProfileProxy(getApplicationContext(), new BluetoothProfile.ServiceListener() {

            @Override
            public void onServiceDisconnected(int profile) {

            }
            @Override
            public void onServiceConnected(int profile, BluetoothProfile proxy) {

                if (profile == BluetoothProfile.HEALTH) {
                    BluetoothHealth healthProfile = (BluetoothHealth) proxy;
                    try {
                        Method connect = BluetoothHealth.class.getDeclaredMethod("connect", BluetoothDevice.class);
                        connect.setAccessible(true);
                        connect.invoke(healthProfile, mDevice);
                    } catch (Exception e) {
                        ServiceLogger.log("","connectHealthProfile");
                    }
                }
                mBluetoothAdapter.closeProfileProxy(profile, proxy);
            }
        }, BluetoothProfile.HEALTH);
    }

    /**
     * Reports whether any device is connected on the A2DP profile, not a particular one. Returns
     * false with no adapter or with Bluetooth off, so a disabled adapter counts as not connected.
     */
    private boolean isA2dpConnected() {
        BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();

        if ((bluetoothAdapter != null) && bluetoothAdapter.isEnabled()) {
            int res = bluetoothAdapter.getProfileConnectionState(BluetoothProfile.A2DP);
            if (res == BluetoothProfile.STATE_CONNECTED) {
                return true;
            } else {
                return false;
            }
        } else {
            return false;
        }
    }

    /**
     * Health disconnect by reflection, with the same callback pattern.
     */
    private void disconnectHealth(final BluetoothDevice mDevice) {
        BluetoothAdapter mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        mBluetoothAdapter.getProfileProxy(getApplicationContext(), new BluetoothProfile.ServiceListener() {

            @Override
            public void onServiceDisconnected(int profile) {

            }
            @Override
            public void onServiceConnected(int profile, BluetoothProfile proxy) {

                if (profile == BluetoothProfile.HEALTH) {
                    BluetoothHealth healthProfile = (BluetoothHealth) proxy;
                    try {
                        Method disconnect = BluetoothHealth.class.getDeclaredMethod("disconnect", BluetoothDevice.class);
                        disconnect.setAccessible(true);
                        disconnect.invoke(healthProfile, mDevice);
                    } catch (Exception e) {
                        ServiceLogger.log("","disconnectHealthProfile");
                    }
                }
                mBluetoothAdapter.closeProfileProxy(profile, proxy);
            }
        }, BluetoothProfile.HEALTH);
    }

    /**
     * Adapter-wide headset state, false when the adapter is missing or off.
     */
    private boolean isHeadsetConnected() {
        BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();

        if ((bluetoothAdapter != null) && bluetoothAdapter.isEnabled()) {
            int res = bluetoothAdapter.getProfileConnectionState(BluetoothProfile.HEADSET);
            if (res == BluetoothProfile.STATE_CONNECTED) {
                return true;
            } else {
                return false;
            }
        } else {
            return false;
        }
    }

    /**
     * Adapter-wide health state, false when the adapter is missing or off.
     */
    private boolean isHealthConnected() {
        BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();

        if ((bluetoothAdapter != null) && bluetoothAdapter.isEnabled()) {
            int res = bluetoothAdapter.getProfileConnectionState(BluetoothProfile.HEALTH);
            if (res == BluetoothProfile.STATE_CONNECTED) {
                return true;
            } else {
                return false;
            }
        } else {
            return false;
        }
    }

    /**
     * Handles each queued intent on a worker thread, ignoring intents without an activity
     * recognition result. It reloads the global modes and every activity's settings from
     * ActivityPreferences, maps each stored connection mode onto the behaviour flags, then passes
     * the probable activities to handleActivities. The settings must be loaded first because
     * handleActivities reads them.
     */
    @Override
    protected void onHandleWork(Intent intent)
    {
        try
        {
            // Logged before preferences are read, so it follows the logMode of the previous work
            // item, or 0 on the first.
            ServiceLogger.log("","handle");

            if (ActivityRecognitionResult.hasResult(intent))
            {
                ActivityPreferences activityPreferences = new ActivityPreferences(this);

                soundMode = activityPreferences.getSoundMode();
                logMode = activityPreferences.getLogMode();
                notificationMode = activityPreferences.getNotificationMode();
                Map<Integer,ActivityConfig> activitiesRecognized = activityPreferences.getActivitiesRecognized();

                // With no stored settings the fields keep their current values and
                // handleActivities still runs; with default values every activity is disabled, so
                // only the broadcast, log and generic notification happen.
                if (activitiesRecognized==null)
                {
                    ServiceLogger.log("","activitiesRecognized is null");
                }
                else
                {
                    // Each config is looked up by its DetectedActivity type; a missing entry
                    // throws a NullPointerException, caught below, which skips handleActivities
                    // for this result. Any non-zero enabled value counts as enabled.
                    vehicleEnabled = activitiesRecognized.get(DetectedActivity.IN_VEHICLE).getEnabled() != 0;
                    vehicleThreshold = activitiesRecognized.get(DetectedActivity.IN_VEHICLE).getThreshold();
                    vehicleDevices = activitiesRecognized.get(DetectedActivity.IN_VEHICLE).getDevices();

                    // Enabled turns Bluetooth on without connecting; DisabledNoForce and
                    // DisabledForce turn it off, the latter even with a device connected;
                    // ConnectedNoForce and ConnectedForce connect devices, the latter with the
                    // three-attempt switch-off. A mode leaves the flags it does not set at their
                    // earlier values, and any other mode changes none.
                    currentVehicleMode = ConnectionMode.fromValue(activitiesRecognized.get(DetectedActivity.IN_VEHICLE).getMode());
                    
                    // Enabled leaves ForceOff and KeepConnected as they were; neither is read on
                    // its path because AutoConnect is true and ConnectEnabled is false.
                    if (currentVehicleMode==ConnectionMode.Enabled)
                    {
                        vehicleAutoConnect = true;
                        vehicleConnectEnabled = false;
                    }

                    // The disabled modes leave KeepConnected untouched; it is not read once
                    // AutoConnect is false.
                    if (currentVehicleMode==ConnectionMode.DisabledNoForce)
                    {
                        vehicleAutoConnect = false;
                        vehicleConnectEnabled = false;
                        vehicleForceOff = false;
                    }

                    if (currentVehicleMode==ConnectionMode.DisabledForce)
                    {
                        vehicleAutoConnect = false;
                        vehicleConnectEnabled = false;
                        vehicleForceOff = true;
                    }
                    
                    // The connected modes leave ForceOff untouched; it is only read when
                    // AutoConnect is false.
                    if (currentVehicleMode==ConnectionMode.ConnectedNoForce)
                    {
                        vehicleAutoConnect = true;
                        vehicleConnectEnabled = true;
                        vehicleKeepConnected = true;
                    }

                    if (currentVehicleMode==ConnectionMode.ConnectedForce)
                    {
                        vehicleAutoConnect = true;
                        vehicleConnectEnabled = true;
                        vehicleKeepConnected = false;
                    }

                    // Walking settings and flags, with the same mode mapping as vehicle.
                    walkingEnabled = activitiesRecognized.get(DetectedActivity.WALKING).getEnabled() != 0;
                    walkingThreshold = activitiesRecognized.get(DetectedActivity.WALKING).getThreshold();
                    walkingDevices = activitiesRecognized.get(DetectedActivity.WALKING).getDevices();

                    currentWalkingMode = ConnectionMode.fromValue(activitiesRecognized.get(DetectedActivity.WALKING).getMode());

                    if (currentWalkingMode==ConnectionMode.Enabled)
                    {
                        walkingAutoConnect = true;
                        walkingConnectEnabled = false;
                    }

                    if (currentWalkingMode==ConnectionMode.DisabledNoForce)
                    {
                        walkingAutoConnect = false;
                        walkingConnectEnabled = false;
                        walkingForceOff = false;
                    }

                    if (currentWalkingMode==ConnectionMode.DisabledForce)
                    {
                        walkingAutoConnect = false;
                        walkingConnectEnabled = false;
                        walkingForceOff = true;
                    }

                    if (currentWalkingMode==ConnectionMode.ConnectedNoForce)
                    {
                        walkingAutoConnect = true;
                        walkingConnectEnabled = true;
                        walkingKeepConnected = true;
                    }

                    if (currentWalkingMode==ConnectionMode.ConnectedForce)
                    {
                        walkingAutoConnect = true;
                        walkingConnectEnabled = true;
                        walkingKeepConnected = false;
                    }

                    // Running settings and flags, with the same mode mapping.
                    runningEnabled = activitiesRecognized.get(DetectedActivity.RUNNING).getEnabled() != 0;
                    runningThreshold = activitiesRecognized.get(DetectedActivity.RUNNING).getThreshold();
                    runningDevices = activitiesRecognized.get(DetectedActivity.RUNNING).getDevices();

                    currentRunningMode = ConnectionMode.fromValue(activitiesRecognized.get(DetectedActivity.RUNNING).getMode());

                    if (currentRunningMode==ConnectionMode.Enabled)
                    {
                        runningAutoConnect = true;
                        runningConnectEnabled = false;
                    }

                    if (currentRunningMode==ConnectionMode.DisabledNoForce)
                    {
                        runningAutoConnect = false;
                        runningConnectEnabled = false;
                        runningForceOff = false;
                    }

                    if (currentRunningMode==ConnectionMode.DisabledForce)
                    {
                        runningAutoConnect = false;
                        runningConnectEnabled = false;
                        runningForceOff = true;
                    }

                    if (currentRunningMode==ConnectionMode.ConnectedNoForce)
                    {
                        runningAutoConnect = true;
                        runningConnectEnabled = true;
                        runningKeepConnected = true;
                    }

                    if (currentRunningMode==ConnectionMode.ConnectedForce)
                    {
                        runningAutoConnect = true;
                        runningConnectEnabled = true;
                        runningKeepConnected = false;
                    }

                    // Bicycle settings and flags, with the same mode mapping.
                    bicycleEnabled = activitiesRecognized.get(DetectedActivity.ON_BICYCLE).getEnabled() != 0;
                    bicycleThreshold = activitiesRecognized.get(DetectedActivity.ON_BICYCLE).getThreshold();
                    bicycleDevices = activitiesRecognized.get(DetectedActivity.ON_BICYCLE).getDevices();

                    currentBicycleMode = ConnectionMode.fromValue(activitiesRecognized.get(DetectedActivity.ON_BICYCLE).getMode());

                    if (currentBicycleMode==ConnectionMode.Enabled)
                    {
                        bicycleAutoConnect = true;
                        bicycleConnectEnabled = false;
                    }

                    if (currentBicycleMode==ConnectionMode.DisabledNoForce)
                    {
                        bicycleAutoConnect = false;
                        bicycleConnectEnabled = false;
                        bicycleForceOff = false;
                    }

                    if (currentBicycleMode==ConnectionMode.DisabledForce)
                    {
                        bicycleAutoConnect = false;
                        bicycleConnectEnabled = false;
                        bicycleForceOff = true;
                    }

                    if (currentBicycleMode==ConnectionMode.ConnectedNoForce)
                    {
                        bicycleAutoConnect = true;
                        bicycleConnectEnabled = true;
                        bicycleKeepConnected = true;
                    }

                    if (currentBicycleMode==ConnectionMode.ConnectedForce)
                    {
                        bicycleAutoConnect = true;
                        bicycleConnectEnabled = true;
                        bicycleKeepConnected = false;
                    }

                    // Still settings and flags, with the same mode mapping.
                    stillEnabled = activitiesRecognized.get(DetectedActivity.STILL).getEnabled() != 0;
                    stillThreshold = activitiesRecognized.get(DetectedActivity.STILL).getThreshold();
                    stillDevices = activitiesRecognized.get(DetectedActivity.STILL).getDevices();

                    currentStillMode = ConnectionMode.fromValue(activitiesRecognized.get(DetectedActivity.STILL).getMode());

                    if (currentStillMode==ConnectionMode.Enabled)
                    {
                        stillAutoConnect = true;
                        stillConnectEnabled = false;
                    }

                    if (currentStillMode==ConnectionMode.DisabledNoForce)
                    {
                        stillAutoConnect = false;
                        stillConnectEnabled = false;
                        stillForceOff = false;
                    }

                    if (currentStillMode==ConnectionMode.DisabledForce)
                    {
                        stillAutoConnect = false;
                        stillConnectEnabled = false;
                        stillForceOff = true;
                    }

                    if (currentStillMode==ConnectionMode.ConnectedNoForce)
                    {
                        stillAutoConnect = true;
                        stillConnectEnabled = true;
                        stillKeepConnected = true;
                    }

                    if (currentStillMode==ConnectionMode.ConnectedForce)
                    {
                        stillAutoConnect = true;
                        stillConnectEnabled = true;
                        stillKeepConnected = false;
                    }
                }

                // Extracted only after the settings are loaded; getProbableActivities lists each
                // candidate activity with its confidence.
                ActivityRecognitionResult result = ActivityRecognitionResult.extractResult(intent);
                handleActivities(result.getProbableActivities());
            }
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
        }
    }

    /**
     * Appends timestamped lines to a file named after the current weekday under BlueWay/Log on
     * external storage, so each weekday's file is reused and keeps growing from week to week. It
     * writes only while logMode is 0. The activity argument appears in brackets and is empty at
     * most calls in this class.
     */
    static class ServiceLogger {

        static void log (String activity, String message) {
            try {

                if (logMode == 0) {

                    File logFile = null;

                    // The EEEE pattern with Locale.ENGLISH gives the full English day name
                    // whatever the device language, so file names stay the same across locales.
                    String today = new SimpleDateFormat("EEEE", Locale.ENGLISH).format(new Date());

                    logFile = new File(Environment.getExternalStorageDirectory().getPath() + "/BlueWay/Log", "serviceLog_" + today + ".txt");

                    // An existing file is reused, otherwise created. If the Log directory does not
                    // exist, createNewFile throws and the IOException is caught, so the line is
                    // lost without disturbing the caller.
                    if (logFile.exists() || logFile.createNewFile()) {
                        // FileWriter in append mode adds to the end of the file; a new writer is
                        // opened and closed for each line.
                        BufferedWriter bw = new BufferedWriter(new FileWriter(logFile, true));
                        // Each line holds the Date's string form, the activity in brackets, then
                        // the message, ending with CRLF.
                        bw.write(String.format("%1s [%2s]:%3s\r\n", new Date(), activity, message));
                        bw.close();
                    }
                }
            } catch (IOException ioe) {
                ioe.printStackTrace();
            }
        }
    }
}
