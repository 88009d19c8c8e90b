/*
 * Does no work of its own: each broadcast's context and intent pass untouched to
 * ActivityRecognizedService.lancer, which queues the result for the job service.
 */
package com.tools.netgel.blueway;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Receives the activity-recognition results that Play services sends to MainActivity's
 * PendingIntent and hands them to the service.
 */
public class ActivityRecognitionReceiver extends BroadcastReceiver
{
    @Override
    public void onReceive(Context context, Intent intent)
    {
        ActivityRecognizedService.lancer(context, intent);
    }
}
