/*
 * Shows the club sites table as a list that can be filtered by preference, resorted by name or
 * post code, and narrowed by typing a name prefix, then hands a chosen site to the map screen.
 * Every query goes through one DbHelper, and each new cursor is passed to the adapter with
 * changeCursor, so ClubSitesCursor holds the rows on screen. The filter and sort come from the
 * default SharedPreferences keys SHOW and SORTS. They are read in onCreate and again in each
 * onResume, so a sort picked by button is replaced when the activity returns to the front.
 * Selecting a row also writes static fields of MainActivity before ShowMap2 starts.
 */
package com.braterix.csv1;

import android.app.ListActivity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.SimpleCursorAdapter;
import android.widget.TextView;

public class AllClubSites extends ListActivity {

	SharedPreferences sp;
	public static boolean subscribed = false;
	public static boolean autoUpdate = false;
	/**
	 * A raw SQL condition, not a value: DbHelper pastes it into a WHERE clause. Being static, it
	 * is shared by every instance of this activity and outlives it.
	 */
	static String siteFilter = "type = 'ALL'";
	/**
	 * Column name used verbatim after ORDER BY; the buttons set it to sitename or postcode.
	 */
	static String sortMode  = "sitename";
	/**
	 * The adapter maps the columns listed in onCreate onto newsite_row views. changeCursor closes
	 * the cursor it replaces, so old cursors need no separate close.
	 */
	private SimpleCursorAdapter sitelist;
	private Cursor ClubSitesCursor;
	private DbHelper DbHelp;
	private InputMethodManager imm ;
	private EditText myET;
	int dataVersion;
	int version;
    LinearLayout butpan;
    LinearLayout clubSiteView;


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.site_list);
        
		sp = PreferenceManager.getDefaultSharedPreferences(this);
		subscribed = sp.getBoolean("SUBSCRIBED", false);
		siteFilter = sp.getString("SHOW", "type = 'ALL'");
		sortMode = sp.getString("SORTS", "sitename");
       
		        Button atozSortButton = (Button) findViewById(R.id.atozSortPB);
		        Button areaSortButton = (Button) findViewById(R.id.areaSortPB);
		        Button cancelSearchButton = (Button) findViewById(R.id.cancelsearch);
		         
		         
		        // These listeners are attached before DbHelp and sitelist are assigned further
		        // down. That works because they only run on a click, after onCreate has finished.
		        areaSortButton.setOnClickListener(new View.OnClickListener() {
		  		  @Override
		  		  public void onClick(View v) {
		  			  siteFilter = sp.getString("SHOW","type = 'ALL'");
		  		      sortMode = "postcode";
		  		      // open() swaps in a fresh shared connection, so the query still works if
		  		      // another DbHelper instance has closed it.
		  		      DbHelp.open();
		  		      setTitle("Sites sorted by post code");
		  		      ClubSitesCursor = DbHelp.fetchClubSite(siteFilter, sortMode );
		  		      sitelist.changeCursor(ClubSitesCursor);
		  		 	  sitelist.notifyDataSetChanged();
		  		  }
		        });
		        
		        
		        cancelSearchButton.setOnClickListener(new View.OnClickListener() {
			  		  @Override
			  		  public void onClick(View v) {
			  			  
			  			  // Clearing the box fires onTextChanged with empty text, which restores
			  			  // the unsearched list.
			  			  myET.setText("");
	
			  		  }
			        });
		        
		        
		        atozSortButton.setOnClickListener(new View.OnClickListener() {
		    		  @Override
		    		  public void onClick(View v) {
		    			  siteFilter = sp.getString("SHOW","type = 'ALL'");
		    		      sortMode = "sitename";
		    		      DbHelp.open();
		    		      setTitle("Sites sorted alphabetically");
		    		      ClubSitesCursor = DbHelp.fetchClubSite(siteFilter, sortMode );
		    		      sitelist.changeCursor(ClubSitesCursor);
		    		 	  sitelist.notifyDataSetChanged();
		     		  }
		    	});
        
		        // The first query uses the preference values just read. onResume runs right after
		        // onCreate and repeats the query, replacing this cursor.
		        DbHelp  = new DbHelper(this);
		        DbHelp.open();
				ClubSitesCursor = DbHelp.fetchClubSite(siteFilter, sortMode );
			    // from and to must stay the same length and order: sitename goes to textStation,
			    // postcode to textPC, type to textType and comment to textRef.
			    String[] from = new String[]{"sitename","postcode", "type", "comment"};
			    int[] to = new int[]{R.id.textStation,R.id.textPC,R.id.textType, R.id.textRef};
			    sitelist = new SimpleCursorAdapter(this, R.layout.newsite_row, 
			    		ClubSitesCursor, from, to);
			    setListAdapter(sitelist);
			    
				myET  = (EditText) findViewById(R.id.search_box);  
				myET.setOnFocusChangeListener(new View.OnFocusChangeListener() {
				  @Override  
				  public void onFocusChange(View v, boolean hasFocus) {  
				      
				  }
				});
					
				myET.addTextChangedListener(new TextWatcher() {
				    public void afterTextChanged(Editable s) {
		
				    }
		
				    public void beforeTextChanged(CharSequence s, int start, 
				        int count, int after) {
				    }
		
				    // filter the list by the typed prefix, or show the full list when the box is empty
				    public void onTextChanged(CharSequence s, int start, 
				        int before, int count) {
				    	// The query reruns on each keystroke. Typing "Ab" gives the LIKE pattern
				    	// "Ab%", and search results are sorted by sitename whatever sortMode is.
				    	// Only the empty case uses sortMode.
				    	DbHelp.open();
			        	if (!s.toString().equals("")){
			        		ClubSitesCursor = DbHelp.searchClubSites(siteFilter, (s.toString() + "%"), "sitename");	
			        	}else{
			        		ClubSitesCursor = DbHelp.fetchClubSite(siteFilter, sortMode );	
			        	}
		          	  	sitelist.changeCursor(ClubSitesCursor); 
		        		sitelist.notifyDataSetChanged();
				    }
				});
				
				imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
				

				// on "done", open the map directly when the search leaves a single site
				myET.setOnEditorActionListener(new TextView.OnEditorActionListener() {       
				     public boolean onEditorAction(TextView v, int actionId,
				            KeyEvent event) {
				    	        // The keyboard is hidden on every editor action, even when no map
				    	        // opens. actionId is not checked, and returning true marks the
				    	        // action as handled.
				    	        imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
				    	        // The row is read from ClubSitesCursor as it is currently
				    	        // positioned; unlike onListItemClick, no moveToPosition is done
				    	        // first.
				    	        if ((sitelist.getCount() == 1) && (!v.getText().toString().equals(""))){	 			    	        	
				    	        		Bundle b = new Bundle();
							    	    Intent intent = new Intent(getApplication(), ShowMap2.class);
							    	    intent.putExtras(b);
				    	        	    // postCode and PC both get the post code column. resultsID
				    	        	    // gets the site's _id, the same key that clubresults_db
				    	        	    // rows hold in mysiteID.
				    	        	    intent.putExtra("postCode",ClubSitesCursor.getString(ClubSitesCursor.getColumnIndexOrThrow("postcode")));
							    	    intent.putExtra("PC",ClubSitesCursor.getString(ClubSitesCursor.getColumnIndexOrThrow("postcode")));
					    		    	intent.putExtra("siteName", ClubSitesCursor.getString(ClubSitesCursor.getColumnIndexOrThrow("sitename")));
							    	    intent.putExtra("siteType", ClubSitesCursor.getString(ClubSitesCursor.getColumnIndexOrThrow("type")));
				    		    		    intent.putExtra("resultsID", ClubSitesCursor.getLong(ClubSitesCursor.getColumnIndexOrThrow("_id")));
							    	    intent.putExtra("resMode","siteRes");
							    	    intent.putExtra("calling","club");
							    	    startActivity(intent);
				    	        }
				    	        return true;
				            }

				    });
    
    }
    
    
    @Override
    public void onBackPressed(){
			// Closing here releases the connection shared by all DbHelper instances before the
			// activity ends.
			DbHelp.close();
			finish();
    }
    
    
    @Override
    protected void onListItemClick(ListView l, View v, int position, long id) {
      super.onListItemClick(l, v, position, id);
      
	     // The cursor must be moved to the tapped row first, because every getString below reads
	     // from its current position.
	     ClubSitesCursor.moveToPosition(position);
   	   	  // The chosen site is written into MainActivity's static fields, with PCmode set to 1, so
   	   	  // it stays available there after this screen is left.
   	   	  MainActivity.postcodeBox.setText(ClubSitesCursor.getString(ClubSitesCursor.getColumnIndexOrThrow("postcode")));
		  MainActivity.code = ClubSitesCursor.getString(ClubSitesCursor.getColumnIndexOrThrow("postcode"));
		  MainActivity.site = ClubSitesCursor.getString(ClubSitesCursor.getColumnIndexOrThrow("sitename"));
		  MainActivity.type = ClubSitesCursor.getString(ClubSitesCursor.getColumnIndexOrThrow("type"));
		  MainActivity.PCmode = 1;
		  Bundle b = new Bundle();
		    Intent intent = new Intent(getApplication(), ShowMap2.class);
		    intent.putExtras(b);
		    intent.putExtra("postCode",ClubSitesCursor.getString(ClubSitesCursor.getColumnIndexOrThrow("postcode")));
		    intent.putExtra("PC",ClubSitesCursor.getString(ClubSitesCursor.getColumnIndexOrThrow("postcode")));
    		    intent.putExtra("siteName", ClubSitesCursor.getString(ClubSitesCursor.getColumnIndexOrThrow("sitename")));
		    intent.putExtra("siteType", ClubSitesCursor.getString(ClubSitesCursor.getColumnIndexOrThrow("type")));
		    intent.putExtra("resultsID", ClubSitesCursor.getLong(ClubSitesCursor.getColumnIndexOrThrow("_id")));
		    intent.putExtra("resMode","siteRes");
		    intent.putExtra("calling","club");
		       startActivity(intent);
    }
   
    @Override
    protected void onResume() {
            super.onResume();
            DbHelp.open();
    		// Rereading the preferences picks up filter or sort changes made while this activity
    		// was not in front.
    		siteFilter = sp.getString("SHOW", "type ='ALL'");
    		sortMode = sp.getString("SORTS", "sitename");
            
            ClubSitesCursor = DbHelp.fetchClubSite(siteFilter, sortMode);   // get sites with active filter
    	    sitelist.changeCursor(ClubSitesCursor);
	 	   sitelist.notifyDataSetChanged();
    } 

   
    @Override
    protected void onPause() {
            super.onPause();
    }

    
    @Override
    public void onDestroy() {
            super.onDestroy();
            try{
            	// Any exception from closing is ignored so that destruction continues.
            	ClubSitesCursor.close();
            }
            catch (Exception e){};
    }
    
}
