/*
 * Base for the app's Robolectric tests. Before each test it starts a MarketServer, on the port
 * from the port system property or 0 when that is absent. It then writes the server's URLs and
 * small row counts into the default preferences, and it stops the server after each test. The
 * static helpers act on a screen and wait for it with waitForLoad, while views, find and texts
 * walk the view tree.
 */
package com.elmeno.coalsteammarket;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.List;

import steam.MarketServer;

/**
 * Starts the market stand-in, points the app at it with small pages, and reads what a screen
 * shows once the main looper has handled a page's answer.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestCase {

    protected MarketServer server;
    protected SharedPreferences settings;

    @Before
    public void startMarket() throws Exception {
        server = new MarketServer(Integer.getInteger("port", 0));
        settings = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
        // Row counts of 4 and 2 keep pages short, so the tests reach later pages quickly. apply
        // writes in the background but updates the in-memory values at once, so activities built
        // next read them.
        settings.edit()
                .putString("market_url", server.url())
                .putString("image_url", server.url() + "/economy/image/")
                .putInt("main_rows", 4)
                .putInt("item_rows", 2)
                .apply();
    }

    @After
    public void stopMarket() {
        server.stop();
    }

    /**
     * Writes the game id into the preferences file named after the package, not the default one.
     * Tests call it before launching, so the market screen opens on that game.
     */
    protected static void saveGame(int appid) {
        RuntimeEnvironment.getApplication().getSharedPreferences("com.elmeno.coalsteammarket", Context.MODE_PRIVATE)
                .edit().putInt("appid", appid).apply();
    }

    /** Runs the main looper until the loading dialog is gone and no refresh is under way. */
    protected static void waitForLoad(Activity activity) throws InterruptedException {
        // Up to 1000 rounds of idling plus a 10 ms sleep, about ten seconds in all, give work off
        // the main thread time to finish before the test fails.
        for (int i = 0; i < 1000; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Dialog dialog = ShadowDialog.getLatestDialog();
            SwipeRefreshLayout swipe = find(activity.getWindow().getDecorView(), SwipeRefreshLayout.class);
            // A null dialog or a missing SwipeRefreshLayout counts as idle, so the loop also works
            // on screens that have neither.
            if ((dialog == null || !dialog.isShowing()) && (swipe == null || !swipe.isRefreshing())) {
                return;
            }
            Thread.sleep(10);
        }
        throw new AssertionError("the page did not load");
    }

    /** Taps the view, then waits for the page that the tap may load. */
    protected static void tap(Activity activity, int id) throws InterruptedException {
        // Only the first view with the id is clicked, so on a list this taps the top row.
        views(activity.getWindow().getDecorView(), id).get(0).performClick();
        waitForLoad(activity);
    }

    /** Pulls the list down from its top, then waits for the refresh. */
    protected static void pull(Activity activity) throws InterruptedException {
        SwipeRefreshLayout swipe = find(activity.getWindow().getDecorView(), SwipeRefreshLayout.class);
        long now = SystemClock.uptimeMillis();
        // A down, a move of half the layout's height and an up, all with one timestamp, form the
        // pull. The start point at x 50 and y 10 lies near the top edge.
        swipe.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 50, 10, 0));
        swipe.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_MOVE, 50, 10 + swipe.getHeight() / 2, 0));
        swipe.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, 50, 10 + swipe.getHeight() / 2, 0));
        if (!swipe.isRefreshing()) {
            throw new AssertionError("the pull did not start a refresh");
        }
        waitForLoad(activity);
    }

    /** The texts of the shown views with this id, in the order of the screen. */
    protected static List<String> texts(Activity activity, int id) {
        List<String> texts = new ArrayList<>();
        for (View view : views(activity.getWindow().getDecorView(), id)) {
            // Views hidden themselves or through a parent are skipped, and the cast assumes every
            // matching view is a TextView.
            if (view.isShown()) {
                texts.add(((TextView) view).getText().toString());
            }
        }
        return texts;
    }

    protected static List<View> views(View root, int id) {
        List<View> found = new ArrayList<>();
        // The walk is depth-first and pre-order, so matches come in view-tree order, which the
        // row-by-row asserts rely on.
        if (root.getId() == id) {
            found.add(root);
        }
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                found.addAll(views(((ViewGroup) root).getChildAt(i), id));
            }
        }
        return found;
    }

    protected static <T extends View> T find(View root, Class<T> type) {
        // Returns the first match in depth-first order, or null when the tree has none.
        if (type.isInstance(root)) {
            return type.cast(root);
        }
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                T found = find(((ViewGroup) root).getChildAt(i), type);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}
