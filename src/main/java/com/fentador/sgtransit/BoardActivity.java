/*
 * Shows live bus arrivals for one stop and lets the user toggle that stop as a favorite. onCreate
 * reads the "stop" extra into stopId, titles the action bar from the bundled stops XML and starts
 * a fetch. requestBusArrivals downloads and parses the feed on a worker thread, and showArrivals
 * hands the list to the UI thread, where displayArrivals sorts it and refills the list.
 * Pull-to-refresh repeats the same fetch. The favorite menu item's checked state mirrors
 * StopDatabaseHelper and decides whether a tap adds or removes the stop.
 */
package com.fentador.sgtransit;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.design.widget.Snackbar;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathFactory;

import org.xml.sax.InputSource;

public class BoardActivity extends AppCompatActivity {
    ListView boardListView;
    StopDatabaseHelper stopDatabase;
    SwipeRefreshLayout swipeLayout;
    View boardView;
    /**
     * Set in onCreate from the intent and read later by refresh, favorite and dialog code; the
     * padding in fetchStopName never changes it.
     */
    String stopId;
    /**
     * Null until onCreateOptionsMenu runs; every method that touches item 0 depends on that having
     * happened.
     */
    private Menu optionsMenu;
    private String fetchStopName(String stopId){
        //Look up the stop name in the bundled stops XML
        if (stopId.length() == 4) {
            // Only the local parameter changes: "1012" becomes "01012" here, while the stopId
            // field keeps "1012".
            stopId = "0" + stopId;
        }
        // This stays the result only if a step below throws, because the catch block does nothing
        // else.
        String stopName = "None";
        try{
            XPath xPath = XPathFactory.newInstance().newXPath();
            InputStream inputStream = getResources().openRawResource(R.raw.stops);
            InputSource inputSource = new InputSource(inputStream);

            // Selects the text of the name element in the row whose no child matches the id.
            String expression = "//root/row[no=" + stopId + "]/name/text()";
            stopName = xPath.compile(expression).evaluate(inputSource);
            inputStream.close();
        }catch (Exception e){

        }
        return stopName;
    }

    /**
     * Called from the request thread; list adapters and views may only be touched on the UI
     * thread, so the display work is posted there.
     */
    private void showArrivals(final List<BusArrival> data) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                displayArrivals(data);
            }
        });
    }

    /**
     * The stop id goes into the query string as given. The response is handled on another thread,
     * so this returns at once.
     */
    private void fetchArrivals(String stop){
        String sourceURL = "http://datamall2.mytransport.sg/ltaodataservice/BusArrival?BusStopID=" + stop + "&SST=True";
        requestBusArrivals(sourceURL);

    }

    /**
     * Sorts a copy, so the parser's list is left unchanged; for example, first arrivals of 7, 2
     * and 5 minutes show as 2, 5, 7. A new adapter replaces the old one on each refresh. The
     * spinner is stopped only if all of this succeeds, and any exception is just logged.
     */
    private void displayArrivals(List<BusArrival> data){
        try{
            ArrayList<BusArrival> arrayOfBus = new ArrayList<>(data);
            Collections.sort(arrayOfBus, BusArrival.ARRIVAL_ORDER);
            BusArrivalAdapter adapter = new BusArrivalAdapter(this, arrayOfBus);
            boardListView.setAdapter(adapter);
            swipeLayout.setRefreshing(false);
        }catch (Exception e){
            Log.e("DISPLAY ERROR",e.toString());
            e.printStackTrace();
        }

    }

    /**
     * Network access runs on a new thread because Android does not allow it on the main thread.
     */
    private void requestBusArrivals(final String sourceURL){
        Thread requestThread = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    URL url = new URL(sourceURL);
                    HttpURLConnection urlConnection = (HttpURLConnection) url.openConnection();
                    // AccountKey carries the account key for the service, and Accept asks for an
                    // Atom XML body.
                    urlConnection.setRequestProperty("AccountKey", "YOUR_ACCOUNT_KEY");
                    urlConnection.setRequestProperty("Accept", "application/atom+xml");
                    urlConnection.setRequestMethod("GET");
                    urlConnection.setDoInput(true);
                    urlConnection.connect();
                    InputStream inputStream = urlConnection.getInputStream();
                    //Initialize the BusArrivalParser and parse the stream
                    BusArrivalParser parser = new BusArrivalParser(getApplicationContext());
                    List<BusArrival> arrivalData = parser.parseArrivals(inputStream);
                    showArrivals(arrivalData);
                } catch (FileNotFoundException e) {
                    e.printStackTrace();
                } catch (IOException e) {
                    // Other I/O failures, such as no connection, stop the spinner and show a
                    // Snackbar; both calls are posted to the UI thread.
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            swipeLayout.setRefreshing(false);
                            Snackbar.make(boardView, "Please check your internet", Snackbar.LENGTH_LONG).show();
                        }
                    });
                }
            }
        });
        requestThread.start();
    }


    /**
     * The refresh listener reads the stopId field only when the user swipes, so it sees the value
     * that onCreate assigns after this method returns.
     */
    private void initViews(){
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        boardView = findViewById(R.id.boardView);
        boardListView = (ListView) findViewById(R.id.boardlistview);
        swipeLayout = (SwipeRefreshLayout) findViewById(R.id.swipe_board);
        swipeLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                fetchArrivals(stopId);
            }
        });
    }

    /**
     * Item 0 of board_menu is treated as the favorite toggle. onOptionsItemSelected reads its
     * checked flag, so that flag must match the database here and after each add or remove.
     */
    private void updateFavoriteIcon(){
        if (stopDatabase.isStopSaved(stopId)){
            optionsMenu.getItem(0).setChecked(true);
            optionsMenu.getItem(0).setIcon(R.drawable.ic_favorite_white_48dp);
        }else{
            optionsMenu.getItem(0).setChecked(false);
            optionsMenu.getItem(0).setIcon(R.drawable.ic_favorite_border_white_48dp);
        }
    }

    private void initExtras(){

    }

    /**
     * Nothing is marked yet: the item becomes checked only when the dialog's SAVE step succeeds.
     */
    private void addFavorite(){
        showAddStopDialog(true);
    }
    /**
     * Deletes at once, with no confirmation, and unchecks the item to match.
     */
    private void removeFavorite(){
        stopDatabase.deleteStop(stopId);
        optionsMenu.getItem(0).setChecked(false);
        optionsMenu.getItem(0).setIcon(R.drawable.ic_favorite_border_white_48dp);
    }

    /**
     * The stop field is prefilled with stopId and made unfocusable, so only the description can be
     * typed, and that description is stored as the stop's name. Cancel leaves both the database
     * and the icon unchanged. An exception from addStop is logged and the icon stays unchecked.
     */
    protected void showAddStopDialog(final boolean isAdd) {
        LayoutInflater li = LayoutInflater.from(this);
        View dialogView = li.inflate(R.layout.dialog_add, null);

        final EditText stopText = (EditText) dialogView.findViewById(R.id.dlgStop);
        final EditText descText = (EditText) dialogView.findViewById(R.id.dlgDes);

        stopText.setText(stopId);
        descText.setText("");

        stopText.setFocusable(false);
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(BoardActivity.this);
        alertDialogBuilder.setView(dialogView);
        alertDialogBuilder
                .setCancelable(false)
                .setPositiveButton("SAVE",
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {

                                String stopName = descText.getText().toString();
                                //DataBase
                                try {
                                    stopDatabase.addStop(stopId, stopName);
                                    optionsMenu.getItem(0).setChecked(true);
                                    optionsMenu.getItem(0).setIcon(R.drawable.ic_favorite_white_48dp);
                                }catch (Exception e){
                                    Log.d("OOPS", "CANT ADD STOP");
                                }
                            }
                        })
                .setNegativeButton("Cancel",
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                dialog.cancel();
                            }
                        });
        AlertDialog alertDialog = alertDialogBuilder.create();
        alertDialog.show();
    }

    /**
     * Ends this screen directly instead of running the default back handling.
     */
    public void onBackPressed() {
        finish();
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The content view must be set before initViews looks up its views.
        setContentView(R.layout.activity_board);
        initViews();

        // Created before the options menu is built, because updateFavoriteIcon queries it from
        // there.
        stopDatabase = new StopDatabaseHelper(this);

        initExtras();

        Intent busIntent = getIntent();
        stopId = busIntent.getStringExtra("stop");
        ActionBar actionBar = getSupportActionBar();
        // Runs on the main thread and reads the bundled XML each time the screen opens.
        String stopName = fetchStopName(stopId);

        actionBar.setTitle(stopName);
        actionBar.setSubtitle("Stop " + stopId);

        fetchArrivals(stopId);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.board_menu, menu);
        // Stored before updateFavoriteIcon runs, because that method reads item 0 through this
        // field.
        optionsMenu = menu;
        updateFavoriteIcon();
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch(item.getItemId())
        {
            case R.id.save:
                // The checked flag, set by updateFavoriteIcon, the add dialog and removeFavorite,
                // decides which way the toggle goes.
                if (item.isChecked()) {
                    removeFavorite();
                }else{
                    addFavorite();
                }

                break;
            // The Up arrow enabled in initViews closes this screen the same way back does.
            case android.R.id.home:
                finish();
                break;
            default:
                return super.onOptionsItemSelected(item);
        }
        return true;
    }
}
