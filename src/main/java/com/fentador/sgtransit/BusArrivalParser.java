/*
 * Parses an XML bus-arrival feed from a stream into a list of BusArrival objects, one per arrival
 * record. The feed's "updated" time is stored in lastUpdated, and minutesUntil measures each
 * EstimatedArrival against it. ServiceNo, Load and arrival minutes pile up until an "element" end
 * tag closes the record. lastUpdated lasts across calls, so an "updated" tag that comes after the
 * arrivals leaves them measured against the previous feed's time.
 */
package com.fentador.sgtransit;

import android.content.Context;
import android.os.NetworkOnMainThreadException;
import android.util.Log;
import android.util.Xml;

import java.io.InputStream;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import org.xmlpull.v1.XmlPullParser;

public class BusArrivalParser {
    /**
     * Stays null until an "updated" tag is read, and goes back to null if that tag's text fails to
     * parse.
     */
    public Date lastUpdated = null;
    private Context context;

    public BusArrivalParser(Context c) {
        context = c;
    }

    // Whole minutes from the feed's update time (or now) until the given time; 0 if not in the future
    private int minutesUntil(Date due) {
        int minutes;
        try {
            Date now = (lastUpdated != null) ? lastUpdated : new Date();
            // Example: due 10:07:30 and reference 10:00:00 gives 450000 ms, which is 7.5 minutes
            // and rounds to 8.
            minutes = (int) Math.round((due.getTime() - now.getTime()) / 1000.0 / 60.0);
            if (minutes < 1) minutes = 0;
        } catch (NullPointerException e) {
            minutes = 0;
        }
        return minutes;
    }

    private Date parseTime(String timeString) {
        Date date;
        // Text that does not match this pattern gives null, which minutesUntil turns into 0.
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ");
        try {
            date = dateFormat.parse(timeString);
        } catch (ParseException e) {
            date = null;
        }
        return date;
    }

    // Returns null if the stream could not be read or parsed
    public List<BusArrival> parseArrivals(InputStream in) {

        List<BusArrival> arrivals = null;
        try {

            arrivals = new ArrayList<BusArrival>();

            XmlPullParser myParser = Xml.newPullParser();
            myParser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, true);
            // A null encoding lets the parser detect the encoding itself.
            myParser.setInput(in, null);

            String routeNumber = null;
            String routeLoad = null;
            List<Integer> timeList = new ArrayList<Integer>();

            int event = myParser.getEventType();

            while (event != XmlPullParser.END_DOCUMENT) {
                String tag = myParser.getName();

                switch (event) {
                    case XmlPullParser.START_TAG:
                        if (tag.equals("updated")) {
                            lastUpdated = parseTime(myParser.nextText());
                        } else if (tag.equals("ServiceNo")) {
                            routeNumber = myParser.nextText();
                        } else if (tag.equals("Load")) {
                            routeLoad = myParser.nextText();
                            // An empty Load counts as missing, so this record is not emitted at
                            // its end tag.
                            if (routeLoad.isEmpty()) routeLoad = null;
                        } else if (tag.equals("EstimatedArrival")) {
                            String dueTime = myParser.nextText();
                            int minutes = minutesUntil(parseTime(dueTime));
                            // Arrivals due now or in the past are dropped, so a service's list may
                            // be empty.
                            if (minutes > 0) {
                                timeList.add(minutes);
                            }
                        }
                        break;
                    case XmlPullParser.END_TAG:
                        if (tag.equals("element") && (routeLoad != null)) {
                            Collections.sort(timeList);
                            arrivals.add(new BusArrival(routeNumber, routeLoad, timeList));
                            // The list is replaced, not cleared, because the previous one was
                            // handed to the BusArrival.
                            timeList = new ArrayList<Integer>();
                            routeLoad = null;
                        }
                        break;
                }
                event = myParser.next();
            }
            in.close();
        } catch (NetworkOnMainThreadException e) {
            Log.e("STUPID NETWORK ISSUE", e.toString());
            // Any failure drops the partly built list.
            arrivals = null;
        } catch (Exception e) {
            Log.e("ERROR", e.toString());
            arrivals = null;
        }
        return arrivals;
    }
}
