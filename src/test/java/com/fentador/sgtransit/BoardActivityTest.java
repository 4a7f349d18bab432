package com.fentador.sgtransit;

import static com.fentador.sgtransit.MainActivityTest.findView;
import static com.fentador.sgtransit.MainActivityTest.saveDialog;
import static com.fentador.sgtransit.MainActivityTest.snackbarText;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.view.menu.ActionMenuItemView;
import android.view.MenuItem;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import datamall.DataMallServer;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class BoardActivityTest {
    /**
     * Set only by tests that need arrivals; it stays null otherwise, so nothing listens and
     * requests fail.
     */
    private HttpServer dataMall;

    @Before
    public void forgetSnackbars() throws Exception {
        // Clears the process-wide snackbar queue so an earlier test's snackbar cannot delay this
        // test's one.
        MainActivityTest.forgetSnackbars();
    }

    @After
    public void stopDataMall() {
        // A delay of 0 stops at once, so the next test can bind port 80 again.
        if (dataMall != null) dataMall.stop(0);
    }

    private static BoardActivity openBoard(String stop) {
        // setup() runs the activity through create, start, resume and becoming visible, so the
        // board has already begun its first fetch when this returns.
        return Robolectric.buildActivity(BoardActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), BoardActivity.class).putExtra("stop", stop))
                .setup().get();
    }

    /** Runs the main looper until the condition holds, while the request thread works. */
    private static void waitFor(BooleanSupplier condition) throws InterruptedException {
        // At most 200 rounds of 25 ms, about 5 s, before the final assertion fails the test;
        // idling delivers whatever the request thread has posted to the main thread.
        for (int i = 0; i < 200 && !condition.getAsBoolean(); i++) {
            Thread.sleep(25);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(condition.getAsBoolean());
    }

    private static ListView board(BoardActivity activity) {
        return (ListView) activity.findViewById(R.id.boardlistview);
    }

    /** What the pull gesture does: the spinner turns and the listener is told. */
    private static SwipeRefreshLayout pull(BoardActivity activity) {
        SwipeRefreshLayout swipe = (SwipeRefreshLayout) activity.findViewById(R.id.swipe_board);
        swipe.setRefreshing(true);
        // setRefreshing(true) only shows the spinner and does not call the listener, so the
        // private listener field is read by reflection and called directly, as the gesture would.
        ReflectionHelpers.<SwipeRefreshLayout.OnRefreshListener>getField(swipe, "mListener").onRefresh();
        return swipe;
    }

    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    private static MenuItem heart(BoardActivity activity) {
        // Drains the looper first so the invalidated options menu is rebuilt and the item reflects
        // the latest saved state.
        shadowOf(Looper.getMainLooper()).idle();
        return ((ActionMenuItemView) findView(activity.getWindow().getDecorView(), "Save")).getItemData();
    }

    private static void tapHeart(BoardActivity activity) {
        findView(activity.getWindow().getDecorView(), "Save").performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void titleIsTheStopNameWithAFourDigitIdPadded() {
        // Opened with 4168 rather than 04168; the title is still the name MapsActivityTest shows
        // for stop 04168, while the subtitle keeps the id as given.
        BoardActivity activity = openBoard("4168");

        assertEquals("Bras Basah Stn", activity.getSupportActionBar().getTitle());
        assertEquals("Stop 4168", activity.getSupportActionBar().getSubtitle());
    }

    @Test
    public void arrivalsShowOneRowPerServiceSoonestFirst() throws Exception {
        dataMall = DataMallServer.start();
        BoardActivity activity = openBoard("04168");
        ListView board = board(activity);
        waitFor(() -> board.getChildCount() == 3);

        // Expected background drawable per route; each matched route is removed, so the final
        // isEmpty check proves every route appeared exactly once.
        Map<String, Integer> loads = new HashMap<>();
        loads.put("7", R.drawable.circle_free);
        loads.put("14", R.drawable.circle_stand);
        loads.put("36", R.drawable.circle_full);
        // Expected minutes between one bus and the next per route; the server places buses at
        // multiples of the headway from midnight.
        Map<String, Integer> headways = new HashMap<>();
        headways.put("7", 8);
        headways.put("14", 12);
        headways.put("36", 15);
        int previous = 0;
        for (int i = 0; i < 3; i++) {
            String route = text(board.getChildAt(i), R.id.tvRoute);
            int first = Integer.parseInt(text(board.getChildAt(i), R.id.tvNext));
            int second = Integer.parseInt(text(board.getChildAt(i), R.id.tv2));
            // The first bus is the next multiple of the headway after now, so it lies 1 to headway
            // minutes ahead: with headway 8 at 10:05 it is 10:08, three minutes. Comparing with
            // previous checks rows are sorted soonest first.
            assertTrue(first >= previous && first >= 1 && first <= headways.get(route));
            assertEquals((int) headways.get(route), second - first);
            assertEquals((int) loads.remove(route),
                    shadowOf(board.getChildAt(i).findViewById(R.id.tvNext).getBackground()).getCreatedFromResId());
            previous = first;
        }
        assertTrue(loads.isEmpty());

        // A row view reused for a service with one time keeps none of the previous service's times.
        BusArrivalAdapter adapter = new BusArrivalAdapter(activity, new ArrayList<>(Arrays.asList(
                new BusArrival("7", "Seats Available", Arrays.asList(2, 10, 18)),
                new BusArrival("14", "Seats Available", Arrays.asList(4)))));
        // Row 0's view, filled with three times for route 7, is passed back as convertView for
        // route 14, which has only one time.
        View row = adapter.getView(1, adapter.getView(0, null, board), board);
        assertEquals("4", text(row, R.id.tvNext));
        assertEquals("", text(row, R.id.tv2) + text(row, R.id.tv3));
    }

    @Test
    public void pullToRefreshFetchesAgain() throws Exception {
        dataMall = DataMallServer.start();
        BoardActivity activity = openBoard("04149");
        // Waits for the first answer so the refresh below is a second request, not the first one
        // still in flight.
        waitFor(() -> board(activity).getAdapter() != null);
        ListAdapter firstAnswer = board(activity).getAdapter();

        SwipeRefreshLayout swipe = pull(activity);
        // Compared by reference: a refresh is detected by a new adapter being set, not by changed
        // contents.
        waitFor(() -> board(activity).getAdapter() != firstAnswer);

        assertFalse(swipe.isRefreshing());
        assertEquals(1, board(activity).getChildCount());
        assertEquals("162", text(board(activity).getChildAt(0), R.id.tvRoute));
    }

    @Test
    public void heartSavesAndRemovesTheStop() {
        // Opened on the same application context as the activity, so it reads the rows the
        // activity writes.
        StopDatabaseHelper db = new StopDatabaseHelper(RuntimeEnvironment.getApplication());
        BoardActivity activity = openBoard("04168");
        assertFalse(heart(activity).isChecked());

        tapHeart(activity);
        // Tapping the heart on an unsaved stop opens the save dialog; null keeps the stop number
        // the dialog was given.
        saveDialog(null, "Home");
        assertEquals("Home", db.getAllStops().get(0).getStopName());
        assertTrue(heart(activity).isChecked());
        assertEquals(R.drawable.ic_favorite_white_48dp, shadowOf(heart(activity).getIcon()).getCreatedFromResId());

        // On a saved stop the tap deletes it at once, with no dialog, and the icon goes back to
        // the outline.
        tapHeart(activity);
        assertFalse(db.isStopSaved("04168"));
        assertFalse(heart(activity).isChecked());
        assertEquals(R.drawable.ic_favorite_border_white_48dp, shadowOf(heart(activity).getIcon()).getCreatedFromResId());
    }

    @Test
    public void noConnectionStopsTheSpinnerAndSaysSo() throws Exception {
        // No server is started, so the request fails; the spinner must still be turned off and the
        // message shown.
        BoardActivity activity = openBoard("04168");
        SwipeRefreshLayout swipe = pull(activity);
        waitFor(() -> !swipe.isRefreshing());

        assertEquals("Please check your internet", snackbarText(activity));
    }

    @Test
    public void homeAndBackCloseTheBoard() {
        BoardActivity home = openBoard("04168");
        shadowOf(home).clickMenuItem(android.R.id.home);
        assertTrue(home.isFinishing());

        BoardActivity back = openBoard("04168");
        back.onBackPressed();
        assertTrue(back.isFinishing());
    }

    @Test
    public void parserRules() throws Exception {
        BusArrivalParser parser = new BusArrivalParser(RuntimeEnvironment.getApplication());
        // The updated time, 10:00:00, is the reference now. Service 7's times are 329 s, 90 s, 29
        // s and -60 s away; only 5 and 2 minutes are expected back, in ascending order, so a time
        // under a minute or in the past is dropped and the rest are rounded to whole minutes.
        String feed = "<feed xmlns=\"http://www.w3.org/2005/Atom\"><updated>2026-12-16T10:00:00+0800</updated>"
                + "<element><ServiceNo>7</ServiceNo>"
                + "<EstimatedArrival>2026-12-16T10:05:29+0800</EstimatedArrival><Load>Seats Available</Load>"
                + "<EstimatedArrival>2026-12-16T10:01:30+0800</EstimatedArrival><Load>Seats Available</Load>"
                + "<EstimatedArrival>2026-12-16T10:00:29+0800</EstimatedArrival><Load>Seats Available</Load>"
                + "<EstimatedArrival>2026-12-16T09:59:00+0800</EstimatedArrival><Load>Limited Standing</Load></element>"
                + "<element><ServiceNo>14</ServiceNo>"
                + "<EstimatedArrival>2026-12-16T10:03:00+0800</EstimatedArrival><Load>Seats Available</Load>"
                + "<EstimatedArrival></EstimatedArrival><Load></Load></element></feed>";

        java.util.List<BusArrival> arrivals = parser.parseArrivals(new java.io.ByteArrayInputStream(feed.getBytes("UTF-8")));

        // Service 14, whose last entry has an empty time and load, is expected to be left out
        // entirely.
        assertEquals(1, arrivals.size());
        assertEquals("7", arrivals.get(0).routeNumber);
        // The expected load is the last one in the element, although that entry's time is dropped.
        assertEquals("Limited Standing", arrivals.get(0).loadStatus);
        assertEquals(Arrays.asList(2, 5), arrivals.get(0).arrivalMinutes);
        // A truncated document is expected to give null rather than an empty list.
        assertEquals(null, parser.parseArrivals(new java.io.ByteArrayInputStream("<feed><updated>".getBytes("UTF-8"))));
    }
}
