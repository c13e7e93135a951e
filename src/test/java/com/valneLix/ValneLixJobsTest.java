/*
 * Drives each job as a page would: it calls SystemValneLixImpl directly with a Robolectric
 * Activity and records every callback result as a string in results. The show helper grants the
 * overlay permission, calls show, builds ValneLixService from the intent show left on the
 * Activity's shadow, runs create and startCommand, and then idles the main looper. The other
 * helpers find views by text through CardViews, read the views added to the window manager, and
 * idle the looper after each click. setUp clears the static callback holder and makes a fresh
 * Activity for each test.
 */
package com.valneLix;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ClipboardManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.os.SystemClock;
import android.provider.Settings;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;

import io.dcloud.feature.uniapp.bridge.UniJSCallback;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowWindowManagerImpl;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/** Each job as a page runs it: through SystemValneLixImpl, with the service started from the intent it recorded. */
@RunWith(RobolectricTestRunner.class)
public class ValneLixJobsTest {

    private final SystemValneLixImpl impl = new SystemValneLixImpl();
    private final List<String> results = new ArrayList<>();
    /**
     * String.valueOf gives each JSON result its serialised text, such as {"granted":true}, which
     * is what the assertions compare.
     */
    private final UniJSCallback record = data -> results.add(String.valueOf(data));
    private Activity activity;
    private ServiceController<ValneLixService> controller;

    @Before
    public void setUp() {
        // The holder is static, so without this a callback bound in an earlier test could still
        // receive results.
        ValneLixCallbackHolder.clear();
        activity = Robolectric.buildActivity(Activity.class).setup().get();
    }

    /**
     * The controller is kept in a field so that a later command, such as hide, reaches the same
     * service instance.
     */
    private ValneLixService show(String options) {
        ShadowSettings.setCanDrawOverlays(true);
        impl.show(activity, JSON.parseObject(options), record);
        // getNextStartedService takes the next recorded intent off the queue, so a second show in
        // one test reads its own intent.
        controller = Robolectric.buildService(ValneLixService.class, shadowOf(activity).getNextStartedService());
        ValneLixService service = controller.create().startCommand(0, 1).get();
        // Runs work the service posted to the main thread, so the card is attached and laid out
        // before it is read.
        shadowOf(getMainLooper()).idle();
        return service;
    }

    private static List<String> texts(View root) {
        List<String> out = new ArrayList<>();
        // Only shown views count, so text inside a GONE section drops out. That is how the
        // collapse test sees only the title.
        for (TextView v : CardViews.of(root, TextView.class)) if (v.isShown()) out.add(v.getText().toString());
        return out;
    }

    private static View withText(View root, String text) {
        // First match in layout order. A missing text fails the test with a message.
        for (TextView v : CardViews.of(root, TextView.class)) if (text.equals(v.getText().toString())) return v;
        throw new AssertionError("no view shows " + text);
    }

    private static List<View> windows(ValneLixService service) {
        WindowManager wm = (WindowManager) service.getSystemService(Context.WINDOW_SERVICE);
        // The shadow records the views added to the window manager, so membership here means the
        // card is on screen.
        return ((ShadowWindowManagerImpl) Shadow.extract(wm)).getViews();
    }

    private static WindowManager.LayoutParams window(ValneLixService service) {
        // Checks that the card is attached before reading the WindowManager.LayoutParams it was
        // added with.
        assertTrue(windows(service).contains(service.floatRoot));
        return (WindowManager.LayoutParams) service.floatRoot.getLayoutParams();
    }

    private void click(View view) {
        view.performClick();
        shadowOf(getMainLooper()).idle();
    }

    @Test
    public void checksOverlayPermission() {
        impl.hasOverlayPermission(activity, record);
        ShadowSettings.setCanDrawOverlays(true);
        impl.hasOverlayPermission(activity, record);
        // The shadow starts with the permission denied, so the first answer is false and the
        // second, after granting, true.
        assertEquals(List.of("{\"granted\":false}", "{\"granted\":true}"), results);
    }

    @Test
    public void opensOverlaySettingsForThisPackage() {
        impl.openOverlaySettings(activity);
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, started.getAction());
        // The settings screen is aimed at this app through a package: URI.
        assertEquals("package:" + activity.getPackageName(), started.getDataString());
    }

    @Test
    public void showsTheCardInAForegroundService() {
        ValneLixService service = show("{title:'Order', showDivider:true, style:{titleColor:'#FF0000'},"
                + " rows:[{label:'Name', value:'Ann'}, {label:'Code', value:'X1', copy:true}],"
                + " buttons:[{text:'Open', action:'open'}, {text:'Close', action:'close', type:'outline'}]}");

        // A foreground notification means the service entered the foreground before showing the
        // card.
        assertNotNull(shadowOf(service).getLastForegroundNotification());
        assertEquals(WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY, window(service).type);
        // Layout order: title, drag tip, then each row's label with " :" appended and its value, a
        // Copy button after the copy row, and then the buttons.
        assertEquals(List.of("Order", "Drag to move", "Name :", "Ann", "Code :", "X1", "Copy", "Open", "Close"),
                texts(service.floatRoot));
        // titleColor from style wins, while the label keeps #888888 because style sets nothing for
        // it.
        assertEquals(Color.RED, ((TextView) withText(service.floatRoot, "Order")).getCurrentTextColor());
        assertEquals(Color.parseColor("#888888"), ((TextView) withText(service.floatRoot, "Name :")).getCurrentTextColor());
        // Child 0 of the content is the drag tip and child 1 the Name row, so index 2 is the
        // divider that showDivider puts after that row.
        View divider = ((ViewGroup) service.floatRoot.findViewWithTag("float_collapsible_content")).getChildAt(2);
        assertFalse(divider instanceof ViewGroup);
        // Showing alone answers nothing; results stay empty until a button or an error answers.
        assertTrue(results.isEmpty());
    }

    @Test
    public void pressingAButtonAnswersOnce() {
        // Registers a launcher activity for this package, so bringToFront has an activity to
        // start.
        ComponentName main = new ComponentName(activity.getPackageName(), "Main");
        IntentFilter launcher = new IntentFilter(Intent.ACTION_MAIN);
        launcher.addCategory(Intent.CATEGORY_LAUNCHER);
        shadowOf(activity.getPackageManager()).addActivityIfNotPresent(main);
        shadowOf(activity.getPackageManager()).addIntentFilterForActivity(main, launcher);
        ValneLixService service = show("{title:'T', buttons:[{text:'Keep', action:'keep', autoClose:false},"
                + " {text:'Open', action:'open', bringToFront:true}]}");
        View card = service.floatRoot;

        // autoClose:false keeps the card, but the second press adds nothing because each bound
        // callback answers once.
        click(withText(card, "Keep"));
        click(withText(card, "Keep"));
        assertEquals(List.of("{\"success\":true,\"action\":\"keep\"}"), results);
        assertTrue(windows(service).contains(card));

        // Open closes by default. Results stay at one entry, since Keep already used up the
        // callback, while the card is dropped, its window removed and the service stopped.
        click(withText(card, "Open"));
        assertEquals(1, results.size());
        assertNull(service.floatRoot);
        assertFalse(windows(service).contains(card));
        assertTrue(shadowOf(service).isStoppedBySelf());
        // NEW_TASK is needed to start an activity from a Service context, and REORDER_TO_FRONT
        // with SINGLE_TOP brings an existing instance forward instead of making a new one.
        Intent front = shadowOf(service).getNextStartedActivity();
        assertEquals(main, front.getComponent());
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT | Intent.FLAG_ACTIVITY_SINGLE_TOP,
                front.getFlags());
    }

    @Test
    public void copiesARowValue() {
        // copyValue, when given, is what goes to the clipboard instead of the shown value, and
        // copyText renames that row's button.
        ValneLixService service = show("{rows:[{label:'Code', value:'X1', copy:true, copyValue:'full-X1'},"
                + " {label:'Link', value:'y.example', copy:true, copyText:'Copy link'}]}");
        ClipboardManager clipboard = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);

        click(withText(service.floatRoot, "Copy"));
        assertEquals("full-X1", clipboard.getPrimaryClip().getItemAt(0).getText().toString());
        // A "Copied" toast confirms the copy.
        assertEquals("Copied", ShadowToast.getTextOfLatestToast());

        click(withText(service.floatRoot, "Copy link"));
        assertEquals("y.example", clipboard.getPrimaryClip().getItemAt(0).getText().toString());
    }

    @Test
    public void collapsesAndExpandsFromTheTitleArrow() {
        // defaultCollapsed starts with the content hidden, so only the title shows.
        ValneLixService service = show("{title:'T', collapsible:true, defaultCollapsed:true, rows:[{label:'a', value:'1'}],"
                + " showConfirm:true}");
        View content = service.floatRoot.findViewWithTag("float_collapsible_content");
        View arrow = CardViews.of(service.floatRoot, ImageView.class).get(0);
        assertEquals(List.of("T"), texts(service.floatRoot));

        click(arrow);
        // Advances the looper clock 300 ms so delayed work from the toggle finishes before the
        // texts are read.
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(300));
        // Expanded: the drag tip, the row and the OK button from showConfirm all show.
        assertEquals(List.of("T", "Drag to move", "a :", "1", "OK"), texts(service.floatRoot));

        click(arrow);
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(300));
        // A second tap collapses the card again and sets the content GONE.
        assertEquals(View.GONE, content.getVisibility());
    }

    @Test
    public void dragsTheCardInsideTheScreen() {
        ValneLixService service = show("{title:'T', rows:[{label:'a', value:'1'}]}");
        View handle = service.floatRoot.findViewWithTag("drag_handle");
        long t = SystemClock.uptimeMillis();

        // Down at (100,10) then a move to (90,40) shifts the window by the finger delta, −10 and
        // +30, from a start position of x 24 and y 120.
        handle.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 100, 10, 0));
        handle.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_MOVE, 90, 40, 0));
        assertEquals(24 - 10, window(service).x);
        assertEquals(120 + 30, window(service).y);

        // A move far off screen is clamped: x to the screen width minus the card width and y to 0,
        // so the card stays fully visible.
        handle.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_MOVE, 5000, -5000, 0));
        int screenWidth = service.getResources().getDisplayMetrics().widthPixels;
        assertEquals(screenWidth - service.floatRoot.getWidth(), window(service).x);
        assertEquals(0, window(service).y);
    }

    @Test
    public void countsDownThenTimesOutAndCloses() throws InterruptedException {
        // countdownEndTime is an absolute wall-clock time in milliseconds, three seconds ahead.
        long end = System.currentTimeMillis() + 3000;
        ValneLixService service = show("{title:'T', showCountdown:true, autoCloseOnTimeout:true, countdownEndTime:" + end + "}");
        TextView label = service.floatRoot.findViewWithTag("float_countdown");
        View card = service.floatRoot;
        // The label reads mm:ss with the remaining seconds, so by now it may show anything from
        // 00:02 down to 00:00.
        assertTrue(label.getText().toString().matches("00:0[0-2]"));

        // Waits past the end time, then advances the looper one second so the next tick shows
        // "Time out" while the card stays.
        Thread.sleep(Math.max(0, end - System.currentTimeMillis()) + 50);
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals("Time out", label.getText().toString());
        assertTrue(windows(service).contains(card));

        // One more second runs the timeout close: the window goes and the service stops itself.
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertFalse(windows(service).contains(card));
        assertTrue(shadowOf(service).isStoppedBySelf());
    }

    @Test
    public void hideRemovesTheCardAndDropsTheCallback() {
        ValneLixService service = show("{title:'T', showConfirm:true}");
        View card = service.floatRoot;

        // hide goes out as an ACTION_HIDE intent, delivered as a second command to the same
        // service.
        impl.hide(activity);
        Intent hide = shadowOf(activity).getNextStartedService();
        assertEquals(ValneLixService.ACTION_HIDE, hide.getAction());
        controller.withIntent(hide).startCommand(0, 2);

        assertFalse(windows(service).contains(card));
        assertTrue(shadowOf(service).isStoppedBySelf());
        // The held callback is cleared, so the detached card's OK button can no longer answer.
        assertNull(ValneLixCallbackHolder.callback);
        click(withText(card, "OK"));
        assertTrue(results.isEmpty());
    }

    @Test
    public void cardTakesItsWidthFromCardWidth() {
        ValneLixService service = show("{title:'T', rows:[{label:'a', value:'1'}], showConfirm:true, showCancel:true}");
        // Without cardWidth the card is 300 pixels wide, both as laid out and in the window
        // params.
        assertEquals(300, service.floatRoot.getWidth());
        assertEquals(300, window(service).width);

        // A second show builds a new service from its own intent, and cardWidth 200 sets the
        // width.
        service = show("{title:'T', style:{cardWidth:200}}");
        assertEquals(200, service.floatRoot.getWidth());
    }

    @Test
    public void errorsReachTheCallback() {
        // Without the permission, show answers no_overlay_permission and starts no service.
        impl.show(activity, JSON.parseObject("{title:'T'}"), record);
        assertNull(shadowOf(activity).getNextStartedService());

        ShadowSettings.setCanDrawOverlays(true);
        impl.show(activity, JSON.parseObject("{title:'T'}"), record);
        // Revoking the permission between show and service start makes the service check again,
        // report the same error, build no card and stop itself.
        ShadowSettings.setCanDrawOverlays(false);
        ValneLixService revoked = Robolectric.buildService(ValneLixService.class,
                shadowOf(activity).getNextStartedService()).create().startCommand(0, 1).get();
        assertNull(revoked.floatRoot);
        assertTrue(shadowOf(revoked).isStoppedBySelf());

        ShadowSettings.setCanDrawOverlays(true);
        impl.show(activity, JSON.parseObject("{title:'T'}"), record);
        Intent intent = shadowOf(activity).getNextStartedService();
        // Truncated JSON in the options extra makes the service report invalid_options and build
        // no card.
        intent.putExtra(ValneLixService.EXTRA_OPTIONS_JSON, "{title:");
        ValneLixService invalid = Robolectric.buildService(ValneLixService.class, intent).create().startCommand(0, 1).get();
        assertNull(invalid.floatRoot);

        assertEquals(List.of(
                "{\"success\":false,\"message\":\"no_overlay_permission\"}",
                "{\"success\":false,\"message\":\"no_overlay_permission\"}",
                "{\"success\":false,\"message\":\"invalid_options\"}"), results);
    }
}
