/*
 * Stand-in for the maps add-on's MapActivity, which no registry serves: a plain Activity with the one
 * member ShowMap2 overrides. Part of the com.google.android.maps stand-in in stubs/maps.
 */
package com.google.android.maps;

import android.app.Activity;

public abstract class MapActivity extends Activity {

    protected abstract boolean isRouteDisplayed();
}
