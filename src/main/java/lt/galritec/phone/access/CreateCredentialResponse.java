/*
 * Holds the credential id and secret returned by the phone API. parse fills both with getString,
 * so it throws JSONException when either key is missing, as with an empty {} body.
 */
package lt.galritec.phone.access;

import org.json.JSONException;
import org.json.JSONObject;

public class CreateCredentialResponse {
    private String _id;
    private String _secret;

    /** Throws when the body holds no credential. */
    public static CreateCredentialResponse parse(JSONObject json) throws JSONException {
        CreateCredentialResponse response = new CreateCredentialResponse();
        response._id = json.getString("id");
        response._secret = json.getString("secret");
        return response;
    }

    public String getId() {
        return _id;
    }

    public String getSecret() {
        return _secret;
    }
}
