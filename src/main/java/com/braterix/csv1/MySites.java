/*
 * Shows the user's saved sites from DbHelper in a list, fetching rows by a filter code
 * (mySelection) and an ordering string (sortOrder) and swapping each new cursor into one
 * SimpleCursorAdapter. Filter buttons, sort buttons, the rename panel and the long-press menu each
 * change that state or the rows, then refetch. onPause closes both the database and the cursor, so
 * handlers reopen the helper before fetching and onResume rebuilds the list with the filter reset
 * to ALL. Tapping a row opens ShowMap2 with the row's fields as extras.
 */
package com.braterix.csv1;

import android.app.AlertDialog;
import android.app.ListActivity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.DisplayMetrics;
import android.view.ContextMenu;
import android.view.ContextMenu.ContextMenuInfo;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView.AdapterContextMenuInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.SimpleCursorAdapter;
import android.widget.TextView;

public class MySites extends ListActivity {

	/**
	 * Distinct ids for the long-press menu, matched in onContextItemSelected; the menu shows items
	 * in the order they are added, not by id.
	 */
	private static final int DELETE_ID = Menu.FIRST + 1;
	private static final int RENAME_ID = Menu.FIRST;
	private static final int CANCEL_ID = Menu.FIRST + 2;
	private static final int CLEAR_ALL = Menu.FIRST + 3;
	private Cursor mySitesCursor;
	private DbHelper DbHelpMe;
	/**
	 * Either "sitename" or "type DESC, _id DESC"; seeded from the MYSORTBY preference in onCreate,
	 * while the sort buttons change it only in memory.
	 */
	public String sortOrder = "sitename";
	/**
	 * Filter code passed to fetchMySites: "ALL", "MH", "LS", "CL", "CS", "LOC", "PC" or "CC".
	 */
	public String mySelection = "ALL";
	SharedPreferences sp;
	private SimpleCursorAdapter mySiteList;
	private View editpanel;
	private EditText myET;
	private View sitebuttons;
	private InputMethodManager imm;
	private Button fALL,fMH,fLS,fCL,fCC,fCCC,fCLUBS,fCS,fLOC,fPC;
	/**
	 * Copied from MainActivity.msubs; when false the filter buttons are disabled and no long-press
	 * menu is registered.
	 */
	private Boolean mySubs;
	LinearLayout mySiteView;
	/**
	 * Row id picked for renaming, set by the rename menu item and read when the edit box action
	 * fires.
	 */
	long recID;
	AlertDialog doClear;
	

	@Override
	public void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		setContentView(R.layout.mysite_list);
		
		sp = PreferenceManager.getDefaultSharedPreferences(this);
		
		editpanel = findViewById(R.id.editnameview);
		Button backbutton = (Button) findViewById(R.id.renamebutton);
		Button sortA2Z = (Button) findViewById(R.id.atozMySortPB);
		Button sortRecent = (Button) findViewById(R.id.recentSortPB);
		
		try {
			fALL = (Button)findViewById(R.id.filALL);
			fMH = (Button)findViewById(R.id.filMH);
			fLS = (Button)findViewById(R.id.filLS);
			fCLUBS = (Button)findViewById(R.id.filCLUBS);
			fCL = (Button)findViewById(R.id.filCL);
			fCS = (Button)findViewById(R.id.filCS);
			fLOC = (Button)findViewById(R.id.filLOC);
			fPC = (Button)findViewById(R.id.filPC);	
		
		} catch (Exception e) {}
		mySiteView = (LinearLayout) findViewById(R.id.mysitelist);
		TextView footTV = (TextView) findViewById(R.id.foot1);
		
		DisplayMetrics dm = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(dm); 
		int h = dm.heightPixels;
		int w = dm.widthPixels;
		float dx = dm.xdpi;
		float dy = dm.ydpi;

		myET = (EditText) findViewById(R.id.newnamebox);
		sitebuttons = findViewById(R.id.mysitebuttons);
		
		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(this);
		sortOrder = sp.getString("MYSORTBY", "sitename");
		
		DbHelpMe = new DbHelper(this);
		DbHelpMe.open();
		mySubs = MainActivity.msubs; 
		if (mySubs) registerForContextMenu(getListView());  //You need to tap and hold a row in order to get any data about that row
		
		// Built once and shown from the Clear All menu item; Yes deletes every saved site and
		// refetches with the current filter and sort, leaving an empty list.
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle("Clear My Sites");
		builder.setMessage("Are you sure you want to loose all the results you have saved?");
		builder.setCancelable(true);
		builder.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				dialog.cancel();
				DbHelpMe.deleteAllMySites();
				
				mySitesCursor = DbHelpMe.fetchMySites(mySelection, sortOrder);
				mySiteList.changeCursor(mySitesCursor);
				
			}
		});
		
		builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				dialog.cancel();
			}
		});
		doClear = builder.create();

		// If any filter button lookup returned null, the exception is swallowed here and the
		// buttons after it get neither enabling nor a listener.
		try {
			fALL.setEnabled(mySubs);
			fCLUBS.setEnabled(mySubs);
			fCL.setEnabled(mySubs);
			fCS.setEnabled(mySubs);
			fLOC.setEnabled(mySubs);
			fPC.setEnabled(mySubs);
			fLS.setEnabled(mySubs);
			fMH.setEnabled(mySubs);
		
		// Each filter sets mySelection, so rename, delete and clear all refetch with the chosen
		// filter.
		fALL.setOnClickListener(new OnClickListener(){
			public void onClick(View v) {
				DbHelpMe.open();
				mySitesCursor = DbHelpMe.fetchMySites(mySelection = "ALL", sortOrder);
				mySiteList.changeCursor(mySitesCursor);
				mySiteList.notifyDataSetChanged();
			}
		});
		fMH.setOnClickListener(new OnClickListener(){
			public void onClick(View v) {
				DbHelpMe.open();
				mySitesCursor = DbHelpMe.fetchMySites(mySelection = "MH", sortOrder);
				mySiteList.changeCursor(mySitesCursor);
				mySiteList.notifyDataSetChanged();
			}
		});
		fLS.setOnClickListener(new OnClickListener(){
			public void onClick(View v) {
				DbHelpMe.open();
				mySitesCursor = DbHelpMe.fetchMySites(mySelection = "LS", sortOrder);
				mySiteList.changeCursor(mySitesCursor);
				mySiteList.notifyDataSetChanged();
			}
		});
		fCL.setOnClickListener(new OnClickListener(){
			public void onClick(View v) {
				DbHelpMe.open();
				mySitesCursor = DbHelpMe.fetchMySites(mySelection = "CL", sortOrder);
				mySiteList.changeCursor(mySitesCursor);
				mySiteList.notifyDataSetChanged();
			}
		});
		fCS.setOnClickListener(new OnClickListener(){
			public void onClick(View v) {
				DbHelpMe.open();
				mySitesCursor = DbHelpMe.fetchMySites(mySelection = "CS", sortOrder);
				mySiteList.changeCursor(mySitesCursor);
				mySiteList.notifyDataSetChanged();
			}
		});
		fLOC.setOnClickListener(new OnClickListener(){
			public void onClick(View v) {
				DbHelpMe.open();
				mySitesCursor = DbHelpMe.fetchMySites(mySelection = "LOC", sortOrder);
				mySiteList.changeCursor(mySitesCursor);
				mySiteList.notifyDataSetChanged();
			}
		});
		fPC.setOnClickListener(new OnClickListener(){
			public void onClick(View v) {
				DbHelpMe.open();
				mySitesCursor = DbHelpMe.fetchMySites(mySelection = "PC", sortOrder);
				mySiteList.changeCursor(mySitesCursor);
				mySiteList.notifyDataSetChanged();
			}
		});
		// This button selects the "CC" code.
		fCLUBS.setOnClickListener(new OnClickListener(){
			public void onClick(View v) {
				DbHelpMe.open();
				mySitesCursor = DbHelpMe.fetchMySites(mySelection = "CC", sortOrder);
				mySiteList.changeCursor(mySitesCursor);
				mySiteList.notifyDataSetChanged();
			}
		});
		} catch (Exception e) {}
		
		// Orders by type descending, then by highest _id first within each type, and drops any
		// filter back to ALL.
		sortRecent.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				sortOrder = "type DESC, _id DESC";
				DbHelpMe.open();
				 
				setTitle("My sites grouped latest first");
				mySitesCursor = DbHelpMe.fetchMySites(mySelection = "ALL", sortOrder);
				mySiteList.changeCursor(mySitesCursor);
				mySiteList.notifyDataSetChanged();
				
			}});	
		
		sortA2Z.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				sortOrder = "sitename";
				DbHelpMe.open();
				setTitle("My sites sorted alphabetically");
				mySitesCursor = DbHelpMe.fetchMySites(mySelection = "ALL", sortOrder);
				mySiteList.changeCursor(mySitesCursor);
				mySiteList.notifyDataSetChanged();
			}
		});

		imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);

		// Closes the rename panel without renaming and hides the keyboard.
		backbutton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v){
				editpanel.setVisibility(View.GONE);
				sitebuttons.setVisibility(View.VISIBLE);
				imm.hideSoftInputFromWindow(myET.getWindowToken(),0);
			}
		});
		
		// Any editor action commits. The text is trimmed and, if not empty, stripped of single and
		// double quotes before saving: "  Joe's Hut " becomes "Joes Hut". Empty text renames
		// nothing, but the panel still closes and the box is cleared.
		myET.setOnEditorActionListener(new EditText.OnEditorActionListener() {  

		    public boolean onEditorAction(TextView v, int actionId,
		            KeyEvent event) {  
		        String v1 = v.getText().toString().trim();   
		        if (v1.length()!=0) { //if there is something to add then do it!
		        	
		        	String v2 = v1.replace("'", "").replace("\"", "");
		            DbHelpMe.open();
		            DbHelpMe.doMySiteRename(v2,recID);
		            mySitesCursor = DbHelpMe.fetchMySites(mySelection, sortOrder);
					mySiteList.changeCursor(mySitesCursor);
		        }  
		        v.setText("");
		        editpanel.setVisibility(View.GONE);
				sitebuttons.setVisibility(View.VISIBLE);
		        imm.hideSoftInputFromWindow(v.getWindowToken(),0);
		        return true;  
		        }  
		    });
		
		// First fetch uses the default ALL filter and the stored sort; the adapter binds sitename,
		// postcode, type and comment to the four row views.
		mySitesCursor = DbHelpMe.fetchMySites(mySelection, sortOrder);		

		String[] from = new String[]{"sitename","postcode","type","comment"};
		int[] to = new int[]{R.id.textStation,R.id.textPC,R.id.textType,R.id.textRef};
		mySiteList = new SimpleCursorAdapter(this, R.layout.newsite_row, mySitesCursor, from, to);

		View footer = getLayoutInflater().inflate(R.layout.mysite_footer, null);   
		
		// Added before setListAdapter; the false flag keeps the footer from being selectable, so
		// it does not reach onListItemClick.
		getListView().addFooterView(footer, null, false);

		setListAdapter(mySiteList);
		 

	}

	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenuInfo menuInfo) {//gets call when user does a long click on an item

		super.onCreateContextMenu(menu, v, menuInfo);
		menu.add(0, RENAME_ID, 0, "Rename site");
		menu.add(0, DELETE_ID, 0, R.string.menu_delete);
		menu.add(0, CLEAR_ALL, 0, "Clear All");
		menu.add(0, CANCEL_ID, 0, R.string.menu_cancel);
		
	}

	/**
	 * Rename and delete both read the row from AdapterContextMenuInfo; the footer sits after the
	 * rows, so the position indexes the cursor directly.
	 */
	public boolean onContextItemSelected(MenuItem item) {

		switch(item.getItemId()) {
		
			case RENAME_ID:
					// Shows the edit panel in place of the site buttons and puts the current name
					// in as a hint; the rename itself happens in the edit box action.
					AdapterContextMenuInfo info0 = (AdapterContextMenuInfo) item.getMenuInfo();
					editpanel.setVisibility(View.VISIBLE);
					myET.requestFocus();
					sitebuttons.setVisibility(View.GONE);
					recID = info0.id;
					mySitesCursor.moveToPosition(info0.position);
					String str = mySitesCursor.getString(mySitesCursor.getColumnIndex("sitename"));
					myET.setHint(str);
					
					return true;
			case CLEAR_ALL:
				doClear.show();
					
					return true;
			case DELETE_ID:
					// Deletes by row id, then refetches with the same filter and sort so the row
					// disappears.
					AdapterContextMenuInfo info = (AdapterContextMenuInfo) item.getMenuInfo();
					DbHelpMe.open();
					DbHelpMe.deleteMySite(info.id);
					mySitesCursor = DbHelpMe.fetchMySites(mySelection, sortOrder);
					mySiteList.changeCursor(mySitesCursor);
					return true;
			// Consumes the item so the menu just closes.
			case CANCEL_ID:
					return true;
			default:
					return super.onContextItemSelected(item);
		}		
	}

	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) {//gets called when the user selects an item from the displayed list
		super.onListItemClick(l, v, position, id);

		// A comment of exactly "saved" selects myRes mode with resultsID taken from _id; any other
		// comment selects siteRes mode and reads the comment column as a long for resultsID, so a
		// comment of "1234" sends 1234. Both modes open ShowMap2.
		String resMode = "myRes";
		Cursor c = mySitesCursor;
		c.moveToPosition(position);
		
		Bundle dGroup = new Bundle();
		Intent i;
		
		String cmnt = c.getString((c.getColumnIndexOrThrow("comment")));
		if (cmnt.equals("saved")) {
			resMode = "myRes";
			i = new Intent(this.getApplication(), ShowMap2.class);
		} else {
			resMode = "siteRes";
			i = new Intent(this.getApplication(), ShowMap2.class);
		}
		
		// dGroup is empty, so this adds no extras; PC and postCode both carry the postcode.
		i.putExtras(dGroup);
		i.putExtra("PC", c.getString(c.getColumnIndexOrThrow("postcode")));
		i.putExtra("siteName", c.getString(c.getColumnIndexOrThrow("sitename")));
		i.putExtra("postCode", c.getString(c.getColumnIndexOrThrow("postcode")));
		i.putExtra("siteType", c.getString(c.getColumnIndexOrThrow("type")));
		if (resMode.equals("myRes")) {
			i.putExtra("resultsID",c.getLong(c.getColumnIndexOrThrow("_id")));
		} else {
			i.putExtra("resultsID",c.getLong(c.getColumnIndexOrThrow("comment")));
		}
		
		i.putExtra("resMode", resMode);		
		i.putExtra("calling","mySites");
		startActivity(i);
		// Hidden while the map is shown; onResume makes it visible again.
		mySiteView.setVisibility(View.GONE);
	}
	
	/**
	 * If the rename panel has hidden the site buttons, back closes it and brings the buttons
	 * back; otherwise the activity finishes.
	 */
	public void onBackPressed(){
		if (sitebuttons.getVisibility() != View.VISIBLE) {
			editpanel.setVisibility(View.GONE);
			sitebuttons.setVisibility(View.VISIBLE);
			} else {
				mySiteView.setVisibility(View.GONE);
				finish();
			}

	}

	/**
	 * The database was closed in onPause, so it is reopened and the cursor refetched; the filter
	 * resets to ALL but the sort order carries over.
	 */
	protected void onResume() {
		super.onResume();
		DbHelpMe.open();
		mySitesCursor = DbHelpMe.fetchMySites(mySelection = "ALL", sortOrder);
		mySiteList.changeCursor(mySitesCursor);
		mySiteList.notifyDataSetChanged();
		setTitle("My saved sites");
		mySiteView.setVisibility(View.VISIBLE);
	}

	/**
	 * Closes the database and the current cursor, so nothing may read mySitesCursor until onResume
	 * fetches a new one.
	 */
	protected void onPause() {
		super.onPause();
		DbHelpMe.close();
		mySitesCursor.close();
	}
	
	@Override
	public void onDestroy()
	{
		super.onDestroy();
		// The cursor may already be closed by onPause; any exception from closing it again is
		// ignored.
		try {mySitesCursor.close();} catch (Exception ex) {}
		
	}

}
