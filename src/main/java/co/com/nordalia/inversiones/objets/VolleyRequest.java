/*
 * Sends a Volley request whose parameters Volley encodes as form fields. It turns the raw response
 * bytes into a JSONObject and delivers it to the listener. Undecodable bytes or invalid JSON
 * become a ParseError, which Volley routes to the error listener handed to the superclass.
 */
package co.com.nordalia.inversiones.objets;

import com.android.volley.NetworkResponse;
import com.android.volley.ParseError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.toolbox.HttpHeaderParser;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.UnsupportedEncodingException;
import java.util.Map;

/**
 * Peticion POST al servicio web: envia los parametros como campos de formulario y entrega la
 * respuesta JSON al listener; los errores van al errorListener.
 */
public class VolleyRequest extends Request<JSONObject> {

    private final Map<String, String> params;
    private final Response.Listener<JSONObject> listener;

    public VolleyRequest(int method, String url, Map<String, String> params,
                         Response.Listener<JSONObject> listener, Response.ErrorListener errorListener) {
        super(method, url, errorListener);
        this.params = params;
        this.listener = listener;
    }

    @Override
    protected Map<String, String> getParams() {
        // Volley reads this map when it builds the body, so the map passed to the constructor is
        // used as it is, not a copy.
        return params;
    }

    @Override
    protected Response<JSONObject> parseNetworkResponse(NetworkResponse response) {
        try {
            // The charset comes from the Content-Type header, with UTF-8 when the header names
            // none.
            String json = new String(response.data, HttpHeaderParser.parseCharset(response.headers, "UTF-8"));
            // Cache headers are parsed from the same response so Volley can cache it by its usual
            // rules.
            return Response.success(new JSONObject(json), HttpHeaderParser.parseCacheHeaders(response));
        } catch (UnsupportedEncodingException | JSONException e) {
            return Response.error(new ParseError(e));
        }
    }

    @Override
    protected void deliverResponse(JSONObject response) {
        // Reached only after a successful parse; a null listener would throw here.
        listener.onResponse(response);
    }
}
