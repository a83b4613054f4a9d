/*
 * Robolectric tests of unlocking by press-and-hold on the animation view. A press starts a BLE
 * scan, test readers answer through the scanner's registered callback, and the main looper is
 * advanced past the scan window. The tests then check which device gets a GATT connection, what
 * bytes reach it, when the connection closes, and what the debug text shows. setUp stores a
 * credential and enables the adapter before the activity is built, so both are in place from its
 * first lifecycle call.
 */
package lt.galritec.phone.access;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.os.Looper;
import android.view.MotionEvent;
import android.widget.TextView;

import com.airbnb.lottie.LottieAnimationView;
import com.airbnb.lottie.LottieTask;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.time.Duration;
import java.util.UUID;

@RunWith(RobolectricTestRunner.class)
public class UnlockTest {
    private static final byte[] NEAR_KEY = {1, 2, 3, 4};
    private static final byte[] FAR_KEY = {5, 6, 7, 8};

    private Application app;
    private BluetoothAdapter adapter;
    private MainActivity activity;

    @Before
    public void setUp() throws Exception {
        // Lottie tasks run synchronously on the calling thread, so animation state such as the
        // repeat count is settled by the time assertions read it.
        LottieTask.EXECUTOR = Runnable::run;
        app = RuntimeEnvironment.getApplication();
        TestCredential.store();
        adapter = BluetoothAdapter.getDefaultAdapter();
        shadowOf(adapter).setEnabled(true);
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    private void touch(int action) {
        // Down time, event time, x, y and meta state are all zero; only the action matters to the
        // view.
        activity.findViewById(R.id.animationView).dispatchTouchEvent(MotionEvent.obtain(0, 0, action, 0, 0, 0));
    }

    private void waitForScanEnd() {
        // Moves the main looper clock two seconds ahead and runs the tasks due in that span; the
        // tests rely on the scan having ended by then.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
    }

    private boolean debugShows(String text) {
        return ((TextView) activity.findViewById(R.id.textDebug)).getText().toString().contains(text);
    }

    /** A reader that answers the running scan, advertising its key as service data. */
    private BluetoothDevice reader(String mac, int rssi, byte[] key) {
        UUID uuid = UUID.fromString(Consts.SERVICE_DATA_UUID);
        // For a 4-byte key the buffer is 22 bytes: one length byte of 21, which counts the type
        // byte, the 16 UUID bytes and the key.
        ByteBuffer adv = ByteBuffer.allocate(18 + key.length).order(ByteOrder.LITTLE_ENDIAN);
        adv.put((byte) (17 + key.length)).put((byte) 0x21);
        // The UUID goes in little-endian, least significant half first, as the buffer's byte order
        // requires.
        adv.putLong(uuid.getLeastSignificantBits()).putLong(uuid.getMostSignificantBits()).put(key);
        BluetoothDevice device = adapter.getRemoteDevice(mac);
        // Takes the first registered scan callback, so a press must already have started a scan or
        // next() throws.
        ScanCallback callback = shadowOf(adapter.getBluetoothLeScanner()).getScanCallbacks().iterator().next();
        callback.onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES,
                new ScanResult(device, ScanRecord.parseFromBytes(adv.array()), rssi, 0L));
        return device;
    }

    @Test
    public void holdingOpensNearestReader() throws Exception {
        touch(MotionEvent.ACTION_DOWN);
        // The far reader reports -80 and the near one -50, so the stronger near signal should be
        // the one chosen.
        BluetoothDevice far = reader("00:11:22:33:44:01", -80, FAR_KEY);
        BluetoothDevice near = reader("00:11:22:33:44:02", -50, NEAR_KEY);
        waitForScanEnd();

        assertTrue(shadowOf(far).getBluetoothGatts().isEmpty());
        BluetoothGatt gatt = shadowOf(near).getBluetoothGatts().get(0);
        BluetoothGattService service = new BluetoothGattService(UUID.fromString(Consts.SERVICE_UUID), BluetoothGattService.SERVICE_TYPE_PRIMARY);
        BluetoothGattCharacteristic writable = new BluetoothGattCharacteristic(UUID.randomUUID(), BluetoothGattCharacteristic.PROPERTY_WRITE, 0);
        service.addCharacteristic(new BluetoothGattCharacteristic(UUID.randomUUID(), BluetoothGattCharacteristic.PROPERTY_READ, 0));
        service.addCharacteristic(writable);
        shadowOf(gatt).addDiscoverableService(service);
        // The reader acknowledges the write later, as a real one does.
        BluetoothGattCallback appCallback = shadowOf(gatt).getGattCallback();
        // An empty callback keeps the shadow's own notifications away from the app, so only the
        // calls below drive it.
        shadowOf(gatt).setGattCallback(new BluetoothGattCallback() { });
        appCallback.onConnectionStateChange(gatt, BluetoothGatt.GATT_SUCCESS, BluetoothProfile.STATE_CONNECTED);
        appCallback.onServicesDiscovered(gatt, BluetoothGatt.GATT_SUCCESS);
        // Runs main-looper work posted by the callbacks, so the write is issued before it is
        // checked.
        shadowOf(Looper.getMainLooper()).idle();

        // The written bytes must be built from the near reader's key, proving the chosen device's
        // key is used.
        assertArrayEquals(BleAdvertiser.getAdvData(app, NEAR_KEY), shadowOf(gatt).getLatestWrittenBytes());
        // The connection stays open until the write is acknowledged and closes right after.
        assertFalse(shadowOf(gatt).isClosed());
        appCallback.onCharacteristicWrite(gatt, writable, BluetoothGatt.GATT_SUCCESS);
        assertTrue(shadowOf(gatt).isClosed());
        assertTrue(debugShows("Play success"));
        // The success clip plays once, so its end starts the cooldown.
        assertEquals(0, ((LottieAnimationView) activity.findViewById(R.id.animationView)).getRepeatCount());
    }

    @Test
    public void noReaderPlaysError() {
        // No reader answers, so the scan ends with nothing found and the release plays the error
        // clip.
        touch(MotionEvent.ACTION_DOWN);
        waitForScanEnd();
        touch(MotionEvent.ACTION_UP);
        assertTrue(debugShows("Play error"));
    }

    @Test
    public void releaseBeforeSendConnectsToNothing() {
        touch(MotionEvent.ACTION_DOWN);
        BluetoothDevice near = reader("00:11:22:33:44:02", -50, NEAR_KEY);
        // Releasing before the scan ends means no connection is made even though a reader was
        // already seen.
        touch(MotionEvent.ACTION_UP);
        waitForScanEnd();

        assertTrue(shadowOf(near).getBluetoothGatts().isEmpty());
        assertTrue(debugShows("Play error"));
    }
}
