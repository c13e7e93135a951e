// Stand-in for the uni-app runtime's module base class: the runtime creates the module and sets its page instance.
package io.dcloud.feature.uniapp.common;

import io.dcloud.feature.uniapp.AbsSDKInstance;

public abstract class UniModule {

    public AbsSDKInstance mUniSDKInstance;
}
