/*
 * Stand-in for the geocoding service behind android.location.Geocoder: a Robolectric shadow that answers
 * from TvPredictionServer's postcode table. getFromLocationName gives the position of a postcode (or of
 * its district), getFromLocation the nearest postcodes of the table. Enabled for every test and for the
 * start command by src/test/resources/robolectric.properties.
 */
package com.braterix.csv1.stubs;

import android.location.Address;
import android.location.Geocoder;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

@Implements(Geocoder.class)
public class ShadowPostcodeGeocoder {

    @Implementation
    protected List<Address> getFromLocationName(String locationName, int maxResults) {
        List<Address> found = new ArrayList<>();
        Object[] row = TvPredictionServer.locate(locationName);
        if (row != null && maxResults > 0) found.add(address(row));
        return found;
    }

    @Implementation
    protected List<Address> getFromLocation(double latitude, double longitude, int maxResults) {
        List<Address> found = new ArrayList<>();
        for (Object[] row : TvPredictionServer.nearest(latitude, longitude, maxResults)) found.add(address(row));
        return found;
    }

    private static Address address(Object[] row) {
        Address address = new Address(Locale.UK);
        address.setPostalCode((String) row[0]);
        address.setLatitude((Double) row[1]);
        address.setLongitude((Double) row[2]);
        return address;
    }
}
