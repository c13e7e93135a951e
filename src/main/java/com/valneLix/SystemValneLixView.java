/*
 * Builds a floating card view from a JSON config and wires its buttons, copy actions and collapse
 * arrow. build unwraps an optional "data" object and merges its style through ValneLixDefaults. It
 * then lays out a card whose drag area holds an optional title row and a collapsible section. That
 * section contains a hint line, label/value rows with optional dividers, and a button bar. The
 * static helpers resolve colors, text sizes and dp sizes from an item or button key first, then
 * the style object, then a hard-coded default. Button clicks go to a caller-supplied listener; the
 * views tagged here are not read back anywhere in this class.
 */
package com.valneLix;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.Locale;

// 系统弹窗UI角色：只负责把控制配置变成可视化内容。
// 固定结构：title 来自 data.title，rows 来自 data.rows，buttons 来自 data.buttons，style 来自 data.style 或 payload 顶层 style。
public class SystemValneLixView {

    /**
     * Receives the button's action name plus two flags: autoClose is true unless the button config
     * sets it to false, and bringToFront is false unless set to true.
     */
    public interface ButtonClickListener {
        void onClick(String action, boolean autoClose, boolean bringToFront);
    }

    public static View build(Context ctx, JSONObject dataJson, long callbackId, ButtonClickListener btnClickListener) {
        JSONObject root = dataJson == null ? new JSONObject() : dataJson;
        // When a non-null "data" object exists it replaces root entirely, so any keys beside
        // "data" (including a top-level "style") are not read afterwards.
        if (root.containsKey("data")) {
            JSONObject nested = root.getJSONObject("data");
            if (nested != null) {
                root = nested;
            }
        }
        // Every later style lookup in this class reads this merged object rather than the raw
        // "style" entry.
        JSONObject style = ValneLixDefaults.merge(root.getJSONObject("style"));
        String title = root.getString("title");
        // getBooleanValue yields false for a missing key, so dividers are off unless requested.
        boolean showDivider = root.getBooleanValue("showDivider");
        JSONArray rows = root.getJSONArray("rows");
        if (rows == null) {
            rows = new JSONArray();
        }

        LinearLayout cardLayout = new LinearLayout(ctx);
        cardLayout.setOrientation(LinearLayout.VERTICAL);
        // Style sizes are in dp and converted to pixels; for example the default 16 at density 2.0
        // becomes 32 px.
        int cardPadding = dp(ctx, style, "cardPadding", 16);
        cardLayout.setPadding(cardPadding, cardPadding, cardPadding, cardPadding);

        int cornerRadius = dp(ctx, style, "cardCornerRadius", 16);
        GradientDrawable bgDrawable = new GradientDrawable();
        bgDrawable.setColor(color(style, "cardBgColor", Color.WHITE));
        bgDrawable.setCornerRadius(cornerRadius);
        // dp() treats a configured 0 or negative width as absent and falls back to 1 dp, so the
        // check below only fails when the density rounds 1 dp down to 0 px.
        int borderWidth = dp(ctx, style, "cardBorderWidth", 1);
        if (borderWidth > 0) {
            bgDrawable.setStroke(borderWidth, color(style, "cardBorderColor", Color.parseColor("#EEEEEE")));
        }
        cardLayout.setBackground(bgDrawable);

        // Width is fixed by cardWidth (default 320 dp) while height grows with the content.
        LinearLayout.LayoutParams cardParams = new LinearLayout.LayoutParams(
                dp(ctx, style, "cardWidth", 320),
                ViewGroup.LayoutParams.WRAP_CONTENT
        );
        cardLayout.setLayoutParams(cardParams);

        // =========  整个内容区域设为可拖动区域  =========
        LinearLayout dragArea = new LinearLayout(ctx);
        dragArea.setOrientation(LinearLayout.VERTICAL);
        dragArea.setTag("drag_handle"); // 可拖动标记
        // Making the container clickable lets it receive touch events even in areas where no child
        // consumes them.
        dragArea.setClickable(true);

        // Holds the hint, the rows and, through addButtons, the button bar, so collapsing the card
        // hides the buttons as well.
        LinearLayout collapseArea = new LinearLayout(ctx);
        collapseArea.setOrientation(LinearLayout.VERTICAL);
        collapseArea.setTag("float_collapsible_content");

        boolean collapsible = root.getBooleanValue("collapsible");
        boolean defaultCollapsed = root.getBooleanValue("defaultCollapsed");
        // Both flags are needed to start collapsed; defaultCollapsed on its own has no effect.
        if (collapsible && defaultCollapsed) {
            collapseArea.setVisibility(View.GONE);
        }

        // The collapse arrow is only created inside this block, so a card without a title has no
        // toggle; if it is also collapsible and defaultCollapsed, its content stays hidden as far
        // as this class is concerned.
        if (!TextUtils.isEmpty(title)) {
            LinearLayout titleLayout = new LinearLayout(ctx);
            titleLayout.setOrientation(LinearLayout.VERTICAL);

            LinearLayout titleRow = new LinearLayout(ctx);
            titleRow.setOrientation(LinearLayout.HORIZONTAL);
            titleRow.setGravity(Gravity.CENTER_VERTICAL);

            TextView titleTv = new TextView(ctx);
            titleTv.setText(title);
            titleTv.setTextColor(color(style, "titleColor", Color.BLACK));
            titleTv.setTextSize(TypedValue.COMPLEX_UNIT_SP, size(style, "titleSize", 18));
            if (bool(style, "titleBold", true)) {
                titleTv.setTypeface(Typeface.DEFAULT_BOLD);
            }
            // Zero width with weight 1 lets the title take the remaining space, pushing the arrow
            // and countdown to the right edge.
            LinearLayout.LayoutParams titleParams = new LinearLayout.LayoutParams(
                    0,
                    ViewGroup.LayoutParams.WRAP_CONTENT,
                    1
            );
            titleTv.setLayoutParams(titleParams);
            titleRow.addView(titleTv);

            // 收起按钮：点击时切换展开/收起，动画进行中忽略点击。
            if (collapsible) {
                ImageView collapseIcon = createCollapseArrow(ctx, style, defaultCollapsed);
                collapseIcon.setOnClickListener(v -> {
                    // Alpha below 1 means a fade is still running: expanding starts at alpha 0 and
                    // collapsing resets alpha to 1 only in its end action, so these two checks
                    // together drop every click while alpha is below 1.
                    if (collapseArea.getVisibility() == View.VISIBLE && collapseArea.getAlpha() < 1f) return;
                    if (collapseArea.getVisibility() != View.VISIBLE && collapseArea.getAlpha() < 1f) return;
                    // The target state is the opposite of the current visibility: GONE expands,
                    // VISIBLE collapses.
                    boolean expand = collapseArea.getVisibility() != View.VISIBLE;
                    toggleCollapsibleSafe(collapseArea, collapseIcon, expand);
                });
                titleRow.addView(collapseIcon);
            }

            // 右侧倒计时：是否显示由 data.showCountdown 决定。
            boolean showCountdown = root.getBooleanValue("showCountdown");
            // The countdown end time read here comes from the data JSON. The callbackId parameter
            // of build() is not used for it. The label only appears when the end time is
            // still in the future at build time, and its text is a snapshot that is not refreshed
            // here.
            long endTime = root.getLongValue("countdownEndTime");
            if (showCountdown && endTime > System.currentTimeMillis()) {
                TextView countdownTv = new TextView(ctx);
                countdownTv.setTag("float_countdown");
                // formatRemain renders the remaining time as minutes and seconds at the moment of
                // building.
                countdownTv.setText(formatRemain(endTime));
                countdownTv.setTextColor(color(style, "countdownColor", Color.parseColor("#F03232")));
                countdownTv.setTextSize(TypedValue.COMPLEX_UNIT_SP, size(style, "countdownSize", 14));
                countdownTv.setTypeface(Typeface.DEFAULT_BOLD);
                titleRow.addView(countdownTv);
            }

            LinearLayout.LayoutParams titleRowParams = new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT
            );
            // Rows also use rowGap as their top margin, so with the default of 8 dp the title and
            // the first row are separated by about 16 dp plus the hint line.
            titleRowParams.bottomMargin = dp(ctx, style, "rowGap", 8);
            titleRow.setLayoutParams(titleRowParams);

            titleLayout.addView(titleRow);
            dragArea.addView(titleLayout);
        }

        // The hint shows whenever showDragTip is missing or true; it sits inside the collapsible
        // area, so it hides together with the rows.
        if (!style.containsKey("showDragTip") || style.getBooleanValue("showDragTip")) {
            TextView hintTv = new TextView(ctx);
            String hintText = style.getString("dragTipText");
            hintTv.setText(TextUtils.isEmpty(hintText) ? "Drag to move" : hintText);
            hintTv.setTextSize(TypedValue.COMPLEX_UNIT_SP, 11);
            hintTv.setTextColor(Color.parseColor("#AAAAAA"));
            collapseArea.addView(hintTv);
        }

        for (int i = 0; i < rows.size(); i++) {
            JSONObject item = rows.getJSONObject(i);
            // Null entries are skipped without adding a divider for them.
            if (item == null) {
                continue;
            }
            collapseArea.addView(buildRow(ctx, item, style));
            // A row's own "divider" key overrides the global flag; for example showDivider true
            // with a row {"divider":false} leaves that row without a divider, and the last row can
            // still get one.
            boolean rowDivider = item.containsKey("divider") ? item.getBooleanValue("divider") : showDivider;
            if (rowDivider) {
                collapseArea.addView(buildDivider(ctx, style));
            }
        }

        dragArea.addView(collapseArea);
        cardLayout.addView(dragArea);

        // Buttons are appended after the rows, so the button bar always comes last inside the
        // collapsible area.
        addButtons(ctx, collapseArea, root, style, btnClickListener);

        return cardLayout;
    }

    /**
     * Builds a vertical block with the label above a horizontal line holding the value and an
     * optional copy button; label and value colors and sizes are read from the row first, then
     * from the style.
     */
    public static LinearLayout buildRow(Context ctx, JSONObject item, JSONObject style) {
        String label = item.getString("label");
        String value = item.getString("value");
        boolean copyable = item.getBooleanValue("copy");

        LinearLayout rowLayout = new LinearLayout(ctx);
        rowLayout.setOrientation(LinearLayout.VERTICAL);
        LinearLayout.LayoutParams rowParams = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
        );
        rowParams.topMargin = dp(ctx, style, "rowGap", 8);
        rowLayout.setLayoutParams(rowParams);

        TextView labelTv = new TextView(ctx);
        // A null label still renders the " :" suffix on its own.
        labelTv.setText((label == null ? "" : label) + " :");
        labelTv.setTextColor(color(item, style, "labelColor", Color.parseColor("#888888")));
        labelTv.setTextSize(TypedValue.COMPLEX_UNIT_SP, size(item, style, "labelSize", 13));
        rowLayout.addView(labelTv);

        LinearLayout valueRow = new LinearLayout(ctx);
        valueRow.setOrientation(LinearLayout.HORIZONTAL);
        valueRow.setGravity(Gravity.CENTER_VERTICAL);

        TextView valueTv = new TextView(ctx);
        valueTv.setText(value == null ? "" : value);
        valueTv.setTextColor(color(item, style, "valueColor", Color.BLACK));
        valueTv.setTextSize(TypedValue.COMPLEX_UNIT_SP, size(item, style, "valueSize", 15));
        LinearLayout.LayoutParams vp = new LinearLayout.LayoutParams(
                0,
                ViewGroup.LayoutParams.WRAP_CONTENT,
                1
        );
        valueTv.setLayoutParams(vp);
        valueRow.addView(valueTv);

        // The copy button appears only when "copy" is true and the displayed value is non-empty;
        // its label comes from copyText, then style copyBtnText, then "Copy".
        if (copyable && !TextUtils.isEmpty(value)) {
            Button copyBtn = new Button(ctx);
            String copyText = item.getString("copyText");
            copyBtn.setText(textOr(copyText, textOr(style.getString("copyBtnText"), "Copy")));
            copyBtn.setTextColor(color(style, "copyBtnTextColor", Color.parseColor("#7445D4")));
            copyBtn.setTextSize(TypedValue.COMPLEX_UNIT_SP, size(style, "copyBtnTextSize", 12));
            copyBtn.setAllCaps(false);

            int radius = dp(ctx, style, "copyBtnCornerRadius", 14);
            GradientDrawable copyBg = createStrokeRoundBg(
                    color(style, "copyBtnBgColor", Color.parseColor("#F3EDFF")),
                    color(style, "copyBtnBorderColor", Color.parseColor("#7445D4")),
                    radius,
                    dp(ctx, 1)
            );
            copyBtn.setBackground(copyBg);
            shrinkButton(ctx, copyBtn, style, "copyBtnPaddingH", "copyBtnPaddingV", 8, 2);

            String copyValue = item.getString("copyValue");
            // copyValue lets the clipboard receive different text from what is displayed; when
            // empty the shown value is copied.
            if (TextUtils.isEmpty(copyValue)) {
                copyValue = value;
            }
            // The lambda needs an effectively final variable, so the chosen value is captured
            // here.
            final String safeCopyValue = copyValue;
            copyBtn.setOnClickListener(v -> copyToClipboard(ctx, safeCopyValue));
            valueRow.addView(copyBtn);
        }

        rowLayout.addView(valueRow);
        return rowLayout;
    }

    /**
     * Only the height and color come from the style; the 8 dp top and 4 dp bottom margins are
     * fixed.
     */
    public static View buildDivider(Context ctx, JSONObject style) {
        View dividerView = new View(ctx);
        int height = dp(ctx, style, "dividerHeight", 1);
        dividerView.setBackgroundColor(color(style, "dividerColor", Color.parseColor("#EEEEEE")));
        LinearLayout.LayoutParams dividerParams = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                height
        );
        dividerParams.topMargin = dp(ctx, 8);
        dividerParams.bottomMargin = dp(ctx, 4);
        dividerView.setLayoutParams(dividerParams);
        return dividerView;
    }

    /**
     * The "buttons" array takes priority; when it is missing or empty the legacy
     * showConfirm/showCancel flags are used, and showButtons set to false suppresses either
     * source.
     */
    public static void addButtons(Context ctx, LinearLayout collapseArea, JSONObject root, JSONObject style, ButtonClickListener listener) {
        JSONArray buttons = root.getJSONArray("buttons");
        if (buttons == null || buttons.isEmpty()) {
            buttons = legacyButtons(root);
        }
        if (buttons == null || buttons.isEmpty()) {
            return;
        }
        if (root.containsKey("showButtons") && !root.getBooleanValue("showButtons")) {
            return;
        }

        LinearLayout btnLayout = new LinearLayout(ctx);
        btnLayout.setOrientation(LinearLayout.HORIZONTAL);
        btnLayout.setGravity(Gravity.END);
        LinearLayout.LayoutParams btnLayoutParams = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
        );
        btnLayoutParams.topMargin = dp(ctx, style, "buttonAreaMarginTop", 16);
        btnLayout.setLayoutParams(btnLayoutParams);

        for (int i = 0; i < buttons.size(); i++) {
            JSONObject buttonConfig = buttons.getJSONObject(i);
            if (buttonConfig == null) {
                continue;
            }
            String action = buttonConfig.getString("action");
            if (TextUtils.isEmpty(action)) {
                // The fallback action uses the array index, counting skipped null entries; the
                // third entry becomes "btn2".
                action = "btn" + i;
            }
            String text = textOr(buttonConfig.getString("text"), "OK");
            String type = textOr(buttonConfig.getString("type"), "primary");
            // autoClose defaults to true when the key is absent, while bringToFront defaults to
            // false.
            boolean autoClose = !buttonConfig.containsKey("autoClose") || buttonConfig.getBooleanValue("autoClose");
            boolean bringToFront = buttonConfig.getBooleanValue("bringToFront");

            Button btn = new Button(ctx);
            btn.setText(text);
            btn.setAllCaps(false);
            // Only the type "outline" gets the bordered look; any other value is styled as
            // primary.
            applyButtonStyle(ctx, btn, buttonConfig, style, type);
            shrinkButton(ctx, btn, style, "buttonPaddingH", "buttonPaddingV", 12, 5);

            final String actionCopy = action;
            // With a null listener the button stays clickable but does nothing.
            btn.setOnClickListener(v -> {
                if (listener != null) {
                    listener.onClick(actionCopy, autoClose, bringToFront);
                }
            });

            LinearLayout.LayoutParams p = new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT
            );
            // The gap is keyed on the array index, so when entry 0 is null the first visible
            // button still gets a left margin.
            if (i > 0) {
                p.leftMargin = dp(ctx, style, "buttonGap", 8);
            }
            btn.setLayoutParams(p);
            btnLayout.addView(btn);
        }

        collapseArea.addView(btnLayout);
    }

    /**
     * Per-button keys (cornerRadius, borderColor, textColor, textSize, bgColor) win over style
     * keys prefixed "cancel" for outline buttons and "confirm" for the rest; for example an
     * outline button without bgColor uses style cancelBgColor, else white.
     */
    public static void applyButtonStyle(Context ctx, Button btn, JSONObject buttonConfig, JSONObject style, String type) {
        boolean outline = "outline".equals(type);
        int radius = dp(ctx, buttonConfig, style, "cornerRadius", outline ? "cancelCornerRadius" : "confirmCornerRadius", 20);
        if (outline) {
            int borderColor = color(buttonConfig, style, "borderColor", "cancelBorderColor", Color.parseColor("#7445D4"));
            int textColor = color(buttonConfig, style, "textColor", "cancelTextColor", Color.parseColor("#7445D4"));
            btn.setTextColor(textColor);
            btn.setTextSize(TypedValue.COMPLEX_UNIT_SP, size(buttonConfig, style, "textSize", "cancelTextSize", 14));
            btn.setBackground(createStrokeRoundBg(
                    color(buttonConfig, style, "bgColor", "cancelBgColor", Color.WHITE),
                    borderColor,
                    radius,
                    dp(ctx, 1)
            ));
        } else {
            btn.setTextColor(color(buttonConfig, style, "textColor", "confirmTextColor", Color.WHITE));
            btn.setTextSize(TypedValue.COMPLEX_UNIT_SP, size(buttonConfig, style, "textSize", "confirmTextSize", 14));
            btn.setBackground(createRoundBg(
                    color(buttonConfig, style, "bgColor", "confirmBgColor", Color.parseColor("#7445D4")),
                    radius
            ));
        }
    }

    /**
     * Returns null when neither flag is set; cancel is added before confirm, so with the bar
     * aligned to the end cancel sits to the left of confirm. Neither entry sets autoClose, so both
     * default to closing.
     */
    public static JSONArray legacyButtons(JSONObject dataJson) {
        boolean showConfirm = dataJson.getBooleanValue("showConfirm");
        boolean showCancel = dataJson.getBooleanValue("showCancel");
        if (!showConfirm && !showCancel) {
            return null;
        }
        JSONArray buttons = new JSONArray();
        if (showCancel) {
            JSONObject cancel = new JSONObject();
            cancel.put("action", "cancel");
            cancel.put("text", textOr(dataJson.getString("cancelText"), "Cancel"));
            cancel.put("type", "outline");
            buttons.add(cancel);
        }
        if (showConfirm) {
            JSONObject confirm = new JSONObject();
            confirm.put("action", "confirm");
            confirm.put("text", textOr(dataJson.getString("confirmText"), "OK"));
            confirm.put("type", "primary");
            buttons.add(confirm);
        }
        return buttons;
    }

    /**
     * Button themes impose minimum sizes; clearing both the TextView minimums and the View
     * minimums is needed because they are separate limits, and removing the state list animator
     * drops the themed press elevation.
     */
    public static void shrinkButton(Context ctx, Button btn, JSONObject style, String hKey, String vKey, int defaultH, int defaultV) {
        btn.setMinHeight(0);
        btn.setMinimumHeight(0);
        btn.setMinWidth(0);
        btn.setMinimumWidth(0);
        int h = dp(ctx, style, hKey, defaultH);
        int v = dp(ctx, style, vKey, defaultV);
        btn.setPadding(h, v, h, v);
        btn.setAllCaps(false);
        btn.setStateListAnimator(null);
    }

    public static boolean bool(JSONObject style, String key, boolean def) {
        // A missing key returns the default; a present key is converted by fastjson's boolean
        // rules.
        if (style == null || !style.containsKey(key)) {
            return def;
        }
        return style.getBooleanValue(key);
    }

    /**
     * Accepts anything Color.parseColor understands, such as "#FF0000" or "#80FF0000"; empty or
     * unparseable values fall back to the default instead of throwing.
     */
    public static int color(JSONObject style, String key, int def) {
        if (style == null) {
            return def;
        }
        String value = style.getString(key);
        if (TextUtils.isEmpty(value)) {
            return def;
        }
        try {
            return Color.parseColor(value.trim());
        } catch (Exception e) {
            return def;
        }
    }

    /**
     * An unparseable value in the preferred object falls through to the fallback object under the
     * same key rather than straight to the default.
     */
    public static int color(JSONObject preferred, JSONObject fallback, String key, int def) {
        if (preferred != null) {
            String value = preferred.getString(key);
            if (!TextUtils.isEmpty(value)) {
                try {
                    return Color.parseColor(value.trim());
                } catch (Exception ignored) {
                }
            }
        }
        return color(fallback, key, def);
    }

    /**
     * Same lookup as above, but the button and the style use different key names, such as
     * "textColor" versus "confirmTextColor".
     */
    public static int color(JSONObject buttonConfig, JSONObject style, String buttonKey, String styleKey, int def) {
        if (buttonConfig != null) {
            String value = buttonConfig.getString(buttonKey);
            if (!TextUtils.isEmpty(value)) {
                try {
                    return Color.parseColor(value.trim());
                } catch (Exception ignored) {
                }
            }
        }
        return color(style, styleKey, def);
    }

    public static float size(JSONObject style, String key, float def) {
        if (style == null) {
            return def;
        }
        // getFloatValue gives 0 for a missing key, so absent, zero and negative sizes all take the
        // default.
        float value = style.getFloatValue(key);
        return value > 0 ? value : def;
    }

    public static float size(JSONObject preferred, JSONObject fallback, String key, float def) {
        // A positive value in the preferred object wins; otherwise the fallback object is
        // consulted with the same key.
        if (preferred != null && preferred.getFloatValue(key) > 0) {
            return preferred.getFloatValue(key);
        }
        return size(fallback, key, def);
    }

    public static float size(JSONObject buttonConfig, JSONObject style, String buttonKey, String styleKey, float def) {
        // The button key and the style key differ, as in "textSize" versus "cancelTextSize".
        if (buttonConfig != null && buttonConfig.getFloatValue(buttonKey) > 0) {
            return buttonConfig.getFloatValue(buttonKey);
        }
        return size(style, styleKey, def);
    }

    public static int dp(Context ctx, JSONObject style, String key, int def) {
        float value = style == null ? 0 : style.getFloatValue(key);
        // Fractional config values are truncated before scaling, so 12.7 is treated as 12 dp.
        return dp(ctx, value > 0 ? (int) value : def);
    }

    public static int dp(Context ctx, JSONObject buttonConfig, JSONObject style, String buttonKey, String styleKey, int def) {
        if (buttonConfig != null && buttonConfig.getFloatValue(buttonKey) > 0) {
            return dp(ctx, (int) buttonConfig.getFloatValue(buttonKey));
        }
        return dp(ctx, style, styleKey, def);
    }

    public static int dp(Context ctx, int value) {
        // Adding 0.5 before the cast rounds to the nearest pixel; 12 dp at density 2.75 is 33.0 +
        // 0.5, giving 33 px.
        return (int) (value * ctx.getResources().getDisplayMetrics().density + 0.5f);
    }

    public static String textOr(String value, String def) {
        return TextUtils.isEmpty(value) ? def : value;
    }

    /**
     * Minutes are not wrapped into hours and the milliseconds are truncated; 3,725,400 ms left
     * yields "62:05", and 1,500 ms yields "00:01".
     */
    public static String formatRemain(long endTime) {
        long remain = endTime - System.currentTimeMillis();
        if (remain <= 0) {
            return "Time out";
        }
        long sec = remain / 1000;
        return String.format(Locale.US, "%02d:%02d", sec / 60, sec % 60);
    }

    public static GradientDrawable createRoundBg(int color, int radius) {
        GradientDrawable drawable = new GradientDrawable();
        drawable.setColor(color);
        drawable.setCornerRadius(radius);
        return drawable;
    }

    public static GradientDrawable createStrokeRoundBg(int bgColor, int borderColor, int radius, int borderWidth) {
        GradientDrawable drawable = new GradientDrawable();
        drawable.setColor(bgColor);
        drawable.setStroke(borderWidth, borderColor);
        drawable.setCornerRadius(radius);
        return drawable;
    }

    /**
     * Draws a downward-pointing V into a square bitmap; any failure yields a transparent drawable
     * so the arrow still lays out.
     */
    public static Drawable createChevronDrawable(Context ctx, int color, int size) {
        try {
            int width = dp(ctx, 12);
            int height = dp(ctx, size);
            // The square side is the larger of 12 dp and the requested size; size 18 at density
            // 2.0 gives 24 and 36 px, so a 36 x 36 bitmap.
            int actualSize = Math.max(width, height);

            Bitmap bitmap = Bitmap.createBitmap(actualSize, actualSize, Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(bitmap);

            Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
            paint.setColor(color);
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeWidth(dp(ctx, 2));
            paint.setStrokeCap(Paint.Cap.ROUND);
            paint.setStrokeJoin(Paint.Join.ROUND);

            Path path = new Path();
            float centerX = actualSize * 0.5f;
            float margin = actualSize * 0.28f;
            float topY = actualSize * 0.42f;

            // The stroke runs from 28% across and 42% down to the centre at 62% down, then to the
            // mirror point, forming a chevron that the 180 degree rotation turns upward.
            path.moveTo(margin, topY);
            path.lineTo(centerX, actualSize * 0.62f);
            path.lineTo(actualSize - margin, topY);

            canvas.drawPath(path, paint);
            return new BitmapDrawable(ctx.getResources(), bitmap);
        } catch (Exception e) {
            return new ColorDrawable(Color.TRANSPARENT);
        }
    }

    public static ImageView createCollapseArrow(Context ctx, JSONObject style, boolean collapsed) {
        int iconColor = color(style, "collapseIconColor", Color.parseColor("#999999"));
        // The configured size is truncated to whole dp before drawing.
        int iconSize = (int) size(style, "collapseIconSize", 18);
        Drawable chevron = createChevronDrawable(ctx, iconColor, iconSize);

        ImageView arrow = new ImageView(ctx);
        arrow.setImageDrawable(chevron);
        arrow.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
        arrow.setClickable(true);

        // The 28 dp square gives a larger touch target than the drawn chevron, which CENTER_INSIDE
        // keeps unscaled or shrinks to fit.
        int touchSize = dp(ctx, 28);
        LinearLayout.LayoutParams ap = new LinearLayout.LayoutParams(touchSize, touchSize);
        ap.leftMargin = dp(ctx, 4);
        ap.gravity = Gravity.CENTER_VERTICAL;
        arrow.setLayoutParams(ap);
        arrow.setPadding(dp(ctx, 4), dp(ctx, 4), dp(ctx, 4), dp(ctx, 4));

        // Collapsed cards show the chevron pointing up; expanding rotates it back to 0.
        if (collapsed) {
            arrow.setRotation(180f);
        }
        return arrow;
    }

    /**
     * Expanding makes the area visible at alpha 0 and fades it in over 180 ms; collapsing fades it
     * out and only then sets GONE. If starting the animations throws, the final state is applied
     * immediately.
     */
    public static void toggleCollapsibleSafe(LinearLayout collapseArea, ImageView arrow, boolean expand) {
        try {
            collapseArea.clearAnimation();
            arrow.clearAnimation();
            if (expand) {
                collapseArea.setVisibility(View.VISIBLE);
                // Starting from alpha 0 is what lets the click handler treat the fade-in as in
                // progress until it reaches 1.
                collapseArea.setAlpha(0f);
                collapseArea.animate().alpha(1f).setDuration(180).start();
                arrow.animate().rotation(0f).setDuration(180).start();
            } else {
                collapseArea.animate().alpha(0f).setDuration(180).withEndAction(() -> {
                    try {
                        collapseArea.setVisibility(View.GONE);
                        // Alpha is reset to 1 after hiding so the click handler reads the
                        // collapsed area as idle and accepts the next expand click.
                        collapseArea.setAlpha(1f);
                    } catch (Exception ignored) {
                    }
                }).start();
                arrow.animate().rotation(180f).setDuration(180).start();
            }
        } catch (Exception e) {
            collapseArea.setVisibility(expand ? View.VISIBLE : View.GONE);
            collapseArea.setAlpha(1f);
            arrow.setRotation(expand ? 0f : 180f);
        }
    }

    /**
     * The clip label is "copy"; the toast only shows after a successful set, and any exception is
     * swallowed, so a failure gives no feedback.
     */
    public static void copyToClipboard(Context ctx, String text) {
        try {
            ClipboardManager cm = (ClipboardManager) ctx.getSystemService(Context.CLIPBOARD_SERVICE);
            if (cm != null) {
                ClipData clip = ClipData.newPlainText("copy", text);
                cm.setPrimaryClip(clip);
                Toast.makeText(ctx, "Copied", Toast.LENGTH_SHORT).show();
            }
        } catch (Exception ignored) {
        }
    }
}
