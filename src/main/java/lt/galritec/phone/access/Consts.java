package lt.galritec.phone.access;

public class Consts {
    public static final String TAG = "PhoneAccess";

    /** The phone API; the system property "phone.api.url" points it elsewhere. */
    public static String PHONE_API_URL = System.getProperty("phone.api.url", "http://localhost:8080");

    /** The reader's GATT service, which holds the characteristic the credential is written to. */
    public static final String SERVICE_UUID = "6e7a0001-3c1b-4d2a-9f5e-7a1c2b3d4e5f";

    /** Readers advertise their key as service data under this UUID. */
    public static final String SERVICE_DATA_UUID = "6e7a0002-3c1b-4d2a-9f5e-7a1c2b3d4e5f";
}
