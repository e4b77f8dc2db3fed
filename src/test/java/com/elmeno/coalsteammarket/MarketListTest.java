/*
 * Tests the market list screen against the local MarketServer with four rows a page. It covers the
 * first page for the saved game and language, paging with a retry after a failure, pull to
 * refresh, sorting, search, picking a game in the drawer, the intents a row and the footer start,
 * and the error toasts. launch, select and search each act and then wait for loading, and several
 * tests read server.lastQuery to check the exact request.
 */
package com.elmeno.coalsteammarket;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.design.widget.NavigationView;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;

import com.elmeno.coalsteammarket.activities.MarketActivity;
import com.elmeno.coalsteammarket.activities.MarketElementActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;
import java.util.List;

import steam.MarketServer;

public class MarketListTest extends AppTestCase {

    /**
     * Names of the items shown for appid 730, in their unsorted order; the sort tests expect them
     * reordered.
     */
    private static final String AK = "AK-47 | Redline (Field-Tested)";
    private static final String AWP = "AWP | Safari Mesh (Battle-Scarred)";
    private static final String M4 = "M4A4 | Desert Storm (Minimal Wear)";
    private static final String GLOCK = "Glock-18 | Candy Apple (Factory New)";
    private static final String CASE = "Operation Breakout Weapon Case";
    private static final String EAGLE = "Desert Eagle | Blaze (Factory New)";

    private MarketActivity launch() throws InterruptedException {
        MarketActivity activity = Robolectric.buildActivity(MarketActivity.class).setup().get();
        waitForLoad(activity);
        return activity;
    }

    private static List<String> names(MarketActivity activity) {
        return texts(activity, R.id.market_item_textView_name);
    }

    private static void select(MarketActivity activity, int menuItemId) throws InterruptedException {
        // clickMenuItem calls the options-item handler directly, as if the item had been chosen in
        // the toolbar.
        shadowOf(activity).clickMenuItem(menuItemId);
        waitForLoad(activity);
    }

    private static void search(MarketActivity activity, String text) throws InterruptedException {
        EditText field = (EditText) activity.findViewById(R.id.edtSearch);
        field.setText(text);
        // IME_ACTION_SEARCH runs the field's editor action listener, as pressing search on the
        // keyboard would.
        field.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        waitForLoad(activity);
    }

    @Test
    public void browseShowsTheFirstPageOfTheSavedGame() throws Exception {
        // The language is written before launch, so the first request already carries l=german.
        settings.edit().putString("language", "german").apply();
        MarketActivity activity = launch();

        assertEquals(Arrays.asList(AK, AWP, M4, GLOCK), names(activity));
        assertEquals(Arrays.asList("$12.50 USD", "$0.08 USD", "$0.95 USD", "$0.45 USD"), texts(activity, R.id.market_item_textView_price));
        assertEquals(Arrays.asList("5", "1", "3", "2"), texts(activity, R.id.market_item_textView_qty));
        TextView m4 = (TextView) views(activity.getWindow().getDecorView(), R.id.market_item_textView_name).get(2);
        assertEquals(0xFF4B69FF, m4.getCurrentTextColor());
        assertEquals(Arrays.asList("Page 1"), texts(activity, R.id.arrows_item_textview));
        assertEquals(Arrays.asList("Powered by Steam"), texts(activity, R.id.footer_item_textview));
        // With no game saved, the request uses appid 730. start is the offset of the first row,
        // and count is main_rows, which is 4.
        assertEquals("start=0&count=4&appid=730&l=german", server.lastQuery);

        // A game saved after the first launch takes effect only on the next launch, where game 440
        // shows three items.
        saveGame(440);
        assertEquals(3, names(launch()).size());
    }

    @Test
    public void arrowsPageForwardAndBackAndRetryAFailedPage() throws Exception {
        MarketActivity activity = launch();
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.arrows_item_button_back).getVisibility());

        tap(activity, R.id.arrows_item_button_forward);
        assertEquals(Arrays.asList("Page 2"), texts(activity, R.id.arrows_item_textview));
        assertEquals(Arrays.asList(CASE, EAGLE), names(activity));
        // Page 2 holds the last two of six items, so the forward arrow is hidden there.
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.arrows_item_button_forward).getVisibility());

        tap(activity, R.id.arrows_item_button_back);
        assertEquals(Arrays.asList("Page 1"), texts(activity, R.id.arrows_item_textview));
        assertEquals(Arrays.asList(AK, AWP, M4, GLOCK), names(activity));

        // A forward tap that fails must leave the screen on page 1. After a new server is set, the
        // same tap loads page 2, not page 3.
        server.stop();
        tap(activity, R.id.arrows_item_button_forward);
        assertEquals(activity.getString(R.string.error_connection), ShadowToast.getTextOfLatestToast());
        // The new server has its own address, so market_url is rewritten before the retry, which
        // must pick it up.
        server = new MarketServer(0);
        settings.edit().putString("market_url", server.url()).apply();
        tap(activity, R.id.arrows_item_button_forward);
        assertEquals(Arrays.asList("Page 2"), texts(activity, R.id.arrows_item_textview));
        assertEquals(Arrays.asList(CASE, EAGLE), names(activity));
    }

    @Test
    public void pullToRefreshReloadsTheCurrentPage() throws Exception {
        MarketActivity activity = launch();
        tap(activity, R.id.arrows_item_button_forward);
        server.lastQuery = null;

        pull(activity);
        // Refresh keeps the page: page 2 is start 4 with count 4.
        assertEquals("start=4&count=4&appid=730&l=english", server.lastQuery);
        assertEquals(Arrays.asList(CASE, EAGLE), names(activity));
    }

    @Test
    public void sortItemsReloadTheFirstPageInTheirOrder() throws Exception {
        MarketActivity activity = launch();
        // Going to page 2 first shows that choosing a sort jumps back to page 1.
        tap(activity, R.id.arrows_item_button_forward);

        select(activity, R.id.action_price_asc);
        assertEquals(Arrays.asList(AWP, GLOCK, M4, CASE), names(activity));
        assertEquals(Arrays.asList("Page 1"), texts(activity, R.id.arrows_item_textview));
        select(activity, R.id.action_price_desc);
        assertEquals(Arrays.asList(EAGLE, AK, CASE, M4), names(activity));
        select(activity, R.id.action_quantity_asc);
        assertEquals(Arrays.asList(AWP, CASE, GLOCK, EAGLE), names(activity));
        select(activity, R.id.action_quantity_desc);
        assertEquals(Arrays.asList(AK, M4, GLOCK, EAGLE), names(activity));
        select(activity, R.id.action_no_filter);
        assertEquals(Arrays.asList(AK, AWP, M4, GLOCK), names(activity));
    }

    @Test
    public void searchBarLoadsTheMatchingItems() throws Exception {
        saveGame(440);
        MarketActivity activity = launch();

        // The first click on action_search shows the field, and a second click removes edtSearch
        // from the view tree. Back does the same while the field is open.
        shadowOf(activity).clickMenuItem(R.id.action_search);
        assertTrue(activity.findViewById(R.id.edtSearch).isShown());
        search(activity, "cook & chef");
        // The ampersand comes back as &amp; and is shown that way, and COOK HAT finding Cook Hat
        // shows the match ignores case.
        assertEquals(Arrays.asList("Cook &amp; Chef Apron"), names(activity));
        search(activity, "COOK HAT");
        assertEquals(Arrays.asList("Cook Hat"), names(activity));

        shadowOf(activity).clickMenuItem(R.id.action_search);
        assertNull(activity.findViewById(R.id.edtSearch));
        shadowOf(activity).clickMenuItem(R.id.action_search);
        activity.onBackPressed();
        assertNull(activity.findViewById(R.id.edtSearch));
        // Back with the search field open closes only the field, not the screen.
        assertFalse(activity.isFinishing());
    }

    @Test
    public void drawerGameReloadsItsFirstPageAndStaysChecked() throws Exception {
        MarketActivity activity = launch();
        // The sort chosen here must not carry into the new game's request, which the plain query
        // below checks.
        select(activity, R.id.action_price_desc);
        NavigationView navigation = (NavigationView) activity.findViewById(R.id.nav_view);

        // Drawer position 1 is game 570, as the relaunched drawer confirms below.
        navigation.performItemClick(null, 1, 0);
        waitForLoad(activity);
        assertEquals(Arrays.asList("Inscribed Golden Staff", "Treasure Key"), names(activity));
        assertEquals("start=0&count=4&appid=570&l=english", server.lastQuery);

        // A relaunch shows the chosen game as the checked drawer item, so the choice has to
        // outlive the activity.
        NavigationView relaunched = (NavigationView) launch().findViewById(R.id.nav_view);
        assertEquals(1, relaunched.getCheckedItemPosition());
        assertEquals(R.id.game_570, ((android.view.MenuItem) relaunched.getItemAtPosition(1)).getItemId());
    }

    @Test
    public void rowNameOpensTheItemAndFooterOpensSteam() throws Exception {
        MarketActivity activity = launch();

        tap(activity, R.id.market_item_textView_name);
        Intent item = shadowOf(activity).getNextStartedActivity();
        assertEquals(MarketElementActivity.class.getName(), item.getComponent().getClassName());
        assertEquals(server.url() + "/market/listings/730/AK-47%20%7C%20Redline%20%28Field-Tested%29", item.getStringExtra("link"));
        assertEquals("730", item.getStringExtra("appid"));
        // The row's colour is passed on as an int extra, which the item screen then receives.
        assertEquals(0xFFD2D2D2, item.getIntExtra("color", 0));

        tap(activity, R.id.footer_item_textview);
        Intent browser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals("http://steampowered.com", browser.getDataString());
    }

    @Test
    public void errorsShowTheirToasts() throws Exception {
        MarketActivity activity = launch();
        shadowOf(activity).clickMenuItem(R.id.action_search);
        search(activity, "no such item");
        assertEquals(activity.getString(R.string.error_no_results), ShadowToast.getTextOfLatestToast());

        // All three failures are reached through pull, so the toasts come from the refresh path as
        // well as from search.
        settings.edit().putString("market_url", server.url() + "/elsewhere").apply();
        pull(activity);
        assertEquals(activity.getString(R.string.error_steam_data), ShadowToast.getTextOfLatestToast());

        // With the server stopped the request cannot connect, which gives the connection-error
        // toast.
        server.stop();
        settings.edit().putString("market_url", server.url()).apply();
        pull(activity);
        assertEquals(activity.getString(R.string.error_connection), ShadowToast.getTextOfLatestToast());
    }
}
