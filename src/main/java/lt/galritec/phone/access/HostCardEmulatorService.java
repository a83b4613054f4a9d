/*
 * Answers NFC card-emulation commands from a reader, working on them as hex strings.
 * processCommandApdu starts StarterService, rejects null, short or unsupported commands, and
 * dispatches on the instruction byte to the select, write or read handler. A write stores the
 * command's data in the key field. A later read passes that key to BleAdvertiser.getAdvData and
 * returns the result, so a read depends on a write having stored a key in this service instance.
 */
package lt.galritec.phone.access;

import android.content.Intent;
import android.nfc.cardemulation.HostApduService;
import android.os.Bundle;

public class HostCardEmulatorService extends HostApduService {

    private String TAG = "Host Card Emulator";
    private String STATUS_SUCCESS = "9000";
    private String STATUS_FAILED = "6F00";
    private String CLA_NOT_SUPPORTED = "6E00";
    private String INS_NOT_SUPPORTED = "6D00";
    private String AID = "A0000002471001";
    private String SELECT_INS = "A4";
    private String WRITE_INS = "D0";
    private String READ_INS = "B0"; // Read binary
    private String DEFAULT_CLA = "00";
    /**
     * Counted in hex characters, not bytes: 12 characters is six bytes, which keeps the substring
     * calls below within bounds.
     */
    private int MIN_APDU_LENGTH = 12;
    private String key;


    @Override
    public byte[] processCommandApdu(byte[] commandApdu, Bundle extras) {
        // Runs on every incoming command before any check, so even rejected commands start
        // StarterService.
        startService(new Intent(this, StarterService.class));

        if (commandApdu == null) {
            return Utils.HexToBytes(STATUS_FAILED);
        }

        String hexCommandApdu = Utils.BytesToHex(commandApdu);
        if(hexCommandApdu.length() < MIN_APDU_LENGTH) {
            return Utils.HexToBytes(STATUS_FAILED);
        }

        // Each byte is two hex characters: characters 0–1 are the class byte and 2–3 the
        // instruction byte.
        if (!hexCommandApdu.substring(0, 2).equals(DEFAULT_CLA)) {
            return Utils.HexToBytes(CLA_NOT_SUPPORTED);
        }

        if (!hexCommandApdu.substring(2, 4).equals(SELECT_INS) && !hexCommandApdu.substring(2, 4).equals(WRITE_INS) && !hexCommandApdu.substring(2, 4).equals(READ_INS)) {

            return Utils.HexToBytes(INS_NOT_SUPPORTED);
        }

        if (hexCommandApdu.substring(2, 4).equals(SELECT_INS)) {
            return handleSelect(hexCommandApdu);
        }

        if (hexCommandApdu.substring(2, 4).equals(WRITE_INS)) {
            return handleInsert(hexCommandApdu);
        }

        if (hexCommandApdu.substring(2, 4).equals(READ_INS)) {
            return handleRead(hexCommandApdu);
        }

        return Utils.HexToBytes(INS_NOT_SUPPORTED);
    }

    @Override
    public void onDeactivated(int reason) {

    }


    private byte[] handleSelect(String hexCommandApdu) {
        // Skips the five header bytes (ten characters) and takes up to 14 characters, the length
        // of AID. For a 24-character SELECT with Lc 07, that is exactly the seven data bytes; a
        // longer command is cut at character 24.
        String hexAid = hexCommandApdu.substring(10, Math.min(24, hexCommandApdu.length()));

        if (hexAid.equals(AID)) {
            return Utils.HexToBytes(STATUS_SUCCESS);
        } else {
            return Utils.HexToBytes(STATUS_FAILED);
        }
    }

    private byte[] handleInsert(String hexCommandApdu) {
        // Keeps everything after the five-byte header, including any byte after the data, as the
        // hex key for handleRead; each write replaces the previous key.
        key = hexCommandApdu.substring(10);
        return new byte[] {(byte)0x91, (byte)0x00 };
    }

    private byte[] handleRead(String hexCommandApdu) {
        try {
            byte[] key = Utils.HexToBytes(this.key);
            byte[] data = BleAdvertiser.getAdvData(getApplicationContext(), key);
            // Two trailer bytes follow the data: with 10 data bytes the result has 12, and indices
            // 10 and 11 hold 0x90 and 0x00.
            byte[] result = new byte[data.length + 2];
            for (int i = 0; i < data.length; i++) {
                result[i] = data[i];
            }
            result[result.length - 2] = (byte)0x90;
            result[result.length - 1] = (byte)0x00;
            return result;
        } catch (Exception e) {
            e.printStackTrace();
            return Utils.HexToBytes(STATUS_FAILED);
        }
    }

}
