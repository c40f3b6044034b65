/*
 * Drives the club sites list after a first run. It opens the list from home and checks the rows
 * its adapter holds, then opens a site's map by tapping a row or by confirming a name search, and
 * re-sorts the list by postcode. listed reads one column from every cursor row of any list
 * activity, and the other test classes reuse it for their lists. Each test starts from firstRun,
 * so the club database is already built when the list opens.
 */
package com.braterix.csv1;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.ListActivity;
import android.database.Cursor;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.TextView;

import org.junit.Test;

import java.util.ArrayList;
import java.util.List;

/** The club sites list: filter, sorts, name search, and the map of a chosen site. */
public class ClubSitesTest extends AppTestBase {

    /**
     * Items that are not cursors are skipped, so the result can be shorter than getCount.
     */
    static List<String> listed(ListActivity list, String column) {
        List<String> values = new ArrayList<>();
        ListAdapter adapter = list.getListView().getAdapter();
        for (int i = 0; i < adapter.getCount(); i++) {
            Object item = adapter.getItem(i);
            if (item instanceof Cursor) values.add(((Cursor) item).getString(((Cursor) item).getColumnIndexOrThrow(column)));
        }
        return values;
    }

    @Test
    public void tappingASiteOpensItsMapWithClubResultsAndSetsHomesPostcode() {
        MainActivity home = firstRun();
        home.findViewById(R.id.getclubbutton).performClick();
        AllClubSites clubs = follow(home, AllClubSites.class);
        // CC, CCC and ALL, as the default boxes give
        assertEquals(10, listed(clubs, "sitename").size());
        assertEquals("Beacon Hill Club Site", listed(clubs, "sitename").get(0));

        // Position 0 is the first row in the default order. Tapping it opens that site's map, and
        // it also writes the site's postcode into home's box and sets PCmode to 1.
        clubs.getListView().performItemClick(null, 0, 0);
        ShowMap2 map = follow(clubs, ShowMap2.class);
        assertEquals("LE9 6PH", MainActivity.postcodeBox.getText().toString());
        assertEquals(1, MainActivity.PCmode);
        assertEquals("276° H Sutton Coldfield 22m  *****", ((TextView) map.findViewById(R.id.firstD)).getText().toString());
        assertEquals("Freeview - Beacon Hill Club Site", ((TextView) map.findViewById(R.id.freehead)).getText().toString());
    }

    @Test
    public void sortByPostcodeAndSearchByNamePrefixThenDoneOpensTheSingleMatch() {
        MainActivity home = firstRun();
        home.findViewById(R.id.getclubbutton).performClick();
        AllClubSites clubs = follow(home, AllClubSites.class);

        clubs.findViewById(R.id.areaSortPB).performClick();
        List<String> postcodes = listed(clubs, "postcode");
        // Sorting the collected postcodes and comparing them with the list as shown proves that
        // the postcode sort leaves the rows in ascending string order.
        assertEquals(postcodes.stream().sorted().toList(), postcodes);
        assertEquals("CA12 5AA", postcodes.get(0));

        EditText search = clubs.findViewById(R.id.search_box);
        search.setText("Ch");
        assertEquals("[Chine Club Site]", listed(clubs, "sitename").toString());
        // With exactly one match, Done opens that site's map in siteRes mode and passes the site's
        // id as resultsID.
        search.onEditorAction(EditorInfo.IME_ACTION_DONE);
        ShowMap2 map = follow(clubs, ShowMap2.class);
        assertEquals(7L, map.getIntent().getLongExtra("resultsID", 0));
        assertEquals("siteRes", map.getIntent().getStringExtra("resMode"));

        search.setText("");
        assertEquals(10, listed(clubs, "sitename").size());
        search.setText("L");
        assertEquals("[Lakeside Club Site, Lands End Holiday Park]", listed(clubs, "sitename").toString());
        // With two matches left, Done starts nothing, which the empty queue of started activities
        // confirms.
        search.onEditorAction(EditorInfo.IME_ACTION_DONE);
        assertEquals(null, shadowOf(clubs).getNextStartedActivity());
    }
}
