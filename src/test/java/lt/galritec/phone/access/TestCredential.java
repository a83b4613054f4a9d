package lt.galritec.phone.access;

import org.json.JSONObject;
import org.robolectric.RuntimeEnvironment;

/** Stores a credential as the phone API would have issued it. */
class TestCredential {
    static void store() throws Exception {
        new CredentialsManager(RuntimeEnvironment.getApplication()).saveCredential(CreateCredentialResponse.parse(
                new JSONObject("{\"id\":\"0A0B0C0D\",\"secret\":\"00112233445566778899AABBCCDDEEFF\"}")));
    }
}
