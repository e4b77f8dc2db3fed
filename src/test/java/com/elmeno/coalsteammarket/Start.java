/*
 * Runs as a test that prints and captures the app's screens. It builds the market activity against
 * the local server and prints the title, each row's columns, the page label, the footer and any
 * toast. It then saves a PNG screenshot under target. When the open property is set, it clicks
 * that row's name, builds the item activity from the started intent and shows it the same way.
 * Native graphics and a fixed screen size make the views draw real pixels at a known size.
 */
package com.elmeno.coalsteammarket;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import com.elmeno.coalsteammarket.activities.MarketActivity;
import com.elmeno.coalsteammarket.activities.MarketElementActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.util.List;

import static org.robolectric.Shadows.shadowOf;

/**
 * The start command: opens the launcher activity against the market stand-in, prints what its
 * screen shows and writes a screenshot. With -Dopen=N it then taps the name of row N and does the
 * same for the item's screen.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h891dp")
public class Start extends AppTestCase {

    @Test
    public void start() throws Exception {
        System.out.println("Market stand-in: " + server.url());
        MarketActivity market = Robolectric.buildActivity(MarketActivity.class).setup().get();
        show(market, "market", R.id.market_item_textView_name, R.id.market_item_textView_price, R.id.market_item_textView_qty);
        Integer open = Integer.getInteger("open");
        if (open != null) {
            // open is a zero-based row index; a value past the last row throws
            // IndexOutOfBoundsException.
            views(market.getWindow().getDecorView(), R.id.market_item_textView_name).get(open).performClick();
            Activity item = Robolectric.buildActivity(MarketElementActivity.class, shadowOf(market).getNextStartedActivity()).setup().get();
            waitForLoad(item);
            System.out.println("  " + texts(item, R.id.header_item_name) + " " + texts(item, R.id.header_item_desc));
            show(item, "item", R.id.single_market_item_name, R.id.single_market_item_price);
        }
    }

    private static void show(Activity activity, String name, int... columns) throws Exception {
        waitForLoad(activity);
        System.out.println("== " + activity.getTitle());
        // The first column sets the row count. Every other column needs at least as many shown
        // views, or get(row) throws.
        List<String> first = texts(activity, columns[0]);
        for (int row = 0; row < first.size(); row++) {
            StringBuilder line = new StringBuilder(" ");
            for (int column : columns) {
                line.append(" | ").append(texts(activity, column).get(row));
            }
            System.out.println(line);
        }
        System.out.println("  " + texts(activity, R.id.arrows_item_textview) + " " + texts(activity, R.id.footer_item_textview));
        if (ShadowToast.getTextOfLatestToast() != null) {
            System.out.println("Toast: " + ShadowToast.getTextOfLatestToast());
        }
        View root = activity.getWindow().getDecorView();
        // createBitmap throws on a zero width or height, so show only draws after setup and
        // waitForLoad have laid the views out.
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        File file = new File("target/" + name + ".png");
        // The path is relative to the working directory, so a missing target folder makes the
        // stream fail to open.
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screenshot: " + file.getAbsolutePath());
    }
}
