/*
 * Plain holder for a saved stop's id and name, filled by StopDatabaseHelper and shown in the
 * favorites list.
 */
package com.fentador.sgtransit;

public class Stop {
    public String stopId;
    public String stopName;

    public String getStopId() {
        return stopId;
    }

    public void setStopId(String stopId) {
        this.stopId = stopId;
    }

    public String getStopName() {
        return stopName;
    }

    public void setStopName(String stopName) {
        this.stopName = stopName;
    }
}
