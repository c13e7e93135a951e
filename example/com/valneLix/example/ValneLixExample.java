/*
 * Runs the plug-in end to end under Robolectric the way a host would. It reads package.json, takes
 * the class name of the first Android plugin entry, creates that module by reflection and gives it
 * a page instance that wraps a test Activity. It then calls the module's JS methods by name
 * through call. A show call only leaves a started-service intent on the Activity's shadow, so the
 * example builds ValneLixService from that intent and idles the main looper. Finally it walks the
 * card's views with printTexts, and every answer prints through the print callback.
 */
package com.valneLix.example;

import static android.os.Looper.getMainLooper;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.valneLix.ValneLixService;

import io.dcloud.feature.uniapp.AbsSDKInstance;
import io.dcloud.feature.uniapp.annotation.UniJSMethod;
import io.dcloud.feature.uniapp.bridge.UniJSCallback;
import io.dcloud.feature.uniapp.common.UniModule;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowSettings;

import java.lang.reflect.Method;
import java.nio.file.Files;
import java.nio.file.Path;

/**
 * The host's part, as the uni-app runtime and a page would do it: load the module that package.json
 * names, call its JS methods by name, and run the service from the intent it recorded.
 */
@RunWith(RobolectricTestRunner.class)
public class ValneLixExample {

    /**
     * Plays the JS callback's part: each result the module reports is printed, so the output shows
     * the answers in call order.
     */
    private final UniJSCallback print = data -> System.out.println("callback: " + data);

    @Test
    public void run() throws Exception {
        Activity page = Robolectric.buildActivity(Activity.class).setup().get();
        // Files.readString with a relative path resolves against the working directory, so the run
        // must start in the folder that holds package.json.
        JSONObject registration = JSON.parseObject(Files.readString(Path.of("package.json")));
        // Only the first entry of _dp_nativeplugin.android.plugins is used, and a missing key
        // breaks the chained lookups.
        String className = registration.getJSONObject("_dp_nativeplugin").getJSONObject("android")
                .getJSONArray("plugins").getJSONObject(0).getString("class");
        UniModule module = (UniModule) Class.forName(className).getDeclaredConstructor().newInstance();
        // The module reaches its Activity only through this field (activity() casts getContext()),
        // so it must be set before the first call.
        module.mUniSDKInstance = new AbsSDKInstance(page);

        // Runs before the permission is granted, so show is expected to answer through the
        // callback instead of starting the service.
        call(module, "hasOverlayPermission", print);
        call(module, "show", JSON.parseObject("{title:'Card'}"), print);

        System.out.println("the user grants the overlay permission in settings");
        // From here on Settings.canDrawOverlays returns true, which is what OverlayPermissionUtil
        // reads on Android 6 and above.
        ShadowSettings.setCanDrawOverlays(true);
        call(module, "show", JSON.parseObject("{title:'Order 1024', rows:["
                + "{label:'Customer', value:'Ann Lee'}, {label:'Code', value:'A-77', copy:true}],"
                + " buttons:[{text:'Later', action:'later', type:'outline'}, {text:'Open app', action:'open', autoClose:false}]}"), print);
        // Robolectric does not run a started service by itself, so it is built from the recorded
        // intent and taken through create and startCommand with start id 1.
        ServiceController<ValneLixService> service =
                Robolectric.buildService(ValneLixService.class, shadowOf(page).getNextStartedService()).create().startCommand(0, 1);
        // Runs work posted to the main thread, so the card's views exist before they are read.
        shadowOf(getMainLooper()).idle();
        System.out.println("card:");
        // printTexts returns the last TextView in layout order whose text is "Open app".
        View pressed = printTexts(service.get().floatRoot, "Open app");

        System.out.println("the user presses Open app");
        pressed.performClick();
        // Idling lets any work the click posted run before hide is called.
        shadowOf(getMainLooper()).idle();

        call(module, "hide");
        // hide also goes out as a service intent, delivered here as start id 2 to the same service
        // instance.
        service.withIntent(shadowOf(page).getNextStartedService()).startCommand(0, 2);
        System.out.println("hidden: " + (service.get().floatRoot == null));
    }

    /** Calls a module's JS method by name, as the runtime does. */
    private static void call(Object module, String name, Object... args) throws Exception {
        // Every public method with this name that carries UniJSMethod is invoked, overloads
        // included, and invoke throws if args do not fit one of them.
        for (Method m : module.getClass().getMethods()) {
            if (m.getName().equals(name) && m.isAnnotationPresent(UniJSMethod.class)) m.invoke(module, args);
        }
    }

    /** Prints each text of the card and returns the view that shows the given one. */
    private static View printTexts(View view, String wanted) {
        // Depth-first walk: a TextView (Buttons included) prints before its children, and a later
        // match overwrites found, so the last match wins.
        View found = null;
        if (view instanceof TextView) {
            System.out.println("  " + ((TextView) view).getText());
            // contentEquals compares characters, so styled text also matches.
            if (wanted.contentEquals(((TextView) view).getText())) found = view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View inChild = printTexts(((ViewGroup) view).getChildAt(i), wanted);
                if (inChild != null) found = inChild;
            }
        }
        return found;
    }
}
