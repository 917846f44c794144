/*
 * Builds the launcher screen as three action-bar tabs. Each tab owns a TabListener that creates
 * its fragment on first selection and afterwards only attaches or detaches it, so one instance per
 * fragment class lives in the FragmentManager. That instance is tagged with its class name. The
 * tag lets a fragment restored with the activity be found again instead of being added twice.
 */
package com.belvotia.mpt;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockFragmentActivity;

/**
 * Launcher activity. It shows the Today, Qibla and Calendar fragments as three action-bar tabs,
 * so each fragment's own options menu and activity results reach it.
 */
public class MainActivity extends SherlockFragmentActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		ActionBar bar = getSupportActionBar();
		bar.setNavigationMode(ActionBar.NAVIGATION_MODE_TABS);
		addTab(bar, R.string.tab_today, PrayerTimesFragment.class);
		addTab(bar, R.string.tab_qibla, CompassFragment.class);
		addTab(bar, R.string.tab_calendar, CalendarFragment.class);
	}

	private void addTab(ActionBar bar, int label, Class<? extends Fragment> fragmentClass) {
		// The fragment's class name is both the FragmentManager tag and the name passed to
		// Fragment.instantiate.
		bar.addTab(bar.newTab().setText(label).setTabListener(new TabListener(fragmentClass.getName())));
	}

	/**
	 * Adds its fragment the first time its tab is selected, then attaches and detaches it.
	 */
	private class TabListener implements ActionBar.TabListener {
		private final String fragmentName;
		private Fragment fragment;

		TabListener(String fragmentName) {
			this.fragmentName = fragmentName;
			// A fragment restored with the activity is detached; selecting its tab attaches it.
			fragment = getSupportFragmentManager().findFragmentByTag(fragmentName);
			// Only one tab is selected after creation, so any restored fragment left attached
			// would show on top of the selected tab's fragment.
			if (fragment != null && !fragment.isDetached()) {
				getSupportFragmentManager().beginTransaction().detach(fragment).commit();
			}
		}

		public void onTabSelected(ActionBar.Tab tab, FragmentTransaction ft) {
			if (fragment == null) {
				fragment = Fragment.instantiate(MainActivity.this, fragmentName);
				// The fragment is added under its class-name tag, which is the tag the constructor
				// looks up after a restore.
				ft.add(android.R.id.content, fragment, fragmentName);
			} else {
				ft.attach(fragment);
			}
		}

		public void onTabUnselected(ActionBar.Tab tab, FragmentTransaction ft) {
			if (fragment != null) {
				// Detaching removes the fragment's views but keeps the instance and its state for
				// the next attach. The transaction is the one the action bar commits.
				ft.detach(fragment);
			}
		}

		public void onTabReselected(ActionBar.Tab tab, FragmentTransaction ft) {
		}
	}
}
