// Stands in for the Android support library, which no registry here serves: only the members
// that the app calls, done with the framework classes.
package android.support.v7.app;

import android.app.Activity;
import android.support.v7.widget.Toolbar;

public class AppCompatActivity extends Activity {

    public void setSupportActionBar(Toolbar toolbar) {
        setActionBar(toolbar);
    }

    public ActionBar getSupportActionBar() {
        // Never null, unlike the library.
        return new ActionBar(getActionBar());
    }
}
