package com.braterix.csv1;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;

public class SplashScreen extends Activity {

  @Override
public void onCreate(Bundle icicle) {
    super.onCreate(icicle);
    setContentView(R.layout.splash1);
    new Handler().postDelayed(new splashtimer(), 1000);    // 1000 is the  Delay time in Milliseconds.

  }
  class splashtimer implements Runnable         // Starts the main activity once the delay is over
  {
        @Override
        public void run() {

              startActivity(new Intent(getApplication(), MainActivity.class));     // After Delay task done new Activity is called.
               // finish() removes the splash from the back stack, so Back from MainActivity does
               // not return here.
               finish();
         }
  }
}
