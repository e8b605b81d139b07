/*
 * Detects the current location by sending a request whose URL is built from a stored API key. If
 * no key is stored, it first fetches one, saves it, and then calls detectLocation again. Each
 * stage posts a 10-second timeout on a Handler. If the stage has not answered by then, the timeout
 * cancels its Volley request by tag and reports -101. A reply removes both timeouts. busy is true
 * while a stage is pending. keyFetchDone and networkDone tell the timeouts whether their stage has
 * already answered. Results go to the RequestListener as onSuccess with the raw text or onError
 * with -101.
 */
package com.bridatro.live.weather.forecast.widget.network;

import android.content.Context;
import android.os.Handler;

import com.bridatro.live.weather.forecast.widget.database.PreferenceHelper;
import com.utility.DebugLog;

public class LocationFetcher {
    /**
     * One 10-second limit is shared by the key stage and the location stage.
     */
    private static int timeoutMs = 10 * 1000;
    private RequestListener callback;
    /**
     * Created in the constructor with no looper given, so it binds to the constructing thread's
     * looper, and the timeouts run there.
     */
    private Handler handler;
    /**
     * Set when the key fetch starts and never cleared. Later calls with an empty stored key
     * therefore skip the key stage and send the location request directly.
     */
    private boolean apiKeyRequested = false;
    private RequestType requestType = RequestType.CURRENT_LOCATION_IP;

    /**
     * These flags are volatile because they are written from network callbacks and from handler
     * runnables.
     */
    private volatile boolean busy = false;
    private volatile boolean keyFetchDone = true;
    private volatile boolean networkDone = true;

    public LocationFetcher(RequestListener cb) {
        callback = cb;
        handler = new Handler();
    }

    public boolean isBusy() {
        return busy;
    }

    public void detectLocation(final Context ctx) {
        if (ctx == null) {
            return;
        }
        String apiKey = PreferenceHelper.getApiKeyFindLocation(ctx);
        // Only the first call with an empty key takes the key stage; that stage ends by calling
        // this method again.
        if (apiKey.isEmpty() && !apiKeyRequested) {
            fetchApiKey(ctx);
            return;
        }

        DebugLog.logd("getAddressFromNetwork");
        // networkDone is cleared before sending, so networkTimeout can tell a pending request from
        // one that has answered.
        networkDone = false;
        busy = true;
        new NetworkRequests().sendRequestWithContext(ctx, WeatherUrls.buildIpFindUrl(apiKey),
                "GET_ADDRESS_FROM_NETWORK", true, new ResponseCallback() {
                    @Override
                    public void onResult(boolean success, Object response) {
                        busy = false;
                        networkDone = true;
                        handler.removeCallbacks(networkTimeout);
                        handler.removeCallbacks(keyTimeout);
                        if (success) {
                            DebugLog.logd("response: " + response);
                            // A reply counts only if it is non-empty and contains "country_code".
                            // For example, a reply of "{}" is reported as error -101.
                            if (response == null || String.valueOf(response).isEmpty() || !String.valueOf(response).contains("country_code")) {
                                if (callback != null) {
                                    callback.onError(requestType, -101, "Detect current location failed.");
                                }
                                return;
                            }
                            // The raw response text is passed through unparsed, with an empty
                            // third argument.
                            callback.onSuccess(requestType, String.valueOf(response), "");
                        } else {
                            if (callback != null) {
                                callback.onError(requestType, -101, "Detect current location failed.");
                            }
                        }
                    }
                });

        try {
            // Clearing both timers before posting leaves only the network-stage timeout live, even
            // if a key-stage timer was still pending.
            handler.removeCallbacks(networkTimeout);
            handler.removeCallbacks(keyTimeout);
            handler.postDelayed(networkTimeout, timeoutMs);
        } catch (Exception ex) {
        }
    }

    private void fetchApiKey(final Context ctx) {
        apiKeyRequested = true;
        // Marks the key stage as pending so keyTimeout acts only if no reply arrives within
        // timeoutMs.
        keyFetchDone = false;
        busy = true;

        new NetworkRequests().sendGetRequest(WeatherUrls.buildIpFindRequestUrl(), "REQUEST_TAG_GET_KEY", true, new ResponseCallback() {
            @Override
            public void onResult(boolean success, Object response) {
                keyFetchDone = true;
                handler.removeCallbacks(networkTimeout);
                handler.removeCallbacks(keyTimeout);
                if (success) {
                    String apiKey = String.valueOf(response);
                    DebugLog.logd("apiKey received");
                    // The response is converted to text, so replies naming a Volley class or
                    // containing "Exception" are treated as failures rather than stored as a key.
                    if (!apiKey.isEmpty() && !apiKey.contains("com.android.volley") && !apiKey.contains("Exception")) {
                        String oldKey = PreferenceHelper.getApiKeyFindLocation(ctx);
                        // The key is written only when it differs from the stored one.
                        if (!apiKey.equals(oldKey)) {
                            PreferenceHelper.saveApiKeyFindLocation(ctx, apiKey);
                        }

                        // The stored key is now non-empty, so this call goes straight to the
                        // location request. busy stays true across the handover.
                        detectLocation(ctx);
                    } else {
                        if (callback != null) {
                            busy = false;
                            callback.onError(requestType, -101, "Detect current location failed.");
                        }
                    }

                } else {
                    busy = false;
                    if (callback != null) {
                        callback.onError(requestType, -101, "Detect current location failed.");
                    }
                }
            }
        });
        try {
            handler.removeCallbacks(networkTimeout);
            handler.removeCallbacks(keyTimeout);
            handler.postDelayed(keyTimeout, timeoutMs);
        } catch (Exception ex) {
        }
    }

    /**
     * Fires timeoutMs after the location request is sent. It acts only while networkDone is false,
     * then cancels every queued request tagged "GET_ADDRESS_FROM_NETWORK" on the shared queue.
     */
    Runnable networkTimeout = new Runnable() {

        @Override
        public void run() {

            if (!networkDone) {
                busy = false;
                DebugLog.loge("Cancel get location from network");
                BaseApplication.getInstance().getRequestQueue().cancelAll("GET_ADDRESS_FROM_NETWORK");
                if (callback != null) {
                    callback.onError(requestType, -101, "Detect current location failed.");
                }
            }
        }
    };

    /**
     * Counterpart for the key stage; it cancels requests tagged "REQUEST_TAG_GET_KEY" if
     * keyFetchDone is still false.
     */
    Runnable keyTimeout = new Runnable() {

        @Override
        public void run() {
            if (!keyFetchDone) {
                busy = false;
                DebugLog.loge("Cancel get API key");
                BaseApplication.getInstance().getRequestQueue().cancelAll("REQUEST_TAG_GET_KEY");
                if (callback != null) {
                    callback.onError(requestType, -101, "Detect current location failed.");
                }
            }
        }
    };
}
