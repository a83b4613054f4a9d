/*
 * Starts the app the way it starts itself and feeds synthetic accelerometer readings to the
 * registered listener. The recorded gesture in the test1.txt asset must cause a vibration and a
 * BLE scan, while rest and a slow swing must cause neither. Destroying PhoneAccessService must
 * unregister its sensor listener, release its wake lock, broadcast restartservice and get
 * StarterService going again. readingIndex carries on across feed calls, so timestamps keep rising
 * within a test.
 */
package lt.galritec.phone.access;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.Looper;
import android.os.Vibrator;

import com.airbnb.lottie.LottieTask;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowPowerManager;
import org.robolectric.shadows.ShadowSensor;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;

import lt.galritec.motiondetection.MotionAnalyser;

@RunWith(RobolectricTestRunner.class)
public class MotionTest {
    private Application app;
    private SensorManager sensorManager;
    private Sensor sensor;
    private long readingIndex;

    @Before
    public void setUp() {
        LottieTask.EXECUTOR = Runnable::run;
        app = RuntimeEnvironment.getApplication();
        sensorManager = app.getSystemService(SensorManager.class);
        // Robolectric starts with no accelerometer; adding one gives the service a sensor to
        // register with.
        sensor = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
        shadowOf(sensorManager).addSensor(sensor);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
    }

    /** As the app starts it: MainActivity, then StarterService, then PhoneAccessService. */
    private ServiceController<PhoneAccessService> startApp() {
        // Each step builds the service from the intent the previous step started, so the chain
        // stops at the assert if StarterService starts anything else.
        Robolectric.buildActivity(MainActivity.class).setup();
        Intent starter = shadowOf(app).getNextStartedService();
        Robolectric.buildService(StarterService.class, starter).create().startCommand(0, 1);
        Intent access = shadowOf(app).getNextStartedService();
        assertEquals(PhoneAccessService.class.getName(), access.getComponent().getClassName());
        return Robolectric.buildService(PhoneAccessService.class, access).create().startCommand(0, 1);
    }

    /** Readings in g as the accelerometer reports them, 100 a second. */
    private void feed(List<double[]> readings) {
        // Timestamps step by 10,000,000 ns, that is 10 ms or 100 readings a second. Each g value
        // is negated and scaled by 9.81, so flat rest {0, 0, 1} g is sent as {-0, -0, -9.81}.
        for (double[] g : readings) {
            shadowOf(sensorManager).sendSensorEventToListeners(SensorEventBuilder.newBuilder()
                    .setSensor(sensor)
                    .setTimestamp(readingIndex++ * 10_000_000L)
                    .setValues(new float[]{(float) (-g[0] * 9.81), (float) (-g[1] * 9.81), (float) (-g[2] * 9.81)})
                    .build());
        }
    }

    private List<double[]> sampleGesture() throws Exception {
        List<double[]> readings = new ArrayList<>();
        BufferedReader reader = new BufferedReader(new InputStreamReader(app.getAssets().open("test1.txt")));
        for (String line = reader.readLine(); line != null; line = reader.readLine()) {
            // Lines starting with # are skipped; on the others, field 0 is ignored and fields 1 to
            // 3 are taken as x, y and z in g.
            if (line.startsWith("#")) continue;
            String[] values = line.split(" ");
            readings.add(new double[]{Double.parseDouble(values[1]), Double.parseDouble(values[2]), Double.parseDouble(values[3])});
        }
        return readings;
    }

    /** A slow swing along y, the other movement the models were made with (README). */
    private static List<double[]> otherMovement() {
        // 130 readings: 30 still, then a half-sine over 80 readings (s from 0 up to 79/80) that
        // peaks at 2 g on y while z dips to 0.5 g, then 20 still.
        List<double[]> readings = new ArrayList<>();
        for (int i = 0; i < 130; i++) {
            double s = (i - 30) / 80.0;
            boolean moving = i >= 30 && i < 110;
            readings.add(new double[]{noise(i, 0),
                    (moving ? 2.0 * Math.sin(Math.PI * s) : 0) + noise(i, 1),
                    (moving ? 1 - 0.5 * Math.sin(Math.PI * s) : 1) + noise(i, 2)});
        }
        return readings;
    }

    /**
     * Deterministic jitter within ±0.02 g that varies with index and axis, so runs repeat exactly.
     */
    private static double noise(int i, int axis) {
        return 0.02 * Math.sin(i * 12.9898 + axis * 78.233);
    }

    private boolean scanning() {
        return !shadowOf(BluetoothAdapter.getDefaultAdapter().getBluetoothLeScanner()).getScanCallbacks().isEmpty();
    }

    @Test
    public void sampleGestureVibratesAndScans() throws Exception {
        PhoneAccessService service = startApp().get();
        assertNotNull(shadowOf(service).getLastForegroundNotification());
        assertFalse(scanning());

        feed(sampleGesture());
        assertTrue(shadowOf(app.getSystemService(Vibrator.class)).isVibrating());
        assertTrue(scanning());
    }

    @Test
    public void restAndOtherMovementDoNothing() {
        startApp();
        List<double[]> rest = new ArrayList<>();
        // 300 readings, three seconds, lying flat at 1 g on z.
        for (int i = 0; i < 300; i++) {
            rest.add(new double[]{noise(i, 0), noise(i, 1), 1 + noise(i, 2)});
        }
        feed(rest);
        feed(otherMovement());
        assertFalse(shadowOf(app.getSystemService(Vibrator.class)).isVibrating());
        assertFalse(scanning());
    }

    @Test
    public void destroyedServiceIsRestarted() {
        ServiceController<PhoneAccessService> controller = startApp();
        // A second start command must not add a listener: exactly one stays registered.
        controller.startCommand(0, 2);
        assertEquals(1, shadowOf(sensorManager).getListeners().size());
        controller.destroy();
        // The looper is drained so that anything queued by the destroy runs before the checks.
        shadowOf(Looper.getMainLooper()).idle();

        assertTrue(shadowOf(sensorManager).getListeners().isEmpty());
        assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld());
        // The first broadcast is the restartservice action, the RTC alarm's PendingIntent targets
        // StarterService, and StarterService is also started directly.
        assertEquals("restartservice", shadowOf(app).getBroadcastIntents().get(0).getAction());
        ShadowAlarmManager.ScheduledAlarm alarm = shadowOf(app.getSystemService(AlarmManager.class)).getNextScheduledAlarm();
        assertEquals(AlarmManager.RTC, alarm.getType());
        assertEquals(StarterService.class.getName(), shadowOf(alarm.operation).getSavedIntent().getComponent().getClassName());
        assertEquals(StarterService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
    }

    @Test
    public void analysesBundledRecording() {
        new MotionAnalyser(app).test();
    }
}
