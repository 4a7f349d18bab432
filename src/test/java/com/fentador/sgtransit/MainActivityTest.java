package com.fentador.sgtransit;

import static org.junit.Assert.assertEquals;

import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    private static String rowText(ListView list, int position, int viewId) {
        return ((TextView) list.getChildAt(position).findViewById(viewId)).getText().toString();
    }

    @Test
    public void savedStopsShowAsRows() {
        StopDatabaseHelper db = new StopDatabaseHelper(RuntimeEnvironment.getApplication());
        db.addStop("04168", "Home");
        db.addStop("07371", "Work");

        MainActivity activity = Robolectric.setupActivity(MainActivity.class);
        ListView list = (ListView) activity.findViewById(R.id.listView);

        assertEquals(2, list.getChildCount());
        assertEquals("4168", rowText(list, 0, R.id.tvStopID));
        assertEquals("Home", rowText(list, 0, R.id.tvStopName));
        assertEquals("7371", rowText(list, 1, R.id.tvStopID));
        assertEquals("Work", rowText(list, 1, R.id.tvStopName));
    }
}
