/*
 * Tests the My Sites list, which is built from results saved on the map screen. saveTwoSites needs
 * the prediction service, a first run and a subscription. It then saves one club site and one
 * online postcode result, each with the map's centermap button. The tests open My Sites from home
 * and act on its rows. longPressed fakes the context-menu item a long press would give, so
 * onContextItemSelected can be called with a chosen item id and row position.
 */
package com.braterix.csv1;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.DialogInterface;
import android.view.ContextMenu.ContextMenuInfo;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView.AdapterContextMenuInfo;
import android.widget.EditText;

import org.junit.Test;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowToast;

/** My Sites: sites saved from the map, the sorts, opening a site, and the subscribers' tools. */
public class MySitesTest extends AppTestBase {

    /** As a subscriber, saves club site 1 from the club list and an online result for PH33 6SY. */
    private MainActivity saveTwoSites() throws Exception {
        startService();
        firstRun();
        subscribe();
        MainActivity home = home();
        home.findViewById(R.id.getclubbutton).performClick();
        AllClubSites clubs = follow(home, AllClubSites.class);
        clubs.getListView().performItemClick(null, 0, 0);
        follow(clubs, ShowMap2.class).findViewById(R.id.centermap).performClick();
        // Tapping the club site set PCmode to 1, so it is reset to 0 before the typed-postcode
        // lookup.
        MainActivity.PCmode = 0;
        ShowMap2 online = follow(getResults(home, "PH33 6SY"), ShowMap2.class);
        online.findViewById(R.id.centermap).performClick();
        return home;
    }

    private MySites mySites(MainActivity home) {
        home.findViewById(R.id.getfavbutton).performClick();
        return follow(home, MySites.class);
    }

    private static MenuItem longPressed(MySites list, int itemId, int position) {
        // The menu info holds the row position and that row's adapter id, with the target view
        // left null.
        ContextMenuInfo info = new AdapterContextMenuInfo(null, position, list.getListAdapter().getItemId(position));
        return new RoboMenuItem(itemId) {
            @Override
            public ContextMenuInfo getMenuInfo() {
                return info;
            }
        };
    }

    @Test
    public void savedSitesAreListedSortedAndOpenTheirResults() throws Exception {
        MySites list = mySites(saveTwoSites());
        // The default order lists the club site first, and the recent sort puts the later save
        // first.
        assertEquals("[Beacon Hill Club Site, using PH33 6SY]", ClubSitesTest.listed(list, "sitename").toString());
        list.findViewById(R.id.recentSortPB).performClick();
        assertEquals("[using PH33 6SY, Beacon Hill Club Site]", ClubSitesTest.listed(list, "sitename").toString());

        list.getListView().performItemClick(null, 0, 0);
        ShowMap2 map = follow(list, ShowMap2.class);
        // After the recent sort, row 0 is the online result, and saving it again only shows the
        // already-saved toast.
        assertEquals("129° V Fort William 1m ******", text(map, R.id.firstD));
        map.findViewById(R.id.centermap).performClick();
        assertEquals("The site is already saved!", ShadowToast.getTextOfLatestToast());

        list.getListView().performItemClick(null, 1, 0);
        assertEquals("276° H Sutton Coldfield 22m  *****", text(follow(list, ShowMap2.class), R.id.firstD));
    }

    @Test
    public void subscribersRenameDeleteClearAllAndKeepTheirFilter() throws Exception {
        MySites list = mySites(saveTwoSites());
        assertTrue(list.getListView().isLongClickable());
        // filPC narrows the list to postcode results, which leaves only the online one.
        list.findViewById(R.id.filPC).performClick();
        assertEquals("[using PH33 6SY]", ClubSitesTest.listed(list, "sitename").toString());

        EditText name = list.findViewById(R.id.newnamebox);
        // Back closes the rename panel and shows the list again
        list.onContextItemSelected(longPressed(list, Menu.FIRST, 0));
        list.onBackPressed();
        assertEquals(View.GONE, list.findViewById(R.id.editnameview).getVisibility());
        assertEquals(View.VISIBLE, list.findViewById(R.id.mysitelist).getVisibility());
        assertFalse(list.isFinishing());
        list.onContextItemSelected(longPressed(list, Menu.FIRST, 0));
        // A name made only of spaces is not applied, while quotes are stripped from a new name
        // before it is listed.
        name.setText("  ");
        name.onEditorAction(EditorInfo.IME_ACTION_DONE);
        assertEquals("[using PH33 6SY]", ClubSitesTest.listed(list, "sitename").toString());
        list.onContextItemSelected(longPressed(list, Menu.FIRST, 0));
        name.setText("Glen 'West'");
        name.onEditorAction(EditorInfo.IME_ACTION_DONE);
        assertEquals("[Glen West]", ClubSitesTest.listed(list, "sitename").toString());

        long id = list.getListAdapter().getItemId(0);
        // Menu.FIRST + 1 deletes the row together with its stored results, which the empty results
        // cursor for the old id confirms.
        list.onContextItemSelected(longPressed(list, Menu.FIRST + 1, 0));
        assertEquals(0, list.getListAdapter().getCount());
        assertEquals(0, db().fetchResults(id).getCount());

        // a sort lists every site again, and a rename then keeps them all listed
        list.findViewById(R.id.atozMySortPB).performClick();
        list.onContextItemSelected(longPressed(list, Menu.FIRST, 0));
        name.setText("Beacon");
        name.onEditorAction(EditorInfo.IME_ACTION_DONE);
        assertEquals("[Beacon]", ClubSitesTest.listed(list, "sitename").toString());
        // Menu.FIRST + 3 asks for confirmation first, and its OK clears every saved site.
        list.onContextItemSelected(longPressed(list, Menu.FIRST + 3, 0));
        press(DialogInterface.BUTTON_POSITIVE);
        assertEquals(0, list.getListAdapter().getCount());
    }

    @Test
    public void withoutSubscriptionThereIsNoLongPressMenuAndNoFilters() {
        MySites list = mySites(home());
        // Without a subscription the list takes no long presses and both filter buttons are
        // disabled, even with nothing saved.
        assertFalse(list.getListView().isLongClickable());
        assertFalse(list.findViewById(R.id.filALL).isEnabled());
        assertFalse(list.findViewById(R.id.filPC).isEnabled());
    }
}
