/*
 * Stand-in for Fabric, which is not served: crash reporting is an outside service, so starting
 * its kits does nothing and sends nothing.
 */
package io.fabric.sdk.android;

import android.content.Context;

public class Fabric {
    public static void with(Context context, Object... kits) {
    }
}
