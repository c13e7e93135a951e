// Stand-in for the uni-app runtime's JS callback type, which the runtime hands to the plug-in.
package io.dcloud.feature.uniapp.bridge;

public interface UniJSCallback {

    void invoke(Object data);
}
