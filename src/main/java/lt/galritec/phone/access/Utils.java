/*
 * Converts between bytes and upper-case hex text, and gives a 200 ms vibration.
 */
package lt.galritec.phone.access;

import android.content.Context;
import android.os.Vibrator;

public class Utils {
    private static final char[] HEX = "0123456789ABCDEF".toCharArray();

    /**
     * Reads two characters per byte: an odd trailing character is dropped, and a non-hex pair
     * throws NumberFormatException. For example, "0AFF" gives {10, -1}.
     */
    public static byte[] HexToBytes(String hex) {
        byte[] result = new byte[hex.length() / 2];
        for (int i = 0; i < result.length; i++) {
            result[i] = (byte) Integer.parseInt(hex.substring(i * 2, i * 2 + 2), 16);
        }
        return result;
    }

    /** Upper case, two characters a byte. */
    public static String BytesToHex(byte[] bytes) {
        char[] result = new char[bytes.length * 2];
        for (int i = 0; i < bytes.length; i++) {
            // Masking after the shift drops the sign bits, so byte -1 gives index 15 for both
            // nibbles and is written as "FF".
            result[i * 2] = HEX[(bytes[i] >> 4) & 0x0F];
            result[i * 2 + 1] = HEX[bytes[i] & 0x0F];
        }
        return new String(result);
    }

    public static void vibrate(Context context) {
        Vibrator vibrator = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
        vibrator.vibrate(200);
    }
}
