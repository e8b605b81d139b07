/*
 * Connects RadarActivity's view fields and click handlers to its inflated layout, as the helper
 * that ButterKnife.bind looks up for the activity by its _ViewBinding name. The constructor finds
 * each required view by id, casts it into the target's package-private field, and gives five of
 * them debounced click listeners that call back into the activity. It keeps the target and those
 * five views so that unbind can null every field, detach the listeners and refuse a second call.
 */
package com.bridatro.live.weather.forecast.widget.activities.radar;

import android.view.View;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.bridatro.live.weather.forecast.widget.R;

public class RadarActivity_ViewBinding implements Unbinder {
    /**
     * Null once unbind has run, which is how a repeated unbind is detected.
     */
    private com.bridatro.live.weather.forecast.widget.activities.radar.RadarActivity target;
    /**
     * These clickable views are kept only so unbind can clear their listeners.
     */
    private View backClickView;
    private View dropMenuClickView;
    private View closeClickView;
    private View reloadClickView;
    private View giftClickView;

    public RadarActivity_ViewBinding(com.bridatro.live.weather.forecast.widget.activities.radar.RadarActivity target, View source) {
        this.target = target;
        // The description string names the field and the method, so a missing or wrongly typed
        // view produces a readable error from the lookup.
        View view = Utils.findRequiredView(source, R.id.btn_back_radar, "field 'btnBackRadar' and method 'onBack'");
        target.btnBackRadar = Utils.castView(view, R.id.btn_back_radar, "field 'btnBackRadar'", LinearLayout.class);
        backClickView = view;
        // DebouncingOnClickListener ignores further clicks until it re-enables itself on the main
        // thread, so a quick double tap calls onBack once.
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View p0) {
                target.onBack();
            }
        });
        target.tvAddressRadar = Utils.findRequiredViewAsType(source, R.id.tv_address_radar, "field 'tvAddressRadar'", TextView.class);
        target.tvTypeRadar = Utils.findRequiredViewAsType(source, R.id.tv_type_radar, "field 'tvTypeRadar'", TextView.class);
        // The drop-menu icon and the close icon below both call onShowMenuRadarOverlayType, which
        // toggles the menu, so either icon opens or closes it depending on the current state.
        view = Utils.findRequiredView(source, R.id.iv_drop_menu, "field 'ivDropMenu' and method 'onShowMenuRadarOverlayType'");
        target.ivDropMenu = Utils.castView(view, R.id.iv_drop_menu, "field 'ivDropMenu'", ImageView.class);
        dropMenuClickView = view;
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View p0) {
                target.onShowMenuRadarOverlayType();
            }
        });
        view = Utils.findRequiredView(source, R.id.iv_close_radar, "field 'ivCloseRadar' and method 'onShowMenuRadarOverlayType'");
        target.ivCloseRadar = Utils.castView(view, R.id.iv_close_radar, "field 'ivCloseRadar'", ImageView.class);
        closeClickView = view;
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View p0) {
                target.onShowMenuRadarOverlayType();
            }
        });
        // Views without click handlers are found and cast in one step.
        target.btnDropMenuRadar = Utils.findRequiredViewAsType(source, R.id.btn_drop_menu_radar, "field 'btnDropMenuRadar'", LinearLayout.class);
        target.viewTitleRadar = Utils.findRequiredViewAsType(source, R.id.view_title_radar, "field 'viewTitleRadar'", LinearLayout.class);
        target.webViewRadar = Utils.findRequiredViewAsType(source, R.id.web_view_radar, "field 'webViewRadar'", WebView.class);
        target.progressBar = Utils.findRequiredViewAsType(source, R.id.progressBar, "field 'progressBar'", ProgressBar.class);
        target.tvProgress = Utils.findRequiredViewAsType(source, R.id.tv_progress, "field 'tvProgress'", TextView.class);
        target.rlProgress = Utils.findRequiredViewAsType(source, R.id.rl_progress, "field 'rlProgress'", RelativeLayout.class);
        view = Utils.findRequiredView(source, R.id.btn_radar_reload, "field 'btnRadarReload' and method 'onReload'");
        target.btnRadarReload = Utils.castView(view, R.id.btn_radar_reload, "field 'btnRadarReload'", ImageView.class);
        reloadClickView = view;
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View p0) {
                target.onReload();
            }
        });
        // The gift button still gets a listener, although the activity sets it to GONE in
        // initDialog.
        view = Utils.findRequiredView(source, R.id.btn_radar_gift, "field 'btnRadarGift' and method 'onShowGift'");
        target.btnRadarGift = Utils.castView(view, R.id.btn_radar_gift, "field 'btnRadarGift'", ImageView.class);
        giftClickView = view;
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View p0) {
                target.onShowGift();
            }
        });
        target.frDropMenuRadar = Utils.findRequiredViewAsType(source, R.id.fr_drop_menu_radar, "field 'frDropMenuRadar'", FrameLayout.class);
        target.rlContentRadar = Utils.findRequiredViewAsType(source, R.id.rl_content_radar, "field 'rlContentRadar'", RelativeLayout.class);
        target.llAdsRadar = Utils.findRequiredViewAsType(source, R.id.ll_ads_radar, "field 'llAdsRadar'", LinearLayout.class);
    }

    @Override
    public void unbind() {
        com.bridatro.live.weather.forecast.widget.activities.radar.RadarActivity target = this.target;
        // A second unbind throws instead of silently doing nothing.
        if (target == null) throw new IllegalStateException("Bindings already cleared.");
        // The target is cleared before the fields, so the guard above trips on any later call.
        this.target = null;
        target.btnBackRadar = null;
        target.tvAddressRadar = null;
        target.tvTypeRadar = null;
        target.ivDropMenu = null;
        target.ivCloseRadar = null;
        target.btnDropMenuRadar = null;
        target.viewTitleRadar = null;
        target.webViewRadar = null;
        target.progressBar = null;
        target.tvProgress = null;
        target.rlProgress = null;
        target.btnRadarReload = null;
        target.btnRadarGift = null;
        target.frDropMenuRadar = null;
        target.rlContentRadar = null;
        target.llAdsRadar = null;
        // Listeners are detached so the views no longer hold callbacks into the activity.
        backClickView.setOnClickListener(null);
        backClickView = null;
        dropMenuClickView.setOnClickListener(null);
        dropMenuClickView = null;
        closeClickView.setOnClickListener(null);
        closeClickView = null;
        reloadClickView.setOnClickListener(null);
        reloadClickView = null;
        giftClickView.setOnClickListener(null);
        giftClickView = null;
    }
}
