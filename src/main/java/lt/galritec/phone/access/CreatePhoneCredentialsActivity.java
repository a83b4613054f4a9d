package lt.galritec.phone.access;

import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

/**
 * Gets a credential for the short code from the phone API, stores it and goes back to the main
 * screen; on an error it tells the user and goes back so that another code can be typed.
 */
public class CreatePhoneCredentialsActivity extends AppCompatActivity implements CreateCredentialListener {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_create_phone_credentials);

        PhoneApi api = new PhoneApi(this);
        api.setCreateCredentialListener(this);
        String identifier = Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID);
        try {
            api.createPhoneCredentials(getIntent().getStringExtra("shortCode"), Build.MODEL, identifier);
        } catch (Exception ex) {
            ex.printStackTrace();
            onError("Error");
        }
    }

    @Override
    public void onResponseReceived(CreateCredentialResponse response) {
        new CredentialsManager(this).saveCredential(response);
        backToMain();
    }

    @Override
    public void onError(String error) {
        Toast.makeText(this, R.string.credential_error, Toast.LENGTH_LONG).show();
        backToMain();
    }

    private void backToMain() {
        startActivity(new Intent(this, MainActivity.class));
        finish();
    }
}
