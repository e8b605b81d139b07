/*
 * Sends GET requests through the shared Volley queue held by BaseApplication and hands the outcome
 * back in one of two styles: a ResponseCallback with a success flag, or a RequestListener with a
 * RequestType and a numeric error code. Every variant builds a StringRequest whose
 * parseNetworkResponse reads the body as UTF-8. Each one turns off Volley caching and files the
 * request under REQUEST_TAG. When order is true, earlier requests under the same tag are cancelled
 * first, so callers that share a tag only hear about the newest one.
 */
package com.bridatro.live.weather.forecast.widget.network;

import android.content.Context;
import android.util.Log;

import com.android.volley.AuthFailureError;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.NetworkError;
import com.android.volley.NetworkResponse;
import com.android.volley.NoConnectionError;
import com.android.volley.ParseError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.ServerError;
import com.android.volley.TimeoutError;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.HttpHeaderParser;
import com.android.volley.toolbox.StringRequest;
import com.bridatro.live.weather.forecast.widget.utils.WeatherUtils;
import com.utility.DebugLog;
import com.utility.UtilsLib;

public class NetworkRequests {
    /*SEND REQUEST GET <BEGIN>*/
    public void sendGetRequest(final String url, final String REQUEST_TAG, boolean order, final ResponseCallback callback) {

        // On success the body goes through WeatherUtils.decodeResponse and the callback gets true
        // with the decoded text, or an empty string when decoding yields null. On failure it gets
        // false with the VolleyError object itself rather than a message, so the callback must
        // check the flag before casting the second argument.
        Request<String> stringRequest = new StringRequest(Request.Method.GET, url, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                String decodedResponse = WeatherUtils.decodeResponse(response);
                DebugLog.logd("response: " + decodedResponse);

                if (callback != null) {
                    callback.onResult(true, decodedResponse == null ? "" : decodedResponse);
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                DebugLog.loge("TIME: " + UtilsLib.getDateTime(System.currentTimeMillis(), "HH:mm:ss") + "\n" + error);
                if (callback != null) {
                    callback.onResult(false, error);
                }
            }
        }) {
            @Override
            protected Response<String> parseNetworkResponse(NetworkResponse response) {
                String parsed;
                try {
                    // Decodes the raw bytes as UTF-8 regardless of any charset in the response
                    // headers; cache headers are still parsed into the result even though caching
                    // is switched off below.
                    parsed = new String(response.data, "UTF-8");

                    return Response.success(parsed, HttpHeaderParser.parseCacheHeaders(response));
                } catch (Exception e) {
                    return null;
                }

            }
        };
        // A 5 000 ms timeout with zero retries and a zero backoff multiplier: the request is tried
        // exactly once, and a server silent for 5 s ends in a TimeoutError.
        stringRequest.setRetryPolicy(new DefaultRetryPolicy(5 * 1000, 0, 0f));

        // Keeps the response out of Volley's cache, so every call goes to the network.
        stringRequest.setShouldCache(false);

        try {
            // Cancelling by tag before adding means a caller that fires the same tag twice in a
            // row gets only the second answer; Volley does not deliver results for cancelled
            // requests.
            if (order) {
                BaseApplication.getInstance().getRequestQueue().cancelAll(REQUEST_TAG);
            }
            BaseApplication.getInstance().addToRequestQueue(stringRequest, REQUEST_TAG);
        } catch (Exception e) {
        }

        // Logs when the request was queued, not when it completes.
        DebugLog.loge("getResponseFromRequestGet TIME: " + UtilsLib.getDateTime(System.currentTimeMillis(), "HH:mm:ss"));

    }

    public void sendRequest(final String url, final String REQUEST_TAG, boolean order, final RequestListener listener, final RequestType requestType) {

        // Same request setup as sendGetRequest, but results go to a RequestListener tagged with
        // requestType. The success data argument is always an empty string, and the decoded body
        // is passed on even if it is null.
        Request<String> stringRequest = new StringRequest(Request.Method.GET, url, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                String decodedResponse = WeatherUtils.decodeResponse(response);
                DebugLog.logd("response: " + decodedResponse);

                if (listener != null) {
                    listener.onSuccess(requestType, decodedResponse, "");
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Log.e("VolleyError", "" + error.toString());
                if (listener != null) {
                    // Maps Volley error classes to the listener's own codes, always with the
                    // message "Network Error": timeout 408, no connection 201, auth failure 401,
                    // server error 100, other network error 102, parse error 103.
                    // NoConnectionError is a subclass of NetworkError in Volley, so its check must
                    // stay above the NetworkError branch or offline failures would report 102. An
                    // error of any other class matches no branch and the listener is not called.
                    if (error instanceof TimeoutError) {
                        listener.onError(requestType, 408,
                                "Network Error");
                    } else if (error instanceof NoConnectionError) {
                        listener.onError(requestType, 201,
                                "Network Error");
                    } else if (error instanceof AuthFailureError) {
                        listener.onError(requestType, 401,
                                "Network Error");
                    } else if (error instanceof ServerError) {
                        listener.onError(requestType, 100,
                                "Network Error");
                    } else if (error instanceof NetworkError) {
                        listener.onError(requestType, 102,
                                "Network Error");
                    } else if (error instanceof ParseError) {
                        listener.onError(requestType, 103,
                                "Network Error");
                    }
                }
            }
        }) {
            @Override
            protected Response<String> parseNetworkResponse(NetworkResponse response) {
                String parsed;
                try {
                    parsed = new String(response.data, "UTF-8");
                    return Response.success(parsed, HttpHeaderParser.parseCacheHeaders(response));
                } catch (Exception e) {
                    return null;
                }

            }
        };
        stringRequest.setRetryPolicy(new DefaultRetryPolicy(5 * 1000, 0, 0f));

        stringRequest.setShouldCache(false);

        try {
            if (order) {
                BaseApplication.getInstance().getRequestQueue().cancelAll(REQUEST_TAG);
            }
            BaseApplication.getInstance().addToRequestQueue(stringRequest, REQUEST_TAG);
        } catch (Exception e) {
        }

    }

    public void sendRequestWithData(final String url, final String REQUEST_TAG, boolean order, final RequestListener listener, final RequestType requestType, final String data) {

        // Identical to sendRequest except that the caller's data string is handed back unchanged
        // as the third onSuccess argument, so one listener can tell apart several requests of the
        // same type. The error is also logged with a timestamp.
        Request<String> stringRequest = new StringRequest(Request.Method.GET, url, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                DebugLog.logd("response: " + WeatherUtils.decodeResponse(response));

                if (listener != null) {
                    // decodeResponse is called a second time here; the logged and the delivered
                    // strings come from separate calls on the same body.
                    listener.onSuccess(requestType, WeatherUtils.decodeResponse(response), data);
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Log.e("VolleyError", "" + error.toString());
                DebugLog.loge("TIME: " + UtilsLib.getDateTime(System.currentTimeMillis(), "HH:mm:ss") + "\n" + error);
                if (listener != null) {
                    if (error instanceof TimeoutError) {
                        listener.onError(requestType, 408,
                                "Network Error");
                    } else if (error instanceof NoConnectionError) {
                        listener.onError(requestType, 201,
                                "Network Error");
                    } else if (error instanceof AuthFailureError) {
                        listener.onError(requestType, 401,
                                "Network Error");
                    } else if (error instanceof ServerError) {
                        listener.onError(requestType, 100,
                                "Network Error");
                    } else if (error instanceof NetworkError) {
                        listener.onError(requestType, 102,
                                "Network Error");
                    } else if (error instanceof ParseError) {
                        listener.onError(requestType, 103,
                                "Network Error");
                    }
                }
            }
        }) {
            @Override
            protected Response<String> parseNetworkResponse(NetworkResponse response) {
                String parsed;
                try {
                    parsed = new String(response.data, "UTF-8");
                    return Response.success(parsed, HttpHeaderParser.parseCacheHeaders(response));
                } catch (Exception e) {
                    return null;
                }

            }
        };
        stringRequest.setRetryPolicy(new DefaultRetryPolicy(5 * 1000, 0, 0f));

        stringRequest.setShouldCache(false);

        try {

            if (order) {
                BaseApplication.getInstance().getRequestQueue().cancelAll(REQUEST_TAG);
            }
            BaseApplication.getInstance().addToRequestQueue(stringRequest, REQUEST_TAG);

            DebugLog.loge("getResponseFromRequestGet TIME: " + UtilsLib.getDateTime(System.currentTimeMillis(), "HH:mm:ss"));
        } catch (Exception e) {
        }

    }

    public void sendRequestWithContext(Context context, final String url, final String REQUEST_TAG, boolean order, final ResponseCallback callback) {
        // Returns the undecoded body on success and the error's text form (String.valueOf) on
        // failure, so both outcomes reach the callback as strings. No retry policy is set, so
        // Volley's default timeout and retry settings apply instead of the single 5 s attempt used
        // above.
        Request<String> stringRequest = new StringRequest(Request.Method.GET, url, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {

                if (callback != null) {
                    callback.onResult(true, response);
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                if (callback != null) {
                    callback.onResult(false, String.valueOf(error));
                }
            }
        }) {
            @Override
            protected Response<String> parseNetworkResponse(NetworkResponse response) {
                String parsed;
                try {
                    parsed = new String(response.data, "UTF-8");

                    return Response.success(parsed, HttpHeaderParser.parseCacheHeaders(response));
                } catch (Exception e) {
                    return null;
                }

            }
        };
        stringRequest.setShouldCache(false);

        try {
            if (order) {
                BaseApplication.getInstance().getRequestQueue().cancelAll(REQUEST_TAG);
            }
            BaseApplication.getInstance().addToRequestQueue(stringRequest, REQUEST_TAG);
        } catch (Exception e) {
        }
    }
    /*SEND REQUEST GET <END>*/
}
