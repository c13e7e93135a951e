package com.valneLix;

import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.List;

/** The views of one kind in a card, in layout order. */
final class CardViews {

    /**
     * Depth-first: a parent comes before its children, and the root itself is included when it is
     * of the kind.
     */
    static <T extends View> List<T> of(View root, Class<T> kind) {
        List<T> out = new ArrayList<>();
        if (kind.isInstance(root)) out.add(kind.cast(root));
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) out.addAll(of(((ViewGroup) root).getChildAt(i), kind));
        }
        return out;
    }
}
