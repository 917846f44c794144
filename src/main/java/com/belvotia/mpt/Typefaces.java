/*
 * Creates each asset typeface only once and then hands back the same instance for that path from a
 * static cache.
 */
package com.belvotia.mpt;

import android.content.Context;
import android.graphics.Typeface;

import java.util.Hashtable;

/**
 * Typefaces made from assets, made once per asset path and then reused.
 */
public class Typefaces {

	private static final Hashtable<String, Typeface> cache = new Hashtable<String, Typeface>();

	public static Typeface get(Context c, String assetPath) {
		// The check and the put run under one lock, so two threads asking for the same path never
		// both create a typeface.
		synchronized (cache) {
			if (!cache.containsKey(assetPath)) {
				cache.put(assetPath, Typeface.createFromAsset(c.getAssets(), assetPath));
			}
			return cache.get(assetPath);
		}
	}
}
