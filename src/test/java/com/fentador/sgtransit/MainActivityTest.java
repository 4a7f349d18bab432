/*
 * Robolectric tests for the saved-stops screen and for StopDatabaseHelper, plus the static helpers
 * that BoardActivityTest reuses. Each test starts from a cleared snackbar queue and a database
 * helper on the application context, so rows a test adds are the ones the activity lists.
 * Interaction goes through real views: the add button, the latest alert dialog, long-press action
 * mode, menu items and search intents, with the main looper drained after each step so posted work
 * has run before assertions. Results are checked three ways: rows on screen, snackbar text, and
 * what the database reports.
 */
package com.fentador.sgtransit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.SearchManager;
import android.content.Intent;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.SearchView;
import android.widget.TextView;

import java.time.Duration;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    /**
     * Shares storage with the activity under test, so rows added here appear in its list.
     */
    private StopDatabaseHelper db;

    @Before
    public void openDatabase() throws Exception {
        forgetSnackbars();
        db = new StopDatabaseHelper(RuntimeEnvironment.getApplication());
    }

    /** SnackbarManager is one for the process: an earlier test's snackbar would hold up the next one. */
    static void forgetSnackbars() throws Exception {
        // Nulling the static instance makes the next snackbar create a fresh manager with nothing
        // queued.
        ReflectionHelpers.setStaticField(Class.forName("android.support.design.widget.SnackbarManager"), "sSnackbarManager", null);
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The view under root that shows text, or is described by it, or null. */
    static View findView(View root, String text) {
        // The root is checked before its children and children in index order, so the first
        // depth-first match is returned; content description is tried before text, which is how
        // menu action views such as "Save" are found.
        if (text.equals(String.valueOf(root.getContentDescription()))
                || root instanceof TextView && text.equals(((TextView) root).getText().toString())) {
            return root;
        }
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                View found = findView(((ViewGroup) root).getChildAt(i), text);
                if (found != null) return found;
            }
        }
        return null;
    }

    static String snackbarText(android.app.Activity activity) {
        // Runs 500 ms of main-looper time so the snackbar is shown; if none appears, findViewById
        // gives null and the read throws, failing the test.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        return ((TextView) activity.findViewById(android.support.design.R.id.snackbar_text)).getText().toString();
    }

    /** Types into the open stop dialog (a null leaves a field as it is) and presses SAVE. */
    static void saveDialog(String stop, String description) {
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        if (stop != null) ((EditText) dialog.findViewById(R.id.dlgStop)).setText(stop);
        ((EditText) dialog.findViewById(R.id.dlgDes)).setText(description);
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Lets the click's effects, such as the database write and list refresh, finish before the
        // caller asserts.
        idle();
    }

    private static String rowText(ListView list, int position, int viewId) {
        // getChildAt counts visible children, so position is relative to the first row on screen.
        return ((TextView) list.getChildAt(position).findViewById(viewId)).getText().toString();
    }

    private static ListView list(MainActivity activity) {
        // Drains the looper first so a changed adapter has been laid out before rows are read.
        idle();
        return (ListView) activity.findViewById(R.id.listView);
    }

    /** Long-presses row 0, taps the given rows in the action mode, then picks the action. */
    private void longPressFirstRowAndPick(MainActivity activity, String action, int... rowsTapped) {
        ListView list = list(activity);
        View row = list.getChildAt(0);
        // The centre of row 0 in list coordinates, so the touch lands on that row.
        float x = row.getWidth() / 2f, y = row.getTop() + row.getHeight() / 2f;
        list.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, y, 0));
        // Only ACTION_DOWN is sent; two seconds of looper time lets the long-press timeout fire
        // and start the action mode titled "Stop Options".
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        View decor = activity.getWindow().getDecorView();
        assertTrue(findView(decor, "Stop Options") != null);
        // Each tap toggles that row's checked state; the row index doubles as the item id.
        for (int tapped : rowsTapped) list.performItemClick(list.getChildAt(tapped), tapped, tapped);
        findView(decor, action).performClick();
        idle();
    }

    @Test
    public void savedStopsShowAsRows() {
        db.addStop("04168", "Home");
        db.addStop("07371", "Work");

        ListView list = list(Robolectric.setupActivity(MainActivity.class));

        assertEquals(2, list.getChildCount());
        // The stop is stored as an integer, so 04168 is shown without its leading zero.
        assertEquals("4168", rowText(list, 0, R.id.tvStopID));
        assertEquals("Home", rowText(list, 0, R.id.tvStopName));
        // Rows are expected in the order added, which here is also numeric order.
        assertEquals("7371", rowText(list, 1, R.id.tvStopID));
        assertEquals("Work", rowText(list, 1, R.id.tvStopName));
    }

    @Test
    public void addButtonSavesAStop() {
        MainActivity activity = Robolectric.setupActivity(MainActivity.class);
        activity.findViewById(R.id.add_fab).performClick();
        saveDialog("04168", "Bras Basah");

        assertEquals("Stop Added", snackbarText(activity));
        ListView list = list(activity);
        assertEquals(1, list.getChildCount());
        assertEquals("4168", rowText(list, 0, R.id.tvStopID));
        assertEquals("Bras Basah", rowText(list, 0, R.id.tvStopName));
        assertTrue(db.isStopSaved("04168"));
    }

    @Test
    public void addButtonRejectsAShortNumber() {
        MainActivity activity = Robolectric.setupActivity(MainActivity.class);
        activity.findViewById(R.id.add_fab).performClick();
        saveDialog("12", "Short");

        // "12" is rejected before anything is stored, so the database and list stay empty.
        assertEquals("Invalid Stop. Please check your stop.", snackbarText(activity));
        assertTrue(db.getAllStops().isEmpty());
        assertEquals(0, list(activity).getChildCount());
    }

    @Test
    public void editChangesTheNameOnly() {
        db.addStop("04168", "Home");
        MainActivity activity = Robolectric.setupActivity(MainActivity.class);
        longPressFirstRowAndPick(activity, "Edit");

        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        EditText stopEdit = (EditText) dialog.findViewById(R.id.dlgStop);
        assertEquals("4168", stopEdit.getText().toString());
        // Editing keeps the stop number fixed: the field is filled in and cannot take focus, so
        // only the name changes.
        assertFalse(stopEdit.isFocusable());
        saveDialog(null, "Office");

        assertEquals("Stop Modified", snackbarText(activity));
        assertEquals("Office", rowText(list(activity), 0, R.id.tvStopName));
        assertEquals("Office", db.getAllStops().get(0).getStopName());
    }

    @Test
    public void deleteRemovesTheCheckedStop() {
        db.addStop("04168", "Home");
        db.addStop("07371", "Work");
        MainActivity activity = Robolectric.setupActivity(MainActivity.class);
        // The second row is checked and then unchecked, so only the first stays chosen.
        longPressFirstRowAndPick(activity, "Delete", 1, 1);

        // Only row 0 was left checked, so only 04168 is removed and 07371 stays.
        assertEquals("Stop Deleted", snackbarText(activity));
        assertEquals(1, list(activity).getChildCount());
        assertFalse(db.isStopSaved("04168"));
        assertTrue(db.isStopSaved("07371"));
    }

    @Test
    public void tapOnARowOpensItsBoard() {
        db.addStop("04168", "Home");
        MainActivity activity = Robolectric.setupActivity(MainActivity.class);
        ListView list = list(activity);
        list.performItemClick(list.getChildAt(0), 0, 0);

        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(BoardActivity.class.getName(), started.getComponent().getClassName());
        // The extra is the stored integer form "4168", unlike the search test, which passes the
        // query as typed.
        assertEquals("4168", started.getStringExtra("stop"));
    }

    @Test
    public void searchOpensTheBoardAndRejectsAnEmptyQuery() {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity activity = controller.get();

        // newIntent delivers an ACTION_SEARCH intent to the running activity, as the search box
        // would; the query reaches the board unchanged, leading zero included.
        controller.newIntent(new Intent(Intent.ACTION_SEARCH).putExtra(SearchManager.QUERY, "04168"));
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(BoardActivity.class.getName(), started.getComponent().getClassName());
        assertEquals("04168", started.getStringExtra("stop"));

        controller.newIntent(new Intent(Intent.ACTION_SEARCH).putExtra(SearchManager.QUERY, ""));
        assertEquals("Invalid Stop Number", snackbarText(activity));
        // getNextStartedActivity consumes the intent started above, so null here means the empty
        // query started nothing.
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void menuOpensAboutAndMap() {
        MainActivity activity = Robolectric.setupActivity(MainActivity.class);

        shadowOf(activity).clickMenuItem(R.id.about);
        Intent about = shadowOf(activity).getNextStartedActivity();
        assertEquals(About.class.getName(), about.getComponent().getClassName());
        // The About intent is only recorded, not run, so the activity is built from it to check
        // its layout.
        About aboutScreen = Robolectric.buildActivity(About.class, about).setup().get();
        assertTrue(findView(aboutScreen.getWindow().getDecorView(), "SG Transit") != null);

        shadowOf(activity).clickMenuItem(R.id.map);
        assertEquals(MapsActivity.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void backClosesTheSearchBoxFirst() {
        MainActivity activity = Robolectric.setupActivity(MainActivity.class);
        // Drains the looper so the options menu, and with it the search view, exists before
        // findViewById.
        idle();
        SearchView searchView = (SearchView) activity.findViewById(R.id.search);
        searchView.setIconified(false);

        // The first back press only collapses the open search box; the second closes the activity.
        activity.onBackPressed();
        assertTrue(searchView.isIconified());
        assertFalse(activity.isFinishing());

        activity.onBackPressed();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void stopIdIsAnIntegerKey() {
        db.addStop("04168", "Home");
        // 04168 and 4168 are the same integer key, so the second add leaves one row.
        db.addStop("4168", "Again");

        assertEquals(1, db.getAllStops().size());
        assertEquals("4168", db.getAllStops().get(0).getStopId());
        assertTrue(db.isStopSaved("4168"));
        // updateStop returns the number of rows changed: 1 for a saved stop, whether or not it is
        // written with the leading zero, and 0 for an unsaved one.
        assertEquals(1, db.updateStop("04168", "Renamed"));
        assertEquals(0, db.updateStop("07371", "Not saved"));
    }
}
