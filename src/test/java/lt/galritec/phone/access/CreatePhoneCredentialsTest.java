/*
 * Runs the short-code flow end to end under Robolectric against a local PhoneApiStub that accepts
 * 123456. It types the code on MainActivity, starts CreatePhoneCredentialsActivity with the intent
 * that MainActivity produced, and waits for it to finish. Each test points the static
 * Consts.PHONE_API_URL at its own server before any request is made, and the stub is stopped after
 * each test.
 */
package lt.galritec.phone.access;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.airbnb.lottie.LottieTask;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.net.InetSocketAddress;
import java.util.Arrays;
import java.util.concurrent.atomic.AtomicReference;

import phoneapi.PhoneApiStub;

@RunWith(RobolectricTestRunner.class)
public class CreatePhoneCredentialsTest {
    private Application app;
    private PhoneApiStub stub;

    @Before
    public void setUp() throws Exception {
        // Lottie tasks run inline, so animations load on the test thread rather than on a
        // background executor.
        LottieTask.EXECUTOR = Runnable::run;
        app = RuntimeEnvironment.getApplication();
        // Every phone has one; Robolectric starts with none.
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "a1b2c3d4e5f60718");
        stub = new PhoneApiStub(0, Arrays.asList("123456"));
        // The static URL is overwritten per test so that PhoneApi talks to this test's stub.
        Consts.PHONE_API_URL = "http://127.0.0.1:" + stub.getPort();
    }

    @After
    public void tearDown() {
        stub.stop();
    }

    /**
     * Polls up to 500 times, 10 ms apart (about five seconds), draining the main looper each time
     * so that posted callbacks get delivered. It returns silently on timeout, so callers assert
     * the condition afterwards.
     */
    private static void waitFor(java.util.function.BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
    }

    /** Types the code on a new main screen, presses add and runs the screen that it starts. */
    private Activity addCode(String code) throws Exception {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        LinearLayout boxes = main.findViewById(R.id.shortCode);
        for (int i = 0; i < 6; i++) {
            ((TextView) boxes.getChildAt(i)).setText(code.substring(i, i + 1));
        }
        main.findViewById(R.id.add_credentials_button).performClick();
        // Pressing add finishes MainActivity and starts the credential screen with the typed code
        // as the shortCode extra.
        assertTrue(main.isFinishing());
        Intent intent = shadowOf(app).getNextStartedActivity();
        assertEquals(code, intent.getStringExtra("shortCode"));
        Activity activity = Robolectric.buildActivity(CreatePhoneCredentialsActivity.class, intent).setup().get();
        waitFor(activity::isFinishing);
        assertTrue(activity.isFinishing());
        return activity;
    }

    @Test
    public void issuedCodeGetsCredential() throws Exception {
        // Bluetooth is enabled before the returning main screen is built, and the unlock animation
        // is then expected to be visible because a credential exists.
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        Activity activity = addCode("123456");

        assertTrue(new CredentialsManager(app).hasCredential());
        Intent back = shadowOf(activity).getNextStartedActivity();
        MainActivity main = Robolectric.buildActivity(MainActivity.class, back).setup().get();
        assertEquals(View.VISIBLE, main.findViewById(R.id.unlock_animation).getVisibility());
    }

    @Test
    public void unknownOrUsedCodeStoresNothing() throws Exception {
        // The stub does not know 654321, so onError shows the credential_error toast and nothing
        // is stored.
        addCode("654321");
        assertFalse(new CredentialsManager(app).hasCredential());
        assertEquals(app.getString(R.string.credential_error), ShadowToast.getTextOfLatestToast());

        // 123456 succeeds once; after the stored credential is deleted, the same code is refused,
        // so the stub treats an issued code as used.
        addCode("123456");
        new CredentialsManager(app).deleteCredentials();
        addCode("123456");
        assertFalse(new CredentialsManager(app).hasCredential());
    }

    @Test
    public void bodyWithoutCredentialIsAnError() throws Exception {
        // A bare server answers every path with 200 and an empty JSON object. This checks that a
        // body without id and secret reaches onError with the message "Error".
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            // The content length of 2 matches the two bytes of "{}".
            exchange.sendResponseHeaders(200, 2);
            exchange.getResponseBody().write("{}".getBytes());
            exchange.close();
        });
        server.start();
        Consts.PHONE_API_URL = "http://127.0.0.1:" + server.getAddress().getPort();
        AtomicReference<String> error = new AtomicReference<>();
        PhoneApi api = new PhoneApi(app);
        api.setCreateCredentialListener(new CreateCredentialListener() {
            public void onResponseReceived(CreateCredentialResponse response) { }
            public void onError(String message) { error.set(message); }
        });
        api.createPhoneCredentials("123456", "user", "phone");
        waitFor(() -> error.get() != null);
        server.stop(0);
        assertEquals("Error", error.get());
    }
}
