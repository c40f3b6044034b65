/*
 * Looks up the postcode of the device's last known location and writes it back into MainActivity's
 * static fields. onCreate builds the failure dialog and starts getMyPC at once; onPreExecute picks
 * the newer of the GPS and network last-known fixes, doInBackground reverse-geocodes it, and
 * onPostExecute fills postcodeBox, code, site, type and PCmode 1. The cancel button, Back and
 * onPause all cancel the task, so onCancelled shows a toast and closes the screen instead.
 */
package com.braterix.csv1;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.Toast;

import java.io.IOException;
import java.util.List;
import java.util.Locale;

public class MyLocation extends Activity {
        	 
	/**
	 * Used for the site label, so it must hold the chosen postcode by onPostExecute.
	 */
	String gpspc = "NoLocation";
	private AsyncTask MyPC;
	Location loc = null, locFine = null, locCoarse = null;
	LocationManager lm;
	Button background;
	List<Address> addresses;
	AlertDialog noLocation;
	/**
	 * Hold fix timestamps in milliseconds since the epoch, or a fixed fallback when a provider
	 * gave no fix.
	 */
	long coarseAge, fineAge, locAge;
	String Lsuffix = "LNN";
        	
@Override
public void onCreate(Bundle savedInstanceState) {

    super.onCreate(savedInstanceState);
	AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle("Freepoint cannot find location");
		builder.setMessage("Check your phones location setting is ON.");
		builder.setCancelable(false);
		builder.setNegativeButton("OK", new DialogInterface.OnClickListener() 
		{public void onClick(DialogInterface dialog, int id) {
		dialog.cancel();
		MyLocation.this.finish();
			}});
		noLocation = builder.create();
        	 	 
	setContentView(R.layout.blankback);

	background = (Button) findViewById(R.id.canceltask);
	background.setOnClickListener(new OnClickListener() 
	{
		public void onClick(View v) 
			{
			// cancel(true) also interrupts the thread blocked in the geocoder loop.
			MyPC.cancel(true); 
			MyLocation.this.finish();    
			}
	});
	MyPC = new getMyPC().execute();

}

	@Override
	protected void onPause() 
	{    super.onPause();	
		 // Leaving the screen ends the lookup, so results never arrive for a screen no longer in
		 // front.
		 MyPC.cancel(true);        	
	}

    public void onBackPressed() 
    {    MyPC.cancel(true); 
         finish(); }
    
    
    public void onDestroy()
    { super.onDestroy(); }
//==================================  Find postcode of last known location ============================================
     class getMyPC extends AsyncTask<Void,  Void, String> { 
	
            protected void onCancelled (String code) 
            {
            	// Receives whatever doInBackground returned before stopping and puts it in the
            	// postcode box.
            	if(locspin.isShowing()) {
            		locspin.dismiss();}
            	
            	Toast.makeText(MyLocation.this, "My Location cancelled", Toast.LENGTH_LONG).show();
    			MainActivity.postcodeBox.setText(code);
            	MyLocation.this.finish();
            }       	
                	/**
                	 * Initialised when the task is constructed on the UI thread in onCreate,
                	 * before onPreExecute shows it.
                	 */
                	private ProgressDialog locspin = new ProgressDialog(MyLocation.this);
			@Override
			protected void onPreExecute() {
				locspin.setMessage
				("Trying to find your postcode");
         	    locspin.show();

					try{
                		// Cleared so a fix from an earlier run is never reused.
                		loc = locFine = locCoarse = null;
                		try {
                		lm = (LocationManager) 
							getSystemService(Context.LOCATION_SERVICE);
                		if(lm.getAllProviders().contains(LocationManager.GPS_PROVIDER))
							locFine = lm.getLastKnownLocation(LocationManager.GPS_PROVIDER);
                		if(lm.getAllProviders().contains(LocationManager.NETWORK_PROVIDER))
							locCoarse = lm.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
                		}
                		        		
                		catch (SecurityException se){
                		}
  
						// A provider with no fix gets the same fallback time, so a real fix is
						// normally chosen over a missing one.
						if (locCoarse!= null ) coarseAge = locCoarse.getTime();
						else coarseAge = 1391033911;
						if (locFine!= null) fineAge = locFine.getTime();
						else fineAge = 1391033911;
 
						// use the more recent of the two fixes
						if (coarseAge > fineAge ) { loc = locCoarse; Lsuffix = "LNN";}
						else { loc = locFine; Lsuffix = "LNG"; }	
                 
			 		} catch (Exception  e) {Toast.makeText(MyLocation.this, "Error raised by Location Manager", Toast.LENGTH_LONG).show();}
            }
		
			@Override
			protected String doInBackground(Void... params) {
		
			if(loc != null){
			 try {
				 Geocoder gcd = new Geocoder
				 (getApplicationContext(), Locale.getDefault());
				// Repeats the lookup, up to five addresses each time, until one comes back or the
				// task is cancelled.
				while( !isCancelled()){
					
		        addresses = gcd.getFromLocation
		        		(loc.getLatitude(), loc.getLongitude(), 5);
		        if(addresses.size() > 0) break;}
		        if (addresses.size() > 0)
		        {
		        	// Worked example: if the first two results give "AB1" and "AB12 3CD", the
		        	// second is taken because 3 is under 7; anything still null or under 5 after
		        	// the fourth becomes "ShortPC".
		        	gpspc = addresses.get(0).getPostalCode();
		        
		        	if ((gpspc == null || gpspc.length() < 7 ) && addresses.size() > 1)
					{gpspc = addresses.get(1).getPostalCode();}
		        		if ((gpspc == null || gpspc.length() < 7 ) && addresses.size() > 2)
						{gpspc = addresses.get(2).getPostalCode();}
		        	if ((gpspc == null || gpspc.length() < 7 ) && addresses.size() > 3)
					{gpspc = addresses.get(3).getPostalCode();}
		        		if (gpspc == null || gpspc.length() < 5 )
						{gpspc = "ShortPC";}
		        
		        }
			}
			catch (IOException e) {
			        // An I/O failure from the geocoder ends in "NoCode", which shows the
			        // noLocation dialog.
			        gpspc = "NoCode"; 
				}	
			
			    return gpspc;	
			}
			    return "NoCode";
	            }
			@Override
				
			protected void onPostExecute(String code) 
	  		{if(locspin.isShowing()) 
	  			{locspin.dismiss();}	
	  		 MainActivity.postcodeBox.setText(code);        				
		     MainActivity.code = code;
		     MainActivity.type = "LOC";
		     MainActivity.site = "at " + gpspc;       				
		     // PCmode 1 makes Get Results send these values for as long as the box still matches
		     // code.
		     MainActivity.PCmode = 1;
		     // Only "NoCode" keeps the screen open behind the dialog, whose OK closes it;
		     // "ShortPC" and real postcodes close at once.
		     if (code.equals("NoCode")) noLocation.show();
                else MyLocation.this.finish();}
	  } // end async task
}
