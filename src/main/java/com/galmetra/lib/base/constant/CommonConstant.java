/*
 * Debug switch that starts as the build's DEBUG flag and can be reassigned at run time.
 */
package com.galmetra.lib.base.constant;

import com.galmetra.lib.base.BuildConfig;

public final class CommonConstant {
    public static boolean debugMode = BuildConfig.DEBUG;

    public static boolean getDebugMode() {
        return debugMode;
    }
}
