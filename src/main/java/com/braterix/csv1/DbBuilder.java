/*
 * Loads comma-separated raw resources into the club tables: adding sites, adding results,
 * correcting sites, and deleting sites together with their results. Each public entry point
 * creates a DbHelper and a reader over the resource and stores both in static fields. It then
 * calls a worker that reads line by line inside one transaction and returns how many lines went
 * through without an exception. Because the state is static, only one load can run at a time, and
 * the workers work only after an entry point has set dbHelp and getCSV.
 */
package com.braterix.csv1;

import android.content.Context;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

class DbBuilder  {
	static String oneLine; 
	static	BufferedReader getCSV;
	static	DbHelper dbHelp; 
	static int count = 0;
	static int resultRecs=0;
	static int siteRecs = 0;
	static int deleteRecs = 0;
	static int correctRecs = 0;
	static String siteID;
	static String sitename;
	static String PC;
	static String siteref;
	static String sitetype;
	static String[] siteBits;
	
	/**
	 * Expects id, name, post code, type and reference in columns 0 to 4. A line with fewer columns
	 * throws, and the caller skips it. Splitting is plain, so a comma inside a name shifts every
	 * later column.
	 */
	static boolean makeSite(String line ) throws Exception{
				
		String[] bits = line.split(",");
		siteID = bits[0];
		sitename =   bits[1];
		// Apostrophes are stripped from the name, which is not trimmed, unlike the other fields.
		sitename =  sitename.replace("'","");			
		PC =  bits[2];
		siteref =  bits[4];
		sitetype =  bits[3];
		dbHelp.doClubInsert(siteID.trim(),  sitename,  PC.trim(),  sitetype.trim(), siteref.trim());
		return true;
		
	}
	
	/**
	 * Reads the static oneLine rather than a parameter, so it must follow the readLine that set
	 * it.
	 */
	static boolean  makeResult( ) throws Exception{
				
		String[] resultBits = oneLine.split(",");
		dbHelp.doClubResultInsert(resultBits);
		return true;
		
	}
	
	static int deleteSiteDatabase() {
	
		count = 0;
		try{
			dbHelp.open();
			dbHelp.startTransaction();
			// A failing line is skipped without being counted. An exception from readLine is
			// swallowed and reading resumes, and only end of file leaves the outer loop. The other
			// workers repeat this pattern.
			while (true) {
				try {
					while ((oneLine = getCSV.readLine()) != null) {
						try	{
							// Column 0 is the site id; the site and every club result with that
							// mysiteID are removed.
							String[] bits = oneLine.split(",");
							dbHelp.doSiteAndResultDelete(bits[0]);
							count += 1;
						}
						catch(Exception e)	{
					
						}
					}
					break;
				}
				catch(Exception e)	{
			
				}
			}
	} finally {
		// Marking the transaction successful in finally commits every row that went in, even when
		// other lines failed.
		dbHelp.setTransaction();
		dbHelp.finishTransaction();
		dbHelp.close();
	}
	
	    return count;
	}
	
	
	
	static int correctSiteDatabase() {

		count = 0;
		try{
			dbHelp.open();
			dbHelp.startTransaction();
			while (true) {
				try {
					while ((oneLine = getCSV.readLine()) != null) {
						try	{
							String[] bits = oneLine.split(",");
							// Fields are not trimmed here, unlike in makeSite. A line whose id
							// matches no row changes nothing but is still counted, because UPDATE
							// does not throw.
							dbHelp.doClubSiteCorrection(bits);
							count += 1;
						}
						catch(Exception e)	{
					
						}
					}
					break;
				}
				catch(Exception e)	{
			
				}
			}
	} finally {
		dbHelp.setTransaction();
		dbHelp.finishTransaction();
		dbHelp.close();
	}

	    return count;
	}


	static int makeSiteDatabase() {

		count = 0;
		try{
			dbHelp.open();
			dbHelp.startTransaction();
			while (true) {
				try {
					while ((oneLine = getCSV.readLine()) != null) {
						try	{
							 if (makeSite(oneLine)){
								 count += 1;
							 }	

						}
						catch(Exception e)	{
					
						}
					}
					break;
				}
				catch(Exception e)	{
			
				}
			}
	} finally {
		dbHelp.setTransaction();
		dbHelp.finishTransaction();
		dbHelp.close();
	}
	
	    return count;
	}
	
	
	
	
	static int makeResultsDatabase( ) {

		count = 0;
		// This placeholder row is inserted before the file and is not counted. doClubResultInsert
		// skips element 0, so the row gets mysiteID 0 and station "No transmitters in range.".
		// chans and warn hold the two advice phrases, and rating is padded to two spaces.
		String cantFind = "1,0,No transmitters in range.,,,This location is too isolated,,but a satellite system may work,,,2";
		String[] bits = cantFind.split(",");
		try{
			dbHelp.open();
			dbHelp.startTransaction();
			dbHelp.doClubResultInsert(bits);

			while (true) {
				try {
					while ((oneLine = getCSV.readLine()) != null) {
						try	{
				   	 			if (makeResult()) {
				   	 				count += 1;
				   	 			}
						}
						catch(Exception e)	{
					
						}
					}
					break;
				}
				catch(Exception e)	{
			
				}
			}
	} finally {
		dbHelp.setTransaction();
		dbHelp.finishTransaction();
		dbHelp.close();
	}
		
	    return count;
	}
	
	
	/**
	 * Same as makeResultsDatabase but without the placeholder row, appending results to the
	 * existing table.
	 */
	static int UpdateResultsDatabase( ) {

		count = 0;
		try{
			dbHelp.open();
			dbHelp.startTransaction();			 
			while (true) {
				try {
					while ((oneLine = getCSV.readLine()) != null) {
						try	{
				   	 			if (makeResult()) {
				   	 				count += 1;
				   	 			}
						}
						catch(Exception e)	{
					
						}
					}
					break;
				}
				catch(Exception e)	{
			
				}
			}
	} finally {
		dbHelp.setTransaction();
		dbHelp.finishTransaction();
		dbHelp.close();
	}
	    return count;
	}
	
	
	
	static int deleteSites(Context context, Integer Resource) {
    	dbHelp = new DbHelper( context);
		InputStream isc = context.getResources().openRawResource(Resource);
		getCSV = new BufferedReader(new InputStreamReader(isc));
		deleteRecs = deleteSiteDatabase();
		  try {   // close the file
			   getCSV.close();
		   } catch (IOException e) {
		       // A failure when closing the reader reports 0, even though the rows were already
		       // committed.
		       return 0;
		   } 
		return deleteRecs;
		
	}
	
	
	static int correctSites(Context context, Integer Resource) {
    	dbHelp = new DbHelper( context);
		InputStream isc = context.getResources().openRawResource(Resource);
		getCSV = new BufferedReader(new InputStreamReader(isc));
		correctRecs = correctSiteDatabase();
		  try {   // close the file
			   getCSV.close();
		   } catch (IOException e) {
		       return 0;
		   } 
		return correctRecs;
		
	}
	
	
	static int getSiteData(Context context, Integer Resource) {
    	dbHelp = new DbHelper( context);
		InputStream isc = context.getResources().openRawResource(Resource);
		getCSV = new BufferedReader(new InputStreamReader(isc));
		siteRecs = makeSiteDatabase();
		  try {   // close the file
			   getCSV.close();
		   } catch (IOException e) {
		       return 0;
		   } 
		return siteRecs;
		
	}
	
	
	
	
	/**
	 * When creation is true, the loader that first adds the placeholder row is used; otherwise
	 * lines are only appended.
	 */
	static int getResultsData(Context context, Integer Resource,  Boolean creation) {
    	dbHelp = new DbHelper( context);
		InputStream isc = context.getResources().openRawResource(Resource);
		getCSV = new BufferedReader(new InputStreamReader(isc));
		if (creation){
			resultRecs = makeResultsDatabase();
		}else{
			resultRecs = UpdateResultsDatabase();
		}
        	
		  try {   // close the file
			   getCSV.close();
		   } catch (IOException e) {
		       return 0;
		   } 
		return resultRecs;
		
	}
	
	

	static int countData(Context context, Integer Resource) {
   
		// This local count shadows the static one. Lines are counted without parsing, and dbHelp
		// is not used.
		int count = 0;
		InputStream isc = context.getResources().openRawResource(Resource);
		getCSV = new BufferedReader(new InputStreamReader(isc));
		try{
			while (true) {
				try {
					while ((oneLine = getCSV.readLine()) != null) {
						count += 1;
					}
					break;
				} catch(Exception e)	{
			
				}
			}
		}
		finally{
			  try {   // close the file
			   getCSV.close();
		   } catch (IOException e) {
		   } 
				
		}
		return count;	
	}
	
	
	/**
	 * Blanks club site comments marked 'filed' or 'new', then closes the connection shared by
	 * every DbHelper.
	 */
	static void tweakpre49db(Context context, int i) {

		dbHelp = new DbHelper( context);
		dbHelp.open();
		dbHelp.tweakOldDatabase(i);	
		dbHelp.close();
	}
		
	}
