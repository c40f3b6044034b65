/*
 * Covers home's options menu, the announcement screen LetterActivity with its buttons, when home
 * starts that screen by itself, and what Back does on home. choose passes a menu item id straight
 * to onOptionsItemSelected and returns the next started intent. pageOf opens a HelpGuide with a
 * given intent and reads the last URL its web view loaded. homeShowsTheLetter opens a fresh home
 * and looks for a LetterActivity among everything it started.
 */
package com.braterix.csv1;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.provider.Settings;
import android.webkit.WebView;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.fakes.RoboMenuItem;

/** The home menu, the announcement screen and when it shows, and Back from home. */
public class HomeTest extends AppTestBase {

    private Intent choose(MainActivity home, int item) {
        home.onOptionsItemSelected(new RoboMenuItem(item));
        // Returns null when the item started nothing, which the offline case relies on.
        return shadowOf(home).getNextStartedActivity();
    }

    private String pageOf(Intent helpGuide) {
        return shadowOf((WebView) open(HelpGuide.class, helpGuide).findViewById(R.id.webby)).getLastLoadedUrl();
    }

    private boolean homeShowsTheLetter() {
        MainActivity home = open(MainActivity.class, new Intent(app, MainActivity.class));
        // startedBy empties the queue, so each call sees only what this open of home started.
        return startedBy(home).stream().anyMatch(i -> String.valueOf(i.getComponent()).contains("LetterActivity"));
    }

    @Test
    public void menuOpensGuideAboutAnnouncementWhenOnlineAndTheStorePage() {
        MainActivity home = home();
        assertEquals("file:///android_asset/userguide.html", pageOf(choose(home, 0)));
        assertEquals("file:///android_asset/mylinks.html", pageOf(choose(home, 3)));
        assertEquals(LetterActivity.class.getName(), choose(home, 1).getComponent().getClassName());
        Intent store = choose(home, 2);
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        assertTrue(store.getData().toString().startsWith("https://play.google.com/store/apps/details?id="));

        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo online = cm.getActiveNetworkInfo();
        // With no active network, the announcement item starts nothing. The earlier network info
        // is put back afterwards.
        shadowOf(cm).setActiveNetworkInfo(null);
        assertNull(choose(home, 1));
        shadowOf(cm).setActiveNetworkInfo(online);
    }

    @Test
    public void letterShowsSaleOrRefundAndStoresTheChoice() {
        // With APPVERSION 60 stored and no subscription, the offer shows the sale string. After
        // subscribe, the same screen shows the refund string.
        prefs().edit().putInt("APPVERSION", 60).commit();
        LetterActivity letter = open(LetterActivity.class, new Intent(app, LetterActivity.class));
        assertEquals(app.getString(R.string.subs_sale), ((TextView) letter.findViewById(R.id.screen_offer)).getText().toString());
        letter.findViewById(R.id.noTnks).performClick();
        // No thanks stores the current APPVERSION as DECLINED, sets ASKEDSUBS and closes the
        // screen.
        assertEquals(60, prefs().getInt("DECLINED", 0));
        assertTrue(prefs().getBoolean("ASKEDSUBS", false));
        assertTrue(letter.isFinishing());

        letter = open(LetterActivity.class, new Intent(app, LetterActivity.class));
        letter.findViewById(R.id.subscribeLater).performClick();
        assertTrue(prefs().getBoolean("REMINDER", false));
        assertEquals(1, prefs().getInt("DELAYED", 0));
        // DEFERRED must lie within a minute of the current clock in milliseconds, so it records
        // the moment of the tap.
        assertTrue(System.currentTimeMillis() - prefs().getLong("DEFERRED", 0) < 60_000);

        letter = open(LetterActivity.class, new Intent(app, LetterActivity.class));
        letter.findViewById(R.id.more_info).performClick();
        assertEquals("file:///android_asset/retirement_letter.html", pageOf(shadowOf(letter).getNextStartedActivity()));
        letter.findViewById(R.id.freepoint2).performClick();
        assertEquals(Intent.ACTION_VIEW, shadowOf(letter).getNextStartedActivity().getAction());

        subscribe();
        letter = open(LetterActivity.class, new Intent(app, LetterActivity.class));
        assertEquals(app.getString(R.string.subs_refund), ((TextView) letter.findViewById(R.id.screen_offer)).getText().toString());
    }

    @Test
    public void announcementShowsOnFirstRunThenAfter30DaysOr72HoursWithTheReminder() {
        // The first open with empty preferences starts the letter, and the open right after it
        // does not.
        assertTrue(homeShowsTheLetter());
        assertFalse(homeShowsTheLetter());
        // RETIRETIME is set in whole hours since the epoch. 73 hours back shows the letter only
        // when REMINDER is set. 31 * 24 = 744 hours back shows it without the reminder.
        long hoursNow = System.currentTimeMillis() / 1000 / 3600;
        prefs().edit().putLong("RETIRETIME", hoursNow - 73).commit();
        assertFalse(homeShowsTheLetter());
        prefs().edit().putLong("RETIRETIME", hoursNow - 73).putBoolean("REMINDER", true).commit();
        assertTrue(homeShowsTheLetter());
        prefs().edit().putLong("RETIRETIME", hoursNow - 31 * 24).putBoolean("REMINDER", false).commit();
        assertTrue(homeShowsTheLetter());
    }

    @Test
    public void backFromHomeClearsAskedSubsAndAfterLocationSettingsRemindsToTurnGpsOff() {
        // Back on home resets ASKEDSUBS to false and finishes the activity.
        prefs().edit().putBoolean("ASKEDSUBS", true).commit();
        MainActivity home = home();
        home.onBackPressed();
        assertFalse(prefs().getBoolean("ASKEDSUBS", true));
        assertTrue(home.isFinishing());

        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        // With the permission granted and GPS off, My Location shows a dialog whose OK opens the
        // location source settings. Back after that shows the GPS reminder dialog.
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        home = home();
        home.findViewById(R.id.getlocationbutton).performClick();
        press(DialogInterface.BUTTON_POSITIVE);
        assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, shadowOf(home).getNextStartedActivity().getAction());
        home.onBackPressed();
        assertEquals("GPS is turned on", shadowOf(dialog()).getTitle().toString());
        // home stays open under the reminder
        assertFalse(home.isFinishing());
    }
}
