// Stands in for the Android support library, which no registry here serves: only the members
// that the app calls, done with the framework classes.
package android.support.v4.view;

import android.view.Gravity;

public final class GravityCompat {

    public static final int START = Gravity.START;

    private GravityCompat() {}
}
