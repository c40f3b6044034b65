/*
 * Shows a one-screen offer and records the user's answer in the default shared preferences.
 * onCreate reads saved state through loadData, picks the offer text from the subscribed flag, and
 * wires four click targets. Decline and ask-later each set fields, then call saveData before
 * finishing. The store button opens a Play store page and finishes without saving, and the
 * more-info view opens HelpGuide on a bundled HTML asset.
 */
package com.braterix.csv1;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import java.util.Calendar;
import java.util.GregorianCalendar;

public class LetterActivity extends Activity {

	Button fp2, mNoTnks, mSubLater;
    Integer mDeclined, mDeferred, mAppVersion;
    long tDeferred;
    boolean mAsked=true;
    boolean mSubscribed=false;
    boolean setReminder;
	
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.subs_screen);
        // This timestamp is overwritten by loadData on the next line, which falls back to 0 when
        // no DEFERRED value was saved.
        tDeferred=System.currentTimeMillis();
        
        loadData();
        
        final View purchase_view = findViewById(R.id.more_info);

        // Decline, ask later
        mNoTnks= (Button) findViewById(R.id.noTnks);
        mSubLater= (Button) findViewById(R.id.subscribeLater);
        
        fp2= (Button) findViewById(R.id.freepoint2);
        
        
        TextView purchaseView= (TextView) findViewById(R.id.screen_offer);
        
        if (mSubscribed) purchaseView.setText(getString(R.string.subs_refund));
        else purchaseView.setText(getString(R.string.subs_sale));
        
		mNoTnks.setOnClickListener(new View.OnClickListener() { 
			@Override
			public void onClick(View v) {
				// Stores the version read from APPVERSION, or 0 if it was never saved, as the
				// declined version.
				mDeclined=mAppVersion;
				tDeferred=System.currentTimeMillis();
				setReminder=false;
				
				// Save change to preferences
				saveData(false, 0);
				finish();
				}
		});

		// Go to freepoint 2 store page
		fp2.setOnClickListener(new View.OnClickListener() { 
			@Override
			public void onClick(View v) {
				setReminder=false;
				// Open freepoint2 in the store
				showFp2();
				finish();
			}
		});
		
		purchase_view.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				//Go to letter viewer
				letterViewer();
			}
		});	

		// Set reminder and ask later
		mSubLater.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				mDeferred = 1;
				tDeferred=System.currentTimeMillis();
				setReminder=true;
				// Save change to preferences
				saveData(false, 0);
				finish();
			}
		});
		
    }
    
@Override
public void onDestroy() {
    super.onDestroy();
	}

/**
 * Both callers pass false and 0, so SUBSDATE is written as 0 and LASTSUBSCHECK is left alone;
 * putInt unboxes mDeclined and mDeferred, which loadData has already set from onCreate.
 */
void saveData(boolean subscribed, long subDate) {
    SharedPreferences sp;
    SharedPreferences.Editor spe;
    

    // Set up stuff for internal storage
    sp = PreferenceManager.getDefaultSharedPreferences(this);
    spe = sp.edit();
    
    // mAsked starts true and is never reassigned in this class, so ASKEDSUBS is always stored as
    // true.
    spe.putBoolean("ASKEDSUBS", mAsked);
    spe.putBoolean("REMINDER", setReminder);
    spe.putInt("DECLINED", mDeclined);
    spe.putInt("DELAYED", mDeferred);
    spe.putLong("SUBSDATE", subDate);
    spe.putLong("DEFERRED", tDeferred);
    if (subscribed) spe.putString("LASTSUBSCHECK", getDate());
    
    // Write the data locally
    spe.apply();
   }

void loadData(){
    SharedPreferences sp;

    sp = PreferenceManager.getDefaultSharedPreferences(this);
    
	// Get the subs stuff from local prefs file
    mDeclined = sp.getInt("DECLINED", 0);
    mDeferred = sp.getInt("DELAYED", 0);
    mAppVersion = sp.getInt("APPVERSION", 0);
    mSubscribed = sp.getBoolean("SUBSCRIBED", false);

    // Get the deferral time
    tDeferred=sp.getLong("DEFERRED", 0);
}

String getDate() {
    Calendar cal = new GregorianCalendar();

    int yr = cal.get(Calendar.YEAR);
    int month = cal.get(Calendar.MONTH);
    // Calendar.MONTH counts from 0, so it is shifted by one; with no zero padding, day 5 with
    // month index 2 gives 5/3/ followed by the year.
    month = month + 1;
    int day = cal.get(Calendar.DATE);

    return day+"/"+month+"/"+yr;
}

private void letterViewer() {
	Intent subsIntent = new Intent(this, HelpGuide.class);
	subsIntent.putExtra("HTMLfile","file:///android_asset/retirement_letter.html");
	startActivity(subsIntent);
}

private void showFp2(){
	// Open the Google Play store page for Freepoint 2
	Intent goToFreepoint = new Intent(Intent.ACTION_VIEW);
	goToFreepoint.setData(Uri.parse("https://play.google.com/store/apps/details?id=com.braterix.freepoint2"));
    this.startActivity(goToFreepoint);		

}

public void onBackPressed() {
	super.onBackPressed();
	finish();
}

}
