/*
 * Exposes four JS methods to the uni-app runtime, each marked to run on the UI thread. Every call
 * goes straight to one SystemValneLixImpl together with the page's Activity, which comes from
 * mUniSDKInstance, so the runtime must set that field before any call.
 */
package com.valneLix;

import android.app.Activity;

import com.alibaba.fastjson.JSONObject;

import io.dcloud.feature.uniapp.annotation.UniJSMethod;
import io.dcloud.feature.uniapp.bridge.UniJSCallback;
import io.dcloud.feature.uniapp.common.UniModule;

/**
 * The module the uni-app runtime loads (named in package.json): each JS call goes to
 * SystemValneLixImpl with the page's Activity.
 */
public class SystemValneLixModule extends UniModule {

    /**
     * One impl per module instance, so all calls from a page share it.
     */
    public final SystemValneLixImpl impl = new SystemValneLixImpl();

    @UniJSMethod(uiThread = true)
    public void hasOverlayPermission(UniJSCallback callback) {
        impl.hasOverlayPermission(activity(), callback);
    }

    @UniJSMethod(uiThread = true)
    public void openOverlaySettings() {
        impl.openOverlaySettings(activity());
    }

    @UniJSMethod(uiThread = true)
    public void show(JSONObject options, UniJSCallback callback) {
        impl.show(activity(), options, callback);
    }

    @UniJSMethod(uiThread = true)
    public void hide() {
        impl.hide(activity());
    }

    public final Activity activity() {
        // Throws ClassCastException if the page's context is not an Activity.
        return (Activity) mUniSDKInstance.getContext();
    }
}
