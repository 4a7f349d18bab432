/*
 * Home screen that lists the user's saved stops and sends every choice of stop to BoardActivity,
 * with the id in the "stop" extra. Saved stops come from StopDatabaseHelper. Each add, edit or
 * delete goes through showMessage, which shows a Snackbar and reloads the list so it matches the
 * database. Tapping a row opens its board, a long press opens a contextual bar for edit and
 * delete, and the floating button adds a stop. The SearchView is bound to this activity, and
 * search intents that reach onNewIntent open the typed stop. The options menu opens the about
 * screen and the map.
 */
package com.fentador.sgtransit;

import android.app.AlertDialog;
import android.app.SearchManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.design.widget.CoordinatorLayout;
import android.support.design.widget.FloatingActionButton;
import android.support.design.widget.Snackbar;
import android.support.v7.app.AppCompatActivity;
import android.util.SparseBooleanArray;
import android.view.ActionMode;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.SearchView;
import android.widget.TextView;

import java.util.ArrayList;

public class MainActivity extends AppCompatActivity {
    ListView listView;
    /**
     * Null until onCreateOptionsMenu runs; onBackPressed allows for that.
     */
    SearchView searchView;
    StopDatabaseHelper stopDatabase;
    private CoordinatorLayout coordinatorLayout;
    //Stop CRUD operations
    private void deleteStop(String stopId){
        // Deletes by stop id even if no row matches; the message and reload follow either way.
        stopDatabase.deleteStop(stopId);
        showMessage("Deleted");
    }
    private void addStop(String stopId, String description){
        // The id is checked here only for null or empty. A stop that is already saved is not
        // inserted again, because stopID is the table's primary key, but "Added" is still shown.
        if (isValidStop(stopId)) {
            stopDatabase.addStop(stopId, description);
            showMessage("Added");
        }else{
            Snackbar.make(coordinatorLayout, "Invalid Stop Number", Snackbar.LENGTH_LONG).show();
        }
    }

    /**
     * Prefixes "Stop " to the word, giving for example "Stop Deleted", then reloads the list. Each
     * change helper relies on this for the list to show the change.
     */
    private void showMessage(String text){
        String sourceString = "Stop " + text;
        Snackbar.make(coordinatorLayout, sourceString, Snackbar.LENGTH_LONG).show();
        loadStopList();
    }

    /**
     * Rewrites the row whose stopID equals stopId; the edit dialog locks the id field, so only the
     * name changes. If no row matches, nothing changes but "Modified" is still shown.
     */
    private void modifyStop(String stopId, String description){
        stopDatabase.updateStop(stopId, description);
        showMessage("Modified");
    }
    @Override
    protected void onNewIntent(Intent intent) {
        // Replaces the stored intent so later getIntent calls see the search, then handles it.
        setIntent(intent);
        handleSearchIntent(intent);
    }

    /**
     * Ignores intents other than ACTION_SEARCH. An empty query shows the invalid-stop message
     * instead of opening a board.
     */
    private void handleSearchIntent(Intent intent){
        if (Intent.ACTION_SEARCH.equals(intent.getAction())) {
            String query = intent.getStringExtra(SearchManager.QUERY);
            if (isValidStop(query)) {
                openBoard(query);
            }else{
                Snackbar.make(coordinatorLayout, "Invalid Stop Number", Snackbar.LENGTH_LONG).show();
            }
        }
    }

    /**
     * The id is checked again here because taps on list rows also come here. BoardActivity reads
     * the same "stop" extra.
     */
    private void openBoard(String stopId){
        if (isValidStop(stopId)){
            Intent boardActivity = new Intent(MainActivity.this, BoardActivity.class);
            boardActivity.putExtra("stop", stopId);
            startActivity(boardActivity);
        }else{
            Snackbar.make(coordinatorLayout, "Invalid Stop Number", Snackbar.LENGTH_LONG).show();
        }
    }

    /**
     * Rejects only null and empty strings; any other text, such as "abc", counts as valid.
     */
    private boolean isValidStop(String number){
        boolean isValid = false;
        if (number != null && !number.isEmpty()) {
            isValid = true;
        }
        return isValid;
    }
    //Initialize global views and custom classes/libraries
    private void initViews(){
            //Snack bar
        coordinatorLayout = (CoordinatorLayout) findViewById(R.id.main_coord);
            //Floating Action Button
        FloatingActionButton fab = (FloatingActionButton) findViewById(R.id.add_fab);
        // Opens the dialog in add mode with an empty, editable stop field.
        fab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showStopDialog(true, "");
            }
        });
            //Favorites List View
        listView = (ListView) findViewById(R.id.listView);
                //item click listener for favorites
            listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    //Get data from the row being tapped
                    // The id is read back from the tvStopID view that StopAdapter filled, not from
                    // the adapter item, so the row layout must keep that view.
                    TextView tvStopId = (TextView) view.findViewById(R.id.tvStopID);
                    String stopId = tvStopId.getText().toString();
                    openBoard(stopId);
                }
            });
                //CAB multi select listener
            listView.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE_MODAL);
            // A long press starts multiple-choice mode, which shows the contextual bar built in
            // onCreateActionMode.
            listView.setMultiChoiceModeListener(new AbsListView.MultiChoiceModeListener() {
                // Only the most recently checked row is kept; when it is unchecked, another checked
                // row takes its place. Edit and delete act on that single stop even when several
                // rows are checked.
                int checkedPosition;

                @Override
                public void onItemCheckedStateChanged(ActionMode mode, int position, long id, boolean checked) {
                    if (checked) {
                        this.checkedPosition = position;
                    } else if (position == checkedPosition) {
                        // Falls back to the highest position still checked, because the loop keeps
                        // the last true key and the keys are in ascending order. With rows 1, 4
                        // and 6 checked and 6 then unchecked, the position becomes 4.
                        SparseBooleanArray checkedRows = listView.getCheckedItemPositions();
                        for (int i = 0; i < checkedRows.size(); i++) {
                            if (checkedRows.valueAt(i)) this.checkedPosition = checkedRows.keyAt(i);
                        }
                    }
                }
                @Override
                public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
                    ListAdapter adapter = listView.getAdapter();
                    // The cast to Stop holds because loadStopList installs a StopAdapter.
                    final Stop selectedItem = (Stop) adapter.getItem(checkedPosition);
                    final String stop = selectedItem.getStopId();

                    switch (item.getItemId()) {
                        case R.id.edit:
                            showStopDialog(false, stop);
                            mode.finish(); // Action picked, so close the CAB
                            return true;
                        case R.id.delete:
                            deleteStop(stop);
                        // Ending the mode clears the checked rows; deleteStop has already reloaded
                        // the list.
                        mode.finish();
                            return true;
                        default:
                            // Other actions are reported as handled and leave the bar open.
                            return true;
                    }
                }

                @Override
                public boolean onCreateActionMode(ActionMode mode, Menu menu) {
                    // Inflate the menu for the CAB
                    mode.setTitle("Stop Options");
                    MenuInflater inflater = mode.getMenuInflater();
                    // stop_options_menu supplies the edit and delete items that
                    // onActionItemClicked handles.
                    inflater.inflate(R.menu.stop_options_menu, menu);
                    return true;
                }

                @Override
                public void onDestroyActionMode(ActionMode mode) {
                    // Here you can make any necessary updates to the activity when
                    //  the CAB is removed.
                }

                @Override
                public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
                    // Here you can perform updates to the CAB due to
                    // an invalidate() request

                    return true;
                }
            });
    }
            //Load list of saved stops into the list
    private void loadStopList() {
        // Copies the database list into an ArrayList for StopAdapter and installs a new adapter on
        // every call; an empty table gives an empty list.
        ArrayList<Stop> arrayOfStops = new ArrayList<>(stopDatabase.getAllStops());
        StopAdapter adapter = new StopAdapter(MainActivity.this, arrayOfStops);
        listView.setAdapter(adapter);
    }

    private void initExtras(){

    }

        //Input dialog box for new stop
    protected void showStopDialog(final boolean isAdd, final String stop) {
        LayoutInflater li = LayoutInflater.from(this);
        View dialogView = li.inflate(R.layout.dialog_add, null);

        final EditText stopEdit = (EditText) dialogView.findViewById(R.id.dlgStop);
        final EditText descEdit = (EditText) dialogView.findViewById(R.id.dlgDes);

        // Edit mode fills the stop field and locks it, so SAVE can only change the description.
        // Add mode leaves the field empty and editable.
        if (!isAdd){
            stopEdit.setText(stop);
            stopEdit.setFocusable(false);
        }
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
        alertDialogBuilder.setView(dialogView);
        alertDialogBuilder
                .setCancelable(false)
                .setPositiveButton("SAVE",
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {

                                String stopNumber = stopEdit.getText().toString();
                                String description = descEdit.getText().toString();
                                //DataBase
                                if (isAdd) {
                                    // Add mode rejects ids shorter than three characters, such as
                                    // "12", before addStop runs its own emptiness check. Edit mode
                                    // skips both checks.
                                    if (stopNumber.isEmpty() || stopNumber == null || stopNumber.length() < 3) {
                                        Snackbar.make(coordinatorLayout, "Invalid Stop. Please check your stop.", Snackbar.LENGTH_LONG).show();
                                    }else{
                                        addStop(stopNumber, description);
                                    }
                                }
                                else{
                                    modifyStop(stopNumber, description);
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
     * An expanded search box is collapsed first, and a second back press then leaves. Before the
     * options menu exists searchView is null, and the caught exception falls through to the
     * default back handling.
     */
    public void onBackPressed() {
        try {
            if (!searchView.isIconified()) {
                searchView.setIconified(true);
            }else{
                super.onBackPressed();
            }
        }
        catch (NullPointerException e) {
            super.onBackPressed();
        }
    }
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        // The helper must exist before loadStopList below, and initViews must run before it so
        // that listView is set.
        stopDatabase = new StopDatabaseHelper(this);

        initViews();

        initExtras();

        loadStopList();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Reloads on every return, so favorites added or removed in BoardActivity appear. On first
        // start this repeats the load done in onCreate.
        loadStopList();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.main_menu, menu);
        SearchManager searchManager = (SearchManager) getSystemService(Context.SEARCH_SERVICE);
        searchView = (SearchView) menu.findItem(R.id.search).getActionView();
        // Binds the box to this activity's searchable configuration, so a submitted query is sent
        // as an ACTION_SEARCH intent for this activity.
        searchView.setSearchableInfo(searchManager.getSearchableInfo(getComponentName()));
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch(item.getItemId())
        {
            case R.id.about:
                Intent aboutIntent = new Intent(this, About.class);
                startActivity(aboutIntent);
                break;
            case R.id.map:
                Intent mapsIntent = new Intent(this, MapsActivity.class);
                startActivity(mapsIntent);
                break;
            default:
                return super.onOptionsItemSelected(item);
        }
        return true;
    }
}
