/*
 * Settings screen. The notification checkbox starts from the value saved in AppSettings and is
 * written back only when the save button is pressed, which also closes the screen. A delete
 * button, shown only while a credential exists, opens a confirmation dialog: OK deletes the
 * credentials and hides the button, and cancel only dismisses.
 */
package lt.galritec.phone.access;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.widget.CheckBox;

import androidx.appcompat.app.AppCompatActivity;

import com.airbnb.lottie.LottieAnimationView;
import com.google.android.material.button.MaterialButton;

public class SettingsActivity extends AppCompatActivity {

    private MaterialButton deleteCredentialsButton;
    private AppSettings appSettings;
    private CheckBox notificationsCb;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_settings);

        appSettings = new AppSettings(this);

        notificationsCb = findViewById(R.id.settingsShowNotifications);
        notificationsCb.setChecked(appSettings.getNotifications());

        LottieAnimationView animationView = findViewById(R.id.settingsAnimationView);
        animationView.setAnimation(R.raw.phonemove);

        findViewById(R.id.saveSettingsButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The value is set, then saved, then the screen closes; leaving any other way
                // discards checkbox changes.
                appSettings.setNotifications(notificationsCb.isChecked());
                appSettings.save();

                finish();
            }
        });

        deleteCredentialsButton = findViewById(R.id.deleteCredentialsButton);
        CredentialsManager manager = new CredentialsManager(this);
        // INVISIBLE rather than GONE keeps the button's space in the layout.
        deleteCredentialsButton.setVisibility(manager.hasCredential() ? View.VISIBLE : View.INVISIBLE);

        deleteCredentialsButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                createDialog().show();
            }
        });
    }

    /**
     * Builds a new dialog on each click; its OK handler makes its own CredentialsManager instead
     * of reusing the one from onCreate.
     */
    public Dialog createDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder .setMessage(R.string.areyousuretodelete)
               .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                CredentialsManager manager = new CredentialsManager(SettingsActivity.this);
                                manager.deleteCredentials();

                                // Hiding the button follows the rule from onCreate: with no
                                // credential, there is no delete button.
                                deleteCredentialsButton.setVisibility(View.INVISIBLE);
                            }
                    }
               )
                .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.dismiss();
                    }
                });
        // Create the AlertDialog
        return builder.create();
    }

}
