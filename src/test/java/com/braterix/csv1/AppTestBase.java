package com.braterix.csv1;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.widget.TextView;

import com.braterix.csv1.stubs.TvPredictionServer;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/** What the tests share: a fresh start of the app's static state, background tasks run on demand. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {

    protected Application app;
    private PausedExecutorService tasks;
    private HttpServer service;

    @Before
    public void freshStart() {
        app = RuntimeEnvironment.getApplication();
        tasks = new PausedExecutorService();
        ShadowPausedAsyncTask.overrideExecutor(tasks);
        MainActivity.callSettingsFlag = false;
        MainActivity.askGPS = false;
        MainActivity.msubs = false;
        MainActivity.PCmode = 0;
        MainActivity.waitFlag = 0;
        AllClubSites.subscribed = false;
    }

    @After
    public void stopService() {
        if (service != null) service.stop(0);
        System.clearProperty("tvd.host");
    }

    /** Starts the TV prediction stand-in on this machine and points GetResults at it. */
    protected void startService() throws IOException {
        service = TvPredictionServer.start(0);
        System.setProperty("tvd.host", "127.0.0.1:" + service.getAddress().getPort());
    }

    /** Starts the app as the launcher does: SplashScreen, whose timer opens home after a second. */
    protected MainActivity launch() {
        SplashScreen splash = open(SplashScreen.class, new Intent(app, SplashScreen.class));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        return follow(splash, MainActivity.class);
    }

    /** Home as the launcher leaves it, with what it started on the way put aside. */
    protected MainActivity home() {
        MainActivity home = open(MainActivity.class, new Intent(app, MainActivity.class));
        startedBy(home);
        return home;
    }

    /** Types the postcode on home, taps Get Results and runs the lookup; returns the GetResults screen. */
    protected GetResults getResults(MainActivity home, String postcode) {
        MainActivity.postcodeBox.setText(postcode);
        home.findViewById(R.id.getWolf).performClick();
        GetResults screen = follow(home, GetResults.class);
        runTasks();
        return screen;
    }

    protected static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    protected SharedPreferences prefs() {
        return PreferenceManager.getDefaultSharedPreferences(app);
    }

    protected void subscribe() {
        prefs().edit().putBoolean("SUBSCRIBED", true).commit();
    }

    /** Runs the queued background tasks, then what they posted to the main thread. */
    protected void runTasks() {
        do {
            tasks.runAll();
            shadowOf(Looper.getMainLooper()).idle();
        } while (tasks.hasQueuedTasks());
    }

    protected <T extends Activity> T open(Class<T> type, Intent intent) {
        T activity = Robolectric.buildActivity(type, intent).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    /** Opens the activity that `from` started last, checking that it is of the given type. */
    protected <T extends Activity> T follow(Activity from, Class<T> type) {
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertEquals(type.getName(), intent.getComponent().getClassName());
        return open(type, intent);
    }

    protected AlertDialog dialog() {
        return (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
    }

    protected void press(int button) {
        dialog().getButton(button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The first run as the app makes it: home opens the set-up, whose dialog's OK builds the database. */
    protected MainActivity firstRun() {
        MainActivity home = open(MainActivity.class, new Intent(app, MainActivity.class));
        openSetUp(home);
        assertEquals("Database builder", shadowOf(dialog()).getTitle().toString());
        press(DialogInterface.BUTTON_POSITIVE);
        runTasks();
        return home;
    }

    /** Opens the set-up that home started; fails unless it started it once. */
    protected NewSetUp openSetUp(MainActivity home) {
        List<Intent> setUps = new ArrayList<>();
        for (Intent intent : startedBy(home)) {
            if (String.valueOf(intent.getComponent()).contains("NewSetUp")) setUps.add(intent);
        }
        assertEquals("home opens the set-up once", 1, setUps.size());
        return open(NewSetUp.class, setUps.get(0));
    }

    /** Every activity started since the last look, oldest first. */
    protected static List<Intent> startedBy(Activity activity) {
        List<Intent> started = new ArrayList<>();
        Intent intent;
        while ((intent = shadowOf(activity).getNextStartedActivity()) != null) started.add(0, intent);
        return started;
    }

    protected static List<String> column(Cursor cursor, String name) {
        List<String> values = new ArrayList<>();
        for (cursor.moveToFirst(); !cursor.isAfterLast(); cursor.moveToNext()) {
            values.add(cursor.getString(cursor.getColumnIndexOrThrow(name)));
        }
        cursor.close();
        return values;
    }

    protected DbHelper db() {
        return new DbHelper(app).open();
    }
}
