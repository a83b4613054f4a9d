/*
 * Opens SettingsActivity through the main screen's menu and checks three things. The checkbox
 * saves the motion setting, StarterService starts no service once it is off, and deleting the
 * credential asks first and brings back the short-code entry.
 */
package lt.galritec.phone.access;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.CheckBox;

import com.airbnb.lottie.LottieAnimationView;
import com.airbnb.lottie.LottieTask;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class SettingsActivityTest {
    private Application app;

    @Before
    public void setUp() {
        LottieTask.EXECUTOR = Runnable::run;
        app = RuntimeEnvironment.getApplication();
    }

    /**
     * Builds a fresh MainActivity each time and follows the intent its settings item starts, so
     * each call gives a new SettingsActivity that reads the current stored values.
     */
    private SettingsActivity openFromMenu() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        shadowOf(main).clickMenuItem(R.id.action_settings);
        Intent intent = shadowOf(main).getNextStartedActivity();
        return Robolectric.buildActivity(SettingsActivity.class, intent).setup().get();
    }

    @Test
    public void savesMotionSetting() {
        SettingsActivity settings = openFromMenu();
        CheckBox checkBox = settings.findViewById(R.id.settingsShowNotifications);
        // The box is checked by default because AppSettings falls back to true when nothing is
        // saved, and the delete button is invisible when there is no credential.
        assertTrue(checkBox.isChecked());
        assertNotNull(((LottieAnimationView) settings.findViewById(R.id.settingsAnimationView)).getComposition());
        assertEquals(View.INVISIBLE, settings.findViewById(R.id.deleteCredentialsButton).getVisibility());

        checkBox.setChecked(false);
        settings.findViewById(R.id.saveSettingsButton).performClick();
        assertTrue(settings.isFinishing());
        assertFalse(new AppSettings(app).getMotion());
        // Reopening settings shows the box unchecked, so save wrote the value rather than only
        // closing the screen.
        assertFalse(((CheckBox) openFromMenu().findViewById(R.id.settingsShowNotifications)).isChecked());

        // Clearing first keeps services started by the main screen out of the check; with motion
        // off, StarterService starts nothing.
        shadowOf(app).clearStartedServices();
        Robolectric.buildService(StarterService.class).create().startCommand(0, 1);
        assertNull(shadowOf(app).getNextStartedService());
    }

    @Test
    public void deleteAsksFirst() throws Exception {
        TestCredential.store();
        SettingsActivity settings = openFromMenu();
        View delete = settings.findViewById(R.id.deleteCredentialsButton);
        assertEquals(View.VISIBLE, delete.getVisibility());

        delete.performClick();
        ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(new CredentialsManager(app).hasCredential());

        delete.performClick();
        ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(new CredentialsManager(app).hasCredential());
        // After confirming, the credential is gone, the delete button hides, and a new main screen
        // shows the short-code boxes again.
        assertEquals(View.INVISIBLE, delete.getVisibility());
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertTrue(main.findViewById(R.id.shortCode).isShown());
    }
}
