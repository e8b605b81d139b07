/*
 * Application subclass holding a process-wide instance, a lazily created Volley RequestQueue and a
 * static network switch. onCreate records the instance, runs AppSetup.init and re-registers the
 * clock receiver. addToRequestQueue tags each request so it can later be cancelled with cancelAll
 * using the same tag.
 */
package com.bridatro.live.weather.forecast.widget.network;

import android.text.TextUtils;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.Volley;
import com.bridatro.live.weather.forecast.widget.widgets.WidgetStateStore;

import compat.app.AppSetup;
import compat.app.CompatApplication;

public class BaseApplication extends CompatApplication {
    /**
     * Static and false until enableNetwork runs; here it is only read through isNetworkEnabled.
     */
    private static boolean networkEnabled = false;
    private static BaseApplication instance;
    public static final String TAG = BaseApplication.class.getSimpleName();
    private RequestQueue requestQueue;

    public static void disableNetwork() {
        networkEnabled = false;
    }

    public static void enableNetwork() {
        networkEnabled = true;
    }

    public static synchronized BaseApplication getInstance() {
        if (instance == null) {
            instance = new BaseApplication();
        }
        return instance;
    }

    public static boolean isNetworkEnabled() {
        return networkEnabled;
    }

    public RequestQueue getRequestQueue() {
        // Built on first use from the application context, so every caller shares one queue.
        if (requestQueue == null)
            requestQueue = Volley.newRequestQueue(getApplicationContext());

        return requestQueue;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
        AppSetup.init(this);
        // The receiver is unregistered before it is registered to avoid a double registration.
        // Each call has its own try, so a failed unregister still lets registration run.
        try {
            WidgetStateStore.unregisterClockReceiver(this);
        } catch (Exception ignored) {
            ignored.printStackTrace();
        }
        try {
            WidgetStateStore.registerClockReceiver(this);
        } catch (Exception ignored) {
            ignored.printStackTrace();
        }
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
        Runtime.getRuntime().gc();
    }

    @Override
    public void onTerminate() {
        super.onTerminate();
    }

    public <T> void addToRequestQueue(Request<T> req, String tag) {
        // A null or empty tag falls back to the class-name TAG, so every request carries a tag.
        req.setTag(TextUtils.isEmpty(tag) ? TAG : tag);
        getRequestQueue().add(req);
    }
}
