package lt.galritec.phone.access;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothProfile;

/**
 * Discovers the services once connected, then runs afterConnect once: with the connected GATT,
 * or with none when the connection or the discovery failed. A completed write closes the
 * connection.
 */
public class BleGattCallback extends BluetoothGattCallback {
    private Runnable _afterConnect;
    private BluetoothGatt _gatt;
    private boolean _done;

    public BleGattCallback(Runnable afterConnect) {
        _afterConnect = afterConnect;
    }

    @Override
    public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
        if (status == BluetoothGatt.GATT_SUCCESS && newState == BluetoothProfile.STATE_CONNECTED) {
            gatt.discoverServices();
        } else {
            finish(null);
        }
    }

    @Override
    public void onServicesDiscovered(BluetoothGatt gatt, int status) {
        finish(status == BluetoothGatt.GATT_SUCCESS ? gatt : null);
    }

    @Override
    public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
        gatt.disconnect();
        gatt.close();
    }

    private void finish(BluetoothGatt gatt) {
        if (_done) return;
        _done = true;
        _gatt = gatt;
        _afterConnect.run();
    }

    public BluetoothGatt getGatt() {
        return _gatt;
    }
}
