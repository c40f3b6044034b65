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

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.util.ArrayList;
import java.util.List;

/** What the tests share: a fresh start of the app's static state, background tasks run on demand. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {

    protected Application app;
    private PausedExecutorService tasks;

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
        Intent setUp = null;
        for (Intent intent : startedBy(home)) {
            if (String.valueOf(intent.getComponent()).contains("NewSetUp")) setUp = intent;
        }
        open(NewSetUp.class, setUp);
        assertEquals("Database builder", shadowOf(dialog()).getTitle().toString());
        press(DialogInterface.BUTTON_POSITIVE);
        runTasks();
        return home;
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
