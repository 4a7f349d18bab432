/*
 * Holds one route's arrival data at a stop, with a comparator that orders routes by their soonest
 * bus.
 */
package com.fentador.sgtransit;

import java.util.Comparator;
import java.util.List;

public class BusArrival {
    public String routeNumber;
    public String loadStatus;
    List<Integer> arrivalMinutes;

    /**
     * Compares only the first entry, soonest first: 3 against 7 gives -4, so the 3-minute route
     * sorts first. An empty list throws.
     */
    public static final Comparator<BusArrival> ARRIVAL_ORDER =
            new Comparator<BusArrival>() {
                public int compare(BusArrival l1, BusArrival l2) {
                    return l1.arrivalMinutes.get(0) - l2.arrivalMinutes.get(0);
                }
            };

    public BusArrival(String routeNumber, String loadStatus, List<Integer> arrivalMinutes) {
        this.routeNumber = routeNumber;
        this.loadStatus = loadStatus;
        this.arrivalMinutes = arrivalMinutes;
    }
}
