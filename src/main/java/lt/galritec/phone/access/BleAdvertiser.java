package lt.galritec.phone.access;

import android.content.Context;

import java.util.Arrays;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/**
 * Builds what proves the stored credential to a reader: the credential's id, then the first 16
 * bytes of the HMAC-SHA256 of the reader's key under the credential's secret.
 */
public class BleAdvertiser {
    private static final int MAC_LENGTH = 16;

    public static byte[] getAdvData(Context context, byte[] key) throws Exception {
        CredentialsManager manager = new CredentialsManager(context);
        if (!manager.hasCredential()) {
            throw new IllegalStateException("No credential stored");
        }
        byte[] id = Utils.HexToBytes(manager.getId());
        Mac mac = Mac.getInstance("HmacSHA256");
        mac.init(new SecretKeySpec(Utils.HexToBytes(manager.getSecret()), "HmacSHA256"));
        byte[] result = Arrays.copyOf(id, id.length + MAC_LENGTH);
        System.arraycopy(mac.doFinal(key), 0, result, id.length, MAC_LENGTH);
        return result;
    }
}
