/*
 * Stand-in for the Crashlytics kit, which is not served: crash reporting is an outside service.
 * It reports nothing.
 */
package com.crashlytics.android;

public class Crashlytics {
}
