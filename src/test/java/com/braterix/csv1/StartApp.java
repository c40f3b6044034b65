package com.braterix.csv1;

import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Test;

/**
 * The start command (README): starts the app in Robolectric from its launcher activity, SplashScreen,
 * follows it to home and prints what home shows.
 */
public class StartApp extends AppTestBase {

    @Test
    public void start() {
        MainActivity main = launch();
        System.out.println("== " + main.getTitle() + ": " + main.getLocalClassName());
        print(main.findViewById(android.R.id.content));
    }

    private static void print(View view) {
        if (view instanceof EditText) {
            System.out.println("[ " + ((EditText) view).getHint() + " ]");
        } else if (view instanceof TextView) {
            System.out.println("(" + ((TextView) view).getText() + ")");
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) print(((ViewGroup) view).getChildAt(i));
        }
    }
}
