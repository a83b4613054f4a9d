/*
 * Checks the main screen under Robolectric: what it shows with and without a stored credential,
 * the first permission it asks for, the service and hourly alarm it sets up on start, and how
 * focus moves through the six short-code boxes.
 */
package lt.galritec.phone.access;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlarmManager;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.airbnb.lottie.LottieTask;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    private Application app;

    @Before
    public void setUp() {
        LottieTask.EXECUTOR = Runnable::run;
        app = RuntimeEnvironment.getApplication();
    }

    /**
     * Searches depth-first for a TextView whose text equals text exactly. A ViewGroup's children
     * are searched only while that group is shown, but a matching TextView's own visibility is not
     * checked.
     */
    static boolean shows(View view, String text) {
        if (view instanceof TextView && ((TextView) view).getText().toString().equals(text)) return true;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                if (view.isShown() && shows(((ViewGroup) view).getChildAt(i), text)) return true;
            }
        }
        return false;
    }

    @Test
    public void opensWithoutCredential() {
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(false);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();

        assertEquals(6, ((LinearLayout) activity.findViewById(R.id.shortCode)).getChildCount());
        assertFalse(activity.findViewById(R.id.add_credentials_button).isEnabled());
        assertTrue(activity.findViewById(R.id.text_no_credentials).isShown());
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.unlock_animation).getVisibility());
        // With Bluetooth off and no permissions granted, the first permission requested is
        // BLUETOOTH_SCAN.
        assertEquals(Manifest.permission.BLUETOOTH_SCAN, shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);
        assertEquals(StarterService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
        ShadowAlarmManager.ScheduledAlarm alarm = shadowOf(activity.getSystemService(AlarmManager.class)).getNextScheduledAlarm();
        // One hour in milliseconds: 60 * 60 * 1000 = 3,600,000.
        assertEquals(60 * 60 * 1000, alarm.getIntervalMs());
        // Queued main-thread work is run before looking for the Bluetooth-not-enabled message.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(shows(activity.findViewById(android.R.id.content), activity.getString(R.string.bluetooth_not_enabled)));

        shadowOf(activity).clickMenuItem(R.id.action_settings);
        assertEquals(SettingsActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void showsUnlockButtonWithCredential() throws Exception {
        TestCredential.store();
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.BLUETOOTH_SCAN);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();

        // With both Bluetooth permissions already granted, the first request moves on to
        // ACCESS_FINE_LOCATION.
        assertEquals(Manifest.permission.ACCESS_FINE_LOCATION, shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);

        assertEquals(View.VISIBLE, activity.findViewById(R.id.unlock_animation).getVisibility());
        assertFalse(activity.findViewById(R.id.text_no_credentials).isShown());
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(shows(activity.findViewById(android.R.id.content), activity.getString(R.string.bluetooth_not_enabled)));
    }

    @Test
    public void typesShortCode() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        LinearLayout boxes = activity.findViewById(R.id.shortCode);
        View add = activity.findViewById(R.id.add_credentials_button);

        // A digit in each of boxes 0 to 4 moves focus to the next box; with five of six filled,
        // add stays disabled.
        for (int i = 0; i < 5; i++) {
            ((TextView) boxes.getChildAt(i)).setText(String.valueOf(i + 1));
            assertTrue(boxes.getChildAt(i + 1).isFocused());
        }
        assertFalse(add.isEnabled());

        // Releasing delete in the empty last box sends focus back to box 4.
        boxes.getChildAt(5).dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_DEL));
        assertTrue(boxes.getChildAt(4).isFocused());

        ((TextView) boxes.getChildAt(5)).setText("6");
        assertTrue(add.isEnabled());
    }
}
