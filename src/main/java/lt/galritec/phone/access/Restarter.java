/*
 * Broadcast receiver that sets an hourly repeating alarm to start StarterService, first firing 10
 * seconds after it runs, and then tries to start the service at once. It uses the same intent and
 * request code 0 as MainActivity, so this alarm replaces MainActivity's. RTC here does not wake a
 * sleeping device.
 */
package lt.galritec.phone.access;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import java.util.Calendar;

public class Restarter extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        Intent alarmIntent = new Intent(context, StarterService.class);
        PendingIntent pendingIntent = PendingIntent.getService(context, 0, alarmIntent, PendingIntent.FLAG_IMMUTABLE);

        AlarmManager manager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        Calendar wakeUpTime = Calendar.getInstance();

        int intervalMinutes = 60;

        wakeUpTime.add(Calendar.SECOND, 10);
        manager.setRepeating(AlarmManager.RTC, wakeUpTime.getTimeInMillis(), intervalMinutes * 60 * 1000, pendingIntent);

        try {
            context.startService(alarmIntent);
        } catch (IllegalStateException e) {
            // Android 8+ refuses this start while the app is in the background; the alarm above
            // tries again.
            e.printStackTrace();
        }
    }
}
