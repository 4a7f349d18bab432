/*
 * Shows a map of bus stops near the camera and opens a stop's board from its marker. When the map
 * is ready it centers on fixed city coordinates, then on the last GPS fix if location permission
 * is granted. Each camera move is compared with cameraLocation, the center at the last marker
 * load. The first move, and any move beyond refreshDistance, reloads the markers: loadStopMarkers
 * scans the bundled stops XML for stops within searchRadius of the camera target. Tapping a
 * marker's info window passes its title, the stop number, to BoardActivity.
 */
package com.fentador.sgtransit;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.util.Xml;

import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import java.io.InputStream;

import org.xmlpull.v1.XmlPullParser;

public class MapsActivity extends AppCompatActivity implements OnMapReadyCallback {

    /**
     * Set in onMapReady; the other methods that use it are called only from there or from the
     * listeners it installs.
     */
    private GoogleMap map;
    /**
     * lastLocation is the GPS fix read at startup. cameraLocation is the camera center where
     * markers were last loaded, and it is null until the first camera change.
     */
    Location lastLocation, cameraLocation;
    /**
     * Both are in meters, the unit Location.distanceTo returns. Markers reload after the camera
     * drifts more than 500 m from the last load point, and stops within 1000 m of the camera
     * target get markers.
     */
    float refreshDistance = 500, searchRadius = 1000;

    private void moveCamera(LatLng target){
        // Zoom level 15 is used for every recentering.
        CameraUpdate update = CameraUpdateFactory.newLatLngZoom(target, 15);
        map.moveCamera(update);
        map.animateCamera(update);
    }

    /**
     * Wraps a LatLng in a Location only so that distanceTo can measure meters between two points.
     */
    private Location toLocation(LatLng latlng){
        Location location = new Location("");
        location.setLatitude(latlng.latitude);
        location.setLongitude(latlng.longitude);
        return location;
    }

    /**
     * Returns null without permission, or when GPS has no stored fix. With permission it also
     * turns on the map's my-location layer, so map must already be set.
     */
    private Location getLastKnownLocation(){
        Location location = null;
        if ( ContextCompat.checkSelfPermission(
                this,
                android.Manifest.permission.ACCESS_FINE_LOCATION ) == PackageManager.PERMISSION_GRANTED )
        {
            //Permission granted
            map.setMyLocationEnabled(true);
            LocationManager lm = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
            //Get the default lastKnownLocation from GPS
            lastLocation = lm.getLastKnownLocation(LocationManager.GPS_PROVIDER);
            location = lastLocation;
        }
        return location;
    }

    @Override
    public void onMapReady(GoogleMap googleMap) {
        map = googleMap;
        // Fixed starting view, replaced by the last fix when one exists.
        LatLng sg_city = new LatLng(1.295992, 103.852013);
        moveCamera(sg_city);
        Location location = getLastKnownLocation();
        if (location != null){
            lastLocation = location;
            moveCamera(new LatLng(lastLocation.getLatitude(), lastLocation.getLongitude()));
        }

        map.setOnInfoWindowClickListener(new GoogleMap.OnInfoWindowClickListener() {
            @Override
            public void onInfoWindowClick(Marker marker) {
                Intent boardActivity = new Intent(MapsActivity.this, BoardActivity.class);
                // Markers are titled with the stop number, which BoardActivity reads as the "stop"
                // extra.
                boardActivity.putExtra("stop", marker.getTitle());
                startActivity(boardActivity);
            }
        });
        map.setOnCameraChangeListener(new GoogleMap.OnCameraChangeListener() {
            @Override
            public void onCameraChange(CameraPosition cameraPosition) {
                Location pos = toLocation(cameraPosition.target);
                //First execution
                if (cameraLocation == null) {
                    // The first camera event sets the reference point and loads markers. The
                    // distance below is then 0, so no second load follows.
                    cameraLocation = pos;
                    loadStopMarkers();
                }
                //For rest of the executions
                float change = cameraLocation.distanceTo(pos);
                if (refreshDistance < change){
                    cameraLocation = pos;
                    loadStopMarkers();
                }
            }
        });
    }

    public void loadStopMarkers() {
        try{
            // Removes all markers first, so each call draws only the stops near the current camera
            // target.
            map.clear();
            InputStream stopStream = getResources().openRawResource(R.raw.stops);

            //Creating an XmlPullParser
            XmlPullParser parser = Xml.newPullParser();
            parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, true);
            parser.setInput(stopStream,null);
            int eventType = parser.getEventType();

            String stopName = null;
            String stopNumber = null;
            // Zero marks a coordinate as not yet read, so a stop whose lat or lng is exactly 0 is
            // never drawn.
            double lat = 0;
            double lng = 0;

            while (eventType != XmlPullParser.END_DOCUMENT) {
                String eltName = parser.getName();
                switch (eventType) {
                    //Enter the row
                    case XmlPullParser.START_TAG:
                        if (eltName.equals("no")) {
                            // nextText reads the element's text and leaves the parser on its end
                            // tag. The next() call below steps past that tag, so these end tags
                            // never reach the switch.
                            stopNumber = parser.nextText();
                        } else if (eltName.equals("name")) {
                            stopName = parser.nextText();
                        }else if (eltName.equals("lat")){
                            lat = Double.parseDouble(parser.nextText());
                        }else if (eltName.equals("lng")){
                            lng = Double.parseDouble(parser.nextText());
                        }
                        // A marker is added once the current row has all four values and lies
                        // within searchRadius of the camera target.
                        if (lat != 0 && lng != 0 && stopNumber != null && stopName != null){
                            LatLng latLng = new LatLng(lat, lng);
                            Location cameraTarget = toLocation(map.getCameraPosition().target);
                            Location markerLocation = toLocation(latLng);
                            float markerDistance = cameraTarget.distanceTo(markerLocation);
                            if (markerDistance < searchRadius) {
                                map.addMarker(new MarkerOptions().position(latLng).title(stopNumber)
                                        .snippet(stopName));
                            }
                        }
                        break;
                    case XmlPullParser.END_TAG:
                        //Flush stop data at the end of each row
                        if (eltName.equals("row")) {
                            stopNumber = null;
                            stopName = null;
                            lat = 0;
                            lng = 0;
                        }
                        break;
                }
                eventType = parser.next();
            }
            //exit the file
            stopStream.close();
        }catch (Exception e){
            // A parse or read error stops the scan; markers added before it stay on the map.
            Log.e("ERROR", e.toString());
        }
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_maps);
        SupportMapFragment mapFragment = (SupportMapFragment) getSupportFragmentManager()
                .findFragmentById(R.id.map);
        // onMapReady runs later, once the map is ready, and map stays null until then.
        mapFragment.getMapAsync(this);
    }
}
