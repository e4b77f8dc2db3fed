/*
 * Shows one page of market search results for the selected app id and lets the user page through
 * them, sort them, search them and open an item. Every load goes through getPageCall: it builds
 * the search URL from the appid preference, the sort fragment, the search fragment and the page
 * number, fetches it asynchronously with Ion, and hands the JSON text to getPage. getPage parses
 * the embedded HTML with Jsoup into MarketElement rows for the adapter. The fields parameters,
 * query and currentPage hold the current request state, and the drawer, menu, search bar and swipe
 * refresh all change that state. The pageLoaded and coError flags decide whether paging taps are
 * acted on and whether they move the page number.
 */
package com.elmeno.coalsteammarket.activities;

import android.app.ProgressDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.design.widget.NavigationView;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.koushikdutta.async.future.FutureCallback;
import com.koushikdutta.ion.Ion;
import com.elmeno.coalsteammarket.R;
import com.elmeno.coalsteammarket.adapters.MarketAdapter;
import com.elmeno.coalsteammarket.data.MarketElement;
import com.elmeno.coalsteammarket.tools.KeyboardUtil;
import com.elmeno.coalsteammarket.tools.ToastUtil;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;
import org.jsoup.Jsoup;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;

public class MarketActivity extends AppCompatActivity
        implements NavigationView.OnNavigationItemSelectedListener {

    /**
     * Created only when a load starts without a swipe refresh in progress, and dismissed from the
     * Ion callback.
     */
    private ProgressDialog pDialog;
    /**
     * False from the start of getPageCall until its callback runs, on success or failure;
     * clickBefore and clickNext ignore taps while it is false.
     */
    private boolean pageLoaded;
    /**
     * True when the last request failed, so the next paging tap retries the same page instead of
     * moving away from it.
     */
    private boolean coError;

    private MarketAdapter mAdapter;
    private RecyclerView mRecyclerView;
    private RecyclerView.LayoutManager mLayoutManager;

    /**
     * Handed to the adapter when it is constructed; openItemActivity reads each row's link and
     * color from it by position.
     */
    private ArrayList<MarketElement> marketElements;
    private Elements marketArticles;

    private SharedPreferences prefs;

    /**
     * parameters holds the sort fragment of the query string, or empty for the default order;
     * query holds "&query=<encoded text>", or empty when there is no search.
     */
    private String parameters, query;
    /**
     * count is the rows-per-page setting, read again on each getPageCall; currentPage is
     * zero-based and multiplied by count to get the start offset.
     */
    private int count, currentPage;
    /**
     * Set by getPage only when the response has results; it is left unchanged after errors or
     * empty results.
     */
    private boolean hasNextPage;

    private SwipeRefreshLayout mSwipeRefreshLayout;

    private MenuItem mSearchAction;
    private boolean isSearchOpened = false;
    private EditText edtSearch;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        parameters = "";
        query = "";
        currentPage = 0;
        pageLoaded = false;
        coError = false;

        // The app id lives in this private preferences file, while rows per page, language and
        // market URL come from the default shared preferences.
        prefs = getSharedPreferences("com.elmeno.coalsteammarket", MODE_PRIVATE);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        DrawerLayout drawer = (DrawerLayout) findViewById(R.id.drawer_layout);
        ActionBarDrawerToggle toggle = new ActionBarDrawerToggle(
                this, drawer, toolbar, R.string.drawer_open, R.string.drawer_close);
        drawer.setDrawerListener(toggle);
        toggle.syncState();

        NavigationView navigationView = (NavigationView) findViewById(R.id.nav_view);

        navigationView.setNavigationItemSelectedListener(this);

        int currentGame = prefs.getInt("appid", 730);
        // Looks up the drawer item whose resource name is "game_<appid>", so the checked entry
        // matches the saved game; getIdentifier returns 0 if no such id exists.
        int currentGameId = getResources().getIdentifier("game_" + String.valueOf(currentGame), "id", getApplicationContext().getPackageName());

        navigationView.setCheckedItem(currentGameId);

        marketElements = new ArrayList<>();

        mRecyclerView = (RecyclerView) findViewById(R.id.my_recycler_view);
        mRecyclerView.setHasFixedSize(true);

        mLayoutManager = new LinearLayoutManager(this);
        mRecyclerView.setLayoutManager(mLayoutManager);

        mAdapter = new MarketAdapter(this, marketElements);
        mRecyclerView.setAdapter(mAdapter);

        mSwipeRefreshLayout = (SwipeRefreshLayout) findViewById(R.id.swipeRefreshView);
        mSwipeRefreshLayout.setProgressBackgroundColorSchemeColor(getResources().getColor(R.color.primary_normal));
        mSwipeRefreshLayout.setColorSchemeResources(R.color.secondary_normal);
        mSwipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // Pull-to-refresh reloads the same page with the current sort and search instead
                // of going back to the first page.
                getPageCall(prefs.getInt("appid", 730), parameters, query, currentPage);
            }
        });

        getPageCall(prefs.getInt("appid", 730), parameters, query, currentPage);
    }

    /**
     * The position must be a valid index into marketElements. The app id is passed as a String
     * extra and the color as an int extra.
     */
    public void openItemActivity(int position) {
        Intent intent = new Intent(this, MarketElementActivity.class);
        Bundle bundle = new Bundle();
        bundle.putString("link", marketElements.get(position).getLink());
        bundle.putString("appid", String.valueOf(prefs.getInt("appid", 730)));
        bundle.putInt("color", marketElements.get(position).getColor());
        intent.putExtras(bundle);
        startActivity(intent);
    }

    public void clickBefore() {
        if (pageLoaded) {
            // At page 0 the counter stays put, so "before" just reloads the first page. After a
            // failed load it also stays put, so the tap retries that page.
            if (currentPage != 0 && !coError) {
                currentPage--;
            }
            getPageCall(prefs.getInt("appid", 730), parameters, query, currentPage);
        }
    }

    public void clickNext() {
        if (pageLoaded) {
            if (!coError) {
                currentPage++;
            }
            getPageCall(prefs.getInt("appid", 730), parameters, query, currentPage);
        }
    }

    /**
     * The parameters and query arguments shadow the fields of the same name. Only page is final,
     * because the callback passes it on to getPage.
     */
    public void getPageCall(int appid, String parameters, String query, final int page) {
        // count must be set before urlBuilder runs, because urlBuilder reads the field to compute
        // the start offset.
        count = PreferenceManager.getDefaultSharedPreferences(getBaseContext())
                .getInt("main_rows", 50);
        pageLoaded = false;

        String language = "&l=" + PreferenceManager.getDefaultSharedPreferences(getBaseContext())
                .getString("language", "english");

        String url = urlBuilder(appid, parameters, query, page, language);

        // A swipe refresh already shows its own spinner, so the blocking dialog is created only
        // for other loads.
        if (!mSwipeRefreshLayout.isRefreshing()) {
            pDialog = new ProgressDialog(this);
            pDialog.setMessage(getResources().getString(R.string.dialog_wait));
            pDialog.setCancelable(false);
            pDialog.show();
        }

        Ion.with(this).load(url)
                .asString()
                .setCallback(new FutureCallback<String>() {
                    @Override
                    public void onCompleted(Exception e, String result) {
                        if (e == null) {
                            coError = false;
                            // getPage runs before the progress indicator is dismissed, so the
                            // dialog stays up while rows are parsed.
                            getPage(result, page);
                            if (mSwipeRefreshLayout.isRefreshing()) {
                                mSwipeRefreshLayout.setRefreshing(false);
                            } else if (pDialog.isShowing()) {
                                pDialog.dismiss();
                            }
                        } else {
                            // On failure the shown rows stay as they were; only coError and a
                            // toast report the problem.
                            coError = true;
                            ToastUtil.show(getApplicationContext(), getResources().getString(R.string.error_connection), Toast.LENGTH_SHORT);

                            if (mSwipeRefreshLayout.isRefreshing()) {
                                mSwipeRefreshLayout.setRefreshing(false);
                            } else if (pDialog.isShowing()) {
                                pDialog.dismiss();
                            }
                        }
                        // Set in both branches, so paging taps work again after any completed
                        // request, failed or not.
                        pageLoaded = true;
                    }
                });
    }

    /**
     * Each row in the result list is rebuilt from scratch. Malformed JSON, or a missing
     * total_count or results_html key, ends in the steam-data error toast. A zero count or a
     * "market_listing_table_message" in the HTML ends in the no-results toast, with the list left
     * empty.
     */
    public void getPage(String response, int page) {
        JSONObject jso = null;
        try {
            jso = new JSONObject(response);
        } catch (JSONException ignored) {}
        if (jso != null) {
            try {
                // Sets the same adapter on the RecyclerView again before the old rows are cleared
                // and refilled.
                mRecyclerView.setAdapter(mAdapter);

                // The old rows are cleared even when the new response turns out to have no
                // results, so the screen never mixes pages.
                if (marketElements.size() != 0) {
                    marketElements.clear();
                    mAdapter.notifyDataSetChanged();
                }

                int totalCount = jso.getInt("total_count");

                if (totalCount != 0 && !jso.getString("results_html").contains("market_listing_table_message")) {
                    marketArticles = Jsoup.parse(jso.getString("results_html")).getElementsByClass("market_listing_row");

                    int i = 0;
                    // i counts rows within this response from 0, matching element ids such as
                    // "result_0_name" and "result_1_image". Because it restarts at 0 on every
                    // page, those ids are relative to the page.
                    for (Element e : marketArticles) {

                        // The item link is the href of the row's parent element, not of the row
                        // itself.
                        String link = e.parent().attr("href");
                        Element nameElement = e.getElementById("result_" + i + "_name");
                        Element imageElement = e.getElementById("result_" + i + "_image");
                        String color = imageElement.attr("style");

                        if (!color.equals("")) {
                            // Takes the seven characters at offsets 14 to 20 of the image's style
                            // attribute. Color.parseColor needs them to be '#' followed by six hex
                            // digits. A row with no style falls back to white.
                            color = color.substring(14, 21);
                        } else {
                            color = "#FFFFFF";
                        }

                        // get(0) needs each row to have at least one price element and one
                        // quantity element, or it throws IndexOutOfBoundsException.
                        Element priceElement = e.getElementsByClass("market_listing_their_price").get(0);
                        Element qtyElement = e.getElementsByClass("market_listing_num_listings_qty").get(0);

                        i++;

                        String meName = nameElement.html();
                        String meImage = imageElement.attr("src");
                        // The price text is the second child of the first child of the price
                        // element.
                        String mePrice = priceElement.child(0).child(1).html();
                        String meQuantity = qtyElement.html();
                        int meColor = Color.parseColor(color);
                        MarketElement me = new MarketElement(meName, meImage, mePrice, meQuantity, meColor, link, "", 0);

                        mAdapter.getmMarketElements().add(me);
                        mAdapter.notifyDataSetChanged();
                    }

                    // There is a next page when more results exist than pages 0 through page hold.
                    // For example, with count 50 and page 2 those pages hold 150 rows, so a
                    // totalCount of 151 sets true and 150 sets false.
                    if (totalCount > count * page + count) {
                        hasNextPage = true;
                    } else {
                        hasNextPage = false;
                    }
                } else {
                    ToastUtil.show(this, getResources().getString(R.string.error_no_results), Toast.LENGTH_SHORT);
                }
            } catch (JSONException e) {
                ToastUtil.show(this, getResources().getString(R.string.error_steam_data), Toast.LENGTH_LONG);
            }
        } else {
            ToastUtil.show(this, getResources().getString(R.string.error_steam_data), Toast.LENGTH_LONG);
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Cached so handleMenuSearch can swap this item's icon between search and close.
        mSearchAction = menu.findItem(R.id.action_search);
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_main, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled;

        int id = item.getItemId();

        // Each sort choice replaces the sort fragment and resets to page 0, because the old page
        // number means different rows in the new order. The current search fragment is kept.
        if (id == R.id.action_price_asc) {
            parameters = "&sort_column=price&sort_dir=asc";
            currentPage = 0;
            getPageCall(prefs.getInt("appid", 730), parameters, query, currentPage);
            handled = true;
        } else if (id == R.id.action_price_desc) {
            parameters = "&sort_column=price&sort_dir=desc";
            currentPage = 0;
            getPageCall(prefs.getInt("appid", 730), parameters, query, currentPage);
            handled = true;
        } else if (id == R.id.action_quantity_asc) {
            parameters = "&sort_column=quantity&sort_dir=asc";
            currentPage = 0;
            getPageCall(prefs.getInt("appid", 730), parameters, query, currentPage);
            handled = true;
        } else if (id == R.id.action_quantity_desc) {
            parameters = "&sort_column=quantity&sort_dir=desc";
            currentPage = 0;
            getPageCall(prefs.getInt("appid", 730), parameters, query, currentPage);
            handled = true;
        } else if (id == R.id.action_no_filter) {
            // Clears only the sort order; an active search query stays in effect.
            parameters = "";
            currentPage = 0;
            getPageCall(prefs.getInt("appid", 730), parameters, query, currentPage);
            handled = true;
        } else if (id == R.id.action_search) {
            this.handleMenuSearch();
            handled = true;
        } else {
            handled = super.onOptionsItemSelected(item);
        }

        return handled;
    }

    /*
        Handles the search button action
     */
    protected void handleMenuSearch(){
        // Toggles the action bar between the normal title and the search_bar custom view. Closing
        // the bar does not clear query, so the results stay filtered.
        ActionBar action = getSupportActionBar();

        if(isSearchOpened){ //test if the search is open
            action.setDisplayShowCustomEnabled(false); //disable a custom view inside the actionbar
            action.setDisplayShowTitleEnabled(true); //show the title in the action bar

            //add the search icon in the action bar
            mSearchAction.setIcon(getResources().getDrawable(R.drawable.ic_search_white_24dp));

            isSearchOpened = false;
        } else { //open the search entry
            action.setDisplayShowCustomEnabled(true); //enable it to display a custom view in the action bar.
            action.setCustomView(R.layout.search_bar);//add the custom view
            action.setDisplayShowTitleEnabled(false); //hide the title

            // New editor-action and focus listeners are attached each time the bar opens, because
            // the custom view is set again on each opening.
            edtSearch = (EditText) action.getCustomView().findViewById(R.id.edtSearch); //the text editor

            //this is a listener to do a search when the user clicks on search button
            edtSearch.setOnEditorActionListener(new TextView.OnEditorActionListener() {
                @Override
                public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                    if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                        doSearch(edtSearch.getText().toString());
                        return true;
                    }
                    return false;
                }
            });

            edtSearch.setOnFocusChangeListener(new View.OnFocusChangeListener() {
                @Override
                public void onFocusChange(View v, boolean hasFocus) {
                    if (hasFocus) {
                        KeyboardUtil.openSoftKeyboard(MarketActivity.this, edtSearch);
                    } else {
                        KeyboardUtil.closeSoftKeyboard(MarketActivity.this, edtSearch);
                    }

                }
            });

            // Requesting focus fires the focus listener above, which opens the soft keyboard.
            edtSearch.requestFocus();

            //add the close icon
            mSearchAction.setIcon(getResources().getDrawable(R.drawable.ic_close_white_24dp));

            isSearchOpened = true;
        }
    }

    @Override
    public void onBackPressed() {
        DrawerLayout drawer = (DrawerLayout) findViewById(R.id.drawer_layout);
        // Back first closes an open drawer, then an open search bar, and only otherwise leaves the
        // activity.
        if (drawer.isDrawerOpen(GravityCompat.START)) {
            drawer.closeDrawer(GravityCompat.START);
        } else if (isSearchOpened) {
            //test if the search is open
            handleMenuSearch();
        } else {
            super.onBackPressed();
        }
    }

    /**
     * Each game item calls changeGame with the number in its own resource name. Settings and About
     * start their activities. The drawer is closed whichever item was chosen.
     */
    @SuppressWarnings("StatementWithEmptyBody")
    @Override
    public boolean onNavigationItemSelected(MenuItem item) {

        int id = item.getItemId();

        if (id == R.id.game_730) {
            changeGame(730);
        } else if (id == R.id.game_570) {
            changeGame(570);
        } else if (id == R.id.game_238460) {
            changeGame(238460);
        } else if (id == R.id.game_308080) {
            changeGame(308080);
        } else if (id == R.id.game_295110) {
            changeGame(295110);
        } else if (id == R.id.game_214190) {
            changeGame(214190);
        } else if (id == R.id.game_238960) {
            changeGame(238960);
        } else if (id == R.id.game_321360) {
            changeGame(321360);
        } else if (id == R.id.game_338170) {
            changeGame(338170);
        } else if (id == R.id.game_270450) {
            changeGame(270450);
        } else if (id == R.id.game_252490) {
            changeGame(252490);
        } else if (id == R.id.game_251970) {
            changeGame(251970);
        } else if (id == R.id.game_753) {
            changeGame(753);
        } else if (id == R.id.game_264710) {
            changeGame(264710);
        } else if (id == R.id.game_440) {
            changeGame(440);
        } else if (id == R.id.game_239220) {
            changeGame(239220);
        } else if (id == R.id.game_304930) {
            changeGame(304930);
        } else if (id == R.id.game_230410) {
            changeGame(230410);
        } else if (id == R.id.game_290340) {
            changeGame(290340);
        } else if (id == R.id.game_348670) {
            changeGame(348670);
        } else if (id == R.id.game_232090) {
            changeGame(232090);
        } else if (id == R.id.game_323850) {
            changeGame(323850);
        } else if (id == R.id.game_218620) {
            changeGame(218620);
        } else if (id == R.id.game_328070) {
            changeGame(328070);
        } else if (id == R.id.game_263920) {
            changeGame(263920);
        } else if (id == R.id.nav_settings) {
            Intent intent = new Intent(this, SettingsActivity.class);
            startActivity(intent);
        } else if (id == R.id.nav_about) {
            Intent intent = new Intent(this, AboutActivity.class);
            startActivity(intent);
        }

        DrawerLayout drawer = (DrawerLayout) findViewById(R.id.drawer_layout);
        drawer.closeDrawer(GravityCompat.START);

        return true;
    }

    /**
     * apply() writes to disk asynchronously, but the in-memory preferences already return the new
     * value, so the read back below sees id.
     */
    private void changeGame(int id) {
        prefs.edit()
                .putInt("appid", id)
                .apply();

        int appid = prefs.getInt("appid", 730);

        // Switching games drops the sort, search and page state, so the new app starts at page 0
        // unsorted. The search bar's open or closed state is left unchanged.
        parameters = "";
        query = "";
        currentPage = 0;

        getPageCall(appid, "", "", 0);
    }

    private void doSearch(String query) {
        // encode the whole search text so characters like '&' or '#' stay part of the query
        String encoded;
        try {
            // URLEncoder encodes spaces as '+', which are then turned into %20. For example, "ak
            // 47&x" becomes "ak%2047%26x".
            encoded = URLEncoder.encode(query, "UTF-8").replace("+", "%20");
        } catch (UnsupportedEncodingException e) {
            // Reached only if the platform rejects the "UTF-8" charset name. The fallback encodes
            // only whitespace.
            encoded = query.replaceAll("\\s", "%20");
        }
        this.query = "&query=" + encoded;
        // A new search starts at page 0 and keeps the current sort fragment.
        currentPage = 0;

        getPageCall(prefs.getInt("appid", 730), parameters, this.query, currentPage);
    }

    /**
     * start is the zero-based row offset: page 3 with count 50 gives start=150. The base address
     * is the "market_url" setting. The params, query and language fragments each begin with '&',
     * so they are simply appended.
     */
    public String urlBuilder(int appid, String params, String query, int page, String language) {
        int start = page * count;
        return PreferenceManager.getDefaultSharedPreferences(getBaseContext()).getString("market_url", "https://steamcommunity.com")
                + "/market/search/render?start=" + start + "&count=" + count + "&appid=" + appid + params + query + language;
    }

    /**
     * Returns the zero-based page number that the current request state points at.
     */
    public int getCurrentPage() {
        return currentPage;
    }

    /**
     * Returns the flag computed by the most recent successful parse that had results.
     */
    public boolean getHasNextPage() {
        return hasNextPage;
    }
}
