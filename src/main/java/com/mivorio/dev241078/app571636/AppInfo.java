package com.mivorio.dev241078.app571636;

import android.content.Context;

/**
 * The app's name as the screens show it in their share texts.
 */
final class AppInfo {
	private AppInfo() {
	}

	/** The string resource of the app's label in the manifest, or 0 when the label is plain text. */
	static int getAppNameRes(Context context) {
		return context.getApplicationInfo().labelRes;
	}

	/** The text of resId, or the app's label when resId names no string. */
	static String getAppName(Context context, int resId) {
		if (resId > 0) {
			return context.getString(resId);
		}
		return context.getApplicationInfo().loadLabel(context.getPackageManager()).toString();
	}
}
