/*
 * Starts PhoneAccessService as a foreground service when the motion setting in AppSettings is on
 * and no running service with that class name is found. The check keeps a service that is already
 * running from being started again.
 */
package lt.galritec.phone.access;

import android.app.ActivityManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;

import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;

public class StarterService extends Service {

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if(new AppSettings(this).getMotion() && !isMyServiceRunning(PhoneAccessService.class)) {
            ContextCompat.startForegroundService(this, new Intent(this, PhoneAccessService.class));
        }

        // START_NOT_STICKY means the system does not recreate this starter after killing it unless
        // new intents arrive.
        return START_NOT_STICKY;
    }

    /**
     * Asks for up to Integer.MAX_VALUE entries and compares each by fully qualified class name.
     */
    private boolean isMyServiceRunning(Class<?> serviceClass) {
        ActivityManager manager = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
        for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
            if (serviceClass.getName().equals(service.service.getClassName())) {
                return true;
            }
        }
        return false;
    }

    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

}
