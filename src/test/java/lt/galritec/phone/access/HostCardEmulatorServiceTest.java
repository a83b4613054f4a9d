/*
 * Drives HostCardEmulatorService with raw command APDUs written in hex and compares the hex
 * replies. The happy path selects the application, which also starts StarterService. It then
 * writes an eight-byte reader key and reads back exactly BleAdvertiser.getAdvData for that key
 * followed by 9000.
 */
package lt.galritec.phone.access;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class HostCardEmulatorServiceTest {
    private static final String KEY = "1122334455667788";

    private Application app;
    private HostCardEmulatorService service;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        service = Robolectric.setupService(HostCardEmulatorService.class);
    }

    private String send(String apdu) {
        return Utils.BytesToHex(service.processCommandApdu(Utils.HexToBytes(apdu), null));
    }

    @Test
    public void readerSelectsWritesKeyAndReads() throws Exception {
        TestCredential.store();
        assertEquals("9000", send("00A4040007A000000247100100"));
        assertEquals(StarterService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
        assertEquals("9100", send("00D0000008" + KEY));
        assertEquals(Utils.BytesToHex(BleAdvertiser.getAdvData(app, Utils.HexToBytes(KEY))) + "9000", send("00B000000000"));
    }

    @Test
    public void errorCodes() {
        // No credential is stored here, so the key write still returns 9100 but the read that
        // follows is answered with 6F00.
        assertEquals("6F00", send("00A4040007A000000247100200"));
        assertEquals("6F00", send("00A4040003A0000002"));
        assertEquals("6E00", send("80A4040007A000000247100100"));
        assertEquals("6D00", send("00CA040007A000000247100100"));
        assertEquals("6F00", send("00A40400"));
        assertEquals("9100", send("00D0000008" + KEY));
        assertEquals("6F00", send("00B000000000"));
    }
}
