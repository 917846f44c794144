package com.belvotia.mpt;

/**
 * Home-screen widget; its update is the large widget's, since UpdateWidgetService fills every kind.
 */
public class SmallPrayerWidget extends LargePrayerWidget {
}
