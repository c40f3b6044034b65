/*
 * A preferences screen that shows the database version and subscription status and fills a local
 * site and results database from bundled raw files. onCreate reads the stored versions and
 * subscription flag and counts the rows already held. It then picks a full rebuild (an old app
 * version, or counts outside a plausible range) or an incremental update, and records the choice
 * in `full`. The confirmation dialog's OK button reads `full` and starts one of two background
 * tasks, each behind a progress spinner. Checkbox changes rebuild a SQL filter string stored under
 * SHOW.
 */
package com.braterix.csv1;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.text.style.RelativeSizeSpan;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class NewSetUp extends PreferenceActivity implements  SharedPreferences.OnSharedPreferenceChangeListener {

    ListPreference VersionSetting, AboutSetting;
    CheckBoxPreference CCDB, CCCDB, CLDB, CSDB, LSDB, MHDB;
    DbHelper DbHelp;
    /**
     * oldVersion comes from APPVERSION (default 1) and dataVersion from DATAVERSION (default 20);
     * an oldVersion below 51 forces a full build, and a dataVersion below vcode offers subscribers
     * an update when the screen is opened from settings.
     */
    int oldVersion, dataVersion;
    /**
     * Each DbBuilder call stores its count here, so a later call overwrites the result of an
     * earlier one.
     */
    int sitesdone, updatesdone, correctionsdone, resultsdone, deletesdone;
    SharedPreferences sharedPref;
    long lastDate;
    boolean subs;
    AlertDialog doSetUp;
    int csvALLsize, csvRESsize;
    String vName;
    int vcode;
    /**
     * Read only when OK is pressed, so whichever path set it last decides between the full build
     * and the update.
     */
    boolean full = false;
    /**
     * ResBefore and DbBefore are the row counts taken in onCreate before any rebuild;
     * doSanityCheck tests these stored values rather than recounting.
     */
    int ResBefore = 0;
    int ResAfter = 0;
    int DbBefore = 0;
    /**
     * Returned as the result of both tasks; their onPostExecute methods ignore it.
     */
    int ups = 0;

    /**
     * Raw resource ids, assigned in onCreate before either task can be started from the dialog.
     */
    int ALLid, RESid, SitesUpdateId, ResultsUpdateId, SitesUpdateId3, ResultsUpdateId3, DeleteId, UpgradeId, CorrectId, BritstopId;


    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        // The preference XML must be loaded before the findPreference lookups below, which would
        // otherwise find nothing.
        addPreferencesFromResource(R.layout.datapreferences);

        // Registered here and removed again in onDestroy.
        PreferenceManager.getDefaultSharedPreferences(this)
                .registerOnSharedPreferenceChangeListener(this);

        VersionSetting =    (ListPreference) getPreferenceScreen().findPreference("MYVERSION");

        CCDB =              (CheckBoxPreference) getPreferenceScreen().findPreference("CCDB");
        CCCDB =             (CheckBoxPreference) getPreferenceScreen().findPreference("CCCDB");
        CLDB =              (CheckBoxPreference) getPreferenceScreen().findPreference("CLDB");
        CSDB =              (CheckBoxPreference) getPreferenceScreen().findPreference("CSDB");
        LSDB =              (CheckBoxPreference) getPreferenceScreen().findPreference("LSDB");
        MHDB =              (CheckBoxPreference) getPreferenceScreen().findPreference("MHDB");

        setTitles("MYVERSION", Color.WHITE);
        setTitles("CCDB", Color.CYAN); //0xFF00FFFF Cyan
        setTitles("CLDB", Color.CYAN); //0xFF00FFFF Cyan
        setTitles("CCCDB", Color.CYAN); //0xFF00FFFF Cyan
        setTitles("CSDB", Color.CYAN);
        setTitles("LSDB", Color.CYAN);
        setTitles("MHDB", Color.CYAN);

        // The version row only displays text: it is disabled, but keeps its normal look, and has
        // no tick widget.
        VersionSetting.setShouldDisableView(false);
        VersionSetting.setEnabled(false);
        VersionSetting.setWidgetLayoutResource(0); //disables white tick

        SimpleDateFormat longFormat = new SimpleDateFormat("dd/MM/yy", Locale.UK);

        try {
            vName = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
            vcode = getPackageManager().getPackageInfo(getPackageName(), 0).versionCode;
            VersionSetting.setSummary("NOT SUBSCRIBED - rev" + vcode);
            VersionSetting.setTitle("VERSION " + vName);
            // These reads sit inside the same try block, so they run only after both package
            // lookups have succeeded.
            sharedPref = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
            oldVersion = sharedPref.getInt("APPVERSION", 1);
            dataVersion = sharedPref.getInt("DATAVERSION", 20);

            subs = sharedPref.getBoolean("SUBSCRIBED", false);   // assume not subscribed if false

            // This fixed default timestamp is shown when no data date has been recorded.
            lastDate = sharedPref.getLong("LASTDATADATE", 1357255786000L);

        } catch (PackageManager.NameNotFoundException e) {
        }


        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("Database builder");
        builder.setMessage("Please wait a few moments for the database to be updated.");
        builder.setCancelable(false);
        // The task is chosen when OK is clicked, not when the dialog is built, so a later change
        // to `full` (for example by doSanityCheck) still takes effect.
        builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                if (full) {
                    FullDatabaseSetup setup = new FullDatabaseSetup();
                    setup.execute();
                } else {
                    DatabaseUpdate setup = new DatabaseUpdate();
                    setup.execute();
                }
                dialog.cancel();
            }
        });
        doSetUp = builder.create();

        // The database is open only long enough to count the bundled files and existing rows;
        // doSanityCheck opens it again for itself.
        DbHelp = new DbHelper(this);
        DbHelp.open();

        // What resource files to use
        ALLid = R.raw.all_clubsites_db;
        RESid = R.raw.all_clubresults_db;
        SitesUpdateId = R.raw.new_sites_db;
        ResultsUpdateId = R.raw.new_results_db;

        SitesUpdateId3 = R.raw.new_sites_db_3;
        ResultsUpdateId3 = R.raw.new_results_db_3;
        DeleteId = R.raw.delete_sites;
        CorrectId = R.raw.corrected_sites_db;
        UpgradeId = R.raw.ref_sites_db;
        BritstopId = R.raw.just_britstops_db;

        csvALLsize = DbBuilder.countData(this, ALLid);
        csvRESsize = DbBuilder.countData(this, RESid);
        DbBefore = DbHelp.getSiteCount();
        ResBefore = DbHelp.getResultCount();
        DbHelp.close();

        try {
            if (subs) {
                // The subscriber summary shows the subscription date, then on a second line "db",
                // the data version, the site and result counts as sites:results, and the last data
                // date, all dates in dd/MM/yy form.
                VersionSetting.setSummary("Subscribed on " + longFormat.format(new Date(sharedPref.getLong("SUBSDATE", 0))) +
                        "\ndb" + dataVersion + " " + DbBefore +":" + ResBefore +" " + longFormat.format(new Date(lastDate)));
            } else {
                VersionSetting.setSummary("Not Subscribed -" + dataVersion + "-" + DbBefore +":" + ResBefore);
            }
        } catch (Exception e) {
        }

        VersionSetting.setTitle("Database Version " + vName + " - " + vcode);

        // The static flag tells a launch from the main flow apart from a visit through settings;
        // only the first runs the upgrade steps.
        if (!MainActivity.callSettingsFlag) {
            // old app versions need a full db rebuild

                if (oldVersion < 51) {
                    // Builds from before version 51 get a full rebuild whether or not they are
                    // subscribed.
                    full = true;
                    doSetUp.setMessage("There are over 6500 sites and 17000 results to add.\n It may take a few moments.");
                    doSetUp.show();
                }

            // the app has been upgraded since the last run
            if (vcode > oldVersion) {

                // The counts are checked before the correction files patch rows, so an implausible
                // table is wiped and marked for a full rebuild.
                doSanityCheck();

                // Fixes are applied in this order: the tweak, the reference sites, the britstop
                // sites, the corrected sites, then deletions. updatesdone keeps only the britstop
                // count.
                DbBuilder.tweakpre49db(this, vcode);
                updatesdone = DbBuilder.correctSites(this, UpgradeId);
                updatesdone = DbBuilder.correctSites(this, BritstopId);
                correctionsdone = DbBuilder.correctSites(this, CorrectId);

                deletesdone = DbBuilder.deleteSites(this, DeleteId);

                if (!subs) VersionSetting.setSummary("Not Subscribed db50 -" + csvALLsize + ":" + csvRESsize);

                // remember the version we have now upgraded to
                SharedPreferences.Editor sharedPref = PreferenceManager.getDefaultSharedPreferences(this).edit();
                // The new version is saved at once, even if no task runs, so this upgrade branch
                // does not repeat on the next launch.
                sharedPref.putInt("APPVERSION", vcode);
                sharedPref.apply();

                // subscribers get the update dialog, unless a full build is due
                if (subs && !full) {
                    full = false;
                    doSetUp.setMessage(getString(R.string.setup_new));
                    doSetUp.show();
                }


            }

        } else {        // coming from settings so just check our version against the sites database version

            // When the screen is opened from settings, only the sanity check runs here, and
            // subscribers with older data are offered an update.
            doSanityCheck();    // check we haven't just corrupted??

            if (subs) {         // only do if subscribed
                // doDatabaseUpdate writes DATAVERSION as vcode, so once it has run this offer
                // stops appearing.
                if (dataVersion < vcode) {
                    full = false;
                    doSetUp.setMessage(getString(R.string.setup_new));
                    doSetUp.show();
                }
            }
        }
    }



    @Override
    protected void onDestroy() {
        super.onDestroy();
        PreferenceManager.getDefaultSharedPreferences(this).unregisterOnSharedPreferenceChangeListener(this);
    }

    private void doSanityCheck() {
        DbHelp.open();

        // if the site or result counts are outside a plausible range, rebuild from scratch
        if (DbBefore < 1000 || DbBefore > 10000 || ResBefore < 3000 || ResBefore > 28000 ) {
            // Results are cleared before sites, and the full build then loads both tables again
            // from the complete files.
            DbHelp.deleteClubResults();
            DbHelp.deleteClubSites();
            full = true;
            doSetUp.setMessage("There are over 6000 sites and 17000 results to re/install.\n This will take a few moments.");
            doSetUp.show();
        }

        DbHelp.close();
    }

    private void setTitles(String preference, int colour) {
        // The existing title is re-wrapped in a span that sets its colour and scales it to 80%
        // size.
        Spannable spannableText = new SpannableString(getPreferenceScreen().findPreference(preference).getTitle().toString());
        spannableText.setSpan(new ForegroundColorSpan(colour), 0, spannableText.length(), 0);
        spannableText.setSpan(new RelativeSizeSpan(0.8f), 0, spannableText.length(), 0);
        getPreferenceScreen().findPreference(preference).setTitle(spannableText);
    }


    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {

        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        SharedPreferences.Editor sharedPrefEdit = sharedPref.edit();
        String sqlQ = "";

        // CC and CCC count as on when their keys are missing; the rest count as off. Example: only
        // CC and CS on gives "trim(type) = 'CC' OR trim(type) = 'CS' OR trim(type) = 'ALL'".
        if (sharedPreferences.getBoolean("CCDB", true)) sqlQ += "trim(type) = 'CC' OR ";
        if (sharedPreferences.getBoolean("CCCDB", true)) sqlQ += "trim(type) = 'CCC' OR ";
        if (sharedPreferences.getBoolean("CSDB", false)) sqlQ += "trim(type) = 'CS' OR ";
        if (sharedPreferences.getBoolean("CLDB", false)) sqlQ += "trim(type) = 'CL' OR ";
        if (sharedPreferences.getBoolean("LSDB", false)) sqlQ += "trim(type) = 'LS' OR ";
        if (sharedPreferences.getBoolean("MHDB", false)) sqlQ += "trim(type) = 'MH' OR ";

        // Every selected term ends in " OR ", so this final term completes the expression, and
        // with no box ticked it is the whole filter.
        sqlQ += "trim(type) = 'ALL'";
        sharedPrefEdit.putString("SHOW", sqlQ);
        sharedPrefEdit.apply();
    }


    private void doDatabaseSetUp() {
        // setting up from scratch, so use a complete build
        // and pick up site and results data all over again
        sitesdone = DbBuilder.getSiteData(this, ALLid);
        // Only this complete results load passes true; the update loads pass false.
        resultsdone = DbBuilder.getResultsData(this, RESid, true);

        // Deletions run after the complete load, so any listed sites that the full file adds are
        // removed again.
        deletesdone = DbBuilder.deleteSites(this, DeleteId);

        sitesdone = DbBuilder.getSiteData(this, SitesUpdateId3);
        // An update's results are loaded only when its sites file added at least one site.
        if (sitesdone > 0) resultsdone = DbBuilder.getResultsData(this, ResultsUpdateId3, false);

        DbBuilder.tweakpre49db(this, vcode);
        updatesdone = DbBuilder.correctSites(this, UpgradeId);
        correctionsdone = DbBuilder.correctSites(this, CorrectId);   // tweak the sites database
        updatesdone = DbBuilder.correctSites(this, BritstopId);

        SharedPreferences.Editor sharedPref = PreferenceManager.getDefaultSharedPreferences(this).edit();
        sharedPref.putInt("APPVERSION", vcode);
        // The full build writes DATAVERSION back unchanged, whereas doDatabaseUpdate sets it to
        // vcode.
        sharedPref.putInt("DATAVERSION", dataVersion);
        sharedPref.putLong("LASTDATADATE", System.currentTimeMillis());
        // SHOW is replaced by a single-term filter without trim, which stays until a checkbox
        // change rebuilds it.
        sharedPref.putString("SHOW", "type = 'ALL'"); // show 'em all
        sharedPref.apply();
    }

    /**
     * Two update file pairs are applied in turn, and the returned value is the site count from the
     * second pair.
     */
    private int doDatabaseUpdate() {
        // only update the sites that have been inserted &/or updated

        sitesdone = DbBuilder.getSiteData(this, SitesUpdateId);
        if (sitesdone > 0) resultsdone = DbBuilder.getResultsData(this, ResultsUpdateId, false);

        sitesdone = DbBuilder.getSiteData(this, SitesUpdateId3);
        if (sitesdone > 0) resultsdone = DbBuilder.getResultsData(this, ResultsUpdateId3, false);

        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(this).edit();
        editor.putInt("APPVERSION", vcode);
        editor.putInt("DATAVERSION", vcode);
        editor.putLong("LASTDATADATE", System.currentTimeMillis());
        editor.apply();

        SimpleDateFormat longFormat = new SimpleDateFormat("dd/MM/yyyy", Locale.UK);
        // This reads through the activity's sharedPref field from onCreate; apply has already
        // updated the in-memory values, so the new time is seen.
        lastDate = sharedPref.getLong("LASTDATADATE", 1357255786000L);

        return sitesdone;
    }


    /**
     * Runs doDatabaseUpdate off the UI thread, while the spinner is created, shown and dismissed
     * on the UI thread.
     */
    private class DatabaseUpdate extends AsyncTask<Void, Void, Integer> {

        /**
         * Created when the task is constructed, which happens inside the dialog's click handler on
         * the UI thread.
         */
        private ProgressDialog dbspin = new ProgressDialog(NewSetUp.this);

        @Override
        protected Integer doInBackground(Void... args) {

            // all our stuff is done here on the backdrop
            doDatabaseUpdate();

            return ups;
        }

        // just before our backdrop processing begins
        protected void onPreExecute() {

            dbspin.setMessage("Updating your database...");
            dbspin.show();
        }

        // dismiss the spinner once the work is done
        protected void onPostExecute(Integer result) {
            if ((dbspin != null) && dbspin.isShowing()) {
                dbspin.dismiss();
            }
        }
    }


    private class FullDatabaseSetup extends AsyncTask<Void, Void, Integer> {

        /**
         * The spinner is tied to this activity and is dismissed in onPostExecute only while it is
         * still showing.
         */
        private ProgressDialog dbspin = new ProgressDialog(NewSetUp.this);

        @Override
        protected Integer doInBackground(Void... args) {

            // Runs the whole rebuild (full files, deletions, update files and corrections) on the
            // background thread.
            doDatabaseSetUp();

            return ups;
        }

        // just before our backdrop processing begins
        protected void onPreExecute() {

            dbspin.setMessage("Building a site database\n\n... please wait a few moments.");
            dbspin.show();
        }

        // dismiss the spinner once the work is done
        protected void onPostExecute(Integer result) {
            if (dbspin.isShowing()){
                dbspin.dismiss();
            }
        }
    }

}
