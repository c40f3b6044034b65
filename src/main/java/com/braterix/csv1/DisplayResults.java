package com.braterix.csv1;

import android.app.ListActivity;
import android.database.Cursor;
import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.SimpleCursorAdapter;
import android.widget.TextView;

/**
 * Lists the stored results for the ID passed in the extras. The database and cursor are opened in
 * onResume and released in onPause.
 */
public class DisplayResults extends ListActivity {

	DbHelper DbHelp;
	Cursor mapCursor;
	LinearLayout resView;
	String PCresult, nameresult, Dcaller, satRes;
	String siteType, resMode;
	Long resID;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Set up layout
		setContentView(R.layout.results_list);

		resView = (LinearLayout) findViewById(R.id.resview);

		// The database is opened in onResume
		DbHelp = new DbHelper(this);
		
		// Retrieve arguments if any or initialise variable
		Bundle extras = getIntent().getExtras();
		if (extras != null) {
			PCresult = extras.getString("postCode");
			nameresult = extras.getString("siteName");
			siteType = extras.getString("siteType");
			// getLong returns 0 when "resultsID" is absent.
			resID = extras.getLong("resultsID");
			Dcaller = extras.getString("calling");
			resMode = extras.getString("resMode");
			satRes = extras.getString("satResult");
		}

		// Configure the UI elements
		resView = (LinearLayout) findViewById(R.id.resview);
		
	}

	private void Tidyup(){
		
	}
	
	/**
	 * A resMode of "siteRes" reads club results and any other value reads plain results. resMode
	 * must be non-null here or equals throws.
	 */
	private void fillData(long ID) {
		
		//UI addition for auto display of summary results
		//Fetch the result from DB
		if (resMode.equals("siteRes")) mapCursor = DbHelp.fetchClubResults(ID);
		else mapCursor = DbHelp.fetchResults(ID);

		// Map fields for display
		String[] from = new String[] { "align", "station", "chans", "rating", "warn"    };
		// Pairs with from[] by position, so both arrays must keep the same length and order.
		int[] to = new int[] { R.id.pointer, R.id.station, R.id.chans, R.id.rating, R.id.warning };

		// Create an adapter for rows in to fields in the form template
		SimpleCursorAdapter notes = new SimpleCursorAdapter(this, R.layout.result_row, mapCursor, from, to);

		//Add header and footer view
		ListView lv = getListView();
         // Header and footer are added once, on the first fill, before setListAdapter because
         // older ListView versions reject headers added after an adapter is set.
         if (lv.getHeaderViewsCount() == 0) {
         View header = getLayoutInflater().inflate(R.layout.results_head, null);
         lv.addHeaderView(header);
         View footer = getLayoutInflater().inflate(R.layout.results_foot, null);
         lv.addFooterView(footer);
         }
         
         // Update with supplied footer
         TextView foot1 = (TextView)findViewById(R.id.foot1);
 		foot1.setText(satRes);

		setListAdapter(notes);
	}

	
	@Override
	protected void onResume() {
		super.onResume();
		// Opened here because onPause closes it. fillData runs on every resume, so the list is
		// rebuilt each time.
		DbHelp.open();
		fillData(resID);
	}

	@Override
	protected void onPause() {
		super.onPause();
		// The cursor is closed before the database it reads from.
		mapCursor.close();
		DbHelp.close();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		DbHelp.close();
		// The cursor may already be closed by onPause, so any exception here is ignored.
		try {
			mapCursor.close();
		} catch (Exception e) {
		}
	}
}
