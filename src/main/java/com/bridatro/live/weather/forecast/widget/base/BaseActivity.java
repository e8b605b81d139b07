/*
 * Base for the app's screens. It manages a loading dialog, hides the soft keyboard after a tap
 * ends outside a focused text field, and forwards activity results to attached fragments. onCreate
 * builds the dialog and registers the activity with ForecastRefresher and WeatherCacheRefresher.
 * onDestroy dismisses the dialogs, drops their references and unregisters from both, so the two
 * methods must stay paired. initView, showLoading and hideLoading are empty hooks here.
 */
package com.bridatro.live.weather.forecast.widget.base;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;

import com.bridatro.live.weather.forecast.widget.utils.WeatherUtils;
import com.bridatro.live.weather.forecast.widget.weather.events.screen.ScreenStateListener;
import com.bridatro.live.weather.forecast.widget.weather.events.unlock.UnlockEventListener;
import com.bridatro.live.weather.forecast.widget.weather.AdPlacements.ForecastRefresher;
import com.bridatro.live.weather.forecast.widget.weather.AdPlacements.WeatherCacheRefresher;

public abstract class BaseActivity extends AppCompatActivity implements BaseView, LoadingView, ScreenStateListener, UnlockEventListener {
    private ProgressDialog progressDialog;
    private Dialog dialog;

    /**
     * Empty hook; BaseFrameLayout calls it when a frame layout is built on this activity.
     */
    public void initView() {

    }

    private void initDialog() {
        this.dialog = WeatherUtils.createLoadingDialog(this);
    }

    @Override
    public void showLoading() {

    }

    @Override
    public void hideLoading() {

    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent motionEvent) {
        View currentFocus = getCurrentFocus();
        // super runs first so the touch still reaches the views, and the keyboard check below
        // never changes the returned result.
        boolean handled = super.dispatchTouchEvent(motionEvent);
        // Focus is read again because dispatch may have moved it, or cleared it.
        if (currentFocus instanceof EditText && getCurrentFocus() != null) {
            View focusedView = getCurrentFocus();
            int[] location = new int[2];
            focusedView.getLocationOnScreen(location);
            // touch position in the focused view's parent coordinates
            float x = motionEvent.getRawX() + focusedView.getLeft() - location[0];
            float y = motionEvent.getRawY() + focusedView.getTop() - location[1];
            // Only on ACTION_UP, so the keyboard is hidden once per gesture, not on every move.
            if (motionEvent.getAction() == MotionEvent.ACTION_UP) {
                // With a view at screen x 100 and getLeft 20, a raw x of 350 maps to 350 + 20 -
                // 100 = 270; if getRight is 220 that is outside, so the keyboard is hidden. The
                // right edge counts as outside and the bottom edge as inside.
                if (x < focusedView.getLeft() || x >= focusedView.getRight() || y < focusedView.getTop() || y > focusedView.getBottom()) {
                    // Any failure in the hide call, such as a null window focus, is ignored and
                    // the touch result is still returned.
                    try {
                        ((InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE)).hideSoftInputFromWindow(getWindow().getCurrentFocus().getWindowToken(), 0);
                    } catch (Exception ignored) {
                    }
                }
            }
        }
        return handled;
    }

    public void dismissDialog() {
        // Dismisses only a dialog that exists and is showing; exceptions from dismiss are ignored.
        if (dialog != null && dialog.isShowing()) {
            try {
                this.dialog.dismiss();
            } catch (Exception ignored) {
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        // Forwards the result to each non-null fragment before the activity handles it.
        for (Fragment fragment : getSupportFragmentManager().getFragments()) {
            if (fragment != null) {
                fragment.onActivityResult(requestCode, resultCode, intent);
            }
        }
        super.onActivityResult(requestCode, resultCode, intent);
    }

    @Override
    protected void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        // The registrations made here are undone in onDestroy.
        initDialog();
        ForecastRefresher.register(this);
        WeatherCacheRefresher.register(this);
    }

    @Override
    protected void onDestroy() {
        // Dialogs are dismissed before their references are cleared, and both refreshers are
        // unregistered before super.onDestroy runs.
        dismissProgressDialog();
        dismissDialog();
        this.dialog = null;
        this.progressDialog = null;
        ForecastRefresher.unregister(this);
        WeatherCacheRefresher.unregister(this);
        super.onDestroy();
    }

    /**
     * Returns the activity itself as its Context.
     */
    public Context getContext() {
        return this;
    }

    public void dismissProgressDialog() {
        // Like dismissDialog it checks existence and visibility first, but it does not catch
        // exceptions from dismiss.
        if (progressDialog != null && progressDialog.isShowing()) {
            this.progressDialog.dismiss();
        }
    }
}
