/*
 * Holds one pending JS callback at a time, keyed by an increasing id, and delivers at most one
 * success or error result to it. bind hands out the id that show passes to the service. dispatch
 * and dispatchError drop any result whose id no longer matches currentId, and after a delivery
 * attempt the matching slot is emptied. Ids start at 1 and 0 marks an empty slot, so a caller
 * holding id 0 never gets a result.
 */
package com.valneLix;

import com.alibaba.fastjson.JSONObject;

import io.dcloud.feature.uniapp.bridge.UniJSCallback;

import java.util.concurrent.atomic.AtomicLong;

public final class ValneLixCallbackHolder {

    public static volatile long currentId = 0L;
    /**
     * getAndIncrement gives concurrent binds distinct ids, starting from 1.
     */
    public static final AtomicLong ID_GEN = new AtomicLong(1L);

    public static volatile UniJSCallback callback = null;

    /**
     * Replaces the earlier callback without notifying it: with id 3 pending, a new bind returns 4,
     * and a later dispatch(3, ...) is dropped.
     */
    public static long bind(UniJSCallback cb) {
        long id = ID_GEN.getAndIncrement();
        currentId = id;
        callback = cb;
        return id;
    }

    public static void clear() {
        currentId = 0L;
        callback = null;
    }

    public static void dispatch(long id, String action) {
        try {
            // A stale id (a newer show replaced this one) drops the result and keeps the newer slot.
            if (id != currentId) {
                return;
            }
            UniJSCallback cb = callback;
            // A matching id with no callback (show was called with null) just empties the slot.
            if (cb == null) {
                clear();
                return;
            }
            JSONObject obj = new JSONObject();
            obj.put("success", true);
            obj.put("action", action);
            // An exception thrown by the callback is swallowed; the finally block still clears the
            // slot.
            cb.invoke(obj);
        } catch (Throwable ignored) {
        } finally {
            // Clears this id's slot, so a second dispatch for the same id finds currentId 0 and is
            // ignored.
            if (id == currentId) clear();
        }
    }

    /**
     * Follows the same id rules as dispatch, but sends success false together with a message such
     * as no_overlay_permission.
     */
    public static void dispatchError(long id, String message) {
        try {
            if (id != currentId) {
                return;
            }
            UniJSCallback cb = callback;
            if (cb == null) {
                clear();
                return;
            }
            JSONObject obj = new JSONObject();
            obj.put("success", false);
            obj.put("message", message);
            cb.invoke(obj);
        } catch (Throwable ignored) {
        } finally {
            if (id == currentId) clear();
        }
    }
}
