/*
 * Shows a square map centred on a postcode, with a compass drawing on top that plots up to three
 * transmitter bearings and a satellite dish azimuth. onCreate reads the intent extras, loads up to
 * three result rows from the database into the label and bearing fields, closes the database,
 * geocodes the postcode when a network is connected, and computes the dish azimuth and elevation.
 * Only then does it add a DrawView, whose onDraw reads those shared fields (the bearings, fsAzi,
 * centreX, centreY, mSize and postcodeForMap). The buttons toggle satellite view, return to
 * DisplayResults with the same extras, or save the site.
 */
package com.braterix.csv1;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.location.Address;
import android.location.Geocoder;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.maps.GeoPoint;
import com.google.android.maps.MapActivity;
import com.google.android.maps.MapController;
import com.google.android.maps.MapView;

import java.io.IOException;
import java.util.List;
import java.util.Locale;

public class ShowMap2 extends MapActivity {
	
	private static final String MY_MAP_KEY = "YOUR_MAPS_API_KEY";
	/**
	 * Static fallback coordinates used when geocoding yields nothing, and they keep the last
	 * geocoded value across instances in the process; with 52 and -2, a full postcode gives fsAzi
	 * round(143.5)=144 and fsElev round(24.2)=24.
	 */
	static double pclat=52;
	static double pclong=-2;
	Cursor mapCursor;
	String PCresult, postcodeForMap, Dcaller, nameresult, siteType;
	// A label stays a single space, as for a missing row, when no results are found.
	String firstText=" ", secondText=" ", thirdText=" ";
	/**
	 * Bearings are in degrees clockwise from north, and a value of 0 means no line is drawn for
	 * that row.
	 */
	int firstBearing, secondBearing, thirdBearing, fsAzi, fsElev;
	String resMode, resSat;
	DbHelper DbHelp;
	/**
	 * Holds the drawing centre, 0 and 100 until onCreate sets both to half of mSize.
	 */
	float centreX,centreY=100;
	Long resID;
	DrawView drawView;
	/**
	 * Side length in pixels of the square map and overlay.
	 */
	Integer mSize;
	GeoPoint point;
	MapController myMap;
	
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);       
        
     // Find the dimensions of the display
		DisplayMetrics dm = new DisplayMetrics();
		ShowMap2.this.getWindowManager().getDefaultDisplay().getMetrics(dm);
		int dispH = dm.heightPixels;
		int dispW = dm.widthPixels;
		
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.show_map);		
		
		// Widths under 350 are forced to 260, so a 320-pixel-wide screen uses 260.
		if (dispW < 350) {dispW=260;}
		
		// Portrait uses the width, and landscape uses the height less 100, so an 800x480 landscape
		// display gets 380.
		if (dispW < dispH) {
			mSize=dispW;
		} else {
			mSize=dispH-100;
		}
		
		FrameLayout ll = (FrameLayout) findViewById(R.id.maplayout);
		LinearLayout.LayoutParams fll = new LinearLayout.LayoutParams(mSize,mSize);
		ll.setLayoutParams(fll);

 // Get the postcode for map
       Bundle extras = getIntent().getExtras();
       // resMode must arrive in the extras, because the equals call below dereferences it.
       if (extras != null) {
           postcodeForMap = extras.getString("PC");
           PCresult = extras.getString("postCode");
           nameresult = extras.getString("siteName");
           siteType = extras.getString("siteType");
           resID = extras.getLong("resultsID");
           resMode = extras.getString("resMode");
           Dcaller = extras.getString("calling");
       } 
        
       // check for Internet access, if not do not display map
       ConnectivityManager cm = (ConnectivityManager) this.getSystemService(Context.CONNECTIVITY_SERVICE);		
   		// ni is null when there is no active network, and that case is checked before the map is
   		// shown.
   		NetworkInfo ni = cm.getActiveNetworkInfo();
        
        DbHelp = new DbHelper(this);				// database utility class
       	DbHelp.open();
       	
       	// In "siteRes" mode the id names a club site's results, otherwise a normal results set.
       	if (resMode.equals("siteRes")) {
   			mapCursor = DbHelp.fetchClubResults(resID);} else {
   			mapCursor = DbHelp.fetchResults(resID);   				
   	}  //if there are no results then fetch the club ones - resID is zero
   	// When no rows come back, the club results with id 0 are read instead, and if that is empty
   	// too the bearings stay 0 and the labels stay a single space.
   	if (mapCursor.getCount()==0) {mapCursor.close(); mapCursor = DbHelp.fetchClubResults(0);};
   	if (mapCursor.getCount()!=0) {
   	mapCursor.moveToFirst();
   	
	firstBearing=0;
   	secondBearing=0;
   	thirdBearing=0;
   	

		// Each row gives a label made of align, station and rating, and its dir value becomes that
		// row's bearing.
		int firstDir = mapCursor.getInt(mapCursor.getColumnIndexOrThrow("dir"));
		String firstStation = mapCursor.getString(mapCursor.getColumnIndexOrThrow("station"));
		String firstAlign = mapCursor.getString(mapCursor.getColumnIndexOrThrow("align"));
		String firstRating = mapCursor.getString(mapCursor.getColumnIndexOrThrow("rating"));
		String firstChans = mapCursor.getString(mapCursor.getColumnIndexOrThrow("chans"));
		String firstWarn = mapCursor.getString(mapCursor.getColumnIndexOrThrow("warn"));		
		firstText=firstAlign + " " + firstStation + " " +firstRating;
		String[] firstR = {firstText,firstChans,firstWarn};
		firstBearing=firstDir;			     

	    // isLast is checked before moving, so with one row the second and third labels stay " "
	    // and their bearings stay 0.
	    if(!mapCursor.isLast()) {
	    	mapCursor.moveToNext();
	    	
	    		int secondDir= mapCursor.getInt(mapCursor.getColumnIndexOrThrow("dir"));
	    	    String secondStation = mapCursor.getString(mapCursor.getColumnIndexOrThrow("station"));
	    		String secondAlign = mapCursor.getString(mapCursor.getColumnIndexOrThrow("align"));
	    		String secondRating = mapCursor.getString(mapCursor.getColumnIndexOrThrow("rating"));
	    		String secondChans = mapCursor.getString(mapCursor.getColumnIndexOrThrow("chans"));
	    		String secondWarn = mapCursor.getString(mapCursor.getColumnIndexOrThrow("warn"));		
	    		secondText=secondAlign + " " + secondStation + " " +secondRating;
	    		secondBearing=secondDir;	
	    	    }else {secondText=" ";}

	    if(!mapCursor.isLast()) {
	    	mapCursor.moveToNext();

	    		int thirdDir = mapCursor.getInt(mapCursor.getColumnIndexOrThrow("dir"));
	    	    String thirdStation = mapCursor.getString(mapCursor.getColumnIndexOrThrow("station"));
	    		String thirdAlign = mapCursor.getString(mapCursor.getColumnIndexOrThrow("align"));
	    		String thirdRating = mapCursor.getString(mapCursor.getColumnIndexOrThrow("rating"));
	    		String thirdChans = mapCursor.getString(mapCursor.getColumnIndexOrThrow("chans"));
	    		String thirdWarn = mapCursor.getString(mapCursor.getColumnIndexOrThrow("warn"));		
	    		thirdText=thirdAlign + " " + thirdStation + " " +thirdRating;
	    		thirdBearing=thirdDir;	
	    	    }else {thirdText=" ";}
   	}
   	// Everything is read, and the buttons below reopen the database when they need it.
   	mapCursor.close();
   	DbHelp.close();
        
   	Button backbutton = (Button) findViewById(R.id.backtotable);
	Button savebutton = (Button) findViewById(R.id.centermap);
	Button mapsat = (Button) findViewById(R.id.mapsat);
   	TextView freetitle = (TextView) findViewById(R.id.freehead);
   	TextView firstD = (TextView) findViewById(R.id.firstD);
   	TextView secondD = (TextView) findViewById(R.id.secondD);
   	TextView thirdD = (TextView) findViewById(R.id.thirdD);	
   	TextView freesat = (TextView) findViewById(R.id.freesat);	
   	
   	freetitle.setText("Freeview - "+nameresult);
	// Labels shorten " miles" to "m" and are trimmed, so a label ending "12 miles" shows "12m" and
	// a blank " " shows as empty.
	firstD.setText(firstText.replace(" miles", "m").trim());
	secondD.setText(secondText.replace(" miles", "m").trim());
	thirdD.setText(thirdText.replace(" miles", "m").trim());
   // Map of the site
     final MapView mapOfSite = new MapView(this,MY_MAP_KEY); 
	 mapOfSite.displayZoomControls(true);
	 mapOfSite.setSatellite(false);
	 mapOfSite.setLayoutParams(new MapView.LayoutParams(mSize,mSize,null,Gravity.CENTER));				 
        if (ni != null && ni.isConnected()) {
		ll.addView(mapOfSite);
		mapOfSite.setBuiltInZoomControls(true);
		mapOfSite.setClickable(true);
		     myMap = mapOfSite.getController();
		     // Only one address is requested, and on an IOException or no match the map is left
		     // uncentred while pclat and pclong keep their previous values.
		     Geocoder gc = new Geocoder(this,Locale.getDefault());	
		     List<Address> addresses;
		    try {
		    	addresses = gc.getFromLocationName(postcodeForMap,1);
			     if (addresses.size() > 0) {
		         pclat = addresses.get(0).getLatitude();
		         pclong = addresses.get(0).getLongitude();

		     	// GeoPoint takes microdegrees, so 52.5 becomes 52500000.
		     	point = new GeoPoint((int) (pclat * 1E6), (int) (pclong * 1E6));		     		     	
		     	myMap.setCenter(point);
			    myMap.setZoom(16);		     
			    mapOfSite.invalidate();			    	 
			     }
		    }catch (IOException e) {	}
		 }
		
       	
        
   	// These use integer division, so an mSize of 261 puts the centre at 130.
   	centreX=mSize/2;
   	centreY=mSize/2;
    
    // Added after the map, the overlay is drawn above it in the FrameLayout.
    drawView = new DrawView(this);  		
    ll.addView(drawView);

		    mapsat.setOnClickListener(new Button.OnClickListener() {
				
        		public void onClick(View v)
        		{        
        	    	// The button shows the mode that the next tap switches to.
        	    	if (mapOfSite.isSatellite()) {
        	    		mapOfSite.setSatellite(false);
        	    		mapsat.setText("Sat");
        		}else {
        			mapOfSite.setSatellite(true); 
        			mapsat.setText("Map");
        		}        	    	
                	mapOfSite.invalidate();
        			}
        });
		
      	
        // A postcode longer than 3 characters uses offsets from the geocoded position, so latitude
        // 53 and longitude -1 give azimuth round(144.5)=145 and elevation round(23.2)=23, while
        // shorter postcodes get a fixed 143 and 24.
        if (postcodeForMap.length()>3) {
        	fsAzi=(int)Math.round((pclong+2+143.5));
        	fsElev=(int)Math.round(24.2-(pclat-52));
        } else { fsAzi=143;
        		 fsElev=24;};
        // resSat is handed to DisplayResults by the back button.
        resSat = "FreeSat Astra2 - "+fsAzi+"°Azi : "+fsElev+"°Elev";;
        freesat.setText("Astra2 - "+fsAzi+"°Azi : "+fsElev+"°Elev");
        
        // All the original extras are passed back along with the satellite text, so DisplayResults
        // can rebuild its view for the same site.
        backbutton.setOnClickListener(new Button.OnClickListener() {                            
                public void onClick(View view) {
                	Bundle extras = new Bundle();
            		Intent mIntent = new Intent(getApplication(), DisplayResults.class);
            		mIntent.putExtras(extras);
            		mIntent.putExtra("PC", postcodeForMap);	    
            		mIntent.putExtra("siteName", nameresult);	    
            		mIntent.putExtra("postCode", PCresult);	    
            		mIntent.putExtra("siteType", siteType);	    
            		mIntent.putExtra("resultsID", resID);	 
            		mIntent.putExtra("resMode", resMode);
            		mIntent.putExtra("calling", Dcaller);
            		mIntent.putExtra("satResult", resSat);
                	startActivity(mIntent);
                }	});  
        
        savebutton.setOnClickListener(new Button.OnClickListener() {                            
            public void onClick(View view) {
            	// The non-short-circuit | evaluates both flags, and either one being set allows a
            	// save.
            	if (AllClubSites.subscribed|MainActivity.msubs) {
            		DbHelp.open();
            		// "club" saves the club site, while "online" inserts a new site and reads its
            		// _id back into resID, so later back navigation passes the saved row's id; any
            		// other caller only gets a notice.
            		if (Dcaller.equals("club")) {
                		Toast.makeText(getApplicationContext(), "Saved as "+siteType+" "+nameresult, Toast.LENGTH_SHORT).show();
                		DbHelp.doSaveClubSite(PCresult,nameresult,siteType,resID);
                	} else if (Dcaller.equals("online")) {
                		Toast.makeText(getApplicationContext(), "My Site saved for postcode "+PCresult, Toast.LENGTH_SHORT).show();
                		DbHelp.doMySiteInsert(PCresult,nameresult,siteType);
                		Cursor mySiteCursor = DbHelp.fetchMyNewSite(PCresult);
            			mySiteCursor.moveToFirst();
            			resID = mySiteCursor.getLong(mySiteCursor.getColumnIndexOrThrow("_id"));
            			mySiteCursor.close();
                		} else {Toast.makeText(getApplicationContext(), "The site is already saved!", Toast.LENGTH_LONG).show();}
            		DbHelp.close();
            	} else {
            		Toast.makeText(getApplicationContext(), " Feature is for subscribers only", Toast.LENGTH_LONG).show();
            	}
                
            }
            });
        
        
        ll.invalidate();      

    }
    
   /**
    * Deletes the stored results and finishes without calling the superclass method.
    */
   public void onBackPressed() {
		DbHelp.open();
	 	DbHelp.deleteResults();	
	 	finish();
   }
    
    @Override
    public void onDestroy() {
    	super.onDestroy();
    }      
	/**
	 * MapActivity requires this method, and returning false reports that no route is shown.
	 */
	protected boolean isRouteDisplayed() {
		return false;
	}

/**
 * Compass direction indicator
 * 
 */
	
public class DrawView extends ImageView {
	
	/**
	 * Paints are reused across draws and reconfigured on each onDraw.
	 */
	Paint textPaint = new Paint();
	Paint paint1 = new Paint();
	Paint paint2 = new Paint();
	Paint paint3 = new Paint();
	Paint paint4 = new Paint();
	Paint paint5 = new Paint();
	
    public DrawView(Context context) {
        super(context);
    }
      
       @Override
       public void onDraw(Canvas canvas) {
        	// The density factor scales sizes given in dp, so 15 becomes 30 pixels at density 2.
        	Float scale = getBaseContext().getResources().getDisplayMetrics().density;
        	// A full postcode keeps the background transparent so the map shows through, while a
        	// short one paints opaque grey over it.
        	if (postcodeForMap.length()>3) {
        		canvas.drawColor(0x00000000);
        	} else {
        		canvas.drawColor(0xFFCCCCCC);
        	}
	             textPaint.setColor(0xFF000000);
	             textPaint.setTextSize(15 * scale);
	             paint1.setColor(0xFF00ff00);
	             paint1.setStrokeWidth(5 * scale);
	             paint2.setColor(0xFFFFaa00);
	             paint2.setStrokeWidth(4 * scale);
	             paint3.setColor(0xFFFF0088);
	             paint3.setStrokeWidth(3 * scale);
	             paint4.setColor(0x88000000);  // cross lines
	             paint4.setStrokeWidth(1 * scale);
		         paint5.setColor(0xFF8888FF);
		         paint5.setStrokeWidth(2 * scale);
            // Lines are drawn third, then second, then first, so the first result sits on top; the
            // end point is (centreX*(1+sin b), centreY-centreX*cos b), so with centre 130 a
            // bearing of 90 ends at (260,130) on the right edge.
            if (thirdBearing>0) {canvas.drawLine(centreX, centreY, centreX*(sin(thirdBearing)+1), (centreY-centreX*cos(thirdBearing)), paint3);}
            if (secondBearing>0) {canvas.drawLine(centreX, centreY, centreX*(sin(secondBearing)+1), (centreY-centreX*cos(secondBearing)), paint2);}
            if (firstBearing>0) {canvas.drawLine(centreX, centreY, centreX*(sin(firstBearing)+1), (centreY-centreX*cos(firstBearing)), paint1);}
            // The satellite azimuth line is drawn unconditionally, even when no results exist.
            canvas.drawLine(centreX, centreY, centreX*(sin(fsAzi)+1), (centreY-centreX*cos(fsAzi)), paint5);
            canvas.drawLine(0, centreY, mSize, centreY, paint4);
            canvas.drawLine(centreX, 0, centreX, mSize, paint4);

              Drawable north = getResources().getDrawable(R.drawable.north); 
              // Icon bounds are fractions of the centre, so with factor 130 north spans 117,0 to
              // 143,26 and the caravan spans 121,124 to 138,135.
              int factor=(int) centreX;
      		   north.setBounds(9*factor/10, 0,11*factor/10, factor/5);
      		   north.draw(canvas);
              Drawable caravan = getResources().getDrawable(R.drawable.caravan32);
      		   caravan.setBounds(15*factor/16, 23*factor/24,17*factor/16, 25*factor/24);
      		   caravan.draw(canvas);

		              textPaint.setTypeface(Typeface.DEFAULT_BOLD);
			          textPaint.setTextAlign(Paint.Align.LEFT);
			          textPaint.setTextSkewX(0); 
			          // centreX is used as the y value, which is the vertical centre because the
			          // view is square.
			          canvas.drawText("270",0,centreX, textPaint);
		           	textPaint.setTextAlign(Paint.Align.CENTER);
		           	canvas.drawText("Tap to Zoom and Drag", centreX, mSize-32, textPaint);
		           	textPaint.setTextAlign(Paint.Align.RIGHT);
		            canvas.drawText("90",mSize-16,centreX, textPaint);
		            
		            
		            textPaint.setTextAlign(Paint.Align.LEFT);
	                textPaint.setTextSkewX(0.3f);
		        	// Skewed text is drawn at the tip of the satellite line.
		        	canvas.drawText(".(", centreX*(sin(fsAzi)+1), (centreY-centreX*cos(fsAzi)), textPaint);
      }
       // convert degrees to rads - multiply by 2*pi/360
       private float cos(int degs) {
    	   return (float) Math.cos(degs * 6.284F / 360.0F);

       }
       private float sin(int degs) {
    	   return (float) Math.sin(degs * 6.284F / 360.0F);
       }
}
    
}
