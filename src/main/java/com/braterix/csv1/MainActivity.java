/*
 * Home screen that sends the user to postcode results, a current-location lookup, saved sites, the
 * club list or settings. onCreate reads shared preferences to decide whether to open the setup or
 * letter screens, builds four reusable alert dialogs and wires the button listeners. Location
 * listeners, registered by addLocationService once permission exists, count fixes in gotGPS and
 * gotNET. The My Location button opens MyLocation at once only after a GPS fix has been counted;
 * otherwise it offers a Wait choice that foundGPS later honours. MyLocation writes code, site,
 * type and PCmode back into the static fields, which the Get Results button reads to decide
 * between typed text and that located postcode.
 */
package com.braterix.csv1;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.PackageManager.NameNotFoundException;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

public class MainActivity extends Activity {

    Button             mypostcodeButton, mylocationButton, mysiteButton, settingsButton, clubButton;
    public static EditText    postcodeBox;
    DbHelper dbHelp;
    /**
     * waitFlag is 1 only while the user has chosen Wait in the waitGPS dialog; foundGPS consumes
     * it and resets it to 0.
     */
    static int  version, waitFlag;
    /**
     * While askGPS is true, Back shows a GPS reminder instead of closing; either button of the
     * setGPS dialog clears it again.
     */
    public static boolean  askGPS, callSettingsFlag, reminder, msubs;
    private LocationManager locService;
    private LocationListener locationListenerGPS;
    private LocationListener locationListenerNET;
    private AlertDialog      setGPS, waitGPS, locpermission, noWWW;
    private InputMethodManager imm;
	/**
	 * PCmode is 1 after MyLocation has filled postcodeBox and 0 once the user completes an edit;
	 * the Get Results listener reads it.
	 */
	static int gotGPS, gotNET, PCmode;
    /**
     * Set by MyLocation when it finishes, and sent by Get Results when the box still shows code
     * with PCmode 1.
     */
    public static String code, site, type;
    /**
     * Held in whole hours since the epoch, matching the arithmetic in onCreate.
     */
    long retireTime;
    private static final int LOCATION_PERMISSION_REQUEST = 101;

//-------------------------------------------- Handling Activities ---------------------------------------------

    private void CreateMenu(Menu menu) {
        // The item ids 0 to 3 given here are the cases MenuChoice switches on, so an id changed
        // here needs its case changed too.
        menu.setQwertyMode(true);
        menu.add(0, 0, 0, "User Guide" );
        menu.add(0, 1, 1, "Important Announcement");
        menu.add(0, 2, 2, "Freepoint 2");
        menu.add(0, 3, 3, "About");
    }

    /**
     * Returning true lets the menu be shown.
     */
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);
        CreateMenu(menu);
        return true;
    }

    public boolean onOptionsItemSelected(MenuItem item) {
        return MenuChoice(item);
    }

//--------------------------------------------------------------------------------------------------------------

@Override
protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

    DisplayMetrics metrics = new DisplayMetrics();
    getWindowManager().getDefaultDisplay().getMetrics(metrics);
    final int heightPixels = metrics.heightPixels;
    final int widthPixels = metrics.widthPixels;
    setContentView(R.layout.main);

    mypostcodeButton  	= (Button) findViewById(R.id.getWolf);
    mylocationButton 	= (Button) findViewById(R.id.getlocationbutton);
    clubButton       	= (Button) findViewById(R.id.getclubbutton);
    mysiteButton     	= (Button) findViewById(R.id.getfavbutton);
	settingsButton 		= (Button) findViewById(R.id.getsettings);
	postcodeBox  		= (EditText) findViewById(R.id.editText1);

	// The counters are static, so they are cleared here so that fixes counted by an earlier
	// instance do not satisfy the My Location check.
	dbHelp = new DbHelper(this);
	gotGPS = gotNET = 0;

    // Listeners are registered now when permission is already granted, otherwise once the
    // request is allowed (onRequestPermissionsResult). Until then locService is null, and the My
    // Location button lands in its catch branch.
    int permissionCheck = ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION);
    if (permissionCheck==PackageManager.PERMISSION_DENIED) {
        if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.ACCESS_FINE_LOCATION)) {
            Toast.makeText(this, "Location access is denied.", Toast.LENGTH_SHORT).show();
        } else {
            ActivityCompat.requestPermissions(this, new String[] {Manifest.permission.ACCESS_FINE_LOCATION}, LOCATION_PERMISSION_REQUEST);
        }
    } else addLocationService();

//------------------------  First launch to this version -------------

	SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
	boolean paid = prefs.getBoolean("ASKEDSUBS", false);
	int dff = prefs.getInt("DECLINED",0);
	int daf = prefs.getInt("DELAYED", 0);
	msubs = prefs.getBoolean("SUBSCRIBED", false);
	int oldversion = prefs.getInt("APPVERSION",1);
	long deferralBase = prefs.getLong("DEFERRED",0);
	long today = System.currentTimeMillis();
	long elapsedTime = (today-deferralBase)/1000/3600;
	// A stored version below 60, including the default of 1 when the key was never written, opens
	// the setup screen over this one.
	if(oldversion < 60)
	{ startActivity(new Intent(this.getApplication(), NewSetUp.class)); }

    retireTime = prefs.getLong("RETIRETIME", 0);
    reminder = prefs.getBoolean("REMINDER", false);
    // Worked example: del is hours since the letter last opened; with REMINDER on it reopens after
    // more than 72 hours, otherwise after more than 720 (30 days); a stored 0 makes del huge, so
    // it opens on first launch.
    long del = System.currentTimeMillis()/1000/3600-retireTime;
    if(((del>72) && reminder) || del>(30*24)) {
        // The time is saved before the letter starts so the next onCreate within the window does
        // not open it again.
        retireTime = System.currentTimeMillis() / 1000 / 3600;
        SharedPreferences.Editor edp = PreferenceManager.getDefaultSharedPreferences(this).edit();
        edp.putLong("RETIRETIME", retireTime);
        edp.apply();
        startActivity(new Intent(this.getApplication(), LetterActivity.class));
    }
//----------------------  Alert - GPS is off --------------------------------------------------

AlertDialog.Builder builderGPS = new AlertDialog.Builder(this);
builderGPS.setTitle("GPS is turned off");
builderGPS.setMessage("If on-site or outside, you may want to turn GPS on.");
builderGPS.setCancelable(false);
builderGPS.setNegativeButton("Not now", new DialogInterface.OnClickListener() {
    public void onClick(DialogInterface dialog, int id) {
        Intent myLocation = new Intent(getApplication(), MyLocation.class);
        // askGPS is tested before being cleared below, so when this dialog was the Back reminder
        // no location lookup starts.
        if (!askGPS & isOnline()) //  get MyLocation as normal unless ask this time to get GPS 1st
        {
            startActivity(myLocation);
        }
        MainActivity.askGPS = false;
        dialog.cancel();
    }
});
builderGPS.setPositiveButton("OK", new DialogInterface.OnClickListener() {
    public void onClick(DialogInterface dialog, int id) {
        // Toggling rather than setting means OK on the first GPS-off prompt sets askGPS, while OK
        // on the Back reminder clears it, so the next Back closes the app.
        MainActivity.askGPS = !MainActivity.askGPS;
        Intent callGPSSettingIntent = new Intent(android.provider.Settings.ACTION_LOCATION_SOURCE_SETTINGS);
        startActivity(callGPSSettingIntent);
        dialog.cancel();
    }
});
setGPS = builderGPS.create();
//----------------------------  wait for GPS to register location -----------------------------------------------------
AlertDialog.Builder builderWaitGPS = new AlertDialog.Builder(this);
builderWaitGPS.setTitle("Waiting for GPS location");
builderWaitGPS.setMessage("Continue using last known location or Wait for GPS update? ");
builderWaitGPS.setCancelable(false);
// Goes on with whatever last known fix MyLocation can read, without waiting for a new one.
builderWaitGPS.setNegativeButton("Continue", new DialogInterface.OnClickListener() {
    public void onClick(DialogInterface dialog, int id) {
        Intent myLocation = new Intent(getApplication(), MyLocation.class);
        if (isOnline())
        {
            startActivity(myLocation);
        }
        waitFlag = 0;
        dialog.cancel();
    }
});
builderWaitGPS.setPositiveButton("Wait", new DialogInterface.OnClickListener() {
    public void onClick(DialogInterface dialog, int id) {
        // Leaves the activity idle; foundGPS starts MyLocation when a listener next reports a fix.
        waitFlag = 1;
        dialog.cancel();
    }
});
waitGPS = builderWaitGPS.create();
//------------------------------------ Alert - offline -----------------------------------------------------------------
AlertDialog.Builder builderwww = new AlertDialog.Builder(this); // Offline alert
builderwww.setTitle("Offline alert");
builderwww.setMessage("You must be online with WiFi or 3/4/5g  to work find postcodes and get results.");
builderwww.setCancelable(false);
builderwww.setPositiveButton("OK", new DialogInterface.OnClickListener() {
    public void onClick(DialogInterface dialog, int id) {
        dialog.cancel();
    }
});
noWWW = builderwww.create();
//---------------------------------------- Alert - no permission for GPS ----------------------------------------------
AlertDialog.Builder builderlocationPermission = new AlertDialog.Builder(this); // no permission for GPS
        builderlocationPermission.setTitle("Location Access Error");
        builderlocationPermission.setMessage("Check you gave permission to use your phones location using its Settings App Freepoint Permissions. Alternatively re-install Freepoint and ALLOW access.");
        builderlocationPermission.setCancelable(false);
        builderlocationPermission.setPositiveButton("OK", new DialogInterface.OnClickListener() {
public void onClick(DialogInterface dialog, int id) {
        dialog.cancel();
    }
});
locpermission = builderlocationPermission.create();
//----------------------------------------------------------------------------------------------------------------------

imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
postcodeBox.setOnEditorActionListener(new TextView.OnEditorActionListener() {

		public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
			// Any editor action marks the box as user-typed text, hides the keyboard, and
			// returning true consumes the action.
			PCmode = 0;
			imm.hideSoftInputFromWindow
			(postcodeBox.getWindowToken(), 0);
			return true;
		}
	});
//----------------------------------------------- MY SITES ------------------------------------------------------------

	mysiteButton.setOnClickListener(new OnClickListener() {

            public void onClick(View v) {
            	Intent shortList = new Intent(getApplication(), MySites.class);
                startActivity(shortList);
}});

//---------------------------------------- POST MY LOCATION -----------------------------------------------------------

mylocationButton.setOnClickListener(new OnClickListener() {

	public void onClick(View v) {

		// Order of checks: offline shows noWWW; a device that has a GPS provider which is switched
		// off gets setGPS; otherwise a counted GPS fix opens MyLocation and no fix yet offers
		// waitGPS.
		if(isOnline()) {
            Intent myLocation = new Intent(getApplication(), MyLocation.class);
            try {
                if (!locService.isProviderEnabled(LocationManager.GPS_PROVIDER) & locService.getAllProviders().contains(("gps"))) {
                    setGPS.show();// no GPS fix this call, only GPS provider and not on
                    return;
                }
                // Only gotGPS is tested here, so a network fix alone still leads to waitGPS,
                // though it does trigger foundGPS if Wait was chosen.
                if (gotGPS>0 && isOnline()) startActivity(myLocation);
                else waitGPS.show();
            } catch (Exception e) {
                locpermission.show();
            }
        } else noWWW.show();
}});

//---------------------------------------- POST FILTERED SITE LIST ----------------------------------------------------

	clubButton.setOnClickListener(new OnClickListener() 
		{
    		public void onClick(View v)
    		{
    			Intent allClubs = new Intent( getApplication(), AllClubSites.class);
        		startActivity(allClubs);
            }
        });
	
//---------------------------------------- CALL MY SETTINGS -----------------------------------------------------------

	
	settingsButton.setOnClickListener(new OnClickListener() 
	{

		public void onClick(View v)
		{try{
            // Set true before NewSetUp starts; this class never sets it back to false.
            callSettingsFlag = true;
			Intent mySettings = new Intent(getApplication(), NewSetUp.class);
			startActivity(mySettings);
			}
		catch (ActivityNotFoundException e)
			{
			e.printStackTrace();
			}
		}
	});
		

//---------------------------------------- GET RESULTS BY POSTCODE ------------------------------------------

    mypostcodeButton.setOnClickListener(new OnClickListener()
    {
           public void onClick(View v)  // If typed then use the postcode, otherwise use the stored site
        {
           // Accepts 5 to 8 characters counted as typed, spaces and apostrophes included, for
           // example "AB12 3CD" is 8 and passes while "AB1" fails and shows PCalert.
           if((postcodeBox.getText().toString().length()>4) && (postcodeBox.getText().toString().length()<9))
           {
               Bundle b = new Bundle();
               Intent getResultsIntent = new Intent(getApplication(), GetResults.class);
               getResultsIntent.putExtras(b);
               // A postcode typed over the one MyLocation wrote is used as typed.
               if (PCmode == 0 || !postcodeBox.getText().toString().equals(code)) {
                   // Apostrophes are stripped after the length check, so "AB1'2" passes as 5
                   // characters and is sent as the 4-character "AB12".
                   String postcodeFILTERED = postcodeBox.getText().toString().replace("'", "");
                   getResultsIntent.putExtra("postCode", postcodeFILTERED);
                   getResultsIntent.putExtra("siteName", "using " + postcodeFILTERED);
                   getResultsIntent.putExtra("siteType", "PC");
                   getResultsIntent.putExtra("siteID", 0);
               } else {
                   // Sends the values MyLocation stored, where site reads "at " plus the postcode
                   // and type is "LOC".
                   getResultsIntent.putExtra("postCode", code);
                   getResultsIntent.putExtra("siteName", site);
                   getResultsIntent.putExtra("siteType", type);
                   getResultsIntent.putExtra("siteID", 0);
               }
               // Connectivity is checked only after the intent is built; offline shows a short
               // toast rather than the noWWW dialog.
               if(isOnline()) startActivity(getResultsIntent);
               else OfflineAlert();
           }
            else PCalert();
    	}
    });

//--------------------------- app version ------------------------------------------------------------------------

    try {version = getPackageManager().getPackageInfo(getPackageName(), 0).versionCode;
    } catch (NameNotFoundException e) {version = 1;}

}
    //-----------------------------------End onCreate------------------------------------------------



//-------------------------------------- Menu Choice  ----------------------------------------------

private boolean MenuChoice(MenuItem item) {    // gets help info from menu
    // One HelpGuide intent serves both the user guide and About cases, which differ only in the
    // HTMLfile asset path.
    Bundle b = new Bundle();
    Intent tutorIntent = new Intent(this, HelpGuide.class);
    tutorIntent.putExtras(b);
    switch (item.getItemId()) {
        case 0:
            tutorIntent.putExtra("HTMLfile", "file:///android_asset/userguide.html");
            startActivity(tutorIntent);
            return true;
        case 1:
            Intent letterIntent = new Intent(getApplication(), LetterActivity.class);
            // Offline, the announcement item does nothing and gives no message.
            if(isOnline()) startActivity(letterIntent);
            return true;
        case 2:
            // Opens the store listing for the other app through ACTION_VIEW, leaving the choice of
            // handler to the system.
            Intent goFree = new Intent(Intent.ACTION_VIEW);
            goFree.setData(Uri.parse("https://play.google.com/store/apps/details?id=com.example.freepoint2"));
            startActivity(goFree);
            return true;
        case 3:
            tutorIntent.putExtra("HTMLfile", "file:///android_asset/mylinks.html");
            startActivity(tutorIntent);
            return true; }

    // Ids outside 0 to 3 are still reported as handled.
    return true; }

//--------------------- Finish on Back-------------------------------------------------------

    public void onBackPressed() {
    // Default Back handling runs only when no GPS reminder is pending; with a reminder pending the
    // activity stays open.
    if (!askGPS) super.onBackPressed();
        SharedPreferences.Editor spf;
        spf = PreferenceManager.getDefaultSharedPreferences(this).edit();
        // ASKEDSUBS is cleared on every Back.
        spf.putBoolean("ASKEDSUBS", false);
        spf.apply();
        if (askGPS){
            setGPS.setTitle("GPS is turned on");
            setGPS.setMessage("Turn off GPS to save power when you have finished.");
            setGPS.show();
            return; // home stays open under the reminder
        }
            else                 askGPS = false; // reset for next time
    finish(); }

//------------------------- OfflineAlert Network -------------------------------------------------
	
private void OfflineAlert() 
	{
	// Message text comes from the no_network string resource.
	Toast.makeText(this, R.string.no_network, Toast.LENGTH_SHORT).show();
	}
//------------------------- Invalid postcode alert -------------------------------------------------

private void PCalert()
{
    // The wording matches the 5 to 8 character check in the Get Results listener.
    Toast.makeText(this, "Enter a valid postcode, 5 to 8 characters, then tap Get Results again.", Toast.LENGTH_LONG).show();
}

//---------------------- Check for network -------------------------------------------------------

public boolean isOnline() {
    ConnectivityManager cm = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
    NetworkInfo ni = cm.getActiveNetworkInfo();
    // No active network gives null and so offline; a network that is still connecting counts as
    // online.
    return ni != null && ni.isConnectedOrConnecting();
}

    @Override
    public void onDestroy()
    { super.onDestroy();
        // Listeners are removed so fixes stop reaching a destroyed activity; the null checks cover
        // a permission never granted or a provider the device lacks, and exceptions are ignored.
        try {
            if (locService  != null && locationListenerGPS != null) locService.removeUpdates(locationListenerGPS );
            if (locService  != null && locationListenerNET != null) locService.removeUpdates(locationListenerNET );
        } catch (Exception e) { } }

    @Override
    public void onResume()
    { super.onResume();
    }

//------------------------------------------------------------------------------------------------

 private void addLocationService()
   { locService = (LocationManager) getSystemService(Context.LOCATION_SERVICE);

       // Each listener is created and registered only when the device offers that provider.
       if(locService.getAllProviders().contains(LocationManager.GPS_PROVIDER)) {
           locationListenerGPS = new LocationListener() {
               public void onLocationChanged(Location location) {
                   // One-shot: the first fix is counted, the listener unregisters itself, then
                   // foundGPS resumes a pending Wait.
                   gotGPS++;
                   locService.removeUpdates(locationListenerGPS);
                   if (gotGPS > 0) foundGPS();
               }

               @Override
               public void onProviderDisabled(String provider) {
               }

               @Override
               public void onProviderEnabled(String provider) {
               }

               @Override
               public void onStatusChanged(String provider, int status, Bundle extras) {
               }
           };
           // Asks for GPS updates at most every 1000 ms with no minimum distance; a
           // SecurityException from revoked permission only shows a toast.
           try{locService.requestLocationUpdates(LocationManager.GPS_PROVIDER, 1000, 0, locationListenerGPS );}
       catch (SecurityException se){
           Toast.makeText(this, "Please check permission to access GPS settings.", Toast.LENGTH_SHORT).show();
       }
       }

       if(locService.getAllProviders().contains(LocationManager.NETWORK_PROVIDER)) {
           locationListenerNET = new LocationListener() {
               public void onLocationChanged(Location location) {
                   // Counted in gotNET, which the My Location button never reads; only the
                   // foundGPS call matters for flow.
                   gotNET++;
                   locService.removeUpdates(locationListenerNET);
                   if (gotNET > 0) foundGPS();
               }

               @Override
               public void onProviderDisabled(String provider) {
               }

               @Override
               public void onProviderEnabled(String provider) {
               }

               @Override
               public void onStatusChanged(String provider, int status, Bundle extras) {
               }
           };
           // Network updates are requested with no minimum time or distance, since the first one
           // unregisters the listener anyway.
           try {locService.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 0, 0, locationListenerNET);
           } catch (SecurityException se){
               Toast.makeText(this, "Please check permission to access your Network Location settings.", Toast.LENGTH_SHORT).show();}
       }
   }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Listeners are registered only for this request code with the first result granted; a
        // denial leaves locService null.
        if (requestCode == LOCATION_PERMISSION_REQUEST && grantResults.length > 0
                && grantResults[0] == PackageManager.PERMISSION_GRANTED) addLocationService();
    }

    // The fix the user chose to Wait for carries on as Continue does.
    private void foundGPS()
    {
        // Both listeners call here, and clearing waitFlag after the first launch stops the second
        // provider's fix from starting MyLocation again.
        if (waitFlag == 1) {
            if (isOnline()) startActivity(new Intent(getApplication(), MyLocation.class));
            waitFlag = 0;
        }
    }

}
