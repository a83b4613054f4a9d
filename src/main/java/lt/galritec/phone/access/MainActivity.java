/*
 * Main screen. It builds six one-digit boxes for a short code, enables the add-credentials button
 * only when the boxes together hold six characters, and hands that code to
 * CreatePhoneCredentialsActivity. onCreate also wires the unlock animation, asks for location and
 * Bluetooth permissions, starts StarterService and schedules it to start again every hour.
 * onResume shows either the unlock button or the no-credentials panel, then warns with Snackbars
 * when Bluetooth, NFC or location services are off; the Bluetooth check can hide the unlock button
 * again. The static Debug method writes to this screen from any thread once onCreate has run.
 */
package lt.galritec.phone.access;

import android.Manifest;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.hardware.SensorEventListener;
import android.location.LocationManager;
import android.nfc.NfcAdapter;
import android.nfc.NfcManager;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.text.InputType;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.google.android.material.button.MaterialButton;
import com.google.android.material.snackbar.Snackbar;
import com.google.android.material.textfield.TextInputEditText;

import java.util.ArrayList;
import java.util.Calendar;

public class MainActivity extends AppCompatActivity implements ITextChangedListener {

    /**
     * Set in onCreate and read by the static Debug method, which has no instance to use before the
     * first onCreate.
     */
    private static MainActivity _activity;

    private TouchAnimation _unlockButton;
    private CredentialsManager _manager;
    /**
     * Static so that Debug can reach the debug text view without an instance.
     */
    private static TextInputEditText _textDebug;
    private MaterialButton addCodeButton;
    private LinearLayout shortCodeWrap;
    /**
     * The six digit boxes in display order; getShortCode reads them, so setShortCodeLayout must
     * fill this list before any getShortCode call.
     */
    private ArrayList<TextInputEditText> shortCodeItems;
    private TextView _textNoCredentials;
    private View _nocredentialsWrap;

    private SensorEventListener _listener;
    private long lastUpdate;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        _manager = new CredentialsManager(this);

        setContentView(R.layout.activity_main);
        _unlockButton = findViewById(R.id.unlock_animation);
        _textNoCredentials = findViewById(R.id.text_no_credentials);
        _nocredentialsWrap = findViewById(R.id.nocredentials_wrap);

        // The animation listener and the unlock button refer to each other: the listener is given
        // the button, then the button is given the listener.
        CircleLoadAnimationListener animationListener = new CircleLoadAnimationListener(this);
        animationListener.setAnimation(_unlockButton);
        _unlockButton.setTouchAnimationListener(animationListener);

        _activity = this;
        _textDebug = findViewById(R.id.textDebug);

        shortCodeWrap = findViewById(R.id.shortCode);

        // Runs after setContentView because askForPermission may show a Snackbar anchored on
        // R.id.main.
        askForPermissions();

        _unlockButton.setActivity(this);
        startService(new Intent(this, StarterService.class));

        // Start every N minutes
        Intent alarmIntent = new Intent(this, StarterService.class);
        // Uses the same intent and request code 0 as Restarter, so both get the same PendingIntent
        // and a later setRepeating replaces this alarm instead of adding another.
        PendingIntent pendingIntent = PendingIntent.getService(this, 0, alarmIntent, PendingIntent.FLAG_IMMUTABLE);

        AlarmManager manager = (AlarmManager) getSystemService(ALARM_SERVICE);
        Calendar wakeUpTime = Calendar.getInstance();

        int intervalMinutes = 60;

        wakeUpTime.add(Calendar.SECOND, 10);
        // First start 10 seconds from now, then every 60 * 60 * 1000 = 3,600,000 ms, one hour;
        // RTC_WAKEUP wakes the device for it.
        manager.setRepeating(AlarmManager.RTC_WAKEUP, wakeUpTime.getTimeInMillis(), intervalMinutes * 60 * 1000, pendingIntent);

        // ---- Short text listeners -----------------------------
        addCodeButton = findViewById(R.id.add_credentials_button);
        addCodeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(MainActivity.this, CreatePhoneCredentialsActivity.class);
                // The button is enabled only when getShortCode returns six characters, so the next
                // screen receives a full code.
                intent.putExtra("shortCode", getShortCode());

                // Finishing first takes this screen off the back stack before the credential
                // screen opens.
                finish();
                startActivity(intent);
            }
        });

        // ---- Set controls -----------------------------
        setShortCodeLayout();
        // Must follow setShortCodeLayout, since it reads the boxes that method creates.
        setControls();
    }

    /**
     * Recomputes the button state from all six boxes. For example, '12345' with one box empty has
     * length 5, so the button stays disabled.
     */
    private void setControls() {
        String shortCode = getShortCode();
        addCodeButton.setEnabled( shortCode.length() == 6);
        Log.i(Consts.TAG, shortCode);
    }

    /**
     * Creates the six numeric boxes, tags each with its index, and gives each a
     * ShortCodeTextWatcher holding its neighbours. The first box has no previous box, and the last
     * has no next box, so its watcher hides the keyboard instead of moving focus.
     */
    private void setShortCodeLayout() {
        shortCodeItems = new ArrayList<TextInputEditText>();

        for (int i = 0; i < 6; i++) {
            TextInputEditText newItem = new TextInputEditText(this);
            newItem.setPadding(20, 20, 20, 20);
            newItem.setWidth(100);
            newItem.setHeight(100);
            newItem.setTextAlignment(View.TEXT_ALIGNMENT_CENTER);
            newItem.setTextSize(20);
            newItem.setTag(i);
            newItem.setInputType(InputType.TYPE_CLASS_NUMBER);
            shortCodeItems.add(newItem);
            shortCodeWrap.addView(newItem);
        }

        for (int i = 0; i < shortCodeItems.size(); i++) {
            final TextInputEditText item = shortCodeItems.get(i);
            if (i < shortCodeItems.size()) {
                TextInputEditText previousFocus = null;
                if (i > 0) {
                    previousFocus = shortCodeItems.get(i - 1);
                }
                TextInputEditText nextFocus = null;
                if (i < shortCodeItems.size() - 1) {
                    nextFocus = shortCodeItems.get(i + 1);
                }

                item.addTextChangedListener(new ShortCodeTextWatcher(this, item, previousFocus, nextFocus, this));
            }

            // The first box has no previous box, so only boxes 1 to 5 get a delete handler.
            if (i > 0) {
                final TextInputEditText prev = shortCodeItems.get(i - 1);
                item.setOnKeyListener(new View.OnKeyListener() {
                    @Override
                    public boolean onKey(View view, int keyCode, KeyEvent keyEvent) {
                        if (keyCode == KeyEvent.KEYCODE_DEL) {
                            // Acting only on key release moves focus once per press; returning
                            // false lets the box still process the delete itself.
                            if ((keyEvent.getAction() == KeyEvent.ACTION_UP)) {
                                Log.i(Consts.TAG, "DEL");
                                prev.requestFocus();
                            }
                        }
                        return false;
                    }
                });
            }
        }
    }

    /**
     * Location is always asked for, with request code 1. Bluetooth connect and scan, codes 2 and
     * 3, are requested only on Android 12 (API S) and later.
     */
    private void askForPermissions() {
        askForPermission(Manifest.permission.ACCESS_FINE_LOCATION, 1);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            askForPermission(Manifest.permission.BLUETOOTH_CONNECT, 2);
            askForPermission(Manifest.permission.BLUETOOTH_SCAN, 3);
        }

    }

    public static void Debug(final String text) {
        // Posts to the UI thread so background code can call this, and puts the new text first:
        // with 'a' shown, Debug('b') leaves 'b' above 'a'.
        _activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                _textDebug.setText(text + "\n" + _textDebug.getText());
            }
        });

    }

    private void askForPermission(String permission, int requestCode) {
        final String[] perms = {permission};

        // A permission that is already granted is skipped, which lets askForPermissions run again
        // without asking twice.
        if (ContextCompat.checkSelfPermission(MainActivity.this, permission) != PackageManager.PERMISSION_GRANTED) {
            // When a rationale should be shown, the request waits until the user taps OK on an
            // indefinite Snackbar; the same location rationale text is used whichever permission
            // is being asked for.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, permission)) {
                // Permission is not granted, show an explanation first
                Snackbar mySnackbar = Snackbar.make(findViewById(R.id.main), R.string.permission_location_rationale, Snackbar.LENGTH_INDEFINITE).setAction(R.string.ok, new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        ActivityCompat.requestPermissions(MainActivity.this, perms, requestCode);
                    }
                });

                mySnackbar.show();

            } else {
                ActivityCompat.requestPermissions(this, perms, requestCode);
            }
        }
    }


    @Override
    protected void onResume()
    {
        super.onResume();

        // Visibility is set from the stored credential first; checkForBluetooth runs afterwards
        // and can hide the unlock button again.
        if (!_manager.hasCredential()) {
            _unlockButton.setVisibility(View.INVISIBLE);
            _nocredentialsWrap.setVisibility(View.VISIBLE);
        } else {
            _unlockButton.setVisibility(View.VISIBLE);
            _nocredentialsWrap.setVisibility(View.INVISIBLE);
        }

        checkForBluetooth();
        checkForNfc();
        checkForLocationServices();
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    private void checkForLocationServices() {
        if (!isLocationEnabled(this)) {

            // The Snackbar stays for 20,000 ms, its action opens the location settings, and the
            // check repeats on every onResume.
            Snackbar mySnackbar = Snackbar.make(findViewById(android.R.id.content), R.string.locaton_services_not_enabled, 20000);
            mySnackbar.setAction(R.string.enable, new View.OnClickListener() {
                @Override
                public void onClick(View view) {

                    Intent intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                    startActivity(intent);

                }
            });

            mySnackbar.setActionTextColor(getResources().getColor(android.R.color.holo_red_light));
            mySnackbar.show();
        }
    }

    private void checkForBluetooth() {
        final BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();

        // A null default adapter means the device has no Bluetooth, so the unlock button is hidden
        // and the enabled check is skipped.
        if (bluetoothAdapter == null) {
            Snackbar mySnackbar = Snackbar.make(findViewById(android.R.id.content), "Bluetooth not found", Snackbar.LENGTH_LONG);
            mySnackbar.setAction("CLOSE", new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                }
            });

            mySnackbar.setActionTextColor(getResources().getColor(android.R.color.holo_red_light));
            mySnackbar.show();

            _unlockButton.setVisibility(View.INVISIBLE);
            return;
        }

        if (!bluetoothAdapter.isEnabled()) {
            Snackbar mySnackbar = Snackbar.make(findViewById(android.R.id.content), R.string.bluetooth_not_enabled, 20000);
            mySnackbar.setAction(R.string.enable, new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // On success, the button is shown only if a credential exists, the same rule
                    // onResume applies.
                    boolean success = bluetoothAdapter.enable();
                    if (success) {
                        if (_manager.hasCredential()) {
                            _unlockButton.setVisibility(View.VISIBLE);
                        }
                    } else {
                        Toast.makeText(MainActivity.this, R.string.could_not_enable_bluetooth, Toast.LENGTH_LONG).show();
                        _unlockButton.setVisibility(View.INVISIBLE);
                    }
                }
            });

            mySnackbar.setActionTextColor(getResources().getColor(android.R.color.holo_red_light));
            mySnackbar.show();
            _unlockButton.setVisibility(View.INVISIBLE);
        }
    }

    private void checkForNfc() {
        // Check for available NFC Adapter
        NfcManager nfcManager = (NfcManager) getSystemService(Context.NFC_SERVICE);
        NfcAdapter nfcAdapter = nfcManager.getDefaultAdapter();

        // Devices without NFC get no warning. Only a present but disabled adapter shows the
        // Snackbar, whose action opens the NFC settings, or the wireless settings before Jelly
        // Bean.
        if (nfcAdapter != null) {
            if (!nfcAdapter.isEnabled()) {
                Snackbar mySnackbar = Snackbar.make(findViewById(android.R.id.content), R.string.nfc_not_enabled, 20000);
                mySnackbar.setAction(R.string.enable, new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                            Intent intent = new Intent(Settings.ACTION_NFC_SETTINGS);
                            startActivity(intent);
                        } else {
                            Intent intent = new Intent(Settings.ACTION_WIRELESS_SETTINGS);
                            startActivity(intent);
                        }
                    }
                });

                mySnackbar.setActionTextColor(getResources().getColor(android.R.color.holo_red_light));
                mySnackbar.show();
            }
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.main_menu, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Only the settings item is handled here; all other items go to the superclass.
        int id = item.getItemId();

        //noinspection SimplifiableIfStatement
        if (id == R.id.action_settings) {
            Intent intent = new Intent(this, SettingsActivity.class);
            startActivity(intent);
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Every box's watcher calls this after an edit, so the button state follows each keystroke.
     */
    @Override
    public void textChanged() {
        setControls();
    }

    /**
     * Appends the text of the six boxes in order, and empty boxes add nothing: '1', '', '3', '4',
     * '5', '6' give '13456', five characters.
     */
    private String getShortCode() {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < 6; i++) {
            sb.append(shortCodeItems.get(i).getText());
        }

        return sb.toString();
    }

    /**
     * Method to check whether location is enabled or not.
     */
    public static Boolean isLocationEnabled(Context context)
    {
        // Android 9 (API 28) and later ask the location manager; older versions read the
        // LOCATION_MODE setting and treat a missing value as off.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            // This is a new method provided in API 28
            LocationManager lm = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
            return lm.isLocationEnabled();
        } else {
            // This was deprecated in API 28
            int mode = Settings.Secure.getInt(context.getContentResolver(), Settings.Secure.LOCATION_MODE,
                    Settings.Secure.LOCATION_MODE_OFF);
            return (mode != Settings.Secure.LOCATION_MODE_OFF);
        }
    }

    /**
     * Each grant reruns askForPermissions, which skips granted permissions and asks for the rest;
     * a denial or an empty result ends the chain until the next onCreate.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            askForPermissions();
        }
    }
}
