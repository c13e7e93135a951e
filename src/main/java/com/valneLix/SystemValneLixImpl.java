/*
 * Bridges calls from the JS side to the floating-card service. It reports whether overlays may be
 * drawn, opens the overlay permission settings, and starts or stops ValneLixService with intents.
 * A show call first binds its callback to a fresh id in ValneLixCallbackHolder. It then passes
 * that id and the options JSON to the service, which reports back through the holder under the
 * same id. Errors found before the service runs go straight to that callback, and hide empties the
 * holder after asking the service to close.
 */
package com.valneLix;

import android.app.Activity;
import android.content.Intent;
import android.os.Build;

import com.alibaba.fastjson.JSONObject;

import io.dcloud.feature.uniapp.bridge.UniJSCallback;

public class SystemValneLixImpl {

    public SystemValneLixImpl() {
    }

    public SystemValneLixImpl(int i) {
    }

    public void hasOverlayPermission(Activity activity, UniJSCallback callback) {
        JSONObject ret = new JSONObject();
        ret.put("granted", OverlayPermissionUtil.canDrawOverlays(activity));
        if (callback != null) callback.invoke(ret);
    }

    public void openOverlaySettings(Activity activity) {
        OverlayPermissionUtil.openOverlaySettings(activity);
    }

    public void show(Activity activity, JSONObject param, UniJSCallback callback) {
        if (activity == null) return;

        // Binding comes before the permission check so that the error below can reach this
        // callback. Binding also replaces any earlier show's callback, whose later results are
        // dropped as stale.
        long id = ValneLixCallbackHolder.bind(callback);

        if (!OverlayPermissionUtil.canDrawOverlays(activity)) {
            ValneLixCallbackHolder.dispatchError(id, "no_overlay_permission");
            return;
        }

        try {
            Intent intent = new Intent(activity, ValneLixService.class);
            intent.setAction(ValneLixService.ACTION_SHOW);
            // A null param is sent as "{}", so the service always has an object to parse.
            intent.putExtra(ValneLixService.EXTRA_OPTIONS_JSON, param == null ? "{}" : param.toJSONString());
            intent.putExtra(ValneLixService.EXTRA_CALLBACK_ID, id);
            // From Android O a service started this way must call startForeground itself, which
            // the service does at the start of every show.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                activity.startForegroundService(intent);
            } else {
                activity.startService(intent);
            }
        } catch (Throwable e) {
            // A refused start is reported as start_service_failed under the id just bound.
            ValneLixCallbackHolder.dispatchError(id, "start_service_failed");
        }
    }

    public void hide(Activity activity) {
        if (activity == null) return;

        Intent intent = new Intent(activity, ValneLixService.class);
        intent.setAction(ValneLixService.ACTION_HIDE);
        // If the service was not running, this creates it only for handleStartCommand to close it
        // right away.
        activity.startService(intent);

        // After this, currentId is 0, so a dispatch under any earlier id no longer matches and is
        // dropped.
        ValneLixCallbackHolder.clear();
    }
}
