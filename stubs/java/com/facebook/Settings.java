/*
 * Stand-in for the Facebook SDK's Settings (the SDK is not served): publishInstallAsync would
 * report the app's install to Facebook's ad/analytics service. There is no such service here, so
 * it does nothing.
 */
package com.facebook;

import android.content.Context;

public class Settings {
	public static void publishInstallAsync(Context context, String applicationId) {
	}
}
