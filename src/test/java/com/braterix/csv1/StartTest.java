/*
 * Checks that the MainActivity returned by AppTestBase's launch() shows a "Get Results" button,
 * has the location, club, favourites and settings views, and has set MainActivity's static
 * postcodeBox.
 */
package com.braterix.csv1;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.widget.Button;

import org.junit.Test;

public class StartTest extends AppTestBase {

    @Test
    public void splashOpensHomeWithItsButtonsAndPostcodeBox() {
        MainActivity home = launch();
        assertEquals("Get Results", ((Button) home.findViewById(R.id.getWolf)).getText().toString());
        for (int id : new int[]{R.id.getlocationbutton, R.id.getclubbutton, R.id.getfavbutton, R.id.getsettings}) {
            assertNotNull(home.findViewById(id));
        }
        // postcodeBox is static, so it is read from the class, not from the launched instance.
        assertNotNull(MainActivity.postcodeBox);
    }
}
