// Stand-in for the uni-app runtime's page instance, through which a module reaches the page's Activity.
package io.dcloud.feature.uniapp;

import android.content.Context;

public class AbsSDKInstance {

    private final Context context;

    public AbsSDKInstance(Context context) {
        this.context = context;
    }

    public Context getContext() {
        return context;
    }
}
