package com.draderen.kygoalbumoffline;

import static org.junit.Assert.assertNotNull;

import android.app.Activity;
import android.app.ListActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The app's start under Robolectric: launches the screen named by -Dscreen (Audio471013 when none
 * is named) through ServiceHost and prints what it shows. -Dtap=N taps row N first.
 */
@RunWith(RobolectricTestRunner.class)
public class StartScreen {

    @Test
    public void start() throws ClassNotFoundException {
        final String name = System.getProperty("screen", "Audio471013");
        final ServiceHost host = new ServiceHost();
        // The name gets this package's prefix, so -Dscreen takes a simple class name; asSubclass
        // fails unless that class is an Activity.
        final Activity screen = host.launch(Class.forName(StartScreen.class.getPackage().getName() + "." + name)
                .asSubclass(Activity.class)).get();
        final String tap = System.getProperty("tap");
        if (tap != null) {
            // -Dtap only works on a ListActivity screen; any other screen fails this cast.
            final ListActivity list = (ListActivity) screen;
            // Must be a whole number and a valid row of the list's adapter.
            final int row = Integer.parseInt(tap);
            list.getListView().performItemClick(null, row, list.getListAdapter().getItemId(row));
            host.settle();
        }
        final String shows = ServiceHost.shows(screen);
        System.out.println(shows);
        assertNotNull(shows);
    }
}
