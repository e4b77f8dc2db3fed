// Stands in for the Android support library, which no registry here serves: only the members
// that the app calls, done with the framework classes.
package android.support.v7.app;

import android.app.Activity;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.widget.Toolbar;
import android.view.View;

/**
 * The toolbar's navigation button, which opens and closes the start drawer.
 */
public class ActionBarDrawerToggle implements DrawerLayout.DrawerListener {

    private final DrawerLayout drawer;
    private final Toolbar toolbar;
    private final int openRes;
    private final int closeRes;

    public ActionBarDrawerToggle(Activity activity, final DrawerLayout drawer, Toolbar toolbar, int openRes, int closeRes) {
        this.drawer = drawer;
        this.toolbar = toolbar;
        this.openRes = openRes;
        this.closeRes = closeRes;
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (drawer.isDrawerOpen(GravityCompat.START)) {
                    drawer.closeDrawer(GravityCompat.START);
                } else {
                    drawer.openDrawer(GravityCompat.START);
                }
            }
        });
    }

    /**
     * Shows the navigation button, described by what a tap on it will do.
     */
    public void syncState() {
        int size = (int) (18 * toolbar.getResources().getDisplayMetrics().density);
        // A plain white square takes the place of the library's three-bar icon that turns into an
        // arrow.
        GradientDrawable icon = new GradientDrawable();
        icon.setColor(Color.WHITE);
        icon.setSize(size, size);
        toolbar.setNavigationIcon(icon);
        toolbar.setNavigationContentDescription(drawer.isDrawerOpen(GravityCompat.START) ? closeRes : openRes);
    }

    @Override
    public void onDrawerOpened(View drawerView) {
        syncState();
    }

    @Override
    public void onDrawerClosed(View drawerView) {
        syncState();
    }
}
