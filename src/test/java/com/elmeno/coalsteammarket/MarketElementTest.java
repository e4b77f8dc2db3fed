/*
 * Tests the item screen against the local MarketServer: the header, the sell offers in the chosen
 * currency and page size, paging and refresh, the links a row and the footer open, and the error
 * toasts. Most tests open the screen through open, which builds the intent by hand. The header
 * test instead takes the intent that MarketActivity starts after a tap, so it also covers what the
 * list passes on. The asserts compare shown texts, text colours, spans and border stroke colours.
 */
package com.elmeno.coalsteammarket;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Paint;
import android.graphics.drawable.GradientDrawable;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.widget.TextView;

import com.elmeno.coalsteammarket.activities.MarketActivity;
import com.elmeno.coalsteammarket.activities.MarketElementActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.util.Arrays;
import java.util.List;

public class MarketElementTest extends AppTestCase {

    /**
     * The full name of the first item on the server's first page; every offer row repeats it.
     */
    private static final String AK = "AK-47 | Redline (Field-Tested)";

    /** Opens an item as MarketActivity does: with its link, the appid as a string and its colour. */
    private MarketElementActivity open(String link) throws InterruptedException {
        // appid goes in as a string and color as an int, the same types the list screen sends, as
        // MarketListTest checks.
        Intent intent = new Intent(Intent.ACTION_MAIN)
                .putExtra("link", link)
                .putExtra("appid", "730")
                .putExtra("color", 0xFF4B69FF);
        MarketElementActivity activity = Robolectric.buildActivity(MarketElementActivity.class, intent).setup().get();
        waitForLoad(activity);
        return activity;
    }

    private static List<String> prices(MarketElementActivity activity) {
        return texts(activity, R.id.single_market_item_price);
    }

    private static int avatarBorder(MarketElementActivity activity, int row) {
        View avatar = views(activity.getWindow().getDecorView(), R.id.single_market_item_avatar).get(row);
        // Each avatar's background must be a GradientDrawable whose stroke colour is read through
        // its Robolectric shadow; any other drawable type fails the cast.
        return shadowOf((GradientDrawable) avatar.getBackground()).getStrokeColor();
    }

    /** The colour that the header image's border is drawn in: item_border's own white, as no row sets it. */
    private static int headerBorder(MarketElementActivity activity) {
        // Reads the private mStrokePaint field by reflection, so this check depends on that field
        // name.
        Paint stroke = ReflectionHelpers.getField(activity.findViewById(R.id.header_item_imageview).getBackground(), "mStrokePaint");
        return stroke.getColor();
    }

    @Test
    public void headerShowsTheItemTappedInTheList() throws Exception {
        MarketActivity market = Robolectric.buildActivity(MarketActivity.class).setup().get();
        waitForLoad(market);
        tap(market, R.id.market_item_textView_name);
        MarketElementActivity activity = Robolectric.buildActivity(MarketElementActivity.class,
                shadowOf(market).getNextStartedActivity()).setup().get();
        waitForLoad(activity);

        // The title drops the bracketed exterior that the full name in the header keeps.
        assertEquals("AK-47 | Redline", activity.getTitle());
        TextView name = (TextView) activity.findViewById(R.id.header_item_name);
        assertEquals(AK, name.getText().toString());
        assertEquals(0xFFD2D2D2, name.getCurrentTextColor());
        Spanned desc = (Spanned) ((TextView) activity.findViewById(R.id.header_item_desc)).getText();
        assertEquals("Exterior: Field-Tested\nPainted by hand with a red line.\nThe Phoenix Collection\n", desc.toString());
        ForegroundColorSpan[] colours = desc.getSpans(0, desc.length(), ForegroundColorSpan.class);
        assertEquals(2, colours.length);
        assertEquals(0xFF4B69FF, colours[1].getForegroundColor());
        assertEquals(0xFFFFFFFF, headerBorder(activity));

        // An item with no description must still show a fallback line that ends in a newline.
        MarketElementActivity plain = open(server.url() + "/market/listings/730/AWP%20%7C%20Safari%20Mesh%20%28Battle-Scarred%29");
        assertEquals("No description available for this item.\n", texts(plain, R.id.header_item_desc).get(0));
    }

    @Test
    public void offersShowNamePriceInTheChosenCurrencyAndSellerStatus() throws Exception {
        // Both settings are written before open, so the very first request already carries count=3
        // and currency=5.
        settings.edit().putString("currency", "5").putInt("item_rows", 3).apply();
        MarketElementActivity activity = open(server.url() + "/market/listings/730/AK-47%20%7C%20Redline%20%28Field-Tested%29?filter=red");

        // The filter=red in the link does not reach the request, and the query parameter is sent
        // empty.
        assertEquals("query=&start=0&count=3&currency=5&language=english", server.lastQuery);
        assertEquals(Arrays.asList(AK, AK, AK), texts(activity, R.id.single_market_item_name));
        assertEquals(Arrays.asList("руб. 1150.00", "руб. 1173.00", "руб. 1186.80"), prices(activity));
        // Each of the three offer rows gets its own avatar border colour, which the test name ties
        // to the seller's status.
        assertEquals(0xFF66812E, avatarBorder(activity, 0));
        assertEquals(0xFF41778F, avatarBorder(activity, 1));
        assertEquals(0xFF515151, avatarBorder(activity, 2));
    }

    @Test
    public void arrowsPageThroughTheOffersAndPullReloads() throws Exception {
        MarketElementActivity activity = open(server.url() + "/market/listings/730/AK-47%20%7C%20Redline%20%28Field-Tested%29");
        // item_rows is 2 from AppTestCase, so page 1 shows two offers and the back arrow is
        // hidden.
        assertEquals(Arrays.asList("$12.50", "$12.75"), prices(activity));
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.arrows_item_button_back).getVisibility());

        // With two rows a page, page n starts at offset 2(n-1). Page 3 starts at 4 and holds one
        // offer, so the forward arrow hides there.
        tap(activity, R.id.arrows_item_button_forward);
        tap(activity, R.id.arrows_item_button_forward);
        assertEquals(Arrays.asList("Page 3"), texts(activity, R.id.arrows_item_textview));
        assertEquals(Arrays.asList("$14.00"), prices(activity));
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.arrows_item_button_forward).getVisibility());
        assertEquals(0xFFFFFFFF, headerBorder(activity));

        tap(activity, R.id.arrows_item_button_back);
        assertEquals(Arrays.asList("$12.90", "$13.10"), prices(activity));
        // Clearing lastQuery makes sure the next assert sees the refresh's own request, not one
        // left over from the back tap.
        server.lastQuery = null;
        pull(activity);
        // The refresh reloads the current page, page 2, whose offset is 2.
        assertTrue(server.lastQuery.contains("&start=2&"));
        assertEquals(Arrays.asList("Page 2"), texts(activity, R.id.arrows_item_textview));
    }

    @Test
    public void offerNameOpensTheListingAndFooterOpensSteam() throws Exception {
        String link = server.url() + "/market/listings/730/AK-47%20%7C%20Redline%20%28Field-Tested%29";
        MarketElementActivity activity = open(link);

        // A tap on an offer name sends ACTION_VIEW with the same link the screen was opened with.
        tap(activity, R.id.single_market_item_name);
        Intent listing = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, listing.getAction());
        assertEquals(link, listing.getDataString());
        tap(activity, R.id.footer_item_textview);
        assertEquals("http://steampowered.com", shadowOf(activity).getNextStartedActivity().getDataString());
    }

    @Test
    public void errorsShowTheirToastsAndFailedLoadsCloseTheScreen() throws Exception {
        // An item with no offers only shows a toast and keeps the screen open. Unreadable data and
        // a stopped server both show a toast and finish the screen.
        MarketElementActivity none = open(server.url() + "/market/listings/730/No%20Such%20Item");
        assertEquals(none.getString(R.string.error_no_results), ShadowToast.getTextOfLatestToast());
        assertFalse(none.isFinishing());

        MarketElementActivity broken = open(server.url() + "/elsewhere");
        assertEquals(broken.getString(R.string.error_steam_data), ShadowToast.getTextOfLatestToast());
        assertTrue(broken.isFinishing());

        String link = server.url() + "/market/listings/730/Treasure%20Key";
        server.stop();
        MarketElementActivity offline = open(link);
        assertEquals(offline.getString(R.string.error_connection), ShadowToast.getTextOfLatestToast());
        assertTrue(offline.isFinishing());
    }
}
