package com.mivorio.dev241078.app571636;

import android.content.Context;
import android.content.res.TypedArray;
import android.support.v7.view.ContextThemeWrapper;
import android.util.TypedValue;

/**
 * Reads theme attributes: the style a theme attribute points at, a context themed with it, and
 * its text colours.
 */
final class ThemeAttributes {
	private ThemeAttributes() {
	}

	/** The resource id the theme attribute attr holds, or 0 when the theme does not set it. */
	static int resolveAttr(Context context, int attr) {
		TypedValue value = new TypedValue();
		if (context.getTheme().resolveAttribute(attr, value, true)) {
			return value.resourceId;
		}
		return 0;
	}

	static Context getThemedContext(Context context, int styleResId) {
		return new ContextThemeWrapper(context, styleResId);
	}

	/** The themed context's android:textColorPrimary. */
	static int getTextColor(Context themed) {
		return readColor(themed, android.R.attr.textColorPrimary, 0);
	}

	/** The themed context's android:textColorSecondary, or fallback when it has none. */
	static int getSecondaryTextColor(Context themed, int fallback) {
		return readColor(themed, android.R.attr.textColorSecondary, fallback);
	}

	private static int readColor(Context themed, int attr, int fallback) {
		TypedArray a = themed.obtainStyledAttributes(new int[]{attr});
		try {
			return a.getColor(0, fallback);
		} finally {
			a.recycle();
		}
	}
}
