// Stands in for the Android support library, which no registry here serves: only the members
// that the app calls, done with the framework classes.
package android.support.v7.app;

import android.view.View;

public class ActionBar {

    private final android.app.ActionBar bar;

    ActionBar(android.app.ActionBar bar) {
        this.bar = bar;
    }

    public void setDisplayShowCustomEnabled(boolean showCustom) {
        bar.setDisplayShowCustomEnabled(showCustom);
    }

    public void setDisplayShowTitleEnabled(boolean showTitle) {
        bar.setDisplayShowTitleEnabled(showTitle);
    }

    public void setCustomView(int resId) {
        bar.setCustomView(resId);
    }

    public View getCustomView() {
        return bar.getCustomView();
    }
}
