/*
 * Supplies the built-in card styling and lays caller options over it. style builds a new object on
 * each call, with colours as hex strings, sizes and paddings as plain numbers, and the Copy and
 * drag-tip texts. merge copies those defaults and then the caller's entries, so any key the caller
 * sets wins and every unset key keeps its default.
 */
package com.valneLix;

import com.alibaba.fastjson.JSONObject;

public final class ValneLixDefaults {

    public static JSONObject style() {
        JSONObject d = new JSONObject();

        d.put("cardBgColor", "#FFFFFF");
        d.put("cardCornerRadius", 16);
        d.put("cardPadding", 16);
        d.put("cardWidth", 300);

        d.put("titleColor", "#333333");
        d.put("titleSize", 16);
        d.put("titleBold", true);

        d.put("labelColor", "#888888");
        d.put("labelSize", 12);

        d.put("valueColor", "#111111");
        d.put("valueSize", 14);

        d.put("copyBtnText", "Copy");
        d.put("copyBtnTextColor", "#7445D4");
        d.put("copyBtnBgColor", "#F3EDFF"); 
        d.put("copyBtnBorderColor", "#7445D4");
        d.put("copyBtnCornerRadius", 10);
        d.put("copyBtnTextSize", 11);
        d.put("copyBtnPaddingH", 8);
        d.put("copyBtnPaddingV", 2);

        d.put("confirmTextColor", "#FFFFFF");
        d.put("confirmBgColor", "#7445D4");
        d.put("confirmCornerRadius", 14);
        d.put("confirmTextSize", 12);

        d.put("cancelTextColor", "#7445D4");
        d.put("cancelBgColor", "#FFFFFF");
        d.put("cancelBorderColor", "#7445D4");
        d.put("cancelCornerRadius", 14);
        d.put("cancelTextSize", 12);

        d.put("buttonPaddingH", 12);
        d.put("buttonPaddingV", 5);

        d.put("dragTipText", "Drag to move");
        return d;
    }

    public static JSONObject merge(JSONObject user) {
        JSONObject d = style();
        // A null or empty input returns the defaults as they are.
        if (user == null || user.isEmpty()) return d;

        JSONObject merged = new JSONObject();
        merged.putAll(d);
        // Applied second, so the caller's value wins key by key: {"cardWidth":320} yields every
        // default except cardWidth 320.
        merged.putAll(user);
        return merged;
    }
}
