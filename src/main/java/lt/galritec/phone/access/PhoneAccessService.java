/*
 * Foreground service that keeps a MotionDetector running while holding a partial wake lock. Each
 * start command stops any previous detector, creates and starts a new one, posts the ongoing
 * notification and reacquires the wake lock. START_STICKY asks the system to recreate the service
 * if it is killed. On destruction, the service stops the timer, the detector and the wake lock,
 * then broadcasts to Restarter, which schedules StarterService again.
 */
package lt.galritec.phone.access;

import android.annotation.TargetApi;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.IBinder;
import android.os.PowerManager;

import androidx.core.app.NotificationCompat;

import java.util.Timer;
import java.util.TimerTask;

import lt.galritec.motiondetection.MotionDetector;

public class PhoneAccessService extends Service {

    private String channelId = "PhoneAccessNotificationChannel";
    private String channelName = "Phone access notification channel";

    private Timer timer;
    private TimerTask timerTask;
    public int counter = 0;

    private MotionDetector motionDetector;
    private PowerManager.WakeLock mWakeLock;

    @Override
    public IBinder onBind(Intent intent)
    {
        // The service is only started, never bound, so binding returns null.
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {

        // Stopping the old detector first keeps repeated start commands from leaving two detectors
        // running.
        if (motionDetector != null) motionDetector.stop();
        motionDetector = new MotionDetector(this);
        motionDetector.start();

        // Uses notification id 1; getNotification first creates the channel that Android 8 (API O)
        // and later require.
        startForeground(1, getNotification());
        acquireWakeLock();

        return START_STICKY;
    }

    @Override
    public void onCreate()
    {
        super.onCreate();
    }

    @Override
    public void onDestroy()
    {
        super.onDestroy();

        stoptimertask();
        motionDetector.stop();
        releaseWakeLock();

        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("restartservice");
        broadcastIntent.setClass(this, Restarter.class);
        // setClass names Restarter explicitly, so the broadcast reaches that receiver.
        this.sendBroadcast(broadcastIntent);
    }

    /**
     * Tapping the notification opens MainActivity; FLAG_IMMUTABLE keeps the PendingIntent's intent
     * fixed.
     */
    private Notification getNotification()
    {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            createNotificationChannel();
        }

        Intent notificationIntent = new Intent(this, MainActivity.class);
        PendingIntent pendingIntent = PendingIntent.getActivity(this,
                0, notificationIntent, PendingIntent.FLAG_IMMUTABLE);


        return new NotificationCompat.Builder(this, channelId)
                .setContentTitle("Phone access")
                .setContentText("This service keeps motion detection working")
                .setSmallIcon(R.drawable.ic_key)
                .setContentIntent(pendingIntent)
                .build();
    }

    @TargetApi(Build.VERSION_CODES.O)
    private void createNotificationChannel() {
        // Runs on each notification build; creating a channel whose id already exists does not add
        // a second channel.
        NotificationChannel channel = new NotificationChannel(channelId, channelName,
                NotificationManager.IMPORTANCE_DEFAULT);
        NotificationManager manager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        manager.createNotificationChannel(channel);
    }

    /**
     * When called, starts StarterService after 1,000 ms and then every 10,000 ms, on the Timer's
     * own background thread.
     */
    public void startTimer() {
        //set a new Timer
        timer = new Timer();

        //initialize the TimerTask's job
        timerTask = new TimerTask() {
            public void run() {
                Intent starterService = new Intent(PhoneAccessService.this, StarterService.class);
                PhoneAccessService.this.startService(starterService);
            }
        };

        //schedule the timer, after the first 1000ms the TimerTask will run every 10000ms
        timer.schedule(timerTask, 1000, 10000);
    }

    public void stoptimertask() {
        if (timer != null) {
            // Cancelling and clearing the field makes a second call do nothing.
            timer.cancel();
            timer = null;
        }
    }

    public void acquireWakeLock() {
        PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);

        // Releasing any held lock before making a new one means the field tracks at most one held
        // lock across repeated start commands.
        releaseWakeLock();

        mWakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "PARTIAL_WAKE_LOCK");
        mWakeLock.acquire();
    }

    public void releaseWakeLock() {
        // A lock is released and cleared only while it is held.
        if (mWakeLock != null && mWakeLock.isHeld()) {
            mWakeLock.release();
            mWakeLock = null;
        }
    }
}
