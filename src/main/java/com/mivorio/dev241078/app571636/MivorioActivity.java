package com.mivorio.dev241078.app571636;

import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.TypedValue;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

/**
 * Base of every radio screen: sets the screen's content view and toolbar in onCreate, offers up
 * navigation to a parent screen when one is reachable, reports the toolbar's colours through
 * {@link #onToolbarSwatchReady(int, int)} and asks for the delayed ad through
 * {@link #onDelayedAdLoad()}.
 */
public abstract class MivorioActivity extends AppCompatActivity {
	/** Time after onCreate at which {@link #onDelayedAdLoad()} runs. */
	private static final long DELAYED_AD_MILLIS = 2000;

	private final Handler delayHandler = new Handler();
	private final Runnable delayedAdLoad = new Runnable() {
		@Override
		public void run() {
			onDelayedAdLoad();
		}
	};

	/** Sets the screen's layout; called first in onCreate. */
	protected abstract void setContentView();

	protected abstract boolean isToolbarEnabled();

	protected abstract boolean isDetailActivity();

	protected abstract boolean isParentReachable();

	/** Class names of the screens that may be this one's parent. */
	public abstract String[] getParentClassNamesArray();

	/** True when the status bar takes the toolbar swatch colour. */
	protected abstract boolean getHandleCustomWindowColor();

	protected abstract String getActivityTitleForAnalytics();

	protected abstract String getActivityTypeForAnalytics();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView();
		if (isToolbarEnabled()) {
			Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
			if (toolbar != null) {
				setSupportActionBar(toolbar);
			}
			ActionBar actionBar = getSupportActionBar();
			if (actionBar != null) {
				actionBar.setDisplayHomeAsUpEnabled(isDetailActivity() || isParentReachable());
			}
		}
		delayHandler.postDelayed(delayedAdLoad, DELAYED_AD_MILLIS);
	}

	@Override
	protected void onPostCreate(Bundle savedInstanceState) {
		super.onPostCreate(savedInstanceState);
		// The swatch is the toolbar's background colour; the text colour is left to the screen's
		// toolbar theme (-1).
		int swatchColor = -1;
		TypedValue value = new TypedValue();
		if (isToolbarEnabled() && getTheme().resolveAttribute(R.attr.colorPrimary, value, true)
				&& value.type >= TypedValue.TYPE_FIRST_COLOR_INT && value.type <= TypedValue.TYPE_LAST_COLOR_INT) {
			swatchColor = value.data;
		}
		if (swatchColor != -1 && getHandleCustomWindowColor() && Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			getWindow().setStatusBarColor(swatchColor);
		}
		onToolbarSwatchReady(swatchColor, -1);
	}

	@Override
	protected void onDestroy() {
		delayHandler.removeCallbacks(delayedAdLoad);
		super.onDestroy();
	}

	/**
	 * Called once the toolbar's colours are known; -1 stands for a colour that is not available.
	 */
	protected void onToolbarSwatchReady(int swatchColor, int textColor) {
	}

	/** Called once, a while after onCreate, when the screen may load its ad. */
	public void onDelayedAdLoad() {
	}

	/**
	 * Ends a screen's onCreateOptionsMenu. baseItems asks for the shared menu entries of the base
	 * screen; this app has none, so the flag changes nothing.
	 */
	protected boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean baseItems) {
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == android.R.id.home && isParentReachable()) {
			for (String name : getParentClassNamesArray()) {
				Intent intent = new Intent().setComponent(new ComponentName(this, name))
						.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				if (ParentChecker.isDeclared(this, intent.getComponent())) {
					startActivity(intent);
					finish();
					return true;
				}
			}
		}
		return super.onOptionsItemSelected(item);
	}

	protected void setToolbarTitle(int resId) {
		setTitle(resId);
	}

	/**
	 * Tells whether one of a screen's parent screens (its {@link #getParentClassNamesArray()}) is
	 * an activity of this app that can be opened.
	 */
	public static class ParentChecker {
		/**
		 * style names the caller's screen family ("material"); every family shares the same
		 * parents, so it does not change the answer.
		 */
		public boolean isReachable(MivorioActivity activity, String style) {
			for (String name : activity.getParentClassNamesArray()) {
				if (isDeclared(activity, new ComponentName(activity, name))) {
					return true;
				}
			}
			return false;
		}

		static boolean isDeclared(MivorioActivity activity, ComponentName component) {
			try {
				activity.getPackageManager().getActivityInfo(component, 0);
				return true;
			} catch (PackageManager.NameNotFoundException e) {
				return false;
			}
		}
	}
}
