/*
 * Posts a credential request, built from a short code, a user name and an identifier, to the phone
 * API and reports the outcome through an optional CreateCredentialListener. The callbacks run
 * asynchronously after createPhoneCredentials returns. A parsed CreateCredentialResponse goes to
 * onResponseReceived; a network error or a parse failure goes to onError with the text "Error".
 */
package lt.galritec.phone.access;

import android.content.Context;
import android.util.Log;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.Volley;

import org.json.JSONObject;

public class PhoneApi {
    private Context _context;
    /**
     * Read when a callback runs, not when the request is sent; while it is null, results are
     * dropped.
     */
    private CreateCredentialListener _createCredentialListener;

    public PhoneApi(Context context)
    {
        _context = context;
    }

    public void createPhoneCredentials(String shortCode, String androidUserName, String identifier) throws Exception {
        // A new queue per call, stopped in both the success and the error callback once its single
        // request finishes.
        final RequestQueue queue = Volley.newRequestQueue(_context);

        CreateCredentialRequest request = new CreateCredentialRequest(shortCode, androidUserName, identifier);
        // Anything thrown while building the JSON reaches the caller, since the method declares
        // Exception, and not the listener.
        JSONObject json = request.getJSON();

        JsonObjectRequest getRequest = new JsonObjectRequest(
                Request.Method.POST,
                Consts.PHONE_API_URL + "/phone-credentials/get",
                json,
                new Response.Listener<JSONObject>() {
                @Override
                    public void onResponse(JSONObject response) {
                        queue.stop();
                        try {
                            CreateCredentialResponse credentialResponse = CreateCredentialResponse.parse(response);
                            if (_createCredentialListener != null) {
                                _createCredentialListener.onResponseReceived(credentialResponse);
                            }
                        }
                        catch (Exception ex) {
                            ex.printStackTrace();

                            if (_createCredentialListener != null) {
                                _createCredentialListener.onError("Error");
                            }

                        }
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        queue.stop();
                        // String.valueOf turns a null message into "null", so logging still works.
                        Log.e(Consts.TAG, String.valueOf(error.getMessage()));

                        if (_createCredentialListener != null) {
                            _createCredentialListener.onError("Error");
                        }
                    }
                }
        );

        // A 20,000 ms timeout, zero retries and no backoff: the request is tried exactly once.
        getRequest.setRetryPolicy(new DefaultRetryPolicy(
                20000,
                0,
                0
        ));
        queue.add(getRequest);
    }

    public void setCreateCredentialListener(CreateCredentialListener listener) {
        _createCredentialListener = listener;
    }
}
