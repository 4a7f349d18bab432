package com.fentador.sgtransit;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.util.ArrayList;

/**
 * Lists saved stops, reusing a stop_list_template row when Android passes a convertView.
 */
public class StopAdapter extends ArrayAdapter<Stop> {
    // Constructor
    public StopAdapter(Context context, ArrayList<Stop> stops) {
        super(context, 0, stops);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Check if an existing view is being reused, otherwise inflate the view
        Stop stop = getItem(position);

        if (convertView == null) {
            // There is no existing list item view to reuse, inflate a new view from a layout
            convertView = LayoutInflater.from(getContext()).inflate(R.layout.stop_list_template, parent, false);
        }
        // MainActivity's click listener reads the id back from tvStopID, so this view must always
        // hold the row's stop id.
        TextView tvStopID = (TextView) convertView.findViewById(R.id.tvStopID);
        TextView tvStopName = (TextView) convertView.findViewById(R.id.tvStopName);

        tvStopID.setText(stop.getStopId());
        tvStopName.setText(stop.getStopName());
        // Return the completed view to render on screen
        return convertView;
    }
}
