/*
 * Finds the nearby BLE device with the strongest signal and writes a payload to it over GATT.
 * prepare starts a BleScanner. When the scanner reports, the highest-RSSI result is chosen, its
 * service data under SERVICE_DATA_UUID is kept as _key, and a GATT connection is opened. When
 * BleGattCallback runs its Runnable, the connection is stored and send writes
 * BleAdvertiser.getAdvData built from that key. cancel sets a flag checked at each stage, after
 * which connections are closed instead of used.
 */
package lt.galritec.phone.access;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.le.ScanResult;
import android.content.Context;
import android.os.ParcelUuid;

import java.util.ArrayList;
import java.util.UUID;

public class Unlocker {

    private Context _context;
    private BleScanner _scanner;
    private BluetoothGatt _gatt;
    private boolean _prepared;
    private byte[] _key;
    private BleAdvertiser _advertiser;
    /**
     * Checked when scan results arrive, before connecting, in the connection callback and in send;
     * only prepare clears it.
     */
    private boolean _cancelled;
    private BleGattCallback _gattCallback;
    private boolean _shouldSend;
    private boolean _isSent;
    private Runnable _afterSend;

    public Unlocker(Context context, Runnable afterSend) {
        _context = context;
        _afterSend = afterSend;
        _scanner = new BleScanner(this._context, new Runnable() {
            @Override
            public void run() {
                if(!_cancelled)
                    connectToClosestDevice(_scanner.getScanResults());
            }
        });
    }

    public void prepare() {
        _cancelled = false;
        _scanner.startScan();
    }

    public void send() {
        // _prepared is set only by the connection callback, so send does nothing before a
        // connection has been obtained.
        if(!_prepared || _cancelled) return;
        Utils.vibrate(_context);
        BluetoothGattService gattService = _gatt.getService(UUID.fromString(Consts.SERVICE_UUID));
        if (gattService == null) {
            clean();
            return;
        }
        // Only the first characteristic with PROPERTY_WRITE is written, then the loop stops. A
        // queued write closes the connection when it completes (BleGattCallback); otherwise it is
        // cleaned up here.
        boolean written = false;
        for(BluetoothGattCharacteristic characteristic : gattService.getCharacteristics()) {
            try {
                if((characteristic.getProperties() & BluetoothGattCharacteristic.PROPERTY_WRITE) == 0)
                    continue;
                characteristic.setValue(BleAdvertiser.getAdvData(_context, _key));
                written = _gatt.writeCharacteristic(characteristic);
                // Runs whether writeCharacteristic returned true or false, but not if an exception
                // was thrown earlier in this iteration.
                if(_afterSend != null) {
                    _afterSend.run();
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }
            break;
        }
        if (!written) clean();
        _isSent = true;
    }

    public void shouldSend(Runnable afterSend, Runnable afterCancel) { }

    public boolean isPrepared() {
        return _prepared;
    }

    /**
     * Empty scan results end here with no connection. _key is null when the chosen device
     * advertises nothing under SERVICE_DATA_UUID.
     */
    private void connectToClosestDevice(ArrayList<ScanResult> scanResults) {
        ScanResult closestResult = getClosestDevice(scanResults);
        if(closestResult == null) return;

        ParcelUuid serviceDataUuid = new ParcelUuid(UUID.fromString(Consts.SERVICE_DATA_UUID));
        _key = closestResult.getScanRecord().getServiceData().get(serviceDataUuid);
        _gattCallback = new BleGattCallback(new Runnable() {
            @Override
            public void run() {
                _gatt =_gattCallback.getGatt();
                if(!_cancelled) {
                    // False when the callback produced no connection, in which case send returns
                    // at once.
                    _prepared = _gatt != null;
                    send();
                } else {
                    MainActivity.Debug("Cancelled");
                    if (_gatt != null) _gatt.close();
                    clean();
                }
                MainActivity.Debug("Is prepared: " + _prepared);
            }
        });

        if (!_cancelled) {
            // autoConnect false requests a direct connection, and TRANSPORT_LE forces low-energy
            // transport on dual-mode devices.
            closestResult.getDevice().connectGatt(_context, false, _gattCallback, BluetoothDevice.TRANSPORT_LE);
        } else {
            clean();
        }
    }

    /**
     * Keeps the highest RSSI. Values are negative dBm, so -45 beats -70. The comparison is strict,
     * so ties keep the earlier entry.
     */
    private ScanResult getClosestDevice(ArrayList<ScanResult> scanResults) {
        ScanResult result = null;
        for(int i = 0; i < scanResults.size(); i++) {
            if (result == null || result.getRssi() < scanResults.get(i).getRssi())
                result = scanResults.get(i);
        }
        return result;
    }

    public void clean() {
        if(_gatt != null) {
            _gatt.disconnect();
            _gatt.close();
        }
    }

    /**
     * Only closes a connection already stored in _gatt. A connection still pending is closed by
     * the callback when it sees _cancelled.
     */
    public void cancel() {
        MainActivity.Debug("Cancel");
        _cancelled = true;
        clean();
    }
}
