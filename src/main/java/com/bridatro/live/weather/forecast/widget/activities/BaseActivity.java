/*
 * Base screen that records the most recently created or resumed instance in a static field, hides
 * the soft keyboard when a touch ends outside the focused text field, and passes activity results
 * on to each attached fragment. The back key goes through finishActivity, where a flag lets finish
 * run only once until onStop clears it. The request and Volley error callbacks are empty so that
 * subclasses override only the ones they need.
 */
package com.bridatro.live.weather.forecast.widget.activities;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.bridatro.live.weather.forecast.widget.network.RequestListener;
import com.bridatro.live.weather.forecast.widget.network.RequestType;

public class BaseActivity extends AppCompatActivity implements RequestListener, Response.ErrorListener {
    /**
     * Set in both onCreate and onResume, so it points at the last screen to be created or brought
     * to the front.
     */
    private static BaseActivity currentActivity;
    /**
     * Set by finishActivity and cleared in onStop, so a repeated back press before the screen
     * stops does not call finish again.
     */
    private boolean finishing = false;

    public static BaseActivity getCurrentActivity() {
        return currentActivity;
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
            // Focus is read before the event is dispatched, so the hide check runs only for
            // touches that began while a text field had focus; w is the focus afterwards, and the
            // bounds test uses it.
            View v = getCurrentFocus();
            boolean ret = super.dispatchTouchEvent(ev);
            if (v instanceof EditText) {
                View w = getCurrentFocus();
                int scrcoords[] = new int[2];
                w.getLocationOnScreen(scrcoords);
                // Raw screen coordinates are mapped into w's parent space: raw minus w's screen
                // position gives the offset inside w, and adding left or top shifts it to parent
                // space. For example, raw x 50, screen x 100 and left 20 give -30, which is left
                // of 20 and so outside.
                float x = ev.getRawX() + w.getLeft() - scrcoords[0];
                float y = ev.getRawY() + w.getTop() - scrcoords[1];
                // Hide the keyboard when a touch ends outside the focused text field
                if (ev.getAction() == MotionEvent.ACTION_UP
                        && (x < w.getLeft() || x >= w.getRight()
                        || y < w.getTop() || y > w.getBottom())) {
                    // Any failure while hiding the keyboard is ignored, and the touch result is
                    // still returned.
                    try {
                        InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
                        imm.hideSoftInputFromWindow(getWindow().getCurrentFocus()
                                .getWindowToken(), 0);
                    } catch (Exception e) {
                    }
                }
            }
            return ret;

    }

    /**
     * Whether a back press was handled by the screen itself; the base handles none.
     */
    public boolean handleBackPressed() {
        return false;
    }

    /**
     * Synchronized together with the flag, so only the first call between stops reaches finish;
     * later calls return at once.
     */
    protected synchronized void finishActivity() {
        if (finishing)
            return;
        finishing = true;

        super.finish();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        try {
            // Forwards the result to each non-null fragment; an exception here is swallowed so
            // that super still runs.
            for (Fragment fragment : getSupportFragmentManager().getFragments()) {
                if (fragment != null) {
                    fragment.onActivityResult(requestCode, resultCode, data);
                }
            }

        } catch (Exception e) {
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Passing null instead of the saved bundle means the framework does not restore saved
        // fragment state on re-creation.
        super.onCreate(null);
        currentActivity = this;
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (KeyEvent.KEYCODE_BACK != keyCode)
            return super.onKeyDown(keyCode, event);
        // The back key is routed through finishActivity, which subclasses may override, and false
        // is returned after it.
        finishActivity();
        return false;
    }

    @Override
    protected void onResume() {
        super.onResume();
        currentActivity = this;
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Clearing the flag lets finishActivity work again if the screen comes back after
        // stopping.
        finishing = false;
    }

    @Override
    public void onErrorResponse(VolleyError volleyError) {
    }

    public Context getContext() {
        return this;
    }

    @Override
    public void onError(RequestType requestType, int httpCode, String error) {
    }

    @Override
    public void onSuccess(RequestType requestType, String responseText, String placeName) {

    }
}
