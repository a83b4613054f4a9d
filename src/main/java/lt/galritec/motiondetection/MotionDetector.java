/*
 * Listens to the accelerometer and keeps a ring buffer of readings resampled to one sample per
 * 0.01 s. It watches their magnitude: a reading at or above motionVmod starts a gesture, and a run
 * of readings near nomotionVMod ends it. At the end, analyseGesture copies samples backwards from
 * the end point, smooths them and passes them to MotionAnalyser. If either half of the six
 * predictions reaches POSITIVE_THRESH positives, it vibrates and calls unlocker.prepare(). start
 * must run before stop, since stop uses the manager that start sets.
 */
package lt.galritec.motiondetection;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.util.Log;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import lt.galritec.phone.access.Consts;
import lt.galritec.phone.access.Unlocker;
import lt.galritec.phone.access.Utils;

public class MotionDetector implements SensorEventListener {
    /**
     * Positives needed within one half of the predictions; with three per side, all three windows
     * of that side must be 1.
     */
    private int POSITIVE_THRESH = 3;
    /**
     * Divisor of the smoothing step, so 5 moves each value a fifth of the way toward the new
     * reading.
     */
    private double SMOOTHING = 5;


    private MotionAnalyser motionAnalyser;

    private SensorManager sensorManager;
    private Sensor sensor;
    private Context context;
    private long lastUpdate;
    private int maxGestureLength = 448;
    private int motionIndex;
    private int gestureEndIndex;
    private double motionVmod = 1.7;
    private boolean ignore;
    private boolean waitForZero;
    private int nomotionCount;

    private int BUFFER_SIZE = 1024;
    /**
     * A reading counts as still when its magnitude is within this distance of nomotionVMod.
     */
    private double nomotionAverageDifference = 0.1;
    /**
     * In analyseGesture, the copy stops once more than this many low readings are seen before the
     * motion.
     */
    private double nomotionAverageDifferenceCount = 5 * 2;
    /**
     * Number of consecutive still readings that ends a gesture.
     */
    private double nomotionAverageDifferenceCountEnd = 5 * 2;


    private double bufferX[] = new double[BUFFER_SIZE];
    private double bufferY[] = new double[BUFFER_SIZE];
    private double bufferZ[] = new double[BUFFER_SIZE];
    private double bufferT[] = new double[BUFFER_SIZE];

    private int bufferIndex;
    private double nomotionVMod = 1;
    private boolean isFirst = true;
    private Unlocker unlocker;


    public MotionDetector(Context context) {
        this.context = context;

        motionAnalyser = new MotionAnalyser(context);

        unlocker = new Unlocker(context, new Runnable() {
            @Override
            public void run() {
            }
        });
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {

    }

    // 10000 µs between readings: the 100 a second of the 0.01 s grid.
    public void start() {
        sensorManager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
        sensor = sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
        sensorManager.registerListener(this, sensor, 10000);
    }

    public void stop() {
        sensorManager.unregisterListener(this);
    }

    @Override
    public void onSensorChanged(SensorEvent event) {
        if (ignore) {
            Log.w(Consts.TAG, "Ignore");
            return;
        }
        lastUpdate = event.timestamp;

        // Values are negated and expressed in units of 9.81 m/s², so a device at rest reads V
        // close to 1.
        double x = -event.values[0] / 9.81;
        double y = -event.values[1] / 9.81;
        double z = -event.values[2] / 9.81;

        double t = event.timestamp / 1e9;
        double V = Math.sqrt(x * x + y * y + z * z);
        if (bufferIndex >= BUFFER_SIZE) {
            bufferIndex = 0;
        }
        // Previous slot, wrapping to the last index when bufferIndex is 0.
        int preIndex = (bufferIndex - 1 >= 0) ? bufferIndex - 1 : BUFFER_SIZE - 1;
        double preX = bufferX[preIndex];
        double preY = bufferY[preIndex];
        double preZ = bufferZ[preIndex];
        double preT = bufferT[preIndex];

        // Each event stores one sample stamped 0.01 s after the previous one, with values linearly
        // interpolated between the previous sample and this reading. For example, preT 5.00, preX
        // 0.2, t 5.02 and x 0.6 give 0.4 at 5.01.
        double tnew = preT + 0.01;
        if (isFirst || tnew == preT) {
            bufferX[bufferIndex] = x;
            bufferY[bufferIndex] = y;
            bufferZ[bufferIndex] = z;
            bufferT[bufferIndex] = t;
            isFirst = false;
        } else {
            bufferX[bufferIndex] = preX + (tnew - preT) * (x - preX) / (t - preT);
            bufferY[bufferIndex] = preY + (tnew - preT) * (y - preY) / (t - preT);
            bufferZ[bufferIndex] = preZ + (tnew - preT) * (z - preZ) / (t - preT);
            bufferT[bufferIndex] = tnew;

        }
        if (V >= motionVmod) {
            waitForZero = true;
            motionIndex = bufferIndex;
            nomotionCount = 0;

        }
        // This runs before the current reading updates nomotionCount, so analysis starts on the
        // reading after the tenth still one in a row. ignore is set first so that readings are
        // dropped until analyseGesture clears it.
        if (waitForZero && (nomotionCount >= nomotionAverageDifferenceCountEnd)) {
            gestureEndIndex = bufferIndex;
            nomotionCount = 0;
            waitForZero = false;
            ignore = true;
            analyseGesture();
        }
        // Any reading outside the band resets the run, so still readings must be consecutive.
        if (Math.abs(nomotionVMod - V) >= nomotionAverageDifference) {
            nomotionCount = 0;
        } else {
            nomotionCount++;
        }
        bufferIndex++;
    }


    /**
     * Walks the ring backwards from gestureEndIndex, wrapping, for at most maxGestureLength
     * samples or one full circle. Once it passes motionIndex, it counts readings with magnitude
     * 1.1 or less and stops after more than nomotionAverageDifferenceCount of them. The lists are
     * then reversed into time order.
     */
    private void analyseGesture() {

        List<Double> x = new ArrayList<>();
        List<Double> y = new ArrayList<>();
        List<Double> z = new ArrayList<>();
        List<Double> t = new ArrayList<>();

        int index = gestureEndIndex;
        boolean haveMotion = false;
        int vzeroCount = 0;
        for (int i = 0; i < BUFFER_SIZE && i < maxGestureLength; i++) {
            double valueX = bufferX[index];
            double valueY = bufferY[index];
            double valueZ = bufferZ[index];
            double timeIndex = bufferT[index];
            x.add(valueX);
            y.add(valueY);
            z.add(valueZ);
            t.add(timeIndex);
            if (haveMotion && (Math.sqrt(valueX * valueX + valueY * valueY + valueZ * valueZ) <= 1.1)) {
                vzeroCount++;
            }
            if (vzeroCount > nomotionAverageDifferenceCount) {
                break;
            }

            if (--index < 0) {
                index = BUFFER_SIZE - 1;
            }
            if (index == motionIndex) {
                haveMotion = true;
            }
            if (index == gestureEndIndex) {
                break;
            }
        }

        Collections.reverse(x);
        Collections.reverse(y);
        Collections.reverse(z);

        double[] xArray = new double[x.size()];
        double[] yArray = new double[y.size()];
        double[] zArray = new double[z.size()];

        for (int i = 0; i < x.size(); i++) {
            xArray[i] = x.get(i);
            yArray[i] = y.get(i);
            zArray[i] = z.get(i);
        }

        smoothArray(xArray, SMOOTHING);
        smoothArray(yArray, SMOOTHING);
        smoothArray(zArray, SMOOTHING);

        int[] predictions = motionAnalyser.analyzeGesture(xArray, yArray, zArray);
        boolean pin_entered = false;
        int count = 0;
        // count restarts at the middle, so the left and right halves are tallied separately; left
        // 1,1,0 and right 1,1,1 reach 3 only in the right half.
        for (int i = 0; i < predictions.length; i++) {
            if (i == predictions.length / 2) {
                count = 0;
            }
            if (predictions[i] == 1) count++;
            if(count >= POSITIVE_THRESH) {
                pin_entered = true;
                break;
            }

        }

        if(pin_entered) {
            Utils.vibrate(context);
            unlocker.prepare();
        }

        ignore = false;
    }


    /**
     * Smooths exponentially in place, starting from array[0], which must exist: each value becomes
     * the previous smoothed value plus (value - previous) / smoothing. For example, [0, 5, 5] with
     * smoothing 5 becomes [0, 1, 1.8].
     */
    public void smoothArray(double[] array, double smoothing) {
        double val, sval = array[0];

        int c,
                l = array.length;

        for (c = 1; c < l; ++c) {
            val = array[c];
            sval += (val - sval) / smoothing;
            array[c] = sval;
        }

    }
}
