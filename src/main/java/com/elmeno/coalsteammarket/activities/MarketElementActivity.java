/*
 * Shows the listings of one market item a page at a time. onCreate reads link, appid and color
 * from the intent, sets up the list and swipe refresh, and requests page 0. getElementsPageCall
 * builds a render URL from the page, the row count and the language and currency preferences, then
 * fetches it asynchronously with Ion. getElementsPage parses the JSON reply: item details come
 * from "assets" via the first listing's asset, and the rows come from the embedded "results_html",
 * parsed with Jsoup. clickBefore and clickNext change PAGE only after the previous load has
 * finished and succeeded.
 */
package com.elmeno.coalsteammarket.activities;

import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.widget.Toast;

import com.koushikdutta.async.future.FutureCallback;
import com.koushikdutta.ion.Ion;
import com.elmeno.coalsteammarket.R;
import com.elmeno.coalsteammarket.adapters.MarketElementAdapter;
import com.elmeno.coalsteammarket.data.MarketElement;
import com.elmeno.coalsteammarket.data.MarketElementInfos;
import com.elmeno.coalsteammarket.tools.ToastUtil;

import java.util.ArrayList;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;

public class MarketElementActivity extends AppCompatActivity {

    /**
     * Listing rows for the current page; the same list object is handed to every adapter built
     * here, so it is cleared and refilled in place rather than replaced.
     */
    private ArrayList<MarketElement> marketElements;
    private RecyclerView mRecyclerView;
    private MarketElementAdapter mAdapter;
    private RecyclerView.LayoutManager mLayoutManager;
    private SwipeRefreshLayout mSwipeRefreshLayout;

    private ProgressDialog pDialog;
    /**
     * Rows per page, reread from the "item_rows" preference (default 20) on every request;
     * getElementsPage also uses it to decide hasNextPage.
     */
    private int COUNT;
    /**
     * Zero-based page index; the request offset is PAGE times COUNT.
     */
    private int PAGE = 0;
    /**
     * Set only after a response with results, so it keeps its previous value when total_count is
     * zero or the JSON lacks expected fields.
     */
    private boolean hasNextPage;
    private String link;
    private String appid;
    private int color;

    private String title = "";
    private String marketName = "";
    private String imageUrl = "";
    private String desc = "";

    private MarketElementInfos mMarketElementInfos;

    /**
     * False while a request is in flight; clickBefore and clickNext ignore clicks until the
     * callback sets it back to true.
     */
    private boolean pageLoaded = false;

    /**
     * Outcome of the last request; while it is true the page buttons retry the same PAGE instead
     * of stepping.
     */
    private boolean coError = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_market_element);
        setTitle("");
        Bundle b = getIntent().getExtras();
        link = b.getString("link");
        appid = b.getString("appid");
        color = b.getInt("color");
        mRecyclerView = (RecyclerView) findViewById(R.id.activity_market_element_recyclerview);
        mRecyclerView.setHasFixedSize(true);
        mLayoutManager = new LinearLayoutManager(this);
        mRecyclerView.setLayoutManager(mLayoutManager);
        marketElements = new ArrayList<>();
        // Blank placeholder info with white color until the first response supplies the item's
        // details.
        mMarketElementInfos = new MarketElementInfos("","","","",Color.parseColor("#FFFFFF"));
        mAdapter = new MarketElementAdapter(this, marketElements, mMarketElementInfos);
        mRecyclerView.setAdapter(mAdapter);
        mSwipeRefreshLayout = (SwipeRefreshLayout) findViewById(R.id.activity_market_element_swiperefreshlayout);
        mSwipeRefreshLayout.setProgressBackgroundColorSchemeColor(getResources().getColor(R.color.primary_normal));
        mSwipeRefreshLayout.setColorSchemeResources(R.color.secondary_normal);
        // A swipe reloads the current page; because the layout is then refreshing,
        // getElementsPageCall skips the progress dialog.
        mSwipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                getElementsPageCall(link, PAGE);
            }
        });
        getElementsPageCall(link, PAGE);
    }

    public void openItemUrl() {
        Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(link));
        startActivity(browserIntent);
    }

    /**
     * Steps back one page unless already on page 0 or the last load failed, then reloads; on page
     * 0 this just reloads page 0.
     */
    public void clickBefore() {
        if (pageLoaded) {
            if (PAGE != 0 && !coError) {
                PAGE--;
            }
            getElementsPageCall(link, PAGE);
        }
    }

    public void clickNext(){
        if (pageLoaded) {
            if (!coError) {
                PAGE++;
            }
            getElementsPageCall(link, PAGE);
        }
    }

    /**
     * The page argument is captured for the callback, so hasNextPage is computed for the page
     * actually requested.
     */
    public void getElementsPageCall(String url, final int page) {
        pageLoaded = false;
        // The blocking dialog is shown only for button or initial loads; a swipe already shows its
        // own spinner, and the callback dismisses whichever one is active.
        if (!mSwipeRefreshLayout.isRefreshing()) {
            pDialog = new ProgressDialog(this);
            pDialog.setMessage(getResources().getString(R.string.dialog_wait));
            pDialog.setCancelable(false);
            pDialog.show();
        }
        // We make it understand to eliminate the 'filter=...'
        if (url.contains("?filter=")) {
            // Everything from "?filter=" to the end is dropped, e.g. "Item?filter=x" becomes
            // "Item", so the render path is appended to the bare listing path.
            String regex = "(\\?filter=.*)";
            url = url.replaceFirst(regex,"");
        }
        COUNT = PreferenceManager.getDefaultSharedPreferences(getBaseContext()).getInt("item_rows", 20);
        String language = "&language="+ PreferenceManager.getDefaultSharedPreferences(getBaseContext()).getString("language", "english");
        String currency = "&currency="+ PreferenceManager.getDefaultSharedPreferences(getBaseContext()).getString("currency", "1");
        // Offset of the first listing: with COUNT 20, page 2 requests start=40.
        int start = page * COUNT;
        url += "/render?query=&start=" + start + "&count=" + COUNT + currency + language;

        Ion.with(this)
        .load(url)
        .asString()
        .setCallback(new FutureCallback<String>() {
            @Override
            public void onCompleted(Exception e, String result) {
                if (e == null) {
                    coError = false;
                    getElementsPage(result, page);
                    if (mSwipeRefreshLayout.isRefreshing()) {
                        mSwipeRefreshLayout.setRefreshing(false);
                    } else if (pDialog.isShowing()) {
                        pDialog.dismiss();
                    }
                } else {
                    // A failed fetch shows a toast and closes the screen; pageLoaded is still set
                    // to true below.
                    coError = true;
                    ToastUtil.show(getApplicationContext(), getResources().getString(R.string.error_connection), Toast.LENGTH_SHORT);
                    if (mSwipeRefreshLayout.isRefreshing()) {
                        mSwipeRefreshLayout.setRefreshing(false);
                    } else if (pDialog.isShowing()) {
                        pDialog.dismiss();
                    }
                    finish();
                }
                pageLoaded = true;
            }
        });
    }

    /**
     * Rebuilds the screen from one render response: the item header from the JSON asset data, then
     * one MarketElement per listing row from the embedded HTML.
     */
    public void getElementsPage(String response, int page) {
        JSONObject jso = null;
        try {   // An unparseable response leaves jso null.
            jso = new JSONObject(response);
        } catch (JSONException e) { }
        if (jso != null) {
            try {   // If an attribute is missing, the remaining fields keep their previous values.
                imageUrl = getIconUrl(jso, appid, getAssetId(jso));
                title = getItemName(jso, appid, getAssetId(jso));
                marketName = getItemMarketName(jso, appid, getAssetId(jso));
                desc = getDescription(jso, appid, getAssetId(jso));
            } catch (JSONException e) { }

            // A new adapter is built on every response so the header shows the freshly parsed
            // info; it wraps the same marketElements list.
            mMarketElementInfos = new MarketElementInfos(imageUrl, title, marketName, desc, color);
            mAdapter = new MarketElementAdapter(this, marketElements, mMarketElementInfos);
            mRecyclerView.setAdapter(mAdapter);

            // Rows of the previous page are dropped before the new ones are added.
            if (marketElements.size() != 0) {
                marketElements.clear();
                mAdapter.notifyDataSetChanged();
            }
            setTitle(title);

            try {
                // A missing "total_count" or "results_html" ends the block with a data error toast,
                // leaving the list empty.
                int totalCount = jso.getInt("total_count");

                if (totalCount == 0) {
                    ToastUtil.show(this, getResources().getString(R.string.error_no_results), Toast.LENGTH_SHORT);
                } else {
                    Document doc = Jsoup.parse(jso.getString("results_html"));
                    // Each row's link is taken from its enclosing element's href; each lookup
                    // takes the first match, so every row is expected to contain name, image,
                    // price and avatar elements.
                    Elements costumElements = doc.getElementsByClass("market_listing_row");
                    for (Element e : costumElements) {
                        String link = e.parent().attr("href");
                        Element nameElement = e.getElementsByClass("market_listing_item_name").get(0);
                        String name = nameElement.html();

                        Element imageElement = e.getElementsByClass("market_listing_item_img").get(0);
                        String image = imageElement.attr("src");
                        // The image style attribute carries the item's border color: the 7
                        // characters at offsets 14 to 20 are taken as a "#RRGGBB" value for
                        // Color.parseColor, and white is used when there is no style.
                        String color = imageElement.attr("style");
                        if (!color.equals("")) {
                            color = color.substring(14, 21);
                        } else {
                            color = "#FFFFFF";
                        }

                        String price = e.getElementsByClass("market_listing_price_with_fee").get(0).html();

                        Element avatarElement = e.getElementsByClass("playerAvatar").get(0);
                        String avatarColor = "#000000";
                        // The seller avatar's status class picks its tint, and in-game is checked
                        // first, so it wins when several classes are present; black stays when
                        // none of the three is present.
                        Set<String> classes = avatarElement.classNames();
                        if (classes.contains("in-game")) {
                            avatarColor = "#66812e";
                        } else if (classes.contains("online")) {
                            avatarColor = "#41778f";
                        } else if (classes.contains("offline")) {
                            avatarColor = "#515151";
                        }
                        String avatarUrl = avatarElement.child(0).attr("src");

                        marketElements.add(new MarketElement(
                                name,
                                image,
                                price,
                                "",
                                Color.parseColor(color),
                                link,
                                avatarUrl,
                                Color.parseColor(avatarColor)
                        ));
                        mAdapter.notifyDataSetChanged();
                    }

                    // More listings exist past this page when the total exceeds its end offset: a
                    // total of 45 with COUNT 20 gives true on page 1 (45 > 40) and false on page 2
                    // (45 > 60 fails).
                    if (totalCount > COUNT * page + COUNT) {
                        hasNextPage = true;
                    } else {
                        hasNextPage = false;
                    }
                }

            } catch (JSONException e) {
                ToastUtil.show(this, getResources().getString(R.string.error_steam_data), Toast.LENGTH_LONG);
            }
        } else {
            // An unparseable body closes the screen with a data error toast.
            finish();
            ToastUtil.show(this, getResources().getString(R.string.error_steam_data), Toast.LENGTH_LONG);
        }
    }

    /**
     * Asset id of the first listing named in "listinginfo"; the item details are all looked up
     * under "assets" by this id.
     */
    private String getAssetId (JSONObject jso) throws JSONException {
        String listingId = jso.getJSONObject("listinginfo").names().getString(0);   // Gets the listing id

        return jso.getJSONObject("listinginfo")
        .getJSONObject(listingId)
        .getJSONObject("asset")
        .getString("id");
    }

    /**
     * Same lookup as getAssetId but returns the context id, which is the key between appid and
     * asset id under "assets".
     */
    private String getContextId (JSONObject jso) throws JSONException {
        String listingId = jso.getJSONObject("listinginfo").names().getString(0);   // Gets the listing id

        return jso.getJSONObject("listinginfo")
        .getJSONObject(listingId)
        .getJSONObject("asset")
        .getString("contextid");
    }

    private String getIconUrl (JSONObject jso, String appid, String assetId) throws JSONException {
        // Icon URLs in the response are relative hashes, so the image host prefix, which the
        // "image_url" setting can point elsewhere, is prepended here.
        String url = PreferenceManager.getDefaultSharedPreferences(getBaseContext())
                .getString("image_url", "http://steamcommunity-a.akamaihd.net/economy/image/");

        url += jso.getJSONObject("assets")
            .getJSONObject(appid)
            .getJSONObject(getContextId(jso))
            .getJSONObject(assetId)
            .getString("icon_url");

        return url;
    }

    private String getItemName (JSONObject jso, String appid, String assetId) throws JSONException {

        return jso.getJSONObject("assets")
                .getJSONObject(appid)
                .getJSONObject(getContextId(jso))
                .getJSONObject(assetId)
                .getString("name");
    }

    private String getItemMarketName (JSONObject jso, String appid, String assetId) throws JSONException {

        return jso.getJSONObject("assets")
                .getJSONObject(appid)
                .getJSONObject(getContextId(jso))
                .getJSONObject(assetId)
                .getString("market_name");
    }

    /**
     * Builds an HTML fragment with one line per description entry, each ending in <br/>. Colored
     * entries are wrapped in a font tag with "#" prepended to the color. Uncolored entries whose
     * value contains "sticker_info" are skipped. An item without descriptions gets a fixed
     * fallback line.
     */
    private String getDescription (JSONObject jso, String appid, String assetId) throws JSONException {
        String desc = "";

        JSONObject item = jso.getJSONObject("assets")
                .getJSONObject(appid)
                .getJSONObject(getContextId(jso))
                .getJSONObject(assetId);

        if (item.has("descriptions")) {
            JSONArray descriptions = item.getJSONArray("descriptions");
            for (int i = 0; i < descriptions.length(); i++) {
                JSONObject curr = (JSONObject) descriptions.get(i);
                if (curr.has("color")) {
                    String color = curr.getString("color");
                    desc += "<font color='#" + color + "'>" + curr.getString("value") + "</font><br/>";
                } else {
                    if (!curr.getString("value").contains("sticker_info")) {
                        desc += curr.getString("value") + "<br/>";
                    }
                }
            }
        } else {
            desc += "No description available for this item.<br/>";
        }
        return desc;
    }

    // Getters

    public int getPAGE() {
        return PAGE;
    }

    /**
     * Reflects the last page that returned results; see the comparison in getElementsPage.
     */
    public boolean getHasNextPage(){
        return hasNextPage;
    }
}
