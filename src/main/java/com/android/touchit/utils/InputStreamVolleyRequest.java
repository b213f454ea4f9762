/*
 * Returns the response body as a byte array. parseNetworkResponse wraps response.data unchanged,
 * and deliverResponse passes it to the listener. getParams returns the caller's map as the form
 * parameters, which Volley sends as a request body only for methods that carry one, such as POST
 * or PUT.
 */
package com.android.touchit.utils;

import com.android.volley.NetworkResponse;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.toolbox.HttpHeaderParser;

import java.util.Map;

/**
 * A Volley request that delivers the raw bytes of the response body, e.g. a file to keep.
 */
public class InputStreamVolleyRequest extends Request<byte[]> {
    private final Response.Listener<byte[]> listener;
    private final Map<String, String> params;

    public InputStreamVolleyRequest(int method, String url, Response.Listener<byte[]> listener,
                                    Response.ErrorListener errorListener, Map<String, String> params) {
        super(method, url, errorListener);
        // Files are kept by the caller, so Volley's cache would only hold a second copy.
        setShouldCache(false);
        this.listener = listener;
        this.params = params;
    }

    @Override
    protected Map<String, String> getParams() {
        return params;
    }

    @Override
    protected void deliverResponse(byte[] response) {
        listener.onResponse(response);
    }

    @Override
    protected Response<byte[]> parseNetworkResponse(NetworkResponse response) {
        // Cache headers are still parsed for the Response entry, even though caching is turned off
        // for this request.
        return Response.success(response.data, HttpHeaderParser.parseCacheHeaders(response));
    }
}
