/*
 * Runs one low-latency BLE scan on the default adapter, filtered to advertisements carrying
 * service data under SERVICE_DATA_UUID, and collects every reported result. After SCAN_PERIOD ms
 * it stops the scan on the main thread and runs afterScan. Callers read getScanResults from
 * afterScan; the list is cleared at each startScan, so results of an earlier scan are gone by
 * then.
 */
package lt.galritec.phone.access;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanFilter;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.ParcelUuid;

import java.util.ArrayList;
import java.util.Collections;
import java.util.UUID;

/**
 * Scans for readers, which advertise service data under SERVICE_DATA_UUID, for SCAN_PERIOD ms,
 * then stops and runs afterScan.
 */
public class BleScanner {
    private static final long SCAN_PERIOD = 1500;

    private Runnable _afterScan;
    private ArrayList<ScanResult> _scanResults = new ArrayList<>();
    private Handler _handler = new Handler(Looper.getMainLooper());

    private ScanCallback _callback = new ScanCallback() {
        @Override
        public void onScanResult(int callbackType, ScanResult result) {
            // Each report is appended as it comes, so one reader that advertises repeatedly can
            // appear several times in the list.
            _scanResults.add(result);
        }
    };

    public BleScanner(Context context, Runnable afterScan) {
        _afterScan = afterScan;
    }

    public void startScan() {
        final BluetoothLeScanner scanner = BluetoothAdapter.getDefaultAdapter().getBluetoothLeScanner();
        // With no scanner from the adapter, nothing is scanned and afterScan is not run for this
        // call, so a caller waiting on it hears nothing.
        if (scanner == null) return;
        _scanResults.clear();
        ScanFilter filter = new ScanFilter.Builder()
                .setServiceData(new ParcelUuid(UUID.fromString(Consts.SERVICE_DATA_UUID)), new byte[0])
                .build();
        ScanSettings settings = new ScanSettings.Builder().setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY).build();
        scanner.startScan(Collections.singletonList(filter), settings, _callback);
        _handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                scanner.stopScan(_callback);
                _afterScan.run();
            }
        }, SCAN_PERIOD);
    }

    public ArrayList<ScanResult> getScanResults() {
        return _scanResults;
    }
}
