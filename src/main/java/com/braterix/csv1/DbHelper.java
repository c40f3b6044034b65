/*
 * Wraps one SQLite database with four tables: the user's own sites (mysites_db) and their results
 * (results_db), and a club site list (clubsites_db) with its results (clubresults_db). The
 * connection lives in static fields, so every DbHelper instance uses the same one. open() must run
 * before any query, and close() on any instance ends it for all. Result rows are tied to sites
 * through mysiteID and carry a saved state: 0 when unsaved, 1 once attached to a site, 2 for club
 * rows. Queries hand back raw Cursors to the caller.
 */
package com.braterix.csv1;

import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class DbHelper {

	private static final int NO = 0;
	private static final int SAVED = 1;
	private static final String DATABASE_NAME = "csvdata4";
	private static final String RESULTS_TABLE_CREATE =
	 "create table results_db (_id integer primary key autoincrement, mysiteID long, " +
     "station text, dir text, align text, chans text,  signal text, warn text , distn text, rating text, saved text )";
	
	private static final String MYSITES_TABLE_CREATE =
			"create table mysites_db (_id integer primary key autoincrement," +
			"sitename text, postcode text, type text, comment text)";

  	/**
  	 * There is no autoincrement here: _id takes the site id from the load file, and club results
  	 * refer to it.
  	 */
  	private static final String CLUBSITES_TABLE_CREATE =  "create table clubsites_db (_id integer primary key, " +
	"sitename text, postcode text, type text, comment text)";
	
	/**
	 * SQLite fills _id when null is inserted; mysiteID holds the club site id.
	 */
	private static final String CLUBRESULTS_TABLE_CREATE = 
		"create table clubresults_db (_id integer primary key,mysiteID long, " +
		"station text, dir text, align text, chans text,  signal text, warn text , distn text, rating text, saved text)";

	/**
	 * Raising this runs onUpgrade, which drops and recreates the club tables, so they must be
	 * reloaded afterwards; the user tables are kept.
	 */
	private static final int DATABASE_VERSION = 14;

	private final Context mCtx;
	/**
	 * Each open() replaces both statics with a new helper and database.
	 */
	private static DatabaseHelper myDbHelper;
	private static SQLiteDatabase myDb;
	

	public DbHelper(Context ctx) {
		this.mCtx = ctx;
	}

	public void close() {
		
		// The null check makes a second close() do nothing.
		if (myDbHelper != null) {
			myDbHelper.close();
			myDbHelper = null;
		}

	}
	

	public DbHelper open() throws SQLException {
		myDbHelper = new DatabaseHelper(mCtx);
		myDb = myDbHelper.getWritableDatabase();
		return this;
	}
	
	
	public boolean deleteClubSites(){
		myDb.execSQL("DELETE FROM " + "clubsites_db");
		return true;
	}
	
	public boolean deleteAllMySites(){
		myDb.execSQL("DELETE FROM " + "mysites_db ");
		myDb.execSQL("DELETE FROM " + "results_db ");
		return true;
	}
	
	public boolean deleteMySite(long rowid){
		myDb.execSQL("DELETE FROM " + "results_db WHERE mysiteID = '" + rowid + "'");
		myDb.execSQL("DELETE FROM " + "mysites_db WHERE _id = '" + rowid + "'");
		return true;
	}
	
	public boolean doResultInsert(String[] result){
		
		// New results get mysiteID -1 and saved 0 until doResultSave or doMySiteInsert claims
		// them. Exactly eight values are bound, station through rating.
		myDb.execSQL("INSERT INTO " + "results_db VALUES (" + null + ",'-1',"
		+ "?,?,?,?,?,?,?,?,"
		+NO  +")", new Object[]{result[0], result[1], result[2], result[3],
				result[4], result[5], result[6], result[7]} );
		return true;
	}
    
	
	public boolean doResultSave(long siteID){

		// Results not yet attached to a site carry mysiteID -1 (doResultInsert).
		myDb.execSQL("UPDATE " + "results_db SET mysiteID = ?, saved = '" + SAVED + "' WHERE mysiteID = -1", new Object[]{siteID});
		return true;
	}
		
	
	public boolean deleteResults(){
		// Removes only results that were never attached to a site.
		myDb.execSQL("DELETE FROM results_db WHERE saved = '" + NO + "' ");	
		return true;
	}
	
  
	public boolean deleteClubResults(){
		myDb.execSQL("DELETE FROM " + "clubresults_db");	
		return true;
	}
	
	
    public void startTransaction() {
	    myDb.beginTransaction();
	}
	
	public void finishTransaction() {
		myDb.endTransaction();
	}
	
	public void setTransaction() {
		myDb.setTransactionSuccessful();
	}
	
	public Cursor fetchMySites(String type,String sort) {
		// 'ALL' means no filter. Any other type matches as a prefix, so "X" also finds "X ", the
		// form doSaveClubSite stores. sort is pasted in as a column name.
		if (type.equals("ALL")){
			return myDb.rawQuery("SELECT * FROM mysites_db ORDER BY " + sort, null);
		}else {
			return myDb.rawQuery("SELECT * FROM mysites_db WHERE (type LIKE ? ) ORDER BY " + sort, new String[]{type + "%"});
		}	
	}
	
	public Cursor fetchMyNewSite(String postCode) {
			return myDb.rawQuery("SELECT * FROM mysites_db WHERE postcode = ?", new String[]{postCode});
	     }
	
	public Cursor fetchMySiteName(Long siteID) {
			return myDb.rawQuery("SELECT sitename FROM mysites_db WHERE _id  = '" + siteID + "'", null);
	     }
	
	
	public Cursor fetchResults(long siteID) {
		return myDb.rawQuery("SELECT * FROM " + "results_db" + " WHERE mysiteID = " + siteID, null);
     }
	
	
	public Cursor fetchClubResults(long siteID) {
		return myDb.rawQuery("SELECT * FROM " + "clubresults_db" + " WHERE mysiteID = " + siteID, null);
     }
	
	
	public Cursor fetchClubSite(String sites, String sort) {

		// sites is SQL pasted into WHERE, and the WHERE is skipped only when sites is exactly
		// 'ALL' in quotes. The activity default "type = 'ALL'" is a different string, so it
		// becomes WHERE (type = 'ALL').
		if (sites.equals("'ALL'")){
			return myDb.rawQuery("SELECT * FROM " + "clubsites_db ORDER BY "+ sort, null);
		}else {
			return myDb.rawQuery("SELECT * FROM " + "clubsites_db WHERE (" + sites + ") ORDER BY "+ sort, null);
		}		
	}
	
	public Cursor searchClubSites(String sites, String siteName, String sort) {

		// the typed name pattern is bound as an argument
		return myDb.rawQuery("SELECT * FROM " + "clubsites_db WHERE ((" + sites + ") AND (sitename LIKE ?)) ORDER BY "+ sort, new String[]{siteName});
			
	}

	
	public boolean doMySiteInsert(String postcode, String name,String type){
		// The new row is tagged 'new' so that the next UPDATE can find its _id. All unsaved
		// results, including pending -1 rows, then move to it and become saved, and the tag is
		// changed to 'saved'. The three steps must keep this order, and no other row may already
		// carry 'new'.
		myDb.execSQL("INSERT INTO " + "mysites_db VALUES (" + null + ","
		+ "?,?,"
		 +"?,'new' )", new Object[]{name, postcode, type});
		
	      myDb.execSQL("UPDATE " + "results_db " + 
	      "SET mysiteID = (select _id FROM mysites_db WHERE comment ='new')," +
	      "saved = '"+ SAVED + "'"+
	      " WHERE saved = '"+ NO + "'");
	      
	      
	      myDb.execSQL("UPDATE " + "mysites_db " +  
	    		 "SET comment ='saved' " +
	    		 "WHERE comment = 'new'");
	      
		return true;
	}
	
	public boolean doSaveClubSite(String postcode, String name,String type,Long ref){
		// Copies a club site into the user's list: type gets a trailing space, and the club id is
		// stored as text in comment.
		myDb.execSQL("INSERT INTO " + "mysites_db VALUES ("+ null + ",?,?,?,? ) ",
				new Object[]{name, postcode, type + " ", String.valueOf(ref)} );
		
		return true;
	}
	
	
	public boolean doClubInsert(String id, String name, String postcode,String type,String ref){
	
		// id must be numeric, as it becomes the row's _id.
		myDb.execSQL("INSERT INTO " + "clubsites_db VALUES (?,?,?,?,? ) ",
				new Object[]{id, name, postcode, type, ref});
		return true;
	}
	
	
	public boolean doMySiteRename(String name,long mysiteID){
	      myDb.execSQL("UPDATE " + "mysites_db " + 
	     		 "SET sitename = ? " +
	    		 "WHERE _id = " + mysiteID, new Object[]{name} );
		return true;
	}
	
	
	public int getSiteCount()
	{
	   String countQuery = "select * from  'clubsites_db'";
	   // Counts by loading every row and taking the size of the cursor.
	   Cursor cursor = myDb.rawQuery(countQuery, null);
	   if (cursor != null) {
	       int count = cursor.getCount();
	       cursor.close();
	       return count;
	   }    
	   return 0;
	}
	
	
	public int getResultCount()
	{
	   String countQuery = "select * from  'clubresults_db'";
	   Cursor cursor = myDb.rawQuery(countQuery, null);
	   if (cursor != null) {
	       int count = cursor.getCount();
	       cursor.close();
	       return count;
	   }    
	   return 0;
	}
	
	
	public boolean doClubResultInsert(String[] result){
		
		// Element 0 is not stored, and elements from 10 onward are ignored. Elements 1 to 9 fill
		// mysiteID through rating: distn gets a trailing space, rating gets a space on each side,
		// and saved is fixed at 2. An array with fewer than ten elements throws.
		myDb.execSQL("INSERT INTO " + "clubresults_db VALUES (" + null + ",?,?,?,?,?,?,?,?,?," + 2 +")",
				new Object[]{result[1], result[2], result[3], result[4], result[5], result[6], result[7],
				result[8] + " ", " " + result[9] + " "});
		return true;
	}
	
	
	public boolean doSiteAndResultDelete(String siteID){
		
		// siteID is pasted unquoted into both statements, so it must be a plain number. The site
		// and its results are removed together.
		myDb.execSQL("DELETE from " + "clubsites_db where _id = " + siteID );
		myDb.execSQL("DELETE from " + "clubresults_db where mysiteID = " + siteID );
		return true;
	}
	
	
	public boolean doClubSiteCorrection(String[] site){
		
		// The array follows the load file layout: id, name, post code, type and comment in
		// elements 0 to 4.
		myDb.execSQL("UPDATE " + "clubsites_db SET comment= ?,postcode= ?, type= ?,sitename= ? WHERE " + "_id = ?",
				new Object[]{site[4], site[2], site[3], site[1], site[0]});
		
		return true;
	}
	
	
	public boolean tweakOldDatabase(int i){
		
		myDb.execSQL("UPDATE " + "clubsites_db SET comment= '' " + 
				"WHERE comment = 'filed' or comment  = 'new' " );
		
		return true;
	}
	
	
	private static class DatabaseHelper extends SQLiteOpenHelper {

		DatabaseHelper(Context context) {
			super(context, DATABASE_NAME, null, DATABASE_VERSION);
		}

		@Override
		public void onCreate(SQLiteDatabase db) {
		// sites_db and both club tables are dropped every time. The user tables are only created,
		// and the ignored SQLException covers the case where they already exist, so saved sites
		// survive an upgrade.
		db.execSQL("DROP TABLE IF EXISTS " + "sites_db");
        db.execSQL("DROP TABLE IF EXISTS clubsites_db");
        db.execSQL("DROP TABLE IF EXISTS clubresults_db");
			
			try{
				db.execSQL(RESULTS_TABLE_CREATE);
				}
			catch(SQLException e) {}
			try{
				db.execSQL(MYSITES_TABLE_CREATE);
			}
			catch(SQLException e) {}
				
			db.execSQL(CLUBSITES_TABLE_CREATE);
			db.execSQL(CLUBRESULTS_TABLE_CREATE);
			
		}

		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
			// An upgrade just reruns onCreate, whatever the old and new versions are.
			onCreate(db);
		}
	}

}
