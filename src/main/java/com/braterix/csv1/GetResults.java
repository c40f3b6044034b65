package com.braterix.csv1;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.Toast;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;

/**
 * Downloads predictions in a background task, stores up to three parsed results, then opens
 * ShowMap2 and finishes.
 */
public class GetResults extends Activity {
	
	// Task to geolocate query and display results
	AsyncTask myTask;
	ProgressDialog txspin;
	AlertDialog resetPhone, wolfDown;
    String sitePostCode, siteName, siteType;
    DbHelper dbHelp;
	
	URL tvurl;
	InputStream tvcsv;
	BufferedInputStream bis;
	int current;
	String csv;
	String csvResult;
	String userpostcode;
	Button background;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Set up layout
		setContentView(R.layout.blankback);

		background = (Button)findViewById(R.id.canceltask);
		
		// Open the database
		dbHelp = new DbHelper(this);
        dbHelp.open();
        
		// Retrieve arguments if any or initialise variables
		Bundle getargs = getIntent().getExtras();
		
		// Set cancel button listener to exit
		background.setOnClickListener(new View.OnClickListener() {
		    public void onClick(View v) {
	    		// Interrupting lets a blocked read end early, and finish() closes the screen
	    		// without waiting for the task.
	    		myTask.cancel(true);
		    	current = -1; 
		    	finish();
		    }
		});
		
		// The task's error path shows wolfDown and reads sitePostCode, so this screen expects
		// these extras to be present.
		if (getargs != null) {
			sitePostCode = getargs.getString("postCode");
			siteName = getargs.getString("siteName");
			siteType = getargs.getString("siteType");
			
			// Create dialog for reset  geloc service
			AlertDialog.Builder resetDialog = new AlertDialog.Builder(this);
			resetDialog.setTitle("Freepoint cannot find the postcode");
			resetDialog.setMessage("The geolocation service seesm to have stopped. Try again and if the problem persists, turn off your phone completely and restart.");
			resetDialog.setCancelable(false);
			resetDialog.setNegativeButton("OK", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {
					dialog.cancel();
					finish();
				}
			});
			resetPhone = resetDialog.create();

			// Create dialog for wolfbane site down
			AlertDialog.Builder wolfDialog = new AlertDialog.Builder(this);
			wolfDialog.setTitle("Prediction site problem");
			wolfDialog.setMessage("Cannot get results from Wolfbane Cybernetics.\n\nThe site may be down, please check www.wolfbane.com for status if the problem persists.");
			wolfDialog.setCancelable(false);
			wolfDialog.setNegativeButton("OK", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {
					dialog.cancel();
					finish();
				}
			});
			wolfDown = wolfDialog.create();
		}
		
		//create task
		myTask = new gettxdata().execute();
		
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Leaving the screen abandons the lookup. onCancelled then shows a toast instead of
		// onPostExecute running.
		myTask.cancel(true);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		try{
			if (txspin != null && txspin.isShowing()) txspin.dismiss();
			myTask.cancel(true);
			dbHelp.close();
		}catch(Exception e){}
		this.finish();
	}
	//	
	// Giant nasty task to get the data
	//
	class gettxdata extends AsyncTask<Void, Void, Integer> {
		/**
		 * This dialog belongs to the task. The activity field with the same name is a separate
		 * variable.
		 */
		private ProgressDialog txspin = new ProgressDialog(GetResults.this);
		
		@Override
		protected Integer doInBackground(Void... arg0) {
			// Get the access list data for the first time
			// Using CSV format
			current = 0;
			// The first request uses a fixed location to check that the service answers before the
			// real query is sent.
			try {
				//URl to get a list of towers
    		    tvurl = new URL("http://" + System.getProperty("tvd.host", "203.0.113.10") + "/cgi-bin/tvd.exe?DX=M&OS=" +
    		    "LE93XX&HT=3&DX=D&CSV=Y");
    		} catch (MalformedURLException e) {
    			e.printStackTrace();
		    }
		    
		    // Read failures are only logged. The length check after this block decides the
		    // outcome: fewer than 100 characters returns -1.
		    try {
			/* Open a connection to that URL. */
			URLConnection ucon = tvurl.openConnection();
        	
			try (BufferedReader reader = new BufferedReader(new InputStreamReader(ucon.getInputStream()))) {
		       String line = null;

		       // read each line then append
		       while ((line = reader.readLine()) != null)
		     	  {
		     	  csv = csv + line;
		     	  }
			}

			} catch (IOException e) {
			e.printStackTrace();
	        }

		    // Send negative error for online site down
		    if (csv == null || csv.length() < 100) return -1;
   
      // Continue processing the query
      
			// Get the search results
			try {

				csvResult = "";
									
				// Spaces are removed so the postcode fits the query string, e.g. "AB1 2CD" becomes
				// "AB12CD". A null sitePostCode throws here.
				userpostcode = sitePostCode.replace(" ", "");
				
          		//URl to get a list of towers
        		tvurl = new URL("http://" + System.getProperty("tvd.host", "203.0.113.10") + "/cgi-bin/tvd.exe?DX=M&OS=" +
           		userpostcode + "&HT=4&CSV=Y");

          
               	} catch (MalformedURLException e) {
           			// Any negative value makes onPostExecute show the site-down dialog.
           			return -2;
       		}
			
		// A result shorter than 100 characters returns 0, which is reported as cancelled.
		// Otherwise the result length is returned, which is at least 100.
		try {
		/* Open a connection to that URL. */
		URLConnection ucon = tvurl.openConnection();
    	
		try (BufferedReader reader = new BufferedReader(new InputStreamReader(ucon.getInputStream()))) {
	       String line = null;

	       // read each line then append
	       while ((line = reader.readLine()) != null)
	     	  {
	     	   csvResult = csvResult + line; 
	     	  }
		}

		} catch (IOException e) {
		e.printStackTrace();
        }
		
		// Find the length of the string if error return this
		if (csvResult.length() < 100) return 0;
		else return csvResult.length();
		}
		
		/**
		 * Runs on the UI thread before doInBackground, so the spinner is visible for the whole
		 * download.
		 */
		protected void onPreExecute(){
			// Create and start the dialog to operate whilst running long task
			txspin.setMessage("Getting TV station recommendations - please wait a few moments.");

			txspin.show();
		}
		
	     protected void onCancelled() {
	        	 if (txspin.isShowing()) txspin.dismiss();
	        	 Toast.makeText(GetResults.this, "Results cancelled", Toast.LENGTH_LONG).show();
	     }		

		/**
		 * Negative values show the dialog, whose OK button finishes the screen. Zero or a
		 * cancelled task shows a toast. Positive values are parsed and stored, and every
		 * non-negative path finishes here.
		 */
		protected void onPostExecute(Integer result) {
			// Dismiss spin if still showing
			
			//and load results activity after task complete
			if (txspin != null && txspin.isShowing()){
					txspin.dismiss();
			}
			
			// Show errors, if no errors try to display results
			if (result < 0) {
				wolfDown.show();
			} else {
			if (isCancelled() || result <= 0) {
				Toast.makeText(GetResults.this, "Results cancelled", Toast.LENGTH_LONG).show();
			} else {
				// Get the results from the web search and process

				if (csvResult != null){
					//Process and store the CSV results
					WolfCSVparser.extractResults(csvResult);

					// open the DB
					dbHelp.open();
					//insert each result to the database
					if (WolfCSVparser.firstResult != null) dbHelp.doResultInsert(WolfCSVparser.firstResult);
					// Each parsed result is inserted only if present, so zero to three rows are
					// added.
					if (WolfCSVparser.secondResult != null) dbHelp.doResultInsert(WolfCSVparser.secondResult);
					if (WolfCSVparser.thirdResult != null) dbHelp.doResultInsert(WolfCSVparser.thirdResult);
					
					// Close the DB
					dbHelp.close();

					// Fix up some args for passing to the map
			    	Bundle mapargs = new Bundle();

			    	Intent displayMap = new Intent(getApplication(), ShowMap2.class);
			    	displayMap.putExtras(mapargs);
			    	
			    	// Add args for passing to map
			    	displayMap.putExtra("siteName", siteName);
			    	// postCode and PC carry the same space-free postcode.
			    	displayMap.putExtra("postCode", userpostcode);
			    	displayMap.putExtra("PC", userpostcode);
			    	displayMap.putExtra("siteType", siteType);
			    	displayMap.putExtra("resultsID", (long) -1);
			    	displayMap.putExtra("resMode", "getRes");
			    	displayMap.putExtra("calling", "online");
			    	
			    	startActivity(displayMap);

				}
			}
			// Finally
			GetResults.this.finish();
			}
		}
	}
}
