/*
 * Robolectric tests for the bus stop map, whose SupportMapFragment view is a vertical list of
 * TextView rows, one per marker, reading "title\nsnippet". Both getMapAsync and moveCamera post
 * their callbacks to the main looper, so every step drains it before markers are read. The tests
 * check which stops are loaded around the camera, when a camera move causes a reload, the start
 * position from the last GPS fix, and that tapping a marker opens that stop's board.
 */
package com.fentador.sgtransit;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.TextView;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;

import java.util.Arrays;
import java.util.Set;
import java.util.TreeSet;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class MapsActivityTest {

    private static MapsActivity openMap() {
        MapsActivity activity = Robolectric.setupActivity(MapsActivity.class);
        // Runs the posted map-ready and camera-change callbacks, so markers exist before the
        // caller reads them.
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    private static SupportMapFragment mapOf(MapsActivity activity) {
        return (SupportMapFragment) activity.getSupportFragmentManager().findFragmentById(R.id.map);
    }

    /** The stop numbers of the marker rows shown. */
    private static Set<String> markers(MapsActivity activity) {
        ViewGroup rows = (ViewGroup) mapOf(activity).getView();
        Set<String> stops = new TreeSet<>();
        for (int i = 0; i < rows.getChildCount(); i++) {
            // The first line of a row is the marker title, the stop number; a TreeSet makes the
            // comparison independent of row order.
            stops.add(((TextView) rows.getChildAt(i)).getText().toString().split("\n")[0]);
        }
        return stops;
    }

    private static void pan(MapsActivity activity, final double latitude, final double longitude) {
        // Zoom 15 is set with the move; idling runs both the posted map callback and the
        // camera-change report it posts, so the activity's listener sees the new position.
        mapOf(activity).getMapAsync(map -> map.moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(latitude, longitude), 15)));
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static Set<String> stops(String... numbers) {
        return new TreeSet<>(Arrays.asList(numbers));
    }

    @Test
    public void markersShowTheStopsNearTheCameraAndReloadAfterLongMoves() {
        MapsActivity activity = openMap();
        assertEquals(stops("04149", "04168", "04179", "07371"), markers(activity));
        // The snippet line is expected to hold the stop name.
        assertEquals("04168\nBras Basah Stn", ((TextView) findRow(activity, "04168")).getText().toString());

        pan(activity, 1.2920, 103.852013); // 444 m south: 07371 would fall out of a reload
        assertEquals(stops("04149", "04168", "04179", "07371"), markers(activity));

        pan(activity, 1.2905, 103.852013); // 611 m south of where the markers were loaded
        assertEquals(stops("04149", "04168", "04179"), markers(activity));
    }

    @Test
    public void cameraStartsAtTheLastGpsFixWhenPermitted() {
        // Permission and the last known fix are set before openMap, so the activity finds them
        // when it sets up the camera.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(1.2770);
        fix.setLongitude(103.8450);
        LocationManager locationManager = (LocationManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.LOCATION_SERVICE);
        shadowOf(locationManager).setLastKnownLocation(LocationManager.GPS_PROVIDER, fix);

        // Only stop 03129 is expected near this fix, unlike the four stops shown when no fix is
        // available.
        assertEquals(stops("03129"), markers(openMap()));
    }

    @Test
    public void tapOnAMarkerOpensItsBoard() {
        MapsActivity activity = openMap();
        // A click on a row calls the info window listener with that row's marker.
        findRow(activity, "04179").performClick();

        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(BoardActivity.class.getName(), started.getComponent().getClassName());
        // The stop is passed in its five-digit form, as the marker title shows it.
        assertEquals("04179", started.getStringExtra("stop"));
    }

    private static android.view.View findRow(MapsActivity activity, String stop) {
        ViewGroup rows = (ViewGroup) mapOf(activity).getView();
        for (int i = 0; i < rows.getChildCount(); i++) {
            // Matching on the number plus the line break keeps one stop number from matching a
            // longer one that starts with it.
            if (((TextView) rows.getChildAt(i)).getText().toString().startsWith(stop + "\n")) return rows.getChildAt(i);
        }
        // Fails the test with the stop number named, rather than a null view failing later.
        throw new AssertionError("no marker for " + stop);
    }
}
