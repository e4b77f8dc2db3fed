/*
 * Drives the market screen, its navigation drawer, the about screen and the settings screen under
 * Robolectric, against the server that AppTestCase starts. Each test builds an activity through
 * its lifecycle and waits for loading. It then acts on views and checks what is shown, or which
 * activity was started next.
 */
package com.elmeno.coalsteammarket;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.preference.ListPreference;
import android.support.design.widget.NavigationView;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.elmeno.coalsteammarket.activities.AboutActivity;
import com.elmeno.coalsteammarket.activities.MarketActivity;
import com.elmeno.coalsteammarket.activities.SettingsActivity;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.util.ArrayList;
import java.util.Arrays;

public class AppTest extends AppTestCase {

    @Test
    public void marketActivityStartsWithItsToolbarDrawerAndList() throws Exception {
        MarketActivity activity = Robolectric.buildActivity(MarketActivity.class).setup().get();
        waitForLoad(activity);

        Toolbar toolbar = (Toolbar) activity.findViewById(R.id.toolbar);
        assertTrue(toolbar.isShown());
        assertEquals("Coal Steam Market", toolbar.getTitle());
        assertFalse(((DrawerLayout) activity.findViewById(R.id.drawer_layout)).isDrawerOpen(GravityCompat.START));
        // Four names appear because AppTestCase stores main_rows as 4, so the first page holds
        // four rows.
        assertEquals(4, texts(activity, R.id.market_item_textView_name).size());
        assertEquals(Arrays.asList("Page 1"), texts(activity, R.id.arrows_item_textview));
        assertEquals(Arrays.asList("Powered by Steam"), texts(activity, R.id.footer_item_textview));
    }

    @Test
    public void drawerOpensSettingsAndAboutAndBackClosesIt() throws Exception {
        MarketActivity activity = Robolectric.buildActivity(MarketActivity.class).setup().get();
        waitForLoad(activity);
        DrawerLayout drawer = (DrawerLayout) activity.findViewById(R.id.drawer_layout);
        NavigationView navigation = (NavigationView) activity.findViewById(R.id.nav_view);
        // Settings and About are taken as the last two drawer entries, so their positions are
        // counted back from the end; an entry added after them would shift these clicks.
        int items = navigation.getCount();

        openDrawer(activity);
        // Back with the drawer open must close only the drawer, not finish the activity.
        activity.onBackPressed();
        assertFalse(drawer.isDrawerOpen(GravityCompat.START));
        assertFalse(activity.isFinishing());

        openDrawer(activity);
        navigation.performItemClick(null, items - 2, 0);
        // getNextStartedActivity removes the intent it returns, so the About check below sees only
        // the next start.
        assertEquals(SettingsActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        assertFalse(drawer.isDrawerOpen(GravityCompat.START));

        openDrawer(activity);
        navigation.performItemClick(null, items - 1, 0);
        assertEquals(AboutActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());

        // The text view is the content root's only child, because AboutActivity sets it as the
        // whole content view.
        AboutActivity about = Robolectric.buildActivity(AboutActivity.class).setup().get();
        String text = ((TextView) ((ViewGroup) about.findViewById(android.R.id.content)).getChildAt(0)).getText().toString();
        assertTrue(text, text.contains("Coal Steam Market\nVersion 1.0"));
    }

    @Test
    public void settingsAreStoredWithTheTypesTheirReadersUse() {
        // main_rows must be stored as an int and currency as a string, because the asserts read
        // them with getInt and getString; a stored type that does not match would throw
        // ClassCastException.
        SettingsActivity activity = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        ((ListPreference) activity.findPreference("main_rows")).setValue("10");
        ((ListPreference) activity.findPreference("currency")).setValue("3");

        assertEquals(10, settings.getInt("main_rows", 50));
        assertEquals("3", settings.getString("currency", "1"));
        // A fresh activity checks the reverse path: the stored int must come back to the list
        // preference as the string "10".
        SettingsActivity again = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        assertEquals("10", ((ListPreference) again.findPreference("main_rows")).getValue());
    }

    /**
     * Finds the toolbar's drawer toggle by its content description, the drawer_open string, and
     * clicks it. It then asserts that the drawer opened, so later steps start from a known state.
     */
    private static void openDrawer(MarketActivity activity) {
        ArrayList<View> buttons = new ArrayList<>();
        activity.findViewById(R.id.toolbar).findViewsWithText(buttons, activity.getString(R.string.drawer_open),
                View.FIND_VIEWS_WITH_CONTENT_DESCRIPTION);
        buttons.get(0).performClick();
        assertTrue(((DrawerLayout) activity.findViewById(R.id.drawer_layout)).isDrawerOpen(GravityCompat.START));
    }
}
