/*
 * Loads the URL passed in the HTMLfile extra into the layout's WebView; when the intent carries no
 * extras, nothing is loaded.
 */
package com.braterix.csv1;

import android.app.Activity;
import android.os.Bundle;
import android.webkit.WebView;

public class HelpGuide extends Activity {

	WebView mWebView;

	@Override
	public void onCreate(Bundle savedInstanceState) {
	super.onCreate(savedInstanceState);
	setContentView(R.layout.wolfy);

	// Retrieve arguments
	Bundle extras = getIntent().getExtras();
	if (extras != null) {

		String htmlFile = extras.getString("HTMLfile");
		mWebView = (WebView)findViewById(R.id.webby);
        mWebView.loadUrl(htmlFile);
	}
	}
}
