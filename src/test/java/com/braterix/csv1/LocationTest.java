/*
 * Exercises home's My Location button against Robolectric's shadow LocationManager. It covers the
 * permission request made when home opens, the dialog shown for each state of permission and GPS,
 * and the MyLocation screen. That screen looks up a postcode for a position and writes it into
 * home's postcode box. fix builds a GPS-provider Location stamped with the current time, used
 * either as a simulated update or as the last known position.
 */
package com.braterix.csv1;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;

import org.junit.Test;

/** My Location: the permission answer, the GPS dialogs, and the postcode of the phone's location. */
public class LocationTest extends AppTestBase {

    private static final String FINE = Manifest.permission.ACCESS_FINE_LOCATION;

    private LocationManager locations() {
        return (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
    }

    private static Location fix(double lat, double lon) {
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(lat);
        fix.setLongitude(lon);
        fix.setTime(System.currentTimeMillis());
        return fix;
    }

    @Test
    public void allowedAtThePromptThenWaitingForAFixStartsMyLocation() {
        MainActivity home = home();
        // Opening home has already asked for the permission with request code 101. The test
        // answers through onRequestPermissionsResult using the same code.
        assertEquals(101, shadowOf(home).getLastRequestedPermission().requestCode);
        shadowOf(app).grantPermissions(FINE);
        home.onRequestPermissionsResult(101, new String[]{FINE}, new int[]{PackageManager.PERMISSION_GRANTED});

        home.findViewById(R.id.getlocationbutton).performClick();
        assertEquals("Waiting for GPS location", shadowOf(dialog()).getTitle().toString());
        // OK on the waiting dialog starts nothing at once. MyLocation starts only when a location
        // arrives, and waitFlag is back at 0 after that.
        press(DialogInterface.BUTTON_POSITIVE);
        assertNull(shadowOf(home).getNextStartedActivity());

        shadowOf(locations()).simulateLocation(fix(52.95, 0.85));
        // Idling the main looper delivers the simulated update to the app's location listener.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(MyLocation.class.getName(), shadowOf(home).getNextStartedActivity().getComponent().getClassName());
        assertEquals(0, MainActivity.waitFlag);
    }

    @Test
    public void myLocationPutsTheNearestPostcodeInHomeAndGetResultsSendsItAsLOC() {
        shadowOf(app).grantPermissions(FINE);
        shadowOf(locations()).setLastKnownLocation(LocationManager.GPS_PROVIDER, fix(52.95, 0.85));
        MainActivity home = home();
        home.findViewById(R.id.getlocationbutton).performClick();
        press(DialogInterface.BUTTON_NEGATIVE);  // Continue with the last known location
        follow(home, MyLocation.class);
        // runTasks completes MyLocation's background lookup and what it posts back, which fills
        // home's postcode box and sets PCmode to 1.
        runTasks();

        assertEquals("NR23 1AF", MainActivity.postcodeBox.getText().toString());
        assertEquals(1, MainActivity.PCmode);
        home.findViewById(R.id.getWolf).performClick();
        Intent getResults = shadowOf(home).getNextStartedActivity();
        // With PCmode 1 and the box left as MyLocation filled it, Get Results sends siteType LOC
        // and a site name built from that postcode.
        assertEquals("NR23 1AF LOC at NR23 1AF", getResults.getStringExtra("postCode") + " "
                + getResults.getStringExtra("siteType") + " " + getResults.getStringExtra("siteName"));

        // a postcode typed over it is sent instead
        MainActivity.postcodeBox.setText("LE9 6PH");
        home.findViewById(R.id.getWolf).performClick();
        getResults = shadowOf(home).getNextStartedActivity();
        assertEquals("LE9 6PH PC", getResults.getStringExtra("postCode") + " " + getResults.getStringExtra("siteType"));
    }

    @Test
    public void noPermissionGpsOffAndNoLocationEachGetTheirDialog() {
        MainActivity home = home();
        home.findViewById(R.id.getlocationbutton).performClick();
        // Without the permission the button shows the access error. Home is reopened after the
        // grant, so the new state is read on a fresh screen.
        assertEquals("Location Access Error", shadowOf(dialog()).getTitle().toString());

        shadowOf(app).grantPermissions(FINE);
        shadowOf(locations()).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        home = home();
        home.findViewById(R.id.getlocationbutton).performClick();
        assertEquals("GPS is turned off", shadowOf(dialog()).getTitle().toString());

        // MyLocation, opened directly with GPS off and no known position, shows the
        // location-setting message and writes NoCode into home's box.
        open(MyLocation.class, new Intent(app, MyLocation.class));
        runTasks();
        assertEquals("Check your phones location setting is ON.", shadowOf(dialog()).getMessage().toString());
        assertEquals("NoCode", MainActivity.postcodeBox.getText().toString());
    }
}
