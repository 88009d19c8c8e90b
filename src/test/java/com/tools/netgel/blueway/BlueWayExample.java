/*
 * Replays a settings file and a list of results, given as the system properties settings and
 * results, along the app's own path from PendingIntent to receiver to job service. Setup runs
 * once: players get a fixed length, a headset proxy is installed, every device address in the
 * settings is bonded, and the modes and activity map are stored; only then are MainActivity and
 * the service built. For each result the screen text, the adapter state and the status
 * notification are printed, and at the end every log file is printed whole.
 */
package com.tools.netgel.blueway;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothHeadset;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.widget.TextView;

import com.google.android.gms.location.ActivityRecognitionResult;
import com.google.android.gms.location.DetectedActivity;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import static org.robolectric.Shadows.shadowOf;

/**
 * The README's start: runs the app under Robolectric, which stands in for the phone. It plays the
 * phone's part only: it stores the settings file given in -Dsettings, bonds the devices it names,
 * sends each result given in -Dresults to the PendingIntent that MainActivity made, and runs each
 * enqueued job as JobScheduler would. Not part of the test run.
 */
@RunWith(RobolectricTestRunner.class)
public class BlueWayExample
{
    @Test
    public void run() throws Exception
    {
        Application app = RuntimeEnvironment.getApplication();
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(300, 0));
        // Installs one headset proxy for the connected modes to connect devices through.
        shadowOf(adapter).setProfileProxy(BluetoothProfile.HEADSET, Shadow.newInstanceOf(BluetoothHeadset.class));

        // The settings screen's part: the file's values go where ActivityPreferences reads them.
        JsonObject settings = JsonParser.parseString(new String(Files.readAllBytes(Paths.get(System.getProperty("settings"))))).getAsJsonObject();
        Set<BluetoothDevice> bonded = new HashSet<>();
        // Every device of every activity is bonded, whether or not its entry is enabled.
        for (Map.Entry<String, JsonElement> activity : settings.getAsJsonObject("activitiesRecognized").entrySet())
            for (Map.Entry<String, JsonElement> device : activity.getValue().getAsJsonObject().getAsJsonObject("devices").entrySet())
                bonded.add(adapter.getRemoteDevice(device.getValue().getAsJsonObject().get("address").getAsString()));
        shadowOf(adapter).setBondedDevices(bonded);
        SharedPreferences.Editor preferences = PreferenceManager.getDefaultSharedPreferences(app).edit();
        // Only keys present in the file are written; absent ones keep ActivityPreferences'
        // defaults of soundMode 1, logMode 0 and notificationMode 0.
        for (String key : new String[] {"soundMode", "logMode", "notificationMode"})
            if (settings.has(key))
                preferences.putInt(key, settings.get(key).getAsInt());
        // The activity map goes back in as JSON text, the form getActivitiesRecognized parses, and
        // one commit writes it together with the modes.
        preferences.putString("activitiesRecognized", settings.get("activitiesRecognized").toString()).commit();

        // Built after the settings are stored; its onCreate makes the log folder and the
        // PendingIntent looked up next.
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // FLAG_NO_CREATE only finds, never makes, so this is the PendingIntent onCreate
        // registered.
        PendingIntent updates = PendingIntent.getBroadcast(app, 0, new Intent(app, ActivityRecognitionReceiver.class), PendingIntent.FLAG_NO_CREATE);
        BlueWayService service = Robolectric.buildService(BlueWayService.class).create().get();
        NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);

        // Results are separated by whitespace, and each is a comma list of NAME:confidence pairs
        // naming DetectedActivity constants, for example IN_VEHICLE:80 or ON_FOOT:60,WALKING:55.
        for (String result : System.getProperty("results").trim().split("\\s+"))
        {
            List<DetectedActivity> detected = new ArrayList<>();
            for (String pair : result.split(","))
            {
                String[] typeAndConfidence = pair.split(":");
                // The type is found by reflection among DetectedActivity's public static fields,
                // so an unknown name throws NoSuchFieldException and ends the run.
                detected.add(new DetectedActivity(DetectedActivity.class.getField(typeAndConfidence[0]).getInt(null), Integer.parseInt(typeAndConfidence[1])));
            }
            // Same extra key as the tests use, here with the current wall-clock and elapsed times.
            updates.send(app, 0, new Intent().putExtra("com.google.android.location.internal.EXTRA_ACTIVITY_RESULT",
                    new ActivityRecognitionResult(detected, System.currentTimeMillis(), SystemClock.elapsedRealtime())));
            // Idling runs the receiver, which queues the job.
            shadowOf(Looper.getMainLooper()).idle();

            // JobScheduler's part: the work that the receiver enqueued runs on the job service.
            List<Intent> broadcasts = shadowOf(app).getBroadcastIntents();
            // The last broadcast is the intent the receiver got, so the service handles the same
            // result.
            service.onHandleWork(broadcasts.get(broadcasts.size() - 1));
            shadowOf(Looper.getMainLooper()).idle();

            // Null when no status notification is showing, as with notificationMode 1.
            Notification notification = shadowOf(notifications).getNotification(1);
            System.out.println("Result " + result + ": screen \"" + ((TextView) activity.findViewById(R.id.activity_text)).getText()
                    + "\", Bluetooth " + (adapter.isEnabled() ? "on" : "off")
                    + (notification == null ? ", no notification" : ", notification \"" + notification.extras.getString(Notification.EXTRA_TITLE)
                    + "\": \"" + notification.extras.getString(Notification.EXTRA_TEXT) + "\""));
        }

        // The folder exists because MainActivity's onCreate made it; each weekday file found in it
        // is printed.
        File[] logs = new File(Environment.getExternalStorageDirectory(), "BlueWay/Log").listFiles();
        for (File log : logs)
        {
            System.out.println("Log " + log.getName() + ":");
            System.out.print(new String(Files.readAllBytes(log.toPath())));
        }
    }
}
