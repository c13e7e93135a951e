/*
 * Checks the rules the jobs rely on without a running service: ValneLixCallbackHolder's one-answer
 * rule, ValneLixDefaults' style merge, and how SystemValneLixView.build turns options into views.
 * The build helper passes 0 and a listener that records each button's action, autoClose and
 * bringToFront as one string in actions, so presses can be compared in order. The texts helper
 * collects the text of every view of a kind, whether shown or not.
 */
package com.valneLix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

/** The rules the jobs rest on: the callback holder, the style merge and the options of the card. */
@RunWith(RobolectricTestRunner.class)
public class ValneLixRulesTest {

    private final Context context = RuntimeEnvironment.getApplication();
    private final List<String> actions = new ArrayList<>();

    private View build(String options) {
        return SystemValneLixView.build(context, JSON.parseObject(options), 0L,
                (action, autoClose, bringToFront) -> actions.add(action + " " + autoClose + " " + bringToFront));
    }

    private static List<String> texts(View root, Class<? extends TextView> kind) {
        List<String> out = new ArrayList<>();
        for (TextView v : CardViews.of(root, kind)) out.add(v.getText().toString());
        return out;
    }

    @Test
    public void callbackHolderGivesOneResultPerIdAndDropsAStaleOne() {
        List<Object> first = new ArrayList<>();
        List<Object> second = new ArrayList<>();
        // The first dispatch for an id reaches the callback as {success:true, action}, and later
        // dispatch or dispatchError calls for that id are dropped.
        long id = ValneLixCallbackHolder.bind(first::add);
        ValneLixCallbackHolder.dispatch(id, "ok");
        ValneLixCallbackHolder.dispatch(id, "ok");
        ValneLixCallbackHolder.dispatchError(id, "late");
        assertEquals("[{\"success\":true,\"action\":\"ok\"}]", first.toString());

        // Binding again replaces the held callback, so the older id goes stale and its dispatches
        // are ignored. Once the current id answers, the holder's callback is null.
        long stale = ValneLixCallbackHolder.bind(first::add);
        long current = ValneLixCallbackHolder.bind(second::add);
        ValneLixCallbackHolder.dispatch(stale, "old");
        ValneLixCallbackHolder.dispatchError(stale, "old");
        ValneLixCallbackHolder.dispatch(current, "new");
        assertEquals(1, first.size());
        assertEquals("[{\"success\":true,\"action\":\"new\"}]", second.toString());
        assertNull(ValneLixCallbackHolder.callback);
    }

    @Test
    public void styleMergeKeepsDefaultsAndLetsUserKeysWin() {
        assertEquals(ValneLixDefaults.style(), ValneLixDefaults.merge(null));
        // User keys win even with a null value: titleColor stays present as null instead of
        // falling back, while omitted keys such as cardBgColor keep their defaults.
        JSONObject merged = ValneLixDefaults.merge(JSON.parseObject("{\"cardWidth\":240,\"titleColor\":null}"));
        assertEquals(240, merged.getIntValue("cardWidth"));
        assertTrue(merged.containsKey("titleColor"));
        assertNull(merged.get("titleColor"));
        assertEquals("#FFFFFF", merged.getString("cardBgColor"));
    }

    @Test
    public void dataWrapperReplacesTheTopLevel() {
        // An object under data replaces the top level, so its title and style are used and "Outer"
        // is ignored.
        View card = build("{title:'Outer', data:{title:'Inner', style:{titleColor:'#00FF00'}, showConfirm:true}}");
        assertEquals(List.of("Inner", "Drag to move", "OK"), texts(card, TextView.class));
        assertEquals(Color.GREEN, CardViews.of(card, TextView.class).get(0).getCurrentTextColor());

        // data:null is not an object, so the top-level options apply.
        assertEquals(List.of("Outer", "Drag to move"), texts(build("{title:'Outer', data:null}"), TextView.class));
    }

    @Test
    public void buttonsComeFromTheArrayOrTheLegacyFlags() {
        // An empty buttons array falls back to the showConfirm and showCancel flags. Cancel comes
        // before OK, and cancelText renames it.
        View legacy = build("{buttons:[], showConfirm:true, showCancel:true, cancelText:'No'}");
        assertEquals(List.of("No", "OK"), texts(legacy, Button.class));
        for (View v : CardViews.of(legacy, Button.class)) v.performClick();

        for (View v : CardViews.of(build("{buttons:[{text:'Go'}, {text:'Stay', autoClose:false}]}"), Button.class)) v.performClick();
        // The legacy buttons report cancel and confirm, and array buttons without an action get
        // btn plus their index. autoClose defaults to true and bringToFront to false.
        assertEquals(List.of("cancel true false", "confirm true false", "btn0 true false", "btn1 false false"), actions);

        // showButtons:false removes every button, legacy and array alike.
        assertTrue(texts(build("{showButtons:false, showConfirm:true, buttons:[{text:'Go'}]}"), Button.class).isEmpty());
    }

    @Test
    public void rowsFollowTheirOwnDividerAndCopyKeys() {
        // Row a has divider:false, so nothing follows it even with showDivider on. Row b has an
        // empty value and gets no Copy button, so only row c's Copy button is left.
        ViewGroup content = build("{showDivider:true, style:{showDragTip:false}, rows:["
                + "{label:'a', value:'1', divider:false}, {label:'b', value:'', copy:true}, {label:'c', value:'3', copy:true}]}")
                .findViewWithTag("float_collapsible_content");
        List<String> kinds = new ArrayList<>();
        for (int i = 0; i < content.getChildCount(); i++) {
            kinds.add(content.getChildAt(i) instanceof ViewGroup ? "row" : "divider");
        }
        assertEquals(List.of("row", "row", "divider", "row", "divider"), kinds);
        assertEquals(List.of("Copy"), texts(content, Button.class));

        // dragTipText replaces the tip's text, and with no title, rows or buttons it is the only
        // text.
        View tipped = build("{style:{dragTipText:'Hold here'}}");
        assertEquals(List.of("Hold here"), texts(tipped, TextView.class));
    }
}
