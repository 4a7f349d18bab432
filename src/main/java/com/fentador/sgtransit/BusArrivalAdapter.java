/*
 * Turns each BusArrival into a row of the board list, showing the route number, up to three
 * arrival times and a colored marker for the bus load. getView reuses a recycled row when one is
 * given, clears its time slots and fills them again. getStatusDrawable picks the marker from the
 * load status text.
 */
package com.fentador.sgtransit;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.support.v4.content.ContextCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class BusArrivalAdapter extends ArrayAdapter<BusArrival> {

    public BusArrivalAdapter(Context context, ArrayList<BusArrival> arrivals) {
        super(context, 0, arrivals);
    }

    /**
     * Maps the three known status strings to three drawables. Any other text falls back to
     * circle_no, and so does a null status, whose equals call throws and is caught.
     */
    private Drawable getStatusDrawable(String loadStatus){
        Drawable img;
        try
        {
            if (loadStatus.equals("Seats Available")) {
                img = ContextCompat.getDrawable(getContext(), R.drawable.circle_free);
            }else if (loadStatus.equals("Standing Available")) {
                img = ContextCompat.getDrawable(getContext(), R.drawable.circle_stand);
            }else if (loadStatus.equals("Limited Standing")){
                img = ContextCompat.getDrawable(getContext(), R.drawable.circle_full);
            }else{
                img = ContextCompat.getDrawable(getContext(), R.drawable.circle_no);
            }
        }
        catch (NullPointerException e) {
            img = ContextCompat.getDrawable(getContext(), R.drawable.circle_no);
        }
        return img;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Check if an existing view is being reused, otherwise inflate the view
        BusArrival busArrival = getItem(position);

        if (convertView == null) {
            convertView = LayoutInflater.from(getContext()).inflate(R.layout.board_list_template, parent, false);
        }

        TextView tvRoute = (TextView) convertView.findViewById(R.id.tvRoute);
        TextView tvNext = (TextView) convertView.findViewById(R.id.tvNext);
        TextView tv2 = (TextView) convertView.findViewById(R.id.tv2);
        TextView tv3 = (TextView) convertView.findViewById(R.id.tv3);

        List<TextView> textViews = Arrays.asList(tvNext, tv2, tv3);

        // A recycled row keeps its old text, so every slot is cleared before the times are set.
        for (TextView textView : textViews) {
            textView.setText("");
        }
        // Only the first three times are shown: a list of 4, 9, 15 and 22 minutes fills the slots
        // with 4, 9 and 15. A list of two times leaves the third slot blank.
        for (int i = 0; i < busArrival.arrivalMinutes.size(); i++) {
            if (i < 3) {
                textViews.get(i).setText(String.valueOf(busArrival.arrivalMinutes.get(i)));
            }
        }
        tvRoute.setText(busArrival.routeNumber);
        // Only the next-bus slot gets the load marker.
        tvNext.setBackground(getStatusDrawable(busArrival.loadStatus));
        // Return the completed view to render on screen
        return convertView;
    }
}
