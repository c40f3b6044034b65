/*
 * Runs Get Results against the local prediction service, then checks the map screen ShowMap2, the
 * DisplayResults table, saving and Back. The @Before method starts that service and AppTestBase
 * stops it after each test. getResults from the base class types the postcode, taps the button,
 * follows to GetResults and runs its background request, so the map is the activity GetResults
 * starts next. The third test points tvd.host at a port where nothing listens, then restores the
 * running address before it continues.
 */
package com.braterix.csv1;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.widget.Button;


import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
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
        // After one click the toggle's label reads Map.
        mapsat.performClick();
        assertEquals("Map", mapsat.getText().toString());

        map.findViewById(R.id.backtotable).performClick();
        Intent toTable = shadowOf(map).getNextStartedActivity();
        assertEquals(DisplayResults.class.getName(), toTable.getComponent().getClassName());
        // a return to the table keeps its one header and footer
        DisplayResults table = Robolectric.buildActivity(DisplayResults.class, toTable).setup().pause().resume().get();
        assertEquals(2, table.getListView().getHeaderViewsCount() + table.getListView().getFooterViewsCount());
        // The warn column holds one row per result. The first row gives the signal level and the
        // others carry a local-variations note.
        assertEquals("[Signal 46dbuV, 35dbuV - local variations, 32dbuV - local variations]", ClubSitesTest.listed(table, "warn").toString());
        assertEquals("FreeSat Astra2 - 146°Azi : 23°Elev", text(table, R.id.foot1));

        // doResultSave(12) stores the current results under id 12, and fetchResults then returns
        // them as three rows.
        db().doResultSave(12);
        assertEquals(3, db().fetchResults(12).getCount());

        // no results for the id and no club placeholder yet: blank labels
        map = open(ShowMap2.class, new Intent(app, ShowMap2.class).putExtra("PC", "LE9 6PH")
                .putExtra("postCode", "LE96PH").putExtra("siteName", "Beacon").putExtra("resultsID", 5L)
                .putExtra("resMode", "myRes").putExtra("calling", "mySites"));
        assertEquals("", text(map, R.id.firstD) + text(map, R.id.secondD) + text(map, R.id.thirdD));
    }

    @Test
    public void saveIsForSubscribersAndBackClearsUnsavedResults() {
        ShowMap2 map = follow(getResults(home(), "LE9 6PH"), ShowMap2.class);
        map.findViewById(R.id.centermap).performClick();
        // Without a subscription, centermap saves nothing, and Back leaves no results kept under
        // id -1.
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
        // The saved site's columns 1, 3 and 4 hold the name, the siteType PC and the saved mark.
        // Column 0 is the id under which its results are stored.
        assertEquals("using PH33 6SY PC saved", site.getString(1) + " " + site.getString(3) + " " + site.getString(4));
        assertEquals("[Fort William 1 miles, Black Hill 81 miles]", column(db().fetchResults(site.getLong(0)), "station").toString());
    }

    @Test
    public void shortPostcodeOfflineServiceDownUnknownPostcodeAndCancel() {
        MainActivity home = home();
        MainActivity.postcodeBox.setText("LE9");
        home.findViewById(R.id.getWolf).performClick();
        // A three-character postcode is refused with this toast.
        assertEquals("Enter a valid postcode, 5 to 8 characters, then tap Get Results again.", ShadowToast.getTextOfLatestToast());

        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo online = cm.getActiveNetworkInfo();
        // With no active network the lookup stops with the no_network toast and starts no screen.
        // The network info is restored afterwards.
        shadowOf(cm).setActiveNetworkInfo(null);
        MainActivity.postcodeBox.setText("LE9 6PH");
        home.findViewById(R.id.getWolf).performClick();
        assertEquals(app.getString(R.string.no_network), ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(home).getNextStartedActivity());
        shadowOf(cm).setActiveNetworkInfo(online);

        String running = System.getProperty("tvd.host");
        // The failed connection ends in the prediction site problem dialog. Home is reopened first
        // so that earlier intents are left behind.
        System.setProperty("tvd.host", "127.0.0.1:1");  // nothing answers there
        home = home();
        getResults(home, "LE9 6PH");
        assertEquals("Prediction site problem", shadowOf(dialog()).getTitle().toString());

        System.setProperty("tvd.host", running);
        // A postcode the service does not recognise ends as cancelled results, and GetResults
        // starts no map.
        GetResults screen = getResults(home, "ZZ9 9ZZ");
        assertEquals("Results cancelled", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(screen).getNextStartedActivity());

        MainActivity.postcodeBox.setText("LE9 6PH");
        home.findViewById(R.id.getWolf).performClick();
        screen = follow(home, GetResults.class);
        // Cancel is tapped before runTasks, so the queued request is cancelled before it runs, and
        // the progress dialog is closed as well.
        screen.findViewById(R.id.canceltask).performClick();
        runTasks();
        assertEquals("Results cancelled", ShadowToast.getTextOfLatestToast());
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
    }
}
