package com.braterix.csv1;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.widget.Button;


import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

/** Get Results for a typed postcode, the map screen, the results table, Save and Back. */
public class ResultsTest extends AppTestBase {

    @Before
    public void startTheService() throws Exception {
        startService();
    }

    @Test
    public void postcodeGivesTheMapOfThreeResultsAndTheirTable() {
        ShowMap2 map = follow(getResults(home(), "NR23 1AF"), ShowMap2.class);

        assertEquals("Freeview - using NR23 1AF", text(map, R.id.freehead));
        assertEquals("158° H Tacolneston 32m ****", text(map, R.id.firstD));
        assertEquals("220° H Sandy Heath 74m ***", text(map, R.id.secondD));
        assertEquals("263° H Waltham 76m **", text(map, R.id.thirdD));
        // NR23 1AF lies at 52.953N 0.851E
        assertEquals("Astra2 - 146°Azi : 23°Elev", text(map, R.id.freesat));
        Button mapsat = map.findViewById(R.id.mapsat);
        mapsat.performClick();
        assertEquals("Map", mapsat.getText().toString());

        map.findViewById(R.id.backtotable).performClick();
        DisplayResults table = follow(map, DisplayResults.class);
        assertEquals("[Signal 46dbuV, 35dbuV - local variations, 32dbuV - local variations]", ClubSitesTest.listed(table, "warn").toString());
        assertEquals("FreeSat Astra2 - 146°Azi : 23°Elev", text(table, R.id.foot1));
    }

    @Test
    public void saveIsForSubscribersAndBackClearsUnsavedResults() {
        ShowMap2 map = follow(getResults(home(), "LE9 6PH"), ShowMap2.class);
        map.findViewById(R.id.centermap).performClick();
        assertEquals(" Feature is for subscribers only", ShadowToast.getTextOfLatestToast());
        map.onBackPressed();
        assertEquals(0, db().fetchResults(-1).getCount());

        subscribe();
        map = follow(getResults(home(), "PH33 6SY"), ShowMap2.class);
        map.findViewById(R.id.centermap).performClick();
        assertEquals("My Site saved for postcode PH336SY", ShadowToast.getTextOfLatestToast());
        map.onBackPressed();
        Cursor site = db().fetchMyNewSite("PH336SY");
        site.moveToFirst();
        assertEquals("using PH33 6SY PC saved", site.getString(1) + " " + site.getString(3) + " " + site.getString(4));
        assertEquals("[Fort William 1 miles, Black Hill 81 miles]", column(db().fetchResults(site.getLong(0)), "station").toString());
    }

    @Test
    public void shortPostcodeOfflineServiceDownAndUnknownPostcode() {
        MainActivity home = home();
        MainActivity.postcodeBox.setText("LE9");
        home.findViewById(R.id.getWolf).performClick();
        assertEquals("Enter a valid postcode, 5 to 8 characters, then tap Get Results again.", ShadowToast.getTextOfLatestToast());

        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo online = cm.getActiveNetworkInfo();
        shadowOf(cm).setActiveNetworkInfo(null);
        MainActivity.postcodeBox.setText("LE9 6PH");
        home.findViewById(R.id.getWolf).performClick();
        assertEquals(app.getString(R.string.no_network), ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(home).getNextStartedActivity());
        shadowOf(cm).setActiveNetworkInfo(online);

        String running = System.getProperty("tvd.host");
        System.setProperty("tvd.host", "127.0.0.1:1");  // nothing answers there
        home = home();
        getResults(home, "LE9 6PH");
        assertEquals("Prediction site problem", shadowOf(dialog()).getTitle().toString());

        System.setProperty("tvd.host", running);
        GetResults screen = getResults(home, "ZZ9 9ZZ");
        assertEquals("Results cancelled", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(screen).getNextStartedActivity());
    }
}
