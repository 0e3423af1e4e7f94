package com.branelor.modules.bonds.background;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.AsyncTask;
import android.os.SystemClock;
import android.util.Log;

import com.branelor.modules.bonds.BondsManager;
import com.branelor.modules.bonds.CaptiraApiClient;
import com.branelor.modules.bonds.model.BBLocation;

import java.util.Collections;

/**
 * The heartbeat: while the device is registered with Captira, each alarm refreshes the info that
 * BondsManager keeps and sends the last known location.
 */
public class BBAlarmReceiver extends BroadcastReceiver {
    /**
     * Sets the repeating alarm, every 15 minutes, replacing one set before.
     */
    public static void scheduleHeartbeat(Context context) {
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        PendingIntent heartbeat = PendingIntent.getBroadcast(context, 0,
                new Intent(context, BBAlarmReceiver.class), PendingIntent.FLAG_UPDATE_CURRENT);
        alarmManager.setInexactRepeating(AlarmManager.ELAPSED_REALTIME_WAKEUP,
                SystemClock.elapsedRealtime() + AlarmManager.INTERVAL_FIFTEEN_MINUTES,
                AlarmManager.INTERVAL_FIFTEEN_MINUTES, heartbeat);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        final Context appContext = context.getApplicationContext();
        final CaptiraApiClient client = CaptiraApiClient.getInstance(appContext);
        if (!client.isRegistered()) {
            return;
        }
        final PendingResult pendingResult = goAsync();
        new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... params) {
                try {
                    BondsManager.setCaptiraInfo(appContext, client.getInfo());
                    LocationManager locationManager = (LocationManager) appContext.getSystemService(Context.LOCATION_SERVICE);
                    Location location = locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
                    if (location != null) {
                        client.storeLocations(Collections.singletonList(new BBLocation(location)));
                    }
                } catch (Exception e) {
                    Log.e("BBAlarmReceiver", "Heartbeat failed", e);
                }
                return null;
            }

            @Override
            protected void onPostExecute(Void result) {
                pendingResult.finish();
            }
        }.execute();
    }
}
