/*
 * Receives the outcome of PhoneApi's credential request: either a parsed credential or an error
 * message.
 */
package lt.galritec.phone.access;

public interface CreateCredentialListener {
    void onResponseReceived(CreateCredentialResponse response);

    void onError(String error);
}
