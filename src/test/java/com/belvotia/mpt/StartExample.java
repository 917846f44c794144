/*
 * The existing note below says what this does. The test only prints what each tab shows and
 * asserts nothing, so it passes whenever the activity starts and every tab can be selected.
 */
package com.belvotia.mpt;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.actionbarsherlock.app.ActionBar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

/**
 * The start example (README): Robolectric stands in for the device. It starts MainActivity from
 * its launcher intent, selects each tab in turn and prints the text that the tab shows. It is not
 * part of the default test run: mvn -q test -Dtest=StartExample
 */
@RunWith(RobolectricTestRunner.class)
public class StartExample {

	@Test
	public void start() {
		Intent launcher = RuntimeEnvironment.getApplication().getPackageManager()
				.getLaunchIntentForPackage("com.belvotia.mpt");
		MainActivity activity = Robolectric.buildActivity(MainActivity.class, launcher).setup().get();
		ActionBar bar = activity.getSupportActionBar();
		for (int i = 0; i < bar.getTabCount(); i++) {
			bar.selectTab(bar.getTabAt(i));
			// Runs the main-thread work queued by the tab switch before the views are read;
			// without it the print could show the previous tab's content.
			ShadowLooper.idleMainLooper();
			System.out.println("== " + bar.getTabAt(i).getText());
			print(activity.findViewById(android.R.id.content));
		}
	}

	/**
	 * Walks the view tree depth first and prints the text of each visible, non-empty TextView in
	 * child order.
	 */
	private static void print(View view) {
		// A view that is invisible or gone is skipped together with all of its children.
		if (view.getVisibility() != View.VISIBLE) {
			return;
		}
		// An empty TextView prints nothing: it is not a ViewGroup, so the else branch does not
		// catch it.
		if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
			System.out.println(((TextView) view).getText());
		} else if (view instanceof ViewGroup) {
			ViewGroup group = (ViewGroup) view;
			for (int i = 0; i < group.getChildCount(); i++) {
				print(group.getChildAt(i));
			}
		}
	}
}
