/*
 * Checks the club database and the preferences that NewSetUp writes. It covers what the first run
 * leaves in the site and result tables, what the settings screen shows and rebuilds, the extra
 * sites a subscriber's data update adds, and what happens when a lower APPVERSION is stored. Every
 * test begins with firstRun from the base class, which confirms the builder dialog and runs the
 * background build to its end. The tables are read back through fresh DbHelper instances from
 * db().
 */
package com.braterix.csv1;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.preference.CheckBoxPreference;

import org.junit.Test;

import java.util.List;

/** First run, settings, data update and upgrade: the club database as NewSetUp builds it. */
public class DatabaseTest extends AppTestBase {

    /**
     * The SHOW filter expected when only the default boxes are ticked. It is compared as a whole
     * string, so spacing and the order of the three types both matter.
     */
    static final String DEFAULT_SHOW = "trim(type) = 'CC' OR trim(type) = 'CCC' OR trim(type) = 'ALL'";

    @Test
    public void firstRunBuildsTheClubDatabaseAndStopsAsking() {
        firstRun();

        List<String> ids = column(db().fetchClubSite("'ALL'", "_id"), "_id");
        // 20 sites, site 10 deleted, set 3's two sites added
        assertEquals(21, ids.size());
        assertFalse(ids.contains("10"));
        assertTrue(ids.contains("23") && ids.contains("24"));
        assertTrue(column(db().fetchClubResults(10), "station").isEmpty());
        assertEquals(3, column(db().fetchClubResults(23), "station").size());
        // Asking for the results of id 0 gives one row whose station is the no-transmitters text,
        // not an empty cursor.
        assertEquals("[No transmitters in range.]", column(db().fetchClubResults(0), "station").toString());
        // corrections, reference and stop-over corrections, and the tweak of 'filed' and 'new'
        assertEquals("[Harbourside Paddock]", column(db().searchClubSites("_id = 13", "%", "_id"), "sitename").toString());
        assertEquals("[St Mary's Orchard]", column(db().searchClubSites("_id = 9", "%", "_id"), "sitename").toString());
        assertEquals("[CA12 5AA]", column(db().searchClubSites("_id = 4", "%", "_id"), "postcode").toString());
        assertEquals("[MH]", column(db().searchClubSites("_id = 20", "%", "_id"), "type").toString());
        assertEquals("[]", column(db().searchClubSites("_id = 23", "%", "_id"), "comment").toString());

        // The first run stores 60 as APPVERSION and a nonzero LASTDATADATE.
        assertEquals(60, prefs().getInt("APPVERSION", 0));
        // the set-up's own writes pass through the settings listener, so SHOW follows the ticked boxes
        assertEquals(DEFAULT_SHOW, prefs().getString("SHOW", ""));
        assertTrue(prefs().getLong("LASTDATADATE", 0) > 0);

        // A second open of home must start no NewSetUp. startedBy drains everything that home
        // started, so any set-up intent among them would fail the check.
        MainActivity again = open(MainActivity.class, new Intent(app, MainActivity.class));
        for (Intent started : startedBy(again)) {
            assertFalse(String.valueOf(started.getComponent()).contains("NewSetUp"));
        }
    }

    @Test
    public void settingsShowTheVersionRebuildAndRewriteTheSiteFilter() {
        MainActivity home = firstRun();
        home.findViewById(R.id.getsettings).performClick();
        NewSetUp settings = follow(home, NewSetUp.class);

        assertTrue(settings.VersionSetting.getSummary().toString().startsWith("Not Subscribed -20-21:"));
        // with fewer than 1000 sites the sanity check empties the tables and offers the rebuild
        assertEquals(0, db().getSiteCount());
        press(DialogInterface.BUTTON_POSITIVE);
        runTasks();
        assertEquals(21, db().getSiteCount());

        ((CheckBoxPreference) settings.findPreference("CSDB")).setChecked(true);
        // Ticking CSDB inserts the CS type between CCC and ALL. Unticking CCDB and CCCDB
        // afterwards leaves only CS and ALL, which the five rows listed below confirm.
        assertEquals("trim(type) = 'CC' OR trim(type) = 'CCC' OR trim(type) = 'CS' OR trim(type) = 'ALL'",
                prefs().getString("SHOW", ""));
        ((CheckBoxPreference) settings.findPreference("CCDB")).setChecked(false);
        ((CheckBoxPreference) settings.findPreference("CCCDB")).setChecked(false);

        home.findViewById(R.id.getclubbutton).performClick();
        AllClubSites clubs = follow(home, AllClubSites.class);
        assertEquals("[ALL, ALL, CS, CS, CS]", ClubSitesTest.listed(clubs, "type").stream().sorted().toList().toString());
    }

    @Test
    public void subscribersFirstRunBuildsInFullThenTheDataUpdateAddsTheNewSites() {
        subscribe();
        MainActivity home = firstRun();
        assertEquals(21, db().getSiteCount());
        home.findViewById(R.id.getsettings).performClick();
        follow(home, NewSetUp.class);

        // For a subscriber, the settings screen opens with the setup_new message, and its OK runs
        // the data update as a background task.
        assertEquals(app.getString(R.string.setup_new), shadowOf(dialog()).getMessage().toString());
        press(DialogInterface.BUTTON_POSITIVE);
        runTasks();

        assertEquals(3, column(db().fetchClubResults(21), "station").size());
        assertEquals("[Black Hill 27 miles, Chatton 57 miles, Caldbeck 82 miles]", column(db().fetchClubResults(22), "station").toString());
        assertEquals(3, column(db().fetchClubResults(23), "station").size());
        assertEquals("[Forest Glade Club Site]", column(db().searchClubSites("_id = 21", "%", "_id"), "sitename").toString());
        // The update records 60 as DATAVERSION.
        assertEquals(60, prefs().getInt("DATAVERSION", 0));
    }

    @Test
    public void upgradeFromAnOlderVersionStoresItAndReappliesCorrectionsAndDeletes() {
        firstRun();
        // Lowering APPVERSION to 55 makes the next open of home start the set-up again. openSetUp
        // fails unless exactly one set-up intent was started.
        prefs().edit().putInt("APPVERSION", 55).commit();
        openSetUp(open(MainActivity.class, new Intent(app, MainActivity.class)));

        // The stored version is already back at 60 before the dialog is answered.
        assertEquals(60, prefs().getInt("APPVERSION", 0));
        press(DialogInterface.BUTTON_POSITIVE);
        runTasks();
        List<String> names = column(db().fetchClubSite("'ALL'", "_id"), "sitename");
        assertTrue(names.contains("Harbourside Paddock") && names.contains("Valley Farm Inn"));
        assertFalse(names.contains("Closed Farm"));
    }
}
