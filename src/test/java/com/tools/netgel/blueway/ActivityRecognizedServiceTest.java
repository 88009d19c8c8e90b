/*
 * Robolectric tests that drive ActivityRecognizedService through BlueWayService.onHandleWork and
 * check what a user would notice: the broadcast to MainActivity, the status notification, the
 * adapter's state, the headset's connected devices, sounds, vibration and the log file. setUp
 * clears the service's statics, then builds a resumed MainActivity and a created service. Each
 * test writes settings with store or storeInt and calls deliver, which runs one result and idles
 * the main looper so that posted work ends before the assertions. The order of deliver calls
 * matters, because the service keeps state from one result to the next.
 */
package com.tools.netgel.blueway;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.job.JobScheduler;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothHeadset;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.os.Vibrator;
import android.preference.PreferenceManager;
import android.widget.TextView;

import com.google.android.gms.location.ActivityRecognitionResult;
import com.google.android.gms.location.DetectedActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ActivityRecognizedServiceTest
{
    /**
     * An activity that is not acted on; store uses it for the RUNNING, ON_BICYCLE and STILL keys.
     */
    private static final String OFF = config(0, 0, 75, "");
    /**
     * Device entries keyed by name inside a config's devices map: the car asks for A2DP and
     * headset, the phones for headset only.
     */
    private static final String CAR = "\"car\":{\"name\":\"Car\",\"address\":\"00:00:00:00:00:0A\",\"enabled\":true,\"a2dp\":true,\"headset\":true}";
    private static final String PHONES = "\"phones\":{\"name\":\"Phones\",\"address\":\"00:00:00:00:00:0B\",\"enabled\":true,\"headset\":true}";

    private Application app;
    private BluetoothAdapter adapter;
    private MainActivity activity;
    private BlueWayService service;
    /**
     * Each data source a media player is given, in order, so a test can tell which sounds played.
     */
    private final List<DataSource> played = new ArrayList<>();

    @Before
    public void setUp() throws Exception
    {
        // The service's statics outlive a test: each test starts from a new process's state.
        for (Field field : ActivityRecognizedService.class.getDeclaredFields())
        {
            if (Modifier.isStatic(field.getModifiers()))
            {
                field.setAccessible(true);
                // Booleans become false, Integer fields 0, ConnectionMode fields Unknown and every
                // other static null, so nothing set by an earlier test's results carries over.
                field.set(null, field.getType() == boolean.class ? (Object) false : field.getType() == Integer.class ? (Object) 0
                        : field.getType() == ConnectionMode.class ? ConnectionMode.Unknown : null);
            }
        }
        app = RuntimeEnvironment.getApplication();
        adapter = BluetoothAdapter.getDefaultAdapter();
        // Set before the activity and service are built, so every player made in a test reports a
        // 300 ms length and is recorded in played.
        ShadowMediaPlayer.setMediaInfoProvider(source -> {
            played.add(source);
            return new ShadowMediaPlayer.MediaInfo(300, 0);
        });
        // Opened as by the user; it also creates the log folder.
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Only create runs; the tests then call onHandleWork directly instead of going through a
        // job.
        service = Robolectric.buildService(BlueWayService.class).create().get();
    }

    private static String config(int enabled, int mode, int threshold, String devices)
    {
        // For example, config(1, 1, 75, CAR) is an activity acted on in mode 1 (Enabled) from 75
        // percent, with the car as its only device.
        return "{\"enabled\":" + enabled + ",\"mode\":" + mode + ",\"threshold\":" + threshold + ",\"devices\":{" + devices + "}}";
    }

    /** Stores the vehicle's and walking's settings where ActivityPreferences reads them. */
    private void store(String vehicle, String walking)
    {
        // Keys are DetectedActivity types as strings, 0 for IN_VEHICLE and 7 for WALKING; commit,
        // not apply, makes the write land before the service's next read.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("activitiesRecognized",
                "{\"0\":" + vehicle + ",\"7\":" + walking + ",\"8\":" + OFF + ",\"1\":" + OFF + ",\"3\":" + OFF + "}").commit();
    }

    private void storeInt(String key, int value)
    {
        PreferenceManager.getDefaultSharedPreferences(app).edit().putInt(key, value).commit();
    }

    /** Delivers one result, given as type and confidence pairs, to the job service. */
    private void deliver(int... typesAndConfidences)
    {
        // Idling the main looper afterwards runs whatever the service posted there before the test
        // goes on.
        service.onHandleWork(resultIntent(typesAndConfidences));
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static Intent resultIntent(int... typesAndConfidences)
    {
        List<DetectedActivity> activities = new ArrayList<>();
        // Pairs keep their order, so the result lists activities as given, which the tie check
        // relies on.
        for (int i = 0; i < typesAndConfidences.length; i += 2)
            activities.add(new DetectedActivity(typesAndConfidences[i], typesAndConfidences[i + 1]));
        // The extra key is the one ActivityRecognitionResult is read from; both times are fixed at
        // 1000, since no assertion depends on them.
        return new Intent().putExtra("com.google.android.location.internal.EXTRA_ACTIVITY_RESULT",
                new ActivityRecognitionResult(activities, 1000, 1000));
    }

    private Intent lastBroadcast()
    {
        List<Intent> broadcasts = shadowOf(app).getBroadcastIntents();
        // The application shadow records every broadcast sent, so the last one is the most recent
        // report.
        return broadcasts.get(broadcasts.size() - 1);
    }

    private Notification notification()
    {
        // The status notification is posted under id 1; null means none is showing, which
        // assertNull relies on.
        return shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(1);
    }

    private DataSource sound(String name)
    {
        // Built the same way as the player's data source, so it compares equal to the entries in
        // played.
        return DataSource.toDataSource(app, Uri.parse("android.resource://com.tools.netgel.blueway/raw/" + name));
    }

    @Test
    public void startHandsMainActivitysUpdatesThroughTheReceiverToTheJobService() throws Exception
    {
        // FLAG_NO_CREATE only finds a PendingIntent that already exists, so a non-null value
        // proves MainActivity's onCreate built it.
        PendingIntent updates = PendingIntent.getBroadcast(app, 0, new Intent(app, ActivityRecognitionReceiver.class), PendingIntent.FLAG_NO_CREATE);
        assertNotNull(updates);

        // Once the looper idles, the receiver has run and job 1 must be pending for
        // BlueWayService.
        updates.send(app, 0, resultIntent(DetectedActivity.IN_VEHICLE, 80));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(BlueWayService.class.getName(),
                shadowOf((JobScheduler) app.getSystemService(Context.JOB_SCHEDULER_SERVICE)).getPendingJob(1).getService().getClassName());

        // The last broadcast here is the intent the PendingIntent delivered, so the service sees
        // the receiver's extras; the screen text then proves the service's own broadcast reached
        // MainActivity.
        service.onHandleWork(lastBroadcast());
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Vehicle 80%", ((TextView) activity.findViewById(R.id.activity_text)).getText().toString());
    }

    @Test
    public void reportBroadcastsTheMostLikelyActivityAndPostsTheStatus()
    {
        // ON_FOOT opens the search for WALKING or RUNNING, which must beat the best so far.
        deliver(DetectedActivity.STILL, 40, DetectedActivity.ON_FOOT, 60, DetectedActivity.WALKING, 55);
        assertEquals("Walking", lastBroadcast().getStringExtra("act"));
        assertEquals("55", lastBroadcast().getStringExtra("prob"));
        // With notificationMode at its default 0 and no activity settings stored, the status
        // notification still appears, titled with the app name.
        assertEquals(app.getString(R.string.app_name), notification().extras.getString(Notification.EXTRA_TITLE));

        // WALKING at 30 does not beat STILL's 40, and ON_FOOT is never reported itself, so Still
        // wins.
        deliver(DetectedActivity.STILL, 40, DetectedActivity.ON_FOOT, 60, DetectedActivity.WALKING, 30);
        assertEquals("Still", lastBroadcast().getStringExtra("act"));

        // A tie keeps the activity listed first.
        deliver(DetectedActivity.ON_BICYCLE, 50, DetectedActivity.IN_VEHICLE, 50);
        assertEquals("Bicycle", lastBroadcast().getStringExtra("act"));
    }

    @Test
    public void settingsAreRereadOnEveryResultAndKeptWithoutThem()
    {
        // notificationMode 1 keeps the status notification from showing, as the assertNull below
        // checks.
        storeInt("notificationMode", 1);
        store(config(1, 1, 75, ""), OFF);
        deliver(DetectedActivity.IN_VEHICLE, 80);
        assertTrue(adapter.isEnabled());
        assertNull(notification());

        // Mode 2 takes effect on the very next result, which shows the map is parsed again for
        // each result.
        store(config(1, 2, 75, ""), OFF);
        deliver(DetectedActivity.IN_VEHICLE, 80);
        assertFalse(adapter.isEnabled());

        // Without stored activity settings, and with a mode value that names none, the earlier
        // DisabledNoForce flags stay.
        PreferenceManager.getDefaultSharedPreferences(app).edit().remove("activitiesRecognized").commit();
        adapter.enable();
        deliver(DetectedActivity.IN_VEHICLE, 80);
        assertFalse(adapter.isEnabled());

        store(config(1, 9, 75, ""), OFF);
        adapter.enable();
        deliver(DetectedActivity.IN_VEHICLE, 80);
        assertFalse(adapter.isEnabled());
    }

    @Test
    public void enabledModeSwitchesBluetoothOnFromItsThreshold()
    {
        store(config(1, 1, 75, ""), OFF);
        // 74 is below the threshold of 75 and changes nothing; 75 itself is enough, so reaching
        // the threshold counts.
        deliver(DetectedActivity.IN_VEHICLE, 74);
        assertFalse(adapter.isEnabled());

        deliver(DetectedActivity.IN_VEHICLE, 75);
        assertTrue(adapter.isEnabled());
        assertEquals(app.getString(R.string.vehicle_notification), notification().extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Probability 75%", notification().extras.getString(Notification.EXTRA_TEXT));
        // Switching on plays the raw sound named enabled.
        assertTrue(played.contains(sound("enabled")));
    }

    @Test
    public void disabledModesSwitchBluetoothOffUnlessADeviceIsConnectedWithoutForce()
    {
        adapter.enable();
        // A connected A2DP profile makes MainActivity.isDeviceConnected true; DisabledNoForce
        // respects it and DisabledForce does not.
        shadowOf(adapter).setProfileConnectionState(BluetoothProfile.A2DP, BluetoothProfile.STATE_CONNECTED);
        store(config(1, 2, 75, ""), OFF);
        deliver(DetectedActivity.IN_VEHICLE, 80);
        assertTrue(adapter.isEnabled());

        store(config(1, 3, 75, ""), OFF);
        deliver(DetectedActivity.IN_VEHICLE, 80);
        assertFalse(adapter.isEnabled());
        assertTrue(played.contains(sound("disabled")));

        adapter.enable();
        // With the profile disconnected, DisabledNoForce switches off as well.
        shadowOf(adapter).setProfileConnectionState(BluetoothProfile.A2DP, BluetoothProfile.STATE_DISCONNECTED);
        store(config(1, 2, 75, ""), OFF);
        deliver(DetectedActivity.IN_VEHICLE, 80);
        assertFalse(adapter.isEnabled());
    }

    /** The phone's headset service: once a binding is closed, it serves the next one. */
    private void serveHeadset(final BluetoothHeadset headset)
    {
        // The shadow hands this headset object to later getProfileProxy calls for the headset
        // profile.
        shadowOf(adapter).setProfileProxy(BluetoothProfile.HEADSET, headset);
        adapter.getProfileProxy(app, new BluetoothProfile.ServiceListener()
        {
            @Override
            public void onServiceConnected(int profile, BluetoothProfile proxy)
            {
            }

            @Override
            public void onServiceDisconnected(int profile)
            {
                serveHeadset(headset);
            }
        }, BluetoothProfile.HEADSET);
    }

    @Test
    public void connectedModesConnectBondedDevicesAndDropThePreviousGroup()
    {
        BluetoothHeadset headset = Shadow.newInstanceOf(BluetoothHeadset.class);
        serveHeadset(headset);
        BluetoothDevice car = adapter.getRemoteDevice("00:00:00:00:00:0A");
        BluetoothDevice phones = adapter.getRemoteDevice("00:00:00:00:00:0B");
        // Only the car and the phones are bonded; the stored other entry never shows among the
        // connected devices.
        shadowOf(adapter).setBondedDevices(new HashSet<>(Arrays.asList(car, phones)));
        String notBonded = "\"other\":{\"name\":\"Other\",\"address\":\"00:00:00:00:00:0C\",\"enabled\":true,\"headset\":true}";
        store(config(1, 4, 75, CAR + "," + notBonded), config(1, 4, 75, PHONES));

        // Mode 4 with Bluetooth off turns it on and connects only the bonded car through the
        // headset proxy.
        deliver(DetectedActivity.IN_VEHICLE, 80);
        assertTrue(adapter.isEnabled());
        assertEquals(Collections.singletonList(car), headset.getConnectedDevices());

        // Walking's group replaces the vehicle's: the car is dropped and the phones connected,
        // leaving exactly one device.
        deliver(DetectedActivity.ON_FOOT, 80, DetectedActivity.WALKING, 80);
        assertEquals(Collections.singletonList(phones), headset.getConnectedDevices());
    }

    @Test
    public void connectedForceRestsAfterFourFailedResultsUntilActivityOrModeChanges()
    {
        // No devices are bonded in this test, so every ConnectedForce attempt fails.
        store(config(1, 5, 75, CAR), OFF);
        for (int result = 1; result <= 3; result++)
            deliver(DetectedActivity.IN_VEHICLE, 80);
        assertTrue(adapter.isEnabled());

        // The first three failed results leave Bluetooth on; the fourth switches it off and the
        // mode rests.
        deliver(DetectedActivity.IN_VEHICLE, 80);
        assertFalse(adapter.isEnabled());

        // Tilting and Unknown in between are no change of activity.
        deliver(DetectedActivity.TILTING, 90);
        deliver(DetectedActivity.UNKNOWN, 90);
        deliver(DetectedActivity.IN_VEHICLE, 80);
        assertFalse(adapter.isEnabled());

        // STILL is a real change of activity, so the next vehicle result tries again and turns
        // Bluetooth on.
        deliver(DetectedActivity.STILL, 90);
        deliver(DetectedActivity.IN_VEHICLE, 80);
        assertTrue(adapter.isEnabled());

        // Three more results suffice here, because the attempt made after STILL counted as the
        // first of four.
        for (int result = 1; result <= 3; result++)
            deliver(DetectedActivity.IN_VEHICLE, 80);
        assertFalse(adapter.isEnabled());
        // Changing the stored mode to 4 also ends the rest, though the activity stayed the same.
        store(config(1, 4, 75, CAR), OFF);
        deliver(DetectedActivity.IN_VEHICLE, 80);
        assertTrue(adapter.isEnabled());
    }

    @Test
    public void alertFollowsTheRingerModeWhenSoundIsOn()
    {
        AudioManager audio = (AudioManager) app.getSystemService(Context.AUDIO_SERVICE);
        Vibrator vibrator = (Vibrator) app.getSystemService(Context.VIBRATOR_SERVICE);
        store(config(1, 1, 75, ""), OFF);

        // Silent ringer: no vibration, and no sound, as played stays empty up to the last step.
        audio.setRingerMode(AudioManager.RINGER_MODE_SILENT);
        deliver(DetectedActivity.IN_VEHICLE, 80);
        assertEquals(0, shadowOf(vibrator).getMilliseconds());

        // Bluetooth goes back off before each step, so Enabled acts again and raises a new alert.
        adapter.disable();
        audio.setRingerMode(AudioManager.RINGER_MODE_VIBRATE);
        deliver(DetectedActivity.IN_VEHICLE, 80);
        // A vibrate ringer gives a 500 ms vibration and plays nothing.
        assertEquals(500, shadowOf(vibrator).getMilliseconds());
        assertTrue(played.isEmpty());

        adapter.disable();
        // soundMode 0 keeps even a normal ringer quiet.
        storeInt("soundMode", 0);
        audio.setRingerMode(AudioManager.RINGER_MODE_NORMAL);
        deliver(DetectedActivity.IN_VEHICLE, 80);
        assertTrue(played.isEmpty());

        adapter.disable();
        storeInt("soundMode", 1);
        deliver(DetectedActivity.IN_VEHICLE, 80);
        // soundMode 1, the default, with a normal ringer plays the enabled sound exactly once over
        // the whole test.
        assertEquals(Collections.singletonList(sound("enabled")), played);
    }

    @Test
    public void logAppendsLinesToTheWeekdayFileWhileLogModeIsZero() throws Exception
    {
        // Named by the English weekday of the current date, which is the file the logger writes on
        // the same day.
        File log = new File(Environment.getExternalStorageDirectory(), "BlueWay/Log/serviceLog_"
                + new SimpleDateFormat("EEEE", Locale.ENGLISH).format(new Date()) + ".txt");
        store(config(1, 1, 75, ""), OFF);
        deliver(DetectedActivity.IN_VEHICLE, 80);
        String lines = new String(Files.readAllBytes(log.toPath()));
        assertTrue(lines.contains("Vehicle: 80%"));
        // Lines carry the activity with its probability, and the Bluetooth switch with its Service
        // caller in brackets.
        assertTrue(lines.contains("[Service]:Bluetooth on"));

        // logMode 1 stops writing: STILL at 90 leaves no line.
        storeInt("logMode", 1);
        deliver(DetectedActivity.STILL, 90);
        assertFalse(new String(Files.readAllBytes(log.toPath())).contains("Still"));
    }
}
