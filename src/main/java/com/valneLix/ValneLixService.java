/*
 * Runs the floating card as a foreground service. Each start intent either hides the window, or
 * builds a new card from the options JSON, adds it to the WindowManager as an overlay, makes it
 * draggable and may run a countdown on it. A show records the callback id, enters the foreground
 * with a quiet notification, checks overlay permission, parses the options and removes any earlier
 * window before building the new one. Button clicks report through ValneLixCallbackHolder under
 * callbackId, and can bring the app's launch activity forward or close the window. Failures while
 * parsing, building or adding the view go to failSafe. Closing goes through safeStop, which
 * removes the window, drops the notification and stops the service.
 */
package com.valneLix;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ServiceInfo;
import android.graphics.PixelFormat;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.core.app.NotificationCompat;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.util.Locale;

public class ValneLixService extends Service {

    public static final String ACTION_SHOW = "action_show";
    public static final String ACTION_HIDE = "action_hide";

    /**
     * Intent extra keys shared with SystemValneLixImpl.show.
     */
    public static final String EXTRA_OPTIONS_JSON = "extra_options_json";
    public static final String EXTRA_CALLBACK_ID = "extra_callback_id";

    /**
     * Channel for the foreground notification; ensureChannel creates it once.
     */
    public static final String CHANNEL_ID = "float_modal";
    public static final int NOTIFICATION_ID = 10086;
    public static final String TAG = "ValneLixService";

    public WindowManager wm;
    public View floatRoot;

    /**
     * Static, so the countdown state belongs to the class rather than to one instance;
     * startFloatCountdown cancels any running countdown before starting its own.
     */
    public static Runnable countdownRunnable;
    public static long countdownEndTime = 0;
    /**
     * Read from the options on each show; on timeout the countdown closes the window only when
     * this is true.
     */
    public boolean autoCloseOnTimeout = false;

    public WindowManager.LayoutParams floatLp;

    /**
     * Id of the current show's callback, or 0 when there is none. It is set at each show start and
     * read by button clicks and by failSafe.
     */
    public long callbackId;

    @Override
    public void onCreate() {
        super.onCreate();
        // Errors here are swallowed; handleStartCommand fetches wm again if it is still null.
        try {
            wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
            ensureChannel();
        } catch (Throwable ignored) {
        }
    }

    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onDestroy() {
        removeFloat();
        super.onDestroy();
    }

    /**
     * Returns true once startForeground has run. On Android 14 and later it first tries the
     * special-use type and falls back to the untyped call if that throws. handleStartCommand
     * ignores the result.
     */
    public final boolean startForegroundSafely() {
        try {
            Notification notification = buildNotificationSafely();
            if (notification == null) return false;

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
                try {
                    startForeground(
                            NOTIFICATION_ID,
                            notification,
                            ServiceInfo.FOREGROUND_SERVICE_TYPE_SPECIAL_USE
                    );
                    return true;
                } catch (Throwable ignored) {
                    startForeground(NOTIFICATION_ID, notification);
                    return true;
                }
            } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                startForeground(NOTIFICATION_ID, notification);
                return true;
            } else {
                startForeground(NOTIFICATION_ID, notification);
                return true;
            }
        } catch (Throwable e) {
            return false;
        }
    }

    /**
     * Uses the app's icon as the small icon when it has one, else a platform sync icon. Any
     * failure returns null, which makes startForegroundSafely return false.
     */
    public final Notification buildNotificationSafely() {
        try {
            int smallIcon = android.R.drawable.stat_notify_sync;
            try {
                if (getApplicationInfo() != null && getApplicationInfo().icon != 0) {
                    smallIcon = getApplicationInfo().icon;
                }
            } catch (Throwable ignored) {
            }

            return new NotificationCompat.Builder(this, CHANNEL_ID)
                    .setSmallIcon(smallIcon)
                    .setContentTitle("悬浮助手运行中")
                    .setOngoing(true)
                    .setSilent(true)
                    .setPriority(NotificationCompat.PRIORITY_LOW)
                    .build();
        } catch (Throwable e) {
            return null;
        }
    }

    public final void ensureChannel() {
        // Notification channels exist only from Android O.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return;
        try {
            NotificationManager nm = getSystemService(NotificationManager.class);
            if (nm == null) return;
            // An existing channel is kept, so repeated service creation makes no duplicates.
            if (nm.getNotificationChannel(CHANNEL_ID) != null) return;

            NotificationChannel ch = new NotificationChannel(
                    CHANNEL_ID,
                    "悬浮弹窗",
                    NotificationManager.IMPORTANCE_LOW
            );
            nm.createNotificationChannel(ch);
        } catch (Throwable ignored) {
        }
    }

    /**
     * Prefers the stored callbackId and falls back to the intent's extra when none is stored. An
     * id of 0 means there is no caller to tell, but the service stops in every case.
     */
    public final void failSafe(@Nullable Intent intent, String msg) {
        long id = callbackId;
        if (id == 0L && intent != null) {
            id = intent.getLongExtra(EXTRA_CALLBACK_ID, 0L);
        }
        try {
            if (id != 0L) ValneLixCallbackHolder.dispatchError(id, msg);
        } catch (Throwable ignored) {
        } finally {
            safeStop();
        }
    }

    public final void safeStop() {
        removeFloat();
        try {
            // Passing true also removes the foreground notification.
            stopForeground(true);
        } catch (Throwable ignored) {
        }
        try {
            stopSelf();
        } catch (Throwable ignored) {
        }
    }

    @Override
    public int onStartCommand(@Nullable Intent intent, int flags, int startId) {
        // Any unexpected exception is reported as service_start_failed plus the exception's class
        // name, and the service stops instead of crashing.
        try {
            return handleStartCommand(intent);
        } catch (Throwable e) {
            failSafe(intent, "service_start_failed:" + e.getClass().getSimpleName());
            return START_NOT_STICKY;
        }
    }

    public final int handleStartCommand(@Nullable Intent intent) {
        // A sticky restart after the process was killed delivers a null intent, so nothing is
        // shown.
        if (intent == null) return START_NOT_STICKY;

        final String action = intent.getAction();

        if (ACTION_HIDE.equals(action)) {
            // Hide carries no id and sends no result; it only removes the window and stops the
            // service.
            close(null, false);
            return START_NOT_STICKY;
        }

        callbackId = intent.getLongExtra(EXTRA_CALLBACK_ID, 0L);

        // Runs before any check, so a service started with startForegroundService reaches the
        // foreground even on the failure paths that stop it right away.
        startForegroundSafely();

        if (!OverlayPermissionUtil.canDrawOverlays(this)) {
            failSafe(intent, "no_overlay_permission");
            return START_NOT_STICKY;
        }

        JSONObject opt;
        try {
            String optionsJson = intent.getStringExtra(EXTRA_OPTIONS_JSON);
            // A missing extra parses to null and becomes an empty object; malformed JSON throws
            // and is reported as invalid_options.
            opt = JSON.parseObject(optionsJson);
            if (opt == null) opt = new JSONObject();
        } catch (Throwable e) {
            failSafe(intent, "invalid_options");
            return START_NOT_STICKY;
        }

        // Only one card exists at a time: the earlier card and its countdown are removed before
        // the new one is built.
        removeFloat();

        try {
            floatRoot = SystemValneLixView.build(this, opt, callbackId, (act, shouldClose, shouldBringToFront) -> {
                try {

                    // Reads callbackId when clicked rather than at build time, so a later show's id
                    // is the one used.
                    ValneLixCallbackHolder.dispatch(callbackId, act);

                    if (shouldBringToFront) {
                        bringAppToForeground();
                    }

                    if (shouldClose) {
                        close(null, false);
                    }
                } catch (Throwable ignored) {
                    // If the dispatch or the launch throws, the window is still closed.
                    close(null, false);
                }
            });

        } catch (Throwable e) {
            failSafe(intent, "build_view_failed");
            return START_NOT_STICKY;
        }

        try {
            // Fetched again here in case onCreate failed to get the WindowManager.
            if (wm == null) wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);

            floatLp = createLayoutParams();
            // The window takes the card's own width (cardWidth), which addView would otherwise replace.
            floatLp.width = floatRoot.getLayoutParams().width;
            wm.addView(floatRoot, floatLp);

            // Dragging is bound to the view tagged drag_handle when the card has one, and
            // otherwise to the whole card.
            View dragHandle = floatRoot.findViewWithTag("drag_handle");
            enableDrag(dragHandle != null ? dragHandle : floatRoot, floatLp);

        } catch (Throwable e) {
            failSafe(intent, "add_view_failed:" + e.getClass().getSimpleName());
            return START_NOT_STICKY;
        }

        try {
            // Countdown settings come from the nested data object when it is present, else from
            // the top level. Absent flags read as false, and failures here are ignored because the
            // window is already up.
            JSONObject data = opt;
            if (opt != null && opt.containsKey("data")) {
                JSONObject d = opt.getJSONObject("data");
                if (d != null) data = d;
            }

            autoCloseOnTimeout = data.getBooleanValue("autoCloseOnTimeout");

            if (data.getBooleanValue("showCountdown")) {
                long end = data.getLongValue("countdownEndTime");
                startFloatCountdown(floatRoot, end);
            }
        } catch (Throwable ignored) {
        }

        // START_STICKY asks for a restart after a kill; that restart brings the null intent
        // handled at the top.
        return START_STICKY;
    }

    public final void bringAppToForeground() {
        try {

            PackageManager packageManager = getPackageManager();

            // If the package has no launcher activity, nothing is started.
            Intent launchIntent = packageManager.getLaunchIntentForPackage(getPackageName());
            if (launchIntent == null) {
                return;
            }
            // NEW_TASK is needed to start an activity from a service; REORDER_TO_FRONT and
            // SINGLE_TOP bring an existing instance forward instead of stacking a new one.
            launchIntent.addFlags(
                    Intent.FLAG_ACTIVITY_NEW_TASK |
                            Intent.FLAG_ACTIVITY_REORDER_TO_FRONT |
                            Intent.FLAG_ACTIVITY_SINGLE_TOP
            );
            startActivity(launchIntent);

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Sends a result only for a non-null action with invokeCallback true. Every call in this class
     * passes false, so closing by itself reports nothing.
     */
    public final void close(@Nullable String action, boolean invokeCallback) {
        if (invokeCallback && action != null) {
            try {
                ValneLixCallbackHolder.dispatch(callbackId, action);
            } catch (Throwable ignored) {
            }
        }
        safeStop();
    }

    public final int dp(int v) {
        float d = getResources().getDisplayMetrics().density;
        // Rounds to the nearest pixel: at density 1.5, v = 3 gives 4.5 + 0.5 = 5.0, which becomes
        // 5.
        return (int) (v * d + 0.5f);
    }

    public final WindowManager.LayoutParams createLayoutParams() {
        WindowManager.LayoutParams lp = new WindowManager.LayoutParams();
        // TYPE_APPLICATION_OVERLAY is required from Android O; older versions use TYPE_PHONE.
        lp.type = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O ?
                WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY :
                WindowManager.LayoutParams.TYPE_PHONE;

        lp.format = PixelFormat.TRANSLUCENT;
        lp.width = WindowManager.LayoutParams.WRAP_CONTENT;
        lp.height = WindowManager.LayoutParams.WRAP_CONTENT;
        // With TOP|START, x and y are offsets from the top-left corner, which the drag clamp
        // relies on.
        lp.gravity = Gravity.TOP | Gravity.START;
        lp.x = dp(24);
        lp.y = dp(120);

        // NOT_FOCUSABLE leaves key input with the window below, and NOT_TOUCH_MODAL lets touches
        // outside the card pass through to it.
        lp.flags = WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE |
                WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN |
                WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL;

        return lp;
    }

    public final void enableDrag(View dragHandleView, WindowManager.LayoutParams lp) {
        // On down, the listener stores the window origin and the raw touch point. On move, it sets
        // the origin to that stored origin plus the finger's travel in raw screen coordinates,
        // which stay stable while the window itself moves.
        dragHandleView.setOnTouchListener(new View.OnTouchListener() {
            private int downX, downY;
            private float touchX, touchY;

            @Override
            public boolean onTouch(View v, MotionEvent e) {
                switch (e.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        // Returning false here means no move events follow for this gesture.
                        if (lp == null || floatRoot == null) return false;
                        downX = lp.x;
                        downY = lp.y;
                        touchX = e.getRawX();
                        touchY = e.getRawY();
                        return true;

                    case MotionEvent.ACTION_MOVE:
                        int nextX = downX + (int) (e.getRawX() - touchX);
                        int nextY = downY + (int) (e.getRawY() - touchY);

                        if (floatRoot != null) {
                            int w = floatRoot.getWidth();
                            int h = floatRoot.getHeight();
                            // Before the first layout the size can be 0, so the card is measured
                            // unconstrained to get a size for the clamp.
                            if (w <= 0 || h <= 0) {
                                int wSpec = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
                                int hSpec = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
                                floatRoot.measure(wSpec, hSpec);
                                w = floatRoot.getMeasuredWidth();
                                h = floatRoot.getMeasuredHeight();
                            }

                            android.util.DisplayMetrics dm = getResources().getDisplayMetrics();
                            int screenW = dm.widthPixels;
                            int screenH = dm.heightPixels;

                            // With a 1080 px wide screen and a 900 px card, maxX is 180: a drag to
                            // 250 lands at 180, and a drag to -40 lands at 0. A card wider than
                            // the screen is pinned at 0.
                            int maxX = Math.max(0, screenW - w);
                            int maxY = Math.max(0, screenH - h);

                            nextX = Math.max(0, Math.min(nextX, maxX));
                            nextY = Math.max(0, Math.min(nextY, maxY));
                        }

                        lp.x = nextX;
                        lp.y = nextY;
                        try {
                            if (wm != null && floatRoot != null) wm.updateViewLayout(floatRoot, lp);
                        } catch (Throwable ignored) {
                        }
                        return true;

                    case MotionEvent.ACTION_UP:
                    case MotionEvent.ACTION_CANCEL:
                        return true;
                }
                return false;
            }
        });
    }

    /**
     * Updates the card about once a second on the main thread with the mm:ss left until endAt, a
     * wall-clock time in milliseconds. An endAt of 0 or less shows no countdown.
     */
    public final void startFloatCountdown(View root, long endAt) {
        stopFloatCountdown();
        if (root == null || endAt <= 0) return;

        countdownEndTime = endAt;

        countdownHandler = new Handler(Looper.getMainLooper());
        countdownRunnable = new Runnable() {
            @Override
            public void run() {
                // The tagged TextView is looked up on each tick; if the card has none, the
                // countdown stops.
                View v = root.findViewWithTag("float_countdown");
                if (!(v instanceof TextView)) {
                    stopFloatCountdown();
                    return;
                }
                long leftMs = countdownEndTime - System.currentTimeMillis();
                if (leftMs <= 0) {
                    ((TextView) v).setText("Time out");
                    stopFloatCountdown();

                    if (autoCloseOnTimeout) {
                        // The 800 ms delay keeps "Time out" visible before the window closes; a
                        // newer show in that time has its own root and stays.
                        new Handler(Looper.getMainLooper()).postDelayed(() -> {
                            if (root == floatRoot) close(null, false);
                        }, 800);
                    }

                    return;
                }

                // Whole seconds round down: 125,400 ms left shows "02:05". Minutes are not capped
                // at 59, so 3,700 s shows "61:40".
                long totalSec = leftMs / 1000;
                long m = totalSec / 60;
                long s = totalSec % 60;

                ((TextView) v).setText(String.format(Locale.US, "%02d:%02d", m, s));
                // Reposts itself each tick; stopFloatCountdown removes the pending post.
                countdownHandler.postDelayed(this, 1000);
            }
        };
        countdownHandler.post(countdownRunnable);
    }

    public final void stopFloatCountdown() {
        if (countdownHandler != null && countdownRunnable != null) {
            countdownHandler.removeCallbacks(countdownRunnable);
        }
        // Resetting the fields lets the next startFloatCountdown begin from a clean state.
        countdownHandler = null;
        countdownRunnable = null;
        countdownEndTime = 0;
    }

    public static Handler countdownHandler;

    public final void removeFloat() {
        // The countdown stops first so that no tick touches a removed view. A removeView failure
        // is swallowed, and floatRoot is reset either way.
        stopFloatCountdown();

        if (floatRoot != null && wm != null) {
            try {
                wm.removeView(floatRoot);
            } catch (Throwable ignored) {
            }
            floatRoot = null;
        }
    }
}
