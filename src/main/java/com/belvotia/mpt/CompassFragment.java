/*
 * Shows the qibla bearing, the distance to it and a needle image turned to that bearing.
 * onCreateView inflates the layout, decodes the needle bitmap once, creates the Calculator and
 * sets the fonts. onResume then reads the bearing and distance and draws a rotated copy of the
 * needle. When the preferences screen returns, onActivityResult calls onResume again, so a changed
 * distance unit shows straight away.
 */
package com.belvotia.mpt;

import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockFragment;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;

public class CompassFragment extends SherlockFragment {

    private static final String KEY_CONTENT = "CompassFragment:Content";
    private static final String PREFKEY_COMPASS_ENABLE = "pref_compass_enable";
    private static final String PREFKEY_COMPASS = "pref_compass";
    /**
     * Boolean preference: true shows miles, false kilometres; read with a default of true in
     * onResume.
     */
    private static final String PREFKEY_DISTANCE = "pref_distance";
    /**
     * Request code for the preferences screen, matched in onActivityResult.
     */
    private static final int REQUEST_CODE_PREFERENCES = 1;
    private String mContent = "2";
    private SharedPreferences prefs;
    private ImageView cone,needle;
    private Bitmap coneBmp,needleBmp;
    Calculator ptCalc;
    /**
     * Bearing in whole degrees from ptCalc.getQibla, shown as text and used as the needle's
     * rotation angle.
     */
    private int qibla;
    private TextView qiblaDist,qiblaDir,qiblaDistLabel1,qiblaDistLabel2,qiblaDirLabel;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

	if ((savedInstanceState != null) && savedInstanceState.containsKey(KEY_CONTENT)) {
	    mContent = savedInstanceState.getString(KEY_CONTENT);
	}

	setHasOptionsMenu(true);
	prefs = PreferenceManager.getDefaultSharedPreferences(getActivity().getBaseContext());
	View tv = inflater.inflate(R.layout.compass_fragment, container, false);

	needle = (ImageView) tv.findViewById(R.id.CompassNeedle);
	// Decoded once here; onResume always draws from this unrotated source, so repeated calls never
	// add rotations on top of each other.
	needleBmp = BitmapFactory.decodeResource(getResources(), R.drawable.needle);

	ptCalc = new Calculator(getActivity().getBaseContext());
	qiblaDist = (TextView) tv.findViewById(R.id.QiblaDistance);
	qiblaDir = (TextView) tv.findViewById(R.id.QiblaDirection);

	qiblaDistLabel1 = (TextView) tv.findViewById(R.id.QiblaDistLabel1);
	qiblaDistLabel2 = (TextView) tv.findViewById(R.id.QiblaDistLabel2);
	qiblaDirLabel = (TextView) tv.findViewById(R.id.QiblaDirLabel);

	qiblaDir.setTypeface(Typefaces.get(getSherlockActivity().getBaseContext(), "fonts/roboto.ttf"));
	qiblaDist.setTypeface(Typefaces.get(getSherlockActivity().getBaseContext(), "fonts/roboto.ttf"));
	qiblaDistLabel1.setTypeface(Typefaces.get(getSherlockActivity().getBaseContext(), "fonts/roboto_light.ttf"));
	qiblaDistLabel2.setTypeface(Typefaces.get(getSherlockActivity().getBaseContext(), "fonts/roboto_light.ttf"));
	qiblaDirLabel.setTypeface(Typefaces.get(getSherlockActivity().getBaseContext(), "fonts/roboto_light.ttf"));

	return tv;

    }

    /**
     * Recomputes everything from ptCalc and prefs on each call, so calling it again only replaces
     * the texts and the needle image.
     */
    public void onResume() {
	super.onResume();
	qibla = ptCalc.getQibla();
	qiblaDir.setText(qibla + " degrees");
	boolean useMiles  = prefs.getBoolean(PREFKEY_DISTANCE,true);
	// The unit word is chosen by the same flag that is passed to getDistance, so number and unit
	// always agree.
	qiblaDist.setText(ptCalc.getDistance(useMiles) + " " + (useMiles?"miles":"km"));

	// New blank bitmap with the source's width, height and config, drawn into through a Canvas.
	Bitmap alteredBitmap = Bitmap.createBitmap(needleBmp.getWidth(), needleBmp.getHeight(), needleBmp.getConfig());
	Canvas canvas = new Canvas(alteredBitmap);
	Paint paint = new Paint();
	paint.setAntiAlias(true);
	// Rotate the Needle
	Matrix matrix = new Matrix();
	// Rotates by qibla degrees about the bitmap centre, computed with integer division: a 100x200
	// needle pivots at (50, 100).
	matrix.setRotate(qibla, needleBmp.getWidth()/2, needleBmp.getHeight()/2);
	canvas.drawBitmap(needleBmp, matrix, paint);
	needle.setImageBitmap(alteredBitmap);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
	super.onSaveInstanceState(outState);

	outState.putString(KEY_CONTENT, mContent);
    }

    @Override
    public void onDestroy() {
	super.onDestroy();

    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
	super.onCreateOptionsMenu(menu, inflater);
	inflater.inflate(R.menu.compass_menu, menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
	boolean handled = false;
	switch (item.getItemId()) {
	case R.id.options:
	    // Opens preferences for a result; any other item goes to the superclass and its return
	    // value is passed back.
	    Intent launchPreferencesIntent = new Intent().setClass(getSherlockActivity(), Preferences.class);
	    startActivityForResult(launchPreferencesIntent, REQUEST_CODE_PREFERENCES);
	    handled = true;
	    break;
	default:
	    handled = super.onOptionsItemSelected(item);
	}
	return handled;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
	super.onActivityResult(requestCode, resultCode, data);
	// Any result from the preferences request reruns onResume, whatever resultCode is.
	switch (requestCode) {
	case REQUEST_CODE_PREFERENCES:
	    this.onResume();
	    break;
	default:
	    break;
	}
    }

    @Override
    public void onPause() {
	super.onPause();
    }

}
