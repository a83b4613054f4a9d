/*
 * Holds the short code, device name and device identifier for a credential request, and turns them
 * into a flat JSON object with the keys shortCode, androidUserName and identifier. A null field
 * makes put drop its key from the object.
 */
package lt.galritec.phone.access;

import org.json.JSONException;
import org.json.JSONObject;

public class CreateCredentialRequest {
    private String _shortCode;
    private String _androidUserName;
    private String _identifier;

    public CreateCredentialRequest(String shortCode, String androidUserName, String identifier) {
        _shortCode = shortCode;
        _androidUserName = androidUserName;
        _identifier = identifier;
    }

    public JSONObject getJSON() throws JSONException {
        JSONObject json = new JSONObject();
        json.put("shortCode", _shortCode);
        json.put("androidUserName", _androidUserName);
        json.put("identifier", _identifier);
        return json;
    }
}
